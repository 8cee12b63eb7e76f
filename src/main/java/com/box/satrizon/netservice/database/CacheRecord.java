package com.box.satrizon.netservice.database;

/**
 * One row of tableIOTDevice (IotDeviceDatabase): the locally kept settings of one device.
 * uid -1 marks a record not stored yet.
 */
public class CacheRecord {
	public int uid = -1;
	public long boxMac = 0;
	public long kitMac = 0;
	public String user = "";
	public String password = "";
	public String ssidName = "";
	public int iconNo = 0;
	public int notDisturb = 0;
	public long flags = 0;
	public int videoStandTime = 255;
	public String lastDoorbellEventTime = "";
	public int lastDoorbellEventMsg = 0;
	public String lastSmartplugEventTime = "";
	public int lastSmartplugEventMsg = 0;
	public int lastEventSerialNo = 0;
}
