/*
 * Edits one action entry of an IoT program slot. The user picks a target device, a channel or
 * motion on it, an on/off action and a delay, and the edited header goes back to the calling
 * screen. onCreate reads the slot, its index and the delay limit from the intent and builds fixed
 * adapters. updateAdapters then fills the device list for the header's port, and updateDisplay
 * copies the stored values into the widgets. Choosing the target opens a picker (request 61) whose
 * result rebinds the slot's device and refreshes both lists; confirming validates the delay,
 * encodes spinner positions into the header's kind, device and value fields per port, and finishes
 * with RESULT_OK. A resumedOnce flag, cleared only in onCreate and onActivityResult, makes any
 * other return to the foreground finish with -77, and a child result at or below -77 is passed
 * upward the same way.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.CameraSlotStore;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;

public class ActivityUserIotProgramSettingAction extends Activity {
    /**
     * Session passed in as NODE. It is only checked for null, to decide whether onResume and
     * onPause connect and register the receiver, and it is forwarded unchanged to the device
     * picker.
     */
    GuardedConnection.SessionData node;
    /**
     * Whole program list, passed through unchanged to the device picker.
     */
    private CameraSlotStore progList;
    /**
     * The slot being edited. Its info.groupsA and mainStreams arrays are both indexed by
     * progIndex, and the updateAdapters call in onCreate reads it, so the PROG_UNIT_ONE extra must
     * be present.
     */
    private CameraSlotStore.SlotItem progUnit;
    /**
     * Index of the header and device inside the slot, default 0. It is echoed back as PROG_INDEX
     * on confirm.
     */
    private int progIndex;
    /**
     * Largest delay the confirm button accepts, read from DELAY_TIME_LIMIT with default 255, the
     * most an unsigned byte holds.
     */
    private int delayLimit;
    ImageView conditionIcon;
    TextView conditionName;
    /**
     * Lists the channels or motions of the target. Its position is encoded into the header's
     * device field on confirm.
     */
    Spinner deviceSpinner;
    EditText timeInput;
    /**
     * Action list. It holds either the close/open pair or the single open entry, as chosen by
     * itemSelectedListener.
     */
    Spinner actionSpinner;

    /**
     * Set by the first onResume and cleared in onCreate and onActivityResult. A second onResume
     * while it is set ends the screen.
     */
    private boolean resumedOnce;

    /**
     * Fixed spinner contents made in onCreate. updateAdapters replaces adapterSwitch1,
     * adapterOption5, adapterOption4 and adapterSwitch5 with lists holding the device's own relay
     * names.
     */
    ArrayAdapter<String> adapterUnknown;
    ArrayAdapter<String> adapterSwitch1;
    ArrayAdapter<String> adapterOption5;
    ArrayAdapter<String> adapterOption4;
    ArrayAdapter<String> adapterStopUpDown;
    ArrayAdapter<String> adapterSwitch5;
    ArrayAdapter<String> adapterCloseOpen;
    ArrayAdapter<String> adapterOpen;
    ArrayAdapter<String> adapterReleaseTrigger;

    private Receive_Foreground receiver;
    private DeviceIconLoader iconLoader;

    private DialogManager messageDialog;
    /**
     * Holds -1 until onConfigurationChanged records the first orientation.
     */
    private int lastOrientation = -1;

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] recvPack, GuardedConnection.SessionData sendSession, int sessionIndex, int recvSize) {
        }

        @Override
        public void onLargeDataRecv(String ID, int recvSize, byte[] datas) {
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener(){
        @Override
        public void onConnectComplete(GuardedConnection.SessionData recvSession, int sessionIndex) {
        }

        @Override
        public void onConnectFail(int errorID, GuardedConnection.SessionData sendBackSession, int Socket) {
        }

        @Override
        public void onLargeDataFail(String ID, int Socket) {

        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            switch (arg0.getId()) {
                case R.id.imgBack_user_iotprogram_setting_action:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_iotprogram_setting_action:
                    // nCode result: 0 is valid, -1 means the delay is not an integer, -2 means it
                    // is outside 0..delayLimit, and -3 means no target is chosen. The target check
                    // runs first, so a missing target is reported even when the delay text is also
                    // bad.
                    int nCode = 0;
                    int timeVal = 0;

                    //防呆
                    if (progUnit.info != null &&
                            progUnit.info.groupsA[progIndex] != null &&
                            progUnit.info.groupsA[progIndex].node.port != 0) {
                        try {
                            // Blank text or non-digits throw here, so both "" and "5s" give -1.
                            timeVal = Integer.parseInt(timeInput.getText().toString());
                        } catch (NumberFormatException e) {
                            nCode = -1;
                        }
                        if (nCode == 0) {
                            // With delayLimit 255, "300" gives -2, while "0" and "255" both pass.
                            if (timeVal < 0 || timeVal > delayLimit) {
                                nCode = -2;
                            }
                        }
                    } else {
                        nCode = -3;
                    }

                    if (nCode == 0) { //成功
                        // The action position is stored as value: 0 for "關閉" and 1 for "開啟" in the
                        // two-item list. Some types overwrite it with 1 below.
                        progUnit.info.groupsA[progIndex].value = (short) actionSpinner.getSelectedItemPosition();
                        // Only the low 8 bits are kept. updateDisplay reads the field back with &
                        // 0xFF, so 200 round-trips as 200 rather than as the signed byte -56.
                        progUnit.info.groupsA[progIndex].delay = (byte)(timeVal&0xFF);

                        // Every listed port sets kind 2. Ports outside this list keep the kind and
                        // device already in the header and only get the new value and delay.
                        switch (progUnit.info.groupsA[progIndex].node.port) {
                            case 15:
                                // For these five-switch types, the position is stored directly as
                                // device 0..4.
                                int deviceItem = deviceSpinner.getSelectedItemPosition();
                                progUnit.info.groupsA[progIndex].kind = 2;
                                progUnit.info.groupsA[progIndex].device = (byte)deviceItem;
                                break;
                            case 301:
                            case 303:
                            case 304:
                                // These types show a single switch, so device is always 0.
                                progUnit.info.groupsA[progIndex].kind = 2;
                                progUnit.info.groupsA[progIndex].device = 0;
                                break;
                            case 302:
                                // Positions 0 and 1 are the two named relays and keep the value
                                // chosen in the action spinner.
                                deviceItem = deviceSpinner.getSelectedItemPosition();
                                progUnit.info.groupsA[progIndex].kind = 2;
                                progUnit.info.groupsA[progIndex].device = (byte)deviceItem;
                                // Positions 2..4 (stop, up, down) map one to one onto options
                                // 2..4. Their action list holds only "開啟", so value is forced to 1
                                // whatever the action spinner held.
                                if (deviceItem >= 2) {
                                    progUnit.info.groupsA[progIndex].value = 1;
                                }
                                break;
                            case 305:
                                deviceItem = deviceSpinner.getSelectedItemPosition();
                                progUnit.info.groupsA[progIndex].kind = 2;
                                // Positions 0..2 of the stop/up/down list are stored as options
                                // 2..4, so stop, up and down use the same device values as types
                                // 302 and 308. updateDisplay subtracts 2 to get the position back.
                                progUnit.info.groupsA[progIndex].device = (byte)(deviceItem+2);
                                progUnit.info.groupsA[progIndex].value = 1;
                                break;
                            case 306:
                                // Five relays named from channelConfig, stored as device 0..4 in
                                // the same way as port 15.
                                deviceItem = deviceSpinner.getSelectedItemPosition();
                                progUnit.info.groupsA[progIndex].kind = 2;
                                progUnit.info.groupsA[progIndex].device = (byte)deviceItem;
                                break;
                            case 307:
                                // Same direct five-relay encoding as ports 15 and 306.
                                deviceItem = deviceSpinner.getSelectedItemPosition();
                                progUnit.info.groupsA[progIndex].kind = 2;
                                progUnit.info.groupsA[progIndex].device = (byte)deviceItem;
                                break;
                            case 308:
                                deviceItem = deviceSpinner.getSelectedItemPosition();
                                // Position 0 is the single named relay, and its value stays as
                                // chosen in the action spinner.
                                if (deviceItem == 0) {
                                    progUnit.info.groupsA[progIndex].kind = 2;
                                    progUnit.info.groupsA[progIndex].device = 0;
                                } else {
                                    progUnit.info.groupsA[progIndex].kind = 2;
                                    // Position 0 keeps device 0. Positions 1..3 (stop, up, down)
                                    // become options 2..4, so "上" at position 2 is stored as
                                    // device 3. updateDisplay reverses this with device-1, but
                                    // only when the device is non-zero.
                                    progUnit.info.groupsA[progIndex].device = (byte)(deviceItem+1);
                                    progUnit.info.groupsA[progIndex].value = 1;
                                }
                                break;
                        }

                        // The edited header, the referenced device record and the index are
                        // returned together as extras of the RESULT_OK intent.
                        Intent intent = new Intent();
                        intent.putExtra("PROG_ACTION", progUnit.info.groupsA[progIndex]);
                        intent.putExtra("PROG_REF_DEV", progUnit.mainStreams[progIndex]);
                        intent.putExtra("PROG_INDEX", progIndex);
                        ActivityUserIotProgramSettingAction.this.setResult(RESULT_OK, intent);
                        ActivityUserIotProgramSettingAction.this.finish();
                    } else {
                        // Any other nCode would leave the message empty. Only -1, -2 and -3 are
                        // produced above.
                        String message = "";
                        switch (nCode) {
                            case -1: message = "數字格式不正確"; break;
                            case -2: message = "數字範圍請0-" + Integer.toString(delayLimit)+"之間"; break;
                            case -3: message = "請先選定目標"; break;
                        }
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }

                    break;
                case R.id.llayoutCondition_user_iotprogram_setting_action:
                    // Request code 61 is the one onActivityResult matches when it reads back the
                    // picked device.
                    Intent sndIntent = new Intent(ActivityUserIotProgramSettingAction.this, ActivityUserIotProgramSettingSelectDevice.class);
                    sndIntent.putExtra("NODE", node);
                    sndIntent.putExtra("PROG_LIST", progList);
                    startActivityForResult(sndIntent, 61);
                    break;
            }
        }
    };

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                   int arg2, long arg3) {
            // Without a target, the action spinner keeps whatever adapter it already has, which
            // starts as "未知".
            if ((progUnit.info != null && progUnit.info.groupsA[progIndex] != null && progUnit.info.groupsA[progIndex].node.port != 0)) {
                // Each device choice resets the action selection to position 0 before the action
                // list is picked.
                actionSpinner.setSelection(0);
                // arg2 is the device position. Port 305 always uses the single "開啟" list. Ports
                // 302 and 308 switch to it for the stop, up and down positions, which matches the
                // value being forced to 1 for those positions on confirm.
                switch (progUnit.info.groupsA[progIndex].node.port) {
                    case 15:
                    case 301:
                    case 303:
                    case 304:
                    case 306:
                    case 307:
                        actionSpinner.setAdapter(adapterCloseOpen);
                        break;
                    case 302:
                        if (arg2 >= 2) {
                            actionSpinner.setAdapter(adapterOpen);
                        } else {
                            actionSpinner.setAdapter(adapterCloseOpen);
                        }
                        break;
                    case 305:
                        actionSpinner.setAdapter(adapterOpen);
                        break;
                    case 308:
                        if (arg2 >= 1) {
                            actionSpinner.setAdapter(adapterOpen);
                        } else {
                            actionSpinner.setAdapter(adapterCloseOpen);
                        }
                        break;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Copies the slot's stored state into the widgets. It only sets selections, so updateAdapters
     * must run first to give the spinners lists long enough for those positions.
     */
    private void updateDisplay() {
        // With no info at all, the unselected icon and label are shown, and the delay and spinners
        // are left untouched.
        if (progUnit.info == null) {
            conditionIcon.setImageResource(R.drawable.img_select_icon00);
            conditionName.setText("未選定裝置");
            return;
        } else {
            // The icon and label come from the device record. With no record, both fall back to
            // the unselected look.
            if (progUnit.mainStreams[progIndex] != null) {
                iconLoader.loadIcon(this,conditionIcon,progUnit.mainStreams[progIndex]);
            } else {
                conditionIcon.setImageResource(R.drawable.img_select_icon00);
            }
            if (progUnit.mainStreams[progIndex] != null) {
                String title = progUnit.mainStreams[progIndex] != null ? progUnit.mainStreams[progIndex].name : "";
                // An unnamed device is labelled with the type name derived from the header's port.
                if (title.equals("")){
                    title = DeviceLabels.getDeviceTypeName(getApplicationContext(), progUnit.info.groupsA[progIndex].node.port);
                }
                conditionName.setText(title);
            } else {
                conditionName.setText("未選定裝置");
            }

            if (progUnit.info.groupsA[progIndex] != null &&
                    progUnit.info.groupsA[progIndex].node.port != 0) {
                // Masking recovers 0..255 from the signed byte written on confirm.
                int timeVal = (progUnit.info.groupsA[progIndex].delay & 0xFF);
                timeInput.setText(Integer.toString(timeVal));

                // A value above zero selects position 1, "開啟", in the close/open list.
                boolean bIsNormal = (progUnit.info.groupsA[progIndex].value > 0 ? true : false);
                switch (progUnit.info.groupsA[progIndex].node.port) {
                    case 15:
                        // Ports 15, 306 and 307 use device directly as the list position.
                        deviceSpinner.setSelection(progUnit.info.groupsA[progIndex].device);
                        break;
                    case 301:
                    case 303:
                    case 304:
                        // These ports have a one-entry device list, so position 0 is the only
                        // choice.
                        deviceSpinner.setSelection(0);
                        break;
                    case 302:
                        int devicePosition = 0;
                        // Only kind 2 carries a position in device. Any other kind shows the first
                        // entry.
                        if(progUnit.info.groupsA[progIndex].kind == 2){
                            devicePosition = progUnit.info.groupsA[progIndex].device;
                        }else{
                            devicePosition = 0;
                        }
                        deviceSpinner.setSelection(devicePosition);
                        // the single-item "open" action list only has position 0
                        if (devicePosition >= 2) {
                            bIsNormal = false;
                        }
                        break;
                    case 305:
                        devicePosition = 0;
                        if(progUnit.info.groupsA[progIndex].kind == 2){
                            // This reverses the save step, which stores position+2. For example,
                            // device 4 ("下") becomes position 2.
                            devicePosition = progUnit.info.groupsA[progIndex].device-2;
                        }
                        deviceSpinner.setSelection(devicePosition);
                        // Port 305 always shows the one-item open list, so action position 0 is
                        // its only valid selection.
                        bIsNormal = false;
                        break;
                    case 306:
                        deviceSpinner.setSelection(progUnit.info.groupsA[progIndex].device);
                        break;
                    case 307:
                        deviceSpinner.setSelection(progUnit.info.groupsA[progIndex].device);
                        break;
                    case 308:
                        devicePosition = 0;
                        if(progUnit.info.groupsA[progIndex].kind == 2
                                && progUnit.info.groupsA[progIndex].device != 0){
                            // For example, device 3 gives position 2, "上". Device 0, or a kind
                            // other than 2, stays on position 0, the named relay.
                            devicePosition = progUnit.info.groupsA[progIndex].device-1;
                        }
                        deviceSpinner.setSelection(devicePosition);
                        if (devicePosition >= 1) {
                            bIsNormal = false;
                        }
                        break;
                }
                // Position 1 is "開啟" in the close/open list. Position 0 is either "關閉" or the lone
                // "開啟".
                actionSpinner.setSelection(bIsNormal ? 1 : 0);
            }
        }
    }

    /**
     * Rebuilds the device spinner for the header's port. Relays are labelled with names stored in
     * the device record, and any empty name defaults to 開關N.
     */
    private void updateAdapters() {
        //Spinner開與關  deviceSpinner 顯示
        //Spinner關與開(動作) actionSpinner
        DeviceRecord curDevice = progUnit.mainStreams[progIndex];
        // When no device has been chosen yet, a record built from 0 is read instead, so the name
        // lookups below have an object to read.
        if (curDevice == null) {
            curDevice = new DeviceRecord((short) 0);
        }
        NetMessage.GroupHeader goalH = progUnit.info != null ? progUnit.info.groupsA[progIndex] : null;
        // An empty header, or port 0, leaves only "未知" in the device list.
        if (goalH != null && goalH.node.port != 0) {
            String[] gcbAdapterInfo = null;
            switch (progUnit.info.groupsA[progIndex].node.port) {
                case 15:
                case 307:
                    // Ports 15 and 307 read the five names from calibration, while port 306 reads
                    // them from channelConfig.
                    String switch1Name = curDevice.calibration.relay1Name;
                    if (switch1Name.equals("")) {
                        switch1Name = "開關1";
                    }
                    String switch2Name = curDevice.calibration.relay2Name;
                    if (switch2Name.equals("")) {
                        switch2Name = "開關2";
                    }
                    String switch3Name = curDevice.calibration.relay3Name;
                    if (switch3Name.equals("")) {
                        switch3Name = "開關3";
                    }
                    String switch4Name = curDevice.calibration.relay4Name;
                    if (switch4Name.equals("")) {
                        switch4Name = "開關4";
                    }
                    String switch5Name = curDevice.calibration.relay5Name;
                    if (switch5Name.equals("")) {
                        switch5Name = "開關5";
                    }
                    gcbAdapterInfo = new String[]{switch1Name, switch2Name, switch3Name, switch4Name, switch5Name};
                    adapterSwitch5 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, gcbAdapterInfo);
                    deviceSpinner.setAdapter(adapterSwitch5);
                    break;

                case 301:
                    // Port 301 has one switch, named in auxiliaryInfo.
                    String gcbAdapterSwitch1Param1 = curDevice.auxiliaryInfo.switchName;
                    if (gcbAdapterSwitch1Param1.equals("")) {
                        gcbAdapterSwitch1Param1 = "開關1";
                    }
                    gcbAdapterInfo = new String[]{gcbAdapterSwitch1Param1};
                    adapterSwitch1 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, gcbAdapterInfo);
                    deviceSpinner.setAdapter(adapterSwitch1);
                    break;

                case 302:
                    // Ports 302 and 308 take relay names from doorInfo and append the fixed stop,
                    // up and down entries, giving five and four positions.
                    gcbAdapterSwitch1Param1 = curDevice.doorInfo.relay1Name;
                    if (gcbAdapterSwitch1Param1.equals("")) {
                        gcbAdapterSwitch1Param1 = "開關1";
                    }
                    String gcbAdapterSwitch1Param2 = curDevice.doorInfo.relay2Name;
                    if (gcbAdapterSwitch1Param2.equals("")) {
                        gcbAdapterSwitch1Param2 = "開關2";
                    }
                    gcbAdapterInfo = new String[]{gcbAdapterSwitch1Param1, gcbAdapterSwitch1Param2, "停", "上", "下"};
                    adapterOption5 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, gcbAdapterInfo);
                    deviceSpinner.setAdapter(adapterOption5);
                    break;

                case 303:
                case 304:
                    // Ports 303 and 304 always show the default single name.
                    gcbAdapterInfo = new String[]{"開關1"};
                    adapterSwitch1 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, gcbAdapterInfo);
                    deviceSpinner.setAdapter(adapterSwitch1);
                    break;

                case 305:
                    // Port 305 only moves, so it reuses the fixed stop/up/down list built in
                    // onCreate.
                    deviceSpinner.setAdapter(adapterStopUpDown);
                    break;

                case 306:
                    switch1Name = curDevice.channelConfig.relay1Name;
                    if (switch1Name.equals("")) {
                        switch1Name = "開關1";
                    }
                    switch2Name = curDevice.channelConfig.relay2Name;
                    if (switch2Name.equals("")) {
                        switch2Name = "開關2";
                    }
                    switch3Name = curDevice.channelConfig.relay3Name;
                    if (switch3Name.equals("")) {
                        switch3Name = "開關3";
                    }
                    switch4Name = curDevice.channelConfig.relay4Name;
                    if (switch4Name.equals("")) {
                        switch4Name = "開關4";
                    }
                    switch5Name = curDevice.channelConfig.relay5Name;
                    if (switch5Name.equals("")) {
                        switch5Name = "開關5";
                    }
                    gcbAdapterInfo = new String[]{switch1Name, switch2Name, switch3Name, switch4Name, switch5Name};
                    adapterSwitch5 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, gcbAdapterInfo);
                    deviceSpinner.setAdapter(adapterSwitch5);
                    break;

                case 308:
                    gcbAdapterSwitch1Param1 = curDevice.doorInfo.relay1Name;
                    if (gcbAdapterSwitch1Param1.equals("")) {
                        gcbAdapterSwitch1Param1 = "開關1";
                    }
                    gcbAdapterInfo = new String[]{gcbAdapterSwitch1Param1, "停", "上", "下"};
                    adapterOption4 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, gcbAdapterInfo);
                    deviceSpinner.setAdapter(adapterOption4);
                    break;

                // Unlisted ports keep whichever adapter the device spinner already had.
                default:
                    break;
            }

            // The listener is called directly with position 0, so the action list matches the
            // first device entry at once instead of depending on when the spinner reports its own
            // selection. The listener does not read the view and id arguments passed here.
            deviceSpinner.setSelection(0);
            itemSelectedListener.onItemSelected(null, actionSpinner, 0, actionSpinner.getId());
        } else {
            deviceSpinner.setAdapter(adapterUnknown);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child finished with -77 or lower. Passing the same code to this screen's caller and
        // closing makes each screen in the chain close in turn.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }
        // A return from a child is an expected resume. onActivityResult runs before onResume, so
        // clearing the guard here keeps onResume from closing the screen.
        resumedOnce = false;

        if (requestCode == 61 && resultCode == RESULT_OK) {
            if (data != null) {
                // The picker returns its choice under PROG_UNITONE. A cancelled pick or a missing
                // extra leaves the screen as it was.
                CameraSlotStore.SlotItem unit = (CameraSlotStore.SlotItem) data.getSerializableExtra("PROG_UNITONE");
                if (unit != null) {
                    // The picked device is written into the current header's node before the device
                    // is stored in this slot.
                    unit.key.key.storeStamp(progUnit.info.groupsA[progIndex].node);
                    progUnit.mainStreams[progIndex] = unit.key.key;
                    // The lists are rebuilt before the display, so the new device's names and list
                    // length are in place when updateDisplay sets the selections.
                    updateAdapters();
                    updateDisplay();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the orientation is recorded; nothing is rebuilt here.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Network work happens only when a session was passed in, matching the check in onResume.
        if (node != null) {
            NetClient.getInstance().disconnect();
            receiver.unregister();
        }

        // Open alerts and cached icons are dropped whenever the screen leaves the foreground.
        messageDialog.dismissAlert();
        iconLoader.clearCache();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any resume after the first that was not preceded by onActivityResult, such as coming
        // back from the home screen, closes this screen with -77 for the caller to pass on.
        if (resumedOnce) {
            setResult(-77);
            finish();
            return;
        }
        resumedOnce = true;

        if (node != null) {
            receiver.register();
            // A new empty session object is handed to connect with index 0, along with this
            // screen's two listeners.
            GuardedConnection.SessionData sndSession = new GuardedConnection.SessionData();
            NetClient.getInstance().connect(getApplicationContext(), sndSession, 0, recvListener, connectListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_iotprogram_setting_action);

        AppLogger.logInfo("ActivityUserIotProgramSettingAction", "onCreate");

        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        progList = (CameraSlotStore) getIntent().getSerializableExtra("PROG_LIST");
        progUnit = (CameraSlotStore.SlotItem) getIntent().getSerializableExtra("PROG_UNIT_ONE");
        progIndex = getIntent().getIntExtra("PROG_INDEX", 0);
        delayLimit = getIntent().getIntExtra("DELAY_TIME_LIMIT", 255);
        resumedOnce = false;
        iconLoader = new DeviceIconLoader();

        messageDialog = new DialogManager(this);
        receiver = new Receive_Foreground(this);

        conditionIcon = (ImageView) findViewById(R.id.imgConditionIcon_user_iotprogram_setting_action);
        conditionName = (TextView) findViewById(R.id.txtConditionName_user_iotprogram_setting_action);
        deviceSpinner = (Spinner) findViewById(R.id.spinActDevice_user_iotprogram_setting_action);
        timeInput = (EditText) findViewById(R.id.editActTime_user_iotprogram_setting_action);
        actionSpinner = (Spinner) findViewById(R.id.spinActAct_user_iotprogram_setting_action);
        LinearLayout llayoutCondition = (LinearLayout) findViewById(R.id.llayoutCondition_user_iotprogram_setting_action);

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_iotprogram_setting_action);
        ImageView imgHome = (ImageView) findViewById(R.id.imgHome_user_iotprogram_setting_action);
        ImageView imgSetup = (ImageView) findViewById(R.id.imgSetup_user_iotprogram_setting_action);

        // Home is hidden and the setup icon becomes a confirm mark. Its click runs the validation
        // and save path.
        imgHome.setVisibility(View.INVISIBLE);
        imgSetup.setImageResource(R.drawable.img_sure);

        adapterUnknown = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"未知"});
        adapterSwitch1 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"開關1"});
        adapterOption5 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"開關1", "開關2", "停", "上", "下"});
        adapterOption4 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"開關1", "停", "上", "下"});
        adapterStopUpDown = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"停", "上", "下"});
        adapterSwitch5 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"開關1", "開關2", "開關3", "開關4", "開關5"});
        adapterCloseOpen = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"關閉", "開啟"});
        adapterOpen = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"開啟"});
        adapterReleaseTrigger = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"解除", "觸發"});

        adapterUnknown.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        adapterSwitch1.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        adapterOption5.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        adapterOption4.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        adapterStopUpDown.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        adapterSwitch5.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        adapterCloseOpen.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        adapterOpen.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        adapterReleaseTrigger.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        // Both spinners start with "未知", so each has an adapter before updateAdapters may replace
        // them.
        deviceSpinner.setAdapter(adapterUnknown);
        // The listener is attached before updateAdapters runs, and updateAdapters also calls it
        // directly, so later user choices keep the action list in step with the device position.
        deviceSpinner.setOnItemSelectedListener(itemSelectedListener);

        actionSpinner.setAdapter(adapterUnknown);
        // updateAdapters must run before updateDisplay, because the selections made by
        // updateDisplay need the port's device list to be in place.
        updateAdapters();
        updateDisplay();

        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(clickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        llayoutCondition.setClickable(true);
        llayoutCondition.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releaseBitmap follows clearCache as the loader's final cleanup when the screen is
        // destroyed.
        iconLoader.clearCache();
        iconLoader.releaseBitmap();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            // On timeout, the progress dialog is removed and an alert is shown. Only its negative
            // button has a listener, closeListener, so dismissing it ends the screen.
            messageDialog.dismissProgress();
            messageDialog.setNegativeListener(closeListener);
            messageDialog.setNeutralListener(null);
            messageDialog.setPositiveListener(null);
            messageDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            // Closing reports RESULT_CANCELED, so the caller receives no edited header.
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    DialogInterface.OnClickListener untilListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
        }
    };

    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 removes the progress dialog. Any other message code is ignored.
                case 0: {
                    messageDialog.dismissProgress();
                }
                break;
            }
        }
    };
}
