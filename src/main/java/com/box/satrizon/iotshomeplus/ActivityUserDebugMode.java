/*
 * Debug settings screen: onCreate loads four flags from the ApplicationIOTNoGroup singleton into
 * checkboxes, and loads a server index, phone number and serial from SettingsStore into the other
 * widgets. onDestroy writes all of them back and stores the flags as a bitmask. Any change to the
 * server index, phone or serial triggers one NetClient service reset. resumedOnce and result code
 * -77 make the screen finish itself when it is resumed again without a child returning, and pass
 * that code on to its caller.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.CSTBNetService;

import app.device.NetClient;
import app.device.SettingsStore;
import app.util.NumericCodec;

/**
 * 除錯模式設定頁面
 */
public class ActivityUserDebugMode extends Activity  {
    CheckBox            noNeedAuthCheckBox;
    CheckBox            camAvailCheckBox;
    CheckBox            unlockSpFuncCheckBox;
    CheckBox            noNeedCamRightCheckBox;

    Spinner             serverAddrSpinner;
    EditText            phoneEditText;
    EditText            serialEditText;

    /**
     * Set by the first onResume; a later onResume finishes the activity unless onActivityResult
     * has cleared it first.
     */
    private boolean     resumedOnce;    // 活動已開啟標誌
    private DialogManager debugHelper;  // 對話方塊
    /**
     * Snapshot taken in onCreate; onDestroy compares the edited fields against these to decide
     * whether anything changed.
     */
    private String      originalPhone;
    private long        originalSerial;
    private SettingsStore settingsStore;

