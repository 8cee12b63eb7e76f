/*
 * Shows one device record with three relays (03, 04 and 05), each with five mode buttons and a
 * schedule icon, and sends the user's mode choices to the device over the shared NetClient
 * connection. onCreate reads the device, session and connection kind from the intent, and onResume
 * connects with recvListener and connectListener. After connecting, connectListener asks for
 * status and loads the matching record from the session; recvListener then applies incoming state
 * packets to device and redraws. A mode tap updates device, sends a relay command and redraws; for
 * modes 1 to 4 it also starts a ButtonLocker thread that disables that relay's buttons for up to
 * four seconds. The stopped flag and the three thread fields are shared between the UI thread and
 * those workers, and onPause uses them to end every locker before it disconnects.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
 * Result code -77 closes screens in a chain. The home button, dialogDismissListener and a repeated
 * onResume all set -77 and finish. onActivityResult passes any result at or below -77 up the stack
 * in the same way.
 */
public class ActivityUserLCSBLDConfig extends Activity {

    /**
     * recvListener applies a state packet only when its header.port equals a value listed here.
     * onCreate also uses 309 as the kind for the placeholder device it builds in sample mode.
     */
    public static final short[] SUPPORTED_KINDS = { 309 };

    /**
     * The working record that every refresh method reads and the mode buttons change. Any child
     * screen that returns RESULT_OK replaces it entirely.
     */
    DeviceRecord device = null;
    /**
     * Starts at -1, so the first configuration change always stores the orientation.
     * onConfigurationChanged only records it.
     */
    private int orientation = -1;
    /**
     * A copy of device taken after every applied update. recvListener filters packets by its
     * sequence, macAddress and kind, and drops packets whose decoded state equals it, so repeated
     * reports cause no redraw.
     */
    DeviceRecord deviceSnapshot = null;

    /**
     * One locker thread per relay. A new locker starts only when the last one for that relay is
     * null or has finished, so fast repeated taps never stack lockers.
     */
    private Thread relay03Thread = null;
    private Thread relay04Thread = null;
    private Thread relay05Thread = null;
    /**
     * Cancel flag shared by all three lockers. It is volatile because the UI thread writes it and
     * the worker threads read it. Setting it true ends every running locker at once, and each new
     * locker sets it back to false before starting.
     */
    private volatile boolean stopped = false;

    private DialogManager loadingDialog;
    private Receive_Foreground foregroundReceiver;

    /**
     * onResume sets this, and onCreate and onActivityResult clear it. Returning from a child
     * screen therefore reconnects. Any other second onResume, one that had no result in between,
     * finds it still true and closes the screen with -77.
     */
    private boolean resumed;
    private long deviceIdHash;

    private SettingsStore deviceStore;

    /**
     * Session from the "NODE" extra, replaced by the session passed to onConnectComplete. Its
     * timestamp is the id used in status requests and heartbeats and checked on failure packets.
     */
    GuardedConnection.SessionData node = null;
    /**
     * Connection kind. 0 means sample mode with no network traffic. Kinds 1, 3 and 2 choose
     * lineItems, frames or history as the session list that holds the device, and they also choose
     * which session field gives the user level.
     */
    private int kind = 0;

    /**
     * Non-null while a ConnectWaiter retry is in progress. onConnectComplete and onPause clear it.
     * When a failure arrives while it is set, onConnectFail treats that failure as final.
     */
    private ConnectWaiter connectRetry = null;
    /**
     * Set when a child screen returns an edited device. The next onConnectComplete then keeps that
     * record instead of reloading it from the session list, and clears the flag.
     */
    private boolean pendingDeviceReload = false;
    /**
     * The "FORCEMODE" extra, default 0. Only the value 2 changes behaviour: onResume then calls
     * the connect overload that takes a trailing argument of 1.
     */
    private int forceMode;

    TextView txtDeviceName, txtRelay03Name, txtRelay04Name, txtRelay05Name;
    ImageView imgRelay03Schedule, imgRelay04Schedule, imgRelay05Schedule;
    ImageView imgRelay03btn01, imgRelay03btn02, imgRelay03btn03, imgRelay03btn04, imgRelay03btn05;
    ImageView imgRelay04btn01, imgRelay04btn02, imgRelay04btn03, imgRelay04btn04, imgRelay04btn05;
    ImageView imgRelay05btn01, imgRelay05btn02, imgRelay05btn03, imgRelay05btn04, imgRelay05btn05;

