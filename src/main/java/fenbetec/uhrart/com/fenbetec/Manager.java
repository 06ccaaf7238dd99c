/*
 * Shows the watch layout and, once the stub has inflated its round or square variant, keeps a
 * reference to its text view. On every creation it also disables a component named by a fixed
 * class name within this package, without killing the process.
 */
package fenbetec.uhrart.com.fenbetec;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.widget.TextView;

public class Manager extends Activity {

    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager);
        final Context context = getApplicationContext();
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The stub inflates asynchronously, so mTextView stays null until this callback runs.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mTextView = (TextView) stub.findViewById(R.id.text);
            }
        });
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName("fenbetec.uhrart.com.fenbetec", "fenbetec.uhrart.com.fenbetec.ClockFace");
        pm.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_DISABLED ,PackageManager.DONT_KILL_APP);
    }
}
