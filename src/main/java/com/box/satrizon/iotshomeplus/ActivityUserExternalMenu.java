/*
 * Shows a three-button menu for external devices, and each button starts a child screen for
 * result. The first opens the device list, the second the camera add menu, and the third a program
 * list given a new empty session. The third button is hidden after setup, although its listener is
 * still attached. The menu shares the resultPending and -77 handling of the list and add screens,
 * so a -77 result from any child closes this menu as well.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.hicam.ActivityUserHicameraAddMenu;
import com.box.satrizon.netservice.GuardedConnection;

public class ActivityUserExternalMenu extends Activity {
    private int lastOrientation = -1;
    /**
     * False after onCreate, set by the first onResume, and cleared by each child result. If
     * onResume finds it still set, the menu finishes with -77.
     */
    private boolean resultPending;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.imgBack_user_common_menu:
                    onBackPressed();
                    break;

                case R.id.btnMenu01_user_common_menu: {
                    Intent intent = new Intent(ActivityUserExternalMenu.this, ActivityUserExternalList.class);
                    ActivityUserExternalMenu.this.startActivityForResult(intent, 0);
                    break;
                }

                case R.id.btnMenu02_user_common_menu: {
                    Intent intent = new Intent(ActivityUserExternalMenu.this, ActivityUserHicameraAddMenu.class);
                    ActivityUserExternalMenu.this.startActivityForResult(intent, 0);
                    break;
                }

                case R.id.btnMenu03_user_common_menu: {
                    // A newly built SessionData is sent as NODE; the NODE extra this menu itself
                    // received is not passed on.
                    GuardedConnection.SessionData node = new GuardedConnection.SessionData();
                    Intent intent = new Intent(ActivityUserExternalMenu.this, ActivityUserIotProgramList.class);
                    intent.putExtra("NODE", node);
                    ActivityUserExternalMenu.this.startActivityForResult(intent, 0);
                    break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A code of -77 or lower is handed up to this menu's own caller before it finishes.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else
            resultPending = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(lastOrientation != newConfig.orientation)
            lastOrientation = newConfig.orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_menu);

        GuardedConnection.SessionData node = (GuardedConnection.SessionData)
                getIntent().getSerializableExtra("NODE");
        resultPending = false;

        TextView title = (TextView) findViewById(R.id.txtTitle_user_common_menu);
        Button btnMenu01 = (Button) findViewById(R.id.btnMenu01_user_common_menu);
        Button btnMenu02 = (Button) findViewById(R.id.btnMenu02_user_common_menu);
        Button btnMenu03 = (Button) findViewById(R.id.btnMenu03_user_common_menu);
        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_common_menu);

        title.setText(getString(R.string.act_user_external_menu_title));
        btnMenu01.setText(getString(R.string.act_user_external_menu_p2piot));
        btnMenu02.setText(getString(R.string.act_user_external_menu_hicamera));
        btnMenu03.setText(getString(R.string.act_user_external_menu_superlink));
        // The button is hidden, so it cannot be tapped even though it gets a listener below.
        btnMenu03.setVisibility(View.GONE);

        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);
        btnMenu01.setOnClickListener(clickListener);
        btnMenu02.setOnClickListener(clickListener);
        btnMenu03.setOnClickListener(clickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Still being set here means no child result arrived since the last resume.
        if (resultPending) {
            setResult(-77);
            finish();
        } else
            resultPending = true;
    }
}
