/*
 * Edits the link settings held in a DeviceRecord's doorInfo: three numbered groups, s1 to s3, each
 * with an on-variant and an Off-variant made of an enable checkbox, two relay spinners, an RS
 * spinner and two delay spinners. onCreate reads the record from the launching intent, hides rows
 * by doorInfo.levelByte and deviceTypeCode, attaches shared adapters and calls loadSettings to
 * decode flags, bit fields and delay codes into the controls. onBackPressed, reached by the system
 * back key or the back icon, runs the inverse encoding into the same record and returns it with
 * RESULT_OK, while the home icon and the alert's negative button finish with -77. For a non-zero
 * kind, onResume connects through NetClient and onPause disconnects, and receiveListener can raise
 * a disconnect alert. The resumed flag, cleared by onActivityResult, makes a second onResume with
 * no child result in between finish the screen.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;

public class ActivityUserOverheaddoor2SetLink extends Activity {
    /**
     * Enable checkboxes for the three on-groups. Each one shows or hides s1Layout, s2Layout or
     * s3Layout, and onBackPressed saves it as primaryFlag, accentFlag or gradeFlag.
     */
    CheckBox s1EnableCheck, s2EnableCheck, s3EnableCheck;
    /**
     * On-group spinners. Relay1 and Relay2 spinners use the three-entry action list, RsDoor
     * spinners use an RS list, and the Delay spinners use the 19-entry delay list. Group s1 is
     * stored in skillShort, skillKey and slotCodes; group s2 in sizeShort, lineShort and
     * slotSeeds; group s3 in powerShort, speedShort and slotBlocks.
     */
    Spinner s1Relay1Spinner, s1Relay2Spinner, s1RsDoorSpinner, s2Relay1Spinner, s2Relay2Spinner, s2RsDoorSpinner, s3Relay1Spinner, s3Relay2Spinner, s3RsDoorSpinner, s1Relay1DelaySpinner, s1Relay2DelaySpinner,
                                                            s2Relay1DelaySpinner, s2Relay2DelaySpinner, s3Relay1DelaySpinner, s3Relay2DelaySpinner;
    /**
     * Containers for each on-group's spinners. Their visibility follows the enable checkbox,
     * through loadSettings at start and checkChangeListener afterwards.
     */
    LinearLayout s1Layout, s2Layout, s3Layout;
    /**
     * Enable checkboxes for the off-groups, saved as cropFlag, shapeFlag and frameFlag.
     */
    CheckBox s1OffEnableCheck, s2OffEnableCheck, s3OffEnableCheck;
    /**
     * Off-group spinners with the same roles as the on-group ones. Off-group s1 is stored in
     * defenseShort, agilityShort and slotLevels; s2 in luckShort, charmShort and slotTints; s3 in
     * vigorShort, spiritShort and slotMarks.
     */
    Spinner s1OffRelay1Spinner, s1OffRelay2Spinner, s1OffRsDoorSpinner, s2OffRelay1Spinner, s2OffRelay2Spinner, s2OffRsDoorSpinner, s3OffRelay1Spinner, s3OffRelay2Spinner, s3OffRsDoorSpinner,
                                                                s1OffRelay1DelaySpinner, s1OffRelay2DelaySpinner, s2OffRelay1DelaySpinner, s2OffRelay2DelaySpinner, s3OffRelay1DelaySpinner, s3OffRelay2DelaySpinner;
    /**
     * Containers for the off-group spinners, toggled the same way as s1Layout to s3Layout.
     */
    LinearLayout s1OffLayout, s2OffLayout, s3OffLayout;

    /**
     * Registered in onResume and unregistered in onPause.
     */
    private Receive_Foreground foregroundReceiver;
    /**
     * Shows progress and alert dialogs. Its negative listener is dialogListener, so leaving an
     * alert that way finishes this screen with -77.
     */
    private DialogManager messageDialog;
    /**
     * Stopped and set back to null in onPause whenever it holds a value.
     */
    private ConnectWaiter waiter;
    /**
     * False until the first onResume completes. onResume sets it and onActivityResult clears it.
     * If onResume finds it still true, the screen finishes with -77 instead of reconnecting.
     */
    private boolean resumed;

    /**
     * Record being edited. onBackPressed writes every control into its doorInfo and returns this
     * same object as the DEVICE extra.
     */
    private DeviceRecord device;
    /**
     * Session data from the NODE extra. It is passed to NetClient.connect, and its timestamp is
     * compared with the id of incoming 0x7E records.
     */
    GuardedConnection.SessionData node;
    /**
     * kind comes from the KIND extra. A value of 0 replaces the device with a new record and skips
     * connect in onResume and disconnect in onPause. orientation starts at -1, so the first
     * configuration change always stores a value.
     */
    private int kind, orientation = -1;
    /**
     * These are set from device.deviceTypeCode in onCreate and decide which rows are hidden and which RS
     * list is used.
     */
    private boolean isLimitedModel, isSpecialModel;


    /**
     * Builds the form in a fixed order: read the extras, find views, hide rows by levelByte and by
     * model, attach adapters, call loadSettings, then attach listeners. The adapters must exist
     * before loadSettings calls setSelection. The check listeners come last, so the setChecked
     * calls in loadSettings do not reach checkChangeListener; loadSettings sets container
     * visibility itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_overheaddoor2_setlink);
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        // A missing KIND extra gives 0, which takes the offline path: a new record below and no
        // network calls in onResume or onPause.
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // For kind 0 any DEVICE extra is discarded and a DeviceRecord built from the short 302 is
        // edited instead. Every later read of levelByte, deviceTypeCode and doorInfo in this
        // screen uses that record.
        if (kind == 0) device = new DeviceRecord((short) 302);

        // Views are looked up once and kept in fields for loadSettings, onBackPressed and
        // checkChangeListener.
        s1EnableCheck = (CheckBox) findViewById(R.id.chkS1Enable_user_overheaddoor_setlink);
        s2EnableCheck = (CheckBox) findViewById(R.id.chkS2Enable_user_overheaddoor_setlink);
        s3EnableCheck = (CheckBox) findViewById(R.id.chkS3Enable_user_overheaddoor_setlink);

        s1Layout = (LinearLayout) findViewById(R.id.llayoutS1Ctx_user_overheaddoor_setlink);
        s2Layout = (LinearLayout) findViewById(R.id.llayoutS2Ctx_user_overheaddoor_setlink);
        s3Layout = (LinearLayout) findViewById(R.id.llayoutS3Ctx_user_overheaddoor_setlink);

        s1Relay1Spinner = (Spinner) findViewById(R.id.spinnerS1Relay1_user_overheaddoor_setlink);
        s1Relay2Spinner = (Spinner) findViewById(R.id.spinnerS1Relay2_user_overheaddoor_setlink);
        s1RsDoorSpinner = (Spinner) findViewById(R.id.spinnerS1RSDoor_user_overheaddoor_setlink);
        s2Relay1Spinner = (Spinner) findViewById(R.id.spinnerS2Relay1_user_overheaddoor_setlink);
        s2Relay2Spinner = (Spinner) findViewById(R.id.spinnerS2Relay2_user_overheaddoor_setlink);
        s2RsDoorSpinner = (Spinner) findViewById(R.id.spinnerS2RSDoor_user_overheaddoor_setlink);
        s3Relay1Spinner = (Spinner) findViewById(R.id.spinnerS3Relay1_user_overheaddoor_setlink);
        s3Relay2Spinner = (Spinner) findViewById(R.id.spinnerS3Relay2_user_overheaddoor_setlink);
        s3RsDoorSpinner = (Spinner) findViewById(R.id.spinnerS3RSDoor_user_overheaddoor_setlink);

        s1Relay1DelaySpinner = (Spinner) findViewById(R.id.spinnerS1Relay1Delaytime_user_overheaddoor_setlink);
        s1Relay2DelaySpinner = (Spinner) findViewById(R.id.spinnerS1Relay2Delaytime_user_overheaddoor_setlink);
        s2Relay1DelaySpinner = (Spinner) findViewById(R.id.spinnerS2Relay1Delaytime_user_overheaddoor_setlink);
        s2Relay2DelaySpinner = (Spinner) findViewById(R.id.spinnerS2Relay2Delaytime_user_overheaddoor_setlink);
        s3Relay1DelaySpinner = (Spinner) findViewById(R.id.spinnerS3Relay1Delaytime_user_overheaddoor_setlink);
        s3Relay2DelaySpinner = (Spinner) findViewById(R.id.spinnerS3Relay2Delaytime_user_overheaddoor_setlink);

        s1OffEnableCheck = (CheckBox) findViewById(R.id.chkS1offEnable_user_overheaddoor_setlink);
        s2OffEnableCheck = (CheckBox) findViewById(R.id.chkS2offEnable_user_overheaddoor_setlink);
        s3OffEnableCheck = (CheckBox) findViewById(R.id.chkS3offEnable_user_overheaddoor_setlink);

        s1OffLayout = (LinearLayout) findViewById(R.id.llayoutS1offCtx_user_overheaddoor_setlink);
        s2OffLayout = (LinearLayout) findViewById(R.id.llayoutS2offCtx_user_overheaddoor_setlink);
        s3OffLayout = (LinearLayout) findViewById(R.id.llayoutS3offCtx_user_overheaddoor_setlink);

        s1OffRelay1Spinner = (Spinner) findViewById(R.id.spinnerS1offRelay1_user_overheaddoor_setlink);
        s1OffRelay2Spinner = (Spinner) findViewById(R.id.spinnerS1offRelay2_user_overheaddoor_setlink);
        s1OffRsDoorSpinner = (Spinner) findViewById(R.id.spinnerS1offRSDoor_user_overheaddoor_setlink);
        s2OffRelay1Spinner = (Spinner) findViewById(R.id.spinnerS2offRelay1_user_overheaddoor_setlink);
        s2OffRelay2Spinner = (Spinner) findViewById(R.id.spinnerS2offRelay2_user_overheaddoor_setlink);
        s2OffRsDoorSpinner = (Spinner) findViewById(R.id.spinnerS2offRSDoor_user_overheaddoor_setlink);
        s3OffRelay1Spinner = (Spinner) findViewById(R.id.spinnerS3offRelay1_user_overheaddoor_setlink);
        s3OffRelay2Spinner = (Spinner) findViewById(R.id.spinnerS3offRelay2_user_overheaddoor_setlink);
        s3OffRsDoorSpinner = (Spinner) findViewById(R.id.spinnerS3offRSDoor_user_overheaddoor_setlink);

        s1OffRelay1DelaySpinner = (Spinner) findViewById(R.id.spinnerS1offRelay1Delaytime_user_overheaddoor_setlink);
        s1OffRelay2DelaySpinner = (Spinner) findViewById(R.id.spinnerS1offRelay2Delaytime_user_overheaddoor_setlink);
        s2OffRelay1DelaySpinner = (Spinner) findViewById(R.id.spinnerS2offRelay1Delaytime_user_overheaddoor_setlink);
        s2OffRelay2DelaySpinner = (Spinner) findViewById(R.id.spinnerS2offRelay2Delaytime_user_overheaddoor_setlink);
        s3OffRelay1DelaySpinner = (Spinner) findViewById(R.id.spinnerS3offRelay1Delaytime_user_overheaddoor_setlink);
        s3OffRelay2DelaySpinner = (Spinner) findViewById(R.id.spinnerS3offRelay2Delaytime_user_overheaddoor_setlink);

        ImageView backView = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_setlink);
        ImageView homeView = (ImageView) findViewById(R.id.imgHome_user_overheaddoor_setlink);
        // When levelByte is 0x02, the RS row is hidden in all six groups. The RS spinners stay
        // attached and keep the position loadSettings gave them, so onBackPressed still writes
        // their RS bits unchanged from the loaded state.
        if (device.doorInfo.levelByte == 0x02) {
            LinearLayout s3RsdoorLayout, s1RsdoorLayout, s2RsdoorLayout, s3offRsdoorLayout, s1offRsdoorLayout, s2offRsdoorLayout;

            s3RsdoorLayout = (LinearLayout) findViewById(R.id.llayoutS3RSDoor_user_overheaddoor_setlink);
            s1RsdoorLayout = (LinearLayout) findViewById(R.id.llayoutS1RSDoor_user_overheaddoor_setlink);
            s2RsdoorLayout = (LinearLayout) findViewById(R.id.llayoutS2RSDoor_user_overheaddoor_setlink);
            s3offRsdoorLayout = (LinearLayout) findViewById(R.id.llayoutS3offRSDoor_user_overheaddoor_setlink);
            s1offRsdoorLayout = (LinearLayout) findViewById(R.id.llayoutS1offRSDoor_user_overheaddoor_setlink);
            s2offRsdoorLayout = (LinearLayout) findViewById(R.id.llayoutS2offRSDoor_user_overheaddoor_setlink);

            s3RsdoorLayout.setVisibility(View.GONE);
            s1RsdoorLayout.setVisibility(View.GONE);
            s2RsdoorLayout.setVisibility(View.GONE);
            s3offRsdoorLayout.setVisibility(View.GONE);
            s1offRsdoorLayout.setVisibility(View.GONE);
            s2offRsdoorLayout.setVisibility(View.GONE);
        }

        // Cleared here so that the first onResume counts as the initial one rather than a return.
        resumed = false;
        messageDialog = new DialogManager(this);
        // Set before any alert can appear. A negative-button press on an alert then finishes the
        // screen with -77.
        messageDialog.setNegativeListener(dialogListener);
        foregroundReceiver = new Receive_Foreground(this);

        // At most one model flag ends up true, because the case group for 308, 324 and 336 and the
        // case for 350 each end in break.
        isLimitedModel = false;
        isSpecialModel = false;
        // Only these deviceTypeCode values change the layout; any other value leaves both model flags false
        // and shows every row.
        switch (device.deviceTypeCode) {
            case 308:
            case 324:
            case 336:
                isLimitedModel = true;
                break;
            case 350:
                isSpecialModel = true;
                break;
        }

        // Limited models keep only the s2 enable and RS rows, the s3 enable, relay1 and relay1
        // delay rows, and the same three rows of s3 off. All s1, s1 off and s2 off rows are
        // hidden, and the s2, s3 and s3 off labels are replaced.
        if (isLimitedModel) {
            TextView s3Enable = (TextView) findViewById(R.id.txtS3Enable_user_overheaddoor_setlink);
            TextView s3Relay1 = (TextView) findViewById(R.id.txtS3Relay1_user_overheaddoor_setlink);
            TextView s3Relay1Delay = (TextView) findViewById(R.id.txtS3Relay1Delaytime_user_overheaddoor_setlink);

            TextView s2Enable = (TextView) findViewById(R.id.txtS2Enable_user_overheaddoor_setlink);

            TextView s3off = (TextView) findViewById(R.id.txtS3offEnable_user_overheaddoor_setlink);
            TextView s3offRelay1 = (TextView) findViewById(R.id.txtS3offRelay1_user_overheaddoor_setlink);
            TextView s3offRelay1Delay = (TextView) findViewById(R.id.txtS3offRelay1Delaytime_user_overheaddoor_setlink);

            LinearLayout s3Relay2Layout = (LinearLayout) findViewById(R.id.llayoutS3Relay2_user_overheaddoor_setlink);
            LinearLayout s3Relay2DelayLayout = (LinearLayout) findViewById(R.id.llayoutS3Relay2Delaytime_user_overheaddoor_setlink);
            // Same view as in the levelByte block above. Hiding it a second time has no further
            // effect.
            LinearLayout s3RsdoorLayout = (LinearLayout) findViewById(R.id.llayoutS3RSDoor_user_overheaddoor_setlink);

            LinearLayout s1EnableLayout = (LinearLayout) findViewById(R.id.llayoutS1Enable_user_overheaddoor_setlink);
            // This local s1Layout shadows the field of the same name but looks up the same id, so
            // both refer to one container.
            LinearLayout s1Layout = (LinearLayout) findViewById(R.id.llayoutS1Ctx_user_overheaddoor_setlink);

            LinearLayout s2Relay1Layout = (LinearLayout) findViewById(R.id.llayoutS2Relay1_user_overheaddoor_setlink);
            LinearLayout s2Relay1DelayLayout = (LinearLayout) findViewById(R.id.llayoutS2Relay1Delaytime_user_overheaddoor_setlink);
            LinearLayout s2Relay2Layout = (LinearLayout) findViewById(R.id.llayoutS2Relay2_user_overheaddoor_setlink);
            LinearLayout s2Relay2DelayLayout = (LinearLayout) findViewById(R.id.llayoutS2Relay2Delaytime_user_overheaddoor_setlink);

            LinearLayout s3offRelay2Layout = (LinearLayout) findViewById(R.id.llayoutS3offRelay2_user_overheaddoor_setlink);
            LinearLayout s3offRelay2DelayLayout = (LinearLayout) findViewById(R.id.llayoutS3offRelay2Delaytime_user_overheaddoor_setlink);
            LinearLayout s3offRsdoorLayout = (LinearLayout) findViewById(R.id.llayoutS3offRSDoor_user_overheaddoor_setlink);

            LinearLayout s1offEnableLayout = (LinearLayout) findViewById(R.id.llayoutS1offEnable_user_overheaddoor_setlink);
            LinearLayout s1offLayout = (LinearLayout) findViewById(R.id.llayoutS1offCtx_user_overheaddoor_setlink);

            LinearLayout s2offEnableLayout = (LinearLayout) findViewById(R.id.llayoutS2offEnable_user_overheaddoor_setlink);
            LinearLayout s2offLayout = (LinearLayout) findViewById(R.id.llayoutS2offCtx_user_overheaddoor_setlink);

            // Only the label text changes. The view ids, and so the fields that onBackPressed
            // reads, stay the same.
            s3Enable.setText(getString(R.string.act_user_overheaddoor2_setlink_s1r_sensor3_on));
            s3Relay1.setText(getString(R.string.act_user_overheaddoor2_setlink_s3relay1));
            s3Relay1Delay.setText(getString(R.string.act_user_overheaddoor2_setlink_s3relay1delaytime));

            // Relay2, its delay and the RS row of s3 are hidden. The s3 container itself still
            // follows s3EnableCheck.
            s3Relay2Layout.setVisibility(View.GONE);
            s3Relay2DelayLayout.setVisibility(View.GONE);
            s3RsdoorLayout.setVisibility(View.GONE);

            // Both the s1 enable row and its container are hidden, so s1EnableCheck cannot be
            // toggled on screen for these models.
            s1EnableLayout.setVisibility(View.GONE);
            s1Layout.setVisibility(View.GONE);

            // s2 keeps its enable row, under a new label, and its RS row. Both relays and both
            // delays of s2 are hidden.
            s2Enable.setText(getString(R.string.act_user_overheaddoor2_setlink_s1r_sensor2_on));
            s2Relay1Layout.setVisibility(View.GONE);
            s2Relay1DelayLayout.setVisibility(View.GONE);
            s2Relay2Layout.setVisibility(View.GONE);
            s2Relay2DelayLayout.setVisibility(View.GONE);

            // The s3 off group is trimmed like s3: labels replaced, and relay2, its delay and the
            // RS row hidden.
            s3off.setText(getString(R.string.act_user_overheaddoor2_setlink_s1r_sensor3_off));
            s3offRelay1.setText(getString(R.string.act_user_overheaddoor2_setlink_s3relay1));
            s3offRelay1Delay.setText(getString(R.string.act_user_overheaddoor2_setlink_s3relay1delaytime));

            s3offRelay2Layout.setVisibility(View.GONE);
            s3offRelay2DelayLayout.setVisibility(View.GONE);
            s3offRsdoorLayout.setVisibility(View.GONE);

            // The whole s1 off and s2 off groups are hidden, enable rows included.
            s1offEnableLayout.setVisibility(View.GONE);
            s1offLayout.setVisibility(View.GONE);

            s2offEnableLayout.setVisibility(View.GONE);
            s2offLayout.setVisibility(View.GONE);
        }

        // Special models hide the whole s1 and s1 off groups, and the relay2 and relay2 delay rows
        // of s2, s3, s2 off and s3 off. Relay1, delay1 and RS rows stay visible. The four-entry RS
        // list is kept because isLimitedModel stays false.
        if (isSpecialModel) {
            LinearLayout s3Relay2Layout = (LinearLayout) findViewById(R.id.llayoutS3Relay2_user_overheaddoor_setlink);
            LinearLayout s3Relay2DelayLayout = (LinearLayout) findViewById(R.id.llayoutS3Relay2Delaytime_user_overheaddoor_setlink);

            LinearLayout s1EnableLayout = (LinearLayout) findViewById(R.id.llayoutS1Enable_user_overheaddoor_setlink);
            LinearLayout s1Layout = (LinearLayout) findViewById(R.id.llayoutS1Ctx_user_overheaddoor_setlink);

            LinearLayout s2Relay2Layout = (LinearLayout) findViewById(R.id.llayoutS2Relay2_user_overheaddoor_setlink);
            LinearLayout s2Relay2DelayLayout = (LinearLayout) findViewById(R.id.llayoutS2Relay2Delaytime_user_overheaddoor_setlink);

            LinearLayout s3offRelay2Layout = (LinearLayout) findViewById(R.id.llayoutS3offRelay2_user_overheaddoor_setlink);
            LinearLayout s3offRelay2DelayLayout = (LinearLayout) findViewById(R.id.llayoutS3offRelay2Delaytime_user_overheaddoor_setlink);

            LinearLayout s1offEnableLayout = (LinearLayout) findViewById(R.id.llayoutS1offEnable_user_overheaddoor_setlink);
            LinearLayout s1offLayout = (LinearLayout) findViewById(R.id.llayoutS1offCtx_user_overheaddoor_setlink);

            LinearLayout s2offRelay2Layout = (LinearLayout) findViewById(R.id.llayoutS2offRelay2_user_overheaddoor_setlink);
            LinearLayout s2offRelay2DelayLayout = (LinearLayout) findViewById(R.id.llayoutS2offRelay2Delaytime_user_overheaddoor_setlink);

            s3Relay2Layout.setVisibility(View.GONE);
            s3Relay2DelayLayout.setVisibility(View.GONE);

            s1EnableLayout.setVisibility(View.GONE);
            s1Layout.setVisibility(View.GONE);

            s2Relay2Layout.setVisibility(View.GONE);
            s2Relay2DelayLayout.setVisibility(View.GONE);

            s3offRelay2Layout.setVisibility(View.GONE);
            s3offRelay2DelayLayout.setVisibility(View.GONE);

            s1offEnableLayout.setVisibility(View.GONE);
            s1offLayout.setVisibility(View.GONE);

            s2offRelay2Layout.setVisibility(View.GONE);
            s2offRelay2DelayLayout.setVisibility(View.GONE);
        }

        // Three action entries. The selected position 0, 1 or 2 is what onBackPressed encodes into
        // the use and direction bits, and what loadSettings restores from them.
        String[] actionItems = new String[] {
                getString(R.string.act_user_overheaddoor2_setlink_lunchlist_no),
                getString(R.string.act_user_motor_config_open),
                getString(R.string.act_user_motor_config_close)
        };
        // One adapter serves all twelve relay spinners. Each spinner keeps its own selected
        // position, so sharing the string list is enough.
        ArrayAdapter<String> actionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, actionItems);
        // Closed spinners use the platform simple_spinner_item row and open lists use
        // simple_dropdown_item_1line. The RS and delay adapters below get the same pair.
        actionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        s1Relay1Spinner.setAdapter(actionAdapter);
        s1Relay2Spinner.setAdapter(actionAdapter);
        s2Relay1Spinner.setAdapter(actionAdapter);
        s2Relay2Spinner.setAdapter(actionAdapter);
        s3Relay1Spinner.setAdapter(actionAdapter);
        s3Relay2Spinner.setAdapter(actionAdapter);
        s1OffRelay1Spinner.setAdapter(actionAdapter);
        s1OffRelay2Spinner.setAdapter(actionAdapter);
        s2OffRelay1Spinner.setAdapter(actionAdapter);
        s2OffRelay2Spinner.setAdapter(actionAdapter);
        s3OffRelay1Spinner.setAdapter(actionAdapter);
        s3OffRelay2Spinner.setAdapter(actionAdapter);

        // Four RS entries, positions 0 to 3. Position 0 means none of the RS bits, and positions
        // 1, 2 and 3 correspond to bits 0x0004, 0x0008 and 0x0010.
        String[] actionRsItems = new String[] {
                getString(R.string.act_user_overheaddoor2_setlink_lunchlist_no),
                getString(R.string.notify_system_rollershutter_relay4_nickname),
                getString(R.string.notify_system_rollershutter_relay3_nickname),
                getString(R.string.notify_system_rollershutter_relay5_nickname)
        };
        // Three RS entries. With this list position 3 cannot be selected, so these spinners never
        // produce the 0x0010 RS bit.
        String[] actionRsItemsSpecial = new String[] {
                getString(R.string.act_user_overheaddoor2_setlink_lunchlist_no),
                getString(R.string.act_user_overheaddoor2_setlink_lunchlist_up),
                getString(R.string.act_user_overheaddoor2_setlink_lunchlist_stop)
        };
        ArrayAdapter<String> actionRsAdapter;
        // The three-entry list goes with isLimitedModel, not isSpecialModel. For the same reason
        // loadSettings guards position 3 with !isLimitedModel, since that position does not exist
        // in this adapter.
        if (isLimitedModel == true)
            actionRsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, actionRsItemsSpecial);
        else
            actionRsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, actionRsItems);
        actionRsAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        s1RsDoorSpinner.setAdapter(actionRsAdapter);
        s2RsDoorSpinner.setAdapter(actionRsAdapter);
        s3RsDoorSpinner.setAdapter(actionRsAdapter);
        s1OffRsDoorSpinner.setAdapter(actionRsAdapter);
        s2OffRsDoorSpinner.setAdapter(actionRsAdapter);
        s3OffRsDoorSpinner.setAdapter(actionRsAdapter);

        // The unit string is appended to each number, and position 0 has its own label. Positions
        // 0 to 18 map to delay codes in onBackPressed and back in loadSettings, so the order here
        // and both tables must change together.
        String sec = getString(R.string.act_user_overheaddoor2_setting_unit_sec);
        String[] delayItems = new String[] {
                getString(R.string.act_user_overheaddoor2_setting_reset2_0),
                "1" + sec, "3" + sec, "5" + sec, "10" + sec, "20" + sec,
                "30" + sec, "60" + sec, "90" + sec, "120" + sec, "150" + sec,
                "180" + sec, "240" + sec, "300" + sec, "360" + sec, "420" + sec,
                "480" + sec, "540" + sec, "600" + sec
        };
        ArrayAdapter<String> delayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, delayItems);
        delayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        s1Relay1DelaySpinner.setAdapter(delayAdapter);
        s1Relay2DelaySpinner.setAdapter(delayAdapter);
        s2Relay1DelaySpinner.setAdapter(delayAdapter);
        s2Relay2DelaySpinner.setAdapter(delayAdapter);
        s3Relay1DelaySpinner.setAdapter(delayAdapter);
        s3Relay2DelaySpinner.setAdapter(delayAdapter);
        s1OffRelay1DelaySpinner.setAdapter(delayAdapter);
        s1OffRelay2DelaySpinner.setAdapter(delayAdapter);
        s2OffRelay1DelaySpinner.setAdapter(delayAdapter);
        s2OffRelay2DelaySpinner.setAdapter(delayAdapter);
        s3OffRelay1DelaySpinner.setAdapter(delayAdapter);
        s3OffRelay2DelaySpinner.setAdapter(delayAdapter);
        // Must follow the setAdapter calls: setSelection picks a position among each adapter's
        // items.
        loadSettings();
        backView.setOnClickListener(clickListener);
        homeView.setOnClickListener(clickListener);

        // Listeners are attached only after loadSettings, so its setChecked calls run without
        // triggering them.
        s2EnableCheck.setOnCheckedChangeListener(checkChangeListener);
        s3EnableCheck.setOnCheckedChangeListener(checkChangeListener);
        s3OffEnableCheck.setOnCheckedChangeListener(checkChangeListener);
        // On limited models s1, s1 off and s2 off get no listener. Their enable rows are hidden
        // there, so they cannot be toggled on screen.
        if (isLimitedModel == false) {
            s1EnableCheck.setOnCheckedChangeListener(checkChangeListener);
            s1OffEnableCheck.setOnCheckedChangeListener(checkChangeListener);
            s2OffEnableCheck.setOnCheckedChangeListener(checkChangeListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Only stores the orientation. Nothing in the layout is rebuilt in this method.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        if (orientation != configuration.orientation) {
            orientation = configuration.orientation;
        }
    }

    /**
     * A result code of -77 or lower is passed up unchanged and this screen finishes too, so a
     * chain of these screens closes together; the home icon starts such a chain with -77. Any
     * other code, such as RESULT_OK (-1) or RESULT_CANCELED (0), clears resumed so that the
     * following onResume does not finish the screen.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        if (resCode <= -77) {
            setResult(resCode);
            finish();
        }else {
            resumed = false;
        }
    }

    /**
     * Android calls onActivityResult before the onResume that follows a child screen, so a child's
     * return clears resumed first. A resume with resumed still true, such as coming back after the
     * user left the app, sets -77 and finishes before registering or connecting.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (resumed == true) {
            // The same -77 that onActivityResult in this class passes on unchanged.
            setResult(-77);
            finish();
            return;
        }else {
            // Records that the first resume has happened.
            resumed = true;
        }

        foregroundReceiver.register();
        // Only non-zero kinds connect. receiveListener then gets this session's buffers until
        // onPause disconnects.
        if (kind != 0) {
            long[] endTime = {device.macAddress};
            // macAddress is passed inside a fresh one-element array that this method does not read
            // back.
            NetClient.getInstance().connect(getApplicationContext(), node, kind, endTime, receiveListener, null);
        }
    }

    /**
     * Tears down what onResume set up: the progress dialog is closed, the connection is dropped
     * for non-zero kinds, and the receiver is unregistered.
     */
    @Override
    protected void onPause() {
        super.onPause();

        messageDialog.dismissProgress();
        if (kind != 0) {
            // disconnect runs for the same kinds that connected in onResume.
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();

        // waiter is cleared after stopping, so a later onPause does not stop it again.
        if (waiter != null) {
            waiter.stop();
            waiter = null;
        }
        // The alert is dismissed last, after the connection and receiver are gone.
        messageDialog.dismissAlert();
    }

    /**
     * clickListener calls this method directly, so the back icon and the system back key save in
     * the same way.
     */
    @Override
    public void onBackPressed() {
        // Back saves the edits. The method does not call super; it copies every checkbox and
        // spinner into device.doorInfo and returns RESULT_OK with the record. Controls that are
        // hidden are still written, from the selections loadSettings gave them.
        if (s1EnableCheck.isChecked() == true)
            device.doorInfo.primaryFlag = 0x01;
        else
            device.doorInfo.primaryFlag = 0x00;

        // Each enable flag is written as exactly 0x01 or 0x00, while loadSettings treats any value
        // above zero as on. A stored 0x03 therefore comes back as 0x01 after a save.
        if (s2EnableCheck.isChecked() == true)
            device.doorInfo.accentFlag = 0x01;
        else
            device.doorInfo.accentFlag = 0x00;

        if (s3EnableCheck.isChecked() == true)
            device.doorInfo.gradeFlag = 0x01;
        else
            device.doorInfo.gradeFlag = 0x00;


        // The off-group flags follow the same 0x01/0x00 rule.
        if (s1OffEnableCheck.isChecked() == true)
            device.doorInfo.cropFlag = 0x01;
        else
            device.doorInfo.cropFlag = 0x00;

        if (s2OffEnableCheck.isChecked() == true)
            device.doorInfo.shapeFlag = 0x01;
        else
            device.doorInfo.shapeFlag = 0x00;

        if (s3OffEnableCheck.isChecked() == true)
            device.doorInfo.frameFlag = 0x01;
        else
            device.doorInfo.frameFlag = 0x00;

        // Relay spinners use two bits per relay. The bit in the first short (here skillShort) says
        // the relay is used. The same bit in the second field (here skillKey) is set for index
        // 1 and cleared for index 2. Index 0 clears only the first bit and leaves the second as it
        // was; loadSettings ignores the second bit while the first is clear. Example: choosing
        // index 2 for relay 2 with skillShort 0x0001 and skillKey 0x0003 gives 0x0003 and
        // 0x0001.
        if (s1Relay1Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.skillShort |= (short)0x0001;
            device.doorInfo.skillKey |= (short)0x0001;
        }else if (s1Relay1Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.skillShort |= (short)0x0001;
            device.doorInfo.skillKey &= ~((short)0x0001);
        }else {
            // ~ works on int, so the mask has every bit set except this one. The compound
            // assignment narrows the result back to the field's type, so only this bit is cleared.
            // This branch also covers any position other than 1 and 2.
            device.doorInfo.skillShort &= ~((short)0x0001);
        }

        // Relay 2 repeats the relay 1 scheme on bit 0x0002 of both fields.
        if (s1Relay2Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.skillShort |= (short)0x0002;
            device.doorInfo.skillKey |= (short)0x0002;
        }else if (s1Relay2Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.skillShort |= (short)0x0002;
            device.doorInfo.skillKey &= ~((short)0x0002);
        }else {
            device.doorInfo.skillShort &= ~((short)0x0002);
        }

        // At most one of bits 0x0004, 0x0008 and 0x0010 is left set: none for position 0, and
        // 0x0004, 0x0008 or 0x0010 for 1, 2 or anything else. Example: position 2 on skillShort
        // 0x0015 clears 0x0004 (0x0011), sets 0x0008 (0x0019) and clears 0x0010 (0x0009). Relay
        // bits 0x0001 and 0x0002 and bits above 0x0010 are left alone.
        if (s1RsDoorSpinner.getSelectedItemPosition() == 0) {
            device.doorInfo.skillShort &= ~((short)0x0004);
            device.doorInfo.skillShort &= ~((short)0x0008);
            device.doorInfo.skillShort &= ~((short)0x0010);
        }else if (s1RsDoorSpinner.getSelectedItemPosition() == 1) {
            device.doorInfo.skillShort |= (short)0x0004;
            device.doorInfo.skillShort &= ~((short)0x0008);
            device.doorInfo.skillShort &= ~((short)0x0010);
        }else if (s1RsDoorSpinner.getSelectedItemPosition() == 2) {
            device.doorInfo.skillShort &= ~((short)0x0004);
            device.doorInfo.skillShort |= (short)0x0008;
            device.doorInfo.skillShort &= ~((short)0x0010);
        }else {
            device.doorInfo.skillShort &= ~((short)0x0004);
            device.doorInfo.skillShort &= ~((short)0x0008);
            device.doorInfo.skillShort |= (short)0x0010;
        }

        // Group s2 uses the same layout: sizeShort holds the use bits and the RS bits, and
        // lineShort holds the direction bits.
        if (s2Relay1Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.sizeShort |= (short)0x0001;
            device.doorInfo.lineShort |= (short)0x0001;
        }else if (s2Relay1Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.sizeShort |= (short)0x0001;
            device.doorInfo.lineShort &= ~((short)0x0001);
        }else {
            device.doorInfo.sizeShort &= ~((short)0x0001);
        }

        if (s2Relay2Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.sizeShort |= (short)0x0002;
            device.doorInfo.lineShort |= (short)0x0002;
        }else if (s2Relay2Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.sizeShort |= (short)0x0002;
            device.doorInfo.lineShort &= ~((short)0x0002);
        }else {
            device.doorInfo.sizeShort &= ~((short)0x0002);
        }

        // Same one-of-three RS encoding as group s1, applied to sizeShort.
        if (s2RsDoorSpinner.getSelectedItemPosition() == 0) {
            device.doorInfo.sizeShort &= ~((short)0x0004);
            device.doorInfo.sizeShort &= ~((short)0x0008);
            device.doorInfo.sizeShort &= ~((short)0x0010);
        }else if (s2RsDoorSpinner.getSelectedItemPosition() == 1) {
            device.doorInfo.sizeShort |= (short)0x0004;
            device.doorInfo.sizeShort &= ~((short)0x0008);
            device.doorInfo.sizeShort &= ~((short)0x0010);
        }else if (s2RsDoorSpinner.getSelectedItemPosition() == 2) {
            device.doorInfo.sizeShort &= ~((short)0x0004);
            device.doorInfo.sizeShort |= (short)0x0008;
            device.doorInfo.sizeShort &= ~((short)0x0010);
        }else {
            device.doorInfo.sizeShort &= ~((short)0x0004);
            device.doorInfo.sizeShort &= ~((short)0x0008);
            device.doorInfo.sizeShort |= (short)0x0010;
        }

        // Group s3: powerShort holds the use and RS bits, and speedShort the direction bits.
        if (s3Relay1Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.powerShort |= (short)0x0001;
            device.doorInfo.speedShort |= (short)0x0001;
        }else if (s3Relay1Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.powerShort |= (short)0x0001;
            device.doorInfo.speedShort &= ~((short)0x0001);
        }else {
            device.doorInfo.powerShort &= ~((short)0x0001);
        }

        if (s3Relay2Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.powerShort |= (short)0x0002;
            device.doorInfo.speedShort |= (short)0x0002;
        }else if (s3Relay2Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.powerShort |= (short)0x0002;
            device.doorInfo.speedShort &= ~((short)0x0002);
        }else {
            device.doorInfo.powerShort &= ~((short)0x0002);
        }

        // Same RS encoding, applied to powerShort.
        if (s3RsDoorSpinner.getSelectedItemPosition() == 0) {
            device.doorInfo.powerShort &= ~((short)0x0004);
            device.doorInfo.powerShort &= ~((short)0x0008);
            device.doorInfo.powerShort &= ~((short)0x0010);
        }else if (s3RsDoorSpinner.getSelectedItemPosition() == 1) {
            device.doorInfo.powerShort |= (short)0x0004;
            device.doorInfo.powerShort &= ~((short)0x0008);
            device.doorInfo.powerShort &= ~((short)0x0010);
        }else if (s3RsDoorSpinner.getSelectedItemPosition() == 2) {
            device.doorInfo.powerShort &= ~((short)0x0004);
            device.doorInfo.powerShort |= (short)0x0008;
            device.doorInfo.powerShort &= ~((short)0x0010);
        }else {
            device.doorInfo.powerShort &= ~((short)0x0004);
            device.doorInfo.powerShort &= ~((short)0x0008);
            device.doorInfo.powerShort |= (short)0x0010;
        }



        // Off-group s1: defenseShort holds the use and RS bits, and agilityShort the direction
        // bits. The encoding matches the on-groups bit for bit.
        if (s1OffRelay1Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.defenseShort |= (short)0x0001;
            device.doorInfo.agilityShort |= (short)0x0001;
        }else if (s1OffRelay1Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.defenseShort |= (short)0x0001;
            device.doorInfo.agilityShort &= ~((short)0x0001);
        }else {
            device.doorInfo.defenseShort &= ~((short)0x0001);
        }

        if (s1OffRelay2Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.defenseShort |= (short)0x0002;
            device.doorInfo.agilityShort |= (short)0x0002;
        }else if (s1OffRelay2Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.defenseShort |= (short)0x0002;
            device.doorInfo.agilityShort &= ~((short)0x0002);
        }else {
            device.doorInfo.defenseShort &= ~((short)0x0002);
        }

        // RS bits for off-group s1, in defenseShort.
        if (s1OffRsDoorSpinner.getSelectedItemPosition() == 0) {
            device.doorInfo.defenseShort &= ~((short)0x0004);
            device.doorInfo.defenseShort &= ~((short)0x0008);
            device.doorInfo.defenseShort &= ~((short)0x0010);
        }else if (s1OffRsDoorSpinner.getSelectedItemPosition() == 1) {
            device.doorInfo.defenseShort |= (short)0x0004;
            device.doorInfo.defenseShort &= ~((short)0x0008);
            device.doorInfo.defenseShort &= ~((short)0x0010);
        }else if (s1OffRsDoorSpinner.getSelectedItemPosition() == 2) {
            device.doorInfo.defenseShort &= ~((short)0x0004);
            device.doorInfo.defenseShort |= (short)0x0008;
            device.doorInfo.defenseShort &= ~((short)0x0010);
        }else {
            device.doorInfo.defenseShort &= ~((short)0x0004);
            device.doorInfo.defenseShort &= ~((short)0x0008);
            device.doorInfo.defenseShort |= (short)0x0010;
        }

        // Off-group s2: luckShort holds the use and RS bits, and charmShort the direction bits.
        if (s2OffRelay1Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.luckShort |= (short)0x0001;
            device.doorInfo.charmShort |= (short)0x0001;
        }else if (s2OffRelay1Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.luckShort |= (short)0x0001;
            device.doorInfo.charmShort &= ~((short)0x0001);
        }else {
            device.doorInfo.luckShort &= ~((short)0x0001);
        }

        if (s2OffRelay2Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.luckShort |= (short)0x0002;
            device.doorInfo.charmShort |= (short)0x0002;
        }else if (s2OffRelay2Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.luckShort |= (short)0x0002;
            device.doorInfo.charmShort &= ~((short)0x0002);
        }else {
            device.doorInfo.luckShort &= ~((short)0x0002);
        }

        // RS bits for off-group s2, in luckShort.
        if (s2OffRsDoorSpinner.getSelectedItemPosition() == 0) {
            device.doorInfo.luckShort &= ~((short)0x0004);
            device.doorInfo.luckShort &= ~((short)0x0008);
            device.doorInfo.luckShort &= ~((short)0x0010);
        }else if (s2OffRsDoorSpinner.getSelectedItemPosition() == 1) {
            device.doorInfo.luckShort |= (short)0x0004;
            device.doorInfo.luckShort &= ~((short)0x0008);
            device.doorInfo.luckShort &= ~((short)0x0010);
        }else if (s2OffRsDoorSpinner.getSelectedItemPosition() == 2) {
            device.doorInfo.luckShort &= ~((short)0x0004);
            device.doorInfo.luckShort |= (short)0x0008;
            device.doorInfo.luckShort &= ~((short)0x0010);
        }else {
            device.doorInfo.luckShort &= ~((short)0x0004);
            device.doorInfo.luckShort &= ~((short)0x0008);
            device.doorInfo.luckShort |= (short)0x0010;
        }

        // Off-group s3: vigorShort holds the use and RS bits, and spiritShort the direction bits.
        if (s3OffRelay1Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.vigorShort |= (short)0x0001;
            device.doorInfo.spiritShort |= (short)0x0001;
        }else if (s3OffRelay1Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.vigorShort |= (short)0x0001;
            device.doorInfo.spiritShort &= ~((short)0x0001);
        }else {
            device.doorInfo.vigorShort &= ~((short)0x0001);
        }

        if (s3OffRelay2Spinner.getSelectedItemPosition() == 1) {
            device.doorInfo.vigorShort |= (short)0x0002;
            device.doorInfo.spiritShort |= (short)0x0002;
        }else if (s3OffRelay2Spinner.getSelectedItemPosition() == 2) {
            device.doorInfo.vigorShort |= (short)0x0002;
            device.doorInfo.spiritShort &= ~((short)0x0002);
        }else {
            device.doorInfo.vigorShort &= ~((short)0x0002);
        }

        // RS bits for off-group s3, in vigorShort.
        if (s3OffRsDoorSpinner.getSelectedItemPosition() == 0) {
            device.doorInfo.vigorShort &= ~((short)0x0004);
            device.doorInfo.vigorShort &= ~((short)0x0008);
            device.doorInfo.vigorShort &= ~((short)0x0010);
        }else if (s3OffRsDoorSpinner.getSelectedItemPosition() == 1) {
            device.doorInfo.vigorShort |= (short)0x0004;
            device.doorInfo.vigorShort &= ~((short)0x0008);
            device.doorInfo.vigorShort &= ~((short)0x0010);
        }else if (s3OffRsDoorSpinner.getSelectedItemPosition() == 2) {
            device.doorInfo.vigorShort &= ~((short)0x0004);
            device.doorInfo.vigorShort |= (short)0x0008;
            device.doorInfo.vigorShort &= ~((short)0x0010);
        }else {
            device.doorInfo.vigorShort &= ~((short)0x0004);
            device.doorInfo.vigorShort &= ~((short)0x0008);
            device.doorInfo.vigorShort |= (short)0x0010;
        }

        // Each delay position becomes a one-byte code. Positions 0 to 3 give 0x00, 0x01, 0x03 and
        // 0x05; from position 4 on, the code is 0x0A plus (position minus 4). Example: position 5,
        // the 20-second entry, gives 0x0B, and position 18 gives 0x0A + 14 = 0x18. loadSettings
        // reverses this table.
        byte delayIndex;
        switch (s1Relay1DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            // The default covers position 18, the last entry of the 19-item list.
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        // The comparison only skips writing an equal value; either way the byte ends up equal to
        // delayIndex. slotCodes indexes 0 and 1 hold the s1 relay1 and relay2 delays.
        if (device.doorInfo.slotCodes[0] != delayIndex)
            device.doorInfo.slotCodes[0] = delayIndex;

        switch (s1Relay2DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        if (device.doorInfo.slotCodes[1] != delayIndex)
            device.doorInfo.slotCodes[1] = delayIndex;


        // The same table is repeated for all twelve delay spinners. Only the source spinner and
        // the target array slot change, so any edit to the table must be made in every copy and in
        // loadSettings.
        switch (s2Relay1DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        // slotSeeds holds the s2 delays: index 0 for relay1 and index 1 for relay2.
        if (device.doorInfo.slotSeeds[0] != delayIndex)
            device.doorInfo.slotSeeds[0] = delayIndex;

        switch (s2Relay2DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        if (device.doorInfo.slotSeeds[1] != delayIndex)
            device.doorInfo.slotSeeds[1] = delayIndex;

        switch (s3Relay1DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        // slotBlocks holds the s3 delays, in the same index order.
        if (device.doorInfo.slotBlocks[0] != delayIndex)
            device.doorInfo.slotBlocks[0] = delayIndex;

        switch (s3Relay2DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        if (device.doorInfo.slotBlocks[1] != delayIndex)
            device.doorInfo.slotBlocks[1] = delayIndex;



        switch (s1OffRelay1DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        // slotLevels holds the s1 off delays.
        if (device.doorInfo.slotLevels[0] != delayIndex)
            device.doorInfo.slotLevels[0] = delayIndex;

        switch (s1OffRelay2DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        if (device.doorInfo.slotLevels[1] != delayIndex)
            device.doorInfo.slotLevels[1] = delayIndex;


        switch (s2OffRelay1DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        // slotTints holds the s2 off delays.
        if (device.doorInfo.slotTints[0] != delayIndex)
            device.doorInfo.slotTints[0] = delayIndex;

        switch (s2OffRelay2DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        if (device.doorInfo.slotTints[1] != delayIndex)
            device.doorInfo.slotTints[1] = delayIndex;


        switch (s3OffRelay1DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        // slotMarks holds the s3 off delays.
        if (device.doorInfo.slotMarks[0] != delayIndex)
            device.doorInfo.slotMarks[0] = delayIndex;

        switch (s3OffRelay2DelaySpinner.getSelectedItemPosition())
        {
            case 0: delayIndex = (byte)0x00; break; //delay 0 sec
            case 1: delayIndex = (byte)0x01; break; //delay 1 sec
            case 2: delayIndex = (byte)0x03; break; //delay 3 sec
            case 3: delayIndex = (byte)0x05; break; //delay 5 sec
            case 4: delayIndex = (byte)0x0A; break; //delay 10 sec
            case 5: delayIndex = (byte)0x0B; break; //delay 20 sec
            case 6: delayIndex = (byte)0x0C; break; //delay 30 sec
            case 7: delayIndex = (byte)0x0D; break; //delay 60 sec
            case 8: delayIndex = (byte)0x0E; break; //delay 90 sec
            case 9: delayIndex = (byte)0x0F; break; //delay 120 sec
            case 10: delayIndex = (byte)0x10; break; //delay 150 sec
            case 11: delayIndex = (byte)0x11; break; //delay 180 sec
            case 12: delayIndex = (byte)0x12; break; //delay 240 sec
            case 13: delayIndex = (byte)0x13; break; //delay 300 sec
            case 14: delayIndex = (byte)0x14; break; //delay 360 sec
            case 15: delayIndex = (byte)0x15; break; //delay 420 sec
            case 16: delayIndex = (byte)0x16; break; //delay 480 sec
            case 17: delayIndex = (byte)0x17; break; //delay 540 sec
            default: delayIndex = (byte)0x18; break; //delay 600 sec
        };
        if (device.doorInfo.slotMarks[1] != delayIndex)
            device.doorInfo.slotMarks[1] = delayIndex;

        // The edited record goes back as the DEVICE extra with RESULT_OK. finish is called
        // directly, without super.onBackPressed.
        Intent intent = new Intent();
        intent.putExtra("DEVICE", device);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Ends the screen with -77 and no result intent, so the record edits are not returned.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    /**
     * The back icon saves through onBackPressed. The home icon sets -77 without putting the record
     * into a result intent.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId())
            {
                case R.id.imgBack_user_overheaddoor_setlink: {

                    onBackPressed();
                } break;


                case R.id.imgHome_user_overheaddoor_setlink: {

                    setResult(-77);
                    finish();
                } break;
            }
        }
    };

    /**
     * Each enable checkbox shows its container when checked and sets it to GONE otherwise. Only
     * visibility changes here; doorInfo is written later by onBackPressed from isChecked.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            switch (compoundButton.getId()) {
                case R.id.chkS1Enable_user_overheaddoor_setlink: {

                    if (isChecked == true)
                        s1Layout.setVisibility(View.VISIBLE);
                    else
                        s1Layout.setVisibility(View.GONE);
                } break;

                case R.id.chkS1offEnable_user_overheaddoor_setlink: {

                    if (isChecked == true)
                        s1OffLayout.setVisibility(View.VISIBLE);
                    else
                        s1OffLayout.setVisibility(View.GONE);
                } break;


                case R.id.chkS2Enable_user_overheaddoor_setlink: {

                    if (isChecked == true)
                        s2Layout.setVisibility(View.VISIBLE);
                    else
                        s2Layout.setVisibility(View.GONE);
                } break;

                case R.id.chkS2offEnable_user_overheaddoor_setlink: {

                    if (isChecked == true)
                        s2OffLayout.setVisibility(View.VISIBLE);
                    else
                        s2OffLayout.setVisibility(View.GONE);
                } break;


                case R.id.chkS3Enable_user_overheaddoor_setlink: {

                    if (isChecked == true)
                        s3Layout.setVisibility(View.VISIBLE);
                    else
                        s3Layout.setVisibility(View.GONE);
                } break;

                case R.id.chkS3offEnable_user_overheaddoor_setlink: {

                    if (isChecked == true)
                        s3OffLayout.setVisibility(View.VISIBLE);
                    else
                        s3OffLayout.setVisibility(View.GONE);
                } break;
            }
        }
    };

    /**
     * Receives buffers from NetClient while connected. Only buffers with byte 1 equal to zero are
     * examined, and byte 2 picks how the rest is parsed. Depending on type and header match, a
     * record is ignored or raises the disconnect alert.
     */
    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {

        @Override
        public void onRecv(byte[] buffer, GuardedConnection.SessionData node, int kind, int status) {

            // The parameters kind and node shadow the fields, so the field is reached through
            // ActivityUserOverheaddoor2SetLink.this. Buffers for a different kind are dropped.
            if (kind != ActivityUserOverheaddoor2SetLink.this.kind) return;

            // Kinds 1 and 3 need a non-null node. Kind 2 passes these checks even with a null
            // node.
            if (kind == 1 && node == null) return;
            if (kind == 3 && node == null) return;

            if (buffer[1] == (byte)0x00) {
                // Both 0x1C and 0x42 are parsed as FullRecord2. The header check below leads to no
                // action either way.
                if (buffer[2] == (byte)0x1C || buffer[2] == (byte)0x42) {
                    NetMessage msg = new NetMessage(buffer);
                    NetMessage.FullRecord2 record = new NetMessage.FullRecord2();
                    record.fromBytes(msg.buffer);

                    if (record.header.sessionId == device.sequence
                        && record.header.timestamp == device.macAddress
                        && record.header.port == device.deviceTypeCode
                        && record.header.flags != device.kind) {
                        // nothing is done for this record
                    }
                }
                else if (buffer[2] == (byte)0x7E) {
                    // This record type is handled for kind 2 only.
                    if (kind != 2) return;

                    NetMessage msg = new NetMessage(buffer);
                    NetMessage.LargeRecord largeMsg = new NetMessage.LargeRecord();
                    largeMsg.fromBytes(msg.buffer);

                    // The record needs minor 1 and an id equal to the field node's timestamp, not
                    // the parameter's.
                    if (largeMsg.minor != 1) return;
                    if (largeMsg.id != ActivityUserOverheaddoor2SetLink.this.node.timestamp) return;

                    // Any progress dialog is closed first. The listeners are then reset so that
                    // only the negative button acts, and the text is the disconnect message with
                    // (4) appended.
                    messageDialog.dismissProgress();
                    messageDialog.setNegativeListener(dialogListener);
                    messageDialog.setPositiveListener(null);
                    messageDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                }
                else if (buffer[2] == (byte)0x76) {
                    // Parsed as a FlagBlock, whose flag and header decide whether the alert below
                    // is shown.
                    NetMessage msg = new NetMessage(buffer);
                    NetMessage.FlagBlock block = new NetMessage.FlagBlock();
                    block.fromBytes(msg.buffer);

                    // Only a zero flag together with a header matching this device's sequence and
                    // macAddress raises the disconnect alert; any other combination is ignored.
                    if (block.flag != 0x0000) return;
                    if (device.sequence != block.header.sessionId
                            || device.macAddress != block.header.timestamp) return;

                    // Same alert sequence as in the 0x7E branch.
                    messageDialog.dismissProgress();
                    messageDialog.setNegativeListener(dialogListener);
                    messageDialog.setPositiveListener(null);
                    messageDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                }
                else if (buffer[2] == (byte)0xB3 || buffer[2] == (byte)0xBA) {
                    // Both 0xB3 and 0xBA are parsed as ComplexBlock.
                    NetMessage msg = new NetMessage(buffer);
                    NetMessage.ComplexBlock block = new NetMessage.ComplexBlock();
                    block.fromBytes(msg.buffer);

                    // A record whose header does not match this device's sequence, macAddress and
                    // kind is dropped here. A matching one leads to no further action.
                    if (block.header.sessionId != device.sequence
                            || block.header.timestamp != device.macAddress
                            || block.header.flags != device.kind) return;
                }
            }
        }

        // Large-data callbacks are ignored by this screen.
        @Override
        public void onLargeDataRecv(String fpath, int offset, byte[] buffer) {}

    };

    /**
     * This fills every control from device.doorInfo. An enable flag counts as on when it is
     * greater than zero. Relay and RS spinners follow the bit layout used in onBackPressed, and
     * delay spinners follow the inverse code table. The adapters must already be attached.
     */
    private void loadSettings() {
        // Check state and container visibility are set together, because checkChangeListener is
        // not yet attached when onCreate calls this method.
        if (device.doorInfo.primaryFlag > 0x00)
        {
            s1EnableCheck.setChecked(true);
            s1Layout.setVisibility(View.VISIBLE);
        }
        else {
            s1EnableCheck.setChecked(false);
            s1Layout.setVisibility(View.GONE);
        }

        if (device.doorInfo.accentFlag > 0x00)
        {
            s2EnableCheck.setChecked(true);
            s2Layout.setVisibility(View.VISIBLE);
        }
        else {
            s2EnableCheck.setChecked(false);
            s2Layout.setVisibility(View.GONE);
        }

        if (device.doorInfo.gradeFlag > 0x00)
        {
            s3EnableCheck.setChecked(true);
            s3Layout.setVisibility(View.VISIBLE);
        }
        else {
            s3EnableCheck.setChecked(false);
            s3Layout.setVisibility(View.GONE);
        }

        // Off-group flags: cropFlag, shapeFlag and frameFlag drive s1 off, s2 off and s3 off.
        if (device.doorInfo.cropFlag > 0x00)
        {
            s1OffEnableCheck.setChecked(true);
            s1OffLayout.setVisibility(View.VISIBLE);
        }
        else {
            s1OffEnableCheck.setChecked(false);
            s1OffLayout.setVisibility(View.GONE);
        }

        if (device.doorInfo.shapeFlag > 0x00)
        {
            s2OffEnableCheck.setChecked(true);
            s2OffLayout.setVisibility(View.VISIBLE);
        }
        else {
            s2OffEnableCheck.setChecked(false);
            s2OffLayout.setVisibility(View.GONE);
        }

        if (device.doorInfo.frameFlag > 0x00)
        {
            s3OffEnableCheck.setChecked(true);
            s3OffLayout.setVisibility(View.VISIBLE);
        }
        else {
            s3OffEnableCheck.setChecked(false);
            s3OffLayout.setVisibility(View.GONE);
        }

        // The direction bit in skillKey is read only when the use bit in skillShort is set. A
        // clear use bit always shows index 0, whatever the direction bit holds.
        if ((device.doorInfo.skillShort & 0x0001) > 0)
        {
            // Example: skillShort 0x0001 with skillKey 0x0000 shows position 2, and with skillKey
            // 0x0001 it shows position 1.
            if ((device.doorInfo.skillKey & 0x0001) > 0)
                s1Relay1Spinner.setSelection(1);
            else
                s1Relay1Spinner.setSelection(2);
        }
        else
            s1Relay1Spinner.setSelection(0);


        if ((device.doorInfo.skillShort & 0x0002) > 0)
        {
            if ((device.doorInfo.skillKey & 0x0002) > 0)
                s1Relay2Spinner.setSelection(1);
            else
                s1Relay2Spinner.setSelection(2);
        }
        else
            s1Relay2Spinner.setSelection(0);


        // RS bits are tested in the order 0x0004, 0x0008, 0x0010, and the first set bit wins, so
        // skillShort 0x000C shows position 1. The 0x0010 test is skipped on limited models, whose
        // RS adapter has only three entries; such a value shows position 0 there.
        if ((device.doorInfo.skillShort & 0x0004) > 0)
            s1RsDoorSpinner.setSelection(1);
        else if ((device.doorInfo.skillShort & 0x0008) > 0)
            s1RsDoorSpinner.setSelection(2);
        else if (!isLimitedModel && (device.doorInfo.skillShort & 0x0010) > 0)
            s1RsDoorSpinner.setSelection(3);
        else
            s1RsDoorSpinner.setSelection(0);



        // Group s2 decodes sizeShort and lineShort the same way as s1.
        if ((device.doorInfo.sizeShort & 0x0001) > 0)
        {
            if ((device.doorInfo.lineShort & 0x0001) > 0)
                s2Relay1Spinner.setSelection(1);
            else
                s2Relay1Spinner.setSelection(2);
        }
        else
            s2Relay1Spinner.setSelection(0);

        if ((device.doorInfo.sizeShort & 0x0002) > 0)
        {
            if ((device.doorInfo.lineShort & 0x0002) > 0)
                s2Relay2Spinner.setSelection(1);
            else
                s2Relay2Spinner.setSelection(2);
        }
        else
            s2Relay2Spinner.setSelection(0);


        // Same RS priority order, on sizeShort.
        if ((device.doorInfo.sizeShort & 0x0004) > 0)
            s2RsDoorSpinner.setSelection(1);
        else if ((device.doorInfo.sizeShort & 0x0008) > 0)
            s2RsDoorSpinner.setSelection(2);
        else if (!isLimitedModel && (device.doorInfo.sizeShort & 0x0010) > 0)
            s2RsDoorSpinner.setSelection(3);
        else
            s2RsDoorSpinner.setSelection(0);


        // Group s3 decodes powerShort and speedShort.
        if ((device.doorInfo.powerShort & 0x0001) > 0)
        {
            if ((device.doorInfo.speedShort & 0x0001) > 0)
                s3Relay1Spinner.setSelection(1);
            else
                s3Relay1Spinner.setSelection(2);
        }
        else
            s3Relay1Spinner.setSelection(0);

        if ((device.doorInfo.powerShort & 0x0002) > 0)
        {
            if ((device.doorInfo.speedShort & 0x0002) > 0)
                s3Relay2Spinner.setSelection(1);
            else
                s3Relay2Spinner.setSelection(2);
        }
        else
            s3Relay2Spinner.setSelection(0);


        // Same RS priority order, on powerShort.
        if ((device.doorInfo.powerShort & 0x0004) > 0)
            s3RsDoorSpinner.setSelection(1);
        else if ((device.doorInfo.powerShort & 0x0008) > 0)
            s3RsDoorSpinner.setSelection(2);
        else if (!isLimitedModel && (device.doorInfo.powerShort & 0x0010) > 0)
            s3RsDoorSpinner.setSelection(3);
        else
            s3RsDoorSpinner.setSelection(0);



        // Off-group s1 decodes defenseShort and agilityShort.
        if ((device.doorInfo.defenseShort & 0x0001) > 0)
        {
            if ((device.doorInfo.agilityShort & 0x0001) > 0)
                s1OffRelay1Spinner.setSelection(1);
            else
                s1OffRelay1Spinner.setSelection(2);
        }
        else
            s1OffRelay1Spinner.setSelection(0);


        if ((device.doorInfo.defenseShort & 0x0002) > 0)
        {
            if ((device.doorInfo.agilityShort & 0x0002) > 0)
                s1OffRelay2Spinner.setSelection(1);
            else
                s1OffRelay2Spinner.setSelection(2);
        }
        else
            s1OffRelay2Spinner.setSelection(0);


        // Same RS priority order, on defenseShort.
        if ((device.doorInfo.defenseShort & 0x0004) > 0)
            s1OffRsDoorSpinner.setSelection(1);
        else if ((device.doorInfo.defenseShort & 0x0008) > 0)
            s1OffRsDoorSpinner.setSelection(2);
        else if (!isLimitedModel && (device.doorInfo.defenseShort & 0x0010) > 0)
            s1OffRsDoorSpinner.setSelection(3);
        else
            s1OffRsDoorSpinner.setSelection(0);




        // Off-group s2 decodes luckShort and charmShort.
        if ((device.doorInfo.luckShort & 0x0001) > 0)
        {
            if ((device.doorInfo.charmShort & 0x0001) > 0)
                s2OffRelay1Spinner.setSelection(1);
            else
                s2OffRelay1Spinner.setSelection(2);
        }
        else
            s2OffRelay1Spinner.setSelection(0);


        if ((device.doorInfo.luckShort & 0x0002) > 0)
        {
            if ((device.doorInfo.charmShort & 0x0002) > 0)
                s2OffRelay2Spinner.setSelection(1);
            else
                s2OffRelay2Spinner.setSelection(2);
        }
        else
            s2OffRelay2Spinner.setSelection(0);


        // Same RS priority order, on luckShort.
        if ((device.doorInfo.luckShort & 0x0004) > 0)
            s2OffRsDoorSpinner.setSelection(1);
        else if ((device.doorInfo.luckShort & 0x0008) > 0)
            s2OffRsDoorSpinner.setSelection(2);
        else if (!isLimitedModel && (device.doorInfo.luckShort & 0x0010) > 0)
            s2OffRsDoorSpinner.setSelection(3);
        else
            s2OffRsDoorSpinner.setSelection(0);




        // Off-group s3 decodes vigorShort and spiritShort.
        if ((device.doorInfo.vigorShort & 0x0001) > 0)
        {
            if ((device.doorInfo.spiritShort & 0x0001) > 0)
                s3OffRelay1Spinner.setSelection(1);
            else
                s3OffRelay1Spinner.setSelection(2);
        }
        else
            s3OffRelay1Spinner.setSelection(0);


        if ((device.doorInfo.vigorShort & 0x0002) > 0)
        {
            if ((device.doorInfo.spiritShort & 0x0002) > 0)
                s3OffRelay2Spinner.setSelection(1);
            else
                s3OffRelay2Spinner.setSelection(2);
        }
        else
            s3OffRelay2Spinner.setSelection(0);


        // Same RS priority order, on vigorShort.
        if ((device.doorInfo.vigorShort & 0x0004) > 0)
            s3OffRsDoorSpinner.setSelection(1);
        else if ((device.doorInfo.vigorShort & 0x0008) > 0)
            s3OffRsDoorSpinner.setSelection(2);
        else if (!isLimitedModel && (device.doorInfo.vigorShort & 0x0010) > 0)
            s3OffRsDoorSpinner.setSelection(3);
        else
            s3OffRsDoorSpinner.setSelection(0);





        // Inverse of the save table. Codes not listed, such as 0x02 or 0x09, fall to the default
        // along with 0x00 and show position 0; a save then writes them back as 0x00. Example:
        // slotCodes[0] = 0x0E selects position 8, the 90-second entry.
        switch (device.doorInfo.slotCodes[0])
        {
            case (byte)0x01: s1Relay1DelaySpinner.setSelection(1); break; //delay 1 sec
            case (byte)0x03: s1Relay1DelaySpinner.setSelection(2); break; //delay 3 sec
            case (byte)0x05: s1Relay1DelaySpinner.setSelection(3); break; //delay 5 sec
            case (byte)0x0A: s1Relay1DelaySpinner.setSelection(4); break; //delay 10 sec
            case (byte)0x0B: s1Relay1DelaySpinner.setSelection(5); break; //delay 20 sec
            case (byte)0x0C: s1Relay1DelaySpinner.setSelection(6); break; //delay 30 sec
            case (byte)0x0D: s1Relay1DelaySpinner.setSelection(7); break; //delay 60 sec
            case (byte)0x0E: s1Relay1DelaySpinner.setSelection(8); break; //delay 90 sec
            case (byte)0x0F: s1Relay1DelaySpinner.setSelection(9); break; //delay 120 sec
            case (byte)0x10: s1Relay1DelaySpinner.setSelection(10); break;//delay 150 sec
            case (byte)0x11: s1Relay1DelaySpinner.setSelection(11); break;//delay 180 sec
            case (byte)0x12: s1Relay1DelaySpinner.setSelection(12); break;//delay 240 sec
            case (byte)0x13: s1Relay1DelaySpinner.setSelection(13); break;//delay 300 sec
            case (byte)0x14: s1Relay1DelaySpinner.setSelection(14); break;//delay 360 sec
            case (byte)0x15: s1Relay1DelaySpinner.setSelection(15); break;//delay 420 sec
            case (byte)0x16: s1Relay1DelaySpinner.setSelection(16); break;//delay 480 sec
            case (byte)0x17: s1Relay1DelaySpinner.setSelection(17); break;//delay 540 sec
            case (byte)0x18: s1Relay1DelaySpinner.setSelection(18); break;//delay 600 sec
            default: s1Relay1DelaySpinner.setSelection(0); break; //delay 0 sec
        };
        // slotCodes[1] drives the s1 relay2 delay with the same table.
        switch (device.doorInfo.slotCodes[1])
        {
            case (byte)0x01: s1Relay2DelaySpinner.setSelection(1); break;
            case (byte)0x03: s1Relay2DelaySpinner.setSelection(2); break;
            case (byte)0x05: s1Relay2DelaySpinner.setSelection(3); break;
            case (byte)0x0A: s1Relay2DelaySpinner.setSelection(4); break;
            case (byte)0x0B: s1Relay2DelaySpinner.setSelection(5); break;
            case (byte)0x0C: s1Relay2DelaySpinner.setSelection(6); break;
            case (byte)0x0D: s1Relay2DelaySpinner.setSelection(7); break;
            case (byte)0x0E: s1Relay2DelaySpinner.setSelection(8); break;
            case (byte)0x0F: s1Relay2DelaySpinner.setSelection(9); break;
            case (byte)0x10: s1Relay2DelaySpinner.setSelection(10); break;
            case (byte)0x11: s1Relay2DelaySpinner.setSelection(11); break;
            case (byte)0x12: s1Relay2DelaySpinner.setSelection(12); break;
            case (byte)0x13: s1Relay2DelaySpinner.setSelection(13); break;
            case (byte)0x14: s1Relay2DelaySpinner.setSelection(14); break;
            case (byte)0x15: s1Relay2DelaySpinner.setSelection(15); break;
            case (byte)0x16: s1Relay2DelaySpinner.setSelection(16); break;
            case (byte)0x17: s1Relay2DelaySpinner.setSelection(17); break;
            case (byte)0x18: s1Relay2DelaySpinner.setSelection(18); break;
            default: s1Relay2DelaySpinner.setSelection(0); break;
        };

        // slotSeeds[0] and [1] drive the s2 delays.
        switch (device.doorInfo.slotSeeds[0])
        {
            case (byte)0x01: s2Relay1DelaySpinner.setSelection(1); break;
            case (byte)0x03: s2Relay1DelaySpinner.setSelection(2); break;
            case (byte)0x05: s2Relay1DelaySpinner.setSelection(3); break;
            case (byte)0x0A: s2Relay1DelaySpinner.setSelection(4); break;
            case (byte)0x0B: s2Relay1DelaySpinner.setSelection(5); break;
            case (byte)0x0C: s2Relay1DelaySpinner.setSelection(6); break;
            case (byte)0x0D: s2Relay1DelaySpinner.setSelection(7); break;
            case (byte)0x0E: s2Relay1DelaySpinner.setSelection(8); break;
            case (byte)0x0F: s2Relay1DelaySpinner.setSelection(9); break;
            case (byte)0x10: s2Relay1DelaySpinner.setSelection(10); break;
            case (byte)0x11: s2Relay1DelaySpinner.setSelection(11); break;
            case (byte)0x12: s2Relay1DelaySpinner.setSelection(12); break;
            case (byte)0x13: s2Relay1DelaySpinner.setSelection(13); break;
            case (byte)0x14: s2Relay1DelaySpinner.setSelection(14); break;
            case (byte)0x15: s2Relay1DelaySpinner.setSelection(15); break;
            case (byte)0x16: s2Relay1DelaySpinner.setSelection(16); break;
            case (byte)0x17: s2Relay1DelaySpinner.setSelection(17); break;
            case (byte)0x18: s2Relay1DelaySpinner.setSelection(18); break;
            default: s2Relay1DelaySpinner.setSelection(0); break;
        };
        switch (device.doorInfo.slotSeeds[1])
        {
            case (byte)0x01: s2Relay2DelaySpinner.setSelection(1); break;
            case (byte)0x03: s2Relay2DelaySpinner.setSelection(2); break;
            case (byte)0x05: s2Relay2DelaySpinner.setSelection(3); break;
            case (byte)0x0A: s2Relay2DelaySpinner.setSelection(4); break;
            case (byte)0x0B: s2Relay2DelaySpinner.setSelection(5); break;
            case (byte)0x0C: s2Relay2DelaySpinner.setSelection(6); break;
            case (byte)0x0D: s2Relay2DelaySpinner.setSelection(7); break;
            case (byte)0x0E: s2Relay2DelaySpinner.setSelection(8); break;
            case (byte)0x0F: s2Relay2DelaySpinner.setSelection(9); break;
            case (byte)0x10: s2Relay2DelaySpinner.setSelection(10); break;
            case (byte)0x11: s2Relay2DelaySpinner.setSelection(11); break;
            case (byte)0x12: s2Relay2DelaySpinner.setSelection(12); break;
            case (byte)0x13: s2Relay2DelaySpinner.setSelection(13); break;
            case (byte)0x14: s2Relay2DelaySpinner.setSelection(14); break;
            case (byte)0x15: s2Relay2DelaySpinner.setSelection(15); break;
            case (byte)0x16: s2Relay2DelaySpinner.setSelection(16); break;
            case (byte)0x17: s2Relay2DelaySpinner.setSelection(17); break;
            case (byte)0x18: s2Relay2DelaySpinner.setSelection(18); break;
            default: s2Relay2DelaySpinner.setSelection(0); break;
        };

        // slotBlocks[0] and [1] drive the s3 delays.
        switch (device.doorInfo.slotBlocks[0])
        {
            case (byte)0x01: s3Relay1DelaySpinner.setSelection(1); break;
            case (byte)0x03: s3Relay1DelaySpinner.setSelection(2); break;
            case (byte)0x05: s3Relay1DelaySpinner.setSelection(3); break;
            case (byte)0x0A: s3Relay1DelaySpinner.setSelection(4); break;
            case (byte)0x0B: s3Relay1DelaySpinner.setSelection(5); break;
            case (byte)0x0C: s3Relay1DelaySpinner.setSelection(6); break;
            case (byte)0x0D: s3Relay1DelaySpinner.setSelection(7); break;
            case (byte)0x0E: s3Relay1DelaySpinner.setSelection(8); break;
            case (byte)0x0F: s3Relay1DelaySpinner.setSelection(9); break;
            case (byte)0x10: s3Relay1DelaySpinner.setSelection(10); break;
            case (byte)0x11: s3Relay1DelaySpinner.setSelection(11); break;
            case (byte)0x12: s3Relay1DelaySpinner.setSelection(12); break;
            case (byte)0x13: s3Relay1DelaySpinner.setSelection(13); break;
            case (byte)0x14: s3Relay1DelaySpinner.setSelection(14); break;
            case (byte)0x15: s3Relay1DelaySpinner.setSelection(15); break;
            case (byte)0x16: s3Relay1DelaySpinner.setSelection(16); break;
            case (byte)0x17: s3Relay1DelaySpinner.setSelection(17); break;
            case (byte)0x18: s3Relay1DelaySpinner.setSelection(18); break;
            default: s3Relay1DelaySpinner.setSelection(0); break;
        };
        switch (device.doorInfo.slotBlocks[1])
        {
            case (byte)0x01: s3Relay2DelaySpinner.setSelection(1); break;
            case (byte)0x03: s3Relay2DelaySpinner.setSelection(2); break;
            case (byte)0x05: s3Relay2DelaySpinner.setSelection(3); break;
            case (byte)0x0A: s3Relay2DelaySpinner.setSelection(4); break;
            case (byte)0x0B: s3Relay2DelaySpinner.setSelection(5); break;
            case (byte)0x0C: s3Relay2DelaySpinner.setSelection(6); break;
            case (byte)0x0D: s3Relay2DelaySpinner.setSelection(7); break;
            case (byte)0x0E: s3Relay2DelaySpinner.setSelection(8); break;
            case (byte)0x0F: s3Relay2DelaySpinner.setSelection(9); break;
            case (byte)0x10: s3Relay2DelaySpinner.setSelection(10); break;
            case (byte)0x11: s3Relay2DelaySpinner.setSelection(11); break;
            case (byte)0x12: s3Relay2DelaySpinner.setSelection(12); break;
            case (byte)0x13: s3Relay2DelaySpinner.setSelection(13); break;
            case (byte)0x14: s3Relay2DelaySpinner.setSelection(14); break;
            case (byte)0x15: s3Relay2DelaySpinner.setSelection(15); break;
            case (byte)0x16: s3Relay2DelaySpinner.setSelection(16); break;
            case (byte)0x17: s3Relay2DelaySpinner.setSelection(17); break;
            case (byte)0x18: s3Relay2DelaySpinner.setSelection(18); break;
            default: s3Relay2DelaySpinner.setSelection(0); break;
        };


        // slotLevels[0] and [1] drive the s1 off delays.
        switch (device.doorInfo.slotLevels[0])
        {
            case (byte)0x01: s1OffRelay1DelaySpinner.setSelection(1); break;
            case (byte)0x03: s1OffRelay1DelaySpinner.setSelection(2); break;
            case (byte)0x05: s1OffRelay1DelaySpinner.setSelection(3); break;
            case (byte)0x0A: s1OffRelay1DelaySpinner.setSelection(4); break;
            case (byte)0x0B: s1OffRelay1DelaySpinner.setSelection(5); break;
            case (byte)0x0C: s1OffRelay1DelaySpinner.setSelection(6); break;
            case (byte)0x0D: s1OffRelay1DelaySpinner.setSelection(7); break;
            case (byte)0x0E: s1OffRelay1DelaySpinner.setSelection(8); break;
            case (byte)0x0F: s1OffRelay1DelaySpinner.setSelection(9); break;
            case (byte)0x10: s1OffRelay1DelaySpinner.setSelection(10); break;
            case (byte)0x11: s1OffRelay1DelaySpinner.setSelection(11); break;
            case (byte)0x12: s1OffRelay1DelaySpinner.setSelection(12); break;
            case (byte)0x13: s1OffRelay1DelaySpinner.setSelection(13); break;
            case (byte)0x14: s1OffRelay1DelaySpinner.setSelection(14); break;
            case (byte)0x15: s1OffRelay1DelaySpinner.setSelection(15); break;
            case (byte)0x16: s1OffRelay1DelaySpinner.setSelection(16); break;
            case (byte)0x17: s1OffRelay1DelaySpinner.setSelection(17); break;
            case (byte)0x18: s1OffRelay1DelaySpinner.setSelection(18); break;
            default: s1OffRelay1DelaySpinner.setSelection(0); break;
        };
        switch (device.doorInfo.slotLevels[1])
        {
            case (byte)0x01: s1OffRelay2DelaySpinner.setSelection(1); break;
            case (byte)0x03: s1OffRelay2DelaySpinner.setSelection(2); break;
            case (byte)0x05: s1OffRelay2DelaySpinner.setSelection(3); break;
            case (byte)0x0A: s1OffRelay2DelaySpinner.setSelection(4); break;
            case (byte)0x0B: s1OffRelay2DelaySpinner.setSelection(5); break;
            case (byte)0x0C: s1OffRelay2DelaySpinner.setSelection(6); break;
            case (byte)0x0D: s1OffRelay2DelaySpinner.setSelection(7); break;
            case (byte)0x0E: s1OffRelay2DelaySpinner.setSelection(8); break;
            case (byte)0x0F: s1OffRelay2DelaySpinner.setSelection(9); break;
            case (byte)0x10: s1OffRelay2DelaySpinner.setSelection(10); break;
            case (byte)0x11: s1OffRelay2DelaySpinner.setSelection(11); break;
            case (byte)0x12: s1OffRelay2DelaySpinner.setSelection(12); break;
            case (byte)0x13: s1OffRelay2DelaySpinner.setSelection(13); break;
            case (byte)0x14: s1OffRelay2DelaySpinner.setSelection(14); break;
            case (byte)0x15: s1OffRelay2DelaySpinner.setSelection(15); break;
            case (byte)0x16: s1OffRelay2DelaySpinner.setSelection(16); break;
            case (byte)0x17: s1OffRelay2DelaySpinner.setSelection(17); break;
            case (byte)0x18: s1OffRelay2DelaySpinner.setSelection(18); break;
            default: s1OffRelay2DelaySpinner.setSelection(0); break;
        };

        // slotTints[0] and [1] drive the s2 off delays.
        switch (device.doorInfo.slotTints[0])
        {
            case (byte)0x01: s2OffRelay1DelaySpinner.setSelection(1); break;
            case (byte)0x03: s2OffRelay1DelaySpinner.setSelection(2); break;
            case (byte)0x05: s2OffRelay1DelaySpinner.setSelection(3); break;
            case (byte)0x0A: s2OffRelay1DelaySpinner.setSelection(4); break;
            case (byte)0x0B: s2OffRelay1DelaySpinner.setSelection(5); break;
            case (byte)0x0C: s2OffRelay1DelaySpinner.setSelection(6); break;
            case (byte)0x0D: s2OffRelay1DelaySpinner.setSelection(7); break;
            case (byte)0x0E: s2OffRelay1DelaySpinner.setSelection(8); break;
            case (byte)0x0F: s2OffRelay1DelaySpinner.setSelection(9); break;
            case (byte)0x10: s2OffRelay1DelaySpinner.setSelection(10); break;
            case (byte)0x11: s2OffRelay1DelaySpinner.setSelection(11); break;
            case (byte)0x12: s2OffRelay1DelaySpinner.setSelection(12); break;
            case (byte)0x13: s2OffRelay1DelaySpinner.setSelection(13); break;
            case (byte)0x14: s2OffRelay1DelaySpinner.setSelection(14); break;
            case (byte)0x15: s2OffRelay1DelaySpinner.setSelection(15); break;
            case (byte)0x16: s2OffRelay1DelaySpinner.setSelection(16); break;
            case (byte)0x17: s2OffRelay1DelaySpinner.setSelection(17); break;
            case (byte)0x18: s2OffRelay1DelaySpinner.setSelection(18); break;
            default: s2OffRelay1DelaySpinner.setSelection(0); break;
        };
        switch (device.doorInfo.slotTints[1])
        {
            case (byte)0x01: s2OffRelay2DelaySpinner.setSelection(1); break;
            case (byte)0x03: s2OffRelay2DelaySpinner.setSelection(2); break;
            case (byte)0x05: s2OffRelay2DelaySpinner.setSelection(3); break;
            case (byte)0x0A: s2OffRelay2DelaySpinner.setSelection(4); break;
            case (byte)0x0B: s2OffRelay2DelaySpinner.setSelection(5); break;
            case (byte)0x0C: s2OffRelay2DelaySpinner.setSelection(6); break;
            case (byte)0x0D: s2OffRelay2DelaySpinner.setSelection(7); break;
            case (byte)0x0E: s2OffRelay2DelaySpinner.setSelection(8); break;
            case (byte)0x0F: s2OffRelay2DelaySpinner.setSelection(9); break;
            case (byte)0x10: s2OffRelay2DelaySpinner.setSelection(10); break;
            case (byte)0x11: s2OffRelay2DelaySpinner.setSelection(11); break;
            case (byte)0x12: s2OffRelay2DelaySpinner.setSelection(12); break;
            case (byte)0x13: s2OffRelay2DelaySpinner.setSelection(13); break;
            case (byte)0x14: s2OffRelay2DelaySpinner.setSelection(14); break;
            case (byte)0x15: s2OffRelay2DelaySpinner.setSelection(15); break;
            case (byte)0x16: s2OffRelay2DelaySpinner.setSelection(16); break;
            case (byte)0x17: s2OffRelay2DelaySpinner.setSelection(17); break;
            case (byte)0x18: s2OffRelay2DelaySpinner.setSelection(18); break;
            default: s2OffRelay2DelaySpinner.setSelection(0); break;
        };

        // slotMarks[0] and [1] drive the s3 off delays.
        switch (device.doorInfo.slotMarks[0])
        {
            case (byte)0x01: s3OffRelay1DelaySpinner.setSelection(1); break;
            case (byte)0x03: s3OffRelay1DelaySpinner.setSelection(2); break;
            case (byte)0x05: s3OffRelay1DelaySpinner.setSelection(3); break;
            case (byte)0x0A: s3OffRelay1DelaySpinner.setSelection(4); break;
            case (byte)0x0B: s3OffRelay1DelaySpinner.setSelection(5); break;
            case (byte)0x0C: s3OffRelay1DelaySpinner.setSelection(6); break;
            case (byte)0x0D: s3OffRelay1DelaySpinner.setSelection(7); break;
            case (byte)0x0E: s3OffRelay1DelaySpinner.setSelection(8); break;
            case (byte)0x0F: s3OffRelay1DelaySpinner.setSelection(9); break;
            case (byte)0x10: s3OffRelay1DelaySpinner.setSelection(10); break;
            case (byte)0x11: s3OffRelay1DelaySpinner.setSelection(11); break;
            case (byte)0x12: s3OffRelay1DelaySpinner.setSelection(12); break;
            case (byte)0x13: s3OffRelay1DelaySpinner.setSelection(13); break;
            case (byte)0x14: s3OffRelay1DelaySpinner.setSelection(14); break;
            case (byte)0x15: s3OffRelay1DelaySpinner.setSelection(15); break;
            case (byte)0x16: s3OffRelay1DelaySpinner.setSelection(16); break;
            case (byte)0x17: s3OffRelay1DelaySpinner.setSelection(17); break;
            case (byte)0x18: s3OffRelay1DelaySpinner.setSelection(18); break;
            default: s3OffRelay1DelaySpinner.setSelection(0); break;
        };
        // The last table sets the s3 off relay2 delay, completing all twelve delay spinners.
        switch (device.doorInfo.slotMarks[1])
        {
            case (byte)0x01: s3OffRelay2DelaySpinner.setSelection(1); break;
            case (byte)0x03: s3OffRelay2DelaySpinner.setSelection(2); break;
            case (byte)0x05: s3OffRelay2DelaySpinner.setSelection(3); break;
            case (byte)0x0A: s3OffRelay2DelaySpinner.setSelection(4); break;
            case (byte)0x0B: s3OffRelay2DelaySpinner.setSelection(5); break;
            case (byte)0x0C: s3OffRelay2DelaySpinner.setSelection(6); break;
            case (byte)0x0D: s3OffRelay2DelaySpinner.setSelection(7); break;
            case (byte)0x0E: s3OffRelay2DelaySpinner.setSelection(8); break;
            case (byte)0x0F: s3OffRelay2DelaySpinner.setSelection(9); break;
            case (byte)0x10: s3OffRelay2DelaySpinner.setSelection(10); break;
            case (byte)0x11: s3OffRelay2DelaySpinner.setSelection(11); break;
            case (byte)0x12: s3OffRelay2DelaySpinner.setSelection(12); break;
            case (byte)0x13: s3OffRelay2DelaySpinner.setSelection(13); break;
            case (byte)0x14: s3OffRelay2DelaySpinner.setSelection(14); break;
            case (byte)0x15: s3OffRelay2DelaySpinner.setSelection(15); break;
            case (byte)0x16: s3OffRelay2DelaySpinner.setSelection(16); break;
            case (byte)0x17: s3OffRelay2DelaySpinner.setSelection(17); break;
            case (byte)0x18: s3OffRelay2DelaySpinner.setSelection(18); break;
            default: s3OffRelay2DelaySpinner.setSelection(0); break;
        };
    }



}
