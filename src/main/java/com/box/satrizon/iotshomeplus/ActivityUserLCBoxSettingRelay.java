/*
 * Edits one relay slot of a device record (its name, restore time and notify flag) or, for
 * deviceTypeCode 351, the label of a 433 button record, and returns the edited record to the
 * caller as the activity result. onCreate reads the intent extras, shapes the layout by
 * deviceTypeCode and fills the fields through refreshUi. onBackPressed compares the fields with
 * the stored values and returns RESULT_OK with DEVICE and DEVICE_NO only when something differs.
 * While resumed with a nonzero kind, the screen holds a NetClient connection whose listener can
 * raise a disconnect alert. Result code -77 closes this screen and is passed up from child
 * screens, so a chain of screens closes together.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import java.util.Arrays;

/**
 * Expects the intent extras NODE, KIND, DEVICE and DEVICE_NO, plus Button433 when the device type
 * code is 351. The same keys are forwarded to the schedule and camera screens.
 */
public class ActivityUserLCBoxSettingRelay extends Activity {
	
	/** 화면 회전 감지를 위한 변수 */
	private int lastOrientation = -1;
	
	/**
	 * Set to true by the first onResume and cleared in onCreate and onActivityResult. A later
	 * onResume that finds it still true means the screen came back without a child result, and the
	 * screen then closes with -77.
	 */
	private boolean resumed;
	
	/**
	 * Session passed to NetClient.connect and to child screens. For kind 2, its timestamp must
	 * match the id of an incoming type 126 record.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Connection kind from the KIND extra, defaulting to 0. With 0, onResume never connects and
	 * onPause never disconnects. Frames whose kind differs from this value are ignored.
	 */
	private int kind;
	private DeviceRecord device;
	/**
	 * Slot number from DEVICE_NO, defaulting to 0. It selects the relay fields and is turned into
	 * the schedule and camera indexes.
	 */
	private int deviceNo;
	
	NetMessage.AddCamAccount button433;
	
	EditTextByteLength nameEdit;
	Spinner restoreSpinner;
	ToggleButton notifyToggle;
	LinearLayout schedLayout;
	
	private DialogManager dialog;
	private Receive_Foreground foregroundReceiver;
	
