/*
 * Edits one lock entry taken from the INFO_DETAIL extra (its name, its password and an optional
 * validity period with a weekday mask), sends the edited entry to the device and returns it to the
 * caller. onCreate reads the extras, then uses INFO_TYPE and the device type code to choose which
 * fields apply, and fills the views. The toggles and pickers write directly into block.period and
 * block.enabled, while the weekday mask lives in a separate working field until the user confirms.
 * Back runs the validation and shows a confirm dialog. Confirming starts a thread that resends the
 * request until recvListener receives a reply, and that reply either finishes with RESULT_OK or
 * shows an error. onResume connects the client with recvListener when kind is nonzero, and onPause
 * disconnects it.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.NetworkUtils;

import java.util.Arrays;
import java.util.Locale;

public class ActivityUserLockEyeSettingID extends Activity {

    /**
     * The entry being edited. On confirm its name, password, period and weekdays are overwritten,
     * and it is returned as INFO_DETAIL together with POS.
     */
    private NetMessage.IdInfo block;
    /**
     * Read from INFO_TYPE, defaulting to 1. onCreate uses it to choose the password length limits,
     * the icon, and whether the password and period sections apply.
     */
    private byte infoType;
    /**
     * Index of the entry. It is written into request.block.index (cast to short) and returned as
     * POS.
     */
    private int pos;
    /**
     * Session data passed to connect. The code 126 handler also compares record.id with its
     * timestamp.
     */
    GuardedConnection.SessionData node;
    private DeviceRecord device;
    /**
     * Connection kind from the KIND extra. recvListener drops any message whose type differs, and
     * 0 means this screen never connects or disconnects.
     */
    private int kind;

    private Receive_Foreground foregroundReceiver;
    private DialogManager dialogManager;

    private SettingsStore settingsStore;
    EditTextByteLength nameEdit;
    EditTextByteLength passEdit;
    LinearLayout periodLayout;
    ToggleButton periodToggle;
    LinearLayout enableWeekLayout;
    ToggleButton weekToggle;
    LinearLayout weekLayout;
    TextView monText;
    TextView tueText;
    TextView wedText;
    TextView thuText;
    TextView friText;
    TextView satText;
    TextView sunText;
    LinearLayout startDateLayout;
    TextView startDateText;
    LinearLayout startTimeLayout;
    TextView startTimeText;
    LinearLayout endDateLayout;
    TextView endDateText;
    LinearLayout endTimeLayout;
    TextView endTimeText;
    /**
     * Set by the first onResume. onActivityResult clears it, so returning from a child screen is
     * not treated as a second resume, which finishes this screen with -77.
     */
    private boolean resumed;
    private int lastOrientation = -1;
    /**
     * Background sender of the update request. confirmListener creates it, and the 0x52 reply and
     * onPause stop it.
     */
    private Thread pollThread;
    /**
     * Second stop signal for pollTask. The loop needs it because an interrupt that lands during
     * sleep is swallowed and clears the interrupt flag.
     */
    private boolean stopped;
    /**
     * Change flags computed in onBackPressed. passChanged also decides whether the 0x52 reply
     * finishes the screen or waits for a 0x57 status.
     */
    private boolean infoChanged;
    private boolean passChanged;
    private boolean nameChanged;
    /**
     * Whether the weekday schedule replaces the start and end dates. In onCreate it is true only
     * when the entry is enabled and has a nonzero mask.
     */
    private boolean weekEnabled;
    private boolean periodEnabled;
    /**
     * Snapshot of block.period taken in onCreate, which onBackPressed compares against the live
     * period to detect edits.
     */
    private NetMessage.Payload originalPeriod;
    private byte originalEnable;
    /**
     * Working weekday mask: bit 0 is Sunday, bit 1 Monday, up to bit 6 Saturday, as updateWeek
     * colours them. It is copied into block.weekdays only on confirm.
     */
    private byte weekdays;
    /**
     * Inclusive password length bounds, in characters, set per INFO_TYPE in onCreate. For example,
     * 4 and 4 means exactly four digits.
     */
    private int minPasswordLength;
    private int maxPasswordLength;
    private boolean passwordEnabled;
    /**
     * While nonzero, the poll loop sleeps without sending or counting ticks. confirmListener
     * resets it to 0.
     */
    private int pendingWait;
    /**
     * Set on confirm only when the password changed. 0x57 status replies are ignored unless it is
     * set, and it is cleared once one is handled and on every resume.
     */
    private boolean awaitingConfirm;
    /**
     * Counts 60 ms loop iterations. The request is sent when it is 0, and it wraps from 41 back to
     * 0, so a send happens about every 41 × 60 ms ≈ 2.5 s.
     */
    private int pollTicks;

    /**
     * Receives client messages. It drops those whose type differs from kind, and types 1 and 3
     * that carry no session, then dispatches on data[1] as a group and data[2] as a code.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(final byte data[], final GuardedConnection.SessionData session, int type, int len) {
            if (type != kind) {
                return;
            }
            if (type == 1 && session == null) {
                return;
            }
            if (type == 3 && session == null) {
                return;
            }
            switch (data[1]) {
                case 0: {
                    switch (data[2]) {
                        case 28:
                        case 66: {
                            // Parses a device report and returns early unless its node identity
                            // fits the checks. No further action is taken for these two codes in
                            // either case.
                            NetMessage message = new NetMessage(data);
                            NetMessage.DeviceReport report = new NetMessage.DeviceReport();
                            report.fromBytes(message.buffer);
                            if (report.node.sessionId != device.sequence || report.node.timestamp != device.macAddress || report.node.flags != device.kind || report.node.port == device.deviceTypeCode) {
                                return;
                            }

                            break;
                        }
                        // A flag block with flag 0 for this device's sequence and MAC shows a
                        // disconnect alert with code 4. Its button, closeListener, finishes with
                        // -77.
                        case 118: {
                            NetMessage message = new NetMessage(data);
                            NetMessage.FlagBlock report = new NetMessage.FlagBlock();
                            report.fromBytes(message.buffer);
                            if (report.flag != 0 || device.sequence != report.header.sessionId || device.macAddress != report.header.timestamp) {
                                return;
                            }
                            dialogManager.dismissProgress();
                            dialogManager.setNegativeListener(closeListener);
                            dialogManager.setPositiveListener(null);
                            dialogManager.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + (int) 4 + ")");
                            return;
                        }
                        // Handled only for connection kind 2. A record with minor 1 whose id
                        // equals node.timestamp leads to the same disconnect alert.
                        case 126: {
                            if (kind != 2) {
                                return;
                            }
                            NetMessage message = new NetMessage(data);
                            NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                            record.fromBytes(message.buffer);
                            if (record.minor != 1 || record.id != node.timestamp) {
                                return;
                            }
                            dialogManager.dismissProgress();
                            dialogManager.setNegativeListener(closeListener);
                            dialogManager.setPositiveListener(null);
                            dialogManager.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + (int) (4) + ")");
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    switch (data[2]) {
                        // Acknowledgement of the update request. It is ignored unless the poll
                        // thread is still running, and both the interrupt and the stopped flag are
                        // needed to end the loop.
                        case 0x52: {
                            if (pollThread == null || !pollThread.isAlive()) {
                                return;
                            }
                            pollThread.interrupt();
                            stopped = true;
                            // With a changed password, the spinner stays up and the result waits
                            // for the 0x57 status reply, or for the 12 s timeout.
                            if (passChanged) {
                                break;
                            }
                            dialogManager.dismissProgress();
                            Intent intent = new Intent();
                            intent.putExtra("INFO_DETAIL", block);
                            intent.putExtra("POS", pos);
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        }
                        // Status reply for a password change. It counts only while awaitingConfirm
                        // is set and only when its sequence, MAC, kind and type code all match
                        // this device.
                        case 0x57: {
                            NetMessage message = new NetMessage(data);
                            NetMessage.Reply reply = new NetMessage.Reply();
                            reply.fromBytes(message.buffer);

                            if (!awaitingConfirm) {
                                return;
                            }
                            if (reply.payload.sessionId != device.sequence || reply.payload.timestamp != device.macAddress || reply.payload.flags != device.kind || reply.payload.port != device.deviceTypeCode) {
                                return;
                            }
                            awaitingConfirm = false;
                            dialogManager.dismissProgress();

                            String m;
                            boolean r = false;
                            // Status 0 means success and finishes with RESULT_OK. Each other
                            // status shows a fixed message, and unknown values append the number,
                            // so status 9 shows the generic text followed by 9.
                            switch (reply.status) {
                                case 0:
                                    m = "";
                                    break;
                                case 1:
                                    m = "欲設定密碼與其他密碼重複";
                                    r = true;
                                    break;
                                case 2:
                                    m = "從門鎖得到失敗回應";
                                    r = true;
                                    break;
                                case 3:
                                    m = "逾時；未收到門鎖回應";
                                    r = true;
                                    break;
                                case 4:
                                    m = "欲設定密碼其長度超過10";
                                    r = true;
                                    break;
                                case 5:
                                    m = "欲設定欄位其no值為0";
                                    r = true;
                                    break;
                                case 6:
                                    m = "欲設定刪除密碼其密碼type為0";
                                    r = true;
                                    break;
                                default:
                                    m = "設定失敗:" + Byte.toString(reply.status);
                                    r = true;
                                    break;
                            }
                            // Error alerts use cancelListener, so dismissing one finishes with
                            // RESULT_CANCELED and the edits are dropped.
                            if (r == true) {
                                dialogManager.setNegativeListener(cancelListener);
                                dialogManager.setNeutralListener(null);
                                dialogManager.setPositiveListener(null);
                                dialogManager.showAlert(true, getString(R.string.dialog_title_message), m);
                                break;
                            }
                            Intent intent = new Intent();
                            intent.putExtra("INFO_DETAIL", block);
                            intent.putExtra("POS", pos);
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        }
                    }
                    break;
                }
            }
        }

        // Bulk data is not used by this screen.
        @Override
        public void onLargeDataRecv(final String peerIP, final int error, final byte data[]) {
        }
    };


    /**
     * Copies the entry into the views. The password and period are copied only when their sections
     * apply. updateWeek is always called but changes nothing unless the period toggle is checked.
     */
    private void refreshFields() {
        String s = NetworkUtils.bytesToString(block.name);
        nameEdit.setText(s);
        if (passwordEnabled) {
            s = NetworkUtils.bytesToString(block.password);
            passEdit.setText(s);
        }
        // Setting the toggle from code does not fire clickListener, so block.enabled is not
        // rewritten here.
        if (periodEnabled) {
            periodToggle.setChecked(block.enabled != 0);
            updatePeriod();
        }
        updateWeek();
    }

    /**
     * Shows or hides the period rows from the two toggles and writes the period text. Dates print
     * as year/month/day and times as hour:minute, each zero-padded, so hour 9 and minute 5 read
     * "09:05".
     */
    private void updatePeriod() {
        if (periodToggle.isChecked()) {
            enableWeekLayout.setVisibility(View.VISIBLE);
            startDateLayout.setVisibility(View.VISIBLE);
            startTimeLayout.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
            endTimeLayout.setVisibility(View.VISIBLE);
            // With a weekly schedule the start and end dates are hidden, and only the times are
            // shown.
            if (weekToggle.isChecked()) {
                startDateLayout.setVisibility(View.GONE);
                endDateLayout.setVisibility(View.GONE);
            } else {
                startDateLayout.setVisibility(View.VISIBLE);
                endDateLayout.setVisibility(View.VISIBLE);
            }

            String period = String.format(Locale.US, "%04d", block.period.year) + "/" + String.format(Locale.US, "%02d", block.period.month) + "/" + String.format(Locale.US, "%02d", block.period.day);
            startDateText.setText(getString(R.string.act_user_shareaccount_add_startday) + "\t" + period);
            period = String.format(Locale.US, "%02d", block.period.reserved1) + ":" + String.format(Locale.US, "%02d", block.period.reserved2);
            startTimeText.setText(getString(R.string.act_user_shareaccount_add_startdate) + "\t" + period);
            period = String.format(Locale.US, "%04d", block.period.limitYear) + "/" + String.format(Locale.US, "%02d", block.period.limitMonth) + "/" + String.format(Locale.US, "%02d", block.period.limitDay);
            endDateText.setText(getString(R.string.act_user_shareaccount_add_stopday) + "\t" + period);
            period = String.format(Locale.US, "%02d", block.period.limitHour) + ":" + String.format(Locale.US, "%02d", block.period.limitMinute);
            endTimeText.setText(getString(R.string.act_user_shareaccount_add_stopdate) + "\t" + period);
        } else {
            enableWeekLayout.setVisibility(View.GONE);
            weekLayout.setVisibility(View.GONE);
            startDateLayout.setVisibility(View.GONE);
            startTimeLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
            endTimeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only while the period toggle is checked. It shows either the weekday row or the date
     * rows, then colours each day black when its bit is set and light grey otherwise; for example,
     * mask 0x41 highlights Sunday and Saturday.
     */
    private void updateWeek() {
        if (periodToggle.isChecked()) {
            if (weekEnabled) {
                weekLayout.setVisibility(View.VISIBLE);
                startDateLayout.setVisibility(View.GONE);
                endDateLayout.setVisibility(View.GONE);
            } else {
                weekLayout.setVisibility(View.GONE);
                startDateLayout.setVisibility(View.VISIBLE);
                endDateLayout.setVisibility(View.VISIBLE);
            }

            if ((weekdays & 1) > 0) {
                sunText.setTextColor(0xFF000000);
            } else {
                sunText.setTextColor(0xFFD0D0D0);
            }
            if ((weekdays & 2) > 0) {
                monText.setTextColor(0xFF000000);
            } else {
                monText.setTextColor(0xFFD0D0D0);
            }
            if ((weekdays & 4) > 0) {
                tueText.setTextColor(0xFF000000);
            } else {
                tueText.setTextColor(0xFFD0D0D0);
            }
            if ((weekdays & 8) > 0) {
                wedText.setTextColor(0xFF000000);
            } else {
                wedText.setTextColor(0xFFD0D0D0);
            }
            if ((weekdays & 0x10) > 0) {
                thuText.setTextColor(0xFF000000);
            } else {
                thuText.setTextColor(0xFFD0D0D0);
            }
            if ((weekdays & 0x20) > 0) {
                friText.setTextColor(0xFF000000);
            } else {
                friText.setTextColor(0xFFD0D0D0);
            }
            if ((weekdays & 0x40) > 0) {
                satText.setTextColor(0xFF000000);
            } else {
                satText.setTextColor(0xFFD0D0D0);
            }
        }
    }

    /**
     * Any child result of -77 or lower is passed straight up to this screen's caller. Request 42
     * is the weekday picker, whose WEEKDAY byte replaces the working mask.
     */
    @Override
    protected void onActivityResult(int req, int resp, Intent data) {
        super.onActivityResult(req, resp, data);
        if (resp <= -77) {
            setResult(resp);
            finish();
            return;
        }
        // Cleared so that the onResume following this return is not taken as a second resume.
        resumed = false;
        if (req == 42 && resp == RESULT_OK && data != null) {
            weekdays = data.getByteExtra("WEEKDAY", (byte) 0);
            updateWeek();
        }
    }

    /**
     * Back doubles as save. It detects changes, validates the input, writes the edits into block
     * and then asks for confirmation. With nothing changed it finishes with RESULT_CANCELED.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public void onBackPressed() {
        String pass;
        String name = nameEdit.getText().toString();
        if (!name.equals(NetworkUtils.bytesToString(block.name))) {
            nameChanged = true;
        } else {
            nameChanged = false;
        }
        if (passwordEnabled) {
            pass = passEdit.getText().toString();
            if (!pass.equals(NetworkUtils.bytesToString(block.password))) {
                passChanged = true;
            } else {
                passChanged = false;
            }
        } else {
            passChanged = false;
            pass = "";
        }
        // block.enabled and block.period have already been edited in place by the toggle and
        // pickers, so they are compared with the snapshots taken in onCreate.
        if (periodEnabled) {
            if (originalEnable != block.enabled || !originalPeriod.matches(block.period) || block.weekdays != weekdays) {
                infoChanged = true;
            } else {
                infoChanged = false;
            }
        } else {
            infoChanged = false;
        }
        if (!(nameChanged | passChanged | infoChanged)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The password must parse as a non-negative long. Empty text, "12a4" and "-123" all leave
        // it below 0 and show the format alert, while "0123" passes and its text, not the number,
        // is stored.
        long passValue = -1;
        if (passwordEnabled) {
            try {
                passValue = Long.parseLong(pass);
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }

            if (passValue < 0) {
                dialogManager.setNegativeListener(noopListener);
                dialogManager.setPositiveListener(cancelListener);
                dialogManager.showAlert(false, getString(R.string.dialog_title_message), "密碼格式輸入錯誤");
                return;
            }
            // Checked on character count. For type 4 the bounds are 4 and 4, so "12345" gets the
            // single-length message; for types 3, 6 and 7 the range message for 4 to 10 is shown.
            if (pass.length() < minPasswordLength || pass.length() > maxPasswordLength) {
                String s = minPasswordLength == maxPasswordLength ? String.format("密碼長度錯誤(正確長度需為%d)", minPasswordLength) : String.format("密碼長度錯誤(正確長度需為%d-%d)", minPasswordLength, maxPasswordLength);
                dialogManager.setNegativeListener(noopListener);
                dialogManager.setPositiveListener(cancelListener);
                dialogManager.showAlert(false, getString(R.string.dialog_title_message), s);
                return;
            }
        }
        // Checked only for date-based periods. Each endpoint becomes minutes using 30-day months
        // and 360-day years, which is good enough for ordering: a start of 10:00 and an end of
        // 09:00 on the same day fail.
        if (periodEnabled && !weekEnabled) {
            // The products are int arithmetic before widening. Year 2000 contributes 1,036,800,000
            // minutes, which is still within int range.
            long startMinutes = block.period.year * 12 * 30 * 24 * 60 + block.period.month * 30 * 24 * 60
                    + block.period.day * 24 * 60 + block.period.reserved1 * 60 + block.period.reserved2;
            long endMinutes = block.period.limitYear * 12 * 30 * 24 * 60 + block.period.limitMonth * 30 * 24 * 60
                    + block.period.limitDay * 24 * 60 + block.period.limitHour * 60 + block.period.limitMinute;
            if (startMinutes > endMinutes) {
                dialogManager.setNegativeListener(noopListener);
                dialogManager.setPositiveListener(cancelListener);
                dialogManager.showAlert(false, getString(R.string.dialog_title_message), "時間範圍錯誤");
                return;
            }
        }
        // A weekly schedule needs at least one day bit set.
        if (weekEnabled) {
            if (weekdays == 0) {
                dialogManager.setNegativeListener(noopListener);
                dialogManager.setPositiveListener(cancelListener);
                dialogManager.showAlert(false, getString(R.string.dialog_title_message), "週範圍錯誤");
                return;
            }
        }
        // The name is padded with zeros or cut to 20 bytes in the platform charset. The edit
        // limits it to 19 bytes, leaving room for a trailing zero. The password field is likewise
        // 12 bytes against an edit limit of 10.
        block.name = Arrays.copyOf(name.getBytes(), 20);
        if (passwordEnabled) {
            block.password = Arrays.copyOf(pass.getBytes(), 12);
        }
        // A period switched off is sent with every date and time field zeroed.
        if (!periodToggle.isChecked()) {
            block.period.year = 0;
            block.period.month = 0;
            block.period.day = 0;
            block.period.reserved1 = 0;
            block.period.reserved2 = 0;
            block.period.limitYear = 0;
            block.period.limitMonth = 0;
            block.period.limitDay = 0;
            block.period.limitHour = 0;
            block.period.limitMinute = 0;
        }
        // block.weekdays takes the working copy, which switching the week or period toggle off
        // clears to 0, so a weekly schedule switched off is sent as off.
        block.weekdays = weekdays;
        // In the confirm dialog the negative button sends the update and the positive button
        // discards the edits and finishes with RESULT_CANCELED.
        dialogManager.setNegativeListener(confirmListener);
        dialogManager.setPositiveListener(cancelListener);
        dialogManager.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
    }

    /**
     * Starts a fresh send cycle. Any earlier poll thread is stopped and fully ended first, so two
     * threads never send at once.
     */
    final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
                stopped = true;
                while (pollThread.isAlive()) {//wait for thread
                }
            }
            pollThread = null;
            stopped = false;
            // With both counters at 0, the first request goes out after the first 60 ms sleep.
            pollTicks = 0;
            pendingWait = 0;
            pollThread = new Thread(pollTask);
            pollThread.start();
            if (passChanged) {
                awaitingConfirm = true;
            }
            dialogManager.setTimeoutListener(timeoutListener);
            dialogManager.showSpinnerTimed(1000 * 12);//累計12秒
        }
    };

    /**
     * Discards the edits. Also used as the button of the validation and status error alerts.
     */
    final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Finishes with -77, the same code this screen passes up in onActivityResult and uses after a
     * second resume.
     */
    final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    /**
     * Used for validation alerts, so closing one keeps the screen and the user's edits.
     */
    final DialogInterface.OnClickListener noopListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Fires if no reply ends the 12 s spinner. It shows a timeout alert whose button finishes with
     * -77.
     */
    final DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialogManager.dismissProgress();
            dialogManager.setNegativeListener(closeListener);
            dialogManager.setNeutralListener(null);
            dialogManager.setPositiveListener(null);
            dialogManager.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };


    /**
     * Message 0 finishes with RESULT_OK and the entry, the same result the reply handlers build.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    Intent intent = new Intent();
                    intent.putExtra("INFO_DETAIL", block);
                    intent.putExtra("POS", pos);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
            }
        }
    };
    /**
     * Resends the update request until stopped. The loop checks both the interrupt flag and
     * stopped, because an interrupt during sleep is caught here and clears the flag.
     */
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            while (!Thread.interrupted() && !stopped) {
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                }
                if (stopped) {
                    break;
                }
                if (pendingWait != 0) {
                    continue;
                }
                if (pollTicks == 0) {
                    NetMessage message = new NetMessage();
                    message.flags = 4;
                    message.flags2 = 81;
                    NetMessage.Request request = new NetMessage.Request();
                    // Fills the request header with this device's identity, which is what the 0x52
                    // and 0x57 replies are matched against.
                    device.storeStamp(request.payload);
                    request.command = 81;
                    request.block = block;
                    // This writes pos into the same block object that is later returned as
                    // INFO_DETAIL.
                    request.block.index = (short) pos;
                    // The user's phone number from settings, padded with zeros or cut to 20 bytes.
                    request.phone = Arrays.copyOf(settingsStore.getUserPhoneNumber().getBytes(), 20);
                    message.buffer = request.toBytes();
                    message.subtype = 0x5b;
                    NetClient.getInstance().sendData(message.toBytes());
                }
                ++pollTicks;
                if (pollTicks > 40) {
                    pollTicks = 0;
                }
            }
        }
    };


    /**
     * Only records the orientation; the layout is not rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    /**
     * Reads the extras, derives the editable sections, fills the views and wires the listeners.
     * The entry extra must be present, because block is used without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_lockeye_setting_id);

        //node和kind用來連接
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        block = (NetMessage.IdInfo) getIntent().getSerializableExtra("INFO_DETAIL");
        infoType = getIntent().getByteExtra("INFO_TYPE", (byte) 1);
        pos = getIntent().getIntExtra("POS", 1);
        if (device == null)
            device = new DeviceRecord((short) 330);
        // A period with both years zero is replaced by a new Payload. Either way the snapshot is a
        // copy, so later picker edits do not change originalPeriod.
        originalEnable = block.enabled;
        if (block.period.year != 0 || block.period.limitYear != 0) {
            originalPeriod = block.period.copy();
        } else {
            block.period = new NetMessage.Payload();
            originalPeriod = block.period.copy();
        }
        nameEdit = findViewById(R.id.editName_user_lockeye_setting_id);
        passEdit = findViewById(R.id.editPass_user_lockeye_setting_id);
        periodLayout = findViewById(R.id.llayoutPeriod_user_lockeye_setting_id);
        periodToggle = findViewById(R.id.tbtnEnablePeriod_user_lockeye_setting_id);
        enableWeekLayout = findViewById(R.id.llayoutEnableWeek_user_lockeye_setting_id);
        weekToggle = findViewById(R.id.tbtnEnableWeek_user_lockeye_setting_id);
        weekLayout = findViewById(R.id.llayoutWeek_user_lockeye_setting_id);
        monText = findViewById(R.id.txtWeekMon_user_lockeye_setting_id);
        tueText = findViewById(R.id.txtWeekTus_user_lockeye_setting_id);
        wedText = findViewById(R.id.txtWeekWeb_user_lockeye_setting_id);
        thuText = findViewById(R.id.txtWeekThu_user_lockeye_setting_id);
        friText = findViewById(R.id.txtWeekFri_user_lockeye_setting_id);
        satText = findViewById(R.id.txtWeekSat_user_lockeye_setting_id);
        sunText = findViewById(R.id.txtWeekSun_user_lockeye_setting_id);
        startDateLayout = findViewById(R.id.llayoutStartDate_user_lockeye_setting_id);
        startDateText = findViewById(R.id.txtStartDate_user_lockeye_setting_id);
        startTimeLayout = findViewById(R.id.llayoutStartTime_user_lockeye_setting_id);
        startTimeText = findViewById(R.id.txtStartTime_user_lockeye_setting_id);
        endDateLayout = findViewById(R.id.llayoutEndDate_user_lockeye_setting_id);
        endDateText = findViewById(R.id.txtEndDate_user_lockeye_setting_id);
        endTimeLayout = findViewById(R.id.llayoutEndTime_user_lockeye_setting_id);
        endTimeText = findViewById(R.id.txtEndTime_user_lockeye_setting_id);
        ImageView iconView = findViewById(R.id.imgPass_user_lockeye_setting_id);
        ImageView backImg = findViewById(R.id.imgBack_user_lockeye_setting_id);
        LinearLayout passLayout = findViewById(R.id.llayoutPass_user_lockeye_setting_id);
        // Byte limits leave one spare byte in the 20-byte name field and two in the 12-byte
        // password field.
        nameEdit.setMaxByteLength(19);
        passEdit.setMaxByteLength(10);
        int iconResId = R.drawable.img_hgbox_card;
        // Types 1 and 2 show card and fingerprint icons with no password. Types 3 and 6 allow 4 to
        // 10 digits, 7 adds the period, 4 is exactly 4 digits with a period, and 5 and 8 are
        // exactly 4 digits. Other values disable both sections.
        switch (infoType) {
            case 1: {
                minPasswordLength = 0;
                maxPasswordLength = 0;
                iconResId = R.drawable.img_hgbox_card;
                iconView.setImageResource(iconResId);
                passwordEnabled = false;
                periodEnabled = false;
                break;
            }
            case 2: {
                minPasswordLength = 0;
                maxPasswordLength = 0;
                iconResId = R.drawable.img_hgbox_finger;
                iconView.setImageResource(iconResId);
                passwordEnabled = false;
                periodEnabled = false;
                break;
            }
            case 3: {
                minPasswordLength = 4;
                maxPasswordLength = 10;
                iconView.setImageResource(R.drawable.img_hgbox_lockpassword);
                passwordEnabled = true;
                periodEnabled = false;
                break;
            }
            case 4: {
                minPasswordLength = 4;
                maxPasswordLength = 4;
                iconView.setImageResource(R.drawable.img_hgbox_lockpassword);
                passwordEnabled = true;
                periodEnabled = true;
                break;
            }
            case 5:
            case 8:
                minPasswordLength = 4;
                maxPasswordLength = 4;
                iconView.setImageResource(R.drawable.img_hgbox_lockpassword);
                passwordEnabled = true;
                periodEnabled = false;
                break;
            case 6: {
                minPasswordLength = 4;
                maxPasswordLength = 10;
                iconView.setImageResource(R.drawable.img_hgbox_lockpassword);
                // These visibilities are overwritten by the flag-based step below, which hides the
                // period section for type 6.
                passLayout.setVisibility(View.VISIBLE);
                periodLayout.setVisibility(View.VISIBLE);
                passwordEnabled = true;
                periodEnabled = false;
                break;
            }

            case 7: {
                minPasswordLength = 4;
                maxPasswordLength = 10;
                iconView.setImageResource(R.drawable.img_hgbox_lockpassword);
                passwordEnabled = true;
                periodEnabled = true;
                break;
            }

            default:
                minPasswordLength = 0;
                maxPasswordLength = 0;
                passwordEnabled = false;
                periodEnabled = false;
                break;
        }
        // When deviceTypeCode is 330, the period is always off and a password remains only for types 3 and
        // 6. Code 329 and other values keep the table above. A missing DEVICE extra defaults to a
        // record built with 330.
        if (device.deviceTypeCode != 329) {
            if (device.deviceTypeCode == 330) {
                if (infoType != 3 && infoType != 6) {
                    passwordEnabled = false;
                }
                periodEnabled = false;
            }
        }
        // The flags decide visibility, after the device type code has had its say.
        if (passwordEnabled) {
            passLayout.setVisibility(View.VISIBLE);
        } else {
            passLayout.setVisibility(View.GONE);
        }
        if (periodEnabled) {
            periodLayout.setVisibility(View.VISIBLE);
        } else {
            periodLayout.setVisibility(View.GONE);
        }
        resumed = false;
        // The week toggle is set only when the entry is enabled and has days. Otherwise it stays
        // as the layout created it, while weekEnabled is false.
        weekdays = block.weekdays;
        if (block.enabled != 0 && weekdays != 0) {
            weekToggle.setChecked(true);
            weekEnabled = true;
        } else {
            weekEnabled = false;
        }


        // The default negative button is closeListener, so alerts raised before any other setup
        // finish with -77.
        dialogManager = new DialogManager(this);
        dialogManager.setNegativeListener(closeListener);
        foregroundReceiver = new Receive_Foreground(this);
        settingsStore = new SettingsStore(getApplicationContext());
        // Must run after the views and dialogManager are set, because it reads and updates all of
        // them.
        refreshFields();
        backImg.setOnClickListener(clickListener);
        periodToggle.setClickable(true);
        periodToggle.setOnClickListener(clickListener);
        weekToggle.setClickable(true);
        weekToggle.setOnClickListener(clickListener);
        weekLayout.setClickable(true);
        weekLayout.setOnClickListener(clickListener);
        startDateLayout.setClickable(true);
        startDateLayout.setOnClickListener(clickListener);
        startTimeLayout.setClickable(true);
        startTimeLayout.setOnClickListener(clickListener);
        endDateLayout.setClickable(true);
        endDateLayout.setOnClickListener(clickListener);
        endTimeLayout.setClickable(true);
        endTimeLayout.setOnClickListener(clickListener);
    }

    /**
     * Handles back, the two toggles, the weekday row and the four period rows. Each period edit
     * writes straight into block.period and then redraws.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.imgHome_user_lockeye_setting_id: {
                    setResult(-77);
                    finish();
                    break;
                }
                case R.id.imgBack_user_lockeye_setting_id: {
                    onBackPressed();
                    break;
                }
                // The toggle's new state goes directly into block.enabled. Switching it off also
                // clears the week toggle, weekEnabled and the mask.
                case R.id.tbtnEnablePeriod_user_lockeye_setting_id: {
                    if (periodToggle.isChecked()) {
                        block.enabled = 1;
                    } else {
                        block.enabled = 0;
                        weekToggle.setChecked(false);
                        weekEnabled = false;
                        weekdays = 0;
                    }
                    updatePeriod();
                    break;
                }
                // Opens the weekday picker with the current mask. Its result comes back to
                // onActivityResult under request 42.
                case R.id.llayoutWeek_user_lockeye_setting_id: {
                    intent = new Intent(ActivityUserLockEyeSettingID.this, ActivityUserLCBoxSchedule2SelectWeek.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("NODE", node);
                    intent.putExtra("WEEKDAY", weekdays);
                    startActivityForResult(intent, 42);
                    break;
                }
                // Switching weekly mode off clears the mask, so dates are used again.
                case R.id.tbtnEnableWeek_user_lockeye_setting_id: {
                    if (weekToggle.isChecked()) {
                        weekEnabled = true;
                    } else {
                        weekEnabled = false;
                        weekdays = 0;
                    }
                    updateWeek();
                    break;
                }
                // The picker works with 0-based months and the period stores 1-based months;
                // picking March gives monthOfYear 2, stored as 3.
                case R.id.llayoutStartDate_user_lockeye_setting_id: {
                    DatePickerDialog dialog = new DatePickerDialog(ActivityUserLockEyeSettingID.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            block.period.year = (short) year;
                            block.period.month = (byte) (monthOfYear + 1);
                            block.period.day = (byte) dayOfMonth;
                            updatePeriod();
                        }
                    }, block.period.year, block.period.month - 1, block.period.day);
                    dialog.show();
                    break;
                }
                // The start hour is kept in reserved1 and the minute in reserved2, in 24-hour
                // form.
                case R.id.llayoutStartTime_user_lockeye_setting_id: {
                    TimePickerDialog dialog = new TimePickerDialog(ActivityUserLockEyeSettingID.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                            block.period.reserved1 = (byte) hourOfDay;
                            block.period.reserved2 = (byte) minuteOfHour;
                            updatePeriod();
                        }
                    }, block.period.reserved1, block.period.reserved2, true);
                    dialog.show();
                    break;
                }
                // The end date uses the same 0-based to 1-based month conversion as the start
                // date.
                case R.id.llayoutEndDate_user_lockeye_setting_id: {
                    DatePickerDialog dialog = new DatePickerDialog(ActivityUserLockEyeSettingID.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            block.period.limitYear = (short) year;
                            block.period.limitMonth = (byte) (monthOfYear + 1);
                            block.period.limitDay = (byte) dayOfMonth;
                            updatePeriod();
                        }
                    }, block.period.limitYear, block.period.limitMonth - 1, block.period.limitDay);
                    dialog.show();
                    break;
                }
                // The end time is stored in limitHour and limitMinute, in 24-hour form.
                case R.id.llayoutEndTime_user_lockeye_setting_id: {
                    TimePickerDialog dialog = new TimePickerDialog(ActivityUserLockEyeSettingID.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                            block.period.limitHour = (byte) hourOfDay;
                            block.period.limitMinute = (byte) minuteOfHour;
                            updatePeriod();
                        }
                    }, block.period.limitHour, block.period.limitMinute, true);
                    dialog.show();
                    break;
                }
            }
        }
    };


    /**
     * Closes the settings store opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (settingsStore != null) {
            settingsStore.close();
        }
    }

    /**
     * Stops the poll thread without waiting for it, drops the connection for nonzero kinds, and
     * removes every dialog, so a pending reply is no longer handled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        dialogManager.dismissProgress();

        stopped = true;
        if (pollThread != null && pollThread.isAlive()) {
            pollThread.interrupt();
        }
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        dialogManager.dismissAlert();
    }

    /**
     * A resume after an earlier one with no child result in between finishes with -77. The first
     * resume registers the receiver and connects with recvListener when kind is nonzero.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Any status wait from before a pause is abandoned.
        awaitingConfirm = false;
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        foregroundReceiver.register();
        if (kind != 0) {
            // device.macAddress is passed as the single value in the number array given to connect.
            long[] num = {device.macAddress};
            NetClient.getInstance().connect(this.getApplicationContext(), node, kind, num, recvListener, null);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

}
