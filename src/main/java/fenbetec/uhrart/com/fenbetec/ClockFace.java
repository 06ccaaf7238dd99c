/*
 * Hosts an AnalogClockWear view inflated through a WatchViewStub and gives it the white dial and
 * hand images, both normal and dimmed. It listens for WatchFaceLifecycle screen events and
 * switches the view to dim mode or day mode in response.
 */
package fenbetec.uhrart.com.fenbetec;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;

public class ClockFace extends Activity implements WatchFaceLifecycle.Listener{
    private AnalogClockWear watchface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milk);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The clock view exists only after the stub inflates its layout, so watchface stays null
        // until this callback runs.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                watchface = (AnalogClockWear) stub.findViewById(R.id.analogClockWear);
                watchface.enableSeconds(true);
                Resources r = ClockFace.this.getApplicationContext().getResources();
                watchface.setDial(BitmapFactory.decodeResource(r, R.drawable.white_dial));
                watchface.setHour(BitmapFactory.decodeResource(r, R.drawable.white_hour));
                watchface.setMin(BitmapFactory.decodeResource(r, R.drawable.white_min));
                watchface.setDimDial(BitmapFactory.decodeResource(r, R.drawable.white_dial_sleep));
                watchface.setDimHour(BitmapFactory.decodeResource(r, R.drawable.white_hour_sleep));
                watchface.setDimMin(BitmapFactory.decodeResource(r, R.drawable.white_min_sleep));
                // Seconds were enabled above, but this final call leaves them disabled.
                watchface.enableSeconds(false);
            }
        });
        // Registers this activity to receive the screen dim, awake and off callbacks.
        WatchFaceLifecycle.attach(this, savedInstanceState, this);

    }

    @Override
    public void onScreenDim() {
        watchface.setDimMode();
    }

    @Override
    public void onScreenAwake() {
        // Waking the screen returns the view to its normal images.
        watchface.setDayMode(false);
    }

    @Override
    public void onWatchFaceRemoved() {

    }

    @Override
    public void onScreenOff() {

    }
}
