/*
 * Runs one side of a video call with a friend's device: it connects through NetClient, trades
 * call-status messages with the host, then sends camera frames and recorded audio out while
 * showing received frames and playing received audio. onResume connects with largeDataListener and
 * connectListener; peer connection info (subtype 0x31) or ports passed in the intent lead
 * sendMediaPorts to register four media tasks, after which delayed handler messages send a status
 * on each port and then set mediaReady. An answer, whether the remote status 2 or a tap on the
 * pickup button, posts handler message 1, and startMedia then adds the remote image view, starts
 * the audio engine and starts the video send thread. Camera frames are wrapped in a header and a
 * packet, queued in sendQueue and drained by sendLoop. The volatile flags answered, hungUp,
 * mediaReady and portsRegistered gate every path; a hang-up sets hungUp and finishes after 1200
 * ms, and onPause tears the whole call down.
 */
package com.box.satrizon.iotshomeplus.sbir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.Packet2;
import com.box.satrizon.netservice.PacketParser;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.AudioEngine;
import app.util.CameraPreview;
import app.util.NetworkUtils;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * State is written from the UI thread, the network callbacks and the send thread; of the flags
 * they share, only the four call flags and sendQueue are volatile.
 */
@SuppressLint("Wakelock")
public class ActivityUserSBIR1FriendCommunication_JPG extends Activity {
    DeviceRecord device;
    /**
     * Chooses the task types in sendMediaPorts: UDP registers downlinks as type 3 and uplinks as
     * type 2, otherwise all four use type 0.
     */
    boolean isUdp;
    /**
     * Passed to sendData only when node or kind is missing, so the message goes through the server
     * path with kind 2.
     */
    byte serverNo;
    /**
     * For the caller these are 20-byte buffers built from the phone strings; for the callee they
     * come from the intent or from peer info.
     */
    byte[] fromPhone, toPhone;
    /**
     * serial identifies the call in every CallStatus; a caller without one uses the current time
     * in milliseconds.
     */
    long fromId, toId, serial;
    private String callerRootPhone, callerTargetPhone;
    String calleeAddr;
    /**
     * Stored masked to 0..65535, so they can be compared directly with the int port given to
     * onLargeDataRecv.
     */
    int audioPortUp, audioPortDl; // 16 bit port value
    int videoPortUp, videoPortDl; // 16 bit port value
    private SettingsStore account; // 用來存取帳號資料
    private PacketParser reassembler;
    private CameraPreview videoCapturer;
    private AudioEngine audioRecorder; // 音訊錄音與回傳
    private Receive_Foreground foreground;
    private MediaPlayer ringPlayer; // 用來播放振鈴
    /**
     * Decides the hang-up message: a caller sends sendCallState (0x2D), a callee sends
     * sendHangupState (0x2F).
     */
    private boolean isCaller; // true: video caller; false: video receiver
    GuardedConnection.SessionData node;
    /**
     * A non-zero kind together with a non-null node selects the direct connect and send path
     * instead of the server path.
     */
    private int kind;
    private int surfaceWidth, surfaceHeight;
    /**
     * Holds the bitmap on screen, so it can be recycled once a newer frame replaces it.
     */
    Bitmap lastBitmap;
    byte[] frameBytes; // 接收到的影格資料
    private int orientation = -1; // 目前的螢幕方向，-1 表示尚未取得
    /**
     * A second onResume while this is true ends the activity with result -77, because onPause has
     * already torn the call down.
     */
    private boolean resumed; // 是否已經執行過 onResume
    /**
     * Set by handler message 4, 1000 ms after port registration, and cleared by closePorts; audio
     * and video are not sent while it is false.
     */
    private volatile boolean mediaReady; // 媒體通道已建立，可以開始發送
    /**
     * Keeps sendMediaPorts from registering the media tasks twice when both the connect callback
     * and peer info arrive.
     */
    private volatile boolean portsRegistered; // 媒體通道已註冊
    /**
     * Set once, by the pickup button, by a received status 2 or in handler message 1, and never
     * cleared after onCreate; media received before it is dropped.
     */
    private volatile boolean answered; // true: call has answered
    /**
     * Set by every hang-up path and by onPause and cleared only in onCreate, so once set the call
     * cannot resume.
     */
    private volatile boolean hungUp; // true: forciblly hang up
    // 影像發送緩衝
    private volatile ConcurrentLinkedQueue<byte[]> sendQueue;
    /**
     * Updated in surfaceChanged from the camera's chosen frame size.
     */
    private int frameWidth;
    private int frameHeight;
    private Thread sendThread;
    /**
     * Set by stopSendThread before it interrupts, so sendLoop exits even when the interrupt is
     * swallowed during its sleep.
     */
    private boolean sendStopped;
    SurfaceView selfSurface;
    TextView statusText;
    LinearLayout mediaLayout;
    /**
     * Stays null until startMedia runs; startMedia uses a non-null value to return early, and
     * frames that arrive before it exists are dropped.
     */
    ImageView remoteImage; // 顯示接收到的遠端影像

