/*
 * Edits three optional values of an overhead door device, one per toggle with the ids up, stop and
 * down, each with an edit box holding the value. onCreate loads the device fields slot, group and
 * group2 into the toggles and boxes. The back key or back image validates the entries, writes them
 * back into the DeviceRecord and returns it as DEVICE with RESULT_OK. While resumed with a nonzero
 * KIND, the screen holds a NetClient connection for the device's macAddress. Matching type 126 or
 * 118 replies raise an alert whose dismiss button closes the screen with -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;

public class ActivityUserOverheaddoor2SettingDirectRestore extends Activity {
	GuardedConnection.SessionData  node;
	private DeviceRecord  device;
	private int  kind;
	private Receive_Foreground  receiver;
	private DialogManager  dialog;
	/**
	 * Each onResume sets this, and only a child result above -77 clears it; a later resume that
	 * finds it still set closes the screen with -77.
	 */
	private boolean  resultPending;
	private int  lastOrientation = -1;

	ToggleButton  upToggle, stopToggle, downToggle;
	EditText upEdit, stopEdit, downEdit;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of -77 or lower are passed up and this screen finishes, so a close that started
		// deeper in the stack unwinds through it.
		if(resultCode <= -77)
		{
			setResult(resultCode);
			finish();
		}
		else
		{
			resultPending = false;
		}
	}
	/**
	 * Replaces the default back behaviour. The screen closes through finish only once every
	 * enabled value passes; an invalid entry keeps it open and shows a toast.
	 */
	@Override
	public void onBackPressed() {
		int upValue = 0, stopValue = 0, downValue = 0;
		boolean bRet = true;
		// All three values follow the same rule: a toggle that is off stores 0, and a toggle that
		// is on must parse to 1..240. Empty or unparseable text leaves the value at 0, so it fails
		// the range check.
		if (stopToggle.isChecked() == false) {
			device.group = 0;
		} else {
			try {
				stopValue = Integer.parseInt(stopEdit.getText().toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Values above 127 are stored as negative bytes. For example, 200 is stored as -56,
			// and onCreate restores 200 with & 0xff.
			if (stopValue <= 0 || stopValue > 240) bRet = false;
			else device.group = (byte) stopValue;
		}

		if (upToggle.isChecked() == false) {
			device.slot = 0;
		} else {
			try {
				upValue = Integer.parseInt(upEdit.getText().toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (upValue <= 0 || upValue > 240) bRet = false;
			else device.slot = (byte) upValue;
		}

		if (downToggle.isChecked() == false) {
			device.group2 = 0;
		} else {
			try {
				downValue = Integer.parseInt(downEdit.getText().toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (downValue <= 0 || downValue > 240) bRet = false;
			else device.group2 = (byte) downValue;
		}

		// Fields that passed have already been written to device even when another field failed,
		// but the record is returned only once all three pass.
		if (bRet == false) {
			Toast.makeText(getApplicationContext(), "請合法輸入數值範圍1-240", Toast.LENGTH_SHORT).show();
		} else {
			Intent rIntent = new Intent();
			rIntent.putExtra("DEVICE", device);
			setResult(RESULT_OK, rIntent);
			finish();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		if(lastOrientation != config.orientation) lastOrientation = config.orientation;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_overheaddoor2_setting_direct_restore);

		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		if(device == null) device = new DeviceRecord((short) 302);

		// A scaleShort outside 1..1440 is reset to 1 in the record that is later returned.
		final short duration = device.doorInfo.scaleShort;
		if(duration <= 0 || duration > 1440) device.doorInfo.scaleShort = 1;

		upToggle = (ToggleButton)findViewById(R.id.togglebtnUp_user_overheaddoor_setting_direct_restore);
		stopToggle = (ToggleButton)findViewById(R.id.togglebtnStop_user_overheaddoor_setting_direct_restore);
		downToggle = (ToggleButton)findViewById(R.id.togglebtnDown_user_overheaddoor_setting_direct_restore);
		upEdit = (EditText)findViewById(R.id.editUp_user_overheaddoor_setting_direct_restore);
		stopEdit = (EditText)findViewById(R.id.editStop_user_overheaddoor_setting_direct_restore);
		downEdit = (EditText)findViewById(R.id.editDown_user_overheaddoor_setting_direct_restore);

		ImageView backView = (ImageView)findViewById(R.id.imgBack_user_overheaddoor_setting_direct_restore);

		resultPending = false;
		dialog = new DialogManager(this);
		dialog.setNegativeListener(dismissListener);
		receiver = new Receive_Foreground(this);

		// A zero value means off: the toggle is unchecked and the box is hidden but preset to "1",
		// so enabling it starts from a valid value.
		if (device.group == 0) {
			stopToggle.setChecked(false);
			stopEdit.setText("1");
			stopEdit.setVisibility(View.INVISIBLE);
		} else {
			// The byte is read as unsigned, so stored values 128..240 display correctly.
			int stopV = device.group & 0xff;
			stopToggle.setChecked(true);
			stopEdit.setVisibility(View.VISIBLE);
			stopEdit.setText(Integer.toString(stopV));
		}
		if (device.slot == 0) {
			upToggle.setChecked(false);
			upEdit.setText("1");
			upEdit.setVisibility(View.INVISIBLE);
		} else {
			int upV = device.slot & 0xff;
			upToggle.setChecked(true);
			upEdit.setVisibility(View.VISIBLE);
			upEdit.setText(Integer.toString(upV));
		}
		if (device.group2 == 0) {
			downToggle.setChecked(false);
			downEdit.setText("1");
			downEdit.setVisibility(View.INVISIBLE);
		} else {
			int downV = device.group2 & 0xff;
			downToggle.setChecked(true);
			downEdit.setVisibility(View.VISIBLE);
			downEdit.setText(Integer.toString(downV));
		}

		backView.setOnClickListener(clickListener);
		// Only the toggles get listeners; the edit box contents are read only in onBackPressed.
		upToggle.setClickable(true);
		upToggle.setOnClickListener(clickListener);
		stopToggle.setClickable(true);
		stopToggle.setOnClickListener(clickListener);
		downToggle.setClickable(true);
		downToggle.setOnClickListener(clickListener);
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
		if(kind != 0) NetClient.getInstance().disconnect();
		
		receiver.stop();
		dialog.dismissAlert();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A resume that finds the flag still set, because no child result cleared it, closes the
		// screen with -77.
		if(resultPending)
		{
			setResult(-77);
			finish();
			return;
		}
		resultPending = true;
		receiver.start();
		if(kind != 0)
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
	//================================================================
	NetClient.RecvListener  responseListener = new NetClient.RecvListener()
	{
		@Override
		public void onRecv(byte[] respRaw, GuardedConnection.SessionData  node, int kind, int subHandle)
		{
			NetMessage  respObj;
			
			// Replies for another connection kind are ignored, and kinds 1 and 3 also need a
			// session node.
			if(kind != ActivityUserOverheaddoor2SettingDirectRestore.this.kind) return;
			if(kind == 1 && node == null) return;
			if(kind == 3 && node == null) return;
			
			// Only frames whose second byte is 0 are considered; the third byte selects the record
			// type.
			if(respRaw[1] == 0)
			{
				// A record reply counts only when its sequence, macAddress and kind match this
				// device.
				if(respRaw[2] == 28 || respRaw[2] == 66)
				{
					respObj = new NetMessage(respRaw);
					NetMessage.FullRecord2  rec1 = new NetMessage.FullRecord2();
					rec1.fromBytes(respObj.buffer);
					if(rec1.header.sessionId != device.sequence || rec1.header.timestamp != device.macAddress || rec1.header.flags != device.kind) return;
					if(rec1.header.port != device.deviceTypeCode)
					{
						// a changed code is not handled on this screen
					}
				}
				else if(respRaw[2] == 126)
				{
					// Type 126 applies only to kind 2, and it must carry minor 1 and an id equal
					// to the session node's timestamp.
					if(ActivityUserOverheaddoor2SettingDirectRestore.this.kind != 2) return;
					respObj = new NetMessage(respRaw);
					NetMessage.LargeRecord  lgRec = new NetMessage.LargeRecord();
					lgRec.fromBytes(respObj.buffer);
					if(lgRec.minor != 1) return;
					if(lgRec.id != ActivityUserOverheaddoor2SettingDirectRestore.this.node.timestamp) return;
					
					dialog.dismissProgress();
					dialog.setNegativeListener(dismissListener);
					dialog.setPositiveListener(null);
					dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)+"("+4+")");
					
					return;
				}
				else if(respRaw[2] == 118)
				{
					respObj = new NetMessage(respRaw);
					NetMessage.FlagBlock   flagBlock = new NetMessage.FlagBlock();
					flagBlock.fromBytes(respObj.buffer);
					// Type 118 counts only with flag 0 and a header whose sessionId and timestamp
					// equal the device's sequence and macAddress.
					if(flagBlock.flag != 0) return;
					if (device.sequence != flagBlock.header.sessionId)	return;
					if(device.macAddress != flagBlock.header.timestamp) return;

					dialog.dismissProgress();
					dialog.setNegativeListener(dismissListener);
					dialog.setPositiveListener(null);
					// The alert's negative button runs dismissListener, which ends the screen with
					// -77.
					dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)+"("+4+")");
					
					return;
				}
				else if (respRaw[2] == -77 || respRaw[2] == -70) {
					NetMessage msgObj = new NetMessage(respRaw);
					NetMessage.ComplexBlock rslBlock = new NetMessage.ComplexBlock();
					rslBlock.fromBytes(msgObj.buffer);
					// Types -77 and -70 are matched on sequence, macAddress and kind, and a match
					// changes nothing on this screen.
					if (rslBlock.header.sessionId != device.sequence)
						return;
					if (rslBlock.header.timestamp != device.macAddress)
						return;
					if (rslBlock.header.flags != device.kind)
						return;

				} else return;
			}			
			else return;
		}	
		@Override
		public void onLargeDataRecv(String  mac, int droid, byte[]  largeRaw)
		{
		}
	};

	//======================================================================================
	View.OnClickListener  clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack_user_overheaddoor_setting_direct_restore:
				onBackPressed();
				break;
			case R.id.togglebtnUp_user_overheaddoor_setting_direct_restore:
				// INVISIBLE keeps the box's text and layout space, so turning a toggle off and on
				// again brings back the earlier entry.
				if (upToggle.isChecked()) {
					upEdit.setVisibility(View.VISIBLE);
				} else {
					upEdit.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.togglebtnStop_user_overheaddoor_setting_direct_restore:
				if (stopToggle.isChecked()) {
					stopEdit.setVisibility(View.VISIBLE);
				} else {
					stopEdit.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.togglebtnDown_user_overheaddoor_setting_direct_restore:
				if (downToggle.isChecked()) {
					downEdit.setVisibility(View.VISIBLE);
				} else {
					downEdit.setVisibility(View.INVISIBLE);
				}
				break;
			}
		}
	};
	//======================================================================================
	DialogInterface.OnClickListener  dismissListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			// Closes without returning the edited device, so the caller sees -77 and no DEVICE
			// extra.
			setResult(-77);
			finish();
        }
	};	    
}
