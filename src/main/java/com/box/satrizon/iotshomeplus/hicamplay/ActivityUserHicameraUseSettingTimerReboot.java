/*
 * Shows and edits a camera's scheduled reboot setting. On each resume it registers for camera I/O
 * replies and requests the current setting with command 16754. The reply is parsed into
 * RebootSettings and passed through the handler, which fills the toggle and the two spinners.
 * Pressing setup copies the controls back into that same object, serializes it and sends it with
 * command 16753. The 16753 reply queues a toast and finishes the activity with RESULT_OK. The
 * callback writes timerSettings and setupResultCode before it posts the handler message that reads
 * them.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

public class ActivityUserHicameraUseSettingTimerReboot extends Activity
{
    /**
     * Taken from the HiCamManager singleton in onCreate and used by every send and listener call
     * below.
     */
    private HiCamera camera;
    /**
     * Stays null until the first 16754 reply arrives, and the setup button depends on that.
     */
    private RebootSettings timerSettings;
    /**
     * Set true by each onResume that sends a query and cleared only by onActivityResult. A later
     * onResume that finds it still true finishes with result -77 instead of querying again.
     */
    private boolean pendingResult;
    private int orientation = -1;
    private DialogHelper waitDialog;
    /**
     * Holds the len of the 16753 reply. Zero selects the success toast and any other value selects
     * the failure toast.
     */
    private int setupResultCode;

    ToggleButton enableToggle;
    LinearLayout dayLayout;
    Spinner daySpinner;
    LinearLayout timeLayout;
    Spinner hourSpinner;

    /**
     * Mirrors the 16-byte payload as four ints at byte offsets 0, 4, 8 and 12. For example, hour
     * occupies bytes 8 to 11.
     */
    class RebootSettings
    {
        public int enabled;
        public int day;
        public int hour;
        public int reserved;

        public RebootSettings( byte[] content )
        {
            // A null or shorter payload leaves all four fields at zero, so the screen then shows
            // disabled with the first day and hour 0. Bytes past offset 15 are ignored.
            if( content != null && content.length >= 16 )
            {
                enabled  = Packet.byteArrayToInt_Little( content, 0 );
                day      = Packet.byteArrayToInt_Little( content, 4 );
                hour     = Packet.byteArrayToInt_Little( content, 8 );
                reserved = Packet.byteArrayToInt_Little( content, 12 );
            }
        }

        /**
         * Inverse of the constructor. reserved is written back unchanged as it was read, so the
         * device gets its own value back.
         */
        public byte[] parseContent()
        {
            byte[] btResult = new byte[ 16 ];
            byte[] btEn = Packet.intToByteArray_Little( enabled );
            byte[] btDay = Packet.intToByteArray_Little( day );
            byte[] btHour = Packet.intToByteArray_Little( hour );
            byte[] btReserved = Packet.intToByteArray_Little( reserved );
            System.arraycopy( btEn, 0, btResult, 0, 4 );
            System.arraycopy( btDay, 0, btResult, 4, 4 );
            System.arraycopy( btHour, 0, btResult, 8, 4 );
            System.arraycopy( btReserved, 0, btResult, 12, 4 );
            return btResult;
        }

    }

    /**
     * The day and hour rows are visible only while the toggle is on. This runs after a toggle
     * click and after loaded values are applied.
     */
    private void updateComponent_enable()
    {
        int visibility = enableToggle.isChecked() ? View.VISIBLE : View.GONE;
        dayLayout.setVisibility( visibility );
        timeLayout.setVisibility( visibility );
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v )
        {
            switch( v.getId() )
            {
                case R.id.imgBack_user_hicamera_use_setting_timerreboot:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_hicamera_use_setting_timerreboot:
                    // With no reply loaded there is nothing to edit, so setup behaves like back.
                    if( timerSettings != null )
                    {
                        timerSettings.enabled = enableToggle.isChecked()? 1: 0;
                        // Spinner positions are sent as-is. Hour position 5 sends hour 5, and day
                        // position 0 to 7 sends that index.
                        timerSettings.day = daySpinner.getSelectedItemPosition();
                        timerSettings.hour = hourSpinner.getSelectedItemPosition();
                        byte[] sendContent = timerSettings.parseContent();
                        // 16753: set timer reboot command
                        camera.sendIOCtrl( 16753, sendContent );
                        // The 16753 reply, not this dialog, is what closes the screen.
                        waitDialog.showSpinnerTimed( 3000 );
                    }
                    else
                        onBackPressed();
                    break;
                case R.id.tbtnEnable_user_hicamera_use_setting_timerreboot:
                    updateComponent_enable();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        pendingResult = false;
        // Codes at or below -77 are passed up to this activity's caller, so a child returning -77
        // closes this screen as well.
        if( resultCode <= -77 )
        {
            this.setResult( resultCode );
            this.finish();
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        if( orientation != newConfig.orientation )
            orientation = newConfig.orientation;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_user_hicamera_use_setting_timerreboot );
        camera = HiCamManager.getInstance().camera;
        // Registration is repeated in onResume because onPause unregisters.
        camera.registerIOSessionListener( sessionCallback );
        waitDialog = new DialogHelper( this );

        // Initialize input/output component variable
        enableToggle = findViewById( R.id.tbtnEnable_user_hicamera_use_setting_timerreboot );
        dayLayout = findViewById( R.id.llayoutSRDay_user_hicamera_use_setting_timerreboot );
        daySpinner = findViewById( R.id.spinSRDay_user_hicamera_use_setting_timerreboot );
        timeLayout = findViewById( R.id.llayoutSRClock_user_hicamera_use_setting_timerreboot );
        hourSpinner = findViewById( R.id.spinSRClock_user_hicamera_use_setting_timerreboot );
        ImageView imgBack = findViewById( R.id.imgBack_user_hicamera_use_setting_timerreboot );
        ImageView imgSetup = findViewById( R.id.imgSetup_user_hicamera_use_setting_timerreboot );

        // Initialize variable value
        dayLayout.setVisibility( View.GONE );
        timeLayout.setVisibility( View.GONE );
        // The list order must match the device's numbering, because the selected positions are
        // sent directly.
        String[] daysList = {"星期日","星期一","星期二","星期三","星期四","星期五","星期六","每天"};
        String[] hoursList = {"0時","1時","2時","3時","4時","5時","6時","7時","8時","9時","10時","11時",
                "12時","13時","14時","15時","16時","17時","18時","19時","20時","21時","22時","23時"};
        pendingResult = false;
        ArrayAdapter<String> tempArrayAdapter = new ArrayAdapter<String>( this, R.layout.simple_spinner_item_fix,daysList );
        tempArrayAdapter.setDropDownViewResource( android.R.layout.simple_dropdown_item_1line );
        daySpinner.setAdapter( tempArrayAdapter );
        tempArrayAdapter = new ArrayAdapter<String>( this, R.layout.simple_spinner_item_fix,hoursList );
        tempArrayAdapter.setDropDownViewResource( android.R.layout.simple_dropdown_item_1line );
        hourSpinner.setAdapter( tempArrayAdapter );

        // Set event listener
        imgBack.setClickable( true );
        imgBack.setOnClickListener( clickListener );
        enableToggle.setClickable( true );
        enableToggle.setOnClickListener( clickListener );
        imgSetup.setClickable( true );
        imgSetup.setOnClickListener( clickListener );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        waitDialog.dismissAlert();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        waitDialog.dismissProgress();
        // Unregistering stops replies that arrive while paused from reaching this activity.
        if( camera != null )
            camera.unregisterIOSessionListener( sessionCallback );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // After returning from a child, onActivityResult runs first and clears the flag. Any other
        // return to the foreground finds it still set.
        if( pendingResult )
        {
            this.setResult( -77 );
            this.finish();
        }
        else
        {
            pendingResult = true;
            camera.registerIOSessionListener( sessionCallback );
            // 16754: get timer reboot command
            camera.sendIOCtrl( 16754, new byte[ 0 ] );
        }
    }

    /**
     * Replies are decoded here and UI changes are deferred to the handler.
     */
    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback()
    {
        @Override
        public void receiveSessionState( HiCamera hiCamera, int i )
        {
        }

        @Override
        public void receiveIOCtrlData( HiCamera hiCamera, int type, byte[] content, int len )
        {
            switch( type )
            {
                case 16753:
                    // The reply length, not its content, is what the handler later tests.
                    setupResultCode = len;
                    handler.sendEmptyMessage( 2 );
                    // finish() follows straight after queuing message 2. The toast uses the
                    // application context so it is not tied to this finishing activity.
                    setResult( Activity.RESULT_OK );
                    finish();
                    break;
                case 16754:
                    // Each query reply replaces the object, and message 1 then repaints the
                    // controls from it.
                    timerSettings = new RebootSettings( content );
                    handler.sendEmptyMessage( 1 );
                    break;
            }
        }
    };

    /**
     * Created along with the activity on the main thread, so handleMessage runs there and can
     * touch views.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {
            switch( msg.what )
            {
                case 1:
                    if( timerSettings != null )
                    {
                        // Any nonzero enabled value counts as on.
                        enableToggle.setChecked( timerSettings.enabled == 0? false: true );
                        daySpinner.setSelection( timerSettings.day );
                        hourSpinner.setSelection( timerSettings.hour );
                        // Called after setChecked so the rows match the loaded state, since
                        // setChecked does not fire the click listener.
                        updateComponent_enable();
                        waitDialog.dismissProgress();
                    }
                    break;
                case 2:
                    if( setupResultCode != 0 )
                        Toast.makeText( getApplicationContext(), "設定失敗", Toast.LENGTH_SHORT ).show();
                    else
                        Toast.makeText( getApplicationContext(), "設定成功", Toast.LENGTH_SHORT ).show();
                    break;
            }
        }
    };

}
