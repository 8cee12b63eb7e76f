/*
 * Edits one lock reminder schedule (enable flag, duration, start and end time, weekday mask) for
 * the device passed in the intent, with funcOption choosing between the two reminder variants and
 * their message codes. On resume it connects through NetClient; once the connection completes in
 * service state 2 or 3 it sends a read request, and the first matching reply fills schedule and
 * the views. Saving validates the duration, writes the edits into schedule and starts a worker
 * thread that resends the write about once a second. A matching acknowledgment finishes the screen
 * with RESULT_OK; the 17-second timeout or a failure packet stops the worker and shows a dialog.
 * The UI thread, the network callbacks and the worker share schedule, worker, stopped and
 * pollCount.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;

import java.util.Locale;

/**
 * Result code -77 works as a close-all signal: it is set on cancel, on a second resume and
 * whenever a child screen returns it, so every screen in the chain finishes in turn.
 */
public class ActivityUserLockEyeScheduleRemindSetup extends Activity
{
    /**
     * Starts at -1 so the first configuration change always records a value; nothing else in this
     * class reads it.
     */
    private int lastOrientation = -1;
    DeviceRecord device;
    GuardedConnection.SessionData node;
    /**
     * Connection kind handed to NetClient; 0 disables all network calls, and onConnectComplete
     * replaces it with the kind the connection reports.
     */
    private int kind;
    /**
     * Selects the codes used on the wire: 0 sends read 95, write 97 and accepts replies 96 and 98;
     * 1 uses 101, 103, 102 and 104.
     */
    private int funcOption; /**< 0 : 上鎖提醒, 1: 長時間未上鎖 */

    private DialogHelper loadingDialog;
    private ConnectWaiter connectTask;
    private Receive_Foreground foregroundReceiver;
    /**
     * True from the first resume onward; a later resume while it is still true ends the screen
     * with -77, and only a normal child result clears it first.
     */
    private boolean returning;

    /**
     * Stays null until the first read reply arrives; every view update and edit action checks it
     * and does nothing while it is null.
     */
    NetMessage.ReminderSchedule schedule;

