/*
 * Runs one side of a two-party audio and video call screen, either as caller or callee, over the
 * shared NetClient connection opened in onResume. The network listeners read call-status messages
 * (pickup, hang-up, busy) and a peer-info message that supplies four media ports. sendMediaParams
 * registers those ports and then posts MEDIA and READY through the handler, in that order. Pickup,
 * whether from the button or from the peer, starts the decoder view, audio and the send thread.
 * Camera frames are wrapped in packets and queued for that thread, while audio frames go straight
 * out. The volatile flags callConnected, callEnded, mediaReady and portsRegistered gate every
 * path, and onPause tears the whole call down.
 */
package com.box.satrizon.iotshomeplus.sbir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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

import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.Packet2;
import com.box.satrizon.netservice.PacketParser;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.AudioEngine;
import app.util.CameraEncoder2;
import app.util.NativeVideoPlayer;
import app.util.NetworkUtils;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressLint("Wakelock")
public class ActivityUserSBIR1FriendCommunication extends Activity {
    /**
     * Server index passed to sendData when no node and kind were supplied, used together with the
     * fixed kind 2.
     */
    byte serverNo;
    /**
     * Identity of the call as both sides see it. It is copied into every outgoing status record
     * and filled from extras, from the account, or from a subtype-49 message.
     */
    long calleeFromId, calleeToId, calleeSerial;
    byte[] calleeFromPhone, calleeToPhone;
    String calleeAddr;
    /**
     * Session and kind from the intent pick the route: when node is non-null and kind is non-zero,
     * connect and send use them directly; otherwise a default route is used.
     */
    GuardedConnection.SessionData node;
    private int kind;
    DeviceRecord device;
    private Receive_Foreground foregroundReceiver;
    /**
     * Chooses the task types that sendMediaParams registers for the four media ports.
     */
    boolean calleeIsUdp;
    private SettingsStore accountManager;

    private PacketParser packetAssembler;
    private MediaPlayer ringPlayer;
    private AudioEngine audioPlayer;
    /**
     * Ports are kept as unsigned values in 0..65535, masked from signed shorts wherever they are
     * read.
     */
    int calleeAudioPortDl, calleeAudioPortUp, calleeVideoPortDl, calleeVideoPortUp;
    private CameraEncoder2 videoPreview;
    private NativeVideoPlayer videoDecoder;
    private boolean resumed, isCaller;
    private String callerRootPhone, callerTargetPhone;
    private Thread sendThread;
    /**
     * Carries packed video packets from the encoder callback to sendLoop, which drains it on its
     * own thread.
     */
    private volatile ConcurrentLinkedQueue<byte[]> packetQueue;
    private boolean threadStopped;
    SurfaceView selfSurfaceView;
    LinearLayout mediaLayout;
    TextView statusText;
    /**
     * Flags shared between the UI thread, the listener callbacks and the send thread. Outgoing
     * media needs mediaReady and callConnected both true and callEnded false. Once callEnded is
     * set it is never cleared, and it makes almost every later path return early.
     */
    private volatile boolean mediaReady, portsRegistered, callConnected, callEnded;
    PowerManager.WakeLock wakeLock = null;
    private int lastOrientation = -1, previewWidth, previewHeight, videoWidth, videoHeight;
    /**
     * Handler message codes. The handler also uses code 0 to finish the activity, and it matches
     * STOP as the literal 3.
     */
    private static final int PICKUP = 1, MEDIA = 2, STOP = 3, READY = 4;

