/*
 * Sends a Wi-Fi name and password toward a camera through two channels at once, a HiSmartWifiSet
 * smart connection and a HiSinVoiceData transmission, until the user stops it. The SSID button
 * first checks that Wi-Fi is on, and on Android 6 and later that GPS is on. It then opens the
 * network list in phone mode and shows the chosen SSID. The confirm button toggles connectState
 * between idle and sending, and pausing or the alert's negative button also stops sending.
 * HiCamManager is initialised in onCreate and released in onDestroy.
 */
package com.box.satrizon.iotshomeplus.hicam;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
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
import com.velrevia.tools.HiSinVoiceData;
import com.velrevia.tools.HiSmartWifiSet;

public class ActivityUserHicameraAddWifiSound extends Activity {
    /**
     * Getting this code back from the list screen makes this screen finish with the same code.
     */
    private static final int RESULT_EXIT = -77;

    /**
     * 0 while idle, 1 while the smart connection and sinVoice are running. The confirm button and
     * onPause use it so that only a running session is stopped.
     */
    private int connectState;
    private boolean returnedFromChild;
    private String ssid, password;

    private DialogManager waitDialog;
    private HiSinVoiceData sinVoice;
    Button ssidButton;
    EditText passwordEdit;
    CheckBox showPassCheck;

    private int orientation = -1;

    private String getNowSSIDName() {
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String ss = wifiInfo.getSSID().trim();
        if (ss == null) ss = "";
        if (!ss.equals("") && ss.length() > 1) ss = ss.substring(1, ss.length() - 1);
        return ss;
    }

    /**
     * Posts the toast to the UI thread so the method can be called from any thread.
     */
    private void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_hicamera_add_wifisound:
                    onBackPressed();
                    break;

                case R.id.btnSSIDName_user_hicamera_add_wifisound:
                    WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    if (!wifiMgr.isWifiEnabled()) {
                        Toast.makeText(getApplicationContext(), "請打開WIFI功能後再使用本功能", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
                        boolean gps_enabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if(!gps_enabled) {
                            Toast.makeText(getApplicationContext(), "請打開GPS功能後再使用本功能", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // No HICAMSEARCH extra is added, so the list opens in phone-scan mode; request
                    // code 0x2A is the one onActivityResult matches.
                    Intent i = new Intent(ActivityUserHicameraAddWifiSound.this, ActivityUserHicameraAddWifiList.class);
                    startActivityForResult(i, 0x2A);
                    break;

                case R.id.imgSure_user_hicamera_add_wifisound:
                    switch (connectState) {
                        case 0:
                            ssid = ssidButton.getText().toString();
                            password = passwordEdit.getText().toString();
                            // An empty password shows a toast and leaves connectState at 0, so
                            // nothing starts.
                            if (password.equals("")) {
                                showMessage("基地台密碼不要空");
                                break;
                            }
                            // Both channels start with the same SSID and password before the state
                            // flips to 1. The alert's negative button is wired to dialogListener.
                            HiSmartWifiSet.HiStartSmartConnection(ssid, password, (byte) 4);
                            sinVoice.setValue(ssid, password);
                            sinVoice.startSinVoice();
                            connectState = 1;
                            waitDialog.showAlert(false, "是否結束聲音播放", "設定完成後請按確認來結束播放");
                            break;

                        case 1:
                            // A second press stops both channels and returns to idle without
                            // leaving the screen.
                            HiSmartWifiSet.HiStopSmartConnection();
                            sinVoice.stopSinVoice();
                            connectState = 0;
                            break;
                    }
                    break;
            }
        }
    };

    CheckBox.OnCheckedChangeListener checkListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            switch (id) {
                case R.id.chkShowPass_user_hicamera_add_wifisound:
                    // Keeps the cursor where it was, since changing the input type can move it.
                    int ss = passwordEdit.getSelectionEnd();
                    passwordEdit.setInputType(isChecked ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    passwordEdit.setSelection(ss);
                    break;
            }
        }
    };
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Negative button of the alert: stops both channels, resets the state and closes with
            // RESULT_EXIT.
            HiSmartWifiSet.HiStopSmartConnection();
            sinVoice.stopSinVoice();
            connectState = 0;
            setResult(RESULT_EXIT);
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_EXIT) {
            setResult(RESULT_EXIT);
            finish();
        } else {
            // Clearing the flag lets the next onResume treat this as a normal return from the
            // list.
            returnedFromChild = false;
            switch (requestCode) {
                case 0x2A:
                    // Only a RESULT_OK with a non-null SSID extra changes the button, so a back
                    // press leaves the previous name.
                    if ((resultCode == RESULT_OK) && (data != null)) {
                        String ssid = data.getStringExtra("SSID");
                        if (ssid != null) ssidButton.setText(ssid);
                    }
            }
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_add_wifisound);
        ssidButton = (Button) findViewById(R.id.btnSSIDName_user_hicamera_add_wifisound);
        passwordEdit = (EditText) findViewById(R.id.editPassword_user_hicamera_add_wifisound);
        showPassCheck = (CheckBox) findViewById(R.id.chkShowPass_user_hicamera_add_wifisound);
        TextView titleText = (TextView) findViewById(R.id.txtTitle_user_hicamera_add_wifisound);
        ImageView btnBack = (ImageView) findViewById(R.id.imgBack_user_hicamera_add_wifisound);
        ImageView btnTool = (ImageView) findViewById(R.id.imgSure_user_hicamera_add_wifisound);

        titleText.setText(this.getString(R.string.act_user_hicamera_add_wifisound_title));

        connectState = 0;
        returnedFromChild = false;
        // Paired with uninit in onDestroy.
        HiCamManager.getInstance().init(this);
        sinVoice = new HiSinVoiceData(this);
        ssid = "";
        password = "";
        connectState = 0;
        waitDialog = new DialogManager(this);
        // Must be set before the alert is first shown by the confirm button, so its negative
        // button can stop sending.
        waitDialog.setNegativeListener(dialogListener);

        ssidButton.setOnClickListener(clickListener);
        showPassCheck.setOnCheckedChangeListener(checkListener);

        btnBack.setClickable(true);
        btnBack.setOnClickListener(clickListener);
        btnTool.setClickable(true);
        btnTool.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiCamManager.getInstance().uninit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running session is stopped and reset to idle whenever the screen loses the foreground.
        if (connectState == 1) {
            HiSmartWifiSet.HiStopSmartConnection();
            sinVoice.stopSinVoice();
            connectState = 0;
        }
        waitDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume not preceded by a child result closes the screen with RESULT_EXIT, the same
        // guard the list screen uses.
        if (returnedFromChild) {
            setResult(RESULT_EXIT);
            finish();
        } else {
            returnedFromChild = true;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
