/*
 * Runs a settings screen for one guard box: an alert switch, three sensor switches, five relay
 * restore-time spinners, and links to relay, sensor and camera sub-screens. The screen edits a
 * working DeviceRecord, `device`, and keeps `savedDevice` as the record to compare against when
 * the user leaves; refreshViews copies `device` into the widgets, and the listeners write edits
 * back into its channelConfig. When kind is not 0, onResume connects through NetClient, and
 * dataListener and connectListener then receive packets and connection results. Leaving with
 * unsent changes can start pollThread, which sends the record until the box acknowledges it or an
 * 8 second spinner times out. Most error paths end in an alert whose button finishes with result
 * -77.
 */
package com.box.satrizon.iotshomeplus;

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

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import java.util.ArrayList;

public class ActivityUserHomeGuardBoxSetting extends Activity {
    /**
     * One dialog manager serves every alert and spinner, and its button listeners are reassigned
     * before each showAlert, so a new alert must set its own listeners or it inherits the last
     * ones.
     */
    private DialogManager dialog;
    /**
     * 0 means no connection: a default record is built, onResume does not connect, and back leaves
     * at once. Values 1, 3 and 2 select lineItems, frames or history as the node list the record
     * is reloaded from, and onConnectComplete overwrites this value.
     */
    private int kind;
    GuardedConnection.SessionData node;
    /**
     * Working copy that the widgets edit and that the sub-screens replace through assign; the poll
     * thread serializes it into every request.
     */
    private DeviceRecord device;
    /**
     * Record compared with `device` when the user presses back; incoming profile and status
     * packets reload it, so it follows what the box reports.
     */
    private DeviceRecord savedDevice;
    /**
     * Runs pollRunnable; every stop path sets pollStopped as well as interrupting it.
     */
    private Thread pollThread;
    /**
     * True only while refreshViews is setting widgets, so spinner callbacks triggered by
     * setSelection do not write back into the record.
     */
    private boolean updatingUi;
    /**
     * Set by the first onResume and cleared by onActivityResult, so a later onResume that does not
     * follow a sub-screen result closes the page with -77.
     */
    private boolean resumed;
    /**
     * Set when a sub-screen returns, so the next onConnectComplete keeps the edited record instead
     * of reloading it from the node list; that callback clears it again.
     */
    private boolean skipReload;
    /**
     * Cooperative stop flag for pollRunnable, checked before and after each 60 ms sleep.
     */
    private boolean pollStopped;

    private Receive_Foreground foregroundReceiver;
    private ConnectWaiter reconnectTask;

    // 記錄是否換過 camera
    private boolean cameraChanged = false;
    private int lastOrientation = -1;

    /**
     * pollPhase and retryCount are changed under the activity's lock in pollRunnable and in the
     * 0x1e branch of dataListener; retryListener resets them only before it starts a new thread.
     */
    private int retryCount;  // poll ticks since the last request was sent
    private int pollPhase;    // 0 = phase 1, 1 = phase 2

    ToggleButton alertToggle;
    TextView sensor1Text;
    TextView sensor2Text;
    TextView sensor3Text;
    ToggleButton sensor1Toggle;
    ToggleButton sensor2Toggle;
    ToggleButton sensor3Toggle;
    TextView relay1Text;
    TextView relay2Text;
    TextView relay3Text;
    TextView relay4Text;
    TextView relay5Text;
    Spinner relay1Spinner;
    Spinner relay2Spinner;
    Spinner relay3Spinner;
    Spinner relay4Spinner;
    Spinner relay5Spinner;

    /**
     * Profile packets whose header.port equals one of these values are dropped before they can
     * reload savedDevice.
     */
    public static final short[] ignoredCommands = {306};

