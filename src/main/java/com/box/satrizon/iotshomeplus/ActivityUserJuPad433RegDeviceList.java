/*
 * Lists the sensor records registered under one master device and lets the user add, edit or
 * delete them. The NODE, KIND and DEVICE extras give the session, the connection kind and the
 * master device. A KIND of 0 fills the list with two local sample records and skips every network
 * step; any other kind connects in onResume and rebuilds the list in onConnectComplete. Add and
 * edit both start ActivityUserJuPad433RegDeviceAdd with request code 42, and onActivityResult
 * merges the returned record into the adapter's list. finishPending and result codes at or below
 * -77 decide when the activity closes itself and passes a code to its caller.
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
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The adapter's devices list is the one list of rows. The connect callback, the result handler,
 * the delete confirmation and the context menu all read or change it by position, then call
 * notifyDataSetChanged so the ListView redraws.
 */
public class ActivityUserJuPad433RegDeviceList extends Activity {

    private DeviceListAdapter adapter;
    ListView deviceListView;
    private SettingsStore connHelper;
    private DialogManager dialog;
    private DeviceRecord masterDevice;
    GuardedConnection.SessionData node;
    private Receive_Foreground foregroundReceiver;
    /**
     * Connection kind, first taken from the KIND extra and later replaced by the kind given to
     * onConnectComplete. Zero turns off queryDeviceList, the delete message, and the connect and
     * disconnect steps in onResume and onPause.
     */
    private int kind;
    /**
     * Row that the last context menu choice acted on, or -1 until a choice is made. The delete
     * confirmation reads it, so it must be set before the dialog is shown.
     */
    private int selectedPosition;
    /**
     * Set in each onResume and cleared in onActivityResult. On a return from the add or edit
     * screen, onActivityResult runs before onResume, so the activity stays open. Any other resume
     * with the flag still set finishes it with result -77.
     */
    private boolean finishPending;
    /**
     * Starts at -1, which matches no orientation value, so the first configuration change is
     * always recorded.
     */
    private int lastOrientation = -1;

