/*
 * Edits the name and restore time of one of five relays, chosen by DEVICE_NO, and returns the
 * changed device to the caller. onCreate reads the intent, limits the name field to 31 bytes,
 * fills a five-entry restore-time spinner and loads the chosen relay's values. onBackPressed turns
 * the spinner position back into seconds and compares both values with the stored ones. If both
 * match, it returns RESULT_CANCELED. Otherwise it writes them into device.channelConfig and
 * returns the device with RESULT_OK. The connection lifecycle, packet filtering and disconnect
 * alert follow the same onResume/onPause pairing and -77 result code.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;

public class ActivityUserHomeGuardBoxSettingRelay extends Activity {

    /**
     * Starts at -1 and is only updated in onConfigurationChanged when the orientation differs.
     */
    private int lastOrientation = -1;

    /**
     * Session passed in as NODE. It is handed to NetClient.connect and its timestamp is compared
     * with the id of 0x7E packets. It is null when the extra is missing.
     */
    GuardedConnection.SessionData         node;
    /**
     * Must match recvKind for a packet to be handled. Only kind 2 handles 0x7E packets.
     */
    private int                 kind;       // 連線種類, 0=不連線
    private DeviceRecord        device;
    /**
     * Defaults to 0 when DEVICE_NO is absent. In that case nothing is loaded, onBackPressed counts
     * the result as changed but writes no field, and the unchanged device is returned with
     * RESULT_OK.
     */
    private int                 deviceNo;   // 從1~5

    /**
     * Holds the relay name. onCreate limits it to 31 bytes instead of 31 characters.
     */
    EditTextByteLength nameEdit;
    /**
     * Five entries: 1, 3, 5 and 10 seconds, then the no-restore label.
     */
    Spinner   restoreSpinner;
    private DialogHelper        dialog;
    private Receive_Foreground  receiver;
    /**
     * Set by the onResume that connects and cleared by onActivityResult. A repeated onResume with
     * it still set closes the screen with -77.
     */
    private boolean             waitingResult;

    /**
     * DEVICE_NO 1 to 5 read relay1Name/relay1RestoreTime, relay2Name/relay2RestoreTime, relay3Name/relay3RestoreTime, relay4Name/relay4RestoreTime and relay5Name/relay5RestoreTime.
     * The flag holds the restore time in seconds. Values 1, 3, 5 and 10 select positions 0 to 3,
     * and any other value selects position 4, the no-restore entry. Any other deviceNo leaves both
     * fields at their layout defaults.
     */
    private void loadNameAndRestoreTime() {
        // Must run after setAdapter, because setSelection indexes into the adapter's five entries.
        switch (deviceNo) {
            case 1:
                nameEdit.setText(device.channelConfig.relay1Name);
                switch (device.channelConfig.relay1RestoreTime) {
                    case 1:     restoreSpinner.setSelection(0); break;
                    case 3:     restoreSpinner.setSelection(1); break;
                    case 5:     restoreSpinner.setSelection(2); break;
                    case 10:    restoreSpinner.setSelection(3); break;
                    default:    restoreSpinner.setSelection(4);     // 不恢復
                }
                break;
            case 2:
                nameEdit.setText(device.channelConfig.relay2Name);
                switch (device.channelConfig.relay2RestoreTime) {
                    case 1:     restoreSpinner.setSelection(0); break;
                    case 3:     restoreSpinner.setSelection(1); break;
                    case 5:     restoreSpinner.setSelection(2); break;
                    case 10:    restoreSpinner.setSelection(3); break;
                    default:    restoreSpinner.setSelection(4);     // 不恢復
                }
                break;
            case 3:
                nameEdit.setText(device.channelConfig.relay3Name);
                switch (device.channelConfig.relay3RestoreTime) {
                    case 1:     restoreSpinner.setSelection(0); break;
                    case 3:     restoreSpinner.setSelection(1); break;
                    case 5:     restoreSpinner.setSelection(2); break;
                    case 10:    restoreSpinner.setSelection(3); break;
                    default:    restoreSpinner.setSelection(4);     // 不恢復
                }
                break;
            case 4:
                nameEdit.setText(device.channelConfig.relay4Name);
                switch (device.channelConfig.relay4RestoreTime) {
                    case 1:     restoreSpinner.setSelection(0); break;
                    case 3:     restoreSpinner.setSelection(1); break;
                    case 5:     restoreSpinner.setSelection(2); break;
                    case 10:    restoreSpinner.setSelection(3); break;
                    default:    restoreSpinner.setSelection(4);     // 不恢復
                }
                break;
            case 5:
                nameEdit.setText(device.channelConfig.relay5Name);
                switch (device.channelConfig.relay5RestoreTime) {
                    case 1:     restoreSpinner.setSelection(0); break;
                    case 3:     restoreSpinner.setSelection(1); break;
                    case 5:     restoreSpinner.setSelection(2); break;
                    case 10:    restoreSpinner.setSelection(3); break;
                    default:    restoreSpinner.setSelection(4);     // 不恢復
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes of -77 or lower are passed up and this screen closes. Any other code clears
        // waitingResult so the next onResume reconnects.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
        else
            waitingResult = false;
    }

    @Override
    public void onBackPressed() {
        String name = nameEdit.getText().toString();
        int restoreTime;
        // Reverses the loading mapping. For example, position 3 gives 10 seconds, and position 4
        // (no restore) gives 0.
        switch (restoreSpinner.getSelectedItemPosition()) {
            case 0:     restoreTime = 1; break;
            case 1:     restoreTime = 3; break;
            case 2:     restoreTime = 5; break;
            case 3:     restoreTime = 10; break;
            // A stored time outside 1, 3, 5 and 10 is shown as no restore and comes back as 0. A
            // stored 7, for instance, fails the comparison below and is rewritten as 0.
            default:    restoreTime = 0;
        }

        // 0 only when both the name and the restore time equal the stored ones. A null stored name
        // never equals the text, so it always counts as a change.
        int nameChanged;
        switch (deviceNo) {
            case 1:   nameChanged = ((name.equals(device.channelConfig.relay1Name)) && (restoreTime == device.channelConfig.relay1RestoreTime))?0:1; break;
            case 2:   nameChanged = ((name.equals(device.channelConfig.relay2Name)) && (restoreTime == device.channelConfig.relay2RestoreTime))?0:1; break;
            case 3:   nameChanged = ((name.equals(device.channelConfig.relay3Name)) && (restoreTime == device.channelConfig.relay3RestoreTime))?0:1; break;
            case 4:   nameChanged = ((name.equals(device.channelConfig.relay4Name)) && (restoreTime == device.channelConfig.relay4RestoreTime))?0:1; break;
            case 5:   nameChanged = ((name.equals(device.channelConfig.relay5Name)) && (restoreTime == device.channelConfig.relay5RestoreTime))?0:1; break;
            default:  nameChanged = 1;
        }
        if (nameChanged == 0) {
            // An unchanged relay returns no intent, so the caller gets no DEVICE extra.
            setResult(Activity.RESULT_CANCELED);
        }
        else {
            switch (deviceNo) {
                // The cast to byte keeps the value, since every restore time here is at most 10.
                case 1:   device.channelConfig.relay1Name = name; device.channelConfig.relay1RestoreTime = (byte)restoreTime; break;
                case 2:   device.channelConfig.relay2Name = name; device.channelConfig.relay2RestoreTime = (byte)restoreTime; break;
                case 3:   device.channelConfig.relay3Name = name; device.channelConfig.relay3RestoreTime = (byte)restoreTime; break;
                case 4:   device.channelConfig.relay4Name = name; device.channelConfig.relay4RestoreTime = (byte)restoreTime; break;
                case 5:   device.channelConfig.relay5Name = name; device.channelConfig.relay5RestoreTime = (byte)restoreTime; break;
            }
            // Only the chosen relay's fields are changed before the whole device record is
            // returned.
            Intent intent = new Intent();
            intent.putExtra("DEVICE", device);
            setResult(Activity.RESULT_OK, intent);
        }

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
        setContentView(R.layout.activity_user_homeguardbox_setting_relay);

        // 從其他 Activity 接收傳入的資料
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        deviceNo = getIntent().getIntExtra("DEVICE_NO", 0);
        // With no DEVICE extra, a new DeviceRecord built from 27 is used, so later channelConfig
        // and header reads have an object to read.
        if (device == null)
            device = new DeviceRecord((short) 27);

        nameEdit = (EditTextByteLength) findViewById(R.id.editName_user_homeguardbox_setting_relay);
        restoreSpinner = (Spinner) findViewById(R.id.spinRestoreTime_user_homeguardbox_setting_relay);
        ToggleButton onButton = (ToggleButton) findViewById(R.id.togglebtnTriggleOn_user_homeguardbox_setting_relay);
        ToggleButton offButton = (ToggleButton) findViewById(R.id.togglebtnTriggleOff_user_homeguardbox_setting_relay);
        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_homeguardbox_setting_relay);

        // The byte limit keeps a multi-byte name within 31 bytes.
        nameEdit.setMaxByteLength(31);
        // Cleared before the first onResume, so that call connects instead of finishing.
        waitingResult = false;
        dialog = new DialogHelper(ActivityUserHomeGuardBoxSettingRelay.this);
        dialog.setNegativeListener(dialogListener);
        receiver = new Receive_Foreground(ActivityUserHomeGuardBoxSettingRelay.this);

        // 下拉式選單/Spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityUserHomeGuardBoxSettingRelay.this,
                R.layout.simple_spinner_item_fix,
                new String[] {"1秒","3秒","5秒","10秒",getString(R.string.act_user_overheaddoor2_setting_reset_0)});
        // The order of the labels must match the position mapping in loadNameAndRestoreTime and
        // onBackPressed. The fifth label comes from a string resource.
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        restoreSpinner.setAdapter(adapter);

        // Runs after setAdapter, so the selection it sets lands in the five-entry list.
        loadNameAndRestoreTime();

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

            // Only packets with a zero second byte are considered. The third byte then picks the
            // layout to parse.
            if (recvData[1] != 0x00) return;

            if ((recvData[2] == 0x1C) || (recvData[2] == 0x42)) {
                NetMessage nmsg = new NetMessage(recvData);
                NetMessage.PlayerProfile block = new NetMessage.PlayerProfile();
                block.fromBytes(nmsg.buffer);
                // The header must match this device's sequence, macAddress and kind, or the packet
                // is dropped.
                if (block.header.sessionId != device.sequence ||
                    block.header.timestamp != device.macAddress ||
                    block.header.flags != device.kind) return;
                short flag = block.header.port;
            }
            else if ((recvData[2] == (byte)0xB3) || (recvData[2] == (byte)0xBA)) {
                NetMessage nmsg = new NetMessage(recvData);
                NetMessage.StatusBlock block = new NetMessage.StatusBlock();
                block.fromBytes(nmsg.buffer);
                // These packet types pass only when the header matches this device's sequence,
                // macAddress and kind.
                if (block.header.sessionId != device.sequence ||
                    block.header.timestamp != device.macAddress ||
                    block.header.flags != device.kind) return;
            }
            else if (recvData[2] == (byte)0x76) {
                NetMessage nmsg = new NetMessage(recvData);
                NetMessage.FlagBlock block = new NetMessage.FlagBlock();
                block.fromBytes(nmsg.buffer);
                if (block.flag != 0) return;
                // Only flag 0 for this device's sequence and macAddress shows the disconnect alert.
                // Dismissing it runs dialogListener and finishes with -77.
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
                // Only handled on kind 2. The record needs minor 1 and an id equal to the session
                // timestamp before the disconnect alert is shown.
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

        // A second resume with no child result in between closes this screen with -77.
        if (waitingResult) {
            setResult(-77);
            finish();
        }
        else {
            waitingResult = true;
            receiver.register();
            // For kind 0, only the foreground receiver is registered and no connection is opened.
            if (kind != 0) {
                long sequence[] = new long[1];
                sequence[0] = device.macAddress;
                // The only entry of the sequence array is the device macAddress. The connection is
                // made only for a nonzero kind, paired with the disconnect in onPause.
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
        // Undoes onResume: the progress dialog is dismissed, the connection is closed for a
        // nonzero kind, the receiver is unregistered and any open alert is closed.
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
            // Back goes through onBackPressed, so saving works the same as with the system back
            // key. Home closes with -77 and discards edits.
            int id = v.getId();
            switch (id) {
                case R.id.imgBack_user_homeguardbox_setting_relay:
                    onBackPressed();
                    break;
                case R.id.imgHome_user_homeguardbox_setting_relay:
                    setResult(-77);
                    finish();
                    break;
            }
        }
    };

    // -----------------------------------------------------------------------------------
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Closes with -77, the same code used by the home button and by a repeated onResume.
            setResult(-77);
            finish();
        }
    };
}
