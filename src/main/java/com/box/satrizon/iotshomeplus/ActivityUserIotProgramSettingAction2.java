/*
 * Lets the user choose what one program action does on a target device, then hands the edited
 * action back to the caller. onCreate reads the unit, list, session and delay limit from the
 * intent and runs loadActionItems, setupActionSpinners and refreshView in that order, which fills
 * the device-row spinner, the action spinner and the delay field from the saved action. Changing
 * the device row makes itemSelectedListener swap the action spinner's choices. Tapping the target
 * area opens a device picker, and its result reruns the same three steps. The confirm click checks
 * the delay, turns the chosen row into the action's mode, mainKey, activeKey and state according
 * to the device port, and finishes with RESULT_OK. A pendingResult flag is set in onResume and
 * cleared in onActivityResult, so the screen finishes with code -77 when it is resumed without a
 * child result coming back.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserIotProgramSettingAction2 extends Activity {
    ImageView conditionIcon;
    TextView conditionName;
    Spinner deviceSpinner;
    Spinner actionSpinner;
    EditText timeEdit;
    LinearLayout targetArea;   // 防區設定區（項目類型為 10 時顯示）
    LinearLayout areaGroup2;   // 第二組防區（代碼 319 時隱藏）
    CheckBox area01Check;
    CheckBox area02Check;
    CheckBox area03Check;
    CheckBox area04Check;
    /**
     * Session passed in under NODE. onResume and onPause only touch the network connection and the
     * foreground receiver when it is non-null, and it is passed unchanged to the device picker.
     */
    GuardedConnection.SessionData node;
    /**
     * List passed in under PROG_LIST. This class never reads it; it only passes it on to the
     * device picker.
     */
    private LegacyCameraSlotStore programList;
    /**
     * The unit being edited. The confirm click writes into programUnit.info.detailB in place and
     * returns that same object. mainStream is the device record whose names and sub-items fill the
     * spinners.
     */
    private LegacyCameraSlotStore.LegacySlotItem programUnit;
    /**
     * Inclusive upper bound for the delay field; the lower bound is 0. It comes from the
     * DELAY_TIME_LIMIT extra.
     */
    private int delayLimit;
    private DeviceIconLoader imageLoader;
    private DialogManager timeoutDialog;
    /**
     * Registered in onResume and unregistered in onPause, both only when node is non-null, so the
     * two calls stay paired.
     */
    private Receive_Foreground foregroundReceiver;
    ArrayList<ActionItem> actionItems;  // 連動項目（第一項為防區設定）
    /**
     * Set by every onResume and cleared by every onActivityResult. If it is still set when the
     * screen resumes, the screen ends with code -77 instead of showing again.
     */
    private boolean pendingResult;

    /**
     * Spinner adapters built in onCreate with fixed labels. setupActionSpinners replaces the
     * single, five-option, four-option, five-switch, switch-lock and switch-lock-one adapters with
     * copies named after the device, and it is the only place itemListAdapter is built. The
     * confirm click turns the row order of each device adapter into mainKey, so reordering rows
     * changes the stored keys.
     */
    ArrayAdapter<String> unknownAdapter;
    ArrayAdapter<String> singleOnAdapter;
    ArrayAdapter<String> fiveOptionAdapter;
    ArrayAdapter<String> fourOptionAdapter;
    ArrayAdapter<String> stopUpDownAdapter;
    ArrayAdapter<String> fiveSwitchAdapter;
    ArrayAdapter<String> switchLockAdapter;
    ArrayAdapter<String> switchLockOneAdapter;
    ArrayAdapter<String> lockOnlyAdapter;
    ArrayAdapter<String> itemListAdapter;
    ArrayAdapter<String> closeOpenAdapter;
    ArrayAdapter<String> openOnlyAdapter;
    ArrayAdapter<String> releaseTriggerAdapter;

    /**
     * Starts at -1, which no orientation value matches, so onConfigurationChanged always records
     * the first orientation it sees.
     */
    private int lastOrientation = -1;
    /**
     * Receive callbacks passed to NetClient.connect in onResume. Both bodies are empty, so this
     * screen ignores any data that arrives.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] bytes, GuardedConnection.SessionData sessionData, int i, int i1) {
        }

        @Override
        public void onLargeDataRecv(String s, int i, byte[] bytes) {
        }
    };
    /**
     * Connect callbacks for the same connect call. Success, failure and large-data failure are all
     * ignored here.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData sessionData, int i) {
        }

        @Override
        public void onConnectFail(int i, GuardedConnection.SessionData sessionData, int i1) {
        }

        @Override
        public void onLargeDataFail(String s, int i) {
        }
    };
    /**
     * Handles the back icon, the confirm icon and the target-area row; the three views are told
     * apart only by their ids.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            int id = paramView.getId();
            if (id == R.id.imgBack_user_iotprogram_setting_action) {
                // Back goes through the default back handling, and no result is set here.
                ActivityUserIotProgramSettingAction2.this.onBackPressed();
            } else if (id == R.id.imgSetup_user_iotprogram_setting_action) {
                // Without a target port there is nothing to encode, so the click stops with a
                // toast and leaves detailB as it was.
                if (ActivityUserIotProgramSettingAction2.this.programUnit.info == null
                        || ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB == null
                        || ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.node.port == 0) {
                    Toast.makeText(ActivityUserIotProgramSettingAction2.this.getApplicationContext(), "請先選定目標", Toast.LENGTH_SHORT).show();
                    return;
                }
                int param;
                // An empty or non-numeric delay field throws here, so the click stops before any
                // field of detailB is written.
                try {
                    param = Integer.parseInt(ActivityUserIotProgramSettingAction2.this.timeEdit.getText().toString());
                } catch (NumberFormatException exception) {
                    Toast.makeText(ActivityUserIotProgramSettingAction2.this.getApplicationContext(), "數字格式不正確", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example with the default limit of 255: 0 and 255 pass, while -1 and 256 stop
                // with a toast that shows the allowed range.
                if (param < 0 || param > ActivityUserIotProgramSettingAction2.this.delayLimit) {
                    Toast.makeText(ActivityUserIotProgramSettingAction2.this.getApplicationContext(), "數字範圍請0-" + Integer.toString(ActivityUserIotProgramSettingAction2.this.delayLimit) + "之間", Toast.LENGTH_SHORT).show();
                    return;
                }

                // count, delay and state are written for every port, even when the switch below
                // matches no case. The mask keeps the low byte, so 200 is stored as the byte -56
                // and refreshView's & 0xFF turns it back into 200. state is the action row: 0 for
                // the first row (關閉 or 解除) and 1 for the second (開啟 or 觸發).
                ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.count = 1;
                ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.delay = (byte) (param & 0xFF);
                ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.state = (byte) ActivityUserIotProgramSettingAction2.this.actionSpinner.getSelectedItemPosition();

                // 根據設備類型設定 mode/mainKey/activeKey
                switch (ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.node.port) {
                    // These ports have a single device row, so the key is always "0" and the label
                    // is the device nickname looked up for key "0".
                    case 301:
                    case 303:
                    case 304: {
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mode = 2;
                        // Arrays.copyOf pads with zero bytes or cuts, so mainKey is always exactly
                        // 11 bytes and activeKey exactly 32 bytes, whatever the string length.
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mainKey = Arrays.copyOf("0".getBytes(), 11);
                        String label = DeviceLabels.getNickname(ActivityUserIotProgramSettingAction2.this.getApplicationContext(), ActivityUserIotProgramSettingAction2.this.programUnit.mainStream, true, "0");
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.activeKey = Arrays.copyOf(label.getBytes(), 32);
                        break;
                    }
                    case 308:
                    case 336: {
                        // Row 0 is the relay and keeps the chosen action with key "0". Rows 1 to 3
                        // (停, 上, 下) store row+1, so 上 at row 2 becomes "3".
                        int switchIndex = ActivityUserIotProgramSettingAction2.this.deviceSpinner.getSelectedItemPosition();
                        if (switchIndex == 0) {
                            ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mode = 2;
                            ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mainKey = Arrays.copyOf("0".getBytes(), 11);
                            String label = DeviceLabels.getNickname(ActivityUserIotProgramSettingAction2.this.getApplicationContext(), ActivityUserIotProgramSettingAction2.this.programUnit.mainStream, true, "0");
                            ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.activeKey = Arrays.copyOf(label.getBytes(), 32);
                            break;
                        }
                        String keyText = Integer.toString(switchIndex + 1);
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mode = 2;
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mainKey = Arrays.copyOf(keyText.getBytes(), 11);
                        // Rows from 1 only offer "開啟", so state is forced to 1 instead of
                        // taking the action spinner index 0.
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.state = 1;
                        String label = DeviceLabels.getNickname(ActivityUserIotProgramSettingAction2.this.getApplicationContext(), ActivityUserIotProgramSettingAction2.this.programUnit.mainStream, true, keyText);
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.activeKey = Arrays.copyOf(label.getBytes(), 32);
                        break;
                    }
                    case 305:
                    case 335: {
                        // Stop/up/down rows are stored with an offset of 2: "停" at row 0 is "2"
                        // and "下" at row 2 is "4". refreshView subtracts 2 when mode is 2.
                        int offsetIndex = ActivityUserIotProgramSettingAction2.this.deviceSpinner.getSelectedItemPosition() + 2;
                        String keyText = Integer.toString(offsetIndex);
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mode = 2;
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mainKey = Arrays.copyOf(keyText.getBytes(), 11);
                        // These targets show only the "開啟" action, so state is always 1 here.
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.state = 1;
                        String label = DeviceLabels.getNickname(ActivityUserIotProgramSettingAction2.this.getApplicationContext(), ActivityUserIotProgramSettingAction2.this.programUnit.mainStream, true, keyText);
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.activeKey = Arrays.copyOf(label.getBytes(), 32);
                        break;
                    }
                    case 302:
                    case 337: {
                        // The row index goes straight into mainKey: 開關2 at row 1 is "1" and 下 at
                        // row 4 is "4".
                        int switchIndex = ActivityUserIotProgramSettingAction2.this.deviceSpinner.getSelectedItemPosition();
                        String keyText = Integer.toString(switchIndex);
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mode = 2;
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mainKey = Arrays.copyOf(keyText.getBytes(), 11);
                        // Rows 2 to 4 ("停", "上", "下") offer only "開啟", so state is set to 1.
                        // Rows 0 and 1 keep the chosen action.
                        if (switchIndex >= 2) {
                            ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.state = 1;
                        }
                        String label = DeviceLabels.getNickname(ActivityUserIotProgramSettingAction2.this.getApplicationContext(), ActivityUserIotProgramSettingAction2.this.programUnit.mainStream, true, keyText);
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.activeKey = Arrays.copyOf(label.getBytes(), 32);
                        break;
                    }
                    case 310:
                    case 311:
                    case 319:
                    case 320:
                    case 321:
                    case 322:
                    case 341: {
                        // The list comes from loadActionItems. If it is null or empty, the break
                        // leaves mode, mainKey and activeKey as they were, and only count, delay
                        // and state change.
                        int itemIndex = ActivityUserIotProgramSettingAction2.this.deviceSpinner.getSelectedItemPosition();
                        if (ActivityUserIotProgramSettingAction2.this.actionItems == null || ActivityUserIotProgramSettingAction2.this.actionItems.isEmpty()) {
                            break;
                        }
                        // itemIndex is the device spinner row. It equals the list index because
                        // setupActionSpinners copies the labels in list order.
                        ActionItem ai = ActivityUserIotProgramSettingAction2.this.actionItems.get(itemIndex);
                        if (ai.type == 0x0A) {
                            // 防區設定：依勾選的防區組合數值
                            int areaVal = 0;
                            if (ActivityUserIotProgramSettingAction2.this.area01Check.isChecked()) areaVal |= 0x01;
                            if (ActivityUserIotProgramSettingAction2.this.area02Check.isChecked()) areaVal |= 0x02;
                            if (ActivityUserIotProgramSettingAction2.this.area03Check.isChecked()) areaVal |= 0x04;
                            if (ActivityUserIotProgramSettingAction2.this.area04Check.isChecked()) areaVal |= 0x08;
                            ai.value = Integer.toString(areaVal);
                        }
                        // mode takes the item's own type instead of 2. refreshView finds the row
                        // again by matching both this type and the value text.
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mode = ai.type;
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.mainKey = Arrays.copyOf(ai.value.getBytes(), 11);
                        ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.activeKey = Arrays.copyOf(ai.label.getBytes(), 32);
                        break;
                    }
                    case 15:
                    case 306:
                    case 307:
                    case 328:
                    case 329:
                    case 330:
                    case 331:
                    case 339: {
                        // These ports store the plain row index: 開關3 at row 2 is "2", and 電子鎖 on a
                        // 329 device, at row 1, is "1".
                        int itemIndex = deviceSpinner.getSelectedItemPosition();
                        String keyText = Integer.toString(itemIndex);
                        programUnit.info.detailB.mode = 2;
                        programUnit.info.detailB.mainKey = Arrays.copyOf(keyText.getBytes(), 11);
                        String label = DeviceLabels.getNickname(getApplicationContext(), programUnit.mainStream, true, keyText);
                        programUnit.info.detailB.activeKey = Arrays.copyOf(label.getBytes(), 32);
                        break;
                    }
                    // Ports not listed keep their existing mode and keys; only count, delay and
                    // state change.
                    default:
                        break;
                }
                // The caller receives the edited action object and the chosen device record,
                // delivered through its onActivityResult once finish runs.
                Intent intent = new Intent();
                intent.putExtra("PROG_ACTION", ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB);
                intent.putExtra("PROG_REF_DEV", ActivityUserIotProgramSettingAction2.this.programUnit.mainStream);
                ActivityUserIotProgramSettingAction2.this.setResult(RESULT_OK, intent);
                ActivityUserIotProgramSettingAction2.this.finish();
            } else if (id == R.id.llayoutCondition_user_iotprogram_setting_action) {
                // Request code 61 is the code onActivityResult checks before it reads the picked
                // unit.
                Intent localIntent = new Intent(ActivityUserIotProgramSettingAction2.this, ActivityUserIotProgramSettingSelectDevice2.class);
                localIntent.putExtra("NODE", ActivityUserIotProgramSettingAction2.this.node);
                localIntent.putExtra("PROG_LIST", ActivityUserIotProgramSettingAction2.this.programList);
                ActivityUserIotProgramSettingAction2.this.startActivityForResult(localIntent, 61);
            }
        }
    };

    /**
     * The device spinner fires this, and setupActionSpinners also calls it directly with position
     * 0; it reads only the position argument. It sets the action spinner's choices for the chosen
     * row and then selects the saved action. Except where an 開啟-only row returns early, every row
     * change resets the action choice to what detailB.state holds.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
            // The area panel is hidden at the start of every selection and shown again only for a
            // zone row further down.
            ActivityUserIotProgramSettingAction2.this.targetArea.setVisibility(8);
            if ((ActivityUserIotProgramSettingAction2.this.programUnit.info == null) || (ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB == null) || (ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.node.port == 0)) {
                return;
            }
            switch (ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.node.port) {
                case 15:
                case 339:
                case 301:
                case 303:
                case 304:
                case 306:
                case 307:
                case 328:
                case 329:
                case 330:
                case 331:
                    // These ports offer 關閉 and 開啟 on every device row.
                    ActivityUserIotProgramSettingAction2.this.actionSpinner.setAdapter(ActivityUserIotProgramSettingAction2.this.closeOpenAdapter);
                    break;
                case 308:
                case 336:
                    // 第一項可開/關，其餘只能開啟
                    if (paramInt >= 1) {
                        // Returning here skips the state restore below, because 開啟 is the only
                        // action row.
                        ActivityUserIotProgramSettingAction2.this.actionSpinner.setAdapter(ActivityUserIotProgramSettingAction2.this.openOnlyAdapter);
                        return;
                    }
                    ActivityUserIotProgramSettingAction2.this.actionSpinner.setAdapter(ActivityUserIotProgramSettingAction2.this.closeOpenAdapter);
                    break;
                case 302:
                case 337:
                    // 前兩項可開/關，其餘只能開啟
                    if (paramInt >= 2) {
                        ActivityUserIotProgramSettingAction2.this.actionSpinner.setAdapter(ActivityUserIotProgramSettingAction2.this.openOnlyAdapter);
                        return;
                    }
                    ActivityUserIotProgramSettingAction2.this.actionSpinner.setAdapter(ActivityUserIotProgramSettingAction2.this.closeOpenAdapter);
                    break;
                case 305:
                case 335:
                    // All stop/up/down rows act as 開啟, so there is no state to restore.
                    ActivityUserIotProgramSettingAction2.this.actionSpinner.setAdapter(ActivityUserIotProgramSettingAction2.this.openOnlyAdapter);
                    return;
                case 310:
                case 311:
                case 319:
                case 320:
                case 321:
                case 322:
                case 341: {
                    if (ActivityUserIotProgramSettingAction2.this.actionItems == null || ActivityUserIotProgramSettingAction2.this.actionItems.isEmpty()) {
                        // With no item list the action spinner shows a single 未知 row, and row 0 is
                        // selected.
                        ActivityUserIotProgramSettingAction2.this.actionSpinner.setAdapter(ActivityUserIotProgramSettingAction2.this.unknownAdapter);
                        ActivityUserIotProgramSettingAction2.this.actionSpinner.setSelection(0);
                        return;
                    }
                    // paramInt indexes actionItems directly, so the device spinner rows must stay
                    // in list order.
                    ActionItem itemData = ActivityUserIotProgramSettingAction2.this.actionItems.get(paramInt);
                    // builtIn chooses 關閉/開啟 over 解除/觸發. Both adapters have two rows, so the state
                    // restore below still maps to row 0 or row 1.
                    if (itemData.builtIn) {
                        ActivityUserIotProgramSettingAction2.this.actionSpinner.setAdapter(ActivityUserIotProgramSettingAction2.this.closeOpenAdapter);
                    } else {
                        ActivityUserIotProgramSettingAction2.this.actionSpinner.setAdapter(ActivityUserIotProgramSettingAction2.this.releaseTriggerAdapter);
                    }
                    // 防區設定類：顯示防區勾選區
                    if (itemData.type == 0x0A) {
                        ActivityUserIotProgramSettingAction2.this.targetArea.setVisibility(0);
                        // Port 319 hides the second area group, while every other item-list port
                        // shows it.
                        if (ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.node.port == 319) {
                            ActivityUserIotProgramSettingAction2.this.areaGroup2.setVisibility(8);
                        } else {
                            ActivityUserIotProgramSettingAction2.this.areaGroup2.setVisibility(0);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // This restores the saved action: any positive state maps to the second row, and
            // zero or less maps to the first.
            if (ActivityUserIotProgramSettingAction2.this.programUnit.info.detailB.state > 0) {
                paramInt = 1;
            } else {
                paramInt = 0;
            }
            ActivityUserIotProgramSettingAction2.this.actionSpinner.setSelection(paramInt);
        }

        @Override
        public void onNothingSelected(AdapterView<?> paramAdapterView) {
        }
    };

    DialogManager.TimeoutListener TimeOutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            // On timeout the progress dialog closes and an alert appears. Its negative button is
            // set to cancelListener and the other two buttons are cleared, so the only button
            // wired here ends the screen with RESULT_CANCELED.
            ActivityUserIotProgramSettingAction2.this.timeoutDialog.dismissProgress();
            ActivityUserIotProgramSettingAction2.this.timeoutDialog.setNegativeListener(ActivityUserIotProgramSettingAction2.this.cancelListener);
            ActivityUserIotProgramSettingAction2.this.timeoutDialog.setNeutralListener(null);
            ActivityUserIotProgramSettingAction2.this.timeoutDialog.setPositiveListener(null);
            ActivityUserIotProgramSettingAction2.this.timeoutDialog.showAlert(true, ActivityUserIotProgramSettingAction2.this.getString(R.string.dialog_title_message), ActivityUserIotProgramSettingAction2.this.getString(R.string.dialog_content_timeout));
        }
    };
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
            // Ends the screen with RESULT_CANCELED and without a result intent.
            ActivityUserIotProgramSettingAction2.this.setResult(RESULT_CANCELED);
            ActivityUserIotProgramSettingAction2.this.finish();
        }
    };
    /**
     * Dialog button listener whose click does nothing.
     */
    DialogInterface.OnClickListener nonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message paramMessage) {
            // Message 0 closes the progress dialog; any other what value returns without doing
            // anything.
            switch (paramMessage.what) {
                default:
                    return;

                case 0: {
                    ActivityUserIotProgramSettingAction2.this.timeoutDialog.dismissProgress();
                }
            }

            return;
        }
    };

    // 刷新目標裝置顯示與目前的動作設定
    private void refreshView() {
        String name;
        // Without info there is no target, so the placeholder icon and 未選定裝置 are shown and the
        // spinners are left alone.
        if (this.programUnit.info == null) {
            this.conditionIcon.setImageResource(R.drawable.img_select_icon00);
            this.conditionName.setText("未選定裝置");
            return;
        }
        // mainStream is the picked device record. Without it, the placeholder icon and the
        // no-device text are shown even when info exists.
        if (this.programUnit.mainStream != null) {
            this.imageLoader.loadIcon(this, this.conditionIcon, this.programUnit.mainStream);
        } else {
            this.conditionIcon.setImageResource(R.drawable.img_select_icon00);
        }
        if (this.programUnit.mainStream != null) {
            if (this.programUnit.mainStream != null) {
                name = this.programUnit.mainStream.name;
            } else {
                name = "";
            }
            // An empty device name falls back to the type name for detailB.node.port.
            if (name.equals("")) {
                name = DeviceLabels.getDeviceTypeName(getApplicationContext(), this.programUnit.info.detailB.node.port);
            }
            this.conditionName.setText(name);
        } else {
            this.conditionName.setText("未選定裝置");
        }

        // The delay and the selections are only restored when a target port exists.
        if ((this.programUnit.info.detailB == null) || (this.programUnit.info.detailB.node.port == 0)) {
            return;
        }
        // & 0xFF reads delay as 0 to 255, so the stored byte -1 shows as 255.
        int i = this.programUnit.info.detailB.delay & 0xFF;
        this.timeEdit.setText(Integer.toString(i));

        // Each case reverses the confirm click's mapping for the same ports, and unlisted ports
        // keep whatever the spinners already show. Selecting a device row here can fire
        // itemSelectedListener, which sets the action adapter for that row.
        switch (this.programUnit.info.detailB.node.port) {
            default:
                return;

            case 308:
            case 336: {
                String keyText = NetworkUtils.bytesToString(this.programUnit.info.detailB.mainKey);
                int storedIndex;
                try {
                    storedIndex = Integer.parseInt(keyText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    storedIndex = 0;
                }
                // Only mode 2 with a nonzero mainKey maps to a row: "3" selects row 2, while "0" or
                // unparsable text selects row 0.
                int spIdx = (this.programUnit.info.detailB.mode == 2 && storedIndex != 0) ? storedIndex - 1 : 0;
                this.deviceSpinner.setSelection(spIdx);
                // On rows from 1 the action spinner holds only 開啟, so index 0 is used there. On
                // row 0 the saved state picks 關閉 or 開啟.
                int opIdx = this.programUnit.info.detailB.state > 0 ? 1 : 0;
                this.actionSpinner.setSelection(spIdx >= 1 ? 0 : opIdx);
                return;
            }

            case 15:
            case 306:
            case 307:
            case 328:
            case 329:
            case 330:
            case 331:
            case 339: {
                // mainKey holds the row index itself, so "2" selects row 2 and unparsable text
                // selects row 0.
                String keyText = NetworkUtils.bytesToString(this.programUnit.info.detailB.mainKey);
                int scIdx;
                try {
                    scIdx = Integer.parseInt(keyText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    scIdx = 0;
                }
                this.deviceSpinner.setSelection(scIdx);
                int opIdx = this.programUnit.info.detailB.state > 0 ? 1 : 0;
                this.actionSpinner.setSelection(opIdx);
                return;
            }

            case 301:
            case 303:
            case 304:
                // These ports have one device row. The action row is 1 for any positive state and
                // 0 otherwise.
                this.deviceSpinner.setSelection(0);
                if (this.programUnit.info.detailB.state > 0) {
                    this.actionSpinner.setSelection(1);
                    return;
                } else {
                    this.actionSpinner.setSelection(0);
                    return;
                }

            case 310:
            case 311:
            case 319:
            case 320:
            case 321:
            case 322:
            case 341: {
                if (this.actionItems == null || this.actionItems.isEmpty()) return;
                int itemCount = this.actionItems.size();
                // The saved row is found by matching mode against the item type and the mainKey
                // text against the item value. The first match wins, and no match selects row 0
                // (防區設定). A saved zone mask such as "5" does not equal the zone item's initial
                // "0", but it still lands on row 0 through that fallback unless a device item
                // matches first.
                String serverValue = NetworkUtils.bytesToString(this.programUnit.info.detailB.mainKey);
                byte serverKind = this.programUnit.info.detailB.mode;
                int matchIdx = 0;
                for (int k = 0; k < itemCount; k++) {
                    ActionItem item = this.actionItems.get(k);
                    if (serverKind == item.type && item.value.equals(serverValue)) {
                        matchIdx = k;
                        break;
                    }
                }
                this.deviceSpinner.setSelection(matchIdx);

                // 恢復防區 checkbox（只在防區設定類別時有意義）
                if (serverKind == 0x0A) {
                    // The mask bits map back to the boxes, so "5" checks areas 1 and 3. Boxes are
                    // only ever set to checked here, never cleared. Unparsable text leaves the
                    // mask at 0, so no box changes.
                    int preTimeVal = 0;
                    try {
                        preTimeVal = Integer.parseInt(serverValue);
                    } catch (NumberFormatException ignored) {}
                    if ((preTimeVal & 0x01) != 0) this.area01Check.setChecked(true);
                    if ((preTimeVal & 0x02) != 0) this.area02Check.setChecked(true);
                    if ((preTimeVal & 0x04) != 0) this.area03Check.setChecked(true);
                    if ((preTimeVal & 0x08) != 0) this.area04Check.setChecked(true);
                }

                // Both action adapters used for item rows have two rows, so 0 or 1 is always in
                // range here.
                int opIdx2 = this.programUnit.info.detailB.state > 0 ? 1 : 0;
                this.actionSpinner.setSelection(opIdx2);
                return;
            }

            case 302:
            case 337: {
                String keyText = NetworkUtils.bytesToString(this.programUnit.info.detailB.mainKey);
                int storedIndex;
                try {
                    storedIndex = Integer.parseInt(keyText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    storedIndex = 0;
                }
                // Any mode other than 2 resets the selection to row 0.
                if (this.programUnit.info.detailB.mode != 2) {
                    storedIndex = 0;
                }
                this.deviceSpinner.setSelection(storedIndex);
                int opIdx = this.programUnit.info.detailB.state > 0 ? 1 : 0;
                // Rows 0 and 1 keep the saved action. Rows 2 to 4 use index 0, the only 開啟 row.
                int actIdx = storedIndex < 2 ? opIdx : 0;
                this.actionSpinner.setSelection(actIdx);
                return;
            }

            case 305:
            case 335: {
                String keyText = NetworkUtils.bytesToString(this.programUnit.info.detailB.mainKey);
                int storedIndex;
                try {
                    storedIndex = Integer.parseInt(keyText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    storedIndex = 0;
                }
                // For mode 2, "2" selects row 0 ("停") and "4" selects row 2 ("下"). Other modes
                // select row 0.
                int spIdx = this.programUnit.info.detailB.mode == 2 ? storedIndex - 2 : 0;
                this.deviceSpinner.setSelection(spIdx);
                // Action index 0 is used because these ports show only 開啟.
                this.actionSpinner.setSelection(0);
                return;
            }
        }
    }

    // 依裝置的項目資料建立 actionItems 列表
    private void loadActionItems() {
        // Only the listed mainStream.deviceTypeCode values get an item list. For other codes, or with no
        // mainStream, actionItems is left as it was.
        if (this.programUnit == null || this.programUnit.mainStream == null) return;
        // This check uses mainStream.deviceTypeCode, while the spinner and save code switch on
        // detailB.node.port.
        short code = this.programUnit.mainStream.deviceTypeCode;
        boolean supported = false;
        switch (code) {
            case 310: case 311: case 341:
            case 319: case 320: case 321: case 322:
                supported = true;
                break;
        }
        if (!supported) return;

        // A new list replaces any earlier one, so picking another device drops the old items and
        // any mask saved in them.
        this.actionItems = new ArrayList<>();

        // 第一個：防區設定（用 checkbox 設定），本地產生
        ActionItem zoneItem = new ActionItem();
        zoneItem.builtIn = true;
        zoneItem.type = 0x0A;
        zoneItem.value = "0";
        zoneItem.label = "防區設定";
        this.actionItems.add(zoneItem);

        ActionItem deviceItem2;
        int index = 0;
        // Null entries are skipped, so device entries start at list index 1 and can sit at
        // different positions than in camAccounts.
        while (index < this.programUnit.mainStream.wirelessBoxInfo.camAccounts.length) {
            if (this.programUnit.mainStream.wirelessBoxInfo.camAccounts[index] != null) {
                deviceItem2 = new ActionItem();
                deviceItem2.builtIn = true;
                // Each device item copies type, id text and name text from its camAccounts entry.
                // On save, type becomes mode, id becomes mainKey and name becomes activeKey.
                deviceItem2.type = this.programUnit.mainStream.wirelessBoxInfo.camAccounts[index].type;
                deviceItem2.value = NetworkUtils.bytesToString(this.programUnit.mainStream.wirelessBoxInfo.camAccounts[index].id);
                deviceItem2.label = NetworkUtils.bytesToString(this.programUnit.mainStream.wirelessBoxInfo.camAccounts[index].name);
                this.actionItems.add(deviceItem2);
            }
            index++;
        }
    }

    private void setupActionSpinners() {
        // A missing mainStream is replaced by a blank DeviceRecord so that the name fields below
        // can still be read.
        DeviceRecord device = this.programUnit.mainStream;
        if (device == null) {
            device = new DeviceRecord((short) 0);
        }
        // Without a target port only the 未知 row is shown, and the action spinner is not touched.
        if ((this.programUnit.info == null) || (this.programUnit.info.detailB == null) || (this.programUnit.info.detailB.node.port == 0)) {
            this.deviceSpinner.setAdapter(this.unknownAdapter);
            return;
        }
        switch (this.programUnit.info.detailB.node.port) {
            case 301:
            {
                // Each empty stored name falls back to a numbered 開關 label. The row order built
                // here is what the confirm click encodes.
                String single_label1 = device.auxiliaryInfo.switchName;
                if (single_label1.equals("")) single_label1 = "開關1";
                this.singleOnAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix, new String[]{single_label1});
                this.singleOnAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                this.deviceSpinner.setAdapter(this.singleOnAdapter);
                break;
            }
            case 303:
            case 304:
                this.singleOnAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix, new String[]{"開關1"});
                this.singleOnAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                this.deviceSpinner.setAdapter(this.singleOnAdapter);
                break;
            case 302:
            case 337:
            {
                String two_label1 = device.doorInfo.relay1Name;
                if (two_label1.equals("")) two_label1 = "開關1";
                String two_label2 = device.doorInfo.relay2Name;
                if (two_label2.equals("")) two_label2 = "開關2";
                // Rows 0 and 1 are relays and rows 2 to 4 are 停, 上, 下. The confirm click stores
                // the row index itself as the key.
                this.fiveOptionAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix, new String[]{two_label1, two_label2, "停", "上", "下"});
                this.fiveOptionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                this.deviceSpinner.setAdapter(this.fiveOptionAdapter);
                break;
            }
            case 305:
            case 335:
                // Rows 0 to 2 are 停, 上, 下, which the confirm click stores as "2" to "4".
                this.deviceSpinner.setAdapter(this.stopUpDownAdapter);
                break;
            case 306:
            {
                String kp5_label1 = device.calibration.relay1Name;
                if (kp5_label1.equals("")) kp5_label1 = "開關1";
                String kp5_label2 = device.calibration.relay2Name;
                if (kp5_label2.equals("")) kp5_label2 = "開關2";
                String kp5_label3 = device.calibration.relay3Name;
                if (kp5_label3.equals("")) kp5_label3 = "開關3";
                String kp5_label4 = device.calibration.relay4Name;
                if (kp5_label4.equals("")) kp5_label4 = "開關4";
                String kp5_label5 = device.calibration.relay5Name;
                if (kp5_label5.equals("")) kp5_label5 = "開關5";
                this.fiveSwitchAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix, new String[]{kp5_label1, kp5_label2, kp5_label3, kp5_label4, kp5_label5});
                this.fiveSwitchAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                this.deviceSpinner.setAdapter(this.fiveSwitchAdapter);
                break;
            }
            case 15:
            case 307:
            {
                String kp_label1 = device.channelConfig.relay1Name;
                if (kp_label1.equals("")) kp_label1 = "開關1";
                String kp_label2 = device.channelConfig.relay2Name;
                if (kp_label2.equals("")) kp_label2 = "開關2";
                String kp_label3 = device.channelConfig.relay3Name;
                if (kp_label3.equals("")) kp_label3 = "開關3";
                String kp_label4 = device.channelConfig.relay4Name;
                if (kp_label4.equals("")) kp_label4 = "開關4";
                String kp_label5 = device.channelConfig.relay5Name;
                if (kp_label5.equals("")) kp_label5 = "開關5";
                this.fiveSwitchAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix, new String[]{kp_label1, kp_label2, kp_label3, kp_label4, kp_label5});
                this.fiveSwitchAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                this.deviceSpinner.setAdapter(this.fiveSwitchAdapter);
                break;
            }
            case 308:
            case 336:
            {
                String standard_label1 = device.doorInfo.relay1Name;
                if (standard_label1.equals("")) standard_label1 = "開關1";
                // Relay at row 0, then 停, 上, 下 at rows 1 to 3, which the confirm click stores as
                // "2" to "4".
                this.fourOptionAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix, new String[]{standard_label1, "停", "上", "下"});
                this.fourOptionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                this.deviceSpinner.setAdapter(this.fourOptionAdapter);
                break;
            }
            case 328:
            case 339:
            {
                String sw2_label1 = device.extInfo.relay1Name;
                String sw2_label2 = device.extInfo.relay2Name;
                if (sw2_label1.equals("")) sw2_label1 = "開關1";
                if (sw2_label2.equals("")) sw2_label2 = "開關2";
                this.switchLockAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix, new String[]{sw2_label1, sw2_label2, "電子鎖"});
                this.switchLockAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                this.deviceSpinner.setAdapter(this.switchLockAdapter);
                break;
            }
            case 329:
            {
                String sw_label1 = device.extInfo.relay1Name;
                if (sw_label1.equals("")) sw_label1 = "開關1";
                this.switchLockOneAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix, new String[]{sw_label1, "電子鎖"});
                this.switchLockOneAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                this.deviceSpinner.setAdapter(this.switchLockOneAdapter);
                break;
            }
            case 330:
            case 331:
                // 330 and 331 show only 電子鎖, at row 0.
                this.deviceSpinner.setAdapter(this.lockOnlyAdapter);
                break;
            case 310:
            case 311:
            case 319:
            case 320:
            case 321:
            case 322:
            case 341:
                // 用 actionItems 建立 deviceSpinner（含防區設定項目）
                if (this.actionItems == null || this.actionItems.isEmpty()) {
                    this.deviceSpinner.setAdapter(this.unknownAdapter);
                    break;
                }
                // Labels are copied in list order, so each spinner row index equals its
                // actionItems index.
                int itemCount = this.actionItems.size();
                String[] itemLabels = new String[itemCount];
                for (int k = 0; k < itemCount; k++) {
                    itemLabels[k] = this.actionItems.get(k).label;
                }
                this.itemListAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix, itemLabels);
                this.itemListAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                this.deviceSpinner.setAdapter(this.itemListAdapter);
                break;
            default:
                break;
        }

        // The listener is called directly with position 0 so the action spinner matches row 0
        // right away instead of waiting for the spinner's own callback. The view and id arguments
        // it receives are not read.
        this.deviceSpinner.setSelection(0);
        this.itemSelectedListener.onItemSelected(null, this.actionSpinner, 0, this.actionSpinner.getId());
    }

    @Override
    protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        // Codes of -77 or lower close this screen as well and pass the same code on to this
        // screen's caller.
        if (paramInt2 <= -77) {
            setResult(paramInt2);
            finish();
        } else {
            // Clearing the flag lets the onResume that follows this result keep the screen open.
            this.pendingResult = false;
            // -1 is RESULT_OK. A cancelled return, or one without data, changes nothing.
            if ((paramInt1 == 61) && (paramInt2 == -1) && (paramIntent != null)) {
                LegacyCameraSlotStore.LegacySlotItem selectedUnit = (LegacyCameraSlotStore.LegacySlotItem) paramIntent.getSerializableExtra("PROG_UNITONE");
                if (selectedUnit != null) {
                    // The current target node is passed to the picked record's storeStamp before
                    // that record becomes mainStream. This step reads programUnit.info.detailB, so
                    // the unit must already carry one.
                    selectedUnit.key.key.storeStamp(this.programUnit.info.detailB.node);
                    this.programUnit.mainStream = selectedUnit.key.key;
                    // Order matters: the spinners are built from the new item list, and
                    // refreshView then selects rows in those spinners.
                    loadActionItems();
                    setupActionSpinners();
                    refreshView();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
        if (this.lastOrientation != paramConfiguration.orientation) {
            this.lastOrientation = paramConfiguration.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_user_iotprogram_setting_action);
        this.node = ((GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE"));
        this.programList = ((LegacyCameraSlotStore) getIntent().getSerializableExtra("PROG_LIST"));
        this.programUnit = ((LegacyCameraSlotStore.LegacySlotItem) getIntent().getSerializableExtra("PROG_UNIT_ONE"));
        // delayLimit defaults to 255 when the caller sends no limit, which matches the one-byte
        // range of delay.
        this.delayLimit = getIntent().getIntExtra("DELAY_TIME_LIMIT", 255);
        this.pendingResult = false;
        this.imageLoader = new DeviceIconLoader();
        this.timeoutDialog = new DialogManager(this);
        this.foregroundReceiver = new Receive_Foreground(this);
        this.conditionIcon = ((ImageView) findViewById(R.id.imgConditionIcon_user_iotprogram_setting_action));
        this.conditionName = ((TextView) findViewById(R.id.txtConditionName_user_iotprogram_setting_action));
        this.deviceSpinner = ((Spinner) findViewById(R.id.spinActDevice_user_iotprogram_setting_action));
        this.timeEdit = ((EditText) findViewById(R.id.editActTime_user_iotprogram_setting_action));
        this.actionSpinner = ((Spinner) findViewById(R.id.spinActAct_user_iotprogram_setting_action));
        this.targetArea = ((LinearLayout) findViewById(R.id.llayoutTargetArea_user_iotprogram_setting_action));
        this.areaGroup2 = ((LinearLayout) findViewById(R.id.llayoutAreaGroup2_user_iotprogram_setting_action));
        this.area01Check = ((CheckBox) findViewById(R.id.chkArea01_user_iotprogram_setting_action));
        this.area02Check = ((CheckBox) findViewById(R.id.chkArea02_user_iotprogram_setting_action));
        this.area03Check = ((CheckBox) findViewById(R.id.chkArea03_user_iotprogram_setting_action));
        this.area04Check = ((CheckBox) findViewById(R.id.chkArea04_user_iotprogram_setting_action));
        LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.llayoutCondition_user_iotprogram_setting_action);
        ImageView imageView1 = (ImageView) findViewById(R.id.imgBack_user_iotprogram_setting_action);
        ImageView imageView2 = (ImageView) findViewById(R.id.imgHome_user_iotprogram_setting_action);
        ImageView imageView3 = (ImageView) findViewById(R.id.imgSetup_user_iotprogram_setting_action);
        // The home icon is made invisible (4) but keeps its space, and the setup icon is shown as
        // the confirm image.
        imageView2.setVisibility(4);
        imageView3.setImageResource(R.drawable.img_sure);
        this.unknownAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"未知"});
        this.singleOnAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"開關1"});
        this.fiveOptionAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"開關1", "開關2", "停", "上", "下"});
        this.fourOptionAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"開關1", "停", "上", "下"});
        this.stopUpDownAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"停", "上", "下"});
        this.fiveSwitchAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"開關1", "開關2", "開關3", "開關4", "開關5"});
        this.switchLockAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"開關1", "開關2", "電子鎖"});
        this.switchLockOneAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"開關1", "電子鎖"});
        this.lockOnlyAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"電子鎖"});
        this.closeOpenAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"關閉", "開啟"});
        this.openOnlyAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"開啟"});
        this.releaseTriggerAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, new String[]{"解除", "觸發"});
        this.unknownAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.singleOnAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.fiveOptionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.fourOptionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.stopUpDownAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.fiveSwitchAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.switchLockAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.switchLockOneAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.lockOnlyAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.closeOpenAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.openOnlyAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.releaseTriggerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // Only the device spinner gets a selection listener. The action spinner's choice is read
        // only when confirm is clicked.
        this.deviceSpinner.setAdapter(this.unknownAdapter);
        this.deviceSpinner.setOnItemSelectedListener(this.itemSelectedListener);
        this.actionSpinner.setAdapter(this.unknownAdapter);
        // These must run in this order: setupActionSpinners reads actionItems, and refreshView
        // selects rows in the adapters that setupActionSpinners sets.
        loadActionItems();
        setupActionSpinners();
        refreshView();
        imageView3.setClickable(true);
        imageView3.setOnClickListener(this.clickListener);
        imageView1.setClickable(true);
        imageView1.setOnClickListener(this.clickListener);
        linearLayout1.setClickable(true);
        linearLayout1.setOnClickListener(this.clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the icon loader's cache and bitmap when the screen is destroyed.
        this.imageLoader.clearCache();
        this.imageLoader.releaseBitmap();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The connection and the foreground receiver are only touched when a session was passed
        // in, which matches the condition in onResume.
        if (this.node != null) {
            NetClient.getInstance().disconnect();
            this.foregroundReceiver.unregister();
        }
        // Any open alert is closed on pause, and the icon cache is cleared as well.
        this.timeoutDialog.dismissAlert();
        this.imageLoader.clearCache();
    }

    @Override
    public void onPointerCaptureChanged(boolean paramBoolean) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Still set means the screen resumed without a child result in between, for example after
        // being paused and resumed. It then ends with code -77, which onActivityResult passes
        // upward in any caller that uses the same check.
        if (this.pendingResult) {
            setResult(-77);
            finish();
            return;
        }
        this.pendingResult = true;
        if (this.node != null) {
            this.foregroundReceiver.register();
            // connect is given a new SessionData together with the empty listeners defined above.
            GuardedConnection.SessionData data = new GuardedConnection.SessionData();
            NetClient.getInstance().connect(getApplicationContext(), data, 0, this.recvListener, this.connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * One row of the item list. type goes into detailB.mode, value (cut to 11 bytes) into mainKey
     * and label (cut to 32 bytes) into activeKey. builtIn picks "關閉/開啟" over "解除/觸發" for the action
     * spinner.
     */
    public class ActionItem {
        public byte type;
        public boolean builtIn;
        /**
         * For the zone row, value starts as "0", and each confirm click overwrites it with the
         * area mask text.
         */
        public String value;
        public String label = "";
    }
}
