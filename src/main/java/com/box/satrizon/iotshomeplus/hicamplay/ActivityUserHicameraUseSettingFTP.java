/*
 * Edits the camera's FTP upload settings through the shared HiCamera taken from HiCamManager. On
 * the first onResume it requests 0x410E. The callback parses the reply into ftpParam and posts
 * message 1, so handler fills the host, port, user, password, path and passive views on the main
 * thread. The Test and Save views both call sendFTPSetting, which edits ftpParam in place, sets
 * u32Check and sends 0x410F. The testing flag chosen by the button decides whether the reply only
 * shows a toast or also finishes with RESULT_OK.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Follows the same lifecycle as the e-mail settings screen: one request on the first resume, and
 * result -77 on a later resume that is not preceded by onActivityResult.
 */
public class ActivityUserHicameraUseSettingFTP extends Activity {
    EditText ftpHost;
    EditText portEdit;
    EditText userNameEdit;
    EditText passwordEdit;
    ToggleButton passiveToggle;
    EditText pathEdit;
    private HiCamera camera;
    /**
     * Null until the 0x410E reply. sendFTPSetting then edits and resends this object, carrying the
     * test flag inside it as u32Check.
     */
    private VelreViaDefines.HI_P2P_S_FTP_PARAM_EXT ftpParam;
    /**
     * True after the first onResume; onActivityResult resets it so returning from a started
     * activity requests the parameters again.
     */
    private boolean resumed;
    /**
     * Read by the 0x410F branch to decide between a result toast only and finishing.
     */
    private boolean testing;
    private DialogHelper loadingDialog;
    private int orientation = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_ftp);
        camera = HiCamManager.getInstance().camera;
        camera.registerIOSessionListener(ioSessionCallback);

        loadingDialog = new DialogHelper(this);
        ftpHost = (EditText) findViewById(R.id.editFTP_user_hicamera_use_setting_ftp);
        portEdit = (EditText) findViewById(R.id.editFPTPPort_user_hicamera_use_setting_ftp);
        userNameEdit = (EditText) findViewById(R.id.editUserName_user_hicamera_use_setting_ftp);
        passwordEdit = (EditText) findViewById(R.id.editPassword_user_hicamera_use_setting_ftp);
        passiveToggle = (ToggleButton) findViewById(R.id.tbtnPassive_user_hicamera_use_setting_ftp);
        pathEdit = (EditText) findViewById(R.id.editPath_user_hicamera_use_setting_ftp);
        LinearLayout llayoutTest = (LinearLayout) findViewById(R.id.llayoutTest_user_hicamera_use_setting_ftp);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_setting_ftp);
        ImageView imgSetup = (ImageView) findViewById(R.id.imgSetup_user_hicamera_use_setting_ftp);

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
                case R.id.llayoutTest_user_hicamera_use_setting_ftp:
                    // Test sends u32Check 1 and keeps the screen open; the reply only shows a
                    // toast.
                    testing = true;
                    sendFTPSetting(testing);
                    loadingDialog.showSpinnerTimed(3000L);
                    break;
                case R.id.imgBack_user_hicamera_use_setting_ftp:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_hicamera_use_setting_ftp:
                    // Save sends u32Check 0, and its reply closes the screen.
                    testing = false;
                    sendFTPSetting(testing);
                    loadingDialog.showSpinnerTimed(3000L);
                    break;
            }
        }
    };

    ICameraIOSessionCallback ioSessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveIOCtrlData(HiCamera camera, int avChannel, byte[] data,
                                      int type) {
            // avChannel carries the command code and type the result, which the toasts read as
            // success when it is 0.
            switch (avChannel) {
                case 0x410E: // current FTP parameters
                    // Parsed on the callback's thread; message 1 moves the view updates onto
                    // handler's thread.
                    ftpParam = new VelreViaDefines.HI_P2P_S_FTP_PARAM_EXT(data);
                    handler.sendEmptyMessage(1);
                    break;
                case 0x410F: // reply to setting the FTP parameters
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
                        // Finishes with RESULT_OK whatever type reports; a failure only adds a
                        // toast.
                        setResult(RESULT_OK);
                        finish();
                    }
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
                if (ftpParam != null) {
                    ftpHost.setText(Packet.getString(ftpParam.strSvr));
                    portEdit.setText(String.valueOf(ftpParam.u32Port));
                    userNameEdit.setText(Packet.getString(ftpParam.strUsernm));
                    passwordEdit.setText(Packet.getString(ftpParam.strPasswd));
                    pathEdit.setText(Packet.getString(ftpParam.strFilePath));
                    // u32Mode 1 turns the toggle on and every other value turns it off, while
                    // sendFTPSetting writes back only 1 or 0.
                    if (ftpParam.u32Mode == 1) {
                        passiveToggle.setChecked(true);
                    } else {
                        passiveToggle.setChecked(false);
                    }
                }
            }
        }
    };

    /**
     * The text is not trimmed here, unlike the e-mail screen. A port typed as "21" gives u32Port
     * 21, but " 21" throws on the leading space and nothing is sent.
     */
    private void sendFTPSetting(boolean check) {
        // nothing to send until the camera has reported its parameters
        if (ftpParam == null) return;
        String ftpHost = this.ftpHost.getText().toString();
        String port = portEdit.getText().toString();
        String userName = userNameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String path = pathEdit.getText().toString();

        // Set before the port is parsed, so a bad port leaves the new server name in ftpParam
        // although no request goes out.
        ftpParam.setStrSvr(ftpHost);
        // An empty or non-numeric port makes Integer.valueOf throw NumberFormatException, and
        // then nothing is sent.
        try {
            ftpParam.u32Port = Integer.valueOf(port);
        } catch (NumberFormatException e) {
            return;
        }
        ftpParam.setStrUsernm(userName);
        ftpParam.setStrPasswd(password);
        ftpParam.setStrFilePath(path);
        if (passiveToggle.isChecked())
            ftpParam.u32Mode = 1;
        else
            ftpParam.u32Mode = 0;
        // Example: Test gives u32Check 1 and Save gives 0. parseContent then builds the request
        // body from the whole object.
        ftpParam.u32Check = check ? 1 : 0;
        byte[] md = ftpParam.parseContent();
        // 16655 is 0x410F, whose reply ioSessionCallback handles.
        camera.sendIOCtrl(16655, md);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resumed = false;
        // Codes of -77 and below are handed on to the caller and close this screen as well.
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
        loadingDialog.dismissAlert();
    }

    @Override
    public void onPause() {
        super.onPause();
        loadingDialog.dismissProgress();

        // Paired with the registrations in onCreate and onResume; replies arriving while paused do
        // not reach this screen.
        if (camera != null)
            camera.unregisterIOSessionListener(ioSessionCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second resume without onActivityResult in between closes the screen with -77 instead
        // of asking the camera again.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        // Marks the first resume. 16654 below is 0x410E, whose reply fills ftpParam.
        resumed = true;
        // 必须重新注册，因为刚才把它释放了
        camera.registerIOSessionListener(ioSessionCallback);
        // 开始获取信息
        camera.sendIOCtrl(16654, null);
    }

}
