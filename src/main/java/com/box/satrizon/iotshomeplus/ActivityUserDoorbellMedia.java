/*
 * Shows a doorbell's live video with listen and push-to-talk audio, and drives the device through
 * numbered request messages sent over NetClient. onResume connects. connectListener then sends a
 * handshake and starts stateRunnable, which reads callState about every 50 ms and sends or resends
 * the request for that state. largeDataListener moves callState forward as replies arrive and
 * queues received audio for the playback thread. The worker threads for recording, playback,
 * stream status and connect timeout share volatile flags, chiefly stopRequested, connectedFlag and
 * pushToTalkActive, and post all view work to uiHandler. Back runs states 6 through 9, so stop
 * requests go out before the screen finishes.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.Native.FFRTSP;
import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.TcpBridge;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.DisplayUtils;
import app.util.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The lint suppression covers setWakeLock, which takes a screen-bright lock with no timeout and
 * depends on onPause to release it.
 */
@SuppressLint("Wakelock")
public class ActivityUserDoorbellMedia extends Activity {

	/**
	 * Views bound in onCreate. updateLayoutOrientation shows the Land toggle and talk button only
	 * in landscape, and the listeners keep both enable toggles and both push-to-talk images in
	 * step.
	 */
	ToggleButton videoOpenToggle;
	TextView nameText;
	LinearLayout mediaLayout;
	ToggleButton enableToggle;
	TextView enableText;
	ImageView push2TalkButton;
	ImageView volumeIcon;
	ToggleButton enableToggleLand;
	ImageView push2TalkLandButton;
	RelativeLayout titleLayout;
	RelativeLayout videoOpenLayout;
	RelativeLayout mediaFrame;
	LinearLayout intraToolLayout;
	LinearLayout bottomToolLayout;
	
	/**
	 * Path named in the toast for uiHandler message 1. The pre-Q save paths set it before writing.
	 */
	private String screenshotPath;
	
	/**
	 * Non-null while a reconnect attempt exists. onConnectComplete clears it, and onConnectFail
	 * uses its presence to turn a repeated failure into an alert instead of another retry.
	 */
	private ConnectWaiter reconnectTask;
	
	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	/**
	 * Bytes read from audioRecord on each pass: twice the platform minimum. recordRunnable does
	 * nothing until this exceeds 100.
	 */
	private int recordBufferSize;
	/**
	 * Received audio blocks from channel 5172 or 51499. onLargeDataRecv fills it and playRunnable
	 * drains it. onResume creates it only while it is still null, so blocks queued before a pause
	 * can still be played.
	 */
	private volatile ConcurrentLinkedQueue<byte[]> pendingAudioQueue;
	
	/**
	 * timeoutThread runs timeoutRunnable, stateThread runs stateRunnable, statusThread runs
	 * statusRunnable, and recordThread and playbackThread run the audio loops. The four threads
	 * other than timeoutThread are stopped by setting stopRequested and interrupting them.
	 */
	private Thread timeoutThread;
	private Thread stateThread;	
	private Thread statusThread;
	private Thread recordThread;
	private Thread playbackThread;
	PowerManager.WakeLock wakeLock = null;
	
	// device update codes this screen reacts to
    public static final short[] acceptedCodes = { 7, 301, 10, 26, 28, 327 }; 
    /**
     * State read by stateRunnable. 0 waits, or starts teardown once exiting is set. 1 sends
     * keep-alives to the node. 2 sends identification and starts media. 3, 4 and 5 repeat a
     * KeyedBlock request of kind 6, 3 and 1. 6 through 9 run teardown in order.
     */
    private volatile int callState;	
    /**
     * Pass counter for the repeating states; 0 means send on the next pass. Writers that change
     * callState usually reset it, so the new state's request goes out at once.
     */
    private volatile int stateTicks;
    /**
     * Delay before timeoutRunnable shows its spinner if nothing has set connectedFlag by then.
     */
    long timeoutMillis = 5000L;
    /**
     * Drives when recordRunnable stops and flushes the player track. It is set to 0 on resume and
     * to -1 on talk release, counts up on each idle pass, and wraps to 0 after 1000.
     */
    private volatile int silenceCounter;
	/**
	 * Per-device videoStandTime read from settings in onResume. It becomes volumeLevel whenever
	 * the video toggle is off.
	 */
	private int defaultVolume;
    /**
     * Controls video visibility in statusRunnable. 255 keeps the view shown, 0 hides it at once,
     * and any other value hides it after volumeLevel times 110 passes.
     */
    private volatile int volumeLevel;
	/**
	 * Playback boost step from 0 to 5, kept under SOUND_GAIN_DB. playRunnable maps steps 1 to 5 to
	 * sample multipliers 2, 4, 6, 8 and 10.
	 */
	private int soundGainDb = 0;
	/**
	 * Set after a local switch toggle, so that the next ExtendedRecord update is compared using
	 * the local switchOn.
	 */
	private boolean needsDeviceSync;
	/**
	 * Set by teardown state 9 just before finish, so that the following onPause does not send the
	 * stop pair again.
	 */
	private boolean finishRequested;
    /**
     * Starts at -1, which no Configuration orientation value equals, so the first
     * onConfigurationChanged always relayouts.
     */
    private int orientation = -1;
    
	private Receive_Foreground foregroundReceiver;

	/**
	 * FORCEMODE extra. A value of 2 makes onResume call connect with the extra argument 1.
	 */
	private int forceMode;	
    /**
     * True while a talk button is held. recordRunnable sends microphone audio only then, and
     * incoming audio is neither queued nor played.
     */
    private boolean pushToTalkActive;
    /**
     * When true, replies that would start talk or video go to state 6 instead, back closes without
     * teardown, and state 9 shows the media failure alert instead of finishing.
     */
    private boolean mediaOnlyMode;
    /**
     * Set by the first onResume. A later onResume, with no child result in between to clear it,
     * finishes the screen with -77.
     */
    private boolean resumedOnce;
    /**
     * Stop flag polled by every worker loop. Set it and interrupt a thread to stop it; clear it
     * before starting a new one.
     */
    private volatile boolean stopRequested;
    /**
     * Ends timeoutRunnable's wait. Replies and stop paths that settle the connection set it, and
     * each new wait clears it.
     */
    volatile boolean connectedFlag = false;
    /**
     * Set once leaving begins. onLargeDataRecv then drops all data, state 0 turns into teardown,
     * and back presses go straight to the default handler.
     */
    private boolean exiting;
    /**
     * State for statusRunnable: stalled is true while the media view is hidden, stallCounter
     * counts passes toward the hide limit, and stallTicks counts hidden passes toward stopping the
     * stream.
     */
    private boolean stalled;
    private int stallCounter;
    private int stallTicks;
    
    /**
     * Set by state 2 once identification has gone out. A later listen reply then goes straight to
     * state 0 instead of repeating state 2.
     */
    private boolean soundEnabled;
    /**
     * Connection kind from the KIND extra, replaced on each connect. Kind 0 skips the lifecycle
     * networking, and the value picks the node list, channel keys and resend period.
     */
    private int kind;
    /**
     * Task whose key matches the linked-device fields, looked up in onConnectComplete. It drives
     * the enable toggles when hasLinkedDevice is set and stays null if no task matches.
     */
    CacheItem activeSession;

    GuardedConnection.SessionData nodeInfo;
    /**
     * device holds the latest state and is what child screens receive. activeDevice is a copy that
     * incoming updates are filtered and compared against.
     */
    DeviceRecord device;
    DeviceRecord activeDevice;
	
	/**
	 * rtspPlayer decodes into glRender, whose view startVideoStream places in mediaLayout.
	 */
	private FFRTSP rtspPlayer;	
	private FFGLRender glRender;
	
	/**
	 * Chosen in onCreate: 2 for kind 2, 1 for kind 3 or a Wi-Fi SSID not starting with SK-,
	 * otherwise 0. Modes above 0 send video through intercomClient and use channels 51498, 51499
	 * and 51501. Mode 0 uses 5172 and 5173.
	 */
	private int connectionMode;
	/**
	 * Local relay on port 5999 between the RTSP player and task channel 51501. Whatever it
	 * receives comes back through largeDataListener as channel 5999.
	 */
	private TcpBridge intercomClient;

    private SettingsStore settings;
    
    private DialogManager dialogs;

