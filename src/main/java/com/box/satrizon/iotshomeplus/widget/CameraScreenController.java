/*
 * Runs a live camera view inside an activity along two paths chosen per slot. On the HiCamera
 * path, used for slots that loadChannels marks in needInit, cameraCallback starts the live show
 * and listening. On the other path, channelLoop runs on connectThread as a polling state machine
 * that sends request messages through the NetClient singleton. onPacketReceived and
 * onCommandReceived react to the replies by starting RTSP playback through FFRTSP and FFGLRender
 * and the two audio threads. The per-slot arrays, currentChannel and the volatile state/stepCount
 * pair are shared by all of these. Callers set channelIds, keepAlive, mode and currentSession,
 * call initArrays, load slots through onDeviceChanged, select one with onChannelSelected, and
 * finish with onDestroy and release.
 */
package com.box.satrizon.iotshomeplus.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.box.satrizon.Native.FFRTSP;
import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.ApplicationIOTNoGroup;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.hicamplay.widget.ViewGLMonitorExt;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.utility.TcpBridge;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.database.IotDeviceDatabase;
import com.box.satrizon.netservice.database.AvailableCamera;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The UI thread, connectThread, the two audio threads, the camera callbacks and the public on*
 * handlers all read and write these fields. Only state, stepCount, muteCounter, audioQueue and
 * stopRequested are declared volatile.
 */
public class CameraScreenController {
    // === Stream / camera state ===
    // VelreVia camera handle
    private HiCamera camera;
    // local TCP relay for forwarded video
    private TcpBridge relay;
    // ticks spent in the current state
    private volatile int stepCount;
    // received audio waiting for playback
    private volatile ConcurrentLinkedQueue<byte[]> audioQueue;
    // loops since talking stopped
    private volatile int muteCounter;
    // state of channel loop
    private volatile int state;
    /**
     * Per-slot passwords handed to startCamera. loadChannels fills them only for needInit slots
     * and uses "admin" when the record's prefixText is empty.
     */
    private String[] devicePasswords;
    /**
     * True while monitorView sits in container. startCamera adds the view once and stopCamera
     * removes it, so repeated startCamera calls do not stack views.
     */
    private boolean viewAdded;
    /**
     * Set when a live show is started and by the 4097 control code, and cleared by 4098 and
     * stopCamera. snapshotTask gives up unless both this and sessionConnected are true.
     */
    private boolean liveStarted;
    /**
     * Set by session state 4 and cleared by state 3 and stopCamera. startCamera uses it to choose
     * between connecting and starting the live show.
     */
    private boolean sessionConnected;
    /**
     * HiCamera listening flag. The talk handlers stop listening while talking is true and restart
     * it afterwards only if this is still set.
     */
    private boolean listening;
    /**
     * HiCamera talking flag. It makes onTalkPressed ignore repeats until a release or stop clears
     * it.
     */
    private boolean talking;
    private String[] deviceUsers;
    /**
     * A non-null value means a player exists. onCommandReceived starts video only while this is
     * null, and stopRtsp always sets it back to null.
     */
    private FFRTSP rtspClient;
    private FFGLRender renderer;
    /**
     * Push-to-talk flag for non-HiCamera slots. While true, audioCaptureLoop sends microphone
     * data, while audioPlayLoop and onCommandReceived skip incoming audio. Sending and hearing
     * therefore never happen at the same time.
     */
    private boolean talkPressed;

    public CameraScreenController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Given to every TcpBridge that onCommandReceived creates, so the owner must set it before
     * relayed video can start.
     */
    public NetClient.RecvListener relayListener;
    private ViewGLMonitorExt monitorView;

    /**
     * Used to post alerts and toasts from worker threads. When it is null, the session-failure and
     * connection-failure alerts are silently skipped.
     */
    public Handler handler;
    /**
     * Copied into every needSnapshot entry by initArrays. It decides whether each slot saves a
     * thumbnail once its HiCamera live view is running.
     */
    public boolean keepAlive = false;
    /**
     * Supplies the device list for the chosen mode and the task ids that startTalkChannel and
     * stopTalkChannel register for relayed slots.
     */
    public SessionData currentSession;
    /**
     * loadChannels reads lineItems for 1, history for 2 and frames for 3. onPacketReceived drops
     * every packet whose mode differs from this one.
     */
    public int mode;
    // device id shown in each slot
    public long[] channelIds;
    public int[] channelTypes;   // 0 = direct, 1 and 2 = relayed via local port 5999
    /**
     * True for slots that take the HiCamera path. switchChannel copies the entry of the newly
     * selected slot into isDoorbell.
     */
    public boolean[] needInit;
    /**
     * Cleared only after snapshotTask writes the scaled thumbnail, so a failed attempt is retried
     * on the next trigger.
     */
    public boolean[] needSnapshot;
    /**
     * Describes the slot that is currently active. switchChannel reads it before reassigning it,
     * so teardown follows the path of the slot being left.
     */
    public boolean isDoorbell;

    /**
     * -1 means no slot is selected. initArrays and reset set it, and every handler checks it
     * before indexing the per-slot arrays.
     */
    public int currentChannel;

    // Dialog controller
    public DialogManager dialogHelper;
    public AppDatabase registry;
    public SettingsStore deviceDb;
    /**
     * loadChannels only checks it for null, which forces every slot to connection type 0, and
     * gives it userRight 1 when mainActive is set.
     */
    public DeviceRecord deviceManager;
    public DeviceRecord[] channels;
    // UI 容器
    public LinearLayout container;
    /**
     * Made visible whenever a video view is added to container and hidden whenever container is
     * emptied.
     */
    public View placeholderView;
    /**
     * Per-slot camera ids used by startCamera and in thumbnail file names. They stay empty strings
     * until loadChannels marks the slot needInit.
     */
    private String[] deviceIds;

    private AudioRecord recorder;
    /**
     * Twice the platform minimum for 8000 Hz. audioCaptureLoop reads only while this exceeds 100
     * bytes.
     */
    private int recordBufferSize;
    private AudioTrack playbackTrack;
    private Thread recordThread;
    private Thread playThread;
    /**
     * Runs channelLoop. switchChannel replaces it and waits for the old one before starting a new
     * one.
     */
    private Thread connectThread;

    private String screenshotDir;
    private String screenshotName;

    /**
     * Destination path that takeSnapshot sets below Android Q. onCaptureFinish writes the
     * renderer's JPEG there.
     */
    private String currentFilePath;
    /**
     * Ends channelLoop and both audio loops. startAudio and switchChannel clear it before starting
     * new threads, and state 8 sets it when a stream finishes.
     */
    private volatile boolean stopRequested;
    /**
     * Set by onStreamError and cleared only by reset(). It makes state 8 show the failure alert
     * and makes a connect reply send the loop to teardown instead of starting video.
     */
    private boolean failed;
    /**
     * Set when state 8 finishes without failure. onDestroy then skips sending stop messages, since
     * state 7 has already sent them.
     */
    private boolean streamEnded;
    /**
     * Set by the dialog's negative button. A loop in state 0 then moves to teardown, and
     * onStreamError ignores later errors.
     */
    private boolean userStopped;
    /**
     * Ensures the listen-start message goes out only once per started slot. switchChannel clears
     * it when a new loop starts.
     */
    private boolean listenStarted;

    /**
     * Callbacks from the renderer. A render failure asks the relay to accept a connection again,
     * and a finished capture request is written out here.
     */
    FFGLRender.OnRenderStatusListener renderListener = new FFGLRender.OnRenderStatusListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onExceptionFinish(int i) {
            if (relay != null) {
                relay.requestAccept();
            }
        }

