/*
 * Drives DataLayerListenerService directly by handing onMessageReceived a hand-built MessageEvent
 * in which only the path varies. The tests then check which activity the service starts and,
 * through the package manager, the enabled state of the seven watch face services and of
 * ClockFace. JUnit builds a new test instance for each test, so each test gets a freshly created
 * service.
 */
package fenbetec.uhrart.com.fenbetec;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerListenerServiceTest {
    /**
     * The seven watch face services that the toggle messages switch together.
     */
    private static final Class<?>[] FACES = {
            ClassicWatchFaceService.class, CrystalWatchFaceService.class,
            MaterialWatchFaceService.class, MilkWatchFaceService.class,
            MinWatchFaceService.class, PitchWatchFaceService.class, WFWatchFaceService.class};

    private final DataLayerListenerService service =
            Robolectric.buildService(DataLayerListenerService.class).create().get();
    private final PackageManager pm = service.getPackageManager();

    /** A message as Play services hands it in from the phone. */
    private void receive(final String path) {
        // Every message has the same request id, empty data and source node; only the path differs
        // between calls.
        service.onMessageReceived(new MessageEvent() {
            @Override
            public int getRequestId() {
                return 1;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return new byte[0];
            }

            @Override
            public String getSourceNodeId() {
                return "phone";
            }
        });
    }

    private void assertFaces(int state) {
        for (Class<?> face : FACES) {
            // The simple class name is the assertion message, so a failure names the face in the
            // wrong state.
            assertEquals(face.getSimpleName(), state,
                    pm.getComponentEnabledSetting(new ComponentName(service, face)));
        }
    }

    @Test
    public void startActivityOpensManager() {
        receive("/start-activity");
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(Manager.class.getName(), started.getComponent().getClassName());
        // Exactly these two flags are expected; NEW_TASK is needed because a service has no task
        // of its own to start an activity in.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
    }

    @Test
    public void togglePathsSwitchAllSevenFacesAndOtherPathsNothing() {
        // Both paths with a leading slash leave every face at DEFAULT, so the service writes no
        // setting for them.
        receive("/activate-watchfaces");
        receive("/deactivate-watchfaces");
        assertFaces(COMPONENT_ENABLED_STATE_DEFAULT);
        // Disabling first and then enabling shows that each message sets its state outright, not
        // only away from DEFAULT.
        receive("deactivate-watchfaces");
        assertFaces(COMPONENT_ENABLED_STATE_DISABLED);
        receive("activate-watchfaces");
        assertFaces(COMPONENT_ENABLED_STATE_ENABLED);
        // The toggle paths start no activity.
        assertEquals(null, shadowOf(service).getNextStartedActivity());
    }

    @Test
    public void setActivityEnabledSwitchesTheActivity() {
        ComponentName clockFace = new ComponentName(service, ClockFace.class);
        // The context to use is passed in, here the service; false gives DISABLED and true gives
        // ENABLED.
        DataLayerListenerService.setActivityEnabled(service, ClockFace.class, false);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(clockFace));
        DataLayerListenerService.setActivityEnabled(service, ClockFace.class, true);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(clockFace));
    }
}
