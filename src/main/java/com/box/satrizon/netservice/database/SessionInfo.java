package com.box.satrizon.netservice.database;

public class SessionInfo {
	/**
	 * Starts at -1: not stored yet, so saveRightInfo inserts it.
	 */
	public int uid = -1;
	public String identify = "";
	public int enableType = 0;
	public int enableArea = 0;
	public int disarmNumber = 0;
}
