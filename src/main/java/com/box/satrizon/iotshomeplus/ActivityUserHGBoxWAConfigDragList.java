/*
 * Shows the accessories stored in a wireless box device record as a reorderable list and sends the
 * chosen order back to the device. onCreate reads the session node, connection kind and device
 * from the intent and builds the adapter. onResume connects through NetClient, and connectListener
 * then refreshes the device from the session's lists and fills the adapter. A click on imgTool3
 * numbers the list entries into the device's accessory array, and sendDevices sends them in
 * batches of up to 15. receiveListener counts the 0x03/0x3A replies and finishes with RESULT_OK
 * once every batch has been answered. expectedCount and receivedCount are shared between these
 * steps.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ActivityUserHGBoxWAConfigDragList extends Activity {

    //Foreground
    private Receive_Foreground foregroundReceiver;

    //Connect
    private int lastOrientation = -1;
    /**
     * Shows spinners and alerts; its negative, neutral and positive listeners are reset before
     * each alert, so every alert gets the buttons it sets.
     */
    private DialogManager dialog;
    private SettingsStore netHelper;
    /**
     * Set true by the first onResume and cleared only by onActivityResult, so a later onResume
     * without a returning child closes the screen.
     */
    private boolean waitingResult;

    //Data
    private DeviceRecord device;
    /**
     * Session the activity is connected through; replaced by the node that onConnectComplete
     * reports.
     */
    private GuardedConnection.SessionData node;
    /**
     * Connection kind: 0 means no network use at all, while 1, 2 and 3 pick which node list holds
     * the device and which node field sets deviceMode.
     */
    private int kind;
    /**
     * Only the value 1 allows editing; any other value hides the send button and locks dragging.
     */
    private byte deviceMode;
    private DeviceAdapter adapter;
    private DragListView dragListView;

    /**
     * Number of batches sent by the last sendDevices; onResume sets -1 so replies arriving before
     * a send are ignored by the `expectedCount > 0` test.
     */
    private int expectedCount;
    private int receivedCount;

    private ConnectWaiter connectTask;

    /**
     * Handles raw messages from NetClient, with data[1] and data[2] selecting the message type;
     * anything for another connection kind is dropped first.
     */
    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int identity) {
            if (kind != ActivityUserHGBoxWAConfigDragList.this.kind) {
                return;
            }

            // Kinds 1 and 3 need the node that sent the message; without it the message is
            // dropped.
            if (kind == 1 && node == null) {
                return;
            } else if (kind == 3 && node == null) {
                return;
            }

            NetMessage.FlagBlock flagBlock;
            switch (data[1]) {
            case 0x00:
                switch (data[2]) {
                // Status messages are parsed and then return without touching the screen.
                case 0x42:
                case 0x1C:
                    NetMessage packet = new NetMessage(data);
                    NetMessage.StatusPacket segment = new NetMessage.StatusPacket();
                    segment.fromBytes(packet.buffer);
                    if (!device.equals(segment.header)) {
                    }
                    return;

                // Only kind 2 uses this message, and only when its id matches the current node's
                // timestamp and its minor byte is 1; that case falls through to the failure alert
                // below.
                case 0x7E:
                    if (ActivityUserHGBoxWAConfigDragList.this.kind != 2) {
                        return;
                    }

                    packet = new NetMessage(data);
                    NetMessage.LargeRecord body = new NetMessage.LargeRecord();
                    body.fromBytes(packet.buffer);
                    if (body.minor != 0x01 || body.id != ActivityUserHGBoxWAConfigDragList.this.node.timestamp) {
                        return;
                    }
                    break;

                case 0x76:
                    packet = new NetMessage(data);
                    flagBlock = new NetMessage.FlagBlock();
                    flagBlock.fromBytes(packet.buffer);
                    // Reaches the failure alert only when the flag is 0 and the header matches
                    // both the device's sequence and its macAddress; any other combination
                    // returns.
                    if (!(flagBlock.flag != 0x00 || device.sequence != flagBlock.header.sessionId || device.macAddress != flagBlock.header.timestamp)) {
                        break;
                    }
                    return;

                default:
                    return;
                }

                // Shared end of the 0x7E and 0x76 cases: shows connect-fail text 4, and closing
                // the alert finishes the screen with -77.
                dialog.dismissProgress();
                dialog.setNegativeListener(finishListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                break;
            
            case 0x03:
                // Each 0x03/0x3A message counts as one answered batch. For example, two batches
                // sent means the second such message returns the device to the caller as
                // RESULT_OK.
                if (data[2] == 0x3A && expectedCount > 0) {
                    receivedCount += 1;
                    if (receivedCount >= expectedCount) {
                        dialog.dismissProgress();
                        Intent intent = new Intent();
                        intent.putExtra("DEVICE", device);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            }
        }

        @Override
        public void onLargeDataRecv(String identifier, int kind, byte[] data) {
        }
    };
    /**
     * Receives the results of connect attempts started by onResume or by a ConnectWaiter.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            if (node == null) {
                return;
            }

            // A completed connection ends any retry, so the next failure starts a fresh retry
            // rather than an alert.
            connectTask = null;
            dialog.dismissProgress();
            ActivityUserHGBoxWAConfigDragList.this.node = node;
            ActivityUserHGBoxWAConfigDragList.this.kind = kind;

            DeviceRecord candidate;
            ArrayList<DeviceRecord> deviceList = null;

            switch (kind) {
            case 1:
                deviceList = ActivityUserHGBoxWAConfigDragList.this.node.lineItems;
                break;
            case 3:
                deviceList = ActivityUserHGBoxWAConfigDragList.this.node.frames;
                break;
            case 2:
                deviceList = ActivityUserHGBoxWAConfigDragList.this.node.history;
                break;
            }

            // Matches on sequence, macAddress and kind, and copies the first match into device so the
            // list shows the session's current data.
            if (deviceList != null) {
                Iterator<DeviceRecord> iterator = deviceList.iterator();
                while (iterator.hasNext()) {
                    candidate = iterator.next();
                    if (candidate.sequence == device.sequence && candidate.macAddress == device.macAddress && candidate.kind == device.kind) {
                        device.assign(candidate);
                        break;
                    }
                }
            }

            // The main-unit mode always grants editing, as in onCreate.
            if (ApplicationIOTNoGroup.getInstance().mainActive) {
                deviceMode = 1;
                device.userRight = 1;
                device.flagW = 15;
            }

            // Only service states 2 and 3 allow the list to be shown; any other state ends in an
            // alert that closes the screen.
            int serviceState = NetClient.getInstance().getServiceState();
            if (serviceState != 2 && serviceState != 3) {
                dialog.setNegativeListener(finishListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
                return;
            }

            splitAndSortDevices();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onConnectFail(int failureReason, GuardedConnection.SessionData sessionData, int kind) {
            // Ignores failures for other sessions or other connection kinds.
            if (sessionData == null || sessionData.timestamp != node.timestamp) {
                return;
            } else if (ActivityUserHGBoxWAConfigDragList.this.kind != kind) {
                return;
            }

            // A failure while a ConnectWaiter exists is marked by adding 10000, so it becomes a
            // final alert instead of another retry. Example: reason 3 with no waiter starts a
            // waiter; reason 3 again gives 10003, and the alert shows the text for 3.
            int resolvedReason = failureReason;
            if (connectTask != null) {
                resolvedReason += 10000;
            }

            if (resolvedReason >= 10000) {
                dialog.dismissProgress();
                dialog.setNegativeListener(finishListener);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), resolvedReason - 10000));
                return;
            }

            // Only reached with a resolved reason below 10000, which needs connectTask to be null
            // for any non-negative reason; a new ConnectWaiter retries with the same listeners.
            if (connectTask == null || !connectTask.isRunning()) {
                if (!dialog.isProgressShowing()) {
                    dialog.showSpinner();
                }

                long[] serials = { device.macAddress };
                connectTask = new ConnectWaiter(ActivityUserHGBoxWAConfigDragList.this,
                                                resolvedReason,
                                                node, kind, serials,
                                                ActivityUserHGBoxWAConfigDragList.this.receiveListener,
                                                ActivityUserHGBoxWAConfigDragList.this.connectListener);
                connectTask.start();
            }
        }

        @Override
        public void onLargeDataFail(String identifier, int kind) {
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.imgBack_user_hgboxwa_config_draglist:
                onBackPressed();
                break;
            // Rebuilds the device's accessory array from the list order: primary entries first,
            // then secondary, each given a slot equal to its new index. Example: 3 primary and 2
            // secondary entries get slots 0–2 and 3–4.
            case R.id.imgTool3_user_hgboxwa_config_draglist:
                //Clear
                Arrays.fill(device.wirelessBoxInfo.accessories, null);

                //Add
                NetMessage.AccessoryInfo d;
                byte position = 0;
                for (int i = 0; i < adapter.primaryList.size(); i++) {
                    d = adapter.primaryList.get(i);
                    if (d == null) {
                        continue;
                    }

                    device.wirelessBoxInfo.accessories[position] = d;
                    d.slot = position;
                    position++;
                }
                for (int i = 0; i < adapter.secondaryList.size(); i++) {
                    d = adapter.secondaryList.get(i);
                    if (d == null) {
                        continue;
                    }

                    device.wirelessBoxInfo.accessories[position] = d;
                    d.slot = position;
                    position++;
                }
                // Nothing is sent and no spinner appears when both lists are empty.
                if (position == 0) {
                    break;
                }
                sendDevices();
                dialog.setTimeoutListener(timeoutListener);
                // If the 0x03/0x3A count is not reached within 8000 ms, timeoutListener shows the
                // timeout alert.
                dialog.showSpinnerTimed(8000);
                break;
            }
        }
    };

    DialogInterface.OnClickListener noopListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    };
    /**
     * Ends the screen with result -77, which onActivityResult also passes on when a child screen
     * returns it.
     */
    DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            setResult(-77);
            finish();
        }
    };
    /**
     * Fired by the timed spinner from the send click; the alert only offers closing the screen.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialog.dismissProgress();
            dialog.setNegativeListener(finishListener);
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    public ActivityUserHGBoxWAConfigDragList() {
        // A message with what 0 on this handler replaces any progress with a disconnect alert
        // whose button only dismisses it.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    dialog.dismissProgress();
                    dialog.setNegativeListener(noopListener);
                    dialog.setNeutralListener(null);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect));
                }
            }
        };
    }

    /**
     * Packs the non-null accessories into DeviceInfo batches of at most 15 entries and sends each
     * one. Each batch carries the device stamp, a 1-based batch number in minor and its entry
     * count in major. Example: 20 accessories give batch 1 with 15 entries and batch 2 with 5, so
     * expectedCount ends at 2.
     */
    private void sendDevices() {
        if (kind == 0) {
            return;
        } else if (node == null || device == null) {
            return;
        }

        //Divide into parts
        ArrayList<NetMessage.DeviceInfo> completePackets = new ArrayList<>();
        NetMessage.DeviceInfo part = null;
        byte index = 0;
        byte count = 0;
        byte batchIndex = 0;
        for (NetMessage.AccessoryInfo acc : device.wirelessBoxInfo.accessories) {
            if (acc == null) {
                continue;
            }

            if (part == null) {
                part = new NetMessage.DeviceInfo();
                device.storeStamp(part.header);
                part.minor = (byte)(index + 0x01);
            }

            ++part.major;
            // Account bytes are copied to exactly 11 bytes, padded with zeros or truncated.
            part.slots[batchIndex] = Arrays.copyOf(acc.accountBytes, 11);
            part.tags[batchIndex] = acc.kind;
            part.indexes[batchIndex] = acc.slot;

            ++count;
            // batchIndex follows count so that the next entry goes into the next free slot of the
            // same batch.
            batchIndex = count;
            if (count >= 15) {
                completePackets.add(part);
                ++index;
                part = null;
                count = 0;
                batchIndex = count;
            }
        }

        //Add last part
        if (part != null && part.major > 0) {
            completePackets.add(part);
        }
        if (completePackets.isEmpty()) {
            return;
        }

        // Counters are reset just before sending so that replies to this send are counted from
        // zero.
        this.receivedCount = 0;
        this.expectedCount = 0;

        //Send
        for (NetMessage.DeviceInfo d : completePackets) {
            if (d == null) {
                continue;
            }

            NetMessage packet = new NetMessage();
            packet.flags = 0x03;
            packet.flags2 = 0x39;

            packet.buffer = d.toBytes();
            // The message header (flags 0x03, 0x39, subtype -40) is what the 0x03/0x3A replies in
            // receiveListener answer.
            packet.subtype = -40;
            NetClient.getInstance().sendData(packet.toBytes(), node, kind);
            ++this.expectedCount;
        }
    }

    /**
     * Rebuilds both adapter lists from the device's accessory array: group 0 goes to primaryList
     * and any other group to secondaryList. Entries that are null or have an empty account string
     * are skipped. Each list is sorted by slot.
     */
    private void splitAndSortDevices() {
        if (device == null){
            return;
        }

        adapter.primaryList.clear();
        adapter.secondaryList.clear();
        //Split
        for (NetMessage.AccessoryInfo d : device.wirelessBoxInfo.accessories) {
            if (d == null || NetworkUtils.bytesToString(d.accountBytes).equals("")) {
                continue;
            }

            if (d.group == 0) {
                adapter.primaryList.add(d);
            } else {
                adapter.secondaryList.add(d);
            }
        }

        //Sort
        Collections.sort(adapter.primaryList,
                         new Comparator<NetMessage.AccessoryInfo>() {
                             @Override
                             public int compare(NetMessage.AccessoryInfo d2, NetMessage.AccessoryInfo d3) {
                                 // Slots are compared as unsigned bytes, so slot 200 (stored as
                                 // -56) sorts after slot 5.
                                 int slot2 = d2.slot & 0xFF;
                                 int slot3 = d3.slot & 0xFF;
                                 return slot2 - slot3;
                             }
                         });
        Collections.sort(adapter.secondaryList,
                         new Comparator<NetMessage.AccessoryInfo>() {
                             @Override
                             public int compare(NetMessage.AccessoryInfo d2, NetMessage.AccessoryInfo d3) {
                             int slot2 = d2.slot & 0xFF;
                             int slot3 = d3.slot & 0xFF;
                             return slot2 - slot3;
                             }
                         });
    }

    /**
     * Adapter for the drag list. Only primaryList is displayed and reordered; secondaryList is
     * kept so that saving can append it after the primary entries.
     */
    class DeviceAdapter extends BaseAdapter {
        private Context context;
        public ArrayList<NetMessage.AccessoryInfo> primaryList;
        public ArrayList<NetMessage.AccessoryInfo> secondaryList;

        public DeviceAdapter(Context c, ArrayList<NetMessage.AccessoryInfo> primary, ArrayList<NetMessage.AccessoryInfo> secondary) {
        
            this.context = c;
            this.primaryList = primary;
            this.secondaryList = secondary;
        }

        /**
         * Removes and reinserts the item. Example: moving 0 to 2 in [A,B,C,D] gives [B,C,A,D]; the
         * list is then redrawn.
         */
        public void moveItem(int from, int to) {
            NetMessage.AccessoryInfo acc = this.primaryList.get(from);
            primaryList.remove(from);
            this.primaryList.add(to, acc);
            notifyDataSetChanged();
        }

        public int getCount() {
            return this.primaryList.size();
        }

        public Object getItem(int i) {
            return this.primaryList.get(i);
        }

        public long getItemId(int i) {
            return (long) i;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated on every call, so no state carries over between recycled rows.
            View root = LayoutInflater.from(this.context).inflate(R.layout.item_dev_hgboxwa_sensor, null);
            LinearLayout container = (LinearLayout) root.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_sensor);
            TextView tvName = (TextView) root.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_sensor);
            ImageView icon = (ImageView) root.findViewById(R.id.imgStatus_item_dev_hgboxwa_sensor);
            NetMessage.AccessoryInfo item = this.primaryList.get(position);
            String nameText;

            boolean nearbyMode = ApplicationIOTNoGroup.getInstance().nearbyEnabled;
            if (nearbyMode) {
                nameText = NetworkUtils.bytesToString(item.nameBytes);
                String idText = NetworkUtils.bytesToString(item.accountBytes);
                String typeText = Byte.toString(item.kind);

                // The lowest set bit among the four low flag bits picks a suffix digit from 1 to
                // 4. Example: flags 0x06 picks the 0x02 branch and appends the digit 2; higher
                // bits are ignored.
                int flagBits = item.flags;
                if ((flagBits & 0x01) != 0) {
                    nameText = nameText + "-\u53401";
                } else if ((flagBits & 0x02) != 0) {
                    nameText = nameText + "-\u53402";
                } else if ((flagBits & 0x04) != 0) {
                    nameText = nameText + "-\u53403";
                } else if ((flagBits & 0x08) != 0) {
                    nameText = nameText + "-\u53404";
                }

                // Nearby mode also appends the account id and the kind byte, e.g. "(ID:abc,5)".
                nameText = nameText + "(ID:" + idText + "," + typeText + ")";
            } else {
                nameText = NetworkUtils.bytesToString(item.nameBytes);
                int flagBits = item.flags;
                if ((flagBits & 0x01) != 0) {
                    nameText = nameText + "-\u53401";
                } else if ((flagBits & 0x02) != 0) {
                    nameText = nameText + "-\u53402";
                } else if ((flagBits & 0x04) != 0) {
                    nameText = nameText + "-\u53403";
                } else if ((flagBits & 0x08) != 0) {
                    nameText = nameText + "-\u53404";
                }
            }

            tvName.setText(nameText);

            // Green is the default light. A state of 0 overrides it with black; otherwise alarm or
            // trouble gives red, and warning alone gives yellow.
            icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
            if (item.state == 0x00) {
                icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
            } else if (item.alarm > 0x00 || item.trouble > 0x00) {
                icon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
            } else if (item.warning > 0x00) {
                icon.setImageResource(R.drawable.img_item_overheaddoor_yellowlight);
            }

            // An inactive entry (state 0) also gets a gray row background.
            if (item.state == 0x00) {
                container.setBackgroundColor(Color.GRAY);
            } else {
                container.setBackgroundResource(R.drawable.img_hgbox_settingframe);
            }
            return root;
        }
    }

    /**
     * ListView that drags one row at a time, showing a bitmap copy of the row in a separate window
     * that follows the finger. Rows move in the adapter as the drag passes over them, and the
     * listener learns the start and end positions when the finger lifts. A drag starts only on a
     * press to the right of the row's status icon's left edge, and setLock(true) turns dragging
     * off.
     */
    public static class DragListView extends ListView {
        private WindowManager windowManager;
        private WindowManager.LayoutParams dragParams;
        private ImageView dragView;
        private int scrollStep;
        /**
         * touchOffset is the press point's distance from the top of the row; rawOffset converts
         * list coordinates to screen coordinates for the window position.
         */
        private int touchOffset;
        private int rawOffset;
        /**
         * Drags above upperBound or below lowerBound scroll the list; both are set at each drag
         * start to one and two thirds of the list height.
         */
        private int upperBound;
        private int lowerBound;
        /**
         * originPosition is where the dragged item currently sits in the adapter, dragPosition the
         * row under the finger, and beginPosition where the drag started.
         */
        private int originPosition;
        private int dragPosition;
        private int beginPosition;
        private boolean locked;
        private OnItemMoveListener dragListener;

        public DragListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * The window is not touchable or focusable, so every move and up event still reaches this
         * list; width and height -2 make it wrap its image.
         */
        private void startDrag(Bitmap bitmap, int y) {
            this.dragParams = new WindowManager.LayoutParams();
            this.dragParams.gravity = Gravity.TOP;
            this.dragParams.x = 0;
            this.dragParams.y = y - this.touchOffset + this.rawOffset;
            this.dragParams.width = -2;
            this.dragParams.height = -2;
            this.dragParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                  | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                  | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                  | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            ImageView image = new ImageView(this.getContext());
            image.setImageBitmap(bitmap);
            this.windowManager = (WindowManager) this.getContext().getSystemService(Activity.WINDOW_SERVICE);
            this.windowManager.addView(image, this.dragParams);
            this.dragView = image;
        }

        /**
         * Applies the move found by the previous event before finding the new target, so the
         * adapter trails the finger by one event. Touches above the first visible row or below the
         * last one clamp to the first or last item.
         */
        private void updateDragPosition(int y) {
            if (this.dragPosition < this.getAdapter().getCount()) {
                DeviceAdapter adapter = (DeviceAdapter) this.getAdapter();
                if (this.dragPosition != this.originPosition) {
                    adapter.moveItem(this.originPosition, this.dragPosition);
                    this.originPosition = this.dragPosition;
                }
            }
        
            int position = this.pointToPosition(0, y);
            if (position != -1) {
                this.dragPosition = position;
            }

            if (y < this.getChildAt(0).getTop()) {
                this.dragPosition = 0;
            } else if (y > this.getChildAt(this.getChildCount() - 1).getBottom()) {
                this.dragPosition = this.getAdapter().getCount() - 1;
            }
        }

        /**
         * Safe to call twice, because the window is removed only while dragView is set.
         */
        public void stopDrag() {
            if (this.dragView != null) {
                this.windowManager.removeView(this.dragView);
                this.dragView = null;
            }
        }

        /**
         * Scroll speed grows with distance past a bound. Example with height 900 (bounds 300 and
         * 600): y=100 gives step 200/10+1=21, so the dragged row moves down 21 px; y=800 gives
         * -201/10=-20. Between the bounds the step is 0.
         */
        public void autoScroll(int y) {
            if (y < this.upperBound) {
                this.scrollStep = (this.upperBound - y) / 10 + 1;
            } else if (y > this.lowerBound) {
                this.scrollStep = -(y - this.lowerBound + 1) / 10;
            } else {
                this.scrollStep = 0;
            }

                // Only works while the dragged row is on screen; if it is not, getChildAt returns
                // null and no scroll happens.
                int firstVisible = this.dragPosition - this.getFirstVisiblePosition();
                View child = this.getChildAt(firstVisible);
                if (child != null) {
                    this.setSelectionFromTop(this.dragPosition, child.getTop() + this.scrollStep);
                }
        }

        public void onDrag(int rawY) {
            int effectiveOffset = this.touchOffset;
            // The copy is not moved above the top of the list, but the target row is still
            // updated.
            if (this.dragView != null && rawY - effectiveOffset >= 0) {
                this.dragParams.alpha = 0.65f;
                this.dragParams.y = rawY - effectiveOffset + this.rawOffset;
                this.windowManager.updateViewLayout(this.dragView, this.dragParams);
            }

            int position = this.pointToPosition(0, rawY);
            if (position != -1) {
                this.dragPosition = position;
            }

            this.updateDragPosition(rawY);
            this.autoScroll(rawY);
        }

        /**
         * Redraws the list and reports the start and final positions; a final position past the
         * end reports nothing.
         */
        public void endDrag(int y) {
            if (this.dragPosition < this.getAdapter().getCount()) {
                ((DeviceAdapter) this.getAdapter()).notifyDataSetChanged();
                String msg = "dragEndPosition :" + this.dragPosition;
                msg = "dragbeginPosition :" + this.beginPosition;
                if (this.dragListener != null) {
                    this.dragListener.onItemMoved(this.beginPosition, this.dragPosition);
                }
            }
        }

        public boolean onInterceptTouchEvent(MotionEvent e) {
            // Action 0 is a press; while locked, presses pass straight to the normal ListView
            // handling.
            if (e.getAction() == 0 && !this.locked) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                this.dragPosition = this.pointToPosition(x, y);
                this.beginPosition = this.dragPosition;
                this.originPosition = this.dragPosition;
                if (this.dragPosition == -1) {
                    return super.onInterceptTouchEvent(e);
                }

                // The row view is found by its offset from the first visible position, because
                // child indexes count only on-screen rows.
                ViewGroup row = (ViewGroup) this.getChildAt(this.dragPosition - this.getFirstVisiblePosition());
                this.touchOffset = y - row.getTop();
                this.rawOffset = (int) (e.getRawY() - y);
                View statusIcon = row.findViewById(R.id.imgStatus_item_dev_hgboxwa_sensor);
                // Only a press right of the status icon's left edge starts a drag, so the rest of
                // the row still behaves as a normal list item.
                if (statusIcon != null && x > statusIcon.getLeft()) {
                    this.upperBound = this.getHeight() / 3;
                    this.lowerBound = this.getHeight() * 2 / 3;
                    row.setBackgroundColor(Color.parseColor("#a35151"));
                    row.setDrawingCacheEnabled(true);
                    Bitmap bmp = Bitmap.createBitmap(row.getDrawingCache());
                    this.startDrag(bmp, y);
                }
                // Returns false so the press is not taken from the child; later move and up events
                // reach onTouchEvent while dragView is set.
                return false;
            }
            return super.onInterceptTouchEvent(e);
        }

        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent e) {
            // While a drag is active, every event is consumed. Action 1 (up) removes the copy and
            // reports the move, 2 (move) follows the finger, and 3 (cancel) only removes the copy
            // without reporting.
            if (this.dragView != null && this.dragPosition != -1 && !this.locked) {
                boolean endDrag;

                switch (e.getAction()) {
                case 1:
                    int y = (int) e.getY();
                    this.stopDrag();
                    this.endDrag(y);
                    endDrag = true;
                    break;

                case 2:
                    int updY = (int) e.getY();
                    this.onDrag(updY);
                    endDrag = true;
                    break;

                case 3:
                    this.stopDrag();
                    endDrag = true;
                    break;
                    
                default:
                    endDrag = true;
                    break;
                }
                return endDrag;
            }
            return super.onTouchEvent(e);
        }

        public void setLock(boolean enabled) {
            this.locked = enabled;
        }

        public void setMyDragListener(OnItemMoveListener listener) {
            this.dragListener = listener;
        }

        interface OnItemMoveListener {
            void onItemMoved(int fromPosition, int toPosition);
        }
    }

    /**
     * ScrollView whose scrolling can be switched off. When off, it neither intercepts nor handles
     * touches, so child views such as the drag list receive them.
     */
    public static class CustomScrollView extends ScrollView {
        private boolean scrollEnabled = true;

        public CustomScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public boolean isScrollEnabled() {
            return scrollEnabled;
        }

        public void setEnableScrolling(boolean enabled) {
            this.scrollEnabled = enabled;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (this.isScrollEnabled()) {
                return super.onInterceptTouchEvent(ev);
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean result = false;
            if (this.isScrollEnabled()) {
                result = super.onTouchEvent(ev);
            }
            return result;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results of -77 or lower from a child are passed on to this screen's caller and close
        // this screen as well.
        if (resultCode <= -77) {
            this.setResult(resultCode);
            this.finish();
            return;
        }

        // Clearing the flag lets the next onResume reconnect instead of closing the screen.
        waitingResult = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only records the new orientation; nothing else depends on it in the code shown.
        if (lastOrientation == newConfig.orientation) {
            return;
        }
        lastOrientation = newConfig.orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_hgboxwa_config_draglist);
        AppLogger.logInfo("ActivityUserHGBoxWAConfigDragList", "onCreate");

        //Receive
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        if (device == null) {
            // Without a device in the intent, an empty record is used so later code never sees
            // null.
            device = new DeviceRecord((short) 310);
        }

        //Misc
        this.dialog = new DialogManager(this);
        this.foregroundReceiver = new Receive_Foreground(this);
        this.netHelper = new SettingsStore(this.getApplicationContext());
        this.waitingResult = false;

        //Init View
        dragListView = (DragListView) findViewById(R.id.draglistDevice_user_hgboxwa_config_draglist);
        ImageView backButton = findViewById(R.id.imgBack_user_hgboxwa_config_draglist);
        ImageView saveButton = findViewById(R.id.imgTool2_user_hgboxwa_config_draglist);
        ImageView downloadButton = findViewById(R.id.imgTool3_user_hgboxwa_config_draglist);
        ArrayList<NetMessage.AccessoryInfo> primaryDevices = new ArrayList<>();
        ArrayList<NetMessage.AccessoryInfo> secondaryDevices = new ArrayList<>();
        adapter = new DeviceAdapter(this, primaryDevices, secondaryDevices);

        // With kind 0, onResume and onPause skip NetClient and sendDevices returns at once.
        // splitAndSortDevices clears both lists and rebuilds them from the intent's device.
        if (kind == 0) {
            primaryDevices.add(new NetMessage.AccessoryInfo());
            primaryDevices.add(new NetMessage.AccessoryInfo());
            this.splitAndSortDevices();
        }

        this.deviceMode = 0;
        // The node field that sets edit rights depends on the connection kind; kinds outside 1–3
        // leave deviceMode at 0.
        switch (kind) {
            case 1:
                this.deviceMode = node.kind;
                break;
            case 2:
                this.deviceMode = node.flags;
                break;
            case 3:
                this.deviceMode = node.level;
                break;
        }

        //Main IOT
        if (ApplicationIOTNoGroup.getInstance().mainActive) {
            this.deviceMode = 1;
            device.userRight = 1;
            device.flagW = 15;
        }

        // Without edit rights the send button is hidden and drags are turned off, so the list is
        // read-only.
        if (this.deviceMode != 1) {
            downloadButton.setVisibility(View.INVISIBLE);
            dragListView.setLock(true);
        }

        dragListView.setAdapter(adapter);

        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);
        saveButton.setClickable(true);
        saveButton.setOnClickListener(clickListener);
        downloadButton.setClickable(true);
        downloadButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.netHelper != null) {
            this.netHelper.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.dialog.dismissProgress();

        // Every pause drops the connection and stops any retry; together with waitingResult,
        // returning to the screen later closes it instead of reconnecting.
        if (kind != 0) {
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
        
        // Set to -1 so 0x03/0x3A replies are ignored until sendDevices resets the counters.
        this.expectedCount = -1;
        this.receivedCount = -1;
        // The first resume (or one after a child result) registers the foreground receiver and
        // connects; any other resume ends the screen with -77.
        if (!this.waitingResult) {
            this.waitingResult = true;
            this.foregroundReceiver.register();
            if (this.kind != 0) {
                long[] serialsToRequest = { this.device.macAddress };
                NetClient.getInstance().connect(this.getApplicationContext(), this.node, this.kind, serialsToRequest, this.receiveListener, this.connectListener);
            }
        } else {
            this.setResult(-77);
            this.finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
