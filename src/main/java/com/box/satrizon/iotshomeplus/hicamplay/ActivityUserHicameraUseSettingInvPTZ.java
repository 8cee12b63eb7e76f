/*
 * Lets the user set horizontal and vertical PTZ inversion for the camera held by HiCamManager.
 * Where the camera reports support, it also sets a smart-track flag. onCreate reads the stored bit
 * mask from AppDatabase and sets the toggles: a Camera2 record is used when there is no NODE
 * extra, a CameraHiCam record otherwise. The setup button merges the toggles back into the mask
 * and saves it. Smart-track state travels over the camera's IO-control channel: onResume asks for
 * it, sessionCallback receives it and posts to handler to update the toggle, and saving sends the
 * new value and waits up to five seconds for the reply.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.GuardedConnection;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

import app.device.DeviceRecord;
import app.util.AppDatabase;

public class ActivityUserHicameraUseSettingInvPTZ extends Activity {
	GuardedConnection.SessionData node;
	DeviceRecord device;
	private HiCamera camera;
	AppDatabase.Camera2 cameraSetting;
	private AppDatabase settingManager;
	AppDatabase.CameraHiCam nodeSetting;
	ToggleButton invertHorizontalButton, invertVerticalButton,
			smartTrackButton;
	private DialogHelper loadingDialog;
	public SharedPreferences preferences;
	/** 智能跟踪 */
	protected VelreViaDefines.HI_P2P_SMART_MOTO smartMoto = null;
	/**
	 * Set in onCreate only when the camera reports command 0x00004170; it gates the query in
	 * onResume and the send-and-wait path on save.
	 */
	private boolean smartTrackSupported = false;

	/**
	 * False until the first onResume; onActivityResult clears it so that returning from a child
	 * activity re-registers and re-queries instead of closing.
	 */
	private boolean isResume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_hicamera_use_setting_invptz);
		ImageView btnBack, btnSetup;

		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

		camera = HiCamManager.getInstance().camera;
		invertHorizontalButton = (ToggleButton) findViewById(R.id.tbtnInvH_user_hicamera_use_setting_invptz);
		invertVerticalButton = (ToggleButton) findViewById(R.id.tbtnInvV_user_hicamera_use_setting_invptz);
		smartTrackButton = (ToggleButton) findViewById(R.id.tbtnSTrack_user_hicamera_use_setting_invptz);
		LinearLayout layoutSTrack = (LinearLayout) findViewById(R.id.llayoutSTrack_user_hicamera_use_setting_invptz);
		btnBack = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_setting_invptz);
		btnSetup = (ImageView) findViewById(R.id.imgSetup_user_hicamera_use_setting_invptz);
		loadingDialog = new DialogHelper(this);
		settingManager = new AppDatabase(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		int invPtz = 0;
		// With no NODE extra the Camera2 record keyed by camera UID is used, otherwise the
		// CameraHiCam record keyed by device.macAddress. A missing record gets a default that is only
		// stored when setup is pressed.
		if (node == null) {
			cameraSetting = settingManager.findCameraByHicamId(camera
					.getUid());
			if (cameraSetting == null) {
				cameraSetting = new AppDatabase.Camera2();
				cameraSetting.hicamId = camera.getUid();
			}

			invPtz = cameraSetting.invPtz;
			// For cameraType 2 or above, a preference keyed by UID overrides the database mask: if
			// the key is present with 2, only vertical is checked even when the record holds 0.
			if (cameraSetting.cameraType >= 2) {
				String mid = "CAM_SETTING_INVPTZ_" + camera.getUid();
				if (preferences.contains(mid))
					invPtz = preferences.getInt(mid, 0);
			}
		} else {
			nodeSetting = settingManager
					.findCameraHiCamByKitMac(device.macAddress);
			if (nodeSetting == null) {
				nodeSetting = new AppDatabase.CameraHiCam();
				nodeSetting.kitMac = device.macAddress;
				nodeSetting.hicamId = camera.getUid();
			}
			invPtz = nodeSetting.invPtz;
		}
		// Bit value 1 drives the horizontal toggle and bit value 2 the vertical one, so invPtz 3
		// checks both; other bits are ignored here.
		if ((invPtz & 1) != 0)
			invertHorizontalButton.setChecked(true);
		else
			invertHorizontalButton.setChecked(false);
		if ((invPtz & 2) != 0)
			invertVerticalButton.setChecked(true);
		else
			invertVerticalButton.setChecked(false);
		isResume = false;

		if (camera != null && camera.getCommandFunction(0x00004170)) {
			smartTrackSupported = true;
			layoutSTrack.setVisibility(View.VISIBLE);
		}

		btnBack.setClickable(true);
		btnBack.setOnClickListener(clickListener);
		btnSetup.setClickable(true);
		btnSetup.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (settingManager != null)
			settingManager.close();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is dropped while paused so replies are not handled then; onResume registers
		// it again.
		loadingDialog.dismissAlert();

		if (camera != null)
			camera.unregisterIOSessionListener(sessionCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A second resume with no onActivityResult in between ends the activity with result -77.
		// Android delivers onActivityResult before onResume, so returning from a child resets the
		// flag first.
		if (isResume) {
			setResult(-77);
			this.finish();
		} else {
			isResume = true;
			camera.registerIOSessionListener(sessionCallback);
			if (smartTrackSupported) {
				camera.sendIOCtrl(0x00004170, new byte[0]);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isResume = false;
		// Result codes of -77 or lower are passed on to this activity's caller, so a chain of
		// screens closes together.
		if (resultCode <= -77) {
			this.setResult(resultCode);
			this.finish();
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imgBack_user_hicamera_use_setting_invptz:
					onBackPressed();
					break;
				case R.id.imgSetup_user_hicamera_use_setting_invptz:
					// Starts from the stored mask rather than 0, so bits other than the two
					// inversion bits survive the save.
					int invPtz = 0;
					if (node == null) {
						invPtz = cameraSetting.invPtz;
						String mid = "CAM_SETTING_INVPTZ_" + camera.getUid();
						if (preferences.contains(mid))
							invPtz = preferences.getInt(mid, 0);
					} else
						invPtz = nodeSetting.invPtz;
					// Setting uses OR; clearing uses -2, which removes only bit value 1 (5 & -2 =
					// 4), and -3, which removes only bit value 2 (6 & -3 = 4).
					if (invertHorizontalButton.isChecked())
						invPtz |= 1;
					else
						invPtz &= -2;
					if (invertVerticalButton.isChecked())
						invPtz |= 2;
					else
						invPtz &= -3;
					if (node == null) {
						cameraSetting.invPtz = invPtz;
						settingManager.saveCamera(cameraSetting);
						if (cameraSetting.cameraType >= 2) {
							String mid = "CAM_SETTING_INVPTZ_"
									+ camera.getUid();
							SharedPreferences.Editor editor = preferences
									.edit();
							// A zero mask removes the key, so the next load falls back to the
							// database value, which was just saved as 0 too.
							if (invPtz != 0)
								editor.putInt(mid, invPtz);
							else
								editor.remove(mid);
							editor.commit();
						}
					} else {
						nodeSetting.invPtz = invPtz;
						settingManager.saveCameraHiCam(nodeSetting);
					}
					// With smart track the activity stays open until the camera answers command
					// 0x0000416F or the 5000 ms spinner times out; without it the activity
					// finishes at once.
					if (smartTrackSupported) {
						sendSTrackSetting();
						loadingDialog.setTimeoutListener(timeoutListener);
						loadingDialog.showSpinnerTimed(5000L);
					} else {
						setResult(RESULT_OK);
						finish();
					}
					break;
			}
		}
	};
	/**
	 * 逾時對話窗
	 */
	DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
		@Override
		public void onTimeout() {
			// Reached when no reply arrives in time; the negative button's exitListener then ends
			// the activity with result -77.
			loadingDialog.dismissProgress();
			loadingDialog.setNegativeListener(exitListener);
			loadingDialog.setNeutralListener(null);
			loadingDialog.setPositiveListener(null);
			loadingDialog.showAlert(true,
					getString(R.string.dialog_title_message),
					getString(R.string.dialog_content_timeout));
		}

	};
	/**
	 * 結束動作
	 */
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};

	ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {

		@Override
		public void receiveSessionState(HiCamera camera, int state) {

		}

		@Override
		public void receiveIOCtrlData(HiCamera camera, int sIOCtrlType,
				byte[] data, int size) {
			switch (sIOCtrlType) {
				// This is the reply to the save sent by sendSTrackSetting, and the activity
				// finishes with RESULT_OK as soon as it arrives.
				case 0x0000416F: {
					setResult(RESULT_OK);
					finish();
				}
				break;
				case 0x00004170: {
					// Parses the reply to the query sent in onResume and hands the toggle update
					// to handler instead of touching the view here.
					smartMoto = new VelreViaDefines.HI_P2P_SMART_MOTO(data);
					handler.sendEmptyMessage(1);
				}
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					if (smartMoto != null)
						smartTrackButton.setChecked(smartMoto.bSmartTrack != 0);
				}
				break;
			}
		}

	};

	private void sendSTrackSetting() {
		// The value 1 or 0 is cached in smartMoto and also sent; the payload comes from
		// parseContent rather than smartMoto, so a null cache still sends.
		int checked = smartTrackButton.isChecked() ? 1 : 0;
		// the current setting may not have been received yet
		if (smartMoto != null)
			smartMoto.bSmartTrack = checked;
		camera.sendIOCtrl(0x0000416F,
				VelreViaDefines.HI_P2P_SMART_MOTO.parseContent(checked));
	}

	/**
	 * Updated by onConfigurationChanged; starting at -1 means the first configuration change is
	 * recorded.
	 */
	private int orientation = -1;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

}
