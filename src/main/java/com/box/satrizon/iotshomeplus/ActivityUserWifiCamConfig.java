/*
 * Shows a configuration screen for one device record passed in the intent, displays a version line
 * built from that record, and opens a network connection on resume whenever a nonzero KIND was
 * passed. Connect results and incoming packets arrive through the two listener fields. These share
 * node, kind, device and connectTask with the lifecycle methods. A non-final connect failure
 * starts a ConnectWaiter retry task. A matching status reply or a final failure ends in an alert
 * whose negative button closes the screen with result -77. onPause disconnects and stops any
 * retry, and pendingExit makes a later onResume without an intervening onActivityResult finish
 * with -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

public class ActivityUserWifiCamConfig extends Activity {
	
	/**
	 * Starts as the NODE extra and is replaced by the server that onConnectComplete reports; its
	 * timestamp is what incoming records and failures are matched against.
	 */
	private GuardedConnection.SessionData node;
	/**
	 * Connection kind from KIND; 0 means onResume opens nothing and onPause closes nothing, and
	 * packets or failures of any other kind are dropped.
	 */
	private int kind;
	private int lastOrientation = -1;
	
	DeviceRecord device;
	/**
	 * True from the first onResume until onActivityResult clears it, so resuming without a child
	 * result finishes the screen.
	 */
	private boolean pendingExit;
	private Receive_Foreground foregroundReceiver;
	private DeviceIconLoader screenLock;
	
	private DialogManager progressDialog;
	/**
	 * Non-null while a retry task exists, which makes the next failure final.
	 */
	private ConnectWaiter connectTask;
	
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData server, int kind, int unused) {
			// Kinds 1 and 3 also require a server, while kind 2 can pass with a null server.
			if(kind != ActivityUserWifiCamConfig.this.kind || (kind == 1 && server == null) || (kind == 3 && server == null))
				return;
			// data must hold at least three bytes; byte 1 must be 0, listed sub-codes are ignored,
			// and only 126 and 118 reach handling below.
			if(data[1] != 0 || data[2] == 87 || data[2] == 30 || data[2] == 28 || data[2] == 66) {
				return;
			} else if(data[2] == 126) {
				// Code 126 counts only on kind 2, and only when its record has minor 1 and an id
				// equal to the node timestamp.
				if(ActivityUserWifiCamConfig.this.kind != 2)
					return;
				NetMessage msg = new NetMessage(data);
				NetMessage.LargeRecord record = new NetMessage.LargeRecord();
				record.fromBytes(msg.buffer);
				if(record.minor != 1 || record.id != ActivityUserWifiCamConfig.this.node.timestamp)
					return;
				// Ends in the same alert as the 118 branch, with failure text 4 and the dismiss
				// listener on the negative button.
				ActivityUserWifiCamConfig.this.progressDialog.dismissProgress();
				ActivityUserWifiCamConfig.this.progressDialog.setNegativeListener(ActivityUserWifiCamConfig.this.dismissListener);
				ActivityUserWifiCamConfig.this.progressDialog.setPositiveListener(null);
				ActivityUserWifiCamConfig.this.progressDialog.showAlert(true, ActivityUserWifiCamConfig.this.getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(ActivityUserWifiCamConfig.this.getApplicationContext(), 4));
			} else if(data[2] != 118) {
				return;
			} else {
				NetMessage msg = new NetMessage(data);
				NetMessage.FlagBlock status = new NetMessage.FlagBlock();
				status.fromBytes(msg.buffer);
				// Only a status with flag 0 leads to the alert.
				if(status.flag != 0)
					return;
				DeviceRecord device = ActivityUserWifiCamConfig.this.device;
				// The status must match this device's sequence and macAddress, so a reply about
				// another device is ignored.
				if(device.sequence != status.header.sessionId || device.macAddress != status.header.timestamp)
					return;
				ActivityUserWifiCamConfig.this.progressDialog.dismissProgress();
				ActivityUserWifiCamConfig.this.progressDialog.setNegativeListener(ActivityUserWifiCamConfig.this.dismissListener);
				ActivityUserWifiCamConfig.this.progressDialog.setPositiveListener(null);
				ActivityUserWifiCamConfig.this.progressDialog.showAlert(true, ActivityUserWifiCamConfig.this.getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(ActivityUserWifiCamConfig.this.getApplicationContext(), 4));
			}
		}

		@Override
		public void onLargeDataRecv(String recognizer, int block, byte[] data) {
		}
	};

	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData server, int kind) {
			// A null server leaves connectTask and the spinner as they are.
			if(server == null)
				return;
			// Clearing the task means the next failure counts as a first failure again and may
			// start a new retry instead of being final.
			ActivityUserWifiCamConfig.this.connectTask = null;
			ActivityUserWifiCamConfig.this.progressDialog.dismissProgress();
			ActivityUserWifiCamConfig.this.node = server;
			ActivityUserWifiCamConfig.this.kind = kind;
			int state = NetClient.getInstance().getServiceState();
			// Service states other than 2 and 3 stop here with the error-mode alert, so no ping is
			// sent.
			if(state != 2 && state != 3) {
				ActivityUserWifiCamConfig.this.progressDialog.setNegativeListener(ActivityUserWifiCamConfig.this.dismissListener);
				ActivityUserWifiCamConfig.this.progressDialog.setPositiveListener(null);
				ActivityUserWifiCamConfig.this.progressDialog.showAlert(true, ActivityUserWifiCamConfig.this.getString(R.string.dialog_title_message), ActivityUserWifiCamConfig.this.getString(R.string.dialog_content_errormode));
				return;
			}
			// Only kind 2 sessions not marked dirty get a ping.
			if(ActivityUserWifiCamConfig.this.kind == 2 && !ActivityUserWifiCamConfig.this.node.dirty) {
				ActivityUserWifiCamConfig.this.sendPing(ActivityUserWifiCamConfig.this.node);
			}
		}

		@Override
		public void onConnectFail(int code, GuardedConnection.SessionData server, int kind) {
			// Dereferences node, so node must be non-null here, either from the NODE extra or from
			// an earlier onConnectComplete.
			if(server == null || server.timestamp != ActivityUserWifiCamConfig.this.node.timestamp || ActivityUserWifiCamConfig.this.kind != kind)
				return;
			// A failure while a retry task exists is reported as final.
			if(ActivityUserWifiCamConfig.this.connectTask != null)
				code += 10000;
			// The 10000 offset marks a final failure and is removed before the text lookup; for
			// example, code 3 with a retry task present becomes 10003 and shows text 3.
			if(code >= 10000) {
				ActivityUserWifiCamConfig.this.progressDialog.dismissProgress();
				ActivityUserWifiCamConfig.this.progressDialog.setNegativeListener(ActivityUserWifiCamConfig.this.dismissListener);
				ActivityUserWifiCamConfig.this.progressDialog.setPositiveListener(null);
				ActivityUserWifiCamConfig.this.progressDialog.showAlert(true, ActivityUserWifiCamConfig.this.getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(ActivityUserWifiCamConfig.this.getApplicationContext(), code - 10000));
				return;
			}
			if(ActivityUserWifiCamConfig.this.connectTask != null && ActivityUserWifiCamConfig.this.connectTask.isRunning())
				return;
			// Keeps a single spinner up for the whole retry.
			if(!ActivityUserWifiCamConfig.this.progressDialog.isProgressShowing())
				ActivityUserWifiCamConfig.this.progressDialog.showSpinner();
			long[] ids;
			ids = new long[1];
			ids[0] = ActivityUserWifiCamConfig.this.device.macAddress;
			// The task gets the raw code, the current node and kind, the device macAddress as the
			// only id, and both listeners, so its outcome comes back through these same callbacks.
			ActivityUserWifiCamConfig.this.connectTask = new ConnectWaiter(ActivityUserWifiCamConfig.this, code, ActivityUserWifiCamConfig.this.node, ActivityUserWifiCamConfig.this.kind, ids, ActivityUserWifiCamConfig.this.recvListener, ActivityUserWifiCamConfig.this.connectListener);
			ActivityUserWifiCamConfig.this.connectTask.start();
		}

		@Override
		public void onLargeDataFail(String server, int kind) {
		}
	};

	protected void onCreate(Bundle state) {
		super.onCreate(state);
		this.setContentView(R.layout.activity_user_wificam_config);
		
		// KIND defaults to 0, which means no connection is opened. DEVICE must be present, since
		// copy is called without a null check.
		this.node = (GuardedConnection.SessionData)this.getIntent().getSerializableExtra("NODE");
		this.kind = this.getIntent().getIntExtra("KIND", 0);
		this.device = (DeviceRecord)this.getIntent().getSerializableExtra("DEVICE");
		this.device.copy();
		
		this.progressDialog = new DialogManager(this);
		this.foregroundReceiver = new Receive_Foreground(this, this.device);
		this.screenLock = new DeviceIconLoader();
		this.pendingExit = false;
		ImageView backBtn = (ImageView)this.findViewById(R.id.imgBack_user_wificam_config);
		ImageView homeBtn = (ImageView)this.findViewById(R.id.imgHome_user_wificam_config);
		TextView versionText = (TextView)this.findViewById(R.id.txtVersion_user_wificam_config);
		// Version text is the label string followed by the device payload converted by
		// NetworkUtils.bytesToString.
		versionText.setText(this.getString(R.string.act_user_version_ver) + NetworkUtils.bytesToString(this.device.payload));
		backBtn.setClickable(true);
		backBtn.setOnClickListener(this.clickListener);
		homeBtn.setClickable(true);
		homeBtn.setOnClickListener(this.clickListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.screenLock.clearCache();
		this.screenLock.releaseBitmap();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(this.lastOrientation != newConfig.orientation) {
			this.lastOrientation = newConfig.orientation;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		NotificationManager notifyManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		// The notification id is the device macAddress cut to int, or 1 when there is no device.
		if(this.device != null)
			notifyManager.cancel((int)this.device.macAddress);
		else
			notifyManager.cancel(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(this.pendingExit) {
			// -77 is the close-all result, also sent by the home button and the alerts;
			// onActivityResult passes it upward.
			this.setResult(-77);
			this.finish();
		} else {
			this.pendingExit = true;
			this.foregroundReceiver.register();
			if(this.kind != 0) {
				long[] ids = new long[1];
				ids[0] = this.device.macAddress;
				// The device macAddress is passed as the only id, the same way as in the retry task.
				NetClient.getInstance().connect(this.getApplicationContext(), this.node, this.kind, ids, this.recvListener, this.connectListener);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are closed and the connection dropped before the retry task is stopped, so no
		// retry outlives the paused screen.
		this.progressDialog.dismissProgress();
		if(this.kind != 0)
			NetClient.getInstance().disconnect();
		this.foregroundReceiver.unregister();
		this.screenLock.clearCache();
		if(this.connectTask != null) {
			this.connectTask.stop();
			this.connectTask = null;
		}
		this.progressDialog.dismissAlert();
	}
	
	/**
	 * Returns the device record, possibly replaced by a child result, with RESULT_OK.
	 */
	public void onBackPressed() {
		Intent it = new Intent();
		it.putExtra("DEVICE", this.device);
		this.setResult(Activity.RESULT_OK, it);
		this.finish();
	}
	
	/**
	 * Builds a message with flags2 0x7A and subtype 8 whose first eight buffer bytes carry the
	 * node timestamp, and sends it as kind 2 in the node mode.
	 */
	private void sendPing(GuardedConnection.SessionData node) {
		if(node == null)
			return;
		NetMessage message = new NetMessage();
		message.flags2 = (byte)0x7A;
		message.subtype = 0x08;
		// Node timestamp, little-endian.
		long args = node.timestamp;
		// For example, timestamp 0x0102 gives buffer[0] 0x02, buffer[1] 0x01 and zeros in the
		// other six bytes.
		message.buffer[0] = (byte)(args & 0xFF);
		message.buffer[1] = (byte)((args >> 8) & 0xFF);
		message.buffer[2] = (byte)((args >> 16) & 0xFF);
		message.buffer[3] = (byte)((args >> 24) & 0xFF);
		message.buffer[4] = (byte)((args >> 32) & 0xFF);
		message.buffer[5] = (byte)((args >> 40) & 0xFF);
		message.buffer[6] = (byte)((args >> 48) & 0xFF);
		message.buffer[7] = (byte)((args >> 56) & 0xFF);
		NetClient.getInstance().sendData(message.toBytes(), node, 2, node.mode);
	}
	
	protected void onActivityResult(int code, int res, Intent it) {
		super.onActivityResult(code, res, it);
		// A -77 from a child closes this screen too, so the whole chain unwinds.
		if(res == -77) {
			this.setResult(-77);
			this.finish();
		} else {
			// Clearing the flag lets the following onResume reconnect instead of exiting.
			this.pendingExit = false;
			// Request 42 is the setup screen; its DEVICE result replaces the local record only
			// when present.
			if(code == 42 && res == Activity.RESULT_OK && it != null) {
				DeviceRecord record = (DeviceRecord)it.getSerializableExtra("DEVICE");
				if(record != null) {
					this.device = record;
					this.device.copy();
				}
			}
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
				case R.id.imgBack_user_wificam_config:
					ActivityUserWifiCamConfig.this.onBackPressed();
					break;
				case R.id.imgHome_user_wificam_config:
					ActivityUserWifiCamConfig.this.setResult(-77);
					ActivityUserWifiCamConfig.this.finish();
					break;
				// Passes device, node and kind to the next screen and waits on request 42.
				case R.id.imgSetup_user_wificam_config:
					Intent it = new Intent(ActivityUserWifiCamConfig.this, ActivityUserSmartplugPowerusedLimit.class);
					it.putExtra("DEVICE", ActivityUserWifiCamConfig.this.device);
					it.putExtra("NODE", ActivityUserWifiCamConfig.this.node);
					it.putExtra("KIND", ActivityUserWifiCamConfig.this.kind);
					ActivityUserWifiCamConfig.this.startActivityForResult(it, 42);
					break;
			}
		}
	};
	
	/**
	 * Negative-button action for every alert here, closing with -77.
	 */
	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int i) {
			ActivityUserWifiCamConfig.this.setResult(-77);
			ActivityUserWifiCamConfig.this.finish();
		}
	};

	/**
	 * Also clears the neutral listener, leaving only the negative button to close the screen.
	 */
	private DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		@Override
		public void onTimeout() {
			ActivityUserWifiCamConfig.this.progressDialog.dismissProgress();
			ActivityUserWifiCamConfig.this.progressDialog.setNegativeListener(ActivityUserWifiCamConfig.this.dismissListener);
			ActivityUserWifiCamConfig.this.progressDialog.setNeutralListener(null);
			ActivityUserWifiCamConfig.this.progressDialog.setPositiveListener(null);
			ActivityUserWifiCamConfig.this.progressDialog.showAlert(true, ActivityUserWifiCamConfig.this.getString(R.string.dialog_title_message), ActivityUserWifiCamConfig.this.getString(R.string.dialog_content_timeout));
		}
	};
}
