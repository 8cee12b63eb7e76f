package com.box.satrizon.iotshomeplus.hicamplay.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a camera picture with the motion detection area on it. The area is kept in video-frame
 * pixels (frameWidth x frameHeight, set from the stream's resolution); dragging moves it, and
 * setArea puts it on the left half (1), the whole picture (2) or the right half (3).
 */
public class CropImageView extends View {
    public int frameWidth = 1280, frameHeight = 720;
    /** Smallest size of the area on the view, in view pixels. */
    public int cropWidth, cropHeight;

    private Bitmap picture;
    private final Rect area = new Rect(0, 0, 1280, 720);
    private final Paint paint = new Paint();
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.RED);
    }

    /** The frame size of a stream resolution: 0 1920x1080, 1 1280x720, 2 640x360. */
    public void setStreamResolution(int resolution) {
        int[][] sizes = {{1920, 1080}, {1280, 720}, {640, 360}};
        int[] s = sizes[resolution >= 0 && resolution < sizes.length ? resolution : 1];
        frameWidth = s[0];
        frameHeight = s[1];
        invalidate();
    }

    public void setDrawable(Bitmap bitmap, int width, int height, int x, int y) {
        picture = bitmap;
        area.set(x, y, x + width, y + height);
        keepInside();
        invalidate();
    }

    public void setArea(int mode) {
        int half = frameWidth / 2;
        if (mode == 1)
            area.set(0, 0, half, frameHeight);
        else if (mode == 3)
            area.set(half, 0, frameWidth, frameHeight);
        else
            area.set(0, 0, frameWidth, frameHeight);
        invalidate();
    }

    public int getmDrawableFloatX() {
        return area.left;
    }

    public int getmDrawableFloatY() {
        return area.top;
    }

    public int getmDrawableFloatWidth() {
        return area.width();
    }

    public int getmDrawableFloatHeight() {
        return area.height();
    }

    private void keepInside() {
        int minW = getWidth() > 0 ? cropWidth * frameWidth / getWidth() : 0;
        int minH = getHeight() > 0 ? cropHeight * frameHeight / getHeight() : 0;
        area.right = Math.max(area.right, area.left + minW);
        area.bottom = Math.max(area.bottom, area.top + minH);
        area.offset(-Math.min(0, area.left) - Math.max(0, area.right - frameWidth),
                -Math.min(0, area.top) - Math.max(0, area.bottom - frameHeight));
        area.intersect(0, 0, frameWidth, frameHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE && getWidth() > 0 && getHeight() > 0) {
            area.offset((int) ((event.getX() - lastX) * frameWidth / getWidth()),
                    (int) ((event.getY() - lastY) * frameHeight / getHeight()));
            keepInside();
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (picture != null && !picture.isRecycled())
            canvas.drawBitmap(picture, null, new Rect(0, 0, getWidth(), getHeight()), null);
        float sx = (float) getWidth() / frameWidth, sy = (float) getHeight() / frameHeight;
        canvas.drawRect(new RectF(area.left * sx, area.top * sy, area.right * sx, area.bottom * sy), paint);
    }
}
