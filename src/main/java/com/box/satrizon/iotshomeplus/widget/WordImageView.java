package com.box.satrizon.iotshomeplus.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.box.satrizon.iotshomeplus.R;

/**
 * A placeholder button that draws the word for what it does over its image, so the word shows
 * exactly while the button does. Some screens put other images on the same button, so the word
 * goes with the image: an image set from the code takes its word from R.array.tool_word_images /
 * tool_words (images not listed leave the word), the layout's own image its contentDescription.
 */
public class WordImageView extends ImageView {

    private final Paint paint;

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = wordPaint(context);
        setScaleType(ScaleType.FIT_XY); // the image spans the button its word widens, so the word stays on it
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        describe(this, resId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(wordWidth(this, paint, widthMeasureSpec), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWord(this, paint, canvas);
    }

    /** The same for a button the code takes as an ImageButton. */
    public static class Button extends ImageButton {

        private final Paint paint;

        public Button(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint = wordPaint(context);
            setScaleType(ScaleType.FIT_XY);
        }

        @Override
        public void setImageResource(int resId) {
            super.setImageResource(resId);
            describe(this, resId);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(wordWidth(this, paint, widthMeasureSpec), getMeasuredHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawWord(this, paint, canvas);
        }
    }

    /** As the PlaceholderWord style: white bold 13 sp with a dark shadow, readable over any placeholder colour. */
    static Paint wordPaint(Context context) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(13 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setShadowLayer(3, 1, 1, Color.BLACK);
        return paint;
    }

    /** The measured width, widened as far as the parent lets so the word keeps 4 dp clear on each side. */
    static int wordWidth(ImageView view, Paint paint, int widthMeasureSpec) {
        CharSequence word = view.getContentDescription();
        if (word == null || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) return view.getMeasuredWidth();
        int width = (int) (paint.measureText(word.toString()) + 8 * view.getResources().getDisplayMetrics().density);
        return Math.max(view.getMeasuredWidth(), resolveSize(width, widthMeasureSpec));
    }

    /** Takes the word of a tool image as the view's description, so a new image shows and sizes for its own word. */
    static void describe(ImageView view, int resId) {
        TypedArray images = view.getResources().obtainTypedArray(R.array.tool_word_images);
        String[] words = view.getResources().getStringArray(R.array.tool_words);
        for (int i = 0; i < words.length; i++) {
            if (images.getResourceId(i, 0) == resId) view.setContentDescription(words[i]);
        }
        images.recycle();
        view.requestLayout();
    }

    static void drawWord(ImageView view, Paint paint, Canvas canvas) {
        CharSequence word = view.getContentDescription();
        if (word != null) {
            canvas.drawText(word.toString(), view.getWidth() / 2f, (view.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
