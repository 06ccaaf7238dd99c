/*
 * Draws an analog Wear watch face from bitmap images: a dial plus hour and minute hands, with
 * separate dimmed images for ambient mode and an optional second hand and text clock. onCreate
 * loads the source bitmaps and sets the face style. onDraw scales each bitmap to the surface size,
 * caches the result and rebuilds it only when the size changes or the changed flag is set. It then
 * draws the dial and the optional text, and rotates the canvas about the center to draw each hand.
 * The shared mTime is refreshed by onDraw, by the visibility handler and by a time-zone receiver
 * that is registered only while the face is visible.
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
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;

import java.util.TimeZone;

public class ClassicWatchFaceService extends CanvasWatchFaceService {
    public static final String RESET_CLOCK = "fenbetec.uhrart.com.fenbetec.reset";


    /**
     * Log tag checked by Log.isLoggable before each debug or verbose message, so that logging can
     * be enabled for this tag alone.
     */
    private static final String TAG = "SweepWatchFaceService";
    LinearLayout.LayoutParams params;

    /**
     * Scaled copies of the dimmed dial and hands, kept between frames and rebuilt in onDraw
     * whenever the surface size changes.
     */
    private Bitmap mADialScaledBitmap;
    private Bitmap mAMinScaledBitmap;
    private Bitmap mAHourScaledBitmap;
    /**
     * Text clock drawn onto the face when isCustomText is set; its format, color and typeface are
     * applied again on every frame.
     */
    private MyTextClock textclock;


    @Override
    public Engine onCreateEngine() {
        // Each call returns a fresh Engine; all drawing state apart from the dimmed scaled bitmaps
        // lives in that engine.
        return new Engine();
    }

    /**
     * Holds the source bitmaps, their scaled copies, the mode flags and the time for one drawing
     * surface.
     */
    private class Engine extends CanvasWatchFaceService.Engine {



        /**
         * When true, onDraw rebuilds every cached scaled bitmap even if the size is unchanged;
         * onDraw clears it after drawing.
         */
        boolean changed=false;
        /**
         * Source images at their resource resolution; only the scaled copies below are drawn.
         */
        Bitmap mBackgroundBitmap;
        Bitmap mHourBitmap;
        Bitmap mMinBitmap;
        Bitmap mSecBitmap;

        Bitmap mADialBitmap;
        Bitmap mAMinBitmap;
        Bitmap mAHourBitmap;

        /**
         * Copies scaled to the current bounds, so the draw calls can place them at 0,0 without
         * further scaling.
         */
        Bitmap mMinScaledBitmap;
        Bitmap mBackgroundScaledBitmap;
        Bitmap mHourScaledBitmap;
        Bitmap mSecScaledBitmap;


        /**
         * Taken from the properties bundle and false when the system does not supply it.
         */
        boolean mLowBitAmbient;
        /**
         * True when the interruption filter is NONE; a change to this value triggers a redraw.
         */
        boolean mMute;
        Time mTime;
        Integer color;
        String format;
        /**
         * Position and size of the text clock as percentages of the face width and height.
         */
        float myX,myY,myScaleX,myScaleY;
        Typeface type;


        /**
         * Rebuilds mTime for the zone named in the intent's "time-zone" extra, then loads the
         * current instant in that zone.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Keeps register and unregister idempotent, since Android throws if a receiver that is not
         * registered is unregistered.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        Handler mHandler;
        /**
         * The second hand is drawn only when this is set and the face is interactive.
         */
        boolean hasSeconds=false;
        LinearLayout layout;
        Paint mTickPaint;
        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mSecondPaint;



        /**
         * Each Dim flag selects the dimmed image for that part in ambient mode; isCustomSec
         * controls whether the second hand is scaled.
         */
        boolean isCustomDialDim=true;
        boolean isCustomMin=true;
        boolean isCustomDial=true;
        boolean isCustomHour=true;

        boolean isCustomMinDim=true;
        boolean isCustomHourDim=true;
        boolean isCustomSec=false;
        boolean isCustomText;
        boolean isCustomFont;




        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // Short card peeks, with the system clock hidden because the face draws its own time;
            // the status bar and hotword indicator are kept readable.
            setWatchFaceStyle(new WatchFaceStyle.Builder(ClassicWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE)
                    .setHotwordIndicatorGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    .setShowUnreadCountIndicator(false)
                    .setStatusBarGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR |
                            WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setShowSystemUiTime(false)
                    .build());

            Resources resources = ClassicWatchFaceService.this.getResources();
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.white_dial);
            Drawable hourDrawable = resources.getDrawable(R.drawable.white_hour);
            Drawable minDrawable = resources.getDrawable(R.drawable.white_min);
            Drawable AbackgroundDrawable = resources.getDrawable(R.drawable.white_dial_sleep);
            Drawable AhourDrawable = resources.getDrawable(R.drawable.white_hour_sleep);
            Drawable AminDrawable = resources.getDrawable(R.drawable.white_min_sleep);


            // These casts assume each resource is a bitmap drawable; any other drawable type
            // throws ClassCastException here.
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            mHourBitmap = ((BitmapDrawable) hourDrawable).getBitmap();
            mMinBitmap = ((BitmapDrawable) minDrawable).getBitmap();

            mADialBitmap = ((BitmapDrawable) AbackgroundDrawable).getBitmap();
            mAHourBitmap = ((BitmapDrawable) AhourDrawable).getBitmap();
            mAMinBitmap = ((BitmapDrawable) AminDrawable).getBitmap();


            // Single bitmap-filtering paint used for every hand, which smooths the edges of the
            // rotated images.
            mHourPaint = new Paint();
            mHourPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
            // Created last; the receiver and onDraw both write into this one instance.
            mTime = new Time();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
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
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            invalidate();
        }


        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            boolean inMuteMode = (interruptionFilter == android.support.wearable.watchface.WatchFaceService.INTERRUPTION_FILTER_NONE);
            // Redraws only when the mute state actually flips, not on every filter change.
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
            // Sub-second part of the time, used so the second hand sweeps smoothly instead of
            // ticking.
            int milliseconds = (int) (now % 1000);
            int width = bounds.width();
            int height = bounds.height();


            // Draw the background, scaled to fit.
            if (mBackgroundScaledBitmap == null
                    || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height
            || changed) {
                // Filtered scaling; an example is a 400x400 source drawn on a 320x320 surface,
                // which is rescaled once and then reused for each frame.
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap,
                        width, height, true /* filter */);
            }
            if (isInAmbientMode()&&isCustomDialDim) {
                if (mADialScaledBitmap == null
                        || mADialScaledBitmap.getWidth() != width
                        || mADialScaledBitmap.getHeight() != height
                || changed) {
                    mADialScaledBitmap = Bitmap.createScaledBitmap(mADialBitmap,
                            width, height, true /* filter */);
                }
                // The screen is cleared to black first, so transparent areas of the dimmed dial
                // show black and not the previous frame.
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(mADialScaledBitmap, 0, 0, null);
            } else {
                canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
            }

            if(isCustomSec){
                // Scale the second hand to fit.
                if (mSecScaledBitmap == null
                        || mSecScaledBitmap.getWidth() != width
                        || mSecScaledBitmap.getHeight() != height
                || changed) {
                    mSecScaledBitmap = Bitmap.createScaledBitmap(mSecBitmap,
                            width, height, true /* filter */);
                }
            }

            // Scale the minute hand to fit.
            if (mMinScaledBitmap == null
                    || mMinScaledBitmap.getWidth() != width
                    || mMinScaledBitmap.getHeight() != height
            ||  changed) {
                mMinScaledBitmap = Bitmap.createScaledBitmap(mMinBitmap,
                        width, height, true /* filter */);
            }

            // Scale the hour hand to fit.
            if (mHourScaledBitmap == null
                    || mHourScaledBitmap.getWidth() != width
                    || mHourScaledBitmap.getHeight() != height
            || changed){
                mHourScaledBitmap = Bitmap.createScaledBitmap(mHourBitmap,
                        width, height, true /* filter */);
            }




            // The dimmed hands are scaled even in interactive mode, so they are ready at the
            // moment ambient mode begins.
            if (isCustomMinDim && (mAMinScaledBitmap == null
                    || mAMinScaledBitmap.getWidth() != width
                    || mAMinScaledBitmap.getHeight() != height
                    || changed)) {
                mAMinScaledBitmap = Bitmap.createScaledBitmap(mAMinBitmap,
                        width, height, true /* filter */);
            }


            if (isCustomHourDim && (mAHourScaledBitmap == null
                    || mAHourScaledBitmap.getWidth() != width
                    || mAHourScaledBitmap.getHeight() != height
                    || changed)) {
                mAHourScaledBitmap = Bitmap.createScaledBitmap(mAHourBitmap,
                        width, height, true /* filter */);
            }



            // Every hand image covers the whole face with its pivot at the center, so each hand is
            // drawn by rotating the canvas about this point.
            float centerX = width / 2.0f;
            float centerY = height / 2.0f;

            // Rotation angles of the hands
            float secRot = (mTime.second + milliseconds / 1000f) * 6f;

            // The minute hand moves in whole minutes; at minute 30 it sits at 180 degrees.
            float minRot = mTime.minute * 6f;
            // The hour advances 30 degrees per hour plus a minute fraction; 14:30 gives 420 + 15 =
            // 435 degrees, which is drawn the same as 75 degrees.
            float hrRot = ((mTime.hour )* 30f) + (mTime.minute / 60f * 30f);
            // Text position and size are given in percent of the face size
            int top =Math.round((height * myY)/100);
            int left=Math.round((width * myX)/100);

            int Twidth=Math.round((width * myScaleX)/100);
            int Theight=Math.round((height * myScaleY)/100);

            // The text is drawn before the hands so that the hands paint over it.
            if(isCustomText) {
                canvas.save();
                if(layout==null){
                    layout=new LinearLayout(ClassicWatchFaceService.this);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                params.width=Twidth;
                params.height=Theight;
                textclock.setFormat12Hour(format);
                textclock.setFormat24Hour(format);
                textclock.setTextColor(color);
                if(isCustomFont) {
                    textclock.setTypeface(type);
                }
                textclock.setVisibility(View.VISIBLE);
                // The clock view is added once; with more than one child the layout is emptied and
                // rebuilt around the clock alone, while a single child keeps its earlier params.
                if(layout.getChildCount()==0) {
                    textclock.setLayoutParams(params);
                    layout.addView(textclock);
                }else if(layout.getChildCount()>1){
                    layout.removeAllViews();
                    textclock.setLayoutParams(params);
                    layout.addView(textclock);


                }
                // The layout is measured and placed over the full face, then the canvas is shifted
                // so that its origin lands at left, top.
                layout.measure(width, height);
                layout.layout(0, 0, width, height);
                canvas.translate(left, top);
                layout.draw(canvas);
                canvas.restore();
            }
            // The hour hand is drawn before the minute hand, so the minute hand lies on top where
            // they cross.
            canvas.save();
            canvas.rotate(hrRot, centerX, centerY);
            if (isInAmbientMode()&&isCustomHourDim) {
                canvas.drawBitmap(mAHourScaledBitmap, 0, 0, mHourPaint);
            } else {
                canvas.drawBitmap(mHourScaledBitmap, 0, 0, mHourPaint);
            }
            canvas.restore();

            canvas.save();
            canvas.rotate(minRot, centerX, centerY);
            if (isInAmbientMode()&&isCustomMinDim) {
                canvas.drawBitmap(mAMinScaledBitmap, 0, 0, mHourPaint);
            } else {
                canvas.drawBitmap(mMinScaledBitmap, 0, 0, mHourPaint);
            }
            canvas.restore();

            if(!isInAmbientMode() && hasSeconds){
                canvas.save();
                canvas.rotate(secRot, centerX, centerY);
                canvas.drawBitmap(mSecScaledBitmap, 0, 0, mHourPaint);
                canvas.restore();
            }
            // Cleared only after all forced rebuilds in this frame have run.
            changed=false;

            // Draw every frame as long as the watch face is visible and we're not in ambient mode.
            if (isVisible() && !isInAmbientMode()) {
                invalidate();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
                invalidate();
            } else {
                unregisterReceiver();
            }
        }

        /**
         * Registered only while the face is visible, and never twice.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            ClassicWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            ClassicWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

    }
}