    NetClient.RecvListener dataListener=new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String c, int portNo, byte[] img) {
            // Media that arrives after the call has ended is dropped.
            if(callEnded)
                return;
            // ignore 262-byte packets with the 0x24 0x04 0x34 header
            if (img.length == 262 && img[0] == 0x24 && img[1] == 0x04 && img[2] == 0x34)
                return;
            if(portNo==calleeVideoPortDl){
                if(!callConnected || callEnded)
                    return;
                // The decoder is started lazily at 320x240 by the first video chunk, and that
                // chunk is not fed, so decoding begins with the next chunk.
                if(videoDecoder.isReady()){
                    // The parser buffers partial data, and the loop drains every complete packet
                    // now available. Each packet's payload holds a PacketHeader whose payload is
                    // one encoded frame, the reverse of the wrapping done in videoFrameListener.
                    packetAssembler.feed(img,img.length);
                    for(;;){
                        Packet2 packet=packetAssembler.nextPacket();
                        if(packet==null)
                            return;
                        final Packet2.PacketHeader packetHeader = new Packet2.PacketHeader();
                        packetHeader.parse(packet.payload);
                        videoDecoder.feedFrame(packetHeader.payload, packetHeader.payloadLength);
                    }
                }else{
                    if(videoDecoder.init(320,240)){
                        AppLogger.logInfo("ActivityUserSBIR1FriendCommunication", "DecoderFF Init OK! size:"+320+"x"+240);
                    }else{
                        AppLogger.logInfo("ActivityUserSBIR1FriendCommunication", "DecoderFF Init Fail! size:"+320+"x"+240);
                    }
                }
            }else if(portNo==calleeAudioPortDl){
                if(!callConnected || callEnded)
                    return;
                // Audio playback starts on the first downlink audio chunk if startMedia has not
                // already started it.
                if(!audioPlayer.isRunning()) {
                    audioPlayer.start();
                }
                audioPlayer.enqueueData(img, img.length);
            }
        }

        @Override
        public void onRecv(byte[] c, GuardedConnection.SessionData addr, int plen, int portNo) {
            // Only messages whose second byte is 0x04 are processed, and the third byte picks the
            // handling. 45 and 47 are the subtype values written by sendCallStatus and
            // sendHangupState, and 49 is the peer-info message.
            if(c[1]!=0x04)
                return;
            if(c[2]==45||c[2]==47){
                NetMessage pk=new NetMessage(c);
                byte level;
                if(c[2]==46||c[2]==48){
                    NetMessage.LargeRecord largeRecord=new NetMessage.LargeRecord();
                    largeRecord.fromBytes(pk.buffer);
                    NetMessage.CallStatus compactRecord=new NetMessage.CallStatus();
                    compactRecord.parseAt(largeRecord.payload,0);
                    level = compactRecord.status;
                }else{
                    NetMessage.CallStatus compactRecord=new NetMessage.CallStatus();
                    compactRecord.parse(pk.buffer);
                    level = compactRecord.status;
                }
                // Status 2 means the peer answered; it is acted on only once and moves the UI to
                // PICKUP. Statuses 3 and 4 (hang-up) and 5 (busy) each show their text through
                // STOP, set callEnded so repeats are ignored, and finish after 1200 ms.
                if(level==2){
                    if(callConnected)
                        return;
                    callConnected = true;
                    handler.sendEmptyMessage(PICKUP);
                }else if(level==3){
                    if(callEnded)
                        return;
                    Message msg=new Message();
                    msg.obj="電話掛斷";
                    msg.what=STOP;
                    handler.sendMessage(msg);
                    callEnded = true;
                    handler.sendEmptyMessageDelayed(0, 1200);
                }else if(level==4){
                    if(callEnded)
                        return;
                    Message msg=new Message();
                    msg.obj="電話掛斷";
                    msg.what=STOP;
                    handler.sendMessage(msg);
                    callEnded = true;
                    handler.sendEmptyMessageDelayed(0, 1200);
                }else if(level==5){
                    if(callEnded)
                        return;
                    Message msg=new Message();
                    msg.obj="對方忙線中";
                    msg.what=STOP;
                    handler.sendMessage(msg);
                    callEnded = true;
                    handler.sendEmptyMessageDelayed(0, 1200);
                }
            }else if(c[2]==46){
                AppLogger.logInfo("ActivityUserSBIR1FriendCommunication", "UA_CALLTOBACK");
            }else if(c[2]==48){
                AppLogger.logInfo("ActivityUserSBIR1FriendCommunication", "UA_RESPONSECALLTOBACK");
            }else if(c[2]==49){
                // Subtype 49 carries the peer's phone numbers, ids, serial, address, transport
                // flag and four media ports. Once the ports are registered, repeats are ignored, so
                // the port tasks are not added twice.
                if(portsRegistered)
                    return;
                NetMessage pk=new NetMessage(c);
                NetMessage.CallPeerInfo record=new NetMessage.CallPeerInfo();
                record.parse(pk.buffer);

                calleeFromPhone=record.fromPhone;
                calleeFromId=record.fromId;
                calleeToPhone=record.toPhone;
                calleeSerial=record.serial;
                calleeAddr=NetworkUtils.bytesToString(record.address);
                // Masking turns a negative short into its unsigned port. For example, -25536
                // becomes 40000.
                calleeAudioPortDl = record.audioPortDown & 0xFFFF;
                calleeAudioPortUp = record.audioPortUp & 0xFFFF;
                calleeVideoPortDl = record.videoPortDown & 0xFFFF;
                calleeVideoPortUp = record.videoPortUp & 0xFFFF;
                if(record.udp==1)
                    calleeIsUdp=true;
                else
                    calleeIsUdp=false;

                // Registers the media ports as soon as the peer's details arrive. portsRegistered
                // stops a later call from onConnectComplete from adding them twice.
                sendMediaParams();
            }
        }
    };
    NetClient.ConnectListener connectListener=new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData addr, int plen) {
            // The caller announces the call with status 1 and rings. The callee rings and
            // registers the media ports now only if they came in the intent; otherwise it waits
            // for a subtype-49 message.
            if(isCaller){
                sendCallStatus((byte)1);
                playRing(R.raw.sbir_bell);
            }else{
                playRing(R.raw.sbir_bell);
                if(calleeAudioPortDl>0){
                    sendMediaParams();
                }
            }
        }

        @Override
        public void onLargeDataFail(String a, int i) {

        }

        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData addr, int portNo) {
        }
    };
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                // Answering marks the call connected first, so a later status-2 message from the
                // peer does not trigger a second pickup. It sends status 2 on the hang-up channel
                // and starts media 100 ms later through PICKUP.
                case R.id.btnPickup_user_sbir1_friend_communication:
                    if(callConnected)
                        return;
                    if(callEnded)
                        return;
                    callConnected = true;
                    v.setEnabled(false);
                    sendHangupState((byte) 2);
                    handler.sendEmptyMessageDelayed(PICKUP,100);
                    break;
                case R.id.btnHangup_user_sbir1_friend_communication:
                    if(callEnded)
                        return;
                    // The caller cancels with status 4. The callee sends 4 after answering and 3
                    // when declining before it answered, the same choice onPause makes.
                    if(isCaller){
                        sendCallStatus((byte)4);
                    }else{
                        if(callConnected)
                            sendHangupState((byte)4);
                        else
                            sendHangupState((byte)3);
                    }
                    // Setting callEnded here stops the outgoing media paths at once, and the
                    // activity finishes 1200 ms later.
                    callEnded=true;
                    statusText.setText("電話掛斷中");
                    handler.sendEmptyMessageDelayed(0, 1200);
                    break;
                case R.id.imgBack_user_sbir1_friend_communication:
                case R.id.imgHome_user_sbir1_friend_communication:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };
    SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if(callEnded)
                return;
            AppLogger.logInfo("ActivityUserSBIR1FriendCommunication", "surfaceChanged fmt=" + format + " size=" + width + "x" + height + " holder=" + holder);
            // The encoder is restarted on every surface change with the new size. Its own output
            // size is read back afterwards because it can differ from the surface size.
            videoPreview.start(holder, width, height);
            previewWidth = width;
            previewHeight = height;
            videoWidth = videoPreview.getWidth();
            videoHeight = videoPreview.getHeight();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            AppLogger.logInfo("ActivityUserSBIR1FriendCommunication", "surfaceCreated holder=" + holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            AppLogger.logInfo("ActivityUserSBIR1FriendCommunication", "surfaceDestroyed holder=" + holder);
        }
    };
    CameraEncoder2.FrameListener videoFrameListener = new CameraEncoder2.FrameListener() {
        @Override
        public void onEncodedData(byte[] data, int length, int flags) {
            // Frames are sent only once READY has been handled, the call is connected and it has
            // not ended. Frames from earlier are discarded, not buffered.
            if( mediaReady &&  callConnected && !callEnded ) {
                if( data != null && length > 0 )  {
                    if( packetQueue == null )
                        return;
                    // The encoder may hand over a buffer larger than the frame. For example, with
                    // a 4096-byte array and a length of 1500, only a 1500-byte copy is packed.
                    byte[] frameData = data.length == length ? data : Arrays.copyOf(data, length);

                    // The frame is wrapped twice: in a PacketHeader with fixed ids, then in a
                    // Packet2 of type 2 with session 1. The receiving side unwraps the same two
                    // layers in onLargeDataRecv.
                    final Packet2.PacketHeader ph = new Packet2.PacketHeader();
                    ph.senderId = 36L;
                    ph.receiverId = 36L;
                    ph.checksum = 0;
                    ph.priority = (byte)0;
                    ph.payloadLength = length;
                    ph.payload = frameData;

                    Packet2 pk=new Packet2();
                    pk.msgType=(byte)2;
                    pk.sessionNo=1;
                    pk.payload=ph.toBytes();
                    pk.payloadLength=pk.payload.length;

                    // compute checksum
                    pk.computeChecksum();

                    byte[] pktBuffer = pk.toBytes();
                    // The packet is only queued here; sendLoop sends it on the uplink video port.
                    packetQueue.offer(pktBuffer);
                }
            }
        }
    };
    AudioEngine.DataListener audioFrameListener = new AudioEngine.DataListener() {
        @Override
        public void onData(final byte[] data, int length) {
            if( mediaReady &&  callConnected && !callEnded ) {
                // Audio is sent straight to the uplink audio port from the callback, without the
                // queue used for video.
                NetClient.getInstance().sendTaskData(calleeAudioPortUp, data);
            }
        }
    };
    Runnable sendLoop = new Runnable() {
        public void run() {
            // Sends one queued packet per pass and sleeps 20 ms only when the queue is empty. It
            // exits when interrupted, when stopped, when the call has ended, or once videoPreview
            // has been cleared by onPause or onDestroy.
            for (;;) {
                if (Thread.interrupted() || threadStopped || callEnded)
                    return;

                if( packetQueue != null && !packetQueue.isEmpty()) {
                    final byte[] packet = packetQueue.poll();
                    NetClient.getInstance().sendTaskData(calleeVideoPortUp, packet);
                    if( videoPreview == null )
                        return;
                }
                if( threadStopped )
                    return;

                if( packetQueue.isEmpty()) {
                    try {
                        Thread.sleep(20);
                    } catch( InterruptedException e) {
                    }
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler=new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 0 is posted with a 1200 ms delay after every hang-up path, so the hang-up
                // text stays visible before the screen closes.
                case 0:
                    finish();
                    break;
                case PICKUP:
                    // The ring stops even if the call ended in the meantime, but media starts only
                    // for a live call.
                    stopRing();
                    if(callEnded)
                        break;
                    statusText.setText("接聽中");
                    callConnected = true;
                    startMedia();
                    break;
                case MEDIA:
                    // Sends a status record to each of the four registered port tasks. It is
                    // posted 500 ms after registration, ahead of READY.
                    sendStatusTo(calleeAudioPortDl);
                    sendStatusTo(calleeAudioPortUp);
                    sendStatusTo(calleeVideoPortDl);
                    sendStatusTo(calleeVideoPortUp);
                    break;
                case READY:
                    // Setting mediaReady opens the outgoing audio and video paths.
                    mediaReady = true;
                    break;
                case 3:
                    String str=(String)msg.obj;
                    statusText.setText(str);
                    break;
            }
        }
    };

    public ActivityUserSBIR1FriendCommunication() {
        // render status listener that is never registered
        new FFGLRender.OnRenderStatusListener() {
            @Override
            public void onCaptureFinish(Bitmap bitmap) {
            }

            @Override
            public void onExceptionFinish(int code) {
            }

            @Override
            public void onStart() {
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result -77 is passed up the activity chain and closes this screen. Any other result
        // clears resumed, so the following onResume reconnects instead of finishing.
        if(resultCode==-77){
            setResult(-77);
            finish();
        }else
            resumed = false;
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the orientation is recorded; no layout or encoder change is made here.
        if( this.lastOrientation != newConfig.orientation ) {
            this.lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sbir1_friend_communication);

        Intent intent=getIntent();
        node=(GuardedConnection.SessionData)intent.getSerializableExtra("NODE");
        kind =intent.getIntExtra("KIND", 0);
        device=(DeviceRecord)intent.getSerializableExtra("DEVICE");
        AppDatabase.Trigger speedDial =(AppDatabase.Trigger)intent.getSerializableExtra("FRIEND_OBJ");
        // The role defaults to caller when the extra is absent.
        isCaller=intent.getBooleanExtra("IS_CALLER", true);
        serverNo=intent.getByteExtra("SERVER_NO", (byte) 0);
        callerRootPhone=intent.getStringExtra("CALLER_ROOT_PHONE");
        callerTargetPhone=intent.getStringExtra("CALLER_TARGET_PHONE");
        calleeFromPhone=intent.getByteArrayExtra("CALLEE_FROM_PHONE");
        calleeFromId=intent.getLongExtra("CALLEE_FROM_ID", 0);
        calleeToPhone=intent.getByteArrayExtra("CALLEE_TO_PHONE");
        calleeToId=intent.getLongExtra("CALLEE_TO_ID", 0);
        calleeSerial=intent.getLongExtra("CALLEE_SERIAL", 0);
        calleeAddr=intent.getStringExtra("CALLEE_ADDR");
        calleeAudioPortDl=intent.getShortExtra("CALLEE_AUDIO_PORT_DL", (short)0) & 0xFFFF;
        calleeAudioPortUp=intent.getShortExtra("CALLEE_AUDIO_PORT_UP", (short)0) & 0xFFFF;
        calleeVideoPortDl=intent.getShortExtra("CALLEE_VIDEO_PORT_DL", (short)0) & 0xFFFF;
        calleeVideoPortUp=intent.getShortExtra("CALLEE_VIDEO_PORT_UP", (short)0) & 0xFFFF;
        calleeIsUdp=intent.getBooleanExtra("CALLEE_IS_UDP", false);

        // A fixed placeholder device record is built here for the foreground receiver.
        final DeviceRecord foregroundDevice = new DeviceRecord((short) 0);
        foregroundDevice.sequence = 1;
        foregroundDevice.macAddress = 1;
        foregroundReceiver = new Receive_Foreground(this, foregroundDevice);

        accountManager=new SettingsStore(getApplicationContext());
        packetAssembler = new PacketParser();

        // Blank phone numbers fall back to the account's own number and to the device record's
        // name2.
        if(callerRootPhone==null||callerRootPhone.equals(""))
            callerRootPhone=accountManager.getUserPhoneNumber();
        if(callerTargetPhone==null||callerTargetPhone.equals("")){
            if(device!=null){
                callerTargetPhone=device.name2;
            }
        }

        resumed = false;
        mediaReady = false;
        callConnected = false;
        callEnded = false;
        if(isCaller){
            // Arrays.copyOf pads with zero bytes or truncates to a fixed 20-byte field. For
            // example, "12345" becomes 5 digit bytes followed by 15 zeros.
            calleeFromPhone= Arrays.copyOf(callerRootPhone.getBytes(), 20);
            if(calleeFromId==0){
                calleeFromId=accountManager.getIdentifyId();
            }
            calleeToPhone=Arrays.copyOf(callerTargetPhone.getBytes(), 20);
            if(device!=null){
                calleeToId=device.macAddress;
            }else{
                calleeToId=0;
            }
            // A zero serial is replaced by the current time in milliseconds, so a new outgoing
            // call gets a fresh serial.
            if(calleeSerial==0){
                calleeSerial=System.currentTimeMillis();
            }
        }else{
            // On the callee side the peer is the "from" party, so the two phone strings are filled
            // the other way round from the caller case.
            callerTargetPhone= NetworkUtils.bytesToString(calleeFromPhone);
            callerRootPhone= NetworkUtils.bytesToString(calleeToPhone);
            if(calleeToId==0){
                calleeToId=accountManager.getIdentifyId();
            }
        }

        selfSurfaceView = (SurfaceView) this.findViewById(R.id.surfaceviewMediaSelf_user_sbir1_friend_communication);
        mediaLayout = (LinearLayout) this.findViewById(R.id.llayoutMedia_user_sbir1_friend_communication);
        statusText = (TextView) this.findViewById(R.id.txtStatus_user_sbir1_friend_communication);
        Button pickupButton = (Button) this.findViewById(R.id.btnPickup_user_sbir1_friend_communication);
        Button hangupButton = (Button) this.findViewById(R.id.btnHangup_user_sbir1_friend_communication);
        ImageView imgBack = (ImageView) this.findViewById(R.id.imgBack_user_sbir1_friend_communication);
        ImageView imgHome = (ImageView) this.findViewById(R.id.imgHome_user_sbir1_friend_communication);

        //Audio----------------------
        audioPlayer = new AudioEngine(getApplicationContext());
        // The audio engine is configured here; its data listener sends uplink audio only after
        // READY.
        audioPlayer.setEchoMode((byte) 2);
        audioPlayer.setVadSensitivity(5);
        audioPlayer.setUse16Bit(true);
        audioPlayer.setDataListener(audioFrameListener);

        packetQueue = new ConcurrentLinkedQueue<>();

        //介面控制
        if(isCaller){
            statusText.setText("準備中");
            // A caller cannot answer its own call: the pickup button is hidden and, below, gets no
            // listener.
            pickupButton.setVisibility(View.GONE);
        }else{
            statusText.setText("震鈴中");
        }

        SurfaceHolder sh=selfSurfaceView.getHolder();
        sh.addCallback(surfaceCallback);
        // Push-buffer type is set on the holder the camera encoder will draw into.
        sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // create camera encoder
        videoPreview = new CameraEncoder2(getApplicationContext());
        // The encoder is started from surfaceChanged; here it only gets its target width, rotation
        // and frame listener.
        videoPreview.setTargetWidth(320);
        videoPreview.setRotation(90);
        videoPreview.setFrameListener(videoFrameListener);

        // create video player
        videoDecoder = new NativeVideoPlayer();

        if(!isCaller){
            pickupButton.setOnClickListener(clickListener);
        }
        hangupButton.setOnClickListener(clickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgHome.setClickable(true);
        imgHome.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The encoder is stopped here too, for the case where onPause has not already cleared it.
        if( videoPreview != null ) {
            videoPreview.stop();
            videoPreview = null;
        }
        if (accountManager!=null)
            accountManager.close();
    }

    @Override
    public void onPause(){
        super.onPause();
        // The send thread is stopped first, so no video is sent on ports that are being removed
        // below.
        stopSendThread();
        // Leaving the screen mid-call tells the peer, with the same status choice as the hang-up
        // button.
        if(!callEnded){
            if(isCaller)
                sendCallStatus((byte)4);
            else{
                if(callConnected)
                    sendHangupState((byte)4);
                else
                    sendHangupState((byte)3);
            }
        }
        stopRing();
        // Marking the call ended after the ports are closed makes any late callbacks drop their
        // data.
        closePorts();
        callEnded = true;
        NetClient.getInstance().disconnect();
        foregroundReceiver.stop();
        // Wake-lock release can throw RuntimeException, and it is caught so the remaining teardown
        // still runs.
        try {
            setWakeLock(false);
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
        if (videoDecoder != null)
            videoDecoder.detachView();
        if( videoPreview != null ) {
            videoPreview.stop();
            videoPreview = null;
        }
        if( audioPlayer != null ) {
            audioPlayer.stop();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        GuardedConnection.SessionData addr;
        // onPause has already torn the call down, so a second resume without an activity result in
        // between closes the screen with -77 instead of reconnecting.
        if(resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        foregroundReceiver.start();
        // Connects through the given node and kind, or otherwise through a default session with
        // kind 0. The listeners then drive the call.
        if(node!=null&&kind!=0){
            NetClient.getInstance().connect(getApplicationContext(),node,kind,dataListener,connectListener);
        }else{
            addr = new GuardedConnection.SessionData();
            NetClient.getInstance().connect(getApplicationContext(),addr,0,dataListener,connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new wake lock is acquired on every start and released in onPause.
        setWakeLock(true);
    }

    private void setWakeLock(boolean lock) {
        if (lock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // The screen is kept bright during the call, and ON_AFTER_RELEASE keeps it on briefly
            // after release.
            wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "MyWakelockTag");
            wakeLock.acquire();
        } else if (wakeLock != null)
            wakeLock.release();
    }

    /**
     * Runs on the UI thread from PICKUP. It adds the decoder's view to the media layout, then
     * starts audio and the video send thread.
     */
    private void startMedia() {
        if (videoDecoder == null)
            return;
        View videoView = videoDecoder.createView(this);
        mediaLayout.addView(videoView);
        audioPlayer.start();
        startSendThread();
    }

    /**
     * Clearing portsRegistered after removing the tasks lets sendMediaParams register the ports
     * again.
     */
    private void closePorts() {
        NetClient mainServer = NetClient.getInstance();
        mainServer.removeTask(this.calleeAudioPortDl);
        mainServer.removeTask(this.calleeAudioPortUp);
        mainServer.removeTask(this.calleeVideoPortDl);
        mainServer.removeTask(this.calleeVideoPortUp);

        mediaReady = false;
        portsRegistered = false;
    }

    /**
     * Runs at most once until closePorts clears the flag. With UDP the downlink ports get task
     * type 3 and the uplink ports type 2; otherwise all four ports use type 0. MEDIA is posted at
     * 500 ms and READY at 1000 ms, so the status records reach every port before outgoing media is
     * allowed.
     */
    private void sendMediaParams() {
        if (portsRegistered)
            return;
        portsRegistered = true;
        NetClient mainServer = NetClient.getInstance();
        if (calleeIsUdp) {
            mainServer.addTask((byte) 3, calleeAddr, calleeAudioPortDl);
            mainServer.addTask((byte) 2, calleeAddr, calleeAudioPortUp);
            mainServer.addTask((byte) 3, calleeAddr, calleeVideoPortDl);
            mainServer.addTask((byte) 2, calleeAddr, calleeVideoPortUp);
        } else {
            mainServer.addTask((byte) 0, calleeAddr, calleeAudioPortDl);
            mainServer.addTask((byte) 0, calleeAddr, calleeAudioPortUp);
            mainServer.addTask((byte) 0, calleeAddr, calleeVideoPortDl);
            mainServer.addTask((byte) 0, calleeAddr, calleeVideoPortUp);
        }
        handler.sendEmptyMessageDelayed(MEDIA, 500);
        handler.sendEmptyMessageDelayed(READY, 1000);
    }
    /**
     * Loops the given sound on the music stream until stopRing. If starting fails, the player is
     * released and cleared.
     */
    private void playRing(int id) {
        ringPlayer = MediaPlayer.create(ActivityUserSBIR1FriendCommunication.this, id);
        ringPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            ringPlayer.setLooping(true);
            ringPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            ringPlayer.release();
            ringPlayer = null;
        }
    }
    /**
     * The player is released even when stop throws, and the field is cleared so repeat calls do
     * nothing.
     */
    private void stopRing() {
        if (ringPlayer != null) {
            try {
                ringPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    /**
     * Does nothing while a send thread is alive. Otherwise it clears threadStopped, which would
     * still be set by a previous stop, and starts a fresh thread.
     */
    private void startSendThread() {
        if (sendThread != null && sendThread.isAlive()) {
        } else {
            sendThread = null;
            threadStopped = false;
            sendThread = new Thread(sendLoop);
            sendThread.start();
        }
    }
    /**
     * The flag makes sendLoop exit at its next check. The loop keeps interrupting until the thread
     * has ended, so the caller waits for the send thread to finish.
     */
    private void stopSendThread() {
        threadStopped = true;
        if (sendThread != null) {
            while (sendThread.isAlive()) {
                sendThread.interrupt();
            }
        }
        sendThread = null;
    }
    /**
     * Sends a subtype-45 record carrying the call identity and status over the main connection;
     * status 0 is sent as 1. It routes through node and kind when both are set, and otherwise
     * through kind 2 with serverNo.
     */
    private void sendCallStatus(byte status){
        NetMessage pk=new NetMessage();
        pk.flags=(byte)4;
        pk.subtype=45;
        NetMessage.CallStatus record=new NetMessage.CallStatus();
        record.fromPhone=calleeFromPhone;
        record.fromId=(calleeFromId);
        record.toPhone=calleeToPhone;
        record.toId=calleeToId;
        record.serial=(calleeSerial);
        if(status==0)
            status=1;
        record.status=status;
        pk.buffer=record.toBytes();
        pk.flags2=(byte)65;
        byte[] data=pk.toBytes();

        NetClient mainServer=NetClient.getInstance();
        if(node!=null&&kind!=0)
            mainServer.sendData(data, node, kind);
        else
            mainServer.sendData(data, node, 2, serverNo);
    }
    /**
     * Builds a subtype-51 record with status 1 from the caller or 2 from the callee, and sends it
     * on one media port task instead of the main connection.
     */
    private void sendStatusTo(int portNo){
        NetMessage pk=new NetMessage();
        pk.flags=(byte)4;
        pk.subtype=51;
        NetMessage.CallStatus record=new NetMessage.CallStatus();
        record.fromPhone=calleeFromPhone;
        record.fromId=(calleeFromId);
        record.toPhone=calleeToPhone;
        record.toId=calleeToId;
        record.serial=(calleeSerial);
        if(isCaller)
            record.status=1;
        else
            record.status=2;
        pk.buffer=record.toBytes();
        pk.flags2=(byte)65;
        byte[] data=pk.toBytes();

        NetClient mainServer=NetClient.getInstance();
        mainServer.sendTaskData(portNo, data);
    }
    /**
     * Sends a subtype-47 record, used by the callee to answer (2), decline (3) or hang up (4);
     * status 0 is sent as 4. It is routed the same way as sendCallStatus.
     */
    private void sendHangupState(byte status){
        NetMessage pk=new NetMessage();
        pk.flags=(byte)4;
        pk.subtype=47;
        NetMessage.CallStatus record=new NetMessage.CallStatus();
        record.fromPhone=calleeFromPhone;
        record.fromId=(calleeFromId);
        record.toPhone=calleeToPhone;
        record.toId=calleeToId;
        record.serial=calleeSerial;
        if(status==0)
            status=4;
        record.status=status;
        pk.buffer=record.toBytes();
        pk.flags2=(byte)65;
        byte[] data=pk.toBytes();

        NetClient mainServer=NetClient.getInstance();
        if(node!=null&&kind!=0)
            mainServer.sendData(data,node,kind);
        else
            mainServer.sendData(data, node, 2, serverNo);
    }
}
