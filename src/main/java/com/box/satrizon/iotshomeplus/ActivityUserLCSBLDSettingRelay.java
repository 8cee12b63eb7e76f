/*
 * Edits the display name of one relay (number 3, 4 or 5) of a blind device and hands the edited
 * device record back to the caller. onCreate reads the session, connection kind, device and relay
 * number from the intent extras and fills the name field from the matching blindInfo name. When
 * kind is nonzero, onResume connects NetClient for this device and onPause disconnects it.
 * recvListener watches incoming frames and, on a matching disconnect notice, shows an alert whose
 * only action finishes with result -77. A second onResume, or a child result of -77 or below, also
 * finishes the screen so the caller handles it.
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
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;

/**
 *	相關檔案：
 *	activity_user_lcsbld_setting_relay.xml
 */
public class ActivityUserLCSBLDSettingRelay extends Activity {
	/**
	 * Device being edited: its sequence, macAddress and kind identify incoming frames, and its
	 * blindInfo holds the relay names.
	 */
	private DeviceRecord device;		// DeviceRecord
	/**
	 * Connection kind from the "KIND" extra; 0 means no connection is made, and frames tagged with
	 * another kind are dropped.
	 */
	private int kind;
	/**
	 * Relay number choosing which blindInfo name is shown and saved; only 3, 4 and 5 map to a
	 * name.
	 */
	private int deviceNo;				// 設備編號
	private Receive_Foreground foreground;
	private DialogManager dialogManager;
	/**
	 * Session from the "NODE" extra; it is passed to connect, and its timestamp must equal a large
	 * record's id.
	 */
	GuardedConnection.SessionData node;
	EditTextByteLength editName;
	Spinner restoreSpinner;
	
