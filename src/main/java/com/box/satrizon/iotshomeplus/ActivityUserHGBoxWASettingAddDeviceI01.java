/*
 * Takes a 12-character serial, either typed or returned by a QR scan, and checks it with
 * buildAccountId. It rejects the serial if the parent device already lists it, then passes the
 * resulting id on to the next add-device screen. Inputs arrive as Intent extras in onCreate and
 * are forwarded unchanged to child screens, which report back through onActivityResult. While the
 * screen is resumed and kind is nonzero, it holds a NetClient connection whose listener watches
 * for messages about this device and can raise a disconnect alert; onPause drops the connection
 * and the receiver. A result code of -77 or lower is passed back up and closes the screen.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/**
 * Holds the add-device entry state; every field is set in onCreate or by the listeners and read by
 * the click and network handlers below.
 */
public class ActivityUserHGBoxWASettingAddDeviceI01 extends Activity {

    /**
     * Serial input box, filled by the user or by a QR scan result and read, trimmed, by both
     * confirm buttons.
     */
    EditText deviceIdInput;
    /**
     * Session passed in under "NODE"; it is given to NetClient.connect and forwarded to every
     * child screen, and case 126 reads its timestamp.
     */
    SessionData node;
    /**
     * Connection kind from "KIND", 0 by default; 0 means no connect or disconnect happens, and
     * incoming messages are dropped unless their kind equals this value.
     */
    private int kind;
    /**
     * Parent device the accessory is added to; never null after onCreate, since a missing extra is
     * replaced by a fresh record.
     */
    private DeviceRecord device;
    /**
     * Camera records from the DEV_CAM_0..3 extras with the gaps removed; stays null when none were
     * passed.
     */
    private DeviceRecord[] camDevices;
    /**
     * Accessory type from "ACC_TYPE", 3 if absent; it selects which prefix buildAccountId accepts
     * and, in force add, whether a camera (2) or sensor message is built.
     */
    private byte accType;
    private DialogManager progressDialog;
    private Receive_Foreground receiver;
    /**
     * True from onResume until a child result arrives; onResume uses it to detect a return without
     * a result.
     */
    private boolean resultPending;

    /**
     * Last seen orientation, -1 until the first configuration change.
     */
    private int orientation = -1;

