/*
 * Shows the schedule entries (at most ten) of one relay on a device, fetches them over the shared
 * NetClient connection, and writes an edited list back in pages. onResume connects, and
 * connectListener then requests the list. receiveListener merges each roster reply into
 * ScheduleAdapter.items. Adding or editing goes through ActivityUserLCSBLDSchedule2Setup with
 * request code 42, and deleting goes through the context menu; both set dirty, so Back offers to
 * upload, which starts sendLoop on a worker thread. The worker and the network callback share
 * pageIndex, lastPageIndex, tickCount and stopped to step through the pages, and each
 * acknowledgement advances the upload. With kind 0 the screen shows two sample entries and never
 * connects or sends.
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
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ActivityUserLCSBLDSchedule2List extends Activity {
    /**
     * Only recorded by onConfigurationChanged; nothing else in this class reads it.
     */
    private int lastOrientation = -1;

    private ScheduleAdapter adapter;
    private DialogManager dialog;
    GuardedConnection.SessionData node;
    /**
     * Connection kind from the intent; 0 skips connect, disconnect, requests and the upload
     * prompt, and onRecv drops packets whose type differs from it.
     */
    private int kind;
    DeviceRecord device;
    private int relayIndex;
    /**
     * Built from the local IP string in onCreate; requests and uploads carry it, and roster
     * replies whose stamp differs are ignored.
     */
    private long appId;
    /**
     * Runs sendLoop; every path that interrupts it also sets stopped, because an interrupt caught
     * inside Thread.sleep clears the interrupt flag.
     */
    private Thread worker;
    /**
     * Retry counter of sendLoop: 0 means send now, and it wraps back to 0 after 40 idle ticks of
     * 25 ms, about one second. An acknowledgement also resets it to 0.
     */
    private int tickCount;
    /**
     * Next page sendLoop will build (0, 1, then -1 for the closing packet); compared with
     * lastPageIndex to tell a fresh page from a resend.
     */
    private int pageIndex;
    /**
     * Set to pageIndex when an acknowledgement arrives, so a match with pageIndex tells sendLoop
     * the last page was accepted.
     */
    private int lastPageIndex;
    /**
     * Position being edited in the setup screen, or -1 when a new entry is being added.
     */
    private int selectedIndex;
    private boolean stopped;
    /**
     * Set when the local list was changed by add, edit or delete; Back only offers the upload when
     * it is true.
     */
    private boolean dirty;
    /**
     * Set by the first onResume and cleared by onActivityResult; any other return to the
     * foreground finds it true and closes the screen with result -77.
     */
    private boolean resumed;
    /**
     * Pending reconnect attempt; its presence when another failure arrives turns that failure into
     * a final alert instead of a new retry.
     */
    private ConnectWaiter retryTask;
    private Receive_Foreground foregroundReceiver;
    /**
     * Set when coming back from the setup screen so that the reconnect does not fetch the list
     * again and overwrite local edits.
     */
    private boolean skipReconnect;

    /**
     * Handles every incoming packet and dispatches on byte 2 of the data; bytes 0 and 1 act only
     * as filters here.
     */
    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] _data, GuardedConnection.SessionData _node, int _type, int _length) {
            // Drops packets of another connection kind, packets of kind 1 or 3 without a session
            // node, and any whose byte 1 is not zero.
            if (_type != kind) {
                return;
            }
            if (_type == 1 && _node == null) {
                return;
            }
            if (_type == 3 && _node == null) {
                return;
            }
            if (_data[1] != 0) {
                return;
            }

            // State packets refresh the device only when their header's sessionId, timestamp and
            // flags equal the device's sequence, macAddress and kind.
            if (_data[2] == 28 || _data[2] == 66) {
                NetMessage packet = new NetMessage(_data);
                NetMessage.ItemState state = new NetMessage.ItemState();
                state.parse(packet.buffer);
                if (node != null && kind != 0) {
                    if (state.header.sessionId == device.sequence && state.header.timestamp == device.macAddress && state.header.flags == device.kind) {
                        device.loadFromPacket(state);
                    }
                }
                return;
            } else if (_data[2] == -59) {
                NetMessage packet = new NetMessage(_data);
                NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                record.fromBytes(packet.buffer);
                AppLogger.logInfo("ActivityUserLCSBLDSchedule2List", "Recv Set Schedule Ack:" + pageIndex + " res:" + record.minor);
                if (record.minor <= 0) {
                    return;
                }
                // Marks the page just sent as accepted; while pageIndex is still 0 or above,
                // resetting tickCount makes sendLoop send the next page on its next tick.
                lastPageIndex = pageIndex;
                if (pageIndex >= 0) {
                    tickCount = 0;
                    return;
                } else {
                    // pageIndex is -1 only after the closing packet was sent, so this
                    // acknowledgement ends the upload: the worker stops and the screen returns
                    // RESULT_OK with the updated device and the relay index.
                    if (worker != null && worker.isAlive()) {
                        worker.interrupt();
                        stopped = true;
                        Intent intent = new Intent();
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("RELAY_INDEX", relayIndex);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
                dialog.dismissProgress();
                return;
            } else if (_data[2] == -61) {
                NetMessage packet = new NetMessage(_data);
                NetMessage.Roster schedule = new NetMessage.Roster();
                schedule.parse(packet.buffer);
                if (schedule.header.sessionId != device.sequence || schedule.header.timestamp != device.macAddress || schedule.header.flags != device.kind) {
                    return;
                }
                if (schedule.stamp != appId) {
                    return;
                }
                if (schedule.major != relayIndex) {
                    return;
                }

                // A count of zero means the relay has no schedules, so only the spinner is
                // removed.
                if (schedule.minor == 0) {
                    dialog.dismissProgress();
                    return;
                }

                // Reads at most five slots and stops after minor of them. The counter rises before
                // the checks below, so skipped slots still count; for example, minor 3 examines
                // slots 0 to 2 only.
                int page = 0;
                for (int i = 0; i < 5; i ++) {
                    if (page >= schedule.minor) {
                        break;
                    }
                    page++;

                    // Keeps only slot indexes from 0 to 9 and action codes from 0 to 4; other
                    // slots are skipped.
                    if (schedule.slots[i].index < 0) {
                        continue;
                    }
                    if (schedule.slots[i].index >= 10) {
                        continue;
                    }
                    if (schedule.slots[i].action != 0 && schedule.slots[i].action != 1 && schedule.slots[i].action != 2 && schedule.slots[i].action != 3 && schedule.slots[i].action != 4) {
                        continue;
                    }

                    // Merges by slot index: an entry with the same index is overwritten in place,
                    // otherwise a new entry is appended, so replaying a reply adds no duplicates.
                    boolean check = true;
                    for (int j = 0; j < adapter.items.size(); j++) {
                        NetMessage.GroupEntry item = adapter.items.get(j);
                        if (item.index == schedule.slots[i].index) {
                            item.copyFrom(schedule.slots[i]);
                            check = false;
                            break;
                        }
                    }

                    if (check == true) {
                        NetMessage.GroupEntry item = new NetMessage.GroupEntry();
                        item.copyFrom(schedule.slots[i]);
                        adapter.items.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
                dialog.dismissProgress();
                return;
            } else if (_data[2] == 126) {
                if (kind != 2) {
                    return;
                }

                NetMessage packet = new NetMessage(_data);
                NetMessage.LargeRecord info = new NetMessage.LargeRecord();
                info.fromBytes(packet.buffer);
                if (info.minor != 1) {
                    return;
                }
                if (info.id != node.timestamp) {
                    return;
                }
            } else if (_data[2] == 118) {
                NetMessage packet = new NetMessage(_data);
                NetMessage.FlagBlock item = new NetMessage.FlagBlock();
                item.fromBytes(packet.buffer);
                if (item.flag != 0) {
                    return;
                }
                if (device.sequence != item.header.sessionId || device.macAddress != item.header.timestamp) {
                    return;
                }
            } else {
                return;
            }

            // Common tail of the last two packet types: stop any upload and show connect-fail text
            // 4, whose button closes the screen with -77.
            dialog.dismissProgress();
            stopped = true;
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }

            dialog.setNegativeListener(cancelListener);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
        }

        @Override
        public void onLargeDataRecv(String _id, int _flag, byte[] _data) {
        }
    };
    /**
     * Receives the result of the connect made in onResume or of a ConnectWaiter retry.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData _node, int _type) {
            if (_node == null) {
                return;
            }
            retryTask = null;
            dialog.dismissProgress();
            node = _node;
            kind = _type;
            int connectType = NetClient.getInstance().getServiceState();

            // Only service states 2 and 3 are accepted; any other state stops the work and shows
            // the error-mode alert.
            if (connectType != 2 && connectType != 3) {
                stopped = true;
                if (worker != null && worker.isAlive()) {
                    worker.interrupt();
                }
                dialog.dismissProgress();
                dialog.setNegativeListener(cancelListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            } else {
                // First connect: ask for this relay's schedules, sending relayIndex + 1, and show
                // a spinner for 8 s that the roster reply dismisses. After the setup screen, the
                // fetch is skipped once.
                if (skipReconnect == false) {
                    sendRelayIndex(relayIndex+1);

                    dialog.showSpinnerTimed(8000);
                }
                skipReconnect = false;
            }
        }

        @Override
        public void onConnectFail(int _error, GuardedConnection.SessionData _node, int _type) {
            if (_node == null) {
                return;
            }
            // Ignores failures for another node or connection kind.
            if (_node.timestamp != node.timestamp || kind != _type) {
                return;
            }

            stopped = true;
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }
            // The list is cleared so that stale entries cannot be uploaded after a lost
            // connection.
            if (adapter != null) {
                adapter.items.clear();
                adapter.notifyDataSetChanged();
            }

            // A failure while a retry exists is treated as final. For example, error 3 first
            // starts a ConnectWaiter; if that retry fails with 3 again, it becomes 10003 and the
            // alert shows the text for 3. An error of 10000 or more from the caller is final at
            // once.
            int error = _error;
            if (retryTask != null) {
                error += 10000;
            }

            if (error >= 10000) {
                dialog.dismissProgress();
                dialog.setNegativeListener(cancelListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), error - 10000));
            } else {
                // While a retry is still running, further failures are ignored, so only one
                // ConnectWaiter runs at a time.
                if (retryTask != null && retryTask.isRunning()) {
                    return;
                }
                if (dialog.isProgressShowing() == false) {
                    dialog.showSpinner();
                }
                // The retry gets the same listeners, so its outcome comes back through these same
                // callbacks.
                retryTask = new ConnectWaiter(ActivityUserLCSBLDSchedule2List.this, error, node, kind, new long[]{device.macAddress}, receiveListener, connectListener);
                retryTask.start();
            }
        }

        @Override
        public void onLargeDataFail(String _id, int _error) {
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgBack_user_common_list:
                    onBackPressed();
                    break;
                case R.id.imgTool2_user_common_list:
                    ActivityUserLCSBLDSchedule2List.this.setResult(-77);
                    finish();
                    break;
                case R.id.imgTool3_user_common_list:
                    // The list holds ten entries at most, matching the ten slots sendLoop uploads.
                    if (adapter.items.size() >= 10) {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_commonSetupLimit), Toast.LENGTH_SHORT).show();
                    } else {
                        // -1 tells onActivityResult to append the returned entry instead of
                        // overwriting one.
                        selectedIndex = -1;
                        Intent intent = new Intent(ActivityUserLCSBLDSchedule2List.this, ActivityUserLCSBLDSchedule2Setup.class);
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
    /**
     * Opens the setup screen on the tapped entry; its position is kept so the returned copy
     * overwrites that entry.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
            NetMessage.GroupEntry item = adapter.items.get(_position);
            selectedIndex = _position;

            Intent intent = new Intent(ActivityUserLCSBLDSchedule2List.this, ActivityUserLCSBLDSchedule2Setup.class);
            intent.putExtra("NODE", node);
            intent.putExtra("KIND", kind);
            intent.putExtra("DEVICE", device);
            intent.putExtra("SCHEDULE", item);
            startActivityForResult(intent, 42);
        }
    };
    /**
     * The only menu item has id 0, which onContextItemSelected treats as delete.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu _menu, View _view, ContextMenu.ContextMenuInfo _menuInfo) {
            _menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
            _menu.add(0, 0, 0, getString(R.string.dialog_title_delete));
        }
    };

    /**
     * Closes the screen with result -77; a parent screen that gets -77 or lower also closes in
     * onActivityResult.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            ActivityUserLCSBLDSchedule2List.this.setResult(-77);
            finish();
        }
    };
    /**
     * Starts the upload. The entries are first renumbered to their list positions, and any running
     * worker is stopped and waited for before a fresh one starts, so only one sendLoop runs at a
     * time.
     */
    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            for (int i = 0; i < adapter.items.size(); i++) {
                NetMessage.GroupEntry item = adapter.items.get(i);
                item.index = (byte) i;
            }

            if (worker != null && worker.isAlive()) {
                worker.interrupt();
                stopped = true;
                while (worker.isAlive()) {
                }
            }
            worker = null;
            stopped = false;
            pageIndex = 0;
            lastPageIndex = 0;
            worker = new Thread(sendLoop);
            worker.start();
            // If the whole upload does not finish within 17 s, timeoutListener stops it and shows
            // the timeout alert.
            dialog.setTimeoutListener(timeoutListener);
            dialog.showMessageTimed("", 17000);
        }
    };
    /**
     * Leaves without uploading, discarding the local edits.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Fires when the 17 s upload message expires: the worker is stopped and the timeout alert is
     * shown, whose button closes the screen with -77.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            stopped = true;
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }
            dialog.dismissProgress();
            dialog.setNegativeListener(cancelListener);
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    /**
     * Reads the node, kind, device and relay index from the intent, resets the upload state, and
     * wires the list and the three header buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);

        dialog = new DialogManager(this);
        dialog.setNegativeListener(cancelListener);
        foregroundReceiver = new Receive_Foreground(this);

        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        relayIndex = getIntent().getIntExtra("RELAY_INDEX", 0);
        // Kind 0 without a device gets a locally built DeviceRecord, so later code can read device
        // fields.
        if (kind == 0 && device == null) {
            device = new DeviceRecord((short) 309);
        }

        worker = null;
        stopped = false;
        tickCount = 0;
        pageIndex = 0;
        lastPageIndex = 0;
        dirty = false;
        resumed = false;
        ArrayList<NetMessage.GroupEntry> listitem = new ArrayList<>();
        skipReconnect = false;

        TextView title = (TextView) findViewById(R.id.txtTitle_user_common_list);
        ListView mainlist = (ListView) findViewById(R.id.listviewMain_user_common_list);
        ImageView leftbtn = (ImageView) findViewById(R.id.imgBack_user_common_list);
        ImageView tool2Image = (ImageView) findViewById(R.id.imgTool2_user_common_list);
        ImageView rightbtn = (ImageView) findViewById(R.id.imgTool3_user_common_list);

        title.setText(getString(R.string.act_user_smartplug_schedulelist_title));
        tool2Image.setVisibility(View.INVISIBLE);
        rightbtn.setImageResource(R.drawable.img_add);

        // Sample entries for kind 0. With getView's bit mapping, weekdays 0x0F lights Sun, Mon,
        // Tue and Wed, and 0x13 (bits 0x01, 0x02 and 0x10) lights Sun, Mon and Thu.
        if (kind == 0) {
            NetMessage.GroupEntry testItem1 = new NetMessage.GroupEntry();
            NetMessage.GroupEntry testItem2 = new NetMessage.GroupEntry();
            testItem1.index = 0;
            testItem1.action = 0;
            testItem1.startHour = 9;
            testItem1.startMinute = 10;
            testItem1.endHour = 22;
            testItem1.endMinute = 50;
            testItem1.weekdays = 0x0F;
            testItem1.nameBytes = Arrays.copyOf("工作中".getBytes(), 32);
            testItem2.index = 1;
            testItem2.action = 1;
            testItem2.startHour = 6;
            testItem2.startMinute = 30;
            testItem2.endHour = 11;
            testItem2.endMinute = 20;
            testItem2.weekdays = 0x13;
            testItem2.nameBytes = Arrays.copyOf("嫩逼羊".getBytes(), 32);

            listitem.add(testItem1);
            listitem.add(testItem2);
        }

        // Each byte of the IP string is shifted into appId. A string longer than eight characters
        // keeps only its last eight bytes, and if no IP is found, appId stays 0.
        String ip = NetworkUtils.getLocalIpAddress(ActivityUserLCSBLDSchedule2List.this);
        if (ip != null) {
            byte[] bytes = ip.getBytes();
            appId = 0;
            for (byte b : bytes) {
                appId = (appId << 8) | b;
            }
        }

        adapter = new ScheduleAdapter(getApplicationContext(), listitem);
        mainlist.setAdapter(adapter);
        mainlist.setOnItemClickListener(itemClickListener);
        mainlist.setOnCreateContextMenuListener(contextMenuListener);

        leftbtn.setClickable(true);
        leftbtn.setOnClickListener(clickListener);
        tool2Image.setClickable(true);
        tool2Image.setOnClickListener(clickListener);
        rightbtn.setClickable(true);
        rightbtn.setOnClickListener(clickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Resets the upload counters and then decides whether this is the first showing or a return
     * from elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();

        stopped = false;
        tickCount = 0;
        pageIndex = 0;
        lastPageIndex = 0;

        // A second onResume without a setup result in between, such as returning from the
        // background, closes the screen with -77.
        if (resumed) {
            ActivityUserLCSBLDSchedule2List.this.setResult(-77);
            finish();
            return;
        }

        resumed = true;
        foregroundReceiver.register();

        // The listeners passed here drive the rest of the flow: connectListener requests the list
        // and receiveListener fills it.
        if (kind != 0) {
            NetClient.getInstance().connect(getApplicationContext(), node, kind, new long[]{device.macAddress}, receiveListener, connectListener);
        }
    }

    /**
     * Stops the upload, the connection and any pending retry whenever the screen leaves the
     * foreground, so onResume always starts from a fresh connect.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopped = true;
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        }
        dialog.dismissProgress();
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        if (retryTask != null) {
            retryTask.stop();
            retryTask = null;
        }
        dialog.dismissAlert();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Offers the upload only when something changed and a real connection kind is in use. The
        // negative button uploads through confirmListener, and the positive button discards the
        // edits.
        if (dirty == true && kind != 0 && device != null && adapter != null && adapter.items != null) {
            dialog.setNegativeListener(confirmListener);
            dialog.setPositiveListener(dismissListener);
            dialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration _newConfig) {
        super.onConfigurationChanged(_newConfig);

        if (lastOrientation != _newConfig.orientation) {
            lastOrientation = _newConfig.orientation;
        }
    }

    /**
     * Runs before onResume, so clearing resumed here keeps the returning onResume from closing the
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results of -77 or lower are passed up unchanged and close this screen too.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }

        // After the setup screen, the reconnect in onResume must not refetch the list, or it would
        // overwrite the edit made below.
        resumed = false;
        skipReconnect = true;

        if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    final NetMessage.GroupEntry item = (NetMessage.GroupEntry) data.getExtras().getSerializable("SCHEDULE");
                    DeviceRecord mydevice = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
                    if (mydevice != null) {
                        device = mydevice;
                    }

                    if (item != null) {
                        // A new entry gets the next index (the current size, 0 to 9 given the
                        // limit of ten); an edited one is copied into its slot if that position
                        // still exists.
                        if (selectedIndex == -1) {
                            item.index = (byte)adapter.items.size();
                            adapter.items.add(item);
                        } else if (selectedIndex < adapter.items.size()) {
                            adapter.items.get(selectedIndex).copyFrom(item);
                        }
                        adapter.notifyDataSetChanged();
                        dirty = true;
                    }
                }
            }
        }
    }

    /**
     * Deletes the long-pressed entry, renumbers the rest so that each index equals its position,
     * and marks the list dirty.
     */
    @Override
    public boolean onContextItemSelected(MenuItem _item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) _item.getMenuInfo();
        int position = menuInfo.position;

        switch (_item.getItemId()) {
            case 0:
                if (adapter != null) {
                    adapter.items.remove(position);

                    int count = 0;
                    for (NetMessage.GroupEntry item : adapter.items) {
                        item.index = (byte)count;
                        count++;
                    }
                    adapter.notifyDataSetChanged();

                    dirty = true;
                }
                break;
            default:
                break;
        }
        return super.onContextItemSelected(_item);
    }

    /**
     * Asks the device for one relay's schedules, tagged with this device's header and appId. Does
     * nothing in kind 0.
     */
    private void sendRelayIndex(int _relayIndex) {
        if (kind == 0) {
            return;
        }

        NetMessage packet = new NetMessage();
        packet.flags = 0;
        packet.flags2 = -62;

        NetMessage.Item datacell = new NetMessage.Item();
        device.storeStamp(datacell.header);
        // onRecv drops roster replies whose stamp differs from appId, so the same appId is sent
        // here.
        datacell.serial = appId;
        datacell.count = (byte)_relayIndex;

        packet.buffer = datacell.serialize();
        packet.subtype = 28;
        NetClient.getInstance().sendData(packet.toBytes());
    }

    /**
     * Uploads all ten slots in three steps: slots 0–4, slots 5–9, then a closing packet with minor
     * 0. Each step is resent about once a second until onRecv records an acknowledgement by
     * setting lastPageIndex.
     */
    Runnable sendLoop = new Runnable() {
        @Override
        public void run() {
            NetMessage packet = new NetMessage();
            // Positions beyond the local entries are filled with placeholders of action 0xFF, so
            // the device always receives all ten slots.
            int itemcount = adapter.items.size();
            if (itemcount >= 10) {
                itemcount = 10;
            }
            NetMessage.GroupEntry[] items = new NetMessage.GroupEntry[10];
            for (int i = 0; i < items.length; i ++) {
                items[i] = new NetMessage.GroupEntry();
                if (i < itemcount) {
                    NetMessage.GroupEntry item = adapter.items.get(i);
                    items[i].copyFrom(item);
                } else {
                    items[i].index = (byte)i;
                    items[i].action = (byte)0xFF;
                }
            }
            // Trace: page 0 is sent and pageIndex becomes 1; its acknowledgement sets
            // lastPageIndex to 1, so page 1 is built and pageIndex becomes 2; the next
            // acknowledgement makes the values equal again, pageIndex turns into -1 and the
            // closing packet is sent.
            pageIndex = 0;
            lastPageIndex = 0;
            tickCount = 0;
            while (!Thread.interrupted() && !stopped) {
                if (tickCount == 0) {
                    // When the values differ, the last acknowledgement has not arrived, and the
                    // previous packet is sent again unchanged.
                    if (pageIndex == lastPageIndex) {
                        packet.flags = 0;
                        packet.flags2 = -60;

                        NetMessage.Roster slotInfo = new NetMessage.Roster();
                        slotInfo.header.sessionId = device.sequence;
                        slotInfo.header.timestamp = device.macAddress;
                        slotInfo.header.flags = device.kind;
                        slotInfo.header.port = device.deviceTypeCode;
                        slotInfo.stamp = appId;
                        slotInfo.major = (byte)relayIndex;
                        if (pageIndex >= 2) {
                            pageIndex = -1;
                        }
                        if (pageIndex >= 0) {
                            slotInfo.minor = 5;
                            for (int i = 0; i < 5; i ++) {
                                // The page number picks the window of the ten-slot array; page 1,
                                // for example, covers slots 5 to 9, and each slot's index is set
                                // to its position in that array.
                                int slotIndex = pageIndex * 5 + i;
                                slotInfo.slots[i].copyFrom(items[slotIndex]);
                                slotInfo.slots[i].index = (byte) slotIndex;
                            }
                            pageIndex++;
                        } else {
                            slotInfo.minor = 0;
                        }

                        packet.buffer = slotInfo.serialize();
                        packet.subtype = -32;
                    }

                    NetClient.getInstance().sendData(packet.toBytes());
                    AppLogger.logInfo("ActivityUserLCSBLDSchedule2List", "Send Set Schedule : " + pageIndex);
                    tickCount++;
                } else {
                    // Between sends the loop idles for 40 ticks; for example, at 25 ms per tick an
                    // unacknowledged page is resent about every second.
                    tickCount++;
                    if (tickCount >= 40) {
                        tickCount = 0;
                    }
                }
                if (stopped) {
                    break;
                }
                // The 25 ms sleep sets the tick length; an interrupt caught here clears the
                // thread's flag, so the stopped check below is what ends the loop.
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (stopped) {
                    break;
                }
            }
        }
    };

    /**
     * List adapter over the schedule entries; items is the list that onRecv, onActivityResult, the
     * delete handler and sendLoop all read or change directly.
     */
    public class ScheduleAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public ArrayList<NetMessage.GroupEntry> items;

        public ScheduleAdapter(Context _context, ArrayList<NetMessage.GroupEntry> _items) {
            inflater = LayoutInflater.from(_context);
            items = _items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int _position, View _convertView, ViewGroup _parent) {
            // A new row is inflated on every call; no recycled view or holder is used.
            View view = inflater.inflate(R.layout.item_lcsbld_schedule2, null);
            TextView fromHour = (TextView) view.findViewById(R.id.txtStartTime_item_lcsbld_schedule2);
            TextView toHour = (TextView) view.findViewById(R.id.txtEndTime_item_lcsbld_schedule2);
            TextView comment = (TextView) view.findViewById(R.id.txtName_item_lcsbld_schedule2);
            TextView action = (TextView) view.findViewById(R.id.txtAction_item_lcsbld_schedule2);
            TextView weekday1 = (TextView) view.findViewById(R.id.txtWeekMon_item_lcsbld_schedule2);
            TextView weekday2 = (TextView) view.findViewById(R.id.txtWeekTus_item_lcsbld_schedule2);
            TextView weekday3 = (TextView) view.findViewById(R.id.txtWeekWed_item_lcsbld_schedule2);
            TextView weekday4 = (TextView) view.findViewById(R.id.txtWeekThu_item_lcsbld_schedule2);
            TextView weekday5 = (TextView) view.findViewById(R.id.txtWeekFri_item_lcsbld_schedule2);
            TextView weekday6 = (TextView) view.findViewById(R.id.txtWeekSat_item_lcsbld_schedule2);
            TextView weekday7 = (TextView) view.findViewById(R.id.txtWeekSun_item_lcsbld_schedule2);

            NetMessage.GroupEntry item = items.get(_position);
            // Times are formatted with two digits under Locale.US; for example, 9 and 10 become
            // "09:10".
            String fromStr = String.format(Locale.US, "%02d", item.startHour) + ":" +
                    String.format(Locale.US, "%02d", item.startMinute);
            String toStr = String.format(Locale.US, "%02d", item.endHour) + ":" +
                    String.format(Locale.US, "%02d", item.endMinute);

            fromHour.setText(fromStr);
            toHour.setText(toStr);
            comment.setText(NetworkUtils.bytesToString(item.nameBytes));

            // Action codes 1 to 4 each get their own label; any other code, including 0 and the
            // 0xFF placeholder, gets the default label.
            switch (item.action) {
                case 1:
                    action.setText("動作:最亮");
                    break;
                case 2:
                    action.setText("動作:次亮");
                    break;
                case 3:
                    action.setText("動作:亮");
                    break;
                case 4:
                    action.setText("動作:微亮");
                    break;
                default:
                    action.setText("動作:不動作");
                    break;
            }
            // Each weekday bit lights one label: 0x01 lights the txtWeekSun view, 0x02 txtWeekMon,
            // and so on up to 0x40 for txtWeekSat. Set bits are drawn black and clear bits light
            // grey.
            if ((item.weekdays & 0x01) > 0) {
                weekday7.setTextColor(0xFF000000);
            } else {
                weekday7.setTextColor(0xFFD0D0D0);
            }
            if ((item.weekdays & 0x02) > 0) {
                weekday1.setTextColor(0xFF000000);
            } else {
                weekday1.setTextColor(0xFFD0D0D0);
            }
            if ((item.weekdays & 0x04) > 0) {
                weekday2.setTextColor(0xFF000000);
            } else {
                weekday2.setTextColor(0xFFD0D0D0);
            }
            if ((item.weekdays & 0x08) > 0) {
                weekday3.setTextColor(0xFF000000);
            } else {
                weekday3.setTextColor(0xFFD0D0D0);
            }
            if ((item.weekdays & 0x10) > 0) {
                weekday4.setTextColor(0xFF000000);
            } else {
                weekday4.setTextColor(0xFFD0D0D0);
            }
            if ((item.weekdays & 0x20) > 0) {
                weekday5.setTextColor(0xFF000000);
            } else {
                weekday5.setTextColor(0xFFD0D0D0);
            }
            if ((item.weekdays & 0x40) > 0) {
                weekday6.setTextColor(0xFF000000);
            } else {
                weekday6.setTextColor(0xFFD0D0D0);
            }

            return view;
        }
    }
}
