/*
 * Shows live video from the cameras linked to one box device and lets the user steer a single
 * camera with a direction pad. On resume it opens a NetClient connection for the session and kind
 * from the intent. onConnectComplete refreshes the device record, matches the box's eight camera
 * slots against the cached camera list, loads uids and passwords into the LiveCameraManager and
 * connects each camera. After a delay it posts a message to the handler, which sets the pager mode
 * and page. The handler, the page listener and the split button keep lastMode and lastIndex, which
 * outlive a pause so the layout is restored on the next connect. onPause releases the cameras and
 * disconnects, and connection failures end in an alert whose button closes the screen with result
 * -77.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.view.dvr.BaseActivitySplit;
import com.box.satrizon.widget.view.dvr.LiveCameraManager;
import com.box.satrizon.widget.view.dvr.PlaybackGridPagerAdapter;
import com.box.satrizon.widget.view.dvr.RenderViewPager;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Live view of up to 8 VelreVia cameras in a pager, in single (mode 1) or split (mode 2) layout. The
 * direction pad is active only in single mode.
 */
public class ActivityUserHGBoxWAMedia extends BaseActivitySplit {
    /**
     * Box record from the DEVICE extra; onConnectComplete overwrites it with the matching record
     * from the session lists, and onBackPressed returns it.
     */
    DeviceRecord device;
    ImageView splitButtonView;
    LinearLayout directionLayout, dirUpLayout, dirDownLayout, dirLeftLayout, dirRightLayout;
    /**
     * The eight monitor views from the layout, handed to the camera manager as fallback monitors.
     */
    HiGLMonitor[] modules;

    /**
     * Connection kind from the KIND extra, replaced by the kind reported on connect. 0 means no
     * connection is opened and back uses the default behaviour; 1, 3 and 2 choose which session
     * list is searched.
     */
    private int kind;
    private RenderViewPager pager;
    private PlaybackGridPagerAdapter pagerAdapter;
    /**
     * Non-null while a retry waiter is held. Its presence makes the next failure final, and a
     * successful connect clears it.
     */
    private ConnectWaiter connectTask;

    /**
     * Camera to open first, in single mode, from the CAMERA_ID extra (0 for none). Every camera
     * search clears it, so a later reconnect falls back to lastMode and lastIndex.
     */
    private long cameraId;
    private SettingsStore storage;
    private AppDatabase session;
    private DialogHelper dialog;
    private Receive_Foreground foregroundReceiver;

    /**
     * Parallel arrays of eight slots; slot i holds the uid, user name and password for pager page
     * i.
     */
    private String kitMacs[], userNames[], passwords[];
    /**
     * Session from the NODE extra, replaced on connect; its timestamp identifies replies and
     * failures that belong to this screen.
     */
    GuardedConnection.SessionData nodeInfo;

    /**
     * Holds -1 until the first configuration change is seen.
     */
    private int orientation = -1;

    /**
     * A second onResume closes the screen unless onActivityResult cleared resumedOnce. While
     * paused is set, pager changes do not overwrite lastMode and lastIndex.
     */
    private boolean resumedOnce, paused;
    /**
     * From the FORCEMODE extra; 2 selects the connect overload that takes an extra argument of 1.
     */
    private int forceMode;

    /**
     * Layout mode and page last chosen while not paused. A lastMode of -1 means none yet, so the
     * first layout is split at page 0.
     */
    private int lastMode = -1, lastIndex = 0;

