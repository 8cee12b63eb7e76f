/*
 * Shows a two-button schedule menu for one device and opens a schedule list screen for the relay
 * index that the tapped button picks. The device, session node and connection kind come from the
 * launching intent and are passed on to that list screen. When kind is nonzero, the screen
 * connects through the NetClient singleton on each resume and disconnects on each pause. Incoming
 * packets are filtered first by kind, then by a status byte and a command byte. A matching
 * disconnect notice shows an alert whose button closes the screen with result -77. That result, or
 * any lower one coming back from the list screen, travels up the back stack.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.DeviceRecord;
import app.device.NetClient;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

public class ActivityUserOverheaddoor2Schedule2Menu extends Activity {
	private DeviceRecord device;
	private DialogManager dialog;
	/**
	 * Set true on every resume and cleared only when the list screen returns a result above -77,
	 * so a resume with no such result in between closes this screen with -77.
	 */
	private boolean exitRequested;
	GuardedConnection.SessionData node;
	/**
	 * Zero means no network connection is opened or closed by this screen.
	 */
	private int kind;
	private Receive_Foreground receiver;
	/**
	 * Starts at -1 so the first configuration change always records the new orientation.
	 */
	private int orientation = -1;
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int endTime) {
			// Packets from a connection of another kind are dropped.
			if (kind == ActivityUserOverheaddoor2Schedule2Menu.this.kind){
				if (kind == 1 && node == null) {
					return;
				}

				if (kind == 3 && node == null) {
					return;
				}
				// Only packets whose second byte is 0 are examined; the third byte picks the
				// command, and Java bytes are signed, which is why some case labels are negative.
				if (data[1] == 0){
					switch (data[2]) {
						case -77:
						case -70: {
							NetMessage msg = new NetMessage(data);
							NetMessage.ComplexBlock record = new NetMessage.ComplexBlock();
							record.fromBytes(msg.buffer);
							// A header that differs from this device's sequence, macAddress or
							// kind ends handling here; a matching one only leaves the switch.
							if (record.header.sessionId != ActivityUserOverheaddoor2Schedule2Menu.this.device.sequence
									|| record.header.timestamp != ActivityUserOverheaddoor2Schedule2Menu.this.device.macAddress
									|| record.header.flags != ActivityUserOverheaddoor2Schedule2Menu.this.device.kind)
								return;
							else break;
						}

						case 28:
						case 66: {
							NetMessage msg = new NetMessage(data);
							NetMessage.FullRecord2 record = new NetMessage.FullRecord2();
							record.fromBytes(msg.buffer);
							if (record.header.sessionId == ActivityUserOverheaddoor2Schedule2Menu.this.device.sequence
									&& record.header.timestamp == ActivityUserOverheaddoor2Schedule2Menu.this.device.macAddress
									&& record.header.port == ActivityUserOverheaddoor2Schedule2Menu.this.device.deviceTypeCode
									&& record.header.flags != ActivityUserOverheaddoor2Schedule2Menu.this.device.kind) {

							}
							break;
						}

						case 118: {
							NetMessage msg = new NetMessage(data);
							NetMessage.FlagBlock record = new NetMessage.FlagBlock();
							record.fromBytes(msg.buffer);
							// Proceeds only for flag 0 with a session id and timestamp that equal
							// the device's sequence and macAddress.
							if (record.flag != 0
									|| ActivityUserOverheaddoor2Schedule2Menu.this.device.sequence != record.header.sessionId
									|| ActivityUserOverheaddoor2Schedule2Menu.this.device.macAddress != record.header.timestamp)
								return;
							ActivityUserOverheaddoor2Schedule2Menu.this.dialog.dismissProgress();
							// The listeners are set again so the alert has only the negative
							// button, which finishes the screen.
							ActivityUserOverheaddoor2Schedule2Menu.this.dialog.setNegativeListener(dismissListener);
							ActivityUserOverheaddoor2Schedule2Menu.this.dialog.setPositiveListener(null);
							ActivityUserOverheaddoor2Schedule2Menu.this.dialog.showAlert(
									true,
									getString(R.string.dialog_title_message),
									getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
							break;
						}

						case 126: {
							// This notice matters only on kind-2 connections, and only when minor
							// is 1 and the id equals the node's timestamp.
							if (ActivityUserOverheaddoor2Schedule2Menu.this.kind != 2)
								return;
							NetMessage msg = new NetMessage(data);
							NetMessage.LargeRecord record = new NetMessage.LargeRecord();
							record.fromBytes(msg.buffer);
							if (record.minor != 1)
								return;
							if (record.id != ActivityUserOverheaddoor2Schedule2Menu.this.node.timestamp)
								return;
							ActivityUserOverheaddoor2Schedule2Menu.this.dialog.dismissProgress();
							ActivityUserOverheaddoor2Schedule2Menu.this.dialog.setNegativeListener(dismissListener);
							ActivityUserOverheaddoor2Schedule2Menu.this.dialog.setPositiveListener(null);
							ActivityUserOverheaddoor2Schedule2Menu.this.dialog.showAlert(
									true,
									getString(R.string.dialog_title_message),
									getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}

		@Override
		public void onLargeDataRecv(String filename, int type, byte[] fileBuffer) {
		}
	};

    View.OnClickListener menuClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = null;
			switch (v.getId()) {
			case R.id.imgBack_user_common_menu:
				onBackPressed();
				break;
			case R.id.btnMenu01_user_common_menu:
				i = new Intent(ActivityUserOverheaddoor2Schedule2Menu.this, ActivityUserOverheaddoor2Schedule2List.class);
				i.putExtra("DEVICE", device);
				i.putExtra("NODE", node);
				i.putExtra("KIND", kind);
				// Devices with deviceTypeCode 316 use relay indexes 0 and 1; all others use 3 and 4.
				if (device.deviceTypeCode == 316)
					i.putExtra("RELAY_INDEX", (byte) 0);
				else
					i.putExtra("RELAY_INDEX", (byte) 3);
				
				// Request code 0; whatever result the list screen returns is handled in
				// onActivityResult.
				startActivityForResult(i, 0);
				break;
			case R.id.btnMenu02_user_common_menu:
				i = new Intent(ActivityUserOverheaddoor2Schedule2Menu.this, ActivityUserOverheaddoor2Schedule2List.class);
				i.putExtra("DEVICE", device);
				i.putExtra("NODE", node);
				i.putExtra("KIND", kind);
				if (device.deviceTypeCode == 316)
					i.putExtra("RELAY_INDEX", (byte) 1);
				else
					i.putExtra("RELAY_INDEX", (byte) 4);
				
				startActivityForResult(i, 0);
				break;
			}			
		}
	};

	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// -77 tells the screen that launched this one to close as well, since that screen
			// applies the same rule in its onActivityResult.
			ActivityUserOverheaddoor2Schedule2Menu.this.setResult(-77);
			ActivityUserOverheaddoor2Schedule2Menu.this.finish();
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Codes at or below -77 close this screen with the same code, so -78 from the list screen
		// becomes -78 here. Any other result clears exitRequested so that the coming onResume
		// keeps the screen open.
		if (resultCode <= -77){
			setResult(resultCode);
			finish();
		}
		else
			exitRequested = false;
	}





	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The orientation is only recorded; nothing else in this class reads it.
		if (orientation != newConfig.orientation){
			orientation = newConfig.orientation;
		}	
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_menu);
		// Left null if the extra is missing; kinds 1 and 3 then ignore all packets.
		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");		
		// A missing KIND extra gives 0, which turns off the connect and disconnect calls.
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		// Without a DEVICE extra, a default record with code 302 is used so the deviceTypeCode checks below
		// still have a value.
		if (device == null)
			device = new DeviceRecord((short) 302);		

        TextView txtTitle = (TextView)findViewById(R.id.txtTitle_user_common_menu);
        Button btnMenu01 = (Button)findViewById(R.id.btnMenu01_user_common_menu);
        Button btnMenu02 = (Button)findViewById(R.id.btnMenu02_user_common_menu);
		Button btnMenu03 = (Button)findViewById(R.id.btnMenu03_user_common_menu);
		ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_common_menu);

		txtTitle.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_title));	

        // Code 316 uses fixed literal labels instead of string resources, matching relay indexes 0
        // and 1 in the click listener.
        if (device.deviceTypeCode == 316){
        	btnMenu01.setText("按鍵關排程");
			btnMenu02.setText("按鍵開排程");
		}
        else{
        	// Up/down labels apply only when deviceTypeCode is not 314 and auxiliaryInfo is 0; otherwise
        	// left/right labels are used.
        	if (device.deviceTypeCode != 314
                    && device.doorInfo.auxiliaryInfo == 0){
        		btnMenu01.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_up));
        		btnMenu02.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_down));        		
        	}
            else{
            	btnMenu01.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_left));
        		btnMenu02.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_right));
            }            
        }
		// Only two buttons are used, and the click listener handles just those two.
		btnMenu03.setVisibility(View.GONE);

		exitRequested = false;
		// The dialog and receiver must exist before onResume and onPause, which use both.
		dialog = new DialogManager(this);
		dialog.setNegativeListener(dismissListener);
		receiver = new Receive_Foreground(this);

		imgBack.setClickable(true);
		imgBack.setOnClickListener(menuClickListener);
		btnMenu01.setOnClickListener(menuClickListener);
		btnMenu02.setOnClickListener(menuClickListener);
    }

    @Override
	protected void onDestroy()
	{
		// The connection is torn down in onPause, so nothing more is released here.
		super.onDestroy();		
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pause undoes resume: the progress dialog is closed, the connection is dropped when kind
		// is nonzero, the receiver is unregistered, and any alert is dismissed.
		dialog.dismissProgress();

		if (kind != 0){
			NetClient.getInstance().disconnect();
		}

		receiver.unregister();
		dialog.dismissAlert();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Example: the user leaves the app and comes back. No child result reset the flag, so the
		// screen finishes with -77 instead of showing again.
		if (exitRequested){
			setResult(-77);
			finish();
			return;
		}

		exitRequested = true;

		// Registered on each resume and unregistered on each pause, so the calls stay balanced.
		receiver.register();

		if (kind != 0){
			// The connection takes an array of values; here it holds just the device's macAddress.
			long[] sequence = new long[1];
			sequence[0] = device.macAddress;
			// recvListener gets every packet on this connection, and onRecv filters it by kind and
			// device identity.
			NetClient.getInstance().connect(getApplicationContext(), node, kind, sequence, recvListener, null);
		}
	}

	@Override
	protected void onStart()
	{
		// Only the superclass behavior runs; setup is split between onCreate and onResume.
		super.onStart();
	}
}
