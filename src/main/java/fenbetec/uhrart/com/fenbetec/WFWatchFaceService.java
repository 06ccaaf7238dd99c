/*
 * Draws an analog watch face whose dial, hand and second-hand images come from built-in resources
 * or from image files saved in the app's files directory, chosen by flags in the "FenbeTec" shared
 * preferences. The engine loads the source bitmaps in onCreate and again whenever a RESET_CLOCK
 * broadcast arrives. onDraw scales each image to the face bounds, caches the result and rotates
 * the hand images around the centre. It can also overlay a text clock placed by percentage
 * offsets. In ambient mode, separate dim images replace the normal ones when they are enabled and
 * load.
 */
package fenbetec.uhrart.com.fenbetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;

import java.util.TimeZone;

public class WFWatchFaceService extends CanvasWatchFaceService {
    /**
     * Log tag used by every log call in the engine.
     */
    private static final String TAG = "SweepWatchFaceService";
    /**
     * These scaled dim images and the text clock are fields of the service, not of the engine, so
     * every engine the service creates shares them.
     */
    private  Bitmap mADialScaledBitmap;
    private Bitmap mAHourScaledBitmap;
    private Bitmap mAMinScaledBitmap;
    LinearLayout.LayoutParams params;
    private MyTextClock textclock;
    /**
     * Action the preference receiver listens for; broadcasting it makes the engine reload all
     * settings and rescale its images on the next frame.
     */
    public static final String RESET_CLOCK = "fenbetec.uhrart.com.fenbetec.reset";

    /**
     * Each call builds a new Engine, which sets itself up in its own onCreate.
     */
    @Override
    public Engine onCreateEngine() {
        /* provide your watch face implementation */
        return new Engine();
    }

    /* implement service callback methods */
    private class Engine extends CanvasWatchFaceService.Engine {
        /**
         * The second hand is drawn only when this is true and the face is not in ambient mode.
         */
        boolean hasSeconds;
        LinearLayout layout;
        float myX;
        float myY;
        float myScaleX;
        float myScaleY;
        Integer color;
        boolean isCustomFont;
        Typeface type;
        String format;
        /**
         * Set by the reset broadcast so that the next onDraw rebuilds every cached scaled bitmap
         * from the reloaded sources; onDraw clears it at the end of the frame.
         */
        boolean changed = false;
        /**
         * Each flag mirrors the preference of the same name; a dim flag is turned back off when
         * its file fails to load.
         */
        boolean isCustomDial, isCustomHour, isCustomMin,
                isCustomHourDim, isCustomMinDim,
                isCustomDialDim, isCustomText, isCustomSec;

        Handler mHandler;
        /**
         * Each hand and the dial keep a source bitmap and a copy scaled to the current face size,
         * which is rebuilt only when the size changes or the settings change.
         */
        Bitmap mBackgroundBitmap;
        Bitmap mBackgroundScaledBitmap;
        Bitmap mHourBitmap;
        Bitmap mHourScaledBitmap;
        Bitmap mMinBitmap;
        Bitmap mMinScaledBitmap;
        Bitmap mSecBitmap;
        Bitmap mSecScaledBitmap;

        Bitmap mADialBitmap;
        Bitmap mAHourBitmap;
        Bitmap mAMinBitmap;

        /**
         * The only paint that is set up; it draws all three hands with bitmap filtering so the
         * rotated images stay smooth.
         */
        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mSecondPaint;
        Paint mTickPaint;
        boolean mLowBitAmbient;
        boolean mMute;
        /**
         * onDraw sets this to the current time on every frame, so the receiver below only has to
         * switch its time zone.
         */
        Time mTime;

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clears the time to the new zone from the broadcast's "time-zone" extra, then
                // refills it so its fields read in that zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        boolean mRegisteredTimeZoneReceiver = false;


        // Used to receive notice get preferences updated

