package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the zxing Android app's camera manager (not served). The phone camera is a
 * device, so the preview frames come from a picture file: the system property
 * "iotshomeplus.camera.picture" names it. Each requested frame is that picture as a YUV frame
 * (luminance plane, neutral chroma), handed to the caller's handler as the camera would.
 */
public final class CameraManager {

	public static final String PICTURE_PROPERTY = "iotshomeplus.camera.picture";

	private Bitmap picture;
	private byte[] frame;
	private boolean previewing;

	public CameraManager(Context context) {
	}

	public synchronized boolean isOpen() {
		return frame != null;
	}

	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		String path = System.getProperty(PICTURE_PROPERTY);
		if (path == null) {
			throw new IOException("No camera picture: set " + PICTURE_PROPERTY);
		}
		Bitmap bitmap;
		try (FileInputStream in = new FileInputStream(path)) {
			bitmap = BitmapFactory.decodeStream(in);
		}
		if (bitmap == null) {
			throw new IOException("Not a picture: " + path);
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// NV21 as a camera gives it: Y plane, then interleaved VU at half resolution.
		byte[] yuv = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			yuv[i] = (byte) ((66 * ((c >> 16) & 0xff) + 129 * ((c >> 8) & 0xff) + 25 * (c & 0xff) + 128 >> 8) + 16);
		}
		java.util.Arrays.fill(yuv, width * height, yuv.length, (byte) 128);
		picture = bitmap;
		frame = yuv;
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			canvas.drawBitmap(bitmap, null, getFramingRect(canvas.getWidth(), canvas.getHeight()), null);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	public synchronized void closeDriver() {
		previewing = false;
		frame = null;
		picture = null;
	}

	public synchronized void startPreview() {
		previewing = frame != null;
	}

	public synchronized void stopPreview() {
		previewing = false;
	}

	/** Hands the next preview frame to handler as message (obj = data, arg1/arg2 = size). */
	public synchronized void requestPreviewFrame(Handler handler, int message) {
		if (previewing && handler != null) {
			handler.obtainMessage(message, picture.getWidth(), picture.getHeight(), frame).sendToTarget();
		}
	}

	/** Where the scanned picture shows in a view: a centred square, 5/8 of the shorter side. */
	public synchronized Rect getFramingRect(int viewWidth, int viewHeight) {
		int side = Math.min(viewWidth, viewHeight) * 5 / 8;
		int left = (viewWidth - side) / 2;
		int top = (viewHeight - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	/** The scanned part of a preview frame: the whole picture. */
	public synchronized Rect getFramingRectInPreview() {
		return picture == null ? null : new Rect(0, 0, picture.getWidth(), picture.getHeight());
	}

	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		if (data == null || rect == null) {
			return null;
		}
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
	}
}
