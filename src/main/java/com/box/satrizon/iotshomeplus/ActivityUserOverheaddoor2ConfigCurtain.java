/*
 * Shows a control screen for one device, with Up, Pause and Down commands sent through the
 * NetClient singleton, and an optional camera video pane that is fed one of three ways: a HiCamera
 * live session, a direct RTSP player, or an RTSP player pointed at a local TcpBridge that relays
 * the stream through large-data task 51501. onResume sends status requests and connects with
 * recvListener and connectListener; onConnectComplete refreshes the device from the session lists
 * and then starts whichever video path applies. recvListener drops packets that do not match the
 * savedDevice snapshot, updates device and the name label, and in relay mode drives the stream
 * handshake. Three worker threads (touch, phase, back) share volatile phase, phaseTicks and
 * touchTicks plus the stopFlag and terminated flags, and reach the UI only through uiHandler
 * message codes. In relay mode a back press while streaming moves phaseRunnable into its stop
 * phases, which send stop packets and finish with RESULT_OK.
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
 * Fields here are written by the UI thread, the NetClient callbacks and three worker threads, so
 * several flags are read across threads between lifecycle calls.
 */
@SuppressLint("Wakelock")
public class ActivityUserOverheaddoor2ConfigCurtain extends Activity {
    /**
     * The live device record; packets and the setting screen update it, and it is returned to the
     * caller as the "DEVICE" extra.
     */
    DeviceRecord device;
    /**
     * Session that every send goes through; onConnectComplete replaces it with the session
     * NetClient reports.
     */
    GuardedConnection.SessionData node;
    /**
     * Session kind: 0 turns off all networking (sendControl, requestStatus and the
     * onPause/onResume network steps return early), while 1, 2 and 3 pick which node field sets
     * boxMode and which node list refreshes the device.
     */
    private int kind;
    private DialogManager dialogManager;
    /**
     * Identity and content snapshot used to filter and compare incoming packets; it is re-copied
     * after every change to device.
     */
    DeviceRecord savedDevice;
    private SettingsStore settingsStore;
    private Receive_Foreground receiveForeground;

    /**
     * Camera paired with this device; when null, none of the RTSP or relay video paths start.
     */
    DeviceRecord cameraDevice;
    /**
     * Set when the setting screen returns a new record, so the next onConnectComplete keeps that
     * record instead of overwriting it from the node lists; cleared there.
     */
    private boolean suppressConnect;
    /**
     * Guards against a second onResume without an onActivityResult in between, which finishes the
     * screen with -77.
     */
    private boolean resumedOnce;

    /**
     * Header port values a record packet must carry before recvListener applies it to the device.
     */
    public static final short[] SUPPORTED_CMDS = {314};
    /**
     * Holds either the GL render view or the HiCamera monitor view; each start clears it first.
     */
    LinearLayout videoLayout;

    ImageView upButton, pauseButton, downButton;
    TextView nameText;
    /**
     * Shown for a short window after a tap on the video area, controlled by touchThread through
     * uiHandler messages 0 and 1.
     */
    ImageView addVideoButton;

    LinearLayout toolsLayout;
    ImageView soundButton, talkButton;
    ImageView addVButton;

    ImageView upLandButton, pauseLandButton, downLandButton;
    RelativeLayout titleLayout;
    LinearLayout ctrlLandLayout;
    LinearLayout intraToolLayout;
    LinearLayout bottomToolLayout;

    RelativeLayout videoTopLayout;

    /**
     * Non-null while a reconnect helper exists; onConnectFail adds 10000 to the error code when it
     * sees one, and onConnectComplete clears it.
     */
    private ConnectWaiter connectWaiter;
    /**
     * Set after a large-data failure; afterwards a stream grant goes straight to the stop phase
     * and phase 6 shows the failure alert instead of finishing.
     */
    private boolean suppressLargeRetry;
    private TcpBridge tcpBridge;
    private FFGLRender renderer;
    private FFRTSP rtspPlayer;

    /**
     * A value of 1 keeps the setup button visible and allows the add-camera screen.
     */
    private byte boxMode;
    /**
     * A value of 2 makes onResume pass an extra argument 1 to NetClient.connect.
     */
    private int forceMode;

    /**
     * When true, video comes from a HiCamera session built from the HICAM_* extras instead of
     * RTSP.
     */
    private boolean hicamMode;
    private HiCamera hiCamera;
    private ViewGLMonitorExt monitorView;
    private String hicamUid, hicamUser, hicamPassword;
    private boolean viewAdded;
    private boolean liveShowing;
    private boolean sessionReady;
    private boolean speakerOn;
    private boolean talking;
    /**
     * Counts 65 ms sleeps in touchRunnable; each new touch resets it, which extends the window in
     * which the add-video button stays visible.
     */
    private volatile int touchTicks;

    /**
     * State of phaseRunnable: 1 starts, 2 and 3 request the stream, 0 waits while streaming, 4
     * tears down, 5 sends stop packets, 6 finishes.
     */
    private volatile int phase;
    private volatile int phaseTicks;
    /**
     * Set by a back press in relay streaming or by the stop alert; phase 0 turns it into phase 4.
     */
    private boolean stopRequested;
    /**
     * True after a kind 6 stream reply and false after kind 7; onBackPressed uses it to decide
     * whether to delay the exit.
     */
    private boolean streaming;
    private boolean pendingReset;
    /**
     * Shared exit flag checked by the touch, phase and back loops; interrupting a thread alone is
     * not enough because the sleeps swallow InterruptedException.
     */
    private boolean stopFlag;
    /**
     * Set only by phase 6, so onPause does not send a second stop packet after the phase thread
     * already sent one.
     */
    private boolean finishedNormally;
    /**
     * Starts at -1, so the first orientation reported to onConfigurationChanged always triggers a
     * relayout.
     */
    private int lastOrientation = -1;

