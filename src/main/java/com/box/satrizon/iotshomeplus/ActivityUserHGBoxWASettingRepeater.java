/*
 * Lets the user rename the device passed in the DEVICE extra and send the new name to it through
 * NetClient. onCreate reads the node, connection kind and device from the intent, and onResume
 * connects when kind is non-zero; onPause stops the worker, the connection, the receiver and the
 * dialogs. On back, a changed name raises a confirm alert whose negative button starts a worker
 * thread that resends the device packet. It keeps resending until a type-30 reply returns the
 * updated device with RESULT_OK, or an 8-second spinner times out. Incoming packets and the worker
 * share device, worker, stopRequested and retryCount, and several paths end with result code -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;

public class ActivityUserHGBoxWASettingRepeater extends Activity {

    /**
     * Registered in onResume and unregistered in onPause.
     */
    private Receive_Foreground foregroundReceiver;

    /**
     * Last orientation seen by onConfigurationChanged; -1 until the first change arrives.
     */
    private int lastOrientation = -1;

    /**
     * Set by the first onResume; a later onResume that still finds it true closes the screen, and
     * onActivityResult clears it so a return from a child activity reconnects instead.
     */
    private boolean resumed;

    /**
     * Connection kind from the KIND extra, 0 when absent, which means no connection is made;
     * onConnectComplete may overwrite it, and onRecv drops packets whose kind differs.
     */
    private int kind;
    GuardedConnection.SessionData connectedNode;
    private DeviceRecord device;
    /**
     * Snapshot taken in onCreate; onBackPressed compares the edited name against it to decide
     * whether anything changed.
     */
    private DeviceRecord originalDevice;

    EditTextByteLength nameEdit;

    /**
     * Only the value 1 lets onBackPressed offer to save; any other value makes back a plain back.
     */
    private byte deviceType;

    /**
     * Counts the worker's 60 ms ticks; a packet goes out whenever it is 0, and it wraps from 41
     * back to 0.
     */
    private int retryCount;

    /**
     * Shared helper for the progress spinner and the alerts; each path that shows an alert first
     * swaps its button listeners.
     */
    private DialogHelper waitDialog;

    /**
     * Written on the UI thread and read by the worker, hence volatile; true tells the worker loop
     * to exit.
     */
    private volatile boolean stopRequested;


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
        setContentView(R.layout.activity_user_hgboxwa_setting_repeater);
        this.connectedNode = (GuardedConnection.SessionData) this.getIntent().
                getSerializableExtra("NODE");
        this.kind = this.getIntent().getIntExtra("KIND", 0);

        this.device = (DeviceRecord) this.getIntent().getSerializableExtra("DEVICE");
        // Without a DEVICE extra a new record is built, so device is non-null from here on.
        if (this.device == null) this.device = new DeviceRecord((short)310);
        // Copied before any edit so later changes to device.name don't alter the baseline.
        this.originalDevice = this.device.copy();

        this.nameEdit = findViewById(R.id.editName_user_hgboxwa_setting_repeater);
        ImageView backImage = findViewById(R.id.imgBack_user_hgboxwa_setting_repeater);

        // Limits the name by byte length, not character count.
        nameEdit.setMaxByteLength(15);

        resumed = false;
        this.waitDialog = new DialogHelper(this);
        // Until an alert installs other listeners, the negative button finishes with -77.
        this.waitDialog.setNegativeListener(this.dismissListener);

        foregroundReceiver = new Receive_Foreground(this);

        showDeviceName();

        this.deviceType = 0x00;
        // Picks which byte of the node describes the device for this kind, e.g. kind 2 takes
        // connectedNode.flags; kind 0 or any value outside 1–3 leaves 0.
        switch (this.kind) {

            case 1:
                this.deviceType = this.connectedNode.kind;
                break;
            case 2:
                this.deviceType = this.connectedNode.flags;
                break;
            case 3:
                this.deviceType = this.connectedNode.level;
                break;
        }

        ApplicationIOTNoGroup application = ApplicationIOTNoGroup.getInstance();

        // Forces saving on whatever the kind gave, though kind 0 still makes back a plain back.
        if (application.mainActive) {

            this.deviceType = 1;
        }

        backImage.setOnClickListener(backClickListener);
    }

    /**
     * Routes the back image to onBackPressed so edits are checked; the home id case finishes with
     * -77.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int viewId = view.getId();

            switch (viewId) {

                case R.id.imgBack_user_hgboxwa_setting_repeater:

                    ActivityUserHGBoxWASettingRepeater.this.onBackPressed();
                    break;
                case R.id.imgHome_user_hgboxwa_setting_repeater:

                    ActivityUserHGBoxWASettingRepeater.this.setResult(-77);
                    ActivityUserHGBoxWASettingRepeater.this.finish();
                    break;

            }

        }
    };

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();

        this.waitDialog.dismissProgress();

        // The flag is set as well as the interrupt because an interrupt caught around the worker's
        // sleep is swallowed, so the loop relies on stopRequested to exit.
        this.stopRequested = true;
        if (this.worker != null && this.worker.isAlive())
            this.worker.interrupt();

        // Only kind 0 skips the disconnect, matching onResume, which only connects for non-zero
        // kinds.
        if (this.kind != 0)
            NetClient.getInstance().disconnect();

        this.foregroundReceiver.unregister();

        this.waitDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any resume after the first, unless onActivityResult cleared the flag, closes the screen
        // with -77 instead of reconnecting.
        if (resumed) {
            ActivityUserHGBoxWASettingRepeater.this.setResult(-77);
            ActivityUserHGBoxWASettingRepeater.this.finish();
            return;
        }
        resumed = true;
        this.foregroundReceiver.register();

        // connect
        if (this.kind != 0) {

            // The connection call takes the device's macAddress as a one-element long array, not a
            // plain long.
            long endTime[] = new long[1];
            endTime[0] = this.device.macAddress;
            // Replies arrive through recvListener and connection outcomes through connectListener.
            NetClient.getInstance().connect(this.getApplicationContext(),
                    this.connectedNode,
                    this.kind, endTime,
                    this.recvListener,
                    this.connectListener);
        }
    }

    private Thread worker;

    /**
     * Body of the worker thread started by retryClickListener; it resends the device packet until
     * stopped.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (ActivityUserHGBoxWASettingRepeater.this.device == null) return;


            while (!Thread.interrupted()) {

                if (ActivityUserHGBoxWASettingRepeater.this.stopRequested) break;

                // An interrupt during sleep is caught here and clears the interrupt status, so the
                // stopRequested check just below is what ends the loop in that case.
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                }

                if (ActivityUserHGBoxWASettingRepeater.this.stopRequested) break;

                // Sends on tick 0 and then once every 41 ticks, because the counter runs 0 to 40
                // and 41 resets it to 0. With 60 ms sleeps that is about 2.46 s between sends, so
                // roughly four sends fit inside the 8000 ms spinner.
                if (ActivityUserHGBoxWASettingRepeater.this.retryCount == 0) {

                    NetMessage message = new NetMessage();

                    message.flags = (byte)0;
                    message.flags2 = (byte)29;

                    // copy current data as default
                    NetMessage.ExtendedRecordV3 extended = new NetMessage.ExtendedRecordV3();

                    // Starts from the device's current fields, which include the name
                    // onBackPressed wrote.
                    ActivityUserHGBoxWASettingRepeater.this.device.fillPacket(extended);

                    extended.sequence = 2;

                    message.buffer = extended.toBytes();
                    message.subtype = (byte) -35;

                    NetClient.getInstance().sendData(message.toBytes());
                }

                ++ActivityUserHGBoxWASettingRepeater.this.retryCount;
                if (ActivityUserHGBoxWASettingRepeater.this.retryCount > 40)
                    ActivityUserHGBoxWASettingRepeater.this.retryCount = 0;
            }

        }
    };

    /**
     * Runs when the 8 s spinner expires without a type-30 reply. It stops polling and shows a
     * timeout alert whose negative button finishes with -77; the neutral and positive listeners
     * left from earlier alerts are cleared.
     */
    DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout() {

            ActivityUserHGBoxWASettingRepeater.this.waitDialog.dismissProgress();
            ActivityUserHGBoxWASettingRepeater.this.stopRequested = true;
            if (ActivityUserHGBoxWASettingRepeater.this.worker != null && ActivityUserHGBoxWASettingRepeater.this.worker.isAlive()) {
                ActivityUserHGBoxWASettingRepeater.this.worker.interrupt();
            }

            ActivityUserHGBoxWASettingRepeater.this.waitDialog.setNegativeListener(ActivityUserHGBoxWASettingRepeater.this.dismissListener);
            ActivityUserHGBoxWASettingRepeater.this.waitDialog.setNeutralListener(null);
            ActivityUserHGBoxWASettingRepeater.this.waitDialog.setPositiveListener(null);
            ActivityUserHGBoxWASettingRepeater.this.waitDialog.showAlert(
                    true, getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };

    /**
     * Negative button of the timeout and disconnect alerts and the initial listener set in
     * onCreate; it closes the screen with -77.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            ActivityUserHGBoxWASettingRepeater.this.setResult(-77);
            ActivityUserHGBoxWASettingRepeater.this.finish();
        }
    };

    /**
     * Negative button of the save-confirm alert; it starts a fresh send cycle and the timed
     * spinner.
     */
    DialogInterface.OnClickListener retryClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            if (ActivityUserHGBoxWASettingRepeater.this.worker != null && ActivityUserHGBoxWASettingRepeater.this.worker.isAlive()) {
                ActivityUserHGBoxWASettingRepeater.this.worker.interrupt();
                ActivityUserHGBoxWASettingRepeater.this.stopRequested = true;

                // Spins until the old thread has exited, so only one worker uses retryCount and
                // stopRequested once the new one starts.
                while (ActivityUserHGBoxWASettingRepeater.this.worker.isAlive()) {}
            }

            ActivityUserHGBoxWASettingRepeater.this.worker = null;

            // Reset before start; a leftover true would make the new worker exit at once, and a
            // non-zero count would delay its first send.
            ActivityUserHGBoxWASettingRepeater.this.stopRequested = false;
            ActivityUserHGBoxWASettingRepeater.this.retryCount = 0;
            ActivityUserHGBoxWASettingRepeater.this.worker = new Thread(ActivityUserHGBoxWASettingRepeater.this.pollRunnable);
            ActivityUserHGBoxWASettingRepeater.this.worker.start();

            // One timer spans all resends; a type-30 reply in onRecv ends the wait earlier.
            ActivityUserHGBoxWASettingRepeater.this.waitDialog.setTimeoutListener(ActivityUserHGBoxWASettingRepeater.this.timeoutListener);
            ActivityUserHGBoxWASettingRepeater.this.waitDialog.showSpinnerTimed(8000L);

        }
    };

    /**
     * Positive button of the confirm alert: leaves without a result intent, although device.name
     * was already changed in memory.
     */
    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            ActivityUserHGBoxWASettingRepeater.this.setResult(Activity.RESULT_CANCELED);
            ActivityUserHGBoxWASettingRepeater.this.finish();
        }
    };

    private void showDeviceName() {

        if (this.device == null) return;

        this.nameEdit.setText(this.device.name);
    }

    /**
     * Sends a command carrying the node's 8-byte timestamp; it does nothing when kind is 0 or node
     * is null.
     */
    private void sendNodeCommand(GuardedConnection.SessionData node) {
        if (0 == this.kind) return;

        if (node == null) return;

        NetMessage message = new NetMessage();

        message.flags2 = (byte)0x7a;
        message.subtype = (byte)0x08;

        // node timestamp, little endian
        long nodeId = node.timestamp;
        // Example: timestamp 0x0102030405060708 fills buffer[0..7] with 08 07 06 05 04 03 02 01.
        message.buffer[0] = (byte)(nodeId & 0xFF);
        message.buffer[1] = (byte)((nodeId >> 8) & 0xFF);
        message.buffer[2] = (byte)((nodeId >> 16) & 0xFF);
        message.buffer[3] = (byte)((nodeId >> 24) & 0xFF);
        message.buffer[4] = (byte)((nodeId >> 32) & 0xFF);
        message.buffer[5] = (byte)((nodeId >> 40) & 0xFF);
        message.buffer[6] = (byte)((nodeId >> 48) & 0xFF);
        message.buffer[7] = (byte)((nodeId >> 56) & 0xFF);

        NetClient.getInstance().sendData(message.toBytes(), node, 0x02, node.mode);
    }

