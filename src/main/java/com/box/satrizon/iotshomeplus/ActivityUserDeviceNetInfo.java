/*
 * Shows a device's identity and network settings on one screen, fetching the network part from the
 * device through NetClient. onCreate builds deviceInfo from the DeviceRecord in the Intent, plus a
 * netInfo that holds only labels; onResume registers the foreground receiver and, when kind is
 * nonzero, connects with this device's macAddress as the only target. On a successful connect,
 * connectCallback checks the service state, may send the node id, then calls requestNetInfo;
 * recvCallback turns the reply into netInfo and redraws versionText. onPause tears down the
 * connection, the receiver and any retry, so each resume starts a fresh connect.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.NetworkUtils;
import app.util.NumericCodec;

import java.util.Arrays;

//器件網絡信息
public class ActivityUserDeviceNetInfo extends Activity
{
    /**
     * Last orientation seen by onConfigurationChanged; -1 until the first change arrives. Nothing
     * else in this class reads it.
     */
    private int orientation = -1;

    /**
     * Holds the whole page text, deviceInfo followed by netInfo; both recvCallback and onCreate
     * write it.
     */
    TextView versionText;
    private DialogManager dialog;
    private Receive_Foreground foregroundReceiver;

    /**
     * Connection node passed in as "NODE"; connectCallback replaces it with the node that actually
     * connected.
     */
    GuardedConnection.SessionData node;
    /**
     * Connection kind from "KIND". 0 means no connection is made or torn down and requestNetInfo
     * does nothing; 1 and 3 require a non-null node in received data; 2 enables the node-id send
     * and the 0x7e branch.
     */
    private int kind;
    DeviceRecord device;

    private SettingsStore connectionManager;
    private ConnectWaiter retryTask;
    /**
     * Set true on every onResume and cleared only when onActivityResult brings back a code other
     * than -77. If the screen resumes while it is still true, it finishes with -77 instead of
     * reconnecting.
     */
    private boolean resultPending;

    /**
     * Fixed device part of the page, built once in onCreate and reused on every redraw.
     */
    private String deviceInfo;
    /**
     * Network part of the page; starts as bare labels and is rebuilt from each 0xe7 reply.
     */
    private String netInfo;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the about-app layout, so every view below is looked up by that layout's ids.
        setContentView(R.layout.activity_user_aboutapp);

        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");            //連接節點
        kind = getIntent().getIntExtra("KIND", 0);                                                  //節點的類型
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");                         //目標器件

        dialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this, device);
        connectionManager = new SettingsStore(getApplicationContext());

        resultPending = false;

        TextView txtTitle = (TextView)findViewById(R.id.txtTitle_user_aboutapp);
        versionText = (TextView)findViewById(R.id.txtVersion_user_aboutapp);

        ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_aboutapp);
        ImageView imgHome = (ImageView)findViewById(R.id.imgHome_user_aboutapp);

        // The layout's scan button is reused as the reboot button; clickListener tells it apart by
        // the same id.
        ImageView imgReboot = (ImageView)findViewById(R.id.imgOnvifScan_user_aboutapp);

        txtTitle.setText(getString(R.string.act_user_device_netinfo_title));

        // The reboot button is shown only when nearbyEnabled is set; otherwise it is removed from
        // the layout with GONE.
        if(ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
            imgReboot.setImageResource(R.drawable.img_reboot);
            imgReboot.setClickable(true);
            imgReboot.setOnClickListener(clickListener);
        } else {
            imgReboot.setVisibility(View.GONE);
        }

        String deviceType = DeviceLabels.getDeviceTypeName(getApplicationContext(), device.deviceTypeCode);

        // The MAC is printed as a decimal long via Long.toString, not in hex; the version comes
        // from the record's payload bytes.
        deviceInfo = getString(R.string.act_user_device_netinfo_devname) + device.name + "\n" +
                getString(R.string.act_user_device_netinfo_devmac) + Long.toString(device.macAddress) + "\n" +
                getString(R.string.act_user_device_netinfo_devtype) + deviceType  + "\n" +
                getString(R.string.act_user_device_netinfo_devversion) + NetworkUtils.bytesToString(device.payload) + "\n\n";

        // Placeholder with empty values, so the page keeps the same shape until the device
        // answers.
        netInfo = getString(R.string.act_user_device_netinfo_connecttype) + "\n" +
                getString(R.string.act_user_device_netinfo_ip) + "\n" +
                getString(R.string.act_user_device_netinfo_gateway) + "\n" +
                getString(R.string.act_user_device_netinfo_submask) + "\n" +
                "DNS1:" + "\nDNS2:" + "\nSSID:"+ "\n" +
                getString(R.string.act_user_device_netinfo_mac) + "\n" +
                getString(R.string.act_user_device_netinfo_rssi) + "\n\n";

        versionText.setText(deviceInfo + netInfo);

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);

        imgHome.setClickable(true);
        imgHome.setOnClickListener(clickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child screen returning -77 makes this screen pass -77 on and close as well, so the
        // code travels up the stack; any other result just clears resultPending so onResume
        // reconnects normally.
        if(-77 == resultCode){
            setResult(-77);
            finish();
        } else {
            resultPending = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (connectionManager != null) {
            connectionManager.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        dialog.dismissProgress();

        // Only connected kinds opened a connection in onResume, so only they disconnect here.
        if(kind != 0)
            NetClient.getInstance().disconnect();

        foregroundReceiver.unregister();

        // Stops a pending reconnect so it cannot fire into a paused screen; onResume starts again
        // from a clean connect.
        if(retryTask != null){
            retryTask.stop();
            retryTask = null;
        }

        dialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reaching onResume with the flag still set means the screen was left and came back
        // without a result, so it closes with -77 instead of querying again.
        if(resultPending){
            setResult(-77);
            finish();

            return;
        }

        resultPending = true;

        // Registered before connect so the receiver is active for the whole connection; onPause
        // unregisters it.
        foregroundReceiver.register();

        if(0 != kind){
            // The target id list holds only this device's macAddress; the retry path in onConnectFail
            // builds the same list.
            long []ids = {0};
            ids[0] = device.macAddress;
            NetClient.getInstance().connect(getApplicationContext(), node, kind, ids, recvCallback, connectCallback);
        }
    }

    NetClient.RecvListener recvCallback = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData theNode, int runKind, int theFlag) {
            // Drops data from a connection of another kind, which may be shared through the
            // NetClient singleton.
            if(kind != runKind){
                return;
            }

            if(kind == 1 && theNode == null){
                return;
            }

            if(kind == 3 && theNode == null){
                return;
            }

            // Needs at least three bytes; byte 1 must be 0 and byte 2 selects which payload layout
            // to parse.
            if (data[1] == 0) {
                if (data[2] == (byte)0xe7){
                    NetMessage netMessage = new NetMessage(data);

                    NetMessage.Session getinfo = new NetMessage.Session();
                    getinfo.fromBytes(netMessage.buffer);

                    // The mode is shown as its decimal number; when nearbyEnabled is set, modes 1
                    // to 7 get a short label in parentheses after it, and any other mode keeps
                    // only the number.
                    String connectmode = Byte.toString(getinfo.mode);

                    if(true == ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                        switch (getinfo.mode) {
                            case 0x01:
                                connectmode = connectmode + "(無線綁homeAP box)";
                                break;

                            case 0x02:
                                connectmode = connectmode + "(無線綁homeAP box 但是enable拿掉)";
                                break;

                            case 0x03:
                                connectmode = connectmode + "(有線PPPOE)";
                                break;

                            case 0x04:
                                connectmode = connectmode + "(有線固定IP)";
                                break;

                            case 0x05:
                                connectmode = connectmode + "(有線DHCP box)";
                                break;

                            case 0x06:
                                connectmode = connectmode + "(無線綁某box kit)";
                                break;

                            case 0x07:
                                connectmode = connectmode + "(有線連某box kit)";
                                break;
                            default:
                                break;
                        }
                    }

                    // Colons are inserted from the right so earlier inserts do not shift later
                    // offsets: "AABBCCDDEEFF" becomes "AABBCCDDEE:FF", then "AABBCCDD:EE:FF", and
                    // so on to "AA:BB:CC:DD:EE:FF". StringBuffer.insert throws if the hex string
                    // is shorter than 10 characters.
                    String bssid = NumericCodec.toHexString(getinfo.mac);
                    StringBuffer stringBuffer = new StringBuffer(bssid);
                    stringBuffer.insert(10,":");
                    stringBuffer.insert(8,":");
                    stringBuffer.insert(6,":");
                    stringBuffer.insert(4,":");
                    stringBuffer.insert(2,":");

                    String connect = "";
                    String targetap = "";
                    // Mode 3 adds the PPPoE user and password after the MAC line, while modes 1
                    // and 6 add the target AP after the connect type; the targetOrPassword field
                    // is read under either label depending on the mode.
                    if(getinfo.mode == 0x03){
                        connect = "\n" + getString(R.string.act_user_device_netinfo_pppoeuser) + NetworkUtils.bytesToString(getinfo.pppoeUser) + "\n"+
                                getString(R.string.act_user_device_netinfo_pppoepassword) + NetworkUtils.bytesToString(getinfo.targetOrPassword);
                    }
                    else if(getinfo.mode == 0x01 || getinfo.mode == 0x06) {
                        targetap = "\n" + getString(R.string.act_user_device_netinfo_targetap) + NetworkUtils.bytesToString(getinfo.targetOrPassword);
                    }

                    netInfo = getString(R.string.act_user_device_netinfo_connecttype) + connectmode + targetap + "\n" +
                            getString(R.string.act_user_device_netinfo_ip) + NetworkUtils.bytesToString(getinfo.ip) + "\n" +
                            getString(R.string.act_user_device_netinfo_gateway) + NetworkUtils.bytesToString(getinfo.gateway) + "\n" +
                            getString(R.string.act_user_device_netinfo_submask) + NetworkUtils.bytesToString(getinfo.subnetMask) + "\n" +
                            "DNS1:" + NetworkUtils.bytesToString(getinfo.dns1) + "\n" +
                            "DNS2:" + NetworkUtils.bytesToString(getinfo.dns2) + "\n" +
                            "SSID:"+ NetworkUtils.bytesToString(getinfo.ssid) + "\n" +
                            getString(R.string.act_user_device_netinfo_mac) + stringBuffer.toString() + connect + "\n" +
                            getString(R.string.act_user_device_netinfo_rssi) + Short.toString(getinfo.rssi) + " dBm" + "\n\n";

                    versionText.setText(deviceInfo + netInfo);
                }
                else if(data[2] == 0x7e){
                    // This message is handled only on kind 2 connections; it must carry minor 1
                    // and an id equal to this node's timestamp before the exit alert is shown.
                    if(kind != 2){
                        return;
                    }

                    NetMessage netMessage = new NetMessage(data);
                    NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                    largeRecord.fromBytes(netMessage.buffer);

                    if(largeRecord.minor != 1)
                        return;

                    if(largeRecord.id != node.timestamp)
                        return;
                    // The alert's only live button is the negative one, which finishes the screen
                    // with -77.
                    dialog.dismissProgress();
                    dialog.setNegativeListener(exitListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true,getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
                else if(data[2] == 0x76){
                    NetMessage message = new NetMessage(data);
                    NetMessage.FlagBlock flag = new NetMessage.FlagBlock();
                    flag.fromBytes(message.buffer);

                    // A zero flag with a matching sessionId and macAddress for this device ends the
                    // screen through the failure alert.
                    if(flag.flag != 0)
                        return;

                    if(device.sequence != flag.header.sessionId)
                        return;

                    if(device.macAddress != flag.header.timestamp)
                        return;

                    dialog.dismissProgress();
                    dialog.setNegativeListener(exitListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true,getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }

            }
        }

        // Large-data transfers are not used by this screen, so nothing is done here.
        @Override
        public void onLargeDataRecv(String fileName, int fileSize, byte[] fileData) {

        }
    };

    NetClient.ConnectListener connectCallback = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData theNode, int runKind) {
            // A null node carries nothing to store, so the callback is ignored and the progress
            // dialog stays up.
            if(theNode == null){
                return;
            }

            // Drops the reference to the retry helper, which lets the next failure start a new
            // retry rather than being counted as a failed retry.
            retryTask = null;

            dialog.dismissProgress();

            node = theNode;
            kind = runKind;

            NetClient client = NetClient.getInstance();

            // Only service states 2 and 3 lead on to the query; any other state shows the
            // error-mode alert, which exits with -77.
            int connectError = client.getServiceState();

            // only states 2 and 3 allow querying the device
            if(connectError != 2 && connectError != 3) {
                dialog.setNegativeListener(exitListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_errormode));
            }
            else {
                // On kind 2, a node whose dirty flag is false is sent its own id before the info
                // request, and both go over the same node.
                if (kind == 2 && node.dirty == false) {
                    sendNodeId(node);
                }
                requestNetInfo();
            }
        }

        @Override
        public void onConnectFail(int errorCode, GuardedConnection.SessionData theNode, int runKind) {
            // Failures are handled only for the current node, matched by timestamp, and the
            // current kind; other reports are ignored.
            if(theNode != null && theNode.timestamp == node.timestamp && kind == runKind) {
                // A failure while a retry helper exists is marked by adding 10000, so it goes to
                // the final alert below. For example, code 3 becomes 10003 and the alert gets text
                // for 3.
                if(retryTask != null){
                    errorCode += 10000;
                }

                if(errorCode >= 10000){
                    dialog.dismissProgress();
                    dialog.setNegativeListener(exitListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), errorCode - 10000));

                } else {
                    if (retryTask != null) {
                        if (retryTask.isRunning()) {
                            return;
                        }
                    }

                    // Shows the spinner only if no progress dialog is up already, so repeated
                    // failures do not stack dialogs.
                    if (dialog.isProgressShowing() == false) {
                        dialog.showSpinner();
                    }

                    // Builds the same one-entry target list as onResume, so the retry connects to
                    // the same device.
                    long[] ids = {0};
                    ids[0] = device.macAddress;

                    // ConnectWaiter gets this class's own callbacks, so its result comes back into
                    // onConnectComplete or onConnectFail here.
                    retryTask = new ConnectWaiter(ActivityUserDeviceNetInfo.this, errorCode, node, kind, ids, recvCallback, connectCallback);
                    retryTask.start();
                }
            }
        }

        // Large-data transfers are not used by this screen, so a failure here needs no handling.
        @Override
        public void onLargeDataFail(String fileName, int fileSize) {

        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.imgBack_user_aboutapp:
                    // Back leaves without a result, while Home below sets -77 so the screens
                    // beneath close too.
                    onBackPressed();
                    break;

                case R.id.imgHome_user_aboutapp:
                    setResult(-77);
                    finish();
                    break;

                case R.id.imgOnvifScan_user_aboutapp:
                    // The negative button starts the reboot and the positive button does nothing,
                    // so the button roles are swapped from the usual confirm and cancel.
                    dialog.setNegativeListener(rebootListener);
                    dialog.setPositiveListener(cancelListener);
                    dialog.showAlert(true,getString(R.string.dialog_title_message),"是否確定裝置重開機");
                    break;
            }
        }
    };

    /**
     * Shared by every failure and error alert: any press closes this screen with -77.
     */
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    /**
     * Left empty on purpose: the dialog simply closes and the screen stays as it is.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    /**
     * The toast is shown right after sendReboot returns; it does not wait for any reply from the
     * device.
     */
    DialogInterface.OnClickListener rebootListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            sendReboot();
            Toast.makeText(getApplicationContext(), "重新開機", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Sends the node's timestamp as an 8-byte little-endian id on kind 2, using the node's own
     * mode.
     */
    private void sendNodeId(GuardedConnection.SessionData theNode){
        if(theNode == null){
            return;
        }
        NetMessage netMessage = new NetMessage();

        netMessage.flags2 = (byte) 0x7a;
        netMessage.subtype = 8;

        // node id, little-endian
        long nodeId = theNode.timestamp;
        // Each byte is masked with 0xff after the shift, so the sign of the long does not leak in.
        // For example, 0x0102 gives buffer[0]=0x02, buffer[1]=0x01 and zeros after.
        netMessage.buffer[0] = (byte) (nodeId & 0xff);
        netMessage.buffer[1] = (byte) (nodeId >> 8 & 0xff);
        netMessage.buffer[2] = (byte) (nodeId >> 16 & 0xff);
        netMessage.buffer[3] = (byte) (nodeId >> 24 & 0xff);
        netMessage.buffer[4] = (byte) (nodeId >> 32 & 0xff);
        netMessage.buffer[5] = (byte) (nodeId >> 40 & 0xff);
        netMessage.buffer[6] = (byte) (nodeId >> 48 & 0xff);
        netMessage.buffer[7] = (byte) (nodeId >> 56 & 0xff);

        NetClient.getInstance().sendData(netMessage.toBytes(), theNode, 2, theNode.mode);
    }

    /**
     * Skipped on kind 0, since no connection exists to send on; otherwise the device's stamp
     * header is sent over the current node and kind.
     */
    private void requestNetInfo(){
        if(kind == 0){
            return;
        }

        NetMessage netMessage = new NetMessage();

        netMessage.flags = 0x00;
        netMessage.flags2 = (byte) 0xe6;
        NetMessage.Header data = new NetMessage.Header();
        device.storeStamp(data);
        // Replaces the message's default buffer with the serialized header, so the payload length
        // is that of the header.
        netMessage.buffer = data.toBytes();
        netMessage.subtype = 19;

        NetClient.getInstance().sendData(netMessage.toBytes(), node, kind);
    }

    /**
     * Sends the device's stamp header plus the stored user phone number; unlike the other sends,
     * it names no node or kind.
     */
    private void sendReboot(){
        NetMessage netMessage = new NetMessage();
        NetMessage.PartRecord data = new NetMessage.PartRecord();

        netMessage.flags2 = (byte) 0xe9;
        device.storeStamp(data.header);
        String phoneNumber = connectionManager.getUserPhoneNumber();
        // Arrays.copyOf pads with zero bytes or cuts to exactly 20 bytes; getBytes uses the
        // platform default charset.
        data.phone = Arrays.copyOf(phoneNumber.getBytes(), 20);

        netMessage.buffer = data.toBytes();
        netMessage.subtype = 39;

        NetClient.getInstance().sendData(netMessage.toBytes());
    }

}
