/*
 * Shows and edits a door's long-time schedule: an on/off toggle, a duration from 1 to 1440, and
 * start and end dates and times, all kept in the doorInfo fields of the DeviceRecord from the
 * DEVICE extra. onCreate reads the extras, clamps the stored duration, binds the views and fills
 * them through refreshAll. Each picker writes its choice into doorInfo at once and redraws only
 * its own text, while the toggle and duration are copied in only when back passes the range check.
 * When kind is nonzero, onResume connects NetClient once, recvListener raises a disconnect alert
 * for matching messages, and onPause disconnects.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.device.DeviceRecord;
import app.device.NetClient;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import java.util.Locale;

/**
 * Edits the long-time settings held in device.doorInfo. Back returns the edited DEVICE extra
 * with RESULT_OK. Home and cancel return -77, which callers treat as a request to close up to the
 * home screen.
 */
public class ActivityUserOverheaddoor2SettingLongTime extends Activity {
	// UI
	private int orientation = -1;

	/**
	 * Shows the progress spinner and the disconnect alert; its negative button is set to
	 * cancelListener in onCreate and again before each alert.
	 */
	private DialogManager progressDialog;

	/**
	 * Mirrors doorInfo.colorC: checked when colorC > 0, and written back as 1 or 0 only on an
	 * accepted back press.
	 */
	ToggleButton enableToggle;
	/**
	 * Holds the duration as text; it is parsed as a short on back and accepted only in 1..1440.
	 */
	EditText lastTimeEdit;
	/**
	 * The date views are hidden in onCreate and get no click listener there; only the time label
	 * and time value are wired up.
	 */
	TextView startTimeLabel, startDateView, startTimeView;
	TextView endTimeLabel, endDateView, endTimeView;

