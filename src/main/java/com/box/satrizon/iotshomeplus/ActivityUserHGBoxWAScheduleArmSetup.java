/*
 * Edits one arm schedule entry (name, area bitmask, weekday bitmask, start and end time) and hands
 * it back to the calling screen through the activity result. onCreate reads the session node,
 * connection kind, device and schedule from the Intent, builds a default schedule when none is
 * passed, and snapshots a copy. While the screen is in front and kind is nonzero, NetClient is
 * connected in onResume and disconnected in onPause. The receive and connect listeners update the
 * device record or end in a message dialog whose OK closes the screen with result -77. The setup
 * button returns a new schedule; the back key returns an existing one only if it changed.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Started for a result: RESULT_OK carries "DEVICE" and "OBJ_ARMSCH", while -77 tells the caller to
 * close as well, which onActivityResult here also passes up the chain.
 */
public class ActivityUserHGBoxWAScheduleArmSetup extends Activity {

    /**
     * Last orientation seen by onConfigurationChanged; stays -1 until the first change arrives.
     */
    private int orientation = -1;

    /**
     * Set by the first onResume; a later onResume that still finds it true closes the screen with
     * -77, so only a return from the weekday picker (which clears it in onActivityResult) keeps
     * the screen open.
     */
    private boolean resumed;

    private DialogManager dialogManager;
    private Receive_Foreground foregroundReceiver;

    /**
     * Session node from the "NODE" extra, replaced on connect complete; onConnectFail compares
     * against its timestamp, so it must be non-null by the time failures arrive.
     */
    GuardedConnection.SessionData node;
    /**
     * Connection kind from "KIND"; 0 means onResume never connects and onPause never disconnects.
     */
    private int kind;
    DeviceRecord device;
    /**
     * Schedule being edited; the click, time-set and result handlers write into it directly, and
     * the refresh methods read from it.
     */
    NetMessage.ByteCodec armSchedule;
    /**
     * Snapshot taken in onCreate after any defaults are applied; onBackPressed compares against it
     * to decide whether to return the edit.
     */
    NetMessage.ByteCodec scheduleCopy;
    /**
     * From "SCH_TYPE"; 0 selects the reset label for the target type, any other value the set
     * label.
     */
    private byte schedType;

    /**
     * Non-null while a retry waiter exists after a connect failure; its presence decides whether
     * the next failure retries or is reported.
     */
    private ConnectWaiter connectWaiter;

