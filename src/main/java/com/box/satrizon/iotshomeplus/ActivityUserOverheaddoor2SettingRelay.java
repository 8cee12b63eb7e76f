/*
 * An Android screen for editing two relay settings on a door device: a name and a reset-time
 * choice for each relay. onCreate reads the NODE, KIND and DEVICE extras, hides rows according to
 * deviceTypeCode, loads one shared 19-entry list into both spinners, and calls fillFields to turn
 * the stored colorA/colorB codes into spinner positions. onBackPressed turns the positions back
 * into codes and returns RESULT_CANCELED when nothing changed, or RESULT_OK with the updated
 * device. While the screen is resumed with a nonzero kind, a NetClient connection feeds
 * recvListener, which can raise a disconnect alert. The alert button and the home image both
 * finish with -77.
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
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.device.DeviceRecord;
import app.device.NetClient;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

public class ActivityUserOverheaddoor2SettingRelay extends Activity {
	
	/**
	 * Session passed in as "NODE". It is handed to NetClient.connect, and its timestamp is matched
	 * against 0x7E packets.
	 */
	GuardedConnection.SessionData node;
	/**
	 * kind comes from "KIND", and 0 means no network connection is opened. orientation starts at
	 * -1 and is only recorded by onConfigurationChanged.
	 */
	private int kind, orientation = -1;
	private DeviceRecord device;
	
	private DialogManager waitDialog;
	private Receive_Foreground receiveForeground;
	/**
	 * Set by the first onResume and cleared only by onActivityResult. A later onResume that still
	 * finds it true finishes the screen with -77.
	 */
	private boolean resumed;
	
	Spinner relayOneSpinner, relayTwoSpinner;
	EditTextByteLength nameOneEdit, nameTwoEdit;
	
	/* Property */
	private void fillFields()
	{
		//R1
		nameOneEdit.setText(device.doorInfo.relay1Name);
		// Maps a stored code to a position in the 19-entry list built in onCreate. The codes are
		// 0, 1, 3, 5 and 10 to 24, in order. For example, colorA 15 selects position 9, the "120"
		// entry. Unlisted codes such as 2, 7 or 30 fall back to position 0.
		switch (device.doorInfo.colorA) {
			case 0:
				relayOneSpinner.setSelection(0);
				break;
				
			case 1:
				relayOneSpinner.setSelection(1);
				break;
				
			case 3:
				relayOneSpinner.setSelection(2);
				break;
				
			case 5:
				relayOneSpinner.setSelection(3);
				break;
				
			case 10:
				relayOneSpinner.setSelection(4);
				break;
				
			case 11:
				relayOneSpinner.setSelection(5);
				break;
				
			case 12:
				relayOneSpinner.setSelection(6);
				break;
				
			case 13:
				relayOneSpinner.setSelection(7);
				break;
				
			case 14:
				relayOneSpinner.setSelection(8);
				break;
				
			case 15:
				relayOneSpinner.setSelection(9);
				break;
				
			case 16:
				relayOneSpinner.setSelection(10);
				break;
				
			case 17:
				relayOneSpinner.setSelection(11);
				break;
				
			case 18:
				relayOneSpinner.setSelection(12);
				break;
				
			case 19:
				relayOneSpinner.setSelection(13);
				break;
				
			case 20:
				relayOneSpinner.setSelection(14);
				break;
				
			case 21:
				relayOneSpinner.setSelection(15);
				break;
				
			case 22:
				relayOneSpinner.setSelection(16);
				break;
				
			case 23:
				relayOneSpinner.setSelection(17);
				break;
				
			case 24:
				relayOneSpinner.setSelection(18);
				break;
				
			default:
				relayOneSpinner.setSelection(0);
				break;				
			}
		
		//R2
		nameTwoEdit.setText(device.doorInfo.relay2Name);

		// Uses the same mapping as relay one. Both switches and the two switches in onBackPressed
		// must stay in step with the list order in onCreate.
		switch (device.doorInfo.colorB) {
			case 0:
				relayTwoSpinner.setSelection(0);
				break;
				
			case 1:
				relayTwoSpinner.setSelection(1);
				break;
				
			case 3:
				relayTwoSpinner.setSelection(2);
				break;
				
			case 5:
				relayTwoSpinner.setSelection(3);
				break;
				
			case 10:
				relayTwoSpinner.setSelection(4);
				break;
				
			case 11:
				relayTwoSpinner.setSelection(5);
				break;
				
			case 12:
				relayTwoSpinner.setSelection(6);
				break;
				
			case 13:
				relayTwoSpinner.setSelection(7);
				break;
				
			case 14:
				relayTwoSpinner.setSelection(8);
				break;
				
			case 15:
				relayTwoSpinner.setSelection(9);
				break;
				
			case 16:
				relayTwoSpinner.setSelection(10);
				break;
				
			case 17:
				relayTwoSpinner.setSelection(11);
				break;
				
			case 18:
				relayTwoSpinner.setSelection(12);
				break;
				
			case 19:
				relayTwoSpinner.setSelection(13);
				break;
				
			case 20:
				relayTwoSpinner.setSelection(14);
				break;
				
			case 21:
				relayTwoSpinner.setSelection(15);
				break;
				
			case 22:
				relayTwoSpinner.setSelection(16);
				break;
				
			case 23:
				relayTwoSpinner.setSelection(17);
				break;
				
			case 24:
				relayTwoSpinner.setSelection(18);
				break;
				
			default:
				relayTwoSpinner.setSelection(0);
				break;				
			}	
	}
	
	/* Network */
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {

		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, final int pad) {
			// Drops packets meant for another connection kind. Kinds 1 and 3 also need a session
			// node before anything is parsed.
			if (kind != ActivityUserOverheaddoor2SettingRelay.this.kind)
				return;
			if (kind == 1 && node == null)
				return;
			if (kind == 3 && node == null)
				return;
			// Only packets with data[1] equal to 0 are handled, and data[2] selects the message
			// layout parsed below.
			if (data[1] == 0) {
				if (data[2] == (byte)0x1C | data[2] == (byte)0x42) { //28,66
					NetMessage msg = new NetMessage(data);
					NetMessage.FullRecord2 updateEntity = new NetMessage.FullRecord2();
					updateEntity.fromBytes(msg.buffer);
					if (updateEntity.header.sessionId != device.sequence || updateEntity.header.timestamp != device.macAddress || updateEntity.header.port != device.deviceTypeCode || updateEntity.header.flags == device.kind)
						return;
					return;
				}
				else if (data[2] == (byte)0xB3 | data[2] == (byte)0xBA) { //179,186
					NetMessage msg = new NetMessage(data);
					NetMessage.ComplexBlock complexBlock = new NetMessage.ComplexBlock();
					complexBlock.fromBytes(msg.buffer);
					if (complexBlock.header.sessionId != device.sequence || complexBlock.header.timestamp != device.macAddress || complexBlock.header.flags != device.kind)
						return;
				}
				else if (data[2] == (byte)0x76) {
					NetMessage msg = new NetMessage(data);
					NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
					flagBlock.fromBytes(msg.buffer);
					// Only flag 0 for this device's sequence and macAddress raises the disconnect
					// alert. Its button finishes the screen with -77.
					if (flagBlock.flag != ((short)0) || device.sequence != flagBlock.header.sessionId || device.macAddress != flagBlock.header.timestamp)
						return;
					waitDialog.dismissProgress();
					waitDialog.setNegativeListener(dismissListener);
					waitDialog.setPositiveListener(null);
					waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
				}
				else if (data[2] == (byte)0x7E) {
					// 0x7E is acted on only when this screen was opened with kind 2. It also needs
					// minor 1 and an id equal to the timestamp of this activity's own node field,
					// not the node passed into the callback.
					if (ActivityUserOverheaddoor2SettingRelay.this.kind != 2)
						return;
					NetMessage msg = new NetMessage(data);
					NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
					largeRecord.fromBytes(msg.buffer);
					if (largeRecord.minor != ((short)1))
						return;
					if (largeRecord.id != ActivityUserOverheaddoor2SettingRelay.this.node.timestamp) {
						return;
					}
					// Shows the same disconnect alert as the 0x76 branch, with dismissListener as
					// the negative button so the screen closes with -77.
					waitDialog.dismissProgress();
					waitDialog.setNegativeListener(dismissListener);
					waitDialog.setPositiveListener(null);
					waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
				}
			}
		}

		@Override
		public void onLargeDataRecv(String path, int size, byte[] id) {
			
		}
	};
	
	/* Click */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Back goes through onBackPressed, so edits are compared and returned. Home returns
			// -77 without saving any edits.
			switch (v.getId()) {
			case R.id.imgBack_user_overheaddoor_setting_relay:
				onBackPressed();
				break;

			case R.id.imgHome_user_overheaddoor_setting_relay:
				setResult(-77);
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of -77 or lower is passed on and this screen finishes, so the request unwinds
		// through every caller. Any other result clears resumed so the next onResume reconnects
		// instead of finishing.
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
		}
		else {
			resumed = false;
		}
	}
	
	/* Return */
	@Override
	public void onBackPressed() {
		String memoTextOne = nameOneEdit.getText().toString();
		String memoTextTwo = nameTwoEdit.getText().toString();
		int colorOne, colorTwo;
		// Inverse of the fillFields mapping. For example, position 2 gives code 3. The default
		// covers position 18 (code 24) and any other position, including -1 when nothing is
		// selected.
		switch (relayOneSpinner.getSelectedItemPosition()) {
			case 0:
				colorOne = 0;
				break;
				
			case 1:
				colorOne = 1;
				break;

			case 2:
				colorOne = 3;
				break;
				
			case 3:
				colorOne = 5;
				break;
			
			case 4:
				colorOne = 10;
				break;
				
			case 5:
				colorOne = 11;
				break;
				
			case 6:
				colorOne = 12;
				break;							
				
			case 7:
				colorOne = 13;
				break;							
				
			case 8:
				colorOne = 14;
				break;							
				
			case 9:
				colorOne = 15;
				break;							
				
			case 10:
				colorOne = 16;
				break;							
				
			case 11:
				colorOne = 17;
				break;							
				
			case 12:
				colorOne = 18;
				break;							
				
			case 13:
				colorOne = 19;
				break;
				
			case 14:
				colorOne = 20;
				break;
				
			case 15:
				colorOne = 21;
				break;				
				
			case 16:
				colorOne = 22;
				break;
				
			case 17:
				colorOne = 23;
				break;

			default:
				colorOne = 24;
				break;				
			}

		switch (relayTwoSpinner.getSelectedItemPosition()) {
			case 0:
				colorTwo = 0;
				break;
				
			case 1:
				colorTwo = 1;
				break;

			case 2:
				colorTwo = 3;
				break;
				
			case 3:
				colorTwo = 5;
				break;
			
			case 4:
				colorTwo = 10;
				break;
				
			case 5:
				colorTwo = 11;
				break;
				
			case 6:
				colorTwo = 12;
				break;							
				
			case 7:
				colorTwo = 13;
				break;							
				
			case 8:
				colorTwo = 14;
				break;							
				
			case 9:
				colorTwo = 15;
				break;							
				
			case 10:
				colorTwo = 16;
				break;							
				
			case 11:
				colorTwo = 17;
				break;							
				
			case 12:
				colorTwo = 18;
				break;							
				
			case 13:
				colorTwo = 19;
				break;
				
			case 14:
				colorTwo = 20;
				break;
				
			case 15:
				colorTwo = 21;
				break;				
				
			case 16:
				colorTwo = 22;
				break;
				
			case 17:
				colorTwo = 23;
				break;

			default:
				colorTwo = 24;
				break;					
			}				
		
		//Compare
		if (memoTextOne.equals(device.doorInfo.relay1Name) && memoTextTwo.equals(device.doorInfo.relay2Name) 
			&& colorOne == device.doorInfo.colorA && colorTwo == device.doorInfo.colorB) {
			setResult(RESULT_CANCELED);
		}
		else {
			// The device received in the intent is updated in place and then sent back under
			// "DEVICE". Codes fit in a byte because the largest is 24.
			device.doorInfo.relay1Name = memoTextOne; //R1
			device.doorInfo.relay2Name = memoTextTwo; //R2
			device.doorInfo.colorA = (byte)colorOne; //R1
			device.doorInfo.colorB = (byte)colorTwo; //R2
			
			Intent intent = new Intent();
			intent.putExtra("DEVICE", device);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the latest orientation is stored, and no layout work happens here.
		if (orientation != newConfig.orientation)
		{
			orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_overheaddoor2_setting_relay);
		
		// When "DEVICE" is missing, a DeviceRecord with type 302 is created. 302 is not in the
		// visibility switch below, so every row stays visible.
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		if (device == null) {
			device = new DeviceRecord((short)302);
		}
		
		relayOneSpinner = (Spinner)findViewById(R.id.spinnerR1Reset_user_overheaddoor_setting_relay);
		relayTwoSpinner = (Spinner)findViewById(R.id.spinnerR2Reset_user_overheaddoor_setting_relay);
		
		nameOneEdit = (EditTextByteLength) findViewById(R.id.editR1Name_user_overheaddoor_setting_relay);
		nameTwoEdit = (EditTextByteLength) findViewById(R.id.editR2Name_user_overheaddoor_setting_relay);
		ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_overheaddoor_setting_relay);
		ImageView imgHome = (ImageView)findViewById(R.id.imgHome_user_overheaddoor_setting_relay);
		LinearLayout titleRelayTwo = (LinearLayout)findViewById(R.id.llayoutR2Title_user_overheaddoor_setting_relay);
		LinearLayout ctxRelayTwo = (LinearLayout)findViewById(R.id.llayoutR2Ctx_user_overheaddoor_setting_relay);
		LinearLayout titleRelayOne = (LinearLayout)findViewById(R.id.llayoutR1Name_user_overheaddoor_setting_relay);
		
		// Some deviceTypeCode values hide the second relay rows. Some also hide the first relay's name row.
		// Every other value shows all rows.
		switch (device.deviceTypeCode) {
			// Types 29, 305, 335, 338, 342 and 349 hide relay two and the relay-one name row.
			// Types 308, 324, 336, 348 and 350 hide only relay two.
			case 29:
			case 305:
				titleRelayTwo.setVisibility(View.GONE);
				ctxRelayTwo.setVisibility(View.GONE);
				titleRelayOne.setVisibility(View.GONE);
				break;

			case 308:
			case 324:
			case 336:
				titleRelayTwo.setVisibility(View.GONE);
				ctxRelayTwo.setVisibility(View.GONE);
				break;

			case 338:
				titleRelayTwo.setVisibility(View.GONE);
				ctxRelayTwo.setVisibility(View.GONE);
				titleRelayOne.setVisibility(View.GONE);
				break;

			case 342:
				titleRelayTwo.setVisibility(View.GONE);
				ctxRelayTwo.setVisibility(View.GONE);
				titleRelayOne.setVisibility(View.GONE);
				break;

			case 335:
				titleRelayTwo.setVisibility(View.GONE);
				ctxRelayTwo.setVisibility(View.GONE);
				titleRelayOne.setVisibility(View.GONE);
				break;

			case 349:
				titleRelayTwo.setVisibility(View.GONE);
				ctxRelayTwo.setVisibility(View.GONE);
				titleRelayOne.setVisibility(View.GONE);
				break;

			case 348:
			case 350:
				titleRelayTwo.setVisibility(View.GONE);
				ctxRelayTwo.setVisibility(View.GONE);
				break;

			default:
				break;
		}
		
		// The dialog and receiver are created here, before the first onResume, because onPause,
		// onResume and recvListener use them without null checks.
		resumed = false;
		waitDialog = new DialogManager(this);
		waitDialog.setNegativeListener(dismissListener);
		//receiver
		receiveForeground = new Receive_Foreground(this);		
		
		String[] relayList;
		
		String strUnit = getString(R.string.act_user_overheaddoor2_setting_unit_sec);
		// The list has 19 entries: a reset label followed by 18 second values. Position i must
		// match the code mapping in fillFields and onBackPressed. The spinners share one adapter,
		// so both show the same choices.
		relayList = new String[] {getString(R.string.act_user_overheaddoor2_setting_reset_0),
								  "1" + strUnit,
								  "3" + strUnit,
								  "5" + strUnit,
								  "10" + strUnit,
								  "20" + strUnit,
								  "30" + strUnit,
								  "60" + strUnit,
								  "90" + strUnit,
								  "120" + strUnit,
								  "150" + strUnit,
								  "180" + strUnit,
								  "240" + strUnit,
								  "300" + strUnit,
								  "360" + strUnit,
								  "420" + strUnit,
								  "480" + strUnit,
								  "540" + strUnit,
								  "600" + strUnit};
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, relayList);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		relayOneSpinner.setAdapter(adapter);
		relayTwoSpinner.setAdapter(adapter);
		
		// Runs after both adapters are set, because setSelection needs the items to be present.
		fillFields();
		
		imgBack.setOnClickListener(clickListener);
		imgHome.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Used as the negative button of every alert shown here. It finishes with -77, which
			// onActivityResult in a caller passes further up.
			setResult(-77);
			finish();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes onResume: the progress dialog is closed, the connection is dropped when kind is
		// nonzero, the receiver is unregistered and any alert is dismissed. resumed stays true, so
		// returning without onActivityResult finishes the screen.
		waitDialog.dismissProgress();
		if (kind != 0)
			NetClient.getInstance().disconnect();
		
		//Receiver
		receiveForeground.unregister();
		waitDialog.dismissAlert();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume registers the receiver and connects, filtering on this device's
		// macAddress. Any later resume not preceded by onActivityResult closes the screen with
		// -77.
		if (!resumed) {
			resumed = true;
			
			//Receiver
			receiveForeground.register();
			
			if (kind != 0)
				NetClient.getInstance().connect(getApplicationContext(), node, kind, new long[]{device.macAddress}, recvListener, null);
		}
		else {
			setResult(-77);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
