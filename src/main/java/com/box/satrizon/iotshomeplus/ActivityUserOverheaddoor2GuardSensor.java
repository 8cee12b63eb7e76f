/*
 * Maps three checkboxes to bits 1, 2 and 4 of device.doorInfo.genderByte, rebuilds the byte when
 * the user leaves, and returns the device only when the byte differs. onCreate reads the NODE,
 * KIND and DEVICE extras, fills the boxes, then hides or relabels them by deviceTypeCode. For
 * nonzero KIND a connection keyed by the device's macAddress is held between onResume and onPause.
 * receiveListener filters packets by kind and device and can raise a disconnect alert; that alert,
 * a repeated resume, or a child result of -77 or lower each end the screen with -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;

/**
 * Lets the user edit three sensor flags held in device.doorInfo.genderByte and returns the
 * edited device on exit.
 */
public class ActivityUserOverheaddoor2GuardSensor extends Activity {

	/**
	 * Session from the NODE extra, used to connect and, for kind 2, compared with incoming record
	 * ids.
	 */
	GuardedConnection.SessionData node;
	/**
	 * From the KIND extra, 0 when absent; 0 skips connecting and disconnecting.
	 */
	private int kind;

	/**
	 * From the DEVICE extra, or a new record built with 302; genderByte is what this screen edits.
	 */
	private DeviceRecord device;

	CheckBox checkS03;
	CheckBox checkS01;
	CheckBox checkS02;

	private DialogHelper dialog;
	private Receive_Foreground foregroundReceiver;

	private int lastOrientation = -1;
	/**
	 * Set on the first onResume; only onActivityResult with a result above -77 clears it,
	 * otherwise a later resume finishes with -77.
	 */
	private boolean resumed;

	
	
	private void loadSettings() {
		checkS01.setText(device.doorInfo.sensor1Name);
		checkS02.setText(device.doorInfo.sensor2Name);
		// S01 reads bit 1, S02 bit 2 and S03 bit 4, each independently; boxes are only set true,
		// so a clear bit leaves the layout default.
		if((device.doorInfo.genderByte & (byte)1) != 0) {
			checkS01.setChecked(true);
		}
		if((device.doorInfo.genderByte & (byte)2) != 0) {
			checkS02.setChecked(true);
		}
		if((device.doorInfo.genderByte & (byte)4) != 0) {
			checkS03.setChecked(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of -77 or lower are forwarded to the caller and close this screen; others clear
		// resumed so the next onResume reconnects.
		if(resultCode <= -77) {
			setResult(resultCode);
			finish();
			return;
		}
		resumed = false;
	}

	@Override
	public void onBackPressed() {
		// Example: S01 and S03 checked gives 1|4 = 5; bits other than 1, 2 and 4 in the old
		// genderByte are not rebuilt, so such a byte counts as changed.
		byte sensorCur = 0;
		if(checkS03.isChecked()) {
			sensorCur |= (byte)4;
		}
		if(checkS01.isChecked()) {
			sensorCur |= (byte)1;
		}
		if(checkS02.isChecked()) {
			sensorCur |= (byte)2;
		}
		// An equal byte returns RESULT_CANCELED with no data; otherwise the device, updated in
		// place, goes back under DEVICE with RESULT_OK.
		if(sensorCur == device.doorInfo.genderByte) {
			setResult(RESULT_CANCELED);
		} else {
			device.doorInfo.genderByte = sensorCur;
			Intent intent = new Intent();
			intent.putExtra("DEVICE", device);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(lastOrientation != newConfig.orientation) {
			lastOrientation = newConfig.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_overheaddoor2_guard_sensor);

		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		if(device == null) {
			device = new DeviceRecord((short) 302);
		}

		checkS03 = (CheckBox) findViewById(R.id.chkS03_user_overheaddoor_guard_sensor);
		checkS01 = (CheckBox) findViewById(R.id.chkS01_user_overheaddoor_guard_sensor);
		checkS02 = (CheckBox) findViewById(R.id.chkS02_user_overheaddoor_guard_sensor);
		final ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_guard_sensor);

		resumed = false;
		dialog = new DialogHelper(this);

		dialog.setNegativeListener(exitListener);
		foregroundReceiver = new Receive_Foreground(this);
		// This runs before the switch, so for 349 and 350 the sensor2Name label on S02 is replaced
		// by a fixed string.
		loadSettings();

		//modify layout
		switch(device.deviceTypeCode) {
			// 348 leaves only S03 visible; 349 and 350 hide S01 and give S02 a fixed label; any
			// other type shows all three.
			case 348:
				checkS01.setVisibility(View.GONE);
				checkS02.setVisibility(View.GONE);
				break;
			case 349:
			case 350:
				checkS01.setVisibility(View.GONE);
				checkS02.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2));
				break;
			default:
				break;
		}

		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		dialog.dismissProgress();
		// Disconnects only for nonzero kind, the same condition under which onResume connected.
		if(kind != 0) {
			NetClient.getInstance().disconnect();
		}
		foregroundReceiver.unregister();
		dialog.dismissAlert();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(resumed) {
			setResult(-77);
			finish();
		} else {
			resumed = true;
			foregroundReceiver.register();
			// The connection covers only this device, keyed by its macAddress.
			if(kind != 0) {
				long[] ids = new long[1];
				ids[0] = device.macAddress;
				NetClient.getInstance().connect(getApplicationContext(), node, kind, ids, receiveListener, null);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Only the back image is wired; the checkboxes toggle on their own and are read only in
	 * onBackPressed.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.imgBack_user_overheaddoor_guard_sensor:
					onBackPressed();
					break;
			}
		}
	};

