/*
 * Offers two ways to choose a 433 sensor for one slot of an overhead door device, where SENSOR_NO
 * gives the slot and DEVICE gives the device. The first button looks up the name of the accessory
 * whose code matches the slot and returns it at once with ACC_ID "0". The second opens
 * ActivityUserOverheaddoor2Select433 with request code 60 and passes its OK result on to this
 * screen's caller. While resumed with a nonzero KIND, the screen holds a NetClient connection for
 * the device's macAddress. Matching type 126 or 118 replies raise an alert whose dismiss button
 * closes the screen with -77.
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

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

public class ActivityUserOverheaddoor2Select433Menu extends Activity {
	GuardedConnection.SessionData  node;
	private DeviceRecord  device;
	private int  kind;
	private Receive_Foreground  receiver;
	private DialogManager  dialog;
	/**
	 * Each onResume sets this, and only a child result above -77 clears it; a later resume that
	 * finds it still set closes this screen with -77.
	 */
	private boolean  resultPending;
	private int  lastOrientation = -1;
	/**
	 * Slot index 0, 1 or 2; it selects accessory code "1", "2" or "3" and indexes labelList.
	 */
	private int  sensorNo = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of -77 or lower are passed up unchanged and this screen finishes too, so a close
		// that started deeper in the stack unwinds through it.
		if(resultCode <= -77)
		{
			setResult(resultCode);
		}
		else
		{
			resultPending = false;
			// Any other request, a non-OK result or missing data leaves this screen open for
			// another choice.
			if(requestCode != 60) return;
			if (resultCode != RESULT_OK || data == null) return;

			// The caller gets a copy of the child's extras, so whatever the selection screen put
			// in comes back unchanged.
			Intent rIntent = new Intent(data);
			setResult(RESULT_OK, rIntent);
		}
		finish();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// lastOrientation is only recorded here.
		if(lastOrientation != config.orientation) lastOrientation = config.orientation;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_menu);

		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		sensorNo = getIntent().getIntExtra("SENSOR_NO", 0);
		// Without a DEVICE extra, a fresh record built with type code 302 is used.
		if(device == null) device = new DeviceRecord((short) 302);

		TextView  txtTitle = (TextView)findViewById(R.id.txtTitle_user_common_menu);
		ImageView  backBtn = (ImageView)findViewById(R.id.imgBack_user_common_menu);

		Button  btn1 = (Button)findViewById(R.id.btnMenu01_user_common_menu);
		Button  btn2 = (Button)findViewById(R.id.btnMenu02_user_common_menu);
		Button  btn3 = (Button)findViewById(R.id.btnMenu03_user_common_menu);
		// This menu offers two choices, so the third button of the shared layout is hidden.
		btn3.setVisibility(View.GONE);

		btn1.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_lan2));
		btn2.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_wifi2));
		txtTitle.setText(getString(R.string.act_user_homeguardbox_setting_sensor_title));

		resultPending = false;
		dialog = new DialogManager(this);
		dialog.setNegativeListener(dismissListener);
		receiver = new Receive_Foreground(this);

		backBtn.setOnClickListener(menuClickListener);
		btn1.setOnClickListener(menuClickListener);
		btn2.setOnClickListener(menuClickListener);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		dialog.dismissProgress();
		// This disconnect pairs with the connect in onResume, and both run only for a nonzero
		// kind.
		if (kind != 0)
			NetClient.getInstance().disconnect();

		receiver.stop();
		dialog.dismissAlert();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A resume that finds the flag still set, because no child result cleared it, closes the
		// screen with -77.
		if (resultPending)
		{
			setResult(-77);
			finish();
			return;
		}
		resultPending = true;
		receiver.start();
		if (kind != 0)
		{
			// connect takes an array of ids; here it holds only this device's macAddress.
			long[] id = new long[1];
			id[0] = device.macAddress;
			NetClient.getInstance().connect(getApplicationContext(), node, kind, id, responseListener, null);
		}
	} 
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	NetClient.RecvListener  responseListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] respRaw, GuardedConnection.SessionData  node, int kind, int subHandle)
		{
			NetMessage  respObj;
			
			// Replies for another connection kind are ignored, and kinds 1 and 3 also need a
			// session node.
			if(kind != ActivityUserOverheaddoor2Select433Menu.this.kind) return;
			if(kind == 1 && node == null) return;
			if(kind == 3 && node == null) return;
			
			// Only frames whose second byte is 0 are considered; the third byte selects the record
			// type.
			if(respRaw[1] == 0)
			{
				if(respRaw[2] == 126)
				{
					// Type 126 applies only to kind 2, and it must carry minor 1 and an id equal
					// to the session node's timestamp.
					if(ActivityUserOverheaddoor2Select433Menu.this.kind != 2) return;
					respObj = new NetMessage(respRaw);
					NetMessage.LargeRecord  lgRec = new NetMessage.LargeRecord();
					lgRec.fromBytes(respObj.buffer);
					if(lgRec.minor != 1) return;
					if(lgRec.id != ActivityUserOverheaddoor2Select433Menu.this.node.timestamp) return;
					
					dialog.dismissProgress();
					dialog.setNegativeListener(dismissListener);
					dialog.setPositiveListener(null);
					// The alert's negative button runs dismissListener, which ends the screen with
					// -77; the positive listener is cleared.
					dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)+"("+4+")");
					
					return;
				}
				else if(respRaw[2] == 118)
				{
					respObj = new NetMessage(respRaw);
					NetMessage.FlagBlock   flagBlock = new NetMessage.FlagBlock();
					flagBlock.fromBytes(respObj.buffer);
					// Type 118 counts only with flag 0 and the same sequence and macAddress as this
					// device.
					if(flagBlock.flag != 0) return;
					if (device.sequence != flagBlock.header.sessionId)	return;
					if(device.macAddress != flagBlock.header.timestamp) return;

					dialog.dismissProgress();
					dialog.setNegativeListener(dismissListener);
					dialog.setPositiveListener(null);
					dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)+"("+4+")");
					
					return;
				}
				else return;
			}
			else return;
		}
		@Override
		public void onLargeDataRecv(String  mac, int droid, byte[]  largeRaw)
		{
		}
	};
	
	//======================================================================================
	DialogInterface.OnClickListener  dismissListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			setResult(-77);
			finish();
        }
	};	    
	//======================================================================================
	View.OnClickListener  menuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.imgBack_user_common_menu:
				onBackPressed();
				break;
			case R.id.btnMenu01_user_common_menu:{
				String accName="";
				// Example: with sensorNo 1, an accessory whose code reads "2" supplies its name.
				// The first match wins, and null entries are skipped.
				if (device.doorInfo != null && device.doorInfo.accessories != null) {
					for (NetMessage.AccessoryInfo rec : device.doorInfo.accessories) {
						if (rec == null) continue;
						String accCode = NetworkUtils.bytesToString(rec.code);

						boolean bOK = (sensorNo == 0 && accCode.equals("1"))
								|| (sensorNo == 1 && accCode.equals("2"))
								|| (sensorNo == 2 && accCode.equals("3"));
						if (bOK == false) continue;

						accName = NetworkUtils.bytesToString(rec.name);
						break;
					}
				}
				// With no match or an empty name, the result is "-".
				if (accName == null || accName.equals("")) accName = "-";

				Intent  rIntent = new Intent();
				rIntent.putExtra("ACC_ID", "0");
				rIntent.putExtra("ACC_NAME", accName);
				rIntent.putExtra("SENSOR_NO", sensorNo);
				setResult(RESULT_OK, rIntent);
				finish();
				break;}
			case R.id.btnMenu02_user_common_menu:
				String accId2Org = device.doorInfo.labelList[sensorNo];	//accessory下面的指定sensorNo
				Intent  iAccount = new Intent(ActivityUserOverheaddoor2Select433Menu.this, ActivityUserOverheaddoor2Select433.class);
				iAccount.putExtra("DEVICE", device);
				iAccount.putExtra("NODE", node);
				iAccount.putExtra("KIND", kind);
				iAccount.putExtra("SENSOR_NO", sensorNo);
				iAccount.putExtra("TARGET_ACC_ID_ORG", accId2Org);
				// Request 60 is the only one that onActivityResult passes on to the caller.
				startActivityForResult(iAccount, 60);
				break;
			}
		}
	};
}