    public ActivityUserHomeGuardBoxSetting() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        break;
                }
            }
        };
    }

    /**
     * onCreate 函數
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.box.satrizon.iotshomeplus.R.layout.activity_user_homeguardbox_setting);

        AppLogger.logInfo("ActivityUserHomeGuardBoxSetting", "onCreate");

        // Until another alert is shown, the negative button closes the page with -77.
        dialog = new DialogManager(ActivityUserHomeGuardBoxSetting.this);
        dialog.setNegativeListener(finishListener);
        foregroundReceiver = new Receive_Foreground(ActivityUserHomeGuardBoxSetting.this);

        // The caller passes the session node, the connection kind and the record as serializable
        // extras.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

        // Without a connection a default record of type 27 is built. relay2RestoreTime 5 and relay3RestoreTime 10 show
        // relay 2 at index 2 and relay 3 at index 3 of the spinner list.
        if (kind == 0) {
            // Type 27 is the record type this screen builds when there is no connection.
            device = new DeviceRecord((short) 27);
            device.channelConfig.relay2RestoreTime = 5;
            device.channelConfig.relay3RestoreTime = 10;
        }
        // The snapshot is taken after the offline defaults are set; if no record was passed,
        // savedDevice stays null.
        if (device != null)
            savedDevice = device.copy();
        resumed = false;
        updatingUi = false;

        ImageView imgBack = findViewById(com.box.satrizon.iotshomeplus.R.id.imgBack_user_homeguardbox_setting);
        LinearLayout llayoutSensor1 = findViewById(com.box.satrizon.iotshomeplus.R.id.llayoutSensor1_user_homeguardbox_setting);
        LinearLayout llayoutSensor2 = findViewById(com.box.satrizon.iotshomeplus.R.id.llayoutSensor2_user_homeguardbox_setting);
        LinearLayout llayoutSensor3 = findViewById(com.box.satrizon.iotshomeplus.R.id.llayoutSensor3_user_homeguardbox_setting);
        LinearLayout llayoutRelay1 = findViewById(com.box.satrizon.iotshomeplus.R.id.llayoutRelay1_user_homeguardbox_setting);
        LinearLayout llayoutRelay2 = findViewById(com.box.satrizon.iotshomeplus.R.id.llayoutRelay2_user_homeguardbox_setting);
        LinearLayout llayoutRelay3 = findViewById(com.box.satrizon.iotshomeplus.R.id.llayoutRelay3_user_homeguardbox_setting);
        LinearLayout llayoutRelay4 = findViewById(com.box.satrizon.iotshomeplus.R.id.llayoutRelay4_user_homeguardbox_setting);
        LinearLayout llayoutRelay5 = findViewById(com.box.satrizon.iotshomeplus.R.id.llayoutRelay5_user_homeguardbox_setting);
        LinearLayout llayoutCamera = findViewById(com.box.satrizon.iotshomeplus.R.id.llayoutCamera_user_homeguardbox_setting);

        alertToggle = findViewById(com.box.satrizon.iotshomeplus.R.id.togglebtnAlert_user_homeguardbox_setting);
        sensor1Text = findViewById(com.box.satrizon.iotshomeplus.R.id.txtSensor1_user_homeguardbox_setting);
        sensor2Text = findViewById(com.box.satrizon.iotshomeplus.R.id.txtSensor2_user_homeguardbox_setting);
        sensor3Text = findViewById(com.box.satrizon.iotshomeplus.R.id.txtSensor3_user_homeguardbox_setting);
        sensor1Toggle = findViewById(com.box.satrizon.iotshomeplus.R.id.togglebtnSensor1_user_homeguardbox_setting);
        sensor2Toggle = findViewById(com.box.satrizon.iotshomeplus.R.id.togglebtnSensor2_user_homeguardbox_setting);
        sensor3Toggle = findViewById(com.box.satrizon.iotshomeplus.R.id.togglebtnSensor3_user_homeguardbox_setting);
        relay1Text = findViewById(com.box.satrizon.iotshomeplus.R.id.txtRelay1_user_homeguardbox_setting);
        relay2Text = findViewById(com.box.satrizon.iotshomeplus.R.id.txtRelay2_user_homeguardbox_setting);
        relay3Text = findViewById(com.box.satrizon.iotshomeplus.R.id.txtRelay3_user_homeguardbox_setting);
        relay4Text = findViewById(com.box.satrizon.iotshomeplus.R.id.txtRelay4_user_homeguardbox_setting);
        relay5Text = findViewById(com.box.satrizon.iotshomeplus.R.id.txtRelay5_user_homeguardbox_setting);
        relay1Spinner = findViewById(com.box.satrizon.iotshomeplus.R.id.spinRelay1_user_homeguardbox_setting);
        relay2Spinner = findViewById(com.box.satrizon.iotshomeplus.R.id.spinRelay2_user_homeguardbox_setting);
        relay3Spinner = findViewById(com.box.satrizon.iotshomeplus.R.id.spinRelay3_user_homeguardbox_setting);
        relay4Spinner = findViewById(com.box.satrizon.iotshomeplus.R.id.spinRelay4_user_homeguardbox_setting);
        relay5Spinner = findViewById(com.box.satrizon.iotshomeplus.R.id.spinRelay5_user_homeguardbox_setting);

        // 設定版本資訊
        TextView mTextView_version = findViewById(R.id.txtVersion_homeguardbox_setting);
        // The version label shows the record's payload bytes converted by
        // NetworkUtils.bytesToString after the localized version prefix.
        String boardVersion = getString(R.string.act_user_version_ver) + "\t" + NetworkUtils.bytesToString(device.payload);
        mTextView_version.setText(boardVersion);

        skipReload = false;

        // Entries 0 to 3 stand for 1, 3, 5 and 10 seconds, and entry 4 is the reset entry;
        // spinnerListener and refreshViews both rely on this order.
        String[] textArray = new String[]{
            "1秒",
            "3秒",
            "5秒",
            "10秒",
            getString(R.string.act_user_overheaddoor2_setting_reset_0)
        };

        // A single adapter is shared by all five relay spinners, so they always offer the same
        // list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, com.box.satrizon.iotshomeplus.R.layout.simple_spinner_item_fix, textArray);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        relay1Spinner.setAdapter(adapter);
        relay2Spinner.setAdapter(adapter);
        relay3Spinner.setAdapter(adapter);
        relay4Spinner.setAdapter(adapter);
        relay5Spinner.setAdapter(adapter);
        // Widgets are filled before any click or selection listener is attached below.
        refreshViews();

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);

        llayoutSensor1.setClickable(true);
        llayoutSensor1.setOnClickListener(clickListener);

        llayoutSensor2.setClickable(true);
        llayoutSensor2.setOnClickListener(clickListener);

        llayoutSensor3.setClickable(true);
        llayoutSensor3.setOnClickListener(clickListener);

        llayoutRelay1.setClickable(true);
        llayoutRelay1.setOnClickListener(clickListener);

        llayoutRelay2.setClickable(true);
        llayoutRelay2.setOnClickListener(clickListener);

        llayoutRelay3.setClickable(true);
        llayoutRelay3.setOnClickListener(clickListener);

        llayoutRelay4.setClickable(true);
        llayoutRelay4.setOnClickListener(clickListener);

        llayoutRelay5.setClickable(true);
        llayoutRelay5.setOnClickListener(clickListener);

        llayoutCamera.setClickable(true);
        llayoutCamera.setOnClickListener(clickListener);

        sensor1Toggle.setOnClickListener(clickListener);
        sensor2Toggle.setOnClickListener(clickListener);
        sensor3Toggle.setOnClickListener(clickListener);

        relay1Spinner.setOnItemSelectedListener(spinnerListener);
        relay2Spinner.setOnItemSelectedListener(spinnerListener);
        relay3Spinner.setOnItemSelectedListener(spinnerListener);
        relay4Spinner.setOnItemSelectedListener(spinnerListener);
        relay5Spinner.setOnItemSelectedListener(spinnerListener);
    }

    /**
     * onStart 函數，app 開始後會執行這個函數
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * onResume 函數，app 被帶回到前景時執行這個函數
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here lets a later retryListener start polling again after a pause.
        pollStopped = false;
        // A second resume with no sub-screen result in between (for example, coming back from the
        // background) closes this page and tells the caller to close too.
        if (resumed) {
            setResult(-77);
            finish();
        } else {
            resumed = true;
            foregroundReceiver.register();
            if (kind != 0) {
                // The record's macAddress is the only time value passed to the connection.
                long[] times = new long[] {device.macAddress};
                // Connection results come back through connectListener and incoming packets
                // through dataListener; both check kind and node before acting.
                NetClient.getInstance().connect(getApplicationContext(),
                        node, kind, times, dataListener, connectListener);
            }
        }
    }

    /**
     * onPause 函數，app 被送到背景執行這個函數
     */
    @Override
    protected void onPause() {
        super.onPause();
        dialog.dismissProgress();
        // Polling stops before the disconnect, so the thread does not keep sending on a closed
        // connection; any pending reconnect task is then stopped and dropped so it cannot
        // reconnect after the page has left the foreground.
        pollStopped = true;
        if (pollThread != null && pollThread.isAlive())
            pollThread.interrupt();
        if (kind != 0)
            NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();

        if (reconnectTask != null) {
            reconnectTask.stop();
            reconnectTask = null;
        }
        dialog.dismissAlert();
    }

    /**
     * onDestroy 函數
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * onConfigurationChanged 函數
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int currentOrientation = newConfig.orientation;
        if (lastOrientation != currentOrientation) {
            lastOrientation = currentOrientation;
        }
    }

    /**
     * 當其他 activity 返回此頁時執行的函數
     * @param requestCode 請求碼，requestCode = 62 -> 繼電器或 sensor 設定， requestCode = 63 -> 攝影機設定
     * @param resultCode 結果碼，resultCode == -77 -> 離開介面
     * @param data 請求結果資料
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // -77 passes up the chain: each screen that receives it finishes with -77 as well.
        if (resultCode == -77) {
            setResult(-77);
            finish();
        } else {
            // Clearing this lets the onResume that follows a sub-screen keep the page open.
            resumed = false;

            switch (requestCode)
            {
                case 62: // 繼電器或 sensor 設定
                case 63: // 攝影機設定
                    // Only `device` takes the sub-screen's record; savedDevice is left alone, so
                    // back still sees the edit as a change.
                    if (resultCode == RESULT_OK && data != null) {
                        DeviceRecord newDevice = (DeviceRecord) data.getSerializableExtra("DEVICE");
                        device.assign(newDevice);
                        if (requestCode == 63)
                            cameraChanged = true;
                    }
                    // Set even when the sub-screen was cancelled, so the reconnect after any
                    // return keeps the current record rather than reloading it.
                    skipReload = true;
                    refreshViews();
                    break;
            }
        }
    }

    /**
     * back 函數
     */
    @Override
    public void onBackPressed() {
        // With no connection there is nothing to send, so back exits directly.
        if (kind == 0) {
            super.onBackPressed();
            return;
        }

        if (device != null) {
            // The alert switch reaches the record only here, as bit 0x80 of modeC; for example,
            // modeC 0x05 with the switch on becomes 0x85, and 0x85 with it off becomes 0x05.
            if (alertToggle.isChecked())
                device.channelConfig.modeC |= 0x80;
            else
                device.channelConfig.modeC &= ~0x80;

            // If the records match by the saved type code, the page leaves with nothing sent.
            // Otherwise one alert button (retryListener) starts sending the record, and the other
            // (cancelListener) closes the page with RESULT_CANCELED.
            if (device.matchesByCode(savedDevice, savedDevice.deviceTypeCode))
                super.onBackPressed();
            else {
                dialog.setNegativeListener(retryListener);
                dialog.setPositiveListener(cancelListener);
                dialog.showAlert(false,
                        getString (com.box.satrizon.iotshomeplus.R.string.dialog_title_message),
                        getString (com.box.satrizon.iotshomeplus.R.string.dialog_content_changeDevice));
            }
        }
    }

    /**
     * Packets are dispatched on dataBytes[2]. 0x1e and 0xb5 drive the save sequence; profile and
     * status packets refresh savedDevice; 0x76 and 0x7e, when they match this device, fall through
     * to an alert with fail text 4. Any other type is ignored.
     */
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] dataBytes, GuardedConnection.SessionData node, int kind, int errorCode) {
            int i;
            NetMessage msg;
            DeviceRecord newDevice;

            // Packets for another connection kind, kind 1 or 3 without a node, or with a nonzero
            // second byte are dropped before any parsing.
            if (kind != ActivityUserHomeGuardBoxSetting.this.kind) return;
            if (kind == 1 && node == null) return;
            if (kind == 3 && node == null) return;
            if (dataBytes[1] != 0) return;

            // The box has taken the profile, so polling switches to status blocks; resetting
            // retryCount makes the next tick send at once.
            if (dataBytes[2] == (byte) 0x1e) {      // 進入 phase 2
                synchronized (ActivityUserHomeGuardBoxSetting.this) {
                    pollPhase = 1;
                    retryCount = 0;
                }
                return;
            } else if (dataBytes[2] == (byte) 0xb5) {
                dialog.dismissProgress();
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                    pollStopped = true;
                    Intent intent = new Intent();
                    intent.putExtra ("DEVICE", device);
                    intent.putExtra("CAM_CHANGED", cameraChanged);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                return;
            } else if (dataBytes[2] == 0x1c || dataBytes[2] == 0x42) {    // player profile
                msg = new NetMessage(dataBytes);
                NetMessage.PlayerProfile profile = new NetMessage.PlayerProfile();
                profile.fromBytes(msg.buffer);
                if (profile.header.sessionId != savedDevice.sequence || profile.header.timestamp != savedDevice.macAddress ||
                        profile.header.flags != savedDevice.kind)
                    return;
                for (i = 0; i < ignoredCommands.length; i++)
                    if (profile.header.port == ignoredCommands[i]) break;
                if (i < ignoredCommands.length) return;
                newDevice = new DeviceRecord((short) 0);
                newDevice.loadFrom(profile);
                if (!newDevice.matchesByCode(savedDevice, profile.header.port))
                    savedDevice.loadFrom(profile);
                return;
            } else if (dataBytes[2] == (byte) 0xb3 || dataBytes[2] == (byte) 0xba) {  // device status
                msg = new NetMessage(dataBytes);
                NetMessage.StatusBlock block = new NetMessage.StatusBlock();
                block.fromBytes(msg.buffer);
                if (block.header.sessionId != device.sequence || block.header.timestamp != device.macAddress ||
                        block.header.flags != device.kind) return;
                savedDevice.loadFrom(block);
                return;
            } else if (dataBytes[2] == (byte) 0x76) {
                msg = new NetMessage(dataBytes);
                NetMessage.FlagBlock fb = new NetMessage.FlagBlock();
                fb.fromBytes(msg.buffer);
                if (fb.flag != 0 || device.sequence != fb.header.sessionId || device.macAddress != fb.header.timestamp)
                    return;
            } else if (dataBytes[2] == 0x7e) {
                if (ActivityUserHomeGuardBoxSetting.this.kind != 2) return;
                msg = new NetMessage(dataBytes);
                NetMessage.LargeRecord rec = new NetMessage.LargeRecord();
                rec.fromBytes(msg.buffer);
                if (rec.minor != 1 || rec.id != ActivityUserHomeGuardBoxSetting.this.node.timestamp) return;
            } else
                return;

            // Common error path for 0x76 and 0x7e: polling stops and an alert with fail text 4 is
            // shown, whose button closes the page with -77.
            pollStopped = true;
            if (pollThread != null && pollThread.isAlive())
                pollThread.interrupt();
            dialog.dismissProgress();
            dialog.setNegativeListener(finishListener);
            dialog.setPositiveListener(null);
            dialog.showAlert(true,
                    getString (com.box.satrizon.iotshomeplus.R.string.dialog_title_message),
                    ConnectFailText.getConnectFailText(getApplicationContext(), 4));
        }
        @Override
        public void onLargeDataRecv(String filename, int deviceId, byte[] buf) {
        }
    };
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            // Calls without a node are ignored; a successful one ends any reconnect cycle, so the
            // next failure starts a fresh one.
            if (node == null) return;

            reconnectTask = null;
            dialog.dismissProgress();
            ActivityUserHomeGuardBoxSetting.this.node = node;
            ActivityUserHomeGuardBoxSetting.this.kind = kind;
            // The record is matched by sequence, macAddress and kind in the node list chosen by
            // kind; with no match, the current record and snapshot stay as they were.
            if (!skipReload) {
                ArrayList<DeviceRecord> recs = null;
                if (kind == 1)
                    recs = ActivityUserHomeGuardBoxSetting.this.node.lineItems;
                else if (kind == 3)
                    recs = ActivityUserHomeGuardBoxSetting.this.node.frames;
                else if (kind == 2)
                    recs = ActivityUserHomeGuardBoxSetting.this.node.history;
                // The record is matched by sequence, macAddress and kind. Both copies are reset, so
                // the back check starts clean after a reload.
                if (recs != null)
                    for (DeviceRecord rec: recs) {
                        if (rec.sequence == device.sequence && rec.macAddress == device.macAddress &&
                                rec.kind == device.kind) {
                            device.assign(rec);
                            savedDevice = device.copy();
                            refreshViews();
                            break;
                        }
                    }
            } else
                skipReload = false;

            // Service states 2 and 3 count as usable. For kind 2, a node request is sent only
            // while the node is not marked dirty; any other state stops polling and shows the
            // error-mode alert.
            int stage = NetClient.getInstance().getServiceState();
            if (stage == 2 || stage == 3) {
                if (ActivityUserHomeGuardBoxSetting.this.kind == 2) {
                    if (!ActivityUserHomeGuardBoxSetting.this.node.dirty)
                        sendNodeRequest(ActivityUserHomeGuardBoxSetting.this.node);
                }
            } else {
                pollStopped = true;
                if (pollThread != null && pollThread.isAlive())
                    pollThread.interrupt();
                dialog.dismissProgress();
                dialog.setNegativeListener(finishListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true,
                        getString (com.box.satrizon.iotshomeplus.R.string.dialog_title_message),
                        getString (com.box.satrizon.iotshomeplus.R.string.dialog_content_errormode));
            }
        }
        @Override
        public void onConnectFail(int status, GuardedConnection.SessionData node, int kind) {
            // Failures for another node timestamp or another kind are ignored.
            if ((node == null) || (node.timestamp != ActivityUserHomeGuardBoxSetting.this.node.timestamp) ||
                    (ActivityUserHomeGuardBoxSetting.this.kind != kind))
                return;
            pollStopped = true;
            if (pollThread != null && pollThread.isAlive())
                pollThread.interrupt();
            // A failure while a reconnect task exists is offset by 10000 and treated as final. For
            // example, status 3 with no task starts a ConnectWaiter, while status 3 with a task
            // becomes 10003 and shows fail text 3.
            if (reconnectTask != null)
                status += 10000;
            if (status >= 10000) {
                dialog.dismissProgress();
                dialog.setNegativeListener(finishListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true,
                        getString (com.box.satrizon.iotshomeplus.R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), status - 10000));
            } else {
                // Only one reconnect task runs at a time; a running one handles this failure.
                if ((reconnectTask != null) && reconnectTask.isRunning())
                    return;
                if (!dialog.isProgressShowing())
                    dialog.showSpinner();
                // The waiter gets the same listeners and the macAddress time array used in
                // onResume, so its results land back in these callbacks.
                reconnectTask = new ConnectWaiter(ActivityUserHomeGuardBoxSetting.this, status,
                        ActivityUserHomeGuardBoxSetting.this.node, ActivityUserHomeGuardBoxSetting.this.kind,
                        new long[]{ActivityUserHomeGuardBoxSetting.this.device.macAddress},
                        dataListener, connectListener);
                reconnectTask.start();
            }
        }

        @Override
        public void onLargeDataFail(String filename, int deviceId) {
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mIntent;

            // Every sub-screen gets the record, node and kind. Relay and sensor screens use
            // request code 62 with DEVICE_NO 1 to 5; the camera screen uses 63. onActivityResult
            // merges what they return.
            switch (v.getId()) {
                case com.box.satrizon.iotshomeplus.R.id.imgBack_user_homeguardbox_setting:
                    onBackPressed();
                    break;

                case com.box.satrizon.iotshomeplus.R.id.imgHome_user_homeguardbox_setting:
                    // 通知上一頁
                    setResult(-77);

                    // 返回上一頁
                    finish();
                    break;

                // 攝影機設定按鈕
                case com.box.satrizon.iotshomeplus.R.id.llayoutCamera_user_homeguardbox_setting: {
                    // The camera screen opens only for kind 1 while the phone's Wi-Fi SSID starts
                    // with "SK-"; otherwise a short toast explains the limit.
                    String currentSSID = NetworkUtils.getWifiSsid(getApplicationContext());
                    if (kind == 1 && currentSSID.startsWith("SK-")) {
                        mIntent = new Intent(ActivityUserHomeGuardBoxSetting.this, ActivityUserHomeGuardBoxSettingCamera.class);
                        mIntent.putExtra("DEVICE", device);
                        mIntent.putExtra("NODE", node);
                        mIntent.putExtra("KIND", kind);
                        startActivityForResult(mIntent, 63);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
                    }
                }
                    break;

                // 繼電器設定按鈕
                case com.box.satrizon.iotshomeplus.R.id.llayoutRelay1_user_homeguardbox_setting:
                    mIntent = new Intent(ActivityUserHomeGuardBoxSetting.this, ActivityUserHomeGuardBoxSettingRelay.class);
                    mIntent.putExtra("DEVICE", device);
                    mIntent.putExtra("NODE", node);
                    mIntent.putExtra("KIND", kind);
                    mIntent.putExtra("DEVICE_NO", 1);
                    startActivityForResult(mIntent, 62);
                    break;

                case com.box.satrizon.iotshomeplus.R.id.llayoutRelay2_user_homeguardbox_setting:
                    mIntent = new Intent(ActivityUserHomeGuardBoxSetting.this, ActivityUserHomeGuardBoxSettingRelay.class);
                    mIntent.putExtra("DEVICE", device);
                    mIntent.putExtra("NODE", node);
                    mIntent.putExtra("KIND", kind);
                    mIntent.putExtra("DEVICE_NO", 2);
                    startActivityForResult(mIntent, 62);
                    break;

                case com.box.satrizon.iotshomeplus.R.id.llayoutRelay3_user_homeguardbox_setting:
                    mIntent = new Intent(ActivityUserHomeGuardBoxSetting.this, ActivityUserHomeGuardBoxSettingRelay.class);
                    mIntent.putExtra("DEVICE", device);
                    mIntent.putExtra("NODE", node);
                    mIntent.putExtra("KIND", kind);
                    mIntent.putExtra("DEVICE_NO", 3);
                    startActivityForResult(mIntent, 62);
                    break;

                case com.box.satrizon.iotshomeplus.R.id.llayoutRelay4_user_homeguardbox_setting:
                    mIntent = new Intent(ActivityUserHomeGuardBoxSetting.this, ActivityUserHomeGuardBoxSettingRelay.class);
                    mIntent.putExtra("DEVICE", device);
                    mIntent.putExtra("NODE", node);
                    mIntent.putExtra("KIND", kind);
                    mIntent.putExtra("DEVICE_NO", 4);
                    startActivityForResult(mIntent, 62);
                    break;

                case com.box.satrizon.iotshomeplus.R.id.llayoutRelay5_user_homeguardbox_setting:
                    mIntent = new Intent(ActivityUserHomeGuardBoxSetting.this, ActivityUserHomeGuardBoxSettingRelay.class);
                    mIntent.putExtra("DEVICE", device);
                    mIntent.putExtra("NODE", node);
                    mIntent.putExtra("KIND", kind);
                    mIntent.putExtra("DEVICE_NO", 5);
                    startActivityForResult(mIntent, 62);
                    break;

                // sensor 設定按鈕
                case com.box.satrizon.iotshomeplus.R.id.llayoutSensor1_user_homeguardbox_setting:
                    mIntent = new Intent(ActivityUserHomeGuardBoxSetting.this, ActivityUserHomeGuardBoxSettingSensor.class);
                    mIntent.putExtra("DEVICE", device);
                    mIntent.putExtra("NODE", node);
                    mIntent.putExtra("KIND", kind);
                    mIntent.putExtra("DEVICE_NO", 1);
                    startActivityForResult(mIntent, 62);
                    break;

                case com.box.satrizon.iotshomeplus.R.id.llayoutSensor2_user_homeguardbox_setting:
                    mIntent = new Intent(ActivityUserHomeGuardBoxSetting.this, ActivityUserHomeGuardBoxSettingSensor.class);
                    mIntent.putExtra("DEVICE", device);
                    mIntent.putExtra("NODE", node);
                    mIntent.putExtra("KIND", kind);
                    mIntent.putExtra("DEVICE_NO", 2);
                    startActivityForResult(mIntent, 62);
                    break;

                case com.box.satrizon.iotshomeplus.R.id.llayoutSensor3_user_homeguardbox_setting:
                    mIntent = new Intent(ActivityUserHomeGuardBoxSetting.this, ActivityUserHomeGuardBoxSettingSensor.class);
                    mIntent.putExtra("DEVICE", device);
                    mIntent.putExtra("NODE", node);
                    mIntent.putExtra("KIND", kind);
                    mIntent.putExtra("DEVICE_NO", 3);
                    startActivityForResult(mIntent, 62);
                    break;

                case com.box.satrizon.iotshomeplus.R.id.togglebtnSensor1_user_homeguardbox_setting:
                    if (device == null) return;
                    // Sensor switches write modeB at once: a set bit means the sensor is off, so
                    // checking the switch clears it. For example, modeB 0x07 with sensor 2 checked
                    // becomes 0x05. Bits 0x01, 0x02 and 0x04 belong to sensors 1, 2 and 3.
                    if (sensor1Toggle.isChecked())
                        device.channelConfig.modeB &= ~0x01;
                    else
                        device.channelConfig.modeB |= 0x01;
                    break;

                case com.box.satrizon.iotshomeplus.R.id.togglebtnSensor2_user_homeguardbox_setting:
                    if (device == null) return;
                    if (sensor2Toggle.isChecked())
                        device.channelConfig.modeB &= ~0x02;
                    else
                        device.channelConfig.modeB |= 0x02;
                    break;

                case com.box.satrizon.iotshomeplus.R.id.togglebtnSensor3_user_homeguardbox_setting:
                    if (device == null) return;
                    if (sensor3Toggle.isChecked())
                        device.channelConfig.modeB &= ~0x04;
                    else
                        device.channelConfig.modeB |= 0x04;
                    break;
            }
        }
    };
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Nothing is written when there is no record or when refreshViews is moving the
            // spinners.
            if (device == null)
                return;
            if (updatingUi)
                return;
            switch (parent.getId()) {
                // 繼電器開啟時間
                case com.box.satrizon.iotshomeplus.R.id.spinRelay1_user_homeguardbox_setting:
                    // Position to seconds: 0 gives 1, 1 gives 3, 2 gives 5, 3 gives 10 (0x0a), and
                    // 4, the reset entry, gives 0. Relays 1 to 5 write relay1RestoreTime to relay5RestoreTime.
                    switch (position) {
                        case 0:
                            device.channelConfig.relay1RestoreTime = 0x01;
                            break;

                        case 1:
                            device.channelConfig.relay1RestoreTime = 0x03;
                            break;

                        case 2:
                            device.channelConfig.relay1RestoreTime = 0x05;
                            break;

                        case 3:
                            device.channelConfig.relay1RestoreTime = 0x0a;
                            break;

                        // The reset entry writes 0 only when the current value is one of the four
                        // listed times. For example, a stored 7 shows as entry 4 and stays 7,
                        // while a stored 5 becomes 0 when the user picks reset.
                        default:
                            if (isRelayTime(device.channelConfig.relay1RestoreTime))
                                device.channelConfig.relay1RestoreTime = 0x00;
                            break;
                    }
                    break;
                case com.box.satrizon.iotshomeplus.R.id.spinRelay2_user_homeguardbox_setting:
                    switch (position) {
                        case 0:
                            device.channelConfig.relay2RestoreTime = 0x01;
                            break;

                        case 1:
                            device.channelConfig.relay2RestoreTime = 0x03;
                            break;

                        case 2:
                            device.channelConfig.relay2RestoreTime = 0x05;
                            break;

                        case 3:
                            device.channelConfig.relay2RestoreTime = 0x0a;
                            break;

                        default:
                            if (isRelayTime(device.channelConfig.relay2RestoreTime))
                                device.channelConfig.relay2RestoreTime = 0x00;
                            break;
                    }
                    break;
                case com.box.satrizon.iotshomeplus.R.id.spinRelay3_user_homeguardbox_setting:
                    switch (position) {
                        case 0:
                            device.channelConfig.relay3RestoreTime = 0x01;
                            break;

                        case 1:
                            device.channelConfig.relay3RestoreTime = 0x03;
                            break;

                        case 2:
                            device.channelConfig.relay3RestoreTime = 0x05;
                            break;

                        case 3:
                            device.channelConfig.relay3RestoreTime = 0x0a;
                            break;

                        default:
                            if (isRelayTime(device.channelConfig.relay3RestoreTime))
                                device.channelConfig.relay3RestoreTime = 0x00;
                            break;
                    }
                    break;
                case com.box.satrizon.iotshomeplus.R.id.spinRelay4_user_homeguardbox_setting:
                    switch (position) {
                        case 0:
                            device.channelConfig.relay4RestoreTime = 0x01;
                            break;

                        case 1:
                            device.channelConfig.relay4RestoreTime = 0x03;
                            break;

                        case 2:
                            device.channelConfig.relay4RestoreTime = 0x05;
                            break;

                        case 3:
                            device.channelConfig.relay4RestoreTime = 0x0a;
                            break;

                        default:
                            if (isRelayTime(device.channelConfig.relay4RestoreTime))
                                device.channelConfig.relay4RestoreTime = 0x00;
                            break;
                    }
                    break;
                case com.box.satrizon.iotshomeplus.R.id.spinRelay5_user_homeguardbox_setting:
                    switch (position) {
                        case 0:
                            device.channelConfig.relay5RestoreTime = 0x01;
                            break;

                        case 1:
                            device.channelConfig.relay5RestoreTime = 0x03;
                            break;

                        case 2:
                            device.channelConfig.relay5RestoreTime = 0x05;
                            break;

                        case 3:
                            device.channelConfig.relay5RestoreTime = 0x0a;
                            break;

                        default:
                            if (isRelayTime(device.channelConfig.relay5RestoreTime))
                                device.channelConfig.relay5RestoreTime = 0x00;
                            break;
                    }
                    break;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Used by error alerts, so closing any of them also closes the callers.
            setResult(-77);
            finish();
        }
    };
    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // A running poll thread is stopped and waited for until it ends, so the old loop
            // cannot see pollStopped reset to false below.
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
                pollStopped = true;
                while (pollThread.isAlive()) {}
            }
            pollThread = null;
            pollStopped = false;
            // Starting in phase 0 with retryCount 0 makes the first tick send the profile at once.
            retryCount = 0;
            pollPhase = 0;
            pollThread = new Thread (pollRunnable);
            pollThread.start();
            dialog.setTimeoutListener(timeoutListener);
            // If no 0xb5 acknowledgement finishes the page within 8 seconds, timeoutListener stops
            // polling and shows the timeout alert.
            dialog.showSpinnerTimed(8000L);
        }
    };
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Leaving without sending discards the edits for the caller.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            // Polling stops first so no request goes out after the timeout alert appears.
            pollStopped = true;
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
            }
            dialog.dismissProgress();
            dialog.setNegativeListener(finishListener);
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true,
                    getString (com.box.satrizon.iotshomeplus.R.string.dialog_title_message),
                    getString (com.box.satrizon.iotshomeplus.R.string.dialog_content_timeout));
        }
    };
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            NetMessage msg;

            // Each tick sleeps 60 ms. A request is sent only when retryCount is 0; the counter
            // then runs 1 to 41 and wraps to 0, so one request goes out every 41 ticks, about 2.5
            // seconds.
            while (!Thread.interrupted() && !pollStopped) {
                // Catching the exception clears the interrupt status, so leaving the loop after an
                // interrupt during sleep depends on pollStopped.
                try { Thread.sleep(60); } catch (InterruptedException e) { }
                if (pollStopped)
                    break;
                synchronized (ActivityUserHomeGuardBoxSetting.this) {
                switch (pollPhase) {
                    case 0:
                        if (retryCount == 0) {
                            msg = new NetMessage();
                            // Phase 0 sends the working record as a PlayerProfile with id 0x07a2,
                            // flags2 0x1d and subtype -2; a 0x1e reply moves polling to phase 1.
                            msg.flags2 = 0x1d;
                            NetMessage.PlayerProfile pp = new NetMessage.PlayerProfile();
                            device.storeToPlayerProfile(pp);
                            pp.id = 0x07a2;
                            msg.buffer = pp.toBytes();
                            msg.subtype = -2;

                            NetClient.getInstance().sendData(msg.toBytes());
                        }
                        retryCount += 1;
                        if (retryCount > 40)
                            retryCount = 0;
                        break;
                    case 1:
                        if (retryCount == 0) {
                            msg = new NetMessage();
                            // Phase 1 sends the record's status block with flags2 0xb4 and
                            // sequence -1, repeating until dataListener sees 0xb5.
                            msg.flags2 = (byte) 0xb4;
                            NetMessage.StatusBlock sb = new NetMessage.StatusBlock();
                            device.storeStatus(sb);
                            sb.sequence = -1;
                            msg.buffer = sb.toBytes();
                            msg.subtype = -2;

                            NetClient.getInstance().sendData(msg.toBytes());
                        }
                        retryCount += 1;
                        if (retryCount > 40)
                            retryCount = 0;
                        break;
                }
                }
            }
        }
    };

    private void refreshViews() {
        if (device == null) {
            return;
        }

        // Raised for the whole refresh so that spinner callbacks fired by setSelection are
        // ignored.
        updatingUi = true;

        // 設定警示
        alertToggle.setChecked((device.channelConfig.modeC & 0x80) > 0);

        // 設定sensor開關
        if ((device.channelConfig.modeB & 0x01) > 0)
            sensor1Toggle.setChecked(false);
        else
            sensor1Toggle.setChecked(true);
        if ((device.channelConfig.modeB & 0x02) > 0)
            sensor2Toggle.setChecked(false);
        else
            sensor2Toggle.setChecked(true);
        if ((device.channelConfig.modeB & 0x04) > 0)
            sensor3Toggle.setChecked(false);
        else
            sensor3Toggle.setChecked(true);

        // 秀繼電器開啟時間
        switch (device.channelConfig.relay1RestoreTime) {
            case 0x01:
                relay1Spinner.setSelection(0);
                break;
            case 0x03:
                relay1Spinner.setSelection(1);
                break;
            case 0x05:
                relay1Spinner.setSelection(2);
                break;
            case 0x0a:
                relay1Spinner.setSelection(3);
                break;
            default:
                relay1Spinner.setSelection(4);
                break;
        }

        switch (device.channelConfig.relay2RestoreTime) {
            case 0x01:
                relay2Spinner.setSelection(0);
                break;
            case 0x03:
                relay2Spinner.setSelection(1);
                break;
            case 0x05:
                relay2Spinner.setSelection(2);
                break;
            case 0x0a:
                relay2Spinner.setSelection(3);
                break;
            default:
                relay2Spinner.setSelection(4);
                break;
        }

        switch (device.channelConfig.relay3RestoreTime) {
            case 0x01:
                relay3Spinner.setSelection(0);
                break;
            case 0x03:
                relay3Spinner.setSelection(1);
                break;
            case 0x05:
                relay3Spinner.setSelection(2);
                break;
            case 0x0a:
                relay3Spinner.setSelection(3);
                break;
            default:
                relay3Spinner.setSelection(4);
                break;
        }

        switch (device.channelConfig.relay4RestoreTime) {
            case 0x01:
                relay4Spinner.setSelection(0);
                break;
            case 0x03:
                relay4Spinner.setSelection(1);
                break;
            case 0x05:
                relay4Spinner.setSelection(2);
                break;
            case 0x0a:
                relay4Spinner.setSelection(3);
                break;
            default:
                relay4Spinner.setSelection(4);
                break;
        }

        switch (device.channelConfig.relay5RestoreTime) {
            case 0x01:
                relay5Spinner.setSelection(0);
                break;
            case 0x03:
                relay5Spinner.setSelection(1);
                break;
            case 0x05:
                relay5Spinner.setSelection(2);
                break;
            case 0x0a:
                relay5Spinner.setSelection(3);
                break;
            default:
                relay5Spinner.setSelection(4);
                break;
        }

        // Names come straight from the record, so a returned sub-screen record updates the labels
        // too.
        sensor1Text.setText(device.channelConfig.sensor1Name);
        sensor2Text.setText(device.channelConfig.sensor2Name);
        sensor3Text.setText(device.channelConfig.sensor3Name);
        relay1Text.setText(device.channelConfig.relay1Name);
        relay2Text.setText(device.channelConfig.relay2Name);
        relay3Text.setText(device.channelConfig.relay3Name);
        relay4Text.setText(device.channelConfig.relay4Name);
        relay5Text.setText(device.channelConfig.relay5Name);

        updatingUi = false;
    }
    /**
     * True only for the four times the spinners can set.
     */
    static boolean isRelayTime(int value) {
        return value == 0x01 || value == 0x03 || value == 0x05 || value == 0x0a;
    }
    private void sendNodeRequest(GuardedConnection.SessionData streamNode)
    {
        // No request is sent without a node.
        if (streamNode == null) return;

        // A 0x7a request with subtype 8 carries the node timestamp in buffer bytes 0 to 7, lowest
        // byte first, which needs a buffer of at least 8 bytes. For example, timestamp 0x0102
        // gives buffer[0] = 0x02, buffer[1] = 0x01 and zeros after.
        NetMessage msg = new NetMessage();
        msg.flags2 = 0x7a;
        msg.subtype = 8;
        long timestamp = streamNode.timestamp;
        // timestamp, little-endian
        msg.buffer[0] = (byte) (timestamp & 0xff);
        msg.buffer[1] = (byte) ((timestamp >> 8) & 0xff);
        msg.buffer[2] = (byte) ((timestamp >> 16) & 0xff);
        msg.buffer[3] = (byte) ((timestamp >> 24) & 0xff);
        msg.buffer[4] = (byte) ((timestamp >> 32) & 0xff);
        msg.buffer[5] = (byte) ((timestamp >> 40) & 0xff);
        msg.buffer[6] = (byte) ((timestamp >> 48) & 0xff);
        msg.buffer[7] = (byte) ((timestamp >> 56) & 0xff);

        // Sent to this node with kind 2 and the node's own mode.
        NetClient.getInstance().sendData(msg.toBytes(), streamNode, 2, streamNode.mode);
    }
}
