/*
 * Lets the user choose, rename and edit one of five locally stored 168-byte schedule tables for a
 * device, then push the choice to the device. onCreate fills six name/table slots: slot 0 holds
 * the device's active schedule and slots 1 to 5 come from a private file. Clicks copy a slot into
 * slot 0, rename a slot, or open the day editor, whose result replaces the tables. onResume
 * connects through the NetClient singleton when kind is not 0. On back, the file is saved, changes
 * are compared with a copy of the device, and a confirmed save starts a worker that resends the
 * settings every 4 s until dataListener sees a matching reply. The volatile stopped flag and the
 * worker thread are shared by the UI thread, the network callbacks and the worker, and onPause
 * stops all of them.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ActivityUserSmartplugScheduleList extends Activity {
    // UI 物件
    ToggleButton enableToggle;
    TextView     settingText;
    /**
     * The five check icons pick which stored slot becomes the active slot 0; touchListener and
     * clickListener swap their image between hooked and plain circle.
     */
    ImageView    checkIcon1, checkIcon2, checkIcon3, checkIcon4, checkIcon5;
    Button       scriptButton;
    TextView     scriptLabel1, scriptLabel2, scriptLabel3, scriptLabel4, scriptLabel5;
    TextView     setScriptText;
    ImageView    scriptIcon1, scriptIcon2, scriptIcon3, scriptIcon4, scriptIcon5;

    // 非UI 物件
    private String[]    scriptNames;
    /**
     * Index 0 of scriptNames and scriptTables is the active schedule sent to the device, and
     * indexes 1 to 5 are the stored slots persisted by saveScripts; every table is allocated as
     * 168 bytes in onCreate.
     */
    private byte[][]    scriptTables;
    private DialogManager loadingDialog;
    private Receive_Foreground foregroundReceiver;
    /**
     * Non-null while a ConnectWaiter retry is pending; onConnectFail uses this to tell a first
     * failure from a failed retry, and onConnectComplete clears it.
     */
    private ConnectWaiter retryTask;
    /**
     * Only recorded by onConfigurationChanged; nothing else reads it.
     */
    private int orientation = -1;
    DeviceRecord device;
    /**
     * Snapshot taken in onCreate before any edits; onBackPressed compares scheduleOn,
     * scheduleHours and scheduleName against it to decide whether to offer a save.
     */
    DeviceRecord originalDevice;
    /**
     * Session handle from the launching intent, replaced by the one given to onConnectComplete;
     * its timestamp is what reply and failure filters match against.
     */
    GuardedConnection.SessionData node;
    /**
     * Connection kind from the intent; 0 means no connection is made in onResume and back
     * navigation skips saving, and callbacks whose kind differs are ignored.
     */
    private int kind;
    /**
     * Set by the first onResume and cleared by onActivityResult, so a later resume that did not
     * come back from the day editor closes this page with result -77.
     */
    private boolean resumedOnce;
    /**
     * Background thread running workerRunnable; it is created only in retryListener, and every
     * place that interrupts it also sets stopped.
     */
    private Thread worker;
    /**
     * Loop guard for workerRunnable; needed because an interrupt landing in Thread.sleep is
     * swallowed there, which clears the interrupted status and leaves only this flag to end the
     * loop.
     */
    private volatile boolean stopped;

    /**
     * Overwrites slots 1 to 5 from the private file, leaving slot 0 untouched; a missing file is
     * caught and the default names and zero tables stay.
     */
    private void loadScripts() {
        FileInputStream fin = null;
        try {
            fin = this.openFileInput("userschedule.dat");
            // Each slot record is a 168-byte name plus a 168-byte table, so five slots need 5 ×
            // 336 = 1680 bytes, which is 168 × 10; a shorter file is ignored entirely.
            if(fin.available() < (168 * 10)) return;

            byte[] nameBytes = new byte[168];
            // Reads in the same order saveScripts writes: name then table, for slots 1 through 5.
            for(int i=1; i < 6; i++) {
                fin.read(nameBytes, 0, 168);
                scriptNames[i] = NetworkUtils.bytesToString(nameBytes);
                // Reads into the existing array, so it relies on onCreate having allocated every
                // table with 168 bytes.
                fin.read(scriptTables[i], 0, scriptTables[i].length);
            }
            fin.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including the early return for a short file.
            if(fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes slots 1 to 5 in the layout loadScripts expects; slot 0 is not stored because it comes
     * from the device record each time.
     */
    private void saveScripts() {
        try {
            // MODE_PRIVATE replaces any earlier file, so the file always holds only the latest
            // five slots.
            FileOutputStream fout = this.openFileOutput("userschedule.dat", Context.MODE_PRIVATE);
            for(int i=1; i < 6; i++) {
                // Pads the encoded name with zero bytes or cuts it to exactly 168 bytes; with the
                // 7-character limit from editScriptName a name stays well under that length.
                fout.write(Arrays.copyOf(scriptNames[i].getBytes(), 168));
                // Writes the table at its current length, which is 168 bytes when it came from
                // onCreate or from a file read.
                fout.write(scriptTables[i]);
            }
            fout.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows a rename dialog for slot selectIndex (0 to 5); index 0 renames the active schedule,
     * which onBackPressed then compares with the device's original name.
     */
    private void editScriptName(final int selectIndex) {
        final AlertDialog.Builder nameDialog = new AlertDialog.Builder(ActivityUserSmartplugScheduleList.this, R.style.LittleDialogTheme);
        // Out-of-range indexes return before anything is shown.
        if(selectIndex < 0 || selectIndex >= 6) return;

        final EditText nameText = new EditText(nameDialog.getContext());
        nameText.setText(scriptNames[selectIndex]);
        // Limits names to 7 characters.
        nameText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        nameText.setSingleLine(true);
        nameDialog.setTitle(getString(R.string.dialog_title_editName))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(nameText)
                .setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {    // 確定
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = nameText.getText().toString().trim();
                        // Blank or all-space input keeps the old name.
                        if(newName.equals("")) return;

                        // Only this slot changes; slot 0 keeps the name it was given when a slot
                        // was chosen, even if that slot is renamed later.
                        scriptNames[selectIndex] = newName;
                        // All six labels are refreshed because any of them may show the edited
                        // slot.
                        scriptButton.setText(scriptNames[0]);
                        scriptLabel1.setText(scriptNames[1]);
                        scriptLabel2.setText(scriptNames[2]);
                        scriptLabel3.setText(scriptNames[3]);
                        scriptLabel4.setText(scriptNames[4]);
                        scriptLabel5.setText(scriptNames[5]);
                    }
                })
                .setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() { // 取消
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .show();
    }

    /**
     * Handles replies from the device. Replies are checked by kind and by the bytes at offsets 1
     * and 2, so every reply must be at least 3 bytes long.
     */
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int syncSeq) {
            // 判斷是否自已的回覆封包
            if(kind != ActivityUserSmartplugScheduleList.this.kind) return;
            // For kinds 1 and 3 a reply without a session is dropped; other kinds pass with a null
            // node.
            if(kind == 1 && node == null) return;
            if(kind == 3 && node == null) return;

            // Only replies whose second byte is 0 are processed; the third byte selects which of
            // the three reply formats below is parsed.
            if(data[1] == 0) {
                // With the save worker still running, this reply ends the save: the worker stops
                // and the edited device goes back to the caller with RESULT_OK.
                if(data[2] == 89) {
                    if(worker != null && worker.isAlive()) {
                        worker.interrupt();
                        stopped = true;

                        // 將資料回傳給前一頁
                        Intent resultIntent = new Intent();
                        // The caller receives the edited device record with the new schedule
                        // fields that onBackPressed set.
                        resultIntent.putExtra("DEVICE", device);
                        ActivityUserSmartplugScheduleList.this.setResult(Activity.RESULT_OK, resultIntent);
                        ActivityUserSmartplugScheduleList.this.finish();
                    }
                    // The spinner is dismissed even when no worker was running.
                    loadingDialog.dismissProgress();
                }
                else if(data[2] == 126) {
                    // This reply format is only accepted on kind 2 connections.
                    if (kind != 2) return;
                    // 檢查是否最近送出的連線請求
                    NetMessage netMessage = new NetMessage(data);
                    // The payload is parsed as a LargeRecord; it must carry minor 1 and an id
                    // equal to the current session timestamp, the same value sendStatusRequest
                    // puts in its request.
                    NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                    largeRecord.fromBytes(netMessage.buffer);
                    if(largeRecord.minor != 1) return;
                    if(largeRecord.id != ActivityUserSmartplugScheduleList.this.node.timestamp) return;

                    // A matching reply stops the spinner and the worker before the alert below is
                    // shown.
                    loadingDialog.dismissProgress();
                    stopped = true;
                    if(worker != null && worker.isAlive()) {
                        worker.interrupt();
                    }
                }
                else if(data[2] == 118) {
                    // The payload is parsed as a FlagBlock. It is accepted only with flag 0 and a
                    // header whose sessionId and timestamp equal this device's sequence and
                    // macAddress, so replies for other devices are ignored.
                    NetMessage netMessage = new NetMessage(data);
                    NetMessage.FlagBlock flagRecord = new NetMessage.FlagBlock();
                    flagRecord.fromBytes(netMessage.buffer);
                    if(flagRecord.flag != 0) return;

                    // 檢查deviceRecord是否正在編輯的裝置
                    if(device.sequence != flagRecord.header.sessionId || device.macAddress != flagRecord.header.timestamp) return;

                    // Same shutdown as the other accepted replies: spinner off, worker stopped.
                    loadingDialog.dismissProgress();
                    stopped = true;
                    if(worker != null && worker.isAlive()) {
                        worker.interrupt();
                    }
                }
                else return;

                // 顯示訊息
                loadingDialog.setNegativeListener(finishListener);  // 確定
                // Reached after each of the three accepted reply formats; the alert shows
                // ConnectFailText code 4, and its OK button closes the page with result -77
                // through finishListener.
                loadingDialog.setPositiveListener(null);        // 取消
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
            }
        }

        @Override
        public void onLargeDataRecv(String path, int kind, byte[] data) {

        }
    };

    /**
     * Connection callbacks from NetClient and from ConnectWaiter retries, which are given this
     * same listener.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) { // 連線成功
            // A completion without a session is ignored, so node is only ever replaced by a
            // non-null value here.
            if(node == null) return;

            // Clearing the retry marker here means a later failure on this connection counts as a
            // first failure and can be retried again.
            retryTask = null;
            loadingDialog.dismissProgress();
            // Stores the session and kind that later callbacks filter on; onConnectFail reads
            // this.node.timestamp, so it depends on node being set.
            ActivityUserSmartplugScheduleList.this.node = node;
            ActivityUserSmartplugScheduleList.this.kind = kind;

            // Service states 2 and 3 are the only ones treated as usable; any other state stops
            // the worker and shows an error alert whose OK button closes the page.
            int mode = NetClient.getInstance().getServiceState();
            if(mode == 2 || mode == 3) {
                // Only kind 2 connections send a status request, and only when the session is not
                // marked dirty; the reply to it is the format that dataListener checks against
                // this session's timestamp.
                if(ActivityUserSmartplugScheduleList.this.kind == 2) {
                    if(!ActivityUserSmartplugScheduleList.this.node.dirty)
                        sendStatusRequest(ActivityUserSmartplugScheduleList.this.node);
                }
            }
            else {
                // The worker is stopped before the alert so no more settings packets go out on an
                // unusable service.
                stopped = true;
                if(worker != null && worker.isAlive()) {
                    worker.interrupt();
                }

                // Dismissed again in case a retry showed a spinner after the first dismissal.
                loadingDialog.dismissProgress();
                // 顯示訊息
                loadingDialog.setNegativeListener(finishListener);  // 確定
                loadingDialog.setPositiveListener(null);        // 取消
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            }
        }

        @Override
        public void onConnectFail(int errorCode, GuardedConnection.SessionData node, int kind) { // 連線失敗
            // Filter the incoming signal
            if(node == null) return;
            // Failures for a different session timestamp or kind are ignored, so stale callbacks
            // from an older connection cannot close this page.
            if(node.timestamp != ActivityUserSmartplugScheduleList.this.node.timestamp || ActivityUserSmartplugScheduleList.this.kind != kind) return;
            // Close the Polling thread
            stopped = true;
            // Any failure stops the save worker; a successful retry does not restart it.
            if(worker != null && worker.isAlive()) {
                worker.interrupt();
            }

            // A failure while a retry is pending is tagged by adding 10000. For example, code 5
            // with no retry pending starts a ConnectWaiter; if that retry also fails with 5 it
            // becomes 10005, and the alert shows the text for 5.
            if(retryTask != null) errorCode = 10000 + errorCode;    // retry fail
            // Codes already 10000 or above are final too and go to the alert with the offset
            // removed.
            if(errorCode >= 10000) {
                loadingDialog.dismissProgress();
                // 顯示訊息
                loadingDialog.setNegativeListener(finishListener);  // 確定
                loadingDialog.setPositiveListener(null);            // 取消
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), errorCode - 10000));
            }
            else {
                // While a retry is still running, further failures are dropped instead of starting
                // a second one.
                if(retryTask != null && retryTask.isRunning())
                    return;

                // A spinner is shown only if none is up, so repeated failures do not stack
                // progress views.
                if(!loadingDialog.isProgressShowing())
                    loadingDialog.showSpinner();

                // The device macAddress is passed as a one-element array, the same form onResume
                // gives to NetClient.connect.
                long[] devTimeStamp = new long[1];
                devTimeStamp[0] = device.macAddress;
                // Retry the connection
                retryTask = new ConnectWaiter(ActivityUserSmartplugScheduleList.this, errorCode, ActivityUserSmartplugScheduleList.this.node, ActivityUserSmartplugScheduleList.this.kind,
                        devTimeStamp, dataListener, connectListener);
                // The retry reports back through dataListener and connectListener, so its outcome
                // arrives in the callbacks above.
                retryTask.start();
            }
        }

        @Override
        public void onLargeDataFail(String path, int kind) {

        }
    };

    /**
     * Routes every clickable view on the page by its id: back, rename, choose a slot, or open the
     * day editor.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            // An unlisted id falls through the switch and does nothing.
            switch(v.getId()) {
                case R.id.imgBack_user_smartplug_schedulelist:  // 返回 :回上頁
                    ActivityUserSmartplugScheduleList.this.onBackPressed();
                    break;

                case R.id.txtSetting_user_smartplug_schedulelist:   // 設定
                    // The setting text is set invisible in onCreate, so this toast can only come
                    // from a programmatic click.
                    Toast.makeText(getApplicationContext(), "規劃表設定?", Toast.LENGTH_SHORT).show();
                    break;

                case R.id.imgS01chk_user_smartplug_schedulelist:
                    // Restores the plain circle that touchListener replaced with a hook on
                    // touch-down.
                    checkIcon1.setImageResource(R.drawable.img_circle);
                    // Choosing a slot copies its name and table into slot 0, the one sent to the
                    // device.
                    scriptNames[0] = scriptNames[1];
                    // The array is shared, not copied, so later in-place writes to either slot 0
                    // or slot 1 show in both until one is replaced.
                    scriptTables[0] = scriptTables[1];
                    scriptButton.setText(scriptNames[0]);
                    break;
                case R.id.imgS02chk_user_smartplug_schedulelist:
                    checkIcon2.setImageResource(R.drawable.img_circle);
                    scriptNames[0] = scriptNames[2];
                    scriptTables[0] = scriptTables[2];
                    scriptButton.setText(scriptNames[0]);
                    break;
                case R.id.imgS03chk_user_smartplug_schedulelist:
                    checkIcon3.setImageResource(R.drawable.img_circle);
                    scriptNames[0] = scriptNames[3];
                    scriptTables[0] = scriptTables[3];
                    scriptButton.setText(scriptNames[0]);
                    break;
                case R.id.imgS04chk_user_smartplug_schedulelist:
                    checkIcon4.setImageResource(R.drawable.img_circle);
                    scriptNames[0] = scriptNames[4];
                    scriptTables[0] = scriptTables[4];
                    scriptButton.setText(scriptNames[0]);
                    break;
                case R.id.imgS05chk_user_smartplug_schedulelist:
                    checkIcon5.setImageResource(R.drawable.img_circle);
                    scriptNames[0] = scriptNames[5];
                    scriptTables[0] = scriptTables[5];
                    scriptButton.setText(scriptNames[0]);
                    break;

                // The name labels and the active-schedule button open the rename dialog for their
                // own slot index.
                case R.id.txtScript_user_smartplug_schedulelist:
                    // 規劃表名編輯
                    editScriptName(0);
                    break;
                case R.id.txtS01_user_smartplug_schedulelist:
                    // 規劃表名編輯
                    editScriptName(1);
                    break;
                case R.id.txtS02_user_smartplug_schedulelist:
                    // 規劃表名編輯
                    editScriptName(2);
                    break;
                case R.id.txtS03_user_smartplug_schedulelist:
                    // 規劃表名編輯
                    editScriptName(3);
                    break;
                case R.id.txtS04_user_smartplug_schedulelist:
                    // 規劃表名編輯
                    editScriptName(4);
                    break;
                case R.id.txtS05_user_smartplug_schedulelist:
                    // 規劃表名編輯
                    editScriptName(5);
                    break;

                // Opens the day editor for slot 0 and is the only editor launch that also passes
                // DEVICE.
                case R.id.txtSetScript_user_smartplug_schedulelist:  // 設定該規劃表
                    intent = new Intent(ActivityUserSmartplugScheduleList.this, ActivityUserSmartplugScheduleDay.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE", device);

                    // 傳入規劃表與規劃表名陣列
                    intent.putExtra("SCRIPT", 0);
                    // The editor gets all six names and tables. Request code 43 is the one
                    // onActivityResult checks, and it reads back only the tables.
                    intent.putExtra("NAME_ARRAY", scriptNames);
                    intent.putExtra("TABLE0", scriptTables[0]);
                    intent.putExtra("TABLE1", scriptTables[1]);
                    intent.putExtra("TABLE2", scriptTables[2]);
                    intent.putExtra("TABLE3", scriptTables[3]);
                    intent.putExtra("TABLE4", scriptTables[4]);
                    intent.putExtra("TABLE5", scriptTables[5]);

                    // The editor's result comes back through onActivityResult, which also clears
                    // resumedOnce so the following onResume does not close this page.
                    startActivityForResult(intent, 43);
                    break;
                // The slot icons open the same editor for slots 1 to 5; unlike the slot 0 launch,
                // these do not include the DEVICE extra.
                case R.id.imgS01_user_smartplug_schedulelist:
                    intent = new Intent(ActivityUserSmartplugScheduleList.this, ActivityUserSmartplugScheduleDay.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);

                    // 傳入規劃表與規劃表名陣列
                    intent.putExtra("SCRIPT", 1);
                    // The same name and table extras as the slot 0 launch, so the editor can read
                    // any slot whatever SCRIPT it was given.
                    intent.putExtra("NAME_ARRAY", scriptNames);
                    intent.putExtra("TABLE0", scriptTables[0]);
                    intent.putExtra("TABLE1", scriptTables[1]);
                    intent.putExtra("TABLE2", scriptTables[2]);
                    intent.putExtra("TABLE3", scriptTables[3]);
                    intent.putExtra("TABLE4", scriptTables[4]);
                    intent.putExtra("TABLE5", scriptTables[5]);

                    startActivityForResult(intent, 43);
                    break;
                case R.id.imgS02_user_smartplug_schedulelist:
                    intent = new Intent(ActivityUserSmartplugScheduleList.this, ActivityUserSmartplugScheduleDay.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);

                    // 傳入規劃表與規劃表名陣列
                    intent.putExtra("SCRIPT", 2);
                    intent.putExtra("NAME_ARRAY", scriptNames);
                    intent.putExtra("TABLE0", scriptTables[0]);
                    intent.putExtra("TABLE1", scriptTables[1]);
                    intent.putExtra("TABLE2", scriptTables[2]);
                    intent.putExtra("TABLE3", scriptTables[3]);
                    intent.putExtra("TABLE4", scriptTables[4]);
                    intent.putExtra("TABLE5", scriptTables[5]);

                    startActivityForResult(intent, 43);
                    break;
                case R.id.imgS03_user_smartplug_schedulelist:
                    intent = new Intent(ActivityUserSmartplugScheduleList.this, ActivityUserSmartplugScheduleDay.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);

                    // 傳入規劃表與規劃表名陣列
                    intent.putExtra("SCRIPT", 3);
                    intent.putExtra("NAME_ARRAY", scriptNames);
                    intent.putExtra("TABLE0", scriptTables[0]);
                    intent.putExtra("TABLE1", scriptTables[1]);
                    intent.putExtra("TABLE2", scriptTables[2]);
                    intent.putExtra("TABLE3", scriptTables[3]);
                    intent.putExtra("TABLE4", scriptTables[4]);
                    intent.putExtra("TABLE5", scriptTables[5]);

                    startActivityForResult(intent, 43);
                    break;
                case R.id.imgS04_user_smartplug_schedulelist:
                    intent = new Intent(ActivityUserSmartplugScheduleList.this, ActivityUserSmartplugScheduleDay.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);

                    // 傳入規劃表與規劃表名陣列
                    intent.putExtra("SCRIPT", 4);
                    intent.putExtra("NAME_ARRAY", scriptNames);
                    intent.putExtra("TABLE0", scriptTables[0]);
                    intent.putExtra("TABLE1", scriptTables[1]);
                    intent.putExtra("TABLE2", scriptTables[2]);
                    intent.putExtra("TABLE3", scriptTables[3]);
                    intent.putExtra("TABLE4", scriptTables[4]);
                    intent.putExtra("TABLE5", scriptTables[5]);

                    startActivityForResult(intent, 43);
                    break;
                case R.id.imgS05_user_smartplug_schedulelist:
                    intent = new Intent(ActivityUserSmartplugScheduleList.this, ActivityUserSmartplugScheduleDay.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);

                    // 傳入規劃表與規劃表名陣列
                    intent.putExtra("SCRIPT", 5);
                    intent.putExtra("NAME_ARRAY", scriptNames);
                    intent.putExtra("TABLE0", scriptTables[0]);
                    intent.putExtra("TABLE1", scriptTables[1]);
                    intent.putExtra("TABLE2", scriptTables[2]);
                    intent.putExtra("TABLE3", scriptTables[3]);
                    intent.putExtra("TABLE4", scriptTables[4]);
                    intent.putExtra("TABLE5", scriptTables[5]);

                    startActivityForResult(intent, 43);
                    break;
            }
        }
    };

    /**
     * Shows the hooked circle while a check icon is pressed; clickListener resets it to the plain
     * circle when the click completes.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int viewID = v.getId();
            // Masking with 0xff drops the pointer index bits, so a multi-touch down event yields
            // the same code as a single-finger one.
            int actionCode = event.getAction() & 0xff;
            // Only touch-down changes the image; move, up and cancel leave it as it is.
            if(actionCode == MotionEvent.ACTION_DOWN) {
                ImageView checkIcon = null;
                switch(viewID) {
                    case R.id.imgS01chk_user_smartplug_schedulelist:
                        checkIcon = checkIcon1;
                        break;
                    case R.id.imgS02chk_user_smartplug_schedulelist:
                        checkIcon = checkIcon2;
                        break;
                    case R.id.imgS03chk_user_smartplug_schedulelist:
                        checkIcon = checkIcon3;
                        break;
                    case R.id.imgS04chk_user_smartplug_schedulelist:
                        checkIcon = checkIcon4;
                        break;
                    case R.id.imgS05chk_user_smartplug_schedulelist:
                        checkIcon = checkIcon5;
                        break;
                    default:
                        return false;
                }
                // The switch has already returned for other ids, so checkIcon is non-null here.
                checkIcon.setImageResource(R.drawable.img_circlehook);
            }
            // Returning false leaves the event unconsumed, so the view still performs its click
            // and clickListener runs.
            return false;
        }
    };

    /**
     * OK action for error and result alerts: closes the page with result -77.
     */
    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // onActivityResult in this class treats any result at or below -77 as a request to
            // close and passes the code on, so a -77 from a child page also closes this one.
            ActivityUserSmartplugScheduleList.this.setResult(-77);
            ActivityUserSmartplugScheduleList.this.finish();
        }
    };

    /**
     * OK action of the save-confirm dialog from onBackPressed: starts a fresh worker that keeps
     * sending the edited settings until dataListener sees a matching reply.
     */
    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 停止執行中的執行緒
            if(worker != null && worker.isAlive()) {
                // Waiting for the old worker to end before starting a new one keeps two threads
                // from sending settings at once.
                worker.interrupt();
                stopped = true;

                // Wait the thread to stop.
                while(worker.isAlive()) {}
            }

            // 重新執行執行緒
            worker = null;
            // stopped must be reset before start, or the new worker's loop would exit at once.
            stopped = false;
            worker = new Thread(workerRunnable);
            worker.start();
            // Updates the dialog manager's message while the worker runs.
            loadingDialog.showMessage("");
        }
    };

    /**
     * Cancel action of the save-confirm dialog: leaves without sending changes. The stored slots
     * were already written to the file before the dialog was shown.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // No intent is attached, so the caller gets no device record with RESULT_CANCELED.
            ActivityUserSmartplugScheduleList.this.setResult(Activity.RESULT_CANCELED);
            ActivityUserSmartplugScheduleList.this.finish();
        }
    };

    /**
     * With a connection, saves the stored slots and writes slot 0 and the toggle into the device.
     * If anything differs from originalDevice it asks whether to send the changes; otherwise it
     * simply goes back.
     */
    @Override
    public void onBackPressed() {
        // Kind 0 has no connection, so nothing is saved, either to the file or to the device.
        if(kind == 0) {
            super.onBackPressed();
            return;
        }

        // 儲存本機規劃表
        saveScripts();
        // 儲存修改值
        if(device == null || originalDevice == null) {
            // Without both records there is nothing to compare, so it navigates back after saving
            // only the file.
            super.onBackPressed();
            return;
        }

        // Slot 0 is written into the device record; the table array is shared, not copied.
        device.extras.scheduleName = scriptNames[0];
        // scheduleHours is assigned scriptTables[0] here, so it must hold at least 168 bytes for
        // the comparison loop below.
        device.extras.scheduleHours = scriptTables[0];

        // modify scheduleOn
        if(enableToggle.isChecked())
            device.extras.scheduleOn = 1;
        else
            device.extras.scheduleOn = 0;

        // A change is any difference in the on/off state, any of the 168 table bytes, or the name.
        // For example, renaming only slot 0 still sets changed and shows the dialog.
        boolean changed = false;
        // scheduleOn is set to exactly 1 or 0 above, so an original value such as 2 counts as
        // changed even when the toggle still reads on.
        if(device.extras.scheduleOn != originalDevice.extras.scheduleOn) changed = true;
        for(int i=0; i < 168; i++) {
            if(device.extras.scheduleHours[i] != originalDevice.extras.scheduleHours[i]) {
                changed = true;
                break;
            }
        }
        // The name is compared with equals, so the original scheduleName must be non-null only on
        // the edited side; a null device name would fail here.
        if(!device.extras.scheduleName.equals(originalDevice.extras.scheduleName)) changed = true;

        // The confirm dialog cannot be dismissed by the user without choosing (showAlert with
        // false); OK goes to retryListener and Cancel to cancelListener.
        if(changed) {   // 判斷是否有改變值, 顯示儲存訊息
            loadingDialog.setNegativeListener(retryListener);  // 確定
            loadingDialog.setPositiveListener(cancelListener);  // 取消
            loadingDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
        }
        else {  // 未改變值直接回上頁
            super.onBackPressed();
        }
    }

    /**
     * Save loop run by worker: each pass builds a fresh settings packet from the current device
     * fields and sends it, so the device is asked repeatedly until a reply stops the loop.
     */
    Runnable workerRunnable = new Runnable() {
        @Override
        public void run() {
            // Both conditions are checked because an interrupt during sleep is swallowed below;
            // stopped then ends the loop on the next pass.
            while(!Thread.interrupted() && !stopped) {
                NetMessage netMessage = new NetMessage();
                // flags2 88 and subtype -5 mark the packet type; the accepted reply format in
                // dataListener is the one with third byte 89.
                netMessage.flags2 = 88;
                NetMessage.SettingsBlock pkgRecord = new NetMessage.SettingsBlock();
                // The device fills the settings block itself, using mode argument 3.
                device.fillPacket(pkgRecord, 3);
                netMessage.buffer = pkgRecord.toBytes();
                netMessage.subtype = -5;
                // 送出訊息
                NetClient.getInstance().sendData(netMessage.toBytes());
                // The packet is resent every 4000 ms, so an unanswered save keeps going until
                // onPause, a reply or a connection failure stops it.
                try {
                    // Thread.sleep throws InterruptedException when interrupted and clears the
                    // interrupted status, so only the stopped flag ends the loop in that case.
                    Thread.sleep(4000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Asks the device for status on a kind 2 session, tagged with the session timestamp;
     * dataListener accepts the reply only when its id equals that same timestamp.
     */
    private void sendStatusRequest(GuardedConnection.SessionData node) {
        // A null session sends nothing.
        if(node == null) return;

        NetMessage netMessage = new NetMessage();
        netMessage.flags2 = 122;
        netMessage.subtype = 8;
        // The 64-bit timestamp is written into the first 8 buffer bytes, least significant byte
        // first. For example, 0x0102030405060708 gives buffer[0] = 0x08 through buffer[7] = 0x01,
        // so it relies on the NetMessage buffer holding at least 8 bytes.
        long tempTimestamp = node.timestamp;
        netMessage.buffer[0] = (byte)(tempTimestamp & 0xff);
        netMessage.buffer[1] = (byte)((tempTimestamp >> 8) & 0xff);
        netMessage.buffer[2] = (byte)((tempTimestamp >> 16) & 0xff);
        netMessage.buffer[3] = (byte)((tempTimestamp >> 24) & 0xff);
        netMessage.buffer[4] = (byte)((tempTimestamp >> 32) & 0xff);
        netMessage.buffer[5] = (byte)((tempTimestamp >> 40) & 0xff);
        netMessage.buffer[6] = (byte)((tempTimestamp >> 48) & 0xff);
        netMessage.buffer[7] = (byte)((tempTimestamp >> 56) & 0xff);
        // Sent on the given session with kind 2 and the session's own mode, unlike the worker,
        // which uses the single-argument sendData.
        NetClient.getInstance().sendData(netMessage.toBytes(),
                node, 2, node.mode);
    }

    /**
     * Handles the day editor's result. Codes at or below -77 close this page too; RESULT_OK
     * replaces all six tables, while names stay as they are here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the same code on lets a close request travel back through every page in the
        // chain.
        if(resultCode <= -77) {    // 修改結束
            setResult(resultCode);
            finish();
            return;
        }

        // Cleared so the onResume that follows the return from the editor is treated as the first
        // one and does not close the page.
        resumedOnce = false;
        // Only request code 43, used by every editor launch in clickListener, is handled.
        if(requestCode == 43) {
            if(resultCode == Activity.RESULT_OK) {
                // 讀取規劃表資料
                if(data != null) {
                    // Each table is replaced with the editor's array; a missing extra would leave
                    // a null slot, which saveScripts and onBackPressed would then use.
                    scriptTables[0] = data.getByteArrayExtra("TABLE0");
                    scriptTables[1] = data.getByteArrayExtra("TABLE1");
                    scriptTables[2] = data.getByteArrayExtra("TABLE2");
                    scriptTables[3] = data.getByteArrayExtra("TABLE3");
                    scriptTables[4] = data.getByteArrayExtra("TABLE4");
                    scriptTables[5] = data.getByteArrayExtra("TABLE5");
                }
            }
        }
    }

    /**
     * Builds the six slots and reads the launch intent, which must carry a DEVICE record since it
     * is used without a null check. Then it fills the labels and wires every listener; connecting
     * waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_smartplug_schedulelist);

        // Six slots: index 0 is the active schedule and 1 to 5 are the stored choices.
        scriptNames = new String[6];
        scriptTables = new byte[6][168];
        for(int i=0; i < 6; i++) {
            // Default names are the string resource followed by the slot index, e.g. resource text
            // plus "3" for slot 3; loadScripts replaces slots 1 to 5 when the file is complete.
            scriptNames[i] = getString(R.string.act_user_smartplug_schedulelist_name)+i;
        }

        // read Script names
        loadScripts();

        // The worker is not started here; only a confirmed save in retryListener creates it.
        worker = null;
        stopped = false;
        // NODE and KIND default to null and 0 when absent; kind 0 turns off connecting and saving.
        node = (GuardedConnection.SessionData) this.getIntent().getSerializableExtra("NODE");
        kind = this.getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) this.getIntent().getSerializableExtra("DEVICE");

        // The snapshot is taken before slot 0 is linked to the device fields below, so it reflects
        // the schedule as received.
        originalDevice = device.copy();
        // Slot 0 shows the device's current schedule name, overriding the default name for index
        // 0.
        scriptNames[0] = device.extras.scheduleName;
        // Slot 0 shares the device's table array, so edits to slot 0's array also change
        // device.extras.scheduleHours.
        scriptTables[0] = device.extras.scheduleHours;

        // The first onResume after creation must not be mistaken for a return from the background.
        resumedOnce = false;

        // Initial UI interface
        ImageView imageBack;
        imageBack = (ImageView) findViewById(R.id.imgBack_user_smartplug_schedulelist);
        enableToggle = (ToggleButton) findViewById(R.id.togglebtnEnable_user_smartplug_schedulelist);
        settingText = (TextView) findViewById(R.id.txtSetting_user_smartplug_schedulelist);
        checkIcon1 = (ImageView) findViewById(R.id.imgS01chk_user_smartplug_schedulelist);
        checkIcon2 = (ImageView) findViewById(R.id.imgS02chk_user_smartplug_schedulelist);
        checkIcon3 = (ImageView) findViewById(R.id.imgS03chk_user_smartplug_schedulelist);
        checkIcon4 = (ImageView) findViewById(R.id.imgS04chk_user_smartplug_schedulelist);
        checkIcon5 = (ImageView) findViewById(R.id.imgS05chk_user_smartplug_schedulelist);
        scriptButton = (Button) findViewById(R.id.txtScript_user_smartplug_schedulelist);
        scriptLabel1 = (TextView) findViewById(R.id.txtS01_user_smartplug_schedulelist);
        scriptLabel2 = (TextView) findViewById(R.id.txtS02_user_smartplug_schedulelist);
        scriptLabel3 = (TextView) findViewById(R.id.txtS03_user_smartplug_schedulelist);
        scriptLabel4 = (TextView) findViewById(R.id.txtS04_user_smartplug_schedulelist);
        scriptLabel5 = (TextView) findViewById(R.id.txtS05_user_smartplug_schedulelist);
        setScriptText = (TextView) findViewById(R.id.txtSetScript_user_smartplug_schedulelist);
        scriptIcon1 = (ImageView) findViewById(R.id.imgS01_user_smartplug_schedulelist);
        scriptIcon2 = (ImageView) findViewById(R.id.imgS02_user_smartplug_schedulelist);
        scriptIcon3 = (ImageView) findViewById(R.id.imgS03_user_smartplug_schedulelist);
        scriptIcon4 = (ImageView) findViewById(R.id.imgS04_user_smartplug_schedulelist);
        scriptIcon5 = (ImageView) findViewById(R.id.imgS05_user_smartplug_schedulelist);

        // Hidden, so the toast branch in clickListener is not reachable by the user.
        settingText.setVisibility(View.INVISIBLE);
        // 設定開關狀態
        if(device.extras.scheduleOn > 0)
            enableToggle.setChecked(true);
        else
            enableToggle.setChecked(false);

        // 設定文字
        scriptButton.setText(scriptNames[0]);
        // Labels 1 to 5 show the stored slot names, which loadScripts may have replaced.
        scriptLabel1.setText(scriptNames[1]);
        scriptLabel2.setText(scriptNames[2]);
        scriptLabel3.setText(scriptNames[3]);
        scriptLabel4.setText(scriptNames[4]);
        scriptLabel5.setText(scriptNames[5]);

        // Initial dialog manager
        loadingDialog = new DialogManager(this);

        // Initial foreground receiver
        foregroundReceiver = new Receive_Foreground(this);

        // Every interactive view shares clickListener, which branches on the view id.
        imageBack.setClickable(true);
        imageBack.setOnClickListener(clickListener);
        settingText.setClickable(true);
        settingText.setOnClickListener(clickListener);
        setScriptText.setClickable(true);
        setScriptText.setOnClickListener(clickListener);
        scriptIcon1.setClickable(true);
        scriptIcon1.setOnClickListener(clickListener);
        scriptIcon2.setClickable(true);
        scriptIcon2.setOnClickListener(clickListener);
        scriptIcon3.setClickable(true);
        scriptIcon3.setOnClickListener(clickListener);
        scriptIcon4.setClickable(true);
        scriptIcon4.setOnClickListener(clickListener);
        scriptIcon5.setClickable(true);
        scriptIcon5.setOnClickListener(clickListener);

        scriptButton.setClickable(true);
        scriptButton.setOnClickListener(clickListener);
        scriptLabel1.setClickable(true);
        scriptLabel1.setOnClickListener(clickListener);
        scriptLabel2.setClickable(true);
        scriptLabel2.setOnClickListener(clickListener);
        scriptLabel3.setClickable(true);
        scriptLabel3.setOnClickListener(clickListener);
        scriptLabel4.setClickable(true);
        scriptLabel4.setOnClickListener(clickListener);
        scriptLabel5.setClickable(true);
        scriptLabel5.setOnClickListener(clickListener);

        // Check icons get both listeners: touch shows the hook while pressed, and click makes that
        // slot active.
        checkIcon1.setClickable(true);
        checkIcon1.setOnClickListener(clickListener);
        // Added after the click listener; touchListener returns false so the click still fires.
        checkIcon1.setOnTouchListener(touchListener);
        checkIcon2.setClickable(true);
        checkIcon2.setOnClickListener(clickListener);
        checkIcon2.setOnTouchListener(touchListener);
        checkIcon3.setClickable(true);
        checkIcon3.setOnClickListener(clickListener);
        checkIcon3.setOnTouchListener(touchListener);
        checkIcon4.setClickable(true);
        checkIcon4.setOnClickListener(clickListener);
        checkIcon4.setOnTouchListener(touchListener);
        checkIcon5.setClickable(true);
        checkIcon5.setOnClickListener(clickListener);
        checkIcon5.setOnTouchListener(touchListener);
    }

    /**
     * Only calls through to the framework.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Connects to the device on the first resume. Any later resume not preceded by
     * onActivityResult closes the page with -77, since onPause has already torn the connection
     * down.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume, but no worker is started here; a saved change needs the confirm
        // dialog again.
        stopped = false;
        // A second resume without an editor return means the user came back from elsewhere, so the
        // page closes with the same -77 code that the finish alerts use.
        if(resumedOnce) {
            setResult(-77);
            finish();
            return;
        }
        // Set before connecting so a resume after this one is detected.
        resumedOnce = true;

        // Register broadcast receiver
        foregroundReceiver.register();

        // Kind 0 skips connecting, matching onBackPressed, which also skips saving for kind 0.
        if(kind != 0) {
            // Try to connect host device
            long[] devTimeStamp = new long[1];
            // The device macAddress is passed as a one-element array, the same form ConnectWaiter
            // gets on retry.
            devTimeStamp[0] = device.macAddress;
            // Results arrive through dataListener and connectListener, which then store the
            // session and kind.
            NetClient.getInstance().connect(getApplicationContext(),
                    node, kind, devTimeStamp,
                    dataListener, connectListener);
        }
    }

    /**
     * Handles orientation changes itself, so the activity is not recreated; only the new
     * orientation is recorded.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recorded only when the orientation actually differs from the stored one.
        if(orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    /**
     * Undoes everything onResume and a save started: stops the worker, drops the connection,
     * unregisters the receiver, cancels a pending retry and clears dialogs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set before the interrupt so the worker exits even if the interrupt is
        // swallowed by its sleep.
        stopped = true;
        if(worker != null && worker.isAlive()) {
            worker.interrupt();
        }
        // Dismissing here keeps a spinner from staying over the page when it comes back.
        loadingDialog.dismissProgress();
        // disconnect host device
        if(kind != 0)
            NetClient.getInstance().disconnect();

        // Unregister broadcast receiver
        foregroundReceiver.unregister();

        // A pending retry is stopped and cleared so it cannot report back after pause.
        if(retryTask != null) {
            retryTask.stop();
            retryTask = null;
        }

        // Also clears the save-confirm dialog, so a save the user had not confirmed is dropped.
        loadingDialog.dismissAlert();
    }

    /**
     * Only calls through to the framework; cleanup happens in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
