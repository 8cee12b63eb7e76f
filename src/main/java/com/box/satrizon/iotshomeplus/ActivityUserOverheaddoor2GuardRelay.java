/*
 * Shows checkboxes built from the bits of device.doorInfo.ageByte and rebuilds that byte from them
 * when the user leaves, returning the device only if the byte changed. onCreate reads the NODE,
 * KIND and DEVICE extras, fills the boxes through loadSettings, then hides rows by deviceTypeCode.
 * When KIND is nonzero, onResume opens a NetClient connection for this one device and onPause
 * disconnects it. receiveListener can raise a disconnect alert whose button, like a repeated
 * resume or a child result of -77 or lower, ends the screen with result -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;

/**
 * Lets the user edit the two relay flags and the one door action held in
 * device.doorInfo.ageByte, and hands the edited device back on exit.
 */
public class ActivityUserOverheaddoor2GuardRelay extends Activity {

	/**
	 * Session from the NODE extra; passed to NetClient.connect, and for kind 2 its timestamp is
	 * compared with the id of incoming records.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Connection kind from the KIND extra, 0 when absent; 0 means no connection is opened or
	 * closed, and packets reporting a different kind are ignored.
	 */
	private int kind;

	/**
	 * Taken from the DEVICE extra, or a new record built with 302 when absent; its sequence,
	 * macAddress and kind are matched against packet headers.
	 */
	private DeviceRecord device;

	LinearLayout layoutR01;
	LinearLayout layoutR02;

	CheckBox checkR01;
	CheckBox checkR02;
	CheckBox checkUp;
	CheckBox checkStop;
	CheckBox checkDown;

	private DialogHelper dialog;
	private Receive_Foreground foregroundReceiver;

	private int lastOrientation = -1;
	/**
	 * Set by the first onResume and cleared only in onActivityResult for results above -77, so any
	 * other return to the foreground finishes with -77.
	 */
	private boolean resumed;

	
	private void loadSettings() {
		//0: off
		//1: on
		checkR01.setText(device.doorInfo.relay1Name);
		checkR02.setText(device.doorInfo.relay2Name);
		// Bits 1 and 2 are read independently, so both relays can show checked; boxes are only
		// ever set true here, so a clear bit leaves the layout's default state.
		if((device.doorInfo.ageByte & (byte)1) != 0) {
			checkR01.setChecked(true);
		}
		if((device.doorInfo.ageByte & (byte)2) != 0) {
			checkR02.setChecked(true);
		}

		//0:none
		//4:stop
		//8:up
		//16 down
		if((device.doorInfo.ageByte & (byte)4) != 0) {
			// Only one action box ends up checked: stop wins over up and up over down, so ageByte
			// 12 (4+8) shows only stop; with none of 4, 8 or 16 set, all three keep their
			// defaults.
			checkStop.setChecked(true);
			checkUp.setChecked(false);
			checkDown.setChecked(false);
		} else if((device.doorInfo.ageByte & (byte)8) != 0) {
			checkStop.setChecked(false);
			checkUp.setChecked(true);
			checkDown.setChecked(false);
		} else if((device.doorInfo.ageByte & (byte)16) != 0) {
			checkStop.setChecked(false);
			checkUp.setChecked(false);
			checkDown.setChecked(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of -77 or lower is passed straight to this screen's caller so the chain closes
		// together; any other result clears resumed so the next onResume reconnects instead of
		// finishing.
		if(resultCode <= -77) {
			setResult(resultCode);
			finish();
			return;
		}
		resumed = false;
	}

	@Override
	public void onBackPressed() {
		// Rebuilds the byte in the layout loadSettings reads: relay bits 1 and 2 plus at most one
		// action bit, stop first; e.g. R01, R02 and up checked gives 1|2|8 = 11.
		byte relayCur = 0;
		if(checkR01.isChecked()) {
			relayCur |= (byte)1;
		}
		if(checkR02.isChecked()) {
			relayCur |= (byte)2;
		}
		if(checkStop.isChecked()) {
			relayCur |= (byte)4;
		} else if(checkUp.isChecked()) {
			relayCur |= (byte)8;
		} else if(checkDown.isChecked()) {
			relayCur |= (byte)16;
		}
		// Any bit of the old byte outside 1, 2, 4, 8 and 16 is not rebuilt, so such a byte
		// compares unequal and is replaced; an equal byte returns RESULT_CANCELED with no data.
		if(relayCur == device.doorInfo.ageByte) {
			setResult(RESULT_CANCELED);
		} else {
			device.doorInfo.ageByte = relayCur;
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
		setContentView(R.layout.activity_user_overheaddoor2_guard_relay);

		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		if(device == null) {
			device = new DeviceRecord((short) 302);
		}

		layoutR01 = (LinearLayout) findViewById(R.id.llayoutR01_user_overheaddoor_guard_relay);
		layoutR02 = (LinearLayout) findViewById(R.id.llayoutR02_user_overheaddoor_guard_relay);
		checkR01 = (CheckBox) findViewById(R.id.chkR01_user_overheaddoor_guard_relay);
		checkR02 = (CheckBox) findViewById(R.id.chkR02_user_overheaddoor_guard_relay);
		checkUp = (CheckBox) findViewById(R.id.chkUp_user_overheaddoor_guard_relay);
		checkStop = (CheckBox) findViewById(R.id.chkStop_user_overheaddoor_guard_relay);
		checkDown = (CheckBox) findViewById(R.id.chkDown_user_overheaddoor_guard_relay);

		final ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_guard_relay);

		Button btnR01 = (Button) findViewById(R.id.btnR01_user_overheaddoor_guard_relay);
		Button btnR02 = (Button) findViewById(R.id.btnR02_user_overheaddoor_guard_relay);

		// Both relay buttons stay hidden, and their clicks reach an empty case in clickListener.
		btnR01.setVisibility(View.INVISIBLE);
		btnR02.setVisibility(View.INVISIBLE);

		resumed = false;
		dialog = new DialogHelper(this);

		// The alert's negative button runs exitListener, which finishes with -77.
		dialog.setNegativeListener(exitListener);
		foregroundReceiver = new Receive_Foreground(this);
		// This runs before the layout switch, so for 348 the relay1Name label on R01 is replaced by
		// the nickname string.
		loadSettings();

		//modify layout
		switch(device.deviceTypeCode) {
			// 348 keeps only the R01 row and hides the action boxes; 349 and 350 hide both relay
			// rows but keep the action boxes; any other type shows everything.
			case 348:
				checkR01.setText(getString(R.string.notify_system_rollershutter_relay3_nickname));
				layoutR02.setVisibility(View.GONE);
				checkUp.setVisibility(View.GONE);
				checkStop.setVisibility(View.GONE);
				checkDown.setVisibility(View.GONE);
				break;
			case 349:
			case 350:
				layoutR01.setVisibility(View.GONE);
				layoutR02.setVisibility(View.GONE);
				break;
			default:
				break;
		}

		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);

		checkUp.setClickable(true);
		checkUp.setOnClickListener(clickListener);
		checkStop.setClickable(true);
		checkStop.setOnClickListener(clickListener);
		checkDown.setClickable(true);
		checkDown.setOnClickListener(clickListener);

		btnR01.setOnClickListener(clickListener);
		btnR02.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		dialog.dismissProgress();
		// Matches onResume: the connection is dropped only when kind is nonzero, the only case in
		// which one was opened.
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
			if(kind != 0) {
				long[] ids = new long[1];
				// The connection covers only this device, keyed by its macAddress.
				ids[0] = device.macAddress;
				NetClient.getInstance().connect(getApplicationContext(), node, kind, ids, receiveListener, null);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId()) {
				// The action boxes behave like radio buttons when checked: checking one clears the
				// other two, but unchecking leaves all three clear, which onBackPressed stores as
				// no action bit.
				case R.id.chkUp_user_overheaddoor_guard_relay:
					if(checkUp.isChecked()) {
						checkStop.setChecked(false);
						checkDown.setChecked(false);
					}
					break;
				case R.id.chkStop_user_overheaddoor_guard_relay:
					if(checkStop.isChecked()) {
						checkUp.setChecked(false);
						checkDown.setChecked(false);
					}
					break;
				case R.id.chkDown_user_overheaddoor_guard_relay:
					if(checkDown.isChecked()) {
						checkStop.setChecked(false);
						checkUp.setChecked(false);
					}
					break;
				case R.id.btnR01_user_overheaddoor_guard_relay:
				case R.id.btnR02_user_overheaddoor_guard_relay:
					break;

				case R.id.imgBack_user_overheaddoor_guard_relay:
					onBackPressed();
					break;
			}
		}
	};