    /**
     * Entry point for all incoming packets on this connection. data[2] selects the handling: 28
     * and 66 are state reports that update the screen, while 118 and 126 only show the
     * connection-failure alert.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData session, int protocolKind, int direction) {

            // Drops packets that arrive for a connection kind other than the current one. Kinds 1
            // and 3 also need a session object to count.
            if (protocolKind != kind) {
                return;
            }
            if (protocolKind == 1 && session == null) {
                return;
            }
            if (protocolKind == 3 && session == null) {
                return;
            }

            if (data[1] != 0x00) {
                return;
            }

            // Both type codes carry an ItemState body. Its header is checked against the snapshot,
            // and then its port is checked against SUPPORTED_KINDS.
            if (data[2] == 28 || data[2] == 66) {
                NetMessage msg = new NetMessage(data);

                NetMessage.ItemState item = new NetMessage.ItemState();

                item.parse(msg.buffer);

                // A state packet belongs to this device only when its session id and timestamp
                // equal the snapshot's sequence and macAddress, and its flags equal the snapshot's
                // kind.
                if (item.header.sessionId != deviceSnapshot.sequence || item.header.timestamp != deviceSnapshot.macAddress) {
                    return;
                }
                if (item.header.flags != deviceSnapshot.kind) {
                    return;
                }

                // Linear scan over SUPPORTED_KINDS. Any port not in the list ends handling without
                // touching device.
                boolean found = false;
                for (int i = 0; i < SUPPORTED_KINDS.length; i++) {
                    if (item.header.port == SUPPORTED_KINDS[i]) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return;
                }
                // The packet is first decoded into a throwaway record so it can be compared with
                // the snapshot. Only a difference makes device load the same packet, take a fresh
                // snapshot and redraw all four widget groups.
                DeviceRecord parsed = new DeviceRecord((short) 0);
                parsed.loadFromPacket(item);
                if (deviceSnapshot != null) {
                    if (!parsed.matchesByCode(deviceSnapshot, item.header.port)) {
                        device.loadFromPacket(item);
                        deviceSnapshot = device.copy();
                        refreshRelayNames();
                        refreshRelay03Icons();
                        refreshRelay04Icons();
                        refreshRelay05Icons();
                        refreshScheduleIcons();
                    }
                }

            } else if (data[2] == 126) {
                // Type 126 matters only on kind 2 connections, and only for minor 1 records whose
                // id equals node.timestamp. Any other 126 packet is ignored.
                if (kind != 2) {
                    return;
                }
                NetMessage msg = new NetMessage(data);
                NetMessage.LargeRecord pkt = new NetMessage.LargeRecord();
                pkt.fromBytes(msg.buffer);

                if (pkt.minor != 0x01) {
                    return;
                }
                if (pkt.id != node.timestamp) {
                    return;
                }

                // The alert's only button runs dialogDismissListener, so acknowledging this
                // failure closes the screen with -77.
                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(dialogDismissListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), 4));

            } else if (data[2] == 118) {
                NetMessage msg = new NetMessage(data);
                NetMessage.SoftKey pkt = new NetMessage.SoftKey();
                pkt.fromBytes(msg.buffer);


                // Only seq 0 for this device's sequence and macAddress ends the screen with the
                // failure alert.
                if (pkt.seq != 0) {
                    return;
                }
                if (device.sequence != pkt.header.sessionId || device.macAddress != pkt.header.timestamp) {
                    return;
                }


                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(dialogDismissListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), 4));
            }
        }


        @Override
        public void onLargeDataRecv(String key, int offset, byte[] data) {
        }
    };

    /**
     * Handles the outcome of connect calls made by onResume and by ConnectWaiter, since both
     * receive this listener.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData session, int protocolKind) {
            if (session == null) {
                return;
            }

            // A successful connect ends the retry cycle. With connectRetry cleared, a later
            // failure starts a new retry instead of being treated as final.
            connectRetry = null;

            loadingDialog.dismissProgress();

            // Asks for current state so that a state report reaches recvListener.
            requestStatus();

            node = session;
            kind = protocolKind;

            // The session list that holds device records depends on kind. For an unknown kind
            // recordList stays null and the lookup below is skipped.
            int serviceState;
            ArrayList<DeviceRecord> recordList = null;
            if (protocolKind == 1) {
                recordList = node.lineItems;
            } else if (protocolKind == 3) {
                recordList = node.frames;
            } else if (protocolKind == 2) {
                recordList = node.history;
            }
            // The first record whose sequence and macAddress both equal the device's is copied
            // into device and redrawn. When pendingDeviceReload is set, the returned device is
            // kept and only the flag is cleared.
            if (!pendingDeviceReload && recordList != null) {
                for (DeviceRecord rec : recordList) {
                    if (rec.sequence == device.sequence && rec.macAddress == device.macAddress) {
                        device.assign(rec);
                        deviceSnapshot = device.copy();
                        refreshRelayNames();
                        refreshRelay03Icons();
                        refreshRelay04Icons();
                        refreshRelay05Icons();
                        refreshScheduleIcons();
                        break;
                    }
                }
            } else if (pendingDeviceReload) {
                pendingDeviceReload = false;
            }

            // Any service state other than 2 or 3 shows the error-mode alert, which closes the
            // screen. With state 2 or 3 on a kind 2 connection, a heartbeat is sent unless
            // node.dirty is set.
            serviceState = NetClient.getInstance().getServiceState();

            if (serviceState != 2 && serviceState != 3) {
                loadingDialog.setNegativeListener(dialogDismissListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            } else if (kind == 2) {
                if (!node.dirty) {
                    sendHeartbeat(node);
                }
            }
        }

        @Override
        public void onConnectFail(int resultCode, GuardedConnection.SessionData session, int protocolKind) {
            if (session == null) {
                return;
            }
            // Ignores failures reported for another session timestamp or another connection kind.
            if (session.timestamp != node.timestamp || kind != protocolKind) {
                return;
            }

            // A failure that comes while a retry exists, or a code already at or above 10000, is
            // final. For example, code 5 with a retry pending becomes 10005, passes the test, is
            // turned back into 5 and is shown through ConnectFailText before returning.
            if (connectRetry != null) {
                resultCode = 10000 + resultCode;
            }
            if (resultCode >= 10000) {
                resultCode = resultCode - 10000;
                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(dialogDismissListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), resultCode));
                return;
            }

            if (connectRetry != null && connectRetry.isRunning()) {
                return;
            }

            // A failure that is not final keeps the spinner on screen while the retry runs.
            if (!loadingDialog.isProgressShowing()) {
                loadingDialog.showSpinner();
            }

            // The waiter gets the same session, kind, device id and listeners, so its attempts
            // report back through onConnectComplete and onConnectFail.
            connectRetry = new ConnectWaiter(ActivityUserLCSBLDConfig.this, resultCode, node, kind, new long[] { device.macAddress }, recvListener, connectListener);
            connectRetry.start();
        }

        @Override
        public void onLargeDataFail(String path, int status) {
        }
    };

    /**
     * All buttons share this listener, which dispatches on view id. The navigation buttons leave
     * or open screens; each relay has one schedule button and five mode buttons that write
     * relayNMode 0 to 4.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            int requestCode;
            switch (v.getId()) {
                case R.id.imgBack_user_lcsbld_config:
                    onBackPressed();
                    return;

                case R.id.imgHome_user_lcsbld_config:
                    // Home closes the screen with -77, and onActivityResult in each parent passes
                    // that code on.
                    setResult(-77);
                    finish();
                    return;

                case R.id.imgSetup_user_lcsbld_config:
                    // Opens the settings screen with request code 62. onActivityResult takes the
                    // device it returns.
                    intent = new Intent(ActivityUserLCSBLDConfig.this, ActivityUserLCSBLDSetting.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    requestCode = 62;
                    startActivityForResult(intent, requestCode);
                    return;

                case R.id.imgRelay03Schedule_user_lcsbld_config:
                    // Every schedule screen uses request code 63 and differs only in RELAY_INDEX:
                    // 2, 3 or 4 for relays 03, 04 or 05.
                    intent = new Intent(ActivityUserLCSBLDConfig.this, ActivityUserLCSBLDSchedule2List.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("RELAY_INDEX", 2);
                    requestCode = 63;
                    startActivityForResult(intent, requestCode);
                    return;

                // Mode 0 sends and redraws but starts no locker, so its buttons stay enabled.
                // Modes 1 to 4 also lock the row.
                case R.id.imgRelay03btn01_user_lcsbld_config:
                    device.blindInfo.relay3Mode = 0;
                    // Relay addresses 4, 8 and 16 are 1 << RELAY_INDEX for relays 03, 04 and 05.
                    // They line up with the relayScheduleBits masks read in refreshScheduleIcons.
                    sendRelayCommand(device, (short) 4, (short) 0);
                    refreshRelay03Icons();
                    return;

                case R.id.imgRelay03btn02_user_lcsbld_config:
                    device.blindInfo.relay3Mode = 1;
                    sendRelayCommand(device, (short) 4, (short) 1);
                    refreshRelay03Icons();
                    // Example: tapping mode 2 twice within four seconds sends two commands but
                    // starts only one locker, because the first one is still alive.
                    if (relay03Thread == null || !relay03Thread.isAlive()) {
                        stopped = false;
                        relay03Thread = new Thread(new ButtonLocker(2));
                        relay03Thread.start();
                    }
                    return;

                case R.id.imgRelay03btn03_user_lcsbld_config:
                    device.blindInfo.relay3Mode = 2;
                    sendRelayCommand(device, (short) 4, (short) 2);
                    refreshRelay03Icons();
                    if (relay03Thread == null || !relay03Thread.isAlive()) {
                        stopped = false;
                        relay03Thread = new Thread(new ButtonLocker(2));
                        relay03Thread.start();
                    }
                    return;

                case R.id.imgRelay03btn04_user_lcsbld_config:
                    device.blindInfo.relay3Mode = 3;
                    sendRelayCommand(device, (short) 4, (short) 3);
                    refreshRelay03Icons();
                    if (relay03Thread == null || !relay03Thread.isAlive()) {
                        stopped = false;
                        relay03Thread = new Thread(new ButtonLocker(2));
                        relay03Thread.start();
                    }
                    return;

                case R.id.imgRelay03btn05_user_lcsbld_config:
                    device.blindInfo.relay3Mode = 4;
                    sendRelayCommand(device, (short) 4, (short) 4);
                    refreshRelay03Icons();
                    if (relay03Thread == null || !relay03Thread.isAlive()) {
                        stopped = false;
                        relay03Thread = new Thread(new ButtonLocker(2));
                        relay03Thread.start();
                    }
                    return;

                case R.id.imgRelay04Schedule_user_lcsbld_config:
                    intent = new Intent(ActivityUserLCSBLDConfig.this, ActivityUserLCSBLDSchedule2List.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("RELAY_INDEX", 3);
                    requestCode = 63;
                    startActivityForResult(intent, requestCode);
                    return;

                // Relay 04 repeats the relay 03 pattern with address 8, field relay4Mode and
                // locker group 3.
                case R.id.imgRelay04btn01_user_lcsbld_config:
                    device.blindInfo.relay4Mode = 0;
                    sendRelayCommand(device, (short) 8, (short) 0);
                    refreshRelay04Icons();
                    return;

                case R.id.imgRelay04btn02_user_lcsbld_config:
                    device.blindInfo.relay4Mode = 1;
                    sendRelayCommand(device, (short) 8, (short) 1);
                    refreshRelay04Icons();
                    if (relay04Thread == null || !relay04Thread.isAlive()) {
                        stopped = false;
                        relay04Thread = new Thread(new ButtonLocker(3));
                        relay04Thread.start();
                    }
                    return;

                case R.id.imgRelay04btn03_user_lcsbld_config:
                    device.blindInfo.relay4Mode = 2;
                    sendRelayCommand(device, (short) 8, (short) 2);
                    refreshRelay04Icons();
                    if (relay04Thread == null || !relay04Thread.isAlive()) {
                        stopped = false;
                        relay04Thread = new Thread(new ButtonLocker(3));
                        relay04Thread.start();
                    }
                    return;

                case R.id.imgRelay04btn04_user_lcsbld_config:
                    device.blindInfo.relay4Mode = 3;
                    sendRelayCommand(device, (short) 8, (short) 3);
                    refreshRelay04Icons();
                    if (relay04Thread == null || !relay04Thread.isAlive()) {
                        stopped = false;
                        relay04Thread = new Thread(new ButtonLocker(3));
                        relay04Thread.start();
                    }
                    return;

                case R.id.imgRelay04btn05_user_lcsbld_config:
                    device.blindInfo.relay4Mode = 4;
                    sendRelayCommand(device, (short) 8, (short) 4);
                    refreshRelay04Icons();
                    if (relay04Thread == null || !relay04Thread.isAlive()) {
                        stopped = false;
                        relay04Thread = new Thread(new ButtonLocker(3));
                        relay04Thread.start();
                    }
                    return;

                case R.id.imgRelay05Schedule_user_lcsbld_config:
                    intent = new Intent(ActivityUserLCSBLDConfig.this, ActivityUserLCSBLDSchedule2List.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("RELAY_INDEX", 4);
                    requestCode = 63;
                    startActivityForResult(intent, requestCode);
                    return;

                // Relay 05 repeats the pattern with address 16, field relay5Mode and locker group
                // 4.
                case R.id.imgRelay05btn01_user_lcsbld_config:
                    device.blindInfo.relay5Mode = 0;
                    sendRelayCommand(device, (short) 16, (short) 0);
                    refreshRelay05Icons();
                    return;

                case R.id.imgRelay05btn02_user_lcsbld_config:
                    device.blindInfo.relay5Mode = 1;
                    sendRelayCommand(device, (short) 16, (short) 1);
                    refreshRelay05Icons();
                    if (relay05Thread == null || !relay05Thread.isAlive()) {
                        stopped = false;
                        relay05Thread = new Thread(new ButtonLocker(4));
                        relay05Thread.start();
                    }
                    return;

                case R.id.imgRelay05btn03_user_lcsbld_config:
                    device.blindInfo.relay5Mode = 2;
                    sendRelayCommand(device, (short) 16, (short) 2);
                    refreshRelay05Icons();
                    if (relay05Thread == null || !relay05Thread.isAlive()) {
                        stopped = false;
                        relay05Thread = new Thread(new ButtonLocker(4));
                        relay05Thread.start();
                    }
                    return;

                case R.id.imgRelay05btn04_user_lcsbld_config:
                    device.blindInfo.relay5Mode = 3;
                    sendRelayCommand(device, (short) 16, (short) 3);
                    refreshRelay05Icons();
                    if (relay05Thread == null || !relay05Thread.isAlive()) {
                        stopped = false;
                        relay05Thread = new Thread(new ButtonLocker(4));
                        relay05Thread.start();
                    }
                    return;

                case R.id.imgRelay05btn05_user_lcsbld_config:
                    device.blindInfo.relay5Mode = 4;
                    sendRelayCommand(device, (short) 16, (short) 4);
                    refreshRelay05Icons();
                    if (relay05Thread == null || !relay05Thread.isAlive()) {
                        stopped = false;
                        relay05Thread = new Thread(new ButtonLocker(4));
                        relay05Thread.start();
                    }
                    return;
            }
        }
    };

    /**
     * Used as the negative button on every alert in this screen, so dismissing any alert closes
     * the screen with -77.
     */
    DialogInterface.OnClickListener dialogDismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    public ActivityUserLCSBLDConfig() {
        new DialogManager.TimeoutListener() {
            @Override
            public void onTimeout() {
                stopped = true;
                if (relay03Thread != null && relay03Thread.isAlive()) {
                    relay03Thread.interrupt();
                }
                if (relay04Thread != null && relay04Thread.isAlive()) {
                    relay04Thread.interrupt();
                }
                if (relay05Thread != null && relay05Thread.isAlive()) {
                    relay05Thread.interrupt();
                }
                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(dialogDismissListener);
                loadingDialog.setNeutralListener(null);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
            }
        };
    }

