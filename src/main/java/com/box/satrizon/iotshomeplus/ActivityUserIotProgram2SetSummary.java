/*
 * Shows a read-only summary of one IoT program (its name, type, condition, action, notification
 * and schedule) and sends it to the device when the user confirms. It can also open per-section
 * editors and show the edited program they return. The program arrives in the launching Intent,
 * and `refreshSummary` turns its packet fields into text. `buildAvailability` decides which
 * sections can be edited and which force value each editor gets. On confirm, `sendRunnable`
 * resends the packet on a background thread until `packetListener` sees a reply, `connectListener`
 * reports a failure, or the 12-second spinner times out; all of these paths share the
 * `stopRequested` and `sendThread` fields. `onResume` connects through `NetClient` and `onPause`
 * disconnects, so a save only gets replies while the screen is in the foreground.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Any path that gives up (timeout alert, error alert, or a second resume) finishes with result
 * code -77. A child returning -77 is passed straight on, so the whole chain of screens closes
 * together.
 */
public class ActivityUserIotProgram2SetSummary extends Activity {

    /**
     * Node the connection and the sends target. `onConnectComplete` replaces it with the node the
     * service reports.
     */
    GuardedConnection.SessionData selectedNode;
    /**
     * Connection kind from the launching Intent; 0 means offline, and then no connection is made.
     * `onConnectComplete` can overwrite it.
     */
    private int kind;
    /**
     * In offline mode this is replaced by a placeholder record. Otherwise it comes from the
     * Intent, and if it is absent, `refreshSummary` shows nothing.
     */
    private DeviceRecord device;
    /**
     * Program packet being summarised and sent. Its `data` field holds the name bytes, and it is
     * replaced whenever a child editor returns a new one.
     */
    private NetMessage.ProgramPacket iotProgram;

    EditTextByteLength nameEdit;
    TextView selTypeText;
    TextView conditionText;
    TextView actionText;
    TextView notifyText;
    TextView scheduleText;

    /**
     * Background thread running `sendRunnable`; at most one is kept, since a new save first waits
     * for the old thread to end.
     */
    private Thread sendThread;
    /**
     * Shared stop flag checked by the send loop. It is set by timeout, pause, failure replies and
     * connect failures, and cleared only when a save starts or the screen resumes.
     */
    private boolean stopRequested;
    /**
     * Counts send-loop iterations; a packet goes out only when it is 0, and it wraps after 40.
     */
    private int retryCount;
    /**
     * True after the first `onResume`. `onActivityResult` clears it so that returning from a child
     * editor does not count as a second resume.
     */
    private boolean resumed;
    private boolean editMode;
    private Availability actionState;

    /* 裝置旋轉用 */
    private int orientation = -1;

    /* 顯示指示訊息用 */
    private DialogManager dialogManager;

    /* 接收裝置在背景運行用 */
    private Receive_Foreground foregroundReceiver;

