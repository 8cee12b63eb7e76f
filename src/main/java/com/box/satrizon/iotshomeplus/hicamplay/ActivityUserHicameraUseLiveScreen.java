/*
 * Shows one camera's live video through a HiCamera session and lets the user pause, listen or
 * talk, take snapshots, switch stream quality, flip or mirror, drive PTZ and presets, set lights
 * or alarms, and see human-detection boxes. Camera replies and session states arrive in
 * cameraSessionCallback, which stores data in fields and hands UI work to handler messages. Human
 * data takes a detour through a broadcast to HumanReceiver. onCreate creates or reuses the camera,
 * onStart reattaches the callback and connects or restarts the stream, onResume opens the node
 * link and the human receiver, and onPause tears these down. When the session drops, handler
 * retries fallback passwords tracked in authFlags or asks the user for one.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.human.HumanCountData;
import app.human.HumanRectData;
import app.util.AppDatabase;
import app.util.NumericCodec;

import com.box.satrizon.iotshomeplus.ApplicationIOTNoGroup;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.hicamplay.widget.HumanRectView;
import com.box.satrizon.iotshomeplus.hicamplay.widget.ViewGLMonitorExt;
import com.box.satrizon.iotshomeplus.utility.HashedKeyLookup;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.database.IotDeviceDatabase;
import com.box.satrizon.netservice.database.AvailableCamera;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 監視線上畫面
 *
 */
public class ActivityUserHicameraUseLiveScreen extends Activity
{
    /**
     * Broadcast action with two users: receiveIOCtrlData sends human-detection payloads under it,
     * and initHuman's IntentFilter and HumanReceiver.onReceive match it. If the value changes, all
     * three stay in step because they share this one constant.
     */
    private final static String HUMAN_ACTION = "human.receiver";

    /**
     * Message codes for handler.
     */
    private final static int MSG_TASK_HICAM_INIT = 0;
    private final static int MSG_TASK_HICAM_INIT_COMPLETE = 1;
    private final static int MSG_TASK_HICAM_DISPLAY_PARAM = 2;
    private final static int MSG_TASK_HICAM_DISCONNECTED = 3;
    private final static int MSG_TASK_HICAM_SET_LIGHT = 4;
    private final static int MSG_TASK_HICAM_SET_DEFAULT_AUTH = 5;

    /**
     * Posted by HumanReceiver with the raw human payload in msg.obj and the reported person count
     * in msg.arg1. The handler parses up to three rectangles from the payload.
     */
    private final static int MSG_TASK_DRAW_FRAME = 10;

    /**
     * IO control type codes passed to camera.sendIOCtrl. receiveIOCtrlData switches on the same
     * codes for replies, so a GET request and the branch that handles its reply use one constant.
     */
    private final static int CMD_IOTYPE_SNAPSHOT = -2113929214;
    private final static int CMD_IOTYPE_STREAM_START = 4097;
    private final static int CMD_IOTYPE_STREAM_STOP = 4098;
    private final static int CMD_IOTYPE_GET_DISPLAY = 12549;
    private final static int CMD_IOTYPE_SET_DISPLAY = 12550;
    private final static int CMD_IOTYPE_GET_WHITE_LIGHT = 16678;
    private final static int CMD_IOTYPE_SET_WHITE_LIGHT = 16679;
    private final static int CMD_IOTYPE_GET_WHITE_LIGHT_EXT = 16682;
    private final static int CMD_IOTYPE_SET_WHITE_LIGHT_EXT = 16683;
    private final static int CMD_IOTYPE_GET_ABSOLUTE_LIGHT = 16766;
    private final static int CMD_IOTYPE_SET_ABSOLUTE_LIGHT = 16767;
    private final static int CMD_IOTYPE_GET_AUDIBLE_ALARM_EXT = 16790;
    private final static int CMD_IOTYPE_SET_AUDIBLE_ALARM_EXT = 16791;
    private final static int CMD_IOTYPE_SET_AUTH = 28934;
    private final static int CMD_IOTYPE_SET_PTZ_CTRL = 33025;
    private final static int CMD_IOTYPE_SET_PTZ_PRESET = 33027;
    private final static int CMD_IOTYPE_FPG_HUMAN_DATA = 61446;

    /**
     * Bounds used by scalePicture. The stored device picture is halved repeatedly while both sides
     * would still exceed these values after halving.
     */
    private final static int SNAPSHOT_THUMBNAIL_WIDTH = 240;
    private final static int SNAPSHOT_THUMBNAIL_HEIGHT = 240;

    /**
     * Bits in authFlags. A bit is set once the matching fallback password has been tried, or when
     * onCreate sees that the starting password already equals it. This stops the disconnect
     * handler from retrying a password twice.
     */
    private final static int AUTHORITY_TYPE_ADMIN = 0x01;
    private final static int AUTHORITY_TYPE_TEST = 0x02;

    /**
     * Fallback passwords tried in this order by the disconnect handler. CAM_PASSWORD_DEFAULT is
     * also the password that MSG_TASK_HICAM_SET_DEFAULT_AUTH writes to the camera.
     */
    private final static String CAM_PASSWORD_ADMIN = "admin";
    private final static String CAM_PASSWORD_DEFAULT = "CAMERA_DEFAULT_PASSWORD";

    /**
     * Set from the Intent and overwritten by connectCallback when the node link completes.
     */
    DeviceRecord device; //由 Intent 傳入
    GuardedConnection.SessionData nodeInfo; //由 Intent 傳入
    /**
     * Selects which field of nodeInfo supplies accessLevel in onCreate: 1 uses kind, 2 uses flags,
     * 3 uses level. A value of 0 means there is no node link, so onResume and onPause skip
     * NetClient.
     */
    private int kind; //由 Intent 傳入 1 2 3

    /**
     * Shows the connecting message and the timed spinner. The spinner is raised by
     * MSG_TASK_HICAM_INIT and cleared by MSG_TASK_HICAM_INIT_COMPLETE, by a disconnect, or by
     * onPause.
     */
    private DialogHelper loadingDialog; //讀資訊中
    private Receive_Foreground foregroundReceiver;
    private SharedPreferences prefs;
    private IotDeviceDatabase deviceDb;
    private AppDatabase localStore;

    /**
     * Runs snapshotTask. The snapshot reply path starts a new thread only when this is null or no
     * longer alive, so at most one save runs at a time.
     */
    private Thread snapshotThread;

    /**
     * Camera credentials. Null extras become empty strings in onCreate. password later changes
     * through the fallback sequence, the default-auth step or the password dialog.
     */
    private String uid; //攝影機UID
    private String userName;
    private String password;

    /**
     * authFlags is the fallback bitmask. onvifAuthPending becomes true after the user types a
     * password in editOnvifAuthPhase. newPassword receives the working password on the next
     * connect when there is no device record, and onBackPressed returns it.
     */
    private int authFlags;
    private boolean onvifAuthPending;
    private String newPassword;

    /**
     * The active camera session. It stays null when uid is empty, is set to null by the disconnect
     * handler, and is replaced with a new instance whenever new credentials are tried.
     */
    private HiCamera camera;

    /**
     * Non-null when HiCamManager already held a unit for this uid. That unit owns the camera, so
     * onDestroy neither disconnects it nor uninits the manager, and listener registration goes
     * through the unit.
     */
    private HiCamManager.CameraUnit hiCamDataUnit;

    /**
     * Last display parameters received from GET_DISPLAY. The flip and mirror buttons edit this
     * object in place and send it back whole, so it is null until the first reply arrives.
     */
    private VelreViaDefines.HI_P2P_S_DISPLAY display;

    /**
     * Stream dimensions read from the STREAM_START reply. HumanRect uses them to map detection
     * coordinates onto the view.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Reused list, cleared at the start of every MSG_TASK_DRAW_FRAME.
     */
    private List<HumanRectView.HumanRect> humanRects = new ArrayList<>();

    ViewPager viewPager;
    List<View> pageViews;
    ViewGLMonitorExt monitorView;
    HumanRectView humanRectView;
    /**
     * Quality index passed to startLiveShow. It starts at 1 in onCreate and is toggled 0/1 by the
     * HD/SD button. It also picks the planId for rectangle drawing.
     */
    private int streamMode;
    private boolean paused;
    private boolean liveShowing;
    /**
     * Audio mode: 0 means silent, 1 means listening, 2 means talking. The sound button, the mic
     * button and onPause use it to decide which stop call to make.
     */
    private byte talkState;

    /**
     * Volatile because snapshotTask sets it on its own thread while the camera callback reads it
     * to decide between showing the spinner and starting a snapshot save.
     */
    private volatile boolean pictureUploaded; //縮圖是否已儲存
    /**
     * onResume sets this to true and onActivityResult clears it. A resume that was not preceded by
     * a child activity's result therefore finds it still true, and the screen finishes with -77.
     */
    private boolean resultPending;
    private boolean sessionConnected;
    /**
     * True when bit 0 of the HashedKeyLookup result for the kit MAC is set. In that mode only the
     * setup and mic pages appear, the playback button is not wired, and touch PTZ stays off in
     * landscape.
     */
    private boolean entOneMode;

    /**
     * Prefix for snapshot file names: the local record's nickname when there is no node, otherwise
     * the device name.
     */
    private String fileNamePrefix;
    /**
     * When uid is non-empty, updateSQLCameraSet fills one of these two and sets the other to null:
     * cameraNode when nodeInfo is present, cameraDevice when it is absent. Camera type and PTZ
     * inversion are read from whichever is set.
     */
    AppDatabase.CameraHiCam cameraNode;
    AppDatabase.Camera2 cameraDevice;

    /**
     * Starts at -1 so the first onConfigurationChanged always differs from it and relayouts the
     * screen.
     */
    private int orientation = -1;

    ImageView playButton;
    ImageView soundButton;
    ImageView lightButton;
    ImageView snapshotButton;
    ImageView playbackButton;

    ImageView imgDot1;
    ImageView imgDot2;
    ImageView imgDot3;
    ImageView imgDot4;
    ImageView imgDot5;

    ImageView imgHdsd;
    ImageView imgMirror;
    ImageView imgFlip;
    ImageView imgSetting;

    LinearLayout llayoutDirection;
    LinearLayout llayoutDirCU;
    LinearLayout llayoutDirCD;
    LinearLayout llayoutDirLC;
    LinearLayout llayoutDirRC;
    ImageView imgZoomAdd;
    ImageView imgZoomSub;
    ImageView imgFocusAdd;
    ImageView imgFocusSub;
    ImageView imgIrisAdd;
    ImageView imgIrisSub;
    ImageView imgMic;

    LinearLayout llayoutNPtGo;
    LinearLayout llayoutNPtSet;
    ImageView imgNPtNoAdd;
    ImageView imgNPtNoSub;
    EditText editNPtNo;

    LinearLayout llayoutLPtGo;
    LinearLayout llayoutLPtBoundLeft;
    LinearLayout llayoutLPtBoundRight;
    LinearLayout llayoutLPtBoundSpeed;
    SeekBar seekbarLPtSpeed;
    TextView txtLPtSpeed;

    RelativeLayout rlayoutTitle;
    LinearLayout llayoutRender;
    LinearLayout llayoutTool;
    RelativeLayout rlayoutBottom;
    /**
     * A value of 1 grants the setting screen ACCEPT_SETOPT once the session is connected. onCreate
     * assigns it after its updateSQLCameraSet call. updateSQLCameraSet can assign it again from
     * cameraAuth when onStart runs it for a camera without a node whose type is 2 or more.
     */
    private byte accessLevel;

    /**
     * Time of the last human broadcast. The value 0 means the clear timer has not been scheduled
     * yet, so the first broadcast after initHuman schedules it.
     */
    private long lastHumanTime;
    private Timer humanTimer;
    private TimerTask humanTimerTask;
    private HumanReceiver humanReceiver;


