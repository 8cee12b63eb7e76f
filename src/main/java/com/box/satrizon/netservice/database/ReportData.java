package com.box.satrizon.netservice.database;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every array is preallocated: 15 names, 15 rows, 30 labels and 30 values.
 */
public class ReportData {
	public long serial = 0;
	public int status = 0;
	public String message = "";
	public String[] names = new String[15];
	public ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>(15);
	public long updatedAt;

	public String[] labels = new String[30];
	public long [] values = new long[30];
	public double lowerBound = 0;
	public double upperBound = 0;
	
	public byte[] payload = null;
	
	/**
	 * After construction, names and labels hold empty strings, rows holds 15 empty lists and
	 * values holds zeros; only payload is null.
	 */
	public ReportData() {
		this.status = 0;
		Arrays.fill(this.names, "");
		for (int i=0; i<15; i++) {
			rows.add(new ArrayList<String>());
		}
		this.updatedAt = 0;
		Arrays.fill(this.labels, "");
		Arrays.fill(this.values, 0);
		this.lowerBound = 0;
		this.upperBound = 0;
		this.payload = null;
	}
}
