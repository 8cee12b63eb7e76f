/*
 * Copies a bundled camera list resource to a file on external storage, opens that copy as an
 * SQLite database and pushes its rows into the device store, off the main thread. doInBackground
 * stamps a start time in default shared preferences, runs importCameraDatabase, then clears the
 * stamp. onPostExecute then closes the two helpers built in the constructor. importCameraDatabase
 * exits early if storage permissions are missing on older releases, or if the saved version marker
 * already equals the one it writes on success, so a finished import is not repeated.
 */
package com.box.satrizon.iotshomeplus.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import app.device.SettingsStore;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.netservice.database.IotDeviceDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DatabaseInitTask extends AsyncTask<String, Void, Boolean> {
    /**
     * One row of camera_available_list2 as read in importCameraDatabase; a fresh instance is built
     * for each row.
     */
    class AvailableCamera {
        public int kind;	// 1: row carries the list's request number
        public long cameraId;
        public String cameraUid;
        public int companyId;
    }

    private Context context;
    /**
     * Handle to the extracted copy, opened and closed inside importCameraDatabase.
     */
    private SQLiteDatabase database;
    private SettingsStore phoneFormatter;
    private IotDeviceDatabase cameraApi;
    /**
     * Default shared preferences, holding DB_FIRST_TIMER (start stamp of a running import) and
     * DB_FIRST_VER (marker of the last finished import).
     */
    private SharedPreferences preferences;

    public DatabaseInitTask(Context context) {
        this.context = context;
        this.cameraApi = new IotDeviceDatabase(this.context);
        this.phoneFormatter = new SettingsStore(this.context);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean isExecuted = false;
        long timer = preferences.getLong("DB_FIRST_TIMER", 0);
        long timerNew = System.currentTimeMillis();
        // Skip when another run stamped a start less than 60000 ms ago. A stamp left behind by an
        // interrupted run blocks for only that long, and a zero stamp means no run is active.
        if (timer != 0 && timerNew - timer <= 60000)
            return isExecuted;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("DB_FIRST_TIMER", timerNew);
        // commit writes synchronously, so the stamp is stored before the import starts.
        editor.commit();
        isExecuted = importCameraDatabase();
        // Cleared whether or not the import succeeded, so the next call can run at once.
        editor.putLong("DB_FIRST_TIMER", 0);
        editor.commit();
        return isExecuted;
    }

    /**
     * importCameraDatabase uses both helpers, so it must not run after this.
     */
    public void release() {
        if (cameraApi != null)
            cameraApi.close();
        if (phoneFormatter != null)
            phoneFormatter.close();
    }

    @Override
    protected void onPostExecute(Boolean isExecuted) {
        super.onPostExecute(isExecuted);
        release();
    }

    public boolean importCameraDatabase() {
        // Up to S_V2 both storage permissions must already be granted; later releases make no
        // check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            int readStorageCheck = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeStorageCheck = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readStorageCheck != PackageManager.PERMISSION_GRANTED || writeStorageCheck != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        // Check did we imported the database already or not?
        String ver = preferences.getString("DB_FIRST_VER", "0");
        if (ver.equals("20240105")) {
            return false;
        }

        try {
            String extRootPath;
            // From Q on, the app's external cache directory is used, which is null when that
            // storage is unavailable. Earlier releases write under the shared external storage
            // root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File extCacheDir = context.getExternalCacheDir();
                if (extCacheDir == null)
                    return false;
                extRootPath = extCacheDir.getPath() + File.separator + "Satrizon" + File.separator + "Temp";
            } else {
                extRootPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Satrizon" + File.separator + "Temp";
            }
            String inPath = extRootPath + File.separator + "dbIOTFirst";

            // prepare the target folder and remove an old copy
            File extDirFile = new File(extRootPath);
            if (!extDirFile.exists()) {
                extDirFile.mkdirs();
            }
            File dbFile = new File(inPath);
            if (dbFile.exists()) {
                dbFile.delete();
            }

            // extract
            InputStream in;

            in = context.getResources().openRawResource(R.raw.camera_available_list);

            try {
                FileOutputStream out = new FileOutputStream(inPath);
                try {
                    int bytesRead;
                    byte[] buffer = new byte[400000];
                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // 400000 bytes is written as it is read.
                    while ((bytesRead = in.read(buffer)) > 0) {
                        out.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // The nested finally blocks close both streams even when a read or write
                    // throws; the IOException still reaches the outer catch.
                    out.close();
                }
            } finally {
                in.close();
            }
            //file extracted.

            // Start the import process
            database = SQLiteDatabase.openOrCreateDatabase(inPath, null);
            // Columns are read by position: 0 uid (kind), 1 camera_id (as text), 2 camera_uid, 3
            // company_id.
            String qryCameraList = " SELECT uid,camera_id,camera_uid,company_id FROM camera_available_list2";
            Cursor cursor = database.rawQuery(qryCameraList, null);
            int count = cursor.getCount();

            long reqNo = -1;
            if (count != 0) {
                cursor.moveToFirst();

                for (int i = 0; i < count; i++) {
                    AvailableCamera camera = new AvailableCamera();
                    camera.kind = cursor.getInt(0);

                    String cameraIdStr = cursor.getString(1);
                    // camera_id is parsed from text through BigInteger; non-numeric text throws
                    // NumberFormatException.
                    BigInteger helperBigInt = new BigInteger(cameraIdStr);
                    camera.cameraId = helperBigInt.longValue();

                    camera.cameraUid = cursor.getString(2);
                    camera.companyId = cursor.getInt(3);

                    // A kind 1 row only sets reqNo, and with several such rows the last one read
                    // wins. Every other row goes to cameraApi.saveCamera.
                    if (camera.kind == 1) {
                        reqNo = camera.cameraId;
                    } else {
                        cameraApi.saveCamera(camera.cameraId, camera.cameraUid, camera.companyId);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();

            database.close();

            // -1 means no kind 1 row was seen. The stored request number is only raised, e.g.
            // stored 12 and file 10 leaves 12.
            if (reqNo != -1) {
                if (reqNo > phoneFormatter.getAvailCameraReqNo())
                    phoneFormatter.setAvailCameraReqNo(reqNo);
            }

            // The marker is written only after every row is processed. After an IOException it
            // stays unchanged, so the next run imports again.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("DB_FIRST_VER", "20240105");
            editor.commit();

            return true;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return false;
    }
}
