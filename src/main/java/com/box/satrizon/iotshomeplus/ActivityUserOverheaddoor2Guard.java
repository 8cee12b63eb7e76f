/*
 * Lets the user review an overhead door's guard settings, open a sensor or relay sub-screen, and
 * on leaving push any changed device record to the unit. onCreate reads the session node,
 * connection kind and device record from the launching intent. onResume connects through the
 * shared NetClient when kind is nonzero, and onPause tears down that connection, the sending
 * thread and any retry task. A back press after changes offers to send them: a background thread
 * repeats the update packet until a type 30 reply closes the screen with RESULT_OK, or a timeout
 * or matching error frame shows a closing alert.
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
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

public class ActivityUserOverheaddoor2Guard extends Activity {

	/**
	 * Last orientation reported to onConfigurationChanged; -1 until the first change arrives.
	 */
	private int lastOrientation = -1;

    private Receive_Foreground foregroundReceiver;
    private DialogHelper dialog;

	GuardedConnection.SessionData node;
	/**
	 * 0 means no network session: onResume skips connecting, onPause skips disconnecting and back
	 * never prompts. onConnectComplete may replace it.
	 */
	private int kind;
	DeviceRecord device;

	/**
	 * Set by the first onResume and cleared only by onActivityResult, so a later onResume that did
	 * not follow a sub-screen result closes the screen with -77.
	 */
	private boolean resumed;
	/**
	 * Set when the sensor (request 60) or relay (request 61) sub-screen returns a record; either
	 * one makes back prompt and adds its bit to the update packet.
	 */
	private boolean sensorSet;
	private boolean relaySet;

    private Thread pollThread;
    /**
     * Written on the UI thread and read by pollRunnable's thread, hence volatile.
     */
    private volatile boolean stopped;
    /**
     * Counts passes of pollRunnable; the packet goes out only when it is 0, and it wraps after 40.
     */
    private int pollCount;

    /**
     * Non-null while a ConnectWaiter retry is pending; onConnectFail uses it to tell a first
     * failure from one arriving during a retry.
     */
    private ConnectWaiter connectTask;

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of -77 or less, such as the -77 this class sets for home and failure alerts, are
		// passed up unchanged so each screen in the chain closes in turn.
		if(resultCode <= -77) {
			setResult(resultCode);
			finish();
			return;
		}
		// Cleared so the onResume that follows this result counts as a normal return from a
		// sub-screen.
		resumed = false;
		switch(requestCode) {
		case 61:
			if(data != null && resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				DeviceRecord d = (DeviceRecord)bundle.getSerializable("DEVICE");
				// The sub-screen's record replaces the current one and the flag notes which part
				// changed; a cancelled or empty result leaves both untouched.
				if(d != null) {
					device = d;
					device.copy();
					relaySet = true;
				}
			}
			break;
		case 60:
			if(data != null && resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				DeviceRecord d = (DeviceRecord)bundle.getSerializable("DEVICE");
				if(d != null) {
					device = d;
					device.copy();
					sensorSet = true;
				}
			}
			break;
		default:
			break;
		}
	}


	@Override
	public void onBackPressed() {
		// Without a network session there is nothing to send, so back behaves normally.
		if(kind == 0) {
			super.onBackPressed();
			return;
		}
		if(!(sensorSet || relaySet)) {
			super.onBackPressed();
			return;
		}
		// The negative button starts sending the changes through retryListener; the positive one
		// discards them with RESULT_CANCELED.
		dialog.setNegativeListener(retryListener);
        dialog.setPositiveListener(cancelListener);
        dialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(lastOrientation != newConfig.orientation) {
			lastOrientation = newConfig.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_overheaddoor2_guard);

		this.dialog = new DialogHelper(this);
		this.foregroundReceiver = new Receive_Foreground(this);

		this.node = (GuardedConnection.SessionData)this.getIntent().getSerializableExtra("NODE");
		this.kind = this.getIntent().getIntExtra("KIND", 0);
		// A missing DEVICE extra makes the next line throw, since the record is used at once.
		this.device = (DeviceRecord)this.getIntent().getSerializableExtra("DEVICE");
		this.device.copy();

		this.resumed = false;
		this.sensorSet = false;
		this.relaySet = false;

		ImageView imgBack = (ImageView)this.findViewById(R.id.imgBack_user_overheaddoor_guard);
		ImageView imgHome = (ImageView)this.findViewById(R.id.imgHome_user_overheaddoor_guard);
		Button btnSensor = (Button)this.findViewById(R.id.btnSetSensor_user_overheaddoor_guard);
		Button btnRelay = (Button)this.findViewById(R.id.btnSetRelay_user_overheaddoor_guard);
		Button btnAutoGD = (Button)this.findViewById(R.id.btnAutoGD_user_overheaddoor_guard);
		Button btnAutoOpen = (Button)this.findViewById(R.id.btnAutoOpen_user_overheaddoor_guard);
		Button btnSchedule = (Button)this.findViewById(R.id.btnSchedule_user_overheaddoor_guard);

		// Only the sensor and relay buttons are offered; the other three stay hidden though they
		// still get the shared listener.
		btnAutoGD.setVisibility(View.GONE);
		btnAutoOpen.setVisibility(View.GONE);
		btnSchedule.setVisibility(View.GONE);

		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);
		imgHome.setClickable(true);
		imgHome.setOnClickListener(clickListener);
		btnSensor.setOnClickListener(clickListener);
		btnRelay.setOnClickListener(clickListener);
		btnAutoGD.setOnClickListener(clickListener);
		btnAutoOpen.setOnClickListener(clickListener);
		btnSchedule.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.dialog.dismissProgress();

        // stopped is needed because the catch around sleep swallows an interrupt and clears its
        // flag, so the loop cannot rely on Thread.interrupted alone.
        stopped = true;
        if(pollThread != null) {
            if(pollThread.isAlive()) {
        		pollThread.interrupt();
            }
        }

        // Only a networked screen connected in onResume, so only it disconnects; opening a
        // sub-screen also passes through here and reconnects on return.
        if(kind != 0) {
            NetClient ncl = NetClient.getInstance();
            ncl.disconnect();
        }
        this.foregroundReceiver.unregister();
        if(this.connectTask != null) {
            this.connectTask.stop();
            this.connectTask = null;
        }
        this.dialog.dismissAlert();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// A second resume with no sub-screen result in between means the screen was paused for
		// another reason; it then closes with -77 instead of carrying on.
		if(resumed) {
			setResult(-77);
			finish();
			return;
		}
		this.resumed = true;
		this.foregroundReceiver.register();
        if(this.kind != 0) {
            // The device macAddress goes to connect as a one-element array.
            long serial[] = new long[1];
            serial[0] = this.device.macAddress;
            NetClient ncl = NetClient.getInstance();
            ncl.connect(getApplicationContext(), this.node, this.kind, serial, recvListener, connectListener);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onLargeDataRecv(String data, int error, byte[] remoteDeviceID) {
		}
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int local) {
			// Frames for another connection kind are dropped, and kinds 1 and 3 also need a node.
			if(kind != ActivityUserOverheaddoor2Guard.this.kind) {
				return;
			}
			if(kind == 1) {
				if(node == null) {
					return;
				}
			}
			if(kind == 3) {
				if(node == null) {
					return;
				}
			}
			// Byte 1 must be 0 and byte 2 selects the frame type; anything else is dropped.
			if(data[1] != 0) {
				return;
			}
			// Type 30 closes the screen with RESULT_OK and the current record only while the
			// sending thread is alive; otherwise it just dismisses the progress dialog.
			if(data[2] == 30) {
                ActivityUserOverheaddoor2Guard.this.dialog.dismissProgress();
                if(pollThread != null) {
                    if(pollThread.isAlive()) {
                        pollThread.interrupt();
                        stopped = true;
                        Intent intent = new Intent();
                        Bundle pack = new Bundle();
                        pack.putSerializable("DEVICE", ActivityUserOverheaddoor2Guard.this.device);
                        intent.putExtras(pack);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                return;
			}
			// Types 118 and 126 only raise the error alert when they match this device (sequence
			// and macAddress) or this node (timestamp). Other frames are ignored.
			if(data[2] == 118) {
				NetMessage msg = new NetMessage(data);
				NetMessage.FlagBlock back = new NetMessage.FlagBlock();
				back.fromBytes(msg.buffer);
				if(back.flag != 0) {
					return;
				}
				if(ActivityUserOverheaddoor2Guard.this.device.sequence != back.header.sessionId) {
					return;
				}
				if(ActivityUserOverheaddoor2Guard.this.device.macAddress != back.header.timestamp) {
					return;
				}
			} else if(data[2] == 126) {
				// On any connection other than kind 2 this frame type is ignored.
				if(kind != 2) {
					return;
				}
				NetMessage msg = new NetMessage(data);
				NetMessage.LargeRecord back = new NetMessage.LargeRecord();
				back.fromBytes(msg.buffer);
				if(back.minor != 1) {
					return;
				}
				if(back.id != ActivityUserOverheaddoor2Guard.this.node.timestamp) {
					return;
				}
			} else {
				return;
			}
			// Any matching 118 or 126 frame ends in an alert using failure text code 4, whose only
			// action closes the screen with -77.
			ActivityUserOverheaddoor2Guard.this.dialog.dismissProgress();
			ActivityUserOverheaddoor2Guard.this.dialog.setNegativeListener(finishListener);
	        ActivityUserOverheaddoor2Guard.this.dialog.setPositiveListener(null);
	        ActivityUserOverheaddoor2Guard.this.dialog.showAlert(true,
	        		ActivityUserOverheaddoor2Guard.this.getString(R.string.dialog_title_message),
	        		ConnectFailText.getConnectFailText(ActivityUserOverheaddoor2Guard.this.getApplicationContext(), 4));
		}
	};

	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {

		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
			if(node == null) {
				return;
			}
			// Clearing connectTask means the next failure counts as a first failure again and may
			// start a new retry.
			ActivityUserOverheaddoor2Guard.this.connectTask = null;
			ActivityUserOverheaddoor2Guard.this.dialog.dismissProgress();
			ActivityUserOverheaddoor2Guard.this.node = node;
			ActivityUserOverheaddoor2Guard.this.kind = kind;
	        // Only service states 2 and 3 are accepted; any other state shows an error-mode alert
	        // that closes the screen.
	        int ss = NetClient.getInstance().getServiceState();
	        if((ss != 2) && (ss != 3)) {
	        	ActivityUserOverheaddoor2Guard.this.dialog.setNegativeListener(finishListener);
		        ActivityUserOverheaddoor2Guard.this.dialog.setPositiveListener(null);
		        ActivityUserOverheaddoor2Guard.this.dialog.showAlert(true,
		        		ActivityUserOverheaddoor2Guard.this.getString(R.string.dialog_title_message),
		        		getString(R.string.dialog_content_errormode));
	        }
		}

		@Override
		public void onConnectFail(int error, GuardedConnection.SessionData node, int kind) {
			if(node == null) {
				return;
			}
			// Failures for another node or kind belong to some other connection and are ignored.
			if(node.timestamp != ActivityUserOverheaddoor2Guard.this.node.timestamp) {
				return;
			}
			if(ActivityUserOverheaddoor2Guard.this.kind != kind) {
				return;
			}
			// A failure during a retry is final: shift it into the 10000+ range
			if(ActivityUserOverheaddoor2Guard.this.connectTask != null) {
				error += 10000;
			}
			// Example: a first failure with error 3 and no retry pending stays 3 and starts a
			// ConnectWaiter; another error 3 arriving while that task is still set becomes 10003
			// and the alert shows the text for code 3.
			if(error >= 10000) {
				ActivityUserOverheaddoor2Guard.this.dialog.dismissProgress();
				ActivityUserOverheaddoor2Guard.this.dialog.setNegativeListener(finishListener);
		        ActivityUserOverheaddoor2Guard.this.dialog.setPositiveListener(null);
		        ActivityUserOverheaddoor2Guard.this.dialog.showAlert(true,
		        		ActivityUserOverheaddoor2Guard.this.getString(R.string.dialog_title_message),
		        		ConnectFailText.getConnectFailText(ActivityUserOverheaddoor2Guard.this.getApplicationContext(), error - 10000));
			} else {
				if(ActivityUserOverheaddoor2Guard.this.connectTask != null) {
					if(ActivityUserOverheaddoor2Guard.this.connectTask.isRunning()) {
						return;
					}
				}
				// The spinner covers the wait for the retry and is shown only if not already up.
				if(!ActivityUserOverheaddoor2Guard.this.dialog.isProgressShowing()) {
		        	ActivityUserOverheaddoor2Guard.this.dialog.showSpinner();
		        }
		        long serial[] = new long[1];
	            serial[0] = device.macAddress;
	            // The original error goes to ConnectWaiter along with the same node, kind, serial
	            // and listeners that onResume uses, so its results return to these listeners.
	            ActivityUserOverheaddoor2Guard.this.connectTask = new ConnectWaiter(
	            		ActivityUserOverheaddoor2Guard.this, error,
	            		ActivityUserOverheaddoor2Guard.this.node, ActivityUserOverheaddoor2Guard.this.kind,
	            		serial, recvListener, connectListener);
	            ActivityUserOverheaddoor2Guard.this.connectTask.start();
			}
		}

		@Override
		public void onLargeDataFail(String data, int error) {
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch(id) {
			// The back icon follows the same prompt rules as the hardware back key.
			case R.id.imgBack_user_overheaddoor_guard:
				onBackPressed();
				return;
			case R.id.imgHome_user_overheaddoor_guard:
				// -77 makes a parent that checks results the way onActivityResult does here close
				// as well.
				setResult(-77);
				finish();
				return;
			// Sub-screens get the current record, node and kind so they can work on the same
			// device; requests 60 and 61 tell their results apart in onActivityResult.
			case R.id.btnSetSensor_user_overheaddoor_guard: {
				Intent intent = new Intent(ActivityUserOverheaddoor2Guard.this, ActivityUserOverheaddoor2GuardSensor.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("DEVICE", ActivityUserOverheaddoor2Guard.this.device);
				bundle.putSerializable("NODE", ActivityUserOverheaddoor2Guard.this.node);
				bundle.putInt("KIND", ActivityUserOverheaddoor2Guard.this.kind);
				intent.putExtras(bundle);
				startActivityForResult(intent, 60);
			}	return;
			case R.id.btnSetRelay_user_overheaddoor_guard: {
				Intent intent = new Intent(ActivityUserOverheaddoor2Guard.this, ActivityUserOverheaddoor2GuardRelay.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("DEVICE", ActivityUserOverheaddoor2Guard.this.device);
				bundle.putSerializable("NODE", ActivityUserOverheaddoor2Guard.this.node);
				bundle.putInt("KIND", ActivityUserOverheaddoor2Guard.this.kind);
				intent.putExtras(bundle);
				startActivityForResult(intent, 61);
			}	return;
			default:
				return;
			}
		}
	};

	DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Same code as the home icon, so failure alerts unwind the chain of screens.
			ActivityUserOverheaddoor2Guard.this.setResult(-77);
			ActivityUserOverheaddoor2Guard.this.finish();
		}
	};

	DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// An earlier sending thread is stopped and waited out before the state resets, so it
			// cannot see stopped turn false and keep sending alongside the new one.
			if(pollThread != null) {
				if(pollThread.isAlive()) {
	                pollThread.interrupt();
	                stopped = true;
					while(pollThread.isAlive()) {
					}
				}
			}
			pollThread = null;
			stopped = false;
			pollCount = 0;
			// With pollCount at 0 the new thread sends on its first pass.
			pollThread = new Thread(pollRunnable);
			pollThread.start();
			ActivityUserOverheaddoor2Guard.this.dialog.setTimeoutListener(timeoutListener);
			// If no type 30 reply closes the screen within 8000 ms, timeoutListener shows the
			// timeout alert.
			ActivityUserOverheaddoor2Guard.this.dialog.showSpinnerTimed(8000L);
		}
	};

	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Leaving with RESULT_CANCELED drops the sub-screen changes without sending anything.
			ActivityUserOverheaddoor2Guard.this.setResult(RESULT_CANCELED);
			ActivityUserOverheaddoor2Guard.this.finish();
		}
	};

	DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {

		@Override
		public void onTimeout() {
			// The alert's only action is finishListener; the sending thread keeps running until
			// finishing reaches onPause.
			ActivityUserOverheaddoor2Guard.this.dialog.dismissProgress();
			ActivityUserOverheaddoor2Guard.this.dialog.setNegativeListener(finishListener);
			ActivityUserOverheaddoor2Guard.this.dialog.setNeutralListener(null);
			ActivityUserOverheaddoor2Guard.this.dialog.setPositiveListener(null);
			ActivityUserOverheaddoor2Guard.this.dialog.showAlert(true,
					ActivityUserOverheaddoor2Guard.this.getString(R.string.dialog_title_message),
					ActivityUserOverheaddoor2Guard.this.getString(R.string.dialog_content_timeout));
		}

	};

	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			// Each pass sleeps 60 ms and pollCount runs 1 to 41 before wrapping, so sends go out
			// on passes 1, 42, 83 and so on, about every 2.5 s, roughly four within the 8-second
			// timeout.
			while(!Thread.interrupted()) {
				if(!stopped) {
					try {
						Thread.sleep((0x3C) * 1);
					} catch (InterruptedException e) {
					}
				} else {
					break;
				}
				// Rechecked after sleep because a stop during sleep arrives as a swallowed
				// interrupt.
				if(stopped) {
					break;
				}
				if(pollCount == 0) {
					NetMessage msg = new NetMessage();
					msg.flags2 = 0x1D;
					NetMessage.FullRecord2 data = new NetMessage.FullRecord2();
					// The packet is rebuilt on each send from the current record, so it carries
					// the latest sub-screen result.
					device.fillPacket(data);
					// Bits 2 and 4 mark changed sensor and relay settings
					if(sensorSet) {
						data.changeFlags |= 2;
					}
					if(relaySet) {
						data.changeFlags |= 4;
					}
					msg.buffer = data.toBytes();
					msg.subtype = (byte)0xE6;
					NetClient ncl = NetClient.getInstance();
					ncl.sendData(msg.toBytes());
				}
				pollCount++;
				if(pollCount > 40) {
					pollCount = 0;
				}
			}
		}
	};
}
