/*
 * Draws an analog watch face by rotating full-size hand bitmaps about the screen center over a
 * scaled dial image. The engine loads the dial and hand bitmaps once in onCreate. Each onDraw
 * rescales them to the current bounds and draws the dial, an optional text clock view, then the
 * hour, minute and second hands. In ambient mode, per-element flags switch to a separate dial and
 * hand set. Outside ambient mode a visible face redraws itself every frame; in ambient mode
 * redraws come from onTimeTick, while a time-zone receiver, registered only while visible, keeps
 * the shared Time object current.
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

/**
 * Implements an analog watch face.
 */
public class MaterialWatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "SweepWatchFaceService";

    /**
     * Ambient dial and hand bitmaps scaled to the current bounds, cached across frames until the
     * size changes or the engine's changed flag is set.
     */
    private Bitmap mADialScaledBitmap;
    private Bitmap mAHourScaledBitmap;
    private Bitmap mAMinScaledBitmap;
    LinearLayout.LayoutParams params;
    public static final String RESET_CLOCK = "fenbetec.uhrart.com.fenbetec.reset";

    /**
     * Text clock view that onDraw places in an off-screen LinearLayout and draws onto the canvas
     * when isCustomText is set.
     */
    private MyTextClock textclock;


    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {
        String format;
        Typeface type;
        Integer color;
        LinearLayout layout;
        /**
         * myX, myY, myScaleX and myScaleY are percentages of the bounds giving the text clock's
         * offset and size; for example myX 25 on a 400 px wide face gives a 100 px offset.
         */
        float myX;
        float myY;
        float myScaleX;
        float myScaleY;
        /**
         * Interactive bitmaps scaled to the bounds, rebuilt by onDraw only when missing, resized
         * or flagged by changed.
         */
        Bitmap mBackgroundScaledBitmap;
        Bitmap mHourScaledBitmap;
        Bitmap mMinScaledBitmap;
        Bitmap mSecScaledBitmap;
        Bitmap mADialBitmap;
        Bitmap mAHourBitmap;
        Bitmap mAMinBitmap;


        boolean isCustomFont;
        /**
         * When true, onDraw rescales every cached bitmap regardless of size; it is cleared at the
         * end of that frame.
         */
        boolean changed = false;
        boolean isCustomText;

        Handler mHandler;

        boolean mLowBitAmbient;
        boolean mMute;

        Time mTime;
        Bitmap mBackgroundBitmap;
        Bitmap mMinBitmap;
        Bitmap mHourBitmap;
        Bitmap mSecBitmap;
        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mSecondPaint;
        Paint mTickPaint;

        /**
         * Resets mTime to the zone named in the broadcast's "time-zone" extra, so later set(now)
         * calls in onDraw resolve fields in the new zone.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Tracks registration so register and unregister each run at most once per state change.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        /**
         * The *Dim flags choose the ambient bitmaps in ambient mode, isCustomSec gates scaling of
         * the second hand, and hasSeconds gates drawing it.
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

            // Cards peek variably, the system clock is hidden because the face draws its own time,
            // status icons sit top right and the hotword indicator bottom center.
            setWatchFaceStyle(new WatchFaceStyle.Builder(MaterialWatchFaceService.this)
                            .setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
                            .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                            .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE)
                            .setHotwordIndicatorGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                            .setShowUnreadCountIndicator(false)
                            .setStatusBarGravity(Gravity.RIGHT|Gravity.TOP)
                            .setShowSystemUiTime(false)
                            .build());

            Resources resources = MaterialWatchFaceService.this.getResources();
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.material_dial);
            Drawable hourDrawable = resources.getDrawable(R.drawable.material_hour);
            Drawable minDrawable = resources.getDrawable(R.drawable.material_min);
            Drawable secDrawable = resources.getDrawable(R.drawable.material_sec);


            // The ambient drawables are loaded from the same resources as the interactive ones.
            Drawable AbackgroundDrawable = resources.getDrawable(R.drawable.material_dial);
            Drawable AhourDrawable = resources.getDrawable(R.drawable.material_hour);
            Drawable AminDrawable = resources.getDrawable(R.drawable.material_min);

            // Each drawable is cast to BitmapDrawable, so these resources must be bitmap images;
            // any other drawable type throws ClassCastException here.
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            mHourBitmap = ((BitmapDrawable) hourDrawable).getBitmap();
            mMinBitmap = ((BitmapDrawable) minDrawable).getBitmap();

            mADialBitmap = ((BitmapDrawable) AbackgroundDrawable).getBitmap();
            mAHourBitmap = ((BitmapDrawable) AhourDrawable).getBitmap();
            mAMinBitmap = ((BitmapDrawable) AminDrawable).getBitmap();

            mSecBitmap = ((BitmapDrawable) secDrawable).getBitmap();

            // One paint with bitmap filtering is used for every hand, smoothing the edges of the
            // rotated bitmaps.
            mHourPaint = new Paint();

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
            // In ambient mode onDraw does not reschedule itself, so this per-minute tick is what
            // advances the hands.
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

            invalidate();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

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
            // One timestamp feeds both mTime and msec, so the second hand's fraction matches its
            // whole seconds.
            long now = System.currentTimeMillis();
            mTime.set(now);

            // Millisecond part of the current second; a time ending in 1234 ms gives 234.
            int msec = (int) (now % 1000);

            int width = bounds.width();
            int height = bounds.height();

            // Draw the background, scaled to fit.
            if (mBackgroundScaledBitmap == null
                    || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height || changed) {
                // Normal frames reuse the cached bitmap; rescaling only happens on the first
                // frame, a bounds change or when changed is set.
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap,
                        width, height, true /* filter */);
            }

            // Black is painted first so transparent areas of the ambient dial show black rather
            // than leftover pixels.
            if(isInAmbientMode() && isCustomDialDim) {

                if (mADialScaledBitmap == null
                        || mADialScaledBitmap.getWidth() != width
                        || mADialScaledBitmap.getHeight() != height || changed) {
                    mADialScaledBitmap = Bitmap.createScaledBitmap(mADialBitmap,
                            width, height, true /* filter */);
                }

                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(mADialScaledBitmap, 0, 0, null);

            } else {

                canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
            }


            if(isCustomSec){
            if (mSecScaledBitmap == null
                    || mSecScaledBitmap.getWidth() != width
                    || mSecScaledBitmap.getHeight() != height|| changed) {

                mSecScaledBitmap = Bitmap.createScaledBitmap(mSecBitmap,
                        width, height, true /* filter */);
            }
            }

            // Hands are scaled to the full bounds and drawn at the origin, so each hand image must
            // point to twelve o'clock with its pivot at the image center; rotating the canvas
            // about the center then places it.
            if (mMinScaledBitmap == null
                    || mMinScaledBitmap.getWidth() != width
                    || mMinScaledBitmap.getHeight() != height|| changed) {
                mMinScaledBitmap = Bitmap.createScaledBitmap(mMinBitmap,
                        width, height, true /* filter */);
            }

            if (mHourScaledBitmap == null
                    || mHourScaledBitmap.getWidth() != width
                    || mHourScaledBitmap.getHeight() != height|| changed ) {
                mHourScaledBitmap = Bitmap.createScaledBitmap(mHourBitmap,
                        width, height, true /* filter */);
            }

            if(isCustomMinDim){

            if (mAMinScaledBitmap == null
                    || mAMinScaledBitmap.getWidth() != width
                    || mAMinScaledBitmap.getHeight() != height|| changed) {
                mAMinScaledBitmap = Bitmap.createScaledBitmap(mAMinBitmap,
                        width, height, true /* filter */);
            }
            }
            if(isCustomHourDim) {


                if (mAHourScaledBitmap == null
                        || mAHourScaledBitmap.getWidth() != width
                        || mAHourScaledBitmap.getHeight() != height || changed) {
                    mAHourScaledBitmap = Bitmap.createScaledBitmap(mAHourBitmap,
                            width, height, true /* filter */);
                }
            }

            // At 3:15:30.500, localTimeSec is 30.5 and secRot 183 degrees; minRot is 90, advancing
            // only once per minute; localTimeHour is 3.25 and hrRot 97.5. At 15:15 hrRot is 457.5,
            // which rotates the same as 97.5.
            final float localTimeSec = mTime.second + (msec / 1000f);
            final float secRot = localTimeSec * 6f;
            final float minRot = mTime.minute * 6f;
            final float localTimeHour = mTime.hour + (mTime.minute/60f);
            final float hrRot = localTimeHour * 30f;

            float centerX = width / 2f;
            float centerY = height / 2f;

            // Text clock position and size are given in percent of the bounds.
            LinearLayout.LayoutParams params;

            // Percent to pixels: myY 10 on a 400 px face gives locY 40; myScaleX 50 on a 400 px
            // face gives Twidth 200.
            int locY = Math.round(myY * height/100);
            int locX = Math.round(myX * width/100);

            int Twidth =  Math.round(width * myScaleX/100);
            int Theight = Math.round(height * myScaleY/100);


            if(isCustomText) {
                // The save and restore keep the text clock translate from shifting the hands drawn
                // afterwards.
                canvas.save();

                // The layout is created once and reused on later frames.
                if(layout == null)layout = new LinearLayout(MaterialWatchFaceService.this);

                params = new LinearLayout.LayoutParams(
                        width,
                        height);
                // The full-bounds size passed to the constructor is replaced by the percentage
                // size.
                params.width = Twidth;
                params.height = Theight;

                textclock.setFormat12Hour(format);
                textclock.setFormat24Hour(format);
                textclock.setTextColor(color);

                if(isCustomFont){
                    textclock.setTypeface(type);
                }

                textclock.setVisibility(View.VISIBLE);

                // The clock is added on the first frame, and the layout is reset to hold only it
                // if more than one child is present; with exactly one child nothing is re-added
                // and its existing layout params stay.
                if(layout.getChildCount() == 0) {

                    textclock.setLayoutParams(params);
                    layout.addView(textclock);

                } else if(layout.getChildCount()>1){

                    layout.removeAllViews();
                    textclock.setLayoutParams(params);
                    layout.addView(textclock);

                }

                layout.measure(width, height);
                // The layout is placed at the origin over the full bounds; the translate that
                // follows moves the drawn result to (locX, locY).
                layout.layout(0, 0, width, height);

                canvas.translate(locX, locY);

                layout.draw(canvas);

                canvas.restore();
            }

            // Each hand is drawn inside its own save/rotate/restore so rotations never accumulate;
            // the ambient bitmap is used only when the matching dim flag is set.
            if (isInAmbientMode() && isCustomHourDim) {
                canvas.save();
                canvas.rotate(hrRot, centerX, centerY);
                canvas.drawBitmap(mAHourScaledBitmap, 0, 0, mHourPaint);
                canvas.restore();           } else {
                canvas.save();
                canvas.rotate(hrRot, centerX, centerY);
                canvas.drawBitmap(mHourScaledBitmap, 0, 0, mHourPaint);
                canvas.restore();
            }

            if (isInAmbientMode() && isCustomMinDim) {
                canvas.save();
                canvas.rotate(minRot, centerX, centerY);
                canvas.drawBitmap(mAMinScaledBitmap, 0, 0, mHourPaint);
                canvas.restore();           } else {
                canvas.save();
                canvas.rotate(minRot, centerX, centerY);
                canvas.drawBitmap(mMinScaledBitmap, 0, 0, mHourPaint);
                canvas.restore();
            }

            // The second hand is only drawn outside ambient mode.
            if (!isInAmbientMode() && hasSeconds) {

                canvas.save();
                canvas.rotate(secRot, centerX, centerY);
                canvas.drawBitmap(mSecScaledBitmap, 0, 0, mHourPaint);
                canvas.restore();
            }

            // Cleared only after every bitmap has been rescaled for this frame.
            changed = false;

            // Continuous redraws while visible and interactive give the sweeping second hand its
            // msec precision; ambient mode falls back to onTimeTick.
            if (isVisible() && !isInAmbientMode()) {
                invalidate();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                // Time-zone broadcasts are missed while hidden, so the zone is reloaded from the
                // device default when the face becomes visible again.
                registerReceiver();

                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();

                invalidate();

            } else {
                // The receiver is dropped while hidden, and visibility changes register it again.
                unregisterReceiver();
            }
        }

        private void registerReceiver() {
            // Registering twice would add a duplicate registration, and unregistering a receiver
            // that is not registered throws IllegalArgumentException, so both methods check the
            // flag first.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            MaterialWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            MaterialWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }
    }
}