//protocol operation

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectFail(int failKind, GuardedConnection.SessionData node, int addCode) {
        }

        // Adopts the node and kind that the client reports, which onRecv's filters and case 126
        // then compare against. The node command is sent only for kind 2 while the service state
        // is 2 or 3.
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            if (node == null) return;

            ActivityUserHGBoxWASettingRepeater.this.waitDialog.dismissProgress();

            ActivityUserHGBoxWASettingRepeater.this.connectedNode = node;
            ActivityUserHGBoxWASettingRepeater.this.kind = kind;

            int serviceState = NetClient.getInstance().getServiceState();

            if ((serviceState == 2 ||
                    serviceState == 3) &&
                    ActivityUserHGBoxWASettingRepeater.this.kind == 2) {

                ActivityUserHGBoxWASettingRepeater.this.sendNodeCommand(ActivityUserHGBoxWASettingRepeater.this.connectedNode);
            }
        }

        @Override
        public void onLargeDataFail(String type, int id) {

        }
    };

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int state) {
            // Packets for another connection kind are ignored; kinds 1 and 3 also need a node.
            if (kind != ActivityUserHGBoxWASettingRepeater.this.kind) return;
            if (kind == 1) {
                if (node == null) return;
            }
            if (kind == 3) {
                if (node == null) return;
            }

            // data[1] must be 0, and data[2] selects the packet type, so data needs at least three
            // bytes.
            if (data[1] != 0) return;

            switch (data[2]) {

                case 28:
                case 66:

                    NetMessage message = new NetMessage(data);

                    NetMessage.PlayerProfile player = new NetMessage.PlayerProfile();

                    player.fromBytes(message.buffer);

                    if (player.header.sessionId == ActivityUserHGBoxWASettingRepeater.this.device.sequence && player.header.timestamp == ActivityUserHGBoxWASettingRepeater.this.device.macAddress) {

                        if (player.header.flags != ActivityUserHGBoxWASettingRepeater.this.device.kind) {
                        }
                    }

                    break;

                case 118:

                    message = new NetMessage(data);

                    NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();

                    flagBlock.fromBytes(message.buffer);

                    // Flag 0 is acted on only when node and kind match this device's sequence and
                    // macAddress. Then polling stops and the disconnect alert (code 4) is shown.
                    if (flagBlock.flag == 0) {

                        if (ActivityUserHGBoxWASettingRepeater.this.device.sequence != flagBlock.header.sessionId ||
                                ActivityUserHGBoxWASettingRepeater.this.device.macAddress != flagBlock.header.timestamp) {


                        } else {

                            ActivityUserHGBoxWASettingRepeater.this.waitDialog.dismissProgress();
                            ActivityUserHGBoxWASettingRepeater.this.stopRequested = true;

                            if (ActivityUserHGBoxWASettingRepeater.this.worker != null && ActivityUserHGBoxWASettingRepeater.this.worker.isAlive()) {
                                ActivityUserHGBoxWASettingRepeater.this.worker.interrupt();
                            }

                            ActivityUserHGBoxWASettingRepeater.this.waitDialog.setNegativeListener(ActivityUserHGBoxWASettingRepeater.this.dismissListener);
                            ActivityUserHGBoxWASettingRepeater.this.waitDialog.setPositiveListener(null);
                            ActivityUserHGBoxWASettingRepeater.this.waitDialog.showAlert(
                                    true, getString(R.string.dialog_title_message),
                                    getString(R.string.dialog_content_disconnect) + "(" + "4" + ")");
                        }
                    }
                    break;

                case 126:

                    // For other kinds this returns from onRecv, not just from the case.
                    if (kind != 2) return;

                    message = new NetMessage(data);

                    NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();

                    largeRecord.fromBytes(message.buffer);

                    // Only minor 0x0001 with the connected node's timestamp closes the screen,
                    // with the same disconnect alert, code 4, as case 118.
                    if (largeRecord.minor != 0x0001) break;
                    if (largeRecord.id != ActivityUserHGBoxWASettingRepeater.this.connectedNode.timestamp)
                        break;

                    ActivityUserHGBoxWASettingRepeater.this.waitDialog.dismissProgress();
                    ActivityUserHGBoxWASettingRepeater.this.stopRequested = true;
                    if (ActivityUserHGBoxWASettingRepeater.this.worker != null && ActivityUserHGBoxWASettingRepeater.this.worker.isAlive()) {
                        ActivityUserHGBoxWASettingRepeater.this.worker.interrupt();
                    }

                    ActivityUserHGBoxWASettingRepeater.this.waitDialog.setNegativeListener(ActivityUserHGBoxWASettingRepeater.this.dismissListener);
                    ActivityUserHGBoxWASettingRepeater.this.waitDialog.setPositiveListener(null);
                    ActivityUserHGBoxWASettingRepeater.this.waitDialog.showAlert(
                            true, getString(R.string.dialog_title_message),
                            getString(R.string.dialog_content_disconnect) + "(" + "4" + ")");
                    break;

                // Reply to the worker's packet. Success counts only while a worker is alive, so a
                // late reply after a timeout or cancel only dismisses the spinner; otherwise the
                // edited device goes back under DEVICE with RESULT_OK.
                case 30:
                    ActivityUserHGBoxWASettingRepeater.this.waitDialog.dismissProgress();

                    if (ActivityUserHGBoxWASettingRepeater.this.worker != null && ActivityUserHGBoxWASettingRepeater.this.worker.isAlive()) {
                        ActivityUserHGBoxWASettingRepeater.this.worker.interrupt();
                        ActivityUserHGBoxWASettingRepeater.this.stopRequested = true;

                        Intent intent = new Intent();

                        intent.putExtra("DEVICE", ActivityUserHGBoxWASettingRepeater.this.device);
                        ActivityUserHGBoxWASettingRepeater.this.setResult(Activity.RESULT_OK, intent);

                        ActivityUserHGBoxWASettingRepeater.this.finish();
                    }

                    break;

            } // switch

        }

        @Override
        public void onLargeDataRecv(String type, int id, byte[] data) {

        }
    };

    /**
     * Back without a connection, without a device, or with deviceType other than 1 behaves
     * normally; otherwise the edited name decides what happens.
     */
    @Override
    public void onBackPressed() {

        if (0 == this.kind) {

            super.onBackPressed();
            return;
        }

        if (this.device == null) {

            super.onBackPressed();
            return;
        }

        switch (this.deviceType) {

            case 1:
                break;

            default:

                super.onBackPressed();
                return;
        }

        boolean needUpdate = false;

        String name = this.nameEdit.getText().toString();
        // Only the name is compared; e.g. an original "Hall" still reading "Hall" gives
        // RESULT_CANCELED and nothing is sent.
        if (!name.equals(this.originalDevice.name)) {

            // Written into device now so the worker's fillPacket picks up the new name.
            this.device.name = name;

            needUpdate = true;
        }

        if (!needUpdate) {
            ActivityUserHGBoxWASettingRepeater.this.setResult(Activity.RESULT_CANCELED);
            ActivityUserHGBoxWASettingRepeater.this.finish();

            return;
        }

        // The negative button runs retryClickListener to send the change, and the positive button
        // runs cancelClickListener to leave.
        this.waitDialog.setNegativeListener(retryClickListener);
        this.waitDialog.setPositiveListener(cancelClickListener);
        this.waitDialog.showAlert(
                false,
                getString(R.string.dialog_title_message),
                getString(R.string.dialog_content_changeDevice));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes of -77 or less are passed on to this activity's caller and close it; any
        // other result clears resumed so the next onResume reconnects rather than finishing.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }


        resumed = false;
    }
}
