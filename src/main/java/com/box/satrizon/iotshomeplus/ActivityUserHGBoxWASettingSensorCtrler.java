/*
 * Lets the user choose a remote-control mode for one sensor and hands the choice back to the
 * caller when the screen closes. onCreate reads the intent, sets hasExtraModes from the device
 * type code, builds the matching spinner list and moves the selection to the incoming mode. The
 * spinner listener and onBackPressed both turn a spinner position into a ctrlMode value. While the
 * screen is resumed with a nonzero kind, a NetClient connection feeds recvListener, which can
 * raise a disconnect alert that ends the screen with -77. onPause undoes what onResume sets up, in
 * the reverse order.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;

/**
 * Lets the user pick a remote-control mode for a sensor and returns it to the caller as CTRL_MODE,
 * along with the device. The spinner list depends on device.deviceTypeCode, so spinner positions and
 * ctrlMode values are equal only for the two-entry list.
 */
public class ActivityUserHGBoxWASettingSensorCtrler extends Activity {

    /**
     * Starts at -1 and is changed only in onConfigurationChanged, which stores the new orientation
     * whenever it differs.
     */
    private int lastOrientation = -1;

    /**
     * Session passed in as NODE. It goes to NetClient.connect, and its timestamp is compared with
     * the id of 0x7E packets. It stays null when the caller sends no NODE.
     */
    GuardedConnection.SessionData         node;
    /**
     * Packets whose recvKind differs from this value are ignored. Only kind 2 goes on to handle
     * 0x7E packets.
     */
    private int                 kind;       // 連線種類, 0=不連線
    private DeviceRecord        device;
    /**
     * Read from CTRL_MODE, with 0 when it is missing. onBackPressed overwrites it from the spinner
     * just before the result is returned.
     */
    private int                 ctrlMode;   // 0=一般模式/保全遙控器,1=捲門遙控器,2=分區解除模式,3=開關遙控器

    Spinner modeSpinner;        // 遙控器類型選單
    ImageView modeImage;        // 遙控模式圖示
    private DialogHelper        dialog;
    private Receive_Foreground  receiver;
    /**
     * Set by each onResume that connects and cleared by onActivityResult. A second onResume that
     * finds it still set finishes the screen with -77 instead of reconnecting.
     */
    private boolean             waitingResult;
    /**
     * True only for type codes 335, 336, 337 and 350. It picks the two-entry list and decides how
     * positions and ctrlMode values map onto each other.
     */
    private boolean             hasExtraModes;

