/*
 * Runs a call screen that exchanges audio and video with one device over NetClient, using three
 * threads: the UI thread, a worker running controlLoop and a renderer running receiveLoop.
 * onResume asks NetClient to connect, and onConnectComplete refreshes the device record and starts
 * controlLoop, which steps the shared mode field through connect, channel setup, call request,
 * hang-up and close, using tick to pace resends. onRecv reads control messages and moves mode,
 * sets channelId, builds the surface views and registers the stream tasks, or shows an alert that
 * ends the screen. Peer media reaches receiveBuffer through onLargeDataRecv and is drained by
 * receiveLoop into the audio engine or the video decoder, while local audio and encoded camera
 * frames are wrapped in Packet2 and sent on channelId. onPause sends a hang-up if the call is not
 * finished, removes the tasks and disconnects, so each resume opens a fresh connection.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.AudioEngine;
import app.util.CameraEncoder;
import app.util.DisplayUtils;
import app.util.NetworkUtils;
import app.util.VideoDecoder;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.NetMessage.CharacterBrief;
import com.box.satrizon.netservice.NetMessage.Counters;
import com.box.satrizon.netservice.NetMessage.ExtraRecord;
import com.box.satrizon.netservice.NetMessage.FlagBlock;
import com.box.satrizon.netservice.NetMessage.Header;
import com.box.satrizon.netservice.NetMessage.LargeRecord;
import com.box.satrizon.netservice.NetMessage.SmallRecord;
import com.box.satrizon.netservice.Packet2;
import com.box.satrizon.netservice.Packet2.PacketHeader;
import com.box.satrizon.netservice.PacketParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The lint suppression covers the screen-wide wake lock that setWakeLock acquires after a
 * successful connect and releases in onPause.
 */
@SuppressLint({"Wakelock"})
public class ActivityUserJuPadMedia extends Activity {
    /**
     * Ports for which device updates are accepted.
     */
    public static final short[] ACCEPTED_PORTS = new short[]{(short) 24, (short) 25};
    // Device this screen talks to. onCreate reads it from the intent, onActivityResult can replace
    // it, and onConnectComplete or a matching device update can overwrite its fields. Its
    // macAddress scopes the connect call and picks the notification to cancel.
    DeviceRecord device;
    // Snapshot from device.copy() that onRecv compares incoming device updates against. It is
    // refreshed each time device changes, so later comparisons use the new values.
    DeviceRecord deviceCopy;
    LinearLayout selfPreviewLayout;
    LinearLayout mediaLayout;
    TextView deviceNameView;
    TextView infoView;
    RelativeLayout titleLayout;
    LinearLayout frameLayout;
    LinearLayout marginLayout;
    LinearLayout bottomToolLayout;

    // Started on demand by receiveLoop on the first video packet once remoteView exists, and
    // stopped in surfaceDestroyed.
    private VideoDecoder videoDecoder;

    // Does two jobs: received audio is queued into it with enqueueData, and captureListener
    // receives its data for sending. It is started when the remote surface changes and stopped
    // when that surface is destroyed.
    private AudioEngine micCapture;

    // Created only when a stream starts. receiveLoop will not start the decoder while this is
    // null.
    private SurfaceView remoteView;

    // Created only for a non-thief call. Its frames go to frameListener, and its preview width and
    // height are written into every outgoing video header.
    private CameraEncoder audioRenderer;

    // Starts at -1 so that the first configuration change always relayouts, because no orientation
    // value equals it.
    private int lastOrientation = -1;
    // Supplies getAppLoginIdentifyIdLong for the Counters and ExtraRecord messages. It is closed
    // in onDestroy.
    private SettingsStore sequenceCounter;

    // Filled on the network callback thread by onLargeDataRecv and drained by receiveLoop on the
    // renderer thread. It is reset whenever the remote surface changes, so older bytes are not
    // decoded against the new surface.
    private PacketParser receiveBuffer;

    // Becomes true after the first 262-byte frame on task 52501 that starts with bytes 36, 0, 105.
    // Until then every frame on that task is dropped. onResume clears it for each new connection.
    private boolean helloOneSeen;

    // Same gate as helloOneSeen, but for task 52500.
    private boolean helloTwoSeen;

    // Set to 2 for kind 2 and to 0 or 1 by SSID for other kinds. The value 2 makes
    // registerChannels and sendStreamRequest use the default message, and makes mode 1 wait for
    // node.dirty while sending wake-up packets.
    private int connectMode;

    // True once the media stream is set up. It makes later stream-accept messages no-ops, lets
    // captureListener send, and decides whether group-2 signaling closes the screen.
    // surfaceDestroyed clears it.
    private volatile boolean streaming;

    // Once true, large data is dropped, receiveLoop exits, captureListener stops sending and
    // onPause skips its own hang-up. If controlLoop is idling in mode 0, it turns this flag into a
    // hang-up.
    private volatile boolean finished;

    // Task id taken from an accepting SmallRecord's payload. Outgoing media is sent under it,
    // onLargeDataRecv accepts data for it, and unregisterChannels removes it. It holds 0 until the
    // first accept.
    private int channelId;

    // Shows the spinner and every alert on this screen. Most alerts put dismissListener on the
    // negative button, so closing the alert ends the screen.
    private DialogManager loadingDialog;

    // Built with the device in onCreate, registered in onResume and unregistered in onPause.
    private Receive_Foreground foregroundReceiver;

    // Current step of controlLoop, using the numbering in the controlLoop comment. It is written
    // from the UI thread, the network callbacks and the worker thread, so it is volatile.
    private volatile int mode;

    // Number of controlLoop passes spent in the current mode. It drives the resend period in modes
    // 1 and 3, and every change of mode resets it to 0 so the new step acts on its first pass.
    private volatile int tick;

    // Written on the network callback thread and then read inside a runOnUiThread task to fill the
    // alert.
    private String statusText;

    // Thread running controlLoop. onConnectComplete replaces it on every successful connect.
    private Thread workerThread;

    // Thread running receiveLoop. It is started from the remote surface callback and cleared when
    // that surface is destroyed.
    private Thread rendererThread;
    // One stop flag shared by both loops, so setting it to end one loop also ends the other on its
    // next check, and clearing it lets both run.
    private volatile boolean stopped;
    // Intent extra THIEF. When true, no local camera view or encoder is built, microphone VAD
    // sensitivity is 0, the call request uses flags2 3 instead of 1, and group-2 signaling is read
    // from type 4 instead of type 2.
    private boolean thief;
    // Set by onActivityResult so that the next onConnectComplete keeps the chosen device instead
    // of overwriting it from the node's list. That connect clears it again.
    private boolean deviceChanged;
    // Marks that onResume has already connected. A later onResume finds it set and closes with
    // result -77, unless onActivityResult cleared it first.
    private boolean resumed;

    // Intent extra KIND. 0 skips all network work in the lifecycle methods. 1, 2 and 3 pick the
    // node field, record list, token and timeouts used. Callbacks carrying any other kind are
    // ignored.
    private int kind;
    // Session from the intent, replaced by the node passed to onConnectComplete. Its timestamp
    // identifies the peer in requests, and onConnectFail and type-126 messages are matched against
    // it.
    SessionData node;

