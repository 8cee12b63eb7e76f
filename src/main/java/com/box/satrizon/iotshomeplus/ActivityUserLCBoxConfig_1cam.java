/*
 * Drives the control screen for one device that has a single camera: onCreate reads the FORCEMODE,
 * NODE, KIND and DEVICE extras, binds the views and hands the shared objects to a
 * CameraScreenController, and onResume opens a NetClient connection for the device's macAddress.
 * Incoming packets arrive in dataListener, which first passes every packet to the camera panel,
 * then updates device and deviceBackup and redraws the relay toggle and sensor light through
 * refreshViews. Clicking the relay toggle sends a relay command and shows a timed spinner that a
 * matching status reply dismisses. onPause disconnects and stops helpers, so each resume
 * reconnects. A result code of -77 or lower closes this screen and is passed up to the caller.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.CameraScreenController;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserLCBoxConfig_1cam extends Activity {
    /**
     * Holds -1 until the first configuration change; after that it records the latest orientation
     * and nothing else reads it.
     */
    private int lastOrientation = -1;

    /**
     * Taken from the FORCEMODE extra; 2 selects the connect overload that takes a trailing 1, and
     * every other value uses the plain overload.
     */
    private int forceMode;
    /**
     * Set in onResume; a second onResume with no onActivityResult in between finishes the screen
     * with -77. onActivityResult clears it so that returning from a child screen reconnects
     * instead.
     */
    private boolean resumed;
    /**
     * Starts true and is set again when the settings screen returns a device; it is cleared after
     * a connect completes or a 0xc6 packet arrives, but only when no poll thread is alive.
     */
    private boolean needReconnect;
    /**
     * Set when a child screen returns a device, so the next onConnectComplete keeps that device
     * instead of copying the session's entry over it; onConnectComplete clears it.
     */
    private boolean deviceChanged;
    private boolean stopPolling;
    private int retryCount;

    /**
     * From the KIND extra. 0 means no network: no connection is made and no commands are sent. 1,
     * 2 and 3 choose which SessionData field gives accessLevel and which session list is searched
     * after connecting. onConnectComplete replaces it with the reported mode, and packets whose
     * mode differs are dropped.
     */
    private int kind;
    /**
     * Supplies the user phone number written into relay commands; it is closed in onDestroy.
     */
    private SettingsStore prefStore;
    private AppDatabase dataStore;
    private DialogManager messageDialog;
    private DeviceIconLoader notifier;
    private Receive_Foreground foregroundReceiver;
    /**
     * Non-null while a ConnectWaiter retry is pending; while it is set, onConnectFail adds 10000
     * to the code, which makes the next failure final. onPause stops it and clears it.
     */
    private ConnectWaiter connectTask;
    private CameraScreenController cameraPanel;
    private Thread pollThread;

    /**
     * device is the live state shown on screen. deviceBackup is a copy used to match incoming
     * packets (equals on the preamble) and to decide whether a status packet changes anything.
     */
    DeviceRecord device;
    DeviceRecord deviceBackup;
    /**
     * The session from the NODE extra, replaced on each completed connect; its timestamp is the
     * session id in status requests and the id checked in 0x7e packets.
     */
    GuardedConnection.SessionData node;

    TextView deviceNameText;
    LinearLayout videoLayout;

    ImageView talkImage;
    ToggleButton relayToggle;
    ImageView sensorImage;

    /**
     * 1 grants full access; any other value hides the setup button.
     */
    private byte accessLevel;
    /**
     * 0 after onPause (talk clicks do nothing), 1 after onResume (idle), 2 while talking; each
     * talk click switches between 1 and 2.
     */
    private byte talkState;
    /**
     * Built in onCreate from the local IP address string; roster (0xc3) packets are accepted only
     * when their stamp equals it.
     */
    private long phoneId;

    /**
     * Returns -77 to the caller; onActivityResult treats any code at or below -77 by finishing
     * with the same code, so a chain of these screens closes together.
     */
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    /**
     * Runs when the 6000 ms spinner started by a relay click times out, and redraws the views from
     * the current device state. dataListener compares the dialog's timeout listener to this
     * instance to tell that spinner from others.
     */
    DialogManager.TimeoutListener reconnectListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            refreshViews();
        }
    };

    public ActivityUserLCBoxConfig_1cam() {
        super();

        // These objects are created but never registered anywhere.
        new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                int id = v.getId();
                int action = event.getAction() & 0x00FF;

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (id != R.id.imgTalk_user_lcbox_config)
                            break;
                        talkImage.setImageResource(R.drawable.img_doorbell_sound_circle_inverse);
                        cameraPanel.onTalkPressed();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (id != R.id.imgTalk_user_lcbox_config)
                            break;
                        talkImage.setImageResource(R.drawable.img_doorbell_sound_circle);
                        cameraPanel.onTalkStopped();
                        break;
                }
                return false;
            }
        };

        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        new DialogManager.TimeoutListener() {
            @Override
            public void onTimeout() {
                stopPolling = true;
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                }
                messageDialog.dismissProgress();
                messageDialog.setNegativeListener(exitListener);
                messageDialog.setNeutralListener(null);
                messageDialog.setPositiveListener(null);
                messageDialog.showAlert(
                        true,
                        getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_timeout)
                );
            }
        };

        new Runnable() {
            public void run() {
                while (Thread.interrupted() == false) {
                    if (stopPolling) {
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    if (stopPolling) {
                        break;
                    }
                    if (retryCount == 0) {
                        NetMessage pkt = new NetMessage();
                        pkt.flags = 0;
                        pkt.flags2 = (byte) 0xc2;
                        NetMessage.Item item = new NetMessage.Item();
                        device.storeStamp(item.header);
                        item.serial = phoneId;
                        pkt.buffer = item.serialize();
                        pkt.subtype = 0x1c;

                        NetClient.getInstance().sendData(pkt.toBytes());
                        retryCount++;

                    } else {
                        retryCount++;
                        if (retryCount > 30) {
                            retryCount = 0;
                        }
                    }
                }
            }
        };
    }

    /**
     * Sends two requests with subtype 0x13, flags2 0x1b and 0xb2, both carrying node.timestamp as
     * the session id and zeros elsewhere in the header. It is called after a connect completes and
     * when a 0xc6 packet arrives, and it does nothing when kind is 0 because there is no
     * connection.
     */
    private void sendStatusRequests() {
        if (kind == 0)
            return;

        NetMessage pkt = new NetMessage();
        pkt.flags2 = (byte) 0x1b;
        NetMessage.Header header = new NetMessage.Header();
        header.sessionId = node.timestamp;
        header.timestamp = 0;
        header.port = 0;
        header.flags = 0;
        pkt.buffer = header.toBytes();
        pkt.subtype = 0x13;
        NetClient.getInstance().sendData(pkt.toBytes(), node, kind);

        pkt = new NetMessage();
        pkt.flags2 = (byte) 0xb2;
        header = new NetMessage.Header();
        header.sessionId = node.timestamp;
        header.timestamp = 0;
        header.port = 0;
        header.flags = 0;
        pkt.buffer = header.toBytes();
        pkt.subtype = 0x13;
        NetClient.getInstance().sendData(pkt.toBytes(), node, kind);
    }

    /**
     * Writes the session timestamp into the first 8 bytes of the buffer, low byte first, then
     * sends with mode 2 and the session's own mode. For example, timestamp 0x0000000000000102
     * gives the bytes 02 01 00 00 00 00 00 00. The buffer must hold at least 8 bytes. A null
     * session sends nothing.
     */
    private void sendNodeIdentify(GuardedConnection.SessionData session) {
        if (session == null)
            return;
        NetMessage pkt = new NetMessage();
        pkt.flags2 = (byte) 0x7a;
        pkt.subtype = 0x8;

        long timestamp = session.timestamp;
        int offset = 0;
        pkt.buffer[offset++] = (byte) (timestamp & 0x00ff);
        pkt.buffer[offset++] = (byte) ((timestamp >> 8) & 0x00ff);
        pkt.buffer[offset++] = (byte) ((timestamp >> 16) & 0x00ff);
        pkt.buffer[offset++] = (byte) ((timestamp >> 24) & 0x00ff);
        pkt.buffer[offset++] = (byte) ((timestamp >> 32) & 0x00ff);
        pkt.buffer[offset++] = (byte) ((timestamp >> 40) & 0x00ff);
        pkt.buffer[offset++] = (byte) ((timestamp >> 48) & 0x00ff);
        pkt.buffer[offset++] = (byte) ((timestamp >> 56) & 0x00ff);

        NetClient.getInstance().sendData(pkt.toBytes(), session, 2, session.mode);
    }

    /**
     * Builds a request with flags 4, flags2 0x15 and subtype 0x2b whose payload names the target
     * device by its stamp, the address and beta values, and the phone number. Nothing is sent when
     * kind is 0 or the target is null.
     */
    private void sendRelayCommand(DeviceRecord target, short address, short beta) {
        if (kind == 0)
            return;
        if (target == null)
            return;
        NetMessage reqPacket = new NetMessage();
        reqPacket.flags = 4;
        reqPacket.flags2 = 0x15;

        NetMessage.AddressInfo payload = new NetMessage.AddressInfo();
        target.storeStamp(payload.header);
        payload.address = address;
        payload.beta = beta;
        // Arrays.copyOf cuts the phone number bytes to exactly 20: a 10-byte number gets 10 zero
        // bytes appended, and a longer one is truncated.
        payload.host = Arrays.copyOf(prefStore.getUserPhoneNumber().getBytes(), 20);
        reqPacket.buffer = payload.toBytes();

        reqPacket.subtype = 0x2b;

        NetClient.getInstance().sendData(reqPacket.toBytes(), node, kind);
    }

    /**
     * Redraws the name, relay toggle and sensor light from device. It is called from
     * reconnectListener, from dataListener when a status packet needs a refresh, and after a
     * connect copies in the session's entry.
     */
    private void refreshViews() {
        // Names of 10 or more characters use 16 sp, so an 11-character name gets 16 sp while a
        // 9-character name gets 20 sp.
        if (device.name.length() >= 10)
            deviceNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        else
            deviceNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        deviceNameText.setText(device.name);

        // Bit 2 of relayOnBits is the relay state; setChecked is called only on a change.
        boolean toggleFlag = (device.calibration.relayOnBits & 0x4) > 0;
        if (toggleFlag != relayToggle.isChecked())
            relayToggle.setChecked(toggleFlag);

        // Devices with deviceTypeCode 0x15b read sensor bit 2 of sensorStateBits; all others read bit 0.
        if (device.deviceTypeCode == 0x15b) {
            if ((device.calibration.sensorStateBits & 0x4) > 0)
                sensorImage.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            else
                sensorImage.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
        } else {
            if ((device.calibration.sensorStateBits & 0x1) > 0)
                sensorImage.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            else
                sensorImage.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
        }
    }

    /**
     * Android calls this before onResume when a child screen returns, so clearing resumed here
     * lets the following onResume reconnect instead of finishing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes of -77 or lower mean a screen further down asked the whole chain to close, so the
        // same code is passed up.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }
        resumed = false;

        switch (requestCode) {
            // Result from the setup screen: the returned device replaces local state and a
            // reconnect is flagged. NEED_FINISH closes this screen with -77 as well.
            case 62:
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        boolean needFinish = data.getExtras().getBoolean("NEED_FINISH", false);
                        device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                        deviceBackup = device.copy();
                        deviceChanged = true;
                        needReconnect = true;
                        if (needFinish) {
                            setResult(-77);
                            finish();
                        }
                    }
                }
                break;

            // Result from the schedule screen: the returned device replaces local state without
            // flagging a reconnect. The history screen (59) has no case, so only the -77 check
            // applies to it.
            case 63:
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                        deviceBackup = device.copy();
                        deviceChanged = true;
                    }
                }
                break;
        }
    }

    /**
     * When a device exists, it is returned to the caller with RESULT_OK so the caller sees any
     * changes made here; with no device, the default back behaviour runs and returns no data.
     */
    @Override
    public void onBackPressed() {
        if (kind == 0 && device == null) {
            super.onBackPressed();
            return;
        }
        if (device == null) {
            super.onBackPressed();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("DEVICE", device);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (lastOrientation != config.orientation) {
            lastOrientation = config.orientation;
        }
    }

    /**
     * Unless kind is 0, a DEVICE extra must be supplied, because the camera setup below reads
     * device.calibration.cameraIds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_user_lcbox_config2_1cam);

        this.forceMode = getIntent().getIntExtra("FORCEMODE", 0);
        this.node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        this.kind = getIntent().getIntExtra("KIND", 0);
        this.device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // For kind 0 with no device, a placeholder record built with type code 307 gives the
        // screen something to display.
        if (this.kind == 0 && this.device == null) {
            this.device = new DeviceRecord((short) 307);
        }
        if (this.device != null)
            this.deviceBackup = this.device.copy();

        this.messageDialog = new DialogManager(this);
        this.foregroundReceiver = new Receive_Foreground(this, device);
        this.notifier = new DeviceIconLoader();
        this.prefStore = new SettingsStore(this.getApplicationContext());
        this.dataStore = new AppDatabase(this);

        this.cameraPanel = new CameraScreenController(this);

        this.resumed = false;
        this.needReconnect = true;

        //----------------------------------------------------------------------------E Member Variables


        //----------------------------------------------------------------------------S View 相關
        this.deviceNameText = (TextView) findViewById(R.id.txtDeviceName_user_lcbox_config);
        this.videoLayout = (LinearLayout) findViewById(R.id.llayoutVideo_user_lcbox_config);

        this.talkImage = (ImageView) findViewById(R.id.imgTalk_user_lcbox_config);

        //----------------------------------------------------------------------------E View 相關
        //----------------------------------------------------------------------------S 按鈕 介面
        this.relayToggle = (ToggleButton) findViewById(R.id.tbtnRelay03_user_lcbox_config);
        this.sensorImage = (ImageView) findViewById(R.id.imgSensor1_user_lcbox_config);
        ImageView scheduleButton = (ImageView) findViewById(R.id.imgSchedule_user_lcbox_config);
        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_lcbox_config);
        ImageView homeButton = (ImageView) findViewById(R.id.imgHome_user_lcbox_config);
        ImageView historyButton = (ImageView) findViewById(R.id.imgHistory_user_lcbox_config);
        ImageView configButton = (ImageView) findViewById(R.id.imgSetup_user_lcbox_config);

        this.accessLevel = 0;
        // Each kind reads the access level from a different SessionData field: kind 1 from
        // node.kind, kind 2 from node.flags and kind 3 from node.level; any other kind gets full
        // access. When the application's mainActive flag is set, full access applies regardless.
        switch (this.kind) {
            case 1:
                this.accessLevel = node.kind;
                break;
            case 2:
                this.accessLevel = node.flags;
                break;
            case 3:
                this.accessLevel = node.level;
                break;
            default:
                this.accessLevel = 1;
        }
        if (ApplicationIOTNoGroup.getInstance().mainActive)
            this.accessLevel = 1;
        if (this.accessLevel != 1) {
            // INVISIBLE keeps the button's space in the layout while hiding it.
            configButton.setVisibility(View.INVISIBLE);
        }
        String localAddress = NetworkUtils.getLocalIpAddress(this);
        if (localAddress != null) {
            byte[] uuid = localAddress.getBytes();
            phoneId = 0;
            for (int i = 0; i < uuid.length; i++) {
                phoneId = (phoneId << 8) | uuid[i];
            }
        }

        //----------------------------------------------------------------------------S 相機區域------------
        long[] timeList = new long[1];
        timeList[0] = device.calibration.cameraIds[0];
        this.cameraPanel.currentSession = node;
        this.cameraPanel.mode = this.kind;
        this.cameraPanel.deviceManager = device;
        this.cameraPanel.dialogHelper = messageDialog;
        this.cameraPanel.deviceDb = prefStore;
        this.cameraPanel.registry = dataStore;
        this.cameraPanel.relayListener = dataListener;
        this.cameraPanel.handler = messageHandler;
        this.cameraPanel.channelIds = timeList;
        this.cameraPanel.container = videoLayout;
        this.cameraPanel.keepAlive = true;
        this.cameraPanel.initArrays();
        //----------------------------------------------------------------------------E 相機區域

        //----------------------------------------------------------------------------S 按鈕事件------------
        backButton.setClickable(true);
        backButton.setOnClickListener(buttonClickListener);
        homeButton.setClickable(true);
        homeButton.setOnClickListener(buttonClickListener);
        historyButton.setClickable(true);
        historyButton.setOnClickListener(buttonClickListener);
        configButton.setClickable(true);
        configButton.setOnClickListener(buttonClickListener);
        relayToggle.setClickable(true);
        relayToggle.setOnClickListener(buttonClickListener);
        scheduleButton.setClickable(true);
        scheduleButton.setOnClickListener(buttonClickListener);    //排程

        talkImage.setClickable(true);
        talkImage.setOnClickListener(buttonClickListener);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Intent intent;
            int id = v.getId();
            switch (id) {
                // The ToggleButton has already flipped its own checked state when this runs.
                // Checking sets bit 2 but keeps only the low byte; unchecking clears bit 2 and the
                // high byte. For example, 0x0103 becomes 0x0007 when checked, and 0x0107 becomes
                // 0x0003 when unchecked.
                case R.id.tbtnRelay03_user_lcbox_config:
                    if (kind == 0)
                        return;
                    if (relayToggle.isChecked()) {
                        device.calibration.relayOnBits = (short) (((device.calibration.relayOnBits & 0xFF) | 0x0004));
                    } else {
                        device.calibration.relayOnBits = (short) (device.calibration.relayOnBits & 0x00FB);
                    }
                    // Copies the new bits into deviceBackup so both records stay in step before
                    // the device replies.
                    deviceBackup.calibration.relayOnBits = device.calibration.relayOnBits;

                    // Sends address 4 with beta 1 for on or 0 for off, then shows a spinner for
                    // 6000 ms. A 0x42 status reply dismisses it; if none arrives,
                    // reconnectListener redraws the views.
                    sendRelayCommand(device, (short) 0x0004, (short) (relayToggle.isChecked() ? 1 : 0));
                    messageDialog.setTimeoutListener(reconnectListener);
                    messageDialog.showSpinnerTimed(6000);
                    break;

                case R.id.imgTalk_user_lcbox_config:
                    // State 1 starts talking and state 2 stops it. In state 0, which lasts from
                    // onPause until the next onResume, a click changes nothing.
                    if (talkState == 1) {
                        talkImage.setImageResource(R.drawable.img_doorbell_sound_circle_inverse);
                        cameraPanel.onTalkPressed();
                        talkState = 2;
                    } else if (talkState == 2) {
                        talkImage.setImageResource(R.drawable.img_doorbell_sound_circle);
                        cameraPanel.onTalkReleased();
                        talkState = 1;
                    }
                    break;


                case R.id.imgBack_user_lcbox_config:
                    onBackPressed();
                    break;
                case R.id.imgHome_user_lcbox_config:
                    setResult(-77);
                    finish();
                    break;
                case R.id.imgHistory_user_lcbox_config:
                    intent = new Intent(ActivityUserLCBoxConfig_1cam.this, ActivityUserLCBoxHistory.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);

                    // The camera channel is passed on only when its needInit flag is set and the
                    // channel exists.
                    if (cameraPanel.needInit[0] && cameraPanel.channels[0] != null)
                        intent.putExtra("DEVICE_CAMERA_0", cameraPanel.channels[0]);
                    startActivityForResult(intent, 59);
                    break;
                case R.id.imgSetup_user_lcbox_config:
                    intent = new Intent(ActivityUserLCBoxConfig_1cam.this, ActivityUserLCBoxSetting.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    startActivityForResult(intent, 62);
                    break;
                case R.id.imgSchedule_user_lcbox_config:
                    intent = new Intent(ActivityUserLCBoxConfig_1cam.this, ActivityUserLCBoxSchedule2List.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    // RELAY_INDEX 2 is the same bit position as the 0x4 mask that the relay toggle
                    // sets and reads.
                    intent.putExtra("RELAY_INDEX", 2);
                    startActivityForResult(intent, 63);
                    break;
            }
        }
    };

    /**
     * Releases the icon cache and bitmap, closes both stores and releases the camera panel; the
     * null checks cover stores that were never created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.notifier.clearCache();
        this.notifier.releaseBitmap();

        if (prefStore != null)
            prefStore.close();
        if (dataStore != null)
            dataStore.close();

        this.cameraPanel.release();
    }

    /**
     * Tears down everything onResume starts. The camera panel is stopped, talk is reset to state
     * 0, the NetClient connection is dropped when kind is not 0, and any pending ConnectWaiter is
     * stopped. Because the connection is dropped here, the next resume must connect again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        messageDialog.dismissProgress();
        cameraPanel.onDestroy();

        talkImage.setImageResource(R.drawable.img_doorbell_sound_circle);
        talkState = 0;

        if (kind != 0) {
            //停止刷新狀態
            if (pollThread != null) {
                stopPolling = true;
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                }
                pollThread = null;
            }
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.stop();

        if (connectTask != null) {
            connectTask.stop();
            connectTask = null;
        }
        messageDialog.dismissAlert();

        this.notifier.clearCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume that does not follow onActivityResult (for example, coming back after the app
        // was sent to the background) finds resumed still true and closes the chain with -77.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;

        // Enables the talk button for this visible period; onPause sets it back to 0.
        talkState = 1;
        this.cameraPanel.reset();

        foregroundReceiver.start();

        if (kind != 0) {

            // Each branch connects for one device, its macAddress, with dataListener receiving
            // packets and connectListener receiving the outcome; only FORCEMODE 2 passes the extra
            // argument 1.
            if (forceMode == 1) {
                long[] tt = new long[1];
                tt[0] = device.macAddress;

                NetClient.getInstance().connect(
                        this.getApplicationContext(), node, kind, tt, dataListener, connectListener
                );
            } else if (forceMode == 2) {
                long[] tt = new long[1];
                tt[0] = device.macAddress;

                NetClient.getInstance().connect(
                        this.getApplicationContext(), node, kind, tt, dataListener, connectListener, 1
                );
            } else {
                long[] tt = new long[1];
                tt[0] = device.macAddress;

                NetClient.getInstance().connect(
                        this.getApplicationContext(), node, kind, tt, dataListener, connectListener
                );
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the low 32 bits of macAddress after the cast to int.
        if (device != null)
            notificationManager.cancel((int) device.macAddress);
        else
            notificationManager.cancel(1);
    }

    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };

    //用於處理有關資料接收解析等動作
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        public void onRecv(byte[] buffer, GuardedConnection.SessionData host, int mode, int serialNumber) {
            //資料接收處理
            cameraPanel.onPacketReceived(buffer, host, mode, serialNumber);
            if (mode != kind)
                return;

            if (mode == 1 && host == null)
                return;

            if (mode == 3 && host == null)
                return;

            if (buffer[1] != 0)
                return;

            // Handles 0x1c and 0x42 full status packets. Packets whose preamble does not match
            // deviceBackup belong to another device and are dropped.
            if (buffer[2] == (byte) 0x1c ||
                    buffer[2] == (byte) 0x42) {
                boolean refreshFlag = true;
                NetMessage inPkt = new NetMessage(buffer);
                NetMessage.FullStatus rpkt = new NetMessage.FullStatus();
                rpkt.fromBytes(inPkt.buffer);

                if (!deviceBackup.equals(rpkt.preamble))
                    return;
                // A 0x42 closes the spinner only when that spinner came from a relay click, as
                // shown by reconnectListener being its timeout listener.
                if (buffer[2] == (byte) 0x42) {
                    // 讓目前在loading的畫面消失
                    if (messageDialog.isProgressShowing()) {
                        if (reconnectListener.equals(messageDialog.getTimeoutListener())) {
                            messageDialog.dismissProgress();
                        }
                    }
                }

                // The views are redrawn when the received record differs from deviceBackup. A 0x1c
                // that arrives while a spinner shows is not redrawn, and a 0x42 is always redrawn.
                // In every case device and deviceBackup take the new data.
                DeviceRecord received = new DeviceRecord((short) 0);
                received.readFrom(rpkt);
                refreshFlag = !received.matchesByCode(deviceBackup, rpkt.preamble.port);
                if (messageDialog.isProgressShowing() && buffer[2] == (byte) 0x1C) {
                    refreshFlag = false;
                }
                if (buffer[2] == (byte) 0x42) {
                    refreshFlag = true;
                }

                device.readFrom(rpkt);
                deviceBackup = device.copy();

                if (!refreshFlag)
                    return;

                refreshViews();

            } else if (buffer[2] == (byte) 0xb3 ||
                    buffer[2] == (byte) 0xba) {
                NetMessage inPkt = new NetMessage(buffer);
                NetMessage.ExtendedRecord5 rpkt = new NetMessage.ExtendedRecord5();
                rpkt.fromBytes(inPkt.buffer);
                if (!deviceBackup.equals(rpkt.preamble))
                    return;
                device.loadFromExtendedRecord(rpkt);
                deviceBackup.loadFromExtendedRecord(rpkt);


            } else if (buffer[2] == (byte) 0xc3) {
                NetMessage inPkt = new NetMessage(buffer);
                NetMessage.Roster rpkt = new NetMessage.Roster();
                rpkt.parse(inPkt.buffer);
                if (
                        (rpkt.header.sessionId != device.sequence) ||
                                (rpkt.header.timestamp != device.macAddress) ||
                                (rpkt.header.flags != device.kind)
                )
                    return;
                if (rpkt.stamp != phoneId)
                    return;
                if (rpkt.minor == 0) {
                    if (pollThread != null) {
                        stopPolling = true;
                        if (pollThread != null && pollThread.isAlive()) {
                            pollThread.interrupt();
                        }
                        pollThread = null;
                    }
                    messageDialog.dismissProgress();

                } else if (rpkt.major >= 0 && rpkt.major < 5) {
                    int tmp;
                    for (int j = 0, k = 0; j < 5 && k < rpkt.minor; j++) {
                        k++;
                        if (rpkt.slots[j].index >= 0) {
                            tmp = rpkt.slots[j].index;
                        }
                    }

                }
            } else if (buffer[2] == (byte) 0xc6) {
                if (pollThread == null || !pollThread.isAlive()) {
                    needReconnect = false;
                }
                sendStatusRequests();

            } else if (buffer[2] == 0x7e) {
                if (kind != 2)
                    return;
                NetMessage inPkt = new NetMessage(buffer);
                NetMessage.LargeRecord rpkt = new NetMessage.LargeRecord();
                rpkt.fromBytes(inPkt.buffer);
                if (rpkt.minor != 0x1)
                    return;
                // The value 4 is passed to ConnectFailText to pick the alert text.
                int TIMEOUT_FAIL = 4;
                if (rpkt.id != node.timestamp)
                    return;
                messageDialog.dismissProgress();
                messageDialog.setNegativeListener(exitListener);
                messageDialog.setPositiveListener(null);
                messageDialog.showAlert(
                        true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), TIMEOUT_FAIL)
                );

            } else if (buffer[2] == 0x76) {
                NetMessage inPkt = new NetMessage(buffer);
                NetMessage.FlagBlock rpkt = new NetMessage.FlagBlock();
                rpkt.fromBytes(inPkt.buffer);
                if (rpkt.flag != 0)
                    return;
                int TIMEOUT_FAIL = 4;
                if (
                        (device.sequence != rpkt.header.sessionId) ||
                                (device.macAddress != rpkt.header.timestamp)
                )
                    return;
                messageDialog.dismissProgress();
                messageDialog.setNegativeListener(exitListener);
                messageDialog.setPositiveListener(null);
                messageDialog.showAlert(
                        true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), TIMEOUT_FAIL)
                );
            }
        }

        // Large data is handled entirely by the camera panel.
        public void onLargeDataRecv(String sn, int mode, byte[] blobData) {
            cameraPanel.onCommandReceived(sn, mode, blobData);
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        // Null sessions are ignored. Status requests are sent before node and kind are replaced,
        // so they use the values held before this call.
        public void onConnectComplete(GuardedConnection.SessionData node, int mode) {
            if (node == null)
                return;

            connectTask = null;
            messageDialog.dismissProgress();
            sendStatusRequests();

            ActivityUserLCBoxConfig_1cam.this.node = node;
            ActivityUserLCBoxConfig_1cam.this.kind = mode;

            // The session list searched for this device depends on the mode: lineItems for 1,
            // history for 2 and frames for 3.
            ArrayList<DeviceRecord> devices = null;
            if (mode == 1) {
                devices = ActivityUserLCBoxConfig_1cam.this.node.lineItems;
            } else if (mode == 3) {
                devices = ActivityUserLCBoxConfig_1cam.this.node.frames;
            } else if (mode == 2) {
                devices = ActivityUserLCBoxConfig_1cam.this.node.history;
            }

            // Without a device returned from a child screen, the matching entry (same sequence,
            // macAddress and kind) from the session's list replaces the local state; otherwise the
            // returned device is kept and the flag is cleared once.
            if (!deviceChanged) {
                if (devices != null) {
                    for (DeviceRecord mm : devices) {
                        if (mm.sequence == device.sequence &&
                                mm.macAddress == device.macAddress &&
                                mm.kind == device.kind) {
                            // 找到相同裝置, 更新目前資料
                            ActivityUserLCBoxConfig_1cam.this.device.assign(mm);
                            deviceBackup = device.copy();
                            refreshViews();

                            break;
                        }
                    }

                }
            } else {
                deviceChanged = false;
            }

            // Only service states 2 and 3 go on to the camera setup; any other state shows an
            // error alert that exits with -77. For kind 2, a session that is not marked dirty is
            // identified first.
            int state = NetClient.getInstance().getServiceState();
            if (state == 2 || state == 3)	{
                if (kind == 2) {
                    if (!node.dirty) {
                        sendNodeIdentify(node);
                    }
                }
                if (needReconnect) {
                    if (pollThread == null || !pollThread.isAlive()) {
                        needReconnect = false;
                    }
                }

                // The camera panel is given the new session and mode, and its first and only
                // channel is selected.
                cameraPanel.onDeviceChanged(node, mode);
                cameraPanel.onChannelSelected(0);
            } else {
                messageDialog.setNegativeListener(exitListener);
                messageDialog.setPositiveListener(null);
                messageDialog.showAlert(
                        true,
                        getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_errormode)
                );
            }
        }

        // Failures for another session or mode are ignored. If a ConnectWaiter is already pending,
        // 10000 is added to the code; any code of 10000 or more is final and shows the alert for
        // code - 10000. For example, code 3 with a pending waiter becomes 10003 and shows the text
        // for 3. Otherwise a spinner is shown and a ConnectWaiter retries with the original code.
        public void onConnectFail(int code, GuardedConnection.SessionData node, int modeandnum) {
            if (node == null)
                return;
            if (node.timestamp != ActivityUserLCBoxConfig_1cam.this.node.timestamp ||
                    ActivityUserLCBoxConfig_1cam.this.kind != modeandnum)
                return;

            if (connectTask != null) {
                code += 10000;
            }
            if (code >= 10000) {
                messageDialog.dismissProgress();
                messageDialog.setNegativeListener(exitListener);
                messageDialog.setPositiveListener(null);
                messageDialog.showAlert(
                        true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), code - 10000)
                );
                return;
            } else {
                if (connectTask != null && connectTask.isRunning())
                    return;
                if (!messageDialog.isProgressShowing())
                    messageDialog.showSpinner();
                long[] tt = new long[1];
                tt[0] = device.macAddress;
                connectTask = new ConnectWaiter(
                        ActivityUserLCBoxConfig_1cam.this, code, ActivityUserLCBoxConfig_1cam.this.node, modeandnum, tt, dataListener, connectListener
                );
                connectTask.start();
            }
        }

        // Stream failures are handled entirely by the camera panel.
        public void onLargeDataFail(String sn, int mode) {
            cameraPanel.onStreamError(sn, mode);
        }
    };

}
