/*
 * Opens the overhead door settings screen that fits the device, connecting to the node first when
 * a connection is needed. onCreate reads the FORCEMODE, NODE, KIND and DEVICE extras and opens two
 * local databases. onResume either sends init commands and connects through the NetClient
 * singleton, or launches the target screen at once. When the connection completes or fails,
 * openTargetScreen calls resolveTargetCamera, which refreshes device from the node's record list,
 * chooses a linked camera and sets connectMode and the HiCam credentials. The resumed, launching
 * and returning flags together stop a second launch and make a later resume finish with result
 * -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.database.IotDeviceDatabase;
import com.box.satrizon.netservice.database.AvailableCamera;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;

/**
 * Gatekeeper screen for overhead door settings. It connects to the node when KIND is not 0, picks
 * an optional linked camera, then opens the settings screen that matches the device's deviceTypeCode with
 * request code 10 and passes its result back to the caller.
 */
public class ActivityUserOverheaddoor2ConfigPre extends Activity {
    /**
     * Read from the FORCEMODE extra and passed on to the target screen. A value of 2 makes
     * onResume call the connect overload that takes a trailing 1.
     */
    private int forceMode = 0;
    /**
     * Taken from the KIND extra and overwritten when a connection completes. A value of 0 means no
     * connection is made; 1, 3 and 2 pick the node's lineItems, frames and history lists in
     * resolveTargetCamera.
     */
    private int kind = 0;
    GuardedConnection.SessionData node;
    DeviceRecord device;
    /**
     * Set only by resolveTargetCamera; null means no camera is offered to the target screen.
     */
    DeviceRecord deviceCamera;
    private int connectMode;

    /**
     * Holds the HiCam records that resolveTargetCamera reads and writes; it is closed in
     * onDestroy.
     */
    private AppDatabase cameraManager;

    /**
     * Set on the first onResume, so any later resume that is not a return from the child finishes
     * the screen with -77.
     */
    private boolean resumed;
    /**
     * Set just before a target screen is started and cleared when a result comes back, so repeated
     * connect callbacks cannot start a second screen.
     */
    private boolean launching;
    /**
     * While set, onPause keeps the connection and the foreground receiver running, and the next
     * onResume finishes the screen instead of reconnecting.
     */
    private boolean returning;

    private Receive_Foreground foreground;
    /**
     * Records whether foreground still needs stopping, so onDestroy calls stop only after a start
     * that no pause has undone.
     */
    private boolean foregroundStarted;
    /**
     * Local device database, distinct from the NetClient singleton; resolveTargetCamera uses it
     * only to look up cameras by HiCam UID.
     */
    private IotDeviceDatabase netClient;

    private int orientation = -1;

    /**
     * Handles only packets whose kind matches the current kind, and for kinds 1 and 3 only when a
     * node is supplied. Matching status records are merged into device, so the values sent on to
     * the target screen include the latest reports.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int len) {
            if (kind != ActivityUserOverheaddoor2ConfigPre.this.kind) return;
            if (kind == 1 && node == null) return;
            if (kind == 3 && node == null) return;

            // The code in data[2] chooses the decoder: 28 or 66 is parsed as FullRecord2, and -77
            // or -70 as ComplexBlock. In both cases the record is merged only when its header
            // equals device.
            if (data[1] == 0) {
                if (data[2] == 28 || data[2] == 66) {
                    NetMessage msg = new NetMessage(data);
                    NetMessage.FullRecord2 rec2 = new NetMessage.FullRecord2();
                    rec2.fromBytes(msg.buffer);
                    if (!device.equals(rec2.header))
                        return;
                    device.loadMessage2(rec2);
                }
                else if (data[2] == -77 || data[2] == -70) {
                    NetMessage msg = new NetMessage(data);
                    NetMessage.ComplexBlock rec = new NetMessage.ComplexBlock();
                    rec.fromBytes(msg.buffer);
                    if (!device.equals(rec.header))
                        return;
                    device.loadMessage2(rec);
                }
            }
        }

        @Override
        public void onLargeDataRecv(String p_node, int kind, byte[] data) {
        }
    };

    /**
     * Both callbacks end in openTargetScreen. A failure therefore still opens the settings screen,
     * using whatever record lists the node already holds.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            if (node == null) return;
            NetClient netClient = NetClient.getInstance();

            // The node and kind handed to the callback replace the ones from the intent, so later
            // camera resolution and extras use the connected session.
            ActivityUserOverheaddoor2ConfigPre.this.node = node;
            ActivityUserOverheaddoor2ConfigPre.this.kind = kind;

            // A service state other than 2 or 3 ends the screen with result -77 and a toast,
            // without opening any target.
            int state = netClient.getServiceState();
            if (state != 2 && state != 3) {
                Toast.makeText(getApplicationContext(), "模式異常", Toast.LENGTH_SHORT).show();
                ActivityUserOverheaddoor2ConfigPre.this.setResult(-77);
                ActivityUserOverheaddoor2ConfigPre.this.finish();
                return;
            }

            openTargetScreen();
        }

        @Override
        public void onConnectFail(int reason, GuardedConnection.SessionData node, int kind) {
            if (node == null) return;
            // Ignores failure reports for another session timestamp or kind, so a late report from
            // an older attempt cannot open the screen.
            if (node.timestamp != ActivityUserOverheaddoor2ConfigPre.this.node.timestamp) return;
            if (ActivityUserOverheaddoor2ConfigPre.this.kind != kind) return;
            openTargetScreen();
        }

        @Override
        public void onLargeDataFail(String p_node, int size) {
        }
    };
    /**
     * These stay empty unless resolveTargetCamera takes the HiCam path, and they are only passed
     * on when it returns 1.
     */
    String hicamUid = "";
    String hicamUser = "";
    String hicamPassword = "";


