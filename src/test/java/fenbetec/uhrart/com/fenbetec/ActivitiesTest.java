/*
 * Runs two activities under Robolectric with native graphics, so views draw real pixels that are
 * compared with the colours of the app's drawables through the helpers of WatchFacesTest. One test
 * checks the Manager activity's text and that the ClockFace component is disabled once Manager is
 * set up. The other draws the ClockFace's analog clock while the shadowed default display moves
 * through doze and on. It expects the dim artwork in doze, the normal dial again when the display
 * is on, and no change from a doze that comes after the activity is destroyed.
 */
package fenbetec.uhrart.com.fenbetec;

import static fenbetec.uhrart.com.fenbetec.WatchFacesTest.colour;
import static fenbetec.uhrart.com.fenbetec.WatchFacesTest.dialPixel;
import static fenbetec.uhrart.com.fenbetec.WatchFacesTest.hourHandPixel;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitiesTest {

    @Test
    public void managerShowsItsTextAndDisablesClockFace() {
        Manager manager = Robolectric.buildActivity(Manager.class).setup().get();
        TextView text = manager.findViewById(R.id.text);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(manager.getString(R.string.app_name), text.getText().toString());
        // The setting is read right after setup, so whatever disables ClockFace must already have
        // run by the end of setup.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                manager.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(manager, ClockFace.class)));
    }

    private static Bitmap draw(View view) {
        // The frame takes the view's laid-out size; setup must have measured the view, since
        // createBitmap throws on a zero width or height.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    @Test
    public void clockFaceShowsTheTimeAndDimsWithTheDisplay() {
        ActivityController<ClockFace> controller = Robolectric.buildActivity(ClockFace.class).setup();
        ClockFace face = controller.get();
        AnalogClockWear clock = face.findViewById(R.id.analogClockWear);
        int dial = colour(R.drawable.white_dial);
        Bitmap frame = draw(clock);
        assertEquals(dial, dialPixel(frame));
        assertEquals(colour(R.drawable.white_hour), hourHandPixel(frame));

        Display display = face.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        // The shadow changes the display's state, and idling the main looper lets any posted
        // display callbacks run before the next draw.
        shadowOf(display).setState(Display.STATE_DOZE);
        shadowOf(Looper.getMainLooper()).idle();
        frame = draw(clock);
        assertEquals(colour(R.drawable.white_dial_sleep), dialPixel(frame));
        assertEquals(colour(R.drawable.white_hour_sleep), hourHandPixel(frame));

        shadowOf(display).setState(Display.STATE_ON);
        shadowOf(Looper.getMainLooper()).idle();
        frame = draw(clock);
        assertEquals(dial, dialPixel(frame));

        // Once the face is removed, the display no longer reaches it.
        controller.pause().stop().destroy();
        shadowOf(display).setState(Display.STATE_DOZE);
        shadowOf(Looper.getMainLooper()).idle();
        // The view is drawn directly although its activity is destroyed, so the frame shows
        // whichever mode was set last, here the normal one.
        frame = draw(clock);
        assertEquals(dial, dialPixel(frame));
    }
}