	/**
	 * One listener serves back, home and the time views by switching on the view id; each picker
	 * is seeded from the current doorInfo values and writes its choice back before redrawing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			DatePickerDialog datePickerDialog;
			TimePickerDialog timePickerDialog;
			switch (view.getId()) {
				case R.id.imgBack_user_overheaddoor_setting_longtime:
					onBackPressed();
					break;
				case R.id.imgHome_user_overheaddoor_setting_longtime:
					setResult(-77);
					finish();
					break;
				// Label and value share a case, so a tap on either opens the same 24-hour picker.
				case R.id.txtStartTime_user_overheaddoor_setting_longtime:
				case R.id.txtStartTimet_user_overheaddoor_setting_longtime:
					timePickerDialog = new TimePickerDialog(ActivityUserOverheaddoor2SettingLongTime.this, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							// Hour 0..23 and minute 0..59 fit in a byte without loss.
							device.doorInfo.auraByte = (byte) hourOfDay;
							device.doorInfo.tintByte = (byte) minute;
							updateStartTime();
						}
					}, device.doorInfo.auraByte, device.doorInfo.tintByte, true);
					timePickerDialog.show();
					break;
				case R.id.txtEndTime_user_overheaddoor_setting_longtime:
				case R.id.txtEndTimet_user_overheaddoor_setting_longtime:
					timePickerDialog = new TimePickerDialog(ActivityUserOverheaddoor2SettingLongTime.this, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							device.doorInfo.emoteByte = (byte) hourOfDay;
							device.doorInfo.gestureByte = (byte) minute;
							updateEndTime();
						}
					}, device.doorInfo.emoteByte, device.doorInfo.gestureByte, true);
					timePickerDialog.show();
					break;
				case R.id.txtStartTimed_user_overheaddoor_setting_longtime:
					// DatePicker months run 0..11 while doorInfo keeps 1..12, so the picker is
					// seeded with shadeByte - 1 and the callback stores month + 1; picking the
					// third month gives month 2, stored as 3.
					datePickerDialog = new DatePickerDialog(ActivityUserOverheaddoor2SettingLongTime.this, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
							device.doorInfo.offsetShort = (short) year;
							device.doorInfo.shadeByte = (byte) (month + 1);
							device.doorInfo.glowByte = (byte) dayOfMonth;
							updateStartDate();
						}
					}, device.doorInfo.offsetShort, device.doorInfo.shadeByte - 1, device.doorInfo.glowByte);
					datePickerDialog.show();
					break;
				case R.id.txtEndTimed_user_overheaddoor_setting_longtime:
					datePickerDialog = new DatePickerDialog(ActivityUserOverheaddoor2SettingLongTime.this, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
							// The end date uses the same 1-based month conversion, kept in
							// weightShort, tierByte and stanceByte.
							device.doorInfo.weightShort = (short) year;
							device.doorInfo.tierByte = (byte) (month + 1);
							device.doorInfo.stanceByte = (byte) dayOfMonth;
							updateEndDate();
						}
					}, device.doorInfo.weightShort, device.doorInfo.tierByte - 1, device.doorInfo.stanceByte);
					datePickerDialog.show();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Redraws every control from doorInfo; the date and time texts come from the four update
	 * methods below.
	 */
	private void refreshAll() {
		enableToggle.setChecked(device.doorInfo.colorC > 0);
		// A duration outside 1..1440, such as 0 or 2000, is shown as 1; doorInfo itself is not
		// changed here.
		short lastTime = (short) (device.doorInfo.scaleShort > 0 && device.doorInfo.scaleShort <= 1440 ? device.doorInfo.scaleShort : 1);
		lastTimeEdit.setText(Short.toString(lastTime));
		updateStartDate();
		updateStartTime();
		updateEndDate();
		updateEndTime();
	}
	/**
	 * Pads the year to four digits and month and day to two, with Locale.US so the digits stay
	 * ASCII.
	 */
	private void updateStartDate() {
		String startDateText = String.format(Locale.US, "%04d", device.doorInfo.offsetShort) + "/" +
				String.format(Locale.US, "%02d", device.doorInfo.shadeByte) + "/" +
				String.format(Locale.US, "%02d", device.doorInfo.glowByte);
		startDateView.setText(startDateText);
	}
	/**
	 * Builds HH:mm from the start hour and minute; hour 9 and minute 5 show as 09:05.
	 */
	private void updateStartTime() {
		String startTimeText = String.format(Locale.US, "%02d", device.doorInfo.auraByte) + ":" +
				String.format(Locale.US, "%02d", device.doorInfo.tintByte);
		startTimeView.setText(startTimeText);
	}
	/**
	 * Same year/month/day layout as the start date, from the end date fields.
	 */
	private void updateEndDate() {
		String endDateText = String.format(Locale.US, "%04d", device.doorInfo.weightShort) + "/" +
				String.format(Locale.US, "%02d", device.doorInfo.tierByte) + "/" +
				String.format(Locale.US, "%02d", device.doorInfo.stanceByte);
		endDateView.setText(endDateText);
	}
	/**
	 * Same HH:mm layout as the start time, from emoteByte and gestureByte.
	 */
	private void updateEndTime() {
		String endTimeText = String.format(Locale.US, "%02d", device.doorInfo.emoteByte) + ":" +
				String.format(Locale.US, "%02d", device.doorInfo.gestureByte);
		endTimeView.setText(endTimeText);
	}

