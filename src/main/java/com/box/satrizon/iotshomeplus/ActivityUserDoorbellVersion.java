/*
 * Shows a doorbell's version text, built from the device payload, with back, home, setup and
 * update controls. It opens and closes the same kind-keyed NetClient connection as the other
 * doorbell settings screen and shows the same disconnect alert, which closes it with result code
 * -77. Five long presses on the version text, for two device type codes, open the repeater IP
 * address screen. onActivityResult either passes a result of -77 or lower up to the caller, or
 * clears hasResumed so that the following onResume reconnects instead of closing.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

public class ActivityUserDoorbellVersion extends Activity {
    private DeviceRecord device;
    /**
     * Read from the "NODE" extra. It is compared with '~' record ids and forwarded to the IP
     * address screen.
     */
    GuardedConnection.SessionData node;
    private int lastOrientation = -1;

    private int kind;
    private Receive_Foreground foregroundReceiver;
    /**
     * Cleared again in onActivityResult when a child screen returns normally. Because
     * onActivityResult runs before onResume, clearing it there makes the next onResume reconnect
     * rather than finish.
     */
    private boolean hasResumed;

    TextView versionText;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of -77 or lower is passed on unchanged and closes this screen too. For example,
        // a child returning -77 makes this screen return -77. RESULT_OK (-1) or RESULT_CANCELED
        // (0) is above -77, so the screen stays open.
        if(resultCode <= -77){
            setResult(resultCode);
            finish();
        }
        else {
            hasResumed = false;
        }
    }

    private DialogHelper dialog;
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
        setContentView(R.layout.activity_user_common_version);
        AppLogger.logInfo("ActivityUserDoorbellVersion", "onCreate");
        dialog = new DialogHelper(this);
        // Set up front so any alert shown before a disconnect notice also closes the screen
        // through exitListener.
        dialog.setNegativeListener(exitListener);
        foregroundReceiver = new Receive_Foreground(this);
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        hasResumed = false;
        ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_common_version);
        ImageView imgHome = (ImageView)findViewById(R.id.imgHome_user_common_version);
        ImageView imgSetup = (ImageView)findViewById(R.id.imgSetup_user_common_version);
        versionText = (TextView)findViewById(R.id.txtVersion_user_common_version);
        updateText = (TextView)findViewById(R.id.txtUpdate_user_common_version);
        // The version text is the prefix string followed by device.payload converted by
        // NetworkUtils.bytesToString, so device must be present in the intent.
        String ver = getString(R.string.act_user_version_ver) + NetworkUtils.bytesToString(device.payload);
        versionText.setText(ver);
        tapCount = 0;
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgHome.setClickable(true);
        imgHome.setOnClickListener(clickListener);
        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(clickListener);
        versionText.setClickable(true);
        versionText.setOnClickListener(clickListener);
        // Only the version text gets a long-click listener. That listener is what counts presses
        // toward the hidden IP screen.
        versionText.setOnLongClickListener(longClickListener);
        updateText.setClickable(true);
        updateText.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy()	{
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the kind-guarded connect in onResume, so a kind-0 screen never touches
        // NetClient.
        if(kind!=0)
            NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        dialog.dismissAlert();
    }

    @Override
    protected void onResume()	{
        super.onResume();
        // Resetting the counter on every resume means all five long presses must happen during one
        // visit.
        tapCount = 0;
        // Returning to this screen after leaving it closes it
        if(hasResumed){
            setResult(-77);
            finish();
        }
        else {
            hasResumed = true;
            foregroundReceiver.register();
            if(kind!=0) {
                long[] alarmKeys = new long[1];
                alarmKeys[0] = device.macAddress;
                // As on the other screen, the device's macAddress is the single alarm key, and
                // messages arrive in recvListener.onRecv.
                NetClient.getInstance().connect(getApplicationContext(), node, kind, alarmKeys, recvListener, null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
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
            // Ignores messages from a connection kind other than this screen's, and kinds 1 and 3
            // without a node.
            if(kind!=ActivityUserDoorbellVersion.this.kind) return;
            if (kind == 1 && node == null) return;
            if (kind== 3 && node == null) return;
            // Reads data[1] and data[2] directly, so data must hold at least three bytes.
            if(data[1]==0) {
                if(data[2]=='~') {
                    if(kind!=2) return;
                    NetMessage protocol0x7e = new NetMessage(data);
                    NetMessage.LargeRecord response0x7e = new NetMessage.LargeRecord();
                    response0x7e.fromBytes(protocol0x7e.buffer);
                    // Acts only on a kind-2 '~' record with minor 1 whose id equals this node's
                    // timestamp.
                    if(response0x7e.minor!=1) return;
                    if(response0x7e.id!=ActivityUserDoorbellVersion.this.node.timestamp) return;
                    // The connection was dropped: tell the user and leave
                    dialog.dismissProgress();
                    dialog.setNegativeListener(exitListener);
                    dialog.setPositiveListener(null);
                    // The negative button runs exitListener, so dismissing the alert closes the
                    // screen with -77.
                    dialog.showAlert(true,
                            getString(R.string.dialog_title_message),
                            getString(R.string.dialog_content_disconnect)+"("+4+")");
                }
                else if(data[2]=='v') {
                    NetMessage protocol0x76 = new NetMessage(data);
                    NetMessage.FlagBlock response0x76 = new NetMessage.FlagBlock();
                    response0x76.fromBytes(protocol0x76.buffer);
                    // Only a zero flag whose header matches this device's sequence and macAddress
                    // counts as a drop of this device.
                    if(response0x76.flag!=0) return;
                    if(device.sequence != response0x76.header.sessionId) return;
                    if(device.macAddress != response0x76.header.timestamp) return;
                    dialog.dismissProgress();
                    dialog.setNegativeListener(exitListener);
                    dialog.setPositiveListener(null);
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
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch ((view.getId())) {
                case R.id.imgBack_user_common_version:
                    // Back goes through onBackPressed, so it behaves like the system back key.
                    onBackPressed();
                    break;
                case R.id.imgHome_user_common_version:
                    // Home closes with -77, which a parent screen handling results like
                    // onActivityResult above also passes on.
                    setResult(-77);
                    finish();
                    break;
                case R.id.imgSetup_user_common_version:
                    Toast.makeText(getApplicationContext(), "設定?", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.txtVersion_user_common_version:
                    // A short tap resets the long-press counter, so the five long presses must
                    // come without a tap in between.
                    if(tapCount>0) tapCount = 0;
                    break;
                case R.id.txtUpdate_user_common_version:
                    Toast.makeText(getApplicationContext(), "目前是最新版本", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
    TextView updateText;
    private int tapCount;
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch(v.getId()){
                case R.id.txtVersion_user_common_version:
                    // Hidden entry to the IP address settings, only for these device models
                    if(device.deviceTypeCode == 0x013b || device.deviceTypeCode == 0x0143) {
                        // Counts presses only for the two listed type codes. For example, with
                        // tapCount at 4, a fifth long press makes it 5 and opens the IP screen.
                        if(tapCount>=0) tapCount ++;
                        if(tapCount>=5) {
                            // The IP screen gets the same device, node and kind extras this screen
                            // received, and this screen then finishes.
                            Intent intent = new Intent(ActivityUserDoorbellVersion.this, ActivityUserRepeaterSettingIPAddr.class);
                            intent.putExtra("DEVICE", device);
                            intent.putExtra("NODE", node);
                            intent.putExtra("KIND", kind);
                            startActivityForResult(intent, 0);
                            finish();
                        }
                    }
                    break;
                default:
                    // Returning false for other views leaves their long press unconsumed.
                    // Returning true for the version text consumes the press even when the type
                    // code does not match.
                    return false;
            }
            return true;
        }
    };

    /**
     * Wired as the alert's negative button. It finishes with -77, the same code used by the home
     * button and by a repeat onResume.
     */
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
}
