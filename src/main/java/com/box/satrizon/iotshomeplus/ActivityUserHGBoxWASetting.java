/*
 * Shows a wireless box's zone names and alarm settings on one screen. It opens child screens for
 * guard, schedule, network, program and sensor-test settings, and sends edited values back to the
 * box. onCreate reads the DEVICE, NODE and KIND extras and fills the widgets through
 * refreshSettings. onResume opens a NetClient connection that feeds recvListener when KIND is
 * non-zero, and onPause stops sending and disconnects. onBackPressed turns spinner positions back
 * into device values and asks the user to confirm any change; confirming starts pollTask on its
 * own thread, which keeps sending the record until recvListener sees an acknowledgement and
 * finishes with RESULT_OK, or the screen pauses.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

public class ActivityUserHGBoxWASetting extends Activity {
	

	/**
	 * Session data from the NODE extra. It is forwarded to every child screen and passed to
	 * NetClient.connect, and recvListener matches its timestamp against LargeRecord ids.
	 */
	GuardedConnection.SessionData node;
	/**
	 * KIND extra, defaulting to 0. With 0 no connection is opened or closed and back never offers
	 * to send. recvListener also drops any packet whose dataLength differs from it.
	 */
	private int kind;
	
    LinearLayout layoutGUnSet, layoutGSet, layoutLSet01, layoutLSet02, layoutLSet03, layoutLSet04;	
    TextView labelLSet01, labelLSet02, labelLSet03, labelLSet04;
    ToggleButton toggleArmGroup;
	/**
	 * The three voice-time spinners share one 20-entry adapter; refreshSettings and onBackPressed
	 * convert between their positions and stored values.
	 */
	Spinner spinArmVoiceTime, spinArmBellType, spinDisVoiceTime, spinSOSVoiceTime, spinArmBellEnable;
	
	/**
	 * Written on the UI thread and read by pollTask on its own thread, hence volatile. Setting it
	 * is what reliably ends the send loop.
	 */
	private volatile boolean stopPolling;
    
    /**
     * pollCount picks the pass on which pollTask sends and is reset to 0 by retryListener before
     * each new thread. While pollPause is non-zero the loop only sleeps.
     */
    private int pollCount, pollPause;
    /**
     * Thread running pollTask, null until the first retry. recvListener finishes the screen on an
     * acknowledgement only while this thread is alive.
     */
    private Thread pollThread;
    
    /**
     * True after the first onResume. onActivityResult clears it, so returning from a child counts
     * as a first resume again; any other resume while it is true finishes this screen with -77.
     */
    private boolean resumedOnce;

    private Receive_Foreground foregroundReceiver;
    
    /**
     * Used for the progress spinner and every alert; each caller sets the button listeners it
     * needs just before calling showAlert.
     */
    private DialogHelper waitDialog;  
    /**
     * -1 until the first configuration change, then the last reported orientation.
     */
    private int orientation = -1;

	/**
	 * Record edited in place by onBackPressed and replaced by a child's result in
	 * onActivityResult. It goes back to the caller as the DEVICE extra when a save is
	 * acknowledged.
	 */
	private DeviceRecord device;
	
	/**
	 * Handles packets from NetClient. Only packets with data[1] equal to 0 are dispatched on the
	 * command byte in data[2]. An acknowledgement finishes the screen, and two kinds of disconnect
	 * report show an alert whose dismissal ends the screen with -77.
	 */
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData original, int dataLength,
				int position) {
			// A packet is handled only when dataLength equals kind. For example, with kind 2 a
			// dataLength of 3 is dropped here.
			if (dataLength != kind) {
				return;
			}
			// Lengths 1 and 3 also need a non-null original session.
			if ((dataLength == 1) && (original == null)) {
				return;
			}
			if ((dataLength == 3) && (original == null)) {
				return;
			}
			if (data[1] == 0) {
				if (data[2] == (byte)0x1e) {
					// the device accepted the changed settings
					waitDialog.dismissProgress();
					// The screen finishes only while a save is being sent. An acknowledgement that
					// arrives before retry, or after pollTask has stopped, only closes the
					// progress spinner. stopPolling is set as well as the interrupt because
					// pollTask swallows an interrupt that lands during its sleep.
					if (pollThread != null && pollThread.isAlive()) {
						pollThread.interrupt();
						stopPolling = true;
						Intent intent = new Intent();
						intent.putExtra("DEVICE", device);
						setResult(RESULT_OK, intent);
						finish();
					}
				} else if ((data[2] == (byte)0x1c) || (data[2] == (byte)0x42)) {
					NetMessage msg = new NetMessage(data);
					NetMessage.StatusPacket statusPacket = new NetMessage.StatusPacket();
					statusPacket.fromBytes(msg.buffer);
					if (!device.equals(statusPacket.header)) {
					}
				} else if ((data[2] == (byte)0xb3) || (data[2] == (byte)0xba)) {
					NetMessage msg = new NetMessage(data);
					NetMessage.StatusBlock block = new NetMessage.StatusBlock();
					block.fromBytes(msg.buffer);
					if (block.header.sessionId != device.sequence) {
						return;
					}
					else if (block.header.timestamp != device.macAddress) {
						return;
					}
					else if (block.header.flags != device.kind) {
						return;
					}
				} else if (data[2] == (byte)0x76) {
					NetMessage msg = new NetMessage(data);
					NetMessage.FlagBlock block = new NetMessage.FlagBlock();
					block.fromBytes(msg.buffer);
					// The disconnect alert is shown only when flag is 0 and the header matches
					// this device's sequence and macAddress.
					if (block.flag != 0) {
						return;
					}
					else if (device.sequence != block.header.sessionId) {
						return;
					}
					else if (device.macAddress != block.header.timestamp) {
						return;
					}
					waitDialog.dismissProgress();
					// dismissing the alert returns to the root
	    			waitDialog.setNegativeListener(finishListener);
	    			waitDialog.setPositiveListener(null);
	    			// The negative button runs finishListener. Clearing the positive listener
	    			// keeps the retry and cancel handlers set by onBackPressed from being reused
	    			// here.
	    			waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "("+4+")");
				} else if (data[2] == (byte)0x7e) {
					// This report counts only on kind 2 connections, and only when minor is 1 and
					// id equals the NODE session's timestamp.
					if (kind != 2) {
						return;
					}
					NetMessage msg = new NetMessage(data);
					
					NetMessage.LargeRecord large = new NetMessage.LargeRecord();
					large.fromBytes(msg.buffer);
					if (large.minor != 1) {
						return;
					}
					else if (large.id != node.timestamp) {
						return;
					}
					waitDialog.dismissProgress();
					// dismissing the alert returns to the root
	    			waitDialog.setNegativeListener(finishListener);
	    			waitDialog.setPositiveListener(null);
	    			waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "("+4+")");
				}
			}
		}
		
		@Override
		public void onLargeDataRecv(String ipAddress, int mode, byte[] data) {
		}
		
	};
	
	/**
	 * Each row opens a child screen with the same DEVICE, NODE and KIND extras. Request code 62
	 * marks guard-setting screens whose RESULT_OK reply carries an updated DEVICE. Codes 0 and 63
	 * get no handling in onActivityResult beyond the -77 check.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		int viewId = v.getId();
    		Intent intent;
    		switch (viewId) {
			case R.id.imgHome_user_hgboxwa_setting:
				// onActivityResult here finishes on any result of -77 or lower and passes the code
				// on, so this code unwinds a chain of screens built that way.
				setResult(-77);
				finish();
				break;
				
			case R.id.imgBack_user_hgboxwa_setting:
				onBackPressed();
				break;
				
	        case R.id.llayoutArmSch_hgboxwa_setting:
	        	intent = new Intent(ActivityUserHGBoxWASetting.this, ActivityUserHGBoxWAScheduleArmMenu.class);
	            intent.putExtra("DEVICE", device);
	            intent.putExtra("NODE", node);
	            intent.putExtra("KIND", kind);
	            startActivityForResult(intent, 0);
	        	break;
	        	
	        case R.id.llayoutNoArmSch_hgboxwa_setting:
	        	intent = new Intent(ActivityUserHGBoxWASetting.this, ActivityUserHGBoxWAScheduleNoArmNotifyList.class);
	            intent.putExtra("DEVICE", device);
	            intent.putExtra("NODE", node);
	            intent.putExtra("KIND", kind);
	            startActivityForResult(intent, 0);
	        	break;
	        	
	        case R.id.llayoutNetInfo_hgboxwa_setting:
	        	intent = new Intent(ActivityUserHGBoxWASetting.this, ActivityUserDeviceNetInfo.class);
	            intent.putExtra("DEVICE", device);
	            intent.putExtra("NODE", node);
	            intent.putExtra("KIND", kind);
	        	startActivityForResult(intent, 0);
	        	break;
	        	
	        case R.id.llayoutGUnSet_user_hgboxwa_setting:
	            intent = new Intent(ActivityUserHGBoxWASetting.this, ActivityUserHGBoxWASettingSetGuard.class);
	            intent.putExtra("DEVICE", device);
	            intent.putExtra("NODE", node);
	            intent.putExtra("KIND", kind);
	            // GUARD_TYPE -1 and 0 select the two group rows, and 1 to 4 select zones 1 to 4
	            // below.
	            intent.putExtra("GUARD_TYPE", -1);
	            startActivityForResult(intent, 62);
	        	break;
	        	
	        case R.id.llayoutGSet_user_hgboxwa_setting:
	            intent = new Intent(ActivityUserHGBoxWASetting.this, ActivityUserHGBoxWASettingSetGuard.class);
	            intent.putExtra("DEVICE", device);
	            intent.putExtra("NODE", node);
	            intent.putExtra("KIND", kind);
	            intent.putExtra("GUARD_TYPE", 0);
	            startActivityForResult(intent, 62);
	        	break;
	        	
	        case R.id.llayoutLSet01_user_hgboxwa_setting:
	        	// Bits 0x1, 0x2, 0x4 and 0x8 of wirelessBoxInfo.armedZones stand for zones 1 to 4. A zone whose
	        	// bit is set cannot be edited and only shows a toast.
	        	if ((device.wirelessBoxInfo.armedZones & 0x1) != 0) {
	        		Toast.makeText(getApplicationContext(), "請先解除佈防後再行設定", Toast.LENGTH_SHORT).show();
	        		return;
	        	}
	            intent = new Intent(ActivityUserHGBoxWASetting.this, ActivityUserHGBoxWASettingSetGuard.class);
	            intent.putExtra("DEVICE", device);
	            intent.putExtra("NODE", node);
	            intent.putExtra("KIND", kind);
	            intent.putExtra("GUARD_TYPE", 1);
	            startActivityForResult(intent, 62);
	        	break;
	        	
	        case R.id.llayoutLSet02_user_hgboxwa_setting:
	        	if ((device.wirelessBoxInfo.armedZones & 0x2) != 0) {
	        		Toast.makeText(getApplicationContext(), "請先解除佈防後再行設定", Toast.LENGTH_SHORT).show();
	        		return;
	        	}
	            intent = new Intent(ActivityUserHGBoxWASetting.this, ActivityUserHGBoxWASettingSetGuard.class);
	            intent.putExtra("DEVICE", device);
	            intent.putExtra("NODE", node);
	            intent.putExtra("KIND", kind);
	            intent.putExtra("GUARD_TYPE", 2);
	            startActivityForResult(intent, 62);
	        	break;
	        	
	        case R.id.llayoutLSet03_user_hgboxwa_setting:
	        	if ((device.wirelessBoxInfo.armedZones & 0x4) != 0) {
	        		Toast.makeText(getApplicationContext(), "請先解除佈防後再行設定", Toast.LENGTH_SHORT).show();
	        		return;
	        	}
	            intent = new Intent(ActivityUserHGBoxWASetting.this, ActivityUserHGBoxWASettingSetGuard.class);
	            intent.putExtra("DEVICE", device);
	            intent.putExtra("NODE", node);
	            intent.putExtra("KIND", kind);
	            intent.putExtra("GUARD_TYPE", 3);
	            startActivityForResult(intent, 62);
	        	break;
	        	
	        case R.id.llayoutLSet04_user_hgboxwa_setting:
	        	if ((device.wirelessBoxInfo.armedZones & 0x8) != 0) {
	        		Toast.makeText(getApplicationContext(), "請先解除佈防後再行設定", Toast.LENGTH_SHORT).show();
	        		return;
	        	}
	            intent = new Intent(ActivityUserHGBoxWASetting.this, ActivityUserHGBoxWASettingSetGuard.class);
	            intent.putExtra("DEVICE", device);
	            intent.putExtra("NODE", node);
	            intent.putExtra("KIND", kind);
	            intent.putExtra("GUARD_TYPE", 4);
	            startActivityForResult(intent, 62);
	        	break;
	        	
	        case R.id.llayoutIOTProgram_hgboxwa_setting:
		      	intent = new Intent(ActivityUserHGBoxWASetting.this, ActivityUserIotProgram2List.class);
				intent.putExtra("DEVICE", device);
	            intent.putExtra("NODE", node);
	            intent.putExtra("KIND", kind);
	            startActivityForResult(intent, 63);
	        	break;
	        	
	        case R.id.llayoutSensor433Test_hgboxwa_setting:
		      	intent = new Intent(ActivityUserHGBoxWASetting.this, ActivityUserHGBoxWASetting433SensorTestTable.class);
				intent.putExtra("DEVICE", device);
	            intent.putExtra("NODE", node);
	            intent.putExtra("KIND", kind);
	            startActivityForResult(intent, 63);
	        	break;
    		}
    	}
	};
	
	/**
	 * Ends the screen with -77, the same code the home icon uses.
	 */
	DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {

		@Override
        public void onClick(DialogInterface dialog, int which) {
	    	setResult(-77);
	    	finish();
        }
	};
	
	/**
	 * Starts a fresh save. It stops any running pollTask thread, resets the counters so the first
	 * pass sends at once, starts a new thread, and shows a timed spinner whose expiry runs
	 * timeoutListener.
	 */
	DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

		@Override
        public void onClick(DialogInterface dialog, int which) {
            if (pollThread != null) {
                if (pollThread.isAlive()) {
                    pollThread.interrupt();
                    stopPolling = true;
                    // wait until the previous sender has stopped
                    while (pollThread.isAlive()) {
                    }
                }
            }
            // With pollCount at 0, the new thread sends on its first pass, about 60 ms after
            // start.
            pollThread = null;
            stopPolling = false;
            pollPause = 0;
            pollCount = 0;
            pollThread = new Thread(pollTask);
            pollThread.start();
			waitDialog.setTimeoutListener(timeoutListener);
			// 60 * 200 = 12000 is the length handed to DialogHelper for the spinner before
			// timeoutListener fires.
			waitDialog.showSpinnerTimed(60 * 200);
        }
	};
	
	/**
	 * Drops the save and finishes with RESULT_CANCELED without returning the device, although
	 * onBackPressed has already written the new values into this activity's copy of the record.
	 */
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
        public void onClick(DialogInterface dialog, int which) {
	    	setResult(RESULT_CANCELED);
	    	finish();
        }
	};

	/**
	 * Runs when the timed spinner expires without an acknowledgement. pollTask keeps running until
	 * onPause sets stopPolling.
	 */
	DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {

		@Override
		public void onTimeout() {
			waitDialog.dismissProgress();
			// dismissing the alert returns to the root
			waitDialog.setNegativeListener(finishListener);
			waitDialog.setNeutralListener(null);
			waitDialog.setPositiveListener(null);
			waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};

    /**
     * Loops in 60 ms steps. Each pass checks stopPolling before and after sleeping, so a stop
     * request takes effect within one sleep.
     */
    Runnable pollTask = new Runnable() {
	    @Override
	    public void run() {
	        while (!Thread.interrupted()) {
	            if (stopPolling) {
	                break;
	            }
	            try {
	                Thread.sleep(60);
	            } catch (InterruptedException e) {
	                ;
	            }
	            if (stopPolling) {
	                break;
	            }
	            // Skips counting as well, so sending resumes at the same count once pollPause is 0
	            // again.
	            if (pollPause != 0) {
	                continue;
	            }
	            // send the changed settings, repeated every 41 rounds
	            if (pollCount == 0) {
	                NetMessage msg = new NetMessage();
	                msg.flags = 0;
	                msg.flags2 = 29;
	                NetMessage.StatusPacket packet = new NetMessage.StatusPacket();
	                // The packet carries the whole current device record, including the values
	                // onBackPressed just changed. Code 0x1800, flags2 29 and subtype -0x0f are the
	                // same on every send.
	                device.storeToStatusPacket(packet);
	                packet.code = 0x1800;
	                msg.buffer = packet.toBytes();
	                msg.subtype = -0x0f;
	                NetClient.getInstance().sendData(msg.toBytes());
	            }
	            ++pollCount;
	            // The count runs 0, 1 … 40 and wraps at 41, so sends land about 2.5 s apart (41
	            // sleeps of 60 ms).
	            if (pollCount > 40) {
	                pollCount = 0;
	            }
	        }
	    }
    };

	/**
	 * Android delivers this before onResume, so clearing resumedOnce here keeps onResume from
	 * treating the return as a second resume. Results of -77 or lower are passed up unchanged.
	 * Only request 62 with RESULT_OK and a DEVICE extra replaces the record and redraws the
	 * settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
		} else {
			resumedOnce = false;
			if (requestCode == 62) {
				if (data != null) {
					if (resultCode == RESULT_OK) {
						DeviceRecord d = (DeviceRecord) data.getSerializableExtra("DEVICE");
						if (d != null) {
							device = d;
							refreshSettings();
						}
					}
				}
			}
		}
	}

	/**
	 * Converts stored values into widget state, so the spinners must already have their adapters.
	 * Voice times map 25 to position 0, 0 to 1, 1 to 2, 3 to 3, 5 to 4, 10 to 5, and 11 to 24 onto
	 * positions 6 to 19, the inverse of the tables in onBackPressed.
	 */
	private void refreshSettings() {
		// show the device's current settings
		labelLSet01.setText(device.wirelessBoxInfo.zone1Name);
		labelLSet02.setText(device.wirelessBoxInfo.zone2Name);
		labelLSet03.setText(device.wirelessBoxInfo.zone3Name);
		labelLSet04.setText(device.wirelessBoxInfo.zone4Name);
		
		// A wirelessBoxInfo.armGroup of -1 means the group toggle is off. Any other value turns it on.
		if (device.wirelessBoxInfo.armGroup == -1) {
			toggleArmGroup.setChecked(false);
		}
		else {
			toggleArmGroup.setChecked(true);
		}
		
		switch (device.wirelessBoxInfo.armVoiceTime) {
		case 0:
			spinArmVoiceTime.setSelection(1);
			break;
		case 1:
			spinArmVoiceTime.setSelection(2);
			break;
		case 3:
			spinArmVoiceTime.setSelection(3);
			break;
		case 5:
			spinArmVoiceTime.setSelection(4);
			break;
		case 10:
			spinArmVoiceTime.setSelection(5);
			break;
		case 11:
			spinArmVoiceTime.setSelection(6);
			break;
		case 12:
			spinArmVoiceTime.setSelection(7);
			break;
		case 13:
			spinArmVoiceTime.setSelection(8);
			break;
		case 14:
			spinArmVoiceTime.setSelection(9);
			break;
		case 15:
			spinArmVoiceTime.setSelection(10);
			break;
		case 16:
			spinArmVoiceTime.setSelection(11);
			break;
		case 17:
			spinArmVoiceTime.setSelection(12);
			break;
		case 18:
			spinArmVoiceTime.setSelection(13);
			break;
		case 19:
			spinArmVoiceTime.setSelection(14);
			break;
		case 20:
			spinArmVoiceTime.setSelection(15);
			break;
		case 21:
			spinArmVoiceTime.setSelection(16);
			break;
		case 22:
			spinArmVoiceTime.setSelection(17);
			break;
		case 23:
			spinArmVoiceTime.setSelection(18);
			break;
		case 24:
			spinArmVoiceTime.setSelection(19);
			break;
		case 25:
			spinArmVoiceTime.setSelection(0);
			break;
		// An unlisted value such as 2 shows position 1, which onBackPressed turns into 0. Since 0
		// differs from 2, back then reports a change even if the user touched nothing.
		default:
			spinArmVoiceTime.setSelection(1);
			break;
		}
		
		// Any non-zero wirelessBoxInfo.armBellType shows as position 1, while onBackPressed writes the raw position
		// back. A stored value above 1 is therefore rewritten as 1 if the user saves.
		if (device.wirelessBoxInfo.armBellType != 0) {
			spinArmBellType.setSelection(1);
		}
		else {
			spinArmBellType.setSelection(0);
		}
		
		// Values 0 to 3 select the same position. Any other value leaves the current selection,
		// and onBackPressed writes that position back.
		switch (device.wirelessBoxInfo.armBellEnable) {
		case 0:
			spinArmBellEnable.setSelection(0);
			break;
		case 1:
			spinArmBellEnable.setSelection(1);
			break;
		case 2:
			spinArmBellEnable.setSelection(2);
			break;
		case 3:
			spinArmBellEnable.setSelection(3);
			break;
		}
		
		// Same value-to-position table as armVoiceTime.
		switch (device.wirelessBoxInfo.disarmVoiceTime) {
		case 0:
			spinDisVoiceTime.setSelection(1);
			break;
		case 1:
			spinDisVoiceTime.setSelection(2);
			break;
		case 3:
			spinDisVoiceTime.setSelection(3);
			break;
		case 5:
			spinDisVoiceTime.setSelection(4);
			break;
		case 10:
			spinDisVoiceTime.setSelection(5);
			break;
		case 11:
			spinDisVoiceTime.setSelection(6);
			break;
		case 12:
			spinDisVoiceTime.setSelection(7);
			break;
		case 13:
			spinDisVoiceTime.setSelection(8);
			break;
		case 14:
			spinDisVoiceTime.setSelection(9);
			break;
		case 15:
			spinDisVoiceTime.setSelection(10);
			break;
		case 16:
			spinDisVoiceTime.setSelection(11);
			break;
		case 17:
			spinDisVoiceTime.setSelection(12);
			break;
		case 18:
			spinDisVoiceTime.setSelection(13);
			break;
		case 19:
			spinDisVoiceTime.setSelection(14);
			break;
		case 20:
			spinDisVoiceTime.setSelection(15);
			break;
		case 21:
			spinDisVoiceTime.setSelection(16);
			break;
		case 22:
			spinDisVoiceTime.setSelection(17);
			break;
		case 23:
			spinDisVoiceTime.setSelection(18);
			break;
		case 24:
			spinDisVoiceTime.setSelection(19);
			break;
		case 25:
			spinDisVoiceTime.setSelection(0);
			break;
		default:
			spinDisVoiceTime.setSelection(1);
			break;
		}

		// Same value-to-position table as armVoiceTime.
		switch (device.wirelessBoxInfo.sosVoiceTime) {
		case 0:
			spinSOSVoiceTime.setSelection(1);
			break;
		case 1:
			spinSOSVoiceTime.setSelection(2);
			break;
		case 3:
			spinSOSVoiceTime.setSelection(3);
			break;
		case 5:
			spinSOSVoiceTime.setSelection(4);
			break;
		case 10:
			spinSOSVoiceTime.setSelection(5);
			break;
		case 11:
			spinSOSVoiceTime.setSelection(6);
			break;
		case 12:
			spinSOSVoiceTime.setSelection(7);
			break;
		case 13:
			spinSOSVoiceTime.setSelection(8);
			break;
		case 14:
			spinSOSVoiceTime.setSelection(9);
			break;
		case 15:
			spinSOSVoiceTime.setSelection(10);
			break;
		case 16:
			spinSOSVoiceTime.setSelection(11);
			break;
		case 17:
			spinSOSVoiceTime.setSelection(12);
			break;
		case 18:
			spinSOSVoiceTime.setSelection(13);
			break;
		case 19:
			spinSOSVoiceTime.setSelection(14);
			break;
		case 20:
			spinSOSVoiceTime.setSelection(15);
			break;
		case 21:
			spinSOSVoiceTime.setSelection(16);
			break;
		case 22:
			spinSOSVoiceTime.setSelection(17);
			break;
		case 23:
			spinSOSVoiceTime.setSelection(18);
			break;
		case 24:
			spinSOSVoiceTime.setSelection(19);
			break;
		case 25:
			spinSOSVoiceTime.setSelection(0);
			break;
		default:
			spinSOSVoiceTime.setSelection(1);
			break;
		}
	}

	/**
	 * With kind 0 or no device it goes straight back. Otherwise each spinner is converted to a
	 * device value and compared, and changed fields are written into device at once. If any field
	 * changed, the user is asked whether to send the new values before the screen leaves.
	 */
	@Override
	public void onBackPressed() {
		// Kind 0 never opened a connection in onResume, so nothing could be sent.
		if (kind == 0) {
			super.onBackPressed();
			return;
		}
		if (device == null) {
			super.onBackPressed();
			return;
		}
		// Back button key pressed
		int value;
		byte spinnerPosition;
		
		// for arm voice time
		switch (spinArmVoiceTime.getSelectedItemPosition()) {
		case 0:
			value = 25;
			break;
		case 1:
			value = 0;
			break;
		case 2:
			value = 1;
			break;
		case 3:
			value = 3;
			break;
		case 4:
			value = 5;
			break;
		case 5:
			value = 10;
			break;
		case 6:
			value = 11;
			break;
		case 7:
			value = 12;
			break;
		case 8:
			value = 13;
			break;
		case 9:
			value = 14;
			break;
		case 10:
			value = 15;
			break;
		case 11:
			value = 16;
			break;
		case 12:
			value = 17;
			break;
		case 13:
			value = 18;
			break;
		case 14:
			value = 19;
			break;
		case 15:
			value = 20;
			break;
		case 16:
			value = 21;
			break;
		case 17:
			value = 22;
			break;
		case 18:
			value = 23;
			break;
		case 19:
			value = 24;
			break;
		// Any other position, including -1 when nothing is selected, gives 24.
		default:
			value = 24;
		}
		boolean updated = false;
		// Example: position 7 gives 12. If armVoiceTime already holds 12, nothing is marked as
		// changed.
		if (device.wirelessBoxInfo.armVoiceTime != value) {
			device.wirelessBoxInfo.armVoiceTime = (byte) value;
			updated = true;
		}
		// for bell type
		spinnerPosition = (byte)spinArmBellType.getSelectedItemPosition();
		if (device.wirelessBoxInfo.armBellType != spinnerPosition) {
			device.wirelessBoxInfo.armBellType = spinnerPosition;
			updated = true;
		}
		// for disarm voice time
		switch (spinDisVoiceTime.getSelectedItemPosition()) {
		case 0:
			value = 25;
			break;
		case 1:
			value = 0;
			break;
		case 2:
			value = 1;
			break;
		case 3:
			value = 3;
			break;
		case 4:
			value = 5;
			break;
		case 5:
			value = 10;
			break;
		case 6:
			value = 11;
			break;
		case 7:
			value = 12;
			break;
		case 8:
			value = 13;
			break;
		case 9:
			value = 14;
			break;
		case 10:
			value = 15;
			break;
		case 11:
			value = 16;
			break;
		case 12:
			value = 17;
			break;
		case 13:
			value = 18;
			break;
		case 14:
			value = 19;
			break;
		case 15:
			value = 20;
			break;
		case 16:
			value = 21;
			break;
		case 17:
			value = 22;
			break;
		case 18:
			value = 23;
			break;
		case 19:
			value = 24;
			break;
		default:
			value = 24;
		}
		if (device.wirelessBoxInfo.disarmVoiceTime != value) {
			device.wirelessBoxInfo.disarmVoiceTime = (byte) value;
			updated = true;
		}
		// for SOS voice time
		switch (spinSOSVoiceTime.getSelectedItemPosition()) {
		case 0:
			value = 25;
			break;
		case 1:
			value = 0;
			break;
		case 2:
			value = 1;
			break;
		case 3:
			value = 3;
			break;
		case 4:
			value = 5;
			break;
		case 5:
			value = 10;
			break;
		case 6:
			value = 11;
			break;
		case 7:
			value = 12;
			break;
		case 8:
			value = 13;
			break;
		case 9:
			value = 14;
			break;
		case 10:
			value = 15;
			break;
		case 11:
			value = 16;
			break;
		case 12:
			value = 17;
			break;
		case 13:
			value = 18;
			break;
		case 14:
			value = 19;
			break;
		case 15:
			value = 20;
			break;
		case 16:
			value = 21;
			break;
		case 17:
			value = 22;
			break;
		case 18:
			value = 23;
			break;
		case 19:
			value = 24;
			break;
		default:
			value = 24;
		}
		if (device.wirelessBoxInfo.sosVoiceTime != value) {
			device.wirelessBoxInfo.sosVoiceTime = (byte) value;
			updated = true;
		}
		// for arm bell enable
		spinnerPosition = (byte)spinArmBellEnable.getSelectedItemPosition();
		if (device.wirelessBoxInfo.armBellEnable != spinnerPosition) {
			device.wirelessBoxInfo.armBellEnable = spinnerPosition;
			updated = true;
		}

		// The negative button runs retryListener, which starts sending, and the positive one runs
		// cancelListener. The screen stays open until an acknowledgement, cancel, timeout alert or
		// pause.
		if (updated) {
			waitDialog.setNegativeListener(retryListener);
			waitDialog.setPositiveListener(cancelListener);
			waitDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Only records the orientation; this method does not rebuild the layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

	/**
	 * Reads the extras, binds views, and shows or hides rows by device type and the nearbyEnabled
	 * flag. It then sets up adapters, fills the widgets through refreshSettings and attaches click
	 * handling.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_hgboxwa_setting);

		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		// Without a DEVICE extra, a new DeviceRecord is built from 0x136 so the many device reads
		// below have an object to use.
		if (device == null) {
			device = new DeviceRecord((short) 0x136);
		}
		layoutGUnSet = (LinearLayout) findViewById(R.id.llayoutGUnSet_user_hgboxwa_setting);
		layoutGSet = (LinearLayout) findViewById(R.id.llayoutGSet_user_hgboxwa_setting);
		layoutLSet01 = (LinearLayout) findViewById(R.id.llayoutLSet01_user_hgboxwa_setting);
		layoutLSet02 = (LinearLayout) findViewById(R.id.llayoutLSet02_user_hgboxwa_setting);
		layoutLSet03 = (LinearLayout) findViewById(R.id.llayoutLSet03_user_hgboxwa_setting);
		layoutLSet04 = (LinearLayout) findViewById(R.id.llayoutLSet04_user_hgboxwa_setting);
		
        TextView labelGUnSet = (TextView) findViewById(R.id.txtGUnSet_user_hgboxwa_setting);
        TextView labelGSet = (TextView) findViewById(R.id.txtGSet_user_hgboxwa_setting);
        labelLSet01 = (TextView) findViewById(R.id.txtLSet01_user_hgboxwa_setting);
        labelLSet02 = (TextView) findViewById(R.id.txtLSet02_user_hgboxwa_setting);
        labelLSet03 = (TextView) findViewById(R.id.txtLSet03_user_hgboxwa_setting);
        labelLSet04 = (TextView) findViewById(R.id.txtLSet04_user_hgboxwa_setting);
        
        toggleArmGroup = (ToggleButton) findViewById(R.id.tbtnArmGroup_user_hgboxwa_setting);
        spinArmVoiceTime = (Spinner) findViewById(R.id.spinArmVoiceTime_user_hgboxwa_setting);
        spinArmBellType = (Spinner) findViewById(R.id.spinArmBellType_user_hgboxwa_setting);
        spinDisVoiceTime = (Spinner) findViewById(R.id.spinDisVoiceTime_user_hgboxwa_setting);
        spinSOSVoiceTime = (Spinner) findViewById(R.id.spinSOSVoiceTime_user_hgboxwa_setting);
        spinArmBellEnable = (Spinner) findViewById(R.id.spinArmBellEnable_user_hgboxwa_setting);

        LinearLayout layoutArmSch = (LinearLayout) findViewById(R.id.llayoutArmSch_hgboxwa_setting);
        LinearLayout layoutNoArmSch = (LinearLayout) findViewById(R.id.llayoutNoArmSch_hgboxwa_setting);
        LinearLayout layoutNetInfo = (LinearLayout) findViewById(R.id.llayoutNetInfo_hgboxwa_setting);
        
        TextView version = (TextView) findViewById(R.id.txtVersion_hgboxwa_setting);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hgboxwa_setting);
        
		layoutGUnSet.setVisibility(View.GONE);
		layoutGSet.setVisibility(View.GONE);

		// For type code 0x13f only zones 1 and 2 are shown.
		if (device.deviceTypeCode == 0x13f) {
			layoutLSet03.setVisibility(View.GONE);
			layoutLSet04.setVisibility(View.GONE);
		}

		version.setText("版本:" + NetworkUtils.bytesToString(device.payload));
		// With nearbyEnabled, both the program row and the 433 sensor test row become clickable.
		// Otherwise the arm-group row is hidden, and only the program row is offered, and only for
		// type codes 0x136, 0x140, 0x155 and 0x13f.
		if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
			LinearLayout iotLayout = (LinearLayout) findViewById(R.id.llayoutIOTProgram_hgboxwa_setting);
			iotLayout.setVisibility(View.VISIBLE);
			iotLayout.setClickable(true);
			iotLayout.setOnClickListener(clickListener);
			iotLayout = (LinearLayout) findViewById(R.id.llayoutSensor433Test_hgboxwa_setting);
			iotLayout.setVisibility(View.VISIBLE);
			iotLayout.setClickable(true);
			iotLayout.setOnClickListener(clickListener);
		} else {
			LinearLayout layout = (LinearLayout) findViewById(R.id.llayoutArmGroup_user_hgboxwa_setting);
			layout.setVisibility(View.GONE);
			if ((device.deviceTypeCode == 0x136) || (device.deviceTypeCode == 0x140) || (device.deviceTypeCode == 0x155) || (device.deviceTypeCode == 0x13f)) {
				LinearLayout iotLayout = (LinearLayout) findViewById(R.id.llayoutIOTProgram_hgboxwa_setting);
				iotLayout.setVisibility(View.VISIBLE);
				iotLayout.setClickable(true);
				iotLayout.setOnClickListener(clickListener);
			}
		}

		// Cleared so that the first onResume registers the receiver and connects instead of
		// finishing.
		resumedOnce = false;
		waitDialog = new DialogHelper(this);
		// Until another alert sets its own listeners, the negative button finishes the screen with
		// -77.
		waitDialog.setNegativeListener(finishListener);
		foregroundReceiver = new Receive_Foreground(this);
				
		// Twenty entries at positions 0 to 19, matching the value tables in refreshSettings and
		// onBackPressed. One adapter instance serves all three voice-time spinners.
		ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[] {
				"不啟用", "不復歸", "1秒", "3秒", "5秒", "10秒", "20秒", "30秒", "60秒", "90秒", "120秒", "150秒", "180秒", "240秒", "300秒",
				"360秒", "420秒", "480秒", "540秒", "600秒" });
		spinAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinArmVoiceTime.setAdapter(spinAdapter);
        spinDisVoiceTime.setAdapter(spinAdapter);
        spinSOSVoiceTime.setAdapter(spinAdapter);

        spinAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[] {
				"有線", "無線"});
		spinAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinArmBellType.setAdapter(spinAdapter);
        
        spinAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[] {
				"啟用", "不啟用", "僅設定時", "僅解除時"});
		spinAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinArmBellEnable.setAdapter(spinAdapter);

		// Called only after all three adapters are set, so the positions it selects exist.
		refreshSettings();
        
        layoutLSet01.setClickable(true);
        layoutLSet01.setOnClickListener(clickListener);
        layoutLSet02.setClickable(true);
        layoutLSet02.setOnClickListener(clickListener);
        layoutLSet03.setClickable(true);
        layoutLSet03.setOnClickListener(clickListener);
        layoutLSet04.setClickable(true);
        layoutLSet04.setOnClickListener(clickListener);
        layoutArmSch.setClickable(true);
        layoutArmSch.setOnClickListener(clickListener);
        layoutNoArmSch.setClickable(true);
        layoutNoArmSch.setOnClickListener(clickListener);
		imgBack.setOnClickListener(clickListener);
		layoutNetInfo.setClickable(true);
		layoutNetInfo.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Undoes what onResume set up. It stops the sending thread through stopPolling and an
	 * interrupt, closes the connection when kind is non-zero, unregisters the foreground receiver
	 * and closes both dialogs. A save still in progress is dropped when the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		waitDialog.dismissProgress();
		stopPolling = true;
		if (pollThread != null) {
			if (pollThread.isAlive()) {
				pollThread.interrupt();
			}
		}
		if (kind != 0) {
			NetClient.getInstance().disconnect();
		}
		foregroundReceiver.unregister();
		waitDialog.dismissAlert();
	}

	/**
	 * The first resume, or the one right after a child result, registers the receiver and
	 * connects. A later resume with no child result finishes with -77; by then onPause has closed
	 * the connection.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (resumedOnce) {
			setResult(-77);
			this.finish();
		} else {
			resumedOnce = true;
			foregroundReceiver.register();
			if (kind != 0) {
				long[] longSequence = new long[1];
				// The connection is keyed on the device's macAddress, the same value the message
				// handlers compare header fields against.
				longSequence[0] = device.macAddress;
				// Packets from this connection arrive in recvListener. node and kind are the same
				// values passed on to child screens.
				NetClient.getInstance().connect(getApplicationContext(), node, kind, longSequence, recvListener, null);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
