/*
 * Shows and edits a motor device's settings (a reverse toggle, a relay time of 1 to 200 and a
 * two-entry spinner) and, when they change, sends them to the device over NetClient. device is the
 * working copy the views edit, and savedDevice is the baseline, taken at start and refreshed from
 * connect results and incoming 0x42/0x1C records; onBackPressed compares the two with
 * matchesByCode. Confirming the send starts pollTask on a worker thread, which repeats the device
 * packet until an incoming reply sets stopRequested or an 8-second timed spinner expires. The
 * first onResume connects (kind not 0), onConnectFail retries once through ConnectWaiter, and
 * onPause stops the worker, disconnects and unregisters the receiver.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityUserMotorSetting extends Activity {

	/**
	 * Working copy: filled from the DEVICE extra, overwritten through assign in onConnectComplete
	 * and onActivityResult, written from the views in onBackPressed and serialized by pollTask.
	 */
	private DeviceRecord device;
	/**
	 * Baseline for change detection in onBackPressed; stays null when there is no DEVICE extra and
	 * kind is not 0.
	 */
	private DeviceRecord savedDevice;
	GuardedConnection.SessionData node;
	/**
	 * Connection kind from the KIND extra. 0 means no network: a default device is built, no
	 * connect is made and back leaves at once. Callbacks for any other kind are dropped.
	 */
	private int kind;
	private int lastOrientation = -1;
	/**
	 * Set on the first onResume; a later resume that still finds it true finishes with -77.
	 * onActivityResult clears it for results it does not finish on, so the next resume connects
	 * again.
	 */
	private boolean resumed;
	private boolean updatingUi;
	/**
	 * When true, the next onConnectComplete keeps device as it is and resets this flag.
	 */
	private boolean skipConnectCheck;
	
	private DialogHelper dialogHelper;
	private Receive_Foreground foregroundReceiver;
	private Thread worker;
	/**
	 * Volatile because pollTask reads it on the worker thread while UI and network callbacks write
	 * it.
	 */
	private volatile boolean stopRequested;
	/**
	 * pollTask counts 60 ms ticks here and sends only on tick 0. A non-zero holdTicks pauses
	 * sending without stopping the loop.
	 */
	private int elapsedTicks;
	private int holdTicks;
	/**
	 * Non-null after a first connect failure. A further failure then adds 10000 to the reason and
	 * shows the error instead of retrying again.
	 */
	private ConnectWaiter retryTask;

	ToggleButton reverseOcToggle;
	EditText relayOneInput;
	Spinner horizontalSpinner;
	NetClient.RecvListener receiveListener=new NetClient.RecvListener() {
		
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData nodeSd, int kind, int broadcastMode) {
			// Kinds 1 and 3 also need a session; for kind 2 a null session is let through.
			if(kind != ActivityUserMotorSetting.this.kind)
			{
				return;
			}
			if(kind==1 && nodeSd==null)
			{
				return;
			}
			if(kind==3 && nodeSd==null)
			{
				return;
			}			
			// Only frames whose second byte is 0 are handled, and the third byte picks the
			// command.
			if( data[1] == 0x00 )
			{
				switch(data[2])
				{
				// Reply to the sent settings: only when a worker is still alive does it stop it
				// and return the edited device as RESULT_OK; otherwise it only closes the progress
				// dialog.
				case 0x1E:
					dialogHelper.dismissProgress();
					if(worker != null && worker.isAlive())
					{
						worker.interrupt();
						stopRequested = true;
						Intent intent=new Intent();
						intent.putExtra("DEVICE", device);
						setResult(RESULT_OK, intent);
						finish();
					}
					return;
				// Accepted only on kind 2 with minor 1 and an id equal to the node timestamp; it
				// stops the worker and breaks to the error alert below.
				case 0x7E:
					if(kind != 2)
					{
						return;
					}
					NetMessage message = new NetMessage(data);
					NetMessage.LargeRecord lr = new NetMessage.LargeRecord();
					lr.fromBytes(message.buffer);
					if(lr.minor != 1)
					{
						return;
					}
					if(lr.id != node.timestamp)
					{
						return;
					}
					stopRequested = true;
					if(worker != null && worker.isAlive())
					{
						worker.interrupt();
					}
					break;
				// Needs flag 0 and a header matching the device's sequence and macAddress; like
				// 0x7E it stops the worker and ends in the error alert.
				case 0x76:
					message = new NetMessage(data);
					NetMessage.FlagBlock fb = new NetMessage.FlagBlock();
					fb.fromBytes(message.buffer);
					if (fb.flag != 0
					 || device.sequence != fb.header.sessionId
					 || device.macAddress != fb.header.timestamp) 
					{
						return;
					}
					stopRequested = true;
					if(worker != null && worker.isAlive())
					{
						worker.interrupt();
					}
					break;
				case 0x42:
				case 0x1C:
					message = new NetMessage(data);
					NetMessage.ExtendedRecord2 dp = new NetMessage.ExtendedRecord2();
					dp.fromBytes(message.buffer);
					// The record's identity fields are checked against savedDevice
					// (stream.sessionId to sequence, stream.timestamp to macAddress, stream.port to
					// deviceTypeCode, stream.flags to kind). When the content differs, the baseline is
					// reloaded, so later change detection compares against the latest device
					// state.
					if( dp.header.sessionId != savedDevice.sequence || dp.header.timestamp != savedDevice.macAddress || dp.header.port != savedDevice.deviceTypeCode
						|| dp.header.flags != savedDevice.kind )
					{
						return;
					}
					// Scratch record, loaded only to compare with the baseline.
					DeviceRecord dev = new DeviceRecord((short)0x0000);
					dev.loadFrom(dp);
					if(!dev.matchesByCode(savedDevice, dp.header.port))
					{
						savedDevice.loadFrom(dp);
					}
					return;
				default:
					return;					
				}
				// Reached only by the break from 0x7E or 0x76: shows the connect-fail text for
				// code 4, and its only button finishes with -77.
				dialogHelper.dismissProgress();
				dialogHelper.setNegativeListener(finishListener);
				dialogHelper.setPositiveListener(null);
				dialogHelper.showAlert(true, getString(R.string.dialog_title_message) , ConnectFailText.getConnectFailText(getApplicationContext(), 4));
			}
		}
		
		@Override
		public void onLargeDataRecv(String mac,int node_tid,byte data[]) 
		{
		}
	};
	
	NetClient.ConnectListener connectListener=new NetClient.ConnectListener() {
		
		@Override
		public void onConnectComplete(GuardedConnection.SessionData nodeSd, int kind) 
		{
			if( nodeSd == null )
			{
				return;
			}			
			// Clearing this means a later failure starts a new retry instead of being counted as a
			// second one.
			retryTask = null;
			dialogHelper.dismissProgress();
			node = nodeSd;
			ActivityUserMotorSetting.this.kind= kind;
			if(!skipConnectCheck)
			{
				ArrayList<DeviceRecord> records = null;
				// Kind 1 reads lineItems, 3 frames and 2 history; any other kind leaves records
				// null, so device keeps its values.
				if(kind == 1)
				{
					records = node.lineItems;
				}
				else if(kind == 3)
				{
					records = node.frames;
				}
				else if(kind == 2)
				{
					records = node.history;
				}
				if(records != null)
				{
					for(DeviceRecord record : records)
					{
						// The device is matched by sequence, macAddress and kind in the list for this
						// kind. On a match it is refreshed, and the baseline is copied from it.
						if( record.sequence== device.sequence
						 && record.macAddress == device.macAddress
						 && record.kind == device.kind )
						{
							device.assign(record);
							savedDevice = device.copy();
							refreshViews();
							break;
						}
					}
				}
			}
			else
			{
				skipConnectCheck = false;
			}
			// Only service states 2 and 3 let the screen continue; any other state stops the
			// worker and shows an alert that finishes with -77.
			int serviceState= NetClient.getInstance().getServiceState();
			if(serviceState != 2 && serviceState != 3)
			{
				stopRequested = true;
				if(worker != null && worker.isAlive())
				{
					worker.interrupt();
				}
				dialogHelper.dismissProgress();
				dialogHelper.setNegativeListener(finishListener);
				dialogHelper.setPositiveListener(null);
				dialogHelper.showAlert(true, getString(R.string.dialog_title_message) , getString(R.string.dialog_content_errormode));
			}
			else
			{
				if(ActivityUserMotorSetting.this.kind == 2)
				{
					if(!node.dirty)
					{
						sendNodeQuery(node);
					}				
				}
			}
		}

		@Override
		public void onConnectFail(int reason, GuardedConnection.SessionData nodeSd,int kind) 
		{
			if(nodeSd==null) return;
			// Failures for another session or kind are ignored.
			if(nodeSd.timestamp != node.timestamp || ActivityUserMotorSetting.this.kind != kind)
			{
				return;
			}
			stopRequested = true;
			if(worker != null && worker.isAlive())
			{
				worker.interrupt();
			}
			// Example: reason 3 with no retryTask gives msg 3 and starts a ConnectWaiter with 3;
			// if a retryTask exists, msg becomes 10003 and the alert shows the text for 3.
			int msg = reason;
			if(retryTask != null)
			{
				msg += 10000;
			}
			if(msg >= 10000)
			{
				dialogHelper.dismissProgress();
				dialogHelper.setNegativeListener(finishListener);
				dialogHelper.setPositiveListener(null);
				dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), msg - 10000));
			}
			else
			{
				if(retryTask != null)
				{
					if(retryTask.isRunning()) 
					{
						return;
					}
				}
				if(!dialogHelper.isProgressShowing())
				{
					dialogHelper.showSpinner();
				}
				long[] deviceIds = new long[1];
				deviceIds[0] = device.macAddress;
				retryTask = new ConnectWaiter(ActivityUserMotorSetting.this, msg, node, ActivityUserMotorSetting.this.kind, deviceIds, receiveListener, connectListener);
				retryTask.start();
			}
		}

		@Override
		public void onLargeDataFail(String mac,int node_tid) 
		{
		}
	};
	
	AdapterView.OnItemSelectedListener spinListener=new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
			// The selection takes effect only when onBackPressed reads getSelectedItemPosition;
			// updatingUi marks the changes made by refreshViews.
			if(device==null)
			{
				return;
			}
			if(updatingUi)
			{
				return;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
	};
	
	/**
	 * Copies device.motorInfo into the views. updatingUi stays true meanwhile so spinner callbacks
	 * can tell the changes apart from user input.
	 */
	private void refreshViews()
	{		
		if(device==null) 
		{
			return;
		}
		updatingUi=true;
		if(device.motorInfo.reverseOc != 0) reverseOcToggle.setChecked(true);
		else reverseOcToggle.setChecked(false);
		// Read as unsigned: a stored byte of -56 shows as 200, and 0 shows as 1.
		int relayOneTime = device.motorInfo.relayOneTime & 0xff;
		if(relayOneTime<=0) relayOneTime=1;
		relayOneInput.setText(Integer.toString(relayOneTime));
		// layoutMode 0x03 maps to spinner index 1. Every other value maps to index 0.
		if(device.motorInfo.layoutMode==0x03) 
		{
			horizontalSpinner.setSelection(1);
		}
		else
		{
			horizontalSpinner.setSelection(0);
		}
		updatingUi=false;
	}
	
	View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent;
			switch(v.getId())
			{
			case R.id.imgBack_user_motor_setting:
				onBackPressed();
				break;
				
			case R.id.llayoutAddCamera_user_motor_setting:
				String ssid = NetworkUtils.getWifiSsid(getApplicationContext());
				// The camera screen opens only for kind 1 on a Wi-Fi network whose SSID starts
				// with "SK-", or when nearbyEnabled is set; otherwise a toast is shown.
				if((kind==1 && ssid.startsWith("SK-")) || ApplicationIOTNoGroup.getInstance().nearbyEnabled)
				{
					intent = new Intent(ActivityUserMotorSetting.this, ActivityUserHomeGuardBoxSettingCamera.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					// Request 63 is the only code whose result onActivityResult acts on.
					startActivityForResult(intent, 63);
				}
				else
				{     
					Toast.makeText(getApplicationContext(),
			                ActivityUserMotorSetting.this.getString(R.string.dialog_content_skLimit),
			                   				Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.llayoutSchedule_user_motor_setting:
				// Request code 0: any result other than -77 only clears resumed, so the screen
				// stays and reconnects on resume.
				intent = new Intent(ActivityUserMotorSetting.this, ActivityUserOverheaddoor2Schedule2Menu.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				startActivityForResult(intent, 0);
				break;
			case R.id.llayoutNetInfo_user_motor_setting:
				intent = new Intent(ActivityUserMotorSetting.this, ActivityUserDeviceNetInfo.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				startActivityForResult(intent, 0);
				break;
			case R.id.imgHome_user_motor_setting:
				// -77 asks the caller to close too; onActivityResult passes the same code up when
				// a child returns it.
				setResult(-77);
				finish();
				break;
			}
		}
	};
	
	/** Sends the node's 64-bit timestamp, little-endian, as a query (command 0x7A). */
	private void sendNodeQuery(GuardedConnection.SessionData node) 
	{
		if(node == null) return;
		NetMessage cf = new NetMessage();		
		cf.flags2 = 0x7A;
		cf.subtype=0x08;
		// Example: timestamp 0x0102 gives bs[0]=0x02, bs[1]=0x01 and zeros in bs[2..7].
		long ts = node.timestamp;
		byte[] bs = cf.buffer;
		bs[0] = (byte) (ts & 0x00ff);
		bs[1] = (byte) ((ts>>8) & 0x00ff);
		bs[2] = (byte) ((ts>>16) & 0x00ff);
		bs[3] = (byte) ((ts>>24) & 0x00ff);
		bs[4] = (byte) ((ts>>32) & 0x00ff);
		bs[5] = (byte) ((ts>>40) & 0x00ff);
		bs[6] = (byte) ((ts>>48) & 0x00ff);
		bs[7] = (byte) ((ts>>56) & 0x00ff);
		NetClient.getInstance().sendData(cf.toBytes(), node, 2, node.mode);	
	}
	DialogInterface.OnClickListener finishListener=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};
	
	DialogInterface.OnClickListener retryListener=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any running worker is interrupted and waited for before the counters are reset, so
			// the new thread never shares elapsedTicks with an old one.
			if(worker != null)
			{
				if(worker.isAlive())
				{
					worker.interrupt();
					stopRequested = true;
					while(worker.isAlive()) {}
				}
			}
			worker = null;
			stopRequested = false;
			elapsedTicks = 0;
			holdTicks = 0;
			worker = new Thread(pollTask);
			worker.start();
			dialogHelper.setTimeoutListener(timeoutListener);
			// If no reply stops the spinner within 8000 ms, timeoutListener shows the timeout
			// alert.
			dialogHelper.showSpinnerTimed(8000);
		}
	};
	
	DialogInterface.OnClickListener cancelListener=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Leaves without sending; the edited values in device are not returned.
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	DialogHelper.TimeoutListener timeoutListener=new DialogHelper.TimeoutListener() {
		
		@Override
		public void onTimeout() {
			dialogHelper.dismissProgress();
			dialogHelper.setNegativeListener(finishListener);
			dialogHelper.setNeutralListener(null);
			dialogHelper.setPositiveListener(null);
			dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};
	/**
	 * Sends the current device settings repeatedly until stopRequested is set or the thread is
	 * interrupted outside its sleep.
	 */
	Runnable pollTask=new Runnable() {
		
		@Override
		public void run() {
			while(!Thread.interrupted() && !stopRequested)
			{
				try {Thread.sleep(60);}
				catch(InterruptedException e) {}
				if(stopRequested) 
				{
					break;
				}
				if(holdTicks != 0) continue;
				if(elapsedTicks == 0)
				{
					NetMessage nm = new NetMessage();
					nm.flags = 0;
					nm.flags2 = 0x1D;
					NetMessage.ExtendedRecord2 dp = new NetMessage.ExtendedRecord2();
					// The packet is built from the edited device on each send, then its sequence
					// is set to 0x60A2.
					device.fillPacket(dp);
					dp.sequence = 0x60A2;
					nm.buffer = dp.toBytes();
					nm.subtype = (byte)0xDF;
					NetClient.getInstance().sendData(nm.toBytes());
				}
				elapsedTicks++;
				// Ticks 0 to 40 pass before the reset, so one packet goes out every 41 ticks,
				// about 2.46 s.
				if(elapsedTicks > 40)
				{
					elapsedTicks = 0;
				}
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==-77)
		{
			setResult(-77);
		}
		else
		{
			DeviceRecord dr;
			resumed=false;
			switch(requestCode)
			{
			case 63:
				// A non-OK result from request 63 returns without finishing; resumed is already
				// cleared, so the screen reconnects on resume.
				if(resultCode!=RESULT_OK || data==null) return;
				dr=(DeviceRecord)data.getSerializableExtra("DEVICE");
				device.assign(dr);
				Intent intent=new Intent();
				intent.putExtra("DEVICE", device);
				// NEED_FINISH tells the caller to close as well; this screen then finishes below.
				intent.putExtra("NEED_FINISH", true);
				setResult(RESULT_OK, intent);
				break;
			default:
				return;
			}
		}
		finish();
	}
	
	@Override
	public void onBackPressed() 
	{
		if(kind==0)
		{
			super.onBackPressed();
			return;
		}
		if(device!=null)
		{
			// The toggle is written into device before the time is checked, so it stays changed
			// even when the toast rejects the time.
			if(reverseOcToggle.isChecked())
				device.motorInfo.reverseOc=1;
			else
				device.motorInfo.reverseOc=0;
			int relayOneTime=-1;
			String relayOneText = relayOneInput.getText().toString();
			try
			{
				relayOneTime=Integer.parseInt(relayOneText);
			}
			catch(NumberFormatException ex)
			{
				ex.printStackTrace();
			}
			// Accepted range is 1..200. Unparsable text leaves relayOneTime at -1, so the toast shows and
			// the screen stays open.
			if(relayOneTime<=0 || relayOneTime > 200)
			{
				Toast.makeText(getApplicationContext(),
		                "時間請輸入有效數字(1-200)",
		                   				Toast.LENGTH_SHORT).show();				
			}
			else
			{
				// Example: 200 is stored as byte -56, which refreshViews reads back as 200 through
				// & 0xff.
				device.motorInfo.relayOneTime = (byte)relayOneTime;
				if(horizontalSpinner.getSelectedItemPosition() == 1)
				{
					device.motorInfo.layoutMode = 0x03;
				}
				else
				{
					device.motorInfo.layoutMode = 0x00;
				}
				// No change leaves normally. On a change the dialog's negative button sends
				// through retryListener, and its positive button discards through cancelListener.
				if(device.matchesByCode(savedDevice, savedDevice.deviceTypeCode))
				{
					super.onBackPressed();
				}
				else
				{
					dialogHelper.setNegativeListener(retryListener);
					dialogHelper.setPositiveListener(cancelListener);
					dialogHelper.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
				}
			}
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if(lastOrientation!=config.orientation)
		{
			lastOrientation=config.orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_motor_setting);
		AppLogger.logInfo("ActivityUserMotorSetting", "onCreate");
		
		dialogHelper = new DialogHelper(this);
		dialogHelper.setNegativeListener(finishListener);
		foregroundReceiver = new Receive_Foreground(this);
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		// A missing KIND extra gives 0, the offline mode.
		kind=getIntent().getIntExtra("KIND", 0);
		device=(DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		if(kind==0)
		{
			// In offline mode the DEVICE extra is replaced by a new record with type code 0x013C
			// and a relay time of 5.
			device=new DeviceRecord((short)0x013C);
			device.motorInfo.relayOneTime = 0x05;
		}
		if(device != null)
		{
			savedDevice = device.copy();
		}
		resumed=false;
		updatingUi=false;

		ImageView imageView=(ImageView)findViewById(R.id.imgBack_user_motor_setting);
		reverseOcToggle=(ToggleButton)findViewById(R.id.togglebtnReverseOC_user_motor_setting);
		relayOneInput=(EditText)findViewById(R.id.editRelay1_user_motor_setting);
		horizontalSpinner = (Spinner)findViewById(R.id.spinHorizontal_user_motor_setting);
		LinearLayout llAddCamera=(LinearLayout)findViewById(R.id.llayoutAddCamera_user_motor_setting);
		LinearLayout llSchedule=(LinearLayout)findViewById(R.id.llayoutSchedule_user_motor_setting);
		LinearLayout llNetInfo=(LinearLayout)findViewById(R.id.llayoutNetInfo_user_motor_setting);
		TextView editVersion=(TextView)findViewById(R.id.txtVersion_user_motor_setting);
		skipConnectCheck = false;
		
		List<String> ls=new ArrayList<String>();
		ls.add("三鍵式");
		ls.add("雙鍵式");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, ls);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		horizontalSpinner.setAdapter(dataAdapter);
		
		// Called after the adapter is set, so the spinner has both entries when setSelection runs.
		refreshViews();
		// The version label shows device.payload converted by bytesToString.
		editVersion.setText(getString(R.string.act_user_version_ver)+"\t"+NetworkUtils.bytesToString(device.payload));
		imageView.setClickable(true);
		imageView.setOnClickListener(clickListener);
		llAddCamera.setClickable(true);
		llAddCamera.setOnClickListener(clickListener);
		llSchedule.setClickable(true);
		llSchedule.setOnClickListener(clickListener);
		llNetInfo.setClickable(true);
		llNetInfo.setOnClickListener(clickListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		dialogHelper.dismissProgress();
		// Stops pollTask, and for kinds other than 0 closes the connection. resumed stays true, so
		// the next onResume finishes unless onActivityResult cleared it.
		stopRequested = true;
		if(worker != null && worker.isAlive())
		{
			worker.interrupt();
		}
		if(kind!=0)
		{
			NetClient.getInstance().disconnect();
		}
		foregroundReceiver.unregister();
		if(retryTask != null)
		{
			retryTask.stop();
			retryTask = null;
		}
		dialogHelper.dismissAlert();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		stopRequested = false;
		// A second resume means the user came back without a handled child result, so the screen
		// closes with -77.
		if(resumed)
		{
			setResult(-77);
			finish();
		}
		else
		{
			resumed=true;
			foregroundReceiver.register();
			if(kind!=0)
			{
				long[] deviceIds = new long[1];
				deviceIds[0] = device.macAddress;
				// Only the first resume connects. macAddress is passed in a one-element array.
				NetClient.getInstance().connect(getApplicationContext(), node, kind, deviceIds, receiveListener, connectListener);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	final Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				
			}
		}
	};
}
