/*
 * Lets the user switch two relay check boxes for one device and returns the edited DeviceRecord to
 * the screen that started it. onCreate reads the device, session node, connection kind and guard
 * mode from the launching Intent. bindCheckBoxes then copies the flag byte that guardMode selects
 * into the boxes. While the screen is resumed, a NetClient connection feeds recvListener, which
 * can raise a disconnect alert whose button ends the screen with result -77. Leaving through back
 * or the back image packs the boxes into a byte again and writes it into the same slot, returning
 * RESULT_OK only when the value changed.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.device.DeviceRecord;
import app.device.NetClient;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

public class ActivityUserLockEyeGuardRelay extends Activity {
    private DeviceRecord device;

    /**
     * Connection kind taken from the Intent. With 0, no connection is opened or closed, and
     * incoming messages are handled only when their kind equals this value.
     */
    private int kind;
    /**
     * Session node from the Intent. It is passed to connect, and its timestamp is what type 126
     * records are matched against.
     */
    GuardedConnection.SessionData node;


    CheckBox relayCheckBox1;
    CheckBox relayCheckBox2;


    private Receive_Foreground foregroundReceiver;

    private DialogHelper messageDialog;
    /**
     * Set to true in onResume and cleared only by onActivityResult for results above -77. A resume
     * that follows any other pause therefore ends the screen with -77.
     */
    private boolean pendingFinish;

    private int lastOrientation = -1;

    // selects which relay flag byte of the device is edited
    private int guardMode;

    /**
     * Receives frames from the NetClient connection opened in onResume. Only the paths for types
     * 126 and 118 change the UI, and both show the same disconnect alert.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] buffer, GuardedConnection.SessionData node, int kind, int index) {

            // Messages for another connection kind are dropped before anything is parsed.
            if ((kind == ActivityUserLockEyeGuardRelay.this.kind) == false)
                return;

            // Kinds 1 and 3 need a node from the sender; other kinds pass without one.
            if (kind == 1) {
                if (node == null)
                    return;
            } else if (kind == 3) {
                if (node == null)
                    return;
            }

            // Only frames whose second byte is 0 are handled, and the third byte selects the
            // message type.
            if (buffer[1] == 0) {

                if (buffer[2] == 126) {
                    // Type 126 is acted on only for kind 2 and a record with minor 1. Its id is
                    // compared with this screen's node field, not with the node passed to onRecv.
                    if (!(kind == 2))
                        return;

                    NetMessage message = new NetMessage(buffer);
                    NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                    record.fromBytes(message.buffer);

                    if (record.minor != 1)
                        return;

                    if (record.id != ActivityUserLockEyeGuardRelay.this.node.timestamp)
                        return;

                    // Any open progress is closed, and the alert's only button is
                    // dialogClickListener, so confirming ends the screen with -77.
                    messageDialog.dismissProgress();
                    messageDialog.setNegativeListener(dialogClickListener);
                    messageDialog.setPositiveListener(null);
                    messageDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");

                } else if (buffer[2] == 28 || buffer[2] == 66) {
                    NetMessage message = new NetMessage(buffer);
                    NetMessage.DeviceReport report = new NetMessage.DeviceReport();
                    report.fromBytes(message.buffer);

                    if ((report.node.sessionId == device.sequence) &&
                            (report.node.timestamp == device.macAddress)) {

                        if (report.node.flags != device.kind) {

                        }
                    }

                } else if (buffer[2] == 118) {
                    NetMessage message = new NetMessage(buffer);
                    NetMessage.FlagBlock block = new NetMessage.FlagBlock();
                    block.fromBytes(message.buffer);

                    // Type 118 raises the alert only for flag 0 addressed to this device, matched
                    // on both sequence and macAddress.
                    if (block.flag != 0)
                        return;

                    if (device.sequence != block.header.sessionId)
                        return;
                    if (device.macAddress != block.header.timestamp)
                        return;

                    messageDialog.dismissProgress();
                    messageDialog.setNegativeListener(dialogClickListener);
                    messageDialog.setPositiveListener(null);
                    messageDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                }


            }

        }

        @Override
        public void onLargeDataRecv(String extra, int code, byte[] data) {

        }
    };


    /**
     * Puts the relay names on the labels and sets box 1 from bit 0 and box 2 from bit 1 of the
     * byte that guardMode picks. Mode 0 uses relayFlags, and modes 1 to 3 use flagBytes[2] to
     * flagBytes[4]. For example, a byte of 2 leaves box 1 unchecked and checks box 2. For any
     * other mode the boxes keep their layout state.
     */
    private void bindCheckBoxes()
    {
        relayCheckBox1.setText(device.extInfo.relay1Name);
        relayCheckBox2.setText(device.extInfo.relay2Name);

        switch (guardMode)
        {
            case 0:
                if ((device.extInfo.relayFlags & 1) != 0)
                    relayCheckBox1.setChecked(true);
                else
                    relayCheckBox1.setChecked(false);
                if ((device.extInfo.relayFlags & 2) != 0)
                    relayCheckBox2.setChecked(true);
                else
                    relayCheckBox2.setChecked(false);
                break;
            case 1:
                if ((device.extInfo.flagBytes[2] & 1) != 0)
                    relayCheckBox1.setChecked(true);
                else
                    relayCheckBox1.setChecked(false);
                if ((device.extInfo.flagBytes[2] & 2) != 0)
                    relayCheckBox2.setChecked(true);
                else
                    relayCheckBox2.setChecked(false);
                break;
            case 2:
                if ((device.extInfo.flagBytes[3] & 1) != 0)
                    relayCheckBox1.setChecked(true);
                else
                    relayCheckBox1.setChecked(false);
                if ((device.extInfo.flagBytes[3] & 2) != 0)
                    relayCheckBox2.setChecked(true);
                else
                    relayCheckBox2.setChecked(false);
                break;
            case 3:
                if ((device.extInfo.flagBytes[4] & 1) != 0)
                    relayCheckBox1.setChecked(true);
                else
                    relayCheckBox1.setChecked(false);
                if ((device.extInfo.flagBytes[4] & 2) != 0)
                    relayCheckBox2.setChecked(true);
                else
                    relayCheckBox2.setChecked(false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result codes of -77 or below close this screen as well and are passed on
        if (resultCode <= -77) {

            setResult(resultCode);
            finish();

        } else {

            // Any other result means a child screen came back normally, so the next onResume must
            // not treat that pause as a reason to close.
            pendingFinish = false;
        }
    }

    @Override
    public void onBackPressed() {

        // Rebuilds the byte from the boxes and compares it with the slot guardMode selects. For
        // example, box 1 checked and box 2 clear gives 1; against a stored 3 it is written back
        // and returned with RESULT_OK and the whole device under DEVICE. An equal value returns
        // RESULT_CANCELED.
        byte flags;
        if (relayCheckBox1.isChecked())
            flags = 1;
        else
            flags = 0;
        if (relayCheckBox2.isChecked())
            flags |= 2;

        switch (guardMode)
        {
            case 0:
                if (flags != device.extInfo.relayFlags) {
                    device.extInfo.relayFlags = flags;
                    Intent data = new Intent();
                    data.putExtra("DEVICE", device);
                    setResult(Activity.RESULT_OK, data);
                } else
                    setResult(RESULT_CANCELED);
                break;
            case 1:
                if (flags != device.extInfo.flagBytes[2]) {
                    device.extInfo.flagBytes[2] = flags;
                    Intent data = new Intent();
                    data.putExtra("DEVICE", device);
                    setResult(Activity.RESULT_OK, data);
                } else
                    setResult(RESULT_CANCELED);
                break;
            case 2:
                if (flags != device.extInfo.flagBytes[3]) {
                    device.extInfo.flagBytes[3] = flags;
                    Intent data = new Intent();
                    data.putExtra("DEVICE", device);
                    setResult(Activity.RESULT_OK, data);
                } else
                    setResult(RESULT_CANCELED);
                break;
            case 3:
                if (flags != device.extInfo.flagBytes[4]) {
                    device.extInfo.flagBytes[4] = flags;
                    Intent data = new Intent();
                    data.putExtra("DEVICE", device);
                    setResult(Activity.RESULT_OK, data);
                } else
                    setResult(RESULT_CANCELED);
                break;
            // A guardMode outside 0 to 3 returns without setting a result or calling finish, so
            // back leaves the screen open.
            default:
                return;
        }


        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if (lastOrientation != config.orientation) {
            lastOrientation = config.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_lockeye_guard_relay);

        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        // KIND defaults to 0 when absent, which keeps the screen offline. GUARD_MODE defaults to
        // 0, the relayFlags slot.
        kind = getIntent().getIntExtra("KIND", 0);

        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        guardMode = getIntent().getIntExtra("GUARD_MODE", 0);

        // Without a DEVICE extra, a new DeviceRecord built with type 328 is used, so the later
        // reads of extInfo and deviceTypeCode have an object.
        if (device == null)
        {
            device = new DeviceRecord((short) 328);
        }

        relayCheckBox1 = (CheckBox) findViewById(R.id.chkR01_user_lockeye_guard_relay);
        relayCheckBox2 = (CheckBox) findViewById(R.id.chkR02_user_lockeye_guard_relay);

        ImageView back = (ImageView) findViewById(R.id.imgBack_user_lockeye_guard_relay);

        // deviceTypeCode 330 hides both relay boxes and 329 hides the second. Hidden boxes keep their bound
        // state and still feed onBackPressed.
        switch (device.deviceTypeCode) {
            case 330:
                relayCheckBox1.setVisibility(View.GONE);
                relayCheckBox2.setVisibility(View.GONE);
                break;
            case 329:
                relayCheckBox2.setVisibility(View.GONE);
                break;
        }

        pendingFinish = false;
        // The dialog helper and receiver must exist before onResume and onPause use them.
        messageDialog = new DialogHelper(ActivityUserLockEyeGuardRelay.this);
        messageDialog.setNegativeListener(dialogClickListener);
        foregroundReceiver = new Receive_Foreground(this);

        // Must run after both findViewById calls, since it writes into both boxes.
        bindCheckBoxes();

        back.setClickable(true);
        back.setOnClickListener(backClickListener);

    }

    /**
     * Sends taps on the back image through onBackPressed, so both exits share the same result
     * logic.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_lockeye_guard_relay:
                    onBackPressed();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tears down what onResume sets up: progress, the connection for a non-zero kind, the
        // foreground receiver and any alert.
        messageDialog.dismissProgress();
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        messageDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second resume without a matching onActivityResult closes the screen with -77 instead
        // of reconnecting.
        if (pendingFinish) {
            setResult(-77);
            finish();
            return;
        }
        pendingFinish = true;
        foregroundReceiver.register();

        // The connection is dropped in every onPause and rebuilt here, with device.macAddress as the
        // only timestamp sent.
        if (kind != 0) {
            long timestamps[] = new long[1];
            timestamps[0] = device.macAddress;
            NetClient.getInstance().connect(getApplicationContext(), node, kind, timestamps, recvListener, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Serves as the negative button of each alert shown here. Any click closes the screen with
     * -77, the same code this screen passes on from its own children in onActivityResult.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

}
