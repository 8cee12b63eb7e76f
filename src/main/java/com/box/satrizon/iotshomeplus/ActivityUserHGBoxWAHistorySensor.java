/*
 * Shows one account's history of sensor connection events. It combines rows saved in AppDatabase
 * with rows fetched from the remote unit over NetClient. onCreate loads the saved rows, and the
 * saved row whose message is "index" sets the start of the time window. onResume opens a
 * connection, and a successful connect starts the historyPoller thread, which sends a window
 * request and repeats it about every 40 seconds until an end-marker reply. receiveListener keeps
 * only connection-loss and connection-restored entries, caches phone nicknames and sorts the list
 * newest first. onStop writes the shown rows and a new "index" row back to the store.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.PhoneNumberFormatter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class ActivityUserHGBoxWAHistorySensor extends Activity {
    /**
     * One list row. It is built from a stored record in onCreate or from a reply entry in onRecv,
     * and it is written back to the store in onStop.
     */
    public class HistoryItem {
        public String timeText;
        public String title;
        public String detail;
        public String code;
        /**
         * Used only to order rows. For reply entries it is the pseudo-second count built in
         * onRecv. For the index row it is epoch milliseconds taken from endTime.
         */
        public long timestamp;
        /**
         * Phone text from the reply entry, used as the key into deviceNames.
         */
        public String deviceKey;
        /**
         * Set to true only when the phone text normalizes to a non-empty number. getView then
         * replaces detail with a cached nickname, if one exists.
         */
        public boolean hasName = false;
    };

    /**
     * Backed directly by the public items list. The activity changes that list in place and then
     * calls notifyDataSetChanged.
     */
    public class HistoryAdapter extends BaseAdapter {
        public ArrayList<HistoryItem> items;
        private LayoutInflater inflater;

        public HistoryAdapter(Context context, ArrayList<HistoryItem> list) {
            inflater = LayoutInflater.from(context);
            // A null list becomes an empty one, so getCount and the activity's clear/addAll calls
            // always have a list to work on.
            if (list == null) {
                items = new ArrayList<>();
            }
            else {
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

        @Override
        @SuppressLint({"InflateParams", "ViewHolder"})
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_hgboxwa_history_sensor, parent, false);
                holder = new HistoryViewHolder();
                holder.timeView = convertView.findViewById(R.id.txtTime_historylist);
                holder.typeView = convertView.findViewById(R.id.txtType_historylist);
                holder.detailView = convertView.findViewById(R.id.txtDetail_historylist);
                convertView.setTag(holder);
            }
            else {
                holder = (HistoryViewHolder) convertView.getTag();
            }
            try {
                HistoryItem item = items.get(position);
                // The nickname is written into the item itself, not only the view. It therefore
                // ends up in the record onStop saves, and it replaces the advice text of a
                // connection-loss row.
                if (item.hasName) {
                    String deviceName = deviceNames.get(item.deviceKey);
                    if (deviceName != null && !deviceName.isEmpty()) {
                        item.detail = deviceName;
                    }
                }
                holder.timeView.setText(item.timeText);
                holder.typeView.setText(item.title);
                holder.detailView.setText(item.detail);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class HistoryViewHolder {
            TextView timeView;
            TextView typeView;
            TextView detailView;
        }
    }

    /**
     * Session taken from the "NODE" extra and replaced by the session given to onConnectComplete.
     * onConnectFail matches failures against its timestamp.
     */
    GuardedConnection.SessionData node;
    /**
     * Connection kind. Replies and failures that carry a different kind are ignored.
     */
    private int kind;
    private DeviceRecord device;
    /**
     * Stamp built from the local IP text in onCreate. It is sent in every request and compared
     * with each reply's stamp. It stays 0 when there is no local IP.
     */
    private long deviceId;
    private String accountId;
    private byte[] accountIdBytes;
    /**
     * Saved rows without the index row. The adapter list is reset to this baseline before each
     * request and after a connect failure.
     */
    private ArrayList<HistoryItem> historyItems;
    /**
     * Bookmark row. Its timestamp marks where the next fetch window begins.
     */
    private HistoryItem indexItem = null;
    private int orientation = -1;
    /**
     * Poller tick counter shared with onRecv and the reload button. A value of 0 makes the poller
     * send a request on its next tick.
     */
    private int retryCount;
    private HistoryAdapter historyAdapter;
    /**
     * Maps phone text to a nickname. It is filled in onRecv and read in getView.
     */
    private HashMap<String, String> deviceNames;

    ImageView clearButton;
    ListView listView;

    /**
     * Bounds of the requested window. Both are fixed in onCreate.
     */
    private Calendar startTime;
    private Calendar endTime;

    /**
     * Set on every resume and cleared only by onActivityResult. onResume uses it to tell a return
     * from a child screen apart from any other resume.
     */
    private boolean waitingResult;
    /**
     * Set when a reply adds a row. onStop moves the bookmark only when it is true.
     */
    private boolean dataChanged;
    /**
     * Cooperative stop flag for the poller, set by pause, connect failure and the end-marker
     * reply.
     */
    private boolean stopped;

    private Thread workerThread;
    private DialogManager loadingDialog;
    private Receive_Foreground foregroundReceiver;
    /**
     * Reconnect waiter started after a failure. While it is non-null, a further failure counts as
     * that retry failing.
     */
    private ConnectWaiter pendingRequest;
    private AppDatabase historyStore;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child result of -77 or lower is passed on and closes this screen too; for example, -78
        // from the child makes this screen return -78. Any other result clears waitingResult, so
        // the next onResume reconnects instead of finishing.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
        else {
            waitingResult = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the value is recorded; the layout is not rebuilt.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hgboxwa_sensor_history);

        AppLogger.logInfo("ActivityUserHGBoxWAHistorySensor", "onCreate");

        ImageView backButton, reloadButton, triButton;
        TextView titleView;

        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        accountIdBytes = getIntent().getByteArrayExtra("ACC_ID");
        // Text form of the account id. Every store query, save and delete on this screen uses it
        // as the key.
        accountId = NetworkUtils.bytesToString(accountIdBytes);

        backButton = findViewById(R.id.imgBack_user_hgboxwa_sensor_history);
        reloadButton = findViewById(R.id.imgTool2_user_hgboxwa_sensor_history);
        triButton = findViewById(R.id.imgTool3_user_hgboxwa_sensor_history);
        titleView = findViewById(R.id.txtTitle_user_hgboxwa_sensor_history);
        clearButton = findViewById(R.id.imgClear_user_hgboxwa_sensor_history);
        listView = findViewById(R.id.listviewMain_user_hgboxwa_sensor_history);

        titleView.setText("居家衛士設定");
        triButton.setVisibility(View.INVISIBLE);

        listView.setDivider(new ColorDrawable(0xFFFFFFFF));
        listView.setDividerHeight(1);

        waitingResult = false;
        dataChanged = false;
        loadingDialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        historyStore = new AppDatabase(this);

        loadingDialog.setNegativeListener(dismissListener);

        deviceNames = new HashMap<>();

        historyItems = new ArrayList<>();
        // The adapter gets its own list so that clearing it and re-adding historyItems never
        // empties the baseline itself.
        ArrayList<HistoryItem> listItems = new ArrayList<>();
        AppDatabase.SensorHistory[] records = historyStore.querySensorHistory(accountId);
        if (records != null && records.length > 0) {
            for (AppDatabase.SensorHistory sensorHistory: records) {
                HistoryItem item = new HistoryItem();
                item.timeText = sensorHistory.time;
                item.timestamp = sensorHistory.timeSec;
                item.title = sensorHistory.action;
                item.detail = sensorHistory.message;
                item.code = sensorHistory.event;
                // The bookmark is recognized by the "index" message that onStop writes. Stored
                // rows are expected to have a non-null message here.
                if (item.detail.equals("index")) {
                    indexItem = item;
                }
                else {
                    historyItems.add(item);
                }
            }
        }

        listItems.addAll(historyItems);
        startTime = Calendar.getInstance();
        endTime = Calendar.getInstance();
        endTime.setTimeInMillis(System.currentTimeMillis());
        // With no bookmark, the window starts at the earliest fields set here, so the whole
        // history of the unit is requested.
        if (indexItem == null) {
            startTime.set(1970, 0, 1, 0, 0, 0);
        }
        else {
            // Otherwise the window resumes at the time saved in the bookmark.
            startTime.setTimeInMillis(indexItem.timestamp);
        }

        historyAdapter = new HistoryAdapter(this, listItems);
        listView.setAdapter(historyAdapter);
        listView.setOnItemClickListener(itemClickListener);

        String ip = NetworkUtils.getLocalIpAddress(this);
        byte[] ipBytes;
        // Each character byte of the IP text is shifted in 8 bits at a time. A 64-bit long holds
        // only the last 8 characters, so an 11-character address keeps just its last 8, and a
        // 7-character one fills the low 56 bits. ASCII bytes are positive, so the OR adds no sign
        // bits.
        if (ip != null) {
            ipBytes = ip.getBytes();
            deviceId = 0L;
            for (int i = 0; i < ipBytes.length; i ++) {
                deviceId = deviceId << 8;
                deviceId |= ipBytes[i];
            }
        }

        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);
        reloadButton.setClickable(true);
        reloadButton.setOnClickListener(clickListener);
        clearButton.setClickable(true);
        clearButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (historyStore != null) {
            historyStore.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopped is set before the interrupt because an interrupt that lands during the poller's
        // sleep is consumed by its catch block.
        stopped = true;
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
        }
        loadingDialog.dismissProgress();
        // The connection is dropped on every pause and reopened in onResume.
        NetClient.getInstance().disconnect();
        foregroundReceiver.b();
        // The waiter is stopped so it cannot reconnect while the screen is paused.
        if (pendingRequest != null) {
            pendingRequest.stop();
            pendingRequest = null;
        }
        loadingDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        stopped = false;
        // If waitingResult is still true, the screen resumed without onActivityResult since the
        // last resume, as happens when it returns from the background. In that case it ends with
        // -77.
        if (waitingResult) {
            setResult(-77);
            finish();
            return;
        }

        waitingResult = true;
        foregroundReceiver.a();

        long[] list = new long[1];
        // The connection is opened for the single creator value device.macAddress, the same value
        // used for ConnectWaiter retries.
        list[0] = device.macAddress;
        NetClient.getInstance().connect(getApplicationContext(), node, kind, list, receiveListener, connectListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Every shown row, including rows that were only loaded from the store, goes through
        // saveSensorHistory. Whether repeated rows merge is up to AppDatabase.
        for (HistoryItem item: historyAdapter.items) {
            AppDatabase.SensorHistory record = new AppDatabase.SensorHistory();
            record.accId = accountId;
            record.time = item.timeText;
            record.timeSec = item.timestamp;
            record.action = item.title;
            record.message = item.detail;
            record.event = item.code;
            historyStore.saveSensorHistory(record);
        }

        // The bookmark moves only when a reply added rows. endTime is set once in onCreate, so the
        // bookmark records the time the screen opened, and the next visit asks from there.
        if (dataChanged) {
            if (indexItem == null) {
                indexItem = new HistoryItem();
                indexItem.title = "index";
                indexItem.detail = "index";
                indexItem.code = "index";
            }
            // Epoch milliseconds, which onCreate reads back with setTimeInMillis.
            indexItem.timestamp = endTime.getTimeInMillis();
            SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            indexItem.timeText = sdfOutput.format(endTime.getTime());

            AppDatabase.SensorHistory record = new AppDatabase.SensorHistory();
            record.accId = accountId;
            record.time = indexItem.timeText;
            record.timeSec = indexItem.timestamp;
            record.action = indexItem.title;
            record.message = indexItem.detail;
            record.event = indexItem.code;
            historyStore.saveSensorHistory(record);
        }
    }

    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String identifier, int type, byte[] data) {
        }

        @Override
        public void onRecv(byte[] buffer, GuardedConnection.SessionData node, int kind, int request) {
            if (kind != ActivityUserHGBoxWAHistorySensor.this.kind) {
                return;
            }

            // Kinds 1 and 3 need a session; replies without one are dropped for those kinds.
            if (kind == 1 && node == null) {
                return;
            }
            if (kind == 3 && node == null) {
                return;
            }

            // Only replies whose second byte is zero and third byte is 0xB7 are parsed as item
            // lists. Every other message on this connection is ignored.
            if (buffer[1] == 0 && buffer[2] == (byte) 0xB7) {

                NetMessage msg = new NetMessage(buffer);
                NetMessage.ItemListRecord itemListRecord = new NetMessage.ItemListRecord();
                itemListRecord .fromBytes(msg.buffer);

                // Replies are matched to this phone by the stamp the poller sent in
                // historyRequest.timestamp. A reply carrying any other stamp belongs to another requester
                // and is dropped.
                if (itemListRecord.stamp != deviceId) {
                    return;
                }

                if (historyAdapter == null) {
                    return;
                }

                // Each reply pulls the poller's counter back 10 ticks, about half a second at 50
                // ms per tick, which delays the next resend while replies keep coming. A counter
                // of 10 or less is left alone, so this step can never bring it to 0 and trigger an
                // immediate send.
                if (retryCount > 10) {
                    retryCount -= 10;
                }

                // A count of zero is the end marker. It stops the poller and asks the handler to
                // dismiss the spinner on the main looper.
                if (itemListRecord.code == 0) {
                    if (workerThread != null){
                        workerThread.interrupt();
                        stopped = true;
                        workerThread = null;
                    }
                    handler.sendEmptyMessage(0);
                }
                else {
                    // Otherwise code is the number of entries to read from items.
                    for (int i = 0; i < itemListRecord.code; i++) {
                        HistoryItem item = new HistoryItem();
                        int typeIndex = 0;
                        // The year is printed as is and the other fields are zero-padded to two
                        // digits; for example, month 3, day 7, 9:05:00 gives "/03/07 09:05:00"
                        // after the year.
                        item.timeText = Short.toString(itemListRecord.items[i].dateTime.year) + "/" +
                                String.format(Locale.US,"%02d", itemListRecord.items[i].dateTime.month) + "/" +
                                String.format(Locale.US,"%02d", itemListRecord.items[i].dateTime.day) + " " +
                                String.format(Locale.US,"%02d", itemListRecord.items[i].dateTime.hour) + ":" +
                                String.format(Locale.US,"%02d", itemListRecord.items[i].dateTime.minute) + ":" +
                                String.format(Locale.US,"%02d", itemListRecord.items[i].dateTime.second);
                        // A sortable pseudo-second count that treats every month as 31 days. A
                        // month weighs 2,678,400 and a day 86,400. Day 31 at 23:59:59 of month m
                        // gives (m+1)×2,678,400 + 86,399, which is still below day 1 at 00:00:00
                        // of month m+1, at (m+1)×2,678,400 + 86,400, so order is kept. Only the
                        // year term is computed as long.
                        item.timestamp = (long) itemListRecord.items[i].dateTime.year * 12 * 31 * 24 * 60 * 60 +
                                itemListRecord.items[i].dateTime.month * 31 * 24 * 60 * 60 +
                                itemListRecord.items[i].dateTime.day * 24 * 60 * 60 +
                                itemListRecord.items[i].dateTime.hour * 60 * 60 +
                                itemListRecord.items[i].dateTime.minute * 60 +
                                itemListRecord.items[i].dateTime.second;
                        item.code = NetworkUtils.bytesToString(itemListRecord.items[i].nameBytes);
                        item.deviceKey = NetworkUtils.bytesToString(itemListRecord.items[i].phone);
                        // Maps the signed type byte to a title. Values above 0x7F need byte casts.
                        // Four cases and the default drop the entry with continue when
                        // nearbyEnabled is off.
                        switch (itemListRecord.items[i].type) {
                            case 0x01:
                                item.title = "區域一警報";
                                break;
                            case 0x02:
                                item.title = "區域二警報";
                                break;
                            case 0x03:
                                item.title = "低電量警報";
                                break;
                            case 0x04:
                                item.title = "全區警報";
                                break;
                            case 0x05:
                                item.title = "感應器連動";
                                break;
                            case 0x06:
                                item.title = "開關被打開";
                                break;
                            case 0x07:
                                item.title = "開關被關閉";
                                break;
                            case 0x08:
                                item.title = "開關復歸";
                                break;
                            case 0x09:
                                item.title = "SOS按鈕觸發";
                                break;
                            case 0x0A:
                                item.title = "防拆警報";
                                break;
                            case 0x0B:
                                item.title = "新增配件";
                                break;
                            case 0x0C:
                                item.title = "刪除配件";
                                break;
                            case 0x0D:
                                item.title = "新增攝影機";
                                break;
                            case 0x0E:
                                item.title = "刪除攝影機";
                                break;
                            case 0x0F:
                                item.title = "災害警報";
                                break;
                            case 0x10:
                                item.title = "設定全區佈防";
                                break;
                            case 0x11:
                                item.title = "新增中繼器";
                                break;
                            case 0x12:
                                item.title = "刪除中繼器";
                                break;
                            case 0x13:
                                item.title = "門被打開";
                                break;
                            case 0x14:
                                item.title = "門被關閉";
                                break;
                            case 0x15:
                                item.title = "門被鎖定";
                                break;
                            case 0x16:
                                item.title = "門被解除鎖定";
                                break;
                            case 0x17:
                                item.title = "區域三警報";
                                break;
                            case 0x18:
                                item.title = "區域四警報";
                                break;
                            case 0x19:
                                item.title = "連線異常";
                                // These two cases are the only ones that set typeIndex to 1 and
                                // give a detail text. All other cases leave detail null and
                                // typeIndex 0.
                                item.detail = "訊號不良，可能是電池電量不夠，請更換新電池或是距離主機太遠，可以移動主機位置靠近感應器";
                                typeIndex = 1;
                                break;
                            case 0x1A:
                                item.title = "連線恢復正常";
                                item.detail = "";
                                typeIndex = 1;
                                break;
                            case 0x1B:
                                item.title = "解除災害警報";
                                break;
                            case 0x1C:
                                item.title = "解除SOS按鈕觸發";
                                break;
                            case 0x1D:
                                // Inside the switch, continue applies to the for loop, so with the
                                // flag off the entry is dropped before the phone lookup.
                                if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                                    item.title = "警報觸發";
                                    break;
                                }
                                else {
                                    continue;
                                }
                            case 0x1E:
                                if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                                    item.title = "警報解除";
                                    break;
                                }
                                else {
                                    continue;
                                }
                            case 0x1F:
                                if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                                    item.title = "防拆解除";
                                    break;
                                }
                                else {
                                    continue;
                                }
                            case 0x20:
                                item.title = "設定區域一佈防";
                                break;
                            case 0x21:
                                if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                                    item.title = "電量充足";
                                    break;
                                }
                                else {
                                    continue;
                                }
                            case 0x22:
                                item.title = "門被停止";
                                break;
                            case 0x23:
                                item.title = "未佈防通知";
                                break;
                            case 0x24:
                                item.title = "電池狀態回復";
                                break;
                            case 0x25:
                                item.title = "防拆警報回復";
                                break;
                            case 0x26:
                                item.title = "未關門提醒";
                                break;
                            case 0x27:
                                item.title = "來客通知";
                                break;
                            case 0x28:
                                item.title = "火災警報";
                                break;
                            case 0x29:
                                item.title = "瓦斯警報";
                                break;
                            case 0x2A:
                                item.title = "淹水警報";
                                break;
                            case 0x2B:
                                item.title = "狀態變化通知";
                                break;
                            case 0x30:
                                item.title = "設定區域二佈防";
                                break;
                            case 0x40:
                                item.title = "撤防";
                                break;
                            case 0x41:
                                item.title = "區域一撤防";
                                break;
                            case 0x42:
                                item.title = "區域二撤防";
                                break;
                            case 0x43:
                                item.title = "區域三撤防";
                                break;
                            case 0x44:
                                item.title = "區域四撤防";
                                break;
                            case 0x50:
                                item.title = "設定全區佈防失敗";
                                break;
                            case 0x5F:
                                item.title = "設定全區佈防失敗";
                                break;
                            // 0x60 and 0x6F share one title.
                            case 0x60:
                            case 0x6F:
                                item.title = "設定區域一佈防失敗";
                                break;
                            case 0x70:
                                item.title = "設定區域二佈防失敗";
                                break;
                            case 0x7F:
                                item.title = "設定區域二佈防失敗";
                                break;
                            case (byte) 0x80:
                                item.title = "設定區域三佈防";
                                break;
                            case (byte) 0x8F:
                                item.title = "設定區域三佈防失敗";
                                break;
                            case (byte) 0x90:
                                item.title = "設定區域四佈防";
                                break;
                            case (byte) 0x9F:
                                item.title = "設定區域四佈防失敗";
                                break;
                            case (byte) 0xA0:
                                item.title = "設定區域三佈防失敗";
                                break;
                            case (byte) 0xB0:
                                item.title = "設定區域四佈防失敗";
                                break;
                            default:
                                if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                                    // Unknown types are shown by their signed decimal value; for
                                    // example, 0xC3 prints as -61.
                                    item.title = "未定義旗標:" + Byte.toString(itemListRecord.items[i].type);
                                    break;
                                }
                                else {
                                    continue;
                                }
                        }

                        // Phone text that normalizes to an empty string has no owner. Otherwise
                        // only the first matching user record is read, and its nickname is cached
                        // only if non-empty; in that case any earlier cached name for the key
                        // stays in place.
                        if (PhoneNumberFormatter.normalizePhoneNumber(item.deviceKey, -1).equals("")) {
                            item.hasName = false;
                        }
                        else {
                            item.hasName = true;
                            AppDatabase.UserPhone[] userRecords = historyStore.queryUserPhones(item.deviceKey);
                            if (userRecords != null && userRecords.length > 0) {
                                if (!userRecords[0].nickname.isEmpty()) {
                                    deviceNames.put(item.deviceKey, userRecords[0].nickname);
                                }
                            }
                        }

                        // only connection events are added to the list
                        if (typeIndex == 1) {
                            // Marks that the bookmark must move in onStop.
                            dataChanged = true;
                            historyAdapter.items.add(item);
                            // The list is re-sorted after each add, newest first. The comparator
                            // returns only the sign of o2 minus o1, because casting the long
                            // difference to int could flip its sign. For example, with timestamps
                            // 5 and 9, compare(5, 9) gets a diff of 4 and returns 1, so 9 comes
                            // first.
                            Collections.sort(historyAdapter.items, new Comparator<HistoryItem>() {
                                @Override
                                public int compare(HistoryItem o1, HistoryItem o2) {
                                    long diff = o2.timestamp - o1.timestamp;
                                    if (diff == 0) {
                                        return 0;
                                    }
                                    return diff > 0L ? 1 : -1;
                                }
                            });
                        }
                    }
                }
                // Runs after every parsed list reply, including the end marker.
                historyAdapter.notifyDataSetChanged();
            }
        }
    };
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            if (node == null) {
                return;
            }

            // A successful connect ends any reconnect attempt, so the next failure starts a new
            // waiter.
            pendingRequest = null;
            loadingDialog.dismissProgress();

            ActivityUserHGBoxWAHistorySensor.this.node = node;
            ActivityUserHGBoxWAHistorySensor.this.kind = kind;

            int connectStatus = NetClient.getInstance().getServiceState();
            // Only service states 2 and 3 start polling; for other states the screen just keeps
            // the connection.
            if (connectStatus == 0x02 || connectStatus == 0x03) {

                // The old poller is stopped, and this thread spins until the old one exits, so two
                // pollers never share retryCount.
                if (workerThread != null && workerThread.isAlive()) {
                    workerThread.interrupt();
                    stopped = true;
                    while(true) {
                        if (workerThread.isAlive()) {
                            continue;
                        }
                        break;
                    }
                }

                workerThread = null;
                stopped = false;
                // Zero makes the new poller send on its first tick.
                retryCount = 0;
                workerThread = new Thread(historyPoller);
                workerThread.start();
                // The spinner closes by itself after 5000 ms, or earlier through the end-marker
                // reply.
                loadingDialog.showSpinnerTimed(5000L);
            }
        }

        @Override
        public void onLargeDataFail(String identifier, int type) {
        }

        @Override
        public void onConnectFail(int error, GuardedConnection.SessionData node, int kind) {
            if (node == null) {
                return;
            }
            // Failures for another session, matched by timestamp, or for another kind are ignored.
            if (node.timestamp != ActivityUserHGBoxWAHistorySensor.this.node.timestamp) {
                return;
            }
            if (ActivityUserHGBoxWAHistorySensor.this.kind != kind) {
                return;
            }
            stopped = true;
            if (workerThread != null && workerThread.isAlive()) {
                workerThread.interrupt();
            }

            // The list goes back to the saved baseline, which drops rows from this attempt's
            // replies.
            historyAdapter.items.clear();
            historyAdapter.items.addAll(historyItems);
            historyAdapter.notifyDataSetChanged();

            // If a waiter already exists, this failure is its retry failing, and 10000 is added to
            // mark it. For example, error 5 becomes 10005, and the alert shows the text for 5.
            // Errors already at 10000 or above also go to the alert.
            if (pendingRequest != null) {
                error += 10000;
            }

            if (error >= 10000) {
                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(dismissListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), error - 10000));
            }
            else if (pendingRequest == null || !pendingRequest.isRunning()) {
                if (!loadingDialog.isProgressShowing()) {
                    loadingDialog.showSpinner();
                }
                long[] creators = new long[1];
                creators[0] = device.macAddress;
                pendingRequest = new ConnectWaiter(ActivityUserHGBoxWAHistorySensor.this, error,
                        ActivityUserHGBoxWAHistorySensor.this.node, ActivityUserHGBoxWAHistorySensor.this.kind,
                        creators, receiveListener, connectListener);
                pendingRequest.start();
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_hgboxwa_sensor_history:
                    finish();
                    break;
                // Clear empties the shown rows, the baseline and the stored history. indexItem
                // stays in memory, so startTime is unchanged and the next fetch still begins at
                // the old bookmark.
                case R.id.imgClear_user_hgboxwa_sensor_history:
                    historyAdapter.items.clear();
                    historyItems.clear();
                    historyStore.deleteSensorHistory(accountId);
                    historyAdapter.notifyDataSetChanged();
                    break;
                // Setting retryCount to 0 makes a running poller send on its next tick. A new
                // thread starts only when none is alive.
                case R.id.imgTool2_user_hgboxwa_sensor_history:
                    loadingDialog.showSpinnerTimed(5000L);
                    retryCount = 0;
                    if (workerThread == null || !workerThread.isAlive()) {
                        stopped = false;
                        workerThread = new Thread(historyPoller);
                        workerThread.start();
                    }
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    /**
     * Negative button of the loading and alert dialogs. It ends the screen with -77, the same code
     * onActivityResult and onResume use to close the chain.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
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
            switch (msg.what) {
                case 0:
                    loadingDialog.dismissProgress();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on workerThread. It sends the window request whenever retryCount is 0, then counts 50
     * ms ticks until the counter wraps back to 0 and sends again.
     */
    Runnable historyPoller = new Runnable() {
        @Override
        public void run() {
            for (;;) {
                // Thread.interrupted clears the flag as it reads it, so each stopper also sets
                // stopped.
                if (Thread.interrupted()) {
                    break;
                }
                if (stopped) {
                    break;
                }
                if (retryCount == 0){
                    NetMessage msg = new NetMessage();
                    msg.flags = 0;
                    msg.flags2 = (byte) 0xB6;
                    NetMessage.StatusBlock2 historyRequest = new NetMessage.StatusBlock2();
                    // The header identifies the target unit from the DEVICE record.
                    historyRequest.header.sessionId = device.sequence;
                    historyRequest.header.timestamp = device.macAddress;
                    historyRequest.header.flags = device.kind;
                    historyRequest.header.port = device.deviceTypeCode;
                    // The reply echoes this stamp, and onRecv matches on it.
                    historyRequest.timestamp = deviceId;
                    // Start fields of the window. Calendar months count from zero, so 1 is added
                    // to send 1 to 12.
                    historyRequest.code = (short) startTime.get(Calendar.YEAR);
                    historyRequest.level = (byte) (startTime.get(Calendar.MONTH) + 1);
                    historyRequest.mode = (byte) startTime.get(Calendar.DAY_OF_MONTH);
                    historyRequest.flagA = (byte) startTime.get(Calendar.HOUR_OF_DAY);
                    historyRequest.flagB = (byte) startTime.get(Calendar.MINUTE);
                    historyRequest.flagC = (byte) startTime.get(Calendar.SECOND);

                    // End fields of the window, laid out the same way.
                    historyRequest.count = (short) endTime.get(Calendar.YEAR);
                    historyRequest.typeA = (byte) (endTime.get(Calendar.MONTH) + 1);
                    historyRequest.typeB = (byte) endTime.get(Calendar.DAY_OF_MONTH);
                    historyRequest.typeC = (byte) endTime.get(Calendar.HOUR_OF_DAY);
                    historyRequest.typeD = (byte) endTime.get(Calendar.MINUTE);
                    historyRequest.typeE = (byte) endTime.get(Calendar.SECOND);
                    if (accountIdBytes != null) {
                        // Arrays.copyOf truncates or zero-pads to exactly 11 bytes. Without
                        // account bytes, the field keeps its default.
                        historyRequest.reserved = Arrays.copyOf(accountIdBytes, 11);
                    }
                    msg.buffer = historyRequest.toBytes();
                    msg.subtype = 0x36;
                    // Before each send, the adapter list is reset on the main thread to the saved
                    // baseline, so a resend's replies do not pile onto the previous send's rows.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            historyAdapter.items.clear();
                            historyAdapter.items.addAll(historyItems);
                            historyAdapter.notifyDataSetChanged();
                        }
                    });
                    NetClient.getInstance().sendData(msg.toBytes());
                    AppLogger.logInfo("ActivityUserHGBoxWAHistorySensor", "send history");

                    // After a send the counter climbs from 1 to 801, wraps to 0 one tick later and
                    // triggers the next send. That is about 802 ticks, or roughly 40 seconds,
                    // between requests when no replies arrive.
                    retryCount++;
                }
                else {
                    if (retryCount > 800) {
                        retryCount = 0;
                    } else {
                        ++retryCount;
                    }
                }
                // Checked again so a stop during the send skips one more sleep.
                if (stopped) {
                    break;
                }
                try {
                    // The 50 ms tick. An interrupt during sleep is caught here and clears the
                    // flag, so the loop then ends only through stopped.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
