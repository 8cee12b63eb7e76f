/*
 * Lets the user pick a device's guard sensor and linked relays, then sends the edited device
 * record back to the device and waits for its answer. onResume opens a NetClient connection when
 * kind is non-zero, and onPause closes it. Each button opens a sub-screen with the device, node
 * and kind; a returned record replaces device and sets one of three change flags. Back with
 * changes asks first; confirming starts a worker thread that sends a report packet in repeats,
 * under an 8-second spinner. A type-30 reply ends the screen with RESULT_OK; matching type-126 or
 * 118 replies show a failure alert.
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

import app.device.DeviceRecord;
import app.device.NetClient;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

public class ActivityUserLockEyeGuardMenu extends Activity
{		
	private int orientation = -1;		
	/**
	 * Registered in onResume and unregistered in onPause, so it is active only while this screen
	 * is in the foreground.
	 */
	private Receive_Foreground foregroundReceiver;	
	
	/**
	 * Comes from the intent and is replaced by onConnectComplete. Its timestamp filters connect
	 * failures and type-126 replies.
	 */
	GuardedConnection.SessionData node;	
	DeviceRecord device;				
	/**
	 * Zero means no connection: onResume and onPause skip NetClient, and the back button just pops
	 * the screen.
	 */
	private int kind;		
	/**
	 * Set in onResume and cleared in onActivityResult, so a resume that does not follow a
	 * sub-screen result finds it still true and closes the screen.
	 */
	private boolean resumed;
	/**
	 * The three flags are set only by results from request codes 60, 61 and 62. They decide
	 * whether back asks to send, and which flag bits the worker adds to its packet.
	 */
	private boolean sensorChanged;
	private boolean relayChanged;
	private boolean autoChanged;
	/**
	 * Only one worker should run, so retryListener stops and waits for any old one before it
	 * starts a new one.
	 */
	private Thread worker;
	/**
	 * Volatile because the UI thread sets it while the worker thread reads it in its loop.
	 */
	private volatile boolean stopRequested;
	/**
	 * Touched by the worker loop and reset to 0 by retryListener before each new worker starts, so
	 * the first loop pass sends at once.
	 */
	private int tickCount;	
	private DialogManager dialog;
	/**
	 * Non-null while a ConnectWaiter is retrying a failed connect. onConnectFail reads it to
	 * choose between a retry and an alert.
	 */
	private ConnectWaiter pendingRequest;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Only keeps the latest orientation value; the activity is not recreated here.
		if (orientation != newConfig.orientation) 
		{
		    orientation = newConfig.orientation;
		}
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_overheaddoor2_guard);		
		
		dialog = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this);		
		
		// The DEVICE extra must be present: getSerializableExtra returns null when it is missing,
		// and the copy call below would then throw.
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);		
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		device.copy();		
		
		resumed = false;
		sensorChanged = false;
		relayChanged = false;
		autoChanged = false;		
		
		ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_guard);
		ImageView imgHome = (ImageView) findViewById(R.id.imgHome_user_overheaddoor_guard);		
		
		Button btnSetSensor = (Button) this.findViewById(R.id.btnSetSensor_user_overheaddoor_guard);
		Button btnSetRelay = (Button) this.findViewById(R.id.btnSetRelay_user_overheaddoor_guard);
		Button btnSetAutoGuard = (Button) this.findViewById(R.id.btnAutoGD_user_overheaddoor_guard);
		Button btnSetAutoOpen = (Button) this.findViewById(R.id.btnAutoOpen_user_overheaddoor_guard);
		Button btnSetSchedule = (Button) this.findViewById(R.id.btnSchedule_user_overheaddoor_guard);
		
		btnSetSensor.setText("保全感應器選擇");
		btnSetRelay.setText("保全連動開關選擇");
		btnSetAutoGuard.setText("入侵警報連動開關選擇");
		btnSetAutoOpen.setText("破壞警報連動開關選擇");
		btnSetSchedule.setText("高溫警報連動開關選擇");
		
		// For deviceTypeCode 330 only the sensor button stays visible.
		if(device.deviceTypeCode == 330)
		{
			btnSetRelay.setVisibility(View.GONE);
			btnSetAutoGuard.setVisibility(View.GONE);
			btnSetAutoOpen.setVisibility(View.GONE);
			btnSetSchedule.setVisibility(View.GONE);
		}
		
		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);		
		
		imgHome.setClickable(true);
		imgHome.setOnClickListener(clickListener);
		
		btnSetSensor.setOnClickListener(clickListener);
		btnSetRelay.setOnClickListener(clickListener);
		btnSetAutoGuard.setOnClickListener(clickListener);
		btnSetAutoOpen.setOnClickListener(clickListener);
		btnSetSchedule.setOnClickListener(clickListener);		
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Stops everything the screen started in onResume or during a send: the progress dialog,
		// the worker, the connection, the receiver, any waiter and any alert.
		dialog.dismissProgress();
		stopRequested = true;
		if((worker != null) && worker.isAlive()) { worker.interrupt(); }			
		// The connection is owned only while the screen is in the foreground; onResume opens it
		// again when kind is non-zero.
		if(kind != 0) { NetClient.getInstance().disconnect(); }	
		foregroundReceiver.unregister();        
		
		if(pendingRequest != null) 
		{ 
			pendingRequest.stop();
			pendingRequest = null;
		}
		dialog.dismissAlert();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// onActivityResult runs before onResume and clears this flag. A resume that does not come
		// from a sub-screen, such as a return from the background, ends the screen with -77
		// instead.
		if(resumed == true)
		{
			setResult(-77);
        	finish();        	
        	return;  			 
		}        
		
		resumed = true;
		foregroundReceiver.register();
		
		if(kind != 0)
		{
			// The one-element array carries the device's macAddress. The same value goes to the
			// ConnectWaiter on retries.
			long[] endTime = new long[1];            
            endTime[0] = device.macAddress;
			NetClient.getInstance().connect(getApplicationContext(), node, kind, endTime, recvListener, connectListener);
		}
	}	
	
	NetClient.RecvListener recvListener = new NetClient.RecvListener()
	{
		@Override
		public void onRecv(byte[] recv, GuardedConnection.SessionData nodedata, int kind, int otherconn)
		{			
			// Check session data & kind
			if(kind != ActivityUserLockEyeGuardMenu.this.kind) { return; }
			
			// Kinds 1 and 3 need session data to act on a packet; other kinds may arrive without
			// it.
			if((kind == 1) && (nodedata == null)) { return; }
			if((kind == 3) && (nodedata == null)) { return; }
			
			// Packets whose second byte is non-zero are ignored. The third byte selects the
			// message type.
			if(recv[1] != 0) { return; }
			
			// Type 30 is only acted on while a worker is sending. Then the worker is stopped and
			// the current device record is returned with RESULT_OK. At any other time the packet
			// is dropped.
			if(recv[2] == 30)
			{
				dialog.dismissProgress();
				if((worker != null) && worker.isAlive())
				{
					worker.interrupt();
					stopRequested = true;	
					
					Intent resultData = new Intent();
	        		resultData.putExtra("DEVICE", device);            		
	        		setResult(Activity.RESULT_OK, resultData);
	        		finish();
				}
				return;
			}
			
			// Type 126 counts only for kind 2, minor 1 and the current node's timestamp. Type 118
			// counts only for flag 0 and the device's own sequence and macAddress. Any other type is
			// ignored. Accepted ones fall through to the failure alert.
			if(recv[2] == 126)         
            {
				if(ActivityUserLockEyeGuardMenu.this.kind != 2) { return; }
				
				NetMessage largeRecvMessage = new NetMessage(recv);
    			NetMessage.LargeRecord largeData = new NetMessage.LargeRecord();
    			largeData.fromBytes(largeRecvMessage.buffer);
    					
    			if(largeData.minor != 1) { return; }				
    			if(largeData.id != node.timestamp) { return; }		
            }
			else if(recv[2] == 118)
			{
				// Check report request
				NetMessage reportMessageData = new NetMessage(recv);				
				NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
    	        flagBlock.fromBytes(reportMessageData.buffer);
    	        
    	        if(flagBlock.flag != 0) { return; }
    	        
    	        if((device.sequence != flagBlock.header.sessionId) || (device.macAddress != flagBlock.header.timestamp)) { return; }
			}
			else
			{
				return;
			}
			
			// Only a type-126 or type-118 packet that passed every filter above reaches here. The
			// alert's only button closes the screen with -77.
			dialog.dismissProgress();
        	dialog.setNegativeListener(closeListener);
        	dialog.setPositiveListener(null);
        	dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
		}
		
		@Override
		public void onLargeDataRecv(String fid, int index, byte[] data2){}
	};
	
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
	{
		@Override
		public void onConnectComplete(GuardedConnection.SessionData nodeData, int kind) 
		{			
			// A completion without session data is ignored and leaves any running waiter in place.
			if(nodeData == null) { return; }
			
			pendingRequest = null;			
			dialog.dismissProgress();
			
			// Later sends, connect-fail checks and sub-screen intents use this new node and kind.
			ActivityUserLockEyeGuardMenu.this.node = nodeData;
			ActivityUserLockEyeGuardMenu.this.kind = kind;			
			
			// Only service states 2 and 3 allow the screen to stay; any other state shows an error
			// alert that closes it.
			int state = NetClient.getInstance().getServiceState();            	
        	if((state != 2) && (state != 3))        	
        	{
        		dialog.setNegativeListener(closeListener);
            	dialog.setPositiveListener(null);
            	dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
        	}
		}
		
		@Override
		public void onConnectFail(int errorCode, GuardedConnection.SessionData nodeData, int kind) 
		{
			if(nodeData == null) { return; }
			// Failures for another node timestamp or kind belong to another connection and are
			// dropped.
			if(nodeData.timestamp != node.timestamp) { return; }
			if(ActivityUserLockEyeGuardMenu.this.kind != kind) { return; }			
			
			// With a waiter already present, any code is pushed to 10000 or above, so a second
			// failure ends in an alert. For example, code 3 with no waiter starts a retry, and a
			// later code 3 becomes 10003, which shows the text for 3. A code that arrives already
			// at 10000 or more also shows an alert at once.
			if(pendingRequest != null) { errorCode = errorCode +10000; }
			
			if(errorCode >= 10000)
			{
				dialog.dismissProgress();
				dialog.setNegativeListener(closeListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), errorCode - 10000));
			}
			else
			{
				if((pendingRequest != null) && pendingRequest.isRunning()) { return; }
				
				if(dialog.isProgressShowing() == false) { dialog.showSpinner(); }
				// The waiter gets the failure code, node, kind and macAddress, plus both
				// listeners, so its results come back through this same listener pair.
				pendingRequest = new ConnectWaiter(ActivityUserLockEyeGuardMenu.this, errorCode, node, ActivityUserLockEyeGuardMenu.this.kind, new long[]{device.macAddress}, recvListener, connectListener);				
				pendingRequest.start();				
			}
		}

		@Override
		public void onLargeDataFail(String fid, int index) {}		
	};	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		super.onActivityResult(requestCode, resultCode, data);
		
		// -77 and anything lower passes up the chain unchanged, so a home or close action in a
		// sub-screen unwinds every screen back to the start.
		if(resultCode <= -77)
		{
			setResult(resultCode);
        	finish();
        	return;
		}
		
		// Clearing this before onResume runs lets the screen stay open after a sub-screen returns.
		resumed = false;
		
		Bundle kit;
    	// Each code handles a result only if it is RESULT_OK with data and a non-null DEVICE.
    	// Otherwise device and the flags stay unchanged.
    	switch(requestCode)
    	{
	    	case 60:
	    	{
	    		if(data != null)
	    		{
	    			if(resultCode == Activity.RESULT_OK)
	    			{
	    				kit = data.getExtras();		    		
	    				DeviceRecord d = (DeviceRecord)kit.getSerializable("DEVICE");
	    				if(d != null)
	    				{
	    					device = d;
	    					device.copy();
	    					sensorChanged = true;
	    				}
	    			}
	    		}
	    		
	    		break;
	    	}
	    	
	    	case 61:
	    	{
	    		if(data != null)
	    		{
	    			if(resultCode == Activity.RESULT_OK)
	    			{
	    				kit = data.getExtras();		    		
	    				DeviceRecord d = (DeviceRecord)kit.getSerializable("DEVICE");
	    				if(d != null)
	    				{
	    					device = d;
	    					device.copy();
	    					relayChanged = true;
	    				}
	    			}
	    		}
	    		
	    		break;
	    	}
	    	
	    	// All three alarm-link buttons share request code 62 and differ only in GUARD_MODE, so
	    	// any of them sets autoChanged.
	    	case 62:
	    	{
	    		if(data != null)
	    		{
	    			if(resultCode == Activity.RESULT_OK)
	    			{
	    				kit = data.getExtras();		    		
	    				DeviceRecord d = (DeviceRecord)kit.getSerializable("DEVICE");
	    				if(d != null)
	    				{
	    					device = d;
	    					device.copy();
	    					autoChanged = true;
	    				}
	    			}
	    		}
	    		
	    		break;
	    	}
    	}
	}
	
	@Override
	public void onBackPressed()
	{
		// With no connection nothing can be sent, so back never asks about changes.
		if(kind == 0)
		{
			super.onBackPressed();
			return;
		}
		
		// The dialog is not cancelable. Its negative button starts the send, and its positive
		// button leaves with RESULT_CANCELED and discards the changes.
		if((sensorChanged == true) || (relayChanged == true) || (autoChanged == true))
		{
			dialog.setNegativeListener(retryListener);
			dialog.setPositiveListener(cancelListener);			
			dialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Every sub-screen gets the current device, node and kind, so changes made earlier in one
	 * sub-screen carry into the next.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
            Intent intent;
    		switch(v.getId())
    		{
    			case R.id.imgBack_user_overheaddoor_guard:
    			{
    				ActivityUserLockEyeGuardMenu.this.onBackPressed();
            		break;
    			}
	    		
    			case R.id.btnSetSensor_user_overheaddoor_guard:
	    		{
	    			intent = new Intent(ActivityUserLockEyeGuardMenu.this, ActivityUserLockEyeGuardSensor.class);
                	intent.putExtra("DEVICE", device);
                	intent.putExtra("NODE", node);
                	intent.putExtra("KIND", kind);                    
                    ActivityUserLockEyeGuardMenu.this.startActivityForResult(intent, 60);
	    			
	    			break;
	    		}
	    		
    			case R.id.btnSetRelay_user_overheaddoor_guard:
	    		{
	    			intent = new Intent(ActivityUserLockEyeGuardMenu.this, ActivityUserLockEyeGuardRelay.class);
                	intent.putExtra("DEVICE", device);
                	intent.putExtra("NODE", node);
                	intent.putExtra("KIND", kind);                    
                    ActivityUserLockEyeGuardMenu.this.startActivityForResult(intent, 61);
	    			
	    			break;
	    		}
	    		
    			case R.id.btnAutoGD_user_overheaddoor_guard://入侵警報連動開關選擇:有按鈕不同頁面
	    		{
	    			intent = new Intent(ActivityUserLockEyeGuardMenu.this, ActivityUserLockEyeGuardRelay.class);
                	intent.putExtra("DEVICE", device);
                	intent.putExtra("NODE", node);
                	intent.putExtra("KIND", kind);                    
                    // GUARD_MODE values 1, 2 and 3 pick which alarm's link list the relay screen
                    // edits; the sensor and relay buttons send no mode.
                    intent.putExtra("GUARD_MODE", 1);                    
                    ActivityUserLockEyeGuardMenu.this.startActivityForResult(intent, 62);
	    			
	    			break;
	    		}
	    		
    			case R.id.btnAutoOpen_user_overheaddoor_guard://破壞警報連動開關選擇:有按鈕不同頁面
	    		{
	    			intent = new Intent(ActivityUserLockEyeGuardMenu.this, ActivityUserLockEyeGuardRelay.class);
                	intent.putExtra("DEVICE", device);
                	intent.putExtra("NODE", node);
                	intent.putExtra("KIND", kind);                    
                    intent.putExtra("GUARD_MODE", 2);                    
                    ActivityUserLockEyeGuardMenu.this.startActivityForResult(intent, 62);
	    			
	    			break;
	    		}
	    		
    			case R.id.btnSchedule_user_overheaddoor_guard://高溫警報連動開關選擇:有按鈕不同頁面
	    		{
	    			intent = new Intent(ActivityUserLockEyeGuardMenu.this, ActivityUserLockEyeGuardRelay.class);
                	intent.putExtra("DEVICE", device);
                	intent.putExtra("NODE", node);
                	intent.putExtra("KIND", kind);                    
                    intent.putExtra("GUARD_MODE", 3);                    
                    ActivityUserLockEyeGuardMenu.this.startActivityForResult(intent, 62);
	    			
	    			break;
	    		}	    		
	    				    		
	    		case R.id.imgHome_user_overheaddoor_guard:
	    		{
	    			// -77 asks every screen below this one to close as well; see onActivityResult.
	    			setResult(-77);
                	finish();
	    			break;
	    		}
    		}
        }
    };
    
    /**
     * Used by every error and timeout alert here. Closing always returns -77 rather than a device
     * result.
     */
    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {                    	
        	setResult(-77);
        	finish();
        }
    };
    
    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
        	// The busy wait blocks the UI thread until the old worker ends, so two workers never
        	// send at once.
        	if((worker != null) && worker.isAlive()) 
        	{ 
        		worker.interrupt(); 
        		stopRequested = true;
        		
        		while(worker.isAlive() == true) {}
        	}
        	
        	worker = null;
        	stopRequested = false;
        	// A count of zero makes the new worker send on its first pass.
        	tickCount = 0;

        	worker = new Thread(pollRunnable);
        	worker.start();						
			        	
        	// If no type-30 reply stops the spinner within 8000 ms, timeoutListener shows the
        	// timeout alert.
        	ActivityUserLockEyeGuardMenu.this.dialog.setTimeoutListener(timeoutListener);
            ActivityUserLockEyeGuardMenu.this.dialog.showSpinnerTimed(8000);
        }
    };
    
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {                    	
        	// The edited device is not returned, so the caller keeps its own copy.
        	setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };
    
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener()
    {
		@Override
		public void onTimeout() {
			// Fires only when the timed spinner runs out. The worker is not stopped here but is
			// stopped later by onPause or by a type-30 reply.
			dialog.dismissProgress();
        	dialog.setNegativeListener(closeListener);
        	dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);                        	             
            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}    	
    };
    
    Runnable pollRunnable = new Runnable()
    {
		@Override
		public void run() 
		{
			// The loop stops on an interrupt or on stopRequested. An interrupt caught during sleep
			// clears the flag, so stopRequested is checked again right after the sleep.
			while((Thread.interrupted() == false) && (stopRequested == false))
			{
				try { Thread.sleep(60); } catch (InterruptedException e){}
				if(stopRequested) { break; }				
				
				// With the count reset after 40, a packet goes out once every 41 passes. At 60 ms
				// or more per pass, that is about every 2.46 seconds until a reply or a stop.
				if(tickCount == 0)
				{
					NetMessage mData = new NetMessage();
					mData.flags = 0;
					mData.flags2 = 29;
					
					NetMessage.DeviceReport request = new NetMessage.DeviceReport();
					device.fillPacket(request);
					
					// The sensor and relay edits share bit 0x4000, and alarm-link edits use bit
					// 0x2000. Both can be set: sensor plus auto changes OR 0x6000 into the flags
					// that fillPacket wrote.
					if((sensorChanged == true) || (relayChanged == true))
					{						
						request.flags = (short) (request.flags | 0x4000);
					}
					
					if(autoChanged == true)
					{
						request.flags = (short) (request.flags | 0x2000);
					}
					
					mData.buffer = request.toBytes();
			    	
					mData.subtype = -2;
			    	
			    	NetClient.getInstance().sendData(mData.toBytes());
				}
				
				// The count runs 1 to 40, then wraps to 0 so the next pass sends again.
				++tickCount;
				if(tickCount > 40) { tickCount = 0; }
			}
		}    	
    };
}
