package com.box.satrizon.netservice.database;

/**
 * One row of tableIOTDeviceExternal (IotDeviceDatabase): a device reached by external address.
 * uid -1 means not stored yet (saveExternalDevice then looks it up by address).
 */
public class DeviceInfo {
	public int uid = -1;
	public String ip = "";
	public int port = 0;
	public String name = "";
	public String password = "";
	public int iconNo = 0;
	public int autoLogin = 0;
	public long uuid = 0;
	public int extraFlag = 0;
}
