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
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.DisplayUtils;
import app.util.NetworkUtils;

import com.box.satrizon.Native.FFRTSP;
import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.hicamplay.widget.ViewGLMonitorExt;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.utility.TcpBridge;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Worker threads started here (touchLoop, stateLoop, exitLoop) coordinate with the main thread
 * through the volatile fields stopRequested, exitRequested, connectState, stateTicks and
 * pressTicks, and most of their dialog and view work goes through uiHandler or runOnUiThread.
 */
@SuppressLint("Wakelock")
public class ActivityUserOverheaddoor2RSWAConfig extends Activity {
    /**
     * States of stateLoop, which only runs when connectMode is not 0. START moves through
     * CONNECT_CAMERA to WAIT, or to IDLE when there is no camera. WAIT repeats the open request
     * until a type-97 reply sets IDLE, and the three DISCONNECT states close the camera session
     * and end the loop.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_START = 1;

    private static final int STATE_CONNECT_CAMERA = 2;
    private static final int STATE_WAIT = 3;

    /**
     * A back press and a relay failure enter at DISCONNECT_START; IDLE also moves there once
     * exitRequested is set.
     */
    private static final int STATE_DISCONNECT_START = 4;
    private static final int STATE_DISCONNECT = 5;
    private static final int STATE_DISCONNECT_COMPLETE = 6;

    /**
     * Codes for uiHandler: TOUCH_START and TOUCH_END come from touchLoop, SHOW_TIMEOUT and
     * COMPLETE from exitLoop, and SHOW_CONNECT_FAIL from stateLoop and sessionCallback.
     */
    private static final int MESSAGE_TOUCH_START = 0;
    private static final int MESSAGE_TOUCH_END = 1;
    private static final int MESSAGE_VIDEO_REQUEST = 4;
    private static final int MESSAGE_SHOW_TIMEOUT = 5;
    private static final int MESSAGE_COMPLETE = 6;
    private static final int MESSAGE_SHOW_CONNECT_FAIL = 7;

    /**
     * Child screens get code 62 and the camera-settings screen gets 63; an OK result from the
     * camera-settings screen closes this screen as well.
     */
    private static final int REQUEST_ACTIVITY_CHILD = 62;

    /**
     * connectMode 0 plays the camera directly. Modes 1 and 2 go through relay task 51501 and local
     * port 5999, and differ in the tag passed to addTask and in the request sent after the type-97
     * reply.
     */
    private int connectMode;
    /**
     * deviceKind 0 is an offline preview: no command or status request is sent and the role is set
     * to 1. Kinds 1, 2 and 3 pick which nodeInfo field holds the role and which node list holds
     * the device records.
     */
    private int deviceKind;
    GuardedConnection.SessionData nodeInfo;
    DeviceRecord device;
    NetMessage.AccessoryInfo sensorInfo;
    NetMessage.AddCamAccount sensor1Info;
    NetMessage.AddCamAccount sensor2Info;
    DeviceRecord cameraDevice;

    /**
     * Copy of device that incoming packets are matched against. It is refreshed after every
     * adopted status record so that later filters see the current ids.
     */
    DeviceRecord deviceSnapshot;
    /**
     * Set when a child screen returns a device. The next onConnectComplete then keeps that device
     * instead of copying the record from the node list, and clears the flag.
     */
    private boolean deviceUpdated;
    /**
     * True after the first onResume. onActivityResult clears it so that returning from a child
     * resumes normally; any other second resume closes the screen with -77.
     */
    private boolean resumedOnce;

    /**
     * Starts at -1, which matches no orientation value, so the first configuration change always
     * triggers a relayout.
     */
    private int lastOrientation = -1;
    private SettingsStore userAccount;

    private DialogManager dialogHelper;
    private Receive_Foreground foregroundReceiver;

    /**
     * Taken from the FORCEMODE extra; the value 2 makes onResume use the connect overload that
     * takes an extra argument of 1.
     */
    private int forceMode;
    /**
     * Read by stateLoop while in IDLE and by onBackPressed; once it is set, a second back press
     * leaves the screen at once.
     */
    private volatile boolean exitRequested;
    /**
     * Set by a type-97 reply of kind 6 and cleared by kind 7. onBackPressed runs the relay
     * disconnect only while this is true.
     */
    private boolean mediaConnected;
    /**
     * Set by onLargeDataFail. When the disconnect completes, stateLoop then shows the failure
     * alert instead of finishing, and a later kind-6 reply goes straight to disconnect.
     */
    private boolean connectFailed;
    /**
     * Set when stateLoop finishes normally, so that onPause does not send a second close request.
     */
    private boolean sessionDone;
    /**
     * Shared stop flag read by touchLoop, stateLoop and exitLoop. onPause, onConnectFail, the
     * retry dialog, a camera-offline packet and stateLoop's own completion set it. It is cleared
     * only when a new touchLoop or stateLoop starts.
     */
    private volatile boolean stopRequested;
    /**
     * The value 1 allows the camera-settings screen and keeps the setup icon visible; onCreate
     * sets it.
     */
    private byte userRole;
    /**
     * refreshGuardState derives these two flags from the device flags, and the guard button reads
     * them to choose a command or refuse.
     */
    private boolean guardArmed;
    private boolean guardTriggered;
    /**
     * Read and written by stateLoop, and also written from the main thread by onBackPressed,
     * onLargeDataFail and the type-97 handler; hence volatile.
     */
    private volatile int connectState;
    /**
     * Tick counter for the current state, reset on every transition. WAIT uses it to space out
     * repeated open requests.
     */
    private volatile int stateTicks;
    /**
     * Counts touchLoop's 65 ms ticks. Each touch-down on the video area resets it, which extends
     * the time the overlay stays up.
     */
    private volatile int pressTicks;
    private Thread touchThread;
    private Thread pollThread;
    private Thread backThread;
    /**
     * Local TCP bridge on port 5999 that carries relay data to and from the player.
     * onLargeDataRecv creates it and stopStream drops it.
     */
    private TcpBridge localProxy;
    private FFGLRender glRender;
    private FFRTSP rtspPlayer;

    /**
     * Retry helper started by onConnectFail. If it is non-null when the next failure arrives, that
     * failure is final; onConnectComplete clears it.
     */
    private ConnectWaiter connectRetry;

    /**
     * Taken from the HICAM_MODE extra. It routes video, audio and talk through HiCamera, and
     * onConnectComplete then starts neither the RTSP player nor the relay loop.
     */
    private boolean hicamMode;
    private String hicamUid;
    private String hicamUser;
    private String hicamPassword;
    private HiCamera hiCamera;
    private ViewGLMonitorExt monitorView;
    /**
     * cameraViewAdded stops monitorView from being added to videoContainer twice. liveShowing and
     * cameraConnected track the HiCamera session so startHiCam knows whether to connect or to
     * start the live show.
     */
    private boolean cameraViewAdded;
    private boolean liveShowing;
    private boolean cameraConnected;
    /**
     * speakerOn is the user's listen choice and lasts across a talk press; talking is true while
     * push-to-talk is held.
     */
    private boolean speakerOn;
    private boolean talking;

    LinearLayout videoContainer;
    ImageView upButton;
    ImageView pauseButton;
    ImageView downButton;
    ImageView addVideoView;
    TextView nameText;
    TextView sensor1Text;
    TextView sensor2Text;
    TextView sensor3Text;
    ToggleButton lockToggle;
    ToggleButton switch1Toggle;
    ToggleButton switch2Toggle;
    ImageView sensor1Light;
    ImageView sensor3Light;
    LinearLayout videoToolsLayout;
    ImageView soundButton;
    ImageView talkButton;
    ImageView addVButton;
    ImageView upLandButton;
    ImageView pauseLandButton;
    ImageView downLandButton;
    ToggleButton switch1LandToggle;
    ToggleButton switch2LandToggle;

    RelativeLayout titleLayout;
    TextView guardText;
    ImageView guardIcon;
    RelativeLayout nameLayout;
    LinearLayout ctrlLandLayout;
    LinearLayout intraToolLayout;
    LinearLayout bottomToolLayout;
    RelativeLayout videoTopLayout;

    /**
     * A long press on the video area opens the camera-settings screen, with the same checks as the
     * add-video button.
     */
    View.OnLongClickListener longclickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Intent intent;
            String ssid;
            switch (view.getId()) {
                case R.id.rlayoutVideoTop_user_overheaddoor_config:
                    // Long presses are ignored in landscape.
                    if (!isPortrait()) {
                        break;
                    }
                    ssid = NetworkUtils.getWifiSsid(getApplicationContext());
                    // Kinds 2 and 3, and any Wi-Fi whose SSID does not start with SK-, get the
                    // limit toast; only kinds 0 and 1 on an SK- network get past this check.
                    if (deviceKind == 2
                            || deviceKind == 3
                            || !ssid.startsWith("SK-")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Past the network check, only role 1 may continue.
                    if (userRole != 1) {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_rightLimit), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    intent = new Intent(ActivityUserOverheaddoor2RSWAConfig.this, ActivityUserHomeGuardBoxSettingCamera.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", nodeInfo);
                    intent.putExtra("KIND", deviceKind);
                    // Uses code 63, so an OK result from this screen closes this one too.
                    startActivityForResult(intent, REQUEST_ACTIVITY_CHILD + 1);
            }
            // Returning false reports the long press as not consumed.
            return false;
        }
    };

