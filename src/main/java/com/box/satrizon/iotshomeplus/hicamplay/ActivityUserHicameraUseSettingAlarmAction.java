/*
 * Loads a camera's alarm-action settings, lets the user edit them, and writes them back to the
 * camera, the local database and a notification server. onCreate reads the intent extras, picks
 * either the kit record (when a node is passed) or the standalone camera record, and sets the
 * notification toggles from its bit flags. onResume sends query commands; their replies arrive in
 * sessionCallback and reach the views through messageHandler. The setup button pushes the edited
 * parameters to the camera, binds or unbinds push, and, when the notification flags changed, posts
 * a JSON request whose reply in enableCallback updates the record and finishes the screen. onPause
 * saves whichever record is in use, and result codes at or below -77 are passed on through
 * setResult before the screen finishes.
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
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.ActionRequestTask;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.GuardedConnection;
import app.device.DeviceRecord;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.NumericCodec;
import core.hicam.command.CounterCodec;
import core.hicam.command.FrameMessage;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.push.HiPushSDK;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserHicameraUseSettingAlarmAction extends Activity {

	/**
	 * Shared by the timed spinner shown during the server request and by the disconnect and
	 * timeout alerts; onPause dismisses any alert still showing.
	 */
	private DialogHelper loadingDialog;
	/**
	 * Opened in onCreate and closed in onDestroy; serves both the standalone camera lookup by UID
	 * and the kit lookup by MAC, and saves the chosen record in onPause.
	 */
	private AppDatabase alarmSettingStore;
	private SettingsStore userStore;
	/**
	 * Holds a per-UID notify flag for records with cameraType 2 or more; when present, it
	 * overrides the database value on load.
	 */
	public SharedPreferences prefs;

	/**
	 * Set by onResume and cleared by onActivityResult. A second onResume without a child result in
	 * between therefore finishes the screen with -77.
	 */
	private boolean resumed;
	/**
	 * Fixed once in onCreate from the camera's support for command 16773; gates that query in
	 * onResume.
	 */
	private boolean soundSupported;
	private boolean entOneMode;

	GuardedConnection.SessionData node;
	DeviceRecord device;
	/**
	 * After onCreate at most one of this and nodeAlarmSetting is non-null, and both are null if
	 * the lookup finds no record; the branches that build JSON, save or update check them in the
	 * same order.
	 */
	AppDatabase.Camera2 cameraAlarmSetting;
	AppDatabase.CameraHiCam nodeAlarmSetting;

	ToggleButton notifyToggle;
	ToggleButton notifySoundToggle;
	EditText notifyNameEdit;

	ToggleButton sdRecToggle;
	ToggleButton emailToggle;
	ToggleButton ftpToggle;
	ToggleButton ftpVideoToggle;
	Spinner picNumSpinner;

	ToggleButton alarmSoundToggle;
	LinearLayout soundTypeLayout;
	LinearLayout soundTimeLayout;
	TextView soundTypeText;
	TextView soundTimeText;

	private HiCamera camera;
	/**
	 * These three stay null until the matching camera reply arrives; the setup click and the sound
	 * toggle skip any that are still null.
	 */
	private VelreViaDefines.HI_P2P_S_ALARM_PARAM alarmParam = null;
	private VelreViaDefines.HI_P2P_SNAP_ALARM snapAlarm = null;
	private VelreViaDefines.ALARMTOSOUND_TYPE alarmSoundType = null;
	/**
	 * The three sound values are always sent together as one 16774 payload, so changing any one of
	 * them resends the other two unchanged.
	 */
	private int soundType = 0;
	private int soundDuration = 0;
	private int soundEnabled = 0;
	/**
	 * Empty until the background lookup started in onCreate completes, and stays empty if that
	 * lookup fails; volatile because a worker thread writes it while the UI thread reads it.
	 */
	private volatile String cameraMotionHost = "";

	/**
	 * Starts at -1 and holds the orientation from the most recent configuration change.
	 */
	private int orientation = -1;



	private HiPushSDK pushSdk;
	/**
	 * Set to 1 before command 16690 is sent and replaced by the session id from a successful bind;
	 * passed to unbind when notifications are turned off.
	 */
	private int pushBindId;

	/**
	 * Chooses a server address from the UID prefix, compared without case; a null or empty UID
	 * returns an empty string. Checks run in order: first prefix list, second list, the
	 * five-character prefix, the last four-character prefix, then the fallback. The UID must have
	 * at least four characters, and at least five unless one of the first six prefixes matches.
	 */
	public String getXPushServerAddr(String uid) {
		String host = "";
		// 檢查UID
		if (uid == null || uid.isEmpty()) {
			return host;
		}

		final String UID_PREFIX_AA = "XXXX";
		final String UID_PREFIX_BB = "YYYY";
		final String UID_PREFIX_CC = "ZZZZ";
		final String UID_PREFIX_MAC = "FDTAA";
		final String UID_PREFIX_KSH = "DEAA";

		final String IP_ADDR_KEN = "47.90.64.173";
		final String IP_ADDR_HK  = "47.75.171.122";
		final String IP_ADDR_USA = "52.8.148.221";
		final String IP_ADDR_KSH = "52.52.228.148";
		final String IP_ADDR_SGP = "47.91.149.233";

		final String [] PREFIXES_1 = { UID_PREFIX_AA, UID_PREFIX_BB, UID_PREFIX_CC };

		final String [] PREFIXES_2 = { "WWWW", "TTTT", "UUUU" };

		String uidLeft = uid.substring(0, 4);

		for (int i = 0; i < PREFIXES_1.length; i++) {
			if (PREFIXES_1[i].equalsIgnoreCase(uidLeft)) {
				return IP_ADDR_KEN;
			}
		}

		for (int i = 0; i < PREFIXES_2.length; i++) {
			if (PREFIXES_2[i].equalsIgnoreCase(uidLeft)) {
				return IP_ADDR_HK;
			}
		}

		// The only check that uses five characters, so a four-character UID that reaches this
		// point makes substring throw.
		if (UID_PREFIX_MAC.equalsIgnoreCase(uid.substring(0, 5))) {
			return IP_ADDR_USA;
		}

		if (UID_PREFIX_KSH.equalsIgnoreCase(uidLeft)) {
			return IP_ADDR_KSH;
		}

		return IP_ADDR_SGP;
	}

	/**
	 * Receives the server's reply to the enable request sent by the setup click. Only a ret of
	 * 0x01 counts as success, and it stores the new flags and finishes with RESULT_OK; any other
	 * value shows the disconnect alert, whose button finishes with -77.
	 */
	ActionRequestTask.UpdateListener enableCallback = new ActionRequestTask.UpdateListener() {
		@Override
		public void OnUpdate(String s, int ret, String response, JSONObject rspData) {
			if(ret != 0x01) {
				loadingDialog.setNegativeListener(alertClickListener);
				loadingDialog.setNeutralListener(null);
				loadingDialog.setPositiveListener(null);
				loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect));
				return;
			}

			// Bit 0x01 follows the notify toggle and bit 0x02 the sound toggle; both checked gives
			// 3, sound alone gives 2, neither gives 0. The if chain overwrites the first
			// assignment in every case.
			int notifyBound = notifyToggle.isChecked() ? 1 : 0;
			if (notifyToggle.isChecked() && notifySoundToggle.isChecked()) {
				notifyBound = 0x01 | 0x02;
			} else if (notifyToggle.isChecked()) {
				notifyBound = 0x01;
			} else if (notifySoundToggle.isChecked()) {
				notifyBound = 0x02;
			} else {
				notifyBound = 0;
			}

			if (cameraAlarmSetting != null) {
				cameraAlarmSetting.nickname = notifyNameEdit.getText().toString();
				cameraAlarmSetting.isNotify = notifyBound;
				// For these camera types the flag is also kept in preferences, and a value of 0
				// removes the key, so onCreate falls back to the database value.
				if (cameraAlarmSetting.cameraType >= 2) {
					String keyName = "CAM_SETTING_NOTIFY_SW_" + camera.getUid();
					SharedPreferences.Editor editor = prefs.edit();
					if (notifyBound != 0) {
						editor.putInt(keyName, notifyBound);
					} else {
						editor.remove(keyName);
					}
					// commit writes synchronously, so the key is stored before finish leads to
					// onPause.
					editor.commit();
				}
			} else if (nodeAlarmSetting != null) {
				nodeAlarmSetting.isNotify = notifyBound;
			}
			// finish leads to onPause, which saves the record updated above to the database.
			setResult(Activity.RESULT_OK);
			finish();
		}
	};


	/**
	 * Resolves a host name to its address string through a DNS lookup, returning an empty string
	 * when resolution fails. It blocks, which is why onCreate calls it on a separate thread;
	 * Android forbids network access on the main thread.
	 */
	public String getMyHost(String host) {
		String myHost = "";
		try {
			InetAddress inetAddress = InetAddress.getByName(host);
			myHost = inetAddress.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return myHost;
	}

	/**
	 * Only records the new orientation; the views are not rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}


	/**
	 * The camera must already be set in HiCamManager, since its listener is registered without a
	 * null check. The notification-sound and name rows are always hidden, and entOneMode hides the
	 * recording, mail, FTP and picture-count rows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_hicamera_use_setting_alarmaction);
		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		entOneMode = getIntent().getBooleanExtra("MODE_ENTONE", false);


		// The same camera object is used by every command sent from this screen.
		camera = HiCamManager.getInstance().camera;

		//Setup callback
		camera.registerIOSessionListener(sessionCallback);

		notifyToggle = (ToggleButton)findViewById(R.id.tbtnNotification_user_hicamera_use_setting_alarmaction);
		notifySoundToggle = (ToggleButton)findViewById(R.id.tbtnNotificationSound_user_hicamera_use_setting_alarmaction);
		notifyNameEdit = (EditText)findViewById(R.id.editNotifyName_user_hicamera_use_setting_alarmaction);
		sdRecToggle = (ToggleButton)findViewById(R.id.tbtnSDRec_user_hicamera_use_setting_alarmaction);
		emailToggle = (ToggleButton)findViewById(R.id.tbtnEMail_user_hicamera_use_setting_alarmaction);
		ftpToggle = (ToggleButton)findViewById(R.id.tbtnFTP_user_hicamera_use_setting_alarmaction);
		ftpVideoToggle = (ToggleButton)findViewById(R.id.tbtnFTPVideo_user_hicamera_use_setting_alarmaction);
		picNumSpinner = (Spinner)findViewById(R.id.spinPicNum_user_hicamera_use_setting_alarmaction);

		alarmSoundToggle = (ToggleButton)findViewById(R.id.tbtnAlarmSound_user_hicamera_use_setting_alarmaction);
		soundTypeLayout = (LinearLayout)findViewById(R.id.llayoutAlarmSoundType_user_hicamera_use_setting_alarmaction);
		soundTimeLayout = (LinearLayout)findViewById(R.id.llayoutAlarmSoundTime_user_hicamera_use_setting_alarmaction);
		soundTypeText = (TextView)findViewById(R.id.txtAlarmSoundType_user_hicamera_use_setting_alarmaction);
		soundTimeText = (TextView)findViewById(R.id.txtAlarmSoundTime_user_hicamera_use_setting_alarmaction);
		ImageView backBtn = (ImageView)findViewById(R.id.imgBack_user_hicamera_use_setting_alarmaction);
		ImageView setupBtn = (ImageView)findViewById(R.id.imgSetup_user_hicamera_use_setting_alarmaction);

		LinearLayout llayoutNotification = (LinearLayout)findViewById(R.id.llayoutNotification_user_hicamera_use_setting_alarmaction);
		LinearLayout llayoutNotificationSound = (LinearLayout)findViewById(R.id.llayoutNotificationSound_user_hicamera_use_setting_alarmaction);
		LinearLayout llayoutNotifyName = (LinearLayout)findViewById(R.id.llayoutNotifyName_user_hicamera_use_setting_alarmaction);
		LinearLayout llayoutPicNum = (LinearLayout)findViewById(R.id.llayoutPicNum_user_hicamera_use_setting_alarmaction);
		LinearLayout llayoutAlarmSound = (LinearLayout)findViewById(R.id.llayoutAlarmSoundField_user_hicamera_use_setting_alarmaction);

		loadingDialog = new DialogHelper(ActivityUserHicameraUseSettingAlarmAction.this);

		//Prepare database
		alarmSettingStore = new AppDatabase(ActivityUserHicameraUseSettingAlarmAction.this);
		// The user store supplies the push token and phone number for the server request; it is
		// closed in onDestroy.
		userStore = new SettingsStore(this.getApplicationContext());
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		//Disable unnecessary layouts
		llayoutNotificationSound.setVisibility(View.GONE);
		llayoutNotifyName.setVisibility(View.GONE);

		if (entOneMode == true) {
			LinearLayout llayoutSDRec = (LinearLayout)findViewById(R.id.llayoutSDRec_user_hicamera_use_setting_alarmaction);
			LinearLayout llayoutEMail = (LinearLayout)findViewById(R.id.llayoutEMail_user_hicamera_use_setting_alarmaction);
			LinearLayout llayoutFTP = (LinearLayout)findViewById(R.id.llayoutFTP_user_hicamera_use_setting_alarmaction);
			LinearLayout llayoutFTPVideo = (LinearLayout)findViewById(R.id.llayoutFTPVideo_user_hicamera_use_setting_alarmaction);

			llayoutSDRec.setVisibility(View.GONE);
			llayoutEMail.setVisibility(View.GONE);
			llayoutFTP.setVisibility(View.GONE);
			llayoutFTPVideo.setVisibility(View.GONE);
			llayoutPicNum.setVisibility(View.GONE);
		}

		// When node is present, device must also be present, because the kit record is looked up
		// by device.macAddress. Exactly one of the two setting records is left non-null here. Which
		// one it is decides the JSON fields and the record onPause saves.
		if (node != null) {
			cameraAlarmSetting = null;
			nodeAlarmSetting = alarmSettingStore.findCameraHiCamByKitMac(device.macAddress);

			if (nodeAlarmSetting != null) {
				notifyNameEdit.setText(device.name);
				if ((nodeAlarmSetting.isNotify & 0x0001) != 0) {
					notifyToggle.setChecked(true);
				} else {
					notifyToggle.setChecked(false);
				}
				if ((nodeAlarmSetting.isNotify & 0x0002) != 0) {
					notifySoundToggle.setChecked(true);
				} else {
					notifySoundToggle.setChecked(false);
				}
			}
		} else {
			nodeAlarmSetting = null;
			// Standalone cameras are matched by UID; when nothing is found, the toggles keep their
			// layout defaults.
			cameraAlarmSetting = alarmSettingStore.findCameraByHicamId(camera.getUid());
			if (cameraAlarmSetting != null) {
				notifyNameEdit.setText(cameraAlarmSetting.nickname);
				// A stored preference value replaces the database flags, so the toggles below show
				// the last value confirmed by the server.
				if (cameraAlarmSetting.cameraType >= 2) {
					String keyName = "CAM_SETTING_NOTIFY_SW_" + camera.getUid();
					if (prefs.contains(keyName))
					{
						cameraAlarmSetting.isNotify = prefs.getInt(keyName, 0);
					}
				}
				if ((cameraAlarmSetting.isNotify & 0x0001) != 0) {
					notifyToggle.setChecked(true);
				} else {
					notifyToggle.setChecked(false);
				}
				if ((cameraAlarmSetting.isNotify & 0x0002) != 0) {
					notifySoundToggle.setChecked(true);
				} else {
					notifySoundToggle.setChecked(false);
				}
			}
		}


		// The picture-count row appears only outside entOneMode, on chip version 0, and when
		// command 16656 is supported.
		if (entOneMode == false && camera != null) {
			if (camera.getChipVersion() == 0 && camera.getCommandFunction(16656)) {
				llayoutPicNum.setVisibility(View.VISIBLE);
			}
		}

		if (camera != null && camera.getCommandFunction(16773)) {
			soundSupported = true;
			llayoutAlarmSound.setVisibility(View.VISIBLE);
		} else {
			soundSupported = false;
			llayoutAlarmSound.setVisibility(View.GONE);
		}

		//Spinner of picture number
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityUserHicameraUseSettingAlarmAction.this, R.layout.simple_spinner_item_fix, new String[] { "1", "2", "3" });
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		// Spinner positions 0 to 2 stand for 1 to 3 pictures; the setup click adds 1 and the
		// handler subtracts 1.
		picNumSpinner.setAdapter(adapter);

		// Cleared so that the first onResume after creation counts as a fresh start.
		resumed = false;

		//Set callback of click
		backBtn.setClickable(true);
		backBtn.setOnClickListener(clickListener);

		setupBtn.setClickable(true);
		setupBtn.setOnClickListener(clickListener);

		soundTypeLayout.setClickable(true);
		soundTypeLayout.setOnClickListener(clickListener);

		soundTimeLayout.setClickable(true);
		soundTimeLayout.setOnClickListener(clickListener);

		alarmSoundToggle.setOnCheckedChangeListener(checkedChangeListener);

		// Resolves the server host off the main thread, so cameraMotionHost may still be empty
		// when the user first presses setup.
		new Thread(new Runnable() {
			@Override
			public void run() {
				cameraMotionHost = getMyHost("cameramotion.examplecorp.example");
			}
		}).start();
	}

	/**
	 * Android calls this before onResume when returning from a child screen, so clearing resumed
	 * here stops onResume from treating that return as a second resume.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		resumed = false;
		// Codes of -77 and below are handed on to the caller unchanged, so one cancel closes each
		// screen it passes through.
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
			return;
		} else if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 119:
					// Defaults to 5 seconds if the child screen returns no time; the new value is
					// sent to the camera together with the current type and enable flag.
					soundDuration = data.getIntExtra("mTime", 5);
					soundTimeText.setText("" + soundDuration + "秒");
					camera.sendIOCtrl(16774, VelreViaDefines.ALARMTOSOUND_TYPE.parseContent((byte)soundEnabled, (byte)soundType, (byte)soundDuration));
					break;
				case 110:
					soundType = data.getIntExtra("mVoiceType", 0);
					// Types other than 0, 1 and 2 leave the previous label in place, but the new
					// type is still sent.
					switch (soundType) {
						case 0:
							soundTypeText.setText("警報");
							break;
						case 1:
							soundTypeText.setText("犬吠");
							break;
						case 2:
							soundTypeText.setText("自定義錄音");
							break;

					}
					camera.sendIOCtrl(16774, VelreViaDefines.ALARMTOSOUND_TYPE.parseContent((byte)soundEnabled, (byte)soundType, (byte)soundDuration));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Because the handler calls setChecked when the sound reply arrives, a reply that changes the
	 * toggle also runs this listener and sends the values just read back to the camera.
	 */
	ToggleButton.OnCheckedChangeListener checkedChangeListener = new ToggleButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			switch (button.getId()) {
				case R.id.tbtnAlarmSound_user_hicamera_use_setting_alarmaction://警報音訊
					// Taps made before the camera has answered query 16773 change only the toggle;
					// nothing is sent and the rows stay as they are.
					if(alarmSoundType != null) {
						soundEnabled = isChecked ? 1 : 0;
						byte soundType0 = (byte) soundType;
						byte soundDuration0 = (byte) soundDuration;
						byte soundEnabled0 = isChecked ? (byte) 0x01 : (byte) 0x00;
						//add condition for enable/disable layout
						if(soundEnabled == 1){
							soundTypeLayout.setVisibility(View.VISIBLE);
							soundTimeLayout.setVisibility(View.VISIBLE);
						}else{
							soundTypeLayout.setVisibility(View.GONE);
							soundTimeLayout.setVisibility(View.GONE);
						}
						camera.sendIOCtrl(16774, VelreViaDefines.ALARMTOSOUND_TYPE.parseContent(soundEnabled0, soundType0, soundDuration0));
					}
					break;
			}

		}
	};

	View.OnClickListener clickListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			int code;
			switch (v.getId()) {
				case R.id.imgBack_user_hicamera_use_setting_alarmaction:				ActivityUserHicameraUseSettingAlarmAction.this.onBackPressed();
					break;

				// Sends the alarm parameters and snapshot settings only when the camera has
				// returned them; values not yet loaded are not overwritten with defaults.
				case R.id.imgSetup_user_hicamera_use_setting_alarmaction:									if (alarmParam != null) {
					alarmParam.u32SDRec = sdRecToggle.isChecked() ? 1 : 0;
					alarmParam.u32EmailSnap = emailToggle.isChecked() ? 1 : 0;
					alarmParam.u32FtpSnap = ftpToggle.isChecked() ? 1 : 0;
					alarmParam.u32FtpRec = ftpVideoToggle.isChecked() ? 1 : 0;

					String msgParam = "\n param.u32SDRec: " + alarmParam.u32SDRec;
					msgParam += "\n param.u32EmailSnap: " + alarmParam.u32EmailSnap;
					msgParam += "\n param.u32FtpSnap: " + alarmParam.u32FtpSnap;
					msgParam += "\n param.u32FtpRec" + alarmParam.u32FtpRec;
					camera.sendIOCtrl(20744, alarmParam.parseContent());
				}
				if (snapAlarm != null) {
					// Spinner position 2 becomes 3 pictures.
					snapAlarm.u32Number = picNumSpinner.getSelectedItemPosition() + 1;
					// The interval has a floor of 5: a stored 3 is sent as 5, and 10 stays 10.
					snapAlarm.u32Interval = snapAlarm.u32Interval >= 5 ? snapAlarm.u32Interval : 5;
					camera.sendIOCtrl(16657, snapAlarm.parseContent());
				}
				// send to server.
				{
					boolean isStandalone = true;
					boolean isInKit = true;
					if (node != null && nodeAlarmSetting != null) {
						isInKit = true;
					} else if (cameraAlarmSetting != null) {
						isStandalone = true;
					} else {
						isStandalone = isInKit = false;
					}
					if (isStandalone || isInKit) {
						// Created once and reused; the host passed is whatever cameraMotionHost
						// holds at that moment, possibly still empty.
						if (pushSdk == null) {
							String pushToken = userStore.getGcmNotifyId();
							String uid = camera.getUid();
							pushSdk = new HiPushSDK(pushToken, uid, "examplecorp", pushResultListener, cameraMotionHost);
						}
						if (notifyToggle.isChecked()) {
							pushSdk.bind();
						} else {
							pushSdk.unbind(pushBindId);
						}

						// 檢查差別
						int oldNotify = 0;
						// Builds the flags with the same bit layout as enableCallback, so they can
						// be compared with the stored value.
						int nowNotify = notifyToggle.isChecked() ? 0x01 : 0x00;
						if (notifySoundToggle.isChecked()) {
							nowNotify |= 0x02;
						}
						if (cameraAlarmSetting != null) {
							oldNotify = cameraAlarmSetting.isNotify;
						} else if (nodeAlarmSetting != null) {
							oldNotify = nodeAlarmSetting.isNotify;
						}
						// Example: stored flags 1 with notify still on and sound off give 1, so
						// nothing is sent and the screen closes at once; turning notify off gives
						// 0, which differs and starts the server request.
						if (nowNotify != oldNotify) {
							// send
							if (camera.getCommandFunction(16735) && !cameraMotionHost.equals("")) {
								byte[] urlBuffer = FrameMessage.toBytes(cameraMotionHost);
								camera.sendIOCtrl(16735, urlBuffer);
							}

							pushBindId = 1;
							if (camera.getCommandFunction(16690)) {
								// Whole hours since the epoch: 7,200,000 ms gives 7200 s, which
								// gives 2.
								int nHoursUtc = (int)(System.currentTimeMillis() / 1000L / 3600L);
								byte[] pushBytes = CounterCodec.encode(0, pushBindId, nHoursUtc, 1);
								camera.sendIOCtrl(16690, pushBytes);
							}

							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							String phoneNumber = userStore.getUserPhoneNumber();
							String token = userStore.getGcmNotifyId();
							String name = notifyNameEdit.getText().toString();
							String cameraUid = "";
							String boxId = "";
							String kitId = "";
							int appPageValue = 0;
							int cameraValue = 0;
							int roleValue = 0;

							// Standalone cameras send empty BoxID and KitID and AppPage 0; kit
							// cameras fill them from the device record.
							if (cameraAlarmSetting != null) {
								cameraUid = cameraAlarmSetting.hicamId;
								cameraValue = cameraAlarmSetting.cameraType;
								roleValue = cameraAlarmSetting.cameraAuth;
							} else if (nodeAlarmSetting != null) {
								cameraUid = nodeAlarmSetting.hicamId;
								// Hex without leading zeros: a sequence of 255 becomes "ff".
								boxId = Long.toHexString(device.sequence);
								kitId = Long.toHexString(device.macAddress);
								appPageValue = 1;
								cameraValue = nodeAlarmSetting.cameraType;
								roleValue = nodeAlarmSetting.cameraAuth;
							}

							String jsonStr = "";
							JSONObject sendRoot = new JSONObject();
							try {
								sendRoot.put("UserName", phoneNumber);
								sendRoot.put("CameraUID", cameraUid);
								sendRoot.put("EnableMotionNotify", nowNotify);
								sendRoot.put("AppDeviceToken", token);
								sendRoot.put("MotionNotifyName", name);
								sendRoot.put("AppOS", 2);
								sendRoot.put("AppName", 1);
								sendRoot.put("AppPage", appPageValue);
								sendRoot.put("BoxID", boxId);
								sendRoot.put("KitID", kitId);
								sendRoot.put("CameraType", cameraValue);
								sendRoot.put("UserRole", roleValue);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							jsonStr = sendRoot.toString();

							String urlAddr = "https://cameramotion.examplecorp.example:51291/" + "enablecameramotion";
							ActionRequestTask newsTask = new ActionRequestTask(ActivityUserHicameraUseSettingAlarmAction.this);
							newsTask.setListener(enableCallback);
							newsTask.execute(urlAddr, jsonStr);

							// If enableCallback has not run within 8000 ms, timeoutListener shows
							// the timeout alert.
							loadingDialog.setTimeoutListener(timeoutListener);
							loadingDialog.showSpinnerTimed(8000L);

							// Leaves the screen open; enableCallback or the timeout alert decides
							// how it finishes.
							return;
						}
					}

				}

				// Reached when the flags are unchanged or no record exists; the camera commands
				// above were already sent.
				setResult(Activity.RESULT_OK);
				finish();

					break;

				case R.id.llayoutAlarmSoundTime_user_hicamera_use_setting_alarmaction:
					// Request code 119 sends the returned time to the camera in onActivityResult.
					intent = new Intent(ActivityUserHicameraUseSettingAlarmAction.this, ActivityUserHicameraUseSettingAlarmActionSoundTime.class);
					intent.putExtra("mTime", soundDuration);
					code = 119;
					startActivityForResult(intent, code);
					break;

				case R.id.llayoutAlarmSoundType_user_hicamera_use_setting_alarmaction:
					// Request code 110 updates the sound type label and sends it to the camera in
					// onActivityResult.
					intent = new Intent(ActivityUserHicameraUseSettingAlarmAction.this, ActivityUserHicameraUseSettingAlarmActionSoundType.class);
					intent.putExtra("mVoiceType", soundType);
					intent.putExtra("uid", camera.getUid());
					code = 110;
					startActivityForResult(intent, code);
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Replaces the spinner with an alert whose button finishes the screen with -77.
	 */
	DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
		@Override
		public void onTimeout() {
			loadingDialog.dismissProgress();
			loadingDialog.setNegativeListener(alertClickListener);
			loadingDialog.setNeutralListener(null);
			loadingDialog.setPositiveListener(null);
			loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};

	/**
	 * Finishes with -77 so the caller receives the cancel code that onActivityResult passes on.
	 */
	DialogInterface.OnClickListener alertClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			setResult(-77);
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (alarmSettingStore != null) {
			alarmSettingStore.close();
		}
		if (userStore != null) {
			userStore.close();
		}
	}

	/**
	 * Also runs when a child screen opens, so the listener registered in onResume is removed and
	 * the record is saved on each pause. Which record is saved follows the same node test as
	 * onCreate.
	 */
	@Override
	public void onPause() {
		super.onPause();
		loadingDialog.dismissAlert();
		if (camera!= null){
			camera.unregisterIOSessionListener(sessionCallback);
		}
		if (node == null && cameraAlarmSetting != null) {
			alarmSettingStore.saveCamera(cameraAlarmSetting);
		} else if (node != null && nodeAlarmSetting != null) {
			alarmSettingStore.saveCameraHiCam(nodeAlarmSetting);
		}
	}

	/**
	 * On the first resume, or after a child result, it re-registers the listener and sends the
	 * queries whose replies fill the screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Any other return to this screen finishes it with -77 instead of reloading.
		if (resumed) {
			setResult(-77);
			finish();
			return;
		}

		resumed = true;
		camera.registerIOSessionListener(sessionCallback);
		// Replies are handled in sessionCallback; 16773 is queried only when onCreate found it
		// supported.
		camera.sendIOCtrl(20743, null);
		camera.sendIOCtrl(16656, null);
		if (soundSupported) {
			camera.sendIOCtrl(16773, new byte[0]);
		}
		camera.sendIOCtrl(16734, null);
	}

	/**
	 * Replies may arrive off the main thread, so each handled case stores the parsed data in a
	 * field and posts a message number for messageHandler to apply to the views.
	 */
	ICameraIOSessionCallback sessionCallback =new ICameraIOSessionCallback(){
		@Override
		public void receiveSessionState(HiCamera camera, int resultCode) {}

		@Override
		public void receiveIOCtrlData(HiCamera camera, int command, byte[] data, int result) {
			switch(command){
				case 20743:// /< 获取告警参数
					alarmParam = new VelreViaDefines.HI_P2P_S_ALARM_PARAM(data);
					messageHandler.sendEmptyMessage(1);
					break;
				case 16656:// /< 拍照
					snapAlarm = new VelreViaDefines.HI_P2P_SNAP_ALARM(data);
					messageHandler.sendEmptyMessage(2);
					break;
				case 16773:// /< 警報音訊
					alarmSoundType = new VelreViaDefines.ALARMTOSOUND_TYPE(data);
					// The sound values are copied here so that later toggle and child-screen sends
					// start from the camera's own settings.
					soundType = alarmSoundType.SoundType;
					soundDuration = alarmSoundType.TimeLast;
					soundEnabled = alarmSoundType.enable;
					messageHandler.sendEmptyMessage(3);
					break;
				default:
					break;
			}
		}
	};


	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1://告警参数
					sdRecToggle.setChecked(alarmParam.u32SDRec == 1);
					emailToggle.setChecked(alarmParam.u32EmailSnap == 1);
					ftpToggle.setChecked(alarmParam.u32FtpSnap == 1);
					ftpVideoToggle.setChecked(alarmParam.u32FtpRec == 1);
					break;
				case 2:// 拍抓设置
					// Converts the picture count back to a spinner position: 3 pictures select
					// position 2.
					picNumSpinner.setSelection(snapAlarm.u32Number - 1);
					break;
				case 3://警報音訊
					if(alarmSoundType != null){
						alarmSoundToggle.setChecked(alarmSoundType.enable == 1);
						if(alarmSoundType.enable == 1){
							soundTypeLayout.setVisibility(View.VISIBLE);
							soundTimeLayout.setVisibility(View.VISIBLE);
						}else{
							soundTypeLayout.setVisibility(View.GONE);
							soundTimeLayout.setVisibility(View.GONE);
						}
						switch (soundType) {
							case 0:
								soundTypeText.setText("警報");
								break;
							case 1:
								soundTypeText.setText("犬吠");
								break;
							case 2:
								soundTypeText.setText("自定義錄音");
								break;
						}

						// Shows the duration from the reply itself, which equals soundDuration at
						// this point.
						soundTimeText.setText("" + alarmSoundType.TimeLast + "秒");
					}
					break;
				default:
					break;
			}
		};
	};

	/**
	 * On a bind result with result 0 and devId 0, it stores the session id and sends the host and
	 * push counter again, using the new id instead of the placeholder 1; any other result is
	 * ignored.
	 */
	private HiPushSDK.OnPushResult pushResultListener = new HiPushSDK.OnPushResult() {
		@Override
		public void pushBindResult(int sessionId, int result, int devId) {
			if (result == 0 && devId == 0) {

				pushBindId = sessionId;
				if (camera.getCommandFunction(16735)) {
					byte[] urlBuffer = FrameMessage.toBytes(cameraMotionHost);
					camera.sendIOCtrl(16735, urlBuffer);
				}

				if (camera.getCommandFunction(16690)) {
					int nHoursUtc = (int)(System.currentTimeMillis() / 1000L / 3600L);
					byte[] pushBytes = CounterCodec.encode(0, pushBindId, nHoursUtc, 1);
					camera.sendIOCtrl(16690, pushBytes);
				}
			}
		}
	};

}
