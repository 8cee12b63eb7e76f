/*
 * Shows and edits the settings of one lock device that arrives in the intent as DEVICE, together
 * with a NODE session and a connection KIND. On each resume it connects through NetClient for that
 * device's macAddress. The connect listener then reloads the record from the session's list, and
 * the receive listener filters incoming packets by their third byte. On back, the toggle and
 * spinner values are written into device and compared with deviceBackup. If they differ, a
 * confirmation sends the mode setting and starts a poll thread that asks for reports until a reply
 * with code 30 returns the device as the result. Sub-screens are opened with request codes 62 to
 * 65, their results are merged back, and a -77 result from any of them finishes this screen with
 * -77 too.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Keeps two records of one device: device is the copy the user edits, and deviceBackup follows
 * what the device reports. onBackPressed compares the two to find unsaved edits.
 */
public class ActivityUserLockEyeSetting extends Activity {
    /**
     * Status packets are processed only when their preamble port is one of these type codes.
     * onCreate uses 330 as the type of the record built when KIND is 0, and 328, 329, 330 and 339
     * also pick which rows the layout shows.
     */
    public static final short[] allowedCodes = {328, 339, 329, 330, 331};
    /**
     * Edited record, changed by the widgets on back, by the mode spinner and by sub-screen
     * results. It is sent out in results and intents.
     */
    private DeviceRecord device;
    /**
     * Snapshot taken in onCreate and again whenever a connect finds the device in the session
     * list. Status packets update it, so it holds the last reported state.
     */
    private DeviceRecord deviceBackup;
    /**
     * Session from the NODE extra, replaced by each successful connect. Its timestamp filters
     * large-record packets and connect failures.
     */
    GuardedConnection.SessionData node;
    private SettingsStore secretStore;
    private Receive_Foreground foregroundReceiver;
    private ConnectWaiter retryTask;
    /**
     * Connection kind from the KIND extra. With 0 there is no connection: onResume skips connect,
     * sendDeviceSetting does nothing and back leaves at once. Packets that arrive for any other
     * kind are dropped.
     */
    private int kind;
    private DialogHelper loadingDialog;
    private int orientation = -1;
    ToggleButton alertToggle;
    TextView sensor1Text;
    TextView sensor2Text;
    TextView sensor3Text;
    TextView relay1Text;
    TextView relay2Text;
    TextView relay3Text;
    TextView relay4Text;
    TextView relay5Text;
    Spinner modeSpinner;
    Spinner lockerTypeSpinner;
    /**
     * Set after returning from sub-screens 62, 64 or 65 so that the next onConnectComplete keeps
     * the local edits instead of overwriting device from the session list. That call clears it
     * again.
     */
    private boolean skipRefresh;
    private Thread pollThread;
    /**
     * Written on the UI thread and read by the poll thread, hence volatile. Setting it ends the
     * poll loop at its next check.
     */
    private volatile boolean pollStopped;
    /**
     * Counts 60 ms poll ticks from 0 to 40. A report request goes out only on tick 0.
     */
    private int pollTick;
    /**
     * The poll tick only advances while this is zero. It is reset to zero each time a poll thread
     * is started.
     */
    private int pollWait;
    /**
     * onResume sets this after the first resume, and onActivityResult clears it. A resume that was
     * not preceded by a sub-screen result therefore finishes the screen with -77.
     */
    private boolean finishOnResume;
    /**
     * Marks a spinner change made by refreshViews, so that modeListener ignores the one selection
     * callback it causes and does not treat it as a user choice.
     */
    private boolean suppressSelect;
    /**
     * Handles packets for the current kind. When the second byte is 0, the third byte picks the
     * path: 30 ends the mode-setting flow, 28 and 66 carry status, and 126 and 118 are failure
     * notices that lead to an error alert.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String name, int code, byte[] data) {
        }

        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData session, int recvKind, int extra) {
            if (recvKind != kind) {
                return;
            }

            // For kinds 1 and 3 the packet must come with a session, otherwise it is ignored.
            if (recvKind == 1 && session == null) {
                return;
            }

            if (recvKind == 3 && session == null) {
                return;
            }

            // A nonzero second byte drops the packet, because none of the branches below run for
            // it.
            if (data[1] != 0) {
            } else if (data[2] == 30) {
                loadingDialog.dismissProgress();
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                    pollStopped = true;
                    Intent result = new Intent();
                    result.putExtra("DEVICE", device);
                    setResult(RESULT_OK, result);
                    finish();
                }
            } else if (data[2] != 28 && data[2] != 66) {
                // Code 126 counts only for kind 2. It is parsed as a LargeRecord that must have
                // minor 1 and an id equal to the current session's timestamp.
                if (data[2] == 126) {
                    if (kind != 2) {
                        return;
                    }

                    NetMessage message = new NetMessage(data);
                    NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                    record.fromBytes(message.buffer);
                    if (record.minor != 1) {
                        return;
                    }

                    if (record.id != node.timestamp) {
                        return;
                    }

                    pollStopped = true;
                    if (pollThread != null && pollThread.isAlive()) {
                        pollThread.interrupt();
                    }
                } else {
                    // Code 118 is parsed as a FlagBlock, and only a block with flag 0 is taken as
                    // a failure for this device.
                    if (data[2] != 118) {
                        return;
                    }

                    NetMessage message = new NetMessage(data);
                    NetMessage.FlagBlock block = new NetMessage.FlagBlock();
                    block.fromBytes(message.buffer);
                    if (block.flag != 0) {
                        return;
                    }

                    // The packet's header must match this device's sequence and macAddress; otherwise
                    // it belongs to another device.
                    if (device.sequence != block.header.sessionId || device.macAddress != block.header.timestamp) {
                        return;
                    }

                    pollStopped = true;
                    if (pollThread != null && pollThread.isAlive()) {
                        pollThread.interrupt();
                    }
                }

                // Both failure paths end here. Polling has already stopped, and the alert text
                // comes from ConnectFailText code 4. Its negative button finishes with -77.
                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(cancelListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
            } else {
                // Codes 28 and 66 carry a full status block. It is applied only to deviceBackup,
                // never to device.
                NetMessage message = new NetMessage(data);
                NetMessage.FullStatus status = new NetMessage.FullStatus();

                status.fromBytes(message.buffer);
                // Status is accepted only for the device this screen was opened with, matched on
                // sequence, macAddress and kind of the backup copy.
                if (status.preamble.sessionId != deviceBackup.sequence || status.preamble.timestamp != deviceBackup.macAddress || status.preamble.flags != deviceBackup.kind) {
                    return;
                }

                // When the loop ends, unknownCode is true only if the port matched none of
                // allowedCodes. Port 329 matches at index 2 and breaks with false. Port 100 misses
                // all five and leaves true.
                boolean unknownCode = false;

                byte index;
                for (index = 0; index < allowedCodes.length; ++index) {
                    unknownCode = false;
                    if (status.preamble.port != allowedCodes[index]) {
                        unknownCode = true;
                    } else {
                        unknownCode = false;
                        break;
                    }
                }

                if (unknownCode) {
                    return;
                }

                // The status is first decoded into a fresh record. deviceBackup is overwritten
                // only when that record does not match it by the port's type code, so the user's
                // edits in device are left alone, while a later back press compares them against
                // the newer state.
                DeviceRecord received = new DeviceRecord((short) 0);
                received.readFrom(status);

                if (!received.matchesByCode(deviceBackup, status.preamble.port)) {
                    deviceBackup.readFrom(status);
                }
            }
        }
    };
    /**
     * Called by NetClient and by the retry task when a connection attempt ends. A successful
     * result stores the session and kind, reloads the device and checks the service state before
     * enabling the mode spinner.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData session, int connectKind) {
            // A null session is ignored, so the progress dialog and any running retry stay as they
            // are.
            if (session == null) {
                return;
            }

            // The retry task has done its work. Clearing it means the next failure starts a new
            // retry instead of going straight to the alert.
            retryTask = null;
            loadingDialog.dismissProgress();
            node = session;
            kind = connectKind;

            // Unless the screen is returning from a sub-screen, the device is looked up in the
            // session list for this kind (1 lineItems, 3 frames, 2 history) by sequence,
            // macAddress and kind. If no entry matches, device and deviceBackup keep their old
            // values, and the views are refreshed either way.
            if (!skipRefresh) {
                Object deviceList;
                if (connectKind == 1) {
                    deviceList = node.lineItems;
                } else if (connectKind == 3) {
                    deviceList = node.frames;
                } else if (connectKind == 2) {
                    deviceList = node.history;
                } else {
                    deviceList = null;
                }

                if (deviceList != null) {
                    Iterator iterator = ((ArrayList) deviceList).iterator();

                    while (iterator.hasNext()) {
                        DeviceRecord candidate = (DeviceRecord) iterator.next();
                        if (candidate.sequence == device.sequence && candidate.macAddress == device.macAddress && candidate.kind == device.kind) {
                            device.assign(candidate);
                            deviceBackup = device.copy();
                            break;
                        }
                    }
                }

                refreshViews();
            } else {
                skipRefresh = false;
            }

            int serviceState = NetClient.getInstance().getServiceState();
            // Only service states 2 and 3 allow settings. In those states kind 2 sends the
            // session's node id when the session is not dirty, and the mode spinner listener is
            // attached here, so spinner changes made before a connect are not handled.
            if (serviceState == 2 || serviceState == 3) {
                if (kind == 2 && !node.dirty) {
                    sendNodeId(node);
                }

                modeSpinner.setOnItemSelectedListener(modeListener);
            } else {
                // Any other service state stops polling and shows an error-mode alert whose
                // negative button finishes with -77.
                pollStopped = true;
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                }

                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(cancelListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            }
        }

        @Override
        public void onConnectFail(int errorCode, GuardedConnection.SessionData session, int failKind) {
            if (session != null && session.timestamp == node.timestamp) {
                if (kind == failKind) {
                    pollStopped = true;
                    if (pollThread != null && pollThread.isAlive()) {
                        pollThread.interrupt();
                    }

                    // A failure while a retry task exists is final. Adding 10000 sends it to the
                    // alert branch with the original code: error 3 becomes 10003 and shows the
                    // text for 3. A code of 10000 or more on first failure also goes straight to
                    // the alert.
                    if (retryTask != null) {
                        errorCode += 10000;
                    }

                    if (errorCode >= 10000) {
                        loadingDialog.dismissProgress();
                        loadingDialog.setNegativeListener(cancelListener);
                        loadingDialog.setPositiveListener(null);
                        loadingDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), errorCode - 10000));
                    } else {
                        if (retryTask != null && retryTask.isRunning()) {
                            return;
                        }

                        // On a first failure a spinner is kept up while a ConnectWaiter retries.
                        // It is given the error code, the session, the kind, the same macAddress
                        // list as onResume and both listeners.
                        if (!loadingDialog.isProgressShowing()) {
                            loadingDialog.showSpinner();
                        }

                        long[] deviceIds = {device.macAddress};
                        retryTask = new ConnectWaiter(ActivityUserLockEyeSetting.this, errorCode, node, kind, deviceIds, recvListener, connectListener);
                        retryTask.start();
                    }
                }
            }
        }

        @Override
        public void onLargeDataFail(String name, int code) {
        }
    };
    /**
     * Each row opens a sub-screen with DEVICE, NODE and KIND extras. Sensor and relay rows use
     * request 62 and add DEVICE_NO 1 to 5. Camera uses 63, ID 64 and guard 65. The reminder rows
     * use 0 with FUNC_OPT 0 or 1, and the IoT program and net-info rows break to the shared tail.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = null;
            switch (view.getId()) {
                case R.id.imgBack_user_lockeye_setting:
                    ActivityUserLockEyeSetting.this.onBackPressed();
                    return;
                // -77 is the result that onActivityResult passes up unchanged, so the whole chain
                // of screens that use it closes.
                case R.id.imgHome_user_lockeye_setting:
                    setResult(-77);
                    finish();
                    return;
                case R.id.llayoutAddCamera_user_lockeye_setting:
                    String ssid = NetworkUtils.getWifiSsid(getApplicationContext());
                    // Because && binds tighter than ||, the camera screen opens when kind is 1 and
                    // the Wi-Fi SSID starts with "SK-", or whenever nearbyEnabled is set
                    // regardless of kind. Otherwise a toast explains the limit.
                    if (kind == 1 && ssid.startsWith("SK-") || ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                        intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserHomeGuardBoxSettingCamera.class);
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("NODE", node);
                        intent.putExtra("KIND", kind);
                        startActivityForResult(intent, 63);
                        return;
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
                    return;
                case R.id.llayoutGuard_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeGuardMenu.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    startActivityForResult(intent, 65);
                    return;
                case R.id.llayoutID_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeSettingIDMenu1.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    startActivityForResult(intent, 64);
                    return;
                case R.id.llayoutIOTProgram_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserIotProgram2List.class);
                    // The IoT program and net-info screens share the tail below, which adds the
                    // three common extras and uses request code 0.
                    break;
                case R.id.llayoutNetInfo_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserDeviceNetInfo.class);
                    break;
                case R.id.llayoutPair_user_lockeye_setting:
                    if (device == null) {
                        return;
                    }

                    // Pairing sends setting address 7 with value 1, then shows a message alert. If
                    // showAlert returns true, uiHandler message 1 closes it after 3000 ms.
                    sendDeviceSetting(device, (short) 7, (short) 1);
                    loadingDialog.setNegativeListener(neutralListener);
                    loadingDialog.setNeutralListener(null);
                    loadingDialog.setPositiveListener(null);
                    if (loadingDialog.showAlert(false, getString(R.string.dialog_title_message), "進入配對模式")) {
                        uiHandler.sendEmptyMessageDelayed(1, 3000L);
                    }
                    return;
                case R.id.llayoutRelay1_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeSettingRelay.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 1);
                    startActivityForResult(intent, 62);
                    return;
                case R.id.llayoutRelay2_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeSettingRelay.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 2);
                    startActivityForResult(intent, 62);
                    return;
                case R.id.llayoutRelay3_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeSettingRelay.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 3);
                    startActivityForResult(intent, 62);
                    return;
                case R.id.llayoutRelay4_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeSettingRelay.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 4);
                    startActivityForResult(intent, 62);
                    return;
                case R.id.llayoutRelay5_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeSettingRelay.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 5);
                    startActivityForResult(intent, 62);
                    return;
                case R.id.llayoutRemindDoor_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeScheduleRemindSetup.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("FUNC_OPT", 0);
                    startActivityForResult(intent, 0);
                    return;
                case R.id.llayoutRemindLock_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeScheduleRemindSetup.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("FUNC_OPT", 1);
                    startActivityForResult(intent, 0);
                    return;
                case R.id.llayoutSensor1_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeSettingSensor.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 1);
                    startActivityForResult(intent, 62);
                    return;
                case R.id.llayoutSensor2_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeSettingSensor.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 2);
                    startActivityForResult(intent, 62);
                    return;
                case R.id.llayoutSensor3_user_lockeye_setting:
                    intent = new Intent(ActivityUserLockEyeSetting.this, ActivityUserLockEyeSettingSensor.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 3);
                    startActivityForResult(intent, 62);
                    return;
                default:
                    return;
            }

            intent.putExtra("DEVICE", device);
            intent.putExtra("NODE", node);
            intent.putExtra("KIND", kind);
            startActivityForResult(intent, 0);
        }
    };
    /**
     * Reacts to a user choice of mode. The position is stored directly as modeIndex, and only a
     * real change opens a confirmation whose negative button runs modeConfirmListener and whose
     * positive button leaves through closeListener.
     */
    AdapterView.OnItemSelectedListener modeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (suppressSelect) {
                suppressSelect = false;
            } else {
                byte mode = (byte) position;

                if (device.extInfo.modeIndex != mode) {
                    device.extInfo.modeIndex = mode;
                    loadingDialog.setNegativeListener(modeConfirmListener);
                    loadingDialog.setPositiveListener(closeListener);
                    loadingDialog.showAlert(false, getString(R.string.dialog_title_message), "請確認已經在電子鎖設好 欲設定的模式，按確認或尚未。", "確認", "", "尚未");
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Maps spinner positions 0 to 8 to locker type codes 1 to 9, and position 9 to code 0.
     * Position 3 gives code 4. refreshViews and onBackPressed use the same mapping.
     */
    AdapterView.OnItemSelectedListener lockerTypeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int selected = lockerTypeSpinner.getSelectedItemPosition();
            if (selected >= 9) {
                device.extInfo.lockerTypeCode = 0;
            } else {
                device.extInfo.lockerTypeCode = (byte) (selected + 1);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Negative button of the error and timeout alerts. It leaves with -77 so that the calling
     * screens close as well.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
    /**
     * Runs both for a mode change and for the unsaved-changes prompt on back. It sends setting
     * address 9 with the current modeIndex, then restarts polling so the device's reply can be
     * awaited.
     */
    DialogInterface.OnClickListener modeConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            sendDeviceSetting(device, (short) 9, (short) device.extInfo.modeIndex);
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
                pollStopped = true;

                // Waits until the old poll thread has exited, so that only one thread uses the
                // shared poll counters.
                while (pollThread.isAlive()) {
                }
            }

            // Counters are reset so that the new thread sends its first report request on its
            // first tick. The 8000 ms spinner falls back to timeoutListener if no code 30 reply
            // finishes the screen first.
            pollThread = null;
            pollStopped = false;
            pollTick = 0;
            pollWait = 0;
            pollThread = new Thread(pollRunnable);
            pollThread.start();
            loadingDialog.setTimeoutListener(timeoutListener);
            loadingDialog.showSpinnerTimed(8000L);
        }
    };
    /**
     * Positive button of the confirmations. It leaves without sending anything and returns
     * RESULT_CANCELED.
     */
    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };
    /**
     * Negative button of the pairing alert. Its body is empty, so pressing it runs no action of
     * this screen.
     */
    DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    /**
     * Fires when the 8000 ms spinner from modeConfirmListener runs out. It replaces the spinner
     * with a timeout alert whose negative button finishes with -77.
     */
    DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout() {
            loadingDialog.dismissProgress();
            loadingDialog.setNegativeListener(cancelListener);
            loadingDialog.setNeutralListener(null);
            loadingDialog.setPositiveListener(null);
            loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };
    /**
     * Sleeps 60 ms per pass and stops on interrupt or when pollStopped is set. Requests are built
     * from the current device through fillPacket, with fixed header values, and sent through
     * NetClient's one-argument sendData.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                // Thread.interrupted clears the flag. An interrupt that lands during sleep ends
                // the loop, and pollStopped is checked again after the sleep.
                if (!Thread.interrupted() && !pollStopped) {
                    try {
                        Thread.sleep(60L);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (pollStopped) {
                        break;
                    }
                } else {
                    break;
                }

                if (pollWait == 0) {
                    // ask the device for its report once every 41 ticks
                    if (pollTick == 0) {
                        NetMessage message = new NetMessage();
                        message.flags = 0;
                        message.flags2 = 29;
                        NetMessage.DeviceReport report = new NetMessage.DeviceReport();
                        device.fillPacket(report);
                        report.flags = -6160;
                        message.buffer = report.toBytes();
                        message.subtype = -2;
                        NetClient.getInstance().sendData(message.toBytes());
                    }

                    // pollTick runs 0, 1, …, 40 and then back to 0, so requests go out every 41
                    // ticks, about 41 × 60 = 2460 ms. The first one goes out after the first 60 ms
                    // sleep.
                    ++pollTick;
                    if (pollTick > 40) {
                        pollTick = 0;
                    }
                }
            }

        }
    };
    /**
     * Message 1 is posted by the pairing click 3000 ms after its alert appears. It closes that
     * alert if the dialog helper exists.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (loadingDialog != null) {
                    loadingDialog.dismissAlert();
                }
            }

        }
    };

    /**
     * Copies device into the widgets and does nothing when device is null. Bit 128 of alertFlags
     * drives the toggle. modeIndex 0 selects position 0 and any other value position 1.
     * lockerTypeCode 0 selects position 9, codes 1 to 9 select code minus 1 (5 gives position 4),
     * and any other code leaves the spinner as it is.
     */
    private void refreshViews() {
        if (device == null) {
        } else {
            if ((device.extInfo.alertFlags & 128) > 0) {
                alertToggle.setChecked(true);
            } else {
                alertToggle.setChecked(false);
            }

            byte selection = 0;
            if (device.extInfo.modeIndex != 0) {
                selection = 1;
            }

            // The flag is raised only when the position actually changes, so it does not stay
            // pending and later swallow a real user choice.
            if (selection != (byte) modeSpinner.getSelectedItemPosition()) {
                suppressSelect = true;
                modeSpinner.setSelection(selection);
            }

            if (device.extInfo.lockerTypeCode == 0) {
                lockerTypeSpinner.setSelection(9);
            } else if (device.extInfo.lockerTypeCode >= 1 && device.extInfo.lockerTypeCode <= 9) {
                lockerTypeSpinner.setSelection(device.extInfo.lockerTypeCode - 1);
            }

            sensor1Text.setText(device.extInfo.sensor1Name);
            sensor2Text.setText(device.extInfo.sensor2Name);
            sensor3Text.setText(device.extInfo.sensor3Name);
            relay1Text.setText(device.extInfo.relay1Name);
            relay2Text.setText(device.extInfo.relay2Name);
            relay3Text.setText(device.extInfo.relay3Name);
            relay4Text.setText(device.extInfo.relay4Name);
            relay5Text.setText(device.extInfo.relay5Name);
        }
    }

    /**
     * Sends the session's 64-bit timestamp as 8 little-endian bytes, with kind 2 and the session's
     * mode. A timestamp of 0x0102 gives buffer[0] = 0x02, buffer[1] = 0x01 and zeros in the rest.
     * A null session sends nothing.
     */
    private void sendNodeId(GuardedConnection.SessionData session) {
        if (session == null) {
        } else {
            NetMessage message = new NetMessage();
            message.flags2 = 122;
            message.subtype = 8;
            long timestamp = session.timestamp;

            message.buffer[0] = (byte) (int) (timestamp & 255); // 1對應小段排列
            message.buffer[1] = (byte) (int) (timestamp >> 8 & 255); // 2對應小段排列
            message.buffer[2] = (byte) (int) (timestamp >> 16 & 255); // 3對應小段排列
            message.buffer[3] = (byte) (int) (timestamp >> 24 & 255); // 4對應小段排列
            message.buffer[4] = (byte) (int) (timestamp >> 32 & 255); // 5對應小段排列
            message.buffer[5] = (byte) (int) (timestamp >> 40 & 255); // 6對應小段排列
            message.buffer[6] = (byte) (int) (timestamp >> 48 & 255); // 7對應小段排列
            message.buffer[7] = (byte) (int) (timestamp >> 56 & 255); // 8對應小段排列
            NetClient.getInstance().sendData(message.toBytes(), session, 2, session.mode);
        }
    }

    /**
     * Sends one setting to the device: address 7 starts pairing and address 9 sets the mode, with
     * the value in beta. The header is stamped from the record. Nothing is sent when kind is 0 or
     * the record is null.
     */
    private void sendDeviceSetting(DeviceRecord device, short address, short bet) {
        if (this.kind == 0) {
            return;
        }

        if (device == null) {
            return;
        }

        NetMessage message = new NetMessage();
        message.flags = 4;
        message.flags2 = 21;
        NetMessage.AddressInfo info = new NetMessage.AddressInfo();
        device.storeStamp(info.header);
        info.address = address;
        info.beta = bet;
        // The phone number's bytes in the platform default charset are cut or zero-padded to
        // exactly 20. A 10-byte number gets 10 trailing zeros, and a 25-byte one keeps its first
        // 20.
        info.host = Arrays.copyOf(this.secretStore.getUserPhoneNumber().getBytes(), 20);
        message.buffer = info.toBytes();
        message.subtype = 43;
        NetClient.getInstance().sendData(message.toBytes(), node, kind);
    }

    /**
     * A -77 result is passed on and closes this screen too. Any other result clears
     * finishOnResume, so the coming onResume reconnects instead of finishing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != -77) {
            finishOnResume = false;
            switch (requestCode) {
                case 62:
                    // A sensor or relay screen's returned record replaces the edits. The views are
                    // refreshed now, and skipRefresh stops the reconnect from overwriting them.
                    if (resultCode == RESULT_OK && data != null) {
                        DeviceRecord updated = (DeviceRecord) data.getSerializableExtra("DEVICE");
                        device.assign(updated);
                    }

                    skipRefresh = true;
                    refreshViews();
                    return;
                case 63:
                    // A successful camera setup returns the device with NEED_FINISH and closes
                    // this screen. A cancelled one just stays.
                    if (resultCode == RESULT_OK && data != null) {
                        DeviceRecord updated = (DeviceRecord) data.getSerializableExtra("DEVICE");
                        device.assign(updated);
                        Intent result = new Intent();
                        result.putExtra("DEVICE", device);
                        result.putExtra("NEED_FINISH", true);
                        setResult(RESULT_OK, result);
                    } else {
                        return;
                    }
                    break;
                case 64:
                    // The ID screen's result is not merged. Only the reload on reconnect is
                    // suppressed.
                    skipRefresh = true;
                    return;
                case 65:
                    // Only the guard fields and bytes 2 to 4 of flagBytes are copied, into both
                    // device and backup, so they never count as an unsaved change.
                    if (resultCode == RESULT_OK && data != null) {
                        DeviceRecord updated = (DeviceRecord) data.getSerializableExtra("DEVICE");
                        if (updated != null) {
                            device.extInfo.alarmMask = updated.extInfo.alarmMask;
                            device.extInfo.relayFlags = updated.extInfo.relayFlags;
                            device.extInfo.flagBytes[2] = updated.extInfo.flagBytes[2];
                            device.extInfo.flagBytes[3] = updated.extInfo.flagBytes[3];
                            device.extInfo.flagBytes[4] = updated.extInfo.flagBytes[4];
                            deviceBackup.extInfo.alarmMask = updated.extInfo.alarmMask;
                            deviceBackup.extInfo.relayFlags = updated.extInfo.relayFlags;
                            deviceBackup.extInfo.flagBytes[2] = updated.extInfo.flagBytes[2];
                            deviceBackup.extInfo.flagBytes[3] = updated.extInfo.flagBytes[3];
                            deviceBackup.extInfo.flagBytes[4] = updated.extInfo.flagBytes[4];
                        }
                    }

                    skipRefresh = true;
                    return;
                // Request code 0 (reminder, IoT program and net info) merges nothing, so the
                // reconnect in onResume reloads the record from the session list.
                default:
                    return;
            }
        } else {
            setResult(-77);
        }

        finish();
    }

    /**
     * With kind 0 back leaves at once, and with a null device back does nothing. Otherwise the
     * toggle sets or clears bit 128 of alertFlags (-129 is the mask with only that bit cleared),
     * and both spinners are written into device before it is compared with deviceBackup by the
     * backup's type code.
     */
    @Override
    public void onBackPressed() {
        if (kind == 0) {
            super.onBackPressed();
        } else {
            if (device != null) {
                if (alertToggle.isChecked()) {
                    device.extInfo.alertFlags = (byte) (device.extInfo.alertFlags | 128);
                } else {
                    device.extInfo.alertFlags = (byte) (device.extInfo.alertFlags & -129);
                }

                device.extInfo.modeIndex = (byte) modeSpinner.getSelectedItemPosition();
                int lockerType = lockerTypeSpinner.getSelectedItemPosition();

                if (lockerType >= 9) {
                    device.extInfo.lockerTypeCode = 0;
                } else {
                    device.extInfo.lockerTypeCode = (byte) (lockerType + 1);
                }

                // An unchanged record leaves normally. A changed one asks first: the negative
                // button sends the mode setting and waits for the reply, the positive one leaves
                // with RESULT_CANCELED.
                if (device.matchesByCode(deviceBackup, deviceBackup.deviceTypeCode)) {
                    super.onBackPressed();
                } else {
                    loadingDialog.setNegativeListener(modeConfirmListener);
                    loadingDialog.setPositiveListener(closeListener);
                    loadingDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
                }
            }

        }
    }

    /**
     * Stores the new orientation whenever it differs from the stored one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }

    }

    /**
     * Reads the intent extras and builds a default type-330 record when kind is 0. The rest of the
     * code expects a non-null device from here on, since deviceTypeCode is read without a check.
     * The layout then hides or shows rows by device type and flags, and fills both spinners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_lockeye_setting);
        AppLogger.logInfo("ActivityUserLockEyeSetting", "onCreate");
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        boolean needGuard = getIntent().getBooleanExtra("NEED_GUARD", false);
        loadingDialog = new DialogHelper(this);
        loadingDialog.setNegativeListener(cancelListener);
        foregroundReceiver = new Receive_Foreground(this);
        secretStore = new SettingsStore(getApplicationContext());
        if (kind == 0) {
            device = new DeviceRecord((short) 330);
        }

        if (device != null) {
            deviceBackup = device.copy();
        }

        ImageView backImage = findViewById(R.id.imgBack_user_lockeye_setting);
        LinearLayout sensor1Layout = findViewById(R.id.llayoutSensor1_user_lockeye_setting);
        LinearLayout sensor2Layout = findViewById(R.id.llayoutSensor2_user_lockeye_setting);
        LinearLayout sensor3Layout = findViewById(R.id.llayoutSensor3_user_lockeye_setting);
        LinearLayout relay1Layout = findViewById(R.id.llayoutRelay1_user_lockeye_setting);
        LinearLayout relay2Layout = findViewById(R.id.llayoutRelay2_user_lockeye_setting);
        LinearLayout relay3Layout = findViewById(R.id.llayoutRelay3_user_lockeye_setting);
        LinearLayout relay4Layout = findViewById(R.id.llayoutRelay4_user_lockeye_setting);
        LinearLayout relay5Layout = findViewById(R.id.llayoutRelay5_user_lockeye_setting);
        alertToggle = findViewById(R.id.tbtnAlert_user_lockeye_setting);
        sensor1Text = findViewById(R.id.txtSensor1_user_lockeye_setting);
        sensor2Text = findViewById(R.id.txtSensor2_user_lockeye_setting);
        sensor3Text = findViewById(R.id.txtSensor3_user_lockeye_setting);
        relay1Text = findViewById(R.id.txtRelay1_user_lockeye_setting);
        relay2Text = findViewById(R.id.txtRelay2_user_lockeye_setting);
        relay3Text = findViewById(R.id.txtRelay3_user_lockeye_setting);
        relay4Text = findViewById(R.id.txtRelay4_user_lockeye_setting);
        relay5Text = findViewById(R.id.txtRelay5_user_lockeye_setting);
        modeSpinner = findViewById(R.id.spinMode_user_lockeye_setting);
        lockerTypeSpinner = findViewById(R.id.spinLockerType_user_lockeye_setting);
        LinearLayout addCameraLayout = findViewById(R.id.llayoutAddCamera_user_lockeye_setting);
        LinearLayout pairLayout = findViewById(R.id.llayoutPair_user_lockeye_setting);
        LinearLayout idLayout = findViewById(R.id.llayoutID_user_lockeye_setting);
        LinearLayout netInfoLayout = findViewById(R.id.llayoutNetInfo_user_lockeye_setting);
        TextView versionText = findViewById(R.id.txtVersion_user_lockeye_setting);
        LinearLayout optionLayout = findViewById(R.id.llayoutRemindDoor_user_lockeye_setting);
        optionLayout.setVisibility(View.VISIBLE);
        optionLayout.setClickable(true);
        optionLayout.setOnClickListener(clickListener);
        optionLayout = findViewById(R.id.llayoutRemindLock_user_lockeye_setting);
        optionLayout.setVisibility(View.VISIBLE);
        optionLayout.setClickable(true);
        optionLayout.setOnClickListener(clickListener);
        // The guard row is shown only when the caller passes NEED_GUARD as true.
        if (needGuard) {
            optionLayout = findViewById(R.id.llayoutGuard_user_lockeye_setting);
            optionLayout.setVisibility(View.VISIBLE);
            optionLayout.setClickable(true);
            optionLayout.setOnClickListener(clickListener);
        }

        // Type 330 hides the sensor section, the relay title and relays 1 and 2. Type 329 hides
        // the sensor section and relay 2. Every other type keeps them, while relays 3 to 5 are
        // hidden below for all types.
        switch (device.deviceTypeCode) {
            case 330:
                LinearLayout sensorRoot = findViewById(R.id.llayoutSensorRoot_user_lockeye_setting);
                sensorRoot.setVisibility(View.GONE);
                TextView relayTitle = findViewById(R.id.txtRelayTitle_user_lockeye_setting);
                relayTitle.setVisibility(View.GONE);
                relay1Layout.setVisibility(View.GONE);
                relay2Layout.setVisibility(View.GONE);
                break;
            case 329:
                LinearLayout sensorRootLayout = findViewById(R.id.llayoutSensorRoot_user_lockeye_setting);
                sensorRootLayout.setVisibility(View.GONE);
                relay2Layout.setVisibility(View.GONE);
                break;
        }

        // The IoT program row appears when nearbyEnabled is set, or for device types 328 and 339.
        if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
            optionLayout = findViewById(R.id.llayoutIOTProgram_user_lockeye_setting);
            optionLayout.setVisibility(View.VISIBLE);
            optionLayout.setClickable(true);
            optionLayout.setOnClickListener(clickListener);
        } else if (device.deviceTypeCode == 328 || device.deviceTypeCode == 339) {
            optionLayout = findViewById(R.id.llayoutIOTProgram_user_lockeye_setting);
            optionLayout.setVisibility(View.VISIBLE);
            optionLayout.setClickable(true);
            optionLayout.setOnClickListener(clickListener);
        }

        skipRefresh = false;
        finishOnResume = false;
        relay3Layout.setVisibility(View.GONE);
        relay4Layout.setVisibility(View.GONE);
        relay5Layout.setVisibility(View.GONE);
        // Two modes, so position 0 or 1 is what onBackPressed stores as modeIndex.
        String[] modes = new String[]{"一般模式", "安全模式"};
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modes);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        modeSpinner.setAdapter(adapter);
        // Ten entries. Positions 0 to 8 stand for locker type codes 1 to 9, and the last entry,
        // position 9, stands for code 0.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{"YDM-7216(Yale)",
                        "YDM-7116(Yale)",
                        "YDM-4109+(Yale)",
                        "YDM-3109+(Yale)",
                        "YDM-3115+(Yale)",
                        "WV40(GateMan)",
                        "WF20(GateMan)",
                        "YDM-7116A(Yale)",
                        "YDM-3115A(Yale)",
                        "其他裝置或舊版鎖"});

        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        lockerTypeSpinner.setAdapter(adapter);
        lockerTypeSpinner.setOnItemSelectedListener(lockerTypeListener);
        // The version label shows the device payload converted to text by NetworkUtils.
        versionText.setText(getString(R.string.act_user_version_ver) + "\t" + NetworkUtils.bytesToString(device.payload));
        backImage.setClickable(true);
        backImage.setOnClickListener(clickListener);
        sensor1Layout.setClickable(true);
        sensor1Layout.setOnClickListener(clickListener);
        sensor2Layout.setClickable(true);
        sensor2Layout.setOnClickListener(clickListener);
        sensor3Layout.setClickable(true);
        sensor3Layout.setOnClickListener(clickListener);
        relay1Layout.setClickable(true);
        relay1Layout.setOnClickListener(clickListener);
        relay2Layout.setClickable(true);
        relay2Layout.setOnClickListener(clickListener);
        relay3Layout.setClickable(true);
        relay3Layout.setOnClickListener(clickListener);
        relay4Layout.setClickable(true);
        relay4Layout.setOnClickListener(clickListener);
        relay5Layout.setClickable(true);
        relay5Layout.setOnClickListener(clickListener);
        addCameraLayout.setClickable(true);
        addCameraLayout.setOnClickListener(clickListener);
        pairLayout.setClickable(true);
        pairLayout.setOnClickListener(clickListener);
        idLayout.setClickable(true);
        idLayout.setOnClickListener(clickListener);
        netInfoLayout.setClickable(true);
        netInfoLayout.setOnClickListener(clickListener);
    }

    /**
     * Closes the settings store, which sendDeviceSetting reads the phone number from.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (secretStore != null) {
            secretStore.close();
        }

    }

    /**
     * Undoes what onResume and the connection set up. Detaching the mode listener first keeps
     * spinner changes made while paused from opening a confirmation, and polling, the connection,
     * the foreground receiver, the retry task and the open alerts are all stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        modeSpinner.setOnItemSelectedListener(null);
        loadingDialog.dismissProgress();
        pollStopped = true;
        if (pollThread != null && pollThread.isAlive()) {
            pollThread.interrupt();
        }

        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }

        foregroundReceiver.unregister();
        if (retryTask != null) {
            retryTask.stop();
            retryTask = null;
        }

        loadingDialog.dismissAlert();
    }

    /**
     * Clears pollStopped but does not start a poll thread. After a pause with no sub-screen result
     * the screen finishes with -77. Otherwise it registers the receiver and reconnects for this
     * kind, and onConnectComplete then refreshes the views.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pollStopped = false;
        if (finishOnResume) {
            setResult(-77);
            finish();
        } else {
            finishOnResume = true;
            foregroundReceiver.register();
            if (kind != 0) {
                // The connection is scoped to this device's macAddress only.
                long[] deviceIds = new long[]{device.macAddress};
                NetClient.getInstance().connect(getApplicationContext(), node, kind, deviceIds, recvListener, connectListener);
            }

        }
    }

    /**
     * Adds nothing to the platform's start handling.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
}
