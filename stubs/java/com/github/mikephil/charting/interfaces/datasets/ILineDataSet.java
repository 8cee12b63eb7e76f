package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** Stand-in for MPAndroidChart's line data set interface (not served): what LineChart draws from. */
public interface ILineDataSet {

	List<Entry> getEntries();

	String getLabel();

	YAxis.AxisDependency getAxisDependency();

	int getColor();

	float getLineWidth();

	boolean isDrawCirclesEnabled();

	boolean isDrawCircleHoleEnabled();
}
