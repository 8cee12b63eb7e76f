/*
 * Runs the screen for one device with lock, door, battery, sensor and switch indicators: it draws
 * them from device reports, sends lock and switch commands, and plays the linked camera's video
 * with two-way audio. The constructor builds every listener and runnable. onResume connects
 * through NetClient, and onConnectComplete picks the camera with findCamera. It then either drives
 * a HiCamera session or starts stateMachineRunnable, which repeats stream requests until onRecv's
 * sound replies move stateCode on. In relayed modes, video arrives on task 51501 and passes
 * through a local TcpBridge to an RTSP player, while recordRunnable sends microphone audio and
 * playRunnable plays frames from a shared queue. The workers share stateCode, stateTicks and the
 * volatile stop flags, and onPause stops them all and disconnects.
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
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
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
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressLint("Wakelock")
public class ActivityUserLockEyeConfig extends Activity {
    /**
     * Session descriptor taken from the "NODE" extra and replaced on every successful connect. Its
     * timestamp is the id matched in pings, state queries and failure callbacks. Its lineItems,
     * history or frames list holds the sub-devices for kind 1, 2 or 3.
     */
    GuardedConnection.SessionData nodeInfo;
    /**
     * Connection kind from the "KIND" extra. Zero means no network session: onResume skips
     * connect, and sendDeviceCommand and requestDeviceState return at once. Incoming messages of a
     * different kind are ignored.
     */
    private int kind;
    DeviceRecord device;
    /**
     * Snapshot of device, taken after each applied report or returned record. A new report is
     * compared with it to decide whether refreshUi runs.
     */
    DeviceRecord savedDevice;
    /**
     * Sub-device whose macAddress equals device.extInfo.cameraIds[0]. findCamera chooses it, and
     * it is null when absent or filtered out. deviceTypeCode 19 selects the startIpCamVideo path;
     * any other code uses startDvrVideo.
     */
    DeviceRecord camera;
    /**
     * Stream route. findCamera sets it when the device has a camera id, and onCreate sets 0 for
     * kind 0. Above 0, media uses NetClient tasks 51498, 51499 and 51501 plus the local relay on
     * 5999. At 0, audio uses tasks 5172 and 5173, and video is played by RTSP straight from the
     * camera host.
     */
    private int connectMode;
    /**
     * True when findCamera returned 1. Video and audio then go through hiCamera instead of the
     * RTSP player, the state machine and the audio threads.
     */
    private boolean camHiMode;
    private String camHiUid;
    private String camHiUser;
    private String camHiPassword;
    /**
     * Taken from the "FORCEMODE" extra. A value of 2 makes onResume call connect with an extra
     * argument of 1.
     */
    private int forceMode;
    /**
     * Set when the settings screen returns a device, so the next onConnectComplete keeps that
     * record instead of overwriting it from the node's list. That call consumes the flag.
     */
    private boolean deviceUpdated;
    /**
     * Set by the first onResume and cleared by onActivityResult. A resume that finds it still true
     * finishes with -77, so the screen survives a resume only after a result comes back from a
     * screen it started.
     */
    private boolean resumed;
    /**
     * A value of 1 shows the setup button and allows the camera-settings long press. For kinds 1,
     * 2 and 3 it comes from nodeInfo.kind, flags or level; it is forced to 1 when mainActive is
     * set or kind is 0.
     */
    private byte accessLevel;
    private DialogHelper loadingDialog;
    /**
     * Local relay on port 5999, created when the stream start packet arrives. Its output comes
     * back through largeDataListener as port 5999 and is forwarded to task 51501, while 51501 data
     * is sent into it.
     */
    private TcpBridge tcpBridge;
    NetClient.RecvListener largeDataListener;
    NetClient.ConnectListener connectListener;
    View.OnClickListener clickListener;
    View.OnTouchListener touchListener;
    View.OnLongClickListener longClickListener;
    LinearLayout llayoutVideo;
    private ViewGLMonitorExt monitorView;
    private AppDatabase deviceStore;
    private SettingsStore accountStore;
    ImageView imgTalk;
    TextView txtTitle;
    ImageView imgSensorDoor;
    ImageView imgSensorLock;
    ImageView imgSensorBattery;
    ImageView imgSensorLight1;
    ImageView imgSensorLight2;
    ImageView imgSensorLight3;
    ImageView imgLock;
    ToggleButton tbtnLockSW;
    ImageView imgPicture;
    ToggleButton tbtnSW01;
    ToggleButton tbtnSW02;
    TextView txtSW01;
    TextView txtSW02;
    TextView txtSensor1;
    TextView txtSensor2;
    TextView txtSensor3;
    ImageView imgHistory;
    private int lastOrientation = -1;
    /**
     * HiCamera talk and listen state. onTouch and onClick use these flags so that starting talk
     * stops listening and ending talk resumes it.
     */
    private boolean talking;
    private boolean listening;
    /**
     * True while the talk button is held on the non-HiCamera path. It drops incoming audio,
     * decides whether recordRunnable sends microphone data, and pauses playRunnable.
     */
    private boolean talkPressed;
    /**
     * Set when an action 6 sound reply arrives, and cleared by action 7 or onResume. onBackPressed
     * runs its teardown sequence only while it is true.
     */
    private boolean peerTalking;
    /**
     * Set when the video task fails. The state machine then ends at state 8 with the media failure
     * dialog instead of finishing the activity.
     */
    private boolean deviceOffline;
    /**
     * Counter stepped by recordRunnable between talk sessions; when it is 0, the audio track is
     * stopped and flushed. Setting it to -1 on talk release makes that happen on the second record
     * pass.
     */
    private volatile int soundCounter;
    /**
     * Limits the listen-start stream request to one per activity instance; nothing in this class
     * resets it.
     */
    private boolean soundStarted;
    /**
     * Set by the cancel button or the first back press. The idle state then moves to teardown, and
     * onLargeDataFail is ignored. onResume clears it.
     */
    private boolean cancelled;
    /**
     * Set by state 8 just before finish(), so onPause does not send another stop request after
     * state 7 has already sent one.
     */
    private boolean exiting;
    private FFGLRender glRender;
    private FFRTSP rtspPlayer;
    FFGLRender.OnRenderStatusListener renderStatusListener;
    private boolean viewAdded;
    private HiCamera hiCamera;
    private boolean liveShowing;
    private boolean camHiOnline;
    /**
     * Thread running heartbeatRunnable. onConnectComplete starts a new one only when none is
     * alive.
     */
    private Thread connectWorker;
    /**
     * Thread running backWaitRunnable after a back press during a relayed session.
     */
    private Thread backThread;
    /**
     * Counted up by longPressRunnable every 65 ms and reset by each new touch on the video area.
     * The timer thread therefore lives until about 3 s after the last touch.
     */
    private volatile int longPressTicks;
    private Thread pressThread;
    private Thread connectThread;
    /**
     * One stop flag for every worker loop except the heartbeat. Setting it ends them all, and
     * starting any worker clears it for all.
     */
    private volatile boolean stopRequested;
    /**
     * Stop flag for heartbeatRunnable only.
     */
    private volatile boolean heartbeatStop;
    private Thread recordThread;
    private Thread playThread;
    private AudioRecord audioRecord;
    /**
     * Byte count for each microphone read. recordRunnable skips reading while it is 100 or less.
     */
    private int recordBufferSize;
    private AudioTrack audioTrack;
    /**
     * Audio frames received on task 5172 or 51499. largeDataListener fills it and playRunnable
     * drains one frame per pass. startAudio creates it lazily, so frames that arrive earlier are
     * dropped.
     */
    private volatile ConcurrentLinkedQueue<byte[]> queue;
    /**
     * Non-null while a reconnect is in progress. onConnectFail uses this to treat the next failure
     * as final, and onConnectComplete clears it.
     */
    private ConnectWaiter reconnector;
    DialogHelper.TimeoutListener timeoutListener;
    DialogHelper.TimeoutListener refreshTimeoutListener;
    DialogInterface.OnClickListener exitClickListener;
    DialogInterface.OnClickListener cancelClickListener;
    ICameraIOSessionCallback sessionCallback;
    Runnable longPressRunnable;
    Runnable heartbeatRunnable;
    Runnable stateMachineRunnable;
    Runnable recordRunnable;
    Runnable playRunnable;
    Runnable backWaitRunnable;
    @SuppressLint("HandlerLeak")
    Handler uiHandler;
    private Receive_Foreground foregroundReceiver;
    /**
     * Current step of stateMachineRunnable. Listeners and onBackPressed also write it: 0 is idle,
     * 1 and 2 check the camera, 3 to 5 repeat a request, and 6 to 8 tear down and exit.
     */
    private volatile int stateCode;
    /**
     * Pass count within the current state. Every outside write to stateCode also zeroes it, so the
     * new state sends its request on the next pass.
     */
    private volatile int stateTicks;
    /**
     * Wait in milliseconds before backWaitRunnable shows the loading timeout (5000).
     */
    long timeoutDelay;
    /**
     * Set when a sound reply is handled or the session ends. backWaitRunnable stops waiting once
     * it is true, and onBackPressed clears it before starting that wait.
     */
    boolean sessionReady;
    PowerManager.WakeLock wakeLock;
    /**
     * Path of the last screenshot, read later by the toast that message 10 posts.
     */
    private String screenshotPath;

    /**
     * The listeners and runnables built here only capture fields. Nothing runs until onCreate
     * attaches the click handlers and onResume connects.
     */
    public ActivityUserLockEyeConfig(){
        // Receives raw task data by port through onLargeDataRecv and typed messages through
        // onRecv. View work is posted with runOnUiThread or uiHandler.
        largeDataListener = new NetClient.RecvListener() {
            @Override
            public void onLargeDataRecv(String name, int port, byte[] data) {
                // Video task. A 262-byte packet whose first three bytes are 36, 0 and 105 starts
                // the relay and player; every other packet is stream data for the relay.
                if(port == 51501){
                    // stream header from the device: set up the local relay and start the video
                    if((data.length == 262)&&(data[0] == 36)&&(data[1] == 0)&&(data[2] == 105)){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(camHiMode == false){
                                    // The relay is created once, and only for a non-HiCamera
                                    // device with a linked camera id. It reports through this same
                                    // listener, which is how its output reaches the port 5999
                                    // branch below.
                                    if((device.extInfo.cameraIds[0] != 0L)&&(tcpBridge == null)){
                                        tcpBridge = new TcpBridge(5999);
                                        tcpBridge.setDataListener(largeDataListener);
                                    }
                                }
                                if(rtspPlayer == null){
                                    if(camera != null){
                                        boolean started;
                                        if(camera.deviceTypeCode == 19)
                                            started = startIpCamVideo("127.0.0.1");
                                        else
                                            started = startDvrVideo("127.0.0.1");
                                        if(started == false)
                                            Toast.makeText(getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        // The start packet itself is not forwarded into the relay.
                        return;
                    }
                    // Stream packets that arrive before the relay exists are dropped.
                    if(tcpBridge != null)
                        tcpBridge.send(data);
                }
                else if(port == 5999){
                    // Reverse direction: whatever the RTSP player sends into the relay goes back
                    // to the device over task 51501.
                    NetClient.getInstance().sendTaskData(51501, data);
                }
                else if((port == 5172)||(port == 51499)){
                    // Incoming audio is discarded while talk is held, so nothing received during
                    // talking plays after release.
                    if(talkPressed == true)
                        return;
                    if((data != null)&&(data.length > 0)&&(queue != null))
                        queue.offer(data);
                }
            }

            @Override
            public void onRecv(byte[] data, GuardedConnection.SessionData node, int recvKind, int code) {
                // Only messages for the current connection kind are handled, and kinds 1 and 3
                // also need a node.
                if(recvKind != kind)
                    return;
                if((recvKind == 1)&&(node == null))
                    return;
                if((recvKind == 3)&&(node == null))
                    return;
                // data[1] must be 0. data[2] selects the message: 28 and 66 carry a DeviceReport,
                // 97 and 126 a ReplyInfo, and 118 a StatusReply.
                if(data[1] != 0)
                    return;

                if((data[2] == 28)||(data[2] == 66)){
                    NetMessage recvMsg = new NetMessage(data);
                    NetMessage.DeviceReport status = new NetMessage.DeviceReport();
                    status.fromBytes(recvMsg.buffer);
                    // Reports whose node does not equal savedDevice are ignored.
                    if(savedDevice.equals(status.node) == false)
                        return;
                    // Type 66 also queues message 9 to re-enable the lock toggle. It closes the
                    // loading dialog only when that dialog's timeout was started by a command
                    // click.
                    if(data[2] == 66){
                        uiHandler.sendEmptyMessage(9);
                        if((loadingDialog.isShowing() == true)&&(refreshTimeoutListener.equals(loadingDialog.getTimeoutListener()) == true))
                            loadingDialog.dismiss();
                    }
                    DeviceRecord received = new DeviceRecord((short)0);
                    received.loadFromPacket(status);
                    // The comparison uses the old snapshot, before device is overwritten. A type
                    // 28 report that arrives while the loading dialog is up skips the redraw, but
                    // its data is still stored.
                    boolean changed = !received.matchesByCode(savedDevice, status.node.port);
                    if((loadingDialog.isShowing() == true)&&(data[2] == 28))
                        changed = false;
                    device.loadFromPacket(status);
                    // The snapshot is refreshed after every matching report, changed or not.
                    savedDevice = device.copy();
                    if(changed == true)
                        refreshUi();
                }
                else if(data[2] == 97){
                    NetMessage recvMsg = new NetMessage(data);
                    NetMessage.ReplyInfo reply = new NetMessage.ReplyInfo();
                    reply.parse(recvMsg.buffer);
                    NetMessage.SoundReply sound = new NetMessage.SoundReply();
                    sound.parse(reply.payload, 0);
                    // Result 0 means the media request failed. The dialog's confirm runs
                    // cancelClickListener, which tears down video and audio but keeps the screen.
                    if(reply.result == 0){
                        loadingDialog.setOnConfirmListener(cancelClickListener);
                        loadingDialog.setOnCancelListener(null);
                        loadingDialog.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnFail));
                        return;
                    }
                    // The action values match the KeyedBlock.kind values the state machine sends
                    // (1, 3, 6, 7 and 5). For actions 1, 3 and 6, a status of 1 breaks out to the
                    // channel-in-use dialog below.
                    switch(sound.action){
                        case 1:{
                            // Talk start: opens the audio tasks and threads, then returns the
                            // state machine to idle so that state 5 stops resending.
                            if(sound.status != 1){
                                AppLogger.logInfo("ActivityUserLockEyeConfig", "Start Sound Talk");
                                requestAudioStreams();
                                startAudio();
                                stateCode = 0;
                                longPressTicks = 0;
                                return;
                            }
                            sessionReady = true;
                            break;
                        }
                        case 3:{
                            // Listen start: opens audio and starts playback, then sends the stream
                            // request once per instance. It then idles the state machine, marks
                            // the session ready and closes the loading dialog.
                            if(sound.status != 1){
                                AppLogger.logInfo("ActivityUserLockEyeConfig", "Start Sound Listen");
                                requestAudioStreams();
                                startAudio();
                                if(audioTrack != null)
                                    audioTrack.play();
                                if(soundStarted == false){
                                    NetMessage sendMsg = new NetMessage();
                                    sendMsg.flags2 = 104;
                                    // Mode 2 sends a CloudStreamRequest with subtype 24 and mode 1
                                    // a LocalStreamRequest with subtype 40. The same bytes go to
                                    // both tasks 51498 and 51499, and mode 0 sends nothing.
                                    if(connectMode == 2){
                                        NetMessage.CloudStreamRequest request = new NetMessage.CloudStreamRequest();
                                        request.account = accountStore.getIdentifyId();
                                        request.nodeId = camera.sequence;
                                        request.deviceId = camera.macAddress;
                                        sendMsg.buffer = request.toBytes();
                                        sendMsg.subtype = 24;
                                        byte[] bytes = sendMsg.toBytes();
                                        NetClient.getInstance().sendTaskData(51498, bytes);
                                        NetClient.getInstance().sendTaskData(51499, bytes);
                                    }
                                    else if(connectMode == 1){
                                        NetMessage.LocalStreamRequest request = new NetMessage.LocalStreamRequest();
                                        request.nodeId = camera.sequence;
                                        request.deviceId = camera.macAddress;
                                        // The host field is fixed at 24 bytes: Arrays.copyOf pads
                                        // a shorter string with zero bytes and cuts a longer one.
                                        // Type 19 uses the RTSP host and other types use heroName.
                                        if(camera.deviceTypeCode == 19)
                                            request.host = Arrays.copyOf(camera.cameraInfo.rtspHost.getBytes(), 24);
                                        else
                                            request.host = Arrays.copyOf(camera.auxiliaryInfo.heroName.getBytes(), 24);
                                        sendMsg.buffer = request.toBytes();
                                        sendMsg.subtype = 40;
                                        byte[] bytes = sendMsg.toBytes();
                                        NetClient.getInstance().sendTaskData(51498, bytes);
                                        NetClient.getInstance().sendTaskData(51499, bytes);
                                    }
                                    soundStarted = true;
                                }
                                stateCode = 0;
                                longPressTicks = 0;
                                sessionReady = true;
                                loadingDialog.dismiss();
                                return;
                            }
                            sessionReady = true;
                            break;
                        }
                        case 5:
                            AppLogger.logInfo("ActivityUserLockEyeConfig", "Stop Sound");
                            return;
                        // Video start: marks the peer as active, opens task 51501 and sends the
                        // stream request on it. In mode 0 it plays RTSP straight from the camera
                        // host instead.
                        case 6:{
                            peerTalking = true;
                            if(sound.status != 1){
                                // If the video task has already failed, teardown runs instead.
                                if(deviceOffline == true)
                                    stateCode = 6;
                                else{
                                    requestVideoStream();
                                    // Keeps the screen on while video plays; onPause releases the
                                    // lock.
                                    setWakeLock(true);
                                    NetMessage sendMsg = new NetMessage();
                                    sendMsg.flags2 = 104;
                                    if(connectMode == 2){
                                        NetMessage.CloudStreamRequest request = new NetMessage.CloudStreamRequest();
                                        request.account = accountStore.getIdentifyId();
                                        request.nodeId = camera.sequence;
                                        request.deviceId = camera.macAddress;
                                        sendMsg.buffer = request.toBytes();
                                        sendMsg.subtype = 24;
                                        NetClient.getInstance().sendTaskData(51501, sendMsg.toBytes());
                                    }
                                    else if(connectMode == 1){
                                        NetMessage.LocalStreamRequest request = new NetMessage.LocalStreamRequest();
                                        request.nodeId = camera.sequence;
                                        request.deviceId = camera.macAddress;
                                        if(camera.deviceTypeCode == 19)
                                            request.host = Arrays.copyOf(camera.cameraInfo.rtspHost.getBytes(), 24);
                                        else
                                            request.host = Arrays.copyOf(camera.auxiliaryInfo.guildName.getBytes(), 24);
                                        sendMsg.buffer = request.toBytes();
                                        sendMsg.subtype = 40;
                                        NetClient.getInstance().sendTaskData(51501, sendMsg.toBytes());
                                    }
                                    else{
                                        boolean started;
                                        if(camera.deviceTypeCode == 19)
                                            started = startIpCamVideo(camera.cameraInfo.rtspHost);
                                        else
                                            started = startDvrVideo(camera.auxiliaryInfo.guildName);
                                        if(started == false)
                                            Toast.makeText(getApplicationContext(), "\u9023\u7d50\u5931\u6557", Toast.LENGTH_SHORT).show();
                                    }
                                    // An IP camera goes idle afterwards. Any other camera moves to
                                    // state 4, which repeats the listen request.
                                    if(camera.deviceTypeCode == 19)
                                        stateCode = 0;
                                    else
                                        stateCode = 4;
                                }
                                // Also reset on the offline branch, so state 6 starts from zero.
                                stateTicks = 0;
                                return;
                            }
                            break;
                        }
                        case 7:
                            peerTalking = false;
                            return;
                        default:
                            return;
                    }
                    // the media channel is already in use
                    loadingDialog.setOnConfirmListener(cancelClickListener);
                    loadingDialog.setOnCancelListener(null);
                    loadingDialog.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnUsed));
                }
                else if(data[2] == 126){
                    // Only kind 2 sessions act on this reply. Only a result of 1 whose nodeId
                    // equals the session timestamp ends the screen, with connect-fail text 4 and
                    // an exit button.
                    if(kind != 2)
                        return;
                    NetMessage recvMsg = new NetMessage(data);
                    NetMessage.ReplyInfo reply = new NetMessage.ReplyInfo();
                    reply.parse(recvMsg.buffer);
                    if(reply.result != 1)
                        return;
                    if(reply.nodeId != nodeInfo.timestamp)
                        return;
                    loadingDialog.dismiss();
                    loadingDialog.setOnConfirmListener(exitClickListener);
                    loadingDialog.setOnCancelListener(null);
                    loadingDialog.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
                else if(data[2] == 118){
                    NetMessage recvMsg = new NetMessage(data);
                    NetMessage.StatusReply status = new NetMessage.StatusReply();
                    status.parse(recvMsg.buffer);
                    if(status.status != 0)
                        return;
                    // A reply naming another record is checked against the camera. If its
                    // macAddress matches, camera streaming is torn down but the screen stays open;
                    // any other record is ignored.
                    if((device.sequence != status.header.sessionId)||(device.macAddress != status.header.timestamp)){
                        if((camera != null)&&(camera.macAddress == status.header.timestamp)){
                            // The flag ends each worker loop at its next check, and the interrupts
                            // wake threads that are sleeping.
                            stopRequested = true;
                            if((pressThread != null)&&(pressThread.isAlive() == true))
                                pressThread.interrupt();
                            if((recordThread != null)&&(recordThread.isAlive() == true))
                                recordThread.interrupt();
                            if((playThread != null)&&(playThread.isAlive() == true))
                                playThread.interrupt();
                            stopVideo();
                            releaseAudio();
                            // In relayed modes the camera is told to stop with a kind 7 request,
                            // the loading dialog is closed and the media tasks are removed.
                            if(connectMode > 0){
                                NetMessage sendMsg = new NetMessage();
                                sendMsg.flags2 = 96;
                                NetMessage.KeyedBlock tmpKey = new NetMessage.KeyedBlock();
                                tmpKey.header.sessionId = camera.sequence;
                                tmpKey.header.timestamp = camera.macAddress;
                                tmpKey.header.flags = camera.kind;
                                tmpKey.header.port = camera.deviceTypeCode;
                                tmpKey.kind = 7;
                                tmpKey.body = Arrays.copyOf(NetworkUtils.getPhoneId(ActivityUserLockEyeConfig.this).getBytes(), 24);
                                if(connectMode == 0)
                                    tmpKey.tail = 1;
                                else
                                    tmpKey.tail = (connectMode != 1) ? (byte)0 : (byte)2;
                                sendMsg.buffer = tmpKey.toBytes();
                                sendMsg.subtype = 45;
                                NetClient.getInstance().sendData(sendMsg.toBytes());
                                loadingDialog.dismiss();
                                stopStreams();
                            }
                            if(glRender != null){
                                glRender.setBlackScreen();
                                glRender.requestFresh();
                            }
                            Toast.makeText(getApplicationContext(), "\u9023\u7d50\u7570\u5e38", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    // A matching reply for this device ends the screen with connect-fail text 4
                    // and an exit button.
                    loadingDialog.dismiss();
                    loadingDialog.setOnConfirmListener(exitClickListener);
                    loadingDialog.setOnCancelListener(null);
                    loadingDialog.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
            }
        };
        // Connection results for the connect made in onResume. The same listener is also handed to
        // ConnectWaiter for retries.
        connectListener = new NetClient.ConnectListener() {
            @Override
            public void onConnectComplete(GuardedConnection.SessionData node, int connKind) {
                // A null node has no session to match, so it is ignored.
                if(node == null)
                    return;
                // Success ends any reconnect, so the next failure counts as a first failure again.
                reconnector = null;
                loadingDialog.dismiss();
                NetClient client = NetClient.getInstance();
                nodeInfo = node;
                kind = connKind;
                // Reloads device from the fresh sub-device list, unless the settings screen has
                // supplied a newer record.
                if(deviceUpdated == false){
                    ArrayList<DeviceRecord> subDevice;
                    if(connKind == 1)
                        subDevice = nodeInfo.lineItems;
                    else if(connKind == 3)
                        subDevice = nodeInfo.frames;
                    else if(connKind == 2)
                        subDevice = nodeInfo.history;
                    else
                        subDevice = null;
                    if(subDevice != null){
                        Iterator<DeviceRecord> iterator = subDevice.iterator();
                        while(iterator.hasNext()){
                            DeviceRecord item = iterator.next();
                            // A device is identified by sequence, macAddress and kind together.
                            if((item.sequence == device.sequence)&&(item.macAddress == device.macAddress)&&(item.kind == device.kind)){
                                device.assign(item);
                                savedDevice = device.copy();
                                refreshUi();
                                break;
                            }
                        }
                    }
                }
                else
                    deviceUpdated = false;

                // Only service modes 2 and 3 are supported; any other mode shows an error whose
                // confirm exits.
                int mode = client.getServiceMode();
                if((mode != 2)&&(mode != 3)){
                    loadingDialog.setOnConfirmListener(exitClickListener);
                    loadingDialog.setOnCancelListener(null);
                    loadingDialog.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
                    return;
                }
                // Starting the heartbeat also clears both stop flags that onPause or onConnectFail
                // may have left set.
                if((connectWorker == null)||(connectWorker.isAlive() == false)){
                    stopRequested = false;
                    heartbeatStop = false;
                    connectWorker = new Thread(heartbeatRunnable);
                    connectWorker.start();
                }
                // findCamera also sets camera, connectMode and the HiCamera credentials, so it has
                // to run before any stream starts.
                if(findCamera() == 1)
                    camHiMode = true;
                else
                    camHiMode = false;
                if(camHiMode == true)
                    HiCamManager.getInstance().init(ActivityUserLockEyeConfig.this);
                // A kind 2 session that is not marked dirty gets a ping.
                if(kind == 2){
                    if(nodeInfo.dirty == false)
                        sendPing(nodeInfo);
                }
                if(camHiMode == true){
                    if(camera != null){
                        startCamHi(camHiUid, camHiUser, camHiPassword);
                        setWakeLock(true);
                    }
                    requestDeviceState();
                }
                else{
                    requestDeviceState();
                    if(camera != null){
                        if((connectThread != null)&&(connectThread.isAlive() == true)){
                            connectThread.interrupt();
                            stopRequested = true;
                            // wait until the previous state machine has ended
                            while(connectThread.isAlive() == true){}
                        }
                        // The new state machine starts at state 1, which rechecks the camera and
                        // then sends the video request. Clearing stopRequested here also lets the
                        // other workers run again.
                        stateCode = 1;
                        connectThread = null;
                        stopRequested = false;
                        stateTicks = 0;
                        connectThread = new Thread(stateMachineRunnable);
                        connectThread.start();
                    }
                }
            }

            @Override
            public void onConnectFail(int errCode, GuardedConnection.SessionData node, int connKind) {
                if(node == null)
                    return;
                // Failures for another session or another kind are ignored.
                if((node.timestamp != nodeInfo.timestamp)||(kind != connKind))
                    return;
                // Stops every worker, since each loop checks one of these flags.
                stopRequested = true;
                heartbeatStop = true;
                if((pressThread != null)&&(pressThread.isAlive() == true))
                    pressThread.interrupt();
                // In HiCamera mode only the camera session is torn down; otherwise every stream
                // thread, the video and the audio are stopped.
                if(camHiMode == true)
                    disconnectCamHi();
                else{
                    // Releases backWaitRunnable if it is waiting.
                    sessionReady = true;
                    if((connectThread != null)&&(connectThread.isAlive() == true))
                        connectThread.interrupt();
                    if((backThread != null)&&(backThread.isAlive() == true))
                        backThread.interrupt();
                    if((recordThread != null)&&(recordThread.isAlive() == true))
                        recordThread.interrupt();
                    if((playThread != null)&&(playThread.isAlive() == true))
                        playThread.interrupt();
                    stopVideo();
                    releaseAudio();
                }
                // a failure while a reconnect is already running is shown as final
                int failCode = (reconnector != null) ? errCode + 10000 : errCode;
                // Worked example: errCode 3 with no reconnect in progress gives failCode 3 and
                // starts a ConnectWaiter. A second failure of 3 while it exists gives 10003, and
                // the dialog shows the text for 3 with an exit button.
                if(failCode >= 10000){
                    loadingDialog.dismiss();
                    loadingDialog.setOnConfirmListener(exitClickListener);
                    loadingDialog.setOnCancelListener(null);
                    loadingDialog.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), failCode - 10000));
                }
                else{
                    if((reconnector != null)&&(reconnector.isRunning() == true))
                        return;
                    if(loadingDialog.isShowing() == false)
                        loadingDialog.showLoading();
                    // The waiter retries the same node and kind, with this device's macAddress as
                    // the only id and the same two listeners.
                    long[] sortedIds = new long[1];
                    sortedIds[0] = device.macAddress;
                    reconnector = new ConnectWaiter(ActivityUserLockEyeConfig.this, failCode, nodeInfo, kind, sortedIds, largeDataListener, connectListener);
                    reconnector.start();
                }
            }

            @Override
            public void onLargeDataFail(String name, int port) {
                if(cancelled == true)
                    return;
                if((port < 0)||(port == 51501)){
                    stopVideo();
                    releaseAudio();
                    stateCode = 6;
                    stateTicks = 0;
                    deviceOffline = true;
                }
            }
        };
        // Each case is chosen by view id. Child screens receive the device, node and kind, and
        // onActivityResult reads back request codes 61, 62 and 63.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()){
                    case R.id.imgBack_user_lockeye_config:
                        onBackPressed();
                        break;
                    case R.id.imgHistory_user_lockeye_config:{
                        Intent intent = new Intent(ActivityUserLockEyeConfig.this, ActivityUserLockEyeHistory.class);
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("NODE", nodeInfo);
                        intent.putExtra("KIND", kind);
                        startActivityForResult(intent, 61);
                        break;
                    }
                    // Result -77 asks the caller to close as well. This class itself passes on and
                    // finishes for any child result of -77 or lower.
                    case R.id.imgHome_user_lockeye_config:
                        setResult(-77);
                        finish();
                        break;
                    // Toggles lockFlag locally, sends command 8 with the new value and redraws at
                    // once. After 6 s the timeout redraws again, from whatever a type 66 report
                    // has stored by then.
                    case R.id.imgLock_user_lockeye_config:{
                        if(device.extInfo.lockFlag != 0)
                            device.extInfo.lockFlag = 0;
                        else
                            device.extInfo.lockFlag = 1;
                        sendDeviceCommand(device, (short)8, (short)device.extInfo.lockFlag);
                        refreshUi();
                        loadingDialog.setTimeoutListener(refreshTimeoutListener);
                        loadingDialog.startTimeout(6000L);
                        break;
                    }
                    // HiCamera mode saves a JPEG snapshot. Otherwise a live RTSP renderer is asked
                    // to capture, and without one the video layout is saved as a PNG.
                    case R.id.imgPicture_user_lockeye_config:{
                        if(camHiMode == true){
                            if(camHiOnline == true){
                                String rootDir;
                                String shotDir;
                                // From Android Q the app-specific external directory is used;
                                // before that, the root of shared external storage.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                    String path = getExternalFilesDir(null).getPath();
                                    rootDir = path + File.separator + "ExampleHome" + File.separator;
                                    shotDir = path + File.separator + "ExampleHome" + File.separator + "ScreenShot" + File.separator;
                                }
                                else{
                                    rootDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "ExampleHome" + File.separator;
                                    shotDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "ExampleHome" + File.separator + "ScreenShot" + File.separator;
                                }
                                File root = new File(rootDir);
                                File shot = new File(shotDir);
                                if(root.exists() == false)
                                    root.mkdirs();
                                if(shot.exists() == false)
                                    shot.mkdirs();
                                if(hiCamera == null)
                                    return;
                                new File(shotDir).mkdirs();
                                int index;
                                // Picks the first free index: with IOTScreenShot_0 and
                                // IOTScreenShot_1 present, the file written is IOTScreenShot_2.
                                for(index = 0; NetworkUtils.fileExists(shotDir + File.separator + "IOTScreenShot_" + Integer.toString(index) + ".jpg"); index++){}
                                String fileName = "IOTScreenShot_" + Integer.toString(index) + ".jpg";
                                File file = new File(shotDir, fileName);
                                screenshotPath = file.getPath();
                                // A null snapshot makes saveBitmap return false, and then no toast
                                // is shown.
                                Bitmap snapshot = hiCamera.getSnapshot();
                                if(saveBitmap(screenshotPath, snapshot) == false)
                                    return;
                                Toast.makeText(getApplicationContext(), "\u5716\u7247\u5132\u5b58\u65bc:" + screenshotPath, Toast.LENGTH_SHORT).show();
                            }
                            else
                                Toast.makeText(getApplicationContext(), "\u9023\u7dda\u5c1a\u672a\u5b8c\u6210 \u8acb\u7a0d\u5f8c\u518d\u5617\u8a66", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // With a live renderer buffer, the capture is handed to the renderer and
                        // no file or toast is produced here.
                        if((rtspPlayer != null)&&(glRender != null)&&(glRender.isBufferAvailable() == true)){
                            glRender.setCaptureRequest(true);
                            return;
                        }
                        String shotDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "ExampleHome" + File.separator + "ScreenShot";
                        new File(shotDir).mkdirs();
                        int index = 0;
                        for(; NetworkUtils.fileExists(shotDir + File.separator + "IOTScreenShot_" + Integer.toString(index) + ".png"); index++){}
                        String fileName = "IOTScreenShot_" + Integer.toString(index) + ".png";
                        File file = new File(shotDir, fileName);
                        screenshotPath = file.getPath();
                        saveViewScreenshot(llayoutVideo, llayoutVideo.getWidth(), llayoutVideo.getHeight(), screenshotPath);
                        break;
                    }
                    case R.id.imgSetup_user_lockeye_config:{
                        Intent intent = new Intent(ActivityUserLockEyeConfig.this, ActivityUserLockEyeSetting.class);
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("NODE", nodeInfo);
                        intent.putExtra("KIND", kind);
                        startActivityForResult(intent, 62);
                        break;
                    }
                    // This also fires after ACTION_UP, because onTouch returns false. The talking
                    // and talkPressed checks make that second pass change nothing but the icon.
                    case R.id.imgTalk_user_lockeye_config:{
                        imgTalk.setImageResource(R.drawable.img_doorbell_sound_circle);
                        if(camHiMode == true){
                            if((hiCamera != null)&&(talking == true)){
                                talking = false;
                                hiCamera.stopTalk();
                                if(listening == true)
                                    hiCamera.startListening();
                            }
                            return;
                        }
                        // Release sets soundCounter to -1 and moves to state 4, which asks for
                        // listening again.
                        if((camera == null)||(talkPressed == false))
                            return;
                        talkPressed = false;
                        soundCounter = -1;
                        if(stateCode != 4){
                            stateCode = 4;
                            stateTicks = 0;
                        }
                        break;
                    }
                    // Sets or clears bit 0 locally and sends command 6 with 1 or 0. The toggle
                    // stays disabled until message 9 arrives 3 s later, and message 9 re-enables
                    // it only while lockFlag is 0.
                    case R.id.tbtnLockSW_user_lockeye_config:{
                        int state;
                        if(tbtnLockSW.isChecked() == true){
                            // Bit 0 of lockFlags is the lock sensor shown in imgSensorLock.
                            device.extInfo.lockFlags |= 1;
                            state = 1;
                        }
                        else{
                            device.extInfo.lockFlags &= ~1;
                            state = 0;
                        }
                        sendDeviceCommand(device, (short)6, (short)state);
                        byte lockBit = (byte)(device.extInfo.lockFlags & 1);
                        if(lockBit == 0)
                            imgSensorLock.setImageResource(R.drawable.img_lockeye_lock_off);
                        else
                            imgSensorLock.setImageResource(R.drawable.img_lockeye_lock_on);
                        tbtnLockSW.setEnabled(false);
                        uiHandler.sendEmptyMessageDelayed(9, 3000L);
                        break;
                    }
                    // Switches 1 and 2 send commands 1 and 2 with the toggle's new state. After 6
                    // s refreshUi resets each toggle from switchFlags, so a command that no report
                    // confirmed shows as not applied.
                    case R.id.tbtnSW01_user_lockeye_config:{
                        int state = (tbtnSW01.isChecked() == true) ? 1 : 0;
                        sendDeviceCommand(device, (short)1, (short)state);
                        loadingDialog.setTimeoutListener(refreshTimeoutListener);
                        loadingDialog.startTimeout(6000L);
                        break;
                    }
                    case R.id.tbtnSW02_user_lockeye_config:{
                        int state = (tbtnSW02.isChecked() == true) ? 1 : 0;
                        sendDeviceCommand(device, (short)2, (short)state);
                        loadingDialog.setTimeoutListener(refreshTimeoutListener);
                        loadingDialog.startTimeout(6000L);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // Opens the camera settings screen only in portrait, outside kinds 2 and 3, on a Wi-Fi
        // SSID starting with "SK-", and at accessLevel 1. In portrait, a refused request shows the
        // rights or SSID toast. Returning false lets normal touch handling continue.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if((v.getId() == R.id.rlayoutVideoTop_user_lockeye_config)&&(isPortrait() == true)){
                    String wifi = NetworkUtils.getWifiSsid(getApplicationContext());
                    if((kind != 2)&&(kind != 3)&&(wifi.startsWith("SK-") == true)){
                        if(accessLevel == 1){
                            Intent i = new Intent(ActivityUserLockEyeConfig.this, ActivityUserHomeGuardBoxSettingCamera.class);
                            i.putExtra("DEVICE", device);
                            i.putExtra("NODE", nodeInfo);
                            i.putExtra("KIND", kind);
                            startActivityForResult(i, 63);
                            return false;
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_rightLimit), Toast.LENGTH_SHORT).show();
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
                    return false;
                }
                return false;
            }
        };
        // Pressing the talk button starts talking and releasing it goes back to listening.
        // Pressing the video area starts or extends the long-press timer. Returning false keeps
        // click and long-click handling active.
        touchListener = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int id = view.getId();
                switch(motionEvent.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_DOWN:
                        if(id == R.id.imgTalk_user_lockeye_config){
                            imgTalk.setImageResource(R.drawable.img_doorbell_sound_circle_inverse);
                            if(camHiMode){
                                if((hiCamera != null)&&(talking == false)){
                                    talking = true;
                                    if(listening == true)
                                        hiCamera.stopListening();
                                    hiCamera.startTalk();
                                }
                            }else{
                                // Non-HiCamera talk: state 5 repeats the talk request until a
                                // reply idles it. The track is stopped so that the phone is silent
                                // while the user speaks.
                                if((camera != null)&&(talkPressed == false)){
                                    talkPressed = true;
                                    if(stateCode != 5){
                                        stateCode = 5;
                                        stateTicks = 0;
                                    }
                                    if((audioTrack != null)&&(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)){
                                        audioTrack.stop();
                                    }
                                }
                            }
                        }else if(id == R.id.rlayoutVideoTop_user_lockeye_config){
                            // In portrait, a touch resets the count of a running timer or starts a
                            // new one.
                            if(isPortrait() == true){
                                if((pressThread != null)&&(pressThread.isAlive() == true))
                                    longPressTicks = 0;
                                else{
                                    longPressTicks = 0;
                                    stopRequested = false;
                                    pressThread = new Thread(longPressRunnable);
                                    pressThread.start();
                                }
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                        if(id == R.id.imgTalk_user_lockeye_config){
                            imgTalk.setImageResource(R.drawable.img_doorbell_sound_circle);
                            if(camHiMode){
                                if((hiCamera != null)&&(talking == true)){
                                    talking = false;
                                    hiCamera.stopTalk();
                                    if(listening == true)
                                        hiCamera.startListening();
                                }
                            }else{
                                if((camera != null)&&(talkPressed == true)){
                                    talkPressed = false;
                                    soundCounter = -1;
                                    if(stateCode != 4){
                                        stateCode = 4;
                                        stateTicks = 0;
                                    }
                                }
                            }
                        }
                        return false;
                }
                return false;
            }
        };
        // When rendering ends with an exception, the relay is told to accept a connection again.
        renderStatusListener = new FFGLRender.OnRenderStatusListener(){
            @Override
            public void onStart() {}

            @Override
            public void onExceptionFinish(int code) {
                if(tcpBridge != null)
                    tcpBridge.requestAccept();
            }

            @Override
            public void onCaptureFinish(Bitmap bitmap) {}
        };
        // Final timeout: replaces the loading view with a timeout message whose confirm exits.
        timeoutListener = new DialogHelper.TimeoutListener(){
            @Override
            public void onTimeout() {
                loadingDialog.dismiss();
                loadingDialog.setOnConfirmListener(exitClickListener);
                loadingDialog.setOnNegativeListener(null);
                loadingDialog.setOnCancelListener(null);
                loadingDialog.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
            }
        };
        refreshTimeoutListener = new DialogHelper.TimeoutListener(){
            @Override
            public void onTimeout() {
                refreshUi();
            }
        };
        exitClickListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                setResult(-77);
                finish();
            }
        };
        new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {}
        };
        // Cancel tears down video, audio and the stream threads but leaves the activity open.
        // cancelled makes state 0 move to teardown and makes onLargeDataFail do nothing.
        cancelClickListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
                stopVideo();
                releaseAudio();
                stopRequested = true;
                if((connectThread != null)&&(connectThread.isAlive() == true))
                    connectThread.interrupt();
                if((pressThread != null)&&(pressThread.isAlive() == true))
                    pressThread.interrupt();
                if((recordThread != null)&&(recordThread.isAlive() == true))
                    recordThread.interrupt();
                if((playThread != null)&&(playThread.isAlive() == true))
                    playThread.interrupt();
            }
        };
        // HiCamera callbacks. Message type 4097 marks live view on and starts listening, and 4098
        // marks it off. Session state 4 starts the live view once, while -8 and 3 mark the camera
        // offline and show the media failure dialog through message 7.
        sessionCallback = new ICameraIOSessionCallback(){
            @Override
            public void receiveIOCtrlData(HiCamera cam, int msgType, byte[] data, int dataLength) {
                switch(msgType){
                    case 4097:
                        liveShowing = true;
                        if(hiCamera != null){
                            listening = true;
                            hiCamera.startListening();
                        }
                        break;
                    case 4098:
                        liveShowing = false;
                        break;
                }
            }
            @Override
            public void receiveSessionState(HiCamera cam, int state) {
                switch(state){
                    case -8:
                    case 3:
                        camHiOnline = false;
                        uiHandler.sendEmptyMessage(7);
                        break;
                    case 4:
                        camHiOnline = true;
                        if(liveShowing == false){
                            hiCamera.startLiveShow(1, monitorView);
                            liveShowing = true;
                        }
                        break;
                }
            }
        };
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(0);

                while((Thread.interrupted() == false)&&(stopRequested == false)){
                    try { Thread.sleep(65); } catch (InterruptedException e) {}

                    if(stopRequested == true) break;

                    // The count runs 0 to 46 and the loop exits at the first check above 45. That
                    // is 47 sleeps of 65 ms, about 3 s after the last reset.
                    if(longPressTicks > 45){
                        longPressTicks = 0;
                        break;
                    }

                    longPressTicks++;
                }

                uiHandler.sendEmptyMessage(1);
            }
        };
        // Heartbeat: on tick 0 it sends a subtype 19 query stamped from device. Ticks then run up
        // to 101 at 100 ms each and wrap to 0, so a query goes out at once and then about every
        // 10.1 s.
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                int ticks = 0;

                while((Thread.interrupted() == false)&&(heartbeatStop == false)){
                    if(ticks == 0){
                        NetMessage sendMsg = new NetMessage();
                        sendMsg.flags = 0;
                        sendMsg.flags2 = (byte)0xEB;
                        NetMessage.Header hd = new NetMessage.Header();
                        device.storeStamp(hd);
                        sendMsg.buffer = hd.toBytes();
                        sendMsg.subtype = 19;
                        byte[] data = sendMsg.toBytes();
                        NetClient.getInstance().sendData(data);
                    }

                    ticks++;
                    if(ticks > 100)
                        ticks = 0;
                    if(heartbeatStop == true) break;
                    // An interrupt during sleep is caught, and that clears the interrupt status,
                    // so in practice this loop ends through heartbeatStop.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {}
                    if(heartbeatStop == true) break;
                }
            }
        };
        // Polls stateCode every 50 ms. States 3, 4 and 5 resend a KeyedBlock with subtype 45 until
        // a reply in onRecv changes the state.
        stateMachineRunnable = new Runnable() {
            @Override
            public void run() {
                NetClient client;
                NetMessage sendMsg;
                byte[] data;
                NetMessage.KeyedBlock tmpKey;

                while((Thread.interrupted() == false)&&(stopRequested == false)){
                    switch(stateCode){
                        // Idle: nothing is sent, and after a cancel it moves to teardown.
                        case 0:
                            if (cancelled)
                            {
                                stateCode = 6;
                                stateTicks = 0;
                            }
                            break;
                        // States 1 and 2 pass through to state 3 over two passes, or go idle when
                        // there is no camera.
                        case 1:
                            if(camera != null){
                                stateCode = 2;
                                stateTicks = 0;
                            }
                            else
                                stateCode = 0;
                            break;
                        case 2:
                            stateCode = 3;
                            stateTicks = 0;
                            break;
                        case 3:
                            if(camera == null){
                                stateCode = 0;
                                stateTicks = 0;
                                break;
                            }
                            // Resend pacing for states 3 to 5: one send at stateTicks 0, then the
                            // count runs 1 to 71 and resets. A request therefore goes out once
                            // every 72 passes, about 3.6 s at 50 ms per pass.
                            if(stateTicks > 0){
                                if(stateTicks > 70){
                                    stateTicks = 0;
                                    break;
                                }
                                stateTicks++;
                                break;
                            }
                            stateTicks++;

                            sendMsg = new NetMessage();
                            sendMsg.flags2 = 0x60;
                            tmpKey = new NetMessage.KeyedBlock();
                            tmpKey.header.sessionId = camera.sequence;
                            tmpKey.header.timestamp = camera.macAddress;
                            tmpKey.header.flags = camera.kind;
                            tmpKey.header.port = camera.deviceTypeCode;
                            // Kind 6 matches the action that onRecv handles by starting video.
                            tmpKey.kind = 6;
                            // The body carries the phone id, padded or cut to 24 bytes.
                            tmpKey.body = Arrays.copyOf(NetworkUtils.getPhoneId(ActivityUserLockEyeConfig.this).getBytes(), 24);
                            // tail is 1 for mode 0, 2 for mode 1 and 0 for mode 2.
                            if(connectMode == 0)
                                tmpKey.tail = 1;
                            else if(connectMode == 1)
                                tmpKey.tail = 0x02;
                            else
                                tmpKey.tail = 0x00;
                            sendMsg.buffer = tmpKey.toBytes();
                            sendMsg.subtype = 45;
                            data = sendMsg.toBytes();
                            NetClient.getInstance().sendData(data);
                            break;
                        case 4:
                            if(stateTicks > 0){
                                if(stateTicks > 70){
                                    stateTicks = 0;
                                    break;
                                }
                                stateTicks++;
                                break;
                            }
                            stateTicks++;

                            sendMsg = new NetMessage();
                            sendMsg.flags2 = 0x60;
                            tmpKey = new NetMessage.KeyedBlock();
                            tmpKey.header.sessionId = camera.sequence;
                            tmpKey.header.timestamp = camera.macAddress;
                            tmpKey.header.flags = camera.kind;
                            tmpKey.header.port = camera.deviceTypeCode;
                            // Kind 3 matches onRecv's listen-start action.
                            tmpKey.kind = 3;
                            tmpKey.body = Arrays.copyOf(NetworkUtils.getPhoneId(ActivityUserLockEyeConfig.this).getBytes(), 24);
                            if(connectMode == 0)
                                tmpKey.tail = 1;
                            else if(connectMode == 1)
                                tmpKey.tail = 0x02;
                            else
                                tmpKey.tail = 0x00;
                            sendMsg.buffer = tmpKey.toBytes();
                            sendMsg.subtype = 45;
                            data = sendMsg.toBytes();
                            NetClient.getInstance().sendData(data);
                            break;
                        case 5:
                            if(stateTicks > 0){
                                if(stateTicks > 70){
                                    stateTicks = 0;
                                    break;
                                }
                                stateTicks++;
                                break;
                            }
                            stateTicks++;

                            sendMsg = new NetMessage();
                            sendMsg.flags2 = 0x60;
                            tmpKey = new NetMessage.KeyedBlock();
                            tmpKey.header.sessionId = camera.sequence;
                            tmpKey.header.timestamp = camera.macAddress;
                            tmpKey.header.flags = camera.kind;
                            tmpKey.header.port = camera.deviceTypeCode;
                            // Kind 1 matches onRecv's talk-start action.
                            tmpKey.kind = 1;
                            tmpKey.body = Arrays.copyOf(NetworkUtils.getPhoneId(ActivityUserLockEyeConfig.this).getBytes(), 24);
                            if(connectMode == 0)
                                tmpKey.tail = 1;
                            else if(connectMode == 1)
                                tmpKey.tail = 0x02;
                            else
                                tmpKey.tail = 0x00;
                            sendMsg.buffer = tmpKey.toBytes();
                            sendMsg.subtype = 45;
                            data = sendMsg.toBytes();
                            NetClient.getInstance().sendData(data);
                            break;
                        // Teardown: media is stopped on this worker thread, and stopVideo posts
                        // its view removal to the UI thread.
                        case 6:
                            stopVideo();
                            releaseAudio();
                            if(camera == null){
                                stateCode = 8;
                                stateTicks = 0;
                                break;
                            }
                            stateCode = 7;
                            stateTicks = 0;
                            break;
                        // Sends kind 7 and then kind 5 in the same message with only the kind
                        // changed. It then moves to state 8 without waiting for any reply.
                        case 7:
                            if(camera == null){
                                stateCode = 8;
                                stateTicks = 0;
                                break;
                            }

                            sendMsg = new NetMessage();
                            sendMsg.flags2 = 0x60;
                            tmpKey = new NetMessage.KeyedBlock();
                            tmpKey.header.sessionId = camera.sequence;
                            tmpKey.header.timestamp = camera.macAddress;
                            tmpKey.header.flags = camera.kind;
                            tmpKey.header.port = camera.deviceTypeCode;
                            tmpKey.kind = 7;
                            tmpKey.body = Arrays.copyOf(NetworkUtils.getPhoneId(ActivityUserLockEyeConfig.this).getBytes(), 24);
                            if(connectMode == 0)
                                tmpKey.tail = 1;
                            else if(connectMode == 1)
                                tmpKey.tail = 0x02;
                            else
                                tmpKey.tail = 0x00;
                            sendMsg.buffer = tmpKey.toBytes();
                            sendMsg.subtype = 45;
                            data = sendMsg.toBytes();
                            client = NetClient.getInstance();
                            client.sendData(data);
                            tmpKey.kind = 5;
                            sendMsg.buffer = tmpKey.toBytes();
                            data = sendMsg.toBytes();
                            client.sendData(data);

                            stateCode = 8;
                            stateTicks = 0;
                            break;
                        // End: sets stopRequested, marks the session ready for backWaitRunnable
                        // and closes the loading dialog. It then either shows the media failure
                        // dialog when the device is offline, or returns device with RESULT_OK and
                        // finishes.
                        case 8:
                            stateCode = 0;
                            stateTicks = 0;
                            stopRequested = true;
                            sessionReady = true;
                            loadingDialog.dismiss();
                            if (deviceOffline) {
                                uiHandler.sendEmptyMessage(7);
                                stopRequested = true;
                                break;
                            }
                            exiting = true;
                            Intent result = new Intent();
                            result.putExtra("DEVICE", device);
                            setResult(RESULT_OK, result);
                            finish();
                            break;
                        default:
                            break;
                    }
                    // State 8 sets stopRequested, so the loop ends without another sleep.
                    if(stopRequested == true) break;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {}
                }
            }
        };
        // Record loop: about every 10 ms it reads one buffer of 8000 Hz stereo 16-bit PCM. While
        // talk is held it sends the buffer to task 51498 in relayed modes, or to 5173 in mode 0.
        recordRunnable = new Runnable() {
            @Override
            public void run() {
                byte[] recordBuffer = null;

                while((Thread.interrupted() == false)&&(stopRequested == false)){
                    try { Thread.sleep(10); } catch (InterruptedException e) {}

                    if(stopRequested == true)
                        break;
                    AudioRecord rec = audioRecord;
                    // Waits until startAudio has created the recorder and set a usable buffer
                    // size.
                    if((recordBufferSize <= 100)||(rec == null))
                        continue;
                    int buflen = recordBufferSize;
                    // The buffer is allocated once per thread run, with the size seen first.
                    if(recordBuffer == null)
                        recordBuffer = new byte[buflen];
                    int len = rec.read(recordBuffer, 0, buflen);
                    // These two error codes skip the pass.
                    if ((len == AudioRecord.ERROR_INVALID_OPERATION)||(len == AudioRecord.ERROR_BAD_VALUE)){
                        AppLogger.logWarning("ActivityUserLockEyeConfig", "An error occured with the AudioRecord API !");
                        continue;
                    }
                    // When not talking, the read data is dropped. The counter schedules the
                    // stop-and-flush of the track: after release at -1 it reaches 0 on the second
                    // pass, and then again every 1001 passes as it wraps from 1001 to 0.
                    if(talkPressed == false){
                        if((audioTrack != null)&&(soundCounter == 0)){
                            try{
                                audioTrack.stop();
                                audioTrack.flush();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e){
                                e.printStackTrace();
                            }
                        }
                        soundCounter++;
                        if(soundCounter > 1000)
                            soundCounter = 0;
                        continue;
                    }
                    byte[] sendRec;
                    // A short read is copied to its exact length, so no stale bytes are sent; a
                    // full read sends the buffer itself.
                    if(len != buflen){
                        AppLogger.logVerbose("ActivityUserLockEyeConfig", "Push raw audio: len=" + len + "/" + recordBufferSize +
                                " " + (int)recordBuffer[0] + " " + (int)recordBuffer[1] + " " + (int)recordBuffer[2] + " " + (int)recordBuffer[3] + " " + (int)recordBuffer[4]);
                        sendRec = Arrays.copyOf(recordBuffer, len);
                    }
                    else{
                        AppLogger.logVerbose("ActivityUserLockEyeConfig", "Push raw audio: len=" + len +
                                " " + (int)recordBuffer[0] + " " + (int)recordBuffer[1] + " " + (int)recordBuffer[2] + " " + (int)recordBuffer[3] + " " + (int)recordBuffer[4]);
                        sendRec = recordBuffer;
                    }
                    NetClient client = NetClient.getInstance();
                    if(connectMode > 0)
                        client.sendTaskData(51498, sendRec);
                    else
                        client.sendTaskData(5173, sendRec);
                }
            }
        };
        // Playback loop: while not talking, it restarts a stopped track and writes one queued
        // frame per pass, about every 10 ms.
        playRunnable = new Runnable() {
            @Override
            public void run() {
                byte[] frame;
                while(Thread.interrupted() == false){
                    try { Thread.sleep(10); } catch (InterruptedException e) {}

                    if(stopRequested == true)
                        break;
                    if((talkPressed == false)&&(queue != null)&&(queue.isEmpty() == false)&&(audioTrack != null)){
                        // A track stopped by a talk press or by recordRunnable's flush is
                        // restarted here once frames are waiting.
                        if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                            try{
                                audioTrack.play();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e){
                                e.printStackTrace();
                            }
                        }

                        frame = queue.poll();
                        try{
                            audioTrack.write(frame, 0, frame.length);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        timeoutDelay = 5 * 1000;
        sessionReady = false;
        // Back-press watcher. It returns at once if already stopped or ready. Otherwise, after 5 s
        // it starts the long loading timeout with message 5, polls every 10 ms until ready or
        // stopped, and then closes the dialog with message 6.
        backWaitRunnable = new Runnable() {
            @Override
            public void run() {
                if(stopRequested == true)
                    return;
                if(sessionReady == true)
                    return;
                try { Thread.sleep(timeoutDelay); } catch (Exception e) {}
                if(stopRequested == true)
                    return;
                if(sessionReady == true)
                    return;
                uiHandler.sendEmptyMessage(5);
                while((Thread.interrupted() == false)&&(stopRequested == false)&&(sessionReady == false)){
                    try { Thread.sleep(10); } catch (InterruptedException e) {}
                }
                uiHandler.sendEmptyMessage(6);
            }
        };
        // Runs view work for the worker and callback threads on the looper of the thread that
        // built the activity. Codes other than 4, 5, 6, 7, 9 and 10 are ignored.
        uiHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    // Message 4 starts the video through loopback, as the stream start packet
                    // does.
                    case 4:{
                        if(camera != null){
                            if(camera.deviceTypeCode == 19)
                                startIpCamVideo("127.0.0.1");
                            else
                                startDvrVideo("127.0.0.1");
                        }
                        break;
                    }
                    // Message 5 waits 35 s for kind 2 and 20 s otherwise, after which
                    // timeoutListener shows the timeout and exits.
                    case 5:{
                        loadingDialog.setTimeoutListener(timeoutListener);
                        if(kind == 2)
                            loadingDialog.startTimeout(35000L);
                        else
                            loadingDialog.startTimeout(20000L);
                        break;
                    }
                    case 6:{
                        loadingDialog.dismiss();
                        break;
                    }
                    // Message 7 shows the media failure dialog, whose confirm cancels the session
                    // but keeps the screen.
                    case 7:{
                        loadingDialog.setOnConfirmListener(cancelClickListener);
                        loadingDialog.setOnCancelListener(null);
                        loadingDialog.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnFail));
                        break;
                    }
                    // Message 9 re-enables the lock toggle only when lockFlag is 0 and the toggle
                    // is disabled.
                    case 9:{
                        if((device.extInfo.lockFlag == 0)&&(tbtnLockSW.isEnabled() == false))
                            tbtnLockSW.setEnabled(true);
                        break;
                    }
                    case 10:
                        Toast.makeText(getApplicationContext(), "Screenshot Save in" + screenshotPath, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
        wakeLock = null;
    }

    /**
     * Removes the media tasks of the current mode. Relayed modes also stop the relay, though the
     * field is nulled only by stopVideo.
     */
    private void stopStreams(){
        NetClient client = NetClient.getInstance();
        if(connectMode > 0){
            client.removeTask(51501);
            client.removeTask(51499);
            client.removeTask(51498);
            if(tcpBridge != null)
                tcpBridge.stop();
        }
        else{
            client.removeTask(5172);
            client.removeTask(5173);
        }
    }
    /**
     * Saves the view's drawing cache as a PNG. It does nothing for a null view, a zero size or an
     * empty path. Success posts message 10 to show the path, and failure shows a toast.
     */
    private void saveViewScreenshot(View theView, int width, int height, String filePath) {
        if(theView == null || width <= 0 || height <= 0 || filePath.equals("")) {
            return;
        }
        theView.buildDrawingCache();
        Bitmap bm = theView.getDrawingCache();
        if (null != bm) {
            try {
                FileOutputStream out = new FileOutputStream(filePath);
                // The quality value 90 has no effect for PNG, which is lossless.
                bm.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
                uiHandler.sendEmptyMessage(10);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Screenshot Fail", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Screenshot Fail", Toast.LENGTH_SHORT).show();
            }
            theView.destroyDrawingCache();
        }
    }
    /**
     * Pings a session. The 64-bit timestamp is written little-endian into buffer bytes 0 to 7, so
     * 0x0102 becomes 02 01 00 00 00 00 00 00. It is sent with tryCount 2 in the session's own
     * mode.
     */
    private void sendPing(GuardedConnection.SessionData targetConfig){
        if(targetConfig == null)
            return;

        NetMessage netMessage = new NetMessage();
        netMessage.flags2 = 0x7A;
        netMessage.subtype = 0x08;
        long sessionId = targetConfig.timestamp;
        netMessage.buffer[0] = (byte)((sessionId >>  0) & 0xFF);
        netMessage.buffer[1] = (byte)((sessionId >>  8) & 0xFF);
        netMessage.buffer[2] = (byte)((sessionId >> 16) & 0xFF);
        netMessage.buffer[3] = (byte)((sessionId >> 24) & 0xFF);
        netMessage.buffer[4] = (byte)((sessionId >> 32) & 0xFF);
        netMessage.buffer[5] = (byte)((sessionId >> 40) & 0xFF);
        netMessage.buffer[6] = (byte)((sessionId >> 48) & 0xFF);
        netMessage.buffer[7] = (byte)((sessionId >> 56) & 0xFF);

        int tryCount = 2;
        NetClient client;
        client = NetClient.getInstance();
        client.sendData(netMessage.toBytes(), targetConfig, tryCount, targetConfig.mode);
    }


    /**
     * Sends a command to the device. The header is stamped from target, the two codes fill the
     * address and beta fields, and the account phone number is padded or cut to 20 bytes. Callers
     * use 1 and 2 for the switches, 6 for the lock sensor bit and 8 for lockFlag.
     */
    private void sendDeviceCommand(DeviceRecord target, short firstCode, short secondCode){
        if(kind == 0)
            return;
        if(target == null)
            return;

        NetMessage sendMsg = new NetMessage();
        sendMsg.flags = 0x04;
        sendMsg.flags2 = 0x15;
        NetMessage.AddressInfo tmpAddr = new NetMessage.AddressInfo();
        target.storeStamp(tmpAddr.header);
        tmpAddr.address = firstCode;
        tmpAddr.beta = secondCode;
        tmpAddr.host = Arrays.copyOf(accountStore.getUserPhoneNumber().getBytes(), 20);
        sendMsg.buffer = tmpAddr.toBytes();
        sendMsg.subtype = 43;
        byte[] data = sendMsg.toBytes();
        NetClient.getInstance().sendData(data, nodeInfo, kind);
    }
    /**
     * Adds the monitor view and creates hiCamera only once. It then connects if the camera is
     * offline, or starts the live view if it is online and not yet showing. After a connect,
     * sessionCallback starts the live view on state 4.
     */
    private void startCamHi(String uid, String user, String password){
        if(viewAdded == false){
            monitorView = new ViewGLMonitorExt(this, null);
            llayoutVideo.addView(monitorView);
            viewAdded = true;
            AppLogger.logInfo("ActivityUserLockEyeConfig", "Hi Cam View add");
        }
        if(hiCamera == null){
            hiCamera = new HiCamera(getApplicationContext(), uid, user, password);
            hiCamera.registerIOSessionListener(sessionCallback);
            HiCamManager.getInstance().camera = hiCamera;
        }
        if(camHiOnline == false){
            hiCamera.connect();
            AppLogger.logInfo("ActivityUserLockEyeConfig", "Hi Cam Connecting:" + uid);
        }
        else if(liveShowing == false){
            monitorView.setCamera(hiCamera);
            monitorView.setEnableTouchPTZFunction(true);
            hiCamera.startLiveShow(1, monitorView);
            liveShowing = true;
            AppLogger.logInfo("ActivityUserLockEyeConfig", "Hi Cam Living:" + uid);
        }
        else
            AppLogger.logInfo("ActivityUserLockEyeConfig", "Hi Cam Unknown:" + uid);
    }
    /**
     * A true creates and acquires a new lock unless one is held; false releases the one created last. A release of
     * a lock not held throws a RuntimeException, which onPause catches.
     */
    private void setWakeLock(boolean isOn){
        if(isOn){
            if((wakeLock != null)&&(wakeLock.isHeld() == true))
                return;
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakelockTag");
            wakeLock.acquire();
        }
        else{
            if(wakeLock == null)
                return;
            wakeLock.release();
        }
    }
    /**
     * Builds and starts an RTSP URL for a type 19 camera. Returns true at once if a player is
     * already running, and false when the host or path is empty or the rank check fails.
     */
    private boolean startIpCamVideo(String hostName){
        int mask;
        String streamUrl;

        if((rtspPlayer != null)&&(rtspPlayer.isStart() == true))
            return(true);

        if(camera == null)
            return(false);
        // The video area is cleared before any check, so a false return leaves it empty.
        llayoutVideo.removeAllViews();
        // The camera passes only if every bit of rankByte is also set in tierByte. Rank 0x03 with
        // tier 0x01 gives mask 0x01 and xor 0x02, so it is rejected; rank 0x01 with tier 0x03
        // gives xor 0, so it is accepted.
        mask = camera.cameraInfo.rankByte & camera.cameraInfo.tierByte;
        if((camera.cameraInfo.rtspHost.equals("") == true)||(camera.cameraInfo.rtspPath.equals("") == true)||(((byte)(camera.cameraInfo.rankByte ^ mask)) != 0)){
            return(false);
        }
        else{
            if((connectMode > 0)&&(tcpBridge != null))
                tcpBridge.start();
            if(glRender == null)
                glRender = new FFGLRender();
            if(rtspPlayer == null)
                rtspPlayer = new FFRTSP(glRender, null, 0);
            glRender.createRender(getApplicationContext());
            glRender.setStatusListener(renderStatusListener);
            llayoutVideo.addView(glRender.getView());
            glRender.requestFresh();
            String cameraHost = camera.cameraInfo.rtspHost;
            if((hostName == null)||(hostName.equals("") == true))
                hostName = cameraHost;
            // Port 0 means the default RTSP port 554: host "cam" with port 0 gives "cam:554".
            if(camera.cameraInfo.rtspPort == 0)
                hostName = hostName + ":554";
            else
                hostName = hostName + ":" + Short.toString(camera.cameraInfo.rtspPort);
            // remote video goes through the local relay
            if(connectMode > 0)
                hostName = "127.0.0.1:5999";
            // The stream path is iconText when it is set, otherwise rtspPath.
            streamUrl = camera.cameraInfo.iconText;
            if(streamUrl.equals("") == true)
                streamUrl = camera.cameraInfo.rtspPath;

            if((camera.cameraInfo.nameText.equals("") == false)&&(camera.cameraInfo.prefixText.equals("") == false))
                streamUrl = "rtsp://" + camera.cameraInfo.nameText + ":" + camera.cameraInfo.prefixText + "@" + hostName + "/" + streamUrl;
            else
                streamUrl = "rtsp://" + hostName + "/" + streamUrl;
            if(rtspPlayer.start(streamUrl, "4000000") == false)
                return(false);
            else
                return(true);
        }
    }
    /**
     * Writes the bitmap as a JPEG at quality 90, replacing any existing file. Any exception,
     * including one from a null bitmap, closes the stream and returns false.
     */
    private boolean saveBitmap(String filePath, Bitmap bitmap){
        if((filePath == null)||(filePath.length() <= 0))
            return(false);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath, false);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            return true;
        }
        catch (Exception e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }
    }
    /**
     * Finds the camera and also sets connectMode and, for a HiCamera, the uid, user and password.
     * Returns -1 without a device, without extInfo or for an unknown kind, 1 for a HiCamera, and 0
     * otherwise, including when there is no camera.
     */
    private int findCamera(){
        boolean startCamHi;

        // Cleared first, so camera stays null unless a match survives every filter below.
        camera = null;

        if((device == null)||(device.extInfo == null))
            return(-1);
        if(device.extInfo.cameraIds[0] == 0){
            //no camera
            return(0);
        }
        else{
            ArrayList<DeviceRecord> subDevice;
            if(kind == 1)
                subDevice = nodeInfo.lineItems;
            else if(kind == 3)
                subDevice = nodeInfo.frames;
            else if(kind == 2)
                subDevice = nodeInfo.history;
            else
                subDevice = null;
            if(subDevice == null){
                return(-1);
            }

            Iterator<DeviceRecord> iterator = subDevice.iterator();
            while(iterator.hasNext()){
                DeviceRecord adjacent = iterator.next();
                if(adjacent.macAddress == device.extInfo.cameraIds[0]){
                    camera = adjacent;
                    AppLogger.logInfo("ActivityUserLockEyeConfig", "Camera:find target camera");
                    break;
                }
            }

            // Unless mainActive is set, a camera with userRight 0 is dropped. Unless dialogShown
            // is set, a disabled type 19 camera is dropped.
            if((ApplicationIOTNoGroup.getInstance().mainActive == false)&&(camera != null)){
                if(camera.userRight == 0){
                    camera = null;
                }
            }
            if((ApplicationIOTNoGroup.getInstance().dialogShown == false)&&(camera != null)){
                if((camera.deviceTypeCode == 19)&&(camera.cameraInfo.enabled == false)){
                    camera = null;
                }
            }

            // The same rank and tier rule that startIpCamVideo applies.
            if((camera != null)&&(camera.deviceTypeCode == 19)){
                if((byte)((byte)(camera.cameraInfo.tierByte & camera.cameraInfo.rankByte) ^ camera.cameraInfo.rankByte) != 0){
                    camera = null;
                    AppLogger.logInfo("ActivityUserLockEyeConfig", "Camera:No Auth");
                }
            }
            if((camera != null)&&(camera.deviceTypeCode == 19)){
                AppDatabase.CameraHiCam subTmp = deviceStore.getCamera(camera.macAddress);

                // A startText of 17 or more characters that differs from the stored id replaces
                // that id in deviceStore.
                if((camera.cameraInfo.startText.length() >= 17)&&(camera.cameraInfo.startText.equals(subTmp.hicamId) == false)){
                    subTmp.hicamId = camera.cameraInfo.startText;
                    deviceStore.saveCameraHiCam(subTmp);
                }
                // HiCamera mode needs a stored source of 0 and a non-blank id.
                if((subTmp.source == 0)&&(subTmp.hicamId.trim().equals("") == false)){
                    camHiUid = subTmp.hicamId;
                    startCamHi = true;
                }
                else
                    startCamHi = false;
            }
            else
                startCamHi = false;

            if(device != null){
                if(kind == 2){
                    connectMode = 2;
                    sendPing(nodeInfo);
                }
                else{
                    String client = NetworkUtils.getWifiSsid(getApplicationContext());
                    String subnet = NetworkUtils.getIpSubnet(getApplicationContext());
                    // Kind 3 gets mode 1. Other kinds besides 2 get mode 0 on an "SK-" SSID or
                    // when the camera host starts with the phone's subnet, and mode 1 otherwise.
                    // With no camera the host is empty, so the mode is 1.
                    if(kind != 3){
                        if(client.startsWith("SK-"))
                            connectMode = 0;
                        else{
                            String cameraHost;
                            if(camera != null){
                                if(camera.deviceTypeCode == 19)
                                    cameraHost = camera.cameraInfo.rtspHost;
                                else
                                    cameraHost = camera.auxiliaryInfo.guildName;
                            }
                            else
                                cameraHost = "";
                            if((camera != null)&&(subnet.equals("") == false)&&(cameraHost.startsWith(subnet) == true))
                                connectMode = 0;
                            else
                                connectMode = 1;
                        }
                    }
                    else
                        connectMode = 1;
                }
            }
            else
                connectMode = 0;

            // When mainActive is set, the node's access fields and the user rights are raised to
            // 1.
            if(ApplicationIOTNoGroup.getInstance().mainActive == true){
                if(nodeInfo.active == true)
                    nodeInfo.kind = 1;
                if(nodeInfo.selected == true)
                    nodeInfo.level = 1;
                if(nodeInfo.enabled == true)
                    nodeInfo.flags = 1;
                device.userRight = 1;
                if(camera != null)
                    camera.userRight = 1;
            }
            if(ApplicationIOTNoGroup.getInstance().dialogShown == true){
                if((camera != null)&&(camera.deviceTypeCode == 19))
                    camera.cameraInfo.enabled = true;
            }

            // An empty name or prefix text falls back to a fixed default user or password.
            if(startCamHi == true){
                HiCamManager.getInstance().lastTimestamp = camera.macAddress;
                camHiUser = (camera.cameraInfo.nameText.equals("") == true) ? "admin" : camera.cameraInfo.nameText;
                camHiPassword = (camera.cameraInfo.prefixText.equals("") == false) ? camera.cameraInfo.prefixText : "admin";
                AppLogger.logInfo("ActivityUserLockEyeConfig", "Camera:camhi camera");
                return(1);
            }
            else{
                AppLogger.logInfo("ActivityUserLockEyeConfig", (camera == null) ? "Camera:no camera" : "Camera:normal camera");
                return(0);
            }
        }
    }
    /**
     * Plays a DVR stream, returning true if one is already playing. In mode 0 an empty host fails
     * after the render view has already been added.
     */
    private boolean startDvrVideo(String hostName){
        String streamUrl;

        if((rtspPlayer != null)&&(rtspPlayer.isStart() == true))
            return(true);

        llayoutVideo.removeAllViews();
        if((connectMode > 0)&&(tcpBridge != null))
            tcpBridge.start();
        if(glRender == null)
            glRender = new FFGLRender();
        if(rtspPlayer == null)
            rtspPlayer = new FFRTSP(glRender, null, 0);
        glRender.createRender(getApplicationContext());
        glRender.setStatusListener(renderStatusListener);
        llayoutVideo.addView(glRender.getView());
        glRender.requestFresh();

        // In relayed modes the relay address replaces the host, and the URL path is fixed.
        if(connectMode > 0)
            hostName = "127.0.0.1:5999";
        else if(hostName.equals("") == true)
            return(false);
        //Play
        streamUrl = "rtsp://" + hostName + "/user=admin_password=YOUR_PASSWORD_channel=1_stream=1.sdp" + "?real_stream";

        if(rtspPlayer.start(streamUrl, "4000000") == false)
            return(false);
        else
            return(true);
    }
    /**
     * A square screen counts as not portrait.
     */
    private boolean isPortrait(){
        DisplayMetrics dm = new DisplayMetrics();
        Display display = this.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        return dm.widthPixels < dm.heightPixels;
    }
    /**
     * Opens the audio tasks. Mode 2 keys both by the service message for nodeInfo.mode, and mode 1
     * by nodeInfo.token for kind 3 or nodeInfo.label otherwise. Mode 0 opens 5172 and 5173 to the
     * camera's heroName with types 3 and 2.
     */
    private void requestAudioStreams(){
        NetClient client;

        client = NetClient.getInstance();
        if(connectMode == 2){
            String keyA = client.getServiceMessage(nodeInfo.mode);
            client.addTask((byte)0, keyA, 51499);
            client.addTask((byte)0, keyA, 51498);
        }
        else if(connectMode == 1){
            if(kind == 3){
                client.addTask((byte)0, nodeInfo.token, 51499);
                client.addTask((byte)0, nodeInfo.token, 51498);
            }
            else{
                client.addTask((byte)0, nodeInfo.label, 51499);
                client.addTask((byte)0, nodeInfo.label, 51498);
            }
        }
        else{
            client.addTask((byte)3, camera.auxiliaryInfo.heroName, 5172);
            client.addTask((byte)2, camera.auxiliaryInfo.heroName, 5173);
        }
    }
    /**
     * Uses the same key choice for video task 51501. Mode 0 opens no task, because the RTSP player
     * reaches the camera directly.
     */
    private void requestVideoStream(){
        NetClient client;
        String key;

        client = NetClient.getInstance();
        if(connectMode == 2){
            key = client.getServiceMessage(nodeInfo.mode);
        }
        else if(connectMode == 1){
            if(kind == 3)
                key = nodeInfo.token;
            else
                key = nodeInfo.label;
        }
        else{
            return;
        }
        client.addTask((byte)0, key, 51501);
    }
    /**
     * Both fields end up null, so the next startAudio builds fresh objects.
     */
    private void releaseAudio(){
        if(audioRecord != null){
            try{
                audioRecord.stop();
                audioRecord.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        audioRecord = null;
        if(audioTrack != null){
            if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                audioTrack.stop();
            audioTrack.release();
        }
        audioTrack = null;
    }
    /**
     * Stops the live view before unregistering and disconnecting, then removes the monitor view.
     * hiCamera is nulled, so the next startCamHi creates a new one.
     */
    private void disconnectCamHi(){
        if((hiCamera != null)&&(liveShowing == true)){
            hiCamera.stopLiveShow();
            AppLogger.logInfo("ActivityUserLockEyeConfig", "Hi Cam Stop Live");
        }
        liveShowing = false;
        if(hiCamera != null){
            hiCamera.unregisterIOSessionListener();
            hiCamera.disconnect(1);
            hiCamera = null;
            camHiOnline = false;
            AppLogger.logInfo("ActivityUserLockEyeConfig", "Hi Cam Disconnect");
        }
        if(viewAdded == true){
            llayoutVideo.removeAllViews();
            viewAdded = false;
            AppLogger.logInfo("ActivityUserLockEyeConfig", "Hi Cam Remove view");
        }
    }
    /**
     * Stops the relay first and then the player, and drops both. View removal is posted to the UI
     * thread because the state machine calls this from its own thread, and glRender is cleared
     * last.
     */
    private void stopVideo(){
        if(tcpBridge != null){
            tcpBridge.stop();
            tcpBridge = null;
        }
        if((rtspPlayer != null)&&(rtspPlayer.isStart() == true))
            rtspPlayer.stop();
        rtspPlayer = null;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llayoutVideo.removeAllViews();
            }
        });
        if(glRender != null){
            glRender.clearRender();
            glRender = null;
        }
    }
    /**
     * Asks for the node's state: the header carries the session timestamp with every other field
     * 0, subtype 19, sent over the current kind.
     */
    private void requestDeviceState(){
        if(kind == 0)
            return;
        NetMessage nodeQuery = new NetMessage();
        nodeQuery.flags = 0;
        nodeQuery.flags2 = 27;

        NetMessage.Header hd = new NetMessage.Header();
        hd.sessionId = nodeInfo.timestamp;
        hd.timestamp = 0;
        hd.port = 0;
        hd.flags = 0;
        nodeQuery.buffer = hd.toBytes();
        nodeQuery.subtype = 19;
        byte[] data = nodeQuery.toBytes();
        NetClient.getInstance().sendData(data, nodeInfo, kind);
    }
    /**
     * Creates the queue, the recorder and the track once each, and starts recording only if the
     * recorder initialized. Restarting a dead record or play thread also clears stopRequested.
     */
    private void startAudio(){
        if(queue == null)
            queue = new ConcurrentLinkedQueue<byte[]>();

        if(audioRecord == null){
            int buflen;

            // The recorder's buffer is twice the minimum for 8000 Hz stereo 16-bit; the track's
            // buffer is four times its own minimum.
            buflen =  AudioRecord.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT) * 2;
            recordBufferSize = buflen;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    8000,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    buflen);
        }
        if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
            audioRecord.startRecording();
        }


        if(audioTrack == null){
            int buflen;

            buflen =  AudioTrack.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT) * 4;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    8000,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    buflen,
                    AudioTrack.MODE_STREAM);
        }
        if((recordThread == null)||(recordThread.isAlive() == false)){
            recordThread = null;
            stopRequested = false;
            recordThread = new Thread(recordRunnable);
            recordThread.start();
        }
        if((playThread == null)||(playThread.isAlive() == false)){
            playThread = null;
            stopRequested = false;
            playThread = new Thread(playRunnable);
            playThread.start();
        }
    }
    /**
     * Redraws every indicator from device.extInfo, and does nothing when extInfo is missing.
     */
    private void refreshUi(){
        if((device == null)||(device.extInfo == null))
            return;

        txtTitle.setText(device.name);

        // A set lockFlag also disables the lock switch toggle.
        if(device.extInfo.lockFlag != 0){
            imgLock.setImageResource(R.drawable.img_item_overheaddoor_lock_192);
            tbtnLockSW.setEnabled(false);
        }
        else{
            imgLock.setImageResource(R.drawable.img_item_overheaddoor_unlock_192);
            tbtnLockSW.setEnabled(true);
        }

        // Bit 1 (value 0x02) of lockFlags drives the door image: 0 shows it closed, set shows it
        // open.
        byte lockBit = (byte)(device.extInfo.lockFlags & 0x01);
        byte doorBit = (byte)(device.extInfo.lockFlags & 0x02);

        if(lockBit == 0x00){
            imgSensorLock.setImageResource(R.drawable.img_lockeye_lock_off);
            tbtnLockSW.setChecked(false);
        }
        else{
            imgSensorLock.setImageResource(R.drawable.img_lockeye_lock_on);
            tbtnLockSW.setChecked(true);
        }

        if(doorBit == 0x00){
            imgSensorDoor.setImageResource(R.drawable.img_lockeye_door_close);
        }
        else{
            imgSensorDoor.setImageResource(R.drawable.img_lockeye_door_open);
        }

        // Battery state 0xFF is green, 0 is red and anything else is yellow.
        if(device.extInfo.batteryState == (byte)0xFF)
            imgSensorBattery.setImageResource(R.drawable.img_lockeye_battery_green);
        else if(device.extInfo.batteryState == 0x00)
            imgSensorBattery.setImageResource(R.drawable.img_lockeye_battery_red);
        else
            imgSensorBattery.setImageResource(R.drawable.img_lockeye_battery_yellow);
        //sensor
        byte sensor1State = (byte)(device.extInfo.sensorBits & 0x01);
        byte sensor2State = (byte)(device.extInfo.sensorBits & 0x02);
        byte sensor3State = (byte)(device.extInfo.sensorBits & 0x04);

        // With bit 0x80 of sensorFlags clear, all three lights are black. When it is set, bits 0,
        // 1 and 2 of sensorBits show lights 1 to 3 green when 0 and red when set.
        if((device.extInfo.sensorFlags & 0x80) == 0x00){
            imgSensorLight1.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
        }
        else{
            if(sensor1State == 0x00)
                imgSensorLight1.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            else
                imgSensorLight1.setImageResource(R.drawable.img_item_overheaddoor_redlight);
        }
        if((device.extInfo.sensorFlags & 0x80) == 0x00){
            imgSensorLight2.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
        }
        else{
            if(sensor2State == 0x00)
                imgSensorLight2.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            else
                imgSensorLight2.setImageResource(R.drawable.img_item_overheaddoor_redlight);
        }
        if((device.extInfo.sensorFlags & 0x80) == 0x00){
            imgSensorLight3.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
        }
        else{
            if(sensor3State == 0x00)
                imgSensorLight3.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            else
                imgSensorLight3.setImageResource(R.drawable.img_item_overheaddoor_redlight);
        }
        //switch
        sensor1State = (byte)(device.extInfo.switchFlags & 0x01);
        sensor2State = (byte)(device.extInfo.switchFlags & 0x02);

        // Bits 0 and 1 of switchFlags set the two switch toggles.
        if(sensor1State == 0x00)
            tbtnSW01.setChecked(false);
        else
            tbtnSW01.setChecked(true);
        if(sensor2State == 0x00)
            tbtnSW02.setChecked(false);
        else
            tbtnSW02.setChecked(true);

        txtSensor1.setText(device.extInfo.sensor1Name);
        txtSensor2.setText(device.extInfo.sensor2Name);
        txtSensor3.setText(device.extInfo.sensor3Name);
        txtSW01.setText(device.extInfo.relay1Name);
        txtSW02.setText(device.extInfo.relay2Name);
    }
    //Override Events
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result at or below -77 is passed on to this screen's caller and ends this screen.
        if(resultCode <= -77){
            setResult(resultCode);
            finish();
        }
        else{
            // Clearing resumed lets the onResume that follows keep the screen open.
            resumed = false;
            switch(requestCode){
                // The settings screen returned a device. It replaces the current one, and
                // deviceUpdated keeps it through the next connect; NEED_FINISH closes with -77
                // instead of redrawing.
                case 62:{
                    if((data == null)||(resultCode != RESULT_OK))
                        break;
                    DeviceRecord returnedDevice;

                    returnedDevice = (DeviceRecord)data.getExtras().getSerializable("DEVICE");
                    boolean needFinish = data.getExtras().getBoolean("NEED_FINISH", false);

                    device = returnedDevice;
                    savedDevice = device.copy();
                    deviceUpdated = true;

                    if(needFinish == false)
                        refreshUi();
                    else{
                        setResult(-77);
                        finish();
                    }
                    break;
                }
                // The camera settings screen returning OK closes this screen with -77.
                case 63:{
                    if((data == null)||(resultCode != RESULT_OK))
                        break;
                    else{
                        setResult(-77);
                        finish();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Kind 0 uses the default back behaviour.
        if(kind == 0){
            super.onBackPressed();
            return;
        }
        if(camHiMode == true){
            if((device == null)||(savedDevice == null)){
                super.onBackPressed();
                return;
            }
            else{
                Intent data = new Intent();
                data.putExtra("DEVICE", device);
                setResult(RESULT_OK, data);
                finish();
            }
        }
        else{
            // During a relayed session with an online device and an active peer, the first press
            // starts teardown and a watcher instead of leaving at once. State 8 then returns the
            // device and finishes, and a second press after the cancel leaves immediately.
            if((connectMode > 0)&&(deviceOffline == false)&&(peerTalking == true)){
                if(cancelled == true){
                    super.onBackPressed();
                    return;
                }
                stateCode = 6;
                stateTicks = 0;
                cancelled = true;
                // A watcher that is still running is left to finish.
                if((backThread != null)&&(backThread.isAlive() == true))
                    return;
                backThread = new Thread(backWaitRunnable);
                // sessionReady is cleared before the watcher starts, so it waits for state 8 or a
                // sound reply.
                sessionReady = false;
                backThread.start();
            }
            else{
                if((device == null)||(savedDevice == null)){
                    super.onBackPressed();
                    return;
                }
                else{
                    Intent data = new Intent();
                    data.putExtra("DEVICE", device);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the extras and fills in defaults for a missing node or device (type 330). It then
        // inflates the layout, binds the views and hides controls by device type and access level.
        super.onCreate(savedInstanceState);
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        forceMode = this.getIntent().getIntExtra("FORCEMODE", 0);
        nodeInfo = (GuardedConnection.SessionData)this.getIntent().getSerializableExtra("NODE");
        kind = this.getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)this.getIntent().getSerializableExtra("DEVICE");
        if(nodeInfo == null)
            nodeInfo = new GuardedConnection.SessionData();
        if(device == null)
            device = new DeviceRecord((short)330);
        savedDevice = device.copy();
        this.setContentView(R.layout.activity_user_lockeye_config);
        loadingDialog = new DialogHelper(this);
        // The receiver is started in onResume and stopped in onPause.
        foregroundReceiver = new Receive_Foreground(this, device);
        deviceStore = new AppDatabase(this);
        accountStore = new SettingsStore(getApplicationContext());
        ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_lockeye_config);
        ImageView imgHome = (ImageView)findViewById(R.id.imgHome_user_lockeye_config);
        ImageView imgSetup = (ImageView)findViewById(R.id.imgSetup_user_lockeye_config);
        RelativeLayout rlayoutVideoTop = (RelativeLayout)findViewById(R.id.rlayoutVideoTop_user_lockeye_config);
        rlayoutVideoTop.setOnLongClickListener(longClickListener);
        llayoutVideo = (LinearLayout)findViewById(R.id.llayoutVideo_user_lockeye_config);
        txtTitle = (TextView)findViewById(R.id.txtTitle_user_lockeye_config);
        ImageView imgAddVideo = (ImageView)findViewById(R.id.imgAddVideo_user_lockeye_config);
        imgSensorDoor = (ImageView)findViewById(R.id.imgSensorDoor_user_lockeye_config);
        imgSensorLock = (ImageView)findViewById(R.id.imgSensorLock_user_lockeye_config);
        imgSensorBattery = (ImageView)findViewById(R.id.imgSensorBattery_user_lockeye_config);
        tbtnSW01 = (ToggleButton)findViewById(R.id.tbtnSW01_user_lockeye_config);
        txtSW01 = (TextView)findViewById(R.id.txtSW01_user_lockeye_config);
        tbtnSW02 = (ToggleButton)findViewById(R.id.tbtnSW02_user_lockeye_config);
        txtSW02 = (TextView)findViewById(R.id.txtSW02_user_lockeye_config);
        imgHistory = (ImageView)findViewById(R.id.imgHistory_user_lockeye_config);
        imgLock = (ImageView)findViewById(R.id.imgLock_user_lockeye_config);
        tbtnLockSW = (ToggleButton)findViewById(R.id.tbtnLockSW_user_lockeye_config);
        imgPicture = (ImageView)findViewById(R.id.imgPicture_user_lockeye_config);
        imgTalk = (ImageView)findViewById(R.id.imgTalk_user_lockeye_config);
        imgSensorLight1 = (ImageView)findViewById(R.id.imgSensorlight1_user_lockeye_config);
        txtSensor1 = (TextView)findViewById(R.id.txtSensor1_user_lockeye_config);
        imgSensorLight2 = (ImageView)findViewById(R.id.imgSensorlight2_user_lockeye_config);
        txtSensor2 = (TextView)findViewById(R.id.txtSensor2_user_lockeye_config);
        imgSensorLight3 = (ImageView)findViewById(R.id.imgSensorlight3_user_lockeye_config);
        txtSensor3 = (TextView)findViewById(R.id.txtSensor3_user_lockeye_config);
        deviceUpdated = false;
        resumed = false;
        if(kind != 0){
            accessLevel = (byte)0;

            if(kind == 1)
                accessLevel = nodeInfo.kind;
            else if(kind == 2)
                accessLevel = nodeInfo.flags;
            else if(kind == 3)
                accessLevel = nodeInfo.level;
            if(ApplicationIOTNoGroup.getInstance().mainActive == true)
                accessLevel = 1;
            // Without access level 1 the setup button is hidden but keeps its space.
            if(accessLevel != 1){
                imgSetup.setVisibility(View.INVISIBLE);
            }
        }
        else
            accessLevel = 1;
        short deviceType = device.deviceTypeCode;
        // Type 330 hides both switches and sensor 2, and type 329 hides switch 2 and sensor 2;
        // other types show everything.
        switch(deviceType){
            case 330:
                ((LinearLayout)findViewById(R.id.llayoutSW01_user_lockeye_config)).setVisibility(View.INVISIBLE);
                ((LinearLayout)findViewById(R.id.llayoutSW02_user_lockeye_config)).setVisibility(View.INVISIBLE);
                ((LinearLayout)findViewById(R.id.llayoutSensor2_user_lockeye_config)).setVisibility(View.INVISIBLE);
                break;
            case 329:
                ((LinearLayout)findViewById(R.id.llayoutSW02_user_lockeye_config)).setVisibility(View.INVISIBLE);
                ((LinearLayout)findViewById(R.id.llayoutSensor2_user_lockeye_config)).setVisibility(View.INVISIBLE);
                break;
        }
        talkPressed = false;
        viewAdded = false;
        liveShowing = false;
        camHiOnline = false;
        listening = false;
        talking = false;
        // Kind 0 gives the device fixed ids of 77 and type 330, with mode 0 and no HiCamera.
        if(kind == 0){
            device.sequence = 77;
            device.macAddress = 77;
            device.deviceTypeCode = 330;
            camHiMode = false;
            connectMode = 0;
            boolean startCamHi = false;
            if(startCamHi == true){
                camera = new DeviceRecord((short)19);
                camHiUid = "";
                camHiUser = "admin";
                camHiPassword = "admin";
            }
        }
        refreshUi();
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgHome.setClickable(true);
        imgHome.setOnClickListener(clickListener);
        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(clickListener);
        tbtnSW01.setClickable(true);
        tbtnSW01.setOnClickListener(clickListener);
        tbtnSW02.setClickable(true);
        tbtnSW02.setOnClickListener(clickListener);
        imgHistory.setClickable(true);
        imgHistory.setOnClickListener(clickListener);
        imgLock.setClickable(true);
        imgLock.setOnClickListener(clickListener);
        tbtnLockSW.setClickable(true);
        tbtnLockSW.setOnClickListener(clickListener);
        imgPicture.setClickable(true);
        imgPicture.setOnClickListener(clickListener);
        imgTalk.setClickable(true);
        imgTalk.setOnClickListener(clickListener);
        // The talk button gets both handlers: touch for press and hold, and click for the release
        // path.
        imgTalk.setOnTouchListener(touchListener);
    }
    @Override
    protected void onDestroy() {
        // Closes the stores and the dialog. It then blocks the main thread for one second when
        // HiCamera mode or a camera was in use, and in HiCamera mode HiCamManager is uninitialized
        // after that pause.
        super.onDestroy();
        if(accountStore != null)
            accountStore.close();
        if(deviceStore != null)
            deviceStore.close();
        loadingDialog.release();

        if(camHiMode == true){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            HiCamManager.getInstance().uninit();
        }
        else if(camera != null){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onPause() {
        // Stops every worker and media path and drops the NetClient connection for any kind other
        // than 0. Because of this, a later onResume either finishes the screen or reconnects from
        // scratch.
        super.onPause();
        try {
            setWakeLock(false);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        stopRequested = true;
        heartbeatStop = true;
        if((pressThread != null)&&(pressThread.isAlive() == true))
            pressThread.interrupt();
        if((connectWorker != null)&&(connectWorker.isAlive() == true))
            connectWorker.interrupt();
        if((recordThread != null)&&(recordThread.isAlive() == true))
            recordThread.interrupt();
        if((playThread != null)&&(playThread.isAlive() == true))
            playThread.interrupt();
        if(camHiMode == true){
            if(hiCamera != null){
                // When talking, both flags are cleared together, so only stopTalk is called.
                // stopListening is called only when listening without talking.
                if(talking == true){
                    talking = listening = false;
                    hiCamera.stopTalk();
                }
                if(listening == true){
                    listening = false;
                    hiCamera.stopListening();
                }
            }
            disconnectCamHi();
        }
        else{
            stopVideo();
            releaseAudio();

            // In relayed modes the camera gets a kind 7 stop, unless state 8 has already ended the
            // session. The media tasks are then removed.
            if(connectMode > 0){
                if((exiting == false)&&(camera != null)){
                    NetMessage sendMsg = new NetMessage();
                    NetClient client = NetClient.getInstance();
                    sendMsg.flags2 = 0x60;
                    NetMessage.KeyedBlock tmpKey = new NetMessage.KeyedBlock();
                    tmpKey.header.sessionId = camera.sequence;
                    tmpKey.header.timestamp = camera.macAddress;
                    tmpKey.header.flags = camera.kind;
                    tmpKey.header.port = camera.deviceTypeCode;
                    tmpKey.kind = 7;
                    tmpKey.body = Arrays.copyOf(NetworkUtils.getPhoneId(this).getBytes(), 24);
                    if(connectMode == 0)
                        tmpKey.tail = 1;
                    else
                        tmpKey.tail = (byte)((connectMode == 1)? 0x02 : 0x00);
                    sendMsg.buffer = tmpKey.toBytes();
                    sendMsg.subtype = 45;
                    byte[] data = sendMsg.toBytes();
                    client.sendData(data);
                }
                loadingDialog.dismiss();
                stopStreams();
            }
        }


        if(kind != 0)
            NetClient.getInstance().disconnect();
        foregroundReceiver.stop();

        // A reconnect in progress is stopped and forgotten.
        if(reconnector != null){
            reconnector.stop();
            reconnector = null;
        }

        loadingDialog.release();
    }
    @Override
    protected void onResume() {
        // Clears the per-session flags and thread handles, so new workers start from a clean
        // state.
        super.onResume();
        foregroundReceiver.start();
        cancelled = false;
        peerTalking = false;
        deviceOffline = false;
        exiting = false;
        pressThread = null;
        connectThread = null;
        backThread = null;
        if(resumed == true){
            setResult(-77);
            finish();
            return;
        }
        else
            resumed = true;
        // Asks for the node's state, then connects with this device's macAddress as the only id.
        // forceMode 2 passes an extra argument of 1.
        if(kind != 0){
            requestDeviceState();

            long[] sortedIds = new long[1];
            sortedIds[0] = device.macAddress;

            if(forceMode == 2){
                NetClient.getInstance().connect(
                        getApplicationContext(),
                        nodeInfo,
                        kind,
                        sortedIds,
                        largeDataListener,
                        connectListener,
                        1);
            }
            else{
                NetClient.getInstance().connect(
                        getApplicationContext(),
                        nodeInfo,
                        kind,
                        sortedIds,
                        largeDataListener,
                        connectListener);
            }
        }
        else{
            // Kind 0 starts the HiCamera only when camera is set and camHiMode is true.
            if((camera != null)&&(camHiMode == true)){
                startCamHi(camHiUid, camHiUser, camHiPassword);
                setWakeLock(true);
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Clears the notification whose id is device.macAddress cast to int, or id 1 with no device.
        NotificationManager managerTmp = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(device != null)
            managerTmp.cancel((int)device.macAddress);
        else
            managerTmp.cancel(1);
    }
}
