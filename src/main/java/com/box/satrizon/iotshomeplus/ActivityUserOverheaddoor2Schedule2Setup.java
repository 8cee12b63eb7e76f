/*
 * Edits one weekly schedule entry for a door device (its name, start time and weekday set) and
 * hands the edited entry back to the calling screen together with the device. onCreate reads the
 * session, connection kind, device, entry and relay index from the intent, fills in defaults for a
 * new entry, labels the target relay and binds one shared click handler. onResume opens a
 * NetClient connection when kind is nonzero, and onPause closes it. The receive listener updates
 * the device from matching records or raises an alert, and the connect listener retries through a
 * ConnectWaiter before alerting. Result -77, whether from an alert button, a second resume or any
 * child screen, finishes this screen with -77 in turn.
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

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import java.util.Arrays;
import java.util.Locale;

public class ActivityUserOverheaddoor2Schedule2Setup extends Activity
{

  /**
   * Owns the progress spinner and the alert dialogs; it is created in onCreate, so both network
   * listeners and onPause rely on onCreate having run first.
   */
  private DialogManager dialogManager;
  /**
   * Passed to NetClient.connect in onResume and to every ConnectWaiter, so messages arriving
   * during a retry go through the same filtering.
   */
  NetClient.RecvListener recvListener = new NetClient.RecvListener()
  {
    @Override
    public void onLargeDataRecv(String s, int i, byte[] bytes)
    {

    }

    @Override
    public void onRecv(byte[] bytes, GuardedConnection.SessionData sessionData, int i, int i1)
    {
      // Drops messages from a connection of another kind; kinds 1 and 3 also need a session object
      // before anything is parsed.
      if (i != kind) {return;}
      if (i == 1 && sessionData == null) {return;}
      if (i == 3 && sessionData == null) {return;}

      // Only frames whose second byte is zero are handled, and the third byte picks how the
      // payload is parsed; any other value is ignored.
      if (bytes[1] == 0)
      {
        if (bytes[2] == 28 || bytes[2] == 66)
        {
          NetMessage buf = new NetMessage(bytes);
          NetMessage.FullRecord2 record = new NetMessage.FullRecord2();
          record.fromBytes(buf.buffer);
          if ((node == null) || (kind == 0)) {return;}
          // A record is applied only when its session id, timestamp and flags equal the device's
          // sequence, macAddress and kind, so records for another device leave this one unchanged.
          if ((record.header.sessionId != device.sequence) ||
              (record.header.timestamp != device.macAddress) ||
              (record.header.flags != device.kind)) {return;}
          device.loadMessage2(record);
        } else if (bytes[2] == 118)
        {
          NetMessage buf = new NetMessage(bytes);
          NetMessage.FlagBlock record = new NetMessage.FlagBlock();
          record.fromBytes(buf.buffer);
          // A zero flag whose header matches this device's sequence and macAddress ends the
          // spinner and shows the failure alert with text code 4; its button finishes the screen
          // with -77.
          if (record.flag != 0) {return;}
          if (device.sequence != record.header.sessionId || device.macAddress != record.header.timestamp) {return;}

          dialogManager.dismissProgress();
          dialogManager.setNegativeListener(dialogClickListener);
          dialogManager.setPositiveListener(null);
          dialogManager.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
        }
        else if (bytes[2] == 126)
        {
          // This branch applies only to kind 2 connections and needs minor 1 plus a record id
          // equal to the session's timestamp before it shows the same alert.
          if (kind != 2) {return;}
          NetMessage buf = new NetMessage(bytes);
          NetMessage.LargeRecord record = new NetMessage.LargeRecord();
          record.fromBytes(buf.buffer);
          if (record.minor != 1) {return;}
          if (node.timestamp != record.id) {return;}

          dialogManager.dismissProgress();
          dialogManager.setNegativeListener(dialogClickListener);
          dialogManager.setPositiveListener(null);
          dialogManager.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
        }
      }
    }

  };

  NetClient.ConnectListener connectListener = new NetClient.ConnectListener(){

    @Override
    public void onConnectComplete(GuardedConnection.SessionData sessionData, int i)
    {
      // A null session is ignored; otherwise any pending retry is dropped, and the reported
      // session and kind replace the ones from the intent before the service state is requested.
      if (sessionData == null) {return;}
      connectWaiter = null;
      dialogManager.dismissProgress();
      node = sessionData;
      kind = i;
      NetClient.getInstance().getServiceState();
    }

    @Override
    public void onLargeDataFail(String mac, int errorCode)
    {
      // n/a
    }

    @Override
    public void onConnectFail(int i, GuardedConnection.SessionData sessionData, int i2)
    {
      // Failures for another session timestamp or another connection kind are ignored.
      if ((sessionData == null) || (sessionData.timestamp != node.timestamp)) {return;}
      if (kind != i2) {return;}
      // A failure that arrives while a waiter exists is lifted by 10000 so it takes the alert path
      // below; for example code 3 becomes 10003 and the alert shows the text for 3.
      if (connectWaiter != null) {i += 10000;}

      if (i >= 10000)
      {
        dialogManager.dismissProgress();
        dialogManager.setNegativeListener(dialogClickListener);
        dialogManager.setPositiveListener(null);
        dialogManager.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), i-10000));
        return;
      }
      // While a waiter is still running, later failures are ignored so only one retry loop exists;
      // otherwise a new waiter is started with the failure code, the session, kind, the device
      // macAddress and both listeners.
      if ((connectWaiter != null) && (connectWaiter.isRunning())) {return;}
      if (!dialogManager.isProgressShowing()) { dialogManager.showSpinner(); }
      connectWaiter = new ConnectWaiter(ActivityUserOverheaddoor2Schedule2Setup.this, i, node, kind, new long[]{device.macAddress}, recvListener, connectListener);
      connectWaiter.start();
    }

  };

  /**
   * Null means no retry is in progress; it is cleared on a successful connect and, after being
   * stopped, in onPause.
   */
  ConnectWaiter connectWaiter;

  /**
   * Copies every editable schedule field into its view; onCreate calls it once after all views are
   * bound.
   */
  private void refreshAll()
  {
    updateNameField();
    updateStartTimeText();
    updateEndTimeText();
    refreshWeekdays();
  }

  private void updateEndTimeText()
  {
    // Locale.US with %02d pads to two ASCII digits, so endHour 23 and endMinute 5 show as "23:05"
    // after the stop label.
    String hour = String.format(Locale.US, "%02d", schedule.endHour);
    String minute = String.format(Locale.US, "%02d", schedule.endMinute);
    endTimeText.setText(getString(R.string.act_user_shareaccount_add_stopdate) + " " + hour + ":" + minute);
  }

  private void updateNameField()
  {
    String s = NetworkUtils.bytesToString(schedule.nameBytes);
    nameEdit.setText(s);
  }

  private void updateStartTimeText()
  {
    String hour = String.format(Locale.US, "%02d", schedule.startHour);
    String minute = String.format(Locale.US, "%02d", schedule.startMinute);
    startTimeText.setText(getString(R.string.act_user_shareaccount_add_startdate) + " " + hour + ":" + minute);
  }

  private void refreshWeekdays()
  {
    this.updateWeekdayColors();
  }

  /**
   * Bit 0 (value 1) is Sunday through bit 6 (value 64) for Saturday; a set bit shows the day in
   * black and a clear bit in light grey, so the default 127 shows all seven days black.
   */
  private void updateWeekdayColors()
  {
    if (schedule == null) {return;}

    if ((schedule.weekdays & 1) > 0) { sunText.setTextColor(0xff000000); }
    else { sunText.setTextColor(0xffd0d0d0); }

    if ((schedule.weekdays & 2) > 0) { monText.setTextColor(0xff000000); }
    else { monText.setTextColor(0xffd0d0d0); }

    if ((schedule.weekdays & 4) > 0) { tueText.setTextColor(0xff000000); }
    else { tueText.setTextColor(0xffd0d0d0); }

    if ((schedule.weekdays & 8) > 0) { wedText.setTextColor(0xff000000); }
    else { wedText.setTextColor(0xffd0d0d0); }

    if ((schedule.weekdays & 16) > 0) { thuText.setTextColor(0xff000000); }
    else { thuText.setTextColor(0xffd0d0d0); }

    if ((schedule.weekdays & 32) > 0) { friText.setTextColor(0xff000000); }
    else { friText.setTextColor(0xffd0d0d0); }

    if ((schedule.weekdays & 64) > 0) { satText.setTextColor(0xff000000); }
    else { satText.setTextColor(0xffd0d0d0); }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // -77 from a child is passed straight up so the whole chain of screens closes.
    if (resultCode == -77)
    {
      setResult(-77);
      finish();
      return;
    }

    // Clearing the flag here lets the onResume that follows a child's return proceed instead of
    // finishing the screen.
    resumedOnce = false; // reset flag on return from child activity
    if (requestCode == 42)
    {
      if ((resultCode == RESULT_OK) && (data != null))
      {
        // Request 42 is the weekday picker; a missing WEEKDAY extra reads as 0 and clears every
        // day.
        byte weekdayBitset = data.getByteExtra("WEEKDAY", (byte) 0);
        schedule.weekdays = weekdayBitset;
        refreshWeekdays();
        return;
      }
    }
  }

  public void onBackPressed()
  {
    // Only an existing entry (index not -1) is returned on back; a new entry goes through the
    // default back handling and is not returned.
    if ((device != null) && (schedule != null) && (schedule.index != -1))
    {
      // The typed name is encoded with the platform default charset and zero-padded or truncated
      // to exactly 32 bytes.
      schedule.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 32);
      schedule.action = 1;

      Intent _result = new Intent();
      _result.putExtra("DEVICE", device);
      _result.putExtra("SCHEDULE", schedule);
      setResult(RESULT_OK, _result);
      finish();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Holds the last orientation seen, -1 until the first configuration change; it is only recorded,
   * not used.
   */
  int orientation = -1;
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);

    if (orientation != config.orientation) {
      orientation = config.orientation;
    }
  }

  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_user_overheaddoor2_schedule2_setup);

    node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
    kind = getIntent().getIntExtra("KIND", 0);
    device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
    schedule = (NetMessage.GroupEntry) getIntent().getSerializableExtra("SCHEDULE");
    // A missing RELAY_INDEX defaults to 3 and a missing KIND to 0, which means no connection is
    // opened.
    relayIndex = getIntent().getByteExtra("RELAY_INDEX", (byte) 3);

    dialogManager = new DialogManager(this);
    foregroundReceiver = new Receive_Foreground(this);
    resumedOnce = false;

    final ImageView _buttonBack = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_schedule2_setup);
    final ImageView _buttonSetup = (ImageView) findViewById(R.id.imgSetup_user_overheaddoor_schedule2_setup);
    LinearLayout _buttonSelectWeek = (LinearLayout) findViewById(R.id.llayoutWeek_user_overheaddoor_schedule2_setup);
    LinearLayout _buttonSelectStartTime = (LinearLayout) findViewById(R.id.llayoutStartTime_user_overheaddoor_schedule2_setup);
    LinearLayout _buttonSelectEndTime = (LinearLayout) findViewById(R.id.llayoutEndTime_user_overheaddoor_schedule2_setup);

    nameEdit = (EditTextByteLength) findViewById(R.id.editName_user_overheaddoor_schedule2_setup);
    relayText = (TextView) findViewById(R.id.txtTargetRelayContent_user_overheaddoor_schedule2_setup);
    monText = (TextView) findViewById(R.id.txtWeekMon_user_overheaddoor_schedule2_setup);
    tueText = (TextView) findViewById(R.id.txtWeekTus_user_overheaddoor_schedule2_setup);
    wedText = (TextView) findViewById(R.id.txtWeekWeb_user_overheaddoor_schedule2_setup);
    thuText = (TextView) findViewById(R.id.txtWeekThu_user_overheaddoor_schedule2_setup);
    friText = (TextView) findViewById(R.id.txtWeekFri_user_overheaddoor_schedule2_setup);
    satText = (TextView) findViewById(R.id.txtWeekSat_user_overheaddoor_schedule2_setup);
    sunText = (TextView) findViewById(R.id.txtWeekSun_user_overheaddoor_schedule2_setup);
    startTimeText = (TextView) findViewById(R.id.txtStartTime_user_overheaddoor_schedule2_setup);
    endTimeText = (TextView) findViewById(R.id.txtEndTime_user_overheaddoor_schedule2_setup);

    // No SCHEDULE extra means a new entry: index -1 marks it new, all seven days are set and the
    // end time is 23:59, while the start fields keep their defaults.
    if (schedule == null)
    {
      schedule = new NetMessage.GroupEntry();
      schedule.index = -1;
      schedule.nameBytes = Arrays.copyOf("ScheduleName".getBytes(), 32);
      schedule.action = 1;
      schedule.weekdays = 127;
      schedule.endHour = 23;
      schedule.endMinute = 59;
    } else {
      // An existing entry hides the setup button, so it can only be returned through back.
      _buttonSetup.setVisibility(View.INVISIBLE);
    }

    // The wording of the relay label depends on device.deviceTypeCode and auxiliaryInfo. Depending on the
    // branch, relayIndex is tested against 0 or 3.
    if (device.deviceTypeCode == 0x13C)
    {
      if (relayIndex == 0) { relayText.setText("關"); } // close
      else { relayText.setText("開"); } // open
    } else if ((device.deviceTypeCode == 0x13A) || (device.doorInfo.auxiliaryInfo != 0))
    {
      if (relayIndex == 3) { relayText.setText("左"); } // left
      else { relayText.setText("右"); } // right
    } else {
      if (relayIndex == 3) { relayText.setText("上"); } // up
      else { relayText.setText("下"); } // down
    }

    // The end-time row is hidden and gets no click listener, so the end time keeps the value from
    // the entry or the 23:59 default.
    _buttonSelectEndTime.setVisibility(View.GONE);

    refreshAll();

    _buttonBack.setClickable(true);
    _buttonBack.setOnClickListener(clickListener);
    _buttonSetup.setClickable(true);
    _buttonSetup.setOnClickListener(clickListener);
    _buttonSelectWeek.setClickable(true);
    _buttonSelectWeek.setOnClickListener(clickListener);
    _buttonSelectStartTime.setClickable(true);
    _buttonSelectStartTime.setOnClickListener(clickListener);
  }

  /**
   * Finishing with -77 tells the caller to close as well, matching how onActivityResult handles
   * -77 from children.
   */
  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      setResult(-77);
      finish();
    }
  };

  /**
   * Set by the first onResume; a later resume that no child result has cleared finishes the screen
   * with -77.
   */
  private boolean resumedOnce;

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
  TextView startTimeText;
  TextView endTimeText;
  EditTextByteLength nameEdit;

  TextView relayText;

  TextView monText;
  TextView tueText;
  TextView wedText;
  TextView thuText;
  TextView friText;
  TextView satText;
  TextView sunText;

  View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view) 
    {
      // Only the two time-picker cases break out of the switch to reach tpd.show(); every other
      // case returns, so tpd is never shown while null.
      TimePickerDialog tpd = null;
      switch (view.getId()) {
        case R.id.imgBack_user_overheaddoor_schedule2_setup: {
          onBackPressed();
          return;
        }
        case R.id.llayoutWeek_user_overheaddoor_schedule2_setup: {
          // The weekday picker gets the current bit set and request code 42, which
          // onActivityResult checks.
          Intent _intent = new Intent(ActivityUserOverheaddoor2Schedule2Setup.this, ActivityUserLCBoxSchedule2SelectWeek.class);
          _intent.putExtra("DEVICE", device);
          _intent.putExtra("NODE", node);
          _intent.putExtra("KIND", kind);
          _intent.putExtra("WEEKDAY", schedule.weekdays);
          startActivityForResult(_intent, 42);
          return;
        }
        case R.id.llayoutStartTime_user_overheaddoor_schedule2_setup:
          tpd = new TimePickerDialog(ActivityUserOverheaddoor2Schedule2Setup.this, new TimePickerDialog.OnTimeSetListener()
          {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
              // The 24-hour picker gives 0-23 and 0-59, which fit in a byte.
              schedule.startHour = (byte)hourOfDay;
              schedule.startMinute = (byte)minute;
              updateStartTimeText();
            }
          }, schedule.startHour, schedule.startMinute, true);
          break;
        case R.id.llayoutEndTime_user_overheaddoor_schedule2_setup:
          tpd = new TimePickerDialog(ActivityUserOverheaddoor2Schedule2Setup.this, new TimePickerDialog.OnTimeSetListener()
          {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
              schedule.endHour = (byte)hourOfDay;
              schedule.endMinute = (byte)minute;
              updateEndTimeText();
            }
          }, schedule.endHour, schedule.endMinute, true);
          break;
        case R.id.imgSetup_user_overheaddoor_schedule2_setup: {
          // Saves the same way onBackPressed does, but also for new entries, since this button is
          // visible only for them.
          schedule.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 32);
          schedule.action = 1;
          Intent _result = new Intent();
          _result.putExtra("DEVICE", device);
          _result.putExtra("SCHEDULE", schedule);
          setResult(RESULT_OK, _result);
          finish();
          return;
        }
        default:
          return;
      }
      tpd.show();
    }

  };

  @Override
  protected void onPause()
  {
    super.onPause();
    // The typed name is copied into the schedule before the connection and dialogs are torn down,
    // so it survives a pause.
    dialogManager.dismissProgress();
    schedule.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 32);
    // A disconnect is only needed when onResume connected, which happens only for a nonzero kind.
    if (kind != 0) { NetClient.getInstance().disconnect(); }
    foregroundReceiver.unregister();
    if (connectWaiter != null) { connectWaiter.stop(); connectWaiter = null; }
    dialogManager.dismissAlert();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // A second resume without a child's return in between finishes with -77 instead of
    // reconnecting.
    if (resumedOnce) {
      setResult(-77);
      finish();
      return;
    }
    resumedOnce = true;
    foregroundReceiver.register();

    if (kind != 0)
    { NetClient.getInstance().connect(getApplicationContext(), node, kind, new long[] {device.macAddress}, recvListener, connectListener); }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }
  /**
   * Zero means no network connection; onConnectComplete replaces it with the kind reported by the
   * connection.
   */
  private int kind;
  private Receive_Foreground foregroundReceiver;




  GuardedConnection.SessionData node;
  DeviceRecord device;
  /**
   * The entry being edited; the pickers, onPause and the save paths write into it, and it is
   * returned in the SCHEDULE extra.
   */
  NetMessage.GroupEntry schedule;
  /**
   * Only chooses the relay label in onCreate; whether it is compared with 0 or 3 depends on the
   * device type.
   */
  private byte relayIndex;

}
