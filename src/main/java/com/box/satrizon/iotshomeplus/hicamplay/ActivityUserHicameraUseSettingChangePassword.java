/*
 * Changes the camera's login password. The setup button runs updatePassword, which checks the
 * three fields and sends 28934 carrying the new and old credential blocks, then remembers the new
 * password in pendingPassword. The 28934 reply is passed to handler: on success it stores
 * pendingPassword on the camera, sends 0x9101 and shows an alert whose button closes the screen
 * with -77; on failure it shows a toast and closes with -77. Checkboxes switch each field between
 * hidden and visible text. The resumed flag, onActivityResult and onResume close the screen with
 * -77 on the same rules as the audio screen.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

public class ActivityUserHicameraUseSettingChangePassword extends Activity {
    private HiCamera    camera;
    private boolean     resumed;
    private int         orientation = -1;
    /**
     * Set only after a request has been sent, and applied to the camera only when the reply
     * reports success.
     */
    private String      pendingPassword;

    EditText    oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
    CheckBox    oldPasswordShow, newPasswordShow, confirmPasswordShow;
    /**
     * Used for the timed progress spinner while waiting for the reply and for the alert shown
     * after success.
     */
    private DialogHelper loadingDialog;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgBack_user_hicamera_use_setting_changepassword:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_hicamera_use_setting_changepassword:
                    if (updatePassword())
                        loadingDialog.showSpinnerTimed(5000L);
                    break;
            }
        }
    };

    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {

            int sel;
            EditText edit;
            switch (button.getId()) {
                case R.id.chkOldPasswordShow_user_hicamera_use_setting_changepassword:
                    // Changing the input type resets the cursor, so the selection end is saved
                    // here and restored at the end of the method.
                    sel = oldPasswordEdit.getSelectionEnd();
                    if (checked)
                        oldPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    else
                        oldPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    edit = oldPasswordEdit;
                    break;
                case R.id.chkNewPasswordShow_user_hicamera_use_setting_changepassword:
                    sel = newPasswordEdit.getSelectionEnd();
                    if (checked)
                        newPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    else
                        newPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    edit = newPasswordEdit;
                    break;
                case R.id.chkConfirmPasswordShow_user_hicamera_use_setting_changepassword:
                    sel = confirmPasswordEdit.getSelectionEnd();
                    if (checked)
                        confirmPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    else
                        confirmPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    edit = confirmPasswordEdit;
                    break;
                // Returning here avoids reaching setSelection with edit and sel unassigned for an
                // unknown button.
                default:
                    return;
            }
            // Puts the cursor back where it was before the input type changed.
            edit.setSelection(sel);
        }

    };

    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Runs from the button of the alert shown after a successful change, and closes the
            // screen with -77.
            setResult(-77);
            finish();
        }
    };

    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveSessionState(HiCamera hiCamera, int state) {

        }

        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int arg2) {
            switch (type) {
                // 28934: set authentication reply
                case 28934:
                    // The last parameter decides the outcome: 0 sends message 1 (success) and any
                    // other value sends message 2 (failure). The dialogs and toasts then run
                    // through the handler.
                    handler.sendEmptyMessage(arg2 == 0 ? 1 : 2);
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadingDialog.dismissProgress();
                    // The camera's stored password is updated before 0x9101 is sent, so that call
                    // and later connections use the new password.
                    camera.setPassword(pendingPassword);
                    camera.sendIOCtrl(0x9101, new byte[0]);
                    // The listener is set before the alert is shown, so the alert's button ends
                    // the screen through exitListener.
                    loadingDialog.setPositiveListener(exitListener);
                    loadingDialog.showAlert(false, "訊息", "設定此項目後 裝置必須重新啟動 請等到裝置重啟後再行連線");
                    break;

                case 2:
                    loadingDialog.dismissProgress();
                    Toast.makeText(getApplicationContext(), "設定失敗", Toast.LENGTH_SHORT).show();
                    // A failed change also ends the screen with -77, the same code used after
                    // success.
                    setResult(-77);
                    finish();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_changepassword);
        camera = HiCamManager.getInstance().camera;
        // Registered here and again on each first onResume, because onPause unregisters it.
        camera.registerIOSessionListener(sessionCallback);

        loadingDialog = new DialogHelper(this);

        oldPasswordEdit = findViewById(R.id.editOldPassword_user_hicamera_use_setting_changepassword);
        newPasswordEdit = findViewById(R.id.editNewPassword_user_hicamera_use_setting_changepassword);
        confirmPasswordEdit = findViewById(R.id.editConfirmPassword_user_hicamera_use_setting_changepassword);

        oldPasswordShow = findViewById(R.id.chkOldPasswordShow_user_hicamera_use_setting_changepassword);
        newPasswordShow = findViewById(R.id.chkNewPasswordShow_user_hicamera_use_setting_changepassword);
        confirmPasswordShow = findViewById(R.id.chkConfirmPasswordShow_user_hicamera_use_setting_changepassword);

        ImageView backView = findViewById(R.id.imgBack_user_hicamera_use_setting_changepassword);
        ImageView setupView = findViewById(R.id.imgSetup_user_hicamera_use_setting_changepassword);

        resumed = false;

        backView.setClickable(true);
        backView.setOnClickListener(clickListener);
        setupView.setClickable(true);
        setupView.setOnClickListener(clickListener);
        oldPasswordShow.setOnCheckedChangeListener(checkedListener);
        newPasswordShow.setOnCheckedChangeListener(checkedListener);
        confirmPasswordShow.setOnCheckedChangeListener(checkedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes an alert that may still be open so it does not outlive the activity.
        loadingDialog.dismissAlert();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The spinner is closed and the callback removed, so a reply that arrives while paused is
        // not handled.
        loadingDialog.dismissProgress();
        if (camera != null)
            camera.unregisterIOSessionListener(sessionCallback);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation)
            orientation = newConfig.orientation;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult runs before onResume, so clearing resumed makes the next resume act as
        // a first resume instead of closing.
        resumed = false;
        // Codes of -77 or lower from a child are passed up and this screen closes as well.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A second resume without a child result closes the screen with -77.
        if (resumed) {
            setResult(-77);
            finish();
        } else {
            resumed = true;
            // Only re-registers the listener; this screen sends nothing until the setup button is
            // pressed.
            camera.registerIOSessionListener(sessionCallback);
        }
    }

    /**
     * Checks run in order and only the first failure is shown: forbidden characters (~ = & \ "
     * space +), then the old password, then the confirmation, then an empty new password. The old
     * password comparison ignores case; the confirmation must match exactly. Returns true only
     * after the request is built and pendingPassword is set.
     */
    public boolean updatePassword() {
        String  oldPass = oldPasswordEdit.getText().toString();
        String  newPass = newPasswordEdit.getText().toString();
        String  confirmPass = confirmPasswordEdit.getText().toString();

        // For example "ab c" fails on the space and "a+b" on the plus sign, and no later check
        // runs.
        if (newPass.contains("~") || newPass.contains("=") || newPass.contains("&") || newPass.contains("\\")
                || newPass.contains("\"") || newPass.contains(" ") || newPass.contains("+"))
            Toast.makeText(getApplicationContext(), "密碼含非法字元", Toast.LENGTH_SHORT).show();
        else if (!oldPass.equalsIgnoreCase(camera.getPassword()))
            Toast.makeText(getApplicationContext(), "原密碼不相符", Toast.LENGTH_SHORT).show();
        else if (!newPass.equals(confirmPass))
            Toast.makeText(getApplicationContext(), "新密碼輸入不相符", Toast.LENGTH_SHORT).show();
        else if (newPass.isEmpty())
            Toast.makeText(getApplicationContext(), "密碼請勿留空", Toast.LENGTH_SHORT).show();
        else {
            if (camera != null) {
                // The old block is built from the stored password, not the typed text. Because the
                // comparison ignores case, the typed text may differ from it in case.
                byte[] old = VelreViaDefines.HI_P2P_S_AUTH.parseContent(0,camera.getUsername(), camera.getPassword());
                byte[] news = VelreViaDefines.HI_P2P_S_AUTH.parseContent(0, camera.getUsername(), newPass);
                // The new credential block comes first and the old one second.
                camera.sendIOCtrl(28934, VelreViaDefines.HI_P2P_SET_AUTH.parseContent(news, old));
            }
            pendingPassword = newPass;
            return true;
        }
        return false;
    }
}
