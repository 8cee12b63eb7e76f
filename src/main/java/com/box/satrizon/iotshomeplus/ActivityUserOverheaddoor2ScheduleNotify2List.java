/*
 * Shows a device's notify schedules in a list, loads them over a network session and writes edits
 * back before the screen closes. onResume connects through NetClient, onConnectComplete sends a
 * query, and dataListener merges the entries that come back into the adapter's shared items list.
 * Adding, editing and deleting change that same list through the setup screen and the context
 * menu, and each change sets scheduleChanged. On back with changes, resendListener starts sendTask
 * on a worker thread, and dataListener's ack handling advances it until the closing packet is
 * acked and the activity finishes. onPause stops the worker, disconnects and drops any pending
 * reconnect.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Results for the caller are RESULT_OK with DEVICE after a completed send, RESULT_CANCELED when
 * the user discards changes, and -77 when the screen closes on an error alert, on tool2 or on a
 * repeated resume. onActivityResult passes on any code of -77 or below unchanged.
 */
public class ActivityUserOverheaddoor2ScheduleNotify2List extends Activity {
    /**
     * Its sequence, macAddress and kind are compared with incoming packet headers and copied into
     * outgoing ones. It is replaced by the DEVICE extra returned from the setup screen.
     */
    DeviceRecord device;
    /**
     * Session kind from the KIND extra, overwritten on each connect. With 0 no connection is
     * opened, the query is skipped, back leaves directly and two fixed entries are shown.
     */
    private int kind;
    /**
     * Client id built from the local address in onCreate. The query sends it as serial, and a list
     * reply is only taken when its stamp carries the same value.
     */
    private long userId;

