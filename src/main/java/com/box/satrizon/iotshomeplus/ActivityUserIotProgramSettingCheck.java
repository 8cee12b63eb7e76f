/*
 * Lets the user edit one action entry of an IoT program: a target device, a sub-channel on it, an
 * on/off or trigger state, a delay and a repeat count. The entry is
 * progUnit.info.groupsB[progIndex] and its picked device record is progUnit.subStreams[progIndex],
 * both taken from the launching intent. Tapping the condition row opens a device picker (request
 * 61); its result is stored, and then populateActSpinner and refreshView rebuild the spinners from
 * the entry's node.port code. Confirm validates the inputs, encodes the spinner positions into
 * kind/device/value, and returns the entry through setResult. onResume and onPause register and
 * unregister a foreground receiver and connect and disconnect NetClient, but only when a NODE
 * extra was supplied.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;

import com.box.satrizon.iotshomeplus.utility.CameraSlotStore;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;

public class ActivityUserIotProgramSettingCheck extends Activity {

    // --- 物件宣告 ---
    private CameraSlotStore progList;
    /**
     * The slot whose entries are edited; info may be null until a device has been picked, and each
     * method checks for that before it indexes groupsB.
     */
    private CameraSlotStore.SlotItem progUnit;
    private DeviceIconLoader iconLoader;
    private Receive_Foreground foregroundReceiver;
    private DialogManager dialogHelper;
    /**
     * Starts at -1 so the first orientation reported by onConfigurationChanged always counts as a
     * change.
     */
    private int orientation = -1;

    private int progIndex;
    /**
     * Set to true on every resume that does not finish the activity, and cleared only when a child
     * result arrives; a resume with the flag still set ends this screen with code -77.
     */
    private boolean resultPending;
    /**
     * Non-null only when the launching intent carried a NODE extra; it gates the network work in
     * onResume and onPause and is forwarded to the device picker.
     */
    private GuardedConnection.SessionData node;

    NetClient.RecvListener recvListener = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] buf, GuardedConnection.SessionData node, int length, int channel) {

        }

        @Override
        public void onLargeDataRecv(String uuid, int key, byte[] buf) {

        }
    };
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {
        @Override
        public void onConnectFail(int length, GuardedConnection.SessionData node, int channel) {

        }

        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int channel) {

        }

        @Override
        public void onLargeDataFail(String uuid, int key) {

        }
    };

    /**
     * Ends the screen as cancelled; the timeout alert below installs it as the alert's negative
     * button.
     */
    DialogInterface.OnClickListener cancelListener;
    {
        cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        };
    }

    /**
     * On timeout, closes any progress dialog and shows a timeout alert whose only button is the
     * negative one, which cancels and finishes this activity.
     */
    private DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialogHelper.dismissProgress();
            dialogHelper.setNegativeListener(cancelListener);
            dialogHelper.setNeutralListener(null);
            dialogHelper.setPositiveListener(null);
            dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    DialogInterface.OnClickListener noActionListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Message code 0 closes the progress dialog; any other code is ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg)
        {
            switch(msg.what)
            {
                case 0:
                    dialogHelper.dismissProgress();
                    break;
            }
        };
    };

    /**
     * Condition row showing the picked device's icon and name.
     */
    ImageView conditionIcon;
    TextView conditionName;
    /**
     * Lists the channels of the picked device; its position is encoded into kind and device on
     * confirm.
     */
    Spinner actDeviceSpinner;
    EditText actTimeInput;
    EditText actTimeCountInput;
    /**
     * Two-item state spinner; its position (0 or 1) is stored directly as the entry's value.
     */
    Spinner actSpinner;

    /**
     * Created in onCreate with default labels; populateActSpinner replaces switchAdapter,
     * sensorAdapter, actionAdapter and sensorSwitchAdapter with copies that carry the device's own
     * channel names.
     */
    ArrayAdapter<String> unknownAdapter;
    ArrayAdapter<String> switchAdapter;
    ArrayAdapter<String> sensorAdapter;
    ArrayAdapter<String> actionAdapter;
    ArrayAdapter<String> curtainAdapter;
    ArrayAdapter<String> switch5Adapter;
    ArrayAdapter<String> sensorSwitchAdapter;
    ArrayAdapter<String> onOffAdapter;
    ArrayAdapter<String> triggerAdapter;

    /**
     * Shows the picked device and decodes the stored entry back into spinner positions; it is the
     * inverse of the encoding in the confirm handler, so both must change together.
     */
    private void refreshView()
    {
        // No entry data yet, so only the placeholder icon and the "no device selected" text are
        // shown.
        if(progUnit.info == null)
        {   //未設定
            conditionIcon.setImageResource(R.drawable.img_select_icon00);
            conditionName.setText("未選定裝置");
            return;
        }
        if(progUnit.subStreams[progIndex] != null)
        {   //設定過
            iconLoader.loadIcon(this, conditionIcon, progUnit.subStreams[progIndex]);
        }
        else
            conditionIcon.setImageResource(R.drawable.img_select_icon00);
        if(progUnit.subStreams[progIndex] != null)
        {   //設定過
            String deviceName = "";
            if(progUnit.subStreams[progIndex] != null)
                deviceName = progUnit.subStreams[progIndex].name;
            // A device without a user-given name is labelled by the type name looked up from its
            // port code.
            if(deviceName.equals(""))
            {
                deviceName = DeviceLabels.getDeviceTypeName(getApplicationContext(), progUnit.info.groupsB[progIndex].node.port);
            }
            conditionName.setText(deviceName);
        }
        else
        {
            conditionName.setText("未選定裝置");
        }

        // A port of 0 marks an entry with no device, so the delay, count and spinners are left as
        // they are.
        if(progUnit.info.groupsB[progIndex] != null && progUnit.info.groupsB[progIndex].node.port != 0)
        {   //設定過
            // delay and checkCount are stored as signed bytes; masking with 0xff reads them back
            // as 0-255, e.g. a stored 200 is the byte -56, and -56 & 0xff gives 200 again.
            int i = progUnit.info.groupsB[progIndex].delay & 0xff;
            actTimeInput.setText(Integer.toString(i));
            i = progUnit.info.groupsB[progIndex].checkCount & 0xff;
            actTimeCountInput.setText(Integer.toString(i));
            i = 0;
            // Any positive value selects the second state item; 0 or a negative value selects the
            // first.
            if(progUnit.info.groupsB[progIndex].value > 0)
                i = 1;
            actSpinner.setSelection(i);

            i = 0;
            // Turns kind (1 = sensor, 2 = switch or motor) and device back into a position in the
            // list that populateActSpinner built for this port.
            switch(progUnit.info.groupsB[progIndex].node.port)
            {
                default:
                    // For an unlisted port code, the device spinner selection is not touched at
                    // all.
                    return;

                // Eight-item list with three sensors before five switches, so a switch adds 3:
                // kind 2, device 1 gives position 4.
                case 15:
                case 306:
                    if(progUnit.info.groupsB[progIndex].kind == 2)
                    {   //開關
                        i = progUnit.info.groupsB[progIndex].device + 3;
                    }
                    else
                    {   //感應器
                        i = progUnit.info.groupsB[progIndex].device;
                    }
                    break;

                // These single-switch devices have one item, so position 0 is kept.
                case 301:
                case 303:
                case 304:
                    break;

                case 302:
                    if(progUnit.info.groupsB[progIndex].kind == 2)
                    {   //開關
                        i = progUnit.info.groupsB[progIndex].device + 3;
                    }
                    else
                    {   //感應器
                        i = progUnit.info.groupsB[progIndex].device;
                    }
                    break;

                // List is door sensor, stop, up, down; stop is stored as device 2, so device - 1
                // gives position 1; a kind 1 entry stays on the door sensor at 0.
                case 305:
                    if(progUnit.info.groupsB[progIndex].kind == 2)
                    {   //停,上,下
                        i = progUnit.info.groupsB[progIndex].device - 1;
                    }
                    break;

                // Stored device equals the position here, because the confirm handler always saves
                // this port as kind 2 with the raw position.
                case 307:
                    i = progUnit.info.groupsB[progIndex].device;
                    break;

                // List is press sensor, door sensor, switch, stop, up, down. Switch device 0 maps
                // to 2; stop/up/down are stored as 2-4 and map to 3-5 by adding 1; sensors are
                // stored as 1-2 and map to 0-1 by subtracting 1.
                case 308:
                    if(progUnit.info.groupsB[progIndex].kind == 2)
                    {   //開關
                        if(progUnit.info.groupsB[progIndex].device == 0)
                            i = progUnit.info.groupsB[progIndex].device + 2;
                        else
                            i = progUnit.info.groupsB[progIndex].device + 1;
                    }
                    else
                    {   //感應器
                        i = progUnit.info.groupsB[progIndex].device - 1;
                    }
                    break;
            }
            actDeviceSpinner.setSelection(i);
        }
    }

    /**
     * Picks the device-spinner list for the entry's port code, filling labels from the picked
     * record's channel names and falling back to numbered defaults when a name is empty.
     */
    private void populateActSpinner()
    {   //依目前選定的裝置建立選項
        // Without an entry or a port, the list is just the "unknown" item, and the state spinner
        // is left as it was.
        if(progUnit.info == null || progUnit.info.groupsB[progIndex] == null || progUnit.info.groupsB[progIndex].node.port == 0)
        {
            actDeviceSpinner.setAdapter(unknownAdapter);
            return;
        }
        // When no record was picked, a blank DeviceRecord is used, so the name lookups below give
        // the default labels.
        DeviceRecord infoUnit = progUnit.subStreams[progIndex];
        if(infoUnit == null)
            infoUnit = new DeviceRecord((short) 0);
        // Each case's item order is the order that refreshView and the confirm handler index into;
        // adding or moving an item shifts every position after it.
        switch(progUnit.info.groupsB[progIndex].node.port)
        {
            default:
                // An unlisted port keeps whatever adapter the spinner already has.
                break;

            case 301:
                //開關*1
                String str1 = infoUnit.auxiliaryInfo.switchName;
                if(str1.equals(""))
                    str1 = "開關1";
                switchAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix,
                        new String[]{str1});
                actDeviceSpinner.setAdapter(switchAdapter);
                break;

            // Three sensors first (positions 0-2), then the switches and the stop/up/down items,
            // so the "< 3" tests elsewhere split sensors from outputs.
            case 302:
                //感應器*2,門感應器,開關*2,停,上,下
                str1 = infoUnit.doorInfo.sensor1Name;
                if(str1.equals(""))
                    str1 = "感應器1";
                String str2 = infoUnit.doorInfo.sensor2Name;
                if(str2.equals(""))
                    str2 = "感應器2";
                String str4 = infoUnit.doorInfo.relay1Name;
                if(str4.equals(""))
                    str4 = "開關1";
                String str5 = infoUnit.doorInfo.relay1Name;
                if(str5.equals(""))
                    str5 = "開關2";
                sensorAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix,
                        new String[]{str1, str2, "門感應器", str4, str5, "停", "上", "下"});
                actDeviceSpinner.setAdapter(sensorAdapter);
                break;

            case 303:
            case 304:
                //開關*1
                switchAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix,
                        new String[]{"開關1"});
                actDeviceSpinner.setAdapter(switchAdapter);
                break;

            case 305:
                //門感應器,停,上,下
                actDeviceSpinner.setAdapter(curtainAdapter);
                break;

            // Names are read from channelConfig; positions 0-2 are sensors and 3-7 are relays.
            case 306:
                //感應器*3,開關*5
                str1 = infoUnit.channelConfig.sensor1Name;
                if(str1.equals(""))
                    str1 = "感應器1";
                str2 = infoUnit.channelConfig.sensor2Name;
                if(str2.equals(""))
                    str2 = "感應器2";
                String str3 = infoUnit.channelConfig.sensor3Name;
                if(str3.equals(""))
                    str3 = "感應器3";
                String str4a = infoUnit.channelConfig.relay1Name;
                if(str4a.equals(""))
                    str4a = "開關1";
                String str5a = infoUnit.channelConfig.relay2Name;
                if(str5a.equals(""))
                    str5a = "開關2";
                String str6 = infoUnit.channelConfig.relay3Name;
                if(str6.equals(""))
                    str6 = "開關3";
                String str7 = infoUnit.channelConfig.relay4Name;
                if(str7.equals(""))
                    str7 = "開關4";
                String str8 = infoUnit.channelConfig.relay5Name;
                if(str8.equals(""))
                    str8 = "開關5";
                sensorSwitchAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix,
                        new String[]{str1, str2, str3, str4a, str5a, str6, str7, str8});
                actDeviceSpinner.setAdapter(sensorSwitchAdapter);
                break;

            // Same eight-slot layout as port 306, but the names come from the calibration block.
            case 15:
            case 307:
                //感應器*3,開關*5
                str1 = infoUnit.calibration.sensor1Name;
                if(str1.equals(""))
                    str1 = "感應器1";
                str2 = infoUnit.calibration.sensor2Name;
                if(str2.equals(""))
                    str2 = "感應器2";
                str3 = infoUnit.calibration.sensor3Name;
                if(str3.equals(""))
                    str3 = "感應器3";
                str4a = infoUnit.calibration.relay1Name;
                if(str4a.equals(""))
                    str4a = "開關1";
                str5a = infoUnit.calibration.relay2Name;
                if(str5a.equals(""))
                    str5a = "開關2";
                str6 = infoUnit.calibration.relay3Name;
                if(str6.equals(""))
                    str6 = "開關3";
                str7 = infoUnit.calibration.relay4Name;
                if(str7.equals(""))
                    str7 = "開關4";
                str8 = infoUnit.calibration.relay5Name;
                if(str8.equals(""))
                    str8 = "開關5";
                sensorSwitchAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix,
                        new String[]{str1, str2, str3, str4a, str5a, str6, str7, str8});
                actDeviceSpinner.setAdapter(sensorSwitchAdapter);
                break;

            // Only the relay name can be customised; the sensor and motor labels are fixed.
            case 308:
                //壓感應器,門感應器,開關*1,停,上,下
                str4 = infoUnit.doorInfo.relay1Name;
                if(str4.equals(""))
                    str4 = "開關1";
                actionAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix,
                        new String[]{"壓感應器", "門感應器", str4, "停", "上", "下"});
                actDeviceSpinner.setAdapter(actionAdapter);
                break;
        }
        // A new adapter restarts at the first item.
        actDeviceSpinner.setSelection(0);
        // Calling the listener directly gives actSpinner the adapter and selection for position 0
        // right away; the view and id arguments are not read by the listener.
        spinnerListener.onItemSelected(null, actSpinner, 0, actSpinner.getId());
    }

    /**
     * Whenever the device position changes, loads actSpinner with trigger labels (release/trigger)
     * for a sensor or with on/off labels for a switch, then selects the item that matches the
     * stored value.
     */
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Same guard as populateActSpinner: without a port there is nothing to match.
            if(progUnit.info == null || progUnit.info.groupsB[progIndex] == null || progUnit.info.groupsB[progIndex].node.port == 0)
            {
                return;
            }
            // Starts as on/off, but an unlisted port never sets an adapter, so actSpinner keeps
            // its current list.
            ArrayAdapter<String> adptTex = onOffAdapter;
            switch(progUnit.info.groupsB[progIndex].node.port)
            {
                default:
                    break;

                case 15:
                case 306:
                    // Positions 0-2 are the three sensors in this layout.
                    if(i < 3)
                    {   //感應器:[0]:解除, [1]:觸發
                        adptTex = triggerAdapter;
                    }
                    else
                    {   //開關:[0]:關閉, [1]:開啟
                        adptTex = onOffAdapter;
                    }
                    actSpinner.setAdapter(adptTex);
                    break;

                case 301:
                case 303:
                case 304:
                case 307:
                    //開關:[0]:關閉, [1]:開啟
                    adptTex = onOffAdapter;
                    actSpinner.setAdapter(adptTex);
                    break;

                case 302:
                    // For port 302, positions 0-2 are two sensors and the door sensor; the
                    // switches and the motor commands after them use on/off labels.
                    if(i < 3)
                    {   //感應器:[0]:解除, [1]:觸發
                        adptTex = triggerAdapter;
                    }
                    else
                    {   //開關:[0]:關閉, [1]:開啟
                        adptTex = onOffAdapter;
                    }
                    actSpinner.setAdapter(adptTex);
                    break;

                // Every item of the curtain list, motor commands included, gets the trigger
                // labels.
                case 305:
                    //[0]:解除, [1]:觸發
                    adptTex = triggerAdapter;
                    actSpinner.setAdapter(adptTex);
                    break;

                case 308:
                    // Only the first two items of the port 308 list are sensors.
                    if(i < 2)
                    {   //感應器:[0]:解除, [1]:觸發
                        adptTex = triggerAdapter;
                    }
                    else
                    {   //開關:[0]:關閉, [1]:開啟
                        adptTex = onOffAdapter;
                    }
                    actSpinner.setAdapter(adptTex);
                    break;
            }
            // The selection is rebuilt from the stored value, not from the previous selection, so
            // changing the device keeps the saved state index.
            int iIndex = 0;
            if(progUnit.info.groupsB[progIndex].value > 0)
                iIndex = 1;
            actSpinner.setSelection(iIndex);
        }



        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * Handles the device-picker result and forwards codes of -77 or less, which close the
     * activities above this one in turn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {   //子視窗回傳
        super.onActivityResult(requestCode, resultCode, data);
        // A code of -77 or less is passed on unchanged to this screen's caller, and this screen
        // closes too.
        if(resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
        else {
            // Android delivers this before onResume, so clearing the flag here lets the following
            // resume keep the screen open.
            resultPending = false;
            if(requestCode == 61)
            {   //選擇裝置
                if(resultCode == Activity.RESULT_OK)
                {
                    if(data != null)
                    {
                        // The picker returns the chosen slot under this key; its key.key record
                        // becomes the entry's device record.
                        CameraSlotStore.SlotItem slotOne = (CameraSlotStore.SlotItem) data.getSerializableExtra("PROG_UNITONE");
                        if(slotOne != null)
                        {   //設定條件
                            // The picked record is written into the entry's node before it is
                            // stored, so the entry names the picked device.
                            slotOne.key.key.storeStamp(progUnit.info.groupsB[progIndex].node);
                            progUnit.subStreams[progIndex] = slotOne.key.key;
                            // The list is rebuilt before refreshView, because refreshView sets
                            // positions inside the list that populateActSpinner chooses.
                            populateActSpinner();
                            refreshView();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        // Only stores the new orientation; nothing else reacts to the change.
        int orientationNew = config.orientation;
        if (orientation != orientationNew)
        {   //直橫屏切換
            orientation = orientationNew;
        }
    }

    /**
     * Reads the edited slot from the intent, binds the views, creates the fixed adapters, and
     * fills the screen once before wiring the click handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_iotprogram_setting_check);
        AppLogger.logInfo("ActivityUserIotProgramSettingCheck", "onCreate");
        // NODE and PROG_LIST are only passed on to the device picker; PROG_UNIT_ONE and PROG_INDEX
        // choose the entry to edit, with index 0 when no index is given.
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        progList = (CameraSlotStore)getIntent().getSerializableExtra("PROG_LIST");
        progUnit = (CameraSlotStore.SlotItem) getIntent().getSerializableExtra("PROG_UNIT_ONE");
        progIndex = getIntent().getIntExtra("PROG_INDEX", 0);
        resultPending = false;

        iconLoader = new DeviceIconLoader();
        dialogHelper = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        conditionIcon = findViewById(R.id.imgConditionIcon_user_iotprogram_setting_check);
        conditionName = findViewById(R.id.txtConditionName_user_iotprogram_setting_check);
        actDeviceSpinner = findViewById(R.id.spinActDevice_user_iotprogram_setting_check);
        actTimeInput = findViewById(R.id.editActTime_user_iotprogram_setting_check);
        actTimeCountInput = findViewById(R.id.editActTimeCount_user_iotprogram_setting_check);
        actSpinner = findViewById(R.id.spinActAct_user_iotprogram_setting_check);

        LinearLayout llayoutCondition = findViewById(R.id.llayoutCondition_user_iotprogram_setting_check);

        ImageView imgBack = findViewById(R.id.imgBack_user_iotprogram_setting_check);
        ImageView imgHome = findViewById(R.id.imgHome_user_iotprogram_setting_check);
        ImageView imgImg = findViewById(R.id.imgSetup_user_iotprogram_setting_check);

        // The home button is hidden, and the setup button is shown with the confirm image and acts
        // as the confirm button.
        imgHome.setVisibility(View.INVISIBLE);
        imgImg.setImageResource(R.drawable.img_sure);

        // Default label sets; the device-specific ones are rebuilt with real channel names once a
        // port is known.
        unknownAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"未知"});
        switchAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"開關1"});
        sensorAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"感應器1", "感應器2", "門感應器", "開關1", "開關2", "停", "上", "下"});
        actionAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"壓感應器", "門感應器", "開關1", "停", "上", "下"});
        curtainAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"門感應器", "停", "上", "下"});
        switch5Adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"開關1", "開關2", "開關3", "開關4", "開關5"});
        sensorSwitchAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"感應器1", "感應器2", "感應器3", "開關1", "開關2", "開關3", "開關4", "開關5"});
        onOffAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"關閉", "開啟"});
        triggerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix_14sp, new String[]{"解除", "觸發"});

        unknownAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        switchAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sensorAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        curtainAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        switch5Adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sensorSwitchAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        onOffAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        triggerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        // Both spinners start on the single "unknown" item until populateActSpinner chooses lists
        // for the entry's port.
        actDeviceSpinner.setAdapter(unknownAdapter);
        actDeviceSpinner.setOnItemSelectedListener(spinnerListener);

        actSpinner.setAdapter(unknownAdapter);

        // Order matters: populateActSpinner fixes the list for each spinner, and refreshView then
        // selects the saved positions inside those lists.
        populateActSpinner();
        refreshView();

        imgImg.setClickable(true);
        imgImg.setOnClickListener(clickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);

        llayoutCondition.setClickable(true);
        llayoutCondition.setOnClickListener(clickListener);
    }

    /**
     * Drops the cached icons and the held bitmap when the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        iconLoader.clearCache();
        iconLoader.releaseBitmap();
    }

    /**
     * When a node is present, drops the NetClient connection and the foreground receiver; in all
     * cases closes any alert and clears the icon cache.
     */
    @Override
    public void onPause()
    {   //待機
        super.onPause();
        if(node != null)
        {
            NetClient netClient = NetClient.getInstance();
            netClient.disconnect();
            foregroundReceiver.unregister();
        }
        dialogHelper.dismissAlert();
        iconLoader.clearCache();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture)
    {
    }

    /**
     * A resume with resultPending still true did not follow a child result, so the screen returns
     * -77, which makes each caller that handles codes of -77 or less close as well.
     */
    @Override
    protected void onResume()
    {   //恢復運作
        super.onResume();
        if(resultPending) {
            setResult(-77);
            finish();
        }
        else
        {
            // Armed here so that only the onActivityResult path clears it before the next resume.
            resultPending = true;
            if(node != null) {
                foregroundReceiver.register();

                NetClient netClient = NetClient.getInstance();
                // The connection is opened with a newly made SessionData on channel 0, paired with
                // the onPause disconnect.
                GuardedConnection.SessionData sessionData = new GuardedConnection.SessionData();
                netClient.connect(getApplicationContext(), sessionData,
                        0, recvListener, connectListener);
            }
        }
    }

    @Override
    protected void onStart()
    {   //啟動
        super.onStart();
    }

    /**
     * Handles the back button, the confirm button and the condition row.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.imgBack_user_iotprogram_setting_check)
            {   //回上一頁
                onBackPressed();
            }
            else if (id == R.id.imgSetup_user_iotprogram_setting_check)
            {   //確認設定
                String str = "";
                boolean isContinue = true;
                // The do/while(false) lets each failed check break out with its message in str;
                // the entry is written only after every check passes, so a rejected confirm leaves
                // it unchanged.
                do
                {
                    // A target device must have been picked first.
                    if(progUnit.info == null || progUnit.info.groupsB[progIndex] == null || progUnit.info.groupsB[progIndex].node.port == 0)
                    {
                        str = "請先選定目標";
                        isContinue = false;
                        break;
                    }
                    int delayTime, delayTimeCount;
                    try
                    {
                        // An empty or non-numeric field throws NumberFormatException and shows the
                        // number-format message.
                        delayTime = Integer.parseInt(actTimeInput.getText().toString());
                        delayTimeCount = Integer.parseInt(actTimeCountInput.getText().toString());
                    }
                    catch(NumberFormatException e)
                    {
                        isContinue = false;
                        str = "數字格式不正確";
                        break;
                    }
                    // Both values must fit in one unsigned byte, since they are stored as bytes
                    // and read back with & 0xff.
                    if(delayTime < 0 || delayTime > 255)
                    {
                        isContinue = false;
                        str = "數字範圍請0-255之間";
                        break;
                    }
                    if(delayTimeCount < 0 || delayTimeCount > 255)
                    {
                        isContinue = false;
                        str = "次數範圍請0-255之間";
                        break;
                    }

                    // The byte cast keeps the low 8 bits, e.g. 255 is stored as -1 and read back
                    // as 255.
                    progUnit.info.groupsB[progIndex].delay = (byte)(delayTime & 0xff);
                    progUnit.info.groupsB[progIndex].checkCount = (byte)(delayTimeCount & 0xff);
                    // The state position, 0 or 1, is stored as the value.
                    progUnit.info.groupsB[progIndex].value = (short)actSpinner.getSelectedItemPosition();
                    // Encodes the device-spinner position into kind (1 = sensor, 2 = switch or
                    // motor) and a per-port device number that refreshView decodes; an unlisted
                    // port leaves kind and device unchanged.
                    switch(progUnit.info.groupsB[progIndex].node.port)
                    {
                        default:
                            break;

                        case 15:
                        case 306:
                            // Sensors keep their position as the device number; switches are
                            // renumbered from 0, e.g. position 5 becomes kind 2, device 2.
                            if(actDeviceSpinner.getSelectedItemPosition() < 3)
                            {   //感應器
                                progUnit.info.groupsB[progIndex].kind = 1;
                                progUnit.info.groupsB[progIndex].device = (byte)actDeviceSpinner.getSelectedItemPosition();
                            }
                            else
                            {   //開關
                                progUnit.info.groupsB[progIndex].kind = 2;
                                progUnit.info.groupsB[progIndex].device = (byte)(actDeviceSpinner.getSelectedItemPosition() - 3);
                            }
                            break;

                        case 301:
                        case 303:
                        case 304:
                            // Single-switch devices always save as switch 0.
                            progUnit.info.groupsB[progIndex].kind = 2;
                            progUnit.info.groupsB[progIndex].device = 0;
                            break;

                        case 302:
                            // Positions 3-7 (two switches, then stop, up, down) become kind 2
                            // devices 0-4.
                            if(actDeviceSpinner.getSelectedItemPosition() < 3)
                            {   //感應器
                                progUnit.info.groupsB[progIndex].kind = 1;
                                progUnit.info.groupsB[progIndex].device = (byte)(actDeviceSpinner.getSelectedItemPosition());
                            }
                            else
                            {   //開關, 停, 上, 下
                                progUnit.info.groupsB[progIndex].kind = 2;
                                progUnit.info.groupsB[progIndex].device = (byte)(actDeviceSpinner.getSelectedItemPosition() - 3);
                            }
                            break;

                        case 305:
                            // Stop, up and down (positions 1-3) save as kind 2 devices 2-4; the
                            // door sensor saves as kind 1 device 2.
                            if(actDeviceSpinner.getSelectedItemPosition() >= 1)
                            {   //停, 上, 下
                                progUnit.info.groupsB[progIndex].kind = 2;
                                progUnit.info.groupsB[progIndex].device = (byte)(actDeviceSpinner.getSelectedItemPosition() + 1);
                            }
                            else
                            {   //門感應器
                                progUnit.info.groupsB[progIndex].kind = 1;
                                progUnit.info.groupsB[progIndex].device = 2;
                            }
                            break;

                        case 307:
                            // Every position, the sensor ones included, is saved as kind 2 with
                            // the raw position as the device.
                            progUnit.info.groupsB[progIndex].kind = 2;
                            progUnit.info.groupsB[progIndex].device = (byte)actDeviceSpinner.getSelectedItemPosition();
                            break;

                        case 308:
                            // Positions 3-5 save as devices 2-4, position 2 (the relay) as device
                            // 0, and the two sensors at 0-1 as kind 1 devices 1-2.
                            if(actDeviceSpinner.getSelectedItemPosition() > 2)
                            {   //停, 上, 下
                                progUnit.info.groupsB[progIndex].kind = 2;
                                progUnit.info.groupsB[progIndex].device = (byte)(actDeviceSpinner.getSelectedItemPosition() - 1);
                            }
                            else if(actDeviceSpinner.getSelectedItemPosition() == 2)
                            {   //開關
                                progUnit.info.groupsB[progIndex].kind = 2;
                                progUnit.info.groupsB[progIndex].device = 0;
                            }
                            else
                            {   //感應器
                                progUnit.info.groupsB[progIndex].kind = 1;
                                progUnit.info.groupsB[progIndex].device = (byte)(actDeviceSpinner.getSelectedItemPosition() + 1);
                            }
                            break;
                     }
                }
                while(false);
                if(!isContinue)
                {    //顯示錯誤訊息
                    Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
                    return;
                }
                //返回
                Intent intent = new Intent();
                // Returns the edited entry, its picked device record and the index, so the caller
                // can put them back at the same slot.
                intent.putExtra("PROG_FEEDBACK", progUnit.info.groupsB[progIndex]);
                intent.putExtra("PROG_REF_DEV", progUnit.subStreams[progIndex]);
                intent.putExtra("PROG_INDEX", progIndex);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            else if (id == R.id.llayoutCondition_user_iotprogram_setting_check)
            {   //選擇裝置
                // Opens the device picker with request code 61, which onActivityResult matches;
                // the returned slot replaces this entry's device.
                Intent intent = new Intent(ActivityUserIotProgramSettingCheck.this, ActivityUserIotProgramSettingSelectDevice.class);
                intent.putExtra("NODE", node);
                intent.putExtra("PROG_LIST", progList);
                startActivityForResult(intent, 61);
            }
        }
    };
}
