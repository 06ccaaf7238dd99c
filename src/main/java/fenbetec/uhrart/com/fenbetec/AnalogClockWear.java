package fenbetec.uhrart.com.fenbetec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * Analog clock view for ClockFace. Like the watch face services it scales the dial and hand images
 * to the whole view and rotates each hand about the centre. It redraws each second while seconds
 * are shown, else each minute.
 */
public class AnalogClockWear extends View {
    private Bitmap dial, hour, min;
    private Bitmap dimDial, dimHour, dimMin;
    private boolean dimMode;
    private boolean seconds;
    private final Paint handPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            invalidate();
            scheduleTick();
        }
    };

    public AnalogClockWear(Context context, AttributeSet attrs) {
        super(context, attrs);
        secondPaint.setColor(Color.RED);
        secondPaint.setStrokeWidth(2f);
    }

    public void setDial(Bitmap dial) {
        this.dial = dial;
        invalidate();
    }

    public void setHour(Bitmap hour) {
        this.hour = hour;
        invalidate();
    }

    public void setMin(Bitmap min) {
        this.min = min;
        invalidate();
    }

    public void setDimDial(Bitmap dimDial) {
        this.dimDial = dimDial;
        invalidate();
    }

    public void setDimHour(Bitmap dimHour) {
        this.dimHour = dimHour;
        invalidate();
    }

    public void setDimMin(Bitmap dimMin) {
        this.dimMin = dimMin;
        invalidate();
    }

    /** Draws the dim artwork without a second hand. */
    public void setDimMode() {
        dimMode = true;
        update();
    }

    /** Draws the normal artwork again, with the second hand if showSeconds is set. */
    public void setDayMode(boolean showSeconds) {
        dimMode = false;
        seconds = showSeconds;
        update();
    }

    public void enableSeconds(boolean enabled) {
        seconds = enabled;
        update();
    }

    private void update() {
        invalidate();
        if (isAttachedToWindow()) {
            removeCallbacks(tick);
            scheduleTick();
        }
    }

    /** Posts the next redraw at the start of the next second or minute. */
    private void scheduleTick() {
        long period = seconds && !dimMode ? 1000 : 60000;
        postDelayed(tick, period - System.currentTimeMillis() % period);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleTick();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        bounds.set(0, 0, getWidth(), getHeight());
        drawRotated(canvas, dimMode ? dimDial : dial, 0f);
        drawRotated(canvas, dimMode ? dimHour : hour, (now.get(Calendar.HOUR) + minute / 60f) * 30f);
        drawRotated(canvas, dimMode ? dimMin : min, minute * 6f);
        if (seconds && !dimMode) {
            float x = getWidth() / 2f;
            float y = getHeight() / 2f;
            canvas.save();
            canvas.rotate(now.get(Calendar.SECOND) * 6f, x, y);
            canvas.drawLine(x, y, x, 0f, secondPaint);
            canvas.restore();
        }
    }

    private void drawRotated(Canvas canvas, Bitmap bitmap, float degrees) {
        canvas.save();
        canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(bitmap, null, bounds, handPaint);
        canvas.restore();
    }
}
