/*
 * Collects a share recipient's phone number, nickname, validity dates and per-camera rights, then
 * sends a SetCameraUserRight request, a DeleteCameraUserRight request, or both, and hands the
 * edited CameraGroupInfo back to the caller as "SHARE_DATA". onCreate reads the intent extras,
 * fills create-mode defaults and builds the camera list from the local database. The list's check
 * boxes change CameraInfo flags in place and record each change in deviceChanges. The finish
 * button turns those changes into JSON requests and marks each one in the pendingRequests bitmask.
 * cameraRightCallback clears a bit on success and closes the screen once no bits remain. A second
 * onResume with no activity result in between closes the screen with result -77.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.utility.PhoneNumberFormatter;
import com.box.satrizon.iotshomeplus.widget.ActionRequestTask;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NumericCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listener is built in the constructor, so all listener fields are set before onCreate
 * attaches them to views.
 */
public class ActivityUserHicameraShareAccountConfig  extends Activity {
    private DialogHelper dialogHelper;
    /**
     * Set from the EDIT_MODE extra: true keeps the recipient number fixed and loads existing
     * per-camera rights from shareData.cameras; false starts a blank share with a wide validity
     * window.
     */
    private boolean editMode;
    private AppDatabase appDatabase;
    private SettingsStore settingsStore;
    /**
     * True after the first onResume; a later onResume that finds it still true ends the screen,
     * unless onActivityResult has cleared it.
     */
    private boolean wasResumed;
    /**
     * Blocks a second submit while requests are in flight; onResume sets it back to false.
     */
    private boolean submitting;
    private Receive_Foreground receiveForeground;
    private int orientation = -1;
    /**
     * Edited in place by the form, the date pickers and the submit step, then returned in the
     * result intent; the constructor's listeners read it directly.
     */
    HiCamManager.CameraGroupInfo shareData;
    private boolean deviceListExpanded;
    private boolean userZoneExpanded;
    // bit 0x1: set-rights request pending, bit 0x2: delete-rights request pending
    private byte pendingRequests;
    /**
     * Parallel resource arrays indexed by the spinner position: the descriptions fill the spinner
     * and the numbers give the dialling zone, where a negative number means the account is not a
     * phone number.
     */
    private String[] phoneZoneNumbers;
    private String[] phoneZoneDescriptions;
    /**
     * Holds the same CameraInfo objects that the check boxes change; deviceChanges is indexed by
     * position in this adapter's list.
     */
    private ShareDeviceAdapter deviceAdapter;
    // per device: 1 = rights changed, 2 = sharing removed
    private byte[] deviceChanges;
    /**
     * Comes from the PHONE extra in edit mode and is shown in the user-zone header; in create mode
     * it starts empty and is set on submit.
     */
    String phone;

