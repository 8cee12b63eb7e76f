/*
 * Shows a device's event history for a chosen date range and, when a camera record is passed in,
 * opens the camera recording that covers a tapped row's time. onResume connects through NetClient
 * with recvListener and connectListener. A successful connect stores the session, attaches the
 * HiCamera if there is one, and starts pollRunnable on a worker thread. That thread sends a
 * history request whenever step is 0, and about every 40 seconds after that. recvListener turns
 * each reply block into HistoryItem rows, sorted newest first. An empty reply stops the poller
 * and, through the handler, closes the loading dialog. In parallel, the camera's session callback
 * requests its recording list, and ioSessionCallback gathers it into playbackList for item clicks.
 * The fields step, stopped and workerThread are shared by the UI thread, the network callbacks and
 * the poller.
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
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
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

/**
 * The screen keeps one network connection, one optional camera connection and at most one poller
 * thread at a time. Every onPause tears all of them down, and onResume either reconnects or
 * finishes the screen.
 */
public class ActivityUserOverheaddoor2History extends Activity {

    /**
     * Device record from the "DEVICE" extra. Its deviceTypeCode picks label variants and blocks
     * playback for 305, its macAddress is the id list passed to connect, and its sequence, kind
     * and type fill the request header.
     */
    private DeviceRecord device;
    NetClient.RecvListener recvListener;
    NetClient.ConnectListener connectListener;
    /**
     * Opened in onCreate and closed in onDestroy. It stores the nicknames given to phone-number
     * senders and is read for every editable row that arrives.
     */
    private AppDatabase database;
    /**
     * Maps a row's original sender text (HistoryItem.key) to a nickname. It is filled from the
     * database as rows arrive and by the rename dialog, and getView reads it to replace the shown
     * sender.
     */
    private HashMap<String, String> nameMap;
    TextView startDateText;
    TextView endDateText;
    ListView listView;
    /**
     * Holds the row list. recvListener appends to it, the poller clears it through a posted
     * Runnable, and onConnectFail clears it on a failed connection.
     */
    private HistoryAdapter adapter;
    /**
     * Start of the query range. Only its date is sent in the request; requestRecordList moves it
     * to midnight on a clone before asking the camera.
     */
    private Calendar startCal;
    /**
     * End of the query range. onCreate sets it to 23:59:59, and the date pickers change only year,
     * month and day, so that time of day is kept.
     */
    private Calendar endCal;
    /**
     * Set on the first onResume. A later onResume finishes the screen with result -77 unless
     * onActivityResult has cleared it, so the screen survives returning from its own child
     * activities but not other pauses.
     */
    private boolean finishRequested;
    /**
     * True only when this screen was the one that called HiCamManager.init, so that onDestroy
     * uninitialises the manager only in that case.
     */
    private boolean hiCamInitialized;
    /**
     * The current poller thread, or null. Code that starts a new one first checks isAlive so that
     * two pollers do not run on the same step counter.
     */
    private Thread workerThread;
    /**
     * Stop flag read by the poller before and after each tick. It is set together with every
     * interrupt because an interrupt that lands during the 50 ms sleep is caught and cleared, and
     * the loop would otherwise go on.
     */
    private boolean stopped;
    /**
     * Poller tick counter, one tick every 50 ms. At 0 the request is sent. After it passes 800 it
     * wraps to 0, so the request repeats about every 802 ticks (about 40 s). Each reply packet
     * pulls it back by 10.
     */
    private int step;
    /**
     * Built from the bytes of the local IP address text and sent in each request. Replies whose
     * time field differs from it are dropped. It stays 0 when no local address is found.
     */
    private long deviceId;
    /**
     * Bytes from the "ACC_ID" extra, copied into the request's 11-byte reserved field when
     * present.
     */
    private byte[] accId;
    /**
     * Camera record from the "DEVICE_CAMERA_0" extra. When it is null, no camera is created and
     * tapping a row does nothing.
     */
    private DeviceRecord cameraDevice;
    /**
     * Tells onDateSet whether the open picker edits the end date (true) or the start date (false).
     */
    private boolean pickingEnd;
    private DialogHelper dialogHelper;
    /**
     * Session from the "NODE" extra, replaced by the session handed to onConnectComplete.
     * onConnectFail ignores failures whose session timestamp does not match this one.
     */
    GuardedConnection.SessionData session;
    /**
     * The last complete recording list from the camera, searched by selectPlaybackFor.
     */
    ArrayList<PlaybackFile> playbackList;
    /**
     * Collects file entries from reply chunks until a chunk with sequence byte 1 moves them all
     * into playbackList.
     */
    ArrayList<PlaybackFile> pendingPlaybackList;
    /**
     * Result of the last selectPlaybackFor call: the file that covers the tapped row's time, or
     * null.
     */
    PlaybackFile selectedFile;
    HiCamera camera;
    /**
     * Connection kind from the "KIND" extra, then from onConnectComplete. recvListener and
     * onConnectFail drop events for any other kind.
     */
    private int kind;
    private Receive_Foreground foregroundReceiver;
    /**
     * Set when a date picker opens and cleared by the first onDateSet and by onResume, so a
     * date-set callback with no pending picker changes nothing.
     */
    private boolean datePickPending;
    /**
     * Non-null while a reconnect attempt started by onConnectFail is pending. A further failure in
     * that state is shown as a final error instead of starting another attempt.
     */
    private ConnectWaiter connectWaiter;
    private int lastOrientation = -1;
    View.OnClickListener clickListener;
    AdapterView.OnItemClickListener itemClickListener;
    View.OnCreateContextMenuListener contextMenuListener;
    DatePickerDialog.OnDateSetListener dateSetListener;
    DialogInterface.OnClickListener backListener;
    ICameraIOSessionCallback ioSessionCallback;
    /**
     * Runs on the thread that built the activity. Message 0 closes the loading dialog, so the
     * network callbacks can ask for that without touching views themselves.
     */
    @SuppressLint("HandlerLeak")
    Handler handler;
    /**
     * Body of the poller thread started from onConnectComplete, the search button and onDateSet.
     */
    Runnable pollRunnable;

