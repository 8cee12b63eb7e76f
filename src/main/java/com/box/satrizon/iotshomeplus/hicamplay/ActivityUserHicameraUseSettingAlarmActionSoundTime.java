/*
 * Lets the user pick one of four durations (5, 10, 20 or 30 seconds) and hands the choice back to
 * the caller. The caller's current value arrives as the "mTime" extra and decides which of the
 * four check images is drawn as selected. Tapping a row redraws the checks, returns that row's
 * seconds under the same "mTime" key with RESULT_OK and finishes at once. A DialogHelper created
 * in onCreate is told to pause and release along with the activity. A resume guard closes the
 * screen with -77 when it reappears without returning from a child.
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

public class ActivityUserHicameraUseSettingAlarmActionSoundTime  extends Activity {

    /**
     * Created in onCreate, so it exists before onPause and onDestroy call into it.
     */
    private DialogHelper lifecycleHelper;

    /**
     * Set by each onResume and cleared by onActivityResult, which Android calls before onResume
     * when a child screen returns.
     */
    private boolean resumeGuard;  // 暫停防護
    private int lastOrientation = -1; // 螢幕方位

    /**
     * Seconds passed in by the caller, 5 when the extra is missing. It only chooses the initial
     * check image and is never returned.
     */
    private int selectedTime;

    ImageView sec05Check;
    ImageView sec10Check;
    ImageView sec20Check;
    ImageView sec30Check;

    /**
     * Every row click ends the screen at once, so the redrawn check images show only until finish
     * takes effect.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.imgBack_user_hicamera_use_setting_alarmaction_soundtime: {
                    onBackPressed();
                    break;
                }
                case R.id.llayoutSec05_user_hicamera_use_setting_alarmaction_soundtime: {
                    sec05Check.setImageResource(R.drawable.img_checkbox2_c);
                    sec10Check.setImageResource(R.drawable.img_checkbox1_u);
                    sec20Check.setImageResource(R.drawable.img_checkbox1_u);
                    sec30Check.setImageResource(R.drawable.img_checkbox1_u);

                    // The result reuses the "mTime" key the caller sent, so the caller reads the
                    // new value the same way it passed the old one.
                    intent = new Intent();
                    intent.putExtra("mTime", 5);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
                case R.id.llayoutSec10_user_hicamera_use_setting_alarmaction_soundtime: {
                    sec05Check.setImageResource(R.drawable.img_checkbox1_u);
                    sec10Check.setImageResource(R.drawable.img_checkbox2_c);
                    sec20Check.setImageResource(R.drawable.img_checkbox1_u);
                    sec30Check.setImageResource(R.drawable.img_checkbox1_u);

                    intent = new Intent();
                    intent.putExtra("mTime", 10);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
                case R.id.llayoutSec20_user_hicamera_use_setting_alarmaction_soundtime: {
                    sec05Check.setImageResource(R.drawable.img_checkbox1_u);
                    sec10Check.setImageResource(R.drawable.img_checkbox1_u);
                    sec20Check.setImageResource(R.drawable.img_checkbox2_c);
                    sec30Check.setImageResource(R.drawable.img_checkbox1_u);

                    intent = new Intent();
                    intent.putExtra("mTime", 20);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
                case R.id.llayoutSec30_user_hicamera_use_setting_alarmaction_soundtime: {
                    sec05Check.setImageResource(R.drawable.img_checkbox1_u);
                    sec10Check.setImageResource(R.drawable.img_checkbox1_u);
                    sec20Check.setImageResource(R.drawable.img_checkbox1_u);
                    sec30Check.setImageResource(R.drawable.img_checkbox2_c);

                    intent = new Intent();
                    intent.putExtra("mTime", 30);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
            }
        }
    };

    public ActivityUserHicameraUseSettingAlarmActionSoundTime() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cleared before the result check so that a normal return from a child does not trip the
        // guard in the next onResume.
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
        setContentView(R.layout.activity_user_hicamera_use_setting_alarmaction_soundtime);
        
        // A missing extra falls back to 5, which shows the 5-second row as selected.
        selectedTime = getIntent().getIntExtra("mTime", 5);

        lifecycleHelper = new DialogHelper(this);

        LinearLayout sec05LinearLayout = (LinearLayout) findViewById(R.id.llayoutSec05_user_hicamera_use_setting_alarmaction_soundtime);
        LinearLayout sec10LinearLayout = (LinearLayout) findViewById(R.id.llayoutSec10_user_hicamera_use_setting_alarmaction_soundtime);
        LinearLayout sec20LinearLayout = (LinearLayout) findViewById(R.id.llayoutSec20_user_hicamera_use_setting_alarmaction_soundtime);
        LinearLayout sec30LinearLayout = (LinearLayout) findViewById(R.id.llayoutSec30_user_hicamera_use_setting_alarmaction_soundtime);
        sec05Check = (ImageView) findViewById(R.id.imgSec05Check_user_hicamera_use_setting_alarmaction_soundtime);
        sec10Check = (ImageView) findViewById(R.id.imgSec10Check_user_hicamera_use_setting_alarmaction_soundtime);
        sec20Check = (ImageView) findViewById(R.id.imgSec20Check_user_hicamera_use_setting_alarmaction_soundtime);
        sec30Check = (ImageView) findViewById(R.id.imgSec30Check_user_hicamera_use_setting_alarmaction_soundtime);
        
        ImageView backImageView = (ImageView)findViewById(R.id.imgBack_user_hicamera_use_setting_alarmaction_soundtime);

        resumeGuard = false;
        
        switch (selectedTime) {
            // 05 is an octal literal equal to 5. A value other than 5, 10, 20 or 30 matches no
            // case, leaving every check image as the layout defines it.
            case 05: {
                sec05Check.setImageResource(R.drawable.img_checkbox2_c);
                sec10Check.setImageResource(R.drawable.img_checkbox1_u);
                sec20Check.setImageResource(R.drawable.img_checkbox1_u);
                sec30Check.setImageResource(R.drawable.img_checkbox1_u);
                break;
            }
            case 10: {
                sec05Check.setImageResource(R.drawable.img_checkbox1_u);
                sec10Check.setImageResource(R.drawable.img_checkbox2_c);
                sec20Check.setImageResource(R.drawable.img_checkbox1_u);
                sec30Check.setImageResource(R.drawable.img_checkbox1_u);
                break;
            }
            case 20: {
                sec05Check.setImageResource(R.drawable.img_checkbox1_u);
                sec10Check.setImageResource(R.drawable.img_checkbox1_u);
                sec20Check.setImageResource(R.drawable.img_checkbox2_c);
                sec30Check.setImageResource(R.drawable.img_checkbox1_u);
                break;
            }
            case 30: {
                sec05Check.setImageResource(R.drawable.img_checkbox1_u);
                sec10Check.setImageResource(R.drawable.img_checkbox1_u);
                sec20Check.setImageResource(R.drawable.img_checkbox1_u);
                sec30Check.setImageResource(R.drawable.img_checkbox2_c);
                break;
            }
        }
        
        // Listeners are attached after the initial checks are drawn. All four rows and the back
        // image share one listener, which tells them apart by view id.
        sec05LinearLayout.setClickable(true);
        sec05LinearLayout.setOnClickListener(clickListener);
        sec10LinearLayout.setClickable(true);
        sec10LinearLayout.setOnClickListener(clickListener);
        sec20LinearLayout.setClickable(true);
        sec20LinearLayout.setOnClickListener(clickListener);
        sec30LinearLayout.setClickable(true);
        sec30LinearLayout.setOnClickListener(clickListener);
        backImageView.setClickable(true);
        backImageView.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper made in onCreate once the activity is gone.
        lifecycleHelper.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The helper's pause is the only work this screen does when it leaves the foreground.
        lifecycleHelper.pause();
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
        // Arms the guard for the next resume; a returning child clears it first through
        // onActivityResult.
        resumeGuard = true;
    }
}
