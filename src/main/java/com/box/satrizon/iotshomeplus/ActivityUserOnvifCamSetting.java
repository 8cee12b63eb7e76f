/*
 * Shows a screen where the user picks one of two sources for a camera, keyed by the device's
 * macAddress and stored in AppDatabase, and saves a changed choice on back. When the intent's kind
 * is nonzero, each resume connects through NetClient for that macAddress, and each pause
 * disconnects. The listeners filter incoming packets by kind, device identity and allowed type.
 * Some packets, connect failures and service states raise an alert whose negative button ends the
 * screen with result -77. A failed connect is first handed to a ConnectWaiter, and a failure while
 * a waiter exists is shown as final.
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

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppDatabase;

public class ActivityUserOnvifCamSetting extends Activity {

	/**
	 * Values accepted in an ExtendedInfo2 header's port field; a packet whose port matches none of
	 * them is dropped before the device is updated.
	 */
	public static final short[] allowedTypes = new short[] {
		19,
	};

	// private util
	private int orientation = -1;
	/**
	 * Non-null from a first connect failure until a connect completes or the screen pauses; while
	 * it is set, any further failure is treated as final.
	 */
	private ConnectWaiter waiter;

	// private net
	GuardedConnection.SessionData node;
	/**
	 * Connection kind from the intent; 0 means no connection is made, so onResume and onPause skip
	 * all network work.
	 */
	private int kind;
	DeviceRecord device;

	NetClient.RecvListener dataListener = new NetClient.RecvListener() {
		@Override
		public void onLargeDataRecv(String remoteIP, int remotePort, byte[] data) {}

		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData remoteNode, int kind, int packetCount) {
			// Drops packets from a connection of another kind than the one this screen holds.
			if (kind != ActivityUserOnvifCamSetting.this.kind) {
				return;
			}

			if (kind == 1 && remoteNode == null) {
				return;
			}

			if (kind == 3 && remoteNode == null) {
				return;
			}

			// Only messages with byte 1 equal to 0 are handled, and byte 2 selects how the rest is
			// parsed.
			if (data[1] == 0) {
				if (data[2] == 28 || data[2] == 66) {
					NetMessage message = new NetMessage(data);
					NetMessage.ExtendedInfo2 packet = new NetMessage.ExtendedInfo2();
					packet.fromBytes(message.buffer);

					if (device != null) {
						// A packet counts only when its header's session id, timestamp and flags
						// match this device's sequence, macAddress and kind.
						if (packet.header.sessionId != device.sequence
						|| packet.header.timestamp != device.macAddress
						|| packet.header.flags != device.kind) {
							return;
						}
					}

					// only packets of an allowed device type are taken
					boolean illegal = true;
					for (int i=0; i<allowedTypes.length; i++) {
						if(packet.header.port == allowedTypes[i]) {
							illegal = false;
							break;
						}
					}
					if (illegal) {
						return;
					}

					device.loadFromExtendedInfo(packet);
				} else if (data[2] == 126) {
					// This packet is acted on only for kind 2, and only when its minor is 1 and
					// its id equals the current node's timestamp; it then ends the screen with
					// failure text 4.
					if (ActivityUserOnvifCamSetting.this.kind != 2) {
						return;
					}
					NetMessage message = new NetMessage(data);
					NetMessage.LargeRecord packet = new NetMessage.LargeRecord();
					packet.fromBytes(message.buffer);
					if (packet.minor != 1) {
						return;
					}
					if (packet.id != node.timestamp) {
						return;
					}
					dialogs.dismissProgress();
					dialogs.setNegativeListener(finishListener);
					dialogs.setPositiveListener(null);
					dialogs.showAlert(true, getString(R.string.dialog_title_message),
							ConnectFailText.getConnectFailText(getApplicationContext(), 4));
				} else if (data[2] == 118) {
					NetMessage message = new NetMessage(data);
					NetMessage.PacketFlagBlock packet = new NetMessage.PacketFlagBlock();
					packet.decode(message.buffer);
					// Only flag 0 from this same device (sequence and macAddress) ends the screen
					// with failure text 4.
					if (packet.flag != 0) {
						return;
					}

					if (device.sequence != packet.header.sessionId || device.macAddress != packet.header.timestamp) {
						return;
					}

					dialogs.dismissProgress();
					dialogs.setNegativeListener(finishListener);
					dialogs.setPositiveListener(null);
					dialogs.showAlert(true, getString(R.string.dialog_title_message),
							ConnectFailText.getConnectFailText(getApplicationContext(), 4));
				}
			}
		}
	};

	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData remoteNode, int kind) {
			if (remoteNode == null) {
				return;
			}

			// Clearing the waiter means the next failure starts a new retry instead of being shown
			// as final.
			waiter = null;

			dialogs.dismissProgress();

			node = remoteNode;
			ActivityUserOnvifCamSetting.this.kind = kind;
			int state = NetClient.getInstance().getServiceState();
			// Service states 2 and 3 leave the screen usable; any other state shows the error-mode
			// alert that closes it.
			if (state == 2 || state == 3) {
				return;
			}

			dialogs.setNegativeListener(finishListener);
			dialogs.setPositiveListener(null);
			dialogs.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
		}

		@Override
		public void onConnectFail(int code, GuardedConnection.SessionData remoteNode, int kind) {
			if (remoteNode == null) {
				return;
			}
			// Ignores failures for a node or kind other than the current connection.
			if (node.timestamp != remoteNode.timestamp || ActivityUserOnvifCamSetting.this.kind != kind) {
				return;
			}

			// Once a waiter exists, the code is lifted above 10000 so this failure ends the
			// screen. Example: code 3 with no waiter starts a retry, but code 3 with a waiter
			// becomes 10003 and shows failure text 3.
			if (waiter != null) {
				code += 10000;
			}

			if (code >= 10000) {
				dialogs.dismissProgress();

				dialogs.setNegativeListener(finishListener);
				dialogs.setPositiveListener(null);
				dialogs.showAlert(true, getString(R.string.dialog_title_message),
						ConnectFailText.getConnectFailText(getApplicationContext(), code - 10000));
			} else {
				if (waiter != null && waiter.isRunning()) {
					return;
				}
				if (!dialogs.isProgressShowing()) {
					dialogs.showSpinner();
				}
				// The waiter gets the same listeners, so its outcome comes back through onRecv and
				// these callbacks.
				waiter = new ConnectWaiter(ActivityUserOnvifCamSetting.this, code, node, ActivityUserOnvifCamSetting.this.kind,
						new long[] {device.macAddress},
						dataListener, connectListener);
				waiter.start();
			}
		}

		@Override
		public void onLargeDataFail(String remoteIP, int remotePort) {}
	};

	// private database
	AppDatabase database;
	AppDatabase.CameraHiCam camera;

	// general components
	private DialogManager dialogs;
	private Receive_Foreground foreground;
	private boolean returned;

	// special components
	Spinner sourceSpinner;

	// main UI
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results above -77, such as -1 or 0, keep the screen and clear returned so the following
		// onResume does not close it. -77 or lower is passed up, closing this screen as well.
		if (resultCode > -77) {
			returned = false;
			return;
		}
		setResult(resultCode);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Without a device address or an open database there is nothing to save, so back works
		// normally.
		if (this.device.macAddress == 0 || database == null) {
			super.onBackPressed();
			return;
		}

		int index;
		// The camera is looked up by the device's macAddress. Spinner position 0 or 1 is stored as
		// its source.
		camera = database.findCameraHiCamByKitMac(this.device.macAddress);
		index = sourceSpinner.getSelectedItemPosition();
		// Example: stored source 0 and position 1 selected saves 1 and returns -77; an unchanged
		// selection just goes back.
		if (camera.source != index) {
			camera.source = index;
			database.saveCameraHiCam(camera);

			setResult(-77);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_onvifcam_setting);

		// The DEVICE extra is required, because onCreate reads its macAddress to load the stored
		// camera.
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

		sourceSpinner = (Spinner)this.findViewById(R.id.spinSource_user_onvifcam_setting);
		ImageView back = (ImageView) this.findViewById(R.id.imgBack_user_onvifcam_setting);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1,
				new String[]{"來源1","來源2"});
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		sourceSpinner.setAdapter(adapter);
		
		dialogs = new DialogManager(this);
		foreground = new Receive_Foreground(this);
		returned = false;

		database = new AppDatabase(getApplicationContext());
		camera = database.findCameraHiCamByKitMac(device.macAddress);
		// The spinner starts at the stored source, so onBackPressed saves only when the user
		// changes it.
		sourceSpinner.setSelection(camera.source);

		// 設定元件監聽器
		back.setClickable(true); back.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (database != null) {
			database.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// With kind 0 no connection, waiter or foreground receiver was started.
		if (kind == 0) {
			return;
		}

		NetClient.getInstance().disconnect();
		foreground.unregister();
		if (waiter != null) {
			waiter.stop();
			waiter = null;
		}
		dialogs.dismissAlert();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// returned is true on any resume after the first unless onActivityResult cleared it.
		// Example: the user leaves and comes back without a child result, and the screen closes
		// with -77.
		if (returned) {
			setResult(-77);
			finish();
			return;
		}
		returned = true;

		if (kind == 0) {return;}
		foreground.register();
		// The connection is rebuilt on every resume because onPause always disconnects it.
		NetClient.getInstance().connect(getApplicationContext(), node, kind,
				new long[] {device.macAddress},
				dataListener, connectListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.imgBack_user_onvifcam_setting:
				// Goes through onBackPressed so the back image also saves a changed source.
				ActivityUserOnvifCamSetting.this.onBackPressed();
				break;
			case R.id.imgHome_user_onvifcam_setting:
				setResult(-77);
				finish();
				break;
			default: break;
			}
		}
	};

	DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Used as the negative button of every alert here, so dismissing any error closes the
			// screen with -77.
			ActivityUserOnvifCamSetting.this.setResult(-77);
			finish();
		}
	};
	
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		@Override
		public void onTimeout() {
			// Replaces the progress dialog with a timeout alert whose only button closes the
			// screen.
			dialogs.dismissProgress();

			dialogs.setNegativeListener(finishListener);
			dialogs.setNeutralListener(null);
			dialogs.setPositiveListener(null);
			dialogs.showAlert(true, 
					getString(R.string.dialog_title_message), 
					getString(R.string.dialog_content_timeout));
		}
	};
}
