/*
 * Stands in for a window surface in the watch face tests. Each lock returns a new canvas over one
 * shared bitmap, so frames draw over each other and the tests read the latest frame through pixel
 * and count. Posting only increments frames, and the callback, size, format and keep-on calls do
 * nothing.
 */
package fenbetec.uhrart.com.fenbetec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** The surface a host hands a watch face engine, backed by a bitmap; counts posted frames. */
class BitmapSurface implements SurfaceHolder {
    final Bitmap bitmap;
    int frames;

    BitmapSurface(int size) {
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Coordinates computed with trigonometry are rounded to the nearest pixel; a point outside the
     * bitmap makes getPixel throw.
     */
    int pixel(double x, double y) {
        return bitmap.getPixel((int) Math.round(x), (int) Math.round(y));
    }

    /** How many pixels of the given colour the rectangle holds. */
    int count(int color, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        frames++;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
