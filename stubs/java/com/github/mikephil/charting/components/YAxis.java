package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's YAxis (not served): the value range's floor, labels and grid lines. */
public class YAxis {

	public enum AxisDependency { LEFT, RIGHT }

	private float axisMinValue = Float.NaN;
	private boolean drawLabels = true;
	private boolean drawGridLines = true;

	/** A fixed bottom of the value range; unset, the smallest value is the bottom. */
	public void setAxisMinValue(float min) {
		axisMinValue = min;
	}

	public float getAxisMinValue() {
		return axisMinValue;
	}

	public void setDrawLabels(boolean enabled) {
		drawLabels = enabled;
	}

	public boolean isDrawLabelsEnabled() {
		return drawLabels;
	}

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}
}
