/*
 * Shows read-only device details for the current camera: vendor, model, ID, software version,
 * network type, user count, MAC addresses and IP setup. Each fresh onResume registers the
 * IO-session callback and sends three requests: 28948, then 16663 or 28945 depending on whether
 * the camera reports command 16663, then 16641. It also shows a timed spinner. The callback parses
 * the replies into four fields and posts message codes 1 to 4, which the handler turns into text
 * on the UI thread. When nearbyEnabled is off, most identity rows are hidden and the credentials
 * are not filled in.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.ApplicationIOTNoGroup;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

// Setting Information
public class ActivityUserHicameraUseSettingInformation extends Activity {

    TextView deviceIdText;
    TextView vendorText;
    TextView deviceTypeText;
    TextView camHiIdText;
    TextView wifiMacText;
    TextView lanMacText;
    TextView userPassText;
    TextView networkText;
    TextView currentUsersText;
    TextView swVersionText;
    TextView ipText;
    TextView subnetMaskText;
    TextView gatewayText;
    TextView dnsText;

    private HiCamera camera;
    private int orientation = -1;

    private boolean resultPending;      // Set once resumed; cleared when a started activity returns a result
    /**
     * Shows the loading spinner on resume; the 16641 reply and onPause dismiss it.
     */
    private DialogHelper loader;


    /**
     * Each of these four holds the last parsed reply for one request and stays null until that
     * reply arrives; its handler case returns early while it is null.
     */
    private VelreViaDefines.HI_P2P_S_VENDOR vendorInfo;
    /**
     * Only filled when the camera reports command 16663, since request 16663 is sent only then.
     */
    private VelreViaDefines.HI_P2P_GET_DEV_INFO_EXT devInfoExt;
    /**
     * Only filled when command 16663 is not reported, since request 28945 is sent only then.
     */
    private VelreViaDefines.HI_P2P_S_DEV_INFO devInfo;
    private VelreViaDefines.HI_P2P_S_NET_PARAM netParam;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultPending = false;
        // A code of -77 or below from a child is passed up unchanged so every screen in the chain
        // finishes; a higher code keeps this screen and lets onResume request fresh data.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_information);

        camera = HiCamManager.getInstance().camera;
        // Registered again in each onResume, because onPause removes it.
        camera.registerIOSessionListener(sessionCallback);

        loader = new DialogHelper(this);

        deviceIdText = findViewById(R.id.txtDeviceID_user_hicamera_use_setting_information);
        vendorText = findViewById(R.id.txtVendor_user_hicamera_use_setting_information);
        deviceTypeText = findViewById(R.id.txtDeviceType_user_hicamera_use_setting_information);
        camHiIdText = findViewById(R.id.txtCamHiID_user_hicamera_use_setting_information);
        wifiMacText = findViewById(R.id.txtWifiMac_user_hicamera_use_setting_information);
        lanMacText = findViewById(R.id.txtLanMac_user_hicamera_use_setting_information);
        userPassText = findViewById(R.id.txtUserPass_user_hicamera_use_setting_information);
        networkText = findViewById(R.id.txtNetwork_user_hicamera_use_setting_information);
        currentUsersText = findViewById(R.id.txtCurrentUsers_user_hicamera_use_setting_information);
        swVersionText = findViewById(R.id.txtSWVersion_user_hicamera_use_setting_information);
        ipText = findViewById(R.id.txtIP_user_hicamera_use_setting_information);
        subnetMaskText = findViewById(R.id.txtSubnetMask_user_hicamera_use_setting_information);
        gatewayText = findViewById(R.id.txtGateway_user_hicamera_use_setting_information);
        dnsText = findViewById(R.id.txtDNS_user_hicamera_use_setting_information);
        ImageView ivBackControl = findViewById(R.id.imgBack_user_hicamera_use_setting_information);

        resultPending = false;

        // The handler still fills the text views in the hidden rows; hiding only changes what is
        // visible.
        if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
            // Hide vendor, ID, version, credential, MAC and user count rows
            LinearLayout llayoutVendor = (LinearLayout)findViewById(R.id.llayoutVendor_user_hicamera_use_setting_information);
            llayoutVendor.setVisibility(View.GONE);
            LinearLayout llayoutCamHiID = (LinearLayout)findViewById(R.id.llayoutCamHiID_user_hicamera_use_setting_information);
            llayoutCamHiID.setVisibility(View.GONE);
            LinearLayout llayoutSWVersion = (LinearLayout)findViewById(R.id.llayoutSWVersion_user_hicamera_use_setting_information);
            llayoutSWVersion.setVisibility(View.GONE);
            LinearLayout llayoutUserPass = (LinearLayout)findViewById(R.id.llayoutUserPass_user_hicamera_use_setting_information);
            llayoutUserPass.setVisibility(View.GONE);
            LinearLayout llayoutWifiMac = (LinearLayout)findViewById(R.id.llayoutWifiMac_user_hicamera_use_setting_information);
            llayoutWifiMac.setVisibility(View.GONE);
            LinearLayout llayoutLanMac = (LinearLayout)findViewById(R.id.llayoutLanMac_user_hicamera_use_setting_information);
            llayoutLanMac.setVisibility(View.GONE);
            LinearLayout llayoutCurrentUsers = (LinearLayout)findViewById(R.id.llayoutCurrentUsers_user_hicamera_use_setting_information);
            llayoutCurrentUsers.setVisibility(View.GONE);
        }
        else {
            // Assign credentials
            camHiIdText.setText(camera.getUid());
            // Shown as the username and password joined by " / ".
            userPassText.setText(camera.getUsername() + " / " + camera.getPassword());
        }

        // Attach handlers
        ivBackControl.setClickable(true);
        ivBackControl.setOnClickListener(backClickListener);

    }

    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.imgBack_user_hicamera_use_setting_information:
                    onBackPressed();
                    break;
            }
        }
    };

    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveSessionState(HiCamera camera, int errorCode) {
        }

        @Override
        public void receiveIOCtrlData(HiCamera camera, final int avIOCtrlMsgType, final byte[] data, int dataSize) {

            switch (avIOCtrlMsgType) {
                case 28948:
                    vendorInfo = new VelreViaDefines.HI_P2P_S_VENDOR(data);
                    handler.sendEmptyMessage(1);
                    break;
                case 28945:
                    devInfo = new VelreViaDefines.HI_P2P_S_DEV_INFO(data);
                    handler.sendEmptyMessage(2);
                    break;
                case 16663:
                    devInfoExt = new VelreViaDefines.HI_P2P_GET_DEV_INFO_EXT(data);
                    handler.sendEmptyMessage(3);
                    break;
                case 16641:
                    netParam = new VelreViaDefines.HI_P2P_S_NET_PARAM(data);
                    handler.sendEmptyMessage(4);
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
                    if (vendorInfo == null)
                        return;

                    // trim also strips trailing NUL padding, because String.trim removes every
                    // leading and trailing char up to U+0020.
                    vendorText.setText(new String(vendorInfo.strVendor).trim());
                    // When command 16663 is reported, case 3 sets the device type from the
                    // extended info, so the vendor's product name is skipped here.
                    if ( camera.getCommandFunction(16663) )
                        return;
                    deviceTypeText.setText(new String(vendorInfo.strProduct).trim());
                    break;
                case 2:
                    if (devInfo == null)
                        return;

                    // Network type 0 is shown as cable and any other value as Wi-Fi; case 3 uses
                    // the same rule.
                    if (devInfo.u32NetType == 0)
                        networkText.setText("有線(Cable)");
                    else
                        networkText.setText("無線(WIFI)");
                    // Concatenating with an empty string turns the numeric count into text.
                    currentUsersText.setText("" + devInfo.sUserNum);
                    swVersionText.setText(Packet.getString(devInfo.strSoftVer));
                     break;
                case 3:
                    if (devInfoExt == null)
                        return;

                    // Case 3 fills the same rows as case 2 plus ID, model and both MACs, since
                    // each resume sends only one of the two requests.
                    deviceIdText.setText(Packet.getString(devInfoExt.aszSystemName));
                    deviceTypeText.setText(Packet.getString(devInfoExt.aszSystemModel));
                    if (devInfoExt.u32NetType == 0)
                        networkText.setText("有線(Cable)");
                    else
                        networkText.setText("無線(WIFI)");
                    currentUsersText.setText("" + devInfoExt.sUserNum);
                    swVersionText.setText(Packet.getString(devInfoExt.aszSystemSoftVersion));
                    //获取设备wifi的MAC地址
                    wifiMacText.setText(new String(devInfoExt.strWifiMAC));
                    //获取设备cable的MAC地址
                    lanMacText.setText(new String(devInfoExt.strCableMAC));
                    break;
                case 4:
                    if (netParam == null)
                        return;

                    String ipAddr = Packet.getString(netParam.strIPAddr);
                    String subnetMask= Packet.getString(netParam.strNetMask);
                    String gwAddr = Packet.getString(netParam.strGateWay);
                    String dnsAddr = Packet.getString(netParam.strFDNSIP);

                    ipText.setText(ipAddr);
                    subnetMaskText.setText(subnetMask);
                    gatewayText.setText(gwAddr);
                    dnsText.setText(dnsAddr);

                    // The 16641 reply ends the spinner without waiting for the other replies.
                    loader.dismissProgress();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes any alert the helper still holds when the screen is destroyed.
        loader.dismissAlert();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.unregisterIOSessionListener(sessionCallback);
        }

        // The spinner is dropped on pause and shown again on the next fresh resume.
        loader.dismissProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A flag still set means a resume with no child result in between, so the screen closes
        // with -77.
        if (resultPending) {
            setResult(-77);
            finish();
        }
        else {
            resultPending = true;

            camera.registerIOSessionListener(sessionCallback);

            // Each reply fills its own field and handler case, so replies can arrive in any order
            // without one overwriting another's rows, except that device type comes from case 3
            // when 16663 is reported.
            camera.sendIOCtrl(28948, new byte[0]);
            // Only one of the two device-info requests is sent, so only one of handler cases 2 and
            // 3 gets its data.
            if ( camera.getCommandFunction(16663) )
                camera.sendIOCtrl(16663, new byte[0]);
            else
                camera.sendIOCtrl(28945, new byte[0]);

            camera.sendIOCtrl(16641, new byte[0]);

            // Timed with 3000 ms; the 16641 reply and onPause also dismiss it.
            loader.showSpinnerTimed(3000L);      // 3000 ms
        }
    }

}
