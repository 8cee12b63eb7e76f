/*
 * Shows and edits two notification flags of one device record that the calling screen passes in
 * with a session node and a connection mode. onResume connects through the NetClient singleton.
 * onConnectComplete finds the matching record in the node's list and copies it into device and
 * into savedDevice, the baseline. On back, toggle states that differ from savedDevice prompt the
 * user: retry starts a worker thread that resends the edited record until a code-30 reply finishes
 * with RESULT_OK, and dismiss leaves with RESULT_CANCELED. The paused flag, worker and connectTask
 * are shared between the UI callbacks, the network listeners and the worker.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;

import java.util.ArrayList;

public class ActivityUserSmartplugSetting extends Activity {

	/**
	 * Working copy whose notify flags are overwritten from the toggles in onBackPressed and sent
	 * by the worker thread.
	 */
	private DeviceRecord device;
    /**
     * Checked means the matching notify flag is positive, as set in updateToggles.
     */
    ToggleButton notifyOnToggle, notifyOffToggle;
	TextView notifyOnText, notifyOffText;
	/**
	 * Session node from the intent, replaced by the one given to onConnectComplete; its timestamp
	 * identifies which connect failures and code-126 replies belong to this screen.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Connection mode from the "KIND" extra; 0 makes onResume and onPause skip connect and
	 * disconnect, and onRecv drops packets of any other mode.
	 */
	private int kind;
	
	/**
	 * Set by the first onResume; a later onResume without onActivityResult clearing it finishes
	 * the screen with -77.
	 */
	private boolean resumed;
	private Thread worker;
	/**
	 * Volatile because the UI thread sets it while the worker thread polls it.
	 */
	private volatile boolean paused;
	private ConnectWaiter connectTask;
	private Receive_Foreground foregroundReceiver;
	/**
	 * tick counts worker iterations from 0 to 40, so the record is sent on one iteration in 41.
	 */
	private int orientation = -1, tick;
	private DialogManager waitDialog;
	/**
	 * Baseline for change detection in onBackPressed, taken on create and on connect complete, and
	 * refreshed by status replies.
	 */
	private DeviceRecord savedDevice;
		
	NetClient.RecvListener dataListener = new NetClient.RecvListener(){

		@Override
		public void onLargeDataRecv(String address, int size, byte[] data) {}

		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData source, int mode, int port) {
			// Packets from another mode are dropped, and modes 1 and 3 also need a source session.
			if(mode != kind) return;
			if(mode == 1 && source == null) return;
			if(mode == 3 && source == null) return;
			
			// Only byte 1 equal to 0 is handled, and byte 2 then selects the message code.
			switch(data[1]){
			case 0:
				switch(data[2]){
				case 28:
				case 66:
					NetMessage msg = new NetMessage(data);
					NetMessage.ExtendedStatus pluginfo = new NetMessage.ExtendedStatus();
					pluginfo.fromBytes(msg.buffer);
					// Status replies for other devices are ignored. A reply must match savedDevice
					// on sequence, macAddress and kind.
					if(pluginfo.header.sessionId != savedDevice.sequence) return;
					if(pluginfo.header.timestamp != savedDevice.macAddress) return;
					if(pluginfo.header.flags != savedDevice.kind) return;
					
					// Decoding into a scratch record first lets savedDevice be rewritten only when
					// the reported state differs, so onBackPressed compares the toggles against
					// what the device last reported.
					DeviceRecord dummy = new DeviceRecord((short)0);
					dummy.loadFromExtendedStatus(pluginfo);
					if(!dummy.matches(savedDevice) ||
						savedDevice.extras.notifyOnSwitchOn != dummy.extras.notifyOnSwitchOn ||
						savedDevice.extras.notifyOnSwitchOff != dummy.extras.notifyOnSwitchOff)
						savedDevice.loadFromExtendedStatus(pluginfo);
					break;
				// Code 30 finishes with the edited device only while a worker is sending;
				// otherwise it just closes the spinner.
				case 30:
					if(worker != null && worker.isAlive()){
						worker.interrupt();
						paused = true;
						
						Intent intent = new Intent();
						intent.putExtra("DEVICE", device);
						setResult(RESULT_OK, intent);
						finish();
					}
					
					waitDialog.dismissProgress();
					break;
				case 126:
					// Handled only in mode 2, and only when minor is 1 and the id equals the
					// current node's timestamp; the alert then closes the screen with -77 through
					// cancelListener.
					if(kind != 2) return;
					
					msg = new NetMessage(data);
					NetMessage.LargeRecord lineConfig = new NetMessage.LargeRecord();
					lineConfig.fromBytes(msg.buffer);
					if(lineConfig.minor != 1) return;
					if(lineConfig.id == node.timestamp){
						waitDialog.dismissProgress();
						waitDialog.setNegativeListener(cancelListener);
						waitDialog.setPositiveListener(null);
						waitDialog.showAlert(true, getString(R.string.dialog_title_message), 
								ConnectFailText.getConnectFailText(getApplicationContext(), 4));
					}				
					break;
				// A reply with flag 0 for this device's sequence and macAddress shows the same
				// failure-4 alert as code 126.
				case 118:
					msg = new NetMessage(data);
					NetMessage.FlagBlock reply = new NetMessage.FlagBlock();
					reply.fromBytes(msg.buffer);
					if(reply.flag != 0) return;
					if(reply.header.sessionId != device.sequence) return;
					if(reply.header.timestamp != device.macAddress) return;
					
					waitDialog.dismissProgress();
					waitDialog.setNegativeListener(cancelListener);
					waitDialog.setPositiveListener(null);
					waitDialog.showAlert(true, getString(R.string.dialog_title_message), 
							ConnectFailText.getConnectFailText(getApplicationContext(), 4));
					break;
				}
				break;
			default:
				break;				
			}
		}};
		
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener(){

		@Override
		public void onConnectFail(int code, GuardedConnection.SessionData source, int mode) {
			// Failures for other nodes or modes are ignored; the rest stop the worker first.
			if(source == null) return;
			if(source.timestamp != node.timestamp) return;
			if(kind != mode) return;
			paused = true;
			if(worker != null && worker.isAlive())
				worker.interrupt();   
			// Once a ConnectWaiter exists, every failure counts as final: code 3 becomes 10003 and
			// the alert shows the text for 3.
			if(connectTask != null){
				code += 10000;
			}
			if(code >= 10000){
				waitDialog.dismissProgress();
				waitDialog.setNegativeListener(cancelListener);
				waitDialog.setPositiveListener(null);
				waitDialog.showAlert(true, getString(R.string.dialog_title_message), 
						ConnectFailText.getConnectFailText(getApplicationContext(), code - 10000));
				return;
			}
			// Below 10000 with no task yet, a ConnectWaiter is started with the same listeners,
			// unless one is already running.
			if(connectTask != null && connectTask.isRunning()) return;
			if(!waitDialog.isProgressShowing())
				waitDialog.showSpinner();
			
			long[] lineids = new long[]{device.macAddress};
			connectTask = new ConnectWaiter(ActivityUserSmartplugSetting.this, code,
					node, kind, lineids, dataListener, connectListener);
			connectTask.start();
		}

		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int mode) {
			if(node == null) return;
			// Clearing connectTask makes the next onConnectFail start a new waiter rather than
			// alert straight away.
			connectTask = null;
			waitDialog.dismissProgress();
			ActivityUserSmartplugSetting.this.node = node;
			kind = mode;
			// In mode 2, a node that is not dirty is sent the request built in sendNodeRequest.
			if(kind == 2 && !ActivityUserSmartplugSetting.this.node.dirty){
				sendNodeRequest(ActivityUserSmartplugSetting.this.node);
			}
			
			ArrayList<DeviceRecord> list = null;
			// The list searched depends on the mode: lineItems for 1, frames for 3, history for 2;
			// any other mode leaves the toggles as they were.
			if(mode == 1) list = ActivityUserSmartplugSetting.this.node.lineItems;
			else if(mode == 3) list = ActivityUserSmartplugSetting.this.node.frames;
			else if(mode == 2) list = ActivityUserSmartplugSetting.this.node.history;
			if(list != null){
				for(DeviceRecord entry : list){
					// A record matches only on equal sequence, macAddress and kind; the first
					// match is copied in and becomes the new baseline.
					if(entry.sequence != device.sequence) continue;
					if(entry.macAddress != device.macAddress) continue;
					if(entry.kind != device.kind) continue;
					device.assign(entry);
					savedDevice = device.copy();
					updateToggles();
					break;
				}
			}
			
			int modestatus = NetClient.getInstance().getServiceState();
			// Any service state other than 2 or 3 stops the worker and shows an error alert that
			// closes the screen with -77.
			if(modestatus != 2 && modestatus != 3){
				paused = true;
				if(worker != null && worker.isAlive())
					worker.interrupt();   
				waitDialog.dismissProgress();
				waitDialog.setNegativeListener(cancelListener);
				waitDialog.setPositiveListener(null);
				waitDialog.showAlert(true, getString(R.string.dialog_title_message), 
						getString(R.string.dialog_content_errormode));
			}
		}

		@Override
		public void onLargeDataFail(String address, int size) {}
	};
	
	View.OnClickListener toolbarClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			// Back goes through onBackPressed, so unsaved toggle changes are still caught.
			case R.id.imgBack_user_smartplug_setting:
				onBackPressed();
				break;
			case R.id.imgHome_user_smartplug_setting:
				// -77 asks each screen up the chain to close, as onActivityResult passes it on.
				setResult(-77);
				finish();
				break;
			default:
				break;				
			}

		}		
	};
	
	/**
	 * Used as the negative button of alerts that end the screen.
	 */
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}		
	};
	
	DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The old worker is interrupted and waited out before the new one starts, so two
			// threads never send at once.
			if(worker != null && worker.isAlive()){
				worker.interrupt();   
				paused = true;
				while(worker.isAlive());
			}
			worker = null;
			paused = false;
			
			//Start worker thread
			worker = new Thread(keepAliveRunnable);
			worker.start();
			
			waitDialog.setTimeoutListener(timeoutListener);
			// If no code-30 reply closes the spinner within 8000 ms, timeoutListener replaces it
			// with a timeout alert.
			waitDialog.showSpinnerTimed(8000);			
		}		
	};
	
	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Leaves without sending, discarding the toggle changes.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
	};
		
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener(){

		@Override
		public void onTimeout() {
			waitDialog.dismissProgress();
			waitDialog.setNegativeListener(cancelListener);
			waitDialog.setNeutralListener(null);
			waitDialog.setPositiveListener(null);
			waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
		
	};
	
	Runnable keepAliveRunnable = new Runnable(){

		@Override
		public void run() {
			// Thread.sleep clears the interrupt status when it throws, so an interrupt that lands
			// during sleep is seen through the paused check after it instead.
			while(!Thread.interrupted() && !paused){
				try{
					Thread.sleep(60);
				} catch(InterruptedException e){
				}
				
				if(paused) break;
				
				// With 60 ms sleeps and 41 iterations per cycle, a send happens about every 2.5
				// seconds until code 30 or pause stops the thread.
				if(tick == 0){
					//Periodically send the updated device settings
					NetMessage msg = new NetMessage();
					msg.flags2 = 29;
					NetMessage.ExtendedStatus pluginfo = new NetMessage.ExtendedStatus();
					
					device.storeToExtendedStatus(pluginfo);					
					pluginfo.type = 16;
					msg.buffer = pluginfo.toBytes();
					
					msg.subtype = 96;
					NetClient.getInstance().sendData(msg.toBytes());
				}
				
				tick++;				
				// Wraps after 40, so tick runs 0..40; tick is a field and keeps its value when a
				// new worker starts.
				if(tick > 40) tick = 0;
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A child result of -77 is passed up; any other result clears resumed so the coming
		// onResume keeps this screen open.
		if(resultCode == -77){
			setResult(-77);
			finish();
		} else {
			resumed = false;
		}
	}
	
	@Override
	public void onBackPressed(){
		// Toggle states are stored as 1 or 0 before comparing with the baseline.
		device.extras.notifyOnSwitchOn = (byte)(notifyOnToggle.isChecked() ? 1 : 0); 
		device.extras.notifyOnSwitchOff = (byte)(notifyOffToggle.isChecked() ? 1 : 0);
		if(device.extras.notifyOnSwitchOn != savedDevice.extras.notifyOnSwitchOn  ||
			device.extras.notifyOnSwitchOff != savedDevice.extras.notifyOnSwitchOff){
			// The negative button here retries sending through retryListener, and the positive one
			// discards changes.
			waitDialog.setNegativeListener(retryListener);
			waitDialog.setPositiveListener(dismissListener);
			waitDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));			
		} else {
			super.onBackPressed();
		}
	}
	
	private void updateToggles(){
		notifyOnToggle.setChecked(device.extras.notifyOnSwitchOn > 0);
		notifyOffToggle.setChecked(device.extras.notifyOnSwitchOff > 0);		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Only records the orientation; the layout is not rebuilt.
		if(orientation != newConfig.orientation){
			orientation = newConfig.orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_smartplug_setting);

        //Initialize activity-level properties
		AppLogger.logInfo("ActivityUserSmartPlugScheduleSetting", "onCreate");
		waitDialog = new DialogManager(this);
    	waitDialog.setNegativeListener(cancelListener);
    	foregroundReceiver = new Receive_Foreground(this);
    	node = (GuardedConnection.SessionData)(getIntent().getSerializableExtra("NODE"));
    	kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)(getIntent().getSerializableExtra("DEVICE"));
		// The baseline starts as the intent's record until a connect completes.
		savedDevice = device.copy();
		resumed = false;
		
		ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_smartplug_setting);
		ImageView imgHome = (ImageView)findViewById(R.id.imgHome_user_smartplug_setting);
		ImageView imgSetup = (ImageView)findViewById(R.id.imgSetup_user_smartplug_setting);
		notifyOnText = (TextView)findViewById(R.id.txtNotifyOn_user_smartplug_setting);
		notifyOffText = (TextView)findViewById(R.id.txtNotifyOff_user_smartplug_setting);
		notifyOnToggle = (ToggleButton)findViewById(R.id.togglebtnNotifyOn_user_smartplug_setting);
		notifyOffToggle = (ToggleButton)findViewById(R.id.togglebtnNotifyOff_user_smartplug_setting);

		// The setup icon is hidden.
		imgSetup.setVisibility(View.INVISIBLE);

		// deviceTypeCode picks the labels. For 8 the toggles are hidden, and other values keep the layout
		// texts.
		if(device != null){
			switch(device.deviceTypeCode){
			case 13:
			case 18:
			case 303:
				notifyOnText.setText(getString(R.string.act_user_lightctrl_setting_on));
				notifyOffText.setText(getString(R.string.act_user_lightctrl_setting_off));
				break;
				
			case 5:
				notifyOnText.setText(getString(R.string.act_user_smartplug_setting_on));
				notifyOffText.setText(getString(R.string.act_user_smartplug_setting_off));
				break;
	
			case 12:
				notifyOnText.setText(getString(R.string.act_user_overheaddoor_setting_on));
				notifyOffText.setText(getString(R.string.act_user_overheaddoor_setting_off));
				break;
	
			case 8:
				notifyOnText.setVisibility(View.INVISIBLE);
				notifyOffText.setVisibility(View.INVISIBLE);
				notifyOnToggle.setVisibility(View.INVISIBLE);
				notifyOffToggle.setVisibility(View.INVISIBLE);
				break;
					
			case 9:
			case 304:
				notifyOnText.setText(getString(R.string.act_user_smartplug_setting_on));
				notifyOffText.setText(getString(R.string.act_user_smartplug_setting_off));
				break;
			}
		}
		
		updateToggles();
		imgBack.setClickable(true);
		imgBack.setOnClickListener(toolbarClickListener);
		imgHome.setClickable(true);
		imgHome.setOnClickListener(toolbarClickListener);				
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Pausing stops the spinner, the worker, the connection when kind is not 0, the foreground
		// receiver and any ConnectWaiter, then closes alerts.
		waitDialog.dismissProgress();
		paused = true;
		if(worker != null && worker.isAlive())
			worker.interrupt();  
		if(kind != 0)
			NetClient.getInstance().disconnect();
		foregroundReceiver.stop();
		
		if(connectTask != null){
			connectTask.stop();
			connectTask = null;
		}
		
		waitDialog.dismissAlert();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		paused = false;
		// Coming back after a pause without a child result closes the screen with -77.
		if(resumed){
			setResult(-77);
			finish();
			return;
		}
		resumed = true;
		foregroundReceiver.start();
		
		if(kind != 0){
			// The device's macAddress is the only line id passed to connect.
			long[] lineids = new long[]{device.macAddress};
			NetClient.getInstance().connect(getApplicationContext(), node, kind,
					lineids, dataListener, connectListener);					
		}
	}
	
	@Override
    protected void onStart(){
    	super.onStart();
    }
	
	private void sendNodeRequest(GuardedConnection.SessionData node){
		if(node == null) return;
		NetMessage msg = new NetMessage();
    	msg.flags2 = 122;
    	msg.subtype = 8;
    	//Node id, little-endian
    	long id = node.timestamp;
    	// Example: id 0x0102 gives buffer[0] = 0x02, buffer[1] = 0x01 and zeros in bytes 2 to 7.
    	msg.buffer[0] = (byte)((id) & 0xFF);		    	
    	msg.buffer[1] = (byte)((id >> 8) & 0xFF);
    	msg.buffer[2] = (byte)((id >> 16) & 0xFF);
    	msg.buffer[3] = (byte)((id >> 24) & 0xFF);
    	msg.buffer[4] = (byte)((id >> 32) & 0xFF);
    	msg.buffer[5] = (byte)((id >> 40) & 0xFF);
    	msg.buffer[6] = (byte)((id >> 48) & 0xFF);
    	msg.buffer[7] = (byte)((id >> 56) & 0xFF);
    	NetClient.getInstance().sendData(msg.toBytes(), node, 2, node.mode);
	}
}
