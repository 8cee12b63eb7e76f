/*
 * Shows sixteen key buttons that each send a one-byte key code to a device over the shared
 * NetClient connection described by the node and kind passed in the launching intent. onResume
 * connects. connectListener then either shows an alert, starts or leaves a ConnectWaiter retry,
 * or, for kind 2, sends the node's timestamp once connected. dataListener turns two specific
 * incoming packets into an error alert. onPause disconnects and stops any retry. Results of -77 or
 * lower travel back through this screen so a stack of screens can close together.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.device.DeviceRecord;
import app.device.NetClient;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;

public class ActivityUserIRConfig extends Activity {
	
	/**
	 * Registered in onResume and unregistered in onPause, so it is active only while this screen
	 * is in the foreground.
	 */
	private Receive_Foreground foregroundReceiver;
	
	private ConnectWaiter pendingConnect;
	
	private DialogManager progressDialog;
	
	DeviceRecord device;
	/**
	 * Set true on the first onResume and reset only by onActivityResult for ordinary results, so
	 * any later resume without one finishes the screen.
	 */
	private boolean resultReturned;
	private DeviceIconLoader wakeHelper;
	
	/**
	 * Connection kind from the intent; 0 means no network use, so connecting, disconnecting and
	 * key sending are all skipped.
	 */
	int kind;
	GuardedConnection.SessionData node;
	private int orientation = -1;
	
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		
		@Override
		public void onConnectFail(int failNo, SessionData sd, int kind) {
			if(sd == null)
				return;
			if(sd.timestamp != ActivityUserIRConfig.this.node.timestamp || ActivityUserIRConfig.this.kind != kind)	//check for node and net method
				return;
			// An existing waiter means a retry already happened, so the code is pushed past 10000;
			// for example failNo 3 becomes 10003 and the alert shows the text for code 3.
			if(pendingConnect != null)
				failNo += 10000;
			
			if(failNo >= 10000) {
				progressDialog.dismissProgress();
				progressDialog.setNegativeListener(dialogDismissListener);
				progressDialog.setPositiveListener(null);
				progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), failNo - 10000));
			} else {
				// A retry that is still running is left to report on its own rather than being
				// replaced.
				if(pendingConnect != null && pendingConnect.isRunning())
					return;
				if(!progressDialog.isProgressShowing())
					progressDialog.showProgress();
				
				long[] timestamps = new long[]{device.macAddress};
				// The waiter gets both listeners, so its success or failure comes back through
				// these same callbacks.
				pendingConnect = new ConnectWaiter(ActivityUserIRConfig.this, failNo, ActivityUserIRConfig.this.node, ActivityUserIRConfig.this.kind, timestamps, dataListener, connectListener);
				pendingConnect.start();
			}
			
		}

		@Override
		public void onLargeDataFail(String id, int failNo) {
			
		}

		@Override
		public void onConnectComplete(SessionData sd, int kind) {
			if(sd == null)
				return;
			// Clearing the waiter lets a later failure start a fresh retry instead of going
			// straight to the alert.
			pendingConnect = null;
			progressDialog.dismissProgress();
			
			ActivityUserIRConfig.this.node = sd;
			ActivityUserIRConfig.this.kind = kind;
			
			
			int srvState = NetClient.getInstance().getServiceState();
			if(srvState != 2 && srvState != 3) {	//based on the connection status of NetClient, not connection status of the specified node
				progressDialog.setNegativeListener(dialogDismissListener);
				progressDialog.setPositiveListener(null);
				progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
				
			} else {
				if(ActivityUserIRConfig.this.kind == 2 && !ActivityUserIRConfig.this.node.dirty)	//send the node id unless the node is marked dirty
					sendNodeIdPacket(ActivityUserIRConfig.this.node);
			}
		}
	};
	
	NetClient.RecvListener dataListener = new NetClient.RecvListener() {
		
		@Override
		public void onRecv(byte[] data, SessionData sd, int runKind, int uid) {
			// Packets for another connection kind are ignored; kinds 1 and 3 also need a session.
			if(runKind != kind)
				return;
			if(runKind == 1 && sd == null)
				return;
			if(runKind == 3 && sd == null)
				return;
			// Only packets with data[1] of 0 are examined, and data[2] selects the packet type;
			// any other type is ignored.
			if(data[1] == 0) {
				if(data[2] == 126) {
					// A 126 packet counts only on kind 2, with minor 1 and an id equal to the
					// current node's timestamp.
					if(kind != 2)
						return;
					NetMessage msg = new NetMessage(data);
					NetMessage.LargeRecord packet = new NetMessage.LargeRecord();
					packet.fromBytes(msg.buffer);
					if(packet.minor != 1)
						return;
					if(packet.id != ActivityUserIRConfig.this.node.timestamp)
						return;
				} else if(data[2] == 118) {
					NetMessage msg = new NetMessage(data);
					NetMessage.FlagBlock packet = new NetMessage.FlagBlock();
					packet.fromBytes(msg.buffer);
					// A 118 packet counts only with flag 0 and a header that matches this device's
					// sequence and macAddress.
					if(packet.flag != 0)
						return;
					if(device.sequence != packet.header.sessionId || device.macAddress != packet.header.timestamp)
						return;
				} else
					return;
				
				// Either matching packet ends the screen's work with an alert whose dismissal
				// finishes the activity.
				progressDialog.dismissProgress();
				progressDialog.setNegativeListener(dialogDismissListener);
				progressDialog.setPositiveListener(null);
				progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
			}
		}
		
		@Override
		public void onLargeDataRecv(String dataPath, int kind, byte[] packet) {
		}
	};
	
	/**
	 * Packs the session timestamp into buffer[0..7] least significant byte first; for example
	 * 0x0102 gives buffer[0]=0x02, buffer[1]=0x01 and zeros after.
	 */
	private void sendNodeIdPacket(SessionData sd) {
		if(sd == null)
			return;
		NetMessage msg = new NetMessage();
		msg.flags2 = 122;
		msg.subtype = 8;
		long timestamp = sd.timestamp;
		msg.buffer[0] = (byte)(timestamp & 0xFF);
		msg.buffer[1] = (byte)(timestamp >> 8 & 0xFF);
		msg.buffer[2] = (byte)(timestamp >> 16 & 0xFF);
		msg.buffer[3] = (byte)(timestamp >> 24 & 0xFF);
		msg.buffer[4] = (byte)(timestamp >> 32 & 0xFF);
		msg.buffer[5] = (byte)(timestamp >> 40 & 0xFF);
		msg.buffer[6] = (byte)(timestamp >> 48 & 0xFF);
		msg.buffer[7] = (byte)(timestamp >> 56 & 0xFF);
		NetClient.getInstance().sendData(msg.toBytes(), sd, 2, sd.mode);
	}
	
	private void sendKeyCommand(DeviceRecord device, int keyCode) {
		// Without a connection kind nothing is sent.
		if(kind == 0)
			return;
		
		if(device == null)
			return;
		
		NetMessage msg = new NetMessage();
		msg.flags2 = 29;
		NetMessage.ExtendedStatus sendPacket = new NetMessage.ExtendedStatus();
		// The device's current fields are copied into the status packet, and only type and
		// reserveF are changed to carry the key.
		device.storeToExtendedStatus(sendPacket);
		sendPacket.type = 2;
		// Codes 128 to 135 do not fit a signed byte, so they are stored as -128 to -121, keeping
		// bit patterns 0x80 to 0x87.
		sendPacket.reserveF = (byte)keyCode;
		msg.buffer = sendPacket.toBytes();
		msg.subtype = 96;
		NetClient.getInstance().sendData(msg.toBytes(), node, kind);
	}
	
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.imgBack_user_overheaddoor_config:
				onBackPressed();
				break;
				
			case R.id.imgHome_user_overheaddoor_config:
				// -77 asks each caller to close as well; onActivityResult here passes such codes
				// on.
				setResult(-77);
				finish();
				break;
			
			case R.id.imgSetup_user_overheaddoor_config:
				Intent settingIntent = new Intent(ActivityUserIRConfig.this, ActivityUserSmartplugSetting.class);
				settingIntent.putExtra("DEVICE", device);
				settingIntent.putExtra("NODE", node);
				settingIntent.putExtra("KIND", kind);
				// Request code 41 is not checked on return; only the result code matters.
				startActivityForResult(settingIntent, 41);
				break;
				
			case R.id.button0:
				sendKeyCommand(device, 0);
				break;
			case R.id.button1:
				sendKeyCommand(device, 1);
				break;
			case R.id.button2:
				sendKeyCommand(device, 2);
				break;
			case R.id.button3:
				sendKeyCommand(device, 3);
				break;
			case R.id.button4:
				sendKeyCommand(device, 4);
				break;
			case R.id.button5:
				sendKeyCommand(device, 5);
				break;
			case R.id.button6:
				sendKeyCommand(device, 6);
				break;
			case R.id.button7:
				sendKeyCommand(device, 7);
				break;
				
			case R.id.button128:
				sendKeyCommand(device, 128);
				break;
			case R.id.button129:
				sendKeyCommand(device, 129);
				break;
			case R.id.button130:
				sendKeyCommand(device, 130);
				break;
			case R.id.button131:
				sendKeyCommand(device, 131);
				break;
			case R.id.button132:
				sendKeyCommand(device, 132);
				break;
			case R.id.button133:
				sendKeyCommand(device, 133);
				break;
			case R.id.button134:
				sendKeyCommand(device, 134);
				break;
			case R.id.button135:
				sendKeyCommand(device, 135);
				break;
			}
		}
	};
	
	DialogInterface.OnClickListener dialogDismissListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any alert raised by the listeners closes the screen and its callers.
			setResult(-77);
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of -77 or lower are forwarded so the whole chain finishes; any other result lets
		// the next onResume carry on and reconnect.
		if(resultCode <= -77) {
			setResult(resultCode);
			finish();
		} else {
			resultReturned = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The orientation is only recorded; the layout is not rebuilt.
		if(orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_ir_config);
		
		progressDialog = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this);
		wakeHelper = new DeviceIconLoader();
		
		// NODE, KIND and DEVICE must be supplied by the caller; a missing DEVICE fails at the next
		// use.
		node = (SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		device.copy();
		
		resultReturned = false;
		
		
		// All sixteen buttons share one listener, which maps each view id to its key code.
		Button button0 = (Button) findViewById(R.id.button0);
		Button button1 = (Button) findViewById(R.id.button1);
		Button button2 = (Button) findViewById(R.id.button2);
		Button button3 = (Button) findViewById(R.id.button3);
		Button button4 = (Button) findViewById(R.id.button4);
		Button button5 = (Button) findViewById(R.id.button5);
		Button button6 = (Button) findViewById(R.id.button6);
		Button button7 = (Button) findViewById(R.id.button7);
		Button button128 = (Button) findViewById(R.id.button128);
		Button button129 = (Button) findViewById(R.id.button129);
		Button button130 = (Button) findViewById(R.id.button130);
		Button button131 = (Button) findViewById(R.id.button131);
		Button button132 = (Button) findViewById(R.id.button132);
		Button button133 = (Button) findViewById(R.id.button133);
		Button button134 = (Button) findViewById(R.id.button134);
		Button button135 = (Button) findViewById(R.id.button135);
		
		button0.setOnClickListener(buttonClickListener);
		button1.setOnClickListener(buttonClickListener);
		button2.setOnClickListener(buttonClickListener);
		button3.setOnClickListener(buttonClickListener);
		button4.setOnClickListener(buttonClickListener);
		button5.setOnClickListener(buttonClickListener);
		button6.setOnClickListener(buttonClickListener);
		button7.setOnClickListener(buttonClickListener);
		button128.setOnClickListener(buttonClickListener);
		button129.setOnClickListener(buttonClickListener);
		button130.setOnClickListener(buttonClickListener);
		button131.setOnClickListener(buttonClickListener);
		button132.setOnClickListener(buttonClickListener);
		button133.setOnClickListener(buttonClickListener);
		button134.setOnClickListener(buttonClickListener);
		button135.setOnClickListener(buttonClickListener);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		wakeHelper.clearCache();
		wakeHelper.releaseBitmap();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The disconnect runs only when onResume would have connected.
		if(kind != 0)
			NetClient.getInstance().disconnect();
		foregroundReceiver.unregister();
		wakeHelper.clearCache();
		// The waiter is stopped so it cannot reconnect or show dialogs while the screen is paused.
		if(pendingConnect != null) {
			pendingConnect.stop();
			pendingConnect = null;
		}
		progressDialog.dismissAlert();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A second resume without an ordinary child result, such as returning from the background,
		// ends the screen with -77.
		if(resultReturned) {
			setResult(-77);
			finish();
			return;
		} else
			resultReturned = true;
		
		foregroundReceiver.register();
		
		//connect with networking service
		
		if(kind != 0) {
			// Only the device's macAddress is passed in the timestamps array, the same single
			// value a retry uses.
			long[] timestamps = new long[]{device.macAddress};
			NetClient.getInstance().connect(getApplicationContext(), node, kind, timestamps, dataListener, connectListener);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
}