	private NetClient.RecvListener receiveListener = new NetClient.RecvListener() {

		@Override
		public void onRecv(byte[] inBuffer, GuardedConnection.SessionData node, int kind, int selected) {
			// Packets are dropped unless their kind equals this screen's, and for kinds 1 and 3
			// also when no session node comes with them.
			if(kind != ActivityUserOverheaddoor2GuardRelay.this.kind) {
				return;
			}
			if(kind == 1 && node == null) {
				return;
			}
			if(kind == 3 && node == null) {
				return;
			}
			// Only buffers whose second byte is 0 are handled; the third byte selects how the rest
			// is parsed.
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
					// A block whose header sequence, macAddress or kind differs from this device's
					// is discarded.
					if(record.header.sessionId != device.sequence || record.header.timestamp != device.macAddress || record.header.flags != device.kind) {
						return;
					}
				} else if(inBuffer[2] == 118) {
					NetMessage msg = new NetMessage(inBuffer);
					NetMessage.FlagBlock flag = new NetMessage.FlagBlock();
					flag.fromBytes(msg.buffer);
					// A FlagBlock with flag 0 for this device's sequence and macAddress replaces
					// any progress dialog with a disconnect alert whose negative button runs
					// exitListener.
					if(flag.flag == 0) {
						if(device.sequence == flag.header.sessionId && device.macAddress == flag.header.timestamp) {
							dialog.dismissProgress();

							dialog.setNegativeListener(exitListener);
							dialog.setPositiveListener(null);
							dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
						}
					}
				} else if(inBuffer[2] == 126) {
					// Acted on only for kind 2, with minor 1 and an id equal to the session node's
					// timestamp; it then raises the same disconnect alert.
					if(kind != 2) {
						return;
					}
					NetMessage msg = new NetMessage(inBuffer);
					NetMessage.LargeRecord record = new NetMessage.LargeRecord();
					record.fromBytes(msg.buffer);
					if(record.minor != 1) {
						return;
					}
					if(record.id != ActivityUserOverheaddoor2GuardRelay.this.node.timestamp) {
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
			// -77 also makes a caller using this same onActivityResult check pass the result up
			// and finish.
			setResult(-77);
			finish();
		}
	};
}
