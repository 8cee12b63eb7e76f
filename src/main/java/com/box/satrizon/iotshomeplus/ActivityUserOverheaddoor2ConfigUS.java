/*
 * Drives a control screen for one overhead door record: sensor lights, relay switches, lock and
 * guard state, up/pause/down commands, and optional live video from a linked camera. onCreate
 * reads the door record, session node, kind, connect mode and camera record from the intent and
 * shapes the views by device type code; onResume then connects through NetClient. connectListener
 * merges the matching record, requests status and starts video by HiCamera, by direct RTSP, or by
 * RTSP tunnelled through task 51501 and a local bridge on port 5999 that pollRunnable negotiates.
 * recvListener merges pushed records and redraws; onPause stops threads, streams and the
 * connection.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.Native.FFRTSP;
import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.hicamplay.widget.ViewGLMonitorExt;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.utility.TcpBridge;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.DisplayUtils;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Three worker threads share state with the UI thread: touchThread times the add-video hint,
 * pollThread runs the camera link phases, and backThread watches a back-press teardown. holdTicks,
 * stateTicks and phase are volatile because both sides write them. stopFlag is the common signal
 * that makes each of the three loops exit.
 */
@SuppressLint("Wakelock")
public class ActivityUserOverheaddoor2ConfigUS extends Activity {
    /**
     * Hosts the video view, which is either the GL render view or the HiCamera monitor view. For
     * types 348, 349 and 350 its background also shows the door picture and the up or down
     * animation.
     */
    LinearLayout videoLayout;
    ImageView upImage;
    ImageView pauseImage;
    ImageView downImage;
    /**
     * Made visible by MSG_CONTINUE when touchRunnable starts and hidden again by MSG_PAUSE when it
     * ends, so it shows only for a short time after a portrait touch on the video area.
     */
    ImageView addVideoImage;
    TextView nameText;
    TextView swText;
    TextView sw2Text;
    /**
     * Set by onConnectFail and by PHASE_FINISH. backRunnable stops waiting once it is set, and
     * onBackPressed clears it just before starting a new backThread so an old value cannot end the
     * new wait early.
     */
    boolean connectFailed;
    ToggleButton lockToggle;
    /**
     * Enabled only for types 302, 336, 337 and 350 in onCreate; started in each onResume that does
     * not close the activity and stopped in onPause.
     */
    private Receive_Foreground foreground;
    private Thread touchThread;
    private Thread pollThread;
    private Thread backThread;
    /**
     * From the FORCEMODE extra; only the value 2 changes behaviour, making onResume use the
     * connect overload with a trailing argument of 1.
     */
    private int forceMode;
    ToggleButton swToggle;
    ToggleButton sw2Toggle;
    TextView sensor1Text;
    TextView sensor2Text;
    TextView sensor3Text;
    ImageView sensorLight1;
    ImageView sensorLight2;
    ImageView sensorLight3;
    /**
     * Starts at -1, which matches no orientation value, so the first onConfigurationChanged always
     * re-runs the layout switch.
     */
    private int lastOrientation = -1;
    /**
     * From the HICAM_MODE extra. When true, video comes from HiCamera with the HICAM_*
     * credentials, and the RTSP, bridge and pollThread paths are skipped in connect, failure, back
     * and pause handling.
     */
    private boolean hicamMode;
    LinearLayout guardLayout;
    TextView guardText;
    ImageView guardImage;
    LinearLayout videoToolsLayout;
    ImageView soundImage;
    ImageView talkImage;
    ImageView addVideoTopImage;
    ImageView upLandImage;
    ImageView pauseLandImage;
    ImageView downLandImage;
    ToggleButton swLandToggle;
    private String hiUid;
    private String hiUser;
    private String hiPassword;
    /**
     * Created in onLargeDataRecv, started by startRtsp or startRtspDirect only when connectMode >
     * 0, and stopped and cleared by stopStreams. Bytes it reads come back to recvListener as cmd
     * 5999 and go out on task 51501; task bytes arriving on 51501 are written into it.
     */
    private TcpBridge bridge;
    ToggleButton sw2LandToggle;
    RelativeLayout titleLayout;
    LinearLayout ctrlLandLayout;
    LinearLayout intraToolLayout;
    LinearLayout bottomToolLayout;
    RelativeLayout videoTopLayout;
    /**
     * Session the device is reached through: from the NODE extra or an empty one, then replaced by
     * the session passed to onConnectComplete. Its timestamp matches failure callbacks and the
     * 0x7e reply to this session.
     */
    GuardedConnection.SessionData node;
    /**
     * Working copy that click handlers change at once, before any reply, and that recvListener
     * overwrites from pushed records. refreshViews and updateGuardLabels draw only from this copy.
     */
    DeviceRecord device;
    /**
     * Last applied state. Incoming records must match it (equals on the header, or sequence,
     * macAddress and kind) before anything is merged, and a full record that matches it causes no
     * redraw.
     */
    DeviceRecord savedDevice;
    /**
     * From DEVICE_CAMERA; null turns off every video route. deviceTypeCode 19 selects startRtsp
     * with the camera's configured RTSP fields, any other value selects startRtspDirect with
     * guildName as the host.
     */
    DeviceRecord cameraDevice;
    private DialogManager dialogs;
    /**
     * 0 runs without a connection: every send method returns early and onCreate fills demo
     * identifiers. 1, 2 and 3 pick which node list is searched and which node field gives the
     * role, and onRecv drops data for any other kind.
     */
    private int kind;
    private SettingsStore settings;
    /**
     * 0 plays RTSP straight from the camera address. 1 and 2 tunnel RTSP through task 51501: mode
     * 2 registers against a service message address and sends a Counters request, mode 1 uses the
     * node token or label and sends the camera host.
     */
    private int connectMode;
    /**
     * Counts 65 ms sleeps in touchRunnable; each new portrait touch resets it to 0, which keeps
     * the hint visible longer.
     */
    private volatile int holdTicks;
    /**
     * Tick counter for the current pollRunnable phase. PHASE_WAIT_LINK2 uses it to space resends,
     * and every phase change resets it to 0.
     */
    private volatile int stateTicks;
    /**
     * Shared exit signal for touchRunnable, pollRunnable and backRunnable. Set by onPause,
     * onConnectFail, cancelListener, the 0x76 camera record and PHASE_FINISH; cleared only when a
     * new touch thread or poll thread is started.
     */
    private boolean stopFlag;
    /**
     * Current pollRunnable state, one of the PHASE_* values. The UI thread moves it too:
     * onBackPressed and the media reply jump to PHASE_STOP_STREAM or PHASE_WAIT_NODE.
     */
    private volatile int phase;
    /**
     * Bitwise AND of genderByte and bodyIndex, recomputed by updateGuardLabels and by the guard
     * click. Each set bit names one sensor: 1 for sensor 1, 2 for sensor 2, 4 for sensor 3.
     */
    private byte guardFlags;
    /**
     * Set when a child activity returns an updated DEVICE. The next onConnectComplete then keeps
     * that copy instead of the entry in the node's list, and clears the flag.
     */
    private boolean nodeReplaced;
    /**
     * Non-null while a reconnect attempt is pending, and a connect failure that finds it set is
     * treated as final. onConnectComplete and onPause clear it.
     */
    private ConnectWaiter connectWaiter;
    /**
     * Reset in onResume. When set, a ready media reply goes to PHASE_STOP_STREAM instead of
     * registering the task, PHASE_FINISH posts a toast instead of finishing, and onBackPressed
     * skips the tunnel teardown.
     */
    private boolean backRequested;
    /**
     * Set by the first back press during a tunnelled stream or by cancelListener. A second back
     * press then leaves at once, and PHASE_WAIT_NODE turns it into PHASE_STOP_STREAM.
     */
    private boolean cancelRequested;
    /**
     * True after a media reply of kind 6 and false after kind 7; onBackPressed runs the tunnel
     * teardown only while it is true.
     */
    private boolean streamReady;
    /**
     * Set in the first onResume and cleared in onActivityResult. If onResume runs while it is
     * still set, the screen was returned to some way other than a child activity finishing, and
     * the activity closes with -77.
     */
    private boolean resumeGuard;
    /**
     * 1 enables the settings button and the camera setting screen. onCreate derives it from the
     * node field chosen by kind and forces it to 1 when mainActive is set or kind is 0.
     */
    private byte role;
    /**
     * Set by PHASE_FINISH after it has already released the camera link itself, so onPause does
     * not send a second release.
     */
    private boolean finishedFlag;
    private HiCamera hiCam;
    private ViewGLMonitorExt monitorView;
    /**
     * HiCamera bookkeeping: monitorAdded keeps the monitor view from being added twice,
     * liveShowing and hiCamConnected follow the camera callbacks, and speakerOn and talking follow
     * the sound and talk buttons.
     */
    private boolean monitorAdded;
    private boolean liveShowing;
    private boolean hiCamConnected;
    private boolean speakerOn;
    private boolean talking;
    private FFRTSP rtsp;
    private FFGLRender glRender;
    /**
     * Held while video plays; setWakeLock(true) acquires a new lock only if none is held, and
     * onPause releases it.
     */
    PowerManager.WakeLock wakeLock = null;
    /**
     * Both request codes open child screens. RESULT_OK from REQUEST_SETTING, or from
     * REQUEST_EXPAND with NEED_FINISH, closes this screen with -77.
     */
    private static final int REQUEST_EXPAND = 62;
    private static final int REQUEST_SETTING = 63;
    /**
     * Message codes for uiHandler: MSG_CONTINUE and MSG_PAUSE show and hide the add-video hint,
     * the others show progress, dismiss it, reopen video or toast a camera failure.
     */
    private static final int MSG_PAUSE = 1;
    private static final int MSG_NETWORK_ERROR = 5;
    /**
     * States of pollRunnable. The normal path is SEND_CONNECT, WAIT_LINK1, WAIT_LINK2, then
     * WAIT_NODE once the media reply arrives; teardown runs STOP_STREAM, BUILD_STREAM, FINISH, and
     * FINISH closes the activity. They share numbers with the MSG_* codes but are only ever
     * compared with phase.
     */
    private static final int PHASE_WAIT_NODE = 0;
    private static final int MSG_REOPEN = 4;
    private static final int MSG_CONTINUE = 0;
    private static final int PHASE_SEND_CONNECT = 1;
    private static final int PHASE_WAIT_LINK1 = 2;
    private static final int PHASE_WAIT_LINK2 = 3;
    private static final int MSG_CAMERA_FAIL = 7;
    private static final int PHASE_STOP_STREAM = 4;
    private static final int PHASE_BUILD_STREAM = 5;
    private static final int MSG_CONNECT_FAIL = 6;
    private static final int PHASE_FINISH = 6;


