/*
 * Runs a form for editing one schedule entry (start time, end time, weekday mask and a 32-byte
 * name) and hands the edited entry back to its caller through setResult with the device. The entry
 * comes from the "SCHEDULE" extra; when absent, a default entry with index -1 is built. While the
 * screen is resumed and kind is nonzero it holds a connection through the NetClient singleton, and
 * recvListener and connectListener share the node, kind, device, loadingDialog and connectTask
 * fields with the lifecycle methods. Result code -77 closes the screen: it is set by the alert's
 * cancel button, on a second resume, and passed on when a child returns it.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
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
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import java.util.Arrays;
import java.util.Locale;

/**
 * onCreate must run before any listener or click handler fires, because they all read the
 * schedule, views and loadingDialog it sets up.
 */
public class ActivityUserOverheaddoor2ScheduleNotify2Setup extends Activity {
    DeviceRecord device;
    NetMessage.GroupEntry schedule;
    /**
     * Connection kind from the "KIND" extra. With 0 no connection is opened or closed, and
     * incoming messages are matched against this value.
     */
    private int kind;
    GuardedConnection.SessionData node;
    private DialogHelper loadingDialog;
    private Receive_Foreground foregroundReceiver;
    /**
     * Set by the first onResume. onActivityResult clears it so that coming back from the week
     * picker is not taken as a second resume.
     */
    private boolean resumedOnce;
    /**
     * Non-null while a ConnectWaiter retry exists. onConnectFail treats its presence as a final
     * failure, and onConnectComplete and onPause clear it.
     */
    private ConnectWaiter connectTask;
    NetClient.RecvListener recvListener;
    NetClient.ConnectListener connectListener;
    /**
     * Only recorded in onConfigurationChanged; nothing else reads it.
     */
    private int lastOrientation = -1;

    /**
     * Copy of the entry taken in onCreate. onBackPressed compares against it to decide whether the
     * edit is returned.
     */
    NetMessage.GroupEntry scheduleSnapshot;

    TextView startTimeText;
    TextView endTimeText;
    EditTextByteLength nameEdit;
    TextView mondayText;
    TextView tuesdayText;
    TextView wednesdayText;
    TextView thursdayText;
    TextView fridayText;
    TextView saturdayText;
    TextView sundayText;

    View.OnClickListener clickListener;
    DialogInterface.OnClickListener cancelListener;

