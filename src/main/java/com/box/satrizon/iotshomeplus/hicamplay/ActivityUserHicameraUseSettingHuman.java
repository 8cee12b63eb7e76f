/*
 * Lets the user view and change the camera's human-detection options. On each fresh resume it
 * registers the IO-session callback and sends request 16795. The callback parses the reply into a
 * HumanDetectSettings object, and the handler then copies it into the toggles and the link-mode
 * spinner on the UI thread. Tapping Setup writes the widget states back into that same object,
 * sends it as message 16796 and finishes with RESULT_OK. The resultPending flag and
 * onActivityResult close this screen when it is resumed without a child result, or when a child
 * returns a code of -77 or below.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

import camera.settings.detect.HumanDetectSettings;

// 人形偵測 Human setting
public class ActivityUserHicameraUseSettingHuman extends Activity {

    /**
     * Master on/off switch; its checked state decides whether humanRectLayout is shown, both when
     * it is clicked and when settings load.
     */
    ToggleButton humanToggle;
    LinearLayout humanRectLayout;
    ToggleButton humanRectToggle;
    /**
     * On save, position 0 becomes linkMode 0 and any other position becomes 1; on load it is set
     * back from linkMode.
     */
    Spinner linkSpinner;

    private HiCamera camera;

    /**
     * Follows the loaded linkMode: 1 when linkMode is 1, otherwise 0.
     */
    private int selectedIndex = 0;
    private int orientation = -1;
    private boolean resultPending;      // Set once resumed; cleared when a started activity returns a result

    /**
     * Null until the 16795 reply arrives; Setup only sends when it is non-null.
     */
    private HumanDetectSettings settings;
    /**
     * Filled from the 20737 reply: true when area 1 reports a non-zero enable flag; replies for
     * other areas leave it unchanged.
     */
    private boolean areaEnabled;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultPending = false;
        // Codes of -77 and below are passed up unchanged, so a whole chain of screens closes; a
        // child returning -77 makes this one finish with -77 too. Higher codes keep the screen
        // open, and the cleared flag lets onResume reload the settings.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the new orientation; nothing else here reads it.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_human);

        camera = HiCamManager.getInstance().camera;
        // Registered again in every onResume, because onPause unregisters it.
        camera.registerIOSessionListener(sessionCallback);

        humanToggle = findViewById(R.id.tbtnHuman_user_hicamera_use_setting_human);
        humanRectLayout = findViewById(R.id.llayoutHumanRect_user_hicamera_use_setting_human);
        humanRectToggle = findViewById(R.id.tbtnHumanRect_user_hicamera_use_setting_human);
        linkSpinner = findViewById(R.id.spinRLink_user_hicamera_use_setting_human);
        ImageView ivBackControl = findViewById(R.id.imgBack_user_hicamera_use_setting_human);
        ImageView ivSetupControl = findViewById(R.id.imgSetup_user_hicamera_use_setting_human);

        // Index order matters: position 0 is saved as linkMode 0 and position 1 as linkMode 1.
        String[] linkModeNames = {"分別觸發", "連動觸發"};
        ArrayAdapter<String> linkAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, linkModeNames);
        linkAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        linkSpinner.setAdapter(linkAdapter);

        resultPending = false;

        // Attach handlers
        ivBackControl.setClickable(true);
        ivBackControl.setOnClickListener(clickListener);
        ivSetupControl.setClickable(true);
        ivSetupControl.setOnClickListener(clickListener);
        // Only the master toggle gets a listener; the rect toggle and the spinner are read only
        // when Setup is tapped.
        humanToggle.setOnClickListener(clickListener);

    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.imgSetup_user_hicamera_use_setting_human:

                    // Tapping Setup before the 16795 reply arrives falls through to the back case,
                    // so nothing is sent.
                    if (settings != null) {
                        settings.enabled = humanToggle.isChecked() ? 1 : 0;
                        settings.rectEnabled = humanRectToggle.isChecked() ? 1 : 0;
                        if (linkSpinner.getSelectedItemPosition() == 0)
                            settings.linkMode = 0;
                        else
                            settings.linkMode = 1;

                        String summary = "set parmsindex=" + selectedIndex + String.valueOf(settings.enabled) +
                                String.valueOf(settings.rectEnabled) + String.valueOf(settings.linkMode);
                        // Sends the object parsed from the 16795 reply, with its three edited
                        // fields overwritten from the widgets.
                        camera.sendIOCtrl(16796, settings.toBytes());
                        setResult(Activity.RESULT_OK);
                        finish();
                        break;
                    }
                    // No settings loaded yet: behave like back

                case R.id.imgBack_user_hicamera_use_setting_human:
                    onBackPressed();
                    break;
                case R.id.tbtnHuman_user_hicamera_use_setting_human:
                    if (humanToggle.isChecked()) {
                        // Show human rect layout
                        humanRectLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        humanRectLayout.setVisibility(View.GONE);
                    }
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
                case 16795:
                    VelreViaDefines.HI_P2P_S_MD_PARAM param = new VelreViaDefines.HI_P2P_S_MD_PARAM(0,
                            new VelreViaDefines.HI_P2P_S_MD_AREA(1, 0, 0, 0, 0, 0, 0));
                    // Before it keeps the human-detection data, it queries message 20737 with a
                    // parameter naming area 1 and all other fields zero; the case below handles
                    // that reply.
                    ActivityUserHicameraUseSettingHuman.this.camera.sendIOCtrl(20737, param.parseContent());
                    settings = new HumanDetectSettings(data);
                    // Message 1 makes the handler copy settings into the widgets.
                    handler.sendEmptyMessage(1);
                    break;
                case 20737:
                    VelreViaDefines.HI_P2P_S_MD_PARAM param2 = new VelreViaDefines.HI_P2P_S_MD_PARAM(data);
                    VelreViaDefines.HI_P2P_S_MD_AREA area = param2.struArea;
                    // Only area 1 is checked, which matches the area named in the query above.
                    if (area.u32Area == 1) {
                        if (area.u32Enable == 0)
                            areaEnabled = false;
                        else
                            areaEnabled = true;
                    }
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
                    if (settings != null) {
                        // Any value other than 1 counts as off, and the rect options are hidden
                        // with it.
                        if (settings.enabled == 1) {
                            humanToggle.setChecked(true);
                            humanRectLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            humanToggle.setChecked(false);
                            humanRectLayout.setVisibility(View.GONE);
                        }
                        if (settings.rectEnabled == 1)
                            humanRectToggle.setChecked(true);
                        else
                            humanRectToggle.setChecked(false);
                        if (settings.linkMode == 1)  {
                            linkSpinner.setSelection(1);
                            selectedIndex = 1;
                        } else {
                            linkSpinner.setSelection(0);
                            selectedIndex = 0;
                        }
                    }
                    break;
            }
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.unregisterIOSessionListener(sessionCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A flag still set here means the screen was paused and resumed with no started activity
        // returning a result, so it closes with -77. A result from a child clears the flag first
        // in onActivityResult.
        if (resultPending) {
            setResult(-77);
            finish();
        } else {
            resultPending = true;
            camera.registerIOSessionListener(sessionCallback);
            // Every fresh resume asks for the settings again, so the widgets are refreshed after
            // returning from a child.
            camera.sendIOCtrl(16795, null);
        }
    }

}
