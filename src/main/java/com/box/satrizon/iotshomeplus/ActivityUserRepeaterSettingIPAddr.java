/*
 * Lets the user view a repeater's link state and network address and send it a new IPv4 address
 * over the shared NetClient. onResume connects using the session, mode and device passed in the
 * launching intent, and onPause disconnects. Once connected, connectListener requests the status,
 * sending the session id first in mode 2. recvListener turns incoming frames into screen updates:
 * a status frame refreshes the text, and a set reply ends the spinner with a success alert. A
 * matching disconnect frame shows an alert whose button closes the screen with result -77, and
 * results of -77 or lower coming back from child screens close it too.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import java.util.Arrays;

public class ActivityUserRepeaterSettingIPAddr extends Activity {
    /**
     * Connection mode from the intent extra "KIND"; with 0, onResume makes no connection.
     * onConnectComplete overwrites it, and recvListener drops frames whose sender mode differs.
     */
    private int kind;
    /**
     * Session from the intent extra "NODE", replaced by the one handed to onConnectComplete;
     * requestStatus and sendIpAddress do nothing while it is null.
     */
    GuardedConnection.SessionData node;
    private DeviceRecord device;
    /**
     * Last status shown. It stays null until a status frame arrives or the send button builds a
     * placeholder from the typed address.
     */
    NetMessage.RepeaterStatus status;
    /**
     * Guards against a second onResume: set true on the first one, cleared by onActivityResult for
     * results above -77.
     */
    private boolean resumed;
    TextView statusText;
    EditText ipEdit;
    private int lastOrientation = -1;
    private Receive_Foreground foregroundReceiver;
    private DialogHelper progressDialog;

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data,GuardedConnection.SessionData sessionData, int senderConnectMode, int connectMode) {
            // Frames count only when sent in the current mode, and in modes 1 and 3 a frame
            // without session data is also dropped. data[1] and data[2] select the frame type, so
            // data must hold at least three bytes.
            if ((senderConnectMode == kind) && !((senderConnectMode == 1) && (sessionData == null)) && !((senderConnectMode == 3) && (sessionData == null))) {
                switch (data[1]) {
                    case 3:
                        switch (data[2]) {
                            case 94: {
                                NetMessage msg = new NetMessage(data);
                                NetMessage.RepeaterStatus statusData = new NetMessage.RepeaterStatus();
                                statusData.fromBytes(msg.buffer);
                                // Kept so a later set reply (code 92) can redraw the text without
                                // a fresh query.
                                status = statusData;

                                String message = "連線狀態:" + (statusData.linkState == 0 ? "斷線" : "已連線") + "\n網路位址:" + NetworkUtils.bytesToString(statusData.address);
                                statusText.setText(message);
                            } break;
                            case 92: {
                                // This is the reply to sendIpAddress: it ends the eight-second
                                // spinner, and the alert's button does nothing, so the screen
                                // stays open.
                                progressDialog.dismissProgress();
                                progressDialog.setNegativeListener(emptyDialogListener);
                                progressDialog.setPositiveListener(null);
                                progressDialog.showAlert(false,
                                        getString(R.string.dialog_title_message),
                                        "設定成功");

                                // With no status known, the success alert is still shown but the
                                // text is left as it was.
                                if (status == null) {
                                    return;
                                }
                                // When status is the placeholder built by the send button, this
                                // shows the typed address.
                                String message = "連線狀態:" + (status.linkState == 0 ? "斷線" : "已連線") + "\n網路位址:" + NetworkUtils.bytesToString(status.address);
                                statusText.setText(message);
                            } break;
                        }

                        break;
                    case 0:
                        switch (data[2]) {
                            case 118: {
                                NetMessage msg=new NetMessage(data);

                                NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                                flagBlock.fromBytes(msg.buffer);
                                // The screen closes only when the flag is 0 and the header matches
                                // this device's sequence and macAddress. Blocks for other devices
                                // fall through.
                                if ((flagBlock.flag == 0) && (device.sequence == flagBlock.header.sessionId) && (device.macAddress == flagBlock.header.timestamp)) {

                                    progressDialog.dismissProgress();
                                    // finishDialogListener makes this alert's button close the
                                    // screen with result -77.
                                    progressDialog.setNegativeListener(finishDialogListener);
                                    progressDialog.setPositiveListener(null);
                                    progressDialog.showAlert(true,
                                            getString(R.string.dialog_title_message),
                                            getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                                    return;
                                }
                            } break;
                            case 126: {
                                // Only mode 2 handles code 126; other modes ignore it.
                                if (kind == 2) {
                                    NetMessage msg=new NetMessage(data);

                                    NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                                    largeRecord.fromBytes(msg.buffer);
                                    if (largeRecord.minor == 1) {
                                        // Records for another session, compared by timestamp, are
                                        // ignored.
                                        if (largeRecord.id != node.timestamp) {
                                            return;
                                        }

                                        progressDialog.dismissProgress();
                                        progressDialog.setNegativeListener(finishDialogListener);
                                        progressDialog.setPositiveListener(null);
                                        progressDialog.showAlert(true,
                                                getString(R.string.dialog_title_message),
                                                getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                                    }
                                }
                            } break;
                        }
                        break;
                }

            }
        }

        @Override
        public void onLargeDataRecv(String address, int index, byte[] largeData) {
        }
    };
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData sessionData, int connectMode) {
            // A null session is ignored and leaves any spinner up.
            if (sessionData == null) {
                return;
            }

            progressDialog.dismissProgress();
            // The session and mode from the callback replace those from the intent, and every
            // later send uses them.
            node = sessionData;
            kind = connectMode;
            int state = NetClient.getInstance().getServiceState();
            if ((state == 2) || (state == 3)) {
                // In mode 2 a session not marked dirty gets its id first, so that frame goes out
                // before the status request. Service states other than 2 or 3 send nothing.
                if (kind == 2) {
                    if (node.dirty == false) {
                        sendNodeId(node);
                    }
                }
                requestStatus();

            }
        }

        @Override
        public void onConnectFail(int resultCode, GuardedConnection.SessionData sessionData, int connectMode) {
            // Failures for other sessions or modes are ignored.
            if ((sessionData == null) || (sessionData.timestamp != node.timestamp)) {
                return;
            }
            if (kind != connectMode) {
                return;
            }

        }

        @Override
        public void onLargeDataFail(String address, int connectMode) {
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_repeater_setting_ipaddr:
                    onBackPressed();
                    break;
                case R.id.imgHome_user_repeater_setting_ipaddr:
                    // Same result as finishDialogListener; onActivityResult below shows how a
                    // caller of this kind passes -77 on and closes.
                    setResult(-77);
                    finish();
                    break;
                case R.id.imgSetup_user_repeater_setting_ipaddr:
                    Toast.makeText(getApplicationContext(),"設定?",Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btnUpdate_user_repeater_setting_ipaddr:
                    requestStatus();
                    break;
                case R.id.btnSend_user_repeater_setting_ipaddr:
                    String sendIpAddr = ipEdit.getText().toString();

                    // Splits on literal dots. Java drops trailing empty strings, so "10.0.0."
                    // gives three parts and is rejected, while "10..0.1" gives four and fails
                    // parsing below.
                    String[] ipAddr = sendIpAddr.split("\\.");
                    if (ipAddr.length != 4) {
                        Toast.makeText(getApplicationContext(),"請輸入合法IP",Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // Each part starts at -1, so a part that fails to parse, and every part after
                    // it, stays out of range. For "10.x.0.1": a=10, b throws, b, c and d stay -1,
                    // and the range check rejects it.
                    int a = -1;
                    int b = -1;
                    int c = -1;
                    int d = -1;
                    try {
                        a = Integer.parseInt(ipAddr[0]);
                        b = Integer.parseInt(ipAddr[1]);
                        c = Integer.parseInt(ipAddr[2]);
                        d = Integer.parseInt(ipAddr[3]);
                    } catch(NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if ((a < 0) || (a > 255) || (b < 0) || (b > 255) || (c < 0) || (c > 255) || (d < 0) || (d > 255)) {
                        Toast.makeText(getApplicationContext(),"請輸入合法IP",Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // With no status yet, a placeholder stamped with this device holds the typed
                    // address, so the success reply has something to show.
                    if (status == null) {
                        status = new NetMessage.RepeaterStatus();
                        device.storeStamp(status.deviceId);
                        status.address = Arrays.copyOf(sendIpAddr.getBytes(), 30);
                    }
                    sendIpAddress(sendIpAddr);

                    // timeoutListener replaces the spinner with a timeout alert unless a reply
                    // dismisses it within 8000 ms.
                    progressDialog.setTimeoutListener(timeoutListener);
                    progressDialog.showSpinnerTimed(8000L);
                    break;
            }
        }
    };
    DialogInterface.OnClickListener emptyDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    DialogInterface.OnClickListener finishDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
    DialogHelper.TimeoutListener timeoutListener=new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout() {
            // The timeout alert's button does nothing, so the user can send again.
            progressDialog.dismissProgress();
            progressDialog.setNegativeListener(emptyDialogListener);
            progressDialog.setNeutralListener(null);
            progressDialog.setPositiveListener(null);
            progressDialog.showAlert(true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };

    /**
     * Queries the status with a RepeaterStatus carrying only this device's stamp, under flags
     * 0x03/0x5D and subtype 0x32. It is a silent no-op until both device and node are known, and
     * recvListener handles status frames under code 94.
     */
    private void requestStatus() {
        if ((device == null) || (node == null)) {
            return;
        }
        NetMessage message = new NetMessage();
        message.flags = 0x03;
        message.flags2 = 0x5D;
        NetMessage.RepeaterStatus statusData = new NetMessage.RepeaterStatus();
        device.storeStamp(statusData.deviceId);
        message.buffer = statusData.toBytes();
        message.subtype = 0x32;

        NetClient.getInstance().sendData(message.toBytes(), node, kind);
    }
    /**
     * Sends the session's timestamp as an eight-byte payload, always in mode 2, together with the
     * session's own mode. It writes into the buffer a new NetMessage already holds, so that buffer
     * must have room for eight bytes.
     */
    private void sendNodeId(GuardedConnection.SessionData sessionData) {
        if (sessionData == null) return;

        NetMessage message = new NetMessage();
        message.flags2 = 122;
        message.subtype = 8;
        // session id, little-endian
        long timestamp = sessionData.timestamp;
        // Least significant byte first: 0x0A0B gives buffer[0]=0x0B, buffer[1]=0x0A and zeros in
        // bytes 2 to 7.
        message.buffer[0] = (byte)(timestamp & 0xFF);
        message.buffer[1] = (byte)((timestamp >> 8) & 0xFF);
        message.buffer[2] = (byte)((timestamp >> 16) & 0xFF);
        message.buffer[3] = (byte)((timestamp >> 24) & 0xFF);
        message.buffer[4] = (byte)((timestamp >> 32) & 0xFF);
        message.buffer[5] = (byte)((timestamp >> 40) & 0xFF);
        message.buffer[6] = (byte)((timestamp >> 48) & 0xFF);
        message.buffer[7] = (byte)((timestamp >> 56) & 0xFF);
        NetClient.getInstance().sendData(message.toBytes(), sessionData, 2, sessionData.mode);
    }
    /**
     * Same frame as requestStatus but with flags2 0x5B and the address bytes. The click handler
     * has already checked that the text is four numbers from 0 to 255.
     */
    private void sendIpAddress(String value) {
        if ((device == null) || (node == null)) {
            return;
        }
        NetMessage message = new NetMessage();
        message.flags = 0x03;
        message.flags2 = 0x5B;
        NetMessage.RepeaterStatus statusData = new NetMessage.RepeaterStatus();
        device.storeStamp(statusData.deviceId);
        // getBytes uses the platform default charset; digits and dots take one byte each.
        statusData.address = Arrays.copyOf(value.getBytes(), 30);
        message.buffer = statusData.toBytes();
        message.subtype = 0x32;

        NetClient.getInstance().sendData(message.toBytes(), node, kind);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_repeater_setting_ipaddr);
        AppLogger.logInfo("ActivityUserRepeaterSettingIPAddr", "onCreate");

        progressDialog = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this);
        // A missing extra leaves the field null, and the sends then do nothing until
        // onConnectComplete supplies a session.
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        resumed = false;

        ImageView back = (ImageView) findViewById(R.id.imgBack_user_repeater_setting_ipaddr);
        ImageView home = (ImageView) findViewById(R.id.imgHome_user_repeater_setting_ipaddr);
        ImageView setup = (ImageView) findViewById(R.id.imgSetup_user_repeater_setting_ipaddr);
        Button update = (Button) findViewById(R.id.btnUpdate_user_repeater_setting_ipaddr);
        Button send = (Button) findViewById(R.id.btnSend_user_repeater_setting_ipaddr);
        statusText = (TextView) findViewById(R.id.txtStatus_user_repeater_setting_ipaddr);
        ipEdit = (EditText) findViewById(R.id.editIP_user_repeater_setting_ipaddr);

        // Shows the disconnected text with an empty address until a status frame arrives.
        String message = "連線狀態:斷線" +"\n" + "網路位址:";
        statusText.setText(message);

        back.setClickable(true);
        back.setOnClickListener(clickListener);
        home.setClickable(true);
        home.setOnClickListener(clickListener);
        setup.setClickable(true);
        setup.setOnClickListener(clickListener);
        update.setClickable(true);
        update.setOnClickListener(clickListener);
        send.setClickable(true);
        send.setOnClickListener(clickListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only records the latest orientation.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of -77 or lower are passed on and close this screen too. Any other result clears
        // resumed, so the next onResume reconnects instead of finishing.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }
        resumed = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second onResume with no result in between finishes the screen with -77.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        foregroundReceiver.a();

        if (kind != 0) {
            // When kind is nonzero, device must be set, because its macAddress is read here.
            long[] sequences = {device.macAddress};
            // Connects with this device's macAddress as the only sequence entry and the two
            // listeners above. onPause disconnects, so each resume calls connect again.
            NetClient.getInstance().connect(getApplicationContext(), node, kind, sequences, recvListener, connectListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (kind != 0) {
            // Mirrors the connect in onResume; the alert is also dismissed so it does not outlive
            // the pause.
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.b();
        progressDialog.dismissAlert();
    }
}
