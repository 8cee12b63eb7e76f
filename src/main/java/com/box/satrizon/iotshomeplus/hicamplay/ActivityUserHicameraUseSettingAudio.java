/*
 * Shows and changes a camera's audio settings, using the camera held by HiCamManager. On the first
 * resume it registers sessionCallback and sends 12561 to ask for the current audio attributes. The
 * reply is stored in audioAttr, and a message to handler copies it into the seek bars and the
 * spinner. The setup button sends 12562 with the chosen source and volumes and keeps the other
 * fields from audioAttr. The 12562 reply closes the screen with RESULT_OK. Volumes are 1-based
 * while the seek bars are 0-based, so each read adds one and each write subtracts one.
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

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

public class ActivityUserHicameraUseSettingAudio extends Activity {
    private HiCamera    camera;
    private boolean     resumed;
    /**
     * Both maxima start at 100; onCreate lowers them to 16 and 13 when the chip version is 1.
     */
    private int         inVolumeMax = 100, outVolumeMax = 100;
    private int         orientation = -1;

    /**
     * Stays null until the 12561 reply arrives, so pressing setup before then only goes back and
     * sends nothing.
     */
    private VelreViaDefines.HI_P2P_S_AUDIO_ATTR audioAttr;

    Spinner     inSourceSpinner;
    SeekBar     inVolumeSeekBar;
    TextView    inVolumeText;
    SeekBar     outVolumeSeekBar;
    TextView    outVolumeText;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgBack_user_hicamera_use_setting_audio:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_hicamera_use_setting_audio:
                    if (audioAttr != null) {
                        // Progress 0..max-1 maps to volume 1..max. With chip version 1 the input
                        // bar runs 0..15, so the volume sent is 1..16.
                        int inVol = inVolumeSeekBar.getProgress() + 1;
                        int outVol = outVolumeSeekBar.getProgress() + 1;
                        // Position 0 is line input and 1 is microphone input, the same numbering
                        // the handler reads from u32InMode.
                        int inSource = inSourceSpinner.getSelectedItemPosition();
                        // 12562: set audio attributes
                        camera.sendIOCtrl(12562,
                                          VelreViaDefines.HI_P2P_S_AUDIO_ATTR.parseContent(0,
                                                  audioAttr.u32Enable, audioAttr.u32Stream,
                                                  audioAttr.u32AudioType, inSource, inVol, outVol));
                    } else
                        onBackPressed();
                    break;
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged (SeekBar seekBar,int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.seekbarInVolume_user_hicamera_use_setting_audio:
                    // Shows the same progress + 1 value that the setup button sends.
                    inVolumeText.setText(String.valueOf(progress + 1));
                    break;
                case R.id.seekbarOutVolume_user_hicamera_use_setting_audio:
                    outVolumeText.setText(String.valueOf(progress + 1));
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };



    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveSessionState(HiCamera hiCamera, int state) {

        }

        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int size) {
            switch (type) {
                // 12561: audio attributes received
                case 12561:
                    // The widgets are filled in by the handler's message 1, not from this
                    // callback.
                    audioAttr = new VelreViaDefines.HI_P2P_S_AUDIO_ATTR(data);
                    handler.sendEmptyMessage(1);
                    break;

                // 12562: audio attributes set
                case 12562:
                    // Any 12562 reply closes the screen as a success; its data is not inspected.
                    setResult(Activity.RESULT_OK);
                    finish();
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
                    if (audioAttr != null) {
                        // Subtracts one to turn the 1-based volume back into progress. setProgress
                        // fires onProgressChanged, which refreshes the number labels, and SeekBar
                        // clamps values above the bar's max.
                        inVolumeSeekBar.setProgress(audioAttr.u32InVol-1);
                        outVolumeSeekBar.setProgress(audioAttr.u32OutVol-1);
                        // A mode other than 0 or 1 leaves the spinner on its current item.
                        if (audioAttr.u32InMode == 0)
                            inSourceSpinner.setSelection(0);
                        else if (audioAttr.u32InMode == 1)
                            inSourceSpinner.setSelection(1);
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_audio);
        camera = HiCamManager.getInstance().camera;
        // Also registered again in each first onResume, because onPause unregisters it.
        camera.registerIOSessionListener(sessionCallback);

        inSourceSpinner = findViewById(R.id.spinInSource_user_hicamera_use_setting_audio);
        inVolumeSeekBar = findViewById(R.id.seekbarInVolume_user_hicamera_use_setting_audio);
        inVolumeText = findViewById(R.id.txtInVolume_user_hicamera_use_setting_audio);
        outVolumeSeekBar = findViewById(R.id.seekbarOutVolume_user_hicamera_use_setting_audio);
        outVolumeText = findViewById(R.id.txtOutVolume_user_hicamera_use_setting_audio);

        ImageView backView = findViewById(R.id.imgBack_user_hicamera_use_setting_audio);
        ImageView setupView = findViewById(R.id.imgSetup_user_hicamera_use_setting_audio);

        // Chip version 1 uses smaller volume ranges than the default 100.
        if (camera.getChipVersion() == 1) {
            inVolumeMax = 16;
            outVolumeMax = 13;
        }

        // The max is one below the volume limit because progress 0 stands for volume 1.
        inVolumeSeekBar.setMax(inVolumeMax - 1);
        outVolumeSeekBar.setMax(outVolumeMax - 1);
        inVolumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        outVolumeSeekBar.setOnSeekBarChangeListener(seekBarListener);

        String[] items = {"線性輸入", "麥克風輸入"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item_fix, items);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        inSourceSpinner.setAdapter(adapter);

        resumed = false;

        backView.setClickable(true);
        backView.setOnClickListener(clickListener);
        setupView.setClickable(true);
        setupView.setOnClickListener(clickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replies that arrive while paused are not handled; onResume registers the callback again.
        if (camera != null)
            camera.unregisterIOSessionListener(sessionCallback);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation)
            orientation = newConfig.orientation;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers onActivityResult before onResume, so clearing resumed makes the
        // following onResume behave like a first resume.
        resumed = false;
        // Codes of -77 or lower are passed up and this screen closes too, so the chain of screens
        // unwinds together.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reaching here with resumed already true means the screen came back without a child
        // result, for example from the background, and it closes with -77.
        if (resumed) {
            setResult(-77);
            finish();
        } else {
            resumed = true;
            camera.registerIOSessionListener(sessionCallback);
            // A fresh attribute request is sent on every first resume; its reply fills the
            // widgets.
            camera.sendIOCtrl(12561, null);
        }
    }
}