    /**
     * Does nothing in sample mode. Otherwise it sends a subtype 19 message with flags2 27, whose
     * header carries node.timestamp as sessionId with every other field zero.
     */
    private void requestStatus() {
        if (kind == 0) {
            return;
        }
        NetMessage query = new NetMessage();
        query.flags2 = 27;
        NetMessage.Header queryBody = new NetMessage.Header();
        queryBody.sessionId = node.timestamp;
        queryBody.timestamp = 0;
        queryBody.port = 0;
        queryBody.flags = 0;
        query.buffer = queryBody.toBytes();
        query.subtype = 19;
        NetClient.getInstance().sendData(query.toBytes(), node, kind);
    }

    /**
     * Writes the 64-bit session timestamp into the first eight bytes of the message's own buffer,
     * lowest byte first. For example, 0x0102 gives payload[0] = 0x02, payload[1] = 0x01 and zeros
     * after that. The buffer must hold at least eight bytes. It always sends as kind 2 with
     * session.mode.
     */
    private void sendHeartbeat(GuardedConnection.SessionData session) {
        if (session == null) {
            return;
        }
        NetMessage heartbeat = new NetMessage();
        heartbeat.flags2 = 122;
        heartbeat.subtype = 0x08;
        byte[] payload = heartbeat.buffer;
        long nodeId = session.timestamp;
        // node id, little-endian
        payload[0] = (byte) ((nodeId) & 0xFF);
        payload[1] = (byte) ((nodeId >> 8) & 0xFF);
        payload[2] = (byte) ((nodeId >> 16) & 0xFF);
        payload[3] = (byte) ((nodeId >> 24) & 0xFF);
        payload[4] = (byte) ((nodeId >> 32) & 0xFF);
        payload[5] = (byte) ((nodeId >> 40) & 0xFF);
        payload[6] = (byte) ((nodeId >> 48) & 0xFF);
        payload[7] = (byte) ((nodeId >> 56) & 0xFF);
        NetClient.getInstance().sendData(heartbeat.toBytes(), session, 2, session.mode);
    }