    /**
     * Last orientation seen by onConfigurationChanged; -1 until the first change is reported.
     */
    private int     orientation = -1;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack_user_debug_mode)
                onBackPressed();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes of -77 or lower come from a child that closed itself the way onResume does, so
        // passing the same code up lets each screen in the chain close in turn.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            // A normal return from a child clears the flag, so the onResume that follows does not
            // close this screen.
            resumedOnce = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation)
            orientation = newConfig.orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_debug_mode);
        debugHelper = new DialogManager(this);
        settingsStore = new SettingsStore(getApplicationContext());
        resumedOnce = false;

        // 取出各個元件
        noNeedAuthCheckBox = (CheckBox) findViewById(R.id.chkNoNeedAuth_user_debug_mode);
        camAvailCheckBox   = (CheckBox) findViewById(R.id.chkNoNeedCamAvail_user_debug_mode);
        unlockSpFuncCheckBox = (CheckBox) findViewById(R.id.chkUnlockSPFunc_user_debug_mode);
        noNeedCamRightCheckBox = (CheckBox) findViewById(R.id.chkNoNeedCamRight_user_debug_mode);

        serverAddrSpinner = (Spinner) findViewById(R.id.spinFirstServerAddrNo_user_debug_mode);
        phoneEditText     = (EditText) findViewById(R.id.editPhone_user_debug_mode);
        serialEditText    = (EditText) findViewById(R.id.editSerial_user_debug_mode);

        ImageView backImage   = (ImageView) findViewById(R.id.imgBack_user_debug_mode);
        ImageView tool2Image  = (ImageView) findViewById(R.id.imgTool2_user_debug_mode);
        ImageView tool3Image = (ImageView) findViewById(R.id.imgTool3_user_debug_mode);

        tool2Image.setVisibility(View.INVISIBLE);
        tool3Image.setVisibility(View.INVISIBLE);

        originalPhone = settingsStore.getUserPhoneNumber();
        originalSerial = settingsStore.getIdentifyId();

        // Checkboxes mirror the singleton fields, and onDestroy overwrites those fields with the
        // final checkbox states.
        noNeedAuthCheckBox.setChecked(ApplicationIOTNoGroup.getInstance().mainActive);
        camAvailCheckBox.setChecked(ApplicationIOTNoGroup.getInstance().dialogShown);
        unlockSpFuncCheckBox.setChecked(ApplicationIOTNoGroup.getInstance().nearbyEnabled);
        noNeedCamRightCheckBox.setChecked(ApplicationIOTNoGroup.getInstance().notifyEnabled);

        phoneEditText.setText(originalPhone);
        // The serial is shown in decimal, and onDestroy parses it back the same way.
        serialEditText.setText(Long.toString(originalSerial));

        ArrayAdapter<String> serverAddrSpinAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_fix, CSTBNetService.SERVER_ADDRESSES);
        serverAddrSpinAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        serverAddrSpinner.setAdapter(serverAddrSpinAdapter);
        // The stored index is used directly as the spinner position, so it has to lie within
        // CSTBNetService.SERVER_ADDRESSES.
        serverAddrSpinner.setSelection(settingsStore.getFirstServerAddrNo());

        backImage.setClickable(true);
        backImage.setOnClickListener(backClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any open dialog is dismissed before the widget values are read back.
        debugHelper.dismissAlert();

        // 取出選項
        ApplicationIOTNoGroup.getInstance().mainActive = noNeedAuthCheckBox.isChecked();
        ApplicationIOTNoGroup.getInstance().dialogShown = camAvailCheckBox.isChecked();
        ApplicationIOTNoGroup.getInstance().nearbyEnabled = unlockSpFuncCheckBox.isChecked();
        ApplicationIOTNoGroup.getInstance().notifyEnabled = noNeedCamRightCheckBox.isChecked();

        // 設定除錯旗標
        long nNewFlag = ApplicationIOTNoGroup.getInstance().mainActive ? 0x01 : 0;
        nNewFlag += (ApplicationIOTNoGroup.getInstance().dialogShown ? 0x02 : 0);
        nNewFlag += (ApplicationIOTNoGroup.getInstance().nearbyEnabled ? 0x04 : 0);
        nNewFlag += (ApplicationIOTNoGroup.getInstance().notifyEnabled ? 0x08 : 0);
        settingsStore.setDebugModeFlag(nNewFlag);

        // 設定偏好伺服器編號
        boolean needReset = false;
        int nOrgPreferServerNo     = settingsStore.getFirstServerAddrNo();
        int nNewPreferServerNo     = serverAddrSpinner.getSelectedItemPosition();
        if (nOrgPreferServerNo != nNewPreferServerNo) {
            needReset = true;
            settingsStore.setFirstServerAddrNo(nNewPreferServerNo);
        }

        // 設定手機號碼
        String    strOrgPhone = originalPhone;
        // Surrounding spaces are dropped before comparing, so adding only spaces counts as no
        // change, unless originalPhone itself had them.
        String    strNewPhone = phoneEditText.getText().toString().trim();
        if (!strNewPhone.equals(strOrgPhone)) {
            needReset = true;
            settingsStore.setUserPhoneNumber(strNewPhone);
        }

        // 設定序號
        long      nOrgSerial  = originalSerial;
        long      nNewSerial = 0;
        String    newSerialString = serialEditText.getText().toString().trim();
        // Text that NumericCodec reports as out of range for 64 bits is replaced by its
        // toSignedString result before parsing.
        if (NumericCodec.isOutOfRange(newSerialString, 64))
            newSerialString = NumericCodec.toSignedString(newSerialString, 64);
        try {
            nNewSerial = Long.parseLong(newSerialString);
        } catch (NumberFormatException e) {}

        // 0 is treated as "no input", so a serial of 0 is never saved; typing "abc", for example,
        // keeps the old serial.
        if (nNewSerial != 0 && nNewSerial != nOrgSerial) {
            needReset = true;
            settingsStore.setAppLoginIdentifyIdLong(nNewSerial);
        }

        if (needReset == true) {
            // The service is switched on before resetService is called, whichever of the three
            // settings changed.
            NetClient.getInstance().setServiceEnabled(true);
            NetClient.getInstance().resetService();
        }

        // 關閉設定
        if (settingsStore != null)
            settingsStore.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A second onResume without a child returning first, such as coming back from the
        // background, ends the screen with -77 so callers that check for it can close too.
        if (resumedOnce)  {
            setResult(-77);
            finish();
            return ;
        }

        resumedOnce = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
