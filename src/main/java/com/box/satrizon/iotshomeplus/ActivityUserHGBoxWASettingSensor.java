/*
 * Edits one accessory of a gateway device and sends the result back to it. onCreate reads the
 * device, the accessory index (negative for a new accessory) and up to four camera records from
 * the intent. It picks the accessory array by device type code and shows, hides or locks rows by
 * accessory type, lock flag and user mode; loadFields then fills the widgets. A save (back key
 * with a confirm dialog for an existing accessory, the sure button for a new one) copies the
 * widgets into accessory and starts workerRunnable. The worker sends a set-accessory frame, then
 * optional lock batches and end frames, and recvListener moves it on as acks arrive. On the last
 * ack the device, accessory and index go back with RESULT_OK.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.EditTextByteLength;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The view fields are bound once in onCreate and touched only from the UI thread. workerMode,
 * sendStep, sendCount, batchNo and replyAwaited are shared between the worker thread and
 * recvListener.
 */
public class ActivityUserHGBoxWASettingSensor  extends Activity
{
    // 主要layout
	ImageView historyImage;											// 歷史資料按鈕
	EditTextByteLength nameEdit;									// 名稱編輯
	LinearLayout ncnoLayout;										// 常開常閉layout
	ToggleButton ncnoToggle;										// 常開常閉toggle按鈕
	LinearLayout devTypeLayout;										// 裝置類型layout
	Spinner devTypeSpinner;											// 裝置類型spinner
	LinearLayout camLayout;											// 攝影機layout
	Spinner camSpinner;												// 攝影機spinner
	LinearLayout ctrlerLayout;										// 透傳顯示layout
	TextView ctrlerText;											// 透傳狀態顯示
	Button disasterButton;											// 防災按鈕
	LinearLayout disableLayout;										// 禁用layout
	ToggleButton disableToggle;										// 禁用toggle按鈕
	LinearLayout preventionLayout;									// 防災layout
	ToggleButton preventionToggle;									// 防災toggle按鈕
	LinearLayout onlineLayout;										// 通訊狀態layout
	TextView onlineText;											// 通訊狀態顯示
	LinearLayout tamperLayout;										// 防拆狀態layout
	TextView tamperText;											// 防拆狀態顯示
	LinearLayout triggerLayout;										// 觸發狀態layout
	TextView triggerText;											// 觸發狀態顯示
	LinearLayout batteryLayout;										// 電池狀態layout
	TextView batteryText;											// 電池狀態顯示

	// 專用dialog
	private DialogHelper dialogHelper;

	// 透傳狀態
	private boolean ctrlerMode = false;

	// 螢幕旋轉
	private int lastOrientation = -1;
	
	// 初始化及執行的變數
	private boolean changed;										// 資料變動
	/**
	 * Set for device type codes 335, 336, 337 and 350. It makes refreshCtrlerText use the rs label
	 * set instead of the hg one.
	 */
	private boolean specialDevice;									// 特殊設備
	/**
	 * True only for an existing accessory (deviceNo >= 0) of type 1. Saves in this mode write ncno
	 * and keep type; other saves write type and keep ncno.
	 */
	private boolean remoteMode;
	/**
	 * The first onResume sets this, and onActivityResult clears it. So coming back from a child
	 * started for a result keeps the screen, while any other second onResume finishes it with -77.
	 */
	private boolean resumed;
	
	// 防災狀態
	private int preventionState;									// -1:不支援 / 0:無變動 / 16:開啟 / 128:關閉
		