	/**
	 * Receives framed device messages in onRecv and raw task-channel data in onLargeDataRecv. It
	 * is also the data listener for intercomClient and for any ConnectWaiter.
	 */
	NetClient.RecvListener largeDataListener = new NetClient.RecvListener() {

		// After checks on kind, node and data[1] == 0, dispatches on data[2], the message type.
		// Device-update types refresh the views, 123 and 97 advance callState, and 126 or 118 end
		// the call with an alert. Only the paths that change callState fall through to the final
		// stateTicks reset.
		@Override
		public void onRecv(byte data[], GuardedConnection.SessionData node, int kind, int service) {
			
			// Messages for another connection kind are ignored, and kinds 1 and 3 also need a
			// node.
			if (kind != ActivityUserDoorbellMedia.this.kind) {
				return;
			}	
			
			if (kind == 1) {
				
				if (node == null) {
					return;
				}
			}
			
			if (kind == 3) {
				
				if (node == null) {
					return;
				}
			}
			
			if (data[1] != 0) {
				return;
			}
			
			// Types 28 and 66 carry an ExtendedRecord. It applies only if it names activeDevice
			// and its port is one of acceptedCodes.
			if ((data[2] == 28) || (data[2] == 66)) {
				
				NetMessage message = new NetMessage(data);			
				
	            NetMessage.ExtendedRecord scAdvRecord = new NetMessage.ExtendedRecord();
	            scAdvRecord.fromBytes(message.buffer);
	            if (ActivityUserDoorbellMedia.this.activeDevice != null) {
	            	
	            	// sessionId, timestamp and flags must equal activeDevice's sequence,
	            	// macAddress and kind. With no activeDevice these checks are skipped.
	            	if (scAdvRecord.header.sessionId != ActivityUserDoorbellMedia.this.activeDevice.sequence) {
	                    return;
	            	}
	            	
	            	if ((scAdvRecord.header.timestamp != ActivityUserDoorbellMedia.this.activeDevice.macAddress) || (scAdvRecord.header.flags != ActivityUserDoorbellMedia.this.activeDevice.kind)) {
	                    return;
	            	}
	            }	            
	            boolean notListed = true;
	            for (int i = 0; i < acceptedCodes.length; ++i) {
	            	
	            	if (scAdvRecord.header.port != acceptedCodes[i]) {
	            		continue;
	            	}
	                notListed = false;
	                break;
	            }
	            if (notListed) {
	            	return;
	            }
	            // The update is loaded into a scratch record so it can be compared with
	            // activeDevice before any state changes.
	            DeviceRecord record = new DeviceRecord((short)0);
	            record.loadMessage2(scAdvRecord);
	            if (ActivityUserDoorbellMedia.this.activeDevice != null) {
	            	
	            	// For the first update after a local toggle, the record takes the local
	            	// switchOn, so that field alone cannot make the record differ from
	            	// activeDevice.
	            	if (ActivityUserDoorbellMedia.this.needsDeviceSync) {
	                    record.auxiliaryInfo.switchOn = ActivityUserDoorbellMedia.this.activeDevice.auxiliaryInfo.switchOn;
	                    ActivityUserDoorbellMedia.this.needsDeviceSync = false;
	                }
	            	// Only a real change for this code rewrites device, recopies activeDevice and
	            	// refreshes the views; a repeat of the current state does nothing.
	            	if (!record.matchesByCode(ActivityUserDoorbellMedia.this.activeDevice, scAdvRecord.header.port)) {
			            ActivityUserDoorbellMedia.this.device.loadMessage2(scAdvRecord);
			            ActivityUserDoorbellMedia.this.activeDevice = ActivityUserDoorbellMedia.this.device.copy();
			            ActivityUserDoorbellMedia.this.refreshUi();
	            	}
            	}
	            return;
            
			} else if ((data[2] == -77) || (data[2] == -70)) {
				
				// Types -77 and -70 carry a ShortRecord2. Unlike the path above, it is loaded into
				// both records without comparison, and the views refresh on the UI thread.
				NetMessage message = new NetMessage(data);				
				
	            NetMessage.ShortRecord2 scAdvRecord = new NetMessage.ShortRecord2();
	            scAdvRecord.fromBytes(message.buffer);
	            if ((scAdvRecord.header.sessionId != ActivityUserDoorbellMedia.this.activeDevice.sequence) || (scAdvRecord.header.timestamp != ActivityUserDoorbellMedia.this.activeDevice.macAddress) || (scAdvRecord.header.flags != ActivityUserDoorbellMedia.this.activeDevice.kind)) {
	                return;
	            }	            
	            boolean accepted = false;
	            for (int i = 0; i < acceptedCodes.length; ++i) {
	            	
	            	if (scAdvRecord.header.port != acceptedCodes[i]) {
	            		continue;
	            	}
	                accepted = true;
	                break;
	            }
	            if (!accepted) {
	            	return;
	            }
	            
	            ActivityUserDoorbellMedia.this.device.loadMessage2(scAdvRecord);
	            ActivityUserDoorbellMedia.this.activeDevice.loadMessage2(scAdvRecord);
				runOnUiThread(new Runnable() {
					@Override
                    public void run() {
        				ActivityUserDoorbellMedia.this.refreshUi();
                    }
				});
				return;
				
			} else if (data[2] == 123) {
				
				// Type 123 moves only a live state thread that is in keep-alive state 1 on to
				// state 3. The stateTicks reset at the end then sends the kind 6 request on the
				// next pass.
				if (ActivityUserDoorbellMedia.this.stateThread == null || !ActivityUserDoorbellMedia.this.stateThread.isAlive()) {
					return;
				}
				if (ActivityUserDoorbellMedia.this.callState != 1) {
					return;
				}
				ActivityUserDoorbellMedia.this.callState = 3;

			} else if (data[2] == 105) {
				
				// Type 105 is parsed but changes nothing.
				NetMessage message = new NetMessage(data);
					
				NetMessage.LargeRecord scAdvRecord = new NetMessage.LargeRecord();
				scAdvRecord.fromBytes(message.buffer);
				return;
				
			} else if (data[2] == 126) {

				// Type 126 matters only for kind 2, and only with minor 1 and a senderId equal to
				// this node's timestamp. It stops every worker and shows failure text 4, with
				// retryListener on the button.
				if (ActivityUserDoorbellMedia.this.kind != 2) {
					return;
				}
		        NetMessage message = new NetMessage(data);
		        NetMessage.LargeRecord alertMessage = new NetMessage.LargeRecord();
		        alertMessage.fromBytes(message.buffer);    
		        if (alertMessage.minor != 1) {
		        	return;
		        }
		        if (alertMessage.senderId != ActivityUserDoorbellMedia.this.nodeInfo.timestamp) {
		        	return;
		        }
		        
	            // Setting connectedFlag ends timeoutRunnable's wait, so its spinner is not shown
	            // or left over the alert.
	            ActivityUserDoorbellMedia.this.connectedFlag = true;
	            ActivityUserDoorbellMedia.this.dialogs.dismissProgress();
	            ActivityUserDoorbellMedia.this.stopRequested = true;
	            if (ActivityUserDoorbellMedia.this.stateThread != null) {
	                if (ActivityUserDoorbellMedia.this.stateThread.isAlive()) {
	                	ActivityUserDoorbellMedia.this.stateThread.interrupt();
	                }
	            }
	            if (ActivityUserDoorbellMedia.this.statusThread != null) {
	                if (ActivityUserDoorbellMedia.this.statusThread.isAlive()) {
	                	ActivityUserDoorbellMedia.this.statusThread.interrupt();
	                }
	            }
	            if (ActivityUserDoorbellMedia.this.recordThread != null) {
	                if (ActivityUserDoorbellMedia.this.recordThread.isAlive()) {
	                	ActivityUserDoorbellMedia.this.recordThread.interrupt();
	                }
	            }
	            if (ActivityUserDoorbellMedia.this.playbackThread != null) {
	                if (ActivityUserDoorbellMedia.this.playbackThread.isAlive()) {
	                	ActivityUserDoorbellMedia.this.playbackThread.interrupt();
	                }
	            }
	            
	            ActivityUserDoorbellMedia.this.dialogs.setNegativeListener(ActivityUserDoorbellMedia.this.retryListener);
	    		ActivityUserDoorbellMedia.this.dialogs.setPositiveListener(null);
	    		ActivityUserDoorbellMedia.this.dialogs.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
	    		return;
				
			} else if (data[2] == 118) {
				
				NetMessage message = new NetMessage(data);			
				
	            NetMessage.FlagBlock scAdvRecord = new NetMessage.FlagBlock();
	            scAdvRecord.fromBytes(message.buffer);
	            
	            if (scAdvRecord.flag != 0) {
	            	return;
	    		}
	            
    			// Only a record with flag 0 for this device's sequence and macAddress triggers the
    			// same shutdown and alert as type 126.
    			if ((ActivityUserDoorbellMedia.this.device.sequence != scAdvRecord.header.sessionId) || (ActivityUserDoorbellMedia.this.device.macAddress != scAdvRecord.header.timestamp)) {
    				return;
    			}   			
    			
	            ActivityUserDoorbellMedia.this.connectedFlag = true;
	            ActivityUserDoorbellMedia.this.dialogs.dismissProgress();
	            ActivityUserDoorbellMedia.this.stopRequested = true;
	            if (ActivityUserDoorbellMedia.this.stateThread != null) {
	                if (ActivityUserDoorbellMedia.this.stateThread.isAlive()) {
	                	ActivityUserDoorbellMedia.this.stateThread.interrupt();
	                }
	            }
	            if (ActivityUserDoorbellMedia.this.statusThread != null) {
	                if (ActivityUserDoorbellMedia.this.statusThread.isAlive()) {
	                	ActivityUserDoorbellMedia.this.statusThread.interrupt();
	                }
	            }
	            if (ActivityUserDoorbellMedia.this.recordThread != null) {
	                if (ActivityUserDoorbellMedia.this.recordThread.isAlive()) {
	                	ActivityUserDoorbellMedia.this.recordThread.interrupt();
	                }
	            }
	            if (ActivityUserDoorbellMedia.this.playbackThread != null) {
	                if (ActivityUserDoorbellMedia.this.playbackThread.isAlive()) {
	                	ActivityUserDoorbellMedia.this.playbackThread.interrupt();
	                }
	            }
	            
	            ActivityUserDoorbellMedia.this.dialogs.setNegativeListener(ActivityUserDoorbellMedia.this.retryListener);
	    		ActivityUserDoorbellMedia.this.dialogs.setPositiveListener(null);
	    		ActivityUserDoorbellMedia.this.dialogs.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
	    		return;
	    		
			} else if (data[2] == 97) {
				
				// Type 97 answers a media request. minor 0 means refusal; otherwise the BytePair
				// kind says what the device started.
				NetMessage message = new NetMessage(data);			
				
				NetMessage.LargeRecord scAdvRecord = new NetMessage.LargeRecord();
				scAdvRecord.fromBytes(message.buffer);				

				NetMessage.BytePair messagePayload = new NetMessage.BytePair();
				messagePayload.readFrom(scAdvRecord.payload, 0);
				
				// A refusal shows the media failure alert, whose button runs exitListener.
				if (scAdvRecord.minor == 0) {

		            ActivityUserDoorbellMedia.this.connectedFlag = true;
					ActivityUserDoorbellMedia.this.dialogs.setNegativeListener(ActivityUserDoorbellMedia.this.exitListener);
					ActivityUserDoorbellMedia.this.dialogs.setPositiveListener(null);
					ActivityUserDoorbellMedia.this.dialogs.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnFail));
					return;
				}
				
				// Kinds 1 and 6 break to the stateTicks reset below. Kind 3 resets it itself.
				// Kinds 5, 7 and any others return without changes.
				switch (messagePayload.kind) {
				case 1:
					AppLogger.logInfo("ActivityUserDoorbellMedia", "Start Sound Talk");
					if (ActivityUserDoorbellMedia.this.mediaOnlyMode == false) {
						// Talk: subscribes the audio channels and starts the audio threads, then
						// rests in state 0 until push-to-talk changes the state.
						ActivityUserDoorbellMedia.this.subscribeAudioChannels();
						ActivityUserDoorbellMedia.this.startAudioIo();
						ActivityUserDoorbellMedia.this.callState = 0;
					} else {
						ActivityUserDoorbellMedia.this.callState = 6;
					}
					break;			
				case 3:		
					AppLogger.logInfo("ActivityUserDoorbellMedia", "Start Sound Listen");
					// Listen: starts audio and playback. The first time, while soundEnabled is
					// false, it goes to state 2 to send identification and start video; later it
					// goes straight to 0. Either way the connection counts as settled and the
					// progress dialog is dismissed.
					ActivityUserDoorbellMedia.this.subscribeAudioChannels();
					ActivityUserDoorbellMedia.this.startAudioIo();
					if (ActivityUserDoorbellMedia.this.audioTrack != null) {
						ActivityUserDoorbellMedia.this.audioTrack.play();
					}
					if (ActivityUserDoorbellMedia.this.soundEnabled == true) {
						ActivityUserDoorbellMedia.this.callState = 0;
					} else {
						ActivityUserDoorbellMedia.this.callState = 2;
					}
					ActivityUserDoorbellMedia.this.stateTicks = 0;
		            ActivityUserDoorbellMedia.this.connectedFlag = true;					
				    ActivityUserDoorbellMedia.this.dialogs.dismissProgress();
					return;			
				case 5:
					AppLogger.logInfo("ActivityUserDoorbellMedia", "Stop Sound");
					return;
				case 6:
					AppLogger.logInfo("ActivityUserDoorbellMedia", "Start Video");
					if (ActivityUserDoorbellMedia.this.mediaOnlyMode) {
						ActivityUserDoorbellMedia.this.callState = 6;
					} else {
						// Video: subscribes channel 51501 and identifies on it, then moves to
						// state 4, which repeats the kind 3 request.
						ActivityUserDoorbellMedia.this.subscribeVideoChannel();
						NetMessage outbound = new NetMessage();
						outbound.flags2 = 104;
						// Mode 2 identifies itself by identify id, sequence and macAddress. Mode 1
						// sends sequence and macAddress plus guildName, cut or zero-padded to 24
						// bytes. Mode 0 sends nothing here.
						if (ActivityUserDoorbellMedia.this.connectionMode == 2) {
							NetMessage.Counters counters = new NetMessage.Counters();
							counters.first = ActivityUserDoorbellMedia.this.settings.getIdentifyId();
							counters.second = ActivityUserDoorbellMedia.this.device.sequence;
							counters.third = ActivityUserDoorbellMedia.this.device.macAddress;
							outbound.buffer = counters.toBytes();
							outbound.subtype = 24;
							NetClient.getInstance().sendTaskData(51501, outbound.toBytes());
						} else if (ActivityUserDoorbellMedia.this.connectionMode == 1) {
							NetMessage.LongPairBlock pair = new NetMessage.LongPairBlock();
							pair.firstId = ActivityUserDoorbellMedia.this.device.sequence;
							pair.secondId = ActivityUserDoorbellMedia.this.device.macAddress;
							pair.payload = Arrays.copyOf(ActivityUserDoorbellMedia.this.device.auxiliaryInfo.guildName.getBytes(), 24);
							outbound.buffer = pair.toBytes();
							outbound.subtype = 40;
							NetClient.getInstance().sendTaskData(51501, outbound.toBytes());
						}
						ActivityUserDoorbellMedia.this.callState = 4;
					}
					break;
				case 7:
					AppLogger.logInfo("ActivityUserDoorbellMedia", "Stop Video");
					return;
				default:
					return;
				}
			
			} else {
				return;
			}
			
