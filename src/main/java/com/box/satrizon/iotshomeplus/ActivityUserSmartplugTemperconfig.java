/*
 * Shows and edits a smart plug's temperature settings (control on/off, overheat protection on/off
 * and a target temperature shown in Celsius or Fahrenheit), starting from a device record passed
 * in the intent. A snapshot copy of that record is kept so that leaving the screen can tell
 * whether anything changed. onResume opens a connection through the NetClient singleton unless
 * kind is 0, and onPause closes it and stops any pending reconnect. When the user confirms a
 * change, a background thread resends the settings packet until receiveListener sees a matching
 * reply, stops the thread and, for one reply type, returns the edited record with RESULT_OK.
 * Result code -77, or any child result at or below it, makes this screen finish and hand that code
 * to its caller.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;

public class ActivityUserSmartplugTemperconfig extends Activity {

    /**
     * False until the first onResume; onActivityResult clears it for ordinary child results, so a
     * later resume reconnects instead of finishing with -77.
     */
    private boolean resumed;
    /**
     * Last orientation reported to onConfigurationChanged, -1 before any change; nothing else
     * reads it.
     */
    private int orientation = -1;

    /**
     * Session from the "NODE" extra, replaced by onConnectComplete; its timestamp is used to match
     * connect failures and replies with subtype byte 126.
     */
    GuardedConnection.SessionData node;
    /**
     * Connection kind from the "KIND" extra; 0 means no connection is opened, and replies or
     * failures reported for another kind are ignored.
     */
    private int kind;
    /**
     * Working record edited from the UI and serialized by the poll thread.
     */
    private DeviceRecord deviceData;
    /**
     * Snapshot taken once in onCreate; onBackPressed and the setup handler compare the working
     * record against it to decide whether to ask before leaving.
     */
    private DeviceRecord originalData;

    private ToggleButton enableToggle;
    private ToggleButton overheatToggle;
    private ImageView unitImage;
    private EditText temperEdit;

    /**
     * Value in the current display unit, so it holds Fahrenheit when showFahrenheit is set.
     */
    private float targetTemper;

    private Thread pollThread;
    /**
     * Volatile because the UI and network callbacks set it while the poll thread reads it on every
     * loop pass.
     */
    private volatile boolean pollStopped = false;
    /**
     * Counts 500 ms ticks from 0 to 5; the settings packet goes out only when it is 0.
     */
    private int pollCount = 0;

    //公共组件
    private DialogManager dialogHelper;
    /**
     * Registered in onResume and unregistered in onPause, so it is active only while the screen is
     * in front.
     */
    private Receive_Foreground foregroundReceiver;
    /**
     * Non-null while a reconnect waiter is pending; onConnectFail uses this to turn a second
     * failure into an alert instead of another retry.
     */
    private ConnectWaiter reconnectTask;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_smartplug_temperconfig);

        dialogHelper = new DialogManager(this);
        dialogHelper.setNegativeListener(exitListener);
        foregroundReceiver = new Receive_Foreground(this);

        Intent intent = getIntent();
        node = (GuardedConnection.SessionData) intent.getSerializableExtra("NODE");
        kind = intent.getIntExtra("KIND", 0);
        pollThread = null;
        pollStopped = false;
        pollCount = 0;

        targetTemper = 0;

        deviceData = (DeviceRecord) intent.getSerializableExtra("DATA");
        // copy() is called without a null check, so the "DATA" extra must be present.
        originalData = deviceData.copy();

        resumed = false;

        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_smartplug_temperconfig);
        ImageView homeButton = (ImageView) findViewById(R.id.imgHome_user_smartplug_temperconfig);
        ImageView setupButton = (ImageView) findViewById(R.id.imgSetup_user_smartplug_temperconfig);
        enableToggle = (ToggleButton) findViewById(R.id.togglebtnEnable_user_smartplug_temperconfig);
        overheatToggle = (ToggleButton) findViewById(R.id.togglebtnOverheat_user_smartplug_temperconfig);
        unitImage = (ImageView) findViewById(R.id.imgUnit_user_smartplug_temperconfig);
        temperEdit = (EditText) findViewById(R.id.editTemper_user_smartplug_temperconfig);

        // An invisible view receives no clicks, so edits are in practice committed through
        // onBackPressed.
        setupButton.setVisibility(View.INVISIBLE);

        // Fills the controls from the record before any listener can read them.
        refreshView();

        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);
        homeButton.setClickable(true);
        homeButton.setOnClickListener(clickListener);
        setupButton.setClickable(true);
        setupButton.setOnClickListener(clickListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume so a poll thread started after this point sends its first packet
        // at once.
        pollStopped = false;
        pollCount = 0;

        if (resumed) {
            setResult(-77);
            finish();
        }
        else {
            resumed = true;

            // Registered only on the first resume; the other branch finishes the screen instead.
            foregroundReceiver.register();

            if (kind != 0) {
                // The record's macAddress is the only extra passed with the connection. Kind 0 opens
                // no connection.
                long[] extras = new long[1];
                extras[0] = deviceData.macAddress;
                NetClient.getInstance().connect(getApplicationContext(), node, kind, extras, receiveListener, connectListener);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Set before interrupting so that the loop exits even if the interrupt is absorbed during
        // its sleep.
        pollStopped = true;
        if (pollThread != null && pollThread.isAlive()) {
            pollThread.interrupt();
        }
        dialogHelper.dismissProgress();

        if (kind != 0) {
            // Only kinds other than 0 opened a connection in onResume.
            NetClient.getInstance().disconnect();
        }

        foregroundReceiver.unregister();
        // Stopped so that no retry reconnects after the screen has left the foreground.
        if (reconnectTask != null) {
            reconnectTask.stop();
            reconnectTask = null;
        }

        dialogHelper.dismissAlert();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes at or below -77 pass straight up; for example a child returning -78 closes this
        // screen with -78, while RESULT_OK only clears resumed.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            resumed = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }


    //------------------------------------------------------------------------------------------------------------------


    private void refreshView() {
        // Any positive flag counts as on.
        enableToggle.setChecked(deviceData.extras.temperatureControlOn > 0);
        overheatToggle.setChecked(deviceData.extras.overheatProtectionOn > 0);
        // showFahrenheit selects Fahrenheit for display, while targetTemperature itself stays in Celsius, so
        // 25 shows as 77.0.
        if (deviceData.extras.showFahrenheit) {
            targetTemper = toFahrenheit(deviceData.extras.targetTemperature);
            temperEdit.setText(Float.toString(targetTemper));
            unitImage.setImageResource(R.drawable.img_temper_f);
        }
        else {
            // The stored Celsius value is shown unconverted, e.g. 25 shows as 25.0.
            targetTemper = deviceData.extras.targetTemperature;
            temperEdit.setText(Float.toString(deviceData.extras.targetTemperature));
            unitImage.setImageResource(R.drawable.img_temper_c);
        }
    }

    /**
     * Builds a request with flags2 122 and subtype 8 carrying the node timestamp, and sends it
     * over the given node with channel 2 and the node's mode; a null node sends nothing.
     */
    private void sendNodeRequest(GuardedConnection.SessionData node) {
        if (node == null)
            return;
        NetMessage packet = new NetMessage();
        packet.flags2 = 122;
        packet.subtype = 8;
        long timeStamp = node.timestamp;
        // timestamp written little-endian into the packet's own buffer
        byte[] ts = packet.buffer;
        // For example timestamp 0x0102 gives ts[0] = 0x02, ts[1] = 0x01 and zeros in ts[2] to
        // ts[7].
        ts[0] = (byte)(timeStamp & 0xff);
        ts[1] = (byte)((timeStamp >> 8) & 0xff);
        ts[2] = (byte)((timeStamp >> 16) & 0xff);
        ts[3] = (byte)((timeStamp >> 24) & 0xff);
        ts[4] = (byte)((timeStamp >> 32) & 0xff);
        ts[5] = (byte)((timeStamp >> 40) & 0xff);
        ts[6] = (byte)((timeStamp >> 48) & 0xff);
        ts[7] = (byte)((timeStamp >> 56) & 0xff);
        NetClient.getInstance().sendData(packet.toBytes(), node, 2, node.mode);
    }


    float toFahrenheit(float c) {
        // 25 °C gives 25 × 1.8 + 32 = 77.0.
        return c * 1.8f + 32.0f;
    }

    float toCelsius(float f) {
        // 80 °F gives (80 − 32) × 5 / 9 ≈ 26.67.
        return (f - 32.0f) * 5.0f / 9.0f;
    }


    //------------------------------------------------------------------------------------------------------------------


    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String command, int status, byte[] buffer) {

        }

        @Override
        public void onRecv(byte[] bytes, GuardedConnection.SessionData node, int kind, int mode) {
            // Replies for another connection kind are dropped, and kinds 1 and 3 also need a node
            // to be accepted.
            if (kind != ActivityUserSmartplugTemperconfig.this.kind)
                return;
            if (kind == 1 && node == null)
                return;
            if (kind == 3 && node == null)
                return;
            // Byte 1 must be 0; any other value drops the reply silently. Byte 2 then selects
            // which reply this is.
            int err = bytes[1];
            if (err == 0) {
                if ((byte)bytes[2] == 89) {
                    // The record is returned with RESULT_OK only while a poll is running;
                    // otherwise this reply only hides the progress dialog.
                    if (pollThread != null && pollThread.isAlive()) {
                        pollThread.interrupt();
                        pollStopped = true;

                        Intent intent = new Intent();
                        intent.putExtra("DEVICE", deviceData);
                        ActivityUserSmartplugTemperconfig.this.setResult(RESULT_OK, intent);
                        finish();
                    }

                    dialogHelper.dismissProgress();
                    return;
                }
                else if ((byte)bytes[2] == 126) {
                    // Accepted only on kind 2, for a record whose minor is 1 and whose id equals
                    // the session timestamp.
                    if (kind != 2)
                        return;
                    else {
                        NetMessage response = new NetMessage(bytes);
                        NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                        record.fromBytes(response.buffer);
                        if (record.minor != 1)
                            return;
                        if (record.id != ActivityUserSmartplugTemperconfig.this.node.timestamp)
                            return;

                        dialogHelper.dismissProgress();

                        pollStopped = true;
                        if (pollThread != null && pollThread.isAlive()) {
                            pollThread.interrupt();
                        }
                    }
                }
                else if ((byte)bytes[2] == 118) {
                    NetMessage response = new NetMessage(bytes);
                    NetMessage.FlagBlock block = new NetMessage.FlagBlock();
                    block.fromBytes(response.buffer);
                    // A nonzero flag drops the reply before any sequence check.
                    if (block.flag != 0)
                        return;
                    // Only a reply for this record's sequence and macAddress stops the poll.
                    if (deviceData.sequence != block.header.sessionId || deviceData.macAddress != block.header.timestamp)
                        return;

                    dialogHelper.dismissProgress();

                    pollStopped = true;
                    if (pollThread != null && pollThread.isAlive()) {
                        pollThread.interrupt();
                    }
                }
                else
                    return;

                // Reached only after a 126 or 118 reply matched and stopped the poll; the alert's
                // negative button exits with -77.
                dialogHelper.setNegativeListener(exitListener);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
            }
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onLargeDataFail(String command, int reason) {

        }

        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            // Callbacks without a node are ignored and leave any waiter in place.
            if (node == null)
                return;

            // Cleared so a later failure is treated as a first failure again and schedules a retry
            // rather than an alert.
            reconnectTask = null;

            dialogHelper.dismissProgress();

            ActivityUserSmartplugTemperconfig.this.node = node;
            ActivityUserSmartplugTemperconfig.this.kind = kind;

            NetClient netClient = NetClient.getInstance();
            int serviceState = netClient.getServiceState();
            // Only service states 2 and 3 continue; any other state stops the poll and shows the
            // error-mode alert.
            if (serviceState == 2 || serviceState == 3) {
                if (ActivityUserSmartplugTemperconfig.this.kind == 2) {
                    // On kind 2, sendNodeRequest is sent only when the node is not marked dirty.
                    if (!node.dirty) {
                        sendNodeRequest(ActivityUserSmartplugTemperconfig.this.node);
                    }
                }

                // A send stopped by a failure starts again once the connection is back.
                if (pollThread != null && !pollThread.isAlive()) {
                    pollStopped = false;
                    pollThread = new Thread(pollRunnable);
                    pollThread.start();
                    dialogHelper.showMessage("");
                }
            }
            else {
                pollStopped = true;
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                }

                dialogHelper.dismissProgress();

                dialogHelper.setNegativeListener(exitListener);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            }
        }

        @Override
        public void onConnectFail(int status, GuardedConnection.SessionData node, int kind) {
            if (node == null)
                return;
            // Failures for another session or kind are ignored, so they cannot stop this screen's
            // poll.
            if (node.timestamp != ActivityUserSmartplugTemperconfig.this.node.timestamp)
                return;
            if (ActivityUserSmartplugTemperconfig.this.kind != kind)
                return;

            pollStopped = true;
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
            }

            // Adds 10000 when a retry is already pending. Status 3 with no waiter stays 3 and
            // schedules a retry, while status 3 with a waiter becomes 10003 and shows the text for
            // 3.
            int adjusted = status;
            if (reconnectTask != null)
                adjusted += 10000;

            if (adjusted >= 10000) {
                dialogHelper.dismissProgress();

                dialogHelper.setNegativeListener(exitListener);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), adjusted - 10000));
            }
            else {
                // A running waiter already covers this failure, so no second one is started.
                if (reconnectTask != null && reconnectTask.isRunning())
                    return;

                if (!dialogHelper.isProgressShowing())
                    dialogHelper.showSpinner();

                // Same extras as the first connect in onResume, so the retry reconnects to the
                // same device.
                long[] extras = new long[1];
                extras[0] = deviceData.macAddress;
                reconnectTask = new ConnectWaiter(ActivityUserSmartplugTemperconfig.this,
                        adjusted,
                        ActivityUserSmartplugTemperconfig.this.node,
                        ActivityUserSmartplugTemperconfig.this.kind,
                        extras,
                        receiveListener,
                        connectListener);
                reconnectTask.start();
            }
        }
    };


    //------------------------------------------------------------------------------------------------------------------


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            // Back goes through the same change check as the system back key; Home exits with -77
            // so callers close too.
            if (id == R.id.imgBack_user_smartplug_temperconfig)
                onBackPressed();
            else if (id == R.id.imgHome_user_smartplug_temperconfig) {
                setResult(-77);
                finish();
            }
            else if (id == R.id.imgSetup_user_smartplug_temperconfig) {
                if (deviceData == null)
                    return;

                if (enableToggle.isChecked())
                    deviceData.extras.temperatureControlOn = 1;
                else
                    deviceData.extras.temperatureControlOn = 0;
                if (overheatToggle.isChecked())
                    deviceData.extras.overheatProtectionOn = 1;
                else
                    deviceData.extras.overheatProtectionOn = 0;
                targetTemper = Float.parseFloat(temperEdit.getText().toString());
                // The cast truncates. With Fahrenheit shown, 80 gives 26.67 and stores 26; with
                // Celsius shown, 25.9 stores 25.
                deviceData.extras.targetTemperature = (short) (deviceData.extras.showFahrenheit ? toCelsius(targetTemper) : targetTemper);

                boolean changed = false;
                changed |= (deviceData.extras.temperatureControlOn != originalData.extras.temperatureControlOn);
                changed |= (deviceData.extras.overheatProtectionOn != originalData.extras.overheatProtectionOn);
                // Only these three fields count as a change; the unit flag is never edited here.
                changed |= (deviceData.extras.targetTemperature != originalData.extras.targetTemperature);

                if (changed) {
                    // In the confirmation, the negative button starts sending the settings and the
                    // positive button closes without sending.
                    dialogHelper.setNegativeListener(restartPollListener);
                    dialogHelper.setPositiveListener(finishListener);
                    dialogHelper.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
                }
                else
                    onBackPressed();
            }
        }
    };

    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            ActivityUserSmartplugTemperconfig.this.setResult(-77);
            finish();
        }
    };

    DialogInterface.OnClickListener restartPollListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Waits for any running poll thread to end before starting another, so at most one
            // thread sends at a time.
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
                pollStopped = true;
                while (pollThread.isAlive());
            }
            pollThread = null;
            // Cleared before start, since the old thread or onPause may have left it true.
            pollStopped = false;
            pollThread = new Thread(pollRunnable);
            pollThread.start();

            dialogHelper.showMessage("");
        }
    };

    /**
     * Finishes without setting a result, so the caller gets any result set earlier, or
     * RESULT_CANCELED by default.
     */
    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            finish();
        }
    };

    /**
     * Does nothing, so the user stays on the screen to correct the value.
     */
    DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    @Override
    public void onBackPressed() {
        // With no record, back behaves as the default and closes the screen.
        if (deviceData != null) {
            try {
                targetTemper = Float.parseFloat(temperEdit.getText().toString());
                // Here the converted value is rounded before the cast, so 80 °F gives 26.67 and
                // stores 27.
                deviceData.extras.targetTemperature = (short) (deviceData.extras.showFahrenheit ? Math.round(toCelsius(targetTemper)) : targetTemper);
            } catch (NumberFormatException e) {
                // Unparseable text such as an empty field shows the invalid-value alert and leaves
                // the record's toggles untouched.
                e.printStackTrace();

                dialogHelper.setNegativeListener(noOpListener);
                dialogHelper.setPositiveListener(finishListener);
                dialogHelper.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_invalid_value));
                return;
            }

            if (enableToggle.isChecked())
                deviceData.extras.temperatureControlOn = 1;
            else
                deviceData.extras.temperatureControlOn = 0;
            if (overheatToggle.isChecked())
                deviceData.extras.overheatProtectionOn = 1;
            else
                deviceData.extras.overheatProtectionOn = 0;

            boolean changed = false;
            changed |= (deviceData.extras.temperatureControlOn != originalData.extras.temperatureControlOn);
            changed |= (deviceData.extras.overheatProtectionOn != originalData.extras.overheatProtectionOn);
            changed |= (deviceData.extras.targetTemperature != originalData.extras.targetTemperature);

            // Unchanged settings fall through to the default back, which finishes without setting
            // a result.
            if (changed) {
                dialogHelper.setNegativeListener(restartPollListener);
                dialogHelper.setPositiveListener(finishListener);
                dialogHelper.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
                return;
            }
        }

        super.onBackPressed();
    }


    //------------------------------------------------------------------------------------------------------------------


    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs until pollStopped is set or the thread is interrupted outside the sleep.
            while (!Thread.interrupted() && !pollStopped) {
                // One send every six ticks, i.e. roughly every 3 seconds, until a matching reply
                // arrives.
                if (pollCount == 0) {
                    NetMessage request = new NetMessage();
                    request.flags2 = 88;
                    NetMessage.SettingsBlock block = new NetMessage.SettingsBlock();
                    // Serializes the working record, so values edited before confirmation are what
                    // goes out.
                    deviceData.fillPacket(block, 2);
                    request.buffer = block.toBytes();
                    request.subtype = -5;
                    NetClient.getInstance().sendData(request.toBytes());
                }

                // An interrupt during the sleep is caught here, which clears the interrupt status;
                // pollStopped is then what ends the loop.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                pollCount++;
                // Wraps after six ticks (0 to 5) so the next pass sends again.
                if (pollCount >= 6)
                    pollCount = 0;
            }
        }
    };
}
