/*
 * Draws a recording timeline for one day at one-second resolution: 86400 flags, each drawn as a
 * bar half a tick bitmap wide, colored where set and grey elsewhere, over a ruler labelled every
 * 10 seconds. Its width is fixed by the tick bitmap and spaceDistance, and onMeasure reports that
 * width whatever the parent offers, so setSpaceDistance recomputes it and requests layout.
 */
package com.box.satrizon.iotshomeplus.hicamplay.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.box.satrizon.iotshomeplus.R;

public class ViewPlaybackBar86400 extends View {
	Bitmap bottomLine, leftLine;
	int barRed = 51, barGreen = 126, barBlue = 96, measuredHeight;
	int totalWidth;
	int spaceDistance = 100;
	
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * One flag per second of the day, index 0 being 00:00:00.
	 */
	boolean[] recData = new boolean[24 * 60 * 60];
	
	public ViewPlaybackBar86400(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(bottomLine == null) bottomLine = ((BitmapDrawable)getResources().getDrawable(R.drawable.img_hicam_timeline_bottomline)).getBitmap();
		if(leftLine == null) leftLine = ((BitmapDrawable)getResources().getDrawable(R.drawable.img_hicam_timeline_leftline)).getBitmap();
		// With an 8 px tick this is 8*86400/2+200 = 345800 px.
		totalWidth = bottomLine.getWidth() * 24 * 60 * 60 / 2 + spaceDistance * 2;
	}
	
	public ViewPlaybackBar86400(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if(bottomLine == null) bottomLine = ((BitmapDrawable)getResources().getDrawable(R.drawable.img_hicam_timeline_bottomline)).getBitmap();
		if(leftLine == null) leftLine = ((BitmapDrawable)getResources().getDrawable(R.drawable.img_hicam_timeline_leftline)).getBitmap();
		totalWidth = bottomLine.getWidth() * 24 * 60 * 60 / 2 + spaceDistance * 2;
	}
	
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int mHeight = getHeight();
		if(measuredHeight != mHeight) measuredHeight = mHeight;
		float sumWidth; sumWidth = spaceDistance;
		
		// Ten seconds of bars span 5 ticks, matching the five tick bitmaps drawn after each label.
		float delta = bottomLine.getWidth() / 2f;
		
		for (int i = 0; i < 24 * 60 * 60; i++) {
			if (recData[i]) paint.setARGB(255, barRed, barGreen, barBlue);
			else paint.setARGB(255, 147, 147, 147);
			canvas.drawRect(new Rect((int)sumWidth, 10, (int)(sumWidth += delta), 30), paint);
		}
		
		float d = spaceDistance;
		paint.setARGB(255, 0, 0, 0);
		int marginTop = 50 + 10 + leftLine.getHeight();

		// One label per 10 seconds, 8640 in all; for i = 367, sec 3670 gives minute 61, which
		// prints as 01:01:10.
		for (int i = 0; i < 24 * 6 * 60; i++) {
			int sec = i * 10;
			int min = sec / 60;
			int hour = min / 60;
			sec = sec % 60;
			min = min % 60;
			String time = String.format("%02d", hour) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec);

			canvas.drawBitmap(leftLine, d, (float)50, null);
			canvas.drawText(time, d, marginTop, paint);
			canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
			canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
			canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
			canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
			canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
		}

		// Closing tick marks the end of the day.
		canvas.drawBitmap(leftLine, d, (float)50, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The parent's height is kept, but the width is always totalWidth.
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(totalWidth, measuredHeight);
	}
	
	/**
	 * The argument indexes seconds of the day; values outside 0..86399 give false.
	 */
	public boolean getIsRecData(int min) {
		if(min >= 0 && min < recData.length) {
			try {
				return recData[min];
			} catch(ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		} 
		return false;
	}

	/**
	 * Copies the overlap only: a shorter array leaves later seconds unchanged, and extra entries
	 * are ignored.
	 */
	public void setRecDataArray(boolean[] data) {
		if (data == null)
			return;
		for (int i = 0; i < recData.length; i++) {
			if (i >= data.length)
				break;
			recData[i] = data[i];
		}
		invalidate();
	}
	
	/**
	 * Alpha is dropped and only the RGB bytes are kept; the new color shows on the next redraw.
	 */
	public void setBarColor(int argb) {
		barRed = (argb >> 16) & 0xFF;
		barGreen = (argb >> 8) & 0xFF;
		barBlue = (argb >> 0 ) & 0xFF;
	}
	
	public void setBarColor(int red, int green, int blue) {
		barRed = red;
		barGreen = green;
		barBlue = blue;
	}

	public int getSpaceDistance() {
		return spaceDistance;
	}
	
	public void setSpaceDistance(int spaceDistance) {
		this.spaceDistance = spaceDistance;
		totalWidth = bottomLine.getWidth() * 24 * 60 * 60 / 2 + this.spaceDistance * 2;
		requestLayout();
	}
}
