/*
 * Draws an analog watch face from full-screen bitmap layers: a dial plus hour, minute and optional
 * second hand images, each scaled to the surface size and rotated about its centre. onCreate loads
 * the normal and dim bitmaps from resources. onDraw rebuilds cached scaled copies only when the
 * surface size differs or the changed flag is set, then draws the dial, an optional text clock,
 * and the hands. In ambient mode the dim images can replace the normal ones and onTimeTick drives
 * redraws, while in interactive mode onDraw calls invalidate itself. A time zone receiver is
 * registered only while the face is visible.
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

public class CrystalWatchFaceService extends CanvasWatchFaceService {
    public static final String RESET_CLOCK = "fenbetec.uhrart.com.fenbetec.reset";
    private static final String TAG = "SweepWatchFaceService";

    /**
     * Text clock view that is drawn inside layout when isCustomText is set; its format, colour and
     * typeface are applied again on every frame before drawing.
     */
    private MyTextClock textclock;

    LinearLayout.LayoutParams params;

    /**
     * Scaled dim dial and hand bitmaps, kept across frames and rebuilt by onDraw only when their
     * size no longer matches the surface or changed is set.
     */
    private Bitmap mADialScaledBitmap;
    private Bitmap mAHourScaledBitmap;
    private Bitmap mAMinScaledBitmap;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine{
        /**
         * Position of the text clock as percentages of the surface: with a width of 400 and myX of
         * 10, the clock's left edge lands at 40.
         */
        float myX, myY;
        /**
         * Size of the text clock as percentages of the surface: with a width of 400 and myScaleX
         * of 50, the clock is 200 wide.
         */
        float myScaleX, myScaleY;
        /**
         * When true, the next onDraw rescales every cached bitmap even if the size is unchanged;
         * onDraw clears it once drawing is done.
         */
        boolean changed = false;
        Handler mHandler;
        LinearLayout layout;
        Integer color;
        Typeface type;
        String format;

        /**
         * Called on a time zone change: clear resets mTime's fields to the new zone, and setToNow
         * fills them in again so the next frame uses local time.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };

        /**
         * Tracks whether the interruption filter is set to none; onInterruptionFilterChanged
         * redraws only when this value actually changes.
         */
        boolean mMute;
        Bitmap mBackgroundBitmap;
        Bitmap mADialBitmap;
        Bitmap mAHourBitmap;
        Bitmap mAMinBitmap;
        Bitmap mBackgroundScaledBitmap;
        Bitmap mSecBitmap;
        Bitmap mMinBitmap;
        Bitmap mHourBitmap;
        Time mTime;
        boolean mLowBitAmbient;
        boolean mRegisteredTimeZoneReceiver = false;

        boolean hasSeconds = false;

        boolean isCustomText;
        boolean isCustomFont;

        /**
         * Each isCustom*Dim flag makes ambient mode use the dim bitmap for that layer. isCustomSec
         * controls whether the second hand bitmap is scaled, and hasSeconds controls whether it is
         * drawn.
         */
        boolean isCustomDialDim = true;
        boolean isCustomMin = true;
        boolean isCustomDial = true;
        boolean isCustomHour = true;

        boolean isCustomMinDim = true;
        boolean isCustomHourDim = true;
        boolean isCustomSec = false;

        Bitmap mSecScaledBitmap;
        Bitmap mMinScaledBitmap;
        Bitmap mHourScaledBitmap;


        Paint mTickPaint;
        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mSecondPaint;

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // The face draws its own time, so the system clock is hidden. Cards peek only briefly,
            // and peeking is hidden in ambient.
            setWatchFaceStyle(new WatchFaceStyle.Builder(CrystalWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setHotwordIndicatorGravity(Gravity.RIGHT | Gravity.TOP)
                    .setShowUnreadCountIndicator(true)
                    .setStatusBarGravity(Gravity.LEFT | Gravity.TOP)
                    .setShowSystemUiTime(false)
                    .build());

            Resources resources = CrystalWatchFaceService.this.getResources();
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.crystal_dial);
            Drawable hourDrawable = resources.getDrawable(R.drawable.crystal_hour);
            Drawable minDrawable = resources.getDrawable(R.drawable.crystal_min);

            Drawable AbackgroundDrawable = resources.getDrawable(R.drawable.crystal_dim_dial);
            Drawable AhourDrawable = resources.getDrawable(R.drawable.crystal_dim_hour);
            Drawable AminDrawable = resources.getDrawable(R.drawable.crystal_dim_min);

            // Each cast works only because these resources are bitmap drawables; any other
            // drawable type would throw ClassCastException here.
            mBackgroundBitmap = ((BitmapDrawable)backgroundDrawable).getBitmap();
            mHourBitmap = ((BitmapDrawable)hourDrawable).getBitmap();
            mMinBitmap = ((BitmapDrawable)minDrawable).getBitmap();
            mADialBitmap = ((BitmapDrawable)AbackgroundDrawable).getBitmap();
            mAHourBitmap = ((BitmapDrawable)AhourDrawable).getBitmap();
            mAMinBitmap = ((BitmapDrawable)AminDrawable).getBitmap();


            // Every hand draw in onDraw uses this one paint. Bitmap filtering smooths the edges of
            // the rotated hand images.
            mHourPaint = new Paint();
            mHourPaint.setFlags(Paint.FILTER_BITMAP_FLAG);


            // mTime starts in the default zone; onVisibilityChanged and the receiver reset its
            // zone later.
            mTime = new Time();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Read here and used in onAmbientModeChanged; defaults to false when the property is
            // absent.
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
            // In ambient mode this tick is the only redraw trigger, because onDraw stops
            // invalidating itself there.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }

            if (mLowBitAmbient) {
                // On low-bit screens, filtering is switched off while in ambient so rotated hands
                // aren't drawn with blended in-between shades.
                mHourPaint.setFilterBitmap(!inAmbientMode);
            }

            invalidate();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // INTERRUPTION_FILTER_NONE means total silence; any other filter counts as not muted.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            if(mMute != inMuteMode){
                mMute = inMuteMode;
                invalidate();
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onDraw");
            }

            // The current milliseconds within the second feed a smooth sweep of the second hand
            // instead of one-second jumps.
            long now = System.currentTimeMillis();
            mTime.set(now);
            int milliseconds = (int)(now % 1000);
            int width = bounds.width();
            int height = bounds.height();




            // Rebuild the scaled dial only when there is no cached copy, the surface size differs,
            // or a rescale was requested.
            if (mBackgroundScaledBitmap == null || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height || changed) {
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap,
                        width,height, true);
            }

            // The surface is first filled with black, so transparent areas of the dim dial show
            // black rather than the previous frame.
            if(isInAmbientMode() && isCustomDialDim) {
                if(mADialScaledBitmap == null || mADialScaledBitmap.getWidth() != width
                        || mADialScaledBitmap.getHeight() != height || changed) {
                    mADialScaledBitmap = Bitmap.createScaledBitmap(mADialBitmap, width, height, true);
                }
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(mADialScaledBitmap, 0, 0, null);
            }else{
                canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
            }

            // The second hand bitmap is scaled only when isCustomSec is set.
            if(isCustomSec) {
                if(mSecScaledBitmap == null || mSecScaledBitmap.getWidth() != width
                        || mSecScaledBitmap.getHeight() != height || changed) {
                    mSecScaledBitmap = Bitmap.createScaledBitmap(mSecBitmap, width, height, true);
                }
            }
            if (mMinScaledBitmap == null || mMinScaledBitmap.getWidth() != width
                    || mMinScaledBitmap.getHeight() != height || changed) {
                mMinScaledBitmap = Bitmap.createScaledBitmap(mMinBitmap, width, height, true);
            }
            if (mHourScaledBitmap == null || mHourScaledBitmap.getWidth() != width
                    || mHourScaledBitmap.getHeight() != height || changed) {
                mHourScaledBitmap = Bitmap.createScaledBitmap(mHourBitmap, width, height, true);
            }
            if(isCustomMinDim) {
                if (mAMinScaledBitmap == null || mAMinScaledBitmap.getWidth() != width
                        || mAMinScaledBitmap.getHeight() != height || changed) {
                    mAMinScaledBitmap = Bitmap.createScaledBitmap(mAMinBitmap, width, height, true);
                }
            }
            if(isCustomHourDim) {
                if (mAHourScaledBitmap == null || mAHourScaledBitmap.getWidth() != width
                        || mAHourScaledBitmap.getHeight() != height || changed) {
                    mAHourScaledBitmap = Bitmap.createScaledBitmap(mAHourBitmap, width, height, true);
                }
            }

            float centerX = width / 2f;
            float centerY = height / 2f;

            // 6 degrees per second, with fractions included: at 15.5 s, the angle is 15.5 × 6 =
            // 93°. The minute hand uses whole minutes only, so it steps once a minute. The hour
            // hand adds half a degree per minute: at 14:30, 14 × 30 + 0.5 × 30 = 435°, the same as
            // 75°.
            float secRot = (mTime.second+(milliseconds/1000f))*6f;
            float minRot = mTime.minute * 6f;
            float hrRot = (mTime.hour*30f) + ((mTime.minute/60f)*30f);


            // Percent values are turned into pixel offsets and sizes and rounded to the nearest
            // integer.
            int top = Math.round(height*myY/100);
            int left = Math.round(width*myX/100);
            int Twidth = Math.round((width*myScaleX/100));
            int Theight = Math.round((height*myScaleY/100));
            if(isCustomText) {
                canvas.save();

                // The layout is created lazily on the first text frame and reused after that.
                if (layout == null) {
                    layout = new LinearLayout(CrystalWatchFaceService.this);
                }

                // The parameters start at full surface size and are then narrowed to the
                // percentage-based size.
                LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(width, height);
                textparams.width = Twidth;
                textparams.height = Theight;


                // The same pattern is used for both 12- and 24-hour modes, so the output doesn't
                // depend on the system time format setting.
                textclock.setFormat12Hour(format);
                textclock.setFormat24Hour(format);

                textclock.setTextColor(color);
                if (isCustomFont) {
                    textclock.setTypeface(type);
                }
                textclock.setVisibility(View.VISIBLE);

                // The clock is added once. If the layout ever holds more than one child, it is
                // emptied and the clock is added again. With exactly one child, the existing view
                // and its parameters are left as they are.
                if (layout.getChildCount() == 0) {
                    textclock.setLayoutParams(textparams);
                    layout.addView(textclock);
                } else if (layout.getChildCount() > 1) {
                    layout.removeAllViews();
                    textclock.setLayoutParams(textparams);
                    layout.addView(textclock);
                }


                // The layout is laid out over the whole surface at the origin. The canvas
                // translation then shifts it so the clock starts at left, top.
                layout.measure(width, height);
                layout.layout(0, 0, width, height);
                canvas.translate(left, top);

                layout.draw(canvas);
                canvas.restore();
            }


            // Each hand bitmap covers the whole surface and is drawn at the origin, so rotating
            // the canvas about the centre turns the hand around the dial centre. save and restore
            // keep each rotation from affecting the next layer.
            canvas.save();
            canvas.rotate(hrRot, centerX,centerY);
            if(isInAmbientMode() && isCustomHourDim) {
                canvas.drawBitmap(mAHourScaledBitmap, 0, 0, mHourPaint);
            }else{
                canvas.drawBitmap(mHourScaledBitmap, 0, 0, mHourPaint);
            }
            canvas.restore();

            canvas.save();
            canvas.rotate(minRot, centerX,centerY);
            if(isInAmbientMode() && isCustomMinDim) {
                canvas.drawBitmap(mAMinScaledBitmap, 0, 0, mHourPaint);
            }else{
                canvas.drawBitmap(mMinScaledBitmap, 0, 0, mHourPaint);
            }
            canvas.restore();

            // The second hand appears only in interactive mode and only when hasSeconds is set.
            if(!isInAmbientMode() && hasSeconds) {
                canvas.save();
                canvas.rotate(secRot, centerX, centerY);
                canvas.drawBitmap(mSecScaledBitmap, 0, 0, mHourPaint);
                canvas.restore();
            }

            // Cleared after all caches have been rebuilt for this frame, so the next frame reuses
            // them.
            changed = false;

            // Requests another frame right away while visible and interactive, which keeps the
            // second hand moving continuously.
            if (isVisible() && !isInAmbientMode()) {
                invalidate();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                // The zone may have changed while the face was hidden, so mTime is reset to the
                // current default zone on becoming visible.
                registerReceiver();

                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();

                invalidate();
            } else {
                unregisterReceiver();
            }
        }

        private void registerReceiver() {
            // The flag keeps the receiver from being registered twice and from being unregistered
            // when it isn't registered; Android throws IllegalArgumentException in the second
            // case.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            CrystalWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            CrystalWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }
    }
}