	/**
	 * Runs on each frame NetClient delivers while connected. Byte 1 of the frame must be 0, and
	 * byte 2 picks how the rest is parsed.
	 */
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		
		@Override
		public void onLargeDataRecv(String ip, int kind, byte[] content) {
		}
		
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int length) {
			// Drops frames that arrived for a different connection kind than the one this screen
			// opened.
			if(kind != ActivityUserLCBoxSettingRelay.this.kind) return;
			
			// Kinds 1 and 3 need a session for their frames to be handled, so a frame without one
			// is dropped.
			if(kind == 1 && node == null) return;
			if(kind == 3 && node == null) return;
			
			if(data[1] != 0) return;
			
			if(data[2] == 28 || data[2] == 66) {
				NetMessage msg = new NetMessage(data);
				NetMessage.FullStatus fullStatus = new NetMessage.FullStatus();
				fullStatus.fromBytes(msg.buffer);
				
				if(fullStatus.preamble.sessionId == ActivityUserLCBoxSettingRelay.this.device.sequence && fullStatus.preamble.timestamp == ActivityUserLCBoxSettingRelay.this.device.macAddress && fullStatus.preamble.flags == ActivityUserLCBoxSettingRelay.this.device.kind && fullStatus.preamble.port != ActivityUserLCBoxSettingRelay.this.device.deviceTypeCode) {
				}
			}
			else if(data[2] == -77 || data[2] == -70) {
				NetMessage msg = new NetMessage(data);
				NetMessage.ExtendedRecord5 extendedRecord = new NetMessage.ExtendedRecord5();
				extendedRecord.fromBytes(msg.buffer);
				
				if(extendedRecord.preamble.sessionId != ActivityUserLCBoxSettingRelay.this.device.sequence || extendedRecord.preamble.timestamp != ActivityUserLCBoxSettingRelay.this.device.macAddress || extendedRecord.preamble.flags != ActivityUserLCBoxSettingRelay.this.device.kind) return;
			}
			else if(data[2] == 118) {
				NetMessage msg = new NetMessage(data);
				NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
				flagBlock.fromBytes(msg.buffer);
				
				// A zero flag whose header session id and timestamp equal this device's sequence
				// and macAddress ends the screen's use of the link. Any progress dialog is closed,
				// and an alert is shown whose negative button finishes with -77.
				if(flagBlock.flag == 0x00 && ActivityUserLCBoxSettingRelay.this.device.sequence == flagBlock.header.sessionId && ActivityUserLCBoxSettingRelay.this.device.macAddress == flagBlock.header.timestamp) {
					ActivityUserLCBoxSettingRelay.this.dialog.dismissProgress();
					ActivityUserLCBoxSettingRelay.this.dialog.setNegativeListener(ActivityUserLCBoxSettingRelay.this.finishListener);
					ActivityUserLCBoxSettingRelay.this.dialog.setPositiveListener(null);
					ActivityUserLCBoxSettingRelay.this.dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
				}
			}
			else if(data[2] == 126) {
				// Type 126 frames are handled only on a kind 2 connection.
				if(ActivityUserLCBoxSettingRelay.this.kind != 2) return;
				
				NetMessage msg = new NetMessage(data);
				NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
				largeRecord.fromBytes(msg.buffer);
				
				// Only minor 1 records addressed to this session's timestamp count. Any other
				// record is ignored.
				if(largeRecord.minor != 0x01) return;
				if(largeRecord.id != ActivityUserLCBoxSettingRelay.this.node.timestamp) return;
				
				// Same disconnect alert as the type 118 branch, again with "(4)" appended to the
				// message.
				ActivityUserLCBoxSettingRelay.this.dialog.dismissProgress();
				ActivityUserLCBoxSettingRelay.this.dialog.setNegativeListener(ActivityUserLCBoxSettingRelay.this.finishListener);
				ActivityUserLCBoxSettingRelay.this.dialog.setPositiveListener(null);
				ActivityUserLCBoxSettingRelay.this.dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
			}
		}
	};
	
	//// LISTENER
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Back goes through onBackPressed so edits are saved into the result. Home skips that
			// check and closes with -77.
			switch(v.getId()) {
				case R.id.imgBack_user_lcbox_setting_relay:
					ActivityUserLCBoxSettingRelay.this.onBackPressed();
					break;
					
				case R.id.imgHome_user_lcbox_setting_relay:
					// -77 is the close-all code; onActivityResult in a parent screen that gets a
					// code of -77 or lower passes it on and finishes.
					ActivityUserLCBoxSettingRelay.this.setResult(-77);
					ActivityUserLCBoxSettingRelay.this.finish();
					break;
					
				case R.id.llayoutSch_user_lcbox_setting_relay:
					//set clicked relay index
					int idx = ActivityUserLCBoxSettingRelay.this.deviceNo - 1;
					if(idx < 0) idx = 0;
					
					Intent sched = new Intent(ActivityUserLCBoxSettingRelay.this, ActivityUserLCBoxSchedule2List.class);
					sched.putExtra("DEVICE", ActivityUserLCBoxSettingRelay.this.device);
					sched.putExtra("NODE", ActivityUserLCBoxSettingRelay.this.node);
					sched.putExtra("KIND", ActivityUserLCBoxSettingRelay.this.kind);
					sched.putExtra("RELAY_INDEX", idx);
					// Request code 0 is not 63. An ordinary result from the schedule screen
					// therefore only clears resumed and keeps this screen open.
					ActivityUserLCBoxSettingRelay.this.startActivityForResult(sched, 0);
					break;

				case R.id.llayoutAddCamera_user_lcbox_setting_relay:
					String ssid = NetworkUtils.getWifiSsid(ActivityUserLCBoxSettingRelay.this.getApplicationContext());
					// Opening the camera screen needs either a kind 1 connection on a Wi-Fi
					// network whose SSID starts with "SK-", or the application's nearbyEnabled
					// flag. Otherwise only a short toast is shown.
					if((ActivityUserLCBoxSettingRelay.this.kind == 1 && ssid.startsWith("SK-")) || ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
						//set clicked camera index
						int i = ActivityUserLCBoxSettingRelay.this.deviceNo - 3;
						if(i < 0) i = 0;

						Intent camera = new Intent(ActivityUserLCBoxSettingRelay.this, ActivityUserHomeGuardBoxSettingCamera.class);
						camera.putExtra("DEVICE", ActivityUserLCBoxSettingRelay.this.device);
						camera.putExtra("NODE", ActivityUserLCBoxSettingRelay.this.node);
						camera.putExtra("KIND", ActivityUserLCBoxSettingRelay.this.kind);
						camera.putExtra("INDEX", i);
						// Request code 63 is the only one whose RESULT_OK reply with data rewrites
						// this screen's device record in onActivityResult.
						ActivityUserLCBoxSettingRelay.this.startActivityForResult(camera, 63);
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	
	/**
	 * Used as the negative button of every alert from this screen. Closing an alert therefore ends
	 * the screen with the close-all code -77.
	 */
	DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActivityUserLCBoxSettingRelay.this.setResult(-77);
			ActivityUserLCBoxSettingRelay.this.finish();
		}
	};
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_lcbox_setting_relay);

		this.node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		this.kind = getIntent().getIntExtra("KIND", 0);
		
		this.device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		this.deviceNo = getIntent().getIntExtra("DEVICE_NO", 0);
		
		// After this, device is never null, so the deviceTypeCode checks below can read it directly.
		if(device == null) {
			// A missing DEVICE extra falls back to a record of type code 307, which gets the plain
			// relay layout.
			device = new DeviceRecord((short) 307);
		}
		
		// button433 is read only for deviceTypeCode 351. refreshUi and onBackPressed use it only in that
		// case as well.
		if(device.deviceTypeCode == 351) {
			this.button433 = (NetMessage.AddCamAccount) getIntent().getSerializableExtra("Button433");
		}
		
		this.nameEdit = (EditTextByteLength) findViewById(R.id.editName_user_lcbox_setting_relay);
		
		this.restoreSpinner = (Spinner) findViewById(R.id.spinRestoreTime_user_lcbox_setting_relay);
		this.notifyToggle = (ToggleButton) findViewById(R.id.tbtnNotifyOn_user_lcbox_setting_relay);
		this.schedLayout = (LinearLayout) findViewById(R.id.llayoutSch_user_lcbox_setting_relay);
		LinearLayout cameraLayout = (LinearLayout) findViewById(R.id.llayoutAddCamera_user_lcbox_setting_relay);
		
		ImageView back = (ImageView) findViewById(R.id.imgBack_user_lcbox_setting_relay);
		
		// Caps the name field at 31 bytes rather than 31 characters.
		this.nameEdit.setMaxByteLength(31);
		
		// Type codes 307, 326, 340, 346 and 347 hide the restore time row, and 340, 346 and 347
		// also show the camera and schedule rows. Code 15 hides the notify row and changes the
		// title. Code 351 hides restore, notify and schedule and shows the camera row. Other codes
		// keep the layout as inflated. The camera and schedule rows get click listeners only where
		// they are made visible here.
		switch(device.deviceTypeCode) {
			case 307:
			case 326:
			case 340:
			case 346:
			case 347:
				((LinearLayout) findViewById(R.id.llayoutRestoreTime_user_lcbox_setting_relay)).setVisibility(View.GONE);

				if(device.deviceTypeCode == 340 || device.deviceTypeCode == 346 || device.deviceTypeCode == 347) {
					cameraLayout.setVisibility(View.VISIBLE);
					cameraLayout.setOnClickListener(clickListener);

					schedLayout.setVisibility(View.VISIBLE);
					schedLayout.setOnClickListener(clickListener);
				}
				break;

			case 15:
				((LinearLayout) findViewById(R.id.llayoutNotifyOn_user_lcbox_setting_relay)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.txtTitle_user_lcbox_setting_relay)).setText(getString(R.string.act_main_icon_iot));
				break;

			case 351: // 433 Button
				((LinearLayout) findViewById(R.id.llayoutRestoreTime_user_lcbox_setting_relay)).setVisibility(View.GONE);
				
				((LinearLayout) findViewById(R.id.llayoutNotifyOn_user_lcbox_setting_relay)).setVisibility(View.GONE);
				
				schedLayout.setVisibility(View.GONE);
				
				cameraLayout.setVisibility(View.VISIBLE);
				cameraLayout.setOnClickListener(clickListener);
				break;
		}
		
		// Starts false so the first onResume connects instead of closing the screen.
		this.resumed = false;
		this.dialog = new DialogManager(this);
		// Alerts close the screen by default. Later alerts set the same listener again before
		// showing.
		this.dialog.setNegativeListener(finishListener);
		this.foregroundReceiver = new Receive_Foreground(this);
		
		// Positions 0 to 3 stand for restore times 1, 3, 5 and 10, and position 4 for 0. refreshUi
		// and onBackPressed both depend on this order, so any change here must be made in all
		// three places.
		this.restoreSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[] { "1" + "\u79d2", "3" + "\u79d2", "5" + "\u79d2", "10" + "\u79d2", getString(R.string.act_user_overheaddoor2_setting_reset_0) }) {
			{
				this.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			}
		});
		
		// Runs after the adapter is set, so that setSelection has items to select.
		refreshUi();
		
		back.setOnClickListener(clickListener);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A second resume with no child result in between, such as coming back from the
		// background, closes the screen with -77 instead of reconnecting.
		if(this.resumed) {
			this.setResult(-77);
			finish();
		}
		else {
			this.resumed = true;
			// Paired with unregister in onPause, so the receiver is only registered while the
			// screen is in the foreground.
			this.foregroundReceiver.register();

			if(this.kind != 0) {
				long[] list = new long[] {this.device.macAddress};
				// Only frames for this device's macAddress are requested.
				NetClient.getInstance().connect(getApplicationContext(), node, kind, list, recvListener, null);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only records the new orientation; nothing else reacts to it.
		if(lastOrientation != newConfig.orientation) {
			this.lastOrientation = newConfig.orientation;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Codes of -77 or lower come from a child that closed itself in the same way. This screen
		// takes the same code and finishes, so the chain collapses. For example a child's home
		// button gives -77 here, then in the parent.
		if(resultCode <= -77) {
			this.setResult(resultCode);
		}
		else {
			// Cleared so the onResume that follows this result reconnects instead of treating the
			// return as a second resume.
			resumed = false;
			
			// only a modified camera setting closes this screen
			if(requestCode != 63 || resultCode != Activity.RESULT_OK || data == null) return;
			
			DeviceRecord dev = (DeviceRecord) data.getSerializableExtra("DEVICE");
			
			// Copies the camera screen's record into this one. The new result carries NEED_FINISH
			// true, and the screen then finishes below.
			this.device.assign(dev);
			data = new Intent();
			data.putExtra("DEVICE", this.device);
			data.putExtra("NEED_FINISH", true);
			this.setResult(Activity.RESULT_OK, data);
		}
		
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Undoes what onResume set up: drops any progress dialog, disconnects when kind is
		// nonzero, and unregisters the receiver before closing any alert.
		this.dialog.dismissProgress();
		if(this.kind != 0) {
			NetClient.getInstance().disconnect();
		}
		this.foregroundReceiver.unregister();
		this.dialog.dismissAlert();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	private void refreshUi() {
		// For type code 351 only the label is shown, decoded from the 433 button record's bytes.
		// The restore and notify widgets are hidden for this type.
		if(this.device.deviceTypeCode == 351) {
			this.nameEdit.setText(NetworkUtils.bytesToString(this.button433.label));
		}
		else {
			// deviceNo 1 to 5 selects a relay slot: relay1Name to relay5Name, relay1RestoreTime to relay5RestoreTime, and notifyBits notify
			// bits 0x08, 0x10, 0x01, 0x02 and 0x04. Other numbers leave the fields untouched.
			switch(this.deviceNo) {
				case 1:
					this.nameEdit.setText(this.device.calibration.relay1Name);
					// Restore time 1, 3, 5 or 10 selects positions 0 to 3. Any other value,
					// including 0 or 7, selects position 4.
					switch(this.device.calibration.relay1RestoreTime) {
						case 1:
							this.restoreSpinner.setSelection(0);
							break;
							
						case 3:
							this.restoreSpinner.setSelection(1);
							break;
							
						case 5:
							this.restoreSpinner.setSelection(2);
							break;
							
						case 10:
							this.restoreSpinner.setSelection(3);
							break;
							
						default:
							this.restoreSpinner.setSelection(4);
							break;
					}
					
					// The toggle mirrors this slot's notify bit. For example, notifyBits 0x09 with
					// deviceNo 1 tests 0x08 and checks the toggle.
					if((this.device.calibration.notifyBits & 0x08) != 0x00) {
						this.notifyToggle.setChecked(true);
						break;
					}
					
					this.notifyToggle.setChecked(false);
					break;
					
				case 2:
					this.nameEdit.setText(this.device.calibration.relay2Name);
					switch(this.device.calibration.relay2RestoreTime) {
						case 1:
							this.restoreSpinner.setSelection(0);
							break;
							
						case 3:
							this.restoreSpinner.setSelection(1);
							break;
							
						case 5:
							this.restoreSpinner.setSelection(2);
							break;
							
						case 10:
							this.restoreSpinner.setSelection(3);
							break;
							
						default:
							this.restoreSpinner.setSelection(4);
							break;
					}
					
					if((this.device.calibration.notifyBits & 0x10) != 0x00) {
						this.notifyToggle.setChecked(true);
						break;
					}
					
					this.notifyToggle.setChecked(false);
					break;
					
				case 3:
					this.nameEdit.setText(this.device.calibration.relay3Name);
					switch(this.device.calibration.relay3RestoreTime) {
						case 1:
							this.restoreSpinner.setSelection(0);
							break;
							
						case 3:
							this.restoreSpinner.setSelection(1);
							break;
							
						case 5:
							this.restoreSpinner.setSelection(2);
							break;
							
						case 10:
							this.restoreSpinner.setSelection(3);
							break;
							
						default:
							this.restoreSpinner.setSelection(4);
							break;
					}
					
					if((this.device.calibration.notifyBits & 0x01) != 0x00) {
						this.notifyToggle.setChecked(true);
						break;
					}
					
					this.notifyToggle.setChecked(false);
					break;
					
				case 4:
					this.nameEdit.setText(this.device.calibration.relay4Name);
					switch(this.device.calibration.relay4RestoreTime) {
						case 1:
							this.restoreSpinner.setSelection(0);
							break;
							
						case 3:
							this.restoreSpinner.setSelection(1);
							break;
							
						case 5:
							this.restoreSpinner.setSelection(2);
							break;
							
						case 10:
							this.restoreSpinner.setSelection(3);
							break;
							
						default:
							this.restoreSpinner.setSelection(4);
							break;
					}
					
					if((this.device.calibration.notifyBits & 0x02) != 0x00) {
						this.notifyToggle.setChecked(true);
						break;
					}
					
					this.notifyToggle.setChecked(false);
					break;
					
				case 5:
					this.nameEdit.setText(this.device.calibration.relay5Name);
					switch(this.device.calibration.relay5RestoreTime) {
					case 1:
						this.restoreSpinner.setSelection(0);
						break;
						
					case 3:
						this.restoreSpinner.setSelection(1);
						break;
						
					case 5:
						this.restoreSpinner.setSelection(2);
						break;
						
					case 10:
						this.restoreSpinner.setSelection(3);
						break;
						
					default:
						this.restoreSpinner.setSelection(4);
						break;
					}
					
					if((this.device.calibration.notifyBits & 0x04) != 0x00) {
						this.notifyToggle.setChecked(true);
						break;
					}
					
					this.notifyToggle.setChecked(false);
					break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// For deviceTypeCode 351, only the label is compared. A result is sent back only if the text
		// differs.
		if(this.device.deviceTypeCode == 351) {
			String label = this.nameEdit.getText().toString();
			if(!label.equals(NetworkUtils.bytesToString(this.button433.label))) {
				// Encodes the label with the platform's default charset and copies it into a
				// 32-byte array, cutting longer byte sequences and zero-padding shorter ones.
				this.button433.label = Arrays.copyOf(label.getBytes(), 32);
				
				Intent modified = new Intent();
				modified.putExtra("DEVICE", this.device);
				modified.putExtra("DEVICE_NO", this.deviceNo);
				modified.putExtra("Button433", this.button433);
				this.setResult(Activity.RESULT_OK, modified);
			}
			else {
				this.setResult(Activity.RESULT_CANCELED);
			}
			
			finish();
			return;
		}
		
		String name = this.nameEdit.getText().toString();
		
		byte restore;
		
		// Inverse of the mapping in refreshUi. Positions 0 to 3 give 1, 3, 5 and 10, and position
		// 4 or no selection gives 0.
		switch(this.restoreSpinner.getSelectedItemPosition()) {
			case 0:
				restore = 1;
				break;

			case 1:
				restore = 3;
				break;

			case 2:
				restore = 5;
				break;

			case 3:
				restore = 10;
				break;
				
			default:
				restore = 0;
				break;
		}
		
		// For slots 1 to 5, a name or restore time that differs from the stored value marks a
		// change. Any other deviceNo counts as changed, so RESULT_OK is returned even though no
		// slot field is written.
		boolean changed = false;
		switch(this.deviceNo) {
			case 1:
				if(!name.equals(this.device.calibration.relay1Name)) {
					changed = true;
					break;
				}
				
				if(restore != this.device.calibration.relay1RestoreTime) {
					changed = true;
					break;
				}
				break;
				
			case 2:
				if(!name.equals(this.device.calibration.relay2Name)) {
					changed = true;
					break;
				}
				
				if(restore != this.device.calibration.relay2RestoreTime) {
					changed = true;
					break;
				}
				break;
				
			case 3:
				if(!name.equals(this.device.calibration.relay3Name)) {
					changed = true;
					break;
				}
				
				if(restore != this.device.calibration.relay3RestoreTime) {
					changed = true;
					break;
				}
				break;
				
			case 4:
				if(!name.equals(this.device.calibration.relay4Name)) {
					changed = true;
					break;
				}
				
				if(restore != this.device.calibration.relay4RestoreTime) {
					changed = true;
					break;
				}
				break;
				
			case 5:
				if(!name.equals(this.device.calibration.relay5Name)) {
					changed = true;
					break;
				}
				
				if(restore != this.device.calibration.relay5RestoreTime) {
					changed = true;
					break;
				}
				break;
				
			default:
				changed = true;
				break;
		}
		
		boolean notifyChanged = false;
		int relayNotifyBit = 0;
		
		// The notify bit is compared only for these codes. Other codes leave notifyBits untouched.
		if(this.device.deviceTypeCode == 307 || this.device.deviceTypeCode == 340 || this.device.deviceTypeCode == 346 || this.device.deviceTypeCode == 347 || this.device.deviceTypeCode == 326) {
			switch(this.deviceNo) {
				// Marks a change when the toggle and this slot's bit disagree. For example, the
				// toggle checked while notifyBits lacks 0x08 sets notifyChanged.
				case 1:
					relayNotifyBit = 0x08;
					
					if(this.notifyToggle.isChecked()) {
						if((this.device.calibration.notifyBits & 0x08) == 0x00) {
							notifyChanged = true;
						}
					}
					else {
						if((this.device.calibration.notifyBits & 0x08) != 0x00) {
							notifyChanged = true;
						}
					}
					break;
					
				case 2:
					relayNotifyBit = 0x10;
					
					if(this.notifyToggle.isChecked()) {
						if((this.device.calibration.notifyBits & 0x10) == 0x00) {
							notifyChanged = true;
						}
					}
					else {
						if((this.device.calibration.notifyBits & 0x10) != 0x00) {
							notifyChanged = true;
						}
					}
					break;
					
				case 3:
					relayNotifyBit = 0x01;
					
					if(this.notifyToggle.isChecked()) {
						if((this.device.calibration.notifyBits & 0x01) == 0x00) {
							notifyChanged = true;
						}
					}
					else {
						if((this.device.calibration.notifyBits & 0x01) != 0x00) {
							notifyChanged = true;
						}
					}
					break;
					
				case 4:
					relayNotifyBit = 0x02;
					
					if(this.notifyToggle.isChecked()) {
						if((this.device.calibration.notifyBits & 0x02) == 0x00) {
							notifyChanged = true;
						}
					}
					else {
						if((this.device.calibration.notifyBits & 0x02) != 0x00) {
							notifyChanged = true;
						}
					}
					break;
					
				case 5:
					relayNotifyBit = 0x04;
					
					if(this.notifyToggle.isChecked()) {
						if((this.device.calibration.notifyBits & 0x04) == 0x00) {
							notifyChanged = true;
						}
					}
					else {
						if((this.device.calibration.notifyBits & 0x04) != 0x00) {
							notifyChanged = true;
						}
					}
					break;
					
				// An unknown deviceNo leaves relayNotifyBit at 0, so only the top bit of notifyBits is
				// set later.
				default:
					notifyChanged = true;
					break;
			}
			
			if(notifyChanged) {
				changed = true;
			}
		}
		
		if(changed) {
			if(this.device.deviceTypeCode == 307 || this.device.deviceTypeCode == 340 || this.device.deviceTypeCode == 346 || this.device.deviceTypeCode == 347 || this.device.deviceTypeCode == 326) {
				// Bit 0x80 of notifyBits is set on every saved change for these codes, before the
				// slot's own bit is applied. For example, 0x08 with deviceNo 2 and the toggle on
				// becomes 0x88 and then 0x98. With deviceNo 1 and the toggle off it becomes 0x88
				// and then 0x80.
				this.device.calibration.notifyBits |= 0xFFFFFF80;
				
				if(this.notifyToggle.isChecked()) {
					this.device.calibration.notifyBits = (byte) (this.device.calibration.notifyBits | relayNotifyBit);
				}
				else {
					this.device.calibration.notifyBits = (byte) (this.device.calibration.notifyBits & ~relayNotifyBit);
				}
			}
			
			// Writes the edited name and restore time back into the selected slot. The caller
			// receives them through the DEVICE extra below.
			switch(this.deviceNo) {
				case 1:
					this.device.calibration.relay1Name = name;
					this.device.calibration.relay1RestoreTime = restore;
					break;
					
				case 2:
					this.device.calibration.relay2Name = name;
					this.device.calibration.relay2RestoreTime = restore;
					break;
					
				case 3:
					this.device.calibration.relay3Name = name;
					this.device.calibration.relay3RestoreTime = restore;
					break;
					
				case 4:
					this.device.calibration.relay4Name = name;
					this.device.calibration.relay4RestoreTime = restore;
					break;
					
				case 5:
					this.device.calibration.relay5Name = name;
					this.device.calibration.relay5RestoreTime = restore;
					break;
			}
			
			// The caller gets the whole updated record plus the slot number.
			Intent modified = new Intent();
			modified.putExtra("DEVICE", this.device);
			modified.putExtra("DEVICE_NO", this.deviceNo);
			this.setResult(Activity.RESULT_OK, modified);
		}
		else {
			// Nothing differs, so the caller is told that nothing changed.
			this.setResult(Activity.RESULT_CANCELED);
		}
		
		finish();
	}
}
