/*
 * Shows app-level options: a toggle for the IS_CHECK_SERVICE preference and entries into two debug
 * screens. The toggle is loaded from the SettingsStore prefs in onCreate. On every pause it is
 * written back to those prefs and to the checkService field of the application singleton. A
 * resumedOnce flag makes a second resume that does not follow a child result finish with -77. Any
 * child result of -77 or below is passed up and closes this screen too.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.CSTBApplication;

import app.device.SettingsStore;

public class ActivityUserMidwayApp extends Activity {
	private SettingsStore settings;
	
	/**
	 * Set on the first resume; onActivityResult clears it because it runs before the resume that
	 * follows a child's return, so only other resumes finish this screen.
	 */
	private boolean resumedOnce;
	
	ToggleButton restartToggle;
	
	private int orientation = -1;
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			
			switch(v.getId()) {
			case R.id.imgBack_user_midway_app:
				onBackPressed();
				break;
			
			case R.id.llayoutDebugTest_user_midway_app:
				intent = new Intent(ActivityUserMidwayApp.this, ActivityUserDebugTest.class);
				startActivityForResult(intent, 40);
				break;
				
			case R.id.llayoutDebugClear_user_midway_app:
				intent = new Intent(ActivityUserMidwayApp.this, ActivityUserDebugClear.class);
				startActivityForResult(intent, 40);
				break;
			}
		}
	};
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results at or below -77 cascade: a child that finishes with -78 makes this screen finish
		// with -78 too, so its own caller sees the same code.
		if(resultCode <= -77)
		{
			setResult(resultCode);
			finish();
		}
		else
		{
			resumedOnce = false;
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
		setContentView(R.layout.activity_user_midway_app);
		
		GuardedConnection.SessionData node;
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		
		resumedOnce = false;
		
		settings = new SettingsStore(getApplicationContext());
		
		restartToggle = (ToggleButton) findViewById(R.id.tbtnRestartService_user_midway_app);
		LinearLayout debugTestLayout = (LinearLayout) findViewById(R.id.llayoutDebugTest_user_midway_app);
		LinearLayout debugClearLayout = (LinearLayout) findViewById(R.id.llayoutDebugClear_user_midway_app);
		
		ImageView backImage = (ImageView) findViewById(R.id.imgBack_user_midway_app);
		
		// Shows checked when the key has never been written.
		boolean check = settings.prefs.getBoolean("IS_CHECK_SERVICE", true);
		restartToggle.setChecked(check);
		
		backImage.setClickable(true);
		backImage.setOnClickListener(clickListener);
		debugTestLayout.setClickable(true);
		debugTestLayout.setOnClickListener(clickListener);
		debugClearLayout.setClickable(true);
		debugClearLayout.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(settings != null)
		{
			// Closed here, after onPause, which runs before onDestroy and still writes through
			// settings.prefs.
			settings.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		CSTBApplication appIOTNoGroup;
		boolean check;
		
		// Saved on every pause, including when a debug screen opens, so the stored flag matches
		// the toggle whenever this screen leaves the foreground.
		if(!restartToggle.isChecked()) {
			appIOTNoGroup = ApplicationIOTNoGroup.getInstance();
			check = false;
		}
		else {
			appIOTNoGroup = ApplicationIOTNoGroup.getInstance();
			check = true;
		}
		
		appIOTNoGroup.checkService = check;
		SharedPreferences.Editor editor = settings.prefs.edit();
		editor.putBoolean("IS_CHECK_SERVICE", check);
		editor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if(resumedOnce)
		{
			// A resume not preceded by onActivityResult, such as coming back from another app,
			// closes the screen with -77, which the menu screen also passes up.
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
