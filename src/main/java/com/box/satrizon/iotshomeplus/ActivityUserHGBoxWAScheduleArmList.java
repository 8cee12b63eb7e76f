/*
 * Shows the arm/disarm schedule records of one device in a list and lets the user add, edit and
 * delete them before sending them back to the device. In remote kinds (kind not 0), onResume
 * connects through NetClient, onConnectComplete requests the list, and recvListener merges the
 * list reply into adapter.items. Edits happen in ActivityUserHGBoxWAScheduleArmSetup, started with
 * request code 42, and come back through onActivityResult. Leaving with unsaved changes starts
 * sendRunnable on a worker thread, which sends the records page by page until the device's final
 * reply closes the screen with RESULT_OK. The flags stopped, tick, pageIndex and lastPageIndex are
 * shared between that thread and the listener callbacks, and result code -77 closes every screen
 * in the chain.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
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
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityUserHGBoxWAScheduleArmList extends Activity
{
    /**
     * Connection session passed to NetClient.connect and to the setup screen, and replaced by the
     * node given to onConnectComplete.
     */
    GuardedConnection.SessionData node;
    /**
     * 0 means local mode, in which nothing is sent or connected; other values are compared against
     * the kind reported by each callback.
     */
    private int kind;
    DeviceRecord device;
    private byte schType;

    private DialogHelper dialog;
    private Receive_Foreground foreground;
    private ConnectWaiter connectHelper;
    private ScheduleArmAdapter adapter;
    private Thread worker;

    private boolean stopped;
    /**
     * Paging state shared with the worker thread: tick paces resends, pageIndex is the next page
     * to build, and lastPageIndex is the page the device last acknowledged.
     */
    private int tick, pageIndex, lastPageIndex;
    /**
     * dirty marks unsent edits; resumed detects a second onResume; skipConnect suppresses the list
     * request after returning from the setup screen.
     */
    private boolean dirty, resumed, skipConnect;
    private int maxCount;
    /**
     * -1 means the setup screen was opened to add a record; otherwise it is the list position
     * being edited.
     */
    private int selectedPos;
    private int orientation = -1;

    /**
     * Builds a schedule-list request (flags 3/81) stamped with the device header and the schType
     * field, then sends it. In local mode it does nothing.
     */
    private void requestSchedules(byte type)
    {
        if (kind == 0)
            return;

        NetMessage outMsg = new NetMessage();
        outMsg.flags = 3;                           // request schedule
        outMsg.flags2 = 81;                         // request schedule list
        NetMessage.ScheduleListRequest outData = new NetMessage.ScheduleListRequest();
        device.storeStamp(outData.header);
        outData.schType = schType;
        outMsg.buffer = outData.toBytes();
        outMsg.subtype = 20;

        NetClient.getInstance().sendData(outMsg.toBytes());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A child screen that finished with -77 or lower is closing the whole chain, so the code
        // is passed upward and this screen finishes too.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            // Clearing resumed stops the onResume that follows from finishing this screen.
            // skipConnect keeps the reconnect from requesting the list again, because the merge in
            // recvListener would overwrite local edits with the device's copy.
            resumed = false;
            skipConnect = true;

            if (requestCode == 42 && resultCode == RESULT_OK && data != null) {
                NetMessage.ByteCodec schRecord = (NetMessage.ByteCodec) data.getExtras().getSerializable("OBJ_ARMSCH");

                DeviceRecord tmpDev = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                if (tmpDev != null)
                    device = tmpDev;

                if (schRecord != null) {
                    NetMessage.GroupEntry grpEntry = schRecord.entry;

                    // Add case: the new record gets the next free index. With three items, it
                    // receives index 3 and is appended.
                    if (selectedPos == -1) {
                        grpEntry.index = (byte)adapter.items.size();
                        adapter.items.add(schRecord);
                    } else if (selectedPos < adapter.items.size()) {
                        NetMessage.ByteCodec oldRule = adapter.items.get(selectedPos);
                        oldRule.copyFrom(schRecord);
                    }

                    adapter.notifyDataSetChanged();
                    dirty = true;
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Only remote mode with unsent changes asks first. The negative button (confirmListener)
        // sends the list, and the positive button (finishListener) leaves with RESULT_CANCELED.
        if (dirty && kind != 0) {                                              // feature : remotely
            if (device != null && adapter != null && adapter.items != null) {
                dialog.setNegativeListener(confirmListener);
                dialog.setPositiveListener(finishListener);
                dialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
            } else
                super.onBackPressed();
        } else
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The orientation is only recorded; no layout change follows.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int pos = menuInfo.position;

        // Item id 0 is the single delete entry added in contextMenuListener.
        if (item.getItemId() == 0) {
            if (adapter != null) {
                adapter.items.remove(pos);
                // After removal the indices are renumbered from 0 so they match list positions.
                // Deleting position 1 from indices [0,1,2] leaves [0,1].
                int reset = 0;
                for (NetMessage.ByteCodec nodeEntry : adapter.items)
                    nodeEntry.entry.index = (byte)(reset++);

                adapter.notifyDataSetChanged();
                dirty = true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_common_list);

        dialog = new DialogHelper(this);
        // cancelListener is the default negative action; later dialogs swap it out and restore it
        // as needed.
        dialog.setNegativeListener(cancelListener);

        foreground = new Receive_Foreground(this);

        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        schType = getIntent().getByteExtra("SCH_TYPE", (byte)0);

        // Local mode without a device gets a default record, because device.deviceTypeCode and other fields
        // are read unconditionally later.
        if (kind == 0 && device == null) {
            device = new DeviceRecord((short) 310);
        }

        stopped = false;
        worker = null;
        tick = pageIndex = lastPageIndex = 0;
        dirty = resumed = false;

        ArrayList<NetMessage.ByteCodec> list = new ArrayList<>();
        adapter = new ScheduleArmAdapter(getApplicationContext(), list);

        skipConnect = false;
        // At most 5 records may be added, or 1 for device type codes 319 and 336; the add button
        // enforces this limit.
        maxCount = 5;
        if (device.deviceTypeCode == 319 || device.deviceTypeCode == 336)
            maxCount = 1;

        TextView title = (TextView)findViewById(R.id.txtTitle_user_common_list);
        ListView listview = (ListView)findViewById(R.id.listviewMain_user_common_list);
        title.setText(getString(R.string.act_user_smartplug_schedulelist_title));             // title

        ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_common_list);
        ImageView imgTool2 = (ImageView)findViewById(R.id.imgTool2_user_common_list);
        ImageView imgTool3 = (ImageView)findViewById(R.id.imgTool3_user_common_list);

        imgTool2.setVisibility(View.INVISIBLE);
        imgTool3.setImageResource(R.drawable.img_add);

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(itemClickListener);
        listview.setOnCreateContextMenuListener(contextMenuListener);

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgTool2.setClickable(true);
        imgTool2.setOnClickListener(clickListener);
        imgTool3.setClickable(true);
        imgTool3.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stops the worker before disconnecting. Setting stopped as well as interrupting matters
        // because the worker's sleep swallows the interrupt.
        stopped = true;
        if (worker != null && worker.isAlive())
            worker.interrupt();
        dialog.dismissProgress();

        // Remote connections are dropped on every pause and rebuilt in onResume.
        if (kind != 0)                                                         // feature : remotely
            NetClient.getInstance().disconnect();

        foreground.unregister();
        // Stops any pending reconnect retry so it cannot call back into a paused screen.
        if (connectHelper != null) {
            connectHelper.stop();
            connectHelper = null;
        }
        dialog.dismissAlert();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        stopped = false;
        tick = pageIndex = lastPageIndex = 0;

        // A second resume without onActivityResult in between means the user returned from
        // somewhere other than the setup screen. The screen then closes the chain with -77 instead
        // of reconnecting.
        if (resumed) {
            setResult(-77);
            finish();
        } else {
            resumed = true;
            foreground.register();

            // Only remote kinds connect. devs carries the device's macAddress.
            if (kind != 0) {                                                   // feature : remotely
                long[] devs = new long[1];
                devs[0] = device.macAddress;
                NetClient.getInstance().connect(getApplicationContext(), node, kind, devs, recvListener, connectListener);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }



    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData session, int kind, int from)
        {
            // Ignores packets for another kind. Kinds 1 and 3 also require a session.
            if (kind != ActivityUserHGBoxWAScheduleArmList.this.kind)
                return;
            if (kind == 1 && session == null)
                return;
            if (kind == 3 && session == null)
                return;

            // Dispatches on byte 1 of the packet, then on byte 2 within each case.
            switch (data[1]) {
            case 0:
                if (data[2] == 28 || data[2] == 66) {                                                   // device login/logout
                    NetMessage inMsg = new NetMessage(data);
                    NetMessage.StatusPacket inData = new NetMessage.StatusPacket();
                    inData.fromBytes(inMsg.buffer);

                    // Status updates apply only in remote mode with a known node.
                    if (node == null || ActivityUserHGBoxWAScheduleArmList.this.kind == 0)
                        break;
                    // Status changes apply only to this device, matched on sequence, macAddress and
                    // kind.
                    if (inData.header.sessionId != device.sequence || inData.header.timestamp != device.macAddress || inData.header.flags != device.kind)
                        break;

                    device.loadFromStatusPacket(inData);

                } else if (data[2] == 118) {                                                            // device test
                    NetMessage inMsg = new NetMessage(data);
                    NetMessage.FlagBlock inData = new NetMessage.FlagBlock();
                    inData.fromBytes(inMsg.buffer);
                }
                // Any code other than login/logout may end the screen: 126 from a kind-2 session
                // with minor 1 and this node's timestamp, or 118 with flag 0 for this device.
                // Every other code breaks out of the switch.
                if (data[2] != 28 && data[2] != 66) {
                    if (data[2] == 126) {                                                               // update schedule complete
                        if (ActivityUserHGBoxWAScheduleArmList.this.kind != 2)
                            break;

                        NetMessage inMsg = new NetMessage(data);
                        NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                        largeRecord.fromBytes(inMsg.buffer);

                        if (largeRecord.minor != 1)
                            break;
                        if (largeRecord.id != node.timestamp)
                            break;
                    } else if (data[2] == 118) {
                        NetMessage inMsg = new NetMessage(data);
                        NetMessage.FlagBlock inData = new NetMessage.FlagBlock();
                        inData.fromBytes(inMsg.buffer);

                        if (inData.flag != 0)
                            break;
                        if (device.sequence != inData.header.sessionId || device.macAddress != inData.header.timestamp)
                            break;
                    } else
                        break;

                    // Both accepted cases stop any transfer in progress and show connect-fail text
                    // 4. Its cancel button closes the chain with -77.
                    dialog.dismissProgress();
                    stopped = true;
                    if (worker != null && worker.isAlive())
                        worker.interrupt();

                    dialog.setNegativeListener(cancelListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
                break;

            case 3:
                if (data[2] == 84) {                                                                    // set schedule reply
                    // Recording the acknowledged page lets the worker build the next one, and
                    // resetting tick makes it send that page on its next loop. For example, with
                    // one page: page 0 is sent and pageIndex becomes 1; this reply sets
                    // lastPageIndex to 1; the worker then sends a count-0 request and sets
                    // pageIndex to -1; the reply to that takes the else branch.
                    lastPageIndex = pageIndex;
                    if (pageIndex >= 0) {
                        tick = 0;
                        break;
                    } else {
                        // The final acknowledgement returns the updated device and schType to the
                        // caller with RESULT_OK. It only does so while the worker is still alive,
                        // so a stray reply does not close the screen.
                        if (worker != null && worker.isAlive()) {
                            worker.interrupt();
                            stopped = true;

                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("DEVICE", device);
                            resultIntent.putExtra("SCH_TYPE", schType);

                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }
                    }

                } else if (data[2] == 82) {                                                             // schedule list
                    NetMessage inMsg = new NetMessage(data);
                    NetMessage.MultiFieldRecord inData = new NetMessage.MultiFieldRecord();
                    inData.fromBytes(inMsg.buffer);

                    // The list must belong to this device (sequence, macAddress, type code and
                    // kind all match) and to the schedule type being shown.
                    if (inData.header.sessionId != device.sequence || inData.header.timestamp != device.macAddress || inData.header.port != device.deviceTypeCode || inData.header.flags != device.kind)
                        break;
                    if (schType != inData.schType)
                        break;

                    // An empty list needs no merge; only the spinner is dismissed.
                    if (inData.count == 0) {
                        dialog.dismissProgress();
                        break;
                    }
                    // i and cnt advance together, so at most count entries are read and never more
                    // than the array holds.
                    for (int i = 0, cnt = 0; i < inData.entries.length && cnt < inData.count; ++i, ++cnt) {
                        // Indices outside 0..9 and action 255 are skipped. 255 is the marker
                        // sendRunnable puts in unused slots.
                        if (inData.entries[i].entry.index < 0 || inData.entries[i].entry.index >= 10)
                            continue;
                        if ((inData.entries[i].entry.action & 0xff) == 255)
                            continue;

                        // Merges by index: an existing record with the same index is overwritten,
                        // and otherwise a copy is appended. This local variable node hides the
                        // field of the same name.
                        boolean empty = true;
                        for (int j = 0; j < adapter.items.size(); ++j) {
                            NetMessage.ByteCodec node = adapter.items.get(j);
                            if (node.entry.index != inData.entries[i].entry.index)
                                continue;

                            node.copyFrom(inData.entries[i]);
                            empty = false;
                            break;
                        }

                        if (empty == true) {
                            NetMessage.ByteCodec newEntry = new NetMessage.ByteCodec();
                            newEntry.copyFrom(inData.entries[i]);
                            adapter.items.add(newEntry);
                        }
                    }

                    adapter.notifyDataSetChanged();
                } else
                    break;

                dialog.dismissProgress();
                break;

            default:
                return;
            }
        }

        @Override
        public void onLargeDataRecv(String data, int from, byte[] type0RecId)
        {

        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData session, int kind)
        {
            if (session == null)
                return;
            // Failures for another session or kind are ignored.
            if (session.timestamp != node.timestamp)
                return;
            if (ActivityUserHGBoxWAScheduleArmList.this.kind != kind)
                return;

            stopped = true;
            if (worker != null && worker.isAlive())
                worker.interrupt();

            // The list is cleared because the connection that loaded it is gone.
            if (adapter != null) {
                adapter.items.clear();
                adapter.notifyDataSetChanged();
            }

            // Once a ConnectWaiter exists, any further failure is treated as final. Code 3 then
            // becomes 10003, and the alert shows the text for code 3.
            if (connectHelper != null)
                code += 10000;
            if (code >= 10000) {
                dialog.dismissProgress();

                dialog.setNegativeListener(cancelListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), code - 10000));
            } else {
                // Below 10000 the failure is retried: one ConnectWaiter is started with the same
                // connect arguments, and no new one is started while one is running.
                if (connectHelper != null && connectHelper.isRunning() == true)
                    return;
                if (!dialog.isProgressShowing())
                    dialog.showSpinner();

                long[] devs = new long[1];
                devs[0] = device.macAddress;
                connectHelper = new ConnectWaiter(ActivityUserHGBoxWAScheduleArmList.this, code, node, ActivityUserHGBoxWAScheduleArmList.this.kind, devs, recvListener, connectListener);
                connectHelper.start();
            }
        }

        @Override
        public void onConnectComplete(GuardedConnection.SessionData connectedNode, int kind)
        {
            if (connectedNode == null)
                return;

            // A completed connection ends any retry and adopts the session and kind that the
            // connection actually used.
            connectHelper = null;
            dialog.dismissProgress();

            node = connectedNode;
            ActivityUserHGBoxWAScheduleArmList.this.kind = kind;

            int mmiMode = NetClient.getInstance().getServiceState();
            // Schedules can only be loaded in service states 2 and 3; any other state shows an
            // error whose cancel closes the chain.
            if (mmiMode != 2 && mmiMode != 3) {
                stopped = true;
                if (worker != null && worker.isAlive())
                    worker.interrupt();
                dialog.dismissProgress();

                dialog.setNegativeListener(cancelListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            } else {
                // The list is requested only on a fresh connect, under an 8-second spinner.
                // skipConnect is cleared afterward, so later reconnects request it again.
                if (skipConnect == false) {
                    requestSchedules(schType);
                    dialog.showSpinnerTimed(8000);
                }

                skipConnect = false;
            }
        }

        @Override
        public void onLargeDataFail(String value, int flags)
        {

        }
    };

    /**
     * Registered by confirmListener for its 17-second message. If the device never sends the final
     * acknowledgement, this stops the worker and shows a timeout alert that closes the chain.
     */
    DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout()
        {
            stopped = true;
            if (worker != null && worker.isAlive())
                worker.interrupt();
            dialog.dismissProgress();

            dialog.setNegativeListener(cancelListener);
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            switch (view.getId()) {
            case (R.id.imgBack_user_common_list) :
                onBackPressed();
                break;

            // imgTool2 is hidden in onCreate but still closes the chain with -77 if clicked.
            case (R.id.imgTool2_user_common_list) :
                setResult(-77);
                finish();
                break;

            case (R.id.imgTool3_user_common_list) :
                // The add button respects maxCount and shows a toast instead of opening the setup
                // screen.
                if (adapter.items.size() >= maxCount) {
                    Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_commonSetupLimit), Toast.LENGTH_SHORT).show();
                } else {
                    // selectedPos -1 together with a null OBJ_ARMSCH tells the result path to
                    // append the returned record. Request code 42 must match the check in
                    // onActivityResult.
                    selectedPos = -1;

                    Intent intent = new Intent(ActivityUserHGBoxWAScheduleArmList.this, ActivityUserHGBoxWAScheduleArmSetup.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("OBJ_ARMSCH", (Serializable)null);
                    intent.putExtra("SCH_TYPE", schType);

                    startActivityForResult(intent, 42);
                }
                break;
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            NetMessage.ByteCodec byteRec = adapter.items.get(position);
            // Remembers the tapped position so the returned record overwrites this entry.
            selectedPos = position;

            Intent intent = new Intent(ActivityUserHGBoxWAScheduleArmList.this, ActivityUserHGBoxWAScheduleArmSetup.class);
            intent.putExtra("NODE", node);
            intent.putExtra("KIND", kind);
            intent.putExtra("DEVICE", device);
            intent.putExtra("OBJ_ARMSCH", byteRec);
            intent.putExtra("SCH_TYPE", schType);

            startActivityForResult(intent, 42);
        }
    };

    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
            menu.add(0, 0, 0, getString(R.string.dialog_title_delete));
        }
    };

    /**
     * Shared negative action for error and timeout alerts: finishes with -77 so the calling
     * screens close too.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            setResult(-77);
            finish();
        }
    };

    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Renumbers indices to match positions before sending.
            for (int i = 0; i < adapter.items.size(); ++i) {
                NetMessage.ByteCodec byteRec = adapter.items.get(i);
                byteRec.entry.index = (byte)i;
            }

            // Waits, spinning, until any previous worker has exited, so two senders never share
            // the paging fields.
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
                stopped = true;
                while (worker.isAlive())
                    continue;
            }

            // Resets the paging state before starting the new sender thread, which reads these
            // fields from its first loop.
            worker = null;
            stopped = false;
            pageIndex = lastPageIndex = 0;
            worker = new Thread(sendRunnable);
            worker.start();

            ActivityUserHGBoxWAScheduleArmList.this.dialog.setTimeoutListener(timeoutListener);
            ActivityUserHGBoxWAScheduleArmList.this.dialog.showMessageTimed("", 17000);
        }
    };

    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    Runnable sendRunnable = new Runnable() {
        // Fixed at 5 slots: exactly 5 entries are always built and sent, whatever maxCount is.
        int maxEntries = 5;

        @Override
        public void run()
        {
            NetMessage reqMsg = new NetMessage();

            int itemCount = adapter.items.size();
            int sendCount = 0;
            // sendCount is the smaller of the list size and 5.
            if (itemCount < maxEntries)
                sendCount = itemCount;
            else
                sendCount = maxEntries;

            NetMessage.ByteCodec[] cmdEntries = new NetMessage.ByteCodec[maxEntries];
            for (int j = 0; j < maxEntries; ++j) {
                cmdEntries[j] = new NetMessage.ByteCodec();
                if (j < sendCount) {
                    NetMessage.ByteCodec mmiEntry = adapter.items.get(j);
                    cmdEntries[j].copyFrom(mmiEntry);
                } else {
                    cmdEntries[j].entry.index = (byte)(j + 1);
                    cmdEntries[j].entry.action = (byte)255;
                }
            }

            pageIndex = lastPageIndex = tick = 0;
            // entries are sent in pages of 5
            int pageCount = maxEntries / 5;
            if (maxEntries % 5 != 0)
                ++pageCount;

            while (Thread.interrupted() == false && stopped == false) {
                // On tick 0 the loop either builds a new request, when the previous page has been
                // acknowledged, or resends the last request unchanged.
                if (tick == 0) {
                    if (pageIndex == lastPageIndex) {
                        reqMsg.flags = 3;                                                               // setup mmi
                        reqMsg.flags2 = 83;
                        NetMessage.MultiFieldRecord reqData = new NetMessage.MultiFieldRecord();
                        reqData.header.sessionId = device.sequence;
                        reqData.header.timestamp = device.macAddress;
                        reqData.header.flags = device.kind;
                        reqData.header.port = device.deviceTypeCode;
                        reqData.schType = schType;

                        // Once every page has been sent, pageIndex becomes -1 and a count-0
                        // request goes out. Its reply is what recvListener treats as completion.
                        if (pageIndex >= pageCount)
                            pageIndex = -1;
                        if (pageIndex >= 0) {
                            reqData.count = 5;
                            for (int k = 0; k < 5; ++k) {
                                int target = pageIndex * 5 + k;
                                if (target >= maxEntries)
                                    break;

                                reqData.entries[k].copyFrom(cmdEntries[target]);
                                // Indices go out 1-based on the wire, while the list keeps them
                                // 0-based.
                                reqData.entries[k].entry.index = (byte)(target + 1);
                            }

                            ++pageIndex;
                        } else
                            reqData.count = 0;

                        reqMsg.buffer = reqData.toBytes();
                        reqMsg.subtype = (byte)226;
                    }

                    NetClient.getInstance().sendData(reqMsg.toBytes());
                    AppLogger.logInfo("ActivityUserHGBoxWAScheduleArmList", "Send Set Schedule : " + pageIndex);
                    // Between sends tick climbs to 40 and wraps to 0, so an unanswered request is
                    // resent about once a second (40 loops of 25 ms). A reply that sets tick to 0
                    // triggers the next send at once.
                    tick += 1;
                } else {
                    tick += 1;
                    if (tick >= 40)
                        tick = 0;
                }

                // The catch below clears the interrupt flag, so these stopped checks are what end
                // the loop after an interrupt.
                if (stopped == true)
                    break;
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (stopped == true)
                    break;
            }
        }
    };

    /**
     * Adapter over the records being edited. The activity reads and writes its items list
     * directly, and each change is followed by notifyDataSetChanged.
     */
    public class ScheduleArmAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        public ArrayList<NetMessage.ByteCodec> items;

        public ScheduleArmAdapter(Context context, ArrayList<NetMessage.ByteCodec> sources)
        {
            inflater = LayoutInflater.from(context);
            items = sources;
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
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call; convertView is not reused.
            View view = inflater.inflate(R.layout.item_overheaddoor2_schedule2, null);

            TextView jobStartTime = (TextView)view.findViewById(R.id.txtStartTime_item_overheaddoor2_schedule2);
            TextView jobEndTime = (TextView)view.findViewById(R.id.txtEndTime_item_overheaddoor2_schedule2);
            TextView jobInterval = (TextView)view.findViewById(R.id.txtIntervalTime_item_overheaddoor2_schedule2);

            TextView jobName = (TextView)view.findViewById(R.id.txtName_item_overheaddoor2_schedule2);
            TextView jobChannel = (TextView)view.findViewById(R.id.txtRelayIndex_item_overheaddoor2_schedule2);
            TextView txtWeekMon = (TextView)view.findViewById(R.id.txtWeekMon_item_overheaddoor2_schedule2);
            TextView txtWeekTus = (TextView)view.findViewById(R.id.txtWeekTus_item_overheaddoor2_schedule2);
            TextView txtWeekWed = (TextView)view.findViewById(R.id.txtWeekWed_item_overheaddoor2_schedule2);
            TextView txtWeekThu = (TextView)view.findViewById(R.id.txtWeekThu_item_overheaddoor2_schedule2);
            TextView txtWeekFri = (TextView)view.findViewById(R.id.txtWeekFri_item_overheaddoor2_schedule2);
            TextView txtWeekSat = (TextView)view.findViewById(R.id.txtWeekSat_item_overheaddoor2_schedule2);
            TextView txtWeekSun = (TextView)view.findViewById(R.id.txtWeekSun_item_overheaddoor2_schedule2);

            NetMessage.ByteCodec byteRec = items.get(position);
            NetMessage.GroupEntry record = byteRec.entry;

            // Shows the start time zero-padded in the interval field, with the start and end
            // fields hidden. Hour 7 and minute 5 give "07:05".
            StringBuilder time = new StringBuilder();
            time.append(String.format(Locale.US, "%02d", record.startHour));
            time.append(":");
            time.append(String.format(Locale.US, "%02d", record.startMinute));

            jobStartTime.setVisibility(View.INVISIBLE);
            jobInterval.setText(time.toString());
            jobEndTime.setVisibility(View.INVISIBLE);
            jobName.setText(NetworkUtils.bytesToString(record.nameBytes));

            // The row label depends only on the screen's schType: 0 shows one label, and any other
            // value shows the other.
            if (schType == 0)
                jobChannel.setText("類型:定時解除");
            else
                jobChannel.setText("類型:定時設定");

            // Bits 0 to 6 of weekdays map to Sunday through Saturday. Set days are black and
            // others light grey, so 0x41 highlights Sunday and Saturday.
            if ((record.weekdays & 0x1) > 0) txtWeekSun.setTextColor(Color.BLACK);
            else txtWeekSun.setTextColor(0xffd0d0d0);
            if ((record.weekdays & 0x2) > 0) txtWeekMon.setTextColor(Color.BLACK);
            else txtWeekMon.setTextColor(0xffd0d0d0);
            if ((record.weekdays & 0x4) > 0) txtWeekTus.setTextColor(Color.BLACK);
            else txtWeekTus.setTextColor(0xffd0d0d0);
            if ((record.weekdays & 0x8) > 0) txtWeekWed.setTextColor(Color.BLACK);
            else txtWeekWed.setTextColor(0xffd0d0d0);
            if ((record.weekdays & 0x10) > 0) txtWeekThu.setTextColor(Color.BLACK);
            else txtWeekThu.setTextColor(0xffd0d0d0);
            if ((record.weekdays & 0x20) > 0) txtWeekFri.setTextColor(Color.BLACK);
            else txtWeekFri.setTextColor(0xffd0d0d0);
            if ((record.weekdays & 0x40) > 0) txtWeekSat.setTextColor(Color.BLACK);
            else txtWeekSat.setTextColor(0xffd0d0d0);

            return view;
        }
    }
}