	/**
	 * Views are set up only after accessory is resolved, because the visibility rules read
	 * accessory.type, lockFlag and preventBits. loadFields runs only after camCount is known,
	 * because it selects camCount - 1 for an unmatched camera.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_hgboxwa_setting_sensor);
		
    	// 取得物件
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        // A kind of 0 means no connection. sendDisaster and sendCommand then return at once,
        // onResume and onPause skip connect and disconnect, and onBackPressed just goes back.
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // A negative index, as with the default -1, marks a new accessory taken from ADD_ACC.
        deviceNo = getIntent().getIntExtra("DEVICE_NO", -1);
        addedAccessory = (NetMessage.AccessoryInfo) getIntent().getSerializableExtra("ADD_ACC");

    	// Up to four camera records arrive as DEV_CAM_0 to DEV_CAM_3. Gaps are dropped, so cameras
    	// is dense and spinner position i+1 always means cameras[i]. cameras stays null when none
    	// are given.
    	int foundCount = 0;
    	DeviceRecord[] camExtras = new DeviceRecord[4];
    	for(int i = 0 ;i < 4; i++)
    	{
    		camExtras[i] = (DeviceRecord) getIntent().getSerializableExtra("DEV_CAM_" + Integer.toString(i));
    		if(camExtras[i] != null)
    			foundCount++;
    	}
    	if(foundCount>0)
    	{
    		cameras = new DeviceRecord[foundCount];
    		int count = 0;
    		for (int i=0; i<4; i++)
    		{
    			if(camExtras[i] != null)
    			{
    				cameras[count] = camExtras[i];
    				count++;
    			}
    		}
    	}
    	
    	// 取得配件列表
    	if(device == null)
    		device = new DeviceRecord((short) 310);
		// Codes 335 to 337 and 350 keep their accessory list in doorInfo.accessories; all other
		// codes use wirelessBoxInfo.accessories.
		switch(device.deviceTypeCode)
		{
		case 335:
    	case 336:
    	case 337:
    		accessories = device.doorInfo.accessories;
    		break;
		case 350:
			accessories = device.doorInfo.accessories;
			break;
    	default:
    		accessories = device.wirelessBoxInfo.accessories;
    		break;
		}
    	
    	// A new accessory is taken from ADD_ACC, or is a blank record when that extra is missing,
    	// and starts with no camera. An existing one is read straight from accessories[deviceNo],
    	// so the index must be in range and the slot must not be null, since camId is read from it
    	// at once.
    	if(deviceNo < 0)
    	{
    		accessory = addedAccessory;
    		if(accessory == null)
    		{
    			accessory = new NetMessage.AccessoryInfo();
    		}
    		camId = 0;
    	}
    	else
    	{
    		accessory = accessories[deviceNo];
    		camId = accessory.camId;
    	}
    	
    	// Kept so that onBackPressed can tell whether the ctrler screen changed ctrlMode.
    	// onActivityResult writes the new mode into accessory right away.
    	originalCtrlMode = accessory.ctrlMode;
    	
    	// 指定物件
    	historyImage = (ImageView) findViewById(R.id.imgHistory_user_hgboxwa_setting_sensor);
        nameEdit = (EditTextByteLength) findViewById(R.id.editName_user_hgboxwa_setting_sensor);
        ncnoLayout = (LinearLayout) findViewById(R.id.llayoutNCNO_user_hgboxwa_setting_sensor);
        ncnoToggle = (ToggleButton) findViewById(R.id.togglebtnNCNO_user_hgboxwa_setting_sensor);
        devTypeLayout = (LinearLayout) findViewById(R.id.llayoutDevType_user_hgboxwa_setting_sensor);
        devTypeSpinner = (Spinner) findViewById(R.id.spinDevType_user_hgboxwa_setting_sensor);
        camLayout = (LinearLayout) findViewById(R.id.llayoutJCamera_user_hgboxwa_setting_sensor);
        camSpinner = (Spinner) findViewById(R.id.spinJCamera_user_hgboxwa_setting_sensor);
        ctrlerLayout = (LinearLayout) findViewById(R.id.llayoutCtrlerType_user_hgboxwa_setting_sensor);
        ctrlerText = (TextView) findViewById(R.id.txtCtrlerType_user_hgboxwa_setting_sensor);
        disasterButton = (Button) findViewById(R.id.btnDisaster_user_hgboxwa_setting_sensor);
        disableLayout = (LinearLayout) findViewById(R.id.llayoutDisable_user_hgboxwa_setting_sensor);
        disableToggle = (ToggleButton) findViewById(R.id.tbtnDisable_user_hgboxwa_setting_sensor);
        preventionLayout = (LinearLayout) findViewById(R.id.llayoutPrevention_user_hgboxwa_setting_sensor);
        preventionToggle = (ToggleButton) findViewById(R.id.tbtnPrevention_user_hgboxwa_setting_sensor);
        onlineLayout = (LinearLayout) findViewById(R.id.llayoutOnline_user_hgboxwa_setting_sensor);
        onlineText = (TextView) findViewById(R.id.txtOnline_user_hgboxwa_setting_sensor);
        tamperLayout = (LinearLayout) findViewById(R.id.llayoutTamper_user_hgboxwa_setting_sensor);
        tamperText = (TextView) findViewById(R.id.txtTamper_user_hgboxwa_setting_sensor);
        triggerLayout = (LinearLayout) findViewById(R.id.llayoutTrigger_user_hgboxwa_setting_sensor);
        triggerText = (TextView) findViewById(R.id.txtTrigger_user_hgboxwa_setting_sensor);
        batteryLayout = (LinearLayout) findViewById(R.id.llayoutBattery_user_hgboxwa_setting_sensor);
        batteryText = (TextView) findViewById(R.id.txtBattery_user_hgboxwa_setting_sensor);
        
        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_hgboxwa_setting_sensor);
        ImageView sureButton = (ImageView) findViewById(R.id.imgSure_user_hgboxwa_setting_sensor);

        // Names are later stored with Arrays.copyOf to 32 bytes, which pads shorter byte arrays
        // with zeros and cuts longer ones.
        nameEdit.setMaxByteLength(31);

		if(device.deviceTypeCode == 318)
			camLayout.setVisibility(View.GONE);
		if(device.deviceTypeCode == 351)
		{
			camLayout.setVisibility(View.GONE);
			historyImage.setVisibility(View.GONE);
		}

		boolean enabled;
    	// The prevention row stays visible when nearby access is on, when the device code is 310,
    	// 320 or 341, or when the accessory type is 9. Otherwise preventionState -1 makes every
    	// save ignore the prevention toggle.
    	if(ApplicationIOTNoGroup.getInstance().nearbyEnabled || device.deviceTypeCode == 310 || device.deviceTypeCode == 320 || device.deviceTypeCode == 341)
    		enabled = true;
    	else
    		enabled = false;
    	
    	if(accessory.type == 9)
    		enabled = true;
        if(!enabled)
        {
        	preventionLayout.setVisibility(View.GONE);
        	preventionState = -1;
        }
        
        // Types 5, 15, 6, 7, 8 and 11 always get a working disaster button and no prevention row,
        // and a lock flag greys out only the disable toggle. Other types show the disaster row
        // only when bit 0x10 of preventBits is set, and a lock flag greys out the prevention,
        // disable and NC/NO toggles.
        switch(accessory.type)
        {
        case 5:
        case 15:
        case 6:
        case 7:
        case 8:
        case 11:
        	disasterButton.setOnClickListener(clickListener);
        	preventionLayout.setVisibility(View.GONE);
        	preventionState = -1;
        	if(accessory.lockFlag != 0)
        	{
            	disableLayout.setAlpha(0.6F);
            	disableToggle.setEnabled(false);
        	}
            break;
        default:
        	// Type 12 drops the prevention, tamper and battery rows whatever else applies below.
        	if(accessory.type == 12)
        	{
        		preventionLayout.setVisibility(View.GONE);
        		tamperLayout.setVisibility(View.GONE);
        		batteryLayout.setVisibility(View.GONE);
        	}
        	if((accessory.preventBits & 0x10) != 0)
        		disasterButton.setOnClickListener(clickListener);
        	else
        	{
        		LinearLayout layout = (LinearLayout) findViewById(R.id.llayoutDisaster_user_hgboxwa_setting_sensor);
        		layout.setVisibility(View.GONE);
        	}
	    	if(accessory.lockFlag != 0)
	    	{
	        	preventionLayout.setAlpha(0.6F);
	        	preventionToggle.setEnabled(false);
	            disableLayout.setAlpha(0.6F);
	        	disableToggle.setEnabled(false);
	        	ncnoLayout.setAlpha(0.6F);
	        	ncnoToggle.setEnabled(false);
	    	}
        	break;
        }
        
        // The close listener finishes with -77. onBackPressed swaps in the confirm and cancel
        // listeners, and timeoutListener puts the close listener back.
        dialogHelper = new DialogHelper(this);
        dialogHelper.setNegativeListener(closeListener);
        foregroundReceiver = new Receive_Foreground(this, device);
		settingsStore = new SettingsStore(getApplicationContext());

        // Spinner positions 0 to 11 stand for type codes 3, 4, 5, 6, 7, 8, 11, 9, 12, 13, 14 and
        // 15. loadFields and both save paths keep this same table in each direction; for example
        // type 11 is shown at position 6, and position 6 is saved as 11.
        ArrayAdapter<String> devTypeAdatper = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[] {
				getString(R.string.act_user_hgboxwa_acc_doorcontact),
				getString(R.string.act_user_hgboxwa_acc_motionsensor),
				getString(R.string.act_user_hgboxwa_acc_smokedetector),
				getString(R.string.act_user_hgboxwa_acc_gasdetector),
				getString(R.string.act_user_hgboxwa_acc_remotecontroller),
				getString(R.string.act_user_hgboxwa_acc_emergencybutton),
				getString(R.string.act_user_hgboxwa_acc_waterdetector),
				getString(R.string.act_user_hgboxwa_acc_universaldetector),
				getString(R.string.act_user_hgboxwa_acc_doorbell),
				getString(R.string.act_user_hgboxwa_acc_rollershutterdetector),
				getString(R.string.act_user_hgboxwa_acc_glassbreakdetector),
				getString(R.string.act_user_hgboxwa_acc_smokedetectorII)});
        devTypeAdatper.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        devTypeSpinner.setAdapter(devTypeAdatper);
        
        // The list is "-" at position 0, then one entry per camera, then a no-target entry only
        // when the stored camId matches no camera. For example, two cameras and an unmatched camId
        // give four entries, and camCount becomes 4.
        ArrayList<String> spinnerDevice = new ArrayList<String>();
        spinnerDevice.add("-");
    	if(cameras != null)
    	{
    		for(int i=0; i<cameras.length; i++)
    		{
    			if(cameras[i] != null)
    				spinnerDevice.add(cameras[i].name);
    		}
    	}
    	
    	if(accessory.camId != 0)
    	{
        	boolean bFind = false;
        	if(cameras != null)
        	{
	    		for(int i=0; i<cameras.length; i++)
	    		{
	    			if(cameras[i].macAddress == accessory.camId)
	    			{
	    				camSpinner.setSelection(i + 1);
	    				bFind = true;
	    				break;
	    			}
	    		}
	    		if(!bFind)
	    			spinnerDevice.add(getString(R.string.act_user_homeguardbox_setting_sensor_jumpcam_notarget));
        	}
        	else
        		spinnerDevice.add(getString(R.string.act_user_homeguardbox_setting_sensor_jumpcam_notarget));
    	}
    	
    	// When the no-target entry is present, it is always last, at camCount - 1, which is where
    	// loadFields points an unmatched camId.
    	camCount = spinnerDevice.size();
    	String[] pclistString = new String[camCount];
    	for(int i=0;i<camCount;i++)
    		pclistString[i] = spinnerDevice.get(i);
    	ArrayAdapter<String> camAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, pclistString);
    	camAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    	camSpinner.setAdapter(camAdapter);
    	
    	remoteMode = false;
		if(device != null)
		{
			if (deviceNo >= 0 && accessory.type == 1)
				remoteMode = true;
		}

		// A new accessory has no live status to show unless nearby access is on, so the online,
		// tamper, trigger and battery rows are hidden.
		if((!ApplicationIOTNoGroup.getInstance().nearbyEnabled) && (deviceNo < 0))
		{
	    	onlineLayout.setVisibility(View.GONE);
	    	tamperLayout.setVisibility(View.GONE);
	    	triggerLayout.setVisibility(View.GONE);
	    	batteryLayout.setVisibility(View.GONE);
		}
				
		// Remote mode hides the type, status and history rows. Otherwise types 8 and 7 hide the
		// online, tamper and battery rows and keep the type spinner editable. Every other type
		// hides NC/NO and disables the type spinner, so its type is saved unchanged.
		if(remoteMode)
		{
	    	devTypeLayout.setVisibility(View.GONE);
	    	onlineLayout.setVisibility(View.GONE);
	    	tamperLayout.setVisibility(View.GONE);
	    	triggerLayout.setVisibility(View.GONE);
	    	batteryLayout.setVisibility(View.GONE);
	    	historyImage.setVisibility(View.GONE);
		}
		else
		{
			int type = accessory.type;
			if((type==8) || (type==7))
			{
				onlineLayout.setVisibility(View.GONE);
		    	tamperLayout.setVisibility(View.GONE);
		    	batteryLayout.setVisibility(View.GONE);
			}
			else
			{
				ncnoLayout.setVisibility(View.GONE);
				devTypeSpinner.setEnabled(false);
			}
		}
		
		// These types never show the tamper row, even when the rules above left it visible.
		switch (accessory.type)
		{
		case 5:
		case 6:
		case 7:
		case 8:
		case 15:
			tamperLayout.setVisibility(View.GONE);
			break;
		}

		specialDevice = false;
		// Labels 1 and 2 from doorInfo.labelList fall back to "2" and "3" when they are null,
		// empty or "0". An accessory whose account id equals label 2, or label 1 on codes 336 and
		// 350, can't be renamed. Camera and prevention rows are hidden, and account id "3" also
		// hides NC/NO.
		if((device.deviceTypeCode == 335) || (device.deviceTypeCode == 336) || (device.deviceTypeCode == 337) || (device.deviceTypeCode == 350))
		{
			specialDevice = true;
			String accIdStr = NetworkUtils.bytesToString(accessory.accountBytes);
			String label1=device.doorInfo.labelList[1];
			String label2=device.doorInfo.labelList[2];
			if ((label1==null)||(label1.equals(""))||(label1.equals("0")))
				label1="2";
			if ((label2==null)||(label2.equals(""))||(label2.equals("0")))
				label2="3";
			if ((device.deviceTypeCode == 336) || (device.deviceTypeCode == 350))
			{
				if (accIdStr.equals(label1))
		    		nameEdit.setEnabled(false);
			}
			if (accIdStr.equals(label2))
	    		nameEdit.setEnabled(false);
			
			camLayout.setVisibility(View.GONE);
			preventionLayout.setVisibility(View.GONE);
			switch (accessory.type)
			{
			case 5:
			case 15:
			case 6:
			case 7:
			case 8:
			case 11:
				break;
			default:
				LinearLayout disasContainer = (LinearLayout) findViewById(R.id.llayoutDisaster_user_hgboxwa_setting_sensor);
				disasContainer.setVisibility(View.GONE);
				break;
			}
			if(accIdStr.equals("3"))
				ncnoLayout.setVisibility(View.GONE);
		}

		// 透傳模式
		if(accessory.type == 7)
		{
			ctrlerLayout.setVisibility(View.VISIBLE);
			ctrlerMode = true;
		}
    	
		loadFields();
		
		refreshHistoryIcon();
		
		// 取得使用者模式
		mode = USER_MODE_VIEW;
		// Kinds 1, 2 and 3 read the user mode from node.kind, node.flags and node.level, in that
		// order; any other kind keeps USER_MODE_VIEW. When mainActive is set, USER_MODE_B wins.
		switch (kind)
		{
		case 1:
			mode = node.kind;
			break;
		case 2:
			mode = node.flags;
			break;
		case 3:
			mode = node.level;
			break;
		}
		if (ApplicationIOTNoGroup.getInstance().mainActive)
			mode = USER_MODE_B;
        
        // Any mode other than B is read-only: name, disable, camera and prevention can't be
        // changed, and NC/NO is locked in remote mode.
        if(mode != USER_MODE_B)
    	{
        	nameEdit.setEnabled(false);
        	if(remoteMode)
        		ncnoToggle.setEnabled(false);
        	camLayout.setVisibility(View.GONE);
        	disableToggle.setEnabled(false);
    		preventionLayout.setVisibility(View.GONE);
    	}
		// Only a new accessory gets the sure button; an existing accessory is saved through
		// onBackPressed.
		if(deviceNo < 0)
			sureButton.setVisibility(View.VISIBLE);
		else
			sureButton.setVisibility(View.INVISIBLE);

        // 設定按鈕監聽事件
		backButton.setOnClickListener(clickListener);
		sureButton.setOnClickListener(clickListener);
		historyImage.setOnClickListener(clickListener);
		tamperLayout.setOnClickListener(clickListener);
		batteryLayout.setOnClickListener(clickListener);
		preventionToggle.setOnClickListener(clickListener);
		if(ctrlerMode)
			ctrlerLayout.setOnClickListener(clickListener);

	}
	
	/**
	 * settingsStore supplies the phone number in sendDisaster, so it is closed only here, when the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(settingsStore!=null)
		{
			settingsStore.close();
		}
	}

	// 檢查畫面方向
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only the last orientation is recorded; nothing in this activity reads it.
		super.onConfigurationChanged(newConfig);
		if(lastOrientation != newConfig.orientation)
			lastOrientation = newConfig.orientation;
	}
	
	/**
	 * Any save in flight is abandoned here. stopFlag ends the worker loop and the interrupt cuts
	 * its wait short. The disconnect pairs with the connect in onResume.
	 */
	@Override
	protected void onPause()
    {
		super.onPause();
		dialogHelper.dismissProgress();
		stopFlag = true;
		if(workerThread != null && workerThread.isAlive())
			workerThread.interrupt();
        if(kind != 0)
        	NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        dialogHelper.dismissAlert();
    }
	
