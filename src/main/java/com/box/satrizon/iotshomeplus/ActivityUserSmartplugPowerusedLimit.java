/*
 * Edits the power-usage limit settings of one smart plug: an on/off switch, an accounting day, a
 * usage limit and an alert value, all kept in device.extras. On resume it connects through
 * NetClient with the node and kind from the intent. A successful connect starts a poll thread that
 * resends a settings query until a type-87 reply fills pendingLimit and the views. savedDevice
 * holds the last known device state, and leaving by back or home compares device against it. If
 * anything changed, the user is asked whether to save; saving sends one flags2 88 command, and the
 * screen exits when a type-89 reply arrives. Timeouts, failed connects and several reply types
 * stop both worker threads and show an alert whose close button finishes with result -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.device.DeviceRecord;
import app.device.NetClient;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

public class ActivityUserSmartplugPowerusedLimit extends Activity {
	
	/**
	 * Connection kind from the "KIND" extra, replaced by the code passed to onConnectComplete; 0
	 * means onResume never connects and onPause never disconnects, and onRecv drops data whose
	 * source differs from it.
	 */
	private int kind;
	/**
	 * Set in onResume and cleared in onActivityResult, which Android calls before onResume when
	 * the accounting-day screen returns; if onResume finds it still set, the activity finishes
	 * with -77.
	 */
	private boolean launchedChild;
	private int lastOrientation = -1;
	int onIconRes = R.drawable.img_on_icon;
	int offIconRes = R.drawable.img_off_icon;
	ImageView switchImage = null;
	TextView accountingDayText = null;
	EditText useLimitEdit = null;
	Spinner alertSpinner = null;
	
	private DialogHelper loadingDialog;
    private Receive_Foreground foregroundReceiver;
    private DeviceIconLoader connectionHelper;
    private Thread pollThread;
    private Thread refreshThread;
    /**
     * Volatile because the UI thread writes these stop flags while the worker threads read them.
     */
    private volatile boolean pollStopped;
    private volatile boolean refreshStopped;
    /**
     * Poll cycle counter: a query is sent only when it is 0, and it wraps after 25, so one query
     * goes out every 26 iterations, about 26 * 65 = 1690 ms.
     */
    private int pollCount;
    private int refreshCount;
    /**
     * True until the first type-87 reply; while set, incoming status overwrites device as well as
     * savedDevice, and afterwards only savedDevice, so the user's unsaved edits survive.
     */
    boolean initialSync;
    DeviceRecord device;
    /**
     * Baseline that checkUnsavedChanges compares device against; it is updated from device
     * replies, never from user input.
     */
    DeviceRecord savedDevice;
    GuardedConnection.SessionData node;
    private ConnectWaiter connectTask;
    /**
     * Once true, back and home finish directly instead of running the unsaved-change check again.
     */
    boolean exitAllowed;
    /**
     * Limit record from the last type-87 reply, applied on top of each later status reply so the
     * limit fields stay in the rebuilt record.
     */
    NetMessage.BigRecord pendingLimit;
    /**
     * Set only when the user chooses to save; a type-89 reply leads to exit only while it is set.
     */
    boolean saveRequested;
    /**
     * Records whether the exit started from back or from home, so the dialog handlers resume the
     * same path.
     */
    boolean backPressed;
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
    //  View.OnFocusChangeListener
    //此listener在失去焦點時整理輸入的數字
	View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// Runs only when the limit field loses focus; empty or unparsable text is rewritten as
			// "0".
			if(!hasFocus) {
				if(view.getId() == R.id.etUseLimit_smartplug_powerused_limit){
					EditText et_useLimit = (EditText)view;
					int useLimit = 0;
					try{
						useLimit = Integer.parseInt(et_useLimit.getEditableText().toString());
					}catch (NumberFormatException e) {
						
					}
					et_useLimit.getEditableText().clear();
					et_useLimit.getEditableText().append(useLimit + "");
				}
			}
		}
	};
	
    //  TextWatcher
    //只能輸入0~32767
	TextWatcher limitTextWatcher = new TextWatcher() {
		private int editStart ;  
	    private int editEnd ;
	    @Override
	    public void afterTextChanged(Editable s) {
	        // The caret position is saved before the text is replaced so it can be put back
	        // afterwards.
	        editStart = useLimitEdit.getSelectionStart();  
	        editEnd = useLimitEdit.getSelectionEnd();
	        int useLimit = 0;
	        try{
	        	// Empty or non-numeric text, or a number too large for an int, throws here and
	        	// leaves useLimit at 0.
	        	useLimit = Integer.parseInt(s.toString());
	        }catch (NumberFormatException e) {
				
			}
	        // Clamps the value to 0..32767 so the later cast to short cannot wrap; for example
	        // 40000 becomes 32767 and -5 becomes 0.
	        if(useLimit < 0)useLimit = 0;
	        if(useLimit > Short.MAX_VALUE)useLimit = Short.MAX_VALUE;
	        // The watcher is detached while setText runs, because setText would otherwise call
	        // afterTextChanged again from inside itself.
	        useLimitEdit.removeTextChangedListener(limitTextWatcher);
	        // An emptied field is rewritten as "0", and the caret is placed after that one
	        // character.
	        if (useLimitEdit.length()==0){
                editEnd = 1;
            }
	        useLimitEdit.setText(useLimit + "");
	        // The normalized text can be shorter than the typed text, for example "0123" with the
	        // caret at 4 becomes "123", so the caret is clamped to the new length of 3.
	        if(editEnd > useLimitEdit.length())editEnd = useLimitEdit.length();
	        useLimitEdit.setSelection(editEnd);
	        useLimitEdit.addTextChangedListener(limitTextWatcher);
	        
	        // The edit goes into device only; checkUnsavedChanges detects it by comparing against
	        // savedDevice.
	        device.extras.widthShort = (short)useLimit;
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	};

  //  OnItemSelectedListener
  //用記錄目前選項
	AdapterView.OnItemSelectedListener alertSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The selected item's text is parsed as a byte, so every entry in the alert array must
			// be a decimal number in byte range.
			device.extras.tileByte = Byte.parseByte(alertSpinner.getSelectedItem().toString());
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	
    ///////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
    // View.OnClickListener
  //設定按鍵行為
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.imgBack_user_smartplug_powerused_config:
				onBackPressed();
				break;

			case R.id.imgHome_user_smartplug_powerused_config:
				tryExit();
				break;
				
			case R.id.imgSwitch_smartplug_powerused_limit:
				//寫到指令的byte裡
				if(device.extras.seasonByte == (byte)0){
					setSwitchState(true);
				}else{
					setSwitchState(false);
				}
				
				break;
				
			case R.id.textAccountingDay_smartplug_powerused_limit:
				// The current day is passed to the picker; its result comes back through
				// onActivityResult, which reads "ACCOUNTING_DAY" without checking request code 41.
				intent = new Intent(ActivityUserSmartplugPowerusedLimit.this, ActivityUserSmartplugPowerusedAccountingDay.class);
				intent.putExtra("ACCOUNTING_DAY", (int)device.extras.accountingDay);
				startActivityForResult(intent, 41);
				break;

			default:
				break;
			}
		}
	};
	
	//  byte -> view
	private void setAlertType(byte val){
		// The value is stored first, then the spinner entry whose text equals its decimal form is
		// selected; for example 50 selects the entry "50", and a value with no matching entry
		// selects index 0.
		device.extras.tileByte = val;
		
		String[] arr = getResources().getStringArray(R.array.act_user_smartplug_powerused_limit_alert_array);
		
		boolean set = false;
		for (int i = 0; i < arr.length; i++) {
			if(arr[i].equals(val+"")){
				alertSpinner.setSelection(i);
				set = true;
				break;
			}
		}
		if(!set)alertSpinner.setSelection(0);
	}
	
	//  int -> view
	private void setAccountingDay(int val){
		// Stored as a byte; the label reads as day N of each month.
		device.extras.accountingDay = (byte)val;
		accountingDayText.setText("每月第" + val + "天");
	}
	

	//  send
	//發送取出狀態訊號到network
	private void sendNodeQuery(GuardedConnection.SessionData node){
		// Sends nothing when there is no node.
		if(node == null)return;
		NetMessage msg = new NetMessage();
    	msg.flags2 = 122;
    	msg.subtype = 8;
		
		// The node timestamp is packed little-endian into buffer bytes 0..7; for example 0x0102
		// gives buffer[0] = 0x02, buffer[1] = 0x01, and the remaining six bytes are 0.
		long mtxuid = node.timestamp;    						
		msg.buffer[0] = (byte)((mtxuid)&0xFF);
		msg.buffer[1] = (byte)((mtxuid >> 8)&0xFF);
		msg.buffer[2] = (byte)((mtxuid >> 16)&0xFF);
		msg.buffer[3] = (byte)((mtxuid >> 24)&0xFF);
		msg.buffer[4] = (byte)((mtxuid >> 32)&0xFF);
		msg.buffer[5] = (byte)((mtxuid >> 40)&0xFF);
		msg.buffer[6] = (byte)((mtxuid >> 48)&0xFF);
		msg.buffer[7] = (byte)((mtxuid >> 56)&0xFF);
					
		byte[] data = msg.toBytes();
		NetClient.getInstance().sendData(data, node, 2, node.mode);
	}

	//  int -> view
	private void setUseLimit(short val){
		device.extras.widthShort = val;
		// setText runs limitTextWatcher, which stores the clamped value back into widthShort, so a
		// negative short is both shown and stored as 0.
		useLimitEdit.setText(val + "");
	}
	
	/**
	 * Keeps seasonByte (1 on, 0 off) and the switch icon in step.
	 */
	private void setSwitchState(boolean val){
		if(val){
			device.extras.seasonByte = (byte)1;
			switchImage.setImageResource(onIconRes);
		}else {
			device.extras.seasonByte = (byte)0;
			switchImage.setImageResource(offIconRes);
		}
	}
	
	//  save warning
	//比對DeviceRecord是否和剛進來時有變化, 決定是否要做存檔的動作
	private void checkUnsavedChanges(){
		// Only these four edited fields count as changes; a difference in any one of them brings
		// up the save prompt.
		boolean hasChange = false;
		if(device.extras.seasonByte != savedDevice.extras.seasonByte){
			hasChange = true;
		}if(device.extras.accountingDay != savedDevice.extras.accountingDay){
			hasChange = true;
		}if(device.extras.widthShort != savedDevice.extras.widthShort){
			hasChange = true;
		}if(device.extras.tileByte != savedDevice.extras.tileByte){
			hasChange = true;
		}
		if(hasChange){
        	// The save handler goes on the negative button and the discard handler on the positive
        	// one.
        	loadingDialog.setNegativeListener(confirmSaveListener);
        	loadingDialog.setPositiveListener(discardListener);
        	loadingDialog.showAlert(false, "通知", "設定已改變，是否儲存設定");
        }else{
        	// With nothing changed, exit is allowed and the original back or home path runs again,
        	// and this time it finishes.
        	exitAllowed = true;
        	if(backPressed)onBackPressed();
        	else tryExit();
        }
    }
	
	DialogInterface.OnClickListener confirmSaveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			saveRequested = true;
			// Saving does not exit here: it sends the save command, and the exit happens when a
			// type-89 reply arrives, or the 15 s timeout alert appears instead.
			startStatusRefresh();
		}
	};
	
	DialogInterface.OnClickListener discardListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			exitAllowed = true;
			if(backPressed)onBackPressed();
        	else tryExit();
		}
	};

	//  startPolling
	//取得資料是傳送 NetMessage 封裝的資料, 看是要做什麼 flags2 要改
	//每隔65毫秒檢查一次, 定期重發查詢
	private void startPolling(){
		// Any running poll thread is stopped, and this method spins until it ends, so only one
		// thread sends queries at a time.
		if(pollThread != null && pollThread.isAlive()){
			pollThread.interrupt();
			pollStopped = true;
			while(pollThread.isAlive()){
				
			}
		}
		pollCount = 0;
		pollStopped = false;
		pollThread = null;
		pollThread = new Thread(pollRunnable);
		pollThread.start();
		
		// If no settings reply dismisses the spinner within 15000 ms, timeoutListener stops both
		// threads.
		loadingDialog.setTimeoutListener(timeoutListener);
		loadingDialog.showSpinnerTimed(15000);
	}
	
	/**
	 * Same restart pattern as startPolling, but for the thread that sends the save command.
	 */
	private void startStatusRefresh(){
		if(refreshThread != null && refreshThread.isAlive()){
			refreshThread.interrupt();
			refreshStopped = true;
			while(refreshThread.isAlive()){
				
			}
		}
		pollCount = 0;
		refreshStopped = false;
		refreshThread = null;
		refreshThread = new Thread(refreshRunnable);
		refreshThread.start();
		
		loadingDialog.setTimeoutListener(timeoutListener);
		loadingDialog.showSpinnerTimed(15000);
	}
	
	private void stopPolling(){
		// The flag is set before the interrupt because the worker swallows InterruptedException
		// from sleep, which clears the interrupt status, so the flag is what ends its loop.
		pollStopped = true;
		if(pollThread != null && pollThread.isAlive()){
			pollThread.interrupt();
		}
		loadingDialog.dismissProgress();
	}
	
	private void stopStatusRefresh(){
		refreshStopped = true;
		if(refreshThread != null && refreshThread.isAlive()){
			refreshThread.interrupt();
		}
		loadingDialog.dismissProgress();
	}
	
	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			pollCount = 0;
			int delay = 65;
			while(!Thread.interrupted() && !pollStopped){
				try{
					Thread.sleep(delay);    //delay
				}catch (InterruptedException e) {
					
				}
				// Checked again after the sleep so no query is sent after a stop that arrived
				// during the wait.
				if(pollStopped)break;
				
				if(pollCount != 0){
					pollCount++;
					if(pollCount > 25){     //count
						pollCount = 0;
					}
					continue;
		        }
				
				pollCount++;
				
				// The query block is filled by device.fillPacket with type 6; onRecv accepts the
				// answer only as a data[2] == 87 reply whose block type is 6.
				NetMessage msg = new NetMessage();
				msg.flags2 = 86;
				NetMessage.SettingsBlock block = new NetMessage.SettingsBlock();
                device.fillPacket(block, 6);
                byte[] rawData = block.toBytes();

                msg.buffer = rawData;
                msg.subtype = -5;
                NetClient.getInstance().sendData(msg.toBytes());
			}
		}
	};
	
	//  refreshRunnable
	//和上面的thread很像, 但只發送一次存檔指令
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs one pass only: one 65 ms wait, then a single save command; refreshCount has
			// just been reset to 0, so the send branch is the one taken.
			refreshCount = 0;
			int delay = 65;	//delay
			int count = 25; //count
			if(!Thread.interrupted() && !refreshStopped){
				try{
					Thread.sleep(delay);
				}catch (InterruptedException e) {
					
				}
				// The send is skipped if a stop arrived during the wait.
				if(!refreshStopped){
					if(refreshCount == 0){
						refreshCount++;
						
						////////////////////
						
						NetMessage msg = new NetMessage();
						msg.flags2 = 88;
						NetMessage.SettingsBlock block = new NetMessage.SettingsBlock();
		                device.fillPacket(block, 1);
		                byte[] rawData = block.toBytes();

		                msg.buffer = rawData;
		                msg.subtype = -5;
		                NetClient.getInstance().sendData(msg.toBytes());
						
						////////////////////
						
					}else {
						refreshCount++;
						if(refreshCount > count)refreshCount = 0;
					}
				}
			}
		}
	};
	
	//  timeout
	DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
		@Override
		public void onTimeout() {
			// Stops both threads and replaces the spinner with a timeout alert whose only button
			// closes the screen.
			pollStopped = true;
			if(pollThread != null && pollThread.isAlive()){
				pollThread.interrupt();
			}
			refreshStopped = true;
			if(refreshThread != null && refreshThread.isAlive()){
				refreshThread.interrupt();
			}
			
			loadingDialog.dismissProgress();
			loadingDialog.setNegativeListener(closeListener);
        	loadingDialog.setNeutralListener(null);
			loadingDialog.setPositiveListener(null);
        	loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
	};
	

	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////
    // ConnectListener
    //處理連線結果
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int code) {
			// Callbacks without a node are ignored; otherwise the node and the result code become
			// the current node and kind.
			if(node == null)return;
			connectTask = null;
			loadingDialog.dismissProgress();
			ActivityUserSmartplugPowerusedLimit.this.node = node;
			ActivityUserSmartplugPowerusedLimit.this.kind = code;
			// For kind 2, a node query carrying the node timestamp is sent unless the node is
			// marked dirty.
			if(kind == 2){
				if(!ActivityUserSmartplugPowerusedLimit.this.node.dirty){
					sendNodeQuery(ActivityUserSmartplugPowerusedLimit.this.node);
				}
			}
			int m = NetClient.getInstance().getServiceState();
			// Polling starts only in service states 2 or 3; any other state stops both threads and
			// shows an error alert that closes the screen.
			if(m == 2 || m == 3){
				startPolling();
			}else{
				pollStopped = true;
	        	if(pollThread != null && pollThread.isAlive()){
	    			pollThread.interrupt();
	    		}
	        	refreshStopped = true;
	        	if(refreshThread != null && refreshThread.isAlive()){
	    			refreshThread.interrupt();
	    		}
	        	loadingDialog.setNegativeListener(closeListener);
	        	loadingDialog.setPositiveListener(null);
	        	loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
			}
		}
		@Override
		public void onConnectFail(int code, GuardedConnection.SessionData node, int kind) {
			if(node == null)return;
			// Failures for a different node timestamp or a different kind are ignored.
			if(node.timestamp != ActivityUserSmartplugPowerusedLimit.this.node.timestamp)return;
			if(ActivityUserSmartplugPowerusedLimit.this.kind != kind)return;
			pollStopped = true;
        	if(pollThread != null && pollThread.isAlive()){
    			pollThread.interrupt();
    		}
        	refreshStopped = true;
        	if(refreshThread != null && refreshThread.isAlive()){
    			refreshThread.interrupt();
    		}
        	// A failure while a ConnectWaiter exists gets 10000 added, so a failed retry is final;
        	// for example code 3 first starts a retry, and a second failure becomes 10003, which
        	// shows the text for code 3.
        	if(connectTask != null)code += 10000;
        	if(code >= 10000){
        		loadingDialog.dismissProgress();
        		loadingDialog.setNegativeListener(closeListener);
	        	loadingDialog.setPositiveListener(null);
				loadingDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), code - 10000));
        	}else{
        		// A retry waiter is created only when none is running, and the spinner is shown
        		// only if it is not already up.
        		if(connectTask == null || !connectTask.isRunning()){
        			if(!loadingDialog.isProgressShowing())loadingDialog.showSpinner();
        			long[] arr = new long[1];
        			arr[0] = device.macAddress;
					connectTask = new ConnectWaiter(ActivityUserSmartplugPowerusedLimit.this, code, ActivityUserSmartplugPowerusedLimit.this.node, kind, arr, receiveListener, ActivityUserSmartplugPowerusedLimit.this.connectListener);
		        	connectTask.start();
        		}
        	}
		}
		@Override
		public void onLargeDataFail(String path, int type) {
			
		}
	};
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////
	// RecvListener
	//用來接網路上傳過來的 data
	NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int from, int flag) {
			// Data is accepted only from the current kind; kinds 1 and 3 also need a node, data[1]
			// must be 0, and data[2] selects the reply type.
			if(from != ActivityUserSmartplugPowerusedLimit.this.kind)return;
			if(from == 1 && node == null)return;
	        if(from == 3 && node == null)return;
			if(data[1] != 0)return;
			if(data[2] == 28||data[2] == 66){
				NetMessage msg = new NetMessage(data);
				NetMessage.ExtendedStatus resp = new NetMessage.ExtendedStatus();
				resp.fromBytes(msg.buffer);
				// Status replies must match the sequence, macAddress and kind of savedDevice, and one
				// of ports 5, 8, 9 or 304, or they are dropped.
				if(resp.header.sessionId != savedDevice.sequence)return;
				if(resp.header.timestamp != savedDevice.macAddress)return;
				if(resp.header.flags != savedDevice.kind)return;
		        if(resp.header.port != 5 && resp.header.port != 8 && resp.header.port != 9 && resp.header.port != 304)return;
				
		        DeviceRecord reported = new DeviceRecord((short) 0);
				reported.loadFromExtendedStatus(resp);
				
				// For type codes 5, 9 and 304, a record mismatch or a change in switchOn,
				// temperature or powerWatts marks the reply as new; for code 8 only a mismatch or
				// switchOn counts; any other code never updates the views.
				boolean dirty = false;
				if(reported.deviceTypeCode == 5 || reported.deviceTypeCode == 9 || reported.deviceTypeCode == 304){
					if(!reported.matches(savedDevice)){
						dirty = true;
					}else{
						if(reported.extras.switchOn != savedDevice.extras.switchOn){
				  			dirty = true;
				  		}else if(reported.extras.temperature != savedDevice.extras.temperature){
				  			dirty = true;
				  		}else if(reported.extras.powerWatts != savedDevice.extras.powerWatts){
				  			dirty = true;
				  		}
					}
				}else if(reported.deviceTypeCode == 8){
					if(!reported.matches(savedDevice)){
						dirty = true;            
					}else{
						if(reported.extras.switchOn != savedDevice.extras.switchOn){
				  			dirty = true;
				  		}
					}
				}
				
				if(dirty){
					// During the first sync the reply replaces device, and savedDevice copies the
					// result; afterwards only savedDevice changes, so the user's edits in device
					// stay while the baseline tracks the device.
					if(initialSync){
						device.assign(reported);
						if(pendingLimit != null)device.loadMessage(pendingLimit);
						savedDevice = device.copy();
					}else{
						savedDevice = reported;
						if(pendingLimit != null)savedDevice.loadMessage(pendingLimit);
					}
					refreshViews();
		        }
				
			}else if(data[2] == 118){
				NetMessage msg = new NetMessage(data);
				NetMessage.FlagBlock success = new NetMessage.FlagBlock();
				success.fromBytes(msg.buffer);
				if(success.flag != 0)return;
				if(device.sequence != success.header.sessionId)return;
				if(device.macAddress != success.header.timestamp)return;
				
				loadingDialog.dismissProgress();
				pollStopped = true;
				if(pollThread != null && pollThread.isAlive()){
					pollThread.interrupt();
				}
				refreshStopped = true;
				if(refreshThread != null && refreshThread.isAlive()){
	    			refreshThread.interrupt();
	    		}
				loadingDialog.setNegativeListener(closeListener);
				loadingDialog.setPositiveListener(null);
				loadingDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));	
			}else if(data[2] == 87){
				NetMessage msg = new NetMessage(data);
				NetMessage.SettingsBlock block = new NetMessage.SettingsBlock();
				block.fromBytes(msg.buffer);
				if(block.header.sessionId != savedDevice.sequence)return;
				if(block.header.timestamp != savedDevice.macAddress)return;
				if(block.header.flags != savedDevice.kind)return;
		        if(block.header.port != 5 && block.header.port != 8 && block.header.port != 9 && block.header.port != 304)return;
		        if(block.type != 6)return;
		        
		        pendingLimit = new NetMessage.BigRecord();
		        pendingLimit.readFrom(block.payload, 0);
				
		        // device takes the reply only on the first sync; savedDevice takes it on every
		        // reply.
		        if(initialSync){
		        	device.loadMessage(pendingLimit);
		        }
		        savedDevice.loadMessage(pendingLimit);
		        
				initialSync = false;
				
				// Any accounting day other than 1, 5, 10, 15 or 25 is reset to 1 in both copies,
				// and the save thread sends it; saveRequested stays false, so its type-89 reply
				// does not exit.
				if(savedDevice.extras.accountingDay != 1 &&  savedDevice.extras.accountingDay != 5 &&  savedDevice.extras.accountingDay != 10 &&  savedDevice.extras.accountingDay != 15 &&  savedDevice.extras.accountingDay != 25){
                    savedDevice.extras.accountingDay = 1;
                    device.extras.accountingDay = 1;
                    startStatusRefresh();
                }
				
				refreshViews();
				// The settings have arrived, so querying stops.
				stopPolling();
			}else if(data[2] == 126){
				// Handled only for kind 2, with minor 1 and an id equal to the current node
				// timestamp; it shows the same code 4 alert as type 118.
				if(kind != 2)return;
				NetMessage msg = new NetMessage(data);
				NetMessage.LargeRecord resp = new NetMessage.LargeRecord();
				resp.fromBytes(msg.buffer);
				if(resp.minor != 1)return;
				if(resp.id != ActivityUserSmartplugPowerusedLimit.this.node.timestamp)return;
				loadingDialog.dismissProgress();
				
				pollStopped = true;
				if(pollThread != null && pollThread.isAlive()){
					pollThread.interrupt();
				}
				refreshStopped = true;
				if(refreshThread != null && refreshThread.isAlive()){
	    			refreshThread.interrupt();
	    		}
				loadingDialog.setNegativeListener(closeListener);
				loadingDialog.setPositiveListener(null);
				loadingDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
			}else if(data[2] == 89){
				// Save acknowledgement: the back path returns RESULT_OK with the edited device,
				// while the home path goes through tryExit, which finishes with -77 because
				// exitAllowed is now set.
				if(saveRequested){
					stopStatusRefresh();
					exitAllowed = true;
					if(backPressed){
						Intent intent = new Intent();
		    		    intent.putExtra("DEVICE", device);
		    		    ActivityUserSmartplugPowerusedLimit.this.setResult(RESULT_OK, intent);
		    		    finish();
					}else tryExit();
				}
			}
		}
		@Override
		public void onLargeDataRecv(String path, int code, byte[] sha1) {
		}
	};
	
	////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////
	//  Handler
	Handler mThreadHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		};
	};
	
	////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////
	// DialogInterface.OnClickListener
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Result code -77 is used by every close path except the saved back exit.
			setResult(-77);
			finish();
		}
	};
	
	//  refreshViews
	//打開收到的資訊, 更新介面
	private void refreshViews(){
		// Pushes the device fields through the setters; setUseLimit also runs the text watcher,
		// which stores the value again.
		setSwitchState(device.extras.seasonByte > 0);
		setAccountingDay((int)device.extras.accountingDay);
		setUseLimit(device.extras.widthShort);
		setAlertType(device.extras.tileByte);
	}
	
	public void tryExit(){
		// Marks the home path so the dialog handlers return through tryExit rather than
		// onBackPressed.
		backPressed = false;
		if(!exitAllowed){
			checkUnsavedChanges();
		}else {
			setResult(-77);
			finish();
		}
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
    //  Activity life cycle
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Cleared so the onResume that follows this result does not finish the activity; a
	        // missing extra falls back to day 1.
	        launchedChild = false;
	        if (resultCode == RESULT_OK) {
	            if(data == null)return;
	            setAccountingDay(data.getIntExtra("ACCOUNTING_DAY", 1));
	        }
	}
	
	@Override
    public void onBackPressed(){
		// Marks the back path so the dialog handlers return here.
		backPressed = true;
		if(!exitAllowed){
			checkUnsavedChanges();
		}else{
			super.onBackPressed();
		}
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(lastOrientation != newConfig.orientation){
			lastOrientation = newConfig.orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_smartplug_powerused_limit);
		
		Intent intent = getIntent();
		
		// A "DEVICE" extra is required, because copy() is called on it two lines below.
		node = (GuardedConnection.SessionData) intent.getSerializableExtra("NODE");
		kind = intent.getIntExtra("KIND", 0);
		
		device = (DeviceRecord) intent.getSerializableExtra("DEVICE");
		// A separate copy, so edits to device leave the baseline unchanged.
		savedDevice = device.copy();
		
        loadingDialog = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this, device);
        connectionHelper = new DeviceIconLoader();
        
        initialSync = true;
        exitAllowed = false;
        saveRequested = false;
        launchedChild = false;
        
        final ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_smartplug_powerused_config);
        final ImageView imgHome = (ImageView) findViewById(R.id.imgHome_user_smartplug_powerused_config);
        switchImage = (ImageView) findViewById(R.id.imgSwitch_smartplug_powerused_limit);
        accountingDayText = (TextView) findViewById(R.id.textAccountingDay_smartplug_powerused_limit);
        useLimitEdit = (EditText) findViewById(R.id.etUseLimit_smartplug_powerused_limit);
        alertSpinner = (Spinner) findViewById(R.id.spinnerUseAlert_smartplug_powerused_limit);

        String[] alert = getResources().getStringArray(R.array.act_user_smartplug_powerused_limit_alert_array);
  		ArrayAdapter<String> adapterAlert = new ArrayAdapter<String>(this,R.layout.spinner_item_powerused_limit_alert, alert); 
  		alertSpinner.setAdapter(adapterAlert);
        
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgHome.setClickable(true);
        imgHome.setOnClickListener(clickListener);
        switchImage.setClickable(true);
        switchImage.setOnClickListener(clickListener);
        accountingDayText.setClickable(true);
        accountingDayText.setOnClickListener(clickListener);
        useLimitEdit.addTextChangedListener(limitTextWatcher);
        alertSpinner.setOnItemSelectedListener(alertSelectedListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		connectionHelper.clearCache();
		connectionHelper.releaseBitmap();
	}
	
	@Override
    protected void onPause(){
        super.onPause();
        pollStopped = true;
        if(pollThread != null && pollThread.isAlive()){
			pollThread.interrupt();
		}
        refreshStopped = true;
        if(refreshThread != null && refreshThread.isAlive()){
			refreshThread.interrupt();
		}
        loadingDialog.dismissProgress();
        // Disconnects only when a connection was made, which is when kind is nonzero.
        if(kind != 0) NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        connectionHelper.clearCache();
		if(connectTask != null){
			// A pending retry is stopped so it cannot reconnect while the activity is paused.
			connectTask.stop();
			connectTask = null;
		}
        loadingDialog.dismissAlert();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both flags stay set so no worker runs until startPolling or startStatusRefresh clears
		// them.
		pollStopped = true;
		refreshStopped = true;
		if(launchedChild){
			setResult(-77);
			finish();
			return;
		}
		launchedChild = true;
		foregroundReceiver.register();
		// The device macAddress is passed as the only address, and the same listeners handle data
		// and connection results.
		if(kind != 0){
			long[] map = new long[1];
	        map[0] = device.macAddress;
			NetClient.getInstance().connect(getApplicationContext(), node, kind, map, receiveListener, connectListener);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(device != null){
			// The notification id is macAddress cast to int, so only its low 32 bits are used.
			nm.cancel((int) device.macAddress);
		}else{
			nm.cancel(1);
		}
	}
}
