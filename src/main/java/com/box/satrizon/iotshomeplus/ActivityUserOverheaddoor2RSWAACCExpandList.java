/*
 * Shows one device's accessories in an expandable list and lets the user toggle switches, open
 * settings screens and delete entries. The list has four groups: sensors, switches, remote sensors
 * and, for accessLevel 1 only, repeaters. onResume connects through the NetClient singleton.
 * connectListener then syncs device from the session and sends the status and repeater-list
 * requests. receiveListener folds the replies into device.alarmInfo or repeaterList, rebuilds the
 * adapter lists through refreshLists and redraws. device is the live record and deviceSnapshot is
 * the copy that incoming packet headers are matched against. Child screens are started for result,
 * and onActivityResult must clear finishing before the next onResume, or the screen closes with
 * -77.
 */
package com.box.satrizon.iotshomeplus;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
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
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.NetMessage.AccessoryInfo;
import com.box.satrizon.netservice.NetMessage.AddCamAccount;
import com.box.satrizon.netservice.NetMessage.AuthPacket;
import com.box.satrizon.netservice.NetMessage.CertificateRecord;
import com.box.satrizon.netservice.NetMessage.Header;
import com.box.satrizon.netservice.NetMessage.LargeRecord;
import com.box.satrizon.netservice.NetMessage.RepeaterListPacket;
import com.box.satrizon.netservice.NetMessage.ResultPacket;
import com.box.satrizon.netservice.NetMessage.ShortRecord3;
import com.box.satrizon.netservice.NetMessage.StatusPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The listeners and the handler are built in the instance initializer at the end of the class, so
 * they already exist when onCreate hands them to views and when onResume hands them to NetClient.
 */
public class ActivityUserOverheaddoor2RSWAACCExpandList extends Activity {
    /**
     * Connection kind. With 0 every send method returns early and onCreate seeds blank rows. With
     * 1, 2 or 3 it picks the SessionData field that gives accessLevel and the session list that
     * onConnectComplete searches.
     */
    private int kind;
    /**
     * Session every request goes through; onConnectComplete replaces it with the session it is
     * given.
     */
    SessionData node;
    DeviceRecord device;
    /**
     * Copy of device. The sequence, macAddress and kind of every incoming status, accessory and
     * deletion header must match it, and matchesByCode compares new statuses against it.
     */
    DeviceRecord deviceSnapshot;
    private int orientation;
    /**
     * Set true by onResume and cleared by onActivityResult. If onResume finds it still true, the
     * screen came back without returning from a child started for result, so it closes with -77.
     */
    private boolean finishing;
    /**
     * Set when the repeater screen returns an updated record. The next onConnectComplete then
     * keeps repeaterList instead of clearing and re-requesting it, and clears this flag.
     */
    private boolean skipReload;
    /**
     * Set when a child screen returns a record. The next onConnectComplete then keeps that record
     * instead of overwriting device from the session list, and clears this flag.
     */
    private boolean reloadPending;
    /**
     * Tells confirmDeleteListener which array to remove pendingId from: addCams when true,
     * accessories when false.
     */
    private boolean deletingRelay;
    /**
     * Only the value 1 unlocks the add button, context-menu deletion, opening switch settings and
     * the repeater group.
     */
    private byte accessLevel;
    /**
     * Id and tag (switch) or name (sensor) of the row picked for deletion, held from the context
     * menu until the confirmation dialog fires.
     */
    private byte[] pendingId;
    private byte[] pendingName;
    /**
     * Position in repeaterList of the repeater last opened or picked for removal;
     * confirmRemoveRepeaterListener removes the row at this position.
     */
    private int selectedIndex;
    private DialogHelper dialog;
    private Receive_Foreground foregroundReceiver;
    /**
     * Retry waiter started after a first connection failure. While it is set, onConnectFail treats
     * the next failure as final.
     */
    private ConnectWaiter connectTask;
    private SettingsStore authHelper;
    private AppDatabase database;
    private ExpandableListView expandList;
    private ExpandListAdapter adapter;
    /**
     * Repeater record picked for removal, read by confirmRemoveRepeaterListener.
     */
    private DeviceRecord pendingDevice;
    /**
     * A status packet is accepted only when its header.port equals one of these values. 0x013E is
     * 318, the same type onCreate gives its blank repeater row.
     */
    public static final short[] SUPPORTED_TYPES = { 0x013E, };

    public ActivityUserOverheaddoor2RSWAACCExpandList() {
        super();
        this.orientation = -1;
    }

    NetClient.RecvListener receiveListener;
    NetClient.ConnectListener connectListener;
    View.OnClickListener toolbarClickListener;
    ExpandableListView.OnChildClickListener childClickListener;
    DialogInterface.OnClickListener confirmDeleteListener;
    DialogInterface.OnClickListener confirmRemoveRepeaterListener;
    DialogInterface.OnClickListener cancelListener;
    DialogInterface.OnClickListener exitListener;
    /**
     * Built without a Looper argument, so it runs on the thread that runs the instance
     * initializer, which for an activity is the main thread; receiveListener posts to it before
     * touching list views.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler;

    /**
     * 發送取得配件請求
     */
    private void requestStatus() {
        if (this.kind == 0)
            return;
        // Builds a bare Header stamped by device.storeStamp to name the target device and sends it
        // over node with the current kind. requestDeviceList uses the same shape with flags2 39
        // instead of 7.
        NetMessage msg = new NetMessage();
        msg.flags = 3;
        msg.flags2 = 7;
        Header code = new Header();
        this.device.storeStamp(code);
        msg.buffer = code.toBytes();
        msg.subtype = 19;
        NetClient.getInstance().sendData(msg.toBytes(), this.node, this.kind);
    }

    /**
     * 發送開關控制指令
     *
     * @param relay 開關
     * @param state 開關狀態
     */
    private void sendDeviceUpdate(AddCamAccount relay, short state) {
        if (this.kind == 0)
            return;
        if (relay == null)
            return;
        NetMessage msg = new NetMessage();
        msg.flags = 3;
        msg.flags2 = 17;
        AuthPacket packet = new AuthPacket();
        packet.header = relay.index;
        packet.kind = relay.kind;
        packet.name = relay.id;
        packet.tag = relay.tag;
        packet.sequence = state;
        // Arrays.copyOf pads the phone number's bytes with zeros or cuts them to exactly 20 bytes.
        // An 11-digit number gives 11 digit bytes followed by 9 zero bytes.
        packet.token = Arrays.copyOf(this.authHelper.getUserPhoneNumber().getBytes(), 20);
        msg.buffer = packet.toBytes();
        msg.subtype = 60;
        NetClient.getInstance().sendData(msg.toBytes(), this.node, this.kind);
    }

    /**
     * 發送節點指令
     *
     * @param target 節點
     */
    private void sendNodeCommand(SessionData target) {
        if (this.kind == 0)
            return;
        if (target == null)
            return;
        // Unlike the other senders, flags is left unset, and the message goes to the target
        // session itself with kind 2 and the target's mode.
        NetMessage msg = new NetMessage();
        msg.flags2 = 122;
        msg.subtype = 8;
        long stamp = target.timestamp;
        // 時間戳以小端序寫入
        msg.buffer[0] = ((byte) (stamp & 0xFF));
        // For stamp 0x0000000A0B0C0D0E the buffer starts 0E 0D 0C 0B 0A 00 00 00. The writes rely
        // on NetMessage already holding a buffer of at least eight bytes.
        msg.buffer[1] = ((byte) (stamp >> 8 & 0xFF));
        msg.buffer[2] = ((byte) (stamp >> 16 & 0xFF));
        msg.buffer[3] = ((byte) (stamp >> 24 & 0xFF));
        msg.buffer[4] = ((byte) (stamp >> 32 & 0xFF));
        msg.buffer[5] = ((byte) (stamp >> 40 & 0xFF));
        msg.buffer[6] = ((byte) (stamp >> 48 & 0xFF));
        msg.buffer[7] = ((byte) (stamp >> 56 & 0xFF));
        NetClient.getInstance().sendData(msg.toBytes(), target, 2, target.mode);
    }

