/*
 * Shows a fixed list of numbered credential slots for one lock device, such as cards and
 * fingerprints, and fills them from the device over NetClient. onCreate builds the empty slots
 * from the INFO_TYPE extra. onResume connects, and onConnectComplete starts a worker thread that
 * repeatedly sends a list request. onRecv then copies each returned entry into its slot by index.
 * Tapping a slot opens ActivityUserLockEyeSettingID and writes its returned entry back, while a
 * context-menu delete sends a setting message and clears the slot. The worker and the receive
 * callback share pollCount and the stopped flag, and resumed and active tie the network work to
 * the activity lifecycle.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserLockEyeSettingIDList extends Activity
{
    /**
     * Cleared in onActivityResult; while false, a later onConnectComplete dismisses the dialog but
     * does not start the poll worker.
     */
    private boolean active = true;
    private DialogManager dialog;
    private Receive_Foreground receiver;
    private ConnectWaiter connectTask;
    private Thread worker;
    /**
     * Set to stop the poll worker; it is volatile because the worker thread reads it while UI and
     * network callbacks write it.
     */
    private volatile boolean stopped;
    /**
     * Only records the last orientation seen in onConnectChanged; nothing else reads it.
     */
    private int lastOrientation = -1;
    /**
     * True after the first onResume; a second onResume without an onActivityResult in between
     * finishes the screen with -77.
     */
    private boolean resumed;
    /**
     * Slot chosen for deletion, kept so that handler message 1 can clear it after the delay.
     */
    private ListItem selectedItem;
    private SettingsStore helper;
    GuardedConnection.SessionData node;
    private int kind;
    /**
     * Tick counter for the poll worker: 0 means send a request now, and it counts up each 50 ms
     * sleep until it passes 800 and wraps back to 0.
     */
    private volatile int pollCount;
    private DeviceRecord device;
    private byte infoType;
    ListView listView;
    private IdListAdapter adapter;
    private int itemCount;

    NetClient.RecvListener recvListener = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] recvBuff, GuardedConnection.SessionData hostInfo, int connectType, int connID)
        {
            // Replies from another connection type are ignored, and types 1 and 3 also need a
            // host; only frames with 0x04 in byte 1 go further.
            if(connectType != kind) {
                return;
            }
            if(connectType == 1 && hostInfo == null) {
                return;
            }
            if(connectType == 3 && hostInfo == null) {
                return;
            }
            if(recvBuff[1] != 0x04) {
                return;
            }

            // Only 'P' frames carry an ID list; they are parsed into NetMessage.IdList before the
            // slots are updated.
            if(recvBuff[2] == 'P')
            {
                NetMessage.IdInfo info;
                NetMessage.IdList idList;
                NetMessage msg = new NetMessage(recvBuff);
                idList = new NetMessage.IdList();
                idList.parse(msg.buffer);

                if(adapter == null) {
                    return;
                }
                // Each reply pulls the counter back by 10 ticks (about 0.5 s at 50 ms a tick),
                // which delays the next resend; values of 10 or less are left as they are.
                synchronized(ActivityUserLockEyeSettingIDList.this) {
                    if(pollCount > 10) {
                        pollCount -= 10;
                    }
                }
                // An empty list ends polling: the worker is interrupted and flagged to stop, and
                // handler message 0 closes the busy dialog on the UI thread.
                if(idList.count == 0)
                {
                    if(worker != null) {
                        worker.interrupt();
                        stopped = true;
                        worker = null;
                    }
                    handler.sendEmptyMessage(0);
                } else {
                    for(int i = 0; i < idList.count; i++) {
                        info = idList.entries[i];
                        // Device entries use 1-based indexes, so entry index 5 lands in slot
                        // position 4; indexes outside the built slot range are skipped.
                        int pos = info.index - 1;
                        if(pos < 0 || pos >= adapter.items.size()) {
                            continue;
                        }
                        ListItem item = adapter.items.get(pos);
                        item.info = idList.entries[i];
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLargeDataRecv(String sn, int kind, byte[] data) {}
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {
        @Override
        public void onConnectFail(int af, GuardedConnection.SessionData session, int connectKind)
        {
            if(session == null) {
                return;
            }
            if(session.timestamp != node.timestamp) {
                return;
            }
            if(kind != connectKind) {
                return;
            }
            stopped = true;
            if(worker != null && worker.isAlive()) {
                worker.interrupt();
            }
            // failures reported while a reconnect attempt exists are offset by 10000
            if(connectTask != null) {
                af += 10000;
            }
            // Worked case: a first failure with af 3 and no ConnectWaiter starts one below; a
            // second failure while it exists becomes 10003, and the dialog shows the text for code
            // 3 with exitListener, which closes the screen.
            if(af < 10000) {
                if(connectTask != null && connectTask.isRunning()) {
                    return;
                }
            }
            if(af >= 10000)
            {
                dialog.dismiss();
                dialog.setPositiveListener(exitListener);
                dialog.setNegativeListener(null);
                dialog.showMessage(true, getString(R.string.dialog_title_message),
                        ConnectFailText.getConnectFailText(getApplicationContext(), af - 10000));
                return;
            }
            if(!dialog.isWaitingShown()) {
                dialog.showWaiting();
            }
            // ConnectWaiter gets the device MAC in a one-element array, the same form that
            // onResume passes to connect.
            long devID[] = new long[1];
            devID[0] = device.macAddress;
            connectTask = new ConnectWaiter(ActivityUserLockEyeSettingIDList.this, af, node, connectKind, devID, recvListener, connectListener);
            connectTask.start();
        }

        @Override
        public void onLargeDataFail(String sn, int kind) {}

        @Override
        public void onConnectComplete(GuardedConnection.SessionData hostInfo, int connectType)
        {
            if(hostInfo == null) {
                return;
            }
            connectTask = null;
            dialog.dismiss();
            node = hostInfo;
            kind = connectType;

            // Polling starts only when the service state is 2 or 3 and the screen is still active;
            // otherwise the dialog is just dismissed.
            int serviceState = NetClient.getInstance().getServiceState();
            if(serviceState != 2 && serviceState != 3) {
                return;
            }

            if(!active) {
                return;
            }

            // Any earlier worker is interrupted and waited on until it ends, so only one poll
            // thread runs against pollCount.
            if(worker != null && worker.isAlive())
            {
                worker.interrupt();
                stopped = true;
                while(worker.isAlive()) {

                }
            }
            worker = null;

            stopped = false;
            worker = new Thread(pollRunnable);
            worker.start();

            // A zero count makes the new worker send a list request at once; the 5-second busy
            // dialog covers the wait for the reply.
            pollCount = 0;
            dialog.showBusy(5000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);
        AppLogger.logInfo("ActivityUserLockEyeSettingIDList", "onCreate");

        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        infoType = getIntent().getByteExtra("INFO_TYPE", (byte)1);

        ImageView backImg = (ImageView)findViewById(R.id.imgBack_user_common_list);
        ImageView tool2 = (ImageView)findViewById(R.id.imgTool2_user_common_list);
        ImageView tool3 = (ImageView)findViewById(R.id.imgTool3_user_common_list);
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle_user_common_list);
        listView = (ListView)findViewById(R.id.listviewMain_user_common_list);

        txtTitle.setText("電子鎖設定");
        tool2.setVisibility(View.INVISIBLE);
        tool3.setVisibility(View.INVISIBLE);
        listView.setDivider(new ColorDrawable(Color.BLACK));
        listView.setDividerHeight(1);

        resumed = false;
        dialog = new DialogManager(this);
        receiver = new Receive_Foreground(this);
        dialog.setPositiveListener(exitListener);
        helper = new SettingsStore(getApplicationContext());

        ArrayList<ListItem> data = new ArrayList<ListItem>();

        // Slot counts: types 1, 2 and 7 get 100 slots when lockerTypeCode is 0x08 or 0x09, or else
        // 40, 20 and 30; types 3 to 6 and 8 get one slot each. Any other type leaves the list
        // empty.
        switch(infoType)
        {
            case 1:			// 卡片
            {
                if(device.extInfo.lockerTypeCode == 0x08 || device.extInfo.lockerTypeCode == 0x09) {
                    itemCount = 100;
                } else {
                    itemCount = 40;
                }
                for(int i = 0; i < itemCount; i++)
                {
                    ListItem item = new ListItem();
                    // Slot numbers start at 1, matching the 1-based index that onRecv and
                    // sendItemSetting use.
                    item.index = i + 1;
                    item.info.node = infoType;
                    data.add(item);
                }
                break;
            }
            case 2:			// 指紋
            {
                if(device.extInfo.lockerTypeCode == 0x08 || device.extInfo.lockerTypeCode == 0x09) {
                    itemCount = 100;
                } else {
                    itemCount = 20;
                }
                for(int i = 0; i < itemCount; i++)
                {
                    ListItem item = new ListItem();
                    item.index = i + 1;
                    item.info.node = infoType;
                    data.add(item);
                }
                break;
            }
            case 3:
            {
                itemCount = 1;
                for(int i = 0; i < itemCount; i++)
                {
                    ListItem item = new ListItem();
                    item.index = i + 1;
                    item.info.node = infoType;
                    data.add(item);
                }
                break;
            }
            case 4:
            {
                itemCount = 1;
                for(int i = 0; i < itemCount; i++)
                {
                    ListItem item = new ListItem();
                    item.index = i + 1;
                    item.info.node = infoType;
                    data.add(item);
                }
                break;
            }
            case 5:
            {
                itemCount = 1;
                for(int i = 0; i < itemCount; i++)
                {
                    ListItem item = new ListItem();
                    item.index = i + 1;
                    item.info.node = infoType;
                    data.add(item);
                }
                break;
            }
            case 6:
            {
                itemCount = 1;
                for(int i = 0; i < itemCount; i++)
                {
                    ListItem item = new ListItem();
                    item.index = i + 1;
                    item.info.node = infoType;
                    data.add(item);
                }
                break;
            }
            case 7:
            {
                if(device.extInfo.lockerTypeCode == 0x08 || device.extInfo.lockerTypeCode == 0x09) {
                    itemCount = 100;
                } else {
                    itemCount = 30;
                }
                for(int i = 0; i < itemCount; i++)
                {
                    ListItem item = new ListItem();
                    item.index = i + 1;
                    item.info.node = infoType;
                    data.add(item);
                }
                break;
            }
            case 8:
            {
                itemCount = 1;
                for(int i = 0; i < itemCount; i++)
                {
                    ListItem item = new ListItem();
                    item.index = i + 1;
                    item.info.node = infoType;
                    data.add(item);
                }
                break;
            }
        }

        // The adapter keeps this same list, so the slot updates in onRecv and onActivityResult
        // show after notifyDataSetChanged.
        adapter = new IdListAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Types 3 and 6 get no long-press menu, so their single slot cannot be deleted from this
        // list.
        if(infoType != 0x03 && infoType != 0x06) {
            listView.setOnCreateContextMenuListener(contextMenuListener);
        }
        backImg.setClickable(true);
        backImg.setOnClickListener(backClickListener);
    }

    View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.imgBack_user_common_list) {
                onBackPressed();
            }
        }
    };

    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener()
    {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle("功能選單");
            menu.add(0, 1, 1, getString(R.string.dialog_title_delete));
        }
    };

    /**
     * Position saved when Delete is chosen, read later by deleteListener once the user confirms.
     */
    private int selectedPos;
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the slot's current entry and its 1-based position; onActivityResult uses the
            // returned POS to find the slot to update.
            ListItem item = adapter.items.get(position);
            Intent intent = new Intent(ActivityUserLockEyeSettingIDList.this, ActivityUserLockEyeSettingID.class);
            intent.putExtra("DEVICE", device);
            intent.putExtra("NODE", node);
            intent.putExtra("KIND", kind);
            intent.putExtra("INFO_DETAIL", item.info);
            intent.putExtra("INFO_TYPE", infoType);
            intent.putExtra("POS", position + 1);
            startActivityForResult(intent, 0x3D);
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu item id 1 is the only item that contextMenuListener adds.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        if(item.getItemId() == 1) {
            selectedPos = position;
            // The card hint is added only for modeIndex 0 devices when cards are listed.
            String message = device.extInfo.modeIndex == 0 && infoType == 1
                    ? "將刪除此筆資料內容" + "\n(卡片請到主鎖刪除)"
                    : "將刪除此筆資料內容";
            dialog.setPositiveListener(deleteListener);
            dialog.setNegativeListener(cancelListener);
            dialog.showChoice(false, "刪除", message, "確定", "", "取消");
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        active = false;

        // Codes of -77 or lower, such as exitListener's -77, pass straight up to the caller and
        // close this screen too.
        if(resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            resumed = false;
            if(requestCode == 0x3D && resultCode == RESULT_OK && data != null) {
                NetMessage.IdInfo info = (NetMessage.IdInfo) data.getSerializableExtra("INFO_DETAIL");
                int pos = data.getIntExtra("POS", 0);
                // POS 0 means no slot was returned, since slots are numbered from 1; POS 3 updates
                // list position 2.
                if(pos == 0 || info == null) {
                    return;
                }
                ListItem item = adapter.items.get(pos - 1);
                item.info = info;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(lastOrientation != newConfig.orientation)
        {
            lastOrientation = newConfig.orientation;
        }
    }

    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Finishing with -77 makes a parent that uses this same pattern close as well.
            setResult(-77);
            finish();
        }
    };

    DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if(selectedPos < 0 || selectedPos >= adapter.items.size()) {
                return;
            }
            selectedItem = adapter.items.get(selectedPos);
            sendItemSetting(selectedItem.info, selectedItem.index);
            String name = NetworkUtils.bytesToString(selectedItem.info.password);
            if(name.equals("")) {
                selectedItem.info = new NetMessage.IdInfo();
                selectedItem.info.node = infoType;
                adapter.notifyDataSetChanged();
            } else {
                dialog.setTimeoutListener(null);
                dialog.showBusy(4000L);
                handler.sendEmptyMessageDelayed(1, 4000);
            }
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 0:
                {
                    dialog.dismiss();
                    break;
                }
                case 1:
                {
                    if(selectedItem == null || adapter == null) {
                        break;
                    }
                    selectedItem.info = new NetMessage.IdInfo();
                    selectedItem.info.node = infoType;
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };

    private void sendItemSetting(NetMessage.IdInfo item, int index)
    {
        if(kind == 0) {
            return;
        }

        NetMessage msg = new NetMessage();
        msg.flags = 0x04;
        msg.flags2 = 0x55;

        NetMessage.IdRequest buff = new NetMessage.IdRequest();
        device.storeStamp(buff.deviceId);
        buff.command = 0x55;
        buff.info = item;
        // Writes the slot number into the entry being sent, changing the caller's IdInfo object
        // itself.
        item.index = (short) index;
        // Arrays.copyOf pads the phone-number bytes with zeros, or cuts them, to exactly 20 bytes.
        buff.account = Arrays.copyOf(helper.getUserPhoneNumber().getBytes(), 20);
        msg.buffer = buff.toBytes();

        msg.subtype = 0x5B;
        // Sent on the current node and kind, unlike the poll request, which uses the sendData
        // overload without them.
        NetClient.getInstance().sendData(msg.toBytes(), node, kind);
    }

    Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            while(!Thread.interrupted())
            {
                if(stopped) {
                    return;
                }
                if(pollCount == 0)
                {
                    NetMessage msg = new NetMessage();
                    msg.flags = 0x04;
                    msg.flags2 = 0x4F;
                    NetMessage.IdRequest buff = new NetMessage.IdRequest();
                    device.storeStamp(buff.deviceId);
                    buff.command = 0x4F;
                    buff.account = Arrays.copyOf(helper.getUserPhoneNumber().getBytes(), 20);
                    // The request entry carries only the credential type, so the device is asked
                    // for every entry of that type.
                    NetMessage.IdInfo idInfo = new NetMessage.IdInfo();
                    idInfo.node = infoType;
                    buff.info = idInfo;
                    msg.buffer = buff.toBytes();
                    msg.subtype = 0x5B;
                    NetClient.getInstance().sendData(msg.toBytes());
                    synchronized(ActivityUserLockEyeSettingIDList.this) {
                        pollCount++;
                    }
                } else if(pollCount > 800) {
                    pollCount = 0;
                } else {
                    synchronized(ActivityUserLockEyeSettingIDList.this) {
                        pollCount++;
                    }
                }

                if(stopped) {
                    return;
                }

                // If sleep is interrupted, the exception clears the interrupt flag; the stopped
                // checks are what then end the loop.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        stopped = true;
        if(worker != null && worker.isAlive()) {
            worker.interrupt();
        }
        dialog.dismiss();
        NetClient.getInstance().disconnect();
        receiver.unregister();
        if(connectTask != null) {
            connectTask.stop();
            connectTask = null;
        }
        dialog.release();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        stopped = false;
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        receiver.register();
        long devID[] = new long[1];
        devID[0] = device.macAddress;
        NetClient.getInstance().connect(getApplicationContext(), node, kind, devID, recvListener, connectListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the SettingsStore opened in onCreate.
        if (helper != null) {
            helper.close();
        }
    }

    /**
     * Inner class: its constructor reads the activity's infoType, so items must be built after
     * INFO_TYPE is read in onCreate.
     */
    public class ListItem
    {
        public int index;
        /**
         * Starts as a blank entry tagged with the current credential type, then is replaced by
         * device replies or by the detail screen's result.
         */
        public NetMessage.IdInfo info;

        public ListItem()
        {
            info = new NetMessage.IdInfo();
            info.node = infoType;
        }
    }

    public class IdListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        public ArrayList<ListItem> items;

        /**
         * A null list becomes an empty one; otherwise the given list is used directly rather than
         * copied.
         */
        public IdListAdapter(Context context, ArrayList<ListItem> data)
        {
            inflater = LayoutInflater.from(context);
            if(data == null) {
                items = new ArrayList<ListItem>();
            } else {
                items = data;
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

        class ViewHolder
        {
            TextView nameView;
            ImageView iconView;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            IdListAdapter.ViewHolder viewHolder;
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_dev_lockeye_id, parent, false);
                viewHolder = new IdListAdapter.ViewHolder();
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.txtDeviceName_item_dev_lockeye_id);
                viewHolder.iconView = (ImageView)convertView.findViewById(R.id.imgIcon_item_dev_lockeye_id);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (IdListAdapter.ViewHolder)convertView.getTag();
            }
            try {
                ListItem item = items.get(position);
                String name = NetworkUtils.bytesToString(item.info.name);
                if(name.equals("")) {
                    name = "(未命名)";
                }
                // Label is the slot number, a tab and the name; slot 3 with no name shows
                // "3.\t(未命名)".
                name = Integer.toString(item.index) + ".\t" + name;

                viewHolder.nameView.setText(name);

                // Types 3 to 8 share the password icon; any other type keeps whatever icon the
                // recycled view already had.
                switch(infoType)
                {
                    case 0x01:			// 卡片
                    {
                        viewHolder.iconView.setImageResource(R.drawable.img_hgbox_card);
                        break;
                    }
                    case 0x02:			// 指紋
                    {
                        viewHolder.iconView.setImageResource(R.drawable.img_hgbox_finger);
                        break;
                    }
                    case 0x03:
                    case 0x04:
                    case 0x05:
                    case 0x06:
                    case 0x07:
                    case 0x08:
                    {
                        viewHolder.iconView.setImageResource(R.drawable.img_hgbox_lockpassword);
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }
}