    /**
     * Reads the program and connection data from the Intent, binds the views, and fills the
     * summary once. The four section rows get click listeners only in edit mode; outside edit mode
     * they stay inert.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_iotprogram2_set_summary);

        AppLogger.logInfo("ActivityUserIotProgram2SetSummary", "onCreate");

        selectedNode = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        iotProgram = (NetMessage.ProgramPacket) getIntent().getSerializableExtra("IOTPROG");
        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);

        if (kind == 0)                              // 離線模式
            device = new DeviceRecord((short) 0);

        dialogManager = new DialogManager(this);
        dialogManager.setNegativeListener(dismissListener);

        foregroundReceiver = new Receive_Foreground(this);

        resumed = false;

        nameEdit = (EditTextByteLength) findViewById(R.id.editName_user_iotprogram2_set_summary);
        selTypeText = (TextView) findViewById(R.id.txtSelType_user_iotprogram2_set_summary);
        conditionText = (TextView) findViewById(R.id.txtCondition_user_iotprogram2_set_summary);
        actionText = (TextView) findViewById(R.id.txtAction_user_iotprogram2_set_summary);
        notifyText = (TextView) findViewById(R.id.txtNotify_user_iotprogram2_set_summary);
        scheduleText = (TextView) findViewById(R.id.txtSchedule_user_iotprogram2_set_summary);

        LinearLayout condition = (LinearLayout) findViewById(R.id.llayoutCondition_user_iotprogram2_set_summary);
        LinearLayout action = (LinearLayout) findViewById(R.id.llayoutAction_user_iotprogram2_set_summary);
        LinearLayout notify = (LinearLayout) findViewById(R.id.llayoutNotify_user_iotprogram2_set_summary);
        LinearLayout schedule = (LinearLayout) findViewById(R.id.llayoutSchedule_user_iotprogram2_set_summary);

        ImageView back = (ImageView) findViewById(R.id.imgBack_user_iotprogram2_set_summary);
        ImageView sure = (ImageView) findViewById(R.id.imgSure_user_iotprogram2_set_summary);

        nameEdit.setMaxByteLength(15);      // 限制輸入長度(單位:bytes)

        // Availability is computed only in edit mode. Outside it, `actionState` stays null, and
        // each section click returns early.
        actionState = editMode ? buildAvailability(iotProgram) : null;
        refreshSummary();

        back.setClickable(true);    //返回(放棄設定)
        back.setOnClickListener(clickListener);
        sure.setClickable(true);    //確定儲存
        sure.setOnClickListener(clickListener);
        if (editMode) {
            condition.setClickable(true);
            condition.setOnClickListener(clickListener);
            action.setClickable(true);
            action.setOnClickListener(clickListener);
            notify.setClickable(true);
            notify.setOnClickListener(clickListener);
            schedule.setClickable(true);
            schedule.setOnClickListener(clickListener);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();      //啟用返回鍵
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Request code 61 is shared by all four section editors, so any of them can hand back a
     * replacement program under "IOTPROG".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -77) {
            setResult(-77);
            finish();
        } else {
            // Clearing this before the following `onResume` stops that resume from being treated
            // as a return from the background, which would close the screen.
            resumed = false;
            // A cancelled editor, or one that returns no program, leaves the current program and
            // summary unchanged.
            if (requestCode == 61 && resultCode == Activity.RESULT_OK && data != null) {
                NetMessage.ProgramPacket program = (NetMessage.ProgramPacket) data.getSerializableExtra("IOTPROG");
                if (program != null){
                    iotProgram = program;
                    actionState = buildAvailability(iotProgram);
                    refreshSummary();
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
               default:
                   break;
            }
        }
    };

    //----------事件監聽區----------
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;

            switch (v.getId()){

                case R.id.imgBack_user_iotprogram2_set_summary:     // 不儲存返回
                    onBackPressed();
                    break;
                case R.id.imgSure_user_iotprogram2_set_summary:     // 儲存IOT程式(Iot智能)
                {
                    // An empty or whitespace-only name shows a toast and nothing is sent.
                    String name = nameEdit.getText().toString().trim();
                    if (name.equals("")){
                        Toast.makeText(getApplicationContext(), "請輸入劇本名稱", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The name becomes a fixed 16-byte field: shorter byte arrays are padded with
                    // zeros and longer ones are cut. With the edit box capped at 15 bytes, at
                    // least one trailing zero normally remains.
                    iotProgram.data = Arrays.copyOf(name.getBytes(), 16);
                    // A previous send thread is stopped first, and this blocks until it has ended,
                    // so two loops never send at once.
                    if (sendThread != null && sendThread.isAlive()){
                        sendThread.interrupt();
                        stopRequested = true;
                        while (sendThread.isAlive()){}
                    }
                    sendThread = null;
                    stopRequested = false;
                    // Resetting to 0 makes the new loop send on its first pass, after one 60 ms
                    // sleep.
                    retryCount = 0;
                    sendThread = new Thread(sendRunnable);
                    sendThread.start();

                    // 啟動進度窗
                    dialogManager.setTimeoutListener(timeoutListener);
                    // When this 12-second spinner expires, `timeoutListener` stops the loop and
                    // shows the timeout alert.
                    dialogManager.showSpinnerTimed(12000L);
                    break;
                }
                case R.id.llayoutCondition_user_iotprogram2_set_summary:    // IOT程式
                    // Opens the condition editor only if `buildAvailability` enabled it.
                    // `conditionForce` goes along as FORCE_VALUE, where -1 means no force was
                    // chosen.
                    if (!editMode || actionState == null || !actionState.conditionEnabled)
                        return;
                    intent = new Intent(ActivityUserIotProgram2SetSummary.this, ActivityUserIotProgram2SetCondition.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", selectedNode);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("IOTPROG", iotProgram);
                    intent.putExtra("FORCE_VALUE", actionState.conditionForce);
                    intent.putExtra("EDIT_MODE", true);
                    startActivityForResult(intent, 61);
                    break;
                case R.id.llayoutAction_user_iotprogram2_set_summary:       // IOT程式
                    // Same guard for the action editor, which receives `actionForce` instead.
                    if (!editMode || actionState == null || !actionState.actionEnabled)
                        return;
                    intent = new Intent(ActivityUserIotProgram2SetSummary.this, ActivityUserIotProgram2SetAction.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", selectedNode);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("IOTPROG", iotProgram);
                    intent.putExtra("FORCE_VALUE", actionState.actionForce);
                    intent.putExtra("EDIT_MODE", true);
                    startActivityForResult(intent, 61);
                    break;
                case R.id.llayoutNotify_user_iotprogram2_set_summary:      //通知推播
                    // The notification editor needs `notifyEnabled` but gets no force value;
                    // program types 5, 6 and 11 leave it disabled.
                    if (!editMode || actionState == null || !actionState.notifyEnabled) return;
                    intent = new Intent(ActivityUserIotProgram2SetSummary.this, ActivityUserIotProgram2SetNotify.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", selectedNode);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("IOTPROG", iotProgram);
                    intent.putExtra("EDIT_MODE", true);
                    startActivityForResult(intent, 61);
                    break;
                case R.id.llayoutSchedule_user_iotprogram2_set_summary:     //排程設定
                    // The schedule editor is gated only on availability existing, so every edited
                    // program type can reach it, including ones whose other sections are disabled.
                    if (!editMode || actionState == null) return;
                    intent = new Intent(ActivityUserIotProgram2SetSummary.this, ActivityUserIotProgram2SetSchedule.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", selectedNode);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("IOTPROG", iotProgram);
                    intent.putExtra("EDIT_MODE", true);
                    startActivityForResult(intent, 61);
                    break;
            }

        }
    };

    /**
     * Negative button of every alert shown here; it closes the screen with result -77.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    /**
     * Fires when the save spinner expires without a success reply. It stops the send loop, then
     * replaces the spinner with a timeout alert whose only action closes the screen.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            stopRequested = true;
            if (sendThread != null && sendThread.isAlive()) {
                sendThread.interrupt();
            }
            dialogManager.dismissProgress();
            dialogManager.setNegativeListener(dismissListener);
            dialogManager.setNeutralListener(null);
            dialogManager.setPositiveListener(null);
            dialogManager.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.orientation != newConfig.orientation) {
            this.orientation = newConfig.orientation;
        }
    }

    /**
     * Leaving the foreground stops any save in progress and drops the connection. Because
     * `resumed` stays true, coming back later goes through the finish path in `onResume`.
     */
    @Override
    protected void onPause() {
        super.onPause();

        dialogManager.dismissProgress();
        stopRequested = true;
        if (sendThread != null && sendThread.isAlive()){
            sendThread.interrupt();
        }

        // Offline mode (kind 0) never connected, so there is nothing to disconnect.
        if (kind != 0)  NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        dialogManager.dismissAlert();
    }

