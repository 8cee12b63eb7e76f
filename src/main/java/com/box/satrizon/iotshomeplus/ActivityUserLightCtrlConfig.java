/*
 * Shows and edits one light-control device: its name, icon, switch state and a weekday schedule
 * strip, with links to setup, schedule and version screens. onCreate reads the device, session
 * (node) and kind from the intent, derives deviceType and the user's authority, and fills the
 * views. onResume connects through NetClient with recvListener and connectListener, and onPause
 * stops polling and disconnects. Once connected, pollRunnable sends config requests for device
 * type codes 0x12 and 303, and status requests after the user chooses to continue on leaving with
 * edits; recvListener merges the replies into device and the savedDevice snapshot and redraws.
 * Switch taps send a command at once, while name and icon-index edits go back to the caller as the
 * "DEVICE" extra with RESULT_OK, and result code -77 leaves toward home.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;

import java.util.ArrayList;

public class ActivityUserLightCtrlConfig extends Activity {
    /**
     * Milliseconds the timed spinner stays up, in onConnectComplete and continueListener, before
     * timeoutListener replaces it with an exit alert.
     */
    private static final int DIALOG_TIMEOUT             = 15000;

    /**
     * Session taken from the "NODE" extra and replaced by onConnectComplete. Its kind, flags or
     * level gives the authority in onCreate, and its timestamp is matched against 0x7E replies and
     * connect failures.
     */
    GuardedConnection.SessionData node;
    /**
     * From the "KIND" extra and overwritten by onConnectComplete. Zero skips connecting and
     * disconnecting and shows a fixed name; 1, 2 and 3 choose which session field gives the
     * authority and which session list is searched for the device.
     */
    private int kind;
    /**
     * Working copy changed by the switch, the rename dialog and incoming replies; it is what goes
     * back to the caller and to child screens.
     */
    DeviceRecord device;
    /**
     * Snapshot of the device. Back compares against it to find unsaved edits, and incoming packets
     * are matched by its sequence, macAddress and kind.
     */
    DeviceRecord savedDevice;
    /**
     * Last config record parsed for deviceType 2. It is reapplied after status updates and
     * reconnects so config values are not lost when device is reloaded.
     */
    NetMessage.MixedRecord mixedRecord;
    /**
     * Same role as mixedRecord, for deviceType 1.
     */
    NetMessage.BigRecord bigRecord;

    private Receive_Foreground foregroundReceiver;
    private DialogHelper dialog;
    private ConnectWaiter connectWaiter;
    /**
     * 2 when the device payload passes NetMessage.checkKind with "30", 1 for any other device, 0
     * without a device. It picks the record class, the schedule screen and the weekday colouring.
     */
    private int deviceType;
    /**
     * From the "FORCEMODE" extra; the value 2 makes onResume call connect with an extra trailing
     * argument of 1.
     */
    private int forceMode;
    private int lastOrientation = -1;

    /**
     * Volatile because the UI thread writes it while pollRunnable reads it on its own thread
     * before each request.
     */
    private volatile int pollMode;                                  // 0: config request (0x56), 1: status request (0x1d / 0x0c)
    /**
     * Counts 65 ms loop passes in pollRunnable; a request is sent only when it reads 0, and it
     * wraps back to 0 after passing 25.
     */
    private int pollTick;
    /**
     * Set by the first 0x57 reply; once true, a later onConnectComplete does not show the timed
     * spinner again.
     */
    private boolean gotResponse;
    /**
     * Loop guard for pollRunnable, set by pause, timeout, connect failure and the failure replies.
     */
    private boolean stopPolling;
    /**
     * Set when the user chooses to continue on back; a following 0x1E reply then finishes the
     * activity with device.
     */
    private boolean exitOnAck;
    /**
     * It is raised only when the checked state really changes, since setChecked with the same
     * value fires no listener and the flag would then swallow the next user tap.
     */
    private boolean suppressToggle;                                 // skip the listener once after setChecked from code

    private Thread pollThread;
    /**
     * Runs sendRunnable, which locks the switch for two seconds after each send.
     */
    private Thread sendThread;

    private DeviceIconLoader iconLoader;

    ImageView iconView;
    TextView nameText;
    ToggleButton switchToggle;
    ToggleButton temperToggle;
    TextView wattText;
    TextView temperText;
    TextView weekMon, weekTue, weekWed, weekThu, weekFri, weekSat, weekSun;

    // set once resumed; a second resume without a child result leaves the activity
    private boolean resumedOnce;

    /**
     * Reads the extras, decides deviceType and authority, binds views, sets visibility by device
     * type code and attaches listeners; views are filled only when kind is not 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_lightctrl_config);

        ImageView imgBack;
        ImageView imgHome;
        ImageView imgSetup;
        ImageView imgSchedule;
        ImageView imgTemper;
        ImageView imgVersion;
        LinearLayout llayoutSchedule;
        LinearLayout llayoutWatt;
        LinearLayout llayoutTemper;

        forceMode = getIntent().getIntExtra("FORCEMODE", 0);
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        // Snapshot taken before any edit here, so onBackPressed can detect name or icon changes
        // made on this screen.
        savedDevice = device.copy();

        gotResponse = false;
        exitOnAck = false;
        pollTick = 0;
        resumedOnce = false;

        //==================================================
        dialog = new DialogHelper(this);
        // Registered in onResume and unregistered in onPause.
        foregroundReceiver = new Receive_Foreground(this, device);
        iconLoader = new DeviceIconLoader();

        if( device != null ) {
            // A "30" payload kind marks deviceType 2, which uses MixedRecord and the weekday
            // bitmask; anything else uses BigRecord and the hourly grid.
            if(NetMessage.checkKind(device.payload, "30")==true) {
                deviceType = 2;
            }
            else {
                deviceType = 1;
            }
        }
        else
            deviceType = 0;

        // header bar
        imgBack = (ImageView) findViewById(R.id.imgBack_user_lightctrl_config);
        imgHome = (ImageView) findViewById(R.id.imgHome_user_lightctrl_config);
        imgSetup = (ImageView) findViewById(R.id.imgSetup_user_lightctrl_config);
        imgSchedule = (ImageView) findViewById(R.id.imgSchedule_user_lightctrl_config);
        imgTemper = (ImageView) findViewById(R.id.imgTemper_user_lightctrl_config);
        imgVersion = (ImageView) findViewById(R.id.imgVersion_user_lightctrl_config);

        // option bar
        llayoutSchedule = (LinearLayout) findViewById(R.id.llayoutSchedule_user_lightctrl_config);
        llayoutWatt = (LinearLayout) findViewById(R.id.llayoutWatt_user_lightctrl_config);
        llayoutTemper = (LinearLayout) findViewById(R.id.llayoutTemper_user_lightctrl_config);

        //================================================== device data
        iconView = (ImageView)findViewById(R.id.imgIcon_user_lightctrl_config);
        nameText = (TextView)findViewById(R.id.txtName_user_lightctrl_config);
        switchToggle = (ToggleButton)findViewById(R.id.togglebtnSwitch_user_lightctrl_config);
        temperToggle = (ToggleButton)findViewById(R.id.togglebtnTemper_user_lightctrl_config);
        wattText = (TextView)findViewById(R.id.txtWatt_user_lightctrl_config);
        temperText = (TextView)findViewById(R.id.txtTemper_user_lightctrl_config);

        weekMon = (TextView)findViewById(R.id.txtWeekMon_user_lightctrl_config);
        weekTue = (TextView)findViewById(R.id.txtWeekTus_user_lightctrl_config);
        weekWed = (TextView)findViewById(R.id.txtWeekWeb_user_lightctrl_config);
        weekThu = (TextView)findViewById(R.id.txtWeekThu_user_lightctrl_config);
        weekFri = (TextView)findViewById(R.id.txtWeekFri_user_lightctrl_config);
        weekSat = (TextView)findViewById(R.id.txtWeekSat_user_lightctrl_config);
        weekSun = (TextView)findViewById(R.id.txtWeekSun_user_lightctrl_config);

        // Watt and temperature rows start hidden and no shown code makes them visible.
        llayoutWatt.setVisibility(View.GONE);
        llayoutTemper.setVisibility(View.GONE);

        //================================================== permission
        byte authority;
        // The session field that carries the user's rights depends on kind; an unknown kind gives
        // authority 0. The value 1 means full rights below.
        switch (kind) {
            case 1:
                authority = node.kind;
                break;
            case 2:
                authority = node.flags;
                break;
            case 3:
                authority = node.level;
                break;
            default:
                authority = 0;
                break;
        }

        // When the application's mainActive flag is set, full rights are granted whatever the
        // session says.
        if (ApplicationIOTNoGroup.getInstance().mainActive == true)
            authority = 1;

        // Without full rights the setup icon is hidden but keeps its place, and the schedule icon
        // is disabled; its click listener is also skipped further down.
        if (authority != 1) {
            imgSetup.setVisibility(View.INVISIBLE);
            imgSchedule.setEnabled(false);
        }

        // The schedule bar is shown only for deviceTypeCode 0x12 or 303. INVISIBLE keeps the layout
        // spacing.
        if(device!=null) {
            if( device.deviceTypeCode==0x12 || (device.deviceTypeCode==(short)303) )
                llayoutSchedule.setVisibility(View.VISIBLE);
            else
                llayoutSchedule.setVisibility(View.INVISIBLE);

            // Types 0x10, 0x12 and 303 get the toggle selector background; these are also the
            // types whose switch shows lockedFlag in refreshViews.
            if( device.deviceTypeCode==0x10 || device.deviceTypeCode==0x12 || (device.deviceTypeCode==(short)303) )
                switchToggle.setBackgroundResource(R.drawable.selector_item_togglebutton);
        }

        // With kind 0 only a fixed name is set; icon, switch and weekday colours keep their layout
        // defaults because refreshViews is not called.
        if (kind == 0) {
            nameText.setText("燈控1號");
        } else {
            refreshViews();
        }

        // header bar
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgHome.setClickable(true);
        imgHome.setOnClickListener(clickListener);
        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(clickListener);
        // Gives the schedule icon a listener only with full rights, matching the disabled state
        // set above.
        if (authority == 1) {
            imgSchedule.setClickable(true);
            imgSchedule.setOnClickListener(clickListener);
        }
        imgTemper.setClickable(true);
        imgTemper.setOnClickListener(clickListener);
        imgVersion.setClickable(true);
        imgVersion.setOnClickListener(clickListener);
        nameText.setClickable(true);
        nameText.setOnClickListener(clickListener);

        // Listeners are attached after refreshViews, so the setChecked it may do in onCreate
        // reaches no listener; onResume clears the suppression flag that call left set.
        switchToggle.setOnCheckedChangeListener(checkedListener);
        temperToggle.setOnCheckedChangeListener(checkedListener);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // Codes at or below -77 are passed on and the activity closes, so a home or exit request
        // from a child unwinds every screen in turn.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }

        // back from a child activity, so the next onResume must not leave
        resumedOnce = false;

        // Only setup (42) and schedule (43) results carry a device; version (39) results are
        // ignored unless they hit the -77 check above.
        switch (requestCode) {
            case 43:                                            // schedule
            case 42:                                            // setup
                if( resultCode==RESULT_OK && data!=null ) {
                    DeviceRecord dev = (DeviceRecord)data.getSerializableExtra("DEVICE");
                    if( dev!=null ) {
                        device = dev;
                        // The returned device becomes the new baseline, so its changes are not
                        // reported as unsaved when leaving.
                        savedDevice = dev.copy();

                        // keep the cached record in step with the edited device
                        if( deviceType==2 ) {
                            if( mixedRecord==null )
                                mixedRecord = new NetMessage.MixedRecord();
                            // Writing device into the cached record keeps the child's edits from
                            // being reverted when the record is reapplied after the next status
                            // reply or reconnect.
                            device.fillPacket(mixedRecord);
                        }
                        else if( deviceType==1 ) {
                            if( bigRecord==null )
                                bigRecord = new NetMessage.BigRecord();
                            device.fillPacket(bigRecord);
                        }

                        refreshViews();
                        // Setting the tick to 1 makes a running poll thread wait a full cycle,
                        // about 26 passes of 65 ms, before its next request.
                        pollTick = 1;
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Without a connection kind or a device, plain back handling runs and no "DEVICE" result
        // is set.
        if( kind==0 || device==null || savedDevice==null ) {
            super.onBackPressed();
        }
        else if( !device.name.equals(savedDevice.name) || (device.count != savedDevice.count) ) {
            // The negative button continues by polling for an acknowledgement before finishing;
            // the positive button finishes at once. Both return device.
            dialog.setNegativeListener(continueListener);
            dialog.setPositiveListener(discardListener);
            dialog.showAlert(false,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_changeDevice));
        }
        else {
            // Nothing changed, so device goes back straight away with RESULT_OK.
            Intent intent = new Intent();
            intent.putExtra("DEVICE", device);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // remember the current orientation
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loader's cache and bitmap once the activity is gone.
        iconLoader.clearCache();
        iconLoader.releaseBitmap();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flag, not the interrupt, is what reliably ends the poll loop: the sleep's catch
        // swallows the InterruptedException and clears the interrupt status.
        stopPolling = true;
        if( pollThread!=null && pollThread.isAlive() )
            pollThread.interrupt();

        this.dialog.dismissProgress();
        // Disconnects only when onResume connected, that is when kind is not 0.
        if (kind != 0) NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();

        iconLoader.clearCache();

        // Stops any reconnect in progress and drops the reference, so onConnectFail starts a fresh
        // waiter after the next resume.
        if (connectWaiter !=null) {
            connectWaiter.stop();
            connectWaiter = null;
        }

        this.dialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // reset polling state
        pollMode = 0;
        stopPolling = false;
        suppressToggle = false;

        // resumed again without a child result: leave with the home result code
        if (resumedOnce) {
            // onActivityResult runs before onResume and clears resumedOnce, so a return from a
            // child stays here; any other pause and resume, such as coming back from the
            // background, ends this screen with -77.
            setResult(-77);
            finish();
            return;
        }

        resumedOnce = true;
        foregroundReceiver.register();
        if(kind!=0) {
            // NetClient.connect takes the device's macAddress in a one-element array.
            long[] key = new long[1];
            key[0] = device.macAddress;

            NetClient client = NetClient.getInstance();
            if(forceMode == 2)
                client.connect(getApplicationContext(), node, kind, key, this.recvListener, this.connectListener, 1);
            else
                client.connect(getApplicationContext(), node, kind, key, this.recvListener, this.connectListener);
        }
    }

    /**
     * Runs each time the screen becomes visible, clearing any notification posted for this device.
     */
    @Override
    protected void onStart() {
        super.onStart();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
        if( device!=null ) {
            // The notification id is macAddress cut to its low 32 bits by the int cast. Without a
            // device, id 1 is cancelled.
            notificationManager.cancel((int)device.macAddress);
        }
        else {
            notificationManager.cancel( 1 );
        }
    }

