/*
 * Creates or edits one external device record and saves it to the device database. When EDIT_MODE
 * is true, onCreate fills a DeviceInfo from the launching intent's extras and shows its name, IP
 * and icon; otherwise it starts a blank record with a fresh 64-bit uuid. Tapping the icon opens an
 * icon picker with request code 41, and onActivityResult writes the chosen index back into
 * deviceInfo and the preview. The confirm button copies the inputs into deviceInfo, saves it and
 * finishes with RESULT_OK. resultPending, onResume and onActivityResult together close the screen
 * with -77 when it resumes and no child result has come back since the last resume.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.netservice.database.DeviceInfo;
import com.box.satrizon.netservice.database.IotDeviceDatabase;

import app.device.DeviceRecord;
import app.util.AppLogger;

import java.io.Serializable;
import java.util.UUID;

public class ActivityUserExternalAdd extends Activity {
    private DeviceIconLoader iconManager;
    private IotDeviceDatabase deviceStore;
    /**
     * Holds the record being built. onCreate replaces the null with a new instance, and both the
     * icon picker result and confirmDeviceChanges write into it.
     */
    private DeviceInfo deviceInfo = null;
    private boolean editMode;
    /**
     * False after onCreate, set by the first onResume, and cleared by each child result. If
     * onResume finds it still set, the screen finishes with -77.
     */
    private boolean resultPending;
    private int lastOrientation = -1;

    // UI components grouped for clarity
    EditText nameEdit;
    EditText ipEdit;
    EditText passwordEdit;
    CheckBox showPasswordCheck;
    ImageView iconView;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.imgBack_user_external_add:
                    onBackPressed();
                    break;
                case R.id.imgHome_user_external_add:
                    // A result of -77 or lower is passed on. Each parent shown here that receives
                    // it sets the same code and finishes, so the stack of these screens closes.
                    setResult(-77);
                    finish();
                    break;
                case R.id.imgSure_user_external_add:
                    confirmDeviceChanges();
                    break;
                case R.id.imgDeviceIcon_user_external_add:
                    startCustomIconSelect();
                    break;
            }
        }
    };

    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch(buttonView.getId())
            {
                case R.id.chkShowPass_user_external_add:
                    // Saves the caret before the input type is swapped and restores it afterwards,
                    // so switching between masked and visible text keeps the cursor where the user
                    // left it.
                    int index = passwordEdit.getSelectionEnd();
                    if (isChecked)
                        passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                | InputType.TYPE_CLASS_TEXT);
                    else
                        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordEdit.setSelection(index);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_external_add);

        AppLogger.logInfo("ActivityUserExternalAdd", "onCreate");

        deviceInfo = new DeviceInfo();
        // The list screen's edit action sends EDIT_MODE together with every key read below. A
        // plain add sends no extras, so these defaults only matter for an edit.
        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);
        if (editMode) {
            deviceInfo.uid = getIntent().getIntExtra("UID", -1);
            deviceInfo.ip = getIntent().getStringExtra("IP");
            // Falls back to 5170, which is the same fixed port that confirmDeviceChanges always
            // writes.
            deviceInfo.port = getIntent().getIntExtra("PORT", 5170);
            deviceInfo.name = getIntent().getStringExtra("NAME");
            deviceInfo.password = getIntent().getStringExtra("PASSWORD");
            deviceInfo.iconNo = getIntent().getIntExtra("ICON_NO", 0);
            deviceInfo.autoLogin = getIntent().getIntExtra("AUTO_LOGIN", 0);
            deviceInfo.uuid = getIntent().getLongExtra("UUID", 0);
        }
        else
        {
            // A new record gets its uuid here. The uuid later keys the custom icon picture, so it
            // has to exist before the picker opens.
            deviceInfo.uuid = generateUuid();
        }

        iconManager = new DeviceIconLoader();
        deviceStore = new IotDeviceDatabase(getApplicationContext());
        resultPending = false;

        nameEdit = (EditText) findViewById(R.id.editName_user_external_add);
        ipEdit = (EditText) findViewById(R.id.editIP_user_external_add);
        passwordEdit = (EditText) findViewById(R.id.editPassword_user_external_add);
        showPasswordCheck = (CheckBox) findViewById(R.id.chkShowPass_user_external_add);
        iconView = (ImageView) findViewById(R.id.imgDeviceIcon_user_external_add);

        TextView labelPassword = (TextView) findViewById(R.id.txtPassword_user_external_add);
        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_external_add);
        ImageView sureButton = (ImageView) findViewById(R.id.imgSure_user_external_add);

        // Password fields are always hidden
        labelPassword.setVisibility(View.GONE);
        passwordEdit.setVisibility(View.GONE);
        showPasswordCheck.setVisibility(View.GONE);

        if(editMode) {
            nameEdit.setText(deviceInfo.name);
            ipEdit.setText(deviceInfo.ip);
            passwordEdit.setText(deviceInfo.password);

            // An index inside iconResIds means a built-in icon. Any other value, such as a
            // negative one, means a custom picture stored under the uuid.
            if (deviceInfo.iconNo >= 0 && deviceInfo.iconNo < DeviceIconLoader.iconResIds.length) {
                iconView.setImageResource(DeviceIconLoader.iconResIds[deviceInfo.iconNo]);
            } else {
                // macAddress carries the uuid, the same value sent to the icon picker as MAC, and the
                // same "_external" suffix is used. If no picture loads, built-in icon 0 is shown.
                DeviceRecord dr = new DeviceRecord((short) 0);
                dr.macAddress = deviceInfo.uuid;
                dr.deviceTypeCode = 0;
                if (!iconManager.loadPictureWithSuffix(this, iconView, dr, "_external")) {
                    iconView.setImageResource(DeviceIconLoader.iconResIds[0]);
                }
            }
        }

        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);

        sureButton.setClickable(true);
        sureButton.setOnClickListener(clickListener);

        iconView.setClickable(true);
        iconView.setOnClickListener(clickListener);

        showPasswordCheck.setOnCheckedChangeListener(checkedListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child's code of -77 or lower is passed up and the screen finishes. The remaining lines
        // still run afterwards.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }

        // Clearing the flag before onResume runs again means the return from a child is not
        // treated as a bare resume.
        resultPending = false;

        if (requestCode == 41 && resultCode == RESULT_OK) {
            if (data != null) {
                // POS is the picked index. With no POS it stays -1; that makes iconNo -1, which
                // falls to the custom-picture branch and loads the picture saved under the uuid.
                int pos = data.getExtras().getInt("POS", -1);
                deviceInfo.iconNo = pos;

                if (pos >= 0)
                    deviceInfo.iconNo = (short) pos;

                if (deviceInfo.iconNo >= 0 && deviceInfo.iconNo < DeviceIconLoader.iconResIds.length) {
                    iconView.setImageResource(DeviceIconLoader.iconResIds[deviceInfo.iconNo]);
                } else {
                    DeviceRecord dr = new DeviceRecord((short) 0);
                    dr.macAddress = deviceInfo.uuid;
                    dr.deviceTypeCode = 0;
                    if (!iconManager.loadPictureWithSuffix(this, iconView, dr, "_external")) {
                        iconView.setImageResource(DeviceIconLoader.iconResIds[0]);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(lastOrientation != newConfig.orientation)
            lastOrientation = newConfig.orientation;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Trace: onCreate leaves the flag false, the first onResume sets it true, a child result
        // clears it, and the next onResume sets it again. A second resume with no child result in
        // between finishes with -77.
        if (resultPending) {
            setResult(-77);
            finish();
        } else
            resultPending = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        iconManager.clearCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The store is closed here and nowhere else, so it stays open for every save made during
        // the screen's life.
        if (deviceStore != null)
            deviceStore.close();
        iconManager.clearCache();
        iconManager.releaseBitmap();
    }

    private void confirmDeviceChanges() {
        String name = nameEdit.getText().toString();
        String ip = ipEdit.getText().toString();
        String pass = passwordEdit.getText().toString();
        // The port cannot be edited on this screen; every save writes 5170.
        int port = 5170;

        deviceInfo.name = name;
        deviceInfo.ip = ip;
        deviceInfo.port = port;
        deviceInfo.password = pass;
        // Every save turns autoLogin on, whatever value the edit intent carried.
        deviceInfo.autoLogin = 1;

        // uid and uuid still hold what onCreate set, so an edit sends the same identifiers back to
        // the store along with the new fields.
        int dberror = deviceStore.saveExternalDevice(deviceInfo);

        // A negative result only shows a short toast; the screen still finishes with RESULT_OK.
        if(dberror < 0)
            Toast.makeText(getApplicationContext(), "寫錯", Toast.LENGTH_SHORT).show();

        setResult(RESULT_OK);
        finish();
    }

    private void startCustomIconSelect() {
        Intent intent = new Intent(this, ActivitySetupSelectIcon.class);
        intent.putExtra("NODE", (Serializable)null);
        intent.putExtra("KIND", 0);
        // The uuid is sent as MAC, and SUFFIXNAME matches the suffix used when loading. Together
        // they key the custom picture that loadPictureWithSuffix looks up.
        intent.putExtra("MAC", deviceInfo.uuid);
        intent.putExtra("DEVICE_TYPE", 0);
        intent.putExtra("SUFFIXNAME", "_external");
        this.startActivityForResult(intent, 41);
    }

    // Folds the bytes of a random UUID string into a 64-bit value
    private long generateUuid() {
        // The 36-character UUID text gives 36 bytes. Byte i lands at bit (i mod 8) times 8, so
        // bytes 0, 8, 16, 24 and 32 are XORed together into the lowest 8 bits.
        long revalue = 0;
        byte[] keyArray = (UUID.randomUUID()).toString().getBytes();
        int shift = 0;
        for(int i = 0; i < keyArray.length; i++)
        {
            revalue ^= (long)keyArray[i] << shift;
            shift += 8;
            // The shift cycles through 0, 8, up to 56, then wraps back to 0.
            if (shift >= 64)
                shift = 0;
        }
        return revalue;
    }
}