    /**
     * The first resume registers the foreground receiver and, when online, connects. Any later
     * resume that was not preceded by `onActivityResult` closes the screen with -77.
     */
    @Override
    protected void onResume() {
        super.onResume();

        stopRequested = false;
        if (resumed){
            setResult(-77);
            finish();
            return;
        }

        resumed = true;

        foregroundReceiver.register();
        // In this call, `packetListener` receives the device replies and `connectListener`
        // receives the connection outcome.
        if (kind != 0){
            // The connection gets a one-element model list holding the device's macAddress.
            long models[] = new long[1];
            models[0] = device.macAddress;
            NetClient.getInstance().connect(getApplicationContext(), selectedNode, kind, models, packetListener, connectListener);
        }
    }

    /**
     * Handles device replies for a save in progress. Only frames whose second byte is 0 are
     * examined, and the third byte selects the case. Code -49 is success. Codes 126 and 118 end
     * the save with the failure alert when their payload matches this node or device. Every other
     * code is ignored.
     */
    NetClient.RecvListener packetListener = new NetClient.RecvListener() {
        @Override public void onLargeDataRecv(String key, int code, byte[] data) {}

        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kindOrCode, int mode) {
            // Replies for another connection kind are dropped, and kinds 1 and 3 also need a
            // reporting node.
            if (kindOrCode != kind) return;
            if (kindOrCode == 1 && node == null) return;
            if (kindOrCode == 3 && node == null) return;

            if (data[1] == 0) {
                // Success counts only while the send loop is still running, so a late -49 after a
                // timeout or pause does not return a result. On success the program goes back
                // under "IOTPROG" with RESULT_OK.
                if (data[2] == -49) {
                    if (sendThread != null && sendThread.isAlive()) {
                        // 儲存成功後回傳主程式
                        Intent intent = new Intent();
                        intent.putExtra("IOTPROG", iotProgram);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    return;
                }else if (data[2] == 126) {
                    if (kind != 2) return;
                    NetMessage message = new NetMessage(data);
                    NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                    record.fromBytes(message.buffer);
                    if (record.minor != 1) return;
                    if (record.id != selectedNode.timestamp) return;
                    stopRequested = true;
                    if (sendThread != null && sendThread.isAlive()) {
                        sendThread.interrupt();
                    }
                } else if (data[2] == 118) {
                    NetMessage message = new NetMessage(data);
                    NetMessage.FlagBlock block = new NetMessage.FlagBlock();
                    block.fromBytes(message.buffer);
                    // The 118 reply needs flag 0 and a header matching this device's sequence and
                    // macAddress. Then it also stops sending and shows the failure alert.
                    if (block.flag != 0) return;
                    if (device.sequence == block.header.sessionId && device.macAddress == block.header.timestamp) {
                        stopRequested = true;
                        if (sendThread != null && sendThread.isAlive()) {
                            sendThread.interrupt();
                        }
                    } else {
                        return;
                    }
                } else {
                    return;     // 沒有符合的訊息命令就離開
                }
                // Reached only from the 126 and 118 branches after they matched. It swaps the
                // spinner for an error alert that closes the screen when dismissed.
                dialogManager.dismissProgress();
                dialogManager.setNegativeListener(dismissListener);
                dialogManager.setPositiveListener(null);
                dialogManager.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
            }
        }
    };

