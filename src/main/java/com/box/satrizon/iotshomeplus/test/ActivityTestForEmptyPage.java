/*
 * Shows the overhead-door configuration layout and routes taps on its up, pause and down image
 * buttons to one shared click listener, which swaps the background of the video area for a door
 * animation drawable. Up only sets the drawable, while pause sets the same drawable and then
 * starts it when it is animatable. Down has no matching case in the switch, so tapping it changes
 * nothing.
 */
package com.box.satrizon.iotshomeplus.test;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.box.satrizon.iotshomeplus.R;

public class ActivityTestForEmptyPage extends Activity {
    LinearLayout videoLayout;
    //變數--------------------------------------------------------------------------------------------------------------
    private int orientation = -1;

    //Override Method---------------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The field only records the latest orientation; -1 means no configuration change has been
        // seen yet, and nothing else in this class reads it.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_overheaddoor2_config_us);
        videoLayout = (LinearLayout) findViewById(R.id.llayoutVideo_user_overheaddoor_config);
        ImageView imgUp = (ImageView) findViewById(R.id.imgUp_user_overheaddoor_config);
        ImageView imgPause = (ImageView) findViewById(R.id.imgPause_user_overheaddoor_config);
        ImageView imgDown = (ImageView) findViewById(R.id.imgDown_user_overheaddoor_config);
        imgUp.setOnClickListener(buttonClickListener);
        imgPause.setOnClickListener(buttonClickListener);
        imgDown.setOnClickListener(buttonClickListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int btnID = v.getId();
            switch (btnID) {
                // onCreate gives this listener only to the three door buttons, so this case runs
                // only if some other view with this id is given the listener.
                case R.id.imgBack_user_lcbox_setting:
                    onBackPressed();
                    break;
                case R.id.imgUp_user_overheaddoor_config:
                    videoLayout.setBackgroundResource(R.drawable.anim_rs_door_up);
                    break;
                case R.id.imgPause_user_overheaddoor_config:
                    videoLayout.setBackgroundResource(R.drawable.anim_rs_door_up);
                    // getBackground returns the drawable inflated from the resource just set; it
                    // is started only when it implements Animatable, such as a frame animation,
                    // and anything else is left as a still image.
                    Drawable rocketImage = videoLayout.getBackground();
                    if (rocketImage instanceof Animatable)
                    {
                        ((Animatable) rocketImage).start();
                    }
                    break;
            }
        }
    };
}
