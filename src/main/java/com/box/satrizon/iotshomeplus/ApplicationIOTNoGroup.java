/*
 * Sets up process-wide state when the app process starts. onCreate keeps a static instance and
 * installs a crash logger as the default uncaught-exception handler. It also creates notification
 * channels on Android 8.0 and above, gives the NetClient singleton its label list, creates an
 * empty device map and initializes push registration. MultiDex is installed in attachBaseContext,
 * which runs before onCreate, and getInstance returns null until onCreate has run.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.box.satrizon.widget.CSTBApplication;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.CrashLogger;
import app.util.PushRegistrar;

import java.util.HashMap;

public class ApplicationIOTNoGroup extends CSTBApplication {
	
	/**
	 * Null until onCreate assigns it.
	 */
	private static ApplicationIOTNoGroup instance = null;
	
	/**
	 * Keyed by Integer; null before onCreate, then an empty map.
	 */
	public HashMap<Integer, DeviceRecord> deviceMap = null;
	
	public boolean mainActive = false;
	public boolean dialogShown = false;
	public boolean nearbyEnabled = false;
	public boolean notifyEnabled = false;
	
	public static ApplicationIOTNoGroup getInstance() {
		return instance;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must run this early so classes in secondary dex files can load during onCreate.
		MultiDex.install(this);
	}
	
	@SuppressLint("UseSparseArrays")
	public void onCreate() {
		super.onCreate();
		
		instance = this;
		// Replaces the handler for every thread that sets none of its own.
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this.getApplicationContext(), this.getPackageName()));
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	// Android 8.0 or above.
			// Notification channels exist only from Android 8.0, hence the version check.
			this.createNotificationChannels();
		}
		
		NetClient netInstance = NetClient.getInstance();
		// Replaces the label array on the singleton once per process start.
		netInstance.labels = new String[] { "com.box.satrizon.iotshome", "com.box.satrizon.iotshomestar",
				"com.box.satrizon.iotshomecube", "com.box.satrizon.iotshomeplusdev", "com.box.satrizon.iotshomestardev",
				"com.box.satrizon.centergau"};
		
		this.deviceMap = new HashMap<Integer, DeviceRecord>();
		
		PushRegistrar.initialize(this);
	}
	
	public void onTerminate() {
		super.onTerminate();
		AppLogger.logInfo("ApplicationIOTNoGroup", "onTerminate");
	}
	
	public String getVersionName() {
		try {
			// Reads through the static instance; returns null if the package lookup throws.
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@SuppressLint("NewApi")
	public void createNotificationChannels() {
		NotificationManager notifyManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		
		android.app.NotificationChannel nearChannel = new android.app.NotificationChannel("com.box.satrizonchannel.notify.near", "接近偵測通知", android.app.NotificationManager.IMPORTANCE_LOW);
		android.app.NotificationChannel doorbellChannel = new android.app.NotificationChannel("com.box.satrizonchannel.notify.dbell", "門鈴響鈴通知", android.app.NotificationManager.IMPORTANCE_DEFAULT);
		android.app.NotificationChannel quietDoorbellChannel = new android.app.NotificationChannel("com.box.satrizonchannel.notify.dbell_no_disturb", "門鈴通知(勿擾模式)", android.app.NotificationManager.IMPORTANCE_DEFAULT);
		android.app.NotificationChannel doorOpenChannel = new android.app.NotificationChannel("com.box.satrizonchannel.notify.door_open", "大門打開通知", android.app.NotificationManager.IMPORTANCE_DEFAULT);
		android.app.NotificationChannel doorCloseChannel = new android.app.NotificationChannel("com.box.satrizonchannel.notify.door_close", "大門關閉通知", android.app.NotificationManager.IMPORTANCE_DEFAULT);
		android.app.NotificationChannel alarmChannel = new android.app.NotificationChannel("com.box.satrizonchannel.notify.alarm", "警示通知", android.app.NotificationManager.IMPORTANCE_DEFAULT);
		android.app.NotificationChannel normalChannel = new android.app.NotificationChannel("com.box.satrizonchannel.notify.normal", "一般推播通知", android.app.NotificationManager.IMPORTANCE_DEFAULT);
		
		doorbellChannel.enableVibration(true);
		doorbellChannel.enableLights(true);
		doorbellChannel.setSound(Uri.parse("android.resource://"+ getPackageName() + "/" + R.raw.doorbell), 
				new android.media.AudioAttributes.Builder()
				.setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .build());
		
		quietDoorbellChannel.enableVibration(true);
		quietDoorbellChannel.enableLights(true);
		// Null sound with null attributes makes the channel silent.
		quietDoorbellChannel.setSound(null, null);
		
		alarmChannel.enableVibration(true);
		alarmChannel.enableLights(true);
		alarmChannel.setSound(Uri.parse("android.resource://"+ getPackageName() + "/" + R.raw.alarm), 
				new android.media.AudioAttributes.Builder()
				.setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .build());
		
		normalChannel.enableVibration(true);
		normalChannel.enableLights(true);
		
		// One attribute set is shared by the three channels that use the default notification
		// sound.
		Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		android.media.AudioAttributes attributes = new android.media.AudioAttributes.Builder()
				.setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .build();
		doorOpenChannel.setSound(defaultUri, attributes);
		doorCloseChannel.setSound(defaultUri, attributes);
		normalChannel.setSound(defaultUri, attributes);

		// Sound, lights and vibration must be set before this call, since re-creating an existing
		// channel does not change those settings.
		notifyManager.createNotificationChannel(nearChannel);
		notifyManager.createNotificationChannel(doorbellChannel);
		notifyManager.createNotificationChannel(quietDoorbellChannel);
		notifyManager.createNotificationChannel(doorOpenChannel);
		notifyManager.createNotificationChannel(doorCloseChannel);
		
		notifyManager.createNotificationChannel(alarmChannel);
		notifyManager.createNotificationChannel(normalChannel);
	}
}
