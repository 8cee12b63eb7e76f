/*
 * Shows one camera's live RTSP stream with pan-tilt buttons for the device record passed in the
 * intent. onResume connects through NetClient, and connectListener refreshes the device and starts
 * a worker thread running streamRunnable, a state machine on the shared volatile streamState,
 * which largeDataListener also moves as device replies arrive. A start reply registers relay task
 * 51501, and messageHandler message 4 runs startPlayback on the UI thread, which attaches the
 * renderer and opens the URL built in connectRunnable. When mediaMode is above 0 the player reads
 * from a TcpBridge on local port 5999, whose bytes are relayed to and from task 51501. Exits go
 * through S_SENDSTOP, so the worker stops the player, sends a stop command and finishes, while
 * onPause tears everything down.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.Native.FFRTSP;
import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HashedKeyLookup;
import com.box.satrizon.iotshomeplus.utility.TcpBridge;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.DisplayUtils;
import app.util.NetworkUtils;
import app.util.NumericCodec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fields are written from the UI thread, the worker thread and NetClient callbacks, but only
 * streamState and retryCount are volatile.
 */
@SuppressLint("Wakelock")
public class ActivityUserOnvifCamMedia extends Activity {
	// Only updates whose header port is listed here are handled
	public static final short[] HANDLED_PORTS = {19};

	/**
	 * Stop entry state of streamRunnable: it stops the player and moves to 5, which sends the stop
	 * command, then to 6, which ends the worker and finishes or shows the failure alert.
	 */
	private static final int S_SENDSTOP = 4;
	
	/**
	 * Session data from the intent, replaced by the node given to onConnectComplete; its timestamp
	 * is how onConnectFail and command 126 recognise the current connection.
	 */
	GuardedConnection.SessionData nodeInfo;
	/**
	 * Connection type from the intent. With 0, onStart, onResume and onPause return early and no
	 * connection is made. Types 1, 2 and 3 pick which node list holds device records, and type 2
	 * also gets a 35 s timeout and 60 retry ticks.
	 */
	private int kind;
	/**
	 * Starts at -1, which differs from every orientation value, so the first
	 * onConfigurationChanged always relays out the screen.
	 */
	private int lastOrientation = -1;
	
	/**
	 * Set true by the first onResume. A second onResume with it still set finishes with -77;
	 * onActivityResult clears it so returning from settings reconnects instead.
	 */
	private boolean wasResumed;
	/**
	 * Set by state 2; once set, a later start reply from the device goes straight to state 0
	 * instead of repeating state 2.
	 */
	private boolean videoStarted;
	/**
	 * Read from bit 0 of the hash lookup in onCreate; when set, updateLayout hides the pan-tilt
	 * pads.
	 */
	private boolean ptzHidden;
	
	/**
	 * Snapshot of device taken after every reload; incoming updates are matched against it and
	 * compared with it to see whether anything changed.
	 */
	DeviceRecord deviceCopy;
	DeviceRecord device;
	private Receive_Foreground foregroundReceiver;
	
	TextView deviceNameText;
	LinearLayout mediaContainer;
	LinearLayout directionLayout;
	LinearLayout dirUpLayout;
	LinearLayout dirDownLayout;
	LinearLayout dirLeftLayout;
	LinearLayout dirRightLayout;
	LinearLayout dirLeftUpLayout;
	LinearLayout dirLeftDownLayout;
	LinearLayout dirRightUpLayout;
	LinearLayout dirRightDownLayout;
	LinearLayout directionLandLayout;
	LinearLayout dirUpLandLayout;
	LinearLayout dirDownLandLayout;
	LinearLayout dirLeftLandLayout;
	LinearLayout dirRightLandLayout;
	LinearLayout dirLeftUpLandLayout;
	LinearLayout dirLeftDownLandLayout;
	LinearLayout dirRightUpLandLayout;
	LinearLayout dirRightDownLandLayout;
	
	RelativeLayout titleLayout;
	RelativeLayout mediaFrameLayout;
	RelativeLayout mediaMarginLayout;
	LinearLayout bottomToolLayout;
	
	private int mediaMode; //0:direct, >0:through the local port 5999
	/**
	 * Value of the FORCEMODE extra; 2 makes onResume call connect with an extra trailing argument
	 * 1.
	 */
	private int forceMode;
	private FFGLRender glRender;
	private FFRTSP rtspPlayer;
	/**
	 * Worker state: 0 idle, 1 heartbeat, 2 start playback, 3 play request, 4 stop player, 5 send
	 * stop, 6 end.
	 */
	private volatile int streamState;
	/**
	 * Pacing counter for states 1 and 3: a message goes out when it is 0, then it counts up each
	 * tick until it passes the attempt limit and drops back to 0.
	 */
	private volatile int retryCount;
	/**
	 * Set once the user leaves; it blocks relaying in onLargeDataRecv and makes state 0 move on to
	 * S_SENDSTOP.
	 */
	private boolean userExiting;
	/**
	 * Exit flag of the worker loop; it must be false before a new worker starts or that worker
	 * quits at once.
	 */
	private boolean stopRequested;
	/**
	 * Set by state 6 before finish so that onPause does not send a second stop command.
	 */
	private boolean finishing;
	/**
	 * Set when relay data fails. A start reply then goes to the stop sequence, state 6 shows the
	 * failure alert instead of finishing, and back press leaves at once.
	 */
	private boolean connectFailed;
	
	private DialogManager progressDialog;
	private String screenshotPath;
	
	private SettingsStore deviceStorage;
	private Thread workerThread;
	/**
	 * Created lazily on port 5999, by the first 262-byte control frame or by startPlayback;
	 * stopping it does not null it, so later calls restart the same object.
	 */
	private TcpBridge localServer;
	/**
	 * Non-null while a ConnectWaiter retry is pending; onConnectFail adds 10000 to the error code
	 * when one exists, so a failure during a retry alerts instead of retrying again.
	 */
	private ConnectWaiter connectRetry;

