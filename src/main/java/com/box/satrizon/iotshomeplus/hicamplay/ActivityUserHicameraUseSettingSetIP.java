/*
 * Lets the user view and change a camera's network addressing. Each resume asks the shared
 * HiCamera for its current network parameters with request 16641. The callback stores the parsed
 * reply in netParam and posts message 1, and messageHandler then fills the spinners and fields
 * from it. The two spinners choose automatic or manual addressing and DNS, and their listeners
 * show or hide the matching input rows. Tapping the setup icon validates the manual fields, writes
 * them into netParam and sends it with request 16642; that reply posts a result toast and finishes
 * with result -77.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

import java.util.Arrays;

public class ActivityUserHicameraUseSettingSetIP extends Activity {
    LinearLayout dnsSyncLayout;
    Spinner dnsSyncSpinner;
    LinearLayout ipLayout;
    EditText ipEdit;
    LinearLayout subnetMaskLayout;
    EditText subnetMaskEdit;
    LinearLayout gatewayLayout;
    EditText gatewayEdit;
    LinearLayout dns1Layout;
    EditText dns1Edit;
    LinearLayout dns2Layout;
    EditText dns2Edit;
    Spinner dhcpSpinner;
    /**
     * Trimmed field text captured when the setup icon is tapped; sendIPSetting reads these rather
     * than the views.
     */
    private String ipAddress;
    private String subnetMask;
    private String gateway;
    private String dns1Address;
    private String dns2Address;

    private HiCamera camera;
    /**
     * The camera's current settings, null until the 16641 reply arrives; sendIPSetting edits this
     * object in place and sends it back, so channel and port go out exactly as received.
     */
    private VelreViaDefines.HI_P2P_S_NET_PARAM netParam;
    private int ipSetResult;
    private DialogHelper loadingDialog;
    /**
     * Set by a resume that issued the 16641 request and cleared by onActivityResult; if the
     * activity resumes while it is still set, onResume ends it with -77.
     */
    private boolean resultPending;

    private int orientation = -1;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.imgBack_user_hicamera_use_setting_setip:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_hicamera_use_setting_setip:
                    // 尚未取得網路設定時直接返回
                    if (netParam == null) {
                        onBackPressed();
                        return;
                    }

                    // Captured before validation so sendIPSetting sends exactly the values that
                    // were checked.
                    ipAddress = ipEdit.getText().toString().trim();
                    subnetMask = subnetMaskEdit.getText().toString().trim();
                    gateway = gatewayEdit.getText().toString().trim();
                    dns1Address = dns1Edit.getText().toString().trim();
                    dns2Address = dns2Edit.getText().toString().trim();

                    // 檢查格式
                    if (dhcpSpinner.getSelectedItemPosition() != 0) {
                        if (isIpAddress(ipAddress) == false) {
                            Toast.makeText(getApplicationContext(), "IP格式不合法", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (isIpAddress(subnetMask) == false) {
                            Toast.makeText(getApplicationContext(), "子網路遮罩格式不合法", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (isIpAddress(gateway) == false) {
                            Toast.makeText(getApplicationContext(), "閘道格式不合法", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // Position 0 means DNS is automatic: its fields are hidden and not sent, so only manual DNS is checked.
                    if (dnsSyncSpinner.getSelectedItemPosition() == 0) {
                        sendIPSetting();
                        loadingDialog.showSpinnerTimed(3000);
                    }
                    else {
                        if (isIpAddress(dns1Address) == false) {
                            Toast.makeText(getApplicationContext(), "DNS1格式不合法", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (isIpAddress(dns2Address) == false) {
                            Toast.makeText(getApplicationContext(), "DNS2格式不合法", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        sendIPSetting();
                        loadingDialog.showSpinnerTimed(3000);
                    }
                    break;
            }
        }
    };

    AdapterView.OnItemSelectedListener dhcpSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Manual addressing (1) forces manual DNS, and updateComponent_viewDHCP has just
            // disabled the DNS spinner, so a fixed IP cannot be paired with automatic DNS;
            // automatic addressing resets DNS to automatic. A changed selection fires
            // dnsSyncSelectedListener, which updates the DNS rows.
            updateComponent_viewDHCP();

            if (pos == 1)
                dnsSyncSpinner.setSelection(1);
            else
                dnsSyncSpinner.setSelection(0);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemSelectedListener dnsSyncSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateComponent_viewDNS();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    ICameraIOSessionCallback cameraCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveSessionState(HiCamera hiCamera, int errorCode) {

        }

        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int ioCtrlType, byte[] data, int dataSize) {
            // Views are not touched here; each case posts to messageHandler, which runs on the
            // thread that created the activity.
            switch (ioCtrlType) {
                case 16641:
                    netParam = new VelreViaDefines.HI_P2P_S_NET_PARAM(data);
                    messageHandler.sendEmptyMessage(1);
                    break;

                case 16642:
                    // Only the reply's size is kept, and message 2 treats 0 as success and
                    // anything else as failure.
                    ipSetResult = dataSize;
                    messageHandler.sendEmptyMessage(2);
                    // -77 tells the caller to end the whole sequence; the toast posted above still
                    // appears after finish because it uses the application context.
                    setResult(-77);
                    finish();
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadingDialog.dismissProgress();
                    if (netParam == null)
                        break;

                    String ipAddress = Packet.getString(netParam.strIPAddr);
                    String subnetMask = Packet.getString(netParam.strNetMask);
                    String gateway = Packet.getString(netParam.strGateWay);
                    String fdnsIP = Packet.getString(netParam.strFDNSIP);
                    String sdnsIP = Packet.getString(netParam.strSDNSIP);

                    // A non-zero flag means automatic and selects position 0 ("自動"); zero selects
                    // position 1 ("手動"). sendIPSetting applies the reverse mapping.
                    if (netParam.u32DhcpFlag != 0)
                        dhcpSpinner.setSelection(0);
                    else
                        dhcpSpinner.setSelection(1);

                    ipEdit.setText(ipAddress);
                    subnetMaskEdit.setText(subnetMask);
                    gatewayEdit.setText(gateway);

                    if (netParam.u32DnsDynFlag != 0)
                        dnsSyncSpinner.setSelection(0);
                    else
                        dnsSyncSpinner.setSelection(1);

                    dns1Edit.setText(fdnsIP);
                    dns2Edit.setText(sdnsIP);

                    loadingDialog.dismissProgress();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), (ipSetResult != 0) ? "設定失敗" : "設定成功", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void StrToByteArray64( String str, byte [] byteArray){
        if(byteArray == null){
            return;
        }
        if(str != null){
            byte [] bTemp = str.getBytes();
            Arrays.fill(byteArray, (byte)0x00);
            System.arraycopy(bTemp, 0, byteArray, 0, bTemp.length>64?64:bTemp.length);
        }
    }

    /**
     * Builds the 16642 body in field order: channel, the five address byte arrays back to back at
     * their own lengths, then port, DHCP flag and DNS flag as 4-byte integers. If each address
     * array is 64 bytes, offsets run 4, 68, 132, 196, 260, then 324, 328, 332, ending exactly at
     * 336.
     */
    private byte[] parseContent(VelreViaDefines.HI_P2P_S_NET_PARAM param) {
        byte[] content = new byte[336];

        System.arraycopy(Packet.intToByteArray_Little(param.u32Channel), 0, content, 0, 4);
        System.arraycopy(param.strIPAddr, 0, content, 4, param.strIPAddr.length);
        System.arraycopy(param.strNetMask, 0, content, 4 + param.strIPAddr.length, param.strNetMask.length);
        System.arraycopy(param.strGateWay, 0, content, 4 + param.strIPAddr.length + param.strNetMask.length, param.strGateWay.length);
        System.arraycopy(param.strFDNSIP, 0, content, 4 + param.strIPAddr.length + param.strNetMask.length + param.strGateWay.length, param.strFDNSIP.length);
        System.arraycopy(param.strSDNSIP, 0, content, 4 + param.strIPAddr.length + param.strNetMask.length + param.strGateWay.length + param.strFDNSIP.length, param.strSDNSIP.length);
        System.arraycopy(Packet.intToByteArray_Little(param.u32Port), 0, content, 4 + param.strIPAddr.length + param.strNetMask.length + param.strGateWay.length + param.strFDNSIP.length + param.strSDNSIP.length, 4);
        System.arraycopy(Packet.intToByteArray_Little(param.u32DhcpFlag), 0, content, 4 + param.strIPAddr.length + param.strNetMask.length + param.strGateWay.length + param.strFDNSIP.length + param.strSDNSIP.length + 4, 4);
        System.arraycopy(Packet.intToByteArray_Little(param.u32DnsDynFlag), 0, content, 4 + param.strIPAddr.length + param.strNetMask.length + param.strGateWay.length + param.strFDNSIP.length + param.strSDNSIP.length + 4 + 4, 4);

        return content;
    }

    private void sendIPSetting() {
        if (netParam == null)
            return;

        // Automatic sends flag 1 and keeps the address bytes as read from the camera; manual sends
        // flag 0 with the user's text. DNS below follows the same rule.
        if (dhcpSpinner.getSelectedItemPosition() == 0) {
            netParam.u32DhcpFlag = 1;
        }
        else {
            netParam.u32DhcpFlag = 0;
            StrToByteArray64(ipAddress, netParam.strIPAddr);
            StrToByteArray64(subnetMask, netParam.strNetMask);
            StrToByteArray64(gateway, netParam.strGateWay);
        }

        if (dnsSyncSpinner.getSelectedItemPosition() == 0) {
            netParam.u32DnsDynFlag = 1;
        }
        else {
            netParam.u32DnsDynFlag = 0;
            StrToByteArray64(dns1Address, netParam.strFDNSIP);
            StrToByteArray64(dns2Address, netParam.strSDNSIP);
        }

        camera.sendIOCtrl(16642, parseContent(netParam));
    }

    /**
     * Manual mode shows the address rows and greys out and disables the DNS spinner, because
     * dhcpSelectedListener has already forced manual DNS.
     */
    private void updateComponent_viewDHCP() {
        if(dhcpSpinner.getSelectedItemPosition() == 0){
            ipLayout.setVisibility(View.GONE);
            subnetMaskLayout.setVisibility(View.GONE);
            gatewayLayout.setVisibility(View.GONE);
            dnsSyncLayout.setAlpha(1);
            dnsSyncSpinner.setEnabled(true);
        }
        else {
            ipLayout.setVisibility(View.VISIBLE);
            subnetMaskLayout.setVisibility(View.VISIBLE);
            gatewayLayout.setVisibility(View.VISIBLE);
            dnsSyncLayout.setAlpha(0.5f);
            dnsSyncSpinner.setEnabled(false);
        }
    }

    private void updateComponent_viewDNS() {
        if(dnsSyncSpinner.getSelectedItemPosition() == 0) {
            dns1Layout.setVisibility(View.GONE);
            dns2Layout.setVisibility(View.GONE);
        }
        else {
            dns1Layout.setVisibility(View.VISIBLE);
            dns2Layout.setVisibility(View.VISIBLE);
        }
    }

    public boolean isIpAddress(String ipAddress) {
        int start = 0;
        boolean isIpAddress = false;
        int end = ipAddress.indexOf('.');
        int numBlocks = 0;

        while (start < ipAddress.length()) {

            if (end == -1) {
                end = ipAddress.length();
            }

            try {
                int block = Integer.parseInt(ipAddress.substring(
                        start, end));
                if ((block > 255) || (block < 0)) {

                    return false;
                }
            } catch (NumberFormatException e) {

                return false;
            }

            numBlocks++;

            start = end + 1;
            end = ipAddress.indexOf('.', start);
        }

        if (numBlocks == 4 && !ipAddress.endsWith(".")) {
            isIpAddress = true;
        }
        return isIpAddress;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Clearing the flag lets the next onResume reload the settings instead of finishing.
        resultPending = false;
        // 傳出 -77 : 結束整個 request sequence
        if(resultCode <= -77){
            // Codes at or below -77 are passed up to this activity's caller.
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
        setContentView(R.layout.activity_user_hicamera_use_setting_setip);
        camera = HiCamManager.getInstance().camera;
        camera .registerIOSessionListener(cameraCallback);
        loadingDialog = new DialogHelper(this);
        dhcpSpinner = (Spinner) findViewById(R.id.spinDHCP_user_hicamera_use_setting_setip);
        dnsSyncLayout = (LinearLayout) findViewById(R.id.llayoutDNSSYNC_user_hicamera_use_setting_setip);
        dnsSyncSpinner = (Spinner) findViewById(R.id.spinDNSSYNC_user_hicamera_use_setting_setip);
        ipLayout = (LinearLayout) findViewById(R.id.llayoutIP_user_hicamera_use_setting_setip);
        ipEdit = (EditText) findViewById(R.id.editIP_user_hicamera_use_setting_setip);
        subnetMaskLayout = (LinearLayout) findViewById(R.id.llayoutSubmask_user_hicamera_use_setting_setip);
        subnetMaskEdit = (EditText) findViewById(R.id.editSubmask_user_hicamera_use_setting_setip);
        gatewayLayout = (LinearLayout) findViewById(R.id.llayoutGateway_user_hicamera_use_setting_setip);
        gatewayEdit = (EditText) findViewById(R.id.editGateway_user_hicamera_use_setting_setip);
        dns1Layout = (LinearLayout) findViewById(R.id.llayoutDNS1_user_hicamera_use_setting_setip);
        dns1Edit = (EditText) findViewById(R.id.editDNS1_user_hicamera_use_setting_setip);
        dns2Layout = (LinearLayout) findViewById(R.id.llayoutDNS2_user_hicamera_use_setting_setip);
        dns2Edit = (EditText) findViewById(R.id.editDNS2_user_hicamera_use_setting_setip);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_setting_setip);
        ImageView imgSetup = (ImageView) findViewById(R.id.imgSetup_user_hicamera_use_setting_setip);
        resultPending = false;

        // Spinner Data
        String[] dhcpStringArray=new String[]{"自動", "手動"};

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, dhcpStringArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        dhcpSpinner.setAdapter(spinnerAdapter);
        dnsSyncSpinner.setAdapter(spinnerAdapter);
        dhcpSpinner.setOnItemSelectedListener(dhcpSelectedListener);
        dnsSyncSpinner.setOnItemSelectedListener(dnsSyncSelectedListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(clickListener);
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
        if( camera != null )
            camera.unregisterIOSessionListener(cameraCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(resultPending) {
            setResult(-77);
            finish();
        }
        else {
            resultPending = true;
            // Pairs with the unregister in onPause so callbacks resume when the screen returns.
            camera.registerIOSessionListener(cameraCallback);

            /*
            需要獲取鏡頭現有的網路設定以便送出已修改的設定
             */
            camera.sendIOCtrl(16641, new byte[0]);
            // The 16641 request has an empty body; message 1 from its reply dismisses this
            // spinner.
            loadingDialog.showSpinnerTimed(5000);
        }
    }
}