    /**
     * Returns -1 when kind selects no list or the list is null, 1 when the chosen camera is a
     * HiCam camera, and 0 otherwise. Along the way it updates device, deviceCamera, connectMode,
     * the hicam fields and HiCamManager's lastTimestamp, and may save a HiCam record.
     */
    private int resolveTargetCamera() {
        ArrayList<DeviceRecord> devices = null;
        if (kind == 1) {
            devices = node.lineItems;
        }
        else if (kind == 3) {
            devices = node.frames;
        }
        else if (kind == 2) {
            devices = node.history;
        }
        if (devices == null) return -1;

        for (DeviceRecord record: devices) {
            // A record matches only when sequence, macAddress and kind all agree. Its contents are
            // then copied into device.
            if (record.sequence == device.sequence && record.macAddress == device.macAddress && record.kind == device.kind)
            {
                device.assign(record);
                break;
            }
        }

        deviceCamera = null;
        // The linked camera is the record whose macAddress equals doorInfo.stampTime. It is only
        // searched for when hairIndex is 1 and stampTime is nonzero.
        if (device.doorInfo.hairIndex == 1 && device.doorInfo.stampTime != 0) {
            for (DeviceRecord target: devices) {
                if (target.macAddress == device.doorInfo.stampTime) {
                    deviceCamera = target;
                    AppLogger.logInfo("ActivityUserOverheaddoor2ConfigPre", "Camera:find target camera");
                    break;
                }
            }
        }

        // Unless mainActive is set, a camera with userRight 0 is not offered. The flags are then
        // forced to 1 further down when mainActive is set.
        if (!ApplicationIOTNoGroup.getInstance().mainActive) {
            if (deviceCamera != null && deviceCamera.userRight == 0)
                deviceCamera = null;
        }
        // Unless dialogShown is set, an inactive deviceTypeCode 19 camera is not offered.
        if (!ApplicationIOTNoGroup.getInstance().dialogShown) {
            if (deviceCamera != null && deviceCamera.deviceTypeCode == 19 && !deviceCamera.cameraInfo.enabled)
                deviceCamera = null;
        }

        boolean isHiCam = false;
        if (deviceCamera != null && deviceCamera.deviceTypeCode == 19) {
            AppDatabase.CameraHiCam cameraHiCam = cameraManager.findCameraHiCamByKitMac(deviceCamera.macAddress);
            // A startText of at least 17 characters is treated as a HiCam ID. A missing record, or
            // one with kitMac 0, is filled from the camera and saved; if the netClient lookup
            // finds the ID, its camId and companyId replace kitMac and cameraType. An existing
            // record that holds a different ID only has its ID refreshed.
            if (deviceCamera.cameraInfo.startText.length() >= 17)
            {
                if (cameraHiCam == null || cameraHiCam.kitMac ==0) {
                    if (cameraHiCam == null)
                        cameraHiCam = new AppDatabase.CameraHiCam();
                    cameraHiCam.kitMac = deviceCamera.macAddress;
                    cameraHiCam.hicamId = deviceCamera.cameraInfo.startText;
                    cameraHiCam.cameraAuth = 0;
                    AvailableCamera timedValue = netClient.getCameraByHiUid(cameraHiCam.hicamId);
                    if (timedValue != null) {
                        cameraHiCam.kitMac = timedValue.camId;
                        cameraHiCam.cameraType = timedValue.companyId;
                    }
                    cameraManager.saveCameraHiCam(cameraHiCam);
                }
                else if (!deviceCamera.cameraInfo.startText.equals(cameraHiCam.hicamId)) {
                    cameraHiCam.hicamId = deviceCamera.cameraInfo.startText;
                    cameraManager.saveCameraHiCam(cameraHiCam);
                }
            }
            // The HiCam path needs a stored record with source 0 and a non-blank ID.
            if (cameraHiCam != null && cameraHiCam.source == 0 && !cameraHiCam.hicamId.trim().equals("")) {
                isHiCam = true;
                hicamUid = cameraHiCam.hicamId;
            }

            // auth is true when tierByte lacks any bit set in rankByte. For example, rankByte 0x06
            // with tierByte 0x04 gives 0x04 != 0x06, so the camera is dropped. HiCam cameras, and
            // records with cameraType 2 or more, are never dropped here.
            boolean auth = (deviceCamera.cameraInfo.tierByte & deviceCamera.cameraInfo.rankByte) != deviceCamera.cameraInfo.rankByte;
            if (isHiCam || (cameraHiCam != null && cameraHiCam.cameraType >= 2)) auth = false;
            if (auth == true) {
                deviceCamera = null;
                AppLogger.logInfo("ActivityUserOverheaddoor2ConfigPre", "Camera:No Auth");
            }
        }

        // connectMode priority: KIND 2 gives 2, and the node request is sent. KIND 3 gives 1. An
        // SSID beginning "SK-" gives 0. A deviceTypeCode 19 camera whose rtspHost starts with the current
        // subnet gives 0. Everything else gives 1.
        if (device != null) {
            if (kind == 2) {
                connectMode = 2;
                sendNodeRequest(node);
            }
            else {
                // The SSID and subnet are read only when kind is not 2. The subnet prefix has to
                // be non-empty before rtspHost is compared with it.
                String wifiSSID = NetworkUtils.getWifiSsid(getApplicationContext());
                String wifiIpPrefix = NetworkUtils.getIpSubnet(getApplicationContext());
                if (kind == 3) {
                    connectMode = 1;
                }
                else if (wifiSSID.startsWith("SK-")) {
                    connectMode = 0;
                }
                else if (deviceCamera != null && !wifiIpPrefix.equals("")) {
                    if (deviceCamera.deviceTypeCode == 19 && deviceCamera.cameraInfo.rtspHost.startsWith(wifiIpPrefix)) {
                        connectMode = 0;
                    }
                    else {
                        connectMode = 1;
                    }
                }
                else {
                    connectMode = 1;
                }
            }
        }
        else {
            connectMode = 0;
        }


        // Node fields are set to 1 only where their matching boolean is true, while
        // device.userRight is set to 1 unconditionally. Only the copies passed to the target
        // screen carry these values.
        if (ApplicationIOTNoGroup.getInstance().mainActive) {
            if (node.active) node.kind = 1;
            if (node.selected) node.level = 1;
            if (node.enabled) node.flags = 1;
            device.userRight = 1;
            if (deviceCamera != null) {
                deviceCamera.userRight = 1;
            }
        }

        if (ApplicationIOTNoGroup.getInstance().dialogShown) {
            if (deviceCamera != null) {
                deviceCamera.cameraInfo.enabled = true;
            }
        }

        // An empty nameText or prefixText falls back to "admin" for the user or the password.
        // HiCamManager records the camera's macAddress as lastTimestamp before the screen is
        // launched.
        if (isHiCam)
        {
            HiCamManager.getInstance().lastTimestamp = deviceCamera.macAddress;
            hicamUser = (deviceCamera.cameraInfo.nameText.equals("")?"admin":deviceCamera.cameraInfo.nameText);
            hicamPassword = (deviceCamera.cameraInfo.prefixText.equals("")?"admin":deviceCamera.cameraInfo.prefixText);
            AppLogger.logInfo("ActivityUserOverheaddoor2ConfigPre", "Camera:camhi camera");
            return 1;
        }
        else {
            AppLogger.logInfo("ActivityUserOverheaddoor2ConfigPre", deviceCamera==null?"Camera:no camera":"Camera:normal camera");
            return 0;
        }
    }

