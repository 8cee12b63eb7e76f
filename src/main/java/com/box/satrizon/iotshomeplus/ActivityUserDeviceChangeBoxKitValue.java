/*
 * Lets the user edit four values that identify a device (two longs, a short and a byte), prefilled
 * from the DeviceRecord in the intent, and sends them in one NetMessage through the shared
 * NetClient. The intent also supplies the session node and connection kind: onResume connects with
 * them, onPause disconnects, and connectListener either sends the node id, shows an error, or
 * hands a failure to a ConnectWaiter retry. recvListener filters incoming frames and shows an
 * alert whose button closes the activity with result -77. The activity also returns -77 when a
 * frame tells it to close or when a child activity returns that code.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;

public class ActivityUserDeviceChangeBoxKitValue extends Activity {
    private Receive_Foreground foregroundReceiver = null;

    EditText boxMacInput;
    EditText kitMacInput;
    EditText devTypeInput;
    EditText devIdInput;

    /**
     * Set true by the first onResume, so a later onResume that still finds it true finishes with
     * -77; onActivityResult clears it for any other result code so the activity can resume
     * normally after a child screen.
     */
    private boolean returned = false;

    private DialogManager waitDialog;
    /**
     * Non-null while a retry exists; onConnectFail uses this to shift error codes, and
     * onConnectComplete and onPause clear it.
     */
    private ConnectWaiter retryTask = null;

    private DeviceRecord device;

    /**
     * node and kind start as the "NODE" and "KIND" extras and are replaced by the values passed to
     * onConnectComplete; kind 0 means no connection is opened or closed.
     */
    GuardedConnection.SessionData node;
    private int kind;
    /**
     * The first half is filled once from the device in onCreate; the second half is overwritten
     * with the edited values on each confirm and then serialized by sendQuery.
     */
    NetMessage.DualHeader configHolder;
    private int orientation = -1;

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {

        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node_, int kind_, int key_) {
            // Frames for another connection kind are dropped; kinds 1 and 3 also need a non-null
            // node.
            if(kind_ != kind) {
                return;
            }

            if(kind_ == 1 && node_ == null) {
                return;
            }

            else if(kind_ == 3 && node_ == null) {
                return;
            }

            // Only frames whose second byte is zero are handled; the third byte picks the case,
            // and any other value is ignored.
            if(data[1] == 0) {
                if (data[2] == -17) {
                    // Closes at once with result -77, without showing an alert.
                    setResult(-77);
                    finish();
                }
                else if(data[2] == 126){
                    // Accepted only on kind 2, with record.minor equal to 1 and record.id equal to
                    // the current node's timestamp.
                    if(kind != 2){
                        return ;
                    }

                    NetMessage message = new NetMessage(data);
                    NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                    record.fromBytes(message.buffer);

                    if(record.minor != 1){
                        return ;
                    }

                    if(record.id != node.timestamp){
                        return ;
                    }

                    // The progress spinner is replaced by an alert showing fail text 4; the
                    // positive listener is cleared and the negative one (dismissListener) finishes
                    // with -77.
                    waitDialog.dismissProgress();
                    waitDialog.setNegativeListener(dismissListener);
                    waitDialog.setPositiveListener(null);
                    waitDialog.showAlert(true,
                            getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
                else if(data[2] == 118) {
                    NetMessage message = new NetMessage(data);
                    NetMessage.FlagBlock block = new NetMessage.FlagBlock();
                    block.fromBytes(message.buffer);

                    // A block with a nonzero flag is ignored.
                    if(block.flag != 0){
                        return ;
                    }

                    // A reply only counts when it carries this device's own sequence and macAddress,
                    // so replies about other devices are ignored.
                    if(device.sequence != block.header.sessionId || device.macAddress != block.header.timestamp){
                        return ;
                    }

                    waitDialog.dismissProgress();
                    waitDialog.setNegativeListener(dismissListener);
                    waitDialog.setPositiveListener(null);
                    waitDialog.showAlert(true,
                            getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
            }
        }

        @Override
        public void onLargeDataRecv(String msgKey, int msgSize, byte[] buffer) {
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node_, int kind_) {
            // A null node is ignored, so node and kind keep their previous values.
            if(node_ == null){
                return;
            }

            // Clearing the retry means the next failure counts as a first attempt again and can
            // start a new retry.
            retryTask = null;

            waitDialog.dismissProgress();

            node = node_;
            kind = kind_;
            int serviceState = NetClient.getInstance().getServiceState();

            // Only service states 2 and 3 proceed, and then only kind 2 with a node that is not
            // dirty sends its id; any other state shows the errormode alert.
            if(serviceState == 2 || serviceState == 3) {
                if(kind == 2 && !node.dirty) {
                    sendNodeId(node);
                }
            }
            else{
                waitDialog.setNegativeListener(dismissListener);
                waitDialog.setPositiveListener(null);
                waitDialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_errormode));
            }
        }

        @Override
        public void onConnectFail(int error, GuardedConnection.SessionData node_, int kind_) {
            // Failures for a different node timestamp or kind are ignored.
            if(node_ == null || node_.timestamp != node.timestamp || kind != kind_){
                return;
            }

            // codes of a retried connection are shifted by 10000
            if(retryTask != null) {
                error += 10000;
            }

            // Example: a first failure with error 3 and no retry takes the else branch and starts
            // a ConnectWaiter with the same node, kind, times and listeners; a failure while that
            // retry is set becomes 10003, and the alert shows fail text 3.
            if(error >= 10000) {
                waitDialog.dismissProgress();
                waitDialog.setNegativeListener(dismissListener);
                waitDialog.setPositiveListener(null);
                waitDialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), error - 10000));
            }
            else {
                if(retryTask != null && retryTask.isRunning()) {
                    return;
                }
                // The spinner is shown only if none is already showing, so spinners are not
                // stacked.
                if(!waitDialog.isProgressShowing()) {
                    waitDialog.showSpinner();
                }

                retryTask = new ConnectWaiter(ActivityUserDeviceChangeBoxKitValue.this, error, node, kind, new long[]{device.macAddress}, recvListener, connectListener);
                retryTask.start();
            }
        }

        @Override
        public void onLargeDataFail(String s, int i) {

        }
    };

    View.OnClickListener clickListener = new  View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // These zero defaults are only used after all four fields parse.
            long boxMac = 0, kitMac = 0;
            short devType = 0;
            byte devID = 0;
            switch(v.getId()) {
                case R.id.imgBack_user_device_change_boxkit:
                    onBackPressed();
                    break;
                case R.id.imgSure_user_device_change_boxkit:
                    try {
                        // Parsing follows Java's ranges: for example, "200" in the device id field
                        // throws because a byte tops out at 127, as do empty or non-numeric
                        // fields; the toast-and-return leaves configHolder untouched and sends
                        // nothing.
                        boxMac = Long.parseLong(boxMacInput.getText().toString());
                        kitMac = Long.parseLong(kitMacInput.getText().toString());
                        devType = Short.parseShort(devTypeInput.getText().toString());
                        devID = Byte.parseByte(devIdInput.getText().toString());
                    }
                    catch(NumberFormatException ex) {
                        Toast.makeText(getApplicationContext(), "資料格式錯誤", Toast.LENGTH_SHORT).show();
                        return ;
                    }

                    // Maps the edited values onto the second header: box value to sessionId, kit
                    // value to timestamp, type to port, and id to flags.
                    configHolder.second.sessionId = boxMac;
                    configHolder.second.timestamp = kitMac;
                    configHolder.second.port = devType;
                    configHolder.second.flags = devID;

                    // The timed spinner (argument 5000) is shown before sending; any reply comes
                    // back through recvListener.
                    waitDialog.showSpinnerTimed(5000);
                    sendQuery();
                    break;
            }
        }
    };

    /**
     * Sends flags2 -18 and subtype 38 with both halves of configHolder as the payload; unlike
     * sendNodeId, it calls sendData without a node or kind.
     */
    private void sendQuery(){
        NetMessage message = new NetMessage();
        message.flags2 = -18;
        message.buffer = configHolder.toBytes();
        message.subtype = 38;
        NetClient.getInstance().sendData(message.toBytes());
    }

    private void sendNodeId(GuardedConnection.SessionData remote){
        if(remote == null){
            return;
        }

        NetMessage message = new NetMessage();
        message.flags2 = 122;
        message.subtype = 8;

        // node id, little-endian
        long val = remote.timestamp;
        // Example: a timestamp of 0x0102 gives bytes[0]=0x02, bytes[1]=0x01 and zeros in bytes 2
        // to 7; a masked byte of 0xFF is stored as -1 after the cast. The id is written into the
        // message's existing buffer, which must hold at least 8 bytes.
        byte[] bytes = message.buffer;
        bytes[0] = (byte) (val & 0x00FF);
        bytes[1] = (byte) ((val >> 8) & 0x00FF);
        bytes[2] = (byte) ((val >> 16) & 0x00FF);
        bytes[3] = (byte) ((val >> 24) & 0x00FF);
        bytes[4] = (byte) ((val >> 32) & 0x00FF);
        bytes[5] = (byte) ((val >> 40) & 0x00FF);
        bytes[6] = (byte) ((val >> 48) & 0x00FF);
        bytes[7] = (byte) ((val >> 56) & 0x00FF);

        // Addressed to this remote with kind 2 and the remote's own mode.
        NetClient.getInstance().sendData(message.toBytes(), remote, 2, remote.mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_device_change_boxkit);

        // The "DEVICE" extra is used right away to prefill the fields, build the receiver and fill
        // configHolder.
        node = (GuardedConnection.SessionData) this.getIntent().getSerializableExtra("NODE");
        kind = this.getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

        waitDialog = new DialogManager(this);

        //加入Receiver
        foregroundReceiver = new Receive_Foreground(this, device);

        returned = false;

        boxMacInput = (EditText)findViewById(R.id.editBoxMac_user_device_change_boxkit);
        kitMacInput = (EditText)findViewById(R.id.editKitMac_user_device_change_boxkit);
        devTypeInput = (EditText)findViewById(R.id.editDevType_user_device_change_boxkit);
        devIdInput = (EditText)findViewById(R.id.editDevID_user_device_change_boxkit);

        ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_device_change_boxkit);
        ImageView imgSure = (ImageView)findViewById(R.id.imgSure_user_device_change_boxkit);

        boxMacInput.setText(Long.toString(device.sequence));
        kitMacInput.setText(Long.toString(device.macAddress));
        devTypeInput.setText(Short.toString(device.deviceTypeCode));
        devIdInput.setText(Byte.toString(device.kind));

        configHolder = new NetMessage.DualHeader();
        // Fills the first header once; confirming never changes it.
        device.storeStamp(configHolder.first);

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);

        imgSure.setClickable(true);
        imgSure.setOnClickListener(clickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A -77 from a child is passed up; any other result clears returned, so the next onResume
        // reconnects instead of finishing.
        switch (resultCode) {
            case -77:
                setResult(-77);
                finish();
                break;
            default:
                returned = false;
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the new orientation; the layout is not reloaded here.
        if(this.orientation != newConfig.orientation) {
            this.orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reached when the activity resumes again without onActivityResult having cleared the
        // flag.
        if(returned){
            setResult(-77);
            finish();
            return ;
        }

        returned = true;

        foregroundReceiver.register();

        if(kind != 0) {
            // The same single-element times array is what ConnectWaiter receives on a retry.
            long[] times = new long[]{device.macAddress};

            NetClient.getInstance().connect(this.getApplicationContext(), node, kind, times, recvListener, connectListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Teardown mirrors onResume: the spinner, the connection, the receiver, any retry and the
        // alert are all released on each pause.
        waitDialog.dismissProgress();

        if(kind != 0) {
            NetClient.getInstance().disconnect();
        }

        foregroundReceiver.unregister();

        // Dropping the retry means the next resume starts with none pending, so its first failure
        // is not shifted by 10000.
        if (retryTask != null) {
            retryTask.stop();
            retryTask = null;
        }

        waitDialog.dismissAlert();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every alert in this activity uses this as its negative button, so dismissing one
            // always closes the activity with -77.
            setResult(-77);
            finish();
        }
    };
}