    /**
     * Does nothing in sample mode or for a null target, so sample-mode taps change only the icons.
     * The header is stamped from target, address selects the relay bit and beta carries the mode
     * from 0 to 4.
     */
    private void sendRelayCommand(DeviceRecord target, short relayAddr, short relayCmd) {
        if (kind == 0) {
            return;
        }
        if (target == null) {
            return;
        }
        NetMessage cmd = new NetMessage();
        cmd.flags = 0x04;
        cmd.flags2 = 21;

        NetMessage.AddressInfo cmdData = new NetMessage.AddressInfo();
        target.storeStamp(cmdData.header);
        cmdData.address = relayAddr;
        cmdData.beta = relayCmd;
        // The host field is always 20 bytes: a shorter phone number is zero-padded and a longer
        // one is cut at byte 20. For example, a 10-character number gives 10 bytes followed by 10
        // zeros. getBytes uses the platform default charset.
        cmdData.host = Arrays.copyOf(deviceStore.getUserPhoneNumber().getBytes(), 20);
        cmd.buffer = cmdData.toBytes();
        cmd.subtype = 43;
        byte[] packed = cmd.toBytes();
        NetClient.getInstance().sendData(packed, node, kind);
    }

    /**
     * Copies the device name and the three relay names into their labels. It runs together with
     * the icon refreshes whenever device is replaced.
     */
    private void refreshRelayNames() {
        txtDeviceName.setText(device.name);
        txtRelay03Name.setText(device.blindInfo.relay3Name);
        txtRelay04Name.setText(device.blindInfo.relay4Name);
        txtRelay05Name.setText(device.blindInfo.relay5Name);
    }

