/*
 * Entry menu for adding a camera: it opens either the LAN search flow or the Wi-Fi sound flow with
 * request code 42. It closes itself with -77 when a child returns -77, or when it resumes a second
 * time without a child result in between, so the whole add flow unwinds together.
 */
package com.box.satrizon.iotshomeplus.hicam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.box.satrizon.iotshomeplus.R;

public class ActivityUserHicameraAddMenu extends Activity {
    private boolean resumedBefore;
    private int lastOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.imgBack_user_hicamera_add_menu:
                    ActivityUserHicameraAddMenu.this.onBackPressed();
                    return;
                case R.id.btnLanSearch_user_hicamera_add_menu:
                    Intent intent = new Intent(ActivityUserHicameraAddMenu.this, ActivityUserHicameraAddLanSearch.class);
                    ActivityUserHicameraAddMenu.this.startActivityForResult(intent, 42);
                    return;
                case R.id.btnWifiSound_user_hicamera_add_menu:
                    Intent intent2 = new Intent(ActivityUserHicameraAddMenu.this, ActivityUserHicameraAddWifiSound.class);
                    ActivityUserHicameraAddMenu.this.startActivityForResult(intent2, 42);
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the child's -77 on so the screen that opened this menu closes too.
        if(resultCode==-77) {
            this.setResult(-77);
            this.finish();
        }else {
            // onActivityResult runs before onResume, so resetting the flag lets the menu stay open
            // after a normal return from a child.
            resumedBefore = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if(this.lastOrientation!=configuration.orientation) {
            this.lastOrientation = configuration.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hicamera_add_menu);
        resumedBefore = false;
        Button btnLan = (Button)findViewById(R.id.btnLanSearch_user_hicamera_add_menu);
        Button btnWifi = (Button)findViewById(R.id.btnWifiSound_user_hicamera_add_menu);
        ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_hicamera_add_menu);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        btnLan.setOnClickListener(clickListener);
        btnWifi.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: onCreate then onResume sets the flag. Leaving the app and coming back calls
        // onResume again with the flag still set, so the menu finishes with -77. Returning from a
        // child clears the flag first.
        if(resumedBefore) {
            setResult(-77);
            finish();
        }else {
            resumedBefore = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
