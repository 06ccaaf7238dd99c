/*
 * Checks that WFWatchFaceService draws what the phone companion saved: PNG images in the app's
 * files directory and settings in the FenbeTec shared preferences, both written in setUp before
 * the face starts. Every image is as large as the 200 pixel BitmapSurface, and the default time
 * zone is forced to UTC for each test and restored afterwards, so the hour hand's direction can be
 * predicted. The tests read single pixels and count coloured pixels on the surface to find the
 * dial, the hour mark, the second ring and the text. They also check how time zone and reset
 * broadcasts and ambient mode change these.
 */
package fenbetec.uhrart.com.fenbetec;

import static fenbetec.uhrart.com.fenbetec.WatchFacesTest.runFrames;
import static fenbetec.uhrart.com.fenbetec.WatchFacesTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.wearable.watchface.CanvasWatchFaceService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WFWatchFaceServiceTest {
    /**
     * Side in pixels of the surface and of each image written; the centre is at 100, 100.
     */
    private static final int SIZE = 200;
    private final Context context = RuntimeEnvironment.getApplication();
    private final BitmapSurface surface = new BitmapSurface(SIZE);
    private TimeZone zone;

    @Before
    public void setUp() throws IOException {
        zone = TimeZone.getDefault();
        // The previous zone is saved first so tearDown can restore it for other tests; UTC makes
        // the face's clock agree with assertHourHandIn("UTC").
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // As the phone companion leaves them: a blue dial, a cyan dim dial, a red mark at 12 on the
        // hour hand, a blank minute hand and a green ring as the second hand.
        writeImage("custom_dial.PNG", Color.BLUE, null);
        writeImage("dim_dial.PNG", Color.CYAN, null);
        Bitmap hour = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // The red square spans x 90 to 110 and y 10 to 30, a mark centred 80 pixels straight above
        // the centre, where an unrotated hour hand points.
        new Canvas(hour).drawRect(90, 10, 110, 30, paint(Color.RED, Paint.Style.FILL));
        writeImage("custom_hour.PNG", Color.TRANSPARENT, hour);
        writeImage("custom_min.PNG", Color.TRANSPARENT, null);
        Bitmap sec = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Paint ring = paint(Color.GREEN, Paint.Style.STROKE);
        ring.setStrokeWidth(10);
        // A ring of radius 50 with a 10 pixel stroke covers radii 45 to 55, so it passes through
        // (100, 50) at any rotation and the test needs no knowledge of the second.
        new Canvas(sec).drawCircle(100, 100, 50, ring);
        writeImage("custom_sec.PNG", Color.TRANSPARENT, sec);
        // commit writes synchronously, so the settings are in place before start creates the
        // service; the quoted pattern is literal text, so the clock shows WWWW at any time.
        context.getSharedPreferences("FenbeTec", Context.MODE_PRIVATE).edit()
                .putBoolean("isCustomDial", true).putBoolean("isCustomDialDim", true)
                .putBoolean("isCustomHour", true)
                .putBoolean("isCustomMin", true).putBoolean("isCustomSec", true)
                .putBoolean("hasSeconds", true).putBoolean("isCustomText", true)
                .putFloat("TextPosX", 50).putFloat("TextPosY", 50)
                .putFloat("TextPosScaleX", 50).putFloat("TextPosScaleY", 50)
                .putString("TextFormat", "'WWWW'").putInt("TextColor", Color.YELLOW)
                .putBoolean("TextFont", true).commit();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static Paint paint(int color, Paint.Style style) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(style);
        return paint;
    }

    private void writeImage(String name, int color, Bitmap image) throws IOException {
        // A null image means a solid square of the given colour; a given image is written as it
        // is, and the colour is ignored.
        if (image == null) {
            image = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            image.eraseColor(color);
        }
        // PNG is lossless, so the quality of 100 is ignored and the file holds the exact colours.
        try (FileOutputStream out = new FileOutputStream(context.getFilesDir() + "/" + name)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Asserts the hour mark stands where the hour hand of the given zone points, not opposite. */
    private void assertHourHandIn(String zoneId) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(zoneId));
        // Thirty degrees per hour of day plus half a degree per minute; 15:20 gives 460 degrees,
        // the same direction as 3:20 at 100 degrees.
        double angle = Math.toRadians(now.get(Calendar.HOUR_OF_DAY) * 30
                + now.get(Calendar.MINUTE) / 2.0);
        // The point lies 80 pixels from the centre along the hand, with y growing downwards: at
        // 3:00, sin 90° = 1 and cos 90° = 0 give (180, 100). The opposite point must not be red,
        // so a hand turned 180 degrees fails.
        assertEquals(Color.RED, surface.pixel(100 + 80 * Math.sin(angle), 100 - 80 * Math.cos(angle)));
        assertNotEquals(Color.RED, surface.pixel(100 - 80 * Math.sin(angle), 100 + 80 * Math.cos(angle)));
    }

    @Test
    public void drawsTheCompanionsImagesSecondsAndTextClockAtItsPlace() {
        start(WFWatchFaceService.class, surface);

        // The corner lies outside the ring and far from the hour mark, so only the dial shows
        // there.
        assertEquals(Color.BLUE, surface.pixel(5, 5));
        assertHourHandIn("UTC");
        assertEquals(Color.GREEN, surface.pixel(100, 50));
        // The text box starts at 50 % of the face; the default typeface draws without font.ttf.
        assertTrue(surface.count(Color.YELLOW, 100, 100, SIZE, SIZE) > 0);
        // The two counts cover everything above y 100 and everything left of x 100, so nothing
        // yellow is drawn before the text box's start.
        assertEquals(0, surface.count(Color.YELLOW, 0, 0, SIZE, 100));
        assertEquals(0, surface.count(Color.YELLOW, 0, 0, 100, SIZE));
    }

    @Test
    public void followsTimeZoneChangesResetsAndAmbientMode() throws IOException {
        // start creates the service and engine, gives it the surface, makes it visible and runs
        // the first frames.
        CanvasWatchFaceService.Engine engine = start(WFWatchFaceService.class, surface);
        // Ambient mode shows the dim dial and hides the second hand.
        engine.onAmbientModeChanged(true);
        runFrames();
        // Checked on the ring's path: a visible second hand would make this pixel green.
        assertEquals(Color.CYAN, surface.pixel(100, 50));
        engine.onAmbientModeChanged(false);

        // The zone arrives in the time-zone extra; Etc/GMT-6 is six hours ahead of UTC, which
        // turns the hour hand 180 degrees, so the opposite-point check in assertHourHandIn tells
        // the two zones apart.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
                .putExtra("time-zone", "Etc/GMT-6"));
        runFrames();
        assertHourHandIn("Etc/GMT-6");

        // A custom dial whose file is gone keeps the dial the face has.
        assertTrue(new File(context.getFilesDir(), "custom_dial.PNG").delete());
        context.getSharedPreferences("FenbeTec", Context.MODE_PRIVATE).edit()
                .putBoolean("hasSeconds", false).putBoolean("isCustomText", false).commit();
        context.sendBroadcast(new Intent(WFWatchFaceService.RESET_CLOCK));
        runFrames();
        // Blue rather than green on the ring's path shows that the second hand went with
        // hasSeconds, and the count below shows the text is gone too.
        assertEquals(Color.BLUE, surface.pixel(100, 50));
        assertEquals(0, surface.count(Color.YELLOW, 0, 0, SIZE, SIZE));

        // Turned off, the built-in dial is back; a dim dial changed meanwhile shows in ambient.
        context.getSharedPreferences("FenbeTec", Context.MODE_PRIVATE).edit()
                .putBoolean("isCustomDial", false).commit();
        // The dim dial is rewritten in magenta before the reset, so magenta in ambient proves that
        // the reset read the dim image again.
        writeImage("dim_dial.PNG", Color.MAGENTA, null);
        context.sendBroadcast(new Intent(WFWatchFaceService.RESET_CLOCK));
        runFrames();
        // With isCustomDial false the expected colour is that of the milk_dial drawable, read
        // through WatchFacesTest.colour.
        assertEquals(WatchFacesTest.colour(R.drawable.milk_dial), surface.pixel(100, 50));
        engine.onAmbientModeChanged(true);
        runFrames();
        assertEquals(Color.MAGENTA, surface.pixel(100, 50));
        // The zone from the earlier broadcast survives both resets and the switch to ambient.
        assertHourHandIn("Etc/GMT-6");
    }
}
