/*
 * Shows a device's two relays and switches them over a network session. onCreate reads the device,
 * session and kind from the intent, onResume opens the connection through NetClient, and onPause
 * closes it again. Received status frames update device and its comparison copy savedDevice, and
 * the UI is redrawn only when the record differs. Clicks change relayStates locally, send a relay
 * command and show a timed spinner until a reply or the timeout. A failed connection hands off to
 * a ConnectWaiter, and failure alerts finish the screen with result -77 when dismissed.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps two copies of the device: device is what the UI shows and what commands are built from,
 * and savedDevice is the last state used to decide whether an incoming status changes anything.
 */
public class ActivityUserMotorConfig extends Activity {

    private int lastOrientation = -1;
    GuardedConnection.SessionData node;
    /**
     * Session kind from the intent. 0 means no session, so connecting, status requests and relay
     * commands are all skipped. When a connection completes, 1, 2 and 3 select the session's
     * lineItems, history or frames.
     */
    private int kind;
    DeviceRecord device;
    DeviceRecord savedDevice;

    private DialogManager dialogHelper;
    private Receive_Foreground foregroundReceiver;
    /**
     * Taken from the FORCEMODE extra; a value of 2 makes onResume pass an extra argument of 1 to
     * connect.
     */
    private int forceMode;
    /**
     * Set on the first onResume; if it is still set on a later resume, the screen closes with -77.
     * onActivityResult clears it, so coming back from another screen does not close this one.
     */
    private boolean resultSet;
    /**
     * Set when the settings screen returns an edited device, so the next completed connection
     * keeps that edit instead of the session's record; it is cleared after one use.
     */
    private boolean skipDeviceMatch;
    /**
     * A value of 1 keeps the setup button visible; onCreate works it out.
     */
    private byte nodeType;


