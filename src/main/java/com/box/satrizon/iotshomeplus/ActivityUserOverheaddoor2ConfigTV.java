/*
 * Shows one networked device's name and light state, sends it a pause command, and plays video
 * from a paired camera in one of three ways: the HiCamera live view, a direct RTSP URL, or RTSP
 * relayed over NetClient task 51501 and a local TcpBridge on port 5999. onResume connects
 * NetClient with largeDataListener and connectListener. onConnectComplete reloads the device from
 * the session and starts the chosen video path, while onRecv applies status, setting and
 * stream-control replies that name this device's sequence, macAddress and kind. A worker thread
 * runs the streamState machine, which requests, tears down and releases the camera stream, and
 * onBackPressed and onPause drive it to stop. streamState, stateTicks, lightState and
 * stopRequested are shared between the UI thread, network callbacks and these worker threads.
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

import com.box.satrizon.Native.FFRTSP;
import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.hicamplay.widget.ViewGLMonitorExt;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.utility.TcpBridge;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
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

/**
 * Wakelock lint is suppressed because setWakeLock acquires a screen lock with no timeout and only
 * releases it later, in onPause.
 */
@SuppressLint("Wakelock")
public class ActivityUserOverheaddoor2ConfigTV extends Activity {
    /**
     * Device type codes accepted in status replies; onRecv drops a record whose header port
     * matches none of them, and with one entry only that single type is handled.
     */
    public static final short[] supportedCodes = {0x0139};
    /**
     * Read once from CONNECT_MODE. 0 plays the camera directly; 1 and 2 relay video through task
     * 51501 and local port 5999, where 1 addresses the camera by its ids and host and 2 addresses
     * this device together with the stored identify id.
     */
    private int connectMode;
    /**
     * Set when the setting screen returned an edited device, so the next onConnectComplete keeps
     * that device instead of reloading it from the session lists; cleared there.
     */
    private boolean deviceChanged;
    private boolean waitingReply;
    /**
     * True after the first onResume; a later resume that still finds it set closes the screen with
     * -77. onActivityResult clears it so coming back from a child screen does not close this one.
     */
    private boolean resumed;
    /**
     * Permission level taken from the session in onCreate; only 1 allows the setup and add-camera
     * actions.
     */
    private byte sensorKind;
    /**
     * 0 idle, 1 pause command sent and waiting for the light bit, 2 light seen on. Written by the
     * UI thread, network callbacks and pauseRunnable, hence volatile; pause clicks are ignored
     * unless it is 0.
     */
    private volatile int lightState;
    private FFRTSP rtspPlayer;
    private FFGLRender glRender;
    /**
     * Set when the user asks to stop video (back press or the disconnect dialog); streamRunnable
     * state 0 then moves on to teardown.
     */
    private boolean userStopped;
    /**
     * True once the camera answered a start request (reply kind 6) and false after a release reply
     * (kind 7); onBackPressed runs the staged stop only while it is true.
     */
    private boolean streamActive;
    private TcpBridge proxyServer;
    /**
     * streamRunnable state: 0 idle, 1 begin, 2 prepare, 3 send start requests, 4 stop local video,
     * 5 send release messages, 6 finish. Network callbacks and onBackPressed set it from other
     * threads, hence volatile.
     */
    private volatile int streamState;
    private Thread streamThread;
    /**
     * Loop counter for the current streamState; in state 3 it paces how often the start request is
     * resent. Reset whenever the state changes.
     */
    private volatile int stateTicks;
    /**
     * Set when the relay task fails. A later start reply then goes to teardown instead of opening
     * the relay, and state 6 shows an alert instead of finishing.
     */
    private boolean connectFailed;
    /**
     * Set by state 6 before it finishes the screen, so onPause does not send a second release
     * message for the camera.
     */
    private boolean resultSent;
    private Thread backThread;
    private HiCamera hiCamera;
    private ViewGLMonitorExt liveView;
    private String hicamUid;
    private String hicamUser;
    private String hicamPassword;
    /**
     * liveView is added to videoContainer only once; stopHiCam clears this so the next startHiCam
     * creates and adds a new view.
     */
    private boolean viewAdded;
    /**
     * Set by startHiCam, by the session state 4 callback and by the IO control callback, and
     * cleared by stopHiCam and onPause; prevents starting the live show twice.
     */
    private boolean liveStarted;
    private boolean camConnected;
    private boolean speakerOn;
    private boolean talkActive;
    private Thread keepAliveThread;
    /**
     * Shared stop flag read by pauseRunnable, streamRunnable and backRunnable. Teardown paths set
     * it, and it is cleared just before a new pause or stream thread is started.
     */
    private boolean stopRequested;
    private DialogManager dialogHelper;
    /**
     * Session the device is reached through; onConnectComplete replaces it, and every send and
     * status request uses it as the channel.
     */
    GuardedConnection.SessionData node;
    private Receive_Foreground foregroundReceiver;
    /**
     * Connection kind. 0 means no connection (offline preview with fixed ids, no messages sent).
     * 1, 2 and 3 pick which session list holds the device, and replies of any other kind are
     * ignored by onRecv.
     */
    private int kind;
    private SettingsStore netHelper;
    /**
     * Live device state, updated from replies and returned to the caller in the DEVICE result
     * extra.
     */
    DeviceRecord device;
    private ConnectWaiter pendingConnect;
    /**
     * Baseline copy of device: replies are matched against its ids and compared with its contents,
     * and both records are updated together.
     */
    DeviceRecord deviceCopy;
    /**
     * Camera paired with the device, from DEVICE_CAMERA; when null, no video path is started.
     */
    DeviceRecord cameraDevice;
    LinearLayout videoContainer;
    ImageView pauseButton;
    TextView nameText;
    ImageView addVideoButton;
    ImageView lightIcon;
    LinearLayout toolsLayout;
    ImageView speakerButton;
    ImageView talkButton;
    ImageView addVButton;
    ImageView pauseLandButton;
    RelativeLayout titleLayout;
    LinearLayout ctrlLandLayout;
    LinearLayout intraToolLayout;
    LinearLayout bottomToolLayout;
    RelativeLayout videoTopLayout;
    /**
     * FORCEMODE extra; value 2 makes onResume call the connect overload that takes a trailing 1.
     */
    private int forceMode;
    /**
     * True when video comes from HiCamera using the HICAM_UID, HICAM_USER and HICAM_PASSWORD
     * extras instead of RTSP.
     */
    private boolean hicamMode;
    /**
     * Starts at -1 so the first onConfigurationChanged always re-runs updateLayout.
     */
    private int lastOrientation = -1;
    /**
     * Receives both relay traffic and ordinary device replies. It is handed to NetClient.connect,
     * to ConnectWaiter and to the TcpBridge, so data from task 51501 and from local port 5999 both
     * arrive here.
     */
    NetClient.RecvListener largeDataListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String tag, int taskid, byte[] dataSubnode) {
            // Task 51501 carries relayed data from the remote side; 5999 is the local bridge that
            // the RTSP player connects to.
            if (taskid == 51501) {
                // A 262-byte packet starting with these three bytes is taken as the signal that
                // the relay is ready and is not forwarded; any other 51501 packet is pushed into
                // the bridge.
                if (dataSubnode.length == 262 && dataSubnode[0] == 0x24 && dataSubnode[1] == 0x00 && dataSubnode[2] == 0x69) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The proxy on port 5999 is created only when none exists, hairIndex
                            // is 1 and stampTime is non-zero. Otherwise proxyServer keeps whatever
                            // value it had.
                            if (proxyServer == null && device.doorInfo.hairIndex == 1 && device.doorInfo.stampTime != 0) {
                                proxyServer = new TcpBridge(5999);
                                proxyServer.setDataListener(largeDataListener);
                            }
                            if (rtspPlayer == null) {
                                if (cameraDevice != null) {
                                    boolean started;
                                    if (cameraDevice.deviceTypeCode == 0x0013) {
                                        started = startRtspLocal("127.0.0.1");
                                    } else {
                                        started = startRtspDirect("127.0.0.1");
                                    }
                                    if (!started) {
                                        Toast.makeText(getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Read into a local so that stopStream nulling the field on another thread
                    // cannot land between the null check and send.
                    TcpBridge proxy = proxyServer;
                    if (proxy != null) {
                        proxy.send(dataSubnode);
                    }
                }
            } else if (taskid == 5999) {
                // 本地轉送端口收到的資料轉給 51501
                NetClient.getInstance().sendTaskData(51501, dataSubnode);
            }
        }

        @Override
        public void onRecv(byte[] c1Subnode, GuardedConnection.SessionData node, int kind, int flag) {
            // Drops replies for another connection kind and, for kinds 1 and 3, replies without a
            // session. Byte 1 must be 0, and byte 2 selects the message type.
            if (kind != ActivityUserOverheaddoor2ConfigTV.this.kind)
                return;
            if (kind == 1 && node == null)
                return;
            if (kind == 3 && node == null)
                return;
            if (c1Subnode[1] != 0x00)
                return;
            switch (c1Subnode[2]) {
                case 28:
                case 66: {
                    // Full status record. Applied only if its header names this device (sessionId
                    // = sequence, timestamp = macAddress, flags = kind) and its port is one of
                    // supportedCodes.
                    NetMessage message = new NetMessage(c1Subnode);
                    NetMessage.FullRecord2 fullRecord = new NetMessage.FullRecord2();
                    fullRecord.fromBytes(message.buffer);
                    if (fullRecord.header.sessionId == deviceCopy.sequence && fullRecord.header.timestamp == deviceCopy.macAddress && fullRecord.header.flags == deviceCopy.kind) {
                        boolean ok = false;
                        for (int i = 0; i < supportedCodes.length; i++) {
                            if (fullRecord.header.port == supportedCodes[i]) {
                                ok = true;
                                break;
                            }
                        }
                        if (!ok)
                            return;
                        // Decoded into a fresh record first, so that device is reloaded,
                        // deviceCopy re-taken and the UI refreshed only when matchesByCode reports
                        // a difference from deviceCopy. Any reply clears waitingReply.
                        DeviceRecord updated = new DeviceRecord((short) 0);
                        updated.loadMessage2(fullRecord);
                        if (deviceCopy != null) {
                            if (waitingReply) {
                                waitingReply = false;
                            }
                            if (!updated.matchesByCode(deviceCopy, fullRecord.header.port)) {
                                device.loadMessage2(fullRecord);
                                deviceCopy = device.copy();
                                refreshUi();
                            }
                        }
                    }
                    break;
                }
                case -77:
                case -70: {
                    // Partial state update, applied to both device and deviceCopy so the next full
                    // record compares against the same values; the refresh is posted to the UI
                    // thread.
                    NetMessage message = new NetMessage(c1Subnode);
                    NetMessage.ComplexBlock state = new NetMessage.ComplexBlock();
                    state.fromBytes(message.buffer);
                    if (state.header.sessionId == deviceCopy.sequence && state.header.timestamp == deviceCopy.macAddress && state.header.flags == deviceCopy.kind) {
                        boolean ok = false;
                        for (int i = 0; i < supportedCodes.length; i++) {
                            if (state.header.port == supportedCodes[i]) {
                                ok = true;
                                break;
                            }
                        }
                        if (!ok)
                            return;
                        device.loadMessage2(state);
                        deviceCopy.loadMessage2(state);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshUi();
                            }
                        });
                    }
                    break;
                }
                case -55:
                case -52: {
                    NetMessage message = new NetMessage(c1Subnode);
                    NetMessage.KeyBlock setting = new NetMessage.KeyBlock();
                    setting.fromBytes(message.buffer);
                    // Settings block for this device, stored in both records with no UI refresh.
                    if (setting.header.sessionId != deviceCopy.sequence || setting.header.timestamp != deviceCopy.macAddress || setting.header.flags != deviceCopy.kind)
                        return;
                    device.loadFromKeyBlock(setting);
                    deviceCopy.loadFromKeyBlock(setting);
                    break;
                }
                case 97: {
                    NetMessage message = new NetMessage(c1Subnode);
                    NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                    largeRecord.fromBytes(message.buffer);
                    NetMessage.BytePair sx = new NetMessage.BytePair();
                    sx.readFrom(largeRecord.payload, 0);
                    // minor 0 means the stream request failed, and the failure alert is shown.
                    // Otherwise the first pair in the payload is read: kind 6 answers a start
                    // request and kind 7 confirms a release.
                    if (largeRecord.minor != 0) {
                        if (sx.kind == 6) {
                            streamActive = true;
                            if (sx.status == 1) {//如果指令 = 1 ，代表連線已經有人用了
                                dialogHelper.setNegativeListener(disconnectListener);
                                dialogHelper.setPositiveListener(null);
                                dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnUsed));
                            } else {
                                // After a relay failure, a late start reply sends the stream
                                // thread to teardown state 4 instead of opening the relay.
                                if (connectFailed) {
                                    streamState = 4;
                                } else {
                                    // The 51501 task is registered before the start request is
                                    // sent over it. The wake lock keeps the screen on while video
                                    // plays.
                                    sendLargeDataSetup();
                                    setWakeLock(true);
                                    NetMessage startRequest = new NetMessage();
                                    startRequest.flags2 = 104;
                                    // Mode 2 names this device with the stored identify id
                                    // (subtype 24). Mode 1 names the camera and its host (rtspHost
                                    // for type 0x0013, guildName otherwise), padded or cut to 24
                                    // bytes by Arrays.copyOf (subtype 40). Mode 0 sends nothing.
                                    if (connectMode == 2) {
                                        NetMessage.LongBlock lb1 = new NetMessage.LongBlock();
                                        lb1.first = netHelper.getIdentifyId();
                                        lb1.second = device.sequence;
                                        lb1.third = device.macAddress;
                                        startRequest.buffer = lb1.toBytes();
                                        startRequest.subtype = 24;
                                        byte[] data = startRequest.toBytes();
                                        NetClient.getInstance().sendTaskData(51501, data);
                                    } else if (connectMode == 1) {
                                        NetMessage.LongPairBlock lb2 = new NetMessage.LongPairBlock();
                                        lb2.firstId = cameraDevice.sequence;
                                        lb2.secondId = cameraDevice.macAddress;
                                        if (cameraDevice.deviceTypeCode == 0x0013) {
                                            lb2.payload = Arrays.copyOf(cameraDevice.cameraInfo.rtspHost.getBytes(), 24);
                                        } else {
                                            lb2.payload = Arrays.copyOf(cameraDevice.auxiliaryInfo.guildName.getBytes(), 24);
                                        }
                                        startRequest.buffer = lb2.toBytes();
                                        startRequest.subtype = 40;
                                        byte[] data = startRequest.toBytes();
                                        NetClient.getInstance().sendTaskData(51501, data);
                                    }
                                    // State 0 ends the resend loop of state 3. stateTicks is reset
                                    // on both branches so whichever state follows starts counting
                                    // from zero.
                                    streamState = 0;
                                }
                                stateTicks = 0;
                            }
                        } else if (sx.kind == 7) {
                            streamActive = false;
                        }
                    } else {
                        dialogHelper.setNegativeListener(disconnectListener);
                        dialogHelper.setPositiveListener(null);
                        dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnFail));
                    }
                    break;
                }
                case 126: {
                    // Only for kind 2 sessions: a record with minor 1 and an id equal to the
                    // session timestamp is treated as a connection failure and shown with failure
                    // text 4.
                    if (ActivityUserOverheaddoor2ConfigTV.this.kind != 2)
                        return;
                    NetMessage message = new NetMessage(c1Subnode);
                    NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                    largeRecord.fromBytes(message.buffer);
                    if (largeRecord.minor != 1)
                        return;
                    if (largeRecord.id != ActivityUserOverheaddoor2ConfigTV.this.node.timestamp)
                        return;
                    dialogHelper.dismissProgress();
                    dialogHelper.setNegativeListener(closeListener);
                    dialogHelper.setPositiveListener(null);
                    dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                    break;
                }
                case 118: {
                    NetMessage message = new NetMessage(c1Subnode);
                    NetMessage.ResultRecord record1 = new NetMessage.ResultRecord();
                    record1.fromBytes(message.buffer);
                    // Only flag 0 records count. A record for this device shows the failure alert.
                    // A record whose timestamp is the camera's macAddress stops all video, and in
                    // relay modes it sends a release (kind 7) for the camera and removes task
                    // 51501.
                    if (record1.flag != 0)
                        break;
                    if (device.sequence != record1.header.sessionId || device.macAddress != record1.header.timestamp) {
                        if (cameraDevice != null) {
                            if (cameraDevice.macAddress == record1.header.timestamp) {
                                // stopRequested also ends pauseRunnable, which is interrupted here
                                // as well.
                                stopRequested = true;
                                if (keepAliveThread != null && keepAliveThread.isAlive()) {
                                    keepAliveThread.interrupt();
                                }
                                stopStream();
                                if (connectMode > 0) {
                                    NetMessage sendmessage = new NetMessage();
                                    sendmessage.flags2 = 96;
                                    NetMessage.KeyedBlock block = new NetMessage.KeyedBlock();
                                    block.header.sessionId = cameraDevice.sequence;
                                    block.header.timestamp = cameraDevice.macAddress;
                                    block.header.flags = cameraDevice.kind;
                                    block.header.port = cameraDevice.deviceTypeCode;
                                    block.kind = 7;
                                    byte[] ipb = NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2ConfigTV.this).getBytes();
                                    block.body = Arrays.copyOf(ipb, 24);
                                    if (connectMode == 0) {
                                        block.tail = 1;
                                    } else if (connectMode == 1) {
                                        block.tail = 2;
                                    } else {
                                        block.tail = 0;
                                    }
                                    sendmessage.buffer = block.toBytes();
                                    sendmessage.subtype = 45;
                                    byte[] msgData = sendmessage.toBytes();
                                    NetClient.getInstance().sendData(msgData);
                                    dialogHelper.dismissProgress();
                                    cancelLargeData();
                                }
                                if (glRender != null) {
                                    glRender.setBlackScreen(); // 畫面黑白處理
                                    glRender.requestFresh(); // 刷新 畫面
                                }
                                Toast.makeText(getApplicationContext(), "連結異常", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }
                    dialogHelper.dismissProgress();
                    dialogHelper.setNegativeListener(closeListener);
                    dialogHelper.setPositiveListener(null);
                    dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                    break;
                }
            }
        }
    };
    /**
     * Connection callbacks from NetClient and ConnectWaiter for both the session and the relay
     * task.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        //連接到成功
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            if (node == null) {
                return;
            }
            // A successful connect ends any retry in progress and its spinner.
            pendingConnect = null;
            dialogHelper.dismissProgress();
            NetClient client = NetClient.getInstance();
            ActivityUserOverheaddoor2ConfigTV.this.node = node;
            ActivityUserOverheaddoor2ConfigTV.this.kind = kind;
            // Unless the setting screen returned an edited device, reloads the device from the
            // session list for this kind (1 lineItems, 3 frames, 2 history), matching sequence,
            // macAddress and kind; the first match wins.
            if (!deviceChanged) {
                ArrayList<DeviceRecord> devlist = null;
                if (kind == 1) {
                    devlist = ActivityUserOverheaddoor2ConfigTV.this.node.lineItems;
                } else if (kind == 3) {
                    devlist = ActivityUserOverheaddoor2ConfigTV.this.node.frames;
                } else if (kind == 2) {
                    devlist = ActivityUserOverheaddoor2ConfigTV.this.node.history;
                }
                if (devlist != null) {
                    for (DeviceRecord dev : devlist) {
                        if (dev.sequence == ActivityUserOverheaddoor2ConfigTV.this.device.sequence && dev.macAddress == ActivityUserOverheaddoor2ConfigTV.this.device.macAddress && dev.kind == ActivityUserOverheaddoor2ConfigTV.this.device.kind) {
                            ActivityUserOverheaddoor2ConfigTV.this.device.assign(dev);
                            deviceCopy = device.copy();
                            refreshUi();
                            break;
                        }
                    }
                }
            } else {
                deviceChanged = false;
            }
            // Only service states 2 and 3 are usable. Any other state leaves the screen behind an
            // alert whose button closes it with -77.
            int serviceState = client.getServiceState();
            if (serviceState != 2 && serviceState != 3) {
                dialogHelper.setNegativeListener(closeListener);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            }
            // A kind 2 session not marked dirty gets a heartbeat carrying its timestamp.
            if (ActivityUserOverheaddoor2ConfigTV.this.kind == 2 && !ActivityUserOverheaddoor2ConfigTV.this.node.dirty) {
                sendHeartbeat(ActivityUserOverheaddoor2ConfigTV.this.node);
            }
            if (hicamMode) {
                if (cameraDevice != null) {
                    startHiCam(hicamUid, hicamUser, hicamPassword);
                    setWakeLock(true);
                }
            } else {
                // Relay modes request status, then restart streamRunnable at state 1 so it walks
                // 1, 2, 3 and begins sending start requests. An earlier stream thread is
                // interrupted and waited on first, so two loops do not share streamState. Returns
                // early and skips the status request at the end.
                if (connectMode != 0) {
                    sendStatusRequest();
                    if (cameraDevice != null) {//發送完狀態要求就會開始RTSP要求影像
                        if (streamThread != null) {
                            if (streamThread.isAlive()) {
                                streamThread.interrupt();
                                stopRequested = true;
                                while (streamThread.isAlive()) {
                                }
                            }
                        }
                        streamState = 1;
                        streamThread = null;
                        stopRequested = false;
                        stateTicks = 0;
                        streamThread = new Thread(streamRunnable);
                        streamThread.start();
                    }
                    return;
                }
                // Mode 0 plays straight from the camera: rtspHost for type 0x0013, guildName for
                // other types.
                if (cameraDevice != null) {
                    if (cameraDevice.deviceTypeCode == 0x0013) {
                        if (!startRtspLocal(cameraDevice.cameraInfo.rtspHost)) {
                            Toast.makeText(getApplicationContext(), "連結失敗", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (!startRtspDirect(cameraDevice.auxiliaryInfo.guildName)) {
                            Toast.makeText(getApplicationContext(), "連結失敗", Toast.LENGTH_SHORT).show();
                        }
                    }
                    setWakeLock(true);
                }
            }
            sendStatusRequest();
        }

        //連接到失敗
        @Override
        public void onConnectFail(int taskid, GuardedConnection.SessionData node, int kind) {
            // Only failures for the current session timestamp and kind are handled.
            if (node == null) {
                return;
            }
            if (node.timestamp != ActivityUserOverheaddoor2ConfigTV.this.node.timestamp || ActivityUserOverheaddoor2ConfigTV.this.kind != kind) {
                return;
            }
            // All video for the active path is torn down before choosing between an alert and a
            // retry. timedOut ends any backRunnable wait.
            stopRequested = true;
            if (keepAliveThread != null && keepAliveThread.isAlive()) {
                keepAliveThread.interrupt();
            }
            if (hicamMode) {
                stopHiCam();
            } else {
                timedOut = true;
                if (streamThread != null && streamThread.isAlive()) {
                    streamThread.interrupt();
                }
                if (backThread != null && backThread.isAlive()) {
                    backThread.interrupt();
                }
                stopStream();
            }
            // When a retry waiter already exists, a non-negative id is moved into the alert range
            // so no further waiter starts. For example, task 3 becomes 10003, and the alert shows
            // failure text 3.
            if (pendingConnect != null) {
                taskid += 10000;
            }
            if (taskid >= 10000) {
                dialogHelper.dismissProgress();
                dialogHelper.setNegativeListener(closeListener);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), taskid - 10000));
            } else {
                // A waiter that is still running owns the retry, so no second one is created.
                if (pendingConnect != null && pendingConnect.isRunning()) {
                    return;
                }
                // The spinner stays up while ConnectWaiter retries the connection for this
                // device's macAddress.
                if (!dialogHelper.isProgressShowing())
                    dialogHelper.showSpinner();
                long[] v = new long[1];
                v[0] = device.macAddress;
                pendingConnect = new ConnectWaiter(ActivityUserOverheaddoor2ConfigTV.this, taskid, ActivityUserOverheaddoor2ConfigTV.this.node, ActivityUserOverheaddoor2ConfigTV.this.kind, v,
                        largeDataListener, connectListener);
                pendingConnect.start();
            }
        }

        @Override
        public void onLargeDataFail(String tag, int taskid) {
            // Negative ids and the relay task both count as relay failure: video stops,
            // streamRunnable jumps to teardown state 4, and connectFailed makes state 6 show an
            // alert.
            if (taskid < 0 || taskid == 51501) {
                stopStream();
                streamState = 4;
                stateTicks = 0;
                connectFailed = true;
            }
        }
    };
    /**
     * Handles taps on the header, pause, audio and add-camera buttons; child screens report back
     * through onActivityResult as requests 62 and 63.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.imgAddV_user_overheaddoor_config: {
                    String ssid = NetworkUtils.getWifiSsid(getApplicationContext());
                    // Adding a camera needs a kind 0 or 1 session, a Wi-Fi SSID that starts with
                    // SK-, and sensorKind 1; the result comes back as request 63.
                    if (kind == 2 || kind == 3 || !ssid.startsWith("SK-")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
                    } else {
                        if (sensorKind == 1) {
                            intent = new Intent(ActivityUserOverheaddoor2ConfigTV.this, ActivityUserHomeGuardBoxSettingCamera.class);
                            intent.putExtra("DEVICE", device);
                            intent.putExtra("NODE", node);
                            intent.putExtra("KIND", kind);
                            startActivityForResult(intent, 63);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_rightLimit), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case R.id.imgBack_user_overheaddoor_config: {
                    onBackPressed();
                    break;
                }
                case R.id.imgHome_user_overheaddoor_config: {
                    // -77 asks every screen up the chain to close; onActivityResult passes such
                    // codes on.
                    setResult(-77);
                    finish();
                    break;
                }
                case R.id.imgPauseLand_user_overheaddoor_config:
                case R.id.imgPause_user_overheaddoor_config: {
                    // Ignored while a previous pause is pending (1) or the light is on (2).
                    if (lightState != 0) {
                        break;
                    }
                    // Action 8 with parameter 1. pauseRunnable rechecks the light bit about 0.8 s
                    // later, and lightState 1 blocks repeat clicks in the meantime.
                    sendCommand(device, (short) 8);
                    if (!(keepAliveThread != null && keepAliveThread.isAlive())) {
                        lightState = 1;
                        stopRequested = false;
                        keepAliveThread = new Thread(pauseRunnable);
                        keepAliveThread.start();
                    }
                    break;
                }
                case R.id.imgSetup_user_overheaddoor_config: {
                    intent = new Intent(ActivityUserOverheaddoor2ConfigTV.this, ActivityUserOverheaddoor2Setting.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    startActivityForResult(intent, 62);
                    break;
                }
                case R.id.imgSound_user_overheaddoor_config: {
                    // Audio buttons act only in hicamMode; each tap toggles listening and its
                    // icon.
                    if (hicamMode == false) {
                        break;
                    }
                    if (!speakerOn) {
                        speakerButton.setImageResource(R.drawable.img_camhi_small_speaker_on);
                        speakerOn = true;
                        if (hiCamera != null) {
                            hiCamera.startListening();
                        }
                    } else {
                        speakerButton.setImageResource(R.drawable.img_camhi_small_speaker_off);
                        speakerOn = false;
                        if (hiCamera != null) {
                            hiCamera.stopListening();
                        }
                    }
                    break;
                }
                case R.id.imgTalk_user_overheaddoor_config: {
                    if (hicamMode == false) {
                        break;
                    }
                    // The click is delivered after ACTION_UP has already ended talking, so usually
                    // only the icon is reset here; touchListener does the push-to-talk.
                    talkButton.setImageResource(R.drawable.img_camhi_small_talk_off);
                    if (hiCamera != null) {
                        if (talkActive) {
                            talkActive = false;
                            hiCamera.stopTalk();
                            if (speakerOn) {
                                hiCamera.startListening();
                            }
                        }
                    }
                    break;
                }
            }
        }
    };
    /**
     * Returns false so the views still get their normal click handling.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int id = view.getId();
            int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    if (id == R.id.imgTalk_user_overheaddoor_config) {
                        if (hicamMode == false) {
                            break;
                        }
                        // Push-to-talk: pressing pauses listening if the speaker is on and starts
                        // talking; releasing stops talking and resumes listening.
                        talkButton.setImageResource(R.drawable.img_camhi_small_talk_on);
                        if (hiCamera != null) {
                            if (!talkActive) {
                                talkActive = true;
                                if (speakerOn) {
                                    hiCamera.stopListening();
                                }
                                hiCamera.startTalk();
                            }
                        }
                    } else if (id == R.id.rlayoutVideoTop_user_overheaddoor_config) {
                        isPortrait();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (id == R.id.imgTalk_user_overheaddoor_config) {
                        if (hicamMode == false) {
                            break;
                        }
                        talkButton.setImageResource(R.drawable.img_camhi_small_talk_off);
                        if (hiCamera != null) {
                            if (talkActive) {
                                talkActive = false;
                                hiCamera.stopTalk();
                                if (speakerOn) {
                                    hiCamera.startListening();
                                }
                            }
                        }
                    }
                    break;
                }
            }
            return false;
        }
    };
    /**
     * When the renderer reports an exception, the bridge, if one exists, is asked to
     * requestAccept; the other events are ignored.
     */
    FFGLRender.OnRenderStatusListener renderListener = new FFGLRender.OnRenderStatusListener() {
        @Override
        public void onCaptureFinish(Bitmap bitmap) {

        }

        @Override
        public void onExceptionFinish(int result) {
            if (proxyServer != null) {
                proxyServer.requestAccept();
            }
        }

        @Override
        public void onStart() {

        }
    };
    /**
     * Fires when the timed spinner from message 5 expires; the alert's only button closes the
     * screen with -77.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialogHelper.dismissProgress();
            dialogHelper.setNegativeListener(closeListener);
            dialogHelper.setNeutralListener(null);
            dialogHelper.setPositiveListener(null);
            dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };
    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
    /**
     * Stops every video worker and marks the stop as user-initiated, but leaves the screen open.
     */
    DialogInterface.OnClickListener disconnectListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            userStopped = true;
            stopStream();
            stopRequested = true;
            if (streamThread != null && streamThread.isAlive()) {
                streamThread.interrupt();
            }
            if (keepAliveThread != null && keepAliveThread.isAlive()) {
                keepAliveThread.interrupt();
            }
        }
    };
    ICameraIOSessionCallback hiCamCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveIOCtrlData(HiCamera camera, int sessionChannel, byte[] avChannel, int ioType) {
            // IO control types 0x1001 and 0x1002 set and clear liveStarted, which startHiCam reads
            // to decide whether to start the live show.
            switch (sessionChannel) {
                case 0x1002: {
                    liveStarted = false;
                    break;
                }
                case 0x1001: {
                    liveStarted = true;
                    break;
                }
            }
        }

        @Override
        public void receiveSessionState(HiCamera camera, int sessionState) {
            // States -8 and 3 count as disconnected and raise the failure alert through message 7.
            // State 4 starts the live show if it is not running.
            switch (sessionState) {
                case -8:
                case 3: {
                    camConnected = false;
                    uiHandler.sendEmptyMessage(7);
                    break;
                }
                case 4: {
                    camConnected = true;
                    if (liveStarted == false) {
                        hiCamera.startLiveShow(1, liveView);
                        liveStarted = true;
                    }
                    break;
                }
            }
        }
    };
    /**
     * Sleeps 12 times for 65 ms each (about 0.78 s) after the pause command, then reads bit 0 of
     * faceIndex once. If set, lightState moves from 1 to 2; if clear, it resets to 0. Then the
     * thread exits.
     */
    Runnable pauseRunnable = new Runnable() {
        @Override
        public void run() {
            int timeout = 0;
            while (!Thread.interrupted() && !stopRequested) {
                try {
                    Thread.sleep(65);
                } catch (InterruptedException e) {

                }
                if (stopRequested)
                    break;
                if (timeout <= 10) {
                    ++timeout;
                    continue;
                }
                boolean on = (device.doorInfo.faceIndex & 0x01) > 0;
                boolean lighted = !on ? false : true;
                if (lighted == true) {
                    if (lightState == 1)
                        lightState = 2;
                } else {
                    lightState = 0;
                }
                break;
            }
        }
    };
    /**
     * Polls streamState every 50 ms until interrupted or stopRequested. Normal path: 1, 2, 3 (send
     * and resend start), then 0 once the camera replies. Stop path: 4, 5, 6, which finishes the
     * screen with the device, or shows the alert after connectFailed.
     */
    Runnable streamRunnable = new Runnable() {
        @Override
        public void run() {
            while (!Thread.interrupted() && !stopRequested) {
                switch (streamState) {
                    case 0: {
                        // Stays idle until the user asks to stop.
                        if (userStopped) {
                            streamState = 4;
                            stateTicks = 0;
                        }
                        break;
                    }
                    case 1: {
                        if (cameraDevice == null) {
                            streamState = 0;
                        } else {
                            streamState = 2;
                            stateTicks = 0;
                        }
                        break;
                    }
                    case 2: {
                        streamState = 3;
                        stateTicks = 0;
                        break;
                    }
                    case 3: {
                        if (cameraDevice == null) {
                            streamState = 0;
                            stateTicks = 0;
                            break;
                        }
                        // The first tick sends a start request (kind 6). The counter then climbs
                        // to 71 and resets, so the request repeats every 72 loops (at least 3.6 s)
                        // until a reply moves the state to 0.
                        if (stateTicks > 0) {
                            if (stateTicks > 70) {
                                stateTicks = 0;
                                break;
                            }
                            ++stateTicks;
                        } else {
                            ++stateTicks;

                            NetMessage message = new NetMessage();
                            message.flags2 = 96;
                            NetMessage.KeyedBlock block = new NetMessage.KeyedBlock();
                            block.header.sessionId = cameraDevice.sequence;
                            block.header.timestamp = cameraDevice.macAddress;
                            block.header.flags = cameraDevice.kind;
                            block.header.port = cameraDevice.deviceTypeCode;
                            block.kind = 6;
                            byte[] ipb = NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2ConfigTV.this).getBytes();
                            block.body = Arrays.copyOf(ipb, 24);
                            // tail encodes the mode: 0 gives 1, 1 gives 2, anything else gives 0.
                            // body is the local IP string padded or cut to 24 bytes.
                            if (connectMode == 0) {
                                block.tail = 1;
                            } else if (connectMode == 1) {
                                block.tail = 2;
                            } else {
                                block.tail = 0;
                            }
                            message.buffer = block.toBytes();
                            message.subtype = 45;
                            byte[] msgData = message.toBytes();
                            NetClient.getInstance().sendData(msgData);
                        }
                        break;
                    }
                    case 4: {
                        // Runs on this worker thread; stopStream posts its view removal to the UI
                        // thread.
                        stopStream();
                        if (cameraDevice == null) {
                            streamState = 6;
                            stateTicks = 0;
                        } else {
                            streamState = 5;
                            stateTicks = 0;
                        }
                        break;
                    }
                    case 5: {
                        if (cameraDevice == null) {
                            streamState = 6;
                            stateTicks = 0;
                        } else {
                            // Sends a release (kind 7) and then kind 5 for the camera, reusing the
                            // same block and message.
                            NetMessage message = new NetMessage();
                            message.flags2 = 96;
                            NetMessage.KeyedBlock block = new NetMessage.KeyedBlock();
                            block.header.sessionId = cameraDevice.sequence;
                            block.header.timestamp = cameraDevice.macAddress;
                            block.header.flags = cameraDevice.kind;
                            block.header.port = cameraDevice.deviceTypeCode;
                            block.kind = 7;
                            byte[] ipb = NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2ConfigTV.this).getBytes();
                            block.body = Arrays.copyOf(ipb, 24);
                            if (connectMode == 0) {
                                block.tail = 1;
                            } else if (connectMode == 1) {
                                block.tail = 2;
                            } else {
                                block.tail = 0;
                            }
                            message.buffer = block.toBytes();
                            message.subtype = 45;
                            NetClient netClient = NetClient.getInstance();
                            byte[] msgData = message.toBytes();
                            netClient.sendData(msgData);
                            block.kind = 5;
                            message.buffer = block.toBytes();
                            msgData = message.toBytes();
                            netClient.sendData(msgData);
                            streamState = 6;
                            stateTicks = 0;
                        }
                        break;
                    }
                    // stopRequested ends this loop after the state, and timedOut ends
                    // backRunnable's wait so it dismisses its spinner.
                    case 6: {
                        streamState = 0;
                        stateTicks = 0;
                        stopRequested = true;
                        timedOut = true;
                        dialogHelper.dismissProgress();
                        if (connectFailed) {
                            uiHandler.sendEmptyMessage(7);
                            stopRequested = true;
                        } else {
                            // resultSent stops onPause from sending another release for the
                            // camera.
                            resultSent = true;
                            Intent data = new Intent();
                            data.putExtra("DEVICE", device);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                        break;
                    }
                }
                if (stopRequested)
                    break;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        }
    };
    /**
     * Delay before backRunnable shows a spinner while the stream is stopping.
     */
    long timeoutMs = 5000L;
    boolean timedOut = false;
    /**
     * Started by onBackPressed. If the stop has not finished (timedOut still false) after
     * timeoutMs, it shows a timed spinner (message 5), waits in 10 ms steps for stop, interrupt or
     * timedOut, then dismisses it (message 6). A stop that finishes within 5 s never shows the
     * spinner.
     */
    Runnable backRunnable = new Runnable() {
        @Override
        public void run() {
            if (stopRequested)
                return;
            if (timedOut)
                return;
            try {
                Thread.sleep(timeoutMs);
            } catch (Exception e) {
            }
            if (stopRequested)
                return;
            if (timedOut)
                return;
            uiHandler.sendEmptyMessage(5);
            while (!Thread.interrupted() && !stopRequested && !timedOut) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            uiHandler.sendEmptyMessage(6);
        }
    };
    /**
     * Created on the main thread, so its messages run there; worker threads and callbacks post
     * these codes to reach dialogs and views.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        public final static int AMSG_NOTIFY_ADDVIDEO = 0;
        public final static int AMSG_REMOVE_ADDVIDEO = 1;
        public final static int AMSG_SHOW_RTSP = 4;
        public final static int AMSG_NOTIFY_BACKMODE = 5;
        public final static int AMSG_NOTIFY_MAINMODE = 6;
        public final static int AMSG_NOTIFY_DLGMODE = 7;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AMSG_NOTIFY_ADDVIDEO: {
                    if (addVideoButton != null) addVideoButton.setVisibility(View.VISIBLE);
                    break;
                }
                case AMSG_REMOVE_ADDVIDEO: {
                    if (addVideoButton != null) addVideoButton.setVisibility(View.INVISIBLE);
                    break;
                }
                case AMSG_SHOW_RTSP: {
                    if (cameraDevice != null) {
                        if (cameraDevice.deviceTypeCode == 0x0013) {
                            startRtspLocal("127.0.0.1");
                        } else {
                            startRtspDirect("127.0.0.1");
                        }
                    }
                    break;
                }
                case AMSG_NOTIFY_BACKMODE: {
                    // Kind 2 sessions get 35 s before timeoutListener fires; others get 20 s.
                    dialogHelper.setTimeoutListener(timeoutListener);
                    if (kind == 2)
                        dialogHelper.showSpinnerTimed(35000L);
                    else
                        dialogHelper.showSpinnerTimed(20000L);
                    break;
                }
                case AMSG_NOTIFY_MAINMODE: {
                    dialogHelper.dismissProgress();
                    break;
                }
                case AMSG_NOTIFY_DLGMODE: {
                    dialogHelper.setNegativeListener(disconnectListener);
                    dialogHelper.setPositiveListener(null);
                    dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnFail));
                    break;
                }
            }
        }
    };
    /**
     * Screen-bright lock held while video plays; see setWakeLock.
     */
    PowerManager.WakeLock wakeLock = null;

    /**
     * Only relay modes registered task 51501, so only they remove it.
     */
    private void cancelLargeData() {
        NetClient client = NetClient.getInstance();
        if (connectMode > 0) {
            client.removeTask(51501);
        }
    }

    /**
     * Writes the session timestamp little-endian into the first 8 payload bytes, so 0x0102 gives
     * bytes 02 01 00 00 00 00 00 00. Sent on channel 2 with the session's mode.
     */
    private void sendHeartbeat(GuardedConnection.SessionData node) {
        if (node == null) {
            return;
        }
        NetMessage sync = new NetMessage();
        sync.flags2 = 122;
        sync.subtype = 8;

        byte[] buffer = sync.buffer;
        long timestamp = node.timestamp;
        buffer[0] = (byte) (timestamp & 0xFF);
        buffer[1] = (byte) ((timestamp >> 8) & 0xFF);
        buffer[2] = (byte) ((timestamp >> 16) & 0xFF);
        buffer[3] = (byte) ((timestamp >> 24) & 0xFF);
        buffer[4] = (byte) ((timestamp >> 32) & 0xFF);
        buffer[5] = (byte) ((timestamp >> 40) & 0xFF);
        buffer[6] = (byte) ((timestamp >> 48) & 0xFF);
        buffer[7] = (byte) ((timestamp >> 56) & 0xFF);

        byte[] msgData = sync.toBytes();
        NetClient.getInstance().sendData(msgData, node, 2, node.mode);
    }

    private void sendCommand(DeviceRecord link, short action) {
        sendControl(link, action, (short) 1);
    }

    /**
     * No-op for kind 0 or a null device. The block carries the device header, action, param, and
     * the user's phone number padded or cut to 20 bytes, and goes out on this session and kind.
     */
    private void sendControl(DeviceRecord link, short action, short param) {
        if (kind == 0)
            return;
        if (link == null)
            return;
        NetMessage control = new NetMessage();
        control.flags = 4;
        control.flags2 = 21;
        NetMessage.ControlBlock addr = new NetMessage.ControlBlock();
        link.storeStamp(addr.header);
        addr.action = action;
        addr.param = param;
        addr.sender = Arrays.copyOf(netHelper.getUserPhoneNumber().getBytes(), 20);
        control.buffer = addr.toBytes();
        control.subtype = 43;
        byte[] chunk = control.toBytes();
        NetClient.getInstance().sendData(chunk, node, kind);
    }

    /**
     * Each step runs only once: the view is added once, and the camera is created, registered and
     * published to HiCamManager once. When not yet connected it only connects, and the session
     * state 4 callback starts the live show. When connected it binds the view and starts the live
     * show if it is not running.
     */
    private void startHiCam(String uuid, String username, String password) {
        if (!viewAdded) {
            liveView = new ViewGLMonitorExt(this, null);
            videoContainer.addView(liveView);
            viewAdded = true;
        }

        if (hiCamera == null) {
            hiCamera = new HiCamera(getApplicationContext(), uuid, username, password);
            hiCamera.registerIOSessionListener(hiCamCallback);
            HiCamManager.getInstance().camera = hiCamera;
        }

        if (camConnected == false) {
            hiCamera.connect();
            AppLogger.logInfo("ActivityUserOverheaddoorConfigTV", "Hi Cam Connecting:" + uuid);
        } else {
            if (liveStarted == false) {
                liveView.setCamera(hiCamera);
                liveView.setEnableTouchPTZFunction(true);
                hiCamera.startLiveShow(1, liveView);
                liveStarted = true;
                AppLogger.logInfo("ActivityUserOverheaddoorConfigTV", "Hi Cam Living:" + uuid);
            } else {
                AppLogger.logInfo("ActivityUserOverheaddoorConfigTV", "Hi Cam Unknown:" + uuid);
            }
        }
    }

    /**
     * true acquires a new screen-bright lock unless the stored one is still held. false releases
     * the stored one, and does nothing if none was made.
     */
    private void setWakeLock(boolean hold) {
        if (hold) {
            if (wakeLock != null && wakeLock.isHeld()) {
                return;
            }
            PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ON_AFTER_RELEASE resets the user activity timer on release, so the screen stays on
            // briefly after video stops.
            wakeLock = pMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakelockTag");
            wakeLock.acquire();
        } else {
            if (wakeLock == null) {
                return;
            }
            wakeLock.release();
        }
    }

    private boolean startRtspLocal(String ipAddr) {
        if (rtspPlayer != null) {
            if (rtspPlayer.isStart()) {
                return true;
            }
        }
        if (cameraDevice == null) {
            return false;
        }
        // The container is cleared before the checks, so a rejected start also leaves it empty.
        videoContainer.removeAllViews();
        // Rejected when rankByte has a bit that tierByte lacks. Example: rankByte 0x03 and
        // tierByte 0x01 give AND 0x01, and 0x03 XOR 0x01 is 0x02, so the start returns false.
        byte cc = (byte) (cameraDevice.cameraInfo.rankByte & cameraDevice.cameraInfo.tierByte);
        if (cameraDevice.cameraInfo.rtspHost.equals("") || cameraDevice.cameraInfo.rtspPath.equals(""))
            return false;
        if ((cameraDevice.cameraInfo.rankByte ^ cc) != 0)
            return false;
        // Relay modes start the local bridge before the player connects to it.
        if (connectMode > 0) {
            if (proxyServer != null) {
                proxyServer.start();
            }
        }
        // Renderer and player are reused if present; stopStream nulls both, so the next start
        // builds new ones.
        if (glRender == null) {
            glRender = new FFGLRender();
        }
        if (rtspPlayer == null) {
            rtspPlayer = new FFRTSP(glRender, null, 0);
        }
        glRender.createRender(getApplicationContext());
        glRender.setStatusListener(renderListener);
        videoContainer.addView(glRender.getView());
        glRender.requestFresh();
        String hostAddr = cameraDevice.cameraInfo.rtspHost;
        // A non-empty ipAddr overrides rtspHost, and port 0 means the default 554.
        if (ipAddr != null) {
            if (!ipAddr.equals("")) {
                hostAddr = ipAddr;
            }
        }
        if (cameraDevice.cameraInfo.rtspPort == 0x00) {
            hostAddr += ":554";
        } else {
            hostAddr += ":" + Short.toString(cameraDevice.cameraInfo.rtspPort);
        }
        // Relay modes ignore host and port and always connect to the local bridge.
        if (connectMode > 0) {
            hostAddr = "127.0.0.1:5999";
        }
        // The stream path is iconText, or rtspPath when iconText is empty.
        String streamPath = cameraDevice.cameraInfo.iconText;
        if (streamPath.equals("")) {
            streamPath = cameraDevice.cameraInfo.rtspPath;
        }
        String rtspUrl;
        if (cameraDevice.cameraInfo.nameText.equals("") || cameraDevice.cameraInfo.prefixText.equals("")) {
            rtspUrl = "rtsp://" + hostAddr + "/" + streamPath;
        } else {
            rtspUrl = "rtsp://" + cameraDevice.cameraInfo.nameText + ":" + cameraDevice.cameraInfo.prefixText + "@" + hostAddr + "/" + streamPath;
        }
        if (!rtspPlayer.start(rtspUrl, "4000000")) {
            return false;
        }
        return true;
    }

    /**
     * Portrait when the display width is below its height; a square display counts as landscape.
     */
    private boolean isPortrait() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels < metrics.heightPixels;
    }

    /**
     * Uses the same reuse and bridge steps as startRtspLocal, but takes the host from ipAddr,
     * skips the camera field checks, and appends a fixed path and query.
     */
    private boolean startRtspDirect(String ipAddr) {
        if (rtspPlayer != null) {
            if (rtspPlayer.isStart()) {
                return true;
            }
        }
        videoContainer.removeAllViews();
        if (connectMode > 0) {
            if (proxyServer != null) {
                proxyServer.start();
            }
        }
        if (glRender == null) {
            glRender = new FFGLRender();
        }
        if (rtspPlayer == null) {
            rtspPlayer = new FFRTSP(glRender, null, 0);
        }
        glRender.createRender(getApplicationContext());
        glRender.setStatusListener(renderListener);
        videoContainer.addView(glRender.getView());
        glRender.requestFresh();
        String rtspUrl = ipAddr;
        // Relay modes always use the bridge, so an empty ipAddr is rejected only in mode 0.
        if (connectMode > 0) {
            rtspUrl = "127.0.0.1:5999";
        } else {
            if (rtspUrl.equals("")) {
                return false;
            }
        }
        rtspUrl = "rtsp://" + rtspUrl + "/user=admin_password=PASSWORD_PLACEHOLDER_channel=1_stream=1.sdp?real_stream";
        if (!rtspPlayer.start(rtspUrl, "4000000")) {
            return false;
        }
        return true;
    }

    /**
     * Registers relay task 51501 under a name taken from the session: mode 2 uses
     * getServiceMessage(node.mode), and mode 1 uses node.token for kind 3 and node.label
     * otherwise. Mode 0 registers nothing.
     */
    private void sendLargeDataSetup() {
        NetClient client = NetClient.getInstance();
        Byte comm_info = (byte) 0;
        String cam_action;
        if (connectMode == 2) {
            cam_action = client.getServiceMessage(node.mode);
        } else if (connectMode == 1) {
            if (kind == 3) {
                cam_action = node.token;
            } else {
                cam_action = node.label;
            }
        } else {
            return;
        }
        client.addTask(comm_info, cam_action, 51501);
    }

    /**
     * Stops the live show first, then unregisters, disconnects and drops the camera, then removes
     * the view. Each step is guarded, so repeated calls do nothing extra.
     */
    private void stopHiCam() {
        if (liveStarted) {
            if (hiCamera != null) {
                hiCamera.stopLiveShow();
            }
            liveStarted = false;
        }
        if (hiCamera != null) {
            hiCamera.unregisterIOSessionListener();
            hiCamera.disconnect(1);
            hiCamera = null;
            camConnected = false;
        }
        if (viewAdded) {
            videoContainer.removeAllViews();
            viewAdded = false;
        }
    }

    /**
     * Stops the bridge before the player and drops both. It can be called from the stream thread
     * because view removal is posted to the UI thread. Afterwards proxyServer, rtspPlayer and
     * glRender are null, so a later start rebuilds them.
     */
    private void stopStream() {
        if (proxyServer != null) {
            proxyServer.stop();
            proxyServer = null;
        }
        if (rtspPlayer != null && rtspPlayer.isStart()) {
            rtspPlayer.stop();
        }
        rtspPlayer = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoContainer.removeAllViews();
            }
        });
        if (glRender != null) {
            glRender.clearRender();
            glRender = null;
        }
    }

    private void sendStatusRequest() {
        // Kind 0 has no session and sends nothing.
        if (kind == 0)
            return;

        // The first request carries only the session id. The second asks for this device by
        // macAddress, deviceTypeCode and kind.
        NetMessage req1 = new NetMessage();
        req1.flags = 0;
        req1.flags2 = 27;
        NetMessage.Header hd = new NetMessage.Header();
        hd.sessionId = node.timestamp;
        hd.timestamp = 0L;
        hd.port = 0;
        hd.flags = 0;
        req1.buffer = hd.toBytes();
        req1.subtype = 19;
        byte[] firstMsg = req1.toBytes();
        NetClient.getInstance().sendData(firstMsg, node, kind);

        NetMessage req2 = new NetMessage();
        req2.flags = 0;
        req2.flags2 = -78;
        hd = new NetMessage.Header();
        hd.sessionId = node.timestamp;
        hd.timestamp = device.macAddress;
        hd.port = device.deviceTypeCode;
        hd.flags = device.kind;
        req2.buffer = hd.toBytes();
        req2.subtype = 19;
        byte[] secondMsg = req2.toBytes();
        NetClient.getInstance().sendData(secondMsg, node, kind);
    }

    private void refreshUi() {
        // Names of 10 or more characters use 16sp, shorter ones 20sp.
        if (device.name.length() >= 10) {
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
        nameText.setText(device.name);
        // legIndex bit 0x80 clear shows the black light; when set, bodyIndex bit 0x04 shows red,
        // otherwise green.
        if ((device.doorInfo.legIndex & 0x80) == 0) {
            lightIcon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
        } else {
            if ((device.doorInfo.bodyIndex & 0x04) > 0) {
                lightIcon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            } else {
                lightIcon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            }
        }
        // Bit 0 of faceIndex on turns idle (0) into 2; off clears 2 back to 0. A pending 1 is left
        // for pauseRunnable to resolve.
        boolean lighted = (device.doorInfo.faceIndex & 0x01) > 0;
        if (lighted == true) {
            if (lightState == 0) {
                lightState = 2;
            }
        } else {
            if (lightState >= 2) {
                lightState = 0;
            }
        }
        updateButtons();
    }

    private void updateLayout() {
        // Portrait shows title and tool bars, with the video in a 0.2-weight slot with side
        // margins. Landscape hides them, shows the landscape controls, gives the video full size
        // with no margins, and drops tools to weight 0.1.
        if (isPortrait()) {
            ctrlLandLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            intraToolLayout.setVisibility(View.VISIBLE);
            bottomToolLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams videoLayoutParams = (LinearLayout.LayoutParams) videoTopLayout.getLayoutParams();
            if (videoLayoutParams != null) {
                videoLayoutParams.leftMargin = (int) DisplayUtils.dpToPx(50, getApplicationContext());
                videoLayoutParams.rightMargin = (int) DisplayUtils.dpToPx(48, getApplicationContext());
                videoLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                videoLayoutParams.height = 0;
                videoLayoutParams.weight = 0.2f;
                videoTopLayout.setLayoutParams(videoLayoutParams);
            }
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) toolsLayout.getLayoutParams();
            if (linearLayoutParams != null) {
                linearLayoutParams.weight = 0.2f;
                toolsLayout.setLayoutParams(linearLayoutParams);
            }
        } else {
            titleLayout.setVisibility(View.GONE);
            intraToolLayout.setVisibility(View.GONE);
            bottomToolLayout.setVisibility(View.GONE);
            ctrlLandLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams videoLayoutParams = (LinearLayout.LayoutParams) videoTopLayout.getLayoutParams();
            if (videoLayoutParams != null) {
                videoLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                videoLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                videoLayoutParams.weight = 0.0f;
                videoLayoutParams.setMargins(0, 0, 0, 0);
                videoTopLayout.setLayoutParams(videoLayoutParams);
            }
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) toolsLayout.getLayoutParams();
            if (linearLayoutParams != null) {
                linearLayoutParams.weight = 0.1f;
                toolsLayout.setLayoutParams(linearLayoutParams);
            }
        }
    }

    private void updateButtons() {
        // Pause buttons are disabled only in the red-light case, when legIndex 0x80 and bodyIndex
        // 0x04 are both set.
        if ((device.doorInfo.legIndex & 0x80) == 0 || (device.doorInfo.bodyIndex & 0x04) <= 0) {
            pauseButton.setEnabled(true);
            pauseLandButton.setEnabled(true);
        } else {
            pauseButton.setEnabled(false);
            pauseLandButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -77 or lower is passed up to the caller, and the screen finishes.
        if (resultCode <= -77) {
            setResult(resultCode);
        } else {
            // Clearing resumed keeps the following onResume from closing the screen.
            resumed = false;
            if (requestCode == 62) {
                // From the setting screen: adopt the returned device and set deviceChanged so the
                // reconnect does not overwrite it.
                if (data != null && resultCode == RESULT_OK) {
                    device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                    deviceCopy = device.copy();
                    deviceChanged = true;
                }
                return;
            }
            // A successful add-camera result closes this screen with -77; any other result just
            // returns.
            if (requestCode != 63 || data == null || resultCode != RESULT_OK)
                return;
            setResult(-77);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Each case breaks out of the single-pass loop. Kind 0, hicamMode, mode 0, or a relay
        // without a healthy active stream finish at once, returning the device as RESULT_OK when
        // both records exist. A second press after a staged stop has begun exits directly.
        do {
            if (kind == 0) {
                super.onBackPressed();
                break;
            }
            if (hicamMode) {
                if (device != null && deviceCopy != null) {
                    Intent data = new Intent();
                    data.putExtra("DEVICE", device);
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                }
                super.onBackPressed();
                break;
            }
            if (!(connectMode > 0)) {
                if (device != null && deviceCopy != null) {
                    Intent data = new Intent();
                    data.putExtra("DEVICE", device);
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                }
                super.onBackPressed();
                break;
            }
            if (!(!connectFailed && streamActive)) {
                if (device != null && deviceCopy != null) {
                    Intent data = new Intent();
                    data.putExtra("DEVICE", device);
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                }
                super.onBackPressed();
                break;
            }
            if (userStopped) {
                super.onBackPressed();
                break;
            }
            // An active relay stream is stopped in stages: streamRunnable then walks 4, 5, 6 and
            // finishes the screen itself.
            streamState = 4;
            stateTicks = 0;
            userStopped = true;
            // A backRunnable starts, and timedOut is reset, only when none is running, so it can
            // show a spinner if stopping takes longer than timeoutMs.
            if (!(backThread != null && backThread.isAlive())) {
                backThread = new Thread(backRunnable);
                timedOut = false;
                backThread.start();
            }
        } while (false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs the layout only when the orientation actually changes.
        if (lastOrientation != newConfig.orientation) {
            updateLayout();
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_user_overheaddoor2_config_tv);
        forceMode = getIntent().getIntExtra("FORCEMODE", 0);
        hicamMode = getIntent().getBooleanExtra("HICAM_MODE", false);
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        cameraDevice = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA");
        connectMode = getIntent().getIntExtra("CONNECT_MODE", 0);

        if (hicamMode) {
            hicamUid = getIntent().getStringExtra("HICAM_UID");
            hicamUser = getIntent().getStringExtra("HICAM_USER");
            hicamPassword = getIntent().getStringExtra("HICAM_PASSWORD");
        }
        // Missing extras become empty defaults so later code can dereference node and device.
        if (node == null) {
            node = new GuardedConnection.SessionData();
        }
        if (device == null) {
            device = new DeviceRecord((short) 302);
        }
        deviceCopy = device.copy();
        dialogHelper = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this, device);
        netHelper = new SettingsStore(getApplicationContext());

        // UI 元件 - 通用
        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_config);
        ImageView homeButton = (ImageView) findViewById(R.id.imgHome_user_overheaddoor_config);
        ImageView setupButton = (ImageView) findViewById(R.id.imgSetup_user_overheaddoor_config);

        // UI 元件 - 直立模式
        videoTopLayout = (RelativeLayout) findViewById(R.id.rlayoutVideoTop_user_overheaddoor_config);
        videoContainer = (LinearLayout) findViewById(R.id.llayoutVideo_user_overheaddoor_config);
        pauseButton = (ImageView) findViewById(R.id.imgPause_user_overheaddoor_config);
        addVideoButton = (ImageView) findViewById(R.id.imgAddVideo_user_overheaddoor_config);
        nameText = (TextView) findViewById(R.id.txtName_user_overheaddoor_config);
        lightIcon = (ImageView) findViewById(R.id.imgSensorlight3_user_overheaddoor_config);
        toolsLayout = (LinearLayout) findViewById(R.id.llayoutVideoTools_user_overheaddoor_config);
        speakerButton = (ImageView) findViewById(R.id.imgSound_user_overheaddoor_config);
        talkButton = (ImageView) findViewById(R.id.imgTalk_user_overheaddoor_config);
        addVButton = (ImageView) findViewById(R.id.imgAddV_user_overheaddoor_config);

        // UI 元件 - 橫屏模式
        pauseLandButton = (ImageView) findViewById(R.id.imgPauseLand_user_overheaddoor_config);
        titleLayout = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_overheaddoor_config);
        ctrlLandLayout = (LinearLayout) findViewById(R.id.llayoutCtrlLand_user_overheaddoor_config);
        intraToolLayout = (LinearLayout) findViewById(R.id.llayoutIntraTool_user_overheaddoor_config);
        bottomToolLayout = (LinearLayout) findViewById(R.id.llayoutBottomTool_user_overheaddoor_config);

        deviceChanged = false;
        resumed = false;

        lightState = 0;
        // sensorKind comes from the session field for this kind, and mainActive on the application
        // forces it to 1. Anything but 1 hides the setup button; offline kind 0 always gets 1.
        if (kind != 0) {
            sensorKind = 0x00;
            if (kind == 1) {
                sensorKind = node.kind;
            } else if (kind == 2) {
                sensorKind = node.flags;
            } else if (kind == 3) {
                sensorKind = node.level;
            }
            if (ApplicationIOTNoGroup.getInstance().mainActive)
                sensorKind = 1;
            if (sensorKind != 1) {
                setupButton.setVisibility(View.INVISIBLE);
            }
        } else {
            sensorKind = 0x01;
        }

        viewAdded = false;
        liveStarted = false;
        camConnected = false;
        speakerOn = false;
        talkActive = false;

        // Offline preview: fixed ids 77 and type 302 let the screen render without a connection.
        if (kind == 0) {
            device.sequence = 77;
            device.macAddress = 77;
            device.deviceTypeCode = 302;
            nameText.setText("鐵捲門1號");
        }

        refreshUi();

        short typeCode = device.deviceTypeCode;
        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);
        homeButton.setClickable(true);
        homeButton.setOnClickListener(clickListener);
        setupButton.setClickable(true);
        setupButton.setOnClickListener(clickListener);
        pauseButton.setClickable(true);
        pauseButton.setOnClickListener(clickListener);
        pauseLandButton.setClickable(true);
        pauseLandButton.setOnClickListener(clickListener);

        speakerButton.setClickable(true);
        speakerButton.setOnClickListener(clickListener);
        talkButton.setClickable(true);
        talkButton.setOnClickListener(clickListener);
        talkButton.setOnTouchListener(touchListener);
        addVButton.setClickable(true);
        addVButton.setOnClickListener(clickListener);
        // Touches on the video area also reach touchListener.
        videoTopLayout.setOnTouchListener(touchListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (netHelper != null) {
            netHelper.close();
        }
        dialogHelper.dismissAlert();
        // hicamMode releases the HiCamManager instance; both branches that reach a sleep pause the
        // thread for 1 s before returning.
        if (hicamMode) {
            HiCamManager.getInstance().uninit();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (cameraDevice == null) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // All the teardown below is skipped for kind 0, which never connected.
        if (kind != 0) {
            //防止 screen off
            try {
                // setWakeLock(false) releases the stored lock even when it was already released;
                // releasing a reference-counted wake lock that is not held throws a
                // RuntimeException, which this catch absorbs.
                setWakeLock(false);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            stopRequested = true;
            if (keepAliveThread != null && keepAliveThread.isAlive()) {
                keepAliveThread.interrupt();
            }
            // HiCamera: stops talking and listening with their icons reset, then the live show;
            // the camera itself stays connected, so the next resume only restarts live view.
            if (hicamMode) {
                if (hiCamera != null) {
                    if (talkActive) {
                        talkActive = false;
                        speakerOn = false;
                        talkButton.setImageResource(R.drawable.img_camhi_small_talk_off);
                        hiCamera.stopTalk();
                    }
                    if (speakerOn) {
                        speakerOn = false;
                        speakerButton.setImageResource(R.drawable.img_camhi_small_speaker_off);
                        hiCamera.stopListening();
                    }
                }
                if (liveStarted) {
                    if (hiCamera != null) {
                        hiCamera.stopLiveShow();
                    }
                    liveStarted = false;
                }
            } else {
                // RTSP: stops local video. In relay modes it sends a release (kind 7) unless state
                // 6 already ended the stream, then removes task 51501.
                stopStream();
                if (connectMode > 0) {
                    if (!resultSent && cameraDevice != null) {
                        NetMessage sendmessage = new NetMessage();
                        NetClient netClient = NetClient.getInstance();
                        sendmessage.flags2 = 96;
                        NetMessage.KeyedBlock block = new NetMessage.KeyedBlock();
                        block.header.sessionId = cameraDevice.sequence;
                        block.header.timestamp = cameraDevice.macAddress;
                        block.header.flags = cameraDevice.kind;
                        block.header.port = cameraDevice.deviceTypeCode;
                        block.kind = 7;
                        byte[] ipb = NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2ConfigTV.this).getBytes();
                        block.body = Arrays.copyOf(ipb, 24);
                        if (connectMode == 0) {
                            block.tail = 1;
                        } else if (connectMode == 1) {
                            block.tail = 2;
                        } else {
                            block.tail = 0;
                        }
                        sendmessage.buffer = block.toBytes();
                        sendmessage.subtype = 45;
                        byte[] msgData = sendmessage.toBytes();
                        netClient.sendData(msgData);
                    }
                    dialogHelper.dismissProgress();
                    cancelLargeData();
                }
            }
            // Disconnects for every connected kind; onResume connects again.
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.stop();
        // Any retry waiter is stopped so it cannot reconnect while the screen is paused.
        if (pendingConnect != null) {
            pendingConnect.stop();
            pendingConnect = null;
        }
        dialogHelper.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Per-visit flags and worker references are reset before the resumed check.
        waitingReply = false;
        userStopped = false;
        streamActive = false;

        addVideoButton.setVisibility(View.INVISIBLE);
        connectFailed = false;
        resultSent = false;
        keepAliveThread = null;
        streamThread = null;
        backThread = null;

        // A second resume without onActivityResult in between closes the screen with -77.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        foregroundReceiver.start();
        if (kind == 0)
            return;
        // Status is requested on the existing session before connect, and again once
        // onConnectComplete runs.
        sendStatusRequest();
        long[] timeExist = new long[1];
        timeExist[0] = device.macAddress;
        int modeCode = forceMode;
        // FORCEMODE 2 selects the connect overload with a trailing 1.
        if (modeCode == 2) {
            NetClient.getInstance().connect(getApplicationContext(), node, kind, timeExist, largeDataListener, connectListener, 1);
        } else {
            NetClient.getInstance().connect(getApplicationContext(), node, kind, timeExist, largeDataListener, connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (device != null) {
            // The notification id is the low 32 bits of macAddress. Example: 0x100000005 gives id 5.
            int notificationId = (int) device.macAddress;
            mgr.cancel(notificationId);
        } else {
            mgr.cancel(1);
        }

        // Layout is applied here too, because onConfigurationChanged only runs when the
        // configuration changes.
        updateLayout();
    }
}