        private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter registers only RESET_CLOCK, so this check passes for every delivered
                // intent.
                if (intent.getAction().equals(RESET_CLOCK)) {
                    Log.d(TAG, "BROADCAST RECEIVED");
                    // Set before reloading so the next onDraw rescales every cached bitmap from
                    // the new sources. No redraw is requested here. The dim dial is scaled only in
                    // ambient mode, so its cache is dropped for the next ambient frame.
                    changed = true;
                    mADialScaledBitmap = null;
                    initializeClock();
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // Cards peek briefly, the background shows only for interruptive cards, and the system
            // time is hidden because the face draws its own.
            setWatchFaceStyle(new WatchFaceStyle.Builder(WFWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setStatusBarGravity(Gravity.TOP | Gravity.RIGHT)
                    .setHotwordIndicatorGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    .setShowSystemUiTime(false)
                    .build());
            Resources resources = WFWatchFaceService.this.getResources();

            // Built-in images that serve as the defaults when no custom file is set.
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.milk_dial);
            Drawable hourDrawable = resources.getDrawable(R.drawable.milk_hour);
            Drawable minDrawable = resources.getDrawable(R.drawable.milk_min);
            Drawable secDrawable = resources.getDrawable(R.drawable.milk_second);


            // Register intent filter

            IntentFilter filter = new IntentFilter();
            filter.addAction(RESET_CLOCK);

            // Stays registered for the whole life of the engine and is unregistered in onDestroy,
            // while the time zone receiver follows visibility.
            WFWatchFaceService.this.registerReceiver(mIntentReceiver, filter, null, mHandler);


            // The casts assume the resources are bitmap drawables; any other drawable type would
            // throw ClassCastException.
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            mHourBitmap = ((BitmapDrawable) hourDrawable).getBitmap();
            mMinBitmap = ((BitmapDrawable) minDrawable).getBitmap();
            mSecBitmap = ((BitmapDrawable) secDrawable).getBitmap();
            // Applies the saved preferences on top of the defaults; a custom file that fails to
            // load leaves the resource image from the lines above in place.
            initializeClock();

            mHourPaint = new Paint();
            mHourPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

            // Created before the first frame, which reads it in onDraw.
            mTime = new Time();
        }

        /**
         * Resolves the name inside the app's internal files directory, for example
         * "custom_hour.PNG" becomes the files directory path plus "/custom_hour.PNG", and decodes
         * it.
         */
        public Bitmap changeClockRessource(String filename) {
            String filePath = getApplicationContext().getFilesDir() + "/" + filename;
            Log.d(TAG, "changeClockRessource" + filePath);
            return getBitmapFromPath(filePath);
        }

        /**
         * decodeFile returns null for a missing or undecodable file. That is thrown as a
         * NullPointerException, so callers keep the image they have.
         */
        public Bitmap getBitmapFromPath(String filePath) throws NullPointerException {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(filePath);
            } catch (NullPointerException e) {
                Log.d(TAG, "Nullponter in getdrawable");
            }
            // The path becomes the exception message, which callers catch and log.
            if (bitmap == null) throw new NullPointerException(filePath);
            return bitmap;
        }