    /**
     * 0 starts RTSP straight at the camera; any other value relays through task 51501, with 1 and
     * 2 differing in how the task id and request body are built.
     */
    private int connectMode;
    private Thread touchThread;
    private Thread phaseThread;
    private Thread backThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_user_overheaddoor2_config_curtain);

        // All launch parameters come from the intent; missing extras fall back to 0, false or null
        // and are defaulted below.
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

        // Substitute objects so the code below can read node and device fields without null
        // checks.
        if (node == null) {
            node = new GuardedConnection.SessionData();
        }

        if (device == null) {
            device = new DeviceRecord((short) 302);
        }
        // savedDevice is the snapshot incoming packets are matched and compared against. Every change
        // to device is followed by a new copy.
        savedDevice = device.copy();

        dialogManager = new DialogManager(this);
        receiveForeground = new Receive_Foreground(this, device);
        settingsStore = new SettingsStore(getApplicationContext());

        ImageView backButton = findViewById(R.id.imgBack_user_overheaddoor_config);
        ImageView homeButton = findViewById(R.id.imgHome_user_overheaddoor_config);
        ImageView setupButton = findViewById(R.id.imgSetup_user_overheaddoor_config);

        videoTopLayout = (RelativeLayout) findViewById(R.id.rlayoutVideoTop_user_overheaddoor_config);
        videoLayout = (LinearLayout) findViewById(R.id.llayoutVideo_user_overheaddoor_config);
        upButton = (ImageView) findViewById(R.id.imgUp_user_overheaddoor_config);
        pauseButton = (ImageView) findViewById(R.id.imgPause_user_overheaddoor_config);
        downButton = (ImageView) findViewById(R.id.imgDown_user_overheaddoor_config);
        addVideoButton = (ImageView) findViewById(R.id.imgAddVideo_user_overheaddoor_config);
        nameText = (TextView) findViewById(R.id.txtName_user_overheaddoor_config);

        toolsLayout = (LinearLayout) findViewById(R.id.llayoutVideoTools_user_overheaddoor_config);
        soundButton = (ImageView) findViewById(R.id.imgSound_user_overheaddoor_config);
        talkButton = (ImageView) findViewById(R.id.imgTalk_user_overheaddoor_config);
        addVButton = (ImageView) findViewById(R.id.imgAddV_user_overheaddoor_config);

        upLandButton = (ImageView) findViewById(R.id.imgUpLand_user_overheaddoor_config);
        pauseLandButton = (ImageView) findViewById(R.id.imgPauseLand_user_overheaddoor_config);
        downLandButton = (ImageView) findViewById(R.id.imgDownLand_user_overheaddoor_config);

        titleLayout = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_overheaddoor_config);
        ctrlLandLayout = (LinearLayout) findViewById(R.id.llayoutCtrlLand_user_overheaddoor_config);
        intraToolLayout = (LinearLayout) findViewById(R.id.llayoutIntraTool_user_overheaddoor_config);
        bottomToolLayout = (LinearLayout) findViewById(R.id.llayoutBottomTool_user_overheaddoor_config);

        suppressConnect = false;
        resumedOnce = false;

        // boxMode is taken from a different node byte per kind, for example kind 2 reads
        // node.flags.
        switch (kind) {
            case 1:
                boxMode = node.kind;
                break;
            case 2:
                boxMode = node.flags;
                break;
            case 3:
                boxMode = node.level;
                break;
            default:
                boxMode = 0;
                break;
        }
        // Kind 0 always grants boxMode 1, and other kinds get it too when the application's
        // mainActive flag is set, overriding the node value.
        if (kind != 0) {
            if (ApplicationIOTNoGroup.getInstance().mainActive) {
                boxMode = 1;
            }
        } else {
            boxMode = 1;
        }
        if (boxMode != 1) {
            setupButton.setVisibility(View.INVISIBLE);
        }

        viewAdded = false;
        liveShowing = false;
        sessionReady = false;
        speakerOn = false;
        talking = false;
        // Kind 0 runs with a fixed local identity and sends nothing; updateName then sets the
        // label size and text from device.name.
        if (kind == 0) {
            device.sequence = 77;
            device.macAddress = 77;
            device.deviceTypeCode = 302;
            nameText.setText("鐵捲門1號");
        }
        updateName();
        short type = device.deviceTypeCode;

        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);
        homeButton.setClickable(true);
        homeButton.setOnClickListener(clickListener);
        setupButton.setClickable(true);
        setupButton.setOnClickListener(clickListener);

        upButton.setClickable(true);
        upButton.setOnClickListener(clickListener);
        pauseButton.setClickable(true);
        pauseButton.setOnClickListener(clickListener);
        downButton.setClickable(true);
        downButton.setOnClickListener(clickListener);

        upLandButton.setClickable(true);
        upLandButton.setOnClickListener(clickListener);
        pauseLandButton.setClickable(true);
        pauseLandButton.setOnClickListener(clickListener);
        downLandButton.setClickable(true);
        downLandButton.setOnClickListener(clickListener);

        soundButton.setClickable(true);
        soundButton.setOnClickListener(clickListener);
        talkButton.setClickable(true);
        talkButton.setOnClickListener(clickListener);
        // The talk button has both listeners: the touch listener starts talking on press and stops
        // it on release, and the click handler resets the icon and talk state.
        talkButton.setOnTouchListener(touchListener);
        addVButton.setClickable(true);
        addVButton.setOnClickListener(clickListener);
        // Taps on the video area only feed the touch listener, which shows the add-video button
        // for a while in portrait.
        videoTopLayout.setOnTouchListener(touchListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results of -77 or lower are passed on to this screen's caller and finish it; any other
        // result clears resumedOnce so the following onResume reconnects instead of finishing.
        if (resultCode > -77) {
            resumedOnce = false;
            switch (requestCode) {

                // Request 63 is the add-camera screen; an OK result with data ends this screen
                // with -77 as well.
                case 63:
                    if (data == null) {
                        break;
                    }
                    if (resultCode == RESULT_OK) {
                        setResult(-77);
                        finish();
                    }
                    break;
                // Request 62 is the device setting screen. Its returned record replaces both
                // device and the savedDevice snapshot.
                case 62:
                    if (data == null) {
                        break;
                    }
                    if (resultCode == RESULT_OK) {
                        device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                        savedDevice = device.copy();
                        // Keeps onConnectComplete from replacing the just-returned record with the
                        // older copy in the node lists.
                        suppressConnect = true;
                    }
                    break;
            }
        } else {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Kind 0 has no device to return, so the default back behavior applies.
        if (kind == 0) {
            super.onBackPressed();
            return;
        }

        if (hicamMode) {
            if (device != null && savedDevice != null) {
                Intent intent = new Intent();
                intent.putExtra("DEVICE", device);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                super.onBackPressed();
            }
            return;
        }

        // Relay mode with an active stream must tell the camera to stop before leaving, so the
        // exit is routed through the phase thread instead of finishing here.
        boolean willDelay = connectMode > 0 && !suppressLargeRetry && streaming;
        if (willDelay) {
            // A second back press while the stop is already in progress leaves at once with the
            // default behavior.
            if (stopRequested) {
                super.onBackPressed();
                return;
            }
            // Phase 4 makes phaseRunnable stop the stream, send the stop packets and finish with
            // RESULT_OK in phase 6.
            phase = 4;
            phaseTicks = 0;
            stopRequested = true;
            // At most one backThread runs; terminated is cleared first because backRunnable
            // returns immediately while it is true.
            if (backThread == null || !backThread.isAlive()) {
                backThread = new Thread(backRunnable);
                terminated = false;
                backThread.start();
            }
            return;
        }

        if (device != null && savedDevice != null) {
            Intent intent = new Intent();
            intent.putExtra("DEVICE", device);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relayout happens only when the orientation value changes, not on every configuration
        // change.
        if (lastOrientation != newConfig.orientation) {
            updateLayout();
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (settingsStore != null) {
            settingsStore.close();
        }
        dialogManager.dismissAlert();

        // The HiCamera held by HiCamManager is released, then the main thread sleeps for one
        // second.
        if (hicamMode) {
            HiCamManager.getInstance().uninit();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (cameraDevice == null) {
            return;
        } else {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Kind 0 skipped all networking on resume, so only the receiver and dialogs are cleaned up
        // for it.
        if (kind != 0) {
            try {
                setWakeLock(false);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Ends the touch and phase loops at their next check and keeps a running backRunnable
            // from showing its spinner.
            stopFlag = true;
            if (touchThread != null && touchThread.isAlive()) {
                touchThread.interrupt();
            }

            if (hicamMode) {
                if (hiCamera != null) {
                    // Talking is stopped before listening, matching the order the touch release
                    // uses.
                    if (talking) {
                        talking = false;
                        speakerOn = false;
                        talkButton.setImageResource(R.drawable.img_camhi_small_talk_off);
                        hiCamera.stopTalk();
                    }
                    if (speakerOn) {
                        speakerOn = false;
                        soundButton.setImageResource(R.drawable.img_camhi_small_speaker_off);
                        hiCamera.stopListening();
                    }
                }
                if (liveShowing) {
                    if (hiCamera != null) {
                        hiCamera.stopLiveShow();
                    }
                    liveShowing = false;
                }
            } else {
                // The non-HiCamera path always drops the bridge, player and renderer, even in
                // direct mode.
                stopStream();
                if (connectMode > 0) {
                    // A pause that was not caused by phase 6 finishing still sends the kind 7 stop
                    // for the camera, the same packet phase 5 sends.
                    if (!finishedNormally && cameraDevice != null) {
                        NetMessage message = new NetMessage();
                        NetClient client = NetClient.getInstance();
                        message.flags2 = 96;
                        NetMessage.KeyedBlock keyed = new NetMessage.KeyedBlock();
                        NetMessage.Header header = keyed.header;
                        header.sessionId = cameraDevice.sequence;
                        header.timestamp = cameraDevice.macAddress;
                        header.flags = cameraDevice.kind;
                        header.port = cameraDevice.deviceTypeCode;
                        keyed.kind = 7;
                        // The local IP string is copied into a fixed 24-byte body, zero-padded
                        // when shorter and truncated when longer.
                        keyed.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(this).getBytes(), 24);
                        // Tail mapping used by every kind 6/7 packet: connectMode 0 gives 1, 1
                        // gives 2, anything else 0; here only modes 1 and 2 can reach it.
                        if (connectMode == 0) {
                            keyed.tail = 1;
                        } else if (connectMode == 1) {
                            keyed.tail = 2;
                        } else {
                            keyed.tail = 0;
                        }
                        message.buffer = keyed.toBytes();
                        message.subtype = 45;
                        client.sendData(message.toBytes());
                    }
                    dialogManager.dismissProgress();
                    cancelLargeData();
                }
            }
            // The connection is closed on every pause; onResume opens a new one.
            NetClient.getInstance().disconnect();
        }
        // Runs for every kind, since onResume registers the receiver before the kind check.
        receiveForeground.unregister();

        // A pending reconnect helper is stopped so it cannot call back into a paused screen.
        if (connectWaiter != null) {
            connectWaiter.stop();
            connectWaiter = null;
        }
        dialogManager.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second resume with no activity result in between ends the screen with -77.
        if (resumedOnce) {
            setResult(-77);
            finish();
            return;
        }
        resumedOnce = true;

        receiveForeground.register();

        // Per-visit stream state starts fresh, because the threads and stream from the last visit
        // were stopped in onPause.
        pendingReset = false;
        stopRequested = false;
        streaming = false;
        addVideoButton.setVisibility(View.INVISIBLE);
        suppressLargeRetry = false;
        finishedNormally = false;

        // Old thread references are dropped without interrupting them; onPause already set
        // stopFlag to end their loops.
        touchThread = null;
        phaseThread = null;
        backThread = null;
        if (kind != 0) {
            // Status requests go out over the old node before connect; onConnectComplete sends
            // them again.
            requestStatus();

            // Only the device's own macAddress is passed as a connection target.
            long primary = device.macAddress;
            long[] targets = {primary};

            int useForce = forceMode;
            NetClient client = NetClient.getInstance();
            Context ctx = getApplicationContext();
            GuardedConnection.SessionData nodeRef = node;
            int kindRef = kind;
            NetClient.RecvListener recvRef = recvListener;
            NetClient.ConnectListener connRef = connectListener;
            if (useForce == 2) {
                client.connect(ctx, nodeRef, kindRef, targets, recvRef, connRef, 1);
            } else {
                client.connect(ctx, nodeRef, kindRef, targets, recvRef, connRef);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (device != null) {
            // The notification id is the low 32 bits of the device's macAddress.
            notificationManager.cancel((int) device.macAddress);
        } else {
            notificationManager.cancel(1);
        }

        // onStart relayouts unconditionally, because onConfigurationChanged only runs for later
        // orientation changes.
        updateLayout();
    }

    /**
     * Removes the task that requestTarget registered; in direct mode there is none to remove.
     */
    private void cancelLargeData() {
        NetClient client = NetClient.getInstance();
        if (connectMode > 0) {
            client.removeTask(51501);
        }
    }

    private void updateLayout() {
        LinearLayout.LayoutParams params;
        // Portrait: title and tool bars are shown, the video area gets weight 0.2 with 50 dp and
        // 48 dp side margins, and the tools row gets weight 0.2.
        if (isPortrait()) {
            ctrlLandLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            intraToolLayout.setVisibility(View.VISIBLE);
            bottomToolLayout.setVisibility(View.VISIBLE);

            params = (LinearLayout.LayoutParams) videoTopLayout.getLayoutParams();
            if (params != null) {
                params.leftMargin = (int) DisplayUtils.dpToPx(50.0f, getApplicationContext());
                params.rightMargin = (int) DisplayUtils.dpToPx(48.0f, getApplicationContext());
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.height = 0;
                params.weight = 0.2f;
                videoTopLayout.setLayoutParams(params);
            }

            params = (LinearLayout.LayoutParams) toolsLayout.getLayoutParams();
            // A missing tools layout params object returns early, skipping the final
            // setLayoutParams for both orientations.
            if (params == null) {
                return;
            }
            params.weight = 0.2f;
        } else {
            // Landscape: only the landscape control strip stays, the video fills its parent with
            // no margins, and the tools row gets weight 0.1.
            titleLayout.setVisibility(View.GONE);
            intraToolLayout.setVisibility(View.GONE);
            bottomToolLayout.setVisibility(View.GONE);
            ctrlLandLayout.setVisibility(View.VISIBLE);

            params = (LinearLayout.LayoutParams) videoTopLayout.getLayoutParams();
            if (params != null) {
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                params.weight = 0.0f;
                params.setMargins(0, 0, 0, 0);
                videoTopLayout.setLayoutParams(params);
            }

            params = (LinearLayout.LayoutParams) toolsLayout.getLayoutParams();
            if (params == null) {
                return;
            }
            params.weight = 0.1f;
        }
        toolsLayout.setLayoutParams(params);
    }

    /**
     * Decides by pixel size, not by configuration: 1080x1920 is portrait, and a square screen
     * counts as landscape.
     */
    private boolean isPortrait() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return (dm.widthPixels < dm.heightPixels);
    }

    /**
     * Called only for kind 2 sessions whose node is not marked dirty, once per successful connect.
     */
    private void sendHeartbeat(GuardedConnection.SessionData nodeData) {
        if (nodeData == null) {
            return;
        }
        NetMessage message = new NetMessage();
        message.flags2 = 122;
        message.subtype = 8;
        // Example: timestamp 0x0102030405060708 writes bytes 08 07 06 05 04 03 02 01 into the
        // first eight bytes of the existing buffer.
        long v = nodeData.timestamp;
        byte[] b = message.buffer;
        // node id as little-endian 64-bit value
        b[0] = (byte) (v & 255);
        b[1] = (byte) ((v >> 8) & 255);
        b[2] = (byte) ((v >> 16) & 255);
        b[3] = (byte) ((v >> 24) & 255);
        b[4] = (byte) ((v >> 32) & 255);
        b[5] = (byte) ((v >> 40) & 255);
        b[6] = (byte) ((v >> 48) & 255);
        b[7] = (byte) ((v >> 56) & 255);
        // Unlike the other sends, this passes mode 2 and the node's own mode to sendData.
        NetClient.getInstance().sendData(message.toBytes(), nodeData, 2, nodeData.mode);
    }

    /**
     * Sends two status requests with subtype 19: a node-level one (flags2 27) with only the
     * session id, then one (flags2 -78) naming this device by macAddress, type code and kind.
     */
    private void requestStatus() {
        if (kind == 0) {
            return;
        }
        NetClient client = NetClient.getInstance();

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
        client.sendData(message.toBytes(), node, kind);

        message = new NetMessage();
        message.flags = 0;
        message.flags2 = -78;
        header = new NetMessage.Header();
        header.sessionId = node.timestamp;
        header.timestamp = device.macAddress;
        header.port = device.deviceTypeCode;
        header.flags = device.kind;
        message.buffer = header.toBytes();
        message.subtype = 19;
        client.sendData(message.toBytes(), node, kind);
    }

    /**
     * Wrapper that always sends the status byte 1; the up buttons send command 1, pause 4 and down
     * 2.
     */
    private void sendCommand(DeviceRecord deviceRef, short command) {
        sendControl(deviceRef, command, (short) 1);
    }

    private void sendControl(DeviceRecord deviceRef, short command, short withStatus) {
        // Kind 0 and a null device send nothing, so the buttons are inert in that mode.
        if (kind == 0) {
            return;
        }
        if (deviceRef == null) {
            return;
        }
        NetMessage message = new NetMessage();
        message.flags = 4;
        message.flags2 = 21;
        NetMessage.AddressInfo payload = new NetMessage.AddressInfo();

        // The device writes its own identity into the payload header, so the command reaches only
        // that device.
        deviceRef.storeStamp(payload.header);
        payload.address = command;
        payload.beta = withStatus;
        // The user's phone number from settings goes in a fixed 20-byte field, zero-padded or
        // truncated.
        payload.host = Arrays.copyOf(settingsStore.getUserPhoneNumber().getBytes(), 20);
        message.buffer = payload.toBytes();
        message.subtype = 43;
        NetClient.getInstance().sendData(message.toBytes(), node, kind);
    }

    PowerManager.WakeLock wakeLock = null;

    /**
     * Enabling releases any held lock before creating and acquiring a new one, so repeated calls
     * from the stream grant and connect paths keep a single lock; disabling releases the last one
     * created.
     */
    private void setWakeLock(boolean enable) {
        if (enable) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE, "MyWakelockTag");
            wakeLock.acquire();
        } else {
            if (wakeLock == null) {
                return;
            }
            wakeLock.release();
        }
    }

    /**
     * RTSP start for cameras whose deviceTypeCode is not 19, using a fixed path. In relay mode the target
     * is the loopback bridge; an empty ip returns false after the renderer view is in place.
     */
    private boolean startRtspDirect(String ip) {
        // A running player means the stream is already up; the layout and bridge are left
        // untouched.
        if (rtspPlayer != null && rtspPlayer.isStart()) {
            return true;
        }

        videoLayout.removeAllViews();

        // In relay mode the bridge must be listening before the player connects to the loopback
        // address.
        if (connectMode > 0) {
            if (tcpBridge != null) {
                tcpBridge.start();
            }
        }
        if (renderer == null) {
            renderer = new FFGLRender();
        }
        if (rtspPlayer == null) {
            rtspPlayer = new FFRTSP(renderer, null, 0);
        }

        // The render surface is recreated on each start and its view re-added, because stopStream
        // clears the render and empties the layout.
        renderer.createRender(getApplicationContext());
        renderer.setStatusListener(renderStatusListener);
        videoLayout.addView(renderer.getView());
        renderer.requestFresh();

        // Relay mode ignores the ip argument and always targets the bridge on port 5999.
        String target = (connectMode > 0) ? "127.0.0.1:5999" : ip;
        // An empty target returns false with the renderer view already in the layout.
        if (target.equals("")) {
            return false;
        }

        String rtspUrl = "rtsp://" + target + "/" +
                "user=admin_password=CAMERA_PASSWORD_channel=1_stream=1.sdp?real_stream";
        if (!rtspPlayer.start(rtspUrl, "4000000")) {
            return false;
        }
        return true;
    }

    /**
     * Builds an RTSP URL from cameraDevice.cameraInfo and starts the player. It returns true if
     * already playing and false on invalid camera data or a failed start. The renderer view is
     * added before the start and stays if the start fails.
     */
    private boolean startRtsp(String ip) {
        // Already playing counts as success, so repeated grants or handler messages do not restart
        // the stream.
        if (rtspPlayer != null && rtspPlayer.isStart()) {
            return true;
        }

        if (cameraDevice == null) {
            return false;
        }

        // The layout is cleared before validation, so a failed check leaves the video pane empty.
        videoLayout.removeAllViews();

        // The check requires every bit of rankByte to be set in tierByte: rank 0x05 with tier 0x07
        // passes (0x05 ^ 0x05 is 0), while tier 0x04 gives 0x04 ^ 0x05 = 0x01 and fails.
        byte result = (byte) (cameraDevice.cameraInfo.rankByte & cameraDevice.cameraInfo.tierByte);
        if (cameraDevice.cameraInfo.rtspHost.equals("") || cameraDevice.cameraInfo.rtspPath.equals("") ||
                (result ^ cameraDevice.cameraInfo.rankByte) != 0) {
            return false;
        }

        if (connectMode > 0 && tcpBridge != null) {
            tcpBridge.start();
        }

        if (renderer == null) {
            renderer = new FFGLRender();
        }
        if (rtspPlayer == null) {
            rtspPlayer = new FFRTSP(renderer, null, 0);
        }

        renderer.createRender(getApplicationContext());
        renderer.setStatusListener(renderStatusListener);
        videoLayout.addView(renderer.getView());
        renderer.requestFresh();

        String host = cameraDevice.cameraInfo.rtspHost;
        // A non-empty ip argument overrides the stored rtspHost, which is how relay callers pass
        // 127.0.0.1.
        if (ip != null && !ip.equals("")) {
            host = ip;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(host);
        // An rtspPort of 0 means the default RTSP port 554.
        if (cameraDevice.cameraInfo.rtspPort == 0) {
            sb.append(":554");
        } else {
            sb.append(":");
            sb.append(Short.toString(cameraDevice.cameraInfo.rtspPort));
        }
        String authority = sb.toString();
        // Relay mode replaces the whole host:port with the bridge address, whatever host or port
        // was built above.
        if (connectMode > 0) {
            authority = "127.0.0.1:5999";
        }

        String path = cameraDevice.cameraInfo.iconText;
        // An empty iconText falls back to rtspPath, which the check above requires to be
        // non-empty.
        if (path.equals("")) {
            path = cameraDevice.cameraInfo.rtspPath;
        }

        StringBuilder urlBuilder = new StringBuilder();
        if (cameraDevice.cameraInfo.nameText.equals("") || cameraDevice.cameraInfo.prefixText.equals("")) {
            urlBuilder.append("rtsp://");
            urlBuilder.append(authority);
            urlBuilder.append("/");
            urlBuilder.append(path);
        } else {
            urlBuilder.append("rtsp://");
            urlBuilder.append(cameraDevice.cameraInfo.nameText);
            urlBuilder.append(":");
            urlBuilder.append(cameraDevice.cameraInfo.prefixText);
            urlBuilder.append("@");
            urlBuilder.append(authority);
            urlBuilder.append("/");
            urlBuilder.append(path);
        }

        if (!rtspPlayer.start(urlBuilder.toString(), "4000000")) {
            return false;
        }
        return true;
    }

    private void stopStream() {
        // The bridge is stopped before the player and nulled, so the next relay start must create
        // a new one in onLargeDataRecv.
        if (tcpBridge != null) {
            tcpBridge.stop();
            tcpBridge = null;
        }

        if (rtspPlayer != null && rtspPlayer.isStart()) {
            rtspPlayer.stop();
        }
        // The player is discarded even if it never started, so the next start builds a new one
        // against a new renderer.
        rtspPlayer = null;

        // Posted to the UI thread because this method is also called from phaseRunnable and from
        // network callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoLayout.removeAllViews();
            }
        });

        if (renderer != null) {
            renderer.clearRender();
            renderer = null;
        }
    }

    /**
     * Registers large-data task 51501, whose data arrives in onLargeDataRecv; mode 2 takes the id
     * from the service for node.mode, mode 1 uses node.token for kind 3 and node.label otherwise,
     * and mode 0 registers nothing.
     */
    private void requestTarget() {
        NetClient client = NetClient.getInstance();
        String id;
        if (connectMode == 2) {
            id = client.getServiceMessage(node.mode);
        } else if (connectMode == 1) {
            id = (kind == 3) ? node.token : node.label;
        } else {
            return;
        }
        client.addTask((byte) 0, id, 51501);
    }

    private void startCamera(String uid, String user, String password) {
        // The monitor view is added once and reused across reconnects until stopHiCam removes it.
        if (!viewAdded) {
            ViewGLMonitorExt monitorView = new ViewGLMonitorExt(this, null);
            this.monitorView = monitorView;
            videoLayout.addView(monitorView);
            viewAdded = true;
        }

        // The camera is created once, and publishing it to HiCamManager is what lets onDestroy
        // release it.
        if (hiCamera == null) {
            hiCamera = new HiCamera(getApplicationContext(), uid, user, password);
            hiCamera.registerIOSessionListener(sessionCallback);
            HiCamManager.getInstance().camera = hiCamera;
        }

        // Each call advances one step: connect when the session is not ready, start the live show
        // once it is, otherwise only log; receiveSessionState also starts the live show when the
        // session becomes ready.
        if (!sessionReady) {
            hiCamera.connect();
            AppLogger.logInfo("ActivityUserOverheaddoor2ConfigCurtain", "Hi Cam Connecting:" + uid);
        } else if (!liveShowing) {
            monitorView.setCamera(hiCamera);
            monitorView.setEnableTouchPTZFunction(true);
            hiCamera.startLiveShow(1, monitorView);
            liveShowing = true;
            AppLogger.logInfo("ActivityUserOverheaddoor2ConfigCurtain", "Hi Cam Living:" + uid);
        } else {
            AppLogger.logInfo("ActivityUserOverheaddoor2ConfigCurtain", "Hi Cam Unknown:" + uid);
        }
    }

    /**
     * Teardown order is live show, then session listener and disconnect, then the view; the reset
     * flags make the next startCamera rebuild everything.
     */
    private void stopHiCam() {
        if (liveShowing) {
            if (hiCamera != null) {
                hiCamera.stopLiveShow();
            }
            liveShowing = false;
        }

        if (hiCamera != null) {
            hiCamera.unregisterIOSessionListener();
            hiCamera.disconnect(1);
            hiCamera = null;
            sessionReady = false;
        }

        if (viewAdded) {
            videoLayout.removeAllViews();
            viewAdded = false;
        }
    }

    private void updateName() {
        // Names of 10 or more characters use 16sp and shorter ones 20sp, so a 12-character name
        // gets the smaller size.
        if (device.name.length() >= 10) {
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        } else {
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        }
        nameText.setText(device.name);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            // Portrait and landscape control buttons share cases, so both send the same commands.
            switch (v.getId()) {
                case R.id.imgBack_user_overheaddoor_config:
                    onBackPressed();
                    break;
                case R.id.imgHome_user_overheaddoor_config:
                    setResult(-77);
                    finish();
                    break;
                // Request 62 returns an edited record that onActivityResult installs as device and
                // snapshot.
                case R.id.imgSetup_user_overheaddoor_config:
                    intent = new Intent(ActivityUserOverheaddoor2ConfigCurtain.this,
                            ActivityUserOverheaddoor2Setting.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    startActivityForResult(intent, 62);
                    return;

                case R.id.imgUp_user_overheaddoor_config:
                case R.id.imgUpLand_user_overheaddoor_config:
                    sendCommand(device, (short) 1);
                    break;
                case R.id.imgPause_user_overheaddoor_config:
                case R.id.imgPauseLand_user_overheaddoor_config:
                    sendCommand(device, (short) 4);
                    break;
                case R.id.imgDown_user_overheaddoor_config:
                case R.id.imgDownLand_user_overheaddoor_config:
                    sendCommand(device, (short) 2);
                    break;

                // Only HiCamera sessions have sound; the icon and speakerOn flip even when no
                // camera exists yet, so the state applies once one does.
                case R.id.imgSound_user_overheaddoor_config:
                    if (!hicamMode) {
                        return;
                    }
                    if (speakerOn) {
                        soundButton.setImageResource(R.drawable.img_camhi_small_speaker_off);
                        speakerOn = false;
                        if (hiCamera != null) {
                            hiCamera.stopListening();
                        }
                    } else {
                        soundButton.setImageResource(R.drawable.img_camhi_small_speaker_on);
                        speakerOn = true;
                        if (hiCamera != null) {
                            hiCamera.startListening();
                        }
                    }
                    return;

                // Press and release are handled by the touch listener; this click path, which
                // fires after release, resets the icon and stops talking if it is still on.
                case R.id.imgTalk_user_overheaddoor_config:
                    if (!hicamMode) {
                        return;
                    }
                    talkButton.setImageResource(R.drawable.img_camhi_small_talk_off);
                    if (hiCamera != null && talking) {
                        talking = false;
                        hiCamera.stopTalk();
                        if (speakerOn) {
                            hiCamera.startListening();
                        }
                    }
                    return;

                case R.id.imgAddV_user_overheaddoor_config:
                    String ssid = NetworkUtils.getWifiSsid(getApplicationContext());
                    // The add-camera screen needs kind 0 or 1 and a Wi-Fi SSID starting with
                    // "SK-"; any other case shows the skLimit toast.
                    if (kind == 2 || kind == 3 || !ssid.startsWith("SK-")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
                    } else {
                        // Even with the right network, only boxMode 1 may open the screen;
                        // otherwise the rightLimit toast is shown.
                        if (boxMode == 1) {
                            intent = new Intent(ActivityUserOverheaddoor2ConfigCurtain.this, ActivityUserHomeGuardBoxSettingCamera.class);
                            intent.putExtra("DEVICE", device);
                            intent.putExtra("NODE", node);
                            intent.putExtra("KIND", kind);
                            startActivityForResult(intent, 63);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_rightLimit), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return;
            }
        }
    };

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            // Masking with 0xff strips the pointer index so multi-touch down and up events match
            // the plain action codes.
            switch (event.getAction() & 0xff) {
                case MotionEvent.ACTION_DOWN:
                    switch (id) {
                        // Pressing the talk button stops listening while the camera talks; release
                        // restarts listening if the speaker was on.
                        case R.id.imgTalk_user_overheaddoor_config:
                            if (!hicamMode) {
                                return false;
                            }
                            talkButton.setImageResource(R.drawable.img_camhi_small_talk_on);
                            if (hiCamera != null && !talking) {
                                talking = true;
                                if (speakerOn) {
                                    hiCamera.stopListening();
                                }
                                hiCamera.startTalk();
                            }
                            break;
                        case R.id.rlayoutVideoTop_user_overheaddoor_config:
                            // The add-video button is offered only in portrait.
                            if (!isPortrait()) {
                                return false;
                            }

                            // A tap while the thread runs only resets the counter, extending the
                            // visible window instead of starting a second thread.
                            if (touchThread != null && touchThread.isAlive()) {
                                touchTicks = 0;
                            } else {
                                touchTicks = 0;
                                stopFlag = false;
                                touchThread = new Thread(touchRunnable);
                                touchThread.start();
                            }
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Releases on anything other than the talk button in HiCamera mode are
                    // ignored.
                    if (id != R.id.imgTalk_user_overheaddoor_config || !hicamMode) {
                        return false;
                    }
                    talkButton.setImageResource(R.drawable.img_camhi_small_talk_off);
                    if (hiCamera != null && talking) {
                        talking = false;
                        hiCamera.stopTalk();
                        if (speakerOn) {
                            hiCamera.startListening();
                        }
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listeners still receive
            // it.
            return false;
        }
    };

    FFGLRender.OnRenderStatusListener renderStatusListener = new FFGLRender.OnRenderStatusListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onExceptionFinish(int finishcode) {
            // Only relay mode has a bridge; the bridge is asked to accept a new connection when
            // rendering ends abnormally.
            if (tcpBridge != null) {
                tcpBridge.requestAccept();
            }
        }

        @Override
        public void onCaptureFinish(Bitmap bitmap) {
        }
    };

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] packetBytes, final GuardedConnection.SessionData nodeData, int sessionKind, int mode) {
            // Packets from a session of another kind are ignored, and kinds 1 and 3 also require a
            // node.
            if (sessionKind != kind) {
                return;
            }
            if (sessionKind == 1 && nodeData == null) {
                return;
            }
            if (sessionKind == 3 && nodeData == null) {
                return;
            }

            // Byte 1 must be 0, and byte 2 selects the packet layout parsed in the branches below.
            if ((byte) 0 != packetBytes[1]) {
                return;
            }
            // Types 28 and 66 carry a full record; it is applied only when its identity matches
            // the snapshot and its port is in SUPPORTED_CMDS.
            if ((byte) 28 == packetBytes[2] || (byte) 66 == packetBytes[2]) {
                NetMessage message = new NetMessage(packetBytes);
                NetMessage.FullRecord2 full = new NetMessage.FullRecord2();
                full.fromBytes(message.buffer);
                if (full.header.sessionId == savedDevice.sequence &&
                        full.header.timestamp == savedDevice.macAddress &&
                        full.header.flags == savedDevice.kind) {
                    boolean matched = false;
                    for (int i = 0; i < SUPPORTED_CMDS.length; i++) {
                        if (full.header.port == SUPPORTED_CMDS[i]) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        return;
                    }

                    // The packet is decoded into a scratch record first, so a packet equal to the
                    // snapshot for this port changes nothing and returns early.
                    DeviceRecord updated = new DeviceRecord((short) 0);
                    updated.loadMessage2(full);

                    if (savedDevice != null) {
                        if (pendingReset) {
                            pendingReset = false;
                        }
                        if (updated.matchesByCode(savedDevice, full.header.port)) {
                            return;
                        }
                        // A changed record updates device and takes a new snapshot, so the next
                        // identical packet is dropped by the comparison above.
                        device.loadMessage2(full);
                        savedDevice = device.copy();
                        updateName();
                    }
                }
            } else if ((byte) -77 == packetBytes[2] || (byte) -70 == packetBytes[2]) {
                NetMessage message = new NetMessage(packetBytes);
                NetMessage.ComplexBlock complex = new NetMessage.ComplexBlock();
                complex.fromBytes(message.buffer);

                // Packets for other devices are dropped by comparing against the savedDevice snapshot,
                // not the live record.
                if (complex.header.sessionId != savedDevice.sequence ||
                        complex.header.timestamp != savedDevice.macAddress ||
                        complex.header.flags != savedDevice.kind) {
                    return;
                }
                boolean matched = false;
                for (int i = 0; i < SUPPORTED_CMDS.length; i++) {
                    if (complex.header.port == SUPPORTED_CMDS[i]) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    return;
                }

                // Both the live record and the snapshot take the block, keeping the comparison
                // base in step without a full copy; the label refresh is posted to the UI thread.
                device.loadMessage2(complex);
                savedDevice.loadMessage2(complex);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateName();
                    }
                });
            } else if ((byte) -55 == packetBytes[2] || (byte) -52 == packetBytes[2]) {
                NetMessage message = new NetMessage(packetBytes);
                NetMessage.KeyBlock key = new NetMessage.KeyBlock();
                key.fromBytes(message.buffer);
                if (key.header.sessionId != savedDevice.sequence ||
                        key.header.timestamp != savedDevice.macAddress ||
                        key.header.flags != savedDevice.kind) {
                    return;
                }
                // Key blocks are applied to both records without any label refresh.
                device.loadFromKeyBlock(key);
                savedDevice.loadFromKeyBlock(key);
            } else if ((byte) 97 == packetBytes[2]) {
                NetMessage message = new NetMessage(packetBytes);
                NetMessage.LargeRecord lr = new NetMessage.LargeRecord();
                lr.fromBytes(message.buffer);
                NetMessage.BytePair pair = new NetMessage.BytePair();
                pair.readFrom(lr.payload, 0);
                if (lr.minor != 0) {
                    switch (pair.kind) {
                        // Kind 6 answers the stream request: status 1 shows the mediaConnUsed
                        // alert, and any other status starts the relay.
                        case 6:
                            streaming = true;
                            if (pair.status != 1) {
                                // After a large-data failure a grant is not used; the phase thread
                                // tears the stream down instead.
                                if (suppressLargeRetry) {
                                    phase = 4;
                                } else {
                                    // Registers task 51501, keeps the screen on, then sends the
                                    // relay request over that task and moves the phase thread to
                                    // 0, which ends the phase 3 resends.
                                    requestTarget();
                                    setWakeLock(true);

                                    NetMessage out = new NetMessage();
                                    out.subtype = 104;
                                    if (connectMode == 2) {
                                        // Mode 2 requests by the user's identify id plus the
                                        // device's sequence and macAddress, with flags 24.
                                        NetMessage.Counters counters = new NetMessage.Counters();
                                        counters.first = settingsStore.getIdentifyId();
                                        counters.second = device.sequence;
                                        counters.third = device.macAddress;
                                        out.buffer = counters.toBytes();
                                        out.flags = 24;
                                        NetClient.getInstance().sendTaskData(51501, out.toBytes());
                                    } else if (connectMode == 1) {
                                        // Mode 1 requests by the camera's sequence and macAddress
                                        // plus a 24-byte address field, with flags 40.
                                        NetMessage.LongPairBlock slot = new NetMessage.LongPairBlock();
                                        slot.firstId = cameraDevice.sequence;
                                        slot.secondId = cameraDevice.macAddress;
                                        // deviceTypeCode 19 takes the address from cameraInfo.rtspHost and
                                        // other codes take it from auxiliaryInfo.guildName, matching
                                        // the startRtsp and startRtspDirect split.
                                        if (cameraDevice.deviceTypeCode == 19) {
                                            slot.payload = Arrays.copyOf(cameraDevice.cameraInfo.rtspHost.getBytes(), 24);
                                        } else {
                                            slot.payload = Arrays.copyOf(cameraDevice.auxiliaryInfo.guildName.getBytes(), 24);
                                        }
                                        out.buffer = slot.toBytes();
                                        out.flags = 40;
                                        NetClient.getInstance().sendTaskData(51501, out.toBytes());
                                    }
                                    phase = 0;
                                }
                                // Reset in both branches, so the phase entered starts its tick
                                // count at 0.
                                phaseTicks = 0;
                            } else {
                                dialogManager.setNegativeListener(stopListener);
                                dialogManager.setPositiveListener(null);
                                dialogManager.showAlert(true,
                                        getString(R.string.dialog_title_message),
                                        getString(R.string.act_user_doorbell_media_mediaConnUsed));
                            }
                            break;
                        case 7:
                            // Kind 7 acknowledges the stop, which makes onBackPressed finish at
                            // once instead of delaying.
                            streaming = false;
                            break;
                    }
                } else {
                    dialogManager.setNegativeListener(stopListener);
                    dialogManager.setPositiveListener(null);
                    dialogManager.showAlert(true,
                            getString(R.string.dialog_title_message),
                            getString(R.string.act_user_doorbell_media_mediaConnFail));
                }
            } else if ((byte) 126 == packetBytes[2]) {
                // Type 126 is handled only for kind 2, and only with minor 1 for this node, where
                // it ends with the exit alert using failure text 4.
                if (kind != 2) {
                    return;
                }
                NetMessage message = new NetMessage(packetBytes);
                NetMessage.LargeRecord lr = new NetMessage.LargeRecord();
                lr.fromBytes(message.buffer);
                if (lr.minor != 1) {
                    return;
                }
                if (lr.id != node.timestamp) {
                    return;
                }
                dialogManager.dismissProgress();
                dialogManager.setNegativeListener(exitListener);
                dialogManager.setPositiveListener(null);
                dialogManager.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(
                                getApplicationContext(), 4));
            } else if ((byte) 118 == packetBytes[2]) {
                NetMessage message = new NetMessage(packetBytes);
                NetMessage.FlagBlock flagInfo = new NetMessage.FlagBlock();
                flagInfo.fromBytes(message.buffer);
                // Only flag 0 packets are handled; other flag values are ignored.
                if (flagInfo.flag != 0) {
                    return;
                }

                // A flag-0 packet that names this device is a connection failure and leads to the
                // exit alert. One that names only the camera, by macAddress, tears down the video but
                // keeps the screen.
                if (device.sequence != flagInfo.header.sessionId ||
                        device.macAddress != flagInfo.header.timestamp) {
                    if (cameraDevice != null && cameraDevice.macAddress == flagInfo.header.timestamp) {
                        // Stopping touchThread and the stream leaves the screen open with a black
                        // frame; relay mode also sends the kind 7 stop for the camera and drops
                        // the task.
                        stopFlag = true;
                        if (touchThread != null && touchThread.isAlive()) {
                            touchThread.interrupt();
                        }
                        stopStream();
                        if (connectMode > 0) {
                            NetMessage outgoing = new NetMessage();
                            outgoing.flags2 = 96;
                            NetMessage.KeyedBlock keyed = new NetMessage.KeyedBlock();
                            NetMessage.Header header = keyed.header;
                            header.sessionId = cameraDevice.sequence;
                            header.timestamp = cameraDevice.macAddress;
                            header.flags = cameraDevice.kind;
                            header.port = cameraDevice.deviceTypeCode;
                            keyed.kind = 7;
                            keyed.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2ConfigCurtain.this).getBytes(), 24);
                            if (connectMode == 0) {
                                keyed.tail = 1;
                            } else if (connectMode == 1) {
                                keyed.tail = 2;
                            } else {
                                keyed.tail = 0;
                            }
                            outgoing.buffer = keyed.toBytes();
                            outgoing.subtype = 45;
                            NetClient.getInstance().sendData(outgoing.toBytes());

                            dialogManager.dismissProgress();
                            cancelLargeData();
                        }
                        if (renderer != null) {
                            renderer.setBlackScreen();
                            renderer.requestFresh();
                        }
                        Toast.makeText(getApplicationContext(), "連結異常", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dialogManager.dismissProgress();
                    dialogManager.setNegativeListener(exitListener);
                    dialogManager.setPositiveListener(null);
                    dialogManager.showAlert(true,
                            getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(
                                    getApplicationContext(), 4));
                }
            }
        }

        @Override
        public void onLargeDataRecv(String tag, int id, byte[] data) {
            // On task 51501 anything except a 262-byte packet starting 36, 0, 105 is stream data
            // passed to the bridge, so a 1400-byte chunk goes to the bridge while a matching
            // 262-byte packet sets up playback.
            if (id == 51501) {

                if (data.length != 262 || data[0] != 36 || data[1] != 0 || data[2] != 105) {
                    TcpBridge bridge = tcpBridge;
                    if (bridge != null) {
                        bridge.send(data);
                    }
                    return;
                }
                // Setup runs on the UI thread because it creates views and the player.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The bridge on port 5999 is created only when none exists and doorInfo
                        // has hairIndex 1 and a non-zero stampTime. Otherwise the player's
                        // loopback connection has nothing to reach.
                        if (tcpBridge == null && device.doorInfo.hairIndex == 1 && device.doorInfo.stampTime != 0L) {
                            tcpBridge = new TcpBridge(5999);
                            tcpBridge.setDataListener(recvListener);
                        }

                        // Loopback is used because the stream comes through the bridge; deviceTypeCode 19
                        // selects the cameraInfo-based URL builder.
                        if (rtspPlayer == null && cameraDevice != null) {
                            // The player is started only once per stream, since stopStream is what
                            // sets it back to null.
                            boolean ok = (cameraDevice.deviceTypeCode != 19)
                                    ? startRtspDirect("127.0.0.1")
                                    : startRtsp("127.0.0.1");
                            if (!ok) {
                                Toast.makeText(getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            } else if (id == 5999) {
                NetClient.getInstance().sendTaskData(51501, data);
            }
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(final GuardedConnection.SessionData nodeData, int sessionKind) {
            // A null node is ignored; the waiter and progress state are left as they are.
            if (nodeData == null) {
                return;
            }

            // Clearing the waiter ends a retry cycle, so a later failure is retried again instead
            // of reported.
            connectWaiter = null;
            dialogManager.dismissProgress();
            NetClient client = NetClient.getInstance();
            node = nodeData;
            kind = sessionKind;

            // The record for this device is taken from the session list that matches the kind,
            // matched by sequence, macAddress and kind, and becomes both device and snapshot.
            if (!suppressConnect) {
                ArrayList<DeviceRecord> list = null;
                if (kind == 1) {
                    list = node.lineItems;
                } else if (kind == 3) {
                    list = node.frames;
                } else if (kind == 2) {
                    list = node.history;
                }

                if (list != null) {
                    for (DeviceRecord item : list) {
                        if (item.sequence == device.sequence &&
                                item.macAddress == device.macAddress &&
                                item.kind == device.kind) {
                            device.assign(item);
                            savedDevice = device.copy();
                            updateName();
                            break;
                        }
                    }
                }
            } else {
                suppressConnect = false;
            }

            int state = client.getServiceState();
            // A service state other than 2 or 3 shows the errormode exit alert, but setup below
            // still runs.
            if (state != 2 && state != 3) {
                dialogManager.setNegativeListener(exitListener);
                dialogManager.setPositiveListener(null);
                dialogManager.showAlert(true,
                        getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_errormode));
            }

            if (kind == 2 && !node.dirty) {
                sendHeartbeat(node);
            }

            // HiCamera mode starts the session only when a camera device was passed, and keeps the
            // screen on.
            if (hicamMode) {
                if (cameraDevice != null) {
                    startCamera(hicamUid, hicamUser, hicamPassword);
                    setWakeLock(true);
                }
            } else if (connectMode != 0) {
                requestStatus();

                if (cameraDevice != null) {
                    if (phaseThread != null && phaseThread.isAlive()) {
                        phaseThread.interrupt();
                        stopFlag = true;
                        while (phaseThread.isAlive()) {
                        }
                    }
                    phase = 1;
                    phaseThread = null;
                    stopFlag = false;
                    phaseTicks = 0;
                    phaseThread = new Thread(phaseRunnable);
                    phaseThread.start();
                }
                // Returns early because requestStatus was already sent at the start of this
                // branch.
                return;
            } else if (cameraDevice != null) {
                // In direct mode, auxiliaryInfo.guildName or cameraInfo.rtspHost is the camera host,
                // depending on deviceTypeCode.
                boolean ok = (cameraDevice.deviceTypeCode != 19)
                        ? startRtspDirect(cameraDevice.auxiliaryInfo.guildName)
                        : startRtsp(cameraDevice.cameraInfo.rtspHost);
                // In direct mode a failed start only shows a toast; the screen stays and the
                // status request still goes out.
                if (!ok) {
                    Toast.makeText(getApplicationContext(), "連結失敗", Toast.LENGTH_SHORT).show();
                }
                setWakeLock(true);
            }

            requestStatus();
        }

        @Override
        public void onConnectFail(int errorCode, GuardedConnection.SessionData nodeData, int sessionKind) {
            if (nodeData == null) {
                return;
            }
            // Failures for a different node or kind, for example from an older connection, are
            // ignored.
            if (nodeData.timestamp != node.timestamp || kind != sessionKind) {
                return;
            }
            stopFlag = true;
            if (touchThread != null && touchThread.isAlive()) {
                touchThread.interrupt();
            }

            if (hicamMode) {
                stopHiCam();
            } else {
                // terminated makes a running backRunnable stop waiting and dismiss its spinner.
                terminated = true;
                if (phaseThread != null && phaseThread.isAlive()) {
                    phaseThread.interrupt();
                }
                if (backThread != null && backThread.isAlive()) {
                    backThread.interrupt();
                }
                stopStream();
            }

            // codes from 10000 up are reported directly instead of being retried
            int finalCode = (connectWaiter != null)
                    ? errorCode + 10000 : errorCode;
            if (finalCode >= 10000) {
                dialogManager.dismissProgress();
                dialogManager.setNegativeListener(exitListener);
                dialogManager.setPositiveListener(null);
                dialogManager.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(
                                getApplicationContext(),
                                finalCode - 10000));
            } else if (connectWaiter == null || !connectWaiter.isRunning()) {
                if (!dialogManager.isProgressShowing()) {
                    dialogManager.showSpinner();
                }

                long[] targets = {device.macAddress};
                connectWaiter = new ConnectWaiter(ActivityUserOverheaddoor2ConfigCurtain.this,
                        finalCode, node, kind, targets, recvListener, connectListener);
                connectWaiter.start();
            }
        }

        @Override
        public void onLargeDataFail(String tag, int id) {
            // A failure of the stream task or a negative id stops the stream and enters phase 4
            // with suppressLargeRetry set, so phase 6 shows the failure alert instead of
            // finishing.
            if (id < 0 || id == 51501) {
                stopStream();
                phase = 4;
                phaseTicks = 0;
                suppressLargeRetry = true;
            }
        }
    };

    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialogManager.dismissProgress();
            dialogManager.setNegativeListener(exitListener);
            dialogManager.setNeutralListener(null);
            dialogManager.setPositiveListener(null);
            dialogManager.showAlert(true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Ends with the same -77 result the home button uses.
            setResult(-77);
            finish();
        }
    };
    DialogInterface.OnClickListener stopListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stops the video and all worker threads but leaves the screen open, unlike
            // exitListener.
            stopRequested = true;
            stopStream();
            stopFlag = true;
            if (phaseThread != null && phaseThread.isAlive()) {
                phaseThread.interrupt();
            }
            if (touchThread != null && touchThread.isAlive()) {
                touchThread.interrupt();
            }
        }
    };
    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int length) {
            // Type 4097 marks the live show as running and 4098 as stopped, so startCamera knows
            // whether to start it again.
            switch (type) {
                case 4097:
                    liveShowing = true;
                    break;
                case 4098:
                    liveShowing = false;
                    break;
            }
        }

        @Override
        public void receiveSessionState(HiCamera camera, int state) {
            // States -8 and 3 drop the ready flag and show the failure alert through the handler,
            // because this callback does not run on the UI thread.
            if (state == -8 || state == 3) {
                sessionReady = false;
                uiHandler.sendEmptyMessage(7);
                return;
            }
            // State 4 marks the session ready and starts the live show if startCamera has not.
            if (state == 4) {
                sessionReady = true;

                if (!liveShowing) {
                    hiCamera.startLiveShow(1, monitorView);

                    liveShowing = true;
                }
            }
        }
    };

    Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            // Message 0 shows the add-video button at start and message 1 hides it on any exit.
            uiHandler.sendEmptyMessage(0);
            while (!Thread.interrupted() && !stopFlag) {
                try {
                    Thread.sleep(65);
                } catch (InterruptedException e) {
                }
                if (stopFlag) {
                    break;
                }
                // The check comes before the increment, so with no new touches the loop makes 47
                // sleeps, about 3 s (47 x 65 ms), before hiding the button.
                if (touchTicks > 45) {
                    touchTicks = 0;
                    break;
                }
                touchTicks++;
            }
            uiHandler.sendEmptyMessage(1);
        }
    };

    Runnable phaseRunnable = new Runnable() {
        @Override
        public void run() {
            // Each pass handles one phase step, then sleeps 50 ms; stopFlag set inside a step ends
            // the loop before the sleep.
            while (!Thread.interrupted() && !stopFlag) {
                switch (phase) {
                    case 0:
                        // Phase 0 waits while streaming until a stop is requested.
                        if (stopRequested) {
                            phase = 4;
                            phaseTicks = 0;
                        }
                        break;
                    case 1:
                        // Phase 1 needs a camera and otherwise falls back to idle; phase 2 passes
                        // straight to phase 3.
                        if (cameraDevice != null) {
                            phase = 2;
                            phaseTicks = 0;
                        } else {
                            phase = 0;
                        }
                        break;
                    case 2:
                        phase = 3;
                        phaseTicks = 0;
                        break;
                    case 3:
                        // Phase 3 sends the kind 6 request at tick 0 and then counts to 71 before
                        // resetting, so it resends every 72 passes, about 3.6 s, until a kind 6
                        // reply moves the phase to 0.
                        if (cameraDevice == null) {
                            phase = 0;
                            phaseTicks = 0;
                        } else if (phaseTicks > 0) {
                            if (phaseTicks > 70) {
                                phaseTicks = 0;
                            } else {
                                phaseTicks++;
                            }
                        } else {
                            phaseTicks++;
                            NetMessage message = new NetMessage();
                            message.flags2 = 96;
                            NetMessage.KeyedBlock keyed = new NetMessage.KeyedBlock();
                            NetMessage.Header header = keyed.header;
                            header.sessionId = cameraDevice.sequence;
                            header.timestamp = cameraDevice.macAddress;
                            header.flags = cameraDevice.kind;
                            header.port = cameraDevice.deviceTypeCode;
                            keyed.kind = 6;
                            keyed.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2ConfigCurtain.this).getBytes(), 24);
                            if (connectMode == 0) {
                                keyed.tail = 1;
                            } else if (connectMode == 1) {
                                keyed.tail = 2;
                            } else {
                                keyed.tail = 0;
                            }
                            message.buffer = keyed.toBytes();
                            message.subtype = 45;
                            NetClient.getInstance().sendData(message.toBytes());
                        }
                        break;
                    case 4:
                        // Teardown happens once, then phase 5 sends the stop packets, or phase 6
                        // runs directly when there is no camera.
                        stopStream();
                        if (cameraDevice == null) {
                            phase = 6;
                            phaseTicks = 0;
                        } else {
                            phase = 5;
                            phaseTicks = 0;
                        }
                        break;
                    case 5:
                        if (cameraDevice == null) {
                            phase = 6;
                            phaseTicks = 0;
                        } else {
                            NetMessage message = new NetMessage();
                            message.flags2 = 96;
                            NetMessage.KeyedBlock keyed = new NetMessage.KeyedBlock();
                            NetMessage.Header header = keyed.header;
                            header.sessionId = cameraDevice.sequence;
                            header.timestamp = cameraDevice.macAddress;
                            header.flags = cameraDevice.kind;
                            header.port = cameraDevice.deviceTypeCode;
                            keyed.kind = 7;
                            keyed.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2ConfigCurtain.this).getBytes(), 24);
                            if (connectMode == 0) {
                                keyed.tail = 1;
                            } else if (connectMode == 1) {
                                keyed.tail = 2;
                            } else {
                                keyed.tail = 0;
                            }
                            message.buffer = keyed.toBytes();
                            message.subtype = 45;
                            NetClient client = NetClient.getInstance();
                            client.sendData(message.toBytes());
                            // The same keyed block is sent twice, first with kind 7 and then with
                            // kind 5.
                            keyed.kind = 5;
                            message.buffer = keyed.toBytes();
                            client.sendData(message.toBytes());
                            phase = 6;
                            phaseTicks = 0;
                        }
                        break;
                    case 6:
                        // Phase 6 ends the loop and sets terminated so backRunnable dismisses its
                        // spinner.
                        phase = 0;
                        phaseTicks = 0;
                        stopFlag = true;
                        terminated = true;
                        dialogManager.dismissProgress();
                        // After a large-data failure the screen stays with the failure alert;
                        // otherwise it finishes with RESULT_OK and finishedNormally keeps onPause
                        // from sending another stop.
                        if (suppressLargeRetry) {
                            uiHandler.sendEmptyMessage(7);
                            stopFlag = true;
                        } else {
                            finishedNormally = true;
                            Intent intent = new Intent();
                            intent.putExtra("DEVICE", device);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        break;
                }
                if (stopFlag) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        }
    };

    /**
     * Grace period before the shutdown spinner appears: if phase 6 is reached after 2 s, the
     * second check returns and no spinner is shown.
     */
    long stopDelayMs = 5000;
    boolean terminated = false;
    Runnable backRunnable = new Runnable() {
        @Override
        public void run() {
            if (stopFlag || terminated) {
                return;
            }
            try {
                Thread.sleep(stopDelayMs);
            } catch (Exception ignore) {
            }

            if (stopFlag || terminated) {
                return;
            }

            // After the delay a timed spinner covers the remaining shutdown; the loop polls every
            // 10 ms until the phase thread sets stopFlag or terminated, then message 6 dismisses
            // it.
            uiHandler.sendEmptyMessage(5);
            while (!Thread.interrupted() && !stopFlag && !terminated) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }

            uiHandler.sendEmptyMessage(6);
        }
    };

    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes come from the worker threads and callbacks: 0/1 toggle the add-video
            // button, 4 starts RTSP on the loopback, 5 and 6 show and hide the shutdown spinner, 7
            // shows the failure alert.
            switch (msg.what) {
                case 0:
                    if (addVideoButton == null) {
                        break;
                    }
                    addVideoButton.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    if (addVideoButton == null) {
                        break;
                    }
                    addVideoButton.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    if (cameraDevice != null) {
                        if (cameraDevice.deviceTypeCode != 19) {
                            startRtspDirect("127.0.0.1");
                        } else {
                            startRtsp("127.0.0.1");
                        }
                    }
                    break;
                case 5:
                    dialogManager.setTimeoutListener(timeoutListener);
                    if (kind == 2) {
                        // Kind 2 sessions get a 35000 ms spinner and others 20000 ms before
                        // timeoutListener shows the exit alert.
                        dialogManager.showSpinnerTimed(1000 * 35);
                    } else {
                        dialogManager.showSpinnerTimed(1000 * 20);
                    }
                    break;
                case 6:
                    dialogManager.dismissProgress();
                    break;
                case 7:
                    // The failure alert uses stopListener, so dismissing it stops the video but
                    // keeps the screen.
                    dialogManager.setNegativeListener(stopListener);
                    dialogManager.setPositiveListener(null);
                    dialogManager.showAlert(true,
                            getString(R.string.dialog_title_message),
                            getString(R.string.act_user_doorbell_media_mediaConnFail));
                    break;
            }
        }
    };

}
