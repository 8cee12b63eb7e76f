package com.box.satrizon.iotshomeplus.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.box.satrizon.iotshomeplus.R;

/**
 * A toolbar button of the common list that draws the word for what it does over its image. The
 * screens sharing that layout put other images on the same button (home, refresh, add, confirm)
 * or hide it, so the word goes with the image: an image set from the code takes its word from
 * R.array.tool_word_images / tool_words, the layout's own image keeps its contentDescription.
 */
public class WordImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        paint.setShadowLayer(3, 1, 1, Color.BLACK);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        TypedArray images = getResources().obtainTypedArray(R.array.tool_word_images);
        String[] words = getResources().getStringArray(R.array.tool_words);
        for (int i = 0; i < words.length; i++) {
            if (images.getResourceId(i, 0) == resId) setContentDescription(words[i]);
        }
        images.recycle();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CharSequence word = getContentDescription();
        // The word keeps 4 dp clear on each side.
        int width = word == null ? 0 : (int) (paint.measureText(word.toString()) + 8 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && width > getMeasuredWidth()) {
            setMeasuredDimension(width, getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word != null) {
            canvas.drawText(word.toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
