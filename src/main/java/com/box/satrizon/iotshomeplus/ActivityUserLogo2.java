/*
 * Runs the launch splash screen: it reads the launch intent and preferences, waits for
 * permissions, then starts the network service and database task and runs a timed worker thread
 * before handing over to the next screen. The UI thread and the worker share the running flag and
 * the thread field. onResume and onRequestPermissionsResult start the worker, and onPause stops
 * it. When its waits finish, the worker calls openNextScreen, which picks a target from the stored
 * setting or from a device notification in the launch extras, then finishes this screen.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHiCameraManualList;
import com.box.satrizon.iotshomeplus.utility.DatabaseInitTask;
import com.box.satrizon.iotshomeplus.utility.PermissionUtils;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;

public class ActivityUserLogo2 extends Activity {

	private DialogHelper messageDialog;
	
	private SharedPreferences preferences;
	private Bundle launchExtras;
	private LinearLayout logoLayout;
	
	private DeviceRecord deviceNotify;
	/**
	 * Set in onCreate when the stored database version is missing or differs from the accepted
	 * one; in this class it only lengthens the worker's wait.
	 */
	private boolean dbUpgradeNeeded;
	private volatile float logoAlpha;
	/**
	 * Shared by the UI thread and the worker: set just before a worker starts, and cleared in
	 * onPause so the worker stops without opening the next screen.
	 */
	private boolean running;
	/**
	 * True once permissions are granted, either at once in onCreate or later in
	 * onRequestPermissionsResult; until then onResume neither shows the logo nor starts the
	 * worker.
	 */
	private boolean permissionsReady;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				logoLayout.setAlpha(logoAlpha);
			}
		}
	};
	
	private int orientation = -1;

	/**
	 * Negative button of the permission-denied alert; it ends this screen with result -78.
	 */
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-78);
			finish();
		}
	};
	
	
	/**
	 * Only one worker is started at a time, because onResume and the permission callback skip
	 * creating one while running is set or the old thread is still alive.
	 */
	private Thread thread = null;
	Runnable r = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			
			// number of 500 ms waits before leaving the logo screen
			int count = 3;
			
			if (dbUpgradeNeeded) {
				count = 20;
			}
			
			// The notification case wins over both others, so a pending database upgrade still
			// waits only 10 rounds (about 5 s); with no notification and service checking off, 6
			// rounds replace even the 20 set for an upgrade.
			if(deviceNotify != null) {
				count = 10;
			}
			else if(preferences.getBoolean("IS_CHECK_SERVICE", true) == false)
			{
				count = 6;
			}
			
			for (int i = 0; i < count; i++) {
				// Checked before and after each sleep, so a pause that clears running and
				// interrupts the sleep makes the worker return without navigating.
				if (running == false) {
					return;
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (running == false) {
					return;
				}
			}

			// Reached only when every wait completes while running stays true.
			openNextScreen();
		}
	};

	private void openNextScreen() {
		SettingsStore store = new SettingsStore(getApplicationContext());
		// Stored start-screen choice; only the values 0 to 3 map to a screen below.
		int nextView = store.getIntReserve01();
		store.close();
		
		// A notification overrides the stored choice: 0 when both sequence and macAddress are
		// non-zero, otherwise 2.
		if(deviceNotify != null) {
			// Example: sequence 5 with macAddress 0 gives 2, which opens the manual camera list.
			if(deviceNotify.sequence != 0 && deviceNotify.macAddress != 0)
			{
				nextView = 0;
			}
			else
			{
				nextView = 2;
			}
		}

		Intent intent = null;
		switch (nextView) {
			case 0:
				intent = new Intent(this, ActivityUserNoBoxMain.class);
				break;

			case 1:
				intent = new Intent(this, ActivityUserNoBoxScene2.class);
				break;

			case 2:
				intent = new Intent(this, ActivityUserHiCameraManualList.class);
				break;

			case 3:
				intent = new Intent(this, ActivityUserQuickCtrlDeviceList.class);
				break;
		}

		// A stored value outside 0 to 3 leaves intent null, so this screen just finishes without
		// opening another.
		if (intent != null) {
			// All launch extras are forwarded, DEVICE_NOTIFY included; a launch from the home
			// screen has none.
			if (launchExtras != null)
				intent.putExtras(launchExtras);
			startActivity(intent);
		}
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		
		if(this.orientation != orientation) {
			this.orientation = orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_logo2);
		
		AppLogger.logInfo("ActivityUserLogo2", "onCreate");
		
		// Null when the launch carries no notification, which keeps the stored start-screen choice
		// and the normal wait counts.
		deviceNotify = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_NOTIFY");
		launchExtras = getIntent().getExtras();
		
		logoLayout = (LinearLayout) findViewById(R.id.llLogo_user_logo);
		// Kept hidden until permissions are ready; onResume or the permission callback makes it
		// visible.
		logoLayout.setVisibility(View.INVISIBLE);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		messageDialog = new DialogHelper(this);
		
		boolean check = preferences.getBoolean("IS_CHECK_SERVICE", true);
		// Copied into the checkService field of the application singleton.
		ApplicationIOTNoGroup.getInstance().checkService = check;
		// Writes the default true explicitly only when the key is absent; an existing value is
		// left as it is.
		if(check && !preferences.contains("IS_CHECK_SERVICE"))
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("IS_CHECK_SERVICE", true);
			editor.commit();
		}
		
		String dbVer = preferences.getString("DB_FIRST_VER", "0");
		// "0" is the default when no version was ever stored, so a first run counts as needing an
		// upgrade; any stored value other than the accepted one does as well.
		if (dbVer.equals("0")) {
			// 初始版本未曾建立
			dbUpgradeNeeded = true;
		} else {
			if ("20240105".equals(dbVer)) {
				// already at the current version
			} else {
				dbUpgradeNeeded = true;
			}
		}

		// When permissions are already granted, the service and database task start here;
		// otherwise these steps wait for onRequestPermissionsResult, which handles request code
		// 66.
		if (PermissionUtils.checkAndRequestPermissions(this)) {
			permissionsReady = true;

			NetClient.startServiceFromPackage(getApplicationContext(), "ActivityUserLogo2", "");

			DatabaseInitTask databaseInitTask = new DatabaseInitTask(getApplicationContext());
			databaseInitTask.execute("ver");
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Cleared before the interrupt so the woken worker sees it and returns; the next onResume
		// starts a fresh count from the start.
		running = false;
		if(thread != null)
		{
			thread.interrupt();
			thread = null;
		}
		
		messageDialog.dismissAlert();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 66:
				if (PermissionUtils.arePermissionsGranted(permissions, grantResults)) {
					//Permission granted
					permissionsReady = true;

					NetClient.startServiceFromPackage(getApplicationContext(), "ActivityUserLogo2", "");

					DatabaseInitTask databaseInitTask = new DatabaseInitTask(getApplicationContext());
					databaseInitTask.execute("ver");

					// This callback can arrive after onResume has already returned early, so it
					// repeats onResume's start logic here.
					logoLayout.setVisibility(View.VISIBLE);
					if (running || (thread != null && thread.isAlive())) {
						// already running
					} else {
						running = true;
						thread = new Thread(r);
						thread.start();
					}
				} else {
					//Permission not granted
					messageDialog.setNegativeListener(closeListener);
					messageDialog.showAlert(true, getString(R.string.dialog_title_message), "請開啟相應需要的權限後再使用本程式");
				}
				break;
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		if (!permissionsReady) {
			//Permission is not granted, wait for the permission result first!
			return;
		}

		logoLayout.setVisibility(View.VISIBLE);
		if(running || (thread != null && thread.isAlive()))
		{
			// already running
		}
		else
		{
			running = true;
			thread = new Thread(r);
			thread.start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
