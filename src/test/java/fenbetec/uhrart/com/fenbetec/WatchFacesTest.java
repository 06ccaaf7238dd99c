package fenbetec.uhrart.com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFacesTest {

    static void runFrames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts a face as Wear OS does: service, engine, surface, then visible. */
    static CanvasWatchFaceService.Engine start(Class<? extends CanvasWatchFaceService> face,
                                         BitmapSurface surface) {
        CanvasWatchFaceService service = Robolectric.buildService(face).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(surface);
        engine.onVisibilityChanged(true);
        runFrames();
        return engine;
    }

    /** The colour of an image of the app's where its dial and each of its hand bars cover it. */
    static int colour(int drawable) {
        Bitmap art = BitmapFactory.decodeResource(
                RuntimeEnvironment.getApplication().getResources(), drawable);
        return art.getPixel(art.getWidth() / 2, art.getHeight() * 3 / 8);
    }

    /** A point of the dial below the centre, further out than any hand reaches. */
    static int dialPixel(Bitmap frame) {
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() * 15 / 16);
    }

    /**
     * A point of the hour hand where the time puts it: out from the centre along the hand, and off
     * its middle on the side away from the minute hand, so that only the hour hand covers it.
     */
    static int hourHandPixel(Bitmap frame) {
        Calendar now = Calendar.getInstance();
        double hour = Math.toRadians(now.get(Calendar.HOUR) * 30 + now.get(Calendar.MINUTE) / 2.0);
        double minute = Math.toRadians(now.get(Calendar.MINUTE) * 6);
        double x = frame.getWidth() * (Math.sin(minute - hour) > 0 ? -0.085 : 0.085);
        double y = frame.getHeight() * -0.15;
        return frame.getPixel(
                (int) Math.round(frame.getWidth() / 2.0 + x * Math.cos(hour) - y * Math.sin(hour)),
                (int) Math.round(frame.getHeight() / 2.0 + x * Math.sin(hour) + y * Math.cos(hour)));
    }

    @Test
    public void eachFaceDrawsItsArtContinuouslyAndTicksInAmbientWithItsDimArt()
            throws InterruptedException {
        List<Class<? extends CanvasWatchFaceService>> faces = Arrays.asList(
                ClassicWatchFaceService.class, CrystalWatchFaceService.class,
                MaterialWatchFaceService.class, MilkWatchFaceService.class,
                MinWatchFaceService.class, PitchWatchFaceService.class, WFWatchFaceService.class);
        // Each face's dial, hour hand and second hand if it has one, then the dial and hour hand
        // its code picks for ambient.
        int[][] art = {
                {R.drawable.white_dial, R.drawable.white_hour, 0,
                        R.drawable.white_dial_sleep, R.drawable.white_hour_sleep},
                {R.drawable.crystal_dial, R.drawable.crystal_hour, 0,
                        R.drawable.crystal_dim_dial, R.drawable.crystal_dim_hour},
                {R.drawable.material_dial, R.drawable.material_hour, R.drawable.material_sec,
                        R.drawable.material_dial, R.drawable.material_hour},
                {R.drawable.milk_dial, R.drawable.milk_hour, R.drawable.milk_second,
                        R.drawable.milk_dial_dim, R.drawable.pitch_hour},
                {R.drawable.min_dial, R.drawable.min_hour, 0,
                        R.drawable.min_dim_dial, R.drawable.dim_min_hour},
                {R.drawable.pitch_dial, R.drawable.pitch_hour, R.drawable.pitch_second,
                        R.drawable.milk_dial_dim, R.drawable.pitch_hour},
                // WF as the phone leaves it before sending any image.
                {R.drawable.milk_dial, R.drawable.milk_hour, 0,
                        R.drawable.milk_dial, R.drawable.milk_hour},
        };
        // Every second hand has this colour, which no other image has.
        int second = colour(R.drawable.material_sec);
        for (int i = 0; i < faces.size(); i++) {
            String name = faces.get(i).getSimpleName();
            BitmapSurface surface = new BitmapSurface(96);
            CanvasWatchFaceService.Engine engine = start(faces.get(i), surface);
            int frames = surface.frames;
            runFrames();
            assertTrue(name, frames > 1 && surface.frames > frames);
            assertEquals(name, colour(art[i][0]), dialPixel(surface.bitmap));
            int hour = colour(art[i][1]);
            // A sweeping second hand passes over that point of the hour hand for a moment.
            for (int wait = 0; wait < 10 && hourHandPixel(surface.bitmap) != hour; wait++) {
                Thread.sleep(500);
                runFrames();
            }
            assertEquals(name, hour, hourHandPixel(surface.bitmap));
            assertEquals(name, art[i][2] != 0, surface.count(second, 0, 0, 96, 96) > 0);

            engine.onAmbientModeChanged(true);
            runFrames();
            frames = surface.frames;
            runFrames();
            assertEquals(name, frames, surface.frames);
            assertEquals(name, colour(art[i][3]), dialPixel(surface.bitmap));
            assertEquals(name, colour(art[i][4]), hourHandPixel(surface.bitmap));
            assertFalse(name, surface.count(second, 0, 0, 96, 96) > 0);
            engine.onTimeTick();
            runFrames();
            assertEquals(name, frames + 1, surface.frames);
            engine.onDestroy();
        }
    }
}