    /**
     * Moves the spinner to the entry for ctrlMode. A value the current list cannot show falls back
     * to position 0. For example, ctrlMode 3 with the three-entry list gives position 2, while
     * ctrlMode 2 with the two-entry list gives position 0.
     */
    private void selectModeSpinner() {
        if (hasExtraModes) {
            if (ctrlMode == 0)
                modeSpinner.setSelection(0);
            else if (ctrlMode == 1)
                modeSpinner.setSelection(1);
            else
                modeSpinner.setSelection(0);
        }
        else {
            if (ctrlMode == 0)
                modeSpinner.setSelection(0);
            else if (ctrlMode == 2)
                modeSpinner.setSelection(1);
            else if (ctrlMode == 3)
                modeSpinner.setSelection(2);
            else
                modeSpinner.setSelection(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of -77 or lower is passed up unchanged and this screen closes. Any other
        // code clears waitingResult, so the onResume that follows reconnects instead of finishing.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
        else
            waitingResult = false;
    }

    @Override
    public void onBackPressed() {
        // This reverses selectModeSpinner. In the two-entry list the position is used as the mode
        // directly. In the three-entry list, positions 0, 1 and 2 become modes 0, 2 and 3, so
        // position 1 returns ctrlMode 2.
        if (hasExtraModes)
            ctrlMode = modeSpinner.getSelectedItemPosition();
        else {
            switch (modeSpinner.getSelectedItemPosition()) {
                case 0:
                    ctrlMode = 0;
                    break;
                case 1:
                    ctrlMode = 2;
                    break;
                case 2:
                    ctrlMode = 3;
                    break;
                default:
                    ctrlMode = 0;
                    break;
            }
        }

        // The result is RESULT_OK even when the mode did not change. The caller always gets the
        // device and the mode.
        Intent intent = new Intent();
        intent.putExtra("DEVICE", device);
        intent.putExtra("CTRL_MODE", ctrlMode);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 當螢幕方向改變時調用這裡的代碼
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hgboxwa_setting_sensor_ctrler);

        // 從其他 Activity 接收傳入的資料
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        ctrlMode = getIntent().getIntExtra("CTRL_MODE", 0);
        // With no DEVICE extra, a new DeviceRecord built from 310 is used, so the deviceTypeCode,
        // sequence and macAddress reads later on have an object to read.
        if (device == null)
            device = new DeviceRecord((short) 310);

        modeSpinner = (Spinner) findViewById(R.id.spinCtrlerType_user_hgboxwa_setting_sensor_ctrler);
        modeImage = (ImageView) findViewById(R.id.imgExample_user_hgboxwa_setting_sensor_ctrler);
        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_hgboxwa_setting_sensor_ctrler);

        // Cleared before the first onResume, so that call connects instead of finishing.
        waitingResult = false;

        // 這些機型使用保全/捲門遙控器選項
        switch (device.deviceTypeCode) {
            case 335:
            case 336:
            case 337:
            case 350:
                hasExtraModes = true;
                break;
            default:
                hasExtraModes = false;
                break;
        }
        // hasExtraModes has to be set before the adapter is chosen and before selectModeSpinner
        // runs, because both depend on it.
        dialog = new DialogHelper(ActivityUserHGBoxWASettingSensorCtrler.this);
        dialog.setNegativeListener(dialogListener);
        receiver = new Receive_Foreground(ActivityUserHGBoxWASettingSensorCtrler.this);

        // 下拉式選單/Spinner
        ArrayAdapter<String> adapter;
        if (hasExtraModes)
            adapter = new ArrayAdapter<String>(ActivityUserHGBoxWASettingSensorCtrler.this,
                                               R.layout.simple_spinner_item_fix,
                                               new String[] {"保全遙控器","捲門遙控器"});
        else {
            adapter = new ArrayAdapter<String>(ActivityUserHGBoxWASettingSensorCtrler.this,
                                               R.layout.simple_spinner_item_fix,
                                               new String[] {"一般模式","分區解除模式","開關遙控器"});
        }
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        modeSpinner.setAdapter(adapter);
        // The listener is attached before selectModeSpinner, so the example image follows the
        // first selection when the spinner reports it.
        modeSpinner.setOnItemSelectedListener(itemListener);

        selectModeSpinner();

        backButton.setOnClickListener(clickListener);
    }

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String DID, int recvKind, byte[] recvData) {
        }
        @Override
        public void onRecv(byte[] recvData, GuardedConnection.SessionData mNode, int recvKind, int lineNo) {
            // Packets for another connection kind are dropped. Kinds 1 and 3 also need a session
            // with the packet.
            if (recvKind != kind) return;   // 不是指定網路接收的免理
            if (recvKind == 1 && (mNode == null)) return;
            else if (recvKind == 3 && (mNode == null)) return;

            // Only packets whose second byte is zero are looked at. The third byte picks the
            // record layout to parse.
            if (recvData[1] != 0x00) return;

            if ((recvData[2] == 0x1C) || (recvData[2] == 0x42)) {
                NetMessage nmsg = new NetMessage(recvData);
                NetMessage.FullRecord2 block = new NetMessage.FullRecord2();
                block.fromBytes(nmsg.buffer);
                // The packet is dropped when node, timestamp or kind differ from this device, or
                // when level equals device.deviceTypeCode. A record that passes is not used further.
                if (block.header.sessionId != device.sequence ||
                    block.header.timestamp != device.macAddress ||
                    block.header.flags != device.kind ||
                    block.header.port == device.deviceTypeCode) return;
            }
            else if ((recvData[2] == (byte)0xB3) || (recvData[2] == (byte)0xBA)) {
                // These packet types are parsed and checked against this device's sequence,
                // macAddress and kind.
                NetMessage nmsg = new NetMessage(recvData);
                NetMessage.ComplexBlock block = new NetMessage.ComplexBlock();
                block.fromBytes(nmsg.buffer);
                if (block.header.sessionId != device.sequence ||
                    block.header.timestamp != device.macAddress ||
                    block.header.flags != device.kind) return;
            }
            else if (recvData[2] == (byte)0x76) {
                NetMessage nmsg = new NetMessage(recvData);
                NetMessage.FlagBlock block = new NetMessage.FlagBlock();
                block.fromBytes(nmsg.buffer);
                // Only flag 0 for this device's sequence and macAddress raises the disconnect alert.
                // Its dismiss button runs dialogListener, which finishes with -77.
                if (block.flag != 0) return;
                if ((device.sequence != block.header.sessionId) || (device.macAddress != block.header.timestamp)) return;
                else {
                    // 顯示斷線訊息
                    dialog.dismissProgress();
                    dialog.setNegativeListener(dialogListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message),
                                     getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                }
            }
            else if (recvData[2] == (byte)0x7E) {
                // This packet type is handled only on kind 2. The record needs minor 1 and an id
                // equal to the session timestamp before the disconnect alert is shown.
                if (kind != 2) return;
                NetMessage nmsg = new NetMessage(recvData);
                NetMessage.LargeRecord block = new NetMessage.LargeRecord();
                block.fromBytes(nmsg.buffer);
                if (block.minor != 0x0001) return;
                if (block.id == node.timestamp) {
                    dialog.dismissProgress();
                    dialog.setNegativeListener(dialogListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message),
                                     getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If this screen is resumed again without a child result clearing the flag, it closes with
        // -77.
        if (waitingResult) {
            setResult(-77);
            finish();
        }
        else {
            waitingResult = true;
            receiver.register();
            // With kind 0 only the foreground receiver is registered and no network connection is
            // opened.
            if (kind != 0) {
                long sequence[] = new long[1];
                sequence[0] = device.macAddress;
                // The device macAddress is the only entry of the sequence array. The connection is
                // opened only for a nonzero kind, matching the disconnect in onPause.
                NetClient.getInstance().connect(getApplicationContext(), node, kind, sequence, recvListener, null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Releases what onResume acquired: the progress dialog is dismissed, the connection is
        // dropped for a nonzero kind, the receiver is unregistered and any alert is closed.
        super.onPause();
        dialog.dismissProgress();
        if (kind != 0)
            NetClient.getInstance().disconnect();
        receiver.unregister();
        dialog.dismissAlert();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back goes through onBackPressed, so it returns the same result as the system back
            // key. Home closes with -77 and no data.
            int id = v.getId();
            switch (id) {
                case R.id.imgBack_user_hgboxwa_setting_sensor_ctrler:
                    onBackPressed();
                    break;
                case R.id.imgHome_user_hgboxwa_setting_sensor_ctrler:
                    setResult(-77);
                    finish();
                    break;
            }
        }
    };

    AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Uses the same position-to-mode mapping as onBackPressed, read from the spinner
            // instead of from the callback arguments.
            int mode;
            if (hasExtraModes)
                mode = modeSpinner.getSelectedItemPosition();
            else {
                switch (modeSpinner.getSelectedItemPosition()) {
                    case 0:
                        mode = 0;
                        break;
                    case 1:
                        mode = 2;
                        break;
                    case 2:
                        mode = 3;
                        break;
                    default:
                        mode = 0;
                        break;
                }
            }

            // Mode 0 and any value not listed share the general-mode image, so the two-entry
            // list's position 0 and the three-entry list's position 0 show the same picture.
            if (mode == 1)      // 捲門遙控器
                modeImage.setImageResource(R.drawable.img_ctrler_mode_rs);
            else if (mode == 2) // 分區解除模式
                modeImage.setImageResource(R.drawable.img_ctrler_mode_hg3);
            else if (mode == 3) // 開關遙控器
                modeImage.setImageResource(R.drawable.img_ctrler_mode_hg4);
            else                // 一般模式/保全遙控器
                modeImage.setImageResource(R.drawable.img_ctrler_mode_hg);
        }
    };

    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Closes with -77, the same code used by the home button and by a repeated onResume.
            setResult(-77);
            finish();
        }
    };
}
