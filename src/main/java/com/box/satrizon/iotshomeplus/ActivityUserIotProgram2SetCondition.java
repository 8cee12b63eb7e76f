/*
 * An Android screen that edits the condition half of a program packet passed in through the
 * intent, then either returns it or hands it to the next screen. onCreate reads the session, kind,
 * device and packet extras, and uses the packet's checksum to set mode flags. Those flags are
 * later read by refreshViews, updateOnOffState and the click handler. The user picks a target on a
 * selection screen (request 60). The Next button then writes onOffState and delayIndex into
 * configA, and either returns the packet in edit mode or starts an action, notify or schedule
 * screen (request 61). While the screen is resumed with a nonzero kind it holds a NetClient
 * connection, and certain received messages raise a disconnect alert whose cancel button finishes
 * the screen with -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

/**
 * Result codes at or below -77 mean the whole chain should close. Such a code is passed straight
 * up to the caller and this screen finishes.
 */
public class ActivityUserIotProgram2SetCondition extends Activity {

	/**
	 * Passed unchanged to every child screen and to NetClient.connect. The 126 message check
	 * compares its timestamp.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Kind 0 means no connection is made and the device record is rebuilt locally. Any nonzero
	 * kind connects in onResume and disconnects in onPause.
	 */
	private int kind;
	private DeviceRecord device;
	private NetMessage.ProgramPacket iotProgram;

	TextView txtTargetSensor;
	LinearLayout llayoutSensorOnOff;
	Spinner spinSensorOnOff;
	LinearLayout llayoutLongTime;
	EditText editLongTime;
	LinearLayout llayoutCheckType;
	Spinner spinCheckType;
	/**
	 * True when configA.accType is 2. With isOnOffMode set, it makes the on/off spinner use
	 * relayAdapter.
	 */
	private boolean isAccTypeTwo;
	/**
	 * Set by updateOnOffState when the target port is 328, 339 or 329 and the accId string is "6".
	 * It selects lockAdapter and inverts defaultOnOff when Next is pressed.
	 */
	private boolean isSpecialMode;
	private boolean onlySelf;
	private ArrayAdapter<String> defaultAdapter, relayAdapter, lockAdapter;
	/**
	 * Shows the on/off spinner, and Next takes onOffState from its position instead of from
	 * defaultOnOff.
	 */
	private boolean isOnOffMode;
	/**
	 * Written to onOffState when isOnOffMode is false, inverted in special mode.
	 */
	private int defaultOnOff;
	/**
	 * Shows the seconds field, whose 1-250 value is stored directly in delayIndex.
	 */
	private boolean isLongTimeMode;
	/**
	 * isActionTarget and isNotifyMode choose the next screen: action wins over notify, and with
	 * neither the schedule screen opens.
	 */
	private boolean isActionTarget;
	private boolean isNotifyMode;
	/**
	 * Sends NO_RELAY=false to the selector and lets updateOnOffState recompute isAccTypeTwo.
	 */
	private boolean allowRelay;