    /**
     * Connection callbacks. A failure only stops sending, with no alert of its own, so the spinner
     * stays until its timeout fires. Completion checks the service state before allowing any use.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectFail(int reason, GuardedConnection.SessionData node, int kindOrCode) {
            if (node == null)return;

            // Only a failure for the same node timestamp and kind stops the loop; failures for
            // other nodes are ignored.
            if (node.timestamp == selectedNode.timestamp && kind == kindOrCode) {
                stopRequested = true;
                if (sendThread != null && sendThread.isAlive()) {
                    sendThread.interrupt();
                }
            }
        }

        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kindOrCode) {
            if (node == null)return;
            dialogManager.dismissProgress();
            // The node and kind reported by the service replace the ones from the Intent. All
            // later sends and `onRecv` filtering use the reported values.
            selectedNode = node;
            kind = kindOrCode;
            int state = NetClient.getInstance().getServiceState();
            // Only service states 2 and 3 are accepted. Any other state stops sending and shows an
            // error alert that closes the screen.
            if (state != 2 && state != 3) {
                stopRequested = true;
                if (sendThread != null && sendThread.isAlive()) {
                    sendThread.interrupt();
                }
                dialogManager.dismissProgress();
                dialogManager.setNegativeListener(dismissListener);
                dialogManager.setPositiveListener(null);
                dialogManager.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
                return;
            }

            // The status request is sent only for kind 2 and only when not editing.
            if (kind == 2 && !editMode)
                sendStatusRequest(selectedNode);
        }

        @Override public void onLargeDataFail(String key, int code) {}

    };

    /**
     * Send loop: it sleeps 60 ms per pass and sends only when `retryCount` is 0. With the counter
     * wrapping from 41 back to 0, the packet is resent about every 41 passes, roughly 2.5 s, so
     * the 12 s spinner covers about five sends.
     */
    Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // `Thread.interrupted()` clears the flag it reads. An interrupt caught during the
            // sleep below is also cleared, so in that case the loop ends only through
            // `stopRequested`.
            while (!Thread.interrupted() && !stopRequested) {
                try {
                    Thread.sleep(60);
                } catch (InterruptedException ignored) {

                }
                // Re-checked after the sleep so that a stop requested during the pause skips the
                // next send.
                if (stopRequested) break;
                // The frame uses flags 0, flags2 -50 and subtype -12, with the serialised program
                // as its buffer. It is rebuilt on each send, so it always carries the current
                // program and name.
                if (retryCount == 0) {
                    NetMessage message = new NetMessage();
                    message.flags = 0;
                    message.flags2 = -50;       // 0xCE
                    message.buffer = iotProgram.toBytes();
                    message.subtype = -12;
                    NetClient.getInstance().sendData(message.toBytes(), selectedNode, kind);
                }
                retryCount++;
                if (retryCount > 40) retryCount = 0;
            }
        }
    };

    /**
     * Maps a stored time index to a count of seconds, used for action delay and duration. For
     * example, 13 gives 60 and 26 gives 1200. Indices with no case, such as 25 or anything above
     * 33, give -1, which callers treat as no time to show.
     */
    private int toSeconds(byte value){
        int result;

        switch (value){
            case 0: return 0;
            case 1: return 1;
            case 3: return 3;
            case 5: return 5;
            case 10: return 10;
            case 11: return 20;
            case 12: return 30;
            case 13: return 60;
            case 14: return 90;
            case 15: return 120;
            case 16: return 150;
            case 17: return 180;
            case 18: return 240;
            case 19: return 300;
            case 20: return 360;
            case 21: return 420;
            case 22: return 480;
            case 23: return 540;
            case 24: return 600;
            case 26: return 1200;
            case 27: return 1800;
            case 28: return 2400;
            case 29: return 3000;
            case 30: return 3600;
            case 31: return 4200;
            case 32: return 4800;
            case 33: return 5400;
            default:
                result = -1;
                break;
        }

        return result;
    }

    /**
     * Decides, from the program type in `checksum` and the accessory data in `configA` and
     * `configB`, which sections can be edited and which force value each editor gets. A null
     * program gives null. An unknown type gives all sections disabled with both forces at -1. Each
     * early `return result` keeps whatever has been set so far.
     */
    private Availability buildAvailability(NetMessage.ProgramPacket iotProgram) {

        if (iotProgram == null) return null;

        Availability result = new Availability();
        String label;

        // Types 1–4 enable all three sections. The condition force depends on the `configA` port
        // and label, and the action force depends on the `configB` port passing its label check.
        switch (iotProgram.checksum) {
            case 1:
            case 2:
            case 3:
            case 4:
                result.conditionEnabled = true;
                result.actionEnabled = true;
                result.notifyEnabled = true;
                switch (iotProgram.configA.identify.port){
                    case 17:
                    case 302:
                    case 305:
                    case 308:
                    case 335:
                    case 336:
                    case 337:
                    case 338:
                    case 342:
                    case 349:
                    case 350:
                        // For this port group, the force is set only when the `configA` label is
                        // "3". Types 1 and 2 get 1, and types 3 and 4 get 0.
                        if (NetworkUtils.bytesToString(iotProgram.configA.accId).equals("3")){
                            if (iotProgram.checksum == 1 || iotProgram.checksum == 2)
                                result.conditionForce = 1;
                            else
                                result.conditionForce = 0;
                        }
                        break;
                    case 310:
                    case 319:
                    case 320:
                    case 322:
                    case 341:
                    case 351:
                        // These ports set the force without checking the label. For example, type
                        // 3 with `configA` port 310 gives `conditionForce` 0.
                        if (iotProgram.checksum == 1 || iotProgram.checksum == 2)
                            result.conditionForce = 1;
                        else
                            result.conditionForce = 0;
                        break;
                    case 328:
                    case 329:
                    case 339:
                        // The lock-style ports use label "6", and the mapping is reversed: types 1
                        // and 2 get 0, types 3 and 4 get 1.
                        if (NetworkUtils.bytesToString(iotProgram.configA.accId).equals("6")) {
                            if (iotProgram.checksum == 1 || iotProgram.checksum == 2)
                                result.conditionForce = 0;
                            else
                                result.conditionForce = 1;
                        }
                        break;
                }
                // 動作端的強制值取決於條件端的標籤
                switch (iotProgram.configB.identify.port) {
                    // Each `configB` port needs a particular `configA` label before an action
                    // force is set. Ports 310, 320, 322, 341 and 351 need none, and unlisted ports
                    // leave `actionForce` at -1.
                    case 301:
                        if (!NetworkUtils.bytesToString(iotProgram.configA.accId).equals("1"))
                            return result;
                        break;
                    case 302:
                    case 308:
                    case 324:
                    case 328:
                    case 329:
                    case 336:
                    case 337:
                    case 339:
                    case 349:
                    case 350:
                        label = NetworkUtils.bytesToString(iotProgram.configA.accId);
                        if (!label.equals("1") && !label.equals("2"))
                            return result;
                        break;
                    case 307:
                        label = NetworkUtils.bytesToString(iotProgram.configA.accId);
                        if (!label.equals("1") && !label.equals("2") && !label.equals("3") &&
                                !label.equals("4") && !label.equals("5"))
                            return result;
                        break;
                    case 340:
                        label = NetworkUtils.bytesToString(iotProgram.configA.accId);
                        if (!label.equals("3") && !label.equals("4") && !label.equals("5"))
                            return result;
                        break;
                    case 346:
                    case 347:
                        if (!NetworkUtils.bytesToString(iotProgram.configA.accId).equals("3"))
                            return result;
                        break;
                    case 310:
                    case 320:
                    case 322:
                    case 341:
                    case 351:
                        break;
                    default:
                        return result;
                }
                // Types 1 and 3 get `actionForce` 1, and types 2 and 4 get 0. For example, type 3
                // with `configB` port 320 gives `actionForce` 1.
                if (iotProgram.checksum == 1 || iotProgram.checksum == 3)
                    result.actionForce = 1;
                else
                    result.actionForce = 0;
                return result;
            // Types 5–9 enable condition and action, and notification only for 7–9. The action
            // force becomes 1 only if the `configB` port is in the list, `configA` has `accType`
            // 2, and its label is "3", "4" or "5"; the break then leads to the final assignment.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                result.conditionEnabled = true;
                result.actionEnabled = true;
                result.notifyEnabled = iotProgram.checksum != 5 && iotProgram.checksum != 6;
                switch (iotProgram.configB.identify.port) {
                    case 17:
                    case 302:
                    case 305:
                    case 308:
                    case 335:
                    case 336:
                    case 337:
                    case 338:
                    case 342:
                    case 349:
                    case 350:
                        break;
                    default:
                        return result;
                }
                if (iotProgram.configA.accType != 2)
                    return result;
                label = NetworkUtils.bytesToString(iotProgram.configA.accId);
                if (!label.equals("3") && !label.equals("4") && !label.equals("5"))
                    return result;
                break;
            // Type 10 (custom link) enables all sections, and its condition force depends on the
            // `configA` port and accessory data.
            case 10:
                result.conditionEnabled = true;
                result.actionEnabled = true;
                result.notifyEnabled = true;
                switch (iotProgram.configA.identify.port) {
                    case 301:
                        if (iotProgram.configA.accType == 1 && NetworkUtils.bytesToString(iotProgram.configA.accId).equals("1"))
                            result.conditionForce = 1;
                        break;
                    case 310:
                    case 319:
                    case 320:
                    case 322:
                    case 341:
                    case 351:
                        // For these ports, an `accType` 7 condition whose `onOffState` is 2–5
                        // passes that state on as the force value; states 0 and 1 leave it at -1.
                        if (iotProgram.configA.accType == 7 && iotProgram.configA.onOffState > 1)
                            result.conditionForce = (byte) iotProgram.configA.onOffState;
                        break;
                    case 17:
                    case 302:
                    case 305:
                    case 308:
                    case 324:
                    case 335:
                    case 336:
                    case 337:
                    case 338:
                    case 342:
                    case 349:
                    case 350:
                        if (iotProgram.configA.accType == 2) {
                            label = NetworkUtils.bytesToString(iotProgram.configA.accId);
                            if (label.equals("3") || label.equals("4") || label.equals("5"))
                                result.conditionForce = 1;
                        }
                        break;
                }
                // The action force is 1 only when the `configB` port and the `configA` accessory
                // pass these checks. Any port not listed leaves it at -1.
                switch (iotProgram.configB.identify.port) {
                    case 301:
                        if (iotProgram.configA.accType == 1 && NetworkUtils.bytesToString(iotProgram.configA.accId).equals("1"))
                            break;
                        return result;
                    case 17:
                    case 302:
                    case 305:
                    case 308:
                    case 335:
                    case 336:
                    case 337:
                    case 338:
                    case 342:
                    case 349:
                    case 350:
                        if (iotProgram.configA.accType != 2)
                            return result;
                        label = NetworkUtils.bytesToString(iotProgram.configA.accId);
                        if (!label.equals("3") && !label.equals("4") && !label.equals("5"))
                            return result;
                        break;
                    default:
                        return result;
                }
                break;
            case 11:
                result.conditionEnabled = true;     // 條件可選
                result.actionEnabled = false;       // 動作無法選
                result.notifyEnabled = false;
                return result;
            default:
                return result;
        }

        // Reached only by the `break` paths of types 5–10, each of which has passed all its
        // checks.
        result.actionForce = 1;
        return result;
    }

    /**
     * Result of `buildAvailability`: which section editors may open, and the force values passed
     * to the condition and action editors. A force of -1 means none was chosen.
     */
    class Availability {
        public boolean conditionEnabled, actionEnabled, notifyEnabled;
        public byte conditionForce = -1, actionForce = -1;

        /**
         * Repeats the field initialisers, so a new instance always starts with everything disabled
         * and both forces at -1.
         */
        Availability() {
            this.conditionEnabled = false;
            this.actionEnabled = false;
            this.notifyEnabled = false;
            this.conditionForce = -1;
            this.actionForce = -1;
        }
    }

    /**
     * Rebuilds all summary texts from `iotProgram`, including the name box, so it is run both at
     * creation and after an editor returns a program. It does nothing if the device or program is
     * missing.
     */
    private void refreshSummary(){
        String text, prefix, prefix2, s;
        int i;

        if (device == null || iotProgram == null) return;
        text = NetworkUtils.bytesToString(iotProgram.data);
        nameEdit.setText(text);

        // Types without a label fall back to an empty string.
        switch (iotProgram.checksum){
            case 0:  text = "未知"; break;
            case 1:  text = "開門開燈"; break;
            case 2:  text = "開門關燈"; break;
            case 3:  text = "關門開燈"; break;
            case 4:  text = "關門關燈"; break;
            case 5:  text = "未關門提醒"; break;
            case 6:  text = "來客通知"; break;
            case 7:  text = "火災警報動作"; break;
            case 8:  text = "瓦斯漏氣關閉開關"; break;
            case 9:  text = "淹水警報動作"; break;
            case 10: text = "自訂連動設定"; break;
            case 11: text = "狀態變化通知"; break;
            default: text = ""; break;
        }
        selTypeText.setText(text);

        // The condition text starts as "(deviceName)accName", built from the `configA` fields.
        prefix = "(" + NetworkUtils.bytesToString(iotProgram.configA.deviceName) + ")" + NetworkUtils.bytesToString(iotProgram.configA.accName);

        switch (iotProgram.configA.identify.port){
            case 310:
            case 319:
            case 320:
            case 322:
            case 341:
            case 351:
                // For these ports with `accType` 7, `onOffState` values 2–5 add a keypad-number
                // suffix; other values add nothing.
                if (iotProgram.configA.accType == 7) switch (iotProgram.configA.onOffState){
                    case 2: prefix += " (數字模式)按鍵1"; break;
                    case 3: prefix += " (數字模式)按鍵2"; break;
                    case 4: prefix += " (數字模式)按鍵3"; break;
                    case 5: prefix += " (數字模式)按鍵4"; break;
                }
                break;
        }

        prefix2 = NetworkUtils.bytesToString(iotProgram.configA.accId);
        // The state wording is chosen in this order: lock/unlock for ports 328, 329 and 339 with
        // label "6"; then open/close for `accType` 2; otherwise trigger/release. In each case a
        // non-zero `onOffState` selects the first word.
        if ((iotProgram.configA.identify.port == 328 || iotProgram.configA.identify.port == 339 || iotProgram.configA.identify.port == 329) && prefix2.equals("6")) {
            if (iotProgram.configA.onOffState != 0)
                s = prefix + " 上鎖時";
            else
                s = prefix + " 解鎖時";
        }
        else{
            if (iotProgram.configA.accType == 2){
                if (iotProgram.configA.onOffState != 0)
                    s = prefix + " 打開時";
                else
                    s = prefix + " 關閉時";
            }
            else{
                if (iotProgram.configA.onOffState != 0)
                    s = prefix + " 觸發時";
                else
                    s = prefix + " 解除時";
            }
        }


        // A `delayIndex` of 0 adds no second line.
        if (iotProgram.configA.delayIndex != 0) {
            // For type 5, the index is shown directly as minutes; for example, 3 shows 3 minutes.
            if (iotProgram.checksum == 5)
                s += "\n久未關提醒:" + Byte.toString(iotProgram.configA.delayIndex) + "分";
            else {
                // For other types, indices 10–24 map as in `toSeconds`, and any other index is
                // shown as raw seconds. For example, 13 shows 60 seconds and 5 shows 5 seconds.
                switch (iotProgram.configA.delayIndex){
                    case 10: i = 10; break;
                    case 11: i = 20; break;
                    case 12: i = 30; break;
                    case 13: i = 60; break;
                    case 14: i = 90; break;
                    case 15: i = 120; break;
                    case 16: i = 150; break;
                    case 17: i = 180; break;
                    case 18: i = 240; break;
                    case 19: i = 300; break;
                    case 20: i = 360; break;
                    case 21: i = 420; break;
                    case 22: i = 480; break;
                    case 23: i = 540; break;
                    case 24: i = 600; break;
                    default: i = iotProgram.configA.delayIndex; break;
                }
                s += "\n循環檢查:" + Integer.toString(i) + "秒";
            }

        }

        conditionText.setText(s);

        // When `configB` is disabled, the action text shows the not-enabled label.
        if (iotProgram.configB.enabled != 0) {
            prefix = "(" + NetworkUtils.bytesToString(iotProgram.configB.deviceName) + ")" + NetworkUtils.bytesToString(iotProgram.configB.accName);

            prefix2 = NetworkUtils.bytesToString(iotProgram.configB.accId);
            // The same lock rule as for the condition decides between lock/unlock and on/off
            // wording.
            boolean lock = (iotProgram.configB.identify.port == 328 || iotProgram.configB.identify.port == 339 || iotProgram.configB.identify.port == 329)
                    && prefix2.equals("6");
            if (iotProgram.configB.onOffState == 0) {
                s = prefix + (lock ? " 解鎖" : " 關閉");
                i = toSeconds(iotProgram.configB.delayIndex);
                // Values over 1000 are shown in whole minutes; for example, index 26 gives 1200 s,
                // shown as 20 minutes. A value of 0 or -1 adds no line.
                if (i > 1000)
                    s += "\n延遲時間:" + Integer.toString(i / 60) + "分鐘";
                else if (i > 0)
                    s += "\n延遲時間:" + Integer.toString(i) + "秒";
            } else {
                s = prefix + (lock ? " 上鎖" : " 打開");
                // For the on/lock state, the line shows the duration from `lastTimeIndex` instead
                // of the delay.
                i = toSeconds(iotProgram.configB.lastTimeIndex);
                if (i > 1000)
                    s += "\n持續時間:" + Integer.toString(i / 60) + "分鐘";
                else if (i > 0)
                    s += "\n持續時間:" + Integer.toString(i) + "秒";
            }
        } else {
            s = "未啟用";
        }

        actionText.setText(s);
        // Notification shows as on for any non-zero `qos`.
        if (iotProgram.qos != 0)
            s = "開啟";
        else
            s = "關閉";
        notifyText.setText(s);
        // A non-zero `level` enables the schedule. Bits 0–6 of `channel` select Sunday through
        // Saturday, so `channel` 0x41 gives Sunday and Saturday.
        if (iotProgram.level != 0){
            s = "";
            if ((iotProgram.channel & 0x01) > 0) s += "日";
            if ((iotProgram.channel & 0x02) > 0) s += "一";
            if ((iotProgram.channel & 0x04) > 0) s += "二";
            if ((iotProgram.channel & 0x08) > 0) s += "三";
            if ((iotProgram.channel & 0x10) > 0) s += "四";
            if ((iotProgram.channel & 0x20) > 0) s += "五";
            if ((iotProgram.channel & 0x40) > 0) s += "六";
            if (!s.equals("")) s += '\n';
            // The time range is built from four fields as two-digit pairs. For example, `priority`
            // 8, `retries` 5, `timeout` 17 and `route` 30 show "08:05 - 17:30".
            s += String.format(Locale.US, "%02d", iotProgram.priority) + ":" + String.format(Locale.US, "%02d", iotProgram.retries) + " - ";
            s += String.format(Locale.US, "%02d", iotProgram.timeout) + ":" + String.format(Locale.US, "%02d", iotProgram.route);
        }
        else
            s = "未啟用";

        scheduleText.setText(s);
    }

    // 以節點 ID(8 bytes, 低位元組在前)送出查詢
    private void sendStatusRequest(GuardedConnection.SessionData node) {
        NetMessage message;

        // Without a node nothing is sent.
        if (node == null) return;
        message = new NetMessage();
        message.flags2 = 122;       // 0x7A
        message.subtype = 8;
        long timestamp = node.timestamp;
        byte[] buffer = message.buffer;

        // Little-endian byte order: for a timestamp of 0x0102030405060708, `buffer[0]` is 0x08 and
        // `buffer[7]` is 0x01.
        buffer[0] = (byte) (timestamp & 0xFF);
        buffer[1] = (byte) ((timestamp >> 8) & 0xFF);
        buffer[2] = (byte) ((timestamp >> 16) & 0xFF);
        buffer[3] = (byte) ((timestamp >> 24) & 0xFF);
        buffer[4] = (byte) ((timestamp >> 32) & 0xFF);
        buffer[5] = (byte) ((timestamp >> 40) & 0xFF);
        buffer[6] = (byte) ((timestamp >> 48) & 0xFF);
        buffer[7] = (byte) ((timestamp >> 56) & 0xFF);
        // The request always goes out as kind 2, using the node's own mode.
        NetClient.getInstance().sendData(message.toBytes(), node, 2, node.mode);
    }
}
