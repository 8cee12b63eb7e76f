/*
 * Shows and edits a camera's two video streams (main and sub-stream bitrate, frame rate and
 * quality) along with the mains frequency and, where the device supports it, the resolution. On
 * resume the activity sends a batch of query commands through the shared HiCamera. The listener's
 * replies fill the parameter fields and post numbered messages to the handler, which copies the
 * values into the views. The setup button checks the entered values, writes them back with set
 * commands and finishes once the camera acknowledges. A resolution change instead ends with an
 * alert whose button closes the screen with result -77.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

import ext.device.packet.CtrlStringPacket;

public class ActivityUserHicameraUseSettingVideo extends Activity
{
    /**
     * Frame-rate ceiling for the 50Hz format; fpsLimit takes this or MAX_FPS_60HZ from the format
     * spinner or the camera's reported frequency.
     */
    static public  int MAX_FPS_50HZ = 25;
    static public int MAX_FPS_60HZ = 30;
    LinearLayout layoutResolution;
    Spinner spinnerResolution;
    EditText editBitRate;
    EditText editFps;
    TextView txtFps;
    EditText editQuality;
    EditText editSub1BitRate;
    EditText editSub1Fps;
    TextView txtSub1Fps;
    EditText editSub1Quality;
    Spinner spinnerFormat;

    private HiCamera hiCamera;
    /**
     * Main-stream parameters as last reported by the camera (stream 1); they stay null until the
     * 12545 reply arrives, and setup refuses to send while they are null.
     */
    private VelreViaDefines.HI_P2P_S_VIDEO_PARAM video_param_hd;
    /**
     * Sub-stream parameters (stream 0), filled the same way as video_param_hd.
     */
    private VelreViaDefines.HI_P2P_S_VIDEO_PARAM video_param_sd;
    private VelreViaDefines.HI_P2P_CODING_PARAM codingParam;
    private VelreViaDefines.HI_P2P_RESOLUTION resolution;
    /**
     * Set on the first resume so that a later resume without an activity result finishes the
     * screen instead of querying again; onActivityResult clears it.
     */
    private boolean sessionStarted;
    /**
     * Upper bound for both fps fields in setup validation and in the "fps(1-N)" hints, e.g. 25 for
     * 50Hz and 30 for 60Hz.
     */
    public int fpsLimit = MAX_FPS_50HZ;
    /**
     * Resolution text derived from the camera's reply (16 or 20); it stays null if the reply
     * carries any other value.
     */
    private String currentResolution;
    /**
     * Only recomputed when resolution editing is supported; it decides whether setup sends command
     * 16669 and whether the 12546 reply may close the screen.
     */
    private boolean resolutionChanged;
    private DialogHelper dialog;
    /**
     * Set from the 16783 reply; it gates the resolution row, the spinner value used by setup and
     * the resolution command.
     */
    private boolean is_support_resolution_modify = false;
    private int orientation = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sessionStarted = false;
        // Result codes of -77 or lower are passed up the chain, so a child screen's close request
        // also closes this one and its caller.
        if(resultCode <=  -77)
        {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(orientation != newConfig.orientation) orientation = newConfig.orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_video);
        // The camera comes from the HiCamManager singleton, so this screen shares the connection
        // with the other screens that use that manager.
        hiCamera = HiCamManager.getInstance().camera;
        hiCamera.registerIOSessionListener(ioSessionCallback);

        layoutResolution = findViewById(R.id.llayoutResolution_user_hicamera_use_setting_video);
        spinnerResolution = findViewById(R.id.spinResolution_user_hicamera_use_setting_video);
        editBitRate = findViewById(R.id.editMBitRate_user_hicamera_use_setting_video);
        editFps = findViewById(R.id.editMFPS_user_hicamera_use_setting_video);
        txtFps = findViewById(R.id.txtMFPS_user_hicamera_use_setting_video);
        editQuality = findViewById(R.id.editMQuality_user_hicamera_use_setting_video);
        editSub1BitRate = findViewById(R.id.editS1BitRate_user_hicamera_use_setting_video);
        editSub1Fps = findViewById(R.id.editS1FPS_user_hicamera_use_setting_video);
        txtSub1Fps = findViewById(R.id.txtS1FPS_user_hicamera_use_setting_video);
        editSub1Quality = findViewById(R.id.editS1Quality_user_hicamera_use_setting_video);
        spinnerFormat = findViewById(R.id.spinFormat_user_hicamera_use_setting_video);
        ImageView backButton = findViewById(R.id.imgBack_user_hicamera_use_setting_video);
        ImageView setupButton = findViewById(R.id.imgSetup_user_hicamera_use_setting_video);

        dialog = new DialogHelper(this);

        // The item order matters: position 0 is 2560x1920 and position 1 is 2560x1440, matching
        // the selections made for the camera values 20 and 16 in handler case 1.
        String[] arrResolution = new String[] {"2560x1920","2560x1440"};
        ArrayAdapter arrResolutionAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, arrResolution);
        arrResolutionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinnerResolution.setAdapter(arrResolutionAdapter);

        // Position 0 means 50Hz and position 1 means 60Hz; both the listener below and setup's
        // u32Frequency rely on this order.
        String[] arrFormat = new String[] {"50Hz","60Hz"};
        ArrayAdapter arrFormatAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_fix, arrFormat);
        arrFormatAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinnerFormat.setAdapter(arrFormatAdapter);

        spinnerFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 gives 25 and any other position gives 30; both hints then read, e.g.,
                // "fps(1-30)".
                fpsLimit =  (i==0) ? MAX_FPS_50HZ : MAX_FPS_60HZ;
                String hint = String.format("fps(1-%d)" , fpsLimit);
                txtFps.setText(hint);
                txtSub1Fps.setText(hint);

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sessionStarted = false;

        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);
        setupButton.setClickable(true);
        setupButton.setOnClickListener(clickListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (hiCamera != null)
        {
            hiCamera.unregisterIOSessionListener(ioSessionCallback);
        }
        dialog.dismissProgress();
        dialog.dismissAlert();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        // A second resume with no activity result in between finishes the screen with -77, so it
        // never shows stale values after being left.
        if (sessionStarted)
        {
           setResult(-77);
           finish();
        }
        else
        {
            sessionStarted = true;
            // Listener is registered again here because onPause removes it, so replies after a
            // pause-and-resume still reach this activity.
            hiCamera.registerIOSessionListener(ioSessionCallback);
            // Queries are sent in this order, but each reply is handled on its own by the
            // listener, so fields are filled in whatever order the camera answers.
            hiCamera.sendIOCtrl(16783, new byte[0]);
            hiCamera.sendIOCtrl(16668, VelreViaDefines.HI_P2P_RESOLUTION.parseContent(0, 1));
            // The second argument selects the stream: 1 asks for the main stream and 0 for the
            // sub-stream; the replies are told apart by their u32Stream.
            hiCamera.sendIOCtrl(12545, VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0, 1, 0, 0, 0, 0, 0));
            hiCamera.sendIOCtrl(12545, VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0, 0, 0, 0, 0, 0, 0));
            hiCamera.sendIOCtrl(16650, new byte[0]);
        }
    }


    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.imgBack_user_hicamera_use_setting_video:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_hicamera_use_setting_video:
                {
                    Toast toast = null;
                    // Without all three parameter objects there is nothing to fill in and send, so
                    // the button only shows an error toast.
                    if (codingParam == null || video_param_hd == null || video_param_sd == null)
                    {
                        toast = Toast.makeText(getApplicationContext(), "資料不合法", Toast.LENGTH_SHORT);
                    }
                    else {
                        String v_hd_bitrate_str = editBitRate.getText().toString().trim();
                        String v_sd_bitrate_str = editSub1BitRate.getText().toString().trim();
                        String v_hd_fps_str = editFps.getText().toString().trim();
                        String v_sd_fps_str = editSub1Fps.getText().toString().trim();
                        String v_hd_quality_str = editQuality.getText().toString().trim();
                        String v_sd_quality_str = editSub1Quality.getText().toString().trim();

                        try {
                            // An empty field becomes 0, which fails every range check below, so an
                            // empty field is rejected; text that is not a number, or one too large
                            // for an int, throws NumberFormatException and is rejected the same
                            // way.
                            int bitrate_hd = (v_hd_bitrate_str != null && (v_hd_bitrate_str.length() > 0)) ? Integer.valueOf(v_hd_bitrate_str) : 0;
                            int bitrate_sd = (v_sd_bitrate_str != null && (v_sd_bitrate_str.length() > 0)) ? Integer.valueOf(v_sd_bitrate_str) : 0;
                            int fps_hd = (v_hd_fps_str != null && (v_hd_fps_str.length() > 0)) ? Integer.valueOf(v_hd_fps_str) : 0;
                            int fps_sd = (v_sd_fps_str != null && (v_sd_fps_str.length() > 0)) ? Integer.valueOf(v_sd_fps_str) : 0;
                            int quality_hd = (v_hd_quality_str != null && (v_hd_quality_str.length() > 0)) ? Integer.valueOf(v_hd_quality_str) : 0;
                            int quality_sd = (v_sd_quality_str != null && (v_sd_quality_str.length() > 0)) ? Integer.valueOf(v_sd_quality_str) : 0;

                            // Inclusive limits: main bitrate 32–6144, sub bitrate 32–2048, both
                            // fps 1–fpsLimit, both quality 1–6; e.g. main fps 30 passes under 60Hz
                            // but fails under 50Hz (limit 25).
                            if ((bitrate_hd >= 32 && bitrate_hd <= 6144)
                                    && (bitrate_sd >= 32 && bitrate_sd <= 2048)
                                    && (fps_hd >= 1 && fps_hd <= fpsLimit)
                                    && (fps_sd >= 1 && fps_sd <= fpsLimit)
                                    && (quality_hd >= 1 && quality_hd <= 6)
                                    && (quality_sd >= 1 && quality_sd <= 6)) {
                                // Without resolution support the default string is kept and
                                // resolutionChanged is left as it was, which stays false unless a
                                // supported run set it.
                                String resolution_str = "2560x1920";
                                if (is_support_resolution_modify) {
                                    String resolution = spinnerResolution.getSelectedItem().toString();
                                    resolution_str = (resolution.equals("2560x1440")) ? "2560x1440" : "2560x1920";
                                    // Compared with the camera-reported value; if
                                    // currentResolution is null, any selection counts as a change.
                                    resolutionChanged = !resolution_str.equalsIgnoreCase(currentResolution);
                                }
                                video_param_hd.u32BitRate = bitrate_hd;
                                video_param_sd.u32BitRate = bitrate_sd;
                                video_param_hd.u32Frame = fps_hd;
                                video_param_sd.u32Frame = fps_sd;
                                video_param_hd.u32Quality = quality_hd;
                                video_param_sd.u32Quality = quality_sd;
                                // The frequency is taken from the spinner position at click time,
                                // not from fpsLimit.
                                codingParam.u32Frequency = (spinnerFormat.getSelectedItemPosition() == 0) ? 50 : 60;


                                // Sends the edited main-stream values, keeping the stream and Cbr
                                // fields from the camera's reply; the last argument is twice the
                                // frame rate, e.g. 25 fps gives 50.
                                hiCamera.sendIOCtrl(12546, VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0, video_param_hd.u32Stream,
                                        video_param_hd.u32Cbr, video_param_hd.u32Frame, video_param_hd.u32BitRate, video_param_hd.u32Quality, video_param_hd.u32Frame * 2));

                                hiCamera.sendIOCtrl(12546, VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(0, video_param_sd.u32Stream,
                                        video_param_sd.u32Cbr, video_param_sd.u32Frame, video_param_sd.u32BitRate, video_param_sd.u32Quality, video_param_sd.u32Frame * 2));

                                // Frequency and the unchanged profile are written together with
                                // command 16651 after both stream commands.
                                hiCamera.sendIOCtrl(16651, VelreViaDefines.HI_P2P_CODING_PARAM.parseContent(0,
                                        codingParam.u32Frequency, codingParam.u32Profile));

                                String debuginfo = "video_param_hd.u32Stream:" + video_param_hd.u32Stream + " video_param_hd.u32Cbr:" + video_param_hd.u32Cbr +
                                        " video_param_hd.u32Frame:" + video_param_hd.u32Frame + " video_param_hd.u32BitRate:" + video_param_hd.u32BitRate +
                                        " video_param_hd.u32Quality:" + video_param_hd.u32Quality + " video_param_hd.u32Stream:" + video_param_hd.u32Stream;

                                if(is_support_resolution_modify && resolutionChanged) {
                                    // The camera value for the chosen text: 2560x1440 maps to 16
                                    // and 2560x1920 to 20, the reverse of handler case 1.
                                    int resolution_value = (resolution_str.equals( "2560x1440")) ? 16 : 20;
                                    byte[] resolution = VelreViaDefines.HI_P2P_RESOLUTION.parseContent(0, 1);
                                    // Overwrites bytes 8 to 11 of the packet built by parseContent
                                    // with the chosen value as a little-endian int before sending
                                    // 16669.
                                    System.arraycopy(Packet.intToByteArray_Little(resolution_value), 0, resolution, 8, 4);
                                    hiCamera.sendIOCtrl(16669,resolution);
                                }
                            } else
                                toast = Toast.makeText(getApplicationContext(), "數據不合法", Toast.LENGTH_SHORT);

                        } catch (NumberFormatException e) {
                            toast = Toast.makeText(getApplicationContext(), "數據不合法", Toast.LENGTH_SHORT);
                        }
                    }
                    // Only the failure paths create a toast; a valid submission waits for the
                    // camera's replies to close the screen instead.
                    if(toast != null) toast.show();
                }
                break;
            }
        }
    };

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any button on the post-resolution alert closes this screen with -77, which
            // onActivityResult in the caller treats as a request to close as well.
            setResult(-77);
            finish();
        }
    };

    ICameraIOSessionCallback ioSessionCallback = new ICameraIOSessionCallback()
    {
        @Override
        public void receiveSessionState(HiCamera hiCamera, int state)
        {

        }
        @Override
        public void receiveIOCtrlData(HiCamera camera, int type, byte[] bytes, int size)
        {
            switch (type)
            {
                case 12546:
                {
                    // When a resolution change is pending the screen waits for the 16669 reply and
                    // its alert instead of closing after the stream settings are acknowledged.
                    if (is_support_resolution_modify && resolutionChanged) break;
                    // Message 20 is delayed by one second and finishes with RESULT_OK; each 12546
                    // reply schedules it again, since setup sends two.
                    handler.sendEmptyMessageDelayed(20, 1000);
                } break;
                case 16650:
                {
                    codingParam = new VelreViaDefines.HI_P2P_CODING_PARAM(bytes);
                    handler.sendEmptyMessage(2);
                } break;
                case 12545:
                {

                    VelreViaDefines.HI_P2P_S_VIDEO_PARAM video_param = new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(bytes);
                    // Streams other than 1 and 0 are ignored and post no message.
                    if (video_param.u32Stream == 1) {
                        video_param_hd = video_param;
                        handler.sendEmptyMessage(3);
                    } else if (video_param.u32Stream == 0) {
                        video_param_sd = video_param;
                        handler.sendEmptyMessage(4);
                    }
                }break;
                case 16668:
                {
                    resolution = new VelreViaDefines.HI_P2P_RESOLUTION(bytes);
                    handler.sendEmptyMessage(1);
                }break;
                case 16669:
                {
                    handler.sendEmptyMessage(21);
                }break;
                case 16783:
                {
                    CtrlStringPacket ctrlStringPacket = new CtrlStringPacket(bytes);
                    // Resolution editing is enabled only when the reply text contains that exact
                    // substring; any other content hides the resolution row.
                    if(new String(ctrlStringPacket.content).contains("81;82;101;102;"))  is_support_resolution_modify = true;
                    else {
                        is_support_resolution_modify = false;
                    }
                    handler.sendEmptyMessage(0);
                }break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 21:
                {
                    dialog.setNegativeListener(dialogClickListener);
                    dialog.setNeutralListener(null);
                    dialog.setPositiveListener(null);
                    // The alert is not cancelable and only its negative button has a listener, so
                    // closing the screen goes through dialogClickListener.
                    dialog.showAlert(false, getString(R.string.dialog_title_message), "修改畫面樣式後，設備將自動重啟!");
                }
                break;
                case 20: {
                    setResult(RESULT_OK);
                    finish();
                } break;
                case 0:
                {
                    layoutResolution.setVisibility(is_support_resolution_modify ? View.VISIBLE : View.GONE);
                } break;
                case 1: {
                    // Values other than 16 or 20 leave the spinner where it is and
                    // currentResolution null.
                    if (resolution.u32Resolution == 16) {
                        spinnerResolution.setSelection(1, true);
                        currentResolution = "2560x1440";
                    } else if (resolution.u32Resolution == 20) {
                        spinnerResolution.setSelection(0, true);
                        currentResolution = "2560x1920";
                    }
                }
                break;
                case 2:
                {
                    if (codingParam != null)
                    {
                        // Any frequency other than 50 or 60 leaves the spinner and fpsLimit
                        // unchanged, but the hints are still redrawn with the current limit.
                        if (codingParam.u32Frequency == 50)
                        {
                            spinnerFormat.setSelection(0);
                            fpsLimit = MAX_FPS_50HZ;
                        }
                        else if (codingParam.u32Frequency == 60)
                        {
                            spinnerFormat.setSelection(1);
                            fpsLimit = MAX_FPS_60HZ;
                        }
                        String hint = String.format("fps(1-%d)" , fpsLimit);
                        txtFps.setText(hint);
                        txtSub1Fps.setText(hint);
                    }
                }
                break;
                case 3:
                {
                    // The handler reads the shared field rather than the message, so it shows
                    // whatever main-stream values were last stored.
                    if (video_param_hd == null) break;
                    editBitRate.setText("" + video_param_hd.u32BitRate);
                    editFps.setText("" + video_param_hd.u32Frame);
                    editQuality.setText("" + video_param_hd.u32Quality);
                } break;
                case 4:
                {
                    if (video_param_sd == null)
                    {

                        break;
                    }
                    editSub1BitRate.setText("" + video_param_sd.u32BitRate);
                    editSub1Fps.setText("" + video_param_sd.u32Frame);
                    editSub1Quality.setText("" + video_param_sd.u32Quality);
                } break;
            }
        }
    };
}
