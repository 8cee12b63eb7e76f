/*
 * Keeps a local SQLite cache for the app through SQLiteOpenHelper, in five tables: device records
 * keyed by a box MAC and a kit MAC, per-box SSID reports with nearby SSIDs, cell ids, GPS and a
 * blob, external devices reached by ip and port, available cameras keyed by cam id, and right info
 * rows. Each public method opens the database itself and returns null, -1 or 0 when it cannot be
 * opened or nothing matches. Query methods read cursor columns by position, so each SELECT list
 * must stay in step with the reads that follow it. The save methods first look up an existing uid
 * and then update that row or insert a new one. onCreate builds the current schema directly, while
 * onUpgrade replays per-version steps that must end in the same layout.
 */
package com.box.satrizon.netservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

public class IotDeviceDatabase extends SQLiteOpenHelper {
	/**
	 * Opens the file "dbIOTDevice" at schema version 11 with the default cursor factory.
	 * SQLiteOpenHelper compares this number with the stored version to decide whether onCreate or
	 * onUpgrade runs, so it must be raised with every new upgrade step.
	 */
	public IotDeviceDatabase(Context con) {
		this(con, "dbIOTDevice", null, 11);
	}

	public IotDeviceDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates all five tables in their final layout. A fresh install runs only this method, so
		// any column added by an onUpgrade step must also appear in these create methods.
		createDeviceTable(db);
		createExternalDeviceTable(db);
		createBoxSsidTable(db);
		createAvailableCameraTable(db);
		createRightInfoTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases from 3 upward have no break, so a database at version 3 runs every step through
		// version 10 in order, and each step adds only what its next version introduced. For
		// example, oldVersion 7 adds the GPS and blob columns, then the two camera columns, then
		// last_event_serial_no, and finally creates tableRightInfo.
		switch (oldVersion) {
			case 0:
			case 1:
			case 2: {
				// Versions 0 to 2 are not migrated. The two device tables are dropped and onCreate
				// rebuilds the schema. The break then skips the incremental steps, which would
				// otherwise try to add columns that onCreate has already created.
				db.execSQL("DROP TABLE IF EXISTS tableIOTDevice");
				db.execSQL("DROP TABLE IF EXISTS tableIOTDeviceExternal");
				onCreate(db);
				break;
			}
			case 3: {
				// Uses the legacy three-column layout because the later cases add the remaining
				// columns with ALTER TABLE. Creating the full table here would make those ALTER
				// statements fail on duplicate column names.
				createBoxSsidTableLegacy(db);
			}
			case 4: {
				String cmd = "ALTER TABLE tableIOTBoxSSID ADD ";
				db.execSQL(cmd + "near_ssid_num INTEGER DEFAULT 0;");
				// i runs from 1 to 15, and %02d zero-pads it, so i=3 gives "near_ssid03". This
				// matches the names that createBoxSsidTable spells out and that the box SSID
				// queries read.
				for (int i = 1; i < 16; ++i) {
					String name = String.format(Locale.US, "near_ssid%02d", i);
					db.execSQL(cmd + name + " VARCHAR;");
				}
				db.execSQL(cmd + "near_ssid_updatetime_millisec INTEGER DEFAULT 0;");
				// Adds cell_id01 to cell_id15 only. Case 5 adds cell_id16 to cell_id30, giving the
				// 30 columns that the save and read loops expect.
				for (int i = 1; i < 16; ++i) {
					String name = String.format(Locale.US, "cell_id%02d", i);
					db.execSQL(cmd + name + " VARCHAR;");
				}
			}
			case 5: {
				String cmd = "ALTER TABLE tableIOTBoxSSID ADD ";
				for (int i = 16; i < 31; ++i) {
					String name = String.format(Locale.US, "cell_id%02d", i);
					db.execSQL(cmd + name + " VARCHAR;");
				}
			}
			case 6: {
				// Creates the camera table with cam_id only. Case 8 then adds camhi_uid and
				// company_id, matching createAvailableCameraTable.
				createAvailableCameraTableLegacy(db);
			}
			case 7: {
				String cmd = "ALTER TABLE tableIOTBoxSSID ADD ";
				db.execSQL(cmd + "gps_longitude REAL DEFAULT 0.00;");
				db.execSQL(cmd + "gps_latitude REAL DEFAULT 0.00;");
				db.execSQL(cmd + "ba_mdevice BLOB;");
			}
			case 8: {
				String cmd = "ALTER TABLE tableAvailableCamera ADD ";
				db.execSQL(cmd + "camhi_uid VARCHAR;");
				db.execSQL(cmd + "company_id INTEGER DEFAULT 0;");
			}
			case 9: {
				String cmd = "ALTER TABLE tableIOTDevice ADD ";
				db.execSQL(cmd + "last_event_serial_no INTEGER DEFAULT 0;");
			}
			case 10: {
				// The last step falls through to the single break that ends the upgrade chain.
				createRightInfoTable(db);
			}
			break;
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	/*
	 * Device cache
	 */
	void createDeviceTable(SQLiteDatabase db) {
		// Queries name their columns explicitly, so the column order here does not drive the
		// positional reads. is_external exists in the table, but queryDevices skips it and
		// saveDevice never writes it, so it keeps its default of 0.
		String sql = "create table tableIOTDevice("
				+ "	uid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,"
				+ "    boxmac INTEGER DEFAULT 0,"
				+ "    kitmac INTEGER DEFAULT 0, "
				+ "	user VARCHAR, "
				+ "	password VARCHAR, "
				+ "	ssid_name VARCHAR,"
				+ "    icon_no INTEGER DEFAULT 0,"
				+ "    is_external INTEGER DEFAULT 0,"
				+ "    not_disturb INTEGER DEFAULT 0,"
				+ "    extra_flag INTEGER DEFAULT 0,"
				+ "    video_stand_time INTEGER DEFAULT 255,"
				+ "    last_doorbell_event_time VARCHAR,"
				+ "    last_doorbell_event_msg INTEGER DEFAULT 0,"
				+ "    last_smartplug_event_time VARCHAR,"
				+ "    last_smartplug_event_msg INTEGER DEFAULT 0,"
				+ "    last_event_serial_no INTEGER DEFAULT 0 "
				+ ")";
		db.execSQL(sql);
	}

	/**
	 * A zero argument acts as a wildcard meaning "any non-zero value" in that column, so rows with
	 * a zero MAC are never returned. The result is ordered by kitmac descending. It is null, never
	 * an empty array, when nothing matches or the database cannot be opened.
	 */
	public CacheRecord[] queryDevices(long box_mac, long kit_mac) {
		CacheRecord[] devs = null;
		SQLiteDatabase db = null;
		String sql = " WHERE ";
		String cond = null;
		String[] args = null;

		// For example, box_mac=0 and kit_mac=42 build " WHERE boxmac!=0 AND kitmac=? " with args
		// {"42"}. When both are zero there are no bound arguments, so args stays null.
		if (box_mac == 0 && kit_mac == 0) {
			sql += "boxmac!=0 AND kitmac!=0 ";
		} else {
			if (box_mac == 0) {
				sql += "boxmac!=0 AND kitmac=? ";
				args = new String[] { Long.toString(kit_mac) };
			} else if (kit_mac == 0) {
				sql += "boxmac=? AND kitmac!=0 ";
				args = new String[] { Long.toString(box_mac) };
			} else {
				sql += "boxmac=? AND kitmac=? ";
				args = new String[] { Long.toString(box_mac), Long.toString(kit_mac) };
			}
		}

		sql += " ORDER BY kitmac DESC";
		// The condition starts with " WHERE " and is appended directly after the table name in the
		// SELECT below, so its leading space is required.
		cond = sql;

		try {
			db = this.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		if (db == null || !db.isOpen()) {
			return null;
		}
		// The order of this SELECT list is the order of the idx reads in the loop. Adding or
		// moving a column shifts every later index.
		sql = " SELECT uid,boxmac,kitmac,user,password,ssid_name,icon_no,is_external," + "    not_disturb,extra_flag,video_stand_time," + "    last_doorbell_event_time,last_doorbell_event_msg," + "    last_smartplug_event_time,last_smartplug_event_msg,last_event_serial_no" + "  FROM tableIOTDevice" + cond;
		Cursor cur = db.rawQuery(sql, args);

		int i = 0;
		int idx = 0;
		int n = cur.getCount();
		if (n != 0) {
			devs = new CacheRecord[n];
			cur.moveToFirst();
			for (i = 0; i < n; ++i) {
				CacheRecord dev = new CacheRecord();
				idx = 0;
				dev.uid = cur.getInt(idx++);
				dev.boxMac = cur.getLong(idx++);
				dev.kitMac = cur.getLong(idx++);
				dev.user = cur.getString(idx++);
				dev.password = cur.getString(idx++);
				dev.ssidName = cur.getString(idx++);
				dev.iconNo = cur.getInt(idx++);
				// Reads is_external only to advance idx past it; the value is discarded.
				cur.getLong(idx++);
				dev.notDisturb = cur.getInt(idx++);
				dev.flags = cur.getLong(idx++);
				dev.videoStandTime = cur.getInt(idx++);
				dev.lastDoorbellEventTime = cur.getString(idx++);
				dev.lastDoorbellEventMsg = cur.getInt(idx++);
				dev.lastSmartplugEventTime = cur.getString(idx++);
				dev.lastSmartplugEventMsg = cur.getInt(idx++);
				dev.lastEventSerialNo = cur.getInt(idx++);
				devs[i] = dev;
				cur.moveToNext();
			}
		}
		cur.close();
		return devs;
	}

	/**
	 * Returns true only when a row with dev.uid exists. A uid of -1 is treated as a record that
	 * was never stored and is rejected without a query.
	 */
	private boolean deviceExists(CacheRecord dev) {
		boolean rc = false;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;

		if (dev == null || dev.uid == -1) {
			return false;
		}

		try {
			db = this.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		}
		if (db == null || !db.isOpen()) {
			return false;
		}

		// COUNT always yields exactly one row, so getCount is 1 and the actual number of matches
		// is read from column 0.
		sql = " SELECT COUNT(uid) "
				+ " FROM tableIOTDevice"
				+ " WHERE uid=?";
		args = new String[] { Integer.toString(dev.uid) };

		Cursor cur = db.rawQuery(sql, args);
		int n = 0;
		int idx = 0;
		n = cur.getCount();
		if (n != 0) {
			cur.moveToFirst();
			idx = 0;
			n = cur.getInt(idx++);
			if (n > 0) {
				rc = true;
			}
		}
		cur.close();
		return rc;
	}

	/**
	 * Requires both MACs to be non-zero, because queryDevices treats zero as a wildcard. The
	 * method first moves the kit to the new box, then updates the row matching the exact pair if
	 * one exists, and otherwise inserts a new row. As a side effect, dev.uid is overwritten with
	 * the found row's uid.
	 */
	public int saveDevice(CacheRecord dev) {
		if (dev == null) {
			return -1;
		}
		if (dev.boxMac == 0 || dev.kitMac == 0) {
			return -1;
		}

		int n = -1;
		long rc = 0;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;
		ContentValues vals = null;

		try {
			db = this.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return -1;
		}
		if (db == null || !db.isOpen()) {
			return -1;
		}

		sql = "";
		vals = new ContentValues();
		vals.put("boxmac", dev.boxMac);
		// Moves any other row with this kitmac but a different non-zero boxmac onto dev.boxMac.
		// For example, a stored row (box 5, kit 9) saved again as (box 7, kit 9) becomes (7, 9),
		// so the lookup below finds it and updates it instead of adding a second row for kit 9.
		sql += "kitmac=? AND boxmac!=0 AND boxmac!=?";
		args = new String[] { Long.toString(dev.kitMac), Long.toString(dev.boxMac) };
		db.update("tableIOTDevice", vals, sql, args);

		boolean isinsert = false;

		vals = new ContentValues();
		vals.put("boxmac", dev.boxMac);
		vals.put("kitmac", dev.kitMac);
		vals.put("user", dev.user);
		vals.put("password", dev.password);
		vals.put("ssid_name", dev.ssidName);
		vals.put("icon_no", dev.iconNo);
		vals.put("not_disturb", dev.notDisturb);
		vals.put("extra_flag", dev.flags);
		vals.put("video_stand_time", dev.videoStandTime);
		vals.put("last_doorbell_event_time", dev.lastDoorbellEventTime);
		vals.put("last_doorbell_event_msg", dev.lastDoorbellEventMsg);
		vals.put("last_smartplug_event_time", dev.lastSmartplugEventTime);
		vals.put("last_smartplug_event_msg", dev.lastSmartplugEventMsg);
		vals.put("last_event_serial_no", dev.lastEventSerialNo);

		// With both MACs non-zero, this matches the exact pair. Only the first row's uid is used,
		// and despite its name, isinsert being true selects the update path.
		CacheRecord[] existing = queryDevices(dev.boxMac, dev.kitMac);
		if (existing != null && existing.length > 0) {
			dev.uid = existing[0].uid;
			isinsert = true;
		}

		sql = "uid=?";
		if (isinsert) {
			args = new String[] { Integer.toString(dev.uid) };
			rc = db.update("tableIOTDevice", vals, sql, args);
		} else {
			// The empty null-column argument matters only for an empty ContentValues, which cannot
			// happen here because boxmac and kitmac are always put.
			rc = db.insert("tableIOTDevice", "", vals);
		}

		// Keeps the low 31 bits so the result is never negative: insert gives the new row id and
		// update gives the number of changed rows. A failed insert returns -1 from SQLite, and
		// this mask turns it into 2147483647.
		n = (int)(rc & 0x7FFFFFFFl);
		return n;
	}

	/**
	 * A record with uid 0 and both MACs set to -1 deletes every row. Otherwise the method deletes
	 * by uid after deviceExists confirms the row, and returns 0 without opening a writable
	 * database when no row matches.
	 */
	public int deleteDevice(CacheRecord dev) {
		if (dev == null) {
			return 0;
		}

		int n = -1;
		long rc = 0;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;
		boolean delall = false;

		delall = (dev.uid == 0) && (dev.boxMac == -1 && dev.kitMac == -1);

		if (delall == false) {
			if (deviceExists(dev) == false) {
				return 0;
			}
		}

		try {
			db = this.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return -1;
		}
		if (db == null || !db.isOpen()) {
			return -1;
		}

		sql = null;
		args = null;
		if (delall == false) {
			sql = "uid=?";
			args = new String[] { Integer.toString(dev.uid) };
		}

		// A null where clause with null args deletes every row in the table; a uid clause removes
		// at most one row.
		rc = db.delete("tableIOTDevice", sql, args);

		n = (int)(rc & 0x7FFFFFFFl);
		return n;
	}

	/*
	 * Box ssid cache
	 */

	void createBoxSsidTableLegacy(SQLiteDatabase db) {
		// This is the version 3 layout, used only by onUpgrade before the near SSID, cell id, GPS
		// and blob columns are added.
		String sql = "create table tableIOTBoxSSID("
				+ "	uid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    boxmac INTEGER DEFAULT 0, "
				+ "	box_ssid VARCHAR "
				+ ")";
		db.execSQL(sql);
	}

	void createBoxSsidTable(SQLiteDatabase db) {
		// This is the legacy layout plus every column added by upgrade steps 4, 5 and 7, with the
		// same names and defaults.
		String sql = "create table tableIOTBoxSSID("
				+ "	uid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    boxmac INTEGER DEFAULT 0, "
				+ "	box_ssid VARCHAR, "
				+ "	near_ssid_num INTEGER DEFAULT 0, "
				+ "	near_ssid01 VARCHAR, "
				+ "	near_ssid02 VARCHAR, "
				+ "	near_ssid03 VARCHAR, "
				+ "	near_ssid04 VARCHAR, "
				+ "	near_ssid05 VARCHAR, "
				+ "	near_ssid06 VARCHAR, "
				+ "	near_ssid07 VARCHAR, "
				+ "	near_ssid08 VARCHAR, "
				+ "	near_ssid09 VARCHAR, "
				+ "	near_ssid10 VARCHAR, "
				+ "	near_ssid11 VARCHAR, "
				+ "	near_ssid12 VARCHAR, "
				+ "	near_ssid13 VARCHAR, "
				+ "	near_ssid14 VARCHAR, "
				+ "	near_ssid15 VARCHAR, "
				+ "	near_ssid_updatetime_millisec INTEGER DEFAULT 0, "
				+ "	cell_id01 VARCHAR, "
				+ "	cell_id02 VARCHAR, "
				+ "	cell_id03 VARCHAR, "
				+ "	cell_id04 VARCHAR, "
				+ "	cell_id05 VARCHAR, "
				+ "	cell_id06 VARCHAR, "
				+ "	cell_id07 VARCHAR, "
				+ "	cell_id08 VARCHAR, "
				+ "	cell_id09 VARCHAR, "
				+ "	cell_id10 VARCHAR, "
				+ "	cell_id11 VARCHAR, "
				+ "	cell_id12 VARCHAR, "
				+ "	cell_id13 VARCHAR, "
				+ "	cell_id14 VARCHAR, "
				+ "	cell_id15 VARCHAR, "
				+ "	cell_id16 VARCHAR, "
				+ "	cell_id17 VARCHAR, "
				+ "	cell_id18 VARCHAR, "
				+ "	cell_id19 VARCHAR, "
				+ "	cell_id20 VARCHAR, "
				+ "	cell_id21 VARCHAR, "
				+ "	cell_id22 VARCHAR, "
				+ "	cell_id23 VARCHAR, "
				+ "	cell_id24 VARCHAR, "
				+ "	cell_id25 VARCHAR, "
				+ "	cell_id26 VARCHAR, "
				+ "	cell_id27 VARCHAR, "
				+ "	cell_id28 VARCHAR, "
				+ "	cell_id29 VARCHAR, "
				+ "	cell_id30 VARCHAR, "
				+ "   gps_longitude REAL DEFAULT 0.00,"
				+ "   gps_latitude REAL DEFAULT 0.00,"
				+ "   ba_mdevice BLOB "
				+ ")";
		db.execSQL(sql);
	}

	/**
	 * Replaces the whole table rather than merging. Every row is deleted first, then each non-null
	 * entry is inserted. A null array returns -1 and leaves the table untouched. An empty array
	 * clears the table and returns 0. Otherwise the result is the number of rows that were
	 * inserted successfully.
	 */
	public int saveBoxSsids(ReportData[] box_ssids) {
		if (box_ssids == null) {
			return -1;
		}

		int n = -1;
		long rc = 0;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;
		ContentValues vals = null;

		try {
			db = this.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return -1;
		}
		if (db == null || !db.isOpen()) {
			return -1;
		}

		// An empty where clause deletes every row. This runs before the length check, so an empty
		// array still clears the table.
		db.delete("tableIOTBoxSSID", "", null);
		if (box_ssids.length == 0) {
			return 0;
		}
		n = 0;

		for (int i = 0; i < box_ssids.length; ++i) {
			ReportData bs = box_ssids[i];
			if (bs == null) {
				continue;
			}
			vals = new ContentValues();
			// The uid is the array position plus one, so skipped null entries leave gaps. For
			// example, entries at positions 0 and 2 are stored with uid 1 and uid 3.
			vals.put("uid", (long) (i + 1));
			vals.put("boxmac", bs.boxMac);
			vals.put("box_ssid", bs.boxSsid);

			int nsnum = bs.nearSsidNum;
			// A count outside 0 to 15 is stored as 0 and is also reset in the caller's object. All
			// 15 near SSID columns are still written below, whatever the count is.
			if (nsnum < 0 || nsnum > 15) {
				nsnum = 0;
				bs.nearSsidNum = 0;
			}
			vals.put("near_ssid_num", nsnum);
			// each near ssid column holds the ssid followed by its extra entries, joined by ",,"
			String[] near_ssid_fields = new String[15];
			for (int k = 0; k < 15; ++k) {
				StringBuilder buf = new StringBuilder();
				// For example, SSID "A" with extras ["x", "", "y"] is stored as "A,,x,,y". Empty
				// or null extras are skipped, so getBoxSsids never receives an empty piece from
				// its split.
				buf.append(bs.nearSsids[k]);
				ArrayList<String> nvs = bs.nearSsidExtras.get(k);
				if (nvs != null && nvs.isEmpty() == false) {
					for (String cpm : nvs) {
						if (cpm == null || cpm.equals("")) {
							continue;
						}
						buf.append(",,");
						buf.append(cpm);
					}
				}
				near_ssid_fields[k] = buf.toString();
			}
			vals.put("near_ssid01", near_ssid_fields[0]);
			vals.put("near_ssid02", near_ssid_fields[1]);
			vals.put("near_ssid03", near_ssid_fields[2]);
			vals.put("near_ssid04", near_ssid_fields[3]);
			vals.put("near_ssid05", near_ssid_fields[4]);
			vals.put("near_ssid06", near_ssid_fields[5]);
			vals.put("near_ssid07", near_ssid_fields[6]);
			vals.put("near_ssid08", near_ssid_fields[7]);
			vals.put("near_ssid09", near_ssid_fields[8]);
			vals.put("near_ssid10", near_ssid_fields[9]);
			vals.put("near_ssid11", near_ssid_fields[10]);
			vals.put("near_ssid12", near_ssid_fields[11]);
			vals.put("near_ssid13", near_ssid_fields[12]);
			vals.put("near_ssid14", near_ssid_fields[13]);
			vals.put("near_ssid15", near_ssid_fields[14]);

			vals.put("near_ssid_updatetime_millisec", bs.nearSsidUpdateTimeMillis);
			// cell columns hold "prefix,id", or an empty string when no id is set
			String[] cell_id_fields = new String[30];
			for (int k = 0; k < 30; ++k) {
				// For example, prefix "p" with id 123 is stored as "p,123". An id of 0 is stored
				// as an empty string and its prefix is dropped, so the prefix reads back as "".
				if(bs.cellIds[k] == 0) {
					cell_id_fields[k] = "";
				} else {
					cell_id_fields[k] = bs.cellPrefixes[k] + "," + Long.toString(bs.cellIds[k]);
				}
			}
			vals.put("cell_id01", cell_id_fields[0]);
			vals.put("cell_id02", cell_id_fields[1]);
			vals.put("cell_id03", cell_id_fields[2]);
			vals.put("cell_id04", cell_id_fields[3]);
			vals.put("cell_id05", cell_id_fields[4]);
			vals.put("cell_id06", cell_id_fields[5]);
			vals.put("cell_id07", cell_id_fields[6]);
			vals.put("cell_id08", cell_id_fields[7]);
			vals.put("cell_id09", cell_id_fields[8]);
			vals.put("cell_id10", cell_id_fields[9]);
			vals.put("cell_id11", cell_id_fields[10]);
			vals.put("cell_id12", cell_id_fields[11]);
			vals.put("cell_id13", cell_id_fields[12]);
			vals.put("cell_id14", cell_id_fields[13]);
			vals.put("cell_id15", cell_id_fields[14]);

			vals.put("cell_id16", cell_id_fields[15]);
			vals.put("cell_id17", cell_id_fields[16]);
			vals.put("cell_id18", cell_id_fields[17]);
			vals.put("cell_id19", cell_id_fields[18]);
			vals.put("cell_id20", cell_id_fields[19]);
			vals.put("cell_id21", cell_id_fields[20]);
			vals.put("cell_id22", cell_id_fields[21]);
			vals.put("cell_id23", cell_id_fields[22]);
			vals.put("cell_id24", cell_id_fields[23]);
			vals.put("cell_id25", cell_id_fields[24]);
			vals.put("cell_id26", cell_id_fields[25]);
			vals.put("cell_id27", cell_id_fields[26]);
			vals.put("cell_id28", cell_id_fields[27]);
			vals.put("cell_id29", cell_id_fields[28]);
			vals.put("cell_id30", cell_id_fields[29]);

			vals.put("gps_longitude", bs.gpsLongitude);
			vals.put("gps_latitude", bs.gpsLatitude);
			// When the blob is null, the column is left out of the insert, so it is stored as
			// NULL.
			if(bs.mDeviceData != null) {
				vals.put("ba_mdevice", bs.mDeviceData);
			}

			rc = db.insert("tableIOTBoxSSID", "", vals);
			// insert returns -1 on failure, so only rows that were actually inserted are counted.
			if(rc > 0){
				n = n + 1;
			}
		}
		return n;
	}

	/**
	 * Reverses the encoding used by saveBoxSsids and returns one ReportData per row in cursor
	 * order. It returns null when the table is empty or the database cannot be opened.
	 */
	public ReportData[] getBoxSsids() {
		ReportData[] box_ssids = null;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;
		String cond = "";

		cond += "";

		try {
			db = this.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		if (db == null || !db.isOpen()) {
			return null;
		}
		sql = " SELECT uid,boxmac,box_ssid," +
				"    near_ssid_num," +
				"    near_ssid01, near_ssid02, near_ssid03," +
				"    near_ssid04, near_ssid05, near_ssid06," +
				"    near_ssid07, near_ssid08, near_ssid09," +
				"    near_ssid10, near_ssid11, near_ssid12," +
				"    near_ssid13, near_ssid14, near_ssid15," +
				"    near_ssid_updatetime_millisec," +
				"    cell_id01, cell_id02, cell_id03, cell_id04," +
				"    cell_id05, cell_id06, cell_id07, cell_id08," +
				"    cell_id09, cell_id10, cell_id11, cell_id12," +
				"    cell_id13, cell_id14, cell_id15, cell_id16," +
				"    cell_id17, cell_id18, cell_id19, cell_id20," +
				"    cell_id21, cell_id22, cell_id23, cell_id24," +
				"    cell_id25, cell_id26, cell_id27, cell_id28," +
				"    cell_id29, cell_id30," +
				"    gps_longitude, gps_latitude," +
				"    ba_mdevice " +
				" FROM tableIOTBoxSSID" +
				cond;
		Cursor cur = db.rawQuery(sql, args);

		int i = 0;
		int idx = 0;
		int n = 0;
		try {
			n = cur.getCount();
		} catch (SQLiteException e) {
			e.printStackTrace();
			n = 0;
		}
		if (n != 0) {
			box_ssids = new ReportData[n];
			cur.moveToFirst();
			for (i = 0; i < n; ++i) {
				ReportData rep = new ReportData();
				idx = 0;
				// The uid is read only to advance idx. The array index follows cursor order, not
				// the stored uid.
				cur.getInt(idx++);
				rep.boxMac = cur.getLong(idx++);
				rep.boxSsid = cur.getString(idx++);
				int nmacs = cur.getInt(idx++);
				rep.nearSsidNum = nmacs;
				// An out-of-range stored count is reported as 0, the same clamp that saveBoxSsids
				// applies.
				if (nmacs < 0 || nmacs > 15) {
					rep.nearSsidNum = 0;
				}
				for (int k = 0; k < 15; ++k) {
					String v = cur.getString(idx++);
					if (v == null || v.equals("")) {
						rep.nearSsids[k] = "";
						continue;
					}
					try {
						// Splitting "A,,x,,y" gives nearSsids[k]="A" and adds "x" and "y" to the
						// list returned by rep.nearSsidExtras.get(k). A value without ",," becomes
						// the SSID with no extras.
						String[] infos = v.split(",,");
						rep.nearSsids[k] = infos[0];
						ArrayList<String> extras = rep.nearSsidExtras.get(k);
						if (infos.length > 1) {
							for (int h = 1; h < infos.length; ++h) {
								if (infos[h] != null && infos[h].equals("") == false) {
									extras.add(infos[h]);
								}
							}
						}
					} catch (PatternSyntaxException e) {
						rep.nearSsids[k] = v;
					}
				}

				rep.nearSsidUpdateTimeMillis = cur.getLong(idx++);
				for (int k = 0; k < 30; ++k) {
					String v = cur.getString(idx++);
					if (v == null || v.equals("")) {
						rep.cellPrefixes[k] = "";
						rep.cellIds[k] = 0;
						continue;
					}
					try {
						// Splitting "p,123" gives prefix "p" and id 123. If the part after the
						// comma is not a number, the NumberFormatException is swallowed and
						// cellIds[k] is left as it was.
						String[] infos = v.split(",");
						rep.cellPrefixes[k] = infos[0];
						if (infos.length > 1) {
							try {
								rep.cellIds[k] = Long.parseLong(infos[1]);
							} catch (NumberFormatException e) {
							}
						}
					} catch (PatternSyntaxException e) {
						rep.cellPrefixes[k] = v;
						rep.cellIds[k] = 0;
					}
				}

				rep.gpsLongitude = cur.getDouble(idx++);
				rep.gpsLatitude = cur.getDouble(idx++);
				// getBlob returns null for a NULL column, matching the case where saveBoxSsids
				// left the blob out.
				rep.mDeviceData = cur.getBlob(idx++);
				box_ssids[i] = rep;
				cur.moveToNext();
			}
		}
		cur.close();

		return box_ssids;
	}

	/*
	 * External device cache
	 */
	void createExternalDeviceTable(SQLiteDatabase db) {
		// uuid is UNIQUE, so inserting a second row with an existing uuid fails, and insert
		// reports that failure as -1.
		String sql = "create table tableIOTDeviceExternal("
				+ "	uid INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,"
				+ "    externalip VARCHAR,"
				+ "    externalport INTEGER DEFAULT 0, "
				+ "	name VARCHAR, "
				+ "	password VARCHAR,"
				+ "    icon_no INTEGER DEFAULT 0,"
				+ "    is_auto_login INTEGER DEFAULT 0,"
				+ "    uuid INTEGER UNIQUE,"
				+ "    extra_flag INTEGER DEFAULT 0 "
				+ ")";
		db.execSQL(sql);
	}

	/**
	 * Returns every stored external device in cursor order, or null when the table is empty or the
	 * database cannot be opened.
	 */
	public DeviceInfo[] getExternalDevices() {
		DeviceInfo[] devs = null;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;
		String cond = "";

		cond += "";

		try {
			db = this.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		if (db == null || !db.isOpen()) {
			return null;
		}
		sql = " SELECT uid,externalip,externalport,name,password,icon_no,is_auto_login,uuid,extra_flag"
				+ "  FROM tableIOTDeviceExternal"
				+ cond;
		Cursor cur = db.rawQuery(sql, args);

		int i = 0;
		int idx = 0;
		int n = 0;
		try {
			n = cur.getCount();
		} catch (SQLiteException e) {
			e.printStackTrace();
			n = 0;
		}
		if (n != 0) {
			devs = new DeviceInfo[n];
			cur.moveToFirst();
			for (i = 0; i < n; ++i) {
				DeviceInfo dev = new DeviceInfo();
				idx = 0;
				dev.uid = cur.getInt(idx++);
				dev.ip = cur.getString(idx++);
				dev.port = cur.getInt(idx++);
				dev.name = cur.getString(idx++);
				dev.password = cur.getString(idx++);
				dev.iconNo = cur.getInt(idx++);
				dev.autoLogin = cur.getInt(idx++);
				dev.uuid = cur.getLong(idx++);
				dev.extraFlag = cur.getInt(idx++);
				devs[i] = dev;
				cur.moveToNext();
			}
		}
		cur.close();

		return devs;
	}

	/**
	 * The ip is bound as a LIKE pattern. Without % or _ it matches the whole stored string, and
	 * SQLite's LIKE ignores ASCII case. The method returns the uid of the first matching row, or
	 * -1 when there is no match, the input is empty, or the database cannot be opened.
	 */
	public int findExternalDeviceUid(String ipp) {
		if (ipp == null || ipp.equals("")) {
			return -1;
		}

		int n = -1;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;

		try {
			db = this.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return n;
		}
		if (db == null || !db.isOpen()) {
			return n;
		}

		sql = " SELECT uid  FROM tableIOTDeviceExternal WHERE externalip LIKE ?";
		args = new String[] { ipp };

		Cursor cur = db.rawQuery(sql, args);
		int count = cur.getCount();
		if (count != 0) {
			cur.moveToFirst();
			n = cur.getInt(0);
		}
		cur.close();
		return n;
	}

	/**
	 * Requires a non-empty ip and a positive port. The result is the new row id after an insert or
	 * the number of changed rows after an update, masked to a non-negative int.
	 */
	public int saveExternalDevice(DeviceInfo v) {
		if (v == null || v.ip.equals("") || v.port <= 0) {
			return -1;
		}

		int n = -1;
		long rc = 0;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;
		ContentValues vals = null;

		try {
			db = this.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return -1;
		}
		if (db == null || !db.isOpen()) {
			return -1;
		}

		vals = new ContentValues();
		vals.put("externalip", v.ip);
		vals.put("externalport", v.port);
		vals.put("name", v.name);
		vals.put("password", v.password);
		vals.put("icon_no", v.iconNo);
		vals.put("is_auto_login", v.autoLogin);
		vals.put("uuid", v.uuid);
		vals.put("extra_flag", v.extraFlag);

		// A negative uid is replaced by the uid found for this ip, and that value is written back
		// into v. A uid of 0 or more supplied by the caller is used for an update directly, and if
		// no row has that uid the update changes nothing and returns 0.
		if (v.uid < 0) {
			v.uid = findExternalDeviceUid(v.ip);
		}
		if (v.uid == -1) {
			sql = null;
			args = null;
			rc = db.insert("tableIOTDeviceExternal", "", vals);
		} else {
			sql = "uid=?";
			args = new String[] { Integer.toString(v.uid) };
			rc = db.update("tableIOTDeviceExternal", vals, sql, args);
		}
		n = (int)(rc & 0x7FFFFFFFl);
		return n;
	}

	/**
	 * A null argument deletes every external device. Otherwise the row is found by uid, or by ip
	 * when the uid is negative, and the method returns 0 when no row matches.
	 */
	public int deleteExternalDevice(DeviceInfo v) {
		boolean delall = false;
		if (v != null) {
			if (v.uid < 0) {
				v.uid = findExternalDeviceUid(v.ip);
			}
			if (v.uid == -1) {
				return 0;
			}
		} else {
			delall = true;
		}

		int n = -1;
		long rc = 0;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;

		try {
			db = this.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return n;
		}
		if (db == null || !db.isOpen()) {
			return n;
		}

		if (delall) {
			sql = null;
			args = new String[] { };
		} else {
			sql = "uid=?";
			args = new String[] { Integer.toString(v.uid) };
		}

		rc = db.delete("tableIOTDeviceExternal", sql, args);
		n = (int)(rc & 0x7FFFFFFFl);
		return n;
	}

	/*
	 * Camera cache
	 */

	void createAvailableCameraTableLegacy(SQLiteDatabase db) {
		// This is the version 6 layout with cam_id only; case 8 of onUpgrade adds the other two
		// columns.
		String sql = "create table tableAvailableCamera("
				+ "	uid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    cam_id INTEGER UNIQUE "
				+ ")";
		db.execSQL(sql);
	}

	void createAvailableCameraTable(SQLiteDatabase db) {
		String sql = "create table tableAvailableCamera("
				+ "	uid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    cam_id INTEGER UNIQUE, "
				+ "	camhi_uid VARCHAR, "
				+ "	company_id INTEGER DEFAULT 0 "
				+ ")";
		db.execSQL(sql);
	}

	/**
	 * Stores only the cam id. If the camera is already stored, saveCamera finds nothing to change
	 * and returns -1.
	 */
	public int addCamera(long camid) {
		return saveCamera(camid, "", 0);
	}

	/**
	 * A camid of 0 is rejected. An empty camhi_uid or a company_id of 0 means "not given" and is
	 * not written, so an update never clears those fields. The result is the new row id on insert,
	 * the changed-row count on update, or -1 when the camera exists and there is nothing new to
	 * save. The method closes the database before returning, so the next call opens it again.
	 */
	public int saveCamera(long camid, String camhi_uid, int company_id) {
		if (camid == 0) {
			return -1;
		}

		int n = -1;
		long rc = 0;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;
		ContentValues vals = null;

		try {
			db = this.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return -1;
		}
		if (db == null || !db.isOpen()) {
			return -1;
		}

		boolean update = false;
		vals = new ContentValues();
		vals.put("cam_id", camid);
		if (camhi_uid != null && !camhi_uid.equals("")) {
			vals.put("camhi_uid", camhi_uid);
			update = true;
		}
		if (company_id != 0) {
			vals.put("company_id", company_id);
			update = true;
		}

		// The lookup opens the readable database before the insert or update below runs on the
		// writable handle obtained above.
		n = findCameraUid(camid);
		if (n == -1) {
			sql = null;
			args = null;
			rc = db.insert("tableAvailableCamera", "", vals);
			n = (int)(rc & 0x7FFFFFFFl);
		} else if (update == true) {
			sql = "uid=?";
			args = new String[] { Integer.toString(n) };
			rc = db.update("tableAvailableCamera", vals, sql, args);
			n = (int)(rc & 0x7FFFFFFFl);
		} else {
			// camera already stored and nothing to change
			n = -1;
		}
		db.close();
		return n;
	}


	/**
	 * A camid of -1 deletes every camera row. Otherwise the method returns 0 when the cam id is
	 * not stored, and the deleted-row count when it is.
	 */
	public int deleteCamera(long camid) {
		boolean delall = false;
		int n = -1;

		if (camid == -1) {
			delall = true;
		}

		if (delall == false) {
			n = findCameraUid(camid);
			if (n < 0) {
				return 0;
			}
		}

		long rc = 0;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;

		try {
			db = this.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return -1;
		}
		if (db == null || !db.isOpen()) {
			return -1;
		}

		sql = null;
		args = null;
		if (delall == false) {
			sql = "uid=?";
			args = new String[] { Integer.toString(n) };
		}

		rc = db.delete("tableAvailableCamera", sql, args);
		n = (int)(rc & 0x7FFFFFFFl);
		return n;
	}

	/**
	 * cam_id is UNIQUE, so at most one row matches. The method returns null when there is no row,
	 * and a NULL camhi_uid is returned as "".
	 */
	public AvailableCamera getCameraByCamId(long camid) {
		AvailableCamera v = null;
		int n = -1;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;

		try {
			db = this.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		if (db == null || !db.isOpen()) {
			return null;
		}

		sql = " SELECT uid,cam_id,camhi_uid,company_id " +
			    " FROM tableAvailableCamera" +
				" WHERE cam_id = ?";
		args = new String[] { Long.toString(camid) };

		Cursor cur = db.rawQuery(sql, args);
		n = 0;
		try {
			n = cur.getCount();
		} catch (SQLiteException e) {
			e.printStackTrace();
			n = 0;
		} catch (IllegalStateException e){
			e.printStackTrace();
			n = 0;
		}
		if (n != 0) {
			cur.moveToFirst();
			n = 0;
			v = new AvailableCamera();
			cur.getInt(n++);
			v.camId = cur.getLong(n++);
			v.hiUid = cur.getString(n++);
			if(v.hiUid == null){
				v.hiUid = "";
			}
			v.companyId = cur.getInt(n++);
		}
		cur.close();
		return v;
	}

	/**
	 * camhi_uid is not unique, so when several rows share a value, only the first row in cursor
	 * order is returned. It returns null when nothing matches.
	 */
	public AvailableCamera getCameraByHiUid(String hi_uid) {
		AvailableCamera v = null;
		int n = -1;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;

		try {
			db = this.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		if (db == null || !db.isOpen()) {
			return null;
		}

		sql = " SELECT uid,cam_id,camhi_uid,company_id " +
				" FROM tableAvailableCamera" +
				" WHERE camhi_uid = ?";
		args = new String[] { hi_uid };

		Cursor cur = db.rawQuery(sql, args);
		n = 0;
		try {
			n = cur.getCount();
		} catch (SQLiteException e) {
			e.printStackTrace();
			n = 0;
		} catch (IllegalStateException e){
			e.printStackTrace();
			n = 0;
		}
		if (n != 0) {
			cur.moveToFirst();
			n = 0;
			v = new AvailableCamera();
			cur.getInt(n++);
			v.camId = cur.getLong(n++);
			v.hiUid = cur.getString(n++);
			if(v.hiUid == null){
				v.hiUid = "";
			}
			v.companyId = cur.getInt(n++);
		}
		cur.close();
		return v;
	}

	/**
	 * A camid of 0 is never looked up and gives -1, the same value returned when the camera is not
	 * stored.
	 */
	public int findCameraUid(long camid) {
		if (camid == 0) {
			return -1;
		}

		int n = -1;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;

		try {
			db = this.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return n;
		}
		if (db == null || !db.isOpen()) {
			return n;
		}

		sql = " SELECT uid  FROM tableAvailableCamera WHERE cam_id = ?";
		args = new String[] { Long.toString(camid) };

		Cursor cur = db.rawQuery(sql, args);
		int count = 0;
		try {
			count = cur.getCount();
		} catch (IllegalStateException e){
			e.printStackTrace();
			count = 0;
		}
		if (count != 0) {
			cur.moveToFirst();
			n = cur.getInt(0);
		}
		cur.close();
		return n;
	}

	/*
	 * Right info cache
	 */
	void createRightInfoTable(SQLiteDatabase db){
		// This table is created both by onCreate and by the version 10 upgrade step, so its layout
		// must be changed in one place only.
		String sql = "create table tableRightInfo("
				+ "	uid INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL,"
				+ "    strIdentify VARCHAR,"
				+ "    enable_type INTEGER DEFAULT 0,"
				+ "    enable_area INTEGER DEFAULT 0,"
				+ "    disarm_number INTEGER DEFAULT 0 "
				+ ")";
		db.execSQL(sql);
	}

	/**
	 * Returns every right info row in cursor order, or null when the table is empty or the
	 * database cannot be opened.
	 */
	public SessionInfo[] getRightInfos(){
		SessionInfo[] infos = null;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;
		String cond = "";

		cond += "";

		try {
			db = this.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		if (db == null || !db.isOpen()) {
			return null;
		}
		sql = " SELECT uid,strIdentify,enable_type,enable_area,disarm_number"
				+ "  FROM tableRightInfo"
				+ cond;
		Cursor cur = db.rawQuery(sql, args);

		int i = 0;
		int idx = 0;
		int n = 0;
		try {
			n = cur.getCount();
		} catch (SQLiteException e) {
			e.printStackTrace();
			n = 0;
		}
		if (n != 0) {
			infos = new SessionInfo[n];
			cur.moveToFirst();
			for (i = 0; i < n; ++i) {
				SessionInfo dev = new SessionInfo();
				idx = 0;
				dev.uid = cur.getInt(idx++);
				dev.identify = cur.getString(idx++);
				dev.enableType = cur.getInt(idx++);
				dev.enableArea = cur.getInt(idx++);
				dev.disarmNumber = cur.getInt(idx++);
				infos[i] = dev;
				cur.moveToNext();
			}
		}
		cur.close();

		return infos;
	}

	/**
	 * A uid of -1 inserts a new row, and the new row id is returned. Any other uid updates that
	 * row and returns the number of changed rows, which is 0 if no row has that uid.
	 */
	public int saveRightInfo(SessionInfo v){
		long rc = 0;
		int n = -1;
		SQLiteDatabase db = null;

		if(v == null){
			return n;
		}

		try {
			db = this.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return n;
		}
		if (db == null || !db.isOpen()) {
			return n;
		}

		String[] args = null;
		args = new String[] {
				Integer.toString(v.uid)
		};
		ContentValues vals = null;
		vals = new ContentValues();
		vals.put("strIdentify", v.identify);
		vals.put("enable_type", v.enableType);
		vals.put("enable_area", v.enableArea);
		vals.put("disarm_number", v.disarmNumber);
		if (v.uid == -1) {
			rc = db.insert("tableRightInfo", "", vals);
		} else {
			rc = db.update("tableRightInfo", vals, "uid=?", args);
		}
		n = (int)(rc & 0x7FFFFFFFl);
		return n;
	}

	/**
	 * A uid of 0 together with identify "0" deletes every row. Otherwise only the row with v.uid
	 * is deleted, and the result is the deleted-row count, so 0 means no row matched.
	 */
	public int deleteRightInfo(SessionInfo v){
		if(v == null){
			return 0;
		}
		boolean delall = false;
		if(v.uid == 0 && v.identify.equals("0")){
			delall = true;
		}
		int n = -1;
		long rc = 0;
		SQLiteDatabase db = null;
		String sql = "";
		String[] args = null;

		try {
			db = this.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return n;
		}
		if (db == null || !db.isOpen()) {
			return n;
		}

		if (delall) {
			sql = null;
			args = null;
		} else {
			sql = "uid=?";
			args = new String[] { Integer.toString(v.uid) };
		}

		rc = db.delete("tableRightInfo", sql, args);
		n = (int)(rc & 0x7FFFFFFFl);
		return n;
	}
}