	@Override
	protected void onResume()
    {
		// A second resume that was not preceded by onActivityResult finishes this screen with -77.
		super.onResume();
		if(resumed)
		{
			setResult(-77);
			finish();
			return;
		}
		resumed = true;
		foregroundReceiver.register();
    	if(kind != 0)
    	{
    		long[] timestamp = new long[1];
			timestamp[0] = device.macAddress;
			// Connects with the device's macAddress in a one-element array, so replies for this
			// device reach recvListener.
			NetClient.getInstance().connect(getApplicationContext(), node, kind, timestamp, recvListener, null);
    	}
		
		refreshHistoryIcon();
    }
	
	@Override
	protected void onStart()
    {
        super.onStart();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A code of -77 or lower from a child is passed up unchanged and this screen finishes too.
		// Any other result clears resumed, so the onResume that follows keeps the screen.
		if(resultCode <= -77)
		{
			setResult(resultCode);
			finish();
		}
		else
		{
			resumed = false;
			
			// 透傳模式
			if(requestCode == 44)
			{
				if((resultCode == RESULT_OK) && (data != null))
				{
					// Only the in-memory accessory changes here. The new mode reaches the device
					// on the next save, where onBackPressed compares it with originalCtrlMode.
					int ctrlMode = data.getIntExtra("CTRL_MODE", 0);
					accessory.ctrlMode = (byte) ctrlMode;
					refreshCtrlerText();
				}
			}
		}
	}
	
