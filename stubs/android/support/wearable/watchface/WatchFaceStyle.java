/*
 * Stand-in for the Wear support library's WatchFaceStyle (android.support.wearable), which no
 * registry serves: how the system UI is to be drawn over a face, with the builder calls the app's
 * faces make.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.ComponentName;

/**
 * A builder's setters write straight into the one style object it creates at construction.
 */
public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 0;
    public static final int PEEK_MODE_SHORT = 1;
    public static final int AMBIENT_PEEK_MODE_VISIBLE = 0;
    public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;

    final ComponentName component;
    int cardPeekMode;
    int ambientPeekMode;
    int backgroundVisibility;
    int statusBarGravity;
    int hotwordIndicatorGravity;
    int viewProtection;
    boolean showSystemUiTime;
    boolean showUnreadCountIndicator;

    WatchFaceStyle(ComponentName component) {
        this.component = component;
    }

    public static class Builder {
        private final WatchFaceStyle style;

        public Builder(Service service) {
            style = new WatchFaceStyle(new ComponentName(service, service.getClass()));
        }

        public Builder setCardPeekMode(int mode) {
            style.cardPeekMode = mode;
            return this;
        }

        public Builder setAmbientPeekMode(int mode) {
            style.ambientPeekMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            style.backgroundVisibility = visibility;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            style.statusBarGravity = gravity;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            style.hotwordIndicatorGravity = gravity;
            return this;
        }

        public Builder setViewProtection(int protection) {
            style.viewProtection = protection;
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            style.showSystemUiTime = show;
            return this;
        }

        public Builder setShowUnreadCountIndicator(boolean show) {
            style.showUnreadCountIndicator = show;
            return this;
        }

        /**
         * Returns the builder's own instance, unlike the library, which builds a new style, so
         * setter calls made after build() change a style already handed out.
         */
        public WatchFaceStyle build() {
            return style;
        }
    }
}