    // 網路視訊資料監聽
    NetClient.RecvListener largeDataListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int len, int kind) {
            // Only messages whose second byte is 0x04 are examined; all others are ignored.
            if (data[1] == 0x04) {
                switch (data[2]) {
                    case 0x30: {
                        // Only logged; the call state does not change.
                        AppLogger.logInfo("ActivityUserSBIR1FriendCommunication_JPG", "UA_RESPONSECALLTOBACK");
                    }
                    break;
                    case 0x31: {
                        // Once the media ports are registered, a repeated connection-info message is
                        // ignored, so the ports are not registered twice.
                        if (portsRegistered) return;
                        // Peer info replaces whatever the intent supplied for phones, ids, serial,
                        // address, ports and transport, and then the media tasks are registered
                        // with those values.
                        NetMessage netMessage = new NetMessage(data);
                        // 收到對方的連線資訊
                        NetMessage.CallPeerInfo peerInfo = new NetMessage.CallPeerInfo();
                        peerInfo.parse(netMessage.buffer);
                        fromPhone = peerInfo.fromPhone;
                        fromId = peerInfo.fromId;
                        toPhone = peerInfo.toPhone;
                        serial = peerInfo.serial;
                        calleeAddr = NetworkUtils.bytesToString(peerInfo.address);
                        // Masking keeps a port above 32767 positive: a raw value of -15536
                        // (0xC350) becomes 50000.
                        audioPortDl = peerInfo.audioPortDown & 0X0000FFFF;
                        audioPortUp = peerInfo.audioPortUp & 0X0000FFFF;
                        videoPortDl = peerInfo.videoPortDown & 0X0000FFFF;
                        videoPortUp = peerInfo.videoPortUp & 0X0000FFFF;
                        if (peerInfo.udp == 1)
                            isUdp = true;
                        else
                            isUdp = false;
                        sendMediaPorts();
                        break;
                    }
                    // Both status message types carry a CallStatus whose status byte becomes
                    // level.
                    case 0x2D:
                    case 0x2F:
                        int level;
                        NetMessage netMessage = new NetMessage(data);
                        if (data[2] == 0x2E || data[2] == 0x30) {
                            NetMessage.LargeRecord large = new NetMessage.LargeRecord();
                            large.fromBytes(netMessage.buffer);
                            NetMessage.CallStatus callStatus = new NetMessage.CallStatus();
                            callStatus.parseAt(large.payload, 0);
                            level = callStatus.status;
                        } else {
                            NetMessage.CallStatus callStatus = new NetMessage.CallStatus();
                            callStatus.parse(netMessage.buffer);
                            level = callStatus.status;
                        }
                        // Levels other than 2 to 5 leave the call state unchanged.
                        switch (level) {
                            case 2: // 接聽 (被呼叫者)
                                // The guard posts message 1 only once, even if the status is
                                // repeated or pickup was already pressed locally.
                                if (!answered) {
                                    answered = true;
                                    messageHandler.sendEmptyMessage(1);
                                }
                                break;
                            case 3: // 未接(被呼叫者)
                                // Each ending status does three things: message 3 shows its text
                                // on the UI thread, hungUp is set so repeated endings are ignored,
                                // and message 0 finishes the screen 1200 ms later, leaving the
                                // text readable.
                                if (hungUp) return;
                                Message hangUpMessage = new Message();
                                hangUpMessage.obj = "電話掛斷";
                                hangUpMessage.what = 3;
                                messageHandler.sendMessage(hangUpMessage);
                                hungUp = true;
                                messageHandler.sendEmptyMessageDelayed(0, 1200);
                                break;
                            case 4: // 關閉(呼叫與被叫)
                                if (hungUp) return;
                                Message closeMessage = new Message();
                                closeMessage.obj = "電話掛斷";
                                closeMessage.what = 3;
                                messageHandler.sendMessage(closeMessage);
                                hungUp = true;
                                messageHandler.sendEmptyMessageDelayed(0, 1200);
                                break;
                            case 5: // 忙線(被呼叫者)
                                if (hungUp) return;
                                Message busyMessage = new Message();
                                busyMessage.obj = "對方忙線中";
                                busyMessage.what = 3;
                                messageHandler.sendMessage(busyMessage);
                                hungUp = true;
                                messageHandler.sendEmptyMessageDelayed(0, 1200);
                                break;
                        }
                        break;
                    case 0x2E:
                        AppLogger.logInfo("ActivityUserSBIR1FriendCommunication_JPG", "UA_CALLTOBACK");
                        break;
                }
            }
        }

        @Override
        public void onLargeDataRecv(String data, int port, byte[] newData) {
            // 已掛斷時不處理
            if (hungUp) return;
            // Checking the length first makes sure indexes 0 to 2 exist before the heartbeat bytes
            // are compared.
            if (newData.length == 262) {
                if (newData[0] == 0x24 && newData[1] == 0x04 && newData[2] == 0x34) { // 心跳封包，略過
                    return;
                }
            }
            // Data on any port other than the two downlinks is ignored.
            if (port == videoPortDl) {
                if (!answered) return;
                if (hungUp) return;
                // The reassembler keeps partial data between calls; nextPacket yields complete
                // packets until it returns null, so one chunk can produce zero or several frames.
                reassembler.feed(newData, newData.length);
                for (;;) {
                    Packet2 packatet = reassembler.nextPacket();
                    if (packatet == null) break;
                    Packet2.PacketHeader header = new Packet2.PacketHeader();
                    header.parse(packatet.payload);
                    if (header.payload == null || header.payloadLength < 0) continue;
                    // The header's length can be shorter than its array. For example,
                    // payloadLength 1000 with a 1024-byte payload copies only the first 1000
                    // bytes.
                    if (header.payloadLength < header.payload.length) {
                        frameBytes = Arrays.copyOf(header.payload, header.payloadLength);
                    } else {
                        frameBytes = header.payload;
                    }
                    if (remoteImage != null) {
                        if (frameBytes != null && frameBytes.length > 0) {
                            // Decoding and display run on the UI thread, because the view and the
                            // bitmaps must only be touched there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bmp = null;
                                    try {
                                        bmp = BitmapFactory.decodeByteArray(frameBytes, 0, frameBytes.length);
                                    } catch (ArrayIndexOutOfBoundsException aie) {
                                        aie.printStackTrace();
                                    }
                                    // A frame that fails to decode leaves the previous image on
                                    // screen.
                                    if (bmp == null) return;
                                    remoteImage.setImageBitmap(bmp);
                                    // The old bitmap is recycled only after the new one is set, so
                                    // the view never draws a recycled bitmap.
                                    if (lastBitmap != null) {
                                        lastBitmap.recycle();
                                    }
                                    lastBitmap = bmp;
                                }
                            });
                        }
                    }
                }
            } else if (port == audioPortDl) { // 播放接收到的語音
                if (!answered) return;
                if (hungUp) return;
                // The audio engine starts on the first received audio if it is not already
                // running; the data is then queued for playback.
                if (!audioRecorder.isRunning())
                    audioRecorder.start();
                audioRecorder.enqueueData(newData, newData.length);
            }
        }
    };
    // 連線狀態監聽
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectFail(int i, GuardedConnection.SessionData data, int errorNo) {

        }

        @Override
        public void onLargeDataFail(String domain, int port) {
        }
        @Override
        public void onConnectComplete(GuardedConnection.SessionData data, int dataLen) {
            // On connect the caller sends status 1 and rings. The callee rings and, if the intent
            // already supplied ports (audioPortDl > 0), registers the media tasks at once;
            // otherwise it waits for the 0x31 peer info.
            if (isCaller) {
                sendCallState((byte) 1);
                playRingtone(R.raw.sbir_bell);
            }
            else {
                playRingtone(R.raw.sbir_bell);
                if (audioPortDl > 0) { // 已取得對方的媒體通道，建立連線
                    sendMediaPorts();
                }
            }
        }
    };
    // 按鈕點擊處理
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_sbir1_friend_communication:
                case R.id.imgHome_user_sbir1_friend_communication:
                    // Back and Home go through onBackPressed; the call itself is ended by onPause.
                    onBackPressed();
                    break;
                case R.id.btnHangup_user_sbir1_friend_communication: {
                    // Hang-up sends status 4 as caller, or as callee status 4 after an answer and
                    // status 3 before one; the screen then finishes after 1200 ms.
                    if (hungUp) return;
                    if (isCaller) {
                        sendCallState((byte) 4);
                    } else {
                        if (answered) {
                            sendHangupState((byte) 4);
                        } else {
                            sendHangupState((byte) 3);
                        }
                    }
                    hungUp = true;
                    statusText.setText("電話掛斷中");
                    messageHandler.sendEmptyMessageDelayed(0, 1200);
                }
                break;
                case R.id.btnPickup_user_sbir1_friend_communication: {
                    if (answered) return;
                    if (hungUp) return;
                    // answered is set before status 2 is sent, so repeated taps return early;
                    // message 1 follows 100 ms later to stop the ring and start media.
                    answered = true;
                    // 只有被呼叫者才會有接聽按鈕
                    v.setEnabled(false);
                    sendHangupState((byte) 2);
                    messageHandler.sendEmptyMessageDelayed(1, 100);
                }
                break;
            }
        }
    };
    /**
     * Sends one queued chunk per pass to the video uplink and sleeps 20 ms whenever the queue is
     * empty. It exits on interrupt, on sendStopped, on hungUp, or after a send once onDestroy has
     * cleared videoCapturer.
     */
    Runnable sendLoop = new Runnable() {
        @Override
        public void run() {
            for (;;) {
                // Thread.interrupted clears the interrupt flag, so an interrupt is seen by only
                // one check; sendStopped covers the later passes.
                if (Thread.interrupted()) return;
                if (sendStopped) return;
                if (hungUp) return;
                if (sendQueue != null) {
                    if (!sendQueue.isEmpty()) {
                        byte[] dataChunk = sendQueue.poll();
                        NetClient.getInstance().sendTaskData(videoPortUp, dataChunk);
                        if (videoCapturer == null) return;
                    }
                }
                if (sendStopped) return;
                if (sendQueue.isEmpty()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
    };
    // 錄到的音訊送往上傳通道
    AudioEngine.DataListener audioFrameListener = new AudioEngine.DataListener() {
        @Override
        public void onData(byte[] data, int dataLen) {
            if (hungUp) return;
            if (!answered) return;
            if (hungUp) return;

            if (mediaReady) {
                NetClient.getInstance().sendTaskData(audioPortUp, data);
            }
        }
    };

    // 螢幕常亮鎖
    PowerManager.WakeLock wakeLock = null;

    // 控制顯示狀態
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Message codes: 0 finishes the screen, 1 starts media after an answer, 2 sends a
            // status on all four media ports, 3 shows obj as the status text, and 4 opens media
            // sending.
            switch (message.what) {
                case 0: { // 結束畫面
                    finish();
                }
                break;
                case 1: {
                    // The ring always stops, but media starts only if the call was not hung up
                    // during the delay.
                    stopRingtone();
                    if (!hungUp) {
                        statusText.setText("接聽中");
                        answered = true;
                        startMedia();
                    }
                }
                break;
                case 2: {
                    // Sent 500 ms after the media tasks are added; each port receives the same
                    // status message.
                    sendStatusTo(audioPortDl);
                    sendStatusTo(audioPortUp);
                    sendStatusTo(videoPortDl);
                    sendStatusTo(videoPortUp);
                }
                break;
                case 3: {
                    String s = (String) message.obj;
                    statusText.setText(s);
                }
                break;
                case 4: {
                    mediaReady = true;
                }
                break;
            }
        }
    };

    /**
     * Reads the call parameters from the intent. A caller then builds its own identity (phones,
     * ids, serial), while a callee turns the received phone bytes back into strings; the views,
     * audio engine, camera and listeners are set up last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sbir1_friend_communication);

        node = (GuardedConnection.SessionData) (getIntent().getSerializableExtra("NODE"));
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        AppDatabase.Trigger friend = (AppDatabase.Trigger) (getIntent().getSerializableExtra("FRIEND_OBJ"));
        isCaller = getIntent().getBooleanExtra("IS_CALLER", true);
        serverNo = getIntent().getByteExtra("SERVER_NO", (byte) 0);
        // 呼叫者
        callerRootPhone = getIntent().getStringExtra("CALLER_ROOT_PHONE");
        callerTargetPhone = getIntent().getStringExtra("CALLER_TARGET_PHONE");
        fromPhone = getIntent().getByteArrayExtra("CALLEE_FROM_PHONE");
        fromId = getIntent().getLongExtra("CALLEE_FROM_ID", 0);
        toPhone = getIntent().getByteArrayExtra("CALLEE_TO_PHONE");
        toId = getIntent().getLongExtra("CALLEE_TO_ID", 0);
        serial = getIntent().getLongExtra("CALLEE_SERIAL", 0);
        calleeAddr = getIntent().getStringExtra("CALLEE_ADDR");
        // Ports travel as shorts; an absent extra gives 0, which the callee's connect handler
        // treats as having no ports yet.
        audioPortDl = getIntent().getShortExtra("CALLEE_AUDIO_PORT_DL", (short) 0) & 0xFFFF;
        audioPortUp = getIntent().getShortExtra("CALLEE_AUDIO_PORT_UP", (short) 0) & 0xFFFF;
        videoPortDl = getIntent().getShortExtra("CALLEE_VIDEO_PORT_DL", (short) 0) & 0xFFFF;
        videoPortUp = getIntent().getShortExtra("CALLEE_VIDEO_PORT_UP", (short) 0) & 0xFFFF;
        isUdp = getIntent().getBooleanExtra("CALLEE_IS_UDP", false);
        // Receive_Foreground gets a DeviceRecord with sequence and macAddress set to 1; it is
        // registered in onResume and unregistered in onPause.
        DeviceRecord foregroundDevice = new DeviceRecord((short) 0);
        foregroundDevice.sequence = 1;
        foregroundDevice.macAddress = 1;
        foreground = new Receive_Foreground(this, foregroundDevice);

        account = new SettingsStore(getApplicationContext());
        reassembler = new PacketParser();
        // An empty or absent caller phone falls back to the account's number, and an empty target
        // falls back to the device's name2 when a device was passed.
        if (callerRootPhone == null || callerRootPhone.equals("")) {
            callerRootPhone = account.getUserPhoneNumber();
        }
        if (callerTargetPhone == null || callerTargetPhone.equals("")) {
            if (device != null) {
                callerTargetPhone = device.name2;
            }
        }
        // All call flags start cleared, so every connection begins unanswered and live.
        resumed = false;
        mediaReady = false;
        answered = false;
        hungUp = false;
        if (isCaller) {
            // copyOf pads or cuts the bytes to exactly 20. A 10-character number gives 10 bytes
            // followed by 10 zero bytes.
            fromPhone = Arrays.copyOf(callerRootPhone.getBytes(), 20);
            if (fromId == 0) {
                fromId = account.getIdentifyId();
            }
            toPhone = Arrays.copyOf(callerTargetPhone.getBytes(), 20);
            if (device != null) {
                toId = device.macAddress;
            } else {
                toId = 0;
            }
            if (serial == 0) {
                serial = System.currentTimeMillis();
            }
        } else {
            // The callee's roles are mirrored: the remote side is fromPhone and the local side is
            // toPhone.
            callerTargetPhone = NetworkUtils.bytesToString(fromPhone);
            callerRootPhone = NetworkUtils.bytesToString(toPhone);
            if (toId == 0) {
                toId = account.getIdentifyId();
            }
        }
        // 抓出相機顯示介面
        selfSurface = (SurfaceView) findViewById(R.id.surfaceviewMediaSelf_user_sbir1_friend_communication);
        mediaLayout = (LinearLayout) findViewById(R.id.llayoutMedia_user_sbir1_friend_communication);
        statusText = (TextView) findViewById(R.id.txtStatus_user_sbir1_friend_communication);
        Button btnPickup = (Button) findViewById(R.id.btnPickup_user_sbir1_friend_communication);
        Button btnHangup = (Button) findViewById(R.id.btnHangup_user_sbir1_friend_communication);
        ImageView btnBack = (ImageView) findViewById(R.id.imgBack_user_sbir1_friend_communication);
        ImageView btnHome = (ImageView) findViewById(R.id.imgHome_user_sbir1_friend_communication);

        // 建立音訊錄音編解碼工作
        audioRecorder = new AudioEngine(getApplicationContext());
        audioRecorder.setEchoMode((byte) 2);
        audioRecorder.setVadSensitivity(5);
        audioRecorder.setUse16Bit(true);
        audioRecorder.setDataListener(audioFrameListener);
        // 建立影像傳送緩衝區
        sendQueue = new ConcurrentLinkedQueue<>();

        // Only a callee gets a usable pickup button; the caller's is hidden and never gets a
        // listener.
        if (isCaller) {
            statusText.setText("準備中");
            btnPickup.setVisibility(View.GONE);
        } else {
            statusText.setText("震鈴中");
        }
        // 設定自己的視訊顯示介面
        SurfaceHolder surfaceHolder = selfSurface.getHolder();
        // The camera does not start here; surfaceCallback starts it once the surface reports a
        // size.
        surfaceHolder.addCallback(surfaceCallback);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // 建立視訊拍照工作
        videoCapturer = new CameraPreview(getApplicationContext());
        videoCapturer.setMinInterval(70L);
        videoCapturer.setTargetWidth(320);
        videoCapturer.setRotation(90);
        videoCapturer.setCallback(videoFrameListener);

        if (!isCaller) {
            btnPickup.setOnClickListener(clickListener);
        }
        btnHangup.setOnClickListener(clickListener);
        btnBack.setClickable(true);
        btnBack.setOnClickListener(clickListener);
        btnHome.setClickable(true);
        btnHome.setOnClickListener(clickListener);
    }

    /**
     * Result -77 is passed up and closes this screen too. Any other result clears resumed so that
     * the next onResume reconnects instead of finishing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -77) {
            setResult(-77);
            finish();
        } else {
            resumed = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    /**
     * Stopping and clearing videoCapturer also ends sendLoop, which returns after its next send
     * when videoCapturer is null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoCapturer != null) {
            videoCapturer.stop();
            videoCapturer = null;
        }
        if (account != null) {
            account.close();
        }
    }

    // 相機自顯示介面狀態監聽
    android.view.SurfaceHolder.Callback surfaceCallback = new android.view.SurfaceHolder.Callback() {

        // 開啟相機預覽並記錄尺寸
        @Override
        public void surfaceChanged(android.view.SurfaceHolder surfaceHolder, int format, int width, int height) {
            // The camera starts only while the call is live, and the frame size is read after
            // start because the camera chooses it there.
            if (hungUp) return;
            AppLogger.logInfo("ActivityUserSBIR1FriendCommunication_JPG", "surfaceChanged fmt=" + format + " size=" + width + "x" + height + " holder=" + surfaceHolder);
            videoCapturer.start(surfaceHolder, width, height);
            surfaceWidth = width;
            surfaceHeight = height;
            frameWidth = videoCapturer.getFrameWidth();
            frameHeight = videoCapturer.getFrameHeight();
        }

        @Override
        public void surfaceCreated(android.view.SurfaceHolder surfaceHolder) {
            AppLogger.logInfo("ActivityUserSBIR1FriendCommunication_JPG", "surfaceCreated holder=" + surfaceHolder);
        }

        @Override
        public void surfaceDestroyed(android.view.SurfaceHolder surfaceHolder) {
            AppLogger.logInfo("ActivityUserSBIR1FriendCommunication_JPG", "surfaceDestroyed holder=" + surfaceHolder);
        }
    };

    // 要傳送出去的視訊訊號
    CameraPreview.FrameCallback videoFrameListener = new CameraPreview.FrameCallback() {

        @Override
        public void onFrame(byte[] bytes, int dataLen, int rotation) {
            // Frames are dropped until the media ports are ready and the call is answered, and
            // after any hang-up.
            if (!mediaReady) return;
            if (!answered) return;
            if (hungUp) return;
            if (bytes == null) return;
            if (dataLen <= 0) return;
            if (sendQueue == null) return;
            // The callback may hand over a larger buffer. For example, 2048 bytes with dataLen
            // 1500 sends only the first 1500.
            if (bytes.length != dataLen) {
                // 將陣列從開頭複製到需要的長度
                bytes = Arrays.copyOf(bytes, dataLen);
            }
            // 實際影像資料放到 header 裡
            Packet2.PacketHeader header = new Packet2.PacketHeader();
            // The frame width and height travel in param2 and param3, next to the image bytes.
            header.senderId = 0x24;
            header.receiverId = 0x24;
            header.checksum = 0;
            header.priority = 0x02;
            header.param2 = videoCapturer.getFrameWidth();
            header.param3 = videoCapturer.getFrameHeight();
            header.payloadLength = dataLen;
            header.payload = bytes;

            // The checksum is computed after payload and payloadLength are set, and toBytes is
            // called last, so the checksum covers the final payload.
            Packet2 packet = new Packet2();
            packet.msgType = 0x02;
            packet.sessionNo = 0x01;
            packet.payload = header.toBytes();
            packet.payloadLength = packet.payload.length;
            packet.computeChecksum();
            bytes = packet.toBytes();
            // Queued rather than sent here; sendLoop performs the network write off the camera
            // callback.
            sendQueue.offer(bytes);
        }
    };

    // 透過各媒體通道發送狀態訊息
    private void sendStatusTo(int port) {
        // Builds a 0x04/0x33 status message with status 1 for the caller or 2 for the callee and
        // sends it over the given media port's task.
        NetMessage n = new NetMessage();
        n.flags = 0x04;
        n.flags2 = 0x33;
        NetMessage.CallStatus r = new NetMessage.CallStatus();
        r.fromPhone = fromPhone;
        r.fromId = fromId;
        r.toPhone = toPhone;
        r.toId = toId;
        r.serial = serial;
        if (isCaller) {
            r.status = (byte) 1;
        } else {
            r.status = (byte) 2;
        }
        n.buffer = r.toBytes();
        n.subtype = 0x41;
        byte[] d = n.toBytes();
        NetClient.getInstance().sendTaskData(port, d);
    }

    // 發送訊息給主機
    private void sendCallState(byte level) {
        // Sends a 0x2D status to the host, where level 0 becomes 1; it uses node and kind when
        // both are set, otherwise kind 2 with serverNo.
        NetMessage n = new NetMessage();
        n.flags = 0x04;
        n.flags2 = 0x2D;
        NetMessage.CallStatus r = new NetMessage.CallStatus();
        r.fromPhone = fromPhone;
        r.fromId = fromId;
        r.toPhone = toPhone;
        r.toId = toId;
        r.serial = serial;
        if (level == 0) {
            r.status = (byte) 1;
        } else {
            r.status = level;
        }
        n.buffer = r.toBytes();
        n.subtype = 0x41;
        byte[] d = n.toBytes();
        if (node != null && kind != 0) {
            NetClient.getInstance().sendData(d, node, kind);
        } else {
            NetClient.getInstance().sendData(d, node, 2, serverNo);
        }
    }

    // 發送訊息給主機
    private void sendHangupState(byte level) {
        // Same as sendCallState but with message type 0x2F, used by the callee; level 0 becomes 4.
        NetMessage n = new NetMessage();
        n.flags = 0x04;
        n.flags2 = 0x2F;
        NetMessage.CallStatus r = new NetMessage.CallStatus();
        r.fromPhone = fromPhone;
        r.fromId = fromId;
        r.toPhone = toPhone;
        r.toId = toId;
        r.serial = serial;
        if (level == 0) {
            r.status = (byte) 4;
        } else {
            r.status = level;
        }
        n.buffer = r.toBytes();
        n.subtype = 0x41;
        byte[] d = n.toBytes();
        if (node != null && kind != 0) {
            NetClient.getInstance().sendData(d, node, kind);
        } else {
            NetClient.getInstance().sendData(d, node, 2, serverNo);
        }
    }

    // 播放振鈴
    private void playRingtone(int rid) {
        // The ring loops until stopRingtone; if start throws IllegalStateException, the player is
        // released and cleared.
        ringPlayer = MediaPlayer.create(this, rid);
        ringPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            ringPlayer.setLooping(true);
            ringPlayer.start();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    /**
     * stop can throw when the player is not in a stoppable state; release still runs and the field
     * is cleared, so a second call does nothing.
     */
    private void stopRingtone() {
        if (ringPlayer != null) {
            try {
                ringPlayer.stop();
            } catch (IllegalStateException ie) {
                ie.printStackTrace();
            }
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    // 關閉媒體通道
    private void closePorts() {
        // Removes all four media tasks and clears both flags, which lets sendMediaPorts register
        // again.
        NetClient client = NetClient.getInstance();
        client.removeTask(audioPortDl);
        client.removeTask(audioPortUp);
        client.removeTask(videoPortDl);
        client.removeTask(videoPortUp);
        mediaReady = false;
        portsRegistered = false;
    }

    // 開始視訊對講
    private void startMedia() {
        // Runs on the UI thread from message 1; a non-null remoteImage makes repeated calls return
        // early, so only one view, audio start and send thread are created.
        if (remoteImage != null) return;
        remoteImage = new ImageView(this);
        remoteImage.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        remoteImage.setLayoutParams(llp);
        mediaLayout.addView(remoteImage);
        audioRecorder.start();
        startSendThread();
    }

    // 建立媒體通道
    private void sendMediaPorts() {
        // Ports are registered at most once per media session, because closePorts clears
        // portsRegistered.
        if (portsRegistered) return;
        // The flag is set before the tasks are added, so a second trigger returns at the check
        // above.
        portsRegistered = true;
        NetClient client = NetClient.getInstance();
        if (isUdp) {
            client.addTask((byte) 3, calleeAddr, audioPortDl);
            client.addTask((byte) 2, calleeAddr, audioPortUp);
            client.addTask((byte) 3, calleeAddr, videoPortDl);
            client.addTask((byte) 2, calleeAddr, videoPortUp);
        } else {
            client.addTask((byte) 0, calleeAddr, audioPortDl);
            client.addTask((byte) 0, calleeAddr, audioPortUp);
            client.addTask((byte) 0, calleeAddr, videoPortDl);
            client.addTask((byte) 0, calleeAddr, videoPortUp);
        }
        // 延遲送出狀態訊息，再開放媒體發送
        messageHandler.sendEmptyMessageDelayed(2, 500);
        messageHandler.sendEmptyMessageDelayed(4, 1000);
    }

    private void startSendThread() {
        // 由獨立的 thread 進行影像發送
        if (sendThread != null && sendThread.isAlive()) return;
        sendThread = null;
        sendStopped = false;
        sendThread = new Thread(sendLoop);
        sendThread.start();
    }

    private void stopSendThread() {
        // Sets sendStopped, then interrupts repeatedly until the thread is no longer alive,
        // blocking the caller until sendLoop returns.
        sendStopped = true;
        if (sendThread != null) {
            for (; ; ) {
                // 直到傳送緒結束為止
                if (sendThread.isAlive()) {
                    sendThread.interrupt();
                } else {
                    break;
                }
            }
        }
        sendThread = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Teardown order: video sending stops, the hang-up status goes out if none was sent, the
        // ring stops, the ports close and hungUp is set, all before the connection is dropped;
        // then the wake lock is released and audio stops.
        stopSendThread();
        if (!hungUp) {
            if (isCaller) {
                sendCallState((byte) 4);
            } else {
                if (answered) {
                    sendHangupState((byte) 4);
                } else {
                    sendHangupState((byte) 3);
                }
            }
        }
        stopRingtone();
        closePorts();
        hungUp = true;
        NetClient.getInstance().disconnect();
        foreground.unregister();
        try {
            setWakeLock(false);
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
        if (audioRecorder != null) {
            audioRecorder.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because onPause ends the call, a later resume finishes with -77 instead of reconnecting.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        foreground.register();
        // The supplied node is used when node and kind are both set; otherwise a new SessionData
        // with kind 0 is used.
        if (node != null && kind != 0) {
            NetClient.getInstance().connect(getApplicationContext(), node, kind, largeDataListener, connectListener);
        } else {
            GuardedConnection.SessionData newNode = new GuardedConnection.SessionData();
            NetClient.getInstance().connect(getApplicationContext(), newNode, 0, largeDataListener, connectListener);
        }
        setWakeLock(true);
    }

    // 保持螢幕常亮
    private void setWakeLock(boolean param) {
        // Each true call acquires a new screen-bright lock and stores it; false releases the
        // stored lock if one exists.
        if (param) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakelockTag");
            wakeLock.acquire();
        } else {
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
