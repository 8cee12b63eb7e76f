/*
 * Shows a settings menu for the current camera and routes each row to its own sub-screen. onCreate
 * reads the caller's extras, loads the camera's stored record using HiCamManager's lastTimestamp
 * as the key, hides rows that the mode or the camera's reported command support rules out, and
 * wires the rows to one click listener that starts sub-screens with startActivityForResult. A
 * result code of -77 or lower coming back from a sub-screen is passed up and closes this screen.
 * onResume also closes it with -77 when it is resumed without a child result in between. On back,
 * when a node is present, a changed source choice is saved to the store and -77 is returned.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.box.satrizon.iotshomeplus.ApplicationIOTNoGroup;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.netservice.GuardedConnection;
import com.velrevia.control.HiCamera;

import java.util.ArrayList;
import java.util.List;

import app.device.DeviceRecord;
import app.util.AppDatabase;

public class ActivityUserHicameraUseSetting extends Activity {

  /**
   * Last orientation seen by onConfigurationChanged; -1 until the first configuration change is
   * reported.
   */
  private int orientation = -1;

  /**
   * Session from the "NODE" extra; when non-null the screen works on a CameraHiCam record and
   * shows the source row, otherwise it loads a Camera2 record.
   */
  GuardedConnection.SessionData node;
  /**
   * "KIND" extra, forwarded only to the alarm action and PTZ screens.
   */
  private int kind;
  DeviceRecord device;

  /**
   * Opened in onCreate, replaced near the end of onCreate by an instance on the application
   * context, and closed in onDestroy; onBackPressed writes through it.
   */
  AppDatabase store;
  /**
   * False hides every settings row; forced true when the application's notify mode is on.
   */
  private boolean acceptSetOption;
  private HiCamera hiCamera;

  Spinner sourceSpinner;

  /**
   * Set by the first onResume and cleared by onActivityResult, so a later onResume can tell
   * whether a child screen just returned.
   */
  private boolean resultPending;

  /**
   * onCreate sets exactly one of these two, depending on whether node is present.
   */
  AppDatabase.CameraHiCam currentEntry;
  AppDatabase.Camera2 deviceConfig;

  /**
   * From the "MODE_ENTONE" extra; hides six rows and is forwarded to the alarm action screen.
   */
  private boolean entOneMode;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);

    // Android delivers onActivityResult before onResume, so clearing the flag here keeps the
    // following onResume from closing the screen.
    resultPending = false;
    // For example, a child returning -77 closes this screen too, so the chain of screens unwinds,
    // while RESULT_OK (-1) or RESULT_CANCELED (0) leaves it open.
    if (resultCode <= -77) {
      // pass the close code on to the caller
      setResult(resultCode);
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    // Without a node the source row is hidden, so there is no choice to save.
    if (node == null) {
      super.onBackPressed();
      return;
    }

    long ts = HiCamManager.getInstance().lastTimestamp;

    // A zero timestamp means no camera key is available to look the record up by.
    if (ts == 0L || store == null) {
      super.onBackPressed();
      return;
    }

    // The record is read again so the spinner is compared against the stored value, not the copy
    // loaded in onCreate.
    currentEntry = store.findCameraHiCamByKitMac(ts);

    // For example, stored source 0 with the spinner at position 1 saves 1 and returns -77; an
    // unchanged choice leaves with the default back behavior and result.
    if (currentEntry.source != sourceSpinner.getSelectedItemPosition()) {
      // save the chosen source and close
      currentEntry.source = sourceSpinner.getSelectedItemPosition();
      store.saveCameraHiCam(currentEntry);

      setResult(-77);
      finish();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {

    super.onConfigurationChanged(newConfig);
    // The new orientation is only recorded; the layout is not rebuilt.
    if (orientation != newConfig.orientation) {
      orientation = newConfig.orientation;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_hicamera_use_setting);

    node = (GuardedConnection.SessionData) this.getIntent().getSerializableExtra("NODE");
    kind = getIntent().getIntExtra("KIND", 0);
    device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

    this.acceptSetOption = getIntent().getBooleanExtra("ACCEPT_SETOPT", false);

    this.entOneMode = getIntent().getBooleanExtra("MODE_ENTONE", false);

    // Shared camera instance; when it is null every settings row is hidden below.
    hiCamera = HiCamManager.getInstance().camera;

    // override by notify mode
    if (ApplicationIOTNoGroup.getInstance().notifyEnabled) {
      acceptSetOption = true;
    }

    store = new AppDatabase(this);

    LinearLayout llayoutSource = (LinearLayout) findViewById(R.id.llayoutSource_user_hicamera_use_setting);

    sourceSpinner = (Spinner) findViewById(R.id.spinSource_user_hicamera_use_setting);

    LinearLayout llayoutChangePassword = (LinearLayout) findViewById(R.id.llayoutChangePassword_user_hicamera_use_setting);
    LinearLayout llayoutAlarm = (LinearLayout) findViewById(R.id.llayoutAlarm_user_hicamera_use_setting);
    LinearLayout llayoutHuman = (LinearLayout) findViewById(R.id.llayoutHuman_user_hicamera_use_setting);
    LinearLayout llayoutAlarmAction = (LinearLayout) findViewById(R.id.llayoutAlarmAction_user_hicamera_use_setting);
    LinearLayout llayoutRecordSchedule = (LinearLayout) findViewById(R.id.llayoutRecoedSchedule_user_hicamera_use_setting);
    LinearLayout llayoutAudio = (LinearLayout) findViewById(R.id.llayoutAudio_user_hicamera_use_setting);
    LinearLayout llayoutVideo = (LinearLayout) findViewById(R.id.llayoutVideo_user_hicamera_use_setting);
    LinearLayout llayoutWIFI = (LinearLayout) findViewById(R.id.llayoutWIFI_user_hicamera_use_setting);
    LinearLayout llayoutSDCard = (LinearLayout) findViewById(R.id.llayoutSDCard_user_hicamera_use_setting);
    LinearLayout llayoutTime = (LinearLayout) findViewById(R.id.llayoutTime_user_hicamera_use_setting);
    LinearLayout llayoutPTZ = (LinearLayout) findViewById(R.id.llayoutPTZ_user_hicamera_use_setting);
    LinearLayout llayoutEMail = (LinearLayout) findViewById(R.id.llayoutEMail_user_hicamera_use_setting);
    LinearLayout llayoutFTP = (LinearLayout) findViewById(R.id.llayoutFTP_user_hicamera_use_setting);
    LinearLayout llayoutIP = (LinearLayout) findViewById(R.id.llayoutIP_user_hicamera_use_setting);
    LinearLayout llayoutSystem = (LinearLayout) findViewById(R.id.llayoutSystem_user_hicamera_use_setting);
    LinearLayout llayoutInformation = (LinearLayout) findViewById(R.id.llayoutInformation_user_hicamera_use_setting);

    // The record lookup uses the same lastTimestamp key as onBackPressed, so both read the same
    // entry.
    if (node != null) {

      currentEntry = store.findCameraHiCamByKitMac(HiCamManager.getInstance().lastTimestamp);

      sourceSpinner.setSelection(currentEntry.source);
      deviceConfig = null;
    } else {
      deviceConfig = store.findCameraByKitMac(HiCamManager.getInstance().lastTimestamp);
      currentEntry = null;
    }

    // Either no camera or no permission to change options hides all sixteen rows, including PTZ,
    // which the non-EntOne branch below makes visible again.
    if (hiCamera == null || !acceptSetOption) {
      llayoutChangePassword.setVisibility(View.GONE);
      llayoutAlarm.setVisibility(View.GONE);
      llayoutHuman.setVisibility(View.GONE);
      llayoutAlarmAction.setVisibility(View.GONE);
      llayoutRecordSchedule.setVisibility(View.GONE);
      llayoutAudio.setVisibility(View.GONE);
      llayoutVideo.setVisibility(View.GONE);
      llayoutWIFI.setVisibility(View.GONE);
      llayoutSDCard.setVisibility(View.GONE);
      llayoutTime.setVisibility(View.GONE);
      llayoutPTZ.setVisibility(View.GONE);
      llayoutEMail.setVisibility(View.GONE);
      llayoutFTP.setVisibility(View.GONE);
      llayoutIP.setVisibility(View.GONE);
      llayoutSystem.setVisibility(View.GONE);
      llayoutInformation.setVisibility(View.GONE);
    } else {
      // Outside notify mode a camera type of 2 or more hides the password row; deviceConfig is
      // checked first, and currentEntry only when deviceConfig is null or below type 2.
      if (!ApplicationIOTNoGroup.getInstance().notifyEnabled) {
        if (deviceConfig != null && deviceConfig.cameraType >= 2) {
          llayoutChangePassword.setVisibility(View.GONE);
        } else {
          if (currentEntry != null && currentEntry.cameraType >= 2) {
            llayoutChangePassword.setVisibility(View.GONE);
          }
        }
      }

      // Each of these rows stays visible only when the camera reports support for the given
      // command code.
      if (!hiCamera.getCommandFunction(16795)) {
        llayoutHuman.setVisibility(View.GONE);
      }

      if (!hiCamera.getCommandFunction(28931)) {
        llayoutEMail.setVisibility(View.GONE);
      }

      if (!hiCamera.getCommandFunction(0x410E)) {
        llayoutFTP.setVisibility(View.GONE);
      }
    }

    // for node only
    if (node == null) {
      llayoutSource.setVisibility(View.GONE);
    }

    // Applied after the capability checks, so these rows stay hidden in this mode even when the
    // camera supports them.
    if (entOneMode) {
      llayoutRecordSchedule.setVisibility(View.GONE);
      llayoutVideo.setVisibility(View.GONE);
      llayoutSDCard.setVisibility(View.GONE);
      llayoutPTZ.setVisibility(View.GONE);
      llayoutEMail.setVisibility(View.GONE);
      llayoutFTP.setVisibility(View.GONE);
    } else {
      // This forces PTZ visible even when the block above hid it for a missing camera or refused
      // options; its click listener is attached only here.
      llayoutPTZ.setVisibility(View.VISIBLE);
      llayoutPTZ.setClickable(true);
      llayoutPTZ.setOnClickListener(this.itemClickListener);
    }

    //
    // Source spinner
    //

    List<String> sources = new ArrayList<>();
    sources.add("來源1");
    sources.add("來源2");
    ArrayAdapter<String> deviceAdapter = new ArrayAdapter<String>(this,
        R.layout.simple_spinner_item_fix, sources);
    deviceAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    sourceSpinner.setAdapter(deviceAdapter);
    // The selection made earlier in onCreate ran before the spinner had an adapter, so it is
    // applied again now that positions 0 and 1 exist.
    if (currentEntry != null) {
      sourceSpinner.setSelection(currentEntry.source);
    }

    // Starts cleared so the first onResume sets it rather than closing the screen.
    resultPending = false;

    // The store opened on the activity context is closed, and the application-context instance
    // becomes the one used by onBackPressed and onDestroy.
    store.close();
    store = new AppDatabase(getApplicationContext());

    // Listeners are attached to every row, hidden ones included; rows set to GONE cannot receive
    // clicks.
    llayoutChangePassword.setClickable(true);
    llayoutChangePassword.setOnClickListener(this.itemClickListener);

    llayoutAlarm.setClickable(true);
    llayoutAlarm.setOnClickListener(this.itemClickListener);

    llayoutHuman.setClickable(true);
    llayoutHuman.setOnClickListener(this.itemClickListener);

    llayoutAlarmAction.setClickable(true);
    llayoutAlarmAction.setOnClickListener(this.itemClickListener);

    llayoutRecordSchedule.setClickable(true);
    llayoutRecordSchedule.setOnClickListener(this.itemClickListener);

    llayoutAudio.setClickable(true);
    llayoutAudio.setOnClickListener(this.itemClickListener);

    llayoutVideo.setClickable(true);
    llayoutVideo.setOnClickListener(this.itemClickListener);

    llayoutWIFI.setClickable(true);
    llayoutWIFI.setOnClickListener(this.itemClickListener);

    llayoutSDCard.setClickable(true);
    llayoutSDCard.setOnClickListener(this.itemClickListener);

    llayoutTime.setClickable(true);
    llayoutTime.setOnClickListener(this.itemClickListener);

    llayoutEMail.setClickable(true);
    llayoutEMail.setOnClickListener(this.itemClickListener);

    llayoutFTP.setClickable(true);
    llayoutFTP.setOnClickListener(this.itemClickListener);

    llayoutIP.setClickable(true);
    llayoutIP.setOnClickListener(this.itemClickListener);

    llayoutSystem.setClickable(true);
    llayoutSystem.setOnClickListener(this.itemClickListener);

    llayoutInformation.setClickable(true);
    llayoutInformation.setOnClickListener(this.itemClickListener);
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();
    // Null-checked because onDestroy can run without the store having been assigned.
    if (store != null) {
      store.close();
    }
  }

  @Override
  public void onPause() {

    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // resumed a second time without returning from a child screen: close
    if (resultPending) {
      setResult(-77);
      finish();
    } else {
      resultPending = true;
    }
  }

  View.OnClickListener itemClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Stays null for unknown view ids, so such clicks start nothing.
      Intent intent = null;

      switch (v.getId()) {
      case R.id.llayoutChangePassword_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingChangePassword.class);
        break;
      }
      case R.id.llayoutAlarm_user_hicamera_use_setting: {
        // The extended alarm screen is chosen only when the camera reports support for this
        // command and getmold returns 0; any other combination opens the plain alarm screen.
        int version = hiCamera.getmold();

        boolean exMode = hiCamera.getCommandFunction(0x4182);

        if (exMode && version == 0) {
          intent = new Intent(ActivityUserHicameraUseSetting.this,
              ActivityUserHicameraUseSettingAlarmExt.class);
        } else {
          intent = new Intent(ActivityUserHicameraUseSetting.this,
              ActivityUserHicameraUseSettingAlarm.class);
        }
        break;
      }
      case R.id.llayoutHuman_user_hicamera_use_setting: {
        // The human screen gets only the node, unlike the alarm action screen below, which also
        // receives kind, device and the EntOne flag.
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingHuman.class);
        intent.putExtra("NODE", node);
        break;
      }
      case R.id.llayoutAlarmAction_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingAlarmAction.class);
        intent.putExtra("NODE", node);
        intent.putExtra("KIND", kind);
        intent.putExtra("DEVICE", device);
        intent.putExtra("MODE_ENTONE", entOneMode);
        break;
      }
      case R.id.llayoutRecoedSchedule_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingSchedule.class);
        break;
      }
      case R.id.llayoutAudio_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingAudio.class);
        break;
      }
      case R.id.llayoutVideo_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingVideo.class);
        break;
      }
      case R.id.llayoutWIFI_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingWifi.class);
        break;
      }
      case R.id.llayoutSDCard_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingSDCard.class);
        break;
      }
      case R.id.llayoutTime_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingTime.class);
        break;
      }
      case R.id.llayoutPTZ_user_hicamera_use_setting: {
        // PTZ receives node, kind and device but not the EntOne flag, since this row has no
        // listener in that mode.
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingInvPTZ.class);
        intent.putExtra("NODE", node);
        intent.putExtra("KIND", kind);
        intent.putExtra("DEVICE", device);
        break;
      }
      case R.id.llayoutEMail_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingEMail.class);
        break;
      }
      case R.id.llayoutFTP_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingFTP.class);
        break;
      }
      case R.id.llayoutIP_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingSetIP.class);
        break;
      }
      case R.id.llayoutSystem_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingSystem.class);
        break;
      }
      case R.id.llayoutInformation_user_hicamera_use_setting: {
        intent = new Intent(ActivityUserHicameraUseSetting.this,
            ActivityUserHicameraUseSettingInformation.class);
        break;
      }
      default:
        break;
      }

      if (intent != null) {
        // onActivityResult acts on the result code alone, so request code 10 is never compared
        // there.
        startActivityForResult(intent, 10);
      }
    }
  };
}