	/**
	 * Runs the normal back action unless a connection exists, the device is known, the user is in
	 * mode B and the accessory already exists. In that case the widget values are compared with
	 * the accessory, and on any change they are written into it and a confirm dialog decides
	 * whether to send.
	 */
	@Override
	public void onBackPressed()
	{
		if(kind == 0)
		{
	    	super.onBackPressed();
	    	return;
		}
		if(device == null)
		{
	    	super.onBackPressed();
	    	return;
		}
		if(mode != USER_MODE_B)
		{
	    	super.onBackPressed();
	    	return;
		}
		if(deviceNo < 0)
		{
	    	super.onBackPressed();
	    	return;
		}
		// Remote mode compares name, NC/NO, disable and camera; other modes compare name, type,
		// disable and camera. A ctrler mode that differs from the original also counts as a
		// change.
		changed = false;
		String newDevcieName = nameEdit.getText().toString();
		String oldDeviceName = NetworkUtils.bytesToString(accessory.nameBytes);
		// 取得常開常閉
    	byte ncno = (byte) (ncnoToggle.isChecked() ? 1 : 0);
    	
    	// 取得禁用
    	byte newDisable = (byte) (disableToggle.isChecked() ? 1 : 0);
    	
    	// 取得類型
    	int devType = 0;
    	// A position outside 0 to 11 leaves devType at 0.
    	switch(devTypeSpinner.getSelectedItemPosition())
    	{
    	case 0: // 門磁
    		devType = 3;
    		break;
    	case 1: // 紅外線
    		devType = 4;
    		break;
    	case 2: // 煙霧
    		devType = 5;
    		break;
    	case 3: // 氣體
    		devType = 6;
    		break;
    	case 4: // 遙控器
    		devType = 7;
    		break;
    	case 5: // 緊急鈕
    		devType = 8;
    		break;
    	case 6: // 漏水檢測
    		devType = 11;
    		break;
    	case 7: // 萬用型
    		devType = 9;
    		break;
    	case 8: // 門鈴
    		devType = 12;
    		break;
    	case 9: // 捲門
    		devType = 13;
    		break;
    	case 10: // 震動/玻璃偵測
    		devType = 14;
    		break;
    	case 11: // 煙霧II
    		devType = 15;
    		break;
    	}
    	
		// 攝影機
		int camSelect = camSpinner.getSelectedItemPosition();
		if(camSelect == 0)
			camId = 0;
		else
		{
			// Positions 1 to cameras.length are cameras. A later position is the no-target entry,
			// which keeps the stored camId.
			if((cameras != null) && (camSelect <= cameras.length))
				camId = cameras[camSelect - 1].macAddress;
			else
				camId = accessory.camId;
		}
		
		if(remoteMode)
		{
			if(newDevcieName.equals(oldDeviceName))
			{
				if((ncno != accessory.ncno) ||
				   (newDisable != accessory.disableFlag) ||
				   (camId != accessory.camId))
					changed = true;
			}
			else
				changed = true;
		}
		else
		{
			if(newDevcieName.equals(oldDeviceName))
			{
				if((devType != accessory.type) ||
				   (newDisable != accessory.disableFlag) ||
				   (camId != accessory.camId))
					changed = true;
			}
			else
				changed = true;
		}
		
		// 透傳模式
		if(ctrlerMode)
		{
			if(originalCtrlMode != accessory.ctrlMode)
				changed = true;
		}
		
    	// Only a supported row (state 0) is checked. Turning the toggle on with bit 0x10 clear
    	// gives 16, and turning it off with the bit set gives 128. preventBits changes at once,
    	// before the user confirms.
    	if(preventionState >= 0)
    	{
    		preventionState = 0;
    		if(preventionToggle.isChecked())
    		{
    			if((accessory.preventBits & 0x10) == 0)
    			{
    				preventionState = 16;
    				accessory.preventBits |= 0x10;
    			}
    		}
    		else
    		{
    			if((accessory.preventBits & 0x10) != 0)
    			{
    				preventionState = 128;
    				accessory.preventBits &= ~0x10;
    			}
    		}
    	}
    	
    	// Both 0 (no change) and -1 (not supported) count as nothing to send.
    	if(!changed && preventionState<=0)
    	{
        	setResult(RESULT_CANCELED);
    		finish();
    		return;
    	}
    	
    	// The name bytes come from the platform default charset and are padded or cut to 32 bytes.
    	byte[] bDeviceName = newDevcieName.getBytes();
    	accessory.nameBytes = Arrays.copyOf(bDeviceName, 32);
    	if(remoteMode)
    		accessory.ncno = ncno;
    	else
    		accessory.type = (byte) devType;
    	accessory.camId = camId;
    	accessory.disableFlag = newDisable;
    	
    	// The negative button starts the save through confirmListener, and the positive button
    	// finishes with RESULT_CANCELED. The values written above then stay only in this screen's
    	// copy.
    	dialogHelper.setNegativeListener(confirmListener);
    	dialogHelper.setPositiveListener(cancelListener);
		dialogHelper.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
	}

	/**
	 * Builds an Account block from the accessory's header, type, account bytes and extra, with the
	 * user's phone number padded or cut to 20 bytes as the token. It is sent as flags 3/17,
	 * subtype 60, and the worker does not wait for it.
	 */
	private void sendDisaster()
	{
		if(kind == 0)
			return;
		if(accessory == null)
			return;
		NetMessage message = new NetMessage();
		message.flags = 0x03;
		message.flags2 = 17;
		NetMessage.Account commBlock = new NetMessage.Account();
		commBlock.header = accessory.header;
		commBlock.kind = accessory.type;
		commBlock.name = accessory.accountBytes;
		commBlock.tag = accessory.extra;
		commBlock.sequence = 0;
		byte[] bytes = Arrays.copyOf(settingsStore.getUserPhoneNumber().getBytes(), 20);
		commBlock.token = bytes;
		message.buffer = commBlock.toBytes();
		message.subtype = 60;
		NetClient.getInstance().sendData(message.toBytes(), node, kind);
	}
	
