/*
 * Edits one schedule record for a device (name, start and end time, weekday bitmask, area bitmask,
 * target count and interval) and returns it to the calling activity as a result. onCreate reads
 * the device, session node, kind and optional schedule from the intent, builds defaults when no
 * schedule is passed, and the refresh methods copy schedule fields into the views. Time picks and
 * the weekday picker's answer go straight into schedule. Name, areas, target and interval are read
 * back from the views on save, back and pause. While resumed with a nonzero kind the screen holds
 * a NetClient connection whose two listeners filter incoming packets against this device and can
 * replace the spinner with a blocking alert. Result code -77 closes this screen and is passed on
 * when a child screen returns it.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Expects the NODE, KIND, DEVICE and optional OBJ_NOARMSCH extras; DEVICE must be present because
 * onCreate reads device.deviceTypeCode on every path.
 */
public class ActivityUserHGBoxWAScheduleNoArmNotifySetup extends Activity
{
    /**
     * Holds -1 until the first configuration change and afterwards the last orientation seen;
     * nothing else reads it.
     */
    private int             lastOrientation = -1;

    /**
     * Set by the first onResume; a later onResume with it still set finishes the screen with -77,
     * and onActivityResult clears it so that returning from the weekday picker does not.
     */
    private boolean resumed;

    /**
     * Non-null while a ConnectWaiter retry exists; onConnectFail uses its presence to tell a retry
     * failure from a first failure, and onConnectComplete and onPause set it back to null.
     */
    private ConnectWaiter connectTask;



    /**
     * Request code for the weekday picker, matched in onActivityResult.
     */
    private static final int REQ_WEEK    = 42;

    /**
     * The selected item position is stored directly as schedule.target; position 0 is the
     * unlimited entry, so position n shows the count n.
     */
    Spinner targetSpinner;
    EditText         intervalEdit;



    CheckBox         area1Check;
    CheckBox         area2Check;
    CheckBox         area3Check;
    CheckBox         area4Check;
    TextView         startTimeText;
    TextView         endTimeText;
    TextView         monText;
    TextView         tueText;
    TextView         wedText;
    TextView         thuText;
    TextView         friText;
    TextView         satText;
    TextView         sunText;
    EditTextByteLength nameEdit;

    // data
    GuardedConnection.SessionData   node;
    /**
     * Connection kind from the intent, replaced by onConnectComplete; 0 means onResume opens no
     * connection and onPause closes none, and packets with a different kind are dropped.
     */
    private int                     kind;
    DeviceRecord                    device;
    /**
     * The record being edited and handed back; the time pickers and the weekday result write into
     * it directly.
     */
    NetMessage.NoArmSchedule                schedule;
    /**
     * Snapshot of schedule taken after defaults are filled in; onBackPressed returns a result only
     * when schedule no longer equals it.
     */
    NetMessage.NoArmSchedule            originalSchedule;

    /**
     * Shows the connect spinner and the alerts raised by the listeners; onPause dismisses both.
     */
    private DialogManager           loadingDialog;
    /**
     * Registered in onResume and unregistered in onPause, so it is active only while the screen is
     * in front.
     */
    private Receive_Foreground      foregroundReceiver;