    /**
     * Drops replies for another kind, and for kinds 1 and 3 replies with no session. Only data
     * with byte 1 equal to 0 is parsed. Both handled types end in the same alert with failure text
     * 4.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String devId, int subType, byte[] dataSegm) {
        }

        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData nodeInfo, int kind, int tag) {
            if (kind != ActivityUserHGBoxWAMedia.this.kind) {
                return;
            }
            if (kind == 1) {
                if (nodeInfo == null) {
                    return;
                }
            } else if (kind == 3) {
                if (nodeInfo == null) {
                    return;
                }
            }
            if (data[1] == 0) {
                if (data[2] == 126) {
                    if (kind != 2) {
                        return;
                    }
                    NetMessage parser = new NetMessage(data);
                    NetMessage.LargeRecord info = new NetMessage.LargeRecord();
                    info.fromBytes(parser.buffer);

                    // A type 126 reply is acted on only in kind 2, with minor 1 and an id equal to
                    // the session timestamp, which is the value sendServerConnectToBox sends.
                    if (info.minor != 1) {
                        return;
                    }
                    if (info.id != ActivityUserHGBoxWAMedia.this.nodeInfo.timestamp) {
                        return;
                    }
                    // The alert has only a negative button, which closes the screen with -77
                    // through dialogClickListener.
                    dialog.dismissProgress();
                    dialog.setNegativeListener(dialogClickListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true,
                            getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                } else if (data[2] == 118) {
                    NetMessage parser = new NetMessage(data);
                    NetMessage.FlagBlock info = new NetMessage.FlagBlock();
                    info.fromBytes(parser.buffer);

                    if (info.flag != 0) {
                        return;
                    }
                    // Only a block for this device, matched by sequence and macAddress, is acted on.
                    if (device.sequence != info.header.sessionId || device.macAddress != info.header.timestamp) {
                        return;
                    }
                    dialog.dismissProgress();
                    dialog.setNegativeListener(dialogClickListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true,
                            getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
            }
        }
    };

    /**
     * Handles success and failure for both the first connect and the ConnectWaiter retries, which
     * are given this same listener.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData nodeInfo, int kind) {
            // A null session is ignored, leaving the progress dialog and any retry waiter as they
            // are.
            if (nodeInfo == null) {
                return;
            }
            // Clearing the waiter means a later failure starts a new retry instead of being final.
            connectTask = null;
            dialog.dismissProgress();
            ActivityUserHGBoxWAMedia.this.nodeInfo = nodeInfo;
            ActivityUserHGBoxWAMedia.this.kind = kind;
            ArrayList<DeviceRecord> list = null;
            // The list to search depends on kind. The device is refreshed from the record with the
            // same sequence, macAddress and kind, so the DEVICE returned on back is current.
            if (kind == 1) {
                list = ActivityUserHGBoxWAMedia.this.nodeInfo.lineItems;
            } else if (kind == 3) {
                list = ActivityUserHGBoxWAMedia.this.nodeInfo.frames;
            } else if (kind == 2) {
                list = ActivityUserHGBoxWAMedia.this.nodeInfo.history;
            }
            if (list != null) {
                for (DeviceRecord item : list) {
                    if (item.sequence == device.sequence && item.macAddress == device.macAddress &&
                            item.kind == device.kind) {
                        device.assign(item);
                        updateComponent();
                        break;
                    }
                }
            }

            // Slots are reset to "" so entries from an earlier connect do not survive when fewer
            // cameras are found this time.
            int findIndex = -1;
            Arrays.fill(kitMacs, "");
            Arrays.fill(userNames, "");
            Arrays.fill(passwords, "");

            ArrayList<CacheItem> recvedCameras = NetClient.getInstance().getTasks();
            if (recvedCameras != null) {
                if (device != null) {
                    int pos = 0;
                    // Walks the box's eight camera slots in order; an id of 0 is an empty slot.
                    // pos counts matches, so pages are packed: ids only in slots 0 and 3 give
                    // pages 0 and 1.
                    for (int db2Index = 0; db2Index < 8; db2Index++) {
                        long targetId = device.wirelessBoxInfo.cameraIds[db2Index];
                        if (targetId == 0) {
                            continue;
                        }

                        // The search for a slot ends at the first cached VelreVia record with the
                        // slot's macAddress and a positive userRight, whether or not a uid is
                        // found for it.
                        for (CacheItem item : recvedCameras) {
                            DeviceRecord alias = item.key;
                            // only VelreVia cameras
                            if (alias.deviceTypeCode != 19) {
                                continue;
                            }
                            String castedKey = "";
                            // These global flags change the shared cached record before it is
                            // filtered. When mainActive is set, userRight becomes 1 and the userRight
                            // check below always passes.
                            if (ApplicationIOTNoGroup.getInstance().mainActive) {
                                alias.userRight = 1;
                            }
                            if (ApplicationIOTNoGroup.getInstance().dialogShown) {
                                alias.cameraInfo.enabled = true;
                            }
                            if (alias.macAddress != targetId || alias.userRight <= 0) {
                                continue;
                            }
                            // A uid of 17 or more characters is used as-is. A shorter one is
                            // replaced by the uid stored in the database for this macAddress.
                            if (alias.cameraInfo.startText.length() >= 17) {
                                castedKey = alias.cameraInfo.startText;
                            } else {
                                castedKey = session.findCameraHiCamByKitMac(alias.macAddress).hicamId;
                            }
                            // An empty uid drops this slot without trying the remaining cached
                            // records.
                            if (castedKey.equals("")) {
                                break;
                            }
                            kitMacs[pos] = castedKey;
                            // The user name is always "admin"; the password is prefixText, or
                            // "admin" when prefixText is empty.
                            userNames[pos] = "admin";
                            passwords[pos] = (!alias.cameraInfo.prefixText.equals("")) ? alias.cameraInfo.prefixText : "admin";
                            pos++;
                            AppLogger.logInfo("ActivityUserHGBoxWAMedia", "Find Hi Cam:" + castedKey);

                            // When the requested camera is matched, its page is remembered: as the
                            // third match (pos 3 after the increment), it gets index 2.
                            if (cameraId == targetId) {
                                cameraId = 0;
                                findIndex = pos - 1;
                            }
                            break;
                        }
                    }

                    final int finalIndex = findIndex;
                    // Cleared whether or not the camera was found, so a later reconnect does not
                    // jump to it again.
                    cameraId = 0;
                    if (pos > 0) {
                        // Page count and camera list are set before any camera is connected, and
                        // only the first pos slots are connected.
                        pagerAdapter.setPageCount(pos);
                        cameraManager.setCameras(kitMacs, userNames, passwords);
                        for (int connectB = 0; connectB < pos; connectB++) {
                            cameraManager.connectCamera(connectB, 3);
                        }
                        // The layout message waits 1300 ms in kind 2 and 750 ms otherwise.
                        int delay = (ActivityUserHGBoxWAMedia.this.kind == 2) ? 1300 : 750;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Message message;
                                // Priority: the requested camera in single mode at its page, then
                                // the last saved layout, then split mode at page 0.
                                if (finalIndex >= 0) {
                                    message = Message.obtain();
                                    message.what = 1;
                                    message.arg1 = 1;
                                    message.arg2 = finalIndex;
                                } else if (lastMode >= 0) {
                                    message = Message.obtain();
                                    message.what = 1;
                                    message.arg1 = lastMode;
                                    message.arg2 = lastIndex;
                                } else {
                                    message = Message.obtain();
                                    message.what = 1;
                                    message.arg1 = 2;
                                    message.arg2 = 0;
                                }
                                handler.sendMessage(message);
                            }
                        }, delay);
                    }
                }
            }

            // This check runs even when no camera matched. Any service state other than 2 or 3
            // shows an error alert that closes the screen. In kind 2 a session whose dirty flag is
            // false gets the connect request to the box.
            int errorType = NetClient.getInstance().getServiceState();
            if (errorType != 2 && errorType != 3) {
                dialog.setNegativeListener(dialogClickListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_errormode));
            } else if (ActivityUserHGBoxWAMedia.this.kind == 2) {
                if (nodeInfo.dirty == false) {
                    sendServerConnectToBox(nodeInfo);
                }
            }
        }

        @Override
        public void onConnectFail(int errorCode, GuardedConnection.SessionData nodeInfo, int kind) {
            // Failures for another session or kind are ignored.
            if (nodeInfo != null) {
                if (nodeInfo.timestamp == ActivityUserHGBoxWAMedia.this.nodeInfo.timestamp &&
                        ActivityUserHGBoxWAMedia.this.kind == kind) {
                    // a failure while a retry is already running is final
                    if (connectTask != null) {
                        errorCode += 10000;
                    }
                    // The text shown is for the code less 10000: with a waiter held, a code of 3
                    // becomes 10003 and shows text 3.
                    if (errorCode >= 10000) {
                        dialog.dismissProgress();
                        dialog.setNegativeListener(dialogClickListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert(true,
                                getString(R.string.dialog_title_message),
                                ConnectFailText.getConnectFailText(getApplicationContext(), errorCode - 10000));
                    } else {
                        if (connectTask != null) {
                            if (connectTask.isRunning()) {
                                return;
                            }
                        }
                        if (!dialog.isProgressShowing()) {
                            dialog.showSpinner();
                        }
                        // The waiter starts from the stored session and kind and the device
                        // macAddress, and reports back through recvListener and connectListener.
                        connectTask = new ConnectWaiter(ActivityUserHGBoxWAMedia.this, errorCode, ActivityUserHGBoxWAMedia.this.nodeInfo,
                                ActivityUserHGBoxWAMedia.this.kind, new long[]{device.macAddress},
                                recvListener, connectListener);
                        connectTask.start();
                    }
                }
            }
        }

        @Override
        public void onLargeDataFail(String deviceId, int minorType) {
        }
    };
    /**
     * Home closes the screen with -77. The split button toggles between modes, always at page 0.
     * Releasing a direction button sends the stop command.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message msg;

            switch (v.getId()) {
                case R.id.imgBack_user_hgboxwa_media:
                    onBackPressed();
                    break;
                case R.id.imgHome_user_hgboxwa_media:
                    setResult(-77);
                    finish();
                    break;
                case R.id.imgSplitBtn_user_hgboxwa_media:
                    // Mode 2 switches to single mode; any other mode switches to split mode.
                    if (pagerAdapter.getMode() == 2) {
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                    } else {
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 2;
                    }
                    msg.arg2 = 0;
                    handler.sendMessage(msg);
                    break;
                case R.id.llayoutDirCU_user_hgboxwa_media:
                case R.id.llayoutDirCD_user_hgboxwa_media:
                case R.id.llayoutDirLC_user_hgboxwa_media:
                case R.id.llayoutDirRC_user_hgboxwa_media:
                    if (pagerAdapter.getMode() != 1) {
                        return;
                    }
                    // Direction commands go to the camera at lastIndex, the page last shown.
                    HiCamera selector = cameraManager.cameras[lastIndex];
                    if (selector == null) {
                        return;
                    }
                    // releasing a direction button stops the PTZ movement
                    byte[] ulStruct = VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 0, 0, (short) 0x19, (short) 0x0a);
                    selector.sendIOCtrl(33025, ulStruct);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * On ACTION_DOWN each of the four direction views sends a PTZ move to the current camera in
     * single mode, with its own value (3, 4, 1 or 2) as the second argument. Because it always
     * returns false, the view still handles the release as a click, and the click sends the stop
     * value 0.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            int src = (event.getAction() & MotionEvent.ACTION_MASK);
            if (src == MotionEvent.ACTION_DOWN) {
                switch (id) {
                    case R.id.llayoutDirCU_user_hgboxwa_media:
                        if (pagerAdapter.getMode() != 1) {
                            return false;
                        }
                        HiCamera selector = cameraManager.cameras[lastIndex];
                        if (selector == null) {
                            return false;
                        }
                        byte[] ulStruct = VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 3, 0, (short) 0x19, (short) 0x0a);
                        selector.sendIOCtrl(33025, ulStruct);
                        break;
                    case R.id.llayoutDirCD_user_hgboxwa_media:
                        if (pagerAdapter.getMode() != 1) {
                            return false;
                        }
                        selector = cameraManager.cameras[lastIndex];
                        if (selector == null) {
                            return false;
                        }
                        ulStruct = VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 4, 0, (short) 0x19, (short) 0x0a);
                        selector.sendIOCtrl(33025, ulStruct);
                        break;
                    case R.id.llayoutDirLC_user_hgboxwa_media:
                        if (pagerAdapter.getMode() != 1) {
                            return false;
                        }
                        selector = cameraManager.cameras[lastIndex];
                        if (selector == null) {
                            return false;
                        }
                        ulStruct = VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 1, 0, (short) 0x19, (short) 0x0a);
                        selector.sendIOCtrl(33025, ulStruct);
                        break;
                    case R.id.llayoutDirRC_user_hgboxwa_media:
                        if (pagerAdapter.getMode() != 1) {
                            return false;
                        }
                        selector = cameraManager.cameras[lastIndex];
                        if (selector == null) {
                            return false;
                        }
                        ulStruct = VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 2, 0, (short) 0x19, (short) 0x0a);
                        selector.sendIOCtrl(33025, ulStruct);
                        break;
                    default:
                        return false;
                }
            }
            return false;
        }
    };
    /**
     * In single mode the stream of the page being left is stopped before the new page is recorded
     * and shown.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            int mode = pagerAdapter.getMode();
            if (mode == 1) {
                pagerAdapter.stopPage(lastIndex);
            }
            if (paused == false) {
                lastMode = mode;
                lastIndex = position;
            }
            pager.setCurrentItem(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };
    /**
     * Every alert's negative button uses this listener and closes the screen with -77, the same
     * result as the home button.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                pagerAdapter.setMode(msg.arg1);

                int index = msg.arg2;
                if (index < 0) {
                    index = 0;
                }
                pager.setCurrentItem(index);

                if (paused == false) {
                    lastMode = msg.arg1;
                    lastIndex = index;
                }

                if (msg.arg1 == 1) {
                    splitButtonView.setImageResource(R.drawable.img_hgbox_split_screen_1);
                } else {
                    splitButtonView.setImageResource(R.drawable.img_hgbox_split_screen_4);
                }

                if (pagerAdapter.getMode() != 1) {
                    directionLayout.setVisibility(View.INVISIBLE);
                } else {
                    directionLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Reads the intent extras, builds the helpers, creates eight-slot arrays and an eight-page
     * adapter, and wires the buttons. No connection starts here; onResume starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_user_hgboxwa_media);

        // Paired with uninit in onDestroy.
        HiCamManager.getInstance().init(this);
        forceMode = getIntent().getIntExtra("FORCEMODE", 0);
        cameraId = getIntent().getLongExtra("CAMERA_ID", 0);
        nodeInfo = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        dialog = new DialogHelper(this);

        foregroundReceiver = new Receive_Foreground(this, device);

        storage = new SettingsStore(getApplicationContext());
        session = new AppDatabase(this);
        cameraManager = new LiveCameraManager(getApplicationContext());

        resumedOnce = false;
        kitMacs = new String[8];
        userNames = new String[8];
        passwords = new String[8];

        // The handler is given to the base class, so messages with what 1 can also arrive from
        // there.
        setHandler(handler);
        pagerAdapter = new PlaybackGridPagerAdapter(getSupportFragmentManager(), 8, 4);
        pager = (RenderViewPager) findViewById(R.id.handset_pager);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        pager.setOnPageChangeListener(pageChangeListener);

        splitButtonView = (ImageView) findViewById(R.id.imgSplitBtn_user_hgboxwa_media);
        ImageView backView = (ImageView) findViewById(R.id.imgBack_user_hgboxwa_media);
        ImageView homeView = (ImageView) findViewById(R.id.imgHome_user_hgboxwa_media);
        ImageView configurationView = (ImageView) findViewById(R.id.imgSetup_user_hgboxwa_media);
        directionLayout = (LinearLayout) findViewById(R.id.llayoutDirection_user_hgboxwa_media);
        dirUpLayout = (LinearLayout) findViewById(R.id.llayoutDirCU_user_hgboxwa_media);
        dirDownLayout = (LinearLayout) findViewById(R.id.llayoutDirCD_user_hgboxwa_media);
        dirLeftLayout = (LinearLayout) findViewById(R.id.llayoutDirLC_user_hgboxwa_media);
        dirRightLayout = (LinearLayout) findViewById(R.id.llayoutDirRC_user_hgboxwa_media);
        modules = new HiGLMonitor[8];
        modules[0] = (HiGLMonitor) findViewById(R.id.himonitorMedia01_user_hgboxwa_media);
        modules[1] = (HiGLMonitor) findViewById(R.id.himonitorMedia02_user_hgboxwa_media);
        modules[2] = (HiGLMonitor) findViewById(R.id.himonitorMedia03_user_hgboxwa_media);
        modules[3] = (HiGLMonitor) findViewById(R.id.himonitorMedia04_user_hgboxwa_media);
        modules[4] = (HiGLMonitor) findViewById(R.id.himonitorMedia05_user_hgboxwa_media);
        modules[5] = (HiGLMonitor) findViewById(R.id.himonitorMedia06_user_hgboxwa_media);
        modules[6] = (HiGLMonitor) findViewById(R.id.himonitorMedia07_user_hgboxwa_media);
        modules[7] = (HiGLMonitor) findViewById(R.id.himonitorMedia08_user_hgboxwa_media);
        // The eight monitors go to the camera manager before any camera is set or connected.
        cameraManager.setFallbackMonitors(this.modules);
        // Home and setup are hidden and get no listeners; only back, split and the four directions
        // respond.
        homeView.setVisibility(View.INVISIBLE);
        configurationView.setVisibility(View.INVISIBLE);
        backView.setClickable(true);
        backView.setOnClickListener(clickListener);
        splitButtonView.setClickable(true);
        splitButtonView.setOnClickListener(clickListener);
        dirUpLayout.setClickable(true);
        dirUpLayout.setOnClickListener(clickListener);
        dirUpLayout.setOnTouchListener(touchListener);
        dirDownLayout.setClickable(true);
        dirDownLayout.setOnClickListener(clickListener);
        dirDownLayout.setOnTouchListener(touchListener);
        dirLeftLayout.setClickable(true);
        dirLeftLayout.setOnClickListener(clickListener);
        dirLeftLayout.setOnTouchListener(touchListener);
        dirRightLayout.setClickable(true);
        dirRightLayout.setOnClickListener(clickListener);
        dirRightLayout.setOnTouchListener(touchListener);
    }

    /**
     * Sends a flags2 122, subtype 8 message carrying the session timestamp over connection kind 2
     * with the session's mode. A timestamp of 0x0102 fills the buffer with 0x02, 0x01, then six
     * zeros. A null session sends nothing.
     */
    private void sendServerConnectToBox(GuardedConnection.SessionData nodeInfo) {
        if (nodeInfo == null) {
            return;
        }

        NetMessage parser = new NetMessage();
        parser.flags2 = 122;
        parser.subtype = 8;
        // node timestamp, little-endian
        long nodeId = nodeInfo.timestamp;
        parser.buffer[0] = (byte) (nodeId & 0x00ff);
        parser.buffer[1] = (byte) ((nodeId >> 8) & 0x00ff);
        parser.buffer[2] = (byte) ((nodeId >> 16) & 0x00ff);
        parser.buffer[3] = (byte) ((nodeId >> 24) & 0x00ff);
        parser.buffer[4] = (byte) ((nodeId >> 32) & 0x00ff);
        parser.buffer[5] = (byte) ((nodeId >> 40) & 0x00ff);
        parser.buffer[6] = (byte) ((nodeId >> 48) & 0x00ff);
        parser.buffer[7] = (byte) ((nodeId >> 56) & 0x00ff);
        NetClient.getInstance().sendData(parser.toBytes(), nodeInfo, 2, nodeInfo.mode);
    }

