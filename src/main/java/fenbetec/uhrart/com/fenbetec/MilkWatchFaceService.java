/*
 * Draws an analog watch face on a Wear canvas by stretching dial and hand bitmaps to the screen
 * size and rotating each hand image about the screen centre. The service hands out an Engine,
 * which loads the raw bitmaps once in onCreate. Its onDraw reads the current time, rebuilds any
 * cached scaled bitmap whose size no longer matches or when changed is set, then paints the dial,
 * an optional text clock, and the hour, minute and second hands in that order. Ambient mode swaps
 * in the dim bitmaps, hides the second hand and stops the self-scheduled redraw loop, leaving
 * onTimeTick to advance the face. Visibility changes register or unregister a time-zone receiver
 * that resets mTime.
 */
package fenbetec.uhrart.com.fenbetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;

import java.util.TimeZone;

public class MilkWatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "SweepWatchFaceService";
    public static final String RESET_CLOCK = "fenbetec.uhrart.com.fenbetec.reset";
    /**
     * Scaled ambient-mode bitmaps live on the service rather than the engine; onDraw creates them
     * lazily and reuses them while the bounds stay the same.
     */
    private Bitmap mAMinScaledBitmap;
    private Bitmap mAHourScaledBitmap;
    private Bitmap mADialScaledBitmap;
    LinearLayout.LayoutParams params;
    /**
     * Text clock view that onDraw places in a LinearLayout and draws onto the canvas when
     * isCustomText is set; its format, colour and typeface are reapplied on every frame.
     */
    private MyTextClock textclock;


    @Override
    public Engine onCreateEngine() {
        // Each call returns a new Engine; bitmaps are loaded in the engine's onCreate, not here.
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {
        Handler mHandler;

        Bitmap mBackgroundBitmap;
        Bitmap mHourBitmap;
        Bitmap mMinBitmap, mSecBitmap;
        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mSecondPaint;
        Paint mTickPaint;
        boolean mMute;
        Time mTime;
        String format;
        Bitmap mAMinBitmap;
        Bitmap mAHourBitmap;
        Bitmap mADialBitmap;


        /**
         * Copies of the source bitmaps stretched to the current bounds, cached between frames so
         * scaling only happens when the size changes or changed is true.
         */
        Bitmap mBackgroundScaledBitmap;
        Bitmap mMinScaledBitmap, mSecScaledBitmap;
        Bitmap mHourScaledBitmap;

        /**
         * Text clock position and size as percentages of the screen; for example myX = 25 on a 320
         * px wide screen puts the text 80 px from the left.
         */
        float myX,myY, myScaleX, myScaleY;
        Integer color;
        Typeface type;
        boolean isCustomText, isCustomFont;
        /**
         * When true, forces every cached scaled bitmap to be rebuilt on the next onDraw, which
         * sets it back to false after drawing.
         */
        boolean changed = false;
        LinearLayout layout;


        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Switches mTime to the zone named in the broadcast's time-zone extra and reloads
                // the current time, so the next frame uses the new zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Guards registerReceiver and unregisterReceiver so the receiver is registered at most
         * once and unregistered only while registered.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        boolean mLowBitAmbient;
        /**
         * Switches read by onDraw: the dim flags choose the ambient bitmaps, and hasSeconds
         * decides whether the second hand is drawn in interactive mode.
         */
        boolean hasSeconds = true;
        boolean isCustomDialDim = true;
        boolean isCustomMin = true;
        boolean isCustomDial = true;
        boolean isCustomHour = true;
        boolean isCustomMinDim = true;
        boolean isCustomHourDim = true;
        boolean isCustomSec = true;


        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);
            // System UI time is hidden because the face draws its own; the status bar and hotword
            // indicator get protection so they stay readable over the dial.
            setWatchFaceStyle(new WatchFaceStyle.Builder(MilkWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE)
                    .setHotwordIndicatorGravity(Gravity.TOP | Gravity.LEFT)
                    .setShowUnreadCountIndicator(false)
                    .setStatusBarGravity(Gravity.RIGHT | Gravity.TOP)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setShowSystemUiTime(false).build());

            Resources resources = MilkWatchFaceService.this.getResources();
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.milk_dial);
            Drawable hourDrawable = resources.getDrawable(R.drawable.milk_hour);
            Drawable minDrawable = resources.getDrawable(R.drawable.milk_min);
            Drawable secDrawable = resources.getDrawable(R.drawable.milk_second);
            Drawable AbackgroundDrawable = resources.getDrawable(R.drawable.milk_dial_dim);
            Drawable AhourDrawable = resources.getDrawable(R.drawable.pitch_hour);
            Drawable AminDrawable = resources.getDrawable(R.drawable.pitch_min);


            // The casts require every one of these resources to be a bitmap drawable; the bitmaps
            // are kept at source size and scaled later in onDraw, once the screen bounds are
            // known.
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            mHourBitmap = ((BitmapDrawable) hourDrawable).getBitmap();
            mMinBitmap = ((BitmapDrawable) minDrawable).getBitmap();
            mADialBitmap = ((BitmapDrawable) AbackgroundDrawable).getBitmap();
            mAHourBitmap = ((BitmapDrawable) AhourDrawable).getBitmap();
            mAMinBitmap = ((BitmapDrawable) AminDrawable).getBitmap();
            mSecBitmap = ((BitmapDrawable) secDrawable).getBitmap();

            mHourPaint = new Paint();
            // Bitmap filtering smooths the rotated, scaled hand images; this one paint is shared
            // by the hour, minute and second hands.
            mHourPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
            mTime = new Time();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Defaults to false when the property is absent.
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
            // In ambient mode onDraw does not request another frame, so this per-minute tick is
            // what moves the hands forward.
            invalidate();
        }


        @Override
        public void onAmbientModeChanged(boolean isInAmbientMode) {
            super.onAmbientModeChanged(isInAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + isInAmbientMode);
            }

            if (mLowBitAmbient && !isInAmbientMode) {
            }
            invalidate();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only a change of mute state triggers a redraw, so repeated identical filter changes
            // cost nothing.
            boolean inMuteMode = (interruptionFilter
                    == WatchFaceService.INTERRUPTION_FILTER_NONE);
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


            long now = System.currentTimeMillis();
            mTime.set(now);
            // Milliseconds past the whole second let the second hand sweep smoothly instead of
            // jumping once per second.
            int msec = (int) (now % 1000);

            int width = bounds.width();
            int height = bounds.height();

            if (mBackgroundScaledBitmap == null
                    || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height || changed) {
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, width, height, true);
            }
            if (isInAmbientMode() && isCustomDialDim) {
                if (mADialScaledBitmap == null
                        || mADialScaledBitmap.getWidth() != width
                        || mADialScaledBitmap.getHeight() != height || changed) {
                    mADialScaledBitmap = Bitmap.createScaledBitmap(mADialBitmap, width, height, true);
                }
                // Black is filled first so transparent parts of the dim dial show black instead of
                // whatever the canvas held.
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(mADialScaledBitmap, 0,0,null);

            } else {
                canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
            }

            if (isCustomSec){
                if (mSecScaledBitmap == null
                        || mSecScaledBitmap.getWidth() != width
                        || mSecScaledBitmap.getHeight() != height  || changed) {
                    // The second-hand bitmap is only rescaled when isCustomSec is set, yet it is
                    // drawn whenever hasSeconds is set outside ambient mode.
                    mSecScaledBitmap = Bitmap.createScaledBitmap(mSecBitmap, width, height, true);
                }
            }
            if (mMinScaledBitmap == null
                    || mMinScaledBitmap.getWidth() != width
                    || mMinScaledBitmap.getHeight() != height  || changed) {
                mMinScaledBitmap = Bitmap.createScaledBitmap(mMinBitmap, width, height, true);
            }
            if (mHourScaledBitmap == null
                    || mHourScaledBitmap.getWidth() != width
                    || mHourScaledBitmap.getHeight() != height  || changed) {
                mHourScaledBitmap = Bitmap.createScaledBitmap(mHourBitmap, width, height, true);
            }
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
                    mAHourScaledBitmap = Bitmap.createScaledBitmap(mAHourBitmap, width, height, true);
                }
            }


            // Degrees clockwise from 12: at 10:30:15.500, seconds = 15.5 and secRot = 93;
            // minutesRotation = 180 because the minute hand moves in whole minutes; hourHandOffset
            // = 15 and hoursRotation = 300 + 15 = 315. Afternoon hours give angles past 360, which
            // rotate the same.
            float seconds =
                    (mTime.second + msec / 1000f);
            float secRot = seconds * 6f;

            float minutesRotation = mTime.minute * 6f;
            float hourHandOffset = mTime.minute / 2f;
            float hoursRotation = (mTime.hour * 30) + hourHandOffset;


            // The rotation pivot for every hand.
            float centerX = width / 2f;
            float centerY = height / 2f;


            // Percentages become pixels with rounding; myY = 50 on a 320 px tall screen gives
            // startPointY = 160.
            int startPointY = Math.round(height * myY / 100f);
            int startPointX = Math.round(width * myX / 100f);



            // The text clock's box size, from the same percentage scheme as its position.
            int Twidth = Math.round(width * myScaleX/ 100f);
            int Theight = Math.round(height * myScaleY/ 100f);



            /**///// DRAW CLOCK
            if (isCustomText) {

                // The save/restore pair confines the translate below to the text clock, so the
                // hands are still drawn from the untranslated origin.
                canvas.save();
                if (layout == null) {
                    layout = new LinearLayout(MilkWatchFaceService.this);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                params.width = Twidth;
                params.height = Theight;


                textclock.setFormat12Hour(format);
                textclock.setFormat24Hour(format);


                textclock.setTextColor(color);
                if (isCustomFont) {
                    textclock.setTypeface(type);
                }
                textclock.setVisibility(View.VISIBLE);
                // The text clock is added only to an empty layout; the layout is cleared and
                // refilled only when it holds more than one child, so with exactly one child the
                // params given on the first frame stay in place.
                if (layout.getChildCount() == 0) {
                    textclock.setLayoutParams(params);
                    layout.addView(textclock);
                } else {
                    if(layout.getChildCount()>1){
                        layout.removeAllViews();
                        textclock.setLayoutParams(params);
                        layout.addView(textclock);
                    }
                }


                // Measuring and laying out over the full bounds gives the text clock its size
                // before drawing; the translate then shifts the whole layout so the text starts at
                // startPointX, startPointY.
                layout.measure(width, height);
                layout.layout(0, 0, width, height);



                canvas.translate(startPointX, startPointY);
                layout.draw(canvas);
                canvas.restore();
            }


            /**///// DRAW HOUR
            canvas.save();

            // Rotation is about the screen centre and the bitmap is drawn full-screen at 0,0, so
            // each hand image must be drawn pointing at 12 with its pivot at the image centre.
            canvas.rotate(hoursRotation,centerX,centerY);
            if (isInAmbientMode() && isCustomHourDim) {
                canvas.drawBitmap(mAHourScaledBitmap, 0, 0, mHourPaint);
            } else {
                canvas.drawBitmap(mHourScaledBitmap, 0, 0, mHourPaint);

            }
            canvas.restore();




            /**///// DRAW MINUTE
            canvas.save();
            canvas.rotate(minutesRotation,centerX,centerY);
            // The minute hand uses the same ambient swap as the hour hand, controlled by its own
            // dim flag.
            if (isInAmbientMode() && isCustomMinDim) {
                canvas.drawBitmap(mAMinScaledBitmap, 0, 0, mHourPaint);
            } else {
                canvas.drawBitmap(mMinScaledBitmap, 0, 0, mHourPaint);
            }
            canvas.restore();


            // Only interactive mode gets a second hand, since ambient redraws come once a minute.
            if (!isInAmbientMode()   && hasSeconds) {

                canvas.save();
                canvas.rotate(secRot,centerX,centerY);
                canvas.drawBitmap(mSecScaledBitmap, 0, 0, mHourPaint);
                canvas.restore();
            }
            // Cleared only after all bitmaps were rebuilt in this pass, so one change request
            // causes exactly one rescale.
            changed=false;

            // Requesting the next frame straight away while visible and interactive produces the
            // continuous sweep; when hidden or ambient the loop stops.
            if (isVisible() && !isInAmbientMode()) {
                invalidate();
            }
        }


        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                registerReceiver();

                // The zone may have changed while hidden with no receiver listening, so mTime is
                // reset to the current default zone before redrawing.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();

                invalidate();
            } else {
                // Stops time-zone broadcasts while the face is not shown; the flag makes repeated
                // hide calls harmless.
                unregisterReceiver();
            }
        }

        private void registerReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                MilkWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
            }
        }

        private void unregisterReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = false;
                MilkWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
            }
        }
    }
}
