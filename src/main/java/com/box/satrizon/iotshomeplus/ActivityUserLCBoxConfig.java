/*
 * Runs a screen that shows one relay controller device, with its name, five relay switches with
 * schedule icons and three sensor lamps, and lets the user switch relays over the NetClient
 * connection. Intent extras supply the device record, session node and connection kind. onResume
 * connects with dataListener and connectListener, and onPause disconnects. Once connected, status
 * requests go out, and dataListener decodes replies by their third byte, updating device and its
 * copy savedDevice before redrawing. A relay click changes device locally, sends a command and
 * shows a six-second spinner. Child screens return an edited device through onActivityResult, and
 * a result of -77 or lower closes this screen as well.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import app.device.SettingsStore;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Expects the extras DEVICE, NODE, KIND and optionally FORCEMODE. With KIND 0, which is the
 * default, no connection is opened and the network steps below return early.
 */
public class ActivityUserLCBoxConfig extends Activity {
    /**
     * Read from FORCEMODE. The value 2 makes onResume call the connect overload with a trailing
     * argument of 1, and the value is passed on to the combo screen.
     */
    private int forceMode;
    /**
     * Session the connection uses. It is replaced by the session handed to onConnectComplete, and
     * its timestamp is the id that outgoing headers and several reply checks use.
     */
    private GuardedConnection.SessionData node;
    /**
     * Connection type from KIND. Incoming data and failures of any other type are ignored.
     */
    private int kind;
    /**
     * Built in onCreate from the local IP address string. It is sent as the serial in poll
     * messages and compared with the stamp of roster replies.
     */
    private long deviceKey;
    /**
     * Working record that the views are drawn from and that relay clicks change. It is the record
     * passed to child screens and returned on back.
     */
    DeviceRecord device;
    /**
     * Copy used to recognise replies for this device through equals with each payload's preamble.
     * It is kept in step with device after each status load and each relay click.
     */
    DeviceRecord savedDevice;
    /**
     * Set when a child screen returns a new device, so the next onConnectComplete keeps that
     * device instead of loading the session's record. That call clears the flag.
     */
    private boolean deviceChanged;
    /**
     * Last orientation seen. It stays -1 until the first configuration change.
     */
    private int orientation = -1;
    /**
     * While false, updateToggleColors leaves the relay name colours untouched.
     */
    boolean colorsEnabled = false;
    /**
     * Supplies the phone number sent with each relay command. It is closed in onDestroy.
     */
    private SettingsStore notifier;
    /**
     * When true, onCreate hands everything to the combo-button screen, and onStart, onResume and
     * onPause skip their work.
     */
    boolean useComboScreen = false;
    /**
     * Set in onCreate and after the settings screen returns. It is cleared on connect completion
     * or on a code -58 reply, once no poll thread is alive.
     */
    private boolean pendingConnect;
    /**
     * Reconnect waiter started after a connection failure. While it exists, the next failure
     * becomes an alert. It is cleared on success and stopped in onPause.
     */
    private ConnectWaiter retryTask;
    /**
     * Stop flag read by pollTask. The loop needs it because an interrupt that lands during its
     * sleep is caught, which clears the thread's interrupt flag.
     */
    private boolean pollStopped;
    /**
     * Thread running pollTask, if any. It is stopped by setting pollStopped, interrupting the
     * thread and dropping the reference.
     */
    private Thread pollThread;
    /**
     * Tick count inside pollTask. A poll message goes out whenever it is 0.
     */
    private int pollCounter;

    /**
     * Shared spinner and alert helper. Its current timeout listener tells which wait is in
     * progress.
     */
    private DialogManager progressDialog;
    /**
     * True after onResume until an activity result arrives. A second onResume with it still true
     * closes the screen.
     */
    private boolean resumed;
    /**
     * Registered in onResume and unregistered in onPause.
     */
    private Receive_Foreground foregroundReceiver;

    /**
     * Bound in onCreate. The name label, toggle and schedule icon for relay n all carry the digit
     * n in their names.
     */
    TextView deviceNameText, relay1NameText, relay2NameText, relay3NameText,
            relay4NameText, relay5NameText, sensor1Text, sensor2Text, sensor3Text;
    ToggleButton relay1Toggle, relay2Toggle, relay3Toggle, relay4Toggle, relay5Toggle;
    ImageView sensor1Icon, sensor2Icon, sensor3Icon,
            relay1ScheduleIcon, relay2ScheduleIcon, relay3ScheduleIcon, relay4ScheduleIcon, relay5ScheduleIcon;