    /**
     * 接收資料
     */
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        // Admits large-data frames into receiveBuffer. Tasks 52501 and 52500 each need their hello
        // frame first, and that hello frame is not itself fed. After that, their frames and any
        // frame for 42499 or the current channelId are fed, and frames for other ids are dropped.
        // For example, the first matching 262-byte frame on 52501 only sets helloOneSeen, and the
        // next frame on 52501 is fed.
        @Override
        public void onLargeDataRecv(String name, int messageId, byte[] data) {
            // After the call has finished, nothing more is buffered.
            if (ActivityUserJuPadMedia.this.finished) {
                return;
            }
            if (messageId == 52501) {
                if (!ActivityUserJuPadMedia.this.helloOneSeen) {
                    // Before the hello has been seen, a frame that does not match it is also
                    // discarded rather than buffered.
                    if (data.length == 262 && data[0] == (byte) 36 && data[1] == (byte) 0 && data[2] == (byte) 105) {
                        ActivityUserJuPadMedia.this.helloOneSeen = true;
                        return;
                    }
                    return;
                }
            } else if (messageId == 52500) {
                if (!ActivityUserJuPadMedia.this.helloTwoSeen) {
                    if (data.length == 262 && data[0] == (byte) 36 && data[1] == (byte) 0 && data[2] == (byte) 105) {
                        ActivityUserJuPadMedia.this.helloTwoSeen = true;
                        return;
                    }
                    return;
                }
            } else if (!(messageId == 42499 || messageId == ActivityUserJuPadMedia.this.channelId)) {
                return;
            }
            // Runs on the callback thread while receiveLoop reads the same buffer from the
            // renderer thread.
            ActivityUserJuPadMedia.this.receiveBuffer.feed(data, data.length);
        }

