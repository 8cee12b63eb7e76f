/*
 * Edits the name and restore time of one relay, numbered 1 to 5 by the DEVICE_NO extra, inside the
 * DeviceRecord passed in the DEVICE extra, and hands the record back to the caller. onCreate fills
 * the spinner and the name field from the record. onBackPressed compares the fields with the
 * record: when something differs it writes them back and answers RESULT_OK with the record,
 * otherwise RESULT_CANCELED. With a nonzero KIND extra, onResume opens a NetClient connection
 * whose packets reach recvListener, and onPause closes it. A result of -77 or lower closes this
 * screen and is passed up to the caller.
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
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;

public class ActivityUserLockEyeSettingRelay extends Activity {

	/**
	 * Session from the NODE extra; it is passed to NetClient.connect, and for kind 2 its timestamp
	 * is matched against incoming LargeRecord ids.
	 */
	GuardedConnection.SessionData node;
	/**
	 * KIND extra, 0 when absent; zero skips the network connection, and packets delivered with any
	 * other kind are ignored.
	 */
	private int kind;

	private DeviceRecord device;
	/**
	 * Relay being edited, 1 to 5; any other value, including the default 0, makes loadSettings do
	 * nothing and onBackPressed report a change.
	 */
	private int deviceNo;

	EditTextByteLength nameEdit;
	Spinner restoreSpinner;



	private int orientation = -1;
	/**
	 * Set by the first onResume and cleared by onActivityResult; if it is still true on a later
	 * onResume, no child result came back, and the screen closes with -77.
	 */
	private boolean resumed;
	private DialogHelper dialog;
	private Receive_Foreground foregroundReceiver;

	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] buf, GuardedConnection.SessionData node, int kind, int timeout) {
			// Every packet needs at least three bytes, since buf[1] and buf[2] are read before any
			// parsing; kinds 1 and 3 also need a session node.
			if( kind != ActivityUserLockEyeSettingRelay.this.kind) return;
			if( kind == 1 && node == null) return;
			if( kind == 3 && node == null) return;

			if( buf[1] == 0) {
				if( buf[2] == 28 || buf[2] == 66) {
					NetMessage recvObj = new NetMessage(buf);
					NetMessage.DeviceReport rec = new NetMessage.DeviceReport();
					rec.fromBytes(recvObj.buffer);

					// A report is taken as this device's only when sequence, macAddress and kind
					// all match and port differs from deviceTypeCode; any other report returns
					// here.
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
					// alert, and dismissing it leaves with -77.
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
					// The id is compared with the session passed in through NODE, not the node
					// given to this callback; minor 1 brings up the same disconnect alert as a
					// zero flag.
					if( largeRecord.minor == 1 && largeRecord.id == ActivityUserLockEyeSettingRelay.this.node.timestamp) {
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
				// Back goes through onBackPressed, so the edits are put into the result.
				case R.id.imgBack_user_lockeye_setting_relay:
					onBackPressed();
					break;
				case R.id.imgHome_user_lockeye_setting_relay:
					// onActivityResult finishes on any result of -77 or lower and passes it up, so
					// a caller with the same handling also closes.
					setResult(-77);
					finish();
					break;
			}
		}
	};

	/**
	 * Set as the negative button before every alert is shown, so dismissing any alert closes the
	 * screen with -77.
	 */
	DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick( DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};

	// spinner position for each stored restore value
	public final static byte restorePositions[] = {
			0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18
	};

	/**
	 * Maps spinner position to stored value and undoes restorePositions for the 19 listed values:
	 * position 5 stores 11, and restorePositions[11] is 5 again. Its length and order must match
	 * the 19 labels given to the adapter in onCreate. A stored value with no entry here, such as
	 * 4, loads as position 2 and is saved back as 3.
	 */
	public final static byte restoreValues[] = {
			0,	//manual restore
			1,	//1 sec
			3,	//3 sec
			5,	//5 sec
			10,	//10 sec
			11,	//20 sec
			12,	//30 sec
			13,	//60 sec
			14,	//90 sec
			15,	//120 sec
			16,	//150 sec
			17,	//180 sec
			18,	//240 sec
			19,	//300 sec
			20,	//360 sec
			21,	//420 sec
			22,	//480 sec
			23,	//540 sec
			24,	//600 sec
	};

	/**
	 * Relay n uses relay1Name to relay5Name and relayRestoreTimes[n-1]; any other deviceNo leaves the layout
	 * defaults.
	 */
	private void loadSettings() {
		switch( deviceNo) {
			case 1:
				nameEdit.setText(device.extInfo.relay1Name);
				// The stored byte is used as an index, so it must lie in 0 to 24, or the lookup
				// throws ArrayIndexOutOfBoundsException.
				restoreSpinner.setSelection(restorePositions[device.extInfo.relayRestoreTimes[0]]);
				break;
			case 2:
				nameEdit.setText(device.extInfo.relay2Name);
				restoreSpinner.setSelection(restorePositions[device.extInfo.relayRestoreTimes[1]]);
				break;
			case 3:
				nameEdit.setText(device.extInfo.relay3Name);
				restoreSpinner.setSelection(restorePositions[device.extInfo.relayRestoreTimes[2]]);
				break;
			case 4:
				nameEdit.setText(device.extInfo.relay4Name);
				restoreSpinner.setSelection(restorePositions[device.extInfo.relayRestoreTimes[3]]);
				break;
			case 5:
				nameEdit.setText(device.extInfo.relay5Name);
				restoreSpinner.setSelection(restorePositions[device.extInfo.relayRestoreTimes[4]]);
				break;
		}
	}

	protected void onActivityResult( int reqCode, int result, Intent data) {
		super.onActivityResult(reqCode, result, data);

		// Results of -77 or lower close this screen and go up. Other results clear resumed, so the
		// onResume that follows the child's return keeps the screen open.
		if( result <= -77) {
			setResult(result);
			finish();
		} else {
			resumed = false;
		}
	}

	public void onBackPressed () {
		boolean changed = false;

		String name = nameEdit.getText().toString();
		// The spinner position is turned back into the stored byte; for example, position 4 gives
		// 10.
		byte restoreTime = restoreValues[restoreSpinner.getSelectedItemPosition()];

		switch( deviceNo) {
			case 1:
				// The restore time is compared only when the name is unchanged, since either
				// difference alone counts as a change.
				if( !name.equals(device.extInfo.relay1Name)) changed = true;
				else if( device.extInfo.relayRestoreTimes[0] != restoreTime) changed = true;
				break;
			case 2:
				if( !name.equals(device.extInfo.relay2Name)) changed = true;
				else if( device.extInfo.relayRestoreTimes[1] != restoreTime) changed = true;
				break;
			case 3:
				if( !name.equals(device.extInfo.relay3Name)) changed = true;
				else if( device.extInfo.relayRestoreTimes[2] != restoreTime) changed = true;
				break;
			case 4:
				if( !name.equals(device.extInfo.relay4Name)) changed = true;
				else if( device.extInfo.relayRestoreTimes[3] != restoreTime) changed = true;
				break;
			case 5:
				if( !name.equals(device.extInfo.relay5Name)) changed = true;
				else if( device.extInfo.relayRestoreTimes[4] != restoreTime) changed = true;
				break;
			default:
				// An unknown relay number always counts as changed, so the record goes back with
				// RESULT_OK and none of its fields edited.
				changed = true;
				break;
		}


		// When nothing differs, RESULT_CANCELED is returned with no data.
		if( !changed)
			setResult(Activity.RESULT_CANCELED);
		else {
			switch( deviceNo) {
				case 1:
					device.extInfo.relay1Name = name;
					device.extInfo.relayRestoreTimes[0] = restoreTime;
					break;
				case 2:
					device.extInfo.relay2Name = name;
					device.extInfo.relayRestoreTimes[1] = restoreTime;
					break;
				case 3:
					device.extInfo.relay3Name = name;
					device.extInfo.relayRestoreTimes[2] = restoreTime;
					break;
				case 4:
					device.extInfo.relay4Name = name;
					device.extInfo.relayRestoreTimes[3] = restoreTime;
					break;
				case 5:
					device.extInfo.relay5Name = name;
					device.extInfo.relayRestoreTimes[4] = restoreTime;
					break;
			}

			Intent intent = new Intent();
			// The whole record, with only this relay's name and restore time replaced, goes back
			// under the same DEVICE key it came in on.
			intent.putExtra("DEVICE", device);
			setResult(Activity.RESULT_OK, intent);
		}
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

		setContentView(R.layout.activity_user_lockeye_setting_relay);

		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);

		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		deviceNo = getIntent().getIntExtra("DEVICE_NO", 0);
		if( device == null) {
			device = new DeviceRecord((short) 307);
		}

		nameEdit = (EditTextByteLength)findViewById(R.id.editName_user_lockeye_setting_relay);
		restoreSpinner = (Spinner)findViewById(R.id.spinRestoreTime_user_lockeye_setting_relay);
		ToggleButton notifyOn = (ToggleButton)findViewById(R.id.tbtnNotifyOn_user_lockeye_setting_relay);

		ImageView back = (ImageView)findViewById(R.id.imgBack_user_lockeye_setting_relay);

		// Names are limited to 15 bytes as counted by EditTextByteLength.
		nameEdit.setMaxByteLength(15);

		resumed = false;
		dialog = new DialogHelper( this);
		dialog.setNegativeListener(finishListener);

		foregroundReceiver = new Receive_Foreground(this);

		ArrayAdapter<String> restore_adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix, new String[] {
				getString(R.string.act_user_overheaddoor2_setting_reset_0),
				"1\u79d2",
				"3\u79d2",
				"5\u79d2",
				"10\u79d2",
				"20\u79d2",
				"30\u79d2",
				"60\u79d2",
				"90\u79d2",
				"120\u79d2",
				"150\u79d2",
				"180\u79d2",
				"240\u79d2",
				"300\u79d2",
				"360\u79d2",
				"420\u79d2",
				"480\u79d2",
				"540\u79d2",
				"600\u79d2"
		});
		restore_adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		// The adapter must be attached before loadSettings, because setSelection picks a position
		// among these 19 items.
		restoreSpinner.setAdapter(restore_adapter);

		loadSettings();

		back.setOnClickListener(clickListener);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();

		dialog.dismissProgress();

		// A connection was opened in onResume only for a nonzero kind, so only then is one closed
		// here.
		if( kind != 0) {
			NetClient.getInstance().disconnect();
		}

		foregroundReceiver.unregister();
		dialog.dismissAlert();
	}

	protected void onResume() {
		super.onResume();

		// A resume with the flag still set, for example coming back from the background with no
		// child result, leaves this screen with -77.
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
