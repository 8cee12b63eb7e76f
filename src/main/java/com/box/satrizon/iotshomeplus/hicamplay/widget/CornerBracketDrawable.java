/*
 * Draws a thin rectangular frame with thick L-shaped brackets at its four corners, sized from a
 * 50dp border that is converted to pixels on each use. A rect passed to setBounds(Rect) is grown
 * by half the border on every side, and draw shrinks the bounds back by the same amount. The
 * outline therefore lands on the caller's rect, with a half-border margin around it inside the
 * drawable's bounds.
 */
package com.box.satrizon.iotshomeplus.hicamplay.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class CornerBracketDrawable extends Drawable {
	private Context context;
	/**
	 * Border size in dp; it is converted with dipToPx wherever it is used, so pixel sizes follow
	 * the current display density.
	 */
	private int borderDp = 50;
	/**
	 * Both paints stroke with anti-aliasing and end with the same parsed colour; the thin one
	 * (5px) outlines the frame and the thick one (10px) draws the corner brackets.
	 */
	private Paint thinPaint = new Paint();
	private Paint thickPaint = new Paint();


	public CornerBracketDrawable(Context context) {
		thinPaint.setARGB(200, 50, 50, 50);
		thinPaint.setStrokeWidth(5.0f);
		thinPaint.setStyle(Paint.Style.STROKE);
		thinPaint.setAntiAlias(true);
		thinPaint.setColor(Color.parseColor("#5CACEE"));

		thickPaint.setARGB(200, 50, 50, 50);
		thickPaint.setStrokeWidth(10.0f);
		thickPaint.setStyle(Paint.Style.STROKE);
		thickPaint.setAntiAlias(true);
		thickPaint.setColor(Color.parseColor("#5CACEE"));

		this.context = context;
	}

	public int dipToPx(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 50dp at density 1.5
		// gives 75.5, which becomes 75, and at density 2 gives 100.
		return (int) ( dipValue * metrics.density + 0.5f );
	}

	public void draw(Canvas canvas) {

		int boundLeft = this.getBounds().left;
		int boundTop = this.getBounds().top;
		int boundRight = this.getBounds().right;
		int boundBottom = this.getBounds().bottom;

		// The outline sits half a border inside each edge; with a 100px border and bounds
		// 0,0,400,300 it runs from 50,50 to 350,250.
		canvas.drawRect(new Rect(boundLeft + dipToPx(context, borderDp) / 2, boundTop + dipToPx(context, borderDp) / 2, boundRight - dipToPx(context, borderDp) / 2, boundBottom - dipToPx(context, borderDp) / 2), thinPaint);

		//top left part
		canvas.drawLine(boundLeft + dipToPx(context, borderDp) / 2 - 3.5f, boundTop + dipToPx(context, borderDp) / 2, boundLeft + dipToPx(context, borderDp) - 8, boundTop + dipToPx(context, borderDp) / 2, thickPaint);
		// Each corner pairs a horizontal arm, ending 8px short of a full border from the edge,
		// with a 30px vertical arm; the arm offsets are raw pixels, not dp. The 3.5px overshoot
		// carries one arm past the other so the joint is filled. With a 100px border and left 0,
		// the top-left arms span x 46.5 to 92 and y 50 to 80.
		canvas.drawLine(boundLeft + dipToPx(context, borderDp) / 2, boundTop + dipToPx(context, borderDp) / 2, boundLeft + dipToPx(context, borderDp) / 2, boundTop + dipToPx(context, borderDp) / 2 + 30, thickPaint);

		//top right part
		canvas.drawLine(boundRight - dipToPx(context, borderDp) + 8, boundTop + dipToPx(context, borderDp) / 2, boundRight - dipToPx(context, borderDp) / 2, boundTop + dipToPx(context, borderDp) / 2, thickPaint);
		canvas.drawLine(boundRight - dipToPx(context, borderDp) / 2, boundTop + dipToPx(context, borderDp) / 2 - 3.5f, boundRight - dipToPx(context, borderDp) / 2, boundTop + dipToPx(context, borderDp) / 2 + 30, thickPaint);

		//bottom left part
		canvas.drawLine(boundLeft + dipToPx(context, borderDp) / 2 - 3.5f, boundBottom - dipToPx(context, borderDp) / 2, boundLeft + dipToPx(context, borderDp) - 8, boundBottom - dipToPx(context, borderDp) / 2, thickPaint);
		canvas.drawLine(boundLeft + dipToPx(context, borderDp) / 2, boundBottom - dipToPx(context, borderDp) / 2, boundLeft + dipToPx(context, borderDp) / 2, boundBottom - dipToPx(context, borderDp) / 2 - 30, thickPaint);

		//bottom right part
		canvas.drawLine(boundRight - dipToPx(context, borderDp) + 8, boundBottom - dipToPx(context, borderDp) / 2, boundRight - dipToPx(context, borderDp) / 2, boundBottom - dipToPx(context, borderDp) / 2, thickPaint);
		// Bottom arms point upward (minus 30); on this corner the 3.5px overshoot is on the
		// vertical arm, extending it below the horizontal one.
		canvas.drawLine(boundRight - dipToPx(context, borderDp) / 2, boundBottom - dipToPx(context, borderDp) / 2 - 30, boundRight - dipToPx(context, borderDp) / 2, boundBottom - dipToPx(context, borderDp) / 2 + 3.5f, thickPaint);

	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	/**
	 * Full border in pixels, which equals the total that setBounds(Rect) adds across each axis,
	 * half per side; e.g. 100px at density 2.
	 */
	public int getBorderHeight() {
		return dipToPx(context, borderDp);
	}

	public int getBorderWidth() {
		return dipToPx(context, borderDp);
	}

	@Override
	public void setBounds(Rect inset) {
		// Only this Rect overload adds the margin; bounds set through the four-int overload are
		// used as given. With a 100px border, 50,50,350,250 becomes 0,0,400,300, and draw insets
		// it back to the original rect.
		super.setBounds(new Rect(inset.left - dipToPx(context, borderDp) / 2, inset.top - dipToPx(context, borderDp) / 2, inset.right + dipToPx(context, borderDp) / 2, inset.bottom + dipToPx(context, borderDp) / 2));
	}
}
