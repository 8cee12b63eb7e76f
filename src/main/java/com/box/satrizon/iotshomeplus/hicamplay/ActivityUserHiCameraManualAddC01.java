/*
 * Shows a form for naming a camera and, for some camera types, entering its login, then hands the
 * updated Camera2 record back to the caller under the "DATA_CAM" extra. For types 0 and 1, or
 * whenever the app's notifyEnabled flag is set, the record is saved locally and the activity
 * finishes at once. For type 2 and above when adding, it sends an auth-change command over the
 * HiCamera session and waits for the reply in ioSessionCallback. That callback then posts a
 * "SetCameraAuth" request whose answer arrives in authResultListener, with a delayed handler
 * message as a fallback finish. For type 2 and above when editing, only a "SetCameraName" request
 * is posted. While adding with a live session, a background thread also calls the camera's local
 * CGI to turn off its timed reboot.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.ApplicationIOTNoGroup;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.ActionRequestTask;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.database.IotDeviceDatabase;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppDatabase.Camera2;
import app.util.AppLogger;
import app.util.NumericCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserHiCameraManualAddC01 extends Activity {

    EditText editName, editUser, editPassword;
    CheckBox chkShowPass;

    /**
     * Read from the "EDIT_MODE" extra; in edit mode no camera session is taken, so camera stays
     * null and neither the reboot thread nor the IO listener is used.
     */
    private boolean editMode;
    private int lastOrientation = -1;
    /**
     * Session taken from HiCamManager when adding; it is registered for IO replies in onResume and
     * unregistered in onPause.
     */
    private HiCamera camera;
    private Camera2 cameraRecord;
    private AppDatabase cameraDatabase;
    private SettingsStore accountManager;
    private IotDeviceDatabase deviceDb;
    private DialogManager waitDialog;
    /**
     * resumed tells onResume whether this is the first resume or a return; resultSet stops the
     * delayed handler message from finishing a second time once a result has already been posted.
     */
    private boolean resumed, resultSet;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgBack_user_hicamera_manual_add:
                    onBackPressed();
                    return;
                case R.id.imgHome_user_hicamera_manual_add:
                    setResult(-77);
                    finish();
                    return;
                case R.id.imgSure_user_hicamera_manual_add:
                    String posValue = editName.getText().toString();
                    String userValue = editUser.getText().toString();
                    String passwordValue = editPassword.getText().toString();
                    // With notifyEnabled set, the record is handled as type 1 whatever its stored
                    // type is, so the local-save path is taken.
                    final int cameraType = ApplicationIOTNoGroup.getInstance().notifyEnabled ? 1 : cameraRecord.cameraType;
                    if (posValue.equals("")) {
                        Toast.makeText(getApplicationContext(), "請輸入名稱", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (cameraType <= 1 && (userValue.equals("") || passwordValue.equals(""))) {
                        Toast.makeText(getApplicationContext(), "請輸入有效的帳號密碼", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    cameraRecord.nickname = posValue;

                    if (cameraType >= 2) {
                        cameraRecord.user = "admin";
                        // This password is also sent to the camera below as its new login, so the
                        // record and the device are meant to end up matching.
                        cameraRecord.password = "CAMERA_PASSWORD_PLACEHOLDER";

                        Calendar datetime = Calendar.getInstance();
                        // The year is formatted to four digits and the other fields to two, so a
                        // month index of 0 becomes "01" in a string shaped like yyyy-MM-dd HH:mm.
                        short updateYearTwoDigit = (short) (datetime.get(Calendar.YEAR));
                        byte updateMonthTwoDigit = ((byte) (1 + datetime.get(Calendar.MONTH)));
                        byte updateDayTwoDigit = (byte) (datetime.get(Calendar.DATE));
                        byte updateHourTwoDigit = (byte) (datetime.get(Calendar.HOUR_OF_DAY));
                        byte updateMinuteTwoDigit = (byte) (datetime.get(Calendar.MINUTE));

                        String updateTime = String.format(Locale.US, "%04d", updateYearTwoDigit) + "-" +
                                String.format(Locale.US, "%02d", updateMonthTwoDigit) + "-" +
                                String.format(Locale.US, "%02d", updateDayTwoDigit) + " " +
                                String.format(Locale.US, "%02d", updateHourTwoDigit) + ":" +
                                String.format(Locale.US, "%02d", updateMinuteTwoDigit);

                        cameraRecord.datetime = updateTime;

                        if (!editMode) {
                            // Both auth blocks use the session's current username; the old one
                            // carries the session's current password and the new one the record's
                            // password, packed new first, then old, into the set-auth payload.
                            byte[] oldAuthModule = VelreViaDefines.HI_P2P_S_AUTH.parseContent(0, camera.getUsername(), camera.getPassword());
                            byte[] newAuthModule = VelreViaDefines.HI_P2P_S_AUTH.parseContent(0, camera.getUsername(), cameraRecord.password);
                            // The camera's answer comes back through ioSessionCallback, which
                            // filters on this same command code.
                            camera.sendIOCtrl(28934, VelreViaDefines.HI_P2P_SET_AUTH.parseContent(newAuthModule, oldAuthModule));
                            waitDialog.setTimeoutListener(timeoutListener);
                            // If neither a reply nor a dismissal arrives within 13 seconds,
                            // timeoutListener replaces the spinner with a timeout alert.
                            waitDialog.showSpinnerTimed(13000L);
                        } else {
                            // Editing a type 2+ camera only renames it on the server; nothing is
                            // sent to the device and nothing is saved locally here.
                            JSONObject jCamInfo = new JSONObject();
                            try {
                                jCamInfo.put("UserName", accountManager.getUserPhoneNumber());
                                jCamInfo.put("Action", "SetCameraName");
                                jCamInfo.put("CameraID", NumericCodec.longToUnsignedString(cameraRecord.kitMac));
                                jCamInfo.put("CameraName", cameraRecord.nickname);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String camInfo = jCamInfo.toString();
                            ActionRequestTask task = new ActionRequestTask(ActivityUserHiCameraManualAddC01.this);
                            task.setListener(authResultListener);
                            task.execute("https://camera-auth.example:51191/Camera", camInfo);
                            waitDialog.setTimeoutListener(timeoutListener);
                            waitDialog.showSpinnerTimed(8000L);
                        }

                        // Returning here skips the local save below; the result for this branch is
                        // set later by authResultListener or the handler.
                        return;
                    }

                    cameraRecord.user = userValue;
                    cameraRecord.password = passwordValue;

                    // A failed save only shows a toast; the activity still returns RESULT_OK with
                    // the record.
                    if (cameraDatabase.saveCamera(cameraRecord) < 0) {
                        Toast.makeText(getApplicationContext(), "寫入失敗", Toast.LENGTH_SHORT).show();
                    }

                    resultSet = true;

                    Intent intent = new Intent();
                    intent.putExtra("DATA_CAM", cameraRecord);
                    setResult(RESULT_OK, intent);

                    finish();
                    return;
            }
        }
    };

    CompoundButton.OnCheckedChangeListener showPassListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            switch (compoundButton.getId()) {
                case R.id.chkShowPass_user_hicamera_manual_add:
                    int position = editPassword.getSelectionEnd();
                    // 0x91 is a text field with the visible-password variation and 0x81 is a text
                    // field with the password variation, so the box shows or masks the text.
                    editPassword.setInputType(isChecked ? 0x00000091 : 0x00000081);
                    // Puts the cursor back where it was before the input type changed.
                    editPassword.setSelection(position);
                    return;
            }
        }
    };

    ActionRequestTask.UpdateListener authResultListener = new ActionRequestTask.UpdateListener() {
        @Override
        public void OnUpdate(String action, int result, String message, JSONObject jsonData) {
            Intent intent;
            // Reply to the request sent from ioSessionCallback after the camera accepted the new
            // auth.
            if (action.equals("SetCameraAuth")) {
                // On failure the spinner is left up; the 7 second handler message queued in
                // ioSessionCallback still finishes the activity with RESULT_OK.
                if (result != 1) {
                    return;
                }
                waitDialog.dismissProgress();

                String cameraID = "";
                try {
                    cameraID = jsonData.getString("CameraID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // cameraID stays empty when the reply has no "CameraID" key, and then nothing is
                // deleted and the activity does not finish here.
                if (cameraID.equals("")) {
                    return;
                }

                // The record built here carries only localType 2, an empty hicamId and the MAC
                // parsed from the reply, and is passed to deleteCamera.
                long kitMac = NumericCodec.parseWrappedLong(cameraID);
                Camera2 camera = new Camera2();
                camera.localType = 2;
                camera.hicamId = "";
                camera.kitMac = kitMac;
                cameraDatabase.deleteCamera(camera);
                Toast.makeText(getApplicationContext(), "設定成功", Toast.LENGTH_SHORT).show();
                resultSet = true;
                intent = new Intent();
                intent.putExtra("DATA_CAM", cameraRecord);
                setResult(RESULT_OK, intent);
                finish();
                return;
            } else if (!action.equals("SetCameraName")) {
                return;
            }

            waitDialog.dismissProgress();
            Context context = getApplicationContext();
            // A result of 1 means success; on failure the activity stays open so the user can try
            // again.
            if (result == 1) {
                Toast.makeText(context, "設定成功", Toast.LENGTH_SHORT).show();
                resultSet = true;
                intent = new Intent();
                intent.putExtra("DATA_CAM", cameraRecord);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(context, "設定失敗", Toast.LENGTH_SHORT).show();
            }
        }
    };

    // Turns off the camera's timed reboot through its local CGI interface
    class RebootTimerDisabler implements Runnable {
        /**
         * Replaced by the constructor argument; an empty address makes run return without any
         * request.
         */
        String address = "127.0.0.1";

        public RebootTimerDisabler(String ipAddress) {
            address = ipAddress;
        }

        @Override
        public void run() {
            if (address.equals("")) {
                return;
            }

            // Calls the camera's param CGI with the settimerreboot command and sr_enable set to 0.
            String url = "http://" + address + "/cgi-bin/hi3510/param.cgi?cmd=settimerreboot&?-sr_enable=0";
            byte[] buffer;

            try {
                buffer = "admin:admin".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                return;
            }

            // NO_WRAP keeps the encoded credentials on one line so the Authorization header has no
            // line break.
            String encoding = Base64.encodeToString(buffer, Base64.NO_WRAP);
            HttpGet request = new HttpGet(url);

            request.addHeader("Accept", "*/*");
            request.addHeader("Accept-Language", "zh-cn");
            request.addHeader("Accept-Encoding", "gzip, deflate");
            request.addHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727)");
            request.addHeader("Host", address);
            request.addHeader("Connection", "Keep-Alive");
            request.addHeader("Authorization", "Basic " + encoding);

            AndroidHttpClient client = AndroidHttpClient.newInstance("android");

            HttpResponse response;
            BufferedReader reader = null;
            String tempString;
            String responseString = "";

            try {
                response = client.execute(request);
                reader = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent()));

                // The body is read to the end, but run does not act on its content; failures are
                // only logged.
                while ((tempString = reader.readLine()) != null) {
                    responseString += tempString;
                }
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                return;
            }
            finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                client.close();
            }
        }
    }

    /**
     * Lets the timeout alert close without further action.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {}
    };

    /**
     * Cancels the screen and closes it.
     */
    DialogInterface.OnClickListener backToMainListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Fired by waitDialog when a timed spinner runs out; it shows an alert with only a dismiss
     * button.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            waitDialog.dismissProgress();
            waitDialog.setNegativeListener(dismissListener);
            waitDialog.setNeutralListener(null);
            waitDialog.setPositiveListener(null);
            waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    ICameraIOSessionCallback ioSessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int result) {
            // Only replies to the auth-change command sent from the confirm button are handled.
            if (type != 28934) {
                return;
            }

            // A result of 0 is success: the record is marked localType 2 and saved before the
            // server is told about it.
            if (result == 0) {
                cameraRecord.localType = 2;
                cameraDatabase.saveCamera(cameraRecord);

                String userName = accountManager.getUserPhoneNumber();
                JSONObject jCamInfo = new JSONObject();
                try {
                    jCamInfo.put("UserName", userName);
                    jCamInfo.put("Action", "SetCameraAuth");
                    jCamInfo.put("CameraID", NumericCodec.longToUnsignedString(cameraRecord.kitMac));
                    jCamInfo.put("CameraUID", cameraRecord.hicamId);
                    jCamInfo.put("CameraType", cameraRecord.cameraType);
                    jCamInfo.put("CameraName", cameraRecord.nickname);
                    jCamInfo.put("UpdateTime", cameraRecord.datetime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String camInfo = jCamInfo.toString();
                ActionRequestTask task = new ActionRequestTask(ActivityUserHiCameraManualAddC01.this);
                task.setListener(authResultListener);
                task.execute("https://camera-auth.example:51191/Camera", camInfo);

                // Fallback that finishes with RESULT_OK after 7 seconds even if the server reply
                // never comes or reports failure.
                handler.sendEmptyMessageDelayed(2, 7000L);
            } else {
                // A non-zero result from the camera ends the wait with a failure toast, and the
                // user can try again.
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void receiveSessionState(HiCamera hiCamera, int sessionState) {

        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 reports that the camera refused the change; message 2 is the delayed
            // fallback finish.
            switch (msg.what) {
                case 1:
                    waitDialog.dismissProgress();
                    Toast.makeText(getApplicationContext(), "設定失敗", Toast.LENGTH_SHORT).show();
                    return;
                case 2:
                    // Skipped when authResultListener has already set a result and finished.
                    if (!resultSet) {
                        resultSet = true;
                        waitDialog.dismissProgress();
                        Intent intent = new Intent();
                        intent.putExtra("DATA_CAM", cameraRecord);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes of -77 or lower, such as the home button's -77, are passed up so each
        // screen in the stack closes.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            // Clearing the flag keeps the onResume that follows this result from closing the
            // screen.
            resumed = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the last orientation is recorded; the layout is not rebuilt here.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_manual_add_c01);

        AppLogger.logInfo("ActivityUserHiCameraManualAddC01", "onCreate");

        Intent intent = getIntent();
        editMode = intent.getBooleanExtra("EDIT_MODE", false);
        // Without a "DATA_CAM" extra, an empty record is used, and its cameraType decides which
        // form is shown.
        cameraRecord = (Camera2) intent.getSerializableExtra("DATA_CAM");
        if (cameraRecord == null) {
            cameraRecord = new Camera2();
        }
        if (!editMode) {
            camera = HiCamManager.getInstance().camera;
        }

        // camera is null in edit mode or when HiCamManager holds no session, and then no
        // reboot-timer request is made.
        if (camera != null) {
            String cameraAddress = camera.getAddr(0);
            new Thread(new RebootTimerDisabler(cameraAddress)).start();
        }

        waitDialog = new DialogManager(this);
        deviceDb = new IotDeviceDatabase(getApplicationContext());
        cameraDatabase = new AppDatabase(this);
        accountManager = new SettingsStore(getApplicationContext());

        resumed = false;
        resultSet = false;

        editName = (EditText) findViewById(R.id.editName_user_hicamera_manual_add);
        editUser = (EditText) findViewById(R.id.editUser_user_hicamera_manual_add);
        editPassword = (EditText) findViewById(R.id.editPassword_user_hicamera_manual_add);
        chkShowPass = (CheckBox) findViewById(R.id.chkShowPass_user_hicamera_manual_add);
        LinearLayout llayoutUserPass = (LinearLayout) findViewById(R.id.llayoutUserPass_user_hicamera_manual_add);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hicamera_manual_add);
        ImageView imgSure = (ImageView) findViewById(R.id.imgSure_user_hicamera_manual_add);

        // Types 0 and 1 show the login fields, prefilled with fixed defaults when adding and with
        // the record's values when editing; other types hide them.
        if (ApplicationIOTNoGroup.getInstance().notifyEnabled || cameraRecord.cameraType < 2) {
            editName.setText(!editMode ? "CAMERA" : cameraRecord.nickname);
            editUser.setText(!editMode ? "admin" : cameraRecord.user);
            editPassword.setText(!editMode ? "admin" : cameraRecord.password);
        } else {
            llayoutUserPass.setVisibility(View.GONE);
            editName.setText(cameraRecord.nickname);
            // When cameraAuth is not 1, the name cannot be changed and there is no confirm button,
            // so the page is read-only.
            if (cameraRecord.cameraAuth != 1) {
                editName.setEnabled(false);
                imgSure.setVisibility(View.GONE);
            }
        }
        // The user field is disabled for every camera type; only the password can be edited.
        editUser.setEnabled(false);

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);

        imgSure.setClickable(true);
        imgSure.setOnClickListener(clickListener);

        chkShowPass.setOnCheckedChangeListener(showPassListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (deviceDb != null) {
            deviceDb.close();
        }

        if (cameraDatabase != null) {
            cameraDatabase.close();
        }

        if (accountManager != null) {
            accountManager.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The IO listener is removed while paused, so a camera reply that arrives then is not
        // handled.
        waitDialog.dismissAlert();
        if (camera != null) {
            camera.unregisterIOSessionListener(ioSessionCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A second resume not preceded by onActivityResult, for example coming back from the
        // background, closes the screen with -77; after a normal child result, resumed was cleared
        // and the screen stays open.
        if (resumed) {
            setResult(-77);
            finish();
        }
        resumed = true;
        if (camera != null) {
            camera.registerIOSessionListener(ioSessionCallback);
        }
    }
}