    /**
     * Handles every incoming packet. A packet is used only when its type equals kind, its second
     * byte is 0 and its third byte is one of the codes below, and each code is decoded into its
     * own payload class.
     */
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] rawData, GuardedConnection.SessionData source, int type, int sequenceId) {
            // Types 1 and 3 need a source session. Packets of other types may arrive with a null
            // source.
            if (type != ActivityUserLCBoxConfig.this.kind) return;
            if (type == 1 && source == null) return;
            if (type == 3 && source == null) return;

            if (rawData[1] != 0) return;

            // Codes 28 and 66 carry the full device status. Code 66 always redraws. Code 28
            // redraws only when the new record no longer matches savedDevice by code and port and
            // no spinner is showing.
            if (rawData[2] == 28 || rawData[2] == 66) {
                NetMessage envelope = new NetMessage(rawData);
                NetMessage.FullStatus payload = new NetMessage.FullStatus();
                payload.fromBytes(envelope.buffer);
                DeviceRecord incoming;
                // Status for a different device is dropped here, before any dialog or field
                // changes.
                if (!ActivityUserLCBoxConfig.this.savedDevice.equals(payload.preamble)) return;
                // A code-66 reply ends the six-second spinner shown after a relay click. The
                // listener check keeps it from closing a spinner started for another wait, such as
                // a reconnect.
                if (rawData[2] == 66
                        && ActivityUserLCBoxConfig.this.progressDialog.isProgressShowing()
                        && ActivityUserLCBoxConfig.this.updateTimeoutListener.equals(
                                ActivityUserLCBoxConfig.this.progressDialog.getTimeoutListener())) {
                    ActivityUserLCBoxConfig.this.progressDialog.dismissProgress();
                }
                // incoming is a throwaway record, used only to compare the new status with
                // savedDevice.
                incoming = new DeviceRecord((short) 0);
                incoming.readFrom(payload);
                boolean forceRefresh = !incoming.matchesByCode(ActivityUserLCBoxConfig.this.savedDevice, payload.preamble.port);
                // Example: a code-28 reply that differs from savedDevice would redraw, but the
                // redraw is held back while any spinner shows. If that spinner is the relay one,
                // its timeout redraws later.
                if (ActivityUserLCBoxConfig.this.progressDialog.isProgressShowing() && rawData[2] == 28) {
                    forceRefresh = false;
                } else if (rawData[2] == 66) {
                    forceRefresh = true;
                }
                // device and savedDevice are reloaded even when no redraw happens, so later
                // comparisons use the newest state.
                ActivityUserLCBoxConfig.this.device.readFrom(payload);
                ActivityUserLCBoxConfig.this.savedDevice = ActivityUserLCBoxConfig.this.device.copy();
                if (forceRefresh) {
                    ActivityUserLCBoxConfig.this.refreshViews();
                    ActivityUserLCBoxConfig.this.updateScheduleIcons();
                }
            } else if (rawData[2] == 118) {
                NetMessage envelope = new NetMessage(rawData);
                NetMessage.FlagBlock payload = new NetMessage.FlagBlock();
                payload.fromBytes(envelope.buffer);
                if (payload.flag != 0) return;
                // Accepted only when the reply names this device's sequence and macAddress. It then
                // ends the screen's work with the connection-failure text for code 4.
                if (ActivityUserLCBoxConfig.this.device.sequence != payload.header.sessionId
                        || ActivityUserLCBoxConfig.this.device.macAddress != payload.header.timestamp) {
                    return;
                }
                ActivityUserLCBoxConfig.this.progressDialog.dismissProgress();
                // The negative button is dismissListener, so acknowledging the alert closes this
                // screen with result -77. With the positive listener cleared, the alert offers no
                // other action.
                ActivityUserLCBoxConfig.this.progressDialog.setNegativeListener(ActivityUserLCBoxConfig.this.dismissListener);
                ActivityUserLCBoxConfig.this.progressDialog.setPositiveListener(null);
                ActivityUserLCBoxConfig.this.progressDialog.showAlert(true,
                        ActivityUserLCBoxConfig.this.getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(ActivityUserLCBoxConfig.this.getApplicationContext(), 4));
            } else if (rawData[2] == 126) {
                // Code 126 counts only for kind 2 connections, and only with minor 1 and an id
                // equal to this session's timestamp. It then shows the same code-4 alert as code
                // 118.
                if (ActivityUserLCBoxConfig.this.kind != 2) return;
                NetMessage envelope = new NetMessage(rawData);
                NetMessage.LargeRecord payload = new NetMessage.LargeRecord();
                payload.fromBytes(envelope.buffer);
                if (payload.minor != 1) return;
                if (payload.id != ActivityUserLCBoxConfig.this.node.timestamp) return;
                ActivityUserLCBoxConfig.this.progressDialog.dismissProgress();
                ActivityUserLCBoxConfig.this.progressDialog.setNegativeListener(ActivityUserLCBoxConfig.this.dismissListener);
                ActivityUserLCBoxConfig.this.progressDialog.setPositiveListener(null);
                ActivityUserLCBoxConfig.this.progressDialog.showAlert(true,
                        ActivityUserLCBoxConfig.this.getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(ActivityUserLCBoxConfig.this.getApplicationContext(), 4));
            } else if (rawData[2] == -77 || rawData[2] == -70) {
                // Codes -77 and -70 carry an extended record. It is loaded into both device and
                // savedDevice so the two stay equal. The views then redraw, but the schedule icons
                // are not touched.
                NetMessage envelope = new NetMessage(rawData);
                NetMessage.ExtendedRecord5 payload = new NetMessage.ExtendedRecord5();
                payload.fromBytes(envelope.buffer);
                if (!ActivityUserLCBoxConfig.this.savedDevice.equals(payload.preamble)) return;
                ActivityUserLCBoxConfig.this.device.loadFromExtendedRecord(payload);
                ActivityUserLCBoxConfig.this.savedDevice.loadFromExtendedRecord(payload);
                ActivityUserLCBoxConfig.this.refreshViews();
            } else if (rawData[2] == -61) {
                NetMessage envelope = new NetMessage(rawData);
                NetMessage.Roster payload = new NetMessage.Roster();
                payload.parse(envelope.buffer);
                NetMessage.Header hdr = payload.header;
                // A roster reply must match this device's sequence, macAddress and kind, and also the
                // key built in onCreate.
                if (hdr.sessionId != ActivityUserLCBoxConfig.this.device.sequence
                        || hdr.timestamp != ActivityUserLCBoxConfig.this.device.macAddress
                        || hdr.flags != ActivityUserLCBoxConfig.this.device.kind) return;
                if (payload.stamp != ActivityUserLCBoxConfig.this.deviceKey) return;
                // Minor 0 ends the roster exchange: the poll thread is stopped, the spinner is
                // closed and the schedule icons are redrawn from device.
                if (payload.minor == 0) {
                    if (ActivityUserLCBoxConfig.this.pollThread != null) {
                        ActivityUserLCBoxConfig.this.pollStopped = true;
                        if (ActivityUserLCBoxConfig.this.pollThread != null && ActivityUserLCBoxConfig.this.pollThread.isAlive()) {
                            ActivityUserLCBoxConfig.this.pollThread.interrupt();
                        }
                        ActivityUserLCBoxConfig.this.pollThread = null;
                    }
                    ActivityUserLCBoxConfig.this.progressDialog.dismissProgress();
                    ActivityUserLCBoxConfig.this.updateScheduleIcons();
                } else if (payload.major < 0 || payload.major >= 5) {
                    return;
                } else {
                    for (int idx = 0, filled = 0; idx < 5 && filled < payload.minor; idx++, filled++) {
                        if (payload.slots[idx].index >= 0) {
                            byte relayIndex = payload.slots[idx].index;
                        }
                    }
                }
            } else if (rawData[2] == -58) {
                // Code -58 asks for fresh status. pendingConnect is cleared when no poll thread
                // runs, and both status requests are sent again.
                if (ActivityUserLCBoxConfig.this.pollThread == null || !ActivityUserLCBoxConfig.this.pollThread.isAlive()) {
                    ActivityUserLCBoxConfig.this.pendingConnect = false;
                }
                ActivityUserLCBoxConfig.this.sendStatusRequests();
            }
        }

        @Override
        public void onLargeDataRecv(String altKey, int altType, byte[] altData) {
        }
    };

    /**
     * Reacts to connection results for this screen's session and kind. A first failure starts a
     * ConnectWaiter, while a failure that arrives with a waiter already present ends in an alert.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectFail(int outcome, GuardedConnection.SessionData failed, int failType) {
            // A failure counts only when it is for this session, matched by timestamp, and for
            // this kind.
            if (failed == null) return;
            if (failed.timestamp != ActivityUserLCBoxConfig.this.node.timestamp) return;
            if (ActivityUserLCBoxConfig.this.kind != failType) return;

            // adjusted rises by 10000 when a retry waiter already exists, which selects the alert
            // path. Example: outcome 3 with no waiter starts a ConnectWaiter with 3, while outcome
            // 3 after a waiter exists becomes 10003 and shows the failure text for code 3. An
            // outcome that is already 10000 or more also goes to the alert.
            int adjusted = outcome;
            if (ActivityUserLCBoxConfig.this.retryTask != null) adjusted += 10000;

            if (adjusted >= 10000) {
                ActivityUserLCBoxConfig.this.progressDialog.dismissProgress();
                ActivityUserLCBoxConfig.this.progressDialog.setNegativeListener(ActivityUserLCBoxConfig.this.dismissListener);
                ActivityUserLCBoxConfig.this.progressDialog.setPositiveListener(null);
                ActivityUserLCBoxConfig.this.progressDialog.showAlert(true,
                        ActivityUserLCBoxConfig.this.getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(ActivityUserLCBoxConfig.this.getApplicationContext(), adjusted - 10000));
            } else {
                if (ActivityUserLCBoxConfig.this.retryTask != null && ActivityUserLCBoxConfig.this.retryTask.isRunning()) {
                    return;
                }
                // The spinner is shown only when it is not already up, so the waiter runs under a
                // single spinner.
                if (!ActivityUserLCBoxConfig.this.progressDialog.isProgressShowing()) {
                    ActivityUserLCBoxConfig.this.progressDialog.showSpinner();
                }
                // The waiter gets both listeners, so its own connect attempt reports back to this
                // code. This device's macAddress is its only device key.
                ActivityUserLCBoxConfig.this.retryTask = new ConnectWaiter(ActivityUserLCBoxConfig.this,
                        adjusted,
                        ActivityUserLCBoxConfig.this.node,
                        ActivityUserLCBoxConfig.this.kind,
                        new long[]{ActivityUserLCBoxConfig.this.device.macAddress},
                        ActivityUserLCBoxConfig.this.dataListener,
                        ActivityUserLCBoxConfig.this.connectListener);
                ActivityUserLCBoxConfig.this.retryTask.start();
            }
        }

        @Override
        public void onConnectComplete(GuardedConnection.SessionData completed, int completeType) {
            if (completed == null) return;

            // Clearing retryTask means the next failure starts a fresh waiter rather than an
            // alert.
            ActivityUserLCBoxConfig.this.retryTask = null;
            DeviceRecord matched = null;
            ActivityUserLCBoxConfig.this.progressDialog.dismissProgress();

            // These requests go out with node and kind as they were before the two assignments
            // below.
            ActivityUserLCBoxConfig.this.sendStatusRequests();
            ActivityUserLCBoxConfig.this.node = completed;
            ActivityUserLCBoxConfig.this.kind = completeType;

            // Each kind keeps its device list in a different field of the session. Any other kind
            // leaves the list null, and nothing is matched.
            ArrayList<DeviceRecord> candidateList = null;
            if (completeType == 1) {
                candidateList = ActivityUserLCBoxConfig.this.node.lineItems;
            } else if (completeType == 3) {
                candidateList = ActivityUserLCBoxConfig.this.node.frames;
            } else if (completeType == 2) {
                candidateList = ActivityUserLCBoxConfig.this.node.history;
            }

            // Unless a child screen just returned a new device, the session's copy of this device
            // replaces the local one. When one did return, the local edit is kept this once.
            if (!ActivityUserLCBoxConfig.this.deviceChanged) {
                if (candidateList != null) {
                    for (DeviceRecord candidate : candidateList) {
                        // A device counts as the same only when sequence, macAddress and kind all
                        // match.
                        if (candidate.sequence == ActivityUserLCBoxConfig.this.device.sequence
                                && candidate.macAddress == ActivityUserLCBoxConfig.this.device.macAddress
                                && candidate.kind == ActivityUserLCBoxConfig.this.device.kind) {
                            matched = candidate;
                            break;
                        }
                    }
                    if (matched != null) {
                        ActivityUserLCBoxConfig.this.device.assign(matched);
                        ActivityUserLCBoxConfig.this.savedDevice = ActivityUserLCBoxConfig.this.device.copy();
                        ActivityUserLCBoxConfig.this.refreshViews();
                    }
                }
            } else {
                ActivityUserLCBoxConfig.this.deviceChanged = false;
            }

            // Service states 2 and 3 count as usable. Any other state shows the error-mode alert,
            // whose negative button closes the screen.
            int netState = NetClient.getInstance().getServiceState();
            if (netState != 2 && netState != 3) {
                ActivityUserLCBoxConfig.this.progressDialog.setNegativeListener(ActivityUserLCBoxConfig.this.dismissListener);
                ActivityUserLCBoxConfig.this.progressDialog.setPositiveListener(null);
                ActivityUserLCBoxConfig.this.progressDialog.showAlert(true,
                        ActivityUserLCBoxConfig.this.getString(R.string.dialog_title_message),
                        ActivityUserLCBoxConfig.this.getString(R.string.dialog_content_errormode));
            } else {
                // Kind 2 sessions that are not marked dirty get a time sync carrying the session
                // timestamp.
                if (ActivityUserLCBoxConfig.this.kind == 2 && !ActivityUserLCBoxConfig.this.node.dirty) {
                    ActivityUserLCBoxConfig.this.sendTimeSync(ActivityUserLCBoxConfig.this.node);
                }
                if (ActivityUserLCBoxConfig.this.pendingConnect) {
                    if (ActivityUserLCBoxConfig.this.pollThread == null || !ActivityUserLCBoxConfig.this.pollThread.isAlive()) {
                        ActivityUserLCBoxConfig.this.pendingConnect = false;
                    }
                }
            }
        }

        @Override
        public void onLargeDataFail(String altKey, int altType) {
        }
    };

    /**
     * Sends two requests with message codes 27 and -78, both subtype 19, each with a header that
     * carries only this session's timestamp. It is called after connecting and on a code -58
     * reply, and does nothing when kind is 0.
     */
    private void sendStatusRequests() {
        if (kind == 0) return;

        NetMessage reqMsg = new NetMessage();
        reqMsg.flags2 = 27;
        NetMessage.Header reqHdr = new NetMessage.Header();
        reqHdr.sessionId = node.timestamp;
        reqHdr.timestamp = 0L;
        reqHdr.port = 0;
        reqHdr.flags = 0;
        reqMsg.buffer = reqHdr.toBytes();
        reqMsg.subtype = 19;
        NetClient.getInstance().sendData(reqMsg.toBytes(), node, kind);

        // A fresh message and a fresh header are built for the second request instead of reusing
        // the first pair.
        reqMsg = new NetMessage();
        reqMsg.flags2 = -78;
        reqHdr = new NetMessage.Header();
        reqHdr.sessionId = node.timestamp;
        reqHdr.timestamp = 0L;
        reqHdr.port = 0;
        reqHdr.flags = 0;
        reqMsg.buffer = reqHdr.toBytes();
        reqMsg.subtype = 19;
        NetClient.getInstance().sendData(reqMsg.toBytes(), node, kind);
    }

    /**
     * Sends code 122, subtype 8, whose first eight buffer bytes hold the session timestamp, least
     * significant byte first. It always goes out as type 2 with the session's mode, and a null
     * session sends nothing.
     */
    private void sendTimeSync(GuardedConnection.SessionData src) {
        if (src == null) return;

        NetMessage cmdMsg = new NetMessage();
        cmdMsg.flags2 = 122;
        cmdMsg.subtype = 8;
        long sessionVal = src.timestamp;
        // Example: timestamp 0x0102030405060708 gives the bytes 08 07 06 05 04 03 02 01. The
        // message buffer must hold at least eight bytes, or these writes throw.
        cmdMsg.buffer[0] = (byte) (sessionVal & 0xFF);
        cmdMsg.buffer[1] = (byte) (sessionVal >> 8 & 0xFF);
        cmdMsg.buffer[2] = (byte) (sessionVal >> 16 & 0xFF);
        cmdMsg.buffer[3] = (byte) (sessionVal >> 24 & 0xFF);
        cmdMsg.buffer[4] = (byte) (sessionVal >> 32 & 0xFF);
        cmdMsg.buffer[5] = (byte) (sessionVal >> 40 & 0xFF);
        cmdMsg.buffer[6] = (byte) (sessionVal >> 48 & 0xFF);
        cmdMsg.buffer[7] = (byte) (sessionVal >> 56 & 0xFF);
        NetClient.getInstance().sendData(cmdMsg.toBytes(), src, 2, src.mode);
    }

    /**
     * Builds code 21, subtype 43, with flags 4. The header holds the target's stamp, the address
     * is relayNo (the relay's bit mask), the operation is 1 for on and 0 for off, and the host
     * field holds the user's phone number.
     */
    private void sendRelayCommand(DeviceRecord target, short relayNo, short operation) {
        if (kind == 0) return;
        if (target == null) return;

        NetMessage cmdMsg = new NetMessage();
        cmdMsg.flags = 4;
        cmdMsg.flags2 = 21;
        NetMessage.AddressInfo cmdPayload = new NetMessage.AddressInfo();
        target.storeStamp(cmdPayload.header);
        cmdPayload.address = relayNo;
        cmdPayload.beta = operation;
        // Arrays.copyOf pads the number's default-charset bytes with zeros to exactly 20 bytes, or
        // cuts them off after 20.
        cmdPayload.host = Arrays.copyOf(notifier.getUserPhoneNumber().getBytes(), 20);
        cmdMsg.buffer = cmdPayload.toBytes();
        cmdMsg.subtype = 43;

        NetClient.getInstance().sendData(cmdMsg.toBytes(), node, kind);
    }

    /**
     * Redraws the name labels, relay toggles and sensor lamps from device, then the relay colours.
     * The schedule icons are left to updateScheduleIcons.
     */
    private void refreshViews() {
        if (device.name.length() >= 10) {
            deviceNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        } else {
            deviceNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
        }
        deviceNameText.setText(device.name);
        relay1NameText.setText(device.calibration.relay1Name);
        relay2NameText.setText(device.calibration.relay2Name);
        relay3NameText.setText(device.calibration.relay3Name);
        relay4NameText.setText(device.calibration.relay4Name);
        relay5NameText.setText(device.calibration.relay5Name);
        sensor1Text.setText(device.calibration.sensor1Name);
        sensor2Text.setText(device.calibration.sensor2Name);
        sensor3Text.setText(device.calibration.sensor3Name);

        boolean enableRelay1 = false;
        boolean enableRelay2 = false;
        boolean enableRelay3 = false;
        boolean enableRelay4 = false;
        boolean enableRelay5 = false;

        // Bits 0 to 4 of relayOnBits hold the on state of relays 1 to 5.
        if ((device.calibration.relayOnBits & 1) > 0) enableRelay1 = true;
        if ((device.calibration.relayOnBits & 2) > 0) enableRelay2 = true;
        if ((device.calibration.relayOnBits & 4) > 0) enableRelay3 = true;
        if ((device.calibration.relayOnBits & 8) > 0) enableRelay4 = true;
        if ((device.calibration.relayOnBits & 16) > 0) enableRelay5 = true;

        // A toggle is written only when its state differs from its bit. For example, relayOnBits
        // 0x0005 leaves toggles 1 and 3 on and the rest off.
        if (enableRelay1 != relay1Toggle.isChecked()) relay1Toggle.setChecked(enableRelay1);
        if (enableRelay2 != relay2Toggle.isChecked()) relay2Toggle.setChecked(enableRelay2);
        if (enableRelay3 != relay3Toggle.isChecked()) relay3Toggle.setChecked(enableRelay3);
        if (enableRelay4 != relay4Toggle.isChecked()) relay4Toggle.setChecked(enableRelay4);
        if (enableRelay5 != relay5Toggle.isChecked()) relay5Toggle.setChecked(enableRelay5);

        // When bit 7 of notifyBits is clear, all three sensors show the unlit icon. Otherwise bits 0 to
        // 2 of sensorStateBits choose red (set) or green (clear) for each sensor.
        if ((device.calibration.notifyBits & 128) == 0) {
            sensor1Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
            sensor2Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
            sensor3Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
        } else {
            if ((device.calibration.sensorStateBits & 1) > 0) {
                sensor1Icon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            } else {
                sensor1Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            }
            if ((device.calibration.sensorStateBits & 2) > 0) {
                sensor2Icon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            } else {
                sensor2Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            }
            if ((device.calibration.sensorStateBits & 4) > 0) {
                sensor3Icon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            } else {
                sensor3Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            }
        }

        updateToggleColors();
    }

    /**
     * Colours each relay name opaque red (-65536, 0xFFFF0000) when its toggle is on and opaque
     * black (-16777216, 0xFF000000) when it is off. It runs from refreshViews and at the start of
     * each relay click, where it reads the state the toggle click has already set.
     */
    private void updateToggleColors() {
        if (!colorsEnabled) return;
        if (relay1Toggle.isChecked()) {
            relay1NameText.setTextColor(-65536);
        } else {
            relay1NameText.setTextColor(-16777216);
        }
        if (relay2Toggle.isChecked()) {
            relay2NameText.setTextColor(-65536);
        } else {
            relay2NameText.setTextColor(-16777216);
        }
        if (relay3Toggle.isChecked()) {
            relay3NameText.setTextColor(-65536);
        } else {
            relay3NameText.setTextColor(-16777216);
        }
        if (relay4Toggle.isChecked()) {
            relay4NameText.setTextColor(-65536);
        } else {
            relay4NameText.setTextColor(-16777216);
        }
        if (relay5Toggle.isChecked()) {
            relay5NameText.setTextColor(-65536);
        } else {
            relay5NameText.setTextColor(-16777216);
        }
    }

    /**
     * Sets each relay's schedule icon to on or off from relayScheduleBits, and returns at once
     * when device is null. Example: bits 0x0012 turn on the icons of relays 2 and 5.
     */
    private void updateScheduleIcons() {
        if (device == null) return;

        boolean enableRelay1 = false;
        boolean enableRelay2 = false;
        boolean enableRelay3 = false;
        boolean enableRelay4 = false;
        boolean enableRelay5 = false;

        // Bits 0 to 4 of relayScheduleBits mark which relays have a schedule enabled.
        if ((device.calibration.relayScheduleBits & 1) > 0) enableRelay1 = true;
        if ((device.calibration.relayScheduleBits & 2) > 0) enableRelay2 = true;
        if ((device.calibration.relayScheduleBits & 4) > 0) enableRelay3 = true;
        if ((device.calibration.relayScheduleBits & 8) > 0) enableRelay4 = true;
        if ((device.calibration.relayScheduleBits & 16) > 0) enableRelay5 = true;

        if (enableRelay1) {
            relay1ScheduleIcon.setImageResource(R.drawable.img_lcb_schedule_on);
        } else {
            relay1ScheduleIcon.setImageResource(R.drawable.img_lcb_schedule_off);
        }
        if (enableRelay2) {
            relay2ScheduleIcon.setImageResource(R.drawable.img_lcb_schedule_on);
        } else {
            relay2ScheduleIcon.setImageResource(R.drawable.img_lcb_schedule_off);
        }
        if (enableRelay3) {
            relay3ScheduleIcon.setImageResource(R.drawable.img_lcb_schedule_on);
        } else {
            relay3ScheduleIcon.setImageResource(R.drawable.img_lcb_schedule_off);
        }
        if (enableRelay4) {
            relay4ScheduleIcon.setImageResource(R.drawable.img_lcb_schedule_on);
        } else {
            relay4ScheduleIcon.setImageResource(R.drawable.img_lcb_schedule_off);
        }
        if (enableRelay5) {
            relay5ScheduleIcon.setImageResource(R.drawable.img_lcb_schedule_on);
        } else {
            relay5ScheduleIcon.setImageResource(R.drawable.img_lcb_schedule_off);
        }
    }

    /**
     * Closes the screen with result -77. This class's own onActivityResult treats any result of
     * -77 or lower as a signal to close as well.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityUserLCBoxConfig.this.setResult(-77);
            ActivityUserLCBoxConfig.this.finish();
        }
    };

    /**
     * One handler serves every control. Back, home, navigation and schedule clicks return
     * directly, while the relay toggle cases break out to start the timed spinner at the end.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_lcbox_config:
                    ActivityUserLCBoxConfig.this.onBackPressed();
                    return;

                // Home closes with result -77 instead of returning the device the way back does.
                case R.id.imgHome_user_lcbox_config:
                    ActivityUserLCBoxConfig.this.setResult(-77);
                    ActivityUserLCBoxConfig.this.finish();
                    return;

                // The history and settings screens get the device, session and kind. Settings
                // (request 62) may return an edited device, while history (request 59) has no
                // result case here.
                case R.id.imgHistory_user_lcbox_config: {
                    Intent navIntent = new Intent(ActivityUserLCBoxConfig.this, ActivityUserLCBoxHistory.class);
                    navIntent.putExtra("DEVICE", device);
                    navIntent.putExtra("NODE", node);
                    navIntent.putExtra("KIND", kind);
                    ActivityUserLCBoxConfig.this.startActivityForResult(navIntent, 59);
                }
                return;

                case R.id.imgSetup_user_lcbox_config: {
                    Intent navIntent = new Intent(ActivityUserLCBoxConfig.this, ActivityUserLCBoxSetting.class);
                    navIntent.putExtra("DEVICE", device);
                    navIntent.putExtra("NODE", node);
                    navIntent.putExtra("KIND", kind);
                    ActivityUserLCBoxConfig.this.startActivityForResult(navIntent, 62);
                }
                return;

                // Relay toggles: the relay is addressed by its bit mask (1, 2, 4, 8, 16)
                case R.id.tbtnRelay01_user_lcbox_config: {
                    // With no connection, nothing changes and no spinner shows.
                    if (kind == 0) return;
                    updateToggleColors();
                    short relayBit = 0;
                    if (relay1Toggle.isChecked()) {
                        // Switching on keeps only the low byte of relayOnBits and sets this relay's bit.
                        // For example, 0x0305 with relay 2 on becomes 0x0005 | 2 = 0x0007.
                        device.calibration.relayOnBits = (short) ((device.calibration.relayOnBits & 255) | 1);
                        // relayBit becomes the operation that is sent: 1 for on, 0 for off.
                        relayBit = 1;
                    } else {
                        // Switching off clears this relay's bit and the whole high byte. For
                        // example, 0x0307 with relay 1 off becomes 0x0006.
                        device.calibration.relayOnBits &= ~0xff01;
                    }
                    // savedDevice takes the same bits, so the next status reply is compared with
                    // the state just set here.
                    savedDevice.calibration.relayOnBits = device.calibration.relayOnBits;
                    // Commands go out only for these device codes. For any other deviceTypeCode, the local
                    // state still changes but nothing is sent.
                    switch (device.deviceTypeCode) {
                        case 15:
                            sendRelayCommand(device, (short) 1, relayBit);
                            break;
                        case 307:
                        case 326:
                        case 340:
                            sendRelayCommand(device, (short) 1, relayBit);
                            break;
                    }
                }
                break;

                // Relays 2 to 5 repeat the relay 1 steps, each with its own toggle and bit.
                case R.id.tbtnRelay02_user_lcbox_config: {
                    if (kind == 0) return;
                    updateToggleColors();
                    short relayBit = 0;
                    if (relay2Toggle.isChecked()) {
                        device.calibration.relayOnBits = (short) ((device.calibration.relayOnBits & 255) | 2);
                        relayBit = 1;
                    } else {
                        device.calibration.relayOnBits &= ~0xff02;
                    }
                    savedDevice.calibration.relayOnBits = device.calibration.relayOnBits;
                    switch (device.deviceTypeCode) {
                        case 15:
                            sendRelayCommand(device, (short) 2, relayBit);
                            break;
                        case 307:
                        case 326:
                        case 340:
                            sendRelayCommand(device, (short) 2, relayBit);
                            break;
                    }
                }
                break;

                case R.id.tbtnRelay03_user_lcbox_config: {
                    if (kind == 0) return;
                    updateToggleColors();
                    short relayBit = 0;
                    if (relay3Toggle.isChecked()) {
                        device.calibration.relayOnBits = (short) ((device.calibration.relayOnBits & 255) | 4);
                        relayBit = 1;
                    } else {
                        device.calibration.relayOnBits &= ~0xff04;
                    }
                    savedDevice.calibration.relayOnBits = device.calibration.relayOnBits;
                    switch (device.deviceTypeCode) {
                        case 15:
                            sendRelayCommand(device, (short) 4, relayBit);
                            break;
                        case 307:
                        case 326:
                        case 340:
                            sendRelayCommand(device, (short) 4, relayBit);
                            break;
                    }
                }
                break;

                case R.id.tbtnRelay04_user_lcbox_config: {
                    if (kind == 0) return;
                    updateToggleColors();
                    short relayBit = 0;
                    if (relay4Toggle.isChecked()) {
                        device.calibration.relayOnBits = (short) ((device.calibration.relayOnBits & 255) | 8);
                        relayBit = 1;
                    } else {
                        device.calibration.relayOnBits &= ~0xff08;
                    }
                    savedDevice.calibration.relayOnBits = device.calibration.relayOnBits;
                    switch (device.deviceTypeCode) {
                        case 15:
                            sendRelayCommand(device, (short) 8, relayBit);
                            break;
                        case 307:
                        case 326:
                        case 340:
                            sendRelayCommand(device, (short) 8, relayBit);
                            break;
                    }
                }
                break;

                case R.id.tbtnRelay05_user_lcbox_config: {
                    if (kind == 0) return;
                    updateToggleColors();
                    short relayBit = 0;
                    if (relay5Toggle.isChecked()) {
                        device.calibration.relayOnBits = (short) ((device.calibration.relayOnBits & 255) | 16);
                        relayBit = 1;
                    } else {
                        device.calibration.relayOnBits &= ~0xff10;
                    }
                    savedDevice.calibration.relayOnBits = device.calibration.relayOnBits;
                    switch (device.deviceTypeCode) {
                        case 15:
                            sendRelayCommand(device, (short) 16, relayBit);
                            break;
                        case 307:
                        case 326:
                        case 340:
                            sendRelayCommand(device, (short) 16, relayBit);
                            break;
                    }
                }
                break;

                // Each schedule icon opens the schedule list with RELAY_INDEX 0 to 4 under request
                // 63. A returned device refreshes the schedule icons.
                case R.id.imgRelay01Schedule_user_lcbox_config: {
                    Intent navIntent = new Intent(ActivityUserLCBoxConfig.this, ActivityUserLCBoxSchedule2List.class);
                    navIntent.putExtra("DEVICE", device);
                    navIntent.putExtra("NODE", node);
                    navIntent.putExtra("KIND", kind);
                    navIntent.putExtra("RELAY_INDEX", 0);
                    ActivityUserLCBoxConfig.this.startActivityForResult(navIntent, 63);
                    return;
                }

                case R.id.imgRelay02Schedule_user_lcbox_config: {
                    Intent navIntent = new Intent(ActivityUserLCBoxConfig.this, ActivityUserLCBoxSchedule2List.class);
                    navIntent.putExtra("DEVICE", device);
                    navIntent.putExtra("NODE", node);
                    navIntent.putExtra("KIND", kind);
                    navIntent.putExtra("RELAY_INDEX", 1);
                    ActivityUserLCBoxConfig.this.startActivityForResult(navIntent, 63);
                    return;
                }

                case R.id.imgRelay03Schedule_user_lcbox_config: {
                    Intent navIntent = new Intent(ActivityUserLCBoxConfig.this, ActivityUserLCBoxSchedule2List.class);
                    navIntent.putExtra("DEVICE", device);
                    navIntent.putExtra("NODE", node);
                    navIntent.putExtra("KIND", kind);
                    navIntent.putExtra("RELAY_INDEX", 2);
                    ActivityUserLCBoxConfig.this.startActivityForResult(navIntent, 63);
                    return;
                }

                case R.id.imgRelay04Schedule_user_lcbox_config: {
                    Intent navIntent = new Intent(ActivityUserLCBoxConfig.this, ActivityUserLCBoxSchedule2List.class);
                    navIntent.putExtra("DEVICE", device);
                    navIntent.putExtra("NODE", node);
                    navIntent.putExtra("KIND", kind);
                    navIntent.putExtra("RELAY_INDEX", 3);
                    ActivityUserLCBoxConfig.this.startActivityForResult(navIntent, 63);
                    return;
                }

                case R.id.imgRelay05Schedule_user_lcbox_config: {
                    Intent navIntent = new Intent(ActivityUserLCBoxConfig.this, ActivityUserLCBoxSchedule2List.class);
                    navIntent.putExtra("DEVICE", device);
                    navIntent.putExtra("NODE", node);
                    navIntent.putExtra("KIND", kind);
                    navIntent.putExtra("RELAY_INDEX", 4);
                    ActivityUserLCBoxConfig.this.startActivityForResult(navIntent, 63);
                    return;
                }

                default:
                    return;
            }

            // Reached only from the relay toggle cases. The spinner lasts 6000 ms, and unless a
            // code-66 reply closes it first, updateTimeoutListener then redraws from device.
            progressDialog.setTimeoutListener(updateTimeoutListener);
            progressDialog.showSpinnerTimed(6000L);
        }
    };

    /**
     * On timeout, stops polling and replaces the spinner with a timeout alert whose only action
     * closes the screen with result -77.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            ActivityUserLCBoxConfig.this.pollStopped = true;
            if (ActivityUserLCBoxConfig.this.pollThread != null && ActivityUserLCBoxConfig.this.pollThread.isAlive()) {
                ActivityUserLCBoxConfig.this.pollThread.interrupt();
            }
            ActivityUserLCBoxConfig.this.progressDialog.dismissProgress();
            ActivityUserLCBoxConfig.this.progressDialog.setNegativeListener(ActivityUserLCBoxConfig.this.dismissListener);
            ActivityUserLCBoxConfig.this.progressDialog.setNeutralListener(null);
            ActivityUserLCBoxConfig.this.progressDialog.setPositiveListener(null);
            ActivityUserLCBoxConfig.this.progressDialog.showAlert(true,
                    ActivityUserLCBoxConfig.this.getString(R.string.dialog_title_message),
                    ActivityUserLCBoxConfig.this.getString(R.string.dialog_content_timeout));
        }
    };

    /**
     * Runs when the relay spinner expires with no code-66 reply. It redraws the views and schedule
     * icons from device, which holds the locally set relay bits unless a status reply has loaded
     * newer ones.
     */
    DialogManager.TimeoutListener updateTimeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            ActivityUserLCBoxConfig.this.refreshViews();
            ActivityUserLCBoxConfig.this.updateScheduleIcons();
        }
    };

    /**
     * Loops on 50 ms sleeps and sends a code -62 poll carrying the device stamp and deviceKey
     * whenever the counter is 0. The loop ends when pollStopped is set or the interrupt flag is
     * seen, and roster replies with minor 0 stop it.
     */
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            while (!Thread.interrupted() && !ActivityUserLCBoxConfig.this.pollStopped) {
                try {
                    // Catching the interrupt clears the thread's interrupt flag, so after an
                    // interrupted sleep it is the pollStopped check below that ends the loop.
                    Thread.sleep(50L);
                } catch (InterruptedException ignored) {
                }
                if (ActivityUserLCBoxConfig.this.pollStopped) break;

                // Trace: tick 1 sends and sets the counter to 1; ticks 2 to 30 raise it to 30;
                // tick 31 raises it to 31, which passes 30 and resets it to 0; tick 32 sends
                // again. Polls therefore go out about every 31 times 50 ms.
                if (ActivityUserLCBoxConfig.this.pollCounter == 0) {
                    NetMessage msg = new NetMessage();
                    msg.flags = 0;
                    msg.flags2 = -62;
                    NetMessage.Item payload = new NetMessage.Item();
                    ActivityUserLCBoxConfig.this.device.storeStamp(payload.header);
                    payload.serial = ActivityUserLCBoxConfig.this.deviceKey;
                    msg.buffer = payload.serialize();
                    msg.subtype = 28;
                    // Sent through the shared client with no session or kind given.
                    NetClient.getInstance().sendData(msg.toBytes());
                    ActivityUserLCBoxConfig.this.pollCounter++;
                    continue;
                } else {
                    ActivityUserLCBoxConfig.this.pollCounter++;
                    if (ActivityUserLCBoxConfig.this.pollCounter <= 30) continue;
                }
                ActivityUserLCBoxConfig.this.pollCounter = 0;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }

        resumed = false;
        switch (requestCode) {
            // Settings (request 62) returns an edited device. deviceChanged keeps it over the
            // session's copy on the next connect, and pendingConnect is set again.
            case 62:
                if (data != null && resultCode == RESULT_OK) {
                    device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                    savedDevice = device.copy();
                    deviceChanged = true;
                    pendingConnect = true;
                }
                break;

            // The schedule list (request 63) returns a device whose schedule bits are redrawn at
            // once.
            case 63:
                if (data != null && resultCode == RESULT_OK) {
                    device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                    savedDevice = device.copy();
                    deviceChanged = true;
                    updateScheduleIcons();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (kind == 0 && device == null) {
            super.onBackPressed();
            return;
        }
        if (device == null) {
            super.onBackPressed();
            return;
        }

        Intent outIntent = new Intent();
        outIntent.putExtra("DEVICE", device);
        setResult(RESULT_OK, outIntent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) orientation = newConfig.orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_lcbox_config);
        // FORCEMODE and KIND default to 0 when they are absent.
        forceMode = getIntent().getIntExtra("FORCEMODE", 0);
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

        // Only kind 0 gets a default record, with code 307, when the device is missing. For any
        // other kind the DEVICE extra must be present, since deviceTypeCode is read further down.
        if (kind == 0 && device == null) {
            device = new DeviceRecord((short) 307);
        }
        if (device != null) savedDevice = device.copy();

        ImageView backButton, houseButton, historyButton, setupButton;
        LinearLayout sensorLayout;

        // With the combo screen on, this screen only forwards its extras under request code 0 and
        // sets up nothing else.
        if (useComboScreen) {
            Intent comboIntent = new Intent(this, ActivityUserLCBoxConfig_combobtn.class);
            comboIntent.putExtra("FORCEMODE", forceMode);
            comboIntent.putExtra("DEVICE", device);
            comboIntent.putExtra("NODE", node);
            comboIntent.putExtra("KIND", kind);
            startActivityForResult(comboIntent, 0);
            return;
        }

        progressDialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this, device);
        notifier = new SettingsStore(this.getApplicationContext());
        resumed = false;
        pendingConnect = true;

        deviceNameText = (TextView) findViewById(R.id.txtDeviceName_user_lcbox_config);
        relay1NameText = (TextView) findViewById(R.id.txtRelay01Name_user_lcbox_config);
        relay2NameText = (TextView) findViewById(R.id.txtRelay02Name_user_lcbox_config);
        relay3NameText = (TextView) findViewById(R.id.txtRelay03Name_user_lcbox_config);
        relay4NameText = (TextView) findViewById(R.id.txtRelay04Name_user_lcbox_config);
        relay5NameText = (TextView) findViewById(R.id.txtRelay05Name_user_lcbox_config);
        relay1Toggle = (ToggleButton) findViewById(R.id.tbtnRelay01_user_lcbox_config);
        relay2Toggle = (ToggleButton) findViewById(R.id.tbtnRelay02_user_lcbox_config);
        relay3Toggle = (ToggleButton) findViewById(R.id.tbtnRelay03_user_lcbox_config);
        relay4Toggle = (ToggleButton) findViewById(R.id.tbtnRelay04_user_lcbox_config);
        relay5Toggle = (ToggleButton) findViewById(R.id.tbtnRelay05_user_lcbox_config);
        sensor1Icon = (ImageView) findViewById(R.id.imgSensor1_user_lcbox_config);
        sensor2Icon = (ImageView) findViewById(R.id.imgSensor2_user_lcbox_config);
        sensor3Icon = (ImageView) findViewById(R.id.imgSensor3_user_lcbox_config);
        sensor1Text = (TextView) findViewById(R.id.txtSensor1_user_lcbox_config);
        sensor2Text = (TextView) findViewById(R.id.txtSensor2_user_lcbox_config);
        sensor3Text = (TextView) findViewById(R.id.txtSensor3_user_lcbox_config);
        relay1ScheduleIcon = (ImageView) findViewById(R.id.imgRelay01Schedule_user_lcbox_config);
        relay2ScheduleIcon = (ImageView) findViewById(R.id.imgRelay02Schedule_user_lcbox_config);
        relay3ScheduleIcon = (ImageView) findViewById(R.id.imgRelay03Schedule_user_lcbox_config);
        relay4ScheduleIcon = (ImageView) findViewById(R.id.imgRelay04Schedule_user_lcbox_config);
        relay5ScheduleIcon = (ImageView) findViewById(R.id.imgRelay05Schedule_user_lcbox_config);
        backButton = (ImageView) findViewById(R.id.imgBack_user_lcbox_config);
        houseButton = (ImageView) findViewById(R.id.imgHome_user_lcbox_config);
        historyButton = (ImageView) findViewById(R.id.imgHistory_user_lcbox_config);
        setupButton = (ImageView) findViewById(R.id.imgSetup_user_lcbox_config);
        sensorLayout = (LinearLayout) findViewById(R.id.llayoutSensorGroupRoot_user_lcbox_config);

        // The user level comes from a different session field for each kind. Level 1 is assumed
        // for kind 0 or when ApplicationIOTNoGroup's mainActive is set, and any other level hides
        // the setup button.
        byte userLevel = 1;
        switch (kind) {
            case 1: userLevel = node.kind; break;
            case 2: userLevel = node.flags; break;
            case 3: userLevel = node.level; break;
        }
        if (ApplicationIOTNoGroup.getInstance().mainActive) {
            userLevel = 1;
        }
        if (userLevel != 1) {
            setupButton.setVisibility(View.INVISIBLE);
        }

        // Packs the returned string's bytes into the key that poll replies are matched against
        String ipAddress = NetworkUtils.getLocalIpAddress(this);
        // Each byte is shifted in from the right, so a string longer than eight characters keeps
        // only its last eight bytes. A null address leaves the key at 0.
        deviceKey = 0L;
        if (ipAddress != null) {
            byte[] octets = ipAddress.getBytes();
            for (int i = 0; i < octets.length; i++) {
                deviceKey = (deviceKey << 8) | octets[i];
            }
        }

        // Device codes 307, 326 and 340 hide the sensor group.
        switch (device.deviceTypeCode) {
            case 307:
            case 326:
            case 340:
                sensorLayout.setVisibility(View.GONE);
                break;
        }

        // Every control shares clickListener, which dispatches on the view id.
        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);
        houseButton.setClickable(true);
        houseButton.setOnClickListener(clickListener);
        historyButton.setClickable(true);
        historyButton.setOnClickListener(clickListener);
        setupButton.setClickable(true);
        setupButton.setOnClickListener(clickListener);
        relay1Toggle.setClickable(true);
        relay1Toggle.setOnClickListener(clickListener);
        relay2Toggle.setClickable(true);
        relay2Toggle.setOnClickListener(clickListener);
        relay3Toggle.setClickable(true);
        relay3Toggle.setOnClickListener(clickListener);
        relay4Toggle.setClickable(true);
        relay4Toggle.setOnClickListener(clickListener);
        relay5Toggle.setClickable(true);
        relay5Toggle.setOnClickListener(clickListener);
        relay1ScheduleIcon.setClickable(true);
        relay1ScheduleIcon.setOnClickListener(clickListener);
        relay2ScheduleIcon.setClickable(true);
        relay2ScheduleIcon.setOnClickListener(clickListener);
        relay3ScheduleIcon.setClickable(true);
        relay3ScheduleIcon.setOnClickListener(clickListener);
        relay4ScheduleIcon.setClickable(true);
        relay4ScheduleIcon.setOnClickListener(clickListener);
        relay5ScheduleIcon.setClickable(true);
        relay5ScheduleIcon.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (notifier != null) notifier.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (useComboScreen) return;

        progressDialog.dismissProgress();
        if (kind != 0) {
            if (pollThread != null) {
                pollStopped = true;
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                }
                pollThread = null;
            }
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        if (retryTask != null) {
            retryTask.stop();
            retryTask = null;
        }
        progressDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }

        resumed = true;
        if (useComboScreen) return;

        foregroundReceiver.register();
        if (kind != 0) {
            long[] deviceKeys = new long[]{this.device.macAddress};
            // forceMode 2 selects the connect overload with a trailing 1.
            if (forceMode == 2) {
                NetClient.getInstance().connect(this.getApplicationContext(), node, kind, deviceKeys, dataListener, connectListener, 1);
            } else {
                NetClient.getInstance().connect(this.getApplicationContext(), node, kind, deviceKeys, dataListener, connectListener);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (useComboScreen) return;

        // Cancels the notification whose id comes from this device each time the screen becomes
        // visible.
        NotificationManager tracker = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (device != null) {
            // The notification id is the device macAddress cast to int, which keeps its low 32 bits.
            // With no device, id 1 is cancelled.
            tracker.cancel((int) device.macAddress);
        } else {
            tracker.cancel(1);
        }
    }
}
