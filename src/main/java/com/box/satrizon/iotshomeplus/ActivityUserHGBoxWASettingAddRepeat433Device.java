/*
 * Android screen that links a 433 device to a repeater and then to an HG node, so the two devices
 * are paired. It reads two node, kind and device triples from the launching intent, shows the 433
 * device's name, and opens the HG connection in onResume. Save starts a worker thread that resends
 * the current phase's message while radioListener watches replies and moves the shared volatile
 * phase forward. A final status reply ends the flow with RESULT_OK. A pause stops the worker and
 * the connection, and coming back after a pause closes the screen with -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;

import java.util.Arrays;

public class ActivityUserHGBoxWASettingAddRepeat433Device extends Activity {
	/**
	 * Starts at -1 and only records the latest orientation from configuration changes; nothing
	 * else reads it.
	 */
	private int orientation = -1;
	private DialogHelper dialog;
	private Receive_Foreground receiver;
	/**
	 * False after onCreate and after onActivityResult; set true by the first onResume so a later
	 * resume finishes the screen.
	 */
	private boolean resumed;
	/**
	 * HG side: the connection is opened on node with kind, and device.macAddress, sequence and
	 * kind are used to match incoming headers.
	 */
	GuardedConnection.SessionData node;
	private int kind;
	private DeviceRecord device;
	/**
	 * 433 side: the name write and the repeater message go to nodeR433 using kindR433.
	 */
	GuardedConnection.SessionData nodeR433;
	private int kindR433;
	private DeviceRecord deviceR433;
	/**
	 * Copy taken in onCreate before any edit, so save can compare the typed name against the name
	 * the screen started with.
	 */
	private DeviceRecord originalDeviceR433;

	private boolean nameChanged;
	private Thread worker = null;
	private volatile boolean stopRequested;
	/**
	 * Worker step: 0 writes the name, 1 sends to the repeater, 2 sends to HG; written by both the
	 * worker thread and the receive callback.
	 */
	private volatile int phase;
	/**
	 * Tick counter for the current phase; a message is sent only when it is 0, and every phase
	 * change resets it so the next tick sends at once.
	 */
	private volatile int retryCount;

	EditTextByteLength deviceName;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_hgboxwa_add_repeat433_device);

        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

        nodeR433 = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE_R433");
        kindR433 = getIntent().getIntExtra("KIND_R433", 0);
        deviceR433 = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_R433");

		// Default records are created when extras are missing so later field reads never hit null.
		if (device == null) device = new DeviceRecord((short) 310);
		if (deviceR433 == null) deviceR433 = new DeviceRecord((short)315);
		// Must happen before the text field is edited, because save writes the edited name into
		// deviceR433 itself.
		originalDeviceR433 = deviceR433.copy();

		deviceName = (EditTextByteLength) findViewById(R.id.editDeviceName_user_hgboxwa_add_repeat433_device);

		ImageView back = (ImageView)findViewById(R.id.imgBack_user_hgboxwa_add_repeat433_device);
		ImageView save = (ImageView)findViewById(R.id.imgSure_user_hgboxwa_add_repeat433_device);

		//다시 resume되면 닫힘.
		resumed = false;

		// Fifteen bytes keeps the name inside the 16-byte signature that phases 1 and 2 copy from
		// it.
		deviceName.setMaxByteLength(15);

		dialog = new DialogHelper(ActivityUserHGBoxWASettingAddRepeat433Device.this);
		dialog.setNegativeListener(cancelListener);

		receiver = new Receive_Foreground(this);

		showDeviceName();

        back.setClickable(true);
        back.setOnClickListener(clickListener);

        save.setClickable(true);
        save.setOnClickListener(clickListener);
	}

	private void showDeviceName() {
		deviceName.setText(deviceR433.name);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only a resume that follows a pause without an activity result reaches here, so the
		// screen closes with -77.
		if (resumed) {
			setResult(-77);
			finish();
			return;
		}

		resumed = true;
		receiver.register();

		if (kind != 0) {
			// connect takes an array of MAC addresses; here it holds just the HG device's.
			long[] device = new long[1];
			device[0] = this.device.macAddress;
			NetClient.getInstance().connect(getApplicationContext(), node, kind, device, radioListener, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		dialog.dismissProgress();
		// The worker checks both this flag and its interrupt status, so setting the flag also
		// stops it if the interrupt lands during its sleep.
		stopRequested = true ;
		if ( worker != null && worker.isAlive() ) {
			worker.interrupt();
		}

		if (kind != 0) {
			NetClient.getInstance().disconnect();
		}

		receiver.unregister();
		dialog.dismissAlert();
	}

	NetClient.RecvListener radioListener = new NetClient.RecvListener() {
		@Override
		public void onLargeDataRecv(String title, int code, byte[] data) {

		}

		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int runKind, int uid) {
			// For kinds 1 and 3, messages that carry no node are dropped.
			if ( runKind == 1 && node == null ) return;
			if ( runKind == 3 && node == null ) return;

			// data[1] picks the message group and data[2] the opcode inside it.
			switch ( data[1] ) {
				case 0:
					// Acknowledgement of the name write: moving to phase 1 with retryCount 0 makes
					// the worker send the repeater message on its next tick.
					if (data[2] == 30) {
						phase = 1;
						retryCount = 0;
						return;
					}
					if (data[2] == 28 || data[2] == 66) {
						NetMessage net = new NetMessage(data);
						NetMessage.PlayerProfile pp = new NetMessage.PlayerProfile();
						pp.fromBytes(net.buffer);

						if (pp.header.sessionId == device.sequence && pp.header.timestamp == device.macAddress
								&& pp.header.flags != device.kind) {

							return;
						}
						return;
					}

					if ( data[2] == -77 || data[2] == -70 ) {
						NetMessage net = new NetMessage(data);
						NetMessage.StatusBlock sb = new NetMessage.StatusBlock();
						sb.fromBytes(net.buffer);

						if (sb.header.sessionId == device.sequence && sb.header.timestamp == device.macAddress
								&& sb.header.flags == device.kind) {
							return;
						}
						return;
					}

					// Only handled on kind 2 connections, and only when minor is 1 and the id
					// equals the HG node's timestamp; then the wait ends with the disconnect
					// alert.
					if ( data[2] == 126 ) {
						if (kind != 2) {
							return;
						}
						NetMessage net = new NetMessage(data);
						NetMessage.LargeRecord lr = new NetMessage.LargeRecord();
						lr.fromBytes(net.buffer);

						if ( lr.minor != 1 ) return;
						if ( lr.id != ActivityUserHGBoxWASettingAddRepeat433Device.this.node.timestamp ) return;

						dialog.dismissProgress();

						dialog.setNegativeListener(cancelListener);
						dialog.setPositiveListener(null);
						dialog.showAlert(true,
								getString(R.string.dialog_title_message),
								getString(R.string.dialog_content_disconnect) + "(4)");
						return;
					}

					if ( data[2] == 118 ) {
						NetMessage net = new NetMessage(data);
						NetMessage.FlagBlock fb = new NetMessage.FlagBlock();
						fb.fromBytes(net.buffer);

						// A flag of 0 for this device's node and macAddress means the link is gone,
						// so the flow ends with the disconnect alert.
						if ( fb.flag != 0 ) return;
						if (device.sequence != fb.header.sessionId || device.macAddress != fb.header.timestamp) return;

						dialog.dismissProgress();

						dialog.setNegativeListener(cancelListener);
						dialog.setPositiveListener(null);
						dialog.showAlert(true,
								getString(R.string.dialog_title_message),
								getString(R.string.dialog_content_disconnect) + "(4)");
						return;
					}
					return;

				case 3:
					if (data[2] == 30) {
						AppLogger.logInfo("ActivityUserHGBoxWASettingAddRepeat433Device", "recv Back for 433-to-HG");
						return;
					}

					if ( data[2] == 34 ) {
						AppLogger.logInfo("ActivityUserHGBoxWASettingAddRepeat433Device", "recv Back for 433-to-repeater");
						return;
					}

					if ( data[2] == 41 ) {
						AppLogger.logInfo("ActivityUserHGBoxWASettingAddRepeat433Device", "recv UpdateResult for 433");
						// Results that arrive while no worker is running are only logged.
						if ( worker == null || !worker.isAlive() ) {
							return;
						}

						NetMessage net = new NetMessage(data);
						NetMessage.LargeRecord large = new NetMessage.LargeRecord();
						large.fromBytes(net.buffer);

						// Device를 구분한다. Data에 target이 포함되어 있으므로 처리할 device인지 파악한다.
						NetMessage.UpdatePayload up = new NetMessage.UpdatePayload();
						// The target devices are read from the start of the record's payload.
						up.load(large.payload,0);

						// Only results for this pair of devices, matched by macAddress, are handled.
						// Replies for other devices on the same connection fall through.
						if (device.macAddress != up.target.kind
								|| deviceR433.macAddress != up.target2.kind) {
							AppLogger.logInfo("ActivityUserHGBoxWASettingAddRepeat433Device", "recv UpdateResult for 433 : No target");
							return;
						}
						// A minor of 0 means the update failed: the spinner is replaced by a
						// failure alert whose button closes the screen with -77.
						if (large.minor == 0) {

							dialog.dismissProgress();
							dialog.setNegativeListener(cancelListener);
							dialog.setNeutralListener(null);
							dialog.setPositiveListener(null);

							dialog.showAlert(true, getString(R.string.dialog_title_message), "設定失敗");

							return;
						}
						// Status 0x21 means the repeater accepted the link, so the worker moves on
						// to phase 2 and sends to HG.
						if ( up.status == 0x21 ) {
							phase = 2;
							retryCount = 0;
							AppLogger.logInfo("ActivityUserHGBoxWASettingAddRepeat433Device", "recv UpdateResult for 433-to-repeater");
							return;
						}
						// Status 0x1D is the HG acceptance: the worker is stopped and the HG
						// device record is returned to the caller.
						if ( up.status == 0x1D ) {
							dialog.dismissProgress();
							AppLogger.logInfo("ActivityUserHGBoxWASettingAddRepeat433Device", "recv UpdateResult for 433-to-HG");
							if ( worker == null || !worker.isAlive() ) return;
							worker.interrupt();
							stopRequested = true;
							Toast.makeText(getApplicationContext(), "新增成功", Toast.LENGTH_SHORT).show();

							Intent intent = new Intent();
							intent.putExtra("DEVICE", device);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
						return;
					}
					return;

				default:
			}
		}

	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imgBack_user_hgboxwa_add_repeat433_device:
					onBackPressed();
					break;
				case R.id.imgSure_user_hgboxwa_add_repeat433_device:
					// Without a connected kind or a device with a nonzero macAddress there is no
					// target, so saving acts as back.
					if (kind == 0
							|| device == null
							|| device.macAddress == 0) {
						onBackPressed();
						return;
					}

					// The typed name is written into deviceR433 so the later phase messages carry
					// it.
					deviceR433.name = deviceName.getText().toString();

					if (!deviceR433.name.equals(originalDeviceR433.name)) {
						nameChanged = true;
						// Sends the 433 node's timestamp to that node before the worker starts its
						// phases.
						sendToNode(nodeR433);
					} else {
						nameChanged = false;
					}

					// Busy-waits until any earlier worker has exited, so two threads never drive
					// phase and retryCount at once.
					if ( worker != null && worker.isAlive() ) {
						worker.interrupt();
						stopRequested = true;
						while( worker.isAlive() );
					}
					worker = null ;
					stopRequested = false;

					// Phase always restarts at 0; with an unchanged name the worker skips straight
					// to phase 1 on its first tick.
					phase = 0;
					retryCount = 0;
					worker = new Thread( workerTask );
					worker.start();

					dialog.setTimeoutListener(timeoutListener);
					// If no final reply arrives within 16 seconds, timeoutListener replaces the
					// spinner with the timeout alert.
					dialog.showSpinnerTimed(16000l);
					break;
			}
		}
	};

	/**
	 * Does nothing without a connected kind or a node; otherwise sends the node's 64-bit timestamp
	 * as the message body.
	 */
	private void sendToNode(GuardedConnection.SessionData node) {
		if (kind == 0) return;
		if (node == null) return;

		NetMessage net = new NetMessage();
		net.flags2 = 122;
		net.subtype = 8;

		long timestamp = node.timestamp;
		// Little-endian order: a timestamp of 0x0102 gives buffer[0] = 0x02, buffer[1] = 0x01 and
		// zeros in bytes 2 to 7.
		net.buffer[0] = (byte) (timestamp & 0xFF);
		net.buffer[1] = (byte) ((timestamp >> 8) & 0xFF);
		net.buffer[2] = (byte) ((timestamp >> 16) & 0xFF);
		net.buffer[3] = (byte) ((timestamp >> 24) & 0xFF);
		net.buffer[4] = (byte) ((timestamp >> 32) & 0xFF);
		net.buffer[5] = (byte) ((timestamp >> 40) & 0xFF);
		net.buffer[6] = (byte) ((timestamp >> 48) & 0xFF);
		net.buffer[7] = (byte) ((timestamp >> 56) & 0xFF);

		NetClient.getInstance().sendData(net.toBytes(), node, 2, node.mode);
	}

	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			setResult( -77 );
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results of -77 or lower are passed up; request 62 with RESULT_OK and data forwards a
		// copy of that intent. The finish below is reached on those paths; any other request or
		// result returns and leaves the screen open.
		if ( resultCode <= -77 ) {
			setResult(resultCode);
		} else {
			resumed = false;
			switch (requestCode) {
				default:
					return;

				case 62:
					if ( data == null || resultCode != Activity.RESULT_OK ) {
						return;
					}
					Intent intent = new Intent(data);
					setResult(Activity.RESULT_OK, intent);
					break;
			}
		}
		finish();
	}

	/**
	 * Fires when the 16-second spinner expires; the alert's negative button closes the screen with
	 * -77.
	 */
	DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
		@Override
		public void onTimeout() {

			dialog.dismissProgress();

			dialog.setNegativeListener(cancelListener);
			dialog.setNeutralListener(null);
			dialog.setPositiveListener(null);

			dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};

	Runnable workerTask = new Runnable() {
		volatile NetMessage net ;
		volatile NetMessage.CertificateRecord record;

		@Override
		public void run() {
			// Runs until interrupted or stopRequested is set, about once every 60 ms plus the time
			// spent sending.
			while ( ! Thread.interrupted() && ! stopRequested ) {
				try {
					// An interrupt during sleep is swallowed and clears the interrupt status, so
					// the stopRequested check after the sleep is what ends the loop then.
					Thread.sleep(60);
				} catch (InterruptedException e) {
				}
				if ( stopRequested ) break;

				// nameChanged
				// => phase 1:name -> phase 2:repeater -> phase 3:HG
				// !nameChanged
				// => phase 2:repeater -> phase 3:HG
				switch (phase) {

					case 0:
						// With an unchanged name there is nothing to write, so the worker goes
						// directly to the repeater step.
						if (!nameChanged) {
							phase = 1;
							break;
						}
						if (retryCount == 0) {
							net = new NetMessage();
							net.flags = 0;
							net.flags2 = 29;
							NetMessage.ExtendedRecordV3 er= new NetMessage.ExtendedRecordV3();

							// The record is filled from deviceR433, which already holds the newly
							// typed name.
							deviceR433.fillPacket(er);
							er.sequence = 2;
							net.buffer = er.toBytes();
							net.subtype = -35;
							NetClient.getInstance().sendData(net.toBytes(), nodeR433, kindR433);
							AppLogger.logInfo("ActivityUserHGBoxWASettingAddRepeat433Device", "phase 1:name");
						}
						// Sends on tick 0, counts ticks 1 to 40, and at the 41st tick resets to 0,
						// so an unanswered message is resent about every 41 × 60 ms ≈ 2.5 s.
						if (++retryCount > 40) {
							retryCount = 0;
						}

						break;

					case 1://★名前の書き込み後★ 選択した中継器に例の連携情報を送ってあげる。
						if ( retryCount == 0 ) {
							net = new NetMessage();
							net.flags = 3;
							net.flags2 = 33;

							record = new NetMessage.CertificateRecord();
							// ownerKey carries the HG device's stamp and header carries the 433
							// device's, so the repeater learns which pair to link.
							device.storeStamp(record.ownerKey);
							deviceR433.storeStamp(record.header);
							// The length field is set to the same value as flags2.
							record.length = 33;
							// The name bytes are cut off or zero-padded to exactly 16.
							record.signature = Arrays.copyOf(deviceR433.name.getBytes(), 16);
							record.flag = 0;
							net.buffer = record.toBytes();
							net.subtype = -19;
							NetClient.getInstance().sendData(net.toBytes(), nodeR433, kindR433);
							AppLogger.logInfo("ActivityUserHGBoxWASettingAddRepeat433Device", "phase 2:set 433 to Repeater");
						}
						if (++retryCount > 40) {
							retryCount = 0;
						}

						break;

					case 2://★中継器への送信後★ HGに連携情報を送る。
						if ( retryCount == 0 ) {
							net = new NetMessage();
							net.flags = 3;
							net.flags2 = 29;

							record = new NetMessage.CertificateRecord();
							device.storeStamp(record.ownerKey);
							deviceR433.storeStamp(record.header);
							record.length = 29;
							record.signature = Arrays.copyOf(deviceR433.name.getBytes(), 16);
							record.flag = 0;
							net.buffer = record.toBytes();
							net.subtype = -19;
							// Unlike the two earlier steps, this message goes over the HG node
							// with kind, and the 0x1D reply to it finishes the screen.
							NetClient.getInstance().sendData(net.toBytes(), node, kind);
							AppLogger.logInfo("ActivityUserHGBoxWASettingAddRepeat433Device", "phase 3:set 433 to HG");
						}
						if (++retryCount > 40) {
							retryCount = 0;
						}
						break;

					default:
						break;
				}
			}

		}
	};
}