			// Reached only by type 123 and by type 97 kinds 1 and 6. Clearing the counter makes
			// stateRunnable send the new state's request on its next pass.
			ActivityUserDoorbellMedia.this.stateTicks = 0;			
		}

		// Routes raw task data by channel number: incoming audio goes to the queue, video traffic
		// goes to the local relay, and relay output goes back to the device. Everything is dropped
		// once exiting is set.
		@Override
		public void onLargeDataRecv(String from, int channel, byte[] buffer) {
			
			if (ActivityUserDoorbellMedia.this.exiting == true) {
				return;
			}
			
			// Incoming audio is discarded while the user talks. Other non-empty blocks are queued
			// for playRunnable.
			if ((channel == 5172) || (channel == 51499)) {
				
		        if (ActivityUserDoorbellMedia.this.pushToTalkActive == true) {
		            return;
		        }
		        if ((buffer != null) && (buffer.length > 0) && (ActivityUserDoorbellMedia.this.pendingAudioQueue != null)) {
		        	ActivityUserDoorbellMedia.this.pendingAudioQueue.offer(buffer);
		        }
			
			} else if (channel == 51501) {

				// A 262-byte frame starting 36, 0, 105 on the video channel is not relayed; in
				// mode 1 it starts the local video stream through uiHandler. Every other buffer on
				// 51501 goes to the relay.
				if ((buffer.length == 262) && (buffer[0] == 36) && (buffer[1] == 0) && (buffer[2] == 105)) {					
					
					if (ActivityUserDoorbellMedia.this.connectionMode == 1) {
						uiHandler.sendEmptyMessage(4);
					}				
					
				} else {
					
					if (ActivityUserDoorbellMedia.this.intercomClient != null) {
						ActivityUserDoorbellMedia.this.intercomClient.send(buffer);
					}
				}
				
			} else if (channel == 5999) {
				
				// Channel 5999 data comes from intercomClient, since onCreate made this listener
				// its data listener. It is forwarded to the device on 51501.
				NetClient.getInstance().sendTaskData(51501, buffer);
			}
		}
	};
	
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		
		// Starts a session: records the node and kind, refreshes the device from the node's list,
		// finds the linked task, checks the service state, sends the control command and
		// handshake, and restarts the state thread.
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
			if (node == null) {
				return;
			}			
			
			// A completed connect drops any reconnect task, so a later failure starts over with a
			// fresh ConnectWaiter.
			ActivityUserDoorbellMedia.this.reconnectTask = null;
			ActivityUserDoorbellMedia.this.dialogs.dismissProgress();
			ActivityUserDoorbellMedia.this.nodeInfo = node;
			ActivityUserDoorbellMedia.this.kind = kind;			
	
			ArrayList<DeviceRecord> devices = null;
			// The node keeps a separate device list for each kind. A device is picked from the
			// list for the connected kind.
			if (kind == 1) {
				devices = ActivityUserDoorbellMedia.this.nodeInfo.lineItems;
			} else if (kind == 3) {
				devices = ActivityUserDoorbellMedia.this.nodeInfo.frames;
			} else if (kind == 2) {
				devices = ActivityUserDoorbellMedia.this.nodeInfo.history;
			}	
			if (devices != null) {
				for (DeviceRecord item : devices) {
					// A device is matched by sequence, macAddress and kind together.
					if ((item.sequence == ActivityUserDoorbellMedia.this.device.sequence) && (item.macAddress == ActivityUserDoorbellMedia.this.device.macAddress) && (item.kind == ActivityUserDoorbellMedia.this.device.kind)) {
						ActivityUserDoorbellMedia.this.device.assign(item);
						ActivityUserDoorbellMedia.this.activeDevice = ActivityUserDoorbellMedia.this.device.copy();
						refreshUi();
						break;
					}
				}
			}
			ActivityUserDoorbellMedia.this.activeSession = null;
			// When hasLinkedDevice is set, the enable toggle is driven by a task whose key matches the
			// four auxiliaryInfo fields. activeSession stays null if no task matches.
			if (ActivityUserDoorbellMedia.this.device.auxiliaryInfo.hasLinkedDevice != 0) {
        		for (CacheItem item : NetClient.getInstance().getTasks()) {
        			if ((item != null) && (item.payload != null)) {
        				if (item.key == null) {
        					continue;
        				}					
        				if ((item.key.sequence == ActivityUserDoorbellMedia.this.device.auxiliaryInfo.linkedBoxId) && (item.key.macAddress == ActivityUserDoorbellMedia.this.device.auxiliaryInfo.linkedDeviceId) && (item.key.deviceTypeCode == ActivityUserDoorbellMedia.this.device.auxiliaryInfo.linkedDeviceCode) && (item.key.kind == ActivityUserDoorbellMedia.this.device.auxiliaryInfo.linkedDeviceKind)) {
        					ActivityUserDoorbellMedia.this.activeSession = item;
        					break;
        				}
        			}
        		}  	
			}
			
			// Only service states 2 and 3 allow a session. Otherwise every worker stops and an
			// error alert offers retryListener.
			int serviceState = NetClient.getInstance().getServiceState();
			if ((serviceState != 2) && (serviceState != 3)) {
				
				ActivityUserDoorbellMedia.this.stopRequested = true;
				if (ActivityUserDoorbellMedia.this.stateThread != null) {
					if (ActivityUserDoorbellMedia.this.stateThread.isAlive()) {
						ActivityUserDoorbellMedia.this.stateThread.interrupt();
					}
				}	
		        if (ActivityUserDoorbellMedia.this.statusThread != null) {
		        	if (ActivityUserDoorbellMedia.this.statusThread.isAlive()) {
		        		ActivityUserDoorbellMedia.this.statusThread.interrupt();
		        	}
		        }
		        if (ActivityUserDoorbellMedia.this.recordThread != null) {
		        	if (ActivityUserDoorbellMedia.this.recordThread.isAlive()) {
		        		ActivityUserDoorbellMedia.this.recordThread.interrupt();
		        	}
		        }
		        if (ActivityUserDoorbellMedia.this.playbackThread != null) {
		        	if (ActivityUserDoorbellMedia.this.playbackThread.isAlive()) {
		        		ActivityUserDoorbellMedia.this.playbackThread.interrupt();
		        	}
		        }
				
				ActivityUserDoorbellMedia.this.dialogs.setNegativeListener(ActivityUserDoorbellMedia.this.retryListener);
				ActivityUserDoorbellMedia.this.dialogs.setPositiveListener(null);
				ActivityUserDoorbellMedia.this.dialogs.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
				return;
			}
			
			// For kind 2 with a clean node, the session starts in state 1, sending keep-alives
			// until type 123 arrives. Otherwise callState stays at the 3 set by onCreate or
			// onResume.
			if (ActivityUserDoorbellMedia.this.kind == 2) {
				
				if (ActivityUserDoorbellMedia.this.nodeInfo.dirty == false) {
					ActivityUserDoorbellMedia.this.callState = 1;
				}
			}
			
			// Wraps this node and device in a CacheItem so that sendControlCommand sends function
			// 2 with value 1 over the current session. mainFlag is false here because the node is
			// the same.
			CacheItem sessionItem = new CacheItem();
			sessionItem.payload = ActivityUserDoorbellMedia.this.nodeInfo;
			sessionItem.flags = ActivityUserDoorbellMedia.this.kind;
			sessionItem.key = ActivityUserDoorbellMedia.this.device;
			ActivityUserDoorbellMedia.this.sendControlCommand(sessionItem, (short)2, (short)1);
			ActivityUserDoorbellMedia.this.sendHandshake();

			// A live old state thread is interrupted and waited out first, because it shares
			// callState, stateTicks and stopRequested with the new one. stopRequested is cleared
			// only after the old thread has ended.
			if (ActivityUserDoorbellMedia.this.stateThread != null) {
				if (ActivityUserDoorbellMedia.this.stateThread.isAlive()) {
					ActivityUserDoorbellMedia.this.stateThread.interrupt();
					ActivityUserDoorbellMedia.this.stopRequested = true;
					// wait for the previous state thread to end
		            while(ActivityUserDoorbellMedia.this.stateThread.isAlive()) {
		            }
				}
			}
            ActivityUserDoorbellMedia.this.stateThread = null;
			ActivityUserDoorbellMedia.this.stopRequested = false;
			ActivityUserDoorbellMedia.this.stateTicks = 0;
			ActivityUserDoorbellMedia.this.stateThread = new Thread(ActivityUserDoorbellMedia.this.stateRunnable);
			ActivityUserDoorbellMedia.this.stateThread.start();
			// Keeps the screen bright for the session; onPause releases the lock.
			setWakeLock(true);
		}

		// Ignores failures for other nodes or kinds, then tears media down without finishing.
		// After that it either retries with a ConnectWaiter or shows an alert. Example: a first
		// failure with cause 3 starts a waiter; cause 3 again while the waiter is still set
		// becomes 10003 and shows the alert text for 3.
		@Override
		public void onConnectFail(int failCause, GuardedConnection.SessionData node, int kind) {
			if (node == null) {
				return;
			}
			if (node.timestamp != ActivityUserDoorbellMedia.this.nodeInfo.timestamp) {
				return;
			}				
			if (ActivityUserDoorbellMedia.this.kind != kind) {
				return;
			}
			
			ActivityUserDoorbellMedia.this.endSession(-77, false);
			
			if (ActivityUserDoorbellMedia.this.reconnectTask != null) {
				failCause += 10000;
			}
			
			if (failCause >= 10000) {
				ActivityUserDoorbellMedia.this.dialogs.dismissProgress();				
              	ActivityUserDoorbellMedia.this.dialogs.setNegativeListener(ActivityUserDoorbellMedia.this.retryListener);
              	ActivityUserDoorbellMedia.this.dialogs.setPositiveListener(null);
              	ActivityUserDoorbellMedia.this.dialogs.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), failCause - 10000));
			
			} else {
				
				// A waiter that is already retrying is left alone.
				if ((ActivityUserDoorbellMedia.this.reconnectTask != null) && (ActivityUserDoorbellMedia.this.reconnectTask.isRunning())) {
					return;
				}
				if (ActivityUserDoorbellMedia.this.dialogs.isProgressShowing() == false) {
					ActivityUserDoorbellMedia.this.dialogs.showSpinner();
				}				
				ActivityUserDoorbellMedia.this.reconnectTask = new ConnectWaiter(ActivityUserDoorbellMedia.this, failCause, ActivityUserDoorbellMedia.this.nodeInfo, ActivityUserDoorbellMedia.this.kind, new long[]{ActivityUserDoorbellMedia.this.device.macAddress}, largeDataListener, connectListener);
				ActivityUserDoorbellMedia.this.reconnectTask.start();
			}
		}

		@Override
		public void onLargeDataFail(String from, int channel) {
		}
	};
	
	/**
	 * Removes the task channels that the subscribe methods add for the current mode. In modes
	 * above 0 it also stops the relay.
	 */
	private void unregisterListeners() {
        
		NetClient client = NetClient.getInstance();		
        if (ActivityUserDoorbellMedia.this.connectionMode > 0) {
        	client.removeTask(51501);
			client.removeTask(51499);
			client.removeTask(51498);
			if (ActivityUserDoorbellMedia.this.intercomClient != null) {
				ActivityUserDoorbellMedia.this.intercomClient.stop();
			}
        } else {
        	client.removeTask(5172);
			client.removeTask(5173);
		}
	}
	
	/**
	 * Common stop path: settles the connection, releases media and stops every worker. Only when
	 * finish is true does it store code as the result and close. onConnectFail and onPause call it
	 * without finishing.
	 */
	private void endSession(int code, boolean finish) {
		
		if (finish == true) {
			ActivityUserDoorbellMedia.this.exiting = true;
		}
		// connectedFlag ends timeoutRunnable's wait, which then dismisses any spinner it showed.
		ActivityUserDoorbellMedia.this.connectedFlag = true;
		ActivityUserDoorbellMedia.this.dialogs.dismissProgress();
		
		releaseMedia();
		
		ActivityUserDoorbellMedia.this.stopRequested = true;
		if (ActivityUserDoorbellMedia.this.stateThread != null) {
			if (ActivityUserDoorbellMedia.this.stateThread.isAlive()) {
				ActivityUserDoorbellMedia.this.stateThread.interrupt();
			}
		}
        if (ActivityUserDoorbellMedia.this.statusThread != null) {
        	if (ActivityUserDoorbellMedia.this.statusThread.isAlive()) {
        		ActivityUserDoorbellMedia.this.statusThread.interrupt();
        	}
        }
        if (ActivityUserDoorbellMedia.this.recordThread != null) {
        	if (ActivityUserDoorbellMedia.this.recordThread.isAlive()) {
        		ActivityUserDoorbellMedia.this.recordThread.interrupt();
        	}
        }
        if (ActivityUserDoorbellMedia.this.playbackThread != null) {
        	if (ActivityUserDoorbellMedia.this.playbackThread.isAlive()) {
        		ActivityUserDoorbellMedia.this.playbackThread.interrupt();
        	}
        }
        if (finish == true) {
	        setResult(code);
			finish();
        }
	}
	
	/**
	 * Pre-Q screenshot: writes the view's drawing cache as a PNG at filePath. Success goes through
	 * uiHandler message 1 and failure shows a toast. The quality argument has no effect on PNG
	 * output.
	 */
	private void saveViewSnapshot(View pic, int width, int height, String filePath) {
			  
	    // A zero-sized view or an empty path writes nothing.
	    if (pic == null || width <= 0 || height <= 0 || filePath.equals("")) return;

	    pic.buildDrawingCache();
	    
	    Bitmap bmp = pic.getDrawingCache();
	    if (bmp == null) return;

	    FileOutputStream fos = null;
	    try {
	        fos = new FileOutputStream(filePath);
	        bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
 
	        fos.flush();
	        fos.close();
	        uiHandler.sendEmptyMessage(1);
	        
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        Toast.makeText(ActivityUserDoorbellMedia.this.getApplicationContext(), "Screenshot Fail", Toast.LENGTH_SHORT).show();	        
	    } catch (IOException e) {
	        e.printStackTrace();
	        if (fos != null) {
	            try {
	                fos.close();
	            } catch (IOException ignored) {
	            }
	        }
	        Toast.makeText(ActivityUserDoorbellMedia.this.getApplicationContext(), "Screenshot Fail", Toast.LENGTH_SHORT).show();
	    }
	    
	    // The drawing cache is freed on every path that got a bitmap.
	    pic.destroyDrawingCache();
	}
	
	/**
	 * Android Q and later: inserts a MediaStore image row under a fixed Pictures folder and
	 * streams the view's PNG into it. On a write error the row is deleted so no empty entry
	 * remains.
	 */
	private void saveViewToGallery(View pic, String fileName) {
		  
	    if (pic == null || fileName.equals("")) return;

	    pic.buildDrawingCache();
	    
	    Bitmap bmp = pic.getDrawingCache();
	    if (bmp == null) return;
	    
        // Insert into MediaStore.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "camera image");
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Satrizon/Doorbell_image");
                         
        Uri url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = getContentResolver();
        Uri uri = cr.insert(url, values);        
        OutputStream outputStream = null;
        try {  
        	if (uri != null) {
        		outputStream = cr.openOutputStream(uri);
        	}
            if (outputStream != null) {
	            bmp.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
	            uiHandler.sendEmptyMessage(1);
            }
        } catch (IOException e) {
        	e.printStackTrace();
        	cr.delete(uri, null, null);
        	Toast.makeText(ActivityUserDoorbellMedia.this.getApplicationContext(), "Screenshot Fail", Toast.LENGTH_SHORT).show();
        } finally {
        	try {
        		if (outputStream != null) {
        			outputStream.flush();
        			outputStream.close();
        		}
        	} catch (IOException ignored) {
        		ignored.printStackTrace();
        		Toast.makeText(ActivityUserDoorbellMedia.this.getApplicationContext(), "Screenshot Fail", Toast.LENGTH_SHORT).show();
        	}
        }
        
	    pic.destroyDrawingCache();
	}
	
	/**
	 * Sends type 122 carrying the node's timestamp as an 8-byte key, routed by the session's own
	 * mode. A null session sends nothing.
	 */
	private void sendKeepAlive(GuardedConnection.SessionData session) {
		
        if (session == null) {
        	return;
        } 
		
        NetMessage outbound = new NetMessage();
        outbound.flags2 = 122;
        outbound.subtype = 8;
        
        // session key, little endian
        long sessionKey = session.timestamp;
        // Example: timestamp 0x0A0B0C0D is written as 0D 0C 0B 0A 00 00 00 00.
        outbound.buffer[0] = (byte) (sessionKey & 0xff);
        outbound.buffer[1] = (byte) ((sessionKey >> 8) & 0xff);
        outbound.buffer[2] = (byte) ((sessionKey >> 16) & 0xff);
        outbound.buffer[3] = (byte) ((sessionKey >> 24) & 0xff);
        outbound.buffer[4] = (byte) ((sessionKey >> 32) & 0xff);
        outbound.buffer[5] = (byte) ((sessionKey >> 40) & 0xff);
        outbound.buffer[6] = (byte) ((sessionKey >> 48) & 0xff);
        outbound.buffer[7] = (byte) ((sessionKey >> 56) & 0xff);
        
        NetClient.getInstance().sendData(outbound.toBytes(), session, 2, session.mode);
	}
	
	/**
	 * Sends an AddressInfo holding function and value for the session's device to the session's
	 * node, tagged with the user's phone number cut or zero-padded to 20 bytes. If the target node
	 * differs from this one, a kind 2 target first gets a keep-alive, and a kind 2 screen sends
	 * one back to its own node afterward.
	 */
	private void sendControlCommand(CacheItem session, short function, short value) {
		
		// Nothing is sent in kind 0, or when the session, its node or its device is missing.
		if (ActivityUserDoorbellMedia.this.kind == 0) {
			return;
		}
		
		if (session != null) {
			
			if ((session.payload == null) || (session.key == null)) {
				return;
			}
			boolean mainFlag = ActivityUserDoorbellMedia.this.nodeInfo.timestamp != session.payload.timestamp;
			if ((mainFlag == true) && (session.flags == 2)) {
				ActivityUserDoorbellMedia.this.sendKeepAlive(session.payload);
			}
			
			NetMessage outbound = new NetMessage();
			outbound.flags = 4;
			outbound.flags2 = 21;
			
			NetMessage.AddressInfo message = new NetMessage.AddressInfo();
			session.key.storeStamp(message.header);
			message.address = function;
			message.beta = value;
			message.host = Arrays.copyOf(ActivityUserDoorbellMedia.this.settings.getUserPhoneNumber().getBytes(), 20);
			
			outbound.buffer = message.toBytes();
			outbound.subtype = 43;
			
			NetClient.getInstance().sendData(outbound.toBytes(), session.payload, session.flags);
			if ((mainFlag == true) && (ActivityUserDoorbellMedia.this.kind == 2)) {
				ActivityUserDoorbellMedia.this.sendKeepAlive(ActivityUserDoorbellMedia.this.nodeInfo);
			}
		}	
	}
	
	/**
	 * true replaces any held lock with a new screen-bright one that keeps the screen lit briefly
	 * after release; false releases the current lock. release throws a RuntimeException when the
	 * lock is not held, so onPause wraps this call.
	 */
	private void setWakeLock(boolean acquire) {  
		
        if (acquire == true) {
            if ((wakeLock != null) && wakeLock.isHeld()) {
            	wakeLock.release();
            }
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "MyWakelockTag");
            wakeLock.acquire();  
        } else { 
        	if (wakeLock != null) {
        		wakeLock.release();  
        	}
        }  
    }
	
	/**
	 * Ends the session with result -77 and finishes. This screen treats the same code from its own
	 * child screens as a request to close.
	 */
	private void exitSession() {
		ActivityUserDoorbellMedia.this.endSession(-77, true);		
	}
	
	/**
	 * Compares the default display's pixel width and height; a square display counts as landscape.
	 */
	private boolean isPortrait() {
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixel = dm.widthPixels;
		int heightPixel = dm.heightPixels;
		if (widthPixel < heightPixel) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Adds the audio task channels. Modes 1 and 2 use 51499 for incoming and 51498 for outgoing
	 * audio. Mode 2 keys them by the service message for the node's mode; mode 1 keys them by the
	 * node's token for kind 3, otherwise its label. Mode 0 uses heroName on 5172 and 5173.
	 */
	private void subscribeAudioChannels() {
		
		NetClient client = NetClient.getInstance();
		
		if (ActivityUserDoorbellMedia.this.connectionMode == 2) {
			String channelKey = client.getServiceMessage(ActivityUserDoorbellMedia.this.nodeInfo.mode);
			client.addTask((byte)0, channelKey, 51499);
			client.addTask((byte)0, channelKey, 51498);
			
		} else if (ActivityUserDoorbellMedia.this.connectionMode == 1){
			String channelKey = null;
			if (kind == 3) {
				channelKey = ActivityUserDoorbellMedia.this.nodeInfo.token;
				client.addTask((byte)0, channelKey, 51499);
				channelKey = ActivityUserDoorbellMedia.this.nodeInfo.token;
			} else {
				channelKey = ActivityUserDoorbellMedia.this.nodeInfo.label;
				client.addTask((byte)0, channelKey, 51499);
				channelKey = ActivityUserDoorbellMedia.this.nodeInfo.label;
			}		
			client.addTask((byte)0, channelKey, 51498);
			
		} else {
			client.addTask((byte)3, ActivityUserDoorbellMedia.this.device.auxiliaryInfo.heroName, 5172);
			client.addTask((byte)2, ActivityUserDoorbellMedia.this.device.auxiliaryInfo.heroName, 5173);
		}
	}
	
	/**
	 * Adds video channel 51501 with the same keys as the audio channels. Mode 0 adds none, because
	 * rtspStartRunnable then reaches guildName directly.
	 */
	private void subscribeVideoChannel() {
        
		NetClient client = NetClient.getInstance();
		
		if (ActivityUserDoorbellMedia.this.connectionMode == 2) {
			String channelKey = client.getServiceMessage(ActivityUserDoorbellMedia.this.nodeInfo.mode);
			client.addTask((byte)0, channelKey, 51501);
			
		} else if (ActivityUserDoorbellMedia.this.connectionMode == 1) {
			String channelKey = null;
			if (kind == 3) {
				channelKey = ActivityUserDoorbellMedia.this.nodeInfo.token;
			} else {
				channelKey = ActivityUserDoorbellMedia.this.nodeInfo.label;
			}		
			client.addTask((byte)0, channelKey, 51501);	
		}
	}
	
	/**
	 * Stops the relay and the RTSP player and drops the player. statusRunnable can then recreate
	 * it through uiHandler message 4 once video is shown again.
	 */
	private void stopVideoStream() {
		
		if (ActivityUserDoorbellMedia.this.connectionMode > 0) {
		    if (ActivityUserDoorbellMedia.this.intercomClient != null) {
		    	ActivityUserDoorbellMedia.this.intercomClient.stop();
		    }
		}   
        if (ActivityUserDoorbellMedia.this.rtspPlayer != null) {
        	boolean running = rtspPlayer.isStart();
        	if (running == true) {       		
           		ActivityUserDoorbellMedia.this.rtspPlayer.stop();
        	}
        }    
        ActivityUserDoorbellMedia.this.rtspPlayer = null;
	}
	
	/**
	 * Frees every media resource: task channels, relay, RTSP player, recorder and playback track.
	 * The fields end up null, so startAudioIo and startVideoStream rebuild them.
	 */
	private void releaseMedia() {
		
		ActivityUserDoorbellMedia.this.unregisterListeners();
		
        if (ActivityUserDoorbellMedia.this.rtspPlayer != null) {
        	boolean running = rtspPlayer.isStart();
        	if (running == true) {
           		ActivityUserDoorbellMedia.this.rtspPlayer.stop();
        	}
        }    
        ActivityUserDoorbellMedia.this.rtspPlayer = null;
		
		// stop throws IllegalStateException for a recorder that never initialized; the field is
		// cleared either way.
		try {
			if (ActivityUserDoorbellMedia.this.audioRecord != null) {
				ActivityUserDoorbellMedia.this.audioRecord.stop();
				ActivityUserDoorbellMedia.this.audioRecord.release();
			}
		} catch(IllegalStateException e) {
			e.printStackTrace();
		} 
		ActivityUserDoorbellMedia.this.audioRecord = null;
		
		if (ActivityUserDoorbellMedia.this.audioTrack != null) {
			if (ActivityUserDoorbellMedia.this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				ActivityUserDoorbellMedia.this.audioTrack.stop();
			}
			ActivityUserDoorbellMedia.this.audioTrack.release();
		}
		ActivityUserDoorbellMedia.this.audioTrack = null;
	}
    
    /**
     * Called from onConnectComplete right after the control command; kind 0 sends nothing. The
     * first message uses sendData's default route.
     */
    private void sendHandshake() {  
    	
    	if (ActivityUserDoorbellMedia.this.kind == 0) {
    		return;
    	}
    	
		// The first message carries only the node key. The second also carries activeDevice's
		// macAddress, deviceTypeCode and kind, and is sent to the node with this screen's kind.
		NetMessage outbound = new NetMessage();
		outbound.flags2 = 27;
		NetMessage.Header message = new NetMessage.Header();
		message.sessionId = ActivityUserDoorbellMedia.this.nodeInfo.timestamp;
		message.timestamp = 0L;
		message.port = 0;
		message.flags = 0;
		outbound.buffer = message.toBytes(); 
		outbound.subtype = 19;
		
		NetClient.getInstance().sendData(outbound.toBytes());
		
		outbound = new NetMessage();
		outbound.flags2 = -78;
		
		message = new NetMessage.Header();
		message.sessionId = ActivityUserDoorbellMedia.this.nodeInfo.timestamp;
		message.timestamp = ActivityUserDoorbellMedia.this.activeDevice.macAddress;
		message.port = ActivityUserDoorbellMedia.this.activeDevice.deviceTypeCode;
		message.flags = ActivityUserDoorbellMedia.this.activeDevice.kind;
		
		outbound.buffer = message.toBytes(); 
		outbound.subtype = 19;
		
		NetClient.getInstance().sendData(outbound.toBytes(), ActivityUserDoorbellMedia.this.nodeInfo, ActivityUserDoorbellMedia.this.kind);	
		
    } 
    
    /**
     * Builds the recorder and playback track if they are missing, both 8000 Hz stereo 16-bit PCM,
     * and starts the record and playback threads unless they are alive. Called from onStart and
     * from type 97 replies, so it reuses existing objects.
     */
    private void startAudioIo() {
    	
		if (ActivityUserDoorbellMedia.this.audioRecord == null) {
			// The recording buffer is twice the platform minimum, and recordRunnable reads exactly
			// this many bytes per pass.
			ActivityUserDoorbellMedia.this.recordBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 2;
			ActivityUserDoorbellMedia.this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, ActivityUserDoorbellMedia.this.recordBufferSize);
		}
		// startRecording is skipped for a recorder that failed to initialize.
		if (ActivityUserDoorbellMedia.this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			ActivityUserDoorbellMedia.this.audioRecord.startRecording();
		}
		if (ActivityUserDoorbellMedia.this.audioTrack == null) {
			// The playback buffer is four times the platform minimum.
			int playbackBuffer = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 4;
			ActivityUserDoorbellMedia.this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, playbackBuffer, AudioTrack.MODE_STREAM);
		}		
		if ((ActivityUserDoorbellMedia.this.recordThread == null) || (ActivityUserDoorbellMedia.this.recordThread.isAlive() == false)) {
			ActivityUserDoorbellMedia.this.recordThread = null;
			// stopRequested is shared, so clearing it here affects every loop that polls it, not
			// just the new thread.
			ActivityUserDoorbellMedia.this.stopRequested = false;
			ActivityUserDoorbellMedia.this.recordThread = new Thread(ActivityUserDoorbellMedia.this.recordRunnable);
			ActivityUserDoorbellMedia.this.recordThread.start();
		}    	
		if ((ActivityUserDoorbellMedia.this.playbackThread == null) || (ActivityUserDoorbellMedia.this.playbackThread.isAlive() == false)) {
			ActivityUserDoorbellMedia.this.playbackThread = null;
			ActivityUserDoorbellMedia.this.stopRequested = false;
			ActivityUserDoorbellMedia.this.playbackThread = new Thread(ActivityUserDoorbellMedia.this.playRunnable);
			ActivityUserDoorbellMedia.this.playbackThread.start();
		}       	
    } 
    
    /**
     * Called only through uiHandler message 4, so its view changes run on the UI thread. A running
     * player returns at once. Otherwise it rebuilds mediaLayout around the render view, starts the
     * relay in modes above 0 and opens the stream on a worker thread. It returns true on every
     * path.
     */
    private boolean startVideoStream() {
    	
    	boolean isStart = false;
    	if (ActivityUserDoorbellMedia.this.rtspPlayer != null) {
        	isStart = rtspPlayer.isStart();
        	if (isStart == true) {
            	return true;
        	}
    	}
    	
    	ActivityUserDoorbellMedia.this.mediaLayout.removeAllViews();
    	
        if (ActivityUserDoorbellMedia.this.connectionMode > 0) {
  	  		ActivityUserDoorbellMedia.this.intercomClient.start();
        }
    	
    	if (glRender == null) {
			ActivityUserDoorbellMedia.this.glRender = new FFGLRender();
		}
    	if (rtspPlayer == null) {
    		ActivityUserDoorbellMedia.this.rtspPlayer = new FFRTSP(ActivityUserDoorbellMedia.this.glRender, null, 0);
    	}
    	
		ActivityUserDoorbellMedia.this.glRender.createRender(ActivityUserDoorbellMedia.this.getApplicationContext());
		ActivityUserDoorbellMedia.this.glRender.setStatusListener(ActivityUserDoorbellMedia.this.renderListener);
		ActivityUserDoorbellMedia.this.mediaLayout.addView(ActivityUserDoorbellMedia.this.glRender.getView());
		ActivityUserDoorbellMedia.this.glRender.requestFresh();
		
		Thread rtspThread = new Thread(ActivityUserDoorbellMedia.this.rtspStartRunnable);
		rtspThread.start();
    	return true;
    }
    
    /**
     * Shows the device name and switch state. With a linked device the enable toggle follows
     * activeSession, and it is left untouched if no task matched. Without one, both toggles follow
     * switchOn and enableText shows switchName.
     */
    private void refreshUi() {
    	
		ActivityUserDoorbellMedia.this.nameText.setText(ActivityUserDoorbellMedia.this.device.name);
		if (ActivityUserDoorbellMedia.this.device.auxiliaryInfo.hasLinkedDevice != 0) {
			if (ActivityUserDoorbellMedia.this.activeSession != null) {
				if (ActivityUserDoorbellMedia.this.activeSession.key != null) {
			    	// A nonzero lockFlag disables the toggle, and bit 0 of lockFlags is its
			    	// checked state.
			    	if (ActivityUserDoorbellMedia.this.activeSession.key.extInfo.lockFlag != 0) {
			    		ActivityUserDoorbellMedia.this.enableToggle.setEnabled(false);
			    	} else {
			    		ActivityUserDoorbellMedia.this.enableToggle.setEnabled(true);
			    	}
					if ((byte) (ActivityUserDoorbellMedia.this.activeSession.key.extInfo.lockFlags & 0x01) != 0) {
						ActivityUserDoorbellMedia.this.enableToggle.setChecked(true);
					} else {
						ActivityUserDoorbellMedia.this.enableToggle.setChecked(false);
					}
				}
			}
		} else {
			ActivityUserDoorbellMedia.this.enableText.setText(ActivityUserDoorbellMedia.this.device.auxiliaryInfo.switchName);
			ActivityUserDoorbellMedia.this.enableToggle.setChecked(ActivityUserDoorbellMedia.this.device.auxiliaryInfo.switchOn);
			ActivityUserDoorbellMedia.this.enableToggleLand.setChecked(ActivityUserDoorbellMedia.this.device.auxiliaryInfo.switchOn);
		}
		updateVolumeIcon();
		return;
    }
    
    /**
     * Portrait shows the title, the tool bars and the framed screen with side margins. Landscape
     * hides them, shows the landscape toggle and talk button, and lets the black frame fill the
     * parent with -10 px margins. Without layout params nothing is applied.
     */
    private void updateLayoutOrientation() {
    	
        LinearLayout.LayoutParams lap;
        if (isPortrait() == true) {
        	ActivityUserDoorbellMedia.this.enableToggleLand.setVisibility(View.GONE);
        	ActivityUserDoorbellMedia.this.push2TalkLandButton.setVisibility(View.GONE);
        	ActivityUserDoorbellMedia.this.titleLayout.setVisibility(View.VISIBLE);
        	ActivityUserDoorbellMedia.this.videoOpenLayout.setVisibility(View.VISIBLE);
        	ActivityUserDoorbellMedia.this.intraToolLayout.setVisibility(View.VISIBLE);
        	ActivityUserDoorbellMedia.this.bottomToolLayout.setVisibility(View.VISIBLE);
        	ActivityUserDoorbellMedia.this.mediaFrame.setBackgroundResource(R.drawable.img_doorbell_media_screen);	
        	lap = (LinearLayout.LayoutParams)ActivityUserDoorbellMedia.this.mediaFrame.getLayoutParams();
    		if (lap == null) {
    			return;
    		}
    		lap.leftMargin = (int) DisplayUtils.dpToPx(20, ActivityUserDoorbellMedia.this.getApplicationContext());
    		lap.rightMargin = (int)DisplayUtils.dpToPx(18, ActivityUserDoorbellMedia.this.getApplicationContext());
    		// Height 0 with weight 0.7 has the parent LinearLayout size the frame from its weight
    		// share of the leftover space.
    		lap.height = 0;
    		lap.weight = (float)0.7;
        	
        } else {
        	ActivityUserDoorbellMedia.this.titleLayout.setVisibility(View.GONE);
        	ActivityUserDoorbellMedia.this.videoOpenLayout.setVisibility(View.GONE);
        	ActivityUserDoorbellMedia.this.intraToolLayout.setVisibility(View.GONE);
        	ActivityUserDoorbellMedia.this.bottomToolLayout.setVisibility(View.GONE);
        	ActivityUserDoorbellMedia.this.enableToggleLand.setVisibility(View.VISIBLE);
        	ActivityUserDoorbellMedia.this.push2TalkLandButton.setVisibility(View.VISIBLE);
        	ActivityUserDoorbellMedia.this.mediaFrame.setBackgroundResource(R.drawable.img_background_black);     
        	lap = (LinearLayout.LayoutParams)ActivityUserDoorbellMedia.this.mediaFrame.getLayoutParams();
    		if (lap == null) {
    			return;
    		}	
    		lap.height = LinearLayout.LayoutParams.MATCH_PARENT;
    		lap.weight = 0;		
    		lap.setMargins(-10, -10, -10, -10);
        }
        ActivityUserDoorbellMedia.this.mediaFrame.setLayoutParams(lap);
    }
    
    /**
     * Picks one of six icons for soundGainDb 0 to 5; any other value shows the level 0 icon.
     */
    private void updateVolumeIcon() {
    	
    	switch (ActivityUserDoorbellMedia.this.soundGainDb) {
    	case 1:
    		ActivityUserDoorbellMedia.this.volumeIcon.setImageResource(R.drawable.img_doorbell_sound_volume_1);
    		break;
    	case 2:
    		ActivityUserDoorbellMedia.this.volumeIcon.setImageResource(R.drawable.img_doorbell_sound_volume_2);
    		break;
    	case 3:
    		ActivityUserDoorbellMedia.this.volumeIcon.setImageResource(R.drawable.img_doorbell_sound_volume_3);
    		break;
    	case 4:
    		ActivityUserDoorbellMedia.this.volumeIcon.setImageResource(R.drawable.img_doorbell_sound_volume_4);
    		break;
    	case 5:
    		ActivityUserDoorbellMedia.this.volumeIcon.setImageResource(R.drawable.img_doorbell_sound_volume_5);
    		break;
    	default:
    		ActivityUserDoorbellMedia.this.volumeIcon.setImageResource(R.drawable.img_doorbell_sound_volume_0);
    		break;
    	}
    }

    
	/**
	 * A child result of -77 or less closes this screen too and passes the code on. Any other
	 * result clears resumedOnce, so the next onResume is not taken as a return from the
	 * background. An OK result from the settings screen (41) replaces device and activeDevice.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode <= -77) {
			ActivityUserDoorbellMedia.this.endSession(resultCode, true);
			return;
			
		} else {
			ActivityUserDoorbellMedia.this.resumedOnce = false;
		}
		
		if ((requestCode == 41) && (data != null)) {
			if (resultCode == RESULT_OK) {
		        Bundle receivedBundle = data.getExtras();
		        ActivityUserDoorbellMedia.this.device = (DeviceRecord)receivedBundle.getSerializable("DEVICE");
		        ActivityUserDoorbellMedia.this.activeDevice = ActivityUserDoorbellMedia.this.device.copy();
			}
		}
	}
	
	/**
	 * Back closes at once for kind 0, in media-only mode, or once teardown has begun. Otherwise it
	 * starts teardown at state 6 and restarts the timeout watcher with connectedFlag cleared. If
	 * state 9 has not set the flag within 5000 ms, a spinner appears.
	 */
	@Override
	public void onBackPressed() {
		
		if ((ActivityUserDoorbellMedia.this.kind == 0) || (ActivityUserDoorbellMedia.this.mediaOnlyMode == true)) {
	        super.onBackPressed();
	        return;
	    }
		if (ActivityUserDoorbellMedia.this.exiting == true) {
	        super.onBackPressed();
	        return;
	    }
		// start the teardown sequence
		ActivityUserDoorbellMedia.this.callState = 6;
		ActivityUserDoorbellMedia.this.stateTicks = 0;
		ActivityUserDoorbellMedia.this.exiting = true;
		// A watcher that is already running is kept as it is.
		if (ActivityUserDoorbellMedia.this.timeoutThread != null && ActivityUserDoorbellMedia.this.timeoutThread.isAlive()) {
			return;
		}
		
		ActivityUserDoorbellMedia.this.timeoutThread = new Thread(ActivityUserDoorbellMedia.this.timeoutRunnable);
		ActivityUserDoorbellMedia.this.connectedFlag = false;
		ActivityUserDoorbellMedia.this.timeoutThread.start();
	}
	
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
        if (ActivityUserDoorbellMedia.this.orientation != newConfig.orientation) {  
        	updateLayoutOrientation();
        	ActivityUserDoorbellMedia.this.orientation = newConfig.orientation;  
        }  
    }  

	/**
	 * Reads the NODE, KIND, DEVICE and FORCEMODE extras, falling back to empty records, then binds
	 * views and listeners, picks connectionMode and creates the relay. No connection is made here;
	 * onResume makes it.
	 */
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		getWindow().setFormat (PixelFormat.TRANSLUCENT);		
		setContentView(R.layout.activity_user_doorbell_media);
		
        ActivityUserDoorbellMedia.this.forceMode = this.getIntent().getIntExtra("FORCEMODE", 0);		
		ActivityUserDoorbellMedia.this.nodeInfo = (GuardedConnection.SessionData)this.getIntent().getSerializableExtra("NODE");
		ActivityUserDoorbellMedia.this.kind = this.getIntent().getIntExtra("KIND", 0);
        ActivityUserDoorbellMedia.this.device = (DeviceRecord)this.getIntent().getSerializableExtra("DEVICE");
        
        if (ActivityUserDoorbellMedia.this.nodeInfo == null) {
        	ActivityUserDoorbellMedia.this.nodeInfo = new GuardedConnection.SessionData();
        }       
        if (ActivityUserDoorbellMedia.this.device == null) {
        	ActivityUserDoorbellMedia.this.device = new DeviceRecord((short)0x07);
        }
        ActivityUserDoorbellMedia.this.activeDevice = ActivityUserDoorbellMedia.this.device.copy();
        
        ActivityUserDoorbellMedia.this.dialogs = new DialogManager(this);
	    ActivityUserDoorbellMedia.this.foregroundReceiver = new Receive_Foreground(this, ActivityUserDoorbellMedia.this.device);
        ActivityUserDoorbellMedia.this.foregroundReceiver.setActive(true);
        
		ActivityUserDoorbellMedia.this.settings = new SettingsStore(getApplicationContext());
		
		ActivityUserDoorbellMedia.this.pushToTalkActive = false;
		ActivityUserDoorbellMedia.this.stateTicks = 0;
		ActivityUserDoorbellMedia.this.mediaOnlyMode = false;
		
		ActivityUserDoorbellMedia.this.exiting = false;
		ActivityUserDoorbellMedia.this.stalled = false;
		
		ActivityUserDoorbellMedia.this.soundEnabled = false;
		ActivityUserDoorbellMedia.this.soundGainDb = ActivityUserDoorbellMedia.this.settings.prefs.getInt("SOUND_GAIN_DB", 0);
		
		ActivityUserDoorbellMedia.this.resumedOnce = false;
		ActivityUserDoorbellMedia.this.activeSession = null;
		
        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_doorbell_media);
        ImageView homeButton = (ImageView) findViewById(R.id.imgHome_user_doorbell_media);
        ImageView setupButton = (ImageView) findViewById(R.id.imgSetup_user_doorbell_media);
		ImageView soundSubButton = (ImageView) findViewById(R.id.imgSoundSub_user_doorbell_media);
		ImageView soundAddButton = (ImageView) findViewById(R.id.imgSoundAdd_user_doorbell_media);
        ActivityUserDoorbellMedia.this.nameText = (TextView) findViewById(R.id.txtName_user_doorbell_media);
		ActivityUserDoorbellMedia.this.videoOpenToggle = (ToggleButton) findViewById(R.id.togglebtnVideoOpen_user_doorbell_media);
		ActivityUserDoorbellMedia.this.mediaLayout = (LinearLayout) findViewById(R.id.llayoutMedia_user_doorbell_media);		
		ActivityUserDoorbellMedia.this.enableToggle = (ToggleButton) findViewById(R.id.togglebtnEnable_user_doorbell_media);
		ActivityUserDoorbellMedia.this.enableText = (TextView) findViewById(R.id.txtEnable_user_doorbell_media);
        ImageView infoButton = (ImageView) findViewById(R.id.imgInformation_user_doorbell_media);
        ImageView stopShotButton = (ImageView) findViewById(R.id.imgInterception_user_doorbell_media);
        ActivityUserDoorbellMedia.this.push2TalkButton = (ImageView) findViewById(R.id.imgPush2Talk_user_doorbell_media);
        ActivityUserDoorbellMedia.this.volumeIcon = (ImageView) findViewById(R.id.imgSoundVol_user_doorbell_media);
        ActivityUserDoorbellMedia.this.enableToggleLand = (ToggleButton) findViewById(R.id.togglebtnEnableLand_user_doorbell_media);
        ActivityUserDoorbellMedia.this.push2TalkLandButton = (ImageView) findViewById(R.id.imgPush2TalkLand_user_doorbell_media);
        ActivityUserDoorbellMedia.this.titleLayout = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_doorbell_media);
        ActivityUserDoorbellMedia.this.videoOpenLayout = (RelativeLayout) findViewById(R.id.rlayoutVideoOpen_user_doorbell_media);
        ActivityUserDoorbellMedia.this.mediaFrame = (RelativeLayout) findViewById(R.id.rlayoutMediaFrame_user_doorbell_media);
        ActivityUserDoorbellMedia.this.intraToolLayout = (LinearLayout) findViewById(R.id.llayoutIntraTool_user_doorbell_media);
        ActivityUserDoorbellMedia.this.bottomToolLayout = (LinearLayout) findViewById(R.id.llayoutBottomTool_user_doorbell_media);

        // limit comes from a different node field for each kind, and the application's mainActive
        // flag forces it to 1. The setup button is hidden unless limit is 1.
        byte limit = 0;
        switch (ActivityUserDoorbellMedia.this.kind) {
        case 2:
        	limit = ActivityUserDoorbellMedia.this.nodeInfo.flags;
        	break;
        case 3:
        	limit = ActivityUserDoorbellMedia.this.nodeInfo.level;
         	break;
        case 1:
        	limit = ActivityUserDoorbellMedia.this.nodeInfo.kind;
         	break;
        }
        if (ApplicationIOTNoGroup.getInstance().mainActive) {
        	limit = 1;
        }
        if (limit != 1) {
        	setupButton.setVisibility(View.INVISIBLE);
        }
        
        if (ActivityUserDoorbellMedia.this.kind == 2) {
        	ActivityUserDoorbellMedia.this.connectionMode = 2;
        } else {
    		String ssid = NetworkUtils.getWifiSsid(getApplicationContext());			
    		if (ActivityUserDoorbellMedia.this.kind == 3) {
    			ActivityUserDoorbellMedia.this.connectionMode = 1;
    		} else if (ssid.startsWith("SK-")) {
    			ActivityUserDoorbellMedia.this.connectionMode = 0;
    		} else {
    			ActivityUserDoorbellMedia.this.connectionMode = 1;
    		}
        }
        // Only modes above 0 get a relay; the other methods null-check it before use.
        if (ActivityUserDoorbellMedia.this.connectionMode > 0) {
    	  	ActivityUserDoorbellMedia.this.intercomClient = new TcpBridge(5999);
    		ActivityUserDoorbellMedia.this.intercomClient.setDataListener(ActivityUserDoorbellMedia.this.largeDataListener);
        }

        // Sessions start in state 3, which repeats the kind 6 request. No state thread runs until
        // onConnectComplete starts one.
        ActivityUserDoorbellMedia.this.callState = 3;
        if (ActivityUserDoorbellMedia.this.kind == 0) {
        	
    		// Kind 0 has no device session, so a fixed name is shown instead of calling refreshUi.
    		ActivityUserDoorbellMedia.this.nameText.setText("\u667a\u6167\u9580\u92341\u865f");    		
        } else {
        	refreshUi();
        }
        backButton.setClickable(true);
        backButton.setOnClickListener(ActivityUserDoorbellMedia.this.clickListener);
        homeButton.setClickable(true);
        homeButton.setOnClickListener(ActivityUserDoorbellMedia.this.clickListener);
        setupButton.setClickable(true);
        setupButton.setOnClickListener(ActivityUserDoorbellMedia.this.clickListener);
        ActivityUserDoorbellMedia.this.enableToggle.setClickable(true);
        ActivityUserDoorbellMedia.this.enableToggle.setOnClickListener(ActivityUserDoorbellMedia.this.clickListener);
        ActivityUserDoorbellMedia.this.enableToggleLand.setClickable(true);
        ActivityUserDoorbellMedia.this.enableToggleLand.setOnClickListener(ActivityUserDoorbellMedia.this.clickListener);
        infoButton.setClickable(true);
        infoButton.setOnClickListener(ActivityUserDoorbellMedia.this.clickListener);
        stopShotButton.setClickable(true);
        stopShotButton.setOnClickListener(ActivityUserDoorbellMedia.this.clickListener);
        ActivityUserDoorbellMedia.this.push2TalkButton.setOnTouchListener(ActivityUserDoorbellMedia.this.touchListener);
        ActivityUserDoorbellMedia.this.push2TalkButton.setLongClickable(true);
        ActivityUserDoorbellMedia.this.push2TalkButton.setOnLongClickListener(ActivityUserDoorbellMedia.this.longClickListener);
        ActivityUserDoorbellMedia.this.push2TalkLandButton.setOnTouchListener(ActivityUserDoorbellMedia.this.touchListener);
        ActivityUserDoorbellMedia.this.push2TalkLandButton.setLongClickable(true);
        ActivityUserDoorbellMedia.this.push2TalkLandButton.setOnLongClickListener(ActivityUserDoorbellMedia.this.longClickListener);
		ActivityUserDoorbellMedia.this.videoOpenToggle.setOnCheckedChangeListener(ActivityUserDoorbellMedia.this.checkedListener);
		soundSubButton.setClickable(true);
		soundSubButton.setOnClickListener(ActivityUserDoorbellMedia.this.clickListener);
		soundAddButton.setClickable(true);
		soundAddButton.setOnClickListener(ActivityUserDoorbellMedia.this.clickListener);
        
	}
	
	/**
	 * Saves the gain step so the next screen starts at the same level; commit writes it
	 * synchronously.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ActivityUserDoorbellMedia.this.settings != null) {
			
			SharedPreferences.Editor editor = ActivityUserDoorbellMedia.this.settings.prefs.edit();
			
			editor.putInt("SOUND_GAIN_DB", ActivityUserDoorbellMedia.this.soundGainDb);
			editor.commit();
			
			ActivityUserDoorbellMedia.this.settings.close();
		}
	}

	/**
	 * Unless teardown already finished, sends the stop pair used by states 7 and 8 (kinds 7 then
	 * 5, here with subtype 12). It then tears down media, the connection, the foreground receiver
	 * and any reconnect. Every pause ends the session, and onResume decides whether to reconnect
	 * or finish.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (ActivityUserDoorbellMedia.this.kind == 0) {
			return;	
		}
		
		// Released inside a try because release throws when the lock is not held, for example when
		// no connect completed.
		try {
			setWakeLock(false);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		
        if (ActivityUserDoorbellMedia.this.finishRequested == false) {
    		
    		NetMessage outbound = new NetMessage();
        	NetClient client = NetClient.getInstance();
        	
            outbound.flags2 = 96;
            outbound.subtype = 12;
            
            NetMessage.KeyedBlock message = new NetMessage.KeyedBlock();
            message.header.sessionId = ActivityUserDoorbellMedia.this.device.sequence;
            message.header.timestamp = ActivityUserDoorbellMedia.this.device.macAddress;
            message.header.flags = ActivityUserDoorbellMedia.this.device.kind;
            message.header.port = ActivityUserDoorbellMedia.this.device.deviceTypeCode;
            message.kind = 7;
            message.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserDoorbellMedia.this).getBytes(), 24);
            
            // tail encodes connectionMode: mode 0 sends 1, mode 1 sends 2 and mode 2 sends 0.
            // stateRunnable uses the same mapping.
            if (ActivityUserDoorbellMedia.this.connectionMode == 0) {
                message.tail = 1;
            } else if (ActivityUserDoorbellMedia.this.connectionMode == 1) {
                message.tail = 2;
            } else {
                message.tail = 0;
            }
            
            outbound.buffer = message.toBytes();
            client.sendData(outbound.toBytes());
            message.kind = 5;
            outbound.buffer = message.toBytes();
            client.sendData(outbound.toBytes());    		
        }
        
        ActivityUserDoorbellMedia.this.videoOpenToggle.setChecked(false);	
        ActivityUserDoorbellMedia.this.dialogs.dismissProgress();
        endSession(0, false);
        
        unregisterListeners();
        
        if (ActivityUserDoorbellMedia.this.rtspPlayer != null) {
        	boolean running = rtspPlayer.isStart();
        	if (running == true) {       		
           		ActivityUserDoorbellMedia.this.rtspPlayer.stop();
        	}
        }    
        ActivityUserDoorbellMedia.this.rtspPlayer = null;
        
        NetClient.getInstance().disconnect();
        ActivityUserDoorbellMedia.this.foregroundReceiver.stop();
        
        if (ActivityUserDoorbellMedia.this.reconnectTask != null) {
        	ActivityUserDoorbellMedia.this.reconnectTask.stop();
        	ActivityUserDoorbellMedia.this.reconnectTask = null;
        }  
		ActivityUserDoorbellMedia.this.dialogs.dismissAlert();		
	}	
	
	/**
	 * Resets the per-session flags and goes back to state 3. On a second resume with no child
	 * result in between it finishes with -77; otherwise it connects. The timeout watcher is
	 * started unless one is still running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (ActivityUserDoorbellMedia.this.kind == 0) {
			return;	
		}
		
        ActivityUserDoorbellMedia.this.finishRequested = false;	
        ActivityUserDoorbellMedia.this.pushToTalkActive = false;
        ActivityUserDoorbellMedia.this.mediaOnlyMode = false;
        ActivityUserDoorbellMedia.this.stopRequested = false;
        ActivityUserDoorbellMedia.this.needsDeviceSync = false;
        ActivityUserDoorbellMedia.this.soundEnabled = false;
        if (ActivityUserDoorbellMedia.this.pendingAudioQueue == null) {
        	ActivityUserDoorbellMedia.this.pendingAudioQueue = new ConcurrentLinkedQueue<byte[]>();
		}	
		// defaultVolume is read from the settings record for activeDevice, and volumeLevel is 255
		// while the video toggle is on.
		ActivityUserDoorbellMedia.this.defaultVolume = ActivityUserDoorbellMedia.this.settings.getOrCreateDevice(ActivityUserDoorbellMedia.this.activeDevice.sequence, ActivityUserDoorbellMedia.this.activeDevice.macAddress).videoStandTime;
        ActivityUserDoorbellMedia.this.volumeLevel = ActivityUserDoorbellMedia.this.videoOpenToggle.isChecked() ? 255 : ActivityUserDoorbellMedia.this.defaultVolume;
        ActivityUserDoorbellMedia.this.stateTicks = 0;
        if (ActivityUserDoorbellMedia.this.device != null) {
        	ActivityUserDoorbellMedia.this.callState = 3;
        }		
		ActivityUserDoorbellMedia.this.silenceCounter = 0;
		
        // Example: the first resume connects and sets resumedOnce. If the user leaves and comes
        // back without opening a child screen, the flag is still true and the screen closes with
        // -77.
        if (ActivityUserDoorbellMedia.this.resumedOnce == true) {
        	
        	ActivityUserDoorbellMedia.this.setResult(-77);
			ActivityUserDoorbellMedia.this.finish();
			return;
        }
        ActivityUserDoorbellMedia.this.resumedOnce = true;

        ActivityUserDoorbellMedia.this.foregroundReceiver.start();
        
		NetClient client = NetClient.getInstance();
        int forceState = ActivityUserDoorbellMedia.this.forceMode;
        // forceMode 2 passes the extra argument 1 to connect; any other value uses the default
        // overload.
        if (forceState == 2) {
        	client.connect(this.getApplicationContext(), ActivityUserDoorbellMedia.this.nodeInfo, ActivityUserDoorbellMedia.this.kind, new long[]{ActivityUserDoorbellMedia.this.device.macAddress}, ActivityUserDoorbellMedia.this.largeDataListener, ActivityUserDoorbellMedia.this.connectListener, 1);
        } else {
        	client.connect(this.getApplicationContext(), ActivityUserDoorbellMedia.this.nodeInfo, ActivityUserDoorbellMedia.this.kind, new long[]{ActivityUserDoorbellMedia.this.device.macAddress}, ActivityUserDoorbellMedia.this.largeDataListener, ActivityUserDoorbellMedia.this.connectListener);
        }      
        
        if (ActivityUserDoorbellMedia.this.timeoutThread != null && ActivityUserDoorbellMedia.this.timeoutThread.isAlive()) {
			return;
		}
		
		ActivityUserDoorbellMedia.this.timeoutThread = new Thread(ActivityUserDoorbellMedia.this.timeoutRunnable);
		ActivityUserDoorbellMedia.this.connectedFlag = false;
		ActivityUserDoorbellMedia.this.timeoutThread.start();		
	}
	
	/**
	 * Cancels this doorbell's notification and, for kinds other than 0, prepares audio and layout
	 * before onResume connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
        NotificationManager notifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (ActivityUserDoorbellMedia.this.device != null) {
        	// The notification id is the low 32 bits of macAddress. It must match the id the
        	// notification was posted with.
        	notifyManager.cancel((int)(ActivityUserDoorbellMedia.this.device.macAddress));
        } else {
        	notifyManager.cancel(1);
        }
        
		if (ActivityUserDoorbellMedia.this.kind == 0) {
			return;	
		}
		ActivityUserDoorbellMedia.this.startAudioIo();
		updateLayoutOrientation();
	}
	
	/**
	 * Handles every tap on the screen's buttons by view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.imgBack_user_doorbell_media:
				ActivityUserDoorbellMedia.this.onBackPressed();
				break;
			case R.id.imgHome_user_doorbell_media:
				ActivityUserDoorbellMedia.this.exitSession();
				break;
			case R.id.imgSetup_user_doorbell_media:
				// Request code 41 lets onActivityResult take back the edited device.
				Intent setupIntent = new Intent(ActivityUserDoorbellMedia.this, ActivityUserDoorbellSetting.class);
				setupIntent.putExtra("DEVICE", ActivityUserDoorbellMedia.this.device);
				setupIntent.putExtra("NODE", ActivityUserDoorbellMedia.this.nodeInfo);
				setupIntent.putExtra("KIND", ActivityUserDoorbellMedia.this.kind);
				ActivityUserDoorbellMedia.this.startActivityForResult(setupIntent, 41);
				break;	
			case R.id.imgSoundSub_user_doorbell_media:
				// Gain steps are clamped to 0 through 5, and the new step applies to the next
				// block playRunnable plays.
				if (ActivityUserDoorbellMedia.this.soundGainDb <= 0) {
					ActivityUserDoorbellMedia.this.soundGainDb = 0;
					updateVolumeIcon();
				} else {
					--ActivityUserDoorbellMedia.this.soundGainDb;
					updateVolumeIcon();
				}	
				break;		
			case R.id.imgSoundAdd_user_doorbell_media:
				if (ActivityUserDoorbellMedia.this.soundGainDb >= 5) {
					ActivityUserDoorbellMedia.this.soundGainDb = 5;
					updateVolumeIcon();
				} else {
					++ActivityUserDoorbellMedia.this.soundGainDb;
					updateVolumeIcon();
				}
				break;
			
			case R.id.togglebtnEnable_user_doorbell_media:
			case R.id.togglebtnEnableLand_user_doorbell_media:
				
				// When hasLinkedDevice is set, both toggles mirror each other and bit 0 goes to
				// activeSession as function 6. Nothing is sent if there is no matching task.
				if (ActivityUserDoorbellMedia.this.device.auxiliaryInfo.hasLinkedDevice != 0) {
					if (v.getId() == R.id.togglebtnEnable_user_doorbell_media) {
						ActivityUserDoorbellMedia.this.enableToggleLand.setChecked(ActivityUserDoorbellMedia.this.enableToggle.isChecked());
					} else {
						ActivityUserDoorbellMedia.this.enableToggle.setChecked(ActivityUserDoorbellMedia.this.enableToggleLand.isChecked());
					}
					if (ActivityUserDoorbellMedia.this.activeSession == null) {
						return;
					}
					if (ActivityUserDoorbellMedia.this.activeSession.key == null) {
						return;
					}					
					int newValue = 0;
					if (ActivityUserDoorbellMedia.this.enableToggle.isChecked() == true) {
						ActivityUserDoorbellMedia.this.activeSession.key.extInfo.lockFlags |= 0x01;
						newValue = 1;
					} else {
						ActivityUserDoorbellMedia.this.activeSession.key.extInfo.lockFlags &= ~0x01;
						newValue = 0;
					}
					ActivityUserDoorbellMedia.this.sendControlCommand(ActivityUserDoorbellMedia.this.activeSession, (short)6, (short)newValue);					
					return;
				}			
				// Otherwise switchOn is updated in both records and sent as function 1 over
				// the default connection.
				if (v.getId() == R.id.togglebtnEnable_user_doorbell_media) {
					ActivityUserDoorbellMedia.this.device.auxiliaryInfo.switchOn = ActivityUserDoorbellMedia.this.enableToggle.isChecked();
					ActivityUserDoorbellMedia.this.activeDevice.auxiliaryInfo.switchOn = ActivityUserDoorbellMedia.this.device.auxiliaryInfo.switchOn;
					ActivityUserDoorbellMedia.this.enableToggleLand.setChecked(ActivityUserDoorbellMedia.this.enableToggle.isChecked());
				} else {
					ActivityUserDoorbellMedia.this.device.auxiliaryInfo.switchOn = ActivityUserDoorbellMedia.this.enableToggleLand.isChecked();
					ActivityUserDoorbellMedia.this.activeDevice.auxiliaryInfo.switchOn = ActivityUserDoorbellMedia.this.device.auxiliaryInfo.switchOn;
					ActivityUserDoorbellMedia.this.enableToggle.setChecked(ActivityUserDoorbellMedia.this.enableToggleLand.isChecked());
				}					
				// Sends function 1 with the new switch value over the default connection.
				// needsDeviceSync makes the next update compare against the local value.
				NetMessage outbound = new NetMessage();
				outbound.flags = 4;
				outbound.flags2 = 21;
				
				NetMessage.AddressInfo message = new NetMessage.AddressInfo();
				ActivityUserDoorbellMedia.this.device.storeStamp(message.header);
				message.address = (short) 1;
				message.beta = (short) (ActivityUserDoorbellMedia.this.device.auxiliaryInfo.switchOn ? 1 : 0);
				message.host = Arrays.copyOf(ActivityUserDoorbellMedia.this.settings.getUserPhoneNumber().getBytes(), 20);

				outbound.buffer = message.toBytes();
				outbound.subtype = 43;
				
				NetClient.getInstance().sendData(outbound.toBytes());	
				ActivityUserDoorbellMedia.this.needsDeviceSync = true;				
				break;
			case R.id.imgInformation_user_doorbell_media:
				Intent infoIntent = new Intent(ActivityUserDoorbellMedia.this, ActivityUserDoorbellVersion.class);
				infoIntent.putExtra("DEVICE", ActivityUserDoorbellMedia.this.device);
				infoIntent.putExtra("NODE", ActivityUserDoorbellMedia.this.nodeInfo);
				infoIntent.putExtra("KIND", ActivityUserDoorbellMedia.this.kind);
				// Request code 42 matters only if the info screen returns -77 or less.
				ActivityUserDoorbellMedia.this.startActivityForResult(infoIntent, 42);
				break;	
			case R.id.imgInterception_user_doorbell_media:
				// With a running player and a frame buffer, glRender captures the frame and
				// renderListener.onCaptureFinish saves it. Otherwise the view's drawing cache is
				// saved.
				boolean hasPlayer = ActivityUserDoorbellMedia.this.rtspPlayer != null;
				boolean shotReq = false;
				if (ActivityUserDoorbellMedia.this.glRender != null) {
					shotReq = ActivityUserDoorbellMedia.this.glRender.isBufferAvailable();
				}
				if (hasPlayer && shotReq) {
					ActivityUserDoorbellMedia.this.glRender.setCaptureRequest(true);
				} else {
					
	                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
	                    String filename = "IOTScreenShot_" + Long.toString(System.currentTimeMillis());
	                    saveViewToGallery(ActivityUserDoorbellMedia.this.mediaLayout, filename);
	                } else {
						String picPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Satrizon" + File.separator + "ScreenShot";
						File fpath = new File(picPath); 
						fpath.mkdirs();  
						
						// Finds the first unused serial: with IOTScreenShot_0.png and
						// IOTScreenShot_1.png present, the new file is IOTScreenShot_2.png.
						int serial = 0;
						while (true) {
							 if (NetworkUtils.fileExists(picPath + File.separator + "IOTScreenShot_" + Integer.toString(serial) + ".png")) {
								 ++serial;
								 continue;
							 } else {
								 break;
							 }
						}
						String filename = "IOTScreenShot_" + Integer.toString(serial) + ".png";
						File f = new File(picPath, filename);
						ActivityUserDoorbellMedia.this.screenshotPath = f.getPath();
						ActivityUserDoorbellMedia.this.saveViewSnapshot(ActivityUserDoorbellMedia.this.mediaLayout, ActivityUserDoorbellMedia.this.mediaLayout.getWidth(), ActivityUserDoorbellMedia.this.mediaLayout.getHeight(), ActivityUserDoorbellMedia.this.screenshotPath);
	                }
				}
				break;
            default:
            	break;
			}
		}
	};
	
	/**
	 * Ends push-to-talk when the finger lifts: sending stops, silenceCounter is set to -1 so the
	 * track gets reset, and state 4 repeats the kind 3 request. Returning false leaves the view's
	 * own touch handling, including long-click detection, in place.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {			
			switch(v.getId()) {
			case R.id.imgPush2Talk_user_doorbell_media:
			case R.id.imgPush2TalkLand_user_doorbell_media:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					return false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
				    if (ActivityUserDoorbellMedia.this.pushToTalkActive == true) {
				        ActivityUserDoorbellMedia.this.pushToTalkActive = false;
				        // At -1, recordRunnable lets one idle pass go by (-1 becomes 0), and the
				        // next pass, at 0, stops and flushes the track.
				        ActivityUserDoorbellMedia.this.silenceCounter = -1;
		        		if (ActivityUserDoorbellMedia.this.callState != 4) {
		        			ActivityUserDoorbellMedia.this.callState = 4;
		        			ActivityUserDoorbellMedia.this.stateTicks = 0;
		        		}
				        ActivityUserDoorbellMedia.this.push2TalkButton.setImageResource(R.drawable.img_doorbell_sound);
				        ActivityUserDoorbellMedia.this.push2TalkLandButton.setImageResource(R.drawable.img_doorbell_sound_circle);
				    }
				}
				break;
			default:
				break;
			}
			return false;
		}
	};
	
	/**
	 * Starts push-to-talk: sets the flag, moves to state 5 to repeat the kind 1 request, stops
	 * local playback and swaps both talk buttons to their active images.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
        public boolean onLongClick(View view) {
        	ActivityUserDoorbellMedia.this.pushToTalkActive = true;
        	if (ActivityUserDoorbellMedia.this.callState != 5) {
        		ActivityUserDoorbellMedia.this.callState = 5;
        		ActivityUserDoorbellMedia.this.stateTicks = 0;
        	}
        	if (ActivityUserDoorbellMedia.this.audioTrack != null) {
        		if (ActivityUserDoorbellMedia.this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
        			ActivityUserDoorbellMedia.this.audioTrack.stop();
        		}
        	}
            ActivityUserDoorbellMedia.this.push2TalkButton.setImageResource(R.drawable.img_doorbell_sound_inverse);
            ActivityUserDoorbellMedia.this.push2TalkLandButton.setImageResource(R.drawable.img_doorbell_sound_circle_inverse);
            Toast.makeText(ActivityUserDoorbellMedia.this.getApplicationContext(), "\u901a\u8a71\u4e2d", Toast.LENGTH_SHORT).show();
            return false;
        }
    };

	
    /**
     * The video toggle pins volumeLevel at 255, which keeps video shown, or returns it to the
     * per-device default.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = new ToggleButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ActivityUserDoorbellMedia.this.volumeLevel = isChecked ? 255 : ActivityUserDoorbellMedia.this.defaultVolume;
        }
    };
    
    /**
     * Closes the screen through exitSession with result -77.
     */
    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActivityUserDoorbellMedia.this.exitSession();
		}	
	};
	
	/**
	 * Used after a media refusal. Stops media and every worker, then finishes without setting a
	 * result code.
	 */
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {

			ActivityUserDoorbellMedia.this.exiting = true;
			
			ActivityUserDoorbellMedia.this.releaseMedia();
			
			ActivityUserDoorbellMedia.this.stopRequested = true;
			if (ActivityUserDoorbellMedia.this.stateThread != null) {
				if (ActivityUserDoorbellMedia.this.stateThread.isAlive()) {
					ActivityUserDoorbellMedia.this.stateThread.interrupt();
				}
			}
	        if (ActivityUserDoorbellMedia.this.statusThread != null) {
	        	if (ActivityUserDoorbellMedia.this.statusThread.isAlive()) {
	        		ActivityUserDoorbellMedia.this.statusThread.interrupt();
	        	}
	        }
	        if (ActivityUserDoorbellMedia.this.recordThread != null) {
	        	if (ActivityUserDoorbellMedia.this.recordThread.isAlive()) {
	        		ActivityUserDoorbellMedia.this.recordThread.interrupt();
	        	}
	        }
	        if (ActivityUserDoorbellMedia.this.playbackThread != null) {
	        	if (ActivityUserDoorbellMedia.this.playbackThread.isAlive()) {
	        		ActivityUserDoorbellMedia.this.playbackThread.interrupt();
	        	}
	        }
	        ActivityUserDoorbellMedia.this.finish();
		}	
	};
	
	/**
	 * When the timed spinner from uiHandler message 5 runs out, it is replaced by a timeout alert
	 * whose button closes the screen.
	 */
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		
		@Override
		public void onTimeout() {		
            ActivityUserDoorbellMedia.this.dialogs.dismissProgress();					
      		ActivityUserDoorbellMedia.this.dialogs.setNegativeListener(ActivityUserDoorbellMedia.this.retryListener);
      		ActivityUserDoorbellMedia.this.dialogs.setNeutralListener(null);
			ActivityUserDoorbellMedia.this.dialogs.setPositiveListener(null);
			ActivityUserDoorbellMedia.this.dialogs.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}	
	};
	
    /**
     * Callbacks from glRender. onCaptureFinish saves a captured frame, and onExceptionFinish calls
     * requestAccept on the relay.
     */
    FFGLRender.OnRenderStatusListener 	renderListener = new FFGLRender.OnRenderStatusListener() {

		@Override
		public void onStart() {
			// do nothing
		}

		@Override
		public void onCaptureFinish(Bitmap bmp) {
			if (bmp == null) {
				return;
			}
            // Before Android Q the frame goes to the first unused numbered file in its own folder
            // and name pattern under external storage. From Q on it goes to MediaStore, as in
            // saveViewToGallery.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
    			String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "IOT490" + File.separator + "ScreenShot";
    			File fpath = new File(path); 
    			fpath.mkdirs();    			
    			int serial = 0;
    			while (true) {
    				 if (NetworkUtils.fileExists(path + File.separator + "IOT490ScreenShot_" + Integer.toString(serial) + ".png")) {
    					 ++serial;
    					 continue;
    				 } else {
    					 break;
    				 }
    			}
    			String filename = "IOT490ScreenShot_" + Integer.toString(serial) + ".png";
    			File f = new File(path, filename);
    			
    		    FileOutputStream fos = null;  
    			try {
    				fos = new FileOutputStream(f);
    				bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
    				
    				fos.flush();
    				fos.close();
    				ActivityUserDoorbellMedia.this.screenshotPath = f.getPath();
    				ActivityUserDoorbellMedia.this.uiHandler.sendEmptyMessage(1);					
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();	
    				if (fos != null) {
    					try {
    						fos.close();
    					} catch (IOException ignored) {
    					}
    				}
    			}
    	    } else {
                String filename = "IOTScreenShot_" + Long.toString(System.currentTimeMillis());
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "camera image");
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.ImageColumns.TITLE, filename);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Satrizon/Doorbell_image");

                Uri url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver cr = getContentResolver();
                Uri uri = cr.insert(url, values);        
                OutputStream outputStream = null;
                try {  
                	if (uri != null) {
                		outputStream = cr.openOutputStream(uri);
                	}
                    if (outputStream != null) {
        	            bmp.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
        	            uiHandler.sendEmptyMessage(1);
                    }
                } catch (IOException e) {
                	e.printStackTrace();
                	cr.delete(uri, null, null);
                	runOnUiThread(new Runnable() {
                		@Override
                		public void run() {
                			Toast.makeText(ActivityUserDoorbellMedia.this.getApplicationContext(), "Screenshot Fail", Toast.LENGTH_SHORT).show();
                		}
                	});
                } finally {
                	try {
                		if (outputStream != null) {
                			outputStream.flush();
                			outputStream.close();
                		}
                	} catch (IOException ignored) {
                		ignored.printStackTrace();
                		Toast.makeText(ActivityUserDoorbellMedia.this.getApplicationContext(), "Screenshot Fail", Toast.LENGTH_SHORT).show();
                	}
                }
            }
		}

		@Override
		public void onExceptionFinish(int exception) {
			if (ActivityUserDoorbellMedia.this.intercomClient != null) {
			    ActivityUserDoorbellMedia.this.intercomClient.requestAccept();
			}
		}
	};
	
	/**
	 * Built with the no-argument constructor on the thread that constructs the activity, so its
	 * cases run on the UI thread. Worker threads and listeners route view changes through it.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			
			switch (message.what) {
			case 1: // screenshot saved
				
                Toast.makeText(ActivityUserDoorbellMedia.this.getApplicationContext(), "Screenshot Save in" + ActivityUserDoorbellMedia.this.screenshotPath, Toast.LENGTH_SHORT).show();
                break;
                
			case 2: // rtsp stream failed to start
				
                Toast.makeText(ActivityUserDoorbellMedia.this.getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
                // A black frame replaces the last decoded picture before the view is redrawn.
                if (ActivityUserDoorbellMedia.this.glRender != null) {
                	
                	ActivityUserDoorbellMedia.this.glRender.setBlackScreen();
                	ActivityUserDoorbellMedia.this.glRender.requestFresh();
                }
                break;
			
			case 3: // show or hide the media view
				
    			if (message.arg1 > 0) {
    				ActivityUserDoorbellMedia.this.mediaLayout.setVisibility(View.VISIBLE);
    			} else {
    				ActivityUserDoorbellMedia.this.mediaLayout.setVisibility(View.INVISIBLE);
    			}
    			break;
			case 4: // start video stream
				
				ActivityUserDoorbellMedia.this.startVideoStream();
				break;				
			// Kind 2 waits 35 s and other kinds 20 s before timeoutListener shows the timeout
			// alert.
			case 5: // spinner with timeout
				ActivityUserDoorbellMedia.this.dialogs.setTimeoutListener(ActivityUserDoorbellMedia.this.timeoutListener);
				if (ActivityUserDoorbellMedia.this.kind == 2) {
					
					ActivityUserDoorbellMedia.this.dialogs.showSpinnerTimed(35000L);
					
				} else {
				
					ActivityUserDoorbellMedia.this.dialogs.showSpinnerTimed(20000L);
				}
				break;
			// Sent by timeoutRunnable when its wait ends.
			case 6:
				ActivityUserDoorbellMedia.this.dialogs.dismissProgress();	
				break;				
			// Sent by state 9 in media-only mode; the alert's button runs exitListener.
			case 7:
				ActivityUserDoorbellMedia.this.dialogs.setNegativeListener(ActivityUserDoorbellMedia.this.exitListener);
				ActivityUserDoorbellMedia.this.dialogs.setPositiveListener(null);
				ActivityUserDoorbellMedia.this.dialogs.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnFail));
				break;				
			default:
				break;
			}
		}
	};	
    
	/**
	 * Each pass acts on callState and then sleeps 50 ms. States 1, 3, 4 and 5 send when stateTicks
	 * is 0 and resend after keepLimit passes. Example with keepLimit 25: send on pass 0, count up
	 * to 26, reset on pass 26, send again on pass 27, so roughly every 1.35 s. States 6 through 9
	 * each run once, in order.
	 */
	Runnable stateRunnable = new Runnable() {

		@Override
		public void run() {

	        // ticks between resends of a pending request
	        int keepLimit = 25;
	        // With 60 the request goes out every 62 passes, roughly 3.1 s.
	        if (ActivityUserDoorbellMedia.this.kind == 2) {
	        	keepLimit = 60;
	        }
	        
	        while (!Thread.interrupted() && (ActivityUserDoorbellMedia.this.stopRequested == false)) {
	        	
	      		switch (ActivityUserDoorbellMedia.this.callState) {
	        	
	        	case 0: {
	        		if (ActivityUserDoorbellMedia.this.exiting == true) {
	            		ActivityUserDoorbellMedia.this.callState = 6;
	            		ActivityUserDoorbellMedia.this.stateTicks = 0;
	        		}
	        		break;
	        	}
	        	case 1: {
					if (ActivityUserDoorbellMedia.this.stateTicks > 0) {
						
						if (ActivityUserDoorbellMedia.this.stateTicks > keepLimit) {
		            		ActivityUserDoorbellMedia.this.stateTicks = 0;
		            		break;
						}
						++ActivityUserDoorbellMedia.this.stateTicks;
						
					} else {
						
						++ActivityUserDoorbellMedia.this.stateTicks;
						sendKeepAlive(ActivityUserDoorbellMedia.this.nodeInfo);
	            		AppLogger.logInfo("ActivityUserDoorbellMedia", "server connect-to-box mac:" + Long.toString(ActivityUserDoorbellMedia.this.nodeInfo.timestamp));
	        		}	
					break;
	        	}
	        	// Runs once: identifies this phone on both audio channels and marks sound as set
	        	// up. It then starts video, except in mode 1, which waits for the 262-byte frame
	        	// on 51501, and starts statusRunnable unless it is alive.
	        	case 2: {

	        		NetMessage outbound = new NetMessage();
	        		outbound.flags2 = 104;
	        		
	        		if (ActivityUserDoorbellMedia.this.connectionMode == 2) {
	        			
	        			NetMessage.Counters message = new NetMessage.Counters();
	        			message.first = ActivityUserDoorbellMedia.this.settings.getIdentifyId();
	        			message.second = ActivityUserDoorbellMedia.this.device.sequence;
	        			message.third = ActivityUserDoorbellMedia.this.device.macAddress;
	        			outbound.buffer = message.toBytes();
	        			outbound.subtype = 24;
	        			byte[] dataBuffer = outbound.toBytes();
	        			
	        			NetClient.getInstance().sendTaskData(51498, dataBuffer);
	        			NetClient.getInstance().sendTaskData(51499, dataBuffer);
	        			
	        		} else if (ActivityUserDoorbellMedia.this.connectionMode == 1) {
	        			
	        			NetMessage.LongPairBlock message = new NetMessage.LongPairBlock();
	        			message.firstId = ActivityUserDoorbellMedia.this.device.sequence;
	        			message.secondId = ActivityUserDoorbellMedia.this.device.macAddress;
	        			message.payload = Arrays.copyOf(ActivityUserDoorbellMedia.this.device.auxiliaryInfo.heroName.getBytes(), 24);
	        			outbound.buffer = message.toBytes();
	        			outbound.subtype = 40;
	        			byte[] dataBuffer = outbound.toBytes();
	        			
	        			NetClient.getInstance().sendTaskData(51498, dataBuffer);
	        			NetClient.getInstance().sendTaskData(51499, dataBuffer);
					}
	        		ActivityUserDoorbellMedia.this.callState = 0;
	        		ActivityUserDoorbellMedia.this.stateTicks = 0;
	        		ActivityUserDoorbellMedia.this.soundEnabled = true;
	        		if (ActivityUserDoorbellMedia.this.connectionMode != 1) {
	        		  	ActivityUserDoorbellMedia.this.uiHandler.sendEmptyMessage(4);
	        		}
	        		if ((ActivityUserDoorbellMedia.this.statusThread == null) || (ActivityUserDoorbellMedia.this.statusThread.isAlive() == false)) {
	        			ActivityUserDoorbellMedia.this.statusThread = new Thread(ActivityUserDoorbellMedia.this.statusRunnable);
	        			ActivityUserDoorbellMedia.this.statusThread.start();
	        		}
        		
	        		break;
	        	}
	        	// Repeats the kind 6 request with subtype 45; tail follows the same mapping as
	        	// onPause.
	        	case 3: {
					if (ActivityUserDoorbellMedia.this.stateTicks > 0) {
						
						if (ActivityUserDoorbellMedia.this.stateTicks > keepLimit) {
		            		ActivityUserDoorbellMedia.this.stateTicks = 0;
		            		break;
						}
						++ActivityUserDoorbellMedia.this.stateTicks;
						
					} else {
						
						++ActivityUserDoorbellMedia.this.stateTicks;
						NetMessage outbound = new NetMessage();
	        			outbound.flags2 = 96;
	        			NetMessage.KeyedBlock message = new NetMessage.KeyedBlock();
		        		message.header.sessionId = ActivityUserDoorbellMedia.this.device.sequence;
		        		message.header.timestamp = ActivityUserDoorbellMedia.this.device.macAddress;
		        		message.header.flags = ActivityUserDoorbellMedia.this.device.kind;
		        		message.header.port = ActivityUserDoorbellMedia.this.device.deviceTypeCode;
		        		message.kind = 6;
		        		message.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserDoorbellMedia.this).getBytes(), 24);
		        		if (ActivityUserDoorbellMedia.this.connectionMode == 0) {
			        		message.tail = 1;
		        		} else if (ActivityUserDoorbellMedia.this.connectionMode == 1) {
			        		message.tail = 2;
		        		} else {
			        		message.tail = 0;
		        		}
		        		outbound.buffer = message.toBytes();
				        outbound.subtype = 45;
		        		NetClient.getInstance().sendData(outbound.toBytes());
	        		}
		        	break;
	        	}
	        	// Repeats the kind 3 request; push-to-talk release and video replies lead here.
	        	case 4: {
					if (ActivityUserDoorbellMedia.this.stateTicks > 0) {
						
						if (ActivityUserDoorbellMedia.this.stateTicks > keepLimit) {
		            		ActivityUserDoorbellMedia.this.stateTicks = 0;
		            		break;
						}
						++ActivityUserDoorbellMedia.this.stateTicks;
						
					} else {
						
						++ActivityUserDoorbellMedia.this.stateTicks;
						NetMessage outbound = new NetMessage();
	        			outbound.flags2 = 96;
	        			NetMessage.KeyedBlock message = new NetMessage.KeyedBlock();
		        		message.header.sessionId = ActivityUserDoorbellMedia.this.device.sequence;
		        		message.header.timestamp = ActivityUserDoorbellMedia.this.device.macAddress;
		        		message.header.flags = ActivityUserDoorbellMedia.this.device.kind;
		        		message.header.port = ActivityUserDoorbellMedia.this.device.deviceTypeCode;
		        		message.kind = 3;
		        		message.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserDoorbellMedia.this).getBytes(), 24);
		        		if (ActivityUserDoorbellMedia.this.connectionMode == 0) {
			        		message.tail = 1;
		        		} else if (ActivityUserDoorbellMedia.this.connectionMode == 1) {
			        		message.tail = 2;
		        		} else {
			        		message.tail = 0;
		        		}
		        		outbound.buffer = message.toBytes();
				        outbound.subtype = 45;
		        		NetClient.getInstance().sendData(outbound.toBytes());
	        		}
		        	break;	
	        	}
	        	// Repeats the kind 1 request while a talk button is held.
	        	case 5: {
					if (ActivityUserDoorbellMedia.this.stateTicks > 0) {
						
						if (ActivityUserDoorbellMedia.this.stateTicks > keepLimit) {
		            		ActivityUserDoorbellMedia.this.stateTicks = 0;
		            		break;
						}
						++ActivityUserDoorbellMedia.this.stateTicks;
						
					} else {
						
						++ActivityUserDoorbellMedia.this.stateTicks;
						NetMessage outbound = new NetMessage();
	        			outbound.flags2 = 96;
	        			NetMessage.KeyedBlock message = new NetMessage.KeyedBlock();
		        		message.header.sessionId = ActivityUserDoorbellMedia.this.device.sequence;
		        		message.header.timestamp = ActivityUserDoorbellMedia.this.device.macAddress;
		        		message.header.flags = ActivityUserDoorbellMedia.this.device.kind;
		        		message.header.port = ActivityUserDoorbellMedia.this.device.deviceTypeCode;
		        		message.kind = 1;
		        		message.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserDoorbellMedia.this).getBytes(), 24);
		        		if (ActivityUserDoorbellMedia.this.connectionMode == 0) {
			        		message.tail = 1;
		        		} else if (ActivityUserDoorbellMedia.this.connectionMode == 1) {
			        		message.tail = 2;
		        		} else {
			        		message.tail = 0;
		        		}
		        		outbound.buffer = message.toBytes();
				        outbound.subtype = 45;
		        		NetClient.getInstance().sendData(outbound.toBytes());
	        		}
		        	break;
	        	}
	        	// Teardown, one step per pass: 6 frees media, 7 sends kind 7, 8 sends kind 5, and
	        	// 9 stops the audio threads and closes.
	        	case 6: {
	        		ActivityUserDoorbellMedia.this.releaseMedia();
	        		ActivityUserDoorbellMedia.this.callState = 7;
	        		break;
	        	}
	        	case 7: {
	        		NetMessage outbound = new NetMessage();
        			outbound.flags2 = 96;
        			NetMessage.KeyedBlock outboundBody = new NetMessage.KeyedBlock();
	        		outboundBody.header.sessionId = ActivityUserDoorbellMedia.this.device.sequence;
	        		outboundBody.header.timestamp = ActivityUserDoorbellMedia.this.device.macAddress;
	        		outboundBody.header.flags = ActivityUserDoorbellMedia.this.device.kind;
	        		outboundBody.header.port = ActivityUserDoorbellMedia.this.device.deviceTypeCode;
	        		outboundBody.kind = 7;
	        		outboundBody.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserDoorbellMedia.this).getBytes(), 24);
	        		if (ActivityUserDoorbellMedia.this.connectionMode == 0) {
	        			outboundBody.tail = 1;
	        		} else if (ActivityUserDoorbellMedia.this.connectionMode == 1) {
	        			outboundBody.tail = 2;
	        		} else {
	        			outboundBody.tail = 0;
	        		}
	        		outbound.buffer = outboundBody.toBytes();
			        outbound.subtype = 45;
	        		NetClient.getInstance().sendData(outbound.toBytes());
	        		ActivityUserDoorbellMedia.this.callState = 8;
	        		break;
	        	}
	        	case 8: {
	        		NetMessage outbound = new NetMessage();
        			outbound.flags2 = 96;
        			NetMessage.KeyedBlock outroBody = new NetMessage.KeyedBlock();
	        		outroBody.header.sessionId = ActivityUserDoorbellMedia.this.device.sequence;
	        		outroBody.header.timestamp = ActivityUserDoorbellMedia.this.device.macAddress;
	        		outroBody.header.flags = ActivityUserDoorbellMedia.this.device.kind;
	        		outroBody.header.port = ActivityUserDoorbellMedia.this.device.deviceTypeCode;
	        		outroBody.kind = 5;
	        		outroBody.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserDoorbellMedia.this).getBytes(), 24);
	        		if (ActivityUserDoorbellMedia.this.connectionMode == 0) {
	        			outroBody.tail = 1;
	        		} else if (ActivityUserDoorbellMedia.this.connectionMode == 1) {
	        			outroBody.tail = 2;
	        		} else {
	        			outroBody.tail = 0;
	        		}
	        		outbound.buffer = outroBody.toBytes();
			        outbound.subtype = 45;
	        		NetClient.getInstance().sendData(outbound.toBytes());
	        		ActivityUserDoorbellMedia.this.callState = 9;
	        		break;
	        	}
	           	case 9: {
					ActivityUserDoorbellMedia.this.callState = 0;
					ActivityUserDoorbellMedia.this.stateTicks = 0;					
					// Setting stopRequested ends this loop at the check below and statusRunnable
					// on its next poll. finishRequested keeps onPause from sending the stop pair a
					// second time.
					ActivityUserDoorbellMedia.this.stopRequested = true;
		            if (ActivityUserDoorbellMedia.this.recordThread != null) {
		            	if (ActivityUserDoorbellMedia.this.recordThread.isAlive()) {
		            		ActivityUserDoorbellMedia.this.recordThread.interrupt();
		            	}
		            }
		            if (ActivityUserDoorbellMedia.this.playbackThread != null) {
		            	if (ActivityUserDoorbellMedia.this.playbackThread.isAlive()) {
		            		ActivityUserDoorbellMedia.this.playbackThread.interrupt();
		            	}
		            }
					ActivityUserDoorbellMedia.this.connectedFlag = true;
					ActivityUserDoorbellMedia.this.dialogs.dismissProgress();
					if (ActivityUserDoorbellMedia.this.mediaOnlyMode == true) {
						ActivityUserDoorbellMedia.this.uiHandler.sendEmptyMessage(7);
						ActivityUserDoorbellMedia.this.stopRequested = true;
					} else {
						ActivityUserDoorbellMedia.this.finishRequested = true;
						ActivityUserDoorbellMedia.this.finish();
					}
	        		break;
	           	}
	            default:
	                break;
	        	}
	            // Checked before sleeping, so a stop set during this pass exits with no further
	            // delay.
	            if (ActivityUserDoorbellMedia.this.stopRequested) {
	                break;
	            }
	            // A caught InterruptedException clears the interrupt status, so a thread
	            // interrupted while asleep keeps running until stopRequested is seen; callers set
	            // both.
	            try {
	                Thread.sleep(50);
	            } catch (InterruptedException e) {
	                // do nothing
	            }
	        }
 		}
	};
	
	/**
	 * Opens the RTSP stream off the UI thread, with guildName as the stream host. Modes above 0 go
	 * through the local relay with a larger bitrate string. An empty host or a failed start posts
	 * uiHandler message 2.
	 */
	Runnable rtspStartRunnable = new Runnable() { 
		public void run() {
			
			String streamUrl = ActivityUserDoorbellMedia.this.device.auxiliaryInfo.guildName;
			String bitrate = "4000000";
			
			if (streamUrl.equals("")) {
				ActivityUserDoorbellMedia.this.uiHandler.sendEmptyMessage(2);
				return;
			}
			
			if (ActivityUserDoorbellMedia.this.connectionMode > 0) {
				streamUrl = "127.0.0.1:5999";
				bitrate = "12000000";
			}
			streamUrl = "rtsp://" + streamUrl + "/user=admin_password=CAMERA_PASSWORD_channel=1_stream=1.sdp?real_stream";
			
			if (ActivityUserDoorbellMedia.this.rtspPlayer.start(streamUrl, bitrate) != true) {
				ActivityUserDoorbellMedia.this.uiHandler.sendEmptyMessage(2);
	    	}
		} 
	};
	
	/**
	 * Reads microphone blocks about every 10 ms. While push-to-talk is off it only drains the
	 * recorder and, each time silenceCounter reaches 0, stops and flushes the playback track.
	 * While it is on, each block is sent to 51498 in modes above 0 or to 5173 in mode 0.
	 */
	Runnable recordRunnable = new Runnable() {
		public void run() {
			
	        int readCount = 0;
	        byte[] readBytes = null;
	        
	        while (!Thread.interrupted() && (ActivityUserDoorbellMedia.this.stopRequested == false)) {
	        	
	        	try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
	                // do nothing
				}
	        	
				if (ActivityUserDoorbellMedia.this.stopRequested) {
	                break;
	            }
	            // Waits until startAudioIo has created a recorder with a buffer size above 100.
	            if ((ActivityUserDoorbellMedia.this.recordBufferSize <= 100) || (ActivityUserDoorbellMedia.this.audioRecord == null)) {
	            	continue;
	            }
	            int bufferSize = ActivityUserDoorbellMedia.this.recordBufferSize;
        		if (readBytes == null) {
        			readBytes = new byte[bufferSize];
        		}
            	readCount = ActivityUserDoorbellMedia.this.audioRecord.read(readBytes, 0, bufferSize);
                if ((readCount == AudioRecord.ERROR_INVALID_OPERATION) || (readCount == AudioRecord.ERROR_BAD_VALUE)) {
                	AppLogger.logWarning("ActivityUserDoorbellMedia", "An error occured with the AudioRecord API !");
                	continue;
                }
                	
            	if (ActivityUserDoorbellMedia.this.pushToTalkActive == false) {
            		
            		// not talking: silence the local playback once, then just drain the recorder
            		if (ActivityUserDoorbellMedia.this.audioTrack != null) {
            			if (ActivityUserDoorbellMedia.this.silenceCounter == 0) {
                            try {
                                ActivityUserDoorbellMedia.this.audioTrack.stop();
                                ActivityUserDoorbellMedia.this.audioTrack.flush();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                            	e.printStackTrace();
                            }
                        }
            		}
            		// The counter wraps from 1001 to 0, so while nobody talks the track is stopped
            		// and flushed again about every 1001 passes.
            		++ActivityUserDoorbellMedia.this.silenceCounter;
            		if (ActivityUserDoorbellMedia.this.silenceCounter > 1000) {
            			ActivityUserDoorbellMedia.this.silenceCounter = 0;
            		}
                    
                    continue;
            	}
            	
                byte[] dataBytes;
                // A short read is copied to its exact length so stale tail bytes are not sent.
                if (readCount != bufferSize) {
                	AppLogger.logDebug("ActivityUserDoorbellMedia", "Push raw audio: len=" + readCount + "/" + ActivityUserDoorbellMedia.this.recordBufferSize + " " + readBytes[0] + " " + readBytes[1] + " " + readBytes[2] + " " + readBytes[3] + " " + readBytes[4]);
                	dataBytes = Arrays.copyOf(readBytes, readCount);		                    	
                	
                } else {
                	AppLogger.logDebug("ActivityUserDoorbellMedia", "Push raw audio: len=" + readCount + " " + readBytes[0] + " " + readBytes[1] + " " + readBytes[2] + " " + readBytes[3] + " " + readBytes[4]);		                    	
                	dataBytes = readBytes;		                    	
                }
                if (ActivityUserDoorbellMedia.this.connectionMode > 0) {
                	NetClient.getInstance().sendTaskData(51498, dataBytes);
                } else {
                	NetClient.getInstance().sendTaskData(5173, dataBytes);
                }
	        }
	    }
	};

	/**
	 * Plays queued incoming audio about every 10 ms while push-to-talk is off. It restarts the
	 * track when something has stopped it and applies the gain step before writing.
	 */
	Runnable playRunnable = new Runnable() {
		public void run() {
			
	        while (!Thread.interrupted()) {
	        	
	        	try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
	                // do nothing
				}
	        	
				if (ActivityUserDoorbellMedia.this.stopRequested) {
	                break;
	            }
				if (ActivityUserDoorbellMedia.this.pushToTalkActive == true) {
					continue;
				}	
				if (ActivityUserDoorbellMedia.this.pendingAudioQueue == null) {
					continue;
				}
				if (ActivityUserDoorbellMedia.this.pendingAudioQueue.isEmpty()) {
					continue;
				}
				if (ActivityUserDoorbellMedia.this.audioTrack == null) {
					continue;
				}
				
                if (ActivityUserDoorbellMedia.this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                    try {
                    	ActivityUserDoorbellMedia.this.audioTrack.play();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                    	e.printStackTrace();
                    }
                }
	        	
				byte[] blockData = ActivityUserDoorbellMedia.this.pendingAudioQueue.poll();				
	            byte[] modifiedData;
	            // Each little-endian 16-bit sample is multiplied and clamped. Bytes 10 20 (8208)
	            // at step 1 (x2) give 16416, written as 20 40. At step 2 (x4) the result 32832
	            // clamps to 32767, written as FF 7F. An odd trailing byte is left as zero.
	            if (ActivityUserDoorbellMedia.this.soundGainDb > 0) {
	            	
	            	int gain = 1;    		
	            	switch (ActivityUserDoorbellMedia.this.soundGainDb) {
	            	case 1:
	            		gain = 2;
	            		break;
	            	case 2:
	            		gain = 4;
	            		break;
	            	case 3:
	            		gain = 6;
	            		break;
	            	case 4:
	            		gain = 8;
	            		break;
	            	case 5:
	            		gain = 10;
	            		break;
	            	}	
	            	modifiedData = new byte[blockData.length];
	                for (int b = 0; b + 1 < blockData.length; b += 2) {
	                	int sample = ((blockData[b + 1] << 8) | (blockData[b] & 0xFF)) * gain;
	                	if (sample > Short.MAX_VALUE) {
	                		sample = Short.MAX_VALUE;
	                	} else if (sample < Short.MIN_VALUE) {
	                		sample = Short.MIN_VALUE;
	                	}
	                	modifiedData[b] = (byte)(sample & 0xFF);
	                	modifiedData[b + 1] = (byte)((sample >> 8) & 0xFF);
	                }
	            } else {
	                modifiedData = blockData;
	            }
                try {
                	ActivityUserDoorbellMedia.this.audioTrack.write(modifiedData , 0, blockData.length);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                	e.printStackTrace();
                }       
	        }
		}
	};

	/**
	 * Shows the media view, then about every 10 ms applies volumeLevel. 255 keeps the view shown
	 * and restarts video if it was dropped, 0 hides it, and any other value hides it after
	 * volumeLevel times 110 passes. After 450 hidden passes the stream is stopped.
	 */
	Runnable statusRunnable = new Runnable() {
		public void run() {
			
	        Message message;
	        long timeTicks;

			ActivityUserDoorbellMedia.this.stalled = false;
			ActivityUserDoorbellMedia.this.stallCounter = 0;
			ActivityUserDoorbellMedia.this.stallTicks = 0;
		    message = new Message();   
		    message.what = 3;
		    message.arg1 = 1;
			ActivityUserDoorbellMedia.this.uiHandler.sendMessage(message);
	        while (!Thread.interrupted() && (ActivityUserDoorbellMedia.this.stopRequested == false)) {
	        	
	        	try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
	                // do nothing
				}
	        	
				if (ActivityUserDoorbellMedia.this.stopRequested) {
	                break;
	            }
				if (ActivityUserDoorbellMedia.this.volumeLevel >= 255) {
					
					if (ActivityUserDoorbellMedia.this.stalled == true) {
						if (ActivityUserDoorbellMedia.this.rtspPlayer == null) {
							ActivityUserDoorbellMedia.this.uiHandler.sendEmptyMessage(4);
						}
						ActivityUserDoorbellMedia.this.stalled = false;
			            message = new Message();   
			            message.what = 3;
			            message.arg1 = 1;
						ActivityUserDoorbellMedia.this.uiHandler.sendMessage(message);	
					}
					ActivityUserDoorbellMedia.this.stallCounter = 0;
				}else if (ActivityUserDoorbellMedia.this.volumeLevel == 0) {
					if (ActivityUserDoorbellMedia.this.stalled == false) {
						ActivityUserDoorbellMedia.this.stallTicks = 0;
						ActivityUserDoorbellMedia.this.stalled = true;
						
	   		            message = new Message();   
	                    message.what = 3;
	                    message.arg1 = 0;
	   					ActivityUserDoorbellMedia.this.uiHandler.sendMessage(message);   					
					}
					ActivityUserDoorbellMedia.this.stallCounter = 0;
				} else {
					// Example: volumeLevel 30 gives 3300 passes, at least 33 s at 10 ms each.
					timeTicks = ActivityUserDoorbellMedia.this.volumeLevel * 110;
					if (ActivityUserDoorbellMedia.this.stallCounter > timeTicks) {
						
						if (ActivityUserDoorbellMedia.this.stalled == false) {
							ActivityUserDoorbellMedia.this.stallTicks = 0;
							ActivityUserDoorbellMedia.this.stalled = true;
							
		   		            message = new Message();   
		                    message.what = 3;
		                    message.arg1 = 0;
		   					ActivityUserDoorbellMedia.this.uiHandler.sendMessage(message);   					
						}
					} else {
						++ActivityUserDoorbellMedia.this.stallCounter;
					}
				}
				if (ActivityUserDoorbellMedia.this.stalled) {
					++ActivityUserDoorbellMedia.this.stallTicks;
					// 450 passes is at least 4.5 s with the view hidden.
					if (ActivityUserDoorbellMedia.this.stallTicks > 450) {
						if (ActivityUserDoorbellMedia.this.rtspPlayer != null) {
							ActivityUserDoorbellMedia.this.stopVideoStream();
						}
					}
				}				
	        }
		}
	};
	
	/**
	 * Waits timeoutMillis. If connectedFlag is still unset, shows the timed spinner and polls
	 * every 10 ms until the flag, stopRequested or an interrupt ends the wait, then dismisses the
	 * spinner. If the spinner's own timer runs out first, the timeout alert appears.
	 */
	Runnable timeoutRunnable = new Runnable() {
		public void run() {
			if (ActivityUserDoorbellMedia.this.stopRequested) {
				return;
			}
			if (ActivityUserDoorbellMedia.this.connectedFlag == true) {
				return;
			}
			
			try {
				Thread.sleep(ActivityUserDoorbellMedia.this.timeoutMillis);
			} catch (Exception e) {
				// ignore
			}
			if (ActivityUserDoorbellMedia.this.stopRequested) {
				return;
			}
			if (ActivityUserDoorbellMedia.this.connectedFlag == true) {
				return;
			}
			
			ActivityUserDoorbellMedia.this.uiHandler.sendEmptyMessage(5);
			while (!Thread.interrupted() && (ActivityUserDoorbellMedia.this.stopRequested == false) && (ActivityUserDoorbellMedia.this.connectedFlag == false)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// ignore
				}
			}
			ActivityUserDoorbellMedia.this.uiHandler.sendEmptyMessage(6);
		}
	};

}