    private SettingsStore serviceHelper;
    private long phoneId;
    TextView deviceNameText;
    ToggleButton relay01Toggle;
    ToggleButton relay02Toggle;
    ImageView stopImage;
    ImageView offImage;
    ImageView onImage;
    /**
     * Non-null while a reconnect attempt is pending; onConnectFail uses it to tell a first failure
     * from a failure after reconnecting.
     */
    private ConnectWaiter reconnectTask;
    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {

        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData nodeRef, int kindRef, int frameRef) {
            // Frames for another session kind are ignored, and kinds 1 and 3 also need a session.
            if (kindRef != kind) {
                return;
            }
            if (kindRef == 1 && nodeRef == null) {
                return;
            }
            if (kindRef == 3 && nodeRef == null) {
                return;
            }
            // data[1] must be 0, and data[2] selects the message type.
            if (data[1] == 0) {
                if (data[2] == 0x1c || data[2] == 0x42)
                {
                    NetMessage msg = new NetMessage(data);
                    NetMessage.ExtendedRecord2 vinfo2 = new NetMessage.ExtendedRecord2();
                    vinfo2.fromBytes(msg.buffer);
                    // Only status for the shown device is used: the header's sessionId, timestamp,
                    // port and flags must equal savedDevice's sequence, macAddress, deviceTypeCode
                    // and kind.
                    if (vinfo2.header.sessionId != savedDevice.sequence || vinfo2.header.timestamp != savedDevice.macAddress || vinfo2.header.port != savedDevice.deviceTypeCode || vinfo2.header.flags != savedDevice.kind) {
                        return;
                    }
                    // A 0x42 reply ends the spinner only when a relay click started it, because
                    // only those clicks set connectTimeoutListener; a spinner shown for a
                    // reconnect stays up.
                    if (data[2] == 0x42 && dialogHelper.isProgressShowing()) {
                        //only process timeout dialog
                        if (connectTimeoutListener.equals(dialogHelper.getTimeoutListener())) {
                            dialogHelper.dismissProgress();
                        }
                    }
                    DeviceRecord bakVinfo = new DeviceRecord((short) 0);
                    bakVinfo.loadFrom(vinfo2);
                    // The change test runs against savedDevice before savedDevice is overwritten
                    // below.
                    boolean dataChange = !bakVinfo.matchesByCode(savedDevice, vinfo2.header.port);
                    // While a spinner is up, a 0x1c frame does not redraw the UI, but device and
                    // savedDevice still take its values.
                    if (dialogHelper.isProgressShowing() && data[2] == 0x1c) {
                        dataChange = false;
                    }
                    device.loadFrom(vinfo2);
                    savedDevice = device.copy();
                    if (dataChange) {
                        refreshUi();
                    }
                } else if (data[2] == 0x7e) {
                    // Only kind 2 sessions act on this frame, and only when it has minor 1 and an
                    // id equal to the session's timestamp.
                    if (kind != 2) {
                        return;
                    }
                    NetMessage msg = new NetMessage(data);
                    NetMessage.LargeRecord vinfoL = new NetMessage.LargeRecord();
                    vinfoL.fromBytes(msg.buffer);
                    if (vinfoL.minor != 1) {
                        return;
                    }
                    if (vinfoL.id != node.timestamp) {
                        return;
                    }
                    dialogHelper.dismissProgress();
                    dialogHelper.setNegativeListener(dismissListener);
                    dialogHelper.setPositiveListener(null);
                    // Shows failure text 4; dismissing the alert finishes the screen with -77
                    // through dismissListener.
                    dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));

                } else if (data[2] == 0x76) {
                    NetMessage msg = new NetMessage(data);
                    NetMessage.FlagBlock sn = new NetMessage.FlagBlock();
                    sn.fromBytes(msg.buffer);
                    // Only flag 0 for this device's sequence and macAddress shows the failure alert.
                    // Dismissing the alert closes the screen with -77.
                    if (sn.flag != 0) {
                        return;
                    }
                    if (device.sequence != sn.header.sessionId || device.macAddress != sn.header.timestamp) {
                        return;
                    }

                    dialogHelper.dismissProgress();
                    dialogHelper.setNegativeListener(dismissListener);
                    dialogHelper.setPositiveListener(null);
                    dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
            }
        }

        @Override
        public void onLargeDataRecv(String fname, int kind, byte[] data) {

        }
    };
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {

        @Override
        public void onConnectComplete(GuardedConnection.SessionData nodeRef, int kindRef) {
            if (nodeRef == null) {
                return;
            }

            // A completed connection ends any reconnect cycle, so a later failure is treated as a
            // first failure again.
            reconnectTask = null;

            dialogHelper.dismissProgress();

            sendStatusRequests();

            node = nodeRef;
            kind = kindRef;

            ArrayList<DeviceRecord> list = null;

            if (kind == 1) {
                list = node.lineItems;
            } else if (kind == 3) {
                list = node.frames;
            } else if (kind == 2) {
                list = node.history;
            }
            // The record matched by sequence, macAddress and kind in the session's list replaces the
            // local copy. This is skipped once after the settings screen returns an edited device,
            // so the edit is not overwritten.
            if (!skipDeviceMatch) {
                if (list != null) {
                    for (DeviceRecord vinfo : list) {
                        if (vinfo.sequence == device.sequence && vinfo.macAddress == device.macAddress && vinfo.kind == device.kind) {
                            device.assign(vinfo);
                            savedDevice = device.copy();
                            refreshUi();
                            break;
                        }
                    }
                }
            } else {
                skipDeviceMatch = false;
            }

            // Service states 2 and 3 are accepted; any other state shows the error-mode alert,
            // which closes the screen when dismissed.
            int serviceState = NetClient.getInstance().getServiceState();
            if (serviceState == 2 || serviceState == 3) {
                if (kind == 2) {
                    // For kind 2, the session address is sent only while the session is not marked
                    // dirty.
                    if (!node.dirty) {
                        sendNodeAddress(node);
                    }
                }
            } else {
                dialogHelper.setNegativeListener(dismissListener);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            }
        }

        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData nodeRef, int kindRef) {
            if (nodeRef == null) {
                return;
            }
            // Failures for another session timestamp or kind are ignored.
            if (nodeRef.timestamp != node.timestamp || kind != kindRef) {
                return;
            }

            // Once a reconnect has started, a new failure is raised by 10000 so it takes the alert
            // branch. For example, code 3 becomes 10003 and the alert shows the text for 3. A code
            // already at 10000 or above goes straight to the alert.
            if (reconnectTask != null) {
                code += 10000;
            }

            if (code >= 10000) {
                dialogHelper.dismissProgress();
                dialogHelper.setNegativeListener(dismissListener);
                dialogHelper.setPositiveListener(null);
                String msg = ConnectFailText.getConnectFailText(getApplicationContext(), code - 10000);
                dialogHelper.showAlert(true, getString(R.string.dialog_title_message), msg);
            } else {
                // A first failure starts a ConnectWaiter with the same session, kind, device
                // macAddress and listeners, unless one is already running; the spinner stays up
                // meanwhile.
                if (reconnectTask != null) {
                    if (reconnectTask.isRunning()) {
                        return;
                    }
                }
                if (!dialogHelper.isProgressShowing()) {
                    dialogHelper.showSpinner();
                }
                long endTime = device.macAddress;
                long[] rooms = new long[1];
                rooms[0] = endTime;
                reconnectTask = new ConnectWaiter(ActivityUserMotorConfig.this, code, node, kind, rooms, receiveListener, connectListener);
                reconnectTask.start();
            }
        }

        @Override
        public void onLargeDataFail(String fname, int kind) {

        }
    };

    /**
     * Sends two requests that differ only in flags2 (0x1b and 0xb2). Both use subtype 0x13 and a
     * header whose only non-zero field is sessionId, set to the session's timestamp. Uses the node
     * and kind fields, and onConnectComplete calls it on every completed connection.
     */
    private void sendStatusRequests() {
        if (kind == 0) {
            return;
        }
        NetMessage netMsg = new NetMessage();
        netMsg.flags2 = 0x1b;

        NetMessage.Header header = new NetMessage.Header();
        header.sessionId = node.timestamp;      //sid
        header.timestamp = 0;   //ts
        header.port = 0;
        header.flags = 0;
        netMsg.buffer = header.toBytes();
        netMsg.subtype = 0x13;
        NetClient.getInstance().sendData(netMsg.toBytes(), node, kind);

        NetMessage netMsg2 = new NetMessage();
        netMsg2.flags2 = (byte) 0xb2;

        NetMessage.Header header2 = new NetMessage.Header();
        header2.sessionId = node.timestamp;      //sid
        header2.timestamp = 0;   //ts
        header2.port = 0;
        header2.flags = 0;
        netMsg2.buffer = header2.toBytes();
        netMsg2.subtype = 0x13;
        NetClient.getInstance().sendData(netMsg2.toBytes(), node, kind);
    }

    /**
     * Sends the session's timestamp as eight bytes, least significant first, in a subtype 0x08
     * message over kind 2 with the session's mode. For example, timestamp 0x0102 gives buf[0] =
     * 0x02, buf[1] = 0x01 and zeros after.
     */
    private void sendNodeAddress(GuardedConnection.SessionData nodeRef) {
        if (nodeRef == null) {
            return;
        }
        NetMessage netMsg = new NetMessage();
        netMsg.flags2 = 0x7a;

        long intId = nodeRef.timestamp;
        netMsg.subtype = 0x08;

        byte[] buf = netMsg.buffer;
        buf[0] = (byte) (intId & 0xff);
        buf[1] = (byte) ((intId >> 8) & 0xff);
        buf[2] = (byte) ((intId >> 16) & 0xff);
        buf[3] = (byte) ((intId >> 24) & 0xff);
        buf[4] = (byte) ((intId >> 32) & 0xff);
        buf[5] = (byte) ((intId >> 40) & 0xff);
        buf[6] = (byte) ((intId >> 48) & 0xff);
        buf[7] = (byte) ((intId >> 56) & 0xff);
        NetClient.getInstance().sendData(netMsg.toBytes(), nodeRef, 2, nodeRef.mode);

    }

    /**
     * Sends one relay command of subtype 0x2b for vinfo. The record's stamp fills the header,
     * flagId and value go into address and beta, and the user's phone number goes into host. The
     * click handlers pass flagId 1 or 2 to switch a relay on and 4 to switch off or stop, always
     * with value 1.
     */
    private void sendRelayCommand(DeviceRecord vinfo, short flagId, short value) {
        if (kind == 0) {
            return;
        }
        if (vinfo == null) {
            return;
        }
        NetMessage netMsg = new NetMessage();
        netMsg.flags = 0x04;
        netMsg.flags2 = 0x15;

        NetMessage.AddressInfo aset = new NetMessage.AddressInfo();
        vinfo.storeStamp(aset.header);
        aset.address = flagId;
        aset.beta = value;
        byte[] data = serviceHelper.getUserPhoneNumber().getBytes();
        // Arrays.copyOf pads with zero bytes or truncates, so host is always exactly 20 bytes; a
        // 10-character number gives 10 bytes followed by 10 zeros.
        aset.host = Arrays.copyOf(data, 20);

        netMsg.buffer = aset.toBytes();
        netMsg.subtype = 0x2b;
        NetClient.getInstance().sendData(netMsg.toBytes(), node, kind);
    }
    private void refreshUi() {
        deviceNameText.setText(device.name);
        updateRelayState();
    }

    /**
     * When this same code reaches this screen's onActivityResult, it is passed on and closes this
     * screen too.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    public ActivityUserMotorConfig() {
        // timeout handler that shows the timeout dialog; it is built but never kept
        new DialogManager.TimeoutListener() {
            @Override
            public void onTimeout() {
                dialogHelper.dismissProgress();
                dialogHelper.setNegativeListener(dismissListener);
                dialogHelper.setNeutralListener(null);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
            }
        };
    }

    /**
     * Set for relay clicks; when the timed spinner times out, only the relay display is redrawn
     * from device.
     */
    DialogManager.TimeoutListener connectTimeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            updateRelayState();
        }
    };

    /**
     * Bit 0 of relayStates drives relay 1 and the on image, and bit 1 drives relay 2 and the off
     * image. The stop image shows its first state when either bit is set. For example, 0x02 gives
     * relay 1 off, relay 2 on and stop image 1. A toggle is set only when it differs from its
     * current checked state.
     */
    private void updateRelayState() {
        boolean switchA = ((device.motorInfo.relayStates & 0x03) > 0);
        boolean switchB = ((device.motorInfo.relayStates & 0x01) > 0);
        boolean switchC = ((device.motorInfo.relayStates & 0x02) > 0);
        if (switchB != relay01Toggle.isChecked()) {
            relay01Toggle.setChecked(switchB);
        }
        if (switchC != relay02Toggle.isChecked()) {
            relay02Toggle.setChecked(switchC);
        }
        if (switchA == true) {
          stopImage.setImageResource(R.drawable.img_gas_stop_1);
        } else {
          stopImage.setImageResource(R.drawable.img_gas_stop_2);
        }

        onImage.setImageResource(switchB ? R.drawable.img_gas_on_2 : R.drawable.img_gas_on_1);
        offImage.setImageResource(switchC ? R.drawable.img_gas_off_2 : R.drawable.img_gas_off_1);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Each toggle shares a case with its image, so both act on the same bit.
            switch (v.getId()) {
                case R.id.tbtnRelay01_user_motor_config:
                case R.id.imgRelayOn_user_motor_config:
                    if (kind == 0) {
                        return;
                    }
                    // Switching relay 1 on sends flagId 1; switching it off sends flagId 4, the
                    // same code the stop image sends.
                    boolean sw = ((device.motorInfo.relayStates & 0x01) > 0);
                    if (!sw) {
                        device.motorInfo.relayStates |= 0x01;
                    } else {
                        device.motorInfo.relayStates &= 0xfefe;
                    }
                    // savedDevice takes the new state too, so the state the device reports back is
                    // compared with what was commanded.
                    savedDevice.motorInfo.relayStates =  device.motorInfo.relayStates;
                    if (!sw) {
                        sendRelayCommand(device, (short) 1, (short) 1);
                    } else {
                        sendRelayCommand(device, (short) 4, (short) 1);
                    }
                    // The UI changes before any reply arrives; the spinner, with
                    // connectTimeoutListener set, waits up to 6000 ms for a 0x42 reply.
                    updateRelayState();
                    dialogHelper.setTimeoutListener(connectTimeoutListener);
                    dialogHelper.showSpinnerTimed(6000L);
                    break;
                case R.id.tbtnRelay02_user_motor_config:
                case R.id.imgRelayOff_user_motor_config:
                    if (kind == 0) {
                        return;
                    }
                    // Same flow as relay 1, on bit 1: switching on sends flagId 2, and switching
                    // off sends flagId 4.
                    boolean sw2 = ((device.motorInfo.relayStates & 0x02) > 0);
                    if (!sw2) {
                        device.motorInfo.relayStates |= 0x02;
                    } else {
                        device.motorInfo.relayStates &= 0xfdfd;
                    }
                    savedDevice.motorInfo.relayStates =  device.motorInfo.relayStates;
                    if (!sw2) {
                        sendRelayCommand(device, (short) 2, (short) 1);
                    } else {
                        sendRelayCommand(device, (short) 4, (short) 1);
                    }
                    updateRelayState();
                    dialogHelper.setTimeoutListener(connectTimeoutListener);
                    dialogHelper.showSpinnerTimed(6000L);
                    break;
                case R.id.imgRelayStop_user_motor_config:
                    if (kind == 0) {
                        return;
                    }
                    // Clears relay bits 0 and 1.
                    device.motorInfo.relayStates &= ~0xff03;
                    // Stop always sends flagId 4, whatever the current relay bits are.
                    sendRelayCommand(device, (short) 4, (short) 1);
                    updateRelayState();
                    dialogHelper.setTimeoutListener(connectTimeoutListener);
                    dialogHelper.showSpinnerTimed(6000L);
                    break;
                case R.id.imgBack_user_motor_config: //back button
                    onBackPressed();
                    break;
                case R.id.imgHome_user_motor_config: //home button
                    setResult(-77);
                    finish();
                    break;
                case R.id.imgSetup_user_motor_config:
                    // Request code 62 is matched in onActivityResult to take back an edited
                    // device.
                    Intent intent = new Intent(ActivityUserMotorConfig.this, ActivityUserMotorSetting.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    startActivityForResult(intent, 62);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // With a device, back returns it with RESULT_OK so the caller gets the current state;
        // without one, the default back action runs.
        if (kind == 0 && device == null) {
            super.onBackPressed();
            return;
        }
        if (device == null) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent();
            intent.putExtra("DEVICE", device);
            setResult(RESULT_OK, intent);
            finish();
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
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_motor_config);

        forceMode = getIntent().getIntExtra("FORCEMODE", 0);
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // Without a session or a device, a blank record with code 0x013c is used so the screen can
        // still be drawn.
        if (kind == 0 &&  device == null) {
            device = new DeviceRecord((short) 0x013c);
        }
        if (device != null) {
            savedDevice = device.copy();
        }
        dialogHelper = new DialogManager(ActivityUserMotorConfig.this);

        foregroundReceiver = new Receive_Foreground(ActivityUserMotorConfig.this, device);
        serviceHelper = new SettingsStore(getApplicationContext());

        resultSet = false;

        deviceNameText = (TextView) findViewById(R.id.txtDeviceName_user_motor_config);
        relay01Toggle = (ToggleButton) findViewById(R.id.tbtnRelay01_user_motor_config);
        relay02Toggle = (ToggleButton) findViewById(R.id.tbtnRelay02_user_motor_config);
        stopImage = (ImageView) findViewById(R.id.imgRelayStop_user_motor_config);
        offImage = (ImageView) findViewById(R.id.imgRelayOff_user_motor_config);
        onImage = (ImageView) findViewById(R.id.imgRelayOn_user_motor_config);
        final ImageView backbtn =  (ImageView) findViewById(R.id.imgBack_user_motor_config);
        final ImageView homebtn =  (ImageView) findViewById(R.id.imgHome_user_motor_config);
        final ImageView setupbtn =  (ImageView) findViewById(R.id.imgSetup_user_motor_config);
        // nodeType comes from a different session field for each kind. mainActive forces it to 1,
        // and any value other than 1 hides the setup button.
        nodeType = 0;
        switch (kind) {
            case 1:
                nodeType = (byte) node.kind;
                break;
            case 2:
                nodeType = (byte) node.flags;
                break;
            case 3:
                nodeType = (byte) node.level;
                break;
            default:
                break;
        }
        if (ApplicationIOTNoGroup.getInstance().mainActive == true) {
            nodeType = 1;
        }
        if (nodeType != 1) {
            setupbtn.setVisibility(View.INVISIBLE);
        }

        // Each byte of the local IP address text is shifted in from the right, so only the last
        // eight bytes remain in the long. For example, "1.2" gives bytes 0x31, 0x2e, 0x32 and
        // phoneId 0x312e32.
        String localIpAddress = NetworkUtils.getLocalIpAddress(this);
        if (localIpAddress != null) {
            byte[] byteArray = localIpAddress.getBytes();
            long result = 0;
            for (byte b : byteArray) {
                result = (result << 8) | b;
            }
            phoneId = result;
        }

        backbtn.setClickable(true);
        backbtn.setOnClickListener(clickListener);
        homebtn.setClickable(true);
        homebtn.setOnClickListener(clickListener);
        setupbtn.setClickable(true);
        setupbtn.setOnClickListener(clickListener);

        relay01Toggle.setClickable(true);
        relay01Toggle.setOnClickListener(clickListener);
        relay02Toggle.setClickable(true);
        relay02Toggle.setOnClickListener(clickListener);
        stopImage.setClickable(true);
        stopImage.setOnClickListener(clickListener);
        offImage.setClickable(true);
        offImage.setOnClickListener(clickListener);
        onImage.setClickable(true);
        onImage.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceHelper != null) {
            serviceHelper.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes onResume: the connection, the foreground receiver and any reconnect are stopped,
        // and open dialogs are dismissed, so each resume begins with a new connect call.
        dialogHelper.dismissProgress();
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }

        foregroundReceiver.unregister();

        if (reconnectTask != null) {
            reconnectTask.stop();
            reconnectTask = null;
        }

        dialogHelper.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // For example, onCreate, onResume, onPause, onResume finishes here. A trip to the settings
        // screen passes through onActivityResult first and resumes normally.
        if (resultSet) {
            setResult(-77);
            finish();
            return;
        }
        resultSet = true;

        foregroundReceiver.register();
        if (kind == 0) {
            return;
        }
        // The device's macAddress is the only entry of the rooms array passed to connect.
        long endTime = device.macAddress;
        long[] rooms = new long[1];
        rooms[0] = endTime;
        if (forceMode == 2) {
            NetClient.getInstance().connect(getApplicationContext(), node, kind, rooms, receiveListener, connectListener, 1);
        }
        else {
            NetClient.getInstance().connect(getApplicationContext(), node, kind, rooms, receiveListener, connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (device != null) {
            // The notification id is the low 32 bits of macAddress. Without a device, id 1 is
            // cancelled.
            manager.cancel((int) device.macAddress);
        } else {
            manager.cancel(1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes at or below -77 are passed on to this screen's caller and close this
        // screen.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            resultSet = false;
            if (requestCode == 62) {
                // An edited device replaces both copies and makes the next completed connection
                // skip matching.
                if (data != null && resultCode == RESULT_OK) {
                    device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                    savedDevice = device.copy();
                    skipDeviceMatch = true;
                }
            }
        }
    }
}
