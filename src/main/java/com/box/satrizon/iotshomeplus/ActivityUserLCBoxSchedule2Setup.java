/*
 * Shows and edits one schedule entry (a name, weekday bitmask and start and end times) for a
 * device, then returns the edited entry and the device to the calling activity. The entry arrives
 * as the "SCHEDULE" extra or, when absent, is created with defaults and marked new by index -1.
 * The name field, the weekday picker activity and two time pickers write straight into the shared
 * schedule object, and the refresh helpers redraw the labels from it. While the activity is
 * resumed and kind is non-zero, it holds a NetClient connection whose packets update the device
 * record. Connection failures are retried through a ConnectWaiter and end in an alert that closes
 * the screen with result -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import java.util.Arrays;
import java.util.Locale;

public class ActivityUserLCBoxSchedule2Setup extends Activity {

    EditTextByteLength nameEdit;
    TextView monText;
    TextView tueText;
    TextView wedText;
    TextView thuText;
    TextView friText;
    TextView satText;
    TextView sunText;
    TextView startTimeText;
    TextView endTimeText;

    /**
     * Session passed in as "NODE"; replaced by the session reported in onConnectComplete.
     */
    GuardedConnection.SessionData node;
    DeviceRecord device;
    /**
     * Connection kind from "KIND"; 0 means no connection is opened in onResume or closed in
     * onPause.
     */
    private int kind;
    private int currentOrientation = -1;

    /**
     * Set by the first onResume and cleared only by onActivityResult, so a later resume that did
     * not come back from a child activity finishes this screen.
     */
    private boolean resumed;

    private DialogManager dialogManager;
    private Receive_Foreground receiveForeground;
    private ConnectWaiter connectWaiter;
    /**
     * The entry being edited; every view handler reads and writes this one object, and it is never
     * null once onCreate has run.
     */
    NetMessage.GroupEntry schedule;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that ended with -77 makes this screen end with -77 as well, passing it up the
        // chain.
        if (resultCode == -77) {
            setResult(-77);
            finish();
            return;
        }else {
            // Android delivers the result before onResume, so clearing the flag here lets the
            // coming onResume go on instead of finishing.
            resumed = false;
        }

        switch (requestCode) {
            case 42: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // A missing extra gives 0, which would clear every day.
                        byte weekday = data.getByteExtra("WEEKDAY", (byte) 0);
                        schedule.weekdays = weekday;
                        updateWeekdays();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        // A new entry (index -1) or a missing device leaves by plain back with no result, so
        // nothing is saved; only an existing entry is returned here.
        if ((device==null)||(schedule==null)||(schedule.index == -1)){
            super.onBackPressed();
            return;
        }

        byte[] name = nameEdit.getText().toString().getBytes();
        // Fixes the name at 32 bytes: a 7-byte name gets 25 zero bytes added, and anything past 32
        // bytes is cut off.
        name = Arrays.copyOf(name, 32);
        schedule.nameBytes = name;

        Intent data = new Intent();
        data.putExtra("DEVICE", device);
        data.putExtra("SCHEDULE", schedule);
        this.setResult(RESULT_OK, data);
        this.finish();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (currentOrientation != newConfig.orientation) {
            this.currentOrientation = newConfig.orientation;
        }
    }

    /**
     * Pushes every field of schedule into its view; called once from onCreate after the defaults
     * are filled in.
     */
    private void refreshAll() {

        updateNameText();
        updateStartTimeText();
        updateStopTimeText();
        updateWeekdays();

    }

    private void updateStopTimeText() {
        // Locale.US keeps the digits ASCII; with endHour 7 and endMinute 5 the label ends in
        // "07:05".
        String hourString = String.format(Locale.US, "%02d", schedule.endHour);
        String minuteString = String.format(Locale.US, "%02d", schedule.endMinute);
        endTimeText.setText(getString(R.string.act_user_shareaccount_add_stopdate)+" "+hourString+":"+minuteString);
    }

    private void updateNameText() {
        byte[] nameBytes = schedule.nameBytes;
        String name = NetworkUtils.bytesToString(nameBytes);
        nameEdit.setText(name);
    }

    private void updateStartTimeText() {
        String hourString = String.format(Locale.US, "%02d", schedule.startHour);
        String minuteString = String.format(Locale.US, "%02d", schedule.startMinute);
        startTimeText.setText(getString(R.string.act_user_shareaccount_add_startdate)+" "+hourString+":"+minuteString);
    }

    /**
     * Weekday changes only affect text colour, so this simply delegates to updateWeekColors.
     */
    private void updateWeekdays() {
        updateWeekColors();
    }

    private void updateWeekColors() {

        // A null guard, as this also runs after the weekday picker returns.
        if (schedule == null) return;

        // bit 0 is Sunday, bits 1 to 6 are Monday to Saturday
        if ((schedule.weekdays&1)>0) sunText.setTextColor(0xff000000);
        else sunText.setTextColor(0xffd0d0d0);

        if ((schedule.weekdays&2)>0) monText.setTextColor(0xff000000);
        else monText.setTextColor(0xffd0d0d0);

        if ((schedule.weekdays&4)>0) tueText.setTextColor(0xff000000);
        else tueText.setTextColor(0xffd0d0d0);

        if ((schedule.weekdays&8)>0) wedText.setTextColor(0xff000000);
        else wedText.setTextColor(0xffd0d0d0);

        if ((schedule.weekdays&16)>0) thuText.setTextColor(0xff000000);
        else thuText.setTextColor(0xffd0d0d0);

        if ((schedule.weekdays&32)>0) friText.setTextColor(0xff000000);
        else friText.setTextColor(0xffd0d0d0);

        if ((schedule.weekdays&64)>0) satText.setTextColor(0xff000000);
        else satText.setTextColor(0xffd0d0d0);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_lcbox_schedule2_setup);

        // All three extras may be missing; device and node are used later without null checks once
        // kind is non-zero.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

        schedule = (NetMessage.GroupEntry) getIntent().getSerializableExtra("SCHEDULE");


        dialogManager = new DialogManager(this);
        receiveForeground = new Receive_Foreground(this);
        resumed = false;

        ImageView backView = (ImageView)findViewById(R.id.imgBack_user_lcbox_schedule2_setup);
        ImageView saveView = (ImageView)findViewById(R.id.imgSetup_user_lcbox_schedule2_setup);
        LinearLayout weekLayout = (LinearLayout) findViewById(R.id.llayoutWeek_user_lcbox_schedule2_setup);
        LinearLayout startTimeLayout = (LinearLayout) findViewById(R.id.llayoutStartTime_user_lcbox_schedule2_setup);
        LinearLayout endTimeLayout = (LinearLayout) findViewById(R.id.llayoutEndTime_user_lcbox_schedule2_setup);

        nameEdit = (EditTextByteLength) findViewById(R.id.editName_user_lcbox_schedule2_setup);
        monText = (TextView) findViewById(R.id.txtWeekMon_user_lcbox_schedule2_setup);
        tueText = (TextView) findViewById(R.id.txtWeekTus_user_lcbox_schedule2_setup);
        wedText = (TextView) findViewById(R.id.txtWeekWeb_user_lcbox_schedule2_setup);
        thuText = (TextView) findViewById(R.id.txtWeekThu_user_lcbox_schedule2_setup);
        friText = (TextView) findViewById(R.id.txtWeekFri_user_lcbox_schedule2_setup);
        satText = (TextView) findViewById(R.id.txtWeekSat_user_lcbox_schedule2_setup);
        sunText = (TextView) findViewById(R.id.txtWeekSun_user_lcbox_schedule2_setup);
        startTimeText = (TextView) findViewById(R.id.txtStartTime_user_lcbox_schedule2_setup);
        endTimeText = (TextView) findViewById(R.id.txtEndTime_user_lcbox_schedule2_setup);



        // No entry was passed, so a new one is built: index -1, name padded to 32 bytes, every day
        // selected, ending at 23:59.
        if (schedule == null) {
            schedule = new NetMessage.GroupEntry();
            schedule.index = -1;
            schedule.nameBytes = Arrays.copyOf("ScheduleName".getBytes(), 32);
            schedule.action = 1;
            schedule.weekdays = (byte) 0x7f;
            schedule.endHour = 23;
            schedule.endMinute = 59;
        } else {
            // An existing entry hides the save button; its changes are returned through back
            // instead.
            saveView.setVisibility(View.INVISIBLE);
        }

        refreshAll();

        backView.setClickable(true);
        backView.setOnClickListener(clickListener);

        saveView.setClickable(true);
        saveView.setOnClickListener(clickListener);

        weekLayout.setClickable(true);
        weekLayout.setOnClickListener(clickListener);

        startTimeLayout.setClickable(true);
        startTimeLayout.setOnClickListener(clickListener);

        endTimeLayout.setClickable(true);
        endTimeLayout.setOnClickListener(clickListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Everything shown or started while resumed is torn down here, matching what onResume sets
        // up.
        dialogManager.dismissProgress();

        // Copies the typed name into schedule so the entry stays current while another activity is
        // in front.
        byte name[] = nameEdit.getText().toString().getBytes();
        name = Arrays.copyOf(name, 32);
        schedule.nameBytes = name;

        // Only a screen that connected in onResume disconnects here.
        if (kind != 0) NetClient.getInstance().disconnect();
        receiveForeground.unregister();

        // Stops a pending retry so it cannot reconnect after the activity has left the foreground.
        if (connectWaiter != null) {
            connectWaiter.stop();
            connectWaiter = null;
        }

        dialogManager.dismissAlert();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A second resume without an intervening onActivityResult (for example, returning from
        // another app) ends this screen with -77.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;

        receiveForeground.register();

        if (kind != 0) {
            // connect takes an array of ids; here it holds a single id.
            long[] ids= new long[1];
            // The device's macAddress is the only id passed to connect.
            ids[0] = device.macAddress;
            NetClient.getInstance().connect(getApplicationContext(), node, kind, ids, recvListener, connectListener);
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Routes incoming packets by the type byte at data[2], but only for this screen's kind and
     * only when data[1] is 0.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int fd) {

            // Packets from another connection kind are ignored, and kinds 1 and 3 also need a
            // session.
            if (kind != ActivityUserLCBoxSchedule2Setup.this.kind) return;
            if ((kind == 1)&&(node==null)) return;
            if ((kind == 3)&&(node==null)) return;

            if (data[1] != 0) return;

            // Types 28 and 66 parse as a FullStatus that refreshes the device record in place.
            if (  (data[2] == 28) || (data[2]== 66) ) {

                NetMessage nmsg = new NetMessage(data);
                NetMessage.FullStatus fullStatus = new NetMessage.FullStatus();
                fullStatus.fromBytes(nmsg.buffer);

                // A full status is applied only while this screen is connected.
                if ((ActivityUserLCBoxSchedule2Setup.this.node == null)||(ActivityUserLCBoxSchedule2Setup.this.kind == 0)) {
                    return;
                }

                // A status is applied only if sequence, macAddress and kind all match this device.
                // Packets for other devices are dropped.
                if ((fullStatus.preamble.sessionId != device.sequence)||(fullStatus.preamble.timestamp != device.macAddress)||(fullStatus.preamble.flags != device.kind)) {
                    return;
                }

                device.readFrom(fullStatus);

            }
            else if ((data[2] == -77) || (data[2] == -70)) {
                NetMessage nmsg = new NetMessage(data);
                NetMessage.ExtendedRecord5 extendedRecord5 = new NetMessage.ExtendedRecord5();
                extendedRecord5.fromBytes(nmsg.buffer);
                if ((extendedRecord5.preamble.sessionId != device.sequence)||(extendedRecord5.preamble.timestamp != device.macAddress)||(extendedRecord5.preamble.flags != device.kind)) {
                    return;
                }
                device.loadFromExtendedRecord(extendedRecord5);
            }
            else if (data[2] == 118) {
                NetMessage nmsg = new NetMessage(data);
                NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                flagBlock.fromBytes(nmsg.buffer);

                // Only a flag block with flag 0 for this device's sequence and macAddress raises the
                // failure alert.
                if (flagBlock.flag != 0) return;

                if ((device.sequence != flagBlock.header.sessionId)||(device.macAddress != flagBlock.header.timestamp)) return;
                // data[1] was already checked to be 0 above, so the alert is always shown once the
                // FlagBlock checks pass.
                if (data[1] == 0) {
                    dialogManager.dismissProgress();

                    dialogManager.setNegativeListener(dialogClickListener);
                    dialogManager.setPositiveListener(null);

                    // Failure text code 4 is shown, and closing the alert finishes the screen
                    // through dialogClickListener.
                    dialogManager.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
            }

            else if (data[2] == 126) {

                if (ActivityUserLCBoxSchedule2Setup.this.kind != 2) return;

                NetMessage nmsg = new NetMessage(data);
                NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                largeRecord.fromBytes(nmsg.buffer);

                if (largeRecord.minor != 1) return;
                if (largeRecord.id != ActivityUserLCBoxSchedule2Setup.this.node.timestamp) return;

                if (data[1] == 0) {
                    dialogManager.dismissProgress();

                    dialogManager.setNegativeListener(dialogClickListener);
                    dialogManager.setPositiveListener(null);

                    dialogManager.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
            }
        }

        @Override
        public void onLargeDataRecv(String whichMessage, int percent, byte[] buffer) {

        }

    };

    /**
     * Receives connection results for both the first connect in onResume and the retries made by
     * ConnectWaiter, which is given this listener.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            // Results without a session are ignored.
            if (node == null) return;

            // A success ends any retry cycle, so the next failure starts a new one rather than
            // showing an alert.
            connectWaiter = null;
            dialogManager.dismissProgress();
            // Adopts the session and kind that actually connected.
            ActivityUserLCBoxSchedule2Setup.this.node = node;
            ActivityUserLCBoxSchedule2Setup.this.kind = kind;

            NetClient.getInstance().getServiceState();
        }

        @Override
        public void onConnectFail(int errorCode, GuardedConnection.SessionData node, int kind) {
            if (node == null) return;

            // Only failures for the current session timestamp and kind are handled.
            if ((node.timestamp == ActivityUserLCBoxSchedule2Setup.this.node.timestamp) && (kind == ActivityUserLCBoxSchedule2Setup.this.kind)) {
                int _errorCode = errorCode;

                // a failure while a retry is pending is final and shown to the user
                if (connectWaiter != null) _errorCode += 10000;

                if (_errorCode < 10000) {
                    if ((connectWaiter == null) || (!connectWaiter.isRunning())) {
                        // A spinner appears while the retry runs, unless a progress dialog is
                        // already showing.
                        if (!dialogManager.isProgressShowing())
                            dialogManager.showSpinner();
                        long[] ids= new long[1];
                        ids[0] = device.macAddress;


                        // The waiter retries with the same session, kind, ids and listeners as the
                        // first connect.
                        connectWaiter = new ConnectWaiter(ActivityUserLCBoxSchedule2Setup.this, _errorCode, ActivityUserLCBoxSchedule2Setup.this.node, ActivityUserLCBoxSchedule2Setup.this.kind, ids,
                                recvListener, this);
                        connectWaiter.start();
                    }
                }else {
                    // Removes the marker so the alert text uses the original code.
                    _errorCode -= 10000 ;
                    dialogManager.dismissProgress();

                    dialogManager.setNegativeListener(dialogClickListener);
                    dialogManager.setPositiveListener(null);

                    dialogManager.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), _errorCode));
                }
            }

        }

        @Override
        public void onLargeDataFail(String whichMessage, int errorCode) {

        }

    };

    /**
     * Closing any alert on this screen ends it with -77, the same result the parent receives from
     * a child that gave up.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            setResult(-77);
            finish();
        }
    };

    /**
     * Handles taps on the back and save buttons, the weekday row and both time rows.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = null;
            TimePickerDialog timePickerDialog = null;

            switch (v.getId()) {
                case R.id.imgBack_user_lcbox_schedule2_setup:
                    // Goes through onBackPressed so the name is saved and an existing entry is
                    // returned.
                    onBackPressed();
                    break;

                // Only visible for a new entry; unlike onBackPressed, it returns the entry even
                // when its index is -1.
                case R.id.imgSetup_user_lcbox_schedule2_setup:
                    byte[] name = nameEdit.getText().toString().getBytes();
                    name = Arrays.copyOf(name, 32);
                    schedule.nameBytes = name;

                    Intent data = new Intent();
                    data.putExtra("DEVICE", device);
                    data.putExtra("SCHEDULE", schedule);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    break;

                case R.id.llayoutWeek_user_lcbox_schedule2_setup:
                    // Request code 42 matches the case in onActivityResult that reads back the
                    // "WEEKDAY" mask.
                    intent = new Intent(ActivityUserLCBoxSchedule2Setup.this, ActivityUserLCBoxSchedule2SelectWeek.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("WEEKDAY", schedule.weekdays);
                    startActivityForResult(intent, 42);
                    break;

                case R.id.llayoutStartTime_user_lcbox_schedule2_setup:
                    // A 24-hour picker that opens at the stored start time; its callback writes
                    // the choice into schedule and redraws only the start label.
                    timePickerDialog = new TimePickerDialog(ActivityUserLCBoxSchedule2Setup.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Hours 0..23 and minutes 0..59 fit in a byte without change.
                            schedule.startHour = (byte)hourOfDay;
                            schedule.startMinute = (byte)minute;
                            updateStartTimeText();
                        }
                    }, schedule.startHour, schedule.startMinute, true);
                    timePickerDialog.show();
                    break;

                case R.id.llayoutEndTime_user_lcbox_schedule2_setup:
                    // Same as the start picker, but for the end time and the stop label.
                    timePickerDialog = new TimePickerDialog(ActivityUserLCBoxSchedule2Setup.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            schedule.endHour = (byte)hourOfDay;
                            schedule.endMinute = (byte)minute;
                            updateStopTimeText();
                        }
                    }, schedule.endHour, schedule.endMinute, true);
                    timePickerDialog.show();
                    break;

            }

        }
    };

}
