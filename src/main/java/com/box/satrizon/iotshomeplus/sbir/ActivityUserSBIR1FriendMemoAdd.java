/*
 * Lets the user create or edit a friend memo trigger (an AppDatabase.Trigger) and pick exactly one
 * of three trigger modes: immediate, a chosen date and time, or a door event on a selected device
 * after a delay. onCreate reads the trigger, the edit flag and the two phone numbers from the
 * launching intent. It then fills the shared year-to-second fields from the clock or from the
 * stored chronoDate, and copies everything into the widgets. The shared click listener keeps the
 * mode check boxes exclusive. On finish it validates the input, saves locally, sends a JSON event
 * message and returns the trigger to the caller. onResume and onPause open and close a NetClient
 * connection around the visible period.
 */
package com.box.satrizon.iotshomeplus.sbir;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.ResponseRequestTask;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppDatabase;
import app.util.AppLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller gets one of three results: RESULT_OK with the trigger under FRIEND_OBJ,
 * RESULT_CANCELED after the timeout alert, or a code of -77 or lower. A code that low either comes
 * from this screen's own onResume or is passed up from a child activity.
 */
public class ActivityUserSBIR1FriendMemoAdd extends Activity
{
    /**
     * -1 means no orientation has been recorded yet; onConfigurationChanged only stores the newest
     * value.
     */
    private int orientation = -1;
    /**
     * returning becomes true on the first onResume and is cleared by onActivityResult. Coming back
     * from the device picker therefore does not end the screen, but any other later resume does.
     * editMode comes from the EDIT_MODE extra and chooses between "Update" and "Add" and between
     * parsing chronoDate and using the clock.
     */
    private boolean returning, editMode;
    private DialogManager dialogHelper;
    private Receive_Foreground receiveForeground;
    private AppDatabase memoStore;
    /**
     * rootPhone is sent as FromUserName. A non-empty targetPhone replaces memo.userPhone when
     * saving.
     */
    private String rootPhone, targetPhone;
    /**
     * month is kept 1-based (Calendar month + 1), so the date picker is given month - 1. second is
     * set to 0 in onCreate, and only the immediate branch of the save step sets it from the clock.
     */
    private int year, month, day, hour, minute, second;
    EditTextByteLength memoEdit;
    Button btnQuick01, btnQuick02, btnQuick03, btnQuick04, btnQuick05, btnQuick06, btnTriggerDTDate, btnTriggerDTTime, btnTriggerDev;
    CheckBox chkTriggerNow, chkTriggerDT, chkTriggerDev;
    LinearLayout llayoutTriggerDT, llayoutTriggerDev;
    Spinner spinDevCond;
    EditText editDelayTime;
    /**
     * In edit mode the launching intent must supply this trigger, because onCreate parses its
     * chronoDate without a null check. In add mode a new one is created when none is passed.
     */
    AppDatabase.Trigger memo;


