/*
 * Shows and edits the settings of one networked relay and sensor box held in a DeviceRecord:
 * sensor names and enable bits, relay names and restore times, an alert bit, and for code 351
 * three 433 buttons. onCreate takes the record, node and kind from the launching Intent, keeps a
 * copy as the baseline and shapes the layout by deviceTypeCode. onResume connects through the
 * NetClient singleton, and onConnectComplete reloads the record from the node's list unless a
 * child screen has just returned edits. On back, a difference from the baseline asks whether to
 * save. Saving starts a worker thread that resends packets every few seconds, while onRecv waits
 * for the reply that finishes the screen, for a failure packet, or for the 8 second timeout.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;

public class ActivityUserLCBoxSetting extends Activity
{
    /**
     * Device codes accepted in the port field of a status packet (subtype 28 or 66); a status from
     * any other model is dropped in onRecv. The same seven codes are the ones onCreate gives their
     * own layout and normalPollTask or button433PollTask their own packet.
     */
    public static final short [] SUPPORTED_MODELS = {15, 307, 326, 340, 351, 346, 347};

    /**
     * Shows the progress spinner and the alert; its button listeners are shared, so each alert
     * sets its own negative and positive handlers right before it is shown.
     */
    private DialogManager dialog;
    private Receive_Foreground foregroundReceiver;
    /**
     * Retry waiter created on the first connect failure; while it is non-null a further failure is
     * treated as final in onConnectFail. It is cleared on connect success and in onPause.
     */
    private ConnectWaiter connectTask;

    /**
     * Session of the device; taken from the Intent, replaced by the node given to
     * onConnectComplete, and its timestamp identifies this node in connect failures and in subtype
     * 126 packets.
     */
    GuardedConnection.SessionData node;
    /**
     * Connection kind from the Intent. 0 means no connection is made and back leaves without a
     * change check; 1, 2 and 3 pick which node list the record is reloaded from.
     */
    private int kind;
    /**
     * True once the screen has connected for the current visit; onActivityResult clears it so that
     * returning from a child reconnects instead of closing the screen.
     */
    private boolean resumed;

    /**
     * Working copy that the widgets edit and that the save worker sends.
     */
    private DeviceRecord device;
    ToggleButton alertToggle;
    TextView sensor1Text;
    TextView sensor2Text;
    TextView sensor3Text;
    ToggleButton sensor1Toggle;
    ToggleButton sensor2Toggle;
    ToggleButton sensor3Toggle;
    TextView relay1Text;
    TextView relay2Text;
    TextView relay3Text;
    TextView relay4Text;
    TextView relay5Text;
    Spinner relay1Spinner;
    Spinner relay2Spinner;
    Spinner relay3Spinner;
    Spinner relay4Spinner;
    Spinner relay5Spinner;
    /**
     * Baseline the working copy is compared with on back; reset on each reload and also rewritten
     * by incoming status and extended records, so the comparison follows the device's own reports.
     */
    private DeviceRecord savedDevice;
    /**
     * Set when a child screen returns, so the next onConnectComplete keeps the local edits instead
     * of overwriting them from the node's list; that call clears it.
     */
    private boolean refreshPending;

    /**
     * 433 buttons for relays 3 to 5, used only for code 351: their names fill the relay rows, each
     * is passed to and replaced by the relay screen, and button433PollTask sends all three.
     */
    NetMessage.AddCamAccount relay3Button;
    NetMessage.AddCamAccount relay4Button;
    NetMessage.AddCamAccount relay5Button;

    /**
     * Set when the relay screen returns a button; for code 351 this flag alone decides whether
     * back asks to save.
     */
    private boolean button433Changed = false;

    /**
     * Last orientation reported to onConfigurationChanged; -1 until the first change.
     */
    private int orientation = -1;

    /**
     * True while refreshViews sets widgets, so spinnerListener ignores selections made during that
     * time instead of writing them back into the record.
     */
    private boolean updatingUi;
    /**
     * Worker state: phase 0 sends the status packet and phase 1 the character record, while
     * tickCount counts 60 ms ticks since the last send. onRecv moves phase to 1 under the
     * activity's lock.
     */
    private int tickCount;
    private int phase;
    /**
     * Written on the UI thread and read by the worker on every tick, hence volatile; setting it
     * ends the worker at its next check.
     */
    private volatile boolean stopped;
    private Thread workerThread;

    public ActivityUserLCBoxSetting()
    {
        new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                }
            }
        };
    }

    /**
     * -77 is passed on: it becomes this screen's result and control falls through to finish. Any
     * other result clears resumed so that onResume reconnects. Request code 0 stops there, while
     * 62 (the relay and sensor screens) merges the returned DEVICE, takes a returned 433 button
     * for 351, and then either finishes with NEED_FINISH passed up or refreshes the views.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -77)
        {
            setResult(-77);
        } else
        {
            // Cleared before the request code check, so every child return, code 0 included, leads
            // to a reconnect in the onResume that follows rather than to -77.
            resumed = false;
            switch(requestCode)
            {
                default:
                    return;

                case 62:
                    break;
            }
            // A cancelled or empty return keeps the current edits; refreshPending stops the
            // reconnect from reloading over them.
            if (resultCode != RESULT_OK || data == null)
            {
                refreshPending = true;
                refreshViews();
                return;
            }
            DeviceRecord device = (DeviceRecord)data.getSerializableExtra("DEVICE");
            // The returned record is folded into the existing working copy through assign;
            // savedDevice, a separate copy, stays as the baseline.
            this.device.assign(device);

            if(this.device.deviceTypeCode == 351){
                // DEVICE_NO tells which relay the returned button belongs to; a number other than
                // 3, 4 or 5 still sets button433Changed without replacing any button.
                NetMessage.AddCamAccount button = (NetMessage.AddCamAccount)data.getSerializableExtra("Button433");
                int nResult = data.getIntExtra("DEVICE_NO", 0);
                if(button != null){
                    if(nResult == 3){
                        relay3Button = button;
                    }else if(nResult == 4){
                        relay4Button = button;
                    }else if(nResult == 5){
                        relay5Button = button;
                    }
                    button433Changed = true;
                }
            }

            // NEED_FINISH from the child closes this screen too and hands the merged record and
            // the flag up to the caller.
            if (data.getBooleanExtra("NEED_FINISH", false))
            {
                Intent intent = new Intent();
                intent.putExtra("DEVICE", this.device);
                intent.putExtra("NEED_FINISH", true);
                setResult(RESULT_OK, intent);
                finish();
                return;
            } else
            {
                refreshPending = true;
                refreshViews();
                return;
            }
        }
        // Reached only when resultCode is -77.
        finish();
    }

    /**
     * Kind 0 leaves without a change check. Otherwise the alert toggle is folded into bit 7 of
     * notifyBits before the device is compared with its baseline.
     */
    @Override
    public void onBackPressed()
    {
        boolean changed;
        if (kind == 0)
        {
            super.onBackPressed();
            return;
        }
        if (device == null)
            return;

        // Code 351 hides the alert row, so its toggle is not folded. Example: notifyBits 0x05 with
        // the toggle on becomes 0x85; with it off, 0x85 & 0x7F gives 0x05 back.
        if(device.deviceTypeCode != 351) {
            if (alertToggle.isChecked())
            {
                device.calibration.notifyBits |= 0x80;
            } else
            {
                device.calibration.notifyBits &= 0x7F;
            }
        }

        if(device.deviceTypeCode == 351){
            // For 351 the record compare is not used; only button433Changed counts.
            if(button433Changed){
                // put the edited buttons back into the device's button list by their label
                for(int i=0; i<device.wirelessBoxInfo.camAccounts.length; i++){
                    // Empty slots are skipped. Each slot whose label reads 3, 4 or 5 takes the
                    // matching edited button, so a list with none of those labels changes nothing
                    // yet still counts as changed.
                    if (device.wirelessBoxInfo.camAccounts[i]==null)
                        continue;
                    String strLabel = NetworkUtils.bytesToString(device.wirelessBoxInfo.camAccounts[i].labelBytes);
                    if(strLabel.equals("3")){
                        device.wirelessBoxInfo.camAccounts[i] = relay3Button;
                    }else if(strLabel.equals("4")){
                        device.wirelessBoxInfo.camAccounts[i] = relay4Button;
                    }else if(strLabel.equals("5")){
                        device.wirelessBoxInfo.camAccounts[i] = relay5Button;
                    }
                }
                changed = true;
            }else{
                changed = false;
            }
        }else {
            // matchesByCode compares the working copy with the baseline under the baseline's own
            // type code.
            changed = !device.matchesByCode(savedDevice, savedDevice.deviceTypeCode);
        }


        // The negative button runs confirmChangeListener, which saves, and the positive one runs
        // discardListener, which leaves without saving.
        if (changed)
        {
            dialog.setNegativeListener(confirmChangeListener);
            dialog.setPositiveListener(discardListener);
            dialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
        } else
        {
            super.onBackPressed();
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only the value is recorded; nothing is rebuilt on a change.
        if (orientation != newConfig.orientation)
            orientation = newConfig.orientation;
    }

    /**
     * Reads the Intent, shapes the layout by device code, fills the spinners and wires the
     * listeners; connecting is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_lcbox_setting);
        AppLogger.logInfo("ActivityUserLCBoxSetting", "onCreate");

        dialog = new DialogManager(this);
        // Until a save is confirmed, the alert's negative button closes the screen with -77.
        dialog.setNegativeListener(finishListener);

        // Started in onResume and stopped in onPause.
        foregroundReceiver = new Receive_Foreground(this);

        // DEVICE is read before the kind 0 check, so the passed record's type code decides whether
        // the three 433 extras are read.
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        if(device.deviceTypeCode == 351){
            // the 433 buttons of relays 3 to 5 come as separate extras
            relay3Button = (NetMessage.AddCamAccount)getIntent().getSerializableExtra("Button433_03");
            relay4Button = (NetMessage.AddCamAccount)getIntent().getSerializableExtra("Button433_04");
            relay5Button = (NetMessage.AddCamAccount)getIntent().getSerializableExtra("Button433_05");
        }

        // Kind 0 replaces any passed record with a default one: code 307, relay2RestoreTime 5 and relay3RestoreTime 10. In
        // the spinners this is relay2 at index 2 and relay3 at index 3.
        if (kind == 0)
        {
            device = new DeviceRecord((short)307);
            device.calibration.relay2RestoreTime = 5;
            device.calibration.relay3RestoreTime = 10;
        }
        // Baseline for the back-press compare, taken after the kind 0 replacement so it matches
        // the record the screen starts with.
        if (device != null)
        {
            savedDevice = device.copy();
        }

        // resumed false makes the first onResume connect rather than close.
        resumed = false;
        updatingUi = false;

        ImageView imgBack;
        LinearLayout layoutSensor1;
        LinearLayout layoutSensor2;
        LinearLayout layoutSensor3;
        LinearLayout layoutRelay1;
        LinearLayout layoutRelay2;
        LinearLayout layoutRelay3;
        LinearLayout layoutRelay4;
        LinearLayout layoutRelay5;
        imgBack = (ImageView)findViewById(R.id.imgBack_user_lcbox_setting);
        layoutSensor1 = (LinearLayout)findViewById(R.id.llayoutSensor1_user_lcbox_setting);
        layoutSensor2 = (LinearLayout)findViewById(R.id.llayoutSensor2_user_lcbox_setting);
        layoutSensor3 = (LinearLayout)findViewById(R.id.llayoutSensor3_user_lcbox_setting);
        layoutRelay1 = (LinearLayout)findViewById(R.id.llayoutRelay1_user_lcbox_setting);
        layoutRelay2 = (LinearLayout)findViewById(R.id.llayoutRelay2_user_lcbox_setting);
        layoutRelay3 = (LinearLayout)findViewById(R.id.llayoutRelay3_user_lcbox_setting);
        layoutRelay4 = (LinearLayout)findViewById(R.id.llayoutRelay4_user_lcbox_setting);
        layoutRelay5 = (LinearLayout)findViewById(R.id.llayoutRelay5_user_lcbox_setting);
        alertToggle = (ToggleButton)findViewById(R.id.togglebtnAlert_user_lcbox_setting);
        sensor1Text = (TextView)findViewById(R.id.txtSensor1_user_lcbox_setting);
        sensor2Text = (TextView)findViewById(R.id.txtSensor2_user_lcbox_setting);
        sensor3Text = (TextView)findViewById(R.id.txtSensor3_user_lcbox_setting);
        sensor1Toggle = (ToggleButton)findViewById(R.id.togglebtnSensor1_user_lcbox_setting);
        sensor2Toggle = (ToggleButton)findViewById(R.id.togglebtnSensor2_user_lcbox_setting);
        sensor3Toggle = (ToggleButton)findViewById(R.id.togglebtnSensor3_user_lcbox_setting);
        relay1Text = (TextView)findViewById(R.id.txtRelay1_user_lcbox_setting);
        relay2Text = (TextView)findViewById(R.id.txtRelay2_user_lcbox_setting);
        relay3Text = (TextView)findViewById(R.id.txtRelay3_user_lcbox_setting);
        relay4Text = (TextView)findViewById(R.id.txtRelay4_user_lcbox_setting);
        relay5Text = (TextView)findViewById(R.id.txtRelay5_user_lcbox_setting);
        relay1Spinner = (Spinner)findViewById(R.id.spinRelay1_user_lcbox_setting);
        relay2Spinner = (Spinner)findViewById(R.id.spinRelay2_user_lcbox_setting);
        relay3Spinner = (Spinner)findViewById(R.id.spinRelay3_user_lcbox_setting);
        relay4Spinner = (Spinner)findViewById(R.id.spinRelay4_user_lcbox_setting);
        relay5Spinner = (Spinner)findViewById(R.id.spinRelay5_user_lcbox_setting);
        // These views are only needed here, for visibility and the version line.
        LinearLayout layoutPROGRAM;
        LinearLayout layoutWireless;
        LinearLayout layoutNETINFO;
        TextView txtVersion;
        TextView txtAlert;
        LinearLayout layoutAlert;
        layoutPROGRAM = (LinearLayout)findViewById(R.id.llayoutIOTProgram_user_lcbox_setting);
        layoutWireless = (LinearLayout)findViewById(R.id.llayoutWireless_user_lcbox_setting);
        layoutNETINFO = (LinearLayout)findViewById(R.id.llayoutNetInfo_user_lcbox_setting);
        txtVersion = (TextView)findViewById(R.id.txtVersion_user_lcbox_setting);
        txtAlert = (TextView)findViewById(R.id.txtAlertTitle_user_lcbox_setting);
        layoutAlert = (LinearLayout)findViewById(R.id.llayoutAlert_user_lcbox_setting);
        // The visibility differs by deviceTypeCode. Any code not listed keeps the full layout.
        switch(device.deviceTypeCode){
            default:
                break;

            // 340 hides the relay 1 and 2 rows and then falls through to the 307 and 326 case for
            // the rest.
            case 340:
                layoutRelay1.setVisibility(View.GONE);
                layoutRelay2.setVisibility(View.GONE);

            case 307:
            case 326:
                txtAlert.setVisibility(View.GONE);
                layoutAlert.setVisibility(View.GONE);
                // INVISIBLE keeps each spinner's space in its row, unlike GONE; the relay rows
                // stay visible and clickable and open the relay screen.
                relay1Spinner.setVisibility(View.INVISIBLE);
                relay2Spinner.setVisibility(View.INVISIBLE);
                relay3Spinner.setVisibility(View.INVISIBLE);
                relay4Spinner.setVisibility(View.INVISIBLE);
                relay5Spinner.setVisibility(View.INVISIBLE);
                layoutSensor1.setVisibility(View.GONE);
                layoutSensor2.setVisibility(View.GONE);
                layoutSensor3.setVisibility(View.GONE);
                break;

            // 346 and 347 keep only the relay 3 row: no sensors, alert or spinners.
            case 346:
            case 347:
                layoutRelay1.setVisibility(View.GONE);
                layoutRelay2.setVisibility(View.GONE);
                layoutRelay4.setVisibility(View.GONE);
                layoutRelay5.setVisibility(View.GONE);
                txtAlert.setVisibility(View.GONE);
                layoutAlert.setVisibility(View.GONE);
                relay1Spinner.setVisibility(View.INVISIBLE);
                relay2Spinner.setVisibility(View.INVISIBLE);
                relay3Spinner.setVisibility(View.INVISIBLE);
                relay4Spinner.setVisibility(View.INVISIBLE);
                relay5Spinner.setVisibility(View.INVISIBLE);
                layoutSensor1.setVisibility(View.GONE);
                layoutSensor2.setVisibility(View.GONE);
                layoutSensor3.setVisibility(View.GONE);
                break;

            // 15 keeps every row and only retitles the screen.
            case 15:
                ((TextView)findViewById(R.id.txtTitle_user_lcbox_setting)).setText(getString(R.string.act_main_icon_iot));
                break;

            // 351 keeps relays 3 to 5, whose names come from the 433 buttons, and shows the
            // wireless entry, the only place that entry gets a click listener.
            case 351:
                layoutRelay1.setVisibility(View.GONE);
                layoutRelay2.setVisibility(View.GONE);
                txtAlert.setVisibility(View.GONE);
                layoutAlert.setVisibility(View.GONE);
                relay1Spinner.setVisibility(View.INVISIBLE);
                relay2Spinner.setVisibility(View.INVISIBLE);
                relay3Spinner.setVisibility(View.INVISIBLE);
                relay4Spinner.setVisibility(View.INVISIBLE);
                relay5Spinner.setVisibility(View.INVISIBLE);
                layoutSensor1.setVisibility(View.GONE);
                layoutSensor2.setVisibility(View.GONE);
                layoutSensor3.setVisibility(View.GONE);
                layoutWireless.setVisibility(View.VISIBLE);
                layoutWireless.setOnClickListener(clickListener);
                break;
        }

        // Starts false so the first onConnectComplete reloads the record from the node.
        refreshPending = false;
        // One adapter for all five spinners. Its order is what refreshViews and spinnerListener
        // rely on: index 0 is 1 second, 1 is 3, 2 is 5, 3 is 10, and 4 is the reset entry that
        // refreshViews uses for every other value.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                R.layout.simple_spinner_item_fix,
                new String[]{
                        "1秒",
                        "3秒",
                        "5秒",
                        "10秒",
                        getString(R.string.act_user_overheaddoor2_setting_reset_0)
                }
        );
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        relay1Spinner.setAdapter(adapter);
        relay2Spinner.setAdapter(adapter);
        relay3Spinner.setAdapter(adapter);
        relay4Spinner.setAdapter(adapter);
        relay5Spinner.setAdapter(adapter);
        // Must run after the adapters are set, since it selects spinner positions.
        refreshViews();
        // device.payload is shown as text after the version label and a tab.
        String firmwareVersion = NetworkUtils.bytesToString(device.payload);
        txtVersion.setText((new StringBuilder()).append(getString(R.string.act_user_version_ver)).append("\t").append(firmwareVersion).toString());
        // Every row and toggle shares clickListener, which dispatches on the view id.
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        layoutSensor1.setClickable(true);
        layoutSensor1.setOnClickListener(clickListener);
        layoutSensor2.setClickable(true);
        layoutSensor2.setOnClickListener(clickListener);
        layoutSensor3.setClickable(true);
        layoutSensor3.setOnClickListener(clickListener);
        layoutRelay1.setClickable(true);
        layoutRelay1.setOnClickListener(clickListener);
        layoutRelay2.setClickable(true);
        layoutRelay2.setOnClickListener(clickListener);
        layoutRelay3.setClickable(true);
        layoutRelay3.setOnClickListener(clickListener);
        layoutRelay4.setClickable(true);
        layoutRelay4.setOnClickListener(clickListener);
        layoutRelay5.setClickable(true);
        layoutRelay5.setOnClickListener(clickListener);
        sensor1Toggle.setOnClickListener(clickListener);
        sensor2Toggle.setOnClickListener(clickListener);
        sensor3Toggle.setOnClickListener(clickListener);
        // All five spinners share one listener that tells them apart by parent id.
        relay1Spinner.setOnItemSelectedListener(spinnerListener);
        relay2Spinner.setOnItemSelectedListener(spinnerListener);
        relay3Spinner.setOnItemSelectedListener(spinnerListener);
        relay4Spinner.setOnItemSelectedListener(spinnerListener);
        relay5Spinner.setOnItemSelectedListener(spinnerListener);
        layoutPROGRAM.setClickable(true);
        layoutPROGRAM.setOnClickListener(clickListener);
        layoutNETINFO.setClickable(true);
        layoutNETINFO.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // stop all communication while in the background
        super.onPause();
        dialog.dismissProgress();
        // A save in progress is abandoned: stopped and the interrupt end the worker, and its
        // spinner is closed.
        stopped = true;
        if (workerThread != null && workerThread.isAlive())
        {
            workerThread.interrupt();
        }
        // Kind 0 never connected, so there is no connection to drop.
        if (kind != 0)
        {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.stop();
        // A pending retry is stopped and dropped so the next connect starts from nothing.
        if (connectTask != null)
        {
            connectTask.stop();
            connectTask = null;
        }
        dialog.dismissAlert();
    }

    @Override
    protected void onResume()
    {
        // reconnect when coming back to the foreground
        super.onResume();
        stopped = false;
        // The first resume after create, or after a child returns, connects with device.macAddress as
        // the only key. Any other resume, such as coming back from outside the app, ends the
        // screen with -77.
        if (!resumed)
        {
            resumed = true;
            foregroundReceiver.start();
            // Kind 0 works on a local default record and never connects.
            if (kind != 0)
            {
                // The only key is the working copy's macAddress, the same key onConnectFail gives
                // ConnectWaiter on a retry.
                long keys[] = {
                        device.macAddress
                };
                NetClient.getInstance().connect(getApplicationContext(), node, kind, keys, packetListener, connectListener);
            }
        } else
        {
            setResult(-77);
            finish();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Copies the working record into the widgets. For 351 only the relay 3 to 5 names are set,
     * from the 433 buttons, which must be non-null here. Other codes set the alert toggle, the
     * sensor toggles, all five spinners and all eight names with updatingUi raised.
     */
    private void refreshViews()
    {
        if (device == null)
            return;

        if(device.deviceTypeCode == 351){
            relay3Text.setText(NetworkUtils.bytesToString(relay3Button.nameBytes));
            relay4Text.setText(NetworkUtils.bytesToString(relay4Button.nameBytes));
            relay5Text.setText(NetworkUtils.bytesToString(relay5Button.nameBytes));
        }else {
            // Raised before any widget is touched, so spinnerListener ignores any call that
            // arrives while the values are being set.
            updatingUi = true;
            int compareArray[] = {0x80};
            int sizeCompareArray = compareArray.length;
            for (int i = 0; i < sizeCompareArray; i++) {
                // Bit 7 of notifyBits drives the alert toggle. The single-entry array is simply looped
                // once.
                if ((device.calibration.notifyBits & compareArray[i]) > 0) {
                    alertToggle.setChecked(true);
                } else {
                    alertToggle.setChecked(false);
                }
            }
            // A set bit in modeB shows its sensor toggle off. Example: modeB 0x02 shows sensor 1
            // on, sensor 2 off and sensor 3 on.
            compareArray = new int[]{0x01, 0x02, 0x04};
            sizeCompareArray = compareArray.length;
            // input 0x01 for sensor1
            for (int i = 0; i < sizeCompareArray; i++) {
                if ((device.calibration.modeB & compareArray[i]) > 0) {
                    switch (i) {
                        case 0:
                            sensor1Toggle.setChecked(false);
                            break;
                        case 1:
                            sensor2Toggle.setChecked(false);
                            break;
                        case 2:
                            sensor3Toggle.setChecked(false);
                            break;
                    }
                } else {
                    switch (i) {
                        case 0:
                            sensor1Toggle.setChecked(true);
                            break;
                        case 1:
                            sensor2Toggle.setChecked(true);
                            break;
                        case 2:
                            sensor3Toggle.setChecked(true);
                            break;
                    }
                }
            }
            // Seconds to spinner index: 1, 3, 5 and 10 map to 0 to 3, and every other value, 0
            // included, maps to index 4. Example: relay1RestoreTime 7 selects index 4.
            switch (device.calibration.relay1RestoreTime) {
                default:
                    relay1Spinner.setSelection(4);
                    break;

                case 1:
                    relay1Spinner.setSelection(0);
                    break;

                case 3:
                    relay1Spinner.setSelection(1);
                    break;

                case 5:
                    relay1Spinner.setSelection(2);
                    break;

                case 10:
                    relay1Spinner.setSelection(3);
                    break;
            }

            // Relays 2 to 5 use the same mapping; the kind 0 defaults of 5 and 10 land on indexes
            // 2 and 3.
            switch (device.calibration.relay2RestoreTime) {
                default:
                    relay2Spinner.setSelection(4);
                    break;

                case 1:
                    relay2Spinner.setSelection(0);
                    break;

                case 3:
                    relay2Spinner.setSelection(1);
                    break;

                case 5:
                    relay2Spinner.setSelection(2);
                    break;

                case 10:
                    relay2Spinner.setSelection(3);
                    break;
            }
            switch (device.calibration.relay3RestoreTime) {
                default:
                    relay3Spinner.setSelection(4);
                    break;

                case 1:
                    relay3Spinner.setSelection(0);
                    break;

                case 3:
                    relay3Spinner.setSelection(1);
                    break;

                case 5:
                    relay3Spinner.setSelection(2);
                    break;

                case 10:
                    relay3Spinner.setSelection(3);
                    break;
            }
            switch (device.calibration.relay4RestoreTime) {
                default:
                    relay4Spinner.setSelection(4);
                    break;

                case 1:
                    relay4Spinner.setSelection(0);
                    break;

                case 3:
                    relay4Spinner.setSelection(1);
                    break;

                case 5:
                    relay4Spinner.setSelection(2);
                    break;

                case 10:
                    relay4Spinner.setSelection(3);
                    break;
            }
            switch (device.calibration.relay5RestoreTime) {
                default:
                    relay5Spinner.setSelection(4);
                    break;

                case 1:
                    relay5Spinner.setSelection(0);
                    break;

                case 3:
                    relay5Spinner.setSelection(1);
                    break;

                case 5:
                    relay5Spinner.setSelection(2);
                    break;

                case 10:
                    relay5Spinner.setSelection(3);
                    break;
            }

            // Names are copied as stored in calibration, with no fallback for an empty name.
            sensor1Text.setText(device.calibration.sensor1Name);
            sensor2Text.setText(device.calibration.sensor2Name);
            sensor3Text.setText(device.calibration.sensor3Name);
            relay1Text.setText(device.calibration.relay1Name);
            relay2Text.setText(device.calibration.relay2Name);
            relay3Text.setText(device.calibration.relay3Name);
            relay4Text.setText(device.calibration.relay4Name);
            relay5Text.setText(device.calibration.relay5Name);

            // Lowered only after every widget is set.
            updatingUi = false;

        }
    }

    /**
     * Filters each packet by kind, and by a non-null node for kinds 1 and 3, then requires data[1]
     * to be 0; data[2] picks the handling. The cases update the baseline from status and record
     * replies, move a save from phase 0 to phase 1, or end a save in success or failure.
     */
    NetClient.RecvListener packetListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int mode) {
            if (kind != ActivityUserLCBoxSetting.this.kind)
            {
                return;
            } else if (kind == 1 && node == null)
            {
                return;
            } else if (kind == 3 && node == null)
            {
                return;
            }
            // A packet with a non-zero second byte is ignored.
            if (data[1] != 0)
            {
            } else
            {
                Intent intent;
                switch (data[2])
                {
                    case 28:
                    case 66:
                        NetMessage msg = new NetMessage(data);

                        NetMessage.FullStatus status = new NetMessage.FullStatus();
                        status.fromBytes(msg.buffer);
                        // The status must match the baseline's sequence, macAddress and kind.
                        // Otherwise it belongs to another device.
                        if (status.preamble.sessionId != savedDevice.sequence || status.preamble.timestamp != savedDevice.macAddress || status.preamble.flags != savedDevice.kind)
                        {
                            return;
                        }

                        // Linear search of SUPPORTED_MODELS for the reported port; negativeMatch
                        // stays true when none matches, and the packet is dropped.
                        boolean negativeMatch = true;
                        int index = 0;
                        do
                        {
                            if (index >= SUPPORTED_MODELS.length)
                            {
                                break;
                            }
                            if (status.preamble.port == SUPPORTED_MODELS[index])
                            {
                                negativeMatch = false;
                                break;
                            }
                            index++;
                        } while (true);

                        if (negativeMatch)
                        {
                            return;
                        }
                        // The status is first decoded into a throwaway record. savedDevice is
                        // reread only when that record differs from it under the reported code;
                        // the working copy and the widgets are not touched here.
                        DeviceRecord dev = new DeviceRecord((short) 0);
                        dev.readFrom(status);
                        if(!dev.matchesByCode(savedDevice, status.preamble.port))
                        {
                            savedDevice.readFrom(status);
                        }
                        return;

                    // For codes other than 351 this is the reply to the phase 0 send: under the
                    // worker's lock the phase becomes 1 and tickCount 0, so the worker's next tick
                    // sends the character record. For 351 the same subtype is the final reply.
                    case 30:
                        if (device.deviceTypeCode != 351)
                        {
                            synchronized (ActivityUserLCBoxSetting.this)
                            {
                                phase = 1;
                                tickCount = 0;
                            }
                            return;
                        }
                        dialog.dismissProgress();
                        // Only a live save worker means a save is in flight; without one, the
                        // reply just closes the spinner.
                        if (workerThread == null || !workerThread.isAlive())
                        {
                            return;
                        }
                        workerThread.interrupt();
                        stopped = true;
                        // Success: the working copy goes back to the caller with RESULT_OK.
                        intent = new Intent();
                        intent.putExtra("DEVICE", device);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;

                    // Extended records are matched against the working copy's identity, unlike the
                    // status case, which checks the baseline, and are loaded into the baseline.
                    case -77:
                    case -70:
                        NetMessage msgRecord = new NetMessage(data);
                        NetMessage.ExtendedRecord5 record = new NetMessage.ExtendedRecord5();
                        record.fromBytes(msgRecord.buffer);
                        if (record.preamble.sessionId != device.sequence || record.preamble.timestamp != device.macAddress || record.preamble.flags != device.kind)
                        {
                            return;
                        } else
                        {
                            savedDevice.loadFromExtendedRecord(record);
                            return;
                        }

                    case 118:
                        NetMessage msgFlag = new NetMessage(data);
                        NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                        flagBlock.fromBytes(msgFlag.buffer);
                        // A non-zero flag or another node or macAddress is ignored. A match ends any
                        // save and shows the failure alert.
                        if (flagBlock.flag != 0 || device.sequence != flagBlock.header.sessionId || device.macAddress != flagBlock.header.timestamp)
                        {
                            return;
                        }
                        // Ends any save and shows connect-fail text 4; the alert's only button
                        // closes the screen with -77.
                        stopped = true;
                        if (workerThread != null && workerThread.isAlive())
                        {
                            workerThread.interrupt();
                        }
                        dialog.dismissProgress();
                        dialog.setNegativeListener(finishListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                        return;

                    // -75 is the reply that ends phase 1 and is handled like subtype 30 for 351:
                    // it only counts while a save worker is alive.
                    case -75:
                        dialog.dismissProgress();
                        if (workerThread == null || !workerThread.isAlive())
                        {
                            return;
                        }
                        workerThread.interrupt();
                        stopped = true;
                        intent = new Intent();
                        intent.putExtra("DEVICE", device);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;

                    // Only for kind 2. A large record with minor 1 whose id equals this node's
                    // timestamp ends any save with the same failure alert as 118; anything else
                    // falls out of the switch.
                    case 126:
                        if (kind != 2)
                            break;
                        NetMessage msgLarge = new NetMessage(data);
                        NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                        largeRecord.fromBytes(msgLarge.buffer);
                        if (largeRecord.minor != 1)
                            break;
                        if (largeRecord.id == ActivityUserLCBoxSetting.this.node.timestamp)
                        {
                            stopped = true;
                            if (workerThread != null && workerThread.isAlive())
                            {
                                workerThread.interrupt();
                            }
                            dialog.dismissProgress();
                            dialog.setNegativeListener(finishListener);
                            dialog.setPositiveListener(null);
                            dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                            return;
                        }
                        break;
                }
            }
        }

        @Override
        public void onLargeDataRecv(String s, int i, byte[] bytes) {

        }
    };

    /**
     * Receives the outcome of connect calls from onResume and from ConnectWaiter retries.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {

            // A null node leaves nothing to adopt, so the call is ignored.
            if (node == null)
            {
                return;
            } else
            {
                // Success drops the retry waiter, so a later failure starts a fresh retry instead
                // of being final.
                connectTask = null;
                dialog.dismissProgress();
                ActivityUserLCBoxSetting.this.node = node;
                ActivityUserLCBoxSetting.this.kind = kind;
                // Without a child return, the record is reloaded from the node list chosen by kind
                // (1 lineItems, 3 frames, 2 history) by matching sequence, macAddress and kind.
                // The first match becomes both the working copy and a fresh baseline; with no
                // match or another kind the record stays as it was.
                if (!refreshPending)
                {
                    ArrayList<DeviceRecord> list;
                    if(kind == 1){
                        list = ActivityUserLCBoxSetting.this.node.lineItems;
                    }else if(kind == 3){
                        list = ActivityUserLCBoxSetting.this.node.frames;
                    }else if(kind == 2){
                        list = ActivityUserLCBoxSetting.this.node.history;
                    }else{
                        list = null;
                    }
                    if(list != null){
                        for(DeviceRecord record : list){
                            if(record.sequence == device.sequence && record.macAddress == device.macAddress && record.kind == device.kind){
                                device.assign(record);
                                savedDevice = device.copy();
                                refreshViews();
                                break;
                            }
                        }
                    }
                } else
                {
                    // After a child return the local edits stand, and the flag is spent.
                    refreshPending = false;
                }
            }

            // Only service states 2 and 3 let the screen stay; any other state stops a save and
            // shows the error-mode alert, whose button closes the screen with -77.
            int state = NetClient.getInstance().getServiceState();
            if (state == 2 || state == 3)
            {
                // For kind 2, when the node is not marked dirty, the node is requested by its
                // timestamp.
                if (ActivityUserLCBoxSetting.this.kind == 2 && node.dirty == false)
                {
                    sendNodeRequest(node);
                }
            } else
            {
                stopped = true;
                if (workerThread != null && workerThread.isAlive())
                {
                    workerThread.interrupt();
                }
                dialog.dismissProgress();
                dialog.setNegativeListener(finishListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
                return;
            }
        }

        // Failures for another node timestamp or kind are ignored. The first failure starts a
        // ConnectWaiter retry behind the spinner, and a failure while that waiter exists is final.
        // The 10000 offset marks the final case: error 3 with a waiter becomes 10003, passes the
        // test and shows the text for 3. An error already at 10000 or more is final as well.
        @Override
        public void onConnectFail(int error, GuardedConnection.SessionData node, int kind)
        {
            if (node == null)
            {
                return;
            }
            long nodeId = node.timestamp;
            // Compared with the node this screen holds, which onConnectComplete may have replaced.
            long expectedNodeId = ActivityUserLCBoxSetting.this.node.timestamp;
            if (nodeId != expectedNodeId || ActivityUserLCBoxSetting.this.kind != kind)
            {
                return;
            } else
            {
                // Any failure for this node stops a running save first.
                stopped = true;
                if (workerThread != null && workerThread.isAlive())
                {
                    workerThread.interrupt();
                }
                if (connectTask != null)
                {
                    error += 10000;
                }
                if (error >= 10000)
                {
                    error -= 10000;
                    dialog.dismissProgress();
                    dialog.setNegativeListener(finishListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), error));
                } else
                if (connectTask != null && connectTask.isRunning())
                {
                    return;
                } else
                {
                    // The spinner opens only if no progress view is showing, so a save spinner
                    // with its timeout stays in place.
                    if (!dialog.isProgressShowing())
                        dialog.showSpinner();
                    // The retry uses the same single macAddress key as onResume.
                    long keys[] = {
                        device.macAddress
                    };
                    connectTask = new ConnectWaiter(ActivityUserLCBoxSetting.this, error, ActivityUserLCBoxSetting.this.node, kind, keys, packetListener, connectListener);
                    connectTask.start();
                    return;
                }
            }
        }

        @Override
        public void onLargeDataFail(String s, int i) {

        }
    };

    /**
     * Back runs the change check and home closes with -77. Relay and sensor rows open their edit
     * screens with request code 62 and a DEVICE_NO of 1 to 5 or 1 to 3, and onActivityResult
     * merges what they return. The program, net info and wireless entries break out of the switch
     * and are started below with request code 0, whose return only leads to a reconnect. Sensor
     * toggles edit modeB directly.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent intent;
            switch (view.getId())
            {
                case R.id.imgBack_user_lcbox_setting:
                    onBackPressed();
                    return;

                case R.id.imgHome_user_lcbox_setting:
                    setResult(-77);
                    finish();
                    return;

                case R.id.llayoutIOTProgram_user_lcbox_setting:
                    intent = new Intent(ActivityUserLCBoxSetting.this, ActivityUserIotProgram2List.class);
                    break;

                case R.id.llayoutNetInfo_user_lcbox_setting:
                    intent = new Intent(ActivityUserLCBoxSetting.this, ActivityUserDeviceNetInfo.class);
                    break;

                case R.id.llayoutWireless_user_lcbox_setting:
                    intent = new Intent(ActivityUserLCBoxSetting.this, ActivityUserLCBoxWAACCExpandList.class);
                    break;

                case R.id.llayoutRelay1_user_lcbox_setting:
                    intent = new Intent(ActivityUserLCBoxSetting.this, ActivityUserLCBoxSettingRelay.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 1);
                    startActivityForResult(intent, 62);
                    return;

                case R.id.llayoutRelay2_user_lcbox_setting:
                    intent = new Intent(ActivityUserLCBoxSetting.this, ActivityUserLCBoxSettingRelay.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 2);
                    startActivityForResult(intent, 62);
                    return;

                case R.id.llayoutRelay3_user_lcbox_setting:
                    intent = new Intent(ActivityUserLCBoxSetting.this, ActivityUserLCBoxSettingRelay.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 3);
                    // For 351 the relay screen also gets the current 433 button, and an edited one
                    // comes back under Button433.
                    if (device.deviceTypeCode == 351)
                    {
                        intent.putExtra("Button433", relay3Button);
                    }
                    startActivityForResult(intent, 62);
                    return;

                case R.id.llayoutRelay4_user_lcbox_setting:
                    intent = new Intent(ActivityUserLCBoxSetting.this, ActivityUserLCBoxSettingRelay.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 4);
                    if (device.deviceTypeCode == 351)
                    {
                        intent.putExtra("Button433", relay4Button);
                    }
                    startActivityForResult(intent, 62);
                    return;

                case R.id.llayoutRelay5_user_lcbox_setting:
                    intent = new Intent(ActivityUserLCBoxSetting.this, ActivityUserLCBoxSettingRelay.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 5);
                    if (device.deviceTypeCode == 351)
                    {
                        intent.putExtra("Button433", relay5Button);
                    }
                    startActivityForResult(intent, 62);
                    return;

                case R.id.llayoutSensor1_user_lcbox_setting:
                    intent = new Intent(ActivityUserLCBoxSetting.this, ActivityUserLCBoxSettingSensor.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 1);
                    startActivityForResult(intent, 62);
                    return;

                case R.id.llayoutSensor2_user_lcbox_setting:
                    intent = new Intent(ActivityUserLCBoxSetting.this, ActivityUserLCBoxSettingSensor.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 2);
                    startActivityForResult(intent, 62);
                    return;

                case R.id.llayoutSensor3_user_lcbox_setting:
                    intent = new Intent(ActivityUserLCBoxSetting.this, ActivityUserLCBoxSettingSensor.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE_NO", 3);
                    startActivityForResult(intent, 62);
                    return;

                // a set bit disables the sensor
                case R.id.togglebtnSensor1_user_lcbox_setting:
                    if (device == null)
                        return;
                    // Example: modeB 0x07 with sensor 1 turned on becomes 0x06; turning it off
                    // again sets bit 0 and gives 0x07.
                    if (sensor1Toggle.isChecked())
                    {
                        device.calibration.modeB &= ~1;
                    } else
                    {
                        device.calibration.modeB |= 1;
                    }
                    return;

                case R.id.togglebtnSensor2_user_lcbox_setting:
                    if (device == null)
                        return;
                    if (sensor2Toggle.isChecked())
                    {
                        device.calibration.modeB &= ~2;
                    } else
                    {
                        device.calibration.modeB |= 2;
                    }
                    return;

                case R.id.togglebtnSensor3_user_lcbox_setting:
                    if (device == null)
                        return;
                    if (sensor3Toggle.isChecked())
                    {
                        device.calibration.modeB &= ~4;
                    } else
                    {
                        device.calibration.modeB |= 4;
                    }
                    return;

                default:
                    return;
            }
            // Shared tail for the three entries that break out of the switch.
            intent.putExtra("DEVICE", device);
            intent.putExtra("NODE", node);
            intent.putExtra("KIND", kind);
            startActivityForResult(intent, 0);
        }
    };

    /**
     * Sends one 433 button to the device. The button is marked with state 2 before it is
     * serialized, which changes the object this screen holds. A null button sends nothing.
     */
    private void sendButtonRequest(NetMessage.AddCamAccount button)
    {
        if (button == null)
        {
            return;
        } else
        {
            NetMessage msg = new NetMessage();
            // flags 3, flags2 9 and subtype 82 are the header values for a button send.
            msg.flags = 3;
            msg.flags2 = 9;
            button.state = 2;
            msg.buffer = button.toBytes();
            msg.subtype = 82;
            NetClient.getInstance().sendData(msg.toBytes());
            return;
        }
    }

    /**
     * Requests the node by its 64-bit timestamp, written into the first eight bytes of the message
     * buffer and sent to that node as kind 2 with the node's mode. Example: timestamp 0x0102 gives
     * buffer[0] 0x02, buffer[1] 0x01 and zeros after. A null node sends nothing.
     */
    private void sendNodeRequest(GuardedConnection.SessionData node)
    {
        if (node == null)
        {
            return;
        } else
        {
            NetMessage msg = new NetMessage();
            msg.flags2 = 122;
            msg.subtype = 8;
            long timestamp = node.timestamp;
            byte[] buffer = msg.buffer;
            // node timestamp, little-endian
            buffer[0] = (byte)(timestamp & 0xffL);
            buffer[1] = (byte)(timestamp >> 8 & 0xffL);
            buffer[2] = (byte)(timestamp >> 16 & 0xffL);
            buffer[3] = (byte)(timestamp >> 24 & 0xffL);
            buffer[4] = (byte)(timestamp >> 32 & 0xffL);
            buffer[5] = (byte)(timestamp >> 40 & 0xffL);
            buffer[6] = (byte)(timestamp >> 48 & 0xffL);
            buffer[7] = (byte)(timestamp >> 56 & 0xffL);
            NetClient.getInstance().sendData(msg.toBytes(), node, 2, node.mode);
            return;
        }
    }

    /**
     * Ends the screen with -77, the code that onActivityResult in this class passes up by
     * finishing as well.
     */
    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int i)
        {
            ActivityUserLCBoxSetting.this.setResult(-77);
            ActivityUserLCBoxSetting.this.finish();
        }
    };

    /**
     * Writes a spinner choice back as seconds: positions 0 to 3 give 1, 3, 5 and 10. Position 4
     * sets 0 only when ActivityUserHomeGuardBoxSetting.isRelayTime accepts the current value, so a
     * value shown at index 4 that isRelayTime rejects is kept. Calls are ignored with no record,
     * during refreshViews and for 351.
     */
    AdapterView.OnItemSelectedListener spinnerListener =
            new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    if (device == null)
                        return;
                    if (updatingUi)
                        return;
                    if(device.deviceTypeCode == 351)
                        return;
                    switch (parent.getId()) {
                        default:
                            break;

                        case R.id.spinRelay1_user_lcbox_setting:
                            switch (position) {
                                default:
                                    if (ActivityUserHomeGuardBoxSetting.isRelayTime(device.calibration.relay1RestoreTime))
                                        device.calibration.relay1RestoreTime = 0;
                                    break;

                                case 0:
                                    device.calibration.relay1RestoreTime = 1;
                                    break;

                                case 1:
                                    device.calibration.relay1RestoreTime = 3;
                                    break;

                                case 2:
                                    device.calibration.relay1RestoreTime = 5;
                                    break;

                                case 3:
                                    device.calibration.relay1RestoreTime = 10;
                                    break;
                            }
                            break;

                        case R.id.spinRelay2_user_lcbox_setting:
                            switch (position) {
                                default:
                                    if (ActivityUserHomeGuardBoxSetting.isRelayTime(device.calibration.relay2RestoreTime))
                                        device.calibration.relay2RestoreTime = 0;
                                    break;

                                case 0:
                                    device.calibration.relay2RestoreTime = 1;
                                    break;

                                case 1:
                                    device.calibration.relay2RestoreTime = 3;
                                    break;

                                case 2:
                                    device.calibration.relay2RestoreTime = 5;
                                    break;

                                case 3:
                                    device.calibration.relay2RestoreTime = 10;
                                    break;
                            }
                            break;

                        case R.id.spinRelay3_user_lcbox_setting:
                            switch (position) {
                                default:
                                    if (ActivityUserHomeGuardBoxSetting.isRelayTime(device.calibration.relay3RestoreTime))
                                        device.calibration.relay3RestoreTime = 0;
                                    break;

                                case 0:
                                    device.calibration.relay3RestoreTime = 1;
                                    break;

                                case 1:
                                    device.calibration.relay3RestoreTime = 3;
                                    break;

                                case 2:
                                    device.calibration.relay3RestoreTime = 5;
                                    break;

                                case 3:
                                    device.calibration.relay3RestoreTime = 10;
                                    break;
                            }
                            break;

                        case R.id.spinRelay4_user_lcbox_setting:
                            switch (position) {
                                default:
                                    if (ActivityUserHomeGuardBoxSetting.isRelayTime(device.calibration.relay4RestoreTime))
                                        device.calibration.relay4RestoreTime = 0;
                                    break;

                                case 0:
                                    device.calibration.relay4RestoreTime = 1;
                                    break;

                                case 1:
                                    device.calibration.relay4RestoreTime = 3;
                                    break;

                                case 2:
                                    device.calibration.relay4RestoreTime = 5;
                                    break;

                                case 3:
                                    device.calibration.relay4RestoreTime = 10;
                                    break;
                            }
                            break;

                        case R.id.spinRelay5_user_lcbox_setting:
                            switch (position) {
                                default:
                                    if (ActivityUserHomeGuardBoxSetting.isRelayTime(device.calibration.relay5RestoreTime))
                                        device.calibration.relay5RestoreTime = 0;
                                    break;

                                case 0:
                                    device.calibration.relay5RestoreTime = 1;
                                    break;

                                case 1:
                                    device.calibration.relay5RestoreTime = 3;
                                    break;

                                case 2:
                                    device.calibration.relay5RestoreTime = 5;
                                    break;

                                case 3:
                                    device.calibration.relay5RestoreTime = 10;
                                    break;
                            }
                            break;
                    }
                }

        @Override
        public void onNothingSelected(AdapterView<?> adapterview) {
        }
            };

    /**
     * Starts a save. A running worker is interrupted and waited for in a loop that keeps stopped
     * set until the thread has died. The state is then reset so the new worker starts at phase 0
     * with tickCount 0: button433PollTask for 351, normalPollTask for other codes. The spinner
     * expires after 8000 ms through timeoutListener unless a reply finishes the screen first.
     */
    DialogInterface.OnClickListener confirmChangeListener =
            new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    if (workerThread != null && workerThread.isAlive()) {
                        workerThread.interrupt();
                        do {
                            stopped = true;
                        } while (workerThread.isAlive());
                    }
                    // stopped is cleared only after the old worker is gone, so that worker cannot
                    // resume beside the new one.
                    workerThread = null;
                    stopped = false;
                    tickCount = 0;
                    phase = 0;
                    if (device.deviceTypeCode==351) {
                        workerThread = new Thread(button433PollTask);
                    } else {
                        workerThread = new Thread(normalPollTask);
                    }
                    workerThread.start();
                    dialog.setTimeoutListener(timeoutListener);
                    // At the worker's pace, 8000 ms covers about four sends of the first packet.
                    dialog.showSpinnerTimed(8000L);
                }
            };

    /**
     * Leaves without saving: RESULT_CANCELED with no Intent, so the caller gets no record.
     */
    DialogInterface.OnClickListener discardListener =
            new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            };

    /**
     * Runs when the timed spinner expires: stops the worker, clears every listener but the
     * negative one, and shows the timeout alert, whose button closes the screen with -77.
     */
    DialogManager.TimeoutListener timeoutListener =
            new DialogManager.TimeoutListener()
            {
                @Override
                public void onTimeout()
                {
                    stopped = true;
                    if (workerThread != null && workerThread.isAlive())
                    {
                        workerThread.interrupt();
                    }
                    dialog.dismissProgress();
                    dialog.setNegativeListener(finishListener);
                    dialog.setNeutralListener(null);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
                }
            };

    /**
     * Save worker for every code but 351. Each loop sleeps about 60 ms and then, under the
     * activity's lock shared with onRecv, sends the packet for the current phase when tickCount is
     * 0. tickCount climbs to 41 and is reset, so a packet goes out about every 41 × 60 ms ≈ 2.5 s:
     * near 60, 2520, 4980 and 7440 ms before the 8 s timeout.
     */
    Runnable normalPollTask = new Runnable()
    {
        @Override
        public void run()
        {
            while (!Thread.interrupted() && !stopped)
            {
                try
                {
                    Thread.sleep(60L);
                } catch (InterruptedException e) { }
                if (stopped)
                    break;
                synchronized (ActivityUserLCBoxSetting.this)
                {
                switch (phase)
                {
                    case 0:
                        // Phase 0 sends the working record as a status packet chosen by code:
                        // PlayerState for 15, FullStatus for 307, 326, 340, 346 and 347.
                        if (tickCount == 0)
                        {
                            NetMessage msg = new NetMessage();
                            msg.flags = 0;
                            msg.flags2 = 29;
                            switch(device.deviceTypeCode){
                                default:
                                    break;

                                case 15:
                                    NetMessage.PlayerState playerState = new NetMessage.PlayerState();
                                    device.fillPacket(playerState);
                                    // Set after fillPacket, so this value replaces anything
                                    // fillPacket wrote to the field.
                                    playerState.level = 0x7a2;
                                    msg.buffer = playerState.toBytes();
                                    msg.subtype = -66;
                                    break;


                                case 307:
                                case 326:
                                case 340:
                                case 346:
                                case 347:
                                    NetMessage.FullStatus status = new NetMessage.FullStatus();
                                    device.fillPacket(status);
                                    status.sequence = 0x7a2;
                                    msg.buffer = status.toBytes();
                                    msg.subtype = -42;
                                    break;
                            }
                            NetClient.getInstance().sendData(msg.toBytes());
                        }
                        tickCount = tickCount + 1;
                        // continue skips the reset below and leaves the synchronized block; the
                        // 41st tick breaks out so tickCount returns to 0.
                        if (tickCount <= 40)
                            continue;
                        break;

                    // Phase 1, entered when onRecv gets subtype 30, sends the record's character
                    // info as an ExtendedRecord5 at the same pace until -75 or a failure arrives.
                    case 1:
                        if (tickCount == 0)
                        {
                            NetMessage msg = new NetMessage();
                            msg.flags2 = -76;
                            NetMessage.ExtendedRecord5 ext5 = new NetMessage.ExtendedRecord5();
                            device.writeCharacterInfo(ext5);
                            // idShort is forced to -1 after writeCharacterInfo fills the record.
                            ext5.idShort = -1;
                            msg.buffer = ext5.toBytes();
                            msg.subtype = -50;
                            NetClient.getInstance().sendData(msg.toBytes());
                        }
                        tickCount = tickCount + 1;
                        if (tickCount <= 40)
                            continue;
                        break;

                    // Any other phase idles without sending.
                    default:
                        continue;
                }
                tickCount = 0;
                }
            }
        }
    };

    /**
     * Save worker for 351. After the three 433 buttons it sends the record as a StatusPacket with
     * code 128 at the same 41-tick pace as phase 0 of normalPollTask. It runs until a subtype 30
     * or -75 reply, a failure, onPause or the timeout stops it.
     */
    Runnable button433PollTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Send first time.
            sendButtonRequest(relay3Button);
            try {
                Thread.sleep(60L);
            } catch (InterruptedException e) { }
            sendButtonRequest(relay4Button);
            try {
                Thread.sleep(60L);
            } catch (InterruptedException e) { }
            sendButtonRequest(relay5Button);

            // then poll the device until stopped
            while (!Thread.interrupted() && !stopped)
            {
                try
                {
                    Thread.sleep(60L);
                } catch (InterruptedException e) { }
                if (stopped)
                    break;
                // onRecv never changes phase for 351, so only phase 0 applies here.
                switch (phase)
                {
                    case 0:
                        if (tickCount == 0)
                        {
                            NetMessage msg = new NetMessage();
                            msg.flags = 0;
                            msg.flags2 = 29;
                            NetMessage.StatusPacket statusPacket = new NetMessage.StatusPacket();
                            device.storeToStatusPacket(statusPacket);
                            // code is set after storeToStatusPacket, so 128 replaces anything that
                            // call wrote to the field.
                            statusPacket.code = 128;
                            msg.buffer = statusPacket.toBytes();
                            msg.subtype = -15;
                            NetClient.getInstance().sendData(msg.toBytes());
                        }
                        tickCount = tickCount + 1;
                        if (tickCount <= 40)
                            continue;
                        break;

                    default:
                        continue;
                }
                tickCount = 0;
            }
        }
    };
}