    /**
     * Receive callback that onResume hands to NetClient.connect together with connectListener.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] packet, GuardedConnection.SessionData sender, int channel, int length) {
            if (packet[1] == 2) {
                byte status = packet[2];
            }
        }

        @Override
        public void onLargeDataRecv(String tag, int size, byte[] data) {

        }
    };

    NetClient.ConnectListener connectListener;
    View.OnClickListener clickListener;
    View.OnCreateContextMenuListener contextMenuListener;
    DialogInterface.OnClickListener deleteConfirmListener;
    DialogInterface.OnClickListener cancelListener;

    public ActivityUserJuPad433RegDeviceList() {
        this.connectListener = new NetClient.ConnectListener() {
            
            @Override
            public void onLargeDataFail(String tag, int errorCode) { }
            
            @Override
            public void onConnectFail(int errcode, GuardedConnection.SessionData node, int sectionPosition) { }
            
            // Stores the session and kind reported by the connection, then rebuilds the list from
            // that session's records. Kind 1 uses lineItems, kind 3 uses frames and kind 2 uses
            // history.
            @Override
            public void onConnectComplete(GuardedConnection.SessionData node, int kind)
            {
                ArrayList<DeviceRecord> sectionNodes;

                ActivityUserJuPad433RegDeviceList.this.node = node;
                ActivityUserJuPad433RegDeviceList.this.kind = kind;
                
                sectionNodes = null;
                if (kind == 1)
                    sectionNodes = ActivityUserJuPad433RegDeviceList.this.node.lineItems;
                else
                if (kind == 3)
                    sectionNodes = ActivityUserJuPad433RegDeviceList.this.node.frames;
                else
                if (kind == 2)
                    sectionNodes = ActivityUserJuPad433RegDeviceList.this.node.history;
                
                // The rows are cleared first, so each completed connection replaces the list
                // instead of appending duplicates of rows already shown.
                ActivityUserJuPad433RegDeviceList.this.adapter.devices.clear();
                // Only records with the same sequence and macAddress as the master device, and deviceTypeCode
                // 101 to 103 (the types the adapter can name), are listed.
                for (DeviceRecord searchKey : sectionNodes)
                    if (searchKey.sequence == ActivityUserJuPad433RegDeviceList.this.masterDevice.sequence &&
                        searchKey.macAddress == ActivityUserJuPad433RegDeviceList.this.masterDevice.macAddress)
                        if (searchKey.deviceTypeCode == 101 || searchKey.deviceTypeCode == 102 || searchKey.deviceTypeCode == 103)
                        ActivityUserJuPad433RegDeviceList.this.adapter.devices.add(searchKey);
                
                ActivityUserJuPad433RegDeviceList.this.adapter.notifyDataSetChanged();
            }
        };
        new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                DeviceRecord device = ActivityUserJuPad433RegDeviceList.this.adapter.devices.get(position);
                ActivityUserJuPad433RegDeviceList.this.selectedPosition = position;
                Intent reg = new Intent(ActivityUserJuPad433RegDeviceList.this, ActivityUserJuPad433RegDeviceAdd.class);
                reg.putExtra("NODE", ActivityUserJuPad433RegDeviceList.this.node);
                reg.putExtra("EDIT_MODE", true);
                reg.putExtra("DEVICE", device);
                reg.putExtra("DEVICE_MASTER", ActivityUserJuPad433RegDeviceList.this.masterDevice);
                ActivityUserJuPad433RegDeviceList.this.startActivityForResult(reg, 42);
            }
        };
        // Shared by the back and add buttons, which are told apart by view id.
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.imgBack_user_433_devicelist: {
                        ActivityUserJuPad433RegDeviceList.this.onBackPressed();
                        break;
                    }
                    case R.id.imgAdd_user_433_devicelist: {
                        // Add mode sends no DEVICE extra and sets EDIT_MODE to false, so
                        // onActivityResult appends the record it gets back instead of matching an
                        // existing row.
                        Intent reg = new Intent(ActivityUserJuPad433RegDeviceList.this, ActivityUserJuPad433RegDeviceAdd.class);
                        reg.putExtra("NODE", ActivityUserJuPad433RegDeviceList.this.node);
                        reg.putExtra("EDIT_MODE", false);
                        reg.putExtra("DEVICE_MASTER", ActivityUserJuPad433RegDeviceList.this.masterDevice);
                        reg.putExtra("KIND", ActivityUserJuPad433RegDeviceList.this.kind);

                        ActivityUserJuPad433RegDeviceList.this.startActivityForResult(reg, 42);
                        break;
                    }
                }
            }
        };

        // Registered as the dialog's negative listener in onContextItemSelected. The bounds check
        // skips the delete when selectedPosition is still -1 or the list has shrunk since the menu
        // was opened.
        this.deleteConfirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogA, int whichA) {
                if (ActivityUserJuPad433RegDeviceList.this.selectedPosition >= 0 &&
                        ActivityUserJuPad433RegDeviceList.this.selectedPosition < ActivityUserJuPad433RegDeviceList.this.adapter.devices.size()) {
                    DeviceRecord selected = ActivityUserJuPad433RegDeviceList.this.adapter.devices.get(ActivityUserJuPad433RegDeviceList.this.selectedPosition);
                    // Only a connected list tells the node. The record's stamp goes into a
                    // FlagMessage with flag 2, which is wrapped under flags 2, flags2 15 and
                    // subtype 85 and sent on channel 1.
                    if (ActivityUserJuPad433RegDeviceList.this.kind != 0) {
                        NetMessage message = new NetMessage();
                        message.flags = 2;
                        message.flags2 = 15;
                        NetMessage.FlagMessage deleteMessage = new NetMessage.FlagMessage();
                        selected.storeStamp(deleteMessage.wrapper);
                        deleteMessage.flag = 2;
                        message.buffer = deleteMessage.toBytes();
                        message.subtype = 85;
                        NetClient.getInstance().sendData(message.toBytes(), ActivityUserJuPad433RegDeviceList.this.node, 1);
                    }

                    // The row is removed locally whether or not a message was sent, so with kind 0
                    // a delete only changes the sample list.
                    ActivityUserJuPad433RegDeviceList.this.adapter.devices.remove(ActivityUserJuPad433RegDeviceList.this.selectedPosition);
                    ActivityUserJuPad433RegDeviceList.this.adapter.notifyDataSetChanged();
                }
            }
        };
        // Has an empty body; deleting happens only through deleteConfirmListener.
        this.cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogA, int whichA) {
            }
        };
        // The item ids 0 and 1 set here are the ids that onContextItemSelected switches on: 0
        // edits the row and 1 asks to delete it.
        this.contextMenuListener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("選單");
                menu.add(0, 0, 0, getString(R.string.dialog_title_edit));
                menu.add(0, 1, 1, "刪除裝置");
            }
        };
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0)
                    dialog.dismissProgress();
            }
        };
        new DialogManager.TimeoutListener() {
            @Override
            public void onTimeout() {
                dialog.dismissProgress();
            }
        };
    }

    /**
     * Asks the node for its records. The request is a Header with sessionId, timestamp, port and
     * flags all 0, sent under flags 0, flags2 27 and subtype 19, with the current kind as the last
     * sendData argument.
     */
    private void queryDeviceList() {
        if (this.kind == 0)
            return;
        NetMessage request = new NetMessage();
        request.flags = 0;
        request.flags2 = 27;
        NetMessage.Header header = new NetMessage.Header();
        header.sessionId = 0L;
        header.timestamp = 0L;
        header.port = 0;
        header.flags = 0;
        request.buffer = header.toBytes();
        request.subtype = 19;
        NetClient.getInstance().sendData(request.toBytes(), this.node, this.kind);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that finishes with a code at or below -77 makes this activity pass the same code
        // to its own caller and finish too. For example, a child returning -77 closes both
        // screens.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }

        // Clearing the flag here, before onResume runs, is what keeps the activity open after a
        // normal return from a child.
        this.finishPending = false;

        if (requestCode == 42 && data != null && resultCode == RESULT_OK) {
            DeviceRecord device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
            // EDIT_MODE defaults to true when it is absent, so a result without it is treated as
            // an edit.
            boolean editMode = data.getExtras().getBoolean("EDIT_MODE", true);

            if (device != null) {
                if (editMode) {
                    Iterator<DeviceRecord> iterator = this.adapter.devices.iterator();
                    while (true) {
                        if (!iterator.hasNext()) break;
                        DeviceRecord item = iterator.next();
                        // The returned record replaces the first row with the same macAddress and
                        // kind. assign changes that row in place, so the row stays in the same
                        // list and at the same position. If no row matches, nothing changes.
                        if (item.macAddress == device.macAddress && item.kind == device.kind) {
                            item.assign(device);
                            break;
                        }
                    }
                } else {
                    // A record returned from add mode is appended as given, without the sequence,
                    // macAddress or type filter that onConnectComplete applies.
                    this.adapter.devices.add(device);
                }
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Only records the new orientation; nothing else depends on it here.
        if (this.lastOrientation != configuration.orientation) {
            this.lastOrientation = configuration.orientation;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        DeviceRecord device;
        // The position comes from the ListView's AdapterContextMenuInfo. Both items save it in
        // selectedPosition before acting.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        int id = item.getItemId();

        switch (id) {
            case 0: {
                device = this.adapter.devices.get(position);
                this.selectedPosition = position;
                // Same extras as the add button, plus the chosen record as DEVICE and EDIT_MODE
                // true. The record that comes back is copied into the matching row in
                // onActivityResult.
                Intent editIntent = new Intent(this, ActivityUserJuPad433RegDeviceAdd.class);
                editIntent.putExtra("NODE", this.node);
                editIntent.putExtra("EDIT_MODE", true);
                editIntent.putExtra("DEVICE", device);
                editIntent.putExtra("DEVICE_MASTER", this.masterDevice);
                editIntent.putExtra("KIND", this.kind);
                this.startActivityForResult(editIntent, 42);
                break;
            }
            case 1: {
                device = this.adapter.devices.get(position);
                this.selectedPosition = position;
                String deleteMsg = "將刪除" + device.name + "裝置。";
                // deleteConfirmListener is registered as the negative listener and the empty
                // cancelListener as the positive one, so only the negative button removes the row.
                this.dialog.setNegativeListener(this.deleteConfirmListener);
                this.dialog.setPositiveListener(this.cancelListener);
                this.dialog.showAlertButtons(false, "刪除", deleteMsg, "確定", "", "取消");
                break;
            }
        }

        // The base class is called for every item after 0 and 1 are handled.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_jupad_433_reg_devicelist);
        AppLogger.logInfo("ActivityUserJuPad433RegDeviceList", "onCreate");

        this.node = (GuardedConnection.SessionData) this.getIntent().getSerializableExtra("NODE");
        // KIND defaults to 0 when the extra is absent, which puts the screen in its offline sample
        // mode.
        this.kind = this.getIntent().getIntExtra("KIND", 0);
        this.masterDevice = (DeviceRecord) this.getIntent().getSerializableExtra("DEVICE");
        // -1 marks that no row is chosen yet, so a delete confirmation before any menu choice does
        // nothing.
        this.selectedPosition = -1;
        this.dialog = new DialogManager(this);
        this.connHelper = new SettingsStore(this.getApplicationContext());
        this.foregroundReceiver = new Receive_Foreground(this);
        this.finishPending = false;

        this.deviceListView = (ListView) this.findViewById(R.id.listviewDevice_user_433_devicelist);
        ImageView backBtn = (ImageView) this.findViewById(R.id.imgBack_user_433_devicelist);
        ImageView addBtn = (ImageView) this.findViewById(R.id.imgAdd_user_433_devicelist);
        ArrayList<DeviceRecord> devices = new ArrayList<>();

        // Without a connection kind, show two sample devices
        if (this.kind == 0) {
            // Both samples share sequence 1 and differ by macAddress. One is wired (wirelessMode
            // 0, port 77) and one is wireless (mode 1, ID 777), so both of the adapter's id labels
            // appear.
            DeviceRecord doorSensor = new DeviceRecord((short) 24);
            doorSensor.sequence = 1L;
            doorSensor.macAddress = 2L;
            doorSensor.deviceTypeCode = 101;
            doorSensor.name = "煙霧喵";
            doorSensor.juPadInfo.wirelessMode = 0;
            doorSensor.juPadInfo.idOrPort = 77;
            devices.add(doorSensor);

            DeviceRecord irSensor = new DeviceRecord((short) 24);
            irSensor.sequence = 1L;
            irSensor.macAddress = 3L;
            irSensor.deviceTypeCode = 102;
            irSensor.name = "火警喵";
            irSensor.juPadInfo.wirelessMode = 1;
            irSensor.juPadInfo.idOrPort = 777;
            devices.add(irSensor);
        }

        // The adapter keeps this list object, so the samples, or an empty list when kind is
        // non-zero, become its devices list.
        this.adapter = new DeviceListAdapter(this.getApplicationContext(), devices);
        this.deviceListView.setAdapter(this.adapter);
        this.deviceListView.setOnCreateContextMenuListener(this.contextMenuListener);
        addBtn.setClickable(true);
        addBtn.setOnClickListener(this.clickListener);
        backBtn.setClickable(true);
        backBtn.setOnClickListener(this.clickListener);

        // Returns without sending when kind is 0.
        this.queryDeviceList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null-checked before close in case the activity is destroyed before onCreate assigned it.
        if (this.connHelper != null)
            this.connHelper.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume set up, under the same kind check, so register and unregister, and
        // connect and disconnect, stay paired.
        if (this.kind != 0) {
            NetClient.getInstance().disconnect();
            this.foregroundReceiver.unregister();
        }
        this.dialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reached when the activity resumes without an onActivityResult call since the last
        // resume.
        if (this.finishPending) {
            setResult(-77);
            finish();
            return;
        }

        this.finishPending = true;
        if (this.kind != 0) {
            this.foregroundReceiver.register();
            // Connects on channel 1 with both listeners. The list is filled only when
            // onConnectComplete is called.
            NetClient.getInstance().connect(this.getApplicationContext(), this.node, 1, this.recvListener, this.connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public ArrayList<DeviceRecord> devices;

        public DeviceListAdapter(Context ctx, ArrayList<DeviceRecord> list) {
            this.inflater = LayoutInflater.from(ctx);
            // A null list becomes an empty one, so getCount and getView always have a list to
            // read.
            if (list == null)
                this.devices = new ArrayList<>();
            else
                this.devices = list;
        }

        @Override
        public int getCount() { return this.devices.size(); }

        @Override
        public Object getItem(int position) { return this.devices.get(position); }

        /**
         * Row position doubles as the id, so a row's id changes when an earlier row is deleted.
         */
        @Override
        public long getItemId(int position) { return position; }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in. A recycled row carries
            // its ViewHolder in its tag, which saves the three findViewById calls.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_433device, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.txtDeviceName_item_433device);
                holder.typeView = (TextView) convertView.findViewById(R.id.txtDeviceType_item_433device);
                holder.idView = (TextView) convertView.findViewById(R.id.txtDeviceID_item_433device);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceRecord device = this.devices.get(position);
            holder.position = position;
            holder.nameView.setText(device.name);

            String typeName;
            // Only codes 101 to 103 have names; any other code shows the fallback label.
            switch (device.deviceTypeCode) {
                case 101:
                    typeName = "門磁感應器";
                    break;
                case 102:
                    typeName = "紅外線動態偵測器";
                    break;
                case 103:
                    typeName = "煙霧偵測器";
                    break;
                default:
                    typeName = "未知";
                    break;
            }
            holder.typeView.setText(typeName);

            // A wirelessMode above 0 picks the wireless ID label, otherwise the wired port label.
            // For example, the sample with mode 1 and idOrPort 777 shows the wireless label
            // followed by 777.
            String idText = (device.juPadInfo.wirelessMode > 0) ? "433無線模式/ID:" : "有線模式/埠號:";
            idText += Integer.toString(device.juPadInfo.idOrPort);
            holder.idView.setText(idText);

            return convertView;
        }

        /**
         * Cached in the row view's tag so that recycled rows reuse the found TextViews.
         */
        class ViewHolder {
            int position;
            TextView idView;
            TextView nameView;
            TextView typeView;
        }
    }
}
