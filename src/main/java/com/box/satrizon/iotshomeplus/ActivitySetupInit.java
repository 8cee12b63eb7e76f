/*
 * Runs the first phase of device setup: connects to a box through NetClient, walks a fixed series
 * of queries, stores each reply in a ConnectionState and then opens one of two follow-up setup
 * screens with it. A worker thread resends the current step's request about once a second, while
 * packetListener parses replies and advances the shared volatile step; both threads also touch
 * waitCounter, failCount and stopRequested. Steps run 0, 1, 2, 3 (skipped when major is 0), 4, 5,
 * 6, 8 and 11. onResume resets state and connects, onConnectComplete starts the worker and onPause
 * stops it; failures end in an alert that finishes with result -78.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.box.satrizon.iotshomeplus.utility.ConnectionState;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;
import app.util.NumericCodec;

import java.util.ArrayList;
import java.util.List;

public class ActivitySetupInit extends Activity {

    /**
     * Session of the box being set up. It is read from the NODE extra, replaced by the session
     * handed to onConnectComplete, and forwarded as NODE to the next screen.
     */
    GuardedConnection.SessionData node;
    /**
     * Connection type from the KIND extra, 0 when absent. Every callback drops events whose etype
     * differs from it, and with kind 1 a received packet without a session is dropped too.
     */
    private int kind;
    /**
     * A nonzero FORCEMODE extra makes onResume call the connect overload that takes a trailing 1.
     */
    private int forceMode;
    /**
     * Collects every parsed reply; most records are kept as a primary plus a secondary copy taken
     * when they arrive. The whole object goes to the next screen as SETTINGPACK, and onResume
     * clears it with reset.
     */
    private ConnectionState settingPack;
    /**
     * Broadcast records seen under message type 0x22, at most one per nameBytes and major pair.
     */
    private List<NetMessage.TimedRecord2> devices;
    /**
     * Current query stage, written by both the worker and the receive callback, hence volatile.
     * The worker acts on 0 to 6, 8 and 11; any other value makes it idle until the value changes.
     */
    private volatile int step;
    /**
     * Counts 0x1c replies whose model code did not match. A value of -1 means no 0x1c reply is
     * wanted, either because major is 0 or because a matching record is already stored.
     */
    private int attempt;
    /**
     * Thread running workerRunnable; onConnectComplete waits for an old one to exit before
     * starting a new one.
     */
    private Thread worker;
    /**
     * Ticks of the worker loop since the last request. A request goes out only when it is 0, it
     * wraps from 16 back to 0, and the receive callback sets it to 0 so the next step's request
     * goes out on the next tick.
     */
    private volatile int waitCounter;
    /**
     * Ends the worker loop; checked at the top of each tick and again after the step is handled,
     * so a request already being built is still sent.
     */
    private volatile boolean stopRequested;
    /**
     * Guards against handling a second 0x4d reply, which would rewind step to 1 and reset attempt.
     * Cleared in onResume.
     */
    private boolean infoReceived;
    /**
     * Requests sent without an accepted reply. Any reply that reaches the end of onRecv clears it,
     * and the worker resets the network service once it gets too high.
     */
    private int failCount;
    /**
     * Shows the progress spinner and every error alert; its timeout calls timeoutListener.
     */
    private DialogHelper waitDialog;
    private int lastOrientation = -1; // 记录上次的方向

    /**
     * Receives packets from NetClient. Only frames whose second byte is 0 are handled, and the
     * third byte picks the message type. Replies that feed or advance the setup leave the switch
     * with break and clear failCount, while informational ones and rejects return early.
     */
    NetClient.RecvListener packetListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String s, int i, byte[] bytes) {

        }

        @Override
        public void onRecv(byte[] message, GuardedConnection.SessionData node, int etype, int port) {

            // Packets for another connection type are ignored, so only this screen's connection
            // drives step.
            if (etype != kind)
                return;
            if (kind == 1 && node == null)
                return;

            if (message[1] == 0) {
                int messageType = message[2] & 0xff;
                NetMessage packet;
                switch (messageType) {

                    // First reply of the sequence: stores the version record and the device name,
                    // then sets step 1 so the worker asks the next question. A major of 0 sets
                    // attempt to -1 so later 0x1c replies are ignored; otherwise mismatch counting
                    // starts at 0.
                    case 0x4d:
                        if (infoReceived)
                            return;

                        packet = new NetMessage(message);
                        settingPack.deviceSettings = new NetMessage.VersionRecord();
                        settingPack.deviceSettings.fromBytes(packet.buffer);
                        settingPack.deviceName = NetworkUtils.bytesToString(settingPack.deviceSettings.label);

                        if (settingPack.deviceSettings.major == 0)
                            attempt = -1;
                        else
                            attempt = 0;

                        infoReceived = true;
                        // Resetting waitCounter makes the worker act on the new step at its next
                        // tick instead of waiting out the resend interval.
                        waitCounter = 0;
                        step = 1;
                        break;

                    // Carries a retry count, read as an int from byte offset 6, which later sets
                    // the 0x1c mismatch limit. It only moves step forward to 2, so a late copy of
                    // this reply cannot rewind a later stage.
                    case 0x0e:
                        settingPack.retryCount = NumericCodec.readInt(message, 6);

                        if (step < 2) {
                            waitCounter = 0;
                            step = 2;
                        }
                        break;

                    // Stored for supportsConnectMode only; returning early means it neither
                    // changes step nor clears failCount.
                    case 0x9f:
                        packet = new NetMessage(message);
                        settingPack.deviceInfo = new NetMessage.SessionKey();
                        settingPack.deviceInfo.fromBytes(packet.buffer);
                        return;

                    // Timer record reply. Reading deviceSettings.major here needs the 0x4d reply
                    // to have been stored first.
                    case 0x18:
                        packet = new NetMessage(message);
                        settingPack.primaryTimer = new NetMessage.NamedRecord();
                        settingPack.primaryTimer.fromBytes(packet.buffer);
                        settingPack.secondaryTimer = settingPack.primaryTimer.copy();
                        waitCounter = 0;
                        // With major 0 the device-record query of step 3 is skipped and the worker
                        // goes straight to step 4, matching the attempt of -1 set for such devices
                        // under 0x4d.
                        if (settingPack.deviceSettings.major == 0)
                            step = 4;
                        else
                            step = 3;
                        break;

                    // Per-model settings reply. It is ignored while no such reply is wanted
                    // (attempt below 0) or before the version and timer records exist.
                    case 0x1c: {
                        if (attempt < 0)
                            return;

                        if (settingPack == null || settingPack.deviceSettings == null || settingPack.primaryTimer == null)
                            return;

                        packet = new NetMessage(message);
                        // commandId picks which record class parses the buffer; an id not listed
                        // in any branch leaves every has flag false.
                        int commandId = NetMessage.getCode(packet.buffer);

                        NetMessage.ExtendedStatus status = null;
                        NetMessage.ExtendedRecord record = null;
                        NetMessage.FullRecord2 fullRecord = null;
                        NetMessage.PlayerInfo notice = null;
                        NetMessage.CharacterBrief filter = null;
                        NetMessage.PlayerProfile option = null;
                        NetMessage.FullStatus scene = null;
                        NetMessage.ItemState rule = null;
                        NetMessage.PlayerState credential = null;
                        NetMessage.StatusPacket statusPacket = null;
                        NetMessage.ExtendedRecordV3 extendedRecordV3 = null;
                        NetMessage.ExtendedRecord2 extendedRecord2 = null;
                        NetMessage.FullRecord cursorRecord = null;
                        NetMessage.DeviceReport bufferStatus = null;
                        boolean hasExtendedStatus = false;
                        boolean hasExtendedRecord = false;
                        boolean hasFullRecord2 = false;
                        boolean hasNoticeInfo = false;
                        boolean hasFilterState = false;
                        boolean hasOptionState = false;
                        boolean hasSceneState = false;
                        boolean hasRuleState = false;
                        boolean hasCredentialState = false;
                        boolean hasStatusPacket = false;
                        boolean hasExtendedRecordV3 = false;
                        boolean hasExtendedRecord2 = false;
                        boolean hasCursorRecord = false;
                        boolean hasBufferStatus = false;

                        // 对可接收的指令逐个判断
                        if (commandId == 304 || commandId == 303) {
                            status = new NetMessage.ExtendedStatus();
                            status.fromBytes(packet.buffer);
                            hasExtendedStatus = true;
                        } else if (commandId == 301 || commandId == 11 || commandId == 26 || commandId == 28) {
                            record = new NetMessage.ExtendedRecord();
                            record.fromBytes(packet.buffer);
                            hasExtendedRecord = true;
                        } else if (commandId == 302 || commandId == 305 || commandId == 342 || commandId == 338
                                || commandId == 308 || commandId == 312 || commandId == 313 || commandId == 314
                                || commandId == 317 || commandId == 335 || commandId == 336 || commandId == 337
                                || commandId == 345 || commandId == 348 || commandId == 349 || commandId == 350) {
                            fullRecord = new NetMessage.FullRecord2();
                            fullRecord.fromBytes(packet.buffer);
                            hasFullRecord2 = true;
                        } else if (commandId == 20 || commandId == 21 || commandId == 22 || commandId == 343
                                || commandId == 344) {
                            notice = new NetMessage.PlayerInfo();
                            notice.fromBytes(packet.buffer);
                            hasNoticeInfo = true;
                        } else if (commandId == 24 || commandId == 25) {
                            filter = new NetMessage.CharacterBrief();
                            filter.fromBytes(packet.buffer);
                            hasFilterState = true;
                        } else if (commandId == 306) {
                            option = new NetMessage.PlayerProfile();
                            option.fromBytes(packet.buffer);
                            hasOptionState = true;
                        } else if (commandId == 307 || commandId == 340 || commandId == 346 || commandId == 347) {
                            scene = new NetMessage.FullStatus();
                            scene.fromBytes(packet.buffer);
                            hasSceneState = true;
                        } else if (commandId == 309) {
                            rule = new NetMessage.ItemState();
                            rule.fromBytes(packet.buffer);
                            hasRuleState = true;
                        } else if (commandId == 15) {
                            credential = new NetMessage.PlayerState();
                            credential.fromBytes(packet.buffer);
                            hasCredentialState = true;
                        } else if (commandId == 310 || commandId == 318 || commandId == 319 || commandId == 320
                                || commandId == 341 || commandId == 321 || commandId == 351) {
                            statusPacket = new NetMessage.StatusPacket();
                            statusPacket.fromBytes(packet.buffer);
                            hasStatusPacket = true;
                        } else if (commandId == 315) {
                            extendedRecordV3 = new NetMessage.ExtendedRecordV3();
                            extendedRecordV3.fromBytes(packet.buffer);
                            hasExtendedRecordV3 = true;
                        } else if (commandId == 316) {
                            extendedRecord2 = new NetMessage.ExtendedRecord2();
                            extendedRecord2.fromBytes(packet.buffer);
                            hasExtendedRecord2 = true;
                        } else if (commandId == 318) {
                            cursorRecord = new NetMessage.FullRecord();
                            cursorRecord.fromBytes(packet.buffer);
                            hasCursorRecord = true;
                        } else if (commandId == 328 || commandId == 339 || commandId == 329 || commandId == 330
                                || commandId == 331) {
                            bufferStatus = new NetMessage.DeviceReport();
                            bufferStatus.fromBytes(packet.buffer);
                            hasBufferStatus = true;
                        } else if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                            if (commandId == 311) {
                                statusPacket = new NetMessage.StatusPacket();
                                statusPacket.fromBytes(packet.buffer);
                                hasStatusPacket = true;
                            } else if (commandId == 323) {
                                extendedRecordV3 = new NetMessage.ExtendedRecordV3();
                                extendedRecordV3.fromBytes(packet.buffer);
                                hasExtendedRecordV3 = true;
                            } else if (commandId == 324) {
                                fullRecord = new NetMessage.FullRecord2();
                                fullRecord.fromBytes(packet.buffer);
                                hasFullRecord2 = true;
                            } else if (commandId == 327) {
                                record = new NetMessage.ExtendedRecord();
                                record.fromBytes(packet.buffer);
                                hasExtendedRecord = true;
                            } else if (commandId == 326) {
                                scene = new NetMessage.FullStatus();
                                scene.fromBytes(packet.buffer);
                                hasSceneState = true;
                            }
                        }

                        // 设备回应的型号码，只有回应0xff才按新的算。
                        int code = settingPack.deviceSettings.major & 0xff;
                        // For example, major 0x07 gives code 7, while major 0xff with crc 301
                        // gives code 301.
                        if (code == 0xff)
                            code = settingPack.deviceSettings.crc;

                        // The reply is accepted only when the parsed record's port equals the
                        // model code; scene records keep the port in preamble and device reports
                        // in node. A reply that matched no parser leaves matched false.
                        boolean matched = false;
                        if (hasExtendedStatus) {
                            if (status.header.port == code)
                                matched = true;
                        } else if (hasExtendedRecord) {
                            if (record.header.port == code)
                                matched = true;
                        } else if (hasFullRecord2) {
                            if (fullRecord.header.port == code)
                                matched = true;
                        } else if (hasNoticeInfo) {
                            if (notice.header.port == code)
                                matched = true;
                        } else if (hasFilterState) {
                            if (filter.header.port == code)
                                matched = true;
                        } else if (hasOptionState) {
                            if (option.header.port == code)
                                matched = true;
                        } else if (hasSceneState) {
                            if (scene.preamble.port == code)
                                matched = true;
                        } else if (hasRuleState) {
                            if (rule.header.port == code)
                                matched = true;
                        } else if (hasCredentialState) {
                            if (credential.header.port == code)
                                matched = true;
                        } else if (hasStatusPacket) {
                            if (statusPacket.header.port == code)
                                matched = true;
                        } else if (hasExtendedRecordV3) {
                            if (extendedRecordV3.header.port == code)
                                matched = true;
                        } else if (hasExtendedRecord2) {
                            if (extendedRecord2.header.port == code)
                                matched = true;
                        } else if (hasCursorRecord) {
                            if (cursorRecord.header.port == code)
                                matched = true;
                        } else if (hasBufferStatus) {
                            if (bufferStatus.node.port == code)
                                matched = true;
                        }

                        if (!matched) {

                            // Mismatches are tolerated up to twice the device's retry count plus
                            // one; for example, with retryCount 2 the limit is 6 and the seventh
                            // mismatch raises the no-match alert, whose button finishes the
                            // screen.
                            attempt++;
                            if (attempt > (settingPack.retryCount + 1) * 2) {
                                waitDialog.dismissProgress();
                                waitDialog.setNegativeListener(finishListener);
                                waitDialog.setNeutralListener(null);
                                waitDialog.setPositiveListener(null);
                                waitDialog.showAlert(
                                        true,
                                        getString(R.string.dialog_title_message),
                                        getString(R.string.dialog_content_nomatch)
                                );
                            }

                            // Returning here skips the failCount reset at the end of onRecv, so
                            // mismatched replies still count toward a service reset.
                            return;
                        }

                        // Further 0x1c replies are ignored from now on, so the first matching
                        // record is the one kept.
                        attempt = -1;

                        // 保存收到的设定，并作备份
                        if (hasExtendedStatus) {
                            // Each branch raises the presence flag for its record kind
                            // (supportsConnectMode reads enabled) and keeps the parsed record as
                            // primary with a copy as secondary.
                            settingPack.paired = true;
                            settingPack.primaryGroup = status;
                            settingPack.secondaryGroup = settingPack.primaryGroup.copy();
                        } else if (hasExtendedRecord) {
                            settingPack.enabled = true;
                            settingPack.primaryAlarm = record;
                            settingPack.secondaryAlarm = settingPack.primaryAlarm.copy();
                        } else if (hasFullRecord2) {
                            settingPack.online = true;
                            settingPack.primaryLog = fullRecord;
                            settingPack.secondaryLog = settingPack.primaryLog.copy();
                        } else if (hasNoticeInfo) {
                            settingPack.locked = true;
                            settingPack.primaryNotice = notice;
                            settingPack.secondaryNotice = settingPack.primaryNotice.copy();
                        } else if (hasFilterState) {
                            settingPack.visible = true;
                            settingPack.primaryFilter = filter;
                            settingPack.secondaryFilter = settingPack.primaryFilter.copy();
                        } else if (hasOptionState) {
                            settingPack.active = true;
                            settingPack.primaryOption = option;
                            settingPack.secondaryOption = settingPack.primaryOption.copy();
                        } else if (hasSceneState) {
                            settingPack.ready = true;
                            settingPack.primaryRequest = scene;
                            settingPack.secondaryRequest = settingPack.primaryRequest.copy();
                        } else if (hasRuleState) {
                            settingPack.updated = true;
                            settingPack.primaryResponse = rule;
                            settingPack.secondaryResponse = settingPack.primaryResponse.copy();
                        } else if (hasCredentialState) {
                            settingPack.syncing = true;
                            settingPack.primaryHeader = credential;
                            settingPack.secondaryHeader = settingPack.primaryHeader.copy();
                        } else if (hasStatusPacket) {
                            settingPack.retrying = true;
                            settingPack.primaryPayload = statusPacket;
                            settingPack.secondaryPayload = settingPack.primaryPayload.copy();
                        } else if (hasExtendedRecordV3) {
                            settingPack.pending = true;
                            settingPack.primaryToken = extendedRecordV3;
                            settingPack.secondaryToken = settingPack.primaryToken.copy();
                        } else if (hasExtendedRecord2) {
                            settingPack.failed = true;
                            settingPack.primaryChannel = extendedRecord2;
                            settingPack.secondaryChannel = settingPack.primaryChannel.copy();
                        } else if (hasCursorRecord) {
                            settingPack.verified = true;
                            settingPack.primaryCursor = cursorRecord;
                            settingPack.secondaryCursor = settingPack.primaryCursor.copy();
                        } else if (hasBufferStatus) {
                            settingPack.confirmed = true;
                            settingPack.primaryBuffer = bufferStatus;
                            settingPack.secondaryBuffer = settingPack.primaryBuffer.copy();
                        } else {
                            settingPack.connected = true;

                            settingPack.primaryEndpoint = null;

                            settingPack.secondaryEndpoint = settingPack.primaryEndpoint.copy();
                        }

                        // With the model record stored, step 4 starts the ByteBlock queries.
                        waitCounter = 0;
                        step = 4;

                        break;
                    }

                    // ByteBlock replies; its kind says which block the body holds. Each known kind
                    // parses into its primary record, created on first use, copies it, and moves
                    // step on: 1 to 5, 2 to 6, 4 to 8 and 0x10 to 11. Other kinds change nothing
                    // but still clear failCount.
                    case 0x14: {
                        packet = new NetMessage(message);
                        NetMessage.ByteBlock restorePacket = new NetMessage.ByteBlock();
                        restorePacket.fromBytes(packet.buffer);

                        switch (restorePacket.kind) {
                            case 1:
                                if (settingPack.primaryDevice == null) {
                                    settingPack.primaryDevice = new NetMessage.StaConfig();
                                }
                                settingPack.primaryDevice.parseAt(restorePacket.body, 0);

                                // Trimmed before the copy, so the backup holds the trimmed
                                // strings.
                                settingPack.primaryDevice.ssid = NetworkUtils.trimAtNul(settingPack.primaryDevice.ssid);
                                settingPack.primaryDevice.password = NetworkUtils.trimAtNul(settingPack.primaryDevice.password);

                                settingPack.secondaryDevice = settingPack.primaryDevice.copy();

                                // waitCounter is left as is here, so the step 5 request goes out
                                // when the current count next wraps to zero.
                                step = 5;
                                break;
                            case 2:
                                if (settingPack.primaryCredential == null) {
                                    settingPack.primaryCredential = new NetMessage.SoftApSettings();
                                }
                                settingPack.primaryCredential.parseAt(restorePacket.body, 0);
                                settingPack.secondaryCredential = settingPack.primaryCredential.copy();

                                // The channel is copied from the soft AP settings into the relay
                                // settings both here and in the 0x10 branch, so the relay record
                                // ends up with it whichever of the two replies arrives last.
                                if (settingPack.primaryCredential != null && settingPack.primaryRule != null) {
                                    settingPack.primaryRule.channel = settingPack.primaryCredential.channel;
                                }
                                waitCounter = 0;
                                step = 6;
                                break;

                            case 0x04:
                                if (settingPack.primaryScene == null) {
                                    settingPack.primaryScene = new NetMessage.ApConfig();
                                }
                                settingPack.primaryScene.parseAt(restorePacket.body, 0);
                                settingPack.secondaryScene = settingPack.primaryScene.copy();

                                step = 8;
                                break;

                            case 0x10:
                                if (settingPack.primaryRule == null) {
                                    settingPack.primaryRule = new NetMessage.RelaySettings();
                                }
                                settingPack.primaryRule.parseAt(restorePacket.body, 0);
                                settingPack.secondaryRule = settingPack.primaryRule.copy();

                                if (settingPack.primaryCredential != null && settingPack.primaryRule != null) {
                                    settingPack.primaryRule.channel = settingPack.primaryCredential.channel;
                                }
                                waitCounter = 0;
                                step = 11;
                                // Last query answered: the progress dialog and its timeout end
                                // here, and the worker sees step 11 on its next tick.
                                waitDialog.dismissProgress();
                                break;
                            default:
                                break;
                        }

                        break;
                    }

                    case 0x22: { // 发现设备时，将收到的广播包保存
                        packet = new NetMessage(message);

                        NetMessage.TimedRecord2 device = new NetMessage.TimedRecord2();
                        device.fromBytes(packet.buffer);

                        // Adds the record only when no listed entry has equal nameBytes and the
                        // same major; the early return leaves step and failCount alone.
                        boolean matchId = false;
                        for (NetMessage.TimedRecord2 item : devices) {
                            if (item.nameBytes.equals(device.nameBytes) && item.major == device.major) {
                                matchId = true;
                                break;
                            }
                        }

                        if (!matchId)
                            devices.add(device);

                        return;
                    }

                    // Unknown message types are dropped without clearing failCount.
                    default:
                        return;
                }

                // Reached only by replies that fed or advanced the setup, so the next resend cycle
                // starts with a fresh failure count.
                failCount = 0;
            }
        }
    };

    /**
     * Connection callbacks from NetClient. Only a successful connect in service mode 1 starts the
     * worker; any other mode, or a failed connect, stops it and shows an alert whose button
     * finishes the screen.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData session, int etype) {
            if (etype != kind)
                return;
            if (session == null)
                return;

            node = session;
            // Service mode 1 is the only mode in which the query sequence runs; every other mode
            // gets the error-mode alert.
            if (NetClient.getInstance().getServiceMode() == 1) {
                // A reconnect may arrive while an older worker still runs. Interrupting it and
                // setting stopRequested ends its loop, and this callback spins until it exits so
                // only one worker drives step afterwards.
                if (worker != null && worker.isAlive()) {
                    worker.interrupt();
                    stopRequested = true;
                    // 等待旧的工作线程结束
                    while (worker.isAlive()) {
                    }
                }
                // Counters restart so the new worker sends the request for the current step on its
                // first tick.
                stopRequested = false;
                waitCounter = 0;
                failCount = 0;
                worker = null;
                worker = new Thread(workerRunnable);
                worker.start();
            } else {
                // The worker is stopped before the alert so no more requests go out behind it.
                stopRequested = true;
                if (worker != null && worker.isAlive()) {
                    worker.interrupt();
                }
                waitDialog.dismissProgress();
                waitDialog.setNegativeListener(finishListener);
                waitDialog.setNeutralListener(null);
                waitDialog.setPositiveListener(null);
                waitDialog.showAlert(
                        true,
                        getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_errormode)
                );
            }
        }

        @Override
        public void onConnectFail(int errorCode, GuardedConnection.SessionData session, int etype) {
            if (etype != kind)
                return;

            stopRequested = true;
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }
            waitDialog.dismissProgress();
            waitDialog.setNegativeListener(finishListener);
            waitDialog.setNeutralListener(null);
            waitDialog.setPositiveListener(null);
            // The error code is shown in parentheses after the message; for example, code 5 gives
            // the disconnect text followed by (5).
            waitDialog.showAlert(
                    true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_disconnect) + "(" + errorCode + ")"
            );
        }

        @Override
        public void onLargeDataFail(String s, int i) {

        }
    };

    /**
     * Called by waitDialog when the progress shown in onStart runs past its limit before a 0x10
     * reply dismisses it; stops the worker and reports a timeout.
     */
    DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout() {
            stopRequested = true;
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }
            waitDialog.dismissProgress();
            waitDialog.setNegativeListener(finishListener);
            waitDialog.setNeutralListener(null);
            waitDialog.setPositiveListener(null);
            waitDialog.showAlert(
                    true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout)
            );
        }
    };

    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // -78 falls within the range that onActivityResult passes up and finishes on (-77 and
            // below).
            setResult(-78);
            finish();
        }
    };

    // 依步骤向盒子发出查询，未收到回应时每隔约1秒重发
    Runnable workerRunnable = new Runnable() {
        // Runs on the worker thread until interrupted or stopRequested. Each tick handles step,
        // then sleeps 65 ms. In the waiting steps a request goes out only when waitCounter is 0,
        // and waitCounter climbs to 16 before wrapping to 0, so resends are 16 ticks, about 1040
        // ms, apart.
        @Override
        public void run() {
            while (!Thread.interrupted() && !stopRequested) {
                NetMessage request;
                switch (step) {
                    case 0:
                        if (waitCounter == 0) {
                            // Step 0 allows far more tries than the later steps: the service is
                            // reset only once failCount exceeds 40, that is after 41 unanswered
                            // requests, roughly 43 seconds. The reset path also bumps waitCounter,
                            // so the next request waits a full cycle.
                            if (failCount > 40) {
                                failCount = 0;
                                NetClient.getInstance().resetService();
                                waitCounter++;
                            } else {
                                request = new NetMessage();
                                request.flags2 = 76;
                                request.subtype = 0;
                                NetClient.getInstance().sendData(request.toBytes());
                                AppLogger.logInfo("ActivitySetupInit", "Get Work Mode");
                                waitCounter++;
                                failCount++;
                            }
                        } else {
                            waitCounter++;
                            if (waitCounter > 15)
                                waitCounter = 0;
                        }
                        break;
                    // Step 1 sends its request once and moves on to step 2 straight away; no reply
                    // to it is needed to continue.
                    case 1:
                        waitCounter = 0;
                        step = 2;
                        request = new NetMessage();
                        request.flags2 = -98;
                        request.subtype = 0;
                        NetClient.getInstance().sendData(request.toBytes());
                        AppLogger.logInfo("ActivitySetupInit", "Get Box Lan Mac Address");
                        break;
                    case 2:
                        if (waitCounter == 0) {
                            // In steps 2 to 8 the service is reset after three unanswered
                            // requests, on the fourth cycle; failCount is then 0, so three more
                            // tries follow.
                            if (failCount >= 3) {
                                failCount = 0;
                                NetClient.getInstance().resetService();
                                waitCounter++;
                            } else {
                                request = new NetMessage();
                                request.flags2 = 23;
                                request.subtype = 0;
                                NetClient.getInstance().sendData(request.toBytes());
                                AppLogger.logInfo("ActivitySetupInit", "Get Kit Setting");
                                waitCounter++;
                                failCount++;
                            }
                        } else {
                            waitCounter++;
                            if (waitCounter > 15)
                                waitCounter = 0;
                        }
                        break;
                    case 3:
                        if (waitCounter == 0) {
                            if (failCount >= 3) {
                                failCount = 0;
                                NetClient.getInstance().resetService();
                                waitCounter++;
                            } else {
                                request = new NetMessage();
                                request.flags2 = 27;
                                request.subtype = 0;
                                NetClient.getInstance().sendData(request.toBytes());
                                AppLogger.logInfo("ActivitySetupInit", "Get Device");
                                waitCounter++;
                                failCount++;
                            }
                        } else {
                            waitCounter++;
                            if (waitCounter > 15)
                                waitCounter = 0;
                        }
                        break;
                    case 4:
                        if (waitCounter == 0) {
                            if (failCount >= 3) {
                                failCount = 0;
                                NetClient.getInstance().resetService();
                                waitCounter++;
                            } else {
                                request = new NetMessage();
                                // Steps 4, 5, 6 and 8 send the same request with subtype 1 and
                                // differ only in the first buffer byte, 1, 2, 4 and 16, matching
                                // the ByteBlock kinds 1, 2, 4 and 0x10 that packetListener
                                // handles.
                                request.flags2 = 19;
                                request.buffer[0] = 1;
                                request.subtype = 1;
                                NetClient.getInstance().sendData(request.toBytes());
                                AppLogger.logInfo("ActivitySetupInit", "Get Box PPPOE");
                                waitCounter++;
                                failCount++;
                            }
                        } else {
                            waitCounter++;
                            if (waitCounter > 15)
                                waitCounter = 0;
                        }
                        break;
                    case 5:
                        if (waitCounter == 0) {
                            if (failCount >= 3) {
                                failCount = 0;
                                NetClient.getInstance().resetService();
                                waitCounter++;
                            } else {
                                request = new NetMessage();
                                request.flags2 = 19;
                                request.buffer[0] = 2;
                                request.subtype = 1;
                                NetClient.getInstance().sendData(request.toBytes());
                                AppLogger.logInfo("ActivitySetupInit", "Get Box WIFI");
                                waitCounter++;
                                failCount++;
                            }
                        } else {
                            waitCounter++;
                            if (waitCounter > 15)
                                waitCounter = 0;
                        }
                        break;
                    case 6:
                        if (waitCounter == 0) {
                            if (failCount >= 3) {
                                failCount = 0;
                                NetClient.getInstance().resetService();
                                waitCounter++;
                            } else {
                                request = new NetMessage();
                                request.flags2 = 19;
                                request.buffer[0] = 4;
                                request.subtype = 1;
                                NetClient.getInstance().sendData(request.toBytes());
                                AppLogger.logInfo("ActivitySetupInit", "Get Box LAN");
                                waitCounter++;
                                failCount++;
                            }
                        } else {
                            waitCounter++;
                            if (waitCounter > 15)
                                waitCounter = 0;
                        }
                        break;
                    case 8:
                        if (waitCounter == 0) {
                            if (failCount >= 3) {
                                failCount = 0;
                                NetClient.getInstance().resetService();
                                waitCounter++;
                            } else {
                                request = new NetMessage();
                                request.flags2 = 19;
                                request.buffer[0] = 16;
                                request.subtype = 1;
                                NetClient.getInstance().sendData(request.toBytes());
                                AppLogger.logInfo("ActivitySetupInit", "Get Box SSID");
                                waitCounter++;
                                failCount++;
                            }
                        } else {
                            waitCounter++;
                            if (waitCounter > 15)
                                waitCounter = 0;
                        }
                        break;
                    case 11:
                        // Step 11 is set by the 0x10 reply. Setting stopRequested first ends the
                        // loop after this tick, so openNextStep runs once per worker, on the
                        // worker thread.
                        stopRequested = true;
                        openNextStep();
                        break;
                    default:
                        break;
                }

                // Checked before sleeping so a stop takes effect without another 65 ms delay.
                if (stopRequested)
                    break;

                try {
                    Thread.sleep(65L);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt flag, so the loop then ends
                    // through stopRequested, which every caller that interrupts the worker also
                    // sets.
                    e.printStackTrace();
                }
            }
        }
    };

    // 判断设备是否可进入连线模式设定
    private boolean supportsConnectMode() {
        // Returns false when no state exists; the result chooses between
        // ActivitySetupSetConnectMode (true) and ActivitySetupSetAP (false).
        ConnectionState pack = this.settingPack;
        boolean supported = false;
        if (pack == null)
            return false;

        NetMessage.SessionKey deviceInfo = pack.deviceInfo;
        boolean hasCapability = true;
        // When a 0x9f record arrived it decides on its own: a count of 0 or less means
        // unsupported, and models 348 and 349 are unsupported because supported is still false at
        // this point.
        if (deviceInfo != null) {
            if (deviceInfo.count <= 0)
                hasCapability = false;
            // Relies on deviceSettings having been filled by a 0x4d reply.
            NetMessage.VersionRecord deviceSettings = this.settingPack.deviceSettings;
            int model = deviceSettings.major & 0xff;
            if (model == 255)
                model = deviceSettings.crc;
            return model != 348 && model != 349 ? hasCapability : supported;
        }

        NetMessage.VersionRecord deviceSettings = pack.deviceSettings;
        // Same model code rule as in packetListener: major, unless it is 0xff, in which case crc.
        int model = deviceSettings.major & 0xff;
        if (model == 255)
            model = deviceSettings.crc;

        // Model 7 qualifies only if a 0x1c record was stored (enabled), its version text starts
        // with the given prefix, and it contains "18".
        if (model == 7) {
            ConnectionState current = this.settingPack;
            if (current.enabled && NetworkUtils.bytesToString(current.primaryAlarm.versionBytes).startsWith("SS0DB_")) {
                supported = NetMessage.hasTag(this.settingPack.primaryAlarm.versionBytes, "18");
            }
        } else if (model == 15 || model == 18 || model == 17 || model == 29 || model == 10 || model == 301 || model == 11
                || model == 20 || model == 21 || model == 22 || model == 343 || model == 344 || model == 25 || model == 27
                || model == 28 || model == 204 || model == 301 || model == 302 || model == 303 || model == 304
                || model == 305 || model == 342 || model == 338 || model == 306 || model == 307 || model == 340
                || model == 346 || model == 347 || model == 308 || model == 309 || model == 313 || model == 314
                || model == 335 || model == 336 || model == 337 || model == 345 || model == 350 || model == 310
                || model == 311 || model == 315 || model == 316 || model == 317 || model == 318 || model == 319
                || model == 320 || model == 341 || model == 321 || model == 322 || model == 351 || model == 323
                || model == 324 || model == 326 || model == 327 || model == 328 || model == 339 || model == 329
                || model == 330 || model == 331) {
            // Listed models qualify without any further check.
            supported = true;
        }
        return supported;
    }

    private void openNextStep() {
        // Called from the worker at step 11, after all queried records have been stored.
        NetMessage.VersionRecord deviceSettings = settingPack.deviceSettings;
        // setupMode travels with settingPack to the next screen: 1 for devices with major 0, 3
        // otherwise.
        if (deviceSettings.major == 0)
            deviceSettings.setupMode = 1;
        else
            deviceSettings.setupMode = 3;

        Intent intent;
        if (supportsConnectMode()) {
            // deviceStatus is set to match the chosen screen: 1 for ActivitySetupSetConnectMode, 0
            // for ActivitySetupSetAP.
            settingPack.deviceStatus = 1;
            intent = new Intent(this, ActivitySetupSetConnectMode.class);
        } else {
            settingPack.deviceStatus = 0;
            intent = new Intent(this, ActivitySetupSetAP.class);
        }
        intent.putExtra("NODE", node);
        intent.putExtra("KIND", kind);
        intent.putExtra("SETTINGPACK", settingPack);
        // Request code 0; the outcome comes back through onActivityResult.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of -77 or lower end this screen too and are passed up unchanged; for example,
        // -78 from a child's finish alert closes this screen with -78, while RESULT_OK (-1) or
        // RESULT_CANCELED (0) keep it open, and onResume then restarts the sequence from step 0.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // lastOrientation starts at -1, which no reported orientation equals, so the first change
        // is always recorded.
        int previous = this.lastOrientation;
        int orientation = configuration.orientation;
        if (previous != orientation) {
            this.lastOrientation = orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_init);
        AppLogger.logInfo("ActivitySetupInit", "onCreate");

        // Extras: NODE is the session, KIND the connection type (default 0) and FORCEMODE the
        // connect variant (default 0).
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        forceMode = getIntent().getIntExtra("FORCEMODE", 0);

        // Created once per instance; onResume resets it rather than replacing it, so each run
        // reuses the same object.
        settingPack = new ConnectionState();
        devices = new ArrayList<>();

        waitDialog = new DialogHelper(this);
        // The timeout listener is set here so it is in place before onStart first shows the
        // progress dialog.
        waitDialog.setTimeoutListener(timeoutListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the dialog timeout, the worker and the connection; onResume rebuilds all of them.
        waitDialog.dismissProgress();
        stopRequested = true;
        Thread current = worker;
        if (current != null && current.isAlive()) {
            worker.interrupt();
        }
        NetClient.getInstance().disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The previous run's progress is cleared before connecting, so each run starts at step 0
        // with no stored replies and with the 0x4d guard open.
        step = 0;
        worker = null;
        stopRequested = false;
        infoReceived = false;
        settingPack.reset();
        // A nonzero FORCEMODE selects the connect overload with the extra argument 1.
        if (forceMode != 0) {
            NetClient.getInstance().connect(getApplicationContext(), node, kind, packetListener, connectListener, 1);
        } else {
            NetClient.getInstance().connect(getApplicationContext(), node, kind, packetListener, connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs before onResume, so step still holds the previous run's value here: 0 on
        // first start, 11 after returning from a child screen, in which case no spinner is shown.
        if (step == 0) {
            // 50000L is the progress limit handed to DialogHelper; running past it calls
            // timeoutListener.
            waitDialog.showProgress("", 50000L);
        }
    }
}
