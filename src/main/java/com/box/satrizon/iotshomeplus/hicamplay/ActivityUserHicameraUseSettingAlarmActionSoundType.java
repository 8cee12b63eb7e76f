/*
 * Lets the user choose an alarm sound type and returns the choice to the calling activity.
 * onCreate reads the current type from the "mVoiceType" extra, marks the matching checkbox image
 * and attaches one shared click listener to the sound rows and the back button. Tapping a row
 * stores 0, 1 or 2, returns it under the same extra with RESULT_OK and finishes. The resumedBefore
 * flag and result codes at or below -77 pass a close-down signal back along the chain of open
 * activities.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;

public class ActivityUserHicameraUseSettingAlarmActionSoundType extends Activity {

    DialogHelper lifecycleHelper;

    /**
     * Set true by the first onResume and cleared by onActivityResult, so a later onResume that
     * sees it still true means the screen came back into view without a child result.
     */
    private boolean resumedBefore;

    ImageView imgAlarmCheck;
    ImageView imgDogCheck;
    ImageView imgUserCheck;

    /**
     * Selected sound: 0 for the alarm row, 1 for the dog row, 2 for the user row; the same value
     * is sent back to the caller.
     */
    private int voiceType;

    public ActivityUserHicameraUseSettingAlarmActionSoundType() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing the flag here keeps the onResume that follows a child's result from closing
        // this screen.
        this.resumedBefore = false;
        // Codes of -77 or lower are forwarded to this activity's caller before finishing. For
        // example, a child that returns -77 from its own onResume makes each screen in the chain
        // finish in turn.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Holds -1 until the first configuration change records a real orientation value.
     */
    private int orientation = -1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.orientation != newConfig.orientation)
            this.orientation = newConfig.orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_use_setting_alarmaction_soundtype);
        // With no extra the default 0 applies, so the alarm row starts selected.
        voiceType = this.getIntent().getIntExtra("mVoiceType", 0);
        this.lifecycleHelper = new DialogHelper(this);
        this.imgAlarmCheck = (ImageView) findViewById(R.id.imgSoundAlarmCheck_user_hicamera_use_setting_alarmaction_soundtype);
        this.imgDogCheck = (ImageView) findViewById(R.id.imgSoundDogCheck_user_hicamera_use_setting_alarmaction_soundtype);
        this.imgUserCheck = (ImageView) findViewById(R.id.imgSoundUserCheck_user_hicamera_use_setting_alarmaction_soundtype);
        LinearLayout layoutAlarm = (LinearLayout) findViewById(R.id.llayoutSoundAlarm_user_hicamera_use_setting_alarmaction_soundtype);
        LinearLayout layoutDog = (LinearLayout) findViewById(R.id.llayoutSoundDog_user_hicamera_use_setting_alarmaction_soundtype);
        LinearLayout layoutAphone = (LinearLayout) findViewById(R.id.llayoutSoundUser_user_hicamera_use_setting_alarmaction_soundtype);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_setting_alarmaction_soundtype);
        // The user row is hidden, so only the alarm and dog rows can be tapped, even though a
        // listener is still attached to it below.
        layoutAphone.setVisibility(View.GONE);
        this.resumedBefore = false;

        // Any type other than the dog sound shows the alarm sound as selected
        if (voiceType != 1) {
            this.imgAlarmCheck.setImageResource(R.drawable.img_checkbox2_c);
            this.imgDogCheck.setImageResource(R.drawable.img_checkbox1_u);
        } else {
            this.imgAlarmCheck.setImageResource(R.drawable.img_checkbox1_u);
            this.imgDogCheck.setImageResource(R.drawable.img_checkbox2_c);
        }

        this.imgUserCheck.setImageResource(R.drawable.img_checkbox1_u);

        layoutAlarm.setClickable(true);
        layoutAlarm.setOnClickListener(this.clickListener);
        layoutDog.setClickable(true);
        layoutDog.setOnClickListener(this.clickListener);
        layoutAphone.setClickable(true);
        layoutAphone.setOnClickListener(this.clickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(this.clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any alert the helper is showing so it does not outlive the activity.
        this.lifecycleHelper.dismissAlert();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any progress dialog is dismissed whenever the screen leaves the foreground.
        this.lifecycleHelper.dismissProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen without a result from a child activity closes it with code -77
        if (this.resumedBefore) {
            setResult(-77);
            finish();
            return;
        }
        this.resumedBefore = true;
    }

    /**
     * Shared by all rows and the back button. Each row case redraws all three checkboxes, so
     * exactly one shows as checked.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;

            switch (v.getId()) {
                case R.id.imgBack_user_hicamera_use_setting_alarmaction_soundtype: {
                    // Leaves without calling setResult here, so the caller gets Activity's default
                    // RESULT_CANCELED with no data unless a result was set earlier.
                    onBackPressed();
                }
                return;
                case R.id.llayoutSoundAlarm_user_hicamera_use_setting_alarmaction_soundtype: {
                    imgAlarmCheck.setImageResource(R.drawable.img_checkbox2_c);
                    imgDogCheck.setImageResource(R.drawable.img_checkbox1_u);
                    imgUserCheck.setImageResource(R.drawable.img_checkbox1_u);
                    voiceType = 0;
                    intent = new Intent();
                }
                break;
                case R.id.llayoutSoundDog_user_hicamera_use_setting_alarmaction_soundtype: {
                    imgAlarmCheck.setImageResource(R.drawable.img_checkbox1_u);
                    imgDogCheck.setImageResource(R.drawable.img_checkbox2_c);
                    imgUserCheck.setImageResource(R.drawable.img_checkbox1_u);
                    voiceType = 1;
                    intent = new Intent();
                }
                break;
                case R.id.llayoutSoundUser_user_hicamera_use_setting_alarmaction_soundtype: {
                    imgAlarmCheck.setImageResource(R.drawable.img_checkbox1_u);
                    imgDogCheck.setImageResource(R.drawable.img_checkbox1_u);
                    imgUserCheck.setImageResource(R.drawable.img_checkbox2_c);
                    voiceType = 2;
                    intent = new Intent();
                }
                break;
                default:
                    // Unknown view ids return early, so intent is always assigned by the time the
                    // code below runs.
                    return;
            }
            // For example, tapping the dog row returns mVoiceType = 1 with RESULT_OK.
            intent.putExtra("mVoiceType", voiceType);
            setResult(RESULT_OK, intent);
            finish();
        }
    };
}
