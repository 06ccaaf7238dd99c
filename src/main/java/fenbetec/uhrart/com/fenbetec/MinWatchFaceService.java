/*
 * Draws an analog watch face with bitmap hands: the dial, hour and minute artwork and their dimmed
 * ambient versions are loaded once in onCreate, then onDraw scales them to the face bounds and
 * caches the results. Each hand is drawn by rotating the whole canvas about the face centre by an
 * angle taken from a shared Time object. That Time object is refreshed from the system clock on
 * every frame, and again by a time-zone receiver that is registered only while the face is
 * visible. In interactive mode onDraw keeps requesting the next frame itself; in ambient mode
 * redraws come from onTimeTick. An optional text clock view can be laid out and drawn at a
 * percentage offset over the dial.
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

/**
 * The service only creates the Engine; the fields below hold the cached ambient bitmaps and the
 * text clock, which the Engine reads and writes directly.
 */
public class MinWatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "SweepWatchFaceService";
    public static final String RESET_CLOCK = "fenbetec.uhrart.com.fenbetec.reset";
    /**
     * Scaled copies of the ambient dial and hands; onDraw builds them on first use and rebuilds
     * them when the face size changes or changed is set.
     */
    private Bitmap mADialScaledBitmap;
    private Bitmap mAMinScaledBitmap;
    private Bitmap mAHourScaledBitmap;
    private MyTextClock textclock;
    LinearLayout.LayoutParams params;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Keeps the full-size source bitmaps, loaded in onCreate, apart from the scaled copies, so
     * that resizing always starts from the original artwork.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        Bitmap mBackgroundBitmap;
        Bitmap mBackgroundScaledBitmap;
        Bitmap mHourBitmap;
        Bitmap mMinBitmap;
        Bitmap mSecBitmap;
        Bitmap mADialBitmap;
        Bitmap mAHourBitmap;
        Bitmap mAMinBitmap;

        LinearLayout layout;
        Handler mHandler;
        Paint mHourPaint;
        Paint mTickPaint;
        Paint mMinutePaint;
        Paint mSecondPaint;
        Bitmap mMinScaledBitmap;
        Bitmap mHourScaledBitmap;
        Bitmap mSecScaledBitmap;
        /**
         * Size and position of the text clock, each given as a percentage of face width or height
         * and converted to pixels in onDraw.
         */
        float myScaleX;
        float myScaleY;
        float myX;
        float myY;
        String format;
        Typeface type;
        Integer color;
        /**
         * When true, the next onDraw rebuilds every cached scaled bitmap whatever its size; onDraw
         * sets it back to false after drawing.
         */
        boolean changed=false;
        boolean mMute;
        Time mTime;

        /**
         * Resets mTime to the zone named in the broadcast extra, so the next frame shows local
         * time in the new zone.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Pairs each register with at most one unregister; unregistering a receiver that is not
         * registered throws IllegalArgumentException.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        boolean mLowBitAmbient;
        boolean hasSeconds=false;
        /**
         * In ambient mode the Dim flags choose the dimmed bitmaps over the normal ones,
         * isCustomSec gates scaling of the second hand, and isCustomText gates the text clock.
         */
        boolean isCustomText;
        boolean isCustomDialDim=true;
        boolean isCustomMin=true;
        boolean isCustomDial=true;
        boolean isCustomHour=true;
        boolean isCustomMinDim=true;
        boolean isCustomHourDim=true;
        boolean isCustomSec=false;
        boolean isCustomFont;

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // System UI time is turned off because the face draws its own; the status bar and
            // hotword indicator are placed in the top corners.
            setWatchFaceStyle(new WatchFaceStyle.Builder(MinWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE)
                    .setHotwordIndicatorGravity(Gravity.TOP | Gravity.RIGHT)
                    .setShowUnreadCountIndicator(true)
                    .setStatusBarGravity(Gravity.TOP | Gravity.LEFT)
                    .setShowSystemUiTime(false)
                    .build());
            Resources resources = MinWatchFaceService.this.getResources();
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.min_dial);
            Drawable hourDrawable = resources.getDrawable(R.drawable.min_hour);
            Drawable minDrawable = resources.getDrawable(R.drawable.min_min);
            Drawable AbackgroundDrawable = resources.getDrawable(R.drawable.min_dim_dial);
            Drawable AhourDrawable = resources.getDrawable(R.drawable.dim_min_hour);
            Drawable AminDrawable = resources.getDrawable(R.drawable.dim_min_min);
            // Each cast expects the resource to be a BitmapDrawable; any other drawable type
            // throws ClassCastException here.
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            mHourBitmap = ((BitmapDrawable) hourDrawable).getBitmap();
            mMinBitmap = ((BitmapDrawable) minDrawable).getBitmap();
            mADialBitmap = ((BitmapDrawable) AbackgroundDrawable).getBitmap();
            mAHourBitmap = ((BitmapDrawable) AhourDrawable).getBitmap();
            mAMinBitmap = ((BitmapDrawable) AminDrawable).getBitmap();

            // A single filtering paint is shared by every hand, so all rotated bitmaps are
            // smoothed.
            mHourPaint = new Paint();
            mHourPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

            mTime = new Time();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Defaults to false when the device does not report the property.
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

            // In ambient mode onDraw does not schedule another frame, so this tick is what moves
            // the hands.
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
            boolean deviceInMute = (interruptionFilter == android.support.wearable.watchface
                    .WatchFaceService.INTERRUPTION_FILTER_NONE);
            // Redraws only when the mute state actually changes.
            if (mMute != deviceInMute) {
                mMute = deviceInMute;
                invalidate();
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onDraw");
            }

            // Time and millis come from a single clock read, so the second hand's fraction matches
            // mTime; for example 12345 ms gives millis 345.
            long currentTimeMillis = System.currentTimeMillis();
            mTime.set(currentTimeMillis);
            int millis = (int) (currentTimeMillis % 1000);
            int width = bounds.width();
            int height = bounds.height();

            // The rebuild is costly, so the scaled copy is kept until the bounds change or changed
            // is set.
            if ((mBackgroundScaledBitmap == null) || (mBackgroundScaledBitmap.getWidth() != width)
                    || (mBackgroundScaledBitmap.getHeight() != height) || changed) {
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(
                        mBackgroundBitmap, width, height, true /* filter */);
            }
            // With isCustomDialDim set, ambient mode draws the dimmed dial; otherwise the normal
            // dial is drawn in both modes.
            if ((isInAmbientMode()) && (isCustomDialDim)){
                      if ((mADialScaledBitmap == null) || (mADialScaledBitmap.getWidth() != width)
                    || (mADialScaledBitmap.getHeight() != height) || changed) {
                mADialScaledBitmap = Bitmap.createScaledBitmap(
                        mADialBitmap, width, height, true);
            }
                // Clearing to black first means any transparent parts of the dimmed dial show
                // black, not the previous frame.
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(mADialScaledBitmap, 0, 0, null);
            } else {
                canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
            }

            // The second-hand bitmap is scaled only when isCustomSec is set.
            if ((isCustomSec) && ((mSecScaledBitmap == null)
                        || (mSecScaledBitmap.getWidth() != width)
                        || (mSecScaledBitmap.getHeight() != height) || changed)) {
                    mSecScaledBitmap = Bitmap.createScaledBitmap(mSecBitmap,
                            width, height, true );
                }
            if ((mMinScaledBitmap == null)
                        || (mMinScaledBitmap.getWidth() != width)
                        || (mMinScaledBitmap.getHeight() != height) || changed) {
                    mMinScaledBitmap = Bitmap.createScaledBitmap(mMinBitmap,
                            width, height, true );
                }
            if ((mHourScaledBitmap == null)
                        || (mHourScaledBitmap.getWidth() != width)
                        || (mHourScaledBitmap.getHeight() != height) || changed) {
                    mHourScaledBitmap = Bitmap.createScaledBitmap(mHourBitmap,
                            width, height, true );
                }

            // The ambient hand copies are prepared only under the same Dim flags that pick them at
            // draw time.
            if ((isCustomMinDim) && ((mAMinScaledBitmap == null)
                        || (mAMinScaledBitmap.getWidth() != width)
                        || (mAMinScaledBitmap.getHeight() != height) || changed)) {
                    mAMinScaledBitmap = Bitmap.createScaledBitmap(mAMinBitmap,
                            width, height, true );
                }
            if ((isCustomHourDim) && ((mAHourScaledBitmap == null)
                        || (mAHourScaledBitmap.getWidth() != width)
                        || (mAHourScaledBitmap.getHeight() != height) || changed)) {
                    mAHourScaledBitmap = Bitmap.createScaledBitmap(mAHourBitmap,
                            width, height, true );
            }

            float centerX = width / 2f;
            float centerY = height / 2f;
            // Six degrees per second plus the millisecond fraction gives a smooth sweep; for
            // example 15.5 s gives 93 degrees.
            float secRot = (mTime.second + (millis / 1000f)) * 6f;
            // The minute hand moves in whole-minute steps: 20 minutes gives 120 degrees.
            float minRot = mTime.minute * 6f;
            // hour runs 0 to 23, and 15:30 gives 450 + 15 = 465 degrees, which points the same way
            // as 3:30 (105 degrees).
            float hrRot = mTime.hour * 30f + mTime.minute / 60f * 30f;
            // Text clock position and size, given in percent of the face bounds
            // With width 320 and myX 25, left is 80 px.
            int top = Math.round(height * myY / 100f);
            // With width 320 and myScaleX 50, Twidth is 160 px.
            int left = Math.round(width * myX / 100f);
            int Twidth = Math.round(width * myScaleX / 100f);
            int Theight = Math.round(height * myScaleY / 100f);

            // The LinearLayout is created once and reused; it holds the text clock view.
            if (isCustomText)  {
                canvas.save();
                if (layout == null) {
                    layout = new LinearLayout(MinWatchFaceService.this);
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                lp.width = Twidth;
                lp.height = Theight;

                textclock.setFormat12Hour(format);
                textclock.setFormat24Hour(format);
                textclock.setTextColor(color);
                if (isCustomFont) {
                    textclock.setTypeface(type);
                }
                textclock.setVisibility(View.VISIBLE);
                // An empty layout gets the clock added; a layout with more than one child is
                // cleared and rebuilt; with exactly one child the existing params are kept.
                if (layout.getChildCount() == 0) {
                    textclock.setLayoutParams(lp);
                    layout.addView(textclock);
                } else if (layout.getChildCount() > 1) {
                    layout.removeAllViews();
                    textclock.setLayoutParams(lp);
                    layout.addView(textclock);
                }
                // The layout is sized to the whole face, then the canvas is shifted by left and
                // top so the clock's corner lands at the percentage offset; restore undoes that
                // shift for the hands.
                layout.measure(width, height);
                layout.layout(0, 0, width, height);
                canvas.translate(left, top);
                layout.draw(canvas);
                canvas.restore();
            }


            canvas.save();
            // Each hand bitmap covers the whole face and turns about its centre, so the artwork
            // must show the hand at twelve o'clock, pivoting at the image centre.
            canvas.rotate(hrRot, centerX, centerY);
            if ((isInAmbientMode()) && (isCustomHourDim)) {
                canvas.drawBitmap(mAHourScaledBitmap, 0f, 0f, mHourPaint);
            } else {
                canvas.drawBitmap(mHourScaledBitmap, 0f, 0f, mHourPaint);
            }

            // Restoring between hands keeps the hour rotation from adding to the minute rotation.
            canvas.restore();
            canvas.save();
            canvas.rotate(minRot, centerX, centerY);
            if ((isInAmbientMode()) && (isCustomMinDim)) {
                canvas.drawBitmap(mAMinScaledBitmap, 0f, 0f, mHourPaint);
            } else {
                canvas.drawBitmap(mMinScaledBitmap, 0f, 0f, mHourPaint);
            }
            canvas.restore();

            // The second hand is drawn only in interactive mode, because ambient frames come just
            // once a minute.
            if(!isInAmbientMode()) {
                if (hasSeconds) {
                    canvas.save();
                    canvas.rotate(secRot, centerX, centerY);
                   canvas.drawBitmap(mSecScaledBitmap, 0f, 0f, mHourPaint);
                    canvas.restore();
                }
            }

            // Cleared only after every scaled copy has been rebuilt for this frame.
            changed=false;

            // Keep redrawing continuously while visible in interactive mode.
            if (isVisible() && !isInAmbientMode()) {
                // Requests the next frame at once, which keeps the second hand sweeping while the
                // face is shown.
                invalidate();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // The receiver is active only while visible; on becoming visible the zone is re-read,
            // because changes made while hidden were not received.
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
         * Calling this again while registered does nothing, so repeated visibility changes don't
         * register the receiver twice.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            MinWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            MinWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

    }
}
