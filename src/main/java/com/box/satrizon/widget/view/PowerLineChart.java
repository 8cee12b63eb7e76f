/*
 * Energy line chart helper that formats and fills a separate LineChart supplied through
 * setLineChartView, not the view it extends. setLineChartView stores the target chart and applies
 * a fixed style. updateChart chooses the x-axis labels and label skipping from a period code, then
 * drawLineData turns the values into one line data set and redraws. setLineChartView must be
 * called first, because updateChart and drawLineData use the stored chart without a null check.
 */
package com.box.satrizon.widget.view;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

/**
 * Extends LineChart, yet every drawing call goes to the chart field.
 */
public class PowerLineChart extends LineChart {
	
	/**
	 * Null until setLineChartView runs.
	 */
	private LineChart chart = null;

	public PowerLineChart(Context context) {
		super(context);
	}
	
	/**
	 * Returns an empty list for codes with no case, and drawLineData then draws no points.
	 */
	private ArrayList<String> buildLabels(int countOfMonth) {
		ArrayList<String> labels = new ArrayList<String>();
		// Label counts per code: 1 gives 7 labels, 2, 30 and 31 give 31, 28 and 29 give 29, 3
		// gives 12 and 0 gives 25, each ending in a unit label.
		switch (countOfMonth) {
		case 1:
			labels.add("星期一");
			labels.add("星期二");
			labels.add("星期三");
			labels.add("星期四");
			labels.add("星期五");
			labels.add("星期六");
			labels.add("星期");
			break;
		case 2:
		case 30:
		case 31:
			// Codes 2, 30 and 31 all produce 30 numbered labels, whatever the actual month length.
			for (int i=0; i<30; i++) labels.add("" + (i+1));
			labels.add("日");
			break;
		case 28:
		case 29:
			for (int i=0; i<28; i++) labels.add("" + (i+1));
			labels.add("日");
			break;
		case 3:
			for (int i=0; i<11; i++) labels.add("" + (i+1));
			labels.add("月");
			break;
		// Hours are numbered from 0, unlike the other codes, which start at 1.
		case 0:
			for (int i=0; i<24; i++) labels.add("" + (i));
			labels.add("時");
			break;
		}
		return labels;
	}
	
	/**
	 * Codes with no case leave the chart's previous skip setting unchanged.
	 */
	private void setLabelsToSkip(int countOfMonth) {
		switch (countOfMonth) {
		case 1:
			chart.getXAxis().setLabelsToSkip(0);
			break;
		case 2:
		case 30:
		case 31:
			// Skipping one label at a time shows every other label, for example 1, 3 and 5, so the
			// longer lists fit.
			chart.getXAxis().setLabelsToSkip(1);
			break;
		case 28:
		case 29:
			chart.getXAxis().setLabelsToSkip(1);
			break;
		case 3:
			chart.getXAxis().setLabelsToSkip(0);
			break;
		case 0:
			chart.getXAxis().setLabelsToSkip(1);
			break;
		}
	}
	
	
	/**
	 * Does nothing until a chart is set; it also turns off touch, drag and scaling, so the chart
	 * is display-only.
	 */
	public void applyChartStyle() {
		if (chart == null) return;
			
		chart.setBackgroundColor(Color.TRANSPARENT);   
		chart.setDrawGridBackground(true);   
		chart.setGridBackgroundColor(Color.WHITE);
		chart.setNoDataText("指定範圍內沒有資料");
       
        chart.getLegend().setEnabled(false);   // Hide the legend
        chart.getXAxis().setTextColor(Color.WHITE);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        
        chart.setDescription("kwh");
        chart.setDescriptionPosition(50f, 30f);
        chart.setDescriptionColor(Color.WHITE);

        // Y Axis Settings
        chart.getAxisLeft().setAxisMinValue(0f);   
        chart.getAxisLeft().setDrawLabels(false);  
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisLeft().setDrawGridLines(false);
        
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setTouchEnabled(false);
	}

	/**
	 * The period code must be one of the cases in buildLabels to get labels; the values are
	 * matched to labels by index.
	 */
	public void updateChart(int countOfMonth,ArrayList<Float> values) {
		setLabelsToSkip(countOfMonth);
		ArrayList<String> labels = buildLabels(countOfMonth);
		drawLineData(labels, values);
	}
	
	/**
	 * Replaces the chart's data with one line in a fixed green colour, without circles or value
	 * text.
	 */
	public void drawLineData(ArrayList<String> labels, ArrayList<Float> values) {
		
		int res = Color.argb(255, 10, 177, 143);
		ArrayList<Entry> entries = new ArrayList<Entry>();
		for (int i=0; i<values.size(); i++) {
			// Values beyond the last label are dropped, so the label count caps the number of
			// points.
			if (i==labels.size()) break;
			// Null values are skipped but keep their index, so [1.5, null, 2.0] gives points at x
			// 0 and 2 with a gap at 1.
			if (values.get(i) != null) {
				entries.add(new Entry(values.get(i), i));
			}
		}
		
		LineDataSet dataSet = new LineDataSet(entries, "Company 1"); // add entries to dataset

        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setColor(res);
        dataSet.setLineWidth(2f);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawCircles(false);
        
        ArrayList<ILineDataSet> lines = new ArrayList<ILineDataSet>(); // create a ArrayList to store ILineDataSets
        lines.add(dataSet); // add the datasets
        ChartData <ILineDataSet> cdata = new LineData(labels, lines);
        cdata.setDrawValues(false);
        // Starts a 1500 ms x-axis animation for the data set just below.
        chart.animateX(1500);
        chart.setData(cdata);
        chart.invalidate();
	}
	
	/**
	 * Styles the chart as soon as it is stored, so the caller only needs to supply data
	 * afterwards.
	 */
	public void setLineChartView(LineChart lineChart) {
		this.chart = lineChart;
		
		applyChartStyle();
	}
	

}
