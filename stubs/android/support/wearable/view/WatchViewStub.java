/*
 * Stand-in for the Wear support library's WatchViewStub (android.support.wearable), which no
 * registry serves. Once attached, when the screen's shape is known, it inflates its roundLayout or
 * rectLayout into itself and tells the listener.
 */
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
    private final int rectLayout;
    private final int roundLayout;
    private OnLayoutInflatedListener listener;
    private boolean inflated;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        String pkg = context.getPackageName();
        int[] layoutAttrs = {
                getResources().getIdentifier("rectLayout", "attr", pkg),
                getResources().getIdentifier("roundLayout", "attr", pkg)};
        TypedArray a = context.obtainStyledAttributes(attrs, layoutAttrs);
        rectLayout = a.getResourceId(0, 0);
        roundLayout = a.getResourceId(1, 0);
        a.recycle();
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inflated) {
            return;
        }
        inflated = true;
        // This stub takes roundness from the configuration once, at attach; the library's
        // WatchViewStub decides from the window insets it receives.
        boolean round = getResources().getConfiguration().isScreenRound();
        LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, this);
        if (listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }
}
