/*
 * Serializable holder of a camera id, its hiUid string and a company id.
 */
package com.box.satrizon.netservice.database;

import java.io.Serializable;

public class AvailableCamera implements Serializable {
	public long camId = 0;
	public String hiUid = "";
	public int companyId = 0;
}
