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
 * dataListener.
 */
public class ActivityUserHicameraUseSettingEMail extends Activity {
    EditText smtpHost;
    EditText kind;
    Spinner device;
    ToggleButton device2;
    EditText nameRoot;
    EditText TagCodec;
    EditText KeyCodec;
    EditText keepAlive;
    EditText backPressed;
    EditText NameCodec;
    private HiCamera OptionCodec;
    private VelreViaDefines.HI_P2P_S_EMAIL_PARAM dataListener;
    private boolean connectListener2;
    private boolean clickListener3;
    private DialogHelper finishListener;
    private int TimeCodec = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_email);
        OptionCodec = HiCamManager.getInstance().camera;
        // Registered here and again in every onResume, because onPause unregisters it.
        OptionCodec.registerIOSessionListener(mediaFrame);

        finishListener = new DialogHelper(this);
        smtpHost = (EditText) findViewById(R.id.editSMTP_user_hicamera_use_setting_email);
        kind = (EditText) findViewById(R.id.editSMTPPort_user_hicamera_use_setting_email);
        device = (Spinner) findViewById(R.id.spinEncrypt_user_hicamera_use_setting_email);
        device2 = (ToggleButton) findViewById(R.id.tbtnAuth_user_hicamera_use_setting_email);
        nameRoot = (EditText) findViewById(R.id.editUserName_user_hicamera_use_setting_email);
        TagCodec = (EditText) findViewById(R.id.editPassword_user_hicamera_use_setting_email);
        KeyCodec = (EditText) findViewById(R.id.editSendTo_user_hicamera_use_setting_email);
        keepAlive = (EditText) findViewById(R.id.editSender_user_hicamera_use_setting_email);
        backPressed = (EditText) findViewById(R.id.editSubject_user_hicamera_use_setting_email);
        NameCodec = (EditText) findViewById(R.id.editMessage_user_hicamera_use_setting_email);
        LinearLayout llayoutTest = (LinearLayout) findViewById(R.id.llayoutTest_user_hicamera_use_setting_email);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_setting_email);
        ImageView imgSetup = (ImageView) findViewById(R.id.imgSetup_user_hicamera_use_setting_email);

        // Order matters. The selected position is sent as u32Auth, and u32Auth is used as the
        // selection, so the indexes 0..3 must match the camera's values.
        String[] policy = new String[]{"None", "SSL", "TLS", "STARTTLS"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, policy);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        device.setAdapter(adapter);

        // Cleared before the first onResume so that it loads the parameters instead of closing the
        // screen.
        connectListener2 = false;

        llayoutTest.setClickable(true);
        llayoutTest.setOnClickListener(step);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(step);
        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(step);
    }

    View.OnClickListener step = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.llayoutTest_user_hicamera_use_setting_email:
                    // true marks the next 0x410D reply as a test result. false makes it a save,
                    // which closes the screen.
                    clickListener3 = true;
                    sendEMailSetting(clickListener3);
                    // The spinner times out after 3 s if no reply comes. A test reply dismisses it
                    // earlier.
                    finishListener.showSpinnerTimed(3000L);
                    break;
                case R.id.imgBack_user_hicamera_use_setting_email:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_hicamera_use_setting_email:
                    clickListener3 = false;
                    sendEMailSetting(clickListener3);
                    finishListener.showSpinnerTimed(3000L);
                    break;
            }
        }
    };

    private void sendEMailSetting(boolean check) {
        // Returns silently until the 0x7103 reply has arrived, so a tap before then does nothing.
        if (dataListener == null) return;
        String SMTP = smtpHost.getText().toString().trim();
        String SMTPPort = kind.getText().toString().trim();
        String userName = nameRoot.getText().toString().trim();
        String password = TagCodec.getText().toString().trim();
        String SendTo = KeyCodec.getText().toString().trim();
        String Sender = keepAlive.getText().toString().trim();
        String subject = backPressed.getText().toString().trim();
        String message = NameCodec.getText().toString().trim();

        dataListener.setStrSvr(SMTP);
        // An empty or non-numeric port makes Integer.valueOf throw, and nothing is sent.
        try {
            dataListener.u32Port = Integer.valueOf(SMTPPort);
        } catch (NumberFormatException e) {
            return;
        }
        dataListener.setStrUsernm(userName);
        dataListener.setStrPasswd(password);
        dataListener.setStrFrom(Sender);
        dataListener.setStrTo(SendTo);
        dataListener.setStrSubject(subject);
        dataListener.setStrText(message);
        // Checked sends login type 1 and unchecked sends 3. The handler maps only these two values
        // back.
        if (device2.isChecked())
            dataListener.u32LoginType = 1;
        else
            dataListener.u32LoginType = 3;

        dataListener.u32Auth = device.getSelectedItemPosition();

        // The second argument is 1 for a test and 0 for a save.
        byte[] md = VelreViaDefines.HI_P2P_S_EMAIL_PARAM_EXT.parseContent(dataListener, check ? 1 : 0);
        // 16653 is 0x410D, the code whose reply mediaFrame handles.
        OptionCodec.sendIOCtrl(16653, md);
    }

    ICameraIOSessionCallback mediaFrame = new ICameraIOSessionCallback() {
        @Override
        public void receiveIOCtrlData(HiCamera camera, int avChannel, byte[] data,
                                      int type) {
            // Here avChannel carries the command code and type carries the result, with 0 meaning
            // success. UI work goes through runOnUiThread or the handler.
            switch (avChannel) {
                case 0x410D: // reply to setting the e-mail parameters
                    if (clickListener3) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 关闭加载提示
                                finishListener.dismissProgress();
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
                        // A save closes the screen with RESULT_OK even when type reports failure,
                        // which only shows as a toast. finish leads to onPause, which dismisses
                        // the spinner.
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                case 0x7103: // current e-mail parameters
                    // Written in the callback and read by the handler on the main thread.
                    dataListener = new VelreViaDefines.HI_P2P_S_EMAIL_PARAM(data);
                    KeyBlockCodec.sendEmptyMessage(1);
                    break;
            }
        }

        @Override
        public void receiveSessionState(HiCamera camera, int errMsg) {

        }
    };

    @SuppressLint("HandlerLeak")
    Handler KeyBlockCodec = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (dataListener != null) {
                    smtpHost.setText(Packet.getString(dataListener.strSvr));
                    kind.setText(String.valueOf(dataListener.u32Port));
                    nameRoot.setText(Packet.getString(dataListener.strUsernm));
                    TagCodec.setText(Packet.getString(dataListener.strPasswd));
                    // Only the first recipient is shown and edited.
                    KeyCodec.setText(Packet.getString(dataListener.strTo[0]));
                    keepAlive.setText(Packet.getString(dataListener.strFrom));
                    backPressed.setText(Packet.getString(dataListener.strSubject));
                    NameCodec.setText(Packet.getString(dataListener.strText));
                    // Any other login type leaves the toggle as it was.
                    if (dataListener.u32LoginType == 1) {
                        device2.setChecked(true);
                    } else if (dataListener.u32LoginType == 3) {
                        device2.setChecked(false);
                    }
                    device.setSelection(dataListener.u32Auth);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from a child activity clears the flag, so the following onResume reloads
        // instead of closing.
        connectListener2 = false;
        // Results of -77 or lower are passed up and close this screen too.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is only recorded. -1 means none has been seen yet.
        if (TimeCodec != newConfig.orientation) {
            TimeCodec = newConfig.orientation;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishListener.dismissAlert();
    }

    @Override
    public void onPause() {
        super.onPause();
        finishListener.dismissProgress();
        if (null != OptionCodec) {
            OptionCodec.unregisterIOSessionListener(mediaFrame);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Still set from an earlier resume with no activity result in between, so the screen
        // closes with -77.
        if (connectListener2) {
            setResult(-77);
            finish();
            return;
        }
        // Marks the first resume. 28931 below is 0x7103, whose reply fills dataListener.
        connectListener2 = true;
        // 必须重新注册，因为刚才把它释放了
        OptionCodec.registerIOSessionListener(mediaFrame);
        // 开始获取信息
        OptionCodec.sendIOCtrl(28931, null);
    }


}