    /**
     * Receives packets on the connection that onResume opens. Only packets whose second byte is 4
     * get past the type check, which needs at least three bytes.
     */
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String s, int i, byte[] bytes) {

        }

        @Override
        public void onRecv(byte[] bytes, GuardedConnection.SessionData sessionData, int i, int j) {
            if (bytes[1] == (byte)4)
            {
                byte action = bytes[2];
            }
        }
    };
    /**
     * None of the callbacks do anything, so whether the connection succeeds does not change this
     * screen.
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
     * Swaps the progress dialog for a timeout alert. The only listener left on the alert is the
     * negative one, which cancels and finishes. The neutral and positive listeners are set to null
     * so that handlers from an earlier alert cannot fire.
     */
    private DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
        dialogHelper.dismissProgress();
        dialogHelper.setNegativeListener(negativeListener);
        dialogHelper.setNeutralListener(null);
        dialogHelper.setPositiveListener(null);

        dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };
    /**
     * Handles every clickable widget, switching on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.imgBack_user_sbir1_friend_memo_add:
                    onBackPressed ();
                    break;
                case R.id.imgFinish_user_sbir1_friend_memo_add: {
                    // Counts the checked mode boxes; anything other than exactly one shows a toast
                    // and keeps the screen open. For example, with no box checked the count is 0
                    // and the save is refused.
                    int selection = 0;
                    if (chkTriggerNow.isChecked()) {
                        selection++;
                    }
                    if (chkTriggerDT.isChecked()) {
                        selection++;
                    }
                    if (chkTriggerDev.isChecked()) {
                        selection++;
                    }
                    if (selection != 1) {
                        Toast.makeText(getApplicationContext(), "需選擇明確的觸發條件", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // devName stays empty until onActivityResult fills it from the device picker,
                    // so a device trigger without a chosen device is refused. devName must be
                    // non-null for this equals call.
                    if (chkTriggerDev.isChecked() && (memo.devName.equals(""))) {
                        Toast.makeText(getApplicationContext(), "請選擇觸發裝置", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // When the text is not an integer, such as "" or "abc", the value stays -1.
                    // The device check below then rejects it; for the other two modes the value is
                    // ignored.
                    Integer delaytime = -1;
                    try {
                        delaytime = Integer.parseInt(editDelayTime.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (chkTriggerDev.isChecked() && (delaytime < 0)) {
                        Toast.makeText(getApplicationContext(), "請填寫正確延遲時間", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (targetPhone != null && !targetPhone.equals("")) {
                        memo.userPhone = targetPhone;
                    }
                    memo.content = memoEdit.getText().toString();
                    String date, time;
                    // Immediate mode stamps the current time, seconds included, in the same
                    // "yyyy/MM/dd HH:mm:ss" layout that onCreate parses. For example, hour 9,
                    // minute 7 and second 2 give "09:07:02".
                    if (chkTriggerNow.isChecked()) {
                        memo.triggerType = 2;
                        Calendar cal = Calendar.getInstance();
                        year = cal.get(Calendar.YEAR);
                        month = cal.get(Calendar.MONTH) + 1;
                        day = cal.get(Calendar.DATE);
                        hour = cal.get(Calendar.HOUR_OF_DAY);
                        minute = cal.get(Calendar.MINUTE);
                        second = cal.get(Calendar.SECOND);

                        date = String.format(Locale.US, "%04d", year) + "/" +
                               String.format(Locale.US, "%02d", month) + "/" +
                               String.format(Locale.US, "%02d", day);
                        time = String.format(Locale.US, "%02d", hour) + ":" +
                               String.format(Locale.US, "%02d", minute) + ":" +
                               String.format(Locale.US, "%02d", second);
                        memo.chronoDate = date + " " + time;
                    }
                    else if (chkTriggerDT.isChecked()) {
                        memo.triggerType = 0;
                        date = String.format(Locale.US, "%04d", year) + "/" +
                               String.format(Locale.US, "%02d", month) + "/" +
                               String.format(Locale.US, "%02d", day);
                        time = String.format(Locale.US, "%02d", hour) + ":" +
                               String.format(Locale.US, "%02d", minute) + ":" +
                               String.format(Locale.US, "%02d", second);
                        memo.chronoDate = date + " " + time;
                    }
                    else if (chkTriggerDev.isChecked()) {
                        memo.triggerType = 1;
                        memo.devCond = spinDevCond.getSelectedItemPosition();
                        memo.delayTime = delaytime;
                    }
                    // The creation time is set only once, so an edit keeps the original value. The
                    // lookup below also uses it as a key.
                    if (memo.createTimeMs == 0) {
                        memo.createTimeMs = System.currentTimeMillis();
                    }
                    memoStore.saveTrigger(memo);
                    // A trigger that still has rowId -1 after saving is looked up by user phone,
                    // data type and creation time. The first match is copied into memo, so that
                    // SerialNo carries the row id from that match.
                    if (memo.rowId == -1) {
                        AppDatabase.Trigger[] results = memoStore.query01Timers(memo.userPhone, memo.dataType, memo.createTimeMs);
                        if ((results != null) && (results.length > 0)) {
                            memo.copyFrom(results[0]);
                        }
                    }
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("Action", editMode ? "Update" : "Add");
                        jobj.put("SerialNo", Long.toString(memo.rowId));
                        jobj.put("ToUserName", memo.userPhone);
                        jobj.put("FromUserName", rootPhone);
                        jobj.put("Message", memo.content);

                        // triggerType 0 or 2 maps to "Time". Otherwise devCond 0 maps to "Door
                        // Open" and any other value to "Door Close".
                        String etype;
                        if (memo.triggerType == 0 || memo.triggerType == 2)
                            etype = "Time";
                        else
                            etype = (memo.devCond == 0) ? "Door Open" : "Door Close";
                        jobj.put("EventType", etype);

                        // Every field is sent whatever the mode. A device trigger, for instance,
                        // still sends whatever chronoDate the trigger already held.
                        jobj.put("ActionTime", memo.chronoDate);
                        jobj.put("EventTriggerMachineMasterID", memo.devBoxMac);
                        jobj.put("EventTriggerMachineSubID", memo.devMac);
                        jobj.put("DelayTime", memo.delayTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If a put throws, the exception is only printed, and the partly built object
                    // is still serialised and sent.
                    String message = jobj.toString();
                    // The task is given the endpoint address and the JSON text. The activity goes
                    // on to return its result and finish without waiting for the task.
                    ResponseRequestTask response_request_task = new ResponseRequestTask(ActivityUserSBIR1FriendMemoAdd.this);
                    response_request_task.execute(new String[]{"https://events.example:51190/EventMessage", message});

                    // The caller receives the updated trigger, with any row id filled in above.
                    Intent it = new Intent();
                    it.putExtra("FRIEND_OBJ", memo);
                    setResult(Activity.RESULT_OK, it);
                    finish();
                    break;
                }
                // Checking one box clears the other two. Unchecking leaves all three clear, which
                // the finish step then rejects.
                case R.id.chkTriggerNow_user_sbir1_friend_memo_add:
                    if (chkTriggerNow.isChecked()) {
                        chkTriggerDT.setChecked(false);
                        chkTriggerDev.setChecked(false);
                    }
                    updateTriggerLayouts();
                    break;
                case R.id.chkTriggerDT_user_sbir1_friend_memo_add:
                    if (chkTriggerDT.isChecked()) {
                        chkTriggerNow.setChecked(false);
                        chkTriggerDev.setChecked(false);
                    }
                    updateTriggerLayouts();
                    break;
                case R.id.chkTriggerDev_user_sbir1_friend_memo_add:
                    if (chkTriggerDev.isChecked()) {
                        chkTriggerNow.setChecked(false);
                        chkTriggerDT.setChecked(false);
                    }
                    updateTriggerLayouts();
                    break;
                // DatePickerDialog months are 0-based, so the dialog is given month - 1 and the
                // result is stored + 1. Picking the third month, for example, gives monthOfYear 2,
                // stores 3 and shows "/03/" in the label.
                case R.id.btnTriggerDTDate_user_sbir1_friend_memo_add:
                    DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityUserSBIR1FriendMemoAdd.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            ActivityUserSBIR1FriendMemoAdd.this.year = year;
                            ActivityUserSBIR1FriendMemoAdd.this.month = monthOfYear + 1;
                            ActivityUserSBIR1FriendMemoAdd.this.day = dayOfMonth;
                            String date = String.format(Locale.US, "%04d", ActivityUserSBIR1FriendMemoAdd.this.year) + "/" +
                                          String.format(Locale.US, "%02d", ActivityUserSBIR1FriendMemoAdd.this.month) + "/" +
                                          String.format(Locale.US, "%02d", ActivityUserSBIR1FriendMemoAdd.this.day);
                            btnTriggerDTDate.setText(date);
                        }
                    }, year, month - 1, day);
                    datePickerDialog.show();
                    break;
                // Uses a 24-hour picker. Only hour and minute are stored, and the label always
                // ends in ":00".
                case R.id.btnTriggerDTTime_user_sbir1_friend_memo_add:
                    TimePickerDialog timePickerDialog = new TimePickerDialog(ActivityUserSBIR1FriendMemoAdd.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            ActivityUserSBIR1FriendMemoAdd.this.hour = hourOfDay;
                            ActivityUserSBIR1FriendMemoAdd.this.minute = minute;
                            String time = String.format(Locale.US, "%02d", ActivityUserSBIR1FriendMemoAdd.this.hour) + ":" +
                                          String.format(Locale.US, "%02d", ActivityUserSBIR1FriendMemoAdd.this.minute) + ":" +
                                          "00";
                            btnTriggerDTTime.setText(time);
                        }
                    }, hour, minute, true);
                    timePickerDialog.show();
                    break;
                // Request code 62 is the one onActivityResult checks to accept the selected
                // DEVICE.
                case R.id.btnTriggerDev_user_sbir1_friend_memo_add:
                    Intent it = new Intent(ActivityUserSBIR1FriendMemoAdd.this,
                            ActivityUserSBIR1FriendMemoSelectDevice.class);
                    ActivityUserSBIR1FriendMemoAdd.this.startActivityForResult(it, 62);
                    break;
                // Each quick button appends its label to the memo text. The byte-length limit set
                // in onCreate (250) is checked against the text before the label is added.
                case R.id.btnQuick01_user_sbir1_friend_memo_add:
                case R.id.btnQuick02_user_sbir1_friend_memo_add:
                case R.id.btnQuick03_user_sbir1_friend_memo_add:
                case R.id.btnQuick04_user_sbir1_friend_memo_add:
                case R.id.btnQuick05_user_sbir1_friend_memo_add:
                case R.id.btnQuick06_user_sbir1_friend_memo_add:
                    Button quickButton = (Button) v;
                    String text = memoEdit.getText().toString();
                    if (text.getBytes().length >= memoEdit.getMaxByteLength())
                        break;
                    text += quickButton.getText().toString();
                    // The cursor is moved to the end of the new text, so the value read from
                    // getSelectionEnd is replaced at once.
                    int selection = memoEdit.getSelectionEnd();
                    selection = text.length();
                    memoEdit.setText(text);
                    // If the field holds fewer characters than text.length(), setSelection throws.
                    // The exception is only printed and the cursor stays where it was.
                    try {
                        memoEdit.setSelection(selection);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Used by the timeout alert: it returns RESULT_CANCELED and closes the screen.
     */
    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        }
    };
    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };
    /**
     * Message 0 closes the progress dialog; any other message code is ignored.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case 0:
                    dialogHelper.dismissProgress();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Copies the trigger into the widgets. triggerType 0 checks date-time, 1 checks device, and
     * any other value, including the default 2, checks immediate. The date and time labels come
     * from the year-to-minute fields rather than from chronoDate, so onCreate must set those
     * fields before calling this.
     */
    private void populateFields() {
        String date, time;
        memoEdit.setText(memo.content);
        switch (memo.triggerType) {
            case 0:
                chkTriggerNow.setChecked(false);
                chkTriggerDT.setChecked(true);
                chkTriggerDev.setChecked(false);
                break;
            case 1:
                chkTriggerNow.setChecked(false);
                chkTriggerDT.setChecked(false);
                chkTriggerDev.setChecked(true);
                break;
            default:
                chkTriggerNow.setChecked(true);
                chkTriggerDT.setChecked(false);
                chkTriggerDev.setChecked(false);
                break;
        }
        // Shows a placeholder prompt while no device has been chosen.
        btnTriggerDev.setText(!memo.devName.equals("") ? memo.devName : "請選擇觸發裝置");
        // devCond must be a valid spinner index (0 or 1), because the adapter is set before this
        // call.
        spinDevCond.setSelection(memo.devCond);
        editDelayTime.setText(Integer.toString(memo.delayTime));
        date = String.format(Locale.US, "%04d", year) + "/" +
               String.format(Locale.US, "%02d", month) + "/" +
               String.format(Locale.US, "%02d", day);
        time = String.format(Locale.US, "%02d", hour) + ":" +
               String.format(Locale.US, "%02d", minute) + ":" +
               "00";
        btnTriggerDTDate.setText(date);
        btnTriggerDTTime.setText(time);
    }
    /**
     * Shows only the detail panel of the checked mode. Immediate mode, or no mode at all, shows
     * neither panel.
     */
    private void updateTriggerLayouts() {
        if (chkTriggerDT.isChecked()) {
            llayoutTriggerDT.setVisibility(View.VISIBLE);
        }
        else {
            llayoutTriggerDT.setVisibility(View.GONE);
        }
        if (chkTriggerDev.isChecked()) {
            llayoutTriggerDev.setVisibility(View.VISIBLE);
        }
        else {
            llayoutTriggerDev.setVisibility(View.GONE);
        }
    }

    /**
     * A result of -77 or lower is passed on to this screen's own caller and the screen finishes,
     * so a stack of screens closes in turn. Any other result clears returning, so that the
     * onResume that follows does not close the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DeviceRecord device;

        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
        else {
            returning = false;
            if (requestCode == 62) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Maps the picked device onto the trigger: macAddress to devBoxMac,
                        // sequence to devMac, deviceTypeCode to devId, and name to devName and the
                        // button label.
                        device = (DeviceRecord) data.getSerializableExtra("DEVICE");
                        if (device != null) {
                            memo.devBoxMac = device.macAddress;
                            memo.devMac = device.sequence;
                            memo.devId = device.deviceTypeCode;
                            memo.devName = device.name;
                            btnTriggerDev.setText(memo.devName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only records the new orientation; the layout is not rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sbir1_friend_memo_add);

        AppLogger.logInfo("ActivityUserSBIR1FriendMemoAdd", "onCreate");

        // Reads the trigger, the edit flag, the sender phone and the optional target phone passed
        // by the launching activity.
        memo = (AppDatabase.Trigger)this.getIntent().getSerializableExtra("FRIEND_OBJ");
        editMode = this.getIntent().getBooleanExtra("EDIT_MODE", false);
        rootPhone = this.getIntent().getStringExtra("ROOT_PHONE");
        targetPhone = this.getIntent().getStringExtra("TARGET_PHONE");

        returning = false;
        dialogHelper = new DialogManager(this);
        receiveForeground = new Receive_Foreground(this);
        memoStore = new AppDatabase(this);

        memoEdit = (EditTextByteLength)this.findViewById(R.id.editMemo_user_sbir1_friend_memo_add);
        btnQuick01 = (Button)this.findViewById(R.id.btnQuick01_user_sbir1_friend_memo_add);
        btnQuick02 = (Button)this.findViewById(R.id.btnQuick02_user_sbir1_friend_memo_add);
        btnQuick03 = (Button)this.findViewById(R.id.btnQuick03_user_sbir1_friend_memo_add);
        btnQuick04 = (Button)this.findViewById(R.id.btnQuick04_user_sbir1_friend_memo_add);
        btnQuick05 = (Button)this.findViewById(R.id.btnQuick05_user_sbir1_friend_memo_add);
        btnQuick06 = (Button)this.findViewById(R.id.btnQuick06_user_sbir1_friend_memo_add);
        chkTriggerNow = (CheckBox)this.findViewById(R.id.chkTriggerNow_user_sbir1_friend_memo_add);
        chkTriggerDT = (CheckBox)this.findViewById(R.id.chkTriggerDT_user_sbir1_friend_memo_add);
        llayoutTriggerDT = (LinearLayout)this.findViewById(R.id.llayoutTriggerDT_user_sbir1_friend_memo_add);
        btnTriggerDTDate = (Button)this.findViewById(R.id.btnTriggerDTDate_user_sbir1_friend_memo_add);
        btnTriggerDTTime = (Button)this.findViewById(R.id.btnTriggerDTTime_user_sbir1_friend_memo_add);
        chkTriggerDev = (CheckBox)this.findViewById(R.id.chkTriggerDev_user_sbir1_friend_memo_add);
        llayoutTriggerDev = (LinearLayout)this.findViewById(R.id.llayoutTriggerDev_user_sbir1_friend_memo_add);
        btnTriggerDev = (Button)this.findViewById(R.id.btnTriggerDev_user_sbir1_friend_memo_add);
        spinDevCond = (Spinner)this.findViewById(R.id.spinDevCond_user_sbir1_friend_memo_add);
        editDelayTime = (EditText)this.findViewById(R.id.editDelayTime_user_sbir1_friend_memo_add);

        ImageView btnHome = (ImageView)this.findViewById(R.id.imgHome_user_sbir1_friend_memo_add);
        ImageView btnBack = (ImageView)this.findViewById(R.id.imgBack_user_sbir1_friend_memo_add);
        ImageView btnFinish = (ImageView)this.findViewById(R.id.imgFinish_user_sbir1_friend_memo_add);

        // Limits the memo text to 250 bytes; the quick-phrase buttons check against the same
        // limit.
        memoEdit.setMaxByteLength(250);

        btnHome.setVisibility(View.INVISIBLE);

        // The order matters: index 0 is saved as devCond 0 and sent as "Door Open", and index 1 is
        // sent as "Door Close".
        String[] doorCond = {"開門", "關門"};
        ArrayAdapter<String> doorCondAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_item_fix_14sp, doorCond);
        doorCondAdapter.setDropDownViewResource(
                android.R.layout.simple_dropdown_item_1line);
        spinDevCond.setAdapter(doorCondAdapter);

        // Add mode sets dataType 1 and defaults to immediate (triggerType 2), with the date and
        // time taken from now.
        if (editMode == false) {
            if (memo == null)
                memo = new AppDatabase.Trigger();
            memo.dataType = 1;
            memo.triggerType = 2;

            Calendar cal = Calendar.getInstance();
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DATE);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        }
        else {
            // The pattern must match the one the save step writes. If parsing fails the exception
            // is only printed, cal keeps the current time, and the pickers start from now.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(sdf.parse(memo.chronoDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DATE);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        }
        // Seconds always start at 0, which matches the ":00" shown by populateFields and the time
        // picker.
        second = 0;
        // populateFields sets the check boxes first, so updateTriggerLayouts then shows the
        // matching panel.
        populateFields();
        updateTriggerLayouts();

        // Every control goes to the shared clickListener, which tells them apart by view id.
        btnFinish.setClickable(true);
        btnFinish.setOnClickListener(clickListener);
        btnBack.setClickable(true);
        btnBack.setOnClickListener(clickListener);
        chkTriggerNow.setClickable(true);
        chkTriggerNow.setOnClickListener(clickListener);
        chkTriggerDT.setClickable(true);
        chkTriggerDT.setOnClickListener(clickListener);
        chkTriggerDev.setClickable(true);
        chkTriggerDev.setOnClickListener(clickListener);
        btnTriggerDTDate.setClickable(true);
        btnTriggerDTDate.setOnClickListener(clickListener);
        btnTriggerDTTime.setClickable(true);
        btnTriggerDTTime.setOnClickListener(clickListener);
        btnTriggerDev.setOnClickListener(clickListener);
        btnQuick01.setOnClickListener(clickListener);
        btnQuick02.setOnClickListener(clickListener);
        btnQuick03.setOnClickListener(clickListener);
        btnQuick04.setOnClickListener(clickListener);
        btnQuick05.setOnClickListener(clickListener);
        btnQuick06.setOnClickListener(clickListener);
    }

    /**
     * Closes the local database that the save step writes to.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (memoStore != null) {
            memoStore.close();
        }
    }

    /**
     * Drops the network connection, stops the foreground receiver and closes any open alert. The
     * next onResume reconnects, or finishes the screen if returning is still set.
     */
    @Override
    public void onPause() {
        super.onPause();
        NetClient.getInstance().disconnect();
        receiveForeground.stop();
        dialogHelper.dismissAlert();
    }

    /**
     * The first resume sets returning, starts the foreground receiver and connects with a fresh
     * SessionData and this screen's listeners. A later resume not preceded by onActivityResult
     * ends the screen with result -77.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (returning) {
            setResult(-77);
            finish();
        }
        else {
            returning = true;
            receiveForeground.start();

            GuardedConnection.SessionData sessionData = new GuardedConnection.SessionData();
            NetClient.getInstance().connect(this.getApplicationContext(), sessionData, 0, dataListener, connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