	/**
	 * Writes the command into accessory.command and sends the whole accessory record as flags 3/9,
	 * subtype 91. The click handlers use 4095, 1024, 256 and 512, and the worker later overwrites
	 * the field with 103.
	 */
	private void sendCommand(short command)
	{
		if(kind == 0)
			return;
		if(accessory == null)
			return;
		NetMessage message = new NetMessage();
		message.flags = 0x03;
		message.flags2 = 9;
		accessory.command = command;
		message.buffer = accessory.toBytes();
		message.subtype = 91;
		NetClient.getInstance().sendData(message.toBytes(), node, kind);
	}
	
	/**
	 * A new accessory gets a default name chosen by its account id string; an existing one shows
	 * its stored name. The toggles mirror ncno, disableFlag and bit 0x10 of preventBits.
	 */
	private void loadFields()
	{
		String strDevNickname;
		if(deviceNo < 0)
		{
	    	strDevNickname = NetworkUtils.bytesToString(accessory.accountBytes);
	    	if(strDevNickname.equals("00000FFFFF"))
	    		nameEdit.setText("收訊門磁_FF");
	    	else if(strDevNickname.equals("000007FFFF"))
	    		nameEdit.setText("收訊門磁_7F");
	    	else if(strDevNickname.equals("00000BFFFF"))
	    		nameEdit.setText("收訊門磁_BF");
	    	else
	    		nameEdit.setText("Sensor");
		}
		else
		{
	    	strDevNickname = NetworkUtils.bytesToString(accessory.nameBytes);
	    	nameEdit.setText(strDevNickname);
		}
		
		if(accessory.ncno == 0)
			ncnoToggle.setChecked(false);
		else
			ncnoToggle.setChecked(true);
		
		if(accessory.disableFlag == 0)
    		disableToggle.setChecked(false);
		else
    		disableToggle.setChecked(true);
		
		if((accessory.preventBits & 0x10) != 0)
			preventionToggle.setChecked(true);
    	else
			preventionToggle.setChecked(false);

		// A type outside the table leaves the spinner at its current position, which is 0 on a
		// fresh adapter.
		switch(accessory.type)
		{
		case 3:
			devTypeSpinner.setSelection(0);
			break;
		case 4:
			devTypeSpinner.setSelection(1);
			break;
		case 5:
			devTypeSpinner.setSelection(2);
			break;
		case 6:
			devTypeSpinner.setSelection(3);
			break;
		case 7:
			devTypeSpinner.setSelection(4);
			break;
		case 8:
			devTypeSpinner.setSelection(5);
			break;
		case 11:
			devTypeSpinner.setSelection(6);
			break;
		case 9:
			devTypeSpinner.setSelection(7);
			break;
		case 12:
			devTypeSpinner.setSelection(8);
			break;
		case 13:
			devTypeSpinner.setSelection(9);
			break;
		case 14:
			devTypeSpinner.setSelection(10);
			break;
		case 15:
			devTypeSpinner.setSelection(11);
			break;
		}
		
		// Position 0 is "-" and i+1 is cameras[i]. An unmatched nonzero camId selects the
		// no-target entry at camCount - 1.
		int camSelect = 0;
    	if(cameras != null)
    	{
	    	if(accessory.camId != 0)
	    	{
	    		boolean bFind = false;
	    		for(int i=0; i<cameras.length; i++)
	    		{
	    			if(cameras[i].macAddress == accessory.camId)
	    			{
	    				camSelect = i + 1;
	    				bFind = true;
	    				break;
	    			}
	    		}
	    		if(!bFind)
	    			camSelect = camCount - 1;
	    	}
    	}
    	else
		{
			if(accessory.camId != 0)
				camSelect = camCount - 1;
		}
		camSpinner.setSelection(camSelect);
		refreshCtrlerText();
		refreshStatusViews();
	}
	
	/**
	 * Does nothing outside ctrler mode. Special devices show rs1 for mode 1 and rs0 for anything
	 * else; other devices show hg3 for mode 3, hg2 for mode 2 and hg0 for anything else.
	 */
	private void refreshCtrlerText()
	{
		int strId;
		if(ctrlerMode)
		{
			if(specialDevice)
			{
				switch(accessory.ctrlMode)
				{
				default:
					strId = R.string.act_user_homeguardbox_setting_sensor_remote_rs0;
					break;
				case 1:
					strId = R.string.act_user_homeguardbox_setting_sensor_remote_rs1;
					break;
				}
			}
			else
			{
				switch(accessory.ctrlMode)
				{
				case 3:
					strId = R.string.act_user_homeguardbox_setting_sensor_remote_hg3;
					break;
				case 2:
					strId = R.string.act_user_homeguardbox_setting_sensor_remote_hg2;
					break;
				default:
					strId = R.string.act_user_homeguardbox_setting_sensor_remote_hg0;
					break;
				}
			}
			ctrlerText.setText(getString(strId));
		}
	}
	
	/**
	 * The alarm icon is shown while alarmFlag is nonzero. The history click clears the flag and
	 * then calls this method.
	 */
	private void refreshHistoryIcon()
	{
		if(accessory == null)
			return;

		if(accessory.alarmFlag != 0)
    		historyImage.setImageResource(R.drawable.img_threebar_alarm);
    	else
    		historyImage.setImageResource(R.drawable.img_threebar);
	}
	
	/**
	 * A nonzero ctrlMode is shown as online. Each status flag then reads normal in black when zero
	 * and exception or low power in red otherwise. Offline shows "-" in all three rows.
	 */
	private void refreshStatusViews()
	{
		if(accessory == null)
			return;
		if(accessory.ctrlMode != 0)
		{
			onlineText.setText(getString(R.string.act_user_homeguardbox_setting_sensor_st_online));
			if(accessory.tamperFlag == 0)
			{
				tamperText.setText(getString(R.string.act_user_homeguardbox_setting_sensor_st_normal));
				tamperText.setTextColor(Color.BLACK);
			}
			else
			{
				tamperText.setText(getString(R.string.act_user_homeguardbox_setting_sensor_st_exception));
				tamperText.setTextColor(Color.RED);
			}
			if(accessory.triggerFlag == 0)
			{
				triggerText.setText(getString(R.string.act_user_homeguardbox_setting_sensor_st_normal));
				triggerText.setTextColor(Color.BLACK);
			}
			else
			{
				triggerText.setText(getString(R.string.act_user_homeguardbox_setting_sensor_st_exception));
				triggerText.setTextColor(Color.RED);
			}
			if(accessory.batteryFlag == 0)
			{
				batteryText.setText(getString(R.string.act_user_homeguardbox_setting_sensor_st_normal));
				batteryText.setTextColor(Color.BLACK);
			}
			else
			{
				batteryText.setText(getString(R.string.act_user_homeguardbox_setting_sensor_st_lowpower));
				batteryText.setTextColor(Color.RED);
			}
		}
		else
		{
			onlineText.setText(getString(R.string.act_user_homeguardbox_setting_sensor_st_offline));
			tamperText.setText("-");
			triggerText.setText("-");
			batteryText.setText("-");
		}
	}

	// listener
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	int id = v.getId();
        	
