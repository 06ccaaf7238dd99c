/*
 * Stand-in for the Wear support library's WatchFaceService (android.support.wearable), which no
 * registry serves. Wear OS binds a watch face as a wallpaper and drives its engine's callbacks;
 * this keeps only the members the app's faces use.
 */
package android.support.wearable.watchface;

import android.app.NotificationManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

public abstract class WatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final int INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE;

    public class Engine extends WallpaperService.Engine {
        private boolean ambient;
        private boolean visible;
        private WatchFaceStyle style;

        public void setWatchFaceStyle(WatchFaceStyle style) {
            this.style = style;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public void onTimeTick() {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }
    }
}
