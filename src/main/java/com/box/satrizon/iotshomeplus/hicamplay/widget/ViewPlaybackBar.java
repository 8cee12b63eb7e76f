/*
 * Draws a horizontal 24-hour recording timeline of one bar per minute, colored where recData is
 * set and grey elsewhere, above a ruler built from two tick bitmaps with time labels. barMode
 * picks the scale: mode 0 labels every 10 minutes, mode 1 every hour. The view's width is
 * totalWidth, computed from the tick bitmap width, the mode and spaceDistance, and onMeasure
 * reports it whatever the parent offers, so setBarMode and setSpaceDistance recompute it and
 * request a new layout.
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

public class ViewPlaybackBar extends View {
	Bitmap bottomLine, leftLine;
	int barRed = 51, barGreen = 126, barBlue = 96, measuredHeight;
	/**
	 * Only 0 and 1 are accepted by setBarMode.
	 */
	int barMode;			//0:每10分钟刻度；1:每小时刻度；
	int totalWidth;
	/**
	 * Blank margin in pixels before the first and after the last slot of the day.
	 */
	int spaceDistance = 100;
	
	private Paint paint;
	/**
	 * One flag per minute of the day, index 0 being 00:00.
	 */
	boolean[] recData = new boolean[24 * 60];
	
	public ViewPlaybackBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if(bottomLine == null) bottomLine = ((BitmapDrawable)getResources().getDrawable(R.drawable.img_hicam_timeline_bottomline)).getBitmap();
		if(leftLine == null) leftLine = ((BitmapDrawable)getResources().getDrawable(R.drawable.img_hicam_timeline_leftline)).getBitmap();
		barMode = 0;
		// Mode 0 width: each minute is half a tick bitmap wide; with an 8 px bitmap this gives
		// 8*1440/2+200 = 5960 px.
		totalWidth = bottomLine.getWidth() * 24 * 60 / 2 + spaceDistance * 2;
	}
	
	public ViewPlaybackBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		recData[1] = true; recData[2] = true; recData[3] = true; recData[5] = true; recData[7] = true;
		recData[10] = true; recData[11] = true;
		recData[12] = true; recData[13] = true; recData[14] = true;
		recData[15] = true; recData[16] = true; recData[17] = true;
		recData[18] = true; recData[19] = true; recData[59] = true;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if(bottomLine == null) bottomLine = ((BitmapDrawable)getResources().getDrawable(R.drawable.img_hicam_timeline_bottomline)).getBitmap();
		if(leftLine == null) leftLine = ((BitmapDrawable)getResources().getDrawable(R.drawable.img_hicam_timeline_leftline)).getBitmap();
		barMode = 0;
		totalWidth = bottomLine.getWidth() * 24 * 60 / 2 + spaceDistance * 2;
	}
	
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int mHeight = getHeight();
		if(measuredHeight != mHeight) measuredHeight = mHeight;
		float sumWidth = 0; sumWidth = spaceDistance;

		float delta = -1f;
		// A minute is half a tick in mode 0, so 10 minutes span 5 ticks, and a tenth in mode 1, so
		// an hour spans 6 ticks; this keeps bars in line with the ruler drawn below.
		if(barMode == 0) delta = bottomLine.getWidth() / 2f;
		else if(barMode == 1) delta = bottomLine.getWidth() / 10f;
		for (int i = 0; i < 1440; i++) {
			if(recData[i]) paint.setARGB(255, barRed, barGreen, barBlue);
			else paint.setARGB(255, 147, 147, 147);
			// Bars fill y 10 to 30, above the ruler at y 50; sumWidth advances by delta inside the
			// rectangle expression.
			canvas.drawRect(new Rect((int)sumWidth, 10, (int)(sumWidth += delta), 30), paint);
		}
		
		float d = spaceDistance;
		paint.setARGB(255, 0, 0, 0);
		// Labels sit 10 px below the tick bitmap's bottom.
		int marginTop = 50 + 10 + leftLine.getHeight();
		if(barMode == 0) {
			for (int i = 0; i < 24 * 6; i++) {
				int min = i * 10;
				int hour = min / 60;
				min = min % 60;
				String time = String.format("%02d", hour) + ":" + String.format("%02d", min);

				canvas.drawBitmap(leftLine, d, (float)50, null);
				canvas.drawText(time, d, marginTop, paint);
				// 画完一个leftLine,再画5个bottomLine
				canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
				canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
				canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
				canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
				canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
			}
		} else if(barMode == 1) {
			for (int i = 0; i < 24; i++) {
				String time = String.format("%02d", i) + ":00";
				
				canvas.drawBitmap(leftLine, d, (float)50, null);
				canvas.drawText(time, d, marginTop, paint);
				// 画完一个leftLine,再画6个bottomLine
				canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
				canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
				canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
				canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
				canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
				canvas.drawBitmap(bottomLine, d, (float)50, null); d += bottomLine.getWidth();
			}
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
	 * The argument is a minute of the day; anything outside 0..1439 gives false.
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
	 * Copies the overlap only: a shorter array leaves later minutes unchanged, and extra entries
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
	 * Alpha is dropped: 0xFF337E60 gives 51, 126, 96, the default; the new color shows on the next
	 * redraw.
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
	
	public int getBarMode() {
		return barMode;
	}

	/**
	 * Width per mode: with an 8 px tick, mode 1 gives 8*1440/10+200 = 1352 px.
	 */
	public void setBarMode(int barMode) {
		if(barMode < 0 || barMode >= 2) 
			return;
		if(barMode == this.barMode)
			return;
		this.barMode = barMode;
		if(this.barMode == 0) {
			int barW  = bottomLine.getWidth();
			totalWidth = barW * 24 * 60 / 2;
			totalWidth = totalWidth + spaceDistance * 2;
		} else if(this.barMode == 1) {
			int barW  = bottomLine.getWidth();
			totalWidth = barW * 24 * 60 / 10;
			totalWidth = totalWidth + spaceDistance * 2;
		}
		
		requestLayout();
	}

	public int getSpaceDistance() {
		return spaceDistance;
	}
	
	public void setSpaceDistance(int spaceDistance) {
		this.spaceDistance = spaceDistance;
		totalWidth = bottomLine.getWidth() * 24 * 60 / (barMode == 1 ? 10 : 2) + this.spaceDistance * 2;
		requestLayout();
	}
}
