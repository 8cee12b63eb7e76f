/*
 * Lets the user choose which of three sensors, plus an unlock option, are set for one device and
 * returns the edited DeviceRecord. onCreate reads the device, session node and connection kind
 * from the launching Intent, and bindCheckBoxes sets the boxes from the bits of extInfo.alarmMask.
 * While the screen is resumed, a NetClient connection feeds recvListener, whose disconnect alert
 * closes the screen with result -77. Leaving packs the four boxes back into alarmMask and returns
 * RESULT_OK with the device only when the mask changed.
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

public class ActivityUserLockEyeGuardSensor extends Activity {
    private DeviceRecord device;

    /**
     * Connection kind from the Intent. With 0, the screen opens no connection, and only messages
     * of this kind are handled.
     */
    private int kind;
    GuardedConnection.SessionData node;


    CheckBox sensorCheckBox1;
    CheckBox sensorCheckBox2;
    CheckBox sensorCheckBox3;
    CheckBox unlockCheckBox;


    private Receive_Foreground foregroundReceiver;

    private DialogHelper messageDialog;
    /**
     * Set to true in onResume and cleared only by onActivityResult for results above -77. Any
     * other pause and resume closes the screen with -77.
     */
    private boolean pendingFinish;

    private int lastOrientation = -1;

    /**
     * Handles frames from the connection opened in onResume. Types 126 and 118 can raise the
     * disconnect alert.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] buffer, GuardedConnection.SessionData node, int kind, int index) {

            // Frames from another connection kind are ignored.
            if ((kind == ActivityUserLockEyeGuardSensor.this.kind) == false)
                return;

            // Kinds 1 and 3 require a node from the sender.
            if (kind == 1) {
                if (node == null)
                    return;
            } else if (kind == 3) {
                if (node == null)
                    return;
            }

            // Only frames with a second byte of 0 are looked at, and the third byte selects the
            // type.
            if (buffer[1] == 0) {

                if (buffer[2] == 126) {
                    // Type 126 counts only for kind 2, minor 1, and an id equal to this screen's
                    // node timestamp rather than the node passed in.
                    if (!(kind == 2))
                        return;

                    NetMessage message = new NetMessage(buffer);
                    NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                    record.fromBytes(message.buffer);

                    if (record.minor != 1)
                        return;

                    if (record.id != ActivityUserLockEyeGuardSensor.this.node.timestamp)
                        return;

                    // The alert's only button is dialogClickListener, so confirming it ends the
                    // screen with -77.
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

                    // Type 118 raises the disconnect alert only for flag 0 addressed to this
                    // device, matched on sequence and macAddress.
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
     * Bits 0, 1 and 2 of alarmMask map to sensor boxes 1 to 3, and bit 3 maps to the unlock box;
     * for example, mask 9 checks sensor 1 and unlock. Boxes are only ever checked here, never
     * cleared, so an unset bit leaves its box in the layout state.
     */
    private void bindCheckBoxes()
    {
        sensorCheckBox1.setText(device.extInfo.sensor1Name);
        sensorCheckBox2.setText(device.extInfo.sensor2Name);
        sensorCheckBox3.setText(device.extInfo.sensor3Name);
        if ((device.extInfo.alarmMask & 1) != 0)
            sensorCheckBox1.setChecked(true);
        if ((device.extInfo.alarmMask & 2) != 0)
            sensorCheckBox2.setChecked(true);
        if ((device.extInfo.alarmMask & 4) != 0)
            sensorCheckBox3.setChecked(true);
        if ((device.extInfo.alarmMask & 8) != 0)
            unlockCheckBox.setChecked(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result codes of -77 or below close this screen as well and are passed on
        if (resultCode <= -77) {

            setResult(resultCode);
            finish();

        } else {

            // A normal return from a child screen clears the flag so that the coming onResume
            // keeps this screen open.
            pendingFinish = false;
        }
    }

    @Override
    public void onBackPressed() {

        // Packs the boxes with the same bit layout that bindCheckBoxes reads. For example, sensors
        // 1 and 3 plus unlock give 1|4|8 = 13.
        byte flags;
        if (sensorCheckBox1.isChecked())
            flags = 1;
        else
            flags = 0;
        if (sensorCheckBox2.isChecked())
            flags |= 2;
        if (sensorCheckBox3.isChecked())
            flags |= 4;
        if (unlockCheckBox.isChecked())
            flags |= 8;

        // An unchanged mask returns RESULT_CANCELED without the device. Otherwise the new mask is
        // stored and the whole device is sent back under DEVICE.
        if (flags == device.extInfo.alarmMask)
            setResult(RESULT_CANCELED);
        else {
            device.extInfo.alarmMask = flags;
            Intent data = new Intent();
            data.putExtra("DEVICE", device);
            setResult(Activity.RESULT_OK, data);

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
        setContentView(R.layout.activity_user_lockeye_guard_sensor);

        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        // KIND defaults to 0, leaving the screen offline.
        kind = getIntent().getIntExtra("KIND", 0);

        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");

        // Without a DEVICE extra, a new DeviceRecord built with type 328 stands in, so the later
        // reads of extInfo and deviceTypeCode have an object.
        if (device == null)
        {
            device = new DeviceRecord((short) 328);
        }

        sensorCheckBox1 = (CheckBox) findViewById(R.id.chkS01_user_lockeye_guard_sensor);
        sensorCheckBox2 = (CheckBox) findViewById(R.id.chkS02_user_lockeye_guard_sensor);
        sensorCheckBox3 = (CheckBox) findViewById(R.id.chkS03_user_lockeye_guard_sensor);
        unlockCheckBox = (CheckBox) findViewById(R.id.chkSUnlock_user_lockeye_guard_sensor);

        ImageView back = (ImageView) findViewById(R.id.imgBack_user_lockeye_guard_sensor);



        // deviceTypeCode 329 and 330 hide the three sensor boxes, but the unlock box stays visible.
        switch (device.deviceTypeCode) {
            case 329:
            case 330:
                sensorCheckBox1.setVisibility(View.GONE);
                sensorCheckBox2.setVisibility(View.GONE);
                sensorCheckBox3.setVisibility(View.GONE);
                break;
        }

        pendingFinish = false;
        messageDialog = new DialogHelper(ActivityUserLockEyeGuardSensor.this);
        messageDialog.setNegativeListener(dialogClickListener);
        // Both helpers must exist before onResume and onPause call them.
        foregroundReceiver = new Receive_Foreground(this);



        // Runs after all four boxes are found, since it writes into each of them.
        bindCheckBoxes();

        back.setClickable(true);
        back.setOnClickListener(backClickListener);

    }

    /**
     * Sends taps on the back image through onBackPressed, so both exits compute the same result.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_lockeye_guard_sensor:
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
        // Undoes what onResume set up: progress, the connection for a non-zero kind, the receiver
        // and any alert.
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
     * Negative button of each alert here. Any click closes the screen with -77, the same code
     * onActivityResult passes on.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

}
