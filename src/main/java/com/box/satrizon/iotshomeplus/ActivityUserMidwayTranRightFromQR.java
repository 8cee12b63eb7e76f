/*
 * Drives a one-time transfer of management rights to a node, using two IDs and a session passed in
 * through the intent. Tapping the next arrow checks that the phone is on an "SK-" Wi-Fi network
 * with an active node, then starts a worker thread that keeps sending a request carrying the
 * stored phone number and both parsed IDs. The volatile stopFlag and the worker field are shared
 * between the UI thread, the network callbacks and the worker. A reply of group 4, command 0x60, a
 * 12-second spinner timeout, or a connection problem sets stopFlag, interrupts the worker and
 * shows an alert. onResume connects with the listeners below, and onPause stops the worker and
 * disconnects.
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

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.NetClient;
import app.device.SettingsStore;
import app.util.NetworkUtils;
import app.util.NumericCodec;

import java.util.Arrays;

public class ActivityUserMidwayTranRightFromQR extends Activity
{
    private SettingsStore settings;
    private Receive_Foreground receiver;

    /**
     * Session and connection kind read from the intent in onCreate; both are passed to every
     * connect and sendData call. A kind of 0 means onResume never connects.
     */
    private GuardedConnection.SessionData node;
    private int kind;

    private DialogManager dialogs;

    /**
     * Set on the first onResume; if it is still set on a later resume, the activity finishes with
     * -77. Only a non -77 result in onActivityResult clears it.
     */
    private boolean returned;

    private String id1;
    private String id2;
    private long id1Value;
    private long id2Value;

    private int lastOrientation = -1;
    /**
     * Set once the next arrow has been tapped; 0x60 replies that arrive before then are ignored.
     */
    private boolean requestSent;

    /**
     * Read and written only by the worker, and never reset when a new worker starts, so a
     * restarted poller continues the previous count instead of sending at once.
     */
    private int tick;
    /**
     * Written by the UI thread and read by the worker on each pass; volatile so the worker sees
     * the change without locking.
     */
    private volatile boolean stopFlag;
    private Thread worker;

    /**
     * Handles incoming frames: byte 1 selects a group and byte 2 a command within it; only group
     * 4, command 0x60 triggers any action.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener(){
        @Override
        public void onRecv(byte[] buf, GuardedConnection.SessionData sd, int result, int recvLen)
        {
            // Results 1 and 3 without a session are dropped before buf is indexed.
            if (result == 1 && sd == null)
                return;

            if (result == 3 && sd == null)
                return;

            switch (buf[1])
            {
                case 0:
                    switch(buf[2])
                    {
                        default:
                        {
                        } break;
                    }
                    break;

                case 4:
                    switch(buf[2])
                    {
                        case 0x60:
                        {
                            // Guards against a 0x60 reply that arrives before this screen has sent
                            // its own request.
                            if (!requestSent)
                                return;

                            dialogs.dismissProgress();
                            NetMessage nm = new NetMessage(buf);
                            NetMessage.LargeRecord lr = new NetMessage.LargeRecord();
                            lr.fromBytes(nm.buffer);

                            // A minor of 0 ends polling with the alert whose button leads to
                            // finishing with -77; this alert appears only while the worker is
                            // still running.
                            if (lr.minor == 0){
                                if (worker != null && worker.isAlive()){
                                    worker.interrupt();
                                    stopFlag = true;
                                    dialogs.setNegativeListener(negativeListener);
                                    dialogs.setPositiveListener(null);
                                    dialogs.showAlert(false, getString(R.string.dialog_title_message), "變更管理者成功");
                                }
                            }else{
                                // Any nonzero minor is a rejection; the alert's button finishes
                                // with RESULT_OK.
                                stopFlag = true;
                                if (worker != null && worker.isAlive())
                                    worker.interrupt();
                                String msg = "設定失敗";
                                dialogs.setNegativeListener(okListener);
                                dialogs.setPositiveListener(null);

                                // payload[0] of 1 or 2 replaces the default text with a more
                                // specific one; any other value keeps the default.
                                switch(lr.payload[0]){
                                case 1: msg = "QRCode失效"; break;
                                case 2: msg = "QRCode內容錯誤"; break;
                                }
                                dialogs.showAlert(true, getString(R.string.dialog_title_message), msg);
                            }
                        } break;
                    }
            }
        }

        @Override
        public void onLargeDataRecv(String ip, int result, byte[] buf)
        {
        }
    };

    /**
     * Ends polling when the connection completes in an unusable service state, or when it fails.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener(){
        @Override
        public void onConnectComplete(GuardedConnection.SessionData sd, int result)
        {
            int state = NetClient.getInstance().getServiceState();

            // Service states 2 and 3 are the only ones that let polling continue; any other state
            // shows the error-mode alert, which finishes with -77.
            if (state != 2 && state != 3)
            {
                stopFlag = true;
                if (worker != null && worker.isAlive())
                    worker.interrupt();
                dialogs.dismissProgress();
                dialogs.setNegativeListener(negativeListener);
                dialogs.setPositiveListener(null);
                dialogs.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            }
        }

        @Override
        public void onLargeDataFail(String ip, int result)
        {
        }

        @Override
        public  void onConnectFail(int serviceState, GuardedConnection.SessionData sd, int result)
        {
            // On failure the worker is stopped, but no dialog is shown here; the spinner timeout
            // remains the visible outcome.
            stopFlag = true;
            if (worker != null && worker.isAlive())
                worker.interrupt();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_aboutapp);

        // Intent extras NODE, KIND, ID1 and ID2 must be supplied by the caller; the IDs are kept
        // both as strings and as parsed longs.
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        id1 = getIntent().getStringExtra("ID1");
        id2 = getIntent().getStringExtra("ID2");
        // Only the parsed longs are sent, as the first and second fields of the request payload.
        id1Value = NumericCodec.parseWrappedLong(id1);
        id2Value = NumericCodec.parseWrappedLong(id2);

        dialogs = new DialogManager(this);
        receiver = new Receive_Foreground(this);
        settings = new SettingsStore(getApplicationContext());

        TextView  txtVersion = (TextView) findViewById(R.id.txtVersion_user_aboutapp);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_aboutapp);
        ImageView imgHome = (ImageView) findViewById(R.id.imgHome_user_aboutapp);
        ImageView imgNext = (ImageView) findViewById(R.id.imgNext_user_aboutapp);
        ImageView imgOnvifScan = (ImageView) findViewById(R.id.imgOnvifScan_user_aboutapp);

        imgOnvifScan.setVisibility(View.GONE);
        imgHome.setVisibility(View.GONE);
        imgNext.setVisibility(View.VISIBLE);

        String msg = "此功能允許一次性移轉\n" +
                "管理權限，使用後將無\n" +
                "法再次使用。\n" +
                "管理權限移轉後，\n" +
                "之前設定的分享資訊將消失。";

        txtVersion.setText(msg);

        // Cleared here so that the first onResume after creation connects instead of finishing.
        returned = false;
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgNext.setClickable(true);
        imgNext.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            switch(v.getId()){
            case R.id.imgBack_user_aboutapp:

                onBackPressed();
                break;

            case R.id.imgNext_user_aboutapp:
            {
                String ssid = NetworkUtils.getWifiSsid(getApplicationContext());
                int layer = 0;

                // Null unless the SSID starts with "SK-" and at least one node is active.
                GuardedConnection.SessionData sk = findSkConnection();
                // When the application's mainActive is set, the node's active, selected and
                // enabled flags are mirrored into kind, level and flags as 1.
                if (sk != null && ApplicationIOTNoGroup.getInstance().mainActive)
                {
                    if(sk.active)
                        sk.kind = 1;
                    if (sk.selected)
                        sk.level = 1;
                    if (sk.enabled)
                        sk.flags = 1;
                }

                // Layer 0 means the wrong network and layer 1 means no active node; both stop with
                // a toast. Layers 2 and 3 both fall through and send. Example: SSID "SK-x" with an
                // active node and mainActive set gives kind 1, so layer 3.
                if (!ssid.startsWith("SK-"))
                {
                    layer = 0;
                }else if(sk == null){
                    layer = 1;
                }
                else if (sk == null || sk.kind == 1){
                    layer = 3;
                }else{
                    layer = 2;
                }

                switch(layer){
                case 0:
                    Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
                    return;
                case 1:
                    Toast.makeText(getApplicationContext(), "請待目標裝置連線後再行設定", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Marks the request as sent before the worker starts, so the first reply is not
                // dropped.
                requestSent = true;
                // Any running worker is stopped and awaited by spinning before a new one starts,
                // so only one poller sends at a time.
                if (worker != null && worker.isAlive())
                {
                    worker.interrupt();
                    stopFlag = true;
                    while(worker.isAlive()){}
                }
                worker = null;
                stopFlag = false;
                worker = new Thread(pollTask);
                worker.start();
                dialogs.setTimeoutListener(timeoutListener);
                // If no reply ends polling within 12 seconds, timeoutListener stops the worker and
                // shows the timeout alert.
                dialogs.showSpinnerTimed(12000L);

            } break;

            }
        }
    };

    /**
     * Result -77 is also propagated by onActivityResult and onResume, which finish this screen
     * with the same code.
     */
    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int indexWhich){
            setResult(-77);
            finish();
        }
    };

    DialogInterface.OnClickListener noopListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int arg1){
        }
    };

    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int arg1){
            if (worker != null && worker.isAlive())
            {
                worker.interrupt();
                stopFlag = true;

                while(worker.isAlive()){}
            }
            worker = null;
            stopFlag = false;
            worker = new Thread(pollTask);
            worker.start();
            dialogs.setTimeoutListener(timeoutListener);
            dialogs.showSpinnerTimed(8000L);
        }
    };

    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int arg1){
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Runs on spinner expiry: stops polling, clears the neutral and positive buttons, and leaves
     * only the button that finishes with -77.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener(){
        @Override
        public void onTimeout(){
            stopFlag = true;
            if (worker != null && worker.isAlive())
                worker.interrupt();
            dialogs.dismissProgress();
            dialogs.setNegativeListener(negativeListener);
            dialogs.setNeutralListener(null);
            dialogs.setPositiveListener(null);
            dialogs.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    // Resends the transfer request periodically until stopped
    Runnable pollTask = new Runnable(){

        @Override
        public void run()
        {
            // The worker sleeps 60 ms per pass; 2400 / 60 gives 40, so tick runs 0 to 40 and a
            // request goes out once every 41 passes, about every 2.46 seconds.
            final long keepAliveInterval = 60;
            final int keepAliveCounts = (int) (2400 / keepAliveInterval);
            // The catch below swallows the interrupt, so ending the loop depends on stopFlag being
            // set as well.
            while(!Thread.interrupted() && !stopFlag)
            {
                try
                {
                    Thread.sleep(keepAliveInterval);
                } catch (InterruptedException e)
                {}

                // Checked again after the sleep so that no request goes out once polling has been
                // stopped during it.
                if (stopFlag)
                    break;

                // The first request is sent on the first pass that finds tick at 0, after one 60
                // ms sleep.
                if (tick == 0)
                {
                    NetMessage nm = new NetMessage();
                    nm.flags = 4;
                    nm.flags2 = 0x5f;

                    NetMessage.TimestampPair pair = new NetMessage.TimestampPair();
                    // The phone number bytes are padded with zeros or truncated to exactly 20
                    // bytes to fill the fixed header field.
                    pair.header.data = Arrays.copyOf(settings.getUserPhoneNumber().getBytes(), 0x14);
                    pair.first = id1Value;
                    pair.second = id2Value;
                    nm.buffer = pair.toBytes();

                    nm.subtype = 36;

                    NetClient.getInstance().sendData(nm.toBytes(), node, kind);
                }

                tick++;
                // When tick exceeds 40 it wraps to 0, so the next pass sends again.
                if (tick > keepAliveCounts)
                    tick = 0;
            }
        }
    };

    @Override public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        if(lastOrientation != newConfig.orientation){
            lastOrientation = newConfig.orientation;
        }
    }

    @Override public void onBackPressed(){
        super.onBackPressed();
    }
    /**
     * A -77 from a child screen finishes this one with -77 too; any other result clears returned,
     * so the following onResume reconnects.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == -77){
            setResult(-77);
            finish();
        }
        else
            returned = false;
    }

    @Override protected void onResume(){
        super.onResume();

        stopFlag = false;
        // A resume after a pause that returned no child result finishes with -77, so this screen
        // is not reused after leaving it.
        if(returned){
            setResult(-77);
            finish();
            return;
        }

        returned = true;
        receiver.register();
        // Listeners are registered through connect on each resume, and disconnect in onPause drops
        // the connection again.
        if (kind != 0)
            NetClient.getInstance().connect(getApplicationContext(), node, kind, recvListener, connectListener);
    }
    @Override protected void onPause(){
        super.onPause();
        dialogs.dismissProgress();
        // Stops the worker before disconnecting, so the poller sends nothing after the connection
        // has closed.
        stopFlag = true;
        if (worker != null && worker.isAlive())
            worker.interrupt();
        NetClient.getInstance().disconnect();

        receiver.unregister();
        dialogs.dismissAlert();
    }

    @Override protected void onStart(){super.onStart();}
    @Override protected void onDestroy(){
        super.onDestroy();

        if(settings != null)
            settings.close();
    }

    /**
     * Returns the first active node from NetClient, but only while the Wi-Fi SSID starts with
     * "SK-"; otherwise it returns null without scanning.
     */
    private GuardedConnection.SessionData findSkConnection()
    {
        String ssid = NetworkUtils.getWifiSsid(getApplicationContext());
        if (!ssid.startsWith("SK-"))
            return null;

        // Scans the nodes in the order getNodes returns them; later active nodes are ignored.
        for(GuardedConnection.SessionData sd: NetClient.getInstance().getNodes())
        {
            if (sd.active)
                return sd;
        }
        return null;
    }
}
