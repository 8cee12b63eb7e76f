package com.box.satrizon.netservice.database;

public class SessionInfo {
	/**
	 * Starts at -1, which is outside any 0-based index.
	 */
	public int selectedIndex = -1;
	public String title = "";
	public int firstValue = 0;
	public int secondValue = 0;
	public int thirdValue = 0;
}
