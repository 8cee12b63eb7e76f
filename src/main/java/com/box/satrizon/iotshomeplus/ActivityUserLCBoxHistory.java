/*
 * Shows a device's event history for a chosen date range and lets the user open recorded video
 * from up to three linked cameras at the moment of an event. onResume connects NetClient, and
 * onConnectComplete sets up the HiCamera objects and starts queryThread. That thread sends a
 * history request and then idles in 50 ms steps, resending after a long quiet spell. recvCallback
 * turns each matching reply into HistoryItem rows kept newest first in listAdapter, and a reply
 * with a zero code stops the thread and hides the spinner. Each camera's session listener gathers
 * playback file entries into a record list, which a row click searches to offer playback; a long
 * press offers a nickname stored in AppDatabase. onPause tears the connection and thread down, so
 * every resume reconnects.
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
import com.box.satrizon.iotshomeplus.widget.DialogManager;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class ActivityUserLCBoxHistory extends Activity
{
    /**
     * Starts at -1 and only changes when onConfigurationChanged reports a different orientation.
     */
    private int orientation = -1;

    /**
     * Device whose history is listed, read from the "DEVICE" extra. Its macAddress identifies it
     * to NetClient and ConnectWaiter, and its sequence, macAddress, kind and deviceTypeCode fill
     * the header of every history request.
     */
    private DeviceRecord device;
    /**
     * Retry waiter created by onConnectFail. While it is non-null, the next failure is shifted
     * past 10000 and ends in an alert instead of another retry. It is cleared on connect complete
     * and on pause.
     */
    private ConnectWaiter pendingRequest;
    /**
     * Registered in onResume and unregistered in onPause, so it is registered only while the
     * activity is resumed.
     */
    private Receive_Foreground foregroundReceiver;

    /**
     * Set true on every resume that gets past the check. onActivityResult resets it only when a
     * child returns a result above -77. A resume that does not follow such a result therefore
     * finishes the activity with -77.
     */
    private boolean exitRequested;
    /**
     * Set by a row click just before showContextMenu so the menu listener builds the camera menu.
     * The listener resets it after every build, so a long press gets the nickname menu.
     */
    private boolean contextMenuOpen;
    /**
     * True only when onCreate itself initialized HiCamManager, so onDestroy uninitializes the SDK
     * only in that case and leaves an init done elsewhere alone.
     */
    private boolean ownsSdkInit;
    /**
     * Lets dateSetListener act once per opened picker. Each date view click sets it, and the
     * handler and onResume clear it.
     */
    private boolean

    datePickerActive = false;
    /**
     * Pass counter of queryRunnable, where 0 means send a request now. After a send it counts up
     * once per 50 ms pass, and once it exceeds 800 it drops back to 0, so a silent server gets a
     * resend roughly every 40 seconds. Search and date changes reset it to 0 for an immediate
     * send.
     */
    private int queryAttempts;
    /**
     * Cooperative stop flag for queryRunnable, checked before a send and after every pass. Every
     * interrupt in this class is paired with setting it. It is cleared before a new thread starts.
     */
    private boolean stopRequested;
    /**
     * The query loop thread. The search and date paths start a new one only when none is alive,
     * and onConnectComplete waits for an old one to end before replacing it.
     */
    private Thread queryThread;
    /**
     * Sent as the stamp of each history request and compared with the stamp of every reply, so
     * replies carrying another stamp are dropped. It keeps its previous value when no local
     * address is found.
     */
    private long ownerId;

    /**
     * Shows the timed spinner during queries and the connection failure alert. Its negative
     * listener closes the activity.
     */
    private DialogManager loadingDialog;
    /**
     * Cache from device id text to nickname. It is filled from AppDatabase as replies arrive and
     * by the rename dialog. The adapter applies it to rows with hasCustomName each time they are
     * drawn.
     */
    private HashMap<String, String> deviceNames;
    /**
     * Nickname store keyed by device id text in its phone field. It is opened in onCreate and
     * closed in onDestroy.
     */
    private AppDatabase deviceNameStore;

    /**
     * Published playback file lists per camera slot. Each session listener replaces its list from
     * its pending list, and markPlaybackProgress searches it.
     */
    private ArrayList<PlaybackRecord> recordList0, recordList1, recordList2;
    /**
     * Per-camera accumulators for file entries from successive list packets. They are moved into
     * the matching record list when a packet with 1 in its byte at offset 8 arrives.
     */
    private ArrayList<PlaybackRecord> pendingList0, pendingList1, pendingList2;
    /**
     * Record per camera whose time span covers the last clicked event, or null when none does.
     * markPlaybackProgress sets these and onContextItemSelected uses them.
     */
    private PlaybackRecord selected0, selected1, selected2;

    ListView listView;
    private RecordAdapter listAdapter;
    /**
     * Show the range as year/month/day without zero padding. A click opens a date picker for that
     * end of the range.
     */
    TextView startDateView, endDateView;

    /**
     * Range start, initialized to midnight two days back. Its year, month and day go into the
     * history request, and its millis go into the camera list requests.
     */
    private Calendar startDate;
    /**
     * Range end, initialized to 23:59:59 today. Pickers change only its date, so it stays at the
     * end of the chosen day.
     */
    private Calendar endDate;

    /**
     * Connection kind, first from the "KIND" extra and then from onConnectComplete. recvCallback
     * drops packets of any other kind.
     */
    private int kind;
    /**
     * Session data, first from the "NODE" extra and replaced on each completed connect.
     * onConnectFail acts only on failures whose node timestamp matches this one.
     */
    GuardedConnection.SessionData node;

    /**
     * Tells the shared dateSetListener which end of the range the open picker edits.
     */
    private boolean pickingEndDate;

    /**
     * Optional camera record from the "DEVICE_CAMERA_0" extra. Its cameraInfo texts build camera0,
     * and a null value leaves slot 0 without a camera.
     */
    private DeviceRecord cameraDevice0;

    /**
     * Created and connected on the first completed NetClient connect and reused afterwards. A null
     * value means slot 0 has no camera and is left out of menus and list requests.
     */
    HiCamera camera0;

    /**
     * Optional camera record from "DEVICE_CAMERA_1", used like cameraDevice0 for slot 1.
     */
    private DeviceRecord cameraDevice1;

    HiCamera camera1;
    /**
     * Optional camera record from "DEVICE_CAMERA_2", used like cameraDevice0 for slot 2.
     */
    private DeviceRecord cameraDevice2;

    HiCamera camera2;

    /**
     * One history row. The time field is the display string, dateTime is matched against
     * recordings, and timestamp orders the list. deviceId keeps the raw device text as the
     * nickname key while name holds what is shown. hasCustomName marks rows whose device id
     * normalizes to a non-empty phone number, the only rows that can be renamed.
     */
    public class HistoryItem
    {
        public String time;
        public NetMessage.DateTime dateTime;
        public long timestamp;
        public String action;
        public String name;
        public String deviceId;
        public String eventText;
        public boolean hasCustomName = false;
    }

    /**
     * Pairs a parsed playback file entry with its raw bytes, which go unchanged to the playback
     * screen. progress is the event's position inside the file as a percentage.
     */
    class PlaybackRecord
    {
        public PlaybackRecord(VelreViaDefines.HI_P2P_FILE_INFO info, byte[] bytes)
        {
            this.info = info;
            this.rawInfo = bytes;
        }

        public VelreViaDefines.HI_P2P_FILE_INFO info;
        public int progress;
        public byte[] rawInfo;
    }

    /**
     * The items list is public and changed directly by recvCallback, the query thread's posted
     * clear and the rename dialog. Each of those calls notifyDataSetChanged after changing it.
     */
    public class RecordAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        public ArrayList<HistoryItem> items;

        public RecordAdapter(Context context)
        {
            this(context, null);
        }

        /**
         * A null list is replaced by a new empty one, so items is never null.
         */
        public RecordAdapter(Context context, ArrayList<HistoryItem> items)
        {
            this.inflater = LayoutInflater.from(context);
            if(items == null)
                this.items = new ArrayList<HistoryItem>();
            else
                this.items = items;
        }

        public int getCount()
        {
            return items.size();
        }

        public Object getItem(int position)
        {
            return items.get(position);
        }

        public long getItemId(int position)
        {
            // Ids are plain positions, so they shift whenever the list is re-sorted or cleared.
            return position;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_hgboxwa_history, parent, false);
                holder = new ViewHolder();
                holder.timeView = (TextView)convertView.findViewById(R.id.txtTime_historylist);
                holder.actionView = (TextView)convertView.findViewById(R.id.txtAction_historylist);
                holder.messageView = (TextView)convertView.findViewById(R.id.txtMessage_historylist);
                holder.eventView = (TextView)convertView.findViewById(R.id.txtEvent_historylist);
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder)convertView.getTag();

            try
            {
                HistoryItem item = items.get(position);

                // Overwrites item.name with the cached nickname. An empty or missing nickname
                // leaves the current name as it is.
                if(item.hasCustomName == true)
                {
                    String name = deviceNames.get(item.deviceId);
                    if(name != null && !name.isEmpty())
                        item.name = name;
                }

                holder.timeView.setText(item.time);
                holder.actionView.setText(item.action);
                holder.messageView.setText(item.name);
                holder.eventView.setText(item.eventText);
            }
            catch(IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder
        {
            TextView timeView;
            TextView actionView;
            TextView messageView;
            TextView eventView;
        }
    }

    /**
     * Handles history replies. Only packets of the current kind, with a node for kinds 1 and 3,
     * with 0 at index 1 and 0xB7 at index 2, are parsed. A reply also needs the ownerId stamp and
     * an existing adapter before its records are used.
     */
    NetClient.RecvListener recvCallback = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int flags)
        {
            if(kind != ActivityUserLCBoxHistory.this.kind)
                return;

            if((kind == 1) && (node == null))
                return;

            if((kind == 3) && (node == null))
                return;

            if(data[1] == 0)
            {
                if (data[2] == (byte) 0xB7)
                {
                    NetMessage msg = new NetMessage(data);

                    NetMessage.ItemListRecord historyReply = new NetMessage.ItemListRecord();
                    historyReply.fromBytes(msg.buffer);

                    if (historyReply.stamp != ownerId)
                        return;

                    if(listAdapter == null)
                        return;

                    // Each accepted reply takes 10 off a counter above 10, putting off the
                    // automatic resend by about half a second. For example, 400 becomes 390.
                    if(queryAttempts > 10)
                        queryAttempts -= 10;

                    // A code of zero carries no records and ends the query. The thread is
                    // interrupted and flagged, and message 0 to uiHandler hides the spinner.
                    if (historyReply.code == 0)
                    {
                        if(queryThread != null)
                        {
                            queryThread.interrupt();
                            stopRequested = true;
                            queryThread = null;
                        }

                        uiHandler.sendEmptyMessage(0);
                    }
                    else
                    {
                        // A nonzero code is the number of entries to read from items.
                        for(int i = 0; i < historyReply.code; i++)
                        {
                            HistoryItem item = new HistoryItem();
                            // Pads each field to two digits, so month 3 shows as 03; the year is
                            // printed as is.
                            String floatFmt = "%02d";

                            item.time = Short.toString(historyReply.items[i].dateTime.year) + "/"
                                    + String.format(Locale.US, floatFmt, historyReply.items[i].dateTime.month) + "/"
                                    + String.format(Locale.US, floatFmt, historyReply.items[i].dateTime.day) + " "
                                    + String.format(Locale.US, floatFmt, historyReply.items[i].dateTime.hour) + ":"
                                    + String.format(Locale.US, floatFmt, historyReply.items[i].dateTime.minute) + ":"
                                    + String.format(Locale.US, floatFmt, historyReply.items[i].dateTime.second);

                            // The copy serves playback matching, and the millis value serves
                            // sorting.
                            item.dateTime = historyReply.items[i].dateTime.copy();
                            item.timestamp = historyReply.items[i].dateTime.toMillis();
                            item.eventText = NetworkUtils.bytesToString(historyReply.items[i].eventBytes);
                            item.name = NetworkUtils.bytesToString(historyReply.items[i].deviceBytes);
                            // Keeps the raw device text as the lookup key, because name may later
                            // be replaced by a nickname.
                            item.deviceId = item.name;

                            // device types 340 and 346 report a single, unnumbered switch
                            switch(historyReply.items[i].action)
                            {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    if(device.deviceTypeCode == 340 || device.deviceTypeCode == 346)
                                        item.action = "開關打開";
                                    else
                                        item.action = "開關一打開";
                                    break;
                                case 5:
                                    if(device.deviceTypeCode == 340 || device.deviceTypeCode == 346)
                                        item.action = "開關關閉";
                                    else
                                        item.action = "開關一關閉";
                                    break;
                                case 6:
                                    if(device.deviceTypeCode == 340 || device.deviceTypeCode == 346)
                                        item.action = "開關打開";
                                    else
                                        item.action = "開關二打開";
                                    break;
                                case 7:
                                    if(device.deviceTypeCode == 340 || device.deviceTypeCode == 346)
                                        item.action = "開關關閉";
                                    else
                                        item.action = "開關二關閉";
                                    break;
                                case 8:
                                    if(device.deviceTypeCode == 340 || device.deviceTypeCode == 346)
                                        item.action = "開關打開";
                                    else
                                        item.action = "開關三打開";
                                    break;
                                case 9:
                                    if(device.deviceTypeCode == 340 || device.deviceTypeCode == 346)
                                        item.action = "開關關閉";
                                    else
                                        item.action = "開關三關閉";
                                    break;
                                case 10:
                                    if(device.deviceTypeCode == 340 || device.deviceTypeCode == 346)
                                        item.action = "開關打開";
                                    else
                                        item.action = "開關四打開";
                                    break;
                                case 11:
                                    if(device.deviceTypeCode == 340 || device.deviceTypeCode == 346)
                                        item.action = "開關關閉";
                                    else
                                        item.action = "開關四關閉";
                                    break;
                                case 12:
                                    if(device.deviceTypeCode == 340 || device.deviceTypeCode == 346)
                                        item.action = "開關打開";
                                    else
                                        item.action = "開關五打開";
                                    break;
                                case 13:
                                    if(device.deviceTypeCode == 340 || device.deviceTypeCode == 346)
                                        item.action = "開關關閉";
                                    else
                                        item.action = "開關五關閉";
                                    break;
                                // From here on, labels do not depend on the device type code.
                                case 14:
                                {
                                    item.action = "感應器一解除";
                                    break;
                                }
                                case 15:
                                {
                                    item.action = "感應器二解除";
                                    break;
                                }
                                case 16:
                                {
                                    item.action = "感應器三觸發";
                                    break;
                                }
                                case 17:
                                {
                                    item.action = "智能連動開門觸發";
                                    break;
                                }
                                case 18:
                                {
                                    item.action = "智能連動關門觸發";
                                    break;
                                }
                                case 19:
                                {
                                    item.action = "智能連動未關門提醒";
                                    break;
                                }
                                case 20:
                                {
                                    item.action = "智能連動訪客觸發";
                                    break;
                                }
                                case 21:
                                {
                                    item.action = "智能連動火災觸發";
                                    break;
                                }
                                case 22:
                                {
                                    item.action = "智能連動瓦斯觸發";
                                    break;
                                }
                                case 23:
                                {
                                    item.action = "智能連動淹水觸發";
                                    break;
                                }
                                case 24:
                                {
                                    item.action = "智能連動警報觸發 ";
                                    break;
                                }
                                case 25:
                                {
                                    item.action = "智能連動警報解除";
                                    break;
                                }
                                case 26:
                                {
                                    item.action = "智能連動狀態變化通知";
                                    break;
                                }
                                // An action code with no label gets a row showing its number only
                                // when nearbyEnabled is set. Otherwise continue skips the record,
                                // so it is never added to the list.
                                default:
                                {
                                    if(ApplicationIOTNoGroup.getInstance().nearbyEnabled == true)
                                    {
                                        item.action = "未定義旗標:" + Byte.toString(historyReply.items[i].action);
                                        break;
                                    }

                                    continue;
                                }
                            }

                            // A non-empty normalized number marks the row as nameable and looks up
                            // its nickname. Only the first stored entry is used, and only a
                            // non-empty nickname is cached. Rows that do not normalize cannot be
                            // renamed.
                            String nameStr = PhoneNumberFormatter.normalizePhoneNumber(item.deviceId, -1);
                            if(!nameStr.equals(""))
                            {
                                item.hasCustomName = true;
                                AppDatabase.UserPhone[] result = deviceNameStore.queryUserPhones(item.deviceId);
                                if(result != null)
                                {
                                    if(result.length > 0)
                                    {
                                        if(result[0].nickname.isEmpty() == false)
                                            deviceNames.put(item.deviceId, result[0].nickname);
                                    }
                                }
                            }
                            else
                                item.hasCustomName = false;

                            // Each new row is added and the whole list is re-sorted, newest first.
                            // For lhs at 1000 and rhs at 2000, dif is 1000 and the result is 1, so
                            // lhs moves after rhs. Returning the sign keeps a large long
                            // difference from being cut down to int.
                            listAdapter.items.add(item);
                            Collections.sort(listAdapter.items, new Comparator<HistoryItem>()
                            {
                                @Override
                                public int compare(HistoryItem lhs, HistoryItem rhs)
                                {
                                    long dif = rhs.timestamp - lhs.timestamp;
                                    if(dif == 0) return 0;
                                    return (dif > 0)? 1 : -1;
                                }
                            });
                        }
                    }

                    // Runs for every accepted reply, including a zero-code one.
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onLargeDataRecv(String data, int dataLen, byte[] node)
        {
        }
    };

    NetClient.ConnectListener connectCallback = new NetClient.ConnectListener()
    {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind)
        {
            if(node == null)
                return;

            pendingRequest = null;
            loadingDialog.dismissProgress();
            ActivityUserLCBoxHistory.this.node = node;
            ActivityUserLCBoxHistory.this.kind = kind;

            // The camera is built from cameraInfo's startText, nameText and prefixText as its did,
            // username and pas, and connected only once. Later connects only re-register the
            // listener, so the existing camera session and its record list are kept.
            if (cameraDevice0 != null) {
                String did = cameraDevice0.cameraInfo.startText;
                String username = cameraDevice0.cameraInfo.nameText;
                String pas = cameraDevice0.cameraInfo.prefixText;
                if(camera0 == null)
                {
                    camera0 = new HiCamera(getApplicationContext(), did, username, pas);
                    camera0.registerIOSessionListener(sessionListener0);
                    camera0.connect();
                }
                else
                {
                    camera0.registerIOSessionListener(sessionListener0);
                }
            }
            else
                camera0 = null;

            // Same setup for camera slot 1.
            if (cameraDevice1 != null) {
                String did = cameraDevice1.cameraInfo.startText;
                String username = cameraDevice1.cameraInfo.nameText;
                String pas = cameraDevice1.cameraInfo.prefixText;
                if(camera1 == null)
                {
                    camera1 = new HiCamera(getApplicationContext(), did, username, pas);
                    camera1.registerIOSessionListener(sessionListener1);
                    camera1.connect();
                }
                else
                {
                    camera1.registerIOSessionListener(sessionListener1);
                }
            }
            else
                camera1 = null;

            // Same setup for camera slot 2.
            if (cameraDevice2 != null) {
                String did = cameraDevice2.cameraInfo.startText;
                String username = cameraDevice2.cameraInfo.nameText;
                String pas = cameraDevice2.cameraInfo.prefixText;
                if(camera2 == null)
                {
                    camera2 = new HiCamera(getApplicationContext(), did, username, pas);
                    camera2.registerIOSessionListener(sessionListener2);
                    camera2.connect();
                }
                else
                {
                    camera2.registerIOSessionListener(sessionListener2);
                }
            }
            else
                camera2 = null;

            int state = NetClient.getInstance().getServiceState();
            if(state == 2 || state == 3)
            {
                // A live old loop is interrupted and flagged, and the code spins until it exits so
                // two loops never share the counter. The flags are then reset, and the new thread
                // starts at 0 and sends at once.
                if(queryThread != null && queryThread.isAlive() == true)
                {
                    queryThread.interrupt();
                    stopRequested = true;
                    while(queryThread.isAlive() == true);
                }
                queryThread = null;
                stopRequested = false;

                queryAttempts = 0;
                queryThread = new Thread(queryRunnable);
                queryThread.start();
                // The spinner hides itself after 5000 ms if no zero-code reply dismisses it
                // sooner.
                loadingDialog.showSpinnerTimed(5000);
            }
        }

        @Override
        public void onConnectFail(int reason, GuardedConnection.SessionData node, int kind)
        {
            if((node != null) && (node.timestamp == ActivityUserLCBoxHistory.this.node.timestamp) && (ActivityUserLCBoxHistory.this.kind == kind))
            {
                stopRequested = true;
                if(queryThread != null && queryThread.isAlive() == true)
                    queryThread.interrupt();
                listAdapter.items.clear();
                listAdapter.notifyDataSetChanged();
                int total = reason;

                // a failure while a retry is already pending ends in an alert
                if(pendingRequest != null)
                    total += 10000;

                if(total < 10000)
                {
                    // A retry that is still running is left to finish rather than replaced.
                    if((pendingRequest != null) && (pendingRequest.isRunning() == true))
                        return;

                    if(loadingDialog.isProgressShowing() == false)
                        loadingDialog.showSpinner();

                    // The same one-element id array of the device's mac address that onResume
                    // passes to connect.
                    long[] id = new long[1];
                    id[0] = device.macAddress;
                    pendingRequest = new ConnectWaiter(ActivityUserLCBoxHistory.this, total, ActivityUserLCBoxHistory.this.node, ActivityUserLCBoxHistory.this.kind,
                            id, recvCallback, connectCallback);
                    pendingRequest.start();
                }
                else
                {
                    loadingDialog.dismissProgress();
                    // The alert's negative button closes the activity with -77, and the positive
                    // button is cleared.
                    loadingDialog.setNegativeListener(closeListener);
                    loadingDialog.setPositiveListener(null);
                    loadingDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), total - 10000));
                }
            }
        }

        @Override
        public void onLargeDataFail(String data, int dataLen)
        {
        }
    };

    /**
     * Reads the device, camera and session extras, then builds the views, lists, dialogs, default
     * date range and adapter. It also derives ownerId and initializes the camera SDK if no one has
     * yet. No connection is made here; onResume does that.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_overheaddoor2_history);
        AppLogger.logDebug("ActivityUserLCBoxHistory", "onCreate");

        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        cameraDevice0 = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_0");
        cameraDevice1 = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_1");
        cameraDevice2 = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_2");

        ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_overheaddoor_history);
        TextView txtListTitleTime = (TextView)findViewById(R.id.txtListTitleTime_user_overheaddoor_history);
        TextView txtListTitleAction = (TextView)findViewById(R.id.txtListTitleAction_user_overheaddoor_history);
        TextView txtListTitleBy = (TextView)findViewById(R.id.txtListTitleBy_user_overheaddoor_history);
        TextView txtListTitleEvent = (TextView)findViewById(R.id.txtListTitleEvent_user_overheaddoor_history);
        ImageView imgSearch = (ImageView)findViewById(R.id.imgSearch_user_overheaddoor_history);
        listView  = (ListView)findViewById(R.id.lstHistory_user_overheaddoor_history);
        startDateView = (TextView)findViewById(R.id.txtDateStart_user_overheaddoor_history);
        endDateView = (TextView)findViewById(R.id.txtDateEnd_user_overheaddoor_history);

        txtListTitleTime.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_time));
        txtListTitleAction.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_action));
        txtListTitleBy.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_by));
        txtListTitleEvent.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_event));
        // Draws a white divider one pixel high between rows.
        listView.setDivider(new ColorDrawable(0xFFFFFFFF));
        listView.setDividerHeight(1);
        exitRequested = false;
        recordList0 = new ArrayList<PlaybackRecord>();
        recordList1 = new ArrayList<PlaybackRecord>();
        pendingList0 = new ArrayList<PlaybackRecord>();
        pendingList1 = new ArrayList<PlaybackRecord>();
        pendingList2 = new ArrayList<PlaybackRecord>();
        recordList2 = new ArrayList<PlaybackRecord>();

        loadingDialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        deviceNameStore = new AppDatabase(this);
        loadingDialog.setNegativeListener(closeListener);

        deviceNames = new HashMap<String, String>();

        // Covers today and the two days before it. For example, on the 10th the range runs from
        // the 8th at 00:00:00 to the 10th at 23:59:59.
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        endDate.setTimeInMillis(System.currentTimeMillis());
        startDate.setTimeInMillis(System.currentTimeMillis());
        startDate.add(Calendar.DAY_OF_MONTH, -2);
        // whole days: the date pickers change only the dates
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);

        // Calendar months are zero-based, hence the +1. March 8 shows as year/3/8.
        String startDateStr = startDate.get(Calendar.YEAR) + "/" + (startDate.get(Calendar.MONTH) + 1) + "/" + startDate.get(Calendar.DATE);
        String endDateStr = endDate.get(Calendar.YEAR) + "/" + (endDate.get(Calendar.MONTH) + 1) + "/" + endDate.get(Calendar.DATE);
        startDateView.setText(startDateStr);
        endDateView.setText(endDateStr);

        // A row click leads to the camera playback menu, and a long press builds the nickname
        // menu.
        listAdapter = new RecordAdapter(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnCreateContextMenuListener(contextMenuListener);
        // the owner id packs the bytes of the local address string
        String localhostIP = NetworkUtils.getLocalIpAddress(this);
        if(localhostIP != null)
        {
            byte[] ipBytes = localhostIP.getBytes();
            ownerId = 0;
            for(int i = 0; i < ipBytes.length; i++)
                ownerId = (ownerId << 8) | ipBytes[i];
        }

        // Initializes the shared camera SDK only if no one has, and remembers whether this
        // activity did so.
        if(HiCamManager.getInstance().isInit() == false)
        {
            HiCamManager.getInstance().init(this);
            ownsSdkInit = true;
        }
        else
            ownsSdkInit = false;

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);

        imgSearch.setClickable(true);
        imgSearch.setOnClickListener(clickListener);

        startDateView.setClickable(true);
        startDateView.setOnClickListener(clickListener);

        endDateView.setClickable(true);
        endDateView.setOnClickListener(clickListener);
    }

    /**
     * Disconnects every created camera, closes the nickname store, and uninitializes the SDK only
     * when onCreate initialized it.
     */
    protected void onDestroy()
    {
        super.onDestroy();

        if(camera0 != null)
            camera0.disconnect(1);

        if(camera1 != null)
            camera1.disconnect(1);

        if(camera2 != null)
            camera2.disconnect(1);

        if(deviceNameStore != null)
            deviceNameStore.close();

        if(ownsSdkInit)
            HiCamManager.getInstance().uninit();
    }

    /**
     * Stops the query loop and closes dialogs. It disconnects NetClient and any retry waiter, so
     * nothing keeps running while paused and onResume always reconnects.
     */
    protected void onPause()
    {
        super.onPause();

        stopRequested = true;
        if(queryThread != null && queryThread.isAlive() == true)
            queryThread.interrupt();
        loadingDialog.dismissProgress();
        NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        if(pendingRequest != null)
        {
            pendingRequest.stop();
            pendingRequest = null;
        }
        loadingDialog.dismissAlert();
    }

    /**
     * Clears the stop and picker flags, then either finishes or reconnects NetClient with the
     * current node and kind.
     */
    protected void onResume()
    {
        super.onResume();

        stopRequested = false;
        datePickerActive = false;
        // A second resume with no qualifying activity result in between finishes with -77. A
        // return from playback that cleared the flag reconnects instead.
        if(exitRequested == true)
        {
            setResult(-77);
            finish();
            return;
        }

        exitRequested = true;
        foregroundReceiver.register();
        long[] id = new long[1];
        id[0] = device.macAddress;
        NetClient.getInstance().connect(getApplicationContext(), node, kind, id, recvCallback, connectCallback);
    }

    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Results of -77 or lower travel up to this activity's caller and close it. Any other result
     * clears exitRequested so the coming resume reconnects.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode <= -77)
        {
            setResult(resultCode);
            finish();
        }
        else
            exitRequested = false;
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(orientation != newConfig.orientation)
            orientation = newConfig.orientation;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        switch (item.getItemId())
        {
            case 0:
                if(selected0 == null)
                    Toast.makeText(getApplicationContext(), "連線中", Toast.LENGTH_SHORT).show();
                else
                {
                    HiCamManager.getInstance().camera = camera0;
                    Intent intent = new Intent(this, ActivityUserHicameraUsePlaybackPlay.class);
                    intent.putExtra("HI_P2P_INFO", selected0.rawInfo);
                    intent.putExtra("OFFSET", selected0.progress);
                    startActivityForResult(intent, 61);
                }

                break;
            case 1:
                if(selected1 == null)
                    Toast.makeText(getApplicationContext(), "連線中", Toast.LENGTH_SHORT).show();
                else
                {
                    HiCamManager.getInstance().camera = camera1;
                    Intent intent = new Intent(this, ActivityUserHicameraUsePlaybackPlay.class);
                    intent.putExtra("HI_P2P_INFO", selected1.rawInfo);
                    intent.putExtra("OFFSET", selected1.progress);
                    startActivityForResult(intent, 61);
                }
                break;
            case 2:
                if(selected2 == null)
                    Toast.makeText(getApplicationContext(), "連線中", Toast.LENGTH_SHORT).show();
                else
                {
                    HiCamManager.getInstance().camera = camera2;
                    Intent intent = new Intent(this, ActivityUserHicameraUsePlaybackPlay.class);
                    intent.putExtra("HI_P2P_INFO", selected2.rawInfo);
                    intent.putExtra("OFFSET", selected2.progress);
                    startActivityForResult(intent, 61);
                }

                break;
            case 4:
                // Only rows whose device id normalized to a phone number can be renamed.
                if(listAdapter.items.get(position).hasCustomName == true)
                    showRenameDialog(position);
                else
                    Toast.makeText(getApplicationContext(), "無法更改", Toast.LENGTH_SHORT).show();
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Back finishes without setting a result. Search checks the range, shows a timed spinner and
     * zeroes the counter, so a live loop resends on its next pass; a new thread starts only when
     * none is alive. The date views open pickers preset to the current start or end date.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.imgBack_user_overheaddoor_history:
                {
                    finish();
                    return;
                }

                case R.id.imgSearch_user_overheaddoor_history:
                {
                    // Compares dates only, so a range inside a single day is accepted.
                    if(!isDateRangeValid())
                    {
                        Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    loadingDialog.showSpinnerTimed(5000);
                    queryAttempts = 0;
                    if(queryThread == null || queryThread.isAlive() == false)
                    {
                        stopRequested = false;
                        queryThread = new Thread(queryRunnable);
                        queryThread.start();
                    }

                    AppLogger.logDebug("ActivityUserLCBoxHistory", "search button");
                    return;
                }

                case R.id.txtDateStart_user_overheaddoor_history:
                {
                    pickingEndDate = false;
                    datePickerActive = true;
                    DatePickerDialog dtpDialog = new DatePickerDialog(ActivityUserLCBoxHistory.this, dateSetListener,
                            startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DATE));
                    dtpDialog.show();
                    return;
                }

                case R.id.txtDateEnd_user_overheaddoor_history:
                {
                    pickingEndDate = true;
                    datePickerActive = true;
                    DatePickerDialog dtpDialog = new DatePickerDialog(ActivityUserLCBoxHistory.this, dateSetListener,
                            endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DATE));
                    dtpDialog.show();
                    return;
                }
            }
        }
    };

    /**
     * Matches the row's time against every camera's records first. A menu opens only when at least
     * one camera has a covering file. Otherwise a toast appears if any camera exists, and nothing
     * happens when there is none.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            HistoryItem history = listAdapter.items.get(position);

            markPlaybackProgress(history.dateTime);
            if(selected0 != null || selected1 != null || selected2 != null)
            {
                contextMenuOpen = true;
                view.showContextMenu();
            }
            else if(camera0 != null || camera1 != null || camera2 != null)
                Toast.makeText(getApplicationContext(), "搜尋資料中", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Builds one of two menus. With contextMenuOpen set it lists each existing camera under ids 0
     * to 2, adding a suffix to those without a covering record. Otherwise it offers the nickname
     * item with id 4.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener()
    {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            if(!contextMenuOpen)
            {
                menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
                menu.add(0, 4, 0, "暱稱");
            }
            else
            {
                menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
                if (camera0 != null)
                    menu.add(0, 0, 0, (selected0 != null ? cameraDevice0.name : cameraDevice0.name + "連線中"));
                if (camera1 != null)
                    menu.add(0, 1, 1, (selected1 != null ? cameraDevice1.name : cameraDevice1.name + "連線中"));
                if (camera2 != null)
                    menu.add(0, 2, 2, (selected2 != null ? cameraDevice2.name : cameraDevice2.name + "連線中"));
            }

            // Resets the mode so the next menu, such as one from a long press, is the nickname
            // menu.
            contextMenuOpen = false;
        }
    };

    /**
     * Handles a date only once per opened picker. The picked date is checked against the other end
     * of the range, and a bad order keeps the old date and shows a toast. Only year, month and day
     * change, so the start keeps 00:00:00 and the end keeps 23:59:59. After a change it restarts
     * the history query and asks each camera for its file list over the new range.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            if(!datePickerActive)
                return;

            datePickerActive = false;

            int startYear = startDate.get(Calendar.YEAR);
            int startMonth = startDate.get(Calendar.MONTH) + 1;
            int startDay = startDate.get(Calendar.DATE);
            int endYear = endDate.get(Calendar.YEAR);
            int endMonth = endDate.get(Calendar.MONTH) + 1;
            int endDay = endDate.get(Calendar.DATE);

            if(pickingEndDate)
            {
                // The picker's month is zero-based, so it is moved to 1-based to match the other
                // end.
                if(!isDateOrderValid(startYear, startMonth, startDay, year, monthOfYear + 1, dayOfMonth))
                {
                    Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間", Toast.LENGTH_SHORT).show();
                    return;
                }

                endDate.set(Calendar.YEAR, year);
                endDate.set(Calendar.MONTH, monthOfYear);
                endDate.set(Calendar.DATE, dayOfMonth);

                String endDateStr = endDate.get(Calendar.YEAR) + "/" + (endDate.get(Calendar.MONTH) + 1) + "/" + endDate.get(Calendar.DATE);
                endDateView.setText(endDateStr);
            }
            else
            {
                if(!isDateOrderValid(year, monthOfYear + 1, dayOfMonth, endYear, endMonth, endDay))
                {
                    Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間", Toast.LENGTH_SHORT).show();
                    return;
                }

                startDate.set(Calendar.YEAR, year);
                startDate.set(Calendar.MONTH, monthOfYear);
                startDate.set(Calendar.DATE, dayOfMonth);

                String startDateStr = startDate.get(Calendar.YEAR) + "/" + (startDate.get(Calendar.MONTH) + 1) + "/" + startDate.get(Calendar.DATE);
                startDateView.setText(startDateStr);
            }

            loadingDialog.showSpinnerTimed(5000);
            queryAttempts = 0;
            if(queryThread == null || queryThread.isAlive() == false)
            {
                stopRequested = false;
                queryThread = new Thread(queryRunnable);
                queryThread.start();
            }
            // Null cameras are skipped inside requestRecordList.
            requestRecordList(camera0, startDate, endDate);
            requestRecordList(camera1, startDate, endDate);
            requestRecordList(camera2, startDate, endDate);
        }
    };

    /**
     * Stores the position in selectedPosition and prefills the field with the cached nickname, or
     * empty. The field is limited to 31 bytes. OK sits on the negative button and Cancel on the
     * positive one.
     */
    private void showRenameDialog(final int position)
    {
        selectedPosition = position;
        final HistoryItem item = listAdapter.items.get(selectedPosition);
        String result = deviceNames.get(item.deviceId);
        if(result == null)
            result = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LittleDialogTheme);
        final EditTextByteLength txtContent = new EditTextByteLength(builder.getContext());
        txtContent.setMaxByteLength(31);
        txtContent.setText(result);
        txtContent.setSingleLine(true);
        builder.setTitle(getString(R.string.dialog_title_editName)).setIcon(android.R.drawable.ic_dialog_info).setView(txtContent).setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                HistoryItem item = listAdapter.items.get(selectedPosition);
                String name = txtContent.getText().toString().trim();
                // A non-empty name different from the shown one is saved to the store and the
                // cache. An empty name deletes the stored nickname and shows the raw device id
                // again.
                if(!name.equals(""))
                {
                    if(!name.equals(item.name))
                    {
                        item.name = name;

                        AppDatabase.UserPhone user = new AppDatabase.UserPhone();
                        user.phone = item.deviceId;
                        user.nickname = item.name;
                        deviceNameStore.saveUserPhone(user);
                        deviceNames.put(item.deviceId, item.name);
                    }
                }
                else
                {
                    item.name = item.deviceId;

                    AppDatabase.UserPhone user = new AppDatabase.UserPhone();
                    user.phone = item.deviceId;
                    user.nickname = "";
                    deviceNameStore.deleteUserPhone(user);
                    deviceNames.remove(item.deviceId);
                }

                listAdapter.notifyDataSetChanged();
            }
        }).setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        }).show();
    }

    /**
     * Clears all three selections, then takes, for each camera, the first record whose start and
     * end inclusively contain the event time. Progress is the percentage of the way into that
     * file. For example, a file from 10:00:00 to 10:10:00 and an event at 10:02:30 give 150000 *
     * 100 / 600000 = 25. Multiplying before dividing keeps the integer result from rounding to 0.
     */
    private void markPlaybackProgress(NetMessage.DateTime when)
    {
        selected0 = null;
        selected1 = null;
        selected2 = null;
        long whenV = when.toMillis();
        long startTime0, startTime1, startTime2;
        long endTime0, endTime1, endTime2;
        for(PlaybackRecord info0 : recordList0)
        {
            startTime0 = info0.info.sStartTime.getTimeInMillis2();
            endTime0 = info0.info.sEndTime.getTimeInMillis2();
            if(whenV >= startTime0 && whenV <= endTime0)
            {
                selected0 = info0;
                selected0.progress = (int)((whenV - startTime0) * 100 / (endTime0 - startTime0));
                break;
            }
        }

        for(PlaybackRecord info1 : recordList1)
        {
            startTime1 = info1.info.sStartTime.getTimeInMillis2();
            endTime1 = info1.info.sEndTime.getTimeInMillis2();
            if(whenV >= startTime1 && whenV <= endTime1)
            {
                selected1 = info1;
                selected1.progress = (int)((whenV - startTime1) * 100 / (endTime1 - startTime1));
                break;
            }
        }

        for(PlaybackRecord info2 : recordList2)
        {
            startTime2 = info2.info.sStartTime.getTimeInMillis2();
            endTime2 = info2.info.sEndTime.getTimeInMillis2();
            if(whenV >= startTime2 && whenV <= endTime2)
            {
                selected2 = info2;
                selected2.progress = (int)((whenV - startTime2) * 100 / (endTime2 - startTime2));
                break;
            }
        }
    }

    /**
     * Probes which list command the camera supports, in the order 16729, 16701, 16685, and
     * otherwise falls back to 8193. It sends the range in millis, with the last argument 0 for
     * 16729 and 1 for the rest. A null camera does nothing.
     */
    private void requestRecordList(HiCamera camera, Calendar input, Calendar output)
    {
        if(camera == null)
            return;

        if(camera.getCommandFunction(16729))
        {
            byte[] content = VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, input.getTimeInMillis(), output.getTimeInMillis(), (byte)0, 0);
            camera.sendIOCtrl(16729, content);
        }
        else if(camera.getCommandFunction(16701))
        {
            byte[] content = VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, input.getTimeInMillis(), output.getTimeInMillis(), (byte)0, 1);
            camera.sendIOCtrl(16701, content);
        }
        else if(camera.getCommandFunction(16685))
        {
            byte[] content = VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, input.getTimeInMillis(), output.getTimeInMillis(), (byte)0, 1);
            camera.sendIOCtrl(16685, content);
        }
        else
        {
            byte[] content = VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, input.getTimeInMillis(), output.getTimeInMillis(), (byte)0, 1);
            camera.sendIOCtrl(8193, content);
        }
    }

    /**
     * Turns each date into year * 360 + month * 30 + day and rejects only a start above the end.
     * Equal dates pass. For example, year Y, month 3, day 5 gives Y * 360 + 95. Times of day are
     * ignored.
     */
    private boolean isDateRangeValid()
    {
        int startYear = startDate.get(Calendar.YEAR);
        int startMonth = startDate.get(Calendar.MONTH) + 1;
        int startDay = startDate.get(Calendar.DATE);
        int endYear = endDate.get(Calendar.YEAR);
        int endMonth = endDate.get(Calendar.MONTH) + 1;
        int endDay = endDate.get(Calendar.DATE);

        long startV = startYear * 12 * 30 + startMonth * 30 + startDay;
        long endV = endYear * 12 * 30 + endMonth * 30 + endDay;
        if(startV > endV)
            return false;

        return true;
    }

    /**
     * Same score as isDateRangeValid, for dates given as arguments with 1-based months.
     */
    private boolean isDateOrderValid(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay)
    {
        long startV = startYear * 12 * 30 + startMonth * 30 + startDay;
        long endV = endYear * 12 * 30 + endMonth * 30 + endDay;
        if(startV > endV)
            return false;

        return true;
    }

    /**
     * Sets result -77 before finishing, the value onActivityResult and onResume treat as a request
     * to close.
     */
    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            setResult(-77);
            finish();
        }
    };

    /**
     * Accepts replies only for the four list command types requestRecordList can send. Byte 9
     * gives the entry count of this packet, and entries of HI_P2P_FILE_INFO.sizeof() bytes start
     * at offset 12. An entry that would run past the data stops the loop. The count is a signed
     * byte, so values of 128 or more read as negative and the packet is ignored. When byte 8
     * equals 1, the pending entries replace recordList0.
     */
    ICameraIOSessionCallback sessionListener0 = new ICameraIOSessionCallback()
    {
        @Override
        public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int val)
        {
            if(type != 8193 && type != 16685 && type != 16701 && type != 16729)
                return;
            if(data.length < 12)
                return;

            byte totalNum = data[8];
            byte currentNum = data[9];

            if(currentNum <= 0)
                return;

            int size = VelreViaDefines.HI_P2P_FILE_INFO.sizeof();
            for(int i = 0; i < currentNum; i++)
            {
                if(i*size + 12 + size > data.length)
                    break;

                byte[] fileInfo = new byte[size];
                System.arraycopy(data, i*size + 12, fileInfo, 0, size);

                VelreViaDefines.HI_P2P_FILE_INFO info = new VelreViaDefines.HI_P2P_FILE_INFO(fileInfo);
                PlaybackRecord record = new PlaybackRecord(info, fileInfo);

                pendingList0.add(record);
            }

            if(totalNum == 1)
            {
                recordList0.clear();

                if(!pendingList0.isEmpty())
                {
                    recordList0.addAll(pendingList0);
                    pendingList0.clear();
                }
            }
        }
        // When the session reports state 4, it asks for the file list using the current range, so
        // camera lists load once each session reaches that state.
        @Override
        public void receiveSessionState(HiCamera camera, int errorCode)
        {
            if(errorCode == 4)
            {
                requestRecordList(camera0, startDate, endDate);
            }
        }
    };

    /**
     * Same handling as sessionListener0, feeding pendingList1 and recordList1 for camera slot 1.
     */
    ICameraIOSessionCallback sessionListener1 = new ICameraIOSessionCallback()
    {
        @Override
        public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int val)
        {
            if(type != 8193 && type != 16685 && type != 16701 && type != 16729)
                return;
            if(data.length < 12)
                return;

            byte totalNum = data[8];
            byte currentNum = data[9];

            if(currentNum <= 0)
                return;

            int size = VelreViaDefines.HI_P2P_FILE_INFO.sizeof();
            for(int i = 0; i < currentNum; i++)
            {
                if(i*size + 12 + size > data.length)
                    break;

                byte[] fileInfo = new byte[size];
                System.arraycopy(data, i*size + 12, fileInfo, 0, size);

                VelreViaDefines.HI_P2P_FILE_INFO info = new VelreViaDefines.HI_P2P_FILE_INFO(fileInfo);
                PlaybackRecord record = new PlaybackRecord(info, fileInfo);

                pendingList1.add(record);
            }

            if(totalNum == 1)
            {
                recordList1.clear();

                if(!pendingList1.isEmpty())
                {
                    recordList1.addAll(pendingList1);
                    pendingList1.clear();
                }
            }
        }
        // Requests camera1's file list when its session reports state 4.
        @Override
        public void receiveSessionState(HiCamera camera, int errorCode)
        {
            if(errorCode == 4)
            {
                requestRecordList(camera1, startDate, endDate);
            }
        }
    };

    /**
     * Same handling as sessionListener0, feeding pendingList2 and recordList2 for camera slot 2.
     */
    ICameraIOSessionCallback sessionListener2 = new ICameraIOSessionCallback()
    {
        @Override
        public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int val)
        {
            if(type != 8193 && type != 16685 && type != 16701 && type != 16729)
                return;
            if(data.length < 12)
                return;

            byte totalNum = data[8];
            byte currentNum = data[9];

            if(currentNum <= 0)
                return;

            int size = VelreViaDefines.HI_P2P_FILE_INFO.sizeof();
            for(int i = 0; i < currentNum; i++)
            {
                if(i*size + 12 + size > data.length)
                    break;

                byte[] fileInfo = new byte[size];
                System.arraycopy(data, i*size + 12, fileInfo, 0, size);

                VelreViaDefines.HI_P2P_FILE_INFO info = new VelreViaDefines.HI_P2P_FILE_INFO(fileInfo);
                PlaybackRecord record = new PlaybackRecord(info, fileInfo);

                pendingList2.add(record);
            }

            if(totalNum == 1)
            {
                recordList2.clear();

                if(!pendingList2.isEmpty())
                {
                    recordList2.addAll(pendingList2);
                    pendingList2.clear();
                }
            }
        }
        // Requests camera2's file list when its session reports state 4.
        @Override
        public void receiveSessionState(HiCamera camera, int errorCode)
        {
            if(errorCode == 4)
            {
                requestRecordList(camera2, startDate, endDate);
            }
        }
    };

    /**
     * Created during activity construction on the main thread, so its messages and posts run
     * there. Message 0 hides the progress spinner.
     */
    @SuppressLint("HandlerLeak") Handler uiHandler = new Handler()
    {
        public void handleMessage(Message message)
        {
            if (message.what == 0)
                loadingDialog.dismissProgress();
        }
    };

    /**
     * Loops in 50 ms steps until it is interrupted at the top of a pass or stopRequested is set.
     * Thread.interrupted clears the flag. An interrupt during sleep is only printed, but every
     * interrupt here comes with stopRequested set, so the next check ends the loop.
     */
    Runnable queryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            while(true)
            {
                if(Thread.interrupted() == true)
                    break;

                if(stopRequested)
                    return;

                // A request is sent only when the counter is 0. It carries the device header, the
                // ownerId stamp, the start year, month and day with a zero time, and the end year,
                // month and day with a fixed 23:59:59.
                if(queryAttempts == 0)
                {
                    NetMessage msg = new NetMessage();
                    msg.flags = 0;
                    msg.flags2 = (byte)0xB6;
                    NetMessage.StatusBlock2 historyRequest = new NetMessage.StatusBlock2();
                    historyRequest.header.sessionId = device.sequence;
                    historyRequest.header.timestamp = device.macAddress;
                    historyRequest.header.flags = device.kind;
                    historyRequest.header.port = device.deviceTypeCode;
                    historyRequest.timestamp = ownerId;
                    historyRequest.code = (short)startDate.get(Calendar.YEAR);
                    historyRequest.level = (byte)(startDate.get(Calendar.MONTH) + 1);
                    historyRequest.mode = (byte)(startDate.get(Calendar.DATE));
                    historyRequest.flagA = 0;
                    historyRequest.flagB = 0;
                    historyRequest.flagC = 0;
                    historyRequest.count = (short)(endDate.get(Calendar.YEAR));
                    historyRequest.typeA = (byte)(endDate.get(Calendar.MONTH) + 1);
                    historyRequest.typeB = (byte)(endDate.get(Calendar.DATE));
                    historyRequest.typeC = 23;
                    historyRequest.typeD = 59;
                    historyRequest.typeE = 59;

                    msg.buffer = historyRequest.toBytes();
                    msg.subtype = 0x36;
                    // The list is cleared on the UI thread before the send, so the rows from the
                    // replies rebuild it from empty.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listAdapter.items.clear();
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                    NetClient.getInstance().sendData(msg.toBytes());
                    AppLogger.logDebug("ActivityUserLCBoxHistory", "send history");
                    // After a send the counter moves on and idles until it passes 800 or is reset.
                    queryAttempts += 1;
                }
                else
                    queryAttempts = (queryAttempts > 800) ? 0 : queryAttempts + 1;

                if(stopRequested)
                    break;

                try
                {
                    Thread.sleep(50);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Row index the rename dialog reads on confirmation; -1 until a dialog is opened.
     */
    private int selectedPosition = -1;
}
