package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the zxing Android app's viewfinder (not served): dims the preview outside the
 * framing square, outlines it, and marks the candidate points the decoder reports.
 */
public final class ViewfinderView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
	private CameraManager cameraManager;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	public void drawViewfinder() {
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (possibleResultPoints) {
			possibleResultPoints.add(point);
		}
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (cameraManager == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		Rect frame = cameraManager.getFramingRect(width, height);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x60000000);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2f);
		paint.setColor(0xFFFFFFFF);
		canvas.drawRect(frame, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xC0FFBD21);
		Rect preview = cameraManager.getFramingRectInPreview();
		synchronized (possibleResultPoints) {
			// The points are in picture coordinates; the picture shows in the framing square.
			for (ResultPoint point : possibleResultPoints) {
				if (preview != null) {
					canvas.drawCircle(frame.left + point.getX() * frame.width() / preview.width(),
							frame.top + point.getY() * frame.height() / preview.height(), 4f, paint);
				}
			}
			possibleResultPoints.clear();
		}
	}
}