	private DialogHelper dialog;
	private Receive_Foreground receiver;
	/**
	 * Cleared by onActivityResult, which runs before onResume. Returning from a child screen
	 * therefore keeps this screen, while any other second resume finishes it with -77.
	 */
	private boolean resumed;
	private boolean editMode;
	/**
	 * -1 means no forced value. Any value of 0 or more locks the on/off spinner. With accType 7,
	 * values above 1 are stored as onOffState and shown as a mode number in the target text.
	 */
	private byte forceValue = -1;
    /**
     * Only updated in onConfigurationChanged.
     */
    private int orientation = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_iotprogram2_set_sensor);

		Intent intent = getIntent();
		// IOTPROG must be present: iotProgram.checksum and configA are read without a null check.
		node = (GuardedConnection.SessionData) intent.getSerializableExtra("NODE");
		kind = intent.getIntExtra("KIND", 0);
		device = (DeviceRecord) intent.getSerializableExtra("DEVICE");
		iotProgram = (NetMessage.ProgramPacket) intent.getSerializableExtra("IOTPROG");
		editMode = intent.getBooleanExtra("EDIT_MODE", false);

		// With kind 0 any DEVICE extra is replaced by a fresh record built from 302, and that
		// record is what gets forwarded.
		if (kind == 0) {
			device = new DeviceRecord((short) 302);
		}

		dialog = new DialogHelper(this);
		dialog.setNegativeListener(dialogCancelListener);
		receiver = new Receive_Foreground(this);

		txtTargetSensor = (TextView) findViewById(R.id.txtTargetSensor_user_iotprogram2_set_sensor);
		llayoutSensorOnOff = (LinearLayout) findViewById(R.id.llayoutSensorOnOff_user_iotprogram2_set_sensor);
		TextView txtSensorOnOff = (TextView) findViewById(R.id.txtSensorOnOff_user_iotprogram2_set_sensor);
		spinSensorOnOff = (Spinner) findViewById(R.id.spinSensorOnOff_user_iotprogram2_set_sensor);
		llayoutLongTime = (LinearLayout) findViewById(R.id.llayoutLongTime_user_iotprogram2_set_sensor);
		editLongTime = (EditText) findViewById(R.id.editLongTime_user_iotprogram2_set_sensor);
		llayoutCheckType = (LinearLayout) findViewById(R.id.llayoutCheckType_user_iotprogram2_set_sensor);
		spinCheckType = (Spinner) findViewById(R.id.spinCheckType_user_iotprogram2_set_sensor);
		ImageView back = (ImageView) findViewById(R.id.imgBack_user_iotprogram2_set_sensor);
		ImageView next = (ImageView) findViewById(R.id.imgNext_user_iotprogram2_set_sensor);

		resumed = false;

		// the program type decides which options this screen offers
		switch (iotProgram.checksum){
		// Checksums outside 1-11 leave every flag false and defaultOnOff 0, so no optional rows
		// appear and Next opens the schedule screen. Cases 5-9 leave onlySelf at its field value.
		case 1:
		case 2:
			onlySelf = false;
			isOnOffMode = false;
			defaultOnOff = 1;
			isLongTimeMode = false;
			isActionTarget = false;
			isNotifyMode = true;
			allowRelay = false;
			isAccTypeTwo = false;
			break;
		case 3:
		case 4:
			onlySelf = false;
			isOnOffMode = false;
			defaultOnOff = 0;
			isLongTimeMode = false;
			isActionTarget = false;
			isNotifyMode = true;
			allowRelay = false;
			isAccTypeTwo = false;
			break;
		case 5:
			isOnOffMode = false;
			defaultOnOff = 1;
			isLongTimeMode = true;
			isActionTarget = true;
			isNotifyMode = false;
			allowRelay = false;
			isAccTypeTwo = false;
			break;
		case 6:
			isOnOffMode = false;
			defaultOnOff = 1;
			isLongTimeMode = false;
			isActionTarget = true;
			isNotifyMode = false;
			allowRelay = false;
			isAccTypeTwo = false;
			txtTargetSensor.setText(getString(R.string.act_user_iotprogram2_condition_selcetguestsensor));
			break;
		case 7:
			isOnOffMode = false;
			defaultOnOff = 1;
			isLongTimeMode = false;
			isActionTarget = true;
			isNotifyMode = true;
			allowRelay = false;
			isAccTypeTwo = false;
			txtTargetSensor.setText(getString(R.string.act_user_iotprogram2_condition_selcetfiresensor));
			break;
		case 8:
			isOnOffMode = false;
			defaultOnOff = 1;
			isLongTimeMode = false;
			isActionTarget = true;
			isNotifyMode = true;
			allowRelay = false;
			isAccTypeTwo = false;
			txtTargetSensor.setText(getString(R.string.act_user_iotprogram2_condition_selcetgassensor));
			break;
		case 9:
			isOnOffMode = false;
			defaultOnOff = 1;
			isLongTimeMode = false;
			isActionTarget = true;
			isNotifyMode = true;
			allowRelay = false;
			isAccTypeTwo = false;
			txtTargetSensor.setText(getString(R.string.act_user_iotprogram2_condition_selcetwatersensor));
			break;
		case 10:
			onlySelf = false;
			isOnOffMode = true;
			defaultOnOff = 1;
			isLongTimeMode = false;
			isActionTarget = false;
			isNotifyMode = false;
			allowRelay = true;
			isAccTypeTwo = false;
			txtTargetSensor.setText(getString(R.string.act_user_iotprogram2_condition_selcetsensorsw));
			break;
		case 11:
			onlySelf = false;
			isOnOffMode = true;
			defaultOnOff = 1;
			isLongTimeMode = false;
			isActionTarget = false;
			isNotifyMode = true;
			allowRelay = false;
			isAccTypeTwo = false;
			txtTargetSensor.setText(getString(R.string.act_user_iotprogram2_condition_selcetsensor));
			break;
		}

		// In all three two-entry adapters position 0 maps to onOffState 0 and position 1 to 1, so
		// swapping adapters changes only the labels.
		defaultAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{
				getString(R.string.act_user_iotprogram2_condition_s0),
				getString(R.string.act_user_iotprogram2_condition_s1) });
		defaultAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		relayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{
				getString(R.string.act_user_iotprogram2_condition_r0),
				getString(R.string.act_user_iotprogram2_condition_r1) });
		relayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		lockAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{
				getString(R.string.act_user_iotprogram2_condition_l0),
				getString(R.string.act_user_iotprogram2_condition_l1) });
		lockAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinSensorOnOff.setAdapter(defaultAdapter);

		String unit = getString(R.string.act_user_overheaddoor2_setting_unit_sec);
		String look = getString(R.string.act_user_iotprogram2_condition_tcheck);
		String rcheck = getString(R.string.act_user_iotprogram2_condition_rcheck);
		// Nineteen entries: "look" and then 1 to 600 seconds. The click handler maps each position
		// to a delayIndex code, not to seconds; for example the 120-second entry is position 9 and
		// is stored as 15.
		ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{
				look,
				rcheck+"1"+unit,rcheck+"3"+unit,rcheck+"5"+unit,
				rcheck+"10"+unit,rcheck+"20"+unit,rcheck+"30"+unit,rcheck+"60"+unit,
				rcheck+"90"+unit,rcheck+"120"+unit,rcheck+"150"+unit,rcheck+"180"+unit,
				rcheck+"240"+unit,rcheck+"300"+unit,rcheck+"360"+unit,rcheck+"420"+unit,
				rcheck+"480"+unit,rcheck+"540"+unit,rcheck+"600"+unit});
		spinAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinCheckType.setAdapter(spinAdapter);

		// Must run after the checksum switch, which sets the flags it reads, and after the
		// adapters are attached, so setSelection has entries to index.
		refreshViews();

		// FORCE_VALUE is read before updateOnOffState so the spinner lock applies.
		// updateOnOffState may swap adapters, which resets the selection, so the stored nonzero
		// onOffState is restored afterwards.
		if (editMode) {
			forceValue = intent.getByteExtra("FORCE_VALUE", (byte) -1);
			updateOnOffState();
			if (forceValue < 0 && iotProgram.configA.onOffState != 0)
				spinSensorOnOff.setSelection(1);
		}

		back.setOnClickListener(clickListener);
		next.setOnClickListener(clickListener);
		txtTargetSensor.setClickable(true);
		txtTargetSensor.setOnClickListener(clickListener);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();

			switch (id) {
			case R.id.imgBack_user_iotprogram2_set_sensor:
				onBackPressed();
				break;

			case R.id.imgNext_user_iotprogram2_set_sensor:
			{
				// Next is refused until a target exists: a nonzero identify timestamp and a
				// non-empty accId string.
				String accIdStr = NetworkUtils.bytesToString(iotProgram.configA.accId);

				if (iotProgram.configA.identify.timestamp == 0 || accIdStr.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.act_user_iotprogram2_action_selcettarget), Toast.LENGTH_SHORT).show();
					return;
				}

				if (isOnOffMode) {
					if (iotProgram.configA.accType == 7) {
						// For accType 7 a forced value of 2-5 is stored as onOffState itself;
						// otherwise only 0 or 1 is stored.
						if (forceValue > 1) {
							iotProgram.configA.onOffState = (short) forceValue;
						} else {
							if (spinSensorOnOff.getSelectedItemPosition() == 0)
								iotProgram.configA.onOffState = 0;
							else
								iotProgram.configA.onOffState = 1;
						}
					} else {
						if (spinSensorOnOff.getSelectedItemPosition() == 0)
							iotProgram.configA.onOffState = 0;
						else
							iotProgram.configA.onOffState = 1;
					}	
				} else {
					// Example: checksum 1 gives defaultOnOff 1, and in special mode that is stored
					// as 0; checksum 3 in special mode stores 1.
					short onOffState = (short) defaultOnOff;
					if (isSpecialMode) {
						if (onOffState != 0) onOffState = 0;
						else onOffState = 1;
					}
					iotProgram.configA.onOffState = onOffState;
				}

				if (isLongTimeMode) {
					String edit = editLongTime.getText().toString();
					// Text that does not parse leaves time at -1, so it fails the same range check
					// as 0. The byte cast turns 250 into -6, which refreshViews masks back to 250.
					int time = -1;
					try {
						time = Integer.parseInt(edit);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (time <= 0 || time > 250) {
						Toast.makeText(getApplicationContext(), getString(R.string.act_user_iotprogram2_condition_timevalue)+"(1-250)", Toast.LENGTH_SHORT).show();
						return;
					}
					iotProgram.configA.delayIndex = (byte) time;
				} else {
					// Only checksum 10 maps the check-type position to a code: 0, 1, 3, 5, 10,
					// then positions 5-18 become 11-24. Other programs store delayIndex 0.
					if (iotProgram.checksum == 10) {
						int time = 0;
						switch (spinCheckType.getSelectedItemPosition()) {
						case 0: time = 0; break;
						case 1: time = 1; break;
						case 2: time = 3; break;
						case 3: time = 5; break;
						case 4: time = 10; break;
						case 5: time = 11; break;
						case 6: time = 12; break;
						case 7: time = 13; break;
						case 8: time = 14; break;
						case 9: time = 15; break;
						case 10: time = 16; break;
						case 11: time = 17; break;
						case 12: time = 18; break;
						case 13: time = 19; break;
						case 14: time = 20; break;
						case 15: time = 21; break;
						case 16: time = 22; break;
						case 17: time = 23; break;
						case 18: time = 24; break;
						default: time = 0; break;
						}
						iotProgram.configA.delayIndex = (byte) time;
					} else {
						iotProgram.configA.delayIndex = 0;
					}
				}

				Intent intent;
				// In edit mode the updated packet goes back to the caller with RESULT_OK instead
				// of opening a further screen.
				if (editMode) {
					intent = new Intent();
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					intent.putExtra("IOTPROG", iotProgram);

					setResult(RESULT_OK, intent);
					finish();
					break;
				}

				if (isActionTarget) {
					intent = new Intent(ActivityUserIotProgram2SetCondition.this, ActivityUserIotProgram2SetAction.class);
				} else if (isNotifyMode) {
					intent = new Intent(ActivityUserIotProgram2SetCondition.this, ActivityUserIotProgram2SetNotify.class);
				} else {
					intent = new Intent(ActivityUserIotProgram2SetCondition.this, ActivityUserIotProgram2SetSchedule.class);
				}

				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				intent.putExtra("IOTPROG", iotProgram);

				// The downstream result returns through onActivityResult under request code 61.
				startActivityForResult(intent, 61);
				break; 
			}
			case R.id.txtTargetSensor_user_iotprogram2_set_sensor: 
			{
				// The selector's result comes back under request 60 and fills configA's target
				// fields.
				Intent intent = new Intent(ActivityUserIotProgram2SetCondition.this, ActivityUserIotProgram2SelectDevice1.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				intent.putExtra("NO_SENSOR", false);
				if (allowRelay)
					intent.putExtra("NO_RELAY", false);
				else
					intent.putExtra("NO_RELAY", true);
				intent.putExtra("ONLY_SELF", onlySelf);
				intent.putExtra("IS_CONDITION", true);
				intent.putExtra("IOT_TYPE", iotProgram.checksum);
				startActivityForResult(intent, 60);
				break;
			}
			}

		}
	};

	DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancelling an alert ends this screen with -77, which callers that follow the same
			// rule pass further up.
			setResult(-77);
			finish();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		dialog.dismissProgress();

		// Matches onResume, which connects only when kind is nonzero.
		if (kind != 0)
			NetClient.getInstance().disconnect();

		receiver.unregister();
		dialog.dismissAlert();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A resume not preceded by onActivityResult closes the screen, for example when the app
		// returns from the background.
		if (resumed) {
			setResult(-77);
			finish();
			return;
		}
		resumed = true;

		receiver.register();
		if (kind != 0) {
			// Only this device's macAddress is passed as the id to connect with.
			long[] ids = new long[]{ device.macAddress };
			NetClient.getInstance().connect(getApplicationContext(), node, kind, ids, receiveListener, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes at or below -77 are forwarded unchanged and the screen finishes without looking at
		// the request code.
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
			return;
		}
		resumed = false;

		// A cancelled or data-less selection returns early and leaves configA unchanged.
		if (requestCode == 60) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				iotProgram.configA.identify = (NetMessage.Header) data.getSerializableExtra("IDENTIFY");
				iotProgram.configA.deviceName = data.getByteArrayExtra("DEVICE_NAME");   
				iotProgram.configA.accType = data.getByteExtra("ACC_TYPE", (byte) 0);
				iotProgram.configA.accName = data.getByteArrayExtra("ACC_NAME");
				iotProgram.configA.accId = data.getByteArrayExtra("ACC_ID");
				forceValue = data.getByteExtra("FORCE_VALUE", (byte) -1);
				// delayIndex is cleared because a new target invalidates the old delay;
				// refreshViews is not run again, so the check-type spinner keeps its position.
				iotProgram.configA.delayIndex = 0;

				updateOnOffState();
			}
			return;
		} else if (requestCode == 61 && resultCode == RESULT_OK && data != null) {
			// A downstream RESULT_OK is copied upward and this screen finishes. Any other result
			// for request 61 leaves the screen open for another try.
			Intent intent = new Intent(data);
			setResult(RESULT_OK, intent);
		} else {
			return;
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void refreshViews() {
		if (iotProgram.configA.accType == 2)
			isAccTypeTwo = true;
		else
			isAccTypeTwo = false;

		if (isOnOffMode) {
			llayoutSensorOnOff.setVisibility(View.VISIBLE);
			updateSensorAdapter();
		} else {
			llayoutSensorOnOff.setVisibility(View.GONE);
		}
		if (isLongTimeMode) {
			llayoutLongTime.setVisibility(View.VISIBLE);
			// delayIndex is a signed byte, so it is masked to 0-255. A stored 0 is shown as 1 so
			// the field starts inside the accepted 1-250 range.
			int time = iotProgram.configA.delayIndex;
			time &= 0xFF;
			if (time <= 0) time = 1;
			editLongTime.setText(Integer.toString(time));
		} else {
			llayoutLongTime.setVisibility(View.GONE);
		}
		if (iotProgram.checksum == 10) {
			llayoutCheckType.setVisibility(View.VISIBLE);

			// The reverse of the Next mapping: code 15 selects position 9. Codes outside the table
			// select position 0.
			switch (iotProgram.configA.delayIndex) {
			case 0: spinCheckType.setSelection(0); break;
			case 1: spinCheckType.setSelection(1); break;
			case 3: spinCheckType.setSelection(2); break;
			case 5: spinCheckType.setSelection(3); break;
			case 10: spinCheckType.setSelection(4); break;
			case 11: spinCheckType.setSelection(5); break;
			case 12: spinCheckType.setSelection(6); break;
			case 13: spinCheckType.setSelection(7); break;
			case 14: spinCheckType.setSelection(8); break;
			case 15: spinCheckType.setSelection(9); break;
			case 16: spinCheckType.setSelection(10); break;
			case 17: spinCheckType.setSelection(11); break;
			case 18: spinCheckType.setSelection(12); break;
			case 19: spinCheckType.setSelection(13); break;
			case 20: spinCheckType.setSelection(14); break;
			case 21: spinCheckType.setSelection(15); break;
			case 22: spinCheckType.setSelection(16); break;
			case 23: spinCheckType.setSelection(17); break;
			case 24: spinCheckType.setSelection(18); break;
			default: spinCheckType.setSelection(0); break;
			}
		} else {
			llayoutCheckType.setVisibility(View.GONE);
		}
	}

	/**
	 * Priority is lock labels, then relay labels, then default labels. Attaching an adapter resets
	 * the spinner to position 0, so callers set the selection afterwards.
	 */
	private void updateSensorAdapter() {
		if (isSpecialMode) {
			spinSensorOnOff.setAdapter(lockAdapter);
		} else if (isOnOffMode && isAccTypeTwo) {
			spinSensorOnOff.setAdapter(relayAdapter);
		} else {
			spinSensorOnOff.setAdapter(defaultAdapter);
		}
	}

	/**
	 * Leaves the label unchanged until a target with a timestamp and an accId is set.
	 */
	private void updateTargetText() {
		if (iotProgram.configA.identify.timestamp == 0)
			return;
		String id = NetworkUtils.bytesToString(iotProgram.configA.accId);
		if (id.equals("")) return;

		String deviceName = NetworkUtils.bytesToString(iotProgram.configA.deviceName);
		String sensorName = NetworkUtils.bytesToString(iotProgram.configA.accName);

		short port = iotProgram.configA.identify.port;
		// For these ports and accType 7, forceValue 2-5 adds the remote mode number forceValue
		// minus 1; for example forceValue 4 adds "3".
		if (port == 310 || port == 322 || port == 341 || port == 351 || port == 319 || port == 320) {
			if (iotProgram.configA.accType == 7) {
				if (forceValue == 2) {
					sensorName = sensorName + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "1";
				} else if (forceValue == 3) {
					sensorName = sensorName + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "2";
				} else if (forceValue == 4) {
					sensorName = sensorName + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "3";
				} else if (forceValue == 5) {
					sensorName = sensorName + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "4";
				} 
			}
		}

		// Shown as "(device)sensor".
		txtTargetSensor.setText("("+deviceName+")"+sensorName);
	}

	/**
	 * isSpecialMode is computed first because updateSensorAdapter, called below, reads it.
	 */
	private void updateOnOffState() {
		String id = NetworkUtils.bytesToString(iotProgram.configA.accId);

		short port = iotProgram.configA.identify.port;
		if (port == 328 || port == 339 || port == 329) {
			if (id.equals("6")) {
				isSpecialMode = true;
			} else {
				isSpecialMode = false;
			}
		} else {
			isSpecialMode = false;
		}

		updateTargetText();

		// Only relay-capable programs refresh isAccTypeTwo here; others keep the value set by
		// refreshViews.
		if (allowRelay) {
			if (iotProgram.configA.accType == 2)
				isAccTypeTwo = true;
			else 
				isAccTypeTwo = false;
		}

		updateSensorAdapter();
		// Re-enabled first, so a lock from an earlier accType 7 forced target is undone when the
		// target changes.
		spinCheckType.setEnabled(true);
		if (forceValue >= 0) {
			if (iotProgram.configA.accType == 7) {
				// A forced mode of 2 or more pins the on/off spinner to position 1 and the
				// check-type spinner to position 0, and locks both.
				if (forceValue > 1) {
					spinSensorOnOff.setSelection(1);
					spinSensorOnOff.setEnabled(false);
					spinCheckType.setSelection(0);
					spinCheckType.setEnabled(false);
				} else {
					if (forceValue == 0)
						spinSensorOnOff.setSelection(0);
					else
						spinSensorOnOff.setSelection(1);
					spinSensorOnOff.setEnabled(false);
				}
			} else {
				if (forceValue == 0)
					spinSensorOnOff.setSelection(0);
				else
					spinSensorOnOff.setSelection(1);
				spinSensorOnOff.setEnabled(false);
			}	
		} else {
			spinSensorOnOff.setEnabled(true);
		}
	}

	NetClient.RecvListener receiveListener = new NetClient.RecvListener() {

		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int event) {
			// Messages for another connection kind are ignored, and kinds 1 and 3 also need a
			// session.
			if (kind != ActivityUserIotProgram2SetCondition.this.kind) {
				return;
			}

			if (kind == 1)
				if (node == null)
					return;

			if (kind == 3)
				if (node == null)
					return;

			// Only messages with byte 1 equal to 0 are examined, and types 28 and 0x42 are
			// skipped.
			if (data[1] == 0x00 && data[2] != 28 && data[2] != 0x42) 
			{
				// Type 126 is acted on only for kind 2. It shows the disconnect alert when minor
				// is 1 and the record id equals this session's timestamp.
				if (data[2] == 126) {
					if (ActivityUserIotProgram2SetCondition.this.kind != 2)
					{
						return ;
					}
					NetMessage netMessage = new NetMessage(data);
					NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
					largeRecord.fromBytes(netMessage.buffer);
					if (largeRecord.minor == 1 && 
							largeRecord.id == ActivityUserIotProgram2SetCondition.this.node.timestamp) 
					{
						dialog.dismissProgress();

						dialog.setNegativeListener(dialogCancelListener);
						dialog.setPositiveListener(null);
						dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)+"("+4+")");
					}
				} else if (data[2] == 118) {
					NetMessage netMessage = new NetMessage(data);
					NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
					flagBlock.fromBytes(netMessage.buffer);
					if (flagBlock.flag == 0) {
						// Only flag 0 for this device's session id and macAddress shows the same
						// alert.
						if (device.sequence == flagBlock.header.sessionId && 
								device.macAddress == flagBlock.header.timestamp) 
						{
							dialog.dismissProgress();

							dialog.setNegativeListener(dialogCancelListener);
							dialog.setPositiveListener(null);
							dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)+"("+4+")");
						}
					}
				}
			}
		}

		// Large data is ignored on this screen.
		@Override
		public void onLargeDataRecv(String data, int kind, byte[] dataBytes) {
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the orientation value is recorded; no layout is reloaded here.
		if(orientation != newConfig.orientation){
			orientation = newConfig.orientation;
		}
	}

}