    public ActivityUserOverheaddoor2ScheduleNotify2Setup() {
        recvListener = new NetClient.RecvListener() {

            @Override
            public void onLargeDataRecv(String filename, int type, byte[] content)
            {

            }

            @Override
            public void onRecv(byte[] cmdBytes, GuardedConnection.SessionData node, int kind, int errorCode)
            {
                // Messages for another connection kind belong to another screen and are dropped.
                if (kind != ActivityUserOverheaddoor2ScheduleNotify2Setup.this.kind) {
                    return;
                }
                // Kinds 1 and 3 need a session node; a message without one is ignored.
                if (kind == 1 && node == null) {
                    return;
                }
                if (kind == 3 && node == null) {
                    return;
                }
                // Reads cmdBytes at indexes 1 and 2, so the array must hold at least three bytes.
                // A nonzero byte 1 drops the message, and byte 2 selects the record type below.
                if (cmdBytes[1] != 0) {
                    return;
                }
                DialogHelper loader;
                // A settings record (type 0x1c or 0x42) only refreshes the device copy and never
                // shows a dialog. It is imported only when its session id, timestamp and flags all
                // match this device's sequence, macAddress and kind.
                if (cmdBytes[2] == 0x1c || cmdBytes[2] == 0x42) {
                    NetMessage rcvMessage = new NetMessage(cmdBytes);
                    NetMessage.FullRecord2 message = new NetMessage.FullRecord2();
                    message.fromBytes(rcvMessage.buffer);
                    // Imports only while this screen has its own node and a nonzero kind.
                    if (!(ActivityUserOverheaddoor2ScheduleNotify2Setup.this.node == null || ActivityUserOverheaddoor2ScheduleNotify2Setup.this.kind == 0)) {
                        if (message.header.sessionId == ActivityUserOverheaddoor2ScheduleNotify2Setup.this.device.sequence &&
                                message.header.timestamp == ActivityUserOverheaddoor2ScheduleNotify2Setup.this.device.macAddress &&
                                message.header.flags == ActivityUserOverheaddoor2ScheduleNotify2Setup.this.device.kind) {
                            ActivityUserOverheaddoor2ScheduleNotify2Setup.this.device.loadMessage2(message);
                        }
                    }
                    return;
                }
                // Type 0x7e is handled only on kind 2 connections, and only when the record's
                // minor is 1 and its id equals this node's timestamp.
                if (cmdBytes[2] == 0x7e) {
                    if (ActivityUserOverheaddoor2ScheduleNotify2Setup.this.kind != 2) {
                        return;
                    }
                    NetMessage message = new NetMessage(cmdBytes);
                    NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                    record.fromBytes(message.buffer);
                    if (record.minor == 1 && record.id == ActivityUserOverheaddoor2ScheduleNotify2Setup.this.node.timestamp) {
                        loader = ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog;
                    }
                    else {
                        return;
                    }
                } else if (cmdBytes[2] == 0x76) {

                    // Type 0x76 counts only when its flag is zero and its header matches this
                    // device's sequence and macAddress.
                    NetMessage rcvMessage = new NetMessage(cmdBytes);
                    NetMessage.FlagBlock message = new NetMessage.FlagBlock();
                    message.fromBytes(rcvMessage.buffer);
                    if (message.flag != 0) {
                        return;
                    }

                    if (ActivityUserOverheaddoor2ScheduleNotify2Setup.this.device.sequence != message.header.sessionId || ActivityUserOverheaddoor2ScheduleNotify2Setup.this.device.macAddress != message.header.timestamp) {
                        return;
                    }

                    loader = ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog;
                }
                else {
                    return;
                }

                // Both accepted cases, 0x7e and 0x76, end here. The spinner closes and an alert
                // shows the fail text for code 4, whose negative button runs cancelListener and so
                // leaves the screen with -77.
                loader.dismissProgress();
                ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog.setNegativeListener(ActivityUserOverheaddoor2ScheduleNotify2Setup.this.cancelListener);
                ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog.setPositiveListener(null);
                ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog.showAlert(true,
                        ActivityUserOverheaddoor2ScheduleNotify2Setup.this.getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(ActivityUserOverheaddoor2ScheduleNotify2Setup.this.getApplicationContext(), 4));
            }
        };
        connectListener = new NetClient.ConnectListener() {

            @Override
            public void onConnectFail(int errorCode, GuardedConnection.SessionData node, int kind)
            {
                // A failure without a node cannot be matched to this screen.
                if (node == null) {
                    return;
                }
                // Failures for a different node timestamp or kind are ignored. This dereferences
                // this.node, so a non-null node must already be held.
                if (node.timestamp != ActivityUserOverheaddoor2ScheduleNotify2Setup.this.node.timestamp || ActivityUserOverheaddoor2ScheduleNotify2Setup.this.kind != kind) {
                    return;
                }
                // If a ConnectWaiter already exists, the failure counts as final. For example,
                // errorCode 3 becomes 10003, and the alert then shows the text for 10003 - 10000 =
                // 3. A caller that already passes 10000 or more gets the alert directly.
                if (ActivityUserOverheaddoor2ScheduleNotify2Setup.this.connectTask != null) {
                    errorCode += 10000;
                }
                if (errorCode >= 10000) {
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog.dismissProgress();
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog.setNegativeListener(ActivityUserOverheaddoor2ScheduleNotify2Setup.this.cancelListener);
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog.setPositiveListener(null);
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog.showAlert(true, ActivityUserOverheaddoor2ScheduleNotify2Setup.this.getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(ActivityUserOverheaddoor2ScheduleNotify2Setup.this.getApplicationContext(), errorCode - 10000));
                    return;
                }
                //切换开启 ConnectWaiter 连接
                if (ActivityUserOverheaddoor2ScheduleNotify2Setup.this.connectTask == null || !ActivityUserOverheaddoor2ScheduleNotify2Setup.this.connectTask.isRunning()) {
                    if (!ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog.isProgressShowing()) {
                        ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog.showSpinner();
                    }
                    long[] ids = new long[1];
                    ids[0] = ActivityUserOverheaddoor2ScheduleNotify2Setup.this.device.macAddress;
                    // The waiter is handed both listeners, so its success or failure comes back
                    // into this same code.
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.connectTask = new ConnectWaiter(ActivityUserOverheaddoor2ScheduleNotify2Setup.this, errorCode, ActivityUserOverheaddoor2ScheduleNotify2Setup.this.node, ActivityUserOverheaddoor2ScheduleNotify2Setup.this.kind, ids, ActivityUserOverheaddoor2ScheduleNotify2Setup.this.recvListener, ActivityUserOverheaddoor2ScheduleNotify2Setup.this.connectListener);
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.connectTask.start();
                }

            }

            @Override
            public void onConnectComplete(GuardedConnection.SessionData node, int kind)
            {
                if (node == null) {
                    return;
                }
                // Success ends the retry. The returned node and kind replace the screen's own, so
                // later checks in onRecv and onConnectFail compare against them.
                ActivityUserOverheaddoor2ScheduleNotify2Setup.this.connectTask = null;
                ActivityUserOverheaddoor2ScheduleNotify2Setup.this.loadingDialog.dismissProgress();
                ActivityUserOverheaddoor2ScheduleNotify2Setup.this.node = node;
                ActivityUserOverheaddoor2ScheduleNotify2Setup.this.kind = kind;

                // The returned state is not used here.
                NetClient.getInstance().getServiceState();
            }

            @Override
            public void onLargeDataFail(String filename, int errorCode)
            {
            }
        };
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Only the two time rows build a dialog, which is shown after the switch. The
                // other rows act at once.
                TimePickerDialog dateDialog = null;
                switch (view.getId()) {
                case R.id.llayoutStartTime_user_overheaddoor_schedule2_setup:
                    dateDialog = new TimePickerDialog(ActivityUserOverheaddoor2ScheduleNotify2Setup.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                        {
                            // The picker gives hours 0..23 and minutes 0..59, which fit in a byte
                            // unchanged. The text is refreshed right away.
                            ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule.startHour = (byte) hourOfDay;
                            ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule.startMinute = (byte) minute;
                            ActivityUserOverheaddoor2ScheduleNotify2Setup.this.updateStartTimeText();
                        }
                    }, ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule.startHour, ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule.startMinute, true);
                    break;
                case R.id.llayoutEndTime_user_overheaddoor_schedule2_setup:
                    dateDialog = new TimePickerDialog(ActivityUserOverheaddoor2ScheduleNotify2Setup.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                        {
                            ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule.endHour = (byte) hourOfDay;
                            ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule.endMinute = (byte) minute;
                            ActivityUserOverheaddoor2ScheduleNotify2Setup.this.updateEndTimeText();
                        }
                    }, ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule.endHour, ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule.endMinute, true);
                    break;
                case R.id.llayoutWeek_user_overheaddoor_schedule2_setup:
                    // Request code 42 is what onActivityResult matches to read the new weekday
                    // mask back.
                    Intent selectWeek = new Intent( ActivityUserOverheaddoor2ScheduleNotify2Setup.this, ActivityUserLCBoxSchedule2SelectWeek.class);
                    selectWeek.putExtra("DEVICE", ActivityUserOverheaddoor2ScheduleNotify2Setup.this.device);
                    selectWeek.putExtra("NODE", ActivityUserOverheaddoor2ScheduleNotify2Setup.this.node);
                    selectWeek.putExtra("KIND", ActivityUserOverheaddoor2ScheduleNotify2Setup.this.kind);
                    selectWeek.putExtra("WEEKDAY", ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule.weekdays);
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.startActivityForResult(selectWeek, 42);
                    break;
                case R.id.imgSetup_user_overheaddoor_schedule2_setup:
                    // getBytes uses the default charset, and copyOf pads with zeros or truncates
                    // to exactly 32 bytes. "Door" becomes 4 bytes plus 28 zeros, and a 40-byte
                    // name loses its last 8 bytes, which can split a multi-byte character.
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule.nameBytes = Arrays.copyOf(ActivityUserOverheaddoor2ScheduleNotify2Setup.this.nameEdit.getText().toString().getBytes(), 32);
                    // Set the same way here, in onBackPressed and for a new entry, so every entry
                    // returned by this screen carries action 1.
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule.action = 1;
                    
