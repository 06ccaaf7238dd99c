/*
 * Draws an analog watch face for Wear by scaling a dial image and hand images to the full surface
 * and rotating each hand about the center. The Engine loads the source bitmaps once in onCreate
 * and keeps scaled copies that onDraw rebuilds only when the surface size changes or the changed
 * flag is set. While visible and interactive, onDraw ends by calling invalidate, so frames follow
 * each other and the second hand sweeps; in ambient mode redraws come only from onTimeTick and
 * mode changes. A time-zone receiver is registered only while the face is visible and resets mTime
 * when the zone changes.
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

public class PitchWatchFaceService extends CanvasWatchFaceService {

    private MyTextClock textclock;

    /**
     * The tag gates every log call through Log.isLoggable, so nothing is logged unless that tag is
     * enabled at DEBUG or VERBOSE.
     */
    private static final String TAG = "SweepWatchFaceService";
    LinearLayout.LayoutParams params;
    public static final String RESET_CLOCK
            = "fenbetec.uhrart.com.fenbetec.reset";

    /**
     * The scaled ambient copies sit on the service, not the Engine, so every Engine this service
     * creates shares them; each is rebuilt in onDraw when its size stops matching the surface.
     */
    private Bitmap mADialScaledBitmap;
    private Bitmap mAHourScaledBitmap;
    private Bitmap mAMinScaledBitmap;

    @Override
    public Engine onCreateEngine() {
        // Each Engine loads its own source bitmaps in onCreate; only the ambient scaled copies are
        // shared through the service fields.
        return new Engine();
    }


    private class Engine extends CanvasWatchFaceService.Engine {


        Time mTime;
        Paint mHourPaint;
        Paint mSecondPaint;
        Paint mMinutePaint;
        Paint mTickPaint;
        boolean mMute;
        Bitmap mHourBitmap;
        Bitmap mAHourBitmap;

        Bitmap mMinBitmap;
        Bitmap mAMinBitmap;
        Bitmap mSecBitmap;
        Bitmap mBackgroundBitmap;
        Bitmap mBackgroundScaledBitmap;
        Bitmap mHourScaledBitmap;

        Bitmap mMinScaledBitmap;
        Bitmap mSecScaledBitmap;
        Handler mHandler;
        boolean mLowBitAmbient;
        Bitmap mADialBitmap;
        Typeface type;
        String format;
        /**
         * Position and size of the text overlay as percentages of the surface; onDraw turns them
         * into pixels, e.g. myX 25 on a 320-pixel-wide face gives X 80.
         */
        float myX,myY,myScaleX,myScaleY;
        LinearLayout layout;
        Integer color;
        /**
         * When changed is true, onDraw rebuilds every scaled bitmap on the next frame and then
         * sets it back to false.
         */
        boolean isCustomText,changed=false,isCustomFont;

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // clear resets the Time fields and switches to the zone named in the broadcast
                // extra; setToNow then refills them for that zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Tracks receiver registration so register and unregister can be called repeatedly without
         * registering twice or unregistering an absent receiver.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        /**
         * With every flag true by default, ambient mode uses the dim dial and dim hand images, and
         * interactive mode draws the second hand.
         */
        boolean hasSeconds=true,isCustomDialDim=true,isCustomMin=true,isCustomDial=true,isCustomHour=true,isCustomMinDim=true,isCustomHourDim=true,isCustomSec = true;

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // The system clock is hidden because the face draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(PitchWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE)
                    .setHotwordIndicatorGravity(Gravity.TOP | Gravity.LEFT)
                    .setShowUnreadCountIndicator(false)
                    .setStatusBarGravity(Gravity.TOP | Gravity.RIGHT)
                    .setShowSystemUiTime(false)
                    .build());
            Resources resources = PitchWatchFaceService.this.getResources();
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.pitch_dial);
            Drawable hourDrawable = resources.getDrawable(R.drawable.pitch_hour);
            Drawable minDrawable = resources.getDrawable(R.drawable.pitch_min);
            Drawable secDrawable = resources.getDrawable(R.drawable.pitch_second);

            // Only the ambient dial uses a different image; the ambient hour and minute hands load
            // the same drawables as the interactive ones.
            Drawable AbackgroundDrawable = resources.getDrawable(R.drawable.milk_dial_dim);
            Drawable AhourDrawable = resources.getDrawable(R.drawable.pitch_hour);
            Drawable AminDrawable = resources.getDrawable(R.drawable.pitch_min);

            // Each cast assumes the resource is a bitmap drawable; any other drawable type throws
            // ClassCastException here.
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            mHourBitmap = ((BitmapDrawable) hourDrawable).getBitmap();
            mMinBitmap = ((BitmapDrawable) minDrawable).getBitmap();
            mADialBitmap = ((BitmapDrawable) AbackgroundDrawable).getBitmap();
            mAHourBitmap = ((BitmapDrawable) AhourDrawable).getBitmap();
            mAMinBitmap = ((BitmapDrawable) AminDrawable).getBitmap();
            mSecBitmap = ((BitmapDrawable) secDrawable).getBitmap();

            mHourPaint = new Paint();

            // Bitmap filtering smooths the rotated images; this one paint draws all three hands.
            mHourPaint.setFlags( Paint.FILTER_BITMAP_FLAG);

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
            // In ambient mode the invalidate loop in onDraw is off, so this periodic tick is what
            // moves the hands.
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
            // Redraw at once so the change between dim and normal images shows immediately;
            // leaving ambient also restarts the loop in onDraw.
            invalidate();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);

            // Only INTERRUPTION_FILTER_NONE counts as mute, and a redraw is requested only when
            // the value flips.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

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
            // One timestamp per frame keeps all hands consistent; millis is the part of the
            // current second used by the sweeping hand.
            mTime.set(now);
            int millis = (int)(now % 1000);

            int width = bounds.width();
            int height = bounds.height();

            // Every image is scaled to the whole surface, so each hand image must be face-sized
            // with its pivot at the image center.
            if (mBackgroundScaledBitmap == null
                    || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height
                    ||changed) {
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap,width, height, true /* filter */);
            }
            if(isInAmbientMode()&&isCustomDialDim){
                if(mADialScaledBitmap==null
                        || mADialScaledBitmap.getWidth()!=width
                        || mADialScaledBitmap.getHeight()!=height
                        ||changed){
                    mADialScaledBitmap = Bitmap.createScaledBitmap(mADialBitmap, width, height, true /* filter */);
                }
                // Filling with black first makes transparent parts of the dim dial show black
                // instead of the previous frame.
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(mADialScaledBitmap, 0,0,null);
            } else{
                canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0,null);
            }

            // The seconds image is only rescaled while isCustomSec is true.
            if(isCustomSec&&(mSecScaledBitmap==null
                    || mSecScaledBitmap.getWidth()!=width
                    || mSecScaledBitmap.getHeight()!=height
                    ||changed)){

                    mSecScaledBitmap = Bitmap.createScaledBitmap(mSecBitmap,width, height, true /* filter */);



            }
            if(mMinScaledBitmap==null
                    || mMinScaledBitmap.getWidth()!=width
                    || mMinScaledBitmap.getHeight()!=height
                    ||changed){

                    mMinScaledBitmap = Bitmap.createScaledBitmap(mMinBitmap,width, height, true /* filter */);


            }
            if(mHourScaledBitmap==null
                    || mHourScaledBitmap.getWidth()!=width
                    || mHourScaledBitmap.getHeight()!=height
                    ||changed){
                    mHourScaledBitmap = Bitmap.createScaledBitmap(mHourBitmap,width, height, true /* filter */);
            }
            if(isCustomMinDim&&(mAMinScaledBitmap==null
                    || mAMinScaledBitmap.getWidth()!=width
                    || mAMinScaledBitmap.getHeight()!=height
                    ||changed)){
                    mAMinScaledBitmap = Bitmap.createScaledBitmap(mAMinBitmap,width, height, true /* filter */);
            }
            if(isCustomHourDim&&(mAHourScaledBitmap==null
                    || mAHourScaledBitmap.getWidth()!=width
                    || mAHourScaledBitmap.getHeight()!=height
                    ||changed)){
                    mAHourScaledBitmap = Bitmap.createScaledBitmap(mAHourBitmap,width, height, true /* filter */);
            }


            final float centerX = width / 2f;
            final float centerY = height / 2f;

            // Six degrees per second, with milliseconds added for a smooth sweep: at 15.5 seconds
            // the hand is at 93 degrees.
            final float secRot = (mTime.second+(float) millis/1000)* 6f;

            // The minute hand jumps in whole minutes; the hour hand adds the minute fraction at 30
            // degrees per hour, so 15:30 gives 465 degrees, the same position as 105.
            final float minRot = mTime.minute * 6f;
            final float hrRot = ((mTime.hour + (mTime.minute / 60f)) * 30f);



            // Percent to pixels: myY 10 on a 400-pixel-high face gives Y 40.
            int Y = Math.round(myY * height/100);
            int X = Math.round(myX * width/100);

            // The text box size uses the same percentage scheme as its position.
            int Twidth =  Math.round(myScaleX * width/100);
            int Theight = Math.round(myScaleY * height/100);


            // The overlay is drawn before the hands, so the hands pass over it.
            if(isCustomText) {
                canvas.save();


                // The layout is created once and reused on later frames.
                if(layout==null) {
                    layout = new LinearLayout(PitchWatchFaceService.this);
                }
                // The full-surface size given here is replaced at once by the percentage-based box
                // size.
                LinearLayout.LayoutParams lay_param = new LinearLayout.LayoutParams(width, height);
                lay_param.width=Twidth;
                lay_param.height=Theight;

                textclock.setFormat12Hour(format);
                textclock.setFormat24Hour(format);
                textclock.setTextColor(color);
                if(isCustomFont) {
                    textclock.setTypeface(type);
                }

                textclock.setVisibility(View.VISIBLE);

                    // The layout is kept to exactly one child; when it already has one, nothing is
                    // re-added, so lay_param reaches the clock only when it is (re)added.
                    if (layout.getChildCount() == 0) {
                        textclock.setLayoutParams(lay_param);
                        layout.addView(textclock);
                        //nothing added yet

                    } else if (layout.getChildCount() > 1) {
                        //more than one child added; rebuild with the clock only

                        layout.removeAllViews();
                        textclock.setLayoutParams(lay_param);
                        layout.addView(textclock);

                    }

                // Measure and lay out at the full surface size at the origin; the translate below
                // shifts the drawing to X, Y, and restore undoes it.
                layout.measure(width, height);
                layout.layout(0, 0, width, height);
                canvas.translate(X, Y);


                layout.draw(canvas);

                canvas.restore();
            }



            canvas.save();
            // Each hand is rotated about the face center inside its own save and restore, so
            // rotations do not build up from one hand to the next.
            canvas.rotate(hrRot, centerX, centerY);
            if(isInAmbientMode()&&isCustomHourDim)
                canvas.drawBitmap(mAHourScaledBitmap, 0,0,mHourPaint);
            else
                canvas.drawBitmap(mHourScaledBitmap, 0,0,mHourPaint);
            canvas.restore();

            // Min hand
            canvas.save();
            canvas.rotate(minRot, centerX, centerY);
            if(isInAmbientMode()&&isCustomMinDim)
                canvas.drawBitmap(mAMinScaledBitmap,0,0,mHourPaint);
            else
                canvas.drawBitmap(mMinScaledBitmap,0,0,mHourPaint);
            canvas.restore();

            // Sec Hand
            if (!isInAmbientMode()&&hasSeconds) {
                // The second hand is drawn only in interactive mode and only when hasSeconds is
                // set.
                canvas.save();
                canvas.rotate(secRot, centerX, centerY);
                canvas.drawBitmap(mSecScaledBitmap, 0,0,mHourPaint);
                canvas.restore();
            }

            // Cleared only after every scaled image has been rebuilt for this frame.
            changed=false;
            // Requesting the next frame from inside onDraw makes the continuous loop; it stops
            // once the face is hidden or enters ambient mode.
            if (isVisible() && !isInAmbientMode()) {
                invalidate();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();

                // Zone changes that happen while hidden are not received, so on becoming visible
                // the time is reset to the current default zone.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
                invalidate();
            } else {
                // The receiver is unregistered while hidden and registered again on the next
                // visible change.
                unregisterReceiver();

            }

        }


        /**
         * Returns early if already registered, so repeated visible events register only once.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            PitchWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            PitchWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }
    }

}
