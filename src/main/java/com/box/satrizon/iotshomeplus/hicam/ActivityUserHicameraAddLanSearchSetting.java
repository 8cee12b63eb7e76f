/*
 * Lets the user send Wi-Fi credentials to a camera found on the LAN, identified by the HICAM_UID
 * extra. onCreate connects a HiCamera and starts a 12 s timeout dialog. The session callback then
 * starts a background thread that polls the camera's current Wi-Fi settings (16643) and fills the
 * form from the first reply. The user picks a network in ActivityUserHicameraAddWifiList, whose
 * fields come back through onActivityResult. The confirm button sends them with 16644 and finishes
 * with RESULT_OK and the UID when the camera replies or after 8 s. Result code -77 is passed up
 * the chain so every screen of the add flow closes.
 */
package com.box.satrizon.iotshomeplus.hicam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

import app.util.NetworkUtils;

public class ActivityUserHicameraAddLanSearchSetting extends Activity {

    Button ssidButton;
    EditText passwordEdit;
    CheckBox showPassCheck;

    private int lastOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Taken from the launching intent; null or empty means no camera is created, so no connection,
     * polling or startup timeout happens.
     */
    private String uid;
    private HiCamera camera;
    /**
     * One DialogManager serves as both the timeout timer and the message dialog, so its timeout
     * and button listeners are swapped before each use.
     */
    private DialogManager timer;
    private boolean resumedBefore;
    /**
     * Set only when a network comes back from the list screen; it stops the polling loop and keeps
     * a new one from starting.
     */
    private boolean wifiSelected;
    private Thread searchThread;
    /**
     * Volatile because it is written from the UI and callback threads and read by the polling
     * thread.
     */
    private volatile boolean stopSearch;
    /**
     * Supplies the Mode and EncType sent with 16644; stays null until the user picks a network
     * from the list.
     */
    private VelreViaDefines.SWifiAp wifiAp;
    /**
     * Holds the first 16643 reply; once non-null, polling ends and confirm compares the form
     * against it instead of always sending.
     */
    private VelreViaDefines.HI_P2P_S_WIFI_PARAM wifiParam;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.imgBack_user_hicamera_add_wifisound:
                    onBackPressed();
                    break;
                case R.id.imgSure_user_hicamera_add_wifisound:
                    String ssid = ActivityUserHicameraAddLanSearchSetting.this.ssidButton.getText().toString();
                    String password = ActivityUserHicameraAddLanSearchSetting.this.passwordEdit.getText().toString();
                    // An empty password only shows a toast and keeps the screen open.
                    if(password.equals("")) {
                        showMessage("基地台密碼不要空");
                        return;
                    }
                    // Without a picked network the button just goes back, even when the form was
                    // filled from the camera's own reply.
                    if(ActivityUserHicameraAddLanSearchSetting.this.camera!=null && ActivityUserHicameraAddLanSearchSetting.this.wifiAp!=null) {
                        if(ActivityUserHicameraAddLanSearchSetting.this.wifiParam==null) {
                            // 16644: set the camera's Wi-Fi parameters
                            ActivityUserHicameraAddLanSearchSetting.this.camera.sendIOCtrl(16644, VelreViaDefines.HI_P2P_S_WIFI_PARAM.parseContent(0, 0, ActivityUserHicameraAddLanSearchSetting.this.wifiAp.Mode, ActivityUserHicameraAddLanSearchSetting.this.wifiAp.EncType, ssid.getBytes(), password.getBytes()));
                            ActivityUserHicameraAddLanSearchSetting.this.timer.setTimeoutListener(ActivityUserHicameraAddLanSearchSetting.this.wifiTimeoutCallback);
                            // If the 8 s timeout fires first, wifiTimeoutCallback finishes with
                            // RESULT_OK and the UID, the same result a reply would give.
                            ActivityUserHicameraAddLanSearchSetting.this.timer.startTimeout(8000);
                            return;
                        }else {
                            String wifiSSID = NetworkUtils.bytesToString(ActivityUserHicameraAddLanSearchSetting.this.wifiParam.strSSID);
                            String wifiKey = NetworkUtils.bytesToString(ActivityUserHicameraAddLanSearchSetting.this.wifiParam.strKey);
                            // Sends only when the SSID or the key differs from what the camera
                            // reported; identical values go back without sending anything.
                            if(!wifiSSID.equals(ssid) || !wifiKey.equals(password)) {
                                ActivityUserHicameraAddLanSearchSetting.this.camera.sendIOCtrl(16644, VelreViaDefines.HI_P2P_S_WIFI_PARAM.parseContent(0, 0, ActivityUserHicameraAddLanSearchSetting.this.wifiAp.Mode, ActivityUserHicameraAddLanSearchSetting.this.wifiAp.EncType, ssid.getBytes(), password.getBytes()));
                                ActivityUserHicameraAddLanSearchSetting.this.timer.setTimeoutListener(ActivityUserHicameraAddLanSearchSetting.this.wifiTimeoutCallback);
                                ActivityUserHicameraAddLanSearchSetting.this.timer.startTimeout(8000);
                                return;
                            }
                            ActivityUserHicameraAddLanSearchSetting.this.onBackPressed();
                        }
                    }else {
                        ActivityUserHicameraAddLanSearchSetting.this.onBackPressed();
                    }
                    break;
                case R.id.btnSSIDName_user_hicamera_add_wifisound:
                    // Puts the connected camera in the HiCamManager singleton before opening the
                    // list; request code 42 is the code onActivityResult checks for a network
                    // pick.
                    HiCamManager.getInstance().camera = ActivityUserHicameraAddLanSearchSetting.this.camera;
                    Intent intent = new Intent(ActivityUserHicameraAddLanSearchSetting.this, ActivityUserHicameraAddWifiList.class);
                    intent.putExtra("HICAMSEARCH", true);
                    ActivityUserHicameraAddLanSearchSetting.this.startActivityForResult(intent, 42);
                    break;
            }
        }
    };

    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            int id = compoundButton.getId();
            switch (id) {
                case R.id.chkShowPass_user_hicamera_add_wifisound:
                    // The caret position is saved here and restored after the input type change,
                    // so toggling visibility leaves the caret where it was.
                    int selEnd = ActivityUserHicameraAddLanSearchSetting.this.passwordEdit.getSelectionEnd();
                    if(b) {
                        ActivityUserHicameraAddLanSearchSetting.this.passwordEdit.setInputType (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }else {
                        ActivityUserHicameraAddLanSearchSetting.this.passwordEdit.setInputType (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    ActivityUserHicameraAddLanSearchSetting.this.passwordEdit.setSelection(selEnd);
                    break;
            }
        }
    };

    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
            // -77 tells the caller to close as well; ActivityUserHicameraAddMenu finishes and
            // passes it on when it receives it.
            ActivityUserHicameraAddLanSearchSetting.this.setResult(-77);
            ActivityUserHicameraAddLanSearchSetting.this.finish();
        }
    };

    /**
     * Started only by the confirm button, so silence for 8 s after sending the settings is treated
     * like success.
     */
    DialogManager.TimeoutListener wifiTimeoutCallback = new DialogManager.TimeoutListener() {
        public void onTimeout() {
            ActivityUserHicameraAddLanSearchSetting.this.timer.dismiss();
            Intent intent = new Intent();
            intent.putExtra("HICAM_UID", ActivityUserHicameraAddLanSearchSetting.this.uid);
            ActivityUserHicameraAddLanSearchSetting.this.setResult(RESULT_OK, intent);
            ActivityUserHicameraAddLanSearchSetting.this.finish();
        }
    };

    /**
     * Started by onCreate for 12 s; a 16643 reply or session state 3 dismisses it first. Otherwise
     * the negative and neutral buttons are cleared, and only OK remains, which exits with -77.
     */
    DialogManager.TimeoutListener startTimeoutCallback = new DialogManager.TimeoutListener() {
        public void onTimeout() {
            ActivityUserHicameraAddLanSearchSetting.this.timer.dismiss();
            ActivityUserHicameraAddLanSearchSetting.this.timer.setPositiveListener(ActivityUserHicameraAddLanSearchSetting.this.exitListener);
            ActivityUserHicameraAddLanSearchSetting.this.timer.setNegativeListener(null);
            ActivityUserHicameraAddLanSearchSetting.this.timer.setNeutralListener(null);
            ActivityUserHicameraAddLanSearchSetting.this.timer.showMessageDialog(true, ActivityUserHicameraAddLanSearchSetting.this.getString(R.string.dialog_title_message), ActivityUserHicameraAddLanSearchSetting.this.getString(R.string.dialog_content_timeout));
        }
    };

    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {
        public void receiveSessionState(HiCamera camera, int i) {
            switch (i) {
                case 4:
                    // Polling starts only when the user has not picked a network and no settings
                    // have arrived yet.
                    if (!ActivityUserHicameraAddLanSearchSetting.this.wifiSelected && ActivityUserHicameraAddLanSearchSetting.this.wifiParam == null) {
                        //用戶沒有選擇過基地台網路
                        ActivityUserHicameraAddLanSearchSetting.this.stopSearch = false;
                        ActivityUserHicameraAddLanSearchSetting.this.searchThread = new Thread(ActivityUserHicameraAddLanSearchSetting.this.searchRunnable);
                        searchThread.start();
                    }
                    break;
                // Disconnects, then 100 ms later shows a dialog through messageHandler message 1,
                // whose OK closes the flow with -77.
                case 3:
                    ActivityUserHicameraAddLanSearchSetting.this.timer.dismiss();
                    if(ActivityUserHicameraAddLanSearchSetting.this.camera != null) {
                        ActivityUserHicameraAddLanSearchSetting.this.camera.disconnect(1);
                    }
                    ActivityUserHicameraAddLanSearchSetting.this.messageHandler.sendEmptyMessageDelayed(1, 100);
                    break;
            }
        }

        public void receiveIOCtrlData(HiCamera camera, int type, byte[] bytes, int i2) {
            switch(type) {
                // 16643: current Wi-Fi parameters of the camera
                case 16643:
                    // Also dismisses the 12 s startup timeout.
                    ActivityUserHicameraAddLanSearchSetting.this.timer.dismiss();
                    if(ActivityUserHicameraAddLanSearchSetting.this.searchThread!=null && ActivityUserHicameraAddLanSearchSetting.this.searchThread.isAlive()) {
                        // stopSearch is set before interrupt because the loop catches
                        // InterruptedException from sleep, which clears the interrupt flag, so the
                        // flag is what ends the loop.
                        ActivityUserHicameraAddLanSearchSetting.this.stopSearch = true;
                        ActivityUserHicameraAddLanSearchSetting.this.searchThread.interrupt();
                    }
                    ActivityUserHicameraAddLanSearchSetting.this.searchThread = null;
                    // Only the first reply is kept; repeats caused by polling are ignored.
                    if(ActivityUserHicameraAddLanSearchSetting.this.wifiParam==null) {
                        ActivityUserHicameraAddLanSearchSetting.this.wifiParam = new VelreViaDefines.HI_P2P_S_WIFI_PARAM(bytes);
                        ActivityUserHicameraAddLanSearchSetting.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String ssid = Packet.getString(ActivityUserHicameraAddLanSearchSetting.this.wifiParam.strSSID);
                                String pw = Packet.getString(ActivityUserHicameraAddLanSearchSetting.this.wifiParam.strKey);
                                // Empty values leave the current text in the form untouched.
                                if(ssid!=null && !ssid.equals("")) {
                                    ActivityUserHicameraAddLanSearchSetting.this.ssidButton.setText(ssid);
                                }
                                if(pw!=null && !pw.equals("")) {
                                    ActivityUserHicameraAddLanSearchSetting.this.passwordEdit.setText(pw);
                                }
                            }
                        });
                    }
                    break;
                // 16644: reply to setting the Wi-Fi parameters
                case 16644:
                    ActivityUserHicameraAddLanSearchSetting.this.timer.dismiss();
                    // The toast shows only when i2 is 0, but the screen finishes with RESULT_OK
                    // and the UID whatever i2 is.
                    if(i2==0) {
                        showMessage("設定成功");
                    }
                    Intent intent = new Intent();
                    intent.putExtra("HICAM_UID", uid);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    /**
     * Created on the main thread, so handleMessage runs there and can show dialogs for messages
     * posted from camera callbacks.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    if(ActivityUserHicameraAddLanSearchSetting.this.camera!=null) {
                        ActivityUserHicameraAddLanSearchSetting.this.camera.sendIOCtrl(16643, null);
                    }
                    break;
                // Posted from session state 3; the listeners are reset so the dialog's only action
                // is exiting with -77.
                case 1:
                    ActivityUserHicameraAddLanSearchSetting.this.timer.dismiss();
                    ActivityUserHicameraAddLanSearchSetting.this.timer.setPositiveListener(ActivityUserHicameraAddLanSearchSetting.this.exitListener);
                    ActivityUserHicameraAddLanSearchSetting.this.timer.setNegativeListener(null);
                    ActivityUserHicameraAddLanSearchSetting.this.timer.setNeutralListener(null);
                    ActivityUserHicameraAddLanSearchSetting.this.timer.showMessageDialog(true, ActivityUserHicameraAddLanSearchSetting.this.getString(R.string.dialog_title_message), "此攝影機非初次設定");
                    break;
            }
        }
    };

    Runnable searchRunnable = new Runnable() {
        public void run() {
            // Requests the Wi-Fi parameters again every 26 rounds of 50 ms until they arrive
            if(ActivityUserHicameraAddLanSearchSetting.this.wifiSelected || ActivityUserHicameraAddLanSearchSetting.this.stopSearch || ActivityUserHicameraAddLanSearchSetting.this.wifiParam!=null) {
                return;
            }
            int waitCount = 0;
            // Example: the request goes out in round 0, and the following rounds count waitCount
            // up to 26, which resets it to 0, so a new request leaves about every 1.3 s.
            while(!Thread.interrupted() && !ActivityUserHicameraAddLanSearchSetting.this.wifiSelected && !ActivityUserHicameraAddLanSearchSetting.this.stopSearch && ActivityUserHicameraAddLanSearchSetting.this.wifiParam==null) {
                if(waitCount==0) {
                    if(ActivityUserHicameraAddLanSearchSetting.this.camera!=null) {
                        ActivityUserHicameraAddLanSearchSetting.this.camera.sendIOCtrl(16643, null);
                    }
                    waitCount++;
                }else {
                    if(++waitCount > 25) {
                        waitCount = 0;
                    }
                }
                // Rechecked after the send so that a reply or a pick during the round ends the
                // loop without another 50 ms sleep.
                if(ActivityUserHicameraAddLanSearchSetting.this.wifiSelected || ActivityUserHicameraAddLanSearchSetting.this.stopSearch || ActivityUserHicameraAddLanSearchSetting.this.wifiParam!=null) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Posts the toast to the UI thread so camera callbacks on other threads can call it.
     */
    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ActivityUserHicameraAddLanSearchSetting.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -77 from the list screen closes this screen too and is passed on to its caller.
        if(resultCode==-77) {
            this.setResult(-77);
            this.finish();
        }else {
            // onActivityResult runs before onResume, so clearing the flag here keeps the return
            // from the list screen from closing this one.
            resumedBefore = false;
            if(requestCode==42 && resultCode==RESULT_OK && data!=null) {
                String ssid = data.getStringExtra("SSID");
                if(ssid!=null) {
                    ssidButton.setText(ssid);
                    byte[] ssidbb = data.getByteArrayExtra("W_SSID");
                    // Missing extras default to 0.
                    byte encT = data.getByteExtra("W_ENCTYPE", (byte)0);
                    byte mode = data.getByteExtra("W_MODE", (byte)0);
                    byte signal = data.getByteExtra("W_SIGNAL", (byte)0);
                    byte status = data.getByteExtra("W_STATUS", (byte)0);
                    this.wifiAp = new VelreViaDefines.SWifiAp(ssidbb, mode, encT, signal, status);
                    // Stops any running poll, because the loop checks this flag on every round.
                    wifiSelected = true;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if(this.lastOrientation!=configuration.orientation) {
            this.lastOrientation = configuration.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_add_wifisound);
        uid = getIntent().getStringExtra("HICAM_UID");
        ssidButton = (Button)findViewById(R.id.btnSSIDName_user_hicamera_add_wifisound);
        passwordEdit = (EditText)findViewById(R.id.editPassword_user_hicamera_add_wifisound);
        showPassCheck = (CheckBox)findViewById(R.id.chkShowPass_user_hicamera_add_wifisound);
        TextView title = (TextView) findViewById(R.id.txtTitle_user_hicamera_add_wifisound);
        TextView readme = (TextView) findViewById(R.id.txtReadme_user_hicamera_add_wifisound);
        ImageView back = (ImageView)findViewById(R.id.imgBack_user_hicamera_add_wifisound);
        ImageView sure = (ImageView)findViewById(R.id.imgSure_user_hicamera_add_wifisound);

        title.setText(getString(R.string.act_user_hicamera_add_lansearch_setting_title));
        readme.setText("");
        resumedBefore = false;
        wifiSelected = false;
        // With no UID the screen only offers going back, since confirm skips sending when the
        // camera is null.
        if(uid==null || uid.equals("")) {
            this.camera = null;
        }else {
            this.camera = new HiCamera(this.getApplicationContext(), uid, "admin", "admin");
        }
        timer = new DialogManager(this);
        timer.setPositiveListener(this.exitListener);
        ssidButton.setOnClickListener(clickListener);
        showPassCheck.setOnCheckedChangeListener(checkedListener);
        back.setClickable(true);
        back.setOnClickListener(clickListener);
        sure.setClickable(true);
        sure.setOnClickListener(clickListener);
        if(this.camera!=null) {
            // Registered before connect so the first session states reach sessionCallback.
            camera.registerIOSessionListener(sessionCallback);
            camera.connect();
            timer.setTimeoutListener(this.startTimeoutCallback);
            timer.startTimeout(12000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(camera!=null) {
            camera.disconnect(1);
        }
        camera = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Callbacks stop while paused; onResume registers the listener again.
        if(camera!=null) {
            camera.unregisterIOSessionListener(sessionCallback);
        }
        this.timer.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second onResume without an activity result in between, such as returning after leaving
        // the app, closes the flow with -77.
        if(resumedBefore) {
            setResult(-77);
            finish();
            return;
        }
        resumedBefore = true;
        if (camera != null) {
            camera.registerIOSessionListener(sessionCallback);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends polling when the screen is no longer visible; the session callback restarts it only
        // on a new state 4.
        if(searchThread!=null && searchThread.isAlive()) {
            stopSearch = true;
            searchThread.interrupt();
        }
        searchThread = null;
    }
}
