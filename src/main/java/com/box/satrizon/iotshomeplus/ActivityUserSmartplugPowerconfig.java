/*
 * Edits a smart plug's over-power settings (an enable flag, a short value in the text field and a
 * warning flag) and compares them on back press with a snapshot taken at entry; if they differ,
 * the user can choose to send them. onResume connects through NetClient with recvListener and
 * connectListener. Once the user chooses to send, pollTask resends a settings packet built from
 * data until recvListener sees an acknowledgement, which returns the record as the result, or a
 * failure packet, which stops sending and shows an alert. connectListener restarts a stopped
 * poller after a reconnect, and ConnectWaiter retries failed connections. stopped and tick are
 * shared with the worker thread, so they are volatile.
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
import app.util.AppLogger;

// Over-power settings screen of the smart plug. Edits the settings locally and, when they
// changed, sends them to the device by a background polling thread until it acknowledges.
public class ActivityUserSmartplugPowerconfig extends Activity {
    /**
     * Bound to extras.seasonByte: checked when it is above zero, and written back as 1 or 0 on
     * back press.
     */
    ToggleButton toggleOverpowEnable;
    /**
     * Bound to extras.tileByte: checked when it is non-zero, and written back as 100 or 0 on back
     * press.
     */
    ToggleButton toggleOverpowWarning;
    /**
     * Shows extras.widthShort as decimal text, which is parsed back as a short on back press.
     */
    EditText editTemperature;
    // Connected node, taken from the intent and replaced when a connection completes.
    GuardedConnection.SessionData node;
    // Connection kind currently in use.
    private int kind;
    // Edited device record; [editTemperature] and the toggles are bound to its extras.
    DeviceRecord data;
    // Copy taken at screen entry; compared on back press to detect changes.
    DeviceRecord dataSnapshot;
    /**
     * Last orientation seen in onConfigurationChanged, -1 until the first change; it is only
     * recorded.
     */
    private int orientation = -1;
    /**
     * Thread running pollTask. It stays null until the user chooses to send, and onConnectComplete
     * starts no poller while it is null.
     */
    private Thread worker;
    /**
     * Ends pollTask's loop. Every place that interrupts the worker also sets this flag.
     */
    private volatile boolean stopped;
    /**
     * Counts 65 ms poll steps; 0 means send on the next step. It is reset to 0 before each start,
     * so the first pass sends at once.
     */
    private volatile int tick;
    /**
     * True after the first onResume; a later onResume while it is still true closes the screen
     * with -77. onActivityResult clears it for any other result.
     */
    private boolean resumed;
    /**
     * Shared alert and progress dialog; its button listeners are set again before each alert.
     */
    private DialogManager dialog;
    private Receive_Foreground foregroundReceiver;
    /**
     * Non-null while a ConnectWaiter retry runs; onConnectFail then treats any further failure as
     * final.
     */
    private ConnectWaiter connector;
    /**
     * Filters packets by connection kind, sender node and a zero byte at index 1, then dispatches
     * on the byte at index 2.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] packetBytes, GuardedConnection.SessionData fromNode, int kind, int status) {
            // Only handle packets of the current connection kind.
            if (kind != ActivityUserSmartplugPowerconfig.this.kind) return;
            // Kinds 1 and 3 need a sender node; other kinds accept a null one.
            if (kind == 1 && fromNode == null) return;
            if (kind == 3 && fromNode == null) return;
            if (packetBytes[1] != 0x00) return;

            if (packetBytes[2] == 0x59) {
                // 0x59: the device acknowledged the settings
                if (worker != null && worker.isAlive()) {
                    // Interrupting wakes the worker from its sleep, and stopped then ends its
                    // loop.
                    worker.interrupt();
                    stopped = true;
                    // The edited record goes back as the DATA extra with RESULT_OK.
                    Intent intent = new Intent();
                    intent.putExtra("DATA", ActivityUserSmartplugPowerconfig.this.data);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                // Runs even when no worker is sending, so an acknowledgement with nothing in
                // flight only clears the spinner.
                dialog.dismissProgress();
            }
            else if (packetBytes[2] == 0x1C || packetBytes[2] == 0x42) {
                // Status report of the device: keep the snapshot up to date
                NetMessage message = new NetMessage(packetBytes);
                NetMessage.ExtendedStatus packet = new NetMessage.ExtendedStatus();
                packet.fromBytes(message.buffer);
                NetMessage.Header header = packet.header;
                // Drops reports of other devices: the header must match the snapshot's sequence,
                // macAddress and kind.
                boolean ok = (   header.sessionId == dataSnapshot.sequence
                              && header.timestamp == dataSnapshot.macAddress
                              && header.flags     == dataSnapshot.kind);
                if (!ok) return;

                // Only these ports carry the settings
                short port = packet.header.port;
                boolean detect = (port == 5 ||
                                  port == 9 ||
                                  port == 304);
                if (!detect) return;

                // Update the snapshot unless the reported settings are unchanged
                DeviceRecord packetData =
                    new DeviceRecord((short) 0);
                // Fills a blank record from the report so it can be compared field by field with
                // the snapshot.
                packetData.loadFromExtendedStatus(packet);
                // The snapshot is reloaded when matches reports a difference or any of the four
                // listed extras differs. The reloaded snapshot becomes the baseline that
                // onBackPressed compares the edits against.
                if (   !packetData.matches(dataSnapshot)
                    ||  (   dataSnapshot.extras.seasonByte  != packetData.extras.seasonByte
                         || dataSnapshot.extras.widthShort != packetData.extras.widthShort
                         || dataSnapshot.extras.tileByte  != packetData.extras.tileByte
                         || dataSnapshot.extras.accountingDay  != packetData.extras.accountingDay
                 )   ) {
                    dataSnapshot.loadFromExtendedStatus(packet);
                }
            }
            else if (packetBytes[2] == 0x7E) {
                // Only handled on connection kind 2
                if (ActivityUserSmartplugPowerconfig.this.kind != 2) return;
                // A reply for another node is ignored
                NetMessage message = new NetMessage(packetBytes);
                NetMessage.LargeRecord packet = new NetMessage.LargeRecord();
                packet.fromBytes(message.buffer);
                if (packet.minor != 0x01) return;
                if (packet.id != node.timestamp) return;

                // Show error
                dialog.dismissProgress();
                // Sending stops before the alert, so the poller does not keep resending after the
                // failure.
                stopped = true;
                // Stop the polling thread
                if (worker != null && worker.isAlive())
                    worker.interrupt();

                // OK on the alert closes this screen with -77; there is no positive button.
                dialog.setNegativeListener(okListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(
                    true,
                    getString(R.string.dialog_title_message),
                    ConnectFailText.getConnectFailText(
                        getApplicationContext(),
                        4
                    )
                );
            }
            else if (packetBytes[2] == 0x76) {
                NetMessage message = new NetMessage(packetBytes);
                NetMessage.FlagBlock packet = new NetMessage.FlagBlock();
                packet.fromBytes(message.buffer);
                // Only flag 0 for the edited device (matching sequence and macAddress) ends sending
                // with failure text 4.
                if (packet.flag != 0) return;
                // Target node verification
                if (   data.sequence != packet.header.sessionId
                       || data.macAddress  != packet.header.timestamp)
                    return;

                // Same stop-and-alert sequence as the 0x7E case, but checked against the edited
                // record rather than the cached node.
                dialog.dismissProgress();
                stopped = true;
                // Stop the polling thread
                if (worker != null && worker.isAlive())
                    worker.interrupt();

                dialog.setNegativeListener(okListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(
                    true,
                    getString(R.string.dialog_title_message),
                    ConnectFailText
                        .getConnectFailText(
                            getApplicationContext(),
                            4
                    )
                );
            }
        }

        @Override
        public void onLargeDataRecv(String name, int kind, byte[] data) {
            // Ignore
        }
    };
    /**
     * Receives the outcome of a connection attempt, whether it was started by onResume or by
     * ConnectWaiter.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            // A completion without a node is ignored and leaves connector and the spinner as they
            // were.
            if (node == null) return;

            // Clearing connector ends the retry phase, so the next failure is retried again
            // instead of being final.
            connector = null;
            dialog.dismissProgress();

            // Cache this connection node target
            ActivityUserSmartplugPowerconfig.this.node = node;
            ActivityUserSmartplugPowerconfig.this.kind = kind;

            // Current service state
            int serviceState =
                NetClient.getInstance().getServiceState();
            // Only service states 2 and 3 let sending go on; any other state ends in an alert that
            // closes the screen.
            if (  (   serviceState != 2
                   && serviceState != 3
                  )
                ) {
                stopped = true;
                // Stop the polling thread
                if (worker != null && worker.isAlive())
                    worker.interrupt();

                dialog.dismissProgress();
                dialog.setNegativeListener(okListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(
                    true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_errormode)
                );
                return;
            }

            // On kind 2 the node id is sent to the new node unless its dirty flag is set.
            if (ActivityUserSmartplugPowerconfig.this.kind == 2) {
                GuardedConnection.SessionData nodex = ActivityUserSmartplugPowerconfig.this.node;
                if (!nodex.dirty) sendNodeCommand(nodex);
            }

            // A send stopped by a failure starts again once the connection is back.
            if (worker != null && !worker.isAlive()) {
                // Both flags are reset before the start, so the new poller sends at once and does
                // not exit on the old stop flag.
                stopped = false;
                tick = 0;
                worker = new Thread(pollTask);
                worker.start();
                dialog.showMessage("");
            }
        }

        @Override
        public void onLargeDataFail(String name, int kind) {
            // Ignore
        }

        // Handles connection failures reported for a node and connection kind.
        @Override
        public void onConnectFail(int reason, GuardedConnection.SessionData node, int kind) {
            // Only handle failures of the current node and connection kind.
            if (node == null || node.timestamp != ActivityUserSmartplugPowerconfig.this.node.timestamp
                             || ActivityUserSmartplugPowerconfig.this.kind != kind)
                return;
            // Sending stops on every failure of this node and kind, including those that lead to a
            // reattempt below; onConnectComplete starts it again after a reattempt.
            stopped = true;
            // Stop the polling thread
            if (worker != null && worker.isAlive())
                worker.interrupt();

            // A failure while a connection wait is in progress is final: offset by 10000.
            if (connector != null)
                reason += 10000;

            // Example: reason 3 while a waiter exists becomes 10003, which shows failure text 3
            // and stops; reason 3 with no waiter starts a retry. A reason that is already 10000 or
            // more is final as well.
            if (reason >= 10000) {
                dialog.dismissProgress();
                dialog.setNegativeListener(okListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(
                    true,
                    getString(R.string.dialog_title_message),
                    ConnectFailText
                        .getConnectFailText(
                            getApplicationContext(),
                            reason - 10000 // Restore original error number
                    )
                );
            }
            else {
                // Avoid stacking multiple reattempts
                if (connector != null
                    && connector.isRunning()) return;

                // Show progress
                if (!dialog.isProgressShowing())
                    dialog.showSpinner();

                // Same sequence list as in onResume: only the edited device's macAddress.
                long sequences[] = new long[1];
                sequences[0] = data.macAddress;
                // Both listeners go to the waiter, so its attempts report through this screen's
                // handlers.
                connector = new ConnectWaiter(
                                    ActivityUserSmartplugPowerconfig.this,
                                    reason,
                                    ActivityUserSmartplugPowerconfig.this.node,
                                    ActivityUserSmartplugPowerconfig.this.kind,
                                    sequences,
                                    recvListener,
                                    connectListener
                                );
                connector.start();
            }
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.imgBack_user_smartplug_powerconfig) {
                onBackPressed();
            }
            else if (id == R.id.imgHome_user_smartplug_powerconfig) {
                // -77 is the same result code that onActivityResult and onResume use to close this
                // screen.
                setResult(-77);
                finish();
            }
        }
    };
    /**
     * Handler for the error alerts: it closes the screen with -77 whichever button index is
     * pressed.
     */
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
    /**
     * Answer to the settings-changed alert: it starts a new poller that sends data until the
     * device acknowledges or sending is stopped.
     */
    DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Stop the polling thread
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
                stopped = true;
                // Waits until the old poller has exited, so that two pollers never send at the
                // same time.
                while (worker.isAlive()) {}
            }
            worker = null;
            // Restart sending
            stopped = false;
            tick = 0;
            worker = new Thread(pollTask);
            worker.start();

            // Show progress
            dialog.showMessage("");
        }
    };
    /**
     * Leaves without sending and without setting a result, so the edits are dropped.
     */
    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };
    DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Ignore (only for dismissing)
        }
    };
    /**
     * Send schedule: tick 0 sends and moves to 1, ticks 1 to 60 count up, and tick 61 resets to 0.
     * A packet therefore goes out every 62 steps, about 62 × 65 ms ≈ 4 s.
     */
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            while (!Thread.interrupted() && !stopped) {
                // Send the command, then repeat it after 60 ticks
                if (tick == 0) {
                    NetMessage message = new NetMessage();
                    message.flags2 = 0x58;
                    NetMessage.SettingsBlock command =
                        new NetMessage.SettingsBlock();
                    // data is read again on every send, so the values written on back press are
                    // what goes out.
                    data.fillPacket(command, 1);
                    message.buffer = command.toBytes();
                    message.subtype = -5;
                    NetClient.getInstance().sendData(message.toBytes());
                    ++tick;
                }
                else if (tick > 60) {
                    tick = 0;
                }
                else {
                    ++tick;
                }

                try {
                    // InterruptedException clears the interrupt status, so the loop ends through
                    // stopped, which is set together with every interrupt.
                    Thread.sleep(65);
                } catch (InterruptedException e) {
                    // Ignored
                }
            }
        }
    };

    /**
     * Copies data's extras into the controls. It is called only from onCreate, so later snapshot
     * updates do not refresh the screen.
     */
    private void bindSettings() {
        boolean checked = (data.extras.seasonByte > 0);
        toggleOverpowEnable.setChecked(checked);
        // Example: a widthShort of 45 shows as "45".
        editTemperature.setText(Short.toString(data.extras.widthShort));

        if (data.extras.tileByte == 0) {
            toggleOverpowWarning.setChecked(false);
        }
        else {
            toggleOverpowWarning.setChecked(true);
        }
    }

    /**
     * Packs the node's timestamp into the first eight buffer bytes, lowest byte first, and sends
     * it to that node on kind 2 with the node's mode. Example: timestamp 0x0102 gives 02 01 00 00
     * 00 00 00 00.
     */
    private void sendNodeCommand(GuardedConnection.SessionData newNode) {
        if (newNode == null)
            return;

        NetMessage message = new NetMessage();
        message.flags2 = 0x7A;
        message.subtype = 8;
        // Node id, little endian
        long newNodeId = newNode.timestamp;
        message.buffer[0] = (byte)((newNodeId      ) & 0xFF);
        message.buffer[1] = (byte)((newNodeId >>  8) & 0xFF);
        message.buffer[2] = (byte)((newNodeId >> 16) & 0xFF);
        message.buffer[3] = (byte)((newNodeId >> 24) & 0xFF);
        message.buffer[4] = (byte)((newNodeId >> 32) & 0xFF);
        message.buffer[5] = (byte)((newNodeId >> 40) & 0xFF);
        message.buffer[6] = (byte)((newNodeId >> 48) & 0xFF);
        message.buffer[7] = (byte)((newNodeId >> 56) & 0xFF);
        NetClient.getInstance().sendData(
            message.toBytes(),
            newNode,
            2,
            newNode.mode
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -77 from a child screen is passed up; any other result clears resumed, so the next
        // onResume does not close this screen.
        if (resultCode == -77) {
            setResult(-77);
            finish();
        }
        else  {
            resumed = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Take over the edited settings before leaving
        if (   data          != null
            && dataSnapshot != null) {
            Short parsed = 0x0000;
            try {
                // Empty or non-numeric text jumps to the alert before any field is written.
                // Numbers outside the short range also jump to the alert.
                parsed = Short.parseShort(editTemperature.getText().toString());
                // Example: "70" stores 70, and "-5" is stored as -5, since only the short range
                // limits the value.
                data.extras.widthShort = parsed;
            } catch (NumberFormatException e) {
                e.printStackTrace();

                // On the invalid-value alert the negative button only closes the alert so the text
                // can be corrected; the positive button leaves without sending.
                dialog.setNegativeListener(noOpListener);
                dialog.setPositiveListener(finishListener);
                dialog.showAlert(
                    false,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_invalid_value)
                );
                return;
            }

            if (toggleOverpowEnable.isChecked())
                data.extras.seasonByte = 0x01;
            else
                data.extras.seasonByte = 0x00;

            if (toggleOverpowWarning.isChecked())
                data.extras.tileByte = 100;
            else
                data.extras.tileByte = 0;

            // Compares against the snapshot, which status reports may have refreshed, using the
            // snapshot's device type code. If nothing differs, the default back behaviour runs.
            if (!data.matchesByCode(dataSnapshot, dataSnapshot.deviceTypeCode)) {
                // Settings changed: offer to send them to the device
                dialog.setNegativeListener(resetListener);
                dialog.setPositiveListener(finishListener);
                dialog.showAlert(
                    false,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_changeDevice)
                );
                return;
            }
        }

        // Reached when nothing changed or when either record is null.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_smartplug_powerconfig);
        AppLogger.logInfo(
            "ActivityUserSmartplugPowerconfig",
            "onCreate"
        );

        dialog = new DialogManager(this);
        // Alerts use okListener until a flow sets another listener.
        dialog.setNegativeListener(okListener);
        foregroundReceiver = new Receive_Foreground(this);
        worker = null;
        stopped = false;
        Intent intent = getIntent();
        // NODE, KIND and DATA come from the starting intent. DATA must be present, because copy()
        // is called on it at once.
        node = (GuardedConnection.SessionData) intent.getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        data = (DeviceRecord) intent.getSerializableExtra("DATA");
        // The snapshot is a separate copy, so later edits to data show up as differences.
        dataSnapshot = data.copy();
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_smartplug_powerconfig);
        ImageView imgHome = (ImageView) findViewById(R.id.imgHome_user_smartplug_powerconfig);
        ImageView imgSetup = (ImageView) findViewById(R.id.imgSetup_user_smartplug_powerconfig);
        toggleOverpowEnable = (ToggleButton) findViewById(R.id.togglebtnOverpowEnable_user_smartplug_powerconfig);
        toggleOverpowWarning = (ToggleButton) findViewById(R.id.togglebtnOverpowWarning_user_smartplug_powerconfig);
        editTemperature = (EditText) findViewById(R.id.editTemper_user_smartplug_powerconfig);

        imgSetup.setVisibility(View.INVISIBLE);
        bindSettings();

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgHome.setClickable(true);
        imgHome.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop background thread
        stopped = true;
        if (worker != null && worker.isAlive())
            worker.interrupt();
        dialog.dismissProgress();

        // Kind 0 means onResume opened no connection, so there is nothing to disconnect.
        if (kind != 0)
            NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        // Cancel the connection waiter
        if (connector != null) {
            // Stopping the waiter keeps it from reconnecting while the screen is paused.
            connector.stop();
            connector = null;
        }

        dialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset before the resumed check; a poller starts only later, from resetListener or
        // onConnectComplete.
        stopped = false;
        tick = 0;
        // A second resume without an onActivityResult in between closes the screen with -77.
        if (resumed) {
            // Exit
            setResult(-77);
            finish();
            return;
        }
        resumed = true;

        foregroundReceiver.register();

        // Connects only on the first resume, with the edited device's macAddress as the only
        // sequence.
        if (kind != 0) {
            long sequences[] = new long[1];
            sequences[0] = data.macAddress;
            // Results arrive in recvListener and connectListener; onPause disconnects again.
            NetClient.getInstance().connect(
                getApplicationContext(),
                node,
                kind,
                sequences,
                recvListener,
                connectListener
            );
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
