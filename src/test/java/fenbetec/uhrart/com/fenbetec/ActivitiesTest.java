package fenbetec.uhrart.com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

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
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                manager.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(manager, ClockFace.class)));
    }

    /** A full-face image in one colour, with a red mark at 12 o'clock if marked. */
    private static Bitmap image(int color, boolean marked) {
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        if (marked) {
            Paint red = new Paint();
            red.setColor(Color.RED);
            new Canvas(image).drawRect(45, 5, 55, 15, red);
        }
        return image;
    }

    private static Bitmap draw(View view) {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    @Test
    public void clockFaceShowsTheTimeAndDimsWithTheDisplay() {
        ActivityController<ClockFace> controller = Robolectric.buildActivity(ClockFace.class).setup();
        ClockFace face = controller.get();
        AnalogClockWear clock = face.findViewById(R.id.analogClockWear);
        clock.setDial(image(Color.BLUE, false));
        clock.setHour(image(Color.TRANSPARENT, true));
        clock.setDimDial(image(Color.GRAY, false));
        Bitmap frame = draw(clock);
        assertEquals(Color.BLUE, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
        Calendar now = Calendar.getInstance();
        double angle = Math.toRadians(now.get(Calendar.HOUR) * 30 + now.get(Calendar.MINUTE) / 2.0);
        double reach = frame.getHeight() * 0.4;
        assertEquals(Color.RED, frame.getPixel(
                (int) Math.round(frame.getWidth() / 2.0 + reach * Math.sin(angle)),
                (int) Math.round(frame.getHeight() / 2.0 - reach * Math.cos(angle))));

        Display display = face.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        shadowOf(display).setState(Display.STATE_DOZE);
        shadowOf(Looper.getMainLooper()).idle();
        frame = draw(clock);
        assertEquals(Color.GRAY, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

        shadowOf(display).setState(Display.STATE_ON);
        shadowOf(Looper.getMainLooper()).idle();
        frame = draw(clock);
        assertEquals(Color.BLUE, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

        // Once the face is removed, the display no longer reaches it.
        controller.pause().stop().destroy();
        shadowOf(display).setState(Display.STATE_DOZE);
        shadowOf(Looper.getMainLooper()).idle();
        frame = draw(clock);
        assertEquals(Color.BLUE, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
    }
}