    /**
     * All listeners, the handler and the poller body are built here, so they exist before onCreate
     * registers them and before onResume passes them to NetClient.connect.
     */
    public ActivityUserOverheaddoor2History() {
        super();
        recvListener = new NetClient.RecvListener() {

            @Override
            public void onRecv(byte[] dataArray, GuardedConnection.SessionData sessionData,
                    int kind, int errorCode) {
                // Packets for another connection kind are ignored. Kinds 1 and 3 must also carry
                // session data.
                if (kind != ActivityUserOverheaddoor2History.this.kind) {
                    return;
                }
                if (kind == 1 && sessionData == null) {
                    return;
                }
                if (kind == 3 && sessionData == null) {
                    return;
                }
                // Only packets whose second and third bytes are 0 and -73 are parsed as history
                // replies. The request built by the poller uses flags 0 and -74.
                if (dataArray[1] == 0 && dataArray[2] == -73) {
                    NetMessage message = new NetMessage(dataArray);
                    NetMessage.MultiBlock data = new NetMessage.MultiBlock();
                    data.fromBytes(message.buffer);
                    // The reply's time field must equal the deviceId this screen sent in its
                    // request, so only answers to its own request are listed.
                    if (data.time != ActivityUserOverheaddoor2History.this.deviceId) {
                        return;
                    }
                    if (adapter == null) {
                        return;
                    }
                    // Each accepted packet moves the poller back by 10 ticks (500 ms), which holds
                    // off the periodic resend while blocks keep arriving. For example, step 300
                    // becomes 290. Values of 10 or less are left alone so the request is not sent
                    // again.
                    if (step > 10) {
                        step -= 10;
                    }
                    // A packet with no entries ends the query. It stops and drops the poller and
                    // asks the handler to close the loading dialog.
                    if (data.flag == 0) {
                        if (workerThread != null) {
                            workerThread.interrupt();
                            stopped = true;
                            workerThread = null;
                        }
                        handler.sendEmptyMessage(0);
                    } else {
                        // data.flag gives the number of entries in this packet. Each entry becomes
                        // at most one row, and the row is appended and the list re-sorted inside
                        // the loop.
                        for (int i = 0; i < data.flag; i++) {
                            HistoryItem item = new HistoryItem();
                            StringBuilder builder = new StringBuilder();
                            // Builds the shown time as year/MM/DD HH:mm:ss with zero-padded
                            // fields; for example, year 2024, month 3, day 5, 8:07:09 gives
                            // "2024/03/05 08:07:09". Byte.valueOf boxes each byte so %02d can
                            // format it.
                            builder.append(Short.toString(data.blocks[i].year)).append("/")
                                    .append(String.format(Locale.US, "%02d", Byte.valueOf(data.blocks[i].month))).append("/")
                                    .append(String.format(Locale.US, "%02d", Byte.valueOf(data.blocks[i].day))).append(" ");
                            builder.append(String.format(Locale.US, "%02d", Byte.valueOf(data.blocks[i].hour))).append(":")
                                    .append(String.format(Locale.US, "%02d", Byte.valueOf(data.blocks[i].minute))).append(":")
                                    .append(String.format(Locale.US, "%02d", Byte.valueOf(data.blocks[i].second)));
                            item.time = builder.toString();
                            NetMessage.DateTime dateTime = new NetMessage.DateTime();
                            dateTime.year = data.blocks[i].year;
                            dateTime.month = data.blocks[i].month;
                            dateTime.day = data.blocks[i].day;
                            dateTime.hour = data.blocks[i].hour;
                            dateTime.minute = data.blocks[i].minute;
                            dateTime.second = data.blocks[i].second;
                            // The copied DateTime is kept for matching a camera recording on tap,
                            // and its millisecond value is kept for sorting.
                            item.dateTime = dateTime.copy();
                            item.timestampMillis = dateTime.toMillis();
                            // The entry type selects the texts for the action, by and event
                            // columns.
                            switch (data.blocks[i].type) {
                                case 0:
                                    // entries of type 0 are not listed
                                    continue;
                                case 1: {
                                    // For devices whose deviceTypeCode is neither 308 nor 324, mode 3 shows
                                    // the s3 sensor name and any other mode shows nameA. For 308
                                    // and 324, mode 2 shows the s2 name, mode 3 the s3 name, and
                                    // other modes nameA. The other sensor-driven cases below
                                    // repeat this choice.
                                    item.action = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameA) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_name) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameA) );
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = ActivityUserOverheaddoor2History.this.device.doorInfo.auxiliaryInfo != 0 ?
                                            ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_dooropen2) :
                                            ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_dooropen);
                                    break;
                                }
                                case 2: {
                                    // Same action choice as for type 1. The event is the
                                    // door-close text, and the variant ending in 2 is used when
                                    // the device's doorInfo.auxiliaryInfo is nonzero.
                                    item.action = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameA) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_name) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameA) );
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = ActivityUserOverheaddoor2History.this.device.doorInfo.auxiliaryInfo != 0 ?
                                            ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_doorclose2) :
                                            ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_doorclose);
                                    break;
                                }
                                case 3: {
                                    // Same action choice as for type 1, with the door-stop text as
                                    // the event whatever the device's door info.
                                    item.action = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameA) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_name) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameA) );
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_doorstop);
                                    break;
                                }
                                case 4: {
                                    // For relay entries the action is the raw first name. The
                                    // device-type and mode rule moves to the by column and uses
                                    // the shorter s3 and s2_2 sensor strings, falling back to the
                                    // second name. The event is the relay text followed by channel
                                    // "1".
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameB) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameB) );
                                    item.event = ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_relay) + "1";
                                    break;
                                }
                                case 5: {
                                    // Same columns as type 4: raw first name as action,
                                    // sensor-aware by column, and the relay text with channel "1"
                                    // as event.
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameB) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameB) );
                                    item.event = ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_relay) + "1";
                                    break;
                                }
                                case 6: {
                                    // Action and by are chosen as for type 1. The event joins the
                                    // sensor2 text with the sensor2-open text.
                                    item.action = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameA) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_name) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameA) );
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    StringBuilder builder2 = new StringBuilder();
                                    builder2.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_sensor2));
                                    builder2.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_sensor2_open));
                                    item.event = builder2.toString();
                                    break;
                                }
                                case 7: {
                                    // Same action and by rule as type 6, and the same sensor2 plus
                                    // sensor2-open event text.
                                    item.action = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameA) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_name) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameA) );
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    StringBuilder builder3 = new StringBuilder();
                                    builder3.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_sensor2));
                                    builder3.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_sensor2_open));
                                    item.event = builder3.toString();
                                    break;
                                }
                                case 8: {
                                    // The action uses the type 1 rule. The event depends only on
                                    // mode, whatever the device type: mode 3 gives the sensor3
                                    // triggered-door text, and any other mode the general
                                    // triggered-door text.
                                    item.action = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameA) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_name) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameA) );
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = (3 == data.blocks[i].mode) ?
                                            ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_sensor3_triggered_door) :
                                            ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_triggered_door);
                                    break;
                                }
                                case 9: {
                                    // Types 9 to 12 share this layout: raw first name,
                                    // sensor-aware by column, and an event made of the relay2
                                    // text, a channel digit and an open or close text. Type 9 is
                                    // channel 1 open, 10 channel 1 close, 11 channel 2 open and 12
                                    // channel 2 close.
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameB) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameB) );
                                    StringBuilder builder4 = new StringBuilder();
                                    builder4.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_relay2));
                                    builder4.append("1");
                                    builder4.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_relay2_open));
                                    item.event = builder4.toString();
                                    break;
                                }
                                case 10: {
                                    // Channel 1 with the close text; the by column follows the
                                    // type 4 rule.
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameB) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameB) );
                                    StringBuilder builder5 = new StringBuilder();
                                    builder5.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_relay2));
                                    builder5.append("1");
                                    builder5.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_relay2_close));
                                    item.event = builder5.toString();
                                    break;
                                }
                                case 11: {
                                    // Channel 2 with the open text; the by column follows the type
                                    // 4 rule.
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameB) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameB) );
                                    StringBuilder builder6 = new StringBuilder();
                                    builder6.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_relay2));
                                    builder6.append("2");
                                    builder6.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_relay2_open));
                                    item.event = builder6.toString();
                                    break;
                                }
                                case 12: {
                                    // Channel 2 with the close text; the by column follows the
                                    // type 4 rule.
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameB) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameB) );
                                    StringBuilder builder7 = new StringBuilder();
                                    builder7.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_relay2));
                                    builder7.append("2");
                                    builder7.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_relay2_close));
                                    item.event = builder7.toString();
                                    break;
                                }
                                case 13: {
                                    // Raw first name as action and the type 4 rule for the by
                                    // column, with the lock-on text as the event.
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameB) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameB) );
                                    item.event = ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_lockon);
                                    break;
                                }
                                case 14: {
                                    // Same columns as type 13, with the lock-off text as the
                                    // event.
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameB) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameB) );
                                    item.event = ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_lockoff);
                                    break;
                                }
                                case 15: {
                                    // Types 15 and 16 use the type 1 action rule and join the
                                    // sensor2 text with the sensor2-close text for the event.
                                    item.action = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameA) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_name) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameA) );
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    StringBuilder builder8 = new StringBuilder();
                                    builder8.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_sensor2));
                                    builder8.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_sensor2_close));
                                    item.event = builder8.toString();
                                    break;
                                }
                                case 16: {
                                    // Same as type 15: the type 1 action rule and the sensor2 plus
                                    // sensor2-close event.
                                    item.action = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameA) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_name) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameA) );
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    StringBuilder builder9 = new StringBuilder();
                                    builder9.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_sensor2));
                                    builder9.append(ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_sensor2_close));
                                    item.event = builder9.toString();
                                    break;
                                }
                                case 17: {
                                    // Closing counterpart of type 8: mode 3 alone picks the
                                    // sensor3 triggered-close text, and any other mode the general
                                    // triggered-close text.
                                    item.action = (308 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) &&
                                            (324 != ActivityUserOverheaddoor2History.this.device.deviceTypeCode) ?
                                            (3 == data.blocks[i].mode) ?
                                                    ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                    NetworkUtils.bytesToString(data.blocks[i].nameA) :
                                            (2 == data.blocks[i].mode) ? ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s2_name) :
                                                    ( (3 == data.blocks[i].mode) ?
                                                            ActivityUserOverheaddoor2History.this.getString(R.string.act_user_overheaddoor2_setting_sensor_s3_name):
                                                            NetworkUtils.bytesToString(data.blocks[i].nameA) );
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = (3 == data.blocks[i].mode) ?
                                            ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_sensor3_triggered_door_close) :
                                            ActivityUserOverheaddoor2History.this.getString(R.string.notify_system_rollershutter_triggered_door_close);
                                    break;
                                }
                                case 18: {
                                    // Types 18 to 46 show both names exactly as received, with a
                                    // fixed literal event text per type instead of a string
                                    // resource. Changing a text here changes only this screen's
                                    // list.
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "佈防成功";
                                    break;
                                }
                                case 19: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "發生警報";
                                    break;
                                }
                                case 20: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "撤防成功";
                                    break;
                                }
                                case 21: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "單擊式卷門按鈕開啟";
                                    break;
                                }
                                case 22: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "單擊式卷門按鈕關閉";
                                    break;
                                }
                                case 23: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "智能連動開門觸發";
                                    break;
                                }
                                case 24: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "智能連動關門觸發";
                                    break;
                                }
                                case 25: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "智能連動未關門提醒";
                                    break;
                                }
                                case 26: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "智能連動訪客觸發";
                                    break;
                                }
                                case 27: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "智能連動火災觸發";
                                    break;
                                }
                                case 28: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "智能連動瓦斯觸發";
                                    break;
                                }
                                case 29: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "智能連動淹水觸發";
                                    break;
                                }
                                case 30: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "智能連動警報觸發";
                                    break;
                                }
                                case 31: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "智能連動警報解除";
                                    break;
                                }
                                case 32: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "智能連動狀態變化";
                                    break;
                                }
                                case 33: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "防拆警報";
                                    break;
                                }
                                case 34: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "新增配件";
                                    break;
                                }
                                case 35: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "刪除配件";
                                    break;
                                }
                                case 36: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "狀態異常";
                                    break;
                                }
                                case 37: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "狀態回復";
                                    break;
                                }
                                case 38: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "低電量警報";
                                    break;
                                }
                                case 39: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "災害警報";
                                    break;
                                }
                                case 40: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "解除災害警報";
                                    break;
                                }
                                case 41: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "SOS按鈕觸發";
                                    break;
                                }
                                case 42: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "解除SOS按鈕觸發";
                                    break;
                                }
                                case 43: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "新增中繼器";
                                    break;
                                }
                                case 44: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "刪除中繼器";
                                    break;
                                }
                                case 45: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "佈防失敗";
                                    break;
                                }
                                case 46: {
                                    item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                    item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                    item.event = "未佈防通知";
                                    break;
                                }
                                default:
                                    // Types above 46 get columns only when the application's
                                    // nearbyEnabled flag is set, and then the event shows the
                                    // numeric type. Otherwise the row keeps empty fields, yet it
                                    // is still added to the list.
                                    if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                                        item.action = NetworkUtils.bytesToString(data.blocks[i].nameA);
                                        item.by = NetworkUtils.bytesToString(data.blocks[i].nameB);
                                        item.event = Short.toString(data.blocks[i].type);
                                    }
                                    break;
                            }
                            // The key keeps the sender text as received. getView may later
                            // overwrite by with a nickname, and the key stays the lookup name for
                            // nameMap and the database.
                            item.key = item.by;
                            // A sender that normalizes to a non-empty phone number makes the row
                            // renameable. Any stored nickname for it is cached in nameMap so
                            // getView can show it. Other rows are not editable, and the context
                            // menu refuses to rename them.
                            if (!PhoneNumberFormatter.normalizePhoneNumber(item.key, -1).equals("")) {
                                item.editable = true;
                                AppDatabase.UserPhone[] phones =
                                        ActivityUserOverheaddoor2History.this.database.queryUserPhones(item.key);
                                if (phones != null && phones.length > 0) {
                                    if (!phones[0].nickname.isEmpty()) {
                                        ActivityUserOverheaddoor2History.this.nameMap.put(item.key, phones[0].nickname);
                                    }
                                }
                            } else {
                                item.editable = false;
                            }
                            ActivityUserOverheaddoor2History.this.adapter.items.add(item);
                            // Re-sorts newest first after each append. The comparator returns the
                            // sign of the long difference instead of casting it to int, because
                            // millisecond differences can be larger than the int range.
                            Collections.sort(ActivityUserOverheaddoor2History.this.adapter.items, new Comparator<HistoryItem>() {

                                @Override
                                public int compare(HistoryItem first, HistoryItem second) {
                                    long diff = second.timestampMillis - first.timestampMillis;
                                    if (diff == 0L) {
                                        return 0;
                                    }
                                    return (diff > 0L) ? 1 : -1;
                                }
                            });
                        }
                    }
                    // One list refresh per accepted packet, after all of its entries are added.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onLargeDataRecv(String fileName, int kind, byte[] data) {
            }

        };
        connectListener = new NetClient.ConnectListener() {

            @Override
            public void onConnectComplete(GuardedConnection.SessionData sessionData, int kind) {
                // A connect callback without session data is ignored and leaves the loading dialog
                // and any reconnect waiter as they are.
                if (sessionData == null) {
                    return;
                }
                // A successful connect ends any pending reconnect attempt and replaces the stored
                // session and kind with the ones just used.
                ActivityUserOverheaddoor2History.this.connectWaiter = null;
                dialogHelper.dismissLoading();
                ActivityUserOverheaddoor2History.this.session = sessionData;
                ActivityUserOverheaddoor2History.this.kind = kind;
                if (ActivityUserOverheaddoor2History.this.cameraDevice != null) {
                    // The camera id, user and password are taken from the camera record's
                    // startText, nameText and prefixText, in that order of the HiCamera
                    // constructor.
                    String deviceId = ActivityUserOverheaddoor2History.this.cameraDevice.cameraInfo.startText;
                    String user = ActivityUserOverheaddoor2History.this.cameraDevice.cameraInfo.nameText;
                    String pass = ActivityUserOverheaddoor2History.this.cameraDevice.cameraInfo.prefixText;
                    // The camera is created and connected only once per screen. Later reconnects
                    // only register the session callback again on the existing camera.
                    if (ActivityUserOverheaddoor2History.this.camera == null) {
                        ActivityUserOverheaddoor2History.this.camera = new HiCamera(
                                ActivityUserOverheaddoor2History.this.getApplicationContext(),
                                deviceId, user, pass);
                        ActivityUserOverheaddoor2History.this.camera.registerIOSessionListener(
                                ActivityUserOverheaddoor2History.this.ioSessionCallback);
                        ActivityUserOverheaddoor2History.this.camera.connect();
                    } else {
                        ActivityUserOverheaddoor2History.this.camera.registerIOSessionListener(
                                ActivityUserOverheaddoor2History.this.ioSessionCallback);
                    }
                } else {
                    // Without a camera record the camera is dropped, so requestRecordList sends
                    // nothing and row taps return early.
                    ActivityUserOverheaddoor2History.this.camera = null;
                }
                int serviceState = NetClient.getInstance().getServiceState();
                // The poller is started only when the service reports state 2 or 3. In any other
                // state the list stays as it is until a search or a date change.
                if (serviceState == 2 || serviceState == 3) {
                    // Any old poller is interrupted, flagged and waited for in a spin until it has
                    // exited, so the new thread is the only one that sends requests or changes
                    // step.
                    if (workerThread != null && workerThread.isAlive()) {
                        workerThread.interrupt();
                        stopped = true;
                        while (workerThread.isAlive()) {
                        }
                    }
                    workerThread = null;
                    stopped = false;
                    // The step counter is reset so the new poller sends the history request on its
                    // first tick. A loading dialog of up to 5 seconds covers the wait.
                    step = 0;
                    workerThread = new Thread(pollRunnable);
                    workerThread.start();
                    dialogHelper.showLoading(5000L);
                }
            }

            @Override
            public void onConnectFail(int errorCode, GuardedConnection.SessionData sessionData, int kind) {
                // Failures for an older session, another kind, or with no session data are
                // ignored.
                if (sessionData == null || sessionData.timestamp != session.timestamp
                        || ActivityUserOverheaddoor2History.this.kind != kind) {
                    return;
                }
                // A current failure stops the poller and empties the list before deciding whether
                // to retry.
                stopped = true;
                if (workerThread != null && workerThread.isAlive()) {
                    workerThread.interrupt();
                }
                adapter.items.clear();
                adapter.notifyDataSetChanged();
                // 10000 is added when a reconnect waiter already exists. For example, a first
                // failure with code 5 starts a waiter, and a second failure with code 5 becomes
                // 10005. The user then sees the text for 5, and confirming the dialog leaves the
                // screen through backListener.
                int code = errorCode;
                if (connectWaiter != null) {
                    code += 10000;
                }
                if (code >= 10000) {
                    dialogHelper.dismissLoading();
                    dialogHelper.setPositiveListener(backListener);
                    dialogHelper.setNegativeListener(null);
                    dialogHelper.showMessage(true, getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(ActivityUserOverheaddoor2History.this.getApplicationContext(), code - 10000));
                } else {
                    if (connectWaiter != null) {
                        if (connectWaiter.isRunning()) {
                            return;
                        }
                    }
                    if (!dialogHelper.isLoadingShowing()) {
                        dialogHelper.showLoadingDialog();
                    }
                    // The reconnect uses the same id list as onResume, built from device.macAddress.
                    long[] ids = new long[]{device.macAddress};
                    // The waiter gets the raw code, the current session and kind, and both
                    // listeners, so its later result comes back through these same callbacks.
                    ActivityUserOverheaddoor2History.this.connectWaiter =
                            new ConnectWaiter(ActivityUserOverheaddoor2History.this, code, session,
                                    ActivityUserOverheaddoor2History.this.kind, ids,
                                    recvListener, connectListener);
                    ActivityUserOverheaddoor2History.this.connectWaiter.start();
                }
            }

            @Override
            public void onLargeDataFail(String fileName, int kind) {
            }

        };
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    // The back image simply finishes the screen, with no result set here.
                    case R.id.imgBack_user_overheaddoor_history:
                        finish();
                        break;
                    case R.id.txtDateStart_user_overheaddoor_history:
                        // Opens the picker on the current start date. pickingEnd tells onDateSet
                        // which calendar the result belongs to.
                        pickingEnd = false;
                        datePickPending = true;
                        DatePickerDialog startPicker = new DatePickerDialog(
                                ActivityUserOverheaddoor2History.this, dateSetListener,
                                startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH),
                                startCal.get(Calendar.DAY_OF_MONTH));
                        startPicker.show();
                        break;
                    case R.id.txtDateEnd_user_overheaddoor_history:
                        // Opens the picker on the current end date, the counterpart of the
                        // start-date case.
                        pickingEnd = true;
                        datePickPending = true;
                        DatePickerDialog endPicker = new DatePickerDialog(
                                ActivityUserOverheaddoor2History.this, dateSetListener,
                                endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH),
                                endCal.get(Calendar.DAY_OF_MONTH));
                        endPicker.show();
                        break;
                    case R.id.imgSearch_user_overheaddoor_history:
                        // A range whose start date lies after its end date is refused with a
                        // toast, and nothing is sent.
                        if (!isDateRangeValid()) {
                            Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Resetting step makes a running poller send the request on its next tick.
                        // A new poller is started only when none is alive. Unlike onDateSet, this
                        // does not ask the camera for its list again.
                        dialogHelper.showLoading(5000L);
                        step = 0;
                        if (workerThread == null || !workerThread.isAlive()) {
                            stopped = false;
                            workerThread = new Thread(pollRunnable);
                            workerThread.start();
                        }
                        AppLogger.logInfo("ActivityUserOverheaddoor2History", "search button");
                        break;
                    default:
                        break;
                }
            }

        };
        itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows of devices with deviceTypeCode 305, and rows on screens without a linked camera,
                // open no playback.
                if (ActivityUserOverheaddoor2History.this.device.deviceTypeCode == 305) {
                    return;
                }
                if (ActivityUserOverheaddoor2History.this.cameraDevice == null) {
                    return;
                }
                HistoryItem item = ActivityUserOverheaddoor2History.this.adapter.items.get(position);
                // Looks for the recording that covers the row's time in the last complete
                // playbackList. Before any list has arrived there is nothing to match, and the
                // toast branch runs.
                ActivityUserOverheaddoor2History.this.selectPlaybackFor(item.dateTime);
                if (ActivityUserOverheaddoor2History.this.selectedFile != null) {
                    // The playback screen takes the camera from the HiCamManager singleton rather
                    // than from the intent. It gets the raw file info bytes and the percent
                    // offset, and request code 61 brings its result back to onActivityResult.
                    HiCamManager.getInstance().camera = ActivityUserOverheaddoor2History.this.camera;
                    Intent playIntent = new Intent(ActivityUserOverheaddoor2History.this,
                            ActivityUserHicameraUsePlaybackPlay.class);
                    playIntent.putExtra("HI_P2P_INFO", ActivityUserOverheaddoor2History.this.selectedFile.rawBytes);
                    playIntent.putExtra("OFFSET", ActivityUserOverheaddoor2History.this.selectedFile.progress);
                    ActivityUserOverheaddoor2History.this.startActivityForResult(playIntent, 61);
                } else {
                    Toast.makeText(getApplicationContext(), "搜尋資料中", Toast.LENGTH_SHORT).show();
                }
            }

        };
        contextMenuListener = new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(ActivityUserOverheaddoor2History.this.getString(R.string.act_user_boxlist_menu_title));
                // Item id 4 is the one onContextItemSelected handles by opening the rename dialog.
                menu.add(0, 4, 0, "暱稱");
            }

        };
        dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Ignores callbacks when no picker is pending, and clears the flag so each opened
                // picker is handled once.
                if (!datePickPending) {
                    return;
                }
                datePickPending = false;
                int startYear = startCal.get(Calendar.YEAR);
                // Calendar months are 0-based, so 1 is added to both stored months for the date
                // comparison, just as month + 1 is used for the picker's month below.
                int startMonth = startCal.get(Calendar.MONTH) + 1;
                int startDay = startCal.get(Calendar.DAY_OF_MONTH);
                int endYear = endCal.get(Calendar.YEAR);
                int endMonth = endCal.get(Calendar.MONTH) + 1;
                int endDay = endCal.get(Calendar.DAY_OF_MONTH);
                String dateText;
                TextView targetView;
                if (pickingEnd) {
                    // A new end date is checked against the current start date. When the check
                    // fails, the calendar, the text and the query stay unchanged.
                    if (!isDateRangeValid(startYear, startMonth, startDay, year, month + 1, day)) {
                        Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only the date fields change, so endCal keeps the 23:59:59 set in onCreate.
                    endCal.set(Calendar.YEAR, year);
                    endCal.set(Calendar.MONTH, month);
                    endCal.set(Calendar.DAY_OF_MONTH, day);
                    dateText = endCal.get(Calendar.YEAR) + "/"
                            + (endCal.get(Calendar.MONTH) + 1) + "/"
                            + endCal.get(Calendar.DAY_OF_MONTH);
                    targetView = endDateText;
                } else {
                    // A new start date is checked against the current end date before it is
                    // stored.
                    if (!isDateRangeValid(year, month + 1, day, endYear, endMonth, endDay)) {
                        Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startCal.set(Calendar.YEAR, year);
                    startCal.set(Calendar.MONTH, month);
                    startCal.set(Calendar.DAY_OF_MONTH, day);
                    dateText = startCal.get(Calendar.YEAR) + "/"
                            + (startCal.get(Calendar.MONTH) + 1) + "/"
                            + startCal.get(Calendar.DAY_OF_MONTH);
                    targetView = startDateText;
                }
                targetView.setText(dateText);
                // After a valid change the history is queried again: step 0 makes the running or
                // new poller send on its next tick, and the camera's recording list is requested
                // for the new range.
                dialogHelper.showLoading(5000L);
                step = 0;
                if (workerThread == null || !workerThread.isAlive()) {
                    stopped = false;
                    workerThread = new Thread(pollRunnable);
                    workerThread.start();
                }
                requestRecordList(camera, startCal, endCal);
            }

        };
        backListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Result -77 is the value onActivityResult passes up (anything at or below -77),
                // so the screens that opened this one also close.
                ActivityUserOverheaddoor2History.this.setResult(-77);
                ActivityUserOverheaddoor2History.this.finish();
            }

        };
        ioSessionCallback = new ICameraIOSessionCallback() {

            @Override
            public void receiveIOCtrlData(HiCamera camera, int sessionState, byte[] data, int length) {
                // Only replies tagged with a list command (8193, 16685, 16701 or 16729) are parsed
                // for the playback list.
                if (sessionState == 8193 || sessionState == 16685 || sessionState == 16701 || sessionState == 16729) {
                    // A reply needs the 12-byte header before any entries. Byte 8 is the chunk
                    // sequence, byte 9 the entry count, and entries start at offset 12.
                    if (data.length < 12) {
                        return;
                    }
                    byte seq = data[8];
                    byte count = data[9];
                    int fileInfoSize = VelreViaDefines.HI_P2P_FILE_INFO
                            .sizeof();
                    if (count > 0) {
                        // Entry i is copied from offset 12 + i * fileInfoSize. For example, with
                        // an entry size of 40 and a count of 3, the entries begin at 12, 52 and
                        // 92, and the loop stops early if the data is shorter than 132 bytes.
                        for (int i = 0; i < count; i++) {
                            if (fileInfoSize <= 0 || i * fileInfoSize + 12 + fileInfoSize > data.length) {
                                break;
                            }
                            byte[] block = new byte[fileInfoSize];
                            System.arraycopy(data, i * fileInfoSize + 12, block, 0, fileInfoSize);
                            VelreViaDefines.HI_P2P_FILE_INFO fileInfo = new VelreViaDefines.HI_P2P_FILE_INFO(block);
                            // The raw entry bytes are kept beside the parsed info, because the
                            // playback screen is given the bytes, not the parsed object.
                            PlaybackFile entry = new PlaybackFile(fileInfo, block);
                            pendingPlaybackList.add(entry);
                        }
                        // Only a chunk with sequence byte 1 replaces playbackList with everything
                        // gathered so far. Entries from other chunks wait in pendingPlaybackList.
                        if (seq == 1) {
                            playbackList.clear();
                            if (!pendingPlaybackList.isEmpty()) {
                                playbackList.addAll(pendingPlaybackList);
                                pendingPlaybackList.clear();
                            }
                        }
                    }
                }
            }

            @Override
            public void receiveSessionState(HiCamera camera, int state) {
                // When the camera reports session state 4, its recording list is requested for the
                // current date range.
                if (state == 4) {
                    requestRecordList(ActivityUserOverheaddoor2History.this.camera,
                            startCal, endCal);
                }
            }

        };
        handler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                if (message.what == 0) {
                    dialogHelper.dismissLoading();
                }
            }

        };
        pollRunnable = new Runnable() {

            @Override
            public void run() {
                // Thread.interrupted clears the flag when it reads it, and an interrupt during
                // sleep is caught below. The stopped checks are what reliably end the loop.
                while (!Thread.interrupted()) {
                    if (stopped) {
                        break;
                    }
                    // Builds and sends the history request only when step is 0. Every other tick
                    // just counts toward the next resend.
                    if (step == 0) {
                        NetMessage message = new NetMessage();
                        message.flags = 0;
                        message.flags2 = -74;
                        NetMessage.StatusBlock2 statusBlock = new NetMessage.StatusBlock2();
                        // The header identifies the target device from its record, and deviceId
                        // comes back in the reply's time field, where recvListener checks it.
                        statusBlock.header.sessionId = ActivityUserOverheaddoor2History.this.device.sequence;
                        statusBlock.header.timestamp = ActivityUserOverheaddoor2History.this.device.macAddress;
                        statusBlock.header.flags = ActivityUserOverheaddoor2History.this.device.kind;
                        statusBlock.header.port = ActivityUserOverheaddoor2History.this.device.deviceTypeCode;
                        statusBlock.timestamp = ActivityUserOverheaddoor2History.this.deviceId;
                        // Start date as year, 1-based month and day. The time of day is not sent
                        // for the start.
                        statusBlock.code = (short) ActivityUserOverheaddoor2History.this.startCal.get(Calendar.YEAR);
                        statusBlock.level = (byte) (ActivityUserOverheaddoor2History.this.startCal.get(Calendar.MONTH) + 1);
                        statusBlock.mode = (byte) ActivityUserOverheaddoor2History.this.startCal.get(Calendar.DAY_OF_MONTH);
                        statusBlock.flagA = 0;
                        statusBlock.flagB = 0;
                        statusBlock.flagC = 0;
                        // End date with the time fixed at 23:59:59, so the whole end day is
                        // included.
                        statusBlock.count = (short) ActivityUserOverheaddoor2History.this.endCal.get(Calendar.YEAR);
                        statusBlock.typeA = (byte) (ActivityUserOverheaddoor2History.this.endCal.get(Calendar.MONTH) + 1);
                        statusBlock.typeB = (byte) ActivityUserOverheaddoor2History.this.endCal.get(Calendar.DAY_OF_MONTH);
                        statusBlock.typeC = 23;
                        statusBlock.typeD = 59;
                        statusBlock.typeE = 59;
                        // Arrays.copyOf pads with zeros or cuts to exactly 11 bytes. Without an
                        // ACC_ID extra the reserved field is left as StatusBlock2 makes it.
                        if (ActivityUserOverheaddoor2History.this.accId != null) {
                            statusBlock.reserved = Arrays.copyOf(ActivityUserOverheaddoor2History.this.accId, 11);
                        }
                        message.buffer = statusBlock.toBytes();
                        message.subtype = 54;
                        // Each new request empties the list before it is sent, so the rows of this
                        // answer are not appended to those of an earlier query, nor cleared when
                        // the answer comes in first.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                ActivityUserOverheaddoor2History.this.adapter.items.clear();
                                ActivityUserOverheaddoor2History.this.adapter.notifyDataSetChanged();
                            }
                        });
                        NetClient.getInstance().sendData(message.toBytes());
                        AppLogger.logInfo("ActivityUserOverheaddoor2History", "send history");
                        // Moving off 0 right after sending stops the next tick from sending again.
                        ActivityUserOverheaddoor2History.this.step++;
                    } else if (ActivityUserOverheaddoor2History.this.step > 800) {
                        ActivityUserOverheaddoor2History.this.step = 0;
                    } else {
                        ActivityUserOverheaddoor2History.this.step++;
                    }
                    // A stop flagged while this tick ran ends the loop without the 50 ms sleep.
                    if (stopped) {
                        break;
                    }
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        };
        // -1 means no row has been chosen for renaming yet.
        selectedIndex = -1;
    }

    /**
     * Row index the rename dialog's confirm handler reads when it runs, set when the dialog opens.
     */
    private int selectedIndex;

    /**
     * Opens a one-line editor prefilled with the row's stored nickname, or empty when there is
     * none, and limited to 31 bytes. The confirm action sits on the negative button slot, which
     * carries the OK string.
     */
    private void showRenameDialog(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
        final HistoryItem item = adapter.items.get(selectedIndex);
        String current = nameMap.get(item.key);
        if (current == null) {
            current = "";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LittleDialogTheme);
        final EditTextByteLength input = new EditTextByteLength(builder.getContext());
        input.setMaxByteLength(31);
        input.setText(current);
        input.setSingleLine(true);
        builder.setTitle(getString(R.string.dialog_title_editName));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setView(input);
        builder.setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is read again by the stored index when OK is pressed, so it refers to
                // the list as it is at that moment.
                HistoryItem current_item = adapter.items.get(ActivityUserOverheaddoor2History.this.selectedIndex);
                String text = input.getText().toString().trim();
                // Text that is not empty and differs from the shown sender is saved as the
                // nickname for the original key and cached in nameMap. Text equal to the current
                // name saves nothing.
                if (!text.equals("")) {
                    if (!text.equals(current_item.by)) {
                        current_item.by = text;
                        AppDatabase.UserPhone phone = new AppDatabase.UserPhone();
                        phone.phone = current_item.key;
                        phone.nickname = current_item.by;
                        database.saveUserPhone(phone);
                        nameMap.put(current_item.key, current_item.by);
                    }
                } else {
                    // Empty text removes the nickname: the row shows its original key again, and
                    // the stored entry and the cached name are deleted.
                    current_item.by = current_item.key;
                    AppDatabase.UserPhone phone = new AppDatabase.UserPhone();
                    phone.phone = current_item.key;
                    phone.nickname = "";
                    database.deleteUserPhone(phone);
                    nameMap.remove(current_item.key);
                }
                // Redraws so getView applies the changed name. Other rows with the same key pick
                // it up from nameMap as well.
                adapter.notifyDataSetChanged();
            }
        });
        builder.setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_overheaddoor2_history);
        AppLogger.logInfo("ActivityUserOverheaddoor2History", "onCreate");
        // The intent supplies the session ("NODE"), the connection kind ("KIND"), the device
        // ("DEVICE"), the optional account bytes ("ACC_ID") and the optional camera record
        // ("DEVICE_CAMERA_0").
        session = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        accId = getIntent().getByteArrayExtra("ACC_ID");
        cameraDevice = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_0");
        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_history);
        TextView listTitleTime = (TextView) findViewById(R.id.txtListTitleTime_user_overheaddoor_history);
        TextView listTitleAction = (TextView) findViewById(R.id.txtListTitleAction_user_overheaddoor_history);
        TextView listTitleBy = (TextView) findViewById(R.id.txtListTitleBy_user_overheaddoor_history);
        TextView listTitleEvent = (TextView) findViewById(R.id.txtListTitleEvent_user_overheaddoor_history);
        ImageView searchButton = (ImageView) findViewById(R.id.imgSearch_user_overheaddoor_history);
        listView = (ListView) findViewById(R.id.lstHistory_user_overheaddoor_history);
        startDateText = (TextView) findViewById(R.id.txtDateStart_user_overheaddoor_history);
        endDateText = (TextView) findViewById(R.id.txtDateEnd_user_overheaddoor_history);
        listTitleTime.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_time));
        listTitleAction.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_action_ex1));
        listTitleBy.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_by_ex1));
        listTitleEvent.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_event_ex1));
        // -1 is the ARGB int 0xFFFFFFFF, so rows are separated by 1-pixel white lines.
        listView.setDivider(new ColorDrawable(-1));
        listView.setDividerHeight(1);
        // Cleared here so the first onResume connects instead of finishing.
        finishRequested = false;
        playbackList = new ArrayList<>();
        pendingPlaybackList = new ArrayList<>();
        dialogHelper = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this);
        database = new AppDatabase(this);
        dialogHelper.setPositiveListener(backListener);
        nameMap = new HashMap<>();
        // The default range runs from two days before today to the end of today. For example, on
        // 2024/3/5 the screen opens with 2024/3/3 to 2024/3/5.
        startCal = Calendar.getInstance();
        endCal = Calendar.getInstance();
        endCal.setTimeInMillis(System.currentTimeMillis());
        startCal.setTimeInMillis(System.currentTimeMillis());
        startCal.add(Calendar.DAY_OF_MONTH, -2);
        // the end of the day: the date pickers change only the date
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        String startText = startCal.get(Calendar.YEAR) + "/"
                + (startCal.get(Calendar.MONTH) + 1) + "/"
                + startCal.get(Calendar.DAY_OF_MONTH);
        String endText = endCal.get(Calendar.YEAR) + "/"
                + (endCal.get(Calendar.MONTH) + 1) + "/"
                + endCal.get(Calendar.DAY_OF_MONTH);
        startDateText.setText(startText);
        endDateText.setText(endText);
        adapter = new HistoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnCreateContextMenuListener(contextMenuListener);
        // Each byte of the address text is shifted into a long, one byte per step. For example,
        // "1.2" gives 0x31, then 0x312E, then 0x312E32. Only the last 8 characters of a longer
        // address remain in the 64-bit value.
        String localIp = NetworkUtils.getLocalIpAddress(this);
        if (localIp != null) {
            byte[] ipBytes = localIp.getBytes();
            deviceId = 0L;
            for (int i = 0; i < ipBytes.length; i++) {
                deviceId <<= 8;
                deviceId |= ipBytes[i];
            }
        }
        // The camera manager is initialised once per process state, and this screen records
        // whether it did so itself.
        if (!HiCamManager.getInstance().isInit()) {
            HiCamManager.getInstance().init(this);
            hiCamInitialized = true;
        } else {
            hiCamInitialized = false;
        }
        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);
        searchButton.setClickable(true);
        searchButton.setOnClickListener(clickListener);
        startDateText.setClickable(true);
        startDateText.setOnClickListener(clickListener);
        endDateText.setClickable(true);
        endDateText.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera exists only after a successful connect with a camera record. It is
        // disconnected here, not in onPause.
        if (camera != null) {
            camera.disconnect(1);
        }
        if (database != null) {
            database.close();
        }
        // Uninitialises the manager only if onCreate initialised it, so a manager another screen
        // set up is left running.
        if (hiCamInitialized) {
            HiCamManager.getInstance().uninit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause stops the poller, closes the loading dialog, drops the NetClient connection
        // and cancels any reconnect waiter. onResume starts over from a fresh connect.
        stopped = true;
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
        }
        dialogHelper.dismissLoading();
        NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        if (connectWaiter != null) {
            connectWaiter.stop();
            connectWaiter = null;
        }
        dialogHelper.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the stop flag and any stale picker state before deciding whether to reconnect or
        // leave.
        stopped = false;
        datePickPending = false;
        // A second resume without onActivityResult clearing the flag means the screen came back
        // from somewhere other than its own child activity, so it finishes with -77.
        if (finishRequested) {
            setResult(-77);
            finish();
            return;
        }
        finishRequested = true;
        foregroundReceiver.register();
        // The device's macAddress is the only id in the connect request. A successful connect
        // arrives at onConnectComplete, which starts the poller.
        long[] ids = new long[]{device.macAddress};
        NetClient.getInstance().connect(getApplicationContext(), session, kind, ids, recvListener, connectListener);
    }

    /**
     * Adapter over a plain list that the screen changes directly. Callers must call
     * notifyDataSetChanged after each change, as recvListener and the rename dialog do.
     */
    public class HistoryAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        public ArrayList<HistoryItem> items;

        public HistoryAdapter(Context context) {
            this(context, null);
        }

        public HistoryAdapter(Context context, ArrayList<HistoryItem> list) {
            inflater = LayoutInflater.from(context);
            if (list == null) {
                items = new ArrayList<>();
            } else {
                items = list;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through a ViewHolder kept in each view's tag, so the four lookups run
         * only when a row view is first inflated.
         */
        @Override
        @SuppressLint({"InflateParams", "ViewHolder"})
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_history, parent, false);
                holder = new ViewHolder();
                holder.timeText = (TextView) view.findViewById(R.id.txtTime_historylist);
                holder.actionText = (TextView) view.findViewById(R.id.txtAction_historylist);
                holder.byText = (TextView) view.findViewById(R.id.txtBy_historylist);
                holder.eventText = (TextView) view.findViewById(R.id.txtEvent_historylist);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                HistoryItem item = items.get(position);
                // For editable rows, a cached nickname overwrites item.by itself, so the replaced
                // sender text stays in the row model. The original remains in item.key.
                if (item.editable) {
                    String nickname = nameMap.get(item.key);
                    if (nickname != null && !nickname.isEmpty()) {
                        item.by = nickname;
                    }
                }
                holder.timeText.setText(item.time);
                holder.actionText.setText(item.action);
                holder.byText.setText(item.by);
                holder.eventText.setText(item.event);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return view;
        }

        class ViewHolder {

            TextView timeText;
            TextView actionText;
            TextView byText;
            TextView eventText;

        }

    }

    /**
     * One history row. The four text fields are shown as columns, key is the sender text as
     * received, and dateTime with timestampMillis drive playback lookup and sorting.
     */
    public class HistoryItem {

        public String time;
        public String action;
        public String by;
        public String event;
        public boolean editable;
        public String key;
        public NetMessage.DateTime dateTime;
        public long timestampMillis;

        public HistoryItem() {
            editable = false;
        }

    }

    /**
     * One recording from the camera list. info is read for its start and end times, rawBytes is
     * handed to the playback screen, and progress holds the percent offset set by
     * selectPlaybackFor.
     */
    class PlaybackFile {

        public VelreViaDefines.HI_P2P_FILE_INFO info;
        public byte[] rawBytes;
        public int progress;

        public PlaybackFile(VelreViaDefines.HI_P2P_FILE_INFO hi_p2p_file_info, byte[] bArr) {
            info = hi_p2p_file_info;
            rawBytes = bArr;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results at or below -77 are passed up and close this screen too. Any other result clears
        // finishRequested, so the next onResume reconnects instead of finishing.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu is built only for the list view, so the menu info carries the row position as
        // the adapter ordered it.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        if (item.getItemId() == 4) {
            // Only rows whose sender is a phone number can be renamed. Other rows get a toast.
            if (adapter.items.get(position).editable) {
                showRenameDialog(position);
            } else {
                Toast.makeText(getApplicationContext(), "無法更改", Toast.LENGTH_SHORT).show();
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks the camera for its recording list, using the first command id it reports as supported,
     * in the order 16729, 16701, 16685, and otherwise 8193. The range starts at 00:00:00 of the
     * start date. The date pickers change only year, month and day, so the end keeps the 23:59:59
     * that onCreate set.
     */
    private void requestRecordList(HiCamera camera, Calendar startCal, Calendar endCal) {
        if (camera != null) {
            // Works on a clone, so setting the time to midnight does not change startCal, which is
            // still used for the history request and the date pickers.
            Calendar dayStart = (Calendar) startCal.clone();
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            dayStart.set(Calendar.MILLISECOND, 0);
            // The first command the camera reports as supported is used. The last argument is 0
            // for 16729 and 1 for the other three, and 8193 is sent when none of the others is
            // supported.
            if (camera.getCommandFunction(16729)) {
                camera.sendIOCtrl(16729, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, dayStart.getTimeInMillis(), endCal.getTimeInMillis(), (byte) 0, 0));
            } else if (camera.getCommandFunction(16701)) {
                camera.sendIOCtrl(16701, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, dayStart.getTimeInMillis(), endCal.getTimeInMillis(), (byte) 0, 1));
            } else if (camera.getCommandFunction(16685)) {
                camera.sendIOCtrl(16685, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, dayStart.getTimeInMillis(), endCal.getTimeInMillis(), (byte) 0, 1));
            } else {
                camera.sendIOCtrl(8193, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, dayStart.getTimeInMillis(), endCal.getTimeInMillis(), (byte) 0, 1));
            }
        }
    }

    /**
     * Checks the current start and end calendars, with months converted to 1-based.
     */
    private boolean isDateRangeValid() {
        return isDateRangeValid(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH),
                endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH) + 1, endCal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Turns each date into a single number, year * 372 + month * 31 + day, and compares the two
     * numbers. For example, 2024/3/5 gives 752928 + 93 + 5 = 753026, and 2024/3/6 gives 753027.
     * Months here are 1-based.
     */
    private boolean isDateRangeValid(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        // Counting every month as 31 days still keeps dates in order, because day never exceeds 31
        // and month never exceeds 12. For example, 2024/1/31 gives 752928 + 31 + 31 = 752990, and
        // 2024/2/1 gives 752928 + 62 + 1 = 752991.
        return startYear * 12 * 31 + startMonth * 31 + startDay
                <= endYear * 12 * 31 + endMonth * 31 + endDay;
    }

    private void selectPlaybackFor(NetMessage.DateTime dateTime) {
        // Clears the previous choice first, so a time that no file covers leaves selectedFile null
        // and the caller shows its toast.
        selectedFile = null;
        long target = dateTime.toMillis();
        // Scans in list order and takes the first file whose start and end, both inclusive,
        // contain the row's time.
        for (PlaybackFile playbackFile : playbackList) {
            long startMs = playbackFile.info.sStartTime.getTimeInMillis2();
            long endMs = playbackFile.info.sEndTime.getTimeInMillis2();
            if (target >= startMs && target <= endMs) {
                // The offset is a whole percent of the file's length. For example, a file from
                // 10:00:00 to 10:10:00 and a row at 10:03:00 give 180000 * 100 / 600000 = 30.
                playbackFile.progress = (int) ((target - startMs) * 100 / (endMs - startMs));
                selectedFile = playbackFile;
                return;
            }
        }
    }

}
