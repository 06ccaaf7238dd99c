/*
 * Stand-in for the Wear support library's CanvasWatchFaceService (android.support.wearable),
 * which no registry serves. invalidate() asks for one frame, drawn a display frame later on the
 * main looper into the canvas of the surface the host gave onCreate.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {
    private static final long FRAME_MILLIS = 16;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WatchFaceService.Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private SurfaceHolder holder;
        private boolean framePending;
        private final Runnable frame = new Runnable() {
            @Override
            public void run() {
                framePending = false;
                Canvas canvas = holder.lockCanvas();
                if (canvas == null) {
                    return;
                }
                try {
                    onDraw(canvas, holder.getSurfaceFrame());
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        public void invalidate() {
            if (!framePending) {
                framePending = true;
                handler.postDelayed(frame, FRAME_MILLIS);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(frame);
            framePending = false;
            super.onDestroy();
        }
    }
}