    /**
     * 連線實作
     */
    NetClient.RecvListener dataCallback = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int type, int index) {
            // Ignores callbacks meant for a connection kind other than the one this screen opened.
            if (type != kind) {
                return;
            }

            if (type == 1) {
                if (node == null) {
                    return;
                }
            } else if (type == 3) {
                if (node == null) {
                    return;
                }
            }
            // Byte 1 holds the result code, and only 0x00 is processed. Byte 2 is a command
            // character that picks the branch.
            byte result = data[1];

            if (result == 0x00) {
                switch (data[2]) {
                    case 'v': {
                        NetMessage message = new NetMessage(data);

                        NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();

                        flagBlock.fromBytes(message.buffer);

                        if (flagBlock.flag == 0x00) {
                            if (device.sequence == flagBlock.header.sessionId) {
                                long lastdate = device.macAddress;
                                long stamp = flagBlock.header.timestamp;
                            }
                        }
                    }
                    break;

                    case '~': {
                        if (kind != 2) {
                            break;
                        }

                        {
                            NetMessage message = new NetMessage(data);

                            NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();

                            largeRecord.fromBytes(message.buffer);

                            if (largeRecord.minor == 0x01) {
                                long verif = nodeInfo.timestamp;
                            }
                        }
                    }
                    break;
                }
            }
        }


        @Override
        public void onLargeDataRecv(String uuid, int paramType, byte[] dat) {
        }
    };

    /*
     * 連線狀態實作
     */
    NetClient.ConnectListener connectCallback = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int type) {
            if (node == null) {
                return;
            }

            // Remembered so that later sends, such as sendIOTAuthOnvifCmd and the settings Intent,
            // use the node and type that actually connected.
            nodeInfo = node;
            kind = type;
        }

        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData node, int type) {
        }

        @Override
        public void onLargeDataFail(String uuid, int port) {
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        // One listener serves every button, dispatched by view id. Most actions first require
        // sessionConnected and show a toast otherwise. The setting button and the dot and
        // number-step buttons skip that check.
        public void onClick(View view) {
            int id = view.getId();

            switch (id) {
                case R.id.btnPlay_user_hicamera_use_livescreen : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // The icon shows the action the next tap will take. Pausing and resuming call
                    // PauseLiveShow and ResumeLiveShow on the existing session without restarting
                    // the stream.
                    if (paused == true) {
                        playButton.setImageResource(R.drawable.img_hicam_stop_button_0);
                        paused = false;
                        if (camera != null) {
                            camera.ResumeLiveShow();
                        }
                    } else {
                        playButton.setImageResource(R.drawable.img_hicam_play_button_0);
                        paused = true;
                        if (camera != null) {
                            camera.PauseLiveShow();
                        }
                    }

                    return;
                }

                case R.id.btnSound_user_hicamera_use_livescreen : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // The mic icon is reset first because every branch leaves talking. The cycle
                    // is: talking (2) goes to listening (1) after stopTalk and startListening,
                    // listening goes to silent (0) after stopListening, and silent goes to
                    // listening.
                    imgMic.setImageResource(R.drawable.img_hicam_mic2_buttom_0);

                    if (talkState == 2) {
                        soundButton.setImageResource(R.drawable.img_hicam_sound_on_button_0);

                        talkState = 1;

                        if (camera != null) {
                            camera.stopTalk();
                            camera.startListening();
                        }
                    } else if (talkState == 1) {
                        soundButton.setImageResource(R.drawable.img_hicam_sound_off_button_0);

                        talkState = 0;

                        if (camera != null) {
                            camera.stopListening();
                        }
                    } else {
                        soundButton.setImageResource(R.drawable.img_hicam_sound_on_button_0);

                        talkState = 1;

                        if (camera != null) {
                            camera.startListening();
                        }
                    }
                    return;
                }

                case R.id.btnLogo_user_hicamera_use_livescreen :
                    showLight((ImageView) view);
                    return;

                case R.id.btnSnapshot_user_hicamera_use_livescreen : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // Unique per millisecond. For example, prefix "Door" at millisecond 1234 gives
                    // "Door_1234.png".
                    String filename = fileNamePrefix + "_" + Long.toString(System.currentTimeMillis()) + ".png";

                    // From Android Q on, the picture goes through MediaStore into the Pictures
                    // collection. Older releases write directly to a folder under the external
                    // storage root, creating both directory levels first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (camera != null) {
                            Bitmap bmp = camera.getSnapshot();
                            if (bmp == null) {
                                return;
                            }
                            saveImageSAF(bmp, filename);
                            Toast toast = Toast.makeText(getApplicationContext(), "圖片儲存完畢", Toast.LENGTH_SHORT);
                            toast.show();
                        }

                        return;
                    } else {
                        String rootpath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Northcam" +File.separator;
                        String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "Northcam" +File.separator + "Camera_image" + File.separator;
                        File root = new File(rootpath);
                        File imgDir = new File(path);

                        if (root.exists() == false) {
                            root.mkdirs();
                        }

                        if (imgDir.exists() == false) {
                            imgDir.mkdirs();
                        }

                        if (camera != null) {
                            Bitmap bmp = camera.getSnapshot();
                            String fullpath = path + filename;

                            // saveImage returns false for an empty path or any exception,
                            // including a null bitmap from getSnapshot, so the path toast appears
                            // only after a successful write.
                            if (saveImage(fullpath, bmp) == true) {
                                Toast toast = Toast.makeText(getApplicationContext(), "圖片儲存於:" + fullpath, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        return;
                    }
                }

                case R.id.btnPlayback_user_hicamera_use_livescreen : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    Intent intent = new Intent(ActivityUserHicameraUseLiveScreen.this, ActivityUserHicameraUsePlaybackList.class);

                    startActivityForResult(intent, 0);
                    return;
                }

                // The touch listener starts movement on ACTION_DOWN. This click arrives when the
                // finger lifts and sends the control with action 0, which the code uses to end the
                // press. It also restores the idle pad background and clears ptzMoving.
                case R.id.llayoutDirCD_view_livescreen_page_ptz :
                case R.id.llayoutDirCU_view_livescreen_page_ptz :
                case R.id.llayoutDirLC_view_livescreen_page_ptz :
                case R.id.llayoutDirRC_view_livescreen_page_ptz : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 0, 0, (short) 25, (short) 10));

                    llayoutDirection.setBackgroundResource(R.drawable.img_hicam_direction_buttom);
                    ptzMoving = false;
                    return;
                }

                // The zoom, focus and iris buttons follow the same press-and-release pattern as
                // the direction pad. The only difference is that there is no background to
                // restore.
                case R.id.imgZoomAdd_view_livescreen_page_ptz :
                case R.id.imgZoomSub_view_livescreen_page_ptz :
                case R.id.imgFocusAdd_view_livescreen_page_ptz :
                case R.id.imgFocusSub_view_livescreen_page_ptz :
                case R.id.imgIrisAdd_view_livescreen_page_ptz :
                case R.id.imgIrisSub_view_livescreen_page_ptz : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 0, 0, (short) 25, (short) 10));

                    ptzMoving = false;
                    return;
                }

                case R.id.imgHDSD_view_livescreen_page_setup : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // Toggles between index 0 and 1, with the icon following the new value. The
                    // new value takes effect only when startLiveShow runs again after the
                    // reconnect below.
                    if (streamMode == 0) {
                        imgHdsd.setImageResource(R.drawable.img_hicam_sdhd_buttom_0);
                        streamMode = 1;
                    } else {
                        imgHdsd.setImageResource(R.drawable.img_hicam_hdsd_buttom_0);
                        streamMode = 0;
                    }

                    // MSG_TASK_HICAM_INIT shows the spinner. Switching quality
                    // needs a new session: liveShowing is cleared so the state-4 callback calls
                    // startLiveShow again with the new streamMode. The reconnect waits 500 ms
                    // after the disconnect.
                    handler.sendEmptyMessage(MSG_TASK_HICAM_INIT);
                    liveShowing = false;
                    camera.disconnect(1);
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    camera.connect();
                                }
                            }, 500);
                    return;
                }

                case R.id.imgFlip_view_livescreen_page_setup : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // Flip and mirror wait until the GET_DISPLAY reply has filled display.
                    if (display == null) {
                        return;
                    }

                    // Toggles only the flip flag, then sends the whole structure so the camera
                    // receives the current mirror value unchanged.
                    if (display.u32Flip == 0) {
                        display.u32Flip = 1;
                        imgFlip.setImageResource(R.drawable.img_hicam_flip_buttom_1);
                    } else {
                        display.u32Flip = 0;
                        imgFlip.setImageResource(R.drawable.img_hicam_flip_buttom_0);
                    }

                    camera.sendIOCtrl(CMD_IOTYPE_SET_DISPLAY, display.parseContent());
                    return;
                }

                case R.id.imgMirror_view_livescreen_page_setup : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    if (display == null) {
                        return;
                    }

                    // Same pattern as flip: toggles u32Mirror between 0 and 1 and resends the full
                    // structure.
                    if (display.u32Mirror == 0) {
                        display.u32Mirror = 1;
                        imgMirror.setImageResource(R.drawable.img_hicam_mirror_buttom_1);
                    } else {
                        display.u32Mirror = 0;
                        imgMirror.setImageResource(R.drawable.img_hicam_mirror_buttom_0);
                    }

                    camera.sendIOCtrl(CMD_IOTYPE_SET_DISPLAY, display.parseContent());
                    return;
                }

                case R.id.imgSetting_view_livescreen_page_setup : {
                    // The settings screen opens even when disconnected, but it may change options
                    // only when the session is connected and accessLevel equals 1.
                    boolean isAdmin = false;
                    if ((sessionConnected == true) && (accessLevel == 1)) {
                        isAdmin = true;
                    }

                    Intent intent = new Intent(ActivityUserHicameraUseLiveScreen.this, ActivityUserHicameraUseSetting.class);

                    intent.putExtra("NODE", nodeInfo);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("ACCEPT_SETOPT", isAdmin);
                    intent.putExtra("MODE_ENTONE", entOneMode);

                    // Every child activity uses request code 0. onActivityResult reads only
                    // resultCode.
                    startActivityForResult(intent, 0);
                    return;
                }

                case R.id.imgMic_view_livescreen_page_mic : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // Cycle: talking (2) goes to listening (1) through stopTalk and
                    // startListening. Listening goes to talking after stopListening, and silent
                    // goes straight to talking. The last two branches fall through to the shared
                    // startTalk call.
                    if (talkState == 2) {
                        imgMic.setImageResource(R.drawable.img_hicam_mic2_buttom_0);
                        soundButton.setImageResource(R.drawable.img_hicam_sound_on_button_0);

                        talkState = 1;

                        if (camera != null) {
                            camera.stopTalk();
                            camera.startListening();
                        }
                        return;
                    } else if (talkState == 1) {
                        imgMic.setImageResource(R.drawable.img_hicam_mic2_buttom_1);
                        soundButton.setImageResource(R.drawable.img_hicam_sound_off_button_0);

                        talkState = 2;

                        if (camera == null) {
                            return;
                        }

                        camera.stopListening();
                    } else {
                        imgMic.setImageResource(R.drawable.img_hicam_mic2_buttom_1);
                        soundButton.setImageResource(R.drawable.img_hicam_sound_off_button_0);

                        talkState = 2;

                        if (camera == null) {
                            return;
                        }
                    }

                    camera.startTalk();
                    return;
                }

                case R.id.llayoutNPtGo_view_livescreen_page_point_normal : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    editNPtNo.clearFocus();

                    if (camera == null) {
                        return;
                    }

                    // Defaults to 1 when the field is not a number, so an empty field goes to
                    // preset 1. Accepted values are 1 to 10; for example, "12" or "0" shows the
                    // invalid-number toast and sends nothing.
                    int point = 1;

                    try {
                        point = Integer.parseInt(editNPtNo.getText().toString());
                    } catch (NumberFormatException e) {
                        // pass
                    }

                    if ( (point <= 0) || (point > 10) ) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "數字不合法", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // Go uses action code 23 with the chosen point, and Set below uses 24 with the
                    // same point.
                    camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_PRESET, VelreViaDefines.HI_P2P_S_PTZ_PRESET.parseContent(0, 23, point));
                    return;
                }

                case R.id.llayoutNPtSet_view_livescreen_page_point_normal : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    editNPtNo.clearFocus();

                    if (camera == null) {
                        return;
                    }

                    int point = 1;

                    try {
                        point = Integer.parseInt(editNPtNo.getText().toString());
                    } catch (NumberFormatException e) {
                        // pass
                    }

                    if ( (point <= 0) || (point > 10) ) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "數字不合法", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_PRESET, VelreViaDefines.HI_P2P_S_PTZ_PRESET.parseContent(0, 24, point));
                    return;
                }

                case R.id.imgNPtNoAdd_view_livescreen_page_point_normal : {
                    int point = 1;

                    try {
                        point = Integer.parseInt(editNPtNo.getText().toString());
                    } catch (NumberFormatException e) {
                        // pass
                    }

                    // Steps up within 1..10. For example, 7 becomes 8, 10 stays 10, and 0 or 15
                    // resets to 1. Non-numeric text parses as the default 1 and so becomes 2.
                    if ( (point <= 0) || (point > 10) ) {
                        point = 1;
                    } else if (point == 10) {
                        point = 10;
                    } else {
                        point += 1;
                    }

                    editNPtNo.setText(Integer.toString(point));
                    return;
                }

                case R.id.imgNPtNoSub_view_livescreen_page_point_normal : {
                    int point = 1;

                    try {
                        point = Integer.parseInt(editNPtNo.getText().toString());
                    } catch (NumberFormatException e) {
                        // pass
                    }

                    // Steps down within 1..10. For example, 5 becomes 4, 1 stays 1, and 0 or 15
                    // resets to 1.
                    if ( (point <= 1) || (point > 10) ) {
                        point = 1;
                    } else {
                        point -= 1;
                    }

                    editNPtNo.setText(Integer.toString(point));
                    return;
                }

                case R.id.llayoutLPtGo_view_livescreen_page_point_limitpos : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    if (camera == null) {
                        return;
                    }

                    // The limit-position page uses fixed preset numbers: Go sends action 23 with
                    // 98, and the left and right bound buttons send action 24 with 91 and 92.
                    camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_PRESET, VelreViaDefines.HI_P2P_S_PTZ_PRESET.parseContent(0, 23, 98));
                    return;
                }

                case R.id.llayoutLPtBoundLeft_view_livescreen_page_point_limitpos : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    if (camera != null) {
                        camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_PRESET, VelreViaDefines.HI_P2P_S_PTZ_PRESET.parseContent(0, 24, 91));
                    }
                    return;
                }

                case R.id.llayoutLPtBoundRight_view_livescreen_page_point_limitpos : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    if (camera != null) {
                        camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_PRESET, VelreViaDefines.HI_P2P_S_PTZ_PRESET.parseContent(0, 24, 92));
                    }
                    return;
                }

                case R.id.llayoutLPtBoundSpeed_view_livescreen_page_point_limitpos : {
                    if (sessionConnected == false) {
                        Toast toast = Toast.makeText(ActivityUserHicameraUseLiveScreen.this.getApplicationContext(), "連線尚未完成 請稍後再嘗試", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    if (camera == null) {
                        return;
                    }

                    // Displayed speed is progress + 1, yet the second command carries speed - 1,
                    // which equals the raw progress. For example, progress 29 shows 30 and sends
                    // 29. Action 24 with 86 goes first, then after a 70 ms wait action 23 with the
                    // speed; the progress is saved under CAM_POINT_SPEED for onCreate.
                    int speed = seekbarLPtSpeed.getProgress() + 1;

                    camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_PRESET, VelreViaDefines.HI_P2P_S_PTZ_PRESET.parseContent(0, 24, 86));

                    try {
                        Thread.sleep(70);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_PRESET, VelreViaDefines.HI_P2P_S_PTZ_PRESET.parseContent(0, 23, speed - 1));

                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putInt("CAM_POINT_SPEED", seekbarLPtSpeed.getProgress());
                    editor.commit();

                    return;
                }

                // Dots select pages by index. In entOneMode only two pages exist and dots 3 to 5
                // are hidden.
                case R.id.imgdot01_user_hicamera_use_livescreen : {
                    viewPager.setCurrentItem(0);
                    return;
                }

                case R.id.imgdot02_user_hicamera_use_livescreen : {
                    viewPager.setCurrentItem(1);
                    return;
                }

                case R.id.imgdot03_user_hicamera_use_livescreen : {
                    viewPager.setCurrentItem(2);
                    return;
                }

                case R.id.imgdot04_user_hicamera_use_livescreen : {
                    viewPager.setCurrentItem(3);
                    return;
                }

                case R.id.imgdot05_user_hicamera_use_livescreen : {
                    viewPager.setCurrentItem(4);
                    return;
                }
            }
        }
    };

    private boolean ptzMoving;

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            if (sessionConnected == false) {
                return false;
            }

            int id = view.getId();
            int pressType;
            int subType;

            // Masks off the pointer-index bits so multi-touch downs compare equal to ACTION_DOWN.
            int actEvt = event.getAction() & 0xFF;

            switch (actEvt) {
                case MotionEvent.ACTION_DOWN : {
                    switch (id) {
                        case R.id.imgZoomAdd_view_livescreen_page_ptz : {
                            if (sessionConnected == false) {
                                return false;
                            }

                            camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 9, 0, (short) 25, (short) 10));
                            break;
                        }

                        case R.id.imgZoomSub_view_livescreen_page_ptz : {
                            if (sessionConnected == false) {
                                return false;
                            }

                            camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 10, 0, (short) 25, (short) 10));
                            break;
                        }

                        case R.id.imgFocusAdd_view_livescreen_page_ptz : {
                            if (sessionConnected == false) {
                                return false;
                            }

                            camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 11, 0, (short) 25, (short) 10));
                            break;
                        }

                        case R.id.imgFocusSub_view_livescreen_page_ptz : {
                            if (sessionConnected == false) {
                                return false;
                            }

                            camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 12, 0, (short) 25, (short) 10));
                            break;
                        }

                        case R.id.imgIrisAdd_view_livescreen_page_ptz : {
                            if (sessionConnected == false) {
                                return false;
                            }

                            camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 13, 0, (short) 25, (short) 10));
                            break;
                        }

                        case R.id.imgIrisSub_view_livescreen_page_ptz : {
                            if (sessionConnected == false) {
                                return false;
                            }

                            camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 14, 0, (short) 25, (short) 10));
                            break;
                        }

                        case R.id.llayoutDirLC_view_livescreen_page_ptz : {
                            if (sessionConnected == false) {
                                return false;
                            }

                            // Bit 0 of invPtz swaps left and right; bit 1, used for the up and
                            // down pads, swaps those two. The record is cameraDevice when there is
                            // no node and cameraNode otherwise; with a node but no cameraNode
                            // nothing is inverted. For example, invPtz = 3 makes this pad send
                            // action 2 instead of 1.
                            if ( (nodeInfo == null) && (cameraDevice != null) ) {
                                if ((cameraDevice.invPtz & 1) != 0) {
                                    pressType = 1;
                                } else {
                                    pressType = 0;
                                }
                            } else if ( (nodeInfo == null) || (cameraNode == null) ) {
                                pressType = 0;
                            } else if ((cameraNode.invPtz & 1) != 0) {
                                pressType = 1;
                            } else {
                                pressType = 0;
                            }

                            if (pressType == 1) {
                                camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 2, 0, (short) 25, (short) 10));
                            } else {
                                camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 1, 0, (short) 25, (short) 10));
                            }

                            llayoutDirection.setBackgroundResource(R.drawable.img_hicam_direction_left);
                            break;
                        }

                        case R.id.llayoutDirRC_view_livescreen_page_ptz : {
                            if (sessionConnected == false) {
                                return false;
                            }

                            if ( (nodeInfo == null) && (cameraDevice != null) ) {
                                if ((cameraDevice.invPtz & 1) != 0) {
                                    subType = 1;
                                } else {
                                    subType = 0;
                                }
                            } else if ( (nodeInfo == null) || (cameraNode == null) ) {
                                subType = 0;
                            } else if ((cameraNode.invPtz & 1) != 0) {
                                subType = 1;
                            } else {
                                subType = 0;
                            }

                            if (subType == 1) {
                                camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 1, 0, (short) 25, (short) 10));
                            } else {
                                camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 2, 0, (short) 25, (short) 10));
                            }

                            llayoutDirection.setBackgroundResource(R.drawable.img_hicam_direction_right);
                            break;
                        }

                        case R.id.llayoutDirCD_view_livescreen_page_ptz : {
                            if (sessionConnected == false) {
                                return false;
                            }

                            if ( (nodeInfo == null) && (cameraDevice != null) ) {
                                if ((cameraDevice.invPtz & 2) != 0) {
                                    subType = 1;
                                } else {
                                    subType = 0;
                                }
                            } else if ( (nodeInfo == null) || (cameraNode == null) ) {
                                subType = 0;
                            } else if ((cameraNode.invPtz & 2) != 0) {
                                subType = 1;
                            } else {
                                subType = 0;
                            }

                            if (subType == 1) {
                                camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 3, 0, (short) 25, (short) 10));
                            } else {
                                camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 4, 0, (short) 25, (short) 10));
                            }

                            llayoutDirection.setBackgroundResource(R.drawable.img_hicam_direction_down);
                            break;
                        }

                        case R.id.llayoutDirCU_view_livescreen_page_ptz : {
                            if (sessionConnected == false) {
                                return false;
                            }

                            if ( (nodeInfo == null) && (cameraDevice != null) ) {
                                if ((cameraDevice.invPtz & 2) != 0) {
                                    subType = 1;
                                } else {
                                    subType = 0;
                                }
                            } else if ( (nodeInfo == null) || (cameraNode == null) ) {
                                subType = 0;
                            } else if ((cameraNode.invPtz & 2) != 0) {
                                subType = 1;
                            } else {
                                subType = 0;
                            }

                            if (subType == 1) {
                                camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 4, 0, (short) 25, (short) 10));
                            } else {
                                camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 3, 0, (short) 25, (short) 10));
                            }

                            llayoutDirection.setBackgroundResource(R.drawable.img_hicam_direction_up);
                            break;
                        }

                        default:
                            return false;
                    }

                    // Reached only by a handled pad press. It lets onPageScrolled send the ending
                    // command if the gesture turns into a page swipe.
                    ptzMoving = true;
                }
                break;
            }

            return false;
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int id = seekBar.getId();

            switch (id) {
                case R.id.seekbarLPtSpeed_view_livescreen_page_point_limitpos : {
                    // Shows progress + 1, so the label starts at 1 while the bar starts at 0.
                    txtLPtSpeed.setText(String.valueOf(progress + 1));
                    break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // pass
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // pass
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int arg0) {
            // Highlights the dot for the selected page. Pages 0 to 3 fall through to darken dot 5,
            // while page 4 lights dot 5 and returns early so that darkening is skipped.
            switch (arg0) {
                case 0 : {
                    imgDot1.setImageResource(R.drawable.img_hicam_img_dot_w);
                    imgDot2.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot3.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot4.setImageResource(R.drawable.img_hicam_img_dot_b);
                    break;
                }
                case 1 : {
                    imgDot1.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot2.setImageResource(R.drawable.img_hicam_img_dot_w);
                    imgDot3.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot4.setImageResource(R.drawable.img_hicam_img_dot_b);
                    break;
                }
                case 2 : {
                    imgDot1.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot2.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot3.setImageResource(R.drawable.img_hicam_img_dot_w);
                    imgDot4.setImageResource(R.drawable.img_hicam_img_dot_b);
                    break;
                }
                case 3 : {
                    imgDot1.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot2.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot3.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot4.setImageResource(R.drawable.img_hicam_img_dot_w);
                    break;
                }
                case 4 : {
                    imgDot1.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot2.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot3.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot4.setImageResource(R.drawable.img_hicam_img_dot_b);
                    imgDot5.setImageResource(R.drawable.img_hicam_img_dot_w);
                    return;
                }
                default:
                    return;
            }

            imgDot5.setImageResource(R.drawable.img_hicam_img_dot_b);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // A swipe that begins on a pad is taken over by the pager, so the pad's release click
            // may not arrive. Sending action 0 here ends any movement started by the press.
            if (ptzMoving == true) {
                ptzMoving = false;
                if (sessionConnected == true) {
                    if (camera != null) {
                        camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_CTRL, VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 0, 0, (short) 25, (short) 10));
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // pass
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        // Used by the alert shown when every fallback password has been tried: it leaves the
        // screen with RESULT_CANCELED.
        public void onClick(DialogInterface dialog, int which) {
            ActivityUserHicameraUseLiveScreen.this.setResult(RESULT_CANCELED);
            ActivityUserHicameraUseLiveScreen.this.finish();
        }
    };

    ICameraIOSessionCallback cameraSessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveIOCtrlData(HiCamera cam, int type, byte[] data, int dataSize) {
            switch (type) {
                case CMD_IOTYPE_GET_DISPLAY : {
                    // Stores the parsed structure before posting, so the handler reads the fresh
                    // flip and mirror values.
                    display = new VelreViaDefines.HI_P2P_S_DISPLAY(data);
                    handler.sendEmptyMessage(MSG_TASK_HICAM_DISPLAY_PARAM);
                    break;
                }

                case CMD_IOTYPE_GET_WHITE_LIGHT_EXT : {
                    // Each light reply is kept only if it matches the model chosen in
                    // getLightModel, so showLight always finds the structure for the visible radio
                    // group.
                    if (lightModel != 1) {
                        return;
                    }
                    extWhiteLight = new VelreViaDefines.HI_P2P_WHITE_LIGHT_INFO_EXT(data);
                    handler.sendEmptyMessage(MSG_TASK_HICAM_SET_LIGHT);
                    break;
                }

                case CMD_IOTYPE_GET_WHITE_LIGHT : {
                    if (lightModel != 2) {
                        return;
                    }
                    norWhiteLight = new VelreViaDefines.HI_P2P_WHITE_LIGHT_INFO(data);
                    handler.sendEmptyMessage(MSG_TASK_HICAM_SET_LIGHT);
                    break;
                }

                case CMD_IOTYPE_GET_ABSOLUTE_LIGHT: {
                    if (lightModel != 3) {
                        return;
                    }
                    absoluteLight = new VelreViaDefines.ABSOLUTE_LIGHT_TYPE(data);
                    handler.sendEmptyMessage(MSG_TASK_HICAM_SET_LIGHT);
                    break;
                }

                case CMD_IOTYPE_GET_AUDIBLE_ALARM_EXT: {

                    String str = "handReceiveIoCtrlSuccess=="+lightModel;
                    if (lightModel != 4) {
                        return;
                    }
                    // The audible-alarm reply reuses the white-light-ext structure, and its set
                    // command uses that same structure's parseContent.
                    audibleAlarmInfo = new VelreViaDefines.HI_P2P_WHITE_LIGHT_INFO_EXT(data);
                    handler.sendEmptyMessage(MSG_TASK_HICAM_SET_LIGHT);
                    break;
                }

                case CMD_IOTYPE_FPG_HUMAN_DATA: {
                    // Rebroadcast rather than handled inline; HumanReceiver decides whether to
                    // draw and posts MSG_TASK_DRAW_FRAME.
                    Intent intent = new Intent(HUMAN_ACTION);
                    intent.putExtra("DATA", data);
                    sendBroadcast(intent);
                    break;
                }

                case CMD_IOTYPE_STREAM_START: {
                    // Width and height are little-endian ints at byte offsets 4 and 8 of the
                    // reply.
                    videoWidth = Packet.byteArrayToInt_Little(data, 4);
                    videoHeight = Packet.byteArrayToInt_Little(data, 8);
                    liveShowing = true;
                    break;
                }

                case CMD_IOTYPE_STREAM_STOP: {
                    liveShowing = false;
                    break;
                }

                case CMD_IOTYPE_SNAPSHOT: {
                    // Until the device picture is saved, a background thread polls getSnapshot up
                    // to 10 times, 200 ms apart (about 2 s), to fill HiCamManager's thumbnail. It
                    // then dismisses the spinner and starts snapshotTask. Once the picture is
                    // saved, the spinner is simply dismissed.
                    if (pictureUploaded == false) {
                        Thread thr = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (HiCamManager.getInstance().thumbnail == null) {
                                    // 等待影像連線完成 再取得截圖
                                    for (int i = 0; i < 10; ++i) {
                                        Bitmap thumime = camera.getSnapshot();
                                        if (thumime != null) {
                                            HiCamManager.getInstance().thumbnail = thumime;
                                            break;
                                        }
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                handler.sendEmptyMessage(MSG_TASK_HICAM_INIT_COMPLETE);

                                if ((snapshotThread == null) || (snapshotThread.isAlive() == false)) {
                                    snapshotThread = new Thread(snapshotTask);
                                    snapshotThread.start();
                                }
                            }
                        });

                        thr.start();
                    } else {
                        handler.sendEmptyMessage(MSG_TASK_HICAM_INIT_COMPLETE);
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }

        @Override
        public void receiveSessionState(HiCamera cam, int state) {
            switch (state) {
                case 4: {
                    sessionConnected = true;

                    // For cameras of type 2 or more that are not yet on the default password, this
                    // first sends RebootRequestTask to the camera's address. Two seconds later
                    // MSG_TASK_HICAM_SET_DEFAULT_AUTH changes the camera's password to
                    // CAM_PASSWORD_DEFAULT.
                    if (ApplicationIOTNoGroup.getInstance().notifyEnabled == false) {
                        int cameraType;

                        if (cameraNode != null) {
                            cameraType = cameraNode.cameraType;
                        } else if (cameraDevice != null) {
                            cameraType = cameraDevice.cameraType;
                        } else {
                            cameraType = 0;
                        }

                        if ( (cameraType >= 2) && (password.equals(CAM_PASSWORD_DEFAULT) == false) ) {
                            String addr = camera.getAddr(0);
                            Thread thr = new Thread(new RebootRequestTask(addr));

                            thr.start();

                            handler.sendEmptyMessageDelayed(MSG_TASK_HICAM_SET_DEFAULT_AUTH, 2000);
                        }
                    }

                    // Every connect refreshes the display flags and light model. The stream is
                    // started only when not already showing; onResume, onPause and the HD/SD
                    // switch clear liveShowing so a reconnect restarts it.
                    camera.sendIOCtrl(CMD_IOTYPE_GET_DISPLAY, null);
                    getLightModel();

                    if (liveShowing == false) {
                        camera.startLiveShow(streamMode, monitorView);
                        liveShowing = true;
                    }

                    // The spinner stays up until the snapshot reply path dismisses it when the
                    // device picture has not been saved yet; otherwise it is cleared straight
                    // away.
                    if (pictureUploaded == false) {
                        handler.sendEmptyMessage(MSG_TASK_HICAM_INIT);
                    } else {
                        handler.sendEmptyMessage(MSG_TASK_HICAM_INIT_COMPLETE);
                    }

                    if (device != null) {
                        // 密碼有變更時更新裝置資料
                        if (password.equals(device.cameraInfo.prefixText) == false) {
                            device.cameraInfo.nameText = userName;
                            device.cameraInfo.prefixText = password;

                            if (nodeInfo != null) {
                                ActivityUserHicameraUseLiveScreen.this.sendIOTAuthOnvifCmd(nodeInfo, kind, device);
                            }
                        }
                    } else if (onvifAuthPending == true) {
                        newPassword = password;
                    }

                    break;
                }

                case 3: {
                    // The handler does the teardown and retry on the UI thread.
                    sessionConnected = false;
                    handler.sendEmptyMessage(MSG_TASK_HICAM_DISCONNECTED);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        // Created on the main thread during field initialization, so every message below runs
        // there and may touch views.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TASK_HICAM_INIT: {
                    // Not restarted while already showing, so repeated INIT messages do not extend
                    // the 15 s timeout.
                    if (loadingDialog.isProgressShowing() == false) {
                        loadingDialog.showSpinnerTimed(15000);
                    }
                    break;
                }

                case MSG_TASK_HICAM_INIT_COMPLETE: {
                    loadingDialog.dismissProgress();
                    break;
                }

                case MSG_TASK_HICAM_DISPLAY_PARAM : {
                    if (display == null) {
                        return;
                    }

                    if (display.u32Flip == 0) {
                        imgFlip.setImageResource(R.drawable.img_hicam_flip_buttom_0);
                    } else {
                        imgFlip.setImageResource(R.drawable.img_hicam_flip_buttom_1);
                    }

                    if (display.u32Mirror == 0) {
                        imgMirror.setImageResource(R.drawable.img_hicam_mirror_buttom_0);
                    } else {
                        imgMirror.setImageResource(R.drawable.img_hicam_mirror_buttom_1);
                    }

                    break;
                }

                case MSG_TASK_HICAM_DISCONNECTED : {
                    // Drops the failed session completely before trying new credentials, so camera
                    // is null until one of the branches below creates a replacement.
                    loadingDialog.dismissProgress();

                    if (camera != null) {
                        camera.disconnect(1);
                    }

                    camera = null;

                    int cameraType;

                    if (cameraNode != null) {
                        cameraType = cameraNode.cameraType;
                    } else if (cameraDevice != null) {
                        cameraType = cameraDevice.cameraType;
                    } else {
                        cameraType = 0;
                    }

                    // Fallback order for cameras of type 2 or more: CAM_PASSWORD_ADMIN first, then
                    // CAM_PASSWORD_DEFAULT, then an alert that finishes the screen. For example,
                    // authFlags 0 tries admin (flags 1), then default (flags 3), then the alert.
                    // In every other case the user is asked for a password instead.
                    if ( (ApplicationIOTNoGroup.getInstance().notifyEnabled == false) && (cameraType >= 2) ) {
                        password = "";

                        if ( (authFlags & AUTHORITY_TYPE_ADMIN) == 0 ) {
                            password = CAM_PASSWORD_ADMIN;

                            authFlags |= AUTHORITY_TYPE_ADMIN;
                        } else if ( (authFlags & AUTHORITY_TYPE_TEST) == 0 ) {
                            password = CAM_PASSWORD_DEFAULT;

                            authFlags |= AUTHORITY_TYPE_TEST;
                        }

                        if (password.equals("") == false) {
                            // A managed unit gets its credentials replaced through HiCamManager
                            // and its new camera reused without calling connect here. An unmanaged
                            // session gets a fresh HiCamera that connects immediately.
                            if (hiCamDataUnit != null) {
                                HiCamManager.getInstance().setHiCamDataUnit(getApplicationContext(), uid, userName, password);
                                hiCamDataUnit = HiCamManager.getInstance().getHiCamDataUnit(uid);
                                camera = hiCamDataUnit.camera;
                                hiCamDataUnit.registerIOSessionListener(cameraSessionCallback);
                                HiCamManager.getInstance().camera = camera;
                            } else {
                                camera = new HiCamera(getApplicationContext(), uid, userName, password);
                                camera.registerIOSessionListener(cameraSessionCallback);

                                HiCamManager.getInstance().camera = camera;

                                camera.connect();
                            }
                        } else {
                            loadingDialog.setNegativeListener(cancelListener);
                            loadingDialog.showAlert(false, getString(R.string.dialog_title_message), "設定錯誤  請重置裝置");
                        }
                    } else {
                        editOnvifAuthPhase();
                    }
                    break;
                }

                case MSG_TASK_HICAM_SET_LIGHT: {
                    lightButton.setImageResource(R.drawable.img_hicam_cam_light_button_0);
                    break;
                }

                case MSG_TASK_HICAM_SET_DEFAULT_AUTH: {
                    // Builds two auth records with the current user name: auth2 with
                    // CAM_PASSWORD_DEFAULT and auth1 with the current password. They are passed to
                    // HI_P2P_SET_AUTH in that order.
                    byte[] auth1 = VelreViaDefines.HI_P2P_S_AUTH.parseContent(0, camera.getUsername(), password);
                    byte[] auth2 = VelreViaDefines.HI_P2P_S_AUTH.parseContent(0, camera.getUsername(), CAM_PASSWORD_DEFAULT);
                    byte[] buf = VelreViaDefines.HI_P2P_SET_AUTH.parseContent(auth2, auth1);

                    camera.sendIOCtrl(CMD_IOTYPE_SET_AUTH, buf);

                    // Switched locally at once, so later reconnects and the device update below
                    // use the new password.
                    password = CAM_PASSWORD_DEFAULT;

                    if (device != null) {
                        // 密碼有變更時更新裝置資料
                        if (password.equals(device.cameraInfo.prefixText) == false) {
                            device.cameraInfo.nameText = userName;
                            device.cameraInfo.prefixText = password;

                            if (nodeInfo != null) {
                                ActivityUserHicameraUseLiveScreen.this.sendIOTAuthOnvifCmd(nodeInfo, kind, device);
                            }
                        }
                    } else if (onvifAuthPending == true) {
                        newPassword = password;
                    }

                    break;
                }

                case MSG_TASK_DRAW_FRAME: {
                    int planId;

                    // Record i starts at byte 8 + 20 * i and is 20 bytes long; at most three are
                    // read. For example, count 5 with a 60-byte payload is capped to 3, records at
                    // 8 and 28 fit, and the one at 48 is skipped because it would need 68 bytes.
                    byte[] dat = (byte[]) msg.obj;
                    int humanCount = msg.arg1;

                    String dbi = "" + humanCount;

                    if (humanCount > 3) {
                        humanCount = 3;
                    }

                    humanRects.clear();

                    for (int i = 0; i < humanCount; ++i) {
                        byte[] rectBytes = new byte[20];

                        if ( (dat.length - (8 + (i * 20))) >= 20 ) {
                            System.arraycopy(dat, 8 + (i * 20), rectBytes, 0, 20);

                            HumanRectData rectData = new HumanRectData(rectBytes);
                            HumanRectView.HumanRect rect = new HumanRectView.HumanRect(rectData.rectLeft, rectData.rectTop, rectData.rectWidth, rectData.rectHeight, videoWidth, videoHeight);

                            // 矩形資訊不足 跳過不畫
                            if ( (rect.getRect_height() == 0) || (rect.getRect_width() == 0) ) {
                                // pass
                            } else {
                                humanRects.add(rect);
                            }
                        }
                    }

                    // Plan index 1 goes with stream mode 0 and index 0 with stream mode 1.
                    if (streamMode == 0) {
                        planId = 1;
                    } else {
                        planId = 0;
                    }

                    humanRectView.refreshRect(humanRects, planId);
                    break;
                }
            }
        }
    };

    Runnable snapshotTask = new Runnable() {
        @Override
        public void run() {
            // Saves the device picture only while connected and streaming, and only once the
            // snapshot path has stored a thumbnail. Otherwise it returns without setting
            // pictureUploaded, so a later snapshot reply tries again.
            if (camera == null) {
                return;
            }

            if ( (sessionConnected != true) || (liveShowing != true) ) {
                return;
            }

            // 把取得的picture 儲存出來
            Bitmap screen = HiCamManager.getInstance().thumbnail;

            if (screen == null) {
                return;
            }

            try {
                // The thumbnail is first written in full to a private temporary PNG. scalePicture
                // then reads it back to produce the reduced file named after the uid.
                FileOutputStream fos = openFileOutput("_temp.png", Context.MODE_PRIVATE);

                screen.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();

                String fname = "pic_for_device_101-101_" + uid + ".png";

                scalePicture(ActivityUserHicameraUseLiveScreen.this, "_temp.png", fname);

                // Set only when no exception escapes, so failed writes leave the flag false for
                // another attempt.
                pictureUploaded = true;
            } catch (FileNotFoundException exp) {
                exp.printStackTrace();
            } catch (IOException exp) {
                exp.printStackTrace();
            }
        }
    };

    /**
     * 系統事件覆寫
     * @param state
     */
    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        setContentView(R.layout.activity_user_hicamera_use_livescreen);

        // Discards any thumbnail left by an earlier screen, so the snapshot path captures a fresh
        // one for this camera.
        Bitmap screen = HiCamManager.getInstance().thumbnail;

        if (screen != null) {
            if (screen.isRecycled() == false) {
                screen.recycle();
            }

            HiCamManager.getInstance().thumbnail = null;
        }

        HiCamManager.getInstance().init(this);

        // Nulls become empty strings so later equals calls on these fields cannot throw.
        nodeInfo = (GuardedConnection.SessionData)this.getIntent().getSerializableExtra("NODE");
        kind = this.getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)this.getIntent().getSerializableExtra("DEVICE");
        uid = this.getIntent().getStringExtra("HICAM_UID");
        userName = this.getIntent().getStringExtra("HICAM_USER");
        password = this.getIntent().getStringExtra("HICAM_PASSWORD");

        if (uid == null) {
            uid = "";
        }

        if (userName == null) {
            userName = "";
        }

        if (password == null) {
            password = "";
        }

        loadingDialog = new DialogHelper(this); //讀資訊中
        foregroundReceiver = new Receive_Foreground(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        deviceDb = new IotDeviceDatabase(getApplicationContext());
        localStore = new AppDatabase(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager_user_hicamera_use_livescreen);
        monitorView = (ViewGLMonitorExt) findViewById(R.id.himonitorMedia_user_hicamera_use_livescreen);
        humanRectView = (HumanRectView) findViewById(R.id.humanRectView_user_hicamera_use_livescreen);

        playButton = (ImageView) findViewById(R.id.btnPlay_user_hicamera_use_livescreen);
        soundButton = (ImageView) findViewById(R.id.btnSound_user_hicamera_use_livescreen);
        lightButton = (ImageView) findViewById(R.id.btnLogo_user_hicamera_use_livescreen);
        snapshotButton = (ImageView) findViewById(R.id.btnSnapshot_user_hicamera_use_livescreen);
        playbackButton = (ImageView) findViewById(R.id.btnPlayback_user_hicamera_use_livescreen);

        imgDot1 = (ImageView) findViewById(R.id.imgdot01_user_hicamera_use_livescreen);
        imgDot2 = (ImageView) findViewById(R.id.imgdot02_user_hicamera_use_livescreen);
        imgDot3 = (ImageView) findViewById(R.id.imgdot03_user_hicamera_use_livescreen);
        imgDot4 = (ImageView) findViewById(R.id.imgdot04_user_hicamera_use_livescreen);
        imgDot5 = (ImageView) findViewById(R.id.imgdot05_user_hicamera_use_livescreen);

        //=== 取得攝影機SQL儲存的參數 ===
        updateSQLCameraSet();

        // Cleared before the permission step below seeds it from the starting password.
        authFlags = 0;

        /*
         * 判斷攝影機種類是否為單一模式 或 全功能模式
         */
        entOneMode = false;

        // The lookup key is the kit MAC of whichever record is set, written as an unsigned decimal
        // string, or an empty string when neither record exists.
        HashedKeyLookup nin = new HashedKeyLookup();

        String hkey2;

        if (cameraNode != null) {
            long id = cameraNode.kitMac;
            hkey2 = NumericCodec.longToUnsignedString(id);
        } else if (cameraDevice == null) {
            hkey2 = "";
        } else {
            long id = cameraDevice.kitMac;
            hkey2 = NumericCodec.longToUnsignedString(id);
        }

        int attbt = nin.lookup(hkey2);

        if ((attbt & 1) != 0) {
            entOneMode = true;
        }

        //=== 初始化分頁資訊 ===
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View pageSetup = layoutInflaterAndroid.inflate(R.layout.view_user_hicamera_use_livescreen_page_setup, viewPager, false);
        View pagePTZ = layoutInflaterAndroid.inflate(R.layout.view_user_hicamera_use_livescreen_page_ptz, viewPager, false);
        View pageMIC = layoutInflaterAndroid.inflate(R.layout.view_user_hicamera_use_livescreen_page_mic, viewPager, false);
        View pagePointNormal = layoutInflaterAndroid.inflate(R.layout.view_user_hicamera_use_livescreen_page_point_normal, viewPager, false);
        View pagePointLimitpos = layoutInflaterAndroid.inflate(R.layout.view_user_hicamera_use_livescreen_page_point_limitpos, viewPager, false);

        // All five pages are inflated and their views bound below even in entOneMode. Only the
        // list given to the adapter changes: setup and mic in that mode, all five otherwise.
        pageViews = new ArrayList<>();
        pageViews.add(pageSetup);

        if (entOneMode == true) {
            pageViews.add(pageMIC);

            imgDot3.setVisibility(View.GONE);
            imgDot4.setVisibility(View.GONE);
            imgDot5.setVisibility(View.GONE);

            playbackButton.setImageResource(R.drawable.img_hicam_logo_button_0);
        } else {
            pageViews.add(pagePTZ);
            pageViews.add(pageMIC);
            pageViews.add(pagePointNormal);
            pageViews.add(pagePointLimitpos);
        }

        viewPager.setAdapter(new CameraPagerAdapter(pageViews));
        viewPager.setCurrentItem(0);

        //=== 功能初始化 ===
        imgHdsd = (ImageView) pageSetup.findViewById(R.id.imgHDSD_view_livescreen_page_setup);
        imgMirror = (ImageView) pageSetup.findViewById(R.id.imgMirror_view_livescreen_page_setup);
        imgFlip = (ImageView) pageSetup.findViewById(R.id.imgFlip_view_livescreen_page_setup);
        imgSetting = (ImageView) pageSetup.findViewById(R.id.imgSetting_view_livescreen_page_setup);

        llayoutDirection = (LinearLayout) pagePTZ.findViewById(R.id.llayoutDirection_view_livescreen_page_ptz);
        llayoutDirCU = (LinearLayout) pagePTZ.findViewById(R.id.llayoutDirCU_view_livescreen_page_ptz);
        llayoutDirCD = (LinearLayout) pagePTZ.findViewById(R.id.llayoutDirCD_view_livescreen_page_ptz);
        llayoutDirLC = (LinearLayout) pagePTZ.findViewById(R.id.llayoutDirLC_view_livescreen_page_ptz);
        llayoutDirRC = (LinearLayout) pagePTZ.findViewById(R.id.llayoutDirRC_view_livescreen_page_ptz);
        imgZoomAdd = (ImageView) pagePTZ.findViewById(R.id.imgZoomAdd_view_livescreen_page_ptz);
        imgZoomSub = (ImageView) pagePTZ.findViewById(R.id.imgZoomSub_view_livescreen_page_ptz);
        imgFocusAdd = (ImageView) pagePTZ.findViewById(R.id.imgFocusAdd_view_livescreen_page_ptz);
        imgFocusSub = (ImageView) pagePTZ.findViewById(R.id.imgFocusSub_view_livescreen_page_ptz);
        imgIrisAdd = (ImageView) pagePTZ.findViewById(R.id.imgIrisAdd_view_livescreen_page_ptz);
        imgIrisSub = (ImageView) pagePTZ.findViewById(R.id.imgIrisSub_view_livescreen_page_ptz);

        imgMic = (ImageView) pageMIC.findViewById(R.id.imgMic_view_livescreen_page_mic);

        llayoutNPtGo = (LinearLayout) pagePointNormal.findViewById(R.id.llayoutNPtGo_view_livescreen_page_point_normal);
        llayoutNPtSet = (LinearLayout) pagePointNormal.findViewById(R.id.llayoutNPtSet_view_livescreen_page_point_normal);
        imgNPtNoAdd = (ImageView) pagePointNormal.findViewById(R.id.imgNPtNoAdd_view_livescreen_page_point_normal);
        imgNPtNoSub = (ImageView) pagePointNormal.findViewById(R.id.imgNPtNoSub_view_livescreen_page_point_normal);
        editNPtNo = (EditText) pagePointNormal.findViewById(R.id.editNPtNo_view_livescreen_page_point_normal);

        llayoutLPtGo = (LinearLayout) pagePointLimitpos.findViewById(R.id.llayoutLPtGo_view_livescreen_page_point_limitpos);
        llayoutLPtBoundLeft = (LinearLayout) pagePointLimitpos.findViewById(R.id.llayoutLPtBoundLeft_view_livescreen_page_point_limitpos);
        llayoutLPtBoundRight = (LinearLayout) pagePointLimitpos.findViewById(R.id.llayoutLPtBoundRight_view_livescreen_page_point_limitpos);
        llayoutLPtBoundSpeed = (LinearLayout) pagePointLimitpos.findViewById(R.id.llayoutLPtBoundSpeed_view_livescreen_page_point_limitpos);
        seekbarLPtSpeed = (SeekBar) pagePointLimitpos.findViewById(R.id.seekbarLPtSpeed_view_livescreen_page_point_limitpos);
        txtLPtSpeed = (TextView) pagePointLimitpos.findViewById(R.id.txtLPtSpeed_view_livescreen_page_point_limitpos);

        //=== 版面 ===
        rlayoutTitle = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_hicamera_use_livescreen);
        llayoutRender = (LinearLayout) findViewById(R.id.llayoutRender_user_hicamera_use_livescreen);
        llayoutTool = (LinearLayout) findViewById(R.id.llayoutTool_user_hicamera_use_livescreen);
        rlayoutBottom = (RelativeLayout) findViewById(R.id.rlayoutBottom_user_hicamera_use_livescreen);

        //=== 權限 ===
        if (ApplicationIOTNoGroup.getInstance().notifyEnabled == false) {
            // Seeds authFlags from the starting password so the disconnect fallback does not retry
            // it. Here the camera type comes only from cameraNode, so a camera without a node
            // counts as type 0 at this point.
            int cameraType;

            if (cameraNode == null) {
                cameraType = 0;
            } else {
                cameraType = cameraNode.cameraType;
            }

            if (cameraType >= 2) {
                if (password.equals(CAM_PASSWORD_ADMIN) == true) {
                    authFlags |= AUTHORITY_TYPE_ADMIN;
                } else if (password.equals(CAM_PASSWORD_DEFAULT) == true) {
                    authFlags |= AUTHORITY_TYPE_TEST;
                }
            }
        }

        //=== 初始化攝影機 ===
        if (uid.equals("") == false) {
            // A managed unit is reused without calling connect here; onStart connects it when
            // sessionConnected is false. An unmanaged camera is created and connected at once.
            hiCamDataUnit = HiCamManager.getInstance().getHiCamDataUnit(uid);

            if (hiCamDataUnit != null) {
                camera = hiCamDataUnit.camera;
                hiCamDataUnit.registerIOSessionListener(cameraSessionCallback);

                HiCamManager.getInstance().camera = camera;
            } else {
                camera = new HiCamera(getApplicationContext(), uid, userName, password);
                camera.registerIOSessionListener(cameraSessionCallback);

                HiCamManager.getInstance().camera = camera;

                camera.connect();
            }
        }

        // The monitor view receives the camera even when it is null because uid was empty.
        monitorView.setCamera(camera);

        display = null;
        streamMode = 1;
        resultPending = false;
        pictureUploaded = false;
        sessionConnected = false;
        onvifAuthPending = false;
        newPassword = "";

        // Restores the saved speed progress, default 29, and shows it plus one, so the default
        // label reads 30.
        int gvalue = prefs.getInt("CAM_POINT_SPEED", 29);

        seekbarLPtSpeed.setProgress(gvalue);
        txtLPtSpeed.setText(String.valueOf(gvalue + 1));

        // Without a node link the user gets level 1, which lets them open settings with changes
        // allowed. With a link the level comes from the node field that matches kind, and an
        // unknown kind leaves it 0.
        if ( (nodeInfo == null) || (kind == 0) ) {
            accessLevel = 1;
        } else {
            accessLevel = 0;

            switch (kind) {
                case 1 : {
                    accessLevel = nodeInfo.kind;
                    break;
                }

                case 2 : {
                    accessLevel = nodeInfo.flags;
                    break;
                }

                case 3 : {
                    accessLevel = nodeInfo.level;
                    break;
                }
            }
        }

        viewPager.addOnPageChangeListener(pageChangeListener);

        playButton.setClickable(true);
        playButton.setOnClickListener(clickListener);

        soundButton.setClickable(true);
        soundButton.setOnClickListener(clickListener);

        lightButton.setClickable(true);
        lightButton.setOnClickListener(clickListener);

        snapshotButton.setClickable(true);
        snapshotButton.setOnClickListener(clickListener);

        // In entOneMode the playback button shows a logo image and gets no listener.
        if (entOneMode == false) {
            playbackButton.setClickable(true);
            playbackButton.setOnClickListener(clickListener);
        }

        imgDot1.setClickable(true);
        imgDot1.setOnClickListener(clickListener);

        imgDot2.setClickable(true);
        imgDot2.setOnClickListener(clickListener);

        imgDot3.setClickable(true);
        imgDot3.setOnClickListener(clickListener);

        imgDot4.setClickable(true);
        imgDot4.setOnClickListener(clickListener);

        imgDot5.setClickable(true);
        imgDot5.setOnClickListener(clickListener);

        imgHdsd.setClickable(true);
        imgHdsd.setOnClickListener(clickListener);

        imgMirror.setClickable(true);
        imgMirror.setOnClickListener(clickListener);

        imgFlip.setClickable(true);
        imgFlip.setOnClickListener(clickListener);

        imgSetting.setClickable(true);
        imgSetting.setOnClickListener(clickListener);

        // Pads and lens buttons carry both listeners: the touch listener starts the motion on
        // press and the click listener ends it on release.
        llayoutDirCU.setClickable(true);
        llayoutDirCU.setOnClickListener(clickListener);
        llayoutDirCU.setOnTouchListener(touchListener);
        llayoutDirCD.setClickable(true);
        llayoutDirCD.setOnClickListener(clickListener);
        llayoutDirCD.setOnTouchListener(touchListener);
        llayoutDirLC.setClickable(true);
        llayoutDirLC.setOnClickListener(clickListener);
        llayoutDirLC.setOnTouchListener(touchListener);
        llayoutDirRC.setClickable(true);
        llayoutDirRC.setOnClickListener(clickListener);
        llayoutDirRC.setOnTouchListener(touchListener);

        imgZoomAdd.setClickable(true);
        imgZoomAdd.setOnClickListener(clickListener);
        imgZoomAdd.setOnTouchListener(touchListener);

        imgZoomSub.setClickable(true);
        imgZoomSub.setOnClickListener(clickListener);
        imgZoomSub.setOnTouchListener(touchListener);

        imgFocusAdd.setClickable(true);
        imgFocusAdd.setOnClickListener(clickListener);
        imgFocusAdd.setOnTouchListener(touchListener);

        imgFocusSub.setClickable(true);
        imgFocusSub.setOnClickListener(clickListener);
        imgFocusSub.setOnTouchListener(touchListener);

        imgIrisAdd.setClickable(true);
        imgIrisAdd.setOnClickListener(clickListener);
        imgIrisAdd.setOnTouchListener(touchListener);

        imgIrisSub.setClickable(true);
        imgIrisSub.setOnClickListener(clickListener);
        imgIrisSub.setOnTouchListener(touchListener);

        imgMic.setClickable(true);
        imgMic.setOnClickListener(clickListener);

        llayoutNPtGo.setClickable(true);
        llayoutNPtGo.setOnClickListener(clickListener);

        llayoutNPtSet.setClickable(true);
        llayoutNPtSet.setOnClickListener(clickListener);

        imgNPtNoAdd.setClickable(true);
        imgNPtNoAdd.setOnClickListener(clickListener);

        imgNPtNoSub.setClickable(true);
        imgNPtNoSub.setOnClickListener(clickListener);

        llayoutLPtGo.setClickable(true);
        llayoutLPtGo.setOnClickListener(clickListener);

        llayoutLPtBoundLeft.setClickable(true);
        llayoutLPtBoundLeft.setOnClickListener(clickListener);

        llayoutLPtBoundRight.setClickable(true);
        llayoutLPtBoundRight.setOnClickListener(clickListener);

        llayoutLPtBoundSpeed.setClickable(true);
        llayoutLPtBoundSpeed.setOnClickListener(clickListener);

        seekbarLPtSpeed.setOnSeekBarChangeListener(seekBarListener);

        loadingDialog.showMessageTimed("連線中", 15000);
    }

    /**
     * 系統覆寫事件
     */
    @Override
    protected void onDestroy()
    {
        // Both databases are closed first. An unmanaged camera is then disconnected and the thread
        // sleeps 500 ms, or 1000 ms if the session never connected, before HiCamManager is
        // uninitialized. A managed unit is left alone.
        super.onDestroy();

        if (deviceDb != null) {
            deviceDb.close();
        }

        if (localStore != null) {
            localStore.close();
        }

        long waitMs = 500;

        if (sessionConnected == false) {
            waitMs = 1000;
        }

        // 非集中管理的攝影機
        if (hiCamDataUnit == null) {
            if (this.camera != null) {
                this.camera.disconnect(1);
                sessionConnected = false;
            }
        }

        loadingDialog.dismissAlert();

        try {
            Thread.sleep(waitMs);
        } catch (InterruptedException exp) {
            exp.printStackTrace();
        }

        // 非集中管理的攝影機
        if (hiCamDataUnit == null) {
            HiCamManager.getInstance().uninit();
        }

        // Frees the shared thumbnail so the next screen starts without a stale picture.
        Bitmap screen = HiCamManager.getInstance().thumbnail;

        if (screen != null) {
            if (screen.isRecycled() == false) {
                screen.recycle();
            }

            HiCamManager.getInstance().thumbnail = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Every resume starts from a clean stream, audio and PTZ state. onStart, which runs before
        // onResume, may already have set liveShowing after a restart, and this line clears it
        // again.
        paused = false;
        liveShowing = false;
        talkState = 0;
        ptzMoving = false;

        // A resume not preceded by onActivityResult means the user came back from outside this
        // screen's own children, so the screen closes with -77.
        if (this.resultPending == true) {
            this.setResult(-77);
            this.finish();
            return;
        }

        this.resultPending = true;

        foregroundReceiver.register();

        // The node connection opens only when there is a device; its macAddress is the single id
        // passed.
        if ( (nodeInfo != null) && (kind != 0) ) {
            if (device != null) {
                long[] devids = new long[1];

                devids[0] = device.macAddress;

                NetClient.getInstance().connect(getApplicationContext(), nodeInfo, kind, devids, dataCallback, connectCallback);
            }
        }

        // The receiver is registered here and released in onPause. The clear timer is created here
        // but scheduled only when the first payload arrives.
        initHuman();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (this.camera != null) {
            // Sends preset action 24 with point 0 before the stream and audio are stopped.
            this.camera.sendIOCtrl(CMD_IOTYPE_SET_PTZ_PRESET, VelreViaDefines.HI_P2P_S_PTZ_PRESET.parseContent(0, 24, 0));
        }

        loadingDialog.dismissProgress();

        releaseHuman();

        imgMic.setImageResource(R.drawable.img_hicam_mic2_buttom_0);
        soundButton.setImageResource(R.drawable.img_hicam_sound_off_button_0);

        // Stops whichever audio direction talkState says is active, then the stream. talkState and
        // liveShowing are reset so onStart and onResume see a stopped session.
        if (this.camera != null) {
            if (talkState == 2) {
                this.camera.stopTalk();
            } else if (talkState == 1) {
                this.camera.stopListening();
            }

            talkState = 0;
            this.camera.stopLiveShow();
            liveShowing = false;
        }

        // A managed unit gets a null listener instead of an unregister call, because this screen
        // holds the unit but not the camera.
        if (hiCamDataUnit != null) {
            hiCamDataUnit.registerIOSessionListener(null);
        } else if (this.camera != null) {
            this.camera.unregisterIOSessionListener();
        }

        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }

        foregroundReceiver.unregister();
    }

    @Override
    protected void onStart()
    {
        // Reloads database settings, which the settings screen may have changed, and reattaches
        // the callback removed by onPause. It then connects or, if the session survived, restarts
        // the stream behind a spinner.
        super.onStart();

        updateSQLCameraSet();

        if (hiCamDataUnit != null) {
            if (this.camera == null) {
                this.camera = hiCamDataUnit.camera;
            }

            hiCamDataUnit.registerIOSessionListener(cameraSessionCallback);
        } else if (this.camera != null) {
            this.camera.registerIOSessionListener(cameraSessionCallback);
        }

        if (this.camera != null) {
            if (sessionConnected == false) {
                this.camera.connect();
            } else {
                if (liveShowing == false) {
                    this.camera.startLiveShow(streamMode, monitorView);
                    liveShowing = true;
                    handler.sendEmptyMessage(MSG_TASK_HICAM_INIT);
                }
            }
        }

        updateComponentStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Clears resultPending so the onResume that follows does not finish the screen. A result
        // of -77 or lower closes this screen too, passing the same code up. For example, a child
        // returning -77 makes this screen return -77.
        super.onActivityResult(requestCode, resultCode, data);

        resultPending = false;

        if (resultCode <= -77) {
            this.setResult(resultCode);
            this.finish();
            return;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Without a full node link and device, the caller gets the password discovered here under
        // NEW_PASSWORD; otherwise it gets the device record with any updated credentials.
        Intent intent;

        if ( (nodeInfo == null) || (kind == 0) || (device == null) ) {
            intent = new Intent();

            intent.putExtra("NEW_PASSWORD", newPassword);
        } else {
            intent = new Intent();

            intent.putExtra("DEVICE", device);
        }

        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * 關閉攝影機的定時重開機
     */
    class RebootRequestTask implements Runnable
    {
        /**
         * Target host taken from camera.getAddr(0). An empty address makes run return at once.
         */
        String address;

        public RebootRequestTask(String id)
        {
            super();

            address = "127.0.0.1";
            address = id;
        }

        @Override
        public void run()
        {
            if (address.equals("") == true) {
                return;
            }

            // Sends an HTTP GET with basic authorization to the camera's parameter CGI and reads
            // the reply body line by line. The client and reader are closed in the finally block
            // whether or not the request succeeds.
            String url = "http://" + address + "/cgi-bin/hi3510/param.cgi?cmd=settimerreboot&?-sr_enable=0";
            String result = "";
            BufferedReader reader = null;
            byte[] bytes = null;

            try {
                bytes = "admin:admin".getBytes("UTF-8");
            } catch (UnsupportedEncodingException exp) {
                exp.printStackTrace();
                return;
            }

            String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);

            HttpGet request = new HttpGet(url);

            request.addHeader("Accept", "*/*");
            request.addHeader("Accept-Language", "zh-cn");
            request.addHeader("Accept-Encoding", "gzip, deflate");
            request.addHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727)");
            request.addHeader("Host", address);
            request.addHeader("Connection", "Keep-Alive");
            request.addHeader("Authorization", "Basic " + encoded);

            HttpClient httpClient = AndroidHttpClient.newInstance("android");

            try {
                HttpResponse response = httpClient.execute(request);

                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                String line;

                while ((line = reader.readLine()) != null) {
                    result += line;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                ((AndroidHttpClient) httpClient).close();

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException exp) {
                        exp.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Serves the fixed list of page views built in onCreate. Each page view is its own key object,
     * which is why isViewFromObject compares by identity.
     */
    public class CameraPagerAdapter extends PagerAdapter {
        private List<View> pages;

        CameraPagerAdapter(List<View> pgs)
        {
            super();

            pages = pgs;
        }

        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewPager) container).removeView(pages.get(position));
        }

        @Override
        public int getCount()
        {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "LoveQoo";
        }

        @Override
        public Object instantiateItem(View container, int position)
        {
            ((ViewPager) container).addView(pages.get(position), 0);
            // Adds the page at child index 0; the ViewPager positions children itself, so that
            // index does not decide where the page appears.
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * 人形偵測初始化
     */
    private void initHuman() {
        // The task checks every tick whether more than 1000 ms have passed since the last payload,
        // and clears the rectangles if so. For example, data at time t and a tick at t + 1200
        // clears the overlay.
        humanReceiver = new HumanReceiver();
        lastHumanTime = 0;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HUMAN_ACTION);
        registerReceiver(humanReceiver, intentFilter);

        humanTimer = new Timer();

        humanTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() - lastHumanTime > 1000) {
                            humanRectView.cleanRect();
                        }
                    }
                });
            }
        };
    }

    public class HumanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The timer is scheduled once per initHuman, on the first payload, with period 1000
            // ms. Each payload refreshes lastHumanTime before the checks that may skip drawing, so
            // full-screen mode still keeps the clear timer alive.
            if (intent.getAction().equals(HUMAN_ACTION)) {
                byte[] humandata = intent.getByteArrayExtra("DATA");

                if (humanTimer == null) {
                    humanTimer = new Timer();
                }

                if (lastHumanTime == 0) {
                    humanTimer.schedule(humanTimerTask, 0, 1000);
                }

                lastHumanTime = System.currentTimeMillis();

                if (monitorView == null) {
                    return;
                }

                if (monitorView.getState() == 1) {
                    //全屏显示不进行人行识别框画框处理
                    return;
                }

                // Only the count is parsed here; the rectangles are parsed on the UI thread from
                // the same bytes.
                HumanCountData d = new HumanCountData(humandata);

                if (d.count == 0) {
                    return;
                }

                Message msg = Message.obtain();
                msg.what = MSG_TASK_DRAW_FRAME;
                msg.obj = humandata;
                msg.arg1 = d.count;

                handler.sendMessage(msg);
            }
        }
    }

    private int lightModel = 0;
    private VelreViaDefines.HI_P2P_WHITE_LIGHT_INFO_EXT extWhiteLight;
    private VelreViaDefines.HI_P2P_WHITE_LIGHT_INFO norWhiteLight;
    private VelreViaDefines.HI_P2P_WHITE_LIGHT_INFO_EXT audibleAlarmInfo;
    private VelreViaDefines.ABSOLUTE_LIGHT_TYPE absoluteLight;
    private PopupWindow lightPopup;

    /**
     * Picks one model in priority order: audible alarm ext (4), absolute light (3), white light
     * ext (1), white light (2). If the camera supports none, lightModel keeps its previous value
     * and no request is sent.
     */
    private void getLightModel() {
        if (camera == null) {
            return;
        }

        int getCommand;

        if (camera.getCommandFunction(CMD_IOTYPE_GET_AUDIBLE_ALARM_EXT)) {
            lightModel = 4;
            getCommand = CMD_IOTYPE_GET_AUDIBLE_ALARM_EXT;
        } else if (camera.getCommandFunction(CMD_IOTYPE_GET_ABSOLUTE_LIGHT)) {
            lightModel = 3;
            getCommand = CMD_IOTYPE_GET_ABSOLUTE_LIGHT;
        } else {
            if (camera.getCommandFunction(CMD_IOTYPE_GET_WHITE_LIGHT_EXT)) {
                lightModel = 1;
                getCommand = CMD_IOTYPE_GET_WHITE_LIGHT_EXT;
            } else if (camera.getCommandFunction(CMD_IOTYPE_GET_WHITE_LIGHT)) {
                lightModel = 2;
                getCommand = CMD_IOTYPE_GET_WHITE_LIGHT;
            } else {
                return;
            }
        }

        camera.sendIOCtrl(getCommand, null);
    }

    @SuppressLint("InflateParams")
    private void showLight(ImageView imv) {
        // Nothing happens before a model is known. A second tap while the popup is open closes it.
        if (lightModel == 0) {
            return;
        }

        if (lightPopup != null && lightPopup.isShowing()) {
            lightPopup.dismiss();
            return;
        }

        View contentView = getLayoutInflater().inflate(R.layout.view_user_hicamera_use_livescreen_popview_light_set, null, false);

        lightPopup = new PopupWindow(contentView);
        lightPopup.setBackgroundDrawable(new ColorDrawable());
        lightPopup.setOutsideTouchable(true);
        lightPopup.setFocusable(true);
        lightPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        lightPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        RadioButton[] extradio = new RadioButton[3];
        RadioButton[] nordio = new RadioButton[2];
        RadioButton[] sndalmdio = new RadioButton[3];
        RadioGroup extras = contentView.findViewById(R.id.live_view_ext_layout);
        RadioGroup nors = contentView.findViewById(R.id.live_view_nor_layout);
        RadioGroup absr = contentView.findViewById(R.id.live_view_abs_light_layout);
        RadioGroup sndalm = contentView.findViewById(R.id.live_view_audible_alarm_layout);

        extradio[0] = contentView.findViewById(R.id.live_view_ext_btn_normal);
        extradio[1] = contentView.findViewById(R.id.live_view_ext_btn_color);
        extradio[2] = contentView.findViewById(R.id.live_view_ext_btn_auto);

        nordio[0] = contentView.findViewById(R.id.live_view_nor_btn_open);
        nordio[1] = contentView.findViewById(R.id.live_view_nor_btn_close);

        sndalmdio[0] = contentView.findViewById(R.id.audible_alarm_close);
        sndalmdio[1] = contentView.findViewById(R.id.audible_alarm_open);
        sndalmdio[2] = contentView.findViewById(R.id.audible_alarm_auto);

        // Shows only the radio group for the current model and pre-checks the stored state when it
        // is in range. For example, an ext state of 2 checks the auto button. This happens before
        // the listeners are attached, so the pre-check sends nothing to the camera.
        if (lightModel == 2) {
            extras.setVisibility(View.GONE);
            absr.setVisibility(View.GONE);
            sndalm.setVisibility(View.GONE);
            nors.setVisibility(View.VISIBLE);

            if (norWhiteLight != null && norWhiteLight.u32State < 2) {
                nordio[norWhiteLight.u32State].setChecked(true);
            }
        } else if (lightModel == 1) {
            extras.setVisibility(View.VISIBLE);
            nors.setVisibility(View.GONE);
            absr.setVisibility(View.GONE);
            sndalm.setVisibility(View.GONE);

            if (extWhiteLight != null && extWhiteLight.u32State < 3) {
                extradio[extWhiteLight.u32State].setChecked(true);
            }
        } else if (lightModel == 3) {
            absr.setVisibility(View.VISIBLE);
            extras.setVisibility(View.GONE);
            sndalm.setVisibility(View.GONE);
            nors.setVisibility(View.GONE);

            if (absoluteLight != null && absoluteLight.s32State < 3) {
                ((RadioButton) absr.getChildAt(absoluteLight.s32State)).setChecked(true);
            }
        }  else if (lightModel == 4) {
            sndalm.setVisibility(View.VISIBLE);
            absr.setVisibility(View.GONE);
            extras.setVisibility(View.GONE);
            nors.setVisibility(View.GONE);

            if (audibleAlarmInfo != null && audibleAlarmInfo.u32State < 3) {
                sndalmdio[audibleAlarmInfo.u32State].setChecked(true);
            }
        }

        sndalm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Without a stored structure there is nothing to send, so the popup just closes.
                // The same rule holds for the three groups below.
                if (audibleAlarmInfo == null) {
                    if (lightPopup != null && lightPopup.isShowing()) {
                        lightPopup.dismiss();
                    }

                    return;
                }

                // Alarm state mapping: close is 0, open is 1, auto is 2, matching the order of
                // sndalmdio used for the pre-check.
                switch (checkedId) {
                    case R.id.audible_alarm_auto:
                        audibleAlarmInfo.u32State =  2;

                        if (lightPopup != null && lightPopup.isShowing()) {
                            lightPopup.dismiss();
                        }
                        break;
                    case R.id.audible_alarm_close:
                        audibleAlarmInfo.u32State = 0;
                        if (lightPopup != null && lightPopup.isShowing()) {
                            lightPopup.dismiss();
                        }
                        break;
                    case R.id.audible_alarm_open:
                        audibleAlarmInfo.u32State = 1;
                        if (lightPopup != null && lightPopup.isShowing()) {
                            lightPopup.dismiss();
                        }
                        break;
                }

                String str = "onCheckedChanged=="+audibleAlarmInfo.u32State;
                camera.sendIOCtrl(CMD_IOTYPE_SET_AUDIBLE_ALARM_EXT,
                        VelreViaDefines.HI_P2P_WHITE_LIGHT_INFO_EXT.parseContent(audibleAlarmInfo.u32Chn, audibleAlarmInfo.u32State));
            }
        });

        extras.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (extWhiteLight == null) {
                    if (lightPopup != null && lightPopup.isShowing()) {
                        lightPopup.dismiss();
                    }

                    return;
                }

                // Ext light mapping: normal is 0, colour is 1, auto is 2.
                switch (checkedId) {
                    case R.id.live_view_ext_btn_auto:
                        extWhiteLight.u32State = 2;

                        if (lightPopup != null && lightPopup.isShowing()) {
                            lightPopup.dismiss();
                        }
                        break;
                    case R.id.live_view_ext_btn_color:
                        extWhiteLight.u32State = 1;

                        if (lightPopup != null && lightPopup.isShowing()) {
                            lightPopup.dismiss();
                        }
                        break;
                    case R.id.live_view_ext_btn_normal:
                        extWhiteLight.u32State = 0;

                        if (lightPopup != null && lightPopup.isShowing()) {
                            lightPopup.dismiss();
                        }
                        break;
                }

                camera.sendIOCtrl(CMD_IOTYPE_SET_WHITE_LIGHT_EXT,
                        VelreViaDefines.HI_P2P_WHITE_LIGHT_INFO_EXT.parseContent(extWhiteLight.u32Chn, extWhiteLight.u32State));
            }
        });

        nors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (norWhiteLight == null) {
                    if (lightPopup != null && lightPopup.isShowing()) {
                        lightPopup.dismiss();
                    }

                    return;
                }

                // Normal light mapping: open is 0 and close is 1, matching nordio index 0 for open
                // in the pre-check.
                switch (checkedId) {
                    case R.id.live_view_nor_btn_close:
                        norWhiteLight.u32State = 1;

                        if (lightPopup != null && lightPopup.isShowing()) {
                            lightPopup.dismiss();
                        }
                        break;
                    case R.id.live_view_nor_btn_open:
                        norWhiteLight.u32State = 0;
                        if (lightPopup != null && lightPopup.isShowing()) {
                            lightPopup.dismiss();
                        }
                        break;
                }

                camera.sendIOCtrl(CMD_IOTYPE_SET_WHITE_LIGHT,
                        VelreViaDefines.HI_P2P_WHITE_LIGHT_INFO.parseContent(norWhiteLight.u32Chn, norWhiteLight.u32State));
            }
        });

        absr.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (absoluteLight == null) {
                    if (lightPopup != null && lightPopup.isShowing()) {
                        lightPopup.dismiss();
                    }

                    return;
                }

                // Absolute light mapping: auto is 0, open is 1, close is 2. The pre-check selects
                // by child index, so these values must match the child order in the layout.
                switch (checkedId) {
                    case R.id.abs_light_auto:
                        absoluteLight.s32State = 0;
                        if (lightPopup != null && lightPopup.isShowing()) {
                            lightPopup.dismiss();
                        }
                        break;
                    case R.id.abs_light_open:
                        absoluteLight.s32State = 1;
                        if (lightPopup != null && lightPopup.isShowing()) {
                            lightPopup.dismiss();
                        }
                        break;
                    case R.id.abs_light_close:
                        absoluteLight.s32State = 2;
                        if (lightPopup != null && lightPopup.isShowing()) {
                            lightPopup.dismiss();
                        }
                        break;
                }

                camera.sendIOCtrl(CMD_IOTYPE_SET_ABSOLUTE_LIGHT, VelreViaDefines.ABSOLUTE_LIGHT_TYPE.parseContent(absoluteLight.s32State));
            }
        });

        // Adds each ancestor's offset until the parent just handled is the root layout, giving a
        // position relative to that root. For example, a button at left 20, bottom 80 and height
        // 60 inside a toolbar at (0, 900) under the root gives (20, 980). The popup then opens at
        // (120, 1020).
        int x = imv.getLeft();
        int y = imv.getBottom();

        View parent = (View) imv.getParent();

        while (parent != null) {
            x += parent.getLeft();
            y += parent.getTop();

            parent = (View) parent.getParent();

            if (parent.getId() == R.id.llayoutRoot_user_hicamera_use_livescreen) {
                break;
            }
        }

        lightPopup.showAtLocation(imv, Gravity.NO_GRAVITY, 100 + x, y + imv.getHeight() / 2 + 10);
    }

    private void releaseHuman() {
        // Safe to call when initHuman never ran: each resource is released only if present, and
        // the receiver is unregistered once.
        if (humanTimer != null) {
            humanTimer.cancel();
        }

        humanTimer = null;
        humanTimerTask = null;

        if (humanReceiver != null) {
            unregisterReceiver(humanReceiver);
            humanReceiver = null;
        }
    }

    /**
     * 儲存圖片
     * @param keyfname
     * @param bitmap
     * @return
     */
    private boolean saveImage(String keyfname, Bitmap bitmap) {
        // Rejects null or empty paths. Any failure, including a null bitmap, is caught and
        // reported as false after the stream is closed.
        if ( (keyfname == null) || (keyfname.length() <= 0) ) {
            return false;
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(keyfname, false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException exp) {
                    exp.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * 儲存圖片至相簿
     * @param bitmap
     * @param keyfname
     */
    private void saveImageSAF(Bitmap bitmap, String keyfname) {
        // Inserts a MediaStore row under Pictures with the given display name, then writes the PNG
        // through the returned URI. If the insert returns null nothing is written, and IO errors
        // are ignored.
        String str = Environment.DIRECTORY_PICTURES + "/Northcam/Camera_image";
        ContentValues values = new ContentValues();
        Uri uri;
        OutputStream outputStream = null;

        values.put(MediaStore.Images.Media.DESCRIPTION, "camera image");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, keyfname);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.TITLE, keyfname);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, str);

        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentResolver resolver = getContentResolver();
        Uri insertUri = resolver.insert(uri, values);

        try {
            if (insertUri != null) {
                outputStream = resolver.openOutputStream(insertUri);
            }

            if (outputStream != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            }
        } catch (IOException e) {
            // pass
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    // pass
                }
            }
        }
    }

    /*
     * 強制照片壓縮
     */
    @SuppressLint("InlinedApi")
    private void scalePicture(Context context, String source, String destFile) {
        try {
            //先取得圖片資訊 但不載入圖片
            BitmapFactory.Options options = new BitmapFactory.Options();

            // The first decode reads only the dimensions, so the full image is not loaded to work
            // out the reduction.
            options.inJustDecodeBounds = true;

            FileInputStream ins = context.openFileInput(source);

            Bitmap bmp = BitmapFactory.decodeStream(ins, null, options);

            int origimgw = options.outWidth;
            int origimgh = options.outHeight;
            int sampl = 0;

            // Halves both sides while both halves stay above 240, counting steps in sampl. For
            // example, 1920x1080 gives 960x540 and then 480x270, because 240 is not above 240, so
            // sampl is 3. An image with either side at or below 240 keeps sampl 0 and its full
            // size.
            if ( (origimgw > SNAPSHOT_THUMBNAIL_WIDTH) && (origimgh > SNAPSHOT_THUMBNAIL_HEIGHT) ) {
                sampl = 1;
                while ( ((origimgw / 2) > SNAPSHOT_THUMBNAIL_WIDTH) && ((origimgh / 2) > SNAPSHOT_THUMBNAIL_HEIGHT) ) {
                    origimgw /= 2;
                    origimgh /= 2;
                    sampl++;
                }
            }

            ins.close();

            //載入圖片資訊
            options = new BitmapFactory.Options();
            options.inSampleSize = sampl;

            ins = context.openFileInput(source);
            bmp = BitmapFactory.decodeStream(ins, null, options);

            // Forces exactly the halved size computed above, whatever size the sampled decode
            // returned.
            Bitmap imgscal = Bitmap.createScaledBitmap(bmp, origimgw, origimgh, false);

            FileOutputStream fos = openFileOutput(destFile, Context.MODE_PRIVATE);

            imgscal.compress(Bitmap.CompressFormat.PNG, 0, fos);

            ins.close();
            fos.flush();
            fos.close();

            if (bmp != null) {
                if (bmp.isRecycled() == false) {
                    bmp.recycle();
                }
            }

            if (imgscal != null) {
                if (imgscal.isRecycled() == false) {
                    imgscal.recycle();
                }
            }
        } catch (FileNotFoundException exp) {
            exp.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real orientation change triggers a relayout; other configuration changes are
        // ignored.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            updateComponentStatus();
        }
    }

    /**
     * 把攝影機帳密傳送給裝置
     * @param nodeInfo
     * @param connkind
     */
    private void sendIOTAuthOnvifCmd(GuardedConnection.SessionData nodeInfo, int connkind, DeviceRecord dev) {
        int cmd;

        // Nothing is sent without a node connection kind.
        if (connkind == 0) {
            return;
        }

        // These values are fixed for this request. Callers set device.cameraInfo userName and
        // password immediately before calling.
        cmd = 29;

        NetMessage request = new NetMessage();

        request.flags2 = (byte) cmd;

        NetMessage.ExtendedInfo ex2 = new NetMessage.ExtendedInfo();

        // The device record supplies the packet fields, including the credentials callers have
        // just written into device.cameraInfo.
        dev.fillPacket(ex2);

        ex2.serial = 4;

        request.buffer = ex2.toBytes();

        request.subtype = (byte) 0xEF;

        NetClient.getInstance().sendData(request.toBytes(), nodeInfo, connkind);
    }

    private void updateComponentStatus() {
        // Portrait shows the title, tool and bottom bars and gives the render area half the
        // weight, with touch PTZ off. Landscape hides the bars, lets the render area fill the
        // screen, and enables touch PTZ unless in entOneMode.
        if (getIsHandset() == true) {
            this.rlayoutTitle.setVisibility(View.VISIBLE);
            llayoutTool.setVisibility(View.VISIBLE);
            rlayoutBottom.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llayoutRender.getLayoutParams();

            if (params != null) {
                params.height = 0;
                params.weight = 0.5f;
                llayoutRender.setLayoutParams(params);
            }

            monitorView.setEnableTouchPTZFunction(false);
        } else {
            this.rlayoutTitle.setVisibility(View.GONE);
            llayoutTool.setVisibility(View.GONE);
            rlayoutBottom.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llayoutRender.getLayoutParams();

            if (params != null) {
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                params.weight = 0;
                llayoutRender.setLayoutParams(params);
            }

            if (entOneMode == false) {
                monitorView.setEnableTouchPTZFunction(true);
            }
        }
    }

    /**
     * 是否為手機
     * @return
     */
    private boolean getIsHandset() {
        // Reports portrait orientation by comparing pixel sizes. A square display counts as not a
        // handset.
        DisplayMetrics metrics = new DisplayMetrics();

        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (metrics.widthPixels < metrics.heightPixels) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Kept in a field so the OK handler can read the password box of the dialog that was inflated
     * last.
     */
    View dialogView = null;

    /**
     * 輸入攝影機密碼
     */
    @SuppressLint("InflateParams")
    private void editOnvifAuthPhase() {
        // The OK label sits on the negative button and Cancel on the positive one. OK with text
        // sets a fixed user name and the typed password, then reconnects the same way as the
        // fallback path. Empty text shows a toast and the dialog closes. Cancel leaves the screen
        // with -77.
        int iconid = android.R.drawable.ic_dialog_info;
        String title = getString(R.string.act_user_midway_server_login_password);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LittleDialogTheme);
        LayoutInflater inflt = getLayoutInflater();

        dialogView = inflt.inflate(R.layout.dialog_onvif_auth2, null);

        builder.setTitle(title).setIcon(iconid).setView(dialogView)
                .setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogView == null) {
                            return;
                        }

                        EditText editPassword = (EditText) dialogView.findViewById(R.id.editPassword_dialog_onvif_auth);
                        String text = editPassword.getText().toString();

                        if (text.equals("") == false) {
                            userName = "admin";
                            password = editPassword.getText().toString();

                            if (hiCamDataUnit != null) {
                                HiCamManager.getInstance().setHiCamDataUnit(getApplicationContext(), uid, userName, password);
                                hiCamDataUnit = HiCamManager.getInstance().getHiCamDataUnit(uid);
                                camera = hiCamDataUnit.camera;
                                hiCamDataUnit.registerIOSessionListener(cameraSessionCallback);
                                HiCamManager.getInstance().camera = camera;
                            } else {
                                camera = new HiCamera(getApplicationContext(), uid, userName, password);
                                camera.registerIOSessionListener(cameraSessionCallback);

                                HiCamManager.getInstance().camera = camera;

                                camera.connect();
                            }

                            loadingDialog.showSpinnerTimed(13500);

                            // Tells the next connect to copy the working password into newPassword
                            // when there is no device record.
                            onvifAuthPending = true;
                        } else {
                            Toast.makeText(getApplicationContext(), "密碼請勿留空", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityUserHicameraUseLiveScreen.this.setResult(-77);
                        ActivityUserHicameraUseLiveScreen.this.finish();
                    }
                })
                .show();
    }

    /**
     * 取得數據庫資訊
     */
    private void updateSQLCameraSet() {
        // Does nothing when uid is empty, so both camera records keep their previous values.
        if ( (uid != null) && (uid.equals("") == false) ) {
            // Without a node, the camera is keyed by its uid in the local store. With a node it is
            // keyed by device.macAddress as the kit MAC, so device must be non-null then.
            if (nodeInfo == null) {
                cameraDevice = localStore.findCameraByHicamId(uid);

                // Creates a missing record from the device database entry for the uid, when there
                // is one, and saves it. Without that entry, a record with default values is saved.
                if (cameraDevice == null) {
                    cameraDevice = new AppDatabase.Camera2();
                    cameraDevice.hicamId = uid;

                    AvailableCamera tmv = deviceDb.getCameraByHiUid(uid);

                    if (tmv != null) {
                        cameraDevice.kitMac = tmv.camId;
                        cameraDevice.cameraType = tmv.companyId;
                        cameraDevice.cameraAuth = 0;
                    }

                    localStore.saveCamera(cameraDevice);
                }

                cameraNode = null;

                HiCamManager.getInstance().lastTimestamp = cameraDevice.kitMac;
                fileNamePrefix = cameraDevice.nickname;

                // For cameras of type 2 or more, accessLevel comes from cameraAuth. A guest-level
                // auth (2 or more) dims and disables playback unless isPlaybackGuest allows it.
                // invPtz and isNotify are taken from preferences keyed by hicamId when present.
                if (cameraDevice.cameraType >= 2) {
                    accessLevel = (byte) cameraDevice.cameraAuth;

                    if (ApplicationIOTNoGroup.getInstance().notifyEnabled == false) {
                        if (cameraDevice.cameraAuth >= 2) {
                            if (cameraDevice.isPlaybackGuest == 0) {
                                if (playbackButton != null) {
                                    playbackButton.setAlpha(0.3f);
                                    playbackButton.setClickable(false);
                                    playbackButton.setOnClickListener(null);
                                }
                            } else {
                                if (playbackButton != null) {
                                    playbackButton.setAlpha(1.f);
                                    playbackButton.setClickable(true);
                                    playbackButton.setOnClickListener(clickListener);
                                }
                            }
                        }
                    }

                    String key = "CAM_SETTING_INVPTZ_" + cameraDevice.hicamId;

                    if (prefs.contains(key) == true) {
                        cameraDevice.invPtz = prefs.getInt(key, 0);
                    }

                    key = "CAM_SETTING_NOTIFY_SW_" + cameraDevice.hicamId;

                    if (prefs.contains(key) == true) {
                        cameraDevice.isNotify = prefs.getInt(key, 0);
                    }
                }
            } else {
                cameraDevice = null;
                cameraNode = localStore.findCameraHiCamByKitMac(device.macAddress);

                boolean updateFlag = false;

                // Creates a missing record keyed by the device MAC. A record still at type 0 has
                // its type and auth filled from the device database and is marked for saving even
                // when no database entry is found, so it is saved again on every call until its
                // type is set.
                if (cameraNode == null) {
                    cameraNode = new AppDatabase.CameraHiCam();
                    cameraNode.kitMac = device.macAddress;
                    cameraNode.hicamId = uid;
                    updateFlag = true;
                }

                if (cameraNode.cameraType == 0) {
                    AvailableCamera tmv = deviceDb.getCameraByHiUid(cameraNode.hicamId);

                    if (tmv != null) {
                        cameraNode.cameraType = tmv.companyId;
                        cameraNode.cameraAuth = device.authLevel;
                    }

                    updateFlag = true;
                }

                HiCamManager.getInstance().lastTimestamp = cameraNode.kitMac;
                fileNamePrefix = device.name;

                if (updateFlag == true) {
                    localStore.saveCameraHiCam(cameraNode);
                }
            }
        }
    }
}
