/*
 * Edits one schedule entry for a device (its name, one of four brightness actions, a weekday
 * bitmask, and start and end times) and returns the entry with the device record as the activity
 * result. The entry, device, connection node and connection kind arrive as intent extras. When no
 * entry is passed, a new one is built and flagged with index -1, and only then is the setup button
 * visible. While resumed with a nonzero kind, the screen holds a network connection whose
 * listeners refresh the device record, retry failed connects and raise an alert that ends the
 * screen. Result code -77 means abort and is passed up whenever a child screen, that alert or an
 * unexpected resume produces it.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import java.util.Arrays;
import java.util.Locale;

public class ActivityUserLCSBLDSchedule2Setup extends Activity
{
    /**
     * Device record from the caller; matching status packets update it in place, and it goes back
     * to the caller in the DEVICE extra.
     */
    DeviceRecord device;
    /**
     * Entry being edited; every click handler writes into it and every update method reads from
     * it, so it must be non-null once onCreate has run.
     */
    NetMessage.GroupEntry schedule;

    /**
     * Connection target from the intent, replaced by the node reported on a successful connect;
     * kind 0 means no connect or disconnect call is ever made.
     */
    GuardedConnection.SessionData node;
    private int kind; //連接種類

    /**
     * Set in onResume and cleared only in onActivityResult, so a second onResume with no child
     * result in between finishes the screen with -77.
     */
    private boolean returnPending;
    private int lastOrientation = -1;
    private DialogHelper loadingDialog;
    private Receive_Foreground foregroundReceiver;
    /**
     * Non-null while a reconnect attempt is recorded; its presence turns the next failure into an
     * alert. It is cleared on connect success or pause.
     */
    private ConnectWaiter connectTask;

    EditTextByteLength nameInput;
    Spinner actionSpinner;
    TextView mondayText;
    TextView tuesdayText;
    TextView wednesdayText;
    TextView thursdayText;
    TextView fridayText;
    TextView saturdayText;
    TextView sundayText;
    TextView startTimeText;
    TextView endTimeText;

    /**
     * Copies every field of schedule into the widgets; onCreate calls it only after the spinner
     * adapter is set, because setActionSelection needs the adapter's four rows.
     */
    private void populateViews()
    {
        updateNameText();
        setActionSelection();
        updateStartTimeText();
        updateEndTimeText();
        updateWeekViews();
    }

    /**
     * Narrows incoming packets to this connection kind and this device, then dispatches on the
     * type byte data[2]; no packet is handled unless data[1] is 0.
     */
    NetClient.RecvListener dataListener = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int state)
        {
            //檢查資料合理性
            if (kind != ActivityUserLCSBLDSchedule2Setup.this.kind)
                return;

            // Kinds 1 and 3 need a session node; kind 2 packets pass this point without one.
            if (kind == 1 && node == null)
                return;

            if (kind == 3 && node == null)
                return;

            //只處理flag為0的封包
            if (data[1] != 0)
                return;

            // Types 28 and 66 carry an ItemState. The state is applied only when its header
            // matches this device's sequence, macAddress and kind, because other devices' updates
            // arrive on the same listener.
            if (data[2] == 28 || data[2] == 66)
            {
                NetMessage msg = new NetMessage(data);

                NetMessage.ItemState itemState = new NetMessage.ItemState();
                itemState.parse(msg.buffer);

                // Status packets are ignored until a connection has been stored with a nonzero
                // kind.
                if (ActivityUserLCSBLDSchedule2Setup.this.node == null || ActivityUserLCSBLDSchedule2Setup.this.kind == 0)
                    return;
                if (itemState.header.sessionId != device.sequence || itemState.header.timestamp != device.macAddress || itemState.header.flags != device.kind)
                    //確認ItemState是send給此裝置的
                    return;

                // The refreshed record is what the DEVICE extra later carries back.
                device.loadFromPacket(itemState);
            }
            else if (data[2] == 118)
            {
                // A type 118 packet with flag 0 for this device's sequence and macAddress raises
                // the failure alert with text 4. Its only button runs cancelListener, ending the
                // screen with -77.
                NetMessage cmd = new NetMessage(data);
                NetMessage.FlagBlock fb = new NetMessage.FlagBlock();
                fb.fromBytes(cmd.buffer);
                if (fb.flag != 0)
                    return;

                if (device.sequence != fb.header.sessionId || device.macAddress != fb.header.timestamp)
                    return;

                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(cancelListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), 4));
            }
            else if (data[2] == 126)
            {
                // Type 126 is only considered on kind-2 connections, and only when minor is 1 and
                // id equals the connected node's timestamp. It then shows the same alert as type
                // 118.
                if (ActivityUserLCSBLDSchedule2Setup.this.kind != 2)
                    return;

                NetMessage cmd = new NetMessage(data);
                NetMessage.LargeRecord lr = new NetMessage.LargeRecord();
                lr.fromBytes(cmd.buffer);

                if (lr.minor != 1)
                    return;

                if (lr.id != ActivityUserLCSBLDSchedule2Setup.this.node.timestamp)
                    return;

                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(cancelListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), 4));
            }
        }
        @Override
        public void onLargeDataRecv(String ip, int sequence, byte[] data) {}
    };
    /**
     * Success stores the node and kind and asks for status. A first failure starts one
     * ConnectWaiter retry, and a failure arriving while that retry is recorded shows an alert
     * instead.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int connectKind)
        {
            if (node == null)
                return;

            // With the task cleared, the next failure counts as a first failure and is retried
            // rather than shown.
            connectTask = null;

            loadingDialog.dismissProgress();

            ActivityUserLCSBLDSchedule2Setup.this.node = node;
            // Stored before the status request because dataListener drops status packets while
            // node is null or kind is 0.
            ActivityUserLCSBLDSchedule2Setup.this.kind = connectKind;

            //請求裝置狀態
            NetClient.getInstance().requestStatus();
        }

        @Override
        public void onConnectFail(int errorcode, GuardedConnection.SessionData node, int connectKind)
        {
            // Failures for another node timestamp or another kind belong to other connections and
            // are ignored.
            if (node == null || node.timestamp != ActivityUserLCSBLDSchedule2Setup.this.node.timestamp || ActivityUserLCSBLDSchedule2Setup.this.kind != connectKind)
                return;

            //重連中再失敗時，錯誤碼加上10000
            if (connectTask != null)
                errorcode += 10000;

            // Example: a first failure with code 3 and no task starts a retry. If code 3 comes
            // back while the task is still set, it becomes 10003, and the alert shows the text for
            // 10003 - 10000 = 3.
            if (errorcode >= 10000)
            {
                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(cancelListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), errorcode - 10000));
            }
            else
            {
                if (connectTask != null)
                {
                    if (connectTask.isRunning())
                        return;
                }

                // Only one spinner is kept up across retries.
                if (!loadingDialog.isProgressShowing())
                    loadingDialog.showSpinner();

                //重連
                connectTask = new ConnectWaiter(ActivityUserLCSBLDSchedule2Setup.this, errorcode, ActivityUserLCSBLDSchedule2Setup.this.node, ActivityUserLCSBLDSchedule2Setup.this.kind, new long[] {device.macAddress}, dataListener, connectListener);
                // The waiter is handed the original error code, the current node and kind, this
                // device's macAddress and both listeners; start() begins the retry.
                connectTask.start();
            }
        }

        @Override
        public void onLargeDataFail(String ip, int errorCode) {}
    };
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.imgBack_user_lcsbld_schedule2_setup:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_lcsbld_schedule2_setup:
                    // The name is stored as exactly 32 bytes in the platform default charset.
                    // Shorter text is padded with zero bytes and longer text is cut;
                    // "ScheduleName", for example, is 12 bytes plus 20 zeros.
                    schedule.nameBytes = Arrays.copyOf(nameInput.getText().toString().getBytes(), 32);
                    // Spinner rows 0..3 map to actions 1..4, the inverse of setActionSelection.
                    schedule.action = (byte)(actionSpinner.getSelectedItemPosition() + 1);

                    Intent ret = new Intent();
                    ret.putExtra("DEVICE", ActivityUserLCSBLDSchedule2Setup.this.device);
                    ret.putExtra("SCHEDULE", ActivityUserLCSBLDSchedule2Setup.this.schedule);
                    setResult(RESULT_OK, ret);
                    finish();
                    break;
                case R.id.llayoutWeek_user_lcsbld_schedule2_setup:
                    Intent selectWeekIntent = new Intent(ActivityUserLCSBLDSchedule2Setup.this, ActivityUserLCBoxSchedule2SelectWeek.class);
                    selectWeekIntent.putExtra("DEVICE", device);
                    selectWeekIntent.putExtra("NODE", node);
                    selectWeekIntent.putExtra("KIND", kind);
                    selectWeekIntent.putExtra("WEEKDAY", schedule.weekdays);
                    // Request code 42 is matched in onActivityResult, which reads the WEEKDAY byte
                    // back into schedule.weekdays.
                    ActivityUserLCSBLDSchedule2Setup.this.startActivityForResult(selectWeekIntent, 42);
                    break;
                case R.id.llayoutStartTime_user_lcsbld_schedule2_setup:
                    // A 24-hour picker is seeded with the current start time. Its listener stores
                    // hour and minute as bytes and refreshes only the start label.
                    TimePickerDialog startPicker = new TimePickerDialog(ActivityUserLCSBLDSchedule2Setup.this, new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                        {
                            schedule.startHour = (byte)hourOfDay;
                            schedule.startMinute = (byte)minute;
                            updateStartTimeText();
                        }
                    }, schedule.startHour, schedule.startMinute, true);
                    startPicker.show();
                    break;
                case R.id.llayoutEndTime_user_lcsbld_schedule2_setup:
                    // Same as the start picker, but for the end fields and label.
                    TimePickerDialog endPicker = new TimePickerDialog(ActivityUserLCSBLDSchedule2Setup.this, new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                        {
                            schedule.endHour = (byte) hourOfDay;
                            schedule.endMinute = (byte) minute;
                            updateEndTimeText();
                        }
                    }, schedule.endHour, schedule.endMinute, true);
                    endPicker.show();
                    break;
            }
        }
    };

    /**
     * Alert button handler; -77 tells the caller to abandon its flow too, the same code this
     * screen forwards from its children.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int id)
        {
            setResult(-77);
            finish();
        }
    };

    private void updateNameText()
    {
        String name = NetworkUtils.bytesToString(schedule.nameBytes);
        nameInput.setText(name);
    }
    /**
     * Actions 1..4 select spinner rows 0..3; any other value, including 0, falls back to the first
     * row.
     */
    private void setActionSelection()
    {
        switch (schedule.action)
        {
            case 1:
                actionSpinner.setSelection(0);
                break;
            case 2:
                actionSpinner.setSelection(1);
                break;
            case 3:
                actionSpinner.setSelection(2);
                break;
            case 4:
                actionSpinner.setSelection(3);
                break;
            default:
                actionSpinner.setSelection(0);
                break;
        }
    }
    private void updateStartTimeText()
    {
        // %02d pads single digits, so hour 7 and minute 5 read as 07:05.
        String hour = String.format(Locale.US, "%02d", schedule.startHour);
        String minute = String.format(Locale.US, "%02d", schedule.startMinute);
        startTimeText.setText(getString(R.string.act_user_shareaccount_add_startdate) + " " + hour + ":" + minute);
    }
    private void updateEndTimeText()
    {
        String hour = String.format(Locale.US, "%02d", schedule.endHour);
        String minute = String.format(Locale.US, "%02d", schedule.endMinute);
        endTimeText.setText(getString(R.string.act_user_shareaccount_add_stopdate) + " " + hour + ":" + minute);
    }
    private void updateWeekViews()
    {
        this.updateWeekColors();
    }
    /**
     * Bit 0 is Sunday through bit 6 Saturday. Set days are black and clear days light gray, so
     * 0x7F lights all seven days and 0x41 lights only Sunday and Saturday.
     */
    private void updateWeekColors()
    {
        if (schedule == null)
            return;

        //依星期位元設定文字顏色
        if ((schedule.weekdays & 0x01) > 0)
            sundayText.setTextColor(Color.BLACK);
        else
            sundayText.setTextColor(0xFFD0D0D0);
        if ((schedule.weekdays & 0x02) > 0)
            mondayText.setTextColor(Color.BLACK);
        else
            mondayText.setTextColor(0xFFD0D0D0);
        if ((schedule.weekdays & 0x04) > 0)
            tuesdayText.setTextColor(Color.BLACK);
        else
            tuesdayText.setTextColor(0xFFD0D0D0);
        if ((schedule.weekdays & 0x08) > 0)
            wednesdayText.setTextColor(Color.BLACK);
        else
            wednesdayText.setTextColor(0xFFD0D0D0);
        if ((schedule.weekdays & 0x10) > 0)
            thursdayText.setTextColor(Color.BLACK);
        else
            thursdayText.setTextColor(0xFFD0D0D0);
        if ((schedule.weekdays & 0x20) > 0)
            fridayText.setTextColor(Color.BLACK);
        else
            fridayText.setTextColor(0xFFD0D0D0);
        if ((schedule.weekdays & 0x40) > 0)
            saturdayText.setTextColor(Color.BLACK);
        else
            saturdayText.setTextColor(0xFFD0D0D0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A child that ended with -77 ends this screen too, before returnPending is touched.
        if (resultCode == -77)
        {
            setResult(-77);
            finish();
        }
        else
        {
            // Clearing the flag lets the onResume that follows this result reconnect instead of
            // finishing.
            returnPending = false;
            //排程設定
            switch (requestCode) {
                case 42: //選擇重複姿態的回傳
                    if (resultCode == RESULT_OK && data != null) {
                        // A missing extra yields 0, which clears every day.
                        byte Weekdays = data.getByteExtra("WEEKDAY", (byte) 0);
                        schedule.weekdays = Weekdays;
                        updateWeekViews();
                    }
                    break;
            }
        }
    }
    @Override
    public void onBackPressed()
    {
        if (device != null && schedule != null)
        {
            // An existing entry (index not -1) is saved on back exactly as the setup button would
            // save it. A new entry, whose only save path is the setup button, falls through to
            // default back handling without setting a result here.
            if (schedule.index != -1)
            {
                //未Setup完成不回傳
                schedule.nameBytes = Arrays.copyOf(nameInput.getText().toString().getBytes(), 32);
                schedule.action = (byte)(actionSpinner.getSelectedItemPosition() + 1);

                Intent ret = new Intent();
                ret.putExtra("DEVICE", ActivityUserLCSBLDSchedule2Setup.this.device);
                ret.putExtra("SCHEDULE", ActivityUserLCSBLDSchedule2Setup.this.schedule);
                setResult(RESULT_OK, ret);
                finish();
                return;
            }
        }

        super.onBackPressed();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != newConfig.orientation)
            lastOrientation = newConfig.orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_lcsbld_schedule2_setup);

        //取得頁面懸數
        node = (GuardedConnection.SessionData)this.getIntent().getSerializableExtra("NODE");
        // A missing KIND defaults to 0, which turns off all connect and disconnect calls.
        kind = this.getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        schedule = (NetMessage.GroupEntry)getIntent().getSerializableExtra("SCHEDULE");

        loadingDialog = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this);
        // Starts false so the first onResume after creation connects normally.
        returnPending = false;

        //接取View
        ImageView back = (ImageView)this.findViewById(R.id.imgBack_user_lcsbld_schedule2_setup);
        ImageView setup = (ImageView)this.findViewById(R.id.imgSetup_user_lcsbld_schedule2_setup);
        LinearLayout week = (LinearLayout)this.findViewById(R.id.llayoutWeek_user_lcsbld_schedule2_setup);
        LinearLayout startTime = (LinearLayout)this.findViewById(R.id.llayoutStartTime_user_lcsbld_schedule2_setup);
        LinearLayout endTime = (LinearLayout)this.findViewById(R.id.llayoutEndTime_user_lcsbld_schedule2_setup);
        nameInput = (EditTextByteLength)this.findViewById(R.id.editName_user_lcsbld_schedule2_setup);
        actionSpinner = (Spinner)this.findViewById(R.id.spinAction_user_lcsbld_schedule2_setup);
        mondayText = (TextView)this.findViewById(R.id.txtWeekMon_user_lcsbld_schedule2_setup);
        tuesdayText = (TextView)this.findViewById(R.id.txtWeekTus_user_lcsbld_schedule2_setup);
        wednesdayText = (TextView)this.findViewById(R.id.txtWeekWeb_user_lcsbld_schedule2_setup);
        thursdayText = (TextView)this.findViewById(R.id.txtWeekThu_user_lcsbld_schedule2_setup);
        fridayText = (TextView)this.findViewById(R.id.txtWeekFri_user_lcsbld_schedule2_setup);
        saturdayText = (TextView)this.findViewById(R.id.txtWeekSat_user_lcsbld_schedule2_setup);
        sundayText = (TextView)this.findViewById(R.id.txtWeekSun_user_lcsbld_schedule2_setup);
        startTimeText = (TextView)this.findViewById(R.id.txtStartTime_user_lcsbld_schedule2_setup);
        endTimeText = (TextView)this.findViewById(R.id.txtEndTime_user_lcsbld_schedule2_setup);

        //設置預設值
        if (schedule == null)
        {
            // New-entry defaults are index -1 as the unsaved marker, a name padded to 32 bytes,
            // action 1, all seven days (0x7F) and an end time of 23:59; the start fields keep
            // whatever the new object holds.
            schedule = new NetMessage.GroupEntry();
            schedule.index = -1; //used as flag
            schedule.nameBytes = Arrays.copyOf("ScheduleName".getBytes(), 32);
            schedule.action = 1;
            schedule.weekdays = 0x7F;
            schedule.endHour = 23;
            schedule.endMinute = 59;
        }
        else
        {
            // Editing an existing entry hides the setup button, so back is its only way to return
            // the edits.
            setup.setVisibility(View.INVISIBLE);
        }
        //[例外]Spinner
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[] {"最亮", "次亮", "亮", "微亮"});
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // The four labels run from brightest to dimmest and match actions 1..4; the adapter must
        // be in place before populateViews selects a row.
        actionSpinner.setAdapter(spinnerArrayAdapter);

        //顯示的動態設置
        populateViews();

        back.setClickable(true);
        back.setOnClickListener(clickListener);
        setup.setClickable(true);
        setup.setOnClickListener(clickListener);
        week.setClickable(true);
        week.setOnClickListener(clickListener);
        startTime.setClickable(true);
        startTime.setOnClickListener(clickListener);
        endTime.setClickable(true);
        endTime.setOnClickListener(clickListener);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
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

        // Undoes onResume. The name text is saved into schedule, the connection is dropped when
        // kind is nonzero, the foreground receiver is unregistered and any retry is stopped, so no
        // handler runs while paused.
        loadingDialog.dismissProgress();
        schedule.nameBytes = Arrays.copyOf(nameInput.getText().toString().getBytes(), 32);

        if (kind != 0)
            //斷開連接
            NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        if (connectTask != null)
        {
            connectTask.stop();
            connectTask = null;
        }
        loadingDialog.dismissAlert();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // If returnPending is still set, no child result arrived since the last resume, so the
        // screen aborts with -77 rather than reconnecting.
        if (returnPending)
        {
            setResult(-77);
            finish();
            return;
        }
        returnPending = true;
        foregroundReceiver.register();

        // Reconnects on every resume with the current node and kind, passing this device's
        // macAddress and both listeners.
        if (kind != 0)
        {
            //重新連接
            NetClient.getInstance().connect(getApplicationContext(), node, kind, new long[] {device.macAddress}, dataListener, connectListener);
        }
    }
}