    /**
     * Writes the node timestamp little-endian into buffer[0..7]. For example, a timestamp of
     * 0x0102 gives buffer[0]=0x02, buffer[1]=0x01 and zeros in the rest. The message is sent with
     * kind 2 and the node's own mode.
     */
    private void sendNodeRequest(GuardedConnection.SessionData node) {
        if (node == null) return;

        NetMessage msg = new NetMessage();
        msg.flags2 = 122;
        msg.subtype = 8;
        long ts = node.timestamp;
        msg.buffer[0] = (byte) (ts & 0xFF);
        msg.buffer[1] = (byte) ((ts >> 8) & 0xFF);
        msg.buffer[2] = (byte) ((ts >> 16) & 0xFF);
        msg.buffer[3] = (byte) ((ts >> 24) & 0xFF);
        msg.buffer[4] = (byte) ((ts >> 32) & 0xFF);
        msg.buffer[5] = (byte) ((ts >> 40) & 0xFF);
        msg.buffer[6] = (byte) ((ts >> 48) & 0xFF);
        msg.buffer[7] = (byte) ((ts >> 56) & 0xFF);
        NetClient.getInstance().sendData(msg.toBytes(), node, 2, node.mode);
    }

    /**
     * The launching check comes after resolveTargetCamera, so camera resolution and its database
     * writes run on every call even when the launch is skipped. Both launching branches map
     * deviceTypeCode the same way: 348, 349 and 350 go to the US screen, 313 to TV, 314 to
     * Curtain, and anything else to the default screen.
     */
    private void openTargetScreen() {
        Intent intent = null;
        int resultTargetCamera = resolveTargetCamera();
        switch (resultTargetCamera) {
            case 1:
                if (launching) {
                    return;
                }
                launching = true;
                switch (device.deviceTypeCode) {
                    case 349: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigUS.class); break;
                    case 348: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigUS.class); break;
                    case 350: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigUS.class); break;
                    case 313: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigTV.class); break;
                    case 314: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigCurtain.class); break;

                    default:                intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2Config.class); break;
                }
                intent.putExtra("FORCEMODE", forceMode);
                // Only the HiCam path adds HICAM_MODE and the three credential extras; the normal
                // path sends the same remaining extras without them.
                intent.putExtra("HICAM_MODE", true);
                intent.putExtra("NODE", node);
                intent.putExtra("KIND", kind);
                intent.putExtra("DEVICE", device);
                intent.putExtra("DEVICE_CAMERA", deviceCamera);
                intent.putExtra("CONNECT_MODE", connectMode);
                intent.putExtra("HICAM_UID", hicamUid);
                intent.putExtra("HICAM_USER", hicamUser);
                intent.putExtra("HICAM_PASSWORD", hicamPassword);
                break;

            case 0:
                if (launching) {
                    return;
                }
                launching = true;
                switch (device.deviceTypeCode) {
                    case 349: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigUS.class); break;
                    case 348: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigUS.class); break;
                    case 350: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigUS.class); break;
                    case 313: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigTV.class); break;
                    case 314: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigCurtain.class); break;

                    default:                intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2Config.class); break;
                }
                intent.putExtra("FORCEMODE", forceMode);
                intent.putExtra("NODE", node);
                intent.putExtra("KIND", kind);
                intent.putExtra("DEVICE", device);
                intent.putExtra("DEVICE_CAMERA", deviceCamera);
                intent.putExtra("CONNECT_MODE", connectMode);
                break;

            default:
                // Reached when resolveTargetCamera returns -1, which ends the screen with -77.
                Toast.makeText(getApplicationContext(), "連線發生異常", Toast.LENGTH_SHORT).show();
                setResult(-77);
                finish();
                return;
        }

        startActivityForResult(intent, 10);
    }

    /**
     * Sends two messages, with flags2 27 and -78. Each has subtype 19 and a header whose sessionId
     * is the node timestamp and whose other fields are zero. onResume calls this just before
     * connecting.
     */
    private void sendInitCommands() {
        if (kind == 0) return;
        if (node == null) return;

        NetMessage msg = new NetMessage();
        msg.flags2 = 27;
        NetMessage.Header header = new NetMessage.Header();
        header.sessionId = node.timestamp;
        header.timestamp = 0;
        header.port = 0;
        header.flags = 0;
        msg.buffer = header.toBytes();
        msg.subtype = 19;
        NetClient.getInstance().sendData(msg.toBytes(), node, kind);

        msg = new NetMessage();
        msg.flags2 = -78;
        header = new NetMessage.Header();
        header.sessionId = node.timestamp;
        header.timestamp = 0;
        header.port = 0;
        header.flags = 0;
        msg.buffer = header.toBytes();
        msg.subtype = 19;
        NetClient.getInstance().sendData(msg.toBytes(), node, kind);
    }

    /********************************************************************************************************************
     * Event
     ********************************************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activity.RESULT_OK (-1) and RESULT_CANCELED (0) are both above -77 and are forwarded for
        // request 10, along with a copy of any data. Codes of -77 or below are forwarded without
        // data. Any other request code with a code above -77 returns without finishing, but the
        // flags are already reset, so the next onResume finishes the screen with -77.
        if (resultCode > -77) {
            launching = false;
            resumed = false;
            returning = true;

            switch(requestCode) {
                case 10:
                    if (data != null)
                        setResult(resultCode, new Intent(data));
                    else
                        setResult(resultCode);
                    break;

                default:
                    return;
            }
        }
        else {
            setResult(resultCode);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the new orientation is stored; the layout is not rebuilt.
        if (orientation != newConfig.orientation) {

            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_overheaddoor2_config_pre);

        HiCamManager.getInstance().uninit();
        forceMode = getIntent().getIntExtra("FORCEMODE", 0);
        // NODE may be absent; the no-connection path in onResume then creates an empty session.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        deviceCamera = null;
        // Built for the incoming device and started in onResume; onPause or onDestroy stops it.
        foreground = new Receive_Foreground(this, device);
        netClient = new IotDeviceDatabase(this);
        cameraManager = new AppDatabase(this);

        resumed = false;
        launching = false;
        returning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (netClient != null)
            netClient.close();
        if (cameraManager != null)
            cameraManager.close();
        if (foregroundStarted) {
            foreground.stop();
            foregroundStarted = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While returning is set, the connection and the foreground receiver are left running for
        // the target screen.
        if (returning)
            return;
        if (kind != 0)
            NetClient.getInstance().disconnect();
        foreground.stop();
        foregroundStarted = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume starts the flow, and any later resume ends it with -77, since the
        // child's result has already been handled or the user came back here.
        if (resumed || returning) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        foreground.start();
        foregroundStarted = true;

        // The codes array passes the device's macAddress as the single filter for the connection.
        // The listeners then take over, and openTargetScreen runs from a callback.
        if (kind != 0 && node != null) {
            sendInitCommands();
            long[] codes = new long[1];
            codes[0] = device.macAddress;
            int mode = forceMode;
            NetClient netClient = NetClient.getInstance();
            if (mode == 2)
                netClient.connect(getApplicationContext(), node, kind, codes, recvListener, connectListener, 1);
            else
                netClient.connect(getApplicationContext(), node, kind, codes, recvListener, connectListener);
        }

        else {
            // Without a connection, the screen is launched directly with only NODE, KIND and
            // DEVICE. resolveTargetCamera is skipped, so no camera, CONNECT_MODE or FORCEMODE
            // extras are sent.
            if (node == null) {
                node = new GuardedConnection.SessionData();
            }
            if (ApplicationIOTNoGroup.getInstance().mainActive) {
                if (node.active) node.kind = 1;
                if (node.selected) node.level = 1;
                if (node.enabled) node.flags = 1;
                device.userRight = 1;
                if (deviceCamera != null) {
                    deviceCamera.userRight = 1;
                }
            }

            if (launching) {
                return;
            }
            returning = true; // Avoid to stop foreground
            launching = true;
            Intent intent = null;
            switch (device.deviceTypeCode) {
                case 349: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigUS.class); break;
                case 348: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigUS.class); break;
                case 350: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigUS.class); break;
                case 313: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigTV.class); break;
                case 314: intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2ConfigCurtain.class); break;

                default:                intent = new Intent(ActivityUserOverheaddoor2ConfigPre.this, ActivityUserOverheaddoor2Config.class); break;
            }
            intent.putExtra("NODE", node);
            intent.putExtra("KIND", kind);
            intent.putExtra("DEVICE", device);
            startActivityForResult(intent, 10);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The notification ID is the device's macAddress cast to int, which keeps its low 32 bits.
        // For example, 0x100000005 gives ID 5. ID 1 is cancelled when there is no device.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(device != null)
            nm.cancel((int) (device.macAddress));
        else
            nm.cancel(1);
    }


}
