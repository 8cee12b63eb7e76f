package com.box.satrizon.iotshomeplus.hicamplay.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws boxes around the people the camera found, over the live picture. A box is given in
 * video pixels and scaled to the view.
 */
public class HumanRectView extends View {

    public static class HumanRect {
        private final int left, top, width, height, videoWidth, videoHeight;

        public HumanRect(int left, int top, int width, int height, int videoWidth, int videoHeight) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
        }

        public int getRect_width() {
            return width;
        }

        public int getRect_height() {
            return height;
        }
    }

    private final List<HumanRect> rects = new ArrayList<>();
    private final Paint paint = new Paint();

    public HumanRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void refreshRect(List<HumanRect> list, int planId) {
        synchronized (rects) {
            rects.clear();
            rects.addAll(list);
        }
        postInvalidate();
    }

    public void cleanRect() {
        synchronized (rects) {
            rects.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (rects) {
            for (HumanRect r : rects) {
                if (r.videoWidth <= 0 || r.videoHeight <= 0)
                    continue;
                float sx = (float) getWidth() / r.videoWidth, sy = (float) getHeight() / r.videoHeight;
                canvas.drawRect(r.left * sx, r.top * sy, (r.left + r.width) * sx, (r.top + r.height) * sy, paint);
            }
        }
    }
}
