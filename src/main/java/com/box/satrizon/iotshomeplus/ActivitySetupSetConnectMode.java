/*
 * Lets the user pick one of two connection-mode paths during device setup, then hands the same
 * node, kind and settings pack to the chosen next screen. The three inputs arrive as intent extras
 * in onCreate and are forwarded unchanged, except that one path edits the settings pack first. A
 * NetClient connection is opened in onResume and dropped in onPause, and its completion callback
 * can end the setup. A result code at or below -77 from a later screen is passed up and closes
 * this one, so a quit anywhere unwinds the chain of screens that make this check.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.box.satrizon.iotshomeplus.utility.ConnectionState;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.NetClient;
import app.util.AppLogger;

public class ActivitySetupSetConnectMode extends Activity
{
	/**
	 * Session data from the "NODE" extra, used both for NetClient.connect and as the "NODE" extra
	 * of every screen started here.
	 */
	GuardedConnection.SessionData node;
    private int kind;
	/**
	 * Settings pack from the "SETTINGPACK" extra. Edits made in the click handler reach the next
	 * screen because the pack is put into the intent after those edits.
	 */
	ConnectionState settingPack;
	
    /**
     * Records the last orientation seen. It starts at -1, which matches no orientation value, so
     * the first change is always recorded.
     */
    private int lastOrientation = -1;
    private DialogHelper alertDialog;

	// Request code of next screen
	private final static int SET_AP = 0;

    /**
     * Only onConnectComplete reacts; connect failures and large-data errors are ignored here.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		
		@Override
		public void onConnectFail(int timeElapsed, GuardedConnection.SessionData node, int stage) {
			
		}
		
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int error) {
			// Any service state other than 1 shows a dialog with the negative listener cleared.
			// Its OK ends setup with -78 through errorListener.
			if( NetClient.getInstance().getServiceState() != 1 ) {
            	alertDialog.setPositiveListener(errorListener);
            	alertDialog.setNegativeListener(null);
            	alertDialog.showDialog(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
			}
		}

		@Override
		public void onLargeDataFail(String string, int error) {
			
		}
    };
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            Intent intent;
            switch (id) {
            	// Sends the pack untouched to the AP screen under request code SET_AP.
            	case R.id.llayoutArea2_setup_set_connectmode:
                {
                    intent = new Intent(ActivitySetupSetConnectMode.this,ActivitySetupSetAP.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("SETTINGPACK", settingPack);
                    startActivityForResult(intent, SET_AP);
                    break;
                }
            	case R.id.llayoutArea3_setup_set_connectmode:
                {
                	// Without deviceInfo the pack is prepared for the SSID screen. If present,
                	// primaryScene gets enabled and dhcp set to 1 and staticIp and manualDns set
                	// to 0, and primaryDevice gets enabled set to 0. With deviceInfo present, the
                	// LAN screen gets the pack as received.
                	if( settingPack.deviceInfo == null )
                	{
	                	if( settingPack.primaryScene != null )
	                	{
	                		settingPack.primaryScene.enabled = 1;
	                		settingPack.primaryScene.dhcp = 1;
	                		settingPack.primaryScene.staticIp = 0;
	                		settingPack.primaryScene.manualDns = 0;
	                	}
	                	if( settingPack.primaryDevice != null )
	                	{
	                		settingPack.primaryDevice.enabled = 0;
	                	}

                		intent = new Intent(ActivitySetupSetConnectMode.this,ActivitySetupSetSSID.class);
                	}
                	else
                	{
                		intent = new Intent(ActivitySetupSetConnectMode.this,ActivitySetupSetLAN.class);
                	}
                	
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("SETTINGPACK", settingPack);
                    // Request code 0 equals SET_AP, and onActivityResult ignores the request code,
                    // so only the result code matters.
                    startActivityForResult(intent, 0);

                    break;
                }
            	case R.id.imgBack_setup_set_connectmode:
                {
                    onBackPressed();
                    break;
                }
            }
        }

    };
    
    /**
     * -78 is within the -77 cutoff, so each earlier screen that checks it finishes in turn.
     */
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            setResult(-78);
            finish();
        }

    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
        }
    };

    DialogInterface.OnClickListener errorListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            setResult(-78);
            finish();
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cutoff for passing a quit upward. A child returning -78 makes this screen return -78 and
        // finish, while RESULT_OK (-1) or RESULT_CANCELED (0) leaves it open.
        if( resultCode <= -77 )
        {
        	setResult(resultCode);
        	finish();
        }
    }
    
    /**
     * Back asks for confirmation instead of leaving. Confirming runs exitListener; the other
     * button runs the empty cancelListener and the screen stays.
     */
    @Override
	public void onBackPressed() {
    	alertDialog.setPositiveListener(exitListener);
    	alertDialog.setNegativeListener(cancelListener);
    	alertDialog.showAlertButtons(false, getString(R.string.dialog_title_sure), getString(R.string.dialog_content_quitSetup), "取消", "", "確定");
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
        setContentView(R.layout.activity_setup_set_connectmode);
        AppLogger.logInfo("ActivitySetupSetConnectMode", "onCreate");
        
        RelativeLayout llayout_Area2 = (RelativeLayout) findViewById(R.id.llayoutArea2_setup_set_connectmode);
        RelativeLayout llayout_Area3 = (RelativeLayout) findViewById(R.id.llayoutArea3_setup_set_connectmode);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_setup_set_connectmode);
		
        alertDialog = new DialogHelper(this);
        Intent intent = this.getIntent();
        // The caller must supply all three extras, because settingPack is dereferenced without a
        // check when the second area is tapped.
        node = (GuardedConnection.SessionData)intent.getSerializableExtra("NODE");
        kind = intent.getIntExtra("KIND", 0);
        settingPack = (ConnectionState)intent.getSerializableExtra("SETTINGPACK");

        llayout_Area2.setClickable(true);
        llayout_Area2.setOnClickListener(clickListener);
        llayout_Area3.setClickable(true);
        llayout_Area3.setOnClickListener(clickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onPause() {

        super.onPause();
    	// Paired with the connect in onResume, so the connection is held only while this screen is
    	// in the foreground and is reopened each time it returns.
    	NetClient.getInstance().disconnect();
    }

    @Override
    protected void onResume() {

        super.onResume();
    	NetClient.getInstance().connect(getApplicationContext(), node, kind, null, connectListener);
    }
}
