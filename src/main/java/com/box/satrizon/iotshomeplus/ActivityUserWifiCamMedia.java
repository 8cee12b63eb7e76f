package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.Native.FFRTSP;
import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.TcpBridge;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.StateLoop;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.DisplayUtils;
import app.util.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@SuppressLint("Wakelock")
public class ActivityUserWifiCamMedia extends Activity
{
    /**
     * Header port values for which an incoming extended record in onRecv is applied to device; 11
     * is the one entry.
     */
    public static final short[] ALLOWED_CODES = new short[]{
            (short) 11
    };

    /**
     * Read from the "FORCEMODE" extra; when true, connectDevice passes the extra argument 1 to
     * connect, and onConnectComplete may send a ping for kind 2.
     */
    private boolean forceConnect;
    /**
     * Set once in onCreate: 0 plays RTSP from the host held in the device record, while 1 and 2
     * relay the stream through task 51501 and the local bridge.
     */
    private int streamMode;
    /**
     * Read from the "KIND" extra and replaced by the kind reported to onConnectComplete; 0 makes
     * no network connection, and 1 to 3 pick the node field used for the setup level.
     */
    private int connectKind;

    /**
     * Session node from the "NODE" extra, later replaced by findNode results and by the node
     * handed to onConnectComplete.
     */
    GuardedConnection.SessionData node;
    DeviceRecord device;
    /**
     * Copy against which onRecv matches incoming headers; it is refreshed whenever device is
     * updated from a record.
     */
    DeviceRecord savedDevice;
    /**
     * RTSP host for mode 0; it starts as the loopback address and becomes
     * device.auxiliaryInfo.guildName after a mode 0 connect.
     */
    private String deviceIp;

    /**
     * Set once the close sequence has begun, so a second back press leaves directly.
     */
    private boolean finishing;
    /**
     * Set by loop state 6 so the stopVideo run by the closing onPause skips the stop requests that
     * state 5 already sent; onActivityResult clears it so those requests are sent.
     */
    private boolean keepAlive;
    /**
     * True for the back button, false for the home button; finishIfClosed sets result -77 when it
     * is false.
     */
    private boolean backPressed;
    /**
     * A child result of -77 or below that is held here and restored as this activity's result when
     * it closes.
     */
    private boolean resultPending;
    private int resultCode;
    /**
     * Number of timeout retries done so far; guardBatchIndex stops retrying at 2.
     */
    private int retryCount;
    /**
     * Timed progress length used by message 3 and grown on each retry.
     */
    private int timeoutMillis;
    /**
     * True after the first onResume; a later resume with it still true finishes with -77 unless
     * onActivityResult cleared it.
     */
    private boolean resumed;
    /**
     * Holds the result of the last startVideo; the timeout handler retries only while it is false.
     */
    boolean videoStarted = false;

    /**
     * Drives the connect and close sequence described at stateHandler. loopState is
     * its current state.
     */
    StateLoop stateLoop = new StateLoop();
    /**
     * Values: 0 idle, 1 resolve device, 2 send state request, 3 request device info, 4 to 6 close.
     */
    int loopState = 0;

    /**
     * Acquired when a connect completes and released in onPause.
     */
    PowerManager.WakeLock wakeLock = null;

    private SettingsStore settingsStore;
    LinearLayout mediaContainer;
    TextView deviceNameView;
    RelativeLayout titleLayout;
    LinearLayout mediaFrame;
    LinearLayout mediaMarginLayout;
    LinearLayout bottomToolLayout;
    /**
     * Starts at -1 so the first configuration change always rebuilds the layout.
     */
    private int lastOrientation = -1;

    private DialogHelper dialog;

    /**
     * Non-null while a reconnect after a failure is pending; onConnectFail treats a failure
     * arriving while it is set as final.
     */
    private ConnectWaiter connectWaiter;

    /**
     * TCP bridge on port 5999, created only when streamMode is above 0; data it hands to
     * largeDataListener arrives with reason 5999.
     */
    private TcpBridge localChannel;
    /**
     * Built lazily in startVideo and set to null whenever playback stops, so the next start
     * creates a new player.
     */
    private FFRTSP rtspPlayer;
    /**
     * Created once and reused across restarts; startVideo re-creates its render and view each
     * time.
     */
    private FFGLRender renderer;
    private Receive_Foreground foregroundReceiver;