	/**
	 * Receives command frames in onRecv and relay bytes in onLargeDataRecv; it is also handed to
	 * TcpBridge, so bytes from the local player come back here with method 5999.
	 */
	NetClient.RecvListener largeDataListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int type, int state) {
			// Frames for another connection type are dropped, and types 1 and 3 also need a node.
			if (type != kind) 
				return;
			if (type == 1 && node == null)
				return;
			if (type == 3 && node == null)
				return;

			// Only frames whose second byte is 0 are handled; the third byte selects the command.
			if (data[1] != 0) {
				return;
			}

			if (data[2] == 28 || data[2] == 66) {
				NetMessage message = new NetMessage(data);
				NetMessage.ExtendedInfo2 exInfo2 = new NetMessage.ExtendedInfo2();
				exInfo2.fromBytes(message.buffer);

				// Updates for other devices are dropped by sequence, macAddress and kind. With no
				// snapshot this check is skipped, but so is the reload below.
				if (deviceCopy != null &&
						(exInfo2.header.sessionId != deviceCopy.sequence ||
						exInfo2.header.timestamp != deviceCopy.macAddress ||
						exInfo2.header.flags != deviceCopy.kind))
					return;
				
				boolean handled = false;
				for (int i = 0; i < HANDLED_PORTS.length; i++) {
					if (exInfo2.header.port == HANDLED_PORTS[i]) {
						handled = true;
						break;
					}
				}

				if (!handled)
					return;

				// The update is decoded into a fresh record; the device is reloaded only when
				// matchesByCode returns false against the snapshot, so a repeated identical update
				// does not relabel the screen.
				DeviceRecord event = new DeviceRecord((short) 0);
				event.loadFromExtendedInfo(exInfo2);
				if (deviceCopy != null && event.matchesByCode(deviceCopy, exInfo2.header.port) == false) {
					device.loadFromExtendedInfo(exInfo2);
					deviceCopy = device.copy();
					updateDeviceName();
				}
			}
			else if (data[2] == 118) {
				NetMessage message = new NetMessage(data);
				NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
				flagBlock.fromBytes(message.buffer);
				
				// Command 118 with flag 0 for this device's sequence and macAddress stops the worker.
				// It then offers only the cancel-and-exit button, with connect-fail text 4.
				if (flagBlock.flag != 0) {
					return;
				}
				
				if (device.sequence != flagBlock.header.sessionId ||
					device.macAddress != flagBlock.header.timestamp) {
					return;
				}
				
				progressDialog.dismiss();
				stopRequested = true;
				if (workerThread != null && workerThread.isAlive())
					workerThread.interrupt();
				
				progressDialog.setPositiveListener(retryDialogListener);
				progressDialog.setNegativeListener(null);
				progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
				return;
			}
			else if (data[2] == 123) {
				// Command 123 counts only while a live worker is in heartbeat state 1; it moves to
				// play request state 3 with retryCount 0, so the request goes out on the next
				// tick.
				if (workerThread == null || !workerThread.isAlive() || streamState != 1)
					return;
				streamState = 3;
				retryCount = 0;
			}
			else if (data[2] == 105) {
				NetMessage message = new NetMessage(data);
				NetMessage.LargeRecord packet = new NetMessage.LargeRecord();
				packet.fromBytes(message.buffer);
				return;
			}
			else if (data[2] == 126) {
				// Command 126 applies only to type 2 connections, with minor 1 and an id equal to
				// the current node's timestamp; it then stops the worker and alerts like command
				// 118.
				if (kind != 2)
					return;
				
				NetMessage message = new NetMessage(data);
				NetMessage.LargeRecord header = new NetMessage.LargeRecord();
				header.fromBytes(message.buffer);
				
				if (header.minor != 1)
					return;

				if (header.id != nodeInfo.timestamp)
					return;

				progressDialog.dismiss();
				stopRequested = true;
				if (workerThread != null && workerThread.isAlive())
					workerThread.interrupt();

				progressDialog.setPositiveListener(retryDialogListener);
				progressDialog.setNegativeListener(null);
				progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));				
				return;
			}
			else if (data[2] == 97) {
				// Command 97 answers a play or stop request. Minor 0 means failure; otherwise the
				// payload's kind 6 with status 1 means the stream is in use, kind 6 with any other
				// status starts it, and kind 7 is only logged.
				NetMessage message = new NetMessage(data);
				NetMessage.LargeRecord header = new NetMessage.LargeRecord();
				header.fromBytes(message.buffer);

				NetMessage.BytePair packet = new NetMessage.BytePair();
				packet.readFrom(header.payload, 0);

				if (header.minor == 0) {
					progressDialog.setPositiveListener(exitDialogListener);
					progressDialog.setNegativeListener(null);
					progressDialog.showAlert(true, getString(R.string.dialog_title_message),getString(R.string.act_user_doorbell_media_mediaConnFail));
					return;
				}
				else {
					if (packet.kind == 6) {
						if(packet.status == 1) {
							progressDialog.setPositiveListener(exitDialogListener);
							progressDialog.setNegativeListener(null);
							progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnUsed));
							return;
						}
						
						AppLogger.logInfo("ActivityUserOnvifCamMedia", "Start Video");
						// If relay data has already failed, the start is turned into the stop
						// sequence instead.
						if(connectFailed == true) {
							streamState = S_SENDSTOP;
						} else {
							// Relay task 51501 is registered before the reply that is sent over
							// it; mode 2 replies with Counters and subtype 24, mode 1 with the
							// device ids and host and subtype 40, and mode 0 sends nothing.
							requestStream();
							NetMessage responseMessage = new NetMessage();
							responseMessage.flags2 = 104;
							
							if (mediaMode == 2) {
								NetMessage.Counters responseData = new NetMessage.Counters();
								responseData.first = deviceStorage.getIdentifyId();
								responseData.second = device.sequence;
								responseData.third = device.macAddress;
								
								responseMessage.buffer = responseData.toBytes();
								responseMessage.subtype = 24;
								
								byte[] sendData = responseMessage.toBytes();
								NetClient.getInstance().sendTaskData(51501, sendData);
							} else if (mediaMode == 1) {
								NetMessage.LongPairBlock responseData = new NetMessage.LongPairBlock();
								responseData.firstId = device.sequence;
								responseData.secondId = device.macAddress;
								
								byte[] headerTopic = device.cameraInfo.rtspHost.getBytes();
								// copyOf pads with zero bytes or truncates to exactly 24; a
								// 12-byte host gets 12 zero bytes appended.
								responseData.payload = Arrays.copyOf(headerTopic, 24);
								
								responseMessage.buffer = responseData.toBytes();
								responseMessage.subtype = 40;

								byte[] sendData = responseMessage.toBytes();
								NetClient.getInstance().sendTaskData(51501, sendData);
							}
							// The first start goes through state 2, which sets videoStarted and
							// triggers playback; later start replies go straight to idle state 0.
							if (videoStarted == false) {
								streamState = 2;
							}
							else {
								streamState = 0;
							}
						}						
					} else if (packet.kind == 7) {
						AppLogger.logInfo("ActivityUserOnvifCamMedia", "Stop Video");
						return;
					} else {
						return;
					}
				}
				// Only the start path reaches here; every other branch has already returned.
				retryCount = 0;
			}
		}
		
		@Override
		public void onLargeDataRecv(String id, int method, byte[] data) {
			if (userExiting)
				return;

			if (method == 51501) {
				// A 262-byte frame starting 36, 0, 105 is a control frame, not stream data. It
				// creates the bridge if needed, and in mode 1 posts message 4 to start playback;
				// mode 2 playback is posted by state 2 instead.
				if (data.length == 262 && data[0] == 36 && data[1] == 0 && data[2] == 105) {
					if (mediaMode > 0 && localServer == null) {
						localServer = new TcpBridge(5999);
						localServer.setDataListener(largeDataListener);
					}

					if (mediaMode == 1) {
						messageHandler.sendEmptyMessage(4);
					}
				} else {
					// All other network bytes go to the local player through the bridge and are
					// dropped if no bridge exists yet.
					if (localServer != null)
						localServer.send(data);
				}
			} else if (method == 5999) {
				// Bytes from the local player are forwarded unchanged to the network relay task.
				NetClient.getInstance().sendTaskData(51501, data);
			}
		}
	};
	
	/**
	 * Removes relay task 51501 and stops the bridge; in mode 0 there is neither, so nothing
	 * happens.
	 */
	private void stopLocalServer() {
		NetClient service = NetClient.getInstance();
		
		//Stop Media
		if (mediaMode > 0) {
			service.removeTask(51501);

			if (localServer != null)
				localServer.stop();
		}		
	}
	
	/**
	 * Builds a pan-tilt block addressed by the device's sequence, macAddress, kind and
	 * deviceTypeCode, with action 1 and speed 1. The touch listener sends codes 1 to 8 on press,
	 * and the click listener sends 16 when the press ends.
	 */
	private void sendPtzCommand(byte direction) {
		NetMessage message = new NetMessage();
		message.flags2 = -80;
		
		NetMessage.PtzBlock ptzData = new NetMessage.PtzBlock();
		
		ptzData.header.sessionId = device.sequence;
		ptzData.header.timestamp = device.macAddress;
		ptzData.header.flags = device.kind;
		ptzData.header.port = device.deviceTypeCode;
		
		ptzData.action = 1;
		ptzData.direction = direction;
		ptzData.speed = 1;
		
		message.buffer = ptzData.toBytes();
		message.subtype = 25;
		
		byte[] sendData = message.toBytes();
		// Sent on the main connection, not over relay task 51501.
		NetClient.getInstance().sendData(sendData);
	}
	
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int type) {
			if (node == null) return;
			// A success clears the pending retry, so the next failure starts a fresh retry instead
			// of alerting at once.
			connectRetry = null;
			progressDialog.dismiss();
			
			nodeInfo = node;
			kind = type;
			
			ArrayList<DeviceRecord> deviceList = null;
			if (type == 1) {
				deviceList = nodeInfo.lineItems;
			} else if (type == 3) {
				deviceList = nodeInfo.frames;
			} else if (type == 2) {
				deviceList = nodeInfo.history;
			}

			// The device is refreshed from the node's list by sequence, macAddress and kind. Type 1
			// uses lineItems, 3 uses frames and 2 uses history. With no match, the intent's copy
			// stays.
			if (deviceList != null) {
				for (DeviceRecord record : deviceList) {
					if ((record.sequence == device.sequence &&
							record.macAddress == device.macAddress &&
							record.kind == device.kind)) {
						device.assign(record);
						deviceCopy = device.copy();
						updateDeviceName();
						break;
					}
				}
			}
			
			// Streaming continues only in service state 2 or 3; otherwise the worker is stopped
			// and an error-mode alert offers exit.
			int status = NetClient.getInstance().getServiceState();
			if (status != 2 && status != 3) {
				stopRequested = true;
				if (workerThread != null && workerThread.isAlive())
					workerThread.interrupt();

				progressDialog.setPositiveListener(retryDialogListener);
				progressDialog.setNegativeListener(null);
				progressDialog.showAlert(true, getString(R.string.dialog_title_message),  getString(R.string.dialog_content_errormode));
				return;
			}
			// A type 2 connection to a node that is not dirty starts in heartbeat state 1 and
			// waits for command 123; otherwise the state set in onCreate or onResume stays,
			// normally 3.
			if (kind == 2 && nodeInfo.dirty == false) {
				streamState = 1;
			}

			sendCloseNode();
						
			// A worker from an earlier connection is interrupted and waited on until it has
			// exited, so two workers never drive streamState at once.
			if (workerThread != null && workerThread.isAlive()) {
				workerThread.interrupt();
				stopRequested = true;

				while (workerThread.isAlive()) {
				}
			}

			workerThread = null;
			// Cleared only after the old worker is gone, or the new worker would exit on its first
			// check.
			stopRequested = false;
			retryCount = 0;
			workerThread = new Thread(streamRunnable);
			workerThread.start();

			// The screen wake lock is held while streaming and released in onPause.
			setWakeLock(true);
		}

		@Override
		public void onConnectFail(int error, GuardedConnection.SessionData handle, int kind) {
			if (handle == null) return;
			
			if (handle.timestamp != nodeInfo.timestamp || ActivityUserOnvifCamMedia.this.kind != kind) {
				return; //不是現在的連線
			}
			
			// A failure on the current connection stops the worker, the relay and the player
			// before any retry.
			stopRequested = true;
			if (workerThread != null && workerThread.isAlive())
				workerThread.interrupt();
			
			stopLocalServer();
			
			if (rtspPlayer != null) {
				if (rtspPlayer.isStart()) {
					rtspPlayer.stop();
				}
			}
			rtspPlayer = null;
			
			// First failure with error 3 and no waiter: errorCode stays 3 and a ConnectWaiter
			// retries. A failure while a waiter exists becomes 10003, which alerts with the text
			// for 3.
			int errorCode = error;
			if (connectRetry != null)
				errorCode += 10000;
			if (errorCode >= 10000) {
				progressDialog.dismiss();
				progressDialog.setPositiveListener(retryDialogListener);
				progressDialog.setNegativeListener(null);
				progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), errorCode - 10000));
				return;
			}

			// While a waiter is still running, further failures are ignored.
			if (connectRetry != null && connectRetry.isRunning()) {
				return;
			}

			if (!progressDialog.isProgressShowing()) {
				progressDialog.showSpinner();
			}

			connectRetry = new ConnectWaiter(ActivityUserOnvifCamMedia.this, errorCode, nodeInfo, ActivityUserOnvifCamMedia.this.kind, new long[]{
					device.macAddress
			}, largeDataListener, connectListener);
			connectRetry.start();
		}

		@Override
		public void onLargeDataFail(String id, int error) {
			// A negative relay error stops the player and enters the stop sequence, with
			// connectFailed set so state 6 shows the failure alert rather than finishing; other
			// errors are ignored.
			if (error < 0) {
				stopStream();
				streamState = S_SENDSTOP;
				retryCount = 0;
				connectFailed = true;
				
				return;
			}
		}
	};
	
	/**
	 * Handles the title icons and the end of a pad press; the press itself is handled by
	 * directionTouchListener.
	 */
	View.OnClickListener directionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			
			switch (id) {
				case R.id.imgBack_user_wificam_config:
					ActivityUserOnvifCamMedia.this.onBackPressed();
					break;
				case R.id.imgHome_user_wificam_config:
					ActivityUserOnvifCamMedia.this.exitWithCancel();
					break;
				case R.id.imgSetup_user_wificam_config:
					// Opens settings with request 41; onActivityResult takes the edited device
					// back and clears wasResumed so the following onResume reconnects.
					Intent intent = new Intent(ActivityUserOnvifCamMedia.this, ActivityUserOnvifCamSetting.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", nodeInfo);
					intent.putExtra("KIND", kind);
					ActivityUserOnvifCamMedia.this.startActivityForResult(intent, 41);
					break;
				case R.id.llayoutDirCD_user_wificam_config:
				case R.id.llayoutDirCU_user_wificam_config:
				case R.id.llayoutDirLC_user_wificam_config:
				case R.id.llayoutDirRC_user_wificam_config:
				case R.id.llayoutDirLU_user_wificam_config:
				case R.id.llayoutDirLD_user_wificam_config:
				case R.id.llayoutDirRU_user_wificam_config:
				case R.id.llayoutDirRD_user_wificam_config:
				case R.id.llayoutDirCDLand_user_wificam_config:
				case R.id.llayoutDirCULand_user_wificam_config:
				case R.id.llayoutDirLCLand_user_wificam_config:
				case R.id.llayoutDirRCLand_user_wificam_config:
				case R.id.llayoutDirLULand_user_wificam_config:
				case R.id.llayoutDirLDLand_user_wificam_config:
				case R.id.llayoutDirRULand_user_wificam_config:
				case R.id.llayoutDirRDLand_user_wificam_config:
					sendPtzCommand((byte) 16);
					directionLayout.setBackgroundResource(R.drawable.img_ptz_direction_button);
					directionLandLayout.setBackgroundResource(R.drawable.img_ptz_direction_button);
					break;
			}
		}
	};

	@SuppressLint("ClickableViewAccessibility")
	View.OnTouchListener directionTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int id = view.getId();
			
			// Masking with 0xff strips the pointer index bits, so only a press starts a move.
			// Returning false lets the click listener still see the release. Diagonal codes leave
			// the pad background unchanged.
			if ((event.getAction()&0xff) != MotionEvent.ACTION_DOWN)
				return false;
			
			switch (id) {
				case R.id.llayoutDirCD_user_wificam_config:
				case R.id.llayoutDirCDLand_user_wificam_config:
					sendPtzCommand((byte) 2);
					directionLayout.setBackgroundResource(R.drawable.img_ptz_direction_button_down);
					directionLandLayout.setBackgroundResource(R.drawable.img_ptz_direction_button_down);
					break;
				case R.id.llayoutDirCU_user_wificam_config:
				case R.id.llayoutDirCULand_user_wificam_config:
					sendPtzCommand((byte) 1);
					directionLayout.setBackgroundResource(R.drawable.img_ptz_direction_button_up);
					directionLandLayout.setBackgroundResource(R.drawable.img_ptz_direction_button_up);
					break;
				case R.id.llayoutDirLC_user_wificam_config:
				case R.id.llayoutDirLCLand_user_wificam_config:
					sendPtzCommand((byte) 3);
					directionLayout.setBackgroundResource(R.drawable.img_ptz_direction_button_left);
					directionLandLayout.setBackgroundResource(R.drawable.img_ptz_direction_button_left);
					break;
				case R.id.llayoutDirRC_user_wificam_config:
				case R.id.llayoutDirRCLand_user_wificam_config:
					sendPtzCommand((byte) 4);
					directionLayout.setBackgroundResource(R.drawable.img_ptz_direction_button_right);
					directionLandLayout.setBackgroundResource(R.drawable.img_ptz_direction_button_right);
					break;
				case R.id.llayoutDirLU_user_wificam_config:
				case R.id.llayoutDirLULand_user_wificam_config:
					sendPtzCommand((byte) 6);
					break;
				case R.id.llayoutDirLD_user_wificam_config:
				case R.id.llayoutDirLDLand_user_wificam_config:
					sendPtzCommand((byte) 8);
					break;
				case R.id.llayoutDirRU_user_wificam_config:
				case R.id.llayoutDirRULand_user_wificam_config:
					sendPtzCommand((byte) 5);
					break;
				case R.id.llayoutDirRD_user_wificam_config:
				case R.id.llayoutDirRDLand_user_wificam_config:
					sendPtzCommand((byte) 7);
					break;
			}
			
			return false;
		}
	};
	
	DialogInterface.OnClickListener retryDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Offers no retry: the button leaves the screen with result -77 through
			// exitWithCancel.
			exitWithCancel();
		}
	};
	DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Finishes without setResult, so the caller gets the default canceled result.
			userExiting = true;
			stopStream();
			stopRequested = true;
			if (workerThread != null && workerThread.isAlive())
				workerThread.interrupt();
			finish();
			return;
		}
	};
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		@Override
		public void onTimeout() {
			// Replaces the spinner with a timeout alert whose only button exits with -77.
			progressDialog.dismiss();//Close Connecting Dialog

			progressDialog.setPositiveListener(retryDialogListener);
			progressDialog.setNeutralListener(null);
			progressDialog.setNegativeListener(null);
			progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};
		
	FFGLRender.OnRenderStatusListener renderStatusListener = new FFGLRender.OnRenderStatusListener() {
		@Override
		public void onStart() {	
		}

		@Override
		public void onCaptureFinish(Bitmap image) {
			if (image == null)
				return;

			// The screenshot goes to a fixed folder on external storage, and the first unused
			// index is taken: if _0 and _1 exist, _2.png is written.
			String imageFolder = Environment.getExternalStorageDirectory().getPath() + File.separator + "IOT490" + File.separator + "ScreenShot";
			File folder = new File(imageFolder);
			folder.mkdirs();

			int count = 0;
			String fileName = "IOT490" + "ScreenShot" + "_" + Integer.toString(count);

			while (NetworkUtils.fileExists(imageFolder + File.separator + fileName + ".png")) {
				++count;

				fileName = "IOT490" + "ScreenShot" + "_" + Integer.toString(count);
			}
			fileName += ".png";


			File imageFile = new File(imageFolder, fileName);

			try {
				FileOutputStream outStream = new FileOutputStream(imageFile);

				// PNG is lossless, so the quality value 90 does not change the output.
				image.compress(Bitmap.CompressFormat.PNG, 90, outStream);
				outStream.flush();
				outStream.close();

				screenshotPath = imageFile.getPath();
				{
					// Posted to messageHandler so that the toast is shown on the main thread that
					// created the handler.
					messageHandler.sendEmptyMessage(1);
				}
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onExceptionFinish(int exception) {
			// On a render exception, the bridge is asked to accept a new local connection on 5999.
			if (localServer != null)
				localServer.requestAccept();
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					/* Screenshot Saved */
					Toast.makeText(getApplicationContext(), "Screenshot Save in" + screenshotPath, Toast.LENGTH_SHORT).show();
					break;

				case 2:
					Toast.makeText(getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
					/* Video Connect Fail */
					if (glRender != null) {
						glRender.setBlackScreen();
						glRender.requestFresh();
					}
					break;

				case 3:
					/* Connect Success/Fail */
					if (msg.arg1 > 0) {
						mediaContainer.setVisibility(View.VISIBLE);
					} else {
						mediaContainer.setVisibility(View.INVISIBLE);
					}
					break;

				case 4:
					startPlayback();
					break;

				case 5:
					progressDialog.setTimeoutListener(timeoutListener);
					if (kind == 2){
						progressDialog.startTimeout(35000L);
					} else {
						progressDialog.startTimeout(20000L);
					}
					break;

				case 6:
					progressDialog.dismiss();
					break;
					
				case 7:
					progressDialog.setPositiveListener(exitDialogListener);
					progressDialog.setNegativeListener(null);
					progressDialog.showAlert(true, getString(R.string.dialog_title_message),getString(R.string.act_user_doorbell_media_mediaConnFail));
					break;

				default:
					break;
			}
		}
	};

	Runnable streamRunnable = new Runnable() {
		@Override
		public void run() {
			// Ticks every 50 ms, shortened to 20 ms once the stop sequence begins.
			long sleepMs = 50;
			int maxAttempts = 25;
			if (kind == 2)
				maxAttempts = 60;

			while (true) {
				if (Thread.interrupted() || stopRequested) {
					break;
				}

				switch (streamState) {
					case 0:
						// Idle state; its only way out is the user leaving.
						if (userExiting) {
							streamState = S_SENDSTOP;
							retryCount = 0;
						}
						break;

					case 1:
						// With maxAttempts 25, a heartbeat goes out at tick 0, ticks 1 to 25 count
						// up to 26, tick 26 resets to 0, and tick 27 sends again: about every 1.35
						// s, or every 3.1 s for type 2 with 60.
						if (retryCount > 0) {
							if (retryCount > maxAttempts) {
								retryCount = 0;
								break;
							}

							++retryCount;
							break;
						}
						++retryCount;

						sendNodeHeartbeat(nodeInfo);

						AppLogger.logInfo("ActivityUserOnvifCamMedia", "server connect-to-box mac:" + nodeInfo.timestamp);
						break;

					case 2:
						NetMessage sendMessage = new NetMessage();
						sendMessage.flags2 = 104;
						
						if (mediaMode == 2) {
							NetMessage.Counters sendData = new NetMessage.Counters();
							sendData.first = deviceStorage.getIdentifyId();
							sendData.second = device.sequence;
							sendData.third = device.macAddress;
							
							sendMessage.buffer = sendData.toBytes();
							sendMessage.subtype = 24;
						}
						else if (mediaMode == 1) {
							NetMessage.LongPairBlock sendData = new NetMessage.LongPairBlock();
							sendData.firstId = device.sequence;
							sendData.secondId = device.macAddress;
						}

						// Marks playback as started. Modes 0 and 2 start it here; mode 1 waits for
						// the 262-byte control frame in onLargeDataRecv.
						streamState = 0;
						retryCount = 0;
						videoStarted = true;

						if (mediaMode != 1) {
							messageHandler.sendEmptyMessage(4);
						}
						break;

					case 3:
						// Same pacing as state 1, but it sends the play request: kind 6, the local
						// IP padded to 24 bytes, and tail 1 for mode 0, 2 for mode 1 and 0 for
						// mode 2. A start reply with command 97 then moves the state on.
						if (retryCount > 0) {
							if (retryCount > maxAttempts) {
								retryCount = 0;
								break;
							}

							++retryCount;
							break;
						}
						++retryCount;
						
						NetMessage playMessage = new NetMessage();
						playMessage.flags2 = 96;
						
						NetMessage.KeyedBlock playData= new NetMessage.KeyedBlock();
						
						playData.header.sessionId = device.sequence;
						playData.header.timestamp = device.macAddress;
						playData.header.flags = device.kind;
						playData.header.port = device.deviceTypeCode;
						
						playData.kind = 6;
						playData.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserOnvifCamMedia.this).getBytes(), 24);
						if (mediaMode == 0) {
							playData.tail = 1;
						} else if (mediaMode == 1) {
							playData.tail = 2;
						} else {
							playData.tail = 0;
						}						
						
						playMessage.buffer = playData.toBytes();
						playMessage.subtype = 45;
						
						byte[] cmd = playMessage.toBytes();
						NetClient.getInstance().sendData(cmd);
						
						break;

					case S_SENDSTOP:
						AppLogger.logInfo("ActivityUserOnvifCamMedia", "S_SENDSTOP");
						// Stops the bridge and player first, so no stream data is in flight when
						// the stop command goes out.
						stopStream();

						streamState = 5;
						retryCount = 0;
						sleepMs = 20;
						break;

					case 5:
						// Sends the stop request once, kind 7 with the same layout as the play
						// request, then moves to state 6.
						NetMessage stopMessage = new NetMessage();
						stopMessage.flags2 = 96;
						
						NetMessage.KeyedBlock stopData= new NetMessage.KeyedBlock();
						
						stopData.header.sessionId = device.sequence;
						stopData.header.timestamp = device.macAddress;
						stopData.header.flags = device.kind;
						stopData.header.port = device.deviceTypeCode;
						
						stopData.kind = 7;
						stopData.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserOnvifCamMedia.this).getBytes(), 24);
						
						if (mediaMode == 0) {
							stopData.tail = 1;
						} else if (mediaMode == 1) {
							stopData.tail = 2;
						} else {
							stopData.tail = 0;
						}						
						
						stopMessage.buffer = stopData.toBytes();
						stopMessage.subtype = 45;
						
						byte[] stopCmd = stopMessage.toBytes();
						NetClient.getInstance().sendData(stopCmd);
						streamState = 6;
						AppLogger.logInfo("ActivityUserOnvifCamMedia", "S_SENDSTOPVIDEO");
						break;

					case 6:
						// Ends the worker. After a relay failure it posts the failure alert;
						// otherwise it sets finishing and closes the screen, so onPause skips its
						// own stop command.
						streamState = 0;
						retryCount = 0;
						stopRequested = true;
						progressDialog.dismiss();//Close Connecting Dialog
						
						if (connectFailed) {
							messageHandler.sendEmptyMessage(7); //連線中取消
							stopRequested = true;
						} else {
							finishing = true;
							finish();//結束
						}
						
						AppLogger.logInfo("ActivityUserOnvifCamMedia", "S_STOPLOCAL");
						break;
				}

				// Checked before sleeping so a stop set during this tick exits without one more
				// delay.
				if (stopRequested) {
					break;
				}

				// A caught interrupt clears the thread's interrupt flag, so the loop ends through
				// stopRequested; every caller that interrupts the worker also sets that flag.
				try {
					Thread.sleep(sleepMs);
				}
				catch (InterruptedException ignored) {
				}
				
			}
		}
	};
	
	Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {//播放
			byte crc = 0;		
			
			// The stream starts only when rtspHost and rtspPath are set and every bit of
			// rankByte is also set in tierByte. rankByte 0x05 with tierByte 0x07 passes; with 0x04
			// it fails, since 0x04 ^ 0x05 = 0x01.
			crc = (byte)(device.cameraInfo.rankByte & device.cameraInfo.tierByte);
			
			if (device.cameraInfo.rtspHost.equals("") || device.cameraInfo.rtspPath.equals("") || (crc ^ device.cameraInfo.rankByte) != 0) {
				// A missing host or path, or a failed rank check, shows the failure toast and
				// black screen without starting the player.
				messageHandler.sendEmptyMessage(2);
				return;
			}
			
			String hostName;
			// rtspPort 0 means the standard RTSP port 554.
			if (device.cameraInfo.rtspPort == 0) {
				hostName = device.cameraInfo.rtspHost + ":554";
			} else {
				hostName = device.cameraInfo.rtspHost + ":" + Short.toString(device.cameraInfo.rtspPort);
			}
			
			if (mediaMode > 0) {
				hostName = "127.0.0.1:5999";
			}

			String filePath = device.cameraInfo.iconText;
			
			if (filePath.equals(""))
				filePath = device.cameraInfo.rtspPath;
			String rtspPath;
			if (device.cameraInfo.nameText.equals("") || device.cameraInfo.prefixText.equals("")) {
				rtspPath = "rtsp://" + hostName + "/" + filePath;
			} else {
				rtspPath = "rtsp://" + device.cameraInfo.nameText + ":" + device.cameraInfo.prefixText + "@" + hostName + "/" + filePath;
			}

			if (mediaMode > 0) {
				if (rtspPlayer.start(rtspPath, "8000000") == false) {
					messageHandler.sendEmptyMessage(2);
				}
			}
			else {
				if (rtspPlayer.start(rtspPath, "4000000") == false) {
					messageHandler.sendEmptyMessage(2);
				}
			}
		}
	};
	
	private boolean isPortrait() {
		// Portrait only when width is less than height, so a square display counts as landscape.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		if ( dm.widthPixels < dm.heightPixels ) { //竖屏
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Codes of -77 or below from a child screen are passed up and this screen finishes, so an
        // exit from settings closes this screen too.
        if (resultCode <= -77) {
        	finishWithResult(resultCode, true);
        	return;
        }
        
        wasResumed = false;
        
        // Settings returned an edited device; it replaces the current one and a new snapshot is
        // taken.
        if (requestCode == 41 && data != null && resultCode == RESULT_OK) {
        	Bundle bundle = data.getExtras();
            device = (DeviceRecord)bundle.getSerializable("DEVICE");
            deviceCopy = device.copy();
        }
    }
	
	private void updateDeviceName() {
		String rootName = device.label;
		deviceNameText.setText(rootName);
	}
	
	/**
	 * Portrait shows the title, toolbar and margins with the media frame at weight 0.7; landscape
	 * hides them and stretches the frame, pulling its margins out by 10 px. Returns early if the
	 * frame has no linear layout params.
	 */
	private void updateLayout() {
		LinearLayout.LayoutParams linearParams;
		
		if (isPortrait()) { //竖屏
			if (ptzHidden) {
				directionLayout.setVisibility(View.GONE);						
			}
			directionLandLayout.setVisibility(View.GONE);
			deviceNameText.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.VISIBLE);
			mediaMarginLayout.setVisibility(View.VISIBLE);
			bottomToolLayout.setVisibility(View.VISIBLE);
			mediaFrameLayout.setBackgroundResource(R.drawable.img_doorbell_media_screen);
			linearParams = (LinearLayout.LayoutParams)mediaFrameLayout.getLayoutParams();
			if (linearParams == null) return;
			linearParams.leftMargin = (int)DisplayUtils.dpToPx(20, getApplicationContext());
			linearParams.rightMargin = (int)DisplayUtils.dpToPx(18, getApplicationContext());
			linearParams.height = 0;
			linearParams.weight = (float)0.7;
		} else {
			deviceNameText.setVisibility(View.GONE);
			titleLayout.setVisibility(View.GONE);
			mediaMarginLayout.setVisibility(View.GONE);
			bottomToolLayout.setVisibility(View.GONE);
			if (ptzHidden) {
				directionLayout.setVisibility(View.GONE);
				directionLandLayout.setVisibility(View.GONE);
			} else {
				directionLandLayout.setVisibility(View.VISIBLE);
			}
			mediaFrameLayout.setBackgroundResource(R.drawable.img_background_black);
			linearParams = (LinearLayout.LayoutParams)mediaFrameLayout.getLayoutParams();
			if (linearParams == null) return;
			linearParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			linearParams.weight = (float)0.0;
			linearParams.setMargins(-10, -10, -10, -10); 
		}
		mediaFrameLayout.setLayoutParams(linearParams);
	}

	@Override
	public void onBackPressed() {
		// With no connection or after a relay failure, back leaves at once; while exiting, a
		// second press does too.
		if (kind == 0 || connectFailed) {
			super.onBackPressed();
			return;
		}
		if (userExiting) {
			super.onBackPressed();
			return;
		}
		
		AppLogger.logInfo("ActivityUserOnvifCamMedia", "onBackPressed");
		
		// While streaming, back only starts the stop sequence; state 6 of the worker then closes
		// the screen.
		userExiting = true;
		streamState = S_SENDSTOP;
		retryCount = 0;
	}
	
	private void exitWithCancel() {
		// Result -77, which onActivityResult here also treats as finish and pass up.
		finishWithResult(-77, true);
		return;
	}
	
	/**
	 * With finishNow false, as onPause uses it, the player and worker stop but the screen stays
	 * open and no result is set.
	 */
	private void finishWithResult(int resultCode, boolean finishNow) {
		if (finishNow) {
			userExiting = true;	
		}
			
		stopStream();
		stopRequested = true;
		if (workerThread != null && workerThread.isAlive())
			workerThread.interrupt();

		if (finishNow) {
			setResult(resultCode);
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Relays out only when the orientation value actually changes.
		if (lastOrientation != newConfig.orientation) {
			updateLayout();
			lastOrientation = newConfig.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_user_onvifcam_media);
		
		retryCount = 0;
		connectFailed = false;
		userExiting = false;
		videoStarted = false;

		forceMode = getIntent().getIntExtra("FORCEMODE", 0);
		nodeInfo = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		if (device != null) {
			deviceCopy = device.copy();
		}
		
		progressDialog = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this, device);		
				
		wasResumed = false; //不在 Resume 狀態
		ptzHidden = false;
		
		// Media mode: type 2 uses 2; type 3 uses 1. Otherwise an SSID starting with SK- uses 0,
		// and an empty subnet or a rtspHost not starting with the subnet text uses 1; else 0.
		HashedKeyLookup hash = new HashedKeyLookup();
		// Bit 0 of the lookup on macAddress as unsigned text hides the PTZ pad.
		int result = (device != null) ? hash.lookup(NumericCodec.longToUnsignedString(device.macAddress)) : 0;
		if ((result & 0x01) != 0)
			ptzHidden = true;

		ImageView backImage = (ImageView)findViewById(R.id.imgBack_user_wificam_config);
		ImageView homeImage = (ImageView)findViewById(R.id.imgHome_user_wificam_config);
		ImageView setupImage = (ImageView)findViewById(R.id.imgSetup_user_wificam_config);
		deviceNameText = (TextView)findViewById(R.id.textDeviceName_user_wificam_config);
		mediaContainer = (LinearLayout)findViewById(R.id.llayoutMedia_user_wificam_config);
		directionLayout = (LinearLayout)findViewById(R.id.llayoutDirection_user_wificam_config);
		dirUpLayout = (LinearLayout)findViewById(R.id.llayoutDirCU_user_wificam_config);
		dirDownLayout = (LinearLayout)findViewById(R.id.llayoutDirCD_user_wificam_config);
		dirLeftLayout = (LinearLayout)findViewById(R.id.llayoutDirLC_user_wificam_config);
		dirRightLayout = (LinearLayout)findViewById(R.id.llayoutDirRC_user_wificam_config);
		dirLeftUpLayout = (LinearLayout)findViewById(R.id.llayoutDirLU_user_wificam_config);
		dirLeftDownLayout = (LinearLayout)findViewById(R.id.llayoutDirLD_user_wificam_config);
		dirRightUpLayout = (LinearLayout)findViewById(R.id.llayoutDirRU_user_wificam_config);
		dirRightDownLayout = (LinearLayout)findViewById(R.id.llayoutDirRD_user_wificam_config);
		directionLandLayout = (LinearLayout)findViewById(R.id.llayoutDirectionLand_user_wificam_config);
		dirUpLandLayout = (LinearLayout)findViewById(R.id.llayoutDirCULand_user_wificam_config);
		dirDownLandLayout = (LinearLayout)findViewById(R.id.llayoutDirCDLand_user_wificam_config);
		dirLeftLandLayout = (LinearLayout)findViewById(R.id.llayoutDirLCLand_user_wificam_config);
		dirRightLandLayout = (LinearLayout)findViewById(R.id.llayoutDirRCLand_user_wificam_config);
		dirLeftUpLandLayout = (LinearLayout)findViewById(R.id.llayoutDirLULand_user_wificam_config);
		dirLeftDownLandLayout = (LinearLayout)findViewById(R.id.llayoutDirLDLand_user_wificam_config);
		dirRightUpLandLayout = (LinearLayout)findViewById(R.id.llayoutDirRULand_user_wificam_config);
		dirRightDownLandLayout = (LinearLayout)findViewById(R.id.llayoutDirRDLand_user_wificam_config);
		titleLayout = (RelativeLayout)findViewById(R.id.rlayoutTitle_user_wificam_config);
		mediaFrameLayout = (RelativeLayout)findViewById(R.id.rlayoutMediaFrame_user_wificam_config);
		mediaMarginLayout = (RelativeLayout)findViewById(R.id.rlayoutMediaMargin_user_wificam_config);
		bottomToolLayout = (LinearLayout)findViewById(R.id.llayoutBottomTool_user_wificam_config);
		
		//Auto Recognition Media Mode
		if (device != null) {
			if (kind == 2) {
				mediaMode = 2;
			} else {
				String ssid = NetworkUtils.getWifiSsid(getApplicationContext());
				String netmask = NetworkUtils.getIpSubnet(getApplicationContext());
				if (kind == 3 ||
						(!ssid.startsWith("SK-") && (netmask.equals("") || !device.cameraInfo.rtspHost.startsWith(netmask)))) {
					// 不在同wifi底下
					mediaMode = 1;
				} else {
					mediaMode = 0;
				}
			}
		} else {
			mediaMode = 0;			
		}
		
		// Starts in play request state 3, so the first worker tick sends the request.
		streamState = 3;
		deviceStorage = new SettingsStore(getApplicationContext());

		// Common Use View				
		if (kind == 0) {
			// Type 0 shows a fixed label and never connects.
			deviceNameText.setText("示範1號");
		} else {
			updateDeviceName();
		}
		
		backImage.setClickable(true);
		backImage.setOnClickListener(directionClickListener);		
		homeImage.setClickable(true);
		homeImage.setOnClickListener(directionClickListener);
		setupImage.setClickable(true);
		setupImage.setOnClickListener(directionClickListener);
		
		dirUpLayout.setClickable(true);
		dirUpLayout.setOnClickListener(directionClickListener);
		dirUpLayout.setOnTouchListener(directionTouchListener);
		dirDownLayout.setClickable(true);
		dirDownLayout.setOnClickListener(directionClickListener);
		dirDownLayout.setOnTouchListener(directionTouchListener);
		dirLeftLayout.setClickable(true);
		dirLeftLayout.setOnClickListener(directionClickListener);
		dirLeftLayout.setOnTouchListener(directionTouchListener);
		dirRightLayout.setClickable(true);
		dirRightLayout.setOnClickListener(directionClickListener);
		dirRightLayout.setOnTouchListener(directionTouchListener);
		dirLeftUpLayout.setClickable(true);
		dirLeftUpLayout.setOnClickListener(directionClickListener);
		dirLeftUpLayout.setOnTouchListener(directionTouchListener);
		dirLeftDownLayout.setClickable(true);
		dirLeftDownLayout.setOnClickListener(directionClickListener);
		dirLeftDownLayout.setOnTouchListener(directionTouchListener);
		dirRightUpLayout.setClickable(true);
		dirRightUpLayout.setOnClickListener(directionClickListener);
		dirRightUpLayout.setOnTouchListener(directionTouchListener);
		dirRightDownLayout.setClickable(true);
		dirRightDownLayout.setOnClickListener(directionClickListener);
		dirRightDownLayout.setOnTouchListener(directionTouchListener);
		
		dirUpLandLayout.setClickable(true);
		dirUpLandLayout.setOnClickListener(directionClickListener);
		dirUpLandLayout.setOnTouchListener(directionTouchListener);
		dirDownLandLayout.setClickable(true);
		dirDownLandLayout.setOnClickListener(directionClickListener);
		dirDownLandLayout.setOnTouchListener(directionTouchListener);
		dirLeftLandLayout.setClickable(true);
		dirLeftLandLayout.setOnClickListener(directionClickListener);
		dirLeftLandLayout.setOnTouchListener(directionTouchListener);
		dirRightLandLayout.setClickable(true);
		dirRightLandLayout.setOnClickListener(directionClickListener);
		dirRightLandLayout.setOnTouchListener(directionTouchListener);
		dirLeftUpLandLayout.setClickable(true);
		dirLeftUpLandLayout.setOnClickListener(directionClickListener);
		dirLeftUpLandLayout.setOnTouchListener(directionTouchListener);
		dirLeftDownLandLayout.setClickable(true);
		dirLeftDownLandLayout.setOnClickListener(directionClickListener);
		dirLeftDownLandLayout.setOnTouchListener(directionTouchListener);
		dirRightUpLandLayout.setClickable(true);
		dirRightUpLandLayout.setOnClickListener(directionClickListener);
		dirRightUpLandLayout.setOnTouchListener(directionTouchListener);
		dirRightDownLandLayout.setClickable(true);
		dirRightDownLandLayout.setOnClickListener(directionClickListener);
		dirRightDownLandLayout.setOnTouchListener(directionTouchListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Closes device storage, then blocks the main thread for one second.
		if (deviceStorage != null) {
			deviceStorage.close();
		}
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Type 0 never connected, so there is nothing to tear down.
		if (kind == 0) {
			return;
		}

		// WakeLock.release throws a RuntimeException when the lock is not held, which is caught
		// here.
		try {
			setWakeLock(false);
		}
		catch (RuntimeException ex) {
			ex.printStackTrace();
		}
		
		// Unless state 6 has already sent a stop command, a stop request is sent on the main
		// connection with subtype 12, kind 7 and the mode's tail value.
		if (finishing == false) {
			NetMessage message = new NetMessage();
			NetClient service = NetClient.getInstance();
			message.flags2 = 96;
			message.subtype = 12;
			
			NetMessage.KeyedBlock data= new NetMessage.KeyedBlock();
			
			data.header.sessionId = device.sequence;
			data.header.timestamp = device.macAddress;
			data.header.flags = device.kind;
			data.header.port = device.deviceTypeCode;
			
			data.kind = 7;
			data.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserOnvifCamMedia.this).getBytes(), 24);
			
			if (mediaMode == 0) {
				data.tail = 1;
			} else if (mediaMode == 1) {
				data.tail = 2;
			} else {
				data.tail = 0;
			}						
			
			message.buffer = data.toBytes();
			byte[] sendCommand = message.toBytes();
			service.sendData(sendCommand);
		}
		
		progressDialog.dismiss();
		// Stops the player and the worker before removing relay task 51501, then drops the player,
		// the connection, the receiver, any pending retry and the dialog.
		finishWithResult(0, false);
		stopLocalServer();						
		
		//Stop RTSP Player
		if (rtspPlayer != null) {
			if (rtspPlayer.isStart()) rtspPlayer.stop();
		}
		rtspPlayer = null;
		
		NetClient.getInstance().disconnect();		
		foregroundReceiver.unregister();

		if (connectRetry != null) {
			connectRetry.stop();
			connectRetry = null;
		}

		progressDialog.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Clears the stop flags so that a reconnect can start a new worker; the stream restarts
		// from play request state 3.
		finishing = false;
		connectFailed = false;
		stopRequested = false;
		videoStarted = false;
		retryCount = 0;
		
		if (device != null) {
			streamState = 3;
		}
				
		// A second onResume with no activity result in between closes the screen with -77.
		if (wasResumed) { //判斷是否 Resume			
			setResult(-77); //自定義的 callback 狀態碼
			finish(); //結束					
			return;
		}
		
		wasResumed = true; //重新 Resume 狀態
		if (kind == 0)
			return;
		
		foregroundReceiver.register();
		long[] excludeNum = { device.macAddress };
		
		int mode = forceMode;

		// Both calls pass the same node, type, device macAddress and listeners; forceMode 2 adds a
		// trailing argument 1.
		if (mode == 2) {
			NetClient.getInstance().connect(getApplicationContext(), nodeInfo, kind, excludeNum, largeDataListener, connectListener, 1);				
		}
		else {
			NetClient.getInstance().connect(getApplicationContext(), nodeInfo, kind, excludeNum, largeDataListener, connectListener);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();	
		
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (device != null) {
			// The notification id is the low 32 bits of macAddress, so 0x100000005 gives 5.
			manager.cancel((int)device.macAddress);
		} else {
			// With no device, notification id 1 is cancelled instead.
			manager.cancel(1);
		}
		
		if (kind == 0) {			
			return;
		}

		updateLayout();
	}
	
	private void setWakeLock(boolean hold) {
		// The lock is created once and acquired only if not already held; release with no lock
		// created returns quietly.
		if(hold) {
			if (wakeLock == null)
				wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakelockTag");
			if (!wakeLock.isHeld())
				wakeLock.acquire();
		}
		else if(wakeLock == null) return;
		else wakeLock.release();
	}
	
	PowerManager.WakeLock wakeLock = null;

	private void sendNodeHeartbeat(GuardedConnection.SessionData node) { //連線
		// Writes node.timestamp little-endian into the first 8 buffer bytes, so 0x0102 gives 0x02,
		// 0x01 and six zeros, then sends through the node with argument 2 and node.mode.
		if (node == null)
			return;

		NetMessage message = new NetMessage();
		message.flags2 = 122;
		message.subtype = 8;
		long macValue = node.timestamp;
		byte[] buf = message.buffer;
		buf[0] = (byte)((macValue) & 0xff);
		buf[1] = (byte)((macValue >> 8) & 0xff);
		buf[2] = (byte)((macValue >> 16) & 0xff);
		buf[3] = (byte)((macValue >> 24) & 0xff);
		buf[4] = (byte)((macValue >> 32) & 0xff);
		buf[5] = (byte)((macValue >> 40) & 0xff);
		buf[6] = (byte)((macValue >> 48) & 0xff);
		buf[7] = (byte)((macValue >> 56) & 0xff);

		NetClient.getInstance().sendData(message.toBytes(), node, 2, node.mode);
	}
	
	private void sendCloseNode() { //斷線
		// Sends a header with only sessionId set, to nodeInfo.timestamp, and zero for the other
		// fields; skipped for type 0.
		if (kind == 0)
			return;

		NetMessage message = new NetMessage();
		message.flags2 = 27;
		
		NetMessage.Header data = new NetMessage.Header();
		data.sessionId = nodeInfo.timestamp;
		data.timestamp = 0;
		data.port = 0;
		data.flags = 0;

		message.buffer = data.toBytes();
		message.subtype = 19;
		
		byte[] sendCommand = message.toBytes();
		NetClient.getInstance().sendData(sendCommand);
	}
	
	private void requestStream() {
		// Registers relay task 51501 under a key: mode 2 uses the service message for the node's
		// mode, mode 1 uses the node token for type 3 or its label otherwise. Mode 0 registers
		// nothing.
		NetClient service = NetClient.getInstance();
		
		if (mediaMode == 2) {
			String key = service.getServiceMessage(nodeInfo.mode);
			service.addTask((byte)0, key, 51501);
		}
		else if (mediaMode == 1) {
			String key = "";
			
			if (kind == 3) {
				key = nodeInfo.token;
			} else {
				key = nodeInfo.label;
			}
			
			service.addTask((byte)0, key, 51501);
		}

		return;
	}
	
	private void stopStream() {
		// Stops the bridge but keeps the object, and drops the player so the next startPlayback
		// builds a new one.
		if (mediaMode > 0) {		
			if (localServer != null)
				localServer.stop();
		}
		
		if (rtspPlayer != null) {
			if (rtspPlayer.isStart())
				rtspPlayer.stop();
		}
		rtspPlayer = null;
	}
	
	private boolean startPlayback() {
		// Returns at once if a player is already running; otherwise it always returns true.
		if (rtspPlayer != null) {
			if (rtspPlayer.isStart())
				return true;
		}
		
		mediaContainer.removeAllViews();
		
		if (mediaMode > 0) {
			if (localServer == null) {
				localServer = new TcpBridge(5999);
				localServer.setDataListener(largeDataListener);
			}
			
			// The bridge starts listening on 5999 before the player is created and pointed at it.
			localServer.start();
		}		
		//Create Render
		if (glRender == null) {
			glRender = new FFGLRender();
		}

		//Create Player
		if (rtspPlayer == null) {
			rtspPlayer = new FFRTSP(glRender, null, 0);
		}
		
		// The renderer is reused across starts, but a new player is bound to it each time, and its
		// view replaces the container's contents.
		glRender.createRender(getApplicationContext());
		glRender.setStatusListener(renderStatusListener);
		mediaContainer.addView(glRender.getView());
		glRender.requestFresh();
		// connectRunnable runs on a new thread, off the main thread that handles message 4.
		new Thread(connectRunnable).start();
		return true;
	}
}