    /**
     * 發送刪除配件請求
     *
     * @param id  配件編號
     * @param tag 配件標記
     */
    private void sendCredentials(byte[] id, byte[] tag) {
        if (this.kind == 0)
            return;
        // Also checks node and device, because the record's header is stamped from device.
        if (this.node == null || this.device == null)
            return;
        NetMessage msg = new NetMessage();
        msg.flags = 3;
        msg.flags2 = 21;
        // The id goes into partA and the tag or name into partB. Deletion notices handled in
        // receiveListener are read back as ShortRecord3 with the removed id in partA.
        ShortRecord3 record = new ShortRecord3();
        this.device.storeStamp(record.header);
        record.partA = id;
        record.partB = tag;
        msg.buffer = record.toBytes();
        msg.subtype = 37;
        NetClient.getInstance().sendData(msg.toBytes(), this.node, this.kind);
    }

    /**
     * 發送中繼器列表請求
     */
    private void requestDeviceList() {
        if (this.kind == 0)
            return;
        NetMessage msg = new NetMessage();
        msg.flags = 3;
        // Same message shape as requestStatus except flags2.
        msg.flags2 = 39;
        Header header = new Header();
        this.device.storeStamp(header);
        msg.buffer = header.toBytes();
        msg.subtype = 19;
        NetClient.getInstance().sendData(msg.toBytes(), this.node, this.kind);
    }

    /**
     * 重新整理设备列表
     */
    private void refreshLists() {
        // With no device or no adapter yet, the lists are left as they are.
        if (this.device == null || this.adapter == null)
            return;
        // Both sensor lists are rebuilt from scratch, so entries removed from device.alarmInfo
        // disappear from the rows.
        this.adapter.sensorList.clear();
        this.adapter.remoteSensorList.clear();
        AccessoryInfo[] accessories = this.device.alarmInfo.accessories;
        for (AccessoryInfo accessory : accessories) {
            // Null slots and entries whose id reads as an empty string are left out. Group 0 goes
            // to sensorList and every other group value to remoteSensorList.
            if (accessory != null && !NetworkUtils.bytesToString(accessory.id).equals("")) {
                if (accessory.group == 0)
                    this.adapter.sensorList.add(accessory);
                else
                    this.adapter.remoteSensorList.add(accessory);
            }
        }
        // order is masked to 0..255 so bytes above 127 sort last. For orders 5 and (byte)0xF0 the
        // comparator gives 5 - 240 = -235, putting order 5 first, whereas the raw byte -16 would
        // sort before 5. Within this range the subtraction cannot overflow.
        Collections.sort(this.adapter.sensorList, new Comparator<AccessoryInfo>() {
            @Override
            public int compare(AccessoryInfo first, AccessoryInfo second) {
                return (first.order & 255) - (second.order & 255); //升序排列
            }
        });
        Collections.sort(this.adapter.remoteSensorList, new Comparator<AccessoryInfo>() {
            @Override
            public int compare(AccessoryInfo first, AccessoryInfo second) {
                return (first.order & 255) - (second.order & 255); //升序排列
            }
        });
        // Switches use the same null and empty-id filter and the same unsigned order sort.
        this.adapter.relayList.clear();
        AddCamAccount[] relays = this.device.alarmInfo.addCams;
        for (AddCamAccount relay : relays) {
            if (relay != null && !NetworkUtils.bytesToString(relay.id).equals(""))
                this.adapter.relayList.add(relay);
        }
        Collections.sort(this.adapter.relayList, new Comparator<AddCamAccount>() {
            @Override
            public int compare(AddCamAccount first, AddCamAccount second) {
                return (first.order & 255) - (second.order & 255); //升序排列
            }
        });
    }

    private void refreshDevice() {
        DeviceRecord current = this.device;
    }

    /**
     * Views of one switch row. getChildView builds a new holder for every row it draws.
     */
    class RelayViewHolder {
        LinearLayout layoutRoot;
        TextView nameText;
        ToggleButton switchButton;
        RelayViewHolder() {

        }

    }

    class SensorViewHolder {
        LinearLayout layoutRoot;
        TextView nameText;
        ImageView statusIcon;
        SensorViewHolder() {

        }

    }

    class CameraViewHolder {
        LinearLayout layoutRoot;
        TextView nameText;
        ImageView iconView;
        CameraViewHolder() {

        }

    }

    /**
     * Group 0 is sensorList, 1 relayList, 2 remoteSensorList and 3 repeaterList. getChild,
     * getChildrenCount and getChildView use this numbering, and the activity's click, menu and
     * delete handlers index the same lists by the same positions.
     */
    public class ExpandListAdapter extends BaseExpandableListAdapter {
        Activity activity;
        LayoutInflater inflater;
        public ArrayList<DeviceRecord> repeaterList;
        public ArrayList<AccessoryInfo> sensorList;
        public ArrayList<AddCamAccount> relayList;
        public ArrayList<AccessoryInfo> remoteSensorList; // remote sensor items
        /**
         * One blink animator per sensor row position, indexed by childPosition. Each is cancelled
         * before it is replaced, and all are cancelled in onDestroy.
         */
        private ValueAnimator[] animators;

        /**
         * Bound to a group and row position when the row is drawn. If refreshLists re-sorts
         * relayList before a redraw, the position names whichever switch now sits there.
         */
        public class ToggleListener implements View.OnClickListener {
            private int groupType;
            private int childPosition;

            public ToggleListener(int groupType, int childPosition) {
                this.groupType = groupType;
                this.childPosition = childPosition;
            }

            @Override
            public void onClick(View view) {
                // 開關群組
                if (this.groupType != 1)
                    return;
                // Only switch rows reach this point, and only the toggle button inside them acts.
                if (view.getId() == R.id.tbtnSW_item_dev_hgboxwa_relay) {
                    ToggleButton button = (ToggleButton) view;
                    AddCamAccount relay = ExpandListAdapter.this.relayList.get(this.childPosition);
                    // relay.state is updated locally before the command goes out, so a redraw from
                    // notifyDataSetChanged shows the new position even before the device replies.
                    if (button.isChecked()) {
                        relay.state = 1;
                        ActivityUserOverheaddoor2RSWAACCExpandList.this.sendDeviceUpdate(relay, (short) 1);
                    }
                    else {
                        relay.state = 0;
                        ActivityUserOverheaddoor2RSWAACCExpandList.this.sendDeviceUpdate(relay, (short) 0);
                    }
                }
            }
        }

        public ExpandListAdapter(Activity activity, ArrayList<DeviceRecord> repeaters, ArrayList<AccessoryInfo> sensors, ArrayList<AddCamAccount> relays, ArrayList<AccessoryInfo> remoteSensors) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            this.repeaterList = repeaters;
            this.sensorList = sensors;
            this.relayList = relays;
            this.remoteSensorList = remoteSensors;
            // Null lists are replaced by empty ones, so getChildrenCount and getChild never meet a
            // null list.
            if (repeaters == null)
                this.repeaterList = new ArrayList<>();
            if (this.sensorList == null)
                this.sensorList = new ArrayList<>();
            if (this.relayList == null)
                this.relayList = new ArrayList<>();
            if (this.remoteSensorList == null) {
                this.remoteSensorList = new ArrayList<>();
            }
            // blink animators
            this.animators = new ValueAnimator[18];
        }