    /**
     * -1 when the setup screen was opened to add an entry, otherwise the list position being
     * edited; onActivityResult reads it to choose between appending and overwriting.
     */
    private int editIndex;
    private ScheduleAdapter adapter;
    private Thread worker;
    /**
     * Written from the UI and network callbacks and read by the worker loop between sleeps;
     * volatile so the worker sees the change.
     */
    private volatile boolean stopRequested;
    /**
     * Counts 25 ms loop passes since the last send. A packet goes out only when this is 0, and it
     * wraps to 0 after 40 passes, so an unacked packet repeats about once a second; an ack resets
     * it to 0 so the next block goes out at once.
     */
    private int idleTicks;
    /**
     * Number of the next block to build, advanced after each build. Once all blocks are built it
     * becomes -1, and the next packet is the closing one with level 0.
     */
    private int sendIndex;
    /**
     * Set to sendIndex by a positive ack. sendTask builds a new packet only when the two are equal
     * and otherwise resends the last one.
     */
    private int ackIndex;
    private int sentCount;
    private int ackCount;
    /**
     * sentCount counts transmissions and ackCount acks, and firstSend holds sentCount when the
     * current packet was built. Example: the first packet (firstSend 0) goes out twice, and its
     * first ack (ackCount 1 > 0) is taken. The next packet gets firstSend 2, so the late ack for
     * the duplicate (ackCount 2, not > 2) is dropped.
     */
    private int firstSend;
    /**
     * Set by add, edit and delete; while true, back asks whether to send the list to the device.
     */
    private boolean scheduleChanged;
    /**
     * True after the first onResume. A later onResume finishes with -77 unless onActivityResult
     * cleared this flag on return from the setup screen.
     */
    private boolean resumed;
    private Receive_Foreground foreground;
    private int orientation = -1;
    /**
     * Set on return from the setup screen so the reconnect that follows does not query again and
     * overwrite local edits; onConnectComplete clears it.
     */
    private boolean suppressQuery;
    /**
     * Non-null while a reconnect waiter exists. A successful connect or onPause clears it, and a
     * failure while it is set is reported instead of retried.
     */
    private ConnectWaiter retryConnect;
    private DialogHelper progressDialog;
    GuardedConnection.SessionData node;
    /**
     * Handles packets for the current session. Only packets with data[1] equal to 0 are used, and
     * data[2] selects the packet type.
     */
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int subtype) {
            // Packets for another kind are dropped, as are kinds 1 and 3 when no session node is
            // given.
            if (kind != ActivityUserOverheaddoor2ScheduleNotify2List.this.kind)
                return;
            else if (kind == 1 && node == null)
                return;
            else if (kind == 3 && node == null)
                return;
            if (data[1] == 0) {
                if (data[2] == -39) {
                    NetMessage msg = new NetMessage(data);
                    NetMessage.ListPacket item = new NetMessage.ListPacket();
                    item.fromBytes(msg.buffer);
                    // A list reply counts only if its header carries this device's sequence,
                    // address and kind, and its stamp carries this client's id.
                    if (item.header.sessionId != device.sequence || item.header.timestamp != device.macAddress || item.header.flags != device.kind)
                        return;
                    if (item.stamp != userId)
                        return;
                    // level is the number of entries in the reply; with 0 there are no schedules,
                    // so only the spinner is closed.
                    if (item.level == 0) {
                        progressDialog.dismissProgress();
                        return;
                    }
                    // At most five slots are read, and no more than level of them. For example,
                    // level 3 examines slots 0 to 2. A slot whose index is outside 0 to 9, or
                    // whose action is not 0 to 4, is skipped.
                    for (int i=0, j=0;i<5&&j<item.level;i++) {
                        j++;
                        if (item.items[i].index < 0 || item.items[i].index >= 10)
                            continue;
                        else if (item.items[i].action == 0 || item.items[i].action == 1 || item.items[i].action == 2 ||
                                item.items[i].action == 3 || item.items[i].action == 4) {
                        }
                        else continue;

                        // An entry whose index is already in the list overwrites that item;
                        // otherwise it is appended. Because of this, a repeated reply does not
                        // create duplicates.
                        boolean flag = true;
                        for (int k=0;k<adapter.items.size();k++) {
                            NetMessage.GroupEntry consumer = adapter.items.get(k);
                            if (consumer.index == item.items[i].index) {
                                consumer.copyFrom(item.items[i]);
                                flag = false;
                                break;
                            }
                        }
                        if (flag)	{
                            NetMessage.GroupEntry consumer = new NetMessage.GroupEntry();
                            consumer.copyFrom(item.items[i]);
                            adapter.items.add(consumer);
                        }
                        continue;
                    }
                    adapter.notifyDataSetChanged();
                    progressDialog.dismissProgress();
                    return;
                }
                else
                if (data[2] == 28 || data[2] == 66) {
                    NetMessage msg = new NetMessage(data);
                    NetMessage.StatusPacket item = new NetMessage.StatusPacket();
                    item.fromBytes(msg.buffer);
                    if (ActivityUserOverheaddoor2ScheduleNotify2List.this.node != null &&
                            ActivityUserOverheaddoor2ScheduleNotify2List.this.kind != 0) {
                        if (item.header.sessionId == device.sequence && item.header.timestamp == device.macAddress && item.header.flags == device.kind)
                            device.loadFromStatusPacket(item);
                    }
                    return;
                }
                else
                if (data[2] == 118) {
                    NetMessage msg = new NetMessage(data);
                    NetMessage.FlagBlock item = new NetMessage.FlagBlock();
                    item.fromBytes(msg.buffer);
                    if (item.flag != 0)
                        return;
                    if (device.sequence != item.header.sessionId || device.macAddress != item.header.timestamp)
                        return;
                    progressDialog.dismissProgress();
                    stopRequested = true;
                    if (worker != null && worker.isAlive())
                        worker.interrupt();
                }
                else
                if (data[2] == -37) {
                    NetMessage msg = new NetMessage(data);
                    NetMessage.LargeRecord item = new NetMessage.LargeRecord();
                    item.fromBytes(msg.buffer);
                    AppLogger.logInfo("ActivityUserOverheaddoor2ScheduleNotify2List", "Recv Set Schedule Ack:" + sendIndex + " res:" + (int) item.minor);
                    ackCount++;
                    // An ack answering a copy sent before the current packet was built is ignored.
                    if (item.minor > 0 && ackCount > firstSend) {
                        // While sendIndex is still 0 or more, the acked packet was a data block.
                        // Zeroing idleTicks makes the worker build and send the next packet on its
                        // next pass.
                        ackIndex = sendIndex;
                        if (sendIndex >= 0) {
                            idleTicks = 0;
                            return;
                        }
                        // sendIndex -1 means the acked packet was the closing one. If the worker
                        // is still running, it is stopped and the screen returns RESULT_OK with
                        // the device.
                        if (worker != null && worker.isAlive()) {
                            worker.interrupt();
                            stopRequested = true;
                            Intent intent = new Intent();
                            intent.putExtra("DEVICE", device);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        progressDialog.dismissProgress();
                    }
                    return;
                }
                else
                if (data[2] == 126) {
                    if (ActivityUserOverheaddoor2ScheduleNotify2List.this.kind != 2)
                        return;
                    NetMessage msg = new NetMessage(data);
                    NetMessage.LargeRecord item = new NetMessage.LargeRecord();
                    item.fromBytes(msg.buffer);
                    if (item.minor != 1)
                        return;
                    if (item.id != ActivityUserOverheaddoor2ScheduleNotify2List.this.node.timestamp)
                        return;
                    progressDialog.dismissProgress();
                    stopRequested = true;
                    if (worker != null && worker.isAlive())
                        worker.interrupt();
                }
                else
                    return;
                // Reached only after type 118 or 126. The alert shows ConnectFailText code 4, and
                // its negative button finishes the screen with -77.
                progressDialog.setNegativeListener(finishListener);
                progressDialog.setPositiveListener(null);
                progressDialog.showAlert(true, getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), 4));
            }
        }

        @Override
        public void onLargeDataRecv(String id, int code, byte[] data) {
        }

    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            // A completion without a node is ignored, so a pending retryConnect stays set.
            if (node == null)
                return;
            retryConnect = null;
            progressDialog.dismissProgress();
            ActivityUserOverheaddoor2ScheduleNotify2List.this.node = node;
            ActivityUserOverheaddoor2ScheduleNotify2List.this.kind = kind;
            int state = NetClient.getInstance().getServiceState();
            // Only service states 2 and 3 lead to the query. Any other state stops the worker and
            // shows the error-mode alert, which finishes the screen.
            if (state == 2 ||
                    state == 3) {
                if (!suppressQuery) {
                    sendScheduleQuery();
                    // The 8 s spinner is closed by a list reply, including an empty one.
                    progressDialog.showSpinnerTimed(8000L);
                }
                suppressQuery = false;
                return;
            }
            stopRequested = true;
            if (worker != null && worker.isAlive())
                worker.interrupt();
            progressDialog.dismissProgress();
            progressDialog.setNegativeListener(finishListener);
            progressDialog.setPositiveListener(null);
            progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
        }

        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData node, int kind) {
            // Failures for another node timestamp or kind are ignored.
            if (node == null || node.timestamp != ActivityUserOverheaddoor2ScheduleNotify2List.this.node.timestamp ||
                    ActivityUserOverheaddoor2ScheduleNotify2List.this.kind != kind)
                return;
            stopRequested = true;
            if (worker != null && worker.isAlive())
                worker.interrupt();
            // The list is emptied, because a later connect reloads it from the device.
            if (adapter != null) {
                adapter.items.clear();
                adapter.notifyDataSetChanged();
            }
            // codes of 10000 and above mark a failure while a reconnect was already pending
            if (retryConnect != null)
                code += 10000;
            // A first failure starts a ConnectWaiter with the same listeners. For example, code 3
            // with no waiter pending stays 3 and starts a waiter. If code 3 arrives while
            // retryConnect is still set, it becomes 10003, and the alert shows ConnectFailText for
            // 3.
            if (code < 10000) {
                if (retryConnect == null || !retryConnect.isRunning()) {
                    if (!progressDialog.isProgressShowing())
                        progressDialog.showSpinner();
                    retryConnect = new ConnectWaiter(ActivityUserOverheaddoor2ScheduleNotify2List.this, code, ActivityUserOverheaddoor2ScheduleNotify2List.this.node,
                            ActivityUserOverheaddoor2ScheduleNotify2List.this.kind, new long[] { device.macAddress }, dataListener, connectListener);
                    retryConnect.start();
                }
            }
            else {
                progressDialog.dismissProgress();
                progressDialog.setNegativeListener(finishListener);
                progressDialog.setPositiveListener(null);
                progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), code-10000));
            }
        }

        @Override
        public void onLargeDataFail(String id, int code) {
        }

    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_common_list:
                    onBackPressed();
                    break;

                case R.id.imgTool2_user_common_list:
                    setResult(-77);
                    ActivityUserOverheaddoor2ScheduleNotify2List.this.finish();
                    break;

                case R.id.imgTool3_user_common_list:
                    // Five entries is the limit because sendTask copies only the first five items
                    // into its packet.
                    if (adapter.items.size() >= 5) {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_commonSetupLimit), Toast.LENGTH_SHORT).show();
                    } else {
                        // editIndex -1 together with a null SCHEDULE extra opens the setup screen
                        // for a new entry.
                        editIndex = -1;
                        Intent intent = new Intent(ActivityUserOverheaddoor2ScheduleNotify2List.this,
                                ActivityUserOverheaddoor2ScheduleNotify2Setup.class);
                        intent.putExtra("NODE", node);
                        intent.putExtra("KIND", kind);
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("SCHEDULE", (Serializable) null);
                        startActivityForResult(intent, 42);
                    }
                    break;
            }
        }

    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The item itself is passed as SCHEDULE, and editIndex records where the returned copy
            // goes.
            NetMessage.GroupEntry consumer = adapter.items.get(position);
            editIndex = position;
            Intent intent = new Intent(ActivityUserOverheaddoor2ScheduleNotify2List.this, ActivityUserOverheaddoor2ScheduleNotify2Setup.class);
            intent.putExtra("NODE", node);
            intent.putExtra("KIND", kind);
            intent.putExtra("DEVICE", device);
            intent.putExtra("SCHEDULE", consumer);
            startActivityForResult(intent, 42);
        }
    };

    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
            // The single entry has id 0, which onContextItemSelected treats as delete.
            menu.add(0, 0, 0, getString(R.string.dialog_title_delete));
        }

    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        switch (item.getItemId()) {
            case 0:
                if (adapter != null) {
                    int index = 0;
                    // After removal the remaining items are renumbered from 0, so indexes stay
                    // contiguous. For example, removing position 1 of indexes 0, 1, 2 leaves 0, 1.
                    // The device is only updated when the user confirms on back.
                    adapter.items.remove(position);
                    for (NetMessage.GroupEntry consumer : adapter.items)
                        consumer.index = (byte) index++;
                    adapter.notifyDataSetChanged();
                    scheduleChanged = true;
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Registered by resendListener for the 17 s send dialog. It stops the worker and shows a
     * timeout alert that finishes the screen.
     */
    DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener()
    {
        @Override
        public void onTimeout() {
            stopRequested = true;
            if (worker != null && worker.isAlive())
                worker.interrupt();
            progressDialog.dismissProgress();
            progressDialog.setNegativeListener(finishListener);
            progressDialog.setNeutralListener(null);
            progressDialog.setPositiveListener(null);
            progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }

    };

    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            ActivityUserOverheaddoor2ScheduleNotify2List.this.finish();
        }

    };

    /**
     * Starts sending the list. Items are renumbered by position first, any running worker is
     * stopped before a new one starts so only one sendTask runs, and the 17 s timed message ends
     * with timeoutListener if no closing ack arrives.
     */
    DialogInterface.OnClickListener resendListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            for (int i = 0; i < adapter.items.size(); i++) {
                NetMessage.GroupEntry y = adapter.items.get(i);
                y.index = (byte) i;
            }
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
                stopRequested = true;
                while (worker.isAlive());
            }
            worker = null;
            stopRequested = false;
            sendIndex = 0;
            ackIndex = 0;
            worker = new Thread(sendTask);
            worker.start();
            progressDialog.setTimeoutListener(timeoutListener);
            progressDialog.showMessageTimed("", 17000L);
        }

    };

    /**
     * Discards the edits and leaves with RESULT_CANCELED.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(RESULT_CANCELED);
            ActivityUserOverheaddoor2ScheduleNotify2List.this.finish();
        }

    };
    /**
     * Asks the device for its schedule list. The header comes from device.storeStamp, serial
     * carries userId for the reply check, and count is 0. With kind 0 nothing is sent.
     */
    private void sendScheduleQuery() {
        if (kind == 0)
            return;

        NetMessage msg = new NetMessage();
        msg.flags = 0;
        msg.flags2 = -40;
        NetMessage.Item item = new NetMessage.Item();
        device.storeStamp(item.header);
        item.serial = userId;
        item.count = 0;
        msg.buffer = item.serialize();
        msg.subtype = 28;
        NetClient.getInstance().sendData(msg.toBytes());
    }

    // sends the schedules in blocks of five, repeating each block until it is acknowledged
    Runnable sendTask = new Runnable() {
        // Size of the fixed batch and of each block in the packet.
        int batchSize = 5;

        @Override
        public void run() {
            NetMessage msg = new NetMessage();
            // Up to five items are copied into the batch. Unused slots get their slot number as
            // index and action 0xFF; for example, with two items, slots 2 to 4 are filled that
            // way.
            int count = adapter.items.size() >= batchSize ? batchSize : adapter.items.size();
            NetMessage.GroupEntry[] batch = new NetMessage.GroupEntry[batchSize];
            for (int i=0;i<batchSize;i++) {
                batch[i] = new NetMessage.GroupEntry();
                if (i<count) {
                    NetMessage.GroupEntry consumer = adapter.items.get(i);
                    batch[i].copyFrom(consumer);
                }
                else {
                    batch[i].index = (byte) i;
                    batch[i].action = (byte) 0xFF;
                }
            }
            sendIndex = 0;
            ackIndex = 0;
            idleTicks = 0;
            sentCount = 0;
            ackCount = 0;
            firstSend = 0;
            // Number of five-entry blocks in the batch. 5 / 5 = 1 with no remainder gives 1, so
            // one data packet is followed by one closing packet.
            int total = (batchSize / 5) + ((batchSize % 5) != 0 ? 1 : 0);
            while (!Thread.interrupted() && !stopRequested) {
                if (idleTicks == 0) {
                    // A new packet is built only after the previous one was acked, or on the first
                    // pass, when both indexes start at 0.
                    if (sendIndex == ackIndex) {
                        firstSend = sentCount;
                        msg.flags = 0;
                        msg.flags2 = -38;
                        NetMessage.ListPacket item = new NetMessage.ListPacket();
                        item.header.sessionId = device.sequence;
                        item.header.timestamp = device.macAddress;
                        item.header.flags = device.kind;
                        item.header.port = device.deviceTypeCode;
                        item.stamp = userId;
                        item.kind = 0;
                        // After the last block, sendIndex becomes -1 and level 0 marks the closing
                        // packet, whose ack finishes the screen.
                        if (sendIndex >= total)
                            sendIndex = -1;
                        if (sendIndex >= 0) {
                            item.level = 5;
                            for (int i=0;i<5;i++) {
                                // Block numbers map to item indexes, so block 0 carries indexes 0
                                // to 4.
                                int index = sendIndex*5+i;
                                item.items[i].copyFrom(batch[index]);
                                item.items[i].index = (byte) index;
                            }
                            sendIndex++;
                        }
                        else item.level = 0;
                        msg.buffer = item.toBytes();
                        msg.subtype = (byte) 0xE0;
                    }
                    // When no new packet was built, the previous msg is sent again unchanged.
                    NetClient.getInstance().sendData(msg.toBytes());
                    sentCount++;
                    AppLogger.logInfo("ActivityUserOverheaddoor2ScheduleNotify2List", "Send Set Schedule : " + sendIndex);
                    idleTicks++;
                }
                else {
                    idleTicks++;
                    // After 40 quiet passes the last packet is sent again on the next pass.
                    if (idleTicks >= 40) {
                        idleTicks = 0;
                    }
                }
                if (stopRequested)
                    break;
                // An interrupt during sleep is caught here, which clears the interrupt flag. The
                // loop then ends only through stopRequested.
                try {
                    Thread.sleep(25L);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (stopRequested)
                    break;
            }
        }

    };

    /**
     * items is the list owned by the activity and changed in place by the listeners, so each
     * change is followed by notifyDataSetChanged.
     */
    public class ScheduleAdapter extends BaseAdapter {
        public ArrayList<NetMessage.GroupEntry> items;
        private LayoutInflater inflater;

        public ScheduleAdapter(Context context, ArrayList<NetMessage.GroupEntry> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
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

        @SuppressLint({ "InflateParams", "ViewHolder" })
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated for every call, and the recycled view is not used.
            view = inflater.inflate(R.layout.item_overheaddoor2_schedule2, null);
            TextView txtStartTime = (TextView) view.findViewById(R.id.txtStartTime_item_overheaddoor2_schedule2);
            TextView txtEndTime = (TextView) view.findViewById(R.id.txtEndTime_item_overheaddoor2_schedule2);
            TextView txtName = (TextView) view.findViewById(R.id.txtName_item_overheaddoor2_schedule2);
            TextView txtRelayAction = (TextView) view.findViewById(R.id.txtRelayIndex_item_overheaddoor2_schedule2);
            TextView txtWeekMon = (TextView) view.findViewById(R.id.txtWeekMon_item_overheaddoor2_schedule2);
            TextView txtWeekTue = (TextView) view.findViewById(R.id.txtWeekTus_item_overheaddoor2_schedule2);
            TextView txtWeekWeb = (TextView) view.findViewById(R.id.txtWeekWed_item_overheaddoor2_schedule2);
            TextView txtWeekThu = (TextView) view.findViewById(R.id.txtWeekThu_item_overheaddoor2_schedule2);
            TextView txtWeekFri = (TextView) view.findViewById(R.id.txtWeekFri_item_overheaddoor2_schedule2);
            TextView txtWeekSat = (TextView) view.findViewById(R.id.txtWeekSat_item_overheaddoor2_schedule2);
            TextView txtWeekSun = (TextView) view.findViewById(R.id.txtWeekSun_item_overheaddoor2_schedule2);
            String szStartTime;
            String szEndTime;
            NetMessage.GroupEntry consumer = items.get(position);
            // Hours and minutes are zero-padded in US digits, so 9 and 10 give 09:10.
            szStartTime = String.format(Locale.US, "%02d", consumer.startHour) + ":" +
                    String.format(Locale.US, "%02d", consumer.startMinute);
            szEndTime = String.format(Locale.US, "%02d", consumer.endHour) + ":" +
                    String.format(Locale.US, "%02d", consumer.endMinute);

            txtStartTime.setText(szStartTime);
            txtEndTime.setText(szEndTime);
            txtName.setText(NetworkUtils.bytesToString(consumer.nameBytes));
            txtRelayAction.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_notify));

            // day bits: Sunday = 1, Monday = 2 ... Saturday = 0x40
            if ((consumer.weekdays & 1) > 0) {
                txtWeekSun.setTextColor(0xFF000000);
            } else {
                txtWeekSun.setTextColor(0xFFD0D0D0);
            }
            if ((consumer.weekdays & 2) > 0) {
                txtWeekMon.setTextColor(0xFF000000);
            } else {
                txtWeekMon.setTextColor(0xFFD0D0D0);
            }
            if ((consumer.weekdays & 4) > 0) {
                txtWeekTue.setTextColor(0xFF000000);
            } else {
                txtWeekTue.setTextColor(0xFFD0D0D0);
            }
            if ((consumer.weekdays & 8) > 0) {
                txtWeekWeb.setTextColor(0xFF000000);
            } else {
                txtWeekWeb.setTextColor(0xFFD0D0D0);
            }
            if ((consumer.weekdays & 0x10) > 0) {
                txtWeekThu.setTextColor(0xFF000000);
            } else {
                txtWeekThu.setTextColor(0xFFD0D0D0);
            }
            if ((consumer.weekdays & 0x20) > 0) {
                txtWeekFri.setTextColor(0xFF000000);
            } else {
                txtWeekFri.setTextColor(0xFFD0D0D0);
            }
            if ((consumer.weekdays & 0x40) > 0) {
                txtWeekSat.setTextColor(0xFF000000);
            } else {
                txtWeekSat.setTextColor(0xFFD0D0D0);
            }
            return view;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes of -77 or below from the setup screen close this screen with the same code.
        if (resultCode <= -77) {
            setResult(resultCode);
            ActivityUserOverheaddoor2ScheduleNotify2List.this.finish();
            return;
        }
        // Clearing resumed lets the next onResume reconnect instead of finishing. suppressQuery
        // keeps that reconnect from reloading the list over the edits.
        resumed = false;
        suppressQuery = true;
        switch (requestCode) {
            case 42:
                if (resultCode == RESULT_OK) {
                    if (data == null)
                        break;
                    Bundle bd = data.getExtras();
                    NetMessage.GroupEntry group = (NetMessage.GroupEntry) bd.getSerializable("SCHEDULE");
                    bd = data.getExtras();
                    DeviceRecord uiDevice = (DeviceRecord) bd.getSerializable("DEVICE");
                    if (uiDevice != null)
                        device = uiDevice;
                    if (group != null) {
                        // A new entry takes the current list size as its index; for example, the
                        // third entry gets 2.
                        if (editIndex == -1) {
                            group.index = (byte) adapter.items.size();
                            adapter.items.add(group);
                        } else {
                            // An editIndex beyond the list, as after a reload, leaves the list
                            // unchanged but still marks it changed.
                            if (editIndex < adapter.items.size()) {
                                NetMessage.GroupEntry consumer = adapter.items.get(editIndex);
                                consumer.copyFrom(group);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        scheduleChanged = true;
                    }
                }
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when nothing changed or kind is 0. Otherwise it asks: the negative button
        // sends the list and the positive button discards the changes.
        if (!scheduleChanged || kind == 0 ||
                device == null || adapter == null || adapter.items == null)
            super.onBackPressed();
        else {
            progressDialog.setNegativeListener(resendListener);
            progressDialog.setPositiveListener(cancelListener);
            progressDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation is only recorded here.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);
        progressDialog = new DialogHelper(this);
        progressDialog.setNegativeListener(finishListener);
        foreground = new Receive_Foreground(this);
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // With kind 0 and no DEVICE extra, a record is built from type code 302 so the header
        // fields exist.
        if (kind == 0 && device == null) {
            device = new DeviceRecord((short) 302);
        }
        worker = null;
        stopRequested = false;
        idleTicks = 0;
        sendIndex = 0;
        ackIndex = 0;
        scheduleChanged = false;
        resumed = false;
        ArrayList<NetMessage.GroupEntry> items = new ArrayList<>();
        suppressQuery = false;
        TextView txtTitle = (TextView) ActivityUserOverheaddoor2ScheduleNotify2List.this.findViewById(R.id.txtTitle_user_common_list);
        ListView lvMain = (ListView) findViewById(R.id.listviewMain_user_common_list);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
        ImageView imgTool2 = (ImageView) findViewById(R.id.imgTool2_user_common_list);
        ImageView imgTool3 = (ImageView) findViewById(R.id.imgTool3_user_common_list);
        txtTitle.setText(getString(R.string.act_user_smartplug_schedulelist_title));
        imgTool2.setVisibility(View.INVISIBLE);
        imgTool3.setImageResource(R.drawable.img_add);
        // Kind 0 gets two fixed entries: weekdays 0xF covers Sunday to Wednesday and 0x13 covers
        // Sunday, Monday and Thursday.
        if (kind == 0) {
            NetMessage.GroupEntry consumer, consumer2;
            consumer = new NetMessage.GroupEntry();
            consumer2 = new NetMessage.GroupEntry();
            consumer.index = 0;
            consumer.action = 0;
            consumer.startHour = 9;
            consumer.startMinute = 10;
            consumer.endHour = 22;
            consumer.endMinute = 50;
            consumer.weekdays = 0xF;
            consumer.nameBytes = Arrays.copyOf("工作中".getBytes(), 32);
            consumer2.index = 1;
            consumer2.action = 1;
            consumer2.startHour = 6;
            consumer2.startMinute = 30;
            consumer2.endHour = 11;
            consumer2.endMinute = 20;
            consumer2.weekdays = 0x13;
            consumer2.nameBytes = Arrays.copyOf("嫩逼羊".getBytes(), 32);
            items.add(consumer);
            items.add(consumer2);
        }

        // folds the address string into a numeric client id
        String ip = NetworkUtils.getLocalIpAddress(this);
        if (ip != null) {
            byte[] local = ip.getBytes();
            userId = 0L;
            for (int i=0;i<local.length;i++) {
                userId <<= 8;
                userId |= local[i];
            }
        }
        // The adapter wraps the same list the listeners change, and lvMain is given the
        // context-menu listener used for delete.
        lvMain.setAdapter(adapter = new ScheduleAdapter(getApplicationContext(), items));
        lvMain.setOnItemClickListener(itemClickListener);
        lvMain.setOnCreateContextMenuListener(contextMenuListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgTool2.setClickable(true);
        imgTool2.setOnClickListener(clickListener);
        imgTool3.setClickable(true);
        imgTool3.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The worker is stopped, the connection closed for a non-zero kind and any reconnect
        // waiter stopped. The next onResume then either reconnects from scratch or finishes.
        stopRequested = true;
        if (worker != null && worker.isAlive())
            worker.interrupt();
        progressDialog.dismissProgress();
        if (kind != 0)
            NetClient.getInstance().disconnect();
        foreground.unregister();
        if (retryConnect != null) {
            retryConnect.stop();
            retryConnect = null;
        }
        progressDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Send counters are reset so that a sendTask started later begins with the first block.
        stopRequested = false;
        idleTicks = 0;
        sendIndex = 0;
        ackIndex = 0;
        // On the first resume, and on the resume after the setup screen returns, the foreground
        // receiver is registered and a connection is opened for this device's address. Any other
        // resume finishes with -77.
        if (!resumed) {
            resumed = true;
            foreground.register();
            if (kind != 0) {
                long [] pendingCodes = new long[] { device.macAddress };
                NetClient.getInstance().connect(getApplicationContext(), node, kind, pendingCodes, dataListener, connectListener);
            }
        }
        else {
            setResult(-77);
            ActivityUserOverheaddoor2ScheduleNotify2List.this.finish();
            return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