	private NetClient.RecvListener receiveListener = new NetClient.RecvListener() {

		@Override
		public void onRecv(byte[] inBuffer, GuardedConnection.SessionData node, int kind, int selected) {
			// Packets reporting another kind are dropped, as are kind 1 and 3 packets that arrive
			// without a session node.
			if(kind != ActivityUserOverheaddoor2GuardSensor.this.kind) {
				return;
			}
			if(kind == 1 && node == null) {
				return;
			}
			if(kind == 3 && node == null) {
				return;
			}
			if(inBuffer[1] == 0) {
				if(inBuffer[2] == 28 || inBuffer[2] == 66) {
					NetMessage msg = new NetMessage(inBuffer);
					NetMessage.FullRecord2 record = new NetMessage.FullRecord2();
					record.fromBytes(msg.buffer);
					if(record.header.sessionId == device.sequence && record.header.timestamp == device.macAddress && record.header.flags == device.kind && ((record.header.port == 302 ? 0 : 1)==1)) {
					}
				} else if(inBuffer[2] == -77 || inBuffer[2] == -70) {
					NetMessage msg = new NetMessage(inBuffer);
					NetMessage.ComplexBlock record = new NetMessage.ComplexBlock();
					record.fromBytes(msg.buffer);
					// A block whose header does not match this device's sequence, macAddress and
					// kind is discarded.
					if(record.header.sessionId != device.sequence || record.header.timestamp != device.macAddress || record.header.flags != device.kind) {
						return;
					}
				} else if(inBuffer[2] == 118) {
					NetMessage msg = new NetMessage(inBuffer);
					NetMessage.FlagBlock flag = new NetMessage.FlagBlock();
					flag.fromBytes(msg.buffer);
					// Flag 0 for this device's sequence and macAddress swaps any progress dialog
					// for a disconnect alert tied to exitListener.
					if(flag.flag == 0) {
						if(device.sequence == flag.header.sessionId && device.macAddress == flag.header.timestamp) {
							dialog.dismissProgress();

							dialog.setNegativeListener(exitListener);
							dialog.setPositiveListener(null);
							dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
						}
					}
				} else if(inBuffer[2] == 126) {
					// Handled only for kind 2, with minor 1 and an id equal to the session node's
					// timestamp.
					if(kind != 2) {
						return;
					}
					NetMessage msg = new NetMessage(inBuffer);
					NetMessage.LargeRecord record = new NetMessage.LargeRecord();
					record.fromBytes(msg.buffer);
					if(record.minor != 1) {
						return;
					}
					if(record.id != ActivityUserOverheaddoor2GuardSensor.this.node.timestamp) {
						return;
					}
					dialog.dismissProgress();

					dialog.setNegativeListener(exitListener);
					dialog.setPositiveListener(null);
					dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
				}
			}
		}

		@Override
		public void onLargeDataRecv(String filename, int state, byte[] rawMessage) {

		}
	};
	
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface di, int i) {
			// -77 lets a caller using the same onActivityResult check close in turn.
			setResult(-77);
			finish();
		}
	};
}