                    Intent finishIntent = new Intent();
                    finishIntent.putExtra("DEVICE", ActivityUserOverheaddoor2ScheduleNotify2Setup.this.device);
                    finishIntent.putExtra("SCHEDULE", ActivityUserOverheaddoor2ScheduleNotify2Setup.this.schedule);

                    // Hands back the device and the edited entry. The form's values are already
                    // written into schedule by the listeners above.
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.setResult(Activity.RESULT_OK, finishIntent);
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.finish();
                    break;
                case R.id.imgBack_user_overheaddoor_schedule2_setup:
                    // Routed through onBackPressed so the back icon follows the same change check
                    // as the system back key.
                    ActivityUserOverheaddoor2ScheduleNotify2Setup.this.onBackPressed();
                }
                if (dateDialog != null) {
                    dateDialog.show();
                }
            }
        };
        cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // -77 tells the caller to close as well. This class's own onActivityResult reacts
                // to it in the same way.
                ActivityUserOverheaddoor2ScheduleNotify2Setup.this.setResult(-77);
                ActivityUserOverheaddoor2ScheduleNotify2Setup.this.finish();
            }
        };
    }

    /**
     * Copies every schedule field into the views. onCreate calls it once, and the single-field
     * updaters handle later edits.
     */
    private void refreshViews()
    {
        updateNameText();
        updateStartTimeText();
        updateEndTimeText();
        refreshWeekdays();
    }
    
    private void updateEndTimeText() {
        // Locale.US keeps the digits ASCII, and %02d pads to two places. For example, endHour 7
        // and endMinute 5 show as "07:05" after the label.
        String hour = String.format(Locale.US, "%02d", schedule.endHour);
        String minute = String.format(Locale.US, "%02d", schedule.endMinute);
        endTimeText.setText(getString(R.string.act_user_shareaccount_add_stopdate) + " " + hour + ":" + minute);
    }

    private void updateNameText() {
        // Turns the 32-byte name field back into the edit box's text, the reverse of the copyOf
        // calls that store it.
        String name = NetworkUtils.bytesToString(schedule.nameBytes);
        nameEdit.setText(name);
    }

    private void updateStartTimeText() {
        String hour = String.format(Locale.US, "%02d", schedule.startHour);
        String minute = String.format(Locale.US, "%02d", schedule.startMinute);
        startTimeText.setText(getString(R.string.act_user_shareaccount_add_startdate) + " " + hour + ":" + minute);
    }

    private void refreshWeekdays()
    {
        updateWeekdayColors();
    }

    private void updateWeekdayColors() {
        // Guard against a null entry; onCreate always sets one before the first call.
        if (schedule == null) {
            return;
        }
        // Weekday bitmask: bit 0 (1) is Sunday through bit 6 (64) Saturday. A set bit paints the
        // day black and a clear bit light grey. For example, 127 shows all seven days black, and
        // 65 (1 + 64) shows only Sunday and Saturday black.
        if ((schedule.weekdays & 1) > 0) {
            sundayText.setTextColor(Color.BLACK);
        } else {
            sundayText.setTextColor(0xffd0d0d0);
        }
        if ((schedule.weekdays & 2) > 0) {
            mondayText.setTextColor(Color.BLACK);
        } else {
            mondayText.setTextColor(0xffd0d0d0);
        }
        if ((schedule.weekdays & 4) > 0) {
            tuesdayText.setTextColor(Color.BLACK);
        }
        else {
            tuesdayText.setTextColor(0xffd0d0d0);
        }
        if ((schedule.weekdays & 8) > 0) {
            wednesdayText.setTextColor(Color.BLACK);
        } else {
            wednesdayText.setTextColor(0xffd0d0d0);
        }
        if ((schedule.weekdays & 16) > 0) {
            thursdayText.setTextColor(Color.BLACK);
        } else {
            thursdayText.setTextColor(0xffd0d0d0);
        }
        if ((schedule.weekdays & 32) > 0) {
            fridayText.setTextColor(Color.BLACK);
        } else {
            fridayText.setTextColor(0xffd0d0d0);
        }
        if ((schedule.weekdays & 64) > 0) {
            saturdayText.setTextColor(Color.BLACK);
        } else {
            saturdayText.setTextColor(0xffd0d0d0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // Checked before the request code, so -77 from any child closes this screen too and passes
        // the code up.
        if ( resultCode == -77 ) {
            setResult(-77);
            finish();
            return;
        }
        // onActivityResult runs before the onResume that follows it. Clearing the flag stops that
        // resume from closing the screen.
        resumedOnce = false;
        if ( requestCode == 42 && resultCode == Activity.RESULT_OK && returnIntent != null ) {
            // A missing extra gives 0, which clears all seven days.
            byte weekday = returnIntent.getByteExtra("WEEKDAY", (byte)0);
            schedule.weekdays = weekday;
            refreshWeekdays();
        }
    }

    @Override
    public void onBackPressed()
    {
        // A new entry (index -1) or missing data leaves with the default canceled result, so
        // nothing is returned.
        if (this.device == null || this.schedule == null || this.schedule.index == -1) {
            super.onBackPressed();
            return;
        }
        // Captures the typed name the same way as the finish button, so the comparison sees it.
        schedule.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 32);
        schedule.action = 1;
        // If isSameAs reports no change, the caller gets no result. Otherwise the edit is returned
        // just as the finish button would return it.
        if (scheduleSnapshot.isSameAs(schedule)) {
            super.onBackPressed();
            return;
        }
            Intent finishIntent = new Intent();
        finishIntent.putExtra("DEVICE", this.device);
        finishIntent.putExtra("SCHEDULE", schedule);
        setResult(Activity.RESULT_OK, finishIntent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only stores the new orientation; the layout is not rebuilt here.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_user_overheaddoor2_schedule2_setup);
        // The extras decide everything that follows: node and kind set up the connection, and a
        // missing schedule means a new entry.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        schedule = (NetMessage.GroupEntry) getIntent().getSerializableExtra("SCHEDULE");

        loadingDialog = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this);
        resumedOnce = false;

        ImageView back = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_schedule2_setup);
        ImageView finish = (ImageView) findViewById(R.id.imgSetup_user_overheaddoor_schedule2_setup);
        LinearLayout weekLayout = (LinearLayout) findViewById(R.id.llayoutWeek_user_overheaddoor_schedule2_setup);
        LinearLayout startTimeLayout = (LinearLayout) findViewById(R.id.llayoutStartTime_user_overheaddoor_schedule2_setup);
        LinearLayout endTimeLayout = (LinearLayout) findViewById(R.id.llayoutEndTime_user_overheaddoor_schedule2_setup);

        TextView targetRelayText = (TextView) findViewById(R.id.txtTargetRelay_user_overheaddoor_schedule2_setup);
        TextView targetRelayContent = (TextView) findViewById(R.id.txtTargetRelayContent_user_overheaddoor_schedule2_setup);

        nameEdit = (EditTextByteLength) findViewById(R.id.editName_user_overheaddoor_schedule2_setup);

        mondayText = (TextView) findViewById(R.id.txtWeekMon_user_overheaddoor_schedule2_setup);
        tuesdayText = (TextView) findViewById(R.id.txtWeekTus_user_overheaddoor_schedule2_setup);
        wednesdayText = (TextView) findViewById(R.id.txtWeekWeb_user_overheaddoor_schedule2_setup);
        thursdayText = (TextView) findViewById(R.id.txtWeekThu_user_overheaddoor_schedule2_setup);
        fridayText = (TextView) findViewById(R.id.txtWeekFri_user_overheaddoor_schedule2_setup);
        saturdayText = (TextView) findViewById(R.id.txtWeekSat_user_overheaddoor_schedule2_setup);
        sundayText = (TextView) findViewById(R.id.txtWeekSun_user_overheaddoor_schedule2_setup);

        startTimeText = (TextView) findViewById(R.id.txtStartTime_user_overheaddoor_schedule2_setup);
        endTimeText = (TextView) findViewById(R.id.txtEndTime_user_overheaddoor_schedule2_setup);

        // New-entry defaults: index -1 marks it as new, 127 selects all seven days (bits 0 to 6),
        // and the end time is 23:59. The start time keeps GroupEntry's initial values.
        if (this.schedule == null) {
            this.schedule = new NetMessage.GroupEntry();
            this.schedule.index = -1;
            this.schedule.nameBytes = Arrays.copyOf("ScheduleName".getBytes(), 32);
            this.schedule.action = 1;
            this.schedule.weekdays = 127;
            this.schedule.endHour = 23;
            this.schedule.endMinute = 59;
        }
        else {
            // Editing an existing entry hides the finish icon, so changes come back only through
            // the back path.
            finish.setVisibility(View.INVISIBLE);
        }
        // Taken after the defaults, so the snapshot matches what the form first shows.
        this.scheduleSnapshot = this.schedule.copy();
        targetRelayText.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_notify));
        targetRelayContent.setVisibility(View.INVISIBLE);
        refreshViews();

        back.setClickable(true);
        back.setOnClickListener(clickListener);
        finish.setClickable(true);
        finish.setOnClickListener(clickListener);
        weekLayout.setClickable(true);
        weekLayout.setOnClickListener(clickListener);
        startTimeLayout.setClickable(true);
        startTimeLayout.setOnClickListener(clickListener);
        endTimeLayout.setClickable(true);
        endTimeLayout.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The typed name is saved into schedule on every pause so it is not lost if the screen is
        // recreated or left.
        loadingDialog.dismissProgress();
        schedule.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 32);
        // Mirrors onResume: only nonzero kinds opened a connection, so only they close one.
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        // Stops the retry so it cannot call the listeners back while the screen is paused.
        if (connectTask != null) {
            connectTask.stop();
            connectTask = null;
        }
        loadingDialog.dismissAlert();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Any resume after the first, other than one right after a child result, leaves with -77.
        // Returning from the background is one such resume.
        if (resumedOnce) {
            setResult(-77);
            finish();
            return;
        }
        resumedOnce = true;

        // Registered here and unregistered in onPause, so it is active only while the screen is
        // resumed.
        foregroundReceiver.register();
        if (kind != 0) {
            // Connects on every resume for kind other than 0, with device.macAddress as the single
            // id. Replies arrive through recvListener and connectListener.
            NetClient.getInstance().connect(getApplicationContext(),
                    node, kind, new long[] {device.macAddress}, recvListener, connectListener);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