	/**
	 * Set on the first onResume; a later onResume while still true closes the screen with -77, and
	 * onActivityResult clears it for ordinary child results.
	 */
	private boolean resumed;
	/**
	 * Starts at -1 so the first configuration change always records its orientation.
	 */
	private int lastOrientation = -1;
	
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] bytes, GuardedConnection.SessionData cursor, int kind, int pauseCode) {
			if (kind != ActivityUserLCSBLDSettingRelay.this.kind) {
				return;
			}
			if (kind == 1) {
				if (cursor == null) {
					return;
				}
			}
			else if (kind == 3) {
				if (cursor == null) {
					return;
				}
			}
			
			// Only frames with bytes[1] equal to 0 are examined, and bytes[2] then selects the
			// message type; any other type is ignored.
			if (bytes[1] == 0) {
				if (bytes[2] == 0x1C || bytes[2] == 0x42) {
					NetMessage message = new NetMessage(bytes);
					NetMessage.ItemState record = new NetMessage.ItemState();
					record.fromBytes(message.buffer);
					// Item states are ignored unless sequence, macAddress and kind all match the
					// device being edited.
					if (record.header.sessionId != device.sequence
					|| record.header.timestamp != device.macAddress
					|| record.header.flags != device.kind) {
						return;
					}
					
					short typeCode = record.header.port;
					// Item-state frames that pass these checks end here, and nothing else is done
					// with them.
					if (typeCode != 309) {
						return;
					}
				}
				else if (bytes[2] == 0x7E) {
					if (kind != 2) {
						return;
					}
					NetMessage message = new NetMessage(bytes);
					NetMessage.LargeRecord large = new NetMessage.LargeRecord();
					large.fromBytes(message.buffer);
					if (large.minor != 1) {
						return;
					}
					if (large.id != node.timestamp) {
						return;
					}
					
					dialogManager.dismissProgress();
					dialogManager.setNegativeListener(closeListener);
					dialogManager.setPositiveListener(null);
					// With no positive listener, the alert's only action is closeListener,
					// which closes with -77.
					dialogManager.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)
							+ "(" + 4 + ")");
					return;
				}
				else if (bytes[2] == 0x76) {
					NetMessage message = new NetMessage(bytes);
					NetMessage.FlagBlock record = new NetMessage.FlagBlock();
					record.fromBytes(message.buffer);
					if (record.flag != 0) {
						return;
					}
					// The flag block must carry flag 0 and this device's sequence and macAddress
					// before the disconnect alert is shown.
					if (device.sequence != record.header.sessionId || device.macAddress != record.header.timestamp) {
						return;
					}
					
					dialogManager.dismissProgress();
					dialogManager.setNegativeListener(closeListener);
					dialogManager.setPositiveListener(null);
					dialogManager.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)
							+ "(" + 4 + ")");
					return;
				}
			}
		}

		@Override
		public void onLargeDataRecv(String fileName, int maxSize, final byte[] body) {
		}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Back goes through onBackPressed so the edited name is returned, while home finishes
			// at once with -77 and drops the edit.
			switch (view.getId()) {
			// 返回
			case R.id.imgBack_user_lcsbld_setting_relay:
				onBackPressed();
				break;
				
			case R.id.imgHome_user_lcsbld_setting_relay:
				setResult(-77);
				finish();
				break;
			}
		}
	};
	
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_lcsbld_setting_relay);
		
		node = (GuardedConnection.SessionData) this.getIntent().getSerializableExtra("NODE");
		kind = this.getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) this.getIntent().getSerializableExtra("DEVICE");
		deviceNo = this.getIntent().getIntExtra("DEVICE_NO", 0);
		// Without a DEVICE extra, a blank record with type code 309 is used, the same type the
		// listener accepts.
		if (device == null) {
			device = new DeviceRecord((short) 309);
		}
		
		editName = (EditTextByteLength) this.findViewById(R.id.editName_user_lcsbld_setting_relay);
		restoreSpinner = (Spinner) this.findViewById(R.id.spinRestoreTime_user_lcsbld_setting_relay);
		ToggleButton btnTriggleOn = (ToggleButton) this.findViewById(R.id.togglebtnTriggleOn_user_lcsbld_setting_relay);
		ToggleButton btnTriggleOff = (ToggleButton) this.findViewById(R.id.togglebtnTriggleOff_user_lcsbld_setting_relay);
		ImageView imgBack = (ImageView) this.findViewById(R.id.imgBack_user_lcsbld_setting_relay);
		
		// The relay name is limited to 31 bytes, not 31 characters, so multibyte text allows fewer
		// characters.
		editName.setMaxByteLength(31);
		
		resumed = false;
		
		dialogManager = new DialogManager(this);
		dialogManager.setNegativeListener(closeListener);
		foreground = new Receive_Foreground(this);
		
		// The restore-time spinner offers four durations and a reset label from resources.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix,
				new String[] { "1秒", "3秒", "5秒", "10秒", this.getString(R.string.act_user_overheaddoor2_setting_reset_0) });
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		restoreSpinner.setAdapter(spinnerAdapter);
		
		// Runs after editName is looked up, since it writes into that field.
		fillNameField();
		
		// 加入事件
		imgBack.setOnClickListener(clickListener);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (resumed) {
			// 直接結束這個畫面將事件送回上層處理
			setResult(-77);
			finish();
			return;
		}
		else {
			resumed = true;
		}
		
		foreground.start();
		
		// 連線
		if (kind != 0) {
			// The device's macAddress is sent as the only node to connect to.
			long endTime = device.macAddress;
			long nodes[] = new long[1];
			nodes[0] = endTime;
			NetClient.getInstance().connect(getApplicationContext(), node, kind, nodes, recvListener, null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Codes of -77 and below pass upward: a child returning -77 makes this screen set -77 and
		// finish. Any higher code, such as RESULT_OK (-1), clears resumed so the next onResume
		// reconnects instead of closing.
		if (resultCode <= -77) {
			// 直接結束這個畫面將事件送回上層處理
			setResult(resultCode);
			finish();
		}
		else {
			// 其他情形, 在這裡回復成正常狀態
			resumed = false;
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The connection is closed only when one was opened (kind nonzero), so no further frames
		// reach recvListener.
		dialogManager.dismissProgress();
		if (kind != 0) {
			NetClient.getInstance().disconnect();
		}
		foreground.stop();
		dialogManager.dismissAlert();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		String editedName = this.editName.getText().toString();
		// nameChanged starts true, so a deviceNo outside 3 to 5 returns RESULT_OK with the device
		// unchanged.
		boolean nameChanged = true;
		switch (deviceNo) {
		case 3:
			// A null stored name compares as changed, since equals(null) is false.
			nameChanged = (editedName.equals(device.blindInfo.relay3Name) == false);
			break;
		case 4:
			nameChanged = (editedName.equals(device.blindInfo.relay4Name) == false);
			break;
		case 5:
			nameChanged = (editedName.equals(device.blindInfo.relay5Name) == false);
			break;
		}
		
		if (nameChanged == false) {
			// 未更動
			setResult(Activity.RESULT_CANCELED);
		}
		else {
			switch (deviceNo) {
			case 3:
				device.blindInfo.relay3Name = editedName;
				break;
			case 4:
				device.blindInfo.relay4Name = editedName;
				break;
			case 5:
				device.blindInfo.relay5Name = editedName;
				break;
			}
			
			// 有更動
			Intent intent = new Intent();
			// The device goes back under the same "DEVICE" key it arrived with.
			intent.putExtra("DEVICE", device);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int orientation = newConfig.orientation;
		// Only the new orientation is recorded; the layout is not changed here.
		if (lastOrientation != orientation) {
			lastOrientation = orientation;
			
		}
	};
	
	/**
	 * 填入名稱欄位
	 */
	private void fillNameField() {
		// For a deviceNo outside 3 to 5 the field keeps its layout default.
		switch (deviceNo) {
		case 3:
			editName.setText(device.blindInfo.relay3Name);
			break;
		case 4:
			editName.setText(device.blindInfo.relay4Name);
			break;
		case 5:
			editName.setText(device.blindInfo.relay5Name);
			break;
		}
	}
	

}
