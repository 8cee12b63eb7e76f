/*
 * Acts as a settings menu for one node. It reads the NODE, BOX_OK and SERVER_OK extras once in
 * onCreate, and one shared click listener uses them to either show a toast or open a sub-screen.
 * Box setup, right transfer and the QR scan depend on the box status, and account sharing depends
 * on the server flag. The app settings button always opens. A QR scan result carrying two IDs
 * leads on to the transfer-from-QR screen. The same resumedOnce flag and the -77 result cascade as
 * in the other midway screens close this menu when a child asks for it or on a stray second
 * resume.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.box.satrizon.netservice.GuardedConnection;

public class ActivityUserMidwayMenu extends Activity {
	
	GuardedConnection.SessionData node;
	/**
	 * From the BOX_OK extra, default 0; the values 0, 1 and 2 each block the box-setting and
	 * transfer buttons with a different toast, and any other value unlocks them.
	 */
	private int boxStatus;
	/**
	 * From the SERVER_OK extra, default false; it only gates the account-sharing button.
	 */
	private boolean serverOk;
	
	private boolean resumedOnce;
	
	private int orientation = -1;
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			boolean lock = false;
			Toast toast = null;
			String info = "";
			
			switch(v.getId()) {
			case R.id.imgBack_user_midway_menu:
				onBackPressed();
				break;
			case R.id.btnBoxSetting_user_midway_menu:
				// Example: boxStatus 3 matches no branch, so lock stays false and the setup screen
				// opens with the node and KIND 1.
				if(boxStatus == 0) {
					lock = true;
					info = (String) getString(R.string.dialog_content_skLimit);
				}
				else if(boxStatus == 1) {
					lock = true;
					info = "請待目標裝置連線後再行設定";
				}
				else if(boxStatus == 2) {
					lock = true;
					info = (String) getString(R.string.dialog_content_rightLimit);
				}
				
				if(lock == true) {
					toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT);
					toast.show();
				}
				else {
					intent = new Intent(ActivityUserMidwayMenu.this, ActivityUserMidwaySetup.class);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", 1);
					startActivityForResult(intent, 0);
				}
				break;
			case R.id.btnTranRight_user_midway_menu:
				if(boxStatus == 0) {
					lock = true;
					info = (String) getString(R.string.dialog_content_skLimit);
				}
				else if(boxStatus == 1) {
					lock = true;
					info = "請待目標裝置連線後再行設定";
				}
				else if(boxStatus == 2) {
					lock = true;
					info = (String) getString(R.string.dialog_content_rightLimit);
				}
				
				if(lock == true) {
					toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT);
					toast.show();
				}
				else {
					intent = new Intent(ActivityUserMidwayMenu.this, ActivityUserMidwayTranRight.class);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", 1);
					startActivityForResult(intent, 0);
				}
				break;
			case R.id.btnTranRightQuickQR_user_midway_menu:
				// Status 2 has no branch here, so the QR scan opens for it; only 0 and 1 block
				// this button.
				if(boxStatus == 0) {
					lock = true;
					info = (String) getString(R.string.dialog_content_skLimit);
				}
				else if(boxStatus == 1) {
					lock = true;
					info = "請待目標裝置連線後再行設定";
				}
				
				if(lock == true) {
					toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT);
					toast.show();
				}
				else {
					intent = new Intent(ActivityUserMidwayMenu.this, ActivityQRScan.class);
					// Request code 48 sends the scan result to the QR handling in
					// onActivityResult.
					intent.putExtra("USE_TYPE", 2);
					startActivityForResult(intent, 48);
				}
				break;
			case R.id.btnRightSetting_user_midway_menu:
				if(serverOk == false) {
					lock = true;
					info = "請連上伺服器後再行設定";
					
					toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT);
					toast.show();
				}
				else {
					intent = new Intent(ActivityUserMidwayMenu.this, ActivityUserShareAccountList.class);
					intent.putExtra("NODE", node);
					startActivityForResult(intent, 0);
				}
				break;
			// Available whatever the box and server state.
			case R.id.btnAPPSetting_user_midway_menu:
				intent = new Intent(ActivityUserMidwayMenu.this, ActivityUserMidwayApp.class);
				intent.putExtra("NODE", node);
				startActivityForResult(intent, 0);
				break;
			}
		}
	};
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String id1 = "", id2 = "";
		
		// Results at or below -77 are passed up unchanged, so a child ending with -77 or -78
		// closes this menu and reaches its caller with the same code.
		if(resultCode <= -77)
		{
			setResult(resultCode);
			finish();
		}
		else
		{
			// Cleared so the onResume that follows this callback does not count the return as a
			// second resume.
			resumedOnce = false;
			
			if(requestCode == 48) {
				if(resultCode == RESULT_OK && data != null) {
					id1 = data.getExtras().getString("ID1", "");
					id2 = data.getExtras().getString("ID2", "");
					
					// Both IDs must be non-empty; a partial result opens nothing, and so does a
					// cancelled scan, because its result code is not RESULT_OK.
					if (!id1.equals("") && !id2.equals("")) {
						Intent intent = new Intent(this, ActivityUserMidwayTranRightFromQR.class);
						intent.putExtra("NODE", node);
						intent.putExtra("KIND", 1);
						intent.putExtra("ID1", id1);
						intent.putExtra("ID2", id2);
						startActivityForResult(intent, 0);
					}
				}
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		
		if(this.orientation != orientation) {
			this.orientation = orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_midway_menu);
		
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		// Missing extras fall back to 0 and false, which keep every gated button locked.
		boxStatus = getIntent().getIntExtra("BOX_OK", 0);
		serverOk = getIntent().getBooleanExtra("SERVER_OK", false);
		
		resumedOnce = false;
		
		Button btnBoxSet = (Button) findViewById(R.id.btnBoxSetting_user_midway_menu);
		Button btnRightSet = (Button) findViewById(R.id.btnRightSetting_user_midway_menu);
		Button btnRightTran = (Button) findViewById(R.id.btnTranRight_user_midway_menu);
		Button btnApp = (Button) findViewById(R.id.btnAPPSetting_user_midway_menu);
		Button btnRightTranQuickQR = (Button) findViewById(R.id.btnTranRightQuickQR_user_midway_menu);
		
		ImageView backImage = (ImageView) findViewById(R.id.imgBack_user_midway_menu);
		
		backImage.setClickable(true);
		backImage.setOnClickListener(clickListener);
		btnBoxSet.setOnClickListener(clickListener);
		btnRightSet.setOnClickListener(clickListener);
		btnRightTran.setOnClickListener(clickListener);
		btnApp.setOnClickListener(clickListener);
		btnRightTranQuickQR.setOnClickListener(clickListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// A resume that does not follow a child's result, such as coming back from another app,
		// finishes the menu with -77 so its caller can cascade the close.
		if(resumedOnce)
		{
			setResult(-77);
			finish();
			return;
		}
		else
		{
			resumedOnce = true;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
}
