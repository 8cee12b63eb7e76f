/*
 * Lets the user edit one schedule entry, a NetMessage.GroupEntry holding a name, an enabled flag,
 * a weekday bitmask and start and end times, and returns it to the calling activity. The entry
 * comes from the "SCHEDULE" extra, or onCreate builds one with defaults when that extra is absent.
 * refreshAll copies every field into the views, and each picker writes straight into the same
 * object and refreshes only its own view. Saving copies the name and toggle into the entry and
 * returns it as "SCHEDULE" with RESULT_OK. The pendingResult flag pairs onResume with
 * onActivityResult, so a resume with no result in between ends the screen with -77, and each
 * pause/resume cycle drops and reopens the NetClient connection.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import app.device.NetClient;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import java.util.Arrays;
import java.util.Locale;

public class ActivityUserIotProgramSettingSchedule extends Activity {
	/**
	 * Last orientation reported to onConfigurationChanged; -1 until the first change arrives.
	 */
	private int orientation = -1;
	
	GuardedConnection.SessionData node;
	/**
	 * The one entry being edited: the click handlers, the time pickers and onActivityResult all
	 * change this object in place, and this same object is returned on save.
	 */
	NetMessage.GroupEntry schedule;
	
	/**
	 * True from onResume until an activity result arrives; onResume finishes the screen if it
	 * finds this still true.
	 */
	private boolean pendingResult;
	
	ImageView backButton, saveButton;
	LinearLayout weekLayout, startTimeLayout, endTimeLayout; 
	EditTextByteLength nameEdit; 
	ToggleButton enableToggle;
	TextView weekMonText, weekTueText, weekWedText, weekThuText, weekFriText, weekSatText, weekSunText; 
	TextView startTimeText, endTimeText;
	
	private DialogManager timeoutHelper;
	private Receive_Foreground foregroundReceiver;
	private ConnectWaiter connectionHelper;
	
	/**
	 * Ignores every received packet and large-data delivery, so the connection opened in onResume
	 * brings no data into this screen.
	 */
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] arg0, GuardedConnection.SessionData arg1, int arg2, int arg3) {
		}
		@Override
		public void onLargeDataRecv(String file, int timestamp, byte[] data) {
		}
	};
	
	/**
	 * Ignores connect success and failure alike, so a failed connection neither alerts the user
	 * nor closes the screen.
	 */
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData arg0, int arg1) {
		}
		@Override
		public void onConnectFail(int arg0, GuardedConnection.SessionData arg1, int arg2) {
		}
		@Override
		public void onLargeDataFail(String arg0, int arg1) {
		}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack_user_iotprogram_setting_schedule:{
				onBackPressed();
			} return;
			
			case R.id.imgSetup_user_iotprogram_setting_schedule:{
				// getBytes() uses the platform default charset, and copyOf then cuts the bytes to
				// 32 or pads them with zero bytes. For example, the 12-byte default name gains 20
				// zeros, while a long multibyte name can be cut in the middle of a character.
				schedule.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 0x20);
				// The toggle maps to action 1 when on and 0 when off; updateEnableToggle reads it
				// back the other way and treats any nonzero action as on.
				schedule.action = (byte)(enableToggle.isChecked() ? 1 : 0);
				
		        Intent intent = new Intent();
		        // The entry itself is the result payload, so the caller receives every edit made
		        // on this screen, including weekdays and times chosen earlier.
		        intent.putExtra("SCHEDULE", schedule);
		        setResult(Activity.RESULT_OK, intent);
			    finish();
			} return;
			
			case R.id.llayoutWeek_user_iotprogram_setting_schedule:{
				// The weekday picker receives the current bitmask and answers with a new one under
				// "WEEKDAY"; request code 0x2A is the value 42 that onActivityResult checks.
				Intent intent = new Intent(ActivityUserIotProgramSettingSchedule.this, ActivityUserLCBoxSchedule2SelectWeek.class);
				intent.putExtra("NODE", node);
				intent.putExtra("WEEKDAY", schedule.weekdays);
				startActivityForResult(intent, 0x2A);
			} return;
			
			case R.id.llayoutStartTime_user_iotprogram_setting_schedule: {
				// Opens a 24-hour picker seeded from the stored start time; the chosen hour (0–23)
				// and minute (0–59) always fit in the byte fields.
				TimePickerDialog dialog = new TimePickerDialog(ActivityUserIotProgramSettingSchedule.this, 
						new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						schedule.startHour = (byte)hourOfDay;
						schedule.startMinute = (byte)minute;
						
						updateStartTimeText();
					}
				}, schedule.startHour, schedule.startMinute, true);
				dialog.show();
			} return;
			
			case R.id.llayoutEndTime_user_iotprogram_setting_schedule: {
				// Same flow as the start picker, but it writes the end fields and refreshes only
				// the end label.
				TimePickerDialog dialog = new TimePickerDialog(ActivityUserIotProgramSettingSchedule.this, 
						new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						schedule.endHour = (byte)hourOfDay;
						schedule.endMinute = (byte)minute;
						
						updateEndTimeText();
					}
				}, schedule.endHour, schedule.endMinute, true);
				dialog.show();
			} return;
			}
		}
	};
	
	/**
	 * Copies every editable field of schedule into its view; onCreate calls it once, after
	 * schedule is guaranteed to be non-null.
	 */
	private void refreshAll() {
		updateNameText();
		updateEnableToggle();
		updateStartTimeText();
		updateEndTimeText();
		refreshWeekdays();
	}
	/**
	 * Any nonzero action, not only 1, shows as enabled.
	 */
	private void updateEnableToggle() {
		enableToggle.setChecked(schedule.action != (byte)0);
	}
	private void updateEndTimeText() {
		// Each part is zero-padded to two digits with US digits, so an end time of 7:05 appears as
		// "07:05" after the localized label.
		String hourStr = String.format(Locale.US, "%02d", schedule.endHour);
		String minuteStr = String.format(Locale.US, "%02d", schedule.endMinute);
		
		endTimeText.setText(getString(R.string.act_user_shareaccount_add_stopdate) + 
				" " + hourStr + ":" + minuteStr);
	}
	private void updateNameText() {
		// Turns the stored fixed-length name bytes back into editable text.
		String name = NetworkUtils.bytesToString(schedule.nameBytes);
		
		nameEdit.setText(name);
	}
	/**
	 * Formats the start time the same way as updateEndTimeText, but with the start label in front.
	 */
	private void updateStartTimeText() {
		String hourStr = String.format(Locale.US, "%02d", schedule.startHour);
		String minuteStr = String.format(Locale.US, "%02d", schedule.startMinute);
		
		startTimeText.setText(getString(R.string.act_user_shareaccount_add_startdate) + 
				" " + hourStr + ":" + minuteStr);
	}
	
	private void refreshWeekdays() {
		updateWeekdayColors();
	}
    private void updateWeekdayColors() {
    	// Returns early when no entry is set, so the views are left as they are.
    	if(schedule == null)
    		return;
		
		// Selected days are drawn black and unselected days light gray, one bit per day. For
		// example, weekdays 0x7F colors all seven labels black, while 0x41 colors only Sunday and
		// Saturday.
		int colorBlack = 0xFF000000;
		int colorGray = 0xFFD0D0D0;
		
		// Bit 0 is Sunday, bits 1 to 6 are Monday to Saturday
		if((schedule.weekdays & 0x01) > 0) weekSunText.setTextColor(colorBlack);
		else weekSunText.setTextColor(colorGray);
		if((schedule.weekdays & 0x02) > 0) weekMonText.setTextColor(colorBlack);
		else weekMonText.setTextColor(colorGray);
		if((schedule.weekdays & 0x04) > 0) weekTueText.setTextColor(colorBlack);
		else weekTueText.setTextColor(colorGray);
		if((schedule.weekdays & 0x08) > 0) weekWedText.setTextColor(colorBlack);
		else weekWedText.setTextColor(colorGray);
		if((schedule.weekdays & 0x10) > 0) weekThuText.setTextColor(colorBlack);
		else weekThuText.setTextColor(colorGray);
		if((schedule.weekdays & 0x20) > 0) weekFriText.setTextColor(colorBlack);
		else weekFriText.setTextColor(colorGray);
		if((schedule.weekdays & 0x40) > 0) weekSatText.setTextColor(colorBlack);
		else weekSatText.setTextColor(colorGray);
    }
	/**
	 * Dialog handler that ends this screen with result -77, the same code that onActivityResult
	 * and onResume use to close the whole chain.
	 */
	private DialogInterface.OnClickListener failedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
		    finish();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // A result of -77 closes the whole chain of activities
	    if(resultCode == -77) {
	    	setResult(-77);
		    finish();
	    }
	    else {
	    	// Any result, even a cancel, counts as the expected return, so the next onResume keeps
	    	// the screen open instead of finishing.
	    	pendingResult = false;
	    	
	    	if(requestCode == 42) {
		    	// A cancel or a missing intent leaves the bitmask unchanged; with RESULT_OK but no
		    	// "WEEKDAY" extra, the fallback 0 clears every day.
		    	if(resultCode == RESULT_OK && data != null) {
	                byte b = data.getByteExtra("WEEKDAY", (byte)0);
	                schedule.weekdays = b;
			    
			    	refreshWeekdays();
		    	}
		    }
	    }
	}
	
	@Override
	public void onBackPressed() {
		// Back finishes without calling setResult, so the caller gets RESULT_CANCELED and no
		// schedule.
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
        // Only stores the new orientation; the layout is not reloaded here.
        if(orientation != newConfig.orientation)
        	orientation = newConfig.orientation;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_iotprogram_setting_schedule);
		
		// The "NODE" session is only passed on to the weekday picker; the connection in onResume
		// uses a fresh SessionData instead.
		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		schedule = (NetMessage.GroupEntry)getIntent().getSerializableExtra("SCHEDULE");
		
		timeoutHelper = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this);
		
		pendingResult = false;
		
		backButton = (ImageView)findViewById(R.id.imgBack_user_iotprogram_setting_schedule);
		saveButton = (ImageView)findViewById(R.id.imgSetup_user_iotprogram_setting_schedule);
		weekLayout = (LinearLayout)findViewById(R.id.llayoutWeek_user_iotprogram_setting_schedule);
		startTimeLayout = (LinearLayout)findViewById(R.id.llayoutStartTime_user_iotprogram_setting_schedule);
		endTimeLayout = (LinearLayout)findViewById(R.id.llayoutEndTime_user_iotprogram_setting_schedule);
		nameEdit = (EditTextByteLength)findViewById(R.id.editName_user_iotprogram_setting_schedule);
		enableToggle = (ToggleButton)findViewById(R.id.tbtnEnable_user_iotprogram_setting_schedule);
		weekMonText = (TextView)findViewById(R.id.txtWeekMon_user_iotprogram_setting_schedule);
		weekTueText = (TextView)findViewById(R.id.txtWeekTus_user_iotprogram_setting_schedule);
		weekWedText = (TextView)findViewById(R.id.txtWeekWeb_user_iotprogram_setting_schedule);
		weekThuText = (TextView)findViewById(R.id.txtWeekThu_user_iotprogram_setting_schedule);
		weekFriText = (TextView)findViewById(R.id.txtWeekFri_user_iotprogram_setting_schedule);
		weekSatText = (TextView)findViewById(R.id.txtWeekSat_user_iotprogram_setting_schedule);
		weekSunText = (TextView)findViewById(R.id.txtWeekSun_user_iotprogram_setting_schedule);
		startTimeText = (TextView)findViewById(R.id.txtStartTime_user_iotprogram_setting_schedule);
		endTimeText = (TextView)findViewById(R.id.txtEndTime_user_iotprogram_setting_schedule);

		// No schedule passed in: start from a new one
		if(schedule == null) {
			schedule = new NetMessage.GroupEntry();
			schedule.index = -1;
			schedule.nameBytes = Arrays.copyOf("ScheduleName".getBytes(), 0x20);
			schedule.action = (byte)0;
			// 0x7F sets bits 0–6, which selects all seven days; the default end is 23:59, while
			// the start fields keep whatever GroupEntry starts them with.
			schedule.weekdays = (byte)0x7F;
			schedule.endHour = 23;
			schedule.endMinute = 59;
		}
		
		// Runs after the null check, so the update methods can read schedule without guards.
		refreshAll();
		
		backButton.setClickable(true);
		backButton.setOnClickListener(clickListener);
	    saveButton.setClickable(true);
	    saveButton.setOnClickListener(clickListener);
	    weekLayout.setClickable(true);
	    weekLayout.setOnClickListener(clickListener);
	    startTimeLayout.setClickable(true);
	    startTimeLayout.setOnClickListener(clickListener);
	    endTimeLayout.setClickable(true);
	    endTimeLayout.setOnClickListener(clickListener);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		
		timeoutHelper.dismissProgress();
		
		// Stores the typed name in the same 32-byte form used on save, so the entry keeps the edit
		// while another activity, such as the weekday picker, is in front.
		schedule.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 0x20);
		
		// Each pause drops the connection and the foreground receiver that onResume sets up, which
		// keeps register and unregister paired.
		NetClient.getInstance().disconnect();
		foregroundReceiver.unregister();
		if(connectionHelper != null) {
			connectionHelper.stop();
			connectionHelper = null;
		}
		
		timeoutHelper.dismissAlert();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Resumed again without an activity result in between: close this screen
		if(pendingResult) {
			setResult(-77);
			finish();
			return;
		}
		else {
			// Set before this screen can be left; when the weekday picker returns,
			// onActivityResult runs before onResume and clears the flag.
			pendingResult = true;
			
			// Registered on each resume and unregistered on each pause.
			foregroundReceiver.register();
			GuardedConnection.SessionData session = new GuardedConnection.SessionData();
			// Opens a new session on the shared NetClient with the no-op listeners; onPause
			// disconnects it.
			NetClient.getInstance().connect(getApplicationContext(), session, 0, recvListener, connectListener);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
}
