package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's Legend (not served): whether the data set labels are shown. */
public class Legend {

	private boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
