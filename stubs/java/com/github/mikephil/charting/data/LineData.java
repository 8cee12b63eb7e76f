package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Stand-in for MPAndroidChart's LineData (not served). */
public class LineData extends ChartData<ILineDataSet> {

	public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
		super(xVals, dataSets);
	}
}
