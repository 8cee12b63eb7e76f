/*
 * Application object that holds app-wide state such as the network service reference and the
 * service-check flag. On creation it restores the check flag from default shared preferences,
 * resets the last check time and, on Android 8.0 and later, creates the low-importance
 * notification channel that the service's notifications use.
 */
package com.box.satrizon.widget;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.box.satrizon.netservice.CSTBNetService;

public class CSTBApplication extends Application {
	
	/**
	 * Shared app-wide; null until some other component assigns it.
	 */
	public CSTBNetService netService = null;
	/**
	 * Volatile so that a write on one thread is seen by readers on another; onCreate overwrites it
	 * from the stored preference.
	 */
	public volatile boolean checkService = true; // enabled
	public volatile long lastCheckTime;
	
	public boolean debugMode = true;
	public boolean logEnabled = true;
	public boolean cacheEnabled = true;
	public boolean reconnectEnabled = true;
	public boolean autoStart = true;

    /**
     * NotificationChannel exists only from API 26, so the lint check is suppressed and onCreate
     * guards the call with a version check.
     */
    @SuppressLint("NewApi")
	public void createServiceChannel() {
    	NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("com.box.satrizon.channel.service","IOT服務", NotificationManager.IMPORTANCE_MIN);
        notificationManager.createNotificationChannel(channel);
    }

        
	@Override
	public void onCreate() {
		super.onCreate();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// Defaults to true when the preference has never been stored.
		this.checkService = pref.getBoolean("IS_CHECK_SERVICE", true);
		this.lastCheckTime = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createServiceChannel();
		}
	}
	
	

}
