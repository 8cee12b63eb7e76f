/*
 * Lets the user edit one smart plug schedule entry (its name, start and end time, and weekday
 * bitmask) and hands the device record and schedule back to the caller with RESULT_OK on confirm.
 * While the screen is resumed with a nonzero kind, it connects through the NetClient singleton,
 * and recvListener keeps the device record current from incoming status packets. Connection
 * failures start a ConnectWaiter retry, and a failure while that waiter exists shows a final
 * alert. Result -77 closes this screen and is passed on from child screens, and the resumed flag
 * makes any resume not preceded by onActivityResult close the screen the same way.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import java.util.Arrays;
import java.util.Locale;

public class ActivityUserSmartplugSchedule2Setup extends Activity {
    /**
     * Tags the weekday selection request so onActivityResult can tell its result apart.
     */
    private static final int REQCODE_SELECT_WEEK = 42;

    /**
     * Starts at -1 and only records the latest orientation from onConfigurationChanged.
     */
    private int orientation = -1;

    private DialogHelper progressDialog;
    private Receive_Foreground foregroundReceiver;
    /**
     * Set by the first onResume and cleared only by onActivityResult, so returning from the
     * background without a child result finishes with -77.
     */
    private boolean resumed;
    /**
     * Non-null while a retry waiter exists; cleared on connect success and in onPause. Its
     * presence turns any further failure into a final one.
     */
    private ConnectWaiter connectTask;

    /**
     * Node and kind come from the intent and are replaced by onConnectComplete; a kind of 0 means
     * onResume and onPause skip connecting and disconnecting.
     */
    GuardedConnection.SessionData node;
    private int kind;

    TextView nameText;
    TextView monText, tueText, wedText, thuText, friText, satText, sunText;
    TextView startHourText, startMinText, endHourText, endMinText;

    /**
     * Updated in place by recvListener and returned to the caller on confirm.
     */
    DeviceRecord device;

    /**
     * The entry being edited; onCreate makes a default one when the intent carries none.
     */
    NetMessage.GroupEntry schedule;

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String endTime, int bufferSize, byte[] recvBuff) {
        }

        @Override
        public void onRecv(byte[] recvBuff, GuardedConnection.SessionData node, int kind, int recvSize) {
            // Packets for a different connection kind than the current one are dropped.
            if (kind != ActivityUserSmartplugSchedule2Setup.this.kind)
                return;

            // For kinds 1 and 3 a packet without a node is dropped, while other kinds go on even
            // with a null node.
            if (kind == 1) {
                if (node == null)
                    return;
            }
            else if (kind == 3) {
                if (node == null)
                    return;
            }

            // Byte 1 must be 0, and byte 2 picks the packet type: 28 or 66 is a status update, 118
            // is a flag block, and 126 is a large record.
            if (recvBuff[1] == 0) {
                if (recvBuff[2] == 28 || recvBuff[2] == 66) {
                    NetMessage recvMsg = new NetMessage(recvBuff);
                    NetMessage.ExtendedStatus status = new NetMessage.ExtendedStatus();
                    status.fromBytes(recvMsg.buffer);

                    NetMessage.Header hdr = status.header;
                    // The status is only used when its session id, timestamp and flags match this
                    // device's sequence, macAddress and kind.
                    if (hdr.sessionId != device.sequence || hdr.timestamp != device.macAddress || hdr.flags != device.kind)
                        return;

                    // Only headers whose port is 5, 8, 9 or 304 go on to the comparison below.
                    if (hdr.port != 5
                            && hdr.port != 8
                            && hdr.port != 9
                            && hdr.port != 304) {
                        return;
                    }

                    // only take over the received state when it differs from the shown device
                    boolean changed = false;
                    DeviceRecord recv = new DeviceRecord((short) 0);
                    recv.loadFromExtendedStatus(status);

                    // For codes 5, 9 and 304, three extras values are compared. For code 8, only
                    // switchOn is compared. If handlePacket returns false, the received state
                    // is always taken over.
                    if (recv.deviceTypeCode == 5
                            || recv.deviceTypeCode == 9
                            || recv.deviceTypeCode == 304) {
                        // Example: the same record with powerWatts 15 received against 12 shown
                        // sets changed, and a record that fails matches is always taken.
                        if (recv.matches(device)) {
                            if (recv.extras.switchOn != device.extras.switchOn ||
                                    recv.extras.temperature != device.extras.temperature ||
                                    recv.extras.powerWatts != device.extras.powerWatts) {
                                changed = true;
                            }
                        }
                        else
                            changed = true;
                    }
                    else if (recv.deviceTypeCode == 8) {
                        if (!recv.matches(device))
                            changed = true;
                        else if (recv.extras.switchOn != device.extras.switchOn)
                            changed = true;
                    }

                    if (changed) {
                        // The current device's details are packed before assign overwrites the
                        // device with recv, then loaded back, so this order keeps those details
                        // across the update.
                        NetMessage.BigRecord detailsSaver = new NetMessage.BigRecord();
                        device.fillPacket(detailsSaver);
                        device.assign(recv);
                        device.loadMessage(detailsSaver);
                    }
                }
                else if (recvBuff[2] == 118) {
                    NetMessage recvMsg = new NetMessage(recvBuff);
                    NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                    flagBlock.fromBytes(recvMsg.buffer);
                    // The alert is shown only for a flag of 0 whose header matches this device's
                    // sequence and macAddress. Its button then closes the screen with -77.
                    if (flagBlock.flag != 0) {
                        return;
                    }

                    if (device.sequence == flagBlock.header.sessionId &&
                            device.macAddress == flagBlock.header.timestamp) {
                    }
                    else {
                        return;
                    }

                    // The progress spinner is dismissed first, and only the negative button is
                    // wired, to finishListener, so the alert can only close the screen with -77.
                    progressDialog.dismissProgress();
                    progressDialog.setNegativeListener(finishListener);
                    progressDialog.setPositiveListener(null);
                    String msg = getString(R.string.dialog_title_message);
                    String txt = ConnectFailText.getConnectFailText(getApplicationContext(), 4);
                    progressDialog.showAlert(true, msg, txt);
                }
                else if (recvBuff[2] == 126) {
                    // Large records apply only to a kind 2 connection.
                    if (ActivityUserSmartplugSchedule2Setup.this.kind != 2)
                        return;

                    NetMessage recvMsg = new NetMessage(recvBuff);
                    NetMessage.LargeRecord large = new NetMessage.LargeRecord();
                    large.fromBytes(recvMsg.buffer);
                    // Only minor 1 records whose id equals the current node's timestamp trigger
                    // the alert.
                    if (large.minor != 1)
                        return;

                    if (large.id != ActivityUserSmartplugSchedule2Setup.this.node.timestamp)
                        return;

                    progressDialog.dismissProgress();
                    progressDialog.setNegativeListener(finishListener);
                    progressDialog.setPositiveListener(null);
                    String msg = getString(R.string.dialog_title_message);
                    String txt = ConnectFailText.getConnectFailText(getApplicationContext(), 4);
                    progressDialog.showAlert(true, msg, txt);
                }
            }
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            if (node == null)
                return;

            // Clearing the waiter means a later failure counts as a first failure again and gets
            // its own retry.
            ActivityUserSmartplugSchedule2Setup.this.connectTask = null;
            progressDialog.dismissProgress();
            ActivityUserSmartplugSchedule2Setup.this.node = node;
            ActivityUserSmartplugSchedule2Setup.this.kind = kind;

            NetClient netClient = NetClient.getInstance();
            // After a successful connect, the singleton is asked for its service state.
            netClient.getServiceState();
        }

        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData node, int kind) {
            if (node == null)
                return;

            // Failures for another node timestamp or another kind are ignored.
            if (node.timestamp != ActivityUserSmartplugSchedule2Setup.this.node.timestamp)
                return;

            if (ActivityUserSmartplugSchedule2Setup.this.kind != kind)
                return;

            // a failure while a retry is already running is final
            int failCode = code;
            // Example: code 3 with no waiter starts a retry, while code 3 with a waiter becomes
            // 10003, shows the alert text for 3 and stays final. A code already at 10000 or more
            // is final too.
            if (connectTask != null)
                failCode += 10000;

            if (failCode >= 10000) {
                progressDialog.dismissProgress();
                progressDialog.setNegativeListener(finishListener);
                progressDialog.setPositiveListener(null);
                String msg = getString(R.string.dialog_title_message);
                String txt = ConnectFailText.getConnectFailText(getApplicationContext(), failCode - 10000);
                progressDialog.showAlert(true, msg, txt);
            }
            else {
                if (connectTask != null) {
                    if (connectTask.isRunning())
                        return;
                }
                // The spinner is only shown when not already up, so repeated failures don't stack
                // dialogs.
                if (!progressDialog.isProgressShowing())
                    progressDialog.showSpinner();

                // The waiter gets the device's macAddress as its only guard value, the same as in
                // onResume.
                long[] guardEndTimes = new long[1];
                guardEndTimes[0] = device.macAddress;
                // The waiter gets both listeners, so its reconnect reports back through
                // onConnectComplete and onConnectFail here.
                connectTask = new ConnectWaiter(ActivityUserSmartplugSchedule2Setup.this, failCode,
                        ActivityUserSmartplugSchedule2Setup.this.node, ActivityUserSmartplugSchedule2Setup.this.kind,
                        guardEndTimes, recvListener, connectListener);
                connectTask.start();
            }
        }

        @Override
        public void onLargeDataFail(String endTime, int resultCode) {
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent returnIntent;
            switch (v.getId()) {
                case R.id.imgBack_user_smartplug_schedule2_setup:
                    onBackPressed();
                    break;
                case R.id.imgHome_user_smartplug_schedule2_setup:
                    // -77 is the close-all result, and onActivityResult in callers of this screen
                    // can pass it on the same way this screen does.
                    setResult(-77);
                    finish();
                    break;
                case R.id.imgSetup_user_smartplug_schedule2_setup:
                    // Confirm hands back the device and the edited schedule as serializable
                    // extras.
                    returnIntent = new Intent();
                    returnIntent.putExtra("DEVICE", ActivityUserSmartplugSchedule2Setup.this.device);
                    returnIntent.putExtra("SCHEDULE", ActivityUserSmartplugSchedule2Setup.this.schedule);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    break;
                case R.id.imgWeek_user_smartplug_schedule2_setup: {
                    // The week picker gets the connection details and the current weekday bitmask;
                    // its result comes back in onActivityResult under REQCODE_SELECT_WEEK.
                    returnIntent = new Intent(ActivityUserSmartplugSchedule2Setup.this, ActivityUserSmartplugSchedule2SelectWeek.class);
                    returnIntent.putExtra("DEVICE", ActivityUserSmartplugSchedule2Setup.this.device);
                    returnIntent.putExtra("NODE", ActivityUserSmartplugSchedule2Setup.this.node);
                    returnIntent.putExtra("KIND", ActivityUserSmartplugSchedule2Setup.this.kind);
                    returnIntent.putExtra("WEEKDAY", ActivityUserSmartplugSchedule2Setup.this.schedule.weekdays);
                    startActivityForResult(returnIntent, REQCODE_SELECT_WEEK);
                    break;
                }
                case R.id.txtName_user_smartplug_schedule2_setup:
                    showNameDialog();
                    break;
                case R.id.txtStartHour_user_smartplug_schedule2_setup:
                case R.id.txtStartMin_user_smartplug_schedule2_setup: {
                    // Both start views open the same 24-hour picker seeded from the schedule, and
                    // the chosen hour and minute are stored as bytes before the views are redrawn.
                    TimePickerDialog tpd = new TimePickerDialog(ActivityUserSmartplugSchedule2Setup.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            schedule.startHour = (byte)hourOfDay;
                            schedule.startMinute = (byte)minute;
                            refreshViews();
                        }
                    }, schedule.startHour, schedule.startMinute, true);
                    tpd.show();
                    break;
                }
                case R.id.txtEndHour_user_smartplug_schedule2_setup:
                case R.id.txtEndMin_user_smartplug_schedule2_setup: {
                    // The end hour and end minute views share this picker in the same way as the
                    // start pair.
                    TimePickerDialog tpd = new TimePickerDialog(ActivityUserSmartplugSchedule2Setup.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            schedule.endHour = (byte)hourOfDay;
                            schedule.endMinute = (byte)minute;
                            refreshViews();
                        }
                    }, schedule.endHour, schedule.endMinute, true);
                    tpd.show();
                    break;
                }
            }
        }
    };

    /**
     * Shows an edit box capped at 31 bytes seeded with the decoded current name. The negative
     * button, labelled OK, applies the change, and the positive one, labelled cancel, does
     * nothing.
     */
    private void showNameDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.LittleDialogTheme);
        String oldName = NetworkUtils.bytesToString(schedule.nameBytes);
        final EditTextByteLength editText = new EditTextByteLength(dialogBuilder.getContext());
        editText.setMaxByteLength(31);
        editText.setText(oldName);
        editText.setSingleLine(true);
        dialogBuilder.setTitle(getString(R.string.dialog_title_editName))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(editText)
                .setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString().trim();
                        String currentName = NetworkUtils.bytesToString(ActivityUserSmartplugSchedule2Setup.this.schedule.nameBytes);
                        // A name that is empty after trimming or equal to the current one is
                        // ignored.
                        if (newName.equals("") || newName.equals(currentName))
                            return;
                        // Padding to 32 bytes leaves at least one trailing zero after at most 31
                        // text bytes. For example, "Kitchen" gives 7 text bytes and 25 zeros.
                        // getBytes uses the platform default charset.
                        ActivityUserSmartplugSchedule2Setup.this.schedule.nameBytes = Arrays.copyOf(newName.getBytes(), 32);
                        nameText.setText(newName);
                    }
                })
                .setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Redraws every field from schedule, so it must run after any change to schedule.
     */
    private void refreshViews() {
        String name = NetworkUtils.bytesToString(schedule.nameBytes);
        nameText.setText(name);
        // Locale.US keeps ASCII digits and %02d pads to two places, so 7 shows as "07".
        String h = String.format(Locale.US, "%02d", schedule.startHour);
        String m = String.format(Locale.US, "%02d", schedule.startMinute);
        startHourText.setText(h);
        startMinText.setText(m);
        h = String.format(Locale.US, "%02d", schedule.endHour);
        m = String.format(Locale.US, "%02d", schedule.endMinute);
        endHourText.setText(h);
        endMinText.setText(m);

        updateWeekdayColors();
    }

    /**
     * Bit 0 is Sunday through bit 6 Saturday, and bit 7 is not shown. For example, weekdays 0x22
     * turns Monday and Friday white and the rest gray.
     */
    private void updateWeekdayColors() {
        if (schedule == null)
            return;

        // ARGB colours: opaque white marks a selected day and opaque gray an unselected one.
        int selectedColor = 0xffffffff;
        int normalColor = 0xff595656;

        if ((schedule.weekdays & 0x01) > 0)
            sunText.setTextColor(selectedColor);
        else
            sunText.setTextColor(normalColor);

        if ((schedule.weekdays & 0x02) > 0)
            monText.setTextColor(selectedColor);
        else
            monText.setTextColor(normalColor);

        if ((schedule.weekdays & 0x04) > 0)
            tueText.setTextColor(selectedColor);
        else
            tueText.setTextColor(normalColor);

        if ((schedule.weekdays & 0x08) > 0)
            wedText.setTextColor(selectedColor);
        else
            wedText.setTextColor(normalColor);

        if ((schedule.weekdays & 0x10) > 0)
            thuText.setTextColor(selectedColor);
        else
            thuText.setTextColor(normalColor);

        if ((schedule.weekdays & 0x20) > 0)
            friText.setTextColor(selectedColor);
        else
            friText.setTextColor(normalColor);

        if ((schedule.weekdays & 0x40) > 0)
            satText.setTextColor(selectedColor);
        else
            satText.setTextColor(normalColor);
    }

    /**
     * Closes the screen with the close-all result when the alert's only button is pressed.
     */
    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // A -77 from the child screen closes this one too, so the close passes up the stack.
        if (resultCode == -77) {
            setResult(-77);
            finish();
        }
        else {
            // Clearing resumed lets the onResume that follows this result keep the screen open
            // instead of finishing it.
            resumed = false;
            if (requestCode == REQCODE_SELECT_WEEK) {
                if (resultCode == RESULT_OK && returnIntent != null) {
                    // A missing extra yields 0, meaning no days selected.
                    schedule.weekdays = returnIntent.getByteExtra("WEEKDAY", (byte)0);
                    refreshViews();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation)
            orientation = newConfig.orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_smartplug_schedule2_setup);

        // Connection details, device and schedule come from the starting intent, and the schedule
        // may be absent.
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        schedule = (NetMessage.GroupEntry)getIntent().getSerializableExtra("SCHEDULE");

        progressDialog = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this);
        resumed = false;

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_smartplug_schedule2_setup);
        ImageView imgHome = (ImageView) findViewById(R.id.imgHome_user_smartplug_schedule2_setup);
        ImageView imgSetup = (ImageView) findViewById(R.id.imgSetup_user_smartplug_schedule2_setup);
        ImageView imgWeek = (ImageView) findViewById(R.id.imgWeek_user_smartplug_schedule2_setup);
        nameText = (TextView) findViewById(R.id.txtName_user_smartplug_schedule2_setup);
        monText = (TextView) findViewById(R.id.txtWeekMon_user_smartplug_schedule2_setup);
        tueText = (TextView) findViewById(R.id.txtWeekTus_user_smartplug_schedule2_setup);
        wedText = (TextView) findViewById(R.id.txtWeekWeb_user_smartplug_schedule2_setup);
        thuText = (TextView) findViewById(R.id.txtWeekThu_user_smartplug_schedule2_setup);
        friText = (TextView) findViewById(R.id.txtWeekFri_user_smartplug_schedule2_setup);
        satText = (TextView) findViewById(R.id.txtWeekSat_user_smartplug_schedule2_setup);
        sunText = (TextView) findViewById(R.id.txtWeekSun_user_smartplug_schedule2_setup);
        startHourText = (TextView) findViewById(R.id.txtStartHour_user_smartplug_schedule2_setup);
        startMinText = (TextView) findViewById(R.id.txtStartMin_user_smartplug_schedule2_setup);
        endHourText = (TextView) findViewById(R.id.txtEndHour_user_smartplug_schedule2_setup);
        endMinText = (TextView) findViewById(R.id.txtEndMin_user_smartplug_schedule2_setup);

        // Without a passed schedule a new entry gets the default name padded to 32 bytes, and its
        // other fields keep their defaults.
        if (schedule == null) {
            schedule = new NetMessage.GroupEntry();
            String defName = "Schedule-01";
            schedule.nameBytes = Arrays.copyOf(defName.getBytes(), 32);
        }

        // Views are filled before the listeners are attached.
        refreshViews();

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgHome.setClickable(true);
        imgHome.setOnClickListener(clickListener);
        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(clickListener);
        imgWeek.setClickable(true);
        imgWeek.setOnClickListener(clickListener);
        startHourText.setClickable(true);
        startHourText.setOnClickListener(clickListener);
        startMinText.setClickable(true);
        startMinText.setOnClickListener(clickListener);
        endHourText.setClickable(true);
        endHourText.setOnClickListener(clickListener);
        endMinText.setClickable(true);
        endMinText.setOnClickListener(clickListener);
        nameText.setClickable(true);
        nameText.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Everything opened in onResume is torn down: disconnect for a nonzero kind, stop the
        // foreground receiver, stop and clear any waiter, and close any alert.
        progressDialog.dismissProgress();
        if (kind != 0) {
            NetClient netClient = NetClient.getInstance();
            netClient.disconnect();
        }
        foregroundReceiver.stop();
        if (connectTask != null) {
            connectTask.stop();
            connectTask = null;
        }
        progressDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A second resume with no child result in between finishes the screen with -77.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;

        foregroundReceiver.start();

        // With a nonzero kind, a connect is started guarded by the device's macAddress. Its
        // outcome arrives through connectListener, and packets through recvListener.
        if (kind != 0) {
            long[] guardEndTimes = new long[1];
            guardEndTimes[0] = device.macAddress;
            NetClient netClient = NetClient.getInstance();
            netClient.connect(getApplicationContext(), node, kind, guardEndTimes, recvListener, connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
