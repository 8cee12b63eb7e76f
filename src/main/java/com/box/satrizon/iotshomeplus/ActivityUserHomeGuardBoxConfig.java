/*
 * Shows one guard box device with its name, five relay toggles, three sensor lights and a pager of
 * live RTSP streams for the cameras linked to the box's eight channels. onResume connects through
 * the shared NetClient with dataListener and connectListener. onPause drops the link, releases the
 * streams and stops any reconnect waiter. On connect, the screen asks for the device state,
 * refreshes device and savedDevice from the node's list, then builds and starts the stream URLs.
 * Packets that pass dataListener's filters update both records before updateComponent redraws the
 * controls, and relay taps change relayOnBits and send a set-relay command.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;

import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.widget.view.dvr.BaseActivitySplit;
import com.box.satrizon.widget.view.dvr.LiveGridPagerAdapter;
import com.box.satrizon.widget.view.dvr.RenderViewPager;
import com.box.satrizon.widget.view.dvr.RtspChannelPool;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserHomeGuardBoxConfig extends BaseActivitySplit {

    /**
     * Link session from the intent or the latest connect callback. Its timestamp goes into
     * outgoing headers and is compared with ids in incoming fail records.
     */
    SessionData node;
    /**
     * device is the record the controls show and edit. savedDevice is a copy that incoming packets
     * are filtered against, and it is renewed whenever a profile or a list entry replaces device.
     */
    DeviceRecord device, savedDevice;
    /**
     * Link kind from the intent or the connect callback. With kind 0, relay taps, get-device and
     * set-relay sends do nothing, and back uses the default behavior. Kinds 1, 2 and 3 pick which
     * list of the node holds the device records.
     */
    private int kind = 0;
    /**
     * Set on the first resume. A later resume finishes the screen with -77 unless onActivityResult
     * has cleared this flag first.
     */
    private boolean resumedFlag;
    /**
     * Set when the settings screen returns an edited device, so the next connect keeps that device
     * instead of overwriting it from the node's list. That connect then clears the flag.
     */
    private boolean deviceChanged;
    /**
     * Waiter started after a connect failure. While this is non-null, a further failure is treated
     * as final.
     */
    private ConnectWaiter reconnectTask;
    private SettingsStore userSession;
    private DialogManager dialogHelper;
    private Receive_Foreground foregroundReceiver;
    /**
     * Port codes accepted in profile and status headers. A packet whose port is not in this array
     * is ignored.
     */
    public static final short acceptedCommandCodes[] = new short[] {
            (short)0x0132,
    };
    /**
     * FORCEMODE extra. A value of 2 makes onResume pass an extra argument 1 to connect.
     */
    private int forceMode;
    private RenderViewPager pager;
    private LiveGridPagerAdapter pagerAdapter;
    /**
     * Page last selected. In mode 1 it is stopped when another page is selected.
     */
    private int currentPage = 0;
    /**
     * Eight slots, filled in order from index 0 with the URLs of the cameras found. Slots that are
     * not used hold empty strings.
     */
    private String[] rtspUrls;
    /**
     * Starts at -1 so the first configuration seen is recorded.
     */
    private int orientation = -1;
    /**
     * CAMERA_ID extra, a camera macAddress to open first. It is cleared to 0 once matched, so
     * later connects do not jump to it again.
     */
    private long cameraId;
    TextView deviceNameText;
    ImageView splitButtonImage;
    /**
     * Relay n maps to bit n-1 of relayOnBits, and sensor n to bit n-1 of sensorStateBits, as
     * updateComponent reads them.
     */
    ToggleButton relay1Toggle, relay2Toggle, relay3Toggle, relay4Toggle, relay5Toggle;
    TextView relay1Label, relay2Label, relay3Label, relay4Label, relay5Label;
    ImageView sensor1Image, sensor2Image, sensor3Image;
    TextView sensor1Text, sensor2Text, sensor3Text;

    /**
     * Handles packets for the current link. Byte 1 must be 0 and byte 2 picks the record type.
     * Only the profile and status branches reach updateComponent, and every other branch returns
     * first.
     */
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, SessionData node, int kind, int proc) {
            NetMessage message;
            boolean pass;

            // Packets for another link kind are dropped. Kinds 1 and 3 also need a node.
            if(kind != ActivityUserHomeGuardBoxConfig.this.kind) {return;}
            if(kind == 1 && node == null) { return; }
            if(kind == 3 && node == null) { return; }
            // When byte 1 is non-zero, nothing changes.
            if(data[1] == 0) {
                if(data[2] == (byte)0x1C || data[2] == (byte)0x42) {
                    message = new NetMessage(data);
                    NetMessage.PlayerProfile profile = new NetMessage.PlayerProfile();
                    profile.fromBytes(message.buffer);
                    // A profile is used only when its header's sessionId, timestamp and flags
                    // equal savedDevice's sequence, macAddress and kind. Packets about other devices
                    // on the same link are dropped here.
                    if(profile.header.sessionId != ActivityUserHomeGuardBoxConfig.this.savedDevice.sequence ||
                            profile.header.timestamp != ActivityUserHomeGuardBoxConfig.this.savedDevice.macAddress ||
                            profile.header.flags != ActivityUserHomeGuardBoxConfig.this.savedDevice.kind) { return; }
                    // pass becomes true only when the header port is one of acceptedCommandCodes.
                    pass = false;
                    for(int i = 0; i < ActivityUserHomeGuardBoxConfig.acceptedCommandCodes.length; i++) {
                        if(profile.header.port == ActivityUserHomeGuardBoxConfig.acceptedCommandCodes[i]) {
                            pass = true; break;
                        }
                    }
                    if(!pass) { return; }
                    // A scratch record built from the profile is compared with savedDevice for the
                    // header port. When matchesByCode returns true, the packet is dropped without
                    // reloading or redrawing.
                    DeviceRecord d = new DeviceRecord((short)27);
                    d.loadFrom(profile);
                    if(ActivityUserHomeGuardBoxConfig.this.savedDevice == null) { return; }
                    if(d.matchesByCode(ActivityUserHomeGuardBoxConfig.this.savedDevice, profile.header.port)) { return; }
                    // device takes the profile, and savedDevice becomes a fresh copy of it, so
                    // both agree before the redraw.
                    ActivityUserHomeGuardBoxConfig.this.device.loadFrom(profile);
                    ActivityUserHomeGuardBoxConfig.this.savedDevice = ActivityUserHomeGuardBoxConfig.this.device.copy();

                } else if(data[2] == (byte)0xB3 || data[2] == (byte)0xBA) {
                    message = new NetMessage(data);
                    NetMessage.StatusBlock statusBlock = new NetMessage.StatusBlock();
                    statusBlock.fromBytes(message.buffer);
                    // Status blocks use the same sessionId, timestamp and flags filter against
                    // savedDevice as profiles do.
                    if(statusBlock.header.sessionId != ActivityUserHomeGuardBoxConfig.this.savedDevice.sequence ||
                            statusBlock.header.timestamp != ActivityUserHomeGuardBoxConfig.this.savedDevice.macAddress ||
                            statusBlock.header.flags != ActivityUserHomeGuardBoxConfig.this.savedDevice.kind) { return; }
                    pass = false;
                    for(int i = 0; i < ActivityUserHomeGuardBoxConfig.acceptedCommandCodes.length; i++) {
                        if(statusBlock.header.port == ActivityUserHomeGuardBoxConfig.acceptedCommandCodes[i]) {pass = true; break; }
                    }
                    if(!pass) { return; }
                    // Both records are loaded in place from the same block, which keeps device and
                    // savedDevice in step without a new copy.
                    ActivityUserHomeGuardBoxConfig.this.device.loadFrom(statusBlock);
                    ActivityUserHomeGuardBoxConfig.this.savedDevice.loadFrom(statusBlock);

                } else if(data[2] == (byte)0x76) {
                    message = new NetMessage(data);
                    NetMessage.FlagBlock stat = new NetMessage.FlagBlock();
                    stat.fromBytes(message.buffer);
                    // Only a zero flag for this device's sequence and macAddress shows the fail text
                    // for code 4. Its button leaves the screen with -77.
                    if(stat.flag != 0) { return; }
                    if(ActivityUserHomeGuardBoxConfig.this.device.sequence != stat.header.sessionId ||
                            ActivityUserHomeGuardBoxConfig.this.device.macAddress != stat.header.timestamp) { return; }
                    // The progress dialog is closed before the alert, so only the alert remains on
                    // screen.
                    ActivityUserHomeGuardBoxConfig.this.dialogHelper.dismissProgress();
                    ActivityUserHomeGuardBoxConfig.this.dialogHelper.setNegativeListener(ActivityUserHomeGuardBoxConfig.this.exitDialogListener);
                    ActivityUserHomeGuardBoxConfig.this.dialogHelper.setPositiveListener(null);
                    ActivityUserHomeGuardBoxConfig.this.dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                    return;

                } else if(data[2] == (byte)0x7E) {
                    // This fail report applies only to kind 2 links. It also needs minor 1 and an
                    // id equal to the node's timestamp.
                    if(kind != 2) { return; }
                    message = new NetMessage(data);
                    NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                    record.fromBytes(message.buffer);
                    if(record.minor != 1) { return; }
                    if(record.id != ActivityUserHomeGuardBoxConfig.this.node.timestamp) { return; }
                    ActivityUserHomeGuardBoxConfig.this.dialogHelper.dismissProgress();
                    ActivityUserHomeGuardBoxConfig.this.dialogHelper.setNegativeListener(ActivityUserHomeGuardBoxConfig.this.exitDialogListener);
                    ActivityUserHomeGuardBoxConfig.this.dialogHelper.setPositiveListener(null);
                    ActivityUserHomeGuardBoxConfig.this.dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                    return;

                } else {
                    return;
                }
                // Reached only from the profile and status branches.
                ActivityUserHomeGuardBoxConfig.this.updateComponent();
            }
        }
        @Override
        public void onLargeDataRecv(String path, int kind, byte[] passthru) {}
    };

    /**
     * Reacts to link results. onConnectComplete refreshes the device, builds and starts the camera
     * streams and checks the service state. onConnectFail either gives up with an alert or starts
     * a ConnectWaiter.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(SessionData node, int kind) {
            ArrayList<DeviceRecord> deviceList;
            // A null node ends the callback before the waiter is cleared or the progress dialog is
            // dismissed.
            if(node == null) { return; }
            // A completed connect ends any waiter, so a later failure starts counting again from a
            // fresh waiter.
            ActivityUserHomeGuardBoxConfig.this.reconnectTask = null;
            ActivityUserHomeGuardBoxConfig.this.dialogHelper.dismissProgress();

            ActivityUserHomeGuardBoxConfig.this.sendGetDeviceCommand();

            ActivityUserHomeGuardBoxConfig.this.node = node;
            ActivityUserHomeGuardBoxConfig.this.kind = kind;
            // Kind 1 reads lineItems, 3 reads frames and 2 reads history. Any other kind gives no
            // list, which skips both the device refresh and the stream setup.
            if(kind == 1) { deviceList = ActivityUserHomeGuardBoxConfig.this.node.lineItems; }
            else if(kind == 3) { deviceList = ActivityUserHomeGuardBoxConfig.this.node.frames; }
            else if(kind == 2) { deviceList = ActivityUserHomeGuardBoxConfig.this.node.history; }
            else { deviceList = null; }

            // An edited device from the settings screen is kept once. Otherwise the first matching
            // list entry replaces device and savedDevice, and the controls are redrawn.
            if(!ActivityUserHomeGuardBoxConfig.this.deviceChanged) {
                if(deviceList != null) {
                    for (DeviceRecord d : deviceList) {
                        // A list entry counts as this device only when sequence, macAddress and kind
                        // all match.
                        if(d.sequence != ActivityUserHomeGuardBoxConfig.this.device.sequence ||
                                d.macAddress != ActivityUserHomeGuardBoxConfig.this.device.macAddress ||
                                d.kind != ActivityUserHomeGuardBoxConfig.this.device.kind) { continue; }

                        ActivityUserHomeGuardBoxConfig.this.device.assign(d);
                        ActivityUserHomeGuardBoxConfig.this.savedDevice = ActivityUserHomeGuardBoxConfig.this.device.copy();
                        ActivityUserHomeGuardBoxConfig.this.updateComponent();
                        break;
                    }
                }
            } else {
                ActivityUserHomeGuardBoxConfig.this.deviceChanged = false;
            }

            long uadr;
            String host, path;
            int cnt, startup;

            // startup stays -1 unless the camera from CAMERA_ID is found among the channels.
            startup = -1;
            // All eight slots are cleared first, so URLs from an earlier connect are not started
            // again.
            for(int urlIndex = 0; urlIndex < ActivityUserHomeGuardBoxConfig.this.rtspUrls.length; urlIndex++) {
                ActivityUserHomeGuardBoxConfig.this.rtspUrls[urlIndex] = "";
            }
            // Build RTSP URLs for the cameras linked to the box channels
            if(deviceList != null && ActivityUserHomeGuardBoxConfig.this.device != null) {
                // cnt counts the cameras found and is also the next free slot in rtspUrls.
                cnt = 0;
                // Each of the 8 channel values holds the macAddress of a linked camera record, and 0
                // means no camera on that channel.
                for(int channel = 0; channel < 8; channel++) {
                    uadr = 0;
                    // Each case reads cameraIds at the channel's own index.
                    switch (channel) {
                        case 0:
                            uadr = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.cameraIds[0];
                            break;
                        case 1:
                            uadr = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.cameraIds[1];
                            break;
                        case 2:
                            uadr = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.cameraIds[2];
                            break;
                        case 3:
                            uadr = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.cameraIds[3];
                            break;
                        case 4:
                            uadr = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.cameraIds[4];
                            break;
                        case 5:
                            uadr = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.cameraIds[5];
                            break;
                        case 6:
                            uadr = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.cameraIds[6];
                            break;
                        case 7:
                            uadr = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.cameraIds[7];
                            break;
                    }
                    if (uadr == 0) {
                        continue;
                    }

                    for (DeviceRecord d : deviceList) {
                        // Only the first record with deviceTypeCode 19, a matching macAddress and a positive
                        // userRight is used for a channel.
                        if (d.deviceTypeCode != 19 || d.macAddress != uadr || d.userRight <= 0) {continue;}
                        // When this camera is the one named by CAMERA_ID, its slot index becomes
                        // the start page. For example, with cameras on channels 0 and 3 and
                        // CAMERA_ID equal to channel 3's id, the URLs go to slots 0 and 1, and
                        // startup is 1.
                        if(ActivityUserHomeGuardBoxConfig.this.cameraId == uadr) {
                            ActivityUserHomeGuardBoxConfig.this.cameraId = 0;
                            startup = cnt;
                        }
                        host = "";
                        // A port of 0 means the default RTSP port. For example, rtspHost "cam"
                        // with rtspPort 0 gives "cam:554", and with 8554 it gives "cam:8554".
                        if (d.cameraInfo.rtspPort == 0) {
                            host = d.cameraInfo.rtspHost + ":554";
                        } else {
                            host = d.cameraInfo.rtspHost + ":" + Short.toString(d.cameraInfo.rtspPort);
                        }
                        path = d.cameraInfo.iconText;
                        // An empty iconText falls back to rtspPath for the stream path.
                        if (path.equals("")) {
                            path = d.cameraInfo.rtspPath;
                        }
                        if (!d.cameraInfo.nameText.equals("") && !d.cameraInfo.prefixText.equals("")) {
                            path = "rtsp://" + d.cameraInfo.nameText + ":" + d.cameraInfo.prefixText + "@" + host + "/" + path;
                        } else {
                            path = "rtsp://" + host + "/" + path;
                        }

                        ActivityUserHomeGuardBoxConfig.this.rtspUrls[cnt] = path;
                        cnt++;

                        // Only the first matching record is used, and the next channel is checked
                        // after it.
                        break;
                    }
                }
                // When no camera is found, the page count is not changed and no stream is started.
                if(cnt > 0) {
                    ActivityUserHomeGuardBoxConfig.this.pagerAdapter.setPageCount(cnt);
                    cnt = 0;
                    // Slots 0 to cnt-1 hold the URLs in order, so each stream index equals its
                    // slot index.
                    for(String ipAdd : ActivityUserHomeGuardBoxConfig.this.rtspUrls) {
                        if(ipAdd == null || ipAdd.equals("")) { continue; }
                        ActivityUserHomeGuardBoxConfig.this.renderer.startStream(cnt, ipAdd);
                        cnt++;
                    }
                    // startup holds the packed slot index of the camera requested in the intent.
                    // The message switches the pager to mode 1 at that page.
                    if(startup >= 0) {
                        // The mode and page switch goes through uiHandler, the same path the split
                        // button uses.
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.arg2 = startup;
                        ActivityUserHomeGuardBoxConfig.this.uiHandler.sendMessage(msg);
                    }
                }
            }

            // cnt is reused to hold the service state. Only states 2 and 3 keep the screen usable.
            // Any other state shows the error-mode alert, whose button leaves with -77.
            cnt = NetClient.getInstance().getServiceState();
            if(cnt == 2 || cnt == 3) {
                // On kind 2, a node not marked dirty also gets a connect-to-box request.
                if(ActivityUserHomeGuardBoxConfig.this.kind == 2 && !ActivityUserHomeGuardBoxConfig.this.node.dirty) {
                    ActivityUserHomeGuardBoxConfig.this.sendServerConnectToBox(ActivityUserHomeGuardBoxConfig.this.node);
                }

            } else {
                ActivityUserHomeGuardBoxConfig.this.dialogHelper.setNegativeListener(ActivityUserHomeGuardBoxConfig.this.exitDialogListener);
                ActivityUserHomeGuardBoxConfig.this.dialogHelper.setPositiveListener(null);
                ActivityUserHomeGuardBoxConfig.this.dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            }
        }

        // Failures for another node timestamp or another link kind are ignored. Streams are
        // released first. A failure while a waiter exists is marked final by adding 10000, and the
        // alert text uses the original reason: reason 3 becomes 10003 and shows the text for 3. A
        // reason of 10000 or more is also final. Any other failure shows the spinner and starts a
        // waiter.
        @Override
        public void onConnectFail(int reason, SessionData node, int kind) {
            if(node == null) {return;}
            if(node.timestamp != ActivityUserHomeGuardBoxConfig.this.node.timestamp) { return; }
            if(ActivityUserHomeGuardBoxConfig.this.kind != kind) { return; }
            ActivityUserHomeGuardBoxConfig.this.renderer.release();
            if(ActivityUserHomeGuardBoxConfig.this.reconnectTask != null) { reason += 10000; }
            if(reason >= 10000) {
                ActivityUserHomeGuardBoxConfig.this.dialogHelper.dismissProgress();
                ActivityUserHomeGuardBoxConfig.this.dialogHelper.setNegativeListener(exitDialogListener);
                ActivityUserHomeGuardBoxConfig.this.dialogHelper.setPositiveListener(null);
                ActivityUserHomeGuardBoxConfig.this.dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), reason - 10000));
            }else {
                // No second waiter is started while the current one is running.
                if(ActivityUserHomeGuardBoxConfig.this.reconnectTask != null && ActivityUserHomeGuardBoxConfig.this.reconnectTask.isRunning()) { return; }
                if(!ActivityUserHomeGuardBoxConfig.this.dialogHelper.isProgressShowing()) { ActivityUserHomeGuardBoxConfig.this.dialogHelper.showSpinner(); }
                // The waiter is given this device's macAddress as the only id to watch.
                long[] ids = new long[1];
                ids[0] = ActivityUserHomeGuardBoxConfig.this.device.macAddress;
                // The waiter is handed the failure reason, the node, the kind, the watched id and
                // both listeners.
                ActivityUserHomeGuardBoxConfig.this.reconnectTask = new ConnectWaiter(ActivityUserHomeGuardBoxConfig.this, reason, ActivityUserHomeGuardBoxConfig.this.node, ActivityUserHomeGuardBoxConfig.this.kind, ids, dataListener, connectListener);
                ActivityUserHomeGuardBoxConfig.this.reconnectTask.start();
            }
        }
        @Override
        public void onLargeDataFail(String s, int i) {}
    };

    /**
     * Handles back, home, setup, split and the five relay toggles. Relay taps do nothing on kind
     * 0. Otherwise they set relayOnBits from the toggle's new checked state and send that state.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int flagv;

            flagv = 0;
            // Switching a relay on keeps the low byte; switching it off also clears the high byte
            switch(view.getId()) {
                // Back goes through onBackPressed, so the edited device is returned on a live
                // link.
                case R.id.imgBack_user_homeguardbox_config:
                    ActivityUserHomeGuardBoxConfig.this.onBackPressed();
                    break;
                case R.id.imgHome_user_homeguardbox_config:
                    // Home leaves with -77, the same code the error alerts use.
                    ActivityUserHomeGuardBoxConfig.this.setResult(-77);
                    ActivityUserHomeGuardBoxConfig.this.finish();
                    break;
                // Setup opens the settings screen with request code 62. onActivityResult takes the
                // edited device back from it.
                case R.id.imgSetup_user_homeguardbox_config:
                    Intent intent = new Intent(ActivityUserHomeGuardBoxConfig.this, ActivityUserHomeGuardBoxSetting.class);
                    intent.putExtra("DEVICE", ActivityUserHomeGuardBoxConfig.this.device);
                    intent.putExtra("NODE", ActivityUserHomeGuardBoxConfig.this.node);
                    intent.putExtra("KIND", ActivityUserHomeGuardBoxConfig.this.kind);
                    ActivityUserHomeGuardBoxConfig.this.startActivityForResult(intent,  62);
                    break;
                // The split button flips mode 2 to mode 1, and any other mode to mode 2, then goes
                // to page 0 through uiHandler.
                case R.id.imgSplitBtn_user_homeguardbox_config:
                    Message msg;
                    if(ActivityUserHomeGuardBoxConfig.this.pagerAdapter.getMode() == 2) {
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                    } else {
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 2;
                    }
                    msg.arg2 = 0;
                    ActivityUserHomeGuardBoxConfig.this.uiHandler.sendMessage(msg);
                    break;
                case R.id.togglebtnRelay1_user_homeguardbox_config:
                    if(ActivityUserHomeGuardBoxConfig.this.kind == 0) { break; }
                    // A ToggleButton has already flipped its checked state when onClick runs, so
                    // isChecked gives the requested state.
                    if(ActivityUserHomeGuardBoxConfig.this.relay1Toggle.isChecked()) {
                        // Switching on keeps only the low byte and sets this relay's bit. For
                        // example, relayOnBits 0x1206 becomes (0x1206 & 0x00FF) | 0x0001 = 0x0007, and
                        // switching off from 0x1207 gives 0x1207 & ~0xFF01 = 0x0006.
                        ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits = (byte)((ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits & 0x00FF) | 0x0001);
                        flagv = 1;
                    } else {
                        ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits = (byte)(ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits & ~0xFF01);
                    }
                    // savedDevice gets the same relayOnBits before the command is sent, so both records
                    // show the new relay state. flagv is 1 for on and 0 for off, and the second
                    // argument is this relay's bit.
                    ActivityUserHomeGuardBoxConfig.this.savedDevice.channelConfig.relayOnBits = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits;
                    ActivityUserHomeGuardBoxConfig.this.sendSetRelayCommand_UA(ActivityUserHomeGuardBoxConfig.this.device, (short)1, (short)flagv);
                    break;
                // Relays 2 to 5 repeat relay 1's steps with bits 0x02, 0x04, 0x08 and 0x10, and
                // send the same bit as the relay argument.
                case R.id.togglebtnRelay2_user_homeguardbox_config:
                    if(ActivityUserHomeGuardBoxConfig.this.kind == 0) { break; }
                    if(ActivityUserHomeGuardBoxConfig.this.relay2Toggle.isChecked()) {
                        ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits = (byte)((ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits & 0x00FF) | 0x0002);
                        flagv = 1;
                    } else {
                        ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits = (byte)(ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits & ~0xFF02);
                    }
                    ActivityUserHomeGuardBoxConfig.this.savedDevice.channelConfig.relayOnBits = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits;
                    ActivityUserHomeGuardBoxConfig.this.sendSetRelayCommand_UA(ActivityUserHomeGuardBoxConfig.this.device, (short)2, (short)flagv);
                    break;
                case R.id.togglebtnRelay3_user_homeguardbox_config:
                    if(ActivityUserHomeGuardBoxConfig.this.kind == 0) { break; }
                    if(ActivityUserHomeGuardBoxConfig.this.relay3Toggle.isChecked()) {
                        ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits = (byte)((ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits & 0x00FF) | 0x0004);
                        flagv = 1;
                    } else {
                        ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits = (byte)(ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits & ~0xFF04);
                    }
                    ActivityUserHomeGuardBoxConfig.this.savedDevice.channelConfig.relayOnBits = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits;
                    ActivityUserHomeGuardBoxConfig.this.sendSetRelayCommand_UA(ActivityUserHomeGuardBoxConfig.this.device, (short)4, (short)flagv);
                    break;
                case R.id.togglebtnRelay4_user_homeguardbox_config:
                    if(ActivityUserHomeGuardBoxConfig.this.kind == 0) { break; }
                    if(ActivityUserHomeGuardBoxConfig.this.relay4Toggle.isChecked()) {
                        ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits = (byte)((ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits & 0x00FF) | 0x0008);
                        flagv = 1;
                    } else {
                        ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits = (byte)(ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits & ~0xFF08);
                    }
                    ActivityUserHomeGuardBoxConfig.this.savedDevice.channelConfig.relayOnBits = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits;
                    ActivityUserHomeGuardBoxConfig.this.sendSetRelayCommand_UA(ActivityUserHomeGuardBoxConfig.this.device, (short)8, (short)flagv);
                    break;
                case R.id.togglebtnRelay5_user_homeguardbox_config:
                    if(ActivityUserHomeGuardBoxConfig.this.kind == 0) { break; }
                    if(ActivityUserHomeGuardBoxConfig.this.relay5Toggle.isChecked()) {
                        ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits = (byte)((ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits & 0x00FF) | 0x0010);
                        flagv = 1;
                    } else {
                        ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits = (byte)(ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits & ~0xFF10);
                    }
                    ActivityUserHomeGuardBoxConfig.this.savedDevice.channelConfig.relayOnBits = ActivityUserHomeGuardBoxConfig.this.device.channelConfig.relayOnBits;
                    ActivityUserHomeGuardBoxConfig.this.sendSetRelayCommand_UA(ActivityUserHomeGuardBoxConfig.this.device, (short)16, (short)flagv);
                    break;
            }
        }
    };

    /**
     * Keeps currentPage in step with the pager. In single-view mode 1, the previous page's stream
     * is stopped when the user moves to another page.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {

            if(pagerAdapter.getMode() == 1) {
                pagerAdapter.stopPage(currentPage);
            }
            currentPage = i;
            pager.setCurrentItem(i);
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Render callbacks are accepted and ignored.
     */
    FFGLRender.OnRenderStatusListener renderStatusListener = new FFGLRender.OnRenderStatusListener() {
        @Override
        public void onStart() { }
        @Override
        public void onCaptureFinish(Bitmap bitmap) { }
        @Override
        public void onExceptionFinish(int what) { }
    };

    /**
     * Button listener for the error alerts, which leaves the screen with result -77.
     */
    DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityUserHomeGuardBoxConfig.this.setResult(-77);
            ActivityUserHomeGuardBoxConfig.this.finish();
        }
    };

    /**
     * Only what 1 is handled: arg1 is the pager mode and arg2 is the page, and a negative page is
     * treated as 0. Mode 1 shows the single-screen icon, and any other mode shows the four-screen
     * icon.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int page;

            if(msg.what == 1) {
                ActivityUserHomeGuardBoxConfig.this.pagerAdapter.setMode(msg.arg1);
                if(msg.arg2 < 0) { page = 0; } else { page = msg.arg2; }
                ActivityUserHomeGuardBoxConfig.this.pager.setCurrentItem(page);
                if(msg.arg1 == 1) {
                    ActivityUserHomeGuardBoxConfig.this.splitButtonImage.setImageResource(R.drawable.img_hgbox_split_screen_1);
                } else {
                    ActivityUserHomeGuardBoxConfig.this.splitButtonImage.setImageResource(R.drawable.img_hgbox_split_screen_4);
                }
            }
        }
    };


    /**
     * Sends two requests to the node, with flags2 0x1B and then 0xB2. Each carries subtype 19 and
     * a header whose sessionId is the node timestamp and whose other fields are 0. Nothing is sent
     * on kind 0.
     */
    private void sendGetDeviceCommand() {
        NetMessage message;
        NetMessage.Header header;

        if(this.kind == 0) { return; }

        message = new NetMessage();
        message.flags2 = (byte)0x1B;
        header = new NetMessage.Header();
        header.sessionId = this.node.timestamp;
        header.timestamp = 0;
        header.port = 0;
        header.flags = 0;
        message.buffer = header.toBytes();
        message.subtype = 19;
        NetClient.getInstance().sendData(message.toBytes(), this.node, this.kind);

        message = new NetMessage();
        message.flags2 = (byte)0xB2;
        header = new NetMessage.Header();
        header.sessionId = this.node.timestamp;
        header.timestamp = 0;
        header.port = 0;
        header.flags = 0;
        message.buffer = header.toBytes();
        message.subtype = 19;
        NetClient.getInstance().sendData(message.toBytes(), this.node, this.kind);
    }

    /**
     * Sends a request with flags2 122 and subtype 8. Its first eight buffer bytes hold the node
     * timestamp, low byte first, and it goes out with kind 2 and the node's mode. For example,
     * timestamp 0x0102 gives bytes 02 01 00 00 00 00 00 00. A null node sends nothing.
     */
    private void sendServerConnectToBox(SessionData node) {
        NetMessage message;
        long uadr;

        if(node == null) { return; }
        message = new NetMessage();
        message.flags2 = 122;
        message.subtype = 8;
        uadr = node.timestamp;
        message.buffer[0] = (byte)(uadr & 0xFF);
        message.buffer[1] = (byte)((uadr >> 8) & 0xFF);
        message.buffer[2] = (byte)((uadr >> 16) & 0xFF);
        message.buffer[3] = (byte)((uadr >> 24) & 0xFF);
        message.buffer[4] = (byte)((uadr >> 32) & 0xFF);
        message.buffer[5] = (byte)((uadr >> 40) & 0xFF);
        message.buffer[6] = (byte)((uadr >> 48) & 0xFF);
        message.buffer[7] = (byte)((uadr >> 56) & 0xFF);
        NetClient.getInstance().sendData(message.toBytes(), node, 2, node.mode);
    }

    /**
     * Builds a set-relay request. The header is stamped from the record, address holds the relay
     * bit (1, 2, 4, 8 or 16 from the callers), beta holds the wanted state 1 or 0, and subtype is
     * 43. Nothing is sent on kind 0 or for a null record.
     */
    private void sendSetRelayCommand_UA(DeviceRecord d, short relayBit, short relayState) {
        NetMessage message;
        NetMessage.AddressInfo addinfo;

        if(this.kind == 0) { return; }
        if(d == null) { return; }
        message = new NetMessage();
        message.flags = 4;
        message.flags2 = 21;
        addinfo = new NetMessage.AddressInfo();
        d.storeStamp(addinfo.header);
        addinfo.address = relayBit;
        addinfo.beta = relayState;
        // Arrays.copyOf cuts the phone number bytes to 20, or pads them with zeros up to 20.
        addinfo.host = Arrays.copyOf(this.userSession.getUserPhoneNumber().getBytes(), 20);
        message.buffer = addinfo.toBytes();
        message.subtype = 43;
        NetClient.getInstance().sendData(message.toBytes(), this.node, this.kind);
    }

    /**
     * Redraws the screen from device only, without reading savedDevice. It needs device and every
     * view from onCreate to be set.
     */
    private void updateComponent()
    {
        this.deviceNameText.setText(this.device.name);
        this.relay1Label.setText(this.device.channelConfig.relay1Name);
        this.relay2Label.setText(this.device.channelConfig.relay2Name);
        this.relay3Label.setText(this.device.channelConfig.relay3Name);
        this.relay4Label.setText(this.device.channelConfig.relay4Name);
        this.relay5Label.setText(this.device.channelConfig.relay5Name);
        this.sensor1Text.setText(this.device.channelConfig.sensor1Name);
        this.sensor2Text.setText(this.device.channelConfig.sensor2Name);
        this.sensor3Text.setText(this.device.channelConfig.sensor3Name);
        // Relays 1 to 5 are bits 0 to 4 of relayOnBits. A toggle is set only when it differs, which
        // avoids redundant state changes.
        boolean relay1On = (this.device.channelConfig.relayOnBits & 0x01) > 0;
        boolean relay2On = (this.device.channelConfig.relayOnBits & 0x02) > 0;
        boolean relay3On = (this.device.channelConfig.relayOnBits & 0x04) > 0;
        boolean relay4On = (this.device.channelConfig.relayOnBits & 0x08) > 0;
        boolean relay5On = (this.device.channelConfig.relayOnBits & 0x10) > 0;
        if(relay1On != this.relay1Toggle.isChecked()) {
            this.relay1Toggle.setChecked(relay1On);
        }
        if(relay2On != this.relay2Toggle.isChecked()) {
            this.relay2Toggle.setChecked(relay2On);
        }
        if(relay3On != this.relay3Toggle.isChecked()) {
            this.relay3Toggle.setChecked(relay3On);
        }
        if(relay4On != this.relay4Toggle.isChecked()) {
            this.relay4Toggle.setChecked(relay4On);
        }
        if(relay5On != this.relay5Toggle.isChecked()) {
            this.relay5Toggle.setChecked(relay5On);
        }
        // While bit 7 of modeC is clear, all sensors show black. Otherwise bits 0 to 2 of sensorStateBits
        // pick red when set and green when clear.
        if((this.device.channelConfig.modeC & 0x80) == 0) {
            this.sensor1Image.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
            this.sensor2Image.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
            this.sensor3Image.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
        } else {
            if((this.device.channelConfig.sensorStateBits & 0x01) > 0) {
                this.sensor1Image.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            } else {
                this.sensor1Image.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            }
            if((this.device.channelConfig.sensorStateBits & 0x02) > 0) {
                this.sensor2Image.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            } else {
                this.sensor2Image.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            }
            if((this.device.channelConfig.sensorStateBits & 0x04) > 0) {
                this.sensor3Image.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            } else {
                this.sensor3Image.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            }
        }
        // Mode 2 shows the four-screen icon, matching the icon that uiHandler sets.
        if(this.pagerAdapter.getMode() == 2) {
            this.splitButtonImage.setImageResource(R.drawable.img_hgbox_split_screen_4);
        } else {
            this.splitButtonImage.setImageResource(R.drawable.img_hgbox_split_screen_1);
        }
    }

    /**
     * A child result of -77 or lower is passed up and ends this screen. Any other result clears
     * resumedFlag, so the next onResume reconnects instead of finishing. Request 62 with RESULT_OK
     * and data replaces device with the returned record, copies it to savedDevice and sets
     * deviceChanged so the next connect keeps it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode <= -77) {
            this.setResult(resultCode);
            this.finish();
        } else {
            this.resumedFlag = false;
            switch(requestCode) {
                case 62:
                    if(data != null && resultCode == RESULT_OK) {
                        this.device = (DeviceRecord)data.getExtras().getSerializable("DEVICE");
                        this.savedDevice = this.device.copy();
                        this.deviceChanged = true;
                    }
                    break;
            }
        }
    }
    /**
     * Kind 0 or no device uses the default back behavior. Otherwise the current device is returned
     * with RESULT_OK and the screen finishes.
     */
    @Override
    public void onBackPressed() {
        if(this.kind == 0) {
            super.onBackPressed();
        } else if(this.device == null) {
            super.onBackPressed();
        }else {
            Intent intent = new Intent();
            intent.putExtra("DEVICE", this.device);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }
    /**
     * Only records the orientation. No other shown code reads it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(this.orientation != newConfig.orientation) {
            this.orientation = newConfig.orientation;
        }
    }
    /**
     * Reads FORCEMODE, CAMERA_ID, NODE, KIND and DEVICE from the intent. It then builds the dialog
     * helper, foreground receiver, settings store, stream pool and pager, finds the views and
     * wires the listeners. No connection is made here, because onResume makes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_homeguardbox_config);
        this.forceMode = this.getIntent().getIntExtra("FORCEMODE", 0);
        this.cameraId = this.getIntent().getLongExtra("CAMERA_ID", 0);
        this.node = (SessionData) this.getIntent().getSerializableExtra("NODE");
        this.kind = this.getIntent().getIntExtra("KIND", 0);
        this.device = (DeviceRecord) this.getIntent().getSerializableExtra("DEVICE");
        if(this.device != null) {
            // savedDevice starts as a copy, so the packet filters have a baseline before the first
            // connect.
            this.savedDevice = this.device.copy();
        }
        this.dialogHelper = new DialogManager(this);
        this.foregroundReceiver = new Receive_Foreground(this, this.device);
        this.userSession = new SettingsStore(this.getApplicationContext());
        this.renderer = new RtspChannelPool(renderStatusListener);
        this.resumedFlag = false;
        this.deviceChanged = false;
        // One slot for each of the eight box channels read in onConnectComplete.
        this.rtspUrls = new String[8];
        this.setHandler(this.uiHandler);
        this.pagerAdapter = new LiveGridPagerAdapter(this.getSupportFragmentManager());
        this.pager = (RenderViewPager) this.findViewById(R.id.handset_pager);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setCurrentItem(0);
        this.pager.setOnPageChangeListener(pageChangeListener);
        this.deviceNameText = (TextView) this.findViewById(R.id.txtDeviceName_user_homeguardbox_config);
        this.splitButtonImage = (ImageView) this.findViewById(R.id.imgSplitBtn_user_homeguardbox_config);
        this.relay1Toggle = (ToggleButton) this.findViewById(R.id.togglebtnRelay1_user_homeguardbox_config);
        this.relay1Label = (TextView) this.findViewById(R.id.txtRelay1_user_homeguardbox_config);
        this.relay2Toggle = (ToggleButton) this.findViewById(R.id.togglebtnRelay2_user_homeguardbox_config);
        this.relay2Label = (TextView) this.findViewById(R.id.txtRelay2_user_homeguardbox_config);
        this.relay3Toggle = (ToggleButton) this.findViewById(R.id.togglebtnRelay3_user_homeguardbox_config);
        this.relay3Label = (TextView) this.findViewById(R.id.txtRelay3_user_homeguardbox_config);
        this.relay4Toggle = (ToggleButton) this.findViewById(R.id.togglebtnRelay4_user_homeguardbox_config);
        this.relay4Label = (TextView) this.findViewById(R.id.txtRelay4_user_homeguardbox_config);
        this.relay5Toggle = (ToggleButton) this.findViewById(R.id.togglebtnRelay5_user_homeguardbox_config);
        this.relay5Label = (TextView) this.findViewById(R.id.txtRelay5_user_homeguardbox_config);
        this.sensor1Image = (ImageView) this.findViewById(R.id.imgSensor1_user_homeguardbox_config);
        this.sensor1Text = (TextView) this.findViewById(R.id.txtSensor1_user_homeguardbox_config);
        this.sensor2Image = (ImageView) this.findViewById(R.id.imgSensor2_user_homeguardbox_config);
        this.sensor2Text = (TextView) this.findViewById(R.id.txtSensor2_user_homeguardbox_config);
        this.sensor3Image = (ImageView) this.findViewById(R.id.imgSensor3_user_homeguardbox_config);
        this.sensor3Text = (TextView) this.findViewById(R.id.txtSensor3_user_homeguardbox_config);

        ImageView backImage = (ImageView) this.findViewById(R.id.imgBack_user_homeguardbox_config);
        ImageView homeImage = (ImageView) this.findViewById(R.id.imgHome_user_homeguardbox_config);
        ImageView setupImage = (ImageView) this.findViewById(R.id.imgSetup_user_homeguardbox_config);

        // The access level comes from the node field that matches the kind: kind for 1, flags for
        // 2 and level for 3. For any other kind it stays 0, so kinds 1 to 3 need a node. The setup
        // icon is hidden unless the level is 1 or mainActive is set.
        int accessLevel = 0;
        switch (this.kind) {
            case 1:
                accessLevel = this.node.kind;
                break;
            case 2:
                accessLevel = this.node.flags;
                break;
            case 3:
                accessLevel = this.node.level;
                break;
        }
        if(ApplicationIOTNoGroup.getInstance().mainActive) { accessLevel = 1; }
        if(accessLevel != 1) {
            setupImage.setVisibility(View.INVISIBLE);
        }

        backImage.setClickable(true);
        backImage.setOnClickListener(this.clickListener);
        homeImage.setClickable(true);
        homeImage.setOnClickListener(this.clickListener);
        setupImage.setClickable(true);
        setupImage.setOnClickListener(clickListener);

        this.relay1Toggle.setClickable(true);
        this.relay1Toggle.setOnClickListener(this.clickListener);
        this.relay2Toggle.setClickable(true);
        this.relay2Toggle.setOnClickListener(this.clickListener);
        this.relay3Toggle.setClickable(true);
        this.relay3Toggle.setOnClickListener(this.clickListener);
        this.relay4Toggle.setClickable(true);
        this.relay4Toggle.setOnClickListener(this.clickListener);
        this.relay5Toggle.setClickable(true);
        this.relay5Toggle.setOnClickListener(this.clickListener);
        this.splitButtonImage.setClickable(true);
        this.splitButtonImage.setOnClickListener(this.clickListener);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the settings store when one was created.
        if(this.userSession != null) {
            this.userSession.close();
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Releases the streams, closes the dialogs, drops the link when kind is non-zero, unregisters
     * the foreground receiver and stops any waiter, so onResume starts from a fresh connection.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.renderer.release();
        this.dialogHelper.dismissProgress();
        if(this.kind != 0) {
            NetClient.getInstance().disconnect();
        }

        this.foregroundReceiver.unregister();

        if(this.reconnectTask != null) {
            this.reconnectTask.stop();
            this.reconnectTask = null;
        }
        this.dialogHelper.dismissAlert();
    }
    /**
     * The first resume, or one after onActivityResult has cleared resumedFlag, registers the
     * receiver and connects with this device's macAddress as the only id, so a non-zero kind needs
     * a device. Any other resume leaves with -77.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(this.resumedFlag) {
            this.setResult(-77);
            this.finish();
        }else {
            this.resumedFlag = true;
            this.foregroundReceiver.register();
            if(this.kind != 0) {
                long[] ids = new long[1];
                ids[0] = this.device.macAddress;
                if(this.forceMode == 2) {
                    NetClient.getInstance().connect(this.getApplicationContext(), this.node, this.kind, ids, dataListener, connectListener, 1);
                } else {
                    NetClient.getInstance().connect(this.getApplicationContext(), this.node, this.kind, ids, dataListener, connectListener);
                }
            }
        }
    }
    /**
     * Clears any posted notification for this device each time the screen starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        NotificationManager nmgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(this.device != null) {
            // The notification id is the device macAddress cast to int; with no device, id 1 is used.
            nmgr.cancel((int)this.device.macAddress);
        }else {
            nmgr.cancel(1);
        }
    }
}
