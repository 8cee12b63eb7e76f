/*
 * Lets the user edit the trigger condition of one program entry: which input or output of a chosen
 * device is watched (source type and index), and which state (action) fires it. The entry arrives
 * as an intent extra. Tapping the condition row opens a device picker under request code 61; the
 * entry it returns replaces the current one, and populateSpinners then refreshView rebuild the two
 * spinners for that device type. The device spinner's position decides, through
 * itemSelectedListener, which action labels are offered. Confirming maps both spinner positions
 * back into the entry and returns it as PROG_UNITONE.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.CameraSlotStore;
import com.box.satrizon.iotshomeplus.utility.CameraSlotStore.SlotItem;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.DialogManager.TimeoutListener;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection.SessionData;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.NetClient.ConnectListener;
import app.device.NetClient.RecvListener;
import app.util.AppLogger;

public class ActivityUserIotProgramSettingCondition extends Activity {
	/**
	 * Session passed in as NODE. When present it turns on the network connection in onResume, and
	 * it is forwarded to the device picker.
	 */
	SessionData node;
	/**
	 * Program list received as PROG_LIST; it is only forwarded to the device picker.
	 */
	private CameraSlotStore progList;
	/**
	 * Entry being edited: key.key is the chosen device record and info.condition holds the stored
	 * source and action. When key or info is null, refreshView and populateSpinners show the
	 * no-device state.
	 */
	private SlotItem progUnit;
    ImageView conditionIcon;
    TextView conditionName;
    Spinner deviceSpinner, actionSpinner;

	/**
	 * Set true by the first onResume and cleared by onActivityResult. A second onResume with the
	 * flag still set means the screen came back without a child result.
	 */
	private boolean resumed;
	private int lastOrientation = -1;
	private DeviceIconLoader iconHelper;
	private DialogManager messageDialog;
	private Receive_Foreground foregroundReceiver;
	
	/**
	 * Label lists for the two spinners. Several are rebuilt in populateSpinners with the device's
	 * own names. onOffAdapter and triggerAdapter each have two entries, so action position 0 or 1
	 * maps directly to the stored action.
	 */
	ArrayAdapter<String> unknownAdapter, switchAdapter, sensorAdapter, pressureAdapter, doorAdapter, fiveSwitchAdapter, sensorSwitchAdapter, onOffAdapter, triggerAdapter;
	
	/**
	 * Both network callback sets are empty, so data and failures from the connection opened in
	 * onResume are ignored.
	 */
	RecvListener recvListener = new RecvListener() {
		@Override
		public void onLargeDataRecv(String data, int factID, byte[] context) {
		}
		
		@Override
		public void onRecv(byte[] message, SessionData session, int factID, int msgType) {
			
		}
	};
	
	ConnectListener connectListener = new ConnectListener() {
		@Override
		public void onLargeDataFail(String data, int factID) {
		}
		
		@Override
		public void onConnectFail(int msgType, SessionData session, int factID) {
		}
		
		@Override
		public void onConnectComplete(SessionData session, int factID) {
		}
	};
	
	/**
	 * On a timeout, replaces whatever dialog is open with a timeout message. Its one button, via
	 * cancelListener, ends the screen with RESULT_CANCELED.
	 */
	private TimeoutListener timeoutListener = new TimeoutListener() {
		public void onTimeout() {
			messageDialog.dismiss();
			messageDialog.setPositiveListener(cancelListener);
			messageDialog.setNegativeListener(null);
			messageDialog.setNeutralListener(null);
			messageDialog.show(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_iotprogram_setting_condition);
		AppLogger.logInfo("ActivityUserIotProgramSettingCondition", "onCreate");
		// All three extras are optional; only a missing entry is replaced, by an empty SlotItem.
		node = (SessionData) getIntent().getSerializableExtra("NODE");
		progList = (CameraSlotStore) getIntent().getSerializableExtra("PROG_LIST");
		progUnit = (SlotItem) getIntent().getSerializableExtra("PROG_UNIT_ONE");
		if(progUnit == null)
			progUnit = new SlotItem();
		resumed = false;
		iconHelper = new DeviceIconLoader();
		messageDialog = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this);
		
		conditionIcon = (ImageView) findViewById(R.id.imgConditionIcon_user_iotprogram_setting_condition);
		conditionName = (TextView) findViewById(R.id.txtConditionName_user_iotprogram_setting_condition);
		deviceSpinner = (Spinner) findViewById(R.id.spinCondDevice_user_iotprogram_setting_condition);
		actionSpinner = (Spinner) findViewById(R.id.spinCondAct_user_iotprogram_setting_condition);		
		LinearLayout conditionLayout = (LinearLayout) findViewById(R.id.llayoutCondition_user_iotprogram_setting_condition);
		ImageView backIcon = (ImageView) findViewById(R.id.imgBack_user_iotprogram_setting_condition);
		ImageView homeIcon = (ImageView) findViewById(R.id.imgHome_user_iotprogram_setting_condition);
		ImageView setupIcon = (ImageView) findViewById(R.id.imgSetup_user_iotprogram_setting_condition);
		
		// The home icon is hidden and the setup icon becomes the confirm button.
		homeIcon.setVisibility(View.INVISIBLE);
		setupIcon.setImageResource(R.drawable.img_sure);
		
		unknownAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"未知"});
        switchAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"開關1"});
        sensorAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"感應器1","感應器2","門感應器","開關1","開關2","停","上","下"});
        pressureAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"壓感應器","門感應器","開關1","停","上","下"});
        doorAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"門感應器","停","上","下"});
        fiveSwitchAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"開關1","開關2","開關3","開關4","開關5"});
        sensorSwitchAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"感應器1","感應器2","感應器3","開關1","開關2","開關3","開關4","開關5"});
        onOffAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"關閉","開啟"});
        triggerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"解除","觸發"});
        
        unknownAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        switchAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sensorAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        pressureAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        doorAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        fiveSwitchAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sensorSwitchAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        onOffAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        triggerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        
		// Both spinners start on the placeholder list until populateSpinners knows the device
		// type.
		deviceSpinner.setAdapter(unknownAdapter);
		deviceSpinner.setOnItemSelectedListener(itemSelectedListener);
		
		actionSpinner.setAdapter(unknownAdapter);
		
		// Order matters: populateSpinners resets the device spinner to position 0, and refreshView
		// then moves it to the stored source.
		populateSpinners();
		refreshView();
		
		setupIcon.setClickable(true);
		setupIcon.setOnClickListener(clickListener);
		backIcon.setClickable(true);
		backIcon.setOnClickListener(clickListener);
		conditionLayout.setClickable(true);
		conditionLayout.setOnClickListener(clickListener);
		
		return;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The orientation is only recorded; no layout is rebuilt here.
		if(lastOrientation != newConfig.orientation)
			lastOrientation = newConfig.orientation;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Codes of -77 or lower, the same value onResume sets, are passed up unchanged so each
		// screen in the chain finishes in turn.
		if(resultCode <= -77) {
			setResult(resultCode);
			finish();
		}
		else {
			// Cleared before onResume runs, so returning from a child with a result does not close
			// this screen.
			resumed = false;
			// 61 is the request code used when the device picker is opened from the condition row.
			if(requestCode == 61) {
				if(resultCode == RESULT_OK && data != null) {
					SlotItem conditionUnit = (SlotItem) data.getSerializableExtra("PROG_UNITONE");
					if(conditionUnit != null) {
						progUnit = conditionUnit;
						// The chosen device's identity is written into the condition before
						// the spinners are rebuilt for it.
						progUnit.key.key.storeStamp(progUnit.info.condition.device);
						populateSpinners();
						refreshView();
					}
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Coming back here without a result from a child screen closes this one as well
		if(resumed == true) {
			setResult(-77);
			finish();
			return;
		}
		
		resumed = true;
		
		// Only with a session: registers the foreground receiver and opens a client connection
		// with a new SessionData and id 0. onPause undoes both under the same check.
		if(node != null) {
			foregroundReceiver.register();
			SessionData sessionData = new SessionData();
			NetClient.getInstance().connect(getApplicationContext(), sessionData, 0, recvListener, connectListener);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(node != null) {
			NetClient.getInstance().disconnect();
			foregroundReceiver.unregister();
		}
		// The dialog and icon cache are released on every pause, not only on destroy.
		messageDialog.release();
		iconHelper.clearCache();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the icon cache again and also calls releaseBitmap, which onPause does not.
		iconHelper.clearCache();
		iconHelper.releaseBitmap();
	}
	
	/**
	 * Shows the chosen device's icon and name, using the device type name when the stored name is
	 * empty, then sets both spinners from the stored condition. The action is folded to 0 or 1, so
	 * any positive action selects the second label.
	 */
	private void refreshView(){
		if(progUnit.info == null){
			conditionIcon.setImageResource(R.drawable.img_select_icon00);
			conditionName.setText("未選定裝置");
			return;
		}
		
		if(progUnit.key != null)
			iconHelper.loadIcon(this, conditionIcon, progUnit.key.key);
		else
			conditionIcon.setImageResource(R.drawable.img_select_icon00);
		
		if(progUnit.key != null){
			String defaultName = progUnit.key.key.name;
			if(defaultName.equals(""))
				defaultName = DeviceLabels.getDeviceTypeName(getApplicationContext(), progUnit.key.key.deviceTypeCode);
			conditionName.setText(defaultName);
		}else
			conditionName.setText("未選定裝置");
		
		int action = progUnit.info.condition.action > 0 ? 1 : 0;
		actionSpinner.setSelection(action);
		
		if(progUnit.key == null)
			return;
		
		// Reverse of the confirm mapping, where sourceType 1 marks entries listed after the
		// sensors. For 15, 302 and 306 the first three positions are sensors, so type 1 with index
		// 2 selects position 5.
		switch (progUnit.key.key.deviceTypeCode) {
		case 15:
			if(progUnit.info.condition.sourceType == 1)
				deviceSpinner.setSelection(progUnit.info.condition.sourceIndex + 3);
			else
				deviceSpinner.setSelection(progUnit.info.condition.sourceIndex);
			break;
		case 301:
		case 303:
		case 304:
			deviceSpinner.setSelection(0);
			break;
		case 302:
			if(progUnit.info.condition.sourceType == 1){
				short index = progUnit.info.condition.sourceIndex;
				deviceSpinner.setSelection(index + 3);
			}else{
				byte index = progUnit.info.condition.sourceIndex;
				deviceSpinner.setSelection(index);
			}
			break;
		// For 305, outputs were stored as position + 1, so index 2 maps back to position 1. Type 0
		// always selects the door sensor at position 0.
		case 305:
			int mock = (progUnit.info.condition.sourceType == 1) ? (progUnit.info.condition.sourceIndex - 1) : 0;
			deviceSpinner.setSelection(mock);
			break;
		case 306:
			if(progUnit.info.condition.sourceType == 1){
				short tel = progUnit.info.condition.sourceIndex;
				deviceSpinner.setSelection(tel + 3);
			}else{
				byte toe = progUnit.info.condition.sourceIndex;
				deviceSpinner.setSelection(toe);
			}
			break;
		// For 307 the stored index is used directly as the position.
		case 307:
			short pos = progUnit.info.condition.sourceIndex;
			deviceSpinner.setSelection(pos);
			break;
		// For 308, type 1 index 0 is the switch at position 2. Higher indexes are stop, up and
		// down, stored as position - 1, so index 2 gives position 3.
		case 308:
			if(progUnit.info.condition.sourceType == 1){
				byte pos_r = progUnit.info.condition.sourceIndex;
				if(pos_r == 0)
					deviceSpinner.setSelection(pos_r + 2);
				else
					deviceSpinner.setSelection(pos_r + 1);
			}else{
				// sensors are stored one-based (1 = pressure, 2 = door)
				short pos_f = progUnit.info.condition.sourceIndex;
				deviceSpinner.setSelection(pos_f > 0 ? pos_f - 1 : 0);
			}
			break;
		}
	}
	
	/**
	 * Picks the device list for the device type, using names stored on the device record when they
	 * are non-empty and built-in labels otherwise. Unknown types keep the adapter already set.
	 */
	private void populateSpinners() {
		if(progUnit.key == null) {
			deviceSpinner.setAdapter(unknownAdapter);
			return;
		}
		
		DeviceRecord de = progUnit.key.key;
		String sensor1Name = "感應器1", sensor2Name = "感應器2", sensor3Name= "感應器3", doorSensorName = "門感應器", pressureSensorName = "壓感應器";
		String switch1Name = "開關1", switch2Name = "開關2", switch3Name= "開關3", switch4Name = "開關4", switch5Name = "開關5";
		String stopName = "停", upName = "上", downName = "下";
		
		switch (de.deviceTypeCode) {
		case 15:
		case 307:
			if(!de.calibration.sensor1Name.equals(""))
				sensor1Name = de.calibration.sensor1Name;
			if(!de.calibration.sensor2Name.equals(""))
				sensor2Name = de.calibration.sensor2Name;
			if(!de.calibration.sensor3Name.equals(""))
				sensor3Name = de.calibration.sensor3Name;
			if(!de.calibration.relay1Name.equals(""))
				switch1Name = de.calibration.relay1Name;
			if(!de.calibration.relay2Name.equals(""))
				switch2Name = de.calibration.relay2Name;
			if(!de.calibration.relay3Name.equals(""))
				switch3Name = de.calibration.relay3Name;
			if(!de.calibration.relay4Name.equals(""))
				switch4Name = de.calibration.relay4Name;
			if(!de.calibration.relay5Name.equals(""))
				switch5Name = de.calibration.relay5Name;
			sensorSwitchAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{sensor1Name,sensor2Name,sensor3Name,switch1Name,switch2Name,switch3Name,switch4Name,switch5Name});
			deviceSpinner.setAdapter(sensorSwitchAdapter);
			break;
		case 301:
			String s1 = "開關1";
			if(!de.auxiliaryInfo.switchName.equals(""))
				s1 = de.auxiliaryInfo.switchName;
			switchAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{s1});
			deviceSpinner.setAdapter(switchAdapter);
			break;
		case 302:
			if(!de.doorInfo.sensor1Name.equals(""))
				sensor1Name = de.doorInfo.sensor1Name;
			if(!de.doorInfo.sensor2Name.equals(""))
				sensor2Name = de.doorInfo.sensor2Name;
			doorSensorName = "門感應器";
			if(!de.doorInfo.relay1Name.equals(""))
				switch1Name = de.doorInfo.relay1Name;
			if(!de.doorInfo.relay1Name.equals(""))
				switch2Name = de.doorInfo.relay1Name;
			sensorAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{sensor1Name,sensor2Name,doorSensorName,switch1Name,switch2Name,stopName,upName,downName});
			deviceSpinner.setAdapter(sensorAdapter);
			break;
		case 308:
			String s2 = "開關1";
			if(!de.doorInfo.relay1Name.equals(""))
				s2 = de.doorInfo.relay1Name;
			pressureAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{pressureSensorName, doorSensorName, s2, stopName, upName, downName});
			deviceSpinner.setAdapter(pressureAdapter);
			break;
		case 303:
		case 304:
			String s3 = "開關1";
			switchAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{s3});
			deviceSpinner.setAdapter(switchAdapter);
			break;
		case 305:
			deviceSpinner.setAdapter(doorAdapter);
			break;
		case 306:
			if(!de.channelConfig.sensor1Name.equals(""))
				sensor1Name = de.channelConfig.sensor1Name;
			if(!de.channelConfig.sensor2Name.equals(""))
				sensor2Name = de.channelConfig.sensor2Name;
			if(!de.channelConfig.sensor3Name.equals(""))
				sensor3Name = de.channelConfig.sensor3Name;
			if(!de.channelConfig.relay1Name.equals(""))
				switch1Name = de.channelConfig.relay1Name;
			if(!de.channelConfig.relay2Name.equals(""))
				switch2Name = de.channelConfig.relay2Name;
			if(!de.channelConfig.relay3Name.equals(""))
				switch3Name = de.channelConfig.relay3Name;
			if(!de.channelConfig.relay4Name.equals(""))
				switch4Name = de.channelConfig.relay4Name;
			if(!de.channelConfig.relay5Name.equals(""))
				switch5Name = de.channelConfig.relay5Name;
			sensorSwitchAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{sensor1Name,sensor2Name,sensor3Name,switch1Name,switch2Name,switch3Name,switch4Name,switch5Name});
			deviceSpinner.setAdapter(sensorSwitchAdapter);
			break;
		default:
			break;
		}
		
		// Resetting to position 0 and calling the listener directly sets the matching action
		// adapter at once, rather than waiting for the spinner to report a selection. The call
		// passes actionSpinner as the view, and the listener ignores both parent and view.
		deviceSpinner.setSelection(0);
		itemSelectedListener.onItemSelected(null, actionSpinner, 0, actionSpinner.getId());
	}
	
	/**
	 * Ends with RESULT_CANCELED; it serves as the button of the timeout dialog.
	 */
	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			setResult(RESULT_CANCELED);
			finish();
		}			
	};
	
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    };
    
    /**
     * Chooses the action labels for the selected source: switch-type entries get onOffAdapter and
     * sensors get triggerAdapter. The boundary is position 3 for 15, 302 and 306 (three sensors
     * first) and position 2 for 308 (pressure and door sensors first). 305 always uses trigger
     * labels; 301, 303, 304 and 307 always use on/off. The stored action is re-applied after each
     * adapter swap.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if(progUnit.key == null) 
				return;
			
			switch (progUnit.key.key.deviceTypeCode) {
			case 15:
			case 302:
				if(position >= 3)
					actionSpinner.setAdapter(onOffAdapter);
				else
					actionSpinner.setAdapter(triggerAdapter);
				int action = progUnit.info.condition.action > 0 ? 1 : 0;
				actionSpinner.setSelection(action);
				break;
			case 301:
			case 303:
			case 304:
			case 307:
				actionSpinner.setAdapter(onOffAdapter);
				action = progUnit.info.condition.action > 0 ? 1 : 0;
				actionSpinner.setSelection(action);
				break;
			case 308:
				if(position >= 2)
					actionSpinner.setAdapter(onOffAdapter);
				else
					actionSpinner.setAdapter(triggerAdapter);
				action = progUnit.info.condition.action > 0 ? 1 : 0;
				actionSpinner.setSelection(action);
				break;
			case 305:
				actionSpinner.setAdapter(triggerAdapter);
				action = progUnit.info.condition.action > 0 ? 1 : 0;
				actionSpinner.setSelection(action);
				break;
			case 306:
				if(position >= 3)
					actionSpinner.setAdapter(onOffAdapter);
				else
					actionSpinner.setAdapter(triggerAdapter);
				action = progUnit.info.condition.action > 0 ? 1 : 0;
				actionSpinner.setSelection(action);
				break;
			// Unknown types keep the current action adapter and only restore the stored action.
			default:
				action = progUnit.info.condition.action > 0 ? 1 : 0;
				actionSpinner.setSelection(action);
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch(id) {
			case R.id.imgSetup_user_iotprogram_setting_condition:
				// Needs both a device and a condition; otherwise a short toast is shown and the
				// screen stays open.
				if(progUnit.key == null || progUnit.info == null) {
					Toast.makeText(getApplicationContext(), "請先選定目標", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The action is the action spinner position, 0 or 1 for both two-entry lists.
				int action = actionSpinner.getSelectedItemPosition();
				progUnit.info.condition.action = (short)action;
				int selectDevIndex = 0;
				
				// Maps the device spinner position to sourceType 0 (sensor) or 1 (later entries)
				// plus an index, the reverse of refreshView. Example for 15, 302 and 306: position
				// 4 gives type 1, index 1, and position 2 gives type 0, index 2.
				switch (progUnit.key.key.deviceTypeCode) {
				case 15:
				case 302:
				case 306:
					selectDevIndex = deviceSpinner.getSelectedItemPosition();
					if(selectDevIndex >= 3){
						progUnit.info.condition.sourceType = 1;
						progUnit.info.condition.sourceIndex = (byte) (selectDevIndex-3);
					}else{
						progUnit.info.condition.sourceType = 0;
						progUnit.info.condition.sourceIndex = (byte) selectDevIndex;
					}
					break;
				case 301:
				case 303:
				case 304:
					// These types list one switch, so the source is fixed at type 1, index 0.
					progUnit.info.condition.sourceType = 1;
					progUnit.info.condition.sourceIndex = 0;
					break;
				// For 305, the door sensor at position 0 is stored as type 0, index 2. Stop, up
				// and down (positions 1 to 3) become type 1 with indexes 2 to 4.
				case 305:
					selectDevIndex = deviceSpinner.getSelectedItemPosition();
					if(selectDevIndex >= 1){
						progUnit.info.condition.sourceType = 1;
						progUnit.info.condition.sourceIndex = (byte) (selectDevIndex+1);
					}else{
						progUnit.info.condition.sourceType = 0;
						progUnit.info.condition.sourceIndex = 2;
					}
					break;
				case 307:
					selectDevIndex = deviceSpinner.getSelectedItemPosition();
					progUnit.info.condition.sourceType = 1;
					progUnit.info.condition.sourceIndex = (byte) selectDevIndex;
					break;
				// For 308, the pressure and door sensors (positions 0 and 1) become type 0 with
				// indexes 1 and 2. The switch at position 2 becomes type 1, index 0. Stop, up and
				// down at positions 3 to 5 become type 1 with indexes 2 to 4.
				case 308:
					selectDevIndex = deviceSpinner.getSelectedItemPosition();
					if(selectDevIndex > 2){
						progUnit.info.condition.sourceType = 1;
						progUnit.info.condition.sourceIndex = (byte) (selectDevIndex-1);
					}else if(selectDevIndex == 2){
						progUnit.info.condition.sourceType = 1;
						progUnit.info.condition.sourceIndex = 0;
					}else{
						progUnit.info.condition.sourceType = 0;
						progUnit.info.condition.sourceIndex = (byte) (selectDevIndex+1);
					}
					break;
				// Other types keep their stored source; only the action is updated.
				default:
					break;
				}
				
				// The edited entry goes back under PROG_UNITONE, the same key read from the device
				// picker's result.
				Intent back = new Intent();
				back.putExtra("PROG_UNITONE", progUnit);
				setResult(RESULT_OK, back);
				finish();
				return;
			case R.id.imgBack_user_iotprogram_setting_condition:
				// Back goes through onBackPressed without setting a result here.
				onBackPressed();
				return;
			case R.id.llayoutCondition_user_iotprogram_setting_condition:
				// Opens the device picker with the same session and list; its result arrives in
				// onActivityResult under request 61.
				Intent intent = new Intent(ActivityUserIotProgramSettingCondition.this, ActivityUserIotProgramSettingSelectDevice.class);
				intent.putExtra("NODE", node);
				intent.putExtra("PROG_LIST", progList);
				startActivityForResult(intent, 61);
				return;
			default:
				return;
			}
		}
	};
	
	/**
	 * Message 0 dismisses the current dialog; other codes are ignored.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				messageDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		
	}
}
