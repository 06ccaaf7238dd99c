package fenbetec.uhrart.com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    @Test
    public void eachFixedFaceDrawsContinuouslyAndTicksInAmbientWithItsDimDial() {
        List<Class<? extends CanvasWatchFaceService>> faces = Arrays.asList(
                ClassicWatchFaceService.class, CrystalWatchFaceService.class,
                MaterialWatchFaceService.class, MilkWatchFaceService.class,
                MinWatchFaceService.class, PitchWatchFaceService.class);
        for (Class<? extends CanvasWatchFaceService> face : faces) {
            BitmapSurface surface = new BitmapSurface(64);
            surface.bitmap.eraseColor(Color.WHITE);
            CanvasWatchFaceService.Engine engine = start(face, surface);
            int frames = surface.frames;
            runFrames();
            assertTrue(face.getSimpleName(), frames > 1 && surface.frames > frames);
            // The placeholder art is blank, so the interactive frames leave the surface as it was.
            assertEquals(face.getSimpleName(), Color.WHITE, surface.pixel(32, 32));

            engine.onAmbientModeChanged(true);
            runFrames();
            frames = surface.frames;
            runFrames();
            assertEquals(face.getSimpleName(), frames, surface.frames);
            // The dim dial goes down on black.
            assertEquals(face.getSimpleName(), Color.BLACK, surface.pixel(32, 32));
            engine.onTimeTick();
            runFrames();
            assertEquals(face.getSimpleName(), frames + 1, surface.frames);
            engine.onDestroy();
        }
    }
}
