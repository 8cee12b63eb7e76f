/*
 * Lets the user enter a phone number and nickname for a friend entry, new or passed in for
 * editing, and returns the saved AppDatabase.Trigger to the caller. onCreate reads the intent
 * extras, fills the form and wires both header buttons to saveClickListener, whose confirm branch
 * validates, saves to friendDb and finishes with RESULT_OK. The waitingForResult flag, set in
 * onResume and cleared in onActivityResult, closes the screen with code -77 when it is resumed
 * without a child result in between. A NetClient connection is opened on each resume and dropped
 * on pause.
 */
package com.box.satrizon.iotshomeplus.sbir;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.PhoneNumberFormatter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.NetClient;
import app.util.AppDatabase;
import app.util.AppLogger;

public class ActivityUserSBIR1FriendAdd extends Activity {
	// control variable
	private boolean simpleMode = true;
	private int orientation = -1;
	/**
	 * When true, the phone field and spinner are disabled, so only the nickname can change.
	 */
	private boolean editMode;
	/**
	 * Set on every resume and cleared only by a child result below -77's range; still being set at
	 * the next resume means the screen returned without one.
	 */
	private boolean waitingForResult;

	// input views
	Spinner zoneSpinner;
	EditTextByteLength nameEdit;
	EditTextByteLength nickNameEdit;

	// dialog
	private DialogManager progressDialog;
	private Receive_Foreground foregroundReceiver;

	// array
	private String[] zoneDescriptions;
	/**
	 * Parallel to zoneDescriptions: a spinner position indexes both arrays, so they must keep the
	 * same length and order.
	 */
	private String[] zoneNumbers;

	// data
	private AppDatabase friendDb;
	AppDatabase.Trigger friend;

