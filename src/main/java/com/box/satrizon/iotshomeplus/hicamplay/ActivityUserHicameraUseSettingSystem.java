package com.box.satrizon.iotshomeplus.hicamplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.R;

/**
 * The camera's system settings menu; its entry leads to the timed reboot setting. Like the other
 * setting screens it passes codes at or below -77 up and closes.
 */
public class ActivityUserHicameraUseSettingSystem extends Activity {

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_common_menu:
                    onBackPressed();
                    break;
                case R.id.btnMenu01_user_common_menu:
                    startActivityForResult(new Intent(ActivityUserHicameraUseSettingSystem.this,
                            ActivityUserHicameraUseSettingTimerReboot.class), 10);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_menu);

        TextView title = (TextView) findViewById(R.id.txtTitle_user_common_menu);
        ImageView back = (ImageView) findViewById(R.id.imgBack_user_common_menu);
        Button timerReboot = (Button) findViewById(R.id.btnMenu01_user_common_menu);
        int[] unused = {R.id.btnMenu02_user_common_menu, R.id.btnMenu03_user_common_menu,
                R.id.btnMenu04_user_common_menu, R.id.btnMenu05_user_common_menu, R.id.btnMenu06_user_common_menu};
        for (int id : unused) {
            findViewById(id).setVisibility(View.GONE);
        }

        title.setText(getString(R.string.act_user_hicamera_use_setting_system_title));
        timerReboot.setText(getString(R.string.act_user_hicamera_use_setting_system_timerreboot));
        back.setClickable(true);
        back.setOnClickListener(clickListener);
        timerReboot.setOnClickListener(clickListener);
    }
}