        @Override
        public void onCaptureFinish(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            // On Android Q and later the capture goes to the MediaStore under screenshotName.
            // Below Q it is written as a JPEG to currentFilePath, which takeSnapshot set when it
            // requested the capture.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveBitmapToGallery(bitmap, screenshotName);
                showMessage("圖片儲存完畢");
            } else {
                if (!saveJpeg(currentFilePath, bitmap)) {
                    return;
                }
                showMessage("圖片儲存於:" + currentFilePath);
            }
        }
    };
    /**
     * Negative-button action for every alert. It tears down video and audio locally and ends all
     * three loops without sending stop messages to the device.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            userStopped = true;
            stopRtsp();
            releaseAudio();
            stopAudioChannels();
            // stopRequested is set before the interrupts. A loop that swallows the interrupt in
            // its sleep still sees the flag on its next check.
            stopRequested = true;
            if (connectThread != null && connectThread.isAlive()) {
                connectThread.interrupt();
            }
            if (recordThread != null && recordThread.isAlive()) {
                recordThread.interrupt();
            }
            if (playThread != null && playThread.isAlive()) {
                playThread.interrupt();
            }
        }
    };

    /**
     * Listener registered on the HiCamera in startCamera. Its callbacks can arrive off the UI
     * thread, which is why the alert below is posted through handler.
     */
    ICameraIOSessionCallback cameraCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveIOCtrlData(HiCamera camera, int avChannel, byte[] data, int dataLen) {
            // The channel argument is matched against fixed codes. 4097 marks live as started and
            // turns on listening, 4098 clears liveStarted, and -2113929214 may launch
            // snapshotTask.
            switch (avChannel) {
                case 4097:
                    liveStarted = true;
                    if (CameraScreenController.this.camera != null) {
                        listening = true;
                        CameraScreenController.this.camera.startListening();
                    }
                    break;

                case 4098:
                    liveStarted = false;
                    break;

                case -2113929214:
                    // A new snapshot thread starts only when this slot still wants a thumbnail and
                    // no earlier snapshot thread is alive, so repeated codes do not pile up
                    // threads.
                    if (needSnapshot[currentChannel] && (reconnectThread == null || !reconnectThread.isAlive())) {
                        reconnectThread = new Thread(snapshotTask);
                        reconnectThread.start();
                    }
                    break;
            }
        }

        @Override
        public void receiveSessionState(HiCamera camera, int resultCode) {
            switch (resultCode) {
                // Code 4 means the session is up. The live show starts here unless startCamera
                // already started it.
                case 4:
                    sessionConnected = true;
                    if (!liveStarted) {
                        CameraScreenController.this.camera.startLiveShow(1, monitorView);
                        liveStarted = true;
                    }
                    break;

                // Code 3 clears the session and shows the password or initial-setup alert. Its
                // negative button runs dialogListener.
                case 3:
                    sessionConnected = false;
                    if (dialogHelper != null && handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialogHelper.setNegativeListener(dialogListener);
                                dialogHelper.setPositiveListener(null);
                                dialogHelper.showAlert(true,
                                        activity.getString(R.string.dialog_title_message),
                                        "目標攝影機密碼錯誤或\n尚未進行初始設定");
                            }
                        });
                    }
                    break;
            }
        }
    };

    private Activity activity;
    /**
     * Polling state machine run on connectThread every 50 ms. States 1 and 2 pass through to 3.
     * States 3, 4 and 5 send connect, listen and talk requests and resend them until a reply
     * changes state. State 6 tears down locally, 7 sends stop messages and 8 finishes.
     */
    Runnable channelLoop = new Runnable() {
        @Override
        public void run() {
            // The slot is captured once, so a later switchChannel cannot redirect this thread. The
            // old loop has to end and a new one has to start.
            int channel = currentChannel;
            while (!Thread.interrupted() && !stopRequested) {
                switch (state) {
                    // In state 0 the loop only waits. onPacketReceived, the talk handlers or
                    // onStreamError move it on, and a user stop sends it to teardown.
                    case 0: // idle
                        if (userStopped) {
                            state = 6;
                            stepCount = 0;
                        }
                        break;

                    case 1: // start connect
                        // An empty or unselected slot drops back to idle instead of sending a
                        // request with no device.
                        if (channel < 0 || channels[channel] == null) {
                            state = 0;
                            break;
                        }
                        state = 2;
                        stepCount = 0;
                        break;

                    // Passes straight to state 3, which adds one extra 50 ms tick before the first
                    // connect request.
                    case 2:
                        state = 3;
                        stepCount = 0;
                        break;

                    case 3: // request connection
                        if (channel < 0 || channels[channel] == null) {
                            state = 0;
                            stepCount = 0;
                            break;
                        }
                        // When stepCount is 0 the request goes out and the counter becomes 1. It
                        // then counts up to 71, wraps to 0 on the next tick and resends on the
                        // tick after. A request therefore repeats every 72 ticks, about 3.6 s,
                        // until a reply leaves this state.
                        if (stepCount > 0) {
                            if (stepCount > 70) {
                                stepCount = 0;
                            } else
                                stepCount++;
                            break;
                        } else {
                            stepCount++;
                            // Send connect request

                            NetMessage msg = new NetMessage();
                            msg.flags2 = 96;
                            NetMessage.KeyedBlock UpdateDevice = new NetMessage.KeyedBlock();
                            UpdateDevice.header.sessionId = channels[channel].sequence;
                            UpdateDevice.header.timestamp = channels[channel].macAddress;
                            UpdateDevice.header.flags = channels[channel].kind;
                            UpdateDevice.header.port = channels[channel].deviceTypeCode;
                            UpdateDevice.kind = 6;
                            UpdateDevice.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(activity).getBytes(), 24);

                            // The tail byte comes from the connection type: type 0 gives 1, type 1
                            // gives 2, and any other type, in practice 2, gives 0.
                            if (channelTypes[channel] == 0) {
                                UpdateDevice.tail = 1;
                            } else if (channelTypes[channel] == 1) {
                                UpdateDevice.tail = 2;
                            } else {
                                UpdateDevice.tail = 0;
                            }
                            msg.buffer = UpdateDevice.toBytes();
                            msg.subtype = 45;
                            // send intent
                            NetClient nc = NetClient.getInstance();
                            nc.sendData(msg.toBytes());
                        }
                        break;

                    // Same retry timing and message layout as state 3, but with kind 3.
                    // onPacketReceived case 3 answers it.
                    case 4: // request listening
                        if (stepCount > 0) {
                            if (stepCount > 70) {
                                stepCount = 0;
                            } else
                                stepCount++;
                            break;
                        } else {
                            stepCount++;
                            if (channel < 0) {
                                break;
                            }
                            // Send listen request

                            NetMessage msg = new NetMessage();
                            msg.flags2 = 96;
                            NetMessage.KeyedBlock UpdateDevice = new NetMessage.KeyedBlock();
                            UpdateDevice.header.sessionId = channels[channel].sequence;
                            UpdateDevice.header.timestamp = channels[channel].macAddress;
                            UpdateDevice.header.flags = channels[channel].kind;
                            UpdateDevice.header.port = channels[channel].deviceTypeCode;
                            UpdateDevice.kind = 3;
                            UpdateDevice.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(activity).getBytes(), 24);

                            if (channelTypes[channel] == 0) {
                                UpdateDevice.tail = 1;
                            } else if (channelTypes[channel] == 1) {
                                UpdateDevice.tail = 2;
                            } else {
                                UpdateDevice.tail = 0;
                            }
                            msg.buffer = UpdateDevice.toBytes();
                            msg.subtype = 45;
                            // send intent
                            NetClient m = NetClient.getInstance();
                            m.sendData(msg.toBytes());
                        }
                        break;

                    // Same message with kind 1. onTalkPressed enters this state, and
                    // onPacketReceived case 1 answers it.
                    case 5: // request talking
                        if (stepCount > 0) {
                            if (stepCount > 70) {
                                stepCount = 0;
                            } else
                                stepCount++;
                            break;
                        } else {
                            stepCount++;
                            if (channel < 0) {
                                break;
                            }
                            // Send talk request

                            NetMessage msg = new NetMessage();
                            msg.flags2 = 96;
                            NetMessage.KeyedBlock UpdateDevice = new NetMessage.KeyedBlock();
                            UpdateDevice.header.sessionId = channels[channel].sequence;
                            UpdateDevice.header.timestamp = channels[channel].macAddress;
                            UpdateDevice.header.flags = channels[channel].kind;
                            UpdateDevice.header.port = channels[channel].deviceTypeCode;
                            UpdateDevice.kind = 1;
                            UpdateDevice.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(activity).getBytes(), 24);

                            if (channelTypes[channel] == 0) {
                                UpdateDevice.tail = 1;
                            } else if (channelTypes[channel] == 1) {
                                UpdateDevice.tail = 2;
                            } else {
                                UpdateDevice.tail = 0;
                            }
                            msg.buffer = UpdateDevice.toBytes();
                            msg.subtype = 45;
                            // send intent
                            NetClient m = NetClient.getInstance();
                            m.sendData(msg.toBytes());
                        }
                        break;

                    // Stops the player, relay and audio devices and removes the audio tasks. Stop
                    // messages go out next only if the slot still holds a record.
                    case 6: // stop local streams
                        stopRtsp();
                        releaseAudio();
                        stopAudioChannels();
                        if (channel < 0 || channels[channel] == null) {
                            state = 8;
                            stepCount = 0;
                            break;
                        }
                        state = 7;
                        stepCount = 0;
                        break;

                    // Sends kind 7 and then kind 5 for the same device, then finishes. This takes
                    // one tick, so teardown from state 6 to the end of 8 takes about three ticks.
                    case 7: // send stop requests
                        if (channel < 0 || channels[channel] == null) {
                            state = 8;
                            stepCount = 0;
                            break;
                        }
                        // Send disconnect request

                        NetMessage msg = new NetMessage();
                        msg.flags2 = 96;
                        NetMessage.KeyedBlock UpdateDevice = new NetMessage.KeyedBlock();
                        UpdateDevice.header.sessionId = channels[channel].sequence;
                        UpdateDevice.header.timestamp = channels[channel].macAddress;
                        UpdateDevice.header.flags = channels[channel].kind;
                        UpdateDevice.header.port = channels[channel].deviceTypeCode;
                        UpdateDevice.kind = 7;
                        UpdateDevice.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(activity).getBytes(), 24);

                        if (channelTypes[channel] == 0) {
                            UpdateDevice.tail = 1;
                        } else if (channelTypes[channel] == 1) {
                            UpdateDevice.tail = 2;
                        } else {
                            UpdateDevice.tail = 0;
                        }
                        msg.buffer = UpdateDevice.toBytes();
                        msg.subtype = 45;
                        // send intent
                        NetClient nc = NetClient.getInstance();
                        nc.sendData(msg.toBytes());
                        // send the second request of the same session
                        UpdateDevice.kind = 5;
                        msg.buffer = UpdateDevice.toBytes();
                        nc.sendData(msg.toBytes());
                        state = 8;
                        stepCount = 0;
                        break;

                    // Sets stopRequested so the loop exits after this tick. With failed set the
                    // connection-failure alert is posted; otherwise streamEnded records a normal
                    // finish, which onDestroy checks.
                    case 8: // finish
                        stepCount = 0;
                        state = 0;
                        stopRequested = true;
                        dialogHelper.dismissProgress();
                        if (failed) {
                            stopRequested = true;
                            if (dialogHelper != null && handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogHelper.setNegativeListener(dialogListener);
                                                dialogHelper.setPositiveListener(null);
                                                dialogHelper.showAlert(true,
                                                        activity.getString(R.string.dialog_title_message),
                                                        activity.getString(R.string.act_user_doorbell_media_mediaConnFail));
                                            }
                                        }
                                );
                            }
                        } else {
                            streamEnded = true;
                        }
                        break;
                }
                // Ends the thread as soon as a state finishes or any code path sets stopRequested,
                // without waiting for the sleep.
                if (streamEnded || stopRequested) break;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
            }
        }
    };

    /**
     * Reads the microphone about every 10 ms plus read time. While talkPressed is true each buffer
     * is sent to the device; otherwise the data is dropped, and the reads only pace muteCounter,
     * which stops and flushes the playback track.
     */
    Runnable audioCaptureLoop = new Runnable() {
        @Override
        public void run() {
            // The slot is captured at thread start. After switchChannel changes currentChannel,
            // the old capture thread keeps using the old slot's connection type until it is
            // interrupted.
            int channel = currentChannel;
            byte[] bytes = null;
            int result;
            while (!Thread.interrupted() && !stopRequested) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                    break;
                }
                if (stopRequested) break;
                // Nothing is read until startAudio has created the recorder and a slot is
                // selected. A buffer of 100 bytes or less is never read.
                if (recordBufferSize > 100 && recorder != null && channel >= 0) {
                    int len = recordBufferSize;
                    if (bytes == null) {
                        bytes = new byte[len];
                    }
                    // A read can return fewer bytes than requested. With recordBufferSize 1280 and
                    // a result of 640, only the first 640 bytes are copied and sent; a full read
                    // passes the buffer array itself.
                    result = recorder.read(bytes, 0, len);
                    if (result != AudioRecord.ERROR_INVALID_OPERATION && result != AudioRecord.ERROR_BAD_VALUE) {
                        if (talkPressed) {
                            byte[] data;
                            if (result != len) {
                                AppLogger.logVerbose(
                                        "CameraScreenModule",
                                        "Push raw audio: len=" + result + "/" + recordBufferSize
                                                + " " + bytes[0] + " " + bytes[1] + " "
                                                + bytes[2] + " " + bytes[3] + " " + bytes[4]);
                                byte[] part = Arrays.copyOf(bytes, result);
                                data = part;
                            } else {
                                AppLogger.logVerbose(
                                        "CameraScreenModule",
                                        "Push raw audio: len=" + result + " "
                                                + bytes[0] + " " + bytes[1] + " " + bytes[2] + " "
                                                + bytes[3] + " " + bytes[4]);
                                data = bytes;
                            }
                            NetClient nc;
                            int id;
                            // Relayed slots (type 1 or 2) send on task 51498, which
                            // startTalkChannel registered; direct slots send on 5173.
                            if (channelTypes[channel] > 0) {
                                nc = NetClient.getInstance();
                                id = 51498;
                                nc.sendTaskData(id, data);
                            } else {
                                nc = NetClient.getInstance();
                                id = 5173;
                                nc.sendTaskData(id, data);
                            }
                        } else {
                            // muteCounter 0 is the only value that triggers a stop and flush.
                            // After a talk release sets it to -1, the first idle read skips, the
                            // second flushes, and it then wraps back to 0 every 1001 reads.
                            if (playbackTrack != null && muteCounter == 0) {
                                try {
                                    playbackTrack.stop();
                                    playbackTrack.flush();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e2) {
                                    e2.printStackTrace();
                                }
                            }
                            muteCounter++;
                            if (muteCounter > 1000) {
                                muteCounter = 0;
                            }
                        }
                    } else {
                        AppLogger.logWarning("CameraScreenModule", "An error occured with the AudioRecord API !");
                    }
                }
            }
        }
    };

    /**
     * Moves queued frames from onCommandReceived into playbackTrack, one frame per 10 ms tick.
     * Nothing is played while talkPressed is true.
     */
    Runnable audioPlayLoop = new Runnable() {
        @Override
        public void run() {
            while (!Thread.interrupted()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                    break;
                }
                if (stopRequested) break;
                // Works on a local copy, so releaseAudio setting the field to null cannot fail the
                // calls below halfway through a tick.
                AudioTrack track = playbackTrack;
                if (talkPressed || audioQueue == null || audioQueue.isEmpty() || track == null) {
                    continue;
                }
                // The capture loop and onTalkPressed stop the track while idle or talking, so it
                // is restarted here before the next frame is written.
                if (track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                    try {
                        track.play();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e2) {
                        e2.printStackTrace();
                    }
                }
                byte[] bytes = audioQueue.poll();
                try {
                    track.write(bytes, 0, bytes.length);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e2) {
                    e2.printStackTrace();
                }
            }
        }
    };

    /**
     * Holds the thread running snapshotTask. The 4097-family callback checks whether it is alive
     * before starting another.
     */
    private Thread reconnectThread;
    /**
     * Grabs one frame from the live HiCamera session, retrying up to 10 more times 200 ms apart,
     * about 2 s in all. It writes the frame to a temporary app-private PNG and saves a thumbnail
     * named after the slot's camera id.
     */
    Runnable snapshotTask = new Runnable() {
        @Override
        public void run() {
            Bitmap bitmap;
            if (camera == null) {
                return;
            }
            if (!sessionConnected || !liveStarted) {
                return;
            }
            bitmap = camera.getSnapshot();
            if (bitmap == null) {
                for (int i = 0; i < 10; i++) {
                    Bitmap retrySnapshot = camera.getSnapshot();
                    if (retrySnapshot != null) {
                        bitmap = retrySnapshot;
                        break;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (bitmap == null) {
                return;
            }
            try {
                FileOutputStream fOut = activity.openFileOutput("_temp.png", 0);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                // The bitmap is recycled only after compress has written it, so the stream still
                // holds complete data when it is flushed.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                fOut.flush();
                fOut.close();
                // For a slot whose deviceIds entry is X, the thumbnail is stored as
                // pic_for_device_101-101_X.png in app-private storage. currentChannel is read
                // again here, not when the thread started.
                String fn = "pic_for_device_101-101_" + deviceIds[currentChannel] + ".png";
                saveScaledImage(activity, "_temp.png", fn);
                needSnapshot[currentChannel] = false;
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
    };
    /**
     * Last text given to showMessage. The posted runnable reads this field when it runs on the UI
     * thread.
     */
    String message = "";
    /**
     * Screen-bright lock taken when a stream connects and released in onDestroy.
     */
    PowerManager.WakeLock wakeLock = null;


    /**
     * Decodes the source twice. The first pass reads only its size and halves both sides while
     * both halves stay above 240, counting each step in scaleFactor. For 1280x720 the size becomes
     * 640x360 with scaleFactor 2; for 200x300 scaleFactor stays 0 and the size is unchanged. The
     * second pass decodes with that sample size and scales to the computed size.
     */
    @SuppressLint("InlinedApi")
    private void saveScaledImage(Context context, String sourceFileName, String destFileName) {
        try {
            FileInputStream in;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = context.openFileInput(sourceFileName);
            BitmapFactory.decodeStream(in, null, options);
            int o_w = options.outWidth;
            int o_h = options.outHeight;
            int scaleFactor;
            if (o_w > 240 && o_h > 240) {
                scaleFactor = 1;
                while (o_w / 2 > 240 && o_h / 2 > 240) {
                    o_w /= 2;
                    o_h /= 2;
                    scaleFactor++;
                }
            } else {
                scaleFactor = 0;
            }
            in.close();
            options.inJustDecodeBounds = false;
            options.inSampleSize = scaleFactor;
            in = context.openFileInput(sourceFileName);
            Bitmap f = BitmapFactory.decodeStream(in, null, options);
            // The decoded bitmap is scaled to exactly o_w by o_h, so the output size does not
            // depend on how the decoder applied inSampleSize.
            Bitmap bitmap = Bitmap.createScaledBitmap(f, o_w, o_h, false);
            FileOutputStream fOut = context.openFileOutput(destFileName, 0);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, fOut);
            in.close();
            fOut.flush();
            fOut.close();
            if (f != null && !f.isRecycled()) {
                f.recycle();
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Inserts a MediaStore image row with a relative path under Pictures and writes the PNG to it.
     * RELATIVE_PATH exists only from Android Q, and both callers check that version. A failed
     * insert or open writes nothing and raises no error.
     */
    private void saveBitmapToGallery(Bitmap bitmap, String filename) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DESCRIPTION, "camera image");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);  //显示的名字
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.TITLE, filename);   //标题
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ExampleHome/Camera_image");  //存放的路径
        Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentResolver resolver = activity.getContentResolver();

        Uri insertUri = resolver.insert(external, values);

        OutputStream os = null;
        try {
            if (insertUri != null) {
                os = resolver.openOutputStream(insertUri);   //获得文件的输出流
            }
            if (os != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
            }
        } catch (IOException e) {
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();   //执行流的关闭
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Saves the view's drawing cache as PNG to Path. It returns quietly on a null view, a
     * non-positive size or an empty path. The success toast is posted only when handler exists,
     * and the failure toast is shown on the calling thread.
     */
    private void saveViewScreenshot(View view, int width, int height, String Path) {
        if (view == null || width <= 0 || height <= 0 || Path.equals("")) {
            return;
        }
        view.buildDrawingCache();
        Bitmap screenshot = view.getDrawingCache();
        if (screenshot == null) {
            return;
        }
        try {
            FileOutputStream fOut = new FileOutputStream(Path);
            screenshot.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            fOut.flush();
            fOut.close();
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), "Screenshot Save in" + currentFilePath, Toast.LENGTH_SHORT).show();
                    }
                });
                view.destroyDrawingCache();
                return;
            } else {
                return;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        Toast.makeText(activity.getApplicationContext(), "Screenshot Fail", Toast.LENGTH_SHORT).show();
        view.destroyDrawingCache();
    }

    /**
     * Sends the session timestamp as 8 little-endian bytes, in NetMessage subtype 8 with flags2
     * 122, to the session through sendData with 2 and the session mode. For example, 0x0102 gives
     * buffer bytes 0x02, 0x01 and then six zeros. loadChannels calls it once per slot in mode 2.
     */
    private void sendDeviceId(SessionData s) {
        if (s == null) {
            return;
        }
        // Send device id intent
        NetMessage m = new NetMessage();
        m.flags2 = 122;
        m.subtype = 8;
        long timestamp = s.timestamp;
        m.buffer[0] = (byte) (timestamp & 0xFF);
        m.buffer[1] = (byte) ((timestamp >> 8) & 0xFF);
        m.buffer[2] = (byte) ((timestamp >> 16) & 0xFF);
        m.buffer[3] = (byte) ((timestamp >> 24) & 0xFF);
        m.buffer[4] = (byte) ((timestamp >> 32) & 0xFF);
        m.buffer[5] = (byte) ((timestamp >> 40) & 0xFF);
        m.buffer[6] = (byte) ((timestamp >> 48) & 0xFF);
        m.buffer[7] = (byte) ((timestamp >> 56) & 0xFF);
        // send intent
        NetClient n = NetClient.getInstance();
        n.sendData(m.toBytes(), s, 2, s.mode);
    }

    /**
     * Stores the text, then shows it as a toast on the UI thread, so it can be called from the
     * render callback thread.
     */
    private void showMessage(String s) {
        this.message = s;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates the monitor view and the HiCamera on the first call and publishes the camera to
     * HiCamManager. Each later call advances one step: it connects when there is no session,
     * starts the live show when connected but not live, and otherwise only logs.
     */
    private void startCamera(String id, String user, String pass) {
        if (!viewAdded) {
            monitorView = new ViewGLMonitorExt(activity, null);
            if (container != null) {
                container.addView(monitorView);
            }
            if (placeholderView != null) {
                placeholderView.setVisibility(View.VISIBLE);
            }
            viewAdded = true;
            AppLogger.logInfo("CameraScreenModule", "Hi Cam View add");
        }
        if (camera == null) {
            camera = new HiCamera(activity.getApplicationContext(), id, user, pass);
            camera.registerIOSessionListener(cameraCallback);
            HiCamManager.getInstance().camera = this.camera;
        }
        String message;
        if (!sessionConnected) {
            // Live show does not start here. It starts when cameraCallback receives session state
            // 4.
            camera.connect();
            message = "Hi Cam Connecting:" + id;
        } else if (!liveStarted) {
            monitorView.setCamera(camera);
            monitorView.setEnableTouchPTZFunction(true);
            camera.startLiveShow(1, monitorView);
            liveStarted = true;
            message = "Hi Cam Living:" + id;
        } else {
            message = "Hi Cam Unknown:" + id;
        }
        AppLogger.logInfo("CameraScreenModule", message);
    }

    /**
     * true replaces any held lock with a new screen-bright lock, which has no timeout and lights
     * the screen on release. false releases the current lock; releasing a lock that is not held
     * throws a RuntimeException, which onDestroy catches.
     */
    @SuppressLint("Wakelock")
    private void acquireWakeLock(boolean status) {
        if (status) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakelockTag");
            wakeLock.acquire();
        } else if (wakeLock == null) {
            return;
        } else {
            wakeLock.release();
        }
    }

    /**
     * Writes bmp as a JPEG at quality 90, replacing any existing file. It returns false for a null
     * or empty name or for any exception, including the one a null bitmap causes, after closing
     * the stream.
     */
    private boolean saveJpeg(String strFileName, Bitmap bmp) {
        FileOutputStream fOut = null;
        if (strFileName == null || strFileName.length() <= 0) {
            return false;
        }
        try {
            fOut = new FileOutputStream(strFileName, false);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            fOut.close();
            return true;
        } catch (Exception e) {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * Does nothing for a negative target or the slot already shown. The old slot is torn down on
     * the path given by the current isDoorbell, then the new slot's path is chosen from needInit.
     * The waits below block the calling thread.
     */
    private void switchChannel(int target) {
        if (target < 0 || currentChannel == target) {
            return;
        }
        if (recordThread != null && recordThread.isAlive()) {
            recordThread.interrupt();
        }
        if (playThread != null && playThread.isAlive()) {
            playThread.interrupt();
        }
        // A running loop is sent to state 6 so it stops its streams and sends stop messages
        // itself. A relayed slot normally finishes in about three ticks; the busy wait gives it
        // 1.2 s, then interrupts the thread, tears down locally and pauses 300 ms.
        if (!isDoorbell) {
            if (connectThread != null && connectThread.isAlive()) {
                state = 6;
                stepCount = 0;
                long start = System.currentTimeMillis();
                while (connectThread.isAlive()) {
                    if (System.currentTimeMillis() - start > 1200) {
                        connectThread.interrupt();
                        stopRequested = true;
                        stopRtsp();
                        releaseAudio();
                        stopAudioChannels();
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        } else {
            // The HiCamera path stops talking and listening before stopCamera disconnects, then
            // waits 800 ms before the next camera is opened.
            if (camera != null) {
                if (talking) {
                    talking = false;
                    listening = false;
                    camera.stopTalk();
                }
                if (listening) {
                    listening = false;
                    camera.stopListening();
                }
            }
            stopCamera();
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // currentChannel is updated even when the new slot is empty. Handlers then see a valid
        // index whose record is null and return early.
        currentChannel = target;
        if (channels[currentChannel] == null) {
            return;
        }
        // HiCamManager is initialised only for HiCamera slots. release() undoes this with uninit.
        isDoorbell = needInit[currentChannel];
        if (isDoorbell) {
            HiCamManager.getInstance().init(activity);
        }
        // 再啟動新流程
        if (isDoorbell) {
            if (channels[currentChannel] != null) {
                HiCamManager.getInstance().lastTimestamp = channels[currentChannel].macAddress;
                startCamera(deviceIds[currentChannel],
                        deviceUsers[currentChannel],
                        devicePasswords[currentChannel]);
                acquireWakeLock(true);
            }
        } else {
            // Every per-stream flag is reset before the new channelLoop starts in state 1, since
            // the old loop left stopRequested or streamEnded set.
            if (channels[currentChannel] != null) {
                state = 1;
                connectThread = null;
                stopRequested = false;
                streamEnded = false;
                userStopped = false;
                listenStarted = false;
                stepCount = 0;
                connectThread = new Thread(channelLoop);
                connectThread.start();
            }
        }
    }

    /**
     * Starts RTSP for a deviceTypeCode 19 slot. Returns true when no slot is selected or the player is
     * already running. Returns false when the host or fallback path is empty, when flagBits has
     * bits outside flagMask, or when the player fails. Example: flagBits 0x05 and flagMask 0x04
     * give maskedBits 0x04, and 0x05 ^ 0x04 = 0x01, so the slot is refused. A non-empty mode replaces the
     * configured host.
     */
    private boolean startRtspStream(String mode) {
        if (currentChannel < 0) {
            return true;
        }
        if (rtspClient != null && rtspClient.isStart()) {
            return true;
        }
        if (channels[currentChannel] == null) {
            return false;
        }
        // Old video views are removed first. If a check below fails, the container is left empty
        // and the placeholder hidden.
        if (container != null) {
            container.removeAllViews();
        }
        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
        }
        byte maskedBits = (byte)(channels[currentChannel].cameraInfo.rankByte & channels[currentChannel].cameraInfo.tierByte);
        if (channels[currentChannel].cameraInfo.rtspHost.equals("") || channels[currentChannel].cameraInfo.rtspPath.equals("")) {
            return false;
        } else if ((channels[currentChannel].cameraInfo.rankByte ^ maskedBits) != 0) {
            return false;
        }
        // Relayed slots start the local TcpBridge before the player connects to it.
        if (channelTypes[currentChannel] > 0 && relay != null) {
            relay.start();
        }
        if (renderer == null) {
            renderer = new FFGLRender();
        }
        if (rtspClient == null) {
            rtspClient = new FFRTSP(renderer, null, 0);
        }
        renderer.createRender(activity.getApplicationContext());
        renderer.setStatusListener(renderListener);
        if (container != null) {
            container.addView(renderer.getView());
        }
        if (placeholderView != null) {
            placeholderView.setVisibility(View.VISIBLE);
        }
        renderer.requestFresh();
        String hostname = channels[currentChannel].cameraInfo.rtspHost;
        if (mode != null && !mode.equals("")) {
            hostname = mode;
        }
        String top;
        if (channels[currentChannel].cameraInfo.rtspPort == 0) {
            top = hostname + ":554";
        } else {
            top = hostname + ":" + Short.toString(channels[currentChannel].cameraInfo.rtspPort);
        }
        if (channelTypes[currentChannel] > 0) {
            top = "127.0.0.1:5999";
        }

        String link;
        // iconText, when set, replaces rtspPath as the stream path.
        String path = channels[currentChannel].cameraInfo.iconText;
        if (path.equals("")) {
            path = channels[currentChannel].cameraInfo.rtspPath;
        }
        if (channels[currentChannel].cameraInfo.nameText.equals("") || channels[currentChannel].cameraInfo.prefixText.equals("")) {
            link = "rtsp://" + top + "/" + path;
        } else {
            link = "rtsp://" + channels[currentChannel].cameraInfo.nameText + ":" + channels[currentChannel].cameraInfo.prefixText + "@" + top + "/" + path;
        }
        if (!rtspClient.start(link, "4000000")) {
            return false;
        }
        return true;
    }

    /**
     * Same setup as startRtspStream for records that are not deviceTypeCode 19. It uses a fixed
     * stream path and does none of the record checks. The host argument is used whole, port
     * included.
     */
    private boolean startDirectStream(String host) {
        if (currentChannel < 0) {
            return true;
        }
        if (rtspClient != null && rtspClient.isStart()) {
            return true;
        }
        if (container != null) {
            container.removeAllViews();
        }
        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
        }

        if (channelTypes[currentChannel] > 0 && relay != null) {
            relay.start();
        }

        if (renderer == null) {
            renderer = new FFGLRender();
        }
        if (rtspClient == null) {
            rtspClient = new FFRTSP(renderer, null, 0);
        }
        renderer.createRender(activity.getApplicationContext());
        renderer.setStatusListener(renderListener);
        if (container != null) {
            container.addView(renderer.getView());
        }
        if (placeholderView != null) {
            placeholderView.setVisibility(View.VISIBLE);
        }
        renderer.requestFresh();

        String top;
        // Relayed slots connect to the local relay. Direct slots need a non-empty host, and an
        // empty one fails after the render view has already been added.
        if (channelTypes[currentChannel] > 0) {
            top = "127.0.0.1:5999";
        } else if (host.equals("")) {
            return false;
        } else {
            top = host;
        }
        String stream = "rtsp://" + top + "/user=admin_password=CAMERA_PASSWORD_channel=1_stream=1.sdp?real_stream";
        if (!rtspClient.start(stream, "4000000")) {
            return false;
        }
        return true;
    }

    /**
     * Removes the task ids that startTalkChannel and stopTalkChannel registered. Relayed slots
     * remove 51501, 51499 and 51498 and drop the relay; direct slots remove 5172 and 5173.
     */
    private void stopAudioChannels() {
        if (currentChannel < 0) {
            return;
        }
        NetClient nc = NetClient.getInstance();
        if (channelTypes[currentChannel] > 0) {
            nc.removeTask(51501);
            nc.removeTask(51499);
            nc.removeTask(51498);

            if (relay != null) {
                relay.stop();
                relay = null;
            }
        } else {
            nc.removeTask(5172);
            nc.removeTask(5173);
        }
    }

    // Maps the configured slot ids to the session's devices and works out how each slot connects
    private int loadChannels() {
        int i;
        // Returns -1 before channelIds exists, and 0 when every id is zero, without clearing the
        // slots. Otherwise it returns the number of records matched, counted before the filters
        // below remove any.
        if (channelIds == null) {
            return -1;
        }
        boolean omit;
        long notes = 0;
        long[] channelCell = this.channelIds;
        for (long channelCell2 : channelCell) {
            if (channelCell2 != 0) {
                notes = channelCell2;
                break;
            }
        }
        if (notes == 0) {
            return 0;
        }
        // Slots are cleared before matching, so a mode with no list returns -1 with every slot
        // empty.
        for (i = 0; i < channels.length; ++i) {
            channels[i] = null;
            channelTypes[i] = 0;
            needInit[i] = false;
        }
        ArrayList<DeviceRecord> env = null;
        if (this.mode == 1) {
            env = currentSession.lineItems;
        } else if (this.mode == 3) {
            env = currentSession.frames;
        } else if (this.mode == 2) {
            env = currentSession.history;
        }
        if (env == null) {
            return -1;
        }
        i = 0;
        // Zero-id slots count as done from the start, so they never stop the early exit below.
        boolean[] done = new boolean[channelIds.length];
        for (int j = 0; j < done.length; ++j) {
            if (this.channelIds[j] == 0) {
                done[j] = true;
            }
        }

        // Each record fills the first slot whose id equals its macAddress. Scanning stops once every
        // nonzero slot is filled. A later slot with a duplicate id is filled only by a second
        // record with that macAddress.
        for (DeviceRecord rec : env) {
            for (int a = 0; a < channelIds.length; ++a) {
                if (this.channelIds[a] == rec.macAddress) {
                    this.channels[a] = rec;
                    done[a] = true;
                    ++i;
                    break;
                }
            }
            omit = true;
            for (int a = 0; a < done.length; ++a) {
                if (!done[a]) {
                    omit = false;
                    break;
                }
            }
            if (omit) {
                break;
            }
        }
        int k;
        // Records with userRight 0 are dropped unless mainActive is set, and disabled deviceTypeCode 19 cameras
        // are dropped unless dialogShown is set. The last loop sets both back while those flags
        // are on.
        for (k = 0; k < this.channels.length; k++) {
            if (!ApplicationIOTNoGroup.getInstance().mainActive && this.channels[k] != null
            && this.channels[k].userRight == 0) {
                channels[k] = null;
            }
            if (!ApplicationIOTNoGroup.getInstance().dialogShown && this.channels[k] != null
            && this.channels[k].deviceTypeCode == 19 && !this.channels[k].cameraInfo.enabled) {
                channels[k] = null;
            }
        }

        // Only deviceTypeCode 19 records are processed, and only when registry is set. This loop
        // fixes the camera id, keeps the registry entry current, decides needInit and drops
        // cameras that fail the rank/tier test.
        for (k = 0; k < channels.length; k++) {
            if (this.registry != null && this.channels[k] != null &&
                    this.channels[k].deviceTypeCode == 19) {
                String storedUid = null;

                AvailableCamera cameraById = deviceDatabase.getCameraByCamId(this.channels[k].macAddress);
                // 17 characters is the length of a full camera UID (4-6-5). A shorter value is
                // replaced from the database when it has an entry.
                if (this.channels[k].cameraInfo.startText.length() < 17 && cameraById != null) {
                    storedUid = cameraById.hiUid;
                    this.channels[k].cameraInfo.startText = storedUid;
                }

                // A short id leaves the registry untouched. With no entry, or an entry whose
                // kitMac is 0, a new one is filled and saved, taking camId and companyId from the
                // database when the id is known there. An existing entry whose id differs only has
                // the id updated.
                AppDatabase.CameraHiCam hic = this.registry.findCameraHiCamByKitMac(this.channels[k].macAddress);
                if (this.channels[k].cameraInfo.startText.length() < 17) {
                    // MAC address not complete yet
                } else if (hic == null || hic.kitMac == 0) {
                    if (hic == null) {
                        hic = new AppDatabase.CameraHiCam();
                    }
                    hic.kitMac = this.channels[k].macAddress;
                    hic.hicamId = this.channels[k].cameraInfo.startText;
                    hic.cameraAuth = 0;
                    AvailableCamera cameraByUid = deviceDatabase.getCameraByHiUid(this.channels[k].cameraInfo.startText);
                    if (cameraByUid != null) {
                        hic.kitMac = cameraByUid.camId;
                        hic.cameraType = cameraByUid.companyId;
                    }
                    this.registry.saveCameraHiCam(hic);
                } else if (!this.channels[k].cameraInfo.startText.equals(hic.hicamId)) {
                    hic.hicamId = this.channels[k].cameraInfo.startText;
                    this.registry.saveCameraHiCam(hic);
                }
                // check init status
                if (hic != null && hic.source == 0 && !hic.hicamId.trim().equals("")) {
                    needInit[k] = true;
                    deviceIds[k] = hic.hicamId;
                }
                // The same bit test startRtspStream uses. With rankByte 0x06 and tierByte 0x02 the
                // masked value is 0x02, and 0x06 ^ 0x02 = 0x04, so the slot is dropped. needInit
                // slots and registry cameraType 2 or above are kept anyway.
                byte maskedBits = (byte)(this.channels[k].cameraInfo.rankByte & this.channels[k].cameraInfo.tierByte);
                boolean removeHere = (this.channels[k].cameraInfo.rankByte ^ maskedBits) != 0;
                boolean isHiCamReceived = needInit[k] || hic != null && hic.cameraType >= 2;
                if (removeHere && !isHiCamReceived) {
                    this.channels[k] = null;
                }
            }
        }
        // Picks each slot's connection type. No deviceManager gives 0 and mode 2 gives 2. Mode 3
        // gives 1. Otherwise an SSID starting with SK- gives 0, and a host that begins with the
        // phone's subnet text gives 0. Anything else, including an empty slot, gives 1.
        for (k = 0; k < channels.length; k++) {
            if (deviceManager == null) {
                channelTypes[k] = 0;
            } else if (this.mode == 2) {
                channelTypes[k] = 2;
                this.sendDeviceId(currentSession);
            } else {
                String ssidText = NetworkUtils.getWifiSsid(activity.getApplicationContext());
                String subnetText = NetworkUtils.getIpSubnet(activity.getApplicationContext());
                if (this.mode == 3) {
                    channelTypes[k] = 1;
                } else if (!ssidText.startsWith("SK-")) {
                    String parts = "";
                    if (channels[k] != null) {
                        // deviceTypeCode 19 slots compare rtspHost and other slots compare
                        // guildName, the same fields later used as stream hosts.
                        parts = channels[k].deviceTypeCode == 19 ? channels[k].cameraInfo.rtspHost : channels[k].auxiliaryInfo.guildName;
                    }
                    if (channels[k] == null) {
                        channelTypes[k] = 1;
                    } else if (!subnetText.equals("") && parts.startsWith(subnetText)) {
                        channelTypes[k] = 0;
                    } else {
                        channelTypes[k] = 1;
                    }
                } else {
                    channelTypes[k] = 0;
                }
            }
        }
        // Applies the two flags that the filter above checks, so a second loadChannels run keeps
        // the records this run granted.
        for (k = 0; k < channels.length; ++k) {
            if (ApplicationIOTNoGroup.getInstance().mainActive) {
                if (currentSession.active) {
                    currentSession.kind = 1;
                }
                if (currentSession.selected) {
                    currentSession.level = 1;
                }
                if (currentSession.enabled) {
                    currentSession.flags = 1;
                }
                if (deviceManager != null) deviceManager.userRight = 1;
                if (channels[k] != null)
                    channels[k].userRight = 1;
            }
            if (ApplicationIOTNoGroup.getInstance().dialogShown) {
                if (channels[k] != null && channels[k].deviceTypeCode == 19) {
                    channels[k].cameraInfo.enabled = true;
                }
            }
            // needInit slots always hold a record here, because the removal above spares them.
            // Empty credentials default to "admin".
            if (needInit[k]) {
                deviceUsers[k] = channels[k].cameraInfo.nameText.equals("") ? "admin" : channels[k].cameraInfo.nameText;
                devicePasswords[k] = channels[k].cameraInfo.prefixText.equals("") ? "admin" : channels[k].cameraInfo.prefixText;
            }
        }
        return i;
    }

    /**
     * Registers the two audio tasks for the slot's connection type. Type 2 uses the service id of
     * currentSession.mode, and type 1 uses the session token in mode 3 or its label otherwise.
     * Type 0 uses the device's heroName with the direct task ids.
     */
    private void startTalkChannel() {
        if (currentChannel < 0) {
            return;
        }
        NetClient m = NetClient.getInstance();
        if (channelTypes[currentChannel] == 2) {
            String id = m.getServiceMessage(currentSession.mode);
            m.addTask((byte) 0, id, 51499);
            m.addTask((byte) 0, id, 51498);
        } else if (channelTypes[currentChannel] == 1) {
            if (mode == 3) {
                m.addTask((byte) 0, currentSession.token, 51499);
                m.addTask((byte) 0, currentSession.token, 51498);
            } else {
                m.addTask((byte) 0, currentSession.label, 51499);
                m.addTask((byte) 0, currentSession.label, 51498);
            }
        } else {
            m.addTask((byte) 3, channels[currentChannel].auxiliaryInfo.heroName, 5172);  // sound listen
            m.addTask((byte) 2, channels[currentChannel].auxiliaryInfo.heroName, 5173);  // sound send
        }
    }

    /**
     * Registers task 51501, which carries the relayed start message and the relayed video traffic,
     * using the same id choice as startTalkChannel. Type 0 slots register nothing. It runs on the
     * connect reply before the start message is sent.
     */
    private void stopTalkChannel() {
        if (currentChannel < 0) {
            return;
        }
        NetClient m = NetClient.getInstance();
        if (channelTypes[currentChannel] == 2) {
            String o = m.getServiceMessage(currentSession.mode);
            m.addTask((byte) 0, o, 51501);
        } else if (channelTypes[currentChannel] == 1) {
            String o2;
            if (mode == 3) {
                o2 = currentSession.token;
            } else {
                o2 = currentSession.label;
            }
            m.addTask((byte) 0, o2, 51501);
        }
    }

    /**
     * Play state 1 is AudioTrack.PLAYSTATE_STOPPED, so the track is stopped only when it is still
     * playing or paused. Both fields end null, so startAudio builds new devices next time.
     */
    private void releaseAudio() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        recorder = null;
        if (playbackTrack != null) {
            if (playbackTrack.getPlayState() != 1) {
                playbackTrack.stop();
            }
            playbackTrack.release();
        }
        playbackTrack = null;
    }

    /**
     * The live show is stopped before the session is disconnected. Setting camera to null makes
     * the next startCamera create and register a new HiCamera.
     */
    private void stopCamera() {
        if (liveStarted) {
            if (camera != null) {
                camera.stopLiveShow();
                AppLogger.logInfo("CameraScreenModule", "Hi Cam Stop Live");
            }
            liveStarted = false;
        }
        if (camera != null) {
            camera.unregisterIOSessionListener();
            camera.disconnect(1);
            camera = null;
            sessionConnected = false;
            AppLogger.logInfo("CameraScreenModule", "Hi Cam Disconnect");
        }
        if (viewAdded) {
            if (container != null) {
                container.removeAllViews();
            }
            if (placeholderView != null) {
                placeholderView.setVisibility(View.GONE);
            }
            viewAdded = false;
            AppLogger.logInfo("CameraScreenModule", "Hi Cam Remove view");
        }
    }

    /**
     * rtspClient and renderer are always dropped, even if never started, so the next start creates
     * new ones. This also runs on connectThread, so the view calls run on the UI thread; any
     * exception from them is printed and teardown continues.
     */
    private void stopRtsp() {
        // The relay is stopped before the player, and both are dropped so the next stream start
        // creates them again.
        if (relay != null) {
            relay.stop();
            relay = null;
        }
        if (rtspClient != null && rtspClient.isStart()) {
            rtspClient.stop();
        }
        rtspClient = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (container != null) {
                        container.removeAllViews();
                    }
                    if (placeholderView != null) {
                        placeholderView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (renderer != null) {
            renderer.clearRender();
            renderer = null;
        }
    }

    /**
     * Creates the queue, an 8000 Hz recorder with a buffer twice the minimum and a playback track
     * four times the minimum, if missing. It starts either loop thread only when it is not already
     * alive. Calling it again for a second reply does not add threads.
     */
    private void startAudio() {
        if (this.audioQueue == null) {
            this.audioQueue = new ConcurrentLinkedQueue<byte[]>();
        }
        if (this.recorder == null) {
            this.recordBufferSize = AudioRecord.getMinBufferSize(8000, 12, 2) * 2;
            this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, 12, 2, recordBufferSize);
        }
        // State 1 is AudioRecord.STATE_INITIALIZED. A recorder that failed to initialise is not
        // started, and the capture loop's reads then return errors that are logged.
        if (this.recorder.getState() == 1) {
            this.recorder.startRecording();
        }
        if (this.playbackTrack == null) {
            int minSize = AudioTrack.getMinBufferSize(8000, 12, 2) * 4;
            this.playbackTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, 12, 2, minSize, AudioTrack.MODE_STREAM);
        }
        if (this.recordThread == null || !this.recordThread.isAlive()) {
            this.recordThread = null;
            // Clears stopRequested so the new loops do not exit on their first check after an
            // earlier teardown.
            this.stopRequested = false;
            this.recordThread = new Thread(audioCaptureLoop);
            this.recordThread.start();
        }
        if (this.playThread == null || !this.playThread.isAlive()) {
            this.playThread = null;
            this.stopRequested = false;
            this.playThread = new Thread(audioPlayLoop);
            this.playThread.start();
        }
    }

    /**
     * Must run after channelIds is set and before loadChannels or switchChannel, because those
     * index the arrays created here. It reopens the device database and resets the HiCamera flags,
     * but it leaves failed and userStopped to reset().
     */
    public void initArrays() {
        if (channelIds == null) return;
        channels = new DeviceRecord[channelIds.length];
        channelTypes = new int[channelIds.length];
        needInit = new boolean[channelIds.length];
        needSnapshot = new boolean[channelIds.length];
        Arrays.fill(needSnapshot, this.keepAlive);
        deviceIds = new String[channelIds.length];
        deviceUsers = new String[channelIds.length];
        devicePasswords = new String[channelIds.length];
        Arrays.fill(deviceIds, "");
        Arrays.fill(deviceUsers, "");
        Arrays.fill(devicePasswords, "");
        currentChannel = -1;
        if (deviceDatabase != null) deviceDatabase.close();
        deviceDatabase = new IotDeviceDatabase(activity);
        talkPressed = false;
        viewAdded = false;
        liveStarted = false;
        sessionConnected = false;
        listening = false;
        talking = false;
    }


    private IotDeviceDatabase deviceDatabase;

    /**
     * Waits 800 ms on the calling thread, then closes the device database and shuts down
     * HiCamManager.
     */
    public void release() {
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (deviceDatabase != null) deviceDatabase.close();
        HiCamManager.getInstance().uninit();
    }

    /**
     * Ignored once the user has stopped. A non-negative actionType other than 51501 is also
     * ignored, so 5172 does nothing while -1 or 51501 tears down. Setting failed and state 6 makes
     * the loop send stop messages and then show the failure alert.
     */
    public void onStreamError(String user, int actionType) {
        if (userStopped) {
            return;
        }
        if (actionType >= 0) {
            if (actionType != 51501) {
                return;
            }
        }
        stopRtsp();
        releaseAudio();
        state = 6;
        stepCount = 0;
        failed = true;
    }

    /**
     * Reloads the slot table; the active slot and its stream are left running.
     */
    public void onDeviceChanged(SessionData s, int actionType) {
        loadChannels();
    }

    /**
     * Runs switchChannel on the caller's thread, including its waits of up to about 1.5 s.
     */
    public void onChannelSelected(int index) {
        switchChannel(index);
    }

    /**
     * Routes task traffic by actionType. 51501 carries the start signal or relayed video, 5999
     * carries data from the local relay back to 51501, and 5172 or 51499 carry incoming audio.
     */
    public void onCommandReceived(String user, int actionType, byte[] msg) {
        if (actionType == 51501) {
            // A 262-byte message beginning 36, 0, 105 starts relayed video; any other 51501 data
            // is passed to the relay.
            if (msg.length == 256 + 6 && msg[0] == 36 && msg[1] == 0 && msg[2] == 105) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            int thisIndex = currentChannel;
                            if (thisIndex < 0) {
                                return;
                            }
                            // A relay on port 5999 is created only for non-HiCamera slots with a
                            // nonzero id, and only when none exists. The stream start below then
                            // starts it.
                            if (!isDoorbell && channelIds[thisIndex] != 0 && relay == null) {
                                relay = new TcpBridge(5999);
                                relay.setDataListener(relayListener);
                            }
                            // A player that already exists blocks a second start from repeated
                            // start signals.
                            if (rtspClient == null && channels[currentChannel] != null) {
                                if (channels[currentChannel].deviceTypeCode == 19) {
                                    if (!startRtspStream("127.0.0.1")) {
                                        Toast.makeText(activity.getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    if (!startDirectStream("127.0.0.1")) {
                                        Toast.makeText(activity.getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                if (relay != null) {
                    relay.send(msg);
                }
            }
        } else if (actionType == 5999) {
            NetClient nc = NetClient.getInstance();
            nc.sendTaskData(51501, msg);
        } else if (actionType == 5172 || actionType == 51499) {
            // Incoming audio is dropped while talking, so nothing queues up to play after release.
            if (talkPressed) {
                return;
            }
            if (msg != null && msg.length > 0) {
                if (audioQueue != null) {
                    audioQueue.offer(msg);
                }
            }
        }
    }

    /**
     * Accepts only packets for this controller's mode. Packets for modes 1 and 3 must carry a
     * session, and bytes 1 and 2 must be 0 and 97. The reply body is a LargeRecord whose payload
     * begins with the BytePair read below.
     */
    public void onPacketReceived(byte[] payload, SessionData s, int mode, int feature) {
        if (mode != this.mode) {
            return;
        }
        if (mode == 1 && s == null) {
            return;
        }
        if (mode == 3 && s == null) {
            return;
        }
        if (payload[1] != 0 || payload[2] != 97) {
            return;
        }
        /**
         * recv response->get payload
         */
        NetMessage recvIntent = new NetMessage(payload);
        NetMessage.LargeRecord recvUpdate = new NetMessage.LargeRecord();
        recvUpdate.fromBytes(recvIntent.buffer);
        NetMessage.BytePair UpdateDevice = new NetMessage.BytePair();
        UpdateDevice.readFrom(recvUpdate.payload, 0);
        // minor 0 shows the connection-failure alert and skips the reply, leaving the loop in its
        // current state, which keeps resending its request.
        if (recvUpdate.minor == 0) {
            if (dialogHelper != null) {
                dialogHelper.setNegativeListener(dialogListener);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(
                        true,
                        this.activity.getString(R.string.dialog_title_message),
                        this.activity.getString(R.string.act_user_doorbell_media_mediaConnFail));
            }
            return;
        }
        switch (UpdateDevice.kind) {
            case 5:
                AppLogger.logInfo("CameraScreenModule", "Stop Sound");
                return;

            case 3:
                // Status 1 shows the alert with the mediaConnUsed string. Any other status starts
                // audio and playback, moves the loop to idle and closes the progress dialog.
                if (UpdateDevice.status != 1) {
                    AppLogger.logInfo("CameraScreenModule", "Start Sound Listen");
                    // Send intent for listen sound
                    startTalkChannel();
                    startAudio();
                    if (playbackTrack != null) {
                        playbackTrack.play();
                    }
                    // switchChannel clears listenStarted, so this message goes out once per
                    // started slot. Type 2 sends a Counters block (subtype 24). Type 1 sends a
                    // LongPairBlock (subtype 40) with the host or device id cut or padded to 24
                    // bytes. Both go out on both audio tasks.
                    if (!listenStarted) {
                        NetMessage stopUpdate = new NetMessage();
                        stopUpdate.flags2 = 104;
                        if (currentChannel >= 0) {
                            if (channelTypes[currentChannel] == 2) {
                                NetMessage.Counters content = new NetMessage.Counters();
                                content.first = deviceDb.getIdentifyId();
                                content.second = channels[currentChannel].sequence;
                                content.third = channels[currentChannel].macAddress;
                                stopUpdate.buffer = content.toBytes();
                                stopUpdate.subtype = 24;
                                byte[] sdata = stopUpdate.toBytes();
                                NetClient.getInstance().sendTaskData(51498, sdata);
                                NetClient.getInstance().sendTaskData(51499, sdata);
                            } else if (channelTypes[currentChannel] == 1) {
                                NetMessage.LongPairBlock content = new NetMessage.LongPairBlock();
                                content.firstId = channels[currentChannel].sequence;
                                content.secondId = channels[currentChannel].macAddress;
                                if (channels[currentChannel].deviceTypeCode == 19) {
                                    content.payload = Arrays.copyOf(channels[currentChannel].cameraInfo.rtspHost.getBytes(), 24);
                                } else {
                                    content.payload = Arrays.copyOf(channels[currentChannel].auxiliaryInfo.heroName.getBytes(), 24);
                                }
                                stopUpdate.buffer = content.toBytes();
                                stopUpdate.subtype = 40;
                                byte[] sdata = stopUpdate.toBytes();
                                NetClient.getInstance().sendTaskData(51498, sdata);
                                NetClient.getInstance().sendTaskData(51499, sdata);
                            }
                        }
                        listenStarted = true;
                    }
                    state = 0;
                    stepCount = 0;
                    this.dialogHelper.dismissProgress();
                    return;
                }
                if (dialogHelper != null) {
                    dialogHelper.setNegativeListener(dialogListener);
                    dialogHelper.setPositiveListener(null);
                    dialogHelper.showAlert(
                            true,
                            this.activity.getString(R.string.dialog_title_message),
                            this.activity.getString(R.string.act_user_doorbell_media_mediaConnUsed));
                }
                return;

            case 1:
                // Any status but 1 starts the talk tasks and audio and returns the loop to idle.
                // The capture loop sends microphone data because onTalkPressed set talkPressed.
                if (UpdateDevice.status != 1) {
                    AppLogger.logInfo("CameraScreenModule", "Start Sound Talk");
                    // Send intent for send sound
                    startTalkChannel();
                    startAudio();
                    state = 0;
                    stepCount = 0;
                    return;
                }
                if (dialogHelper != null) {
                    dialogHelper.setNegativeListener(dialogListener);
                    dialogHelper.setPositiveListener(null);
                    dialogHelper.showAlert(
                            true,
                            this.activity.getString(R.string.dialog_title_message),
                            this.activity.getString(R.string.act_user_doorbell_media_mediaConnUsed));
                }
                return;

            // Reply to the connect request. With failed set, the loop goes to teardown. Otherwise
            // relayed slots send the start message on task 51501, and video begins when
            // onCommandReceived sees the device's answer. Direct slots start video here.
            case 6:
                if (UpdateDevice.status != 1) {
                    if (failed) {
                        state = 6;
                    } else {
                        stopTalkChannel();
                        acquireWakeLock(true);
                        NetMessage m = new NetMessage();
                        m.flags2 = 104;

                        // Returns before stepCount is reset, so with no slot selected the loop
                        // keeps its current state.
                        if (currentChannel < 0) {
                            return;
                        }
                        if (channelTypes[currentChannel] == 2) {
                            NetMessage.Counters content = new NetMessage.Counters();
                            content.first = deviceDb.getIdentifyId();
                            content.second = channels[currentChannel].sequence;
                            content.third = channels[currentChannel].macAddress;
                            m.buffer = content.toBytes();
                            m.subtype = 24;
                            byte[] sdata = m.toBytes();
                            NetClient.getInstance().sendTaskData(51501, sdata);
                        } else if (channelTypes[currentChannel] == 1) {
                            NetMessage.LongPairBlock content = new NetMessage.LongPairBlock();
                            content.firstId = channels[currentChannel].sequence;
                            content.secondId = channels[currentChannel].macAddress;
                            if (channels[currentChannel].deviceTypeCode == 19) {
                                content.payload = Arrays.copyOf(channels[currentChannel].cameraInfo.rtspHost.getBytes(), 24);
                            } else {
                                // This message carries guildName for slots that are not
                                // deviceTypeCode 19, while the listen-start message in case 3
                                // carries heroName.
                                content.payload = Arrays.copyOf(channels[currentChannel].auxiliaryInfo.guildName.getBytes(), 24);
                            }
                            m.buffer = content.toBytes();
                            m.subtype = 40;
                            byte[] sdata = m.toBytes();
                            NetClient.getInstance().sendTaskData(51501, sdata);
                        } else {
                            boolean started;
                            if (channels[currentChannel].deviceTypeCode == 19) {
                                started = startRtspStream(channels[currentChannel].cameraInfo.rtspHost);
                            } else {
                                started = startDirectStream(channels[currentChannel].auxiliaryInfo.guildName);
                            }
                            if (!started) {
                                Toast.makeText(activity.getApplicationContext(), "連結失敗", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // deviceTypeCode 19 slots stay idle; other slots go on to the listen request.
                        if (channels[currentChannel].deviceTypeCode == 19) {
                            state = 0;
                        } else {
                            state = 4;
                        }
                    }
                    stepCount = 0;
                    return;
                }
                if (dialogHelper != null) {
                    dialogHelper.setNegativeListener(dialogListener);
                    dialogHelper.setPositiveListener(null);
                    dialogHelper.showAlert(
                            true,
                            this.activity.getString(R.string.dialog_title_message),
                            this.activity.getString(R.string.act_user_doorbell_media_mediaConnUsed));
                }
        }
    }

    /**
     * Releases the wake lock and ends all loops. HiCamera slots stop their audio and camera. Other
     * slots stop video and audio locally, and relayed slots whose loop did not already finish also
     * send the kind 7 and kind 5 stop messages and remove their tasks.
     */
    public void onDestroy() {
        try {
            acquireWakeLock(false);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // connectThread is not interrupted. It sees stopRequested at its next 50 ms check and
        // exits.
        stopRequested = true;
        if (recordThread != null && recordThread.isAlive()) {
            recordThread.interrupt();
        }
        if (playThread != null && playThread.isAlive()) {
            playThread.interrupt();
        }
        if (isDoorbell) {
            if (camera != null) {
                if (talking) {
                    talking = false;
                    listening = false;
                    camera.stopTalk();
                }
                if (listening) {
                    listening = false;
                    camera.stopListening();
                }
            }
            stopCamera();

        } else {
            stopRtsp();
            releaseAudio();
            if (currentChannel >= 0) {
                if (channelTypes[currentChannel] > 0) {
                    if (!streamEnded && channels[currentChannel] != null) {
                        NetMessage outUpdate = new NetMessage();
                        NetClient n = NetClient.getInstance();
                        outUpdate.flags2 = 96;
                        NetMessage.KeyedBlock resetNode = new NetMessage.KeyedBlock();
                        resetNode.header.sessionId = channels[currentChannel].sequence;
                        resetNode.header.timestamp = channels[currentChannel].macAddress;
                        resetNode.header.flags = channels[currentChannel].kind;
                        resetNode.header.port = channels[currentChannel].deviceTypeCode;
                        resetNode.kind = 7;
                        resetNode.body = Arrays.copyOf(NetworkUtils.getLocalIpAddress(activity).getBytes(), 24);

                        if (channelTypes[currentChannel] == 0) {
                            resetNode.tail = 1;
                        } else if (channelTypes[currentChannel] == 1) {
                            resetNode.tail = 2;
                        } else {
                            resetNode.tail = 0;
                        }
                        outUpdate.buffer = resetNode.toBytes();
                        outUpdate.subtype = 45;
                        // send intent
                        n.sendData(outUpdate.toBytes());

                        // send the second request of the same session
                        resetNode.kind = 5;
                        outUpdate.buffer = resetNode.toBytes();
                        n.sendData(outUpdate.toBytes());
                    }
                    stopAudioChannels();
                }
            }
        }
    }

    /**
     * Clears the flags that end a session so a new one can start. It neither stops threads nor
     * clears the slot arrays.
     */
    public void reset() {
        userStopped = false;
        failed = false;
        streamEnded = false;
        connectThread = null;
        currentChannel = -1;
    }

    /**
     * Ends talking the same way as onTalkReleased.
     */
    public void onTalkStopped() {
        if (currentChannel < 0) {
            return;
        }
        if (isDoorbell) {
            if (camera == null) {
                return;
            }
            if (talking) {
                talking = false;
                camera.stopTalk();
                if (listening) {
                    camera.startListening();
                }
            }
        } else {
            if (channels[currentChannel] == null) {
                return;
            }
            // muteCounter -1 makes the capture loop flush the track on its second idle read. State
            // 4 sends a new listen request, and its reply restarts playback.
            if (talkPressed) {
                talkPressed = false;
                muteCounter = -1;
                if (state != 4) {
                    state = 4;
                    stepCount = 0;
                }
            }
        }
    }

    /**
     * HiCamera slots stop listening and start talking, and repeats are ignored. Other slots set
     * talkPressed, which routes microphone data out and mutes playback, move the loop to state 5
     * to request talking, and stop the track unless it is already stopped.
     */
    public void onTalkPressed() {
        if (currentChannel < 0) {
            return;
        }
        if (isDoorbell) {
            if (camera == null) {
                return;
            }
            if (talking) {
                return;
            }
            talking = true;
            if (listening) {
                CameraScreenController.this.camera.stopListening();
            }
            camera.startTalk();
        } else {
            if (channels[currentChannel] == null) {
                return;
            }
            if (talkPressed) {
                return;
            }
            talkPressed = true;
            if (state != 5) {
                state = 5;
                stepCount = 0;
            }
            if (playbackTrack != null) {
                if (playbackTrack.getPlayState() != 1) {
                    playbackTrack.stop();
                }
            }
        }
    }

    /**
     * Ends talking. HiCamera slots resume listening only if it was on before. Other slots clear
     * talkPressed and return to the listen request.
     */
    public void onTalkReleased() {
        if (currentChannel < 0) {
            return;
        }
        if (isDoorbell) {
            if (camera == null) {
                return;
            }
            if (talking) {
                talking = false;
                camera.stopTalk();
                if (listening) {
                    CameraScreenController.this.camera.startListening();
                }
            }
        } else {
            if (channels[currentChannel] == null) {
                return;
            }
            if (talkPressed) {
                talkPressed = false;
                muteCounter = -1;
                if (state != 4) {
                    state = 4;
                    stepCount = 0;
                }
            }
        }
    }

    /**
     * On Android Q and later the image goes to the MediaStore with a millisecond-stamped name.
     * HiCamera slots save a session snapshot directly. Video slots with a frame in the renderer
     * request a capture, which onCaptureFinish saves; otherwise the container's drawing cache is
     * saved.
     */
    public void takeSnapshot() {
        boolean outcome = false;
        String screenshotFolder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            screenshotName = "IOTScreenShot_" + Long.toString(System.currentTimeMillis()) + ".png";
            if (isDoorbell) {
                if (!sessionConnected) {
                    Toast.makeText(activity.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT).show();
                    return;
                }
                Bitmap bitmap = camera.getSnapshot();
                if (bitmap == null) {
                    return;
                }
                saveBitmapToGallery(bitmap, screenshotName);
                Toast.makeText(activity.getApplicationContext(), "圖片儲存完畢", Toast.LENGTH_SHORT).show();
                return;
            }
            // A capture is requested only when a player exists and the renderer has a frame
            // buffer. The result arrives later in renderListener, so no toast is shown here.
            outcome = rtspClient != null;
            if (renderer != null && renderer.isBufferAvailable() && outcome) {
                renderer.setCaptureRequest(true);
                return;
            }
            container.buildDrawingCache();
            Bitmap drawingCache = container.getDrawingCache();
            if (drawingCache == null) {
                return;
            }
            saveBitmapToGallery(drawingCache, screenshotName);
            Toast.makeText(activity.getApplicationContext(), "圖片儲存完畢", Toast.LENGTH_SHORT).show();
        } else {
            // Below Android Q, files go under a folder in external storage, and each name uses the
            // first free index.
            screenshotDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "ExampleHome" + File.separator;
            if (isDoorbell) {
                if (!sessionConnected) {
                    Toast.makeText(activity.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT).show();
                    return;
                }
                String fn = screenshotDir + "ScreenShot" + File.separator;
                screenshotName = "IOTScreenShot_";
                File logoScreen = new File(screenshotDir);
                File logoDirScreen = new File(fn);
                if (!logoScreen.exists()) {
                    logoScreen.mkdirs();
                }
                if (!logoDirScreen.exists()) {
                    logoDirScreen.mkdirs();
                }
                if (camera == null) {
                    return;
                }
                new File(fn).mkdirs();
                int n;
                // Finds the first unused index. If IOTScreenShot_0.jpg and IOTScreenShot_1.jpg
                // exist, n becomes 2.
                for (n = 0; NetworkUtils.fileExists(fn + File.separator + screenshotName + Integer.toString(n) + ".jpg"); ++n) {
                }
                screenshotName = screenshotName + Integer.toString(n) + ".jpg";
                currentFilePath = new File(fn, screenshotName).getPath();
                Bitmap bitmap = camera.getSnapshot();
                // saveJpeg returns false for a null snapshot, so a failed grab shows no toast.
                if (!saveJpeg(currentFilePath, bitmap)) {
                    return;
                }
                Toast.makeText(activity.getApplicationContext(), "圖片儲存於:" + currentFilePath, Toast.LENGTH_SHORT).show();
                return;
            }

            outcome = rtspClient != null;
            if (renderer == null || !renderer.isBufferAvailable()) {
                outcome = false;
            }
            screenshotFolder = screenshotDir + "ScreenShot";
            screenshotName = "IOTScreenShot_";
            new File(screenshotFolder).mkdirs();
            int n = 0;
            // .jpg is used when the renderer will capture, because onCaptureFinish writes JPEG
            // below Q. .png is used for the drawing-cache fallback, which saveViewScreenshot
            // writes as PNG.
            String ext = outcome ? ".jpg" : ".png";
            while (NetworkUtils.fileExists(screenshotFolder + File.separator + screenshotName + Integer.toString(n) + ext)) {
                ++n;
            }
            screenshotName = screenshotName + Integer.toString(n) + ext;
            currentFilePath = new File(screenshotFolder, screenshotName).getPath();
            if (outcome) {
                renderer.setCaptureRequest(true);
                return;
            }
            saveViewScreenshot(container, container.getWidth(), container.getHeight(), currentFilePath);
        }
    }
}
