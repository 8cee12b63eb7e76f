/*
 * Shows a date-filtered event history for one device and, when a camera record is supplied, opens
 * camera playback at the moment of a tapped entry. onResume connects through the NetClient
 * singleton. A successful connect sets up the camera and starts a background loop that resends a
 * history request; recvListener fills and sorts the list until a reply with no entries stops the
 * loop. The camera's recording list, gathered in ioSessionCallback, lets markCurrentFile find the
 * file and percent offset for a tapped row. onPause stops polling and disconnects, and a resume
 * not preceded by onActivityResult closes the activity with result -77.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHicameraUsePlaybackPlay;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.utility.PhoneNumberFormatter;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class ActivityUserMotorHistory extends Activity {
    /**
     * Created in onConnectComplete the first time a camera record is present; handed to the
     * HiCamManager singleton before playback starts and disconnected in onDestroy.
     */
    HiCamera camera;
    /**
     * Records from camera list replies gather here until a reply carries the end flag, then move
     * into fileList as one batch.
     */
    ArrayList<FileEntry> pendingFiles;
    ArrayList<FileEntry> fileList;
    FileEntry selectedFile;

    /**
     * One camera recording: the parsed info supplies the start and end times searched by
     * markCurrentFile, the raw bytes go unchanged to the playback screen, and progress holds the
     * percent offset computed for the tapped entry.
     */
    class FileEntry {
        public VelreViaDefines.HI_P2P_FILE_INFO info;
        public byte[] bytes;
        public int progress;

        public FileEntry(VelreViaDefines.HI_P2P_FILE_INFO fi, byte[] buf) {
            info = fi;
            bytes = buf;
        }
    }

    /**
     * Connection mode, read from the "KIND" extra and replaced by the mode reported on connect;
     * replies whose session id differs are dropped.
     */
    private int kind;
    /**
     * Built in onCreate from the characters of the local IP address, sent in each history request
     * and required to match the time field of each reply; stays 0 when no address is found.
     */
    private long userId;
    /**
     * Set on each resume that goes on to connect and cleared in onActivityResult for results above
     * -77; a resume that finds it still set finishes with -77.
     */
    private boolean finishRequested;
    /**
     * True only when onCreate performed the HiCamManager init, so onDestroy undoes it only in that
     * case.
     */
    private boolean ownsInit;
    /**
     * Checked by the poll loop alongside interrupt, because the loop catches the
     * InterruptedException from sleep, which clears the interrupt status, and would otherwise keep
     * running.
     */
    private boolean stopped;
    /**
     * Poll counter at 50 ms per step: step 0 sends a request and the counter wraps to 0 after
     * passing 800, so an untouched loop resends about every 802 steps, roughly 40 s.
     */
    private int pollStep;

    /**
     * Query range; the pickers change only year, month and day, so the times set in onCreate are
     * kept.
     */
    private Calendar startCal;
    private Calendar endCal;
    private boolean pickingEnd;
    /**
     * Set when a picker opens and cleared by the first onDateSet, so only one date-set callback
     * per opening is acted on.
     */
    private boolean dateChanged;

    /**
     * Only recorded in onConfigurationChanged; nothing reads it.
     */
    private int lastOrientation = -1;

    /**
     * "ACC_ID" extra; when present it fills the request's reserved field.
     */
    private byte[] accId;

    /**
     * Maps a phone-number deviceKey to its nickname; filled from the database as replies arrive
     * and by the nickname dialog, read by getView.
     */
    private HashMap<String, String> nameCache;

    private DialogManager dialogs;
    private Receive_Foreground foregroundReceiver;
    /**
     * Retry helper started by onConnectFail; cleared by a successful connect and stopped in
     * onPause.
     */
    private ConnectWaiter connectWaiter;
    /**
     * Starts as the "NODE" extra and is replaced by each successful connect; onConnectFail
     * compares its timestamp to ignore failures of other sessions.
     */
    private GuardedConnection.SessionData connectSession;

    /**
     * Device whose history is shown ("DEVICE" extra); its sequence, macAddress, kind and
     * deviceTypeCode fill the request header, and type code 302 or 308 turns on nickname handling.
     */
    private DeviceRecord device;
    /**
     * Optional ("DEVICE_CAMERA_0" extra); without it no camera is opened and row taps do nothing.
     * Its cameraInfo startText, nameText and prefixText are passed to HiCamera as uid, user and
     * password.
     */
    private DeviceRecord cameraDevice;
    private AppDatabase database;

    private Thread pollThread;

    ListView listView;
    TextView startDateView;
    TextView endDateView;

    private HistoryAdapter adapter;

    /**
     * Handles replies to the history request: it checks mode, session, the two type bytes and the
     * user id, then either ends polling on an empty reply or turns each block into a HistoryItem.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] message, GuardedConnection.SessionData session, int sessionId, int subtype) {
            // Modes 1 and 3 also require a session object before a reply is read.
            if (sessionId != kind) return;
            if (sessionId == 1 && session == null) return;
            if (sessionId == 3 && session == null) return;
            // History replies carry 0 and -73 in bytes 1 and 2; the request itself goes out with
            // flags2 -74.
            if (message[1] == 0 && message[2] == -73) {
                NetMessage msg = new NetMessage(message);
                NetMessage.MultiBlock info = new NetMessage.MultiBlock();
                info.fromBytes(msg.buffer);
                if (info.time != userId) return;
                if (adapter == null) return;
                // While the counter is above 10, each reply pushes the next resend back by 10
                // steps, that is 500 ms.
                if (pollStep > 10) pollStep -= 10;
                // flag is the block count; 0 ends polling, and message 0 makes uiHandler dismiss
                // the spinner.
                if (info.flag == 0) {
                    if (pollThread != null) {
                        pollThread.interrupt();
                        stopped = true;
                        pollThread = null;
                    }
                    uiHandler.sendEmptyMessage(0);
                } else {
                    // Bounded by both the reported count and the array length, so a count larger
                    // than the blocks present reads no further.
                    for (int i = 0; i < info.flag && i < info.blocks.length; i++) {
                        HistoryItem item = new HistoryItem();
                        // Time column text: the year, then month, day, hour, minute and second
                        // each padded to two digits, so month 3 becomes "03".
                        item.timeText = ((Short) info.blocks[i].year).toString() + "/"
                                + String.format(Locale.US, "%02d", info.blocks[i].month)
                                + "/" + String.format(Locale.US, "%02d", info.blocks[i].day)
                                + " " + String.format(Locale.US, "%02d", info.blocks[i].hour)
                                + ":" + String.format(Locale.US, "%02d", info.blocks[i].minute)
                                + ":" + String.format(Locale.US, "%02d", info.blocks[i].second);
                        NetMessage.DateTime dt = new NetMessage.DateTime();
                        dt.year = info.blocks[i].year;
                        dt.month = info.blocks[i].month;
                        dt.day = info.blocks[i].day;
                        dt.hour = info.blocks[i].hour;
                        dt.minute = info.blocks[i].minute;
                        dt.second = info.blocks[i].second;
                        item.wTime = dt;
                        item.sortKey = dt.toMillis();
                        // Types 1 to 6 map to fixed labels and type 0 is skipped. Other types get
                        // their fields, with the numeric type as event text, only when
                        // nearbyEnabled is set; otherwise they are added with no text set.
                        switch (info.blocks[i].type) {
                            case 1:
                                item.action = NetworkUtils.bytesToString(info.blocks[i].nameA);
                                item.by = NetworkUtils.bytesToString(info.blocks[i].nameB);
                                item.event = "開關開";
                                // deviceKey keeps the original nameB text, so a nickname can later
                                // be looked up or reverted even after by has been replaced.
                                item.deviceKey = item.by;
                                break;
                            case 2:
                                item.action = NetworkUtils.bytesToString(info.blocks[i].nameA);
                                item.by = NetworkUtils.bytesToString(info.blocks[i].nameB);
                                item.event = "開關關";
                                item.deviceKey = item.by;
                                break;
                            case 3:
                                item.action = NetworkUtils.bytesToString(info.blocks[i].nameA);
                                item.by = NetworkUtils.bytesToString(info.blocks[i].nameB);
                                item.event = "開關停";
                                item.deviceKey = item.by;
                                break;
                            case 4:
                                item.action = NetworkUtils.bytesToString(info.blocks[i].nameA);
                                item.by = NetworkUtils.bytesToString(info.blocks[i].nameB);
                                item.event = "開關動作工作結束";
                                item.deviceKey = item.by;
                                break;
                            case 5:
                                item.action = NetworkUtils.bytesToString(info.blocks[i].nameA);
                                item.by = NetworkUtils.bytesToString(info.blocks[i].nameB);
                                item.event = "鎖定";
                                item.deviceKey = item.by;
                                break;
                            case 6:
                                item.action = NetworkUtils.bytesToString(info.blocks[i].nameA);
                                item.by = NetworkUtils.bytesToString(info.blocks[i].nameB);
                                item.event = "解除鎖定";
                                item.deviceKey = item.by;
                                break;
                            case 0:
                                // entries of type 0 are not listed
                                continue;
                            default:
                                if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                                    item.action = NetworkUtils.bytesToString(info.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(info.blocks[i].nameB);
                                    item.event = ((Short) (short) info.blocks[i].type).toString();
                                    item.deviceKey = item.by;
                                }
                                break;
                        }
                        // For these device types an entry whose deviceKey normalizes to a phone
                        // number becomes editable, and a stored non-empty nickname is loaded into
                        // nameCache for getView.
                        if (device.deviceTypeCode == 302 || device.deviceTypeCode == 308) {
                            String phone = PhoneNumberFormatter.normalizePhoneNumber(item.deviceKey, -1);
                            if (!phone.equals("")) {
                                item.editable = true;
                                AppDatabase.UserPhone[] rows = database.queryUserPhones(item.deviceKey);
                                if (rows != null && rows.length > 0) {
                                    String nickname = rows[0].nickname;
                                    if (!nickname.isEmpty()) {
                                        nameCache.put(item.deviceKey, nickname);
                                    }
                                }
                            } else {
                                item.editable = false;
                            }
                        }
                        adapter.items.add(item);
                        // Sorted after each insert, newest first. The comparator returns the sign
                        // of the long difference rather than casting it: for sort keys 2000 and
                        // 1000 the diff is -1000, giving -1, so the 2000 entry comes first.
                        Collections.sort(adapter.items, new Comparator<HistoryItem>() {
                            @Override
                            public int compare(HistoryItem es1, HistoryItem es2) {
                                long diff = es2.sortKey - es1.sortKey;
                                if (diff == 0) return 0;
                                return diff > 0 ? 1 : -1;
                            }
                        });
                    }
                }
                // Runs once per history reply, including the final empty one.
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLargeDataRecv(String dataId, int sessionId, byte[] data) {
        }
    };

    /**
     * Receives the outcome of the connect made in onResume and of the retries made by
     * ConnectWaiter.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData session, int mode) {
            if (session == null) return;
            // A successful connect ends any retry, so the waiter reference is dropped and its
            // spinner dismissed.
            ConnectWaiter waiter = null;
            connectWaiter = waiter;
            dialogs.dismiss();
            connectSession = session;
            kind = mode;
            // The camera is created and connected only once; on later connects the existing one
            // just gets the callback registered again. When it reports session state 4, its
            // recording list is requested.
            if (cameraDevice != null) {
                String cameraUid = cameraDevice.cameraInfo.startText;
                String cameraUser = cameraDevice.cameraInfo.nameText;
                String cameraPassword = cameraDevice.cameraInfo.prefixText;
                HiCamera hiCamera = camera;
                if (hiCamera == null) {
                    camera = new HiCamera(getApplicationContext(), cameraUid, cameraUser, cameraPassword);
                    camera.registerIOSessionListener(ioSessionCallback);
                    camera.connect();
                } else {
                    hiCamera.registerIOSessionListener(ioSessionCallback);
                }
            } else {
                camera = null;
            }
            // Polling starts only when the service reports state 2 or 3.
            int serviceState = NetClient.getInstance().getServiceState();
            if (serviceState == 2 || serviceState == 3) {
                // Any running loop is stopped and spun on until it exits before the new one
                // starts, so two loops do not share pollStep here.
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                    stopped = true;
                    while (pollThread.isAlive()) {
                    }
                }
                pollThread = null;
                stopped = false;
                pollStep = 0;
                pollThread = new Thread(pollRunnable);
                pollThread.start();
                // Spinner for up to 5 s, or until an empty reply dismisses it.
                dialogs.showSpinnerTimed(5000L);
            }
        }

        @Override
        public void onLargeDataFail(String s, int i) {
        }

        @Override
        public void onConnectFail(int errorCode, GuardedConnection.SessionData session, int mode) {
            // Failures of another session or mode are ignored.
            if (session == null || session.timestamp != connectSession.timestamp || kind != mode)
                return;
            stopped = true;
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
            }
            adapter.items.clear();
            adapter.notifyDataSetChanged();
            // A failure that arrives while a retry waiter exists is moved into the 10000 range and
            // so ends in the message branch.
            if (connectWaiter != null) {
                errorCode += 10000;
            }
            // Shows the text for errorCode minus 10000, e.g. 10005 shows the text for 5;
            // confirming goes through finishListener and closes with -77.
            if (errorCode >= 10000) {
                dialogs.dismiss();
                dialogs.setConfirmListener(finishListener);
                dialogs.setCancelListener((DialogInterface.OnClickListener) null);
                dialogs.showMessage(true, getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), errorCode - 10000));
            } else {
                // Lower codes start a ConnectWaiter with the current session, mode, device address
                // and both listeners, showing a spinner if none is up.
                if (connectWaiter != null && connectWaiter.isRunning()) {
                    return;
                } else {
                    if (!dialogs.isSpinnerShowing()) {
                        dialogs.showSpinner();
                    }
                    long[] deviceIds = new long[]{device.macAddress};
                    connectWaiter = new ConnectWaiter(ActivityUserMotorHistory.this, errorCode, connectSession, kind, deviceIds, recvListener, connectListener);
                    connectWaiter.start();
                }
            }
        }
    };

    /**
     * Back closes the screen, search validates the range and restarts polling, and the two date
     * fields open pickers preset to the current start or end date.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DatePickerDialog dateDialog;
            switch (view.getId()) {
                case R.id.imgBack_user_overheaddoor_history:
                    finish();
                    break;
                case R.id.imgSearch_user_overheaddoor_history:
                    if (!isRangeValid()) {
                        Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間", Toast.LENGTH_SHORT).show();
                    } else {
                        dialogs.showSpinnerTimed(5000L);
                        // Resetting the counter makes a running loop send on its next step; a
                        // finished loop is restarted. Unlike a date change, search does not ask
                        // the camera for its list again.
                        pollStep = 0;
                        if (pollThread == null || !pollThread.isAlive()) {
                            stopped = false;
                            pollThread = new Thread(pollRunnable);
                            pollThread.start();
                        }
                        AppLogger.logInfo("ActivityUserMotorHistory", "search button");
                    }
                    break;
                case R.id.txtDateStart_user_overheaddoor_history:
                    pickingEnd = false;
                    // Arms the one-shot handling in dateSetListener.
                    dateChanged = true;
                    dateDialog = new DatePickerDialog(ActivityUserMotorHistory.this, dateSetListener, startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
                    dateDialog.show();
                    break;
                case R.id.txtDateEnd_user_overheaddoor_history:
                    pickingEnd = true;
                    dateChanged = true;
                    dateDialog = new DatePickerDialog(ActivityUserMotorHistory.this, dateSetListener, endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH));
                    dateDialog.show();
                    break;
            }
        }
    };

    /**
     * Playback needs a camera record and a recording whose span covers the entry's time.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (cameraDevice == null) return;
            HistoryItem item = adapter.items.get(i);
            // Sets selectedFile and its percent offset.
            markCurrentFile(item.wTime);
            if (selectedFile != null) {
                // The playback screen takes the camera from the HiCamManager singleton; file info
                // and offset go as extras, and request code 61 returns through onActivityResult.
                HiCamManager.getInstance().camera = camera;
                Intent intent = new Intent(ActivityUserMotorHistory.this, ActivityUserHicameraUsePlaybackPlay.class);
                intent.putExtra("HI_P2P_INFO", selectedFile.bytes);
                intent.putExtra("OFFSET", selectedFile.progress);
                startActivityForResult(intent, 61);
            } else {
                // No recording matched, for example because the list has not yet arrived.
                Toast.makeText(getApplicationContext(), "搜尋資料中", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * One item, id 4, handled in onContextItemSelected to open the nickname editor.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            contextMenu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
            contextMenu.add(0, 4, 0, "暱稱");
        }
    };

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int y, int m, int d) {
            // Ignores callbacks not preceded by opening a picker, and any after the first for that
            // opening.
            if (!dateChanged) return;
            dateChanged = false;
            int sy = startCal.get(Calendar.YEAR);
            int sm = startCal.get(Calendar.MONTH) + 1;
            int sd = startCal.get(Calendar.DAY_OF_MONTH);
            int ey = endCal.get(Calendar.YEAR);
            int em = endCal.get(Calendar.MONTH) + 1;
            int ed = endCal.get(Calendar.DAY_OF_MONTH);
            // The picker month is 0-based, so m + 1 is compared with the 1-based stored months. An
            // end date is accepted only if not before the start, a start only if not after the
            // end; a rejected pick shows a toast and changes nothing.
            if (pickingEnd) {
                if (isNotAfter(sy, sm, sd, y, m + 1, d)) {
                    endCal.set(Calendar.YEAR, y);
                    endCal.set(Calendar.MONTH, m);
                    endCal.set(Calendar.DAY_OF_MONTH, d);
                    String dateText = endCal.get(Calendar.YEAR) + "/" + (endCal.get(Calendar.MONTH) + 1) + "/" + endCal.get(Calendar.DAY_OF_MONTH);
                    endDateView.setText(dateText);
                } else {
                    Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                if (isNotAfter(y, m + 1, d, ey, em, ed)) {
                    startCal.set(Calendar.YEAR, y);
                    startCal.set(Calendar.MONTH, m);
                    startCal.set(Calendar.DAY_OF_MONTH, d);
                    String dateText = startCal.get(Calendar.YEAR) + "/" + (startCal.get(Calendar.MONTH) + 1) + "/" + startCal.get(Calendar.DAY_OF_MONTH);
                    startDateView.setText(dateText);
                } else {
                    Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // An accepted date restarts polling for the new range and asks the camera for its
            // recording list again.
            dialogs.showSpinnerTimed(5000L);
            pollStep = 0;
            if (pollThread == null || !pollThread.isAlive()) {
                stopped = false;
                pollThread = new Thread(pollRunnable);
                pollThread.start();
            }
            requestRecordList(camera, startCal, endCal);
        }
    };

    /**
     * -77 is the result onActivityResult passes on as a request to close; used when a
     * connect-failure message is confirmed.
     */
    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            setResult(-77);
            finish();
        }
    };

    /**
     * Collects recording lists from the camera and asks for one when the camera session reaches
     * state 4.
     */
    ICameraIOSessionCallback ioSessionCallback = new ICameraIOSessionCallback() {
        @Override
        public void receiveIOCtrlData(HiCamera hiCamera, int avIOCtrlMsgType, byte[] data, int sizeRead) {
            // Replies to any of the four list commands requestRecordList may send are parsed the
            // same way.
            if (avIOCtrlMsgType == 8193 || avIOCtrlMsgType == 16685 || avIOCtrlMsgType == 16701 || avIOCtrlMsgType == 16729) {
                // Layout: a 12-byte header whose byte 8 is the end flag and byte 9 the record
                // count, then records back to back; with record size S, record i starts at 12 +
                // i*S.
                if (data.length < 12) return;
                byte isEnd = data[8];
                byte count = data[9];
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        int size = VelreViaDefines.HI_P2P_FILE_INFO.sizeof();
                        // A record not wholly inside data stops the loop.
                        if (i * size + 12 + size > data.length) break;
                        byte[] buf = new byte[size];
                        System.arraycopy(data, i * size + 12, buf, 0, size);
                        VelreViaDefines.HI_P2P_FILE_INFO info = new VelreViaDefines.HI_P2P_FILE_INFO(buf);
                        FileEntry entry = new FileEntry(info, buf);
                        pendingFiles.add(entry);
                    }
                    // The end flag is examined only when the reply carries records; then the
                    // gathered batch replaces fileList.
                    if (isEnd == 1) {
                        fileList.clear();
                        if (!pendingFiles.isEmpty()) {
                            fileList.addAll(pendingFiles);
                            pendingFiles.clear();
                        }
                    }
                }
            }
        }

        @Override
        public void receiveSessionState(HiCamera hiCamera, int sessionState) {
            if (sessionState == 4) {
                requestRecordList(camera, startCal, endCal);
            }
        }
    };

    /**
     * Message 0 dismisses the spinner; the poll loop also posts its list-clearing step here.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message mmsg) {
            if (mmsg.what == 0) {
                dialogs.dismiss();
            }
        }
    };

    /**
     * Sends the history request for the current range, then counts 50 ms steps until the next
     * send; stops on an interrupt seen at the loop head or when stopped is set.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            while (!Thread.interrupted()) {
                if (stopped) return;
                if (pollStep == 0) {
                    NetMessage msg = new NetMessage();
                    msg.flags = 0;
                    // Replies to this request come back with -73 in byte 2, as checked in
                    // recvListener.
                    msg.flags2 = -74;
                    NetMessage.StatusBlock2 block = new NetMessage.StatusBlock2();
                    // The header identifies the device; the body carries userId, the start date
                    // from 0:00:00 and the end date through 23:59:59, with 1-based months.
                    block.header.sessionId = device.sequence;
                    block.header.timestamp = device.macAddress;
                    block.header.flags = device.kind;
                    block.header.port = device.deviceTypeCode;
                    block.timestamp = userId;
                    block.code = (short) startCal.get(Calendar.YEAR);
                    block.level = (byte) (startCal.get(Calendar.MONTH) + 1);
                    block.mode = (byte) startCal.get(Calendar.DAY_OF_MONTH);
                    block.flagA = 0;
                    block.flagB = 0;
                    block.flagC = 0;
                    block.count = (short) endCal.get(Calendar.YEAR);
                    block.typeA = (byte) (endCal.get(Calendar.MONTH) + 1);
                    block.typeB = (byte) endCal.get(Calendar.DAY_OF_MONTH);
                    block.typeC = 23;
                    block.typeD = 59;
                    block.typeE = 59;
                    if (accId != null) {
                        // Arrays.copyOf truncates or zero-pads the id to exactly 11 bytes.
                        block.reserved = Arrays.copyOf(accId, 11);
                    }
                    msg.buffer = block.toBytes();
                    msg.subtype = 54;
                    // The list is cleared on the main thread, where the replies are added; the
                    // clear is posted ahead of the send, so it runs before them.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.items.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });
                    NetClient.getInstance().sendData(msg.toBytes());
                    AppLogger.logInfo("ActivityUserMotorHistory", "send history");
                    pollStep++;
                } else if (pollStep > 800) {
                    pollStep = 0;
                } else {
                    pollStep++;
                }
                // Checked again so that a stop during the send skips the sleep.
                if (stopped) return;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Searches fileList in order for the first recording whose inclusive start-to-end span
     * contains the entry time and records where in it the time falls; selectedFile stays null when
     * none matches.
     */
    private void markCurrentFile(NetMessage.DateTime dt) {
        selectedFile = null;
        long time = dt.toMillis();
        for (FileEntry f : fileList) {
            long startTime = f.info.sStartTime.getTimeInMillis2();
            long endTime = f.info.sEndTime.getTimeInMillis2();
            if (time >= startTime && time <= endTime) {
                // Whole percent into the file: start 1000 ms, end 3000 ms, time 1500 ms gives
                // 500*100/2000 = 25.
                f.progress = (int) ((time - startTime) * 100L / (endTime - startTime));
                selectedFile = f;
                break;
            }
        }
    }

    /**
     * Asks the camera for recordings between the two calendars; nothing is sent without a camera.
     */
    private void requestRecordList(HiCamera device, Calendar start, Calendar end) {
        if (device != null) {
            // Uses the first supported command among 16729, 16701 and 16685, else 8193; 16729 gets
            // 0 as last argument, the others 1.
            if (device.getCommandFunction(16729)) {
                device.sendIOCtrl(16729, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, start.getTimeInMillis(), end.getTimeInMillis(), (byte) 0, 0));
            } else {
                if (device.getCommandFunction(16701)) {
                    device.sendIOCtrl(16701, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, start.getTimeInMillis(), end.getTimeInMillis(), (byte) 0, 1));
                } else {
                    if (device.getCommandFunction(16685)) {
                        device.sendIOCtrl(16685, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, start.getTimeInMillis(), end.getTimeInMillis(), (byte) 0, 1));
                    } else {
                        device.sendIOCtrl(8193, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, start.getTimeInMillis(), end.getTimeInMillis(), (byte) 0, 1));
                    }
                }
            }
        }
    }

    /**
     * Compares the range by date only, ignoring the times of day.
     */
    private boolean isRangeValid() {
        return isNotAfter(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH),
                endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH) + 1, endCal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Maps each date to y*360 + m*30 + d and compares; equal values count as not after. Start
     * (Y,3,5) gives Y*360+95 and end (Y,3,7) gives Y*360+97, so the result is true.
     */
    private boolean isNotAfter(int sy, int sm, int sd, int ey, int em, int ed) {
        int startDays = sy * 12 * 30 + sm * 30 + sd;
        int endDays = ey * 12 * 30 + em * 30 + ed;
        return startDays <= endDays;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of -77 or lower are passed to this activity's caller and close it; any other
        // result clears finishRequested so the following onResume reconnects instead of finishing.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            finishRequested = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    /**
     * The menu position comes from the adapter context menu info of the long-pressed row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = info.position;
        switch (item.getItemId()) {
            case 4:
                // Only rows marked editable while parsing, phone-number entries of device types
                // 302 and 308, open the editor; others show a toast.
                if (adapter.items.get(pos).editable) {
                    showEditNameDialog(pos);
                } else {
                    Toast.makeText(getApplicationContext(), "無法更改", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reads the extras, builds views and helpers, sets the default range and userId, and
     * initializes HiCamManager if needed; the connection itself waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_overheaddoor2_history);
        AppLogger.logInfo("ActivityUserMotorHistory", "onCreate");
        // Extras: "NODE" session, "KIND" mode, "DEVICE" record, optional "ACC_ID" bytes and
        // optional "DEVICE_CAMERA_0" camera record.
        connectSession = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        accId = getIntent().getByteArrayExtra("ACC_ID");
        cameraDevice = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_0");
        ImageView back = findViewById(R.id.imgBack_user_overheaddoor_history);
        TextView title0 = findViewById(R.id.txtListTitleTime_user_overheaddoor_history);
        TextView title1 = findViewById(R.id.txtListTitleAction_user_overheaddoor_history);
        TextView title2 = findViewById(R.id.txtListTitleBy_user_overheaddoor_history);
        TextView title3 = findViewById(R.id.txtListTitleEvent_user_overheaddoor_history);
        ImageView search = findViewById(R.id.imgSearch_user_overheaddoor_history);
        listView = findViewById(R.id.lstHistory_user_overheaddoor_history);
        startDateView = findViewById(R.id.txtDateStart_user_overheaddoor_history);
        endDateView = findViewById(R.id.txtDateEnd_user_overheaddoor_history);
        title0.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_time));
        title1.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_action));
        title2.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_by));
        title3.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_event));
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(1);
        finishRequested = false;
        fileList = new ArrayList<>();
        pendingFiles = new ArrayList<>();
        dialogs = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        database = new AppDatabase(this);
        dialogs.setConfirmListener(finishListener);
        nameCache = new HashMap();
        // Both calendars start at the current time before the range is adjusted below.
        startCal = Calendar.getInstance();
        endCal = Calendar.getInstance();
        endCal.setTimeInMillis(System.currentTimeMillis());
        startCal.setTimeInMillis(System.currentTimeMillis());
        // The default range runs from the start of the day two days back through the end of today;
        // the date pickers change only the dates, so the camera is asked for whole days.
        startCal.add(Calendar.DAY_OF_MONTH, -2);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        String startDate = startCal.get(Calendar.YEAR) + "/" + (startCal.get(Calendar.MONTH) + 1) + "/" + startCal.get(Calendar.DAY_OF_MONTH);
        String endDate = endCal.get(Calendar.YEAR) + "/" + (endCal.get(Calendar.MONTH) + 1) + "/" + endCal.get(Calendar.DAY_OF_MONTH);
        startDateView.setText(startDate);
        endDateView.setText(endDate);
        adapter = new HistoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnCreateContextMenuListener(contextMenuListener);
        // Each character of the address text is shifted into userId one byte at a time, so only
        // the last 8 characters fit in the long; "1.2" gives 0x312E32.
        String localAddress = NetworkUtils.getLocalIpAddress(this);
        if (localAddress != null) {
            byte[] bytes = localAddress.getBytes();
            userId = 0L;
            for (int i = 0; i < bytes.length; i++) {
                userId = bytes[i] | userId << 8;
            }
        }
        // Initialize only if nothing else has, and remember that this activity did it.
        if (!HiCamManager.getInstance().isInit()) {
            HiCamManager.getInstance().init(this);
            ownsInit = true;
        } else {
            ownsInit = false;
        }
        back.setClickable(true);
        back.setOnClickListener(clickListener);
        search.setClickable(true);
        search.setOnClickListener(clickListener);
        startDateView.setClickable(true);
        startDateView.setOnClickListener(clickListener);
        endDateView.setClickable(true);
        endDateView.setOnClickListener(clickListener);
    }

    /**
     * Releases the camera, the database and, when this activity initialized it, HiCamManager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.disconnect(1);
        }
        if (database != null) {
            database.close();
        }
        if (ownsInit) {
            HiCamManager.getInstance().uninit();
        }
    }

    /**
     * Stops polling, closes dialogs, disconnects the NetClient, unregisters the foreground
     * receiver and stops any retry; onResume reconnects.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopped = true;
        if (pollThread != null && pollThread.isAlive()) {
            pollThread.interrupt();
        }
        dialogs.dismiss();
        NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        if (connectWaiter != null) {
            connectWaiter.stop();
            connectWaiter = null;
        }
        dialogs.release();
    }

    /**
     * Reconnects the device on every resume that does not finish the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        dateChanged = false;
        // A second resume with no activity result in between, such as returning from the
        // background, closes the screen with -77.
        if (finishRequested) {
            setResult(-77);
            finish();
            return;
        }
        finishRequested = true;
        foregroundReceiver.register();
        long[] deviceIds = new long[1];
        deviceIds[0] = device.macAddress;
        NetClient.getInstance().connect(getApplicationContext(), connectSession, kind, deviceIds, recvListener, connectListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Backs the list: recvListener adds and sorts items, the poll loop clears them through
     * uiHandler, and the nickname dialog edits them in place.
     */
    public class HistoryAdapter extends BaseAdapter {
        public ArrayList<HistoryItem> items;
        private LayoutInflater inflater;

        public HistoryAdapter(Context context) {
            this(context, null);
        }

        public HistoryAdapter(Context context, ArrayList<HistoryItem> list) {
            inflater = LayoutInflater.from(context);
            // Without a list given, starts with a new empty one.
            if (list == null) items = new ArrayList();
            else items = list;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int pos) {
            return items.get(pos);
        }

        public long getItemId(int pos) {
            return pos;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        public View getView(int pos, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_history, parent, false);
                holder = new ViewHolder();
                holder.timeView = view.findViewById(R.id.txtTime_historylist);
                holder.actionView = view.findViewById(R.id.txtAction_historylist);
                holder.byView = view.findViewById(R.id.txtBy_historylist);
                holder.eventView = view.findViewById(R.id.txtEvent_historylist);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                HistoryItem item = items.get(pos);
                // A cached nickname is written into item.by, so it stays in the item and not only
                // in the row.
                if ((device.deviceTypeCode == 302 || device.deviceTypeCode == 308) && item.editable) {
                    String nickname = nameCache.get(item.deviceKey);
                    if (nickname != null && !nickname.isEmpty()) {
                        item.by = nickname;
                    }
                }
                holder.timeView.setText(item.timeText);
                holder.actionView.setText(item.action);
                holder.byView.setText(item.by);
                holder.eventView.setText(item.event);
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
            return view;
        }

        class ViewHolder {
            TextView timeView;
            TextView actionView;
            TextView byView;
            TextView eventView;
        }
    }

    /**
     * One history row; sortKey orders rows, wTime locates the camera recording, and deviceKey keys
     * the nickname.
     */
    public class HistoryItem {
        public String timeText;
        public NetMessage.DateTime wTime;
        public long sortKey;
        public String action;
        public String by;
        public String event;
        public String deviceKey;
        public boolean editable = false;
    }

    /**
     * Row being edited, read when the dialog's OK button is pressed.
     */
    private int selectedIndex = -1;

    /**
     * Opens an edit box preset to the cached nickname, or empty if none, for the row at position.
     */
    private void showEditNameDialog(int position) {
        selectedIndex = position;
        HistoryItem item = adapter.items.get(position);
        String current = nameCache.get(item.deviceKey);
        if (current == null) current = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LittleDialogTheme);
        final EditTextByteLength input = new EditTextByteLength(builder.getContext());
        // Limits the name to 31 bytes.
        input.setMaxByteLength(31);
        input.setText(current);
        input.setSingleLine(true);
        // The negative button, labelled OK, carries the save logic; the positive button, labelled
        // cancel, does nothing.
        builder.setTitle(getString(R.string.dialog_title_editName)).setIcon(android.R.drawable.ic_dialog_info).setView(input).setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                HistoryItem target = adapter.items.get(selectedIndex);
                String newName = input.getText().toString();
                newName = newName.trim();
                // A non-empty name that differs from by is saved and cached; an unchanged name
                // does nothing.
                if (!newName.equals("")) {
                    if (!newName.equals(target.by)) {
                        target.by = newName;
                        AppDatabase.UserPhone saved = new AppDatabase.UserPhone();
                        saved.phone = target.deviceKey;
                        saved.nickname = target.by;
                        database.saveUserPhone(saved);
                        nameCache.put(target.deviceKey, target.by);
                    }
                } else {
                    // An empty name reverts the row to its deviceKey and removes the stored and
                    // cached nickname.
                    target.by = target.deviceKey;
                    AppDatabase.UserPhone saved = new AppDatabase.UserPhone();
                    saved.phone = target.deviceKey;
                    saved.nickname = "";
                    database.deleteUserPhone(saved);
                    nameCache.remove(target.deviceKey);
                }
                adapter.notifyDataSetChanged();
            }
        }).setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }
}
