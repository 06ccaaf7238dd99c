/*
 * Turns display state transitions and the destruction of one activity into calls on a Listener.
 * attach builds an instance, which takes the default display's current state as its starting
 * point, and registers it with both the display manager and the application; those two
 * registrations are what keep the instance alive and reach it. Each display change is compared
 * with the cached state, so the listener only hears of real transitions. Destruction of the
 * watched activity drops both registrations before removal is reported.
 */
package fenbetec.uhrart.com.fenbetec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;

/**
 * Reports screen state changes of the default display to an activity that is shown as a watch
 * face: doze is dim, on is awake, off is off. When the activity is destroyed the face counts as
 * removed, and the lifecycle stops listening.
 */
public class WatchFaceLifecycle implements DisplayManager.DisplayListener,
        Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onScreenDim();

        void onScreenAwake();

        void onScreenOff();

        void onWatchFaceRemoved();
    }

    private final Activity activity;
    private final Listener listener;
    private final DisplayManager displayManager;
    /**
     * Last Display.STATE_* value seen on the default display, seeded in the constructor so the
     * state the face starts in is never reported.
     */
    private int state;

    private WatchFaceLifecycle(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        state = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getState();
    }

    public static void attach(Activity activity, Bundle savedInstanceState, Listener listener) {
        WatchFaceLifecycle lifecycle = new WatchFaceLifecycle(activity, listener);
        // A null handler makes the display manager call back on the looper of the thread that
        // calls attach.
        lifecycle.displayManager.registerDisplayListener(lifecycle, null);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    @Override
    public void onDisplayChanged(int displayId) {
        if (displayId != Display.DEFAULT_DISPLAY) {
            return;
        }
        int newState = displayManager.getDisplay(displayId).getState();
        // Further reports of the same state are dropped, so each listener call marks a transition.
        if (newState == state) {
            return;
        }
        state = newState;
        // Other states, such as STATE_UNKNOWN, still replace the cached state but call nothing, so
        // a later return to ON is reported as awake.
        switch (newState) {
            case Display.STATE_DOZE:
            case Display.STATE_DOZE_SUSPEND:
                listener.onScreenDim();
                break;
            case Display.STATE_ON:
                listener.onScreenAwake();
                break;
            case Display.STATE_OFF:
                listener.onScreenOff();
                break;
        }
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        // Every activity of the application passes through here, so the check, by identity, keeps
        // this to the attached one.
        if (destroyed != activity) {
            return;
        }
        // Both registrations go before the listener is told, so no later display change reaches a
        // removed face.
        displayManager.unregisterDisplayListener(this);
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        listener.onWatchFaceRemoved();
    }

    /**
     * This and the callbacks below are required by the two interfaces and do nothing.
     */
    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
