/*
 * Edits the name and two on/off settings of one sensor, numbered 1 to 3 by the DEVICE_NO extra,
 * inside the DeviceRecord from the DEVICE extra. Sensor n owns bit n-1 (0x01, 0x02, 0x04) of both
 * ncnoFlags and triggerFlags. onCreate loads the toggles from those bits, and onBackPressed writes
 * all fields back and returns the record with RESULT_OK. With a nonzero KIND, onResume connects
 * through NetClient and onPause disconnects. Results of -77 or lower close the screen and are
 * passed up.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;

public class ActivityUserLockEyeSettingSensor extends Activity {

	GuardedConnection.SessionData node;
	/**
	 * KIND extra, 0 when absent; zero means no connection, and packets of any other kind are
	 * dropped.
	 */
	private int kind;

	private DeviceRecord device;
	/**
	 * Sensor being edited, 1 to 3; other values leave the layout defaults and return the record
	 * without edits.
	 */
	private int deviceNo;

	EditTextByteLength nameEdit;
	ToggleButton ncnoToggle;
	ToggleButton triggerToggle;


	private int orientation = -1;
	/**
	 * True from the first onResume until onActivityResult clears it; a later onResume that finds
	 * it true closes the screen with -77.
	 */
	private boolean resumed;
	private DialogHelper dialog;
	private Receive_Foreground foregroundReceiver;

	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] buf, GuardedConnection.SessionData node, int kind, int timeout) {
			// buf must hold at least three bytes, since buf[1] and buf[2] are read unchecked;
			// kinds 1 and 3 also need a node.
			if( kind != ActivityUserLockEyeSettingSensor.this.kind) return;
			if( kind == 1 && node == null) return;
			if( kind == 3 && node == null) return;

			if( buf[1] == 0) {
				if( buf[2] == 28 || buf[2] == 66) {
					NetMessage recvObj = new NetMessage(buf);
					NetMessage.DeviceReport rec = new NetMessage.DeviceReport();
					rec.fromBytes(recvObj.buffer);

					// Only a report with matching sequence, macAddress and kind, and a port
					// different from deviceTypeCode, gets past this check.
					if( rec.node.sessionId == device.sequence
					&&  rec.node.timestamp == device.macAddress
					&&  rec.node.flags == device.kind
					&&  rec.node.port != device.deviceTypeCode) {

					} else return;
				} else if( buf[2] == 118) {
					NetMessage recvObj = new NetMessage(buf);

					NetMessage.FlagBlock ack = new NetMessage.FlagBlock();
					ack.fromBytes(recvObj.buffer);
					// A zero flag for this device's sequence and macAddress shows the disconnect
					// alert, which leaves with -77.
					if( ack.flag == 0) {
						if( device.sequence == ack.header.sessionId && device.macAddress == ack.header.timestamp) {
							dialog.dismissProgress();

							dialog.setNegativeListener(finishListener);
							dialog.setPositiveListener(null);
							dialog.showAlert(true, getString(R.string.dialog_title_message),
									getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
						}
					}

				} else if( buf[2] == 126 && kind == 2) {
					NetMessage recvObj = new NetMessage(buf);
					NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
					largeRecord.fromBytes(recvObj.buffer);
					// The id is checked against the NODE session's timestamp, not the callback's
					// node argument.
					if( largeRecord.minor == 1 && largeRecord.id == ActivityUserLockEyeSettingSensor.this.node.timestamp) {
						dialog.dismissProgress();

						dialog.setNegativeListener(finishListener);
						dialog.setPositiveListener(null);
						dialog.showAlert(true, getString(R.string.dialog_title_message),
								getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
					}
				} else return;
			} else return;
		}

		@Override
		public void onLargeDataRecv(String kind, int keyCode, byte[] largeData) {

		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick( View v) {
			switch( v.getId()) {
				case R.id.imgBack_user_lockeye_setting_sensor:
					// Back saves the edits through onBackPressed.
					onBackPressed();
					break;
				case R.id.imgHome_user_lockeye_setting_sensor:
					setResult(-77);
					finish();
					break;
			}
		}
	};

	DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick( DialogInterface dialog, int which) {
			// Every alert uses this as its negative button, so dismissing one closes the screen
			// with -77.
			setResult(-77);
			finish();
		}
	};

	private void loadSettings() {
		switch( deviceNo) {
			case 1:
				nameEdit.setText(device.extInfo.sensor1Name);
				// ncnoFlags is inverted against the toggle, so a set bit shows unchecked: with
				// ncnoFlags 0x01, sensor 1 shows unchecked and sensor 2 checked.
				if( (device.extInfo.ncnoFlags & 0x01) > 0) ncnoToggle.setChecked(false);
				else ncnoToggle.setChecked(true);
				// triggerFlags follows the toggle directly: a set bit shows checked.
				if( (device.extInfo.triggerFlags & 0x01) > 0) triggerToggle.setChecked(true);
				else triggerToggle.setChecked(false);
				break;
			case 2:
				nameEdit.setText(device.extInfo.sensor2Name);
				if( (device.extInfo.ncnoFlags & 0x02) > 0) ncnoToggle.setChecked(false);
				else ncnoToggle.setChecked(true);
				if( (device.extInfo.triggerFlags & 0x02) > 0) triggerToggle.setChecked(true);
				else triggerToggle.setChecked(false);
				break;
			case 3:
				nameEdit.setText(device.extInfo.sensor3Name);
				if( (device.extInfo.ncnoFlags & 0x04) > 0) ncnoToggle.setChecked(false);
				else ncnoToggle.setChecked(true);
				if( (device.extInfo.triggerFlags & 0x04) > 0) triggerToggle.setChecked(true);
				else triggerToggle.setChecked(false);
				break;
		}
	}

	protected void onActivityResult( int reqCode, int result, Intent data) {
		super.onActivityResult(reqCode, result, data);

		// Results of -77 or lower close this screen and go up; others clear resumed so the next
		// onResume keeps it open.
		if( result <= -77) {
			setResult(result);
			finish();
		} else {
			resumed = false;
		}
	}

	public void onBackPressed () {
		switch( deviceNo) {
			case 1:
				// The name is trimmed before it is stored.
				device.extInfo.sensor1Name = nameEdit.getText().toString().trim();
				// Checked clears the bit and unchecked sets it, the inverse of loadSettings. The
				// byte cast keeps the other sensors' bits: 0x03 with sensor 1 checked becomes
				// 0x02.
				if( ncnoToggle.isChecked()) device.extInfo.ncnoFlags = (byte)(device.extInfo.ncnoFlags & ~0x01);
				else device.extInfo.ncnoFlags = (byte)(device.extInfo.ncnoFlags | 0x01);
				if( triggerToggle.isChecked()) device.extInfo.triggerFlags = (byte)(device.extInfo.triggerFlags | 0x01);
				else device.extInfo.triggerFlags = (byte)(device.extInfo.triggerFlags & ~0x01);
				break;
			case 2:
				device.extInfo.sensor2Name = nameEdit.getText().toString().trim();
				if( ncnoToggle.isChecked()) device.extInfo.ncnoFlags = (byte)(device.extInfo.ncnoFlags & ~0x02);
				else device.extInfo.ncnoFlags = (byte)(device.extInfo.ncnoFlags | 0x02);
				if( triggerToggle.isChecked()) device.extInfo.triggerFlags = (byte)(device.extInfo.triggerFlags | 0x02);
				else device.extInfo.triggerFlags = (byte)(device.extInfo.triggerFlags & ~0x02);
				break;
			case 3:
				device.extInfo.sensor3Name = nameEdit.getText().toString().trim();
				if( ncnoToggle.isChecked()) device.extInfo.ncnoFlags = (byte)(device.extInfo.ncnoFlags & ~0x04);
				else device.extInfo.ncnoFlags = (byte)(device.extInfo.ncnoFlags | 0x04);
				if( triggerToggle.isChecked()) device.extInfo.triggerFlags = (byte)(device.extInfo.triggerFlags | 0x04);
				else device.extInfo.triggerFlags = (byte)(device.extInfo.triggerFlags & ~0x04);
				break;
		}

		// RESULT_OK with the record is returned even when nothing was edited or deviceNo is
		// outside 1 to 3.
		Intent intent = new Intent();
		intent.putExtra("DEVICE", device);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/* Called by Orientation Change */
	public void onConfigurationChanged( Configuration conf) {
		super.onConfigurationChanged(conf);

		if( orientation != conf.orientation) {
			orientation = conf.orientation;
		}
	}

	/* Called by UI Creation */
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_lockeye_setting_sensor);

		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);

		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		deviceNo = getIntent().getIntExtra("DEVICE_NO", 0);
		if( device == null) {
			device = new DeviceRecord((short) 307);
		}

		nameEdit = (EditTextByteLength)findViewById(R.id.editName_user_lockeye_setting_sensor);
		ncnoToggle = (ToggleButton)findViewById(R.id.tbtnNCNO_user_lockeye_setting_sensor);
		triggerToggle = (ToggleButton)findViewById(R.id.tbtnTriggleOn_user_lockeye_setting_sensor);
		ImageView back = (ImageView)findViewById(R.id.imgBack_user_lockeye_setting_sensor);

		// Names are capped at 15 bytes as counted by EditTextByteLength.
		nameEdit.setMaxByteLength(15);

		resumed = false;
		dialog = new DialogHelper( this);
		dialog.setNegativeListener(finishListener);

		foregroundReceiver = new Receive_Foreground(this);

		// The views must be found before this call, since it sets their text and checked state.
		loadSettings();

		back.setOnClickListener(clickListener);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();

		dialog.dismissProgress();

		// Only a nonzero kind opened a connection in onResume, so only then is it closed.
		if( kind != 0) {
			NetClient.getInstance().disconnect();
		}

		foregroundReceiver.unregister();
		dialog.dismissAlert();
	}

	protected void onResume() {
		super.onResume();

		// A resume with the flag still set, for example coming back from the background, closes
		// the screen with -77.
		if( resumed) {
			setResult(-77);
			finish();
		} else {
			resumed = true;

			// The receiver is registered here and unregistered in onPause, so it is active only
			// while the screen is in the foreground.
			foregroundReceiver.register();

			if (kind != 0) {
				// The connection is scoped to this device's macAddress as its only session.
				long[] sessions = new long[1];
				sessions[0] = device.macAddress;

				NetClient.getInstance().connect(getApplicationContext(), node, kind, sessions, recvListener, null);
			}
		}
	}
}
