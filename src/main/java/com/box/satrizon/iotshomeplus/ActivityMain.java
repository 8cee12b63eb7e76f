/*
 * Reads device and camera parameters passed in as string extras, parses them into numbers, and
 * packs them into a DeviceRecord when both MAC values are non-zero or a camera UID is given.
 * onCreate then passes that record, the camera id and the force mode to ActivityUserLogo2 and
 * finishes itself. A shared click listener sends three buttons to other screens and runs a
 * database query for a fourth. The lifecycle overrides log only while buttonsLoaded is false.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.box.satrizon.iotshomeplus.test.ActivityTestForEmptyPage;
import com.box.satrizon.widget.CSTBApplication;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;

import java.io.File;

public class ActivityMain extends Activity {
	/**
	 * Zero means no camera id was given; the value is forwarded to the logo screen only when it is
	 * non-zero.
	 */
	private long cameraId = 0;
	private DeviceRecord device;
	/**
	 * Stays 0 unless a device record is built, because only then is the FORCEMODE extra read
	 * (default 2).
	 */
	private int forceMode = 0;

	private void log(String log) {
	}
	/**
	 * Set to true in onCreate, so the guarded logging and the service stop in the lifecycle
	 * methods do not run after onCreate has run.
	 */
	boolean buttonsLoaded = false;
	/**
	 * Starts at -1 so that the first configuration change always differs from it and is stored.
	 */
	private int orientation = -1;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(orientation != newConfig.orientation) {
        	orientation = newConfig.orientation;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		String boxMacText = getIntent().getStringExtra("box_mac");
		String kitMacText = getIntent().getStringExtra("kit_mac");
		String deviceTypeText = getIntent().getStringExtra("devicetype");
		String deviceIdText = getIntent().getStringExtra("deviceid");
		String deviceNameText = getIntent().getStringExtra("devicename");
		String userRightText = getIntent().getStringExtra("userright");
		String cameraIdText = getIntent().getStringExtra("camera_id");
		String camerauid = getIntent().getStringExtra("camerauid");
		
		long boxMac = 0;
		long kitMac = 0;
		short deviceType = 0;
		byte deviceId = 0;
		String deviceName = "";
		byte userRight = 0;
		
		// Each failed parse leaves the default of 0. For example, a deviceid of "200" is outside
		// the byte range -128..127, so parseByte throws and the id stays 0.
		if (boxMacText != null)
			try {
				boxMac = Long.parseLong(boxMacText);
			} catch (NumberFormatException nfe) {
			}
		
		if (kitMacText != null)
			try {
				kitMac = Long.parseLong(kitMacText);
			} catch (NumberFormatException nfe) {
			}
		if (deviceTypeText != null)
			try {
				deviceType = Short.parseShort(deviceTypeText);
			} catch (NumberFormatException nfe) {
			}
		if (deviceIdText != null)
			try {
				deviceId = Byte.parseByte(deviceIdText);
			} catch (NumberFormatException nfe) {
			}

		if (deviceNameText != null)
			deviceName = deviceNameText;

		if (userRightText != null)
			try {
				userRight = Byte.parseByte(userRightText);
			} catch (NumberFormatException nfe) {
			}
		
		if (cameraIdText != null)
			try {
				cameraId = Long.parseLong(cameraIdText);
			} catch (NumberFormatException nfe) {
			}
		
		// A record is built only for a MAC pair or a non-empty UID. For example, boxMac 5 with
		// kitMac 0 and an empty camerauid gives a null device.
		if ((boxMac != 0 && kitMac != 0) ||
			(camerauid != null && !camerauid.equals(""))) {
			// A non-empty camera UID takes priority: the record uses type code 19 and stores the
			// UID in its camera info; otherwise it uses type code 0.
			if (camerauid != null && !camerauid.equals("")) {
				device = new DeviceRecord((short) 19);
				device.cameraInfo.startText = camerauid;
			}
			else {
				device = new DeviceRecord((short) 0);
			}
			// The MAC and device fields are copied in both cases, so a record built from a camera
			// UID may carry zero MACs.
			device.sequence = boxMac;
			device.macAddress = kitMac;
			device.deviceTypeCode = deviceType;
			device.kind = deviceId;
			device.name = deviceName;
			device.userRight = userRight;
			forceMode = getIntent().getIntExtra("FORCEMODE", 2);
		} else
			device = null;
		 
		log("----------onCreate----------");        	

		Button button = (Button) findViewById(R.id.button1);
		Button button2 = (Button) findViewById(R.id.button2);
		Button button3 = (Button) findViewById(R.id.button3);
		Button button4 = (Button) findViewById(R.id.button4);
		Button button5 = (Button) findViewById(R.id.button5);
		Button button6 = (Button) findViewById(R.id.button6);
		Button button7 = (Button) findViewById(R.id.button7);
		Button button8 = (Button) findViewById(R.id.button8);

		log("load button");
		// Set before any click or lifecycle callback can run, so every later check of this flag
		// sees true.
		buttonsLoaded = true;
		{
			if(true)
			{
				// Extras are attached only when present: the device only if it is non-null and the
				// camera id only if it is non-zero. The force mode is always attached.
				Intent logoIntent = new Intent(ActivityMain.this, ActivityUserLogo2.class);
				if (device != null)
					logoIntent.putExtra("DEVICE_NOTIFY", this.device);
				if(this.cameraId != 0)
					logoIntent.putExtra("CAMERA_ID", this.cameraId);
				logoIntent.putExtra("FORCEMODE", this.forceMode);
				startActivity(logoIntent);
				// finish() removes this activity from the back stack, so leaving the logo screen
				// does not return here.
				this.finish();
			}			
			else
			{
				((CSTBApplication)getApplication()).checkService = false;
				
				ApplicationIOTNoGroup.getInstance().mainActive = true;
				ApplicationIOTNoGroup.getInstance().dialogShown = true;
				if(!buttonsLoaded)
					 AppLogger.logInfo("ActivityMain", "onCreate");
				button.setText("正常路徑");
				button2.setText("測試頁");
				button3.setText("地圖");
				button4.setText("16進位測試");
				button5.setText("推播");
				button6.setText("推播:叮咚");
				button7.setText("推播:提醒");
				button8.setText("推播:提醒包裹");
				button4.setVisibility(View.GONE);
				button5.setVisibility(View.GONE);
				button6.setVisibility(View.GONE);
				button7.setVisibility(View.GONE);
				button8.setVisibility(View.GONE);
				
				button.setOnClickListener(buttonClickListener);
				button2.setOnClickListener(buttonClickListener);
				button3.setOnClickListener(buttonClickListener);
				button4.setOnClickListener(buttonClickListener);
				button5.setOnClickListener(buttonClickListener);
				button6.setOnClickListener(buttonClickListener);
				button7.setOnClickListener(buttonClickListener);
				button8.setOnClickListener(buttonClickListener);
			}
		}		
	}
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Opens the no-box main screen and passes the parsed device along when one was
				// built.
				case R.id.button1: {
					Intent intent1;
					intent1 = new Intent(ActivityMain.this, ActivityUserNoBoxMain.class);
					if(device != null)
					{
						intent1.putExtra("DEVICE_NOTIFY", device);
					}
					startActivity(intent1);

					break;
				}
				case R.id.button2: {
					Intent intent = new Intent(ActivityMain.this, ActivityTestForEmptyPage.class);
					startActivity(intent);
					break;
				}
				case R.id.button3: {
					Intent intent = new Intent(ActivityMain.this, ActivityUserGoogleMap.class);
					startActivity(intent);
					break;
				}
				case R.id.button4: {
					// open the bundled raw resource as a database and query its row count
					int resType = R.raw.camera_available_list;
					Resources res = ActivityMain.this.getResources();
					Uri uri = new Uri.Builder()
							.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
							.authority(res.getResourcePackageName(resType))
							.appendPath(res.getResourceTypeName(resType))
							.appendPath(res.getResourceEntryName(resType))
							.build();

					File sampleFile = new File(uri.toString());
					SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(sampleFile, null);

					String sql = " SELECT uid,camera_id,camera_uid,company_id FROM camera_available_list2";
					Cursor c = database.rawQuery(sql, null);
					// Only the row count of the four-column query is read, and then the cursor and
					// the database are closed.
					c.getCount();

					// The cursor is closed before its database.
					c.close();
					database.close();
					break;
				}
			}
		}
	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Because onCreate sets buttonsLoaded, neither the log nor NetClient.stopService runs once
		// onCreate has completed.
		if(!buttonsLoaded)
			 AppLogger.logInfo("ActivityMain", "onDestroy");
		if(!buttonsLoaded)
			NetClient.stopService(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(!buttonsLoaded)
			 AppLogger.logInfo("ActivityMain", "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!buttonsLoaded)
			 AppLogger.logInfo("ActivityMain", "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(!buttonsLoaded)
			 AppLogger.logInfo("ActivityMain", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(!buttonsLoaded)
			 AppLogger.logInfo("ActivityMain", "onStop");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action; any other item goes to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