    /**
     * Sets the split icon from the adapter's current mode: the four-split icon for mode 2, the
     * single icon for any other mode.
     */
    private void updateComponent() {
        int resId;
        if (pagerAdapter.getMode() == 2) {
            resId = R.drawable.img_hgbox_split_screen_4;
        } else {
            resId = R.drawable.img_hgbox_split_screen_1;
        }
        splitButtonView.setImageResource(resId);
    }

    /**
     * Result codes of -77 or lower, such as -77 from a child's home button, are passed up and this
     * screen closes. Any other result clears resumedOnce, so the following onResume reconnects
     * instead of closing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            resumedOnce = false;
        }
    }

    /**
     * In kind 0 or with no device, the default back behaviour runs. Otherwise RESULT_OK returns
     * the device as refreshed on connect.
     */
    @Override
    public void onBackPressed() {
        if (kind == 0) {
            super.onBackPressed();
            return;
        }
        if (device == null) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent();
            intent.putExtra("DEVICE", device);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * The new orientation is only recorded; no layout change follows.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    /**
     * Closes the settings store and database, waits 100 ms on the calling thread, then
     * uninitialises the camera manager set up in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (storage != null) {
            storage.close();
        }
        if (session != null) {
            session.close();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        HiCamManager.getInstance().uninit();
    }

    /**
     * paused is set first, so the adapter's change to mode 4 here does not overwrite the saved
     * layout. The pad visibility is then matched to that mode, and the connection, receiver and
     * retry waiter are shut down.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

        cameraManager.release();
        pagerAdapter.setMode(4);
        if (pagerAdapter.getMode() != 1) {
            directionLayout.setVisibility(View.INVISIBLE);
        } else {
            directionLayout.setVisibility(View.VISIBLE);
        }
        dialog.dismissProgress();
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        if (connectTask != null) {
            connectTask.stop();
            connectTask = null;
        }
        dialog.dismissAlert();
    }

    /**
     * Only the first resume, or one after a child activity's result cleared resumedOnce, registers
     * the receiver and connects; a later one closes the screen with -77.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (resumedOnce) {
            setResult(-77);
            finish();
            return;
        } else {
            resumedOnce = true;
        }
        foregroundReceiver.register();
        // With a non-zero kind, device must be set, because its macAddress is the single id passed
        // to connect.
        if (kind != 0) {
            long[] endTimes = new long[]{device.macAddress};
            int tag = forceMode;
            if (tag == 2) {
                NetClient.getInstance().connect(getApplicationContext(),
                        nodeInfo, kind, endTimes, recvListener, connectListener, 1);
            } else {
                NetClient.getInstance().connect(getApplicationContext(),
                        nodeInfo, kind, endTimes, recvListener, connectListener);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen cancels the device's notification
        // again.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (device != null) {
            // The notification id is the device macAddress cut to its low 32 bits. For example,
            // macAddress 0x100000005 gives id 5. Without a device, id 1 is cancelled.
            nm.cancel((int) device.macAddress);
        } else {
            nm.cancel(1);
        }
    }
}