    /**
     * Gives the highlight drawable (relay2) to the one button whose index is mode + 1 and the
     * plain drawable to the other four. Mode 4 returns early so btn05 keeps its highlight; every
     * other case falls through to reset btn05. For example, mode 2 highlights btn03 only, and an
     * unknown mode such as 7 highlights none.
     */
    private void refreshRelay03Icons() {
        switch (device.blindInfo.relay3Mode) {
            case 0:
                imgRelay03btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                imgRelay03btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;

            case 1:
                imgRelay03btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                imgRelay03btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;

            case 2:
                imgRelay03btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                imgRelay03btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;

            case 3:
                imgRelay03btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                break;

            case 4:
                imgRelay03btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn05.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                return;

            default:
                imgRelay03btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay03btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;
        }
        imgRelay03btn05.setImageResource(R.drawable.selector_item_button_hgbox_relay);
    }

    /**
     * Same mapping as refreshRelay03Icons, driven by relay4Mode.
     */
    private void refreshRelay04Icons() {
        switch (device.blindInfo.relay4Mode) {
            case 0:
                imgRelay04btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                imgRelay04btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;

            case 1:
                imgRelay04btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                imgRelay04btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;

            case 2:
                imgRelay04btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                imgRelay04btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;

            case 3:
                imgRelay04btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                break;

            case 4:
                imgRelay04btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn05.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                return;

            default:
                imgRelay04btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay04btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;
        }
        imgRelay04btn05.setImageResource(R.drawable.selector_item_button_hgbox_relay);
    }

