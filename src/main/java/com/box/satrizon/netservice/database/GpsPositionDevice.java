/*
 * Tracks the device's current position by combining the GPS and network location providers.
 * start() checks both location permissions, seeds the coordinates from the last known GPS location
 * and registers both listeners on the main looper. Network fixes fill in the coordinates only
 * until the first GPS fix arrives, and that fix unregisters the network listener. stop()
 * unregisters whatever is still registered, and the getters return whichever coordinates were
 * written last.
 */
package com.box.satrizon.netservice.database;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.util.AppLogger;

/**
 * All listener callbacks run on the main looper, so the fields below are written and read on that
 * thread without locking.
 */
public class GpsPositionDevice {
	private Context context;
	private LocationManager locationManager;
	private String provider;
	/**
	 * Set by the first GPS fix; while false, network fixes may overwrite the coordinates.
	 */
	private boolean hasLocationFix;
	private boolean gpsRequested;
	private boolean networkRequested;
	private double latitude;
	private double longitude;
	private boolean started;
	
	public GpsPositionDevice(Context context) {
		this.context = context;
		locationManager = null;
		provider = LocationManager.GPS_PROVIDER;
		this.hasLocationFix = false;
		this.gpsRequested = false;
		this.networkRequested = false;
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.started = false;
	}
	
	/**
	 * Plain Euclidean distance on the raw numbers, so degree inputs give a result in degrees, not
	 * metres; for example (0,0) to (3,4) gives 5.
	 */
	public static double getDistance(double x1, double y1, double x2, double y2) {
		double deltaX = x2 - x1;
		double deltaY = y2 - y1;
		return Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
	}
	
	/**
	 * Returns false only when no LocationManager is available; start() then leaves the device
	 * unstarted.
	 */
	private boolean initGPSProc_normal() {
		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		provider = LocationManager.GPS_PROVIDER;
		if (locationManager == null) return false;
		
		// Seeds latitude and longitude from the cached GPS location so the getters have a value
		// before any callback; when there is none they keep their previous values.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
		}
		// Cleared so the network listener can update the coordinates until GPS reports a fresh
		// fix.
		this.hasLocationFix = false;
		// GPS updates at most every 10000 ms and only after 10 m of movement.
		locationManager.requestLocationUpdates(provider, 10000, 10, gpsListener, Looper.getMainLooper());
		this.gpsRequested = true;
		// Minimum time and distance of 0 ask for network updates as often as the provider sends
		// them.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener, Looper.getMainLooper());
		this.networkRequested = true;
	
		return true;
	}
	
	/**
	 * Each flag is cleared even when locationManager is null, so a later start begins from a clean
	 * state.
	 */
	private void releaseGPSProc_normal() {
		if (this.gpsRequested) {
			if (locationManager != null) {
				locationManager.removeUpdates(gpsListener);
			}
			this.gpsRequested = false;
		}
		if (this.networkRequested) {
			if (locationManager != null) {
				locationManager.removeUpdates(networkListener);
			}
			this.networkRequested = false;
		}
	}
	
	// Define a listener that responds to GPS location updates
	LocationListener gpsListener = new LocationListener() {
	    public void onLocationChanged(Location location) {
	      // Called when a new location is found by the GPS provider; network updates are no longer needed.
	    	latitude = location.getLatitude();
	    	longitude = location.getLongitude();
	    	hasLocationFix = true;
	    	// Network updates stop at the first GPS fix; later fixes find the flag already false.
	    	if (networkRequested) {
		    	if (locationManager != null) {
		    		locationManager.removeUpdates(networkListener);
		    	}
		    	networkRequested = false;
	    	}
	    	// Logs getY() before getX(), that is longitude before latitude.
	    	AppLogger.logInfo("GPSPositionDevice", "GPS onLocationChanged:(" + getY() + "," + getX() + ")");
	    }

	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    	AppLogger.logInfo("GPSPositionDevice", "GPS onStatusChanged");
	    }

	    public void onProviderEnabled(String provider) {
	    	AppLogger.logInfo("GPSPositionDevice", "GPS onProviderEnabled");
	    }

	    // Zeroes the coordinates and unregisters only the GPS listener; a network listener that is
	    // still registered keeps running.
	    public void onProviderDisabled(String provider) {
	      // Called when the provider is disabled.
	    	latitude = 0.0;
	    	longitude = 0.0;
	    	if (locationManager != null) {
	    		locationManager.removeUpdates(gpsListener);
	    	}
	    	gpsRequested = false;
	    	AppLogger.logInfo("GPSPositionDevice", "GPS onProviderDisabled");
	    }
	  };
	  
	  // Listener for network location updates, used until GPS has a fix
	  LocationListener networkListener = new LocationListener() {
		    // Network fixes are logged every time, but they change the coordinates only while no
		    // GPS fix has arrived.
		    public void onLocationChanged(Location location) {
		      // Called when a new location is found by the network location provider.
		    	if (!hasLocationFix) {
		    		latitude = location.getLatitude();
		    		longitude = location.getLongitude();
		    	}
		    	AppLogger.logInfo("GPSPositionDevice", "Network onLocationChanged:(" + getY() + "," + getX() + ")");
		    }

		    public void onStatusChanged(String provider, int status, Bundle extras) {
		    	AppLogger.logInfo("GPSPositionDevice", "Network onStatusChanged");
		    }

		    public void onProviderEnabled(String provider) {
		    	AppLogger.logInfo("GPSPositionDevice", "Network onProviderEnabled");
		    }

		    // Zeroes the coordinates and unregisters only the network listener.
		    public void onProviderDisabled(String provider) {
		      // Called when the provider is disabled.
		    	latitude = 0.0;
		    	longitude = 0.0;
		    	if (locationManager != null) {
		    		locationManager.removeUpdates(networkListener);
		    	}
		    	networkRequested = false;
		    	AppLogger.logInfo("GPSPositionDevice", "Network onProviderDisabled");
		    }
		  };
	
	public double getLatitude() {
		return this.latitude;
	}
	
	public double getLongitude() {
		return this.longitude;
	}
	
	/**
	 * getX returns the latitude and getY returns the longitude.
	 */
	public double getX() {
		return this.latitude;
	}
	
	public double getY() {
		return this.longitude;
	}
	
	/**
	 * Calling start twice has no effect; if a permission is missing it returns without registering
	 * anything and leaves started false, so a later call can retry.
	 */
	public void start() {
		if (this.started) return;
		// Both fine and coarse location must be granted; either one alone is not enough.
		if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED)
				&& (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED)) {
			if (this.initGPSProc_normal()) {
				this.started = true;
			} else {
				this.started = false;
			}
		}
	}
	
	/**
	 * Does nothing unless start succeeded, so repeated calls are harmless.
	 */
	public void stop() {
		if (!this.started) return;
		this.releaseGPSProc_normal();
		this.started = false;
	}

}