    //==============================================================Utilities
    private void refreshAll()
    {
        // Must run after schedule is set and targetSpinner has its adapter, since refreshInterval
        // selects a spinner position.
        refreshName();

        refreshInterval();
        refreshAreaChecks();
        refreshStartTimeText();
        refreshEndTimeText();
        refreshWeekView();
    }
    private void refreshName()
    {
        // The name bytes are decoded by NetworkUtils; the save paths always store exactly 32 bytes
        // here.
        String nameStr = NetworkUtils.bytesToString(schedule.node.nameBytes);

        nameEdit.setText(nameStr);
    }
    private void refreshInterval()
    {
        // Byte.toString gives the signed decimal value, so an interval of 15 shows as "15".
        String strTime = Byte.toString(schedule.interval);
        // The stored target is used as a spinner position, so target 3 selects the item "3".
        targetSpinner.setSelection(schedule.target);
        intervalEdit.setText(strTime);
    }
    private void refreshAreaChecks()
    {
        // Each of the low four bits drives one checkbox, 0x01 for area 1 up to 0x08 for area 4;
        // areas 15 checks all four and 3 checks only areas 1 and 2.
        if( (schedule.areas & 0x01) != 0 )
            area1Check.setChecked(true);
        else
            area1Check.setChecked(false);
        if( (schedule.areas & 0x02) != 0 )
            area2Check.setChecked(true);
        else
            area2Check.setChecked(false);
        if( (schedule.areas & 0x04) != 0 )
            area3Check.setChecked(true);
        else
            area3Check.setChecked(false);
        if( (schedule.areas & 0x08) != 0 )
            area4Check.setChecked(true);
        else
            area4Check.setChecked(false);
    }
    private void refreshStartTimeText()
    {
        // %02d pads to two digits, so hour 7 and minute 5 show as 07:05 after the label.
        String  hour    = String.format(Locale.US, "%02d", schedule.node.startHour);
        String  minute  = String.format(Locale.US, "%02d", schedule.node.startMinute);
        String  startTime   = getString(R.string.act_user_shareaccount_add_startdate) + " " + hour + ":" + minute;

        startTimeText.setText(startTime);
    }
    private void refreshEndTimeText()
    {
        // Same format as the start text; a freshly built schedule shows 23:59 here.
        String  hour    = String.format(Locale.US, "%02d", schedule.node.endHour);
        String  minute  = String.format(Locale.US, "%02d", schedule.node.endMinute);
        String  endTime = getString(R.string.act_user_shareaccount_add_stopdate) + " " + hour + ":" + minute;

        endTimeText.setText(endTime);
    }
    private void refreshWeekView()
    {
        applyWeekdayColors();
    }
    private void applyWeekdayColors()
    {
        // A schedule without a node leaves the day colors as they are.
        if( schedule.node == null  )
            return;

        // 各天顏色
        if( (schedule.node.weekdays & 0x01) > 0 )
            sunText.setTextColor(0xFF000000);
        else
            sunText.setTextColor(0xFFD0D0D0);

        // Bits run from Sunday at 0x01 through Saturday at 0x40; a set bit paints the day opaque
        // black and a clear bit light grey, so weekdays 0x05 shows only Sunday and Tuesday in
        // black.
        if( (schedule.node.weekdays & 0x02) > 0 )
            monText.setTextColor(0xFF000000);
        else
            monText.setTextColor(0xFFD0D0D0);

        if( (schedule.node.weekdays & 0x04) > 0 )
            tueText.setTextColor(0xFF000000);
        else
            tueText.setTextColor(0xFFD0D0D0);

        if( (schedule.node.weekdays & 0x08) > 0 )
            wedText.setTextColor(0xFF000000);
        else
            wedText.setTextColor(0xFFD0D0D0);

        if( (schedule.node.weekdays & 0x10) > 0 )
            thuText.setTextColor(0xFF000000);
        else
            thuText.setTextColor(0xFFD0D0D0);

        if( (schedule.node.weekdays & 0x20) > 0 )
            friText.setTextColor(0xFF000000);
        else
            friText.setTextColor(0xFFD0D0D0);

        if( (schedule.node.weekdays & 0x40) > 0 )
            satText.setTextColor(0xFF000000);
        else
            satText.setTextColor(0xFFD0D0D0);
    }

