/*
 * Shows one door device and lets the user drive it, with a live camera view beside the controls.
 * Sensor lights, relay toggles, lock and guard state are drawn from device.doorInfo, and button
 * presses become NetClient commands. Status messages arriving through largeDataCallback update
 * device, and deviceBackup holds the last confirmed copy. onResume connects, connectCallback syncs
 * the device and starts video (a HiCamera session or an FFRTSP stream, relayed for connectMode 1
 * and 2 through data channel task 51501 and a TcpBridge on port 5999), and onPause tears
 * everything down. Worker threads share the volatile flags stopThreads, mediaState and
 * mediaCounter, and they reach the UI through uiHandler.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.Native.FFRTSP;
import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.hicamplay.widget.ViewGLMonitorExt;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.utility.TcpBridge;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.DisplayUtils;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

@SuppressLint("Wakelock")
public class ActivityUserOverheaddoor2Config extends Activity {

	LinearLayout guardLayout;

	TextView guardText;

	ImageView guardImage;

	LinearLayout videoToolsLayout;

	ImageView soundImage;
	ImageView talkImage;
	ImageView addVImage;

	ImageView upLandImage;

	ImageView pauseLandImage;

	ImageView downLandImage;

	ToggleButton switchLandToggle;

	ToggleButton switch2LandToggle;
	RelativeLayout titleLayout;
	LinearLayout ctrlLandLayout;
	LinearLayout intraToolLayout;

	LinearLayout bottomToolLayout;

	RelativeLayout videoTopLayout;

	LinearLayout videoLayout;

	ImageView upImage;

	ImageView pauseImage;

	ImageView downImage;

	ImageView addVideoImage;

	TextView nameText;

	TextView switchText;

	TextView switch2Text;

	ToggleButton lockToggle;

	ToggleButton switchToggle;

	ToggleButton switch2Toggle;

	TextView sensor1Text;

	TextView sensor2Text;
	TextView sensor3Text;

	ImageView sensor1Light;

	ImageView sensor2Light;
	ImageView sensor3Light;

	/**
	 * Taken from the FORCEMODE extra. The value 2 makes onResume call the NetClient.connect
	 * overload that takes the extra trailing argument 1.
	 */
	private int forceMode;

	/**
	 * Chooses the HiCamera video path over the RTSP path in the connect, failure, pause and
	 * back-press handlers.
	 */
	private boolean hiCamMode;

	private int connectMode;

	/**
	 * Set when a child activity returns an edited device. The next onConnectComplete then keeps
	 * that device instead of overwriting it from the session list, and clears the flag.
	 */
	private boolean deviceChanged;

	/**
	 * Makes the activity single-use. A second onResume finishes with result -77 unless
	 * onActivityResult has cleared this flag first.
	 */
	private boolean resumedOnce;

	/**
	 * Only 1 allows the camera-setting screen and keeps the setup button visible. It comes from a
	 * node field chosen by kind, and is forced to 1 when mainActive is set or kind is 0.
	 */
	private byte userRight;

	/**
	 * Sensors that are both enabled and open, computed as genderByte & bodyIndex. A nonzero value
	 * blocks arming for type 302.
	 */
	private byte openSensors;

	private FFRTSP rtsp;

	private FFGLRender render;

	/**
	 * Set by the first back press or by stopMediaDialogListener. In media state 0 it moves the
	 * media loop into teardown (state 4). A later back press that finds it set falls through to
	 * the plain back action.
	 */
	private volatile boolean exitRequested;

	/**
	 * Tracks the camera reply in message 97: kind 6 sets it and kind 7 clears it. A back press
	 * runs the staged exit only while it is true.
	 */
	private boolean mediaConnected;

	/**
	 * Local socket bridge on port 5999 between the RTSP player and data channel 51501. It is
	 * created when the setup packet arrives and released, then nulled, by releaseRender.
	 */
	private TcpBridge tcpBridge;

	/**
	 * Current step of mediaRunnable: 0 idle, 1 start, 2 and 3 request the stream, 4 release video,
	 * 5 send stop records, 6 finish. UI and network callbacks write it, and the media thread reads
	 * it.
	 */
	private volatile int mediaState;

	/**
	 * Session the device is reached through. It comes from the NODE extra or is new, and is
	 * replaced by the session given to onConnectComplete.
	 */
	GuardedConnection.SessionData node;

	private Thread mediaThread;

	/**
	 * Service kind of the session. 0 means offline: onCreate fills in a sample device and every
	 * sender returns early. Incoming messages for any other service are ignored.
	 */
	private int kind;

	/**
	 * Counts 50 ms media-loop ticks. In state 3 a value of 0 triggers the next start request.
	 */
	private volatile int mediaCounter;

	DeviceRecord device;

	/**
	 * Reset to false in onResume. When true, message 97 jumps straight to state 4, and state 6
	 * shows a toast instead of finishing.
	 */
	private boolean keepActivity;

	/**
	 * Last confirmed copy of device. Incoming records are matched against its identity, and new
	 * data is compared with it to decide whether to redraw.
	 */
	DeviceRecord deviceBackup;

	/**
	 * Set when media state 6 finishes the activity, so onPause does not send a second stop record.
	 */
	private boolean mediaClosed;

	/**
	 * Camera record from the DEVICE_CAMERA extra. Null means no video is started in RTSP mode, and
	 * the media states skip their camera messages.
	 */
	DeviceRecord cameraDevice;

	/**
	 * Runs exitWaitRunnable during the staged exit started by a back press.
	 */
	private Thread waitThread;

	private HiCamera hiCamera;

	private ViewGLMonitorExt monitorView;

	private String hiCamUid;
	private String hiCamUser;
	private String hiCamPassword;

	/**
	 * True once monitorView has been added to videoLayout, so startHiCam adds it only once.
	 */
	private boolean hiCamViewAdded;

	/**
	 * True while the HiCamera live view runs. It is set by startHiCam, by session state 4 or by IO
	 * type 4097, and cleared by IO type 4098 or disconnectHiCam.
	 */
	private boolean hiCamLiving;

	/**
	 * Set by HiCamera session state 4 and cleared by states 3 and -8 or by disconnect. startHiCam
	 * calls connect only while it is false.
	 */
	private boolean hiCamConnected;

	/**
	 * Speaker state chosen by the user. It is kept while talking so that listening resumes when
	 * talk ends.
	 */
	private boolean listening;

	/**
	 * True while push-to-talk is held. It guards against starting or stopping talk twice.
	 */
	private boolean talking;

	/**
	 * Runs indicatorRunnable, which shows addVideoImage for about three seconds after the last tap
	 * on the video area.
	 */
	private Thread indicatorThread;

	/**
	 * Shared stop flag for the indicator, media and exit-wait loops. Whoever starts a thread
	 * clears it first, so one stop request ends every loop running at that moment.
	 */
	private volatile boolean stopThreads;

	/**
	 * Counted up every 65 ms by the indicator thread. A tap resets it to 0, which keeps the icon
	 * visible longer.
	 */
	private volatile int indicatorCounter;

	private DialogManager dialogManager;

	private Receive_Foreground foregroundReceiver;

	private SettingsStore deviceInfo;

	/**
	 * Non-null while a reconnect attempt runs. Its presence turns the next connect failure into a
	 * final one, see onConnectFail.
	 */
	private ConnectWaiter connectWaiter;

	/**
	 * Last orientation seen by onConfigurationChanged. -1 makes the first change always relayout.
	 */
	private int lastOrientation = -1;


	/**
	 * Receives all traffic for this screen. onLargeDataRecv moves stream bytes between data
	 * channel 51501 and local bridge 5999, and onRecv decodes service messages by the opcode in
	 * data[2].
	 */
	NetClient.RecvListener largeDataCallback = new NetClient.RecvListener()
	{
		@Override
		public void onLargeDataRecv(final String host, int type, byte[] data)
		{
			// Data from the device side of the data channel.
			if (type == 51501)
			{
				// A 262-byte packet that begins 36, 0, 105 is taken as the signal to set up
				// playback rather than as stream data. Any other packet on 51501 is forwarded to
				// the bridge.
				if ((data.length == 262) && (data[0] == 36) && (data[1] == 0) && (data[2] == 105))
				{
					// Setup runs on the UI thread because starting RTSP adds the render view to
					// videoLayout.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							DeviceRecord.AvatarData status = device.doorInfo;
							// The bridge is created only when relay is enabled, relayId is
							// nonzero and no bridge exists yet. Otherwise tcpBridge keeps its old
							// value, and if that is null, later stream data on 51501 is dropped.
							if ((status.hairIndex == 1) && (status.stampTime != 0L) && (tcpBridge == null))
							{
								tcpBridge = new TcpBridge(5999);

								tcpBridge.setDataListener(largeDataCallback);
							}
							// Playback is started only when no player exists yet, so repeated
							// setup packets do not restart the stream.
							if (rtsp == null) {
								if ((cameraDevice != null))
								{
									if(cameraDevice.deviceTypeCode == 19){
										if (!startRtspForCamera("127.0.0.1")) {
											Toast.makeText(getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
										}
									}else{
										if (!startRtspUrl("127.0.0.1")) {
											Toast.makeText(getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
										}
									}
								}
							}
						}
					});
					return;
				}
				// The field is read once into a local, so the null check and the send use the same
				// bridge even if releaseRender clears the field meanwhile.
				TcpBridge bridge = tcpBridge;
				if(bridge != null) {
					bridge.send(data);
				}
			}
			else if (type == 5999)
			{
				// Bytes from the local player side are sent back to the device over data channel
				// 51501.
				NetClient.getInstance().sendTaskData(51501, data);
			}
		}


		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData session, int service, int from)
		{
			// Only messages for the current service kind count. Services 1 and 3 also need a
			// session.
			if (service != kind) {
				return;
			}
			if ((service == 1) &&
					(session == null)) {
				return;
			}
			if ((service == 3) &&
					(session == null)) {
				return;
			}

			// Only frames with data[1] == 0 are handled. data[2] selects the message kind.
			if(data[1] != 0)return;

			NetMessage relayMessage;

			switch (data[2]) {

				// Full record. It is dropped unless its header matches deviceBackup.
				case 28:
				case 66: {
					relayMessage = new NetMessage(data);
					NetMessage.FullRecord2 fullRecord = new NetMessage.FullRecord2();
					fullRecord.fromBytes(relayMessage.buffer);
					if (!deviceBackup.equals(fullRecord.header)) {
						return;
					}
					// A 66 that arrives while refreshTimeoutListener owns the dialog timeout is
					// taken as the reply to a pending command, so the wait is dismissed.
					if ((data[2] == 66) && (dialogManager.isShowing()))
					{
						if (refreshTimeoutListener.equals(dialogManager.getTimeoutListener())) {
							dialogManager.dismiss();
						}
					}

					// The record is decoded into a fresh DeviceRecord first, so it can be compared
					// with deviceBackup before device is overwritten.
					DeviceRecord updated = new DeviceRecord((short)0);
					updated.loadMessage2(fullRecord);
					boolean changed = !updated.matchesByCode(deviceBackup, fullRecord.header.port);
					// While a dialog is showing, a 28 still updates the data but does not redraw.
					if ((dialogManager.isShowing()) && (data[2] == 28)) {
						changed = false;
					}
					device.loadMessage2(fullRecord);
					// deviceBackup is refreshed after device so that later comparisons start from
					// this record.
					deviceBackup = device.copy();
					if (changed) {
						refreshViews();
						if ((device.deviceTypeCode == 302) || (device.deviceTypeCode == 336) || (device.deviceTypeCode == 337)) {
							updateGuardState();
						}
					}
					return;
				}
				// Complex block. After the identity check it is merged into both device and
				// deviceBackup, and the views are always redrawn.
				case -77:
				case -70: {
					relayMessage = new NetMessage(data);
					NetMessage.ComplexBlock complexBlock = new NetMessage.ComplexBlock();
					complexBlock.fromBytes(relayMessage.buffer);

					if (!deviceBackup.equals(complexBlock.header)) {
						return;
					}
					device.loadMessage2(complexBlock);
					deviceBackup.loadMessage2(complexBlock);
					refreshViews();
					return;
				}
				// Key block. It is matched on sessionId, timestamp and flags against the backup's
				// sequence, macAddress and kind, and stored without a redraw.
				case -55:
				case -52: {
					relayMessage = new NetMessage(data);
					NetMessage.KeyBlock keyBlock = new NetMessage.KeyBlock();
					keyBlock.fromBytes(relayMessage.buffer);
					NetMessage.Header header = keyBlock.header;
					if ((header.sessionId != deviceBackup.sequence) ||
							(header.timestamp != deviceBackup.macAddress) ||
							(header.flags != deviceBackup.kind)
							)
					{
						return;
					}
					device.loadFromKeyBlock(keyBlock);
					deviceBackup.loadFromKeyBlock(keyBlock);
					return;
				}
				// Camera media result. resultCode 0 shows a failure dialog whose OK stops video.
				// In the payload, kind 6 answers a start request and kind 7 a stop request; other
				// kinds are ignored.
				case 97: {
					relayMessage = new NetMessage(data);
					NetMessage.MediaResult mediaResult = new NetMessage.MediaResult();
					mediaResult.fromBytes(relayMessage.buffer);
					NetMessage.BytePair mediaStatus = new NetMessage.BytePair();
					mediaStatus.readFrom(mediaResult.payload, 0);
					if (mediaResult.resultCode == 0) {
						dialogManager.setPositiveListener(stopMediaDialogListener);
						dialogManager.setNegativeListener(null);
						dialogManager.show(true, getString(R.string.dialog_title_message),
								getString(R.string.act_user_doorbell_media_mediaConnFail));
						return;
					}
					if (mediaStatus.kind != 6) {
						if (mediaStatus.kind != 7) {
							return;
						}
						mediaConnected = false;
						return;
					}
					mediaConnected = true;
					// Status 1 means the camera stream is in use, so a dialog is shown instead of
					// opening the channel.
					if (mediaStatus.status == 1) {
						dialogManager.setPositiveListener(stopMediaDialogListener);
						dialogManager.setNegativeListener(null);
						dialogManager.show(true, getString(R.string.dialog_title_message),
								getString(R.string.act_user_doorbell_media_mediaConnUsed));
						return;
					}
					// Accepted start. The data channel is opened, the screen is kept awake and the
					// stream request is sent: subtype 24 with the user id for connectMode 2, or
					// subtype 40 with the camera host for connectMode 1. mediaState 0 then stops
					// the repeated start requests.
					if (keepActivity) {
						mediaState = 4;
					} else {
						requestDataChannel();
						setWakeLock(true);
						NetMessage request = new NetMessage();
						request.flags2 = 104;
						if (connectMode == 2) {
							NetMessage.RemoteMediaRequest remoteRequest = new NetMessage.RemoteMediaRequest();
							remoteRequest.userId = deviceInfo.getIdentifyId();
							remoteRequest.nodeId = device.sequence;
							remoteRequest.deviceId = device.macAddress;
							request.buffer = remoteRequest.toBytes();
							request.subtype = 24;
							NetClient.getInstance().sendTaskData(51501, request.toBytes());
						} else if (connectMode == 1) {
							NetMessage.LocalMediaRequest localRequest = new NetMessage.LocalMediaRequest();
							localRequest.nodeId = cameraDevice.sequence;
							localRequest.deviceId = cameraDevice.macAddress;
							if (cameraDevice.deviceTypeCode == 19) {
								// Arrays.copyOf pads the host bytes with zeros, or cuts them, to
								// exactly 24 bytes.
								localRequest.host = Arrays.copyOf(cameraDevice.cameraInfo.rtspHost.getBytes(), 24);
							} else {
								localRequest.host = Arrays.copyOf(cameraDevice.auxiliaryInfo.guildName.getBytes(), 24);
							}
							request.buffer = localRequest.toBytes();
							request.subtype = 40;
							NetClient.getInstance().sendTaskData(51501, request.toBytes());
						}
						mediaState = 0;
					}
					// Reset so that a later return to state 3 sends its request on the first tick.
					mediaCounter = 0;
					return;
				}
				// Only for kind 2. A result of 1 for this node's timestamp ends the screen with
				// connect-fail text code 4.
				case 126: {
					if (kind != 2) {
						return;
					}
					relayMessage = new NetMessage(data);
					NetMessage.MediaResult mediaResult = new NetMessage.MediaResult();
					mediaResult.fromBytes(relayMessage.buffer);
					if (mediaResult.resultCode != 1) {
						return;
					}
					if (mediaResult.nodeId != node.timestamp) {
						return;
					}
					dialogManager.dismiss();
					dialogManager.setPositiveListener(finishDialogListener);
					dialogManager.setNegativeListener(null);
					dialogManager.show(true, getString(R.string.dialog_title_message),
							ConnectFailText.getConnectFailText(getApplicationContext(), 4));
					return;
				}
				// Device acknowledgement. Only result 0 is acted on.
				case 118: {
					relayMessage = new NetMessage(data);
					NetMessage.DeviceAck ack = new NetMessage.DeviceAck();
					ack.fromBytes(relayMessage.buffer);
					if (ack.result != 0) {
						return;
					}
					NetMessage.Header header = ack.header;
					// The ack is not for the main device. If it names the camera, video is torn
					// down and a stop record is sent; any other device is ignored.
					if ((device.sequence != header.sessionId) || (device.macAddress != header.timestamp)) {
						if ((cameraDevice != null) && (cameraDevice.macAddress == ack.header.timestamp)) {
							stopThreads = true;
							if ((indicatorThread != null) && (indicatorThread.isAlive())) {
								indicatorThread.interrupt();
							}
							releaseRender();
							// A stop record (kind 7) is sent only when connectMode is above 0,
							// which gives mode 2 for connectMode 1 and 0 for connectMode 2. Then
							// the data channel is closed.
							if (connectMode > 0) {
								NetMessage msg = new NetMessage();
								msg.flags2 = 96;
								NetMessage.KeyedBlock record = new NetMessage.KeyedBlock();

								record.header.sessionId = cameraDevice.sequence;
								record.header.timestamp = cameraDevice.macAddress;
								record.header.flags = cameraDevice.kind;
								record.header.port = cameraDevice.deviceTypeCode;

								record.kind = 7;
								record.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2Config.this).getBytes(), 24);
								if (connectMode == 0) {
									record.mode = 1;
								} else {
									record.mode = connectMode != 1 ? (byte) 0 : (byte) 2;
								}
								msg.buffer = record.toBytes();
								msg.subtype = 45;
								NetClient.getInstance().sendData(msg.toBytes());
								dialogManager.dismiss();
								closeDataChannel();
							}
							if (render != null) {
								render.setBlackScreen();
								render.requestFresh();
							}
							Toast.makeText(getApplicationContext(), "\u9023\u7d50\u7570\u5e38", Toast.LENGTH_SHORT).show();
						}
						return;
					}
					// The ack names the main device: a fail dialog with text code 4 is shown, and
					// its OK finishes with -77.
					dialogManager.dismiss();
					dialogManager.setPositiveListener(finishDialogListener);
					dialogManager.setNegativeListener(null);
					dialogManager.show(true, getString(R.string.dialog_title_message),
							ConnectFailText.getConnectFailText(getApplicationContext(), 4));
					return;
				}
				default:
					break;
			}
		}

		public void onLargeDataFail(String source, int errorType)
		{}
	};


	/**
	 * Handles the outcome of NetClient.connect started in onResume, and of reconnects started by
	 * ConnectWaiter.
	 */
	NetClient.ConnectListener connectCallback = new NetClient.ConnectListener()
	{
		@Override
		public void onConnectComplete(GuardedConnection.SessionData session, int service)
		{
			if (session == null) {
				return;
			}

			// A success ends any reconnect attempt and its loading dialog.
			connectWaiter = null;
			dialogManager.dismiss();
			NetClient netClient = NetClient.getInstance();
			node = session;

			kind = service;
			ArrayList<DeviceRecord> deviceList;
			// The device is refreshed from the session list chosen by service: 1 lineItems, 3
			// frames, 2 history. This is skipped once after a child screen returned an edited
			// device.
			if (!deviceChanged)
			{
				if (service == 1) {
					deviceList = node.lineItems;
				}else if (service == 3) {
					deviceList = node.frames;
				}else if (service == 2){
					deviceList = node.history;
				}else {
					deviceList = null;
				}
				if (deviceList != null) {
					Iterator<DeviceRecord> localIterator = deviceList.iterator();
					while (localIterator.hasNext())
					{
						DeviceRecord item = localIterator.next();
						// A device is matched on sequence, macAddress and kind together.
						if ((item.sequence == device.sequence) && (item.macAddress == device.macAddress) && (item.kind == device.kind)) {
							device.assign(item);
							deviceBackup = device.copy();
							refreshViews();
							if ((device.deviceTypeCode == 302) || (device.deviceTypeCode == 336) || (device.deviceTypeCode == 337)) {
								updateGuardState();
							}
							break;
						}
					}
				}
			} else {
				deviceChanged = false;
			}

			// Only service states 2 and 3 are usable. Any other state shows an error dialog whose
			// OK finishes.
			int serviceState = netClient.getServiceState();
			if ((serviceState != 2) && (serviceState != 3))
			{
				dialogManager.setPositiveListener(finishDialogListener);
				dialogManager.setNegativeListener(null);
				dialogManager.show(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
				return;
			}

			if (kind == 2)
			{
				// For kind 2 a keep-alive carrying the session timestamp is sent unless the node
				// is dirty.
				if (!node.dirty) {
					sendNodeKeepAlive(node);
				}
			}

			switch(device.deviceTypeCode){
				// Types 335, 336 and 337 also get sendStateQuery.
				case 335:
				case 336:
				case 337:
					sendStateQuery();
					break;
				default:
					break;
			}

			if (hiCamMode) {

				if (cameraDevice != null) {
					startHiCam(hiCamUid, hiCamUser, hiCamPassword);

					setWakeLock(true);
				}
			}else{
				// Relayed video: status queries go out, then the media thread starts. The return
				// means the final sendStatusQueries below runs only for the HiCamera and
				// connectMode 0 paths.
				if (connectMode != 0) {

					sendStatusQueries();

					if (cameraDevice != null)
					{
						// stopThreads is set so the old loop leaves at its next check. It is
						// cleared again before the new thread starts.
						if ((mediaThread != null) && (mediaThread.isAlive()))
						{
							mediaThread.interrupt();
							stopThreads = true;
							// Wait until the previous media thread has ended.
							do {

							}while (mediaThread.isAlive());
						}
						// Starting in state 1 leads through state 2 to state 3, which sends the
						// camera start request.
						mediaState = 1;

						mediaThread = null;
						stopThreads = false;

						mediaCounter = 0;
						mediaThread = new Thread(mediaRunnable);
						mediaThread.start();
					}
					return;
				}
				// connectMode 0: the stream is played directly from the camera host stored in the
				// record.
				if (cameraDevice != null) {
					boolean started;
					if (cameraDevice.deviceTypeCode == 19) {
						started = startRtspForCamera(cameraDevice.cameraInfo.rtspHost);
					} else {
						started = startRtspUrl(cameraDevice.auxiliaryInfo.guildName);
					}
					if (!started) {
						Toast.makeText(getApplicationContext(), "\u9023\u7d50\u5931\u6557", Toast.LENGTH_SHORT).show();
					}

					setWakeLock(true);
				}
			}
			sendStatusQueries();
		}

		@Override
		public void onConnectFail(int errorType, GuardedConnection.SessionData session, int service)
		{
			if ((session == null) || (session.timestamp != node.timestamp) || (kind != service)) {
				return;
			}
			stopThreads = true;
			if ((indicatorThread != null) && (indicatorThread.isAlive())) {
				indicatorThread.interrupt();
			}
			if (hiCamMode) {
				disconnectHiCam();
			} else {
				exitDone = true;
				if ((mediaThread != null) && (mediaThread.isAlive())) {
					mediaThread.interrupt();
				}
				if ((waitThread != null) && (waitThread.isAlive())) {
					waitThread.interrupt();
				}
				releaseRender();
			}

			// With a ConnectWaiter present this was already a retry, so 10000 is added to mark the
			// failure final. For example, errorType 3 becomes 10003, and the dialog shows
			// connect-fail text code 3.
			int connectKindVal = connectWaiter != null ? errorType + 10000 : errorType;
			if (connectKindVal >= 10000)
			{
				dialogManager.dismiss();
				dialogManager.setPositiveListener(finishDialogListener);
				dialogManager.setNegativeListener(null);
				dialogManager.show(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), connectKindVal - 10000));
			} else {
				// First failure: a ConnectWaiter is started to retry with the same session, kind
				// and device id, unless one is already running. A loading dialog is shown while it
				// works.
				if ((connectWaiter != null) && (connectWaiter.isRunning()))
				{
					return;
				}
				if (!dialogManager.isShowing())
				{
					dialogManager.showLoading();
				}
				connectWaiter = new ConnectWaiter(ActivityUserOverheaddoor2Config.this, connectKindVal, node, kind, new long[] { device.macAddress }, largeDataCallback, connectCallback);
				connectWaiter.start();
			}
		}

		@Override
		public void onLargeDataFail(String source, int errorType)
		{}
	};


	/**
	 * Dispatches every button on the screen. Child screens use request 62, or 63 for camera
	 * setting, and onActivityResult decides whether to finish when they return.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId()){
				case R.id.imgHome_user_overheaddoor_config:
				{
					// -77 is the result that makes each caller finish in turn, as onActivityResult
					// does here.
					setResult(-77);
					finish();
					return;
				}
				case  R.id.imgBack_user_overheaddoor_config:
				{
					ActivityUserOverheaddoor2Config.this.onBackPressed();
					return;
				}
				case R.id.imgSetup_user_overheaddoor_config:
				{
					Intent setupsActivity = new Intent(ActivityUserOverheaddoor2Config.this, ActivityUserOverheaddoor2Setting.class);
					setupsActivity.putExtra("DEVICE", device);
					setupsActivity.putExtra("NODE", node);
					setupsActivity.putExtra("KIND", kind);
					startActivityForResult(setupsActivity, 62);
					return;
				}
				case  R.id.imgHistory_user_overheaddoor_config:
				{
					Intent historyActivity = new Intent(ActivityUserOverheaddoor2Config.this, ActivityUserOverheaddoor2History.class);
					historyActivity.putExtra("DEVICE", device);
					historyActivity.putExtra("NODE", node);
					historyActivity.putExtra("KIND", kind);
					if ((hiCamMode) && (cameraDevice != null)) {
						historyActivity.putExtra("DEVICE_CAMERA_0", cameraDevice);
					}
					startActivityForResult(historyActivity, 62);
					return;
				}
				case R.id.imgAcc_user_overheaddoor_config:
				{
					Intent alarmActivity = new Intent(ActivityUserOverheaddoor2Config.this, ActivityUserOverheaddoor2ExpandList433.class);
					alarmActivity.putExtra("DEVICE", device);
					alarmActivity.putExtra("NODE", node);
					alarmActivity.putExtra("KIND", kind);
					startActivityForResult(alarmActivity, 62);
					return;
				}
				case R.id.imgAddV_user_overheaddoor_config:
				{
					// Unless nearbyEnabled is set, camera setting needs a local connection (kind
					// not 2 or 3) and a Wi-Fi SSID that starts with "SK-". It then also needs
					// mainActive or userRight 1.
					if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
						String wifiName = NetworkUtils.getWifiSsid(getApplicationContext());
						if ((kind == 2) || (kind == 3) || (!wifiName.startsWith("SK-"))) {
							Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					if ((ApplicationIOTNoGroup.getInstance().mainActive) || (userRight == 1)) {
						Intent cameraActivity = new Intent(ActivityUserOverheaddoor2Config.this, ActivityUserHomeGuardBoxSettingCamera.class);
						cameraActivity.putExtra("DEVICE", device);
						cameraActivity.putExtra("NODE", node);
						cameraActivity.putExtra("KIND", kind);
						startActivityForResult(cameraActivity, 63);
						return;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_rightLimit), Toast.LENGTH_SHORT).show();
					return;
				}



				case R.id.imgUp_user_overheaddoor_config :
				case R.id.imgUpLand_user_overheaddoor_config :{
					// Type 29 sends a full record with mask 32 and doorAction 1 for up, 2 for
					// down, 0 for pause. Other types send command 1, 2 or 4 with value 1.
					if(device.deviceTypeCode == 29)
					{
						sendDeviceControl((short) 32, (byte) 1);
					}
					else{
						sendCommand(device, (short) 1);
					}
					return;
				}



				case R.id.imgDown_user_overheaddoor_config:
				case R.id.imgDownLand_user_overheaddoor_config: {
					if (device.deviceTypeCode == 29) {
						sendDeviceControl((short) 32, (byte) 2);
					} else{
						sendCommand(device, (short) 2);
					}
					return;
				}



				case R.id.imgPause_user_overheaddoor_config:
				case R.id.imgPauseLand_user_overheaddoor_config:
				{
					if(device.deviceTypeCode == 29){
						sendDeviceControl((short) 32, (byte) 0);
					}else{
						sendCommand(device, (short) 4);
					}

					// Only for levelByte 2. A nonzero classByte disables both pause buttons for
					// that many seconds. Otherwise bit 0x04 of faceIndex is flipped locally and
					// drawn at once, and a 6 s timeout redraws from device.
					if (device.doorInfo.levelByte == 2) {

						if(device.doorInfo.classByte != 0){
							pauseImage.setEnabled(false);
							pauseLandImage.setEnabled(false);

							// classByte is read as unsigned seconds. For example, 5 gives 5000 ms
							// and 0xFF gives 255000 ms. The pause buttons come back only if the
							// door is not locked at that moment.
							int pauseDelayMs=(device.doorInfo.classByte & 0xff)*1000;
							uiHandler.postDelayed(new Runnable(){
								@Override
								public void run()
								{
									if(device.doorInfo.headIndex == 0){
										pauseImage.setEnabled(true);
										pauseLandImage.setEnabled(true);
									}
								}
							},pauseDelayMs);
						}
						else
						{
							// For example, faceIndex 0x05 has bit 0x04 set and becomes 0x01, while
							// 0x01 becomes 0x05.
							int tempInt = ((device.doorInfo.faceIndex & (0x04)) > 0 ? 1 : 0);
							DeviceRecord.AvatarData localRelayBlock = device.doorInfo;
							localRelayBlock.faceIndex = (byte) ((tempInt == 1) ? (localRelayBlock.faceIndex & ~0x04) : (localRelayBlock.faceIndex | 0x04));

							refreshViews();

							dialogManager.setTimeoutListener(refreshTimeoutListener);
							dialogManager.startTimeout(6000L);
						}
					}

					return;
				}



				case R.id.imgGuard_user_overheaddoor_config :{
					// Guard on: command 128 with value 0 disarms, and guardOn is cleared locally
					// before any reply.
					if (device.doorInfo.guardOn != 0) {
						sendCommandWithValue(device, (short) 128, (short) 0);
						device.doorInfo.guardOn = 0;
					} else {
						StringBuilder message_sb = null;
						// Type 302 arms only when genderByte is nonzero and no enabled sensor is
						// open. Otherwise the message names the first blocking cause, sensor 1
						// first. For example, genderByte 0x03 and bodyIndex 0x02 give openSensors
						// 0x02, so sensor2Name is reported.
						if (device.deviceTypeCode == 302) {
							openSensors = (byte) (device.doorInfo.genderByte & device.doorInfo.bodyIndex);
							if (!((device.doorInfo.genderByte != 0) && (openSensors == 0))) {
								message_sb = new StringBuilder();
								message_sb.append(getString(R.string.act_user_overheaddoor2_guard_fail0)).append(":");
								if (device.doorInfo.genderByte == 0) {
									message_sb.append(getString(R.string.act_user_overheaddoor2_guard_fail1));
								} else if ((openSensors & 0x1) != 0) {
									message_sb.append(device.doorInfo.sensor1Name).append(getString(R.string.act_user_overheaddoor2_guard_fail2));
								} else if ((openSensors & 0x2) != 0) {
									message_sb.append(device.doorInfo.sensor2Name).append(getString(R.string.act_user_overheaddoor2_guard_fail2));
								} else if ((openSensors & 0x4) != 0) {
									message_sb.append(device.doorInfo.sensor3Name).append(getString(R.string.act_user_overheaddoor2_guard_fail2));
								}
							}
						} else if ((device.deviceTypeCode == 336) || (device.deviceTypeCode == 337)) {
							// Types 336 and 337: genderByte 1 refuses arming. genderByte 2 offers
							// to open the sensor list. Other values arm.
							byte guardMask = device.doorInfo.genderByte;
							if (guardMask == 1) {
								message_sb = new StringBuilder();
								message_sb.append(getString(R.string.act_user_overheaddoor2_guard_fail0)).append(":")
										.append(getString(R.string.act_user_overheaddoor2_guard_fail1));
							} else if (guardMask == 2) {
								String message = getString(R.string.act_user_overheaddoor2_guard_fail3);
								dialogManager.setPositiveListener(sensorListDialogListener);
								dialogManager.setNeutralListener(null);
								dialogManager.setNegativeListener(noopDialogListener);
								dialogManager.show(true, getString(R.string.dialog_title_message), message);
								return;
							}
						}

						if (message_sb != null) {
							dialogManager.setPositiveListener(noopDialogListener);
							dialogManager.setNeutralListener(null);
							dialogManager.setNegativeListener(null);
							dialogManager.show(false, getString(R.string.dialog_title_message),
									message_sb.toString());

							return;
						}
						// Arming uses command 128 with value 1. After either direction the guard
						// icon is redrawn, and a 6 s timeout redraws from device if no reply
						// dismisses the wait.
						sendCommandWithValue(device, (short) 128, (short) 1);
						device.doorInfo.guardOn = 1;
					}

					updateGuardState();

					dialogManager.setTimeoutListener(refreshTimeoutListener);
					dialogManager.startTimeout(6000L);
					return;
				}





				case R.id.togglebtnSW_user_overheaddoor_config :
				case R.id.togglebtnSWLand_user_overheaddoor_config :{
					// Portrait and landscape toggles are kept in step. Type 29 writes faceIndex 1
					// or 0, replacing its other bits, and copies that to deviceBackup before flag
					// 0x10 is added for the send. For example, a checked toggle sends faceIndex
					// 0x11.
					int tempInt = (device.deviceTypeCode == 29) ? 1 : 0;
					if (tempInt != 0) {
						if (v.getId() == R.id.togglebtnSW_user_overheaddoor_config) {
							if (!switchToggle.isChecked()) {
								device.doorInfo.faceIndex = 0;
								switchLandToggle.setChecked(false);
							} else {
								device.doorInfo.faceIndex = 1;
								switchLandToggle.setChecked(true);
							}
						} else{
							if (!switchLandToggle.isChecked()) {
								device.doorInfo.faceIndex = 0;
								switchToggle.setChecked(false);
							} else {
								device.doorInfo.faceIndex = 1;
								switchToggle.setChecked(true);
							}
						}
						deviceBackup.doorInfo.faceIndex = device.doorInfo.faceIndex;

						device.doorInfo.faceIndex |= 0x10;
						NetMessage msg = new NetMessage();
						msg.flags2 = 29;
						NetMessage.FullRecord2 record = new NetMessage.FullRecord2();
						device.fillPacket(record);
						record.mask = (short) 64;
						msg.buffer = (record.toBytes());
						msg.subtype = -26;
						NetClient.getInstance().sendData(msg.toBytes());

						dialogManager.setTimeoutListener(refreshTimeoutListener);
						dialogManager.startTimeout(6000L);
					} else {
						// Other types send relay 1 as command 8 with value 1 or 0, the same
						// message layout as sendCommandWithValue, but through the sendData call
						// without a session.
						int updateStatus = 1;
						if (v.getId() == R.id.togglebtnSW_user_overheaddoor_config) {
							if (!switchToggle.isChecked()) {
								updateStatus = 0;
								switchLandToggle.setChecked(false);
							} else {
								switchLandToggle.setChecked(true);
							}
						} else if (!switchLandToggle.isChecked()) {
							updateStatus = 0;
							switchToggle.setChecked(false);
						} else {
							switchToggle.setChecked(true);
						}
						NetMessage msg = new NetMessage();
						msg.flags = 4;
						msg.flags2 = 21;
						NetMessage.AddressInfo record = new NetMessage.AddressInfo();
						device.storeStamp(record.header);
						record.address = (short) 8;
						record.beta = (short) updateStatus;
						record.host = Arrays.copyOf(deviceInfo.getUserPhoneNumber().getBytes(), 20);
						msg.buffer = record.toBytes();
						msg.subtype = 43;
						NetClient.getInstance().sendData(msg.toBytes());

						dialogManager.setTimeoutListener(refreshTimeoutListener);
						dialogManager.startTimeout(6000L);
					}

					return;
				}



				case R.id.togglebtnSW2_user_overheaddoor_config :
				case R.id.togglebtnSW2Land_user_overheaddoor_config :{
					// Same as relay 1, with faceIndex 2, send flag 0x20 and command 16.
					int useNewMsg = (device.deviceTypeCode == 29) ? 1 : 0;
					if (useNewMsg != 0) {
						if (v.getId() == R.id.togglebtnSW2_user_overheaddoor_config) {
							if (!switch2Toggle.isChecked()) {
								device.doorInfo.faceIndex = 0;
								switch2LandToggle.setChecked(false);
							} else {
								device.doorInfo.faceIndex = 2;
								switch2LandToggle.setChecked(true);
							}
						} else{
							if (!switch2LandToggle.isChecked()) {
								device.doorInfo.faceIndex = 0;
								switch2Toggle.setChecked(false);
							} else {
								device.doorInfo.faceIndex = 2;
								switch2Toggle.setChecked(true);
							}
						}

						deviceBackup.doorInfo.faceIndex = device.doorInfo.faceIndex;

						device.doorInfo.faceIndex |= 0x20;
						NetMessage msg = new NetMessage();
						msg.flags2 = 29;
						NetMessage.FullRecord2 record = new NetMessage.FullRecord2();
						device.fillPacket(record);
						record.mask = (short) 64;
						msg.buffer = (record.toBytes());
						msg.subtype = -26;
						NetClient.getInstance().sendData(msg.toBytes());

						dialogManager.setTimeoutListener(refreshTimeoutListener);
						dialogManager.startTimeout(6000L);
					} else {
						int updateStatus = 1;
						if (v.getId() == R.id.togglebtnSW2_user_overheaddoor_config) {
							if (!switch2Toggle.isChecked()) {
								updateStatus = 0;
								switch2LandToggle.setChecked(false);
							} else {
								switch2LandToggle.setChecked(true);
							}
						} else if (!switch2LandToggle.isChecked()) {
							updateStatus = 0;
							switch2Toggle.setChecked(false);
						} else {
							switch2Toggle.setChecked(true);
						}
						NetMessage msg = new NetMessage();
						msg.flags = 4;
						msg.flags2 = 21;
						NetMessage.AddressInfo record = new NetMessage.AddressInfo();
						device.storeStamp(record.header);
						record.address = (short) 16;
						record.beta = (short) updateStatus;
						record.host = Arrays.copyOf(deviceInfo.getUserPhoneNumber().getBytes(), 20);
						msg.buffer = record.toBytes();
						msg.subtype = 43;
						NetClient.getInstance().sendData(msg.toBytes());

						dialogManager.setTimeoutListener(refreshTimeoutListener);
						dialogManager.startTimeout(6000L);
					}

					return;
				}

				case R.id.togglebtnLock_user_overheaddoor_config :{

					{
						// headIndex follows the toggle. Type 29 sends it as lockValue under mask
						// 2048, and other types as command 64. refreshViews then enables or
						// disables the motion buttons to match.
						if (lockToggle.isChecked()) {
							device.doorInfo.headIndex = (byte) 1;
						} else {
							device.doorInfo.headIndex = (byte) 0;
						}
						if ((device.deviceTypeCode == 29)) {
							sendDeviceControl((short) 2048, device.doorInfo.headIndex);
						} else {
							sendCommandWithValue(device, (short) 64, (short) device.doorInfo.headIndex);
						}

						refreshViews();
					}
					return;
				}

				case R.id.imgTalk_user_overheaddoor_config:{
					// A plain click on talk only ends talking, as a touch release does, and only
					// in HiCamera mode.
					if (!hiCamMode) {
						return;
					}
					talkImage.setImageResource(R.drawable.img_camhi_small_talk_off);

					if ((hiCamera == null) || (!talking)) {
						return;
					}
					talking = false;
					hiCamera.stopTalk();
					if (listening) {
						hiCamera.startListening();
					}

					return;
				}
				case R.id.imgSound_user_overheaddoor_config:
				{
					if (!hiCamMode) {
						return;
					}
					// Switches the listening flag and its icon even when no camera exists yet.
					if (!listening) {
						soundImage.setImageResource(R.drawable.img_camhi_small_speaker_on);
						listening = true;
						if (hiCamera != null) {
							hiCamera.startListening();
						}

					} else {
						soundImage.setImageResource(R.drawable.img_camhi_small_speaker_off);
						listening = false;
						if (hiCamera != null) {
							hiCamera.stopListening();
						}
					}
					return;
				}
				default:
					return;
			}
		}
	};


	View.OnLongClickListener onLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			// A long press on the video area in portrait opens camera setting. It applies the same
			// SSID and kind limit as the add-video button, with no nearbyEnabled bypass, and
			// requires userRight 1. Returning false leaves the event to other listeners.
			if ((v.getId() == R.id.rlayoutVideoTop_user_overheaddoor_config) &&
					(isPortrait()))
			{
				String wifiName = NetworkUtils.getWifiSsid(getApplicationContext());

				if ((kind != 2) && (kind != 3) && (wifiName.startsWith("SK-"))) {
					if (userRight == 1) {
						Intent cameraActivity = new Intent(ActivityUserOverheaddoor2Config.this, ActivityUserHomeGuardBoxSettingCamera.class);
						cameraActivity.putExtra("DEVICE", device);
						cameraActivity.putExtra("NODE", node);
						cameraActivity.putExtra("KIND", kind);
						startActivityForResult(cameraActivity, 63);
						return false;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_rightLimit), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}
	};


	View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			// Talk is push-to-talk: pressing pauses listening and starts talk, and releasing stops
			// talk and resumes listening. A press on the video area in portrait shows the
			// indicator or keeps it alive. false is returned so click and long-click still fire.
			int viewId = v.getId();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					if (viewId == R.id.imgTalk_user_overheaddoor_config) {
						if (hiCamMode) {
							talkImage.setImageResource(R.drawable.img_camhi_small_talk_off);

							if ((hiCamera == null) || (!talking)) {
								return false;
							}
							talking = false;
							hiCamera.stopTalk();
							if (listening) {
								hiCamera.startListening();
							}
						}
					}
					break;
				case MotionEvent.ACTION_DOWN:
					if (viewId == R.id.imgTalk_user_overheaddoor_config) {
						if (hiCamMode) {
							talkImage.setImageResource(R.drawable.img_camhi_small_talk_on);

							if ((hiCamera == null) || (talking)) {
								return false;
							}
							talking = true;
							if (listening) {
								hiCamera.stopListening();
							}
							hiCamera.startTalk();

						}
						break;
					} else if (viewId == R.id.rlayoutVideoTop_user_overheaddoor_config) {
						if (isPortrait()) {
							// A running indicator only has its counter reset. Otherwise a new
							// thread starts, which clears stopThreads first.
							if ((indicatorThread != null) && (indicatorThread.isAlive())) {
								indicatorCounter = 0;
							} else {
								indicatorCounter = 0;
								stopThreads = false;
								indicatorThread = new Thread(indicatorRunnable);
								indicatorThread.start();
							}
						}
						break;

					}
				default:
					break;
			}

			return false;
		}
	};

	FFGLRender.OnRenderStatusListener renderStatusListener = new FFGLRender.OnRenderStatusListener() {
		@Override
		public void onCaptureFinish(Bitmap photo) {
		}

		@Override
		public void onExceptionFinish(int error) {

			// A render error asks the bridge to accept again, if a bridge exists.
			if(tcpBridge != null)
				tcpBridge.requestAccept();
		}

		@Override
		public void onStart() {
		}
	};

	/**
	 * Installed by uiHandler message 5 during the staged exit. On expiry a timeout dialog is shown
	 * whose OK finishes.
	 */
	DialogManager.TimeoutListener connectTimeoutListener = new DialogManager.TimeoutListener()
	{
		@Override
		public void onTimeout()
		{
			dialogManager.dismiss();
			dialogManager.setPositiveListener(finishDialogListener);
			dialogManager.setNeutralListener(null);
			dialogManager.setNegativeListener(null);
			dialogManager.show(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};

	/**
	 * Used as the 6 s wait after a command. Its identity also marks that wait, so a message 66 can
	 * tell it is a reply and dismiss it. On expiry the views are redrawn from the device as it
	 * stands.
	 */
	DialogManager.TimeoutListener refreshTimeoutListener = new DialogManager.TimeoutListener()
	{
		@Override
		public void onTimeout()
		{
			refreshViews();
			if ((device.deviceTypeCode == 302) || (device.deviceTypeCode == 336) || (device.deviceTypeCode == 337)) {
				updateGuardState();
			}
		}
	};

	DialogInterface.OnClickListener finishDialogListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			setResult(-77);
			finish();
		}
	};

	DialogInterface.OnClickListener noopDialogListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{}
	};

	/**
	 * Runs from the media-failure and in-use dialogs. It stops video and all worker threads and
	 * marks the exit as requested.
	 */
	DialogInterface.OnClickListener stopMediaDialogListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			exitRequested = true;
			releaseRender();
			stopThreads = true;
			if ((mediaThread != null) && (mediaThread.isAlive())) {
				mediaThread.interrupt();
			}
			if ((indicatorThread != null) && (indicatorThread.isAlive())) {
				indicatorThread.interrupt();
			}
		}
	};

	DialogInterface.OnClickListener sensorListDialogListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Intent alarmActivity = new Intent(ActivityUserOverheaddoor2Config.this, ActivityUserOverheaddoor2ExpandList433.class);
			alarmActivity.putExtra("DEVICE", device);
			alarmActivity.putExtra("NODE", node);
			alarmActivity.putExtra("KIND", kind);
			// Request code 0 reaches the default branch of onActivityResult, so returning from the
			// list finishes only on a result of -77 or lower.
			startActivityForResult(alarmActivity, 0);
		}
	};


	/**
	 * Called from HiCamera's own threads, so UI feedback goes through uiHandler. IO type 4097 sets
	 * living and 4098 clears it. Session state 4 starts the live view once, and states 3 and -8
	 * show a media-failure toast.
	 */
	ICameraIOSessionCallback hiCamCallback = new ICameraIOSessionCallback()
	{
		@Override
		public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int length)
		{
			switch (type)
			{
			case 4098: 
				hiCamLiving = false;
				break;
			case 4097: 
				hiCamLiving = true;
				break;
			default: 
				break;
			}
		}

		@Override
		public void receiveSessionState(HiCamera camera, int state)
		{
			switch (state)
			{
			case 3: 
			case -8: 
				hiCamConnected = false;
				uiHandler.sendEmptyMessage(7);
				break;
			case 4: 
				hiCamConnected = true;
				if (!hiCamLiving)
				{
					hiCamera.startLiveShow(1, monitorView);
					hiCamLiving = true;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Posts message 0 to show the icon, then ticks every 65 ms until the counter passes 45, which
	 * takes about 47 ticks, roughly three seconds. It posts message 1 to hide the icon on exit,
	 * also when stopped.
	 */
	private Runnable indicatorRunnable = new Runnable() {
		@Override
		public void run()
		{
			uiHandler.sendEmptyMessage(0);
			while((!Thread.interrupted()) && (!stopThreads)){
				try {
					Thread.sleep(65);
				} catch (InterruptedException localInterruptedException) {
				}
				if (stopThreads){
					break;
				}
				if (indicatorCounter > 45) {
					indicatorCounter = 0;
					break;
				}
				indicatorCounter = indicatorCounter + 1;
			}
			uiHandler.sendEmptyMessage(1);
		}
	};


	/**
	 * Media state machine with a 50 ms step. Teardown always goes 4, 5, 6 and ends the loop,
	 * either finishing the activity or toasting.
	 */
	private Runnable mediaRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			while ((!Thread.interrupted()) && (!stopThreads)){
				switch (mediaState) {
					case 0:
						if (exitRequested) {
							mediaState = 4;
							mediaCounter = 0;
						}
						break;
					case 1:
						if (cameraDevice != null) {
							mediaState = 2;
							mediaCounter = 0;
						} else {
							mediaState = 0;
						}
						break;
					case 2:
						mediaState = 3;
						mediaCounter = 0;
						break;
					case 3:
						if (cameraDevice == null) {
							mediaState = 0;
							mediaCounter = 0;
							break;
						}
						// The start request repeats while no reply arrives. After a send the
						// counter runs 1 to 71 and then resets to 0, so the next send comes 72
						// ticks later, about 3.6 s. Message 97 stops this by moving to state 0.
						if (mediaCounter > 0) {
							if (mediaCounter > 70) {
								mediaCounter = 0;
							} else {
								mediaCounter++;
							}
							break;
						}
						mediaCounter++;
						{
							NetMessage msg = new NetMessage();
							msg.flags2 = 96;
							NetMessage.KeyedBlock record = new NetMessage.KeyedBlock();

							record.header.sessionId = cameraDevice.sequence;
							record.header.timestamp = cameraDevice.macAddress;
							record.header.flags = cameraDevice.kind;
							record.header.port = cameraDevice.deviceTypeCode;

							// Kind 6 asks the camera to start streaming. Kind 7, used in state 5,
							// asks it to stop.
							record.kind = 6;

							String ip = NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2Config.this);

							record.body = Arrays.copyOf(ip.getBytes(), 24);

							if (connectMode == 0) {
								record.mode = 1;
							} else if (connectMode == 1) {
								record.mode = 2;
							} else {
								record.mode = 0;
							}

							msg.buffer = record.toBytes();
							msg.subtype = 45;

							NetClient.getInstance().sendData(msg.toBytes());
						}
						break;
					case 4:
						// releaseRender is safe to call from this thread because it posts the view
						// removal to the UI thread.
						releaseRender();
						if (cameraDevice == null) {
							mediaState = 6;
							mediaCounter = 0;
						} else {
							mediaState = 5;
							mediaCounter = 0;
						}
						break;
					case 5:
						if (cameraDevice == null) {
							mediaState = 6;
							mediaCounter = 0;
						} else {
							NetMessage msg = new NetMessage();
							msg.flags2 = 96;
							NetMessage.KeyedBlock record = new NetMessage.KeyedBlock();

							record.header.sessionId = cameraDevice.sequence;
							record.header.timestamp = cameraDevice.macAddress;
							record.header.flags = cameraDevice.kind;
							record.header.port = cameraDevice.deviceTypeCode;

							record.kind = 7;

							String ip = NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2Config.this);

							record.body = Arrays.copyOf(ip.getBytes(), 24);

							if (connectMode == 0) {
								record.mode = 1;
							} else if (connectMode == 1) {
								record.mode = 2;
							} else {
								record.mode = 0;
							}

							msg.buffer = record.toBytes();
							msg.subtype = 45;

							NetClient netClient = NetClient.getInstance();
							netClient.sendData(msg.toBytes());

							// The same record is sent again with kind 5 after the kind 7 stop.
							record.kind = 5;
							msg.buffer = record.toBytes();
							netClient.sendData(msg.toBytes());

							mediaState = 6;
							mediaCounter = 0;
						}
						break;
					case 6:
						mediaState = 0;
						mediaCounter = 0;
						stopThreads = true;
						// exitDone ends exitWaitRunnable's polling. Finishing returns the current
						// device with RESULT_OK.
						exitDone = true;
						dialogManager.dismiss();
						if (keepActivity) {
							uiHandler.sendEmptyMessage(7);
							stopThreads = true;
						} else {
							mediaClosed = true;
							Intent intentBackToPref = new Intent();
							intentBackToPref.putExtra("DEVICE", device);
							setResult(RESULT_OK, intentBackToPref);
							finish();
						}
						break;
					default:
						break;
				}
				if (stopThreads) {
					break;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException localInterruptedException2) {
				}
			}
		}
	};

	/**
	 * Delay in ms before exitWaitRunnable installs the connect-timeout dialog.
	 */
	long exitWaitDelay = 5000L;

	boolean exitDone = false;

	/**
	 * Watches the staged exit. If it is not done within exitWaitDelay, message 5 starts a timeout
	 * dialog. The thread then polls every 10 ms until done or stopped and posts message 6 to
	 * dismiss. Returning early posts nothing.
	 */
	Runnable exitWaitRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (stopThreads) {
				return;
			}
			if (exitDone) {
				return;
			}
			try {
				Thread.sleep(exitWaitDelay);
			} catch (Exception localException) {
			}
			if (stopThreads) {
				return;
			}
			if (exitDone) {
				return;
			}
			uiHandler.sendEmptyMessage(5);
			while ((!Thread.interrupted()) && (!stopThreads) && (!exitDone)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException localInterruptedException) {
				}
			}
			uiHandler.sendEmptyMessage(6);
		}
	};

	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			// 0 and 1 show or hide the add-video icon. 4 starts RTSP on 127.0.0.1. 5 arms the
			// connect timeout: 35 s for kind 2, 20 s otherwise. 6 dismisses the dialog. 7 toasts a
			// media failure.
			switch (message.what) {
				case 0:
					if(addVideoImage != null){
						addVideoImage.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					if(addVideoImage != null){
						addVideoImage.setVisibility(View.INVISIBLE);
					}
					break;
				case 4:
					if ((cameraDevice != null)){

						if (cameraDevice.deviceTypeCode == 19){
							startRtspForCamera("127.0.0.1");
						}else{
							startRtspUrl("127.0.0.1");
						}
					}
					break;
				case 5:
					dialogManager.setTimeoutListener(connectTimeoutListener);
					if (kind == 2)
					{
						dialogManager.startTimeout(35000L);
					} else {
						dialogManager.startTimeout(20000L);
					}
					break;
				case 6:
					dialogManager.dismiss();
					break;
				case 7:
					Toast.makeText(getApplicationContext(), getString(R.string.act_user_doorbell_media_mediaConnFail), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}

		}
	};

	PowerManager.WakeLock wakeLock = null;


	/**
	 * Pairs with requestDataChannel. Task 51501 exists only when connectMode is above 0.
	 */
	private void closeDataChannel()
	{
		NetClient netClient = NetClient.getInstance();
		if (connectMode > 0) {
			netClient.removeTask(51501);
		}
	}

	/**
	 * The 64-bit session timestamp is written little-endian into buffer bytes 0 to 7. For example,
	 * 0x0102 gives buffer[0] = 0x02, buffer[1] = 0x01 and zeros after. It is sent for service 2
	 * over the session's own mode.
	 */
	private void sendNodeKeepAlive(GuardedConnection.SessionData session)
	{
		if (session == null) {
			return;
		}
		NetMessage msg = new NetMessage();
		msg.flags2 = 122;
		msg.subtype = 8;
		long id = session.timestamp;
		byte[] buffer = msg.buffer;
		buffer[0] = (byte) (int) (id & 0xffL);
		buffer[1] = (byte) (int) (id >> 8 & 0xffL);
		buffer[2] = (byte) (int) (id >> 16 & 0xffL);
		buffer[3] = (byte) (int) (id >> 24 & 0xffL);
		buffer[4] = (byte) (int) (id >> 32 & 0xffL);
		buffer[5] = (byte) (int) (id >> 40 & 0xffL);
		buffer[6] = (byte) (int) (id >> 48 & 0xffL);
		buffer[7] = (byte) (int) (id >> 56 & 0xffL);
		NetClient.getInstance().sendData(msg.toBytes(), session, 2, session.mode);
	}

	private void sendCommand(DeviceRecord record, short command)
	{
		sendCommandWithValue(record, command, (short) 1);
	}

	/**
	 * Sends one AddressInfo command: command in address, value in beta, and the user's phone
	 * number padded or cut to 20 bytes. It does nothing when offline (kind 0) or when record is
	 * null.
	 */
	private void sendCommandWithValue(DeviceRecord record, short command, short value)
	{
		if (this.kind == 0) {
			return;
		}
		if (record == null) {
			return;
		}
		NetMessage msg = new NetMessage();
		msg.flags = 4;
		msg.flags2 = 21;
		NetMessage.AddressInfo info = new NetMessage.AddressInfo();
		record.storeStamp(info.header);
		info.address = command;
		info.beta = value;
		info.host = Arrays.copyOf(deviceInfo.getUserPhoneNumber().getBytes(), 20);
		msg.buffer = info.toBytes();
		msg.subtype = 43;
		NetClient.getInstance().sendData(msg.toBytes(), node, kind);
	}

	/**
	 * Each step runs only when needed: the view is added once, the camera is created once and
	 * registered, then it connects if not connected, else starts the live view if not living.
	 * After a connect, the live view starts from session state 4 in hiCamCallback.
	 */
	private void startHiCam(String uid, String user, String pwsd)
	{
		if (!this.hiCamViewAdded)
		{
			this.monitorView = new ViewGLMonitorExt(this, null);
			this.videoLayout.addView(this.monitorView);
			this.hiCamViewAdded = true;
			AppLogger.logInfo("ActivityUserOverheaddoorConfig", "Hi Cam View add");
		}
		if (this.hiCamera == null)
		{
			this.hiCamera = new HiCamera(getApplicationContext(), uid, user, pwsd);
			this.hiCamera.registerIOSessionListener(this.hiCamCallback);
			HiCamManager.getInstance().camera = this.hiCamera;
		}
		if (!this.hiCamConnected)
		{
			this.hiCamera.connect();
			AppLogger.logInfo("ActivityUserOverheaddoorConfig", "Hi Cam Connecting:" + uid);

		}
		else if (!this.hiCamLiving)
		{
			this.monitorView.setCamera(this.hiCamera);
			this.monitorView.setEnableTouchPTZFunction(true);
			this.hiCamera.startLiveShow(1, this.monitorView);
			this.hiCamLiving = true;
			AppLogger.logInfo("ActivityUserOverheaddoorConfig", "Hi Cam Living:" + uid);
		}
		else
		{
			AppLogger.logInfo("ActivityUserOverheaddoorConfig", "Hi Cam Unknown:" + uid);
		}
	}

	/**
	 * Sends the whole device state as a full record. The mask selects which field carries
	 * paramByte: 32 sets doorAction and 2048 sets lockValue. Any other mask leaves the record
	 * unchanged. Offline or with no device it does nothing.
	 */
	private void sendDeviceControl(short paramShort, byte paramByte)
	{
		if ((this.kind == 0) || (this.device == null)) {
			return;
		}

		NetMessage request = new NetMessage();
		request.flags2 = 29;
		NetMessage.FullRecord2 record = new NetMessage.FullRecord2();
		device.fillPacket(record);
		record.mask = paramShort;
		if (paramShort == (short) 32) {
			record.doorAction = paramByte;
		} else if (paramShort == (short)2048) {
			record.lockValue = paramByte;
		}

		request.buffer = (record.toBytes());
		request.subtype = -26;
		NetClient.getInstance().sendData(request.toBytes(), node, kind);
	}

	/**
	 * true acquires a new lock and stores it in wakeLock, unless the stored one is still held.
	 * false releases the one stored there, if any.
	 */
	@SuppressLint("InvalidWakeLockTag")
	private void setWakeLock(boolean paramBoolean)
	{
		if (paramBoolean)
		{
			if ((this.wakeLock != null) && (this.wakeLock.isHeld())) {
				return;
			}
			PowerManager localPowerManager = (PowerManager)getSystemService("power");
			this.wakeLock = localPowerManager.newWakeLock(0x2000000A, "MyWakelockTag");
			this.wakeLock.acquire();
			return;
		}
		if (this.wakeLock == null) {
			return;
		}
		this.wakeLock.release();
	}

	private boolean startRtspForCamera(String ip)
	{
		// An already playing stream counts as success, so repeated calls do not rebuild the view.
		if ((rtsp != null) && (rtsp.isStart())) {
			return true;
		}
		if (cameraDevice == null) {
			return false;
		}

		this.videoLayout.removeAllViews();

		DeviceRecord.CalibrationData cameraInfo = this.cameraDevice.cameraInfo;
		// The camera is refused when rankByte has a bit that tierByte lacks. For example,
		// rankByte 0x03 and tierByte 0x01 give i = 0x01, and 0x03 ^ 0x01 = 0x02 is nonzero, so
		// it returns false. Empty host or stream path is also refused.
		byte i = (byte)(cameraInfo.rankByte & cameraInfo.tierByte);

		if ((this.cameraDevice.cameraInfo.rtspHost.equals("")) ||
				(this.cameraDevice.cameraInfo.rtspPath.equals(""))||
				((this.cameraDevice.cameraInfo.rankByte ^ i) != 0))
		{
			return false;
		}

		if(connectMode > 0){
			if(tcpBridge != null)
				tcpBridge.start();
		}

		if (render == null)
		{
			render = new FFGLRender();
		}
		if (rtsp == null) {
			rtsp = new FFRTSP(render, null, 0);
		}


		this.render.createRender(getApplicationContext());
		this.render.setStatusListener(this.renderStatusListener);

		videoLayout.addView(this.render.getView());

		this.render.requestFresh();

		String streamUrl = cameraDevice.cameraInfo.rtspHost;
		if ((ip != null) && (!ip.equals(""))) {
			streamUrl = ip;
		}
		if (this.cameraDevice.cameraInfo.rtspPort == 0) {
			streamUrl += ":554";
		} else {
			streamUrl += ":" + Short.toString(cameraDevice.cameraInfo.rtspPort);
		}
		if (connectMode > 0)
		{
			streamUrl = "127.0.0.1:5999";
		}

		// iconText takes priority over rtspPath as the stream path.
		String streamPath = cameraDevice.cameraInfo.iconText;
		if(streamPath.equals(""))
			streamPath = this.cameraDevice.cameraInfo.rtspPath;

		// Credentials are added only when nameText and prefixText are both nonempty.
		if ((!this.cameraDevice.cameraInfo.nameText.equals("")) && (!this.cameraDevice.cameraInfo.prefixText.equals(""))) {
			streamUrl = "rtsp://" + cameraDevice.cameraInfo.nameText + ":" + cameraDevice.cameraInfo.prefixText  + "@" + streamUrl + "/"  + streamPath;
		} else {
			streamUrl = "rtsp://" + streamUrl + "/"  + streamPath;
		}
		return this.rtsp.start(streamUrl, "4000000");
	}

	/**
	 * Compares pixel width with height rather than the configuration, so a square display counts
	 * as landscape.
	 */
	private boolean isPortrait()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		return dm.widthPixels < dm.heightPixels ? true : false;
	}

	private boolean startRtspUrl(String ip) {
		if ((rtsp != null) && (this.rtsp.isStart())) {
			return true;
		}

		videoLayout.removeAllViews();

		if(connectMode > 0){
			if(tcpBridge != null)
				tcpBridge.start();
		}

		if (render == null)
		{
			render = new FFGLRender();
		}
		if (rtsp == null) {
			rtsp = new FFRTSP(render, null, 0);
		}


		this.render.createRender(getApplicationContext());
		this.render.setStatusListener(this.renderStatusListener);

		videoLayout.addView(this.render.getView());

		this.render.requestFresh();
		if(connectMode > 0){
			ip = "127.0.0.1:5999";
		} else if (ip.equals("")) {
			return false;
		}

		String url = "rtsp://"+ip+"/user=admin_password=CAMERA_PASSWORD_channel=1_stream=1.sdp?real_stream";
		return this.rtsp.start(url, "4000000");
	}



	/**
	 * connectMode 2 takes the host from the service message for node.mode. connectMode 1 uses
	 * node.token for kind 3 and node.label otherwise. connectMode 0 has no data channel. Task id
	 * 51501 matches removeTask in closeDataChannel.
	 */
	private void requestDataChannel() {

		NetClient netClient = NetClient.getInstance();
		String requestIp;
		if(connectMode == 2){
			requestIp = netClient.getServiceMessage(node.mode);
		}else if(connectMode == 1){
			requestIp = kind == 3 ? node.token : node.label;
		}else{
			return;
		}
		netClient.addTask((byte)0, requestIp, 51501);
	}


	/**
	 * Undoes startHiCam in reverse: stop live view, unregister and disconnect, remove view. Each
	 * step is guarded, so a repeat call does nothing.
	 */
	private void disconnectHiCam()
	{
		if (this.hiCamLiving)
		{
			if (this.hiCamera != null)
			{
				this.hiCamera.stopLiveShow();
				AppLogger.logInfo("ActivityUserOverheaddoorConfig", "Hi Cam Stop Live");
			}
			this.hiCamLiving = false;
		}
		if (this.hiCamera != null)
		{
			this.hiCamera.unregisterIOSessionListener();
			this.hiCamera.disconnect(1);
			this.hiCamera = null;
			this.hiCamConnected = false;
			AppLogger.logInfo("ActivityUserOverheaddoorConfig", "Hi Cam Disconnect");

		}
		if (this.hiCamViewAdded)
		{
			this.videoLayout.removeAllViews();
			this.hiCamViewAdded = false;
			AppLogger.logInfo("ActivityUserOverheaddoorConfig", "Hi Cam Remove view");
		}
	}

	/**
	 * Stops the bridge and the player and nulls them, so the next start builds new ones. View
	 * removal is posted to the UI thread because the media thread also calls this.
	 */
	private void releaseRender()
	{
		if (this.tcpBridge != null) {
			this.tcpBridge.stop();
			this.tcpBridge = null;
		}

		if ((this.rtsp != null) && (this.rtsp.isStart())) {
			this.rtsp.stop();
		}
		this.rtsp = null;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				videoLayout.removeAllViews();
			}
		});
		if (this.render != null)
		{
			this.render.clearRender();
			this.render = null;
		}
	}

	/**
	 * Asks for the device's state with a header stamped from device, using flags 3 and flags2 7.
	 */
	private void sendStateQuery()
	{
		if (this.kind == 0) {
			return;
		}
		NetMessage request = new NetMessage();
		request.flags = 3;
		request.flags2 = 7;

		NetMessage.Header record = new NetMessage.Header();
		this.device.storeStamp(record);

		request.buffer = (record.toBytes());
		request.subtype = 19;
		NetClient.getInstance().sendData(request.toBytes(), node, kind);
	}

	/**
	 * Sends three queries: flags2 27 with only the node timestamp, then -78 and -56 with the
	 * device's macAddress, type code and kind. Offline it does nothing.
	 */
	private void sendStatusQueries() {
		if (this.kind == 0) {
			return;
		}
		NetMessage msg = new NetMessage();

		msg.flags = 0;
		msg.flags2 = 27;

		NetMessage.Header record = new NetMessage.Header();
		record.sessionId = node.timestamp;
		record.timestamp = 0L;
		record.port = 0;
		record.flags = 0;
		msg.buffer = (record.toBytes());
		msg.subtype = 19;
		NetClient.getInstance().sendData(msg.toBytes(), node, kind);

		msg = new NetMessage();

		msg.flags = 0;
		msg.flags2 = -78;

		record = new NetMessage.Header();
		record.sessionId = node.timestamp;
		record.timestamp = device.macAddress;
		record.port = device.deviceTypeCode;
		record.flags = device.kind;
		msg.buffer = (record.toBytes());
		msg.subtype = 19;
		NetClient.getInstance().sendData(msg.toBytes(), node, kind);

		msg = new NetMessage();

		msg.flags = 0;
		msg.flags2 = -56;

		record = new NetMessage.Header();
		record.sessionId = node.timestamp;
		record.timestamp = device.macAddress;
		record.port = device.deviceTypeCode;
		record.flags = device.kind;
		msg.buffer = (record.toBytes());
		msg.subtype = 19;
		NetClient.getInstance().sendData(msg.toBytes(), node, kind);

	}

	/**
	 * Draws everything from device.doorInfo. Bit 0x80 of legIndex clear means sensor state is
	 * unknown, so lights are black. When it is set, bodyIndex bits 0x01, 0x02 and 0x04 light
	 * sensors 1 to 3 red when set and green when clear. For example, bodyIndex 0x05 gives red,
	 * green, red.
	 */
	private void refreshViews()
	{

		// Names of ten or more characters use 16 sp instead of 20 sp.
		if(device.name.length() >= 10){
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}else{
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		nameText.setText(device.name);


		if((device.doorInfo.legIndex & 0x80) == 0){
			sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
			sensor3Text.setText(getString(R.string.act_user_overheaddoor2_sensor3_triggle_no));
		}else{
			if((device.doorInfo.bodyIndex & 0x04) > 0){
				sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_redlight);
				sensor3Text.setText(getString(R.string.act_user_overheaddoor2_sensor3_triggle_on));
			}else{
				sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
				sensor3Text.setText(getString(R.string.act_user_overheaddoor2_sensor3_triggle_off));
			}
		}

		// Sensor 2 is hidden for 29, 305, 335, 338 and 342. It shows fixed strings for 308, 317,
		// 324 and 336, and its configured name for other types.
		switch(device.deviceTypeCode){
			case 29:
			case 305:
			case 335:
			case 338:
			case 342:
				sensor2Light.setVisibility(View.GONE);
				sensor2Text.setVisibility(View.GONE);
			break;
			case 308:
			case 317:
			case 324:
			case 336:
				if((device.doorInfo.legIndex & 0x80) == 0){
					sensor2Light.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
					sensor2Text.setText(getString(R.string.act_user_overheaddoor2_sensor2_triggle_no));
				}else{
					if((device.doorInfo.bodyIndex & 0x02) > 0){
						sensor2Light.setImageResource(R.drawable.img_item_overheaddoor_redlight);
						sensor2Text.setText(getString(R.string.act_user_overheaddoor2_sensor2_triggle_on));
					}else{
						sensor2Light.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
						sensor2Text.setText(getString(R.string.act_user_overheaddoor2_sensor2_triggle_off));
					}
				}
				break;
			default:
				if((device.doorInfo.legIndex & 0x80) == 0){
					sensor2Light.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
				}else{
					if((device.doorInfo.bodyIndex & 0x02) > 0){
						sensor2Light.setImageResource(R.drawable.img_item_overheaddoor_redlight);
					}else{
						sensor2Light.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
					}
				}
				sensor2Text.setText(device.doorInfo.sensor2Name);
				break;
		}



		if((device.doorInfo.legIndex & 0x80) == 0){
			sensor1Light.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
		}else{
			if((device.doorInfo.bodyIndex & 0x01) > 0){
				sensor1Light.setImageResource(R.drawable.img_item_overheaddoor_redlight);
			}else{
				sensor1Light.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
			}
		}


		sensor1Text.setText(device.doorInfo.sensor1Name);

		switchText.setText(device.doorInfo.relay1Name);
		switch2Text.setText(device.doorInfo.relay2Name);

		boolean checked;
		if ((device.doorInfo.faceIndex & (0x01)) != 0)
		{
			checked = true;
		}
		else
		{
			checked = false;
		}
		// setChecked is called only on a real change, for each of the paired portrait and
		// landscape toggles.
		if (checked != switchToggle.isChecked())
		{
			switchToggle.setChecked(checked);
		}
		if (checked != switchLandToggle.isChecked())
		{
			switchLandToggle.setChecked(checked);
		}

		boolean switch2Checked;
		if ((device.doorInfo.faceIndex & 0x02) != 0)
		{
			switch2Checked = true;
		}
		else
		{
			switch2Checked = false;
		}
		if (switch2Checked != switch2Toggle.isChecked())
		{
			switch2Toggle.setChecked(switch2Checked);
		}
		if (switch2Checked != switch2LandToggle.isChecked())
		{
			switch2LandToggle.setChecked(switch2Checked);
		}


		// The pressed pause icon shows only for levelByte 2, classByte 0 and faceIndex bit 0x04,
		// the state flipped by the pause button.
		if ((device.doorInfo.levelByte == 2) && (device.doorInfo.classByte == 0)
				&& ((device.doorInfo.faceIndex & 0x04) != 0)) {
			pauseImage.setImageResource(R.drawable.selector_item_button_overhead_stop_press);
			pauseLandImage.setImageResource(R.drawable.selector_item_button_overhead_stop_press);
		} else {
			pauseImage.setImageResource(R.drawable.selector_item_button_overhead_stop);
			pauseLandImage.setImageResource(R.drawable.selector_item_button_overhead_stop);
		}

		// headIndex is a signed byte, so only values 1 to 127 count as locked. Locked disables all
		// six up, pause and down buttons.
		if (device.doorInfo.headIndex > 0)
		{
			checked = true;
		}else{
			checked = false;
		}
		if (checked != this.lockToggle.isChecked()) {
			this.lockToggle.setChecked(checked);
		}

		if (checked) {
			this.upImage.setEnabled(false);
			this.pauseImage.setEnabled(false);
			this.downImage.setEnabled(false);

			this.upLandImage.setEnabled(false);
			this.pauseLandImage.setEnabled(false);
			this.downLandImage.setEnabled(false);
		}
		else
		{
			this.upImage.setEnabled(true);
			this.pauseImage.setEnabled(true);
			this.downImage.setEnabled(true);

			this.upLandImage.setEnabled(true);
			this.pauseLandImage.setEnabled(true);
			this.downLandImage.setEnabled(true);
		}
	}

	/**
	 * Portrait shows the title and tool bars, hides the landscape controls and gives the video
	 * weight 0.2 with 10 and 8 dp side margins. Landscape hides the bars and lets the video fill
	 * with no margins. Relay toggles are hidden per device type.
	 */
	private void updateLayout()
	{

		LinearLayout.LayoutParams layoutParams;
		if (isPortrait())
		{
			this.ctrlLandLayout.setVisibility(View.GONE);
			switchLandToggle.setVisibility(View.GONE);
			switch2LandToggle.setVisibility(View.GONE);

			switch(device.deviceTypeCode){
				case 305:
				case 317:
				case 335:
				case 338:
				case 342:
					this.switchText.setVisibility(View.GONE);
					this.switchToggle.setVisibility(View.GONE);
					break;
				default:
					break;
			}

			switch(device.deviceTypeCode){
				case 29:
				case 305:
				case 308:
				case 317:
				case 324:
				case 335:
				case 336:
				case 338:
				case 342:
					this.switch2Text.setVisibility(View.GONE);
					this.switch2Toggle.setVisibility(View.GONE);
					break;
				default:
					break;
			}

			this.titleLayout.setVisibility(View.VISIBLE);
			this.intraToolLayout.setVisibility(View.VISIBLE);


			this.bottomToolLayout.setVisibility(View.VISIBLE);


			layoutParams = (LinearLayout.LayoutParams)this.videoTopLayout.getLayoutParams();

			if (layoutParams != null)
			{

				layoutParams.leftMargin=(int)DisplayUtils.dpToPx(10.0F, getApplicationContext());
				layoutParams.rightMargin=(int)DisplayUtils.dpToPx(8.0F, getApplicationContext());

				layoutParams.width= -1;

				layoutParams.height=0;

				layoutParams.weight=0.2f;
				videoTopLayout.setLayoutParams(layoutParams);
			}


			layoutParams = (LinearLayout.LayoutParams)this.videoToolsLayout.getLayoutParams();
			if (layoutParams == null) {
				// Missing layout params for the tools layout end the method early.
				return;
			}
			layoutParams.weight = 0.2f;
			this.videoToolsLayout.setLayoutParams(layoutParams);
		} else {
			this.titleLayout.setVisibility(View.GONE);
			this.intraToolLayout.setVisibility(View.GONE);

			this.bottomToolLayout.setVisibility(View.GONE);

			this.ctrlLandLayout.setVisibility(View.VISIBLE);

			switch(device.deviceTypeCode){
				case 29:
				case 308:
				case 324:
				case 336:
					this.switchLandToggle.setVisibility(View.VISIBLE);
					this.switch2LandToggle.setVisibility(View.GONE);
					break;
				case 305:
				case 317:
				case 335:
				case 338:
				case 342:
					this.switchLandToggle.setVisibility(View.GONE);
					this.switch2LandToggle.setVisibility(View.GONE);
					break;
				default:
					this.switchLandToggle.setVisibility(View.VISIBLE);
					this.switch2LandToggle.setVisibility(View.VISIBLE);
					break;
			}

			layoutParams = (LinearLayout.LayoutParams)this.videoTopLayout.getLayoutParams();

			if (layoutParams != null)
			{
				layoutParams.width= -1;
				layoutParams.height=-1;
				layoutParams.weight=0.00f;
				layoutParams.setMargins(0, 0, 0, 0);
				this.videoTopLayout.setLayoutParams(layoutParams);
			}

			layoutParams = (LinearLayout.LayoutParams)this.videoToolsLayout.getLayoutParams();
			if (layoutParams == null) {
				return;
			}
			layoutParams.weight = 0.1f;
			this.videoToolsLayout.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Guard on shows a red icon when guardAlarm is nonzero, green otherwise. Guard off shows
	 * yellow for types 336 and 337 when genderByte is 2, and for other types when any enabled
	 * sensor is open, green otherwise.
	 */
	private void updateGuardState()
	{
		int i = device.doorInfo.guardOn != 0 ? 1 : 0;
		openSensors = (byte) (device.doorInfo.genderByte & device.doorInfo.bodyIndex);
		if (i != 0)
		{
			guardText.setText(getString(R.string.act_user_overheaddoor2_security_on));
			if(device.doorInfo.guardAlarm != 0){
				guardImage.setImageResource(R.drawable.img_relay_guard_on_red);
			}else{
				guardImage.setImageResource(R.drawable.img_relay_guard_on_green);
			}
		}
		else
		{

			guardText.setText(getString(R.string.act_user_overheaddoor2_security_off));

			if ((device.deviceTypeCode == 336)||(device.deviceTypeCode == 337))
			{
				if (device.doorInfo.genderByte == 2)
				{
					guardImage.setImageResource(R.drawable.img_relay_guard_off_yellow);
				}
				else
				{
					guardImage.setImageResource(R.drawable.img_relay_guard_off_green);
				}
			}else{
				if (openSensors != 0){
					guardImage.setImageResource(R.drawable.img_relay_guard_off_yellow);
				}else{
					guardImage.setImageResource(R.drawable.img_relay_guard_off_green);
				}
			}


		}

	}

	@Override
	protected void onActivityResult(int RequestCode, int ResultCode, Intent data)
	{
		super.onActivityResult(RequestCode, ResultCode, data);
		// A result of -77 or lower is passed on and the activity finishes. Otherwise resumedOnce
		// is cleared, so the following onResume reconnects instead of finishing.
		if (ResultCode <= -77) {
			setResult(ResultCode);
		} else {
			this.resumedOnce = false;
			switch (RequestCode)
			{

				// An OK from setting, history or accessory adopts the returned device and marks it
				// changed. It finishes with -77 only when NEED_FINISH is set.
				case 62:
					if (data == null) {
						return;
					}
					if (ResultCode != -1) {
						return;
					}
					Bundle extras = data.getExtras();
					DeviceRecord returnedDevice = (DeviceRecord)extras.getSerializable("DEVICE");
					boolean needFinish = extras.getBoolean("NEED_FINISH", false);
					device = returnedDevice;
					deviceBackup = returnedDevice.copy();
					deviceChanged = true;
					if (!needFinish) {
						return;
					}
					break;
				// An OK with data from camera setting always finishes with -77.
				case 63:
					if (data == null) {
						return;
					}
					if (ResultCode != -1) {
						return;
					}
					break;
				default:
					return;
			}
			setResult(-77);
		}
		finish();
	}


	@Override
	public void onBackPressed()
	{
		// Offline there is nothing to stop, so the plain back action runs.
		if(this.kind == 0){

			super.onBackPressed();
			return;
		}

		if(hiCamMode){
			if ((device != null) && (deviceBackup != null))
			{
				Intent intentBackToPref = new Intent();
				intentBackToPref.putExtra("DEVICE", device);
				setResult(RESULT_OK, intentBackToPref);
				finish();
				return;
			}
		}else {
			// With relayed video running, the first press starts teardown at state 4 and the
			// exit-wait thread; the media thread later finishes the activity. A second press after
			// that runs the plain back action.
			if ((connectMode > 0) && (!keepActivity) && (mediaConnected)) {
				if (exitRequested) {
					super.onBackPressed();
					return;
				}
				mediaState = 4;
				mediaCounter = 0;
				exitRequested = true;
				if ((waitThread != null) && (waitThread.isAlive())) {
					return;
				}
				waitThread = new Thread(exitWaitRunnable);
				exitDone = false;
				waitThread.start();
				return;
			}
			// Otherwise the current device is returned with RESULT_OK.
			if ((device != null) && (deviceBackup != null))
			{
				Intent intentBackToPref = new Intent();
				intentBackToPref.putExtra("DEVICE", device);
				setResult(RESULT_OK, intentBackToPref);
				finish();
				return;
			}
		}
		super.onBackPressed();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is rebuilt only when the orientation changes, not on other configuration
		// changes.
		if(lastOrientation != newConfig.orientation){
			updateLayout();
			lastOrientation = newConfig.orientation;
		}

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// Extras select the video path (HICAM_MODE, CONNECT_MODE), the session and kind, the
		// device and the optional camera record.
		forceMode = getIntent().getIntExtra("FORCEMODE", 0);
		hiCamMode = getIntent().getBooleanExtra("HICAM_MODE", false);
		node = ((GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE"));
		kind = getIntent().getIntExtra("KIND", 0);
		device = ((DeviceRecord)getIntent().getSerializableExtra("DEVICE"));
		cameraDevice = ((DeviceRecord)getIntent().getSerializableExtra("DEVICE_CAMERA"));
		connectMode = getIntent().getIntExtra("CONNECT_MODE", 0);

		if (hiCamMode)
		{
			hiCamUid = getIntent().getStringExtra("HICAM_UID");
			hiCamUser = getIntent().getStringExtra("HICAM_USER");
			hiCamPassword = getIntent().getStringExtra("HICAM_PASSWORD");
		}

		// Missing extras fall back to an empty session and a type 302 device, so later code can
		// read both without null checks.
		if (node == null) {
			node = new GuardedConnection.SessionData();
		}
		if (device == null) {
			device = new DeviceRecord((short)302);
		}
		deviceBackup = this.device.copy();
		// levelByte 1 uses the horizontal layout. levelByte 2 hides only the portrait up and down
		// buttons.
		if (device.doorInfo.levelByte == 1) {
			setContentView(R.layout.activity_user_overheaddoor2_config_horizontal);
		} else {
			setContentView(R.layout.activity_user_overheaddoor2_config);
		}

		if (hiCamMode) {
			HiCamManager.getInstance().init(this);
		}

		// The dialog manager, foreground receiver and settings store are created before any
		// listener can use them.
		dialogManager = new DialogManager(this);

		foregroundReceiver = new Receive_Foreground(this, device);

		deviceInfo = new SettingsStore(getApplicationContext());

		// Only types 302, 336 and 337 have a guard, so only they enable the receiver's guard
		// handling and the guard button.
		if((device.deviceTypeCode == 302) ||
				(device.deviceTypeCode == 336)  ||
				(device.deviceTypeCode == 337)
				)
			foregroundReceiver.setGuardEnabled(true);


		ImageView backImage = ((ImageView)findViewById(R.id.imgBack_user_overheaddoor_config));
		ImageView homeImage = ((ImageView)findViewById(R.id.imgHome_user_overheaddoor_config));
		ImageView accImage = ((ImageView)findViewById(R.id.imgAcc_user_overheaddoor_config));
		ImageView setupImage = ((ImageView)findViewById(R.id.imgSetup_user_overheaddoor_config));
		ImageView historyImage = ((ImageView)findViewById(R.id.imgHistory_user_overheaddoor_config));


		videoTopLayout =((RelativeLayout)findViewById(R.id.rlayoutVideoTop_user_overheaddoor_config));
		videoLayout = ((LinearLayout)findViewById(R.id.llayoutVideo_user_overheaddoor_config));
		upImage = ((ImageView)findViewById(R.id.imgUp_user_overheaddoor_config));
		pauseImage = ((ImageView)findViewById(R.id.imgPause_user_overheaddoor_config));
		downImage = ((ImageView)findViewById(R.id.imgDown_user_overheaddoor_config));
		addVideoImage = ((ImageView)findViewById(R.id.imgAddVideo_user_overheaddoor_config));

		nameText = ((TextView)findViewById(R.id.txtName_user_overheaddoor_config));
		switchText = ((TextView)findViewById(R.id.txtSW_user_overheaddoor_config));
		switch2Text = ((TextView)findViewById(R.id.txtSW2_user_overheaddoor_config));
		lockToggle = ((ToggleButton)findViewById(R.id.togglebtnLock_user_overheaddoor_config));
		switchToggle = ((ToggleButton)findViewById(R.id.togglebtnSW_user_overheaddoor_config));
		switch2Toggle = ((ToggleButton)findViewById(R.id.togglebtnSW2_user_overheaddoor_config));
		sensor1Text = ((TextView)findViewById(R.id.txtSensor1_user_overheaddoor_config));
		sensor2Text = ((TextView)findViewById(R.id.txtSensor2_user_overheaddoor_config));
		sensor3Text = ((TextView)findViewById(R.id.txtSensor3_user_overheaddoor_config));
		sensor1Light = ((ImageView)findViewById(R.id.imgSensorlight1_user_overheaddoor_config));
		sensor2Light = ((ImageView)findViewById(R.id.imgSensorlight2_user_overheaddoor_config));
		sensor3Light = ((ImageView)findViewById(R.id.imgSensorlight3_user_overheaddoor_config));


		guardLayout = ((LinearLayout)findViewById(R.id.llayoutGuard_user_overheaddoor_config));
		guardText = ((TextView)findViewById(R.id.txtGuard_user_overheaddoor_config));
		guardImage = ((ImageView)findViewById(R.id.imgGuard_user_overheaddoor_config));

		videoToolsLayout = ((LinearLayout)findViewById(R.id.llayoutVideoTools_user_overheaddoor_config));
		soundImage = ((ImageView)findViewById(R.id.imgSound_user_overheaddoor_config));
		talkImage = ((ImageView)findViewById(R.id.imgTalk_user_overheaddoor_config));
		addVImage = ((ImageView)findViewById(R.id.imgAddV_user_overheaddoor_config));


		upLandImage = ((ImageView)findViewById(R.id.imgUpLand_user_overheaddoor_config));
		pauseLandImage = ((ImageView)findViewById(R.id.imgPauseLand_user_overheaddoor_config));
		downLandImage = ((ImageView)findViewById(R.id.imgDownLand_user_overheaddoor_config));
		switchLandToggle = ((ToggleButton)findViewById(R.id.togglebtnSWLand_user_overheaddoor_config));
		switch2LandToggle = ((ToggleButton)findViewById(R.id.togglebtnSW2Land_user_overheaddoor_config));


		titleLayout = ((RelativeLayout)findViewById(R.id.rlayoutTitle_user_overheaddoor_config));
		ctrlLandLayout=((LinearLayout)findViewById(R.id.llayoutCtrlLand_user_overheaddoor_config));
		intraToolLayout = ((LinearLayout)findViewById(R.id.llayoutIntraTool_user_overheaddoor_config));
		bottomToolLayout = ((LinearLayout)findViewById(R.id.llayoutBottomTool_user_overheaddoor_config));



		deviceChanged = false;
		resumedOnce = false;
		openSensors = ((byte)0);


		if (device.doorInfo.levelByte == 2) {
			upImage.setVisibility(View.INVISIBLE);
			downImage.setVisibility(View.INVISIBLE);
		}


		// The rights source depends on kind: node.kind for 1, node.flags for 2, node.level for 3.
		// mainActive overrides it with 1.
		if (kind != 0)
		{
			userRight = 0;
			if (kind == 1) {
				userRight = node.kind;
			} else if (kind == 2) {
				userRight = node.flags;
			} else if (kind == 3) {
				userRight = node.level;
			}
			if (ApplicationIOTNoGroup.getInstance().mainActive){
				userRight = 1;
			}
			if (userRight != 1)
			{
				setupImage.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			userRight = 1;
		}

		hiCamViewAdded = false;
		hiCamLiving = false;
		hiCamConnected = false;
		listening = false;
		talking = false;
		// Offline mode shows a sample type 302 device with identity 77 and a fixed name.
		if (kind == 0)
		{

			device.sequence  = 77L;
			device.macAddress = 77L;
			device.deviceTypeCode = 302;
			nameText.setText("\u9435\u6372\u95801\u865f");

		}
		refreshViews();
		if((device.deviceTypeCode == 302) ||
				(device.deviceTypeCode == 336)  ||
				(device.deviceTypeCode == 337)
				)
			updateGuardState();


		// Hides the sensors, relays and guard panel each device type lacks. Type 336 is the only
		// one that forces the guard panel visible.
		switch(device.deviceTypeCode){
			case 29:
				sensor1Text.setVisibility(View.GONE);
				sensor1Light.setVisibility(View.GONE);
				sensor2Text.setVisibility(View.GONE);
				sensor2Light.setVisibility(View.GONE);
				switch2Text.setVisibility(View.GONE);
				switch2Toggle.setVisibility(View.GONE);
				guardLayout.setVisibility(View.GONE);
				break;
			case 305:
			case 335:
			case 338:
			case 342:
				sensor1Text.setVisibility(View.GONE);
				sensor1Light.setVisibility(View.GONE);
				sensor2Text.setVisibility(View.GONE);
				sensor2Light.setVisibility(View.GONE);
				switchText.setVisibility(View.GONE);
				switchToggle.setVisibility(View.GONE);
				switch2Text.setVisibility(View.GONE);
				switch2Toggle.setVisibility(View.GONE);
				guardLayout.setVisibility(View.GONE);
				break;
			case 317:
				sensor1Text.setVisibility(View.GONE);
				sensor1Light.setVisibility(View.GONE);
				switchText.setVisibility(View.GONE);
				switchToggle.setVisibility(View.GONE);
				switch2Text.setVisibility(View.GONE);
				switch2Toggle.setVisibility(View.GONE);
				guardLayout.setVisibility(View.GONE);
				break;
			case 308:
			case 324:
				sensor1Text.setVisibility(View.GONE);
				sensor1Light.setVisibility(View.GONE);
				switch2Text.setVisibility(View.GONE);
				switch2Toggle.setVisibility(View.GONE);
				guardLayout.setVisibility(View.GONE);
				break;
			case 336:
				sensor1Text.setVisibility(View.GONE);
				sensor1Light.setVisibility(View.GONE);
				switch2Text.setVisibility(View.GONE);
				switch2Toggle.setVisibility(View.GONE);
				guardLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}

		// Only types 335, 336 and 337 get the accessory list button.
		switch(device.deviceTypeCode){
			case 335:
			case 336:
			case 337:
				accImage.setVisibility(View.VISIBLE);
				accImage.setClickable(true);
				accImage.setOnClickListener(clickListener);
				break;
			default:
				break;
		}

		backImage.setClickable(true);
		backImage.setOnClickListener(clickListener);
		homeImage.setClickable(true);
		homeImage.setOnClickListener(clickListener);
		setupImage.setClickable(true);
		setupImage.setOnClickListener(clickListener);
		historyImage.setClickable(true);
		historyImage.setOnClickListener(clickListener);

		lockToggle.setClickable(true);
		lockToggle.setOnClickListener(clickListener);
		upImage.setClickable(true);
		upImage.setOnClickListener(clickListener);
		pauseImage.setClickable(true);
		pauseImage.setOnClickListener(clickListener);
		downImage.setClickable(true);
		downImage.setOnClickListener(clickListener);
		switchToggle.setClickable(true);
		switchToggle.setOnClickListener(clickListener);
		switch2Toggle.setClickable(true);
		switch2Toggle.setOnClickListener(clickListener);

		upLandImage.setClickable(true);
		upLandImage.setOnClickListener(clickListener);
		pauseLandImage.setClickable(true);
		pauseLandImage.setOnClickListener(clickListener);
		downLandImage.setClickable(true);
		downLandImage.setOnClickListener(clickListener);
		switchLandToggle.setClickable(true);
		switchLandToggle.setOnClickListener(clickListener);
		switch2LandToggle.setClickable(true);
		switch2LandToggle.setOnClickListener(clickListener);


		if((device.deviceTypeCode == 302) ||
				(device.deviceTypeCode == 336)  ||
				(device.deviceTypeCode == 337)
				){
			guardImage.setClickable(true);
			guardImage.setOnClickListener(clickListener);
		}

		soundImage.setClickable(true);
		soundImage.setOnClickListener(clickListener);
		talkImage.setClickable(true);
		talkImage.setOnClickListener(clickListener);
		// The talk button has both listeners: touch drives push-to-talk, and click only ends talk.
		talkImage.setOnTouchListener(touchListener);
		addVImage.setClickable(true);
		addVImage.setOnClickListener(clickListener);
		videoTopLayout.setOnLongClickListener(onLongClickListener);
		videoTopLayout.setOnTouchListener(touchListener);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (deviceInfo != null) {
			deviceInfo.close();
		}
		// The dialog is released before any waiting, so no dialog outlives the activity.
		dialogManager.release();

		// In HiCamera mode it waits one second before HiCamManager.uninit. In RTSP mode with a
		// camera it also waits one second.
		if(hiCamMode){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e){
				e.printStackTrace();
			}
			HiCamManager.getInstance().uninit();
		}else if(cameraDevice != null){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e){
				e.printStackTrace();
			}
		}

	}
	@Override
	protected void onPause()
	{
		super.onPause();

		// Only an online screen has anything to stop. setWakeLock(false) can throw a
		// RuntimeException when the lock is no longer held, so that is caught.
		if(kind != 0){
			try {
				setWakeLock(false);
			} catch (RuntimeException localRuntimeException) {
				localRuntimeException.printStackTrace();
			}
			stopThreads = true;

			if ((indicatorThread != null) && (indicatorThread.isAlive()))
			{
				indicatorThread.interrupt();
			}

			// HiCamera: talk and listening are stopped and their icons reset, then the camera is
			// disconnected.
			if(hiCamMode){

				if(hiCamera != null)
				{
					if(talking){
						talking = false;
						listening = false;
						talkImage.setImageResource(R.drawable.img_camhi_small_talk_off);
						hiCamera.stopTalk();
					}
					if(listening){
						listening = false;
						soundImage.setImageResource(R.drawable.img_camhi_small_speaker_off);
						hiCamera.stopListening();
					}
				}
				disconnectHiCam();
			}else{

				releaseRender();

				if(connectMode > 0)
				{
					// Relayed RTSP: unless the media loop already closed the stream, a kind 7 stop
					// record is sent for the camera. Then the data channel is removed.
					if((mediaClosed == false)&&(cameraDevice != null))
					{
						NetMessage msg = new NetMessage();

						NetClient netClient = NetClient.getInstance();

						String ip = NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2Config.this);
						if(ip == null){
							ip = "";
						}

						msg.flags2 = 96;
						NetMessage.KeyedBlock record = new NetMessage.KeyedBlock();

						record.header.sessionId = cameraDevice.sequence;
						record.header.timestamp = cameraDevice.macAddress;
						record.header.flags = cameraDevice.kind;
						record.header.port = cameraDevice.deviceTypeCode;

						record.kind = 7;
						record.body = Arrays.copyOf(ip.getBytes(), 24);

						if(connectMode == 0)
							record.mode = 1;
						else
							record.mode = connectMode == 1 ? (byte) 2 : (byte) 0;

						msg.buffer = (record.toBytes());
						msg.subtype = 45;

						netClient.sendData(msg.toBytes());
					}
					dialogManager.dismiss();
					closeDataChannel();
				}
			}

			// The network connection is dropped on every online pause. onResume reconnects, but
			// only if it does not finish first.
			NetClient.getInstance().disconnect();
		}
		// Always runs, offline too: the receiver is unregistered and any reconnect attempt is
		// stopped.
		foregroundReceiver.unregister();


		if (connectWaiter != null) {
			connectWaiter.stop();
			connectWaiter = null;
		}

		dialogManager.release();

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Returning from anywhere but a child started here ends the screen. onActivityResult
		// clears resumedOnce for the child case.
		if (resumedOnce)
		{
			setResult(-77);
			finish();
			return;
		}
		resumedOnce = true;

		foregroundReceiver.register();
		// Per-visit state is reset, and thread references are dropped so new threads are created
		// on demand.
		exitRequested = false;
		mediaConnected = false;

		addVideoImage.setVisibility(View.INVISIBLE);
		keepActivity = false;
		mediaClosed = false;

		indicatorThread = null;
		mediaThread = null;
		waitThread = null;
		if(kind != 0) {

			// Status queries are sent before the connect so that replies can update the screen as
			// soon as the connection is up.
			sendStatusQueries();

			long[] deviceIds = new long[1];
			deviceIds[0] = device.macAddress;

			int mm=forceMode;
			NetClient netClient = NetClient.getInstance();

			if(mm == 2)
			{
				netClient.connect(getApplicationContext(), node, kind, deviceIds, largeDataCallback, connectCallback, 1);
			}
			else
			{
				netClient.connect(getApplicationContext(), node, kind, deviceIds, largeDataCallback, connectCallback);
			}
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		NotificationManager localNotificationManager = (NotificationManager)getSystemService("notification");
		if (device != null) {
			// The notification id is the low 32 bits of macAddress.
			localNotificationManager.cancel((int)device.macAddress);
		} else {
			localNotificationManager.cancel(1);
		}
		// The layout is set for the current orientation each time the screen becomes visible.
		updateLayout();
	}
}
