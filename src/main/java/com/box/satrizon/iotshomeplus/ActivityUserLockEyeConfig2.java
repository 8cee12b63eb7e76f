/*
 * Shows one lock device with its camera, and lets the user arm or disarm it, lock it, work two
 * switches and clear alarms. `onCreate` reads the device and session from the intent and draws
 * them once. For remote kinds (`kind` other than 0), `onResume` connects through `NetClient`. The
 * connect and receive listeners then merge device lists and report packets into `device` and
 * `deviceSnapshot`, and redraw through `refreshViews` and `refreshGuardIcon`. Clicks change local
 * flags at once, send a command, and show a six-second spinner whose timeout redraws from whatever
 * state the device has reported by then. `onPause` tears the connection down, and a second
 * `onResume` without a child result in between finishes with -77.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.CameraScreenController;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserLockEyeConfig2 extends Activity {
    /**
     * Live record of the device. Clicks edit its flags at once, report packets overwrite it, and
     * `onBackPressed` returns it with RESULT_OK.
     */
    DeviceRecord device;
    /**
     * Copy of `device` taken after every update. A report is ignored unless this copy `equals` the
     * report's node, and the UI is redrawn only when a report differs from it by `matchesByCode`.
     */
    DeviceRecord deviceSnapshot;

    private DialogManager dialog;
    /**
     * Starts at -1, so the first configuration change always stores the real orientation.
     */
    private int orientation = -1;
    private Receive_Foreground foregroundReceiver;
    private AppDatabase connection;
    private SettingsStore session;
    private CameraScreenController videoPanel;
    private ConnectWaiter retryTask;

    /**
     * Session for the connection. Its `timestamp` is the id used by `sendStatusRequest`,
     * `sendPing`, the 0x7E check and the stale-failure check in `onConnectFail`.
     */
    GuardedConnection.SessionData node;
    /**
     * 0 means local. Every sender returns early and no connection is made. 1, 2 and 3 pick which
     * session list and which session field are used.
     */
    private int kind;
    /**
     * Read from the FORCEMODE extra. Only the value 2 changes anything: `onResume` then passes an
     * extra argument 1 to `connect`.
     */
    private int forceMode;

    /**
     * Set when the setup screen hands back an edited device. The next `onConnectComplete` then
     * keeps that device instead of overwriting it from the session list, and clears the flag.
     */
    private boolean deviceUpdated;
    /**
     * True after the first `onResume`. `onActivityResult` clears it for any child result that is
     * not -77 or lower, so only a pause and resume with no child result in between makes
     * `onResume` finish the screen.
     */
    private boolean resumed;

    private byte securityLevel;
    /**
     * Warning bits masked by `alarmMask`: 0x01 to 0x04 are sensors 1 to 3, and 0x08 means the lock
     * is open. Both the guard click and `refreshGuardIcon` write it.
     */
    private byte alarmFlags;
    /**
     * 0 after `onPause` (talk clicks ignored), 1 idle after `onResume`, 2 while talking. The talk
     * click flips between 1 and 2.
     */
    private byte talkState;
    private Thread pollThread;
    /**
     * `onPause` sets this before interrupting `pollThread`. `pollTask` checks it after its sleep,
     * because a caught interrupt no longer shows in `Thread.interrupted()`.
     */
    private boolean stopPolling;

    ImageView homeButton;
    ImageView setupButton;
    ImageView dismissArmButton;
    TextView titleText;
    LinearLayout videoLayout;
    ImageView doorImage;
    ImageView lockImage;
    ImageView batteryImage;
    ToggleButton sw01Toggle;
    TextView sw01Text;
    ToggleButton sw02Toggle;
    TextView sw02Text;
    ImageView historyButton;
    ImageView guardButton;
    ToggleButton lockToggle;
    ImageView pictureButton;
    ImageView talkButton;
    ImageView sensor1Light;
    ImageView sensor2Light;
    ImageView sensor3Light;
    TextView sensor1Text;
    TextView sensor2Text;
    TextView sensor3Text;

    LinearLayout bottomModeMainLayout;
    LinearLayout bottomModeDismissArmLayout;
    LinearLayout safeDismissLayout;
    LinearLayout temperDismissLayout;
    LinearLayout breakDismissLayout;
    LinearLayout invadeDismissLayout;

    /**
     * The bottom area shows either the main controls or the alarm-dismiss panel. `viewMode` picks
     * which, and `onBackPressed` returns to main.
     */
    private static final byte VIEW_MODE_MAIN = 0;
    private static final byte VIEW_MODE_DISMISSARM = 1;

    private byte viewMode = VIEW_MODE_MAIN;

    /********************** Main handler **************************/

    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 9) {
                // The toggle stays disabled while any dismiss flag is set, so the user clears the
                // alarms before locking again.
                if (device.extInfo.dismissFlags == 0) {
                    if (lockToggle.isEnabled() == false) {
                        lockToggle.setEnabled(true);
                    }
                }
            }
        }
    };

    /**
     * Closes the spinner and shows a timeout alert whose only button, `okListener`, closes the
     * screen with -77.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialog.dismissProgress();
            dialog.setNegativeListener(okListener);
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };

    // 刷新後才判斷布防狀態
    DialogManager.TimeoutListener refreshTimeout = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            refreshViews();
            refreshGuardIcon();
        }
    };

    /**
     * Result -77 makes a parent built like `onActivityResult` here, which passes on any result of
     * -77 or lower, close as well, so the chain unwinds.
     */
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    /**
     * Used for the arming-failure alert. It takes no action, so the screen stays open after that
     * alert.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    /**
     * One handler serves every button. It branches on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.imgBack_user_lockeye_config:
                    onBackPressed();
                    break;

                case R.id.imgHome_user_lockeye_config:
                    setResult(-77);
                    finish();
                    break;

                case R.id.imgSetup_user_lockeye_config:
                    // Request code 62. `onActivityResult` reads back the edited device, and
                    // finishes only if the setup screen sets NEED_FINISH.
                    Intent intent = new Intent(ActivityUserLockEyeConfig2.this, ActivityUserLockEyeSetting.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("NEED_GUARD", true);
                    startActivityForResult(intent, 62);
                    break;

                case R.id.imgDismissArm_user_lockeye_config:
                    // Only switches the bottom panel. Nothing is sent until a dismiss button is
                    // pressed.
                    viewMode = VIEW_MODE_DISMISSARM;
                    refreshViews();
                    break;


                case R.id.imgTemperDismissBtn_user_lockeye_config:
                    // Type 3 goes out as address 14. Clearing bit 0x0004 locally hides the tamper
                    // panel at once. For example, flags 0x0006 become 0x0002, leaving only the
                    // break panel.
                    dismissAlarm(3);
                    device.extInfo.dismissFlags &= 0xFFFB;
                    refreshViews();
                    break;

                case R.id.imgBreakDismissBtn_user_lockeye_config:
                    // Type 2 goes out as address 13. The mask 0xFFFD clears only bit 0x0002.
                    dismissAlarm(2);
                    device.extInfo.dismissFlags &= 0xFFFD;
                    refreshViews();
                    break;

                case R.id.imgInvadeDismissBtn_user_lockeye_config:
                    // Type 1 goes out as address 12. The mask 0xFFFE clears only bit 0x0001.
                    dismissAlarm(1);
                    device.extInfo.dismissFlags &= 0xFFFE;
                    refreshViews();
                    break;


                case R.id.tbtnSW01_user_lockeye_config:
                    short tbtnValueSW01;
                    // By the time the click fires the toggle has already flipped, so its checked
                    // state is the requested new value. If no report changes `switchFlags` before
                    // the 6000 ms timeout, `refreshViews` sets the toggle back to the device's
                    // state.
                    if (sw01Toggle.isChecked()) {
                        tbtnValueSW01 = 1;
                    } else {
                        tbtnValueSW01 = 0;
                    }
                    sendDeviceCommand(device, (short) 0x0001, tbtnValueSW01);
                    dialog.setTimeoutListener(refreshTimeout);
                    dialog.showSpinnerTimed(6000L);
                    break;

                case R.id.tbtnSW02_user_lockeye_config:
                    short tbtnValueSW02;
                    if (sw02Toggle.isChecked()) {
                        tbtnValueSW02 = 1;
                    } else {
                        tbtnValueSW02 = 0;
                    }
                    // The same path as switch 1, with command 0x0002.
                    sendDeviceCommand(device, (short) 0x0002, tbtnValueSW02);
                    dialog.setTimeoutListener(refreshTimeout);
                    dialog.showSpinnerTimed(6000L);
                    break;

                case R.id.imgGuard_user_lockeye_config:
                    // 自動設定旗標狀態，直接下達命令，回應更新圖片
                    if (device.extInfo.guardState != 0) {
                        // Disarm (0x000B) needs no checks. `guardState` is cleared locally so the
                        // icon changes before the device confirms.
                        sendDeviceCommand(device, (short) 0x000B, (short) 0x0001);
                        device.extInfo.guardState = 0;
                    } else {
                        // 啟動前先判斷是否異常，顯示對話框(附帶警告旗標)
                        byte flags = device.extInfo.sensorBits;
                        if ((device.extInfo.lockFlags & 0x01) == 0) {
                            flags |= 0x08;
                        }
                        flags &= device.extInfo.alarmMask;
                        alarmFlags = flags;
                        // Arming is refused when no sensor is in the mask or any masked warning is
                        // set. The text names only the first set bit in the order sensor 1, 2, 3,
                        // lock, so 0x0A reports sensor 2. The `return` skips both the command and
                        // the spinner.
                        if ((device.extInfo.alarmMask == 0x0) || (alarmFlags != 0x0)) {
                            dialog.setNegativeListener(cancelListener);
                            dialog.setNeutralListener(null);
                            dialog.setPositiveListener(null);
                            String content = "佈防失敗:";
                            if (device.extInfo.alarmMask == 0x0) {
                                content += "沒有加入任何感測器";
                            } else if ((alarmFlags & 0x01) != 0x0) {
                                content += device.extInfo.sensor1Name;
                                content += "警示";
                            } else if ((alarmFlags & 0x02) != 0x0) {
                                content += device.extInfo.sensor2Name;
                                content += "警示";
                            } else if ((alarmFlags & 0x04) != 0x0) {
                                content += device.extInfo.sensor3Name;
                                content += "警示";
                            } else if ((alarmFlags & 0x08) != 0x0) {
                                content += "電子鎖解鎖警示";
                            }
                            dialog.showAlert(false, getString(R.string.dialog_title_message),
                                    content);
                            return;
                        }
                        // Arm is command 0x000A. `guardState` is set to 1 ahead of the device's
                        // reply.
                        sendDeviceCommand(device, (short) 0x000A, (short) 0x0001);
                        device.extInfo.guardState = 1;
                    }
                    // Redraws the icon from the assumed state now. The spinner's timeout redraws
                    // again from reported state.
                    refreshGuardIcon();
                    dialog.setTimeoutListener(refreshTimeout);
                    dialog.showSpinnerTimed(6000L);
                    break;

                case R.id.imgHistory_user_lockeye_config:
                    // Request code 61. Camera 0 is passed only when `videoPanel` marks it
                    // `needInit` and the channel is not null. `onActivityResult` acts on this
                    // result only when it is -77 or lower.
                    intent = new Intent(ActivityUserLockEyeConfig2.this, ActivityUserLockEyeHistory.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    if ((videoPanel.needInit[0]) && (videoPanel.channels[0] != null)) {
                        intent.putExtra("DEVICE_CAMERA_0", videoPanel.channels[0]);
                    }
                    startActivityForResult(intent, 61);
                    break;

                case R.id.tbtnLockSW_user_lockeye_config:
                    // 修改旗標對照，直接下達命令，回應更新圖片

                    short tbtnLockValue;
                    // Lock bit 0x01 is updated before sending command 0x0006, so the lock image
                    // matches the request at once.
                    if (lockToggle.isChecked()) {
                        tbtnLockValue = 1;
                        device.extInfo.lockFlags |= 0x01;
                    } else {
                        tbtnLockValue = 0;
                        device.extInfo.lockFlags &= 0xFE;
                    }
                    sendDeviceCommand(device, (short) 0x0006, tbtnLockValue);
                    byte isLock = (byte) (device.extInfo.lockFlags & 0x01);
                    if (isLock == 0) {
                        lockImage.setImageResource(R.drawable.img_lockeye_lock_off);
                    } else {
                        lockImage.setImageResource(R.drawable.img_lockeye_lock_on);
                    }
                    // Disabled so repeated taps cannot send commands in a row. Message 9, after
                    // 3000 ms or on a 0x42 report, turns it back on when no dismiss flags are set.
                    lockToggle.setEnabled(false);
                    uiHandler.sendEmptyMessageDelayed(9, 3000);
                    break;

                case R.id.imgPicture_user_lockeye_config:
                    videoPanel.takeSnapshot();
                    break;

                case R.id.imgTalk_user_lockeye_config:
                    // With `talkState` at 0 (paused) neither branch runs, so the click does
                    // nothing.
                    if (talkState == 1) {
                        talkButton.setImageResource(R.drawable.img_doorbell_sound_circle_inverse);
                        videoPanel.onTalkPressed();
                        talkState = 2;
                    } else if (talkState == 2) {
                        talkButton.setImageResource(R.drawable.img_doorbell_sound_circle);
                        videoPanel.onTalkReleased();
                        talkState = 1;
                    }
                    break;

                default:

                    break;
            }
        }
    };

    /**
     * A press-and-hold form of talk: down starts talking and up stops it. It returns false, so the
     * view still handles the event itself, including its click.
     */
    View.OnTouchListener talkTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int viewId = v.getId();
            int action = event.getAction();
            // The mask strips the pointer-index bits, so multi-touch actions compare correctly
            // with the plain constants.
            int nativeAction = action & MotionEvent.ACTION_MASK;
            switch (nativeAction) {
                case MotionEvent.ACTION_DOWN:
                    if (viewId == R.id.imgTalk_user_lockeye_config) {
                        talkButton.setImageResource(R.drawable.img_doorbell_sound_circle_inverse);
                        videoPanel.onTalkPressed();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (viewId == R.id.imgTalk_user_lockeye_config) {
                        talkButton.setImageResource(R.drawable.img_doorbell_sound_circle);
                        videoPanel.onTalkStopped();
                    }
                    break;
            }
            return false;
        }
    };

    NetClient.RecvListener largeDataListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(final byte[] recvData, GuardedConnection.SessionData node, int mode, int channelCode) {
            // Every packet reaches the camera panel before any filter, so video traffic keeps
            // flowing even for other kinds or devices.
            videoPanel.onPacketReceived(recvData, node, mode, channelCode);
            // Packets for another connection kind are dropped, and so are remote kinds 1 and 3
            // with no session.
            if ((mode != kind))
                return;
            if ((mode == 1) && (node == null))
                return;
            if ((mode == 3) && (node == null))
                return;
            // Only packets with 0 at byte 1 carry device messages. Byte 2 picks the message.
            switch (recvData[1]) {
                case 0:
                    switch (recvData[2]) {
                        case (byte) 0x1C:
                        case (byte) 0x42: {
                            NetMessage packet = new NetMessage(recvData);
                            NetMessage.DeviceReport event = new NetMessage.DeviceReport();
                            event.fromBytes(packet.buffer);
                            boolean isUI = false;
                            // Reports for any other device end here.
                            if (!deviceSnapshot.equals(event.node))
                                break;
                            // 0x42 re-enables the lock toggle and ends a command spinner early,
                            // but only when the spinner's listener is `refreshTimeout`.
                            if (recvData[2] == (byte) 0x42) {
                                uiHandler.sendEmptyMessage(9);
                                if (dialog.isProgressShowing() && refreshTimeout.equals(dialog.getTimeoutListener())) {
                                    dialog.dismissProgress();
                                }
                            }
                            // A throwaway record built from the report is compared with the
                            // snapshot to decide whether the screen needs a redraw.
                            DeviceRecord dbDevice = new DeviceRecord((short) 0);
                            dbDevice.loadFromPacket(event);
                            isUI = !dbDevice.matchesByCode(deviceSnapshot, event.node.port);
                            // While a spinner is showing, a 0x1C report never redraws. The
                            // spinner's timeout or a 0x42 report does that, so the optimistic
                            // state set by a click stays on screen.
                            if (dialog.isProgressShowing()) {
                                if (recvData[2] == (byte) 0x1C) {
                                    isUI = false;
                                }
                            }
                            // The report is always merged and a new snapshot taken, even when no
                            // redraw follows.
                            device.loadFromPacket(event);
                            deviceSnapshot = device.copy();
                            if (isUI) {
                                refreshViews();
                                refreshGuardIcon();
                            }
                        }
                        break;

                        case (byte) 0x7E: {
                            // Only kind 2 checks these. A record with `minor` 1 whose id matches
                            // the session timestamp shows failure text 4, and its OK button closes
                            // the screen.
                            if (kind == 2) {
                                NetMessage packet = new NetMessage(recvData);
                                NetMessage.LargeRecord failRecord = new NetMessage.LargeRecord();
                                failRecord.fromBytes(packet.buffer);
                                if (failRecord.minor != 1)
                                    break;
                                if (failRecord.id == ActivityUserLockEyeConfig2.this.node.timestamp) {
                                    dialog.dismissProgress();
                                    dialog.setNegativeListener(okListener);
                                    dialog.setPositiveListener(null);
                                    dialog.showAlert(true, getString(R.string.dialog_title_message),
                                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                                }
                            }
                        }
                        break;

                        case (byte) 0x76: {
                            NetMessage packet = new NetMessage(recvData);
                            NetMessage.FlagBlock event = new NetMessage.FlagBlock();
                            event.fromBytes(packet.buffer);
                            // A FlagBlock with flag 0 that is addressed to this device's sequence
                            // and macAddress gets the same failure alert as 0x7E.
                            if (event.flag != 0x0)
                                break;
                            if ((device.sequence == event.header.sessionId) && (device.macAddress == event.header.timestamp)) {
                                dialog.dismissProgress();
                                dialog.setNegativeListener(okListener);
                                dialog.setPositiveListener(null);
                                dialog.showAlert(true, getString(R.string.dialog_title_message),
                                        ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                            }
                        }
                        break;
                    }
                    break;
            }

        }

        @Override
        public void onLargeDataRecv(String id, int channelNo, byte[] dataBytes) {
            videoPanel.onCommandReceived(id, channelNo, dataBytes);
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int isAge) {
            // A null session is ignored. Otherwise `retryTask` is cleared so that a later failure
            // counts as a fresh first failure and starts a new retry.
            if (node == null)
                return;
            retryTask = null;
            dialog.dismissProgress();
            final NetClient service = NetClient.getInstance();
            ActivityUserLockEyeConfig2.this.node = node;
            ActivityUserLockEyeConfig2.this.kind = isAge;
            // Skipped once after the setup screen returns an edited device, so the session's copy
            // does not overwrite it.
            if (deviceUpdated == false) {
                ArrayList<DeviceRecord> children = null;
                // The device list used depends on the kind: 1 uses lineItems, 3 uses frames and 2
                // uses history. A child matches only when sequence, macAddress and kind are all
                // equal.
                if (isAge == 1)
                    children = ActivityUserLockEyeConfig2.this.node.lineItems;
                if (isAge == 3)
                    children = ActivityUserLockEyeConfig2.this.node.frames;
                if (isAge == 2)
                    children = ActivityUserLockEyeConfig2.this.node.history;
                if (children != null) {
                    boolean isUI = false;
                    for (DeviceRecord child : children) {
                        if ((child.sequence == device.sequence)
                                && (child.macAddress == device.macAddress)
                                && (child.kind == device.kind)) {
                            isUI = true;
                            // `assign` copies the session's record into the existing `device`
                            // object, which `videoPanel.deviceManager` also holds.
                            device.assign(child);
                            deviceSnapshot = device.copy();
                            break;
                        }
                    }
                    if (isUI) {
                        refreshViews();
                        refreshGuardIcon();
                    }
                }
            } else {
                deviceUpdated = false;
            }
            // Only service states 2 and 3 continue. Any other state shows an error alert and skips
            // the status query and video setup.
            int state = service.getServiceState();
            if ((state != 2) && (state != 3)) {
                dialog.setNegativeListener(okListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_errormode));
                return;
            }

            if (kind == 2) {
                // Kind 2 pings the session unless it is marked `dirty`.
                if (!ActivityUserLockEyeConfig2.this.node.dirty) {
                    sendPing(ActivityUserLockEyeConfig2.this.node);
                }
            }

            // Status query: flags2 0xEB, subtype 0x13, stamped with this device. It is the same
            // message that `pollTask` repeats.
            NetMessage request = new NetMessage();
            request.flags = (byte) 0x00;
            request.flags2 = (byte) 0xEB;

            NetMessage.Header addInfo = new NetMessage.Header();
            device.storeStamp(addInfo);

            request.buffer = addInfo.toBytes();
            request.subtype = 0x13;
            NetClient.getInstance().sendData(request.toBytes());

            // 初始化影像
            videoPanel.onDeviceChanged(node, isAge);
            videoPanel.onChannelSelected(0);
        }

        @Override
        public void onConnectFail(int errorCode, GuardedConnection.SessionData node, int isAge) {
            if (node == null)
                return;
            // Failures from another session or kind are stale and ignored.
            if ((node.timestamp != ActivityUserLockEyeConfig2.this.node.timestamp) || (ActivityUserLockEyeConfig2.this.kind != isAge))
                return;
            // 重試中的失敗碼加上 10000，直接顯示失敗訊息
            if (retryTask != null) {
                errorCode += 10000;
            }
            // Codes already at 10000 or above from the caller also take this path. For example, a
            // first failure with code 5 starts a retry. A failure while that retry exists becomes
            // 10005, is reduced to 5, and is shown.
            if (errorCode >= 10000) {
                errorCode -= 10000;
                dialog.dismissProgress();
                dialog.setNegativeListener(okListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), errorCode));
            } else {
                // Only one ConnectWaiter runs at a time. A new one retries the same session, kind
                // and listeners, using device.macAddress as its channel.
                if ((retryTask != null) && (retryTask.isRunning())) {
                    return;
                }
                // Keeps one spinner up across retries rather than showing a new one.
                if (!dialog.isProgressShowing()) {
                    dialog.showSpinner();
                }
                long[] channels = {device.macAddress};
                retryTask = new ConnectWaiter(ActivityUserLockEyeConfig2.this, errorCode, ActivityUserLockEyeConfig2.this.node, ActivityUserLockEyeConfig2.this.kind, channels, largeDataListener, connectListener);
                retryTask.start();
            }
        }

        @Override
        public void onLargeDataFail(String streamId, int channelId) {
            // Stream errors are left to the camera panel.
            videoPanel.onStreamError(streamId, channelId);
        }
    };

    /****************************** Main Process ******************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child that returns -77 or lower passes that code on, and this screen finishes too.
        if (resultCode <= -77) {
            setResult(resultCode);
        } else {
            // Cleared so the `onResume` that follows reconnects instead of finishing.
            resumed = false;
            switch (requestCode) {
                case 62:
                    if ((data == null) || (resultCode != Activity.RESULT_OK))
                        return;
                    boolean needFinish = false;
                    // The setup screen's device replaces the local one. `deviceUpdated` keeps the
                    // next connect from overwriting it.
                    device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                    needFinish = data.getExtras().getBoolean("NEED_FINISH", false);
                    deviceSnapshot = device.copy();
                    deviceUpdated = true;
                    // Without NEED_FINISH only the views are redrawn and the screen stays. With
                    // it, the screen finishes with -77.
                    if (!needFinish) {
                        refreshViews();
                        return;
                    }
                    break;
                case 63:
                    // An OK result with data for request 63 closes the screen with -77. Any other
                    // result leaves it open.
                    if ((data == null) || (resultCode != Activity.RESULT_OK))
                        return;
                    break;
                default:
                    return;
            }
            setResult(-77);
        }
        finish();
    }

    @Override
    public void onBackPressed() {

        // In local kind the system back behavior is used and no device is returned.
        if (kind == 0) {
            super.onBackPressed();
            return;
        }
        // From the dismiss panel, back returns to the main controls and does not leave.
        if (viewMode != VIEW_MODE_MAIN) {
            viewMode = VIEW_MODE_MAIN;
            refreshViews();
            refreshGuardIcon();
            return;
        }

        if (kind == 0) {
            super.onBackPressed();
        }
        if (device == null) {
            super.onBackPressed();
        } else {
            // The parent receives the possibly edited device under DEVICE with RESULT_OK.
            Intent data = new Intent();
            data.putExtra("DEVICE", device);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the orientation. The layout is not rebuilt.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Missing extras fall back to 0 for FORCEMODE and KIND, to an empty session, and to a new
        // record built with 330.
        forceMode = getIntent().getIntExtra("FORCEMODE", 0);
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        if (node == null) {
            node = new GuardedConnection.SessionData();
        }
        if (device == null) {
            device = new DeviceRecord((short) 330);
        }
        deviceSnapshot = device.copy();

        setContentView(R.layout.activity_user_lockeye_config2);

        // `dialog`, `session` and `connection` are created before `videoPanel` is wired, because
        // they are handed to it further down.
        dialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this, device);
        connection = new AppDatabase(this);
        session = new SettingsStore(getApplicationContext());
        videoPanel = new CameraScreenController(this);

        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_lockeye_config);
        homeButton = (ImageView) findViewById(R.id.imgHome_user_lockeye_config);
        setupButton = (ImageView) findViewById(R.id.imgSetup_user_lockeye_config);
        dismissArmButton = (ImageView) findViewById(R.id.imgDismissArm_user_lockeye_config);
        RelativeLayout videoTopLayout = (RelativeLayout) findViewById(R.id.rlayoutVideoTop_user_lockeye_config);
        videoLayout = (LinearLayout) findViewById(R.id.llayoutVideo_user_lockeye_config);
        titleText = (TextView) findViewById(R.id.txtTitle_user_lockeye_config);
        ImageView addVideoButton = (ImageView) findViewById(R.id.imgAddVideo_user_lockeye_config);
        doorImage = (ImageView) findViewById(R.id.imgSensorDoor_user_lockeye_config);
        lockImage = (ImageView) findViewById(R.id.imgSensorLock_user_lockeye_config);
        batteryImage = (ImageView) findViewById(R.id.imgSensorBattery_user_lockeye_config);
        sw01Toggle = (ToggleButton) findViewById(R.id.tbtnSW01_user_lockeye_config);
        sw01Text = (TextView) findViewById(R.id.txtSW01_user_lockeye_config);
        sw02Toggle = (ToggleButton) findViewById(R.id.tbtnSW02_user_lockeye_config);
        sw02Text = (TextView) findViewById(R.id.txtSW02_user_lockeye_config);
        historyButton = (ImageView) findViewById(R.id.imgHistory_user_lockeye_config);
        guardButton = (ImageView) findViewById(R.id.imgGuard_user_lockeye_config);
        lockToggle = (ToggleButton) findViewById(R.id.tbtnLockSW_user_lockeye_config);
        pictureButton = (ImageView) findViewById(R.id.imgPicture_user_lockeye_config);
        talkButton = (ImageView) findViewById(R.id.imgTalk_user_lockeye_config);
        sensor1Light = (ImageView) findViewById(R.id.imgSensorlight1_user_lockeye_config);
        sensor1Text = (TextView) findViewById(R.id.txtSensor1_user_lockeye_config);
        sensor2Light = (ImageView) findViewById(R.id.imgSensorlight2_user_lockeye_config);
        sensor2Text = (TextView) findViewById(R.id.txtSensor2_user_lockeye_config);
        sensor3Light = (ImageView) findViewById(R.id.imgSensorlight3_user_lockeye_config);
        sensor3Text = (TextView) findViewById(R.id.txtSensor3_user_lockeye_config);

        bottomModeMainLayout = (LinearLayout) findViewById(R.id.llayoutBottomModeMain_user_lockeye_config);
        bottomModeDismissArmLayout = (LinearLayout) findViewById(R.id.llayoutBottomModeDismissArm_user_lockeye_config);
        safeDismissLayout = (LinearLayout) findViewById(R.id.llayoutSafeDismiss_user_lockeye_config);
        temperDismissLayout = (LinearLayout) findViewById(R.id.llayoutTemperDismiss_user_lockeye_config);
        breakDismissLayout = (LinearLayout) findViewById(R.id.llayoutBreakDismiss_user_lockeye_config);
        invadeDismissLayout = (LinearLayout) findViewById(R.id.llayoutInvadeDismiss_user_lockeye_config);
        ImageView temperDismissBtn = (ImageView) findViewById(R.id.imgTemperDismissBtn_user_lockeye_config);
        ImageView breakDismissBtn = (ImageView) findViewById(R.id.imgBreakDismissBtn_user_lockeye_config);
        ImageView invadeDismissBtn = (ImageView) findViewById(R.id.imgInvadeDismissBtn_user_lockeye_config);

        deviceUpdated = false;
        resumed = false;
        alarmFlags = 0;

        // For remote kinds the access level comes from a different session field per kind: 2 uses
        // flags, 3 uses level and 1 uses kind. mainActive forces level 1. Only level 1 keeps
        // the setup button. Local kind 0 always counts as level 1.
        if (kind != 0) {
            // An unexpected `kind` leaves the level at 0, which hides the setup button.
            securityLevel = 0;
            switch (kind) {
                case 2:
                    securityLevel = node.flags;
                    break;
                case 3:
                    securityLevel = node.level;
                    break;
                case 1:
                    securityLevel = node.kind;
                    break;
            }

            if (ApplicationIOTNoGroup.getInstance().mainActive) {
                securityLevel = 1;
            }
            if (securityLevel != 1) {
                setupButton.setVisibility(View.INVISIBLE);
            }
        } else {
            securityLevel = 1;
        }

        /****************************** 區域生成 ***********************/


        switch (device.deviceTypeCode) {
            case 329:
                LinearLayout subLayout01 = (LinearLayout) findViewById(R.id.llayoutSW02_user_lockeye_config);
                subLayout01.setVisibility(View.INVISIBLE);
                LinearLayout subLayout02 = (LinearLayout) findViewById(R.id.llayoutSensor2_user_lockeye_config);
                subLayout02.setVisibility(View.INVISIBLE);
                break;
            case 330:
                LinearLayout subLayout03 = (LinearLayout) findViewById(R.id.llayoutSW01_user_lockeye_config);
                subLayout03.setVisibility(View.INVISIBLE);
                LinearLayout subLayout04 = (LinearLayout) findViewById(R.id.llayoutSW02_user_lockeye_config);
                subLayout04.setVisibility(View.INVISIBLE);
                LinearLayout subLayout05 = (LinearLayout) findViewById(R.id.llayoutSensor2_user_lockeye_config);
                subLayout05.setVisibility(View.INVISIBLE);
                break;
        }


        /****************************** 通訊 ***********************/

        long[] channels = {device.extInfo.cameraIds[0]};
        videoPanel.currentSession = node;
        videoPanel.mode = kind;
        videoPanel.deviceManager = device;
        videoPanel.dialogHelper = dialog;
        videoPanel.deviceDb = session;
        videoPanel.registry = connection;
        videoPanel.relayListener = largeDataListener;
        videoPanel.handler = uiHandler;
        videoPanel.channelIds = channels;
        videoPanel.container = videoLayout;
        // Every field is assigned before `initArrays`, so it runs with all of them set.
        videoPanel.initArrays();


        // First draw from intent data, before any report arrives.
        refreshViews();
        refreshGuardIcon();

        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);

        homeButton.setClickable(true);
        homeButton.setOnClickListener(clickListener);

        setupButton.setClickable(true);
        setupButton.setOnClickListener(clickListener);

        dismissArmButton.setClickable(true);
        dismissArmButton.setOnClickListener(clickListener);

        sw01Toggle.setClickable(true);
        sw01Toggle.setOnClickListener(clickListener);

        sw02Toggle.setClickable(true);
        sw02Toggle.setOnClickListener(clickListener);

        historyButton.setClickable(true);
        historyButton.setOnClickListener(clickListener);

        guardButton.setClickable(true);
        guardButton.setOnClickListener(clickListener);

        lockToggle.setClickable(true);
        lockToggle.setOnClickListener(clickListener);

        pictureButton.setClickable(true);
        pictureButton.setOnClickListener(clickListener);

        // Talk uses `clickListener`, so talking is toggled on and off by taps.
        talkButton.setClickable(true);
        talkButton.setOnClickListener(clickListener);

        temperDismissBtn.setClickable(true);
        temperDismissBtn.setOnClickListener(clickListener);

        breakDismissBtn.setClickable(true);
        breakDismissBtn.setOnClickListener(clickListener);

        invadeDismissBtn.setClickable(true);
        invadeDismissBtn.setOnClickListener(clickListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks guard closing helpers that `onCreate` might not have reached.
        if (session != null) {
            session.close();
        }
        if (connection != null) {
            connection.close();
        }
        dialog.dismissAlert();
        videoPanel.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set before the interrupt so `pollTask` stops even when the interrupt is
        // caught during its sleep.
        stopPolling = true;
        if (pollThread != null) {
            if (pollThread.isAlive()) {
                pollThread.interrupt();
            }
        }
        videoPanel.onDestroy();
        if (talkButton != null) {
            talkButton.setImageResource(R.drawable.img_doorbell_sound_circle);
        }
        // Resets talk so a tap during pause does nothing and talking restarts idle.
        talkState = 0;
        // Local kind never connected, so only remote kinds disconnect.
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.stop();
        // Stopping and clearing the retry keeps it from reconnecting after the screen is gone.
        if (retryTask != null) {
            retryTask.stop();
            retryTask = null;
        }
        dialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second resume with no child result in between, for example returning from another app,
        // closes the screen with -77 instead of reconnecting.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        foregroundReceiver.start();
        talkState = 1;
        videoPanel.reset();
        if (kind != 0) {
            /****************************** 連線至設備 ***********************/
            sendStatusRequest();
            long[] channels = {device.macAddress};
            NetClient service = NetClient.getInstance();
            // `forceMode` 2 chooses the `connect` overload with an extra argument 1.
            if (forceMode == 2) {
                service.connect(getApplicationContext(), node, kind, channels, largeDataListener, connectListener, 1);
            } else {
                service.connect(getApplicationContext(), node, kind, channels, largeDataListener, connectListener);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is device.macAddress narrowed to int, so only its low 32 bits are used.
        if (device != null)
            mgr.cancel((int) device.macAddress);
        else
            mgr.cancel(1);
    }

	/********************** Multi - Thread *********************/

    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            int counter = 0;

            while (!Thread.interrupted() && !stopPolling) {
                if (counter == 0) {
                    NetMessage request = new NetMessage();
                    request.flags = (byte) 0x00;
                    request.flags2 = (byte) 0xEB;

                    NetMessage.Header addInfo = new NetMessage.Header();
                    device.storeStamp(addInfo);

                    request.buffer = addInfo.toBytes();
                    request.subtype = 0x13;
                    NetClient.getInstance().sendData(request.toBytes());
                }
                counter += 1;
                if (counter > 100) {
                    counter = 0;
                }
                if (stopPolling)
                    return;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                if (stopPolling)
                    return;
            }
        }
    };


    /********************* Process ************************/
    // 同步狀態
    private void sendStatusRequest() {
        // Nothing is sent in local kind.
        if (kind == 0)
            return;
        NetMessage msg = new NetMessage();
        msg.flags = (byte) 0x00;
        msg.flags2 = (byte) 0x1B;

        NetMessage.Header addInfo = new NetMessage.Header();
        // The header carries only the session timestamp. The device fields stay 0, so the request
        // is not tied to one device.
        addInfo.sessionId = node.timestamp;
        addInfo.timestamp = 0;
        addInfo.port = 0;
        addInfo.flags = 0;
        msg.buffer = addInfo.toBytes();
        msg.subtype = 0x13;
        NetClient.getInstance().sendData(msg.toBytes(), node, kind);
    }

    // 解除異常, 解除安全警戒, 解除設防命令
    private void dismissAlarm(int type) {
        // In local kind or with no device, nothing is sent.
        if (kind == 0)
            return;
        if (device == null)
            return;
        NetMessage request = new NetMessage();
        request.flags = (byte) 0x04;
        request.flags2 = (byte) 0x15;

        NetMessage.AddressInfo addInfo = new NetMessage.AddressInfo();
        device.storeStamp(addInfo.header);
        // Type 1 maps to address 12, 2 to 13 and 3 to 14. Any other value falls to 15.
        if (type == 1)
            addInfo.address = 12;
        else if (type == 2)
            addInfo.address = 13;
        else if (type == 3)
            addInfo.address = 14;
        else
            addInfo.address = 15;
        addInfo.beta = 0x0001;
        // `Arrays.copyOf` cuts the phone-number bytes to 20 or pads them with zeros up to 20, so
        // the field is always 20 bytes. For example, an 11-digit number gets 9 zero bytes after
        // it.
        addInfo.host = Arrays.copyOf(session.getUserPhoneNumber().getBytes(), 20);
        request.buffer = addInfo.toBytes();
        request.subtype = 0x2B;
        NetClient.getInstance().sendData(request.toBytes(), node, kind);
    }

    // 以節點編號發送 0x7A 訊息
    private void sendPing(GuardedConnection.SessionData node) {
        if (node == null)
            return;
        NetMessage request = new NetMessage();
        request.flags2 = (byte) 0x7A;
        request.subtype = 0x08;
        long id = node.timestamp;
        // The 64-bit timestamp is written little-endian into `buffer` bytes 0 to 7. For example,
        // id 0x0102 gives 0x02, 0x01 and six zeros. `buffer` must already hold at least 8 bytes.
        request.buffer[0] = (byte) (id & 0xFF);
        request.buffer[1] = (byte) ((id >> 8) & 0xFF);
        request.buffer[2] = (byte) ((id >> 16) & 0xFF);
        request.buffer[3] = (byte) ((id >> 24) & 0xFF);
        request.buffer[4] = (byte) ((id >> 32) & 0xFF);
        request.buffer[5] = (byte) ((id >> 40) & 0xFF);
        request.buffer[6] = (byte) ((id >> 48) & 0xFF);
        request.buffer[7] = (byte) ((id >> 56) & 0xFF);
        // Sent with kind 2 and the session's own `mode`. `onConnectComplete` calls this only for
        // kind 2.
        NetClient.getInstance().sendData(request.toBytes(), node, 2, node.mode);
    }

    // 發送裝置命令
    private void sendDeviceCommand(DeviceRecord node, short cmd, short arg) {
        if (kind == 0)
            return;
        if (node == null)
            return;
        NetMessage request = new NetMessage();
        request.flags = (byte) 0x04;
        request.flags2 = (byte) 0x15;

        NetMessage.AddressInfo addInfo = new NetMessage.AddressInfo();
        node.storeStamp(addInfo.header);
        addInfo.address = cmd;
        addInfo.beta = arg;
        // Same 20-byte zero-padded phone-number field as in `dismissAlarm`.
        addInfo.host = Arrays.copyOf(session.getUserPhoneNumber().getBytes(), 20);

        request.buffer = addInfo.toBytes();
        request.subtype = 0x2B;
        NetClient.getInstance().sendData(request.toBytes(), this.node, kind);
    }

    // 更新顯示
    private void refreshViews() {
        // With no device or no extra info nothing is drawn. Callers then keep whatever is on
        // screen.
        if (device == null)
            return;
        if (device.extInfo == null)
            return;

        switch (this.viewMode) {
            case VIEW_MODE_MAIN:
                bottomModeMainLayout.setVisibility(View.VISIBLE);
                bottomModeDismissArmLayout.setVisibility(View.GONE);
                homeButton.setVisibility(View.VISIBLE);
                // Set again on every redraw because the dismiss mode hides the setup button.
                if (securityLevel != 1) {
                    setupButton.setVisibility(View.INVISIBLE);
                } else {
                    setupButton.setVisibility(View.VISIBLE);
                }

                // Names of 10 or more characters drop from 20 sp to 16 sp.
                if (device.name.length() >= 10) {
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                    titleText.setText(device.name);
                } else {
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                    titleText.setText(device.name);
                }
                // `lockFlags` bit 0x02 is the door (set means open) and bit 0x01 is the lock (set
                // means locked). Setting the toggle here brings it back in line with reported
                // state after a click.
                byte isDoor = (byte) (device.extInfo.lockFlags & 0x02);
                byte isLock = (byte) (device.extInfo.lockFlags & 0x01);
                if (isLock == 0) {
                    lockImage.setImageResource(R.drawable.img_lockeye_lock_off);
                    lockToggle.setChecked(false);
                } else {
                    lockImage.setImageResource(R.drawable.img_lockeye_lock_on);
                    lockToggle.setChecked(true);
                }
                if (isDoor == 0) {
                    doorImage.setImageResource(R.drawable.img_lockeye_door_close);
                } else {
                    doorImage.setImageResource(R.drawable.img_lockeye_door_open);
                }

                // -1 is green, 0 is red, and any other value is yellow.
                if (device.extInfo.batteryState == -1) {
                    batteryImage.setImageResource(R.drawable.img_lockeye_battery_green);
                } else if (device.extInfo.batteryState == 0) {
                    batteryImage.setImageResource(R.drawable.img_lockeye_battery_red);
                } else
                    batteryImage.setImageResource(R.drawable.img_lockeye_battery_yellow);

                byte isSensor1 = (byte) (device.extInfo.sensorBits & 0x01);
                byte isSensor2 = (byte) (device.extInfo.sensorBits & 0x02);
                byte isSensor3 = (byte) (device.extInfo.sensorBits & 0x04);

                // Bit 0x80 of `sensorFlags` gates all three lights. When it is clear, every light
                // is black whatever `sensorBits` says.
                if ((device.extInfo.sensorFlags & 0x80) == 0) {
                    sensor1Light.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
                } else {
                    if (isSensor1 == 0) {
                        sensor1Light.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
                    } else {
                        sensor1Light.setImageResource(R.drawable.img_item_overheaddoor_redlight);
                    }
                }

                if ((device.extInfo.sensorFlags & 0x80) == 0) {
                    sensor2Light.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
                } else {
                    if (isSensor2 == 0) {
                        sensor2Light.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
                    } else {
                        sensor2Light.setImageResource(R.drawable.img_item_overheaddoor_redlight);
                    }
                }

                if ((device.extInfo.sensorFlags & 0x80) == 0) {
                    sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
                } else {
                    if (isSensor3 == 0) {
                        sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
                    } else {
                        sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_redlight);
                    }
                }

                byte switch01Value = (byte) (device.extInfo.switchFlags & 0x01);
                byte switch02Value = (byte) (device.extInfo.switchFlags & 0x02);

                if (switch01Value == 0) {
                    sw01Toggle.setChecked(false);
                } else {
                    sw01Toggle.setChecked(true);
                }
                if (switch02Value == 0) {
                    sw02Toggle.setChecked(false);
                } else {
                    sw02Toggle.setChecked(true);
                }

                sensor1Text.setText(device.extInfo.sensor1Name);
                sensor2Text.setText(device.extInfo.sensor2Name);
                sensor3Text.setText(device.extInfo.sensor3Name);
                sw01Text.setText(device.extInfo.relay1Name);
                sw02Text.setText(device.extInfo.relay2Name);

                // The dismiss entry button appears only while some alarm bit is pending.
                if (device.extInfo.dismissFlags == 0) {
                    dismissArmButton.setVisibility(View.GONE);
                } else {
                    dismissArmButton.setVisibility(View.VISIBLE);
                }

                break;
            case VIEW_MODE_DISMISSARM:
                bottomModeMainLayout.setVisibility(View.GONE);
                bottomModeDismissArmLayout.setVisibility(View.VISIBLE);
                // Home and setup are hidden so back is the only way out of this panel.
                homeButton.setVisibility(View.INVISIBLE);
                setupButton.setVisibility(View.INVISIBLE);
                dismissArmButton.setVisibility(View.GONE);

                // Each set bit shows its own panel: 0x0004 tamper, 0x0002 break, 0x0001 intrusion.
                // For example, 0x0005 shows tamper and intrusion. With no bits set, only the safe
                // panel shows.
                boolean isTemper = (device.extInfo.dismissFlags & 0x0004) != 0;
                boolean isBreak = (device.extInfo.dismissFlags & 0x0002) != 0;
                boolean isInvade = (device.extInfo.dismissFlags & 0x0001) != 0;

                if (isTemper || isBreak || isInvade) {
                    safeDismissLayout.setVisibility(View.GONE);
                    if (isTemper) {
                        temperDismissLayout.setVisibility(View.VISIBLE);
                    } else {
                        temperDismissLayout.setVisibility(View.GONE);
                    }
                    if (isBreak) {
                        breakDismissLayout.setVisibility(View.VISIBLE);
                    } else {
                        breakDismissLayout.setVisibility(View.GONE);
                    }
                    if (isInvade) {
                        invadeDismissLayout.setVisibility(View.VISIBLE);
                    } else {
                        invadeDismissLayout.setVisibility(View.GONE);
                    }
                } else {
                    safeDismissLayout.setVisibility(View.VISIBLE);
                    temperDismissLayout.setVisibility(View.GONE);
                    breakDismissLayout.setVisibility(View.GONE);
                    invadeDismissLayout.setVisibility(View.GONE);
                }

                break;
        }
    }

    // 更新佈防圖示
    private void refreshGuardIcon() {
        // Skips missing data and the dismiss mode, where the guard button is not shown.
        if (device == null)
            return;
        if (device.extInfo == null)
            return;
        if (viewMode != VIEW_MODE_MAIN)
            return;
        // 是否包含門鎖狀態旗標(電子鎖未鎖住)
        byte alarmFlags = device.extInfo.sensorBits;
        if ((device.extInfo.lockFlags & 0x01) == 0)
            alarmFlags |= 0x08;
        // 與警報旗標比較，獲得最終旗標
        alarmFlags &= device.extInfo.alarmMask;
        // The same masked warning bits as the guard click. Storing them keeps `alarmFlags` current
        // between clicks.
        this.alarmFlags = alarmFlags;

        // Armed shows red when `guardAlarm` is set and blue otherwise. Disarmed shows yellow when
        // any masked warning is set and gray otherwise. For example, disarmed with an open lock
        // and 0x08 in the mask gives yellow.
        if (device.extInfo.guardState != 0) {
            if (device.extInfo.guardAlarm != 0) {
                guardButton.setImageResource(R.drawable.img_lockeye_guard_red);
            } else {
                guardButton.setImageResource(R.drawable.img_lockeye_guard_blue);
            }
        } else {
            if (alarmFlags != 0x0) {
                guardButton.setImageResource(R.drawable.img_lockeye_guard_yellow);
            } else {
                guardButton.setImageResource(R.drawable.img_lockeye_guard_gray);
            }
        }
    }


}