    private Thread worker;
    /**
     * Volatile because the worker thread polls it; it is the reliable stop signal, since the
     * worker swallows interrupts.
     */
    private volatile boolean stopped;
    /**
     * Counts 25 ms worker ticks between writes; it is not reset when a new worker starts, so a
     * later save waits out the remaining count before its first send.
     */
    private int pollCount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_lockeye_schedule_remind_setup);

        // NODE and DEVICE must be present; KIND and FUNC_OPT default to 0, which means no network
        // and the first reminder variant.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        funcOption = getIntent().getIntExtra("FUNC_OPT", 0);

        loadingDialog = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this);
        returning = false;
        worker = null;
        stopped = false;
        pollCount = 0;

        ImageView imgBack, imgSetup;
        LinearLayout llWeek, llStart, llEnd;
        TextView txtTargetType;

        imgBack = (ImageView) findViewById(R.id.imgBack_user_lockeye_schedule_remind_setup);
        imgSetup = (ImageView) findViewById(R.id.imgSetup_user_lockeye_schedule_remind_setup);
        llWeek = (LinearLayout) findViewById(R.id.llayoutWeek_user_lockeye_schedule_remind_setup);
        llStart = (LinearLayout) findViewById(R.id.llayoutStartTime_user_lockeye_schedule_remind_setup);
        llEnd = (LinearLayout) findViewById(R.id.llayoutEndTime_user_lockeye_schedule_remind_setup);
        txtTargetType = (TextView) findViewById(R.id.txtTargetTypeContent_user_lockeye_schedule_remind_setup);
        enableCheck = (CheckBox) findViewById(R.id.chkEnableSch_user_lockeye_schedule_remind_setup);
        durationInput = (EditText) findViewById(R.id.editLongTimeDef_user_lockeye_schedule_remind_setup);
        monText = (TextView) findViewById(R.id.txtWeekMon_user_lockeye_schedule_remind_setup);
        tueText = (TextView) findViewById(R.id.txtWeekTus_user_lockeye_schedule_remind_setup);
        wedText = (TextView) findViewById(R.id.txtWeekWeb_user_lockeye_schedule_remind_setup);
        thuText = (TextView) findViewById(R.id.txtWeekThu_user_lockeye_schedule_remind_setup);
        friText = (TextView) findViewById(R.id.txtWeekFri_user_lockeye_schedule_remind_setup);
        satText = (TextView) findViewById(R.id.txtWeekSat_user_lockeye_schedule_remind_setup);
        sunText = (TextView) findViewById(R.id.txtWeekSun_user_lockeye_schedule_remind_setup);
        startTimeText = (TextView) findViewById(R.id.txtStartTime_user_lockeye_schedule_remind_setup);
        endTimeText = (TextView) findViewById(R.id.txtEndTime_user_lockeye_schedule_remind_setup);

        // The weekday row is hidden, although its click handler is still set up below.
        llWeek.setVisibility(View.GONE);
        if (funcOption == 1) {
            txtTargetType.setText("長時間未上鎖");
        }

        // Runs before any schedule exists, so the time and weekday views keep their layout text
        // until the read reply calls it again.
        updateView();

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);

        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(clickListener);

        llWeek.setClickable(true);
        llWeek.setOnClickListener(clickListener);

        llStart.setClickable(true);
        llStart.setOnClickListener(clickListener);

        llEnd.setClickable(true);
        llEnd.setOnClickListener(clickListener);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Coming back from the background, rather than from the week picker, closes the whole
        // chain instead of reconnecting.
        if (returning) {
            setResult(-77);
            finish();
            return;
        }

        returning = true;
        foregroundReceiver.register();
        if (kind != 0) {
            // The connection is keyed by a single id, the device's macAddress.
            long keyIds[] = new long[1];
            keyIds[0] = device.macAddress;
            NetClient.getInstance().connect(
                    getApplicationContext(),
                    node,
                    kind,
                    keyIds,
                    packetListener,
                    connectListener
            );
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // stopped is set before the interrupt because the worker catches the interrupt during
        // sleep and only stopped reliably ends its loop.
        stopped = true;
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        }

        loadingDialog.dismiss();

        if (kind != 0) {
            // Disconnecting on every pause means each resume starts a fresh connection and a fresh
            // read.
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        if (connectTask != null) {
            connectTask.stop();
            connectTask = null;
        }
        // The dialog is dismissed first and then released.
        loadingDialog.release();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        //覆寫onConfigurationChanged
        //如果設定了android:configChanges="orientation"就會執行此段code,反之不執行此段code
        super.onConfigurationChanged(newConfig);
        // Only records the new orientation; the layout is not rebuilt.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that closed with -77 makes this screen close with -77 too, passing the signal
        // up.
        if (resultCode == -77) {
            setResult(-77);
            finish();
        }
        else {
            // Clearing returning here stops the following onResume from treating this return as a
            // trip back from the background.
            returning = false;
            switch (requestCode) {
                case 42:
                    if (resultCode == RESULT_OK && data != null && schedule != null) {
                        // The picked mask replaces the whole weekday byte; a missing extra becomes
                        // 0, meaning no day selected.
                        byte by = data.getByteExtra("WEEKDAY", (byte) 0x00);
                        schedule.weekdays = by;
                        updateWeekView();
                    }
                    break;
            }
        }
    }

    // Net related
    private void requestSchedule()
    {
        // With no connection kind there is nobody to ask, so nothing is sent.
        if (kind == 0) {
            return;
        }

        NetMessage msg = new NetMessage();
        msg.flags = 3;
        // The read request carries an empty ReminderSchedule whose target holds only the device
        // stamp, so the device can tell which lock is meant.
        msg.flags2 = funcOption == 1 ? (byte) 101 : (byte) 95;
        NetMessage.ReminderSchedule sch = new NetMessage.ReminderSchedule();
        device.storeStamp(sch.target);
        msg.buffer = sch.toBytes();
        // Subtype 0x26 with flags 3 is shared by read and write; only flags2 tells them apart.
        msg.subtype = 0x26;

        NetClient.getInstance().sendData(msg.toBytes());
    }

    private void updateView()
    {
        if (schedule != null) {
            enableCheck.setChecked(schedule.enabled != 0);
            // Duration is shown as plain decimal text, the same form the save handler parses back
            // with Short.parseShort.
            durationInput.setText(Short.toString(schedule.duration));
        }
        updateStartTime(); updateEndTime(); updateWeekView();
    }

    private void updateEndTime()
    {
        if (schedule == null) return;
        // Two-digit fields with a US locale keep ASCII digits, so hour 7 and minute 5 show as the
        // prefix followed by 07:05.
        String sHH = String.format(Locale.US, "%02d", schedule.endTime.hour);
        String sMM = String.format(Locale.US, "%02d", schedule.endTime.minute);
        endTimeText.setText(
                getString(R.string.act_user_shareaccount_add_stopdate) + " " + sHH + ":" + sMM
        );
    }

    private void updateStartTime()
    {
        if (schedule == null) return;
        String sHH = String.format(Locale.US, "%02d", schedule.startTime.hour);
        String sMM = String.format(Locale.US, "%02d", schedule.startTime.minute);
        startTimeText.setText(
                getString(R.string.act_user_shareaccount_add_startdate) + " " + sHH + ":" + sMM
        );
    }

    /**
     * Kept as a separate entry point for weekday refreshes after the picker returns.
     */
    private void updateWeekView()
    {
        updateWeekColors();
    }

    private void updateWeekColors()
    {
        if (schedule == null) return;

        // Bit 0 is Sunday up to bit 6 Saturday; set days turn black, clear days light grey. For
        // example 0x3E colours Monday to Friday black and Sunday and Saturday grey.
        if ((schedule.weekdays & 0x01) > 0) {
            sunText.setTextColor(0xFF000000);
        } else {
            sunText.setTextColor(0xFFD0D0D0);
        }
        if ((schedule.weekdays & 0x02) > 0) {
            monText.setTextColor(0xFF000000);
        } else {
            monText.setTextColor(0xFFD0D0D0);
        }
        if ((schedule.weekdays & 0x04) > 0) {
            tueText.setTextColor(0xFF000000);
        } else {
            tueText.setTextColor(0xFFD0D0D0);
        }
        if ((schedule.weekdays & 0x08) > 0) {
            wedText.setTextColor(0xFF000000);
        } else {
            wedText.setTextColor(0xFFD0D0D0);
        }
        if ((schedule.weekdays & 0x10) > 0) {
            thuText.setTextColor(0xFF000000);
        } else {
            thuText.setTextColor(0xFFD0D0D0);
        }
        if ((schedule.weekdays & 0x20) > 0) {
            friText.setTextColor(0xFF000000);
        } else {
            friText.setTextColor(0xFFD0D0D0);
        }
        if ((schedule.weekdays & 0x40) > 0) {
            satText.setTextColor(0xFF000000);
        } else {
            satText.setTextColor(0xFFD0D0D0);
        }
    }

    NetClient.RecvListener packetListener = new NetClient.RecvListener()
    {
        @Override
        public void onLargeDataRecv(String s, int i, byte[] bytes)
        {}

        @Override
        public void onRecv(byte[] bytes, GuardedConnection.SessionData sessionData, int recvKind, int subKind)
        {
            // Packets for another connection kind are ignored, and kinds 1 and 3 also need a
            // session.
            if (recvKind != kind) return;
            if ((recvKind == 1 && sessionData == null) ||
                    (recvKind == 3 && sessionData == null))
            {
                return;
            }

            // bytes[1] selects the message group and bytes[2] the code within it, so each packet
            // must hold at least three bytes.
            switch (bytes[1]) {
                case 0:
                    {
                        // Status records 28 and 66 refresh the device only when sequence,
                        // macAddress and kind in the header all match this device.
                        if (bytes[2] == 28 || bytes[2] == 66) {
                            NetMessage msg = new NetMessage(bytes);

                            NetMessage.FullRecord2 newRec = new NetMessage.FullRecord2();
                            newRec.fromBytes(msg.buffer);

                            if (node != null && kind != 0 && newRec.header.sessionId == device.sequence &&
                                newRec.header.timestamp == device.macAddress && newRec.header.flags == device.kind)
                            {
                                device.loadMessage2(newRec);
                            }
                        }
                        else if (bytes[2] == 126) {
                            // Code 126 matters only for kind 2 and only when minor is 1 and the id
                            // equals the node's timestamp; it then stops the worker and shows
                            // failure text 4.
                            if (kind != 2) return;

                            NetMessage msg = new NetMessage(bytes);
                            NetMessage.LargeRecord lr = new NetMessage.LargeRecord();
                            lr.fromBytes(msg.buffer);

                            if (lr.minor != 1) return;
                            if (lr.id != node.timestamp) return;

                            stopped = true;
                            if (worker != null && worker.isAlive()) {
                                worker.interrupt();
                            }
                            loadingDialog.dismiss();
                            loadingDialog.setPositiveListener(cancelListener);
                            loadingDialog.setNegativeListener(null);
                            loadingDialog.showMessage(
                                    true,
                                    getString(R.string.dialog_title_message),
                                    ConnectFailText.getConnectFailText(
                                            getApplicationContext(),
                                            4
                                    )
                            );
                        }
                        else if (bytes[2] == 118) {
                            // Code 118 with flag 0 for this device's sequence and macAddress stops
                            // any pending write and shows the same failure text 4, whose OK closes
                            // the chain.
                            NetMessage msg = new NetMessage(bytes);
                            NetMessage.FlagBlock fb = new NetMessage.FlagBlock();
                            fb.fromBytes(msg.buffer);
                            if (fb.flag != 0) return;
                            if (device.sequence != fb.header.sessionId || device.macAddress != fb.header.timestamp) return;

                            stopped = true;
                            if (worker != null && worker.isAlive()) {
                                worker.interrupt();
                            }
                            loadingDialog.dismiss();
                            loadingDialog.setPositiveListener(cancelListener);
                            loadingDialog.setNegativeListener(null);
                            loadingDialog.showMessage(
                                    true,
                                    getString(R.string.dialog_title_message),
                                    ConnectFailText.getConnectFailText(
                                            getApplicationContext(),
                                            4
                                    )
                            );
                        }
                    }
                    break;
                case 3:
                    {
                        // Read reply for the first variant; the loading dialog closes even when
                        // the reply is ignored.
                        if (bytes[2] == 96 && funcOption == 0) {
                            loadingDialog.dismiss();
                            NetMessage msg = new NetMessage(bytes);
                            NetMessage.ReminderSchedule rs = new NetMessage.ReminderSchedule();
                            rs.fromBytes(msg.buffer);
                            // Only the first reply is taken, so later duplicates cannot overwrite
                            // edits the user has already made.
                            if (schedule != null) return;
                            schedule = rs;
                            updateView();
                        }
                        else if (bytes[2] == 102 && funcOption == 1) {
                            loadingDialog.dismiss();
                            NetMessage msg = new NetMessage(bytes);
                            NetMessage.ReminderSchedule rs = new NetMessage.ReminderSchedule();
                            rs.fromBytes(msg.buffer);
                            if (schedule != null) return;
                            schedule = rs;
                            updateView();
                        }
                        else if (bytes[2] == 98 && funcOption == 0) {
                            // only a pending write finishes the screen
                            if (worker != null && worker.isAlive()) {
                                // An acknowledgment arriving while no worker is running only
                                // closes the dialog; with a live worker the screen returns the
                                // device to the caller with RESULT_OK.
                                worker.interrupt();
                                stopped = true;
                                Intent retData = new Intent();
                                retData.putExtra("DEVICE", device);
                                setResult(RESULT_OK, retData);
                                finish();
                            }
                            loadingDialog.dismiss();
                        }
                        else if (bytes[2] == 104 && funcOption == 1) {
                            // Same acknowledgment handling as code 98, for the second variant.
                            if (worker != null && worker.isAlive()) {
                                worker.interrupt();
                                stopped = true;
                                Intent retData = new Intent();
                                retData.putExtra("DEVICE", device);
                                setResult(RESULT_OK, retData);
                                finish();
                            }
                            loadingDialog.dismiss();
                        }
                    }
                    break;
            }
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData conn, int kind)
        {
            // A null connection is ignored here; failures arrive through onConnectFail.
            if (conn != null) {
                connectTask = null;
                loadingDialog.dismiss();
                node = conn;
                // The reported connection kind replaces the one from the intent for all later
                // filtering and requests.
                ActivityUserLockEyeScheduleRemindSetup.this.kind = kind;
                int state = NetClient.getInstance().getServiceState();
                // The read is sent only in service states 2 and 3; in any other state no request
                // goes out and the dialog stays closed.
                if (state == 2 || state == 3) {
                    requestSchedule();
                    // The read wait uses no timeout listener, so timeoutListener's failure dialog
                    // is attached only to the save wait.
                    loadingDialog.setTimeoutListener(null);
                    loadingDialog.showMessageTimed("", 5000L);
                }
            }
        }

        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData conn, int kind)
        {
            // Failures for another node or another connection kind are ignored.
            if (conn != null && conn.timestamp == node.timestamp && ActivityUserLockEyeScheduleRemindSetup.this.kind == kind) {
                stopped = true;
                if (worker != null && worker.isAlive()) {
                    worker.interrupt();
                }
                // Adds 10000 when a retry task already exists. For example, code 3 on the first
                // failure gives 3 and starts a ConnectWaiter; code 3 again while that task is set
                // gives 10003 and shows the message for 3.
                int online = code + (connectTask != null ? 10000 : 0);
                if (online < 10000) {
                    if (connectTask != null && connectTask.isRunning()) return;
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                    long keyIds[] = new long[1];
                    keyIds[0] = device.macAddress;
                    // ConnectWaiter gets the same listeners so a later success or failure comes
                    // back through this class.
                    connectTask = new ConnectWaiter(
                            ActivityUserLockEyeScheduleRemindSetup.this,
                            online,
                            node,
                            ActivityUserLockEyeScheduleRemindSetup.this.kind,
                            keyIds,
                            packetListener,
                            connectListener
                    );
                    connectTask.start();
                }
                else {
                    // The retry has already been tried, so the dialog shows the failure text for
                    // the original code, and its OK button closes the chain.
                    loadingDialog.dismiss();
                    loadingDialog.setPositiveListener(cancelListener);
                    loadingDialog.setNegativeListener(null);
                    loadingDialog.showMessage(
                            true,
                            getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(
                                    getApplicationContext(),
                                    online - 10000
                            )
                    );
                }
            }
        }

        @Override
        public void onLargeDataFail(String id, int kind)
        {
        }
    };

    // Runnable
    Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs until interrupted, stopped, or schedule becomes null; each pass sleeps 25 ms.
            while (!Thread.interrupted() && !stopped) {
                if (schedule == null) break;

                // Sends the full edited schedule on tick 0; ticks 1 to 39 only count, so the write
                // repeats every 40 ticks, about once a second, until an acknowledgment or the
                // timeout stops the loop.
                if (pollCount == 0) {
                    NetMessage msg = new NetMessage();
                    msg.flags = 3;
                    // Write codes 97 and 103 pair with the acknowledgments 98 and 104 that finish
                    // the screen.
                    msg.flags2 = funcOption == 1 ? (byte) 103 : (byte) 97;
                    msg.buffer = schedule.toBytes();
                    msg.subtype = 0x26;
                    NetClient.getInstance().sendData(msg.toBytes());
                    pollCount++;
                }
                else {
                    pollCount++;
                    if (pollCount >= 40) {
                        pollCount = 0;
                    }
                }

                // Checked before and after the sleep so a stop from another thread ends the loop
                // within one tick.
                if (stopped) {
                    break;
                }

                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (stopped) {
                    break;
                }
            }
        }
    };

    // GUI related
    CheckBox enableCheck;
    /**
     * Assigned once in onCreate and read by the view updates and the save handler.
     */
    EditText durationInput;
    TextView monText, tueText, wedText, thuText, friText, satText, sunText;
    TextView startTimeText, endTimeText;

    // Event related
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            TimePickerDialog tpd;
            switch (view.getId()) {
                case R.id.imgBack_user_lockeye_schedule_remind_setup:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_lockeye_schedule_remind_setup:
                    // Before any schedule is loaded, the save button acts like back.
                    if (schedule == null) {
                        onBackPressed();
                        break;
                    }
                    // Empty text, non-digits or a value outside the short range fail to parse,
                    // show a toast and leave schedule unchanged.
                    String sDur = durationInput.getText().toString();
                    short ds = 0;
                    try {
                        ds = Short.parseShort(sDur);
                    } catch (NumberFormatException e) {
                        Toast.makeText(
                                getApplicationContext(),
                                "輸入數值錯誤",
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }
                    // The first variant accepts 30 to 1440 and the second 1 to 1440; out-of-range
                    // input is rejected before schedule changes.
                    if (funcOption == 0) {
                        if (ds < 30 || ds > 1440) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "輸入範圍30-1440",
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }
                    }
                    else {
                        if (ds < 1 || ds > 1440) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "輸入範圍1-1440",
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }
                    }
                    // Edits go into schedule before sending, so they stay there even if the write
                    // later times out.
                    schedule.duration = ds;
                    schedule.enabled = (byte) (enableCheck.isChecked() ? 0x01 : 0x00);
                    // The UI thread spins until the old worker has exited; with stopped set, it
                    // leaves within one 25 ms tick.
                    if (worker != null && worker.isAlive()) {
                        worker.interrupt();
                        stopped = true;
                        while (worker.isAlive()) ;
                    }
                    worker = null;
                    // stopped may only be cleared once the old worker is gone, otherwise that
                    // worker would keep sending next to the new one.
                    stopped = false;
                    worker = new Thread(pollRunnable);
                    worker.start();
                    // A 17-second wait; if no acknowledgment finishes the screen first,
                    // timeoutListener stops the worker.
                    loadingDialog.setTimeoutListener(timeoutListener);
                    loadingDialog.showMessageTimed("", 17000L);
                    break;
                case R.id.llayoutStartTime_user_lockeye_schedule_remind_setup:
                    if (schedule == null) break;
                    // A 24-hour picker seeded with the current start time; the choice changes
                    // schedule locally and is sent only on save.
                    tpd = new TimePickerDialog(
                            ActivityUserLockEyeScheduleRemindSetup.this,
                            new TimePickerDialog.OnTimeSetListener()
                            {
                                @Override
                                public void onTimeSet(TimePicker view, int h, int m)
                                {
                                    // Hour 0 to 23 and minute 0 to 59 fit in a byte unchanged.
                                    schedule.startTime.hour = (byte) h;
                                    schedule.startTime.minute = (byte) m;
                                    updateStartTime();
                                }
                            },
                            schedule.startTime.hour,
                            schedule.startTime.minute,
                            true
                    );
                    tpd.show();
                    break;
                case R.id.llayoutEndTime_user_lockeye_schedule_remind_setup:
                    if (schedule == null) break;
                    // Same as the start picker, for the end time.
                    tpd = new TimePickerDialog(
                            ActivityUserLockEyeScheduleRemindSetup.this,
                            new TimePickerDialog.OnTimeSetListener()
                            {
                                @Override
                                public void onTimeSet(TimePicker view, int h, int m)
                                {
                                    schedule.endTime.hour = (byte) h;
                                    schedule.endTime.minute = (byte) m;
                                    updateEndTime();
                                }
                            },
                            schedule.endTime.hour,
                            schedule.endTime.minute,
                            true
                    );
                    tpd.show();
                    break;
                case R.id.llayoutWeek_user_lockeye_schedule_remind_setup:
                    if (schedule == null) break;
                    // The weekday picker receives the current mask and returns the new one under
                    // request code 42, handled in onActivityResult.
                    Intent intent = new Intent(
                            ActivityUserLockEyeScheduleRemindSetup.this,
                            ActivityUserLCBoxSchedule2SelectWeek.class
                    );
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("WEEKDAY", schedule.weekdays);
                    startActivityForResult(intent, 42);
                    break;
            }
        }
    };

    /**
     * Dialog OK ends this screen with -77 so every screen in the chain closes.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            setResult(-77);
            finish();
        }
    };

    DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener()
    {
        @Override
        public void onTimeout()
        {
            // Uses the same stop order as onPause, then swaps the loading dialog for a timeout
            // message whose OK closes the chain.
            stopped = true;
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }
            loadingDialog.dismiss();
            loadingDialog.setPositiveListener(cancelListener);
            loadingDialog.setNeutralListener(null);
            loadingDialog.setNegativeListener(null);
            loadingDialog.showMessage(
                    true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout)
            );
        }
    };
}
