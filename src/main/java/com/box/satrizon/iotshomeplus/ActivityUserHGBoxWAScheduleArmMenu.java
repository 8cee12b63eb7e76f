/*
 * A two-button menu for a device's schedule. It opens the same schedule list screen with a byte
 * SCH_TYPE of 1 or 0, passing on the device, session node and kind it received. While resumed with
 * a non-zero kind, it keeps a NetClient connection open with dataListener. A disconnect notice
 * matching this device shows an alert whose negative button closes the screen with -77.
 * exitPending, onResume and onActivityResult work together to close this menu when the user
 * returns to it without a child result, or when a child reports a code of -77 or lower, and to
 * pass that exit code up the chain.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;

/*
    用途：HGBoxWA排程選單
    功能：螢幕中心顯示設定功能按鍵

    工作流程：
    1.取得傳過來的設備之設備資訊
    2.網路訊息回應
    3.按鍵監聽

    1. 開啟Arm設定清單
    2. 開啟UnArm設定清單
    3. 返回上一個畫面
 */
public class ActivityUserHGBoxWAScheduleArmMenu extends Activity {
    /*
        類別 : 資料結構
        作用 : 與主機保持連線用的資訊

        說明
        連線前保持連線的資料結構
     */
    GuardedConnection.SessionData node;
    /*
        類別 : 資料變數
        作用 : 類別編號
     */
    private int kind;
    /*
        類別 : 實體
        作用 : 背景元件(Receive_Foreground)

        說明
        onResume時啟動，onPause時停止
     */
    private Receive_Foreground foregroundReceiver;

    /*
        類別 : 實體
        作用 : 對話窗

        說明
        自訂提醒對話窗/進度對話窗
     */
    private DialogManager dialog;

    /*
        類別 : 實體
        作用 : 設備詳細資料

        說明
        包含設備的相關屬性
     */
    private DeviceRecord device;

    /*
        類別 : 資料變數
        作用 : 旗標，依據此值來判斷是否結束

        工作流程：
        1. onResume時若為true：
            (1) 回傳-77
            (2) 結束此畫面
        2. 若為false：設定為true
        3. 從下一個畫面返回且不需結束時，重設為false
     */
    private boolean exitPending;

    /*
        類別 : 資料變數
        作用 : 記錄目前的畫面顯示方向

        說明
        設定手機顯示狀態更新
     */
    private int lastOrientation = -1;

