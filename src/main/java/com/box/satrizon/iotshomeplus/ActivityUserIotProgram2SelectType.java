/*
 * Lets the user pick one of eleven program types for a device, prefills a shared ProgramPacket for
 * that type, and hands it with the device, node and kind to either the action editor or the
 * condition editor, started for request 61. While in front and kind is nonzero, it keeps a
 * NetClient connection open for the device's macAddress. Packets that match this device or session
 * bring up a disconnect alert whose button ends the screen with -77. Child results of -77 or
 * lower, or OK with data, are passed up and finish this screen. A second onResume with no child
 * result in between also ends it with -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.device.DeviceRecord;
import app.device.NetClient;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

public class ActivityUserIotProgram2SelectType extends Activity {
	/**
	 * Session data read from the "NODE" extra; it is passed on to both editors and to connect, and
	 * its timestamp is matched against the id of a 126 record.
	 */
	GuardedConnection.SessionData		node;
	/**
	 * From the "KIND" extra, default 0; with 0 no connection is opened or dropped, and received
	 * packets of any other kind are ignored.
	 */
	private int kind;

	/**
	 * Never null after onCreate, since a missing extra is replaced by a default record.
	 */
	private DeviceRecord 				device;
	/**
	 * From the "NEW_NO" extra, default 0; stored as the packet's versionMajor.
	 */
	private byte	newNo;
	/**
	 * Built once in onCreate and reused for every pick, so each click only overwrites the fields
	 * its case assigns.
	 */
	private NetMessage.ProgramPacket 	iotProgram;

	private DialogManager				waitDialog;
	private Receive_Foreground foregroundReceiver;
	/**
	 * True from onResume until a child result arrives; onResume reads it to tell a return from a
	 * child apart from any other return.
	 */
	private boolean resumed;
	/**
	 * Starts at -1 and is only recorded on configuration changes; nothing else reads it here.
	 */
	private int orientation = -1;
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] buffer, GuardedConnection.SessionData node, int kind, int from) {
			// Drops packets meant for another kind; kinds 1 and 3 also need a node from the
			// connection.
			if(kind != ActivityUserIotProgram2SelectType.this.kind) return;
			if(kind == 1 && node == null) return;
			if(kind == 3 && node == null) return;
			// Only messages whose byte 1 is 0 are examined, and byte 2 selects how the rest is
			// parsed.
			if(buffer[1] == 0) {
				if(buffer[2] == 28 || buffer[2] == 66) {
					NetMessage indication = new NetMessage(buffer);
					NetMessage.PlayerProfile profile = new NetMessage.PlayerProfile();
					profile.fromBytes(indication.buffer);
					boolean same = profile.header.sessionId == device.sequence
							&& profile.header.timestamp == device.macAddress
							&& profile.header.port == device.deviceTypeCode;
					if(!same || profile.header.flags == device.kind) return;
				} else if(buffer[2] == -77 || buffer[2] == -70) {
					NetMessage indication = new NetMessage(buffer);
					NetMessage.StatusBlock status = new NetMessage.StatusBlock();
					status.fromBytes(indication.buffer);
					boolean same = status.header.sessionId == device.sequence
							&& status.header.timestamp == device.macAddress
							&& status.header.port == device.deviceTypeCode
							&& status.header.flags == device.kind;
					if(!same) return;
				} else if(buffer[2] == 126) {
					// A 126 record counts only for kind 2, and only when its minor is 1 and its id
					// equals this screen's node timestamp.
					if(ActivityUserIotProgram2SelectType.this.kind != 2) return;
					NetMessage indication = new NetMessage(buffer);
					NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
					largeRecord.fromBytes(indication.buffer);
					if(largeRecord.minor != 1) return;
					if(largeRecord.id != ActivityUserIotProgram2SelectType.this.node.timestamp) return;

					// Clears any spinner and shows the disconnect alert with code 4. Its negative
					// button runs dialogClickListener, and the positive listener is cleared so
					// only that path closes it.
					waitDialog.dismissProgress();
					waitDialog.setNegativeListener(dialogClickListener);
					waitDialog.setPositiveListener(null);
					waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
				} else if(buffer[2] == 118) {
					NetMessage message = new NetMessage(buffer);
					NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
					flagBlock.fromBytes(message.buffer);
					// This check needs flag 0 and a matching device node and sequence. Unlike the
					// other checks, it does not compare deviceTypeCode or kind.
					boolean same = flagBlock.flag == 0 && device.sequence == flagBlock.header.sessionId && device.macAddress == flagBlock.header.timestamp;
					if(!same) return;

					// Same alert as for a matching 126 record.
					waitDialog.dismissProgress();
					waitDialog.setNegativeListener(dialogClickListener);
					waitDialog.setPositiveListener(null);
					waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
				} else {
					return;
				}
			}
		}

		@Override
		public void onLargeDataRecv(String address, int flag, byte[] binary) {
		}
	};

	/**
	 * Back and home are handled first; each type tile fills the packet and falls through to the
	 * shared launch code after the switch.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent;
			switch(view.getId()) {
				case R.id.imgBack_user_iotprogram2_selecttype:
					onBackPressed();
					return;
				case R.id.imgHome_user_iotprogram2_selecttype:
					// -77 asks every screen up the chain to close, because onActivityResult passes
					// any code of -77 or lower upward and finishes.
					setResult(-77);
					finish();
					return;
				// Types 01 to 04 and 10 set mode 1 and open the action editor; types 05 to 09 and
				// 11 set mode 0 and open the condition editor. checksum always carries the type
				// number, 1 to 11.
				case R.id.llayoutType01_user_iotprogram2_selecttype: {
					// configB gets 25 and 0 for types 01, 03, 05 and 06, 0 and 25 for types 02 and
					// 04, and 0 and 0 for types 07 to 11.
					iotProgram.configB.firstValue = 25;
					iotProgram.configB.secondValue = 0;
					iotProgram.configA.firstValue = 0;
					iotProgram.checksum = 1;
					iotProgram.mode = 1;
					intent = new Intent(ActivityUserIotProgram2SelectType.this, ActivityUserIotProgram2SetAction.class);
					break;
				}
				case R.id.llayoutType02_user_iotprogram2_selecttype: {
					iotProgram.configB.firstValue = 0;
					iotProgram.configB.secondValue = 25;
					iotProgram.configA.firstValue = 0;
					iotProgram.checksum = 2;
					iotProgram.mode = 1;
					intent = new Intent(ActivityUserIotProgram2SelectType.this, ActivityUserIotProgram2SetAction.class);
					break;
				}
				case R.id.llayoutType03_user_iotprogram2_selecttype: {
					iotProgram.configB.firstValue = 25;
					iotProgram.configB.secondValue = 0;
					iotProgram.configA.firstValue = 0;
					iotProgram.checksum = 3;
					iotProgram.mode = 1;
					intent = new Intent(ActivityUserIotProgram2SelectType.this, ActivityUserIotProgram2SetAction.class);
					break;
				}
				case R.id.llayoutType04_user_iotprogram2_selecttype: {
					iotProgram.configB.firstValue = 0;
					iotProgram.configB.secondValue = 25;
					iotProgram.configA.firstValue = 0;
					iotProgram.checksum = 4;
					iotProgram.mode = 1;
					intent = new Intent(ActivityUserIotProgram2SelectType.this, ActivityUserIotProgram2SetAction.class);
					break;
				}
				// Type 05 sets no configA value, and qos is set only by types 05, 06, 10 and 11.
				// For example, picking 05 and coming back to pick 01 leaves qos at 1 in the
				// packet.
				case R.id.llayoutType05_user_iotprogram2_selecttype: {
					iotProgram.configB.firstValue = 25;
					iotProgram.configB.secondValue = 0;
					iotProgram.qos = 1;
					iotProgram.checksum = 5;
					iotProgram.mode = 0;
					intent = new Intent(ActivityUserIotProgram2SelectType.this, ActivityUserIotProgram2SetCondition.class);
					break;
				}
				case R.id.llayoutType06_user_iotprogram2_selecttype: {
					iotProgram.configB.firstValue = 25;
					iotProgram.configB.secondValue = 0;
					iotProgram.configA.firstValue = 0;
					iotProgram.qos = 1;
					iotProgram.checksum = 6;
					iotProgram.mode = 0;
					intent = new Intent(ActivityUserIotProgram2SelectType.this, ActivityUserIotProgram2SetCondition.class);
					break;
				}
				case R.id.llayoutType07_user_iotprogram2_selecttype: {
					iotProgram.configB.firstValue = 0;
					iotProgram.configB.secondValue = 0;
					iotProgram.configA.firstValue = 0;
					iotProgram.checksum = 7;
					iotProgram.mode = 0;
					intent = new Intent(ActivityUserIotProgram2SelectType.this, ActivityUserIotProgram2SetCondition.class);
					break;
				}
				case R.id.llayoutType08_user_iotprogram2_selecttype: {
					iotProgram.configB.firstValue = 0;
					iotProgram.configB.secondValue = 0;
					iotProgram.configA.firstValue = 0;
					iotProgram.checksum = 8;
					iotProgram.mode = 0;
					intent = new Intent(ActivityUserIotProgram2SelectType.this, ActivityUserIotProgram2SetCondition.class);
					break;
				}
				case R.id.llayoutType09_user_iotprogram2_selecttype: {
					iotProgram.configB.firstValue = 0;
					iotProgram.configB.secondValue = 0;
					iotProgram.configA.firstValue = 0;
					iotProgram.checksum = 9;
					iotProgram.mode = 0;
					intent = new Intent(ActivityUserIotProgram2SelectType.this, ActivityUserIotProgram2SetCondition.class);
					break;
				}
				case R.id.llayoutType10_user_iotprogram2_selecttype: {
					iotProgram.configB.firstValue = 0;
					iotProgram.configB.secondValue = 0;
					iotProgram.configA.firstValue = 0;
					iotProgram.qos = 1;
					iotProgram.checksum = 10;
					iotProgram.mode = 1;
					intent = new Intent(ActivityUserIotProgram2SelectType.this, ActivityUserIotProgram2SetAction.class);
					break;
				}
				case R.id.llayoutType11_user_iotprogram2_selecttype: {
					iotProgram.configB.firstValue = 0;
					iotProgram.configB.secondValue = 0;
					iotProgram.configA.firstValue = 0;
					iotProgram.qos = 1;
					iotProgram.checksum = 11;
					iotProgram.mode = 0;
					intent = new Intent(ActivityUserIotProgram2SelectType.this, ActivityUserIotProgram2SetCondition.class);
					break;
				}
				// A view id not listed starts nothing.
				default:
					return;
			}

			// Both editors get the same four extras; request code 61 is the one onActivityResult
			// accepts.
			intent.putExtra("DEVICE", device);
			intent.putExtra("NODE", node);
			intent.putExtra("KIND", kind);
			intent.putExtra("IOTPROG", iotProgram);
			startActivityForResult(intent, 61);
		}
	};

	/**
	 * Runs from the alert's negative button and closes this screen with -77, like the home button.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};

	// activity override
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Example: a child returning -77 sets -77 here and finishes. RESULT_OK (-1) is above -77
		// and goes to the else branch, where it is forwarded with a copy of its data.
		// RESULT_CANCELED (0), or OK without data, returns early and keeps this screen open.
		if(resultCode <= -77) setResult(resultCode);
		else {
			// Cleared so the onResume that follows this child return does not finish the screen.
			resumed = false;
			if(requestCode != 61 || resultCode != Activity.RESULT_OK || data == null) return;
			setResult(Activity.RESULT_OK, new Intent(data));
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the new orientation is stored; the layout is not rebuilt.
		if(orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_iotprogram2_selecttype);

		// Missing extras give a null node and kind 0.
		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);

		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		newNo = getIntent().getByteExtra("NEW_NO", (byte)0);
		// Default record with code 0 keeps later field reads and storeStamp from failing on null.
		if(device == null) device = new DeviceRecord((short)0);

		// The negative listener is preset so any alert shown from here closes the screen with -77.
		waitDialog = new DialogManager(this);
		waitDialog.setNegativeListener(dialogClickListener);
		foregroundReceiver = new Receive_Foreground(this);

		ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_iotprogram2_selecttype);
		LinearLayout llayoutType01 = (LinearLayout)findViewById(R.id.llayoutType01_user_iotprogram2_selecttype);
		LinearLayout llayoutType02 = (LinearLayout)findViewById(R.id.llayoutType02_user_iotprogram2_selecttype);
		LinearLayout llayoutType03 = (LinearLayout)findViewById(R.id.llayoutType03_user_iotprogram2_selecttype);
		LinearLayout llayoutType04 = (LinearLayout)findViewById(R.id.llayoutType04_user_iotprogram2_selecttype);
		LinearLayout llayoutType05 = (LinearLayout)findViewById(R.id.llayoutType05_user_iotprogram2_selecttype);
		LinearLayout llayoutType06 = (LinearLayout)findViewById(R.id.llayoutType06_user_iotprogram2_selecttype);
		LinearLayout llayoutType07 = (LinearLayout)findViewById(R.id.llayoutType07_user_iotprogram2_selecttype);
		LinearLayout llayoutType08 = (LinearLayout)findViewById(R.id.llayoutType08_user_iotprogram2_selecttype);
		LinearLayout llayoutType09 = (LinearLayout)findViewById(R.id.llayoutType09_user_iotprogram2_selecttype);
		LinearLayout llayoutType10 = (LinearLayout)findViewById(R.id.llayoutType10_user_iotprogram2_selecttype);
		LinearLayout llayoutType11 = (LinearLayout)findViewById(R.id.llayoutType11_user_iotprogram2_selecttype);
		// device type 319 only offers types 06 and 08
		if(device.deviceTypeCode == 319) {
			llayoutType01.setVisibility(View.GONE);
			llayoutType02.setVisibility(View.GONE);
			llayoutType03.setVisibility(View.GONE);
			llayoutType04.setVisibility(View.GONE);
			llayoutType05.setVisibility(View.GONE);
			llayoutType07.setVisibility(View.GONE);
			llayoutType09.setVisibility(View.GONE);
			llayoutType10.setVisibility(View.GONE);
			llayoutType11.setVisibility(View.GONE);
		}

		// The packet starts with versionMinor 1, versionMajor from newNo, and its tail stamped by
		// the device; type picks fill the rest.
		resumed = false;
		iotProgram = new NetMessage.ProgramPacket();
		iotProgram.versionMinor = 1;
		iotProgram.versionMajor = newNo;
		device.storeStamp(iotProgram.tail);

		imgBack.setOnClickListener(clickListener);
		// Each tile is made clickable and shares the one listener, which tells them apart by view
		// id.
		llayoutType01.setClickable(true); llayoutType01.setOnClickListener(clickListener);
		llayoutType02.setClickable(true); llayoutType02.setOnClickListener(clickListener);
		llayoutType03.setClickable(true); llayoutType03.setOnClickListener(clickListener);
		llayoutType04.setClickable(true); llayoutType04.setOnClickListener(clickListener);
		llayoutType05.setClickable(true); llayoutType05.setOnClickListener(clickListener);
		llayoutType06.setClickable(true); llayoutType06.setOnClickListener(clickListener);
		llayoutType07.setClickable(true); llayoutType07.setOnClickListener(clickListener);
		llayoutType08.setClickable(true); llayoutType08.setOnClickListener(clickListener);
		llayoutType09.setClickable(true); llayoutType09.setOnClickListener(clickListener);
		llayoutType10.setClickable(true); llayoutType10.setOnClickListener(clickListener);
		llayoutType11.setClickable(true); llayoutType11.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes onResume. The connection is dropped only for a nonzero kind, mirroring the
		// connect, and the receiver is unregistered to pair with its register.
		waitDialog.dismissProgress();
		if(kind != 0) NetClient.getInstance().disconnect();
		foregroundReceiver.unregister();
		waitDialog.dismissAlert();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reached a second time only when no child result reset the flag, such as returning from
		// outside the app, so the screen closes with -77.
		if(resumed) {
			setResult(-77);
			finish();
			return ;
		}

		resumed = true;
		foregroundReceiver.register();
		if(kind != 0) {
			// The only session asked for is the device's macAddress, the same value the listener
			// compares against header timestamps.
			long sessions[] = {device.macAddress};
			NetClient.getInstance().connect(getApplicationContext(), node, kind, sessions, recvListener, null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