    /**
     * Handles touches on two views. The talk button is push-to-talk for HiCamera. A portrait touch
     * on the video area shows the add-video overlay for about three seconds through touchLoop.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            int buttonId = view.getId();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    if (buttonId == R.id.imgTalk_user_overheaddoor_config) {
                        if (!hicamMode) break;
                        talkButton.setImageResource(R.drawable.img_camhi_small_talk_on);
                        // The talking flag stops a second startTalk when ACTION_DOWN repeats
                        // without an ACTION_UP in between.
                        if (hiCamera != null && talking == false) {
                            talking = true;
                            // Listening is paused while talking and restored on release if the
                            // speaker is still on.
                            if (speakerOn) {
                                hiCamera.stopListening();
                            }
                            hiCamera.startTalk();
                        }
                    } else if (buttonId == R.id.rlayoutVideoTop_user_overheaddoor_config && isPortrait()) {
                        // If touchLoop is already running, only its counter is reset. This
                        // restarts the countdown of about three seconds instead of starting
                        // another thread.
                        if (touchThread != null && touchThread.isAlive()) {
                            pressTicks = 0;
                        } else {
                            pressTicks = 0;
                            // stopRequested must be cleared before the start, or the new loop ends
                            // at its first check.
                            stopRequested = false;
                            touchThread = new Thread(touchLoop);
                            touchThread.start();
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_UP:
                    // Releasing the talk button ends talking. The click handler repeats this step
                    // and then does nothing more, because talking is already false.
                    if (buttonId == R.id.imgTalk_user_overheaddoor_config) {
                        if (!hicamMode) break;
                        talkButton.setImageResource(R.drawable.img_camhi_small_talk_off);
                        if (hiCamera != null && talking) {
                            talking = false;
                            hiCamera.stopTalk();
                            if (speakerOn) {
                                hiCamera.startListening();
                            }
                        }
                    }
            }
            // Returning false lets the views' own click and long-click listeners still run.
            return false;
        }
    };

    /**
     * Dispatches button clicks. A case that opens a child screen sets intent and falls through to
     * the shared tail, which passes DEVICE, NODE and KIND; every other case returns.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            int requestCode = REQUEST_ACTIVITY_CHILD;
            switch (view.getId()) {
                // The add-video button is checked exactly like the long press on the video area.
                case R.id.imgAddV_user_overheaddoor_config: {
                    String ssid = NetworkUtils.getWifiSsid(getApplicationContext());
                    if (deviceKind == 2 || deviceKind == 3 || !ssid.startsWith("SK-")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (userRole != 1) {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_rightLimit), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    intent = new Intent(ActivityUserOverheaddoor2RSWAConfig.this, ActivityUserHomeGuardBoxSettingCamera.class);
                    requestCode = REQUEST_ACTIVITY_CHILD + 1;
                    break;
                }
                case R.id.imgBack_user_overheaddoor_config:
                    onBackPressed();
                    return;
                // The portrait and landscape buttons share cases: down sends name "5", up sends
                // "4" and pause sends "3", all with argument 1.
                case R.id.imgDownLand_user_overheaddoor_config:
                case R.id.imgDown_user_overheaddoor_config:
                    sendNamedCommand("5", (short) 1);
                    return;
                // While armed, the guard button sends 16. While triggered, it shows an alert and
                // sends nothing. Otherwise it sends 1. The 6 s spinner ends when a type-66 record
                // arrives while guardTimeout is its listener, or on timeout, when guardTimeout
                // redraws the status views.
                case R.id.imgGuard_user_overheaddoor_config:
                    if (guardArmed) {
                        sendGuardCommand((short) 16);
                        dialogHelper.setTimeoutListener(guardTimeout);
                        dialogHelper.showSpinnerTimed(6000L);
                    } else if (guardTriggered) {
                        dialogHelper.setNegativeListener(cancelClickListener);
                        dialogHelper.setNeutralListener(null);
                        dialogHelper.setPositiveListener(null);
                        dialogHelper.showAlert(false,
                                getString(R.string.dialog_title_message),
                                "佈防失敗:沒有加入任何感測器或感測器觸發中");
                    } else {
                        sendGuardCommand((short) 1);
                        dialogHelper.setTimeoutListener(guardTimeout);
                        dialogHelper.showSpinnerTimed(6000L);
                    }
                    return;
                case R.id.imgHistory_user_overheaddoor_config:
                    intent = new Intent(ActivityUserOverheaddoor2RSWAConfig.this, ActivityUserOverheaddoor2History.class);
                    break;
                case R.id.imgHome_user_overheaddoor_config:
                    // -77 is the close code: this screen's own onActivityResult passes any code of
                    // -77 or lower up and finishes, which is how a child's home button closes this
                    // screen too.
                    setResult(-77);
                    finish();
                    return;
                case R.id.imgPauseLand_user_overheaddoor_config:
                case R.id.imgPause_user_overheaddoor_config: {
                    sendNamedCommand("3", (short) 1);
                    DeviceRecord.AvatarData info = device.doorInfo;
                    // Only levelByte 3 with a non-zero classByte disables pause. The mask
                    // reads the low 8 bits as unsigned, so the wait is 0 to 255 s; 30 gives 30000
                    // ms.
                    if (info.levelByte == 3 && info.classByte != 0) {
                        pauseButton.setEnabled(false);
                        pauseLandButton.setEnabled(false);
                        // A negative classByte is read unsigned, so -56 becomes 200 and the button
                        // stays disabled for 200000 ms.
                        int delay = (device.doorInfo.classByte & 0xff) * 1000;
                        // re-enable pause after the door's pause time unless locked meanwhile
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (device.doorInfo.headIndex == 0) {
                                    pauseButton.setEnabled(true);
                                    pauseLandButton.setEnabled(true);
                                }
                            }
                        }, delay);
                    }
                    return;
                }
                case R.id.imgSensorlight1_user_overheaddoor_config:
                    intent = new Intent(ActivityUserOverheaddoor2RSWAConfig.this, ActivityUserOverheaddoor2RSWAACCExpandList.class);
                    break;
                case R.id.imgSetup_user_overheaddoor_config:
                    // Setup only shows a notice toast and opens no screen.
                    Toast.makeText(getApplicationContext(), "近期開放", Toast.LENGTH_SHORT).show();
                    return;
                // Toggles listening. The icon and the flag change even when there is no camera
                // yet, and the talk release later uses the flag to decide whether to listen again.
                case R.id.imgSound_user_overheaddoor_config:
                    if (!hicamMode) {
                        return;
                    }
                    if (!speakerOn) {
                        soundButton.setImageResource(R.drawable.img_camhi_small_speaker_on);
                        speakerOn = true;
                        if (hiCamera != null) {
                            hiCamera.startListening();
                        }
                        return;
                    }
                    soundButton.setImageResource(R.drawable.img_camhi_small_speaker_off);
                    speakerOn = false;
                    if (hiCamera != null) {
                        hiCamera.stopListening();
                    }
                    return;
                // A plain click on talk only ends talking; talking itself starts from ACTION_DOWN
                // in touchListener.
                case R.id.imgTalk_user_overheaddoor_config:
                    if (!hicamMode) {
                        return;
                    }
                    talkButton.setImageResource(R.drawable.img_camhi_small_talk_off);
                    if (hiCamera != null && talking) {
                        talking = false;
                        hiCamera.stopTalk();
                        if (speakerOn) {
                            hiCamera.startListening();
                        }
                    }
                    return;
                case R.id.imgUpLand_user_overheaddoor_config:
                case R.id.imgUp_user_overheaddoor_config:
                    sendNamedCommand("4", (short) 1);
                    return;
                case R.id.togglebtnLock_user_overheaddoor_config:
                    // headIndex (lock) is set locally before sending, so refreshStatusViews disables or
                    // re-enables the motion buttons at once. Checked sends command 2 and unchecked
                    // sends command 3, both under the name "3".
                    if (lockToggle.isChecked()) {
                        device.doorInfo.headIndex = 1;
                        sendNamedCommand("3", (short) 2);
                    } else {
                        device.doorInfo.headIndex = 0;
                        sendNamedCommand("3", (short) 3);
                    }
                    refreshStatusViews();
                    return;
                case R.id.togglebtnSW2Land_user_overheaddoor_config:
                case R.id.togglebtnSW2_user_overheaddoor_config:
                    // The second switch acts for every deviceTypeCode but 29, which hides it. The portrait
                    // and landscape toggles are kept mirrored, and setChecked on the twin does not
                    // fire its click listener.
                    if (device.deviceTypeCode != 29) {
                        if (view.getId() == R.id.togglebtnSW2_user_overheaddoor_config) {
                            if (switch2Toggle.isChecked()) {
                                sendNamedCommand("2", (short) 1);
                                switch2LandToggle.setChecked(true);
                            } else {
                                sendNamedCommand("2", (short) 0);
                                switch2LandToggle.setChecked(false);
                            }
                        } else {
                            if (switch2LandToggle.isChecked()) {
                                sendNamedCommand("2", (short) 1);
                                switch2Toggle.setChecked(true);
                            } else {
                                sendNamedCommand("2", (short) 0);
                                switch2Toggle.setChecked(false);
                            }
                        }
                    }
                    return;
                case R.id.togglebtnSWLand_user_overheaddoor_config:
                case R.id.togglebtnSW_user_overheaddoor_config:
                    // The first switch acts for every deviceTypeCode and mirrors its twin the same way.
                    if (view.getId() == R.id.togglebtnSW_user_overheaddoor_config) {
                        if (switch1Toggle.isChecked()) {
                            sendNamedCommand("1", (short) 1);
                            switch1LandToggle.setChecked(true);
                        } else {
                            sendNamedCommand("1", (short) 0);
                            switch1LandToggle.setChecked(false);
                        }
                    } else {
                        if (switch1LandToggle.isChecked()) {
                            sendNamedCommand("1", (short) 1);
                            switch1Toggle.setChecked(true);
                        } else {
                            sendNamedCommand("1", (short) 0);
                            switch1Toggle.setChecked(false);
                        }
                    }
                    return;
                default:
                    return;
            }
            // History, the sensor-1 light and add-video reach this tail. Add-video uses code 63
            // and the others use 62.
            intent.putExtra("DEVICE", device);
            intent.putExtra("NODE", nodeInfo);
            intent.putExtra("KIND", deviceKind);
            startActivityForResult(intent, requestCode);
        }
    };

    /**
     * Set when the disconnect finishes or the connection fails. It ends exitLoop's wait, and it
     * skips exitLoop's timeout spinner if it is set before the spinner appears.
     */
    boolean connectAborted = false;
    /**
     * Render callbacks. Only an exceptional finish does anything: it asks the local bridge on 5999
     * to accept again.
     */
    FFGLRender.OnRenderStatusListener renderStatusListener = new FFGLRender.OnRenderStatusListener() {

        @Override
        public void onExceptionFinish(int type) {
            if (localProxy != null) {
                localProxy.requestAccept();
            }
        }

        @Override
        public void onCaptureFinish(Bitmap bmp) {
        }

        @Override
        public void onStart() {
        }
    };
    /**
     * Screen-bright wake lock held while video runs. setWakeLock(true) takes it after a stream or
     * session starts, and onPause releases it.
     */
    PowerManager.WakeLock wakeLock = null;
    /**
     * Fires when exitLoop's 20 s or 35 s spinner runs out; the alert's exit button closes the
     * screen with -77.
     */
    DialogManager.TimeoutListener connectTimeout = new DialogManager.TimeoutListener() {

        @Override
        public void onTimeout() {
            dialogHelper.dismiss();
            dialogHelper.setNegativeListener(exitClickListener);
            dialogHelper.setNeutralListener(null);
            dialogHelper.setPositiveListener(null);
            dialogHelper.showAlert(true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };

    /**
     * Guard spinner timeout. It redraws the status views, which repaints the name, sensors and
     * lock but not the guard icon.
     */
    DialogManager.TimeoutListener guardTimeout = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            refreshStatusViews();
        }
    };

