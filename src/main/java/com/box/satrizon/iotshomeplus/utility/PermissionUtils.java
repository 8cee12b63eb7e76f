/*
 * Checks and requests the runtime permissions the app needs, choosing the set by Android version,
 * and later reads the grant results. checkAndRequestPermissions returns true only when every
 * permission its branch checks is already granted. Otherwise it makes one request with code 66 and
 * returns false, so the caller must wait for the activity's permission-result callback and hand
 * those arrays to arePermissionsGranted. That second check looks only at camera, both location
 * permissions and, below Android 13, storage, so phone-state, microphone and media-image results
 * don't change its answer.
 */
package com.box.satrizon.iotshomeplus.utility;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import app.util.PermissionHelper;

public class PermissionUtils {
	/**
	 * Picks one of three branches: Android 13 and up, Android 11 and 12, and anything older. The
	 * request call returns at once; the user's answers arrive later through the activity's
	 * permission-result callback.
	 */
	public static boolean checkAndRequestPermissions(Activity ca)
	{
		// From Android 13 on, READ_MEDIA_IMAGES takes the place of the two external-storage
		// permissions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			int readPhonePermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.READ_PHONE_STATE);
			int camPermission = ContextCompat.checkSelfPermission(ca, Manifest.permission.CAMERA);
			int fineLocationPermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.ACCESS_FINE_LOCATION);
			int coarseLocationPermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.ACCESS_COARSE_LOCATION);
			int micPermission = ContextCompat.checkSelfPermission(ca, Manifest.permission.RECORD_AUDIO);

			int readImagesPermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.READ_MEDIA_IMAGES);
			// A single missing permission is enough to request the whole list again.
			if (readPhonePermission!=PermissionChecker.PERMISSION_GRANTED ||
					camPermission!=PermissionChecker.PERMISSION_GRANTED ||
					fineLocationPermission!=PermissionChecker.PERMISSION_GRANTED ||
					coarseLocationPermission!=PermissionChecker.PERMISSION_GRANTED ||
					micPermission!=PermissionChecker.PERMISSION_GRANTED ||
					readImagesPermission!=PermissionChecker.PERMISSION_GRANTED)
			{
				// The caller matches request code 66 in its result callback to know these answers
				// belong to this request.
				ActivityCompat.requestPermissions(ca, new String[] { Manifest.permission.READ_PHONE_STATE,
								Manifest.permission.CAMERA,
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.RECORD_AUDIO,
								Manifest.permission.READ_MEDIA_IMAGES},
						66);
				return false;
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			int readPhonePermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.READ_PHONE_STATE);
			int camPermission = ContextCompat.checkSelfPermission(ca, Manifest.permission.CAMERA);
			int fineLocationPermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.ACCESS_FINE_LOCATION);
			int coarseLocationPermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.ACCESS_COARSE_LOCATION);
			int micPermission = ContextCompat.checkSelfPermission(ca, Manifest.permission.RECORD_AUDIO);
			int readStoragePermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.READ_EXTERNAL_STORAGE);
			int writeStoragePermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (readPhonePermission!=PermissionChecker.PERMISSION_GRANTED ||
					camPermission!=PermissionChecker.PERMISSION_GRANTED ||
					fineLocationPermission!=PermissionChecker.PERMISSION_GRANTED ||
					coarseLocationPermission!=PermissionChecker.PERMISSION_GRANTED ||
					readStoragePermission!=PermissionChecker.PERMISSION_GRANTED ||
					writeStoragePermission!=PermissionChecker.PERMISSION_GRANTED||
					micPermission!=PermissionChecker.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(ca, new String[] { Manifest.permission.READ_PHONE_STATE,
								Manifest.permission.CAMERA,
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.RECORD_AUDIO,
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_MEDIA_IMAGES},
						66);
				return false;
			}
		}
		else
		{
			// Below Android 11 the phone-state permission is neither checked nor requested.
			int camPermission = ContextCompat.checkSelfPermission(ca, Manifest.permission.CAMERA);
			int fineLocationPermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.ACCESS_FINE_LOCATION);
			int coarseLocationPermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.ACCESS_COARSE_LOCATION);
			int micPermission = ContextCompat.checkSelfPermission(ca, Manifest.permission.RECORD_AUDIO);
			int readStoragePermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.READ_EXTERNAL_STORAGE);
			int writeStoragePermission  = ContextCompat.checkSelfPermission(ca, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (camPermission!=PermissionChecker.PERMISSION_GRANTED ||
					fineLocationPermission!=PermissionChecker.PERMISSION_GRANTED ||
					coarseLocationPermission!=PermissionChecker.PERMISSION_GRANTED ||
					readStoragePermission!=PermissionChecker.PERMISSION_GRANTED ||
					writeStoragePermission!=PermissionChecker.PERMISSION_GRANTED||
					micPermission!=PermissionChecker.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(ca, new String[] { Manifest.permission.CAMERA,
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.RECORD_AUDIO,
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						66);

				return false;
			}
		}

		// Reached only when the branch's checks all passed, so no request was made.
		return true;
	}

	/**
	 * Starts from the camera result and ANDs in each later one, so a single denial fixes the
	 * answer at false; for example, camera granted but fine location denied returns false whatever
	 * follows.
	 */
	public static boolean arePermissionsGranted(String[] permissions, int[] grantResults)
	{
		boolean allGranted = PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.CAMERA);
		allGranted &= PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION);
		allGranted &= PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_COARSE_LOCATION);

		// storage permissions are only requested below Android 13
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
		{
			allGranted &= PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE);
			allGranted &= PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		return allGranted;
	}
}
