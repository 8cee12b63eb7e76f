/*
 * Waits for a home box host to confirm an accessory account, then passes the confirmed account on
 * to a setup page. onCreate reads the session, host kind, device record, accessory type and id,
 * and up to four camera records from the intent, then shows a timed loading dialog. onResume
 * connects through the NetClient singleton with receiveListener and connectListener. Once the link
 * is up, sendAccRequest sends a request tagged with seq, and onRecv accepts only a reply carrying
 * that seq and a matching account name. A match starts the relay or sensor page with request code
 * 62, and onActivityResult passes that page's result up and finishes.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import java.util.Arrays;

// HOME BOX 新設備初始化：等待主機回應註冊帳號
public class ActivityUserHGBoxWASettingAddDeviceI02 extends Activity {

    /**
     * Session from the "NODE" extra; it is used for connect and sendData, forwarded to the next
     * page, and its timestamp is what type 126 packets are checked against.
     */
    GuardedConnection.SessionData nodeInfo;
    /**
     * A value of 0 turns off connecting, disconnecting and sending; onRecv drops packets whose
     * kind differs from this field.
     */
    private int kind;                                   // 主機 kind
    private DeviceRecord device;                        // 要新增裝置的主機設備

    private Receive_Foreground foregroundReceiver;


    //------------- 以下為管控連線參數 ------------//
    private boolean resumed;                            // 是否已進入過 onResume
    /**
     * Set just before the next page starts, so later matching replies cannot start it a second
     * time.
     */
    private boolean requestSent = false;                // 是否已開啟下一步設定頁面

    private DialogHelper loadingDialog;                 // 讀取對話窗

    // UI 控制相關參數
    TextView statusText;
    String statusMessage = "";
    /**
     * Starts at 0x10 and is raised before each request, so the first request carries 0x11. Replies
     * are matched on this value, which wraps from 127 to -128 as a byte.
     */
    private byte seq;
    /**
     * Only recorded in onConfigurationChanged; nothing else reads it.
     */
    private int orientation = -1;

    private byte accType;                               // 要建立的裝置類型
    private String accId;                               // 要建立的裝置 ID

    /**
     * Stays null when no "DEV_CAM_n" extra is present; otherwise it holds only the non-null
     * records in their original order.
     */
    private DeviceRecord[] cameras;                     // 所有建置的攝影機

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_init);

        // 初始化主機參數
        nodeInfo = (GuardedConnection.SessionData) this.getIntent().getSerializableExtra("NODE");
        kind = this.getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) this.getIntent().getSerializableExtra("DEVICE");

        // Defaults to 3 when absent; the switch in onRecv uses it to pick the next page and record
        // type.
        accType = this.getIntent().getByteExtra("ACC_TYPE", (byte) 3);
        accId = this.getIntent().getStringExtra("ACC_ID");

        // 取得已建置的攝影機 (可能沒有)
        int cnt = 0;
        // Four slots are read, from "DEV_CAM_0" to "DEV_CAM_3". Example: extras at 0 and 2 give
        // cnt 2 and cameras = [cam0, cam2].
        DeviceRecord[] devices = new DeviceRecord[4];
        for (int i = 0; i < devices.length; i++) {
            devices[i] = (DeviceRecord) this.getIntent().getSerializableExtra("DEV_CAM_" + Integer.toString(i));
            if (devices[i] != null) {
                cnt ++;
            }
        }

        // 只保留有效的攝影機
        if (cnt > 0) {
            cameras = new DeviceRecord[cnt];
            cnt = 0;
            for (int i = 0; i < devices.length; i++) {
                if (devices[i] != null) {
                    cameras[cnt ++] = devices[i];
                }
            }
        }

        // 未帶入設備時建立預設設備
        if (device == null) {
            // Without a DEVICE extra, a fresh record is built from this fixed value. Its sequence
            // and macAddress are then what incoming packets are matched against.
            device = new DeviceRecord((short) 310);
        }

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_setinit);
        statusText = (TextView) findViewById(R.id.txtContent_setinit);

        txtTitle.setText(getString(R.string.act_user_hgboxwa_adddevice_ev_adddev));
        statusText.setText(getString(R.string.act_user_hgboxwa_adddevice_ev_waitrespond));
        loadingDialog = new DialogHelper(this);

        foregroundReceiver = new Receive_Foreground(this);

        // 初始化參數
        seq = 0x10;
        resumed = false;

        // With an account id the request goes out once the link is up (connectListener) and the
        // reply has 10 s. Without one, nothing is sent and the timeout alert appears after 5 s.
        if (accId != null && !accId.isEmpty()) {
            // Both branches install the same timeout listener; only the delay differs.
            loadingDialog.setTimeoutListener(timeoutListener);
            loadingDialog.showMessageTimed("", 10000);
        } else {
            loadingDialog.setTimeoutListener(timeoutListener);
            loadingDialog.showMessageTimed("", 5000);
        }
    }

    // 監聽點擊介面
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack_user_common_list) {
                onBackPressed();
            }
        }
    };

    /**
     * Replaces the loading dialog with a timeout alert. Its one button finishes without calling
     * setResult, so the caller gets Android's default RESULT_CANCELED.
     */
    DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout() {
            // 先取消讀取對話窗再顯示逾時訊息
            loadingDialog.dismissProgress();
            loadingDialog.setNegativeListener(cancelListener);
            loadingDialog.setNeutralListener(null);
            loadingDialog.setPositiveListener(null);
            loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    /**
     * -77 is also what onResume and onActivityResult send up, so a chain of these pages closes
     * together.
     */
    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 通知父頁面一併結束
            setResult(-77);
            finish();
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Builds and sends the account request. seq is raised before the packet is filled, so the
     * reply must echo the new value. The header is stamped from device, kindA carries accType and
     * kindB carries seq, inside a message with fixed flags and subtype 0x15.
     */
    private void sendAccRequest() {
        // 未指定主機類型時不送出
        if (kind == 0) {
            return;
        }

        seq ++;

        NetMessage msg = new NetMessage();
        msg.flags = 3;
        msg.flags2 = 19;

        NetMessage.StatusRecord2 packet = new NetMessage.StatusRecord2();
        device.storeStamp(packet.header);

        packet.kindA = accType;
        packet.kindB = seq;

        msg.buffer = packet.toBytes();
        msg.subtype = 0x15;

        NetClient.getInstance().sendData(msg.toBytes(), nodeInfo, kind);
    }

    /**
     * The text goes into a field and is applied through runOnUiThread, so this can be called from
     * the receive callback's thread.
     */
    private void showStatus(String message) {
        statusMessage = message;

        // 依照新狀態更新 UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(statusMessage);
            }
        });
    }

    //----------------- 以下網路通訊函數 --------------------//
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            // With an empty or null accId nothing is sent, and the loading dialog simply times
            // out.
            if (accId != null && !accId.isEmpty()) sendAccRequest();
        }

        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData node, int kind) {
        }

        @Override
        public void onLargeDataFail(String ip, int port) {
        }
    };

    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] buffer, GuardedConnection.SessionData node, int kind, int opcode) {
            // 只處理目前主機類型的封包
            if (kind != ActivityUserHGBoxWASettingAddDeviceI02.this.kind) {
                return;
            }
            // For kinds 1 and 3 a packet without a session is dropped.
            if (kind == 1 && node == null) {
                return;
            }
            if (kind == 3 && node == null) {
                return;
            }

            NetMessage msg;
            // A non-zero second byte is handled only when bytes 1 and 2 are 3 and 20, which mark
            // an account list reply. A zero second byte leads either to the status branch (types
            // 28 and 66) or to the disconnect checks.
            if (buffer[1] != 0) {
                if (buffer[1] == 3 && buffer[2] == 20) {
                    msg = new NetMessage(buffer);
                    NetMessage.MatrixPairRecord pair = new NetMessage.MatrixPairRecord();
                    pair.fromBytes(msg.buffer);

                    // 只處理本次要求的回應
                    if (!requestSent && pair.tail == seq && pair.kind > 0) {
                        // pair.kind is used as the number of entries read from gridA and gridB.
                        for (int i = 0; i < pair.kind; i++) {
                            String name = NetworkUtils.bytesToString(pair.gridA[i]);
                            String id = NetworkUtils.bytesToString(pair.gridB[i]);

                            // 帳號相符
                            if (name.equals(accId)) {
                                loadingDialog.dismissProgress();
                                Intent intent;
                                switch (accType) {
                                    case 2:
                                        NetMessage.AddCamAccount camAccount = new NetMessage.AddCamAccount();
                                        device.storeStamp(camAccount.header);
                                        camAccount.accType = accType;
                                        // copyOf truncates or zero-pads to a fixed length.
                                        // Example: name "AB" becomes 2 bytes followed by 9 zeros,
                                        // and the id is padded to 7 bytes the same way.
                                        camAccount.accountBytes = Arrays.copyOf(name.getBytes(), 11);
                                        camAccount.codeBytes = Arrays.copyOf(id.getBytes(), 7);

                                        intent = new Intent(ActivityUserHGBoxWASettingAddDeviceI02.this, ActivityUserHGBoxWASettingRelay.class);

                                        intent.putExtra("DEVICE", device);
                                        intent.putExtra("NODE", nodeInfo);
                                        intent.putExtra("KIND", ActivityUserHGBoxWASettingAddDeviceI02.this.kind);
                                        intent.putExtra("DEVICE_NO", -1);
                                        intent.putExtra("ADD_ACC", camAccount);

                                        // 已有攝影機列表
                                        if (cameras != null && cameras.length > 0) {
                                            for (int c = 0; c < cameras.length; c++) {
                                                if (cameras[c] != null) {
                                                    // The key uses the index in the compacted array, so
                                                    // cam2 from slot 2 is forwarded as "DEV_CAM_1" when
                                                    // slot 1 was empty.
                                                    intent.putExtra("DEV_CAM_" + Integer.toString(c), cameras[c]);
                                                }
                                            }
                                        }

                                        break;

                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15:
                                        NetMessage.AccessoryInfo addAm = new NetMessage.AccessoryInfo();
                                        device.storeStamp(addAm.header);
                                        addAm.accType = accType;
                                        addAm.accountBytes = Arrays.copyOf(name.getBytes(), 11);
                                        addAm.codeBytes = Arrays.copyOf(id.getBytes(), 7);

                                        intent = new Intent(ActivityUserHGBoxWASettingAddDeviceI02.this, ActivityUserHGBoxWASettingSensor.class);

                                        intent.putExtra("DEVICE", device);
                                        intent.putExtra("NODE", nodeInfo);
                                        intent.putExtra("KIND", ActivityUserHGBoxWASettingAddDeviceI02.this.kind);
                                        intent.putExtra("DEVICE_NO", -1);
                                        intent.putExtra("ADD_ACC", addAm);

                                        // 已有攝影機列表
                                        if (cameras != null && cameras.length > 0) {
                                            for (int c = 0; c < cameras.length; c++) {
                                                if (cameras[c] != null) {
                                                    intent.putExtra("DEV_CAM_" + Integer.toString(c), cameras[c]);
                                                }
                                            }
                                        }

                                        break;

                                    // Any other accType returns before requestSent is set, so a
                                    // later reply can still be processed, although the progress
                                    // dialog is already gone.
                                    default:
                                        return;
                                }

                                // Setting the flag before the start makes a reply arriving during
                                // the transition fail the requestSent test.
                                requestSent = true;
                                startActivityForResult(intent, 62);
                                return;
                            } else {
                                showStatus(getString(R.string.act_user_hgboxwa_adddevice_ev_nomatch));
                            }
                        }
                        return;
                    }
                }
            } else if (buffer[2] != 28 && buffer[2] != 66) {
                // Type 126 only counts for kind 2, with minor 1 and an id equal to this session's
                // timestamp. Type 118 only counts when its result is 0 and its header matches this
                // device's sequence and macAddress. Both lead to the disconnect alert.
                if (buffer[2] == 126) {
                    // Type 126 counts only when this page's kind is 2.
                    if (ActivityUserHGBoxWASettingAddDeviceI02.this.kind != 2) {
                        return;
                    }

                    msg = new NetMessage(buffer);
                    NetMessage.LargeRecord packet = new NetMessage.LargeRecord();
                    packet.fromBytes(msg.buffer);

                    if (packet.minor != 1) {
                        return;
                    }

                    // ID 不相符
                    if (packet.id != nodeInfo.timestamp) {
                        return;
                    }
                } else {
                    if (buffer[2] != 118) {
                        return;
                    }

                    msg = new NetMessage(buffer);
                    NetMessage.ResultRecord result = new NetMessage.ResultRecord();
                    result.fromBytes(msg.buffer);

                    // 只處理本設備的結果
                    if (result.result != 0 || device.sequence != result.header.sessionId ||
                            device.macAddress != result.header.timestamp) {
                        return;
                    }
                }

                // 顯示斷線訊息，確認後一併關閉父頁面
                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(confirmListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
            } else {
                msg = new NetMessage(buffer);
                NetMessage.StatusPacket statusPacket = new NetMessage.StatusPacket();
                statusPacket.fromBytes(msg.buffer);

                // The branch is empty, so a matching status packet changes nothing.
                if (statusPacket.header.sessionId == device.sequence && statusPacket.header.timestamp == device.macAddress
                        && statusPacket.header.flags != device.kind) {
                    // 目前不處理設備狀態變更
                }
            }
        }

        @Override
        public void onLargeDataRecv(String filename, int exitCode, byte[] buffer) {
        }
    };
    //------------- 上列網路通訊函數 ----------------//

    //------------- 以下生命週期函數 ----------------//
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 從子頁面退回
        super.onActivityResult(requestCode, resultCode, data);

        // Every path ends in finish. A -77 from the child is passed on unchanged, and other
        // results are turned into this page's own result.
        if (resultCode == -77) {
            setResult(-77);
        } else {
            resumed = false;

            // Only a successful request 62 that returned data is passed up as RESULT_OK, with a
            // copy of that data; everything else becomes RESULT_CANCELED.
            if (requestCode == 62 && resultCode == RESULT_OK && data != null) {
                Intent intent = new Intent(data);
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED);
            }
        }

        finish();               // 直接關閉
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 再次回到此頁時直接結束
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }

        resumed = true;

        // Registered on each first pass and unregistered in onPause, keeping the two calls in
        // pairs.
        foregroundReceiver.register();

        if (kind != 0) {
            // 連線並註冊接收監聽
            long[] timestamps = new long[1];
            // The single value passed is device.macAddress, the same value that type 118 replies
            // are matched against.
            timestamps[0] = device.macAddress;
            NetClient.getInstance().connect(getApplicationContext(), nodeInfo, kind, timestamps, receiveListener, connectListener);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Pausing drops the connection and both dialogs. Because a second resume finishes the
        // page, a pause effectively ends the wait.
        loadingDialog.dismissProgress();

        // 取消連線
        if (kind != 0) {
            // Guarded by the same kind test as connect in onResume, so a disconnect happens only
            // where a connect was made.
            NetClient.getInstance().disconnect();
        }

        // 解除廣播註冊
        foregroundReceiver.unregister();
        loadingDialog.dismissAlert();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // 螢幕方向轉變觸發
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The new orientation is only stored; the layout is not rebuilt here.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the default back handling, which finishes without setting a result.
        super.onBackPressed();
    }

}
