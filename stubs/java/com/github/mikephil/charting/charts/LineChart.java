package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineChart (not served): draws the line data sets it is given
 * over their x labels, with the axes, grid background, description, legend and no-data text it
 * is set up with. animateX reveals the lines from left to right. It takes no touch gestures, so
 * the drag, scale and touch switches only record their setting.
 */
public class LineChart extends View {

	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Legend legend = new Legend();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ChartData<ILineDataSet> data;
	private boolean drawGridBackground;
	private int gridBackgroundColor = Color.rgb(240, 240, 240);
	private String noDataText = "No chart data available.";
	private String description = "Description";
	private float descriptionX = Float.NaN;
	private float descriptionY = Float.NaN;
	private int descriptionColor = Color.BLACK;
	private boolean dragEnabled = true;
	private boolean scaleEnabled = true;
	private boolean touchEnabled = true;
	private float phaseX = 1f;

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public Legend getLegend() {
		return legend;
	}

	public ChartData<ILineDataSet> getData() {
		return data;
	}

	public void setData(ChartData<ILineDataSet> data) {
		this.data = data;
		invalidate();
	}

	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
	}

	public void setGridBackgroundColor(int color) {
		gridBackgroundColor = color;
	}

	public void setNoDataText(String text) {
		noDataText = text;
	}

	public void setDescription(String text) {
		description = text;
	}

	public void setDescriptionPosition(float x, float y) {
		descriptionX = x;
		descriptionY = y;
	}

	public void setDescriptionColor(int color) {
		descriptionColor = color;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		scaleEnabled = enabled;
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void animateX(int durationMillis) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMillis);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				phaseX = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setTextSize(10f * getResources().getDisplayMetrics().density);
		paint.setStyle(Paint.Style.FILL);
		if (data == null || data.getXVals().isEmpty()) {
			paint.setColor(Color.rgb(247, 189, 51));
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
			return;
		}
		float textHeight = paint.getTextSize();
		float leftPad = axisLeft.isDrawLabelsEnabled() ? 4 * textHeight : textHeight;
		float rightPad = axisRight.isDrawLabelsEnabled() ? 4 * textHeight : textHeight;
		boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
		RectF content = new RectF(leftPad, xBottom ? textHeight : 2 * textHeight, getWidth() - rightPad,
				getHeight() - (xBottom ? 2 * textHeight : textHeight) - (legend.isEnabled() ? textHeight : 0));

		float[] leftRange = range(YAxis.AxisDependency.LEFT, axisLeft);
		float[] rightRange = range(YAxis.AxisDependency.RIGHT, axisRight);

		if (drawGridBackground) {
			paint.setColor(gridBackgroundColor);
			canvas.drawRect(content, paint);
		}
		drawYAxis(canvas, content, axisLeft, leftRange, content.left, Paint.Align.RIGHT);
		drawYAxis(canvas, content, axisRight, rightRange, content.right, Paint.Align.LEFT);

		// x axis: its line and every (skip + 1)th label.
		List<String> xVals = data.getXVals();
		float step = xVals.size() > 1 ? content.width() / (xVals.size() - 1) : 0f;
		float axisY = xBottom ? content.bottom : content.top;
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(1f);
		canvas.drawLine(content.left, axisY, content.right, axisY, paint);
		canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
		paint.setColor(xAxis.getTextColor());
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < xVals.size(); i += xAxis.getLabelsToSkip() + 1) {
			canvas.drawText(xVals.get(i), content.left + i * step, xBottom ? axisY + 1.2f * textHeight : axisY - 0.4f * textHeight, paint);
		}

		// The lines, revealed up to phaseX of the x range.
		float shownTo = phaseX * (xVals.size() - 1);
		canvas.save();
		canvas.clipRect(content.left - textHeight, 0, content.left + shownTo * step + textHeight, getHeight());
		for (ILineDataSet set : data.getDataSets()) {
			float[] r = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? leftRange : rightRange;
			List<Entry> entries = set.getEntries();
			float prevX = 0f;
			float prevY = 0f;
			for (int i = 0; i < entries.size(); i++) {
				Entry e = entries.get(i);
				float x = content.left + e.getXIndex() * step;
				float y = content.bottom - (e.getVal() - r[0]) / (r[1] - r[0]) * content.height();
				paint.setColor(set.getColor());
				paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
				if (i > 0 && e.getXIndex() <= shownTo) {
					canvas.drawLine(prevX, prevY, x, y, paint);
				}
				if (set.isDrawCirclesEnabled()) {
					canvas.drawCircle(x, y, 4f, paint);
					if (set.isDrawCircleHoleEnabled()) {
						paint.setColor(Color.WHITE);
						canvas.drawCircle(x, y, 2f, paint);
					}
				}
				if (data.isDrawValuesEnabled()) {
					paint.setColor(Color.DKGRAY);
					canvas.drawText(String.valueOf(e.getVal()), x, y - 0.5f * textHeight, paint);
				}
				prevX = x;
				prevY = y;
			}
		}
		canvas.restore();

		if (legend.isEnabled()) {
			paint.setTextAlign(Paint.Align.LEFT);
			float x = content.left;
			for (ILineDataSet set : data.getDataSets()) {
				paint.setColor(set.getColor());
				canvas.drawRect(x, getHeight() - textHeight, x + textHeight * 0.8f, getHeight() - textHeight * 0.2f, paint);
				canvas.drawText(set.getLabel(), x + textHeight, getHeight() - textHeight * 0.2f, paint);
				x += paint.measureText(set.getLabel()) + 3 * textHeight;
			}
		}

		paint.setColor(descriptionColor);
		if (Float.isNaN(descriptionX)) {
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(description, getWidth() - rightPad, getHeight() - textHeight * 0.2f, paint);
		} else {
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(description, descriptionX, descriptionY, paint);
		}
	}

	/** The value range {bottom, top} of the sets drawn against one y axis. */
	private float[] range(YAxis.AxisDependency side, YAxis axis) {
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (ILineDataSet set : data.getDataSets()) {
			if (set.getAxisDependency() != side) {
				continue;
			}
			for (Entry e : set.getEntries()) {
				min = Math.min(min, e.getVal());
				max = Math.max(max, e.getVal());
			}
		}
		if (min > max) {
			min = 0f;
			max = 1f;
		}
		if (!Float.isNaN(axis.getAxisMinValue())) {
			min = axis.getAxisMinValue();
		}
		if (max <= min) {
			max = min + 1f;
		}
		return new float[] { min, max };
	}

	private void drawYAxis(Canvas canvas, RectF content, YAxis axis, float[] r, float x, Paint.Align align) {
		paint.setTextAlign(align);
		for (int i = 0; i <= 4; i++) {
			float y = content.bottom - i * content.height() / 4;
			if (axis.isDrawGridLinesEnabled()) {
				paint.setColor(Color.LTGRAY);
				paint.setStrokeWidth(1f);
				canvas.drawLine(content.left, y, content.right, y, paint);
			}
			if (axis.isDrawLabelsEnabled()) {
				paint.setColor(Color.DKGRAY);
				canvas.drawText(String.format("%.1f", r[0] + i * (r[1] - r[0]) / 4), align == Paint.Align.RIGHT ? x - 4 : x + 4, y, paint);
			}
		}
	}
}