    public ActivityUserHicameraShareAccountConfig() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = null;
                switch (v.getId()) {
                    case R.id.imgBack_user_hicamera_use_shareaccount_config: {
                        onBackPressed();
                        break;
                    }
                    case R.id.imgFinish_user_hicamera_use_shareaccount_config: {
                        // A second tap while requests are pending does nothing.
                        if (submitting)
                            break;

                        boolean bReloadCamera = false;
                        String phoneNo1 = phoneEdit.getText().toString();
                        if( phoneNo1.equals("") ){
                            Toast.makeText(getApplicationContext(), "帳號請勿為空" , Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // If the selected zone string is not an integer, iZoneNumber stays 0 and
                        // the entry is treated as a phone zone.
                        String phoneZone1 = phoneZoneNumbers[phoneZoneSpinner.getSelectedItemPosition()];
                        int iZoneNumber = 0;
                        try {
                            iZoneNumber = Integer.parseInt(phoneZone1);
                        }
                        catch(NumberFormatException ex){}
                        // Edit mode always keeps the stored number, even if the field text was
                        // changed. A negative zone sends the raw text, and any other zone prefixes
                        // the zone to the number and normalizes it; zone "81" with "123" is passed
                        // to the formatter as "81123" with zone 81.
                        if (editMode)
                            phone = shareData.shareUserNumber;
                        else if (iZoneNumber < 0)
                            phone = phoneEdit.getText().toString();
                        else {
                            StringBuilder sb = new StringBuilder();
                            sb.append(phoneZone1).append(phoneNo1);
                            phone = sb.toString();
                            phone = PhoneNumberFormatter.normalizePhoneNumber(phone, iZoneNumber);
                        }

                        // An empty result from any branch, for example an empty stored number in
                        // edit mode or an empty normalizer result, shows the format-error toast
                        // and sends nothing.
                        if (!phone.equals("")) {

                            submitting = true;
                            String shareNickName = editNickName.getText().toString();
                            // A changed nickname forces a SetCameraUserRight request even in edit
                            // mode with no camera changes.
                            if( !shareData.shareNickName.equals(shareNickName) )
                                bReloadCamera = true;
                            shareData.shareUserNumber = phone;     //hicamera user number
                            shareData.shareNickName = shareNickName;
                            ArrayList<HiCamManager.CameraInfo> sharedDevices = new ArrayList<HiCamManager.CameraInfo>();
                            ArrayList<HiCamManager.CameraInfo> changedDevices = new ArrayList<HiCamManager.CameraInfo>();
                            ArrayList<HiCamManager.CameraInfo> removedDevices = new ArrayList<HiCamManager.CameraInfo>();
                            // For devices [A shared, mark 1], [B unshared, mark 2] and [C shared,
                            // mark 0], shared = {A, C}, changed = {A} and removed = {B}. Only
                            // deviceChanges decides what is sent; shareEnabled only decides what
                            // goes into shareData.cameras.
                            for (int j = 0; j < deviceAdapter.devices.size(); j++) {
                                HiCamManager.CameraInfo device = deviceAdapter.devices.get(j);
                                if (device.shareEnabled != 0)
                                    sharedDevices.add(device);
                                if (deviceChanges[j] == 1)
                                    changedDevices.add(device);
                                else if (deviceChanges[j] == 2)
                                    removedDevices.add(device);
                            }
                            // shareData.cameras is rebuilt from the current shared flags, so the
                            // returned data lists only the cameras still checked, or null when
                            // none are.
                            if (sharedDevices.isEmpty())
                                shareData.cameras = null;
                            else
                                shareData.cameras = sharedDevices.toArray(new HiCamManager.CameraInfo[sharedDevices.size()]);

                            // Create mode always sends the set request, so a new recipient is
                            // registered even when no camera was touched. The two bits are
                            // independent, so both requests can go out from one tap.
                            if (!changedDevices.isEmpty() || !editMode || bReloadCamera)
                                pendingRequests |= 0x1;
                            if (!removedDevices.isEmpty())
                                pendingRequests |= 0x2;

                            // With no bits set, nothing is sent and the screen ends as cancelled.
                            if( pendingRequests == 0 ){
                                setResult(RESULT_CANCELED);
                                finish();
                            }

                            // Both times are formatted "yyyy-MM-dd HH:mm" with Locale.US digits;
                            // the create-mode defaults give "1900-01-01 00:00" and "2900-12-31
                            // 23:59". Only the date parts can be edited here, so the hours and
                            // minutes stay as loaded or defaulted.
                            String startDate = "";
                            startDate += String.format(Locale.US, "%04d", shareData.startYear) + "-"
                                    + String.format(Locale.US, "%02d", shareData.startMonth) + "-"
                                    + String.format(Locale.US, "%02d", shareData.startDay) + " "
                                    + String.format(Locale.US, "%02d", shareData.startHour) + ":"
                                    + String.format(Locale.US, "%02d", shareData.startMinute);
                            String endDate = "";
                            endDate += String.format(Locale.US, "%04d", shareData.endYear) + "-"
                                    + String.format(Locale.US, "%02d", shareData.endMonth) + "-"
                                    + String.format(Locale.US, "%02d", shareData.endDay) + " "
                                    + String.format(Locale.US, "%02d", shareData.endHour) + ":"
                                    + String.format(Locale.US, "%02d", shareData.endMinute);

                            // The requesting account is the user phone number held in
                            // SettingsStore.
                            String strUserName = settingsStore.getUserPhoneNumber();

                            if ((pendingRequests & 0x1) != 0) {
                                JSONObject cameraConfig = new JSONObject();
                                try {
                                    cameraConfig.put("Action", "SetCameraUserRight");
                                    cameraConfig.put("UserName", strUserName);
                                    cameraConfig.put("ShareUserNumber", shareData.shareUserNumber);
                                    cameraConfig.put("ShareUserNickName", shareData.shareNickName);
                                    cameraConfig.put("StartTime", startDate);
                                    cameraConfig.put("EndTime", endDate);

                                    JSONArray cameraArray = new JSONArray();
                                    // Only changed devices (changedDevices) with a non-empty UID are
                                    // listed, not every shared device.
                                    if (shareData.cameras != null) {
                                        for (HiCamManager.CameraInfo d : changedDevices) {
                                            if (d != null) {
                                                if (!d.cameraUid.equals("")) {
                                                    JSONObject deviceObject = new JSONObject();
                                                    deviceObject.put("CameraID", d.cameraId);
                                                    deviceObject.put("CameraUID", d.cameraUid);
                                                    deviceObject.put("EnableNotify", d.enableNotify);
                                                    deviceObject.put("EnablePlayback", d.enablePlayback);
                                                    cameraArray.put(deviceObject);
                                                }
                                            }
                                        }
                                    }
                                    cameraConfig.put("Cameras", cameraArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String cameraConfigStr = cameraConfig.toString();
                                // Each request gets its own task, but both report to
                                // cameraRightCallback, which tells them apart by the action name.
                                ActionRequestTask myTask = new ActionRequestTask(ActivityUserHicameraShareAccountConfig.this);
                                myTask.setListener(cameraRightCallback);
                                myTask.execute("https://cameraauth.example:51191/camerauserright", cameraConfigStr);
                            }

                            if ((pendingRequests & 0x2) != 0) {
                                JSONObject rightObject = new JSONObject();
                                try {
                                    rightObject.put("UserName", settingsStore.getUserPhoneNumber());
                                    rightObject.put("Action", "DeleteCameraUserRight");
                                    rightObject.put("ShareUserNumber", shareData.shareUserNumber);

                                    JSONArray cameraArray = new JSONArray();
                                    // Only devices marked 2 (sharing removed) with a non-empty
                                    // CameraID are listed; the delete request carries no UID or
                                    // flags.
                                    for (HiCamManager.CameraInfo dd : removedDevices) {
                                        if (dd != null) {
                                            if (!dd.cameraId.equals("")) {
                                                JSONObject deviceObject = new JSONObject();
                                                deviceObject.put("CameraID", dd.cameraId);
                                                cameraArray.put(deviceObject);
                                            }
                                        }
                                    }
                                    rightObject.put("Cameras", cameraArray);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                String cameraConfigStr1 = rightObject.toString();
                                ActionRequestTask myTask1 = new ActionRequestTask(ActivityUserHicameraShareAccountConfig.this);
                                myTask1.setListener(cameraRightCallback);
                                myTask1.execute("https://cameraauth.example:51191/camerauserright", cameraConfigStr1);
                            }

                            // The spinner stays up for at most 13 seconds; if no success closes
                            // the screen first, timeoutListener replaces it with a timeout alert.
                            dialogHelper.setTimeoutListener(timeoutListener);
                            dialogHelper.showSpinnerTimed(13000L);
                        } else {
                            Toast.makeText(getApplicationContext(), "電話號碼格式有誤", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case R.id.txtUserZone_user_hicamera_use_shareaccount_config: {
                        // Tapping the header flips the section between collapsed and expanded and
                        // redraws it.
                        userZoneExpanded = !userZoneExpanded;
                        updateUserZone();
                        break;
                    }
                    case R.id.btnStartDate_user_hicamera_use_shareaccount_config: {
                        // DatePicker months run 0 to 11 and shareData months run 1 to 12: picking
                        // the first month gives monthOfYear 0, stored as 1 and shown as
                        // "yyyy/01/dd".
                        dialog = new DatePickerDialog(ActivityUserHicameraShareAccountConfig.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                shareData.startYear = (short) year;
                                shareData.startMonth = (byte) (monthOfYear + 1);
                                shareData.startDay = (byte) dayOfMonth;
                                String startDate = "";
                                startDate += String.format(Locale.US, "%04d", shareData.startYear) + "/"
                                        + String.format(Locale.US, "%02d", shareData.startMonth) + "/"
                                        + String.format(Locale.US, "%02d", shareData.startDay);
                                startDateButton.setText(startDate);
                            }
                        },
                                shareData.startYear,
                                shareData.startMonth - 1,
                                shareData.startDay);
                        break;
                    }
                    case R.id.btnStopDate_user_hicamera_use_shareaccount_config: {
                        dialog = new DatePickerDialog(ActivityUserHicameraShareAccountConfig.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                shareData.endYear = (short) year;
                                shareData.endMonth = (byte) (monthOfYear + 1);
                                shareData.endDay = (byte) dayOfMonth;
                                String endDate = "";
                                endDate += String.format(Locale.US, "%04d", shareData.endYear) + "/"
                                        + String.format(Locale.US, "%02d", shareData.endMonth) + "/"
                                        + String.format(Locale.US, "%02d", shareData.endDay);
                                stopDateButton.setText(endDate);
                            }
                        },
                                shareData.endYear,
                                shareData.endMonth - 1,
                                shareData.endDay);

                        break;
                    }
                    case R.id.txtDeviceList_user_hicamera_use_shareaccount_config: {
                        deviceListExpanded = !deviceListExpanded;
                        updateDeviceListZone();
                        break;
                    }
                }
                // Only the two date cases set dialog, so the other buttons show nothing here.
                if (dialog != null)
                    dialog.show();
            }
        };
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){

            }
        };
        zoneSelectedListener= new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A negative zone number switches the field to free text; any other zone,
                // including an unparsable one read as 0, switches it to phone-number input.
                String zoneNo1 = phoneZoneNumbers[position];
                int iZoneNo = 0;
                try {
                    iZoneNo = Integer.parseInt(zoneNo1);
                }
                catch(NumberFormatException ex){}
                if( iZoneNo < 0 )   //no phone number
                    phoneEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                else
                    phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        cameraRightCallback = new ActionRequestTask.UpdateListener() {
            @Override
            public void OnUpdate(String action, int error, String error2, JSONObject userData) {
                // Dispatches on the action name; an action that matches neither name is ignored.
                if (action.equals("SetCameraUserRight")) {
                    if (error == 1) {
                        // Success clears only its own bit: with 0x3 pending, a successful set
                        // leaves 0x2 and returns, and the screen closes only when the delete
                        // succeeds too.
                        pendingRequests = (byte) (pendingRequests & ~0x1);
                        if (pendingRequests != 0)
                            return;
                        Intent i = new Intent();
                        // The caller receives the same shareData object that the submit step
                        // updated, including the rebuilt cameras array.
                        i.putExtra("SHARE_DATA", ActivityUserHicameraShareAccountConfig.this.shareData);
                        setResult(RESULT_OK, i);
                        finish();
                    } else {
                        // On failure the pending bit stays set, so a later success of the other
                        // request cannot close the screen; the server message is appended when
                        // present.
                        String message = "設定失敗";
                        if (!error2.equals(""))
                            message = message + ":" + error2;
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } else if (action.equals("DeleteCameraUserRight")) {
                    if (error == 1) {
                        pendingRequests = (byte) (pendingRequests & ~0x2);
                        if (pendingRequests != 0)
                            return;
                        Intent i = new Intent();
                        i.putExtra("SHARE_DATA", ActivityUserHicameraShareAccountConfig.this.shareData);
                        setResult(RESULT_OK, i);
                        finish();
                    } else {
                        String message = "設定失敗";
                        if (!error2.equals(""))
                            message = message + ":" + error2;
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        timeoutListener = new DialogHelper.TimeoutListener() {
            @Override
            public void onTimeout() {

                // The progress spinner is swapped for an alert whose only button is the negative
                // one, wired to cancelListener.
                dialogHelper.dismissProgress();
                dialogHelper.setNegativeListener(cancelListener);
                dialogHelper.setNeutralListener(null);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true, getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_timeout));
            }
        };
        cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing after a timeout reports cancellation, even if a request later succeeds
                // on the server.
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        };
        new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {

                    dialogHelper.dismissProgress();

                }

            }
        };

    }

    /**
     * Fills the form from shareData. The first three characters of the stored number are dropped
     * before display, so "abc12345" shows as "12345", and a number of three characters or fewer is
     * shown whole.
     */
    private void updateComponent() {
        if (shareData == null)
            return;

        String tel = shareData.shareUserNumber;
        if (tel.length() > 3)
            tel = shareData.shareUserNumber.substring(3);
        this.phoneEdit.setText(tel);

        this.editNickName.setText(shareData.shareNickName);

        // The date buttons use "yyyy/MM/dd", unlike the dash format sent to the server.
        String startDate = "";
        startDate += String.format(Locale.US, "%04d", shareData.startYear) + "/"
                + String.format(Locale.US, "%02d", shareData.startMonth) + "/"
                + String.format(Locale.US, "%02d", shareData.startDay);
        startDateButton.setText(startDate);
        String endDate = "";
        endDate += String.format(Locale.US, "%04d", shareData.endYear) + "/"
                + String.format(Locale.US, "%02d", shareData.endMonth) + "/"
                + String.format(Locale.US, "%02d", shareData.endDay);
        stopDateButton.setText(endDate);
    }

    /**
     * The arrow marks the state: "→" collapsed, "↓" expanded. In edit mode the phone row and its
     * label stay hidden in both states and the fixed number appears in the header instead; the
     * nickname and validity rows follow the expanded flag in both modes.
     */
    private void updateUserZone() {

        String showStr;
        if (editMode) {
            // in edit mode the phone number cannot be changed
            if (!userZoneExpanded) {
                showStr = "→" + getString(R.string.act_user_shareaccount_config_userzone) + "("
                        + getString(R.string.act_user_shareaccount_config_userzone_phone) + phone + ")" + ":";
                this.txtUserZone.setText(showStr);
                this.txtName.setVisibility(View.GONE);
                this.llayoutPhone.setVisibility(View.GONE);
            } else {
                showStr = "↓" + getString(R.string.act_user_shareaccount_config_userzone) + "("
                        + getString(R.string.act_user_shareaccount_config_userzone_phone) + phone + ")" + ":";
                this.txtUserZone.setText(showStr);
                this.txtName.setVisibility(View.GONE);
                this.llayoutPhone.setVisibility(View.GONE);
            }
            // Only the nickname and validity rows respond to expanding in edit mode.
            this.txtNickName.setVisibility(userZoneExpanded ? View.VISIBLE : View.GONE);
            this.editNickName.setVisibility(userZoneExpanded ? View.VISIBLE : View.GONE);
            this.txtValidDate.setVisibility(userZoneExpanded ? View.VISIBLE : View.GONE);
            this.llayoutValidDate.setVisibility(userZoneExpanded ? View.VISIBLE : View.GONE);
        } else {
            if (!userZoneExpanded) {
                showStr = "→" + getString(R.string.act_user_shareaccount_config_userzone);
                this.txtUserZone.setText(showStr + ":");
                this.txtName.setVisibility(View.GONE);
                this.llayoutPhone.setVisibility(View.GONE);
            } else {
                showStr = "↓" + getString(R.string.act_user_shareaccount_config_userzone);
                this.txtUserZone.setText(showStr + ":");
                this.txtName.setVisibility(View.VISIBLE);
                this.llayoutPhone.setVisibility(View.VISIBLE);
            }
            this.txtNickName.setVisibility(userZoneExpanded ? View.VISIBLE : View.GONE);
            this.editNickName.setVisibility(userZoneExpanded ? View.VISIBLE : View.GONE);
            this.txtValidDate.setVisibility(userZoneExpanded ? View.VISIBLE : View.GONE);
            this.llayoutValidDate.setVisibility(userZoneExpanded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the camera list container and sets the header arrow to match
     * deviceListExpanded.
     */
    private void updateDeviceListZone() {
        String showStr;
        if (deviceListExpanded) {
            showStr = "↓" + getString(R.string.act_user_shareaccount_config_devicelist);
            this.txtDeviceList.setText(showStr + ":");
            this.llayoutDeviceList.setVisibility(View.VISIBLE);
        } else {
            showStr = "→" + getString(R.string.act_user_shareaccount_config_devicelist);
            this.txtDeviceList.setText(showStr + ":");
            this.llayoutDeviceList.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            default:
                if (resultCode <= -77) {
                    setResult(resultCode);
                    finish();
                } else
                    wasResumed = false;
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the new orientation; the activity does not rebuild anything here.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_hicamera_use_shareaccount_config);

        AppLogger.logInfo("ActivityUserHicameraShareAccountConfig","onCreate");

        // The PHONE and CAMERA_SHARE_DATA extras are read in both modes, but create mode then
        // overwrites the number and every share field.
        phone = getIntent().getStringExtra("PHONE");
        shareData = (HiCamManager.CameraGroupInfo) getIntent().getSerializableExtra("CAMERA_SHARE_DATA");

        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);
        // Create mode starts with an empty recipient and a validity window from 1900-01-01 00:00
        // to 2900-12-31 23:59.
        if (!editMode) {
            phone = "";
            if (shareData == null)
                shareData = new HiCamManager.CameraGroupInfo();
            shareData.shareUserNumber = "";
            shareData.shareNickName = "";
            shareData.startYear = 1900;
            shareData.startMonth = 1;
            shareData.startDay = 1;
            shareData.startHour = 0;
            shareData.startMinute = 0;
            shareData.endYear = 2900;
            shareData.endMonth = 12;
            shareData.endDay = 31;
            shareData.endHour = 23;
            shareData.endMinute = 59;
        }
        // Create mode opens the user zone so the number can be typed; edit mode opens it
        // collapsed.
        if (editMode) {
            userZoneExpanded = false;
        } else {
            userZoneExpanded = true;
        }
        deviceListExpanded = true;
        phoneZoneDescriptions = getResources().getStringArray(R.array.act_user_share_phone_zone_desc);
        phoneZoneNumbers = getResources().getStringArray(R.array.act_user_share_phone_zone_no);
        wasResumed = false;
        dialogHelper = new DialogHelper(this);
        appDatabase = new AppDatabase(this);
        settingsStore = new SettingsStore(getApplicationContext());
        receiveForeground = new Receive_Foreground(this);

        txtUserZone = (TextView) findViewById(R.id.txtUserZone_user_hicamera_use_shareaccount_config);
        txtName = (TextView) findViewById(R.id.txtName_user_hicamera_use_shareaccount_config);
        llayoutPhone = (LinearLayout) findViewById(R.id.llayoutPhone_user_hicamera_use_shareaccount_config);
        phoneZoneSpinner = (Spinner) findViewById(R.id.spinnerPhone_user_hicamera_use_shareaccount_config);
        phoneEdit = (EditTextByteLength) findViewById(R.id.editPhone_user_hicamera_use_shareaccount_config);
        txtNickName = (TextView) findViewById(R.id.txtNickName_user_hicamera_use_shareaccount_config);
        editNickName = (EditTextByteLength) findViewById(R.id.editNickName_user_hicamera_use_user_shareaccount_config);
        txtValidDate = (TextView) findViewById(R.id.txtValidDate_user_hicamera_use_shareaccount_config);
        llayoutValidDate = (LinearLayout) findViewById(R.id.llayoutValidDate_user_hicamera_use_shareaccount_config);
        startDateButton = (Button) findViewById(R.id.btnStartDate_user_hicamera_use_shareaccount_config);
        stopDateButton = (Button) findViewById(R.id.btnStopDate_user_hicamera_use_shareaccount_config);

        txtDeviceList = (TextView) findViewById(R.id.txtDeviceList_user_hicamera_use_shareaccount_config);
        llayoutDeviceList = (LinearLayout) findViewById(R.id.llayoutDeviceList_user_hicamera_use_shareaccount_config);
        listViewDeviceList = (ListView) findViewById(R.id.listviewDeviceList_user_hicamera_use_shareaccount_config);

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_user_hicamera_use_shareaccount_config);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_shareaccount_config);
        ImageView imgHome = (ImageView) findViewById(R.id.imgHome_user_hicamera_use_shareaccount_config);
        ImageView imgFinish = (ImageView) findViewById(R.id.imgFinish_user_hicamera_use_shareaccount_config);
        txtTitle.setText(getString(R.string.act_user_sharedevice_list_title));
        imgHome.setVisibility(View.INVISIBLE);
        imgFinish.setImageResource(R.drawable.img_sure);

        ArrayList<HiCamManager.CameraInfo> devices = new ArrayList<HiCamManager.CameraInfo>();
        // Only rows with cameraType 2 or more and cameraAuth equal to 1 become list entries.
        AppDatabase.Camera2[] cameraRows = appDatabase.queryLocalCameras(1);
        if (cameraRows != null) {
            for (AppDatabase.Camera2 cameraRow : cameraRows) {
                if (cameraRow.cameraType < 2)
                    continue;
                if (cameraRow.cameraAuth != 1)
                    continue;
                HiCamManager.CameraInfo device = new HiCamManager.CameraInfo();
                device.kitMac = cameraRow.kitMac;
                // CameraID is the kitMac written as an unsigned decimal string, so a negative long
                // still gives a positive digit string.
                device.cameraId = NumericCodec.longToUnsignedString(device.kitMac);
                device.cameraUid = cameraRow.hicamId;
                device.name = cameraRow.nickname;
                // In edit mode each listed camera takes its shared, notify and playback flags from
                // the stored share entry with the same kitMac; cameras not in the share keep their
                // defaults.
                if (editMode) {
                    if (shareData.cameras != null) {
                        for (HiCamManager.CameraInfo dd : shareData.cameras) {
                            if (device.kitMac == dd.kitMac) {
                                device.shareEnabled = dd.shareEnabled;
                                device.enableNotify = dd.enableNotify;
                                device.enablePlayback = dd.enablePlayback;
                                break;
                            }
                        }
                    }
                }
                devices.add(device);
            }
        }
        // One change mark per listed device, all starting at 0 (unchanged); the array length is
        // fixed here and matches the adapter's list.
        deviceChanges = new byte[devices.size()];
        Arrays.fill(deviceChanges, (byte) 0);
        deviceAdapter = new ShareDeviceAdapter(getApplicationContext(), devices);

        listViewDeviceList.setAdapter(deviceAdapter);
        listViewDeviceList.setOnItemClickListener(itemClickListener);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, phoneZoneDescriptions);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        phoneZoneSpinner.setAdapter(spinnerArrayAdapter);
        phoneZoneSpinner.setOnItemSelectedListener(zoneSelectedListener);
        // Selecting position 0 runs zoneSelectedListener once the spinner lays out, which sets the
        // phone field's input type for the first zone.
        phoneZoneSpinner.setSelection(0);

        // These calls need the views found above; updateUserZone also reads editMode and phone,
        // which are set earlier in this method.
        updateComponent();
        updateUserZone();
        updateDeviceListZone();

        imgFinish.setClickable(true);
        imgFinish.setOnClickListener(clickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        txtUserZone.setClickable(true);
        txtUserZone.setOnClickListener(clickListener);
        startDateButton.setOnClickListener(clickListener);
        stopDateButton.setOnClickListener(clickListener);
        txtDeviceList.setClickable(true);
        txtDeviceList.setOnClickListener(clickListener);

    }

    /**
     * Adapter over the device list, with three check images per row (shared, notify, playback)
     * that write straight into the CameraInfo objects.
     */
    public class ShareDeviceAdapter extends BaseAdapter {
        public ArrayList<HiCamManager.CameraInfo> devices;
        private LayoutInflater inflater;
        public ShareDeviceAdapter(Context context, ArrayList<HiCamManager.CameraInfo> devices) {
            inflater = LayoutInflater.from(context);
            // A null list becomes an empty one, so getCount returns 0 instead of failing.
            if (devices == null) {
                this.devices = new ArrayList<HiCamManager.CameraInfo>();
            } else {
                this.devices = devices;
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int index) {
            return devices.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @SuppressLint({ "InflateParams", "ViewHolder" })
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when none is recycled; the ViewHolder keeps the looked-up
            // child views in the row's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_sharedevice_camera, null);
                ViewHolder holder = new ViewHolder();
                holder.text1 = (TextView) convertView.findViewById(R.id.txtName_item_sharedevice);
                holder.icon1 = (ImageView) convertView.findViewById(R.id.imgCheck_item_sharedevice);
                holder.icon2 = (ImageView) convertView.findViewById(R.id.imgCheck2_item_sharedevice);
                holder.icon3 = (ImageView) convertView.findViewById(R.id.imgCheck3_item_sharedevice);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            HiCamManager.CameraInfo device = devices.get(position);
            holder.position = position;
            holder.text1.setText(device.name);
            // A shared device shows its notify and playback states and enables those images; an
            // unshared device shows both as grey and disabled.
            if (device.shareEnabled != 0) {
                holder.icon2.setEnabled(true);
                holder.icon3.setEnabled(true);
                holder.icon1.setImageResource(R.drawable.img_checkbox2_c);
                if (device.enableNotify != 0)
                    holder.icon2.setImageResource(R.drawable.img_checkbox2_c);
                else
                    holder.icon2.setImageResource(R.drawable.img_checkbox1_u);
                if (device.enablePlayback != 0)
                    holder.icon3.setImageResource(R.drawable.img_checkbox2_c);
                else
                    holder.icon3.setImageResource(R.drawable.img_checkbox1_u);
            } else {
                holder.icon2.setEnabled(false);
                holder.icon3.setEnabled(false);
                holder.icon1.setImageResource(R.drawable.img_checkbox1_u);
                holder.icon2.setImageResource(R.drawable.img_checkbox1_u_gray);
                holder.icon3.setImageResource(R.drawable.img_checkbox1_u_gray);
            }
            // Listeners are rebuilt on every bind, because a recycled row may now show a different
            // position.
            holder.icon1.setClickable(true);
            holder.icon1.setOnClickListener(new CheckClickListener(position));
            holder.icon2.setClickable(true);
            holder.icon2.setOnClickListener(new CheckClickListener(position));
            holder.icon3.setClickable(true);
            holder.icon3.setOnClickListener(new CheckClickListener(position));
            return convertView;
        }

        /**
         * Caches the row's child views; position is written on each bind, though the click
         * listeners carry their own copy.
         */
        class ViewHolder {

            ImageView icon1;

            ImageView icon2;

            ImageView icon3;

            TextView  text1;

            int position;
        }

        /**
         * Handles a tap on one of a row's check images for a fixed list position and records the
         * kind of change in deviceChanges.
         */
        public class CheckClickListener implements View.OnClickListener {
            private int position;

            public CheckClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Reads through the activity's deviceAdapter, which holds the same list as this
                // adapter.
                HiCamManager.CameraInfo d = deviceAdapter.devices.get(position);
                switch (v.getId()) {
                    case R.id.imgCheck_item_sharedevice: {
                        // Unchecking shared also clears notify and playback and marks the device 2
                        // (removed); checking it again marks it 1, so the last action wins and the
                        // device goes into the set request instead of the delete request.
                        if (d.shareEnabled != 0) {
                            d.shareEnabled = 0;
                            d.enableNotify = 0;
                            d.enablePlayback = 0;
                            if (deviceChanges != null)
                                deviceChanges[position] = 2;
                            break;
                        }
                        d.shareEnabled = 1;
                        if (deviceChanges != null)
                            deviceChanges[position] = 1;
                        break;
                    }
                    case R.id.imgCheck2_item_sharedevice: {
                        // Notify turns on only while the device is shared and it is off; every
                        // other tap forces it off. The device is marked 1 either way, even when
                        // nothing changed.
                        if (d.shareEnabled != 0 && d.enableNotify == 0)
                            d.enableNotify = 1;
                        else
                            d.enableNotify = 0;
                        if (deviceChanges != null)
                            deviceChanges[position] = 1;
                        break;
                    }
                    case R.id.imgCheck3_item_sharedevice: {
                        // Same rule as notify: playback turns on only for a shared device that has
                        // it off, and the device is marked 1 either way.
                        if (d.shareEnabled != 0 && d.enablePlayback == 0)
                            d.enablePlayback = 1;
                        else
                            d.enablePlayback = 0;
                        if (deviceChanges != null)
                            deviceChanges[position] = 1;
                        break;
                    }
                    // Taps on any other view change nothing and skip the redraw.
                    default:
                        return;
                }
                // Redraws every row so the check images match the changed flags.
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the database and settings store opened in onCreate.
        super.onDestroy();
        if (appDatabase != null)
            appDatabase.close();
        if (settingsStore != null)
            settingsStore.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the spinner and alert and unregisters the receiver that onResume registered,
        // so register and unregister calls stay paired.
        dialogHelper.dismissProgress();
        receiveForeground.unregister();
        dialogHelper.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the submit lock, so returning to the screen allows another submit.
        submitting = false;

        // A second resume without an activity result in between ends the screen with -77, which
        // onActivityResult in the caller passes further up.
        if (wasResumed) {
            setResult(-77);
            finish();
            return;
        }
        wasResumed = true;
        receiveForeground.register();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    View.OnClickListener clickListener;

    TextView txtUserZone;
    TextView txtName;
    LinearLayout llayoutPhone;
    Spinner phoneZoneSpinner;
    EditTextByteLength phoneEdit;
    TextView txtNickName;
    EditTextByteLength editNickName;
    TextView txtValidDate;
    LinearLayout llayoutValidDate;
    Button startDateButton;
    Button stopDateButton;

    TextView txtDeviceList;
    LinearLayout llayoutDeviceList;
    ListView listViewDeviceList;

    AdapterView.OnItemClickListener itemClickListener;
    AdapterView.OnItemSelectedListener zoneSelectedListener;
    ActionRequestTask.UpdateListener cameraRightCallback;
    DialogHelper.TimeoutListener timeoutListener;
    DialogInterface.OnClickListener cancelListener;

}
