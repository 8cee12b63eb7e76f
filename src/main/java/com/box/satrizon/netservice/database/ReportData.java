package com.box.satrizon.netservice.database;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every array is preallocated: 15 nearSsids, 15 nearSsidExtras, 30 cellPrefixes and 30 cellIds.
 */
public class ReportData {
	public long boxMac = 0;
	public int nearSsidNum = 0;
	public String boxSsid = "";
	public String[] nearSsids = new String[15];
	public ArrayList<ArrayList<String>> nearSsidExtras = new ArrayList<ArrayList<String>>(15);
	public long nearSsidUpdateTimeMillis;

	public String[] cellPrefixes = new String[30];
	public long [] cellIds = new long[30];
	public double gpsLongitude = 0;
	public double gpsLatitude = 0;
	
	public byte[] mDeviceData = null;
	
	/**
	 * After construction, nearSsids and cellPrefixes hold empty strings, nearSsidExtras holds 15 empty lists and
	 * cellIds holds zeros; only mDeviceData is null.
	 */
	public ReportData() {
		this.nearSsidNum = 0;
		Arrays.fill(this.nearSsids, "");
		for (int i=0; i<15; i++) {
			nearSsidExtras.add(new ArrayList<String>());
		}
		this.nearSsidUpdateTimeMillis = 0;
		Arrays.fill(this.cellPrefixes, "");
		Arrays.fill(this.cellIds, 0);
		this.gpsLongitude = 0;
		this.gpsLatitude = 0;
		this.mDeviceData = null;
	}
}