    /**
     * Any code of -77 or lower is copied into this screen's own result and the screen finishes, so
     * such a code unwinds the whole chain of screens. Other codes clear resultPending first, so
     * the following onResume does not treat the return as an interruption.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode <= -77) {
            setResult(resultCode);
        } else {
            resultPending = false;
            String str;
            switch (requestCode) {
                case 61:
                    // A scan result (request 61) only fills the input and keeps this screen open;
                    // a blank or missing string leaves the current text.
                    if (resultCode == RESULT_OK && data != null) { // QR scan
                        str = data.getStringExtra("QR_RESULT_STRING");
                        if (str != null && !str.equals("")) {
                            deviceIdInput.setText(str);
                        }
                    }
                    return;
                // An add result (request 62) that succeeded is handed up with a copy of the
                // child's data; anything else becomes RESULT_CANCELED. The screen then finishes in
                // both cases.
                case 62: // add device
                    if (resultCode == RESULT_OK && data != null) {
                        setResult(RESULT_OK, new Intent(data));
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    break;
                // Unknown request codes are ignored and the screen stays open.
                default:
                    return;
            }
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        // Only records the orientation; no layout is rebuilt here.
        if (orientation != config.orientation) {
            orientation = config.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hgboxwa_setting_adddevice_i01);

        // Absent extras give null, which is tolerated for NODE here and replaced for DEVICE below.
        node = (SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        accType = getIntent().getByteExtra("ACC_TYPE", (byte) 3);
        // Reads up to four camera extras and counts the non-null ones, then copies them in order
        // into an array of exactly that size. Example: with only DEV_CAM_0 and DEV_CAM_2 present,
        // cnt is 2 and camDevices holds those two at indices 0 and 1.
        DeviceRecord[] cams = new DeviceRecord[4];
        int i, cnt = 0;
        String str;
        for (i = 0; i < 4; i++) {
            str = "DEV_CAM_" + Integer.toString(i);
            cams[i] = (DeviceRecord) getIntent().getSerializableExtra(str);
            if (cams[i] != null) {
                cnt++;
            }
        }
        if (cnt > 0) {
            camDevices = new DeviceRecord[cnt];
            int j = 0;
            for (i = 0; i < 4; i++) {
                if (cams[i] != null) {
                    camDevices[j] = cams[i];
                    j++;
                }
            }
        }

        // Guarantees a non-null device for the duplicate check, onResume and the message filters.
        if (device == null) {
            device = new DeviceRecord((short) 0x136);
        }

        deviceIdInput = (EditText) findViewById(R.id.editDeviceID_user_hgboxwa_setting_adddevice_i01);

        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_hgboxwa_setting_adddevice_i01);
        ImageView sureButton = (ImageView) findViewById(R.id.imgSure_user_hgboxwa_setting_adddevice_i01);
        ImageButton imgBtn = (ImageButton) findViewById(R.id.btnQR_user_hgboxwa_setting_adddevice_i01);

        progressDialog = new DialogManager(this);
        receiver = new Receive_Foreground(this);

        // Cleared so that the first onResume after creation is not mistaken for a return without a
        // result.
        resultPending = false;

        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);

        sureButton.setClickable(true);
        sureButton.setOnClickListener(clickListener);

        imgBtn.setOnClickListener(clickListener);

        // The force-add button is made visible and wired only when the application flag is set.
        if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
            Button btn = (Button) findViewById(R.id.btnForceAdd_user_hgboxwa_setting_adddevice_i01);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes what onResume set up: the connection is closed only when kind is nonzero,
        // matching the condition under which it was opened, and the receiver registered in
        // onResume is unregistered, so the two methods must stay paired.
        progressDialog.dismissProgress();
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
        receiver.unregister();
        progressDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resultPending is still true only when the screen comes back without onActivityResult
        // having run since the last resume, for example after the user switches apps and returns;
        // the screen then reports -77 and closes. Trace: onCreate sets false and the first
        // onResume sets true; a child returns, onActivityResult sets false, and the next onResume
        // passes and sets true again.
        if (resultPending) {
            setResult(-77);
            finish();
            return;
        }
        resultPending = true;
        receiver.register();

        // Opens the connection for this one device, identified by its macAddress in a one-element
        // array; replies go to recvListener.
        if (kind != 0) {
            long[] l = new long[1];
            l[0] = device.macAddress;
            NetClient.getInstance().connect(getApplicationContext(), node, kind, l, recvListener, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // ------------------------------------------------------

    private String buildAccountId(String str) {
        // Returns a ten-character id, or "" when the input is rejected. Only a 12-character string
        // is examined. Its first five characters become h. Of the last seven, character 0 is the
        // prefix, characters 1 and 5 form the suffix, and character 3 is tested against two
        // twelve-character sets chosen by that suffix.
        if (str != null && str.length() == 12) {
            String rc = "";
            String h = str.substring(0, 5);
            str = str.substring(5, 12);
            String type, prefix = str.substring(0, 1);
            String suffix = str.substring(1, 2);
            suffix += str.substring(5, 6);
            String char5 = str.substring(3, 4);
            boolean match1 = false, match2 = false;
            // A suffix outside this chain leaves both matches false, so the input is rejected.
            if (suffix.equals("83")) {
                match1 = char5.equals("1") || char5.equals("2") || char5.equals("3") || char5.equals("4")
                        || char5.equals("5") || char5.equals("6") || char5.equals("7") || char5.equals("8")
                        || char5.equals("9") || char5.equals("A") || char5.equals("B") || char5.equals("C");
                match2 = char5.equals("C") || char5.equals("D") || char5.equals("E") || char5.equals("F")
                        || char5.equals("G") || char5.equals("H") || char5.equals("I") || char5.equals("J")
                        || char5.equals("K") || char5.equals("L") || char5.equals("M") || char5.equals("N");
            } else if (suffix.equals("75")) {
                match1 = char5.equals("D") || char5.equals("E") || char5.equals("F") || char5.equals("G")
                        || char5.equals("H") || char5.equals("I") || char5.equals("J") || char5.equals("K")
                        || char5.equals("L") || char5.equals("M") || char5.equals("N") || char5.equals("O");
                match2 = char5.equals("O") || char5.equals("P") || char5.equals("Q") || char5.equals("R")
                        || char5.equals("S") || char5.equals("T") || char5.equals("U") || char5.equals("V")
                        || char5.equals("W") || char5.equals("X") || char5.equals("Y") || char5.equals("Z");
            } else if (suffix.equals("89")) {
                match1 = char5.equals("P") || char5.equals("Q") || char5.equals("R") || char5.equals("S")
                        || char5.equals("T") || char5.equals("U") || char5.equals("V") || char5.equals("W")
                        || char5.equals("X") || char5.equals("Y") || char5.equals("Z") || char5.equals("a");
                match2 = char5.equals("a") || char5.equals("b") || char5.equals("c") || char5.equals("d")
                        || char5.equals("e") || char5.equals("f") || char5.equals("g") || char5.equals("h")
                        || char5.equals("i") || char5.equals("j") || char5.equals("k") || char5.equals("l");
            } else if (suffix.equals("77")) {
                match1 = char5.equals("b") || char5.equals("c") || char5.equals("d") || char5.equals("e")
                        || char5.equals("f") || char5.equals("g") || char5.equals("h") || char5.equals("i")
                        || char5.equals("j") || char5.equals("k") || char5.equals("l") || char5.equals("m");
                match2 = char5.equals("m") || char5.equals("n") || char5.equals("o") || char5.equals("p")
                        || char5.equals("q") || char5.equals("r") || char5.equals("s") || char5.equals("t")
                        || char5.equals("u") || char5.equals("v") || char5.equals("w") || char5.equals("x");
            } else if (suffix.equals("69")) {
                match1 = char5.equals("n") || char5.equals("o") || char5.equals("p") || char5.equals("q")
                        || char5.equals("r") || char5.equals("s") || char5.equals("t") || char5.equals("u")
                        || char5.equals("v") || char5.equals("w") || char5.equals("x") || char5.equals("y");
                match2 = char5.equals("y") || char5.equals("z") || char5.equals("1") || char5.equals("2")
                        || char5.equals("3") || char5.equals("4") || char5.equals("5") || char5.equals("6")
                        || char5.equals("7") || char5.equals("8") || char5.equals("9") || char5.equals("A");
            } else if (suffix.equals("87")) {
                match1 = char5.equals("z") || char5.equals("1") || char5.equals("2") || char5.equals("3")
                        || char5.equals("4") || char5.equals("5") || char5.equals("6") || char5.equals("7")
                        || char5.equals("8") || char5.equals("9") || char5.equals("A") || char5.equals("B");
                match2 = char5.equals("B") || char5.equals("C") || char5.equals("D") || char5.equals("E")
                        || char5.equals("F") || char5.equals("G") || char5.equals("H") || char5.equals("I")
                        || char5.equals("J") || char5.equals("K") || char5.equals("L") || char5.equals("M");
            }
            // match1 is reused here: it is cleared after the character-set test and from then on
            // means that the prefix fits accType.
            if (match1 || match2) {
                match1 = false;
                switch (accType) {
                    case 3:
                        type = "3";
                        break;
                    case 4:
                        type = "4";
                        break;
                    case 5:
                        type = "5";
                        break;
                    case 6:
                        type = "6";
                        break;
                    case 7:
                        type = "7";
                        break;
                    case 8:
                        type = "8";
                        break;
                    case 9:
                        type = "9";
                        break;
                    case 11:
                        type = "B";
                        break;
                    case 12:
                        type = "C";
                        // For type 12, a prefix of "8" is accepted as well as "C" or "c"; any
                        // other prefix falls through to the comparison below.
                        match1 = prefix.equals("8");
                        break;
                    case 13:
                        type = "D";
                        break;
                    case 14:
                        type = "E";
                        break;
                    case 15:
                        type = "F";
                        break;
                    // Unlisted accType values, including 2 and 10, give an empty type that a
                    // one-character prefix never equals, so the input is rejected.
                    default:
                        type = "";
                }
                if (!match1) {
                    // letter types are matched case-insensitively
                    match1 = prefix.toUpperCase(Locale.US).equals(type);
                }
            }
            // Example with accType 3: "ABCDE38x5y3z" gives h "ABCDE" and rest "38x5y3z", so prefix
            // is "3", suffix is "83" and char5 is "5". "5" is in the first set for "83" and the
            // prefix equals type "3", so the result is "00000ABCDE".
            if (match1) {
                rc = "00000" + h;
            }
            return rc;
        }
        // Null input or a length other than 12 also returns "".
        return "";
    }

    /**
     * Receives messages from the connection opened in onResume. Only types 118 and 126 lead to any
     * action: each shows a disconnect alert whose button closes the screen through dialogListener.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {

        @Override
        public void onLargeDataRecv(String info, int major, byte[] baData) {
        }

        @Override
        public void onRecv(byte[] message, SessionData node, int kind, int chn) {
            // Drops messages from a connection of another kind, and, for kinds 1 and 3, those that
            // carry no session.
            if (kind != ActivityUserHGBoxWASettingAddDeviceI01.this.kind) {
                return;
            }
            if (kind == 1 && node == null) {
                return;
            }
            if (kind == 3 && node == null) {
                return;
            }
            // Byte 1 must be 0 and byte 2 selects the message type, so the message is read as at
            // least three bytes long.
            if (message[1] == 0) {
                switch (message[2]) {
                    case 28:
                    case 66: {
                        NetMessage msg = new NetMessage(message);
                        NetMessage.PlayerProfile pp = new NetMessage.PlayerProfile();
                        pp.fromBytes(msg.buffer);
                        if (pp.header.sessionId != device.sequence
                                || pp.header.timestamp != device.macAddress
                                || pp.header.flags == device.kind) {
                            return;
                        }
                    }
                    break;

                    case -77:
                    case -70: {
                        NetMessage msg = new NetMessage(message);
                        NetMessage.StatusBlock sb = new NetMessage.StatusBlock();
                        sb.fromBytes(msg.buffer);
                        if (sb.header.sessionId != device.sequence
                                || sb.header.timestamp != device.macAddress
                                || sb.header.flags != device.kind) {
                            return;
                        }
                    }
                    break;

                    // Acts only when the flag is 0 and the header's session and timestamp match
                    // this device's sequence and macAddress.
                    case 118: {
                        NetMessage msg = new NetMessage(message);
                        NetMessage.FlagBlock fb = new NetMessage.FlagBlock();
                        fb.fromBytes(msg.buffer);
                        if (fb.flag != 0
                                || device.sequence != fb.header.sessionId
                                || device.macAddress != fb.header.timestamp) {
                            return;
                        }
                        // The progress dialog is dismissed before the alert is shown. With no
                        // positive listener and dialogListener as the negative one, closing the
                        // alert ends the screen with -77.
                        progressDialog.dismissProgress();
                        progressDialog.setNegativeListener(dialogListener);
                        progressDialog.setPositiveListener(null);
                        progressDialog.showAlert(true, getString(R.string.dialog_title_message),
                                getString(R.string.dialog_content_disconnect) + "(4)");
                    }
                    break;

                    case 126: {
                        // Handled only on kind 2 connections; the record must have minor 1 and an
                        // id equal to the session's timestamp.
                        if (kind != 2) {
                            return;
                        }
                        NetMessage msg = new NetMessage(message);
                        NetMessage.LargeRecord lc = new NetMessage.LargeRecord();
                        lc.fromBytes(msg.buffer);
                        if (lc.minor != 1
                                || lc.id != ActivityUserHGBoxWASettingAddDeviceI01.this.node.timestamp) {
                            return;
                        }
                        progressDialog.dismissProgress();
                        progressDialog.setNegativeListener(dialogListener);
                        progressDialog.setPositiveListener(null);
                        progressDialog.showAlert(true, getString(R.string.dialog_title_message),
                               getString(R.string.dialog_content_disconnect) + "(" + Integer.toString(4) + ")");
                    }
                    break;

                    default:
                        return;
                }
            }
        }
    };

    /**
     * Dispatches the back, home, confirm, force-add and QR buttons by view id; every branch
     * returns rather than falling through.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            String devSN = "", accID;
            switch (v.getId()) {
                case R.id.imgBack_user_hgboxwa_setting_adddevice_i01:
                    onBackPressed();
                    return;
                case R.id.imgHome_user_hgboxwa_setting_adddevice_i01:
                    setResult(-77);
                    finish();
                    return;
                case R.id.imgSure_user_hgboxwa_setting_adddevice_i01:
                    // Confirm path: an empty input and an input that buildAccountId rejects both
                    // show the same invalid-serial toast and stop.
                    devSN = deviceIdInput.getText().toString().trim();
                    if (devSN.equals("")) {
                        String txt = getString(R.string.act_user_hgboxwa_adddevice_ev_needvalidserial);
                        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    devSN = buildAccountId(devSN);
                    if (devSN.equals("")) {
                        String txt = getString(R.string.act_user_hgboxwa_adddevice_ev_needvalidserial);
                        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // check duplication
                    boolean dup = false;
                    boolean hasDevices;
                    // Devices with these four codes keep their accessory list in doorInfo; all
                    // others use wirelessBoxInfo. A missing block or list leaves nothing to compare, and
                    // null entries are skipped.
                    switch (device.deviceTypeCode) {
                        case 0x15E:
                        case 0x14F:
                        case 0x150:
                        case 0x151:
                            break;
                        default:
                            hasDevices = true;
                            if (device.wirelessBoxInfo == null) {
                                hasDevices = false;
                            } else {
                                if (device.wirelessBoxInfo.accessories == null) {
                                    hasDevices = false;
                                }
                            }
                            if (hasDevices) {
                                for (NetMessage.AccessoryInfo info : device.wirelessBoxInfo.accessories) {
                                    if (info == null) {
                                        continue;
                                    }
                                    // Compares the stored account bytes, converted to text, with
                                    // the ten-character id from buildAccountId; the first match
                                    // ends the loop.
                                    if (NetworkUtils.bytesToString(info.accountBytes).equals(devSN)) {
                                        dup = true;
                                        break;
                                    }
                                }
                            }
                    }
                    // Runs only for the four doorInfo codes, which skipped the wirelessBoxInfo loop
                    // above.
                    if (!dup && (device.deviceTypeCode == 0x15E
                            || device.deviceTypeCode == 0x14F
                            || device.deviceTypeCode == 0x150
                            || device.deviceTypeCode == 0x151)) {
                        hasDevices = true;
                        if (device.doorInfo == null) {
                            hasDevices = false;
                        } else {
                            if (device.doorInfo.accessories == null) {
                                hasDevices = false;
                            }
                        }
                        if (hasDevices) {
                            for (NetMessage.AccessoryInfo info : device.doorInfo.accessories) {
                                if (info == null) {
                                    continue;
                                }
                                if (NetworkUtils.bytesToString(info.accountBytes).equals(devSN)) {
                                    dup = true;
                                    break;
                                }
                            }
                        }
                    }
                    // A match in either list stops here with a toast, before any child screen is
                    // started.
                    if (dup) {
                        String txt = getString(R.string.act_user_hgboxwa_adddevice_ev_duplicatedev);
                        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Forwards the validated id together with the inputs received in onCreate;
                    // request 62 means the child's result also closes this screen.
                    intent = new Intent(ActivityUserHGBoxWASettingAddDeviceI01.this, ActivityUserHGBoxWASettingAddDeviceI02.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("ACC_ID", devSN);        // SN edit box
                    intent.putExtra("ACC_TYPE", accType);
                    // Cameras are renumbered from DEV_CAM_0 without gaps, so the child reads them
                    // the same way onCreate did.
                    if (camDevices != null && camDevices.length > 0) {
                        int camIndex = 0;
                        for (DeviceRecord dr : camDevices) {
                            if (dr == null) {
                                continue;
                            }
                            intent.putExtra("DEV_CAM_" + Integer.toString(camIndex), dr);
                            camIndex++;
                        }
                    }
                    startActivityForResult(intent, 62);
                    return;
                case R.id.btnForceAdd_user_hgboxwa_setting_adddevice_i01:
                    // Force add skips the duplicate check and goes straight to the relay or sensor
                    // screen.
                    devSN = deviceIdInput.getText().toString().trim();
                    if (devSN.equals("")) {
                        String txt = getString(R.string.act_user_hgboxwa_adddevice_ev_needvalidserial);
                        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    accID = devSN;
                    accID = buildAccountId(accID);
                    // accType 2 builds an AddCamAccount for the relay screen; any other type
                    // builds an AccessoryInfo for the sensor screen. In both cases the header is
                    // first passed to device.storeStamp.
                    if (accType == 2) {
                        NetMessage.AddCamAccount ac = new NetMessage.AddCamAccount();
                        device.storeStamp(ac.header);
                        ac.accType = accType;
                        // Arrays.copyOf makes the account exactly 11 bytes, padding with zero
                        // bytes or truncating; a ten-character id gets one trailing zero byte.
                        ac.accountBytes = Arrays.copyOf(accID.getBytes(), 11);
                        intent = new Intent(ActivityUserHGBoxWASettingAddDeviceI01.this, ActivityUserHGBoxWASettingRelay.class);
                        intent.putExtra("ADD_ACC", ac);
                    } else {
                        NetMessage.AccessoryInfo ai = new NetMessage.AccessoryInfo();
                        device.storeStamp(ai.header);
                        ai.accType = accType;
                        ai.accountBytes = Arrays.copyOf(accID.getBytes(), 11);
                        intent = new Intent(ActivityUserHGBoxWASettingAddDeviceI01.this, ActivityUserHGBoxWASettingSensor.class);
                        intent.putExtra("ADD_ACC", ai);
                    }
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    // On this path DEVICE_NO is always -1, and the message travels as the ADD_ACC
                    // extra.
                    intent.putExtra("DEVICE_NO", -1);
                    if (camDevices != null && camDevices.length > 0) {
                        int camIndex = 0;
                        for (DeviceRecord dr : camDevices) {
                            if (dr == null) {
                                continue;
                            }
                            intent.putExtra("DEV_CAM_" + Integer.toString(camIndex), dr);
                            camIndex++;
                        }
                    }
                    startActivityForResult(intent, 62);
                    return;
                case R.id.btnQR_user_hgboxwa_setting_adddevice_i01:
                    // Request 61 sends the scanned text back to onActivityResult, which only fills
                    // the input.
                    intent = new Intent(ActivityUserHGBoxWASettingAddDeviceI01.this, ActivityQRScan.class);
                    intent.putExtra("USE_TYPE", 1);
                    intent.putExtra("ACC_TYPE", accType);
                    startActivityForResult(intent, 61);
                    return;

            }
        }
    };

    /**
     * Closing the disconnect alert reports -77, the same code that onActivityResult passes upward,
     * and ends the screen.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
}
