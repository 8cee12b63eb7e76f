/*
 * Shows and edits the settings of one overhead-door device. It takes a DeviceRecord, a session
 * node and a connection kind from the intent, and copies the record as a baseline. The user can
 * change the mode spinner (levelByte), the stop/reset time (classByte), the reverse toggle
 * (rankByte), a near flag kept in a local CacheRecord and a map location, or open sub-screens that
 * return an updated record. On back, the edits are compared with the baseline; saving stores the
 * near flag, sends the location as a key block, and for config edits starts a thread that resends
 * the full record until a reply with code 30 arrives. Result codes of -77 or below close this
 * screen and are passed up.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.database.CacheRecord;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

public class ActivityUserOverheaddoor2RSWASetting extends Activity
{
    /**
     * Registered in onResume and unregistered in onPause, so it is active only while this screen
     * is in front.
     */
    private Receive_Foreground receiveForeground;
    /**
     * Opened in onCreate and closed in onDestroy; supplies the per-device settings record when
     * kind is not 0.
     */
    private SettingsStore store;

    /**
     * Local per-device record; bit 0 of flags holds the near setting. When kind is 0 it is a fresh
     * CacheRecord, not one read from the store.
     */
    private CacheRecord settings;

    /**
     * Set in onBackPressed just before the save prompt; saveListener and the -53 case of
     * recvListener read them to decide what to send and when to finish.
     */
    private boolean toggleChanged;
    private boolean configChanged;
    private boolean locationChanged;
    /**
     * When true, itemSelectedListener leaves the schedule layout's visibility as it is.
     */
    private boolean scheduleHidden = false;

    /**
     * True when levelByte differs from the baseline; sent back as NEED_FINISH when the device
     * confirms a config save with code 30.
     */
    private boolean modeChanged;
    /**
     * True only for mode 2 with a changed classByte; it makes pollRunnable set changeFlags to 3 in
     * each resent record.
     */
    private boolean stopModeChanged;

    /**
     * Last orientation seen by onConfigurationChanged; -1 until the first change arrives.
     */
    private int orientation = -1;

    RelativeLayout stopResetLayout;

    TextView versionText;
    TextView locationText;

    /**
     * Background sender for config saves. pollStopped is volatile because the UI thread writes it
     * while the poll thread reads it.
     */
    private Thread pollThread;
    private volatile boolean pollStopped;
    /**
     * Counts poll rounds from 0 to 40; a record is sent only on round 0.
     */
    private int pollTick;
    /**
     * While nonzero, the poll loop keeps running but sends nothing.
     */
    private int pollWait;

    private GuardedConnection.SessionData node;
    /**
     * Working copy that the controls and sub-screens change; it is the record that gets sent and
     * returned.
     */
    private DeviceRecord device;
    /**
     * Baseline copy made in onCreate. onBackPressed compares against it, and recvListener
     * refreshes it from matching records.
     */
    private DeviceRecord originalDevice;
    /**
     * Kind 0 runs without a stored settings record, without a network connection and without the
     * save prompt; other values are passed to NetClient and must match in recvListener.
     */
    private int kind;

    Spinner horizontalSpinner;
    Spinner stopResetSpinner;

    ToggleButton reverseToggle;
    ToggleButton nearToggle;

    /**
     * One helper serves every prompt, so each prompt sets its own positive and negative listeners
     * before it is shown.
     */
    private DialogHelper dialog;

    /*
        程式進入點
        在這段程式碼中，主要是對所有主要的介面物件進行初始化，並進行參數設定工作
        因此建立這些介面物件，讓使用者在進行操作時，這些變數的值就是大家目前想要看到的真正內容
        注意位於檔頭、以private修飾的變數都是由作用域屬於整個class，所以可以直接在這些區域中直接抓到
    */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_user_overheaddoor2_rswa_setting );
        AppLogger.logInfo( "ActivityUserOverheaddoor2RSWASetting", "onCreate" );

        // The same node and kind are forwarded to every sub-screen that this screen opens.
        node = ( GuardedConnection.SessionData )getIntent().getSerializableExtra( "NODE" );
        kind = getIntent().getIntExtra( "KIND", 0 );

        device = ( DeviceRecord )getIntent().getSerializableExtra( "DEVICE" );

        // Without a DEVICE extra, a default record is built so the rest of the screen has a
        // non-null record to read.
        if ( device == null ) {
            device = new DeviceRecord( ( short ) 0x013E );
        }

        // Copied before any control can change device, so the comparison in onBackPressed sees
        // only the user's edits.
        originalDevice = device.copy();

        // wasResumed starts false so the first onResume connects instead of finishing.
        toggleChanged = configChanged = locationChanged = wasResumed = false;
        dialog = new DialogHelper( this );

        // Until a prompt sets another action, the positive button finishes with -77.
        dialog.setPositiveListener( finishListener );

        receiveForeground = new Receive_Foreground( this );

        store = new SettingsStore( getApplicationContext() );

        // The store lookup is keyed by the baseline's sequence and macAddress.
        settings = ( kind == 0 ) ? new CacheRecord() : store.getOrCreateDevice( originalDevice.sequence, originalDevice.macAddress );

        ImageView imgBack = ( ImageView )findViewById( R.id.imgBack_user_overheaddoor_rswa_setting );
        ImageView imgHome = ( ImageView )findViewById( R.id.imgHome_user_overheaddoor_rswa_setting );

        Button btnSetRelay = ( Button )findViewById( R.id.btnSetRelay_user_overheaddoor_rswa_setting );
        Button btnSetSensor = ( Button )findViewById( R.id.btnSetSensor_user_overheaddoor_rswa_setting );
        Button btnSetLink = ( Button )findViewById( R.id.btnSetLink_user_overheaddoor_rswa_setting );
        Button btnSetLongTime = ( Button )findViewById( R.id.btnSetLongTime_user_overheaddoor_rswa_setting );

        Button btnSchedule = ( Button )findViewById( R.id.btnSchedule_user_overheaddoor_rswa_setting );
        Button btnScheduleNotify = ( Button )findViewById( R.id.btnScheduleNotify_user_overheaddoor_rswa_setting );

        Button btnGuard = ( Button )findViewById( R.id.btnGuard_user_overheaddoor_rswa_setting );
        versionText = ( TextView )findViewById( R.id.txtVersion_user_overheaddoor_rswa_setting );

        horizontalSpinner = ( Spinner )findViewById( R.id.spinnerHorizontal_user_overheaddoor_rswa_setting );

        reverseToggle = ( ToggleButton )findViewById( R.id.tbtnReverseUD_user_overheaddoor_rswa_setting );
        nearToggle = ( ToggleButton )findViewById( R.id.togglebtnNear_user_overheaddoor_rswa_setting );

        stopResetLayout = ( RelativeLayout )findViewById( R.id.rlayoutRStopReset_user_overheaddoor_rswa_setting );
        stopResetSpinner = ( Spinner )findViewById( R.id.spinnerRStopReset_user_overheaddoor_rswa_setting );

        Button btnNear2 = ( Button )findViewById( R.id.btnNear2_user_overheaddoor_rswa_setting );
        locationText = ( TextView )findViewById( R.id.txtNear2_user_overheaddoor_setting );

        // The version line is the version label followed by the device payload rendered as a
        // string.
        String temp = getString( R.string.act_user_version_ver ) + NetworkUtils.bytesToString( device.payload );
        versionText.setText( temp );

        // 將下拉式選單內容array，設定給ArrayAdapter，用來提供對應的資料
        // ArrayAdapter: 帶有索引概念的容器，主要是由兩個建構子的參數來決定內容
        // ArrayAdapter arryAdapter = new ArrayAdapter(Context,resource,objects)
        //   Context: 相關資訊 —— 可以透過this、getApplicationContext()，或根據類別的不同，像是ActivityUserHome.this
        //   resource: 專門處理字串的小版面，參賽應當為資源id，為最小單位，不能使用資料陣列
        //   objects: 要存放進去的字串資料陣列
        // 取得要更換的下拉式選單
        // 設定Spinner的內容
        String [] horizontalItem = {"上下式","左右式","單擊式"};
        // Spinner positions 0, 1 and 2 stand for levelByte values 0, 1 and 2.
        ArrayAdapter<String> horizontalAdapter = new ArrayAdapter<>( ActivityUserOverheaddoor2RSWASetting.this, android.R.layout.simple_spinner_item, horizontalItem );
        //setDropDownViewResource: 參數為資源，用來設定使用哪個版面的內容來充當字串選單
        //此處為用android內建的小版面來充當選單
        horizontalAdapter.setDropDownViewResource( android.R.layout.simple_dropdown_item_1line );
        horizontalSpinner.setAdapter( horizontalAdapter );
        horizontalSpinner.setOnItemSelectedListener( itemSelectedListener );

        // The four positions stand for classByte values 1, 3, 5 and 10; refreshSettings and
        // onBackPressed convert between the two. For example, classByte 5 selects position 2.
        String [] cycleItem = {"1秒","3秒","5秒","10秒"};
        ArrayAdapter<String> cycleAdapter = new ArrayAdapter<>( ActivityUserOverheaddoor2RSWASetting.this, android.R.layout.simple_list_item_1, cycleItem );
        cycleAdapter.setDropDownViewResource( android.R.layout.simple_dropdown_item_1line );
        stopResetSpinner.setAdapter( cycleAdapter );

        // Shows current setttings.
        refreshSettings();
        showLocation();

        // One clickListener serves every clickable view and picks the action by view id.
        imgBack.setClickable( true );
        imgBack.setOnClickListener( clickListener );

        imgHome.setClickable( true );
        imgHome.setOnClickListener( clickListener );

        btnSetRelay.setOnClickListener( clickListener );
        btnSetSensor.setOnClickListener( clickListener );
        btnSetLink.setOnClickListener( clickListener );
        btnSetLongTime.setOnClickListener( clickListener );
        btnSchedule.setOnClickListener( clickListener );
        btnScheduleNotify.setOnClickListener( clickListener );
        btnGuard.setOnClickListener( clickListener );

        // A click only shows a notice; the toggle's state is read later in onBackPressed.
        nearToggle.setClickable( true );
        nearToggle.setOnClickListener( clickListener );

        btnNear2.setOnClickListener( clickListener );

        versionText.setClickable( true );
        versionText.setOnClickListener( clickListener );
    }

    /**
     * Copies device and the near flag into the controls. A levelByte of 3 or more, or a classByte
     * other than 1, 3, 5 or 10, leaves that spinner at its current position.
     */
    void refreshSettings() {
        if ( device.doorInfo.levelByte < 3 )
            horizontalSpinner.setSelection( device.doorInfo.levelByte );

        switch ( device.doorInfo.classByte ) {
            case 1: stopResetSpinner.setSelection( 0 ); break;
            case 3: stopResetSpinner.setSelection( 1 ); break;
            case 5: stopResetSpinner.setSelection( 2 ); break;
            case 10: stopResetSpinner.setSelection( 3 ); break;
        }

        // Any nonzero rankByte shows as checked, but onBackPressed writes back only 1 or 0.
        if ( device.doorInfo.rankByte != 0 )
            reverseToggle.setChecked( true );
        else
            reverseToggle.setChecked( false );

        // Bit 0 of the stored flags drives the near toggle; for example, flags 0x03 checks it and
        // 0x02 leaves it unchecked.
        if ( ( settings.flags & 1L ) > 0 )
            nearToggle.setChecked( true );
        else
            nearToggle.setChecked( false );

        showLocation();
    }

    /**
     * Fills the location text from device's coordinates. Exactly 0.0 for both counts as not
     * located; otherwise latitude 25.03 and longitude 121.56 read "25.03°N 121.56°E".
     */
    private void showLocation() {
        double lat = device.placeLatitude;
        double lon = device.placeLongitude;
        String temp;

        if ( lat == 0.0 && lon == 0.0 )
            temp = "尚未定位";
        else 
            temp = Double.toString( lat ) + "°N" + " " + Double.toString( lon ) + "°E";

        locationText.setText( temp );
    }

    /**
     * Set true by the first onResume and reset by onActivityResult. A later resume without a
     * sub-screen result in between finishes the screen with -77.
     */
    private boolean wasResumed;

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        super.onActivityResult( requestCode, resultCode, intent );

        // A -77 (or lower) from a sub-screen is passed up and closes this screen too, so a home
        // press anywhere in the chain unwinds every screen.
        if ( resultCode <= -77 ) {
            setResult( resultCode );
            finish();
        } else {
            // Clearing the flag lets the onResume that follows this result carry on normally
            // instead of finishing.
            wasResumed = false;

            switch ( requestCode ) {
            // Relay, sensor, link, long-time and guard screens return a whole record that replaces
            // device. The baseline is kept, so their edits count as changes in onBackPressed.
            case 44:
            case 47:
                if ( intent != null && resultCode == Activity.RESULT_OK )
                    device = ( DeviceRecord )intent.getExtras().getSerializable( "DEVICE" );
                break;
            case 45:
                // The map screen returns coordinates; missing extras fall back to 0.0, which
                // showLocation reports as not located.
                if ( intent != null && resultCode == Activity.RESULT_OK ) {
                    double latitude = intent.getExtras().getDouble( "Latitude", 0.0 );
                    double longitude = intent.getExtras().getDouble( "Longitude", 0.0 );

                    device.placeLatitude = latitude;
                    device.placeLongitude = longitude;

                    showLocation();
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The store may be null if onCreate stopped before it was created.
        if ( store != null )
            store.close();
    }

    @Override
    public void onBackPressed()
    {
        // Kind 0 leaves without comparing anything and without a save prompt.
        if ( kind == 0 ) {
            super.onBackPressed();
            return;
        }

        if ( device != null )
        {
            // The spinner position is the levelByte value. classByte is read only for position
            // 2; for other types the stored value is kept. stopModeChanged likewise counts only
            // under type 2.
            switch ( horizontalSpinner.getSelectedItemPosition() )
            {
                case 0: device.doorInfo.levelByte = 0; break;
                case 1: device.doorInfo.levelByte = 1; break;
                case 2:
                    device.doorInfo.levelByte = 2;

                    switch ( stopResetSpinner.getSelectedItemPosition() ) {
                        case 0: device.doorInfo.classByte = 1; break;
                        case 1: device.doorInfo.classByte = 3; break;
                        case 2: device.doorInfo.classByte = 5; break;
                        case 3: device.doorInfo.classByte = 10; break;
                    }

                    break;
            }

            // Writing only 1 or 0 means a baseline rankByte of 2 with the toggle checked becomes 1
            // and counts as a change.
            if ( reverseToggle.isChecked() )
                device.doorInfo.rankByte = 1;
            else
                device.doorInfo.rankByte = 0;

            // For example, a baseline levelByte of 0 with the spinner at position 2 makes
            // modeChanged true.
            modeChanged = device.doorInfo.levelByte != originalDevice.doorInfo.levelByte;
            stopModeChanged = ( device.doorInfo.levelByte == 2 && device.doorInfo.classByte != originalDevice.doorInfo.classByte );

            // The save prompt appears if any listed field differs from the baseline. Fields left
            // out of this list, such as guardOn, never count as an edit.
            configChanged = !( !modeChanged && !stopModeChanged &&
                device.doorInfo.relayMode == originalDevice.doorInfo.relayMode &&
                device.doorInfo.colorA == originalDevice.doorInfo.colorA &&
                device.doorInfo.legIndex == originalDevice.doorInfo.legIndex &&
                device.doorInfo.handIndex == originalDevice.doorInfo.handIndex &&
                device.doorInfo.sensorDelay == originalDevice.doorInfo.sensorDelay &&
                device.doorInfo.primaryFlag == originalDevice.doorInfo.primaryFlag &&
                device.doorInfo.skillShort == originalDevice.doorInfo.skillShort &&
                device.doorInfo.skillKey == originalDevice.doorInfo.skillKey &&
                device.doorInfo.colorC == originalDevice.doorInfo.colorC &&
                device.doorInfo.scaleShort == originalDevice.doorInfo.scaleShort &&
                device.doorInfo.longTimeAlarm == originalDevice.doorInfo.longTimeAlarm &&
                device.doorInfo.genderByte == originalDevice.doorInfo.genderByte &&
                device.doorInfo.guardDelay == originalDevice.doorInfo.guardDelay &&
                device.doorInfo.guardAlarm == originalDevice.doorInfo.guardAlarm &&
                device.doorInfo.rankByte == originalDevice.doorInfo.rankByte );

            // Coordinates are compared exactly, so a map result with the same values as the
            // baseline does not count as a change.
            locationChanged = !( device.placeLongitude == originalDevice.placeLongitude && device.placeLatitude == originalDevice.placeLatitude );

            // The comparison uses the stored flag, not the toggle's starting state, so
            // toggleChanged is true only when the toggle now differs from the stored value.
            boolean near = ( settings.flags & 1 ) > 0;
            toggleChanged = nearToggle.isChecked() != near;

            // The prompt replaces the default positive action with saveListener and adds
            // cancelListener. With no change, back behaves normally.
            if ( toggleChanged || configChanged || locationChanged ) {
                dialog.setPositiveListener( saveListener );
                dialog.setNegativeListener( cancelListener );
                dialog.showAlert( false, getString( R.string.dialog_title_message ), getString( R.string.dialog_content_changeDevice ) );
                return;
            }

        }
        super.onBackPressed();
    }

    /**
     * Finishing with -77 makes every screen below this one finish as well (see onActivityResult).
     */
    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        public void onClick( DialogInterface dialog, int id ) {
            setResult( -77 );
            finish();
        }
    };

    /**
     * Saves whatever onBackPressed marked as changed. notify stays true when neither location nor
     * config changed; the screen then finishes at once with 0. Otherwise it waits for a device
     * reply or the spinner timeout.
     */
    DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener()
    {
        public void onClick( DialogInterface dialogInterface, int id )
        {
            boolean notify = true;

            if ( toggleChanged ) {
                // Sets or clears bit 0 only; the mask keeps every other bit of flags as it was.
                settings.flags = nearToggle.isChecked() ? settings.flags | 0x01L : settings.flags & 0xFFFFFFFFFFFFFFFEL;
                // The updated record is handed to the store here.
                store.containsDevice( settings );
            }

            if ( locationChanged ) {
                NetMessage send = new NetMessage();
                send.flags = 0x00;
                send.flags2 = -54;
                NetMessage.KeyBlock key = new NetMessage.KeyBlock();
                // The key block carries device's key fields, including the new coordinates.
                device.storeToKeyBlock( key );
                send.buffer = key.toBytes();
                send.subtype = ( byte )0x33;
                NetClient.getInstance().sendData( send.toBytes() );
                notify = false;
                // When config also changed, the 12 s spinner below takes over, so this shorter one
                // is not shown.
                if ( !configChanged ) {
                    dialog.setTimeoutListener( timeoutListener );
                    dialog.showSpinnerTimed( 8000 );
                }
            }

            if ( configChanged )
            {
                // Notify to server to update.
                // To achieve continuous updates, we use thread and sleep.

                // Try interrupt the old one.
                if ( pollThread != null && pollThread.isAlive() ) {
                    // pollStopped is set as well because the loop swallows the interruption while
                    // sleeping and relies on the flag to exit. The loop below waits for the old
                    // thread to end so two threads never share the reset counters.
                    pollThread.interrupt();
                    pollStopped = true;

                    while ( pollThread.isAlive() ) {}
                }

                pollThread = null;
                pollStopped = false;
                // Starting at tick 0 makes the first record go out after one 60 ms sleep.
                pollWait = 0;
                pollTick = 0;
                pollThread = new Thread( pollRunnable );
                pollThread.start();

                dialog.setTimeoutListener( timeoutListener );
                // A code 30 reply closes this spinner and finishes; otherwise timeoutListener
                // shows the timeout notice after 12 s.
                dialog.showSpinnerTimed( 12000 );
                notify = false;
            }

            if ( notify ) {
                setResult ( 0 );
                finish();
            }
        }
    };

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
        {
            // The selection is written straight into device. That also happens for the selection
            // set by refreshSettings, so the spinner and levelByte stay in step.
            device.doorInfo.levelByte = ( byte )position;

            // Mode 2 shows the stop/reset row and hides the schedule layout; the other modes do
            // the opposite.
            if ( position == 2 ) {
                stopResetLayout.setVisibility( View.VISIBLE );

                if ( !scheduleHidden ) {
                    LinearLayout layout = ( LinearLayout ) findViewById( R.id.llayoutSchedule_user_overheaddoor_rswa_setting );
                    layout.setVisibility( View.GONE );
                }
            } else {
                stopResetLayout.setVisibility( View.GONE );

                if ( !scheduleHidden ) {
                    LinearLayout layout = ( LinearLayout ) findViewById( R.id.llayoutSchedule_user_overheaddoor_rswa_setting );
                    layout.setVisibility( View.VISIBLE );
                }
            }
        }

        @Override
        public void onNothingSelected( AdapterView<?> parent ) {}
    };

    /**
     * Discards the edits: the result is 0 and device is not returned to the caller.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int id )
        {
            setResult( 0 );
            finish();
        }
    };

    /**
     * Used where a button only needs to close the prompt.
     */
    DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener()
    {
        public void onClick( DialogInterface dialog, int id ) {}
    };

    /**
     * Runs when a save spinner runs out. Neutral and negative listeners are cleared so earlier
     * save and cancel actions are not left on the timeout notice, whose OK finishes with -77.
     */
    DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialog.dismiss();
            dialog.setPositiveListener( finishListener );
            dialog.setNeutralListener( null );
            dialog.setNegativeListener( null );
            dialog.showAlert( true, getString( R.string.dialog_title_message ), getString( R.string.dialog_content_timeout ) );
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            Intent intent;

            switch ( v.getId() ) 
            {
                // The back arrow takes the same path as the back key, including the save prompt.
                case R.id.imgBack_user_overheaddoor_rswa_setting:
                    onBackPressed();
                    break;
                case R.id.imgHome_user_overheaddoor_rswa_setting:
                    setResult( -77 );
                    finish();
                    break;
                // Each sub-screen receives the working device with node and kind; request code 44
                // lets onActivityResult replace device with the record it returns.
                case R.id.btnSetRelay_user_overheaddoor_rswa_setting:
                    intent = new Intent( ActivityUserOverheaddoor2RSWASetting.this, ActivityUserOverheaddoor2SettingRelay.class );
                    intent.putExtra( "DEVICE", device );
                    intent.putExtra( "NODE", node );
                    intent.putExtra( "KIND", kind );
                    startActivityForResult( intent, 44 );
                    break;
                case R.id.btnSetSensor_user_overheaddoor_rswa_setting:
                    intent = new Intent( ActivityUserOverheaddoor2RSWASetting.this, ActivityUserOverheaddoor2SettingSensor.class );
                    intent.putExtra( "DEVICE", device );
                    intent.putExtra( "NODE", node );
                    intent.putExtra( "KIND", kind );
                    startActivityForResult( intent, 44 );
                    break;
                case R.id.btnSetLink_user_overheaddoor_rswa_setting:
                    intent = new Intent( ActivityUserOverheaddoor2RSWASetting.this, ActivityUserOverheaddoor2SetLink.class );
                    intent.putExtra( "DEVICE", device );
                    intent.putExtra( "NODE", node );
                    intent.putExtra( "KIND", kind );
                    startActivityForResult( intent, 44 );
                    break;
                case R.id.btnSetLongTime_user_overheaddoor_rswa_setting:
                    intent = new Intent( ActivityUserOverheaddoor2RSWASetting.this, ActivityUserOverheaddoor2SettingLongTime.class );
                    intent.putExtra( "DEVICE", device );
                    intent.putExtra( "NODE", node );
                    intent.putExtra( "KIND", kind );
                    startActivityForResult( intent, 44 );
                    break;
                case R.id.btnSchedule_user_overheaddoor_rswa_setting:
                    // For devices whose deviceTypeCode is not 0x013A, a safety warning must be accepted
                    // before the schedule menu opens. Declining does nothing.
                    if ( device.deviceTypeCode != 0x013A )
                    {
                        dialog.setPositiveListener( new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick( DialogInterface dialog, int which ) {
                                    Intent intent = new Intent( ActivityUserOverheaddoor2RSWASetting.this, ActivityUserOverheaddoor2Schedule2Menu.class );
                                    intent.putExtra( "DEVICE", device );
                                    intent.putExtra( "NODE", node );
                                    intent.putExtra( "KIND", kind );
                                    startActivityForResult( intent, 46 );
                                }
                            } );
                        dialog.setNegativeListener( emptyListener );
                        dialog.showAlert( false, getString( R.string.dialog_title_message ), "啟用這個功能時，捲門將有可能自動開啟或關閉，請自行注意安全" );
                    }
                    else
                    {
                        intent = new Intent( ActivityUserOverheaddoor2RSWASetting.this, ActivityUserOverheaddoor2Schedule2Menu.class );
                        intent.putExtra( "DEVICE", device );
                        intent.putExtra( "NODE", node );
                        intent.putExtra( "KIND", kind );
                        startActivityForResult( intent, 46 );
                    }
                    break;
                // Request code 46 is not handled in onActivityResult, so this screen does not read
                // the result.
                case R.id.btnScheduleNotify_user_overheaddoor_rswa_setting:
                    intent = new Intent( ActivityUserOverheaddoor2RSWASetting.this, ActivityUserOverheaddoor2ScheduleNotify2List.class );
                    intent.putExtra( "DEVICE", device );
                    intent.putExtra( "NODE", node );
                    intent.putExtra( "KIND", kind );
                    startActivityForResult( intent, 46 );
                    break;
                case R.id.btnGuard_user_overheaddoor_rswa_setting:
                    // Guard settings open only while the box reports itself unarmed (flagT bit
                    // 0, as its screen reads it); otherwise a toast asks to disarm first.
                    if ( ( device.flagT & 0x01 ) != 0 )
                    {
                        Context context = getApplicationContext();
                        Toast.makeText( context, "請先解除佈防後再行設定", Toast.LENGTH_SHORT ).show();
                    }
                    else
                    {
                        intent = new Intent( ActivityUserOverheaddoor2RSWASetting.this, ActivityUserOverheaddoor2Guard.class );
                        intent.putExtra( "DEVICE", device );
                        intent.putExtra( "NODE", node );
                        intent.putExtra( "KIND", kind );
                        startActivityForResult( intent, 47 );
                    }
                    break;
                case R.id.togglebtnNear_user_overheaddoor_rswa_setting:
                    // From API 23 on, switching the toggle on shows a notice that needs Wi-Fi
                    // mode; the toggle stays checked either way.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && nearToggle.isChecked() ) {
                        dialog.setPositiveListener( emptyListener );
                        dialog.showAlert( false, getString( R.string.dialog_title_message ), getString( R.string.dialog_content_needwifimode ) );
                    }
                    break;

                // Shows detailed net info.
                case R.id.txtVersion_user_overheaddoor_rswa_setting:
                    intent = new Intent( ActivityUserOverheaddoor2RSWASetting.this, ActivityUserDeviceNetInfo.class );
                    intent.putExtra( "DEVICE", device );
                    intent.putExtra( "NODE", node );
                    intent.putExtra( "KIND", kind );
                    startActivityForResult( intent, 0 );
                    break;
                case R.id.btnNear2_user_overheaddoor_rswa_setting:
                    // The map screen starts at the current coordinates and answers with request
                    // code 45.
                    intent = new Intent( ActivityUserOverheaddoor2RSWASetting.this, ActivityUserGoogleMap.class );
                    intent.putExtra( "Latitude", device.placeLatitude );
                    intent.putExtra( "Longitude", device.placeLongitude );
                    startActivityForResult( intent, 45 );
                    break;
            }
        }
    };

    /**
     * Each round sleeps 60 ms, and a record goes out on tick 0 once every 41 rounds (ticks 0 to
     * 40), about every 2.5 s. Thread.sleep clears the interrupt status when it throws, so
     * pollStopped is what reliably ends the loop.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            while ( !Thread.interrupted() && !pollStopped ) {
                try { Thread.sleep( 60 ); } catch ( InterruptedException e ) {}
                // Checked again after the sleep so a stop requested during the sleep sends nothing
                // more.
                if ( pollStopped ) break;
                if ( pollWait != 0 ) { continue; }

                if ( pollTick == 0 ) {
                    NetMessage send = new NetMessage();
                    send.flags2 = 29;
                    NetMessage.FullRecord2 packet = new NetMessage.FullRecord2();
                    // The record is built from device as it is on each send, so later changes to
                    // device go out on the next round.
                    device.fillPacket( packet );
                    packet.mask = 0x7DF8;

                    // Flag a changed stop & reset time.
                    if ( stopModeChanged ) packet.changeFlags = 3;

                    send.buffer = packet.toBytes();
                    send.subtype = -26;
                    NetClient.getInstance().sendData( send.toBytes() );
                }

                pollTick ++;
                // For example, after the send at tick 0 the count climbs to 41, goes back to 0,
                // and the next record is sent.
                if ( pollTick > 40 ) pollTick = 0;
            }
        }
    };

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        // Only the orientation is recorded; nothing else is rebuilt.
        if ( orientation != newConfig.orientation ) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dialog.dismiss();
        // Stops any running resend before the connection is closed.
        pollStopped = true;
        if ( pollThread != null && pollThread.isAlive() )
            pollThread.interrupt();
        // Kind 0 never connected in onResume, so there is nothing to disconnect.
        if ( kind != 0 ) NetClient.getInstance().disconnect();
        receiveForeground.unregister();
        dialog.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pollStopped = false;
        // A second resume without a sub-screen result in between closes the chain with -77.
        if ( wasResumed ) {
            setResult( -77 );
            finish();
        } else {
            wasResumed = true;

            receiveForeground.register();

            // Kind 0 makes no connection, so recvListener gets no data.
            if ( kind != 0 ) {
                // Only this device's macAddress is passed, limiting the connection to this one
                // device.
                long[] id = new long[] { device.macAddress }; // Pass only this ID.
                NetClient.getInstance().connect( getApplicationContext(), node, kind, id, recvListener, null );
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv( byte[] data, GuardedConnection.SessionData node, int kind, int netConnectionID ) {
            // Data for another kind is dropped, and for kinds 1 and 3 a null node is also dropped.
            if ( kind != ActivityUserOverheaddoor2RSWASetting.this.kind ) return;
            if ( kind == 1 && node == null ) {
                return;
            } else if ( kind == 3 && node == null ) {
                return;
            }

            // Only group 0 commands are handled.
            if ( data[1] != 0x00 ) return;

            // data[2] is the command code within group 0.
            switch ( data[2] ) {
                // Code 30 ends a save only while a poll thread is running. It returns device and
                // whether the mode changed; with no resend running, it only closes the dialog.
                case 30:
                    dialog.dismiss();
                    // Alive, but interrupt poll;
                    if ( pollThread != null && pollThread.isAlive() ) {
                        pollThread.interrupt();
                        pollStopped = true;

                        Intent intent = new Intent();
                        intent.putExtra( "DEVICE", device );
                        intent.putExtra( "NEED_FINISH", modeChanged );
                        setResult( Activity.RESULT_OK, intent );
                        finish();
                    }
                    break;
                // Full records refresh the baseline only when they match this device. The working
                // copy is not touched, so the user's edits stay and are later compared with the
                // newer baseline.
                case 28:
                case 66:
                {
                    NetMessage msg = new NetMessage( data );

                    NetMessage.FullRecord packet = new NetMessage.FullRecord();
                    packet.fromBytes( msg.buffer );

                    // The record is taken only when sequence, macAddress, deviceTypeCode and kind all match
                    // this device.
                    if ( packet.header.sessionId != originalDevice.sequence || packet.header.timestamp != originalDevice.macAddress || packet.header.port != originalDevice.deviceTypeCode || packet.header.flags != originalDevice.kind )
                        break;

                    DeviceRecord newd = new DeviceRecord( ( short )0 );
                    newd.loadFromPacket( packet );
                    // Reloads the baseline only when matchesByCode reports a difference.
                    if ( newd.matchesByCode( originalDevice, packet.header.port ) == false )
                        originalDevice.loadFromPacket( packet );
                    break;
                }
                case 118:
                {
                    NetMessage msg = new NetMessage( data );

                    NetMessage.FlagBlock packet = new NetMessage.FlagBlock();
                    packet.fromBytes( msg.buffer );

                    // Only flag 0 for this device's sequence and macAddress brings up the disconnect
                    // alert. Its OK closes the chain with -77.
                    if ( packet.flag != 0 ) break;

                    if ( device.sequence != packet.header.sessionId || device.macAddress != packet.header.timestamp )
                        break;

                    // Any spinner still showing is closed before the disconnect alert.
                    dialog.dismiss();
                    dialog.setPositiveListener( finishListener );
                    dialog.setNegativeListener( null );
                    dialog.showAlert( true, getString( R.string.dialog_title_message ), getString( R.string.dialog_content_disconnect ) + "(" + 4 + ")" );

                    break;
                }

                case 126:
                {
                    // Handled only for kind 2, and only when the record's id matches the node's
                    // timestamp.
                    if ( ActivityUserOverheaddoor2RSWASetting.this.kind != 2 ) break;
                    NetMessage msg = new NetMessage( data );
                    NetMessage.LargeRecord packet = new NetMessage.LargeRecord();
                    packet.fromBytes( msg.buffer );
                    // Only minor type 1 is handled.
                    if ( packet.minor != 1 ) break;
                    if ( packet.id != ActivityUserOverheaddoor2RSWASetting.this.node.timestamp ) break;
                    dialog.dismiss();
                    dialog.setPositiveListener( finishListener );
                    dialog.setNegativeListener( null );
                    dialog.showAlert( true, getString( R.string.dialog_title_message ), getString( R.string.dialog_content_disconnect ) + "(" + 4 + ")" );

                    break;
                }

                // Finish when only the location was sent.
                case -53:
                    // When config also changed, finishing waits for code 30 instead.
                    if ( !configChanged && locationChanged ) {
                        Intent intent = new Intent();
                        intent.putExtra( "DEVICE", device );
                        setResult( Activity.RESULT_OK, intent );
                        finish();
                    }
                    break;

                // Key-block replies update the baseline's key fields only when sequence,
                // macAddress, deviceTypeCode and kind all match this device.
                case -55:
                case -52:
                {
                    NetMessage msg = new NetMessage( data );
                    NetMessage.KeyBlock key = new NetMessage.KeyBlock();
                    key.fromBytes( msg.buffer );

                    if ( key.header.sessionId != originalDevice.sequence || key.header.timestamp != originalDevice.macAddress || key.header.port != originalDevice.deviceTypeCode || key.header.flags != originalDevice.kind )
                        break;

                    originalDevice.loadFromKeyBlock( key );
                    break;
                }
            }
        }

        @Override
        public void onLargeDataRecv( String fileName, int length, byte[] data ) {
        }
    };
}
