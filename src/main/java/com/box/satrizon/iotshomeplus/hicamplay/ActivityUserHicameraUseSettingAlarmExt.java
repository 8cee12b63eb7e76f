/*
 * Reads a camera's motion-detection and sound-alarm settings over its IO-control channel, shows
 * them for editing, and sends the edited values back. onResume registers sessionCallback and sends
 * requests for motion areas 2, 3, 4 and 1 and for the sound alarm; it also requests resolution
 * when the camera reports command 16770. The callback stores each reply in a field and posts a
 * message to InternalHandler, which fills the toggles, seek bars and crop view. The setup button
 * copies widget state into the stored parameters, sends them, and finishes with RESULT_OK.
 * resultPending makes a later resume close the screen with result -77.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.hicamplay.widget.CropImageView;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

public class ActivityUserHicameraUseSettingAlarmExt extends Activity
{
    private ToggleButton motionDetectionSwitch;
    private RelativeLayout sensitivityLayout;
    private RadioGroup areaGroup;
    private CropImageView cropImageView;
    private LinearLayout motionAreaLayout;
    private SeekBar sensitivitySeekBar;
    private TextView sensitivityRateText;
    private RadioButton leftAreaButton;
    private RadioButton allAreaButton;
    private RadioButton rightAreaButton;
    ToggleButton soundDetectionSwitch;
    SeekBar soundSensiSeekBar;
    TextView soundSensiText;
    private HiCamera camera;
    /**
     * Set true on the first onResume and cleared in onActivityResult; if still true at the next
     * resume, the screen finishes with -77.
     */
    private boolean resultPending;
    /**
     * Written in sessionCallback and read inside the Runnable posted with runOnUiThread.
     */
    private int resolution;
    /**
     * Created in onCreate, so its messages run on the thread that built the views.
     */
    InternalHandler uiHandler;
    /**
     * Latest replies for motion areas 1 to 4, keyed by u32Area; only area 1 is edited and
     * displayed, while 2 to 4 are kept so they can be disabled when motion detection is switched
     * off.
     */
    private VelreViaDefines.HI_P2P_S_MD_PARAM motionAreaParam1 = null;
    private VelreViaDefines.HI_P2P_S_MD_PARAM motionAreaParam2 = null;
    private VelreViaDefines.HI_P2P_S_MD_PARAM motionAreaParam3 = null;
    private VelreViaDefines.HI_P2P_S_MD_PARAM motionAreaParam4 = null;
    private VelreViaDefines.HI_P2P_S_ALM_PARAM soundAlarmParam = null;

    /**
     * Latest orientation seen by onConfigurationChanged; stays -1 until the first change.
     */
    private int lastOrientation = -1;

    /**
     * Shared by the back image, the setup image and the motion toggle.
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                // Both images fall through here and are told apart by id.
                case R.id.imgBack_user_hicamera_use_setting_alarm_ext:
                case R.id.imgSetup_user_hicamera_use_setting_alarm_ext:
                    if(v.getId() == R.id.imgSetup_user_hicamera_use_setting_alarm_ext)
                    {
                        /********* motion detection *********/
                        if(motionAreaParam1 != null)
                        {
                            // 1 when the toggle is on, 0 when it is off.
                            int boolFlag = motionDetectionSwitch.isChecked() ? 1 : 0;
                            motionAreaParam1.struArea.u32Enable = boolFlag;
                            // Sensitivity and region are copied only when enabled; when disabled,
                            // the values last received from the camera are sent unchanged.
                            if(boolFlag == 1)
                            {
                                // Seek bar progress 0 to 99 maps to sensitivity 1 to 100; for
                                // example, progress 49 sends 50.
                                motionAreaParam1.struArea.u32Sensi = sensitivitySeekBar.getProgress() + 1;
                                // Region comes from the crop view's current selection.
                                motionAreaParam1.struArea.u32Width = cropImageView.getmDrawableFloatWidth();
                                motionAreaParam1.struArea.u32Height = cropImageView.getmDrawableFloatHeight();
                                motionAreaParam1.struArea.u32Y = cropImageView.getmDrawableFloatY();
                                motionAreaParam1.struArea.u32X = cropImageView.getmDrawableFloatX();
                            }

                            // Area 1 is sent with command 16770 whether motion detection is on or
                            // off.
                            camera.sendIOCtrl(16770, motionAreaParam1.parseContent());

                            // Areas 2 to 4 are resent only when detection is off, and then only
                            // those that were received, each with enable 0; when on, they are left
                            // untouched.
                            if(!motionDetectionSwitch.isChecked() && motionAreaParam2 != null)
                            {
                                motionAreaParam2.struArea.u32Enable = 0;
                                camera.sendIOCtrl(16770, motionAreaParam2.parseContent());
                            }
                            if(!motionDetectionSwitch.isChecked() && motionAreaParam3 != null)
                            {
                                motionAreaParam3.struArea.u32Enable = 0;
                                camera.sendIOCtrl(16770, motionAreaParam3.parseContent());
                            }
                            if(!motionDetectionSwitch.isChecked() && motionAreaParam4 != null)
                            {
                                motionAreaParam4.struArea.u32Enable = 0;
                                camera.sendIOCtrl(16770, motionAreaParam4.parseContent());
                            }

                            /******** Sound Detection */
                            if(soundAlarmParam != null) {
                                // Sound parameters are sent only inside the area-1 branch, so they
                                // need both replies to have arrived.
                                soundAlarmParam.enable = soundDetectionSwitch.isChecked() ? 1 : 0;
                                soundAlarmParam.sensi = soundSensiSeekBar.getProgress() + 1;
                                camera.sendIOCtrl(20742, soundAlarmParam.parseContent());
                            }

                            // RESULT_OK is set only on this path, after all commands are sent.
                            setResult(RESULT_OK);
                            finish();
                        }
                        else
                        {
                            // With no area-1 reply, setup behaves like back and sends nothing.
                            onBackPressed();
                        }
                    }
                    else
                    {
                        onBackPressed();
                    }
                    break;
                // Clicking the motion toggle only refreshes which sections are visible; nothing is
                // sent until setup.
                case R.id.tbtnMotionDetection_user_hicamera_use_setting_alarm_ext:
                    /******** visibility ********/
                    updateComponent_visibleArea();
                    break;
            }
        }
    };

    /**
     * Maps the three radio buttons to area codes 1, 2 and 3 on the crop view.
     */
    RadioGroup.OnCheckedChangeListener areaCheckListener=new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId){
                case R.id.rbtn_left_area_user_hicamera_use_setting_alarm_ext:
                    cropImageView.setArea(1);
                    break;
                case R.id.rbtn_all_area_user_hicamera_use_setting_alarm_ext:
                    cropImageView.setArea(2);
                    break;
                case R.id.rbtn_right_area_user_hicamera_use_setting_alarm_ext:
                    cropImageView.setArea(3);
                    break;
            }
        }
    };

    /**
     * Shared by both seek bars; each label shows progress plus one, so it matches the value sent
     * on setup.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener =new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
            switch (arg0.getId()) {
                case R.id.sb_sensitivity_user_hicamera_use_setting_alarm_ext:
                    // Also runs when InternalHandler calls setProgress, so the label follows
                    // received values.
                    sensitivityRateText.setText("" + (progress + 1));
                    break;
                case R.id.seekbarSoundSensi_user_hicamera_use_setting_alarm_ext:
                    soundSensiText.setText(String.valueOf(progress + 1));
                    break;
            }
        }
    };

    /**
     * Stores camera replies by command type; view updates go through uiHandler or runOnUiThread
     * rather than touching widgets here.
     */
    ICameraIOSessionCallback sessionCallback =new ICameraIOSessionCallback() {

        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int size) {

            switch (type) {
                // Motion reply: the area number inside the data picks the field, and values other
                // than 1 to 4 are dropped.
                case 20737:
                    VelreViaDefines.HI_P2P_S_MD_PARAM mp = new VelreViaDefines.HI_P2P_S_MD_PARAM(data);
                    switch (mp.struArea.u32Area) {
                        case 1:
                            motionAreaParam1 = mp;
                            // Only the area-1 reply refreshes the screen.
                            uiHandler.sendEmptyMessage(1);
                            break;
                        case 2:
                            motionAreaParam2 = mp;
                            break;
                        case 3:
                            motionAreaParam3 = mp;
                            break;
                        case 4:
                            motionAreaParam4 = mp;
                            break;
                    }
                    break;
                // Resolution reply, requested in onResume.
                case 16668:
                    resolution = new VelreViaDefines.HI_P2P_RESOLUTION(data).u32Resolution;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cropImageView.setStreamResolution(resolution);
                        }
                    });
                    break;
                // Sound alarm reply; message 2 refreshes its widgets.
                case 20741:
                    soundAlarmParam = new VelreViaDefines.HI_P2P_S_ALM_PARAM(data);
                    uiHandler.sendEmptyMessage(2);
                    break;
            }
        }

        @Override
        public void receiveSessionState(HiCamera arg0, int arg1) {}
    };

    /**
     * Applies stored replies to the widgets: message 1 for motion area 1, message 2 for sound.
     */
    @SuppressLint("HandlerLeak")
    class InternalHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:  /******** motion detection **********/
                    // Repeats the area check, so the message does nothing unless the stored value
                    // is still an area-1 reply.
                    if (motionAreaParam1 != null && motionAreaParam1.struArea.u32Area == 1) {
                        // Setting the toggle programmatically does not fire the click listener, so
                        // visibility is refreshed on the next line by hand.
                        motionDetectionSwitch.setChecked(motionAreaParam1.struArea.u32Enable == 1);
                        updateComponent_visibleArea();
                        int level = 0;
                        level = motionAreaParam1.struArea.u32Sensi;
                        // A level outside 1 to 100 leaves the seek bar and label as they were, but
                        // the switch and region are still applied.
                        if (level >= 1 && level <= 100) {
                            sensitivitySeekBar.setProgress(level - 1);
                            sensitivityRateText.setText("" + (level));
                        }
                        handSensiArea();
                    }
                    break;
                case 2:  /******** sound detection **********/
                    if(soundAlarmParam != null)
                    {
                        soundDetectionSwitch.setChecked(soundAlarmParam.enable == 1);
                        // Progress is sensi minus one; the seek bar's change listener then updates
                        // soundSensiText.
                        soundSensiSeekBar.setProgress(soundAlarmParam.sensi - 1);
                    }
                    break;
            }
        }
    }

    /*处理摄像头的区域显示*/
    private void handSensiArea(){
        // Loads area 1's stored region into the crop view, enforcing a minimum size, over the
        // cached thumbnail or a bundled placeholder image.
        if(motionAreaParam1 != null) {
            VelreViaDefines.HI_P2P_S_MD_AREA area = motionAreaParam1.struArea;
            int x = area.u32X;
            int y = area.u32Y;
            int w = area.u32Width;
            int h = area.u32Height;

            int frameWidth = cropImageView.frameWidth;
            int frameHeight = cropImageView.frameHeight;
            // Width and height are raised to at least one fifth of the frame, using integer
            // division; for example, frameWidth 1280 and w 100 give w 256. X and y are passed
            // through unchanged.
            if(w < frameWidth / 5)
            {
                w = frameWidth / 5;
            }
            if(h < frameHeight / 5)
            {
                h = frameHeight / 5;
            }
            // The crop view's own minimum box is one fifth of the view's current pixel size.
            cropImageView.cropHeight = cropImageView.getHeight() / 5;
            cropImageView.cropWidth = cropImageView.getWidth() / 5;
            // The shared thumbnail is used only when present and not recycled; otherwise the
            // placeholder is decoded each time this runs.
            if(HiCamManager.getInstance().thumbnail != null && !HiCamManager.getInstance().thumbnail.isRecycled())
                cropImageView.setDrawable(HiCamManager.getInstance().thumbnail, w, h, x, y);
            else
            {
                Bitmap sourceHelp = BitmapFactory.decodeResource(this.getResources(), R.drawable.videoclip);
                cropImageView.setDrawable(sourceHelp, w, h, x, y);
            }
        }
    }

    /*处理按钮的显示*/
    private void updateComponent_visibleArea()
    {
        // Area and sensitivity sections are shown only while motion detection is on.
        if(motionDetectionSwitch.isChecked()){
            motionAreaLayout.setVisibility(View.VISIBLE);
            sensitivityLayout.setVisibility(View.VISIBLE);
        }else{
            motionAreaLayout.setVisibility(View.GONE);
            sensitivityLayout.setVisibility(View.GONE);
            // Turning detection off also clears all three area buttons.
            leftAreaButton.setChecked(false);
            allAreaButton.setChecked(false);
            rightAreaButton.setChecked(false);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from a child screen clears the flag so the next onResume does not close this
        // one.
        resultPending = false;

        // Results of -77 or lower are passed up and this screen closes; for example, a child that
        // finished itself with -77 also closes this one.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the orientation; the layout is not rebuilt here.
        if(lastOrientation != newConfig.orientation)
        {
            lastOrientation = newConfig.orientation;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_alarm_ext);
        // Must exist before any reply arrives, since the callback posts to it.
        uiHandler = new InternalHandler();
        camera = HiCamManager.getInstance().camera;
        // Registered here and again in every onResume; onPause unregisters.
        camera.registerIOSessionListener(sessionCallback);
        motionDetectionSwitch=(ToggleButton) findViewById(R.id.tbtnMotionDetection_user_hicamera_use_setting_alarm_ext);
        sensitivityLayout=(RelativeLayout) findViewById(R.id.rl_move_detaction_sensitivity_user_hicamera_use_setting_alarm_ext);
        areaGroup=(RadioGroup) findViewById(R.id.rg_area_user_hicamera_use_setting_alarm_ext);
        cropImageView=(CropImageView) findViewById(R.id.cropimageview_user_hicamera_use_setting_alarm_ext);
        motionAreaLayout=(LinearLayout) findViewById(R.id.ll_motion_area_user_hicamera_use_setting_alarm_ext);
        sensitivitySeekBar=(SeekBar) findViewById(R.id.sb_sensitivity_user_hicamera_use_setting_alarm_ext);
        sensitivityRateText=(TextView) findViewById(R.id.tv_sensitivity_rate_user_hicamera_use_setting_alarm_ext);
        leftAreaButton=(RadioButton) findViewById(R.id.rbtn_left_area_user_hicamera_use_setting_alarm_ext);
        allAreaButton=(RadioButton) findViewById(R.id.rbtn_all_area_user_hicamera_use_setting_alarm_ext);
        rightAreaButton=(RadioButton) findViewById(R.id.rbtn_right_area_user_hicamera_use_setting_alarm_ext);
        // Maximum 99 gives progress 0 to 99, shown and sent as 1 to 100.
        sensitivitySeekBar.setMax(99);
        sensitivitySeekBar.setOnSeekBarChangeListener(seekBarListener);
        soundDetectionSwitch = (ToggleButton) findViewById(R.id.tbtnSoundDetection_user_hicamera_use_setting_alarm_ext);
        soundSensiSeekBar = (SeekBar) findViewById(R.id.seekbarSoundSensi_user_hicamera_use_setting_alarm_ext);
        soundSensiText = (TextView) findViewById(R.id.txtSoundSensi_user_hicamera_use_setting_alarm_ext);
        soundSensiSeekBar.setOnSeekBarChangeListener(seekBarListener);
        ImageView back = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_setting_alarm_ext);
        ImageView setup = (ImageView) findViewById(R.id.imgSetup_user_hicamera_use_setting_alarm_ext);
        resultPending = false;

        // The switch starts unchecked, so the area and sensitivity sections are hidden until the
        // area-1 reply arrives.
        updateComponent_visibleArea();

        /******* event handling ********/
        back.setClickable(true);
        back.setOnClickListener(clickListener);

        setup.setClickable(true);
        setup.setOnClickListener(clickListener);

        motionDetectionSwitch.setClickable(true);
        // Uses the click listener, so only user taps on the toggle refresh visibility.
        motionDetectionSwitch.setOnClickListener(clickListener);

        areaGroup.setOnCheckedChangeListener(areaCheckListener);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering stops replies from updating the screen while it is not in front.
        if(camera != null){
            camera.unregisterIOSessionListener(sessionCallback);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A second resume without an activity result in between closes the screen with -77.
        if (resultPending) {
            setResult(-77);
            finish();
        } else {
            resultPending = true;
            camera.registerIOSessionListener(sessionCallback);

            /***** check command function ******/
            if (camera.getCommandFunction(16770)) {
                camera.sendIOCtrl(16668, VelreViaDefines.HI_P2P_RESOLUTION.parseContent(0, 1));
            }

            /********* request motion area parameters **********/
            VelreViaDefines.HI_P2P_S_MD_PARAM area2Request = new VelreViaDefines.HI_P2P_S_MD_PARAM(0, new VelreViaDefines.HI_P2P_S_MD_AREA(2, 0, 0, 0, 0, 0, 0));
            // Each request carries only an area number; areas 2 to 4 are requested before area 1,
            // whose reply fills the screen.
            camera.sendIOCtrl(20737, area2Request.parseContent());

            VelreViaDefines.HI_P2P_S_MD_PARAM area3Request = new VelreViaDefines.HI_P2P_S_MD_PARAM(0, new VelreViaDefines.HI_P2P_S_MD_AREA(3, 0, 0, 0, 0, 0, 0));
            camera.sendIOCtrl(20737, area3Request.parseContent());

            VelreViaDefines.HI_P2P_S_MD_PARAM area4Request = new VelreViaDefines.HI_P2P_S_MD_PARAM(0, new VelreViaDefines.HI_P2P_S_MD_AREA(4, 0, 0, 0, 0, 0, 0));
            camera.sendIOCtrl(20737, area4Request.parseContent());

            VelreViaDefines.HI_P2P_S_MD_PARAM area1Request = new VelreViaDefines.HI_P2P_S_MD_PARAM(0, new VelreViaDefines.HI_P2P_S_MD_AREA(1, 0, 0, 0, 0, 0, 0));
            camera.sendIOCtrl(20737, area1Request.parseContent());

            /******** get alarm parameter ********/
            camera.sendIOCtrl(20741, null);
        }
    }

}