    // 如果是橫屏,就把部分圖標換到下面這排控制去顯示
    // 如果是豎屏,就把下面這排控制隱藏
    private void updateLayoutForOrientation() {
        // Portrait is judged by current display width and height in isPortrait, not by
        // lastOrientation, so onStart can call this before any configuration change is seen.
        boolean isPortrait = isPortrait();
        if (isPortrait) {
            // 隱藏橫屏佈局
            ctrlLandLayout.setVisibility(View.GONE);
            swLandToggle.setVisibility(View.GONE);
            sw2LandToggle.setVisibility(View.GONE);
            // 顯示豎屏佈局元素
            switch (device.deviceTypeCode) {
                case 305:
                case 317:
                case 335:
                case 338:
                case 342:
                    swText.setVisibility(View.GONE);
                    swToggle.setVisibility(View.GONE);
                    sw2Text.setVisibility(View.GONE);
                    sw2Toggle.setVisibility(View.GONE);
                    break;
                case 29:
                case 308:
                case 324:
                case 336:
                    sw2Text.setVisibility(View.GONE);
                    sw2Toggle.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            titleLayout.setVisibility(View.VISIBLE);
            intraToolLayout.setVisibility(View.VISIBLE);
            bottomToolLayout.setVisibility(View.VISIBLE);
            // 調整 videoTopLayout 的 LayoutParams 以縮減高度
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoTopLayout.getLayoutParams();
            if (params != null) {
                params.leftMargin = (int) DisplayUtils.dpToPx(10, getApplicationContext());
                params.rightMargin = (int) DisplayUtils.dpToPx(8, getApplicationContext());
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.height = 0; // 取消固定高度
                params.weight = 0.2f; // 爲 videoTopLayout 分配權重
                videoTopLayout.setLayoutParams(params);
            }
            // The video tools row gets weight 0.2 in portrait and 0.1 in landscape, so the video
            // takes a larger share when the device is turned.
            LinearLayout.LayoutParams videoToolsParams = (LinearLayout.LayoutParams)
                    videoToolsLayout.getLayoutParams();
            if (videoToolsParams != null) {
                videoToolsParams.weight = 0.2f;
                videoToolsLayout.setLayoutParams(videoToolsParams);
            }
        } else {
            // 隱藏豎屏佈局元素
            titleLayout.setVisibility(View.GONE);
            intraToolLayout.setVisibility(View.GONE);
            bottomToolLayout.setVisibility(View.GONE);

            // 顯示橫屏佈局
            ctrlLandLayout.setVisibility(View.VISIBLE);
            // 根據 device.type 判斷顯示哪些具體控件
            switch (device.deviceTypeCode) {
                case 29:
                case 308:
                case 324:
                case 336:
                    swLandToggle.setVisibility(View.VISIBLE);
                    sw2LandToggle.setVisibility(View.GONE);
                    break;
                case 305:
                case 317:
                case 335:
                case 338:
                case 342:
                    swLandToggle.setVisibility(View.GONE);
                    sw2LandToggle.setVisibility(View.GONE);
                    break;
                default:
                    swLandToggle.setVisibility(View.VISIBLE);
                    sw2LandToggle.setVisibility(View.VISIBLE);
                    break;
            }
            // 調整 videoTopLayout 的 LayoutParams 以恢復原始狀態
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoTopLayout.getLayoutParams();
            if (params != null) {
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                params.weight = 0f; // 取消權重
                params.setMargins(0, 0, 0, 0); // 清除額外的margin
                videoTopLayout.setLayoutParams(params);
            }
            LinearLayout.LayoutParams videoToolsParams = (LinearLayout.LayoutParams)
                    videoToolsLayout.getLayoutParams();
            if (videoToolsParams != null) {
                videoToolsParams.weight = 0.1f;
                videoToolsLayout.setLayoutParams(videoToolsParams);
            }
        }
    }

    /**
     * 更新佈防狀態顯示
     * 根據不同設備類型和狀態設置佈防按鈕的顯示
     */
    private void updateGuardLabels() {
        // av aliases device.doorInfo; the method only reads the record and changes guardFlags and
        // the two guard views.
        DeviceRecord.AvatarData av = this.device.doorInfo;
        // Example: genderByte 0x05 and bodyIndex 0x04 give guardFlags 0x04, which turns the
        // guard-off image yellow below for types other than 336, 337 and 350.
        guardFlags = (byte) (av.genderByte & av.bodyIndex);
        if (av.guardOn != 0) {
            this.guardText.setText(this.getString(R.string.act_user_overheaddoor2_security_on));
            // With guard on, guardAlarm alone chooses red over green; guardFlags is not consulted.
            if (this.device.doorInfo.guardAlarm != 0) {
                this.guardImage.setImageResource(R.drawable.img_relay_guard_on_red);
            } else {
                this.guardImage.setImageResource(R.drawable.img_relay_guard_on_green);
            }
        } else {
            this.guardText.setText(this.getString(R.string.act_user_overheaddoor2_security_off));
            boolean showWarning;
            // For 336, 337 and 350 the yellow warning depends only on genderByte being 2; every
            // other type warns when guardFlags has any bit set.
            switch (this.device.deviceTypeCode) {
                case 336:
                case 337:
                case 350:
                    showWarning = (device.doorInfo.genderByte == 2);
                    break;
                default:
                    showWarning = (this.guardFlags != 0);
                    break;
            }
            if (showWarning) {
                this.guardImage.setImageResource(R.drawable.img_relay_guard_off_yellow);
            } else {
                this.guardImage.setImageResource(R.drawable.img_relay_guard_off_green);
            }
        }
    }

    /**
     * 刷新設備狀態顯示
     * 根據設備數據更新所有UI元素顯示，包括傳感器狀態、開關狀態等
     */
    private void refreshViews() {
        // 根據名稱長度設置字體大小
        if (this.device.name.length() >= 10) {
            this.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        } else {
            this.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        }
        this.nameText.setText(this.device.name);
        // 更新傳感器3狀態顯示
        if ((this.device.doorInfo.legIndex & 0x80) == 0) {
            this.sensorLight3.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
            this.sensor3Text.setText(this.getString(R.string.act_user_overheaddoor2_sensor3_triggle_no));
        } else if ((this.device.doorInfo.bodyIndex & 4) > 0) {
            this.sensorLight3.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            this.sensor3Text.setText(this.getString(R.string.act_user_overheaddoor2_sensor3_triggle_on));
        } else {
            this.sensorLight3.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            this.sensor3Text.setText(this.getString(R.string.act_user_overheaddoor2_sensor3_triggle_off));
        }
        // 根據不同設備類型設置不同的顯示
        switch (this.device.deviceTypeCode) {
            case 29:
            case 305:
            case 335:
            case 338:
            case 342:
                this.sensorLight2.setVisibility(View.GONE);
                this.sensor2Text.setVisibility(View.GONE);
                break;
            case 308:
            case 317:
            case 324:
            case 336:
            case 349:
                if ((this.device.doorInfo.legIndex & 0x80) == 0) {
                    this.sensorLight2.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
                    this.sensor2Text.setText(this.getString(R.string.act_user_overheaddoor2_sensor2_triggle_no));
                } else if ((this.device.doorInfo.bodyIndex & 2) > 0) {
                    this.sensorLight2.setImageResource(R.drawable.img_item_overheaddoor_redlight);
                    this.sensor2Text.setText(this.getString(R.string.act_user_overheaddoor2_sensor2_triggle_on));
                } else {
                    this.sensorLight2.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
                    this.sensor2Text.setText(this.getString(R.string.act_user_overheaddoor2_sensor2_triggle_off));
                }
                break;
            default:
                if ((this.device.doorInfo.legIndex & 0x80) == 0) {
                    this.sensorLight2.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
                } else if ((this.device.doorInfo.bodyIndex & 2) > 0) {
                    this.sensorLight2.setImageResource(R.drawable.img_item_overheaddoor_redlight);
                } else {
                    this.sensorLight2.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
                }
                this.sensor2Text.setText(this.device.doorInfo.sensor2Name);
                break;
        }
        if ((this.device.doorInfo.legIndex & 0x80) == 0) {
            this.sensorLight1.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
        } else if ((this.device.doorInfo.bodyIndex & 1) > 0) {
            this.sensorLight1.setImageResource(R.drawable.img_item_overheaddoor_redlight);
        } else {
            this.sensorLight1.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
        }
        this.sensor1Text.setText(this.device.doorInfo.sensor1Name);
        this.swText.setText(this.device.doorInfo.relay1Name);
        this.sw2Text.setText(this.device.doorInfo.relay2Name);
        // 更新開關狀態
        boolean checked = ((this.device.doorInfo.faceIndex & 1) != 0);
        if (checked != this.swToggle.isChecked()) {
            this.swToggle.setChecked(checked);
        }
        if (checked != this.swLandToggle.isChecked()) {
            this.swLandToggle.setChecked(checked);
        }
        checked = ((this.device.doorInfo.faceIndex & 2) != 0);
        if (checked != this.sw2Toggle.isChecked()) {
            this.sw2Toggle.setChecked(checked);
        }
        if (checked != this.sw2LandToggle.isChecked()) {
            this.sw2LandToggle.setChecked(checked);
        }
        // 更新暫停按鈕狀態
        if (this.device.doorInfo.levelByte == 2 && this.device.doorInfo.classByte == 0) {
            if (this.device.deviceTypeCode == 348) {
                checked = ((this.device.doorInfo.faceIndex & 1) != 0);
            } else {
                checked = ((this.device.doorInfo.faceIndex & 4) != 0);
            }
            if (checked) {
                this.pauseImage.setImageResource(R.drawable.selector_item_button_overhead_stop_press);
                this.pauseLandImage.setImageResource(R.drawable.selector_item_button_overhead_stop_press);
            } else {
                this.pauseImage.setImageResource(R.drawable.selector_item_button_overhead_stop);
                this.pauseLandImage.setImageResource(R.drawable.selector_item_button_overhead_stop);
            }
        } else {
            this.pauseImage.setImageResource(R.drawable.selector_item_button_overhead_stop);
            this.pauseLandImage.setImageResource(R.drawable.selector_item_button_overhead_stop);
        }
        // 更新鎖定狀態
        checked = (device.doorInfo.headIndex > 0);
        if (checked != this.lockToggle.isChecked()) {
            this.lockToggle.setChecked(checked);
        }
        if (checked) {
            this.upImage.setEnabled(false);
            this.pauseImage.setEnabled(false);
            this.downImage.setEnabled(false);
            this.upLandImage.setEnabled(false);
            this.pauseLandImage.setEnabled(false);
            this.downLandImage.setEnabled(false);
        } else {
            this.upImage.setEnabled(true);
            this.pauseImage.setEnabled(true);
            this.downImage.setEnabled(true);
            this.upLandImage.setEnabled(true);
            this.pauseLandImage.setEnabled(true);
            this.downLandImage.setEnabled(true);
        }
    }

    /**
     * onLargeDataRecv relays the video tunnel between the server task and the local bridge; onRecv
     * parses framed records whose third byte, dat[2], selects the record type.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String divId, int cmd, byte[] dat) {
            // Two-way relay: cmd 51501 is task traffic from the server, cmd 5999 is data the local
            // bridge read from the RTSP client, which leaves again as task data on 51501.
            if (cmd == 51501) {
                // A 262-byte payload with this fixed three-byte prefix is the start signal for the
                // tunnel; every other 51501 payload is stream data written into the bridge.
                if (dat.length == 262 && dat[0] == 0x24 && dat[1] == 0x00 && dat[2] == 0x69) {
                    // Posted to the UI thread because starting RTSP adds a view to videoLayout.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The bridge is created on port 5999 and given this same listener, and
                            // its data comes back through the cmd 5999 branch below. Without
                            // tunnel mode 1 and a non-zero tunnel id, no bridge is made and
                            // payloads on 51501 are dropped. An existing bridge is kept.
                            if (bridge == null && device.doorInfo.hairIndex == 1 && device.doorInfo.stampTime != 0L) {
                                bridge = new TcpBridge(5999);
                                bridge.setDataListener(ActivityUserOverheaddoor2ConfigUS.this.recvListener);
                            }
                            if (rtsp == null) {
                                if (cameraDevice != null && (cameraDevice.deviceTypeCode == 19
                                        ? !startRtsp("127.0.0.1") : !startRtspDirect("127.0.0.1"))) {
                                    Toast.makeText(getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                } else {
                    // The field is read once into a local so the null check and the send use the
                    // same object even if stopStreams clears the field meanwhile.
                    TcpBridge current = bridge;
                    if (current != null) {
                        current.send(dat);
                    }
                }
            } else if (cmd == 5999) {
                NetClient.getInstance().sendTaskData(51501, dat);
            }
        }

        @Override
        public void onRecv(byte[] dat, GuardedConnection.SessionData sdat, int kind, int port) {
            // Data for another kind, or with no session for kinds 1 and 3, is dropped; after that
            // dat[1] must be zero and dat[2] selects the record type.
            if (kind != ActivityUserOverheaddoor2ConfigUS.this.kind) {
                return;
            }
            if (kind == 1 && sdat == null) {
                return;
            }
            if (kind == 3 && sdat == null) {
                return;
            }
            if (dat[1] != 0x00) {
                return;
            }
            // Full records: a 0x42 record closes a progress dialog opened by a command, recognised
            // by its pollTimeoutListener, while a 0x1c record arriving under any showing dialog is
            // merged but not drawn.
            if (dat[2] == 0x1c || dat[2] == 0x42) {
                NetMessage msg = new NetMessage(dat);
                NetMessage.FullRecord2 fr2 = new NetMessage.FullRecord2();
                fr2.fromBytes(msg.buffer);
                // Records for other devices end here, matched against savedDevice.
                if (!savedDevice.equals(fr2.header)) return;
                if (dat[2] == 0x42 && dialogs.isShowing()) {
                    if (pollTimeoutListener.equals(dialogs.getTimeoutListener())) {
                        dialogs.dismiss();
                    }
                }
                // dev is a scratch record, loaded only to compare with savedDevice and to read the
                // new sensor-3 bit.
                DeviceRecord dev = new DeviceRecord((short) 0);
                dev.loadMessage2(fr2);
                // Compared against savedDevice, the previous snapshot, before device is overwritten
                // below. A record that matches the snapshot causes no redraw.
                boolean doRefresh = !dev.matchesByCode(savedDevice, fr2.header.port);
                // Keeps the screen as the user just set it while a dialog is up; the pending
                // dialog timeout or a later record redraws it.
                if (dialogs.isShowing() && dat[2] == 0x1c) {
                    doRefresh = false;
                }
                // For 348, 349 and 350 with sensors reporting (legIndex bit 0x80), a rising
                // sensor-3 bit plays the up animation and a falling one the down animation.
                // Example: old bodyIndex 0x01, new 0x05 gives newUp 4 and oldUp 0, so up plays.
                switch (device.deviceTypeCode) {
                    case 348:
                    case 349:
                    case 350:
                        if ((device.doorInfo.legIndex & 0x80) != 0) {
                            // Both bits must be read before device.loadMessage2 runs further
                            // down. After it, the old and new sensor-3 bits would be equal and no
                            // animation would start.
                            int newUp = dev.doorInfo.bodyIndex & 4;
                            int oldUp = 4 & device.doorInfo.bodyIndex;
                            if (newUp != 0 && oldUp == 0) {
                                animateDoor(true);
                            } else if (newUp == 0 && oldUp != 0) {
                                animateDoor(false);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // savedDevice becomes a copy of the merged state, so the next full record is compared
                // against what was just applied.
                device.loadMessage2(fr2);
                ActivityUserOverheaddoor2ConfigUS.this.savedDevice = device.copy();
                // Guard labels exist only for these types; 348 and 349 are redrawn here but not in
                // the connect or timeout redraws.
                if (doRefresh) {
                    refreshViews();
                    switch (device.deviceTypeCode) {
                        case 302:
                        case 336:
                        case 337:
                        case 348:
                        case 349:
                        case 350:
                            updateGuardLabels();
                            break;
                        default:
                            break;
                    }
                }
            } else if (dat[2] == -77 || dat[2] == -70) {
                NetMessage msg = new NetMessage(dat);
                NetMessage.ComplexBlock sr = new NetMessage.ComplexBlock();
                sr.fromBytes(msg.buffer);
                if (!savedDevice.equals(sr.header)) return;
                device.loadMessage2(sr);
                savedDevice.loadMessage2(sr);
                refreshViews();
            } else if (dat[2] == -55 || dat[2] == -52) {
                NetMessage msg = new NetMessage(dat);
                NetMessage.KeyBlock st = new NetMessage.KeyBlock();
                st.fromBytes(msg.buffer);
                NetMessage.Header hd = st.header;
                // State records are matched against savedDevice's sequence, macAddress and kind, and
                // they are merged without a redraw.
                if (hd.sessionId != savedDevice.sequence || hd.timestamp != savedDevice.macAddress || hd.flags != savedDevice.kind) {
                    return;
                }
                device.loadFromKeyBlock(st);
                savedDevice.loadFromKeyBlock(st);
            } else if (dat[2] == 0x61) {
                NetMessage msg = new NetMessage(dat);
                NetMessage.LargeRecord lr = new NetMessage.LargeRecord();
                lr.fromBytes(msg.buffer);
                NetMessage.BytePair media = new NetMessage.BytePair();
                media.readFrom(lr.payload, 0);
                if (lr.minor != 0) {
                    switch (media.kind) {
                        case 6:
                            // kind 6 with a status other than 1 means the camera link is ready:
                            // the task is registered, the screen kept on, and the open request
                            // sent on task 51501. phase returns to PHASE_WAIT_NODE so pollRunnable
                            // stops resending.
                            streamReady = true;
                            if (media.status != 1) {
                                if (backRequested) {
                                    phase = PHASE_STOP_STREAM;
                                } else {
                                    registerTask();
                                    setWakeLock(true);
                                    NetMessage rmsg = new NetMessage();
                                    rmsg.flags2 = 104;
                                    // Mode 2 sends the user id with the device sequence and
                                    // macAddress; mode 1 names the camera by sequence and
                                    // macAddress and sends its host (rtspHost for type 19,
                                    // guildName otherwise), cut or zero-padded to 24 bytes.
                                    if (connectMode == 2) {
                                        NetMessage.Counters req = new NetMessage.Counters();
                                        req.first = settings.getIdentifyId();
                                        req.second = device.sequence;
                                        req.third = device.macAddress;
                                        rmsg.buffer = req.toBytes();
                                        rmsg.subtype = 24;
                                        NetClient client = NetClient.getInstance();
                                        client.sendTaskData(51501, rmsg.toBytes());
                                    } else if (connectMode == 1) {
                                        NetMessage.LongPairBlock req = new NetMessage.LongPairBlock();
                                        req.firstId = cameraDevice.sequence;
                                        req.secondId = cameraDevice.macAddress;
                                        if (cameraDevice.deviceTypeCode == 19) {
                                            req.payload = Arrays.copyOf(cameraDevice.cameraInfo.rtspHost.getBytes(), 24);
                                        } else {
                                            req.payload = Arrays.copyOf(cameraDevice.auxiliaryInfo.guildName.getBytes(), 24);
                                        }
                                        rmsg.buffer = req.toBytes();
                                        rmsg.subtype = 40;
                                        NetClient client = NetClient.getInstance();
                                        client.sendTaskData(51501, rmsg.toBytes());
                                    }
                                    phase = PHASE_WAIT_NODE;
                                }
                                stateTicks = 0;
                                return;
                            }
                            // Status 1 reaches this 'in use' dialog; its button runs
                            // cancelListener, which stops the link.
                            dialogs.setPositiveListener(cancelListener);
                            dialogs.setNegativeListener(null);
                            dialogs.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnUsed));
                            break;
                        // kind 7 marks the link closed, so a later back press leaves without the
                        // teardown path.
                        case 7:
                            streamReady = false;
                            break;
                        default:
                            break;
                    }
                } else {
                    dialogs.setPositiveListener(cancelListener);
                    dialogs.setNegativeListener(null);
                    dialogs.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnFail));
                }
            } else if (dat[2] == 0x7e) {
                if (ActivityUserOverheaddoor2ConfigUS.this.kind != 2) return;
                NetMessage msg = new NetMessage(dat);
                NetMessage.LargeRecord lr = new NetMessage.LargeRecord();
                lr.fromBytes(msg.buffer);
                if (lr.minor != 1) return;
                if (lr.id == node.timestamp) {
                    dialogs.dismiss();
                    dialogs.setPositiveListener(okListener);
                    dialogs.setNegativeListener(null);
                    dialogs.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
            } else if (dat[2] == 0x76) {
                NetMessage msg = new NetMessage(dat);
                NetMessage.FlagBlock fb = new NetMessage.FlagBlock();
                fb.fromBytes(msg.buffer);
                if (fb.flag != 0) return;
                if (!(device.sequence == fb.header.sessionId && device.macAddress == fb.header.timestamp)) {
                    if (cameraDevice != null) {
                        if (cameraDevice.macAddress == fb.header.timestamp) {
                            stopFlag = true;
                            if (touchThread != null && touchThread.isAlive()) {
                                touchThread.interrupt();
                            }
                            stopStreams();
                            // The release goes out only in tunnel modes and uses the same
                            // KeyedBlock layout as PHASE_BUILD_STREAM with kind 7.
                            if (connectMode > 0) {
                                NetMessage nmsg = new NetMessage();
                                nmsg.flags2 = 96;
                                NetMessage.KeyedBlock sc = new NetMessage.KeyedBlock();
                                sc.header.sessionId = cameraDevice.sequence;
                                sc.header.timestamp = cameraDevice.macAddress;
                                sc.header.flags = cameraDevice.kind;
                                sc.header.port = cameraDevice.deviceTypeCode;
                                sc.kind = 7;
                                String ip = NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2ConfigUS.this);
                                sc.body = Arrays.copyOf(ip.getBytes(), 24);
                                if (connectMode == 0) {
                                    sc.tail = 1;
                                } else {
                                    if (connectMode == 1) {
                                        sc.tail = 2;
                                    } else {
                                        sc.tail = 0;
                                    }
                                }
                                nmsg.buffer = sc.toBytes();
                                nmsg.subtype = 45;
                                NetClient client = NetClient.getInstance();
                                client.sendData(nmsg.toBytes());
                                dialogs.dismiss();
                                stopTaskService();
                            }
                            if (glRender != null) {
                                glRender.setBlackScreen();
                                glRender.requestFresh();
                            }
                            Toast.makeText(getApplicationContext(), "連結異常", Toast.LENGTH_SHORT).show();
                        }
                    }
                    return;
                }
                dialogs.dismiss();
                dialogs.setPositiveListener(okListener);
                dialogs.setNegativeListener(null);
                dialogs.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
            }
        }
    };

    /**
     * Handles NetClient session results. The first failure goes to a ConnectWaiter, and a failure
     * while one exists ends in an error dialog.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData sdat, int kind) {
            // A null session is ignored; the dialog dismissed here is the progress shown while a
            // reconnect was pending.
            if (sdat == null) return;
            connectWaiter = null;
            dialogs.dismiss();
            NetClient client = NetClient.getInstance();
            node = sdat;
            ActivityUserOverheaddoor2ConfigUS.this.kind = kind;
            // After a child returned an updated device, the node's list copy is skipped this once.
            if (nodeReplaced) {
                nodeReplaced = false;
            } else {
                // kind 1 searches lineItems, kind 3 frames and kind 2 history; with any other kind
                // nothing is merged.
                ArrayList<DeviceRecord> records = null;
                if (kind == 1) {
                    records = node.lineItems;
                } else if (kind == 3) {
                    records = node.frames;
                } else if (kind == 2) {
                    records = node.history;
                }
                if (records != null) {
                    for (DeviceRecord one : records) {
                        // A device matches only on sequence, macAddress and kind together. With no
                        // match, the intent's copy stays as it is.
                        if (one.sequence == device.sequence && one.macAddress == device.macAddress && one.kind == device.kind) {
                            device.assign(one);
                            savedDevice = device.copy();
                            refreshViews();
                            switch (device.deviceTypeCode) {
                                case 302:
                                case 336:
                                case 337:
                                case 350:
                                    updateGuardLabels();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    }
                }
            }
            // Only service states 2 and 3 let the screen work; any other state shows an error
            // whose button finishes with -77.
            int serviceState = client.getServiceState();
            if (serviceState != 2 && serviceState != 3) {
                dialogs.setPositiveListener(okListener);
                dialogs.setNegativeListener(null);
                dialogs.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
                return;
            }
            // For kind 2, a session whose dirty flag is false also gets the stream start message
            // carrying its timestamp.
            if (ActivityUserOverheaddoor2ConfigUS.this.kind == 2) {
                if (!node.dirty) {
                    startStream(node);
                }
            }
            // Types 335, 336, 337 and 350 subscribe for pushed updates.
            switch (device.deviceTypeCode) {
                case 335:
                case 336:
                case 337:
                case 350:
                    sendSubscribe();
                    break;
                default:
                    break;
            }

            // Sets the still door picture from sensor 3 (bodyIndex bit 4) before any change
            // animation; with sensors not reporting, the picture from onCreate stays.
            switch (device.deviceTypeCode) {
                case 348:
                case 349:
                case 350:
                    if ((device.doorInfo.legIndex & 0x80) != 0) {
                        if ((device.doorInfo.bodyIndex & 4) != 0) {
                            videoLayout.setBackgroundResource(R.drawable.img_overheaddoor2_video_bg2_3);
                        } else {
                            videoLayout.setBackgroundResource(R.drawable.img_overheaddoor2_video_bg2);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Video route: HiCamera when hicamMode, the tunnel negotiated by pollRunnable when
            // connectMode is non-zero, otherwise RTSP straight to the camera host.
            if (hicamMode) {
                if (cameraDevice != null) {
                    startHiCam(hiUid, hiUser, hiPassword);
                    setWakeLock(true);
                }
            } else if (connectMode != 0) {
                sendStatusRequest();
                if (cameraDevice != null) {
                    // An old pollThread is interrupted and waited for in a loop, so only one
                    // thread drives phase; the new one starts at PHASE_SEND_CONNECT with stopFlag
                    // and stateTicks cleared.
                    if (pollThread != null && pollThread.isAlive()) {
                        pollThread.interrupt();
                        stopFlag = true;
                        while (pollThread.isAlive()) {
                        }
                    }
                    phase = PHASE_SEND_CONNECT;
                    pollThread = null;
                    stopFlag = false;
                    stateTicks = 0;
                    pollThread = new Thread(pollRunnable);
                    pollThread.start();
                }
                // Returns early because sendStatusRequest was already sent above on this route.
                return;
            } else {
                // Direct route: type 19 builds its URL from the configured RTSP fields, other
                // types use guildName as the host.
                if (cameraDevice != null) {
                    boolean ok;
                    if (cameraDevice.deviceTypeCode == 19) {
                        ok = startRtsp(cameraDevice.cameraInfo.rtspHost);
                    } else {
                        ok = startRtspDirect(cameraDevice.auxiliaryInfo.guildName);
                    }
                    if (!ok) {
                        Toast.makeText(getApplicationContext(), "連結失敗", Toast.LENGTH_SHORT).show();
                    }
                    setWakeLock(true);
                }
            }
            sendStatusRequest();
        }

        @Override
        public void onConnectFail(int errcode, GuardedConnection.SessionData sdat, int kind) {
            if (sdat == null) return;
            // Failures for another session or kind are ignored.
            if (sdat.timestamp != node.timestamp || ActivityUserOverheaddoor2ConfigUS.this.kind != kind) return;
            // All video stops first: HiCamera in hicamMode, otherwise the streams, with the poll
            // and back threads interrupted and connectFailed set so backRunnable ends.
            stopFlag = true;
            if (touchThread != null && touchThread.isAlive()) {
                touchThread.interrupt();
            }

            if (hicamMode) {
                stopHiCam();
            } else {
                connectFailed = true;
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                }
                if (backThread != null && backThread.isAlive()) {
                    backThread.interrupt();
                }
                stopStreams();
            }
            // A failure while connectWaiter exists is final: the code is shifted by 10000 and
            // shown in the final dialog. Example: code 3 with no waiter starts a waiter; a second
            // code 3 becomes 10003 and shows fail text 3. Codes already at 10000 or more are final
            // too.
            if (connectWaiter != null) {
                errcode += 10000;
            }
            if (errcode >= 10000) {
                dialogs.dismiss();
                dialogs.setPositiveListener(okListener);
                dialogs.setNegativeListener(null);
                dialogs.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), errcode - 10000));
            } else {
                if (connectWaiter != null) {
                    if (connectWaiter.isRunning()) return;
                }
                // A first failure shows progress, if none is showing, and starts a ConnectWaiter
                // that reconnects with the same node, kind, device id and both listeners.
                if (!dialogs.isShowing()) {
                    dialogs.showProgress();
                }
                long[] diids = new long[1];
                diids[0] = device.macAddress;
                connectWaiter = new ConnectWaiter(
                        ActivityUserOverheaddoor2ConfigUS.this, errcode,
                        node, ActivityUserOverheaddoor2ConfigUS.this.kind, diids,
                        ActivityUserOverheaddoor2ConfigUS.this.recvListener,
                        ActivityUserOverheaddoor2ConfigUS.this.connectListener);
                connectWaiter.start();
            }
        }

        @Override
        public void onLargeDataFail(String divId, int cmd) {

        }
    };

    // ==============================================================================
    // UI Listener - 處理用戶交互
    // ==============================================================================

    View.OnClickListener clickListener = new View.OnClickListener() {
        // Each case changes device at once and sends a command. Most commands then show a 6000 ms
        // progress that pollTimeoutListener ends with a redraw, unless a 0x42 record closes it
        // first.
        @Override
        public void onClick(View v) {
            Intent intent = null;
            int vid = v.getId();
            switch (vid) {
                // Turning guard on is refused with a message when the record forbids it; turning
                // guard off is always sent.
                case R.id.imgGuard_user_overheaddoor_config:
                    if (device.doorInfo.guardOn == 0) {
                        String ptitle = null;
                        switch (device.deviceTypeCode) {
                            case 302:
                            case 348:
                            case 349:
                                // Types 302, 348 and 349: genderByte 0 refuses with fail1,
                                // otherwise the lowest set bit of guardFlags names the sensor.
                                // Example: genderByte 0x07 and bodyIndex 0x06 give 0x06; bit 1 is
                                // clear and bit 2 set, so sensor2Name appears.
                                guardFlags = (byte) (device.doorInfo.bodyIndex & device.doorInfo.genderByte);
                                if (device.doorInfo.genderByte == 0 || guardFlags != 0) {
                                    ptitle = getString(R.string.act_user_overheaddoor2_guard_fail0) + ":";
                                    if (device.doorInfo.genderByte == 0) {
                                        ptitle = ptitle + getString(R.string.act_user_overheaddoor2_guard_fail1);
                                    } else if ((guardFlags & 0x01) != 0) {
                                        ptitle = ptitle + device.doorInfo.sensor1Name + getString(R.string.act_user_overheaddoor2_guard_fail2);
                                    } else if ((guardFlags & 0x02) != 0) {
                                        ptitle = ptitle + device.doorInfo.sensor2Name + getString(R.string.act_user_overheaddoor2_guard_fail2);
                                    } else if ((guardFlags & 0x04) != 0) {
                                        ptitle = ptitle + device.doorInfo.sensor3Name + getString(R.string.act_user_overheaddoor2_guard_fail2);
                                    }
                                }
                                break;
                            case 336:
                            case 337:
                            case 350:
                                // Types 336, 337 and 350: genderByte 1 refuses, and 2 asks to
                                // confirm; confirming opens ActivityUserOverheaddoor2ExpandList433
                                // through goListener instead of sending anything.
                                if (device.doorInfo.genderByte == 1) {
                                    ptitle = getString(R.string.act_user_overheaddoor2_guard_fail0)
                                            + ":" + getString(R.string.act_user_overheaddoor2_guard_fail1);
                                } else if (device.doorInfo.genderByte == 2) {
                                    String message = getString(R.string.act_user_overheaddoor2_guard_fail3);
                                    dialogs.setPositiveListener(goListener);
                                    dialogs.setNeutralListener(null);
                                    dialogs.setNegativeListener(noopListener);
                                    dialogs.showMessage(true, getString(R.string.dialog_title_message), message);
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                        // A refusal shows only an OK button that does nothing.
                        if (ptitle != null) {
                            dialogs.setPositiveListener(noopListener);
                            dialogs.setNeutralListener(null);
                            dialogs.setNegativeListener(null);
                            dialogs.showMessage(false, getString(R.string.dialog_title_message), ptitle);
                        } else {
                            // Relay command 128 with 1 turns guard on; guardOn is set locally
                            // first so the labels change before any reply.
                            sendRelayCommand(device, (short) 128, (short) 1);
                            device.doorInfo.guardOn = 1;
                            updateGuardLabels();
                            dialogs.setTimeoutListener(pollTimeoutListener);
                            dialogs.showProgress(6000L);
                        }
                    } else {
                        sendRelayCommand(device, (short) 128, (short) 0);
                        device.doorInfo.guardOn = 0;
                        updateGuardLabels();
                        dialogs.setTimeoutListener(pollTimeoutListener);
                        dialogs.showProgress(6000L);
                    }
                    break;
                case R.id.imgBack_user_overheaddoor_config:
                    onBackPressed();
                    break;
                // Up, pause and down: type 29 sends a full record with mask 32 and doorAction 1, 0
                // or 2; every other type sends relay command 1, 4 or 2 with parameter 1.
                case R.id.imgUp_user_overheaddoor_config:
                case R.id.imgUpLand_user_overheaddoor_config:
                    if (device.deviceTypeCode == 29) {
                        sendDeviceCommand((short) 32, (byte) 1);
                    } else {
                        sendRelayCommand(device, (short) 1);
                    }
                    break;
                case R.id.imgPause_user_overheaddoor_config:
                case R.id.imgPauseLand_user_overheaddoor_config:
                    if (device.deviceTypeCode == 29) {
                        sendDeviceCommand((short) 32, (byte) 0);
                    } else if (device.deviceTypeCode == 348) {
                        NetMessage inr = new NetMessage();
                        inr.flags = 4;
                        inr.flags2 = 21;
                        NetMessage.AddressInfo sck = new NetMessage.AddressInfo();
                        device.storeStamp(sck.header);
                        sck.address = 8;
                        sck.beta = 1;
                        sck.host = Arrays.copyOf(settings.getUserPhoneNumber().getBytes(), 20);
                        inr.buffer = sck.toBytes();
                        inr.subtype = 43;
                        NetClient client = NetClient.getInstance();
                        client.sendData(inr.toBytes());
                    } else {
                        sendRelayCommand(device, (short) 4);
                    }
                    // In levelByte 2 mode classByte selects pause behaviour: non-zero is a timed
                    // lockout, zero is a latch whose bit 4 is flipped locally and then confirmed
                    // through the progress dialog.
                    if (device.doorInfo.levelByte == 2) {
                        if (device.doorInfo.classByte != 0) {
                            pauseImage.setEnabled(false);
                            pauseLandImage.setEnabled(false);
                            // With a pause delay, both pause buttons are locked for classByte
                            // seconds, read as unsigned: a byte of 0xFA gives 250 s rather than -6
                            // s. They come back only if the door is not locked by then.
                            uiHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (device.doorInfo.headIndex == 0) {
                                        pauseImage.setEnabled(true);
                                        pauseLandImage.setEnabled(true);
                                    }
                                }
                            }, (device.doorInfo.classByte & 0xff) * 1000);
                        } else {
                            // Example: faceIndex 0x05 has bit 4 set, so it becomes 0x01 and the
                            // redraw shows the button released.
                            final boolean paused = ((device.doorInfo.faceIndex & 4) > 0);
                            if (paused) {
                                device.doorInfo.faceIndex &= ~4;
                            } else {
                                device.doorInfo.faceIndex |= 4;
                            }
                            refreshViews();
                            dialogs.setTimeoutListener(pollTimeoutListener);
                            dialogs.showProgress(6000L);
                        }
                    }
                    break;
                case R.id.imgDown_user_overheaddoor_config:
                case R.id.imgDownLand_user_overheaddoor_config:
                    if (device.deviceTypeCode == 29) {
                        sendDeviceCommand((short) 32, (byte) 2);
                    } else {
                        sendRelayCommand(device, (short) 2);
                    }
                    break;
                case R.id.imgSetup_user_overheaddoor_config:
                    intent = new Intent(ActivityUserOverheaddoor2ConfigUS.this, ActivityUserOverheaddoor2Setting.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    startActivityForResult(intent, REQUEST_EXPAND);
                    break;
                case R.id.imgHistory_user_overheaddoor_config:
                    intent = new Intent(ActivityUserOverheaddoor2ConfigUS.this, ActivityUserOverheaddoor2History.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    if (hicamMode) {
                        if (cameraDevice != null) {
                            intent.putExtra("DEVICE_CAMERA_0", cameraDevice);
                        }
                    }
                    startActivityForResult(intent, REQUEST_EXPAND);
                    break;
                // Lock sends headIndex 1 or 0 from the toggle, with mask 2048 for type 29 and
                // relay command 64 otherwise; the redraw enables or disables the motion buttons at
                // once.
                case R.id.togglebtnLock_user_overheaddoor_config:
                    if (lockToggle.isChecked()) {
                        device.doorInfo.headIndex = 1;
                    } else {
                        device.doorInfo.headIndex = 0;
                    }
                    if (device.deviceTypeCode == 29) {
                        sendDeviceCommand((short) 2048, device.doorInfo.headIndex);
                    } else {
                        sendRelayCommand(device, (short) 64, (short) device.doorInfo.headIndex);
                    }
                    refreshViews();
                    break;
                case R.id.togglebtnSWLand_user_overheaddoor_config:
                case R.id.togglebtnSW_user_overheaddoor_config:
                    // The portrait and landscape toggles are kept in step, whichever one was
                    // tapped.
                    if (device.deviceTypeCode == 29) {
                        if (v.getId() == R.id.togglebtnSW_user_overheaddoor_config) {
                            if (!swToggle.isChecked()) {
                                device.doorInfo.faceIndex = 0;
                                swLandToggle.setChecked(false);
                            } else {
                                device.doorInfo.faceIndex = 1;
                                swLandToggle.setChecked(true);
                            }
                        } else {
                            if (!swLandToggle.isChecked()) {
                                device.doorInfo.faceIndex = 0;
                                swToggle.setChecked(false);
                            } else {
                                device.doorInfo.faceIndex = 1;
                                swToggle.setChecked(true);
                            }
                        }
                        // savedDevice gets the plain value, while device also carries the 0x10 marker,
                        // and only device is copied into the sent record. Example: switch 1 on
                        // gives savedDevice 0x01 and a sent value of 0x11. The value replaces
                        // switchStates wholesale, so the other switch bit is not carried.
                        savedDevice.doorInfo.faceIndex = device.doorInfo.faceIndex;
                        device.doorInfo.faceIndex |= 0x10;
                        NetMessage nmsg = new NetMessage();
                        nmsg.flags2 = 29;
                        NetMessage.FullRecord2 inr = new NetMessage.FullRecord2();
                        device.fillPacket(inr);
                        inr.mask = 64;
                        nmsg.buffer = inr.toBytes();
                        nmsg.subtype = -26;
                        NetClient client = NetClient.getInstance();
                        client.sendData(nmsg.toBytes());
                        dialogs.setTimeoutListener(pollTimeoutListener);
                        dialogs.showProgress(6000L);
                    } else {
                        if (v.getId() == R.id.togglebtnSW_user_overheaddoor_config) {
                            if (!swToggle.isChecked()) {
                                swLandToggle.setChecked(false);
                            } else {
                                swLandToggle.setChecked(true);
                            }
                        } else {
                            if (!swLandToggle.isChecked()) {
                                swToggle.setChecked(false);
                            } else {
                                swToggle.setChecked(true);
                            }
                        }
                        // Other types send switch 1 as address 8, with value 1 or 0 taken from
                        // swToggle, which is already synced with the landscape toggle.
                        NetMessage inr = new NetMessage();
                        inr.flags = 4;
                        inr.flags2 = 21;
                        NetMessage.AddressInfo sck = new NetMessage.AddressInfo();
                        device.storeStamp(sck.header);
                        sck.address = 8;
                        sck.beta = (short) (swToggle.isChecked() ? 1 : 0);
                        sck.host = Arrays.copyOf(settings.getUserPhoneNumber().getBytes(), 20);
                        inr.buffer = sck.toBytes();
                        inr.subtype = 43;
                        NetClient client = NetClient.getInstance();
                        client.sendData(inr.toBytes());
                        dialogs.setTimeoutListener(pollTimeoutListener);
                        dialogs.showProgress(6000L);
                    }
                    break;
                case R.id.togglebtnSW2Land_user_overheaddoor_config:
                case R.id.togglebtnSW2_user_overheaddoor_config:
                    if (device.deviceTypeCode == 29) {
                        if (v.getId() == R.id.togglebtnSW2_user_overheaddoor_config) {
                            if (!sw2Toggle.isChecked()) {
                                device.doorInfo.faceIndex = 0;
                                sw2LandToggle.setChecked(false);
                            } else {
                                device.doorInfo.faceIndex = 2;
                                sw2LandToggle.setChecked(true);
                            }
                        } else {
                            if (!sw2LandToggle.isChecked()) {
                                device.doorInfo.faceIndex = 0;
                                sw2Toggle.setChecked(false);
                            } else {
                                device.doorInfo.faceIndex = 2;
                                sw2Toggle.setChecked(true);
                            }
                        }
                        savedDevice.doorInfo.faceIndex = device.doorInfo.faceIndex;
                        // Same scheme as switch 1 with marker 0x20: switch 2 on stores 0x02 in
                        // savedDevice and sends 0x22.
                        device.doorInfo.faceIndex |= 0x20;
                        NetMessage nmsg = new NetMessage();
                        nmsg.flags2 = 29;
                        NetMessage.FullRecord2 inr = new NetMessage.FullRecord2();
                        device.fillPacket(inr);
                        inr.mask = 64;
                        nmsg.buffer = inr.toBytes();
                        nmsg.subtype = -26;
                        NetClient client = NetClient.getInstance();
                        client.sendData(nmsg.toBytes());
                        dialogs.setTimeoutListener(pollTimeoutListener);
                        dialogs.showProgress(6000L);
                    } else {
                        if (v.getId() == R.id.togglebtnSW2_user_overheaddoor_config) {
                            if (!sw2Toggle.isChecked()) {
                                sw2LandToggle.setChecked(false);
                            } else {
                                sw2LandToggle.setChecked(true);
                            }
                        } else {
                            if (!sw2LandToggle.isChecked()) {
                                sw2Toggle.setChecked(false);
                            } else {
                                sw2Toggle.setChecked(true);
                            }
                        }
                        NetMessage inr = new NetMessage();
                        inr.flags = 4;
                        inr.flags2 = 21;
                        NetMessage.AddressInfo sck = new NetMessage.AddressInfo();
                        device.storeStamp(sck.header);
                        // Switch 2 uses address 16 with the value taken from sw2Toggle.
                        sck.address = 16;
                        sck.beta = (short) (sw2Toggle.isChecked() ? 1 : 0);
                        sck.host = Arrays.copyOf(settings.getUserPhoneNumber().getBytes(), 20);
                        inr.buffer = sck.toBytes();
                        inr.subtype = 43;
                        NetClient client = NetClient.getInstance();
                        client.sendData(inr.toBytes());
                        dialogs.setTimeoutListener(pollTimeoutListener);
                        dialogs.showProgress(6000L);
                    }
                    break;
                case R.id.imgAcc_user_overheaddoor_config:
                    intent = new Intent(ActivityUserOverheaddoor2ConfigUS.this, ActivityUserOverheaddoor2ExpandList433.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    startActivityForResult(intent, REQUEST_EXPAND);
                    break;
                // -77 is the value onActivityResult here treats as a request to close as well, so
                // returning it lets screens using that rule close in turn.
                case R.id.imgHome_user_overheaddoor_config:
                    setResult(-77);
                    finish();
                    break;
                case R.id.imgAddV_user_overheaddoor_config:
                    // Unless nearbyEnabled, the camera setting needs a kind other than 2 and 3 and
                    // a Wi-Fi SSID starting with SK-; after that, mainActive or role 1 is
                    // required.
                    if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                        String ssid = NetworkUtils.getWifiSsid(ActivityUserOverheaddoor2ConfigUS.this.getApplicationContext());
                        if (kind == 2 || kind == 3 || ssid
                                .startsWith("SK-") == false) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.dialog_content_skLimit),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    if (ApplicationIOTNoGroup.getInstance().mainActive || role == 1) {
                        intent = new Intent(ActivityUserOverheaddoor2ConfigUS.this, ActivityUserHomeGuardBoxSettingCamera.class);
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("NODE", node);
                        intent.putExtra("KIND", kind);
                        startActivityForResult(intent, REQUEST_SETTING);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.dialog_content_rightLimit),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Sound and talk work only in hicamMode. Sound toggles listening; a talk click
                // only ends talking, because ACTION_DOWN in touchListener is what starts it.
                case R.id.imgSound_user_overheaddoor_config:
                    if (hicamMode == false) break;
                    if (speakerOn == false) {
                        soundImage.setImageResource(R.drawable.img_camhi_small_speaker_on);
                        speakerOn = true;
                        if (hiCam != null) {
                            hiCam.startListening();
                        }
                    } else {
                        soundImage.setImageResource(R.drawable.img_camhi_small_speaker_off);
                        speakerOn = false;
                        if (hiCam != null) {
                            hiCam.stopListening();
                        }
                    }
                    break;
                case R.id.imgTalk_user_overheaddoor_config:
                    if (hicamMode == false) break;
                    talkImage.setImageResource(R.drawable.img_camhi_small_talk_off);
                    if (hiCam != null && talking) {
                        talking = false;
                        hiCam.stopTalk();
                        if (speakerOn) {
                            hiCam.startListening();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int vid = v.getId();
            // A long press on the video area in portrait opens the camera setting. Unlike the
            // add-video button it checks kind, SSID and role 1 only, not nearbyEnabled or
            // mainActive, and returning false leaves the press unconsumed.
            if (vid == R.id.rlayoutVideoTop_user_overheaddoor_config) {
                boolean isPortrait = isPortrait();
                if (isPortrait) {
                    String wifi = NetworkUtils.getWifiSsid(getApplicationContext());
                    if (kind == 2 || kind == 3 || wifi.startsWith
                            ("SK-") == false) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.dialog_content_skLimit),
                                Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    if (role == 1) {
                        Intent intent = new Intent(ActivityUserOverheaddoor2ConfigUS.this, ActivityUserHomeGuardBoxSettingCamera.class);
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("NODE", node);
                        intent.putExtra("KIND", kind);
                        startActivityForResult(intent, REQUEST_SETTING);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.dialog_content_rightLimit),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return false;
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int vid = v.getId();
            // Only the action bits are kept, so pointer index bits do not hide DOWN and UP.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {

                case MotionEvent.ACTION_DOWN: {
                    if (vid == R.id.imgTalk_user_overheaddoor_config) {
                        if (hicamMode == false) break;
                        talkImage.setImageResource(R.drawable.img_camhi_small_talk_on);
                        if (hiCam != null && talking == false) {
                            talking = true;
                            if (speakerOn) {
                                hiCam.stopListening();
                            }
                            hiCam.startTalk();
                        }
                    } else if (vid == R.id.rlayoutVideoTop_user_overheaddoor_config) {
                        boolean isPortrait = isPortrait();
                        if (isPortrait) {
                            if (touchThread != null && touchThread.isAlive()) {
                                holdTicks = 0;
                            } else {
                                holdTicks = 0;
                                stopFlag = false;
                                touchThread = new Thread(touchRunnable);
                                touchThread.start();
                            }
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_UP: {
                    if (vid == R.id.imgTalk_user_overheaddoor_config) {
                        if (hicamMode == false) break;
                        talkImage.setImageResource(R.drawable.img_camhi_small_talk_off);
                        if (hiCam != null && talking) {
                            talking = false;
                            hiCam.stopTalk();
                            if (speakerOn) {
                                hiCam.startListening();
                            }
                        }
                    }
                }
                break;
            }
            // Returns false so the click and long-click listeners still receive the gesture.
            return false;
        }
    };

    // ==============================================================================
    // Callback - GL渲染和對話框回調
    // ==============================================================================

    FFGLRender.OnRenderStatusListener renderStatusListener = new FFGLRender.OnRenderStatusListener() {
        @Override
        public void onStart() {
        }

        // Start and capture events are ignored; only an exceptional end of rendering acts, and
        // only while a bridge exists.
        @Override
        public void onExceptionFinish(int code) {
            if (bridge != null) {
                bridge.requestAccept();
            }
        }

        @Override
        public void onCaptureFinish(Bitmap bitmap) {
        }
    };

    /**
     * Used for the back-press wait progress (MSG_NETWORK_ERROR): on expiry it replaces the
     * progress with a timeout message whose OK closes with -77.
     */
    DialogManager.TimeoutListener dialogTimeoutListener = new DialogManager.TimeoutListener() {

        @Override
        public void onTimeout() {
            dialogs.dismiss();
            dialogs.setPositiveListener(okListener);
            dialogs.setNeutralListener(null);
            dialogs.setNegativeListener(null);
            dialogs.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    /**
     * Used for command progress: on expiry it redraws from device, which still holds the locally
     * set value unless a record overwrote it.
     */
    DialogManager.TimeoutListener pollTimeoutListener = new DialogManager.TimeoutListener() {

        @Override
        public void onTimeout() {
            refreshViews();
            switch (device.deviceTypeCode) {
                case 302:
                case 336:
                case 337:
                case 350:
                    updateGuardLabels();
                    break;
                default:
                    break;
            }
        }
    };

    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dif, int which) {
            setResult(-77);
            finish();
        }
    };

    DialogInterface.OnClickListener noopListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dif, int which) {
        }
    };

    /**
     * Stops the tunnel from the 'in use' dialog. Because stopFlag is set and pollThread
     * interrupted, pollRunnable exits and no teardown phase runs after this; stopStreams is called
     * directly instead.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dif, int which) {
            cancelRequested = true;
            stopStreams();
            stopFlag = true;
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
            }
            if (touchThread != null && touchThread.isAlive()) {
                touchThread.interrupt();
            }
        }
    };

    /**
     * Request code 0 matches no case in onActivityResult, so on return only the -77 rule and the
     * resumeGuard reset apply.
     */
    DialogInterface.OnClickListener goListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dif, int which) {
            Intent intent = new Intent(ActivityUserOverheaddoor2ConfigUS.this, ActivityUserOverheaddoor2ExpandList433.class);
            intent.putExtra("DEVICE", device);
            intent.putExtra("NODE", node);
            intent.putExtra("KIND", kind);
            startActivityForResult(intent, 0);
        }
    };

    // ==============================================================================
    // Camera Callback - HiCamera 回調
    // ==============================================================================

    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveIOCtrlData(HiCamera camera, int type, byte[] bytes, int count) {
            // 4097: live show started, 4098: live show stopped
            switch (type) {
                case 4097:
                    liveShowing = true;
                    break;
                case 4098:
                    liveShowing = false;
                    break;
            }
        }

        // State 4 starts live show if it is not running; -8 and 3 mark the camera disconnected and
        // post MSG_CAMERA_FAIL so the toast is shown by uiHandler.
        @Override
        public void receiveSessionState(HiCamera camera, final int state) {
            switch (state) {
                case 4:
                    hiCamConnected = true;
                    if (liveShowing == false) {
                        hiCam.startLiveShow(1, monitorView);
                        liveShowing = true;
                    }
                    break;
                case -8:
                case 3:
                    hiCamConnected = false;
                    uiHandler.sendEmptyMessage(MSG_CAMERA_FAIL);
                    break;
            }
        }
    };

    /**
     * Shows the hint, then counts 65 ms sleeps until holdTicks passes 45. Example: with no new
     * touch, 46 > 45 is first true on the 47th pass, about 47 × 65 = 3055 ms, then the hint hides.
     * An interrupt during sleep is cleared by the catch, so the loop relies on stopFlag or the
     * tick limit.
     */
    Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            uiHandler.sendEmptyMessage(MSG_CONTINUE);
            while (!Thread.interrupted()) {
                if (stopFlag) break;
                try {
                    Thread.sleep(65);
                } catch (InterruptedException x) {
                }
                if (stopFlag) break;
                if (holdTicks > 45) {
                    holdTicks = 0;
                    break;
                }
                holdTicks++;
            }
            uiHandler.sendEmptyMessage(MSG_PAUSE);
        }
    };

    /**
     * Loops every 50 ms until stopFlag is set or an interrupt is seen outside sleep; each pass
     * handles exactly one phase.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            while (!Thread.interrupted()) {
                if (stopFlag) break;
                switch (phase) {
                    // Idle state while the link is up or not yet requested; a cancel moves it into
                    // teardown.
                    case PHASE_WAIT_NODE:
                        if (cancelRequested) {
                            phase = PHASE_STOP_STREAM;
                            stateTicks = 0;
                        }
                        break;
                    // Without a camera record there is nothing to negotiate, so it idles.
                    case PHASE_SEND_CONNECT:
                        if (cameraDevice != null) {
                            phase = PHASE_WAIT_LINK1;
                            stateTicks = 0;
                        } else {
                            phase = PHASE_WAIT_NODE;
                        }
                        break;
                    // Passes straight on to WAIT_LINK2.
                    case PHASE_WAIT_LINK1:
                        phase = PHASE_WAIT_LINK2;
                        stateTicks = 0;
                        break;
                    // Sends the open request (KeyedBlock kind 6) when stateTicks is 0, then
                    // counts; at 71 it resets to 0, so the request is resent every 72 passes,
                    // about 3.6 s, until the media reply sets PHASE_WAIT_NODE.
                    case PHASE_WAIT_LINK2:
                        if (cameraDevice != null) {
                            if (stateTicks > 0) {
                                if (stateTicks > 70) {
                                    stateTicks = 0;
                                    break;
                                }
                                stateTicks++;
                            } else {
                                stateTicks++;
                                NetMessage nmsg = new NetMessage();
                                nmsg.flags2 = 96;
                                NetMessage.KeyedBlock cc = new NetMessage.KeyedBlock();
                                cc.header.sessionId = cameraDevice.sequence;
                                cc.header.timestamp = cameraDevice.macAddress;
                                cc.header.flags = cameraDevice.kind;
                                cc.header.port = cameraDevice.deviceTypeCode;
                                cc.kind = 6;
                                String ip = NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2ConfigUS.this);
                                cc.body = Arrays.copyOf(ip.getBytes(), 24);
                                // tail follows connectMode: 0 gives 1, 1 gives 2, any other value
                                // gives 0. The local IP is cut or zero-padded to 24 bytes.
                                if (connectMode == 0) {
                                    cc.tail = 1;
                                } else if (connectMode == 1) {
                                    cc.tail = 2;
                                } else {
                                    cc.tail = 0;
                                }
                                nmsg.buffer = cc.toBytes();
                                nmsg.subtype = 45;
                                NetClient client = NetClient.getInstance();
                                client.sendData(nmsg.toBytes());
                            }
                        } else {
                            phase = PHASE_WAIT_NODE;
                            stateTicks = 0;
                        }
                        break;
                    // stopStreams runs here on the poll thread, which is why it posts the view
                    // removal to the UI thread.
                    case PHASE_STOP_STREAM:
                        stopStreams();
                        if (cameraDevice != null) {
                            phase = PHASE_BUILD_STREAM;
                            stateTicks = 0;
                        } else {
                            phase = PHASE_FINISH;
                            stateTicks = 0;
                        }
                        break;
                    // Sends the release (kind 7) and then kind 5 for the camera, reusing the same
                    // block and message.
                    case PHASE_BUILD_STREAM:
                        if (cameraDevice != null) {
                            NetMessage nmsg = new NetMessage();
                            nmsg.flags2 = 96;
                            NetMessage.KeyedBlock cc = new NetMessage.KeyedBlock();
                            cc.header.sessionId = cameraDevice.sequence;
                            cc.header.timestamp = cameraDevice.macAddress;
                            cc.header.flags = cameraDevice.kind;
                            cc.header.port = cameraDevice.deviceTypeCode;
                            cc.kind = 7;
                            String ip = NetworkUtils.getLocalIpAddress(ActivityUserOverheaddoor2ConfigUS.this);
                            cc.body = Arrays.copyOf(ip.getBytes(), 24);
                            if (connectMode == 0) {
                                cc.tail = 1;
                            } else {
                                if (connectMode == 1) {
                                    cc.tail = 2;
                                } else {
                                    cc.tail = 0;
                                }
                            }
                            nmsg.buffer = cc.toBytes();
                            nmsg.subtype = 45;
                            NetClient client = NetClient.getInstance();
                            client.sendData(nmsg.toBytes());
                            cc.kind = 5;
                            nmsg.buffer = cc.toBytes();
                            client.sendData(nmsg.toBytes());
                        }
                        phase = PHASE_FINISH;
                        stateTicks = 0;
                        break;
                    // Ends all loops and sets connectFailed so backRunnable stops and dismisses
                    // its progress. Without a back request it returns device with RESULT_OK and
                    // finishes; finishedFlag stops onPause from sending the release again.
                    case PHASE_FINISH:
                        phase = PHASE_WAIT_NODE;
                        stateTicks = 0;
                        stopFlag = true;
                        connectFailed = true;
                        dialogs.dismiss();
                        if (backRequested) {
                            uiHandler.sendEmptyMessage(MSG_CAMERA_FAIL);
                            stopFlag = true;
                        } else {
                            finishedFlag = true;
                            Intent intent = new Intent();
                            intent.putExtra("DEVICE", device);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
                if (stopFlag) break;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ix) {
                }
            }
        }
    };
    /**
     * Delay in milliseconds before backRunnable shows its progress.
     */
    long timeoutMs = 5000;
    /**
     * Waits 5 s for the teardown. If it has not finished, shows progress (35 s for kind 2, else 20
     * s, then a timeout message) and polls every 10 ms until stopFlag or connectFailed, then
     * dismisses it. A teardown that ends within 5 s shows nothing.
     */
    Runnable backRunnable = new Runnable() {
        @Override
        public void run() {
            if (stopFlag) {
                return;
            }
            if (connectFailed) {
                return;
            }
            try {
                Thread.sleep(timeoutMs);
            } catch (Exception ex) {
            }
            if (stopFlag) {
                return;
            }
            if (connectFailed) {
                return;
            }
            uiHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            while (!Thread.interrupted()) {
                if (stopFlag) break;
                if (connectFailed) break;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException x) {
                }
            }
            uiHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so it runs there; worker
     * threads send it messages for every view change.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONTINUE:
                    if (addVideoImage != null) {
                        addVideoImage.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_PAUSE:
                    if (addVideoImage != null) {
                        addVideoImage.setVisibility(View.INVISIBLE);
                    }
                    break;
                case MSG_REOPEN:
                    if (cameraDevice != null) {
                        if (cameraDevice.deviceTypeCode == 19) {
                            startRtsp("127.0.0.1");
                        } else {
                            startRtspDirect("127.0.0.1");
                        }
                    }
                    break;
                case MSG_NETWORK_ERROR:
                    dialogs.setTimeoutListener(dialogTimeoutListener);
                    if (kind == 2) {
                        dialogs.showProgress(35000L);
                    } else {
                        dialogs.showProgress(20000L);
                    }
                    break;
                case MSG_CONNECT_FAIL:
                    dialogs.dismiss();
                    break;
                case MSG_CAMERA_FAIL:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.act_user_doorbell_media_mediaConnFail),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result of -77 or lower is passed up and closes this screen too; a child's Home
        // button or okListener produces -77.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            // Returning from a child is the expected way back, so the next onResume must not close
            // the screen.
            resumeGuard = false;
            switch (requestCode) {
                case REQUEST_EXPAND:
                    if (data == null) break;
                    if (resultCode == Activity.RESULT_OK) {
                        // The child's edited device replaces both copies, and nodeReplaced keeps
                        // the next connect from overwriting it with the node list entry.
                        DeviceRecord dev = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                        boolean needFinish = data.getExtras().getBoolean("NEED_FINISH", false);
                        device = dev;
                        savedDevice = device.copy();
                        nodeReplaced = true;
                        if (needFinish) {
                            setResult(-77);
                            finish();
                        }
                    }
                    break;
                case REQUEST_SETTING:
                    if (data == null) break;
                    if (resultCode == Activity.RESULT_OK) {
                        setResult(-77);
                        finish();
                    }
                    break;
            }

        }
    }

    @Override
    public void onBackPressed() {
        // kind 0 has no connection, so the default back handling applies.
        if (kind == 0) {
            super.onBackPressed();
            return;
        }
        if (hicamMode) {
            if (device != null && savedDevice != null) {
                Intent intent = new Intent();
                intent.putExtra("DEVICE", device);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }
        } else {
            // While a tunnelled link is ready, the first back press starts teardown through
            // pollRunnable at PHASE_STOP_STREAM and a backThread watchdog; a second press leaves
            // at once. Otherwise device is returned with RESULT_OK.
            if (connectMode > 0 && !backRequested && streamReady) {
                if (cancelRequested) {
                    super.onBackPressed();
                    return;
                }
                phase = PHASE_STOP_STREAM;
                stateTicks = 0;
                cancelRequested = true;
                // Only one watchdog thread runs at a time.
                if (backThread != null && backThread.isAlive()) {
                    return;
                }
                backThread = new Thread(backRunnable);
                connectFailed = false;
                backThread.start();
                return;
            }
            if (device != null && savedDevice != null) {
                Intent intent = new Intent();
                intent.putExtra("DEVICE", device);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }
        }
        super.onBackPressed();
    }

    private boolean startRtspDirect(String addr) {
        boolean ret = true;
        // Already playing counts as success.
        if (rtsp != null && rtsp.isStart()) {
            return ret;
        }
        videoLayout.removeAllViews();
        // The bridge is started before rtsp.start, and only in tunnel mode.
        if (connectMode > 0) {
            if (bridge != null) {
                bridge.start();
            }
        }
        if (glRender == null) {
            glRender = new FFGLRender();
        }
        if (rtsp == null) {
            rtsp = new FFRTSP(glRender, null, 0);
        }
        glRender.createRender(getApplicationContext());
        glRender.setStatusListener(renderStatusListener);
        videoLayout.addView(glRender.getView());
        glRender.requestFresh();
        String host = "";
        // Tunnel mode always plays from the local bridge; otherwise the given address is the host,
        // and an empty one returns false.
        if (connectMode > 0) {
            host = "127.0.0.1:5999";
        } else {
            if (addr.equals("")) {
                return false;
            }
            host = addr;
        }
        String ipaddr = "rtsp://" + host + "/user=admin_password=CAMERA_PASSWORD_channel=1_stream=1."
                + "sdp?real_stream";

        if (!rtsp.start(ipaddr, "4000000")) {
            ret = false;
        }
        return ret;
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Every extra is read before setContentView because the layout choice depends on
        // device.doorInfo.levelByte.
        forceMode = getIntent().getIntExtra("FORCEMODE", 0);

        hicamMode = getIntent().getBooleanExtra("HICAM_MODE", false);
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        cameraDevice = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA");
        connectMode = getIntent().getIntExtra("CONNECT_MODE", 0);
        if (hicamMode) {
            hiUid = getIntent().getStringExtra("HICAM_UID");
            hiUser = getIntent().getStringExtra("HICAM_USER");
            hiPassword = getIntent().getStringExtra("HICAM_PASSWORD");
        }
        // Missing extras get an empty node and a type-302 record, so later setup always has both
        // objects.
        if (node == null) {
            node = new GuardedConnection.SessionData();
        }
        if (device == null) {
            device = new DeviceRecord((short) 302);
        }
        // savedDevice starts as a copy, so the first matching record is compared with the intent's
        // state.
        savedDevice = device.copy();
        // levelByte 1 picks the horizontal layout, any other value the US layout.
        this.setContentView(this.device.doorInfo.levelByte == 1
                ? R.layout.activity_user_overheaddoor2_config_horizontal
                : R.layout.activity_user_overheaddoor2_config_us);
        if (hicamMode) {
            HiCamManager.getInstance().init(this);
        }
        dialogs = new DialogManager(this);
        foreground = new Receive_Foreground(this, device);
        settings = new SettingsStore(getApplicationContext());
        switch (device.deviceTypeCode) {
            case 302:
            case 336:
            case 337:
            case 350:
                foreground.setEnabled(true);
                break;
            default:
                break;
        }


        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_config);
        ImageView imgHome = (ImageView) findViewById(R.id.imgHome_user_overheaddoor_config);
        ImageView imgAcc = (ImageView) findViewById(R.id.imgAcc_user_overheaddoor_config);
        ImageView imgSetup = (ImageView) findViewById(R.id.imgSetup_user_overheaddoor_config);
        ImageView imgHistory = (ImageView) findViewById(R.id.imgHistory_user_overheaddoor_config);
        videoTopLayout = (RelativeLayout) findViewById(R.id.rlayoutVideoTop_user_overheaddoor_config);
        videoLayout = (LinearLayout) findViewById(R.id.llayoutVideo_user_overheaddoor_config);
        upImage = (ImageView) findViewById(R.id.imgUp_user_overheaddoor_config);
        pauseImage = (ImageView) findViewById(R.id.imgPause_user_overheaddoor_config);
        downImage = (ImageView) findViewById(R.id.imgDown_user_overheaddoor_config);
        addVideoImage = (ImageView) findViewById(R.id.imgAddVideo_user_overheaddoor_config);
        nameText = (TextView) findViewById(R.id.txtName_user_overheaddoor_config);
        swText = (TextView) findViewById(R.id.txtSW_user_overheaddoor_config);
        sw2Text = (TextView) findViewById(R.id.txtSW2_user_overheaddoor_config);
        lockToggle = (ToggleButton) findViewById(R.id.togglebtnLock_user_overheaddoor_config);
        swToggle = (ToggleButton) findViewById(R.id.togglebtnSW_user_overheaddoor_config);
        sw2Toggle = (ToggleButton) findViewById(R.id.togglebtnSW2_user_overheaddoor_config);
        sensor1Text = (TextView) findViewById(R.id.txtSensor1_user_overheaddoor_config);
        sensor2Text = (TextView) findViewById(R.id.txtSensor2_user_overheaddoor_config);
        sensor3Text = (TextView) findViewById(R.id.txtSensor3_user_overheaddoor_config);
        sensorLight1 = (ImageView) findViewById(R.id.imgSensorlight1_user_overheaddoor_config);
        sensorLight2 = (ImageView) findViewById(R.id.imgSensorlight2_user_overheaddoor_config);
        sensorLight3 = (ImageView) findViewById(R.id.imgSensorlight3_user_overheaddoor_config);
        guardLayout = (LinearLayout) findViewById(R.id.llayoutGuard_user_overheaddoor_config);
        guardText = (TextView) findViewById(R.id.txtGuard_user_overheaddoor_config);
        guardImage = (ImageView) findViewById(R.id.imgGuard_user_overheaddoor_config);
        videoToolsLayout = (LinearLayout) findViewById(R.id.llayoutVideoTools_user_overheaddoor_config);
        soundImage = (ImageView) findViewById(R.id.imgSound_user_overheaddoor_config);
        talkImage = (ImageView) findViewById(R.id.imgTalk_user_overheaddoor_config);
        addVideoTopImage = (ImageView) findViewById(R.id.imgAddV_user_overheaddoor_config);
        upLandImage = (ImageView) findViewById(R.id.imgUpLand_user_overheaddoor_config);
        pauseLandImage = (ImageView) findViewById(R.id.imgPauseLand_user_overheaddoor_config);
        downLandImage = (ImageView) findViewById(R.id.imgDownLand_user_overheaddoor_config);
        swLandToggle = (ToggleButton) findViewById(R.id.togglebtnSWLand_user_overheaddoor_config);
        sw2LandToggle = (ToggleButton) findViewById(R.id.togglebtnSW2Land_user_overheaddoor_config);

        titleLayout = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_overheaddoor_config);
        ctrlLandLayout = (LinearLayout) findViewById(R.id.llayoutCtrlLand_user_overheaddoor_config);
        intraToolLayout = (LinearLayout) findViewById(R.id.llayoutIntraTool_user_overheaddoor_config);
        bottomToolLayout = (LinearLayout) findViewById(R.id.llayoutBottomTool_user_overheaddoor_config);

        nodeReplaced = false;
        resumeGuard = false;
        guardFlags = 0;
        // role comes from node.kind for kind 1, node.flags for kind 2 and node.level for kind 3,
        // and mainActive overrides it to 1. Without role 1 the settings button is hidden.
        if (kind != 0) {
            role = 0;
            switch (kind) {
                case 1:
                    role = node.kind;
                    break;
                case 2:
                    role = node.flags;
                    break;
                case 3:
                    role = node.level;
                    break;
            }
            if (ApplicationIOTNoGroup.getInstance().mainActive) {
                role = 1;
            }
            if (role != 1) {
                imgSetup.setVisibility(View.INVISIBLE);
            }
        } else {
            role = 1;
        }
        monitorAdded = false;
        liveShowing = false;
        hiCamConnected = false;
        speakerOn = false;
        talking = false;
        // kind 0 gets fixed demo ids of 77, type 302 and a fixed name; savedDevice was copied
        // before this, so it keeps the intent values.
        if (kind == 0) {
            device.sequence = 77L;
            device.macAddress = 77L;
            device.deviceTypeCode = 302;
            nameText.setText("鐵捲門1號");
        }

        // Drawn once before the type switch below hides the views a type lacks.
        refreshViews();
        switch (device.deviceTypeCode) {
            case 302:
            case 336:
            case 337:
            case 348:
            case 349:
            case 350:
                updateGuardLabels();
                break;
            default:
                break;
        }
        // Per-type visibility hides sensors, switches and the guard row that the type does not
        // use. Type 348 also forces levelByte 2, which the check after this switch turns into
        // hidden up and down buttons.
        switch (device.deviceTypeCode) {
            case 29:
                sensor1Text.setVisibility(View.GONE);
                sensorLight1.setVisibility(View.GONE);
                sensor2Text.setVisibility(View.GONE);
                sensorLight2.setVisibility(View.GONE);
                sw2Text.setVisibility(View.GONE);
                sw2Toggle.setVisibility(View.GONE);
                guardLayout.setVisibility(View.GONE);
                break;
            case 305:
            case 335:
            case 338:
            case 342:
                sensor1Text.setVisibility(View.GONE);
                sensorLight1.setVisibility(View.GONE);
                sensor2Text.setVisibility(View.GONE);
                sensorLight2.setVisibility(View.GONE);
                swText.setVisibility(View.GONE);
                swToggle.setVisibility(View.GONE);
                sw2Text.setVisibility(View.GONE);
                sw2Toggle.setVisibility(View.GONE);
                guardLayout.setVisibility(View.GONE);
                break;
            case 317:
                sensor1Text.setVisibility(View.GONE);
                sensorLight1.setVisibility(View.GONE);
                swText.setVisibility(View.GONE);
                swToggle.setVisibility(View.GONE);
                sw2Text.setVisibility(View.GONE);
                sw2Toggle.setVisibility(View.GONE);
                guardLayout.setVisibility(View.GONE);
                break;
            case 308:
            case 324:
            case 336:
                sensor1Text.setVisibility(View.GONE);
                sensorLight1.setVisibility(View.GONE);
                sw2Text.setVisibility(View.GONE);
                sw2Toggle.setVisibility(View.GONE);
                if (device.deviceTypeCode == 336) {
                    guardLayout.setVisibility(View.VISIBLE);
                } else {
                    guardLayout.setVisibility(View.GONE);
                }
                break;
            // For 348, 349 and 350 the video tools row is hidden unless nearbyEnabled.
            case 348:
                device.doorInfo.levelByte = 2;
                if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                    videoToolsLayout.setVisibility(View.GONE);
                }
                videoLayout.setBackgroundResource(R.drawable.img_overheaddoor2_video_bg2);
                sensor1Text.setVisibility(View.GONE);
                sensorLight1.setVisibility(View.GONE);
                sensor2Text.setVisibility(View.GONE);
                sensorLight2.setVisibility(View.GONE);
                swText.setVisibility(View.INVISIBLE);
                swToggle.setVisibility(View.INVISIBLE);
                sw2Text.setVisibility(View.INVISIBLE);
                sw2Toggle.setVisibility(View.INVISIBLE);
                guardLayout.setVisibility(View.VISIBLE);
                break;
            case 349:
            case 350:
                if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                    videoToolsLayout.setVisibility(View.GONE);
                }
                videoLayout.setBackgroundResource(R.drawable.img_overheaddoor2_video_bg2);
                sensor1Text.setVisibility(View.GONE);
                sensorLight1.setVisibility(View.GONE);
                swText.setVisibility(View.INVISIBLE);
                swToggle.setVisibility(View.INVISIBLE);
                sw2Text.setVisibility(View.INVISIBLE);
                sw2Toggle.setVisibility(View.INVISIBLE);
                guardLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        switch (device.deviceTypeCode) {
            case 335:
            case 336:
            case 337:
            case 350:
                imgAcc.setVisibility(View.VISIBLE);
                imgAcc.setClickable(true);
                imgAcc.setOnClickListener(clickListener);
                break;
            default:
                break;
        }
        // In levelByte 2 mode pause is the only motion button left in portrait.
        if (device.doorInfo.levelByte == 2) {
            upImage.setVisibility(View.INVISIBLE);
            downImage.setVisibility(View.INVISIBLE);
        }

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgHome.setClickable(true);
        imgHome.setOnClickListener(clickListener);


        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(clickListener);

        imgHistory.setClickable(true);
        imgHistory.setOnClickListener(clickListener);

        lockToggle.setClickable(true);
        lockToggle.setOnClickListener(clickListener);

        upImage.setClickable(true);
        upImage.setOnClickListener(clickListener);
        pauseImage.setClickable(true);
        pauseImage.setOnClickListener(clickListener);
        downImage.setClickable(true);
        downImage.setOnClickListener(clickListener);

        swToggle.setClickable(true);
        swToggle.setOnClickListener(clickListener);
        sw2Toggle.setClickable(true);
        sw2Toggle.setOnClickListener(clickListener);

        upLandImage.setClickable(true);
        upLandImage.setOnClickListener(clickListener);

        pauseLandImage.setClickable(true);
        pauseLandImage.setOnClickListener(clickListener);

        downLandImage.setClickable(true);
        downLandImage.setOnClickListener(clickListener);

        swLandToggle.setClickable(true);
        swLandToggle.setOnClickListener(clickListener);
        sw2LandToggle.setClickable(true);
        sw2LandToggle.setOnClickListener(clickListener);

        // Only guard-capable types get a click on the guard image.
        switch (device.deviceTypeCode) {
            case 302:
            case 336:
            case 337:
            case 348:
            case 349:
            case 350:
                guardImage.setClickable(true);
                guardImage.setOnClickListener(clickListener);
                break;
            default:
                break;
        }

        soundImage.setClickable(true);
        soundImage.setOnClickListener(clickListener);
        talkImage.setClickable(true);
        talkImage.setOnClickListener(clickListener);
        talkImage.setOnTouchListener(touchListener);
        addVideoTopImage.setClickable(true);
        addVideoTopImage.setOnClickListener(clickListener);
        videoTopLayout.setOnLongClickListener(longClickListener);
        videoTopLayout.setOnTouchListener(touchListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume with no child result in between closes the screen with -77 (see resumeGuard).
        if (resumeGuard) {
            setResult(-77);
            finish();
            return;
        } else {
            resumeGuard = true;
            foreground.start();
            // Per-visit state is reset so the previous visit's cancel, stream and finish flags do
            // not carry over.
            cancelRequested = false;
            streamReady = false;
            addVideoImage.setVisibility(View.INVISIBLE);
            backRequested = false;
            finishedFlag = false;
            touchThread = null;
            pollThread = null;
            backThread = null;
            if (kind != 0) {
                NetClient client = null;
                long[] diids = null;
                // Status is requested before connecting and again from onConnectComplete.
                sendStatusRequest();
                diids = new long[1];
                diids[0] = device.macAddress;

                if (forceMode == 2) {
                    client = NetClient.getInstance();
                    client.connect(getApplicationContext(), node, kind, diids, recvListener,
                            connectListener, 1);
                } else {
                    client = NetClient.getInstance();
                    client.connect(getApplicationContext(), node, kind, diids, recvListener,
                            connectListener);
                }

            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (kind != 0) {
            NetClient client = null;
            // Wrapped because releasing a reference-counted wake lock more often than it was
            // acquired throws a RuntimeException, as on a second pause with no new acquire in
            // between.
            try {
                setWakeLock(false);
            } catch (RuntimeException x) {
                x.printStackTrace();
            }
            // Stops the touch and poll loops through stopFlag; only touchThread is interrupted
            // here.
            stopFlag = true;
            if (touchThread != null && touchThread.isAlive()) {
                touchThread.interrupt();
            }
            // HiCamera: talking and listening are ended first, then the camera session.
            if (hicamMode) {
                if (hiCam != null) {
                    if (talking) {
                        talking = false;
                        speakerOn = false;
                        talkImage.setImageResource(R.drawable.img_camhi_small_talk_off);
                        hiCam.stopTalk();
                    }
                    if (speakerOn) {
                        speakerOn = false;
                        soundImage.setImageResource(R.drawable.img_camhi_small_speaker_off);
                        hiCam.stopListening();
                    }
                }
                stopHiCam();
            } else {
                stopStreams();
                // Tunnel mode: unless PHASE_FINISH already released the camera, a release (kind 7)
                // is sent, then the task is removed. A null local IP becomes empty, giving 24 zero
                // bytes.
                if (connectMode > 0) {
                    if (finishedFlag == false) {
                        if (cameraDevice != null) {
                            NetMessage nmsg = new NetMessage();
                            client = NetClient.getInstance();
                            String ip = NetworkUtils.getLocalIpAddress(this);
                            if (ip == null) {
                                ip = "";
                            }
                            nmsg.flags2 = 96;
                            NetMessage.KeyedBlock cc = new NetMessage.KeyedBlock();
                            cc.header.sessionId = cameraDevice.sequence;
                            cc.header.timestamp = cameraDevice.macAddress;
                            cc.header.flags = cameraDevice.kind;
                            cc.header.port = cameraDevice.deviceTypeCode;
                            cc.kind = 7;
                            cc.body = Arrays.copyOf(ip.getBytes(), 24);
                            if (connectMode == 0) {
                                cc.tail = 1;
                            } else {
                                if (connectMode == 1) {
                                    cc.tail = 2;
                                } else {
                                    cc.tail = 0;
                                }
                            }
                            nmsg.buffer = cc.toBytes();
                            nmsg.subtype = 45;
                            client.sendData(nmsg.toBytes());
                        }
                    }
                    dialogs.dismiss();
                    stopTaskService();
                }
            }
            // Every connected kind ends with a disconnect; the next onResume connects again.
            NetClient.getInstance().disconnect();
        }

        // These run for every kind, including 0.
        foreground.stop();
        if (connectWaiter != null) {
            connectWaiter.stop();
            connectWaiter = null;
        }
        dialogs.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (settings != null) {
            settings.close();
        }
        dialogs.release();
        // Waits 1 s on the calling thread before HiCamManager.uninit, and also when a camera
        // record exists without hicamMode.
        if (hicamMode) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException x) {
                x.printStackTrace();
            }
            HiCamManager.getInstance().uninit();
        } else {
            if (cameraDevice != null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException x) {
                    x.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // "notification" is the NotificationManager service name. The id is device.macAddress cast
        // to int, keeping the low 32 bits: 0x100000005 gives 5. Without a device, id 1 is
        // cancelled.
        NotificationManager nm = (NotificationManager) getSystemService("notification");
        if (device != null) {
            nm.cancel((int) device.macAddress);
        } else {
            nm.cancel(1);
        }
        updateLayoutForOrientation();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-lays out only when the orientation actually changes.
        if (lastOrientation != newConfig.orientation) {
            updateLayoutForOrientation();
            lastOrientation = newConfig.orientation;
        }

    }

    private void startHiCam(String id, String user, String password) {

        // The monitor view and camera object are created once and reused; a later call either
        // connects or, when already connected, starts live show.
        if (monitorAdded == false) {
            monitorView = new ViewGLMonitorExt(this, null);
            videoLayout.addView(monitorView);
            monitorAdded = true;
            AppLogger.logInfo("ActivityUserOverheaddoor2ConfigUS", "Hi Cam View add");
        }
        if (hiCam == null) {
            hiCam = new HiCamera(getApplicationContext(), id, user, password);
            hiCam.registerIOSessionListener(sessionCallback);
            HiCamManager man = HiCamManager.getInstance();
            man.camera = hiCam;
        }
        if (hiCamConnected == false) {
            hiCam.connect();
            AppLogger.logInfo("ActivityUserOverheaddoor2ConfigUS", "Hi Cam Connecting:" + id);
        } else {
            if (liveShowing == false) {
                monitorView.setCamera(hiCam);
                monitorView.setEnableTouchPTZFunction(true);
                hiCam.startLiveShow(1, monitorView);
                liveShowing = true;
                AppLogger.logInfo("ActivityUserOverheaddoor2ConfigUS", "Hi Cam Living:" + id);
            } else {
                AppLogger.logInfo("ActivityUserOverheaddoor2ConfigUS", "Hi Cam Unknown:" + id);
            }
        }

    }

    private void stopHiCam() {
        // Order: stop live show, unregister callbacks, disconnect, then remove the view;
        // afterwards startHiCam builds a new camera.
        if (liveShowing) {
            if (hiCam != null) {
                hiCam.stopLiveShow();
                AppLogger.logInfo("ActivityUserOverheaddoor2ConfigUS", "Hi Cam Stop Live");

            }
            liveShowing = false;
        }
        if (hiCam != null) {
            hiCam.unregisterIOSessionListener();
            hiCam.disconnect(1);
            hiCam = null;
            hiCamConnected = false;
            AppLogger.logInfo("ActivityUserOverheaddoor2ConfigUS", "Hi Cam Disconnect");
        }
        if (monitorAdded) {
            videoLayout.removeAllViews();
            monitorAdded = false;
            AppLogger.logInfo("ActivityUserOverheaddoor2ConfigUS", "Hi Cam Remove view");
        }

    }

    private void stopStreams() {
        // Each resource is checked first, so with nothing running only the view removal is posted;
        // it goes through runOnUiThread because pollRunnable calls this from its own thread.
        if (bridge != null) {
            bridge.stop();
            bridge = null;
        }
        if (rtsp != null && rtsp.isStart()) {
            rtsp.stop();
        }
        rtsp = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoLayout.removeAllViews();
            }
        });
        if (glRender != null) {
            glRender.clearRender();
            glRender = null;
        }
    }

    private void stopTaskService() {
        // Only tunnel modes registered task 51501.
        NetClient client = NetClient.getInstance();
        if (connectMode > 0) {
            client.removeTask(51501);
        }
    }

    private void registerTask() {
        NetClient client = NetClient.getInstance();
        Byte channel = (byte) 0;
        String address;
        // Mode 2 uses the service message address for node.mode; mode 1 uses node.token for kind 3
        // and node.label otherwise; any other mode registers nothing.
        if (connectMode == 2) {
            address = client.getServiceMessage(node.mode);
        } else {
            if (connectMode != 1) {
                return;
            }
            address = kind == 3 ? node.token : node.label;
        }
        client.addTask(channel, address, 51501);
    }

    private void startStream(GuardedConnection.SessionData sdat) {
        if (sdat == null) {
            return;
        }
        // Stream start for a kind-2 session, sent with kind 2 and the session's mode.
        NetMessage nmsg = new NetMessage();
        nmsg.flags2 = 122;
        nmsg.subtype = 8;
        long id = sdat.timestamp;
        byte[] buf = nmsg.buffer;
        // 8-byte little-endian session id
        for (int i = 0; i < 8; i++) {
            // Example: timestamp 0x0A0B gives bytes 0B 0A 00 00 00 00 00 00. It requires the
            // message buffer to be at least 8 bytes long.
            buf[i] = (byte) (id >> (8 * i) & 0xffL);
        }
        NetClient.getInstance().sendData(nmsg.toBytes(), sdat, 2, sdat.mode);
    }

    private void sendSubscribe() {
        // kind 0 sends nothing; otherwise it subscribes using the device's stamp.
        if (kind == 0) {
            return;
        }
        NetMessage outg = new NetMessage();
        outg.flags = 3;
        outg.flags2 = 7;
        NetMessage.Header sck = new NetMessage.Header();
        device.storeStamp(sck);
        outg.buffer = sck.toBytes();
        outg.subtype = 19;
        NetClient client = NetClient.getInstance();
        client.sendData(outg.toBytes(), node, kind);
    }

    private void sendStatusRequest() {
        if (kind == 0) {
            return;
        }
        // Sends three requests: one carrying only the session timestamp, then two for this device
        // with its macAddress, type code and kind; the replies arrive in recvListener.
        NetMessage outg = new NetMessage();
        outg.flags = 0;
        outg.flags2 = 27;
        NetMessage.Header sck = new NetMessage.Header();
        sck.sessionId = node.timestamp;
        sck.timestamp = 0L;
        sck.port = 0;
        sck.flags = 0;
        outg.buffer = sck.toBytes();
        outg.subtype = 19;
        NetClient client = NetClient.getInstance();
        client.sendData(outg.toBytes(), node, kind);
        outg = new NetMessage();
        outg.flags = 0;
        outg.flags2 = -78;
        sck = new NetMessage.Header();
        sck.sessionId = node.timestamp;
        sck.timestamp = device.macAddress;
        sck.port = device.deviceTypeCode;
        sck.flags = device.kind;
        outg.buffer = sck.toBytes();
        outg.subtype = 19;
        client = NetClient.getInstance();
        client.sendData(outg.toBytes(), node, kind);
        outg = new NetMessage();
        outg.flags = 0;
        outg.flags2 = -56;
        sck = new NetMessage.Header();
        sck.sessionId = node.timestamp;
        sck.timestamp = device.macAddress;
        sck.port = device.deviceTypeCode;
        sck.flags = device.kind;
        outg.buffer = sck.toBytes();
        outg.subtype = 19;
        client = NetClient.getInstance();
        client.sendData(outg.toBytes(), node, kind);
    }

    private void sendRelayCommand(DeviceRecord dev, short cmd) {
        // The two-argument form always uses parameter 1.
        sendRelayCommand(dev, cmd, (short) 1);
    }

    private void sendRelayCommand(DeviceRecord dev, short cmd, short param) {
        // kind 0 or a null record sends nothing. The user phone number is cut or zero-padded to 20
        // bytes: an 11-digit number gives 11 bytes plus 9 zeros.
        if (kind == 0) {
            return;
        }
        if (dev == null) return;
        NetMessage nmsg = new NetMessage();
        nmsg.flags = 4;
        nmsg.flags2 = 21;
        NetMessage.AddressInfo sck = new NetMessage.AddressInfo();
        dev.storeStamp(sck.header);
        sck.address = cmd;
        sck.beta = param;
        sck.host = Arrays.copyOf(settings.getUserPhoneNumber().getBytes(), 20);
        nmsg.buffer = sck.toBytes();
        nmsg.subtype = 43;
        NetClient client = NetClient.getInstance();
        client.sendData(nmsg.toBytes(), node, kind);
    }

    private void sendDeviceCommand(short command, byte value) {
        if (kind == 0) {
            return;
        }
        if (device == null) return;
        NetMessage nmsg = new NetMessage();
        nmsg.flags2 = 29;
        NetMessage.FullRecord2 rec = new NetMessage.FullRecord2();
        device.fillPacket(rec);
        rec.mask = command;
        // Mask 32 sets doorAction and mask 2048 sets lockValue; any other mask sends the filled
        // record unchanged.
        if (command == 32) {
            rec.doorAction = value;
        } else if (command == 2048) {
            rec.lockValue = value;
        }
        nmsg.buffer = rec.toBytes();
        nmsg.subtype = -26;
        NetClient client = NetClient.getInstance();
        client.sendData(nmsg.toBytes(), node, kind);
    }

    @SuppressLint("InvalidWakeLockTag")
    private void setWakeLock(boolean on) {
        if (on) {
            // Acquires a fresh lock only if none is held; the flag value is passed to PowerManager
            // unchanged.
            if (wakeLock != null && wakeLock.isHeld()) {
                return;
            }
            wakeLock = ((PowerManager) getSystemService("power")).newWakeLock(536870922, "MyWakelockTag");
            wakeLock.acquire();
        } else {
            if (wakeLock == null) {
                return;
            }
            wakeLock.release();
        }
    }


    private void animateDoor(boolean up) {
        if (up) {
            videoLayout.setBackgroundResource(R.drawable.anim_rs_door_up);
        } else {
            videoLayout.setBackgroundResource(R.drawable.anim_rs_door_down);
        }

        // The animation plays only if the background drawable is Animatable; otherwise its first
        // picture stays.
        Drawable dw = videoLayout.getBackground();
        if (dw instanceof Animatable) {
            ((Animatable) dw).start();
        }
    }

    private boolean startRtsp(String addr) {
        if (rtsp != null && rtsp.isStart()) {
            return true;
        }
        if (cameraDevice == null) {
            return false;
        }
        videoLayout.removeAllViews();
        DeviceRecord.CalibrationData cfg = cameraDevice.cameraInfo;
        // Every bit of rankByte must also be set in tierByte: ready keeps the shared bits, and XOR
        // with rankByte is zero only then. Example: rankByte 0x05, tierByte 0x07 gives ready 0x05
        // and XOR 0, so it proceeds; tierByte 0x04 gives 0x04 and XOR 0x01, so it returns false.
        byte ready = (byte) (cfg.rankByte & cfg.tierByte);
        if (!cfg.rtspHost.equals("") && !cameraDevice.cameraInfo.rtspPath.equals("")
                && (cameraDevice.cameraInfo.rankByte ^ ready) == 0) {
            if (connectMode > 0) {
                if (bridge != null) {
                    bridge.start();
                }
            }
            if (glRender == null) {
                glRender = new FFGLRender();
            }
            if (rtsp == null) {
                rtsp = new FFRTSP(glRender, null, 0);
            }
            glRender.createRender(getApplicationContext());
            glRender.setStatusListener(renderStatusListener);
            videoLayout.addView(glRender.getView());
            glRender.requestFresh();
            String host = cameraDevice.cameraInfo.rtspHost;
            // A null or empty addr falls back to rtspHost, and port 0 means the RTSP default port
            // 554.
            if (addr == null || addr.equals("")) {
                addr = host;
            }
            String hostPort;
            if (cameraDevice.cameraInfo.rtspPort == 0) {
                hostPort = addr + ":554";
            } else {
                hostPort = addr + ":" + Short.toString(cameraDevice.cameraInfo.rtspPort);
            }
            // Tunnel mode replaces host and port with the local bridge address.
            if (connectMode > 0) {
                hostPort = "127.0.0.1:5999";
            }
            // iconText, when set, overrides rtspPath as the URL path.
            String path = cameraDevice.cameraInfo.iconText;
            if (path.equals("")) {
                path = cameraDevice.cameraInfo.rtspPath;
            }
            // Credentials are put before the host only when both nameText and prefixText are
            // non-empty.
            String url = !cameraDevice.cameraInfo.nameText.equals("") && !cameraDevice.cameraInfo.prefixText.equals("")
                    ? "rtsp://" + cameraDevice.cameraInfo.nameText + ":" + cameraDevice.cameraInfo.prefixText + "@" + hostPort + "/" + path
                    : "rtsp://" + hostPort + "/" + path;
            if (!rtsp.start(url, "4000000")) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean isPortrait() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // A square screen counts as landscape.
        if (widthPixels < heightPixels) {
            return true;
        }
        return false;
    }
}