	        switch(id)
			{
			// Every click sends the disaster frame. Type 8 also clears its lock and trigger flags
			// on screen and sends command 4095.
			case R.id.btnDisaster_user_hgboxwa_setting_sensor:
				sendDisaster();
				if(accessory.type == 8)
				{
					accessory.lockFlag = 0;
					accessory.triggerFlag = 0;
					refreshStatusViews();
					sendCommand((short) 4095);
				}
				break;
			case R.id.imgBack_user_hgboxwa_setting_sensor:
	        	onBackPressed();
	        	break;
			case R.id.imgHistory_user_hgboxwa_setting_sensor:
				// A pending alarm is cleared on screen and on the device with command 1024 before
				// the history screen opens. Request code 0 gets only the generic handling in
				// onActivityResult.
				if(accessory.alarmFlag != 0)
				{
					accessory.alarmFlag = 0;
					refreshHistoryIcon();
					sendCommand((short) 1024);
				}
				Intent historyIntent = new Intent(ActivityUserHGBoxWASettingSensor.this, ActivityUserHGBoxWAHistorySensor.class);
				historyIntent.putExtra("DEVICE", device);
				historyIntent.putExtra("NODE", node);
				historyIntent.putExtra("KIND", kind);
				historyIntent.putExtra("ACC_ID", accessory.accountBytes);
				startActivityForResult(historyIntent, 0);
				break;
			case R.id.imgHome_user_hgboxwa_setting_sensor:
				setResult(-77);
				finish();
				break;
			// Saves a new accessory with the same spinner and camera rules as onBackPressed but
			// without comparing values. changed is forced true, so the worker always starts in
			// mode 0.
			case R.id.imgSure_user_hgboxwa_setting_sensor:
		    	String newDevcieName = nameEdit.getText().toString();
		    	
		    	// 取得常開常閉
		    	byte ncno = (byte) (ncnoToggle.isChecked() ? 1 : 0);
		    	
		    	// 取得禁用
		    	byte newDisable = (byte) (disableToggle.isChecked() ? 1 : 0);
		    	
		    	// 取得類型
		    	int devType = 0;
		    	switch(devTypeSpinner.getSelectedItemPosition())
		    	{
		    	case 0: // 門磁
		    		devType = 3;
		    		break;
		    	case 1: // 紅外線
		    		devType = 4;
		    		break;
		    	case 2: // 煙霧
		    		devType = 5;
		    		break;
		    	case 3: // 氣體
		    		devType = 6;
		    		break;
		    	case 4: // 遙控器
		    		devType = 7;
		    		break;
		    	case 5: // 緊急鈕
		    		devType = 8;
		    		break;
		    	case 6: // 漏水檢測
		    		devType = 11;
		    		break;
		    	case 7: // 萬用型
		    		devType = 9;
		    		break;
		    	case 8: // 門鈴
		    		devType = 12;
		    		break;
		    	case 9: // 捲門
		    		devType = 13;
		    		break;
		    	case 10: // 震動/玻璃偵測
		    		devType = 14;
		    		break;
		    	case 11: // 煙霧II
		    		devType = 15;
		    		break;
		    	}
		    	
		    	// 攝影機
		    	int camSelect = camSpinner.getSelectedItemPosition();
		    	if(camSelect == 0)
		    		camId = 0;
		    	else if((cameras != null) && (camSelect <= cameras.length))
		    		camId = cameras[camSelect - 1].macAddress;
		    	else
		    		camId = accessory.camId;
		    	
		    	byte[] bDeviceName = newDevcieName.getBytes();
		    	accessory.nameBytes = Arrays.copyOf(bDeviceName, 32);
		    	if(remoteMode)
		    		accessory.ncno = ncno;
		    	else
		    		accessory.type = (byte) devType;
		    	accessory.camId = camId;
	        	accessory.disableFlag = newDisable;
	        	changed = true;

	        	// When prevention is supported, the toggle on gives state 16 and sets bit 0x10;
	        	// off gives 0 and leaves the bits unchanged.
	        	if(preventionState >= 0)
	        	{
	        		if(preventionToggle.isChecked())
	        		{
	        			preventionState = 16;
	        			accessory.preventBits |= 0x10;
	        		}
	        		else
	        			preventionState = 0;
	        	}
	        	// The old worker is stopped and waited for before the shared counters are reset,
	        	// so it can't run with the new ones.
	        	if(workerThread != null && workerThread.isAlive())
		    	{
		    		workerThread.interrupt();
		    		stopFlag = true;
		    		while(workerThread.isAlive());
		    	}
	        	if(changed)
	        		workerMode = 0;
	        	else if(preventionState > 0)
	        		workerMode = 1;
	        	workerThread = null;
	        	stopFlag = false;
	        	sendStep = 0;
	        	workerThread = new Thread(workerRunnable);
	        	workerThread.start();
				dialogHelper.setTimeoutListener(timeoutListener);
				// The spinner gives up after 8 seconds and calls timeoutListener, unless an ack
				// dismisses it first.
				dialogHelper.showSpinnerTimed(8000L);
				break;
			// A no-op when the battery flag is already clear; otherwise the flag is cleared
			// locally and command 256 goes out.
			case R.id.llayoutBattery_user_hgboxwa_setting_sensor:
				if(accessory.batteryFlag != 0)
				{
					accessory.batteryFlag = 0;
					refreshStatusViews();
					sendCommand((short) 256);
				}
				break;
			// Opens the ctrler screen with the current mode; its result comes back under request
			// code 44.
			case R.id.llayoutCtrlerType_user_hgboxwa_setting_sensor:
				byte ctrlMode = accessory.ctrlMode;
				Intent ctrlerIntent = new Intent(ActivityUserHGBoxWASettingSensor.this, ActivityUserHGBoxWASettingSensorCtrler.class);
				ctrlerIntent.putExtra("DEVICE", device);
				ctrlerIntent.putExtra("NODE", node);
				ctrlerIntent.putExtra("KIND", kind);
				ctrlerIntent.putExtra("CTRL_MODE", (int)ctrlMode);
				startActivityForResult(ctrlerIntent, 44);
				break;
			// Like the battery row, but for the tamper flag with command 512.
			case R.id.llayoutTamper_user_hgboxwa_setting_sensor:
				if(accessory.tamperFlag != 0)
				{
					accessory.tamperFlag = 0;
					refreshStatusViews();
					sendCommand((short) 512);
				}
				break;
        	}
        }
    };
    
    /**
     * Starts the save that onBackPressed prepared. Mode 0 writes the accessory first when anything
     * changed; a change to prevention alone starts at mode 1 with the lock frames. The spinner
     * waits 12 seconds.
     */
    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
    {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
        	if(workerThread != null && workerThread.isAlive())
        	{
        		workerThread.interrupt();
        		stopFlag = true;
        		while(workerThread.isAlive());
        	}
        	if(changed)
        		workerMode = 0;
        	else if(preventionState > 0)
        		workerMode = 1;
        	workerThread = null;
        	stopFlag = false;
        	sendStep = 0;
        	workerThread = new Thread(workerRunnable);
        	workerThread.start();
			dialogHelper.setTimeoutListener(timeoutListener);
			dialogHelper.showSpinnerTimed(12000L);
		}
	};
	
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			setResult(RESULT_CANCELED);
    		finish();
		}
	};
	
	/**
	 * Replaces the progress spinner with a timeout alert. Its close button finishes with -77, the
	 * code this screen treats in onActivityResult as a request to finish.
	 */
	DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener()
	{
		@Override
		public void onTimeout()
		{
			dialogHelper.dismissProgress();
        	dialogHelper.setNegativeListener(closeListener);
        	dialogHelper.setNeutralListener(null);
        	dialogHelper.setPositiveListener(null);
    		dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};
	
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
    {
		@Override
    	public void onClick(DialogInterface dialog, int which)
    	{
			setResult(-77);
    		finish();
    	}
    };

	// worker thread
	private volatile boolean stopFlag;
	/**
	 * Zero means the current frame goes out on this tick. Each later tick adds one, and past 40 it
	 * drops back to 0, so an unanswered frame is sent again after about 40 waits of up to 60 ms.
	 */
	private int sendStep;
	/**
	 * 0 sends the set-accessory frame, 1 sends the lock batches, and 2 sends the end frames.
	 */
	private int workerMode;
	/**
	 * Batch index put in the lock frame's grid. In mode 2, end acks raise it until it reaches 3.
	 */
	private int batchNo;
	/**
	 * Number of ids in the last lock frame sent; an ack 16 adds it to sendCount.
	 */
	private int batchSize;
	/**
	 * Lock ids acknowledged so far; it advances only in onRecv.
	 */
	private int sendCount;
	private int lockCount;
	/**
	 * Set after a lock or end frame goes out and cleared by the first ack 16, so only one ack
	 * counts per frame.
	 */
	private boolean replyAwaited;
	/**
	 * run holds this runnable's lock except while it waits, which lets onRecv's ack 16 change the
	 * shared counters only between ticks.
	 */
	Runnable workerRunnable = new Runnable()
	{
		@Override
		public synchronized void run()
		{
			if(device == null)
				return;
			batchNo = 0;
			lockCount = 0;
			sendCount = 0;
			replyAwaited = false;
			List<byte[]> lockList = new ArrayList<byte[]>();
			// Collects every accessory of types 5, 15, 6, 7, 8 or 11, or with bit 0x10 set. The
			// edited accessory's bits were already updated, so turning prevention on includes it
			// and turning it off leaves it out unless its type is in that list.
			if(preventionState > 0)
			{
				for(int i=0; i<accessories.length; i++)
				{
					NetMessage.AccessoryInfo accessory = accessories[i];
					if(accessory == null)
						continue;
					if((accessory.type == 5) || (accessory.type == 15) || (accessory.type == 6) || (accessory.type == 7) || (accessory.type == 8) || (accessory.type == 11) || (accessory.preventBits & 0x10) != 0)
					{
						lockList.add(accessory.accountBytes);
						lockCount++;
					}
				}
			}
			// Both checks are needed. An interrupt that lands during the wait is caught, and that
			// clears the interrupt status, so stopFlag is what reliably ends the loop. The lock is
			// let go only in the wait, where an ack 16 is taken.
			while(!Thread.interrupted() && !stopFlag)
			{
				try
				{
					wait(60);
				}
				catch (InterruptedException ex){}
				if(stopFlag)
					break;
				if(sendStep == 0)
				{
					switch(workerMode)
					{
					case 0:
						NetMessage frameMsg = new NetMessage();
						frameMsg.flags = 0x03;
						// An existing accessory is sent with flags2 9, a new one with 11. onRecv's
						// ack 12 is the reply that places the new accessory in the first empty
						// slot.
						if(deviceNo >= 0)
							frameMsg.flags2 = 9;
						else
							frameMsg.flags2 = 11;
						// Command 103 goes out for every save, with bit 0x800 added in ctrler
						// mode.
						accessory.command = 103;
						if(ctrlerMode)
							accessory.command |= 0x800;
						frameMsg.buffer = accessory.toBytes();
						frameMsg.subtype = 91;
						NetClient.getInstance().sendData(frameMsg.toBytes());
						AppLogger.logInfo(TAG, "send HG-Set-Accessory");
						break;
					case 1:
						// Once every lock id is acknowledged, the worker moves on to the end
						// frames. With no ids at all, a single frame with kindC 0 goes out, and
						// its ack moves workerMode from 1 to 2 in onRecv.
						if((lockCount != 0) && (sendCount>=lockCount))
						{
							workerMode = 2;
							sendStep = 0;
						}
						else
						{
							NetMessage lockMsg = new NetMessage();
							lockMsg.flags = 0x03;
							lockMsg.flags2 = 15;
							NetMessage.MatrixRecord2 mRecord2 = new NetMessage.MatrixRecord2();
							device.storeStamp(mRecord2.header);
							mRecord2.kindA = 16;
							mRecord2.grid = 0;
							mRecord2.kindB = 1;
							if(lockList.isEmpty())
							{
								mRecord2.kindC = 0;
							}
							else
							{
								// Lock ids go out 20 per frame, with the batch number in grid.
								// For 45 ids: sendCount 0 gives batch 0 of 20, 20 gives batch 1 of
								// 20, and 40 gives batch 2 of 5. At 45, mode 2 starts. sendCount
								// only advances in onRecv on ack 16, so a lost ack resends the
								// same batch.
								if(sendCount < 20)
									batchNo = 0;
								else
									batchNo = sendCount / 20;
								// What is left, capped at 20; for 45 ids the third batch is 45 -
								// 40 = 5.
								batchSize = lockCount - sendCount;
								if(batchSize > 20)
									batchSize = 20;
								mRecord2.kindC = (byte) batchSize;
								mRecord2.grid = (byte) batchNo;
								for(int i=0, j=0; i<batchSize; i++, j++)
								{
									byte[] accountId = lockList.get(sendCount + i);
									mRecord2.trailer[j] = accountId;
								}
							}
							lockMsg.buffer = mRecord2.toBytes();
							lockMsg.subtype = -13;
							NetClient.getInstance().sendData(lockMsg.toBytes(), node, kind);
							AppLogger.logInfo(TAG, "sensor01");
							sendStep++;
						}
						break;
					case 2:
						NetMessage endMsg = new NetMessage();
						endMsg.flags = 0x03;
						endMsg.flags2 = 15;
						NetMessage.MatrixRecord2 endRecord = new NetMessage.MatrixRecord2();
						device.storeStamp(endRecord.header);
						endRecord.kindA = 16;
						// The end frame's grid is one past the last batch number. onRecv
						// answers each end ack by raising batchNo until it reaches 3. Starting
						// from batch 0, grids 1, 2, 3 and 4 are sent before the result is
						// returned.
						endRecord.grid = (byte) (batchNo + 1);
						endRecord.kindB = 1;
						endRecord.kindC = 0;
						endMsg.buffer = endRecord.toBytes();
						endMsg.subtype = -13;
						NetClient.getInstance().sendData(endMsg.toBytes(), node, kind);
						AppLogger.logInfo(TAG, "sensor end");
						sendStep++;
						break;
					}
					// a lock or end frame went out
					if(sendStep == 1)
						replyAwaited = true;
				}
				// Counts every tick, whether or not a frame was sent.
				sendStep++;
				if(sendStep > 40)
					sendStep = 0;
			}
		}
	};
	
    // 接收封包監聽
    NetClient.RecvListener recvListener = new NetClient.RecvListener()
	{
		// Only replies for this screen's kind pass, and kinds 1 and 3 also need a node. The reply
		// is routed by head[1] and head[2].
		@Override
        public void onRecv(byte[] head, GuardedConnection.SessionData node, int kind,	int camId)
        {
        	if(kind != ActivityUserHGBoxWASettingSensor.this.kind)
        		return;
    		if(kind == 1 && node == null)
    			return;
    		if(kind == 3 && node == null)
    			return;

    		switch (head[1])
    		{
    		case 0:
    			switch (head[2])
    			{
    			case 28:
    			case 66:
    			{
    				NetMessage message = new NetMessage(head);
    				NetMessage.StatusPacket statusBlock = new NetMessage.StatusPacket();
    				statusBlock.fromBytes(message.buffer);
					if(statusBlock.header.sessionId != device.sequence)
						break;
					if(statusBlock.header.timestamp != device.macAddress)
						break;
					if(statusBlock.header.flags == device.kind)
						break;
    				break;
    			}
    			// A flag of 0 for this device's sequence and macAddress stops the worker and shows
    			// the disconnect alert, whose close button finishes with -77.
    			case 118:
    			{
    				NetMessage message = new NetMessage(head);
    				NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
    				flagBlock.fromBytes(message.buffer);
    				if(flagBlock.flag != 0)
    					break;
    				if(device.sequence != flagBlock.header.sessionId)
    					break;
    				if(device.macAddress != flagBlock.header.timestamp)
    					break;
					dialogHelper.dismissProgress();
					stopFlag = true;
					if(workerThread!=null && workerThread.isAlive())
						workerThread.interrupt();
		        	dialogHelper.setNegativeListener(closeListener);
		        	dialogHelper.setPositiveListener(null);
		    		dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
    				break;
    			}
    			// For kind 2 only, a minor of 1 whose id matches this node's timestamp ends the
    			// screen the same way.
    			case 126:
    			{
    				if(kind != 2)
    					break;
    				NetMessage message = new NetMessage(head);
    				NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
    				largeRecord.fromBytes(message.buffer);
    				if(largeRecord.minor != 1)
    					break;
					if(largeRecord.id != ActivityUserHGBoxWASettingSensor.this.node.timestamp)
						break;
					dialogHelper.dismissProgress();
					stopFlag = true;
					if(workerThread!=null && workerThread.isAlive())
						workerThread.interrupt();
		        	dialogHelper.setNegativeListener(closeListener);
		        	dialogHelper.setPositiveListener(null);
		    		dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
    				break;
    			}
    			}
    			break;
    		case 3:
    			switch (head[2])
    			{
    			// A status report is matched on device sequence, macAddress and kind, and then on
    			// the account id string. Only the ctrl mode and the tamper, trigger and battery
    			// flags are copied, and the ctrl mode also decides what refreshStatusViews shows
    			// as online.
    			case 8:
    			case 13:
    			{
    				NetMessage frameMsg2 = new NetMessage(head);
    				NetMessage.AccessoryInfo ackBlock = new NetMessage.AccessoryInfo();
    				ackBlock.fromBytes(frameMsg2.buffer);
    				if(ackBlock.header.sessionId != device.sequence)
    					break;
					if(ackBlock.header.timestamp != device.macAddress)
						break;
					if(ackBlock.header.flags != device.kind)
						break;
	    			if(NetworkUtils.bytesToString(ackBlock.accountBytes).equals(NetworkUtils.bytesToString(accessory.accountBytes)))
	    			{
	    				accessory.ctrlMode = ackBlock.ctrlMode;
	    				accessory.tamperFlag = ackBlock.tamperFlag;
	    				accessory.triggerFlag = ackBlock.triggerFlag;
	    				accessory.batteryFlag = ackBlock.batteryFlag;
						refreshStatusViews();
	    			}
    				break;
    			}
    			case 10:
    			case 12:
    			{
    				// Acks that arrive while no worker is running belong to no pending save and
    				// are ignored, as is a second ack (to a resent write) once mode 0 is left.
    				if((workerThread==null)||(!workerThread.isAlive())||(workerMode != 0))
    					break;
    				// The new accessory goes into the first null slot of accessories, which is the
    				// same array held by the device record returned below. If there is no empty
    				// slot, nothing is added.
    				if(head[2] == 12)
    				{
    					for(int i=0; i<accessories.length; i++)
    					{
    						if(accessories[i] == null)
    						{
    							accessories[i] = accessory;
    							break;
    						}
    					}
    				}
    				// With a prevention change pending, the next tick starts the lock frames.
    				// Otherwise the save is done and the screen returns RESULT_OK with DEVICE, ACC
    				// and DEVICE_NO.
    				if(preventionState > 0)
    				{
    					workerMode = 1;
    					sendStep = 0;
    				}
    				else
    				{
						dialogHelper.dismissProgress();
						workerThread.interrupt();
						stopFlag = true;
						Intent okIntent = new Intent();
						okIntent.putExtra("DEVICE", device);
						okIntent.putExtra("ACC", accessory);
						okIntent.putExtra("DEVICE_NO", deviceNo);
						setResult(RESULT_OK, okIntent);
						finish();
    				}
    				break;
    			}
    			case 16:
    			// Taken between the worker's ticks, under its lock. Only the first ack after a
    			// frame went out counts; a second one (to a resent frame) is dropped.
    			synchronized(workerRunnable)
    			{
    				if((workerThread==null)||(!workerThread.isAlive())||(!replyAwaited))
    					break;
    				replyAwaited = false;
    				// In mode 1 with no lock ids, the ack moves the worker to mode 2. With lock
    				// ids, it adds the batch to sendCount, and the worker's next tick switches to
    				// mode 2 once all are sent.
    				if(workerMode < 2)
    				{
    					if(lockCount == 0)
    					{
    						workerMode++;
    						sendStep = 0;
    						break;
    					}
    					sendCount += batchSize;
    					sendStep = 0;
    					break;
    				}
    				// From batch 0, end frames with grids 1 to 4 each need an ack, and the fourth
    				// ack returns the result.
    				if(batchNo < 3)
    				{
    					batchNo++;
    					sendStep = 0;
    					break;
    				}
					dialogHelper.dismissProgress();
					workerThread.interrupt();
					stopFlag = true;
					Intent okIntent = new Intent();
					okIntent.putExtra("DEVICE", device);
					okIntent.putExtra("ACC", accessory);
					okIntent.putExtra("DEVICE_NO", deviceNo);
					setResult(RESULT_OK, okIntent);
					finish();
    				break;
    			}
    			}
    			break;
    		}
        }

		@Override
		public void onLargeDataRecv(String path, int size, byte[] response) {}
	};
	
	/**
	 * Only USER_MODE_B may edit; every other value makes the screen read-only.
	 */
	private static final int USER_MODE_VIEW = 0;
	private static final int USER_MODE_B = 1;

	GuardedConnection.SessionData node;
	private int kind;
	private DeviceRecord device;
	private DeviceRecord[] cameras;
	private NetMessage.AccessoryInfo[] accessories;
	private NetMessage.AccessoryInfo addedAccessory;
	private NetMessage.AccessoryInfo accessory;
	
	private byte originalCtrlMode;					// 裝置原始透傳參數
	
	/**
	 * Negative for a new accessory. Otherwise it indexes accessories and is returned as DEVICE_NO.
	 */
	private int deviceNo;
	/**
	 * Working camera id, 0 for none. Saves copy it into accessory.camId, and it is compared with
	 * the cameras' macAddress values.
	 */
	private long camId;
	private Thread workerThread;
	/**
	 * The user mode taken from the node in onCreate; only USER_MODE_B unlocks editing and saves
	 * through the back key.
	 */
	private byte mode;

	private Receive_Foreground foregroundReceiver;

	/**
	 * Entry count of the camera spinner, including "-" and any no-target entry.
	 */
	private int camCount;

	private SettingsStore settingsStore;

	private final static String TAG = "ActivityUserHGBoxWASettingSensor";
}
