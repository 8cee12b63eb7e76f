/*
 * Lets the user pick a doorbell video-start value (5, 10, 15, 20, 25, 30 or 255) and hands it back
 * to the caller. onCreate reads the device, node, kind and starting value from the launching
 * intent and binds the rows and check icons. Row taps change videoStart and redraw the icons
 * through updateIcons. OK returns the value and Cancel returns nothing. While the screen is in
 * front and kind is nonzero, it holds a NetClient connection keyed on the device's macAddress, and
 * disconnect notices arriving in recvListener open an alert that closes the screen with result
 * code -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

public class ActivityUserDoorbellSettingVideoStart extends Activity {
    /**
     * Deserialized from the "DEVICE" extra. Its macAddress is the alarm key passed to connect, and
     * both macAddress and sequence filter incoming 'v' messages.
     */
    private DeviceRecord device;
    /**
     * Read from the "NODE" extra. Its timestamp is compared with the id of '~' records in onRecv.
     */
    GuardedConnection.SessionData node;
    /**
     * Read from the "KIND" extra, defaulting to 0. A value of 0 means onResume and onPause never
     * touch NetClient, and onRecv drops any message whose kind differs from this one.
     */
    private int kind;
    /**
     * The current selection, defaulting to 255 when the extra is absent. A value outside 5 to 30
     * in steps of 5 lights the 255 icon but is returned unchanged on OK unless a row is tapped.
     * For example, an extra of 12 shows icon255, and OK with no tap returns 12.
     */
    private int videoStart;
    private int lastOrientation = -1;
    private Receive_Foreground foregroundReceiver;
    /**
     * False until the first onResume sets it. From then on, any later onResume finishes the screen
     * instead of reconnecting.
     */
    private boolean hasResumed;
    private DialogHelper dialog;

    @Override
    public void onBackPressed()	{
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(lastOrientation!=newConfig.orientation){
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_doorbell_setting_videostart);
        AppLogger.logInfo("ActivityUserDoorBellSettingVideoStart", "onCreate");
        dialog = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this);
        // The extras must be read before updateIcons and onResume run, because those use
        // videoStart, device and node.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        videoStart = getIntent().getIntExtra("VIDEOSTART", 255) ;
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        hasResumed = false;

        // All seven icons must be bound before the updateIcons call below, since every branch
        // there sets the visibility of each one.
        icon5 = (ImageView)findViewById(R.id.img5_user_doorbell_setup_videostart);
        icon10 = (ImageView)findViewById(R.id.img10_user_doorbell_setup_videostart);
        icon15 = (ImageView)findViewById(R.id.img15_user_doorbell_setup_videostart);
        icon20 = (ImageView)findViewById(R.id.img20_user_doorbell_setup_videostart);
        icon25 = (ImageView)findViewById(R.id.img25_user_doorbell_setup_videostart);
        icon30 = (ImageView)findViewById(R.id.img30_user_doorbell_setup_videostart);
        icon255 = (ImageView)findViewById(R.id.img255_user_doorbell_setup_videostart);

        RelativeLayout rlayout5 = (RelativeLayout)findViewById(R.id.rlayout5_user_doorbell_setup_videostart);
        RelativeLayout rlayout10 = (RelativeLayout)findViewById(R.id.rlayout10_user_doorbell_setup_videostart);
        RelativeLayout rlayout15 = (RelativeLayout)findViewById(R.id.rlayout15_user_doorbell_setup_videostart);
        RelativeLayout rlayout20 = (RelativeLayout)findViewById(R.id.rlayout20_user_doorbell_setup_videostart);
        RelativeLayout rlayout25 = (RelativeLayout)findViewById(R.id.rlayout25_user_doorbell_setup_videostart);
        RelativeLayout rlayout30 = (RelativeLayout)findViewById(R.id.rlayout30_user_doorbell_setup_videostart);
        RelativeLayout rlayout255 = (RelativeLayout)findViewById(R.id.rlayout255_user_doorbell_setup_videostart);
        // A second row for the 255 choice. clickListener maps both 255 rows to the same value.
        RelativeLayout rlayout255_2 = (RelativeLayout)findViewById(R.id.rlayout255_2_user_doorbell_setup_videostart);
        RelativeLayout rlayoutOK = (RelativeLayout)findViewById(R.id.rlayoutOK_user_doorbell_setup_videostart);
        RelativeLayout rlayoutCancel = (RelativeLayout)findViewById(R.id.rlayoutCancel_user_doorbell_setup_videostart);

        // Draws the check mark for the value that came in through the intent before the user
        // touches anything.
        updateIcons();

        // Every row shares one listener, which tells them apart by view id.
        rlayout5.setClickable(true);
        rlayout5.setOnClickListener(clickListener);
        rlayout10.setClickable(true);
        rlayout10.setOnClickListener(clickListener);
        rlayout15.setClickable(true);
        rlayout15.setOnClickListener(clickListener);
        rlayout20.setClickable(true);
        rlayout20.setOnClickListener(clickListener);
        rlayout25.setClickable(true);
        rlayout25.setOnClickListener(clickListener);
        rlayout30.setClickable(true);
        rlayout30.setOnClickListener(clickListener);
        rlayout255.setClickable(true);
        rlayout255.setOnClickListener(clickListener);
        rlayout255_2.setClickable(true);
        rlayout255_2.setOnClickListener(clickListener);
        rlayoutOK.setClickable(true);
        rlayoutOK.setOnClickListener(clickListener);
        rlayoutCancel.setClickable(true);
        rlayoutCancel.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy()	{
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the connect in onResume. Both are guarded by the same kind check, so a kind-0
        // screen neither opens nor closes a connection.
        if(kind!=0) NetClient.getInstance().disconnect();
        // Undoes the register done on the first onResume.
        foregroundReceiver.unregister();
        // Dismissing here keeps a disconnect alert from staying up after the screen leaves the
        // foreground.
        dialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen after leaving it closes it
        if(hasResumed){
            // Uses the same result code as exitListener, so the caller sees the same outcome
            // whether the screen closes here or through the disconnect alert.
            setResult(-77);
            finish();
        }
        else {
            hasResumed = true;
            foregroundReceiver.register();
            if(kind!=0) {
                // The device's macAddress is the only alarm key. The 'v' handler below checks
                // incoming messages against the same macAddress.
                long[] alarmKeys = new long[1];
                alarmKeys[0] = device.macAddress;
                // Incoming messages for this connection arrive in recvListener.onRecv below.
                NetClient.getInstance().connect(getApplicationContext(), node, kind, alarmKeys, recvListener, null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /*
     *  Methods
     */
    private void updateIcons() {
        // Exactly one of the seven icons ends up visible. The others are made INVISIBLE rather
        // than GONE, so the layout does not shift.
        switch (videoStart){
            case 5:
                icon5.setVisibility(View.VISIBLE);
                icon10.setVisibility(View.INVISIBLE);
                icon15.setVisibility(View.INVISIBLE);
                icon20.setVisibility(View.INVISIBLE);
                icon25.setVisibility(View.INVISIBLE);
                icon30.setVisibility(View.INVISIBLE);
                icon255.setVisibility(View.INVISIBLE);
                break;
            case 10:
                icon5.setVisibility(View.INVISIBLE);
                icon10.setVisibility(View.VISIBLE);
                icon15.setVisibility(View.INVISIBLE);
                icon20.setVisibility(View.INVISIBLE);
                icon25.setVisibility(View.INVISIBLE);
                icon30.setVisibility(View.INVISIBLE);
                icon255.setVisibility(View.INVISIBLE);
                break;
            case 15:
                icon5.setVisibility(View.INVISIBLE);
                icon10.setVisibility(View.INVISIBLE);
                icon15.setVisibility(View.VISIBLE);
                icon20.setVisibility(View.INVISIBLE);
                icon25.setVisibility(View.INVISIBLE);
                icon30.setVisibility(View.INVISIBLE);
                icon255.setVisibility(View.INVISIBLE);
                break;
            case 20:
                icon5.setVisibility(View.INVISIBLE);
                icon10.setVisibility(View.INVISIBLE);
                icon15.setVisibility(View.INVISIBLE);
                icon20.setVisibility(View.VISIBLE);
                icon25.setVisibility(View.INVISIBLE);
                icon30.setVisibility(View.INVISIBLE);
                icon255.setVisibility(View.INVISIBLE);
                break;
            case 25:
                icon5.setVisibility(View.INVISIBLE);
                icon10.setVisibility(View.INVISIBLE);
                icon15.setVisibility(View.INVISIBLE);
                icon20.setVisibility(View.INVISIBLE);
                icon25.setVisibility(View.VISIBLE);
                icon30.setVisibility(View.INVISIBLE);
                icon255.setVisibility(View.INVISIBLE);
                break;
            case 30:
                icon5.setVisibility(View.INVISIBLE);
                icon10.setVisibility(View.INVISIBLE);
                icon15.setVisibility(View.INVISIBLE);
                icon20.setVisibility(View.INVISIBLE);
                icon25.setVisibility(View.INVISIBLE);
                icon30.setVisibility(View.VISIBLE);
                icon255.setVisibility(View.INVISIBLE);
                break;
            // Covers 255 and also any value the intent supplied that matches no row.
            default:
                icon5.setVisibility(View.INVISIBLE);
                icon10.setVisibility(View.INVISIBLE);
                icon15.setVisibility(View.INVISIBLE);
                icon20.setVisibility(View.INVISIBLE);
                icon25.setVisibility(View.INVISIBLE);
                icon30.setVisibility(View.INVISIBLE);
                icon255.setVisibility(View.VISIBLE);
                break;
        }

    }

    /*
     *  Network
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String folderName, int recordID, byte[]pixels) {
        }

        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int size) {
            // Drops messages that belong to a connection kind other than the one this screen
            // opened.
            if(kind!=ActivityUserDoorbellSettingVideoStart.this.kind) return;
            // Kinds 1 and 3 need a node, so a message without one is ignored.
            if (kind == 1 && node == null) return;
            if (kind== 3 && node == null) return;
            // Reads data[1] and data[2] directly, so this code assumes data holds at least three
            // bytes. data[2] selects the message type.
            if(data[1]==0) {
                if(data[2]=='~') {
                    // Only kind-2 connections act on '~' records.
                    if(kind!=2) return;
                    NetMessage protocol0x7e = new NetMessage(data);
                    NetMessage.LargeRecord response0x7e = new NetMessage.LargeRecord();
                    response0x7e.fromBytes(protocol0x7e.buffer);
                    // Only a record with minor 1 whose id equals this screen's node timestamp is
                    // treated as the drop notice.
                    if(response0x7e.minor!=1) return;
                    if(response0x7e.id!=ActivityUserDoorbellSettingVideoStart.this.node.timestamp) return;
                    // The connection was dropped: tell the user and leave
                    dialog.dismissProgress();
                    // Only the negative button is wired, to exitListener, so closing the alert
                    // with it finishes the screen with -77. The positive listener is cleared.
                    dialog.setNegativeListener(exitListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true,
                            getString(R.string.dialog_title_message),
                            getString(R.string.dialog_content_disconnect)+"("+4+")");
                }
                else if(data[2]=='v') {
                    // Handled for every kind that passed the checks above, unlike the '~' branch.
                    NetMessage protocol0x76 = new NetMessage(data);
                    NetMessage.FlagBlock response0x76 = new NetMessage.FlagBlock();
                    response0x76.fromBytes(protocol0x76.buffer);
                    // Only a zero flag whose header matches this device's sequence and macAddress
                    // counts as a drop of this device. Replies about other devices are ignored.
                    if(response0x76.flag!=0) return;
                    if(device.sequence != response0x76.header.sessionId) return;
                    if(device.macAddress != response0x76.header.timestamp) return;
                    dialog.dismissProgress();
                    dialog.setNegativeListener(exitListener);
                    dialog.setPositiveListener(null);
                    // Shows the same alert as the '~' branch, so both kinds of drop notice end the
                    // same way.
                    dialog.showAlert(true,
                            getString(R.string.dialog_title_message),
                            getString(R.string.dialog_content_disconnect)+"("+4+")");
                }
            }
        }
    };


    /*
     *  UI
     */
    ImageView icon5;
    /**
     * These icons are assigned in onCreate. Listeners can reach updateIcons only after that, since
     * the rows are wired there.
     */
    ImageView icon10;
    ImageView icon15;
    ImageView icon20;
    ImageView icon25;
    ImageView icon30;
    ImageView icon255;

    /**
     * Rows only change the local selection. Nothing is sent to the device from this screen, and
     * the value leaves only through the OK result.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId() ) {
                case R.id.rlayout5_user_doorbell_setup_videostart:
                    // Each row sets its value and redraws, so tapping the 5 row after the 30 row
                    // moves the check mark from icon30 to icon5.
                    videoStart = 5;
                    updateIcons();
                    break;
                case R.id.rlayout10_user_doorbell_setup_videostart:
                    videoStart = 10;
                    updateIcons();
                    break;
                case R.id.rlayout15_user_doorbell_setup_videostart:
                    videoStart = 15;
                    updateIcons();
                    break;
                case R.id.rlayout20_user_doorbell_setup_videostart:
                    videoStart = 20;
                    updateIcons();
                    break;
                case R.id.rlayout25_user_doorbell_setup_videostart:
                    videoStart = 25;
                    updateIcons();
                    break;
                case R.id.rlayout30_user_doorbell_setup_videostart:
                    videoStart = 30;
                    updateIcons();
                    break;
                case R.id.rlayout255_user_doorbell_setup_videostart:
                case R.id.rlayout255_2_user_doorbell_setup_videostart:
                    videoStart = 255;
                    updateIcons();
                    break;
                case R.id.rlayoutCancel_user_doorbell_setup_videostart:
                    // Cancel sets no result data, so the caller keeps whatever value it had.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                case R.id.rlayoutOK_user_doorbell_setup_videostart:
                    Intent intent = new Intent();
                    // The value goes back under the same "VIDEOSTART" key it was read from, so a
                    // caller can pass it straight into the next launch.
                    intent.putExtra("VIDEOSTART", videoStart);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Wired as the alert's negative button. It ends the screen with -77, the same code onResume
     * uses when the screen is returned to.
     */
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
}
