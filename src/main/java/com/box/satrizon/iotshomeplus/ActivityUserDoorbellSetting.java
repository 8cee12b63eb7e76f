/*
 * Edits one doorbell device's settings: push, motion, link and name fields travel to the device
 * over the network, while notDisturb and videoStandTime are kept in a local SettingsStore record.
 * onCreate loads the device from the intent and copies it as a baseline, and onResume connects
 * through the NetClient singleton with recvListener and connectListener. A successful connect
 * refreshes the device from the session's lists, and incoming records keep the baseline current.
 * Back or setup compares the edits against the baseline and the dirty flag, then offers to save.
 * Saving with a send starts commandLoop on its own thread, which shares commandStep, retryCount
 * and stopRequested with the network callbacks until a reply, a failure or an 8-second timeout
 * ends it.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.database.CacheRecord;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;

public class ActivityUserDoorbellSetting extends Activity {
    /**
     * Port values for which an incoming 0x1C or 0x42 record may update originalDevice; onRecv
     * checks them with a linear scan, so port 10 matches the third entry.
     */
    public static final short[] SUPPORTED_CODES = {7, 301, 10, 26, 28, 327};
    private int lastOrientation = -1;
    private Receive_Foreground foregroundReceiver;
    /**
     * Session taken from the "NODE" extra and replaced by the session passed to onConnectComplete;
     * it is forwarded to the sub-activities and to ConnectWaiter.
     */
    GuardedConnection.SessionData node;
    /**
     * Connection mode from the "KIND" extra, defaulting to 0. With 0, onResume does not connect,
     * onPause does not disconnect, back and setup skip all change checks, and doorbellSettings is
     * a fresh CacheRecord rather than a stored one.
     */
    private int kind;
    private DeviceRecord device;
    /**
     * Baseline for change detection. It is copied in onCreate and on connect, and it is
     * overwritten by matching records that arrive in onRecv, so user edits in device are compared
     * against the latest device-side state.
     */
    private DeviceRecord originalDevice;
    /**
     * Holds notDisturb and videoStandTime, looked up in settingsStore by the device's sequence and
     * macAddress; the save listeners pass it back to settingsStore.
     */
    private CacheRecord doorbellSettings;
    private ToggleButton notifyToggle;
    private ToggleButton notDisturbToggle;
    private ToggleButton motionToggle;
    private ToggleButton linkToggle;
    private EditTextByteLength nameEdit;
    /**
     * videoStandTime as it was in onCreate; if the current value differs, back and setup set
     * dirty.
     */
    private int originalVideoStart;
    private Button videoTimeButton;
    private Button lockEyeButton;
    TextView resetText;
    ImageButton relayButton;
    private ConnectWaiter connectTask;
    private DialogManager messageDialog;
    private Thread commandThread;
    /**
     * Set by UI and network callbacks and read by commandLoop on each 60 ms tick; setting it stops
     * the loop even when the thread's interrupt status was cleared by the sleep.
     */
    private boolean stopRequested;
    /**
     * Step for commandLoop: 0 sends the ExtendedRecord packet, and 1 sends the ShortRecord2 packet
     * once a 0x1E reply arrives.
     */
    private int commandStep;
    /**
     * Tick counter for resending. A packet goes out when the counter is 0, and it wraps back to 0
     * after 40, so each step resends about every 41 ticks.
     */
    private int retryCount;
    private SettingsStore settingsStore;
    /**
     * Set true by the first onResume. A later onResume that still finds it true finishes with -77;
     * onActivityResult clears it, so coming back from a sub-activity reconnects instead.
     */
    private boolean wasResumed;
    /**
     * When true, the next onConnectComplete skips copying the session's record into device, so a
     * restore time or video time chosen just before a reconnect is not overwritten; that use
     * clears it.
     */
    private boolean refreshPending;
    /**
     * Marks changes to the locally stored settings (notDisturb, videoStandTime), which the device
     * comparison does not cover; back and setup clear it each time they show the save dialog.
     */
    private boolean dirty;
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData session, int mode, int flags) {
            // Packets for another connection mode are ignored before any byte is read.
            if(mode != kind) {
                return;
            }
            // Modes 1 and 3 need a session to accept a packet; mode 2 accepts one without a
            // session.
            if(mode == 1 && session == null) {
                return;
            }
            if(mode == 3 && session == null) {
                return;
            }
            // Byte 1 must be 0 and byte 2 picks the handler; any other command id returns
            // silently.
            byte versionNumber = data[1];
            if(versionNumber != 0) {
                return;
            }
            byte commandId = data[2];
            // The first reply to the step-0 packet. It moves commandLoop to step 1 and zeroes
            // retryCount, so the step-1 packet goes out on the next tick instead of waiting for
            // the resend interval.
            if(commandId == 0x1E) {
                commandStep = 1;
                retryCount = 0;
                return;
            } else if(commandId == (byte)0xB5) {
                messageDialog.dismissProgress();
                if(commandThread != null && commandThread.isAlive()) {
                    commandThread.interrupt();
                    stopRequested = true;
                    Intent intent = new Intent();
                    intent.putExtra("DEVICE", device);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                return;
            } else if(commandId == 0x1C || commandId == 0x42) {
                NetMessage message = new NetMessage(data);
                NetMessage.ExtendedRecord extendedRecord = new NetMessage.ExtendedRecord();
                extendedRecord.fromBytes(message.buffer);
                if(extendedRecord.header.sessionId != originalDevice.sequence
                        || extendedRecord.header.timestamp != originalDevice.macAddress
                        || extendedRecord.header.flags != originalDevice.kind) {
                    return;
                }
                byte isLock = 0;
                for(short code : SUPPORTED_CODES) {
                    if(extendedRecord.header.port == code) {
                        isLock = 1;
                        break;
                    }
                }
                // The record is decoded into a scratch DeviceRecord first. originalDevice is
                // reloaded only when that record no longer matches it by the port code, and
                // device, which holds the user's edits, is left untouched.
                if(isLock == 1) {
                    DeviceRecord device_record = new DeviceRecord((short) 0);
                    device_record.loadMessage2(extendedRecord);
                    if(!device_record.matchesByCode(originalDevice, extendedRecord.header.port)) {
                        originalDevice.loadMessage2(extendedRecord);
                    }
                }
                return;
            } else if(commandId == 0x7E) {
                if(kind != 2) {
                    return;
                }
                NetMessage message = new NetMessage(data);
                NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                largeRecord.fromBytes(message.buffer);
                if(largeRecord.minor != 1) {
                    return;
                }
                if(largeRecord.id != node.timestamp) {
                    return;
                }
                stopRequested = true;
                if(commandThread != null && commandThread.isAlive()) {
                    commandThread.interrupt();
                }
            } else if(commandId == 0x76) {
                NetMessage message = new NetMessage(data);
                NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                flagBlock.fromBytes(message.buffer);
                if(flagBlock.flag != 0) {
                    return;
                }
                if(device.sequence != flagBlock.header.sessionId) {
                    return;
                }
                if(device.macAddress != flagBlock.header.timestamp) {
                    return;
                }
                stopRequested = true;
                if(commandThread != null && commandThread.isAlive()) {
                    commandThread.interrupt();
                }
            } else {
                return;
            }
            // Reached only from the 0x7E and 0x76 branches. It shows connect-fail text 4, and its
            // only button closes the activity with -77.
            messageDialog.dismissProgress();
            messageDialog.setNegativeListener(ActivityUserDoorbellSetting.this.closeListener);
            messageDialog.setPositiveListener(null);
            messageDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
        }

        @Override
        public void onLargeDataRecv(String fileId, int totalRecords, byte[] data) {
        }
    };
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData session, int mode) {
            // A null session is ignored, leaving connectTask, the progress dialog and node
            // unchanged.
            if(session == null) {
                return;
            }
            // Clearing connectTask makes the next onConnectFail treat its error as fresh, so it
            // retries rather than reporting at once.
            connectTask = null;
            messageDialog.dismissProgress();
            node = session;
            kind = mode;
            // A do/while(false) used as a breakable block: every break skips only the device
            // refresh, and the service-state check below still runs.
            do {
                if(refreshPending) {
                    refreshPending = false;
                    break;
                }
                ArrayList<DeviceRecord> list;
                // The mode picks which session list holds device records: 1 uses lineItems, 3 uses
                // frames and 2 uses history. Any other mode, or a null list, skips the refresh.
                if(mode == 1) {
                    list = node.lineItems;
                } else if(mode == 3) {
                    list = node.frames;
                } else if(mode == 2) {
                    list = node.history;
                } else {
                    break;
                }
                if(list == null) {
                    break;
                }
                for(DeviceRecord device_record : list) {
                    if(device_record.sequence == device.sequence
                            && device_record.macAddress == device.macAddress
                            && device_record.kind == device.kind) {
                        // The first record with the same sequence, macAddress and kind becomes both
                        // the edited device and the new baseline for change detection.
                        device.assign(device_record);
                        originalDevice = device.copy();
                        updateViews();
                        break;
                    }
                }
            } while(false);
            // Only service states 2 and 3 keep the screen working. Any other state stops the
            // command loop and shows an error whose button closes the activity with -77.
            int serviceState = NetClient.getInstance().getServiceState();
            if(serviceState != 2 && serviceState != 3) {
                stopRequested = true;
                if(commandThread != null && commandThread.isAlive()) {
                    commandThread.interrupt();
                }
                messageDialog.dismissProgress();
                messageDialog.setNegativeListener(ActivityUserDoorbellSetting.this.closeListener);
                messageDialog.setPositiveListener(null);
                messageDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            } else {
                // In kind 2, a node not marked dirty is asked for data with sendNodeRequest right
                // after connecting.
                if(kind == 2 && !node.dirty) {
                    sendNodeRequest(node);
                }
            }
        }

        @Override
        public void onLargeDataFail(String fileId, int totalRecords) {
        }

        @Override
        public void onConnectFail(int errorCode, GuardedConnection.SessionData session, int mode) {
            // Failures for another session, another mode, or a session with a different timestamp
            // than node are ignored.
            if(session == null || session.timestamp != node.timestamp || kind != mode) {
                return;
            }
            stopRequested = true;
            if(commandThread != null && commandThread.isAlive()) {
                commandThread.interrupt();
            }
            // errors of 10000 and above are reported directly instead of retried
            int actualError = errorCode;
            // A non-null connectTask means one ConnectWaiter retry has already run, so the error
            // is raised past 10000 and reported. For example, error 5 with a waiter pending
            // becomes 10005, and the alert shows the text for 5. Without a waiter, 5 stays below
            // 10000 and a waiter is started.
            if(connectTask != null) {
                actualError += 10000;
            }
            if(actualError >= 10000) {
                messageDialog.dismissProgress();
                messageDialog.setNegativeListener(ActivityUserDoorbellSetting.this.closeListener);
                messageDialog.setPositiveListener(null);
                messageDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), actualError - 10000));
            } else {
                if(connectTask != null && connectTask.isRunning()) {
                    return;
                }
                if(!messageDialog.isProgressShowing()) {
                    messageDialog.showSpinner();
                }
                // Only this device's macAddress is passed as the timestamp list, the same as in
                // onResume.
                long[] timestamps = new long[] { device.macAddress };
                // The waiter gets the same listeners, so its success comes back through
                // onConnectComplete, which clears connectTask again.
                connectTask = new ConnectWaiter(ActivityUserDoorbellSetting.this, actualError, node, kind, timestamps,
                        recvListener, connectListener);
                connectTask.start();
            }
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
            // Back and home both leave the screen, but only back goes through the change check in
            // onBackPressed.
            case R.id.imgBack_user_doorbell_setting:
                onBackPressed();
                break;
            case R.id.imgHome_user_doorbell_setting:
                // -77 asks the calling activities to return to the home screen
                setResult(-77);
                finish();
                break;
            case R.id.imgSetup_user_doorbell_setting:
                // With kind 0 there is nothing to send, so setup behaves like back; otherwise it
                // runs the same check as onBackPressed but compares with matchesByCode.
                if(kind == 0)
                    onBackPressed();
                else {
                    if (device != null) {
                        // notDisturb is compared between the toggle and the stored value, and
                        // videoStandTime against its onCreate value; either difference marks
                        // dirty.
                        if (notDisturbToggle.isChecked() && doorbellSettings.notDisturb == 0)
                            dirty = true;
                        if (!notDisturbToggle.isChecked() && doorbellSettings.notDisturb != 0)
                            dirty = true;
                        if (doorbellSettings.videoStandTime != originalVideoStart)
                            dirty = true;
                        // Toggle states and the trimmed name are copied into device before
                        // comparing, so the comparison sees what is on screen.
                        device.auxiliaryInfo.pushOn = notifyToggle.isChecked() ? (byte) 1 : 0;
                        device.auxiliaryInfo.motionSensorOn = motionToggle.isChecked() ? (byte) 1 : 0;
                        device.auxiliaryInfo.linkOn = linkToggle.isChecked() ? (byte) 1 : 0;
                        device.auxiliaryInfo.switchName = nameEdit.getText().toString().trim();
                        if (device.matchesByCode(originalDevice, originalDevice.deviceTypeCode) == true) {
                            // Nothing changed: leave without a dialog. Only local settings
                            // changed: the negative button saves locally and exits, and the
                            // positive button exits without saving.
                            if (!dirty)
                                return;
                            else {
                                dirty = false;
                                messageDialog.setNegativeListener(saveAndExitListener);
                                messageDialog.setPositiveListener(exitListener);
                            }
                        } else {
                            // Device changed: the negative button saves and sends. The positive
                            // button saves local settings and exits when they are unchanged, or
                            // exits without saving when they also changed.
                            if (!dirty) {
                                messageDialog.setNegativeListener(saveAndRestartListener);
                                messageDialog.setPositiveListener(saveAndExitListener);
                            } else {
                                dirty = false;
                                messageDialog.setNegativeListener(saveAndRestartListener);
                                messageDialog.setPositiveListener(exitListener);
                            }
                        }
                        messageDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
                    }
                }
                break;
            case R.id.btnVideoTime_user_doorbell_setting:
                // Request 62 returns the chosen video start time in "VIDEOSTART"; onActivityResult
                // applies it without finishing.
                intent = new Intent(ActivityUserDoorbellSetting.this, ActivityUserDoorbellSettingVideoStart.class);
                intent.putExtra("DEVICE", device);
                intent.putExtra("NODE", node);
                intent.putExtra("KIND", kind);
                intent.putExtra("VIDEOSTART",doorbellSettings.videoStandTime);
                startActivityForResult(intent, 62);
                break;
            case R.id.btnLockEyeLink_user_doorbell_setting:
                // Request 63: a RESULT_OK answer with data is passed on as this activity's result,
                // and the activity finishes.
                intent = new Intent(ActivityUserDoorbellSetting.this, ActivityUserDoorbellSettingRelaySimList.class);
                intent.putExtra("DEVICE", device);
                intent.putExtra("NODE", node);
                intent.putExtra("KIND", kind);
                startActivityForResult(intent, 63);
                break;
            case R.id.btnRelaysec_user_doorbell_setting:
                ActivityUserDoorbellSetting.RestoreListDialog dialog_restore = new ActivityUserDoorbellSetting.RestoreListDialog(ActivityUserDoorbellSetting.this);
                dialog_restore.setListener(new ItemSelectListener() {
                    @Override
                    public void OnItemSelected(int type) {
                        switch (type)
                        {
                            case 1:
                                // Items 1 to 5 map to restore times 1, 3, 5, 10 and 0; other
                                // values leave the time unchanged.
                                device.auxiliaryInfo.switchRestoreTime = (byte)1;
                                break;
                            case 2:
                                device.auxiliaryInfo.switchRestoreTime = (byte)3;
                                break;
                            case 3:
                                device.auxiliaryInfo.switchRestoreTime = (byte)5;
                                break;
                            case 4:
                                device.auxiliaryInfo.switchRestoreTime = (byte)10;
                                break;
                            case 5:
                                device.auxiliaryInfo.switchRestoreTime = (byte)0;
                                break;
                        }
                        // Marks the edit so a reconnect does not overwrite it, then updates the
                        // reset text through refreshHandler.
                        refreshPending = true;
                        refreshHandler.sendEmptyMessage(0);
                    }
                });
                dialog_restore.show();
                break;
            case R.id.txtNetInfo_user_doorbell_setting:
                // Request 0 only matters when it returns -77; any other result returns from
                // onActivityResult without finishing.
                intent = new Intent(ActivityUserDoorbellSetting.this, ActivityUserDeviceNetInfo.class);
                intent.putExtra("DEVICE", device);
                intent.putExtra("NODE", node);
                intent.putExtra("KIND", kind);
                startActivityForResult(intent, 0);
                break;
            default:
                break;
            }
        }
    };
    /**
     * -77 asks the callers to return to the home screen, as the home button does.
     */
    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
    /**
     * Saves local settings, then restarts commandLoop from step 0 to send device. It shows a
     * spinner for 8000 ms, and timeoutListener shows an alert if no reply ends it first.
     */
    DialogInterface.OnClickListener saveAndRestartListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // notDisturb is written from the toggle only at save time; until then the toggle and
            // the stored value may differ.
            if(notDisturbToggle.isChecked())
                doorbellSettings.notDisturb = 1;
            else
                doorbellSettings.notDisturb = 0;

            // doorbellSettings is passed to settingsStore.containsDevice, and the return value is
            // not used.
            settingsStore.containsDevice(doorbellSettings);
            // Any running command thread is interrupted and waited for, so two loops never share
            // commandStep and retryCount.
            if(commandThread != null && commandThread.isAlive()) {
                commandThread.interrupt();
                stopRequested = true;
                while(commandThread.isAlive()) {
                }
            }
            commandThread = null;
            // State must be reset before the new thread starts; a stopRequested left true would
            // end the loop on its first check.
            stopRequested = false;
            retryCount = 0;
            commandStep = 0;
            commandThread = new Thread(commandLoop);
            commandThread.start();
            messageDialog.setTimeoutListener(timeoutListener);
            messageDialog.showSpinnerTimed(8000L);
        }
    };
    /**
     * Saves only the local settings (notDisturb and the stored videoStandTime) and sends nothing
     * to the device, so device edits are dropped.
     */
    DialogInterface.OnClickListener saveAndExitListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if(notDisturbToggle.isChecked())
                doorbellSettings.notDisturb = 1;
            else
                doorbellSettings.notDisturb = 0;

            settingsStore.containsDevice(doorbellSettings);

            setResult(RESULT_CANCELED);
            finish();
        }
    };
    /**
     * Leaves without saving anything, local or remote.
     */
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };
    /**
     * Runs if the 8000 ms spinner from saveAndRestartListener expires; the alert's only button
     * closes the activity with -77.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            messageDialog.dismissProgress();
            messageDialog.setNegativeListener(ActivityUserDoorbellSetting.this.closeListener);
            messageDialog.setNeutralListener(null);
            messageDialog.setPositiveListener(null);
            messageDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };
    Runnable commandLoop = new Runnable() {
        @Override
        public void run() {
            NetMessage message;
            // Loops until stopped by interrupt or stopRequested. For example, step 0 sends on tick
            // 0 and again about every 2.46 s (41 × 60 ms), so about four sends fit within the
            // 8-second spinner.
            while(!Thread.interrupted() && !stopRequested) {
                // An interrupt during sleep throws, and that clears the thread's interrupted
                // status, so the stopRequested check right after the sleep is what ends the loop
                // in that case.
                try { Thread.sleep(60L); } catch(InterruptedException e) { }
                if(stopRequested) {
                    break;
                }
                switch(commandStep) {
                case 0:
                    if(retryCount == 0) {
                        message = new NetMessage();
                        message.flags2 = 29;
                        NetMessage.ExtendedRecord extendedRecord = new NetMessage.ExtendedRecord();
                        // fillPacket copies device into the record, and kind is set to 242 after
                        // the copy, so it overrides whatever fillPacket wrote there.
                        device.fillPacket(extendedRecord);
                        extendedRecord.kind = 242;
                        message.buffer = extendedRecord.toBytes();
                        message.subtype = -80;
                        NetClient.getInstance().sendData(message.toBytes());
                    }
                    ++retryCount;
                    if(retryCount > 40) {
                        retryCount = 0;
                    }
                    break;
                case 1:
                    if(retryCount == 0) {
                        message = new NetMessage();
                        message.flags2 = -76;
                        NetMessage.ShortRecord2 shortRecord2 = new NetMessage.ShortRecord2();
                        // Step 1 sends the same device as a ShortRecord2, whose kind is set to 1
                        // after the fill.
                        device.fillPacket(shortRecord2);
                        shortRecord2.kind = 1;
                        message.buffer = shortRecord2.toBytes();
                        message.subtype = 54;
                        NetClient.getInstance().sendData(message.toBytes());
                    }
                    ++retryCount;
                    if(retryCount > 40) {
                        retryCount = 0;
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };
    /**
     * Runs on the main thread; message 0 refreshes the restore-time text after a restore option is
     * picked.
     */
    @SuppressLint("HandlerLeak")
    Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                updateResetText();
            }
        }
    };

    /**
     * Copies doorbellSettings and device into every control. It is called from onCreate and from
     * onConnectComplete after a matching record is found.
     */
    private void updateViews() {
        notDisturbToggle.setChecked(doorbellSettings.notDisturb > 0);

        // The defined times are 0, 5, 10, 15, 20, 25 and 30. Any other value, such as the 255 that
        // onActivityResult uses when the extra is missing, shows the videotime_255 text.
        switch(doorbellSettings.videoStandTime) {
            case 0:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_0));
                break;
            case 5:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_5));
                break;
            case 10:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_10));
                break;
            case 15:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_15));
                break;
            case 20:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_20));
                break;
            case 25:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_25));
                break;
            case 30:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_30));
                break;
            default:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_255));
        }

        notifyToggle.setChecked(device.auxiliaryInfo.pushOn > 0);
        motionToggle.setChecked(device.auxiliaryInfo.motionSensorOn > 0);
        linkToggle.setChecked(device.auxiliaryInfo.linkOn > 0);
        nameEdit.setText(device.auxiliaryInfo.switchName);

        // switchRestoreTime 0 shows the reset_0 text; other values show the number, for example 10 → "…
        // 10".
        if(device.auxiliaryInfo.switchRestoreTime == 0)
            resetText.setText(getString(R.string.act_user_overheaddoor2_setting_reset) + " " + getString(R.string.act_user_overheaddoor2_setting_reset_0));
        else
            resetText.setText(getString(R.string.act_user_overheaddoor2_setting_reset) + " " + Byte.toString(device.auxiliaryInfo.switchRestoreTime));
    }

    /**
     * Sends the session's timestamp as an 8-byte little-endian id to that session in mode 2. A
     * null session sends nothing.
     */
    private void sendNodeRequest(GuardedConnection.SessionData session) {
        if(session == null) {
            return;
        }
        NetMessage message = new NetMessage();
        message.flags2 = 122;
        message.subtype = 8;
        long nodeId = session.timestamp;
        // node id, little-endian
        message.buffer[0] = (byte)(nodeId & 0xFF);
        message.buffer[1] = (byte)((nodeId >> 8) & 0xFF);
        message.buffer[2] = (byte)((nodeId >> 16) & 0xFF);
        message.buffer[3] = (byte)((nodeId >> 24) & 0xFF);
        message.buffer[4] = (byte)((nodeId >> 32) & 0xFF);
        message.buffer[5] = (byte)((nodeId >> 40) & 0xFF);
        message.buffer[6] = (byte)((nodeId >> 48) & 0xFF);
        message.buffer[7] = (byte)((nodeId >> 56) & 0xFF);
        NetClient.getInstance().sendData(message.toBytes(), session, 2, session.mode);
    }

    /**
     * Same text rule as the end of updateViews: 0 shows the reset_0 text, and any other value
     * shows the number.
     */
    private void updateResetText() {
        if(device.auxiliaryInfo.switchRestoreTime == 0)
            resetText.setText(getString(R.string.act_user_overheaddoor2_setting_reset) + " " + getString(R.string.act_user_overheaddoor2_setting_reset_0));
        else
            resetText.setText(getString(R.string.act_user_overheaddoor2_setting_reset) + " " + Byte.toString(device.auxiliaryInfo.switchRestoreTime));
    }

    /**
     * Same mapping as in updateViews; it refreshes only the button after request 62 returns.
     */
    private void updateVideoTimeText() {
        switch(doorbellSettings.videoStandTime) {
            case 0:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_0));
                break;
            case 5:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_5));
                break;
            case 10:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_10));
                break;
            case 15:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_15));
                break;
            case 20:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_20));
                break;
            case 25:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_25));
                break;
            case 30:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_30));
                break;
            default:
                videoTimeButton.setText(getString(R.string.act_user_doorbell_setting_videotime_255));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -77 is passed up the chain and the activity finishes, so each activity in the stack
        // closes in turn.
        if(resultCode == -77) {
            setResult(-77);
        } else {
            // Android delivers this callback before onResume, so clearing wasResumed here lets the
            // coming onResume reconnect instead of finishing.
            wasResumed = false;
            if(requestCode == 62) {
                if(resultCode == RESULT_OK && data != null) {
                    doorbellSettings.videoStandTime = data.getIntExtra("VIDEOSTART", 255);
                    updateVideoTimeText();
                }
                // Keeps the connect that follows from reloading device over the edit; the activity
                // stays open.
                refreshPending = true;
                return;
            }
            else if(requestCode == 63)
            {
                if(resultCode == RESULT_OK && data != null)
                {
                    setResult(RESULT_OK, new Intent(data));
                }
                else
                    return;
            }
            else
                return;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // kind 0 leaves at once; otherwise device fields and local settings are checked before
        // leaving.
        if(kind == 0)
            super.onBackPressed();
        else {
            if (device != null) {
                // Set when any auxiliaryInfo field of device differs from originalDevice,
                // including the fields this screen does not edit.
                boolean madeAnyChanges = false;
                if (notDisturbToggle.isChecked() && doorbellSettings.notDisturb == 0)
                    dirty = true;
                if (!notDisturbToggle.isChecked() && doorbellSettings.notDisturb != 0)
                    dirty = true;
                if (doorbellSettings.videoStandTime != originalVideoStart)
                    dirty = true;
                device.auxiliaryInfo.pushOn = notifyToggle.isChecked() ? (byte) 1 : 0;
                device.auxiliaryInfo.motionSensorOn = motionToggle.isChecked() ? (byte) 1 : 0;
                device.auxiliaryInfo.linkOn = linkToggle.isChecked() ? (byte) 1 : 0;
                device.auxiliaryInfo.switchName = nameEdit.getText().toString().trim();
                if (device.auxiliaryInfo.heroName.equals(originalDevice.auxiliaryInfo.heroName) == false)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.guildName.equals(originalDevice.auxiliaryInfo.guildName) == false)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.pushOn != originalDevice.auxiliaryInfo.pushOn)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.motionSensorOn != originalDevice.auxiliaryInfo.motionSensorOn)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.raceByte != originalDevice.auxiliaryInfo.raceByte)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.genderByte != originalDevice.auxiliaryInfo.genderByte)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.switchName.equals(originalDevice.auxiliaryInfo.switchName) == false)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.powerShort != originalDevice.auxiliaryInfo.powerShort)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.switchRestoreTime != originalDevice.auxiliaryInfo.switchRestoreTime)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.linkOn != originalDevice.auxiliaryInfo.linkOn)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.hasLinkedDevice != originalDevice.auxiliaryInfo.hasLinkedDevice)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.linkedBoxId != originalDevice.auxiliaryInfo.linkedBoxId)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.linkedDeviceId != originalDevice.auxiliaryInfo.linkedDeviceId)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.linkedDeviceCode != originalDevice.auxiliaryInfo.linkedDeviceCode)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.linkedDeviceKind != originalDevice.auxiliaryInfo.linkedDeviceKind)
                    madeAnyChanges = true;
                if (device.auxiliaryInfo.auraByte != originalDevice.auxiliaryInfo.auraByte)
                    madeAnyChanges = true;
                // trophyBytes are compared index by index, up to the length of device's array.
                for (int i = 0; i < device.auxiliaryInfo.trophyBytes.length; i++)
                    if (device.auxiliaryInfo.trophyBytes[i] != originalDevice.auxiliaryInfo.trophyBytes[i])
                        madeAnyChanges = true;
                // Same dialog choices as the setup button, with one difference: no change at all
                // calls super.onBackPressed instead of staying.
                if (madeAnyChanges == false) {
                    if (!dirty)
                        super.onBackPressed();
                    else {
                        dirty = false;
                        messageDialog.setNegativeListener(saveAndExitListener);
                        messageDialog.setPositiveListener(exitListener);
                        messageDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
                    }
                } else {
                    if (!dirty) {
                        messageDialog.setNegativeListener(saveAndRestartListener);
                        messageDialog.setPositiveListener(saveAndExitListener);
                    } else {
                        dirty = false;
                        messageDialog.setNegativeListener(saveAndRestartListener);
                        messageDialog.setPositiveListener(exitListener);
                    }

                    messageDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new orientation is only recorded in lastOrientation; the layout is not rebuilt.
        int orientation = newConfig.orientation;
        if(lastOrientation != orientation) {
            lastOrientation = orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_doorbell_setting);
        AppLogger.logInfo("ActivityUserDoorBellSetting", "onCreate");
        messageDialog = new DialogManager(this);
        messageDialog.setNegativeListener(closeListener);
        foregroundReceiver = new Receive_Foreground(this);
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        // With kind 0 the intent's device is replaced by an empty record, so nothing that was
        // passed in is edited.
        if(kind == 0) {
            device = new DeviceRecord((short) 0);
        }
        // The baseline is copied before any view can change device.
        originalDevice = device.copy();
        wasResumed = false;
        ImageView homeImgBtn = (ImageView)findViewById(R.id.imgHome_user_doorbell_setting);
        ImageView backImgBtn = (ImageView)findViewById(R.id.imgBack_user_doorbell_setting);
        ImageView setupImgBtn = (ImageView)findViewById(R.id.imgSetup_user_doorbell_setting);
        notifyToggle = (ToggleButton)findViewById(R.id.togglebtnNotification_user_doorbell_setting);
        notDisturbToggle = (ToggleButton)findViewById(R.id.togglebtnNotDisturb_user_doorbell_setting);
        motionToggle = (ToggleButton)findViewById(R.id.togglebtnMontionSensor_user_doorbell_setting);
        linkToggle = (ToggleButton)findViewById(R.id.togglebtnSetLink_user_doorbell_setting);
        nameEdit = (EditTextByteLength)findViewById(R.id.editSensorName_user_doorbell_setting);
        videoTimeButton = (Button)findViewById(R.id.btnVideoTime_user_doorbell_setting);
        lockEyeButton = (Button)findViewById(R.id.btnLockEyeLink_user_doorbell_setting);
        resetText = (TextView)findViewById(R.id.txtReset_user_doorbell_setting);
        relayButton = (ImageButton)findViewById(R.id.btnRelaysec_user_doorbell_setting);
        RelativeLayout layoutMotionSensor = (RelativeLayout)findViewById(R.id.rlayoutMontionSensor_user_doorbell_setting);
        TextView netInfoLnk = (TextView)findViewById(R.id.txtNetInfo_user_doorbell_setting);
        TextView verText = (TextView)findViewById(R.id.txtVersion_user_doorbell_setting);
        // The name is limited to 31 bytes by EditTextByteLength.
        nameEdit.setMaxByteLength(31);
        // The version text is built from device.payload by NetworkUtils.bytesToString.
        verText.setText(getString(R.string.act_user_version_ver) + NetworkUtils.bytesToString(device.payload));
        // The motion sensor row is hidden and the setup button made invisible; motionToggle is
        // still filled from device and read back when leaving.
        layoutMotionSensor.setVisibility(View.GONE);
        setupImgBtn.setVisibility(View.INVISIBLE);
        settingsStore = new SettingsStore(getApplicationContext());
        // kind 0 gets an unsaved CacheRecord; otherwise the stored record for the baseline's
        // sequence and macAddress is fetched or created.
        doorbellSettings = kind == 0 ? new CacheRecord() : settingsStore.getOrCreateDevice(originalDevice.sequence, originalDevice.macAddress);
        dirty = false;
        // originalVideoStart is captured after doorbellSettings is loaded, so only later changes
        // count as dirty.
        originalVideoStart = doorbellSettings.videoStandTime;
        refreshPending = false;
        updateViews();
        backImgBtn.setClickable(true);
        backImgBtn.setOnClickListener(clickListener);
        homeImgBtn.setClickable(true);
        homeImgBtn.setOnClickListener(clickListener);
        videoTimeButton.setOnClickListener(clickListener);
        lockEyeButton.setOnClickListener(clickListener);
        relayButton.setClickable(true);
        relayButton.setOnClickListener(clickListener);
        netInfoLnk.setClickable(true);
        netInfoLnk.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        // Closes the SettingsStore opened in onCreate.
        super.onDestroy();
        if(settingsStore != null) {
            settingsStore.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        messageDialog.dismissProgress();
        // Stops commandLoop, drops the connection for kind other than 0, and cancels any
        // ConnectWaiter. A save still in progress is therefore abandoned when the screen pauses.
        stopRequested = true;
        if(commandThread != null && commandThread.isAlive()) {
            commandThread.interrupt();
        }
        if(kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        if(connectTask != null) {
            connectTask.stop();
            connectTask = null;
        }
        // Open alerts are dismissed too, so a pending save question is lost and must be raised
        // again with back or setup.
        messageDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so a loop started after resuming is not stopped by the flag left over from
        // onPause.
        stopRequested = false;
        // A resume that does not follow onCreate or a sub-activity result (for example, returning
        // from the background) closes the screen with -77.
        if(wasResumed) {
            setResult(-77);
            finish();
        } else {
            wasResumed = true;
            foregroundReceiver.register();
            if(kind != 0) {
                // Only this device's macAddress is passed as the timestamp list; onConnectFail
                // builds the same list for ConnectWaiter.
                long[] timestamps = new long[] { device.macAddress };
                NetClient.getInstance().connect(getApplicationContext(), node, kind, timestamps, recvListener,
                        connectListener);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Receives the restore option picked: 1 to 5, mapped to switchRestoreTime 1, 3, 5, 10 and 0.
     */
    public interface ItemSelectListener {
        public void OnItemSelected(int type);
    }
    /**
     * Popup list of restore options anchored under relayButton. Item 00 only closes the popup, and
     * items 02 to 06 report options 1 to 5 to the listener before closing.
     */
    public class RestoreListDialog extends Dialog
    {
        private Context context;
        private LinearLayout item00Layout;
        private LinearLayout item02Layout;
        private LinearLayout item03Layout;
        private LinearLayout item04Layout;
        private LinearLayout item05Layout;
        private LinearLayout item06Layout;
        private ItemSelectListener listener;

        @SuppressLint({"RtlHardcoded", "InflateParams"})
        public RestoreListDialog(Context context) {
            super(context, R.style.dialogRestore);
            this.context = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            // With LEFT | TOP gravity, x and y are offsets from the window's top-left corner.
            window.setGravity(Gravity.LEFT | Gravity.TOP);
            // place the dialog below the relay button, relative to the root layout
            int right = relayButton.getLeft();
            int top = relayButton.getBottom();
            // The button's left and bottom are summed with each ancestor's left and top until the
            // next parent is the root layout, whose own offset is not added. For example, a button
            // with left 300 and bottom 80 inside a parent at (0, 500) gives x = 300 and y = 580.
            View root = (View) relayButton.getParent();
            while (root != null)
            {
                right += root.getLeft();
                top += root.getTop();
                root = (View) root.getParent();
                if(root.getId() == R.id.llayoutRoot_user_doorbell_setting)
                    break;
            }
            wl.x = right;
            wl.y = top;
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View dialogLayout = inflater.inflate(R.layout.dialog_restore_list, null, false);
            this.setContentView(dialogLayout);
            this.item00Layout = (LinearLayout) findViewById(R.id.llayout00_dialog_restore_list);
            this.item02Layout = (LinearLayout) findViewById(R.id.llayout02_dialog_restore_list);
            this.item03Layout = (LinearLayout) findViewById(R.id.llayout03_dialog_restore_list);
            this.item04Layout = (LinearLayout) findViewById(R.id.llayout04_dialog_restore_list);
            this.item05Layout = (LinearLayout) findViewById(R.id.llayout05_dialog_restore_list);
            this.item06Layout = (LinearLayout) findViewById(R.id.llayout06_dialog_restore_list);
            this.item00Layout.setClickable(true);
            this.item02Layout.setClickable(true);
            this.item03Layout.setClickable(true);
            this.item04Layout.setClickable(true);
            this.item05Layout.setClickable(true);
            this.item06Layout.setClickable(true);

            // Item 00 closes the popup without calling the listener, so the restore time is
            // unchanged.
            this.item00Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            this.item02Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.OnItemSelected(1);
                    dismiss();
                }
            });
            this.item03Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.OnItemSelected(2);
                    dismiss();
                }
            });
            this.item04Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.OnItemSelected(3);
                    dismiss();
                }
            });
            this.item05Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.OnItemSelected(4);
                    dismiss();
                }
            });
            this.item06Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.OnItemSelected(5);
                    dismiss();
                }
            });
        }

        /**
         * Without a listener, picking an item only closes the popup.
         */
        public void setListener(ItemSelectListener l) {
            this.listener = l;
        }
    }
}
