/*
 * Shows one of six weekly smartplug schedule tables in a custom schedule view, with a spinner
 * choosing which table is shown, and hands all six tables to the time-editing screen when a cell
 * is selected. Edited tables come back through onActivityResult and are returned to the caller on
 * back. When kind is nonzero, the screen also connects through the NetClient singleton on resume
 * and disconnects on pause. Failed connections are retried through a ConnectWaiter until a final
 * error arrives. Final errors and certain matching incoming packets show an alert whose button
 * finishes the screen with result -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceRecord;
import app.device.NetClient;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.view.ViewSmartplugSchedule;

public class ActivityUserSmartplugScheduleDay extends Activity {

    /**
     * Starts at -1 so the first configuration change is recorded; the value is stored but not read
     * anywhere else in this class.
     */
    private int orientation = -1;

    private Receive_Foreground foregroundReceiver;

    /**
     * Set on each onResume and cleared only by onActivityResult, so it stays set only when the
     * screen resumes without returning from a child screen.
     */
    private boolean pendingExit;

    /**
     * Zero means no network work is done; onConnectComplete overwrites it with the mode the
     * connection reports.
     */
    private int kind;
    /**
     * Six schedule tables indexed by script; each defaults to 24 * 7 = 168 zero bytes when its
     * extra is missing.
     */
    private byte[][] tables;
    private String[] nameArray;
    /**
     * Used both as the spinner position and as the index into tables, so the order of nameArray
     * must match the order of tables.
     */
    private int script;
    private DeviceRecord device;
    private GuardedConnection.SessionData node;

    /**
     * Non-null while a retry waiter exists, and that alone makes onConnectFail treat the next
     * error as final.
     */
    private ConnectWaiter connecTask;
    private DialogHelper waitDialog;

    ViewSmartplugSchedule scheduleView;
    Spinner scriptSpinner;

    // region Activity             methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_smartplug_scheduleday);
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        script = getIntent().getIntExtra("SCRIPT", 0);
        nameArray = getIntent().getStringArrayExtra("NAME_ARRAY");
        tables = new byte[6][];
        tables[0] = getIntent().getByteArrayExtra("TABLE0");
        tables[1] = getIntent().getByteArrayExtra("TABLE1");
        tables[2] = getIntent().getByteArrayExtra("TABLE2");
        tables[3] = getIntent().getByteArrayExtra("TABLE3");
        tables[4] = getIntent().getByteArrayExtra("TABLE4");
        tables[5] = getIntent().getByteArrayExtra("TABLE5");
        // With the fallback single name, the spinner offers only position 0.
        if (null == nameArray) nameArray = new String[]{ "未知日" };
        // Filling missing tables with zeros keeps the view from receiving a null array for any
        // script whose extra was absent.
        if (null == tables[0]) tables[0] = new byte[24 * 7];
        if (null == tables[1]) tables[1] = new byte[24 * 7];
        if (null == tables[2]) tables[2] = new byte[24 * 7];
        if (null == tables[3]) tables[3] = new byte[24 * 7];
        if (null == tables[4]) tables[4] = new byte[24 * 7];
        if (null == tables[5]) tables[5] = new byte[24 * 7];

        pendingExit = false;

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.llayout_user_smartplug_scheduleday);
        ImageView backBtn = (ImageView) findViewById(R.id.imgBack_user_smartplug_scheduleday);
        ImageView refreshBtn = (ImageView) findViewById(R.id.imgRefresh_user_smartplug_scheduleday);
        TextView settingTxt = (TextView) findViewById(R.id.txtSetting_user_smartplug_scheduleday);
        scriptSpinner = (Spinner) findViewById(R.id.spinScript_user_smartplug_scheduleday);

        // Built in code with no attribute set and appended to the layout after the header views.
        scheduleView = new ViewSmartplugSchedule(getApplicationContext(), null);
        mainLayout.addView(scheduleView);
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nameArray);
        scriptSpinner.setAdapter(arrayAdapter);
        scriptSpinner.setOnItemSelectedListener(spinnerListener);
        // The view is also updated directly below, so the chosen table shows at once instead of
        // waiting for the spinner's selection callback.
        scriptSpinner.setSelection(script);

        scheduleView.setScript(script);
        scheduleView.setScheduleArray(tables[script]);

        waitDialog = new DialogHelper(this);
        waitDialog.setNegativeListener(dismissListener);

        foregroundReceiver = new Receive_Foreground(this);
        backBtn.setClickable(true);
        backBtn.setOnClickListener(clickListener);
        refreshBtn.setClickable(true);
        refreshBtn.setOnClickListener(clickListener);
        settingTxt.setClickable(true);
        settingTxt.setOnClickListener(clickListener);
        scheduleView.setOnSelectedListener(scheduleListener);
        // The schedule view is its own click listener.
        scheduleView.setOnClickListener(scheduleView);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second resume with no child result in between, as after leaving and returning to the
        // app, ends the screen with -77 instead of reconnecting.
        if (pendingExit) {
            setResult(-77);
            finish();
            return;
        }
        pendingExit = true;

        // Paired with the b() call in onPause.
        foregroundReceiver.a();

        // The expected-id array follows the existing comment below; both listeners receive every
        // packet and connection outcome for this session.
        if (0 != kind) {
            long[] expectedId = null;
            // Without a device the expected id is null. Otherwise it is the device's macAddress.
            if (null != device) expectedId = new long[]{device.macAddress};
            NetClient.getInstance().connect(getApplicationContext(), node, kind, expectedId,
                    recvListener, connectListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The retry waiter is stopped and cleared after disconnecting so it cannot reconnect while
        // paused, and so the next resume starts with connecTask null and the retry branch
        // available again.
        waitDialog.dismissProgress();
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.b();
        if (connecTask != null) {
            connecTask.stop();
            connecTask = null;
        }
        waitDialog.dismissAlert();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The possibly edited tables go back with RESULT_OK; script is not returned.
        Intent backIntent = new Intent();
        backIntent.putExtra("TABLE0",tables[0]);
        backIntent.putExtra("TABLE1",tables[1]);
        backIntent.putExtra("TABLE2",tables[2]);
        backIntent.putExtra("TABLE3",tables[3]);
        backIntent.putExtra("TABLE4",tables[4]);
        backIntent.putExtra("TABLE5",tables[5]);
        setResult(Activity.RESULT_OK, backIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every request code and result, because onActivityResult runs before the
        // onResume that follows the child screen.
        pendingExit = false;
        if (requestCode == 43) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // On success the child's script and all six tables replace the local ones, and the
                // view and spinner are moved to the returned script.
                script = data.getIntExtra("SCRIPT", 0);
                tables[0] = data.getByteArrayExtra("TABLE0");
                tables[1] = data.getByteArrayExtra("TABLE1");
                tables[2] = data.getByteArrayExtra("TABLE2");
                tables[3] = data.getByteArrayExtra("TABLE3");
                tables[4] = data.getByteArrayExtra("TABLE4");
                tables[5] = data.getByteArrayExtra("TABLE5");
                scheduleView.setScript(script);
                scheduleView.setScheduleArray(tables[script]);
                scriptSpinner.setSelection(script);
            }
        }
    }
    // endregion Activity methods
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the new orientation; nothing in the layout changes here.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    // region listeners
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_smartplug_scheduleday:
                    onBackPressed();
                    break;
                case R.id.imgRefresh_user_smartplug_scheduleday:
                    // Only shows a spinner that closes after 1000 ms; no request is sent.
                    waitDialog.showSpinnerTimed(1000L);
                    break;
                case R.id.txtSetting_user_smartplug_scheduleday:
                    Toast.makeText(getApplicationContext(), "設定", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.spinScript_user_smartplug_scheduleday){
                // The position is taken directly as the table index.
                script = position;
                scheduleView.setScript(script);
                scheduleView.setScheduleArray(tables[script]);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    ViewSmartplugSchedule.OnSelectedListener scheduleListener =
            new ViewSmartplugSchedule.OnSelectedListener() {
                @Override
                public void onSelected(int week, int selected) {
                    // The selected argument is not forwarded; week and the view's current script
                    // identify the cell being edited.
                    Intent intent = new Intent(
                            ActivityUserSmartplugScheduleDay.this,
                            ActivityUserSmartplugScheduleTime.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("SCRIPT", scheduleView.getScript());
                    intent.putExtra("WEEK", week);
                    intent.putExtra("NAME_ARRAY", nameArray);
                    intent.putExtra("TABLE0", tables[0]);
                    intent.putExtra("TABLE1", tables[1]);
                    intent.putExtra("TABLE2", tables[2]);
                    intent.putExtra("TABLE3", tables[3]);
                    intent.putExtra("TABLE4", tables[4]);
                    intent.putExtra("TABLE5", tables[5]);
                    // Request code 43 is the only one onActivityResult acts on.
                    startActivityForResult(intent, 43);
                }
            };

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData session, int kind, int command) {

            // Packets for another kind, and kind 1 or 3 packets without a session, are dropped
            // before the payload is touched.
            if (kind != ActivityUserSmartplugScheduleDay.this.kind) return;
            if (kind == 1 && session == null) return;
            if (kind == 3 && session == null) return;

            // Byte 1 must be zero and byte 2 selects the message type.
            if (data[1] != 0) return;

            core_block:
            switch (data[2]) {
                case 118:{
                    NetMessage recordPacket = new NetMessage(data);
                    NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                    flagBlock.fromBytes(recordPacket.buffer);
                    // A nonzero flag and a mismatched header both just leave the switch. The alert
                    // is shown only when the record matches this device's sequence and macAddress.
                    if (flagBlock.flag != 0) break;
                    if (device == null || device.sequence != flagBlock.header.sessionId ||
                            device.macAddress  != flagBlock.header.timestamp) break core_block;
                    waitDialog.dismissProgress();
                    waitDialog.setNegativeListener(dismissListener);
                    waitDialog.setPositiveListener(null);
                    waitDialog.showAlert(true, getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                } break;
                case 126:{
                    // This case applies only to a kind 2 connection, and it shows the same alert
                    // as case 118 only when minor is 1 and the record's id equals the current
                    // node's timestamp.
                    if (ActivityUserSmartplugScheduleDay.this.kind != 2) break;
                    NetMessage recordPacket = new NetMessage(data);
                    NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                    largeRecord.fromBytes(recordPacket.buffer);
                    if (largeRecord.minor != 1) break;
                    if (largeRecord.id != node.timestamp) break core_block;
                    waitDialog.dismissProgress();
                    waitDialog.setNegativeListener(dismissListener);
                    waitDialog.setPositiveListener(null);
                    waitDialog.showAlert(true, getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                } break;
            }
        }

        @Override
        public void onLargeDataRecv(String path, int number, byte[] data) {
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int mode) {
            // A null node is ignored and leaves any running waiter and progress dialog in place.
            if ( node == null ) return;
            // Clearing the waiter first means a later failure goes to the retry branch rather than
            // being taken as final.
            connecTask = null;
            waitDialog.dismissProgress();
            ActivityUserSmartplugScheduleDay.this.node = node;
            ActivityUserSmartplugScheduleDay.this.kind = mode;
            if (ActivityUserSmartplugScheduleDay.this.kind == 2) {
               // A schedule request is sent only on kind 2 connections whose node is not marked
               // dirty.
               if (!ActivityUserSmartplugScheduleDay.this.node.dirty)  sendScheduleRequest(ActivityUserSmartplugScheduleDay.this.node);
            }
        }

        @Override
        public void onConnectFail(int error, GuardedConnection.SessionData node, int mode) {
            // Failures for another node timestamp or another mode are ignored.
            if (node == null || node.timestamp != ActivityUserSmartplugScheduleDay.this.node.timestamp) return;
            if (ActivityUserSmartplugScheduleDay.this.kind != mode) return;
            // errors reported while a retry task exists are shifted past 10000 and treated as final
            if (connecTask != null) error += 10000;
            // Example: error 3 with no waiter starts a retry; error 3 with a waiter becomes 10003,
            // and the alert shows the text for code 3.
            if (error >= 10000){
                waitDialog.dismissProgress();
                waitDialog.setNegativeListener(dismissListener);
                waitDialog.setPositiveListener(null);
                waitDialog.showAlert(true, getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), error - 10000));
            } else {
                // A waiter that is still running already covers this failure, so no second one is
                // started.
                if (connecTask != null && connecTask.isRunning()) return;
                if (!waitDialog.isProgressShowing()) waitDialog.showSpinner();
                // The waiter receives this same listener, so its results come back through
                // onConnectComplete and onConnectFail.
                connecTask = new ConnectWaiter(ActivityUserSmartplugScheduleDay.this, error,
                        ActivityUserSmartplugScheduleDay.this.node, ActivityUserSmartplugScheduleDay.this.kind, ActivityUserSmartplugScheduleDay.this.device == null ? null : new long[]{ ActivityUserSmartplugScheduleDay.this.device.macAddress },
                        recvListener, this);
                connecTask.start();
            }
        }

        @Override
        public void onLargeDataFail(String path, int number) {
        }
    };

    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Result -77 reports to the caller that this screen ended on an alert or on an
            // unexpected resume, not through back.
            setResult(-77);
            finish();
        }
    };

    // endregion listeners

    // region methods

    private void sendScheduleRequest(GuardedConnection.SessionData node){
        if (node == null) return;
        NetMessage request = new NetMessage();
        // flags2 and subtype set the request type; the payload is only the node timestamp in
        // buffer bytes 0 to 7.
        request.flags2 = 122;
        request.subtype = 8;
        long sessionId = node.timestamp;
        // little endian 64-bit
        request.buffer[0] = (byte) (sessionId & 0xFF);
        // Example: a timestamp of 0x0102 gives buffer[0] = 0x02, buffer[1] = 0x01 and zeros in
        // bytes 2 to 7.
        request.buffer[1] = (byte) ((sessionId >> 8) & 0xFF);
        request.buffer[2] = (byte) ((sessionId >> 16) & 0xFF);
        request.buffer[3] = (byte) ((sessionId >> 24) & 0xFF);
        request.buffer[4] = (byte) ((sessionId >> 32) & 0xFF);
        request.buffer[5] = (byte) ((sessionId >> 40) & 0xFF);
        request.buffer[6] = (byte) ((sessionId >> 48) & 0xFF);
        request.buffer[7] = (byte) ((sessionId >> 56) & 0xFF);
        // Always sent as kind 2 over the node's own mode, matching the only case in which this
        // method is called.
        NetClient.getInstance().sendData(request.toBytes(), node, 2, node.mode);
    }
    // endregion methods

}
