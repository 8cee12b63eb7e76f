/*
 * Draws RGB byte frames unscaled at the top-left of a SurfaceView. drawSurface converts the bytes
 * into an ARGB bitmap through createMyBitmap and convertByteToColor, then draws it on the holder's
 * canvas. isReady becomes true once the surface is created.
 */
package com.box.satrizon.Native.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;

public class FFSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Set to true in surfaceCreated.
	 */
	public boolean isReady;
	public SurfaceHolder holders;

	public FFSurfaceView(Context context) {
		super(context);
		holders = getHolder();
		holders.addCallback(this);
		isReady = false;
	}

	public FFSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		holders = getHolder();
		holders.addCallback(this);
		isReady = false;
	}

	public FFSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		holders = getHolder();
		holders.addCallback(this);
		isReady = false;
	}

	/**
	 * Returns null for an empty buffer. Otherwise it returns one packed colour per 3 bytes.
	 */
	private int[] convertByteToColor(byte[] buf) {
		int length = buf.length;
		if (length == 0) {
			return null;
		}

		// 由於是 RGB 所以一個顏色要3個byte 所以/3, 如果不是剛好就另算一個顏色.
		int size = (length % 3 != 0) ? (length / 3 + 1) : (length / 3);
		// Example: 7 bytes give size 3, with two pixels from bytes 0 to 5 and a third entry of
		// opaque black; byte 6 is not read.
		int[] ret = new int[size];

		for (int i = 0; i < length / 3; i++) {
			// 或 0xff000000 保證透明度為0xff是完全不透明的才設定
			ret[i] = (0xff << 24) | ((buf[3 * i + 0] & 0xff) << 16) | ((buf[3 * i + 1] & 0xff) << 8) | ((buf[3 * i + 2] & 0xff) << 0);
		}

		// 如果 length 不是剛好則後面給他預設黑色, alpha=0xff(不透明)
		if ((length % 3 != 0)) {
			ret[size - 1] = 0xff << 24 | (0x00 << 16) | (0x00 << 8) | (0x00 << 0);
		}

		return ret;
	}

    private Bitmap createMyBitmap(byte[] buf, int width, int height)
    {
        int     colornum;
        int []  colors = convertByteToColor(buf);

        if (colors == null) return null;
        
        // When width*height exceeds the colour count, Arrays.copyOf pads with zeros (transparent
        // black). A longer array is passed as is.
        colornum = width * height; 
        Bitmap  mBmp = Bitmap.createBitmap((colornum > colors.length) ? Arrays.copyOf(colors, colornum) : colors, width,  height, Bitmap.Config.ARGB_8888);
        
        return mBmp;
    }

	// 把所指定的 frame image 畫出來
	public void drawSurface(byte[] frame, int width, int height) {
		if(frame == null || frame.length <= 0)
		{
			return;
		}
		
		Bitmap  bitmap = createMyBitmap(frame, width, height);
		if (bitmap == null) {
		    return;
		}

		Matrix matrix = new Matrix();
		// A scale of 1 keeps the identity, so the bitmap is drawn at native size at the origin.
		matrix.postScale(1, 1);

		// A null canvas means the surface is not available, so the frame is dropped.
		Canvas canvas = holders.lockCanvas();
		if (canvas == null) {
			return;
		}
		canvas.drawBitmap(bitmap, matrix, null);

		holders.unlockCanvasAndPost(canvas);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