//==================================================

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;

            switch (v.getId()) {
                case R.id.imgBack_user_lightctrl_config:
                    // Back goes through onBackPressed so the unsaved-change check applies.
                    onBackPressed();
                    break;

                case R.id.imgHome_user_lightctrl_config:
                    // -77 asks each caller to close too, via their onActivityResult.
                    setResult(-77);
                    finish();
                    break;

                case R.id.imgSetup_user_lightctrl_config:
                    intent = new Intent(ActivityUserLightCtrlConfig.this, ActivityUserSmartplugSetting.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    // Request 42; onActivityResult takes the edited device from its result.
                    startActivityForResult(intent, 42);
                    break;

                case R.id.imgVersion_user_lightctrl_config:
                case R.id.txtVersion_user_lightctrl_config:
                    intent = new Intent(ActivityUserLightCtrlConfig.this, ActivityUserDoorbellVersion.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    // Request 39; its result is only used for the -77 exit check.
                    startActivityForResult(intent, 39);
                    break;

                case R.id.imgSchedule_user_lightctrl_config:
                    // The schedule screen depends on deviceType; with deviceType 0 nothing is
                    // started.
                    if(deviceType==2)
                        intent = new Intent(ActivityUserLightCtrlConfig.this, ActivityUserSmartplugSchedule2List.class);
                    else if(deviceType==1)
                        intent = new Intent(ActivityUserLightCtrlConfig.this, ActivityUserSmartplugScheduleList.class);
                    else
                        break;
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    startActivityForResult(intent, 43);
                    break;

                case R.id.txtName_user_lightctrl_config:
                    showRenameDialog();
                    break;
            }
        }
    };

    /**
     * Only the main switch has a case; events from the temperature toggle match nothing and are
     * ignored.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            NetMessage outgoing;
            NetMessage.ExtendedStatus payload;

            switch (buttonView.getId()) {
                case R.id.togglebtnSwitch_user_lightctrl_config:
                    // Consumes the one-shot flag that refreshViews raised before changing the
                    // switch from code, so no command is sent.
                    if( suppressToggle==true ) {
                        suppressToggle = false;
                        break;
                    }

                    //================================================== update config
                    if(device!=null ) {
                        // Type 0x10 sets both flags to the switch state. Types 0x12 and 303 set
                        // lockedFlag to it and clear pvpFlag. Any other type inverts: checked
                        // gives lockedFlag false and pvpFlag true. These match what refreshViews
                        // shows.
                        if( device.deviceTypeCode==(short)0x10 ) {
                            if( switchToggle.isChecked()==false ) {
                                device.extras.lockedFlag = false;
                                device.extras.pvpFlag = false;
                            }
                            else {
                                device.extras.lockedFlag = true;
                                device.extras.pvpFlag = true;
                            }
                        }
                        else if( device.deviceTypeCode==(short)0x12 || device.deviceTypeCode==(short)303 ) {
                            if( switchToggle.isChecked()==false )
                                device.extras.lockedFlag = false;
                            else
                                device.extras.lockedFlag = true;
                            device.extras.pvpFlag = false;
                        }
                        else {
                            if( switchToggle.isChecked()==true ) {
                                device.extras.lockedFlag = false;
                                device.extras.pvpFlag = true;
                            }
                            else {
                                device.extras.lockedFlag = true;
                                device.extras.pvpFlag = false;
                            }
                        }
                    }

                    //================================================== 0x1d subtype 0x60
                    outgoing = new NetMessage();
                    outgoing.flags2 = 0x1D;

                    // The payload is built from device after the flags are updated, so the command
                    // carries the new switch state; type 0x02 here differs from the poll's 0x0C.
                    payload = new NetMessage.ExtendedStatus();
                    device.storeToExtendedStatus(payload);

                    payload.type = 0x02;
                    outgoing.buffer = payload.toBytes();
                    outgoing.subtype = (byte)0x60;
                    NetClient.getInstance().sendData(outgoing.toBytes());

                    // Locks the switch for two seconds; a tap while a lock thread still runs does
                    // not start another one.
                    if( sendThread==null || sendThread.isAlive()==false ) {
                        sendThread = new Thread(sendRunnable);
                        sendThread.start();
                    }
                    break;
            }
        }
    };

    Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // Views are changed only through handler, so sendRunnable itself touches no view off
            // the main thread; 0 disables the switch and 1 enables it.
            handler.sendEmptyMessage(0);

            try {
                Thread.sleep(2000);                         // 2秒內不接受命令
            } catch (InterruptedException e) { }

            handler.sendEmptyMessage(1);
        }
    };

    /**
     * Shared by every error alert here; it leaves toward home with -77.
     */
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface di, int which) {
            // Switches the poll to status requests; the 0x1E reply then closes the screen with
            // device.
            exitOnAck = true;
            pollMode = 1;

            // A running poll thread simply picks up the new mode at its next tick 0; otherwise a
            // new thread sends the status request on its first pass.
            if( pollThread==null || pollThread.isAlive()==false ) {
                // start polling so the status request goes out on the first tick
                pollTick = 0;
                stopPolling = false;
                pollThread = null;
                pollThread = new Thread(pollRunnable);
                pollThread.start();
            }

            dialog.setTimeoutListener(timeoutListener);
            // If no 0x1E reply arrives within 15 s, timeoutListener ends with an exit alert.
            dialog.showSpinnerTimed(DIALOG_TIMEOUT);
        }
    };

    DialogInterface.OnClickListener discardListener =  new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent();
            intent.putExtra("DEVICE", device);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    //==================================================

    DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout() {
            // Polling stops first so no further request goes out behind the alert.
            stopPolling = true;
            if( pollThread!=null && pollThread.isAlive() )
                pollThread.interrupt();

            dialog.dismissProgress();

            dialog.setNegativeListener(exitListener);
            // Clears listeners left from earlier alerts, so the timeout alert offers only the exit
            // action.
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };

    // foreground polling thread
    Runnable pollRunnable = new Runnable() {
        // Each pass sleeps 65 ms, then sends one request when the tick is 0, choosing it by
        // pollMode.
        @Override
        public void run() {
            NetMessage outgoing;
            NetMessage.SettingsBlock payload;
            NetMessage.ExtendedStatus packet;

            // The interrupt check alone is not enough, because the sleep's catch clears the
            // interrupt status; stopPolling is what ends the loop in practice.
            while (Thread.interrupted() == false && stopPolling == false) {
                try {
                    Thread.sleep(65);
                } catch (InterruptedException e) { }

                // thread can be interrupted plus variable change during sleep
                if (stopPolling == true)
                    break;

                // send a request on tick 0
                if(pollTick == 0) {
                    switch(pollMode) {
                        case 0:
                            // The tick is raised before sending, so the following passes count up
                            // toward the next request.
                            pollTick++;

                            // config request: message 0x56, subtype 0xFB, data block type 6
                            outgoing = new NetMessage();
                            outgoing.flags2 = 0x56;

                            payload = new NetMessage.SettingsBlock();
                            // Block type 6 is the same type the 0x57 handler accepts.
                            device.fillPacket(payload, 6);

                            outgoing.buffer = payload.toBytes();
                            outgoing.subtype = (byte)0xFB;
                            NetClient.getInstance().sendData(outgoing.toBytes());
                            break;

                        case 1:
                            pollTick++;

                            outgoing = new NetMessage();
                            outgoing.flags2 = 0x1D;

                            packet = new NetMessage.ExtendedStatus();
                            device.storeToExtendedStatus(packet);

                            // Type 0x0C asks for status, while the switch command uses type 0x02
                            // with the same message and subtype.
                            packet.type = 0x0C;
                            outgoing.buffer = packet.toBytes();
                            outgoing.subtype = (byte)0x60;
                            NetClient.getInstance().sendData(outgoing.toBytes());
                            break;
                    }
                }
                else {
                    // count ticks until the next request
                    pollTick++;
                    // After a request the tick runs 1, 2, … 26 and resets to 0, so requests go out
                    // every 26 passes, about 1.7 s at 65 ms each.
                    if (pollTick > 25)
                        pollTick = 0;
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may change
     * views; messages 0 and 1 come from sendRunnable.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch(message.what) {
                case 0:
                    // Skips the change if the switch view is not bound.
                    if(switchToggle==null)
                        break;
                    switchToggle.setEnabled(false);
                    break;

                case 1:
                    if(switchToggle==null)
                        break;
                    switchToggle.setEnabled(true);
                    break;
            }
        }
    };

//==================================================

    private void showRenameDialog() {
        // The name is capped at 31 bytes by EditTextByteLength, not 31 characters.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LittleDialogTheme);
        final EditTextByteLength nameEdit = new EditTextByteLength(builder.getContext());
        nameEdit.setMaxByteLength(31);
        nameEdit.setText(device.name);
        nameEdit.setSingleLine(true);

        builder.setTitle(
                getString(R.string.dialog_title_editName))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(nameEdit)
                .setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String text = nameEdit.getText().toString().trim();
                        // Empty or unchanged names are ignored. A new name only changes device and
                        // the label; nothing is sent, and onBackPressed later sees it differ from
                        // savedDevice.
                        if (text.equals("") == false && text.equals(device.name) == false) {
                            device.name = text;
                            nameText.setText(text);
                        }
                    }
                })
                .setPositiveButton(getString(R.string.dialog_btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    /**
     * Sends message 0x7A subtype 0x08 carrying the node's timestamp; a matching 0x7E reply is
     * handled in recvListener as a failure. A null session sends nothing.
     */
    private void sendNodeRequest(GuardedConnection.SessionData req) {
        if (req == null)
            return;

        NetMessage outgoing;
        byte[] storage;

        //================================================== "nodeID"  subtype=08
        outgoing = new NetMessage();
        outgoing.flags2 = 0x7A;
        outgoing.subtype = 0x08;

        long nodeTime = req.timestamp;
        // The timestamp goes into the message's existing buffer, which must have room for 8 bytes.
        storage = outgoing.buffer;
        // Little-endian, lowest byte first: a timestamp of 0x0102 gives storage[0] = 0x02,
        // storage[1] = 0x01 and zeros after.
        storage[0] = (byte)(nodeTime      & 0xFF);
        storage[1] = (byte)(nodeTime>>8   & 0xFF);
        storage[2] = (byte)(nodeTime>>16  & 0xFF);
        storage[3] = (byte)(nodeTime>>24  & 0xFF);
        storage[4] = (byte)(nodeTime>>32  & 0xFF);
        storage[5] = (byte)(nodeTime>>40  & 0xFF);
        storage[6] = (byte)(nodeTime>>48  & 0xFF);
        storage[7] = (byte)(nodeTime>>56  & 0xFF);
        NetClient.getInstance().sendData(outgoing.toBytes(), req, 2, req.mode);
    }

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {

        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData from, int kind, int id) {
            // This kind parameter shadows the field, so the comparison is against the activity's
            // current kind.
            if(kind != ActivityUserLightCtrlConfig.this.kind)
                return;

            if (kind == 1 && from == null)
                return;

            if (kind == 3 && from == null)
                return;

            NetMessage retrieved;

            // data[1] must be 0 and data[2] selects the handler; other types are ignored.
            if(data[1] != 0)
                return;
            else if(data[2] == (byte)0x57) {
                // Set before the device checks, so a 0x57 reply for another device also counts as
                // a response.
                gotResponse = true;

                NetMessage netPacket =  new NetMessage(data);
                NetMessage.SettingsBlock serverHeader = new NetMessage.SettingsBlock();
                serverHeader.fromBytes(netPacket.buffer);

                // Only accept a reply whose sequence, macAddress and kind match the snapshot, and
                // whose port is 0x0D, 0x12, 0x10 or 0x12F. 0x12F is 303, the same deviceTypeCode value
                // tested elsewhere.
                if (serverHeader.header.sessionId != savedDevice.sequence || serverHeader.header.timestamp != savedDevice.macAddress || serverHeader.header.flags != savedDevice.kind)
                    return;
                else if ((serverHeader.header.port != 0x0D) && (serverHeader.header.port != 0x12) && (serverHeader.header.port != 0x12f) && (serverHeader.header.port != 0x10))
                    return;
                else if(serverHeader.type == 6) {
                    // The parsed record goes into both device and savedDevice, so values from the
                    // device do not look like unsaved edits.
                    if (deviceType == 2) {
                        mixedRecord = new NetMessage.MixedRecord();
                        mixedRecord.readFrom(serverHeader.payload, 0);
                        device.loadFromPacket(mixedRecord);
                        savedDevice.loadFromPacket(mixedRecord);
                    } else if (deviceType == 1) {
                        bigRecord = new NetMessage.BigRecord();
                        bigRecord.readFrom(serverHeader.payload, 0);
                        device.loadMessage(bigRecord);
                        savedDevice.loadMessage(bigRecord);
                    }

                    refreshViews();
                    // Closes the timed spinner that onConnectComplete opened while waiting for
                    // this reply.
                    dialog.dismissProgress();
                }
            }
            else if(data[2] == (byte)0x1E) {
                // Ignored until the user has chosen to continue in the back dialog.
                if( exitOnAck==true ) {
                    dialog.dismissProgress();

                    Intent intent = new Intent();
                    intent.putExtra("DEVICE", device);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
            else if(data[2] == (byte)0x1C || data[2] == (byte)0x42) {

                NetMessage netPacket =  new NetMessage(data);
                NetMessage.ExtendedStatus serverStatus = new NetMessage.ExtendedStatus();
                serverStatus.fromBytes(netPacket.buffer);

                // same device?
                if (serverStatus.header.sessionId != savedDevice.sequence || serverStatus.header.timestamp != savedDevice.macAddress || serverStatus.header.flags != savedDevice.kind)
                    return;
                else if ((serverStatus.header.port != 0x0D) && (serverStatus.header.port != 0x12) && (serverStatus.header.port != 0x12f) && (serverStatus.header.port != 0x10))
                    return;

                // Parse the status into a scratch record built with deviceTypeCode 303. If it matches the
                // snapshot and the switch flags are unchanged, the device keeps its local edits.
                DeviceRecord newdev = new DeviceRecord((short) 303);
                newdev.loadFromExtendedStatus(serverStatus);
                if (newdev.matches(savedDevice) == true &&
                                (newdev.extras.lockedFlag == device.extras.lockedFlag && newdev.extras.pvpFlag == device.extras.pvpFlag) // newdevice vs current config
                ) {
                    // unchanged
                } else {
                    // The status is loaded, then the cached config record is laid on top so config
                    // values are kept; the merged result becomes the new snapshot.
                    device.loadFromExtendedStatus(serverStatus);

                    if (deviceType == 2) {
                        if (mixedRecord != null) {
                            device.loadFromPacket(mixedRecord);
                        }
                    } else if (deviceType == 1) {
                        if (bigRecord != null) {
                            device.loadMessage(bigRecord);
                        }
                    }

                    savedDevice = device.copy();
                }
                // The views are redrawn whether or not the device changed.
                refreshViews();
            }
            else if(data[2] == (byte)0x7e) {
                // Node replies apply only to kind 2, the kind whose onConnectComplete sends the
                // node request.
                if (kind != 2)
                    return;

                retrieved = new NetMessage(data);
                NetMessage.LargeRecord nodeReply = new NetMessage.LargeRecord();
                nodeReply.fromBytes(retrieved.buffer);

                // Only minor 1 with an id equal to this node's timestamp counts; anything else is
                // ignored.
                if(nodeReply.minor != 1)
                    return;
                else if(nodeReply.id != node.timestamp) // check nodeID
                    return;

                // The spinner and polling stop, and an exit alert shows failure text number 4.
                dialog.dismissProgress();
                stopPolling = true;
                if( pollThread!=null && pollThread.isAlive() )
                    pollThread.interrupt();

                dialog.setNegativeListener(exitListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), 4));
            }
            else if(data[2] == (byte)0x76) {
                retrieved = new NetMessage(data);
                NetMessage.FlagBlock flagReply = new NetMessage.FlagBlock();
                flagReply.fromBytes(retrieved.buffer);

                // A 0x76 reply with flag 0 for this device's sequence and macAddress ends the session
                // with the same failure alert.
                if(flagReply.flag != 0x00)
                    return;
                else if(device.sequence != flagReply.header.sessionId || device.macAddress != flagReply.header.timestamp)
                    return;

                // Same shutdown and alert as the node reply above.
                dialog.dismissProgress();
                stopPolling = true;
                if( pollThread!=null && pollThread.isAlive() )
                    pollThread.interrupt();

                dialog.setNegativeListener(exitListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), 4));
            }
        }

        @Override
        public void onLargeDataRecv(String URL, int sequence, byte[] payload) {

        }
    };

    //==================================================

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        // Adopts the new session and kind, merges the session's copy of the device, checks the
        // service state and then restarts polling.
        @Override
        public void onConnectComplete(GuardedConnection.SessionData session, int kind) {
            // A null session is ignored and leaves any waiter in place.
            if (session == null)
                return;

            connectWaiter = null;

            ArrayList<DeviceRecord> contents = null;
            dialog.dismissProgress();
            ActivityUserLightCtrlConfig.this.node = session;
            ActivityUserLightCtrlConfig.this.kind = kind;
            // Kind 0 has no list, so the device is not refreshed from the session.
            switch (kind) {
                case 0:
                    break;
                case 1:
                    contents = ActivityUserLightCtrlConfig.this.node.lineItems;
                    break;
                case 2:
                    contents = ActivityUserLightCtrlConfig.this.node.history;
                    break;
                case 3:
                    contents = ActivityUserLightCtrlConfig.this.node.frames;
                    break;
            }

            if (contents != null) {
                for (DeviceRecord dev : contents) {
                    // Match the device by sequence, macAddress and kind. Stop at the first match.
                    if (dev.sequence == device.sequence && dev.macAddress == device.macAddress && dev.kind == device.kind) {
                        // The session's device replaces the fields, the cached record is laid back
                        // on top, and the result becomes the new snapshot.
                        device.assign(dev);

                        // 如果上下文有上次裝置資料
                        // 從pkt更新, 合併 newer info
                        if (deviceType == 2) {
                            if (mixedRecord != null) {
                                device.loadFromPacket(mixedRecord);
                            }
                        } else if (deviceType == 1) {
                            if (bigRecord != null) {
                                device.loadMessage(bigRecord);
                            }
                        }

                        savedDevice = device.copy();
                        refreshViews();
                        break;
                    }
                }
            }

            int mode = NetClient.getInstance().getServiceState();
            // Service states other than 2 and 3 stop polling and end with an error alert that
            // exits.
            if( mode!=2 && mode!=3 ) {
                stopPolling = true;
                if( pollThread!=null && pollThread.isAlive() )
                    pollThread.interrupt();

                dialog.setNegativeListener(exitListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_errormode));
            }
            else {
                // Kind 2 sessions not marked dirty get the node request; a matching 0x7E reply
                // ends the screen.
                if( ActivityUserLightCtrlConfig.this.kind == 2 && ActivityUserLightCtrlConfig.this.node.dirty == false )
                    sendNodeRequest(ActivityUserLightCtrlConfig.this.node);

                // stop a running poll thread first
                if( pollThread!=null && pollThread.isAlive() ) {
                    pollThread.interrupt();

                    stopPolling = true;
                    // Waits until the old thread exits so two poll loops never share pollTick; the
                    // interrupt wakes its sleep and stopPolling makes it leave.
                    while (pollThread.isAlive())
                        continue;
                }

                // start polling; the first request asks for the config (0x56)
                if( device.deviceTypeCode==(short)0x12 || (device.deviceTypeCode==(short)303) ) {
                    // Only deviceTypeCode 0x12 and 303 are polled. Other devices get no polling and no
                    // spinner.
                    stopPolling = false;
                    pollThread = null;
                    pollThread = new Thread(pollRunnable);
                    pollThread.start();

                    // The spinner is shown only until the first 0x57 reply has arrived.
                    if (gotResponse == false) {
                        dialog.setTimeoutListener(timeoutListener);
                        dialog.showSpinnerTimed(DIALOG_TIMEOUT);
                    }
                }
            }
        }

        @Override
        public void onConnectFail(int result, GuardedConnection.SessionData from, int kind) {
            // Failures without a session, or for another node or kind, are ignored.
            if (from == null)
                return;

            if (from.timestamp == ActivityUserLightCtrlConfig.this.node.timestamp && ActivityUserLightCtrlConfig.this.kind == kind) {
                stopPolling = true;
                if( pollThread!=null && pollThread.isAlive() )
                    pollThread.interrupt();

                // A failure while a waiter exists is moved into the 10000 range, which shows the
                // alert. For example, a first failure with code 3 starts a ConnectWaiter; a second
                // one becomes 10003 and shows failure text 3.
                if (connectWaiter != null)
                    result += 10000;
                if (result >= 10000) {
                    dialog.dismissProgress();

                    dialog.setNegativeListener(exitListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true,
                            getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), result - 10000));
                } else if (connectWaiter != null && connectWaiter.isRunning())
                    return;
                else {
                    // Keeps a spinner up while the waiter retries, without stacking a second one.
                    if (dialog.isProgressShowing() == false)
                        dialog.showSpinner();

                    long[] key = new long[1];
                    key[0] = device.macAddress;

                    // The waiter gets this activity's listeners, so its result comes back through
                    // onConnectComplete or onConnectFail.
                    connectWaiter = new ConnectWaiter(ActivityUserLightCtrlConfig.this, result, node, ActivityUserLightCtrlConfig.this.kind, key, recvListener, connectListener);
                    connectWaiter.start();
                }
            }
        }

        @Override
        public void onLargeDataFail(String UUID, int kind) {

        }
    };

    //==================================================

    // one bit per weekday, bit 0 = Sunday
    private void updateWeekColorsByFlags() {
        // With no device the weekday colours stay unchanged.
        if (device == null)
            return;

        // For example, scheduleWeekdays 0x41 lights Sunday (0x01) and Saturday (0x40). Bit 0x80 is not
        // read.
        if( (device.extras.scheduleWeekdays&0x01)>0 )
            weekSun.setTextColor(0xFFFFFFFF);
        else
            weekSun.setTextColor(0xFF595656);

        if( (device.extras.scheduleWeekdays&0x02)>0 )
            weekMon.setTextColor(0xFFFFFFFF);
        else
            weekMon.setTextColor(0xFF595656);

        if( (device.extras.scheduleWeekdays&0x04)>0 )
            weekTue.setTextColor(0xFFFFFFFF);
        else
            weekTue.setTextColor(0xFF595656);

        if( (device.extras.scheduleWeekdays&0x08)>0 )
            weekWed.setTextColor(0xFFFFFFFF);
        else
            weekWed.setTextColor(0xFF595656);

        if( (device.extras.scheduleWeekdays&0x10)>0 )
            weekThu.setTextColor(0xFFFFFFFF);
        else
            weekThu.setTextColor(0xFF595656);

        if( (device.extras.scheduleWeekdays&0x20)>0 )
            weekFri.setTextColor(0xFFFFFFFF);
        else
            weekFri.setTextColor(0xFF595656);

        if( (device.extras.scheduleWeekdays&0x40)>0 )
            weekSat.setTextColor(0xFFFFFFFF);
        else
            weekSat.setTextColor(0xFF595656);
    }

    // check if tile bytes have any entries on for a day
    // if there is then day text is white and off  colored gray
    // 24 bytes per day, day 0 = Sunday
    private void updateWeekColorsByBits() {
        int i,j;
        boolean[] enablings;

        if(device==null)
            return;
        else if(device.extras.scheduleHours==null)
            return;
        else if(device.extras.scheduleOn==0) {
            weekSun.setTextColor(0xFF595656);
            weekMon.setTextColor(0xFF595656);
            weekTue.setTextColor(0xFF595656);
            weekWed.setTextColor(0xFF595656);
            weekThu.setTextColor(0xFF595656);
            weekFri.setTextColor(0xFF595656);
            weekSat.setTextColor(0xFF595656);
            return;
        }

        enablings = new boolean[7];
        for( j=0; j<7; j++)
            enablings[j] = false;
        j = 0;
        // The grid holds 7 × 24 entries, day-major; Monday at hour 5 is index 1 × 24 + 5 = 29. Any
        // entry above 0 lights the day, and the search stops at the first one.
        for( i=0; i<7; i++ ) {
            for (int k = 0; k < 24; k++) {
                if (device.extras.scheduleHours[(i * 0x18) + k] > 0) {
                    enablings[j] = true;
                    break;
                }
            }
            j = j + 1;
        }

        // i and j are reused here as the white and gray colours.
        i = 0xFFFFFFFF;
        j = 0xFF595656;

        if( enablings[0]==true )
            weekSun.setTextColor(i);
        else
            weekSun.setTextColor(j);

        if( enablings[1]==true )
            weekMon.setTextColor(i);
        else
            weekMon.setTextColor(j);

        if( enablings[2]==true )
            weekTue.setTextColor(i);
        else
            weekTue.setTextColor(j);

        if( enablings[3]==true )
            weekWed.setTextColor(i);
        else
            weekWed.setTextColor(j);

        if( enablings[4]==true )
            weekThu.setTextColor(i);
        else
            weekThu.setTextColor(j);

        if( enablings[5]==true )
            weekFri.setTextColor(i);
        else
            weekFri.setTextColor(j);

        if( enablings[6]==true )
            weekSat.setTextColor(i);
        else
            weekSat.setTextColor(j);
    }

    /**
     * Redraws the name, icon, switch and weekday colours from device, which must not be null.
     */
    private void refreshViews() {
        int index;

        // name and icon
        nameText.setText(device.name);

        index = device.count;
        // count outside the icon table means a custom picture; if loadPicture fails, icon 0 is
        // used. A count of 3 inside the table shows iconResIds[3].
        if( index<0 || index>=DeviceIconLoader.iconResIds.length ) {
            if (iconLoader.loadPicture(this, iconView, device) == false)
                iconView.setImageResource(DeviceIconLoader.iconResIds[0]);
        }
        else
            iconView.setImageResource(DeviceIconLoader.iconResIds[index]);

        // The switch shows lockedFlag for 0x10, 0x12 and 303, and pvpFlag for other types,
        // matching the mapping in checkedListener.
        if( device.deviceTypeCode==(short)0x10 || device.deviceTypeCode==(short)0x12 || (device.deviceTypeCode==(short)303) ) {
            if (switchToggle.isChecked() != device.extras.lockedFlag) {
                suppressToggle = true;
                switchToggle.setChecked(device.extras.lockedFlag);
            }
        }
        else {
            if( switchToggle.isChecked()!=device.extras.pvpFlag ) {
                suppressToggle = true;
                switchToggle.setChecked(device.extras.pvpFlag );
            }
        }

        // Watt and temperature are set to "N/A" on every refresh.
        wattText.setText("N/A");
        temperText.setText("N/A");

        //================================================== weekday schedule
        if( deviceType==2 )
            updateWeekColorsByFlags();
        else if( deviceType==1 )
            updateWeekColorsByBits();
    }
}
