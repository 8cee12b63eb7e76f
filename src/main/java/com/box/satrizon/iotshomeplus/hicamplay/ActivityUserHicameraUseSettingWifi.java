/*
 * Lets the user see the camera's current Wi-Fi settings and send it a new network and password. On
 * resume it asks the shared camera for its settings with IO control 16643, and the callback parses
 * the reply into wifiParam, ssid and password. It then posts message 1 so the handler fills the
 * SSID, security and password views. Tapping the Wi-Fi row opens a network list for result, and a
 * newly picked SSID enables the password field and the Setup image. Setup sends 16644 with the
 * picked mode, encryption, SSID and typed password. Either the 16644 reply finishes the screen
 * with RESULT_OK, or message 2 finishes it with -77 after 5 seconds.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.ApplicationIOTNoGroup;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.hicam.ActivityUserHicameraAddWifiList;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

public class ActivityUserHicameraUseSettingWifi extends Activity {
    /**
     * Shared camera taken from HiCamManager in onCreate; every command and the IO listener go
     * through it.
     */
    private HiCamera camera;

    LinearLayout passwordLayout;
    EditText passwordEdit;
    RelativeLayout showPassLayout;
    CheckBox showPassCheckBox;

    TextView ssidText;
    TextView securityText;

    ImageView setupImage;

    /**
     * Last settings parsed from a 16643 reply; message 1 leaves the views alone while this is
     * null.
     */
    private VelreViaDefines.HI_P2P_S_WIFI_PARAM wifiParam;
    /**
     * Built from the list's extras; Setup reads its Mode and EncType, and it is set whenever
     * wifiSelected becomes true.
     */
    private VelreViaDefines.SWifiAp selectedAp;

    /**
     * Set on the first resume and cleared by onActivityResult; a resume while it is still set
     * closes the screen with -77.
     */
    private boolean resumed;
    /**
     * True once a new SSID is picked; it lets Setup send the settings and stops onResume from
     * fetching them again.
     */
    private boolean wifiSelected;

    private DialogHelper loadingDialog;

    /**
     * Indexed directly by the encryption byte: 0 gives INVALID, 4 gives WPA_AES, 6 gives WPA2_AES.
     */
    private final String[] encTypeNames = { "INVALID", "NONE", "WEP", "WPA_TKIP", "WPA_AES", "WPA2_TKIP", "WPA2_AES" };

    /**
     * Starts as one space and is replaced by the camera's SSID from a 16643 reply or by a picked
     * network.
     */
    private String ssid = " ";
    private String password = "";

    private int lastOrientation = -1;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // lastOrientation starts at -1, so the first configuration change always stores the new
        // orientation; no other work is done on rotation here.
        if (this.lastOrientation != newConfig.orientation)
        {
            this.lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_wifi);

        this.camera = HiCamManager.getInstance().camera;
        this.camera.registerIOSessionListener(sessionCallback);

        this.loadingDialog = new DialogHelper(this);

        this.ssidText = (TextView) this.findViewById(R.id.txtSSID_user_hicamera_use_setting_wifi);
        this.securityText = (TextView) this.findViewById(R.id.txtSecurity_user_hicamera_use_setting_wifi);

        this.passwordLayout = (LinearLayout) findViewById(R.id.llayoutPassword_user_hicamera_use_setting_wifi);
        this.passwordEdit = (EditText) this.findViewById(R.id.editPassword_user_hicamera_use_setting_wifi);
        this.showPassLayout = (RelativeLayout) findViewById(R.id.rlayoutShowPass_user_hicamera_use_setting_wifi);
        this.showPassCheckBox = (CheckBox) findViewById(R.id.chkShowPass_user_hicamera_use_setting_wifi);

        LinearLayout wifiLayout = (LinearLayout) findViewById(R.id.llayoutWIFI_user_hicamera_use_setting_wifi);
        ImageView backImage = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_setting_wifi);
        this.setupImage = (ImageView) findViewById(R.id.imgSetup_user_hicamera_use_setting_wifi);

        this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Stays disabled until a network is picked; onActivityResult then masks, clears and
        // enables it.
        this.passwordEdit.setEnabled(false);
        // Without nearbyEnabled the password row stays hidden until a network is picked.
        if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled)
        {
            this.passwordLayout.setVisibility(View.GONE);
        }

        // The show-password toggle only appears once a network is picked.
        this.showPassLayout.setVisibility(View.GONE);

        // Hidden until a network is selected
        this.setupImage.setVisibility(View.INVISIBLE);

        this.resumed = false;
        this.wifiSelected = false;

        // One listener serves the Wi-Fi row, back and Setup, telling them apart by view id.
        wifiLayout.setClickable(true);
        wifiLayout.setOnClickListener(clickListener);

        backImage.setClickable(true);
        backImage.setOnClickListener(clickListener);

        this.setupImage.setClickable(true);
        this.setupImage.setOnClickListener(clickListener);

        this.showPassCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.loadingDialog.release();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.camera != null)
        {
            this.camera.unregisterIOSessionListener(this.sessionCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Don't try to do the job twice
        if (this.resumed == true) {
            // onActivityResult runs before onResume and clears resumed, so coming back from the
            // list passes; any other return to the front lands here.
            this.setResult(-77);
            this.finish();
            return;
        }

        this.resumed = true;
        this.camera.registerIOSessionListener(this.sessionCallback);

        // Settings are fetched only while nothing is picked, so a later 16643 reply cannot
        // overwrite a returned selection.
        if (this.wifiSelected == false) {
            this.camera.sendIOCtrl(16643, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared so the onResume that follows a returned result does not close the screen.
        this.resumed = false;

        // Results of -77 or lower from the list are passed up unchanged and also close this
        // screen.
        if (resultCode <= -77) {
            this.setResult(resultCode);
            this.finish();
            return;
        }

        if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }

                String SSID = data.getStringExtra("SSID");

                if (SSID == null) {
                    return;
                }

                // Picking the SSID already shown changes nothing: the camera reports HomeNet, the
                // user picks HomeNet, and Setup stays hidden with wifiSelected still false.
                if (SSID.equals(ssid)) {
                    return;
                }
                else {
                    // From here Setup is live: the password field is cleared, masked and enabled,
                    // and the toggle is reset to hidden.
                    this.wifiSelected = true;

                    this.ssid = SSID;
                    this.password = "";
                    this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    this.passwordEdit.setEnabled(true);
                    this.passwordEdit.setText("");
                    this.passwordLayout.setVisibility(View.VISIBLE);
                    this.showPassLayout.setVisibility(View.VISIBLE);
                    this.showPassCheckBox.setChecked(false);

                    this.setupImage.setVisibility(View.VISIBLE);

                    // Extras missing from the result give 0 for each byte field.
                    byte[] sSSID = data.getByteArrayExtra("W_SSID");

                    byte encType = data.getByteExtra("W_ENCTYPE", (byte) 0);
                    byte mode = data.getByteExtra("W_MODE", (byte) 0);
                    byte signal = data.getByteExtra("W_SIGNAL", (byte) 0);
                    byte status = data.getByteExtra("W_STATUS", (byte) 0);

                    selectedAp = new VelreViaDefines.SWifiAp(sSSID, mode, encType, signal, status);

                    this.ssidText.setText(this.ssid);
                    // encType is used directly as the index, so 5 shows WPA2_TKIP.
                    this.securityText.setText(encTypeNames[encType]);
                }
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.llayoutWIFI_user_hicamera_use_setting_wifi:{
                    Intent intent = new Intent(ActivityUserHicameraUseSettingWifi.this,ActivityUserHicameraAddWifiList.class) ;

                    // Set up search parameter here
                    intent.putExtra("HICAMSEARCH", true);

                    // 42 is the request code that onActivityResult checks.
                    ActivityUserHicameraUseSettingWifi.this.startActivityForResult(intent, 42);
                }
                    break;
                case R.id.imgBack_user_hicamera_use_setting_wifi:{
                    ActivityUserHicameraUseSettingWifi.this.onBackPressed();
                }
                break;
                case R.id.imgSetup_user_hicamera_use_setting_wifi:{

                    if (ActivityUserHicameraUseSettingWifi.this.wifiSelected)
                    {
                        String SSID = ActivityUserHicameraUseSettingWifi.this.ssid;
                        // Leading and trailing spaces are trimmed off the password, and both
                        // strings are sent as bytes in the platform's default charset.
                        String password = ActivityUserHicameraUseSettingWifi.this.passwordEdit.getText().toString().trim();

                        // Only Mode and EncType come from the picked network; the SSID comes from
                        // the ssid string and the first two arguments are fixed at 0.
                        ActivityUserHicameraUseSettingWifi.this.camera.sendIOCtrl(16644,
                                VelreViaDefines.HI_P2P_S_WIFI_PARAM.parseContent(0, 0, ActivityUserHicameraUseSettingWifi.this.selectedAp.Mode,
                                        ActivityUserHicameraUseSettingWifi.this.selectedAp.EncType, SSID.getBytes(), password.getBytes()));

                        // Show loading dialog
                        loadingDialog.show(5000L);

                        // If no 16644 reply arrives within these 5 seconds, message 2 closes the
                        // screen with -77.
                        handler.sendEmptyMessageDelayed(2, 5000L);
                    }
                    else
                    {
                        // No network selected yet: leave like the back button
                        ActivityUserHicameraUseSettingWifi.this.onBackPressed();
                    }
                }
                    break;

                default:
                    break;
            }
        }
    };

    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.chkShowPass_user_hicamera_use_setting_wifi:{
                    // Changing the input type can move the cursor, so its end position is saved
                    // and put back.
                    int cursorPos = ActivityUserHicameraUseSettingWifi.this.passwordEdit.getSelectionEnd();
                    ActivityUserHicameraUseSettingWifi.this.passwordEdit.setInputType(isChecked ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    ActivityUserHicameraUseSettingWifi.this.passwordEdit.setSelection(cursorPos);
                }
                break;

            default:
                break;
            }
        }
    };

    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {

        @Override
        public void receiveSessionState(HiCamera camera, int errorCode) {

        }

        @Override
        public void receiveIOCtrlData(HiCamera camera, final int avChannel, final byte[] data, int dataSize) {

            // avChannel is compared against the same numbers this screen passes to sendIOCtrl.
            switch (avChannel) {
                case 16643:{

                    // The views are not touched here; they are filled when the handler runs
                    // message 1.
                    ActivityUserHicameraUseSettingWifi.this.wifiParam = new VelreViaDefines.HI_P2P_S_WIFI_PARAM(data);

                    ActivityUserHicameraUseSettingWifi.this.ssid = Packet.getString(ActivityUserHicameraUseSettingWifi.this.wifiParam.strSSID);
                    ActivityUserHicameraUseSettingWifi.this.password = Packet.getString(ActivityUserHicameraUseSettingWifi.this.wifiParam.strKey);

                    handler.sendEmptyMessage(1);
                }
                    break;
                case 16644:{

                    // The reply to the 16644 set means the settings were taken. It ends the screen
                    // with RESULT_OK.
                    handler.removeMessages(2);
                    ActivityUserHicameraUseSettingWifi.this.setResult(Activity.RESULT_OK);
                    ActivityUserHicameraUseSettingWifi.this.finish();
                }
                    break;
                default:
                    break;
            }
        }

    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:{
                    if (ActivityUserHicameraUseSettingWifi.this.wifiParam != null) {
                        // The camera's EncType indexes encTypeNames the same way a picked
                        // network's does.
                        final String security = encTypeNames[ActivityUserHicameraUseSettingWifi.this.wifiParam.EncType];

                        ActivityUserHicameraUseSettingWifi.this.ssidText.setText(ActivityUserHicameraUseSettingWifi.this.ssid);

                        ActivityUserHicameraUseSettingWifi.this.securityText.setText(security);

                        // Shows the camera's stored key in the password field, which is still
                        // disabled at this point.
                        ActivityUserHicameraUseSettingWifi.this.passwordEdit.setText(ActivityUserHicameraUseSettingWifi.this.password);
                    }
                }
                    break;
                case 2:{
                    ActivityUserHicameraUseSettingWifi.this.loadingDialog.dismiss();

                    ActivityUserHicameraUseSettingWifi.this.setResult(-77);
                    ActivityUserHicameraUseSettingWifi.this.finish();
                }
                    break;
                default:{
                }
                    break;
            }
        };
    };
}
