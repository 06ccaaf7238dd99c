/*
 * Receives messages from the paired device over the Wearable data layer and acts on their path.
 * One path launches the Manager activity; two others disable or enable seven watch face services
 * through the package manager, without killing the running process. A GoogleApiClient with the
 * Wearable API is connected in onCreate and disconnected in onDestroy. Peer connection events are
 * only logged through LOGD.
 */
package fenbetec.uhrart.com.fenbetec;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

public class DataLayerListenerService extends WearableListenerService {

    /**
     * The tag is cut to 23 characters, the length limit that Log.isLoggable enforces on older
     * platform versions.
     */
    private static final String TAG = "DataLayerListenerServic";

    /**
     * Message paths are compared with exact string equality. onMessageReceived reacts to
     * START_ACTIVITY_PATH, ON_ACTIVITY and OFF_ACTIVITY.
     */
    public static final String IMAGE_PATH = "/image";
    public static final String IMAGE_KEY = "photo";
    public static final String COUNT_PATH = "/count";
    private static final String COUNT_KEY = "count";
    private static final String START_ACTIVITY_PATH = "/start-activity";
    private static final String DATA_ITEM_RECEIVED_PATH = "/data-item-received";
    private static final int MAX_LOG_TAG_LENGTH = 23;
    private static final String ON_ACTIVITY = "activate-watchfaces";
    private static final String OFF_ACTIVITY = "deactivate-watchfaces";


    GoogleApiClient mGoogleApiClient;
    PackageManager pm;

    @Override
    public void onCreate() {
        super.onCreate();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.disconnect();
    }


    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        LOGD(TAG, "onMessageReceived: " + messageEvent);

        // The three checks are independent ifs, but since the path strings differ, at most one of
        // them matches a given message.
        if( messageEvent.getPath().equals(START_ACTIVITY_PATH)){
            Log.d(TAG, "LAUNCH RECEIVER");
            Intent startIntent = new Intent(this, Manager.class);
            // NEW_TASK is needed because a service has no activity task to launch into. SINGLE_TOP
            // reuses the Manager instance when it is already on top.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
        }

        if (messageEvent.getPath().equals(OFF_ACTIVITY)){
            pm = getPackageManager();
            // Disabled service components can no longer be bound. DONT_KILL_APP leaves this
            // process running while the state changes.
            pm.setComponentEnabledSetting(new ComponentName(this, MilkWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, PitchWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, CrystalWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, ClassicWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, WFWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, MinWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, MaterialWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            LOGD(TAG, "TOGGLE CALLED " + messageEvent);


        }

        if (messageEvent.getPath().equals(ON_ACTIVITY)){
            LOGD(TAG, "TOGGLE CALLED " + messageEvent);

            // This re-enables the same seven services that the deactivate path disables, in the
            // same order.
            pm = getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(this, MilkWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, PitchWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, CrystalWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, ClassicWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, WFWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, MinWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, MaterialWatchFaceService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);


        }
    }
    /**
     * A general helper that switches any activity component on or off, using DONT_KILL_APP as the
     * message handler does.
     */
    public static void setActivityEnabled(Context context,
                                          Class<? extends Activity> clazz,
                                          boolean enabled) {
        PackageManager pm = context.getPackageManager();
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName componentName = new ComponentName(context, clazz);
        pm.setComponentEnabledSetting(componentName,
                state, PackageManager.DONT_KILL_APP);
    }


    @Override
    public void onPeerConnected(Node peer) {
        LOGD(TAG, "onPeerConnected: " + peer);

    }

    @Override
    public void onPeerDisconnected(Node peer) {
        LOGD(TAG, "onPeerDisconnected: " + peer);
    }

    /**
     * Logs only when debug logging is enabled for the tag, so callers can pass messages freely.
     */
    public static void LOGD(final String tag, String message) {
        if (Log.isLoggable(tag, Log.DEBUG )) {
            Log.d(tag, message);
        }
    }
}
