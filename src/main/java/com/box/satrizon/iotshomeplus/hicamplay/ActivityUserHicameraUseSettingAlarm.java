/*
 * Shows and edits a camera's motion-detection and sound-detection alarm settings. Each resume
 * sends read requests over the shared HiCamera's IO control channel. The registered callback
 * parses each reply into the motion-area and sound parameter fields, then posts a message so the
 * handler fills the toggles, spinner and seek bar. Tapping the setup image writes the edited
 * values back into those same parameter objects, sends them to the camera and finishes with
 * RESULT_OK. A resume guard, cleared by the child-result handler, closes the screen with -77 when
 * it reappears without returning from a child screen.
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
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

public class ActivityUserHicameraUseSettingAlarm extends Activity {

    /**
     * Shared camera taken from HiCamManager in onCreate. Every read and write on this screen goes
     * through it, so it must be set before onResume sends requests.
     */
    private HiCamera camera;

    /**
     * Set true by each onResume and cleared by onActivityResult. If it is still true at the next
     * onResume, the screen did not come back from a child, so it finishes with -77.
     */
    private boolean resumeGuard;  // 暫停防護
    private int lastOrientation = -1; // 螢幕方位

    ToggleButton motionDetectionToggle;
    Spinner sensitivitySpinner;
    ToggleButton soundDetectionToggle;
    SeekBar soundSensiSeekBar;
    TextView soundSensiLabel;

    // region 設備參數
    // 移動偵測
    private VelreViaDefines.HI_P2P_S_MD_PARAM motionParamArea1 = null;
    /**
     * Each reply is stored by its own u32Area value (1–4). A slot stays null until the camera
     * answers, and null slots are skipped when saving.
     */
    private VelreViaDefines.HI_P2P_S_MD_PARAM motionParamArea2 = null;
    private VelreViaDefines.HI_P2P_S_MD_PARAM motionParamArea3 = null;
    private VelreViaDefines.HI_P2P_S_MD_PARAM motionParamArea4 = null;
    // 聲音偵測
    private VelreViaDefines.HI_P2P_S_ALM_PARAM soundAlarmParam = null;
    // endregion

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_hicamera_use_setting_alarm: {
                    onBackPressed();
                    break;
                }
                // If no motion area has been read yet, nothing is sent, not even loaded sound
                // settings, and the screen just goes back.
                case R.id.imgSetup_user_hicamera_use_setting_alarm: {
                    if (motionParamArea1 == null
                            && motionParamArea2 == null
                            && motionParamArea3 == null
                            && motionParamArea4 == null) {
                        onBackPressed();
                        break;
                    }
                    int enable = motionDetectionToggle.isChecked() ? 1 : 0;
                    // The spinner position maps to the device sensitivity: 0 (高) becomes 75, 1 (中)
                    // becomes 50 and 2 (低) becomes 25; any other position sends 0. The handler
                    // maps back by range, so a device value of 60 shows as 高 and is saved as 75.
                    int sensi = sensitivitySpinner.getSelectedItemPosition();
                    switch (sensi) {
                        case 0: { // 高
                            sensi = 75;
                            break;
                        }
                        case 1: { // 中
                            sensi = 50;
                            break;
                        }
                        case 2: { // 低
                            sensi = 25;
                            break;
                        }
                        default: {
                            sensi = 0;
                            break;
                        }
                    }
                    // Only area 1 receives both the toggle's enable state and the chosen
                    // sensitivity, matching the fact that only area 1 is displayed.
                    if (motionParamArea1 != null) {
                        motionParamArea1.struArea.u32Enable = enable;
                        motionParamArea1.struArea.u32Sensi = sensi;
                        // 寫入移動偵測參數
                        camera.sendIOCtrl(20738, motionParamArea1.parseContent());
                    }
                    // When motion detection is switched off, every area 2–4 that was read is also
                    // disabled. When it is on, those areas are neither changed nor resent.
                    if (!motionDetectionToggle.isChecked() && motionParamArea2 != null) {
                        motionParamArea2.struArea.u32Enable = 0;
                        camera.sendIOCtrl(20738, motionParamArea2.parseContent());
                    }
                    if (!motionDetectionToggle.isChecked() && motionParamArea3 != null) {
                        motionParamArea3.struArea.u32Enable = 0;
                        camera.sendIOCtrl(20738, motionParamArea3.parseContent());
                    }
                    if (!motionDetectionToggle.isChecked() && motionParamArea4 != null) {
                        motionParamArea4.struArea.u32Enable = 0;
                        camera.sendIOCtrl(20738, motionParamArea4.parseContent());
                    }
                    // Seek bar progress is 0-based while the device value starts at 1, so progress
                    // 4 is sent as 5. This step is skipped if no sound reply has arrived.
                    if (soundAlarmParam != null) {
                        int soundEnable = soundDetectionToggle.isChecked() ? 1 : 0;
                        int soundSensi = soundSensiSeekBar.getProgress() + 1;
                        soundAlarmParam.enable = soundEnable;
                        soundAlarmParam.sensi = soundSensi;
                        // 寫入聲音偵測參數
                        camera.sendIOCtrl(20742, soundAlarmParam.parseContent());
                    }
                    setResult(RESULT_OK);
                    finish();
                    break;
                }
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Shows the same 1-based value that saving sends, so progress 0 reads "1".
            soundSensiLabel.setText(String.valueOf(progress + 1));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Only parses and stores reply data here; all view changes are handed to messageHandler by
     * message number.
     */
    ICameraIOSessionCallback ioSessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveSessionState(HiCamera hiCamera, int state) {}

        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] bytes, int size) {
            switch (type) {
                case 20737: { // 移動偵測參數
                    VelreViaDefines.HI_P2P_S_MD_PARAM param = new VelreViaDefines.HI_P2P_S_MD_PARAM(bytes);
                    // Replies for all four areas share one type, so they are sorted by the area
                    // number inside the data rather than by request order.
                    int area = param.struArea.u32Area;
                    if (area == 1) {
                        motionParamArea1 = param;
                        // Only the area 1 reply refreshes the view; areas 2–4 are kept so that
                        // saving can disable them.
                        messageHandler.sendEmptyMessage(1);
                    } else if (area == 2) {
                        motionParamArea2 = param;
                    } else if (area == 3) {
                        motionParamArea3 = param;
                    } else if (area == 4) {
                        motionParamArea4 = param;
                    }
                    break;
                }
                case 20741: { // 聲音偵測參數
                    soundAlarmParam = new VelreViaDefines.HI_P2P_S_ALM_PARAM(bytes);
                    messageHandler.sendEmptyMessage(2);
                    break;
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: { // 移動偵測
                    // Device sensitivity falls into three ranges: 0–25 selects 低 (position 2),
                    // 26–50 selects 中 (1), and above 50 selects 高 (0). A negative value leaves the
                    // spinner unchanged.
                    if (motionParamArea1 != null && motionParamArea1.struArea.u32Area == 1) {
                        motionDetectionToggle.setChecked(motionParamArea1.struArea.u32Enable == 1);
                        int sensi = motionParamArea1.struArea.u32Sensi;
                        if (sensi >= 0 && sensi <= 25) { // 低
                            sensitivitySpinner.setSelection(2);
                        } else if (sensi > 25 && sensi <= 50) { // 中
                            sensitivitySpinner.setSelection(1);
                        } else if (sensi > 50) { // 高
                            sensitivitySpinner.setSelection(0);
                        }
                    }
                    break;
                }
                case 2: { // 聲音偵測
                    if (soundAlarmParam != null) {
                        soundDetectionToggle.setChecked(soundAlarmParam.enable == 1);
                        // Inverse of the save step's +1, so device value 5 puts the bar at
                        // progress 4.
                        soundSensiSeekBar.setProgress(soundAlarmParam.sensi - 1);
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Android delivers the child's result before onResume, so clearing the guard here lets
        // that resume re-read settings instead of closing.
        resumeGuard = false;
        // 子頁面回傳 -77 以下時,一併結束此頁面
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_alarm);
        // onResume uses this camera without a null check, so HiCamManager must already hold one.
        camera = HiCamManager.getInstance().camera;
        camera.registerIOSessionListener(ioSessionCallback);

        motionDetectionToggle = (ToggleButton)findViewById(R.id.tbtnMotionDetection_user_hicamera_use_setting_alarm);
        sensitivitySpinner = (Spinner)findViewById(R.id.spinLevel_user_hicamera_use_setting_alarm);
        soundDetectionToggle = (ToggleButton)findViewById(R.id.tbtnSoundDetection_user_hicamera_use_setting_alarm);
        soundSensiSeekBar = (SeekBar)findViewById(R.id.seekbarSoundSensi_user_hicamera_use_setting_alarm);
        soundSensiLabel = (TextView)findViewById(R.id.txtSoundSensi_user_hicamera_use_setting_alarm);
        ImageView backImageView = (ImageView)findViewById(R.id.imgBack_user_hicamera_use_setting_alarm);
        ImageView setupImageView = (ImageView)findViewById(R.id.imgSetup_user_hicamera_use_setting_alarm);

        soundSensiSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // The order of these entries must match the save and display mappings: position 0 is 高, 1
        // is 中, 2 is 低.
        String[] levelArray = new String[] {"高","中","低"};
        ArrayAdapter<String> levelArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, levelArray);
        levelArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sensitivitySpinner.setAdapter(levelArrayAdapter);

        resumeGuard = false;
        backImageView.setClickable(true);
        backImageView.setOnClickListener(buttonClickListener);
        setupImageView.setClickable(true);
        setupImageView.setOnClickListener(buttonClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            // Replies are ignored while paused; onResume registers again before sending new
            // requests.
            camera.unregisterIOSessionListener(ioSessionCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 非由子頁面返回而再次顯示時,結束此頁面
        if (resumeGuard) {
            setResult(-77);
            finish();
            return;
        }
        resumeGuard = true;

        camera.registerIOSessionListener(ioSessionCallback);

        // 讀取各區域移動偵測參數
        VelreViaDefines.HI_P2P_S_MD_PARAM motionParam = new VelreViaDefines.HI_P2P_S_MD_PARAM(0,
                new VelreViaDefines.HI_P2P_S_MD_AREA(2, 0, 0, 0, 0, 0, 0));
        // Areas 2, 3 and 4 are requested before area 1, and each request differs only in its first
        // area argument. Only the area 1 reply drives the display.
        camera.sendIOCtrl(20737, motionParam.parseContent());

        motionParam = new VelreViaDefines.HI_P2P_S_MD_PARAM(0,
                new VelreViaDefines.HI_P2P_S_MD_AREA(3, 0, 0, 0, 0, 0, 0));
        camera.sendIOCtrl(20737, motionParam.parseContent());

        motionParam = new VelreViaDefines.HI_P2P_S_MD_PARAM(0,
                new VelreViaDefines.HI_P2P_S_MD_AREA(4, 0, 0, 0, 0, 0, 0));
        camera.sendIOCtrl(20737, motionParam.parseContent());

        motionParam = new VelreViaDefines.HI_P2P_S_MD_PARAM(0,
                new VelreViaDefines.HI_P2P_S_MD_AREA(1, 0, 0, 0, 0, 0, 0));
        camera.sendIOCtrl(20737, motionParam.parseContent());

        // 讀取聲音偵測參數
        camera.sendIOCtrl(20741, null);
    }
}
