/*
 * Edits one program held in programUnit: a trigger condition, up to three action entries in
 * info.groupsA, up to three check entries in info.groupsB, and a repeat count. The node, program
 * list, unit and edit flag come from the intent. Child screens opened with request codes 61, 62
 * and 63 hand back a new unit, an action or a check, and onActivityResult merges each one before
 * redrawing rows. On confirm the unit is checked, then either returned at once when there is no
 * node, or sent by pollTask until receiveListener sees the reply and returns it.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;
import com.box.satrizon.iotshomeplus.utility.CameraSlotStore;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;

public class ActivityUserIotProgramSetting extends Activity {

    /**
     * Rounds of pollTask since the last send. The UI thread resets it to 0 before starting a
     * thread, and after that only the poll thread changes it.
     */
    private int pollCount;

    /**
     * Set by onPause to end pollTask. It is volatile so that the poll thread sees the UI thread's
     * write between rounds.
     */
    private volatile boolean pollStopped;

    ImageView conditionIcon;

    TextView conditionName, conditionActionText;

    LinearLayout actionContainer, checkContainer;

    EditText repeatEdit;

    private Thread pollThread;

    /**
     * programList is the full list from the intent. filteredPrograms is the subset for the current
     * trigger device: filterPrograms builds it on first need and rebuilds it when a new condition
     * arrives.
     */
    private CameraSlotStore programList, filteredPrograms;

    /**
     * The program being edited. It is replaced whole when the condition screen returns; otherwise
     * the result, click, menu and delete handlers change it in place.
     */
    private CameraSlotStore.SlotItem programUnit;

    private DialogManager waitDialog;

    private Receive_Foreground foregroundReceiver;

    /**
     * Node from the intent. When it is null, no connection is opened and confirm returns the unit
     * without sending anything.
     */
    SessionData node;

    /**
     * The three action rows carry ids 100 to 102 and the three check rows ids 200 to 202. The
     * context menu and deleteListener turn an id back into an array index by subtracting that
     * base.
     */
    View[] checkItems, actionItems;

    ImageView[] checkIcons, actionIcons;

    TextView[] checkNames, checkDescs;

    TextView[] actionNames, actionDescs;

    private DeviceIconLoader imageLoader;

    /**
     * Written into info.counter of every packet pollTask sends. onCreate builds it from the local
     * address text, and it stays 0 when no address is found.
     */
    private long sessionKey;

    /**
     * resumed becomes true on the first onResume and only onActivityResult clears it, so a later
     * resume without a child result ends the screen.
     */
    private boolean editMode, resumed;

    private int orientation = -1;

    public ActivityUserIotProgramSetting() {
        // created but never kept
        new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 0) {
                    waitDialog.dismissProgress();
                }
            }
        };
    }

    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] packet, SessionData source, int sourceId, int extra) {
            // Only a packet whose byte 1 is 0 and byte 2 is -49 counts as the reply. It returns
            // the edit flag and the unit with RESULT_OK, and the finish leads to onPause, which
            // stops the poll thread. Any other packet is ignored.
            if (packet[1] == 0) {
                if (packet[2] == -49) {
                    Intent intent = new Intent();
                    intent.putExtra("EDIT_MODE", editMode);
                    intent.putExtra("PROG_UNIT_ONE", programUnit);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }

        @Override
        public void onLargeDataRecv(String key, int length, byte[] data) {

        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(SessionData session, int data) {

        }

        @Override
        public void onConnectFail(int result, SessionData session, int reconnectCount) {

        }

        @Override
        public void onLargeDataFail(String key, int size) {

        }
    };

    Runnable pollTask = new Runnable() {

        @Override
        public void run() {
            // pollStopped is checked before the loop and again before and after each round, so
            // once onPause sets it, at most the current round finishes.
            if (pollStopped)
                return;
            while (true) {
                if (Thread.interrupted() || pollStopped)
                    return;
                // A send happens when pollCount is 0. The next 60 rounds raise it from 1 to 61,
                // the round after resets it to 0, and the round after that sends again. With 50 ms
                // sleeps the packet therefore goes out about every 62 rounds, roughly 3.1 seconds,
                // until a reply ends the screen.
                if (pollCount == 0) {
                    NetMessage msg = new NetMessage();
                    msg.subtype = -50;
                    msg.flags = 0;
                    // The body is the unit's own info, so the fields set on confirm (kind,
                    // repeatCount, flags) go out with it. The destination comes from the payload
                    // and flags of programUnit.key.
                    NetMessage.BulkPacket info = programUnit.info;
                    info.counter = sessionKey;
                    msg.buffer = info.toBytes();
                    msg.flags2 = -75;
                    NetClient.getInstance().sendData(msg.toBytes(),
                            programUnit.key.payload,
                            programUnit.key.flags);
                    pollCount++;
                } else if (pollCount > 60) {
                    // no reply yet: send again on the next round
                    pollCount = 0;
                } else {
                    pollCount++;
                }
                if (pollStopped)
                    return;
                try {
                    // An interrupt during the sleep lands here, and catching it clears the
                    // interrupt flag. The exit on the next round then depends on pollStopped,
                    // which onPause sets right after interrupting.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            // Runs when the 15 second spinner started on confirm expires without a reply. The
            // spinner is replaced by an alert whose negative button is cancelListener, with the
            // other two listeners cleared. The poll thread keeps sending until onPause stops it.
            waitDialog.dismissProgress();
            waitDialog.setNegativeListener(cancelListener);
            waitDialog.setNeutralListener(null);
            waitDialog.setPositiveListener(null);
            waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Ends the screen with RESULT_CANCELED and no data. It is used as the negative button
            // of the timeout alert.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // do nothing
        }
    };

    DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Wired as the negative button of the delete alert opened from the context menu, and
            // it acts on the row remembered in contextView. Setting kind to 0 marks the slot
            // empty, so refresh hides its row and the add buttons can reuse it. Ids 100 to 102
            // address groupsA and ids 200 to 202 address groupsB.
            if (contextView == null)
                return;
            if (programUnit == null || programUnit.info == null)
                return;
            switch (contextView.getId()) {
                case 100:
                    programUnit.info.groupsA[0].kind = 0;
                    programUnit.info.groupsA[0].node.port = 0;
                    break;
                case 101:
                    programUnit.info.groupsA[1].kind = 0;
                    programUnit.info.groupsA[1].node.port = 0;
                    break;
                case 102:
                    programUnit.info.groupsA[2].kind = 0;
                    programUnit.info.groupsA[2].node.port = 0;
                    break;
                case 200:
                    programUnit.info.groupsB[0].kind = 0;
                    programUnit.info.groupsB[0].node.port = 0;
                    break;
                case 201:
                    programUnit.info.groupsB[1].kind = 0;
                    programUnit.info.groupsB[1].node.port = 0;
                    break;
                case 202:
                    programUnit.info.groupsB[2].kind = 0;
                    programUnit.info.groupsB[2].node.port = 0;
                    break;
            }
            refreshAll();
        }
    };

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_iotprogram_setting);

        AppLogger.logInfo("ActivityUserIotProgramSetting", "onCreate");

        ImageView homeButton, backButton, setupButton, addActionButton, addCheckButton;
        LinearLayout conditionLayout;

        // The intent extras are the screen's inputs. A missing unit is replaced by a new SlotItem
        // so that later code can dereference programUnit itself.
        node = (SessionData) getIntent().getSerializableExtra("NODE");
        programList = (CameraSlotStore) getIntent().getSerializableExtra("PROG_LIST");
        programUnit = (CameraSlotStore.SlotItem) getIntent().getSerializableExtra("PROG_UNIT_ONE");
        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);

        if (programUnit == null)
            programUnit = new CameraSlotStore.SlotItem();
        resumed = false;
        imageLoader = new DeviceIconLoader();
        waitDialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        conditionIcon = (ImageView) findViewById(R.id.imgConditionIcon_user_iotprogram_setting);
        conditionName = (TextView) findViewById(R.id.txtConditionName_user_iotprogram_setting);
        conditionActionText = (TextView) findViewById(R.id.txtConditionAction_user_iotprogram_setting);
        repeatEdit = (EditText) findViewById(R.id.editRepeatAct_user_iotprogram_setting);
        actionContainer = (LinearLayout) findViewById(R.id.llayoutAction_user_iotprogram_setting);
        checkContainer = (LinearLayout) findViewById(R.id.llayoutCheck_user_iotprogram_setting);
        conditionLayout = (LinearLayout) findViewById(R.id.llayoutCondition_user_iotprogram_setting);
        addActionButton = (ImageView) findViewById(R.id.imgActionAdd_user_iotprogram_setting);
        addCheckButton = (ImageView) findViewById(R.id.imgCheckAdd_user_iotprogram_setting);
        backButton = (ImageView) findViewById(R.id.imgBack_user_iotprogram_setting);
        homeButton = (ImageView) findViewById(R.id.imgHome_user_iotprogram_setting);
        setupButton = (ImageView) findViewById(R.id.imgSetup_user_iotprogram_setting);
        homeButton.setVisibility(View.INVISIBLE);
        setupButton.setImageResource(R.drawable.img_sure);
        // Exactly three rows of each kind are built, matching the PROG_INDEX range 0 to 2 that
        // onActivityResult accepts. The refresh methods index these arrays with the group array
        // indexes.
        actionItems = new View[3];
        checkItems = new View[3];
        actionIcons = new ImageView[3];
        actionNames = new TextView[3];
        actionDescs = new TextView[3];
        checkIcons = new ImageView[3];
        checkNames = new TextView[3];
        checkDescs = new TextView[3];
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < 3; i++) {
            actionItems[i] = inflater.inflate(R.layout.item_iotprogram_action, null);
            actionIcons[i] = (ImageView) actionItems[i].findViewById(R.id.imgIcon_item_iotprogram_action);
            actionNames[i] = (TextView) actionItems[i].findViewById(R.id.txtName_item_iotprogram_action);
            actionDescs[i] = (TextView) actionItems[i].findViewById(R.id.txtAction_item_iotprogram_action);
            // Each row id is 100 plus its index. contextMenuListener records the pressed row so
            // the edit and delete handlers can recover that index.
            actionItems[i].setId(i + 100);
            actionItems[i].setOnCreateContextMenuListener(contextMenuListener);
            actionContainer.addView(actionItems[i]);
        }
        for (int i = 0; i < 3; i++) {
            checkItems[i] = inflater.inflate(R.layout.item_iotprogram_action, null);
            checkIcons[i] = (ImageView) checkItems[i].findViewById(R.id.imgIcon_item_iotprogram_action);
            checkNames[i] = (TextView) checkItems[i].findViewById(R.id.txtName_item_iotprogram_action);
            checkDescs[i] = (TextView) checkItems[i].findViewById(R.id.txtAction_item_iotprogram_action);
            // Check rows use 200 plus their index, keeping them apart from the action ids in the
            // shared menu handlers.
            checkItems[i].setId(i + 200);
            checkItems[i].setOnCreateContextMenuListener(contextMenuListener);
            checkContainer.addView(checkItems[i]);
        }
        // In edit mode the condition stays as given: its area is disabled and dimmed, and on
        // confirm the existing info.kind is kept instead of asking findIndex for a slot.
        if (editMode) {
            conditionLayout.setEnabled(false);
            conditionLayout.setAlpha(0.7f);
        }
        String ipv4 = NetworkUtils.getLocalIpAddress(this);
        if (ipv4 != null) {
            byte[] val = ipv4.getBytes();
            sessionKey = 0;
            for (int i = 0; i < val.length; i++)
                sessionKey = (sessionKey << 8) | val[i];
        }
        // The first draw uses only the unit from the intent and happens before the click listeners
        // are attached.
        refreshAll();
        setupButton.setClickable(true);
        setupButton.setOnClickListener(clickListener);
        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);
        conditionLayout.setClickable(true);
        conditionLayout.setOnClickListener(clickListener);
        addActionButton.setClickable(true);
        addActionButton.setOnClickListener(clickListener);
        addCheckButton.setClickable(true);
        addCheckButton.setOnClickListener(clickListener);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases both the loader's cache and its bitmaps, while onPause clears only the cache.
        imageLoader.clearCache();
        imageLoader.releaseBitmap();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The interrupt wakes the poll thread from its sleep and pollStopped makes it return. Both
        // happen only if a thread was ever started.
        if (this.pollThread != null) {
            pollThread.interrupt();
            pollStopped = true;
        }
        // The connection and the receiver exist only when node was set, which matches what
        // onResume opened.
        if (node != null) {
            NetClient.getInstance().disconnect();
            foregroundReceiver.unregister();
        }
        waitDialog.dismissAlert();
        imageLoader.clearCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second onResume with resumed still true means the screen came back without a child
        // result, for example from the background, so it ends with result -77. onActivityResult
        // runs before onResume and clears resumed, so returning from a child screen does not
        // trigger this.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        if (node != null) {
            // The connection registers receiveListener, which later delivers the reply to the
            // packets pollTask sends.
            foregroundReceiver.register();
            NetClient.getInstance().connect(getApplicationContext(), new SessionData(),
                    0, receiveListener, connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes of -77 or lower are passed up unchanged. A child that ended this way, as onResume
        // does, therefore ends this screen with the same code, and the chain unwinds to the
        // caller.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }
        resumed = false;
        switch (requestCode) {

            case 61: // from condition
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null)
                        break;
                    CameraSlotStore.SlotItem slot;
                    slot = (CameraSlotStore.SlotItem) data.getSerializableExtra("PROG_UNITONE");
                    if (slot == null)
                        break;
                    // The returned unit replaces the one being edited, and filteredPrograms is
                    // rebuilt because the trigger device may have changed.
                    programUnit = slot;
                    filteredPrograms = filterPrograms(slot.key.key);
                    refreshAll();
                }
                break;
            case 62: // from action
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null)
                        break;
                    NetMessage.GroupHeader action;
                    DeviceRecord device;
                    action = (NetMessage.GroupHeader) data.getSerializableExtra("PROG_ACTION");
                    device = (DeviceRecord) data.getSerializableExtra("PROG_REF_DEV");
                    int idx = data.getIntExtra("PROG_INDEX", -1);
                    // Only indexes 0 to 2 that come with an action are accepted; a missing
                    // PROG_INDEX gives -1 and is ignored. The action and its device record
                    // overwrite that slot in place.
                    if (idx >= 0 && idx < 3 && action != null) {
                        programUnit.info.groupsA[idx] = action;
                        programUnit.mainStreams[idx] = device;
                        // The returned device record is kept only if its macAddress matches the
                        // node's timestamp. Otherwise the first entry in programList whose key
                        // equals the node replaces it. If nothing matches, the returned record,
                        // possibly null, stays.
                        if (programUnit.mainStreams[idx] == null ||
                                programUnit.mainStreams[idx].macAddress != action.node.timestamp) {
                            for (CameraSlotStore.SlotGroup s : programList.slots) {
                                if (s.key.equals(action.node)) {
                                    programUnit.mainStreams[idx] = s.key.key;
                                    break;
                                }
                            }
                        }
                        // Only the action rows depend on this change, so the other rows are not
                        // redrawn.
                        refreshActionViews();
                    }
                }
                break;
            case 63: // from Check
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null)
                        break;
                    NetMessage.GroupBody action;
                    DeviceRecord device;
                    action = (NetMessage.GroupBody) data.getSerializableExtra("PROG_FEEDBACK");
                    device = (DeviceRecord) data.getSerializableExtra("PROG_REF_DEV");
                    int idx = data.getIntExtra("PROG_INDEX", -1);
                    if (idx >= 0 && idx < 3 && action != null) {
                        programUnit.info.groupsB[idx] = action;
                        programUnit.subStreams[idx] = device;
                        // Uses the same device matching as for actions, against subStreams. The
                        // returned record stays only when its macAddress equals the node
                        // timestamp; otherwise the first programList entry whose key equals the
                        // node takes its place.
                        if (programUnit.subStreams[idx] == null ||
                                programUnit.subStreams[idx].macAddress != action.node.timestamp) {
                            for (CameraSlotStore.SlotGroup s : programList.slots) {
                                if (s.key.equals(action.node)) {
                                    programUnit.subStreams[idx] = s.key.key;
                                    break;
                                }
                            }
                        }
                        refreshCheckViews();
                    }
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation)
            orientation = newConfig.orientation;
    }

    // programs that may be used together with the given trigger device
    private CameraSlotStore filterPrograms(DeviceRecord triggerSeries) {
        // Starts from an empty store, so a null trigger, a null list or an unlisted type code
        // yields no programs. Type 15 yields programList itself rather than a filtered copy.
        CameraSlotStore dstPrograms;
        dstPrograms = new CameraSlotStore();
        if (triggerSeries == null || programList == null)
            return dstPrograms;
        switch (triggerSeries.deviceTypeCode) {
            case 15:
                dstPrograms = programList;
                break;
            // These trigger types are paired only with units whose device type is 15.
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 308:
                for (CameraSlotStore.SlotGroup unit : programList.slots) {
                    if (unit != null && unit.key != null && unit.key.key.deviceTypeCode == 15)
                        dstPrograms.slots.add(unit);
                }
                break;
            // Types 306 and 307 also allow units of the same type and sequence as the trigger.
            // With trigger type 306 sequence 2, a type 306 sequence 2 unit is kept, while type 306
            // sequence 3 and type 307 sequence 2 units are dropped.
            case 306:
            case 307:
                for (CameraSlotStore.SlotGroup unit : programList.slots) {
                    if (unit != null && unit.key != null &&
                            (unit.key.key.deviceTypeCode == 15 ||
                                    (unit.key.key.deviceTypeCode == triggerSeries.deviceTypeCode && unit.key.key.sequence == triggerSeries.sequence)))
                        dstPrograms.slots.add(unit);
                }
                break;
        }
        return dstPrograms;
    }

    /**
     * Redraws every part from programUnit. It runs at the end of onCreate, after a new condition
     * arrives and after a delete.
     */
    private void refreshAll() {
        refreshConditionViews();
        refreshRepeatView();
        refreshActionViews();
        refreshCheckViews();
    }

    private void refreshRepeatView() {
        if (programUnit.info != null) {
            // repeatCount is a signed byte, so & 0xff shows it as 0 to 255. A stored -56, which is
            // what confirm writes for an entry of 200, is displayed as 200.
            int repeatCount = programUnit.info.condition.repeatCount & 0xff;
            repeatEdit.setText(Integer.toString(repeatCount));
        } else {
            repeatEdit.setText("0");
        }
    }

    private void refreshConditionViews() {
        if (programUnit.key != null)
            imageLoader.loadIcon(this, conditionIcon, programUnit.key.key);
        else
            conditionIcon.setImageResource(R.drawable.img_select_icon00);
        if (programUnit.key != null) {
            // An empty device name falls back to the name of the device's type code.
            String dvName = programUnit.key.key.name;
            if (dvName.equals(""))
                dvName = DeviceLabels.getDeviceTypeName(getApplicationContext(), programUnit.key.key.deviceTypeCode);
            conditionName.setText(dvName);
        } else
            conditionName.setText("未選定裝置");
        if (programUnit.info != null) {
            // Expects key to be set whenever info is, since the nickname lookup dereferences
            // key.key. A condition sourceType of 1 selects on/off wording, anything else
            // trigger/release. action > 0 picks the first word of each pair.
            boolean isAction = programUnit.info.condition.sourceType == 1;
            String str = DeviceLabels.getNicknameByIndex(getApplicationContext(), programUnit.key.key, isAction, programUnit.info.condition.sourceIndex);
            conditionActionText.setText(str + (isAction ? (programUnit.info.condition.action > 0 ? " 打開" : " 關閉") : (programUnit.info.condition.action > 0 ? " 觸發" : " 解除")));
        } else
            conditionActionText.setText("沒有動作");
    }

    private void refreshActionViews() {
        // Rows follow groupsA by index, and a null slot or kind 0 counts as empty, so its row is
        // hidden. The loop indexes actionItems by the groupsA length, so that length must not
        // exceed the three rows built in onCreate.
        if (programUnit.info != null) {
            boolean unknownDevice;
            int i;
            for (i = 0; i < programUnit.info.groupsA.length; i++) {
                if (programUnit.info.groupsA[i] == null ||
                        programUnit.info.groupsA[i].kind == 0) {
                    actionItems[i].setVisibility(View.GONE);
                    continue;
                } else {
                    actionItems[i].setVisibility(View.VISIBLE);
                }
                // A device is unknown when no record was returned or its counter is negative. It
                // then gets the placeholder icon and the name of the type code taken from
                // node.port.
                unknownDevice = programUnit.mainStreams[i] == null ||
                        programUnit.mainStreams[i].counter < 0;
                DeviceRecord dvr = programUnit.mainStreams[i];
                // Without a record, a temporary one is built from the node so the nickname lookup
                // below has a device to read.
                if (dvr == null) {
                    dvr = new DeviceRecord(programUnit.info.groupsA[i].node.port);
                    dvr.loadFrom(programUnit.info.groupsA[i].node);
                }
                if (unknownDevice)
                    actionIcons[i].setImageResource(R.drawable.img_select_icon00);
                else
                    imageLoader.loadIcon(this, actionIcons[i], dvr);
                if (unknownDevice || dvr.name.equals(""))
                    actionNames[i].setText(DeviceLabels.getDeviceTypeName(getApplicationContext(), programUnit.info.groupsA[i].node.port));
                else
                    actionNames[i].setText(dvr.name);
                // kind 2 selects on/off wording for both the nickname lookup and the suffix; any
                // other kind uses trigger/release. device picks the nickname index, and a nonzero
                // delay is shown as seconds read through & 0xff.
                String txtInfo = DeviceLabels.getNicknameByIndex(getApplicationContext(), dvr,
                        programUnit.info.groupsA[i].kind == 2, programUnit.info.groupsA[i].device);
                if (programUnit.info.groupsA[i].delay != 0)
                    txtInfo += " 延遲" + Integer.toString(programUnit.info.groupsA[i].delay & 0xff) + "秒";
                if (programUnit.info.groupsA[i].kind == 2)
                    txtInfo += (programUnit.info.groupsA[i].value > 0 ? " 打開" : " 關閉");
                else
                    txtInfo += (programUnit.info.groupsA[i].value > 0 ? " 觸發" : " 解除");
                actionDescs[i].setText(txtInfo);
            }
            return;
        }
        // Without info there are no slots, so every row is hidden.
        for (View v : actionItems)
            v.setVisibility(View.GONE);
    }

    private void refreshCheckViews() {
        if (programUnit.info != null) {
            boolean unknownDevice;
            int i;
            // Applies the same slot, device and wording rules as refreshActionViews to groupsB,
            // subStreams and the check rows.
            for (i = 0; i < programUnit.info.groupsB.length; i++) {
                if (programUnit.info.groupsB[i] == null ||
                        programUnit.info.groupsB[i].kind == 0) {
                    checkItems[i].setVisibility(View.GONE);
                    continue;
                } else {
                    checkItems[i].setVisibility(View.VISIBLE);
                }
                unknownDevice = programUnit.subStreams[i] == null ||
                        programUnit.subStreams[i].counter < 0;
                DeviceRecord dvr = programUnit.subStreams[i];
                if (dvr == null) {
                    dvr = new DeviceRecord(programUnit.info.groupsB[i].node.port);
                    dvr.loadFrom(programUnit.info.groupsB[i].node);
                }
                if (unknownDevice)
                    checkIcons[i].setImageResource(R.drawable.img_select_icon00);
                else
                    imageLoader.loadIcon(this, checkIcons[i], dvr);
                if (unknownDevice || dvr.name.equals(""))
                    checkNames[i].setText(DeviceLabels.getDeviceTypeName(getApplicationContext(), programUnit.info.groupsB[i].node.port));
                else
                    checkNames[i].setText(dvr.name);
                String txtInfo = DeviceLabels.getNicknameByIndex(getApplicationContext(), dvr,
                        programUnit.info.groupsB[i].kind == 2, programUnit.info.groupsB[i].device);
                // The timing text combines delay and checkCount. Delay 5 with count 3 gives "
                // 5秒後檢查3次", delay 0 with count 3 gives " 檢查3次", delay 5 with count 0 gives "
                // 5秒後檢查", and both 0 fall back to " 檢查".
                String txtTime = programUnit.info.groupsB[i].delay != 0 ? " " + Integer.toString(programUnit.info.groupsB[i].delay & 0xff) + "秒後檢查" : "";
                if (programUnit.info.groupsB[i].checkCount != 0) {
                    int checkCount = programUnit.info.groupsB[i].checkCount & 0xff;
                    if (programUnit.info.groupsB[i].delay != 0)
                        txtTime += Integer.toString(checkCount) + "次";
                    else
                        txtTime = " 檢查" + Integer.toString(checkCount) + "次";
                }
                if (txtTime.equals(""))
                    txtTime = " 檢查";
                txtInfo = txtInfo + txtTime;
                if (programUnit.info.groupsB[i].kind == 2)
                    txtInfo += (programUnit.info.groupsB[i].value > 0 ? " 打開" : " 關閉");
                else
                    txtInfo += (programUnit.info.groupsB[i].value > 0 ? " 觸發" : " 解除");
                checkDescs[i].setText(txtInfo);
            }
            return;
        }
        for (View v : checkItems)
            v.setVisibility(View.GONE);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int idx;
            Intent intent;
            switch (v.getId()) {

                // The condition screen gets the full programList, while the action and check
                // screens get filteredPrograms.
                case R.id.llayoutCondition_user_iotprogram_setting:
                    intent = new Intent(ActivityUserIotProgramSetting.this, ActivityUserIotProgramSettingCondition.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("PROG_LIST", programList);
                    intent.putExtra("PROG_UNIT_ONE", programUnit);
                    startActivityForResult(intent, 61);
                    break;

                case R.id.imgBack_user_iotprogram_setting:
                    onBackPressed();
                    break;

                case R.id.imgActionAdd_user_iotprogram_setting:
                    // Actions need a condition first, because info holds the slots.
                    if (programUnit.info == null) {
                        Toast toast = Toast.makeText(getApplicationContext(), "請先選定條件", Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    }
                    idx = -1;
                    // The first null or kind 0 slot is taken, so a slot emptied by delete is
                    // reused before later ones. When all three are filled, the limit message is
                    // shown instead.
                    for (int i = 0; i < programUnit.info.groupsA.length; i++) {
                        if (programUnit.info.groupsA[i] == null || programUnit.info.groupsA[i].kind == 0) {
                            idx = i;
                            break;
                        }
                    }
                    if (idx < 0) {
                        Toast toast = Toast.makeText(getApplicationContext(), "設定數量已達上限值", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        intent = new Intent(ActivityUserIotProgramSetting.this, ActivityUserIotProgramSettingAction.class);
                        // A null slot gets a new header, and node.port is cleared before the child
                        // opens. filteredPrograms is built here on first use, which reads
                        // programUnit.key, so a condition must already be set.
                        if (programUnit.info.groupsA[idx] == null)
                            programUnit.info.groupsA[idx] = new NetMessage.GroupHeader();
                        programUnit.info.groupsA[idx].node.port = 0;
                        if (filteredPrograms == null)
                            filteredPrograms = filterPrograms(programUnit.key.key);
                        intent.putExtra("NODE", node);
                        intent.putExtra("PROG_LIST", filteredPrograms);
                        intent.putExtra("PROG_UNIT_ONE", programUnit);
                        intent.putExtra("PROG_INDEX", idx);
                        startActivityForResult(intent, 62);
                    }
                    break;

                case R.id.imgCheckAdd_user_iotprogram_setting:
                    if (programUnit.info == null) {
                        Toast toast = Toast.makeText(getApplicationContext(), "請先選定條件", Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    }
                    idx = -1;
                    // Runs the same free-slot search as for actions, over groupsB, and opens the
                    // check screen with request code 63.
                    for (int i = 0; i < programUnit.info.groupsB.length; i++) {
                        if (programUnit.info.groupsB[i] == null || programUnit.info.groupsB[i].kind == 0) {
                            idx = i;
                            break;
                        }
                    }
                    if (idx < 0) {
                        Toast toast = Toast.makeText(getApplicationContext(), "設定數量已達上限值", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        intent = new Intent(ActivityUserIotProgramSetting.this, ActivityUserIotProgramSettingCheck.class);
                        if (programUnit.info.groupsB[idx] == null)
                            programUnit.info.groupsB[idx] = new NetMessage.GroupBody();
                        programUnit.info.groupsB[idx].node.port = 0;
                        if (filteredPrograms == null)
                            filteredPrograms = filterPrograms(programUnit.key.key);
                        intent.putExtra("NODE", node);
                        intent.putExtra("PROG_LIST", filteredPrograms);
                        intent.putExtra("PROG_UNIT_ONE", programUnit);
                        intent.putExtra("PROG_INDEX", idx);
                        startActivityForResult(intent, 63);
                    }
                    break;

                case R.id.imgSetup_user_iotprogram_setting:
                    // Confirm needs both a target device and info, since findIndex reads key and
                    // the later steps write into info.
                    if (programUnit.info == null || programUnit.key == null) {
                        Toast toast = Toast.makeText(getApplicationContext(), "請先選定目標", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    if (!editMode) {
                        // A new program needs a free slot for its device from findIndex. The
                        // returned index is stored in info.kind, and a negative value means the
                        // device has no free slot. Edit mode keeps the existing kind.
                        programUnit.info.kind = (byte) programList.findIndex(programUnit.key);
                        // A negative stored kind stops the confirm here, before the repeat count
                        // is read.
                        if (programUnit.info.kind < 0) {
                            Toast toast = Toast.makeText(getApplicationContext(), "此裝置設定數量已達上限", Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                    }
                    int repeat;
                    try {
                        // An empty or non-numeric entry fails parsing and stops the confirm. A
                        // value outside 0 to 255 is refused; 200 is stored as the byte -56, which
                        // refreshRepeatView shows as 200 again.
                        repeat = Integer.parseInt(repeatEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast toast = Toast.makeText(getApplicationContext(), "數字格式不正確", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    if(repeat >=0 && repeat <= 255)
                        programUnit.info.condition.repeatCount = (byte) (repeat & 0xff);
                    else
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), "數字範圍請0-255之間", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    // flags is set to 1 on every confirm, new or edited, and goes out as part of
                    // info.
                    programUnit.info.flags = 1;
                    if (node != null) {
                        // A live poll thread is reused, so pressing confirm again only restarts
                        // the spinner. A new thread starts with pollCount 0, so its first round
                        // sends at once.
                        if (pollThread == null || !pollThread.isAlive()) {
                            pollCount = 0;
                            pollStopped = false;
                            pollThread = new Thread(pollTask);
                            pollThread.start();
                        }
                        waitDialog.setTimeoutListener(timeoutListener);
                        waitDialog.showSpinnerTimed(15000);
                    } else {
                        // Without a node nothing is sent, and the unit goes straight back to the
                        // caller with the same extras receiveListener returns.
                        intent = new Intent();
                        intent.putExtra("EDIT_MODE", editMode);
                        intent.putExtra("PROG_UNIT_ONE", programUnit);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    break;
            }
        }
    };

    View contextView = null;
    /**
     * Both row kinds share this menu. The pressed row is kept in contextView for
     * onContextItemSelected and deleteListener, so both act on the last row that opened a menu.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle("標題");
            menu.add(0, 0, 0, getString(R.string.dialog_title_edit));
            menu.add(0, 1, 1, getString(R.string.dialog_title_delete));
            contextView = v;
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // edit
                if (contextView == null)
                    break;
                Intent intent;
                // Edit reuses request codes 62 and 63 with the row's index, so its result merges
                // through the same onActivityResult path as adding.
                switch (contextView.getId()) {
                    case 100:
                    case 101:
                    case 102:
                        if (filteredPrograms == null)
                            filteredPrograms = filterPrograms(programUnit.key.key);
                        int idx = contextView.getId() - 100;
                        intent = new Intent(ActivityUserIotProgramSetting.this, ActivityUserIotProgramSettingAction.class);
                        intent.putExtra("NODE", node);
                        intent.putExtra("PROG_LIST", filteredPrograms);
                        intent.putExtra("PROG_UNIT_ONE", programUnit);
                        intent.putExtra("PROG_INDEX", idx);
                        startActivityForResult(intent, 62);
                        break;
                    case 200:
                    case 201:
                    case 202:
                        if (filteredPrograms == null)
                            filteredPrograms = filterPrograms(programUnit.key.key);
                        int idx2 = contextView.getId() - 200;
                        intent = new Intent(ActivityUserIotProgramSetting.this, ActivityUserIotProgramSettingCheck.class);
                        intent.putExtra("NODE", node);
                        intent.putExtra("PROG_LIST", filteredPrograms);
                        intent.putExtra("PROG_UNIT_ONE", programUnit);
                        intent.putExtra("PROG_INDEX", idx2);
                        startActivityForResult(intent, 63);
                        break;
                }
                break;
            case 1:
                // delete
                waitDialog.setPositiveListener(dismissListener);
                waitDialog.setNegativeListener(deleteListener);
                waitDialog.showAlert(false, "刪除", "將刪除這筆資料。");
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }
}