	// function : override
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// -77 is the code this screen returns when resumed unexpectedly, so a child that closed
		// with -77 or lower closes this screen too and hands the same code to its caller.
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
		} else {
			waitingForResult = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_sbir1_friend_add);
		AppLogger.logInfo("ActivityUserSBIR1FriendAdd", "onCreate");

		// get intent
		friend = (AppDatabase.Trigger) (getIntent().getSerializableExtra("FRIEND_OBJ"));
		// In edit mode the FRIEND_OBJ extra is required, since only new-entry mode replaces a
		// missing one and fillFields reads its fields.
		editMode = getIntent().getBooleanExtra("EDIT_MODE", false);
		getIntent().getStringExtra("ROOT_PHONE");

		waitingForResult = false;
		progressDialog = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this);
		friendDb = new AppDatabase(this);

		// get view
		zoneDescriptions = getResources().getStringArray(R.array.act_user_share_phone_zone_desc);
		zoneNumbers = getResources().getStringArray(R.array.act_user_share_phone_zone_no);
		zoneSpinner = findViewById(R.id.spinnerName_user_sbir1_friend_add);
		nameEdit = findViewById(R.id.editName_user_sbir1_friend_add);
		nickNameEdit = findViewById(R.id.editNickName_user_sbir1_friend_add);
		ImageView imgBack = findViewById(R.id.imgBack_user_sbir1_friend_add);
		ImageView imgHome = findViewById(R.id.imgHome_user_sbir1_friend_add);
		ImageView imgConfirm = findViewById(R.id.imgFinish_user_sbir1_friend_add);

		// apply setting
		imgHome.setVisibility(View.INVISIBLE);
		if (simpleMode) {
			zoneSpinner.setVisibility(View.GONE);
			nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		// display
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, zoneDescriptions);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		zoneSpinner.setAdapter(adapter);
		zoneSpinner.setSelection(0);

		if (editMode) {
			zoneSpinner.setEnabled(false);
			nameEdit.setEnabled(false);
		} else {
			if (friend == null) {
				friend = new AppDatabase.Trigger();
			}
		}
		fillFields();

		// set button listener
		imgConfirm.setClickable(true);
		imgConfirm.setOnClickListener(saveClickListener);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(saveClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (friendDb != null) {
			friendDb.close();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes what onResume set up; because the connection is dropped on every pause, onResume
		// reconnects each time.
		NetClient.getInstance().disconnect();
		foregroundReceiver.unregister();
		progressDialog.dismissAlert();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A second resume with the flag still set, for example after returning from the
		// background, closes the screen with -77 instead of reconnecting.
		if (waitingForResult) {
			setResult(-77);
			finish();
			return;
		}
		waitingForResult = true;
		foregroundReceiver.register();
		GuardedConnection.SessionData sessionData = new GuardedConnection.SessionData();
		NetClient.getInstance().connect(getApplicationContext(),
				sessionData, 0, receiveListener, connectListener);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// function : fill the input fields from the friend object
	private void fillFields() {
		String areaCode = "";
		String userPhone = "";

		// In simple mode the whole number is shown. Otherwise the first three characters count as
		// the area code only when the number is longer than three; shorter numbers leave both
		// fields empty. An area code not among the first three zones keeps selection 0.
		if (simpleMode) {
			userPhone = friend.userPhone;
		} else if (friend.userPhone.length() > 3) {
			areaCode = friend.userPhone.substring(0, 3);
			userPhone = friend.userPhone.substring(3);
		}
		if (areaCode.equals(zoneNumbers[0])) {
			zoneSpinner.setSelection(0);
		} else if (areaCode.equals(zoneNumbers[1])) {
			zoneSpinner.setSelection(1);
		} else if (areaCode.equals(zoneNumbers[2])) {
			zoneSpinner.setSelection(2);
		}
		nameEdit.setText(userPhone);
		nickNameEdit.setText(friend.content);
	}

	// listener
	NetClient.RecvListener receiveListener = new NetClient.RecvListener() {

		@Override
		public void onLargeDataRecv(String fileName, int fileLen, byte[] data) {
		}

		@Override
		public void onRecv(byte[] recvedData, GuardedConnection.SessionData recvSessionData, int sessionId, int recvLen) {
			if (recvedData[1] == 4) {
				byte retCode = recvedData[2];
			}
		}
	};

	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onLargeDataFail(String fileName, int sessionId) {
		}

		@Override
		public void onConnectComplete(GuardedConnection.SessionData sessionData, int requestCode) {
		}

		@Override
		public void onConnectFail(int page, GuardedConnection.SessionData sessionData, int error) {
		}
	};

	/**
	 * Back simply delegates to onBackPressed; confirm checks the number, then the nickname, and
	 * returns early with a toast on the first empty value, leaving friend unchanged.
	 */
	View.OnClickListener saveClickListener = view -> {
		switch (view.getId()) {
			case R.id.imgBack_user_sbir1_friend_add:
				onBackPressed();
				break;

			case R.id.imgFinish_user_sbir1_friend_add:
				String userPhone = nameEdit.getText().toString();
				if (userPhone.equals("")) {
					Toast.makeText(getApplicationContext(), "帳號請勿為空", Toast.LENGTH_SHORT).show();
					return;
				}
				// The selected zone number is prefixed and also parsed as an int for
				// normalisation, falling back to 0 when it is not numeric; an empty normalised
				// result means the number was rejected.
				if (!simpleMode) {
					userPhone = zoneNumbers[zoneSpinner.getSelectedItemPosition()] + userPhone;
					int areaCode = 0;
					try {
						areaCode = Integer.parseInt(zoneNumbers[zoneSpinner.getSelectedItemPosition()]);
					} catch (NumberFormatException e) {
					}
					userPhone = PhoneNumberFormatter.normalizePhoneNumber(userPhone, areaCode);
					if (userPhone.equals("")) {
						Toast.makeText(getApplicationContext(), "電話號碼格式有誤", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				String nickName = nickNameEdit.getText().toString();
				if (nickName.equals("")) {
					Toast.makeText(getApplicationContext(), "暱稱請勿為空", Toast.LENGTH_SHORT).show();
					return;
				}
				friend.userPhone = userPhone;
				friend.content = nickName;
				// The creation time is set only once, so editing an existing entry keeps its
				// original value.
				if (friend.createTimeMs == 0) {
					friend.createTimeMs = System.currentTimeMillis();
				}
				friendDb.saveTrigger(friend);
				// When rowId is still -1 after saving, the stored row is looked up by phone, data
				// type and creation time, and the first match is copied into friend so the caller
				// receives the stored record.
				if (friend.rowId == -1) {
					AppDatabase.Trigger[] fd = friendDb.query01Timers(friend.userPhone, friend.dataType, friend.createTimeMs);
					if (fd != null && fd.length > 0) {
						friend.copyFrom(fd[0]);
					}

				}
				Intent resultData = new Intent();
				resultData.putExtra("FRIEND_OBJ", friend);
				setResult(RESULT_OK, resultData);
				ActivityUserSBIR1FriendAdd.this.finish();
				break;
		}
	};

	/**
	 * After a timeout the progress dialog is swapped for an alert whose only button is
	 * cancelListener, so dismissing it closes the screen with RESULT_CANCELED.
	 */
	DialogManager.TimeoutListener cancelTimeoutListener = () -> {
		progressDialog.dismissProgress();
		progressDialog.setNegativeListener(this.cancelListener);
		progressDialog.setNeutralListener(null);
		progressDialog.setPositiveListener(null);
		progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
	};

	android.os.Handler cancelHandler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 0 is handled; it closes the progress dialog and leaves the screen open.
			if (msg.what == 0) {
				progressDialog.dismissProgress();
			}
		}
	};

	/**
	 * Used by the timeout alert; closes the screen without returning a friend object.
	 */
	private DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
		setResult(RESULT_CANCELED);
		finish();
	};

	private DialogInterface.OnClickListener retryListener = (dialog, which) -> {
	};
}
