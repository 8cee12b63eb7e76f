/*
 * Shows and controls one smart plug: its name, icon, on/off switch, power draw, temperature and
 * which weekdays its schedule covers, and hands the edited device record back to the calling
 * screen. onCreate reads the device, session and mode from the intent, onResume sends a status
 * request and connects through the NetClient singleton, and onConnectComplete starts a background
 * thread that repeatedly sends a request built from device. Replies arrive in dataListener, which
 * checks that they name this device, merges them into device and savedDevice and calls
 * refreshView. Failures, timeouts and some reply codes end in an alert whose OK closes the screen
 * with result -77. onPause stops the poll thread, disconnects and stops any reconnect waiter.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;

import java.util.ArrayList;

public class ActivityUserSmartplugConfig extends Activity {
    /**
     * Last orientation reported to onConfigurationChanged; -1 until the first change arrives.
     */
    private int orientation = -1;
    TextView nameText;
    ImageView iconView;
    ToggleButton switchToggle, temperToggle;
    TextView wattText, temperText,
            weekMonText, weekTueText, weekWedText,
            weekThuText, weekFriText, weekSatText, weekSunText;

    private DialogManager progressDialog;
    private Receive_Foreground foregroundReceiver;
    private DeviceIconLoader iconHelper;

    /**
     * Session from the "NODE" extra, replaced by the one onConnectComplete receives; its timestamp
     * identifies the connection in sendNodeAddress, sendStatusRequest and the failure filters.
     */
    GuardedConnection.SessionData node;
    /**
     * Working record that the screen shows and edits; it is what goes back to the caller under
     * "DEVICE" and to child screens.
     */
    DeviceRecord device;
    /**
     * Baseline copy of the last state taken from the network or a child screen. Replies are
     * matched against its sequence, macAddress and kind, and onBackPressed compares name and count
     * with it to detect unsaved edits.
     */
    DeviceRecord savedDevice;
    /**
     * Last schedule record for deviceType 2 (scheduleV2) or 1 (scheduleV1); each time a status or
     * connect overwrites device, the matching one is loaded onto it again.
     */
    NetMessage.MixedRecord scheduleV2;
    NetMessage.BigRecord scheduleV1;

    /**
     * Connection mode from the "KIND" extra, then from onConnectComplete. 0 means no connection:
     * onResume does not connect, onPause does not disconnect and onBackPressed uses the default
     * behaviour; packets for any other mode are dropped.
     */
    private int kind;
    /**
     * Set when a 0x57 reply arrives; once set, onConnectComplete no longer starts the 15-second
     * timed spinner.
     */
    private boolean responded;
    /**
     * Written on the UI thread (0 in onResume, 1 in retryListener) and read by the poll thread,
     * hence volatile. 0 polls with a settings block of type 0x06, 1 sends an extended status of
     * type 0x0C.
     */
    private volatile int pollMode;
    /**
     * Set by retryListener; only then does a 0x1e reply close the screen with RESULT_OK.
     */
    private boolean confirmed;
    /**
     * Poll-loop tick counter: a request goes out only at 0, then the counter runs 1 to 25 and
     * wraps to 0 on the 26th tick. With a 65 ms sleep per tick that is one request about every 26
     * x 65 = 1690 ms or more.
     */
    private int pollCounter;
    /**
     * Checked by the poll loop before and after its sleep. It is set together with an interrupt
     * because the sleep swallows InterruptedException, which also clears the thread's interrupted
     * status.
     */
    private boolean stopPolling;
    /**
     * 2 when device.payload has tag "30", 1 otherwise, 0 with no device; it picks the schedule
     * record type, the schedule list and watt screens, and the weekday colouring.
     */
    private int deviceType;
    /**
     * Reconnect waiter started by onConnectFail. While it is non-null, the next failure is treated
     * as final; onConnectComplete clears it and onPause stops it.
     */
    private ConnectWaiter pendingConnect;
    /**
     * From the "FORCEMODE" extra; 2 makes onResume call the connect overload with the extra
     * argument 1.
     */
    private int forceMode;
    private Thread pollThread;
    /**
     * Set by the first onResume and cleared by onActivityResult. If onResume runs again while it
     * is still set, the screen closes with -77.
     */
    private boolean resumed;
    /**
     * Set by refreshView just before it moves the switch itself, so checkListener swallows that
     * one callback instead of sending a switch command back to the plug.
     */
    private boolean ignoreSwitchChange;

    /**
     * Every packet handled here needs buffer[1] equal to 0; buffer[2] then selects the reply kind.
     */
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String taskId, int packetLength, byte[] buffer) {
        }

        @Override
        public void onRecv(byte[] buffer, GuardedConnection.SessionData connectionData, int mode, int packetLength) {
            if (mode != kind)
                return;

            // Modes 1 and 3 need session data with the packet; mode 2 proceeds without it.
            if ((mode == 1) && (connectionData == null))
                return;
            else if ((mode == 3) && (connectionData == null))
                return;

            if (buffer[1] == 0) {
                if (buffer[2] == 0x57) {
                    responded = true;

                    NetMessage netMessage;
                    NetMessage.SettingsBlock dataBlock;

                    netMessage = new NetMessage(buffer);
                    dataBlock = new NetMessage.SettingsBlock();
                    dataBlock.fromBytes(netMessage.buffer);

                    // A reply must name this device by the sequence, macAddress and kind of
                    // savedDevice. It must also come from port 0x05, 0x08, 0x09 or 0x0130, or it
                    // is ignored.
                    if (dataBlock.header.sessionId != savedDevice.sequence
                            || dataBlock.header.timestamp != savedDevice.macAddress
                            || dataBlock.header.flags != savedDevice.kind)
                        return;

                    if (dataBlock.header.port == 0x05 || dataBlock.header.port == 0x08 || dataBlock.header.port == 0x09 || dataBlock.header.port == 0x0130)
                        ;
                    else
                        return;

                    // Only type 0x06, the type pollRunnable requests in mode 0, carries the
                    // schedule. It is parsed into the record that matches deviceType and loaded
                    // into both device and savedDevice, so the new schedule does not count as an
                    // unsaved edit.
                    if (dataBlock.type == 0x06) {
                        if (deviceType == 2) {
                            scheduleV2 = new NetMessage.MixedRecord();
                            scheduleV2.readFrom(dataBlock.payload, 0);
                            device.loadFromPacket(scheduleV2);
                            savedDevice.loadFromPacket(scheduleV2);
                        } else if (deviceType == 1) {
                            scheduleV1 = new NetMessage.BigRecord();
                            scheduleV1.readFrom(dataBlock.payload, 0);
                            device.loadMessage(scheduleV1);
                            savedDevice.loadMessage(scheduleV1);
                        }

                        refreshView();
                        progressDialog.dismissProgress();
                    }
                } else if (buffer[2] == 0x1e) {
                    // This reply closes the screen only after the user chose retry in the
                    // change-device alert; it then returns RESULT_OK with device.
                    if (confirmed) {
                        progressDialog.dismissProgress();

                        Intent result = new Intent();
                        result.putExtra("DEVICE", device);

                        setResult(RESULT_OK, result);
                        finish();
                    }
                } else if (buffer[2] == 0x1c || buffer[2] == 0x42) {
                    NetMessage netMessage;
                    NetMessage.ExtendedStatus extendedStatus;
                    DeviceRecord deviceBuffer;
                    boolean needUpdate;

                    netMessage = new NetMessage(buffer);
                    extendedStatus = new NetMessage.ExtendedStatus();
                    extendedStatus.fromBytes(netMessage.buffer);

                    if (extendedStatus.header.sessionId != savedDevice.sequence
                            || extendedStatus.header.timestamp != savedDevice.macAddress
                            || extendedStatus.header.flags != savedDevice.kind)
                        return;

                    if (extendedStatus.header.port == 0x05 || extendedStatus.header.port == 0x08 || extendedStatus.header.port == 0x09 || extendedStatus.header.port == 0x0130)
                        ;
                    else
                        return;

                    // The status is parsed into a scratch record first. device is overwritten only
                    // when matches(savedDevice) returns false or a shown value differs.
                    deviceBuffer = new DeviceRecord((short) 0);
                    deviceBuffer.loadFromExtendedStatus(extendedStatus);

                    needUpdate = false;

                    if (deviceBuffer.deviceTypeCode == 0x05 || deviceBuffer.deviceTypeCode == 0x09 || deviceBuffer.deviceTypeCode == 0x0130) {
                        if (deviceBuffer.matches(savedDevice)) {
                            if (deviceBuffer.extras.switchOn != device.extras.switchOn
                                    || deviceBuffer.extras.temperature != device.extras.temperature
                                    || deviceBuffer.extras.powerWatts != device.extras.powerWatts)
                                needUpdate = true;
                        } else
                            needUpdate = true;
                    } else if (deviceBuffer.deviceTypeCode == 0x08) {
                        // For deviceTypeCode 0x08 only switchOn is compared, matching refreshView, which
                        // shows N/A for watt and temperature there.
                        if (!deviceBuffer.matches(savedDevice))
                            needUpdate = true;
                        else if (deviceBuffer.extras.switchOn != device.extras.switchOn)
                            needUpdate = true;
                    }

                    // The last schedule record is loaded onto device again after the status, and
                    // savedDevice follows, so later comparisons and onBackPressed use the new
                    // state as their baseline.
                    if (needUpdate == true) {
                        device.loadFromExtendedStatus(extendedStatus);

                        if (deviceType == 2 && scheduleV2 != null)
                            device.loadFromPacket(scheduleV2);
                        else if (deviceType == 1 && scheduleV1 != null)
                            device.loadMessage(scheduleV1);

                        savedDevice = device.copy();
                    }

                    // The view is refreshed even when needUpdate stays false; it then redraws the
                    // same values.
                    refreshView();
                } else if (buffer[2] == 0x76) {
                    NetMessage netMessage;
                    NetMessage.FlagBlock flagBlock;

                    netMessage = new NetMessage(buffer);
                    flagBlock = new NetMessage.FlagBlock();
                    flagBlock.fromBytes(netMessage.buffer);

                    // Only flag 0 for this device's sequence and macAddress counts. It stops polling
                    // and shows the connect-fail text for code 4, whose OK closes with -77.
                    if (flagBlock.flag != 0)
                        return;

                    if (device.sequence != flagBlock.header.sessionId
                            || device.macAddress != flagBlock.header.timestamp)
                        return;

                    progressDialog.dismissProgress();

                    stopPolling = true;
                    if (pollThread != null && pollThread.isAlive()) {
                        pollThread.interrupt();
                    }

                    progressDialog.setNegativeListener(okListener);
                    progressDialog.setPositiveListener(null);
                    progressDialog.showAlert(true, getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                } else if (buffer[2] == 0x7e) {
                    // Handled only in mode 2, and only for minor 1 with an id equal to this
                    // session's timestamp; it then stops polling and shows the same connect-fail
                    // alert as the 0x76 reply.
                    if (kind != 2)
                        return;

                    NetMessage netMessage;
                    NetMessage.LargeRecord largeRecord;

                    netMessage = new NetMessage(buffer);
                    largeRecord = new NetMessage.LargeRecord();
                    largeRecord.fromBytes(netMessage.buffer);

                    if (largeRecord.minor != 1)
                        return;
                    if (largeRecord.id != node.timestamp)
                        return;

                    progressDialog.dismissProgress();

                    stopPolling = true;
                    if (pollThread != null && pollThread.isAlive()) {
                        pollThread.interrupt();
                    }

                    progressDialog.setNegativeListener(okListener);
                    progressDialog.setPositiveListener(null);
                    progressDialog.showAlert(true, getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
            }
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData sessionData, int mode) {
            if (sessionData == null)
                return;

            // Clearing the waiter here means a later failure starts a new reconnect instead of
            // being treated as a final one.
            pendingConnect = null;

            progressDialog.dismissProgress();

            node = sessionData;
            kind = mode;
            ArrayList<DeviceRecord> buffer = null;

            // The mode decides which list in the session holds device records: 1 uses lineItems, 3
            // frames and 2 history; any other mode leaves buffer null and skips the search.
            if (mode == 1)
                buffer = node.lineItems;
            else if (mode == 3)
                buffer = node.frames;
            else if (mode == 2)
                buffer = node.history;

            if (buffer != null) {
                for (DeviceRecord deviceRecord : buffer) {
                    // A record matches on sequence, macAddress and kind. It replaces device, the
                    // schedule record is loaded on top, and the copy becomes the new savedDevice.
                    if (deviceRecord.sequence == device.sequence
                            && deviceRecord.macAddress == device.macAddress
                            && deviceRecord.kind == device.kind) {
                        device.assign(deviceRecord);

                        if (deviceType == 2 && scheduleV2 != null)
                            device.loadFromPacket(scheduleV2);
                        else if (deviceType == 1 && scheduleV1 != null)
                            device.loadMessage(scheduleV1);

                        savedDevice = device.copy();
                        refreshView();
                        break;
                    }
                }
            }

            int serviceState = NetClient.getInstance().getServiceState();

            boolean showError = false;

            // A service state other than 2 or 3 shows the error-mode alert, whose OK closes the
            // screen with -77.
            if (serviceState != 2 && serviceState != 3) {
                showError = true;
            }

            if (showError) {

                stopPolling = true;
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                }

                progressDialog.setNegativeListener(okListener);
                progressDialog.setPositiveListener(null);
                progressDialog.showAlert(true, getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_errormode));
            } else {
                // In mode 2, a node not marked dirty first gets its address sent.
                if (kind == 2 && !node.dirty)
                    sendNodeAddress(node);

                // A running poll thread is stopped and waited for until it has exited, so only one
                // loop ever uses pollCounter and pollMode.
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                    stopPolling = true;

                    while (pollThread.isAlive())
                        ;
                }

                stopPolling = false;
                pollThread = null;
                pollThread = new Thread(pollRunnable);
                pollThread.start();

                // The timed spinner ends in timeoutListener after 15 s unless a 0x57 reply already
                // arrived.
                if (!responded) {
                    progressDialog.setTimeoutListener(timeoutListener);
                    progressDialog.showSpinnerTimed(15000L);
                }
            }
        }

        @Override
        public void onConnectFail(int errorCode, GuardedConnection.SessionData sessionData, int mode) {
            if (sessionData == null)
                return;

            // Failures for another session timestamp or another mode are ignored.
            if (sessionData.timestamp != node.timestamp || kind != mode)
                return;

            stopPolling = true;
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
            }

            // A failure while a waiter exists is final; for example error 3 becomes 10003, and the
            // alert shows the text for 3. A code already at 10000 or above is final as well.
            if (pendingConnect != null)
                errorCode += 10000;

            if (errorCode >= 10000) {
                progressDialog.dismissProgress();

                progressDialog.setNegativeListener(okListener);
                progressDialog.setPositiveListener(null);
                progressDialog.showAlert(true, getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), errorCode - 10000));
            } else {
                if (pendingConnect != null && pendingConnect.isRunning())
                    return;

                if (!progressDialog.isProgressShowing())
                    progressDialog.showSpinner();

                // The waiter reconnects for this one device only, identified by its macAddress.
                long[] idSet = new long[1];
                idSet[0] = device.macAddress;

                pendingConnect = new ConnectWaiter(ActivityUserSmartplugConfig.this, errorCode, node, kind,
                        idSet, dataListener, connectListener);
                pendingConnect.start();
            }
        }

        @Override
        public void onLargeDataFail(String taskId, int errorCode) {
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_smartplug_config:
                    onBackPressed();
                    break;

                case R.id.imgHome_user_smartplug_config:
                    // -77 is the result this screen also passes on when a child returns it, so it
                    // closes the whole chain of screens.
                    setResult(-77);
                    finish();
                    break;

                case R.id.imgSetup_user_smartplug_config:
                    // deviceTypeCode 0x08 devices cannot open settings, and the watt and temperature
                    // screens below are blocked the same way.
                    if (device.deviceTypeCode == 0x08) {
                        Toast toast = Toast.makeText(v.getContext(), "此裝置未開放此功能!", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent smartPlugSetting = new Intent(ActivityUserSmartplugConfig.this, ActivityUserSmartplugSetting.class);
                    smartPlugSetting.putExtra("DEVICE", device);
                    smartPlugSetting.putExtra("NODE", node);
                    smartPlugSetting.putExtra("KIND", kind);
                    // Request code 42 is shared by the settings, version, watt and temperature
                    // screens; onActivityResult treats it like 43.
                    startActivityForResult(smartPlugSetting, 42);
                    break;

                case R.id.txtVersion_user_smartplug_config:
                case R.id.imgVersion_user_smartplug_config:
                    Intent smartPlugVersion = new Intent(ActivityUserSmartplugConfig.this, ActivityUserDoorbellVersion.class);
                    smartPlugVersion.putExtra("DEVICE", device);
                    smartPlugVersion.putExtra("NODE", node);
                    smartPlugVersion.putExtra("KIND", kind);
                    startActivityForResult(smartPlugVersion, 42);
                    break;

                case R.id.imgSchedule_user_smartplug_config:
                    Intent smartPlugScheduleList;

                    // The schedule list depends on deviceType; with deviceType 0 the click does
                    // nothing.
                    if (deviceType == 2) {
                        smartPlugScheduleList = new Intent(ActivityUserSmartplugConfig.this, ActivityUserSmartplugSchedule2List.class);
                    } else if (deviceType == 1) {
                        smartPlugScheduleList = new Intent(ActivityUserSmartplugConfig.this, ActivityUserSmartplugScheduleList.class);
                    } else
                        return;

                    smartPlugScheduleList.putExtra("DEVICE", device);
                    smartPlugScheduleList.putExtra("NODE", node);
                    smartPlugScheduleList.putExtra("KIND", kind);
                    startActivityForResult(smartPlugScheduleList, 43);
                    break;

                case R.id.imgWatt_user_smartplug_config:
                    if (device.deviceTypeCode == 0x08) {
                        Toast.makeText(getApplicationContext(), getString(R.string.act_user_smartplug_config_status_lite), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent wattIntent = new Intent(ActivityUserSmartplugConfig.this, deviceType == 2 ? ActivityUserSmartplugPowerusedConfig2.class : ActivityUserSmartplugPowerusedConfig.class);
                    // These screens get the record under "DATA", but onActivityResult reads their
                    // answer under "DEVICE".
                    wattIntent.putExtra("DATA", device);
                    wattIntent.putExtra("NODE", node);
                    wattIntent.putExtra("KIND", kind);
                    startActivityForResult(wattIntent, 42);
                    break;

                case R.id.imgTemper_user_smartplug_config:
                    if (device.deviceTypeCode == 0x08) {
                        Toast.makeText(getApplicationContext(), getString(R.string.act_user_smartplug_config_status_lite), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent temperIntent = new Intent(ActivityUserSmartplugConfig.this, ActivityUserSmartplugTemperconfig.class);
                    temperIntent.putExtra("DATA", device);
                    temperIntent.putExtra("NODE", node);
                    temperIntent.putExtra("KIND", kind);
                    startActivityForResult(temperIntent, 42);
                    break;

                case R.id.txtName_user_smartplug_config:
                    showEditNameDialog();
                    break;
            }
        }
    };

    /**
     * Changes only the local name; nothing is sent here, and onBackPressed later sees the
     * difference from savedDevice and asks whether to send it.
     */
    private void showEditNameDialog() {
        final AlertDialog.Builder dialog;
        final EditTextByteLength textByteLength;

        dialog = new AlertDialog.Builder(ActivityUserSmartplugConfig.this, R.style.LittleDialogTheme);
        textByteLength = new EditTextByteLength(dialog.getContext());
        // The limit counts bytes, not characters, and is enforced by EditTextByteLength.
        textByteLength.setMaxByteLength(31);
        textByteLength.setText(device.name);
        textByteLength.setSingleLine(true);

        dialog.setTitle(getString(R.string.dialog_title_editName))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(textByteLength)
                .setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String newName = textByteLength.getText().toString().trim();

                        // After trimming, an empty name or one equal to the current name leaves
                        // device unchanged.
                        if (newName.equals("") || newName.equals(device.name))
                            return;

                        device.name = newName;
                        nameText.setText(newName);
                    }
                })
                .setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.togglebtnSwitch_user_smartplug_config:
                    // This callback comes from refreshView moving the switch, not from the user,
                    // so it only clears the flag.
                    if (ignoreSwitchChange) {
                        ignoreSwitchChange = false;
                        return;
                    }

                    if (switchToggle.isChecked())
                        device.extras.switchOn = true;
                    else
                        device.extras.switchOn = false;

                    // A user switch change is sent at once as an extended status of type 2 built
                    // from device, with flags2 0x1d and subtype 0x60, the same framing
                    // pollRunnable uses for type 0x0C.
                    NetMessage netMessage = new NetMessage();
                    netMessage.flags2 = 0x1d;

                    NetMessage.ExtendedStatus extendedStatus = new NetMessage.ExtendedStatus();
                    device.storeToExtendedStatus(extendedStatus);
                    extendedStatus.type = 2;

                    netMessage.buffer = extendedStatus.toBytes();
                    netMessage.subtype = 0x60;

                    NetClient.getInstance().sendData(netMessage.toBytes());
                    break;

                case R.id.togglebtnTemper_user_smartplug_config:
                    // Only showFahrenheit changes locally, and while it is set refreshView shows the
                    // temperature through toFahrenheit.
                    if (temperToggle.isChecked())
                        device.extras.showFahrenheit = true;
                    else
                        device.extras.showFahrenheit = false;

                    refreshView();
                    break;
            }
        }
    };

    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Closes with -77, the same result the home button uses.
            setResult(-77);
            finish();
        }
    };

    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            confirmed = true;
            pollMode = 1;

            // A dead or absent poll thread is restarted with pollCounter 0, so the first request
            // goes out on the first tick instead of after a full cycle.
            if (pollThread == null || !pollThread.isAlive()) {
                pollCounter = 0;
                stopPolling = false;
                pollThread = null;
                pollThread = new Thread(pollRunnable);
                pollThread.start();
            }

            progressDialog.setTimeoutListener(timeoutListener);
            progressDialog.showSpinnerTimed(15000L);
        }
    };

    DialogInterface.OnClickListener deviceCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Leaves without sending, still returning RESULT_OK and the current device.
            Intent result = new Intent();
            result.putExtra("DEVICE", device);

            setResult(RESULT_OK, result);
            finish();
        }
    };

    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            // After 15 s without a dismissing reply, polling stops and an alert offers only OK,
            // which closes with -77.
            stopPolling = true;
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
            }

            progressDialog.dismissProgress();
            progressDialog.setNegativeListener(okListener);
            progressDialog.setNeutralListener(null);
            progressDialog.setPositiveListener(null);
            progressDialog.showAlert(true, getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };

    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick sleeps 65 ms and sends a request only when pollCounter is 0; stopPolling
            // and the interrupt are the only ways out of the loop.
            while (true) {
                if (Thread.interrupted())
                    break;

                if (stopPolling)
                    break;

                try {
                    Thread.sleep(65L);
                } catch (InterruptedException e) {
                }

                // Checked again because an interrupt during the sleep is swallowed above, so
                // Thread.interrupted at the top would not see it.
                if (stopPolling)
                    break;

                if (pollCounter == 0) {
                    NetMessage netMessage;

                    switch (pollMode) {
                        case 0:
                            pollCounter++;

                            netMessage = new NetMessage();
                            netMessage.flags2 = 0x56;

                            NetMessage.SettingsBlock dataBlock = new NetMessage.SettingsBlock();
                            // Asks for block type 0x06, the type dataBlock.type must have in the
                            // 0x57 handler.
                            device.fillPacket(dataBlock, 0x06);

                            netMessage.buffer = dataBlock.toBytes();
                            netMessage.subtype = (byte) 0xfb;

                            NetClient.getInstance().sendData(netMessage.toBytes());
                            break;

                        case 1:
                            pollCounter++;

                            netMessage = new NetMessage();
                            netMessage.flags2 = 0x1d;

                            NetMessage.ExtendedStatus extendedStatus = new NetMessage.ExtendedStatus();
                            device.storeToExtendedStatus(extendedStatus);
                            extendedStatus.type = 0x0C;

                            netMessage.buffer = extendedStatus.toBytes();
                            netMessage.subtype = 0x60;

                            NetClient.getInstance().sendData(netMessage.toBytes());
                            break;
                    }
                } else {
                    pollCounter++;

                    // Wrapping at 26 makes the next iteration send again.
                    if (pollCounter > 25)
                        pollCounter = 0;
                }
            }
        }
    };

    private void sendNodeAddress(GuardedConnection.SessionData node) {
        // Sends the session timestamp as eight bytes, lowest byte first, for example 0x0102 gives
        // buffer[0] 0x02, buffer[1] 0x01 and zeros after; it goes out with mode 2 and the node's
        // own mode.
        if (node == null)
            return;

        NetMessage netMessage;
        long nodeTimestamp;

        netMessage = new NetMessage();
        netMessage.flags2 = 0x7a;
        netMessage.subtype = 8;
        nodeTimestamp = node.timestamp;

        // little-endian
        netMessage.buffer[0] = (byte) (nodeTimestamp & 0xFF);
        netMessage.buffer[1] = (byte) (nodeTimestamp >> 8 & 0xFF);
        netMessage.buffer[2] = (byte) (nodeTimestamp >> 16 & 0xFF);
        netMessage.buffer[3] = (byte) (nodeTimestamp >> 24 & 0xFF);
        netMessage.buffer[4] = (byte) (nodeTimestamp >> 32 & 0xFF);
        netMessage.buffer[5] = (byte) (nodeTimestamp >> 40 & 0xFF);
        netMessage.buffer[6] = (byte) (nodeTimestamp >> 48 & 0xFF);
        netMessage.buffer[7] = (byte) (nodeTimestamp >> 56 & 0xFF);

        NetClient.getInstance().sendData(netMessage.toBytes(), node, 2, node.mode);
    }

    private void sendStatusRequest() {
        // Without a connection there is no node to address.
        if (kind == 0)
            return;

        NetMessage netMessage;
        NetMessage.Header header;

        netMessage = new NetMessage();
        netMessage.flags2 = 0x1b;

        // The header carries only the session timestamp; the other fields are zero.
        header = new NetMessage.Header();
        header.sessionId = node.timestamp;
        header.timestamp = 0;
        header.port = 0;
        header.flags = 0;

        netMessage.buffer = header.toBytes();
        netMessage.subtype = 0x13;

        NetClient.getInstance().sendData(netMessage.toBytes(), node, kind);
    }

    private void refreshView() {
        // Names of 10 or more characters get 16sp, shorter ones 20sp.
        if (device.name.length() >= 10) {
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
        nameText.setText(device.name);

        // A count inside the built-in icon table picks that icon directly; otherwise the loader
        // tries the device's own picture, and icon 0 is used when it fails.
        if (device.count >= 0 && device.count < DeviceIconLoader.iconResIds.length) {
            iconView.setImageResource(DeviceIconLoader.iconResIds[device.count]);
        } else {
            boolean finishLoad = iconHelper.loadPicture(ActivityUserSmartplugConfig.this, iconView, device);

            if (!finishLoad)
                iconView.setImageResource(DeviceIconLoader.iconResIds[0]);
        }

        // The flag is set only when the state really changes, because setChecked notifies the
        // listener only on a change; a flag set without a callback would swallow the user's next
        // tap.
        if (switchToggle.isChecked() != device.extras.switchOn) {
            ignoreSwitchChange = true;
            switchToggle.setChecked(device.extras.switchOn);
        }

        // deviceTypeCode 0x08 has no watt or temperature reading, so both show N/A.
        if (device.deviceTypeCode == 0x08) {
            wattText.setText("N/A");
        } else {
            wattText.setText(Float.toString(device.extras.powerWatts) + " W ");
        }

        if (device.deviceTypeCode == 0x08) {
            temperText.setText("N/A");
        } else if (device.extras.showFahrenheit) {
            if (!temperToggle.isChecked())
                temperToggle.setChecked(true);

            temperText.setText(Float.toString(toFahrenheit(device.extras.temperature)));
        } else {
            if (temperToggle.isChecked())
                temperToggle.setChecked(false);

            temperText.setText(Float.toString(device.extras.temperature));
        }

        // deviceType 2 colours days from the weekday bit mask, deviceType 1 from the hourly table.
        if (deviceType == 2) {
            updateFunctionColors();
        } else if (deviceType == 1) {
            updateWeekColors();
        }
    }

    /**
     * scheduleHours holds 24 hourly slots per day for 7 days starting with Sunday, so it needs at
     * least 168 entries. A day lights up when any of its slots is above 0; for example, index 53
     * is day 2 (Tuesday), slot 5.
     */
    private void updateWeekColors() {
        // With no device or no hourly table, the day colours stay as they are.
        if (device == null)
            return;

        if (device.extras.scheduleHours == null)
            return;

        boolean[] enableFlags = new boolean[7];
        int i, k, group;

        // scheduleOn 0 greys out every day regardless of the slots.
        if (device.extras.scheduleOn == 0) {
            // Grey marks a day with no active slot; white marks an active one.
            int disableColor = 0xFF595656;

            weekSunText.setTextColor(disableColor);
            weekMonText.setTextColor(disableColor);
            weekTueText.setTextColor(disableColor);
            weekWedText.setTextColor(disableColor);
            weekThuText.setTextColor(disableColor);
            weekFriText.setTextColor(disableColor);
            weekSatText.setTextColor(disableColor);
            return;
        }

        for (i = 0; i < enableFlags.length; i++)
            enableFlags[i] = false;

        group = 0;

        // one day = 24 hourly slots
        for (i = 0; i < 7; i++) {
            // The first slot above 0 marks the day and ends the scan of that day; group always
            // equals i here.
            for (k = 0; k < 24; k++) {
                if (device.extras.scheduleHours[i * 24 + k] > 0) {
                    enableFlags[group] = true;
                    break;
                }
            }

            group++;
        }

        if (enableFlags[0])
            weekSunText.setTextColor(0xFFFFFFFF);
        else
            weekSunText.setTextColor(0xFF595656);

        if (enableFlags[1])
            weekMonText.setTextColor(0xFFFFFFFF);
        else
            weekMonText.setTextColor(0xFF595656);

        if (enableFlags[2])
            weekTueText.setTextColor(0xFFFFFFFF);
        else
            weekTueText.setTextColor(0xFF595656);

        if (enableFlags[3])
            weekWedText.setTextColor(0xFFFFFFFF);
        else
            weekWedText.setTextColor(0xFF595656);

        if (enableFlags[4])
            weekThuText.setTextColor(0xFFFFFFFF);
        else
            weekThuText.setTextColor(0xFF595656);

        if (enableFlags[5])
            weekFriText.setTextColor(0xFFFFFFFF);
        else
            weekFriText.setTextColor(0xFF595656);

        if (enableFlags[6])
            weekSatText.setTextColor(0xFFFFFFFF);
        else
            weekSatText.setTextColor(0xFF595656);
    }

    /**
     * Bits 0 to 6 of scheduleWeekdays map to Sunday through Saturday. For example, 0x41 lights Sunday and
     * Saturday.
     */
    private void updateFunctionColors() {
        if (device == null)
            return;

        // Each test masks one bit of scheduleWeekdays; a set bit gives white 0xFFFFFFFF, a clear
        // one grey 0xFF595656, the same colours updateWeekColors uses.
        if ((device.extras.scheduleWeekdays & 0x01) > 0)
            weekSunText.setTextColor(0xFFFFFFFF);
        else
            weekSunText.setTextColor(0xFF595656);

        if ((device.extras.scheduleWeekdays & 0x02) > 0)
            weekMonText.setTextColor(0xFFFFFFFF);
        else
            weekMonText.setTextColor(0xFF595656);

        if ((device.extras.scheduleWeekdays & 0x04) > 0)
            weekTueText.setTextColor(0xFFFFFFFF);
        else
            weekTueText.setTextColor(0xFF595656);

        if ((device.extras.scheduleWeekdays & 0x08) > 0)
            weekWedText.setTextColor(0xFFFFFFFF);
        else
            weekWedText.setTextColor(0xFF595656);

        if ((device.extras.scheduleWeekdays & 0x10) > 0)
            weekThuText.setTextColor(0xFFFFFFFF);
        else
            weekThuText.setTextColor(0xFF595656);

        if ((device.extras.scheduleWeekdays & 0x20) > 0)
            weekFriText.setTextColor(0xFFFFFFFF);
        else
            weekFriText.setTextColor(0xFF595656);

        if ((device.extras.scheduleWeekdays & 0x40) > 0)
            weekSatText.setTextColor(0xFFFFFFFF);
        else
            weekSatText.setTextColor(0xFF595656);
    }

    /**
     * For example 25 C gives 25 x 1.8 + 32 = 77 F.
     */
    float toFahrenheit(float celsius) {
        return celsius * 1.8f + 32f;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that closed with -77 closes this screen with -77 too.
        if (resultCode == -77) {
            setResult(-77);
            finish();
            return;
        }

        // Returning from a child resets the flag, so the onResume that follows reconnects instead
        // of closing the screen.
        resumed = false;

        if ((requestCode == 43 || requestCode == 42) && resultCode == RESULT_OK) {
            if (data != null) {
                DeviceRecord deviceBuffer;

                deviceBuffer = (DeviceRecord) data.getSerializableExtra("DEVICE");

                // The child's record becomes both device and savedDevice, then is written into the
                // schedule record so later status replies load the child's schedule back onto
                // device.
                if (deviceBuffer != null) {
                    device = deviceBuffer;
                    savedDevice = deviceBuffer.copy();

                    if (deviceType == 2) {
                        if (scheduleV2 == null)
                            scheduleV2 = new NetMessage.MixedRecord();

                        device.fillPacket(scheduleV2);
                    } else if (deviceType == 1) {
                        if (scheduleV1 == null)
                            scheduleV1 = new NetMessage.BigRecord();

                        device.fillPacket(scheduleV1);
                    }

                    refreshView();
                    // Starting at 1 delays the next poll request by 25 ticks, about 1.6 s.
                    pollCounter = 1;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With a connection, an unchanged name and count return RESULT_OK at once. Otherwise an
        // alert offers to send the change (retryListener) or to leave without sending
        // (deviceCancelListener).
        if (kind != 0 && device != null && savedDevice != null) {
            if (device.name.equals(savedDevice.name)
                    && device.count == savedDevice.count) {
                Intent result = new Intent();
                result.putExtra("DEVICE", device);

                setResult(RESULT_OK, result);
                finish();
                return;
            }

            progressDialog.setNegativeListener(retryListener);
            progressDialog.setPositiveListener(deviceCancelListener);
            progressDialog.showAlert(false, getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_changeDevice));
            return;
        }

        // Without a connection or records, back behaves as the platform default.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only records the orientation; the layout is not rebuilt here.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ImageView backImg;
        ImageView homeImg;
        ImageView setupImg;
        ImageView scheduleImg;
        ImageView wattImg;
        ImageView verisonImg;
        LinearLayout temperLayout;

        int level;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_smartplug_config);

        // All state comes from the intent: FORCEMODE and KIND default to 0, and NODE and DEVICE
        // may be absent.
        forceMode = getIntent().getIntExtra("FORCEMODE", 0);
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);

        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // savedDevice starts as a copy so that later edits to device show up as differences.
        savedDevice = device != null ? device.copy() : null;
        responded = false;
        confirmed = false;
        pollCounter = 0;
        resumed = false;

        progressDialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this, device);
        iconHelper = new DeviceIconLoader();

        // Records whose payload carries tag "30" use the weekday-bit schedule (type 2), all others
        // the hourly table (type 1).
        if (device != null) {
            if (NetMessage.hasTag(device.payload, "30"))
                deviceType = 2;
            else
                deviceType = 1;
        } else
            deviceType = 0;

        backImg = (ImageView) findViewById(R.id.imgBack_user_smartplug_config);
        homeImg = (ImageView) findViewById(R.id.imgHome_user_smartplug_config);
        setupImg = (ImageView) findViewById(R.id.imgSetup_user_smartplug_config);
        scheduleImg = (ImageView) findViewById(R.id.imgSchedule_user_smartplug_config);
        wattImg = (ImageView) findViewById(R.id.imgWatt_user_smartplug_config);
        verisonImg = (ImageView) findViewById(R.id.imgVersion_user_smartplug_config);
        temperLayout = (LinearLayout) findViewById(R.id.llayoutTemper_user_smartplug_config);
        iconView = (ImageView) findViewById(R.id.imgIcon_user_smartplug_config);
        nameText = (TextView) findViewById(R.id.txtName_user_smartplug_config);
        switchToggle = (ToggleButton) findViewById(R.id.togglebtnSwitch_user_smartplug_config);
        temperToggle = (ToggleButton) findViewById(R.id.togglebtnTemper_user_smartplug_config);
        wattText = (TextView) findViewById(R.id.txtWatt_user_smartplug_config);
        temperText = (TextView) findViewById(R.id.txtTemper_user_smartplug_config);
        weekMonText = (TextView) findViewById(R.id.txtWeekMon_user_smartplug_config);
        weekTueText = (TextView) findViewById(R.id.txtWeekTus_user_smartplug_config);
        weekWedText = (TextView) findViewById(R.id.txtWeekWeb_user_smartplug_config);
        weekThuText = (TextView) findViewById(R.id.txtWeekThu_user_smartplug_config);
        weekFriText = (TextView) findViewById(R.id.txtWeekFri_user_smartplug_config);
        weekSatText = (TextView) findViewById(R.id.txtWeekSat_user_smartplug_config);
        weekSunText = (TextView) findViewById(R.id.txtWeekSun_user_smartplug_config);

        // The temperature row is hidden in every case.
        temperLayout.setVisibility(View.GONE);

        // The level comes from a different field of the node for each mode; an active main screen
        // in the application raises it to 1.
        switch (kind) {
            case 1:
                level = node.kind;
                break;

            case 2:
                level = node.flags;
                break;

            case 3:
                level = node.level;
                break;

            default:
                level = 0;
                break;
        }

        ApplicationIOTNoGroup applicationIOTNoGroup = ApplicationIOTNoGroup.getInstance();

        if (applicationIOTNoGroup.mainActive)
            level = 1;

        // Below level 1 the settings button is hidden and the schedule button disabled; schedule
        // clicks are wired only at level 1.
        if (level != 1) {
            setupImg.setVisibility(View.INVISIBLE);
            scheduleImg.setEnabled(false);
        }

        // Without a connection a fixed name is shown and refreshView is not called.
        if (kind == 0) {
            nameText.setText("智慧開關1號");
        } else {
            refreshView();
        }

        backImg.setClickable(true);
        backImg.setOnClickListener(clickListener);

        homeImg.setClickable(true);
        homeImg.setOnClickListener(clickListener);

        setupImg.setClickable(true);
        setupImg.setOnClickListener(clickListener);

        if (level == 1) {
            scheduleImg.setClickable(true);
            scheduleImg.setOnClickListener(clickListener);
        }

        wattImg.setClickable(true);
        wattImg.setOnClickListener(clickListener);

        verisonImg.setClickable(true);
        verisonImg.setOnClickListener(clickListener);

        switchToggle.setOnCheckedChangeListener(checkListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the icon loader's cache and bitmap when the screen is destroyed.
        iconHelper.clearCache();
        iconHelper.releaseBitmap();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops polling, drops the connection, the receiver, any reconnect waiter and both
        // dialogs; onResume sets all of this up again.
        stopPolling = true;
        if (pollThread != null && pollThread.isAlive()) {
            pollThread.interrupt();
        }

        progressDialog.dismissProgress();
        if (kind != 0)
            NetClient.getInstance().disconnect();

        foregroundReceiver.unregister();
        iconHelper.clearCache();

        if (pendingConnect != null) {
            pendingConnect.stop();
            pendingConnect = null;
        }

        progressDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume starts in settings polling mode and clears a pending switch-echo flag.
        pollMode = 0;
        stopPolling = false;
        ignoreSwitchChange = false;

        // A second resume without onActivityResult in between closes the screen with -77.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }

        resumed = true;

        foregroundReceiver.register();

        if (kind != 0) {
            // The status request goes out first, then the connection is opened for this one
            // device's macAddress; onConnectComplete or onConnectFail then takes over.
            sendStatusRequest();

            long[] devNumArray = new long[1];
            devNumArray[0] = device.macAddress;

            if (forceMode == 2)
                NetClient.getInstance().connect(getApplicationContext(), node, kind, devNumArray, dataListener, connectListener, 1);
            else
                NetClient.getInstance().connect(getApplicationContext(), node, kind, devNumArray, dataListener, connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The notification id is device.macAddress cut to int, which keeps its low 32 bits; for
        // example, 0x100000005 gives 5. Without a device the id is 1.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (device != null)
            notificationManager.cancel((int) device.macAddress);
        else
            notificationManager.cancel(1);
    }
}
