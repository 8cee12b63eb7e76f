/*
 * Lists the IoT programs stored on one device and lets the user add, open or delete them. The
 * session, kind and device arrive as intent extras. onResume connects through the NetClient
 * singleton, and connectListener then calls refreshList, which sends a read request.
 * packetListener turns each matching reply into a ProgramPacket and upserts it into the adapter's
 * list, keyed by versionMajor as a slot number. Edits and new entries come back through
 * onActivityResult and are upserted the same way. A result code of -77 (-0x4D) is passed along and
 * closes the screen, and the same code is set when the screen is resumed without a child result.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ActivityUserIotProgram2List extends Activity {

    //Control
    ListView listView = null;
    /**
     * Holds the list that packetListener, onActivityResult, the toolbar slot search and the delete
     * listener all change directly, so each change must be followed by notifyDataSetChanged for
     * the ListView to show it.
     */
    private IotProgramAdapter adapter = null;

    /**
     * Number of slot numbers offered for a new program, counted from 0; onCreate lowers it to 2
     * for deviceTypeCode 319, while onRecv still accepts slots 0 to 9.
     */
    private int maxSlots = 10;
    private DialogManager timeoutWatcher;
    private Receive_Foreground foregroundReceiver;
    /**
     * True once onResume has run with no child result since; onActivityResult clears it, so only a
     * resume that follows a child activity keeps the screen open.
     */
    private boolean resumed;
    private int lastOrientation = -1;

    /**
     * Sends the read request on the current node and kind, then shows a timed progress display
     * with 5000L; the first reply accepted by onRecv dismisses it.
     */
    private void refreshList() {
        // Gửi request
        requestIotPrograms(node, kind, device);
        timeoutWatcher.showSpinnerTimed(5000L);
    }

    /**
     * Gửi yêu cầu đọc Iot program
     */
    private void requestIotPrograms(GuardedConnection.SessionData session, final int kind, final DeviceRecord dev) {
        // Tạo data
        NetMessage msg = new NetMessage();
        // Builds a request whose payload is a Header filled from the device's fields, then sends
        // its bytes through the NetClient singleton on the given session and kind, which here are
        // the fields passed by refreshList.
        msg.flags = 0;
        msg.flags2 = (byte) 0xD0;

        NetMessage.Header packet = new NetMessage.Header();
        packet.sessionId = dev.sequence;
        packet.timestamp = dev.macAddress;
        packet.port = dev.deviceTypeCode;
        packet.flags = dev.kind;
        msg.buffer = packet.toBytes();
        msg.subtype = (byte) 0x13;

        // Gửi yêu cầu
        NetClient.getInstance().sendData(msg.toBytes(), session, kind);
    }

    /**
     * Orders the list by slot number in place, so the rows appear in slot order after each upsert.
     */
    private void sortItems() {
        Collections.sort(adapter.items, new Comparator<NetMessage.ProgramPacket>() {
            @Override
            public int compare(NetMessage.ProgramPacket lhs, NetMessage.ProgramPacket rhs) {
                // Masking with 0xFF compares the bytes as unsigned 0 to 255, so a negative byte
                // such as 0x80 sorts as 128, after slot 9; the difference of two such values
                // cannot overflow an int.
                return (lhs.versionMajor & 0xFF) - (rhs.versionMajor & 0xFF);
            }
        });
    }

    /**
     * Null when the screen is opened without a session; then no connection is made and a single
     * sample row is shown instead.
     */
    GuardedConnection.SessionData node = null;
    private int kind;
    DeviceRecord device = null;

    /**
     * True only until the first child result arrives, so a reconnect after returning from a child
     * does not send a new read request; the returned program is merged instead.
     */
    private boolean needsRefresh;

    /**
     * Handles every buffer NetClient delivers on this connection; only replies whose version
     * bytes, slot range and device all match become list rows.
     */
    NetClient.RecvListener packetListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] buff, GuardedConnection.SessionData session, int kind, int errorcode) {
            // Không phải là gói tin nhận
            if (buff[1] != 0 || buff[2] != ((byte) 0xD1)) return;

            // Extract
            NetMessage msg = new NetMessage(buff);
            // The payload bytes of the message are decoded into a new packet; versionMinor 0 marks
            // an unused slot and is the same value the delete listener writes to disable one.
            NetMessage.ProgramPacket packet = new NetMessage.ProgramPacket();
            packet.fromBytes(msg.buffer);

            // Bỏ đi ô dữ liệu ko dùng
            if (packet.versionMinor == 0) return;
            // Tránh trường hợp có gói tin ma: Lọc lấy gói tin có số con trỏ từ 0 đến 9
            if (packet.versionMajor < 0 || packet.versionMajor >= 10) return;

            // Nếu khớp thiết bị
            if (!device.equals(packet.tail)) return;

            // Có dữ liệu
            timeoutWatcher.dismissProgress();

            // Upsert
            for (NetMessage.ProgramPacket unit : adapter.items) {
                // The loop stops at the first entry with the same slot number, so at most one row
                // per slot is replaced; breaking right after remove also keeps the for-each
                // iterator from being used on the changed list.
                if (unit == null) continue;
                if (unit.versionMajor == packet.versionMajor) {
                    adapter.items.remove(unit);
                    break;
                }
            }
            // Insert
            adapter.items.add(packet);
            // The new packet is appended and then sorted, so a reply for slot 3 that arrives after
            // slot 5 still lands before it.
            sortItems();
            // Reload lại list
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLargeDataRecv(String s, int kind, byte[] buff) {

        }
    };

    // Kết nối
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData session, int kind) {
            // After a child result this flag is false, so the reconnect made by onResume does not
            // resend the request.
            if (!needsRefresh) return;
            refreshList();
        }

        @Override
        public void onConnectFail(int errorcode, GuardedConnection.SessionData session, int kind) {

        }

        @Override
        public void onLargeDataFail(String s, int i) {

        }
    };

    // Timeout listener
    DialogManager.TimeoutListener alertWatcher = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            timeoutWatcher.dismissProgress();
        }
    };
    // Set click view
    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Back, refresh and add buttons share this one listener and are told apart by view
                // id.
                case R.id.imgBack_user_common_list: {
                    onBackPressed();
                    break;
                }
                case R.id.imgTool2_user_common_list: {
                    refreshList();
                    break;
                }
                case R.id.imgTool3_user_common_list: {
                    // Marks each slot already used by a row with data, then picks the lowest free
                    // one; with valid rows in slots 0 and 2 and maxSlots 10, newno becomes 1.
                    byte newno = -1;
                    // Dò trong list item lấy slot #
                    boolean slot[] = new boolean[maxSlots];
                    Arrays.fill(slot, false);
                    for (NetMessage.ProgramPacket unit : adapter.items) {
                        if (unit == null) continue;
                        // Bỏ qua các configunit không có dữ liệu
                        if (unit.versionMinor == 0) continue;
                        // Rows with versionMinor 0, a zero tail.timestamp or a slot outside 0 to
                        // maxSlots-1 do not occupy a slot, so their numbers can be offered again.
                        if (unit.tail.timestamp == 0) continue;
                        // Tránh trường hợp có gói tin ma: Lọc lấy gói tin có số con trỏ từ 0 đến <maxSlots
                        if (unit.versionMajor < 0 || unit.versionMajor >= maxSlots) continue;
                        // Đánh dấu đã có slot
                        slot[unit.versionMajor] = true;
                    }
                    for (int i = 0; i < maxSlots; i++) {
                        if (slot[i]) continue;
                        newno = (byte) i;
                        break;
                    }

                    // Check hết slot cau hinh thi thoi di
                    if (newno < 0) {
                        // Reached when every slot below maxSlots is taken; with maxSlots 2 and
                        // rows in slots 0 and 1, newno stays -1.
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_commonSetupLimit), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // Mở form loại setup
                    Intent selectType = new Intent(ActivityUserIotProgram2List.this, ActivityUserIotProgram2SelectType.class);
                    selectType.putExtra("DEVICE", device);
                    selectType.putExtra("NODE", node);
                    selectType.putExtra("KIND", kind);
                    selectType.putExtra("NEW_NO", newno);
                    // The chosen slot is sent as NEW_NO, and request code 0x3D is the one
                    // onActivityResult accepts when it merges the returned program.
                    startActivityForResult(selectType, 0x3D);
                    break;
                }
            }
        }
    };
    // Set click listview
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Opens the tapped program in edit mode with the same device, node and kind extras,
            // using request code 0x3D so an edited program is merged on return.
            NetMessage.ProgramPacket unit = adapter.items.get(position);

            Intent srzForm = new Intent(ActivityUserIotProgram2List.this, ActivityUserIotProgram2SetSummary.class);
            srzForm.putExtra("DEVICE", device);
            srzForm.putExtra("NODE", node);
            srzForm.putExtra("KIND", kind);

            srzForm.putExtra("IOTPROG", unit);
            srzForm.putExtra("EDIT_MODE", true);
            startActivityForResult(srzForm, 0x3D);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // From the first child result on, reconnects no longer send a read request.
        needsRefresh = false;
        // Kết thúc theo mã trả về
        if (resultCode <= -0x4D) {
            // -0x4D is -77, the code onResume sets, so a child closing with -77 or lower also
            // closes this screen with the same code.
            setResult(resultCode);
            finish();
            return;
        }

        // Clearing the flag lets the onResume that follows this result continue instead of
        // finishing the screen.
        resumed = false;
        // Only an OK result for request 0x3D that carries an IOTPROG extra changes the list; it
        // replaces the row with the same slot number, or is added if no row has that number.
        if (requestCode == 0x3D && data != null && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            NetMessage.ProgramPacket unit = (NetMessage.ProgramPacket) extras.getSerializable("IOTPROG");
            if (unit != null) {
                // Reload lại control
                for (NetMessage.ProgramPacket item : adapter.items) {
                    if (item == null) continue;
                    if (item.versionMajor == unit.versionMajor) {
                        adapter.items.remove(item);
                        break;
                    }
                }
                // Bổ sung thông tin đã nhận
                adapter.items.add(unit);
                sortItems();
                adapter.notifyDataSetChanged();
            }
        }
    }

    // OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init Views - Must be called before get View Instance
        setContentView(R.layout.activity_user_common_list);

        AppLogger.logInfo("ActivityUserIotProgram2List", "onCreate");
        // Get extradata
        Intent intent = getIntent();
        // Any of these extras may be missing; a null NODE switches the screen to its offline
        // sample, and a missing KIND defaults to 0.
        node = (GuardedConnection.SessionData) intent.getSerializableExtra("NODE");
        kind = intent.getIntExtra("KIND", 0);
        device = (DeviceRecord) intent.getSerializableExtra("DEVICE");

        // Init data
        selectedPosition = -1;

        // Lets the first successful connect trigger a read request.
        needsRefresh = true;

        timeoutWatcher = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        resumed = false;

        // View components
        RelativeLayout title = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_common_list);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_user_common_list);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
        ImageView imgTool2 = (ImageView) findViewById(R.id.imgTool2_user_common_list);
        ImageView imgTool3 = (ImageView) findViewById(R.id.imgTool3_user_common_list);
        listView = (ListView) findViewById(R.id.listviewMain_user_common_list);

        // Set content
        title.setBackgroundResource(R.drawable.img_background_top);
        txtTitle.setText(getString(R.string.act_user_iotprogram_list_title));
        imgTool2.setVisibility(View.INVISIBLE);
        imgTool3.setImageResource(R.drawable.img_add);

        // Stays null when a node is given, so the adapter starts with an empty list and is filled
        // by replies.
        ArrayList<NetMessage.ProgramPacket> list = null;

        // Không có dữ liệu -> Hiển thị form test back cho đẹp
        if (node == null) {
            // Sample row shown without a session: slot 1, with versionMinor 3 so it counts as used
            // data, and two config names padded with zeros to 32 bytes.
            NetMessage.ProgramPacket sample = new NetMessage.ProgramPacket();
            sample.versionMajor = (byte) 0x01;
            sample.versionMinor = (byte) 0x03;
            sample.mode = (byte) 0x01;
            sample.configA.deviceName = Arrays.copyOf("Cond".getBytes(), 32);
            sample.configB.deviceName = Arrays.copyOf("Act".getBytes(), 32);
            list = new ArrayList<>();
            list.add(sample);
        }

        // With deviceTypeCode 319 only slots 0 and 1 can be offered for new programs.
        if (device != null && device.deviceTypeCode == 319) maxSlots = 2;

        // Bind listview
        adapter = new IotProgramAdapter(getApplicationContext(), list);
        // The same adapter list is later read by position in the click, context menu and delete
        // handlers.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Set context menu
        listView.setOnCreateContextMenuListener(contextMenuListener);

        // On click
        imgTool3.setClickable(true);
        imgTool3.setOnClickListener(toolbarClickListener);
        imgBack.setClickable(true);
        imgBack.setOnClickListener(toolbarClickListener);
        imgTool2.setClickable(true);
        imgTool2.setOnClickListener(toolbarClickListener);
    }

    /**
     * The menu built here has only the Delete entry with id 0x01, which onContextItemSelected
     * handles.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(getString(R.string.dialog_title_menu));

            menu.add(Menu.NONE, 0x01, 1, getString(R.string.dialog_title_delete));
        }
    };

    /**
     * Position chosen in the context menu, read later by deleteListener once the dialog is
     * confirmed; onCreate starts it at -1 so a delete before any selection does nothing.
     */
    private int selectedPosition;
    DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Returns when the stored position is no longer inside the list, so a stale index
            // cannot be used.
            if (selectedPosition < 0 || selectedPosition >= adapter.items.size()) return;
            NetMessage.ProgramPacket unit = adapter.items.get(selectedPosition);
            if (node != null) {
                // Tao message
                NetMessage msg = new NetMessage();
                msg.flags = 0;
                msg.flags2 = (byte) 0xCE;
                // Disable lênh và gửi
                unit.versionMinor = (byte) 0;
                msg.buffer = unit.toBytes();
                msg.subtype = (byte) 0xF4;
                NetClient.getInstance().sendData(msg.toBytes(), node, kind);
            }

            // The row is removed locally even without a session, so in the offline sample the
            // delete only changes the screen.
            adapter.items.remove(selectedPosition);
            adapter.notifyDataSetChanged();
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                timeoutWatcher.dismissProgress();
            }
        }
    };

    // Response menu
    @Override
    public boolean onContextItemSelected(final MenuItem aItem) {
        // The position comes from the ListView's menu info, so it refers to the adapter list as it
        // stood when the menu was opened.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        final int pos = menuInfo.position;

        switch (aItem.getItemId()) {
            case (0x00): // Edit
            {
                selectedPosition = pos;
                NetMessage.ProgramPacket unit = adapter.items.get(selectedPosition);
                Intent iot = new Intent(ActivityUserIotProgram2List.this, ActivityUserIotProgramSetting.class);
                iot.putExtra("NODE", node);
                iot.putExtra("PROG_UNIT", unit);

                startActivityForResult(iot, 0x3D);
                break;
            }
            case (0x01): // Delete dialog
            {
                selectedPosition = pos;
                String deleteStr = getString(R.string.dialog_content_deletedata);
                // The delete runs from the listener set as negative; the one set as positive does
                // nothing.
                timeoutWatcher.setPositiveListener(cancelListener);
                timeoutWatcher.setNegativeListener(deleteListener);
                timeoutWatcher.showAlert(false, getString(R.string.dialog_title_delete), deleteStr);
                break;
            }
        }
        return super.onContextItemSelected(aItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnects and unregisters only when a node exists, matching the register and connect
        // done in onResume under the same condition.
        if (node != null) {
            NetClient.getInstance().disconnect();
            foregroundReceiver.unregister();
        }

        timeoutWatcher.dismissAlert();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second resume with no child result between (for example after returning from another
        // app) finishes the screen with -77, which the caller's onActivityResult rule also passes
        // on.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }

        resumed = true;
        // Có dữ liệu mới connect
        if (node != null) {
            // Registered here and unregistered in onPause, so the receiver is active only while
            // this screen is in the foreground with a session.
            foregroundReceiver.register();
            // connect receives the field node and kind, the same ones that requests and the
            // delete message use.
            NetClient.getInstance().connect(getApplicationContext(), node, kind, packetListener, connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the latest orientation value; nothing else in this class changes on
        // rotation.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    /**
     * Adapter over a list of ProgramPackets that the activity changes directly through the public
     * items field; row ids are simply positions.
     */
    public class IotProgramAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public ArrayList<NetMessage.ProgramPacket> items;

        public IotProgramAdapter(Context context, ArrayList<NetMessage.ProgramPacket> list) {
            // Bind
            inflater = LayoutInflater.from(context);

            // A null list is replaced with an empty one, so getCount and getView never see null.
            if (list == null)
                items = new ArrayList<>();
            else
                items = list;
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

        class ViewHolder {
            TextView nameText;
            TextView actionText;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row view is inflated only when none is recycled; its holder is kept as the tag so
            // recycled views reuse the found TextViews.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_iotprogram_summary, null);
                // Dat TAG
                holder = new ViewHolder();
                ImageView iconImage = (ImageView) convertView.findViewById(R.id.imgIcon_item_iotprogram_summary);
                holder.nameText = (TextView) convertView.findViewById(R.id.txtName_item_iotprogram_summary);
                holder.actionText = (TextView) convertView.findViewById(R.id.txtAction_item_iotprogram_summary);
                // Set holder to view
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NetMessage.ProgramPacket unit = items.get(position);
            // The row title is the program's data bytes turned into text by NetworkUtils.
            holder.nameText.setText(NetworkUtils.bytesToString(unit.data));

            String actionStr = getString(R.string.act_user_iotprogram2_selcettype_custom);
            // checksum picks the label for the program type; values 0x00 to 0x0B each have a
            // label, and any other value keeps the custom label set just above.
            switch (unit.checksum) {
                case 0x00: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_unknown);
                    break;
                }
                case 0x01: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_opendooropenlight);
                    break;
                }
                case 0x02: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_opendoorcloselight);
                    break;
                }
                case 0x03: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_closedooropenlight);
                    break;
                }
                case 0x04: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_closedoorcloselight);
                    break;
                }
                case 0x05: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_noclosedoornotify);
                    break;
                }

                case 0x06: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_guestnotify);
                    break;
                }

                case 0x07: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_firealarm);
                    break;
                }

                case 0x08: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_gasalarm);
                    break;
                }

                case 0x09: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_wateralarm);
                    break;
                }

                case 0x0A: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_custom);
                    break;
                }
                case 0x0B: {
                    actionStr = getString(R.string.act_user_iotprogram2_selcettype_statusnotify);
                    break;
                }
            }

            holder.actionText.setText(actionStr);
            return convertView;
        }
    }
}