        /**
         * Reloads all settings from the "FenbeTec" preferences. Each flag that is set replaces
         * the matching bitmap with a file from the files directory.
         */
        private void initializeClock() {
            // sync shared preferences

            SharedPreferences prefs = getSharedPreferences("FenbeTec", MODE_PRIVATE);
            // Every flag defaults to false, so with no saved settings the face uses only the
            // built-in images.
            isCustomDial = prefs.getBoolean("isCustomDial", false);

            if(isCustomDial) {
                try {
                    // On failure the previous dial bitmap is kept: the resource image on the first
                    // load, or the last good image after a reset.
                    mBackgroundBitmap = changeClockRessource("custom_dial.PNG");
                } catch (NullPointerException e) {
                    Log.d(TAG, "Error finding ressource: dial)");
                }
            } else {
                mBackgroundBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.milk_dial)).getBitmap();
            }

            isCustomHour = prefs.getBoolean("isCustomHour", false);

            if(isCustomHour) {
                try {
                    mHourBitmap = changeClockRessource("custom_hour.PNG");
                } catch (NullPointerException e) {
                    Log.d(TAG, "Error finding ressource: hour)");
                }
            } else {
                mHourBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.milk_hour)).getBitmap();
            }

            isCustomMin = prefs.getBoolean("isCustomMin", false);

            if(isCustomMin) {
                try {
                    mMinBitmap = changeClockRessource("custom_min.PNG");
                } catch (NullPointerException e) {
                    Log.d(TAG, "Error finding ressource: min)");
                }
            } else {
                mMinBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.milk_min)).getBitmap();
            }

            isCustomDialDim = prefs.getBoolean("isCustomDialDim", false);

            // Dim images have no built-in fallback; only the flag decides whether ambient mode
            // uses them.
            if(isCustomDialDim) {
                try {
                    mADialBitmap = changeClockRessource("dim_dial.PNG");
                } catch (NullPointerException e) {
                    Log.d(TAG, "Error finding ressource: dialdim)");
                    // Without its image, ambient mode uses the normal one.
                    isCustomDialDim = false;
                }
            }

            isCustomHourDim = prefs.getBoolean("isCustomHourDim", false);

            if(isCustomHourDim) {
                try {
                    mAHourBitmap = changeClockRessource("dim_hour.PNG");
                } catch (NullPointerException e) {
                    Log.d(TAG, "Error finding ressource: hourdim)");
                    // Without its image, ambient mode uses the normal one.
                    isCustomHourDim = false;
                }
            }

            isCustomMinDim = prefs.getBoolean("isCustomMinDim", false);

            if(isCustomMinDim) {
                try {
                    mAMinBitmap = changeClockRessource("dim_min.PNG");
                } catch (NullPointerException e) {
                    Log.d(TAG, "Error finding ressource: mindim)");
                    // Without its image, ambient mode uses the normal one.
                    isCustomMinDim = false;
                }
            }


            isCustomText = prefs.getBoolean("isCustomText", false);
            // Both are dropped on every reload, so onDraw builds a fresh layout holding the new
            // text clock.
            textclock = null;
            layout = null;
            if(isCustomText) {
                textclock = new MyTextClock(WFWatchFaceService.this);
                myX = prefs.getFloat("TextPosX", 0);
                myY = prefs.getFloat("TextPosY", 0);
                // Sizes are percentages of the face; the default of 100 makes the text area fill
                // the whole width and height.
                myScaleX = prefs.getFloat("TextPosScaleX", 100);
                myScaleY = prefs.getFloat("TextPosScaleY", 100);

                format = prefs.getString("TextFormat", "dd");
                // The same pattern is used for both 12 and 24 hour modes, so the device's time
                // setting does not change the text.
                textclock.setFormat24Hour(format);
                textclock.setFormat12Hour(format);
                // A default of 0 is fully transparent in ARGB, so the text stays invisible until a
                // colour is saved.
                color = prefs.getInt("TextColor", 0);
                textclock.setTextColor(prefs.getInt("TextColor", 0));

                isCustomFont = prefs.getBoolean("TextFont", false);
                if (prefs.getBoolean("TextFont", false)) {
                    try {
                        // A missing or unreadable font file throws; the exception is caught and
                        // only logged, so the text clock keeps its previous typeface.
                        type = Typeface.createFromFile(getApplicationContext().getFilesDir() + "/font.ttf");
                        textclock.setTypeface(type);
                    }catch (Exception e){
                        Log.d(TAG, "no such font file");
                    }
                }

            }

            isCustomSec = prefs.getBoolean("isCustomSec", false);

            if(isCustomSec) {
                try {
                    // As with the dial, a failed load keeps the previous second-hand image.
                    mSecBitmap = changeClockRessource("custom_sec.PNG");
                } catch (NullPointerException e) {
                    Log.d(TAG, "Error finding ressource: dial)");
                }
            } else {
                mSecBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.milk_second)).getBitmap();
            }

            hasSeconds = prefs.getBoolean("hasSeconds", false);
            Log.d(TAG, "Seconds " + hasSeconds);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Read on every property change and logged when debugging is enabled.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }
            // In ambient mode onDraw stops asking for redraws, so this tick is what keeps the
            // hands moving.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            if (mLowBitAmbient && !inAmbientMode) {

            }
            // Redraws at once so the frame switches between dim and normal images and shows or
            // hides the second hand.
            invalidate();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Mute means the interruption filter allows nothing through.
            boolean inMuteMode = (interruptionFilter == android.support.wearable.watchface.WatchFaceService.INTERRUPTION_FILTER_NONE);
            // Redraws only when the mute state actually flips.
            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                invalidate();
            }
        }
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onDraw");
            }
            // The sub-second part moves the second hand smoothly between whole seconds.
            long now = System.currentTimeMillis();
            mTime.set(now);
            // Milliseconds within the current second, for example a time ending in 12345 ms gives
            // 345.
            int milliseconds = (int) (now % 1000l);

            int width = bounds.width();
            int height = bounds.height();


            // Draw the background.
            canvas.drawColor(Color.BLACK);
            // Scaling on every frame would be costly, so the copy is rebuilt only when it is
            // missing, the face size differs, or the settings were reloaded.
            if (mBackgroundScaledBitmap == null
                    || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height || changed) {
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap,
                        width, height, true);
            }

            // The dim dial is used only in ambient mode when its file loaded; otherwise the normal
            // dial is drawn in both modes.
            if (isInAmbientMode() && isCustomDialDim) {

                if (mADialScaledBitmap == null
                        || mADialScaledBitmap.getWidth() != width
                        || mADialScaledBitmap.getHeight() != height || changed) {
                    mADialScaledBitmap = Bitmap.createScaledBitmap(mADialBitmap,
                            width, height, true);
                }
                canvas.drawBitmap(mADialScaledBitmap, 0, 0, null);
            } else {

                canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
            }

            // Hand images are scaled to the full face and drawn at the origin, so each must be a
            // full-face picture whose hand points to twelve at zero rotation.
            if (mSecScaledBitmap == null
                    || mSecScaledBitmap.getWidth() != width
                    || mSecScaledBitmap.getHeight() != height || changed) {
                mSecScaledBitmap = Bitmap.createScaledBitmap(mSecBitmap, width, height, true);
            }
            if (mMinScaledBitmap == null
                    || mMinScaledBitmap.getWidth() != width
                    || mMinScaledBitmap.getHeight() != height || changed) {
                mMinScaledBitmap = Bitmap.createScaledBitmap(mMinBitmap, width, height, true);
            }
            if (mHourScaledBitmap == null
                    || mHourScaledBitmap.getWidth() != width
                    || mHourScaledBitmap.getHeight() != height || changed) {
                mHourScaledBitmap = Bitmap.createScaledBitmap(mHourBitmap,
                        width, height, true);
            }

            // Dim hand copies are prepared in both modes whenever their flag is set, so ambient
            // frames find them ready.
            if (isCustomMinDim) {
                if (mAMinScaledBitmap == null
                        || mAMinScaledBitmap.getWidth() != width
                        || mAMinScaledBitmap.getHeight() != height || changed) {
                    mAMinScaledBitmap = Bitmap.createScaledBitmap(mAMinBitmap, width, height, true);
                }
            }
            if (isCustomHourDim) {
                if (mAHourScaledBitmap == null
                        || mAHourScaledBitmap.getWidth() != width
                        || mAHourScaledBitmap.getHeight() != height || changed) {
                    mAHourScaledBitmap = Bitmap.createScaledBitmap(mAHourBitmap,
                            width, height, true);
                }
            }
            float centerX = width / 2f;
            float centerY = height / 2f;

            // Six degrees per second, for example 15.5 s gives 93 degrees.
            float secondsRotation = (mTime.second + milliseconds / 1000f) * 6f;
            // Whole minutes only, so the minute hand steps once a minute: 20 minutes gives 120
            // degrees.
            float minutesRotation = mTime.minute * 6f;
            // Thirty degrees per hour plus the fraction of the hour, for example 14:30 gives 420 +
            // 15 = 435 degrees, the same as 75 degrees on the dial, since hour runs 0 to 23.
            float hoursRotation = (mTime.hour * 30f) + ((mTime.minute / 60f) * 30f);

            // Offsets and sizes are percentages of the face, for example myY 25 on a 320 px face
            // puts the text's top edge at 80 px.
            int top = Math.round(height * myY / 100);
            int left = Math.round(width * myX / 100);
            int Twidth = Math.round(width * myScaleX / 100);
            int Theight =Math.round(height * myScaleY / 100);
            if (isCustomText) {
                // The save and restore keep the translation below from shifting the hands drawn
                // afterwards.
                canvas.save();
                if (layout == null) {
                    layout = new LinearLayout(WFWatchFaceService.this);
                }
                // The constructor size is overwritten at once by the percentage size of the text
                // area.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                params.width = Twidth;
                params.height = Theight;
                // Format, colour and typeface are applied on every frame so each frame shows the
                // values from the latest reload.
                textclock.setFormat12Hour(format);
                textclock.setFormat24Hour(format);
                textclock.setTextColor(color);
                if (isCustomFont) {

                    textclock.setTypeface(type);
                }
                textclock.setVisibility(View.VISIBLE);
                // An empty layout gets the text clock with its size; one child is left as is; more
                // than one is cleared and rebuilt with the single text clock.
                if (layout.getChildCount() == 0) {
                    textclock.setLayoutParams(params);
                    layout.addView(textclock);
                } else if (layout.getChildCount() > 1) {
                    layout.removeAllViews();
                    textclock.setLayoutParams(params);
                    layout.addView(textclock);
                }
                // The layout is measured and laid out at full face size, then drawn shifted by the
                // percentage offsets.
                layout.measure(width, height);
                layout.layout(0, 0, width, height);
                canvas.translate(left, top);
                layout.draw(canvas);
                canvas.restore();
            }

            canvas.save();
            // Each hand rotates the canvas around the face centre inside its own save and restore,
            // so the rotations do not add up.
            canvas.rotate(hoursRotation, centerX, centerY);
            if (isInAmbientMode() && isCustomHourDim) {
                canvas.drawBitmap(mAHourScaledBitmap, 0, 0, mHourPaint);
            } else {
                canvas.drawBitmap(mHourScaledBitmap, 0, 0, mHourPaint);
            }

            canvas.restore();

            canvas.save();
            canvas.rotate(minutesRotation, centerX, centerY);

            // Falls back to the normal minute image in ambient mode when no dim image is enabled.
            if (isInAmbientMode() && isCustomMinDim) {
                canvas.drawBitmap(mAMinScaledBitmap, 0, 0, mHourPaint);
            } else {
                canvas.drawBitmap(mMinScaledBitmap, 0, 0, mHourPaint);
            }
            canvas.restore();

            // The second hand is skipped in ambient mode, where the face is redrawn only once a
            // minute.
            if (!isInAmbientMode() && hasSeconds) {
                canvas.save();
                canvas.rotate(secondsRotation, centerX, centerY);

                canvas.drawBitmap(mSecScaledBitmap, 0, 0, mHourPaint);
                canvas.restore();
            }
            // Cleared only after every cache has been rebuilt from the reloaded sources.
            changed = false;

            // Requesting the next frame at once makes the second hand sweep continuously while the
            // face is visible and active.
            if (isVisible() && !isInAmbientMode()) {
                invalidate();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // The time zone receiver is registered only while visible and removed when hidden.
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                // Refills the fields after the time zone is reset.
                mTime.setToNow();
                invalidate();
            } else {
                unregisterReceiver();
            }

        }

        private void registerReceiver() {
            // The flag keeps registration and removal paired, since unregistering a receiver that
            // is not registered throws IllegalArgumentException.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            WFWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            WFWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Removes the preference receiver registered in onCreate.
            WFWatchFaceService.this.unregisterReceiver(mIntentReceiver);
        }
    }
}
