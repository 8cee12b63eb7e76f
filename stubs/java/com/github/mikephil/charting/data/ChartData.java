package com.github.mikephil.charting.data;

import java.util.List;

/** Stand-in for MPAndroidChart's ChartData (not served): x labels and the data sets over them. */
public class ChartData<T> {

	private final List<String> xVals;
	private final List<T> dataSets;
	private boolean drawValues = true;

	public ChartData(List<String> xVals, List<T> dataSets) {
		this.xVals = xVals;
		this.dataSets = dataSets;
	}

	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	public boolean isDrawValuesEnabled() {
		return drawValues;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<T> getDataSets() {
		return dataSets;
	}
}
