/*
 * Runs a control screen for one motor-type device: a main switch, three relay buttons (stop, on,
 * off) and a camera view with a talk button. onCreate reads the DEVICE, NODE, KIND and FORCEMODE
 * extras and wires the CameraScreenController and the click handlers. onResume sends a status
 * request and connects through the NetClient singleton. dataListener then turns incoming packets
 * into updates of `device` and `deviceBackup` and redraws the view, while connectListener handles
 * connection success and retries. A tap changes `device.motorInfo` locally, sends a command and
 * shows a 6-second spinner. onPause disconnects and stops any retry task, so each resume starts a
 * new connection.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.CameraScreenController;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserMotorConfig2 extends Activity {

    /**
     * Registered in onResume and unregistered in onPause, so it listens only while the screen is
     * in the foreground.
     */
    private Receive_Foreground foregroundReceiver;

    private SettingsStore keyStore;
	private DialogHelper progressDialog;
	private CameraScreenController videoController;
	private ConnectWaiter connectTask;
	private AppDatabase session;
	
	LinearLayout videoLayout;
	TextView titleView;
	ImageView talkImage;
	ToggleButton switchButton;
	ImageView stopImage, onImage, offImage;
	/**
	 * Taken from the FORCEMODE extra; the value 2 makes onResume call the connect overload that
	 * takes the extra argument 1.
	 */
	private int forceMode;
	/**
	 * deviceUpdated is set when the settings screen returns a device, so the next
	 * onConnectComplete keeps that record instead of reloading it from the node lists. resumed is
	 * set by the first onResume and cleared by onActivityResult; a second onResume without a
	 * result in between finishes the screen with -77.
	 */
	private boolean deviceUpdated, resumed;
	
	/**
	 * device is the record that is shown and edited by taps. deviceBackup is a copy of the last
	 * loaded or reported state; incoming packets are matched against its header, and it is used to
	 * detect whether a report changed anything.
	 */
	DeviceRecord device, deviceBackup;
	GuardedConnection.SessionData node;
	/**
	 * Connection mode from the KIND extra, replaced by the mode passed to onConnectComplete. The
	 * value 0 means no network: the senders, the tap handlers for the device and onPause all skip
	 * network work.
	 */
	private int kind;
	/**
	 * role is the permission level worked out in onCreate. talkState is 0 after a pause, 1 (idle)
	 * after onResume and 2 while talking.
	 */
	private byte role, talkState;
	private int lastOrientation = -1;
	
	/**
	 * Every packet is passed to the video controller first. After that, only packets whose mode
	 * equals kind are examined, and in modes 1 and 3 only those that carry a session.
	 */
	NetClient.RecvListener dataListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] packet, GuardedConnection.SessionData node, int mode, int ssl) {
	        videoController.onPacketReceived(packet, node, mode, ssl);
	        if (mode != kind) return;
	        if (mode == 1 && node == null) return;
	        if (mode == 3 && node == null) return;
	        
			// With byte 1 equal to 0, byte 2 picks the message: 28 is a status report and 66 is a
			// command reply, both carrying a device record. 0x7E and 118 are failure notices that
			// show the connection-fail alert with code 4.
			if(packet[1] == 0){
				if(packet[2] == 28 || packet[2] == 66) {
					NetMessage message = new NetMessage(packet);
					NetMessage.ExtendedRecord2 record = new NetMessage.ExtendedRecord2();
					record.fromBytes(message.buffer);
					// A record for another device is ignored, whichever of 28 or 66 it came in.
					if (deviceBackup.equals(record.header) == false) {
						return;
					}
					if(packet[2] == 66) {
						uiHandler.sendEmptyMessage(9);
						// Only the spinner started by a device command (refreshTimeoutListener) is
						// closed by a 66 reply; other progress dialogs stay up.
						if (progressDialog.isProgressShowing() && refreshTimeoutListener.equals(progressDialog.getTimeoutListener())) {
				    		progressDialog.dismissProgress();
				    	}
					}
					DeviceRecord other = new DeviceRecord((short) 0);
					other.loadFrom(record);
					// Redraw only when the reported record differs from the last known state, as
					// judged by matchesByCode with the header's port.
					boolean update = other.matchesByCode(deviceBackup, record.header.port) ? false : true;
					// while a command is pending, a plain status report does not redraw the view
					update = progressDialog.isProgressShowing() && packet[2] == 28 ? false : update;
					// The reported state always replaces both copies, even when no redraw follows,
					// so the next tap starts from what the device last reported.
					device.loadFrom(record);
					deviceBackup = device.copy();
					if (update) {
						refreshView();
					}
				} else if (packet[2] == 0x7E) {
					// This notice is honoured only in mode 2, with state 1 and the current node's
					// timestamp.
					if (kind != 2) return;
					NetMessage message = new NetMessage(packet);
					NetMessage.LargeRecord record = new NetMessage.LargeRecord();
					record.fromBytes(message.buffer);
					if (record.state != 1) return;
					if (record.timestamp != ActivityUserMotorConfig2.this.node.timestamp) {
						return;
					}
			        progressDialog.dismissProgress();
					progressDialog.setNegativeListener(dismissListener);
					progressDialog.setPositiveListener(null);
			        progressDialog.showAlert(true, getString(R.string.dialog_title_message),
			        		ConnectFailText.getConnectFailText(getApplicationContext(), 4));
				} else if (packet[2] == 118) {
					NetMessage message = new NetMessage(packet);
					NetMessage.FlagBlock request = new NetMessage.FlagBlock();
					request.fromBytes(message.buffer);
					if (request.result != 0) return;
					// Only a zero result whose header names this device's sequence and macAddress
					// raises the alert.
					if (device.sequence != request.header.sessionId || device.macAddress != request.header.timestamp) return;
			        progressDialog.dismissProgress();
					progressDialog.setNegativeListener(dismissListener);
					progressDialog.setPositiveListener(null);
			        progressDialog.showAlert(true, getString(R.string.dialog_title_message),
			        		ConnectFailText.getConnectFailText(getApplicationContext(), 4));
				}
			}
		}
		@Override
		public void onLargeDataRecv(String sessionUid, int id, byte[] byteData) {
			videoController.onCommandReceived(sessionUid, id, byteData);
		}
	};
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int mode) {
			// Clears the retry task and spinner, then adopts the connected node and mode as the
			// screen's session.
			if (node == null) return;
	        connectTask = null;
	        progressDialog.dismissProgress();
	        NetClient client = NetClient.getInstance();
	        ActivityUserMotorConfig2.this.node = node;
	        kind = mode;
	        
	        // Unless the settings screen just supplied a device, the list matching the mode (1
	        // lineItems, 3 frames, 2 history) is searched, and the first entry that is the same
	        // device replaces `device` and `deviceBackup`.
	        if (deviceUpdated == false) {
		        ArrayList<DeviceRecord> list = mode == 1 ? ActivityUserMotorConfig2.this.node.lineItems :
		        	mode == 3 ? ActivityUserMotorConfig2.this.node.frames :
		        		mode == 2 ? ActivityUserMotorConfig2.this.node.history :
		        			null;
		        if (list != null) {
		        	for ( DeviceRecord record : list ) {
		    			// A record is the same device only if sequence, macAddress and kind all
		    			// match.
		    			if (record.sequence != device.sequence || record.macAddress != device.macAddress || record.kind != device.kind) {
		    				continue;
		    			}
		    			device.assign(record);
		    			deviceBackup = device.copy();
		    			refreshView();
		    			break;
		    		}
		        }
	        } else {
	        	deviceUpdated = false;
	        }

	        // Only service modes 2 and 3 are accepted. Any other mode shows an error alert whose
	        // button finishes the screen, and the video controller is not switched to the new
	        // node.
	        int serviceMode = client.getServiceMode();
			if (serviceMode != 2) {
				if (serviceMode != 3) {
			        progressDialog.setNegativeListener(dismissListener);
			        progressDialog.setPositiveListener(null);
			        progressDialog.showAlert(true, getString(R.string.dialog_title_message),
							getString(R.string.dialog_content_errormode));
					return;
				}
			}

			// In mode 2, a node not marked dirty is sent a node request.
			if (kind == 2) {
		        if (ActivityUserMotorConfig2.this.node.dirty == false) {
		            sendNodeRequest(ActivityUserMotorConfig2.this.node);
		        }
			}

			// The video controller is switched to the new node and channel 0 only after the checks
			// above pass.
			videoController.onDeviceChanged(node, mode);
			videoController.onChannelSelected(0);
		}
		
		@Override
		public void onConnectFail(int retval, GuardedConnection.SessionData node, int mode) {
			// Failures for another node or another mode are ignored.
			if (node == null || node.timestamp != ActivityUserMotorConfig2.this.node.timestamp) return;
			if (ActivityUserMotorConfig2.this.kind != mode) return;
	        // While a ConnectWaiter exists, any failure is treated as final by adding 10000. For
	        // example, retval 3 becomes 10003, and the alert shows the text for code 3.
	        if (connectTask != null) {
	        	retval += 10000;
	        }

	        if (retval >= 10000) {
		        progressDialog.dismissProgress();
				progressDialog.setNegativeListener(dismissListener);
				progressDialog.setPositiveListener(null);
		        progressDialog.showAlert(true, getString(R.string.dialog_title_message),
						ConnectFailText.getConnectFailText(getApplicationContext(), retval - 10000));
			} else {
		        if (connectTask != null && connectTask.isRunning()) return;
		        if (progressDialog.isProgressShowing() == false) progressDialog.showSpinner();
				connectTask = new ConnectWaiter(ActivityUserMotorConfig2.this, retval, ActivityUserMotorConfig2.this.node, ActivityUserMotorConfig2.this.kind,
	            		new long[] { ActivityUserMotorConfig2.this.device.macAddress }, dataListener, connectListener);
		        connectTask.start();
			}
		}

		@Override
		public void onLargeDataFail(String sessionUid, int id) {
			videoController.onStreamError(sessionUid, id);
		}
	};
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			Intent intent;
	        int key = v.getId();
	        switch (key) {
	        // Home, history and setup pass the same DEVICE, NODE and KIND extras. History also
	        // passes camera channel 0 when it has been initialized. The result codes are handled
	        // in onActivityResult.
	        case R.id.imgHome_user_motor_config:
				// -77 returns to the home screen
				setResult(-77);
				finish();
				break;
			case R.id.imgBack_user_motor_config:
				onBackPressed();
				break;
			case R.id.imgHistory_user_motor_config:
				intent = new Intent(ActivityUserMotorConfig2.this, ActivityUserMotorHistory.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				if (videoController.needInit[0] && videoController.channels[0] != null) {
					intent.putExtra("DEVICE_CAMERA_0", videoController.channels[0]);
				}
				startActivityForResult(intent, 59);
				break;
			case R.id.imgSetup_user_motor_config:
				intent = new Intent(ActivityUserMotorConfig2.this, ActivityUserMotorSetting.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				startActivityForResult(intent, 62);
				break;
			case R.id.imgTalk_user_motor_config:
				// Taps alternate between state 1 (idle) and state 2 (talking). In state 0, after a
				// pause and before the next resume, taps do nothing.
				if (talkState == 1) {
					talkImage.setImageResource(R.drawable.img_doorbell_sound_circle_inverse);
					videoController.onTalkPressed();
					talkState = 2;
				} else if (talkState == 2) {
					talkImage.setImageResource(R.drawable.img_doorbell_sound_circle);
					videoController.onTalkReleased();
					talkState = 1;
				}
				break;
			case R.id.tbtnSW01_user_motor_config:
				// The local switch state is set first, then control 8 is sent with value 1 (on) or
				// 0 (off). The images are redrawn and a 6-second spinner starts; a 66 reply closes
				// the spinner, and a timeout redraws the view through refreshTimeoutListener.
				if (kind == 0) return;
				int newState = switchButton.isChecked() ? 1 : 0;
				device.motorInfo.switchState = (byte) newState;
				sendDeviceCommand(device, (short) 8, (short) newState);
				updateRelayImages();
		        progressDialog.setTimeoutListener(refreshTimeoutListener);
		        progressDialog.showSpinnerTimed(6000L);
				break;
			case R.id.imgRelayStop_user_motor_config:
				if (kind == 0) return;
				// The relay buttons do nothing while the main switch is on. Stop clears relay bits
				// 0 and 1 and sends control 4 with value 1.
				if (device.motorInfo.switchState != 0) break;
				device.motorInfo.relayStates &= ~0xff03;
				sendDeviceCommand(device, (short) 4, (short) 1);
				updateRelayImages();
		        progressDialog.setTimeoutListener(refreshTimeoutListener);
		        progressDialog.showSpinnerTimed(6000L);
				break;
			case R.id.imgRelayOn_user_motor_config:
				if (kind == 0) return;
				if (device.motorInfo.switchState != 0) break;
				// The on button toggles bit 0. With relayStates 0, it becomes 1 and control 1 is
				// sent. With relayStates 1, bit 0 is cleared and control 4 (stop) is sent instead.
				// Both branches then redraw and start the same timed spinner.
				boolean relay1 = (device.motorInfo.relayStates & 1) > 0;
				short newButton;
				boolean send;
				if (relay1 == false) {
					device.motorInfo.relayStates = (byte) ((device.motorInfo.relayStates & 0xFF) | 1);
					newButton = 1;
					send = true;
				} else {
					device.motorInfo.relayStates &= ~0xff01;
					newButton = 4;
					send = false;
				}
				// deviceBackup takes the same relay bits as device, so both copies agree on the
				// relays before any reply arrives.
				deviceBackup.motorInfo.relayStates = device.motorInfo.relayStates;
				if (send == true) {
					sendDeviceCommand(device, newButton, (short) 1);
					updateRelayImages();
			        progressDialog.setTimeoutListener(refreshTimeoutListener);
			        progressDialog.showSpinnerTimed(6000L);
				} else {
					sendDeviceCommand(device, (short) 4, (short) 1);
					updateRelayImages();
			        progressDialog.setTimeoutListener(refreshTimeoutListener);
			        progressDialog.showSpinnerTimed(6000L);
				}
				break;
			case R.id.imgRelayOff_user_motor_config:
				if (kind == 0) return;
				if (device.motorInfo.switchState != 0) break;
				// Mirror of the on button, using bit 1 and control 2. For example, relayStates 0
				// becomes 2 and sends control 2; relayStates 2 clears bit 1 and sends control 4.
				boolean relay2 = (device.motorInfo.relayStates & 2) > 0;
				short newButton2;
				boolean send2;
				if (relay2 == false) {
					device.motorInfo.relayStates = (byte) ((device.motorInfo.relayStates & 0xFF) | 2);
					newButton2 = 2;
					send2 = true;
				} else {
					device.motorInfo.relayStates &= ~0xff02;
					newButton2 = 4;
					send2 = false;
				}
				deviceBackup.motorInfo.relayStates = device.motorInfo.relayStates;
				if (send2 == true) {
					sendDeviceCommand(device, newButton2, (short) 1);
					updateRelayImages();
			        progressDialog.setTimeoutListener(refreshTimeoutListener);
			        progressDialog.showSpinnerTimed(6000L);
				} else {
					sendDeviceCommand(device, (short) 4, (short) 1);
					updateRelayImages();
			        progressDialog.setTimeoutListener(refreshTimeoutListener);
			        progressDialog.showSpinnerTimed(6000L);
				}
				break;
	        }
		}
	};

	@SuppressLint("HandlerLeak") Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			}
		}
	};

    /**
     * When a command spinner runs out without a 66 reply, the view is redrawn from `device`, which
     * still holds the locally changed state unless a report replaced it.
     */
    DialogHelper.TimeoutListener refreshTimeoutListener = new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout()
        {
            refreshView();
        }
    };
	
	/**
	 * Negative button of every alert shown here: it finishes with -77, so a connection error sends
	 * the user back to the home screen.
	 */
	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};

	public ActivityUserMotorConfig2() {
		new View.OnTouchListener() {
	        @Override
	        @SuppressLint("ClickableViewAccessibility")
	        public boolean onTouch(View v, MotionEvent event) {
	        	int key = v.getId();
	        	final int action = event.getAction();
	        	switch (action & MotionEvent.ACTION_MASK) {
	            case MotionEvent.ACTION_DOWN:
	    	        switch (key) {
	    			case R.id.imgTalk_user_motor_config:
	    				talkImage.setImageResource(R.drawable.img_doorbell_sound_circle_inverse);
	    				videoController.onTalkPressed();
	    				break;
	    	        }
	            	break;
	            case MotionEvent.ACTION_UP:
					switch (key) {
					case R.id.imgTalk_user_motor_config:
						talkImage.setImageResource(R.drawable.img_doorbell_sound_circle);
						videoController.onTalkStopped();
						break;
					}
					break;
	    		}
	       		return false;
			}
		};

		new DialogHelper.TimeoutListener() {
			@Override
			public void onTimeout() {
	        	progressDialog.dismissProgress();
				progressDialog.setNegativeListener(dismissListener);
				progressDialog.setNeutralListener(null);
				progressDialog.setPositiveListener(null);
		        progressDialog.showAlert(true, getString(R.string.dialog_title_message),
						getString(R.string.dialog_content_timeout));
			}
		};

	    new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    };
	}
	
    @Override
    @SuppressWarnings("deprecation") protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A translucent window format is set before the layout is inflated.
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        
        Intent intent = this.getIntent();
        forceMode = intent.getIntExtra("FORCEMODE", 0);
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        
        // Missing extras are replaced by an empty session and a new DeviceRecord of type 316, so
        // later code can read them without null checks.
        if (node == null) node = new GuardedConnection.SessionData();
        if (device == null) device  = new DeviceRecord((short) 316);
        deviceBackup = device.copy(); 
        this.setContentView(R.layout.activity_user_motor_config2);
        
        progressDialog = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this, device);
        session = new AppDatabase(this);        
        keyStore = new SettingsStore(getApplicationContext());
        videoController = new CameraScreenController(this);

        ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_motor_config);
        ImageView imgHome = (ImageView)findViewById(R.id.imgHome_user_motor_config);
        ImageView imgHistory = (ImageView)findViewById(R.id.imgHistory_user_motor_config);
        ImageView imgSetup = (ImageView)findViewById(R.id.imgSetup_user_motor_config);

        RelativeLayout rlayoutVideo = (RelativeLayout)findViewById(R.id.rlayoutVideoTop_user_motor_config);
        videoLayout = (LinearLayout)findViewById(R.id.llayoutVideo_user_motor_config);

        titleView = (TextView)findViewById(R.id.txtTitle_user_motor_config);
        talkImage = (ImageView)findViewById(R.id.imgTalk_user_motor_config);
        switchButton = (ToggleButton)findViewById(R.id.tbtnSW01_user_motor_config);
        TextView switchLabel = (TextView)findViewById(R.id.txtSW01_user_motor_config);
        stopImage = (ImageView)findViewById(R.id.imgRelayStop_user_motor_config);
        offImage = (ImageView)findViewById(R.id.imgRelayOff_user_motor_config);
        onImage = (ImageView)findViewById(R.id.imgRelayOn_user_motor_config);

        LinearLayout llayoutSW24 = (LinearLayout)findViewById(R.id.llayoutSW01_user_motor_config);
        // The SW01 row is hidden.
        llayoutSW24.setVisibility(LinearLayout.GONE);
        
        deviceUpdated = false;
        resumed = false;
        
        // With a network mode, the role comes from the node field that fits the mode: kind for 1,
        // level for 3, flags for 2. mainActive forces role 1. Without a network the role is always
        // 1.
        if (kind != 0) {
            role = 0;
            if (kind == 1) {
            	role = node.kind;
	        }
        	else if (kind == 3) {
	        	role =  node.level;
	        }
        	else if (kind == 2) {
				role =  node.flags;
	        }
	        
	        if (ApplicationIOTNoGroup.getInstance().mainActive == true) role = 1;
	        // only role 1 may open the settings
	        if (role != 1) {
		        imgSetup.setVisibility(View.INVISIBLE);
	        }
        } else {
            role = 1;
        }

        // The video controller gets motorInfo.stampTime, while onResume connects with
        // device.macAddress.
        long channelIds[] = new long[1];
        channelIds[0] = device.motorInfo.cameraId;
        // All fields must be set before initArrays(), which uses them.
        videoController.currentSession = node;
        videoController.mode = kind;
        videoController.deviceManager = device;
        videoController.dialogHelper = progressDialog;
        videoController.deviceDb = keyStore;
        videoController.registry = session;
        videoController.relayListener = dataListener;
        videoController.handler = uiHandler;
        videoController.channelIds = channelIds;
        videoController.container = videoLayout;
        videoController.placeholderView = talkImage;
        videoController.initArrays();
        
        // First draw uses the record from the intent, before any network data arrives.
        refreshView();

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgHome.setClickable(true);
        imgHome.setOnClickListener(clickListener); 
        imgHistory.setClickable(true);
        imgHistory.setOnClickListener(clickListener);
        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(clickListener);

        switchButton.setClickable(true);
        switchButton.setOnClickListener(clickListener);
        stopImage.setClickable(true);
        stopImage.setOnClickListener(clickListener);
        offImage.setClickable(true);
        offImage.setOnClickListener(clickListener);
        onImage.setClickable(true);
        onImage.setOnClickListener(clickListener);

        talkImage.setClickable(true);
        talkImage.setOnClickListener(clickListener);
    }
    
	@Override
	public void onBackPressed() {
		// Only a networked screen with a device returns that device as RESULT_OK. In the other
		// cases the default back handling runs without a result.
		if (kind == 0) { 
			super.onBackPressed();
			return;
		}
		
		if (kind == 0) { 
			super.onBackPressed();
			return;
		}
		if (device == null) { 
			super.onBackPressed();
			return;
		}
		
		Intent intent = new Intent();
		intent.putExtra("DEVICE", device);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	    
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new orientation is only recorded; nothing is redrawn.
        if (lastOrientation != newConfig.orientation) {
        	lastOrientation = newConfig.orientation;
        	
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// A result of -77 or lower is passed up and this screen closes, so a home request unwinds
    	// the whole chain of screens.
    	if (resultCode <= -77) {
			setResult(resultCode);
			finish();
			return;
    	}
   		// Cleared so that the onResume that follows this result reconnects instead of finishing.
   		resumed = false;
		switch (requestCode) {
    	// Settings returned OK: the returned device replaces both copies and marks them as
    	// updated. NEED_FINISH true falls through to finish with -77; otherwise the view is
    	// redrawn.
    	case 62:
    		if (data == null || resultCode != Activity.RESULT_OK) return;
			Bundle bundle = data.getExtras();
			boolean requireFinish = bundle.getBoolean("NEED_FINISH", false);
			device = (DeviceRecord)data.getExtras().getSerializable("DEVICE");
			deviceBackup = device.copy();
			deviceUpdated = true;
    		if (requireFinish) break;
			refreshView();
    		return;
    	// An OK result for request 63 that carries data also finishes with -77. Any other request
    	// code, such as history's 59, just returns.
    	case 63:
    		if (data == null || resultCode != Activity.RESULT_OK) return;
    		break;
    	default:
    		return;
    	}
		setResult(-77);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
    	if (keyStore != null) keyStore.close();
    	if (session != null) session.close();
    	// The alert and the video controller are released after the stores are closed.
    	progressDialog.dismissAlert();
    	videoController.release();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Stops video, resets the talk image and state, disconnects and stops any retry task, so
    	// nothing keeps running while the screen is hidden.
    	videoController.onDestroy();
    	if (talkImage != null) {
        	talkImage.setImageResource(R.drawable.img_doorbell_sound_circle);
    	}
    	talkState = 0;
    	if (kind != 0) {
    		NetClient.getInstance().disconnect();
    	}
        foregroundReceiver.unregister();
        if (connectTask != null) {
        	connectTask.stop();
        	connectTask = null;
        }
        progressDialog.dismissAlert();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// A second resume without an activity result in between finishes with -77.
    	if (resumed) {
			setResult(-77);
			finish();
			return;
    	}
    	resumed = true;
    	foregroundReceiver.register();
    	talkState = 1;
    	videoController.reset();
    	if (kind != 0) {
    		// The status request goes out before connect, and both only happen when kind is not 0.
    		// The connection is keyed by device.macAddress.
    		requestStatus();
            long channelIds[] = new long[1];
            channelIds[0] = device.macAddress;
            NetClient client = NetClient.getInstance();
    		if (forceMode == 2) {
    			client.connect(getApplicationContext(), node, kind, channelIds, dataListener, connectListener, 1);
    		} else {
    			client.connect(getApplicationContext(), node, kind, channelIds, dataListener, connectListener);
    		}
    	}
    }
    
    @Override
    protected void onStart () {
        super.onStart();
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (device != null) {
        	// The notification id is device.macAddress cut to int.
        	notificationManager.cancel((int)device.macAddress);
        } else {
        	notificationManager.cancel(1);
        }
    }

	private void refreshView() {
		// Does nothing until a device with motorInfo exists. A name of 10 or more characters is
		// drawn at 16sp; for example, a 6-character name gets 20sp.
		if (device == null || device.motorInfo == null) return;
		if (device.name.length() >= 10) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		} else {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		titleView.setText(device.name);
		ViewGroup.LayoutParams params = stopImage.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// layout mode 3 hides the stop button
		params.width = device.motorInfo.layoutMode == 3 ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
		stopImage.setLayoutParams(params);
		updateRelayImages();
	}

	private void updateRelayImages() {
		// With the main switch on, all three buttons show their _1 images whatever the relay bits
		// are.
		if (device.motorInfo.switchState != 0) switchButton.setChecked(true);
		else switchButton.setChecked(false);
		if (device.motorInfo.switchState != 0) {
			stopImage.setImageResource(R.drawable.img_gas_stop_1);
			onImage.setImageResource(R.drawable.img_gas_on_1);
			offImage.setImageResource(R.drawable.img_gas_off_1);
			return;
		}
		// Otherwise stop shows _1 when bit 0 or 1 is set, and on/off show _2 when their own bit is
		// set. For example, relayStates 2 gives stop _1, on _1 and off _2.
		boolean relayStart = (device.motorInfo.relayStates & 3) > 0;
		boolean relay1 = (device.motorInfo.relayStates & 1) > 0;
		boolean relay2 = (device.motorInfo.relayStates & 2) > 0;
		stopImage.setImageResource(relayStart == true ? R.drawable.img_gas_stop_1 : R.drawable.img_gas_stop_2);
		onImage.setImageResource(relay1 == true ? R.drawable.img_gas_on_2 : R.drawable.img_gas_on_1);
		offImage.setImageResource(relay2 == true ? R.drawable.img_gas_off_2 : R.drawable.img_gas_off_1);
	}

	private void requestStatus() {
    	// Asks for the device status. The header carries node.timestamp as its session id and
    	// zeros elsewhere, under flags2 27 and subtype 19.
    	if (kind == 0) return;
        NetMessage message = new NetMessage();
        message.flags = 0;
        message.flags2 = 27;
        NetMessage.Header header = new NetMessage.Header();
		header.sessionId = node.timestamp;
		header.timestamp = 0;
		header.port = 0;
		header.flags = 0;
        message.buffer = header.toBytes();
        message.subtype = 19;
        NetClient.getInstance().sendData(message.toBytes(), node, kind);
	}
	
	private void sendNodeRequest(GuardedConnection.SessionData node) {
		// Writes node.timestamp into the first 8 bytes of the message's default buffer, so that
		// buffer must hold at least 8 bytes. For example, timestamp 0x0102 gives bytes 02 01 00 00
		// 00 00 00 00. The message is sent in mode 2 using the node's own mode.
		if (node == null) return;
		NetMessage message = new NetMessage();
		message.flags2 = 122;
        message.subtype = 8;
        long value = node.timestamp;
        // node timestamp, little-endian, into the message's own payload
        byte bvalue[] = message.buffer;
        bvalue[0] = (byte)((value >> 0) & 0xFF);
        bvalue[1] = (byte)((value >> 8) & 0xFF);
        bvalue[2] = (byte)((value >> 16) & 0xFF);
        bvalue[3] = (byte)((value >> 24) & 0xFF);
        bvalue[4] = (byte)((value >> 32) & 0xFF);
        bvalue[5] = (byte)((value >> 40) & 0xFF);
        bvalue[6] = (byte)((value >> 48) & 0xFF);
        bvalue[7] = (byte)((value >> 56) & 0xFF);
        
    	NetClient.getInstance().sendData(message.toBytes(), node, 2, node.mode);
	}
	
    private void sendDeviceCommand(DeviceRecord record, short control, short value) {
    	// Does nothing without a network or a record. The header is filled from the record's
    	// stamp; control and value travel in address and beta.
    	if (kind == 0) return;
    	if (record == null) return;
        NetMessage message = new NetMessage();
        message.flags = 4;
        message.flags2 = 21;
        NetMessage.AddressInfo addressInfo = new NetMessage.AddressInfo();
        record.storeStamp(addressInfo.header);
        addressInfo.address = control;
        addressInfo.beta = value;
        // The user's phone number bytes are cut or zero-padded to exactly 20. For example, a
        // 12-byte number gets 8 zero bytes appended.
        addressInfo.host = Arrays.copyOf(keyStore.getUserPhoneNumber().getBytes(), 20); 
        message.buffer = addressInfo.toBytes();
        message.subtype = 43;
    	NetClient.getInstance().sendData(message.toBytes(), node, kind);
	}
	
}
