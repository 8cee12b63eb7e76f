/*
 * Shows a guard box's five relay toggles, three sensor lights and up to eight camera streams, and
 * keeps them in step with the box through NetClient. onResume connects, and
 * connectListener.onConnectComplete then requests device status, refreshes the record, builds the
 * camera list from the channel's camera ids and starts streamRunnable on a new thread.
 * largeDataListener.onRecv applies incoming status reports to device and savedDevice and moves the
 * shared streamState forward. The stream thread polls that state through steps 1 to 5 (open the
 * relay task, ask the server to reach the box, ex-port connect, media request, start the render)
 * and sends a stop request when it leaves its loop. onPause stops streaming and disconnects, and a
 * later resume with no activity result in between finishes with result -77.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.TcpBridge;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.view.dvr.BaseActivitySplit;
import com.box.satrizon.widget.view.dvr.LiveGridPagerAdapter;
import com.box.satrizon.widget.view.dvr.RenderViewPager;
import com.box.satrizon.widget.view.dvr.RtspChannelPool;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

// guard box outside view: relays, sensors and camera streams
public class ActivityUserHomeGuardBoxConfigOutside extends BaseActivitySplit {
    /**
     * Read from the FORCEMODE extra; only the value 2 changes anything, making onResume pass an
     * extra argument 1 to NetClient.connect.
     */
    private int forceMode;
    /**
     * Camera macAddress from the CAMERA_ID extra. The first connect that finds this camera makes
     * it the current camera and then clears the field to 0, so later reconnects start on the first
     * camera.
     */
    private long cameraId;
    // target guard box
    DeviceRecord device;
    // copy
    DeviceRecord savedDevice;
    // parent node
    GuardedConnection.SessionData node;
    // link kind
    private int kind;
    // resume state
    private boolean wasResumed;
    /**
     * Set when the settings screen returned a record, so the next onConnectComplete keeps that
     * record instead of overwriting it from the connection's list; it is cleared once used.
     */
    private boolean reloadPending;
    /**
     * Supplies the identify id for the server ex-port connect and the phone number for relay
     * commands; closed in onDestroy.
     */
    private SettingsStore connectionHelper;
    // camera slots
    private DeviceRecord[] cameras;
    /**
     * Number of filled leading slots in cameras, also used as the pager's page count.
     */
    private int cameraCount;
    /**
     * Index into cameras that a new stream thread streams; it also matches the pager position and
     * sets the bridge port (currentCamera + 5990).
     */
    private int currentCamera;
    /**
     * Local TCP bridge used when connectMode is above 0. onLargeDataRecv passes relay task data
     * into it, and data arriving on its port is passed back to task 51501.
     */
    private TcpBridge streamReceiver;
    /**
     * Thread running streamRunnable; before a new one is started, the old one is stopped by
     * setting streamStopped and waiting until it is no longer alive.
     */
    private Thread streamThread;
    /**
     * Set by back, pause and the exit dialog, and cleared in onResume. While set, onLargeDataRecv
     * drops data and state 0 of the stream thread stops it.
     */
    private boolean closing;
    /**
     * Exit flag polled by the stream thread before and after each step; while set, no stream data
     * is forwarded in either direction.
     */
    private boolean streamStopped;
    private LiveGridPagerAdapter pagerAdapter;
    private RenderViewPager viewPager;
    /**
     * Pager position last selected; sent as arg2 in the layout message after a stream starts.
     */
    private int currentPage = 0;
    /**
     * Only records the last orientation from onConfigurationChanged; nothing else reads it.
     */
    private int orientation = -1;
    /**
     * Written by the stream thread and by network callbacks, hence volatile. 1 opens the relay
     * task, 2 waits for the box, 3 sends the ex-port connect, 4 waits for the media reply, 5
     * starts rendering and 0 idles.
     */
    private volatile int streamState;
    /**
     * 2 on a kind 2 link, 0 on a Wi-Fi name starting with SK- when kind is not 3, otherwise 1.
     * Only modes 1 and 2 create the local bridge and open a relay task.
     */
    private int connectMode;
    ImageView splitButton;
    // reconnect task
    private ConnectWaiter connectTask;
    /**
     * Poll counter for states 2 and 4. A request is sent when it is 0; it then counts up past
     * maxRetry and drops back to 0, which resends the request.
     */
    private volatile int retryCount;
    // views
    TextView deviceNameText;
    ToggleButton relay1Toggle;
    TextView relay1Label;
    ToggleButton relay2Toggle;
    TextView relay2Label;
    ToggleButton relay3Toggle;
    TextView relay3Label;
    ToggleButton relay4Toggle;
    TextView relay4Label;
    ToggleButton relay5Toggle;
    TextView relay5Label;
    ImageView sensor1Icon;
    TextView sensor1Label;
    ImageView sensor2Icon;
    TextView sensor2Label;
    ImageView sensor3Icon;
    TextView sensor3Label;
    // Alert dialog
    private DialogHelper dialogHelper;
    // broadcast
    private Receive_Foreground foregroundReceiver;
    // accepted status codes
    public static final short[] acceptedCommands = new short[] { 0x0132 };
    // data response listener
    NetClient.RecvListener largeDataListener = new NetClient.RecvListener() {

        // Two-way pump between the relay task on port 51501 and the local bridge on the current
        // camera's port. Nothing moves once closing or streamStopped is set.
        @Override
        public void onLargeDataRecv(String mac, int port, byte[] data) {
            if (closing) {
                return;
            }
            // Same value as bridgePort in streamRunnable; camera 2 gives 5992.
            int currentPort = currentCamera + 5990;
            // Data from the relay task goes to the local bridge, where the renderer reads it.
            if (port == 51501) {
                if (data.length == 262) {
                    // 262-byte packets starting with bytes 0x24, 0x00, 0x69 are dropped here
                    // instead of being passed to the bridge.
                    if (data[0] == 0x24 && data[1] == 0 && data[2] == 0x69) {
                        return;
                    }
                }
                // With no bridge (connectMode 0, or before state 1 ran), relay data is discarded.
                if (streamReceiver != null) {
                    if (streamStopped) {
                        return;
                    }
                    streamReceiver.send(data);
                }
            } else if (port == currentPort) {
                if (streamStopped) {
                    return;
                }
                // Data the renderer wrote to the bridge is sent back into relay task 51501.
                NetClient.getInstance().sendTaskData(51501, data);
            }
        }

        // Handles messages only for this activity's link kind, choosing the branch by data[2] when
        // data[1] is 0. Reports refresh the relay and sensor state, and codes 123 and 97 advance
        // the stream thread's streamState.
        @Override
        public void onRecv(final byte[] data, final GuardedConnection.SessionData pairing, final int kind, int subKind) {
            // TCP notification
            if (kind != ActivityUserHomeGuardBoxConfigOutside.this.kind) {
                return;
            }
            // Links of kind 1 and 3 need a pairing session to accept a message; kind 2 messages
            // pass with a null one.
            if (kind == 1 && pairing == null) {
                return;
            }
            if (kind == 3 && pairing == null) {
                return;
            }
            // Only messages with data[1] equal to 0 are handled; all others fall through with no
            // effect.
            if (data[1] == 0x00) {
                if (data[2] == 28 || data[2] == 0x42) {
                    // device status report
                    NetMessage response = new NetMessage(data);
                    // Codes 28 and 0x42 share this branch: the body is parsed as a PlayerProfile
                    // whose header names the box and command port.
                    NetMessage.PlayerProfile status = new NetMessage.PlayerProfile();
                    status.fromBytes(response.buffer);
                    // A report only applies when its header names the saved box by sequence,
                    // macAddress and kind, and its port is in acceptedCommands.
                    if (status.header.sessionId != ActivityUserHomeGuardBoxConfigOutside.this.savedDevice.sequence
                            || status.header.timestamp != ActivityUserHomeGuardBoxConfigOutside.this.savedDevice.macAddress
                            || status.header.flags != ActivityUserHomeGuardBoxConfigOutside.this.savedDevice.kind) {
                        return;
                    }
                    boolean valid = false;
                    for (int i = 0, max = acceptedCommands.length; i < max; i++) {
                        if (status.header.port == acceptedCommands[i]) {
                            valid = true;
                            break;
                        }
                    }
                    if (valid == false) {
                        return;
                    }
                    // get new info
                    DeviceRecord newStatus = new DeviceRecord((short) 0x1b);
                    newStatus.loadFrom(status);
                    if (ActivityUserHomeGuardBoxConfigOutside.this.savedDevice == null) {
                        return;
                    }
                    // When matchesByCode reports a match against savedDevice for this port, the
                    // report is dropped without redrawing.
                    if (newStatus.matchesByCode(ActivityUserHomeGuardBoxConfigOutside.this.savedDevice, status.header.port)) {
                        return;
                    }
                    // Otherwise device takes the report and savedDevice becomes a fresh copy of
                    // it, so the next report is compared with these values.
                    ActivityUserHomeGuardBoxConfigOutside.this.device.loadFrom(status);
                    ActivityUserHomeGuardBoxConfigOutside.this.savedDevice = ActivityUserHomeGuardBoxConfigOutside.this.device
                            .copy();
                    ActivityUserHomeGuardBoxConfigOutside.this.updateComponent();
                } else if (data[2] == -77 || data[2] == -70) {
                    // device state update
                    NetMessage message = new NetMessage(data);
                    // Codes -77 and -70 carry a StatusBlock; it goes through the same header and
                    // port checks but is applied without the matchesByCode comparison.
                    NetMessage.StatusBlock statusBlock = new NetMessage.StatusBlock();
                    statusBlock.fromBytes(message.buffer);
                    if (statusBlock.header.sessionId != ActivityUserHomeGuardBoxConfigOutside.this.savedDevice.sequence
                            || statusBlock.header.timestamp != ActivityUserHomeGuardBoxConfigOutside.this.savedDevice.macAddress
                            || statusBlock.header.flags != ActivityUserHomeGuardBoxConfigOutside.this.savedDevice.kind) {
                        return;
                    }
                    boolean valid = false;
                    for (int i = 0, max = acceptedCommands.length; i < max; i++) {
                        if (statusBlock.header.port == acceptedCommands[i]) {
                            valid = true;
                            break;
                        }
                    }
                    if (valid == false) {
                        return;
                    }
                    // Both records are loaded from the block so savedDevice stays in step without
                    // making a new copy.
                    ActivityUserHomeGuardBoxConfigOutside.this.device.loadFrom(statusBlock);
                    ActivityUserHomeGuardBoxConfigOutside.this.savedDevice.loadFrom(statusBlock);
                    ActivityUserHomeGuardBoxConfigOutside.this.updateComponent();
                } else if (data[2] == 126) {
                    // Code 126 only matters on a server link (kind 2).
                    if (ActivityUserHomeGuardBoxConfigOutside.this.kind != 2) {
                        return;
                    }
                    NetMessage netid = new NetMessage(data);
                    NetMessage.LargeRecord packet = new NetMessage.LargeRecord();
                    packet.fromBytes(netid.buffer);
                    // Only minor 1 addressed to this connection's node.timestamp raises the
                    // failure alert, whose button leaves with result -77.
                    if (packet.minor != 1) {
                        return;
                    }
                    if (packet.id != node.timestamp) {
                        return;
                    }
                    // A spinner left by a reconnect is closed before the alert opens.
                    dialogHelper.dismissProgress();
                    dialogHelper.setNegativeListener(homeDialogListener);
                    dialogHelper.setPositiveListener(null);
                    dialogHelper.showAlert(true,
                            getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                } else if (data[2] == 118) {
                    // Code 118 carries a FlagBlock.
                    NetMessage netid = new NetMessage(data);
                    NetMessage.FlagBlock dataInfo = new NetMessage.FlagBlock();
                    dataInfo.fromBytes(netid.buffer);
                    // Any nonzero flag is ignored.
                    if (dataInfo.flag != 0x00) {
                        return;
                    }
                    // Only flag 0 for this box's sequence and macAddress raises the alert. The home
                    // listener then leaves with result -77.
                    if (device.sequence != dataInfo.header.sessionId || device.macAddress != dataInfo.header.timestamp) {
                        return;
                    }

                    dialogHelper.dismissProgress();
                    dialogHelper.setNegativeListener(homeDialogListener);
                    dialogHelper.setPositiveListener(null);
                    dialogHelper.showAlert(true,
                            getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                } else if (data[2] == 123) {
                    // box connected, continue with the ex-port connect
                    if (streamThread == null || !streamThread.isAlive() || streamState != 2) {
                        return;
                    }
                    // Code 123 moves the thread from waiting (state 2) to the ex-port connect
                    // (state 3) only while a live thread is waiting there; retryCount is reset so
                    // state 4 starts counting from 0.
                    streamState = 3;
                    retryCount = 0;
                } else if (data[2] == 97) {
                    // response for media connect request
                    NetMessage sipResponse = new NetMessage(data);
                    // Code 97 is the reply to the media request sent in state 4; its payload
                    // starts with a BytePair giving the request kind and status.
                    NetMessage.LargeRecord media = new NetMessage.LargeRecord();
                    media.fromBytes(sipResponse.buffer);
                    NetMessage.BytePair info = new NetMessage.BytePair();
                    info.readFrom(media.payload, 0);
                    // Minor 0 means the media connect failed; the alert's button finishes the
                    // screen through exitDialogListener.
                    if (media.minor == 0) {
                        dialogHelper.setNegativeListener(exitDialogListener);
                        dialogHelper.setPositiveListener(null);
                        dialogHelper.showAlert(true,
                                getString(R.string.dialog_title_message),
                                getString(R.string.act_user_doorbell_media_mediaConnFail));
                        return;
                    }
                    // Kind 6 answers the start request sent in state 4, and kind 7 answers the
                    // stop request sent when the thread ends.
                    switch (info.kind) {
                        case 6:
                            // Any status other than 1 lets the thread go on to state 5 and start
                            // rendering; status 1 leaves it in state 4 and shows the media-in-use
                            // alert.
                            if (info.status != 1) {
                                // move to streaming state
                                AppLogger.logInfo("ActivityUserHomeGuardBoxConfigOutside", "recv request:start");
                                streamState = 5;
                                retryCount = 0;
                            } else {
                                // media is used by other
                                dialogHelper.setNegativeListener(exitDialogListener);
                                dialogHelper.setPositiveListener(null);
                                dialogHelper.showAlert(true,
                                        getString(R.string.dialog_title_message),
                                        getString(R.string.act_user_doorbell_media_mediaConnUsed));
                            }
                            break;
                        // The stop reply is only logged; the thread that sent the stop has already
                        // ended.
                        case 7:
                            AppLogger.logInfo("ActivityUserHomeGuardBoxConfigOutside", "recv request:stop");
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };
    // connection success process listener
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        // Runs on each successful connect or reconnect: refresh the record, rebuild the camera
        // slots, restart streaming and check the service mode. A null session is ignored.
        @Override
        public void onConnectComplete(GuardedConnection.SessionData connData, int kind) {
            if (connData == null) {
                return;
            }
            // Clearing connectTask ends the reconnect wait, so a later failure starts a new wait
            // instead of being counted as final in onConnectFail.
            connectTask = null;
            dialogHelper.dismissProgress();
            // send request command
            sendGetDeviceCommand();
            node = connData;
            ActivityUserHomeGuardBoxConfigOutside.this.kind = kind;
            // get camera list
            ArrayList<DeviceRecord> cameraLinks = null;
            // The camera records come from a different session list per link kind: lineItems for
            // 1, frames for 3, history for 2. Any other kind leaves the list null and no cameras
            // are set.
            if (kind == 1) {
                cameraLinks = connData.lineItems;
            } else if (kind == 3) {
                cameraLinks = connData.frames;
            } else if (kind == 2) {
                cameraLinks = connData.history;
            }
            // restore update state after reconnect
            if (reloadPending == false) {
                // copy refresh
                if (cameraLinks != null) {
                    // The record whose sequence, macAddress and kind match device replaces
                    // device's values, savedDevice is copied from it and the screen is redrawn;
                    // only the first match is used.
                    for (DeviceRecord lineItem : cameraLinks) {
                        // restore target
                        if (lineItem.sequence == device.sequence
                                && lineItem.macAddress == device.macAddress
                                && lineItem.kind == device.kind) {
                            device.assign(lineItem);
                            savedDevice = device.copy();
                            updateComponent();
                            break;
                        }
                    }
                }
            } else {
                // The record returned by settings is kept this once, and the flag is cleared so
                // the next reconnect refreshes from the list again.
                reloadPending = false;
            }
            // set camera list
            int currentNo = -1;
            // Slots are cleared first so cameras removed since the last connect do not linger past
            // cameraCount.
            Arrays.fill(cameras, null);
            if (cameraLinks != null && device != null) {
                int cameraNo = 0;
                // Each of the 8 channel ids with a matching record fills the next free slot. With
                // ids {0, A, 0, B, 0, 0, 0, 0}, A's record goes to cameras[0], B's to cameras[1],
                // and cameraCount becomes 2.
                for (int i = 0; i < 8; i++) {
                    // camera id of this channel
                    long mac = device.channelConfig.cameraIds[i];
                    if (mac == 0) {
                        continue;
                    }
                    // exist
                    for (DeviceRecord lineItem : cameraLinks) {
                        // A record only counts as this channel's camera if deviceTypeCode is 19, macAddress
                        // equals the channel's id and userRight is positive. Only the first such
                        // record is used.
                        if (lineItem.deviceTypeCode != 19) {
                            continue;
                        }
                        if (lineItem.macAddress != mac) {
                            continue;
                        }
                        if (lineItem.userRight <= 0) {
                            continue;
                        }
                        // current id
                        if (cameraId == mac) {
                            // The requested camera is honoured only on the first connect that
                            // finds it; clearing cameraId makes later reconnects fall back to slot
                            // 0.
                            cameraId = 0;
                            // set index
                            currentNo = cameraNo;
                        }
                        cameras[cameraNo] = lineItem;
                        cameraNo++;
                        break;
                    }
                }

                // If the requested camera was B in the example above, currentNo is 1; with no
                // match, streaming starts on the first camera.
                if (currentNo >= 0) {
                    currentCamera = currentNo;
                } else {
                    currentCamera = 0;
                }
                // With cameraCount 0, the page count and any running stream thread are left as
                // they were.
                cameraCount = cameraNo;

                // restart the stream thread
                if (cameraCount > 0) {
                    // The old thread must have left run() before the new one starts, because its
                    // exit code stops the shared bridge and removes task 51501, which the new
                    // thread opens again in state 1.
                    pagerAdapter.setPageCount(cameraCount);
                    streamStopped = true;
                    if (streamThread != null && streamThread.isAlive()) {
                        while (streamThread.isAlive()) {
                        }
                    }
                    streamThread = null;
                    // The new thread starts at state 1 with a reset counter, so it reopens the
                    // bridge and relay task for the current camera.
                    streamState = 1;
                    streamStopped = false;
                    retryCount = 0;
                    streamThread = new Thread(streamRunnable);
                    streamThread.start();
                }
                AppLogger.logInfo("ActivityUserHomeGuardBoxConfigOutside", "camera num=" + ActivityUserHomeGuardBoxConfigOutside.this.cameraCount);
            }
            // check service mode
            int wifiType = NetClient.getInstance().getServiceState();
            if ((wifiType != 2) && (wifiType != 3)) {
                dialogHelper.setNegativeListener(homeDialogListener);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true,
                        getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_errormode));
            } else if (ActivityUserHomeGuardBoxConfigOutside.this.kind == 2) {
                // On a server link, the connect-to-box request is also sent here unless node.dirty
                // is set.
                if (node.dirty == false) {
                    sendServerConnectToBox(node);
                }
            }
        }

        // Handles failures only for the current node and link kind. Streaming stops, the renderer
        // is released, and either the final error alert is shown or a ConnectWaiter is started to
        // retry.
        @Override
        public void onConnectFail(int errorCountly, GuardedConnection.SessionData connData, int kind) {
            if (connData != null) {
                if (connData.timestamp == node.timestamp && ActivityUserHomeGuardBoxConfigOutside.this.kind == kind) {
                    streamStopped = true;
                    renderer.release();
                    // A failure while a reconnect task exists counts as final. For example,
                    // errorCountly 3 becomes 10003, and the alert shows the text for code 3.
                    // Values of 10000 or more passed in are also final.
                    if (connectTask != null) {
                        errorCountly += 10000;
                    }
                    if (errorCountly >= 10000) {
                        dialogHelper.dismissProgress();
                        dialogHelper.setNegativeListener(homeDialogListener);
                        dialogHelper.setPositiveListener(null);
                        dialogHelper.showAlert(true,
                                getString(R.string.dialog_title_message),
                                ConnectFailText.getConnectFailText(getApplicationContext(), errorCountly - 10000));
                    } else {
                        // skip if trying
                        if ((connectTask != null) && connectTask.isRunning()) {
                            return;
                        }
                        // show progress
                        if (dialogHelper.isProgressShowing() == false) {
                            dialogHelper.showSpinner();
                        }
                        // ConnectWaiter gets the error count, node, kind, the box's macAddress and
                        // both listeners; a later onConnectComplete clears connectTask.
                        connectTask = new ConnectWaiter(ActivityUserHomeGuardBoxConfigOutside.this, errorCountly, node, ActivityUserHomeGuardBoxConfigOutside.this.kind, new long[]{device.macAddress}, largeDataListener, connectListener);
                        connectTask.start();
                    }
                }
            }
        }

        @Override
        public void onLargeDataFail(String mac, int port) {
        }
    };
    // click process
    View.OnClickListener clickListener = new View.OnClickListener() {
        // Dispatches by view id: navigation, the settings screen, the five relay toggles and the
        // split-mode button.
        @Override
        public void onClick(View v) {
            // which button clicked?
            switch (v.getId()) {
                // onBackPressed stops streaming and returns device with RESULT_OK.
                case R.id.imgBack_user_homeguardbox_config: // back
                {
                    onBackPressed();
                }
                break;
                // Result -77 asks each caller in the chain to finish as well (see
                // onActivityResult).
                case R.id.imgHome_user_homeguardbox_config: // home
                {
                    setResult(-77);
                    finish();
                }
                break;
                // Request code 62 is handled in onActivityResult, which takes the edited DEVICE
                // back when the result is OK.
                case R.id.imgSetup_user_homeguardbox_config: // setting
                {
                    Intent intent = new Intent(ActivityUserHomeGuardBoxConfigOutside.this, ActivityUserHomeGuardBoxSetting.class);
                    // target guard box
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    startActivityForResult(intent, 62);
                }
                break;
                case R.id.togglebtnRelay1_user_homeguardbox_config: {
                    // Kind 0 means no link, so the toggle changes on screen but neither relayOnBits nor
                    // the device is touched.
                    if (kind == 0) {
                        return;
                    }
                    // value is the on/off state sent with the relay's bit; the toggle's checked
                    // state has already flipped when onClick runs.
                    int value = 0;
                    if (relay1Toggle.isChecked()) {
                        // Switching on keeps only the low byte of relayOnBits, then sets this relay's
                        // bit. For example, 0x0102 becomes 0x0003.
                        device.channelConfig.relayOnBits &= 0xff;
                        device.channelConfig.relayOnBits |= 0x01;
                        value = 1;
                    } else {
                        // Switching off clears this relay's bit and bits 8 to 15 while keeping the
                        // rest: 0x0103 becomes 0x0002.
                        device.channelConfig.relayOnBits &= ~0xff01;
                    }
                    // keep the copy in sync
                    savedDevice.channelConfig.relayOnBits = device.channelConfig.relayOnBits;
                    // make protocol packet
                    sendSetRelayCommand_UA(device, (short) 1, (short) value);
                }
                break;
                // Same steps as relay 1, with bit 0x02 and relayBit 2.
                case R.id.togglebtnRelay2_user_homeguardbox_config: {
                    if (kind == 0) {
                        return;
                    }
                    int value = 0;
                    if (relay2Toggle.isChecked()) {
                        device.channelConfig.relayOnBits &= 0xff;
                        device.channelConfig.relayOnBits |= 0x02;
                        value = 1;
                    } else {
                        // For example 0x0203 becomes 0x0001.
                        device.channelConfig.relayOnBits &= ~0xff02;
                    }
                    // keep the copy in sync
                    savedDevice.channelConfig.relayOnBits = device.channelConfig.relayOnBits;
                    // make protocol packet
                    sendSetRelayCommand_UA(device, (short) 2, (short) value);
                }
                break;
                // Same steps as relay 1, with bit 0x04 and relayBit 4.
                case R.id.togglebtnRelay3_user_homeguardbox_config: {
                    if (kind == 0) {
                        return;
                    }
                    int value = 0;
                    if (relay3Toggle.isChecked()) {
                        device.channelConfig.relayOnBits &= 0xff;
                        device.channelConfig.relayOnBits |= 0x04;
                        value = 1;
                    } else {
                        // For example 0x0407 becomes 0x0003.
                        device.channelConfig.relayOnBits &= ~0xff04;
                    }
                    // keep the copy in sync
                    savedDevice.channelConfig.relayOnBits = device.channelConfig.relayOnBits;
                    // make protocol packet
                    sendSetRelayCommand_UA(device, (short) 4, (short) value);
                }
                break;
                // Same steps as relay 1, with bit 0x08 and relayBit 8.
                case R.id.togglebtnRelay4_user_homeguardbox_config: {
                    if (kind == 0) {
                        return;
                    }
                    int value = 0;

                    if (relay4Toggle.isChecked()) {
                        device.channelConfig.relayOnBits &= 0xff;
                        device.channelConfig.relayOnBits |= 0x08;
                        value = 1;
                    } else {
                        // For example 0x0809 becomes 0x0001.
                        device.channelConfig.relayOnBits &= ~0xff08;
                    }
                    // keep the copy in sync
                    savedDevice.channelConfig.relayOnBits = device.channelConfig.relayOnBits;
                    // make protocol packet
                    sendSetRelayCommand_UA(device, (short) 8, (short) value);
                }
                break;
                // Same steps as relay 1, with bit 0x10 and relayBit 16.
                case R.id.togglebtnRelay5_user_homeguardbox_config: {
                    if (kind == 0) {
                        return;
                    }
                    int value = 0;
                    if (relay5Toggle.isChecked()) {
                        device.channelConfig.relayOnBits &= 0xff;
                        device.channelConfig.relayOnBits |= 0x10;
                        value = 1;
                    } else {
                        // For example 0x1011 becomes 0x0001.
                        device.channelConfig.relayOnBits &= ~0xff10;
                    }
                    // keep the copy in sync
                    savedDevice.channelConfig.relayOnBits = device.channelConfig.relayOnBits;
                    // make protocol packet
                    sendSetRelayCommand_UA(device, (short) 16, (short) value);
                }
                break;
                // Toggles between mode 2 and mode 1 through uiHandler, which also moves the pager
                // to page 0. The icon shown then names the new mode, matching updateComponent.
                case R.id.imgSplitBtn_user_homeguardbox_config: {
                    if (pagerAdapter.getMode() == 2) {
                        // single screen
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = 0;
                        uiHandler.sendMessage(msg);
                        // swith split btn
                        splitButton.setImageResource(R.drawable.img_hgbox_split_screen_1);
                    } else {
                        // 4 split screen
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 2;
                        msg.arg2 = 0;
                        uiHandler.sendMessage(msg);
                        // swith split btn
                        splitButton.setImageResource(R.drawable.img_hgbox_split_screen_4);
                    }
                }
                break;
            }
        }
    };

    // result from the settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of -77 or lower are passed up and end this screen too, so a home request unwinds
        // every screen in the chain.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            // Resetting wasResumed makes the following onResume reconnect instead of finishing.
            wasResumed = false;
            // Only an OK result from the settings screen with data replaces device; reloadPending
            // keeps it from being overwritten by the reconnect that follows.
            if (requestCode == 62 && data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // restore update
                    device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                    savedDevice = device.copy();
                    reloadPending = true;
                }
            }
        }
    }

    // slide page event listener
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Selecting a page makes it the current camera and restarts the stream thread for it.
        @Override
        public void onPageSelected(int position) {
            // In single mode the previous page's view is stopped before the switch.
            if (pagerAdapter.getMode() == 1) {
                pagerAdapter.stopPage(currentPage);
            }
            currentPage = position;
            // slide
            viewPager.setCurrentItem(position);
            // restart the stream for the new camera
            if (currentCamera != position) {
                // The thread is restarted the same way as in onConnectComplete. Moving from page 0
                // to page 1 restarts streaming with bridge port 5991.
                currentCamera = position;
                streamStopped = true;
                if (streamThread != null && streamThread.isAlive()) {
                    while (streamThread.isAlive()) {
                    }
                }
                streamThread = null;
                streamState = 1;
                streamStopped = false;
                retryCount = 0;
                streamThread = new Thread(streamRunnable);
                streamThread.start();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    // video play process listener
    FFGLRender.OnRenderStatusListener renderStatusListener = new FFGLRender.OnRenderStatusListener() {

        // Render events are not used; streamState changes only on network replies and in the
        // stream thread.
        @Override
        public void onStart() {
        }

        @Override
        public void onExceptionFinish(int exception) {
        }

        @Override
        public void onCaptureFinish(Bitmap bitmap) {
        }
    };
    // alert
    DialogInterface.OnClickListener homeDialogListener = new DialogInterface.OnClickListener() {
        // Used by alerts that must leave this screen; -77 makes each caller finish as well.
        @Override
        public void onClick(DialogInterface dialog, int id) {
            setResult(-77);
            finish();
        }
    };
    // alert
    DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // closing and streamStopped are set before the interrupt so the thread leaves its loop
            // at the next check. No result is set before finish.
            closing = true;
            streamStopped = true;
            if (streamThread != null && streamThread.isAlive()) {
                streamThread.interrupt();
            }
            finish();
        }
    };
    // slide screen callback
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        // Message 1 sets the pager mode from arg1 and moves to the page in arg2, with negative
        // pages clamped to 0.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // split mode
                pagerAdapter.setMode(msg.arg1);

                // view update
                int page = msg.arg2;
                if (page < 0) {
                    page = 0;
                }
                viewPager.setCurrentItem(page);
            }
        }
    };
    // streaming thread proccess
    Runnable streamRunnable = new Runnable() {
        // Runs one camera's stream as a polled state machine with 50 ms sleeps, then stops the
        // bridge and render and sends a stop request to the box.
        @Override
        public void run() {
            // The session, kind and camera are read once here so this thread stops the stream it
            // started, even after currentCamera changes.
            GuardedConnection.SessionData sharedData = node;
            int kind = ActivityUserHomeGuardBoxConfigOutside.this.kind;
            long id = connectionHelper.getIdentifyId();
            int camera = currentCamera;
            int bridgePort = currentCamera + 5990;
            DeviceRecord camData = cameras[currentCamera];
            // An empty slot ends the thread at once, with no stop request and no task removal.
            if (camData == null) {
                return;
            }
            // A request is resent every maxRetry + 2 polls: 27 × 50 ms is about 1.35 s, and on a
            // server link 52 × 50 ms is about 2.6 s.
            int maxRetry = 25;
            if (ActivityUserHomeGuardBoxConfigOutside.this.kind == 2) {
                maxRetry = 50;
            }
            // while
            while (Thread.interrupted() == false) {
                // streamStopped is checked before and after each step so a stop request is seen
                // within one poll.
                if (streamStopped) {
                    break;
                }
                switch (streamState) {
                    // Idle state after the stream has started; the thread stays here until closing
                    // or streamStopped is set.
                    case 0: {
                        // Closing also sets streamStopped, so the loop ends and the stop request
                        // below is sent.
                        if (closing) {
                            streamStopped = true;
                            retryCount = 0;
                        }
                    }
                    break;
                    case 1: {
                        // connect tcp
                        if (connectMode > 0) {
                            // make socket thread
                            if (streamReceiver != null) {
                                // Any earlier bridge is stopped before a new one is bound to this
                                // camera's port.
                                streamReceiver.stop();
                            }
                            streamReceiver = new TcpBridge(bridgePort);
                            // listener
                            streamReceiver.setDataListener(largeDataListener);
                        }
                        // In connectMode 0 no bridge exists, so nothing starts here.
                        if (streamReceiver != null) {
                            streamReceiver.start();
                        }
                        // open the relay task
                        NetClient netClient = NetClient.getInstance();
                        // The relay task on 51501 uses the default message for server mode; in
                        // mode 1 it uses node.token on kind 3 and node.label otherwise. Mode 0
                        // opens no task.
                        if (connectMode == 2) {
                            netClient.addTask((byte) 0, netClient.getDefaultMessage(), 51501);
                        } else if (connectMode == 1) {
                            if (ActivityUserHomeGuardBoxConfigOutside.this.kind == 3) {
                                netClient.addTask((byte) 0, node.token, 51501);
                            } else {
                                netClient.addTask((byte) 0, node.label, 51501);
                            }
                        }
                        // Every mode moves on to state 2 and waits for code 123 in onRecv.
                        retryCount = 0;
                        streamState = 2;
                    }
                    break;
                    // Resends the server connect-to-box request each retry period until onRecv
                    // sees code 123 and sets state 3.
                    case 2: {
                        // make command connect-to-box via server
                        if (retryCount <= 0) {
                            // send request
                            retryCount++;
                            sendServerConnectToBox(node);
                            AppLogger.logInfo("ActivityUserHomeGuardBoxConfigOutside", "server connect-to-box mac:" + node.timestamp);
                        } else {
                            if (retryCount <= maxRetry) {
                                retryCount++;
                            } else {
                                retryCount = 0;
                            }
                        }
                    }
                    break;
                    // Sends the ex-port connect once over task 51501, then goes straight to the
                    // media request in state 4. Mode 0 sends nothing here.
                    case 3: {
                        // ex-port connect
                        NetMessage sipNetId = new NetMessage();
                        sipNetId.flags2 = 104;
                        // Server mode names this client's identify id and the box's sequence and
                        // macAddress.
                        if (connectMode == 2) {
                            NetMessage.ServerLinkBlock connect = new NetMessage.ServerLinkBlock();
                            connect.clientId = id;
                            connect.firstId = device.sequence;
                            connect.secondId = device.macAddress;
                            sipNetId.buffer = connect.toBytes();
                            sipNetId.subtype = 24;
                            byte[] btData = sipNetId.toBytes();
                            // send request
                            NetClient.getInstance().sendTaskData(51501, btData);
                            AppLogger.logInfo("ActivityUserHomeGuardBoxConfigOutside", "send ex-port connect:server");
                        } else if (connectMode == 1) {
                            // AP mode names the camera's sequence and macAddress instead of the
                            // box's.
                            NetMessage.LongPairBlock connect = new NetMessage.LongPairBlock();
                            connect.firstId = camData.sequence;
                            connect.secondId = camData.macAddress;
                            // Arrays.copyOf pads the host bytes with zeros or cuts them to exactly
                            // 24 bytes.
                            connect.payload = Arrays.copyOf(camData.cameraInfo.rtspHost.getBytes(), 24);
                            sipNetId.buffer = connect.toBytes();
                            sipNetId.subtype = 40;
                            byte[] btData = sipNetId.toBytes();
                            // send request
                            NetClient.getInstance().sendTaskData(51501, btData);
                            AppLogger.logInfo("ActivityUserHomeGuardBoxConfigOutside", "send ex-port connect:AP");
                        }
                        // No reply is awaited for the ex-port connect.
                        streamState = 4;
                        retryCount = 0;
                    }
                    break;
                    // Sends the media start request (kind 6) each retry period until the code 97
                    // reply in onRecv sets state 5.
                    case 4: {
                        // make request command
                        if (retryCount <= 0) {
                            // send request
                            retryCount++;
                            // Unlike state 3, this request goes over the session with sendData,
                            // not over task 51501.
                            NetMessage sipNetId = new NetMessage();
                            sipNetId.flags2 = 96;

                            NetMessage.KeyedBlock media = new NetMessage.KeyedBlock();
                            media.header.sessionId = camData.sequence;
                            media.header.timestamp = camData.macAddress;
                            media.header.flags = camData.kind;
                            media.header.port = camData.deviceTypeCode;
                            media.kind = (byte) 6;
                            // The phone's local IP address is padded or cut to 24 bytes.
                            media.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserHomeGuardBoxConfigOutside.this).getBytes(), 24);
                            // tail carries the mode: connectMode 0 sends 1, 1 sends 2, and 2 sends
                            // 0.
                            if (connectMode == 0) {
                                media.tail = (byte) 1;
                            } else if (connectMode == 1) {
                                media.tail = (byte) 2;
                            } else {
                                media.tail = (byte) 0;
                            }
                            sipNetId.buffer = media.toBytes();
                            sipNetId.subtype = 45;
                            byte[] btData = sipNetId.toBytes();
                            // send request
                            NetClient.getInstance().sendData(btData, sharedData, kind);
                            AppLogger.logInfo("ActivityUserHomeGuardBoxConfigOutside", "send request");
                        } else {
                            if (retryCount <= maxRetry) {
                                retryCount++;
                            } else {
                                retryCount = 0;
                            }
                        }
                    }
                    break;
                    // Builds the RTSP address from the camera record and starts the render for
                    // this camera's channel.
                    case 5: {
                        // video url
                        String ip = camData.cameraInfo.rtspHost;
                        String address;
                        // An rtspPort of 0 means no port is set, so the standard RTSP port 554 is
                        // used.
                        if (camData.cameraInfo.rtspPort == 0) {
                            // A host with rtspPort 0 is addressed as host:554.
                            address = ip + ":" + "554";
                        } else {
                            address = ip + ":" + Short.toString(camData.cameraInfo.rtspPort);
                        }
                        // relay by tcp
                        if (connectMode > 0) {
                            // In modes 1 and 2 the renderer reads from the local bridge instead of
                            // the camera, e.g. port 5991 for camera 1.
                            address = "127.0.0.1" + ":" + Integer.toString(bridgePort);
                        }
                        // url path
                        String path = camData.cameraInfo.iconText;
                        // iconText is the path, with rtspPath as the fallback when it is empty.
                        if (path.equals("")) {
                            path = camData.cameraInfo.rtspPath;
                        }
                        // url fmt
                        String url;
                        // nameText and prefixText are put before the address as name:prefix@ only
                        // when both are non-empty; otherwise the address has no prefix.
                        if (!(camData.cameraInfo.nameText.equals("")) && !(camData.cameraInfo.prefixText.equals(""))) {
                            url = "rtsp://" + camData.cameraInfo.nameText + ":" + camData.cameraInfo.prefixText + "@" + address + "/" + path;
                        } else {
                            url = "rtsp://" + address + "/" + path;
                        }
                        // call start method
                        renderer.startStream(camera, url);
                        // log without credentials
                        AppLogger.logInfo("ActivityUserHomeGuardBoxConfigOutside", "video->" + camera + "," + "rtsp://" + address + "/" + path);
                        // slider fix
                        Message msg = Message.obtain();
                        // Switches the pager to single mode on the current page once a stream
                        // starts.
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = currentPage;
                        uiHandler.sendMessage(msg);
                        // next stat
                        streamState = 0;
                        // State 0 keeps the thread alive without sending anything until streaming
                        // is stopped.
                        retryCount = 0;
                    }
                    break;
                }
                // Exits without sleeping once a step or another thread has set the stop flag.
                if (streamStopped) {
                    break;
                }
                // An interrupt during the sleep clears the flag, so the loop relies on
                // streamStopped to end.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            // if sockeet
            if (connectMode > 0 && streamReceiver != null) {
                // Only modes 1 and 2 created a bridge to stop; the field is cleared in every mode.
                streamReceiver.stop();
            }
            // A thread started next creates its own bridge in state 1.
            streamReceiver = null;
            // call stop method
            renderer.stopStream(camera);
            // make command
            NetMessage sipNetId = new NetMessage();
            // The stop request repeats the state-4 start request with kind 7 instead of 6, sent
            // once with no retry.
            sipNetId.flags = 0;
            sipNetId.flags2 = 96;

            NetMessage.KeyedBlock media = new NetMessage.KeyedBlock();
            media.header.sessionId = camData.sequence;
            media.header.timestamp = camData.macAddress;
            media.header.flags = camData.kind;
            media.header.port = camData.deviceTypeCode;
            // Kind 7 asks the box to stop the media; its reply is only logged in onRecv.
            media.kind = (byte) 7;
            media.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserHomeGuardBoxConfigOutside.this).getBytes(), 24);
            if (connectMode == 0) {
                media.tail = (byte) 1;
            } else if (connectMode == 1) {
                media.tail = (byte) 2;
            } else {
                media.tail = (byte) 0;
            }
            sipNetId.buffer = media.toBytes();
            sipNetId.subtype = 45;
            byte[] btData = sipNetId.toBytes();
            // send stop link
            NetClient.getInstance().sendData(btData, sharedData, kind);
            // remove listener
            NetClient.getInstance().removeTask(51501);
        }
    };

    // request device info
    private void sendGetDeviceCommand() {
        // Sends two status requests with the same header naming node.timestamp, differing only in
        // flags2 (27, then -78). Nothing is sent when kind is 0.
        if (kind == 0) {
            return;
        }
        NetMessage request = new NetMessage();
        request.flags2 = 27;

        NetMessage.Header info = new NetMessage.Header();
        info.sessionId = node.timestamp;
        info.timestamp = 0;
        info.port = 0;
        info.flags = 0;
        request.buffer = info.toBytes();
        request.subtype = 19;
        // SEND
        NetClient.getInstance().sendData(request.toBytes(), node, kind);
        // A fresh message is built for the second request rather than reusing the first.
        request = new NetMessage();
        request.flags2 = -78;

        info = new NetMessage.Header();
        info.sessionId = node.timestamp;
        info.timestamp = 0;
        info.port = 0;
        info.flags = 0;
        request.buffer = info.toBytes();
        request.subtype = 19;
        // SEND
        NetClient.getInstance().sendData(request.toBytes(), node, kind);
    }

    // make request
    private void sendServerConnectToBox(GuardedConnection.SessionData connector) {
        // Asks the server to connect to the box named by the session's timestamp; a null session
        // sends nothing.
        if (connector == null) {
            return;
        }
        // flags2 122 with subtype 8, sent as a kind 2 message using the session's own mode.
        NetMessage relay = new NetMessage();
        relay.flags2 = 122;
        relay.subtype = 8;

        // copy mac
        long id = connector.timestamp;
        // The 64-bit timestamp is written into the first 8 bytes of the default buffer, low byte
        // first: 0x0000112233445566 becomes 66 55 44 33 22 11 00 00.
        byte[] buffer = relay.buffer;
        buffer[0] = (byte) (id & 0xff);
        buffer[1] = (byte) ((id >> 8) & 0xff);
        buffer[2] = (byte) ((id >> 16) & 0xff);
        buffer[3] = (byte) ((id >> 24) & 0xff);
        buffer[4] = (byte) ((id >> 32) & 0xff);
        buffer[5] = (byte) ((id >> 40) & 0xff);
        buffer[6] = (byte) ((id >> 48) & 0xff);
        buffer[7] = (byte) ((id >> 56) & 0xff);
        // SEND
        NetClient.getInstance().sendData(relay.toBytes(), connector, 2, connector.mode);
    }

    // make relay protocol command
    private void sendSetRelayCommand_UA(DeviceRecord device, short relayBit, short relayState) {
        // Sends one relay change to the box; it needs a link (kind not 0) and a device.
        if (kind == 0) {
            return;
        }
        if (device == null) {
            return;
        }

        // The command uses flags 4, flags2 21 and subtype 43.
        NetMessage message = new NetMessage();
        message.flags = 4;
        message.flags2 = 21;

        // The header comes from device.storeStamp, so it names the same box that status reports
        // are checked against.
        NetMessage.AddressInfo control = new NetMessage.AddressInfo();
        device.storeStamp(control.header);  // data copy
        control.address = relayBit;
        // address is the relay's bit (1, 2, 4, 8 or 16) and beta is 1 for on and 0 for off.
        control.beta = relayState;
        // set phone login id
        control.host = Arrays.copyOf(connectionHelper.getUserPhoneNumber().getBytes(), 20);
        // fix command
        message.buffer = control.toBytes();
        // The login phone number is padded or cut to 20 bytes before being placed in host.
        message.subtype = 43;
        // SEND
        NetClient.getInstance().sendData(message.toBytes(), node, kind);
    }

    /**
     * Redraws names, toggles, sensor lights and the split icon from device; savedDevice is not
     * read here.
     */
    private void updateComponent() {
        // Device Info
        deviceNameText.setText(device.name);
        relay1Label.setText(device.channelConfig.relay1Name);
        relay2Label.setText(device.channelConfig.relay2Name);
        relay3Label.setText(device.channelConfig.relay3Name);
        relay4Label.setText(device.channelConfig.relay4Name);
        relay5Label.setText(device.channelConfig.relay5Name);
        sensor1Label.setText(device.channelConfig.sensor1Name);
        sensor2Label.setText(device.channelConfig.sensor2Name);
        sensor3Label.setText(device.channelConfig.sensor3Name);
        // relay update toggle
        boolean on_relay1 = (device.channelConfig.relayOnBits & 0x01) > 0;
        boolean on_relay2 = (device.channelConfig.relayOnBits & 0x02) > 0;
        boolean on_relay3 = (device.channelConfig.relayOnBits & 0x04) > 0;
        boolean on_relay4 = (device.channelConfig.relayOnBits & 0x08) > 0;
        boolean on_relay5 = (device.channelConfig.relayOnBits & 0x10) > 0;

        // Relays 1 to 5 are bits 0 to 4 of relayOnBits. Toggles are only written when they differ from
        // the device.
        if (on_relay1 != relay1Toggle.isChecked()) {
            relay1Toggle.setChecked(on_relay1);
        }
        if (on_relay2 != relay2Toggle.isChecked()) {
            relay2Toggle.setChecked(on_relay2);
        }
        if (on_relay3 != relay3Toggle.isChecked()) {
            relay3Toggle.setChecked(on_relay3);
        }
        if (on_relay4 != relay4Toggle.isChecked()) {
            relay4Toggle.setChecked(on_relay4);
        }
        if (on_relay5 != relay5Toggle.isChecked()) {
            relay5Toggle.setChecked(on_relay5);
        }
        // sensor icon set
        if ((device.channelConfig.modeC & 0x80) == 0) {
            // When bit 0x80 of modeC is clear, all three sensors show the neutral icon and sensorStateBits
            // is ignored.
            sensor1Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
            sensor2Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
            sensor3Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
        } else {
            // When it is set, bits 0 to 2 of sensorStateBits drive sensors 1 to 3. A set bit shows red and a
            // clear bit shows green.
            if ((device.channelConfig.sensorStateBits & 0x01) > 0) {
                // With sensorStateBits 0x06, sensor 1 is green and sensors 2 and 3 are red.
                sensor1Icon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            } else {
                sensor1Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            }
            if ((device.channelConfig.sensorStateBits & 0x02) > 0) {
                sensor2Icon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            } else {
                sensor2Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            }
            if ((device.channelConfig.sensorStateBits & 0x04) > 0) {
                sensor3Icon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            } else {
                sensor3Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            }
        }
        // ssplit button icon
        if (pagerAdapter.getMode() == 2) {
            splitButton.setImageResource(R.drawable.img_hgbox_split_screen_4);
        } else {
            splitButton.setImageResource(R.drawable.img_hgbox_split_screen_1);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new orientation is only recorded; no layout or stream change follows.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the link and box from the intent, builds the helpers, picks connectMode and wires
        // the views; connecting waits for onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_homeguardbox_config);

        // parent
        forceMode = getIntent().getIntExtra("FORCEMODE", 0);
        // cameraId 0 means no camera was requested, so streaming starts on the first slot.
        cameraId = getIntent().getLongExtra("CAMERA_ID", 0);
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        // target guard box
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // copy
        if (device != null) {
            // With no DEVICE extra, device and savedDevice both stay null.
            savedDevice = device.copy();
        }
        // Alert dialog
        dialogHelper = new DialogHelper(this);

        // broadcast
        foregroundReceiver = new Receive_Foreground(this, device);
        // streamer
        renderer = new RtspChannelPool(renderStatusListener);
        // preference
        connectionHelper = new SettingsStore(getApplicationContext());
        // relation link status
        wasResumed = false;
        // reloadPending starts false so the first connect refreshes device from the session list.
        reloadPending = false;
        // status for camera slider
        currentCamera = 0;
        // Eight slots match the eight channel camera ids scanned in onConnectComplete and the
        // pager's eight pages.
        cameras = new DeviceRecord[8];
        cameraCount = 0;
        // connection status
        if (kind == 2) {
            // A server link (kind 2) uses mode 2 whatever the Wi-Fi network.
            connectMode = 2;
        } else {
            // socket method
            String ssid = NetworkUtils.getWifiSsid(getApplicationContext());
            // On kind 3, mode 1 is chosen even on a network whose name starts with SK-.
            if (this.kind != 3 && ssid.startsWith("SK-")) {
                connectMode = 0;
            } else {
                connectMode = 1;
            }
        }
        // set handler
        setHandler(uiHandler);
        // set camera slider
        pagerAdapter = new LiveGridPagerAdapter(getSupportFragmentManager(), 8, 1);
        viewPager = (RenderViewPager) findViewById(R.id.handset_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(pageChangeListener);

        // Device Info
        deviceNameText = findViewById(R.id.txtDeviceName_user_homeguardbox_config);
        // split btn
        splitButton = findViewById(R.id.imgSplitBtn_user_homeguardbox_config);
        // relays
        relay1Toggle = findViewById(R.id.togglebtnRelay1_user_homeguardbox_config);
        relay1Label = findViewById(R.id.txtRelay1_user_homeguardbox_config);
        relay2Toggle = findViewById(R.id.togglebtnRelay2_user_homeguardbox_config);
        relay2Label = findViewById(R.id.txtRelay2_user_homeguardbox_config);
        relay3Toggle = findViewById(R.id.togglebtnRelay3_user_homeguardbox_config);
        relay3Label = findViewById(R.id.txtRelay3_user_homeguardbox_config);
        relay4Toggle = findViewById(R.id.togglebtnRelay4_user_homeguardbox_config);
        relay4Label = findViewById(R.id.txtRelay4_user_homeguardbox_config);
        relay5Toggle = findViewById(R.id.togglebtnRelay5_user_homeguardbox_config);
        relay5Label = findViewById(R.id.txtRelay5_user_homeguardbox_config);
        // sensors
        sensor1Icon = findViewById(R.id.imgSensor1_user_homeguardbox_config);
        sensor1Label = findViewById(R.id.txtSensor1_user_homeguardbox_config);
        sensor2Icon = findViewById(R.id.imgSensor2_user_homeguardbox_config);
        sensor2Label = findViewById(R.id.txtSensor2_user_homeguardbox_config);
        sensor3Icon = findViewById(R.id.imgSensor3_user_homeguardbox_config);
        sensor3Label = findViewById(R.id.txtSensor3_user_homeguardbox_config);


        //  button
        ImageView back = (ImageView) findViewById(R.id.imgBack_user_homeguardbox_config);
        ImageView home = (ImageView) findViewById(R.id.imgHome_user_homeguardbox_config);
        // Only back, home, settings and the five relays get the click listener.
        ImageView setting = (ImageView) findViewById(R.id.imgSetup_user_homeguardbox_config);
        // split button area
        RelativeLayout rlayoutSplitBtn = (RelativeLayout) findViewById(R.id.rlayoutSplitBtn_user_homeguardbox_config);
        // hide the split button area
        rlayoutSplitBtn.setVisibility(View.GONE);

        // setting button
        byte kind = 0;
        // This switch reads the field this.kind; the local byte named kind receives a value from
        // the node that decides whether settings are shown.
        switch (this.kind) {
            case 1:
                kind = node.kind;
                break;
            case 3:
                kind = node.level;
                break;
            case 2:
                kind = node.flags;
                break;
        }
        // main state
        if (ApplicationIOTNoGroup.getInstance().mainActive == true) {
            // When the application's mainActive flag is set, settings are shown whatever the node
            // says.
            kind = 1;
        }
        // Any value other than 1, including the 0 left for link kind 0, hides settings but leaves
        // the space in the layout.
        if (kind != 1) {
            setting.setVisibility(View.INVISIBLE);
        }

        //  listener
        back.setOnClickListener(clickListener);
        back.setClickable(true);
        home.setOnClickListener(clickListener);
        home.setClickable(true);
        setting.setOnClickListener(clickListener);
        setting.setClickable(true);
        // switch
        relay1Toggle.setOnClickListener(clickListener);
        relay1Toggle.setClickable(true);
        relay2Toggle.setOnClickListener(clickListener);
        relay2Toggle.setClickable(true);
        relay3Toggle.setOnClickListener(clickListener);
        relay3Toggle.setClickable(true);
        relay4Toggle.setOnClickListener(clickListener);
        relay4Toggle.setClickable(true);
        relay5Toggle.setOnClickListener(clickListener);
        relay5Toggle.setClickable(true);
    }

    /**
     * With a link, stops the stream thread and returns device with RESULT_OK; repeated presses
     * after closing is set do nothing.
     */
    @Override
    public void onBackPressed() {
        // Without a link there is no thread to stop and no result is set.
        if (kind == 0) {
            super.onBackPressed();
            return;
        }
        if (closing) {
            return;
        }
        AppLogger.logInfo("ActivityUserHomeGuardBoxConfigOutside", "onBackPressed");
        // closing and streamStopped make the thread leave its loop; the interrupt also cuts short
        // its 50 ms sleep.
        closing = true;
        streamStopped = true;
        // The thread is interrupted repeatedly until it is no longer alive, so its stop request is
        // sent before finish.
        if (streamThread != null && streamThread.isAlive()) {
            while (streamThread.isAlive()) {
                streamThread.interrupt();
            }
        }
        // response data on extra
        Intent resultData = new Intent();
        // position
        resultData.putExtra("DEVICE", device); //앞의 내용은 키 값을 의미하며 뒤에 변수는 그 키값으로 저장할 변수를 의미
        // req minimize
        setResult(Activity.RESULT_OK, resultData);
        // The returned DEVICE carries the relay bits as changed on this screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the settings store and then sleeps one second on the calling thread before
        // returning.
        super.onDestroy();
        // close settings store
        if (connectionHelper != null) {
            connectionHelper.close();
        }
        // wait before finishing
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Stops streaming and the renderer, disconnects the link, unregisters the receiver and
        // ends any reconnect task. wasResumed stays true, so the next onResume finishes unless
        // onActivityResult resets it first.
        super.onPause();
        // stop thread
        streamStopped = true;
        closing = true;
        // stop render
        renderer.release();
        // alert
        dialogHelper.dismissProgress();
        // disconnect
        if (kind != 0) {
            // Without a link there is no connection to close.
            NetClient.getInstance().disconnect();
        }
        // stop broadcast
        foregroundReceiver.unregister();
        // remove listener
        if (connectTask != null) {
            // Stopping the waiter prevents a retry from calling back after the screen has paused.
            connectTask.stop();
            connectTask = null;
        }
        dialogHelper.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // close state
        closing = false;
        // A resume with wasResumed still set (no activity result since the last pause) leaves this
        // screen with -77.
        if (wasResumed) {
            setResult(-77);
            finish();
            return;
        } else {
            // prevent repeat
            wasResumed = true;
            foregroundReceiver.register();
            // connect
            if (kind != 0) {
                // The box's macAddress is the only start id passed to connect.
                long[] starts = new long[]{device.macAddress};
                // forceMode 2 selects the connect overload with the extra argument 1.
                if (this.forceMode == 2) {
                    NetClient.getInstance().connect(getApplicationContext(), node, kind, starts, largeDataListener, connectListener, 1);
                } else {
                    NetClient.getInstance().connect(getApplicationContext(), node, kind, starts, largeDataListener, connectListener);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // remove Notification
        NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (device != null) {
            // The notification id is macAddress cast to int, which keeps its low 32 bits. For
            // example, 0x100000005 gives 5.
            notiManager.cancel((int) device.macAddress);
        } else {
            // With no device, notification id 1 is cancelled instead.
            notiManager.cancel(1);
        }
    }

}