        // Dispatches control messages by data[1] as a group and data[2] as a type. Group 0 carries
        // device updates and session events, group 2 carries call signaling, and every other group
        // is ignored, as is any message for another kind.
        @Override
        public void onRecv(byte[] data, SessionData node, int kind, int mode) {
            if (kind != ActivityUserJuPadMedia.this.kind) {
                return;
            }
            // Kinds 1 and 3 need a node to act on. Kind 2 passes here even when node is null.
            if (kind == 1 && node == null) {
                return;
            }
            if (kind == 3 && node == null) {
                return;
            }
            switch (data[1]) {
                case (byte) 0:
                    // Types 28 and 66 carry a CharacterBrief describing one device.
                    if (data[2] == (byte) 28 || data[2] == (byte) 66) {
                        NetMessage messageClass = new NetMessage(data);
                        CharacterBrief label = new CharacterBrief();
                        label.fromBytes(messageClass.buffer);
                        DeviceRecord deviceRecord = ActivityUserJuPadMedia.this.deviceCopy;
                        // An update is applied only when its header matches the current device's
                        // sequence, macAddress and kind, and its port is one of ACCEPTED_PORTS.
                        if (deviceRecord != null && (label.header.sessionId != deviceRecord.sequence || label.header.timestamp != deviceRecord.macAddress || label.header.flags != deviceRecord.kind)) {
                            return;
                        }
                        // Linear search of ACCEPTED_PORTS. On a match i stops at the match,
                        // otherwise it ends equal to the length. Port 25 gives i = 1 and is
                        // accepted, while port 26 gives i = 2 and is rejected below.
                        int i = 0;
                        while (i < ActivityUserJuPadMedia.ACCEPTED_PORTS.length) {
                            if (label.header.port != ActivityUserJuPadMedia.ACCEPTED_PORTS[i]) {
                                i++;
                            } else {
                                break;
                            }
                        }
                        if (i >= ActivityUserJuPadMedia.ACCEPTED_PORTS.length) {
                            return;
                        }
                        // A throwaway record is built only to compare with deviceCopy. device is
                        // rewritten only when matchesByCode reports a difference, so identical
                        // repeats cause no title redraw.
                        DeviceRecord receivedRecord = new DeviceRecord((short) 0);
                        receivedRecord.loadFrom(label);
                        deviceRecord = ActivityUserJuPadMedia.this.deviceCopy;
                        // When deviceCopy is null, no update is applied.
                        if (deviceRecord != null && !receivedRecord.matchesByCode(deviceRecord, label.header.port)) {
                            ActivityUserJuPadMedia.this.device.loadFrom(label);
                            // deviceCopy is refreshed right after the change so the next update is
                            // compared against the new values.
                            ActivityUserJuPadMedia.this.deviceCopy = ActivityUserJuPadMedia.this.device.copy();
                            ActivityUserJuPadMedia.this.updateTitle();
                            return;
                        }
                        return;
                    } else if (data[2] == (byte) 123) {
                        // Type 123 moves controlLoop early from mode 1 to mode 2, but only while
                        // the worker is alive and still in mode 1, which ends the wake-up resends.
                        if (ActivityUserJuPadMedia.this.workerThread != null && ActivityUserJuPadMedia.this.workerThread.isAlive() && ActivityUserJuPadMedia.this.mode == 1) {
                            ActivityUserJuPadMedia.this.mode = 2;
                            ActivityUserJuPadMedia.this.tick = 0;
                            return;
                        }
                        return;
                    } else if (data[2] == (byte) 105) {
                        NetMessage messageClass = new NetMessage(data);
                        new LargeRecord().fromBytes(messageClass.buffer);
                        return;
                    } else if (data[2] == (byte) 126) {
                        // Type 126 is acted on only for kind 2, only with minor 1, and only when
                        // its id equals the current node's timestamp. It then stops the worker and
                        // shows the disconnect alert tagged (4), whose button closes the screen.
                        if (ActivityUserJuPadMedia.this.kind != 2) {
                            return;
                        }

                        NetMessage messageClass = new NetMessage(data);
                        LargeRecord largeRecord = new LargeRecord();
                        largeRecord.fromBytes(messageClass.buffer);
                        if (largeRecord.minor != 1) {
                            return;
                        }
                        if (largeRecord.id != ActivityUserJuPadMedia.this.node.timestamp) {
                            return;
                        } else {
                            // stopped is set before the interrupt, so the worker exits on its next
                            // check even if the interrupt lands inside its sleep and is swallowed
                            // there.
                            ActivityUserJuPadMedia.this.loadingDialog.dismissProgress();
                            ActivityUserJuPadMedia.this.stopped = true;
                            if (ActivityUserJuPadMedia.this.workerThread != null && ActivityUserJuPadMedia.this.workerThread.isAlive()) {
                                ActivityUserJuPadMedia.this.workerThread.interrupt();
                            }
                            ActivityUserJuPadMedia.this.loadingDialog.setNegativeListener(ActivityUserJuPadMedia.this.dismissListener);
                            ActivityUserJuPadMedia.this.loadingDialog.setPositiveListener(null);
                            ActivityUserJuPadMedia.this.loadingDialog.showAlert(true, ActivityUserJuPadMedia.this.getString(R.string.dialog_title_message), "" + ActivityUserJuPadMedia.this.getString(R.string.dialog_content_disconnect) + "(4)");
                            return;
                        }
                    } else if (data[2] != (byte) 118) {
                        return;
                    } else {
                        NetMessage messageClass = new NetMessage(data);
                        FlagBlock flagBlock = new FlagBlock();
                        flagBlock.fromBytes(messageClass.buffer);
                        // Type 118 leads to the same disconnect alert as type 126, but only with
                        // flag 0 and a header naming this device.
                        if (flagBlock.flag != (byte) 0) {
                            return;
                        } else {
                            // Ignored unless the flag is 0 and the header matches this device's
                            // sequence and macAddress.
                            if (ActivityUserJuPadMedia.this.device.sequence != flagBlock.header.sessionId || ActivityUserJuPadMedia.this.device.macAddress != flagBlock.header.timestamp) {
                                return;
                            } else {
                                ActivityUserJuPadMedia.this.loadingDialog.dismissProgress();
                                ActivityUserJuPadMedia.this.stopped = true;
                                if (ActivityUserJuPadMedia.this.workerThread != null && ActivityUserJuPadMedia.this.workerThread.isAlive()) {
                                    ActivityUserJuPadMedia.this.workerThread.interrupt();
                                }
                                ActivityUserJuPadMedia.this.loadingDialog.setNegativeListener(ActivityUserJuPadMedia.this.dismissListener);
                                ActivityUserJuPadMedia.this.loadingDialog.setPositiveListener(null);
                                ActivityUserJuPadMedia.this.loadingDialog.showAlert(true, ActivityUserJuPadMedia.this.getString(R.string.dialog_title_message), "" + ActivityUserJuPadMedia.this.getString(R.string.dialog_content_disconnect) + "(4)");
                                return;
                            }
                        }
                    }
                // Group 2 carries call signaling. Only types 2, 4, 11 and 13 are handled, and any
                // other type returns.
                case (byte) 2:
                    switch (data[2]) {
                        case (byte) 2:
                        case (byte) 4:
                            // A thief call reads only type 4 and a normal call reads only type 2.
                            // For example, a thief receiving type 2 skips to the return below and
                            // nothing changes.
                            if ((data[2] != (byte) 2 || !ActivityUserJuPadMedia.this.thief) && (data[2] != (byte) 4 || ActivityUserJuPadMedia.this.thief)) {
                                NetMessage messageClass = new NetMessage(data);
                                SmallRecord smallRecord = new SmallRecord();
                                smallRecord.fromBytes(messageClass.buffer);
                                // The record's kind decides the outcome: 0, 3, 4 and 5 end the
                                // call with a status text, 1 starts the stream, and 2 shows the
                                // waiting text and returns. Any other kind falls through to the
                                // streaming check.
                                switch (smallRecord.kind) {
                                    case (byte) 0:
                                    case (byte) 3:
                                    case (byte) 4:
                                    case (byte) 5:
                                        switch (smallRecord.kind) {
                                            case (byte) 0:
                                                ActivityUserJuPadMedia.this.statusText = "未知";
                                                break;
                                            case (byte) 3:
                                                ActivityUserJuPadMedia.this.statusText = "忙碌中";
                                                break;
                                            case (byte) 4:
                                                ActivityUserJuPadMedia.this.statusText = "掛斷";
                                                break;
                                            case (byte) 5:
                                                ActivityUserJuPadMedia.this.statusText = "錯誤";
                                                break;
                                        }
                                        // finished is set before the alert is queued, so buffered
                                        // data stops at once. If controlLoop is in mode 0, it
                                        // sends a hang-up on its next pass.
                                        ActivityUserJuPadMedia.this.finished = true;
                                        ActivityUserJuPadMedia.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ActivityUserJuPadMedia.this.loadingDialog.setNegativeListener(ActivityUserJuPadMedia.this.dismissListener);
                                                ActivityUserJuPadMedia.this.loadingDialog.setPositiveListener(null);
                                                ActivityUserJuPadMedia.this.loadingDialog.showAlert(true, ActivityUserJuPadMedia.this.getString(R.string.dialog_title_message), ActivityUserJuPadMedia.this.statusText);
                                            }
                                        });
                                        break;
                                    case (byte) 1:
                                        // Only the first kind-1 record sets up the stream. A
                                        // repeat while streaming is already true is ignored.
                                        if (!ActivityUserJuPadMedia.this.streaming) {
                                            runOnUiThread(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               TextView v = ActivityUserJuPadMedia.this.infoView;
                                                               if (ActivityUserJuPadMedia.this.thief) {
                                                                   v.setText("成功偷看中");
                                                               } else {
                                                                   v.setText("接通中");
                                                               }
                                                           }
                                                       }
                                            );

                                            // channelId must be set before sendStreamRequest,
                                            // which registers a task under it. onLargeDataRecv and
                                            // the media senders also read it from this point on.
                                            ActivityUserJuPadMedia.this.channelId = smallRecord.payload;
                                            ActivityUserJuPadMedia.this.streaming = true;
                                            if (!ActivityUserJuPadMedia.this.thief) {
                                                // The local preview surface is added only for a
                                                // normal call, which matches audioRenderer being
                                                // built only when thief is false.
                                                ActivityUserJuPadMedia.this.startLocalView();
                                            }
                                            ActivityUserJuPadMedia.this.startRemoteView();
                                            ActivityUserJuPadMedia.this.sendStreamRequest();
                                            // Mode 0 stops the call-request resends of mode 3. The
                                            // loop then idles until finished is set.
                                            ActivityUserJuPadMedia.this.mode = 0;
                                            ActivityUserJuPadMedia.this.tick = 0;
                                            break;
                                        } else {
                                            break;
                                        }
                                    case (byte) 2:
                                        if (!ActivityUserJuPadMedia.this.thief) {
                                            ActivityUserJuPadMedia.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ActivityUserJuPadMedia.this.infoView.setText("等待中");
                                                }
                                            });
                                        }
                                        // The waiting state returns without the streaming check,
                                        // so it never closes the screen.
                                        ActivityUserJuPadMedia.this.mode = 0;
                                        ActivityUserJuPadMedia.this.tick = 0;
                                        return;
                                }
                                // Every other outcome of the inner switch also passes through the
                                // streaming check below.
                                break;
                            }
                            return;
                        // Type 11 goes straight to the streaming check below.
                        case (byte) 11:
                            break;
                        // Type 13 shows an alert with a fixed status text, whose button closes the
                        // screen through dismissListener.
                        case (byte) 13:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityUserJuPadMedia.this.loadingDialog.setNegativeListener(ActivityUserJuPadMedia.this.dismissListener);
                                    ActivityUserJuPadMedia.this.loadingDialog.setPositiveListener(null);
                                    ActivityUserJuPadMedia.this.loadingDialog.showAlert(true, ActivityUserJuPadMedia.this.getString(R.string.dialog_title_message), "線路錯誤");
                                }
                            });
                            return;
                        default:
                            return;
                    }
                    // No stream established: tell the peer we are leaving and close.
                    if (!ActivityUserJuPadMedia.this.streaming) {
                        NetMessage hangUp = new NetMessage();
                        hangUp.flags = (byte) 2;
                        hangUp.flags2 = (byte) 12;
                        hangUp.subtype = (byte) 0;
                        NetClient.getInstance().sendData(hangUp.toBytes());
                        // finished is set before finish(), so the onPause that follows does not
                        // send a second hang-up.
                        ActivityUserJuPadMedia.this.finished = true;
                        ActivityUserJuPadMedia.this.finish();
                    }
                    return;
                default:
                    return;
            }
        }

    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        // Accepts the first connection result for this kind. It refreshes device unless one was
        // just chosen, then either starts a new controlLoop in mode 1 or shows the error-mode
        // alert, depending on the service state.
        @Override
        public void onConnectComplete(SessionData node, int kind) {
            if (kind != ActivityUserJuPadMedia.this.kind) {
                return;
            }
            if (node == null) {
                return;
            }
            ActivityUserJuPadMedia.this.node = node;
            // A device chosen through onActivityResult is kept for one connect. Otherwise the
            // device is refreshed from the node's list for this kind, matched on sequence, macAddress
            // and kind.
            if (!ActivityUserJuPadMedia.this.deviceChanged) {
                ArrayList<DeviceRecord> recordList = null;
                // The list to search depends on kind: 1 uses lineItems, 3 uses frames and 2 uses
                // history. Any other kind leaves it null and skips the refresh.
                if (kind == 1) {
                    recordList = ActivityUserJuPadMedia.this.node.lineItems;
                } else if (kind == 3) {
                    recordList = ActivityUserJuPadMedia.this.node.frames;
                } else if (kind == 2) {
                    recordList = ActivityUserJuPadMedia.this.node.history;
                }
                if (recordList != null) {
                    Iterator<DeviceRecord> it = recordList.iterator();
                    while (it.hasNext()) {
                        DeviceRecord deviceRecord = it.next();
                        // A record is the same device only when sequence, macAddress and kind all
                        // match. The first match wins.
                        if (deviceRecord.sequence == ActivityUserJuPadMedia.this.device.sequence && deviceRecord.macAddress == ActivityUserJuPadMedia.this.device.macAddress && deviceRecord.kind == ActivityUserJuPadMedia.this.device.kind) {
                            ActivityUserJuPadMedia.this.device.assign(deviceRecord);
                            ActivityUserJuPadMedia.this.deviceCopy = ActivityUserJuPadMedia.this.device.copy();
                            ActivityUserJuPadMedia.this.updateTitle();
                            break;
                        }
                    }
                }
            } else {
                // A chosen device survives exactly one connect. The flag is cleared so later
                // connects refresh from the list again.
                ActivityUserJuPadMedia.this.deviceChanged = false;
            }
            // Only service states 2 and 3 start a call. Any other state stops the worker and shows
            // the error-mode alert.
            int state = NetClient.getInstance().getServiceState();
            if (state == 2 || state == 3) {
                // mode is set to 1 before the new worker starts, so its first pass begins the
                // connect step.
                ActivityUserJuPadMedia.this.sendStatusQuery();
                ActivityUserJuPadMedia.this.mode = 1;
                // stopped is shared and is cleared just below, so the old worker is interrupted
                // and waited on until it has exited. Clearing the flag earlier could leave two
                // loops driving mode at once.
                if (ActivityUserJuPadMedia.this.workerThread != null && ActivityUserJuPadMedia.this.workerThread.isAlive()) {
                    ActivityUserJuPadMedia.this.workerThread.interrupt();
                    ActivityUserJuPadMedia.this.stopped = true;
                    while (ActivityUserJuPadMedia.this.workerThread.isAlive()) {
                    }
                }
                ActivityUserJuPadMedia.this.workerThread = null;
                ActivityUserJuPadMedia.this.stopped = false;
                ActivityUserJuPadMedia.this.tick = 0;
                ActivityUserJuPadMedia.this.workerThread = new Thread(ActivityUserJuPadMedia.this.controlLoop);
                ActivityUserJuPadMedia.this.workerThread.start();
                // A wake lock is taken for each successful connect and released in onPause.
                ActivityUserJuPadMedia.this.setWakeLock(true);
                return;
            }
            // Failure path for an unusable service state. stopped is set before the interrupt so
            // the worker exits even if the interrupt is swallowed by its sleep.
            ActivityUserJuPadMedia.this.stopped = true;
            if (ActivityUserJuPadMedia.this.workerThread != null && ActivityUserJuPadMedia.this.workerThread.isAlive()) {
                ActivityUserJuPadMedia.this.workerThread.interrupt();
            }
            ActivityUserJuPadMedia.this.loadingDialog.setNegativeListener(ActivityUserJuPadMedia.this.dismissListener);
            ActivityUserJuPadMedia.this.loadingDialog.setPositiveListener(null);
            ActivityUserJuPadMedia.this.loadingDialog.showAlert(true, ActivityUserJuPadMedia.this.getString(R.string.dialog_title_message), "" + ActivityUserJuPadMedia.this.getString(R.string.dialog_content_errormode));
        }

        // Handles a failed connect only for this kind and only for the node whose timestamp
        // matches the current node. It stops the worker and shows a message chosen by
        // ConnectFailText from errorCode. A null node is ignored.
        @Override
        public void onConnectFail(int errorCode, SessionData node, int kind) {
            if (kind != ActivityUserJuPadMedia.this.kind) {
                return;
            } else {
                if (node == null || node.timestamp != ActivityUserJuPadMedia.this.node.timestamp) {
                    return;
                } else {
                    ActivityUserJuPadMedia.this.loadingDialog.dismissProgress();
                    ActivityUserJuPadMedia.this.stopped = true;
                    if (ActivityUserJuPadMedia.this.workerThread != null && ActivityUserJuPadMedia.this.workerThread.isAlive()) {
                        ActivityUserJuPadMedia.this.workerThread.interrupt();
                    }
                    ActivityUserJuPadMedia.this.loadingDialog.setNegativeListener(ActivityUserJuPadMedia.this.dismissListener);
                    ActivityUserJuPadMedia.this.loadingDialog.setPositiveListener(null);
                    ActivityUserJuPadMedia.this.loadingDialog.showAlert(true, ActivityUserJuPadMedia.this.getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(ActivityUserJuPadMedia.this.getApplicationContext(), errorCode));
                    return;
                }
            }
        }

        @Override
        public void onLargeDataFail(String str, int i) {
        }
    };

    // The three buttons map to back handling, an immediate hang-up step and a return home.
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_jupad_config:
                    ActivityUserJuPadMedia.this.onBackPressed();
                    return;
                case R.id.imgHangUp_user_jupad_config:
                    // Hang-up leaves finished untouched, because mode 4 in controlLoop sets it
                    // after sending the hang-up message.
                    ActivityUserJuPadMedia.this.mode = 4;
                    ActivityUserJuPadMedia.this.tick = 0;
                    return;
                case R.id.imgHome_user_jupad_config:
                    // -77 matches the rule in onActivityResult, which closes with the same result
                    // whenever resultCode is -77 or less.
                    ActivityUserJuPadMedia.this.setResult(-77);
                    ActivityUserJuPadMedia.this.finish();
                    return;
                default:
                    return;
            }
        }
    };


    SurfaceHolder.Callback remoteSurfaceCallback = new SurfaceHolder.Callback() {
        // Each surface change restarts audio, clears receiveBuffer and starts receiveLoop if no
        // renderer thread is alive, then marks streaming. After the call has finished it does
        // nothing.
        public void surfaceChanged(SurfaceHolder holder, int fmt, int width, int height) {
            if (ActivityUserJuPadMedia.this.finished) {
                return;
            }
            ActivityUserJuPadMedia.this.micCapture.start();
            ActivityUserJuPadMedia.this.receiveBuffer.reset();
            if (ActivityUserJuPadMedia.this.rendererThread == null || !ActivityUserJuPadMedia.this.rendererThread.isAlive()) {
                ActivityUserJuPadMedia.this.rendererThread = null;
                // Clearing the shared stop flag here also lets a controlLoop run again if it has
                // not yet exited.
                ActivityUserJuPadMedia.this.stopped = false;
                ActivityUserJuPadMedia.this.rendererThread = new Thread(ActivityUserJuPadMedia.this.receiveLoop);
                ActivityUserJuPadMedia.this.rendererThread.start();
            }
            ActivityUserJuPadMedia.this.streaming = true;
        }


        public void surfaceCreated(SurfaceHolder holder) {
        }


        // streaming is cleared first so captureListener stops sending. Then the decoder and audio
        // are stopped and the renderer thread is waited on until it ends.
        public void surfaceDestroyed(SurfaceHolder holder) {
            ActivityUserJuPadMedia.this.streaming = false;
            ActivityUserJuPadMedia.this.videoDecoder.stop();
            ActivityUserJuPadMedia.this.micCapture.stop();
            ActivityUserJuPadMedia.this.stopped = true;
            if (ActivityUserJuPadMedia.this.rendererThread != null) {
                // The interrupt is repeated until the thread dies, because an interrupt caught
                // inside receiveLoop's sleep clears the flag. stopped ends the loop on its next
                // check in any case.
                while (ActivityUserJuPadMedia.this.rendererThread.isAlive()) {
                    ActivityUserJuPadMedia.this.rendererThread.interrupt();
                }
            }
            ActivityUserJuPadMedia.this.rendererThread = null;
        }

    };

    // Tag used for every log line in this screen.
    static final String LOG_TAG = "ActivityUserDoorbellMedia";

    SurfaceHolder.Callback localSurfaceCallback = new SurfaceHolder.Callback() {
        // Starts the camera encoder with the preview surface and its size. This callback is
        // registered only by startLocalView, which runs only when thief is false, so audioRenderer
        // exists here.
        public void surfaceChanged(SurfaceHolder holder, int fmt, int width, int height) {
            AppLogger.logInfo(LOG_TAG, "surfaceChanged fmt=" + fmt + " size=" + width + "x" + height + " holder=" + holder);
            ActivityUserJuPadMedia.this.audioRenderer.start(holder, width, height);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            AppLogger.logInfo(LOG_TAG, "surfaceCreated holder=" + holder);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            AppLogger.logInfo(LOG_TAG, "surfaceDestroyed holder=" + holder);
        }
    };

    AudioEngine.DataListener captureListener = new AudioEngine.DataListener() {
        // Sends each microphone buffer only while streaming and not finished, wrapped as msgType
        // 2, sessionNo 1, priority 101. receiveLoop routes that same priority to audio playback.
        public void onData(byte[] buffer, int length) {
            if (ActivityUserJuPadMedia.this.streaming && !ActivityUserJuPadMedia.this.finished) {
                Packet2 packet = new Packet2();
                packet.msgType = (byte) 2;
                packet.sessionNo = (byte) 1;
                PacketHeader header = new PacketHeader();
                header.priority = (byte) 101;
                header.payloadLength = length;
                header.payload = buffer;
                packet.payload = header.toBytes();
                // The outer length is the data length plus a fixed 51. For example, 320 bytes of
                // audio give 371.
                packet.payloadLength = length + 51;
                packet.computeChecksum();
                NetClient.getInstance().sendTaskData(ActivityUserJuPadMedia.this.channelId, packet.toBytes());
            }
        }
    };

    CameraEncoder.EncodedFrameListener frameListener = new CameraEncoder.EncodedFrameListener() {
        // Sends each encoded camera frame as msgType 2, sessionNo 1, priority 0, which receiveLoop
        // routes to the video decoder. Frames that are null or empty are skipped.
        public void onEncodedFrame(byte[] h264Data, int length, int flags) {
            if (h264Data != null && length > 0) {
                byte[] outData = h264Data;
                // When the encoder hands over a larger buffer, it is cut to length. For example, a
                // 4096-byte buffer holding 1500 bytes sends only those 1500.
                if (h264Data.length != length) {
                    outData = Arrays.copyOf(h264Data, length);
                }
                Packet2 packet = new Packet2();
                packet.msgType = (byte) 2;
                packet.sessionNo = (byte) 1;
                PacketHeader header = new PacketHeader();
                header.priority = (byte) 0;
                // The preview size goes into param2 and param3, the same fields receiveLoop reads
                // to size its decoder.
                header.param2 = ActivityUserJuPadMedia.this.audioRenderer.getPreviewWidth();
                header.param3 = ActivityUserJuPadMedia.this.audioRenderer.getPreviewHeight();
                header.payloadLength = length;
                header.payload = outData;
                packet.payload = header.toBytes();
                packet.payloadLength = length + 51;
                packet.computeChecksum();
                NetClient.getInstance().sendTaskData(ActivityUserJuPadMedia.this.channelId, packet.toBytes());
            }
        }
    };

    // Button action for terminal alerts. It stops the worker and closes the screen.
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityUserJuPadMedia.this.stopped = true;
            if (ActivityUserJuPadMedia.this.workerThread != null && ActivityUserJuPadMedia.this.workerThread.isAlive()) {
                ActivityUserJuPadMedia.this.workerThread.interrupt();
            }
            ActivityUserJuPadMedia.this.finish();
        }
    };

    DialogInterface.OnClickListener hangUpListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (ActivityUserJuPadMedia.this.mode < 4) {
                ActivityUserJuPadMedia.this.mode = 4;
                ActivityUserJuPadMedia.this.tick = 0;
                ActivityUserJuPadMedia.this.finished = true;
            }
        }
    };

    // When the timed spinner runs out, it is replaced by a timeout alert whose button closes the
    // screen.
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            ActivityUserJuPadMedia.this.loadingDialog.dismissProgress();
            ActivityUserJuPadMedia.this.loadingDialog.setNegativeListener(ActivityUserJuPadMedia.this.dismissListener);
            ActivityUserJuPadMedia.this.loadingDialog.setNeutralListener(null);
            ActivityUserJuPadMedia.this.loadingDialog.setPositiveListener(null);
            ActivityUserJuPadMedia.this.loadingDialog.showAlert(true, ActivityUserJuPadMedia.this.getString(R.string.dialog_title_message), ActivityUserJuPadMedia.this.getString(R.string.dialog_content_timeout));
        }
    };

    private Handler dialogHandler = new Handler() {
        // Message 0 shows the spinner with timeoutListener attached, and message 1 dismisses it.
        // Any other message is ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ActivityUserJuPadMedia.this.loadingDialog.setTimeoutListener(ActivityUserJuPadMedia.this.timeoutListener);
                    if (ActivityUserJuPadMedia.this.kind == 2) {
                        // Kind 2 gets a 35-second spinner, and every other kind gets 20 seconds.
                        ActivityUserJuPadMedia.this.loadingDialog.showSpinnerTimed(35000L);
                        return;
                    } else {
                        ActivityUserJuPadMedia.this.loadingDialog.showSpinnerTimed(20000L);
                        return;
                    }
                case 1:
                    ActivityUserJuPadMedia.this.loadingDialog.dismissProgress();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Call state machine: 0 idle, 1 connect, 2 open channels, 3 request call,
     * 4 hang up, 5 close.
     */
    Runnable controlLoop = new Runnable() {
        // Each pass runs one step of the current mode, returns at once if stopped was set, and
        // otherwise sleeps 50 ms. The loop ends on interrupt, on stopped, or after mode 5.
        @Override
        public void run() {
            // i is the resend period in ticks. In mode 3 the request is sent at tick 0, ticks then
            // climb to i + 1, the next pass resets to 0 and the pass after that resends. With i =
            // 25 that is every 27 passes, about 1.35 s. Kind 2 uses i = 60, which gives every 62
            // passes, about 3.1 s.
            int i = 25;
            if (ActivityUserJuPadMedia.this.kind == 2) {
                i = 60;
            }
            while (!Thread.interrupted() && !ActivityUserJuPadMedia.this.stopped) {
                NetMessage messageClass;
                ExtraRecord extra;
                switch (ActivityUserJuPadMedia.this.mode) {
                    // Mode 0 idles, and turns a finished call into a hang-up on the next pass.
                    case 0:
                        if (ActivityUserJuPadMedia.this.finished) {
                            ActivityUserJuPadMedia.this.mode = 4;
                            ActivityUserJuPadMedia.this.tick = 0;
                            break;
                        }
                        break;
                    // Mode 1 paces itself like mode 3. Its work happens only on passes where tick
                    // is 0.
                    case 1:
                        if (ActivityUserJuPadMedia.this.tick > 0) {
                            if (ActivityUserJuPadMedia.this.tick > i) {
                                ActivityUserJuPadMedia.this.tick = 0;
                                break;
                            }
                            ActivityUserJuPadMedia.this.tick = ActivityUserJuPadMedia.this.tick + 1;
                            break;
                        } else {
                            ActivityUserJuPadMedia.this.tick = ActivityUserJuPadMedia.this.tick + 1;
                            // Without connectMode 2, no wake-up is needed and mode 2 follows at
                            // once.
                            if (ActivityUserJuPadMedia.this.connectMode != 2) {
                                ActivityUserJuPadMedia.this.mode = 2;
                                ActivityUserJuPadMedia.this.tick = 0;
                                break;
                            } else if (ActivityUserJuPadMedia.this.node.dirty) {
                                ActivityUserJuPadMedia.this.mode = 2;
                                ActivityUserJuPadMedia.this.tick = 0;
                                break;
                            } else {
                                ActivityUserJuPadMedia.this.sendWakeUpPacket(ActivityUserJuPadMedia.this.node);
                                AppLogger.logInfo(ActivityUserJuPadMedia.LOG_TAG, "server connect-to-box mac:" + ActivityUserJuPadMedia.this.node.timestamp);
                                break;
                            }
                        }
                    // Mode 2 runs once per entry. It registers tasks 52501 and 52500, then sends
                    // the same Counters message, holding the app id, device sequence and
                    // macAddress, on both before moving to mode 3.
                    case 2:
                        ActivityUserJuPadMedia.this.registerChannels();
                        messageClass = new NetMessage();
                        messageClass.flags2 = (byte) 104;
                        Counters labelB = new Counters();
                        labelB.first = ActivityUserJuPadMedia.this.sequenceCounter.getAppLoginIdentifyIdLong();
                        labelB.second = ActivityUserJuPadMedia.this.device.sequence;
                        labelB.third = ActivityUserJuPadMedia.this.device.macAddress;
                        messageClass.buffer = labelB.toBytes();
                        messageClass.subtype = (byte) 24;
                        byte[] msgData = messageClass.toBytes();
                        NetClient.getInstance().sendTaskData(52501, msgData);
                        NetClient.getInstance().sendTaskData(52500, msgData);
                        ActivityUserJuPadMedia.this.mode = 3;
                        ActivityUserJuPadMedia.this.tick = 0;
                        break;
                    // Mode 3 resends the call request until onRecv sets mode 0 or the call ends.
                    case 3:
                        if (ActivityUserJuPadMedia.this.tick > 0) {
                            if (ActivityUserJuPadMedia.this.tick > i) {
                                ActivityUserJuPadMedia.this.tick = 0;
                                break;
                            }
                            ActivityUserJuPadMedia.this.tick = ActivityUserJuPadMedia.this.tick + 1;
                            break;
                        } else {
                            ActivityUserJuPadMedia.this.tick = ActivityUserJuPadMedia.this.tick + 1;
                            NetMessage request = new NetMessage();
                            request.flags = (byte) 2;
                            // A thief call asks with flags2 3 and a normal call with 1. Everything
                            // else in the request is the same.
                            if (ActivityUserJuPadMedia.this.thief) {
                                request.flags2 = (byte) 3;
                            } else {
                                request.flags2 = (byte) 1;
                            }
                            ExtraRecord e = new ExtraRecord();
                            e.header.sessionId = ActivityUserJuPadMedia.this.node.timestamp;
                            e.header.timestamp = ActivityUserJuPadMedia.this.device.macAddress;
                            e.header.port = ActivityUserJuPadMedia.this.device.deviceTypeCode;
                            e.header.flags = ActivityUserJuPadMedia.this.device.kind;
                            e.subKind = (byte) 2;
                            e.kind = (byte) -1;
                            e.id = ActivityUserJuPadMedia.this.sequenceCounter.getAppLoginIdentifyIdLong();
                            // The local IP text is padded with zero bytes or cut to exactly 16
                            // bytes. An 11-character string gets 5 trailing zero bytes.
                            e.payload = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserJuPadMedia.this.getApplicationContext()).getBytes(), 16);
                            request.buffer = e.toBytes();
                            request.subtype = (byte) 49;
                            NetClient.getInstance().sendData(request.toBytes());
                            break;
                        }
                    // Mode 4 sends the hang-up once. It has the same shape as the request but with
                    // flags2 5. It then sets finished and moves to mode 5.
                    case 4:
                        messageClass = new NetMessage();
                        messageClass.flags = (byte) 2;
                        messageClass.flags2 = (byte) 5;
                        extra = new ExtraRecord();
                        extra.header.sessionId = ActivityUserJuPadMedia.this.node.timestamp;
                        extra.header.timestamp = ActivityUserJuPadMedia.this.device.macAddress;
                        extra.header.port = ActivityUserJuPadMedia.this.device.deviceTypeCode;
                        extra.header.flags = ActivityUserJuPadMedia.this.device.kind;
                        extra.subKind = (byte) 2;
                        extra.kind = (byte) -1;
                        extra.id = ActivityUserJuPadMedia.this.sequenceCounter.getAppLoginIdentifyIdLong();
                        extra.payload = Arrays.copyOf(NetworkUtils.getLocalIpAddress(ActivityUserJuPadMedia.this.getApplicationContext()).getBytes(), 16);
                        messageClass.buffer = extra.toBytes();
                        messageClass.subtype = (byte) 49;
                        NetClient.getInstance().sendData(messageClass.toBytes());
                        ActivityUserJuPadMedia.this.finished = true;
                        ActivityUserJuPadMedia.this.mode = 5;
                        ActivityUserJuPadMedia.this.tick = 0;
                        break;
                    // Mode 5 sets stopped, dismisses the spinner and finishes the screen. The
                    // stopped check below then ends the loop.
                    case 5:
                        ActivityUserJuPadMedia.this.mode = 0;
                        ActivityUserJuPadMedia.this.tick = 0;
                        ActivityUserJuPadMedia.this.stopped = true;
                        ActivityUserJuPadMedia.this.loadingDialog.dismissProgress();
                        ActivityUserJuPadMedia.this.finish();
                        break;
                }
                // Returns without sleeping once any step or any other thread has set stopped.
                if (ActivityUserJuPadMedia.this.stopped) {
                    return;
                }
                // An interrupt during the sleep is swallowed and clears the flag, so callers also
                // set stopped to be sure the loop ends.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e2) {
                }
            }
        }
    };

    // Drains receiveBuffer until interrupted, stopped or finished. It sleeps 5 ms after a packet
    // and 20 ms when none was ready, so a backlog is worked through quickly.
    Runnable receiveLoop = new Runnable() {
        @Override
        public void run() {
            while (!Thread.interrupted() && !ActivityUserJuPadMedia.this.stopped && !ActivityUserJuPadMedia.this.finished) {
                long sleepMillis;
                Packet2 pkt = ActivityUserJuPadMedia.this.receiveBuffer.nextPacket();
                if (pkt != null) {
                    // Only packets with msgType 2 and sessionNo 1 are media. Others are read and
                    // dropped.
                    if (pkt.msgType == (byte) 2 && pkt.sessionNo == (byte) 1) {
                        PacketHeader ph = new PacketHeader();
                        ph.parse(pkt.payload);

                        // Priorities -56, -55, -54 and 101 are audio, priorities 0 and 1 are
                        // video, and any other priority is dropped.
                        switch (ph.priority) {
                            case (byte) -56:
                            case (byte) -55:
                            case (byte) -54:
                            case (byte) 101:
                                // Audio output is started on demand. A packet is queued only if
                                // the engine is actually running, so a failed start drops that
                                // packet.
                                if (!ActivityUserJuPadMedia.this.micCapture.isRunning()) {
                                    ActivityUserJuPadMedia.this.micCapture.start();
                                }
                                if (ActivityUserJuPadMedia.this.micCapture.isRunning()) {
                                    ActivityUserJuPadMedia.this.micCapture.enqueueData(ph.payload, ph.payloadLength);
                                    break;
                                }
                                break;
                            case (byte) 0:
                            case (byte) 1:
                                // The decoder is started once, sized from the first video header.
                                // A zero or negative side falls back to 320 by 240, so param2 640
                                // with param3 0 gives 640 by 240.
                                if (!ActivityUserJuPadMedia.this.videoDecoder.isRunning() && ActivityUserJuPadMedia.this.remoteView != null) {
                                    int vw = ph.param2;
                                    if (vw <= 0) {
                                        vw = 320;
                                    }
                                    int vh = ph.param3;
                                    if (vh <= 0) {
                                        vh = 240;
                                    }
                                    try {
                                        String msg = "Decoder Init ";
                                        // start reports success as a boolean. If it fails or
                                        // throws, the decoder stays stopped and the next video
                                        // packet tries again.
                                        if (ActivityUserJuPadMedia.this.videoDecoder.start(ActivityUserJuPadMedia.this.remoteView.getHolder().getSurface(), vw, vh)) {
                                            msg = msg + "OK! size:" + vw + "x" + vh;
                                        } else {
                                            msg = msg + "Fail! size:" + vw + "x" + vh;
                                        }
                                        AppLogger.logInfo(ActivityUserJuPadMedia.LOG_TAG, msg);
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                if (ActivityUserJuPadMedia.this.videoDecoder.isRunning()) {
                                    ActivityUserJuPadMedia.this.videoDecoder.queueFrame(ph.payload, ph.payloadLength);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    sleepMillis = 5;
                } else {
                    sleepMillis = 20;
                }
                if (ActivityUserJuPadMedia.this.stopped) {
                    return;
                }
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                }
            }
        }
    };

    // Created by setWakeLock(true) and released in onPause.
    PowerManager.WakeLock wakeLock = null;


    // Removes every task id registered by registerChannels and sendStreamRequest, including the
    // current channelId.
    private void unregisterChannels() {
        NetClient netClient = NetClient.getInstance();
        netClient.removeTask(52501);
        netClient.removeTask(52500);
        netClient.removeTask(42499);
        netClient.removeTask(this.channelId);
    }

    // Sends node.timestamp as an 8-byte little-endian value in the first bytes of the message
    // buffer, using the four-argument sendData with 2 and the session's mode. A null session sends
    // nothing.
    private void sendWakeUpPacket(SessionData sessionData) {
        if (sessionData == null) {
            return;
        }
        NetMessage messageClass = new NetMessage();
        messageClass.flags2 = (byte) 122;
        messageClass.subtype = (byte) 8;
        // Byte k holds bits 8k to 8k+7. For 0x0102, buffer[0] is 0x02, buffer[1] is 0x01 and the
        // other six bytes are 0.
        long value = sessionData.timestamp;
        messageClass.buffer[0] = (byte) ((int) (value & 255));
        messageClass.buffer[1] = (byte) ((int) ((value >> 8) & 255));
        messageClass.buffer[2] = (byte) ((int) ((value >> 16) & 255));
        messageClass.buffer[3] = (byte) ((int) ((value >> 24) & 255));
        messageClass.buffer[4] = (byte) ((int) ((value >> 32) & 255));
        messageClass.buffer[5] = (byte) ((int) ((value >> 40) & 255));
        messageClass.buffer[6] = (byte) ((int) ((value >> 48) & 255));
        messageClass.buffer[7] = (byte) ((int) ((value >> 56) & 255));
        NetClient.getInstance().sendData(messageClass.toBytes(), sessionData, 2, sessionData.mode);
    }

    // true builds and acquires a new lock. false releases the current one if any. onPause wraps
    // the release in a try, because releasing a lock that is no longer held throws a
    // RuntimeException.
    private void setWakeLock(boolean acquire) {
        if (acquire) {
            this.wakeLock = ((PowerManager) getSystemService("power")).newWakeLock(536870922, "MyWakelockTag");
            this.wakeLock.acquire();
        } else if (this.wakeLock != null) {
            this.wakeLock.release();
        }
    }

    // Compares the current display's width and height. A square display counts as landscape.
    private boolean isPortrait() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.widthPixels < dm.heightPixels) {
            return true;
        }
        return false;
    }

    // Adds a new remote SurfaceView to mediaLayout. Its callback, not this method, starts audio
    // and receiveLoop once the surface changes.
    private void startRemoteView() {
        this.remoteView = new SurfaceView(getApplicationContext());
        this.mediaLayout.addView(this.remoteView);
        SurfaceHolder holder = this.remoteView.getHolder();
        holder.addCallback(this.remoteSurfaceCallback);
        holder.setType(3);
    }

    // Adds the local preview surface. Its callback starts the camera encoder once the surface has
    // a size.
    private void startLocalView() {
        SurfaceView localView = new SurfaceView(getApplicationContext());
        this.selfPreviewLayout.addView(localView);
        SurfaceHolder holder = localView.getHolder();
        holder.addCallback(this.localSurfaceCallback);
        holder.setType(3);
    }

    // Registers tasks 42499 and channelId so their large data can arrive. connectMode 2 uses the
    // default message, kind 3 uses node.token, and every other kind uses node.label.
    private void sendStreamRequest() {
        NetClient netClient = NetClient.getInstance();
        if (this.connectMode == 2) {
            netClient.addTask(Byte.valueOf((byte) 0), netClient.getDefaultMessage(), 42499);
            netClient.addTask(Byte.valueOf((byte) 0), netClient.getDefaultMessage(), this.channelId);
            return;
        }
        if (this.kind == 3) {
            netClient.addTask(Byte.valueOf((byte) 3), this.node.token, 42499);
            netClient.addTask(Byte.valueOf((byte) 2), this.node.token, this.channelId);
        } else {
            netClient.addTask(Byte.valueOf((byte) 3), this.node.label, 42499);
            netClient.addTask(Byte.valueOf((byte) 2), this.node.label, this.channelId);
        }
    }

    // Registers the two hello tasks 52501 and 52500, picking arguments the same way as
    // sendStreamRequest.
    private void registerChannels() {
        NetClient netClient = NetClient.getInstance();
        if (this.connectMode == 2) {
            netClient.addTask(Byte.valueOf((byte) 0), netClient.getDefaultMessage(), 52501);
            netClient.addTask(Byte.valueOf((byte) 0), netClient.getDefaultMessage(), 52500);
        } else if (this.kind == 3) {
            netClient.addTask(Byte.valueOf((byte) 0), this.node.token, 52501);
            netClient.addTask(Byte.valueOf((byte) 0), this.node.token, 52500);
        } else {
            netClient.addTask(Byte.valueOf((byte) 0), this.node.label, 52501);
            netClient.addTask(Byte.valueOf((byte) 0), this.node.label, 52500);
        }
    }

    // Sends a status query that names only the node's timestamp. Kind 0 sends nothing.
    private void sendStatusQuery() {
        if (this.kind == 0) {
            return;
        }
        NetMessage messageClass = new NetMessage();
        messageClass.flags2 = (byte) 27;
        Header commonRef = new Header();
        commonRef.sessionId = this.node.timestamp;
        commonRef.timestamp = 0;
        commonRef.port = 0;
        commonRef.flags = 0;
        messageClass.buffer = commonRef.toBytes();
        messageClass.subtype = (byte) 19;
        NetClient.getInstance().sendData(messageClass.toBytes());
    }

    // Shows the current device name. It is called after every change to device.
    private void updateTitle() {
        this.deviceNameView.setText(this.device.name);
    }

    // Portrait shows the title, info, margin and bottom tool bars and sizes the media frame by a
    // 0.7 weight with dp side margins. Landscape hides those bars and makes the frame fill its
    // parent with -10 px margins on every side, so it reaches past the edges. Without layout
    // params, nothing is applied.
    private void updateLayout() {
        LinearLayout.LayoutParams layout = null;
        if (isPortrait()) {
            this.deviceNameView.setVisibility(View.VISIBLE);
            this.infoView.setVisibility(View.VISIBLE);
            this.titleLayout.setVisibility(View.VISIBLE);
            this.marginLayout.setVisibility(View.VISIBLE);
            this.bottomToolLayout.setVisibility(View.VISIBLE);
            this.frameLayout.setBackgroundResource(R.drawable.img_doorbell_media_screen);
            layout = (LinearLayout.LayoutParams) this.frameLayout.getLayoutParams();
            if (layout == null) {
                return;
            }
            layout.leftMargin = (int) DisplayUtils.dpToPx(20.0f, getApplicationContext());
            layout.rightMargin = (int) DisplayUtils.dpToPx(18.0f, getApplicationContext());
            layout.height = 0;
            layout.weight = 0.7f;
        } else {
            this.deviceNameView.setVisibility(View.GONE);
            this.infoView.setVisibility(View.GONE);
            this.titleLayout.setVisibility(View.GONE);
            this.marginLayout.setVisibility(View.GONE);
            this.bottomToolLayout.setVisibility(View.GONE);
            this.frameLayout.setBackgroundResource(R.drawable.img_background_black);
            layout = (LinearLayout.LayoutParams) this.frameLayout.getLayoutParams();
            if (layout == null) {
                return;
            }
            // -1 is MATCH_PARENT, and weight 0 stops the portrait weight from sizing the frame.
            layout.height = -1;
            layout.weight = 0.0f;
            layout.setMargins(-10, -10, -10, -10);
        }
        this.frameLayout.setLayoutParams(layout);
    }


    // A result of -77 or less is passed up and closes this screen too. Any other result clears
    // resumed, so the next onResume reconnects instead of closing. Request 41 with RESULT_OK and
    // data installs the returned device and marks it to survive the next connect.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }
        this.resumed = false;
        if (requestCode == 41 && data != null && resultCode == RESULT_OK) {
            this.device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
            this.deviceCopy = this.device.copy();
            this.deviceChanged = true;
        }
    }


    // Kind 0 behaves as a plain back press. Otherwise the first press turns into the mode 4
    // hang-up and marks the call finished. Later presses, or presses once mode is 4 or above, do
    // nothing, and controlLoop closes the screen.
    @Override
    public void onBackPressed() {
        if (this.kind == 0) {
            super.onBackPressed();
        } else if (!this.finished && this.mode < 4) {
            this.mode = 4;
            this.tick = 0;
            this.finished = true;
        }
    }


    // Relayouts only when the orientation really changed, then remembers it.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.lastOrientation != newConfig.orientation) {
            updateLayout();
            this.lastOrientation = newConfig.orientation;
        }
    }

    // Reads THIEF, NODE, KIND and DEVICE from the intent. DEVICE must be present because it is
    // copied at once. It then binds views, builds the helpers and picks connectMode. No network
    // work starts here; that waits for onResume.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(-3);
        setContentView(R.layout.activity_user_jupad_media);
        this.thief = getIntent().getBooleanExtra("THIEF", false);
        this.node = (SessionData) getIntent().getSerializableExtra("NODE");
        this.kind = getIntent().getIntExtra("KIND", 0);
        this.device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        this.deviceCopy = this.device.copy();
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_jupad_config);
        ImageView imgHome = (ImageView) findViewById(R.id.imgHome_user_jupad_config);
        ImageView imgSetup = (ImageView) findViewById(R.id.imgSetup_user_jupad_config);
        TextView textName = (TextView) findViewById(R.id.textDeviceName_user_jupad_config);
        ImageView imgHangUp = (ImageView) findViewById(R.id.imgHangUp_user_jupad_config);
        this.mediaLayout = (LinearLayout) findViewById(R.id.llayoutMedia_user_jupad_config);
        this.selfPreviewLayout = (LinearLayout) findViewById(R.id.llayoutMediaSelf_user_jupad_config);
        this.deviceNameView = (TextView) findViewById(R.id.textDeviceName_user_jupad_config);
        this.infoView = (TextView) findViewById(R.id.txtInfo_user_jupad_config);
        this.titleLayout = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_jupad_config);
        this.marginLayout = (LinearLayout)
        findViewById(R.id.llayoutMediaMargin_user_jupad_config);
        this.frameLayout = (LinearLayout) findViewById(R.id.llayoutMediaFrame_user_jupad_config);
        this.bottomToolLayout = (LinearLayout) findViewById(R.id.llayoutBottomTool_user_jupad_config);
        // The setup button stays visible only when the node field picked by kind equals 1. Kind 0
        // leaves b at 0, so the button is hidden.
        byte b = 0;
        switch (this.kind) {
            case 1:
                b = this.node.kind;
                break;
            case 2:
                b = this.node.flags;
                break;

            case 3:
                b = this.node.level;
                break;
        }
        if (b != (byte) 1) {
            imgSetup.setVisibility(View.INVISIBLE);
        }
        this.loadingDialog = new DialogManager(this);
        this.foregroundReceiver = new Receive_Foreground(this, this.device);
        this.sequenceCounter = new SettingsStore(getApplicationContext());
        this.receiveBuffer = new PacketParser();
        this.streaming = false;

        this.finished = false;
        this.resumed = false;
        this.tick = 0;

        this.deviceChanged = false;
        // For example, kind 1 on an SSID starting with "SK-" gets connectMode 0, kind 3 on the
        // same SSID gets 1, and kind 2 always gets 2.
        if (this.kind == 2) {
            this.connectMode = 2;
        } else {
            String ssid = NetworkUtils.getWifiSsid(getApplicationContext());
            if (this.kind != 3 && ssid.startsWith("SK-")) {
                this.connectMode = 0;
            } else {
                this.connectMode = 1;
            }
        }

        this.micCapture = new AudioEngine(getApplicationContext());
        this.micCapture.setDataListener(this.captureListener);
        // Thief mode sets the engine's VAD sensitivity to 0. A thief call also gets no camera
        // encoder.
        if (this.thief) {
            this.micCapture.setVadSensitivity(0);
        }
        if (!this.thief) {
            this.audioRenderer = new CameraEncoder(getApplicationContext());
            this.audioRenderer.setFrameListener(this.frameListener);
        }
        this.videoDecoder = new VideoDecoder();
        // Kind 0 shows a fixed title instead of the device name.
        if (this.kind == 0) {
            textName.setText("~小家優~");
        } else {
            updateTitle();
        }
        imgBack.setClickable(true);
        imgBack.setOnClickListener(this.clickListener);
        imgHome.setClickable(true);
        imgHome.setOnClickListener(this.clickListener);
        imgHangUp.setClickable(true);
        imgHangUp.setOnClickListener(this.clickListener);
    }

    // Stops the worker, closes the settings store and stops the camera encoder if one was built.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.stopped = true;
        if (this.workerThread != null && this.workerThread.isAlive()) {
            this.workerThread.interrupt();
        }
        if (this.sequenceCounter != null) {
            this.sequenceCounter.close();
        }
        if (this.audioRenderer != null) {
            this.audioRenderer.stop();
            this.audioRenderer = null;
        }
    }


    // For kind 0 it does nothing. Otherwise it releases the wake lock, sends a hang-up if the call
    // has not finished, dismisses the spinner, removes the tasks, disconnects, unregisters the
    // foreground receiver and closes any alert, so each pause ends the session.
    @Override
    protected void onPause() {
        super.onPause();

        if (this.kind == 0) {
            return;
        }
        try {
            setWakeLock(false);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // The same hang-up that mode 4 sends, needed here because leaving the screen can bypass
        // controlLoop.
        if (!this.finished) {
            NetMessage messageClass = new NetMessage();
            messageClass.flags = (byte) 2;
            messageClass.flags2 = (byte) 5;
            ExtraRecord extra = new ExtraRecord();
            extra.header.sessionId = this.node.timestamp;
            extra.header.timestamp = this.device.macAddress;
            extra.header.port = this.device.deviceTypeCode;
            extra.header.flags = this.device.kind;
            extra.subKind = (byte) 2;
            extra.kind = (byte) -1;
            extra.id = this.sequenceCounter.getAppLoginIdentifyIdLong();
            extra.payload = Arrays.copyOf(NetworkUtils.getLocalIpAddress(getApplicationContext()).getBytes(), 16);
            messageClass.buffer = extra.toBytes();
            messageClass.subtype = (byte) 49;
            NetClient.getInstance().sendData(messageClass.toBytes());
        }
        this.loadingDialog.dismissProgress();
        unregisterChannels();
        NetClient.getInstance().disconnect();
        this.foregroundReceiver.unregister();
        this.loadingDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.kind == 0) {
            return;
        }
        // Per-connection state is reset before the resumed check: the stop flag, both hello gates
        // and tick.
        this.stopped = false;
        this.helloOneSeen = false;
        this.helloTwoSeen = false;
        this.tick = 0;
        // mode 1 is set only when a device exists, so the next worker starts in the connect step.
        if (this.device != null) {
            this.mode = 1;
        }
        // Reaching here a second time without onActivityResult in between closes the screen with
        // -77.
        if (this.resumed) {
            setResult(-77);
            finish();
            return;
        }
        this.resumed = true;
        this.foregroundReceiver.register();
        // The connect call is scoped to this device's macAddress only.
        long[] sequenceArray = new long[]{this.device.macAddress};
        NetClient netClient = NetClient.getInstance();
        netClient.connect(getApplicationContext(), this.node, this.kind, sequenceArray, this.dataListener, this.connectListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        if (this.device != null) {
            // The notification id is macAddress cut to its low 32 bits. For example, 0x100000005
            // gives id 5. Without a device, id 1 is cancelled.
            notificationManager.cancel((int) this.device.macAddress);
        } else {
            notificationManager.cancel(1);
        }
        // Kind 0 keeps the layout from the XML and skips updateLayout.
        if (this.kind == 0) {
            return;
        }
        updateLayout();
    }
}
