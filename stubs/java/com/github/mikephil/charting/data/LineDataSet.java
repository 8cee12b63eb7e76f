package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Stand-in for MPAndroidChart's LineDataSet (not served): entries and how their line looks. */
public class LineDataSet implements ILineDataSet {

	private final List<Entry> entries;
	private final String label;
	private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
	private int color = Color.rgb(140, 234, 255);
	private float lineWidth = 1f;
	private boolean drawCircles = true;
	private boolean drawCircleHole = true;

	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
		axisDependency = dependency;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setDrawCircles(boolean enabled) {
		drawCircles = enabled;
	}

	public void setDrawCircleHole(boolean enabled) {
		drawCircleHole = enabled;
	}

	@Override
	public List<Entry> getEntries() {
		return entries;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public YAxis.AxisDependency getAxisDependency() {
		return axisDependency;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public float getLineWidth() {
		return lineWidth;
	}

	@Override
	public boolean isDrawCirclesEnabled() {
		return drawCircles;
	}

	@Override
	public boolean isDrawCircleHoleEnabled() {
		return drawCircleHole;
	}
}
