/*
 * Edits a camera's outgoing e-mail settings through the shared HiCamera taken from HiCamManager.
 * On its first resume the screen requests the current values. The callback parses the reply into
 * emailParam and posts message 1, so handler copies the values into the form on the main thread.
 * The Test and Save views both call sendEMailSetting, which writes the form back into that same
 * object and sends it. The testing flag set just before the send tells the callback whether to
 * only show a toast or also finish with RESULT_OK. The listener is registered in onCreate and
 * onResume and removed in onPause.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

/**
 * Screen that reads the camera's e-mail parameters and lets the user test or save edited ones. The
 * parameters are requested in onResume, and nothing can be sent until their reply has filled
 * emailParam.
 */
public class ActivityUserHicameraUseSettingEMail extends Activity {
    /**
     * Form views bound in onCreate; handler fills them from emailParam and sendEMailSetting reads
     * them back.
     */
    EditText smtpHost;
    EditText smtpPortEdit;
    Spinner encryptSpinner;
    ToggleButton authToggle;
    EditText userNameEdit;
    EditText passwordEdit;
    EditText sendToEdit;
    EditText senderEdit;
    EditText subjectEdit;
    EditText messageEdit;
    private HiCamera camera;
    /**
     * Null until the 0x7103 reply is parsed; after that, sendEMailSetting edits this object in
     * place rather than building a new one.
     */
    private VelreViaDefines.HI_P2P_S_EMAIL_PARAM emailParam;
    /**
     * Set on the first onResume. A later onResume that finds it still true ends the screen with
     * -77. onActivityResult clears it, so coming back from a started activity asks the camera
     * again instead.
     */
    private boolean resumed;
    /**
     * Chosen by the last button pressed and read by the callback when the set reply arrives, to
     * pick between a toast only and finishing the screen.
     */
    private boolean testing;
    private DialogHelper loadingDialog;
    /**
     * Stays -1 until the first configuration change; onConfigurationChanged only records the new
     * value.
     */
    private int orientation = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_email);
        camera = HiCamManager.getInstance().camera;
        // Registered here and again in onResume, because onPause removes it.
        camera.registerIOSessionListener(ioSessionCallback);

        loadingDialog = new DialogHelper(this);
        smtpHost = (EditText) findViewById(R.id.editSMTP_user_hicamera_use_setting_email);
        smtpPortEdit = (EditText) findViewById(R.id.editSMTPPort_user_hicamera_use_setting_email);
        encryptSpinner = (Spinner) findViewById(R.id.spinEncrypt_user_hicamera_use_setting_email);
        authToggle = (ToggleButton) findViewById(R.id.tbtnAuth_user_hicamera_use_setting_email);
        userNameEdit = (EditText) findViewById(R.id.editUserName_user_hicamera_use_setting_email);
        passwordEdit = (EditText) findViewById(R.id.editPassword_user_hicamera_use_setting_email);
        sendToEdit = (EditText) findViewById(R.id.editSendTo_user_hicamera_use_setting_email);
        senderEdit = (EditText) findViewById(R.id.editSender_user_hicamera_use_setting_email);
        subjectEdit = (EditText) findViewById(R.id.editSubject_user_hicamera_use_setting_email);
        messageEdit = (EditText) findViewById(R.id.editMessage_user_hicamera_use_setting_email);
        LinearLayout llayoutTest = (LinearLayout) findViewById(R.id.llayoutTest_user_hicamera_use_setting_email);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_setting_email);
        ImageView imgSetup = (ImageView) findViewById(R.id.imgSetup_user_hicamera_use_setting_email);

        // Positions 0 to 3 are used directly as u32Auth in both directions: sendEMailSetting
        // stores the selected position and handler selects position u32Auth, so reordering these
        // entries changes the value sent for each label.
        String[] policy = new String[]{"None", "SSL", "TLS", "STARTTLS"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, policy);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        encryptSpinner.setAdapter(adapter);

        resumed = false;

        llayoutTest.setClickable(true);
        llayoutTest.setOnClickListener(clickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.llayoutTest_user_hicamera_use_setting_email:
                    // The flag is set before sending so the reply is handled as a test, which
                    // toasts the result and keeps the screen open.
                    testing = true;
                    sendEMailSetting(testing);
                    loadingDialog.showSpinnerTimed(3000L);
                    break;
                case R.id.imgBack_user_hicamera_use_setting_email:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_hicamera_use_setting_email:
                    // Save sends the same request with check value 0, and its reply closes the
                    // screen.
                    testing = false;
                    sendEMailSetting(testing);
                    loadingDialog.showSpinnerTimed(3000L);
                    break;
            }
        }
    };

    /**
     * Copies the trimmed form text into emailParam and sends it with check 1 for a test or 0 for a
     * save. It does nothing while emailParam is null. The server name is set before the port is
     * parsed, so a bad port leaves that one change in emailParam even though nothing is sent.
     */
    private void sendEMailSetting(boolean check) {
        if (emailParam == null) return;
        String SMTP = smtpHost.getText().toString().trim();
        String SMTPPort = smtpPortEdit.getText().toString().trim();
        String userName = userNameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String SendTo = sendToEdit.getText().toString().trim();
        String Sender = senderEdit.getText().toString().trim();
        String subject = subjectEdit.getText().toString().trim();
        String message = messageEdit.getText().toString().trim();

        emailParam.setStrSvr(SMTP);
        // An empty or non-numeric port makes Integer.valueOf throw, and nothing is sent.
        try {
            emailParam.u32Port = Integer.valueOf(SMTPPort);
        } catch (NumberFormatException e) {
            return;
        }
        emailParam.setStrUsernm(userName);
        emailParam.setStrPasswd(password);
        emailParam.setStrFrom(Sender);
        emailParam.setStrTo(SendTo);
        emailParam.setStrSubject(subject);
        emailParam.setStrText(message);
        // Auth on gives login type 1 and off gives 3. handler maps these two values back, and any
        // other received value leaves the toggle as it was.
        if (authToggle.isChecked())
            emailParam.u32LoginType = 1;
        else
            emailParam.u32LoginType = 3;

        // Example: choosing TLS, position 2, sends u32Auth 2.
        emailParam.u32Auth = encryptSpinner.getSelectedItemPosition();

        // parseContent turns emailParam plus the check value into the request body; Test passes 1
        // and Save passes 0.
        byte[] md = VelreViaDefines.HI_P2P_S_EMAIL_PARAM_EXT.parseContent(emailParam, check ? 1 : 0);
        // 16653 is 0x410D, the code whose reply ioSessionCallback handles.
        camera.sendIOCtrl(16653, md);
    }

    ICameraIOSessionCallback ioSessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveIOCtrlData(HiCamera camera, int avChannel, byte[] data,
                                      int type) {
            // The switch is on avChannel, which carries the command code here, while type carries
            // the result, read as success when it is 0.
            switch (avChannel) {
                case 0x410D: // reply to setting the e-mail parameters
                    // Dialog and toast work is posted with runOnUiThread, just as the 0x7103
                    // branch goes through handler rather than touching views from the callback.
                    if (testing) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 关闭加载提示
                                loadingDialog.dismissProgress();
                                Toast.makeText(getApplicationContext(), (type == 0) ? "測試成功" : "測試失敗", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (type != 0) {
                                    Toast.makeText(getApplicationContext(), "設定失敗", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // A save finishes with RESULT_OK whatever type reports. The failure toast
                        // uses the application context rather than the finishing activity.
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                case 0x7103: // current e-mail parameters
                    // The reply bytes are parsed on the callback's thread; the views are filled
                    // later by handler.
                    emailParam = new VelreViaDefines.HI_P2P_S_EMAIL_PARAM(data);
                    handler.sendEmptyMessage(1);
                    break;
            }
        }

        @Override
        public void receiveSessionState(HiCamera camera, int errMsg) {

        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (emailParam != null) {
                    smtpHost.setText(Packet.getString(emailParam.strSvr));
                    smtpPortEdit.setText(String.valueOf(emailParam.u32Port));
                    userNameEdit.setText(Packet.getString(emailParam.strUsernm));
                    passwordEdit.setText(Packet.getString(emailParam.strPasswd));
                    // Only the first entry of strTo is shown; the edited address goes back through
                    // setStrTo.
                    sendToEdit.setText(Packet.getString(emailParam.strTo[0]));
                    senderEdit.setText(Packet.getString(emailParam.strFrom));
                    subjectEdit.setText(Packet.getString(emailParam.strSubject));
                    messageEdit.setText(Packet.getString(emailParam.strText));
                    if (emailParam.u32LoginType == 1) {
                        authToggle.setChecked(true);
                    } else if (emailParam.u32LoginType == 3) {
                        authToggle.setChecked(false);
                    }
                    // u32Auth is used directly as the spinner position, so it has to lie in 0 to 3
                    // to match the four entries.
                    encryptSpinner.setSelection(emailParam.u32Auth);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resumed = false;
        // Codes of -77 and below are passed on to this screen's caller, which closes this screen
        // too; onResume uses the same code.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses DialogHelper's alert, while onPause dismisses only the progress spinner.
        loadingDialog.dismissAlert();
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the spinner and listener gone, replies that arrive while paused are not delivered
        // to this screen.
        loadingDialog.dismissProgress();
        if (null != camera) {
            camera.unregisterIOSessionListener(ioSessionCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second resume without onActivityResult in between ends the screen with -77 instead of
        // asking the camera again.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        // Marks the first resume. 28931 below is 0x7103, whose reply fills emailParam.
        resumed = true;
        // 必须重新注册，因为刚才把它释放了
        camera.registerIOSessionListener(ioSessionCallback);
        // 开始获取信息
        camera.sendIOCtrl(28931, null);
    }


}