    /*
        類別 : 事件
        作用 : 返回情況之回應

        參數：
        requestCode---之前提出的請求的編號
        resultCode---這個請求是否執行成功
        intent---用來傳輸回傳資料的Intent

        工作流程：
        0. 看返回的狀態值，决定是否跳脱現在執行的這個畫面
        1. 依據resultCode：
           (1) 若小於等於-77，回傳同樣的值並結束此頁面
           (2) 否則留在此頁面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        // requestCode is ignored; only the result code decides what happens.
        super.onActivityResult(requestCode, resultCode, intent);
        // Exit codes are passed upward, so a chain of menus unwinds. For example, a child
        // returning -77 makes this screen set -77 and finish. A child returning RESULT_OK (-1) is
        // above the threshold, so this screen stays.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            // onActivityResult runs before onResume, so clearing the flag here makes the next
            // onResume register and reconnect instead of exiting.
            exitPending = false;
        }
    }

    /*
        類別 : 事件
        作用 : 系統組態改變事件

        參數：
        newConfig---畫面顯示方向

        工作流程：
        1. 使用者改變畫面顯示方向時要執行的事件處理
        2. 獲得變更畫面參考物件組態之屬性
        3. 記錄目前的顯示方向
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Records the new orientation; the layout is not reloaded here.
        if (lastOrientation != newConfig.orientation)
            lastOrientation = newConfig.orientation;
    }


    /*
        類別 : 填入資料的變數
        作用 : 設定按鍵事件監聽器

        工作流程：
        1. 取得按鍵的ID
        2. 依按鍵開啟對應的排程清單，或返回上一個畫面
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // intent stays null only on the paths that return early, so startActivityForResult
            // always receives a built Intent.
            Intent intent = null;

            switch(v.getId()) {
                case R.id.btnMenu01_user_common_menu:
                    intent = new Intent(ActivityUserHGBoxWAScheduleArmMenu.this, ActivityUserHGBoxWAScheduleArmList.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    // Menu01 (the arm set button) sends SCH_TYPE 1 and Menu02 (arm unset) sends 0;
                    // the other extras are the same. The byte cast stores it as a byte extra, so
                    // the receiver has to read it as a byte.
                    intent.putExtra("SCH_TYPE", (byte)0x1);
                    break;

                case R.id.btnMenu02_user_common_menu:
                    intent = new Intent(ActivityUserHGBoxWAScheduleArmMenu.this, ActivityUserHGBoxWAScheduleArmList.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("SCH_TYPE", (byte)0x0);
                    break;

                case R.id.imgBack_user_common_menu:
                    // Returns at once so the shared startActivityForResult below is skipped.
                    onBackPressed();
                    return;

                default:
                    return;
            }
            // Request code 0 plays no part in onActivityResult, which acts only on the result
            // code.
            startActivityForResult(intent, 0);
        }
    };

    /**
     * 0xFFFFFFB3 is -77 as a 32-bit int, the same value onActivityResult treats as an exit, so the
     * screens before this one also close.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(0xFFFFFFB3);
            finish();
        }
    };

    /*
        類別 : 事件
        作用 : 建立Activity之動作

        參數：
        bundle---上次備份的資料

        工作流程：
        1. 建立Activity前會執行的事件處理
        2. 重新設定setContentView指定之檔案
        3. 獲取傳過來Extra裡面的資料
        4. 判斷是否有取得設備資料，若無則建立預設的設備
        5. 取得設定按鍵
        6. 設定標題與按鍵文字，隱藏第三個按鍵
        7. 設定對話窗
        8. 設定背景元件
        9. 設定返回按鍵的監聽器
        10. 設定選項1按鍵的監聽器
        11. 設定選項2按鍵的監聽器
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_user_common_menu);

        // When KIND is missing, kind is 0, and onResume and onPause then skip connecting and
        // disconnecting.
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);

        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        // A default DeviceRecord is used when the Intent has none, so the later reads of sequence,
        // macAddress and kind never hit null.
        if (device == null)
            device = new DeviceRecord((short)0x012E);

        TextView textTitle = (TextView)findViewById(R.id.txtTitle_user_common_menu);
        Button buttonWaring = (Button)findViewById(R.id.btnMenu01_user_common_menu);
        Button buttonTest = (Button)findViewById(R.id.btnMenu02_user_common_menu);
        Button buttonMonitor = (Button)findViewById(R.id.btnMenu03_user_common_menu);
        ImageView imageBack = (ImageView)findViewById(R.id.imgBack_user_common_menu);

        textTitle.setText(getString(R.string.act_user_hgboxwa_setting_schedule_title));
        buttonWaring.setText(getString(R.string.act_user_hgboxwa_setting_schedule_arm_set));
        buttonTest.setText(getString(R.string.act_user_hgboxwa_setting_schedule_arm_unset));
        // Only two menu choices are used, so the layout's third button is removed from the screen.
        buttonMonitor.setVisibility(View.GONE);

        // Starting false means the first onResume connects instead of finishing.
        exitPending = false;
        dialog = new DialogManager(this);
        dialog.setNegativeListener(cancelListener);
        // The receiver is registered in onResume and unregistered in onPause, matching the
        // activity's visible period.
        foregroundReceiver = new Receive_Foreground(this);
        imageBack.setClickable(true);
        imageBack.setOnClickListener(menuClickListener);
        buttonWaring.setOnClickListener(menuClickListener);
        buttonTest.setOnClickListener(menuClickListener);
    }

    /*
        類別 : 事件
        作用 : 終止Activity的動作

        工作流程：
        1. 摧毀Activity前會執行的事件處理
     */
    @Override
    protected  void onDestroy(){
        super.onDestroy();
    }

    /*
        類別 : 事件
        作用 : 暫停Activity的動作

        說明
        暫停Activity前會執行的事件處理
     */
    @Override
    protected  void onPause() {
        super.onPause();
        // Undoes what onResume set up (the connection when kind is non-zero, and the receiver) and
        // closes any open dialogs.
        dialog.dismissProgress();
        if (kind != 0)
            NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        dialog.dismissAlert();
    }