    /**
     * Handles raw packets for this screen's kind: matching status packets refresh the device
     * record, and two accepted reply types end in a message dialog.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String username, int commandType, byte[] bytes) {

        }

        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int extraKey) {
            // Packets for any other connection kind are ignored.
            if (kind != ActivityUserHGBoxWAScheduleArmSetup.this.kind) return;

            if (kind == 1 && node == null) return;

            if (kind == 3 && node == null) return;

            // Only packets with data[1] equal to 0 are handled; data[2] then selects how the
            // buffer is parsed.
            if (data[1] == 0) {
                if ((data[2] == 28) || (data[2] == 66)) {
                    NetMessage message = new NetMessage(data);
                    NetMessage.StatusPacket statusPacket = new NetMessage.StatusPacket();
                    statusPacket.fromBytes(message.buffer);

                    // A status packet is applied only when a node and a nonzero kind are held and
                    // its header's sessionId, timestamp and flags equal the device's sequence,
                    // macAddress and kind.
                    if ((ActivityUserHGBoxWAScheduleArmSetup.this.node != null)
                            && (ActivityUserHGBoxWAScheduleArmSetup.this.kind != 0)) {
                        if ((statusPacket.header.sessionId == ActivityUserHGBoxWAScheduleArmSetup.this.device.sequence) &&
                                (statusPacket.header.timestamp == ActivityUserHGBoxWAScheduleArmSetup.this.device.macAddress) &&
                                (statusPacket.header.flags == ActivityUserHGBoxWAScheduleArmSetup.this.device.kind)) {
                            ActivityUserHGBoxWAScheduleArmSetup.this.device.loadFromStatusPacket(statusPacket);
                        }
                    }
                } else if ((data[2] == 126) || (data[2] == 118)) {
                    // Type 126 is honoured only on kind 2 with result 1 and a timestamp equal to
                    // the held node's timestamp.
                    if (data[2] == 126) {
                        if (ActivityUserHGBoxWAScheduleArmSetup.this.kind != 2) {
                            return;
                        }
                        NetMessage message = new NetMessage(data);
                        NetMessage.ReplyPacket reply = new NetMessage.ReplyPacket();
                        reply.fromBytes(message.buffer);

                        if (reply.result != 1) {
                            return;
                        }

                        if (reply.timestamp != ActivityUserHGBoxWAScheduleArmSetup.this.node.timestamp) {
                            return;        //not for me
                        }
                    } else {
                        NetMessage message = new NetMessage(data);
                        NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                        flagBlock.fromBytes(message.buffer);

                        // Type 118 needs flag 0 and a header whose sessionId and timestamp equal
                        // the device's sequence and macAddress.
                        if (flagBlock.flag != 0) {
                            return;
                        }

                        if ((flagBlock.header.sessionId != ActivityUserHGBoxWAScheduleArmSetup.this.device.sequence)
                                || (flagBlock.header.timestamp != ActivityUserHGBoxWAScheduleArmSetup.this.device.macAddress)) {
                            return;        //not for me
                        }
                    }

                    // Either accepted reply hides progress and shows fail text 4 with only a
                    // positive button, which finishes the screen with -77.
                    ActivityUserHGBoxWAScheduleArmSetup.this.dialogManager.hideProgress();

                    ActivityUserHGBoxWAScheduleArmSetup.this.dialogManager.setPositiveListener(cancelListener);
                    ActivityUserHGBoxWAScheduleArmSetup.this.dialogManager.setNegativeListener(null);
                    ActivityUserHGBoxWAScheduleArmSetup.this.dialogManager.showMessage(true, ActivityUserHGBoxWAScheduleArmSetup.this.getString(R.string.dialog_title_message)
                            , ConnectFailText.getConnectFailText(ActivityUserHGBoxWAScheduleArmSetup.this.getApplicationContext()
                            , 4));
                }
            }
        }
    };

    /**
     * Tracks the connection for this node and kind: the first failure starts a ConnectWaiter, a
     * failure while one exists is shown to the user, and completion stores the live node.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectFail(int mode, GuardedConnection.SessionData node, int kind) {
            // Failures are ignored unless the node timestamp and kind match the ones this screen
            // holds.
            if (node == null) return;
            if ((node.timestamp != ActivityUserHGBoxWAScheduleArmSetup.this.node.timestamp)
                    || (ActivityUserHGBoxWAScheduleArmSetup.this.kind != kind)) return;    //not my node and kind

            // With a waiter already present the mode is offset by 10000, so the branch below
            // reports ConnectFailText for the original mode; for example mode 3 becomes 10003 and
            // text 3 is shown.
            int errId = mode;
            if (connectWaiter != null) {    //Waiting
                errId += 10000;
            }

            if (errId >= 10000) {
                ActivityUserHGBoxWAScheduleArmSetup.this.dialogManager.hideProgress();

                ActivityUserHGBoxWAScheduleArmSetup.this.dialogManager.setPositiveListener(cancelListener);
                ActivityUserHGBoxWAScheduleArmSetup.this.dialogManager.setNegativeListener(null);
                ActivityUserHGBoxWAScheduleArmSetup.this.dialogManager.showMessage(true, getString(R.string.dialog_title_message)
                        , ConnectFailText.getConnectFailText(getApplicationContext(), errId - 10000));

            } else {
                // No waiter yet: progress is shown and a ConnectWaiter is started with the device
                // MAC as the only check-list entry and the same two listeners.
                if (connectWaiter != null) {
                    if (connectWaiter.isRunning()) return;
                }

                if (!ActivityUserHGBoxWAScheduleArmSetup.this.dialogManager.isProgressShowing()) {
                    ActivityUserHGBoxWAScheduleArmSetup.this.dialogManager.showProgress();
                }
                long cklist[] = new long[1];
                cklist[0] = ActivityUserHGBoxWAScheduleArmSetup.this.device.macAddress;
                connectWaiter = new ConnectWaiter(ActivityUserHGBoxWAScheduleArmSetup.this, errId, ActivityUserHGBoxWAScheduleArmSetup.this.node, ActivityUserHGBoxWAScheduleArmSetup.this.kind,
                        cklist, recvListener, connectListener);
                connectWaiter.start();
            }
        }

        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            if (node == null) return;

            // Clearing the waiter means a later failure starts a fresh retry instead of going
            // straight to the error dialog.
            connectWaiter = null;

            ActivityUserHGBoxWAScheduleArmSetup.this.dialogManager.hideProgress();
            ActivityUserHGBoxWAScheduleArmSetup.this.node = node;
            ActivityUserHGBoxWAScheduleArmSetup.this.kind = kind;
            // Once connected, NetClient is asked for the service state.
            NetClient.getInstance().getServiceState();

        }

        @Override
        public void onLargeDataFail(String ID, int cmdClass) {

        }
    };


    EditTextByteLength nameEdit;
    TextView targetTypeText;
    CheckBox area1Check;
    CheckBox area2Check;
    CheckBox area3Check;
    CheckBox area4Check;
    TextView monText;
    TextView tueText;
    TextView wedText;
    TextView thuText;
    TextView friText;
    TextView satText;
    TextView sunText;
    TextView startTimeText;
    TextView endTimeText;


    /**
     * Dispatches the back, setup, weekday and time rows by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent;
            TimePickerDialog dialog;
            switch (v.getId()) {
                case R.id.imgBack_user_hgboxwa_schedule_arm_setup:
                    onBackPressed();
                    break;
                case R.id.imgSetup_user_hgboxwa_schedule_arm_setup:
                    // Each checked area sets one bit; for example areas 1 and 3 give 0x01 | 0x04 =
                    // 0x05.
                    byte armFlag = 0;
                    if(area1Check.isChecked()) {
                        armFlag |= 0x01;
                    }
                    if(area2Check.isChecked()) {
                        armFlag |= 0x02;
                    }
                    if(area3Check.isChecked()) {
                        armFlag |= 0x04;
                    }
                    if(area4Check.isChecked()) {
                        armFlag |= 0x08;
                    }
                    // these models take no area selection
                    if(device.deviceTypeCode == 337 || device.deviceTypeCode == 336 ||
                            device.deviceTypeCode == 335 || device.deviceTypeCode == 350) {
                       // Forcing 0 here also skips the empty-selection check, so these types can
                       // always save.
                       armFlag = 0;
                    } else if(armFlag == 0)
                    {
                        // With no area chosen a toast is shown and the break leaves the screen
                        // open without saving.
                        Toast.makeText(getApplicationContext(), "請選擇有效佈防區", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The name is fixed at 32 bytes in the platform default charset: shorter text
                    // is padded with zero bytes, longer text is cut off.
                    armSchedule.entry.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 32);
                    armSchedule.entry.action = (byte) 1;
                    armSchedule.flags = armFlag;
                    // Returns the device and the edited schedule with RESULT_OK, then closes.
                    intent = new Intent();
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("OBJ_ARMSCH", armSchedule);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case R.id.llayoutWeek_user_hgboxwa_schedule_arm_setup:
                    // Opens the weekday picker with the current bitmask; request code 42 is
                    // matched in onActivityResult.
                    intent = new Intent(ActivityUserHGBoxWAScheduleArmSetup.this, ActivityUserLCBoxSchedule2SelectWeek.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("WEEKDAY", armSchedule.entry.weekdays);
                    startActivityForResult(intent, 42);
                    break;
                case R.id.llayoutStartTime_user_hgboxwa_schedule_arm_setup:
                    // 24-hour time picker prefilled from the current start time; the chosen hour
                    // and minute are stored as bytes and the label is redrawn.
                    dialog = new TimePickerDialog(ActivityUserHGBoxWAScheduleArmSetup.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            armSchedule.entry.startHour = (byte) hourOfDay;
                            armSchedule.entry.startMinute = (byte) minute;
                            refreshStartTime();
                        }
                    }, armSchedule.entry.startHour, armSchedule.entry.startMinute, true);
                    dialog.show();
                    break;
                case R.id.llayoutEndTime_user_hgboxwa_schedule_arm_setup:
                    // Same flow as the start time, for the end fields and the end label.
                    dialog = new TimePickerDialog(ActivityUserHGBoxWAScheduleArmSetup.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            armSchedule.entry.endHour = (byte) hourOfDay;
                            armSchedule.entry.endMinute = (byte) minute;
                            refreshEndTime();
                        }
                    }, armSchedule.entry.endHour, armSchedule.entry.endMinute, true);
                    dialog.show();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * OK handler for the message dialogs: closes with -77 so the caller closes too.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hgboxwa_schedule_arm_setup);

        // All inputs come from Intent extras; device must be present, because the code below reads
        // deviceTypeCode without a null check.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        armSchedule = (NetMessage.ByteCodec) getIntent().getSerializableExtra("OBJ_ARMSCH");
        schedType = getIntent().getByteExtra("SCH_TYPE", (byte)0);

        dialogManager = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);

        resumed = false;

        ImageView backImg = (ImageView) findViewById(R.id.imgBack_user_hgboxwa_schedule_arm_setup);
        ImageView setupImg = (ImageView) findViewById(R.id.imgSetup_user_hgboxwa_schedule_arm_setup);
        LinearLayout weekLayout = (LinearLayout) findViewById(R.id.llayoutWeek_user_hgboxwa_schedule_arm_setup);
        LinearLayout startTimeLayout = (LinearLayout) findViewById(R.id.llayoutStartTime_user_hgboxwa_schedule_arm_setup);
        LinearLayout endTimeLayout = (LinearLayout) findViewById(R.id.llayoutEndTime_user_hgboxwa_schedule_arm_setup);
        nameEdit = (EditTextByteLength) findViewById(R.id.editName_user_hgboxwa_schedule_arm_setup);
        targetTypeText = (TextView) findViewById(R.id.txtTargetTypeContent_user_hgboxwa_schedule_arm_setup);
        area1Check = (CheckBox) findViewById(R.id.chkArea01_user_hgboxwa_schedule_arm_setup);
        area2Check = (CheckBox) findViewById(R.id.chkArea02_user_hgboxwa_schedule_arm_setup);
        area3Check = (CheckBox) findViewById(R.id.chkArea03_user_hgboxwa_schedule_arm_setup);
        area4Check = (CheckBox) findViewById(R.id.chkArea04_user_hgboxwa_schedule_arm_setup);
        monText = (TextView) findViewById(R.id.txtWeekMon_user_hgboxwa_schedule_arm_setup);
        tueText = (TextView) findViewById(R.id.txtWeekTus_user_hgboxwa_schedule_arm_setup);
        wedText = (TextView) findViewById(R.id.txtWeekWeb_user_hgboxwa_schedule_arm_setup);
        thuText = (TextView) findViewById(R.id.txtWeekThu_user_hgboxwa_schedule_arm_setup);
        friText = (TextView) findViewById(R.id.txtWeekFri_user_hgboxwa_schedule_arm_setup);
        satText = (TextView) findViewById(R.id.txtWeekSat_user_hgboxwa_schedule_arm_setup);
        sunText = (TextView) findViewById(R.id.txtWeekSun_user_hgboxwa_schedule_arm_setup);
        startTimeText = (TextView) findViewById(R.id.txtStartTime_user_hgboxwa_schedule_arm_setup);
        endTimeText = (TextView) findViewById(R.id.txtEndTime_user_hgboxwa_schedule_arm_setup);

        // A null schedule means a new one: index -1, every weekday (127 sets bits 0 to 6), an end
        // time of 23:59 and default area flags per device type.
        if(armSchedule == null) {
            armSchedule = new NetMessage.ByteCodec();
            armSchedule.entry.index = -1;
            armSchedule.entry.nameBytes = Arrays.copyOf("ScheduleName".getBytes(), 32);
            armSchedule.entry.action = (byte)1;
            armSchedule.entry.weekdays = 127;
            armSchedule.entry.endHour = 23;
            armSchedule.entry.endMinute = 59;
            if(device.deviceTypeCode == 337 || device.deviceTypeCode == 336 || device.deviceTypeCode == 350) {
                armSchedule.flags = 0;
            } else if(device.deviceTypeCode == 319) {
                // Type 319 defaults to areas 1 and 2 (0x03), matching the hidden second area group
                // below.
                armSchedule.flags = 0x03;
            } else {
                armSchedule.flags = 0x0F;
            }
        } else {
            // For an existing schedule the setup button is hidden, and edits are returned through
            // onBackPressed instead.
            setupImg.setVisibility(View.INVISIBLE);
        }

        // The copy must be taken after the defaults so that an untouched new schedule counts as
        // unchanged.
        scheduleCopy = armSchedule.copy();

        if(schedType == 0) {
            targetTypeText.setText(getString(R.string.act_user_hgboxwa_schedule_arm_setup_targettype_reset));
        } else {
            targetTypeText.setText(getString(R.string.act_user_hgboxwa_schedule_arm_setup_targettype_set));
        }
        // The end-time row is hidden for every device type.
        endTimeLayout.setVisibility(View.GONE);
        // Type 319 hides the second area group; types 350, 335, 336 and 337 hide the whole
        // target-area section, in line with their flags being forced to 0.
        if(device.deviceTypeCode == 319){
            LinearLayout areaGroup2 = (LinearLayout) findViewById(R.id.llayoutAreaGroup2_user_hgboxwa_schedule_arm_setup);
            areaGroup2.setVisibility(View.GONE);
        } else if(device.deviceTypeCode == 350 || device.deviceTypeCode == 335 ||
                device.deviceTypeCode == 336 || device.deviceTypeCode == 337) {
            LinearLayout targetAreaLayout = (LinearLayout) findViewById(R.id.llayoutTargetArea_user_hgboxwa_schedule_arm_setup);
            targetAreaLayout.setVisibility(View.GONE);
        }

        // The views are filled from armSchedule before the listeners are attached.
        refreshViews();

        backImg.setClickable(true);
        backImg.setOnClickListener(clickListener);
        setupImg.setClickable(true);
        setupImg.setOnClickListener(clickListener);
        weekLayout.setClickable(true);
        weekLayout.setOnClickListener(clickListener);
        startTimeLayout.setClickable(true);
        startTimeLayout.setOnClickListener(clickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dialogManager.hideProgress();
        // The name and area flags are written back so that armSchedule matches the screen while it
        // is covered, for example by the weekday picker; the bit packing is the same as the setup
        // button's.
        armSchedule.entry.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 32);
        byte armFlag = 0;
        if(area1Check.isChecked()) {
            armFlag |= 0x01;
        }
        if(area2Check.isChecked()) {
            armFlag |= 0x02;
        }
        if(area3Check.isChecked()) {
            armFlag |= 0x04;
        }
        if(area4Check.isChecked()) {
            armFlag |= 0x08;
        }
        if(device.deviceTypeCode == 337 || device.deviceTypeCode == 336 || device.deviceTypeCode == 335 || device.deviceTypeCode == 350) {
            armFlag = 0;
        }
        armSchedule.flags = armFlag;

        // The connection opened in onResume is dropped for any nonzero kind.
        if(kind != 0) {
            NetClient.getInstance().disconnect();
        }

        foregroundReceiver.stop();

        // Stopping the waiter prevents retries from continuing while the screen is not in front.
        if (connectWaiter != null) {
            connectWaiter.stop();
            connectWaiter = null;
        }
        dialogManager.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumed) {
            // A second resume without the reset from onActivityResult closes the screen and its
            // callers with -77.
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        foregroundReceiver.start();

        // Connects with the device MAC as the check list and the listeners above, so the replies
        // reach this screen.
        if (this.kind != 0) {
            long cklist[] = new long[1];
            cklist[0] = ActivityUserHGBoxWAScheduleArmSetup.this.device.macAddress;
            NetClient.getInstance().connect(getApplicationContext(), node, kind, cklist, recvListener, connectListener);
        }
    }

    /**
     * Returns the edit only for an existing schedule that changed; otherwise back just closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if((device != null) && (armSchedule != null)) {
            // Index -1 marks a new schedule, so back discards it; it is saved only through the
            // setup button.
            if(armSchedule.entry.index != -1) {
                byte armFlag = 0;
                if(area1Check.isChecked()) {
                    armFlag |= 0x01;
                }
                if(area2Check.isChecked()) {
                    armFlag |= 0x02;
                }
                if(area3Check.isChecked()) {
                    armFlag |= 0x04;
                }
                if(area4Check.isChecked()) {
                    armFlag |= 0x08;
                }
                // these models take no area selection
                if(device.deviceTypeCode == 337 || device.deviceTypeCode == 336 ||
                        device.deviceTypeCode == 335 || device.deviceTypeCode == 350) {
                    armFlag = 0;
                } else if(armFlag == 0)
                {
                    // The toast is shown and the return keeps the screen open.
                    Toast.makeText(getApplicationContext(), "請選擇有效佈防區", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name and action are written the same way as in the setup button before the
                // snapshot comparison.
                armSchedule.entry.nameBytes = Arrays.copyOf(nameEdit.getText().toString().getBytes(), 32);
                armSchedule.entry.action = (byte)1;
                armSchedule.flags = armFlag;
                // Only when isChanged is true is the edited schedule handed back with RESULT_OK;
                // otherwise the default back handling runs.
                if(!scheduleCopy.isChanged(armSchedule)) {
                    super.onBackPressed();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("OBJ_ARMSCH", armSchedule);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A -77 from the weekday picker closes this screen too and passes -77 upward.
        if (resultCode == -77) {
            setResult(-77);
            finish();
        } else {
            // Clearing the flag lets the onResume that follows this return keep the screen open.
            resumed = false;
            if(requestCode == 42 && resultCode == RESULT_OK && data != null) {
                // A missing "WEEKDAY" extra gives 0, which clears every weekday.
                byte weekDay = data.getByteExtra("WEEKDAY", (byte)0);
                armSchedule.entry.weekdays = weekDay;
                refreshWeekdays();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only records the orientation; nothing else reads it.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    private void refreshViews() {
        // Pushes every field of armSchedule into the views.
        refreshName();
        refreshAreaChecks();
        refreshStartTime();
        refreshEndTime();
        refreshWeekdays();
    }

    private void refreshName() {
        // Converts the stored name bytes back into text for the edit box.
        String name = NetworkUtils.bytesToString(armSchedule.entry.nameBytes);
        nameEdit.setText(name);
    }

    private void refreshAreaChecks() {
        // Each of the low four flag bits drives one checkbox; for example, flags 0x03 checks areas
        // 1 and 2 and clears 3 and 4.
        if((armSchedule.flags & 0x01) != 0) {
            area1Check.setChecked(true);
        } else {
            area1Check.setChecked(false);
        }
        if((armSchedule.flags & 0x02) != 0) {
            area2Check.setChecked(true);
        } else {
            area2Check.setChecked(false);
        }
        if((armSchedule.flags & 0x04) != 0) {
            area3Check.setChecked(true);
        } else {
            area3Check.setChecked(false);
        }
        if((armSchedule.flags & 0x08) != 0) {
            area4Check.setChecked(true);
        } else {
            area4Check.setChecked(false);
        }
    }

    private void refreshStartTime() {
        // Hour and minute are zero-padded to two digits with Locale.US digits, so 7:05 shows as
        // "07:05".
        String hourText = String.format(Locale.US, "%02d", armSchedule.entry.startHour);
        String minuteText = String.format(Locale.US, "%02d", armSchedule.entry.startMinute);
        String str = getString(R.string.act_user_shareaccount_add_startdate) + " " + hourText + ":" + minuteText;
        startTimeText.setText(str);
    }

    private void refreshEndTime() {
        String hourText = String.format(Locale.US, "%02d", armSchedule.entry.endHour);
        String minuteText = String.format(Locale.US, "%02d", armSchedule.entry.endMinute);
        String str = getString(R.string.act_user_shareaccount_add_stopdate) + " " + hourText + ":" + minuteText;
        endTimeText.setText(str);
    }

    private void refreshWeekdays() {
        updateWeekdayColors();
    }

    /**
     * Bit 0 is Sunday through bit 6 Saturday; set days are drawn black and clear days light gray,
     * so 0x41 highlights only Sunday and Saturday.
     */
    private void updateWeekdayColors() {
        if (armSchedule == null)    return;
        // Both colours are opaque ARGB values.
        int BLACK = 0xFF000000;
        int GRAY_LIGHT = 0xFFD0D0D0;
        if ((armSchedule.entry.weekdays & 0x01) > 0) {
            sunText.setTextColor(BLACK);
        } else {
            sunText.setTextColor(GRAY_LIGHT);
        }

        if ((armSchedule.entry.weekdays & 0x02) > 0) {
            monText.setTextColor(BLACK);
        } else {
            monText.setTextColor(GRAY_LIGHT);
        }

        if ((armSchedule.entry.weekdays & 0x04) > 0) {
            tueText.setTextColor(BLACK);
        } else {
            tueText.setTextColor(GRAY_LIGHT);
        }

        if ((armSchedule.entry.weekdays & 0x08) > 0) {
            wedText.setTextColor(BLACK);
        } else {
            wedText.setTextColor(GRAY_LIGHT);
        }

        if ((armSchedule.entry.weekdays & 0x10) > 0) {
            thuText.setTextColor(BLACK);
        } else {
            thuText.setTextColor(GRAY_LIGHT);
        }

        if ((armSchedule.entry.weekdays & 0x20) > 0) {
            friText.setTextColor(BLACK);
        } else {
            friText.setTextColor(GRAY_LIGHT);
        }

        if ((armSchedule.entry.weekdays & 0x40) > 0) {
            satText.setTextColor(BLACK);
        } else {
            satText.setTextColor(GRAY_LIGHT);
        }
    }
}