    //==============================================================Network
    NetClient.RecvListener dataListener = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int modId)
        {
            // Packets for a different connection kind are dropped, as are packets for kinds 1 and
            // 3 that arrive without a session node.
            if( kind != ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.kind )
                return;
            if( kind == 1 && node == null )
                return;
            if( kind == 3  && node == null )
                return;
            // data[1] must be 0; data[2] then picks one of three handlers, and any other code is
            // ignored.
            if( data[1] != 0 )
                return;

            // Either of these two codes carries a status packet that updates the device record in
            // place.
            if( (data[2] == 0x1C || data[2] == 0x42) )
            {
                NetMessage msg = new NetMessage(data);
                NetMessage.StatusPacket statusPacket = new NetMessage.StatusPacket();
                statusPacket.fromBytes(msg.buffer);

                // Status is applied only with a session node held and a nonzero kind.
                if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.node == null )
                    return;
                if (kind == 0)
                    return;
                // The status packet is applied only when its header matches this device's
                // sequence, macAddress and kind. Otherwise the device record is left untouched.
                if (statusPacket.header.sessionId != ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.sequence)
                    return;
                if (statusPacket.header.timestamp != ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.macAddress)
                    return;
                if (statusPacket.header.flags != ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.kind)
                    return;

                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.loadFromStatusPacket(statusPacket);
            }
            else if( data[2] == 126 )
            {
                // Handled only for kind 2, and only when the block's minor is 1 and its id equals
                // this session node's timestamp.
                if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.kind != 2 )
                    return;
                NetMessage msg = new NetMessage(data);
                NetMessage.LargeRecord	blockInfo = new NetMessage.LargeRecord();
                blockInfo.fromBytes(msg.buffer);

                if( blockInfo.minor != 1 )
                    return;
                if( blockInfo.id != ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.node.timestamp )
                    return;

                // Replaces the spinner with an alert using failure text code 4; its negative
                // button is cancelListener, so dismissing it closes the screen with -77.
                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.dismissProgress();
                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.setNegativeListener(cancelListener);
                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.setPositiveListener(null);
                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), 4) );

            }
            else if( data[2] == 118 )
            {
                // Parsed as a flag block; only flag 0 with a matching header leads to the alert
                // below.
                NetMessage msg = new NetMessage(data);
                NetMessage.FlagBlock	flagBlock = new NetMessage.FlagBlock();
                flagBlock.fromBytes(msg.buffer);

                // When flag 0 arrives with a header matching this device's sequence and macAddress,
                // the wait ends with the same code-4 alert.
                if( flagBlock.flag != 0 )
                    return;
                if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.sequence != flagBlock.header.sessionId )
                    return;
                if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.macAddress != flagBlock.header.timestamp )
                    return;

                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.dismissProgress();
                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.setNegativeListener(cancelListener);
                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.setPositiveListener(null);
                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), 4) );

            }
        }
        @Override
        public void onLargeDataRecv(String callId, int kind, byte[] data)
        {

        }
    };
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind)
        {
            // A completion without a node is ignored, which leaves any running waiter in place.
            if( node == null)
                return;


            // Clearing connectTask means a later failure is treated as a first failure again
            // rather than a retry failure.
            ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.connectTask = null;
            loadingDialog.dismissProgress();
            // Adopts the node and kind of the completed connection, so later kind and timestamp
            // checks in both listeners compare against them.
            ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.node = node;
            ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.kind = kind;

            NetClient.getInstance().getServiceState();
        }

        @Override
        public void onConnectFail(int errCode, GuardedConnection.SessionData node, int kind)
        {
            // Failures for a different session node (compared by timestamp) or a different kind
            // are ignored.
            if( node == null || (ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.node.timestamp != node.timestamp
                    || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.kind != kind) )
                return;
            // A failure while a waiter exists is offset by 10000; for example code 3 becomes
            // 10003, takes the alert branch and shows the text for code 3.
            if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.connectTask != null )
                errCode += 10000;
            if( errCode >= 10000 )
            {
                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.dismissProgress();
                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.setNegativeListener(cancelListener);
                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.setPositiveListener(null);
                ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.loadingDialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), errCode - 10000) );
                return;
            }

            if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.connectTask != null
                    && ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.connectTask.isRunning() )
                return;

            // A first failure shows the spinner unless it is already up and hands retrying to a
            // new ConnectWaiter.
            if( !loadingDialog.isProgressShowing() )
                loadingDialog.showSpinner();
            // The waiter retries with the same node, kind and device macAddress that onResume passed
            // to connect.
            ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.connectTask = new ConnectWaiter(ActivityUserHGBoxWAScheduleNoArmNotifySetup.this,
                    errCode, ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.node, ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.kind,
                    new long[] {device.macAddress}, dataListener, connectListener);
            // The waiter reports back through the same two listeners, so its success or failure
            // re-enters the methods above.
            ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.connectTask.start();
        }
        @Override
        public void onLargeDataFail(String callId, int errCode)
        {
        }
    };

    //==============================================================Event handlers
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent;
            // All five clickable views built in onCreate share this handler, dispatched by view
            // id.
            switch( v.getId() )
            {
                case R.id.imgBack_user_hgboxwa_schedule_arm_setup:
                    onBackPressed();
                    break;
                case R.id.llayoutStartTime_user_hgboxwa_schedule_arm_setup:
                    // Opens in 24-hour mode at the stored start time; the chosen values go
                    // straight into schedule, so they count as an edit even if the screen is later
                    // left by back.
                    TimePickerDialog	startTimeDialog = new TimePickerDialog(ActivityUserHGBoxWAScheduleNoArmNotifySetup.this, new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker arg0, int hour, int mins)
                        {
                            schedule.node.startHour = (byte)hour;
                            schedule.node.startMinute = (byte)mins;
                            refreshStartTimeText();
                        }
                    }, schedule.node.startHour,
                            schedule.node.startMinute, true);
                    startTimeDialog.show();
                    break;

                case R.id.llayoutEndTime_user_hgboxwa_schedule_arm_setup:
                    // Same pattern as the start time, writing the end hour and minute.
                    TimePickerDialog	endTimeDialog = new TimePickerDialog(ActivityUserHGBoxWAScheduleNoArmNotifySetup.this, new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker arg0, int hour, int mins)
                        {
                            schedule.node.endHour = (byte)hour;
                            schedule.node.endMinute = (byte)mins;
                            refreshEndTimeText();

                        }
                    }, schedule.node.endHour,
                            schedule.node.endMinute, true);
                    endTimeDialog.show();
                    break;
                case R.id.llayoutWeek_user_hgboxwa_schedule_arm_setup:
                    // Passes the current weekday bitmask along with the device, node and kind; the
                    // picker's answer arrives in onActivityResult under REQ_WEEK.
                    intent = new Intent(ActivityUserHGBoxWAScheduleNoArmNotifySetup.this, ActivityUserLCBoxSchedule2SelectWeek.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.node);
                    intent.putExtra("KIND", ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.kind );
                    intent.putExtra("WEEKDAY", ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.schedule.node.weekdays);
                    ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.startActivityForResult(intent, REQ_WEEK);
                    break;


                case R.id.imgSetup_user_hgboxwa_schedule_arm_setup:
                    // Save builds the area bitmask from the four checkboxes, so areas 1 and 3
                    // checked gives 0x05.
                    byte npArea = 0;
                    byte npTarget = 0;
                    byte npInterval = 0;


                    if (area1Check.isChecked())
                        npArea |= 0x01;

                    if (area2Check.isChecked())
                        npArea |= 0x02;
                    if (area3Check.isChecked())
                        npArea |= 0x04;

                    if (area4Check.isChecked())
                        npArea |= 0x08;

                    // For these deviceTypeCode values the area bits are always sent as 0, and an empty area
                    // set is allowed. For all other models at least one area must be checked.
                    if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 337
                            || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 336
                            || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 335
                            || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 350)
                    {
                        npArea = 0;

                    }
                    else
                    {
                        if (npArea == 0 )
                        {
                            // With nothing checked on other models a toast is shown and the break
                            // leaves the switch before schedule is touched.
                            Toast.makeText(getApplicationContext(), "請選擇有效佈防區",Toast.LENGTH_SHORT).show();
                            break;
                        }

                    }


                    // The name's default-charset bytes are truncated or zero-padded to exactly 32
                    // bytes.
                    schedule.node.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 32);

                    schedule.node.action = 1;
                    schedule.areas = npArea;

                    try {
                        // Byte.parseByte accepts only -128 to 127 without spaces, so an empty
                        // field or "200" shows a toast and ends the click without finishing; the
                        // name, action and areas written above stay in schedule.
                        npInterval = Byte.parseByte(intervalEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "間隔時間有誤",Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The spinner position becomes the target as is, matching how refreshInterval
                    // selects it.
                    npTarget = (byte)targetSpinner.getSelectedItemPosition();

                    schedule.target = npTarget;
                    schedule.interval = npInterval;

                    // Returns the device and the edited schedule with RESULT_OK and closes the
                    // screen.
                    intent = new Intent();
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("OBJ_NOARMSCH", schedule);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface arg0, int arg1)
        {
            // -77 tells the caller to close too; onActivityResult here passes the same code on
            // when a child returns it.
            setResult(-77);
            finish();
        }
    };

    //==============================================================Life cycle events
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Only the orientation is recorded; no views are rebuilt on a configuration change.
        if( lastOrientation != newConfig.orientation )
        {
            lastOrientation = newConfig.orientation;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hgboxwa_schedule_arm_setup);
        // NODE and OBJ_NOARMSCH may be absent; a missing schedule is built below.
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        // KIND defaults to 0, which keeps the screen from connecting.
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        schedule = (NetMessage.NoArmSchedule)getIntent().getSerializableExtra("OBJ_NOARMSCH");


        loadingDialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        // Cleared here so the first onResume proceeds to register and connect.
        this.resumed = false;

        // create UI
        ImageView           backBtn = (ImageView)findViewById(R.id.imgBack_user_hgboxwa_schedule_arm_setup);
        ImageView           saveBtn = (ImageView)findViewById(R.id.imgSetup_user_hgboxwa_schedule_arm_setup);
        LinearLayout        weekFrame = (LinearLayout)findViewById(R.id.llayoutWeek_user_hgboxwa_schedule_arm_setup);
        LinearLayout        startTimeFrame = (LinearLayout)findViewById(R.id.llayoutStartTime_user_hgboxwa_schedule_arm_setup);
        LinearLayout        endTimeFrame = (LinearLayout)findViewById(R.id.llayoutEndTime_user_hgboxwa_schedule_arm_setup);


        LinearLayout     lAreaGroup2Layout = (LinearLayout)findViewById(R.id.llayoutAreaGroup2_user_hgboxwa_schedule_arm_setup);
        LinearLayout     lTargetAreaLayout = (LinearLayout)findViewById(R.id.llayoutTargetArea_user_hgboxwa_schedule_arm_setup);




        LinearLayout     lTypeLayout = (LinearLayout)findViewById(R.id.llayoutTargetType_user_hgboxwa_schedule_arm_setup);
        LinearLayout     lNoArtimesLayout = (LinearLayout)findViewById(R.id.llayoutTargetNoArmTimes_user_hgboxwa_schedule_arm_setup);
        LinearLayout     lNoArInvTimeLayout = (LinearLayout)findViewById(R.id.llayoutTargetNoArmInvTime_user_hgboxwa_schedule_arm_setup);



        nameEdit = (EditTextByteLength)findViewById(R.id.editName_user_hgboxwa_schedule_arm_setup);
        area1Check = (CheckBox)findViewById(R.id.chkArea01_user_hgboxwa_schedule_arm_setup);
        area2Check = (CheckBox)findViewById(R.id.chkArea02_user_hgboxwa_schedule_arm_setup);
        area3Check = (CheckBox)findViewById(R.id.chkArea03_user_hgboxwa_schedule_arm_setup);
        area4Check = (CheckBox)findViewById(R.id.chkArea04_user_hgboxwa_schedule_arm_setup);
        monText = (TextView)findViewById(R.id.txtWeekMon_user_hgboxwa_schedule_arm_setup);
        tueText = (TextView)findViewById(R.id.txtWeekTus_user_hgboxwa_schedule_arm_setup);
        wedText = (TextView)findViewById(R.id.txtWeekWeb_user_hgboxwa_schedule_arm_setup);
        thuText = (TextView)findViewById(R.id.txtWeekThu_user_hgboxwa_schedule_arm_setup);
        friText = (TextView)findViewById(R.id.txtWeekFri_user_hgboxwa_schedule_arm_setup);
        satText = (TextView)findViewById(R.id.txtWeekSat_user_hgboxwa_schedule_arm_setup);
        sunText = (TextView)findViewById(R.id.txtWeekSun_user_hgboxwa_schedule_arm_setup);
        startTimeText = (TextView)findViewById(R.id.txtStartTime_user_hgboxwa_schedule_arm_setup);
        endTimeText = (TextView)findViewById(R.id.txtEndTime_user_hgboxwa_schedule_arm_setup);

        targetSpinner = (Spinner)findViewById(R.id.spinTargetNoArmTimes_user_hgboxwa_schedule_arm_setup);
        intervalEdit = (EditText)findViewById(R.id.editTargetNoArmInvTime_user_hgboxwa_schedule_arm_setup);

        // The type row is hidden while the count and interval rows are shown.
        lTypeLayout.setVisibility(View.GONE);
        lNoArtimesLayout.setVisibility(View.VISIBLE);
        lNoArInvTimeLayout.setVisibility(View.VISIBLE);

        // init values
        if( schedule == null )
        {
            schedule = new NetMessage.NoArmSchedule();



            // Index -1 marks a schedule built here; onBackPressed then takes the default back and
            // returns no edited schedule.
            schedule.node.index = -1;




            // The default name is padded to 32 bytes, the same length the save paths write.
            schedule.node.nameBytes = Arrays.copyOf("ScheduleName".getBytes(), 32);
            schedule.node.action = 1;
            // Bits 0x01 through 0x40 cover all seven days.
            schedule.node.weekdays = 0x7F; // 每天
            schedule.node.endHour = 23;
            schedule.node.endMinute = 59;
            // Default areas depend on the model code: 0 for 337, 336 and 350, 3 (areas 1 and 2)
            // for 319, and 15 (all four) for any other code, 335 included.
            if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 337
                    || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 336
                    || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 350)
            {
                schedule.areas = 0;

            }
            else if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 319)
                schedule.areas = 3;
            else
                schedule.areas = 15;

            // Target position 3 shows the item "3"; the interval default of 15 must fit a signed
            // byte like any typed value.
            schedule.target = 3;
            schedule.interval = 15;

        }
        else {
            // an existing schedule cannot be saved from here
            saveBtn.setVisibility(View.INVISIBLE);

        }
        // Taken after the defaults and before any view reads, so a schedule nobody changed
        // compares equal in onBackPressed.
        this.originalSchedule = schedule.copy();

        // Model 319 hides the second area group; the four codes whose area bits are saved as 0
        // hide the area section instead.
        if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 319)
            lAreaGroup2Layout.setVisibility(View.GONE);
        else if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 350
                || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 335
                || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 336
                || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 337)
            lTargetAreaLayout.setVisibility(View.GONE);

        // Six entries give positions 0 to 5, unlimited followed by the counts 1 to 5; the adapter
        // must be attached before refreshAll selects a position.
        ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix,
                new String[]{"無限", "1", "2", "3", "4", "5"});
        timeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        targetSpinner.setAdapter(timeAdapter);

        refreshAll();

        // listener
        backBtn.setClickable(true);
        // Each view must be clickable and routed to clickListener for its case in the switch to
        // run.
        backBtn.setOnClickListener(clickListener);
        saveBtn.setClickable(true);
        saveBtn.setOnClickListener(clickListener);
        weekFrame.setClickable(true);
        weekFrame.setOnClickListener(clickListener);
        startTimeFrame.setClickable(true);
        startTimeFrame.setOnClickListener(clickListener);
        endTimeFrame.setClickable(true);
        endTimeFrame.setOnClickListener(clickListener);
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

        // A second resume without an onActivityResult in between, such as coming back from the
        // background, closes the screen with -77.
        if( resumed )
        {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        foregroundReceiver.register();

        // Connects only for a nonzero kind, keyed by the device macAddress; outcomes arrive
        // through connectListener and packets through dataListener.
        if( kind != 0 )
        {
            NetClient.getInstance().connect(getApplicationContext(), node, kind,
                    new long[] {device.macAddress}, dataListener, connectListener);
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();

        // The spinner is dropped first so it does not outlive the screen's time in front.
        loadingDialog.dismissProgress();

        // Copies the name and area checkboxes back into schedule; unlike save and back, an empty
        // area set is accepted here without a toast.
        schedule.node.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 32);
        byte npArea = 0;


        if (area1Check.isChecked())
            npArea |= 0x01;

        if (area2Check.isChecked())
            npArea |= 0x02;
        if (area3Check.isChecked())
            npArea |= 0x04;

        if (area4Check.isChecked())
            npArea |= 0x08;

        if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 337
                || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 336
                || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 335
                || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 350)
        {
            npArea = 0;

        }
        schedule.areas = npArea;

        // Disconnects only when onResume connected, both keyed on a nonzero kind.
        if( kind != 0 )
            NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        // The waiter is stopped and cleared so no retry runs while paused and the next failure
        // counts as a first failure.
        if( connectTask != null )
        {
            connectTask.stop();
            connectTask = null;
        }
        // Any listener alert is dismissed along with the spinner.
        loadingDialog.dismissAlert();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public void onBackPressed()
    {
        // A missing device or schedule, or a schedule built here (index -1), takes the default
        // back, which finishes without setting a result.
        if( device == null || schedule == null || schedule.node.index == -1 )
        {
            super.onBackPressed();
            return;
        }

        // Rebuilds the area bitmask the same way as save, with the same per-model rules.
        byte area = 0;



        if (area1Check.isChecked())
            area |= 0x01;

        if (area2Check.isChecked())
            area |= 0x02;
        if (area3Check.isChecked())
            area |= 0x04;

        if (area4Check.isChecked())
            area |= 0x08;

        if( ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 337
                || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 336
                || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 335
                || ActivityUserHGBoxWAScheduleNoArmNotifySetup.this.device.deviceTypeCode == 350)
        {
            area = 0;

        }
        else
        {
            if (area == 0 )
            {
                // With no area checked on other models the toast is shown and the screen stays
                // open.
                Toast.makeText(getApplicationContext(), "請選擇有效佈防區",Toast.LENGTH_SHORT).show();
                return;
            }

        }



        // Name, action and areas are written before the interval is parsed, so a parse failure
        // leaves them in schedule.
        schedule.node.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 32);

        schedule.node.action = 1;
        schedule.areas = area;

        byte npInterval = 0;

        try {
            // Same signed-byte parse as save; an invalid interval shows a toast and keeps the
            // screen open.
            npInterval = Byte.parseByte(intervalEdit.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getApplicationContext(), "間隔時間有誤",Toast.LENGTH_SHORT).show();
            return;
        }
        // The spinner position becomes the target, as in save.
        byte npTarget = (byte)targetSpinner.getSelectedItemPosition();

        schedule.target = npTarget;
        schedule.interval = npInterval;


        // If nothing differs from the snapshot the default back runs; otherwise the edited
        // schedule is returned with RESULT_OK exactly as save does.
        if( originalSchedule.isEqual(schedule) )
        {
            super.onBackPressed();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("DEVICE", device);
        intent.putExtra("OBJ_NOARMSCH", schedule);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int  requestCode,
                                    int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A child returning -77 closes this screen with the same code.
        if( resultCode == -77 )
        {
            setResult(-77);
            finish();
        }
        else {
            // Cleared so the onResume that follows this return does not finish the screen.
            resumed = false;

            if ((requestCode == REQ_WEEK) && (resultCode == RESULT_OK) && (data != null)) {
                // A missing WEEKDAY extra yields 0, which greys every day.
                byte weekdays = data.getByteExtra("WEEKDAY", (byte) 0);
                schedule.node.weekdays = weekdays;
                refreshWeekView();
            }

        }
    }
}