    /*
        類別 : 事件
        作用 : 繼續Activity的動作

        說明
        繼續Activity前會執行的事件處理
     */
    @Override
    protected void onResume(){
        super.onResume();
        // The flag is still true when the screen resumes without a non-exit onActivityResult, for
        // example after returning from the background. The screen then closes with -77.
        if (exitPending) {
            setResult(0xFFFFFFB3);
            finish();
        }else {
            // Set on each normal resume, so only a child result can clear it before the next
            // resume.
            exitPending = true;
            foregroundReceiver.register();
            if (kind != 0) {
                long[] param = new long[1];
                // The connection receives the device's macAddress as its single parameter.
                param[0] = device.macAddress;
                // dataListener receives every message for this connection. The node and kind
                // passed here come from the Intent.
                NetClient.getInstance().connect(getApplicationContext(),node, kind, param, dataListener, null);
            }
        }
    }

    /*
        類別 : 事件
        作用 : 開始之Activity的動作

        說明
        開始Acivity前會執行的事件處理
     */
    @Override
    protected  void onStart() {
        super.onStart();
    }

    /*
        類別 : 事件
        作用 : 接收主機回傳的訊息

        參數：
        new_msg---接收到的訊息
        param---連線節點
        flag---連線類別
        value---回傳值

        工作流程：
        1. 判斷是否為此畫面連線類別的訊息
        2. 解析訊息並比對是否為此設備
        3. 若為此設備的斷線相關回應，顯示斷線對話窗
        4. 結束函式
     */
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData session, int runKind, int uid) {
            // Ignores traffic for other connection kinds that share the NetClient instance.
            if (runKind != kind)
                return;

            // Kinds 1 and 3 need a session parameter. Other kinds are handled even when session is
            // null.
            if (runKind == 1) {
                if (session == null)
                    return;
            }
            else if (runKind == 3) {
                if (session == null)
                    return;
            }
            // Expects at least three bytes: data[1] must be 0 and data[2] selects the message
            // type. Because data[2] is a signed byte, the negative case labels can match.
            if (data[1] == 0) {
                switch (data[2]) {
                    case 28:
                    case 66: {
                        NetMessage message = new NetMessage(data);
                        NetMessage.FullRecord2 record = new NetMessage.FullRecord2();
                        record.fromBytes(message.buffer);
                        // A record is handled only when its header matches this device's sequence,
                        // macAddress and deviceTypeCode; otherwise it is skipped.
                        if ((record.header.sessionId != device.sequence) || (record.header.timestamp != device.macAddress) || (record.header.port != device.deviceTypeCode))
                            break;

                        if (record.header.flags != device.kind) {

                        }
                    }
                    break;


                    case -77:
                    case -70: {
                        NetMessage message = new NetMessage(data);
                        NetMessage.ComplexBlock nodeAttr = new NetMessage.ComplexBlock();
                        nodeAttr.fromBytes(message.buffer);
                        // Matching here uses sequence, macAddress and kind rather than
                        // deviceTypeCode.
                        if ((nodeAttr.header.sessionId != device.sequence) || (nodeAttr.header.timestamp != device.macAddress) || (nodeAttr.header.flags != device.kind))
                            break;
                    }
                    break;


                    case 118: {
                        NetMessage netMessage = new NetMessage(data);
                        NetMessage.FlagBlock flagStruct = new NetMessage.FlagBlock();
                        flagStruct.fromBytes(netMessage.buffer);
                        // A disconnect alert appears only for flag 0 on this device's sequence and
                        // macAddress. Its negative button closes the screen with -77.
                        if (flagStruct.flag != 0x00)
                            break;
                        if ((device.sequence != flagStruct.header.sessionId) || (device.macAddress != flagStruct.header.timestamp))
                            break;

                        // The progress dialog is closed first so the alert is not hidden behind
                        // it. With the positive listener cleared, only the negative button acts,
                        // setting -77 and finishing.
                        dialog.dismissProgress();
                        dialog.setNegativeListener(cancelListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                    }
                    break;

                    case 126: {
                        // Only for kind 2. Here node is the SessionData field.
                        if (kind != 2)
                            break;
                        NetMessage message = new NetMessage(data);
                        NetMessage.LargeRecord alarmRecord = new NetMessage.LargeRecord();

                        alarmRecord.fromBytes(message.buffer);
                        if (alarmRecord.minor != 1)
                            break;
                        // Matches against the timestamp of the session node received in the
                        // Intent, not against the device record.
                        if (alarmRecord.id != node.timestamp)
                            break;

                        dialog.dismissProgress();
                        dialog.setNegativeListener(cancelListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                    }
                    break;
                }
            }
        }

        @Override
        public void onLargeDataRecv(String md5, int total_size, byte[] content) {

        }
    };
}