	// protocol
	private int kind;
	/**
	 * The record being edited; the pickers and the back handler write into its doorInfo, and this
	 * same object is put in the DEVICE result.
	 */
	private DeviceRecord device;
	/**
	 * Session from the NODE extra; passed to NetClient.connect and compared in the 126 branch.
	 */
	GuardedConnection.SessionData node;
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int whichButton) {
			setResult(-77);
			finish();
		}
	};
	/**
	 * Byte 1 must be 0 and byte 2 selects the message type, which is parsed from a NetMessage
	 * built over the raw bytes.
	 */
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] bytes, GuardedConnection.SessionData node, int kind, int port) {
			// Packets for another connection kind are dropped; kinds 1 and 3 also need a non-null
			// session.
			if (kind != ActivityUserOverheaddoor2SettingLongTime.this.kind) return;
			if (kind == 1) {
				if (node == null) return;
			} else if (kind == 3) {
				if (node == null) return;
			}
			if (bytes[1] == 0) {
				if (bytes[2] == 28 || bytes[2] == 66) {
					NetMessage message = new NetMessage(bytes);
					NetMessage.FullRecord full = new NetMessage.FullRecord();
					full.fromBytes(message.buffer);
					if (full.header.sessionId == device.sequence && full.header.timestamp == device.macAddress && full.header.flags == device.kind
							&& full.header.port != device.deviceTypeCode) {
					}
				} else if (bytes[2] == -77 || bytes[2] == -70) {
					NetMessage message = new NetMessage(bytes);
					NetMessage.ComplexBlock complexBlock = new NetMessage.ComplexBlock();
					complexBlock.fromBytes(message.buffer);
					if (complexBlock.header.sessionId != device.sequence || complexBlock.header.timestamp != device.macAddress || complexBlock.header.flags != device.kind) return;
				} else if (bytes[2] == 118) {
					NetMessage message = new NetMessage(bytes);
					NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
					flagBlock.fromBytes(message.buffer);
					// A zero flag for this device's sequence and macAddress shows the disconnect
					// alert. Its cancel button closes the screen with -77.
					if (flagBlock.flag != 0 || device.sequence != flagBlock.header.sessionId || device.macAddress != flagBlock.header.timestamp) return;

					// The spinner is closed first, the positive listener is cleared and the
					// negative one is reset to cancelListener before the alert shows.
					progressDialog.dismissProgress();
					progressDialog.setNegativeListener(cancelListener);
					progressDialog.setPositiveListener(null);
					progressDialog.showAlert(true,
							getString(R.string.dialog_title_message),
							getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
				} else if (bytes[2] == 126) {
					// Type 126 is handled only when this screen connected with kind 2, and it
					// raises the same alert only for a record with minor 1 whose id equals the
					// session's timestamp.
					if (ActivityUserOverheaddoor2SettingLongTime.this.kind != 2) return;
					NetMessage message = new NetMessage(bytes);
					NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
					largeRecord.fromBytes(message.buffer);
					if (largeRecord.minor != 1) return;
					if (largeRecord.id != ActivityUserOverheaddoor2SettingLongTime.this.node.timestamp) return;
					progressDialog.dismissProgress();
					progressDialog.setNegativeListener(cancelListener);
					progressDialog.setPositiveListener(null);
					progressDialog.showAlert(true,
							getString(R.string.dialog_title_message),
							getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
				}
			}
		}

		@Override
		public void onLargeDataRecv(String name, int len, byte[] data) {
		}
	};

	/**
	 * False until the first onResume. A later onResume that finds it true closes the screen, and
	 * onActivityResult clears it so a return from a child screen reconnects instead.
	 */
	private boolean resumed;
	/**
	 * Registered on the first onResume and unregistered in every onPause.
	 */
	private Receive_Foreground foregroundReceiver;

	/**
	 * If the typed value is outside 1..1440, a toast is shown and the screen stays open with
	 * nothing written.
	 */
	@Override
	public void onBackPressed() {
		// Starting at 0 makes empty or non-numeric text fail the range check below; text such as
		// 99999 also fails, since it overflows a short and throws. Text such as 2000 parses but
		// fails as larger than 1440.
		Short lastTime = 0;
		try {
			lastTime = Short.parseShort(lastTimeEdit.getText().toString());
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		boolean permission = (lastTime > 0 && lastTime <= 1440);
		if (!permission) {
			Toast.makeText(getApplicationContext(), "請合法輸入數值範圍1-1440", Toast.LENGTH_SHORT).show();
		} else {
			device.doorInfo.colorC = (byte) (enableToggle.isChecked() ? 1 : 0);
			device.doorInfo.scaleShort = lastTime;
			Intent resultIntent = new Intent();
			resultIntent.putExtra("DEVICE", device);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

	/**
	 * Reads NODE, KIND and DEVICE from the intent. When DEVICE is absent it builds a new
	 * DeviceRecord with type 302.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_overheaddoor2_setting_longtime);

		// protocol
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		// KIND defaults to 0, and with 0 onResume and onPause neither connect nor disconnect.
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		if (device == null) {
			device = new DeviceRecord((short) 302);
		}
		// A stored 0 or 1500 becomes 1 before the views are filled.
		short lastTime = device.doorInfo.scaleShort;
		if (lastTime <= 0 || lastTime > 1440) {
			device.doorInfo.scaleShort = 1;
		}

		// UI
		enableToggle = (ToggleButton) findViewById(R.id.tbtnEnable_user_overheaddoor_setting_longtime);
		lastTimeEdit = (EditText) findViewById(R.id.editLastTime_user_overheaddoor_setting_longtime);
		startTimeLabel = (TextView) findViewById(R.id.txtStartTime_user_overheaddoor_setting_longtime);
		startDateView = (TextView) findViewById(R.id.txtStartTimed_user_overheaddoor_setting_longtime);
		startTimeView = (TextView) findViewById(R.id.txtStartTimet_user_overheaddoor_setting_longtime);
		endTimeLabel = (TextView) findViewById(R.id.txtEndTime_user_overheaddoor_setting_longtime);
		endDateView = (TextView) findViewById(R.id.txtEndTimed_user_overheaddoor_setting_longtime);
		endTimeView = (TextView) findViewById(R.id.txtEndTimet_user_overheaddoor_setting_longtime);
		ImageView backImage = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_setting_longtime);
		startDateView.setVisibility(View.GONE);
		endDateView.setVisibility(View.GONE);
		{
			short model = device.deviceTypeCode;
		}

		// protocol
		resumed = false;
		progressDialog = new DialogManager(this);
		progressDialog.setNegativeListener(cancelListener);
		foregroundReceiver = new Receive_Foreground(this);

		// Runs only after all views are bound, since it writes into each of them.
		refreshAll();
		backImage.setOnClickListener(clickListener);
		// Label and value of each time share clickListener, which maps both ids to the same
		// picker.
		startTimeLabel.setClickable(true);
		startTimeLabel.setOnClickListener(clickListener);
		startTimeView.setClickable(true);
		startTimeView.setOnClickListener(clickListener);
		endTimeLabel.setClickable(true);
		endTimeLabel.setOnClickListener(clickListener);
		endTimeView.setClickable(true);
		endTimeView.setOnClickListener(clickListener);
	}

	/**
	 * Registers the foreground receiver and connects only on the first resume after creation or
	 * after onActivityResult.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!resumed) {
			resumed = true;
			foregroundReceiver.register();
			if (kind != 0) {
				// The connection is given this device's macAddress as a one-element array.
				long[] endTimes = new long[1];
				endTimes[0] = device.macAddress;
				NetClient.getInstance().connect(getApplicationContext(), node, kind, endTimes, recvListener, null);
			}
		} else {
			// A resume that finds resumed still set, with no onActivityResult in between, closes
			// the screen with -77 instead of reconnecting.
			setResult(-77);
			finish();
		}
	}

	/**
	 * Undoes onResume: it dismisses both dialogs, disconnects when kind is nonzero and unregisters
	 * the receiver, so the next handled resume must connect again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		progressDialog.dismissProgress();
		if (kind != 0) {
			NetClient.getInstance().disconnect();
		}
		foregroundReceiver.unregister();
		progressDialog.dismissAlert();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * A child result of -77 or lower is passed on and this screen closes too, so the close request
	 * keeps moving up to this screen's caller. Any other result clears resumed, so the next
	 * onResume reconnects.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
		} else {
			resumed = false;
		}
	}
}