        /**
         * Each group header is a new plain TextView whose title is pushed right by twelve leading
         * spaces.
         */
        @SuppressLint("RtlHardcoded")
        public TextView createHeaderView(String title) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, -2);
            TextView header = new TextView(this.activity);
            header.setLayoutParams(params);
            header.setTextSize(20.0f);
            header.setGravity(16);
            header.setTextColor(-16777216);
            header.setText("            " + title);
            return header;
        }

        /**
         * Groups above 3 return null instead of throwing.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            ArrayList<?> list;
            switch (groupPosition) {
                case 0:
                    list = this.sensorList;
                    break;
                case 1:
                    list = this.relayList;
                    break;
                case 2:
                    list = this.remoteSensorList;
                    break;
                case 3:
                    list = this.repeaterList;
                    break;
                default:
                    return null;
            }
            return list.get(childPosition);
        }

        /**
         * Ids are plain positions and hasStableIds is false, because refreshLists can reorder rows
         * between redraws.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * convertView is never reused: every call inflates a new row for its group and fills a new
         * holder. Groups above 3 return convertView unchanged.
         */
        @Override
        @SuppressLint("InflateParams")
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View itemView;
            SensorViewHolder sensorHolder = null;
            RelayViewHolder relayHolder = null;
            CameraViewHolder cameraHolder = null;
            if (groupPosition == 0 || groupPosition == 2) {
                itemView = this.inflater.inflate(R.layout.item_dev_hgboxwa_sensor, null);
                sensorHolder = new SensorViewHolder();
                sensorHolder.layoutRoot = itemView.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_sensor);
                sensorHolder.nameText = itemView.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_sensor);
                sensorHolder.statusIcon = itemView.findViewById(R.id.imgStatus_item_dev_hgboxwa_sensor);
            }
            else if (groupPosition == 1) {
                itemView = this.inflater.inflate(R.layout.item_dev_hgboxwa_relay, null);
                relayHolder = new RelayViewHolder();
                relayHolder.layoutRoot = itemView.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_relay);
                relayHolder.nameText = itemView.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_relay);
                relayHolder.switchButton = itemView.findViewById(R.id.tbtnSW_item_dev_hgboxwa_relay);
            }
            else if (groupPosition == 3) {
                itemView = this.inflater.inflate(R.layout.item_dev_hgboxwa_camera, null);
                cameraHolder = new CameraViewHolder();
                cameraHolder.layoutRoot = itemView.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_camera);
                cameraHolder.iconView = itemView.findViewById(R.id.imgIcon_item_dev_hgboxwa_camera);
                cameraHolder.nameText = itemView.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_camera);
            }
            else {
                return convertView;
            }
            switch (groupPosition) {
                case 1: {
                    AddCamAccount relay = this.relayList.get(childPosition);
                    String relayId = NetworkUtils.bytesToString(relay.id);
                    // A switch of kind 2 whose id is "1" or "2" is fixed. Its settings cannot be
                    // opened from the row, and the row is disabled while device.alarmInfo.flag is
                    // nonzero.
                    boolean fixedRelay = relay.kind == 2 && (relayId.equals("1") || relayId.equals("2"));
                    // With nearbyEnabled, the label is followed by the id and kind; label Door, id
                    // 3 and kind 1 show as "Door(ID:3,1)".
                    if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                        String label = NetworkUtils.bytesToString(relay.label);
                        String kindText = Byte.toString(relay.kind);
                        StringBuilder text = new StringBuilder(label);
                        text.append("(ID:");
                        text.append(relayId);
                        text.append(",");
                        text.append(kindText);
                        text.append(")");
                        relayHolder.nameText.setText(text.toString());
                    } else {
                        String label = NetworkUtils.bytesToString(relay.label);
                        relayHolder.nameText.setText(label);
                    }
                    // The button mirrors relay.state, which ToggleListener updates on each tap.
                    relayHolder.switchButton.setChecked(relay.state != 0);
                    relayHolder.switchButton.setClickable(true);
                    relayHolder.switchButton.setOnClickListener(new ToggleListener(groupPosition, childPosition));
                    // Example: enabled 1, kind 2, id "1" and alarmInfo.flag 1 gives a disabled row
                    // with a solid background. The same switch with flag 0, or any enabled switch
                    // that is not fixed, gets the frame background and a live button.
                    if (relay.enabled != 0 && (!fixedRelay || ActivityUserOverheaddoor2RSWAACCExpandList.this.device.alarmInfo.flag == 0)) {
                        relayHolder.layoutRoot.setBackgroundResource(R.drawable.img_hgbox_settingframe);
                        relayHolder.switchButton.setEnabled(true);
                    } else {
                        relayHolder.layoutRoot.setBackgroundColor(-7829368);
                        relayHolder.switchButton.setEnabled(false);
                    }
                    break;
                }
                case 0:
                case 2: {
                    AccessoryInfo sensor = (groupPosition == 0 ? this.sensorList : this.remoteSensorList).get(childPosition);
                    if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
                        String label = NetworkUtils.bytesToString(sensor.label);
                        String sensorId = NetworkUtils.bytesToString(sensor.id);
                        String typeText = Byte.toString(sensor.type);
                        StringBuilder text = new StringBuilder(label);
                        text.append("(ID:");
                        text.append(sensorId);
                        text.append(",");
                        text.append(typeText);
                        text.append(")");
                        sensorHolder.nameText.setText(text.toString());
                    } else {
                        String label = NetworkUtils.bytesToString(sensor.label);
                        sensorHolder.nameText.setText(label);
                    }
                    // A disabled sensor wins over counts. Otherwise any alarm or fault shows red,
                    // any warning shows yellow, and anything else shows green. For example,
                    // enabled with alarmCount 0, faultCount 0 and warnCount 2 gives yellow.
                    if (sensor.enabled == 0) {
                        sensorHolder.statusIcon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
                    }
                    else if (sensor.alarmCount > 0 || sensor.faultCount > 0) {
                        sensorHolder.statusIcon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
                    }
                    else if (sensor.warnCount > 0)
                        sensorHolder.statusIcon.setImageResource(R.drawable.img_item_overheaddoor_yellowlight);
                    else
                        sensorHolder.statusIcon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);

                    if (sensor.enabled == 0) {
                        sensorHolder.layoutRoot.setBackgroundColor(-7829368);
                    }
                    else {
                        sensorHolder.layoutRoot.setBackgroundResource(R.drawable.img_hgbox_settingframe);
                        // Only first-group rows blink. A running animator at this position is
                        // cancelled first, so at most one keeps running per position.
                        if (groupPosition == 0) {
                            if (sensor.blink != 0) {
                                if (this.animators[childPosition] != null)
                                    this.animators[childPosition].cancel();
                                // The new animator targets the row just inflated and keeps cycling
                                // its background colour until it is cancelled.
                                this.animators[childPosition] = ActivityUserOverheaddoor2RSWAACCExpandList.this.animateColor(itemView, "backgroundColor", -1, -65536);
                            } else {
                                if (this.animators[childPosition] != null)
                                    this.animators[childPosition].cancel();
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    DeviceRecord repeater = this.repeaterList.get(childPosition);
                    cameraHolder.nameText.setText(repeater.name);
                    cameraHolder.iconView.setImageResource(R.drawable.img_hgbox_setlink);
                    // counter is 1 when updateConnectionState found a connection task for this
                    // repeater, and 0 otherwise.
                    if (repeater.counter == 0)
                        cameraHolder.layoutRoot.setBackgroundColor(-7829368);
                    else {
                        cameraHolder.layoutRoot.setBackgroundResource(R.drawable.img_hgbox_settingframe);
                    }
                    break;
                }
                default:
                    break;
            }
            return itemView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            ArrayList<?> list;
            switch (groupPosition) {
                case 0: {
                    list = this.sensorList;
                    return list.size();
                }
                case 1: {
                    list = this.relayList;
                    return list.size();
                }
                case 2: {
                    list = this.remoteSensorList;
                    return list.size();
                }
                case 3: {
                    list = this.repeaterList;
                    return list.size();
                }
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            // Without accessLevel 1 the repeater group is not counted, so its rows are never
            // drawn.
            if (ActivityUserOverheaddoor2RSWAACCExpandList.this.accessLevel == 1)
                return 4;
            else
                return 3;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Each header is built fresh from the matching title string; an unknown group returns
         * convertView as passed.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            switch (groupPosition) {
                case 0: {
                    convertView = this.createHeaderView(ActivityUserOverheaddoor2RSWAACCExpandList.this.getString(R.string.act_user_hgboxwa_expand_title1));
                }
                break;
                case 1: {
                    convertView = this.createHeaderView(ActivityUserOverheaddoor2RSWAACCExpandList.this.getString(R.string.act_user_hgboxwa_expand_title2));
                }
                break;
                case 2: {
                    convertView = this.createHeaderView(ActivityUserOverheaddoor2RSWAACCExpandList.this.getString(R.string.act_user_hgboxwa_expand_title3));
                }
                break;
                case 3: {
                    convertView = this.createHeaderView(ActivityUserOverheaddoor2RSWAACCExpandList.this.getString(R.string.act_user_hgboxwa_expand_title4));
                }
                break;

            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of -77 or lower comes from a child that is exiting. The result is passed on and
        // this screen closes too, so the whole chain unwinds.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode <= (-77)) {
            setResult(resultCode);
            finish();
            return;
        }
        // Clearing finishing lets the onResume that follows reconnect instead of closing the
        // screen.
        this.finishing = false;

        switch (requestCode) {
            case 60:
            case 62: //get dev from setting activity
            {
                if (data != null && resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // The child's edited record replaces device and its snapshot. reloadPending
                    // stops the next onConnectComplete from overwriting it with the session's
                    // copy.
                    this.device = (DeviceRecord) extras.getSerializable("DEVICE");
                    this.deviceSnapshot = this.device.copy();
                    this.reloadPending = true;
                }
                break;
            }
            case 63: //get dev from repeater activity
                if (data != null && resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    DeviceRecord returned = (DeviceRecord) extras.getSerializable("DEVICE");
                    // Only a repeater equal to the returned record is updated in place. skipReload
                    // keeps repeaterList through the reconnect, so the update is not wiped by a
                    // fresh list request.
                    Iterator<DeviceRecord> iterator = this.adapter.repeaterList.iterator();
                    while (iterator.hasNext()) {
                        DeviceRecord repeater = iterator.next();
                        if (!repeater.equals(returned))
                            continue;
                        repeater.assign(returned);
                        this.reloadPending = true;
                        this.skipReload = true;
                        break;
                    }
                }
                break;

        }
    }

    /**
     * callback when  Activity orientation change
     *
     * @param configuration config
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // 記錄螢幕軸向
        if (this.orientation != configuration.orientation) {
            this.orientation = configuration.orientation;
        }
    }

    /**
     * 功能:
     * 監聽視窗右鍵附屬選單被點選事件
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A packed position of type 1 is a child row and 0 a group row. Group rows return true
        // without doing anything.
        ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int positionType = ExpandableListView.getPackedPositionType(menuInfo.packedPosition);
        if (positionType == 1) {
            int groupPosition = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
            // Deletion needs accessLevel 1 and an existing adapter.
            if (this.accessLevel != 1)
                return false;

            if (this.adapter == null)
                return false;

            // Item id 1 is the delete entry that onCreateContextMenu adds.
            if (item.getItemId() == 1) {
                switch (groupPosition) {
                    case 1: {
                        // Deleting switches and sensors needs kind 1. Other kinds get a limit
                        // message and nothing is removed.
                        if (this.kind != 1) {
                            Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        AddCamAccount relay = this.adapter.relayList.get(childPosition);
                        // Switches of kind 2 are never deleted; onCreateContextMenu already
                        // withholds the menu for them.
                        if (relay.kind == 2)
                            return true;
                        this.pendingId = relay.id;
                        this.pendingName = relay.tag;
                        this.deletingRelay = true;
                        // The negative button confirms and the positive one cancels.
                        // confirmDeleteListener reads pendingId, pendingName and deletingRelay
                        // when it fires.
                        this.dialog.setPositiveListener(this.cancelListener);
                        this.dialog.setNegativeListener(this.confirmDeleteListener);
                        this.dialog.showAlert(false, this.getString(R.string.dialog_title_delete), "將刪除這個開關。");
                        break;
                    }
                    case 0:
                    case 2: {
                        if (this.kind != 1) {
                            Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        AccessoryInfo sensor = (groupPosition == 0 ? this.adapter.sensorList : this.adapter.remoteSensorList).get(childPosition);
                        // Sensors of type 1 are never deleted, matching the menu check in
                        // onCreateContextMenu.
                        if (sensor.type == 1) {
                            return true;
                        }
                        this.pendingId = sensor.id;
                        this.pendingName = sensor.name;
                        this.deletingRelay = false;
                        this.dialog.setPositiveListener(this.cancelListener);
                        this.dialog.setNegativeListener(this.confirmDeleteListener);
                        this.dialog.showAlert(false, this.getString(R.string.dialog_title_delete), "將刪除這個感應器。");
                        break;
                    }
                    case 3:
                        // Repeater removal has no kind check. The chosen record and its position
                        // are kept for confirmRemoveRepeaterListener.
                        this.pendingDevice = this.adapter.repeaterList.get(childPosition);
                        this.selectedIndex = childPosition;
                        this.dialog.setPositiveListener(this.cancelListener);
                        this.dialog.setNegativeListener(this.confirmRemoveRepeaterListener);
                        this.dialog.showAlert(false, this.getString(R.string.dialog_title_delete), "將刪除這個中繼器。");
                        break;
                    default:
                        return true;

                }
            }
            return true;
        }
        return positionType == 0;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_user_overheaddoor2_rswa_acc_expandlist);
        AppLogger.logInfo(ActivityUserOverheaddoor2RSWAACCExpandList.class.getSimpleName(), "onCreate");
        Intent intent = this.getIntent();
        // NODE, KIND and DEVICE come from the launching intent, and KIND defaults to 0 when
        // missing. Without a DEVICE extra, deviceSnapshot is left unset.
        this.node = (SessionData) intent.getSerializableExtra("NODE");
        this.kind = intent.getIntExtra("KIND", 0);
        DeviceRecord received = (DeviceRecord) intent.getSerializableExtra("DEVICE");
        this.device = received;
        if (received != null)
            this.deviceSnapshot = received.copy();
        this.dialog = new DialogHelper(this);
        // Receive_Foreground is given the device record and activated here; onResume registers it
        // and onPause unregisters it.
        this.foregroundReceiver = new Receive_Foreground(this, this.device);
        this.authHelper = new SettingsStore(this.getApplicationContext());
        this.database = new AppDatabase(this);
        this.foregroundReceiver.setActive(true);
        this.finishing = false;
        this.expandList = findViewById(R.id.expandlistDevice_user_overheaddoor_rswa_acc_expandlist);
        ImageView addButton = findViewById(R.id.imgAdd_user_overheaddoor_rswa_acc_expandlist);
        ImageView backButton = findViewById(R.id.imgBack_user_overheaddoor_rswa_acc_expandlist);
        ImageView reloadButton = findViewById(R.id.imgTool2_user_overheaddoor_rswa_acc_expandlist);
        ArrayList repeaters = new ArrayList();
        ArrayList sensors = new ArrayList();
        ArrayList relays = new ArrayList();
        ArrayList remoteSensors = new ArrayList();
        // With kind 0 the lists start with one repeater of type 318, two blank sensors and one
        // blank switch. refreshLists returns at once here because adapter is still null, so these
        // rows survive.
        if (this.kind == 0) {
            repeaters.add(new DeviceRecord((short) 318));
            sensors.add(new AccessoryInfo());
            sensors.add(new AccessoryInfo());
            relays.add(new AddCamAccount());
            this.refreshDevice();
            this.refreshLists();
        }
        this.accessLevel = 0;
        // kind 1 reads node.kind, 2 reads node.flags and 3 reads node.level; any other kind keeps
        // 0.
        switch (this.kind) {
            case 1: {
                this.accessLevel = this.node.kind;
            }
            break;
            case 2: {
                this.accessLevel = this.node.flags;
            }
            break;
            case 3: {
                this.accessLevel = this.node.level;
            }
            break;

        }
        // With mainActive set, full access is granted whatever the session says.
        if (ApplicationIOTNoGroup.getInstance().mainActive)
            this.accessLevel = 1;
        if (this.accessLevel != 1) {
            addButton.setVisibility(View.INVISIBLE);
        }
        this.adapter = new ExpandListAdapter(this, repeaters, sensors, relays, remoteSensors);
        this.expandList.setAdapter(this.adapter);
        // Sensors, switches and remote sensors start expanded; the repeater group starts
        // collapsed.
        this.expandList.expandGroup(0);
        this.expandList.expandGroup(1);
        this.expandList.expandGroup(2);
        this.expandList.collapseGroup(3);
        if (this.accessLevel == 1)
            this.expandList.expandGroup(4);
        this.expandList.setClickable(true);
        // Child clicks, the context menu and the toolbar share the listeners built in the instance
        // initializer. The add button gets its listener only with accessLevel 1.
        this.expandList.setOnChildClickListener(this.childClickListener);
        this.expandList.setOnCreateContextMenuListener(this);
        backButton.setClickable(true);
        backButton.setOnClickListener(this.toolbarClickListener);
        reloadButton.setClickable(true);
        reloadButton.setOnClickListener(this.toolbarClickListener);
        if (this.accessLevel == 1) {
            addButton.setClickable(true);
            addButton.setOnClickListener(this.toolbarClickListener);
        }
    }

    /**
     * 功能:
     * 監聽視窗右鍵附屬選單
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only accessLevel 1 gets a menu, and only on child rows. Sensors of type 1 and switches
        // of kind 2 get none, which keeps them from being deleted.
        if (this.accessLevel != 1)
            return;
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int positionType = ExpandableListView.getPackedPositionType(info.packedPosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
        if (positionType == 1) {
            switch (groupPosition) {
                case 0: {
                    AccessoryInfo sensor = this.adapter.sensorList.get(childPosition);
                    if (sensor.type == 1)
                        return;
                }
                break;
                case 1: {
                    AddCamAccount relay = this.adapter.relayList.get(childPosition);
                    if (relay.kind == 2)
                        return;
                }
                break;
                case 2: {
                    AccessoryInfo sensor = this.adapter.remoteSensorList.get(childPosition);
                    if (sensor.type == 1)
                        return;
                }
                break;
                case 3:
                break;
                default:
                    return;

            }
            menu.setHeaderTitle(this.getString(R.string.dialog_title_menu));
            // The entry's item id 1 is what onContextItemSelected checks for.
            menu.add(0, 1, 1, this.getString(R.string.dialog_title_delete));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the settings store and the database, and stops every blink animator so none keeps
        // running after the screen is gone.
        if (this.authHelper != null)
            this.authHelper.close();
        if (this.database != null)
            this.database.close();
        if (this.adapter != null)
            for (ValueAnimator animator : this.adapter.animators)
                if (animator != null)
                    animator.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the connection and any retry waiter while the screen is hidden. onResume
        // reconnects, and the next onConnectComplete requests status and the repeater list again.
        this.dialog.dismissProgress();
        if (this.kind != 0) {
            NetClient.getInstance().disconnect();
        }
        this.foregroundReceiver.unregister();
        if (this.connectTask != null) {
            this.connectTask.stop();
            this.connectTask = null;
        }
        this.dialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finishing still true means the previous onResume was not followed by onActivityResult.
        // The screen then closes with -77, the code this class's own onActivityResult treats as
        // exit.
        if (this.finishing) {
            this.setResult(-77);
            this.finish();
            return;
        }
        // Set before connecting, so that only a return through onActivityResult clears it.
        this.finishing = true;
        this.foregroundReceiver.register();
        if (this.kind != 0) {
            // device.macAddress is the only entry passed to connect.
            long[] macs = new long[]{this.device.macAddress};
            // Replies go to receiveListener and the connection outcome to connectListener.
            NetClient.getInstance().connect(this.getApplicationContext(), this.node, this.kind, macs, this.receiveListener, this.connectListener);
        }
    }

    @Override
    protected void onStart() {
        // The notification for this device is cancelled. Its id is macAddress cast to int, which
        // keeps only the low 32 bits, or 1 when there is no device.
        super.onStart();
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(this.device != null ? (int) this.device.macAddress : 1);
        ExpandListAdapter listAdapter = this.adapter;
        if (listAdapter != null) {
            boolean alarming = false;
            for (AccessoryInfo sensor : listAdapter.sensorList) {
                if (sensor.alarmCount > 0) {
                    alarming = true;
                    break;
                }
            }
            if (alarming) {
                this.expandList.expandGroup(1);
            }
        }
    }

    /**
     * Animates an int colour property of view between fromColor and toColor. ArgbEvaluator blends
     * each channel. An endless REVERSE repeat swings the colour back and forth, 1500 ms each way,
     * until the returned animator is cancelled.
     */
    protected ValueAnimator animateColor(View view, String propertyName, int fromColor, int toColor) {
        ValueAnimator animator = ObjectAnimator.ofInt(view, propertyName, new int[]{fromColor, toColor});
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(1500L);
        animator.setRepeatCount(-1);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
        return animator;
    }

    /**
     * 更新連線狀態
     */
    private void updateConnectionState() {
        // Runs from messageHandler on message 1, after a repeater list has arrived. It only
        // changes repeater records and leaves the redraw to the caller.
        ArrayList<CacheItem> tasks = NetClient.getInstance().getTasks();
        // A repeater counts as connected when any connection task's key has the same macAddress. Its
        // record is then refreshed from that key and counter becomes 1; otherwise counter is 0.
        for (DeviceRecord repeater : this.adapter.repeaterList) {
            boolean connected = false;
            Iterator<CacheItem> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                DeviceRecord key = iterator.next().key;
                if (key.macAddress == repeater.macAddress) {
                    repeater.assign(key);
                    connected = true;
                    break;
                }
            }
            if (connected)
                repeater.counter = 1;
            else
                repeater.counter = 0;
        }
    }

    {
        // Handles every packet NetClient delivers. The second byte picks the family and the third
        // the command, and only families 0 and 3 are acted on. Accepted changes end in
        // notifyDataSetChanged, except the repeater list, which redraws through messageHandler.
        this.receiveListener = new NetClient.RecvListener() {
            @Override
            public void onLargeDataRecv(String name, int code, byte[] data) {
            }

            /**
             * 功能: 處理網路傳送的封包
             */
            @Override
            public void onRecv(byte[] data, SessionData source, int sourceKind, int type) {
                // Packets for another connection kind are dropped. Kinds 1 and 3 also need a
                // source session.
                if (sourceKind != kind)
                    return;
                if (sourceKind == 1 && source == null) {
                    return;
                }
                if (sourceKind == 3 && source == null) {
                    return;
                }
                switch (data[1]) {
                    case 0: {
                        // Commands 0x1C and 0x42 carry a status. 0x7E and 0x76 show the
                        // connect-fail dialog when they pass their checks. Any other command in
                        // this family is ignored.
                        if (data[2] != 0x1C && data[2] != 0x42) {
                            // 0x7E counts only on kind 2, and only with minor 1 and an id equal to
                            // node.timestamp.
                            if (data[2] == 0x7E) {
                                if (kind != 2)
                                    return;
                                NetMessage message = new NetMessage(data);
                                LargeRecord record = new LargeRecord();
                                record.fromBytes(message.buffer);
                                if (record.minor != 1)
                                    return;
                                if (record.id != node.timestamp)
                                    return;
                            } else {
                                if (data[2] != 0x76)
                                    return;
                                NetMessage message = new NetMessage(data);
                                ResultPacket result = new ResultPacket();
                                result.fromBytes(message.buffer);
                                // 0x76 applies only with result 0 and a header naming this device
                                // by sequence and macAddress.
                                if (result.result != 0)
                                    return;
                                if (device.sequence != result.header.sessionId || device.macAddress != result.header.timestamp)
                                    return;
                            }
                            // Connect-fail text 4 is shown with the exit listener, so confirming
                            // closes the screen with -77.
                            dialog.dismissProgress();
                            dialog.setNegativeListener(exitListener);
                            dialog.setPositiveListener(null);
                            dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                            return;
                        }
                        NetMessage message = new NetMessage(data);
                        StatusPacket status = new StatusPacket();
                        status.fromBytes(message.buffer);
                        Header header = status.header;
                        // Status is accepted only for this device: sessionId, timestamp and flags
                        // must equal the snapshot's sequence, macAddress and kind.
                        if (header.sessionId != deviceSnapshot.sequence || header.timestamp != deviceSnapshot.macAddress || header.flags != deviceSnapshot.kind)
                            return;
                        // Statuses from a device type outside SUPPORTED_TYPES are dropped even
                        // when the header matches.
                        boolean supported = false;
                        for (int index = 0; index < SUPPORTED_TYPES.length; index++) {
                            if (status.header.port == SUPPORTED_TYPES[index]) {
                                supported = true;
                                break;
                            }
                        }
                        if (!supported)
                            return;
                        // The status is first decoded into a throwaway record. If matchesByCode
                        // finds it equal to the snapshot, nothing changes. Otherwise device loads
                        // the status and the snapshot is recopied so later headers match the new
                        // values.
                        DeviceRecord incoming = new DeviceRecord((short) 0);
                        incoming.loadFromStatusPacket(status);
                        if (deviceSnapshot == null || incoming.matchesByCode(deviceSnapshot, status.header.port))
                            return;
                        device.loadFromStatusPacket(status);
                        deviceSnapshot = device.copy();
                        refreshDevice();
                        break;
                    }
                    case 3: {
                        switch (data[2]) {
                            case 8:
                            case 13: {
                                // The same buffer is decoded both as a sensor and as a switch.
                                // sensor.type 2 marks it as a switch, and sensor.header is the one
                                // checked against the snapshot.
                                NetMessage message = new NetMessage(data);
                                AccessoryInfo sensor = new AccessoryInfo();
                                AddCamAccount relay = new AddCamAccount();
                                sensor.fromBytes(message.buffer);
                                relay.fromBytes(message.buffer);
                                boolean isRelay = sensor.type == 2;
                                Header header = sensor.header;
                                // Accessory updates must name this device by the snapshot's
                                // sequence, macAddress and kind.
                                if (header.sessionId != deviceSnapshot.sequence || header.timestamp != deviceSnapshot.macAddress || header.flags != deviceSnapshot.kind)
                                    return;
                                boolean clearAll = false;
                                // Command 13 with order 0, type 0 and an id of "0" or empty means
                                // clear all. Both arrays are emptied, so refreshLists then leaves
                                // all three accessory lists empty.
                                if (data[2] == 13 && sensor.order == 0 && sensor.type == 0) {
                                    String sensorId = NetworkUtils.bytesToString(sensor.id);
                                    clearAll = "0".equals(sensorId) || sensorId.equals("");
                                }
                                if (clearAll) {
                                    Arrays.fill(device.alarmInfo.accessories, null);
                                    Arrays.fill(device.alarmInfo.addCams, null);
                                } else {
                                    int freeSlot = -1;
                                    boolean found = false;
                                    boolean changed = false;
                                    // Example for a switch with id "4": with slots [A, null, "4",
                                    // null], slot 2 is replaced only if matches reports a
                                    // difference. With no "4" present it goes into slot 1, the
                                    // first null. With no null slot it is dropped.
                                    if (isRelay) {
                                        String relayId = NetworkUtils.bytesToString(relay.id);
                                        for (int index = 0; index < device.alarmInfo.addCams.length; index++) {
                                            AddCamAccount current = device.alarmInfo.addCams[index];
                                            if (current == null) {
                                                if (freeSlot < 0)
                                                    freeSlot = index;
                                                continue;
                                            }
                                            if (!relayId.equals(NetworkUtils.bytesToString(current.id)))
                                                continue;
                                            found = true;
                                            if (!relay.matches(device.alarmInfo.addCams[index])) {
                                                device.alarmInfo.addCams[index] = relay.copy();
                                                changed = true;
                                            }
                                            break;
                                        }
                                        // 未找到時放入第一個空位
                                        if (!found && freeSlot >= 0) {
                                            device.alarmInfo.addCams[freeSlot] = relay.copy();
                                            changed = true;
                                        }
                                    }
                                    else {
                                        String sensorId = NetworkUtils.bytesToString(sensor.id);
                                        for (int index = 0; index < device.alarmInfo.accessories.length; index++) {
                                            AccessoryInfo current = device.alarmInfo.accessories[index];
                                            if (current == null) {
                                                if (freeSlot < 0)
                                                    freeSlot = index;
                                                continue;
                                            }
                                            if (!sensorId.equals(NetworkUtils.bytesToString(current.id)))
                                                continue;
                                            found = true;
                                            if (!sensor.matches(device.alarmInfo.accessories[index])) {
                                                device.alarmInfo.accessories[index] = sensor.copy();
                                                changed = true;
                                            }
                                            break;
                                        }
                                        // 未找到時放入第一個空位
                                        if (!found && freeSlot >= 0) {
                                            device.alarmInfo.accessories[freeSlot] = sensor.copy();
                                            changed = true;
                                        }
                                    }
                                    // An update that changes nothing returns before refreshLists
                                    // and the redraw.
                                    if (!changed)
                                        return;
                                }
                                break;
                            }
                            // Deletion notice: the payload starts with a ShortRecord3 whose partA
                            // holds the removed id. Switches are searched first, and sensors only
                            // when no switch matched.
                            case 22: {
                                NetMessage message = new NetMessage(data);
                                LargeRecord record = new LargeRecord();
                                record.fromBytes(message.buffer);
                                ShortRecord3 deleted = new ShortRecord3();
                                deleted.readFrom(record.payload, 0);
                                Header header = deleted.header;
                                if (header.sessionId != deviceSnapshot.sequence || header.timestamp != deviceSnapshot.macAddress || header.flags != deviceSnapshot.kind)
                                    return;
                                String deletedId = NetworkUtils.bytesToString(deleted.partA);
                                boolean removed = false;
                                for (int index = 0; index < device.alarmInfo.addCams.length; index++) {
                                    AddCamAccount current = device.alarmInfo.addCams[index];
                                    if (current != null && deletedId.equals(NetworkUtils.bytesToString(current.id))) {
                                        device.alarmInfo.addCams[index] = null;
                                        removed = true;
                                        break;
                                    }
                                }
                                // Compaction keeps order and length: [A, B, C, null] with B
                                // deleted becomes [A, C, null, null]. Entries with an empty id are
                                // dropped as well.
                                if (removed) {
                                    AddCamAccount[] compacted = new AddCamAccount[device.alarmInfo.addCams.length];
                                    Arrays.fill(compacted, null);
                                    int count = 0;
                                    for (AddCamAccount current : device.alarmInfo.addCams) {
                                        if (current != null && !NetworkUtils.bytesToString(current.id).equals("")) {
                                            compacted[count] = current;
                                            ++count;
                                        }
                                    }
                                    device.alarmInfo.addCams = compacted;
                                }
                                if (!removed) {
                                    for (int index = 0; index < device.alarmInfo.accessories.length; index++) {
                                        AccessoryInfo current = device.alarmInfo.accessories[index];
                                        if (current != null && deletedId.equals(NetworkUtils.bytesToString(current.id))) {
                                            device.alarmInfo.accessories[index] = null;
                                            removed = true;
                                            break;
                                        }
                                    }
                                    if (removed) {
                                        AccessoryInfo[] compacted = new AccessoryInfo[device.alarmInfo.accessories.length];
                                        Arrays.fill(compacted, null);
                                        int count = 0;
                                        for (AccessoryInfo current : device.alarmInfo.accessories) {
                                            if (current != null && !NetworkUtils.bytesToString(current.id).equals("")) {
                                                compacted[count] = current;
                                                ++count;
                                            }
                                        }
                                        device.alarmInfo.accessories = compacted;
                                    }
                                }
                                // An id found in neither array is ignored. Otherwise the snapshot
                                // is recopied and the lists rebuilt.
                                if (!removed)
                                    return;
                                deviceSnapshot = device.copy();
                                break;
                            }
                            // Repeater list: new repeaters are appended to repeaterList; repeaters
                            // already listed are left unchanged.
                            case 40: {
                                NetMessage message = new NetMessage(data);
                                RepeaterListPacket packet = new RepeaterListPacket();
                                packet.fromBytes(message.buffer);
                                // Only a repeater list for this device's macAddress is used.
                                if (packet.header.timestamp != device.macAddress)
                                    return;
                                for (int index = 0; index < packet.entries.length; ++index) {
                                    Header entry = packet.entries[index];
                                    // A zero timestamp marks an unused entry. Repeaters already
                                    // listed with the same macAddress are not added twice. The name
                                    // is taken from names at the same index as the entry.
                                    if (entry.timestamp != 0L) {
                                        boolean exists = false;
                                        for (DeviceRecord repeater : adapter.repeaterList) {
                                            if (repeater.macAddress == entry.timestamp) {
                                                exists = true;
                                                break;
                                            }
                                        }
                                        if (!exists) {
                                            DeviceRecord repeater = new DeviceRecord((short) 0);
                                            repeater.loadFrom(entry);
                                            repeater.name = NetworkUtils.bytesToString(packet.names[index]);
                                            adapter.repeaterList.add(repeater);
                                        }
                                    }
                                }
                                // Connection state and the redraw go through messageHandler, and
                                // the return skips the notify at the end.
                                messageHandler.sendEmptyMessage(1);
                                return;
                            }
                            default:
                                return;
                        }
                        // Reached by accessory updates, clear commands and deletions; rebuilds the
                        // adapter lists from device before the redraw.
                        refreshLists();
                        break;
                    }
                    default:
                        return;
                }

                adapter.notifyDataSetChanged();
            }
        };

        this.connectListener = new NetClient.ConnectListener() {
            // A null session is ignored and leaves any spinner or waiter as it is.
            @Override
            public void onConnectComplete(SessionData connected, int connectedKind) {
                if (connected == null) {
                    return;
                }
                // Success ends any retry waiter and the spinner. The session and kind given here
                // become node and kind for all later sends.
                connectTask = null;
                dialog.dismissProgress();
                node = connected;
                kind = connectedKind;
                ArrayList<DeviceRecord> records;
                // kind 1 searches node.lineItems, 3 searches node.frames and 2 searches
                // node.history; any other kind has no list.
                if (connectedKind == 1) {
                    records = node.lineItems;
                } else if (connectedKind == 3) {
                    records = node.frames;
                } else if (connectedKind == 2) {
                    records = node.history;
                } else {
                    records = null;
                }
                // Skipped once after a child screen returned a record, so that record is not
                // replaced by the session's copy.
                if (!reloadPending) {
                    if (records != null) {
                        for (DeviceRecord record : records) {
                            // A session record is this device only when sequence, macAddress and kind
                            // all match.
                            if (record.sequence == device.sequence && record.macAddress == device.macAddress && record.kind == device.kind) {
                                device.assign(record);
                                deviceSnapshot = device.copy();
                                break;
                            }
                        }
                    }
                }
                else {
                    reloadPending = false;
                }
                int serviceState = NetClient.getInstance().getServiceState();
                // Service states other than 2 and 3 show an error whose confirmation closes the
                // screen, and no requests are sent.
                if (serviceState != 2 && serviceState != 3) {
                    dialog.setNegativeListener(exitListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
                } else {
                    // On kind 2, sendNodeCommand goes first unless node.dirty is set. Then status
                    // is requested, and unless skipReload is set the repeater list is cleared and
                    // requested again.
                    if (kind == 2 && !node.dirty)
                        sendNodeCommand(node);
                    requestStatus();
                    AppLogger.logInfo(ActivityUserOverheaddoor2RSWAACCExpandList.class.getSimpleName(), "sendGetAccessory() 1");
                    refreshDevice();
                    refreshLists();
                    if (!skipReload) {
                        adapter.repeaterList.clear();
                        requestDeviceList();
                    } else
                        skipReload = false;
                    adapter.notifyDataSetChanged();
                }
            }

            // Failures for another session or kind are ignored.
            @Override
            public void onConnectFail(int errorCode, SessionData failed, int failedKind) {
                if (failed == null)
                    return;
                if (failed.timestamp != node.timestamp || kind != failedKind) {
                    return;
                }
                // A failure while a ConnectWaiter exists is offset by 10000 and becomes final. For
                // example, errorCode 3 gives 10003, and the dialog shows text 3 with the exit
                // listener.
                int code = connectTask != null ? errorCode + 10000 : errorCode;
                if (code >= 10000) {
                    dialog.dismissProgress();
                    dialog.setNegativeListener(exitListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), code - 10000));
                } else {
                    // The first failure starts a ConnectWaiter with the same node, kind and device
                    // macAddress. The spinner is shown only if no progress is already showing.
                    if (connectTask != null && connectTask.isRunning())
                        return;
                    if (!dialog.isProgressShowing()) {
                        dialog.showSpinner();
                    }
                    // The waiter is given the same one-entry macAddress list that onResume passes
                    // to connect.
                    long[] macs = new long[1];
                    macs[0] = device.macAddress;
                    connectTask = new ConnectWaiter(ActivityUserOverheaddoor2RSWAACCExpandList.this, code, node, kind, macs, receiveListener, connectListener);
                    connectTask.start();
                }
            }

            @Override
            public void onLargeDataFail(String name, int code) {

            }
        };

        this.toolbarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int viewId = view.getId();
                // Opens the add screen with the device, session and kind, plus the macAddress of
                // every repeater listed.
                if (viewId == R.id.imgAdd_user_overheaddoor_rswa_acc_expandlist) {
                    Intent intent = new Intent(ActivityUserOverheaddoor2RSWAACCExpandList.this, ActivityUserHGBoxWASettingAddDevice.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    // The macAddress of every listed repeater is passed to the add screen.
                    long[] macs = new long[adapter.repeaterList.size()];
                    int index = 0;
                    Iterator<DeviceRecord> iterator = adapter.repeaterList.iterator();
                    while (iterator.hasNext()) {
                        macs[index] = iterator.next().macAddress;
                        index += 1;
                    }
                    intent.putExtra("LIST_REPEATER_433_MAC", macs);
                    // Request 62 brings the edited device back through onActivityResult.
                    startActivityForResult(intent, 62);
                } else if (viewId == R.id.imgBack_user_overheaddoor_rswa_acc_expandlist) {
                    onBackPressed();
                } else if (viewId == R.id.imgTool2_user_overheaddoor_rswa_acc_expandlist) {
                    // Empties all four lists at once so stale rows vanish, then requests status
                    // and the repeater list again; the rows refill as replies arrive.
                    adapter.relayList.clear();
                    adapter.sensorList.clear();
                    adapter.remoteSensorList.clear();
                    adapter.repeaterList.clear();
                    adapter.notifyDataSetChanged();
                    requestStatus();
                    AppLogger.logInfo(ActivityUserOverheaddoor2RSWAACCExpandList.class.getSimpleName(), "sendGetAccessory() 2");
                    requestDeviceList();
                }
            }
        };

        this.childClickListener = new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                switch (groupPosition) {
                    case 1: {  //switch
                        // Opening a switch needs accessLevel 1, and fixed switches (kind 2 with id
                        // "1" or "2") do not open.
                        if (accessLevel != 1)
                            return false;
                        AddCamAccount relay = adapter.relayList.get(childPosition);
                        String relayId = NetworkUtils.bytesToString(relay.id);
                        if (relay.kind == 2 && (relayId.equals("1") || relayId.equals("2")))
                            return false;
                        Intent intent = new Intent(ActivityUserOverheaddoor2RSWAACCExpandList.this, ActivityUserHGBoxWASettingRelay.class);
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("NODE", node);
                        intent.putExtra("KIND", kind);
                        // DEVICE_NO is the slot in device.alarmInfo.addCams, not the row position,
                        // because relayList is filtered and sorted. A switch stored in slot 5 but
                        // shown first still passes 5. With no match, DEVICE_NO is left out.
                        for (int index = 0; index < device.alarmInfo.addCams.length; index++) {
                            AddCamAccount current = device.alarmInfo.addCams[index];
                            if (current != null && NetworkUtils.bytesToString(current.id).equals(relayId)) {
                                intent.putExtra("DEVICE_NO", index);
                                break;
                            }
                        }
                        startActivityForResult(intent, 62);
                        return false;
                    }

                    case 3: {   //repeater
                        DeviceRecord repeater = adapter.repeaterList.get(childPosition);
                        // Only repeaters that updateConnectionState marked as connected open.
                        if (repeater.counter == 0)
                            return false;
                        SessionData target = null;
                        int targetKind = 0;
                        Iterator<SessionData> iterator = NetClient.getInstance().getNodes().iterator();
                        while (iterator.hasNext()) {
                            SessionData candidate = iterator.next();
                            // The session is found by a timestamp equal to repeater.sequence.
                            // active gives kind 1, selected 3 and enabled 2, checked in that
                            // order. A session with none of these keeps kind 0 and leads to the
                            // toast.
                            if (candidate.timestamp != repeater.sequence)
                                continue;
                            target = candidate;
                            if (candidate.active)
                                targetKind = 1;
                            else if (candidate.selected)
                                targetKind = 3;
                            else if (candidate.enabled)
                                targetKind = 2;
                            break;
                        }
                        if (target != null && targetKind != 0) {
                            selectedIndex = childPosition;
                            Intent intent = new Intent(ActivityUserOverheaddoor2RSWAACCExpandList.this, ActivityUserHGBoxWASettingRepeater.class);
                            intent.putExtra("DEVICE", repeater);
                            intent.putExtra("NODE", target);
                            intent.putExtra("KIND", targetKind);
                            // Request 63 brings the edited repeater back through onActivityResult.
                            startActivityForResult(intent, 63);
                            return false;
                        }
                        Toast.makeText(getApplicationContext(), "disconnect", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    case 0:  //sensor
                    case 2: { //remote sensor
                        Intent intent = new Intent(ActivityUserOverheaddoor2RSWAACCExpandList.this, ActivityUserHGBoxWASettingSensor.class);
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("NODE", node);
                        intent.putExtra("KIND", kind);
                        // Sensors use the same slot lookup in accessories that switches use in
                        // addCams.
                        byte[] sensorIdBytes = groupPosition == 0 ? adapter.sensorList.get(childPosition).id : adapter.remoteSensorList.get(childPosition).id;
                        String sensorId = NetworkUtils.bytesToString(sensorIdBytes);
                        for (int index = 0; index < device.alarmInfo.accessories.length; index++) {
                            AccessoryInfo current = device.alarmInfo.accessories[index];
                            if (current != null && NetworkUtils.bytesToString(current.id).equals(sensorId)) {
                                intent.putExtra("DEVICE_NO", index);
                                break;
                            }
                        }
                        startActivityForResult(intent, 62);
                        return false;
                    }

                    default:
                        return false;
                }
            }
        };

        this.confirmDeleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The delete request goes out first, then the entry is removed locally without
                // waiting for a reply. A later deletion notice for the same id finds nothing and
                // is ignored.
                sendCredentials(pendingId, pendingName);
                String targetId = NetworkUtils.bytesToString(pendingId);
                if (deletingRelay) {
                    boolean removed = false;
                    for (int index = 0; index < device.alarmInfo.addCams.length; index++) {
                        AddCamAccount current = device.alarmInfo.addCams[index];
                        if (current == null || !NetworkUtils.bytesToString(current.id).equals(targetId))
                            continue;
                        device.alarmInfo.addCams[index] = null;
                        // refreshLists runs before compaction; it skips null slots, so the rows
                        // are already correct. updateDevice hands the changed record to NetClient.
                        refreshLists();
                        adapter.notifyDataSetChanged();
                        NetClient.getInstance().updateDevice(device);
                        removed = true;
                        break;
                    }
                    if (removed) {
                        // Compaction moves the remaining switches to the front in their old order
                        // and keeps the array length.
                        AddCamAccount[] compacted = new AddCamAccount[device.alarmInfo.addCams.length];
                        Arrays.fill(compacted, null);
                        int count = 0;
                        for (AddCamAccount current : device.alarmInfo.addCams) {
                            if (current != null && !NetworkUtils.bytesToString(current.id).equals("")) {
                                compacted[count] = current;
                                ++count;
                            }
                        }
                        device.alarmInfo.addCams = compacted;
                    }
                    return;
                }
                // Same steps for sensors when deletingRelay is false.
                boolean removed = false;
                for (int index = 0; index < device.alarmInfo.accessories.length; index++) {
                    AccessoryInfo current = device.alarmInfo.accessories[index];
                    if (current == null || !NetworkUtils.bytesToString(current.id).equals(targetId))
                        continue;
                    device.alarmInfo.accessories[index] = null;
                    refreshLists();
                    adapter.notifyDataSetChanged();
                    NetClient.getInstance().updateDevice(device);
                    removed = true;
                    break;
                }
                if (removed) {
                    AccessoryInfo[] compacted = new AccessoryInfo[device.alarmInfo.accessories.length];
                    Arrays.fill(compacted, null);
                    int count = 0;
                    for (AccessoryInfo current : device.alarmInfo.accessories) {
                        if (current != null && !NetworkUtils.bytesToString(current.id).equals("")) {
                            compacted[count] = current;
                            ++count;
                        }
                    }
                    device.alarmInfo.accessories = compacted;
                }
            }
        };

        this.confirmRemoveRepeaterListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // repeaterName stays a blank 16-byte array unless a matching connection task is
                // found.
                byte[] repeaterName = new byte[16];
                Header header = new Header();
                pendingDevice.storeStamp(header);
                // If a connection task equals pendingDevice, its key's name (cut or padded to 16
                // bytes) and its stamp are used. A flags2 35 record is then sent over that task's
                // own session first.
                for (CacheItem task : NetClient.getInstance().getTasks()) {
                    if (!task.equals(pendingDevice))
                        continue;
                    repeaterName = Arrays.copyOf(task.key.name.getBytes(), 16);
                    task.key.storeStamp(header);
                    NetMessage msg = new NetMessage();
                    msg.flags = 3;
                    msg.flags2 = 35;
                    CertificateRecord record = new CertificateRecord();
                    device.storeStamp(record.deviceHeader);
                    record.header = header;
                    record.length = 35;
                    record.signature = repeaterName;
                    record.flag = 0;
                    msg.buffer = record.toBytes();
                    msg.subtype = -19;
                    NetClient.getInstance().sendData(msg.toBytes(), task.payload, task.flags);
                    break;
                }
                // A flags2 31 record then always goes to this device over node. The row at
                // selectedIndex is removed locally without waiting for a reply.
                NetMessage msg = new NetMessage();
                msg.flags = 3;
                msg.flags2 = 31;
                CertificateRecord record = new CertificateRecord();
                device.storeStamp(record.deviceHeader);
                record.header = header;
                record.length = 31;
                record.signature = repeaterName;
                record.flag = 0;
                msg.buffer = record.toBytes();
                msg.subtype = -19;
                NetClient.getInstance().sendData(msg.toBytes(), node, kind);
                adapter.repeaterList.remove(selectedIndex);
                adapter.notifyDataSetChanged();
            }
        };

        // Empty handler for buttons that only dismiss the dialog.
        this.cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        };

        // -77 is the code this class's own onActivityResult treats as a request to close, so a
        // parent screen of this kind closes too.
        this.exitListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                setResult(-77);
                finish();
            }
        };
        this.messageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                int what = message.what;
                // Message 1 is posted after a repeater list arrives. Message 0 shows a disconnect
                // notice whose button only closes the dialog.
                if (what != 0) {
                    if (what == 1) {
                        updateConnectionState();
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    dialog.dismissProgress();
                    dialog.setNegativeListener(cancelListener);
                    dialog.setNeutralListener(null);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect));
                }
            }
        };
    }

}
