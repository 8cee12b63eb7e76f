package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Stand-in for MPAndroidChart's XAxis (not served): where the x labels go and how many are skipped. */
public class XAxis {

	public enum XAxisPosition { TOP, BOTTOM }

	private int textColor = Color.BLACK;
	private XAxisPosition position = XAxisPosition.TOP;
	private int labelsToSkip;

	public void setTextColor(int color) {
		textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	public XAxisPosition getPosition() {
		return position;
	}

	/** After each drawn label, this many are left out. */
	public void setLabelsToSkip(int count) {
		labelsToSkip = count;
	}

	public int getLabelsToSkip() {
		return labelsToSkip;
	}
}