    /**
     * Closes this screen with -77, the same close code the home button uses.
     */
    DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };
    /**
     * Does nothing; it is the button listener for the alert shown when arming is refused.
     */
    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    /**
     * Teardown for the media failure alerts: it marks exit, stops video and interrupts stateLoop
     * and touchLoop. It neither reconnects nor closes the screen.
     */
    DialogInterface.OnClickListener retryClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            exitRequested = true;
            stopStream();
            stopRequested = true;
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
            }
            if (touchThread != null && touchThread.isAlive()) {
                touchThread.interrupt();
            }
        }
    };
    /**
     * HiCamera callbacks. IO types 4097 and 4098 mark the live show on or off. Session state 4
     * starts the live show if it is not already on. States 3 and -8 clear cameraConnected and post
     * the failure alert through uiHandler so it is shown on the main thread.
     */
    ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {

        @Override
        public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int length) {
            switch (type) {
                case 4097:
                    liveShowing = true;
                    break;
                case 4098:
                    liveShowing = false;
                    break;
            }
        }

        @Override
        public void receiveSessionState(HiCamera camera, int state) {
            switch (state) {
                case 4: {
                    cameraConnected = true;
                    if (liveShowing == false) {
                        hiCamera.startLiveShow(1, monitorView);
                        liveShowing = true;
                    }
                }
                break;
                case -8:
                case 3: {
                    cameraConnected = false;
                    uiHandler.sendEmptyMessage(MESSAGE_SHOW_CONNECT_FAIL);
                }
                break;
            }
        }
    };
    /**
     * Overlay timer. It shows addVideoView, sleeps 65 ms per tick and hides the view once
     * pressTicks passes 45. Starting from 0 that takes 47 ticks, about 47 × 65 = 3055 ms, unless
     * stopRequested ends it sooner.
     */
    Runnable touchLoop = new Runnable() {

        @Override
        public void run() {
            uiHandler.sendEmptyMessage(MESSAGE_TOUCH_START);
            while (true) {
                if (Thread.interrupted() || stopRequested) {
                    break;
                }
                try {
                    Thread.sleep(65);
                } catch (InterruptedException e) {
                }
                // Checked again after the sleep, so a stop that arrives during the sleep hides the
                // overlay without one more tick.
                if (stopRequested) {
                    break;
                }

                if (pressTicks > 45) {
                    pressTicks = 0;
                    break;
                }
                pressTicks = pressTicks + 1;
            }
            uiHandler.sendEmptyMessage(MESSAGE_TOUCH_END);
        }
    };
    /**
     * Relay session loop that ticks every 50 ms until it is interrupted or stopped. connectState
     * is also written from the main thread, so a state change made there takes effect on the next
     * tick.
     */
    Runnable stateLoop = new Runnable() {

        @Override
        public void run() {
            NetMessage msg;
            NetMessage.KeyedBlock p;
            NetClient netSender;
            while (Thread.interrupted() == false && stopRequested == false) {
                switch (connectState) {
                    case STATE_IDLE: {
                        if (exitRequested) {
                            connectState = STATE_DISCONNECT_START;
                            stateTicks = 0;
                        }
                    }
                    break;
                    case STATE_START: {
                        // With no camera there is nothing to open, so the loop idles until an exit
                        // request arrives.
                        if (cameraDevice == null) {
                            connectState = STATE_IDLE;
                        } else {
                            connectState = STATE_CONNECT_CAMERA;
                            stateTicks = 0;
                        }
                    }
                    break;
                    case STATE_CONNECT_CAMERA:
                        connectState = STATE_WAIT;
                        stateTicks = 0;
                        break;
                    // Sends the open request (kind 6) at tick 0, then counts 1 to 71 and resets.
                    // Trace: a send at tick 0, counting over the next 70 ticks, a reset on tick 71
                    // and a send again on tick 72. That gives about 72 × 50 = 3600 ms between
                    // requests until a type-97 reply sets IDLE.
                    case STATE_WAIT:
                        if (cameraDevice == null) {
                            connectState = STATE_IDLE;
                            stateTicks = 0;
                        } else if (stateTicks > 0) {
                            if (stateTicks > 70) {
                                stateTicks = 0;
                            } else {
                                ++stateTicks;
                            }
                        } else {
                            ++stateTicks;
                            msg = new NetMessage();
                            msg.flags2 = 96;
                            p = new NetMessage.KeyedBlock();
                            // The header names the camera by sequence, macAddress, kind and
                            // deviceTypeCode. The same header is built in DISCONNECT, in onPause
                            // and in the type-118 handler.
                            p.header.sessionId = cameraDevice.sequence;
                            p.header.timestamp = cameraDevice.macAddress;
                            p.header.flags = cameraDevice.kind;
                            p.header.port = cameraDevice.deviceTypeCode;
                            p.kind = 6;
                            // Arrays.copyOf cuts the phone id bytes to 24 or pads them with zeros;
                            // a 16-byte id gets 8 zero bytes.
                            p.body = Arrays.copyOf(NetworkUtils.getPhoneId(ActivityUserOverheaddoor2RSWAConfig.this).getBytes(), 24);
                            // Only modes 1 and 2 reach this loop, so tail is 2 for mode 1 and 0
                            // for mode 2.
                            if (connectMode == 0) {
                                p.tail = 1;
                            } else if (connectMode == 1) {
                                p.tail = 2;
                            } else {
                                p.tail = 0;
                            }
                            msg.buffer = p.toBytes();
                            msg.subtype = 45;

                            netSender = NetClient.getInstance();
                            // Sent with the one-argument sendData, unlike the device commands,
                            // which also pass nodeInfo and deviceKind.
                            netSender.sendData(msg.toBytes());
                        }
                        break;
                    // Sends a close request (kind 7) and then kind 5 with the same header. msg and
                    // p are reused with only kind changed, and then the state moves to COMPLETE.
                    case STATE_DISCONNECT: {
                        if (cameraDevice == null) {
                            connectState = STATE_DISCONNECT_COMPLETE;
                            stateTicks = 0;
                        } else {
                            msg = new NetMessage();
                            msg.flags2 = 96;
                            p = new NetMessage.KeyedBlock();
                            p.header.sessionId = cameraDevice.sequence;
                            p.header.timestamp = cameraDevice.macAddress;
                            p.header.flags = cameraDevice.kind;
                            p.header.port = cameraDevice.deviceTypeCode;
                            p.kind = 7;
                            p.body = Arrays.copyOf(NetworkUtils.getPhoneId(ActivityUserOverheaddoor2RSWAConfig.this).getBytes(), 24);
                            if (connectMode == 0) {
                                p.tail = 1;
                            } else if (connectMode == 1) {
                                p.tail = 2;
                            } else {
                                p.tail = 0;
                            }
                            msg.buffer = p.toBytes();
                            msg.subtype = 45;
                            netSender = NetClient.getInstance();
                            netSender.sendData(msg.toBytes());
                            p.kind = 5;
                            msg.buffer = p.toBytes();
                            netSender.sendData(msg.toBytes());

                            connectState = STATE_DISCONNECT_COMPLETE;
                            stateTicks = 0;
                        }
                    }
                    break;
                    // Video stops before the close requests go out.
                    case STATE_DISCONNECT_START:
                        stopStream();
                        if (cameraDevice == null) {
                            connectState = STATE_DISCONNECT_COMPLETE;
                            stateTicks = 0;
                        } else {
                            connectState = STATE_DISCONNECT;
                            stateTicks = 0;
                        }
                        break;
                    // Final step. It sets stopRequested so the loop exits without sleeping, and
                    // connectAborted so exitLoop ends its wait. After a relay failure it shows the
                    // failure alert; otherwise device goes back with RESULT_OK.
                    case STATE_DISCONNECT_COMPLETE: {
                        connectState = STATE_IDLE;
                        stateTicks = 0;
                        stopRequested = true;
                        connectAborted = true;
                        dialogHelper.dismiss();
                        if (connectFailed) {
                            uiHandler.sendEmptyMessage(MESSAGE_SHOW_CONNECT_FAIL);
                            stopRequested = true;
                        } else {
                            sessionDone = true;

                            Intent intent = new Intent();
                            intent.putExtra("DEVICE", device);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                }

                if (stopRequested) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        }
    };

    /**
     * How long exitLoop waits for the disconnect before it shows its spinner.
     */
    long connectTimeoutMs = 5000;
    /**
     * Watchdog started by a back press. After connectTimeoutMs, if the disconnect has not
     * completed, it shows a timeout spinner, then waits in 10 ms steps until connectAborted or
     * stopRequested is set, and then dismisses the dialog. If the disconnect finishes before
     * either check, no spinner is shown.
     */
    Runnable exitLoop = new Runnable() {

        @Override
        public void run() {
            if (stopRequested) {
                return;
            }
            if (connectAborted) {
                return;
            }
            try {
                Thread.sleep(connectTimeoutMs);
            } catch (Exception e) {
            }
            if (stopRequested) {
                return;
            }
            if (connectAborted) {
                return;
            }

            // The spinner lasts 35 s for kind 2 and 20 s otherwise; when it expires,
            // connectTimeout offers exit.
            uiHandler.sendEmptyMessage(MESSAGE_SHOW_TIMEOUT);

            while (true) {
                if (Thread.interrupted() || stopRequested) {
                    break;
                }

                if (connectAborted) {
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            // Sent however the wait ends, so a spinner that this loop showed is always dismissed.
            uiHandler.sendEmptyMessage(MESSAGE_COMPLETE);
        }
    };
    /**
     * Created on the main thread together with the activity, so its messages run there; worker
     * threads use it for overlay, spinner and alert changes.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_TOUCH_START: {
                    if (addVideoView != null) {
                        addVideoView.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case MESSAGE_TOUCH_END: {
                    if (addVideoView != null) {
                        addVideoView.setVisibility(View.INVISIBLE);
                    }
                }
                break;
                case MESSAGE_VIDEO_REQUEST: {
                    if (cameraDevice != null) {
                        if (cameraDevice.deviceTypeCode == 19) {
                            startRtspStream("127.0.0.1");
                        } else {
                            startDirectStream("127.0.0.1");
                        }
                    }
                }
                break;
                case MESSAGE_SHOW_TIMEOUT: {
                    dialogHelper.setTimeoutListener(connectTimeout);
                    if (deviceKind == 2) {
                        dialogHelper.showSpinnerTimed(35000L);
                    } else {
                        dialogHelper.showSpinnerTimed(20000L);
                    }
                }
                break;
                case MESSAGE_COMPLETE: {
                    dialogHelper.dismiss();
                }
                break;
                case MESSAGE_SHOW_CONNECT_FAIL: {
                    dialogHelper.setNegativeListener(retryClickListener);
                    dialogHelper.setPositiveListener(null);
                    dialogHelper.showAlert(true,
                            getString(R.string.dialog_title_message),
                            getString(R.string.act_user_doorbell_media_mediaConnFail));
                }
                break;
            }
        }
    };

    public ActivityUserOverheaddoor2RSWAConfig() {
    }

    /**
     * Removes the relay task. In mode 0 no task was ever added, so nothing is removed.
     */
    private void stopRelay() {
        NetClient netSender = NetClient.getInstance();
        if (connectMode > 0) {
            netSender.removeTask(51501);
        }
    }

    /**
     * Writes the node id as eight little-endian bytes at the start of the message buffer:
     * 0x0102030405060708 becomes 08 07 06 05 04 03 02 01. A null node sends nothing. A new
     * NetMessage's buffer must hold at least 8 bytes, or the writes throw
     * ArrayIndexOutOfBoundsException.
     */
    private void sendNodeRequest(GuardedConnection.SessionData node) {
        if (node == null) {
            return;
        }
        NetMessage msg = new NetMessage();
        msg.flags2 = 0x7a;
        msg.subtype = 8;
        long nodeId = node.timestamp;
        msg.buffer[0] = (byte) (nodeId & 0xff);
        msg.buffer[1] = (byte) ((nodeId >> 8) & 0xff);
        msg.buffer[2] = (byte) ((nodeId >> 16) & 0xff);
        msg.buffer[3] = (byte) ((nodeId >> 24) & 0xff);
        msg.buffer[4] = (byte) ((nodeId >> 32) & 0xff);
        msg.buffer[5] = (byte) ((nodeId >> 40) & 0xff);
        msg.buffer[6] = (byte) ((nodeId >> 48) & 0xff);
        msg.buffer[7] = (byte) ((nodeId >> 56) & 0xff);

        // Sent to the node with 2 and node.mode. It is only called for kind 2 when the node's
        // dirty flag is false.
        NetClient.getInstance().sendData(msg.toBytes(), node, 2, node.mode);
    }

    /**
     * Can be called repeatedly: the monitor view and the camera are created once. An unconnected
     * camera then connects, and the live show starts from the state-4 callback. A connected camera
     * without a live show starts one here, and a live one is only logged.
     */
    private void startHiCam(String uid, String user, String passwd) {
        if (cameraViewAdded == false) {
            monitorView = new ViewGLMonitorExt(this, null);
            videoContainer.addView(monitorView);
            cameraViewAdded = true;
        }
        if (hiCamera == null) {
            hiCamera = new HiCamera(getApplicationContext(), uid, user, passwd);
            hiCamera.registerIOSessionListener(sessionCallback);
            HiCamManager.getInstance().camera = hiCamera;
        }

        if (!cameraConnected) {
            hiCamera.connect();
            AppLogger.logInfo("ActivityUserOverheaddoorConfig", "Hi Cam Connecting:" + uid);
        } else if (!liveShowing) {
            monitorView.setCamera(hiCamera);
            monitorView.setEnableTouchPTZFunction(true);
            hiCamera.startLiveShow(1, monitorView);
            liveShowing = true;
            AppLogger.logInfo("ActivityUserOverheaddoorConfig", "Hi Cam Living:" + uid);
        } else {
            AppLogger.logInfo("ActivityUserOverheaddoorConfig", "Hi Cam Unknown:" + uid);
        }
    }


    /**
     * Cuts or pads the name bytes, in the platform charset, to 11 bytes; "5" becomes 0x35 followed
     * by ten zero bytes. A null or empty name sends nothing.
     */
    private void sendNamedCommand(String name, short arg) {
        if (name == null) {
            return;
        }
        if (name.equals("")) {
            return;
        }
        byte[] argv = Arrays.copyOf(name.getBytes(), 11);
        sendControlCommand(argv, arg);
    }

    /**
     * Acquiring is skipped while the lock is held, so repeated calls keep a single lock. Release
     * runs whenever a lock object exists; releasing a lock that is not held throws a
     * RuntimeException, which onPause catches.
     */
    private void setWakeLock(boolean bStart) {
        if (bStart == true) {
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                return;
            }
            PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakelockTag");
            this.wakeLock.acquire();
        } else {
            if (wakeLock == null) {
                return;
            }
            wakeLock.release();
        }
    }

    /**
     * Common path for the motion, lock and switch commands. It builds an AuthPacket of kind 2
     * stamped with the device header, holding the 11-byte name, the command in sequence and the
     * user's phone number cut or padded to 20 bytes. This is sent as subtype 60 to nodeInfo. Kind
     * 0 or a null name sends nothing.
     */
    private void sendControlCommand(byte[] argv, short command) {
        if (deviceKind == 0) {
            return;
        }
        if (argv == null) {
            return;
        }

        NetMessage msg = new NetMessage();
        msg.flags = 3;
        msg.flags2 = 0x11;

        NetMessage.AuthPacket p = new NetMessage.AuthPacket();
        device.storeStamp(p.header);
        p.kind = 2;
        p.name = argv;
        p.sequence = command;
        p.token = Arrays.copyOf(userAccount.getUserPhoneNumber().getBytes(), 20);

        msg.buffer = p.toBytes();
        msg.subtype = 60;
        NetClient.getInstance().sendData(msg.toBytes(), nodeInfo, deviceKind);
    }

    /**
     * Returns true at once if a player is already running. The container is emptied before the
     * checks, so a rejected setup leaves no video view. rtspHost and rtspPath must both be
     * non-empty.
     */
    private boolean startRtspStream(String addr) {
        if (rtspPlayer != null && rtspPlayer.isStart()) {
            return true;
        }
        if (cameraDevice == null) {
            return false;
        }
        videoContainer.removeAllViews();

        // b keeps only the bits of rankByte that tierByte also has, and the XOR check below
        // rejects when rankByte has a bit outside tierByte. Rank 0x05 with tier 0x04 gives b 0x04
        // and XOR 0x01, so it is rejected; rank 0x04 with tier 0x06 passes.
        byte b = (byte) (cameraDevice.cameraInfo.rankByte & cameraDevice.cameraInfo.tierByte);
        if (cameraDevice.cameraInfo.rtspHost.equals("")
                || cameraDevice.cameraInfo.rtspPath.equals("")) {
            return false;
        }
        if ((b ^ cameraDevice.cameraInfo.rankByte) != 0) {
            return false;
        }

        if (connectMode > 0) {
            if (localProxy != null) {
                localProxy.start();
            }
        }

        // The render and player objects are reused if they exist. stopStream sets both to null, so
        // after a stop new ones are built.
        if (glRender == null) {
            glRender = new FFGLRender();
        }
        if (rtspPlayer == null) {
            rtspPlayer = new FFRTSP(glRender, null, 0);
        }
        glRender.createRender(getApplicationContext());
        glRender.setStatusListener(renderStatusListener);
        videoContainer.addView(glRender.getView());
        glRender.requestFresh();
        String ipaddress = cameraDevice.cameraInfo.rtspHost;
        if (addr != null && !addr.equals("")) {
            ipaddress = addr;
        }
        if (cameraDevice.cameraInfo.rtspPort == 0) {
            ipaddress += ":554";
        } else {
            ipaddress += ":" + Short.toString(cameraDevice.cameraInfo.rtspPort);
        }
        // Relay mode discards the address built above and uses the local bridge.
        if (connectMode > 0) {
            ipaddress = "127.0.0.1:5999";
        }
        // iconText wins. rtspPath is the fallback path and was already checked non-empty above.
        String pathname = cameraDevice.cameraInfo.iconText;
        if (pathname.equals("")) {
            pathname = cameraDevice.cameraInfo.rtspPath;
        }
        String url;
        if (cameraDevice.cameraInfo.nameText.equals("")
                || cameraDevice.cameraInfo.prefixText.equals("")) {
            url = "rtsp://" + ipaddress + "/" + pathname;
        } else {
            url = "rtsp://" + cameraDevice.cameraInfo.nameText + ":"
                    + cameraDevice.cameraInfo.prefixText + "@" + ipaddress + "/"
                    + pathname;
        }
        if (rtspPlayer.start(url, "4000000") == false) {
            return false;
        }
        return true;
    }

    /**
     * Compares the default display's pixel width with its height; a square display counts as
     * landscape.
     */
    private boolean isPortrait() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return (displayMetrics.widthPixels < displayMetrics.heightPixels);
    }

    /**
     * Works like startRtspStream but uses a fixed stream path and makes no cameraDevice or flag
     * check. In mode 0 the address is used as given, with no port added. An empty address fails
     * after the render view has already been added.
     */
    private boolean startDirectStream(String dstIP) {
        if (rtspPlayer != null && rtspPlayer.isStart()) {
            return true;
        }
        videoContainer.removeAllViews();

        if (connectMode > 0) {
            if (localProxy != null) {
                localProxy.start();
            }
        }

        if (glRender == null) {
            glRender = new FFGLRender();
        }
        if (rtspPlayer == null) {
            rtspPlayer = new FFRTSP(glRender, null, 0);
        }
        glRender.createRender(getApplicationContext());
        glRender.setStatusListener(renderStatusListener);
        videoContainer.addView(glRender.getView());
        glRender.requestFresh();

        String ipaddress = dstIP;
        if (connectMode > 0) {
            ipaddress = "127.0.0.1:5999";
        } else if (ipaddress.equals("")) {
            return false;
        }
        String url = "rtsp://" + ipaddress + "/user=admin_password=CAMERA_PASSWORD_channel=1_stream=1.sdp?real_stream";
        if (rtspPlayer.start(url, "4000000") == false) {
            return false;
        }
        return true;
    }

    /**
     * Adds relay task 51501 with mode byte 0. Mode 2 uses the service message for nodeInfo.mode as
     * the tag. Mode 1 uses nodeInfo.token for kind 3 and nodeInfo.label otherwise. Mode 0 adds
     * nothing.
     */
    private void requestMediaConnection() {
        NetClient client = NetClient.getInstance();
        String tag;
        byte mode = 0;
        if (connectMode == 2) {
            tag = client.getServiceMessage(nodeInfo.mode);
        } else if (connectMode == 1) {
            if (deviceKind == 3) {
                tag = nodeInfo.token;
            } else {
                tag = nodeInfo.label;
            }
        } else {
            return;
        }
        client.addTask(mode, tag, 51501);
    }

    /**
     * Stops the live show before removing the listener and disconnecting, and drops the view last.
     * cameraConnected is cleared along with the camera, so the next startHiCam builds and connects
     * a new one.
     */
    private void stopHiCam() {
        if (liveShowing) {
            if (hiCamera != null) {
                hiCamera.stopLiveShow();
            }
            liveShowing = false;
        }

        if (hiCamera != null) {
            hiCamera.unregisterIOSessionListener();
            hiCamera.disconnect(1);
            hiCamera = null;
            cameraConnected = false;
        }
        if (cameraViewAdded == true) {
            videoContainer.removeAllViews();
            cameraViewAdded = false;
        }
    }

    /**
     * Can run on stateLoop's thread, so the view removal is posted with runOnUiThread while the
     * bridge, player and renderer are released on the calling thread. The player reference is
     * dropped even if the player was never started.
     */
    private void stopStream() {
        if (localProxy != null) {
            localProxy.stop();
            localProxy = null;
        }
        if (rtspPlayer != null && rtspPlayer.isStart()) {
            rtspPlayer.stop();
        }
        rtspPlayer = null;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                videoContainer.removeAllViews();
            }
        });
        if (glRender != null) {
            glRender.clearRender();
            glRender = null;
        }
    }

    /**
     * Requests status for this device alone: the header comes from device.storeStamp and is sent
     * as subtype 19 with flags 3 and flags2 7. Kind 0 sends nothing.
     */
    private void requestStatus() {
        if (deviceKind == 0) {
            return;
        }
        NetMessage msg = new NetMessage();
        msg.flags = 3;
        msg.flags2 = 7;

        NetMessage.Header p = new NetMessage.Header();
        device.storeStamp(p);
        msg.buffer = p.toBytes();
        msg.subtype = 19;
        NetClient.getInstance().sendData(msg.toBytes(), nodeInfo, deviceKind);
    }

    /**
     * Two queries. The first addresses the node only, with timestamp, port and flags zeroed. The
     * second addresses this device by macAddress, deviceTypeCode and kind.
     */
    private void requestDeviceState() {
        if (deviceKind == 0) {
            return;
        }
        {
            // onResume sends these queries before it asks to connect, and onConnectComplete sends
            // them again once on each of its paths.
            NetMessage msg = new NetMessage();
            msg.flags = 0;
            msg.flags2 = (byte) 0x1b;
            NetMessage.Header p = new NetMessage.Header();
            p.sessionId = nodeInfo.timestamp;
            p.timestamp = 0;
            p.port = 0;
            p.flags = 0;
            msg.buffer = p.toBytes();
            msg.subtype = 19;
            NetClient.getInstance().sendData(msg.toBytes(), nodeInfo, deviceKind);
        }
        {
            NetMessage msg = new NetMessage();
            msg.flags = 0;
            msg.flags2 = (byte) 0xc8;
            NetMessage.Header p = new NetMessage.Header();
            p.sessionId = nodeInfo.timestamp;
            p.timestamp = device.macAddress;
            p.port = device.deviceTypeCode;
            p.flags = device.kind;
            msg.buffer = p.toBytes();
            msg.subtype = 19;
            NetClient.getInstance().sendData(msg.toBytes(), nodeInfo, deviceKind);
        }
    }

    /**
     * Sensor 3's light is black with no primary accessory, red when either trigger count is
     * positive, and green otherwise. A positive headIndex disables all six motion buttons in both
     * layouts. Otherwise all six are enabled, which also ends a pause lockout early.
     */
    private void refreshStatusViews() {
        // Repeats the sensor updates of refreshSensorViews and also updates the name, the lock
        // toggle and the motion buttons.
        nameText.setText(device.name);
        if (sensorInfo == null) {
            sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
            sensor3Text.setText(getString(R.string.act_user_overheaddoor2_sensor3_triggle_no));
        } else if (sensorInfo.triggerA > 0 || sensorInfo.triggerB > 0) {
            sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            sensor3Text.setText(getString(R.string.act_user_overheaddoor2_sensor3_triggle_on));
        } else {
            sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            sensor3Text.setText(getString(R.string.act_user_overheaddoor2_sensor3_triggle_off));
        }
        if (sensor1Info != null) {
            sensor1Text.setText(NetworkUtils.bytesToString(sensor1Info.displayName));
        }
        if (sensor2Info != null) {
            sensor2Text.setText(NetworkUtils.bytesToString(sensor2Info.displayName));
        }
        if (sensor1Info != null) {
            boolean onOff = (sensor1Info.activeFlag != 0);
            // setChecked changes the state without calling the click listener, so syncing the
            // toggles sends no command; the call is skipped when the state already matches.
            if (onOff != switch1Toggle.isChecked()) {
                switch1Toggle.setChecked(onOff);
            }

            if (onOff != switch1LandToggle.isChecked()) {
                switch1LandToggle.setChecked(onOff);
            }
        }

        if (sensor2Info != null) {
            boolean onOff = (sensor2Info.activeFlag != 0);
            if (onOff != switch2Toggle.isChecked()) {
                switch2Toggle.setChecked(onOff);
            }

            if (onOff != switch2LandToggle.isChecked()) {
                switch2LandToggle.setChecked(onOff);
            }
        }

        boolean onOff = (device.doorInfo.headIndex > 0);
        if (onOff != lockToggle.isChecked()) {
            lockToggle.setChecked(onOff);
        }

        if (onOff) {
            upButton.setEnabled(false);
            pauseButton.setEnabled(false);
            downButton.setEnabled(false);

            upLandButton.setEnabled(false);
            pauseLandButton.setEnabled(false);
            downLandButton.setEnabled(false);
        } else {
            upButton.setEnabled(true);
            pauseButton.setEnabled(true);
            downButton.setEnabled(true);

            upLandButton.setEnabled(true);
            pauseLandButton.setEnabled(true);
            downLandButton.setEnabled(true);
        }
    }

    /**
     * Portrait shows the title, name and tool bars and hides the landscape controls. The deviceTypeCode
     * cases hide the switch rows that deviceTypeCode does not use. Landscape hides the bars and lets the
     * video fill the screen with zero margins. Both branches return early if videoToolsLayout has
     * no LinearLayout params.
     */
    private void updateLayoutForOrientation() {

        // The portrait branch never sets the portrait sensor texts or switches back to visible, so
        // a device type that hides them keeps them hidden for the life of the screen.
        if (isPortrait()) {
            ctrlLandLayout.setVisibility(View.GONE);
            switch1LandToggle.setVisibility(View.GONE);
            switch2LandToggle.setVisibility(View.GONE);
            // Types 29, 308 and 324 hide the second switch row, 305 and 317 hide both rows, and
            // other types show both.
            switch (device.deviceTypeCode) {
                case 29:
                    sensor2Text.setVisibility(View.GONE);
                    switch2Toggle.setVisibility(View.GONE);
                    break;
                case 305:
                    sensor1Text.setVisibility(View.GONE);
                    switch1Toggle.setVisibility(View.GONE);
                    sensor2Text.setVisibility(View.GONE);
                    switch2Toggle.setVisibility(View.GONE);
                    break;
                case 308:
                    sensor2Text.setVisibility(View.GONE);
                    switch2Toggle.setVisibility(View.GONE);
                    break;
                case 317:
                    sensor1Text.setVisibility(View.GONE);
                    switch1Toggle.setVisibility(View.GONE);
                    sensor2Text.setVisibility(View.GONE);
                    switch2Toggle.setVisibility(View.GONE);
                    break;
                case 324:
                    sensor2Text.setVisibility(View.GONE);
                    switch2Toggle.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            titleLayout.setVisibility(View.VISIBLE);
            nameLayout.setVisibility(View.VISIBLE);
            intraToolLayout.setVisibility(View.VISIBLE);
            bottomToolLayout.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoTopLayout.getLayoutParams();
            if (lp != null) {
                // Portrait insets the video by 50 dp on the left and 48 dp on the right and gives
                // it zero height with a 0.20 weight, so the weight sets its share of the column.
                lp.leftMargin = (int) DisplayUtils.dpToPx(50, getApplicationContext());
                lp.rightMargin = (int) DisplayUtils.dpToPx(48, getApplicationContext());
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.height = 0;
                lp.weight = 0.20f;
                videoTopLayout.setLayoutParams(lp);
            }

            LinearLayout.LayoutParams lt = (LinearLayout.LayoutParams) videoToolsLayout.getLayoutParams();
            if (lt == null) {
                return;
            }
            lt.weight = 0.20f;
            videoToolsLayout.setLayoutParams(lt);
        } else {
            titleLayout.setVisibility(View.GONE);
            nameLayout.setVisibility(View.GONE);
            intraToolLayout.setVisibility(View.GONE);
            bottomToolLayout.setVisibility(View.GONE);

            ctrlLandLayout.setVisibility(View.VISIBLE);
            // Landscape shows the landscape switches by the same rule as portrait: 29, 308 and 324
            // show only the first, 305 and 317 show neither, and other types show both.
            switch (device.deviceTypeCode) {
                case 29:
                    switch1LandToggle.setVisibility(View.VISIBLE);
                    switch2LandToggle.setVisibility(View.GONE);
                    break;
                case 305:
                    switch1LandToggle.setVisibility(View.GONE);
                    switch2LandToggle.setVisibility(View.GONE);
                    break;
                case 308:
                    switch1LandToggle.setVisibility(View.VISIBLE);
                    switch2LandToggle.setVisibility(View.GONE);
                    break;
                case 317:
                    switch1LandToggle.setVisibility(View.GONE);
                    switch2LandToggle.setVisibility(View.GONE);
                    break;
                case 324:
                    switch1LandToggle.setVisibility(View.VISIBLE);
                    switch2LandToggle.setVisibility(View.GONE);
                    break;
                default:
                    switch1LandToggle.setVisibility(View.VISIBLE);
                    switch2LandToggle.setVisibility(View.VISIBLE);
                    break;
            }

            // MATCH_PARENT in both directions, weight 0 and zero margins let the video fill the
            // window.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoTopLayout.getLayoutParams();
            if (lp != null) {
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.weight = 0;
                lp.setMargins(0, 0, 0, 0);
                videoTopLayout.setLayoutParams(lp);
            }

            LinearLayout.LayoutParams lt = (LinearLayout.LayoutParams) videoToolsLayout.getLayoutParams();
            if (lt == null) {
                return;
            }
            lt.weight = 0.10f;
            videoToolsLayout.setLayoutParams(lt);
        }
    }

    /**
     * Redraws only the sensor 3 light and text, the two switch names and both pairs of switch
     * toggles; it is used when an accessory packet changes sensor data.
     */
    private void refreshSensorViews() {
        if (sensorInfo == null) {
            sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
            sensor3Text.setText(getString(R.string.act_user_overheaddoor2_sensor3_triggle_no));
        } else if (sensorInfo.triggerA > 0 || sensorInfo.triggerB > 0) {
            sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            sensor3Text.setText(getString(R.string.act_user_overheaddoor2_sensor3_triggle_on));
        } else {
            sensor3Light.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            sensor3Text.setText(getString(R.string.act_user_overheaddoor2_sensor3_triggle_off));
        }

        if (sensor1Info != null) {
            sensor1Text.setText(NetworkUtils.bytesToString(sensor1Info.displayName));
        }

        if (sensor2Info != null) {
            sensor2Text.setText(NetworkUtils.bytesToString(sensor2Info.displayName));
        }

        if (sensor1Info != null) {
            boolean onOff = (sensor1Info.activeFlag != 0);
            if (onOff != switch1Toggle.isChecked()) {
                switch1Toggle.setChecked(onOff);
            }

            if (onOff != switch1LandToggle.isChecked()) {
                switch1LandToggle.setChecked(onOff);
            }
        }

        if (sensor2Info != null) {
            boolean onOff = (sensor2Info.activeFlag != 0);
            if (onOff != switch2Toggle.isChecked()) {
                switch2Toggle.setChecked(onOff);
            }

            if (onOff != switch2LandToggle.isChecked()) {
                switch2LandToggle.setChecked(onOff);
            }
        }
    }

    /**
     * Bit 0x01 of flagT means armed, and then bit 0x01 of flagU picks red over green. When not
     * armed, a clear flagV2 bit 0x01 or a set bit 0x10 marks guardTriggered and shows yellow.
     * guardTriggered makes the guard button refuse to arm.
     */
    private void refreshGuardState() {
        // Both flags are reset first, so an old armed or triggered state cannot survive a redraw.
        guardArmed = false;
        guardTriggered = false;
        if ((device.flagT & 0x01) == 0) {
            guardText.setText("未佈防");
            // With flagT bit 0 clear, a flagV2 of 0x11 is triggered because bit 0x10 is set, and
            // so is 0x00 because bit 0x01 is clear. A flagV2 of 0x01 shows green and allows
            // arming.
            if ((device.flagV2 & 0x01) == 0 || (device.flagV2 & 0x10) != 0) {
                guardTriggered = true;
                if ((device.flagV2 & 0x01) != 0) {
                    guardIcon.setImageResource(R.drawable.img_relay_guard_off_yellow);
                } else {
                    guardIcon.setImageResource(R.drawable.img_relay_guard_off_yellow);
                }
            } else {
                guardIcon.setImageResource(R.drawable.img_relay_guard_off_green);
            }
        } else {
            guardArmed = true;
            guardText.setText("佈防中");
            if ((device.flagU & 0x01) == 0) {
                guardIcon.setImageResource(R.drawable.img_relay_guard_on_green);
            } else {
                guardIcon.setImageResource(R.drawable.img_relay_guard_on_red);
            }
        }
    }

    /**
     * Builds an AuthPacket of kind 10 that holds only the command in sequence and the 20-byte
     * phone token, sent as subtype 60. Nothing is sent for kind 0 or when the node or device is
     * missing.
     */
    public void sendGuardCommand(short command) {
        if (deviceKind == 0) {
            return;
        }
        if (nodeInfo == null) {
            return;
        }
        if (device == null) {
            return;
        }
        NetMessage msg = new NetMessage();
        msg.flags = 3;
        msg.flags2 = 17;

        NetMessage.AuthPacket p = new NetMessage.AuthPacket();
        device.storeStamp(p.header);
        p.kind = 10;
        p.sequence = command;
        p.token = Arrays.copyOf(userAccount.getUserPhoneNumber().getBytes(), 20);

        msg.buffer = p.toBytes();
        msg.subtype = 60;
        NetClient.getInstance().sendData(msg.toBytes(), nodeInfo, deviceKind);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Codes of -77 and lower are passed up unchanged and close this screen.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }
        // Cleared so the onResume that follows a child's return does not count as a second resume.
        resumedOnce = false;
        switch (requestCode) {
            case REQUEST_ACTIVITY_CHILD:
                // A device returned by a child replaces ours, the snapshot follows it, and
                // deviceUpdated keeps the next onConnectComplete from overwriting it. NEED_FINISH
                // also closes the screen with -77.
                if ((data != null) && (resultCode == RESULT_OK)) {
                    DeviceRecord d = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                    boolean bNeedFinish = data.getExtras().getBoolean("NEED_FINISH", false);
                    device = d;
                    deviceSnapshot = device.copy();
                    deviceUpdated = true;
                    if (bNeedFinish) {
                        setResult(-77);
                        finish();
                    }
                }
                break;
            case REQUEST_ACTIVITY_CHILD + 1:
                // Any OK result from the camera-settings screen closes this screen with -77.
                if ((data != null) && (resultCode == RESULT_OK)) {
                    setResult(-77);
                    finish();
                }
                break;
        }
    }

    /**
     * Kind 0 and a missing device leave the usual way. The HiCamera path and the non-relay paths
     * return the device with RESULT_OK. An active relay session is closed first through stateLoop.
     */
    @Override
    public void onBackPressed() {
        if (deviceKind == 0) {
            super.onBackPressed();
        } else if (hicamMode) {
            if (device == null || deviceSnapshot == null) {
                super.onBackPressed();
            } else {
                Intent i = new Intent();
                i.putExtra("DEVICE", device);
                setResult(RESULT_OK, i);
                finish();
            }
        } else if (connectMode > 0 && !connectFailed && mediaConnected) {
            // A second press after the disconnect has started leaves without waiting.
            if (exitRequested) {
                super.onBackPressed();
            } else {
                // Sends stateLoop to DISCONNECT_START and starts exitLoop as a watchdog, or keeps
                // the one already running. The screen closes from stateLoop once the close
                // requests are sent.
                connectState = STATE_DISCONNECT_START;
                stateTicks = 0;
                exitRequested = true;
                if (backThread != null && backThread.isAlive() == true) {
                    return;
                }
                backThread = new Thread(exitLoop);
                connectAborted = false;
                backThread.start();
            }
        } else if (device == null || deviceSnapshot == null) {
            super.onBackPressed();
        } else {
            Intent i = new Intent();
            i.putExtra("DEVICE", device);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lays the screen out again only when the orientation value has changed.
        if (lastOrientation != newConfig.orientation) {
            updateLayoutForOrientation();
            lastOrientation = newConfig.orientation;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the intent, picks the layout, looks up the views and wires the listeners; the
        // connection itself starts in onResume.
        super.onCreate(savedInstanceState);
        Window localWindow = this.getWindow();
        localWindow.setFormat(PixelFormat.TRANSLUCENT);

        forceMode = getIntent().getIntExtra("FORCEMODE", 0);
        hicamMode = getIntent().getBooleanExtra("HICAM_MODE", false);

        nodeInfo = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        deviceKind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        cameraDevice = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA");
        connectMode = getIntent().getIntExtra("CONNECT_MODE", 0);
        if (hicamMode) {
            hicamUid = getIntent().getStringExtra("HICAM_UID");
            hicamUser = getIntent().getStringExtra("HICAM_USER");
            hicamPassword = getIntent().getStringExtra("HICAM_PASSWORD");
        }

        // Missing extras get defaults, an empty node and a device of type 318, so later code can
        // use both without null checks.
        if (nodeInfo == null) {
            nodeInfo = new GuardedConnection.SessionData();
        }
        if (device == null) {
            device = new DeviceRecord((short) 318);
        }
        // The snapshot is taken before anything can change device.
        deviceSnapshot = device.copy();

        // levelByte 1 picks the horizontal layout. The same lookups follow, so both layouts must
        // define every id used below.
        if (device.doorInfo.levelByte == 1) {
            setContentView(R.layout.activity_user_overheaddoor2_config_rswa_horizontal);
        } else {
            setContentView(R.layout.activity_user_overheaddoor2_config_rswa);
        }

        if (hicamMode) {
            HiCamManager hcMgr = HiCamManager.getInstance();
            hcMgr.init(this);
        }
        dialogHelper = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this, device);
        userAccount = new SettingsStore(getApplicationContext());

        // Receive_Foreground is activated only for deviceTypeCode 318.
        if (device.deviceTypeCode == 318) {
            foregroundReceiver.setActive(true);
        }

        ImageView back = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_config);
        ImageView home = (ImageView) findViewById(R.id.imgHome_user_overheaddoor_config);
        ImageView setup = (ImageView) findViewById(R.id.imgSetup_user_overheaddoor_config);
        ImageView history = (ImageView) findViewById(R.id.imgHistory_user_overheaddoor_config);

        videoTopLayout = (RelativeLayout) findViewById(R.id.rlayoutVideoTop_user_overheaddoor_config);
        videoContainer = (LinearLayout) findViewById(R.id.llayoutVideo_user_overheaddoor_config);
        upButton = (ImageView) findViewById(R.id.imgUp_user_overheaddoor_config);
        pauseButton = (ImageView) findViewById(R.id.imgPause_user_overheaddoor_config);
        downButton = (ImageView) findViewById(R.id.imgDown_user_overheaddoor_config);
        addVideoView = (ImageView) findViewById(R.id.imgAddVideo_user_overheaddoor_config);

        nameText = (TextView) findViewById(R.id.txtName_user_overheaddoor_config);
        sensor1Text = (TextView) findViewById(R.id.txtSW_user_overheaddoor_config);
        sensor2Text = (TextView) findViewById(R.id.txtSW2_user_overheaddoor_config);
        lockToggle = (ToggleButton) findViewById(R.id.togglebtnLock_user_overheaddoor_config);
        switch1Toggle = (ToggleButton) findViewById(R.id.togglebtnSW_user_overheaddoor_config);
        switch2Toggle = (ToggleButton) findViewById(R.id.togglebtnSW2_user_overheaddoor_config);
        TextView sensor1Label = (TextView) findViewById(R.id.txtSensor1_user_overheaddoor_config);
        TextView sensor2Label = (TextView) findViewById(R.id.txtSensor2_user_overheaddoor_config);
        sensor3Text = (TextView) findViewById(R.id.txtSensor3_user_overheaddoor_config);

        sensor1Light = (ImageView) findViewById(R.id.imgSensorlight1_user_overheaddoor_config);
        ImageView sensor2Light = (ImageView) findViewById(R.id.imgSensorlight2_user_overheaddoor_config);
        sensor3Light = (ImageView) findViewById(R.id.imgSensorlight3_user_overheaddoor_config);

        LinearLayout guardLayout = (LinearLayout) findViewById(R.id.llayoutGuard_user_overheaddoor_config);
        guardText = (TextView) findViewById(R.id.txtGuard_user_overheaddoor_config);
        guardIcon = (ImageView) findViewById(R.id.imgGuard_user_overheaddoor_config);

        videoToolsLayout = (LinearLayout) findViewById(R.id.llayoutVideoTools_user_overheaddoor_config);
        soundButton = (ImageView) findViewById(R.id.imgSound_user_overheaddoor_config);
        talkButton = (ImageView) findViewById(R.id.imgTalk_user_overheaddoor_config);
        addVButton = (ImageView) findViewById(R.id.imgAddV_user_overheaddoor_config);

        upLandButton = (ImageView) findViewById(R.id.imgUpLand_user_overheaddoor_config);
        pauseLandButton = (ImageView) findViewById(R.id.imgPauseLand_user_overheaddoor_config);
        downLandButton = (ImageView) findViewById(R.id.imgDownLand_user_overheaddoor_config);

        switch1LandToggle = (ToggleButton) findViewById(R.id.togglebtnSWLand_user_overheaddoor_config);
        switch2LandToggle = (ToggleButton) findViewById(R.id.togglebtnSW2Land_user_overheaddoor_config);

        titleLayout = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_overheaddoor_config);
        nameLayout = (RelativeLayout) findViewById(R.id.rlayoutName_user_overheaddoor_config);
        ctrlLandLayout = (LinearLayout) findViewById(R.id.llayoutCtrlLand_user_overheaddoor_config);

        intraToolLayout = (LinearLayout) findViewById(R.id.llayoutIntraTool_user_overheaddoor_config);
        bottomToolLayout = (LinearLayout) findViewById(R.id.llayoutBottomTool_user_overheaddoor_config);

        deviceUpdated = false;
        resumedOnce = false;

        // levelByte 2 hides the portrait up and down buttons; the landscape ones are left alone.
        if (device.doorInfo.levelByte == 2) {
            upButton.setVisibility(View.INVISIBLE);
            downButton.setVisibility(View.INVISIBLE);
        }
        // The role comes from the node field that matches the kind: kind for 1, flags for 2 and
        // level for 3, with 0 for any other kind. The app-wide mainActive flag raises it to 1.
        if (deviceKind != 0) {
            userRole = 0;
            switch (deviceKind) {
                case 1:
                    userRole = nodeInfo.kind;
                    break;
                case 2:
                    userRole = nodeInfo.flags;
                    break;
                case 3:
                    userRole = nodeInfo.level;
                    break;
            }
            if (ApplicationIOTNoGroup.getInstance().mainActive) {
                userRole = 1;
            }
            if (userRole != 1) {
                setup.setVisibility(View.INVISIBLE);
            }
        } else {
            userRole = 1;
        }

        // HiCamera state starts from false at every creation.
        cameraViewAdded = false;
        liveShowing = false;
        cameraConnected = false;
        speakerOn = false;
        talking = false;

        // deviceKind 0 gets fixed ids of 77, deviceTypeCode 302 and a fixed name. No command is ever sent
        // for it.
        if (deviceKind == 0) {
            device.sequence = 77L;
            device.macAddress = 77L;
            device.deviceTypeCode = 302;
            nameText.setText("鐵捲門1號");
        }
        // First draw, from the intent's device, before any status reply arrives; the guard icon
        // waits for onConnectComplete or a status record.
        refreshStatusViews();
        back.setClickable(true);
        back.setOnClickListener(clickListener);
        home.setClickable(true);
        home.setOnClickListener(clickListener);
        setup.setClickable(true);
        setup.setOnClickListener(clickListener);
        history.setClickable(true);
        history.setOnClickListener(clickListener);

        lockToggle.setClickable(true);
        lockToggle.setOnClickListener(clickListener);
        sensor1Light.setClickable(true);
        sensor1Light.setOnClickListener(clickListener);

        upButton.setClickable(true);
        upButton.setOnClickListener(clickListener);
        pauseButton.setClickable(true);
        pauseButton.setOnClickListener(clickListener);
        downButton.setClickable(true);
        downButton.setOnClickListener(clickListener);

        switch1Toggle.setClickable(true);
        switch1Toggle.setOnClickListener(clickListener);
        switch2Toggle.setClickable(true);
        switch2Toggle.setOnClickListener(clickListener);
        guardIcon.setClickable(true);
        guardIcon.setOnClickListener(clickListener);

        pauseLandButton.setClickable(true);
        pauseLandButton.setOnClickListener(clickListener);
        downLandButton.setClickable(true);
        downLandButton.setOnClickListener(clickListener);
        upLandButton.setClickable(true);
        upLandButton.setOnClickListener(clickListener);

        switch1LandToggle.setClickable(true);
        switch1LandToggle.setOnClickListener(clickListener);
        switch2LandToggle.setClickable(true);
        switch2LandToggle.setOnClickListener(clickListener);

        soundButton.setClickable(true);
        soundButton.setOnClickListener(clickListener);
        talkButton.setClickable(true);
        talkButton.setOnClickListener(clickListener);
        // The talk button has both listeners: touch drives push-to-talk and click ends talking.
        talkButton.setOnTouchListener(touchListener);
        addVButton.setClickable(true);
        addVButton.setOnClickListener(clickListener);
        // The video area uses a long press for camera settings and touch for the overlay timer.
        videoTopLayout.setOnLongClickListener(longclickListener);
        videoTopLayout.setOnTouchListener(touchListener);

    }

    @Override
    protected void onDestroy() {
        // Releases the settings store and the dialog. It then blocks the calling thread for one
        // second, after HiCamManager.uninit in HiCamera mode or when a camera device was given;
        // otherwise it returns at once.
        super.onDestroy();
        if (userAccount != null) {
            userAccount.close();
        }
        dialogHelper.release();
        if (hicamMode) {
            HiCamManager hcMgr = HiCamManager.getInstance();
            hcMgr.uninit();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (cameraDevice == null) {
            return;
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Kind 0 never connected, so only the receiver, the retry helper and the dialog are
        // cleaned up.
        if (deviceKind != 0) {
            try {
                setWakeLock(false);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Stops touchLoop and stateLoop through the shared flag.
            stopRequested = true;
            if (touchThread != null && touchThread.isAlive()) {
                touchThread.interrupt();
            }
            if (hicamMode) {
                if (hiCamera != null) {
                    // speakerOn is cleared together with talking, because startTalk already
                    // stopped listening and the next check must not stop it again.
                    if (talking) {
                        talking = false;
                        speakerOn = false;
                        talkButton.setImageResource(R.drawable.img_camhi_small_talk_off);
                        hiCamera.stopTalk();
                    }
                    if (speakerOn) {
                        speakerOn = false;
                        soundButton.setImageResource(R.drawable.img_camhi_small_speaker_off);
                        hiCamera.stopListening();
                    }
                }
                stopHiCam();
            } else {
                stopStream();
                if (connectMode > 0) {
                    // In relay mode a close request (kind 7) is sent unless stateLoop has already
                    // completed, and then the relay task is removed.
                    if (sessionDone == false && cameraDevice != null) {
                        NetMessage msg = new NetMessage();
                        NetClient netSender = NetClient.getInstance();
                        msg.flags2 = 96;
                        NetMessage.KeyedBlock p = new NetMessage.KeyedBlock();
                        p.header.sessionId = cameraDevice.sequence;
                        p.header.timestamp = cameraDevice.macAddress;
                        p.header.flags = cameraDevice.kind;
                        p.header.port = cameraDevice.deviceTypeCode;
                        p.kind = 7;
                        p.body = Arrays.copyOf(NetworkUtils.getPhoneId(this).getBytes(), 24);
                        if (connectMode == 0) {
                            p.tail = 1;
                        } else if (connectMode == 1) {
                            p.tail = 2;
                        } else {
                            p.tail = 0;
                        }
                        msg.buffer = p.toBytes();
                        msg.subtype = 45;
                        netSender.sendData(msg.toBytes());
                    }
                    dialogHelper.dismiss();
                    stopRelay();
                }
            }
            // Disconnects for every connected kind. The next onResume reconnects, or closes the
            // screen if no activity result came in between.
            NetClient.getInstance().disconnect();
        }
        // Unregistered for every kind, matching the register in onResume.
        foregroundReceiver.unregister();

        // Dropping the helper means the first failure after resuming starts a new retry instead of
        // being final.
        if (connectRetry != null) {
            connectRetry.stop();
            connectRetry = null;
        }
        dialogHelper.release();
    }

    @Override
    protected void onResume() {
        // A second resume without an activity result closes the screen with -77, since onPause has
        // already torn the connection down.
        super.onResume();
        if (resumedOnce == true) {
            setResult(-77);
            finish();
            return;
        }
        resumedOnce = true;
        foregroundReceiver.register();
        // Per-session flags and thread references are reset so that nothing from the previous
        // session carries over.
        exitRequested = false;
        mediaConnected = false;
        addVideoView.setVisibility(View.INVISIBLE);
        connectFailed = false;
        sessionDone = false;
        touchThread = null;
        pollThread = null;
        backThread = null;

        NetClient client;
        if (deviceKind != 0) {
            requestDeviceState();
            // Only this device's macAddress is passed as the id list.
            long[] id = {device.macAddress};
            int mode = forceMode;
            client = NetClient.getInstance();

            // The rest of the set-up runs in connectListener once the node answers.
            if (mode == 2) {
                client.connect(getApplicationContext(), nodeInfo, deviceKind, id, dataListener, connectListener, 1);
            } else {
                client.connect(getApplicationContext(), nodeInfo, deviceKind, id, dataListener, connectListener);
            }
        }
    }

    /**
     * The notification id is device.macAddress cast to int, which keeps its low 32 bits; macAddress
     * 0x100000005 cancels id 5. Id 1 is used when there is no device.
     */
    @Override
    protected void onStart() {
        super.onStart();
        NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (device != null) {
            m.cancel((int) device.macAddress);
        } else {
            m.cancel(1);
        }
        // Applies the layout for the current orientation at every start; onConfigurationChanged
        // handles rotations while the screen runs.
        updateLayoutForOrientation();
    }

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {

        // Adopts the session as nodeInfo and deviceKind. Unless a child just returned a device,
        // the record with equal sequence, macAddress and kind is copied from the list that matches
        // this kind.
        @Override
        public void onConnectComplete(GuardedConnection.SessionData session, final int kind) {
            if (session == null) {
                return;
            }
            // A completed connection ends any retry, so the next failure counts as a first failure
            // again.
            connectRetry = null;
            dialogHelper.dismiss();

            NetClient client = NetClient.getInstance();
            nodeInfo = session;
            deviceKind = kind;

            if (deviceUpdated == false) {
                ArrayList<DeviceRecord> devices = null;
                if (kind == 1) {
                    devices = nodeInfo.lineItems;
                } else if (kind == 3) {
                    devices = nodeInfo.frames;
                } else if (kind == 2) {
                    devices = nodeInfo.history;
                }
                if (devices != null) {
                    for (DeviceRecord d : devices) {
                        if (d.sequence != device.sequence) continue;
                        if (d.macAddress != device.macAddress) continue;
                        if (d.kind != device.kind) continue;
                        device.assign(d);
                        deviceSnapshot = device.copy();

                        refreshStatusViews();
                        refreshGuardState();
                        break;
                    }
                }
            } else {
                deviceUpdated = false;
            }

            // Service states other than 2 and 3 show the error-mode alert with exit, but the
            // set-up continues behind it.
            int status = client.getServiceState();
            if (status != 2 && status != 3) {
                dialogHelper.setNegativeListener(exitClickListener);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true,
                        getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_errormode));
            }
            // Takes the channel entries with keys "1" and "2" as the two switches and stops once
            // both are found; if a key is absent, the earlier value stays.
            for (int i = 0; i < device.alarmInfo.addCams.length; ++i) {
                if (device.alarmInfo.addCams[i] == null) {
                    continue;
                }
                String s = NetworkUtils.bytesToString(device.alarmInfo.addCams[i].channelKey);
                if (s.equals("1")) {
                    sensor1Info = device.alarmInfo.addCams[i];
                } else if (s.equals("2")) {
                    sensor2Info = device.alarmInfo.addCams[i];
                }
                if (sensor1Info != null && sensor2Info != null) {
                    break;
                }
            }

            // A sensor3Name that is null, "" or "0" means no primary accessory. Otherwise the
            // accessory with that name becomes sensorInfo.
            if (device.alarmInfo.sensor3Name != null) {
                if (!device.alarmInfo.sensor3Name.equals("") && !device.alarmInfo.sensor3Name.equals("0")) {

                    for (int i = 0; i < device.alarmInfo.accessories.length; ++i) {
                        if (device.alarmInfo.accessories[i] == null) {
                            continue;
                        }
                        String s = NetworkUtils.bytesToString(device.alarmInfo.accessories[i].name);
                        if (device.alarmInfo.sensor3Name.equals(s)) {
                            sensorInfo = device.alarmInfo.accessories[i];
                            break;
                        }
                    }
                }
            }

            // Kind 2 sends the node request only when the node's dirty flag is false.
            if (deviceKind == 2) {
                if (nodeInfo.dirty == false) {
                    sendNodeRequest(nodeInfo);
                }
            }

            requestStatus();

            // Starts media: HiCamera when hicamMode is set, the relay loop when connectMode is not
            // 0, and a direct stream otherwise. The wake lock is taken only when a camera device
            // exists.
            if (hicamMode) {
                if (cameraDevice != null) {
                    startHiCam(hicamUid, hicamUser, hicamPassword);

                    setWakeLock(true);
                }
            } else {
                if (connectMode != 0) {
                    requestDeviceState();
                    if (cameraDevice != null) {
                        // An old loop is interrupted and waited for before the shared state is
                        // reset, so only one loop drives connectState.
                        if (pollThread != null && pollThread.isAlive()) {
                            pollThread.interrupt();
                            stopRequested = true;
                            while (pollThread.isAlive()) ;
                        }
                        connectState = STATE_START;
                        pollThread = null;
                        stopRequested = false;
                        stateTicks = 0;
                        pollThread = new Thread(stateLoop);
                        pollThread.start();
                    }
                    // Returns here and skips the final requestDeviceState, which was already sent
                    // above.
                    return;
                } else if (cameraDevice != null) {
                    boolean bSuccess;
                    // deviceTypeCode 19 uses the configured RTSP host; all others use
                    // auxiliaryInfo.guildName.
                    if (cameraDevice.deviceTypeCode == 19) {
                        bSuccess = startRtspStream(cameraDevice.cameraInfo.rtspHost);
                    } else {
                        bSuccess = startDirectStream(cameraDevice.auxiliaryInfo.guildName);
                    }

                    if (bSuccess == false) {
                        Toast.makeText(getApplicationContext(), "連結失敗", Toast.LENGTH_SHORT).show();
                    }
                    setWakeLock(true);
                }
            }
            requestDeviceState();
        }

        // Failures for another node or another kind are ignored. The others stop the workers and
        // the media. A failure while a retry helper exists, or a reason of 10000 or more, is
        // final; otherwise a ConnectWaiter retries.
        @Override
        public void onConnectFail(int reason, GuardedConnection.SessionData session, int kind) {
            if (session == null) {
                return;
            }
            if (session.timestamp != nodeInfo.timestamp) {
                return;
            }
            if (deviceKind != kind) {
                return;
            }
            stopRequested = true;
            if (touchThread != null && touchThread.isAlive()) {
                touchThread.interrupt();
            }
            if (hicamMode) {

                stopHiCam();
            } else {
                connectAborted = true;
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                }
                if (backThread != null && backThread.isAlive()) {
                    backThread.interrupt();
                }
                stopStream();
            }
            // Reason 3 with connectRetry set becomes 10003, and the alert shows the text for 3;
            // reason 3 with no helper starts a retry instead.
            int errorCode = reason;
            // a failure during a retry is final
            if (connectRetry != null) {
                errorCode += 10000;
            }
            if (errorCode >= 10000) {
                dialogHelper.dismiss();
                dialogHelper.setNegativeListener(exitClickListener);
                dialogHelper.setPositiveListener(null);
                dialogHelper.showAlert(true,
                        getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), errorCode - 10000));
            } else {
                // A retry that is already running absorbs further failures.
                if (connectRetry != null && connectRetry.isRunning() == true) {
                    return;
                }

                // The spinner is shown only when no dialog is up, so an alert already on screen
                // stays.
                if (dialogHelper.isShowing() == false) {
                    dialogHelper.showSpinner();
                }

                long[] id = {device.macAddress};
                // The helper gets the same id list and listeners that onResume passed to connect.
                connectRetry = new ConnectWaiter(ActivityUserOverheaddoor2RSWAConfig.this, errorCode,
                        nodeInfo, deviceKind, id,
                        dataListener, connectListener);
                connectRetry.start();
            }

        }

        // Relay failure, with a negative code or task 51501: video stops, stateLoop is sent to
        // disconnect, and connectFailed makes it end with the failure alert.
        @Override
        public void onLargeDataFail(String s, final int code) {
            if (code < 0 || code == 51501) {
                stopStream();
                connectState = STATE_DISCONNECT_START;
                stateTicks = 0;
                connectFailed = true;
            }
        }
    };

    NetClient.RecvListener dataListener = new NetClient.RecvListener() {

        @Override
        public void onLargeDataRecv(String address, int port, byte[] data) {
            if (port == 51501) {
                // A 262-byte frame that starts with 0x24, 0x00, 0x69 sets up the bridge and the
                // player on the main thread; any other 51501 data goes to the bridge.
                if ((data.length == 262) && (data[0] == 0x24) && (data[1] == 0x00) && (data[2] == 0x69)) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The bridge is created only when alarmInfo.ids[0] is non-zero and no
                            // bridge exists yet, and it is given this same listener.
                            if (device.alarmInfo.ids[0] != 0 && localProxy == null) {
                                localProxy = new TcpBridge(5999);
                                localProxy.setDataListener(dataListener);
                            }
                            // A player that already exists is left running.
                            if (rtspPlayer == null) {
                                if (cameraDevice != null) {
                                    boolean bSuccess;
                                    if (cameraDevice.deviceTypeCode == 19) {
                                        bSuccess = startRtspStream("127.0.0.1");
                                    } else {
                                        bSuccess = startDirectStream("127.0.0.1");
                                    }
                                    if (bSuccess == false) {
                                        Toast.makeText(getApplicationContext(), "Video Connect Fail", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // A local copy, so a concurrent stopStream that sets localProxy to null cannot
                    // cause a null call between the check and the use.
                    TcpBridge proxy = localProxy;
                    if (proxy != null) {
                        proxy.send(data);
                    }
                }
            } else if (port == 5999) {
                NetClient.getInstance().sendTaskData(51501, data);
            }
        }

        // For control packets, datas[1] selects the group and datas[2] the type. Packets for
        // another kind are dropped, as are kind 1 or 3 packets with no session. Most handled types
        // check the header against deviceSnapshot or the node before acting.
        @Override
        public void onRecv(byte[] datas, GuardedConnection.SessionData session, int kind, int port) {
            if (kind != deviceKind) {
                return;
            }
            if ((kind == 1) && (session == null)) {
                return;
            }
            if ((kind == 3) && (session == null)) {
                return;
            }
            switch (datas[1]) {
                case 3:
                    switch (datas[2]) {
                        case 8:
                        case 13: {
                            // Types 8 and 13 parse the same buffer twice, once as an accessory and
                            // once as a channel entry; p1.kind 2 marks a channel entry and any
                            // other kind an accessory.
                            NetMessage msg = new NetMessage(datas);
                            NetMessage.AccessoryInfo p1 = new NetMessage.AccessoryInfo();
                            NetMessage.AddCamAccount p2 = new NetMessage.AddCamAccount();
                            p1.fromBytes(msg.buffer);
                            p2.fromBytes(msg.buffer);
                            int ch = 0;
                            if (p1.kind == 2) {
                                ch = 1;
                            }
                            NetMessage.Header h = p1.header;
                            // Entries for other devices are skipped by comparing sessionId,
                            // macAddress and kind with the snapshot.
                            if (h.sessionId != deviceSnapshot.sequence) {
                                break;
                            }
                            if (h.timestamp != deviceSnapshot.macAddress) {
                                break;
                            }
                            if (h.flags != deviceSnapshot.kind) {
                                break;
                            }
                            boolean bUpdated = false;
                            boolean empty = false;
                            // Type 13 with status 0, kind 0 and a name of "0" or empty clears both
                            // arrays.
                            if (ch == 0) {
                                if (datas[2] == 13) {
                                    if (p1.status == 0) {
                                        if (p1.kind == 0) {
                                            String name = NetworkUtils.bytesToString(p1.name);
                                            if (name.equals("0") || name.equals("")) {
                                                empty = true;
                                            }
                                        }
                                    }
                                }
                            }

                            if (empty == true) {
                                Arrays.fill(device.alarmInfo.accessories, null);
                                Arrays.fill(device.alarmInfo.addCams, null);
                                bUpdated = true;
                            } else if (ch == 1) {
                                String sname = NetworkUtils.bytesToString(p2.channelKey);
                                int emptySlot = -1;
                                boolean bNoHang = false;
                                for (int x = 0; x < device.alarmInfo.addCams.length; ++x) {
                                    if (device.alarmInfo.addCams[x] == null) {
                                        if (emptySlot < 0) {
                                            emptySlot = x;
                                        }
                                        continue;
                                    }
                                    String name = NetworkUtils.bytesToString(device.alarmInfo.addCams[x].channelKey);
                                    if (sname.equals(name) == false) {
                                        continue;
                                    }
                                    bNoHang = true;
                                    if (p2.matches(device.alarmInfo.addCams[x]) == true) {
                                        break;
                                    }
                                    device.alarmInfo.addCams[x] = p2.copy();
                                    if (sname.equals("1")) {
                                        sensor1Info = device.alarmInfo.addCams[x];
                                        bUpdated = true;
                                    } else if (sname.equals("2")) {
                                        sensor2Info = device.alarmInfo.addCams[x];
                                        bUpdated = true;
                                    }
                                    break;
                                }

                                if (bNoHang == false) {
                                    if (emptySlot >= 0) {
                                        device.alarmInfo.addCams[emptySlot] = p2.copy();
                                        if (sname.equals("1")) {
                                            sensor1Info = device.alarmInfo.addCams[emptySlot];
                                            bUpdated = true;
                                        } else if (sname.equals("2")) {
                                            sensor2Info = device.alarmInfo.addCams[emptySlot];
                                            bUpdated = true;
                                        }
                                    }
                                }
                            } else {
                                // Accessories follow the same update-or-insert rule, keyed by
                                // name. Only the accessory named sensor3Name becomes sensorInfo
                                // and triggers a redraw.
                                String name = NetworkUtils.bytesToString(p1.name);
                                int emptySlot = -1;
                                boolean bNoHang = false;
                                for (int x = 0; x < device.alarmInfo.accessories.length; ++x) {
                                    if (device.alarmInfo.accessories[x] == null) {
                                        if (emptySlot < 0) {
                                            emptySlot = x;
                                        }
                                        continue;
                                    }
                                    if (name.equals(NetworkUtils.bytesToString(device.alarmInfo.accessories[x].name)) == false) {
                                        continue;
                                    }
                                    bNoHang = true;
                                    if (p1.matches(device.alarmInfo.accessories[x]) == true) {
                                        break;
                                    }
                                    device.alarmInfo.accessories[x] = p1.copy();
                                    if (device.alarmInfo.sensor3Name.equals(name) == true) {
                                        sensorInfo = device.alarmInfo.accessories[x];
                                        bUpdated = true;
                                    }
                                    break;
                                }

                                if (bNoHang == false) {
                                    if (emptySlot >= 0) {
                                        device.alarmInfo.accessories[emptySlot] = p1.copy();
                                        if (device.alarmInfo.sensor3Name.equals(name) == true) {
                                            sensorInfo = device.alarmInfo.accessories[emptySlot];
                                            bUpdated = true;
                                        }
                                    }
                                }
                            }

                            if (bUpdated) {
                                refreshSensorViews();
                            }
                            return;
                        }
                    }
                    break;
                case 0:
                    switch (datas[2]) {
                        case 28:
                        case 66: {
                            // Types 28 and 66 carry a full record for this device, which is
                            // accepted only when its header equals the snapshot.
                            NetMessage msg = new NetMessage(datas);
                            NetMessage.FullRecord p = new NetMessage.FullRecord();
                            p.fromBytes(msg.buffer);
                            if (deviceSnapshot.equals(p.header) == false) {
                                break;
                            }
                            // Type 66 also ends the guard spinner, but only when guardTimeout is
                            // the spinner's listener, so other dialogs stay up.
                            if (datas[2] == 66) {
                                if (dialogHelper.isShowing() == true) {
                                    if (guardTimeout.equals(dialogHelper.getTimeoutListener()) == true) {
                                        dialogHelper.dismiss();
                                    }
                                }
                            }
                            DeviceRecord d = new DeviceRecord((short) 0);
                            d.loadFromPacket(p);
                            // bChange compares the new record with the snapshot using the port
                            // code. While any dialog is showing, a change reported by type 28 does
                            // not redraw, but device and the snapshot are still updated.
                            boolean bChange = (d.matchesByCode(deviceSnapshot, p.header.port) == false);
                            if (bChange == true && dialogHelper.isShowing() == true) {
                                if (datas[2] == 28) {
                                    bChange = false;
                                }
                            }

                            device.loadFromPacket(p);
                            deviceSnapshot = device.copy();

                            if (bChange == true) {
                                refreshStatusViews();
                                refreshGuardState();
                            }
                            return;
                        }
                        case -55:
                        case -52: {
                            // -55 and -52 are the bytes 0xC9 and 0xCC read as signed values. The
                            // key block updates device and the snapshot alike, without a redraw.
                            NetMessage msg = new NetMessage(datas);
                            NetMessage.KeyBlock p = new NetMessage.KeyBlock();
                            p.fromBytes(msg.buffer);
                            NetMessage.Header h = p.header;
                            if (h.sessionId != deviceSnapshot.sequence
                                    || h.timestamp != deviceSnapshot.macAddress
                                    || h.flags != deviceSnapshot.kind) {
                                break;
                            }
                            device.loadFromKeyBlock(p);
                            deviceSnapshot.loadFromKeyBlock(p);
                            return;
                        }
                        case 97: {
                            // Type 97 answers the relay open request and has no device check.
                            // minor 0 shows the connection-failure alert. A kind-6 pair marks the
                            // session open, and status 1 shows the in-use alert.
                            NetMessage msg = new NetMessage(datas);
                            NetMessage.LargeRecord ev = new NetMessage.LargeRecord();
                            ev.fromBytes(msg.buffer);
                            NetMessage.BytePair ex = new NetMessage.BytePair();
                            ex.readFrom(ev.payload, 0);
                            if (ev.minor == 0) {
                                dialogHelper.setNegativeListener(retryClickListener);
                                dialogHelper.setPositiveListener(null);
                                dialogHelper.showAlert(true,
                                        getString(R.string.dialog_title_message),
                                        getString(R.string.act_user_doorbell_media_mediaConnFail));
                                break;
                            }
                            if (ex.kind == 6) {
                                mediaConnected = true;
                                if (ex.status == 1) {
                                    dialogHelper.setNegativeListener(retryClickListener);
                                    dialogHelper.setPositiveListener(null);
                                    dialogHelper.showAlert(true,
                                            getString(R.string.dialog_title_message),
                                            getString(R.string.act_user_doorbell_media_mediaConnUsed));
                                    break;
                                }
                                // A failure recorded in the meantime turns the open into an
                                // immediate disconnect.
                                if (connectFailed) {
                                    connectState = STATE_DISCONNECT_START;
                                } else {
                                    // Opens relay task 51501 and sends the stream request over it.
                                    // Mode 2 sends the user id with this device's sequence and
                                    // macAddress (subtype 24). Mode 1 sends the camera's ids and
                                    // its 24-byte zero-padded address (subtype 40).
                                    requestMediaConnection();
                                    setWakeLock(true);
                                    msg = new NetMessage();
                                    msg.flags2 = 0x68;
                                    if (connectMode == 2) {
                                        NetMessage.Counters p = new NetMessage.Counters();
                                        p.first = userAccount.getIdentifyId();
                                        p.second = device.sequence;
                                        p.third = device.macAddress;
                                        msg.buffer = p.toBytes();
                                        msg.subtype = 24;
                                        byte[] bytesToSend = msg.toBytes();
                                        NetClient.getInstance().sendTaskData(51501, bytesToSend);
                                    } else if (connectMode == 1) {
                                        NetMessage.LongPairBlock p = new NetMessage.LongPairBlock();
                                        p.firstId = cameraDevice.sequence;
                                        p.secondId = cameraDevice.macAddress;
                                        if (cameraDevice.deviceTypeCode == 19) {
                                            p.payload = Arrays.copyOf(cameraDevice.cameraInfo.rtspHost.getBytes(), 24);
                                        } else {
                                            p.payload = Arrays.copyOf(cameraDevice.auxiliaryInfo.guildName.getBytes(), 24);
                                        }
                                        msg.buffer = p.toBytes();
                                        msg.subtype = 40;
                                        byte[] bytesToSend = msg.toBytes();
                                        NetClient.getInstance().sendTaskData(51501, bytesToSend);
                                    }
                                    // IDLE stops the repeated open requests; stateLoop then waits
                                    // for an exit request.
                                    connectState = STATE_IDLE;
                                }
                                stateTicks = 0;
                            } else if (ex.kind == 7) {
                                mediaConnected = false;
                            }
                        }
                        break;
                        case 126: {
                            // Handled only for kind 2: minor 1 with this node's id shows the
                            // failure text for code 4 and offers exit.
                            if (deviceKind != 2) {
                                break;
                            }
                            NetMessage msg = new NetMessage(datas);
                            NetMessage.LargeRecord ev = new NetMessage.LargeRecord();
                            ev.fromBytes(msg.buffer);
                            if (ev.minor != 1) {
                                break;
                            }
                            if (ev.id != nodeInfo.timestamp) {
                                break;
                            }
                            dialogHelper.dismiss();
                            dialogHelper.setNegativeListener(exitClickListener);
                            dialogHelper.setPositiveListener(null);

                            String errorText = ConnectFailText.getConnectFailText(getApplicationContext(), 0x04);
                            dialogHelper.showAlert(true,
                                    getString(R.string.dialog_title_message),
                                    errorText);
                        }
                        break;
                        case 118: {
                            NetMessage msg = new NetMessage(datas);
                            NetMessage.FlagBlock e = new NetMessage.FlagBlock();
                            e.fromBytes(msg.buffer);
                            // Flag 0 for this device shows the failure text for code 4 and offers
                            // exit. For the camera, matched by macAddress only, it stops the stream,
                            // sends the close request in relay mode, blacks the screen and keeps
                            // the activity open. Other devices are ignored.
                            if (e.flag != 0) {
                                break;
                            }
                            if ((device.sequence != e.header.sessionId)
                                    || (device.macAddress != e.header.timestamp)) {
                                // not this device: the camera may have gone offline
                                if (cameraDevice != null && cameraDevice.macAddress == e.header.timestamp) {
                                    // Stops touchLoop and stateLoop through the shared flag before
                                    // stopping video.
                                    stopRequested = true;
                                    if (touchThread != null && touchThread.isAlive()) {
                                        touchThread.interrupt();
                                    }
                                    stopStream();

                                    // The same close request as kind 7 in stateLoop's DISCONNECT
                                    // step, followed by removing the relay task.
                                    if (connectMode > 0) {
                                        msg = new NetMessage();
                                        msg.flags2 = 96;
                                        NetMessage.KeyedBlock p = new NetMessage.KeyedBlock();
                                        p.header.sessionId = cameraDevice.sequence;
                                        p.header.timestamp = cameraDevice.macAddress;
                                        p.header.flags = cameraDevice.kind;
                                        p.header.port = cameraDevice.deviceTypeCode;
                                        p.kind = 7;
                                        p.body = Arrays.copyOf(NetworkUtils.getPhoneId(ActivityUserOverheaddoor2RSWAConfig.this).getBytes(), 24);
                                        if (connectMode == 0) {
                                            p.tail = 1;
                                        } else if (connectMode == 1) {
                                            p.tail = 2;
                                        } else {
                                            p.tail = 0;
                                        }
                                        msg.buffer = p.toBytes();
                                        msg.subtype = 45;
                                        NetClient netSender = NetClient.getInstance();
                                        netSender.sendData(msg.toBytes());

                                        dialogHelper.dismiss();
                                        stopRelay();
                                    }
                                    if (glRender != null) {
                                        glRender.setBlackScreen();
                                        glRender.requestFresh();
                                    }
                                    Toast.makeText(getApplicationContext(), "連結異常", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }
                            dialogHelper.dismiss();
                            dialogHelper.setNegativeListener(exitClickListener);
                            dialogHelper.setPositiveListener(null);
                            String errorText = ConnectFailText.getConnectFailText(getApplicationContext(), 0x04);
                            dialogHelper.showAlert(true,
                                    getString(R.string.dialog_title_message),
                                    errorText);
                        }
                        break;
                    }
                    break;
            }
        }
    };
}
