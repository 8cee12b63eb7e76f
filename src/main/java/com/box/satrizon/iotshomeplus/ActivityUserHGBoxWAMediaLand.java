/*
 * Shows up to four camera streams, either as a grid of two rows with two tiles each or as one
 * selected camera on its own, and lets the user control the selected camera's speaker, talk, HD/SD
 * quality and pan/tilt. onResume connects the shared NetClient to the node and kind taken from the
 * intent. When that connection completes, each non-null camera record gets a HiCamera that is
 * connected. The per-camera callbacks then start the live show when the session reports state 4,
 * and reveal the monitor through the handler when an IO message of type 4097 arrives. Four
 * parallel arrays indexed 0 to 3 hold per-camera state, shared by the click, touch and gesture
 * listeners, and selectedIndex picks the slot the controls act on. Connection failures either
 * retry through a ConnectWaiter or end in an alert whose button finishes the activity with result
 * -77.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppDatabase;
import app.util.AppLogger;

public class ActivityUserHGBoxWAMediaLand extends Activity
{
    final static String TAG = "ActivityUserHGBoxWAMediaLand";

    /**
     * Its macAddress is the only device id passed to NetClient.connect in onResume and to the
     * retry task in onConnectFail. It must be present in the intent, since onResume dereferences
     * it.
     */
    private DeviceRecord device;
    private DialogHelper progressDialog;
    private Receive_Foreground foregroundReceiver;
    /**
     * Retry task created by onConnectFail and cleared by onConnectComplete and onPause. While it
     * is non-null, the next failure is treated as final.
     */
    private ConnectWaiter connectTask;
    /**
     * Set on every onResume and cleared only by onActivityResult with a code above -77. If it is
     * still set at the next onResume, the activity finishes with -77 instead of reconnecting.
     */
    private boolean resultPending;
    /**
     * Starts from the KIND extra and is replaced by the kind reported on completion. Receive and
     * failure callbacks carrying any other kind are ignored.
     */
    private int connectKind;
    /**
     * True only when this activity ran HiCamManager init, so onDestroy uninitialises only what it
     * initialised itself.
     */
    private boolean ownsSdkInit;
    private AppDatabase sessionHelper;

    /**
     * The upper row holds tiles 0 and 1 and the lower row holds tiles 2 and 3. Each tile layout
     * wraps one monitor, and slot i of the arrays below draws into monitor0(i+1).
     */
    LinearLayout upperHalf;
    RelativeLayout layoutMedia01;
    HiGLMonitor monitor01;
    RelativeLayout layoutMedia02;
    HiGLMonitor monitor02;
    LinearLayout bottomHalf;
    RelativeLayout layoutMedia03;
    HiGLMonitor monitor03;
    RelativeLayout layoutMedia04;
    HiGLMonitor monitor04;

    /**
     * The four arrow areas get both a touch listener and a click listener. A press sends a
     * movement command, and the click produced on release sends the stop command.
     */
    LinearLayout directionPad;
    LinearLayout dirCU;
    LinearLayout dirCD;
    LinearLayout dirLC;
    LinearLayout dirRC;
    RelativeLayout ctrlLayout;

    ImageView btnBack;
    ImageView btnSound;
    ImageView btnMic;
    ImageView btnHdSd;

    /**
     * Per-camera state for slots 0 to 3, matching deviceCam0 to deviceCam3. streamStarted becomes
     * 1 when type 4097 arrives and is reset to 0 whenever a stream is stopped or restarted.
     * micState is 0 for silent, 1 for listening and 2 for talking. qualityHd is 0 for SD and 1 for
     * HD.
     */
    HiCamera[] cameras;
    byte[] streamStarted;
    byte[] micState;
    byte[] qualityHd;

    /**
     * Holds -1 until the first configuration change reports an orientation.
     */
    private int orientation = -1;
    /**
     * selectedIndex is the slot the buttons act on and the one highlighted in red. tappedIndex is
     * the tile most recently touched, and a single or double tap copies it into selectedIndex.
     */
    private int selectedIndex;
    private int tappedIndex;
    /**
     * 0 means single view and 1 means grid. It starts at the default 0, which setViewMode compares
     * against.
     */
    private int viewMode;
    /**
     * Toggled by a single tap on the already selected tile.
     */
    private boolean controlsVisible;
    private GestureDetector gestureDetector;

    /**
     * Session from the NODE extra, replaced on each completion. onConnectFail compares its
     * timestamp to ignore failures from any other session.
     */
    private GuardedConnection.SessionData nodeInfo;

    /**
     * Camera records from the DEVICE_CAMERA_n extras. A null record leaves its slot's HiCamera
     * null, and every control skips null slots.
     */
    private DeviceRecord deviceCam0;
    private DeviceRecord deviceCam1;
    private DeviceRecord deviceCam2;
    private DeviceRecord deviceCam3;

    /**
     * Makes the tiles match viewMode and selectedIndex. Single view shows only the selected tile's
     * layout, hides the other three monitors, and hides the row that does not hold the tile so the
     * remaining row takes the space. For example, selectedIndex 2 hides upperHalf and shows only
     * layoutMedia03 in bottomHalf. Grid view shows all layouts but not the monitors; a hidden
     * monitor reappears only when the handler gets message 1 for its slot. A selectedIndex outside
     * 0..3 changes nothing in single view.
     */
    private void updateVisibility ()
    {
        switch (viewMode)
        {
            case 0:
                switch (selectedIndex)
                {
                    case 0:
                        monitor02.setVisibility(LinearLayout.GONE);
                        monitor03.setVisibility(LinearLayout.GONE);
                        monitor04.setVisibility(LinearLayout.GONE);
                        layoutMedia01.setVisibility(RelativeLayout.VISIBLE);
                        layoutMedia02.setVisibility(RelativeLayout.GONE);
                        layoutMedia03.setVisibility(RelativeLayout.GONE);
                        layoutMedia04.setVisibility(RelativeLayout.GONE);
                        upperHalf.setVisibility(LinearLayout.VISIBLE);
                        bottomHalf.setVisibility(LinearLayout.GONE);
                        break;
                    case 1:
                        monitor01.setVisibility(LinearLayout.GONE);
                        monitor03.setVisibility(LinearLayout.GONE);
                        monitor04.setVisibility(LinearLayout.GONE);
                        layoutMedia01.setVisibility(RelativeLayout.GONE);
                        layoutMedia02.setVisibility(RelativeLayout.VISIBLE);
                        layoutMedia03.setVisibility(RelativeLayout.GONE);
                        layoutMedia04.setVisibility(RelativeLayout.GONE);
                        upperHalf.setVisibility(LinearLayout.VISIBLE);
                        bottomHalf.setVisibility(LinearLayout.GONE);
                        break;
                    case 2:
                        monitor01.setVisibility(LinearLayout.GONE);
                        monitor02.setVisibility(LinearLayout.GONE);
                        monitor04.setVisibility(LinearLayout.GONE);
                        layoutMedia01.setVisibility(RelativeLayout.GONE);
                        layoutMedia02.setVisibility(RelativeLayout.GONE);
                        layoutMedia03.setVisibility(RelativeLayout.VISIBLE);
                        layoutMedia04.setVisibility(RelativeLayout.GONE);
                        upperHalf.setVisibility(LinearLayout.GONE);
                        bottomHalf.setVisibility(LinearLayout.VISIBLE);
                        break;
                    case 3:
                        monitor01.setVisibility(LinearLayout.GONE);
                        monitor02.setVisibility(LinearLayout.GONE);
                        monitor03.setVisibility(LinearLayout.GONE);
                        layoutMedia01.setVisibility(RelativeLayout.GONE);
                        layoutMedia02.setVisibility(RelativeLayout.GONE);
                        layoutMedia03.setVisibility(RelativeLayout.GONE);
                        layoutMedia04.setVisibility(RelativeLayout.VISIBLE);
                        upperHalf.setVisibility(LinearLayout.GONE);
                        bottomHalf.setVisibility(LinearLayout.VISIBLE);
                        break;
                }
                break;

            case 1:
                layoutMedia01.setVisibility(RelativeLayout.VISIBLE);
                layoutMedia02.setVisibility(RelativeLayout.VISIBLE);
                layoutMedia03.setVisibility(RelativeLayout.VISIBLE);
                layoutMedia04.setVisibility(RelativeLayout.VISIBLE);
                upperHalf.setVisibility(LinearLayout.VISIBLE);
                bottomHalf.setVisibility(LinearLayout.VISIBLE);
                break;
        }
    }

    // mode 0 shows only the selected camera, mode 1 shows all four
    private void setViewMode (int newMode)
    {
        // Returning on an unchanged mode keeps repeated calls from stopping or restarting streams.
        if (viewMode == newMode) return;

        viewMode = newMode;

        switch (newMode)
        {
            // Every slot other than the selected one has its live show stopped and its
            // streamStarted, micState and qualityHd reset to 0, so going back to the grid restarts
            // it in SD with audio marked off. The selected slot starts only if it has not yet
            // reported a started stream. The first argument 1 is the value the session callbacks
            // use when qualityHd is 0.
            case 0:
                for (int index=0; index<4; index++)
                {
                    if (index != selectedIndex)
                    {
                        if (cameras[index] != null)
                            cameras[index].stopLiveShow();
                        streamStarted[index] = 0;
                        micState[index] = 0;
                        qualityHd[index] = 0;
                    }
                    else
                    {
                        if ((cameras[index] != null) && (streamStarted[index] == 0))
                        {
                            if (index == 0)
                                cameras[index].startLiveShow(1, monitor01);
                            else if (index == 1)
                                cameras[index].startLiveShow(1, monitor02);
                            else if (index == 2)
                                cameras[index].startLiveShow(1, monitor03);
                            else if (index == 3)
                                cameras[index].startLiveShow(1, monitor04);
                        }
                    }
                }
                break;

            // Grid view starts each existing camera whose stream has not reported started. Streams
            // that are already running are left untouched, so only the slots stopped by single
            // view restart.
            case 1:
                if ((cameras[0] != null) && (streamStarted[0] == 0))
                    cameras[0].startLiveShow(1, monitor01);

                if ((cameras[1] != null) && (streamStarted[1] == 0))
                    cameras[1].startLiveShow(1, monitor02);

                if ((cameras[2] != null) && (streamStarted[2] == 0))
                    cameras[2].startLiveShow(1, monitor03);

                if ((cameras[3] != null) && (streamStarted[3] == 0))
                    cameras[3].startLiveShow(1, monitor04);
                break;
        }
    }

    /**
     * Redraws the controls from the fields. The selected tile turns red and the others blue. The
     * control bar and direction pad follow controlsVisible. The speaker and talk icons follow
     * micState of the selected slot, and the HD/SD button appears only in single view, showing
     * qualityHd. Nothing else updates these icons, so it must run after any change to those
     * fields.
     */
    private void refreshControls ()
    {
        switch (selectedIndex)
        {
            case 0:
                layoutMedia01.setBackgroundColor(Color.RED);
                layoutMedia02.setBackgroundColor(Color.BLUE);
                layoutMedia03.setBackgroundColor(Color.BLUE);
                layoutMedia04.setBackgroundColor(Color.BLUE);
                break;
            case 1:
                layoutMedia01.setBackgroundColor(Color.BLUE);
                layoutMedia02.setBackgroundColor(Color.RED);
                layoutMedia03.setBackgroundColor(Color.BLUE);
                layoutMedia04.setBackgroundColor(Color.BLUE);
                break;
            case 2:
                layoutMedia01.setBackgroundColor(Color.BLUE);
                layoutMedia02.setBackgroundColor(Color.BLUE);
                layoutMedia03.setBackgroundColor(Color.RED);
                layoutMedia04.setBackgroundColor(Color.BLUE);
                break;
            case 3:
                layoutMedia01.setBackgroundColor(Color.BLUE);
                layoutMedia02.setBackgroundColor(Color.BLUE);
                layoutMedia03.setBackgroundColor(Color.BLUE);
                layoutMedia04.setBackgroundColor(Color.RED);
                break;
        }

        if (controlsVisible)
        {
            ctrlLayout.setVisibility(RelativeLayout.VISIBLE);
            directionPad.setVisibility(LinearLayout.VISIBLE);
        }
        else
        {
            ctrlLayout.setVisibility(RelativeLayout.GONE);
            directionPad.setVisibility(LinearLayout.GONE);
        }

        // Only values 0, 1 and 2 are handled; any other value leaves both icons as they were.
        if (micState[selectedIndex] == 0)
        {
            btnSound.setImageResource(R.drawable.img_camhi_small_speaker_off);
            btnMic.setImageResource(R.drawable.img_camhi_small_talk_off);
        }
        else if (micState[selectedIndex] == 1)
        {
            btnSound.setImageResource(R.drawable.img_camhi_small_speaker_on2);
            btnMic.setImageResource(R.drawable.img_camhi_small_talk_off);
        }
        else if (micState[selectedIndex] == 2)
        {
            btnSound.setImageResource(R.drawable.img_camhi_small_speaker_off);
            btnMic.setImageResource(R.drawable.img_camhi_small_talk_on2);
        }

        if (viewMode == 0)
        {
            btnHdSd.setVisibility(ImageView.VISIBLE);
            if (qualityHd[selectedIndex] == 0)
                btnHdSd.setImageResource(R.drawable.img_camhi_quality_sd);
            else
                btnHdSd.setImageResource(R.drawable.img_camhi_quality_hd);
        }
        else
            btnHdSd.setVisibility(ImageView.GONE);
    }

    /**
     * Receives data on the shared NetClient connection opened in onResume.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] buff, GuardedConnection.SessionData node, int kind, int size)
        {
            // Messages of another kind are dropped, and so are kind 1 or kind 3 messages that
            // arrive without a node.
            if (kind != connectKind) return;
            if ((kind == 1) && (node == null)) return;
            if ((kind == 3) && (node == null)) return;

            // the command byte is read but no command is handled here
            byte command = buff[1];
        }

        @Override
        public void onLargeDataRecv(String strSerialNo, int size, byte[] data)
        {
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind)
        {
            // A completion without a node is ignored, which leaves any retry task and the progress
            // spinner in place.
            if (node == null) return;

            // Clearing the task means the next failure counts as retryable again rather than
            // final.
            connectTask = null;
            progressDialog.dismissProgress();

            // These replace the values from the intent, so later failure checks compare against
            // this session and kind.
            nodeInfo = node;
            connectKind = kind;

            // A HiCamera is created and connected only the first time a slot is filled. Later
            // completions just re-register the callback on the existing instance. The record
            // fields go into the constructor in the order cameraInfo.startText, cameraInfo.nameText,
            // cameraInfo.prefixText.
            if (deviceCam0 != null)
            {
                String sid = deviceCam0.cameraInfo.startText;
                String pass = deviceCam0.cameraInfo.nameText;
                String auth = deviceCam0.cameraInfo.prefixText;

                if (cameras[0] == null)
                {
                    cameras[0] = new HiCamera(getApplicationContext(), sid, pass, auth);
                    cameras[0].registerIOSessionListener(camera0Callback);
                    // connect only opens the session. The live show begins later, when
                    // receiveSessionState on this camera's callback reports state 4.
                    cameras[0].connect();
                }
                else
                    cameras[0].registerIOSessionListener(camera0Callback);
            }
            else
                cameras[0] = null;

            // Slots 1 to 3 repeat the slot 0 steps, each with its own record, callback and array
            // index.
            if (deviceCam1 != null)
            {
                String sid = deviceCam1.cameraInfo.startText;
                String pass = deviceCam1.cameraInfo.nameText;
                String auth = deviceCam1.cameraInfo.prefixText;

                if (cameras[1] == null)
                {
                    cameras[1] = new HiCamera(getApplicationContext(), sid, pass, auth);
                    cameras[1].registerIOSessionListener(camera1Callback);
                    cameras[1].connect();
                }
                else
                    cameras[1].registerIOSessionListener(camera1Callback);
            }
            else
                cameras[1] = null;

            if (deviceCam2 != null)
            {
                String sid = deviceCam2.cameraInfo.startText;
                String pass = deviceCam2.cameraInfo.nameText;
                String auth = deviceCam2.cameraInfo.prefixText;

                if (cameras[2] == null)
                {
                    cameras[2] = new HiCamera(getApplicationContext(), sid, pass, auth);
                    cameras[2].registerIOSessionListener(camera2Callback);
                    cameras[2].connect();
                }
                else
                    cameras[2].registerIOSessionListener(camera2Callback);
            }
            else
                cameras[2] = null;

            if (deviceCam3 != null)
            {
                String sid = deviceCam3.cameraInfo.startText;
                String pass = deviceCam3.cameraInfo.nameText;
                String auth = deviceCam3.cameraInfo.prefixText;

                if (cameras[3] == null)
                {
                    cameras[3] = new HiCamera(getApplicationContext(), sid, pass, auth);
                    cameras[3].registerIOSessionListener(camera3Callback);
                    cameras[3].connect();
                }
                else
                    cameras[3].registerIOSessionListener(camera3Callback);
            }
            else
                cameras[3] = null;
        }

        @Override
        public void onConnectFail(int error, GuardedConnection.SessionData node, int kind)
        {
            // A failure is acted on only if it comes from the current session (same timestamp as
            // nodeInfo) and the current kind.
            if (node == null) return;
            if (node.timestamp != nodeInfo.timestamp) return;
            if (connectKind != kind) return;

            // a failure while a retry task exists is final
            if (connectTask != null)
                error = error + 10000;

            // Codes of 10000 or more are final. The spinner closes and an alert shows the text for
            // the original code, and its button finishes the activity with -77 through
            // dialogListener. For example, error 5 arriving while connectTask is set becomes
            // 10005, and the alert text is looked up for 5.
            if (error >= 10000)
            {
                progressDialog.dismissProgress();
                progressDialog.setNegativeListener(dialogListener);
                progressDialog.setPositiveListener(null);
                progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), error - 10000));
            }
            else
            {
                if (connectTask != null)
                {
                    // A retry that is still running absorbs this failure.
                    if (connectTask.isRunning()) return;
                }

                if (!progressDialog.isProgressShowing())
                {
                    progressDialog.showSpinner();
                }

                // This local array shadows the cameras field. It only carries the single device id
                // for the retry.
                long[] cameras = new long[1];
                cameras[0] = device.macAddress;

                // The waiter is given the failure code, the current session, the kind and both
                // listeners, and start launches it.
                connectTask = new ConnectWaiter(ActivityUserHGBoxWAMediaLand.this, error, nodeInfo, connectKind, cameras, recvListener, connectListener);
                connectTask.start();
            }
        }

        @Override
        public void onLargeDataFail(String serialNo, int result)
        {
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.imgBack_user_hgboxwa_media_land:
                    // In single view Back returns to the grid and restarts the stopped streams.
                    // Only from the grid does it leave the activity.
                    if (viewMode == 0)
                    {
                        setViewMode(1);
                        updateVisibility();
                        refreshControls();
                    }
                    else
                        onBackPressed();
                    return;

                case R.id.imgSound_user_hgboxwa_media_land:
                    if (cameras[selectedIndex] == null) return;

                    // From talking (2), Back to 0 first stops talk; the next branch then sees 0
                    // and starts listening. The net effect is 0→1, 1→0 and 2→1.
                    if (micState[selectedIndex] == 2)
                    {
                        cameras[selectedIndex].stopTalk();
                        micState[selectedIndex] = 0;
                    }
                    if (micState[selectedIndex] == 0) {
                        cameras[selectedIndex].startListening();
                        micState[selectedIndex] = 1;
                    }
                    else {
                        cameras[selectedIndex].stopListening();
                        micState[selectedIndex] = 0;
                    }
                    break;

                case R.id.imgMic_user_hgboxwa_media_land:
                    if (cameras[selectedIndex] == null) return;

                    // Transitions are 0→2, 1→2 after stopping listening, and 2→1, which restores
                    // listening.
                    if (micState[selectedIndex] == 0)
                    {
                        cameras[selectedIndex].startTalk();
                        micState[selectedIndex] = 2;
                    }
                    else if (micState[selectedIndex] == 1)
                    {
                        cameras[selectedIndex].stopListening();
                        cameras[selectedIndex].startTalk();
                        micState[selectedIndex] = 2;
                    }
                    else
                    {
                        cameras[selectedIndex].stopTalk();
                        cameras[selectedIndex].startListening();
                        micState[selectedIndex] = 1;
                    }
                    break;

                case R.id.imgHDSD_user_hgboxwa_media_land:
                    if (cameras[selectedIndex] == null) return;

                    // A quality change restarts the camera. streamStarted is reset, the session is
                    // disconnected and then reconnected 500 ms later. receiveSessionState then
                    // starts the live show with 0 for HD or 1 for SD.
                    if (qualityHd[selectedIndex] == 0)
                        qualityHd[selectedIndex] = 1;
                    else
                        qualityHd[selectedIndex] = 0;
                    // Message 0 closes the progress dialog on the handler's thread.
                    handler.sendEmptyMessage(0);
                    streamStarted[selectedIndex] = 0;
                    cameras[selectedIndex].disconnect(1);

                    // reconnect so the stream restarts with the new quality
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshControls();
                            cameras[selectedIndex].connect();
                        }
                    }, 500);
                    // This returns instead of breaking, because refreshControls runs inside the
                    // delayed task.
                    return;

                case R.id.llayoutDirCU_user_hgboxwa_media_land:
                case R.id.llayoutDirCD_user_hgboxwa_media_land:
                case R.id.llayoutDirLC_user_hgboxwa_media_land:
                case R.id.llayoutDirRC_user_hgboxwa_media_land:
                    if (cameras[selectedIndex] == null) return;

                    // direction 0 stops the pan/tilt movement
                    cameras[selectedIndex].sendIOCtrl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 0, 0, (short) 25, (short) 10));
                    // A press on an arrow area reaches here as a click on release, because the
                    // touch listener returns false for arrows. The stop therefore follows the move
                    // sent on ACTION_DOWN, and the pad image goes back to neutral.
                    directionPad.setBackgroundResource(R.drawable.img_ptz_direction_button_white);
                    return;

                default:
                    return;
            }

            // Only the sound and mic cases reach here, so their icons are redrawn.
            refreshControls();
        }
    };

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // A touch on a tile records tappedIndex and is passed to the gesture detector, which
            // then reports taps and double taps.
            switch (view.getId()) {
                case R.id.rlayoutMedia01_user_hgboxwa_media_land:
                    tappedIndex = 0;
                    break;

                case R.id.rlayoutMedia02_user_hgboxwa_media_land:
                    tappedIndex = 1;
                    break;

                case R.id.rlayoutMedia03_user_hgboxwa_media_land:
                    tappedIndex = 2;
                    break;

                case R.id.rlayoutMedia04_user_hgboxwa_media_land:
                    tappedIndex = 3;
                    break;

                default:
                    // Arrow areas land in the default branch. Only ACTION_DOWN sends a move
                    // command, with the pad image showing that direction.
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // direction 1 left, 2 right, 3 up, 4 down
                            switch (view.getId()) {
                                case R.id.llayoutDirCU_user_hgboxwa_media_land:
                                    if (cameras[selectedIndex] == null) return false;

                                    cameras[selectedIndex].sendIOCtrl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 3, 0, (short) 25, (short) 10));
                                    directionPad.setBackgroundResource(R.drawable.img_ptz_direction_button_white_up);
                                    break;

                                case R.id.llayoutDirCD_user_hgboxwa_media_land:
                                    if (cameras[selectedIndex] == null) return false;

                                    cameras[selectedIndex].sendIOCtrl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 4, 0, (short) 25, (short) 10));
                                    directionPad.setBackgroundResource(R.drawable.img_ptz_direction_button_white_down);
                                    break;

                                case R.id.llayoutDirLC_user_hgboxwa_media_land:
                                    if (cameras[selectedIndex] == null) return false;

                                    cameras[selectedIndex].sendIOCtrl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 1, 0, (short) 25, (short) 10));
                                    directionPad.setBackgroundResource(R.drawable.img_ptz_direction_button_white_left);
                                    break;

                                case R.id.llayoutDirRC_user_hgboxwa_media_land:
                                    if (cameras[selectedIndex] == null) return false;

                                    cameras[selectedIndex].sendIOCtrl(33025, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 2, 0, (short) 25, (short) 10));
                                    directionPad.setBackgroundResource(R.drawable.img_ptz_direction_button_white_right);
                                    break;
                            }
                            break;
                    }
                    // Returning false lets the view handle the event itself, which produces the
                    // click that sends the stop.
                    return false;
            }

            gestureDetector.onTouchEvent(motionEvent);
            // Returning true keeps the rest of the gesture coming to this listener, so the
            // detector sees the whole tap sequence.
            return true;
        }
    };

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent)
        {
            // A double tap acts only in the grid. selectedIndex must be set before setViewMode(0),
            // because that call decides which camera keeps streaming.
            if (viewMode == 1)
            {
                selectedIndex = tappedIndex;
                setViewMode(0);
                updateVisibility();
                refreshControls();
            }

            return super.onDoubleTap(motionEvent);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent)
        {
            return super.onDoubleTapEvent(motionEvent);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent)
        {
            // A tap on another tile moves the selection and moves audio with it. The new slot
            // resumes its saved listening or talking state, and the other slots have theirs
            // stopped. Their micState is kept, so audio resumes when the slot is selected again.
            if (selectedIndex != tappedIndex)
            {
                selectedIndex = tappedIndex;
                refreshControls();
                for (int index=0; index<cameras.length; index++)
                    if ( cameras[index] != null )
                    {
                        if (index == selectedIndex)
                        {
                            if (micState[index] == 2)
                                cameras[index].startTalk();
                            else if (micState[index] == 1)
                                cameras[index].startListening();
                            continue;
                        }

                        if (micState[index] == 2)
                            cameras[index].stopTalk();
                        else if (micState[index] == 1)
                            cameras[index].stopListening();
                    }
            }
            else
            {
                // A tap on the tile that is already selected shows or hides the control bar and
                // direction pad.
                controlsVisible = !controlsVisible;
                refreshControls();
            }

            return super.onSingleTapConfirmed(motionEvent);
        }
    };

    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // -77 is the code onActivityResult passes upward, so callers close as well.
            setResult(-77);
            finish();
        }
    };

    /**
     * Callback for slot 0. The callbacks for slots 1 to 3 differ only in their array index and
     * monitor.
     */
    ICameraIOSessionCallback camera0Callback = new ICameraIOSessionCallback()
    {
        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int size)
        {
            // Type 4097 marks the stream as started. The monitor is shown through the handler,
            // which runs it on the main thread where the handler was created.
            if (type == 4097)
            {
                streamStarted[0] = 1;

                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = 0;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void receiveSessionState(HiCamera hiCamera, int state)
        {
            // State 4 starts the live show, with argument 1 when qualityHd is 0 and 0 otherwise.
            // This runs on every connect, including the reconnect after an HD/SD toggle.
            if (state == 4)
            {
                if (qualityHd[0] == 0)
                    cameras[0].startLiveShow(1, monitor01);
                else
                    cameras[0].startLiveShow(0, monitor01);
            }
        }
    };

    /**
     * Same as camera0Callback, for slot 1 and monitor02.
     */
    ICameraIOSessionCallback camera1Callback = new ICameraIOSessionCallback()
    {
        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int size)
        {
            if (type == 4097)
            {
                streamStarted[1] = 1;

                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = 1;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void receiveSessionState(HiCamera hiCamera, int state)
        {
            if (state == 4)
            {
                if (qualityHd[1] == 0)
                    cameras[1].startLiveShow(1, monitor02);
                else
                    cameras[1].startLiveShow(0, monitor02);
            }
        }
    };

    /**
     * Same as camera0Callback, for slot 2 and monitor03.
     */
    ICameraIOSessionCallback camera2Callback = new ICameraIOSessionCallback()
    {
        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int size)
        {
            if (type == 4097)
            {
                streamStarted[2] = 1;

                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = 2;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void receiveSessionState(HiCamera hiCamera, int state)
        {
            if (state == 4)
            {
                if (qualityHd[2] == 0)
                    cameras[2].startLiveShow(1, monitor03);
                else
                    cameras[2].startLiveShow(0, monitor03);
            }
        }
    };

    /**
     * Same as camera0Callback, for slot 3 and monitor04.
     */
    ICameraIOSessionCallback camera3Callback = new ICameraIOSessionCallback()
    {
        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int size)
        {
            if (type == 4097)
            {
                streamStarted[3] = 1;

                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = 3;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void receiveSessionState(HiCamera hiCamera, int state)
        {
            if (state == 4)
            {
                if (qualityHd[3] == 0)
                    cameras[3].startLiveShow(1, monitor04);
                else
                    cameras[3].startLiveShow(0, monitor04);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // what 0 closes the progress dialog. what 1 shows the monitor for slot arg1, and an
            // arg1 outside 0..3 is ignored.
            switch (msg.what)
            {
                case 0:
                    progressDialog.dismissProgress();
                    break;

                case 1:
                    GLSurfaceView monitor;
                    if (msg.arg1 == 0)
                        monitor = monitor01;
                    else if (msg.arg1 == 1)
                        monitor = monitor02;
                    else if (msg.arg1 == 2)
                        monitor = monitor03;
                    else if (msg.arg1 == 3)
                        monitor = monitor04;
                    else
                        return;

                    monitor.setVisibility(GLSurfaceView.VISIBLE);
                    break;

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes of -77 or lower are passed up and end this activity. Any other result clears
        // resultPending, so the following onResume reconnects instead of finishing.
        if (resultCode <= -77)
        {
            setResult(resultCode);
            finish();
        }
        else
            resultPending = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Only the stored orientation changes; the activity is not recreated by this method.
        if (orientation != newConfig.orientation)
            orientation = newConfig.orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_user_hgboxwa_media_land);

        AppLogger.logInfo(TAG, "onCreate");

        // The session and kind seed the first connection in onResume.
        nodeInfo = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        connectKind = getIntent().getIntExtra("KIND", 0);

        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

        // CAMERA_ID is matched against each camera record's macAddress. A value of 0 or no match
        // opens the four-tile grid. Example: CAMERA_ID equal to deviceCam2.macAddress gives
        // selectedIndex 2 in single view.
        long selectedCamera = getIntent().getLongExtra("CAMERA_ID", 0);

        deviceCam0 = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_0");
        deviceCam1 = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_1");
        deviceCam2 = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_2");
        deviceCam3 = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_3");

        upperHalf = findViewById(R.id.llayoutMediaUpperHalf_user_hgboxwa_media_land);
        layoutMedia01 = findViewById(R.id.rlayoutMedia01_user_hgboxwa_media_land);
        monitor01 = findViewById(R.id.himonitorMedia01_user_hgboxwa_media_land);
        layoutMedia02 = findViewById(R.id.rlayoutMedia02_user_hgboxwa_media_land);
        monitor02 = findViewById(R.id.himonitorMedia02_user_hgboxwa_media_land);

        bottomHalf = findViewById(R.id.llayoutMediaBottomHalf_user_hgboxwa_media_land);
        layoutMedia03 = findViewById(R.id.rlayoutMedia03_user_hgboxwa_media_land);
        monitor03 = findViewById(R.id.himonitorMedia03_user_hgboxwa_media_land);
        layoutMedia04 = findViewById(R.id.rlayoutMedia04_user_hgboxwa_media_land);
        monitor04 = findViewById(R.id.himonitorMedia04_user_hgboxwa_media_land);

        directionPad = findViewById(R.id.llayoutDirection_user_hgboxwa_media_land);
        dirCU = findViewById(R.id.llayoutDirCU_user_hgboxwa_media_land);
        dirCD = findViewById(R.id.llayoutDirCD_user_hgboxwa_media_land);
        dirLC = findViewById(R.id.llayoutDirLC_user_hgboxwa_media_land);
        dirRC = findViewById(R.id.llayoutDirRC_user_hgboxwa_media_land);

        ctrlLayout = findViewById(R.id.rlayoutCtrl_user_hgboxwa_media_land);
        btnBack = findViewById(R.id.imgBack_user_hgboxwa_media_land);
        btnSound= findViewById(R.id.imgSound_user_hgboxwa_media_land);
        btnMic = findViewById(R.id.imgMic_user_hgboxwa_media_land);
        btnHdSd = findViewById(R.id.imgHDSD_user_hgboxwa_media_land);

        // New arrays start at zero: no stream started, audio off and SD quality for every slot.
        cameras = new HiCamera[4];
        streamStarted = new byte[4];
        micState = new byte[4];
        qualityHd = new byte[4];

        resultPending = false;
        controlsVisible = false;
        selectedIndex = 0;

        int cameraIndex = -1;
        if ( selectedCamera != 0 )
        {
            if ( (deviceCam0 != null) && (selectedCamera == deviceCam0.macAddress) )
                cameraIndex = 0;
            else if ( (deviceCam1 != null) && (selectedCamera == deviceCam1.macAddress) )
                cameraIndex = 1;
            else if ( (deviceCam2 != null) && (selectedCamera == deviceCam2.macAddress) )
                cameraIndex = 2;
            else if ( (deviceCam3 != null) && (selectedCamera == deviceCam3.macAddress) )
                cameraIndex = 3;
        }

        if (cameraIndex >= 0)
        {
            selectedIndex = cameraIndex;
            // viewMode already holds its default 0, so this call returns at once without touching
            // cameras, which are all still null here. Streams start later from
            // receiveSessionState.
            setViewMode(0);
        }
        else
            setViewMode(1);
        // setViewMode only manages streams, so layout and controls are brought in line afterwards.
        updateVisibility();
        refreshControls();

        gestureDetector = new GestureDetector(this, gestureListener);

        progressDialog = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this);
        sessionHelper = new AppDatabase(this);
        // Sets the dialog button listener, so cancelling the progress dialog finishes with -77.
        progressDialog.setNegativeListener(dialogListener);

        // The camera SDK is initialised only when nothing else has done so yet.
        if (!HiCamManager.getInstance().isInit()) {
            HiCamManager.getInstance().init(this);
            ownsSdkInit = true;
        }
        else
            ownsSdkInit = false;

        btnBack.setClickable(true);
        btnBack.setOnClickListener(clickListener);
        btnSound.setClickable(true);
        btnSound.setOnClickListener(clickListener);
        btnMic.setClickable(true);
        btnMic.setOnClickListener(clickListener);
        btnHdSd.setClickable(true);
        btnHdSd.setOnClickListener(clickListener);
        // Tiles get only touch listeners, so taps on them are recognised through the gesture
        // detector.
        layoutMedia01.setOnTouchListener(touchListener);
        layoutMedia02.setOnTouchListener(touchListener);
        layoutMedia03.setOnTouchListener(touchListener);
        layoutMedia04.setOnTouchListener(touchListener);

        // Each arrow area needs both listeners: the touch listener sends the move and the click
        // listener sends the stop.
        dirCU.setClickable(true);
        dirCU.setOnClickListener(clickListener);
        dirCU.setOnTouchListener(touchListener);
        dirCD.setClickable(true);
        dirCD.setOnClickListener(clickListener);
        dirCD.setOnTouchListener(touchListener);
        dirLC.setClickable(true);
        dirLC.setOnClickListener(clickListener);
        dirLC.setOnTouchListener(touchListener);
        dirRC.setClickable(true);
        dirRC.setOnClickListener(clickListener);
        dirRC.setOnTouchListener(touchListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Pending messages and the delayed reconnect are removed first, so they cannot run on a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);

        // Each existing camera is disconnected with the same argument the HD/SD toggle uses.
        if (cameras[0] != null)
            cameras[0].disconnect(1);
        if (cameras[1] != null)
            cameras[1].disconnect(1);
        if (cameras[2] != null)
            cameras[2].disconnect(1);
        if (cameras[3] != null)
            cameras[3].disconnect(1);


        if (sessionHelper != null)
            sessionHelper.close();

        // Undoes the SDK init only if this activity performed it in onCreate.
        if (ownsSdkInit)
            HiCamManager.getInstance().uninit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        progressDialog.dismissProgress();
        // The shared connection is dropped on every pause and reopened in onResume.
        NetClient.getInstance().disconnect();

        foregroundReceiver.unregister();

        // Stopping the retry task keeps it from reporting after the pause; a fresh connect in
        // onResume replaces it.
        if (connectTask != null) {
            connectTask.stop();
            connectTask = null;
        }

        progressDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A flag still set means the activity was paused and resumed without a child result
        // clearing it, so it finishes with -77.
        if (resultPending) {
            setResult(-77);
            finish();
            return;
        }

        resultPending = true;
        foregroundReceiver.register();

        long[] devices = new long[1];
        devices[0] = device.macAddress;

        // Completion arrives in onConnectComplete, which creates the cameras or re-registers their
        // callbacks. Failures go to onConnectFail.
        NetClient.getInstance().connect(getApplicationContext(), nodeInfo, connectKind, devices, recvListener, connectListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