    //進入此界面的起始動作
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_user_wificam_media);

        forceConnect = getIntent().getBooleanExtra("FORCEMODE", false);
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        connectKind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        // The copy is taken before device can be swapped, so onRecv can match headers from the
        // start.
        savedDevice = device.copy();
        dialog = new DialogHelper(this);
        // Timeouts of timed progress dialogs go to guardBatchIndex, which retries the connection.
        dialog.setTimeoutListener(guardBatchIndex);

        foregroundReceiver = new Receive_Foreground(this, device);

        // Example: kind 1 on an SSID beginning "SK-" gives mode 0; kind 3 on the same SSID gives
        // mode 1; kind 2 is mode 2 whatever the SSID.
        if (connectKind == 2)
        {
            streamMode = 2;
        }
        else
        {
            String ssid = NetworkUtils.getWifiSsid(getApplicationContext());

            if (connectKind != 3 && ssid.startsWith("SK-"))
            {
                streamMode = 0;
            }
            else
            {
                streamMode = 1;
            }
        }

        if (streamMode > 0)
        {
            localChannel = new TcpBridge(5999);
            localChannel.setDataListener(largeDataListener);
        }

        // The loop idles in state 0 until a connect moves it to state 1 or a close moves it to
        // state 4.
        loopState = 0;
        stateLoop.startWithInterval(stateHandler, 50);
        settingsStore = new SettingsStore(getApplicationContext());

        // 找出所有需要使用的元件
        ImageView btn_back = (ImageView)findViewById(R.id.imgBack_user_wificam_config);
        ImageView btn_home = (ImageView)findViewById(R.id.imgHome_user_wificam_config);
        ImageView btn_setup = (ImageView)findViewById(R.id.imgSetup_user_wificam_config);
        mediaContainer = findViewById(R.id.llayoutMedia_user_wificam_config);
        deviceNameView = findViewById(R.id.textDeviceName_user_wificam_config);
        titleLayout = findViewById(R.id.rlayoutTitle_user_wificam_config);
        mediaFrame = findViewById(R.id.llayoutMediaFrame_user_wificam_config);
        mediaMarginLayout = findViewById(R.id.llayoutMediaMargin_user_wificam_config);
        bottomToolLayout = findViewById(R.id.llayoutBottomTool_user_wificam_config);

        byte tempLevel;

        // The setup button stays visible only when the level taken from the node is 1; kind 0
        // gives 0, so it is hidden unless mainActive forces 1.
        switch (connectKind)
        {
            case 0:
                tempLevel = 0;
                break;

            case 1:
                tempLevel = node.kind;
                break;

            case 2:
                tempLevel = node.flags;
                break;

            case 3:
                tempLevel = node.level;
                break;

            default:
                tempLevel = 0;
                break;
        }

        if (ApplicationIOTNoGroup.getInstance().mainActive)
        {
            tempLevel = 1;
        }

        if (tempLevel != 1)
        {
            btn_setup.setVisibility(View.INVISIBLE);
        }

        // 註冊各元件事件
        btn_back.setClickable(true);
        btn_back.setOnClickListener(clickListener);
        btn_home.setClickable(true);
        btn_home.setOnClickListener(clickListener);
        btn_setup.setClickable(true);
        btn_setup.setOnClickListener(clickListener);

        // init global variable
        deviceNameView.setText(device.name);
        finishing = false;
        keepAlive = false;
        // Defaults to true so a plain hardware back press closes without setting result -77.
        backPressed = true;
        resultPending = false;
        resultCode = 0;
        retryCount = 0;
        // Base timeout; with kind 2 retries raise it to 8000 and then 11000 ms, with other kinds
        // to 7000 and then 9000 ms.
        timeoutMillis = 5000;
        deviceIp = "127.0.0.1";
        resumed = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // settingsStore is read by sendStateRequest, so the loop must not reach state 2 after this
        // close.
        if (settingsStore != null)
        {
            settingsStore.close();
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id is the low 32 bits of macAddress, so the code posting it has to use the
        // same int cast.
        if (device != null)
        {
            manager.cancel((int)device.macAddress);
        }
        else
        {
            manager.cancel(1);
        }
        // The layout is refreshed on each start because the orientation may have changed while
        // stopped.
        updateLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only an orientation change rebuilds the layout; other configuration changes are ignored
        // here.
        if (lastOrientation != newConfig.orientation)
        {
            updateLayout();
            lastOrientation = newConfig.orientation;
        }
    }

    private boolean isPortrait()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        // Orientation comes from the pixel size; a square display counts as landscape.
        return widthPixels < heightPixels;
    }

    private void updateLayout()
    {
        LinearLayout.LayoutParams params;
        float dp;
        // Portrait shows the title, margins and tools and gives the frame 0.7 weight with 20 and
        // 18 dp side margins; landscape hides them and lets the frame fill its parent with -10 px
        // margins on every side.
        if (isPortrait())
        {
            deviceNameView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            mediaMarginLayout.setVisibility(View.VISIBLE);
            bottomToolLayout.setVisibility(View.VISIBLE);
            mediaFrame.setBackgroundResource(R.drawable.img_doorbell_media_screen);
            params = (LinearLayout.LayoutParams)mediaFrame.getLayoutParams();
            // Without layout params the visibility and background changes above stay applied but
            // the sizes are left as they were.
            if (params == null)
            {
                return;
            }
            dp = DisplayUtils.dpToPx(20F, getApplicationContext());
            params.leftMargin = (int)dp;
            dp = DisplayUtils.dpToPx(18F, getApplicationContext());
            params.rightMargin = (int)dp;
            params.height = 0;
            params.weight = 0.7F;
        }
        else
        {
            deviceNameView.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
            mediaMarginLayout.setVisibility(View.GONE);
            bottomToolLayout.setVisibility(View.GONE);
            mediaFrame.setBackgroundResource(R.drawable.img_background_black);
            params = (LinearLayout.LayoutParams)mediaFrame.getLayoutParams();
            if (params == null)
            {
                return;
            }
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            params.weight = 0.0F;
            params.setMargins(-10, -10, -10, -10);
        }
        // The params are edited in place, and this call makes the layout apply them.
        mediaFrame.setLayoutParams(params);
    }

    //接收下一個介面返回的動作
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: a child returning -77 closes this screen too with -77; keepAlive is cleared so
        // the onPause stopVideo sends stop requests.
        if (resultCode <= -77)
        {
            resultPending = true;
            this.resultCode = resultCode;
            keepAlive = false;
            setResult(resultCode);
            finish();
        }
        else
        {
            // Any other result clears resumed, so the following onResume reconnects instead of
            // finishing.
            resumed = false;
        }
    }

    //停止時的動作
    @Override
    protected void onPause()
    {
        super.onPause();
        try {
            // WakeLock.release throws a RuntimeException when the lock is not held, which happens
            // when no connect completed since the last release; the catch keeps pause going.
            setWakeLock(false);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        // Each pause tears the stream and connection down; onResume reconnects.
        stopVideo();
    }

    //重啟時的動作
    @Override
    protected void onResume()
    {
        super.onResume();
        // A second resume without a child result in between ends this screen with -77.
        if (resumed)
        {
            setResult(-77);
            finish();
        }
        else
        {
            resumed = true;
            connectDevice();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Kind 0 and a repeated press leave at once; otherwise the loop is restarted in state 4
        // because stopVideo may have stopped it.
        if (connectKind == 0)
        {
            super.onBackPressed();
        }
        else if (finishing)
        {
            super.onBackPressed();
        }
        else
        {
            loopState = 4;
            finishing = true;
            stateLoop.startWithInterval(stateHandler, 50);
        }
    }

    private void finishIfClosed()
    {
        // Runs on the UI thread from message 99; stopping the loop ends the repeated posts from
        // state 6.
        if (stateLoop != null) {
            stateLoop.stop();
        }
        stopLargeData();
        if (rtspPlayer != null && rtspPlayer.isStart()) {
            rtspPlayer.stop();
        }
        rtspPlayer = null;
        videoStarted = false;

        // Results are applied in order, so a pending child result overrides the -77 set for the
        // home button.
        if (finishing)
        {
            if (backPressed)
            {
            }
            else
            {
                setResult(-77);
            }

            if (resultPending)
            {
                setResult(resultCode);
            }
            finish();
        }
    }

    private void connectDevice()
    {
        // The loop is restarted because stopVideo stops it on every pause.
        stateLoop.startWithInterval(stateHandler, 50);
        foregroundReceiver.register();
        if (connectKind != 0)
        {
            // Only this device's macAddress is passed as the list of lines to connect.
            long[] lines = new long[]{
                    device.macAddress
            };
            boolean forceMode = forceConnect;
            NetClient net = NetClient.getInstance();
            Context context = getApplicationContext();
            GuardedConnection.SessionData node = this.node;
            int kind = connectKind;
            NetClient.RecvListener recvListener = largeDataListener;
            NetClient.ConnectListener listener = connectListener;

            if (forceMode)
            {
                net.connect(context, node, kind, lines, recvListener, listener, 1);
            }
            else
            {
                net.connect(context, node, kind, lines, recvListener, listener);
            }
        }
    }

    private void stopVideo()
    {
        // Stops the loop and then checks its thread up to 100 times, moving on as soon as the
        // thread is gone or no longer alive.
        if (stateLoop != null) {
            stateLoop.stop();
        }

        for (int i = 0; i < 100; i++)
        {
            if (stateLoop == null) {
                break;
            }

            Thread loop = stateLoop.getThread(); // the loop clears it when it ends
            if (loop == null) {
                break;
            }

            if (loop.isAlive())
            {
                continue;
            }

            break;
        }

        // When closing through state 6, keepAlive is true and this teardown is skipped, because
        // state 5 already sent the stop requests and finishIfClosed stops the player.
        if (keepAlive == false)
        {
            sendStopRequests();
            stopLargeData();
            if (rtspPlayer != null && rtspPlayer.isStart()) {
                rtspPlayer.stop();
            }
            rtspPlayer = null;
            videoStarted = false;
        }

        // Second check, up to 1000 times, for the loop thread to end before the connection is
        // dropped.
        for (int i = 0; i < 1000; i++)
        {
            if (stateLoop == null) {
                break;
            }

            Thread loop = stateLoop.getThread(); // the loop clears it when it ends
            if (loop == null) {
                break;
            }

            if (loop.isAlive())
            {
                continue;
            }

            break;
        }

        // Kind 0 never connected, so there is nothing to disconnect.
        if (connectKind != 0)
        {
            NetClient.getInstance().disconnect();
        }

        foregroundReceiver.unregister();

        // A pending reconnect is cancelled so it cannot revive the connection after pause.
        if (connectWaiter != null)
        {
            connectWaiter.stop();
            connectWaiter = null;
        }

        // Open dialogs are dismissed, which also removes any timed progress that would fire a
        // retry.
        dialog.dismissAll();
    }


    /**
     * Sends node.timestamp little-endian in buffer bytes 0 to 7 with subtype 8; for example 0x0102
     * gives buffer[0] = 0x02, buffer[1] = 0x01 and zero in the rest. A null node sends nothing.
     */
    private void sendPing(GuardedConnection.SessionData node)
    {
        if (node == null)
        {
            return;
        }
        NetMessage streamWr = new NetMessage();
        streamWr.flags2 = 122;
        streamWr.subtype = 8;

        long timeId = node.timestamp;
        streamWr.buffer[0] = (byte)(0xff & timeId);
        streamWr.buffer[1] = (byte)(0xff & (timeId >> 8));
        streamWr.buffer[2] = (byte)(0xff & (timeId >> 16));
        streamWr.buffer[3] = (byte)(0xff & (timeId >> 24));
        streamWr.buffer[4] = (byte)(0xff & (timeId >> 32));
        streamWr.buffer[5] = (byte)(0xff & (timeId >> 40));
        streamWr.buffer[6] = (byte)(0xff & (timeId >> 48));
        streamWr.buffer[7] = (byte)(0xff & (timeId >> 56));

        NetClient.getInstance().sendData(streamWr.toBytes(), node, 2, node.mode);
    }


    /**
     * Sends a header carrying node.timestamp as sessionId with the other fields zero, subtype 19;
     * kind 0 has no connection and sends nothing.
     */
    private void sendKeepAlive()
    {
        if (connectKind == 0) return;

        NetMessage streamWr = new NetMessage();
        streamWr.flags2 = 27;
        NetMessage.Header header = new NetMessage.Header();
        header.sessionId = node.timestamp;
        header.timestamp = 0;
        header.port = 0;
        header.flags = 0;
        streamWr.buffer = header.toBytes();
        streamWr.subtype = 19;
        NetClient.getInstance().sendData(streamWr.toBytes());
    }

    /**
     * A true call creates a new bright screen lock with no timeout and stores it over any earlier
     * one; false releases the stored lock if there is one.
     */
    private void setWakeLock(boolean flag)
    {
        if (flag) {
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);

            wakeLock = powerManager.newWakeLock
                    (
                            PowerManager.ON_AFTER_RELEASE |
                                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MyWakelockTag"
                    );

            wakeLock.acquire();
        } else {
            if (wakeLock == null) {
                return;
            }

            wakeLock.release();
        }
    }

    /**
     * Throttles the info request. The first call sends it. Later calls only count, and after 51
     * ticks the counter is reset so the next call sends again, about every 2.55 s at 50 ms a tick.
     * The method returns true whenever device exists, so state 3 holds until a reply changes it.
     */
    private boolean requestDeviceInfo()
    {
        if (device == null) return false;
        if (requestCounter > 0)
        {
            requestCounter++;

            if (requestCounter > 50)
            {
                requestCounter = 0;
            }

            return true;
        }
        requestCounter++;
        //request devinfo
        NetMessage streamWr = new NetMessage();
        streamWr.flags2 = 96;
        NetMessage.KeyedBlock block = new NetMessage.KeyedBlock();
        block.header.sessionId = device.sequence;
        block.header.timestamp = device.macAddress;
        block.header.flags = device.kind;
        block.header.port = device.deviceTypeCode;
        block.kind = 6;
        // The local IP string's bytes are cut or zero-padded to exactly 24 bytes.
        block.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(this).getBytes(), 24);

        // tail is 1 for mode 0, 2 for mode 1 and 0 for mode 2; sendStopRequests uses the same
        // mapping.
        if (streamMode == 0)
        {
            block.tail = 1;
        }
        else
        {

            block.tail = (byte)((streamMode == 1) ? 2 : 0);
        }
        streamWr.buffer = block.toBytes();
        streamWr.subtype = 45;
        NetClient.getInstance().sendData(streamWr.toBytes());
        return true;
    }

    /**
     * Reset by loop state 2, so a later return to state 3 sends a request on its first tick.
     */
    private int requestCounter = 0;

    /**
     * Builds the same block as the info request, sends it with kind 7, then sends it again with
     * kind 5; device must be set because its fields fill the header.
     */
    private void sendStopRequests()
    {
        //request
        NetMessage streamWr = new NetMessage();
        streamWr.flags2 = 96;
        NetMessage.KeyedBlock block = new NetMessage.KeyedBlock();
        block.header.sessionId = device.sequence;
        block.header.timestamp = device.macAddress;
        block.header.flags = device.kind;
        block.header.port = device.deviceTypeCode;
        block.kind = 7;
        block.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(this).getBytes(), 24);

        if (streamMode == 0)
        {
            block.tail = 1;
        }
        else
        {
            block.tail = (byte)((streamMode == 1) ? 2 : 0);
        }
        streamWr.buffer = block.toBytes();
        streamWr.subtype = 45;
        NetClient net = NetClient.getInstance();
        net.sendData(streamWr.toBytes());
        block.kind = 5;
        streamWr.buffer = block.toBytes();
        net.sendData(streamWr.toBytes());
    }


    /**
     * Refreshes the node and replaces device with the record that has the same macAddress. Kind 1
     * skips this. The result is false only when device is null.
     */
    private boolean resolveDevice()
    {
        if (connectKind == 1)
        {
            return true;
        }

        NetClient net = NetClient.getInstance();

        if (node != null)
        {
            // findNode supplies the current node, and its records for connectKind are searched by
            // macAddress.
            node = net.findNode(node);

            for (DeviceRecord record : node.items(connectKind))
            {
                if (record.macAddress == device.macAddress)
                {
                    device = record;
                    break;
                }
            }
        }
        if (device == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Runs every 50 ms on the loop's thread. States 1 then 3 resolve the device and repeat the
     * info request until an onRecv reply sets state 2; state 2 sends the state request and drops
     * back to 0. Closing goes 4, 5, 6 over successive ticks, and state 6 posts message 99 on each
     * tick until finishIfClosed stops the loop.
     */
    StateLoop.StateHandler stateHandler = new StateLoop.StateHandler()
    {
        @Override
        public void onState(StateLoop state, Object data)
        {
            switch (loopState)
            {
                // If finishing is set while idle, the loop turns to the close sequence.
                case 0:
                    if (finishing)
                    {
                        loopState = 4;
                    }
                    break;

                case 1:
                    if (resolveDevice())
                    {
                        loopState = 3;
                        return;
                    }

                    // A null device leaves the loop idle, so no info request is sent.
                    loopState = 0;
                    break;

                case 2:
                    sendStateRequest();
                    loopState = 0;
                    // Resetting the counter lets a later state 3 send immediately.
                    requestCounter = 0;
                    break;

                case 3:
                    if (requestDeviceInfo())
                    {
                        return;
                    }
                    loopState = 0;
                    break;

                case 4:
                    // State 4 waits one tick before the stop requests in state 5.
                    loopState = 5;
                    break;

                case 5:
                    sendStopRequests();
                    loopState = 6;
                    break;

                case 6:
                    // keepAlive is set before posting 99 so the stopVideo in the closing onPause
                    // does not send the stop requests a second time.
                    keepAlive = true;
                    handler.sendEmptyMessage(99);
                    break;
            }
        }
    };

    /**
     * 更新串流資訊
     */
    private void sendStateRequest()
    {
        // Message 3 shows a timed progress dialog, which arms the timeout retry while the stream
        // comes up.
        if (dialog != null && !dialog.isProgressShowing())
        {
            handler.sendEmptyMessage(3);
        }

        NetMessage streamWr = new NetMessage();
        streamWr.flags2 = 104;

        // Mode 2 sends the identify id, sequence and macAddress with subtype 24; mode 1 sends
        // sequence, macAddress and guildName padded to 24 bytes with subtype 40; for mode 0 no
        // buffer or subtype is set here.
        if (streamMode == 2)
        {
            NetMessage.Counters triple = new NetMessage.Counters();
            triple.first = settingsStore.getIdentifyId();
            triple.second = device.sequence;
            triple.third = device.macAddress;
            streamWr.buffer = triple.toBytes();
            streamWr.subtype = 24;
        }
        else if (streamMode == 1)
        {
            NetMessage.LongPairBlock wrapper = new NetMessage.LongPairBlock();
            wrapper.firstId = device.sequence;
            wrapper.secondId = device.macAddress;
            wrapper.payload = Arrays.copyOf(device.auxiliaryInfo.guildName.getBytes(), 24);
            streamWr.buffer = wrapper.toBytes();
            streamWr.subtype = 40;
        }
        // Sent over task 51501, which addTaskForDevice added before the loop reached state 2.
        NetClient.getInstance().sendTaskData(51501, streamWr.toBytes());

        try
        {
            // Runs on the loop thread, so this 50 ms pause delays the loop, not the UI, before
            // video starts.
            Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
        }
        // Mode 1 waits for its 262-byte reply in onLargeDataRecv to start video; the other modes
        // start now.
        if (streamMode != 1)
        {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * The task name comes from the service message for mode 2, or from the node's token (kind 3)
     * or label for mode 1; mode 0 adds no task.
     */
    private void addTaskForDevice()
    {
        NetClient net = NetClient.getInstance();
        String cacheName = null;

        if (streamMode == 2)
        {
            cacheName = net.getServiceMessage(node.mode);
        }
        else if (streamMode == 1)
        {
            if (connectKind == 3)
            {
                cacheName = node.token;
            }
            else
            {
                cacheName = node.label;
            }
        }
        else
        {
            return;
        }
        net.addTask(Byte.valueOf((byte)0), cacheName, 51501);
    }

    private boolean startVideo(String host)
    {
        if (rtspPlayer != null && rtspPlayer.isStart())
        {
            videoStarted = true;
            return true;
        }

        mediaContainer.removeAllViews();

        if (streamMode > 0)
        {
            if (localChannel != null)
            {
                localChannel.start();
            }
        }

        if (renderer == null)
        {
            renderer = new FFGLRender();
        }

        if (rtspPlayer == null)
        {
            rtspPlayer = new FFRTSP(renderer, null, 0);
        }

        // The render is re-created on each start because stopVideo dropped the player and the
        // container was emptied above.
        renderer.createRender(getApplicationContext());
        renderer.setStatusListener(relayBatchIndex);
        mediaContainer.addView(renderer.getView());
        renderer.requestFresh();

        String url = null;
        if (streamMode > 0)
        {
            host = "127.0.0.1:5999";
        }
        else if (host.equals(""))
        {
            videoStarted = false;
            return false;
        }

        url = "rtsp://" + host + "/user=admin_password=YOUR_PASSWORD_channel=1_stream=1.sdp?real_stream";
        AppLogger.logInfo("ActivityUserWifiCamConfig", "Start video " + url);

        // The second start argument differs by mode: relay modes pass "8000000" and mode 0 passes
        // "4000000".
        if (streamMode > 0)
        {
            if (!rtspPlayer.start(url, "8000000"))
            {
                videoStarted = false;
                return false;
            }
        }
        else
        {
            if (!rtspPlayer.start(url, "4000000"))
            {
                videoStarted = false;
                return false;
            }
        }
        videoStarted = true;
        return true;
    }

    /**
     * Relay modes drop task 51501 and stop the bridge; mode 0 has neither, so nothing happens.
     */
    private void stopLargeData()
    {
        NetClient netClient = NetClient.getInstance();

        if (streamMode > 0)
        {
            netClient.removeTask(51501);
            if (localChannel != null)
            {
                localChannel.stop();
            }
        }
    }

    /**
     * Render callbacks: a capture is saved as a PNG, a stream exception reports failure and drops
     * the player, and a render start closes the progress dialog.
     */
    FFGLRender.OnRenderStatusListener relayBatchIndex = new FFGLRender.OnRenderStatusListener()
    {
        public void onCaptureFinish(Bitmap bitmap)
        {
            if (bitmap == null)
                return;

            FileOutputStream output = null;
            String folderPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "IOT490" + File.separator + "ScreenShot";

            // Create a new folder if no one exists
            File folder = null;

            folder = new File(folderPath);
            folder.mkdirs();

            // Save the screenshot to the external directory
            int cnt = 0;
            // Picks the first unused index; if files _0 and _1 exist, the new shot is _2.
            while (NetworkUtils.fileExists(folderPath + File.separator + "IOT490ScreenShot_" + Integer.toString(cnt) + ".png"))
            {
                cnt++;
            }
            File file = new File(folderPath, "IOT490ScreenShot_" + Integer.toString(cnt) + ".png");
            try
            {
                output = new FileOutputStream(file);
                // Compress into png format image from 0% - 100%
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
                output.flush();
                output.close();

                // Message 1 is handled as a no-op.
                handler.sendEmptyMessage(1);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The stream was already closed in the try; this second close only matters when
                // writing failed, and its exception is ignored.
                if (output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }

        }

        public void onExceptionFinish(int reason)
        {
            AppLogger.logInfo("ActivityUserWifiCamConfig", "onExceptionFinish");
            // Message 2 shows the failure toast and alert; dropping the player lets the next
            // startVideo build a new one.
            handler.sendEmptyMessage(2);
            if (rtspPlayer != null && rtspPlayer.isStart()) {
                rtspPlayer.stop();
            }
            rtspPlayer = null;
        }

        public void onStart()
        {
            AppLogger.logInfo("ActivityUserWifiCamConfig", "RENDER onstart");
            // Dismissing the progress dialog here stops its timeout from triggering a retry once
            // frames render.
            dialog.dismissProgress();
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {
        public void onConnectComplete(GuardedConnection.SessionData node, int kind)
        {
            AppLogger.logInfo("ActivityUserWifiCamConfig", "onConnectComplete");
            // A null node is ignored and leaves connectWaiter and the progress dialog as they are.
            if (node == null)
            {
                return;
            }

            // Clearing the waiter makes the next failure count as a first failure again.
            connectWaiter = null;
            dialog.dismissProgress();
            ActivityUserWifiCamMedia.this.node = node;
            connectKind = kind;

            NetClient netClient = NetClient.getInstance();
            int state = netClient.getServiceState();

            // Service states other than 2 and 3 show an error whose button runs the back path
            // instead of streaming.
            if (state != 2 && state != 3)
            {
                dialog.setNegativeListener(backListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
                return;
            }

            if (connectKind == 2 && forceConnect && ActivityUserWifiCamMedia.this.node.dirty == false)
            {
                sendPing(ActivityUserWifiCamMedia.this.node);
            }

            sendKeepAlive();

            // Mode 0 finds the device in the node's lineItems and starts video directly at
            // guildName; relay modes hand over to the loop at state 1.
            if (streamMode == 0)
            {
                if (ActivityUserWifiCamMedia.this.node != null)
                {
                    ActivityUserWifiCamMedia.this.node = netClient.findNode(ActivityUserWifiCamMedia.this.node);

                    for (DeviceRecord record : ActivityUserWifiCamMedia.this.node.lineItems)
                    {
                        if (record.macAddress == device.macAddress)
                        {
                            device = record;
                            savedDevice = device.copy();
                            break;
                        }
                    }
                }
                if (device != null)
                {
                    deviceIp = device.auxiliaryInfo.guildName;
                    handler.sendEmptyMessage(0);
                }
            }
            else
            {
                if (connectKind == 2 && node.dirty == false)
                {
                    sendPing(node);
                }
                loopState = 1;
                stateLoop.startWithInterval(stateHandler, 50);
            }
            // Keeps the screen on while streaming; onPause releases it.
            setWakeLock(true);
        }

        @Override
        public void onConnectFail(int failReason, GuardedConnection.SessionData node, int kind)
        {
            // Failures for another node timestamp or another kind, and those with a null node, are
            // ignored.
            if (node != null)
            {
                long timestamp1 = node.timestamp;
                long timestamp2 = ActivityUserWifiCamMedia.this.node.timestamp;
                if (timestamp1 != timestamp2 || connectKind != kind)
                {
                    return;
                }
            }
            else
            {
                return;
            }

            // Tears down the loop, relay and player in the same way as stopVideo before deciding
            // whether to retry.
            if (stateLoop != null)
            {
                stateLoop.stop();
            }

            for (int i = 0; i < 100; i++)
            {
                if (stateLoop == null || stateLoop.getThread() == null || !stateLoop.getThread().isAlive()) {
                    break;
                }
            }
            stopLargeData();
            if (rtspPlayer != null && rtspPlayer.isStart())
            {
                rtspPlayer.stop();
            }
            rtspPlayer = null;
            videoStarted = false;
            for (int i = 0; i < 1000; i++)
            {
                if (stateLoop == null || stateLoop.getThread() == null || !stateLoop.getThread().isAlive()) {
                    break;
                }
            }
            // A failure while a retry is already running is reported as final
            int failCode = connectWaiter != null ? failReason + 10000 : failReason;

            // Example: reason 3 with a waiter set gives 10003, and the alert shows the text for 3;
            // a raw reason of 10000 or more is also treated as final.
            if (failCode >= 10000)
            {
                dialog.dismissProgress();
                dialog.setNegativeListener(backListener);
                dialog.setPositiveListener(null);
                String text = ConnectFailText.getConnectFailText(getApplicationContext(), failCode - 10000);
                dialog.showAlert(true, getString(R.string.dialog_title_message), text);
                return;
            }
            else if (connectWaiter != null && connectWaiter.isRunning())
            {
                return;
            }
            if (dialog.isProgressShowing() == false)
            {
                dialog.showSpinner();
            }

            // The new waiter keeps the original reason and reconnects with the same node, kind,
            // line and listeners.
            connectWaiter = new ConnectWaiter(ActivityUserWifiCamMedia.this, failCode, ActivityUserWifiCamMedia.this.node, connectKind, new long[]{
                    device.macAddress
            }, largeDataListener, connectListener);
            connectWaiter.start();
        }

        public void onLargeDataFail(String path, int failReason)
        {
            AppLogger.logInfo("ActivityUserWifiCamConfig", "onLargeDataFail");
            // Negative reasons and failures of the relay task 51501 are shown as a video failure.
            if (failReason < 0 || failReason == 51501)
            {
                handler.sendEmptyMessage(2);
            }
        }

    };

    NetClient.RecvListener largeDataListener = new NetClient.RecvListener()
    {
        @Override
        public void onLargeDataRecv(String path, int reason, byte[] data)
        {
            // Reason 51501 carries data from the relay task: a 262-byte packet starting 36, 0, 105
            // starts video in mode 1, and anything else is pushed into the local bridge for the
            // player.
            if (reason == 51501)
            {
                if (data.length == 262 && data[0] == 36 && data[1] == 0 && data[2] == 105)
                {
                    if (streamMode == 1)
                    {
                        handler.sendEmptyMessage(0);
                    }
                }
                else
                {
                    if (localChannel != null)
                    {
                        localChannel.send(data);
                    }
                }
            }
            else
            {
                // Reason 5999 is data coming out of the local bridge, forwarded to the relay task.
                if (reason == 5999)
                {
                    NetClient.getInstance().sendTaskData(51501, data);
                }
            }
        }

        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int t)
        {
            // Messages for another kind are dropped, and kinds 1 and 3 also need a node.
            if (kind != connectKind)
            {
                return;
            }
            if (kind == 1)
            {
                if (node == null)
                {
                    return;
                }
            }
            if (kind == 3)
            {
                if (node == null)
                {
                    return;
                }
            }
            if (data[1] == 0)
            {
                // Codes 28 and 66 carry an extended record that updates device when it belongs to
                // this device and its port is in ALLOWED_CODES.
                if (data[2] == 28 || data[2] == 66)
                {
                    NetMessage streamRd = new NetMessage(data);
                    NetMessage.ExtendedRecord record = new NetMessage.ExtendedRecord();
                    record.fromBytes(streamRd.buffer);
                    if (savedDevice != null)
                    {
                        NetMessage.Header header = record.header;
                        // Records for another device are dropped. savedDevice holds the copy that
                        // incoming headers are matched against.
                        if (header.sessionId != savedDevice.sequence || header.timestamp != savedDevice.macAddress || header.flags != savedDevice.kind)
                        {
                            return;
                        }
                    }

                    int tempAllow = 0;

                    for (int i = 0; i < ALLOWED_CODES.length; i++)
                    {
                        if (record.header.port == ALLOWED_CODES[i])
                        {
                            tempAllow = 1;
                            break;
                        }
                    }

                    if (tempAllow == 1)
                    {
                        DeviceRecord dbDevice = new DeviceRecord((short)0);
                        dbDevice.loadMessage2(record);
                        if (savedDevice != null)
                        {
                            // savedDevice is refreshed from device so later headers are compared
                            // against the updated values.
                            device.loadMessage2(record);
                            savedDevice = device.copy();
                        }
                    }

                    return;
                }
                if (data[2] == 105)
                {
                    NetMessage streamRd = new NetMessage(data);
                    NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                    record.fromBytes(streamRd.buffer);
                }
                else if (data[2] == 97)
                {
                    // Code 97 answers the relay request: minor 0 shows the connection failure
                    // alert, a pair kind other than 6 is ignored, status 1 shows the other alert,
                    // and any other status adds the relay task and moves the loop to state 2.
                    NetMessage streamRd = new NetMessage(data);
                    NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                    record.fromBytes(streamRd.buffer);
                    NetMessage.BytePair pair = new NetMessage.BytePair();
                    pair.readFrom(record.payload, 0);
                    if (record.minor == 0)
                    {
                        dialog.setNegativeListener(backListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnFail));
                        return;
                    }
                    else if (pair.kind != 6)
                    {
                        return;
                    }
                    else if (pair.status != 1)
                    {
                        addTaskForDevice();
                        loopState = 2;
                        return;
                    }
                    else
                    {
                        dialog.setNegativeListener(backListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert
                                (true, getString(R.string.dialog_title_message), getString(R.string.act_user_doorbell_media_mediaConnUsed));
                        return;
                    }
                }
                else if (data[2] == 126)
                {
                    // Code 126 applies only to kind 2, and only when minor is 1 and the id equals
                    // this node's timestamp.
                    if (connectKind != 2)
                    {
                        return;
                    }

                    NetMessage streamRd = new NetMessage(data);
                    NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                    record.fromBytes(streamRd.buffer);

                    if (record.minor != 1)
                    {
                        return;
                    }

                    if (record.id != ActivityUserWifiCamMedia.this.node.timestamp)
                    {
                        return;
                    }

                    dialog.setNegativeListener(backListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert
                            (true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText
                                    (getApplicationContext(), 4));
                }
                else if (data[2] == 118)
                {
                    // Only a zero flag for this exact device, matched on sequence and macAddress,
                    // raises the alert.
                    NetMessage streamRd = new NetMessage(data);
                    NetMessage.FlagBlock block = new NetMessage.FlagBlock();
                    block.fromBytes(streamRd.buffer);
                    if (block.flag != 0)
                    {
                        return;
                    }

                    if (device.sequence != block.header.sessionId || device.macAddress != block.header.timestamp)
                    {
                        return;
                    }
                    else
                    {
                        dialog.setNegativeListener(backListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert
                                (true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText
                                        (getApplicationContext(), 4));
                    }
                }
            }
        }
    };

    /**
     * Dialog buttons close through onBackPressed, so they follow the same close sequence as the
     * back key.
     */
    DialogInterface.OnClickListener backListener = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            onBackPressed();
        }

    };

    View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // Back leaves the result unset; home sets backPressed false so finishIfClosed
                // returns -77.
                case R.id.imgBack_user_wificam_config:
                    backPressed = true;
                    onBackPressed();
                    break;

                case R.id.imgHome_user_wificam_config:
                    backPressed = false;
                    onBackPressed();
                    break;

                case R.id.imgSetup_user_wificam_config:
                    // Opens the config screen with request 41; its result comes back through
                    // onActivityResult, where -77 or below also closes this screen.
                    Intent intent = new Intent(ActivityUserWifiCamMedia.this, ActivityUserWifiCamConfig.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", connectKind);
                    startActivityForResult(intent, 41);
                    break;

            }
        }

    };

    /**
     * Runs when a timed progress dialog expires. While video has not started and fewer than 2
     * retries were made, it reconnects with a longer timeout; otherwise it shows the timeout
     * alert. Example with kind 1: timeout at 5000 ms, retry at 7000, retry at 9000, then the
     * alert.
     */
    DialogHelper.TimeoutListener guardBatchIndex = new DialogHelper.TimeoutListener()
    {
        @Override
        public void onTimeout()
        {
            dialog.dismissProgress();

            if (videoStarted == false && retryCount < 2)
            {
                AppLogger.logInfo("ActivityUserWifiCamConfig", "第" + retryCount + "次逾時");
                // keepAlive is false here, so stopVideo sends stop requests and tears down the
                // relay before the reconnect.
                stopVideo();
                connectDevice();

                if (connectKind == 2)
                {
                    timeoutMillis = timeoutMillis + 3000;
                }
                else
                {
                    timeoutMillis = timeoutMillis + 2000;
                }

                retryCount++;
                dialog.showMessageTimed("", timeoutMillis);
            }
            else
            {
                dialog.setNegativeListener(backListener);
                dialog.setNeutralListener(null);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
            }

        }

    };

    //UI thread Handler,用於顯示等待動畫
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            // Runs on the UI thread: 0 starts video, 1 does nothing, 2 reports failure, 3 shows
            // timed progress, 4 dismisses it, and 99 finishes the close.
            switch (msg.what)
            {
                // The result of startVideo becomes videoStarted, which the timeout handler checks.
                case 0:
                    videoStarted = startVideo(deviceIp);
                    break;

                case 1:
                    break;

                // The black screen and refresh clear the last frame before the failure alert is
                // shown.
                case 2:
                    Toast.makeText(getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
                    if (renderer != null)
                    {
                        renderer.setBlackScreen();
                        renderer.requestFresh();
                    }
                    dialog.setNegativeListener(backListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText
                            (getApplicationContext(), 4));
                    break;

                case 3:
                    // Uses the current timeoutMillis, which grows with each retry.
                    dialog.showMessageTimed("", timeoutMillis);
                    break;

                case 4:
                    dialog.dismissProgress();
                    break;

                case 99:
                    finishIfClosed();
                    break;

            }
        }

        ;
    };
}
