/*
 * Shows the outcome of a guard command sent to every cached guard-capable device that shares the
 * launching device's name2 and arm group. onResume connects through NetClient. onConnectComplete
 * then picks the matching tasks, adds one list row per set bit of guardType, sends each device the
 * whole guardType, and starts a polling thread that marks the wait as timed out after about five
 * seconds. recvListener matches each reply to a row and updates its state, and messageHandler
 * refreshes the list. onPause stops the thread, disconnects and unregisters the receiver.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

@Deprecated
public class ActivityUserHGBoxWASetGuardList extends Activity
{
    /**
     * Only tasks whose deviceTypeCode is in this list are treated as guard targets in onConnectComplete.
     */
    public static final short guardKinds[] = { 310, 319, 320, 341, 321, 322, 311 };

    /**
     * Launching device from the "DEVICE" extra; its name2 and wirelessBoxInfo.armGroup decide
     * which tasks become targets, and when it is null no connect or disconnect happens.
     */
    private DeviceRecord device;
    /**
     * Bit mask from the "GUARD_TYPE" extra, defaulting to 0. Each set bit becomes one list row,
     * while the whole value is sent as the control value; with 0 no rows are listed but matched
     * devices are still sent a command.
     */
    private short guardType;
    /**
     * Set by the first onResume; a later onResume that finds it still true finishes with -77,
     * unless onActivityResult cleared it first.
     */
    private boolean resumed;
    /**
     * Supplies the user phone number used as the control token; closed in onDestroy.
     */
    private SettingsStore pushHelper;

    // create activity variable
    ListView listView;
    /**
     * Rows are appended in onConnectComplete and their state is changed in place by recvListener,
     * so the adapter and the listeners share the same GuardItem objects.
     */
    private GuardListAdapter adapter;
    private volatile boolean timedOut; // timeout flag
    /**
     * Set by onPause to end pollTask early; it must be reset to false before each new timer thread
     * or the loop would stop at once.
     */
    private volatile boolean stopWaiting;
    /**
     * At most one polling thread is kept; onConnectComplete starts a new one only when none is
     * alive.
     */
    private Thread timerThread; // timer thread

    /**
     * Created and registered only while null, using the matched device records; onPause
     * unregisters it but leaves the reference set.
     */
    private Receive_Foreground foregroundReceiver; // foreground receiver
    /**
     * Last seen orientation, -1 until the first configuration change arrives.
     */
    private int orientation = -1;
    /**
     * Shows the disconnect and timeout alerts; its alert is dismissed in onPause.
     */
    private DialogHelper progressDialog;


    /**
     * One row of the result list, or one pending send in onConnectComplete's target list, tied to
     * a cached task entry.
     */
    private class GuardItem
    {
        public CacheItem entry;
        /**
         * For listed rows a single zone bit such as 0x04; for target-list items the whole
         * guardType cast to a byte.
         */
        public byte guardMode;
        /**
         * 0 waiting, 1 reply result 1, 3 reply result 0x02, 2 any other reply result; getView
         * picks its text from this value.
         */
        public int state;
        /**
         * Holds the reply's mode byte, not its result byte.
         */
        public byte resultCode;
        public String reason;
    }

    /**
     * Caches a row's four views in the view tag, so a recycled row skips the findViewById lookups.
     */
    class ViewHolder
    {
        TextView nameView;
        TextView statusView;
        LinearLayout descLayout;
        TextView descView;
    }

    /**
     * Positions index straight into items, and the row id equals the position.
     */
    public class GuardListAdapter extends BaseAdapter
    {
        public ArrayList<GuardItem> items;
        private LayoutInflater inflater;

        /**
         * The given list is kept as the backing list itself, not copied; a null argument, as
         * passed by onCreate, gives a new empty list.
         */
        public GuardListAdapter(Context context, ArrayList<GuardItem> data)
        {
            inflater = LayoutInflater.from(context);
            items = data;

            if (data == null)
                items = new ArrayList<GuardItem>();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                // Inflated with no parent, and the holder is attached through setTag so the else
                // branch can recover it.
                convertView = inflater.inflate(
                        R.layout.item_hgboxwa_guard, null);
                holder = new ViewHolder();

                holder.nameView = (TextView) convertView
                        .findViewById(R.id.txtName_item_hgboxwa_guard);
                holder.statusView = (TextView) convertView
                        .findViewById(R.id.txtStatus_item_hgboxwa_guard);
                holder.descLayout = (LinearLayout) convertView
                        .findViewById(R.id.llayoutDesc_item_hgboxwa_guard);
                holder.descView = (TextView) convertView
                        .findViewById(R.id.txtDesc_item_hgboxwa_guard);
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            // get data
            GuardItem item = items.get(position);

            // The title is the device name, plus one zone name when guardMode is a single known
            // bit. For example, 0x20 appends zone2Name, while a mixed value such as 0x03 hits
            // default and keeps only the name.
            String nameTitle = item.entry.key.name;
            switch (item.guardMode)
            {
                case 1:
                case 16:
                    nameTitle += " " + item.entry.key.wirelessBoxInfo.zone1Name;
                    break;
                case 2:
                case 32:
                    nameTitle += " " + item.entry.key.wirelessBoxInfo.zone2Name;
                    break;
                case 4:
                case 64:
                    nameTitle += " " + item.entry.key.wirelessBoxInfo.zone3Name;
                    break;
                case 8:
                    nameTitle += " " + item.entry.key.wirelessBoxInfo.zone4Name;
                    break;
                // guardMode is a byte, so the 0x80 row holds -128 and a case 128 would never
                // match. Each label serves a low-nibble bit and its high-nibble partner: 0x01/0x10
                // share zone1Name, 0x02/0x20 share zone2Name, 0x04/0x40 share zone3Name, and 0x08/0x80
                // share zone4Name.
                case -128:
                    nameTitle += " " + item.entry.key.wirelessBoxInfo.zone4Name;
                    break;
                default:
                    break;
            }

            // set data
            holder.nameView.setText(nameTitle);
            // The state 0 text depends on timedOut, so the refresh sent when pollTask finishes
            // turns every still-waiting row into the timeout text.
            switch (item.state)
            {
                case 0:
                    holder.statusView.setText(timedOut == true ? "等待逾時" : "等待回應中");
                    holder.descLayout.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    // A high-nibble bit selects the disarm wording and a low-nibble bit the arm
                    // wording. For example, 0x10 & 0xf0 is 0x10, so disarm; 0x01 & 0xf0 is 0, so
                    // arm. The byte -128 widens to 0xffffff80, and & 0xf0 gives 0x80, so disarm.
                    if ((item.guardMode & 0xf0) != 0)
                        holder.statusView.setText("撤防成功");
                    else
                        holder.statusView.setText("佈防成功");

                    holder.descLayout.setVisibility(View.INVISIBLE);
                    break;
                // A failure shows the reason text decoded from the reply's data bytes.
                case 2:
                    if ((item.guardMode & 0xf0) != 0)
                        holder.statusView.setText("撤防失敗");
                    else
                        holder.statusView.setText("佈防失敗");

                    holder.descLayout.setVisibility(View.VISIBLE);
                    String reasonDesc = "原因:" + item.reason;
                    holder.descView.setText(reasonDesc);
                    break;
                // Result 0x02 shows a fixed reason that the zone has no running sensor, instead of
                // reply data.
                case 3:
                    if ((item.guardMode & 0xf0) != 0)
                        holder.statusView.setText("撤防失敗");
                    else
                        holder.statusView.setText("佈防失敗");

                    holder.descLayout.setVisibility(View.VISIBLE);
                    holder.descView.setText("原因:此區域沒有任何運作中的感測器");
                    break;
                default:
                    break;
            }

            return convertView;
        }
    }

    /**
     *
     * Send node status query
     *
     */
    private void sendStatusQuery(GuardedConnection.SessionData session)
    {
        // Without a session nothing is sent.
        if (session == null)
            return;

        // create message
        NetMessage message = new NetMessage();
        // Header values for this query; onRecv never matches replies against them.
        message.flags2 = 122;
        message.subtype = 8;

        // set timestamp
        long timestamp = session.timestamp;

        // The 64-bit session timestamp is written least significant byte first into buffer[0..7].
        // For example, 0x0102 gives buffer[0]=0x02, buffer[1]=0x01 and zeros after.
        message.buffer[0] = (byte) (timestamp & 0xff);
        message.buffer[1] = (byte) ((timestamp >> 8) & 0xff);
        message.buffer[2] = (byte) ((timestamp >> 16) & 0xff);
        message.buffer[3] = (byte) ((timestamp >> 24) & 0xff);
        message.buffer[4] = (byte) ((timestamp >> 32) & 0xff);
        message.buffer[5] = (byte) ((timestamp >> 40) & 0xff);
        message.buffer[6] = (byte) ((timestamp >> 48) & 0xff);
        message.buffer[7] = (byte) ((timestamp >> 56) & 0xff);

        // send
        NetClient.getInstance().sendData(message.toBytes(), session, 2, session.mode);
    }

    /**
     *
     * Send auth packet
     *
     * @param session
     */
    private void sendGuardCommand(GuardedConnection.SessionData session, int kind, DeviceRecord record, short mode)
    {
        // kind comes from the task entry's flags; 0 means the entry has no usable send kind, so
        // nothing is sent.
        if (kind == 0)
            return;

        if (session == null || record == null)
            return;

        // create message
        NetMessage message = new NetMessage();
        // Header values for the guard command.
        message.flags = 3;
        message.flags2 = 17;

        // the arm control the box screen sends (type 10)
        NetMessage.ControlPacket control = new NetMessage.ControlPacket();
        // The record writes its own identifying fields into the control header through storeStamp.
        record.storeStamp(control.header);
        control.type = 10;
        // The value field carries the whole guardType, not one bit.
        control.value = mode;
        // Arrays.copyOf pads the phone number's default-charset bytes with zeros, or cuts them, to
        // exactly 20 bytes. For example, a 10-digit number gives 10 digit bytes followed by 10
        // zero bytes.
        control.token = Arrays.copyOf(pushHelper.getUserPhoneNumber().getBytes(), 20);

        // The whole buffer is replaced by the serialized control packet, and then subtype is set.
        message.buffer = control.toBytes();
        message.subtype = 60;
        // Unlike the status query, this call passes no mode argument.
        NetClient.getInstance().sendData(message.toBytes(), session, kind);
    }

    /**
     * receive listener
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData session, int bytes,
                           int mode)
        {
            // Dispatches on data[1] and then data[2]. Only the 3/1 pair is handled; 0/9 and every
            // other pair are ignored.
            switch (data[1])
            {
                case 0:
                    switch (data[2])
                    {
                        case 9:
                            break;
                    }
                    break;
                case 3:
                    switch (data[2])
                    {
                        case 1:
                            {
                                // Wraps the raw bytes and parses the reply from the message body.
                                NetMessage message = new NetMessage(data);
                                NetMessage.ReplyMessage replyMessage = new NetMessage.ReplyMessage();
                                replyMessage.parse(message.buffer);

                                GuardItem guardItem = null;
                                // Rows are scanned in list order and the first acceptable row
                                // wins.
                                for (GuardItem item : adapter.items)
                                {
                                    // A reply is tied to a row only when timestamp, port and flags
                                    // equal the row device's macAddress, deviceTypeCode and kind. The mode
                                    // check below then picks among that device's rows.
                                    if (item.entry.key.macAddress == replyMessage.header.timestamp
                                            && item.entry.key.deviceTypeCode == replyMessage.header.port
                                            && item.entry.key.kind == replyMessage.header.flags)
                                    {
                                        boolean shouldAccept = false;
                                        // Each known reply mode accepts rows whose bit is at or
                                        // above a threshold: 0x20 takes any bit, 0x30 takes 0x02
                                        // and up, -0x80 takes 0x04 and up, -0x70 takes 0x08 and
                                        // up, 0x41 takes 0x10 and up, 0x42 takes 0x20 and up, 0x43
                                        // takes 0x40 and up, and 0x44 takes only 0x80. Any other
                                        // mode accepts nothing. For example, mode 0x41 against
                                        // rows 0x01, 0x10, 0x20 picks the 0x10 row.
                                        switch (replyMessage.mode)
                                        {
                                            case 0x20:
                                                if ((item.guardMode & 0x01) != 0
                                                        || (item.guardMode & 0x02) != 0
                                                        || (item.guardMode & 0x04) != 0
                                                        || (item.guardMode & 0x08) != 0
                                                        || (item.guardMode & 0x10) != 0
                                                        || (item.guardMode & 0x20) != 0
                                                        || (item.guardMode & 0x40) != 0
                                                        || (item.guardMode & 0x80) != 0)
                                                    shouldAccept = true;
                                                break;
                                            case 0x30:
                                                if ((item.guardMode & 0x02) != 0
                                                        || (item.guardMode & 0x04) != 0
                                                        || (item.guardMode & 0x08) != 0
                                                        || (item.guardMode & 0x10) != 0
                                                        || (item.guardMode & 0x20) != 0
                                                        || (item.guardMode & 0x40) != 0
                                                        || (item.guardMode & 0x80) != 0)
                                                    shouldAccept = true;
                                                break;
                                            case -0x80:
                                                if ((item.guardMode & 0x04) != 0
                                                        || (item.guardMode & 0x08) != 0
                                                        || (item.guardMode & 0x10) != 0
                                                        || (item.guardMode & 0x20) != 0
                                                        || (item.guardMode & 0x40) != 0
                                                        || (item.guardMode & 0x80) != 0)
                                                    shouldAccept = true;
                                                break;
                                            case -0x70:
                                                if ((item.guardMode & 0x08) != 0
                                                        || (item.guardMode & 0x10) != 0
                                                        || (item.guardMode & 0x20) != 0
                                                        || (item.guardMode & 0x40) != 0
                                                        || (item.guardMode & 0x80) != 0)
                                                    shouldAccept = true;
                                                break;
                                            case 0x41:
                                                if ((item.guardMode & 0x10) != 0
                                                        || (item.guardMode & 0x20) != 0
                                                        || (item.guardMode & 0x40) != 0
                                                        || (item.guardMode & 0x80) != 0)
                                                    shouldAccept = true;
                                                break;
                                            case 0x42:
                                                if ((item.guardMode & 0x20) != 0
                                                        || (item.guardMode & 0x40) != 0
                                                        || (item.guardMode & 0x80) != 0)
                                                    shouldAccept = true;
                                                break;
                                            case 0x43:
                                                if ((item.guardMode & 0x40) != 0
                                                        || (item.guardMode & 0x80) != 0)
                                                    shouldAccept = true;
                                                break;
                                            case 0x44:
                                                // guardMode -128 widens to 0xffffff80, so this &
                                                // 0x80 test is nonzero for the 0x80 row.
                                                if ((item.guardMode & 0x80) != 0)
                                                    shouldAccept = true;
                                                break;
                                        }

                                        if (shouldAccept == true)
                                        {
                                            guardItem = item;
                                            break;
                                        }
                                    }
                                }

                                // A reply that matches no row is dropped without a refresh.
                                if (guardItem == null)
                                    return;

                                // Any result other than 1 or 0x02 counts as failure, state 2.
                                if (replyMessage.result == 1) // success
                                    guardItem.state = 1;
                                else if (replyMessage.result == 0x02) // neglect
                                    guardItem.state = 3;
                                else
                                    guardItem.state = 2;
                                guardItem.resultCode = replyMessage.mode;
                                guardItem.reason = NetworkUtils.bytesToString(replyMessage.data);
                                // The refresh is posted through messageHandler, so
                                // notifyDataSetChanged runs on the thread that owns the Handler
                                // rather than on the receiving thread.
                                messageHandler.sendEmptyMessage(1);
                            }
                            break;
                    }
                    break;
            }
        }

        // Large data transfers are not used here.
        @Override
        public void onLargeDataRecv(String path, int length, byte data[])
        {
        }
    };

    /**
     * connect listener
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
    {
        // A failed connection leaves every row waiting; the timeout text never appears, because
        // the polling thread only starts after onConnectComplete.
        @Override
        public void onConnectFail(int type, GuardedConnection.SessionData session, int mode)
        {
        }

        @Override
        public void onLargeDataFail(String path, int length)
        {
        }

        @Override
        public void onConnectComplete(GuardedConnection.SessionData session,
                                      int mode)
        {
            // Holds one item per matched device carrying the full guardType; it drives the sends
            // and the receiver's device array and is never shown in the list.
            ArrayList<GuardItem> targetList = new ArrayList<GuardItem>();
            for (CacheItem item : NetClient.getInstance().getTasks())
            {
                // While mainActive is true, every task is forced to userRight 1, so the userRight check
                // below never skips it.
                if (ApplicationIOTNoGroup.getInstance().mainActive == true)
                    item.key.userRight = 1;

                // Only tasks whose deviceTypeCode is in guardKinds qualify.
                boolean isBox = false;
                for (int i = 0; i < guardKinds.length; i++)
                {
                    if (item.key.deviceTypeCode == guardKinds[i])
                    {
                        isBox = true;
                        break;
                    }
                }

                if (isBox == false)
                    continue;

                // Tasks with userRight 0 are skipped.
                if (item.key.userRight == 0)
                    continue;

                // A target must share the launching device's name2 before the arm group is
                // checked.
                if (device.name2.equals(item.key.name2) == true)
                {
                    // A device id of -1 means the device is matched by key equality; otherwise
                    // only wirelessBoxInfo.armGroup has to match.
                    if (device.wirelessBoxInfo.armGroup == -1 ? item
                            .key.equals(device) : item.key.wirelessBoxInfo.armGroup == device
                            .wirelessBoxInfo.armGroup)
                    {
                        GuardItem it = new GuardItem();
                        it.entry = item;
                        // The short is narrowed to its low 8 bits; for example, guardType 0x105
                        // becomes 0x05.
                        it.guardMode = (byte) guardType;
                        it.state = 0;
                        targetList.add(it);

                        // Each set bit adds its own row, in ascending bit order. For example,
                        // guardType 0x05 adds rows 0x01 and 0x04, while the target list gets one
                        // item with 0x05.
                        if ((guardType & 0x01) != 0)
                        {
                            it = new GuardItem();
                            it.entry = item;
                            it.guardMode = (byte) 0x01;
                            it.state = 0;
                            adapter.items.add(it);
                        }
                        if ((guardType & 0x02) != 0)
                        {
                            it = new GuardItem();
                            it.entry = item;
                            it.guardMode = (byte) 0x02;
                            it.state = 0;
                            adapter.items.add(it);
                        }
                        if ((guardType & 0x04) != 0)
                        {
                            it = new GuardItem();
                            it.entry = item;
                            it.guardMode = (byte) 0x04;
                            it.state = 0;
                            adapter.items.add(it);
                        }
                        if ((guardType & 0x08) != 0)
                        {
                            it = new GuardItem();
                            it.entry = item;
                            it.guardMode = (byte) 0x08;
                            it.state = 0;
                            adapter.items.add(it);
                        }
                        if ((guardType & 0x10) != 0)
                        {
                            it = new GuardItem();
                            it.entry = item;
                            it.guardMode = (byte) 0x10;
                            it.state = 0;
                            adapter.items.add(it);
                        }
                        if ((guardType & 0x20) != 0)
                        {
                            it = new GuardItem();
                            it.entry = item;
                            it.guardMode = (byte) 0x20;
                            it.state = 0;
                            adapter.items.add(it);
                        }
                        if ((guardType & 0x40) != 0)
                        {
                            it = new GuardItem();
                            it.entry = item;
                            it.guardMode = (byte) 0x40;
                            it.state = 0;
                            adapter.items.add(it);
                        }
                        if ((guardType & 0x80) != 0)
                        {
                            it = new GuardItem();
                            it.entry = item;
                            it.guardMode = (byte) 0x80;
                            it.state = 0;
                            adapter.items.add(it);
                        }
                    }
                }
            }

            if (foregroundReceiver == null)
            {
                // Collects each matched device's key so the receiver watches exactly the targets.
                DeviceRecord array[] = new DeviceRecord[targetList.size()];

                int i = 0;
                for (GuardItem item : targetList)
                    array[i++] = item.entry.key;

                foregroundReceiver = new Receive_Foreground(ActivityUserHGBoxWASetGuardList.this, array,
                        true);
                foregroundReceiver.register();
            }

            // Shows the new rows in their waiting state before any reply can arrive.
            adapter.notifyDataSetChanged();

            for (GuardItem item : targetList)
            {
                if (item.entry == null)
                    continue;

                // Entries with flags 2 first get a status query carrying the session timestamp;
                // every entry then gets the guard command with the whole guardType.
                if (item.entry.flags == 2)
                    sendStatusQuery(item.entry.payload);
                sendGuardCommand(item.entry.payload, item.entry.flags,
                        item.entry.key, guardType);
            }

            // Cleared so rows added by this connection show the waiting text, not the timeout
            // text.
            timedOut = false;

            // create and start timer thread
            if (timerThread == null || timerThread.isAlive() == false)
            {
                // Reset before starting, because a true left over from onPause would end the new
                // loop on its first check.
                stopWaiting = false;
                timerThread = new Thread(pollTask);
                timerThread.start();
            }
        }
    };

    /**
     *
     * parallel thread
     *
     */
    Runnable pollTask = new Runnable()
    {
        @Override
        public void run()
        {
            // wait up to 21 * 250ms, about 5 seconds
            int count = 0;
            // The loop stops early when the thread is interrupted between sleeps or when
            // stopWaiting is set.
            while (Thread.interrupted() == false && stopWaiting == false
                    && count <= 20)
            {
                count++;
                try
                {
                    Thread.sleep(250); // sleep 250ms
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // An interrupt during sleep is caught, and the exception clears the interrupt
                // flag, so this stopWaiting check ends the loop. In every case timedOut is then
                // set and a refresh is posted.
                if (stopWaiting == true)
                    break;
            }

            // set timeout time flag
            timedOut = true;

            // calling UI thread and update
            messageHandler.sendEmptyMessage(1);
        }
    };

    /**
     * message handler
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // Message 0 swaps the progress dialog for a disconnect alert whose only button does
            // nothing; message 1 redraws the list from the current row states.
            switch (message.what)
            {
                case 0:
                    progressDialog.dismissProgress();
                    progressDialog.setNegativeListener(emptyClickListener);
                    progressDialog.setNeutralListener(null);
                    progressDialog.setPositiveListener(null);
                    progressDialog.showAlert(true,
                            getString(R.string.dialog_title_message),
                            getString(R.string.dialog_content_disconnect));
                    break;
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The id check means this listener acts only for the back image.
            switch (v.getId())
            {
                case R.id.imgBack_user_common_list:
                    onBackPressed();
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id)
        {
            Intent intent = null;
            // The tapped row's task entry supplies the device key, session payload and kind passed
            // to the configuration screen, and this screen finishes right after launching it.
            GuardItem item = adapter.items.get(position);

            intent = new Intent(ActivityUserHGBoxWASetGuardList.this,
                    ActivityUserHGBoxWAConfigExpandList.class);
            intent.putExtra("DEVICE", item.entry.key);
            intent.putExtra("NODE", item.entry.payload);
            intent.putExtra("KIND", item.entry.flags);
            startActivityForResult(intent, 59);
            finish();
        }
    };

    View.OnCreateContextMenuListener createMenuListener = new View.OnCreateContextMenuListener()
    {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo)
        {
        }
    };

    /*
     * alert dialog response click listener
     */
    DialogHelper.TimeoutListener alertTimeoutListener = new DialogHelper.TimeoutListener()
    {
        // Replaces the progress dialog with a timeout alert whose negative button does nothing and
        // has no other buttons.
        @Override
        public void onTimeout()
        {
            progressDialog.dismissProgress();
            progressDialog.setNegativeListener(emptyClickListener);
            progressDialog.setNeutralListener(null);
            progressDialog.setPositiveListener(null);
            progressDialog.showAlert(true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };

    DialogInterface.OnClickListener alertClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Closes with result -77, the same code onActivityResult passes up for any code at or
            // below -77.
            setResult(-77);
            finish();
        }
    };

    /**
     * Does nothing itself, so the button only closes the alert.
     */
    DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes at or below -77 are passed up and close this screen; for example, -78 is
        // forwarded, while -1 stays. Clearing resumed lets the next onResume reconnect instead of
        // finishing.
        if (resultCode <= -77)
        {
            setResult(resultCode);
            finish();
        }
        else
            resumed = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Records each new orientation.
        if (orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);
        AppLogger.logInfo("ActivityUserHGBoxWASetGuardList", "onCreate");

        // initiate variables
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // With no extra, guardType is 0.
        guardType = getIntent().getShortExtra("GUARD_TYPE", (short) 0);

        resumed = false;
        timedOut = false;
        progressDialog = new DialogHelper(this);
        pushHelper = new SettingsStore(getApplicationContext());

        // set view object
        listView = (ListView) findViewById(R.id.listviewMain_user_common_list);
        TextView titleView = (TextView) findViewById(R.id.txtTitle_user_common_list);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
        ImageView imgRight = (ImageView) findViewById(R.id.imgTool2_user_common_list);
        ImageView imgRight2 = (ImageView) findViewById(R.id.imgTool3_user_common_list);
        // Hides the two tool images of the shared list layout.
        imgRight.setVisibility(View.INVISIBLE);
        imgRight2.setVisibility(View.INVISIBLE);

        titleView.setText("佈防結果");
        // Passing null gives the adapter its own empty list, which onConnectComplete fills.
        adapter = new GuardListAdapter(
                getApplicationContext(), null);
        listView.setAdapter(adapter);

        // set view listener
        listView.setOnItemClickListener(itemClickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(backClickListener);
    }

    @Override
    protected void onDestroy()
    {
        // Releases the settings store only if it was created.
        super.onDestroy();
        // release settings store
        if (pushHelper != null)
            pushHelper.close();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // killing thread
        if (timerThread != null && timerThread.isAlive() == true)
        {
            // The interrupt wakes the sleeping thread, and stopWaiting makes its loop exit.
            timerThread.interrupt();
            stopWaiting = true;
        }

        // Dropping the reference lets the next connect start a new polling thread.
        timerThread = null;

        // disconnect
        if (device != null)
        {
            // Guarded by the same device check as the connect in onResume.
            NetClient.getInstance().disconnect();
        }

        if (foregroundReceiver != null)
            foregroundReceiver.unregister();

        // dismiss alert dialog
        progressDialog.dismissAlert();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A second resume with resumed still true closes the screen with -77 instead of connecting
        // again.
        if (resumed)
        {
            setResult(-77);
            finish();
            return;
        }

        resumed = true;

        // connect
        if (device != null)
        {
            // Each resume connects with a fresh session and the listeners above; replies and
            // completion arrive through them.
            GuardedConnection.SessionData session = new GuardedConnection.SessionData();
            NetClient.getInstance().connect(getApplicationContext(), session, 0, recvListener,
                    connectListener);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