    /**
     * Same mapping as refreshRelay03Icons, driven by relay5Mode.
     */
    private void refreshRelay05Icons() {
        switch (device.blindInfo.relay5Mode) {
            case 0:
                imgRelay05btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                imgRelay05btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;

            case 1:
                imgRelay05btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                imgRelay05btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;

            case 2:
                imgRelay05btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                imgRelay05btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;

            case 3:
                imgRelay05btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                break;

            case 4:
                imgRelay05btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn05.setImageResource(R.drawable.selector_item_button_hgbox_relay2);
                return;

            default:
                imgRelay05btn01.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn02.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn03.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                imgRelay05btn04.setImageResource(R.drawable.selector_item_button_hgbox_relay);
                break;
        }
        imgRelay05btn05.setImageResource(R.drawable.selector_item_button_hgbox_relay);
    }

    private void refreshScheduleIcons() {
        // Guards the sample and no-extra paths in onCreate, where device may still be null when
        // this runs.
        if (device == null) {
            return;
        }
        // Bits 0x04, 0x08 and 0x10 of relayScheduleBits mark a schedule on relays 03, 04 and 05. For example,
        // relayScheduleBits 0x0C turns on the icons for 03 and 04 and leaves 05 off.
        int relay3Sched = (device.blindInfo.relayScheduleBits & 4) > 0 ? 1 : 0;
        int relay4Sched = (device.blindInfo.relayScheduleBits & 8) > 0 ? 1 : 0;
        int relay5Sched = (device.blindInfo.relayScheduleBits & 0x10) > 0 ? 1 : 0;

        if (relay3Sched == 1) {
            imgRelay03Schedule.setImageResource(R.drawable.img_lcb_schedule_on);
        } else {
            imgRelay03Schedule.setImageResource(R.drawable.img_lcb_schedule_off);
        }
        if (relay4Sched == 1) {
            imgRelay04Schedule.setImageResource(R.drawable.img_lcb_schedule_on);
        } else {
            imgRelay04Schedule.setImageResource(R.drawable.img_lcb_schedule_off);
        }
        if (relay5Sched == 1) {
            imgRelay05Schedule.setImageResource(R.drawable.img_lcb_schedule_on);
        } else {
            imgRelay05Schedule.setImageResource(R.drawable.img_lcb_schedule_off);
        }
    }

    /**
     * Any result of -77 or below closes this screen with the same code. Otherwise resumed is
     * cleared so that the following onResume reconnects instead of finishing.
     */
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
            case 62: // REQ_SETTING
                // The returned device replaces the current one, and pendingDeviceReload stops the
                // next connect from overwriting it with the session's older copy.
                if (data != null && resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    device = (DeviceRecord) extras.getSerializable("DEVICE");
                    deviceSnapshot = device.copy();
                    pendingDeviceReload = true;
                }
                break;

