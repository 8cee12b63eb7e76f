/*
 * Shows and edits a camera's automatic recording settings and its weekly recording schedule. On
 * its first resume it sends requests 24837 and 24839. The replies come back in sessionCallback,
 * which parses them into recAutoParam and quantumTime and posts messages to messageHandler, which
 * fills the seek bar, toggles and spinner. The setup button writes the widget values back into
 * those two objects and sends them with 24838 and 24840. The reply to 24840 closes the screen.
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

public class ActivityUserHicameraUseSettingSchedule extends Activity {
    /**
     * Shared camera taken from HiCamManager in onCreate, which calls registerIOSessionListener on
     * it without a null check.
     */
    private HiCamera camera;

    SeekBar durationBar;
    TextView durationText;
    ToggleButton recordEnableToggle;
    Spinner recordSourceSpinner;
    ToggleButton scheduleToggle;

    private DialogHelper waitDialog;
    /**
     * Parsed camera replies. Each stays null until its reply arrives, and the setup button refuses
     * to send while either is null.
     */
    private VelreViaDefines.HI_P2P_S_REC_AUTO_PARAM recAutoParam;
    private VelreViaDefines.HI_P2P_QUANTUM_TIME quantumTime;

    /**
     * False means the next onResume loads settings from the camera. True means the screen has
     * already been shown, so another resume without an onActivityResult in between ends it with
     * result -77.
     */
    private boolean returningFromResult;
    /**
     * Upper bound for the recording length, lowered to 600 in onCreate for chip version 1; the
     * lower bound is fixed at 15.
     */
    private int maxDuration = 900;

    /**
     * Last seen orientation, -1 until the first configuration change.
     */
    private int lastOrientation = -1;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.lastOrientation != newConfig.orientation) {
            this.lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_hicamera_use_setting_schedule);

        this.camera = HiCamManager.getInstance().camera;
        this.camera.registerIOSessionListener(sessionCallback);


        this.waitDialog = new DialogHelper(this);

        this.durationBar = (SeekBar) findViewById(R.id.seekbarDuration_user_hicamera_use_setting_schedule);
        this.durationText = (TextView) findViewById(R.id.txtDuration_user_hicamera_use_setting_schedule);
        this.recordEnableToggle = (ToggleButton) findViewById(R.id.tbtnRecEnable_user_hicamera_use_setting_schedule);
        this.recordSourceSpinner = (Spinner) findViewById(R.id.spinRecSource_user_hicamera_use_setting_schedule);
        this.scheduleToggle = (ToggleButton) findViewById(R.id.tbtnScheduleRec_user_hicamera_use_setting_schedule);

        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_setting_schedule);
        ImageView setupButton = (ImageView) findViewById(R.id.imgSetup_user_hicamera_use_setting_schedule);

        this.returningFromResult = false;

        if (this.camera.getChipVersion() == 1) {
            this.maxDuration = 600;
        }

        // The bar runs from 0 to maxDuration - 15, and every value read or written is offset by
        // 15, so the length spans 15 to maxDuration. For chip version 1 the bar max is 585, and
        // progress 585 means a length of 600.
        this.durationBar.setMax(this.maxDuration - 15);
        this.durationBar.setOnSeekBarChangeListener(this.seekBarListener);

        // Position 0 maps to u32Stream 1 and position 1 to u32Stream 0, both on save in the click
        // listener and on load in handleMessage case 1.
        String[] strs = new String[] {"主碼流", "子碼流"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, strs);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.recordSourceSpinner.setAdapter(adapter);

        backButton.setClickable(true);
        backButton.setOnClickListener(this.buttonClickListener);

        setupButton.setClickable(true);
        setupButton.setOnClickListener(this.buttonClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses any alert still showing from waitDialog.
        this.waitDialog.dismissAlert();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides any wait spinner and stops delivery of camera replies while the screen is not in
        // front.
        this.waitDialog.dismissProgress();
        if (this.camera != null) {
            this.camera.unregisterIOSessionListener(sessionCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onActivityResult runs before onResume when a started screen returns, and it clears the
        // flag so settings are reloaded. Any other second resume, such as coming back from the
        // background, ends this screen with -77.
        if (!returningFromResult) {
            returningFromResult = true;
            this.camera.registerIOSessionListener(sessionCallback);
            // Asks for the auto-record parameters and the schedule; their replies arrive in
            // receiveIOCtrlData cases 24837 and 24839.
            this.camera.sendIOCtrl(24837, new byte[0]);
            this.camera.sendIOCtrl(24839, new byte[0]);
        } else {
            setResult(-77);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        returningFromResult = false;
        // Result codes of -77 or lower are handed on to this screen's caller unchanged, so a close
        // result from a later screen travels back one more level.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_hicamera_use_setting_schedule:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_hicamera_use_setting_schedule:
                    // Both replies must have arrived, because the objects sent are the ones parsed
                    // from them.
                    if ((quantumTime == null) || (recAutoParam == null)) {
                        Toast.makeText(getApplicationContext(), "資料錯誤", Toast.LENGTH_SHORT).show();
                    } else {
                        // Converts bar progress back to a length, so progress 0 gives 15. The
                        // range check repeats the bar's limits.
                        int i = durationBar.getProgress() + 15;
                        if ((i < 15) || (i > maxDuration)) {
                            Toast.makeText(getApplicationContext(), "長度錯誤", Toast.LENGTH_SHORT).show();
                        } else {
                            recAutoParam.u32Enable = recordEnableToggle.isChecked() ? 1 : 0;
                            recAutoParam.u32FileLen = i;
                            if (recordSourceSpinner.getSelectedItemPosition() == 0) {
                                recAutoParam.u32Stream = 1;
                            } else {
                                recAutoParam.u32Stream = 0;
                            }
                            // Sends the object parsed from the camera with three fields replaced;
                            // its other fields go back as they were read.
                            camera.sendIOCtrl(24838, recAutoParam.parseContent());
                            // The whole schedule is filled with one value: 80 when the schedule
                            // toggle is on, 78 otherwise. handleMessage case 2 reads any 78 cell as
                            // schedule off.
                            i = 78;
                            if (scheduleToggle.isChecked()) {
                                i = 80;
                            }
                            for (int j = 0; j < 7; j++) {
                                for (int k = 0; k < 48; k++) {
                                    quantumTime.sDayData[j][k] = (byte) i;
                                }
                            }
                            // The wait spinner stays up until the 24840 reply reaches
                            // handleMessage case 3.
                            quantumTime.u32QtType = 1;
                            camera.sendIOCtrl(24840, quantumTime.parseContent());
                            waitDialog.showSpinnerTimed(5000l);
                        }
                    }
                    break;
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Shows the length rather than the raw progress, so it matches what the setup button
            // sends.
            durationText.setText(String.valueOf(progress + 15));
        }
    };

    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {

        @Override
        public void receiveSessionState(HiCamera camera, int sessionState) {
        }

        @Override
        public void receiveIOCtrlData(HiCamera camera, int ioCtrlType, byte[] data, int ioCtrlDataSize) {
            // Stores each parsed reply in its field and posts a message number, so widgets are
            // changed only in messageHandler. Reply types not listed are ignored.
            switch (ioCtrlType) {
                case 24837:
                    recAutoParam = new VelreViaDefines.HI_P2P_S_REC_AUTO_PARAM(data);
                    messageHandler.sendEmptyMessage(1);
                    break;
                case 24839:
                    quantumTime = new VelreViaDefines.HI_P2P_QUANTUM_TIME(data);
                    messageHandler.sendEmptyMessage(2);
                    break;
                case 24840:
                    messageHandler.sendEmptyMessage(3);
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    if (recAutoParam != null) {
                        // Reverses the +15 offset: a stored length of 300 sets progress 285.
                        durationBar.setProgress(recAutoParam.u32FileLen - 15);
                        boolean enable = (recAutoParam.u32Enable == 1);
                        recordEnableToggle.setChecked(enable);
                        if (recAutoParam.u32Stream == 1) {
                            recordSourceSpinner.setSelection(0);
                        } else {
                            recordSourceSpinner.setSelection(1);
                        }
                    }
                    break;
                case 2:
                    if (quantumTime != null) {
                        // The toggle ends up on only when no cell of the 7 by 48 grid holds 78.
                        boolean enable = true;
                        for (int j = 0; j < 7; j++) {
                            for (int k = 0; k < 48; k++) {
                                if (quantumTime.sDayData[j][k] == 78) {
                                    enable = false;
                                    scheduleToggle.setChecked(false);
                                    break;
                                }
                            }
                        }
                        if (enable) {
                            scheduleToggle.setChecked(true);
                        }
                    }
                    break;
                case 3:
                    // Reply to the schedule write: the save is complete, so the spinner and the
                    // screen are closed.
                    waitDialog.dismissProgress();
                    finish();
                    break;
            }
        }
    };
}
