/*
 * Edits the time window of an IoT program. The toggle is stored in level, the start time in
 * priority (hour) and retries (minute), the end time in timeout (hour) and route (minute), and the
 * weekday set in channel as a bit mask. The week is chosen on ActivityUserLCBoxSchedule2SelectWeek
 * under request 42, and its WEEKDAY reply is written back into channel. Next either returns the
 * program to the caller in edit mode or opens ActivityUserIotProgram2SetSummary under request 61
 * and passes its RESULT_OK reply up. As on the notify screen, onResume connects for a nonzero kind
 * and onPause disconnects; a matching packet raises an alert that exits with -77, and the
 * resultPending flag exits with -77 when the screen returns without a child result. Here a connect
 * listener also adopts the node and kind reported on a successful connect.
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
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.DeviceRecord;
import app.device.NetClient;

import java.util.Locale;

public class ActivityUserIotProgram2SetSchedule extends Activity {
    /**
     * Starts as the NODE extra and is replaced by onConnectComplete's node once a connection
     * succeeds. Its timestamp filters incoming '~' records.
     */
    GuardedConnection.SessionData node;
    /**
     * 0 means no connection and a blank device record. Any other value is the kind recvListener
     * requires of callbacks.
     */
    private int kind;
    private DeviceRecord device;
    private NetMessage.ProgramPacket iotProgram;

    ToggleButton enableToggle;

    TextView sunText, monText, tueText, wedText, thuText, friText, satText;
    TextView startTimeText, endTimeText;

    private DialogHelper loadingDialog;

    private Receive_Foreground foregroundReceiver;
    /**
     * Set in onResume and cleared in onActivityResult. A resume that finds it still set ends the
     * screen with -77.
     */
    private boolean resultPending;

    private boolean editMode;
    private int orientation = -1;

    /**
     * On a successful connect the reported node and kind replace the ones from the intent, then
     * service state is requested. Packet filtering in recvListener and the extras sent by Next
     * then use the new values. A null node changes nothing, and a failed connect is ignored.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            if(node == null) return;

            ActivityUserIotProgram2SetSchedule.this.node = node;
            ActivityUserIotProgram2SetSchedule.this.kind = kind;

            NetClient.getInstance().getServiceState();
        }

        @Override
        public void onConnectFail(int error, GuardedConnection.SessionData node, int kind) {
        }

        @Override
        public void onLargeDataFail(String filename, int kind) {

        }
    };

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] buf, GuardedConnection.SessionData node, int kind, int errcode) {
            if(kind != ActivityUserIotProgram2SetSchedule.this.kind) return; // this is not the callback we're looking for
            if(kind == 1 && (node == null)) return;
            if(kind == 3 && (node == null)) return;

            if(buf[1] != 0 || buf[2] == 28 || buf[2] == 'B') return; // not traffic we're looking for

            // On kind 2 only a LargeRecord with minor 1 and an id equal to the current node's
            // timestamp raises the alert; every other '~' packet is dropped.
            if(buf[2] == '~' && kind == 2) {
                NetMessage largePkt = new NetMessage(buf);
                NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                record.fromBytes(largePkt.buffer);

                if(record.minor != 1) return;

                if(record.id != ActivityUserIotProgram2SetSchedule.this.node.timestamp) {
                    return;
                }

                // Same alert as the notify screen, except its text comes from ConnectFailText for
                // code 4 rather than a fixed string with the code appended.
                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(dialogListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                return;
            }
            // Otherwise only 'v' packets count, and only with flag 0 and a header naming this
            // device's sequence and macAddress.
            if(buf[2] != 'v') return;

            NetMessage statusPacket = new NetMessage(buf);
            NetMessage.FlagBlock flags = new NetMessage.FlagBlock();
            flags.fromBytes(statusPacket.buffer);

            if(flags.flag != 0) return;

            // Both fields must match, so status for another device on the same connection is
            // ignored.
            if(device.sequence != flags.header.sessionId || device.macAddress != flags.header.timestamp) {
                return;
            }

            loadingDialog.dismissProgress();
            loadingDialog.setNegativeListener(dialogListener);
            loadingDialog.setPositiveListener(null);
            loadingDialog.showAlert(true,
                    getString(R.string.dialog_title_message),
                    ConnectFailText.getConnectFailText(getApplicationContext(), 4));
        }

        @Override
        public void onLargeDataRecv(String filename, int gid, byte[] data) {

        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.imgBack_user_iotprogram2_set_schedule:  // Back
                    {
                        onBackPressed();
                    }
                    break;

                case R.id.imgNext_user_iotprogram2_set_schedule: // Next
                    {
                        // Checked stores 1 and unchecked 0. Any nonzero level was shown as
                        // checked, so a stored 3 leaves this screen as 1.
                        if(enableToggle.isChecked())
                            iotProgram.level = 1;
                        else
                            iotProgram.level = 0;

                        if(editMode) {
                            Intent nextIntent = new Intent();
                            nextIntent.putExtra("DEVICE", device);
                            nextIntent.putExtra("NODE", node);
                            nextIntent.putExtra("KIND", kind);
                            nextIntent.putExtra("IOTPROG", iotProgram);
                            setResult(RESULT_OK, nextIntent);
                            finish();
                        } else {
                            Intent nextIntent = new Intent(ActivityUserIotProgram2SetSchedule.this, ActivityUserIotProgram2SetSummary.class);
                            nextIntent.putExtra("DEVICE", device);
                            nextIntent.putExtra("NODE", node);
                            nextIntent.putExtra("KIND", kind);
                            nextIntent.putExtra("IOTPROG", iotProgram);
                            startActivityForResult(nextIntent, 61);
                        }
                    }

                    break;

                // The current channel mask is sent as WEEKDAY. The picker's reply returns under
                // request 42 and replaces channel.
                case R.id.llayoutWeek_user_iotprogram2_set_schedule:
                    {
                        Intent nextIntent = new Intent(ActivityUserIotProgram2SetSchedule.this, ActivityUserLCBoxSchedule2SelectWeek.class);
                        nextIntent.putExtra("DEVICE", device);
                        nextIntent.putExtra("NODE", node);
                        nextIntent.putExtra("KIND", kind);
                        nextIntent.putExtra("WEEKDAY", iotProgram.channel);
                        startActivityForResult(nextIntent, 42);
                    }
                    break;

                case R.id.llayoutStartTime_user_iotprogram2_set_schedule:
                    {
                        // Opens at the stored start time in 24-hour mode. On confirm, hour and
                        // minute fit in a byte (0–23 and 0–59) and the label is redrawn;
                        // cancelling leaves the program unchanged.
                        TimePickerDialog dialog = new TimePickerDialog(ActivityUserIotProgram2SetSchedule.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                iotProgram.priority = (byte) hourOfDay;
                                iotProgram.retries = (byte) minute;
                                refreshStartTimeText();
                            }
                        }, iotProgram.priority, iotProgram.retries, true);
                        dialog.show();
                    }
                    break;

                case R.id.llayoutEndTime_user_iotprogram2_set_schedule:
                    {
                        // Same as the start picker, but for timeout and route and the end label.
                        TimePickerDialog dialog = new TimePickerDialog(ActivityUserIotProgram2SetSchedule.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                iotProgram.timeout = (byte) hourOfDay;
                                iotProgram.route = (byte) minute;
                                refreshEndTimeText();
                            }
                        }, iotProgram.timeout, iotProgram.route, true);
                        dialog.show();
                    }
                    break;
            }
        }
    };

    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any alert button ends this screen with -77, which earlier screens pass on up.
            setResult(-77);
            finish();
        }
    };

    /**
     * Brings the whole program onto the screen: the toggle from level, then both time labels and
     * the weekday colours. It needs every view to be found first, which is why onCreate calls it
     * only after the lookups.
     */
    private void refreshEnableToggle() {
        if(iotProgram.level != 0) enableToggle.setChecked(true);
        else enableToggle.setChecked(false);

        refreshStartTimeText();
        refreshEndTimeText();
        refreshWeekdays();
    }

    private void refreshEndTimeText() {
        // Each part is zero-padded to two digits with Locale.US. For example, timeout 7 and route
        // 5 render as the stop label followed by 07:05.
        String begHour = String.format(Locale.US,"%02d", iotProgram.timeout);
        String begMin = String.format(Locale.US,"%02d", iotProgram.route);
        endTimeText.setText(getString(R.string.act_user_shareaccount_add_stopdate) + " " + begHour + ":" + begMin);
    }

    private void refreshStartTimeText() {
        String begHour = String.format(Locale.US,"%02d", iotProgram.priority);
        String begMin = String.format(Locale.US,"%02d", iotProgram.retries);
        startTimeText.setText(getString(R.string.act_user_shareaccount_add_startdate) + " " + begHour + ":" + begMin);
    }

    private void refreshWeekdays() {
        refreshDayColors();
    }

    // one bit per weekday, Sunday in bit 0; selected days are drawn black, others grey
    private void refreshDayColors() {
        // For example, with channel 0x22 only Monday (0x02) and Friday (0x20) are black and the
        // other five days are grey; bit 0x80 is not read.
        if((iotProgram.channel & 0x01) > 0) sunText.setTextColor(0xFF000000);
        else sunText.setTextColor(0xFFD0D0D0);

        if((iotProgram.channel & 0x02) > 0) monText.setTextColor(0xFF000000);
        else monText.setTextColor(0xFFD0D0D0);

        if((iotProgram.channel & 0x04) > 0) tueText.setTextColor(0xFF000000);
        else tueText.setTextColor(0xFFD0D0D0);

        if((iotProgram.channel & 0x08) > 0) wedText.setTextColor(0xFF000000);
        else wedText.setTextColor(0xFFD0D0D0);

        if((iotProgram.channel & 0x10) > 0) thuText.setTextColor(0xFF000000);
        else thuText.setTextColor(0xFFD0D0D0);

        if((iotProgram.channel & 0x20) > 0) friText.setTextColor(0xFF000000);
        else friText.setTextColor(0xFFD0D0D0);

        if((iotProgram.channel & 0x40) > 0) satText.setTextColor(0xFF000000);
        else satText.setTextColor(0xFFD0D0D0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only exactly -77 takes this path. It sets the same result and falls through to finish(),
        // leaving resultPending set.
        if(resultCode == -77) {
            setResult(-77);
        } else {
            // Cleared before the onResume that follows the child closing, so that resume is not
            // taken as leaving the flow.
            resultPending = false;
            switch (requestCode) {
                case 42:
                    // A week reply with data replaces channel with the WEEKDAY byte. If the extra
                    // is absent it becomes 0, which clears every day. In all request-42 cases this
                    // screen stays open.
                    if (resultCode == RESULT_OK && data != null) {
                        byte value = data.getByteExtra("WEEKDAY", (byte) 0);
                        iotProgram.channel = value;
                        refreshWeekdays();
                    }
                    return;

                case 61:
                    // A summary reply that is RESULT_OK with data is copied whole as this screen's
                    // result, and the break reaches finish(). Any other reply returns and keeps
                    // this screen open.
                    if (resultCode == RESULT_OK && data != null) {
                        Intent nextIntent = new Intent(data);
                        setResult(RESULT_OK, nextIntent);
                        break;
                    }
                    return;

                default:
                    return;
            }
        }
        // Reached only from the -77 branch or an accepted request-61 reply.
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        if(orientation != newConfiguration.orientation) {
            orientation = newConfiguration.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_iotprogram2_set_schedule);

        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        iotProgram = (NetMessage.ProgramPacket) getIntent().getSerializableExtra("IOTPROG");

        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);

        // With kind 0 any DEVICE extra is replaced by a blank record built from 0, and that record
        // is what Next and the week picker receive.
        if(kind == 0) {
            device = new DeviceRecord((short) 0);
        }

        loadingDialog = new DialogHelper(this);

        foregroundReceiver = new Receive_Foreground(this);

        // Starts false so the first onResume connects instead of leaving.
        resultPending = false;

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_iotprogram2_set_schedule);
        ImageView imgNext = (ImageView) findViewById(R.id.imgNext_user_iotprogram2_set_schedule);
        enableToggle = (ToggleButton) findViewById(R.id.tbtnEnable_user_iotprogram2_set_schedule);

        LinearLayout llayoutWeek = (LinearLayout) findViewById(R.id.llayoutWeek_user_iotprogram2_set_schedule);
        LinearLayout llayoutStartTime = (LinearLayout) findViewById(R.id.llayoutStartTime_user_iotprogram2_set_schedule);
        LinearLayout llayoutEndTime = (LinearLayout) findViewById(R.id.llayoutEndTime_user_iotprogram2_set_schedule);

        monText = (TextView) findViewById(R.id.txtWeekMon_user_iotprogram2_set_schedule);
        tueText = (TextView) findViewById(R.id.txtWeekTus_user_iotprogram2_set_schedule);
        wedText = (TextView) findViewById(R.id.txtWeekWeb_user_iotprogram2_set_schedule);
        thuText = (TextView) findViewById(R.id.txtWeekThu_user_iotprogram2_set_schedule);
        friText = (TextView) findViewById(R.id.txtWeekFri_user_iotprogram2_set_schedule);
        satText = (TextView) findViewById(R.id.txtWeekSat_user_iotprogram2_set_schedule);
        sunText = (TextView) findViewById(R.id.txtWeekSun_user_iotprogram2_set_schedule);

        startTimeText = (TextView) findViewById(R.id.txtStartTime_user_iotprogram2_set_schedule);
        endTimeText = (TextView) findViewById(R.id.txtEndTime_user_iotprogram2_set_schedule);

        // Runs after all the lookups above, because it writes into the toggle, both time labels
        // and every weekday label.
        refreshEnableToggle();

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgNext.setClickable(true);
        imgNext.setOnClickListener(clickListener);

        llayoutWeek.setClickable(true);
        llayoutWeek.setOnClickListener(clickListener);
        llayoutStartTime.setClickable(true);
        llayoutStartTime.setOnClickListener(clickListener);
        llayoutEndTime.setClickable(true);
        llayoutEndTime.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume's setup. No spinner or alert outlives the pause, and a nonzero kind's
        // connection is closed so the next onResume can reopen it.
        loadingDialog.dismissProgress();
        if(kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        loadingDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resumed again without a result from the next screen: leave the flow
        if(resultPending) {
            setResult(-77);
            finish();
            return;
        }

        resultPending = true;
        foregroundReceiver.register();
        if(kind != 0) {
            long[] ids = new long[1];
            // The id given to connect is device.macAddress, the same value incoming status headers
            // are checked against.
            ids[0] = device.macAddress;
            // Unlike the notify screen, a connect listener is passed. A successful connect can
            // therefore swap node and kind, which then govern packet filtering.
            NetClient.getInstance().connect(getApplicationContext(), node, kind, ids, recvListener, connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