            case 63: // REQ_SCHEDULE
                // Handled like request 62, but the schedule icons are redrawn at once because the
                // schedule screen can change relayScheduleBits.
                if (data != null && resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    device = (DeviceRecord) extras.getSerializable("DEVICE");
                    deviceSnapshot = device.copy();
                    pendingDeviceReload = true;
                    refreshScheduleIcons();
                }
                break;
        }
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
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_user_lcsbld_config);
        forceMode = getIntent().getIntExtra("FORCEMODE", 0);

        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);

        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // Sample mode without a device extra builds a placeholder of kind 309, so the refresh
        // calls below have a record to read.
        if (kind == 0 && device == null) {
            device = new DeviceRecord((short) 309);
        }
        if (device != null) {
            deviceSnapshot = device.copy();
        }

        loadingDialog = new DialogManager(this);
        // The receiver is tied to device here; onResume registers it and onPause unregisters it.
        foregroundReceiver = new Receive_Foreground(this, device);
        deviceStore = new SettingsStore(getApplicationContext());

        resumed = false;

        txtDeviceName = (TextView) findViewById(R.id.txtDeviceName_user_lcsbld_config);
        txtRelay03Name = (TextView) findViewById(R.id.txtRelay03Name_user_lcsbld_config);
        txtRelay04Name = (TextView) findViewById(R.id.txtRelay04Name_user_lcsbld_config);
        txtRelay05Name = (TextView) findViewById(R.id.txtRelay05Name_user_lcsbld_config);

        imgRelay03Schedule = (ImageView) findViewById(R.id.imgRelay03Schedule_user_lcsbld_config);
        imgRelay04Schedule = (ImageView) findViewById(R.id.imgRelay04Schedule_user_lcsbld_config);
        imgRelay05Schedule = (ImageView) findViewById(R.id.imgRelay05Schedule_user_lcsbld_config);

        imgRelay03btn01 = (ImageView) findViewById(R.id.imgRelay03btn01_user_lcsbld_config);
        imgRelay03btn02 = (ImageView) findViewById(R.id.imgRelay03btn02_user_lcsbld_config);
        imgRelay03btn03 = (ImageView) findViewById(R.id.imgRelay03btn03_user_lcsbld_config);
        imgRelay03btn04 = (ImageView) findViewById(R.id.imgRelay03btn04_user_lcsbld_config);
        imgRelay03btn05 = (ImageView) findViewById(R.id.imgRelay03btn05_user_lcsbld_config);

        imgRelay04btn01 = (ImageView) findViewById(R.id.imgRelay04btn01_user_lcsbld_config);
        imgRelay04btn02 = (ImageView) findViewById(R.id.imgRelay04btn02_user_lcsbld_config);
        imgRelay04btn03 = (ImageView) findViewById(R.id.imgRelay04btn03_user_lcsbld_config);
        imgRelay04btn04 = (ImageView) findViewById(R.id.imgRelay04btn04_user_lcsbld_config);
        imgRelay04btn05 = (ImageView) findViewById(R.id.imgRelay04btn05_user_lcsbld_config);

        imgRelay05btn01 = (ImageView) findViewById(R.id.imgRelay05btn01_user_lcsbld_config);
        imgRelay05btn02 = (ImageView) findViewById(R.id.imgRelay05btn02_user_lcsbld_config);
        imgRelay05btn03 = (ImageView) findViewById(R.id.imgRelay05btn03_user_lcsbld_config);
        imgRelay05btn04 = (ImageView) findViewById(R.id.imgRelay05btn04_user_lcsbld_config);
        imgRelay05btn05 = (ImageView) findViewById(R.id.imgRelay05btn05_user_lcsbld_config);

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_lcsbld_config);
        ImageView imgHome = (ImageView) findViewById(R.id.imgHome_user_lcsbld_config);
        ImageView imgSetup = (ImageView) findViewById(R.id.imgSetup_user_lcsbld_config);

        // The user level comes from the session field that matches the kind, and it defaults to 1.
        // mainActive forces it to 1. Any value other than 1 hides the setup button; for example,
        // kind 2 with node.flags 3 hides it unless mainActive is set.
        byte userLevel = 1;
        if (kind == 1) {
            userLevel = node.kind;
        } else if (kind == 2) {
            userLevel = node.flags;
        } else if (kind == 3) {
            userLevel = node.level;
        }
        if (ApplicationIOTNoGroup.getInstance().mainActive) {
            userLevel = 1;
        }
        if (userLevel != 1) {
            imgSetup.setVisibility(ImageView.INVISIBLE);
        }

        String localIP = NetworkUtils.getLocalIpAddress(this);
        if (localIP != null) {
            byte[] ipBytes = localIP.getBytes();
            long hash = 0;
            for (int i = 0; i < ipBytes.length; i++) {
                hash = (hash << 8) | ipBytes[i];
            }
            this.deviceIdHash = hash;
        }

        // No connection kind: show sample values
        if (kind == 0) {
            // The sample device uses sequence and macAddress 77. Its payload is zero-padded to 13
            // bytes.
            device.sequence = 77;
            device.macAddress = 77;
            // The label strings below are sample names for the device and its three relays, shown
            // only in this mode.
            device.payload = Arrays.copyOf("ASR0QooYA".getBytes(), 13);
            device.name = "綠光盒子";
            device.blindInfo.relay3Name = "開關1";
            device.blindInfo.relay4Name = "開關2";
            device.blindInfo.relay5Name = "開關3";
            refreshRelayNames();
            refreshRelay03Icons();
            refreshRelay04Icons();
            refreshRelay05Icons();
            refreshScheduleIcons();
        }

        // Every clickable view shares buttonClickListener, so each view id used here needs a
        // matching case in its switch.
        imgBack.setClickable(true);
        imgBack.setOnClickListener(buttonClickListener);
        imgHome.setClickable(true);
        imgHome.setOnClickListener(buttonClickListener);
        imgSetup.setClickable(true);
        imgSetup.setOnClickListener(buttonClickListener);

        imgRelay03Schedule.setClickable(true);
        imgRelay03Schedule.setOnClickListener(buttonClickListener);
        imgRelay04Schedule.setClickable(true);
        imgRelay04Schedule.setOnClickListener(buttonClickListener);
        imgRelay05Schedule.setClickable(true);
        imgRelay05Schedule.setOnClickListener(buttonClickListener);

        imgRelay03btn01.setClickable(true);
        imgRelay03btn01.setOnClickListener(buttonClickListener);
        imgRelay03btn02.setClickable(true);
        imgRelay03btn02.setOnClickListener(buttonClickListener);
        imgRelay03btn03.setClickable(true);
        imgRelay03btn03.setOnClickListener(buttonClickListener);
        imgRelay03btn04.setClickable(true);
        imgRelay03btn04.setOnClickListener(buttonClickListener);
        imgRelay03btn05.setClickable(true);
        imgRelay03btn05.setOnClickListener(buttonClickListener);

        imgRelay04btn01.setClickable(true);
        imgRelay04btn01.setOnClickListener(buttonClickListener);
        imgRelay04btn02.setClickable(true);
        imgRelay04btn02.setOnClickListener(buttonClickListener);
        imgRelay04btn03.setClickable(true);
        imgRelay04btn03.setOnClickListener(buttonClickListener);
        imgRelay04btn04.setClickable(true);
        imgRelay04btn04.setOnClickListener(buttonClickListener);
        imgRelay04btn05.setClickable(true);
        imgRelay04btn05.setOnClickListener(buttonClickListener);

        imgRelay05btn01.setClickable(true);
        imgRelay05btn01.setOnClickListener(buttonClickListener);
        imgRelay05btn02.setClickable(true);
        imgRelay05btn02.setOnClickListener(buttonClickListener);
        imgRelay05btn03.setClickable(true);
        imgRelay05btn03.setOnClickListener(buttonClickListener);
        imgRelay05btn04.setClickable(true);
        imgRelay05btn04.setOnClickListener(buttonClickListener);
        imgRelay05btn05.setClickable(true);
        imgRelay05btn05.setOnClickListener(buttonClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The store opened in onCreate is closed here, after which sendRelayCommand can no longer
        // read the phone number.
        if (deviceStore != null) {
            deviceStore.close();
        }
    }

    @Override
    protected void onPause() {
        // The lockers stop first: stopped ends their loops and interrupt cuts short the current 40
        // ms sleep. The connection is dropped only when kind is nonzero, and a pending retry is
        // stopped so it cannot reconnect after the screen has paused.
        super.onPause();
        loadingDialog.dismissProgress();
        stopped = true;
        if (relay03Thread != null && relay03Thread.isAlive()) {
            relay03Thread.interrupt();
        }
        if (relay04Thread != null && relay04Thread.isAlive()) {
            relay04Thread.interrupt();
        }
        if (relay05Thread != null && relay05Thread.isAlive()) {
            relay05Thread.interrupt();
        }
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        if (connectRetry != null) {
            connectRetry.stop();
            connectRetry = null;
        }
        loadingDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        // The connection opened here is closed in onPause, so each visible period gets its own
        // connection. The device's macAddress is the only id passed.
        super.onResume();
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        foregroundReceiver.register();
        if (kind != 0) {
            long[] deviceIds = new long[] { device.macAddress };
            if (forceMode == 2) {
                NetClient.getInstance().connect(getApplicationContext(), node, kind, deviceIds, recvListener, connectListener, 1);
            } else {
                NetClient.getInstance().connect(getApplicationContext(), node, kind, deviceIds, recvListener, connectListener);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NotificationManager nm = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
        if (device != null) {
            // The notification id is macAddress cast to int, so only the low 32 bits count. For
            // example, 0x100000005 cancels id 5. Without a device, id 1 is cancelled.
            nm.cancel((int) device.macAddress);
        } else {
            nm.cancel(1);
        }
    }

    /**
     * Temporarily disables the five mode buttons of one relay. Groups 2, 3 and 4 stand for relays
     * 03, 04 and 05, using the same numbers as RELAY_INDEX, and any other group returns at once.
     * The disable and enable steps run on the UI thread and the wait runs on this worker.
     */
    class ButtonLocker implements Runnable {
        int relayGroup;

        public ButtonLocker(int group) {
            relayGroup = group;
        }

        @Override
        public void run() {
            // If stopped is already set when the thread starts, the buttons are never disabled, so
            // no re-enable is needed.
            if (stopped) {
                return;
            }
            if (relayGroup < 2 || relayGroup >= 5) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (relayGroup) {
                        case 2:
                            imgRelay03btn01.setEnabled(false);
                            imgRelay03btn02.setEnabled(false);
                            imgRelay03btn03.setEnabled(false);
                            imgRelay03btn04.setEnabled(false);
                            imgRelay03btn05.setEnabled(false);
                            break;
                        case 3:
                            imgRelay04btn01.setEnabled(false);
                            imgRelay04btn02.setEnabled(false);
                            imgRelay04btn03.setEnabled(false);
                            imgRelay04btn04.setEnabled(false);
                            imgRelay04btn05.setEnabled(false);
                            break;
                        case 4:
                            imgRelay05btn01.setEnabled(false);
                            imgRelay05btn02.setEnabled(false);
                            imgRelay05btn03.setEnabled(false);
                            imgRelay05btn04.setEnabled(false);
                            imgRelay05btn05.setEnabled(false);
                            break;
                    }
                }
            });

            // Waits up to 100 ticks of 40 ms, which is four seconds, checking stopped before and
            // after each sleep. For example, if onPause sets stopped after about 1.2 s, the loop
            // breaks near tick 30.
            for (int tick = 0; tick < 100 && !stopped; tick++) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                }
                if (stopped) {
                    break;
                }
            }

            // Runs whether the wait finished or was stopped, so the buttons are always enabled
            // again once they have been disabled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (relayGroup) {
                        case 2:
                            imgRelay03btn01.setEnabled(true);
                            imgRelay03btn02.setEnabled(true);
                            imgRelay03btn03.setEnabled(true);
                            imgRelay03btn04.setEnabled(true);
                            imgRelay03btn05.setEnabled(true);
                            break;
                        case 3:
                            imgRelay04btn01.setEnabled(true);
                            imgRelay04btn02.setEnabled(true);
                            imgRelay04btn03.setEnabled(true);
                            imgRelay04btn04.setEnabled(true);
                            imgRelay04btn05.setEnabled(true);
                            break;
                        case 4:
                            imgRelay05btn01.setEnabled(true);
                            imgRelay05btn02.setEnabled(true);
                            imgRelay05btn03.setEnabled(true);
                            imgRelay05btn04.setEnabled(true);
                            imgRelay05btn05.setEnabled(true);
                            break;
                    }
                }
            });
        }
    }
}
