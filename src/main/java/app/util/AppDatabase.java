/*
 * Keeps the app's camera, device-pack, trigger, user-phone and sensor-history records in one
 * SQLite database, building the current schema on first use and walking older stored versions
 * forward one step at a time. Most record kinds have a nested holder class whose public fields map
 * column for column onto one table. The save methods first look up an existing row by a key
 * particular to that kind, then update that row by uid or insert a new one, copying any found uid
 * back into the passed object. Delete methods resolve a missing row id through the same lookups
 * before deleting by uid, and the array queries return null rather than an empty array when no row
 * matches.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.util.ArrayList;

// Local SQLite store for cameras, device packs, triggers, user phones and sensor history.
public class AppDatabase extends SQLiteOpenHelper {
	
	/**
	 * One row of tableCameraHiCam. saveCameraHiCam fills rowId only when it finds an existing row
	 * for kitMac, so -1 means the object is not yet matched to a stored row.
	 */
	public static class CameraHiCam
	{
		public long rowId = -1;
		/**
		 * Lookup key for this table: saveCameraHiCam and findCameraHiCamByKitMac both search on
		 * it.
		 */
		public long kitMac = 0;
		public int source = 0;
		public int isHd = 0;
		public String hicamId = "";
		public int invPtz = 0;
		public int isNotify = 0;
		public int cameraType = 0;
		public int cameraAuth = 0;
	}
	
	/**
	 * One row of tableCameraHiCamLocal. saveCamera keys it by hicamId and deleteCamera by hicamId
	 * or kitMac, and every reader here replaces null text columns with "", so the String fields
	 * are non-null after a read.
	 */
	public static class Camera2 implements Serializable
	{
		/**
		 * Stays -1 until a lookup matches a stored row; saveCamera and deleteCamera write the
		 * found uid here.
		 */
		public long rowId = -1;
		public String hicamId = "";
		public long kitMac;
		public int idSource;
		public String user = "";
		public String password = "";
		public String nickname = "";
		public int isHd = 0;
		public int isNotify = 0;
		public int invPtz = 0;
		public int cameraType = 0;
		public int cameraAuth = 0;
		public int localType = 0;
		public int isNotifyGuest = 0;
		public int isPlaybackGuest = 0;
		public String datetime = "";
	}

	/**
	 * One row of tableSBIR01. saveTrigger and single-row deletes find the row by userPhone,
	 * dataType and createTimeMs, and rowId -1 means no row has been matched yet.
	 */
	public static class Trigger implements Serializable {
		public long rowId = -1;
		public String userPhone = "";

		/**
		 * query01Timers filters on this only when it is 0 or 1, and deleteTrigger removes a single
		 * row only for 1, otherwise every row of the phone.
		 */
		public int dataType = 0;

		public String content = "";

		public int triggerType = 0;
		public String chronoDate = "";

		public long devBoxMac = 0;
		public long devMac = 0;
		public int devId = 0;
		public String devName = "";
		public int devCond = 0;
		public int delayTime = 0;

		/**
		 * Part of the lookup key; 0 makes query01Timers skip the creation-time condition, so a
		 * trigger saved with 0 matches the first stored trigger of the same phone and type.
		 */
		public long createTimeMs = 0;

		/**
		 * Copies every field of t, rowId included; the String fields end up referring to the same
		 * immutable instances as t.
		 */
		public void copyFrom(Trigger t) {
			rowId = t.rowId;
			userPhone = t.userPhone;
			dataType = t.dataType;
			content = t.content;
			triggerType = t.triggerType;
			chronoDate = t.chronoDate;
			devBoxMac = t.devBoxMac;
			devMac = t.devMac;
			devId = t.devId;
			devName = t.devName;
			devCond = t.devCond;
			delayTime = t.delayTime;
			createTimeMs = t.createTimeMs;
		}

	}

	/**
	 * One row of tableUserPhone, found by its phone text in saveUserPhone and deleteUserPhone.
	 */
	public static class UserPhone {
		public long rowId = -1;
		public String phone = "";
		public String nickname = "";
	}

	/**
	 * One row of tableDevicePack. saveDevicePack and deleteDevicePack find it by boxMac, kitMac
	 * and, when they are non-negative, the two group codes.
	 */
	public static class DevicePack
	{
		public long rowId = -1;
		public long boxMac = 0;
		public long kitMac = 0;
		public long timerLastUpdate = 0;
		public long timerUserDefine = 0;
		public int groupCode1 = 0;
		public int groupCode2 = 0;
		public int position = 0;
		public int deviceType = 0;
		public int deviceId = 0;
		public String name = "";
		public int iconNo = 0;

		/**
		 * Compares every stored field except rowId, with a null-safe comparison for name, so a
		 * caller's copy that was never read from the table still counts as the same;
		 * saveDevicePack uses this to skip a write that would change nothing.
		 */
		public boolean isSameAs(DevicePack dp)
		{
			if (boxMac != dp.boxMac)
				return false;
			if (kitMac != dp.kitMac)
				return false;
			if (timerLastUpdate != dp.timerLastUpdate)
				return false;
			if (timerUserDefine != dp.timerUserDefine)
				return false;
			if (groupCode1 != dp.groupCode1)
				return false;
			if (groupCode2 != dp.groupCode2)
				return false;
			if (position != dp.position)
				return false;
			if (deviceType != dp.deviceType)
				return false;
			if (deviceId != dp.deviceId)
				return false;
			if (name == null ? dp.name != null : !name.equals(dp.name))
				return false;
			if (iconNo != dp.iconNo)
				return false;
			return true;
		}
	
	}
	
	/**
	 * One row of tableHgboxwaSensorHistory. A row whose message is "index" is keyed by accId and
	 * message and is kept by deleteSensorHistory; other rows are keyed by accId and timeSec.
	 */
	public static class SensorHistory
	{
		public long rowId = -1;
		public String accId = "";
		public String time = "";
		public long timeSec = 0;
		public String action = "";
		public String message = "";
		public String event = "";
	}
	
	public AppDatabase(Context context)
	{
		// SQLiteOpenHelper compares version 16 with the stored version on the first
		// getReadableDatabase or getWritableDatabase call and then runs onCreate or onUpgrade.
		this(context, "dbIOTDeviceLocal", null, 16);
	}
	
	/**
	 * Lets callers choose the file name, cursor factory and version; the upgrade steps below cover
	 * stored versions 1 through 15.
	 */
	public AppDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}
	
	@Override
    public synchronized void close()
	{
		super.close();
	}
	
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
	}
	
	/**
	 * A new database gets the current layout of every table directly and skips all upgrade steps,
	 * so each create method here must produce the same columns that the upgrade path ends with.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createCameraHiCamTable(db);
		createDevicePackTable(db);
		createCameraLocalTable(db);
		createAccTable(db);
		createTriggerTable(db);
		createUserPhoneTable(db);
		createSensorHistoryTable(db);
	}
	
	/**
	 * No case ends in break until 15, so starting at the stored version every later step runs in
	 * order. For example, a database at version 13 gets camera_type and camera_auth on both camera
	 * tables, then the four version-14 columns, then the sensor history table. Cases 2 and 3
	 * create narrower early tables that the later ALTER steps widen to the current columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		switch(oldVersion)
		{
		case 1:
			db.execSQL("ALTER TABLE tableCameraHiCam ADD hicam_id VARCHAR;");
		case 2:
			createLegacyDevicePackTable(db);
		case 3:
			createLegacyCameraLocalTable(db);
		case 4:
			db.execSQL("ALTER TABLE tableCameraHiCamLocal ADD is_notify INTEGER DEFAULT 0;");
		case 5:
			createAccTable(db);
		case 6:
			createTriggerTable(db);
		case 7:
			createUserPhoneTable(db);
		case 8:
			db.execSQL("ALTER TABLE tableCameraHiCamLocal ADD kitmac INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableCameraHiCamLocal ADD id_source INTEGER DEFAULT 0;");
		case 9:
			db.execSQL("ALTER TABLE tableCameraHiCamLocal ADD inv_ptz INTEGER DEFAULT 0;");
		case 10:
			db.execSQL("ALTER TABLE tableCameraHiCam ADD inv_ptz INTEGER DEFAULT 0;");
		case 11:
			db.execSQL("ALTER TABLE tableCameraHiCam ADD is_notify INTEGER DEFAULT 0;");
		case 12:
			db.execSQL("ALTER TABLE tableDevicePack ADD group_code_01 INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableDevicePack ADD group_code_02 INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableDevicePack ADD position INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableDevicePack ADD device_type INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableDevicePack ADD device_id INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableDevicePack ADD name VARCHAR;");
			db.execSQL("ALTER TABLE tableDevicePack ADD icon_no INTEGER DEFAULT 0;");
		case 13:
			db.execSQL("ALTER TABLE tableCameraHiCam ADD camera_type INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableCameraHiCam ADD camera_auth INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableCameraHiCamLocal ADD camera_type INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableCameraHiCamLocal ADD camera_auth INTEGER DEFAULT 0;");
		case 14:
			db.execSQL("ALTER TABLE tableCameraHiCamLocal ADD local_type INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableCameraHiCamLocal ADD is_notify_guest INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableCameraHiCamLocal ADD is_playback_guest INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE tableCameraHiCamLocal ADD datetime VARCHAR;");
		case 15:
			createSensorHistoryTable(db);
			break;
		// Stored versions outside 1 to 15 cause no change.
		default:
			break;
		}
	}
	
	
	/**
	 * Current tableCameraHiCam layout, matching the columns saveCameraHiCam writes and
	 * findCameraHiCamByKitMac reads; uid is the key that updates target.
	 */
	void createCameraHiCamTable(SQLiteDatabase db)
	{
		String sql = "create table tableCameraHiCam("
				+ "\tuid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    kitmac INTEGER DEFAULT 0,"
				+ "    source INTEGER DEFAULT 0,"
				+ "    is_hd INTEGER DEFAULT 0,"
				+ "    hicam_id VARCHAR,"
				+ "   inv_ptz INTEGER DEFAULT 0,"
				+ "    is_notify INTEGER DEFAULT 0,"
				+ "    camera_type INTEGER DEFAULT 0,"
				+ "    camera_auth INTEGER DEFAULT 0 )";
		db.execSQL(sql);
	}

	/**
	 * Sets camera_auth to 0 on every local camera row with this local type and returns how many
	 * rows changed.
	 */
	public int resetCameraAuth(int localType) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("camera_auth", 0);
		// The mask clears only the sign bit, so a non-negative count passes through unchanged.
		return 0x7FFFFFFF&db.update("tableCameraHiCamLocal", cv, "local_type=?", new String[] {Integer.toString(localType)});
	}

	/**
	 * Upserts by hicamId. A blank id makes findCameraByHicamId return a Camera2 with rowId -1, so
	 * that case always inserts. The result is the new row id after an insert but the update count
	 * (0 or 1, since uid is the key) after an update, so callers cannot tell the two apart by
	 * value.
	 */
	public int saveCamera(Camera2 camera2) {
		if (camera2 == null)
			return -1;
		int idx = -1;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("hicam_id", camera2.hicamId);
		cv.put("kitmac", camera2.kitMac);
		cv.put("id_source", camera2.idSource);
		cv.put("user", camera2.user);
		cv.put("password", camera2.password);
		cv.put("nickname", camera2.nickname);
		cv.put("is_hd", camera2.isHd);
		cv.put("is_notify", camera2.isNotify);
		cv.put("inv_ptz", camera2.invPtz);
		cv.put("camera_type", camera2.cameraType);
		cv.put("camera_auth", camera2.cameraAuth);
		cv.put("local_type", camera2.localType);
		cv.put("is_notify_guest", camera2.isNotifyGuest);
		cv.put("is_playback_guest", camera2.isPlaybackGuest);
		cv.put("datetime", camera2.datetime);
		boolean updateFlag = false;
		// A stored match turns the write into an update of that uid and records the uid in
		// camera2.
		Camera2 oldCamera = findCameraByHicamId(camera2.hicamId);
		if (oldCamera != null)
		{
			if (oldCamera.rowId != -1)
			{
				updateFlag = true;
				camera2.rowId = oldCamera.rowId;
			}
		}
		if (updateFlag)
			idx = db.update("tableCameraHiCamLocal", cv, "uid=?", new String[] {Long.toString(camera2.rowId)});
		else
			idx = (int)db.insert("tableCameraHiCamLocal", "", cv);
		// 0x7FFFFFFF clears only the sign bit: a normal id or count is unchanged, while an
		// insert's failure value of -1 becomes 2147483647.
		return idx & 0x7FFFFFFF;
	}

    /**
     * Returns the number of rows deleted, or 0 when the input is rejected or nothing matches.
     */
    public int deleteCamera(Camera2 camera2) {
        if (camera2 == null)
            return 0;

        // Without a kit mac, delete every camera of the given local type.
        if (camera2.kitMac == -1) {
            // A negative local type is refused here, so this path never deletes across all types.
            if (camera2.localType < 0)
                return 0;

            SQLiteDatabase db = getWritableDatabase();
            return 0x7FFFFFFF&db.delete("tableCameraHiCamLocal", "local_type=?", new String[] {Integer.toString(camera2.localType)});
        }

        // Resolves the uid when it is not known; a non-empty hicamId takes precedence over kitMac
        // as the lookup key.
        if (camera2.rowId < 0) {
            Camera2 oldCamera = null;
		    if (!camera2.hicamId.equals(""))
                oldCamera = findCameraByHicamId(camera2.hicamId);
            else
                oldCamera = findCameraByKitMac(camera2.kitMac);
            if ((oldCamera != null) && (oldCamera.rowId != -1)) {
                // A non-negative localType acts as a guard: a found row with a different local
                // type makes the method return 0 without deleting, so a camera stored under one
                // type is not removed through another.
                if (camera2.localType >= 0) {
                    if (camera2.localType != oldCamera.localType)
                        return 0;
                }

                camera2.rowId = oldCamera.rowId;
            }
        }

        // rowId is still -1 here when the lookup found no row.
        if (camera2.rowId == -1)
            return 0;

        SQLiteDatabase db = getWritableDatabase();
        return 0x7FFFFFFF&db.delete("tableCameraHiCamLocal", "uid=?",
                new String[] {Long.toString(camera2.rowId)});
    }
	
	/**
	 * Upserts into tableCameraHiCam keyed by kitMac, so it never adds a second row for a kit mac
	 * that already has one. The result follows the same insert-id versus update-count rule as
	 * saveCamera.
	 */
	public int saveCameraHiCam(CameraHiCam camera)
	{
		if (camera == null)
			return -1;
		int idx = -1;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("kitmac", camera.kitMac);
		cv.put("source", camera.source);
		cv.put("is_hd", camera.isHd);
		cv.put("hicam_id", camera.hicamId);
		cv.put("inv_ptz", camera.invPtz);
		cv.put("is_notify", camera.isNotify);
		cv.put("camera_type", camera.cameraType);
		cv.put("camera_auth", camera.cameraAuth);
		boolean updateFlag = false;
		CameraHiCam oldCamera = findCameraHiCamByKitMac(camera.kitMac);
		if (oldCamera != null)
		{
			if (oldCamera.rowId != -1)
			{
				updateFlag = true;
				camera.rowId = oldCamera.rowId;
			}
		}
		if (updateFlag)
			idx = db.update("tableCameraHiCam", cv, "uid=?", new String[] {Long.toString(camera.rowId)});
		else
			idx = (int)db.insert("tableCameraHiCam", "", cv);
		return idx&0x7FFFFFFF;
	}

	/**
	 * Version-3 layout of tableCameraHiCamLocal, used only by onUpgrade. Later steps add
	 * is_notify, kitmac, id_source, inv_ptz, camera_type, camera_auth and the version-14 columns,
	 * giving the same columns as createCameraLocalTable in a different order, which the readers
	 * tolerate because every query names its columns.
	 */
	void createLegacyCameraLocalTable(SQLiteDatabase db)
	{
		String sql = "create table tableCameraHiCamLocal("
				+ "\tuid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    hicam_id VARCHAR,"
				+ "   user VARCHAR,"
				+ "   password VARCHAR,"
				+ "   nickname VARCHAR,"
				+ "   is_hd INTEGER DEFAULT 0 )";
		db.execSQL(sql);
	}
	/**
	 * Full current layout used by onCreate. A new column needs adding here, an ALTER step in
	 * onUpgrade with a version bump, and entries in saveCamera and the column lists of the three
	 * Camera2 readers.
	 */
	void createCameraLocalTable(SQLiteDatabase db)
	{
		String sql = "create table tableCameraHiCamLocal("
				+ "\tuid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    hicam_id VARCHAR,"
				+ "   kitmac INTEGER DEFAULT 0,"
				+ "    id_source INTEGER DEFAULT 0,"
				+ "    user VARCHAR,"
				+ "   password VARCHAR,"
				+ "   nickname VARCHAR,"
				+ "   is_hd INTEGER DEFAULT 0,"
				+ "    is_notify INTEGER DEFAULT 0,"
				+ "    inv_ptz INTEGER DEFAULT 0,"
				+ "    camera_type INTEGER DEFAULT 0,"
				+ "    camera_auth INTEGER DEFAULT 0,"
				+ "    local_type INTEGER DEFAULT 0,"
				+ "    is_notify_guest INTEGER DEFAULT 0,"
				+ "    is_playback_guest INTEGER DEFAULT 0,"
				+ "    datetime VARCHAR )";
		db.execSQL(sql);
	}

	/**
	 * Current layout for new databases; the upgrade path reaches the same columns through
	 * createLegacyDevicePackTable plus the version-12 ALTER statements.
	 */
	void createDevicePackTable(SQLiteDatabase db)
	{
		String sql = "create table tableDevicePack("
					+ "\tuid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "    boxmac INTEGER DEFAULT 0,"
					+ "    kitmac INTEGER DEFAULT 0,"
					+ "    timer_last_update INTEGER DEFAULT 0,"
					+ "    timer_user_define INTEGER DEFAULT 0,"
					+ "    group_code_01 INTEGER DEFAULT 0,"
					+ "    group_code_02 INTEGER DEFAULT 0,"
					+ "    position INTEGER DEFAULT 0,"
					+ "    device_type INTEGER DEFAULT 0,"
					+ "    device_id INTEGER DEFAULT 0,"
					+ "    name VARCHAR,"
					+ "    icon_no INTEGER DEFAULT 0 )";
		db.execSQL(sql);
	}

	/**
	 * Version-2 layout holding only the mac and timer columns, used only when upgrading.
	 */
	void createLegacyDevicePackTable(SQLiteDatabase db)
	{
		String sql = "create table tableDevicePack("
				+ "\tuid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    boxmac INTEGER DEFAULT 0,"
				+ "    kitmac INTEGER DEFAULT 0,"
				+ "    timer_last_update INTEGER DEFAULT 0,"
				+ "    timer_user_define INTEGER DEFAULT 0 )";
		db.execSQL(sql);
	}

	/**
	 * Upserts keyed by boxMac, kitMac and the two group codes; a negative group code drops that
	 * condition from the lookup. For example, groupCode1 = -1 matches the first row for that box
	 * and kit whatever its group codes, and the update then stores -1 in group_code_01. A null
	 * pack or an identical stored row returns -1, unmasked, without writing; otherwise the result
	 * is an update count or new row id.
	 */
	public int saveDevicePack(DevicePack devicePack)
	{
		if (devicePack == null)
			return -1;
		int idx = -1;

		DevicePack oldDevicePack = findDevicePack(devicePack.boxMac, devicePack.kitMac, devicePack.groupCode1, devicePack.groupCode2);
		boolean updateFlag = false;
		if (oldDevicePack != null)
		{
			if (oldDevicePack.rowId != -1)
				updateFlag = true;
			else
				updateFlag = false;
		}
		else
			updateFlag = false;
		
		if (updateFlag) {
			// isSameAs ignores rowId, so this comparison works before the found uid is copied in
			// below.
			if (oldDevicePack.isSameAs(devicePack))
				return -1;
			devicePack.rowId = oldDevicePack.rowId;
		}


		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("boxmac", devicePack.boxMac);
		cv.put("kitmac", devicePack.kitMac);
		cv.put("timer_last_update", devicePack.timerLastUpdate);
		cv.put("timer_user_define", devicePack.timerUserDefine);
		cv.put("group_code_01", devicePack.groupCode1);
		cv.put("group_code_02", devicePack.groupCode2);
		cv.put("position", devicePack.position);
		cv.put("device_type", devicePack.deviceType);
		cv.put("device_id", devicePack.deviceId);
		cv.put("name", devicePack.name);
		cv.put("icon_no", devicePack.iconNo);

		if (updateFlag)
			idx = db.update("tableDevicePack", cv, "uid=?", new String[] {Long.toString(devicePack.rowId)});
		else
			idx = (int)db.insert("tableDevicePack", "", cv);
		return idx&0x7FFFFFFF;
	}

	/**
	 * Deletes by uid. A rowId of -1 is first resolved through findDevicePack and written back into
	 * devicePack; -1 is returned for a null pack or no match, otherwise the masked count of
	 * deleted rows.
	 */
	public int deleteDevicePack(DevicePack devicePack)
	{
		if (devicePack == null)
			return -1;
		if (devicePack.rowId == -1) {
			DevicePack oldDevicePack = findDevicePack(devicePack.boxMac, devicePack.kitMac, devicePack.groupCode1, devicePack.groupCode2);
			if (oldDevicePack == null)
				return -1;
			if (oldDevicePack.rowId == -1)
				return -1;
			devicePack.rowId = oldDevicePack.rowId;
		}

		SQLiteDatabase db = getWritableDatabase();
		return 0x7FFFFFFF&db.delete("tableDevicePack", "uid=?",
				new String[] {Long.toString(devicePack.rowId)});
	}

	/**
	 * Created both by onCreate and by the version-5 upgrade step; each row pairs a box and kit mac
	 * with acc_type, acc_id and is_alert.
	 */
	void createAccTable(SQLiteDatabase db)
	{
		String sql = "create table tableHgboxwaAcc("
				+ "\tuid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    boxmac INTEGER DEFAULT 0,"
				+ "    kitmac INTEGER DEFAULT 0,"
				+ "    acc_type INTEGER DEFAULT 0,"
				+ "    acc_id VARCHAR,"
				+ "   is_alert INTEGER DEFAULT 0 )";
		db.execSQL(sql);
	}

	/**
	 * Created by onCreate and by the version-15 upgrade step; lngTimeSec is both the sort key of
	 * querySensorHistory and part of the lookup key of findSensorHistory.
	 */
	void createSensorHistoryTable(SQLiteDatabase db)
	{
		String sql = "create table tableHgboxwaSensorHistory("
				+ "\tuid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    strAccID VARCHAR,"
				+ "   strTime VARCHAR,"
				+ "   lngTimeSec INTEGER DEFAULT 0,"
				+ "    strAction VARCHAR,"
				+ "   strMessage VARCHAR,"
				+ "   strEvent VARCHAR)";
		db.execSQL(sql);
	}

	/**
	 * user_phone is NOT NULL, so inserting a Trigger whose userPhone was set to null makes
	 * SQLiteDatabase.insert return -1, which saveTrigger reports as 2147483647.
	 */
	void createTriggerTable(SQLiteDatabase db)
	{
		String sql = "create table tableSBIR01("
				+ "\tuid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    user_phone VARCHAR NOT NULL,"
				+ "   data_type INTEGER DEFAULT 0,"
				+ "    content VARCHAR,"
				+ "   trigger_type INTEGER DEFAULT 0,"
				+ "    trigger_chrono_date VARCHAR,"
				+ "   trigger_dev_boxmac INTEGER DEFAULT 0,"
				+ "    trigger_dev_mac INTEGER DEFAULT 0,"
				+ "    trigger_dev_devid INTEGER DEFAULT 0,"
				+ "    trigger_dev_name VARCHAR, "
				+ "   trigger_dev_cond INTEGER DEFAULT 0,"
				+ "    trigger_dev_delaytime INTEGER DEFAULT 0,"
				+ "    create_time_ms INTEGER DEFAULT 0)";
		db.execSQL(sql);
	}

	/**
	 * Only the phone is required; user_nickname may be null.
	 */
	void createUserPhoneTable(SQLiteDatabase db)
	{
		String sql = "create table tableUserPhone("
				+ "\tuid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "    user_phone VARCHAR NOT NULL,"
				+ "   user_nickname VARCHAR)";
		db.execSQL(sql);
	}

	/**
	 * Upserts by phone text, reusing the uid of the first row queryUserPhones returns. An empty
	 * phone applies no filter there, so with any row stored it updates the first row returned
	 * instead of inserting.
	 */
	public int saveUserPhone(UserPhone userPhone)
	{
		if (userPhone == null)
			return -1;
		int idx = -1;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("user_phone", userPhone.phone);
		cv.put("user_nickname", userPhone.nickname);

		UserPhone[] userPhones = queryUserPhones(userPhone.phone);
		boolean updateFlag = false;
		if ((userPhones != null) && (userPhones.length != 0))
		{
			updateFlag = true;
			userPhone.rowId = userPhones[0].rowId;
		}

		if (updateFlag)
			idx = db.update("tableUserPhone", cv, "uid=?", new String[] { Long.toString(userPhone.rowId)});
		else
			idx = (int)db.insert("tableUserPhone", "", cv);
		return idx & 0x7FFFFFFF;
	}

	/**
	 * Upserts through query01Timers keyed by userPhone, dataType and createTimeMs, updating the
	 * first match. Because that query drops a condition for an empty phone, a dataType other than
	 * 0 or 1, or a createTimeMs of 0, such values widen the match. For example, phone "", dataType
	 * 2 and createTimeMs 0 match every stored trigger, so the first one is overwritten.
	 */
	public int saveTrigger(Trigger timer)
	{
		if (timer == null)
			return -1;
		int idx = -1;
		SQLiteDatabase db = getWritableDatabase();

		
		ContentValues cv = new ContentValues();
		cv.put("user_phone", timer.userPhone);
		cv.put("data_type", timer.dataType);
		cv.put("content", timer.content);
		cv.put("trigger_type", timer.triggerType);
		cv.put("trigger_chrono_date", timer.chronoDate);
		cv.put("trigger_dev_boxmac", timer.devBoxMac);
		cv.put("trigger_dev_mac", timer.devMac);
		cv.put("trigger_dev_devid", timer.devId);
		cv.put("trigger_dev_name", timer.devName);
		cv.put("trigger_dev_cond", timer.devCond);
		cv.put("trigger_dev_delaytime", timer.delayTime);
		cv.put("create_time_ms", timer.createTimeMs);

		Trigger[] timers = query01Timers(timer.userPhone, timer.dataType, timer.createTimeMs);
		boolean updateFlag = false;
		if ((timers != null) && (timers.length != 0))
		{
			updateFlag = true;
			timer.rowId = timers[0].rowId;
		}
		
		if (updateFlag)
			idx = db.update("tableSBIR01", cv, "uid=?", new String[] { Long.toString(timer.rowId)});
		else
			idx = (int)db.insert("tableSBIR01", "", cv);
		return idx & 0x7FFFFFFF;
	}

	public int deleteTrigger(Trigger timer)
	{
		if (timer == null)
			return 0;

		// dataType 1 removes one row, found by rowId or, when that is negative, by phone, type and
		// creation time; the result is 0 when nothing is found.
		if (timer.dataType == 1) {
			if (timer.rowId < 0) {
				Trigger[] triggers = query01Timers(timer.userPhone, timer.dataType, timer.createTimeMs);
				if ((triggers == null) || (triggers.length == 0))
					timer.rowId = -1;
				else
					timer.rowId = triggers[0].rowId;
			}
			if (timer.rowId == -1)
				return 0;


			SQLiteDatabase db = getWritableDatabase();
			return 0x7FFFFFFF & db.delete("tableSBIR01", "uid=?",
					new String[]{Long.toString(timer.rowId)});
		}else
		{
			// Any other dataType removes every row of timer.userPhone, whatever type those rows
			// have.
			SQLiteDatabase db = getWritableDatabase();
			return 0x7FFFFFFF & db.delete("tableSBIR01", "user_phone=?",
					new String[]{timer.userPhone});
		}
	}

	public int deleteUserPhone(UserPhone user)
	{
		if (user == null)
			return 0;

		// A negative rowId is resolved to the first row with this phone; an empty phone resolves
		// to the first stored row, since queryUserPhones then applies no filter.
		if (user.rowId < 0) {
			UserPhone[] userPhones = queryUserPhones(user.phone);
			if ((userPhones == null) || (userPhones.length == 0))
				user.rowId = -1;
			else
				user.rowId = userPhones[0].rowId;
		}
		if (user.rowId == -1)
			return 0;


		SQLiteDatabase db = getWritableDatabase();
		return 0x7FFFFFFF&db.delete("tableUserPhone", "uid=?",
				new String[] {Long.toString(user.rowId)});
	}

    
	/** The stored row of this kit mac, or a new one for it (rowId -1) that saveCameraHiCam stores. */
	public CameraHiCam getCamera(long kitMac)
	{
		CameraHiCam camera = findCameraHiCamByKitMac(kitMac);
		if (camera == null)
		{
			camera = new CameraHiCam();
			camera.kitMac = kitMac;
		}
		return camera;
	}

	/**
	 * Returns the first row with this kit mac, or null when there is none.
	 */
	public CameraHiCam findCameraHiCamByKitMac(long kitMac)
	{
		CameraHiCam camera = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = " SELECT uid,kitmac,source,is_hd,hicam_id,inv_ptz,is_notify,camera_type,camera_auth " +
					" FROM tableCameraHiCam"
					+ " WHERE kitmac=? ";
		Cursor cur = db.rawQuery(sql, new String[] { 
				Long.toString(kitMac)
			});
		int iCount = cur.getCount();
		// Only the first row is read if several share the kit mac; without ORDER BY the row order
		// is whatever SQLite returns.
		if (iCount != 0)
		{
			cur.moveToFirst();
			camera = new CameraHiCam();
			camera.kitMac = kitMac;
			camera.rowId = cur.getLong(0);
			camera.kitMac = cur.getLong(1);
			camera.source = cur.getInt(2);
			camera.isHd = cur.getInt(3);
			camera.hicamId = cur.getString(4);
			camera.invPtz = cur.getInt(5);
			camera.isNotify = cur.getInt(6);
			camera.cameraType = cur.getInt(7);
			camera.cameraAuth = cur.getInt(8);
			// A null hicam_id column is normalised to "" so callers can compare it without a null
			// check.
			if (camera.hicamId == null)
				camera.hicamId = "";
		}
		cur.close();
		return camera;
	}
	
	/**
	 * Lists only cameras of local type 0; other types need queryLocalCameras.
	 */
	public Camera2[] getLocalCameras()
	{
		return queryLocalCameras(0);
	}

	/**
	 * Returns one Camera2 per matching row, or null when none match; with no ORDER BY the order is
	 * whatever SQLite returns.
	 */
	public Camera2[] queryLocalCameras(int localType)
	{
		Camera2[] cameras = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = " SELECT uid,hicam_id,kitmac,id_source,user,password,nickname,is_hd,is_notify,inv_ptz,camera_type,camera_auth,local_type,is_notify_guest,is_playback_guest,datetime " +
						" FROM tableCameraHiCamLocal";

		// A negative local type returns cameras of every type.
		String[] selectionArgs = null;
		if (localType >= 0) {
			sql += " WHERE local_type = ? ";
			selectionArgs = new String[] {
					Integer.toString(localType)
			};
		}


		Cursor cur = db.rawQuery(sql, selectionArgs);
		int iCount = cur.getCount();
		if (iCount != 0)
		{
			cameras = new Camera2[iCount];
			// moveToFirst and the moveToNext at the end of each pass keep the cursor on row ii,
			// and getCount bounds the loop.
			cur.moveToFirst();
			for (int ii=0;ii<iCount;ii++)
			{
				Camera2 camera = new Camera2();
				camera.rowId = cur.getLong(0);
				camera.hicamId = cur.getString(1);
				camera.kitMac = cur.getLong(2);
				camera.idSource = cur.getInt(3);
				camera.user = cur.getString(4);
				camera.password = cur.getString(5);
				camera.nickname = cur.getString(6);
				camera.isHd = cur.getInt(7);
				camera.isNotify = cur.getInt(8);
				camera.invPtz = cur.getInt(9);
				camera.cameraType = cur.getInt(10);
				camera.cameraAuth = cur.getInt(11);
				camera.localType = cur.getInt(12);
				camera.isNotifyGuest = cur.getInt(13);
				camera.isPlaybackGuest = cur.getInt(14);
				camera.datetime = cur.getString(15);

				// Text columns can be NULL, for instance datetime on rows that existed before the
				// version-14 upgrade, so they are normalised to "".
				if (camera.hicamId == null)
					camera.hicamId = "";
				if (camera.user == null)
					camera.user = "";
				if (camera.password == null)
					camera.password = "";
				if (camera.nickname == null)
					camera.nickname = "";
				if (camera.datetime == null)
					camera.datetime = "";
				cameras[ii] = camera;
				cur.moveToNext();
			}
		}
		cur.close();
		return cameras;
	}


	/**
	 * A null or empty id returns a blank Camera2 with rowId -1 rather than null, which saveCamera
	 * treats as not stored. Otherwise the id is matched with LIKE, so ASCII letter case is ignored
	 * and % or _ in it act as wildcards; the first match is returned, or null.
	 */
	public Camera2 findCameraByHicamId(String hicamId)
	{
		if (hicamId == null || hicamId.equals(""))
			return new Camera2();
		Camera2 camera = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = " SELECT uid,hicam_id,kitmac,id_source,user,password,nickname,is_hd,is_notify,inv_ptz,camera_type,camera_auth,local_type,is_notify_guest,is_playback_guest,datetime " +
					" FROM tableCameraHiCamLocal"
					+ " WHERE hicam_id LIKE ? ";
		Cursor cur = db.rawQuery(sql, new String[] {
				hicamId
			});
		int iCount = cur.getCount();
		if (iCount != 0)
		{
			camera = new Camera2();
			cur.moveToFirst();
			camera.rowId = cur.getLong(0);
			camera.hicamId = cur.getString(1);
			camera.kitMac = cur.getLong(2);
			camera.idSource = cur.getInt(3);
			camera.user = cur.getString(4);
			camera.password = cur.getString(5);
			camera.nickname = cur.getString(6);
			camera.isHd = cur.getInt(7);
			camera.isNotify = cur.getInt(8);
			camera.invPtz = cur.getInt(9);
			camera.cameraType = cur.getInt(10);
			camera.cameraAuth = cur.getInt(11);
			camera.localType = cur.getInt(12);
			camera.isNotifyGuest = cur.getInt(13);
			camera.isPlaybackGuest = cur.getInt(14);
			camera.datetime = cur.getString(15);

			if (camera.hicamId == null)
				camera.hicamId = "";
			if (camera.user == null)
				camera.user = "";
			if (camera.password == null)
				camera.password = "";
			if (camera.nickname == null)
				camera.nickname = "";
			if (camera.datetime == null)
				camera.datetime = "";
		}
		cur.close();
		return camera;
	}
	
	/**
	 * Exact match on kitmac returning the first row or null; deleteCamera uses it when the camera
	 * has no hicamId.
	 */
	public Camera2 findCameraByKitMac(long kitMac)
	{
		Camera2 camera = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = " SELECT uid,hicam_id,kitmac,id_source,user,password,nickname,is_hd,is_notify,inv_ptz,camera_type,camera_auth,local_type,is_notify_guest,is_playback_guest,datetime " +
				" FROM tableCameraHiCamLocal"
				+ " WHERE kitmac = ? ";
		Cursor cur = db.rawQuery(sql, new String[] {
			Long.toString(kitMac)	
		});
		int iCount = cur.getCount();
		if (iCount != 0)
		{
			camera = new Camera2();
			cur.moveToFirst();
			camera.rowId = cur.getLong(0);
			camera.hicamId = cur.getString(1);
			camera.kitMac = cur.getLong(2);
			camera.idSource = cur.getInt(3);
			camera.user = cur.getString(4);
			camera.password = cur.getString(5);
			camera.nickname = cur.getString(6);
			camera.isHd = cur.getInt(7);
			camera.isNotify = cur.getInt(8);
			camera.invPtz = cur.getInt(9);
			camera.cameraType = cur.getInt(10);
			camera.cameraAuth = cur.getInt(11);
			camera.localType = cur.getInt(12);
			camera.isNotifyGuest = cur.getInt(13);
			camera.isPlaybackGuest = cur.getInt(14);
			camera.datetime = cur.getString(15);

			if (camera.hicamId == null)
				camera.hicamId = "";
			if (camera.user == null)
				camera.user = "";
			if (camera.password == null)
				camera.password = "";
			if (camera.nickname == null)
				camera.nickname = "";
			if (camera.datetime == null)
				camera.datetime = "";
		}
		cur.close();
		return camera;
	}
	
	/**
	 * Passing -1 for all three filters removes every condition, leaving all packs ordered by
	 * position.
	 */
	public DevicePack[] getAllDevicePacks()
	{
		return queryDevicePacks(-1, -1, -1);
	}

	/**
	 * Adds a condition only for each non-negative argument; WHERE 1=1 lets every optional
	 * condition start with AND. For example, (2, -1, 5) gives WHERE 1=1 AND group_code_01=? AND
	 * device_type=? bound to "2" and "5". Returns null when no row matches.
	 */
	public DevicePack[] queryDevicePacks(int groupCode1, int groupCode2, int deviceType)
	{
		DevicePack[] devicePacks = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = " SELECT uid,boxmac,kitmac,timer_last_update,timer_user_define, " +
						"   group_code_01,group_code_02,position, " +
						"   device_type,device_id,name,icon_no " +
						" FROM tableDevicePack";

		ArrayList<String> alSelectionArgs = new ArrayList<String>();

		String selectionCriteria = " WHERE 1=1 ";
		if (groupCode1 >= 0)
		{
			selectionCriteria +=	" AND group_code_01=? ";
			alSelectionArgs.add(Integer.toString(groupCode1));
		}
		if (groupCode2 >= 0)
		{
			selectionCriteria += " AND group_code_02=? ";
			alSelectionArgs.add(Integer.toString(groupCode2));
		}
		if (deviceType >= 0) {
			selectionCriteria += " AND device_type=? ";
			alSelectionArgs.add(Integer.toString(deviceType));
		}
		sql += selectionCriteria;

		String selectCriteria = "";
		selectCriteria += " ORDER BY position ";
		sql += selectCriteria;

		// Arguments are appended in the same order as their placeholders, which positional binding
		// needs.
		String[] selectionArgs = alSelectionArgs.toArray(new String[0]);

		Cursor cur = db.rawQuery(sql, selectionArgs);
		int iCount = cur.getCount();
		if (iCount != 0)
		{
			devicePacks = new DevicePack[iCount];
			cur.moveToFirst();
			for (int ii=0;ii<iCount;ii++)
			{
				DevicePack devicePack = new DevicePack();
				devicePack.rowId = cur.getInt(0);
				devicePack.boxMac = cur.getLong(1);
				devicePack.kitMac = cur.getLong(2);
				devicePack.timerLastUpdate = cur.getLong(3);
				devicePack.timerUserDefine = cur.getLong(4);
				devicePack.groupCode1 = cur.getInt(5);
				devicePack.groupCode2 = cur.getInt(6);
				devicePack.position = cur.getInt(7);
				devicePack.deviceType = cur.getInt(8);
				devicePack.deviceId = cur.getInt(9);
				devicePack.name = cur.getString(10);
				devicePack.iconNo = cur.getInt(11);
				devicePacks[ii] = devicePack;
				cur.moveToNext();
			}
		}
		cur.close();
		return devicePacks;
	}

	/**
	 * boxMac and kitMac are always required and each group code joins the filter only when
	 * non-negative. Returns the first match or null; unlike the camera readers, name is left null
	 * when the column is NULL.
	 */
	public DevicePack findDevicePack(long boxMac, long kitMac, int groupCode1, int groupCode2)
	{
		DevicePack devicePack = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = " SELECT uid,boxmac,kitmac,timer_last_update,timer_user_define, " +
						"   group_code_01,group_code_02,position, " +
						"   device_type,device_id,name,icon_no " +
						" FROM tableDevicePack";

		String selectionCriteria = "";
		ArrayList<String> alSelectionArgs = new ArrayList<String>();
		selectionCriteria += " WHERE boxmac=? AND kitmac=? ";
		alSelectionArgs.add(Long.toString(boxMac));
		alSelectionArgs.add(Long.toString(kitMac));
		if (groupCode1 >= 0)
		{
			selectionCriteria +=	" AND group_code_01=? ";
			alSelectionArgs.add(Integer.toString(groupCode1));
		}
		if (groupCode2 >= 0)
		{
			selectionCriteria += " AND group_code_02=? ";
			alSelectionArgs.add(Integer.toString(groupCode2));
		}
		sql += selectionCriteria;

		String[] selectionArgs = alSelectionArgs.toArray(new String[0]);
		
		Cursor cur = db.rawQuery(sql, selectionArgs);
		int iCount = cur.getCount();
		if (iCount != 0)
		{
			cur.moveToFirst();
			devicePack = new DevicePack();

			devicePack.rowId = cur.getLong(0);
			devicePack.boxMac = cur.getLong(1);
			devicePack.kitMac = cur.getLong(2);
			devicePack.timerLastUpdate = cur.getLong(3);
			devicePack.timerUserDefine = cur.getLong(4);
			devicePack.groupCode1 = cur.getInt(5);
			devicePack.groupCode2 = cur.getInt(6);
			devicePack.position = cur.getInt(7);
			devicePack.deviceType = cur.getInt(8);
			devicePack.deviceId = cur.getInt(9);
			devicePack.name = cur.getString(10);
			devicePack.iconNo = cur.getInt(11);
		}
		cur.close();
		return devicePack;
	}

	/**
	 * Returns rows newest first by lngTimeSec, or null when none match. A null or empty accID
	 * lists every sensor's history; otherwise accID is matched with LIKE, ignoring ASCII letter
	 * case.
	 */
	public SensorHistory[] querySensorHistory(String accID)
	{
		SensorHistory[] sensorHistory = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = " SELECT uid,strAccID,strTime,lngTimeSec,strAction,strMessage,strEvent " +
				" FROM tableHgboxwaSensorHistory";

		String selectionCriteria = "";
		ArrayList<String> alSelectionArgs = null;
		if ((accID != null) && (!accID.equals(""))) {
			alSelectionArgs = new ArrayList<String>();
			selectionCriteria += " WHERE strAccID LIKE ? ";
			alSelectionArgs.add(accID);
		}
		sql += selectionCriteria;


		String selectCriteria = "";
		selectCriteria += " ORDER BY lngTimeSec DESC";

		sql += selectCriteria;

		// With no condition, rawQuery gets null rather than an empty array because there is
		// nothing to bind.
		String[] selectionArgs = null;
		if (alSelectionArgs != null)
			selectionArgs = alSelectionArgs.toArray(new String[0]);

		Cursor cur = db.rawQuery(sql, selectionArgs);
		int iCount = cur.getCount();
		if (iCount != 0)
		{
			sensorHistory = new SensorHistory[iCount];
			cur.moveToFirst();
			for (int ii=0;ii<iCount;ii++)
			{
				SensorHistory history = new SensorHistory();
				history.rowId = cur.getLong(0);
				history.accId = cur.getString(1);
				history.time = cur.getString(2);
				history.timeSec = cur.getLong(3);
				history.action = cur.getString(4);
				history.message = cur.getString(5);
				history.event = cur.getString(6);

				if (history.accId == null)
					history.accId = "";
				if (history.time == null)
					history.time = "";
				if (history.action == null)
					history.action = "";
				if (history.message == null)
					history.message = "";
				if (history.event == null)
					history.event = "";

				sensorHistory[ii] = history;
				cur.moveToNext();
			}
		}
		cur.close();
		return sensorHistory;
	}

	/**
	 * Lookup key for ordinary history entries in saveSensorHistory: one sensor at one timeSec.
	 * Returns the first match or null.
	 */
	public SensorHistory findSensorHistory(String accID, long timeSec)
	{
		SensorHistory history = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = " SELECT uid,strAccID,strTime,lngTimeSec,strAction,strMessage,strEvent " +
				" FROM tableHgboxwaSensorHistory"
				+ " WHERE strAccID LIKE ? AND lngTimeSec = ? ";
		Cursor cur = db.rawQuery(sql, new String[] {
				accID,
				Long.toString(timeSec)
		});
		int iCount = cur.getCount();
		if (iCount != 0)
		{
			history = new SensorHistory();
			cur.moveToFirst();
			history.rowId = cur.getLong(0);
			history.accId = cur.getString(1);
			history.time = cur.getString(2);
			history.timeSec = cur.getLong(3);
			history.action = cur.getString(4);
			history.message = cur.getString(5);
			history.event = cur.getString(6);

			if (history.accId == null)
				history.accId = "";
			if (history.time == null)
				history.time = "";
			if (history.action == null)
				history.action = "";
			if (history.message == null)
				history.message = "";
			if (history.event == null)
				history.event = "";
		}
		cur.close();
		return history;
	}

	/**
	 * Lookup key for the "index" entries, matching both accID and message with LIKE; returns the
	 * first match or null.
	 */
	public SensorHistory findSensorHistoryByMessage(String accID, String message)
	{
		SensorHistory history = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = " SELECT uid,strAccID,strTime,lngTimeSec,strAction,strMessage,strEvent " +
				" FROM tableHgboxwaSensorHistory"
				+ " WHERE strAccID LIKE ? AND strMessage LIKE ? ";
		Cursor cur = db.rawQuery(sql, new String[] {
				accID,
				message
		});
		int iCount = cur.getCount();
		if (iCount != 0)
		{
			history = new SensorHistory();
			cur.moveToFirst();
			history.rowId = cur.getLong(0);
			history.accId = cur.getString(1);
			history.time = cur.getString(2);
			history.timeSec = cur.getLong(3);
			history.action = cur.getString(4);
			history.message = cur.getString(5);
			history.event = cur.getString(6);

			if (history.accId == null)
				history.accId = "";
			if (history.time == null)
				history.time = "";
			if (history.action == null)
				history.action = "";
			if (history.message == null)
				history.message = "";
			if (history.event == null)
				history.event = "";
		}
		cur.close();
		return history;
	}

	/**
	 * Picks the key by message. An entry whose message is "index" matches on accId and message, so
	 * a sensor keeps one such row that later saves overwrite; any other entry matches on accId and
	 * timeSec. For example, saving accId A at timeSec 100 twice updates one row, while timeSec 101
	 * adds a second. Returns the masked update count or new row id.
	 */
	public int saveSensorHistory(SensorHistory sensorHistory)
	{
		if (sensorHistory == null)
			return -1;
		int idx = -1;

		boolean updateFlag = false;
		SensorHistory oldSensorHistory = null;
		if (sensorHistory.message.equals("index"))
			oldSensorHistory = findSensorHistoryByMessage(sensorHistory.accId, sensorHistory.message);
		else
			oldSensorHistory = findSensorHistory(sensorHistory.accId, sensorHistory.timeSec);
		if (oldSensorHistory != null)
		{
			if (oldSensorHistory.rowId != -1)
				updateFlag = true;
			else
				updateFlag = false;
		}
		else
			updateFlag = false;

		// Copying the found uid lets the update below target that row and tells the caller which
		// row was written.
		if (updateFlag) {
			sensorHistory.rowId = oldSensorHistory.rowId;
		}



		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("strAccID", sensorHistory.accId);
		cv.put("strTime", sensorHistory.time);
		cv.put("lngTimeSec", sensorHistory.timeSec);
		cv.put("strAction", sensorHistory.action);
		cv.put("strMessage", sensorHistory.message);
		cv.put("strEvent", sensorHistory.event);

		if (updateFlag)
			idx = db.update("tableHgboxwaSensorHistory", cv, "uid=?", new String[] {Long.toString(sensorHistory.rowId)});
		else
			idx = (int)db.insert("tableHgboxwaSensorHistory", "", cv);
		return idx&0x7FFFFFFF;
	}

	/**
	 * Deletes the rows whose strAccID matches accID by LIKE but keeps those whose message is
	 * "index", and returns the masked count of deleted rows.
	 */
	public int deleteSensorHistory(String accID)
	{
		String sql = "strAccID LIKE ? AND strMessage NOT LIKE ? ";
        SQLiteDatabase db = getWritableDatabase();
        return 0x7FFFFFFF&db.delete("tableHgboxwaSensorHistory", sql,
                new String[] {accID, "index"});
	}

	/**
	 * Leaves out the creation-time condition, since a createTimeMs of 0 is not filtered.
	 */
	public Trigger[] query01Timers(String userPhone, int dataType)
	{
		return query01Timers(userPhone, dataType, 0);
	}

	/**
	 * Every condition is optional: a null or empty phone, a dataType other than 0 or 1, and a
	 * createTimeMs of 0 each drop their condition. For example, ("123", 2, 0) filters on the phone
	 * only. Returns null when no row matches, otherwise the rows in SQLite's order.
	 */
	public Trigger[] query01Timers(String userPhone, int dataType, long createTimeMs)
	{
		Trigger[] timers = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = " SELECT uid, user_phone, data_type, content,  trigger_type, trigger_chrono_date,  "
				+ "trigger_dev_boxmac, trigger_dev_mac, trigger_dev_devid, trigger_dev_name, "
				+ "trigger_dev_cond, trigger_dev_delaytime,  create_time_ms " +
					" FROM tableSBIR01";

		String selectionCriteria = "";
		ArrayList<String> alSelectionArgs = new ArrayList<String>();

		selectionCriteria += " WHERE 1=1 ";

		if (userPhone != null && !userPhone.equals("")) {
			selectionCriteria +=	" AND CAST(user_phone AS TEXT)=? ";
			alSelectionArgs.add(userPhone);
		}

		if (dataType == 0 || dataType == 1) {
			selectionCriteria += " AND data_type=? ";
			alSelectionArgs.add(Integer.toString(dataType));
		}
		if (createTimeMs != 0) {
			selectionCriteria += " AND create_time_ms=? ";
			alSelectionArgs.add(Long.toString(createTimeMs));
		}
		sql += selectionCriteria;

		// Arguments follow the order in which their placeholders were appended above.
		String[] selectionArgs = alSelectionArgs.toArray(new String[alSelectionArgs.size()]);

		Cursor cur = db.rawQuery(sql, selectionArgs);
		int iCount = cur.getCount();
		if (iCount != 0)
		{
			timers = new Trigger[iCount];
			cur.moveToFirst();
			for (int ii=0;ii<iCount;ii++)
			{
				Trigger timer = new Trigger();
				timer.rowId = cur.getInt(0);
				timer.userPhone = cur.getString(1);
				timer.dataType = cur.getInt(2);
				timer.content = cur.getString(3);
				timer.triggerType = cur.getInt(4);
				timer.chronoDate = cur.getString(5);
				timer.devBoxMac = cur.getLong(6);
				timer.devMac = cur.getLong(7);
				timer.devId = cur.getInt(8);
				timer.devName = cur.getString(9);
				timer.devCond = cur.getInt(10);
				timer.delayTime = cur.getInt(11);
				timer.createTimeMs = cur.getLong(12);
				timers[ii] = timer;
				cur.moveToNext();
			}
		}
		cur.close();
		return timers;
	}

	/**
	 * A null or empty phone lists every user; otherwise only rows whose phone text equals it
	 * exactly. Returns null when none match.
	 */
	public UserPhone[] queryUserPhones(String user_phone)
	{
		UserPhone[] userPhones = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = " SELECT uid, user_phone, user_nickname " +
				" FROM tableUserPhone";

		String selectionCriteria = "";
		ArrayList<String> alSelectionArgs = new ArrayList<String>();

		selectionCriteria += " WHERE 1=1 ";

		if (user_phone != null && !user_phone.equals("")) {
			selectionCriteria +=	" AND CAST(user_phone AS TEXT)=? ";
			alSelectionArgs.add(user_phone);
		}

		sql += selectionCriteria;

		String[] selectionArgs = alSelectionArgs.toArray(new String[alSelectionArgs.size()]);

		Cursor cur = db.rawQuery(sql, selectionArgs);
		int iCount = cur.getCount();
		if (iCount != 0)
		{
			userPhones = new UserPhone[iCount];
			cur.moveToFirst();
			for (int ii=0;ii<iCount;ii++)
			{
				UserPhone userPhone = new UserPhone();
				userPhone.rowId = cur.getInt(0);
				userPhone.phone = cur.getString(1);
				userPhone.nickname = cur.getString(2);
				userPhones[ii] = userPhone;
				cur.moveToNext();
			}
		}
		cur.close();
		return userPhones;
	}
}
