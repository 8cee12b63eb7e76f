/*
 * Lets the user edit one sensor channel of a DeviceRecord and hands the edited record back to the
 * calling screen. onCreate reads the intent extras and binds every view. It then builds the list
 * of linkable cameras from the node list chosen by kind, or eight placeholders, and installs the
 * spinner adapters before loadSettings and refreshCameraList copy the record into the widgets.
 * Edits live only in the widgets and selectedCameraId until onBackPressed writes them into
 * device.channelConfig. onResume and onPause pair a foreground receiver and, for a non-zero kind,
 * a NetClient session whose recvListener can raise a disconnect alert. pendingFinish, onResume and
 * onActivityResult together decide whether a resume closes the screen with -77.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.device.DeviceRecord;
import app.device.NetClient;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import java.util.ArrayList;

/**
 * Edits the settings of one sensor channel of a DeviceRecord and hands the edited record back to
 * the caller. The intent supplies "NODE", "KIND", "DEVICE" and "DEVICE_NO". Leaving through back
 * returns RESULT_OK with the record under "DEVICE". The other exits finish with a result code of
 * -77 or below and no record.
 */
public class ActivityUserHomeGuardBoxSettingSensor extends Activity {
    /**
     * A value of 0 means there is no network session. onResume does not connect, onPause does not
     * disconnect, and onCreate fills the camera list with eight placeholders. Values 1, 2 and 3
     * choose which list of the node is searched for cameras. Only incoming messages whose kind
     * equals this value are handled.
     */
    private int kind;
    /**
     * Channel number 1, 2 or 3. It picks the bit 0x01, 0x02 or 0x04 in modeB and modeC and the set
     * of channelConfig fields that loadSettings and onBackPressed use. Any other value loads and
     * saves nothing, yet back still returns the record with RESULT_OK.
     */
    private int deviceNo;
    /**
     * Never null after onCreate, because a missing "DEVICE" extra is replaced by a new
     * DeviceRecord built with 27. Edits are written straight into its channelConfig, and this same
     * object is sent back on back.
     */
    private DeviceRecord device;
    /**
     * onCreate builds the real camera list only when this is non-null and both kind and deviceNo
     * are non-zero; otherwise placeholders are used. The 126 message is checked against this
     * field's timestamp.
     */
    GuardedConnection.SessionData node;

    /**
     * Bound in onCreate and capped at 31 encoded bytes there. loadSettings fills it from the
     * channel's name field, and onBackPressed stores its trimmed text back into that same field.
     */
    EditTextByteLength nameEdit;
    /**
     * Shows the NC/NO choice for the current channel. Its checked state is the inverse of the
     * channel's bit in modeB: checked on screen means the bit is clear in the record.
     */
    ToggleButton ncNoToggle;
    /**
     * Mirrors the channel's bit in modeC directly, so checked means the bit is set, unlike
     * ncNoToggle.
     */
    ToggleButton triggerOnToggle;
    /**
     * Shown and hidden together with the link-on relay and delay rows, following linkEnableToggle.
     */
    TextView linkRelayTitle;
    /**
     * Its checked state drives the visibility of the link-on section through
     * updateLayoutVisibility. It is saved as exactly 1 or 0 in the channel's link-enable field.
     */
    ToggleButton linkEnableToggle;
    /**
     * The five link-on relay rows, one per relay. They only change visibility and carry no values
     * of their own.
     */
    LinearLayout linkRelay1Layout;
    LinearLayout linkRelay2Layout;
    LinearLayout linkRelay3Layout;
    LinearLayout linkRelay4Layout;
    LinearLayout linkRelay5Layout;
    /**
     * The five link-on delay rows, paired by number with the relay rows above, so relay N's delay
     * row is linkDelayTimeNLayout.
     */
    LinearLayout linkDelayTime1Layout;
    LinearLayout linkDelayTime2Layout;
    LinearLayout linkDelayTime3Layout;
    LinearLayout linkDelayTime4Layout;
    LinearLayout linkDelayTime5Layout;
    /**
     * Link-on labels for relays 1 to 3. Every channel fills them from relay1Name to relay3Name.
     */
    TextView linkRelay1Label;
    TextView linkRelay2Label;
    TextView linkRelay3Label;
    /**
     * Label of the fourth link-on relay, bound to the txtLinkRelay4 view and filled from
     * relay4Name like the other labels.
     */
    TextView relay4Label;
    /**
     * Label of the fifth link-on relay, bound to txtLinkRelay5 and filled from relay5Name.
     */
    TextView relay5Label;
    /**
     * Link-on relay spinners sharing one three-entry adapter. Each position encodes that relay's
     * bits in the channel's relay mask and relay state fields, as loadSettings and onBackPressed
     * translate them.
     */
    Spinner linkRelay1Spinner;
    Spinner linkRelay2Spinner;
    Spinner linkRelay3Spinner;
    Spinner linkRelay4Spinner;
    Spinner linkRelay5Spinner;
    /**
     * Link-on delay spinners sharing one five-entry adapter. Positions 0 to 4 map to the stored
     * delays 1, 3, 5, 10 and 0.
     */
    Spinner linkDelayTime1Spinner;
    Spinner linkDelayTime2Spinner;
    Spinner linkDelayTime3Spinner;
    Spinner linkDelayTime4Spinner;
    Spinner linkDelayTime5Spinner;

    /**
     * Link-off counterpart of linkRelayTitle. It is shown and hidden with the link-off rows
     * according to linkOffEnableToggle.
     */
    TextView linkOffRelayTitle;
    /**
     * Saved as 1 or 0 in the channel's link-off enable field. Within this screen it affects only
     * the link-off section's visibility, through updateLayoutVisibility.
     */
    ToggleButton linkOffEnableToggle;
    /**
     * Link-off relay rows. Like the link-on rows, they hold no values and only follow the toggle's
     * visibility.
     */
    LinearLayout linkOffRelay1Layout;
    LinearLayout linkOffRelay2Layout;
    LinearLayout linkOffRelay3Layout;
    LinearLayout linkOffRelay4Layout;
    LinearLayout linkOffRelay5Layout;
    /**
     * Link-off delay rows, paired by number with the link-off relay rows.
     */
    LinearLayout linkOffDelayTime1Layout;
    LinearLayout linkOffDelayTime2Layout;
    LinearLayout linkOffDelayTime3Layout;
    LinearLayout linkOffDelayTime4Layout;
    LinearLayout linkOffDelayTime5Layout;
    /**
     * Link-off relay labels. They show the same relay1Name to relay5Name as the link-on labels.
     */
    TextView linkOffRelay1Label;
    TextView linkOffRelay2Label;
    TextView linkOffRelay3Label;
    TextView linkOffRelay4Label;
    TextView linkOffRelay5Label;
    /**
     * Link-off relay spinners, sharing the adapter of the link-on relay spinners. Their positions
     * encode bits of the channel's link-off mask and state fields.
     */
    Spinner linkOffRelay1Spinner;
    Spinner linkOffRelay2Spinner;
    Spinner linkOffRelay3Spinner;
    Spinner linkOffRelay4Spinner;
    Spinner linkOffRelay5Spinner;
    /**
     * Link-off delay spinners. They share the delay adapter with the link-on delay spinners and
     * use the same mapping of 1, 3, 5, 10 and 0.
     */
    Spinner linkOffDelayTime1Spinner;
    Spinner linkOffDelayTime2Spinner;
    Spinner linkOffDelayTime3Spinner;
    Spinner linkOffDelayTime4Spinner;
    Spinner linkOffDelayTime5Spinner;
    /**
     * Shown only when cameraCount is above zero; otherwise refreshCameraList leaves it hidden.
     */
    TextView cameraTitle;
    /**
     * Eight camera rows, where index i holds the row for cameraIds[i]. onCreate makes them
     * clickable and routes their clicks to clickListener.
     */
    LinearLayout[] cameraLayouts;
    /**
     * Row labels, filled from cameraNames by refreshCameraList. Labels beyond cameraCount keep
     * their layout text because their rows stay hidden.
     */
    TextView[] cameraLabels;
    /**
     * Check boxes of the camera rows. Their checked state mirrors selectedCameraId, and the click
     * handlers keep at most one of them checked. onBackPressed saves selectedCameraId, not the
     * boxes.
     */
    CheckBox[] cameraChecks;
    /**
     * The number of leading entries of cameraIds and cameraNames in use, from 0 to 8.
     * refreshCameraList shows exactly that many rows and hides the rest.
     */
    private int cameraCount;
    /**
     * 0 means no linked camera. The click handlers keep at most one camera selected by clearing
     * every other box when one is chosen. The value is read from sensor1LinkCameraId, sensor2LinkCameraId or sensor3LinkCameraId and
     * written back to both stamps of the channel in onBackPressed.
     */
    private long selectedCameraId;
    /**
     * Kept parallel, index for index, to cameraNames and to the eight row views. When connected,
     * the ids are the macAddress values of the matched records. In the placeholder case they are 1 to
     * 8.
     */
    private long[] cameraIds;
    /**
     * Parallel to cameraIds. It is filled from record.name when a node list is used, or with
     * "LinkCamera0" to "LinkCamera7" as placeholders. Only the first cameraCount entries are read.
     */
    private String[] cameraNames;

    /**
     * Created in onCreate before any listener can fire. recvListener uses it for the disconnect
     * alert, and onPause dismisses both its progress indicator and its alert.
     */
    private DialogManager dialog;
    /**
     * Registered in onResume and unregistered in onPause, so it stays registered only while the
     * screen is in the foreground.
     */
    private Receive_Foreground foregroundReceiver;
    /**
     * Armed by each onResume and cleared by onActivityResult. If the screen resumes while the flag
     * is still armed, no child result came in between, and onResume finishes the screen with -77.
     */
    private boolean pendingFinish;
    /**
     * Starts at -1, which matches no Configuration orientation constant, so the first
     * configuration change always records the new value.
     */
    private int orientation = -1;

    /**
     * Registered with NetClient in onResume. Only messages whose second byte is 0 are examined,
     * and they are dispatched on the third byte. data[1] and data[2] are read directly, so every
     * frame handed in needs at least three bytes.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        // Runs for each frame NetClient delivers on the session opened in onResume. The tests run
        // in order: kind, then node presence, then the second and third bytes, then the header
        // fields. A frame is dropped at the first test it fails, with no side effect.
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int fd) {
            // Each branch builds its own NetMessage from the raw frame and decodes its msg.buffer.
            // Frames that match no code never construct one.
            NetMessage msg;

            // The parameter kind shadows the field, so the field is reached through the outer
            // instance. Messages from a connection of another kind are ignored.
            if (kind != ActivityUserHomeGuardBoxSettingSensor.this.kind)
                return;

            // For kinds 1 and 3 the callback must carry a node. Kind 2 passes this point without
            // one.
            if (kind == 1 && node == null)
                return;
            // Same guard as for kind 1: a kind 3 callback without a node is dropped before any
            // byte of data is read.
            if (kind == 3 && node == null)
                return;

            // A non-zero second byte drops the frame without looking at its code. Java bytes are
            // signed, so the codes -77 and -70 below match the raw bytes 0xB3 and 0xBA. The codes
            // 28, 66, 118 and 126 match their own values.
            if (data[1] == 0)
            {
                // Both codes decode into a PlayerProfile. The header must match this record on
                // three fields before anything further happens: node against sequence, kind
                // against macAddress and device against kind.
                if (data[2] == 28 || data[2] == 66) {
                    // The profile is decoded from msg.buffer rather than from the raw array. The
                    // comparison that follows reads only the decoded header.
                    msg = new NetMessage(data);
                    NetMessage.PlayerProfile profile = new NetMessage.PlayerProfile();
                    profile.fromBytes(msg.buffer);
                    if (profile.header.sessionId != ActivityUserHomeGuardBoxSettingSensor.this.device.sequence ||
                            profile.header.timestamp != ActivityUserHomeGuardBoxSettingSensor.this.device.macAddress ||
                            profile.header.flags != ActivityUserHomeGuardBoxSettingSensor.this.device.kind) {
                        // A header that differs on any of the three fields marks the frame as
                        // belonging to another record, so it is discarded.
                        return;
                    }

                    short state = profile.header.port;

                } else if (data[2] == -77 || data[2] == -70) {
                    // Status frames get the same three-field header comparison as profile frames,
                    // against sequence, macAddress and kind.
                    msg = new NetMessage(data);
                    NetMessage.StatusBlock status = new NetMessage.StatusBlock();
                    status.fromBytes(msg.buffer);
                    if (status.header.sessionId != ActivityUserHomeGuardBoxSettingSensor.this.device.sequence ||
                            status.header.timestamp != ActivityUserHomeGuardBoxSettingSensor.this.device.macAddress ||
                            status.header.flags != ActivityUserHomeGuardBoxSettingSensor.this.device.kind) {
                        // A mismatching status header ends handling here, as in the profile
                        // branch.
                        return;
                    }
                } else if (data[2] == 118) {
                    // The flag frame is decoded as a FlagBlock, whose flag and header are then
                    // tested.
                    msg = new NetMessage(data);
                    NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                    flagBlock.fromBytes(msg.buffer);

                    // Only a FlagBlock with flag 0 leads to the disconnect alert, and only when
                    // its header matches this record's sequence and macAddress. Unlike the profile
                    // and status checks, header.device is not compared with kind here.
                    if (flagBlock.flag != 0)
                        return;

                    if (ActivityUserHomeGuardBoxSettingSensor.this.device.sequence != flagBlock.header.sessionId ||
                            ActivityUserHomeGuardBoxSettingSensor.this.device.macAddress != flagBlock.header.timestamp)
                        return;

                    // The device went away: tell the user and leave on confirmation
                    dialog.dismissProgress();
                    // The negative button finishes with -77 through dialogListener. Clearing the
                    // positive listener leaves that button as the only one wired to a handler.
                    dialog.setNegativeListener(dialogListener);
                    dialog.setPositiveListener(null);
                    // The alert text is the disconnect string with "(4)" appended. It is identical
                    // to the alert raised by the 126 branch.
                    dialog.showAlert(true, getString(R.string.dialog_title_message),
                            getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                }
                else if (data[2] == 126) {
                    // The 126 message is acted on only over a kind 2 connection.
                    if (kind != 2)
                        return;

                    // Decoded only after the kind 2 guard above, so other connection kinds never
                    // construct a LargeRecord.
                    msg = new NetMessage(data);
                    NetMessage.LargeRecord ans = new NetMessage.LargeRecord();
                    ans.fromBytes(msg.buffer);

                    // The alert fires only for a LargeRecord with minor 1 whose id equals the
                    // timestamp of the node field, not of the callback parameter. Reading that
                    // field requires onCreate to have received a node.
                    if (ans.minor != 1)
                        return;

                    if (ans.id != ActivityUserHomeGuardBoxSettingSensor.this.node.timestamp)
                        return;

                    // This is the same sequence as the 118 branch. Progress is dismissed first,
                    // then the alert's negative button finishes the screen with -77.
                    dialog.dismissProgress();
                    dialog.setNegativeListener(dialogListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message),
                            getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");

                }
            }
        }

        @Override
        public void onLargeDataRecv(final String sequence, int index, byte[] content) {
        }
    };

    /**
     * Copies the channel picked by deviceNo from device.channelConfig into the widgets, then
     * updates which relay rows are shown. It needs the views bound and the spinner adapters set,
     * because setSelection on a spinner with no items has nothing to select.
     */
    private void loadSettings()
    {
        // Exactly one case runs for channels 1 to 3. Each case sets the name, both mode toggles,
        // both enable toggles, ten labels, ten relay spinners and ten delay spinners, so nothing
        // shown is left over from another channel.
        switch (deviceNo)
        {
            // Channel 1 uses sensor1Name and bit 0x01 of modeB and modeC. The link-on relays use sensor1LinkEnabled
            // with sensor1LinkRelayMask, sensor1LinkRelayStates and sensor1LinkDelays. The link-off relays use sensor1LinkOffEnabled with sensor1LinkOffRelayMask, sensor1LinkOffRelayStates and
            // sensor1LinkOffDelays. These must match case 1 of onBackPressed, or a value saved to one field
            // would load from another.
            case 1 :
                // Shows the stored name untrimmed. Trimming happens only when onBackPressed saves.
                nameEdit.setText(device.channelConfig.sensor1Name);
                // The NC/NO toggle is inverted relative to its bit, so a set bit leaves it
                // unchecked. Example: modeB 0x05 sets bit 0x01, leaving channel 1 unchecked, while
                // bit 0x02 is clear, so channel 2 shows checked.
                if ((device.channelConfig.modeB & 0x01) > 0)
                    ncNoToggle.setChecked(false);
                else
                    ncNoToggle.setChecked(true);
                // The trigger toggle follows its bit directly: a set bit means checked.
                if ((device.channelConfig.modeC & 0x01) > 0)
                    triggerOnToggle.setChecked(true);
                else
                    triggerOnToggle.setChecked(false);
                // Only a value above zero turns the link-on section on. Saving writes back exactly
                // 1 or 0.
                if (device.channelConfig.sensor1LinkEnabled > 0)
                    linkEnableToggle.setChecked(true);
                else
                    linkEnableToggle.setChecked(false);
                // Relay names come from relay1Name to relay5Name for every channel. All three channels
                // therefore show the same five labels, in both the link-on and link-off sections.
                linkRelay1Label.setText(device.channelConfig.relay1Name);
                linkRelay2Label.setText(device.channelConfig.relay2Name);
                linkRelay3Label.setText(device.channelConfig.relay3Name);
                relay4Label.setText(device.channelConfig.relay4Name);
                relay5Label.setText(device.channelConfig.relay5Name);
                // Each relay uses one bit in two masks. sensor1LinkRelayMask says whether the relay takes part
                // and sensor1LinkRelayStates holds the state chosen for it. Spinner position 0 means the sensor1LinkRelayMask bit
                // is clear, and sensor1LinkRelayStates is then ignored. Position 1 means both bits are set, and
                // position 2 means sensor1LinkRelayMask is set and sensor1LinkRelayStates clear. Example: sensor1LinkRelayMask 0x05 and sensor1LinkRelayStates
                // 0x04 load relay 1 as position 2, relay 2 as position 0 and relay 3 as position
                // 1.
                if((device.channelConfig.sensor1LinkRelayMask & 0x01) > 0)
                {
                    // The state bit is consulted only when the mask bit is set. With the mask bit
                    // clear, any state bit is ignored and position 0 is chosen.
                    if((device.channelConfig.sensor1LinkRelayStates & 0x01) > 0)
                        linkRelay1Spinner.setSelection(1);
                    else
                        linkRelay1Spinner.setSelection(2);
                }
                else
                    linkRelay1Spinner.setSelection(0);
                // Relays 2 to 5 repeat the same rule with masks 0x02, 0x04, 0x08 and 0x10. Only
                // the low five bits of sensor1LinkRelayMask and sensor1LinkRelayStates are read.
                if((device.channelConfig.sensor1LinkRelayMask & 0x02) > 0)
                {
                    // Example for relay 2: sensor1LinkRelayMask 0x03 and sensor1LinkRelayStates
                    // 0x01 give position 2, because mask bit 0x02 is set and state bit 0x02 is
                    // clear.
                    if((device.channelConfig.sensor1LinkRelayStates & 0x02) > 0)
                        linkRelay2Spinner.setSelection(1);
                    else
                        linkRelay2Spinner.setSelection(2);
                }
                else
                    linkRelay2Spinner.setSelection(0);
                // Example for relay 3: with sensor1LinkRelayMask 0x03, bit 0x04 is clear, so
                // position 0 is chosen whatever sensor1LinkRelayStates holds.
                if((device.channelConfig.sensor1LinkRelayMask & 0x04) > 0)
                {
                    if((device.channelConfig.sensor1LinkRelayStates & 0x04) > 0)
                        linkRelay3Spinner.setSelection(1);
                    else
                        linkRelay3Spinner.setSelection(2);
                }
                else
                    linkRelay3Spinner.setSelection(0);
                // Example for relay 4: sensor1LinkRelayMask 0x08 with sensor1LinkRelayStates 0x00
                // gives position 2.
                if((device.channelConfig.sensor1LinkRelayMask & 0x08) > 0)
                {
                    if((device.channelConfig.sensor1LinkRelayStates & 0x08) > 0)
                        linkRelay4Spinner.setSelection(1);
                    else
                        linkRelay4Spinner.setSelection(2);
                }
                else
                    linkRelay4Spinner.setSelection(0);
                // Example for relay 5: sensor1LinkRelayMask 0x1F with sensor1LinkRelayStates 0x10
                // gives position 1. Bits above 0x10 are never examined.
                if((device.channelConfig.sensor1LinkRelayMask & 0x10) > 0)
                {
                    if((device.channelConfig.sensor1LinkRelayStates & 0x10) > 0)
                        linkRelay5Spinner.setSelection(1);
                    else
                        linkRelay5Spinner.setSelection(2);
                }
                else
                    linkRelay5Spinner.setSelection(0);
                // Delay bytes map to spinner positions as 1→0, 3→1, 5→2 and 10→3. Any other value,
                // including 0, selects the last entry at position 4. Because save writes 0 for
                // position 4, an unexpected stored value such as 7 becomes 0 after the next save.
                switch (device.channelConfig.sensor1LinkDelays[0]) {
                    case 1:
                        linkDelayTime1Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime1Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime1Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime1Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime1Spinner.setSelection(4);
                        break;
                }
                // sensor1LinkDelays[1] to sensor1LinkDelays[4] feed the delays of relays 2 to 5 in the same way, so the
                // array needs at least five entries.
                switch (device.channelConfig.sensor1LinkDelays[1]) {
                    case 1:
                        linkDelayTime2Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime2Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime2Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime2Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime2Spinner.setSelection(4);
                        break;
                }
                // Example: a stored 5 in sensor1LinkDelays[2] selects position 2 of
                // linkDelayTime3Spinner.
                switch (device.channelConfig.sensor1LinkDelays[2]) {
                    case 1:
                        linkDelayTime3Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime3Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime3Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime3Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime3Spinner.setSelection(4);
                        break;
                }
                // Example: a stored 10 in sensor1LinkDelays[3] selects position 3 of
                // linkDelayTime4Spinner.
                switch (device.channelConfig.sensor1LinkDelays[3]) {
                    case 1:
                        linkDelayTime4Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime4Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime4Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime4Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime4Spinner.setSelection(4);
                        break;
                }
                // Example: a stored 0 in sensor1LinkDelays[4] falls to the default and selects
                // position 4. That position saves back as 0, so a 0 survives a load and save
                // unchanged.
                switch (device.channelConfig.sensor1LinkDelays[4]) {
                    case 1:
                        linkDelayTime5Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime5Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime5Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime5Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime5Spinner.setSelection(4);
                        break;
                }
                // The link-off section of channel 1 is enabled by sensor1LinkOffEnabled under the same rule as
                // sensor1LinkEnabled: only a value above zero.
                if (device.channelConfig.sensor1LinkOffEnabled > 0)
                    linkOffEnableToggle.setChecked(true);
                else
                    linkOffEnableToggle.setChecked(false);
                // The link-off labels reuse relay1Name to relay5Name, the same names as the link-on labels.
                linkOffRelay1Label.setText(device.channelConfig.relay1Name);
                linkOffRelay2Label.setText(device.channelConfig.relay2Name);
                linkOffRelay3Label.setText(device.channelConfig.relay3Name);
                linkOffRelay4Label.setText(device.channelConfig.relay4Name);
                linkOffRelay5Label.setText(device.channelConfig.relay5Name);
                // sensor1LinkOffRelayMask holds the enable bit and sensor1LinkOffRelayStates the state bit of each link-off relay.
                // Positions 0, 1 and 2 mean the same as for sensor1LinkRelayMask and sensor1LinkRelayStates.
                if((device.channelConfig.sensor1LinkOffRelayMask & 0x01) > 0)
                {
                    // The link-off state bit is read only when the link-off mask bit is set, as
                    // for the link-on relays.
                    if((device.channelConfig.sensor1LinkOffRelayStates & 0x01) > 0)
                        linkOffRelay1Spinner.setSelection(1);
                    else
                        linkOffRelay1Spinner.setSelection(2);
                }
                else
                    linkOffRelay1Spinner.setSelection(0);
                // Example: sensor1LinkOffRelayMask 0x02 and sensor1LinkOffRelayStates 0x02 load
                // link-off relay 2 at position 1.
                if((device.channelConfig.sensor1LinkOffRelayMask & 0x02) > 0)
                {
                    if((device.channelConfig.sensor1LinkOffRelayStates & 0x02) > 0)
                        linkOffRelay2Spinner.setSelection(1);
                    else
                        linkOffRelay2Spinner.setSelection(2);
                }
                else
                    linkOffRelay2Spinner.setSelection(0);
                // Example: sensor1LinkOffRelayMask 0x02 leaves bit 0x04 clear, so link-off relay 3
                // loads at position 0.
                if((device.channelConfig.sensor1LinkOffRelayMask & 0x04) > 0)
                {
                    if((device.channelConfig.sensor1LinkOffRelayStates & 0x04) > 0)
                        linkOffRelay3Spinner.setSelection(1);
                    else
                        linkOffRelay3Spinner.setSelection(2);
                }
                else
                    linkOffRelay3Spinner.setSelection(0);
                // Example: sensor1LinkOffRelayMask 0x08 with sensor1LinkOffRelayStates 0x00 loads
                // link-off relay 4 at position 2.
                if((device.channelConfig.sensor1LinkOffRelayMask & 0x08) > 0)
                {
                    if((device.channelConfig.sensor1LinkOffRelayStates & 0x08) > 0)
                        linkOffRelay4Spinner.setSelection(1);
                    else
                        linkOffRelay4Spinner.setSelection(2);
                }
                else
                    linkOffRelay4Spinner.setSelection(0);
                // Link-off relay 5 reads bit 0x10 of both fields; no higher bit is examined.
                if((device.channelConfig.sensor1LinkOffRelayMask & 0x10) > 0)
                {
                    if((device.channelConfig.sensor1LinkOffRelayStates & 0x10) > 0)
                        linkOffRelay5Spinner.setSelection(1);
                    else
                        linkOffRelay5Spinner.setSelection(2);
                }
                else
                    linkOffRelay5Spinner.setSelection(0);
                // sensor1LinkOffDelays holds the link-off delays of channel 1 and uses the same table of 1, 3, 5
                // and 10, with every other value falling to position 4.
                switch (device.channelConfig.sensor1LinkOffDelays[0]) {
                    case 1:
                        linkOffDelayTime1Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime1Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime1Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime1Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime1Spinner.setSelection(4);
                        break;
                }
                // Example: a stored 3 in sensor1LinkOffDelays[1] selects position 1 of
                // linkOffDelayTime2Spinner.
                switch (device.channelConfig.sensor1LinkOffDelays[1]) {
                    case 1:
                        linkOffDelayTime2Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime2Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime2Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime2Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime2Spinner.setSelection(4);
                        break;
                }
                // Example: a stored -1 or 2 in sensor1LinkOffDelays[2] matches no case and selects
                // position 4.
                switch (device.channelConfig.sensor1LinkOffDelays[2]) {
                    case 1:
                        linkOffDelayTime3Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime3Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime3Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime3Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime3Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor1LinkOffDelays[3]) {
                    case 1:
                        linkOffDelayTime4Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime4Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime4Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime4Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime4Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor1LinkOffDelays[4]) {
                    case 1:
                        linkOffDelayTime5Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime5Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime5Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime5Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime5Spinner.setSelection(4);
                        break;
                }
                // Ends channel 1. Without it, the channel 2 case would run next and overwrite
                // every widget with channel 2's values.
                break;
            // Channel 2 uses sensor2Name and bit 0x02 of modeB and modeC. The link-on relays use sensor2LinkEnabled
            // with sensor2LinkRelayMask, sensor2LinkRelayStates and sensor2LinkDelays. The link-off relays use sensor2LinkOffEnabled with sensor2LinkOffRelayMask, sensor2LinkOffRelayStates and
            // sensor2LinkOffDelays. These must match case 2 of onBackPressed.
            case 2 :
                // Channel 2 shows sensor2Name, which also stays untrimmed until it is saved.
                nameEdit.setText(device.channelConfig.sensor2Name);
                // The inverted NC/NO rule applies here to bit 0x02. Example: modeB 0x02 leaves the
                // toggle unchecked.
                if ((device.channelConfig.modeB & 0x02) > 0)
                    ncNoToggle.setChecked(false);
                else
                    ncNoToggle.setChecked(true);
                // Example: modeC 0x03 has bit 0x02 set, so channel 2's trigger toggle loads
                // checked.
                if ((device.channelConfig.modeC & 0x02) > 0)
                    triggerOnToggle.setChecked(true);
                else
                    triggerOnToggle.setChecked(false);
                // sensor2LinkEnabled enables the link-on section of channel 2 only when it is above zero.
                if (device.channelConfig.sensor2LinkEnabled > 0)
                    linkEnableToggle.setChecked(true);
                else
                    linkEnableToggle.setChecked(false);
                // Channel 2 fills the same ten labels from the same relay names as channel 1.
                linkRelay1Label.setText(device.channelConfig.relay1Name);
                linkRelay2Label.setText(device.channelConfig.relay2Name);
                linkRelay3Label.setText(device.channelConfig.relay3Name);
                relay4Label.setText(device.channelConfig.relay4Name);
                relay5Label.setText(device.channelConfig.relay5Name);
                // sensor2LinkRelayMask is the enable mask and sensor2LinkRelayStates the state mask for channel 2's link-on
                // relays, read with the same three-position rule.
                if((device.channelConfig.sensor2LinkRelayMask & 0x01) > 0)
                {
                    // Example: sensor2LinkRelayMask 0x01 with sensor2LinkRelayStates 0x00 loads
                    // relay 1 at position 2.
                    if((device.channelConfig.sensor2LinkRelayStates & 0x01) > 0)
                        linkRelay1Spinner.setSelection(1);
                    else
                        linkRelay1Spinner.setSelection(2);
                }
                else
                    linkRelay1Spinner.setSelection(0);
                if((device.channelConfig.sensor2LinkRelayMask & 0x02) > 0)
                {
                    if((device.channelConfig.sensor2LinkRelayStates & 0x02) > 0)
                        linkRelay2Spinner.setSelection(1);
                    else
                        linkRelay2Spinner.setSelection(2);
                }
                else
                    linkRelay2Spinner.setSelection(0);
                if((device.channelConfig.sensor2LinkRelayMask & 0x04) > 0)
                {
                    if((device.channelConfig.sensor2LinkRelayStates & 0x04) > 0)
                        linkRelay3Spinner.setSelection(1);
                    else
                        linkRelay3Spinner.setSelection(2);
                }
                else
                    linkRelay3Spinner.setSelection(0);
                if((device.channelConfig.sensor2LinkRelayMask & 0x08) > 0)
                {
                    if((device.channelConfig.sensor2LinkRelayStates & 0x08) > 0)
                        linkRelay4Spinner.setSelection(1);
                    else
                        linkRelay4Spinner.setSelection(2);
                }
                else
                    linkRelay4Spinner.setSelection(0);
                if((device.channelConfig.sensor2LinkRelayMask & 0x10) > 0)
                {
                    if((device.channelConfig.sensor2LinkRelayStates & 0x10) > 0)
                        linkRelay5Spinner.setSelection(1);
                    else
                        linkRelay5Spinner.setSelection(2);
                }
                else
                    linkRelay5Spinner.setSelection(0);
                // sensor2LinkDelays holds channel 2's link-on delays. Unknown values show as the last entry.
                switch (device.channelConfig.sensor2LinkDelays[0]) {
                    case 1:
                        linkDelayTime1Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime1Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime1Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime1Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime1Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor2LinkDelays[1]) {
                    case 1:
                        linkDelayTime2Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime2Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime2Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime2Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime2Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor2LinkDelays[2]) {
                    case 1:
                        linkDelayTime3Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime3Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime3Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime3Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime3Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor2LinkDelays[3]) {
                    case 1:
                        linkDelayTime4Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime4Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime4Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime4Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime4Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor2LinkDelays[4]) {
                    case 1:
                        linkDelayTime5Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime5Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime5Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime5Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime5Spinner.setSelection(4);
                        break;
                }
                // sensor2LinkOffEnabled enables the link-off section of channel 2 only when it is above zero.
                if (device.channelConfig.sensor2LinkOffEnabled > 0)
                    linkOffEnableToggle.setChecked(true);
                else
                    linkOffEnableToggle.setChecked(false);
                linkOffRelay1Label.setText(device.channelConfig.relay1Name);
                linkOffRelay2Label.setText(device.channelConfig.relay2Name);
                linkOffRelay3Label.setText(device.channelConfig.relay3Name);
                linkOffRelay4Label.setText(device.channelConfig.relay4Name);
                linkOffRelay5Label.setText(device.channelConfig.relay5Name);
                // sensor2LinkOffRelayMask is the enable mask and sensor2LinkOffRelayStates the state mask for channel 2's link-off
                // relays.
                if((device.channelConfig.sensor2LinkOffRelayMask & 0x01) > 0)
                {
                    // Example: sensor2LinkOffRelayMask 0x00 loads every link-off relay at position
                    // 0, whatever sensor2LinkOffRelayStates holds.
                    if((device.channelConfig.sensor2LinkOffRelayStates & 0x01) > 0)
                        linkOffRelay1Spinner.setSelection(1);
                    else
                        linkOffRelay1Spinner.setSelection(2);
                }
                else
                    linkOffRelay1Spinner.setSelection(0);
                if((device.channelConfig.sensor2LinkOffRelayMask & 0x02) > 0)
                {
                    if((device.channelConfig.sensor2LinkOffRelayStates & 0x02) > 0)
                        linkOffRelay2Spinner.setSelection(1);
                    else
                        linkOffRelay2Spinner.setSelection(2);
                }
                else
                    linkOffRelay2Spinner.setSelection(0);
                if((device.channelConfig.sensor2LinkOffRelayMask & 0x04) > 0)
                {
                    if((device.channelConfig.sensor2LinkOffRelayStates & 0x04) > 0)
                        linkOffRelay3Spinner.setSelection(1);
                    else
                        linkOffRelay3Spinner.setSelection(2);
                }
                else
                    linkOffRelay3Spinner.setSelection(0);
                if((device.channelConfig.sensor2LinkOffRelayMask & 0x08) > 0)
                {
                    if((device.channelConfig.sensor2LinkOffRelayStates & 0x08) > 0)
                        linkOffRelay4Spinner.setSelection(1);
                    else
                        linkOffRelay4Spinner.setSelection(2);
                }
                else
                    linkOffRelay4Spinner.setSelection(0);
                if((device.channelConfig.sensor2LinkOffRelayMask & 0x10) > 0)
                {
                    if((device.channelConfig.sensor2LinkOffRelayStates & 0x10) > 0)
                        linkOffRelay5Spinner.setSelection(1);
                    else
                        linkOffRelay5Spinner.setSelection(2);
                }
                else
                    linkOffRelay5Spinner.setSelection(0);
                // sensor2LinkOffDelays holds channel 2's link-off delays under the same table.
                switch (device.channelConfig.sensor2LinkOffDelays[0]) {
                    case 1:
                        linkOffDelayTime1Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime1Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime1Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime1Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime1Spinner.setSelection(4);
                        break;
                }
                // Example: a stored 1 in sensor2LinkOffDelays[1] selects position 0 of
                // linkOffDelayTime2Spinner.
                switch (device.channelConfig.sensor2LinkOffDelays[1]) {
                    case 1:
                        linkOffDelayTime2Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime2Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime2Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime2Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime2Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor2LinkOffDelays[2]) {
                    case 1:
                        linkOffDelayTime3Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime3Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime3Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime3Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime3Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor2LinkOffDelays[3]) {
                    case 1:
                        linkOffDelayTime4Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime4Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime4Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime4Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime4Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor2LinkOffDelays[4]) {
                    case 1:
                        linkOffDelayTime5Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime5Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime5Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime5Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime5Spinner.setSelection(4);
                        break;
                }
                // Ends channel 2, so channel 3's loading does not follow it.
                break;
            // Channel 3 uses sensor3Name and bit 0x04 of modeB and modeC. The link-on relays use sensor3LinkEnabled
            // with sensor3LinkRelayMask, sensor3LinkRelayStates and sensor3LinkDelays. The link-off relays use sensor3LinkOffEnabled with sensor3LinkOffRelayMask, sensor3LinkOffRelayStates and
            // sensor3LinkOffDelays. These must match case 3 of onBackPressed.
            case 3 :
                // Channel 3 shows sensor3Name untrimmed.
                nameEdit.setText(device.channelConfig.sensor3Name);
                // Example: modeB 0x07 has bit 0x04 set, so channel 3's NC/NO toggle loads
                // unchecked.
                if ((device.channelConfig.modeB & 0x04) > 0)
                    ncNoToggle.setChecked(false);
                else
                    ncNoToggle.setChecked(true);
                // Example: modeC 0x03 has bit 0x04 clear, so channel 3's trigger toggle loads
                // unchecked.
                if ((device.channelConfig.modeC & 0x04) > 0)
                    triggerOnToggle.setChecked(true);
                else
                    triggerOnToggle.setChecked(false);
                // sensor3LinkEnabled enables the link-on section of channel 3 only when it is above zero.
                if (device.channelConfig.sensor3LinkEnabled > 0)
                    linkEnableToggle.setChecked(true);
                else
                    linkEnableToggle.setChecked(false);
                // Channel 3 shows the same relay names as channels 1 and 2.
                linkRelay1Label.setText(device.channelConfig.relay1Name);
                linkRelay2Label.setText(device.channelConfig.relay2Name);
                linkRelay3Label.setText(device.channelConfig.relay3Name);
                relay4Label.setText(device.channelConfig.relay4Name);
                relay5Label.setText(device.channelConfig.relay5Name);
                // sensor3LinkRelayMask is the enable mask and sensor3LinkRelayStates the state mask for channel 3's link-on
                // relays.
                if((device.channelConfig.sensor3LinkRelayMask & 0x01) > 0)
                {
                    // Example: sensor3LinkRelayMask 0x10 loads relays 1 to 4 at position 0. Relay
                    // 5 loads at position 1 or 2, according to bit 0x10 of sensor3LinkRelayStates.
                    if((device.channelConfig.sensor3LinkRelayStates & 0x01) > 0)
                        linkRelay1Spinner.setSelection(1);
                    else
                        linkRelay1Spinner.setSelection(2);
                }
                else
                    linkRelay1Spinner.setSelection(0);
                if((device.channelConfig.sensor3LinkRelayMask & 0x02) > 0)
                {
                    if((device.channelConfig.sensor3LinkRelayStates & 0x02) > 0)
                        linkRelay2Spinner.setSelection(1);
                    else
                        linkRelay2Spinner.setSelection(2);
                }
                else
                    linkRelay2Spinner.setSelection(0);
                if((device.channelConfig.sensor3LinkRelayMask & 0x04) > 0)
                {
                    if((device.channelConfig.sensor3LinkRelayStates & 0x04) > 0)
                        linkRelay3Spinner.setSelection(1);
                    else
                        linkRelay3Spinner.setSelection(2);
                }
                else
                    linkRelay3Spinner.setSelection(0);
                if((device.channelConfig.sensor3LinkRelayMask & 0x08) > 0)
                {
                    if((device.channelConfig.sensor3LinkRelayStates & 0x08) > 0)
                        linkRelay4Spinner.setSelection(1);
                    else
                        linkRelay4Spinner.setSelection(2);
                }
                else
                    linkRelay4Spinner.setSelection(0);
                if((device.channelConfig.sensor3LinkRelayMask & 0x10) > 0)
                {
                    if((device.channelConfig.sensor3LinkRelayStates & 0x10) > 0)
                        linkRelay5Spinner.setSelection(1);
                    else
                        linkRelay5Spinner.setSelection(2);
                }
                else
                    linkRelay5Spinner.setSelection(0);
                // sensor3LinkDelays holds channel 3's link-on delays.
                switch (device.channelConfig.sensor3LinkDelays[0]) {
                    case 1:
                        linkDelayTime1Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime1Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime1Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime1Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime1Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor3LinkDelays[1]) {
                    case 1:
                        linkDelayTime2Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime2Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime2Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime2Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime2Spinner.setSelection(4);
                        break;
                }
                // Example: a stored 5 in sensor3LinkDelays[2] selects position 2.
                switch (device.channelConfig.sensor3LinkDelays[2]) {
                    case 1:
                        linkDelayTime3Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime3Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime3Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime3Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime3Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor3LinkDelays[3]) {
                    case 1:
                        linkDelayTime4Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime4Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime4Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime4Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime4Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor3LinkDelays[4]) {
                    case 1:
                        linkDelayTime5Spinner.setSelection(0);
                        break;
                    case 3:
                        linkDelayTime5Spinner.setSelection(1);
                        break;
                    case 5:
                        linkDelayTime5Spinner.setSelection(2);
                        break;
                    case 10:
                        linkDelayTime5Spinner.setSelection(3);
                        break;
                    default:
                        linkDelayTime5Spinner.setSelection(4);
                        break;
                }
                // sensor3LinkOffEnabled enables the link-off section of channel 3 only when it is above zero.
                if (device.channelConfig.sensor3LinkOffEnabled > 0)
                    linkOffEnableToggle.setChecked(true);
                else
                    linkOffEnableToggle.setChecked(false);
                linkOffRelay1Label.setText(device.channelConfig.relay1Name);
                linkOffRelay2Label.setText(device.channelConfig.relay2Name);
                linkOffRelay3Label.setText(device.channelConfig.relay3Name);
                linkOffRelay4Label.setText(device.channelConfig.relay4Name);
                linkOffRelay5Label.setText(device.channelConfig.relay5Name);
                // sensor3LinkOffRelayMask is the enable mask and sensor3LinkOffRelayStates the state mask for channel 3's link-off
                // relays.
                if((device.channelConfig.sensor3LinkOffRelayMask & 0x01) > 0)
                {
                    // Example: sensor3LinkOffRelayMask 0x01 and sensor3LinkOffRelayStates 0x00
                    // load link-off relay 1 at position 2.
                    if((device.channelConfig.sensor3LinkOffRelayStates & 0x01) > 0)
                        linkOffRelay1Spinner.setSelection(1);
                    else
                        linkOffRelay1Spinner.setSelection(2);
                }
                else
                    linkOffRelay1Spinner.setSelection(0);
                if((device.channelConfig.sensor3LinkOffRelayMask & 0x02) > 0)
                {
                    if((device.channelConfig.sensor3LinkOffRelayStates & 0x02) > 0)
                        linkOffRelay2Spinner.setSelection(1);
                    else
                        linkOffRelay2Spinner.setSelection(2);
                }
                else
                    linkOffRelay2Spinner.setSelection(0);
                if((device.channelConfig.sensor3LinkOffRelayMask & 0x04) > 0)
                {
                    if((device.channelConfig.sensor3LinkOffRelayStates & 0x04) > 0)
                        linkOffRelay3Spinner.setSelection(1);
                    else
                        linkOffRelay3Spinner.setSelection(2);
                }
                else
                    linkOffRelay3Spinner.setSelection(0);
                if((device.channelConfig.sensor3LinkOffRelayMask & 0x08) > 0)
                {
                    if((device.channelConfig.sensor3LinkOffRelayStates & 0x08) > 0)
                        linkOffRelay4Spinner.setSelection(1);
                    else
                        linkOffRelay4Spinner.setSelection(2);
                }
                else
                    linkOffRelay4Spinner.setSelection(0);
                if((device.channelConfig.sensor3LinkOffRelayMask & 0x10) > 0)
                {
                    if((device.channelConfig.sensor3LinkOffRelayStates & 0x10) > 0)
                        linkOffRelay5Spinner.setSelection(1);
                    else
                        linkOffRelay5Spinner.setSelection(2);
                }
                else
                    linkOffRelay5Spinner.setSelection(0);
                // sensor3LinkOffDelays holds channel 3's link-off delays.
                switch (device.channelConfig.sensor3LinkOffDelays[0]) {
                    case 1:
                        linkOffDelayTime1Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime1Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime1Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime1Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime1Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor3LinkOffDelays[1]) {
                    case 1:
                        linkOffDelayTime2Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime2Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime2Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime2Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime2Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor3LinkOffDelays[2]) {
                    case 1:
                        linkOffDelayTime3Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime3Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime3Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime3Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime3Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor3LinkOffDelays[3]) {
                    case 1:
                        linkOffDelayTime4Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime4Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime4Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime4Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime4Spinner.setSelection(4);
                        break;
                }
                switch (device.channelConfig.sensor3LinkOffDelays[4]) {
                    case 1:
                        linkOffDelayTime5Spinner.setSelection(0);
                        break;
                    case 3:
                        linkOffDelayTime5Spinner.setSelection(1);
                        break;
                    case 5:
                        linkOffDelayTime5Spinner.setSelection(2);
                        break;
                    case 10:
                        linkOffDelayTime5Spinner.setSelection(3);
                        break;
                    default:
                        linkOffDelayTime5Spinner.setSelection(4);
                        break;
                }
                // Ends channel 3. Any other deviceNo reaches updateLayoutVisibility without a case
                // having run.
                break;
        }

        // This runs after the enable toggles are set, so the rows shown match the loaded flags.
        // For a deviceNo outside 1 to 3 it follows the toggles' layout defaults.
        updateLayoutVisibility();
    }

    /**
     * Hides the title and all eight rows, then shows the first cameraCount rows with their names.
     * It needs cameraCount of at most 8 and cameraNames filled up to that count. With cameraCount
     * 0 the whole camera section stays hidden.
     */
    private void refreshCameraList()
    {
        // Every row is hidden first so that no row beyond the current cameraCount stays visible
        // from an earlier state. Example: cameraCount 3 leaves rows 0 to 2 visible and rows 3 to 7
        // gone.
        cameraTitle.setVisibility(View.GONE);
        cameraLayouts[0].setVisibility(View.GONE);
        cameraLayouts[1].setVisibility(View.GONE);
        cameraLayouts[2].setVisibility(View.GONE);
        cameraLayouts[3].setVisibility(View.GONE);
        cameraLayouts[4].setVisibility(View.GONE);
        cameraLayouts[5].setVisibility(View.GONE);
        cameraLayouts[6].setVisibility(View.GONE);
        cameraLayouts[7].setVisibility(View.GONE);
        // With cameraCount 0 the method ends here, with the title and every row hidden.
        if (cameraCount > 0)
        {
            cameraTitle.setVisibility(View.VISIBLE);
            // The loop reads cameraLayouts, cameraLabels, cameraChecks, cameraNames and cameraIds
            // at the same index. All five arrays must stay aligned and hold at least cameraCount
            // entries.
            for (int i = 0; i < cameraCount; i++)
            {
                cameraLayouts[i].setVisibility(View.VISIBLE);
                cameraLabels[i].setText(cameraNames[i]);
                // With no selection every shown box is cleared. Otherwise a box is checked when
                // its id equals selectedCameraId, so a camera listed twice gets two checked rows.
                // A stored id matching no row leaves every box clear but is kept in
                // selectedCameraId.
                if (selectedCameraId == 0)
                    cameraChecks[i].setChecked(false);
                else
                {
                    // Example with placeholders: selectedCameraId 3 checks only the row at index
                    // 2, because cameraIds[2] is 3.
                    if (selectedCameraId == cameraIds[i])
                        cameraChecks[i].setChecked(true);
                    else
                        cameraChecks[i].setChecked(false);
                }
            }
        }
    }

    /**
     * Shows or hides the title, five relay rows and five delay rows of each section together,
     * based on that section's enable toggle. Hidden rows keep their spinner values, and
     * onBackPressed saves them even when the section is off.
     */
    private void updateLayoutVisibility()
    {
        // Called from loadSettings, and from clickListener after either enable toggle is clicked.
        // GONE also removes the rows from the layout, so the sections below move up instead of
        // leaving a gap.
        if (linkEnableToggle.isChecked())
        {
            linkRelayTitle.setVisibility(View.VISIBLE);
            linkRelay1Layout.setVisibility(View.VISIBLE);
            linkRelay2Layout.setVisibility(View.VISIBLE);
            linkRelay3Layout.setVisibility(View.VISIBLE);
            linkRelay4Layout.setVisibility(View.VISIBLE);
            linkRelay5Layout.setVisibility(View.VISIBLE);
            linkDelayTime1Layout.setVisibility(View.VISIBLE);
            linkDelayTime2Layout.setVisibility(View.VISIBLE);
            linkDelayTime3Layout.setVisibility(View.VISIBLE);
            linkDelayTime4Layout.setVisibility(View.VISIBLE);
            linkDelayTime5Layout.setVisibility(View.VISIBLE);
        }
        else
        {
            linkRelayTitle.setVisibility(View.GONE);
            linkRelay1Layout.setVisibility(View.GONE);
            linkRelay2Layout.setVisibility(View.GONE);
            linkRelay3Layout.setVisibility(View.GONE);
            linkRelay4Layout.setVisibility(View.GONE);
            linkRelay5Layout.setVisibility(View.GONE);
            linkDelayTime1Layout.setVisibility(View.GONE);
            linkDelayTime2Layout.setVisibility(View.GONE);
            linkDelayTime3Layout.setVisibility(View.GONE);
            linkDelayTime4Layout.setVisibility(View.GONE);
            linkDelayTime5Layout.setVisibility(View.GONE);
        }

        // The link-off section is decided independently of the link-on section, so either, both or
        // neither can be shown.
        if (linkOffEnableToggle.isChecked())
        {
            linkOffRelayTitle.setVisibility(View.VISIBLE);
            linkOffRelay1Layout.setVisibility(View.VISIBLE);
            linkOffRelay2Layout.setVisibility(View.VISIBLE);
            linkOffRelay3Layout.setVisibility(View.VISIBLE);
            linkOffRelay4Layout.setVisibility(View.VISIBLE);
            linkOffRelay5Layout.setVisibility(View.VISIBLE);
            linkOffDelayTime1Layout.setVisibility(View.VISIBLE);
            linkOffDelayTime2Layout.setVisibility(View.VISIBLE);
            linkOffDelayTime3Layout.setVisibility(View.VISIBLE);
            linkOffDelayTime4Layout.setVisibility(View.VISIBLE);
            linkOffDelayTime5Layout.setVisibility(View.VISIBLE);
        }
        else
        {
            linkOffRelayTitle.setVisibility(View.GONE);
            linkOffRelay1Layout.setVisibility(View.GONE);
            linkOffRelay2Layout.setVisibility(View.GONE);
            linkOffRelay3Layout.setVisibility(View.GONE);
            linkOffRelay4Layout.setVisibility(View.GONE);
            linkOffRelay5Layout.setVisibility(View.GONE);
            linkOffDelayTime1Layout.setVisibility(View.GONE);
            linkOffDelayTime2Layout.setVisibility(View.GONE);
            linkOffDelayTime3Layout.setVisibility(View.GONE);
            linkOffDelayTime4Layout.setVisibility(View.GONE);
            linkOffDelayTime5Layout.setVisibility(View.GONE);
        }
    }

    /**
     * A child result of -77 or lower is passed up unchanged and this screen closes as well, so a
     * chain of screens returning that code all close. Any other result clears pendingFinish.
     * Android calls this before onResume, so the check there then finds the flag cleared and the
     * screen stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base Activity handles the result first, before this screen decides whether to close.
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK is -1 and RESULT_CANCELED is 0, so ordinary child results take the else
        // branch. A result of -77 or -78 takes this branch, while -76 does not.
        if (resultCode <= -77){
            // The child's code is forwarded with no data intent, so the caller sees the same code
            // and no record.
            setResult(resultCode);
            finish();
        }
        else
            pendingFinish = false;
    }

    /**
     * Writes every widget back into the channel chosen by deviceNo, then returns the whole record
     * with RESULT_OK. This is the only exit that returns the record; the home button and the alert
     * finish without it.
     */
    @Override
    public void onBackPressed() {
        // A deviceNo outside 1 to 3 matches no case. No field is written, yet the unchanged record
        // is still returned with RESULT_OK.
        switch (deviceNo)
        {
            case 1:
                // The name is trimmed, so surrounding spaces are dropped and a name made only of
                // spaces is saved as an empty string. nameEdit already caps input at 31 bytes.
                device.channelConfig.sensor1Name = nameEdit.getText().toString().trim();
                // This is the inverse of the load. Checked clears bit 0x01 of modeB and unchecked
                // sets it. Bits of the other channels are left as they were.
                if (ncNoToggle.isChecked())
                    device.channelConfig.modeB &= ~0x01;
                else
                    device.channelConfig.modeB |= 0x01;
                // Example: modeC 0x06 becomes 0x07 when the toggle is checked and stays 0x06 when
                // it is unchecked.
                if (triggerOnToggle.isChecked())
                    device.channelConfig.modeC |= 0x01;
                else
                    device.channelConfig.modeC &= ~0x01;
                // Example: a loaded sensor1LinkEnabled of 5 shows as checked and is saved as 1.
                if (linkEnableToggle.isChecked())
                    device.channelConfig.sensor1LinkEnabled = 1;
                else
                    device.channelConfig.sensor1LinkEnabled = 0;
                // Position 1 sets the bit in both sensor1LinkRelayMask and sensor1LinkRelayStates. Position 2 sets it in sensor1LinkRelayMask and
                // clears it in sensor1LinkRelayStates. Position 0 clears only the sensor1LinkRelayMask bit and leaves the sensor1LinkRelayStates
                // bit as it was. Example: relay 1 at position 2 with sensor1LinkRelayMask 0x00 and sensor1LinkRelayStates 0x01
                // gives sensor1LinkRelayMask 0x01 and sensor1LinkRelayStates 0x00.
                if(linkRelay1Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor1LinkRelayMask |= 0x01;
                    device.channelConfig.sensor1LinkRelayStates |= 0x01;
                }
                else if(linkRelay1Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor1LinkRelayMask |= 0x01;
                    device.channelConfig.sensor1LinkRelayStates &= ~0x01;
                }
                else
                    device.channelConfig.sensor1LinkRelayMask &= ~0x01;
                // Relays 2 to 5 follow with bits 0x02, 0x04, 0x08 and 0x10. Each touches only its
                // own bit, so bits above 0x10 keep whatever value they had.
                if(linkRelay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor1LinkRelayMask |= 0x02;
                    device.channelConfig.sensor1LinkRelayStates |= 0x02;
                }
                else if(linkRelay2Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor1LinkRelayMask |= 0x02;
                    device.channelConfig.sensor1LinkRelayStates &= ~0x02;
                }
                else
                    device.channelConfig.sensor1LinkRelayMask &= ~0x02;
                if(linkRelay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor1LinkRelayMask |= 0x04;
                    device.channelConfig.sensor1LinkRelayStates |= 0x04;
                }
                else if(linkRelay3Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor1LinkRelayMask |= 0x04;
                    device.channelConfig.sensor1LinkRelayStates &= ~0x04;
                }
                else
                    device.channelConfig.sensor1LinkRelayMask &= ~0x04;
                if(linkRelay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor1LinkRelayMask |= 0x08;
                    device.channelConfig.sensor1LinkRelayStates |= 0x08;
                }
                else if(linkRelay4Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor1LinkRelayMask |= 0x08;
                    device.channelConfig.sensor1LinkRelayStates &= ~0x08;
                }
                else
                    device.channelConfig.sensor1LinkRelayMask &= ~0x08;
                if(linkRelay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor1LinkRelayMask |= 0x10;
                    device.channelConfig.sensor1LinkRelayStates |= 0x10;
                }
                else if(linkRelay5Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor1LinkRelayMask |= 0x10;
                    device.channelConfig.sensor1LinkRelayStates &= ~0x10;
                }
                else
                    device.channelConfig.sensor1LinkRelayMask &= ~0x10;
                // Positions 0 to 3 store 1, 3, 5 and 10. The last position, or any other, stores
                // 0. These values must stay in step with the order of the delays array in onCreate
                // and with the matching switch in loadSettings.
                switch (linkDelayTime1Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor1LinkDelays[0] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor1LinkDelays[0] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor1LinkDelays[0] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor1LinkDelays[0] = 10;
                        break;
                    default:
                        device.channelConfig.sensor1LinkDelays[0] = 0;
                        break;
                }
                // Example: linkDelayTime2Spinner at position 4 stores 0 in sensor1LinkDelays[1].
                switch (linkDelayTime2Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor1LinkDelays[1] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor1LinkDelays[1] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor1LinkDelays[1] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor1LinkDelays[1] = 10;
                        break;
                    default:
                        device.channelConfig.sensor1LinkDelays[1] = 0;
                        break;
                }
                // Example: linkDelayTime3Spinner at position 2 stores 5 in sensor1LinkDelays[2].
                switch (linkDelayTime3Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor1LinkDelays[2] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor1LinkDelays[2] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor1LinkDelays[2] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor1LinkDelays[2] = 10;
                        break;
                    default:
                        device.channelConfig.sensor1LinkDelays[2] = 0;
                        break;
                }
                switch (linkDelayTime4Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor1LinkDelays[3] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor1LinkDelays[3] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor1LinkDelays[3] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor1LinkDelays[3] = 10;
                        break;
                    default:
                        device.channelConfig.sensor1LinkDelays[3] = 0;
                        break;
                }
                switch (linkDelayTime5Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor1LinkDelays[4] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor1LinkDelays[4] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor1LinkDelays[4] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor1LinkDelays[4] = 10;
                        break;
                    default:
                        device.channelConfig.sensor1LinkDelays[4] = 0;
                        break;
                }
                // Enable flags are saved as exactly 1 or 0, whatever positive value was loaded.
                if (linkOffEnableToggle.isChecked())
                    device.channelConfig.sensor1LinkOffEnabled = 1;
                else
                    device.channelConfig.sensor1LinkOffEnabled = 0;
                // Channel 1's link-off relays go to sensor1LinkOffRelayMask for enable and sensor1LinkOffRelayStates for state, using
                // the same three-position rule.
                if(linkOffRelay1Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor1LinkOffRelayMask |= 0x01;
                    device.channelConfig.sensor1LinkOffRelayStates |= 0x01;
                }
                else if(linkOffRelay1Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor1LinkOffRelayMask |= 0x01;
                    device.channelConfig.sensor1LinkOffRelayStates &= ~0x01;
                }
                else
                    device.channelConfig.sensor1LinkOffRelayMask &= ~0x01;
                // Example: link-off relay 2 at position 1, with sensor1LinkOffRelayMask 0x00 and
                // sensor1LinkOffRelayStates 0x00, saves 0x02 in both fields.
                if(linkOffRelay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor1LinkOffRelayMask |= 0x02;
                    device.channelConfig.sensor1LinkOffRelayStates |= 0x02;
                }
                else if(linkOffRelay2Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor1LinkOffRelayMask |= 0x02;
                    device.channelConfig.sensor1LinkOffRelayStates &= ~0x02;
                }
                else
                    device.channelConfig.sensor1LinkOffRelayMask &= ~0x02;
                if(linkOffRelay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor1LinkOffRelayMask |= 0x04;
                    device.channelConfig.sensor1LinkOffRelayStates |= 0x04;
                }
                else if(linkOffRelay3Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor1LinkOffRelayMask |= 0x04;
                    device.channelConfig.sensor1LinkOffRelayStates &= ~0x04;
                }
                else
                    device.channelConfig.sensor1LinkOffRelayMask &= ~0x04;
                if(linkOffRelay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor1LinkOffRelayMask |= 0x08;
                    device.channelConfig.sensor1LinkOffRelayStates |= 0x08;
                }
                else if(linkOffRelay4Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor1LinkOffRelayMask |= 0x08;
                    device.channelConfig.sensor1LinkOffRelayStates &= ~0x08;
                }
                else
                    device.channelConfig.sensor1LinkOffRelayMask &= ~0x08;
                if(linkOffRelay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor1LinkOffRelayMask |= 0x10;
                    device.channelConfig.sensor1LinkOffRelayStates |= 0x10;
                }
                else if(linkOffRelay5Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor1LinkOffRelayMask |= 0x10;
                    device.channelConfig.sensor1LinkOffRelayStates &= ~0x10;
                }
                else
                    device.channelConfig.sensor1LinkOffRelayMask &= ~0x10;
                // Channel 1's link-off delays are stored in sensor1LinkOffDelays using the same table.
                switch (linkOffDelayTime1Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor1LinkOffDelays[0] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor1LinkOffDelays[0] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor1LinkOffDelays[0] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor1LinkOffDelays[0] = 10;
                        break;
                    default:
                        device.channelConfig.sensor1LinkOffDelays[0] = 0;
                        break;
                }
                // Example: linkOffDelayTime2Spinner at position 3 stores 10 in
                // sensor1LinkOffDelays[1].
                switch (linkOffDelayTime2Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor1LinkOffDelays[1] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor1LinkOffDelays[1] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor1LinkOffDelays[1] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor1LinkOffDelays[1] = 10;
                        break;
                    default:
                        device.channelConfig.sensor1LinkOffDelays[1] = 0;
                        break;
                }
                switch (linkOffDelayTime3Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor1LinkOffDelays[2] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor1LinkOffDelays[2] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor1LinkOffDelays[2] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor1LinkOffDelays[2] = 10;
                        break;
                    default:
                        device.channelConfig.sensor1LinkOffDelays[2] = 0;
                        break;
                }
                switch (linkOffDelayTime4Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor1LinkOffDelays[3] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor1LinkOffDelays[3] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor1LinkOffDelays[3] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor1LinkOffDelays[3] = 10;
                        break;
                    default:
                        device.channelConfig.sensor1LinkOffDelays[3] = 0;
                        break;
                }
                switch (linkOffDelayTime5Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor1LinkOffDelays[4] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor1LinkOffDelays[4] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor1LinkOffDelays[4] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor1LinkOffDelays[4] = 10;
                        break;
                    default:
                        device.channelConfig.sensor1LinkOffDelays[4] = 0;
                        break;
                }
                // Both stamps of channel 1 receive the same selected camera id, while loading
                // reads only sensor1LinkCameraId. A value of 0 stores no link. An id that matched no listed
                // camera is still written back as it was read.
                device.channelConfig.sensor1LinkOffCameraId = device.channelConfig.sensor1LinkCameraId = selectedCameraId;
                // Ends channel 1, so channel 2's fields are not overwritten with channel 1's
                // widget values.
                break;

            // Channel 2 writes sensor2Name, bit 0x02, sensor2LinkEnabled with sensor2LinkRelayMask, sensor2LinkRelayStates and sensor2LinkDelays, and sensor2LinkOffEnabled with
            // sensor2LinkOffRelayMask, sensor2LinkOffRelayStates and sensor2LinkOffDelays, mirroring case 2 of loadSettings.
            case 2:
                // Same trimming as channel 1, applied to sensor2Name.
                device.channelConfig.sensor2Name = nameEdit.getText().toString().trim();
                // Example: modeB 0x07 becomes 0x05 when the toggle is checked. Bits 0x01 and 0x04,
                // which belong to the other channels, are kept.
                if (ncNoToggle.isChecked())
                    device.channelConfig.modeB &= ~0x02;
                else
                    device.channelConfig.modeB |= 0x02;
                // Example: modeC 0x00 becomes 0x02 when the toggle is checked.
                if (triggerOnToggle.isChecked())
                    device.channelConfig.modeC |= 0x02;
                else
                    device.channelConfig.modeC &= ~0x02;
                if (linkEnableToggle.isChecked())
                    device.channelConfig.sensor2LinkEnabled = 1;
                else
                    device.channelConfig.sensor2LinkEnabled = 0;
                // Example: relay 1 at position 1, with sensor2LinkRelayMask 0x00 and
                // sensor2LinkRelayStates 0x00, saves 0x01 in both fields.
                if(linkRelay1Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor2LinkRelayMask |= 0x01;
                    device.channelConfig.sensor2LinkRelayStates |= 0x01;
                }
                else if(linkRelay1Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor2LinkRelayMask |= 0x01;
                    device.channelConfig.sensor2LinkRelayStates &= ~0x01;
                }
                else
                    device.channelConfig.sensor2LinkRelayMask &= ~0x01;
                if(linkRelay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor2LinkRelayMask |= 0x02;
                    device.channelConfig.sensor2LinkRelayStates |= 0x02;
                }
                else if(linkRelay2Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor2LinkRelayMask |= 0x02;
                    device.channelConfig.sensor2LinkRelayStates &= ~0x02;
                }
                else
                    device.channelConfig.sensor2LinkRelayMask &= ~0x02;
                if(linkRelay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor2LinkRelayMask |= 0x04;
                    device.channelConfig.sensor2LinkRelayStates |= 0x04;
                }
                else if(linkRelay3Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor2LinkRelayMask |= 0x04;
                    device.channelConfig.sensor2LinkRelayStates &= ~0x04;
                }
                else
                    device.channelConfig.sensor2LinkRelayMask &= ~0x04;
                if(linkRelay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor2LinkRelayMask |= 0x08;
                    device.channelConfig.sensor2LinkRelayStates |= 0x08;
                }
                else if(linkRelay4Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor2LinkRelayMask |= 0x08;
                    device.channelConfig.sensor2LinkRelayStates &= ~0x08;
                }
                else
                    device.channelConfig.sensor2LinkRelayMask &= ~0x08;
                if(linkRelay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor2LinkRelayMask |= 0x10;
                    device.channelConfig.sensor2LinkRelayStates |= 0x10;
                }
                else if(linkRelay5Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor2LinkRelayMask |= 0x10;
                    device.channelConfig.sensor2LinkRelayStates &= ~0x10;
                }
                else
                    device.channelConfig.sensor2LinkRelayMask &= ~0x10;
                // Example: linkDelayTime1Spinner at position 0 stores 1 in sensor2LinkDelays[0].
                switch (linkDelayTime1Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor2LinkDelays[0] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor2LinkDelays[0] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor2LinkDelays[0] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor2LinkDelays[0] = 10;
                        break;
                    default:
                        device.channelConfig.sensor2LinkDelays[0] = 0;
                        break;
                }
                switch (linkDelayTime2Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor2LinkDelays[1] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor2LinkDelays[1] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor2LinkDelays[1] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor2LinkDelays[1] = 10;
                        break;
                    default:
                        device.channelConfig.sensor2LinkDelays[1] = 0;
                        break;
                }
                switch (linkDelayTime3Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor2LinkDelays[2] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor2LinkDelays[2] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor2LinkDelays[2] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor2LinkDelays[2] = 10;
                        break;
                    default:
                        device.channelConfig.sensor2LinkDelays[2] = 0;
                        break;
                }
                switch (linkDelayTime4Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor2LinkDelays[3] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor2LinkDelays[3] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor2LinkDelays[3] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor2LinkDelays[3] = 10;
                        break;
                    default:
                        device.channelConfig.sensor2LinkDelays[3] = 0;
                        break;
                }
                switch (linkDelayTime5Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor2LinkDelays[4] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor2LinkDelays[4] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor2LinkDelays[4] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor2LinkDelays[4] = 10;
                        break;
                    default:
                        device.channelConfig.sensor2LinkDelays[4] = 0;
                        break;
                }
                if (linkOffEnableToggle.isChecked())
                    device.channelConfig.sensor2LinkOffEnabled = 1;
                else
                    device.channelConfig.sensor2LinkOffEnabled = 0;
                // Channel 2's link-off relays use the same three-position encoding as channel 1's.
                if(linkOffRelay1Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor2LinkOffRelayMask |= 0x01;
                    device.channelConfig.sensor2LinkOffRelayStates |= 0x01;
                }
                else if(linkOffRelay1Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor2LinkOffRelayMask |= 0x01;
                    device.channelConfig.sensor2LinkOffRelayStates &= ~0x01;
                }
                else
                    device.channelConfig.sensor2LinkOffRelayMask &= ~0x01;
                if(linkOffRelay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor2LinkOffRelayMask |= 0x02;
                    device.channelConfig.sensor2LinkOffRelayStates |= 0x02;
                }
                else if(linkOffRelay2Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor2LinkOffRelayMask |= 0x02;
                    device.channelConfig.sensor2LinkOffRelayStates &= ~0x02;
                }
                else
                    device.channelConfig.sensor2LinkOffRelayMask &= ~0x02;
                if(linkOffRelay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor2LinkOffRelayMask |= 0x04;
                    device.channelConfig.sensor2LinkOffRelayStates |= 0x04;
                }
                else if(linkOffRelay3Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor2LinkOffRelayMask |= 0x04;
                    device.channelConfig.sensor2LinkOffRelayStates &= ~0x04;
                }
                else
                    device.channelConfig.sensor2LinkOffRelayMask &= ~0x04;
                if(linkOffRelay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor2LinkOffRelayMask |= 0x08;
                    device.channelConfig.sensor2LinkOffRelayStates |= 0x08;
                }
                else if(linkOffRelay4Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor2LinkOffRelayMask |= 0x08;
                    device.channelConfig.sensor2LinkOffRelayStates &= ~0x08;
                }
                else
                    device.channelConfig.sensor2LinkOffRelayMask &= ~0x08;
                if(linkOffRelay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor2LinkOffRelayMask |= 0x10;
                    device.channelConfig.sensor2LinkOffRelayStates |= 0x10;
                }
                else if(linkOffRelay5Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor2LinkOffRelayMask |= 0x10;
                    device.channelConfig.sensor2LinkOffRelayStates &= ~0x10;
                }
                else
                    device.channelConfig.sensor2LinkOffRelayMask &= ~0x10;
                // Channel 2's link-off delays use the same table: positions 0 to 3 store 1, 3, 5
                // and 10, and anything else stores 0.
                switch (linkOffDelayTime1Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor2LinkOffDelays[0] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor2LinkOffDelays[0] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor2LinkOffDelays[0] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor2LinkOffDelays[0] = 10;
                        break;
                    default:
                        device.channelConfig.sensor2LinkOffDelays[0] = 0;
                        break;
                }
                switch (linkOffDelayTime2Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor2LinkOffDelays[1] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor2LinkOffDelays[1] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor2LinkOffDelays[1] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor2LinkOffDelays[1] = 10;
                        break;
                    default:
                        device.channelConfig.sensor2LinkOffDelays[1] = 0;
                        break;
                }
                switch (linkOffDelayTime3Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor2LinkOffDelays[2] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor2LinkOffDelays[2] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor2LinkOffDelays[2] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor2LinkOffDelays[2] = 10;
                        break;
                    default:
                        device.channelConfig.sensor2LinkOffDelays[2] = 0;
                        break;
                }
                switch (linkOffDelayTime4Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor2LinkOffDelays[3] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor2LinkOffDelays[3] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor2LinkOffDelays[3] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor2LinkOffDelays[3] = 10;
                        break;
                    default:
                        device.channelConfig.sensor2LinkOffDelays[3] = 0;
                        break;
                }
                switch (linkOffDelayTime5Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor2LinkOffDelays[4] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor2LinkOffDelays[4] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor2LinkOffDelays[4] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor2LinkOffDelays[4] = 10;
                        break;
                    default:
                        device.channelConfig.sensor2LinkOffDelays[4] = 0;
                        break;
                }
                // Both of channel 2's stamps receive the selected id, while loading reads only
                // sensor2LinkCameraId.
                device.channelConfig.sensor2LinkOffCameraId = device.channelConfig.sensor2LinkCameraId = selectedCameraId;
                // Ends channel 2.
                break;

            // Channel 3 writes sensor3Name, bit 0x04, sensor3LinkEnabled with sensor3LinkRelayMask, sensor3LinkRelayStates and sensor3LinkDelays, and sensor3LinkOffEnabled with
            // sensor3LinkOffRelayMask, sensor3LinkOffRelayStates and sensor3LinkOffDelays, mirroring case 3 of loadSettings.
            case 3:
                // sensor3Name is saved trimmed, so "  hall " is stored as "hall".
                device.channelConfig.sensor3Name = nameEdit.getText().toString().trim();
                // Example: modeB 0x00 becomes 0x04 when the toggle is unchecked.
                if (ncNoToggle.isChecked())
                    device.channelConfig.modeB &= ~0x04;
                else
                    device.channelConfig.modeB |= 0x04;
                // Example: modeC 0x05 becomes 0x01 when the toggle is unchecked.
                if (triggerOnToggle.isChecked())
                    device.channelConfig.modeC |= 0x04;
                else
                    device.channelConfig.modeC &= ~0x04;
                if (linkEnableToggle.isChecked())
                    device.channelConfig.sensor3LinkEnabled = 1;
                else
                    device.channelConfig.sensor3LinkEnabled = 0;
                // Example: relay 1 at position 2, with sensor3LinkRelayMask 0x01 and
                // sensor3LinkRelayStates 0x01, saves a mask of 0x01 and states of 0x00.
                if(linkRelay1Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor3LinkRelayMask |= 0x01;
                    device.channelConfig.sensor3LinkRelayStates |= 0x01;
                }
                else if(linkRelay1Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor3LinkRelayMask |= 0x01;
                    device.channelConfig.sensor3LinkRelayStates &= ~0x01;
                }
                else
                    device.channelConfig.sensor3LinkRelayMask &= ~0x01;
                if(linkRelay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor3LinkRelayMask |= 0x02;
                    device.channelConfig.sensor3LinkRelayStates |= 0x02;
                }
                else if(linkRelay2Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor3LinkRelayMask |= 0x02;
                    device.channelConfig.sensor3LinkRelayStates &= ~0x02;
                }
                else
                    device.channelConfig.sensor3LinkRelayMask &= ~0x02;
                if(linkRelay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor3LinkRelayMask |= 0x04;
                    device.channelConfig.sensor3LinkRelayStates |= 0x04;
                }
                else if(linkRelay3Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor3LinkRelayMask |= 0x04;
                    device.channelConfig.sensor3LinkRelayStates &= ~0x04;
                }
                else
                    device.channelConfig.sensor3LinkRelayMask &= ~0x04;
                if(linkRelay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor3LinkRelayMask |= 0x08;
                    device.channelConfig.sensor3LinkRelayStates |= 0x08;
                }
                else if(linkRelay4Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor3LinkRelayMask |= 0x08;
                    device.channelConfig.sensor3LinkRelayStates &= ~0x08;
                }
                else
                    device.channelConfig.sensor3LinkRelayMask &= ~0x08;
                if(linkRelay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor3LinkRelayMask |= 0x10;
                    device.channelConfig.sensor3LinkRelayStates |= 0x10;
                }
                else if(linkRelay5Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor3LinkRelayMask |= 0x10;
                    device.channelConfig.sensor3LinkRelayStates &= ~0x10;
                }
                else
                    device.channelConfig.sensor3LinkRelayMask &= ~0x10;
                // Example: linkDelayTime1Spinner at position 1 stores 3 in sensor3LinkDelays[0].
                switch (linkDelayTime1Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor3LinkDelays[0] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor3LinkDelays[0] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor3LinkDelays[0] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor3LinkDelays[0] = 10;
                        break;
                    default:
                        device.channelConfig.sensor3LinkDelays[0] = 0;
                        break;
                }
                switch (linkDelayTime2Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor3LinkDelays[1] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor3LinkDelays[1] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor3LinkDelays[1] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor3LinkDelays[1] = 10;
                        break;
                    default:
                        device.channelConfig.sensor3LinkDelays[1] = 0;
                        break;
                }
                switch (linkDelayTime3Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor3LinkDelays[2] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor3LinkDelays[2] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor3LinkDelays[2] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor3LinkDelays[2] = 10;
                        break;
                    default:
                        device.channelConfig.sensor3LinkDelays[2] = 0;
                        break;
                }
                switch (linkDelayTime4Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor3LinkDelays[3] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor3LinkDelays[3] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor3LinkDelays[3] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor3LinkDelays[3] = 10;
                        break;
                    default:
                        device.channelConfig.sensor3LinkDelays[3] = 0;
                        break;
                }
                switch (linkDelayTime5Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor3LinkDelays[4] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor3LinkDelays[4] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor3LinkDelays[4] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor3LinkDelays[4] = 10;
                        break;
                    default:
                        device.channelConfig.sensor3LinkDelays[4] = 0;
                        break;
                }
                if (linkOffEnableToggle.isChecked())
                    device.channelConfig.sensor3LinkOffEnabled = 1;
                else
                    device.channelConfig.sensor3LinkOffEnabled = 0;
                // Channel 3's link-off relays use the same encoding as the other channels.
                if(linkOffRelay1Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor3LinkOffRelayMask |= 0x01;
                    device.channelConfig.sensor3LinkOffRelayStates |= 0x01;
                }
                else if(linkOffRelay1Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor3LinkOffRelayMask |= 0x01;
                    device.channelConfig.sensor3LinkOffRelayStates &= ~0x01;
                }
                else
                    device.channelConfig.sensor3LinkOffRelayMask &= ~0x01;
                if(linkOffRelay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor3LinkOffRelayMask |= 0x02;
                    device.channelConfig.sensor3LinkOffRelayStates |= 0x02;
                }
                else if(linkOffRelay2Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor3LinkOffRelayMask |= 0x02;
                    device.channelConfig.sensor3LinkOffRelayStates &= ~0x02;
                }
                else
                    device.channelConfig.sensor3LinkOffRelayMask &= ~0x02;
                if(linkOffRelay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor3LinkOffRelayMask |= 0x04;
                    device.channelConfig.sensor3LinkOffRelayStates |= 0x04;
                }
                else if(linkOffRelay3Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor3LinkOffRelayMask |= 0x04;
                    device.channelConfig.sensor3LinkOffRelayStates &= ~0x04;
                }
                else
                    device.channelConfig.sensor3LinkOffRelayMask &= ~0x04;
                if(linkOffRelay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor3LinkOffRelayMask |= 0x08;
                    device.channelConfig.sensor3LinkOffRelayStates |= 0x08;
                }
                else if(linkOffRelay4Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor3LinkOffRelayMask |= 0x08;
                    device.channelConfig.sensor3LinkOffRelayStates &= ~0x08;
                }
                else
                    device.channelConfig.sensor3LinkOffRelayMask &= ~0x08;
                if(linkOffRelay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.channelConfig.sensor3LinkOffRelayMask |= 0x10;
                    device.channelConfig.sensor3LinkOffRelayStates |= 0x10;
                }
                else if(linkOffRelay5Spinner.getSelectedItemPosition() == 2)
                {
                    device.channelConfig.sensor3LinkOffRelayMask |= 0x10;
                    device.channelConfig.sensor3LinkOffRelayStates &= ~0x10;
                }
                else
                    device.channelConfig.sensor3LinkOffRelayMask &= ~0x10;
                // Example: linkOffDelayTime1Spinner at position 4 stores 0 in
                // sensor3LinkOffDelays[0].
                switch (linkOffDelayTime1Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor3LinkOffDelays[0] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor3LinkOffDelays[0] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor3LinkOffDelays[0] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor3LinkOffDelays[0] = 10;
                        break;
                    default:
                        device.channelConfig.sensor3LinkOffDelays[0] = 0;
                        break;
                }
                switch (linkOffDelayTime2Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor3LinkOffDelays[1] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor3LinkOffDelays[1] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor3LinkOffDelays[1] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor3LinkOffDelays[1] = 10;
                        break;
                    default:
                        device.channelConfig.sensor3LinkOffDelays[1] = 0;
                        break;
                }
                switch (linkOffDelayTime3Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor3LinkOffDelays[2] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor3LinkOffDelays[2] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor3LinkOffDelays[2] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor3LinkOffDelays[2] = 10;
                        break;
                    default:
                        device.channelConfig.sensor3LinkOffDelays[2] = 0;
                        break;
                }
                switch (linkOffDelayTime4Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor3LinkOffDelays[3] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor3LinkOffDelays[3] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor3LinkOffDelays[3] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor3LinkOffDelays[3] = 10;
                        break;
                    default:
                        device.channelConfig.sensor3LinkOffDelays[3] = 0;
                        break;
                }
                switch (linkOffDelayTime5Spinner.getSelectedItemPosition()) {
                    case 0:
                        device.channelConfig.sensor3LinkOffDelays[4] = 1;
                        break;
                    case 1:
                        device.channelConfig.sensor3LinkOffDelays[4] = 3;
                        break;
                    case 2:
                        device.channelConfig.sensor3LinkOffDelays[4] = 5;
                        break;
                    case 3:
                        device.channelConfig.sensor3LinkOffDelays[4] = 10;
                        break;
                    default:
                        device.channelConfig.sensor3LinkOffDelays[4] = 0;
                        break;
                }
                // Both of channel 3's stamps receive the selected id, while loading reads only
                // sensor3LinkCameraId.
                device.channelConfig.sensor3LinkOffCameraId = device.channelConfig.sensor3LinkCameraId = selectedCameraId;
                // Ends channel 3.
                break;
        }

        // The record is returned whole under "DEVICE", including the channels this screen did not
        // touch.
        Intent intent = new Intent();
        // The key matches the one onCreate reads, so the caller can read the edited record back
        // under "DEVICE".
        intent.putExtra("DEVICE", device);
        // The result is set before finish, so it is the one the caller's onActivityResult
        // receives.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only the new orientation is recorded; nothing is laid out again here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The super call keeps the base Activity's own configuration handling.
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation)
            orientation = newConfig.orientation;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. The views are bound before anything touches them, the camera
        // arrays are filled before refreshCameraList, and the adapters are set before
        // loadSettings.
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_user_homeguardbox_setting_sensor);

        // Missing extras give a null node, kind 0 and deviceNo 0, which select the placeholder
        // camera list below.
        node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
        // kind decides both which node list is searched for cameras and whether onResume connects
        // and onPause disconnects.
        kind = getIntent().getIntExtra("KIND", 0);
        // A record that is passed in is edited in place, and onBackPressed returns this same
        // object.
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        // deviceNo selects the channel in loadSettings, in the stored camera link read below and
        // in onBackPressed. All three switches must agree.
        deviceNo = getIntent().getIntExtra("DEVICE_NO", 0);
        // This fallback record keeps every later read of device from meeting null.
        if (device == null)
            device = new DeviceRecord((short) 27);

        // Eight camera slots match the eight row, label and check box ids bound below. cameraCount
        // must never exceed this.
        cameraLayouts = new LinearLayout[8];
        // Parallel to cameraLayouts, with index i belonging to the same row.
        cameraLabels = new TextView[8];
        cameraChecks = new CheckBox[8];

        // Each cast must match the view type in the layout. A mismatch throws ClassCastException
        // here, during onCreate.
        nameEdit = (EditTextByteLength)findViewById(R.id.editName_user_homeguardbox_setting_sensor);
        ncNoToggle = (ToggleButton)findViewById(R.id.togglebtnNCNO_user_homeguardbox_setting_sensor);
        triggerOnToggle = (ToggleButton)findViewById(R.id.togglebtnTriggleOn_user_homeguardbox_setting_sensor);
        linkRelayTitle = (TextView)findViewById(R.id.txtLinkRelayTitle_user_homeguardbox_setting_sensor);
        linkEnableToggle = (ToggleButton)findViewById(R.id.togglebtnLinkEnable_user_homeguardbox_setting_sensor);
        linkRelay1Layout = (LinearLayout)findViewById(R.id.llayoutLinkRelay1_user_homeguardbox_setting_sensor);
        linkRelay2Layout = (LinearLayout)findViewById(R.id.llayoutLinkRelay2_user_homeguardbox_setting_sensor);
        linkRelay3Layout = (LinearLayout)findViewById(R.id.llayoutLinkRelay3_user_homeguardbox_setting_sensor);
        linkRelay4Layout = (LinearLayout)findViewById(R.id.llayoutLinkRelay4_user_homeguardbox_setting_sensor);
        linkRelay5Layout = (LinearLayout)findViewById(R.id.llayoutLinkRelay5_user_homeguardbox_setting_sensor);
        linkDelayTime1Layout = (LinearLayout)findViewById(R.id.llayoutLinkRelayDelayTime1_user_homeguardbox_setting_sensor);
        linkDelayTime2Layout = (LinearLayout)findViewById(R.id.llayoutLinkRelayDelayTime2_user_homeguardbox_setting_sensor);
        linkDelayTime3Layout = (LinearLayout)findViewById(R.id.llayoutLinkRelayDelayTime3_user_homeguardbox_setting_sensor);
        linkDelayTime4Layout = (LinearLayout)findViewById(R.id.llayoutLinkRelayDelayTime4_user_homeguardbox_setting_sensor);
        linkDelayTime5Layout = (LinearLayout)findViewById(R.id.llayoutLinkRelayDelayTime5_user_homeguardbox_setting_sensor);
        linkRelay1Label = (TextView)findViewById(R.id.txtLinkRelay1_user_homeguardbox_setting_sensor);
        linkRelay2Label = (TextView)findViewById(R.id.txtLinkRelay2_user_homeguardbox_setting_sensor);
        linkRelay3Label = (TextView)findViewById(R.id.txtLinkRelay3_user_homeguardbox_setting_sensor);
        relay4Label = (TextView)findViewById(R.id.txtLinkRelay4_user_homeguardbox_setting_sensor);
        relay5Label = (TextView)findViewById(R.id.txtLinkRelay5_user_homeguardbox_setting_sensor);
        linkRelay1Spinner = (Spinner)findViewById(R.id.spinLinkRelay1_user_homeguardbox_setting_sensor);
        linkRelay2Spinner = (Spinner)findViewById(R.id.spinLinkRelay2_user_homeguardbox_setting_sensor);
        linkRelay3Spinner = (Spinner)findViewById(R.id.spinLinkRelay3_user_homeguardbox_setting_sensor);
        linkRelay4Spinner = (Spinner)findViewById(R.id.spinLinkRelay4_user_homeguardbox_setting_sensor);
        linkRelay5Spinner = (Spinner)findViewById(R.id.spinLinkRelay5_user_homeguardbox_setting_sensor);
        linkDelayTime1Spinner = (Spinner)findViewById(R.id.spinLinkRelayDelayTime1_user_homeguardbox_setting_sensor);
        linkDelayTime2Spinner = (Spinner)findViewById(R.id.spinLinkRelayDelayTime2_user_homeguardbox_setting_sensor);
        linkDelayTime3Spinner = (Spinner)findViewById(R.id.spinLinkRelayDelayTime3_user_homeguardbox_setting_sensor);
        linkDelayTime4Spinner = (Spinner)findViewById(R.id.spinLinkRelayDelayTime4_user_homeguardbox_setting_sensor);
        linkDelayTime5Spinner = (Spinner)findViewById(R.id.spinLinkRelayDelayTime5_user_homeguardbox_setting_sensor);

        // The link-off views use ids spelled with "Linkoff". Each must pair with the link-off
        // field of the same number.
        linkOffRelayTitle = (TextView)findViewById(R.id.txtLinkoffRelayTitle_user_homeguardbox_setting_sensor);
        linkOffEnableToggle = (ToggleButton)findViewById(R.id.togglebtnLinkoffEnable_user_homeguardbox_setting_sensor);
        linkOffRelay1Layout = (LinearLayout)findViewById(R.id.llayoutLinkoffRelay1_user_homeguardbox_setting_sensor);
        linkOffRelay2Layout = (LinearLayout)findViewById(R.id.llayoutLinkoffRelay2_user_homeguardbox_setting_sensor);
        linkOffRelay3Layout = (LinearLayout)findViewById(R.id.llayoutLinkoffRelay3_user_homeguardbox_setting_sensor);
        linkOffRelay4Layout = (LinearLayout)findViewById(R.id.llayoutLinkoffRelay4_user_homeguardbox_setting_sensor);
        linkOffRelay5Layout = (LinearLayout)findViewById(R.id.llayoutLinkoffRelay5_user_homeguardbox_setting_sensor);
        linkOffDelayTime1Layout = (LinearLayout)findViewById(R.id.llayoutLinkoffRelayDelayTime1_user_homeguardbox_setting_sensor);
        linkOffDelayTime2Layout = (LinearLayout)findViewById(R.id.llayoutLinkoffRelayDelayTime2_user_homeguardbox_setting_sensor);
        linkOffDelayTime3Layout = (LinearLayout)findViewById(R.id.llayoutLinkoffRelayDelayTime3_user_homeguardbox_setting_sensor);
        linkOffDelayTime4Layout = (LinearLayout)findViewById(R.id.llayoutLinkoffRelayDelayTime4_user_homeguardbox_setting_sensor);
        linkOffDelayTime5Layout = (LinearLayout)findViewById(R.id.llayoutLinkoffRelayDelayTime5_user_homeguardbox_setting_sensor);
        linkOffRelay1Label = (TextView)findViewById(R.id.txtLinkoffRelay1_user_homeguardbox_setting_sensor);
        linkOffRelay2Label = (TextView)findViewById(R.id.txtLinkoffRelay2_user_homeguardbox_setting_sensor);
        linkOffRelay3Label = (TextView)findViewById(R.id.txtLinkoffRelay3_user_homeguardbox_setting_sensor);
        linkOffRelay4Label = (TextView)findViewById(R.id.txtLinkoffRelay4_user_homeguardbox_setting_sensor);
        linkOffRelay5Label = (TextView)findViewById(R.id.txtLinkoffRelay5_user_homeguardbox_setting_sensor);
        linkOffRelay1Spinner = (Spinner)findViewById(R.id.spinLinkoffRelay1_user_homeguardbox_setting_sensor);
        linkOffRelay2Spinner = (Spinner)findViewById(R.id.spinLinkoffRelay2_user_homeguardbox_setting_sensor);
        linkOffRelay3Spinner = (Spinner)findViewById(R.id.spinLinkoffRelay3_user_homeguardbox_setting_sensor);
        linkOffRelay4Spinner = (Spinner)findViewById(R.id.spinLinkoffRelay4_user_homeguardbox_setting_sensor);
        linkOffRelay5Spinner = (Spinner)findViewById(R.id.spinLinkoffRelay5_user_homeguardbox_setting_sensor);
        linkOffDelayTime1Spinner = (Spinner)findViewById(R.id.spinLinkoffRelayDelayTime1_user_homeguardbox_setting_sensor);
        linkOffDelayTime2Spinner = (Spinner)findViewById(R.id.spinLinkoffRelayDelayTime2_user_homeguardbox_setting_sensor);
        linkOffDelayTime3Spinner = (Spinner)findViewById(R.id.spinLinkoffRelayDelayTime3_user_homeguardbox_setting_sensor);
        linkOffDelayTime4Spinner = (Spinner)findViewById(R.id.spinLinkoffRelayDelayTime4_user_homeguardbox_setting_sensor);
        linkOffDelayTime5Spinner = (Spinner)findViewById(R.id.spinLinkoffRelayDelayTime5_user_homeguardbox_setting_sensor);

        cameraTitle = (TextView)findViewById(R.id.txtLinkCameraTitle_user_homeguardbox_setting_sensor);
        // Array index i is bound to the view ids numbered i + 1, so cameraLayouts[0] is the
        // Camera1 row.
        cameraLayouts[0] = (LinearLayout)findViewById(R.id.llayoutLinkCamera1_user_homeguardbox_setting_sensor);
        cameraLayouts[1] = (LinearLayout)findViewById(R.id.llayoutLinkCamera2_user_homeguardbox_setting_sensor);
        cameraLayouts[2] = (LinearLayout)findViewById(R.id.llayoutLinkCamera3_user_homeguardbox_setting_sensor);
        cameraLayouts[3] = (LinearLayout)findViewById(R.id.llayoutLinkCamera4_user_homeguardbox_setting_sensor);
        cameraLayouts[4] = (LinearLayout)findViewById(R.id.llayoutLinkCamera5_user_homeguardbox_setting_sensor);
        cameraLayouts[5] = (LinearLayout)findViewById(R.id.llayoutLinkCamera6_user_homeguardbox_setting_sensor);
        cameraLayouts[6] = (LinearLayout)findViewById(R.id.llayoutLinkCamera7_user_homeguardbox_setting_sensor);
        cameraLayouts[7] = (LinearLayout)findViewById(R.id.llayoutLinkCamera8_user_homeguardbox_setting_sensor);
        cameraLabels[0] = (TextView)findViewById(R.id.txtLinkCamera1_user_homeguardbox_setting_sensor);
        cameraLabels[1] = (TextView)findViewById(R.id.txtLinkCamera2_user_homeguardbox_setting_sensor);
        cameraLabels[2] = (TextView)findViewById(R.id.txtLinkCamera3_user_homeguardbox_setting_sensor);
        cameraLabels[3] = (TextView)findViewById(R.id.txtLinkCamera4_user_homeguardbox_setting_sensor);
        cameraLabels[4] = (TextView)findViewById(R.id.txtLinkCamera5_user_homeguardbox_setting_sensor);
        cameraLabels[5] = (TextView)findViewById(R.id.txtLinkCamera6_user_homeguardbox_setting_sensor);
        cameraLabels[6] = (TextView)findViewById(R.id.txtLinkCamera7_user_homeguardbox_setting_sensor);
        cameraLabels[7] = (TextView)findViewById(R.id.txtLinkCamera8_user_homeguardbox_setting_sensor);
        cameraChecks[0] = (CheckBox)findViewById(R.id.chkLinkCamera1_user_homeguardbox_setting_sensor);
        cameraChecks[1] = (CheckBox)findViewById(R.id.chkLinkCamera2_user_homeguardbox_setting_sensor);
        cameraChecks[2] = (CheckBox)findViewById(R.id.chkLinkCamera3_user_homeguardbox_setting_sensor);
        cameraChecks[3] = (CheckBox)findViewById(R.id.chkLinkCamera4_user_homeguardbox_setting_sensor);
        cameraChecks[4] = (CheckBox)findViewById(R.id.chkLinkCamera5_user_homeguardbox_setting_sensor);
        cameraChecks[5] = (CheckBox)findViewById(R.id.chkLinkCamera6_user_homeguardbox_setting_sensor);
        cameraChecks[6] = (CheckBox)findViewById(R.id.chkLinkCamera7_user_homeguardbox_setting_sensor);
        cameraChecks[7] = (CheckBox)findViewById(R.id.chkLinkCamera8_user_homeguardbox_setting_sensor);

        // The back image is kept as a local. Only its click listener, attached near the end of
        // onCreate, refers to it.
        ImageView back = (ImageView)findViewById(R.id.imgBack_user_homeguardbox_setting_sensor);

        // The name is limited by its encoded length of 31 bytes, not by a count of characters.
        nameEdit.setMaxByteLength(31);

        // The flag starts cleared so the first onResume does not close the screen.
        pendingFinish = false;
        // Sized to the eight rows. Both arrays are written at index cameraCount below, which stays
        // under 8 during each write.
        cameraIds = new long[8];
        cameraNames = new String[8];
        // Both branches below set cameraCount again.
        cameraCount = 0;

        // The alert's negative button finishes with -77 from the start. The 118 and 126 handlers
        // set the same listener again before showing the alert.
        dialog = new DialogManager(this);
        dialog.setNegativeListener(dialogListener);
        // Constructed here but registered only in onResume.
        foregroundReceiver = new Receive_Foreground(this);

        // The real list needs a connection kind, a node and a channel. Without all three, eight
        // placeholder cameras are offered instead.
        if (kind != 0 && node != null && deviceNo != 0)
        {
            // Reset here as well, so the count starts from zero before matching.
            cameraCount = 0;
            selectedCameraId = 0;
            // Stays null for a kind outside 1 to 3, which skips the matching loop.
            ArrayList<DeviceRecord> cameras;
            // Which list of the node holds the candidate cameras depends on kind. Any other kind
            // gives no list, so cameraCount stays 0 and the camera section is hidden.
            switch (kind) {
                case 1:
                    cameras = node.lineItems;
                    break;
                case 2:
                    cameras = node.history;
                    break;
                case 3:
                    cameras = node.frames;
                    break;
                default:
                    cameras = null;
                    break;
            }
            // The current link is read from sensor1LinkCameraId, sensor2LinkCameraId or sensor3LinkCameraId depending on the channel. A
            // deviceNo outside 1 to 3 leaves it at 0.
            switch (deviceNo) {
                case 1:
                    selectedCameraId = device.channelConfig.sensor1LinkCameraId;
                    break;
                case 2:
                    selectedCameraId = device.channelConfig.sensor2LinkCameraId;
                    break;
                case 3:
                    selectedCameraId = device.channelConfig.sensor3LinkCameraId;
                    break;
            }
            // Only list the linked cameras that the node still knows about
            if (cameras != null) {
                // cameraIds holds up to eight camera stamps, and a zero entry is an empty slot. Each
                // non-zero stamp is matched against the record macAddress, and the first matching
                // record wins. cameraCount therefore grows by at most one per slot and never
                // passes 8. A stamp with no matching record is left out of the list. A stamp that
                // appears twice in cameraIds is listed twice.
                for (int i = 0; i < 8; i++) {
                    // Read from the channel config's own cameraIds, not from this screen's
                    // cameraIds field of the same name.
                    long stamp = device.channelConfig.cameraIds[i];
                    if (stamp != 0) {
                        // An empty node list matches nothing, so every stamp is left out.
                        for (DeviceRecord record : cameras) {
                            // Example: stamps 0x11, 0, 0x22 and then five zeros, with a node list
                            // holding only a record of macAddress 0x22, give cameraCount 1 and
                            // cameraIds[0] = 0x22.
                            if (record.macAddress == stamp) {
                                // record.macAddress equals the stamp here, so the listed id is the
                                // stored stamp itself.
                                cameraIds[cameraCount] = record.macAddress;
                                cameraNames[cameraCount] = record.name;
                                cameraCount++;
                                break;
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // In the placeholder list the ids run from 1 to 8, while the names use the zero-based
            // index. Id 1 shows as "LinkCamera0" and id 8 as "LinkCamera7".
            cameraCount = 8;
            // Fills all eight slots, so every row appears.
            for (int i = 0; i< 8; i++)
            {
                cameraIds[i] = i + 1;
                cameraNames[i] = "LinkCamera" + Integer.toString(i);
            }
            // Reset before the channel's stored link is read.
            selectedCameraId = 0;
            // device was already replaced above if missing, so this branch always runs.
            if (device != null)
            {
                // With placeholders, a stored link id of 1 to 8 checks one row. Any other non-zero
                // id checks none, but it is kept and saved back.
                switch (deviceNo) {
                    case 1:
                        selectedCameraId = device.channelConfig.sensor1LinkCameraId;
                        break;
                    case 2:
                        selectedCameraId = device.channelConfig.sensor2LinkCameraId;
                        break;
                    case 3:
                        selectedCameraId = device.channelConfig.sensor3LinkCameraId;
                        break;
                }
            }
        }

        // The position order is fixed by the load and save code. Position 0 leaves the relay out,
        // position 1 sets its state bit and position 2 clears it. Reordering or inserting entries
        // breaks both directions unless both switches change with it.
        String[] relayFlags = {"不啟用", "開", "關"};
        // One adapter instance is shared by all ten relay spinners, and another by all ten delay
        // spinners.
        ArrayAdapter<String> relayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, relayFlags);
        // Open dropdown rows use the one-line platform layout, while the closed spinner uses
        // simple_spinner_item.
        relayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // One adapter can serve several spinners because each spinner keeps its own selection.
        linkRelay1Spinner.setAdapter(relayAdapter);
        linkRelay2Spinner.setAdapter(relayAdapter);
        linkRelay3Spinner.setAdapter(relayAdapter);
        linkRelay4Spinner.setAdapter(relayAdapter);
        linkRelay5Spinner.setAdapter(relayAdapter);
        linkOffRelay1Spinner.setAdapter(relayAdapter);
        linkOffRelay2Spinner.setAdapter(relayAdapter);
        linkOffRelay3Spinner.setAdapter(relayAdapter);
        linkOffRelay4Spinner.setAdapter(relayAdapter);
        linkOffRelay5Spinner.setAdapter(relayAdapter);
        // Entries 0 to 3 stand for the stored delays 1, 3, 5 and 10. The fifth entry, a string
        // resource, stands for the stored value 0 and is also what any unknown stored value loads
        // as.
        String[] delays = {"1", "3", "5", "10", getString(R.string.act_user_overheaddoor2_setting_reset2_0)};
        // Uses the same item and dropdown layouts as the relay adapter.
        ArrayAdapter<String> delayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, delays);
        delayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        linkDelayTime1Spinner.setAdapter(delayAdapter);
        linkDelayTime2Spinner.setAdapter(delayAdapter);
        linkDelayTime3Spinner.setAdapter(delayAdapter);
        linkDelayTime4Spinner.setAdapter(delayAdapter);
        linkDelayTime5Spinner.setAdapter(delayAdapter);
        linkOffDelayTime1Spinner.setAdapter(delayAdapter);
        linkOffDelayTime2Spinner.setAdapter(delayAdapter);
        linkOffDelayTime3Spinner.setAdapter(delayAdapter);
        linkOffDelayTime4Spinner.setAdapter(delayAdapter);
        linkOffDelayTime5Spinner.setAdapter(delayAdapter);

        // This must come after the adapters above. Spinner.setAdapter resets the selection to the
        // first item, so loading first would leave every spinner at position 0 whatever the record
        // holds.
        loadSettings();

        // This runs once the camera arrays and selectedCameraId are final, so the check marks
        // reflect the stored link.
        refreshCameraList();

        // The back image runs the same save path as the system back button.
        back.setOnClickListener(clickListener);
        // Toggle clicks only update visibility. The toggle values are read when onBackPressed
        // saves.
        linkEnableToggle.setOnClickListener(clickListener);
        linkOffEnableToggle.setOnClickListener(clickListener);
        // All eight rows get listeners, hidden ones included. A view set to GONE receives no
        // touches, so only shown cameras can be picked.
        for (int i = 0; i < 8; i++)
        {
            // Rows, labels and boxes all go to the same clickListener, whose switch tells them
            // apart by view id.
            cameraLayouts[i].setClickable(true);
            cameraLayouts[i].setOnClickListener(clickListener);
            // A clickable label consumes its own clicks, so a tap on it runs the label's case
            // rather than also the row's. Both cases share one branch.
            cameraLabels[i].setClickable(true);
            cameraLabels[i].setOnClickListener(clickListener);
            cameraChecks[i].setClickable(true);
            cameraChecks[i].setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tears down what onResume set up: the connection for a non-zero kind and the foreground
     * receiver. Progress and alert dialogs are dismissed so none stays attached to a paused
     * screen.
     */
    @Override
    protected void onPause() {
        // The base Activity's pause handling runs first.
        super.onPause();

        // Dismissed before disconnecting, so no progress indicator remains over a paused screen.
        dialog.dismissProgress();
        // Mirrors the connect condition in onResume, so with kind 0 no disconnect is issued for a
        // session this screen never opened.
        if (kind != 0)
            NetClient.getInstance().disconnect();
        // Pairs with the register call in onResume.
        foregroundReceiver.unregister();
        dialog.dismissAlert();
    }

    /**
     * A resume while pendingFinish is still set means no child result arrived since the last
     * resume. In that case the screen closes with -77 before any reconnect. Otherwise it arms the
     * flag, registers the receiver and reconnects for a non-zero kind.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Example: the user switches to another app and comes back. No onActivityResult has run in
        // between, so the flag is still set and the screen closes with -77.
        if(pendingFinish) {
            // -77 also meets the <= -77 test in onActivityResult, so a parent screen of this class
            // closes too.
            setResult(-77);
            finish();
            return;
        }
        // Armed on every resume. Only onActivityResult clears it before the next resume.
        pendingFinish = true;

        // Registered only on a resume that keeps the screen open.
        foregroundReceiver.register();
        if (kind != 0)
        {
            // Only this record's macAddress is passed as a tag when connecting.
            long[] tags = {device.macAddress};
            // recvListener receives the incoming frames and filters them by the kind passed here.
            // node may be null when the "NODE" extra was missing.
            NetClient.getInstance().connect(getApplicationContext(), node, kind, tags, recvListener, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Row and label clicks toggle the choice by comparing with selectedCameraId. Check box clicks
     * read the box's own state, which CompoundButton flips before calling the listener. Either
     * way, choosing one camera clears every other box, so at most one stays checked.
     */
    View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Dispatches on the id of the clicked view; an id with no case does nothing.
            switch (v.getId()) {
                // The back image saves and returns the record exactly as the system back button
                // does.
                case R.id.imgBack_user_homeguardbox_setting_sensor:
                    onBackPressed();
                    break;

                // Finishes with -77 and no record, so edits made on this screen are not returned.
                case R.id.imgHome_user_homeguardbox_setting_sensor:
                    setResult(-77);
                    finish();
                    break;

                // Both enable toggles only change visibility here. Their state is read and saved
                // in onBackPressed.
                case R.id.togglebtnLinkEnable_user_homeguardbox_setting_sensor:
                // ToggleButton flips its state before the listener runs, so updateLayoutVisibility
                // already sees the new value.
                case R.id.togglebtnLinkoffEnable_user_homeguardbox_setting_sensor:
                    updateLayoutVisibility();
                    break;

                case R.id.llayoutLinkCamera1_user_homeguardbox_setting_sensor:
                case R.id.txtLinkCamera1_user_homeguardbox_setting_sensor:
                    // Clicking the row or label of the camera already selected clears the
                    // selection. Clicking any other row makes that row the only selection.
                    if (selectedCameraId == cameraIds[0])
                    {
                        // Clearing the selection unchecks only this box, since the other boxes are
                        // already clear after an earlier selection.
                        selectedCameraId = 0;
                        cameraChecks[0].setChecked(false);
                    }
                    else
                    {
                        // Example: with selectedCameraId 5 and cameraIds[0] equal to 2, a tap
                        // selects 2 and leaves box 0 as the only box checked.
                        selectedCameraId = cameraIds[0];
                        cameraChecks[0].setChecked(true);
                        cameraChecks[1].setChecked(false);
                        cameraChecks[2].setChecked(false);
                        cameraChecks[3].setChecked(false);
                        cameraChecks[4].setChecked(false);
                        cameraChecks[5].setChecked(false);
                        cameraChecks[6].setChecked(false);
                        cameraChecks[7].setChecked(false);
                    }
                    break;

                case R.id.chkLinkCamera1_user_homeguardbox_setting_sensor:
                    // The box has already flipped, so unchecked here means the user just cleared
                    // it and the link is dropped.
                    if (cameraChecks[0].isChecked() == false)
                    {
                        selectedCameraId = 0;
                        break;
                    }
                    // Unlike the row case, box 0 is not set here, because the click has already
                    // checked it.
                    selectedCameraId = cameraIds[0];
                    cameraChecks[1].setChecked(false);
                    cameraChecks[2].setChecked(false);
                    cameraChecks[3].setChecked(false);
                    cameraChecks[4].setChecked(false);
                    cameraChecks[5].setChecked(false);
                    cameraChecks[6].setChecked(false);
                    cameraChecks[7].setChecked(false);
                    break;

                // Row 2 repeats row 1's logic at index 1, comparing and storing cameraIds[1].
                case R.id.llayoutLinkCamera2_user_homeguardbox_setting_sensor:
                case R.id.txtLinkCamera2_user_homeguardbox_setting_sensor:
                    if (selectedCameraId == cameraIds[1])
                    {
                        selectedCameraId = 0;
                        cameraChecks[1].setChecked(false);
                    }
                    else
                    {
                        selectedCameraId = cameraIds[1];
                        cameraChecks[0].setChecked(false);
                        cameraChecks[1].setChecked(true);
                        cameraChecks[2].setChecked(false);
                        cameraChecks[3].setChecked(false);
                        cameraChecks[4].setChecked(false);
                        cameraChecks[5].setChecked(false);
                        cameraChecks[6].setChecked(false);
                        cameraChecks[7].setChecked(false);
                    }
                    break;

                // Box 2 repeats box 1's logic at index 1; only boxes other than index 1 are
                // cleared.
                case R.id.chkLinkCamera2_user_homeguardbox_setting_sensor:
                    if (cameraChecks[1].isChecked() == false)
                    {
                        selectedCameraId = 0;
                        break;
                    }
                    selectedCameraId = cameraIds[1];
                    cameraChecks[0].setChecked(false);
                    cameraChecks[2].setChecked(false);
                    cameraChecks[3].setChecked(false);
                    cameraChecks[4].setChecked(false);
                    cameraChecks[5].setChecked(false);
                    cameraChecks[6].setChecked(false);
                    cameraChecks[7].setChecked(false);
                    break;

                // Row 3 repeats the same logic at index 2.
                case R.id.llayoutLinkCamera3_user_homeguardbox_setting_sensor:
                case R.id.txtLinkCamera3_user_homeguardbox_setting_sensor:
                    if (selectedCameraId == cameraIds[2])
                    {
                        selectedCameraId = 0;
                        cameraChecks[2].setChecked(false);
                    }
                    else
                    {
                        selectedCameraId = cameraIds[2];
                        cameraChecks[0].setChecked(false);
                        cameraChecks[1].setChecked(false);
                        cameraChecks[2].setChecked(true);
                        cameraChecks[3].setChecked(false);
                        cameraChecks[4].setChecked(false);
                        cameraChecks[5].setChecked(false);
                        cameraChecks[6].setChecked(false);
                        cameraChecks[7].setChecked(false);
                    }
                    break;

                // Box 3 repeats the box logic at index 2.
                case R.id.chkLinkCamera3_user_homeguardbox_setting_sensor:
                    if (cameraChecks[2].isChecked() == false)
                    {
                        selectedCameraId = 0;
                        break;
                    }
                    selectedCameraId = cameraIds[2];
                    cameraChecks[0].setChecked(false);
                    cameraChecks[1].setChecked(false);
                    cameraChecks[3].setChecked(false);
                    cameraChecks[4].setChecked(false);
                    cameraChecks[5].setChecked(false);
                    cameraChecks[6].setChecked(false);
                    cameraChecks[7].setChecked(false);
                    break;

                // Row 4 repeats the same logic at index 3.
                case R.id.llayoutLinkCamera4_user_homeguardbox_setting_sensor:
                case R.id.txtLinkCamera4_user_homeguardbox_setting_sensor:
                    if (selectedCameraId == cameraIds[3])
                    {
                        selectedCameraId = 0;
                        cameraChecks[3].setChecked(false);
                    }
                    else
                    {
                        selectedCameraId = cameraIds[3];
                        cameraChecks[0].setChecked(false);
                        cameraChecks[1].setChecked(false);
                        cameraChecks[2].setChecked(false);
                        cameraChecks[3].setChecked(true);
                        cameraChecks[4].setChecked(false);
                        cameraChecks[5].setChecked(false);
                        cameraChecks[6].setChecked(false);
                        cameraChecks[7].setChecked(false);
                    }
                    break;

                // Box 4 repeats the box logic at index 3.
                case R.id.chkLinkCamera4_user_homeguardbox_setting_sensor:
                    if (cameraChecks[3].isChecked() == false)
                    {
                        selectedCameraId = 0;
                        break;
                    }
                    selectedCameraId = cameraIds[3];
                    cameraChecks[0].setChecked(false);
                    cameraChecks[1].setChecked(false);
                    cameraChecks[2].setChecked(false);
                    cameraChecks[4].setChecked(false);
                    cameraChecks[5].setChecked(false);
                    cameraChecks[6].setChecked(false);
                    cameraChecks[7].setChecked(false);
                    break;

                // Row 5 repeats the same logic at index 4.
                case R.id.llayoutLinkCamera5_user_homeguardbox_setting_sensor:
                case R.id.txtLinkCamera5_user_homeguardbox_setting_sensor:
                    if (selectedCameraId == cameraIds[4])
                    {
                        selectedCameraId = 0;
                        cameraChecks[4].setChecked(false);
                    }
                    else
                    {
                        selectedCameraId = cameraIds[4];
                        cameraChecks[0].setChecked(false);
                        cameraChecks[1].setChecked(false);
                        cameraChecks[2].setChecked(false);
                        cameraChecks[3].setChecked(false);
                        cameraChecks[4].setChecked(true);
                        cameraChecks[5].setChecked(false);
                        cameraChecks[6].setChecked(false);
                        cameraChecks[7].setChecked(false);
                    }
                    break;

                // Box 5 repeats the box logic at index 4.
                case R.id.chkLinkCamera5_user_homeguardbox_setting_sensor:
                    if (cameraChecks[4].isChecked() == false)
                    {
                        selectedCameraId = 0;
                        break;
                    }
                    selectedCameraId = cameraIds[4];
                    cameraChecks[0].setChecked(false);
                    cameraChecks[1].setChecked(false);
                    cameraChecks[2].setChecked(false);
                    cameraChecks[3].setChecked(false);
                    cameraChecks[5].setChecked(false);
                    cameraChecks[6].setChecked(false);
                    cameraChecks[7].setChecked(false);
                    break;

                // Row 6 repeats the same logic at index 5.
                case R.id.llayoutLinkCamera6_user_homeguardbox_setting_sensor:
                case R.id.txtLinkCamera6_user_homeguardbox_setting_sensor:
                    if (selectedCameraId == cameraIds[5])
                    {
                        selectedCameraId = 0;
                        cameraChecks[5].setChecked(false);
                    }
                    else
                    {
                        selectedCameraId = cameraIds[5];
                        cameraChecks[0].setChecked(false);
                        cameraChecks[1].setChecked(false);
                        cameraChecks[2].setChecked(false);
                        cameraChecks[3].setChecked(false);
                        cameraChecks[4].setChecked(false);
                        cameraChecks[5].setChecked(true);
                        cameraChecks[6].setChecked(false);
                        cameraChecks[7].setChecked(false);
                    }
                    break;

                // Box 6 repeats the box logic at index 5.
                case R.id.chkLinkCamera6_user_homeguardbox_setting_sensor:
                    if (cameraChecks[5].isChecked() == false)
                    {
                        selectedCameraId = 0;
                        break;
                    }
                    selectedCameraId = cameraIds[5];
                    cameraChecks[0].setChecked(false);
                    cameraChecks[1].setChecked(false);
                    cameraChecks[2].setChecked(false);
                    cameraChecks[3].setChecked(false);
                    cameraChecks[4].setChecked(false);
                    cameraChecks[6].setChecked(false);
                    cameraChecks[7].setChecked(false);
                    break;

                // Row 7 repeats the same logic at index 6.
                case R.id.llayoutLinkCamera7_user_homeguardbox_setting_sensor:
                case R.id.txtLinkCamera7_user_homeguardbox_setting_sensor:
                    if (selectedCameraId == cameraIds[6])
                    {
                        selectedCameraId = 0;
                        cameraChecks[6].setChecked(false);
                    }
                    else
                    {
                        selectedCameraId = cameraIds[6];
                        cameraChecks[0].setChecked(false);
                        cameraChecks[1].setChecked(false);
                        cameraChecks[2].setChecked(false);
                        cameraChecks[3].setChecked(false);
                        cameraChecks[4].setChecked(false);
                        cameraChecks[5].setChecked(false);
                        cameraChecks[6].setChecked(true);
                        cameraChecks[7].setChecked(false);
                    }
                    break;

                // Box 7 repeats the box logic at index 6.
                case R.id.chkLinkCamera7_user_homeguardbox_setting_sensor:
                    if (cameraChecks[6].isChecked() == false)
                    {
                        selectedCameraId = 0;
                        break;
                    }
                    selectedCameraId = cameraIds[6];
                    cameraChecks[0].setChecked(false);
                    cameraChecks[1].setChecked(false);
                    cameraChecks[2].setChecked(false);
                    cameraChecks[3].setChecked(false);
                    cameraChecks[4].setChecked(false);
                    cameraChecks[5].setChecked(false);
                    cameraChecks[7].setChecked(false);
                    break;

                // Row 8 repeats the same logic at index 7, the last slot.
                case R.id.llayoutLinkCamera8_user_homeguardbox_setting_sensor:
                case R.id.txtLinkCamera8_user_homeguardbox_setting_sensor:
                    if (selectedCameraId == cameraIds[7])
                    {
                        selectedCameraId = 0;
                        cameraChecks[7].setChecked(false);
                    }
                    else
                    {
                        selectedCameraId = cameraIds[7];
                        cameraChecks[0].setChecked(false);
                        cameraChecks[1].setChecked(false);
                        cameraChecks[2].setChecked(false);
                        cameraChecks[3].setChecked(false);
                        cameraChecks[4].setChecked(false);
                        cameraChecks[5].setChecked(false);
                        cameraChecks[6].setChecked(false);
                        cameraChecks[7].setChecked(true);
                    }
                    break;

                // Box 8 repeats the box logic at index 7.
                case R.id.chkLinkCamera8_user_homeguardbox_setting_sensor:
                    if (cameraChecks[7].isChecked() == false)
                    {
                        selectedCameraId = 0;
                        break;
                    }
                    selectedCameraId = cameraIds[7];
                    cameraChecks[0].setChecked(false);
                    cameraChecks[1].setChecked(false);
                    cameraChecks[2].setChecked(false);
                    cameraChecks[3].setChecked(false);
                    cameraChecks[4].setChecked(false);
                    cameraChecks[5].setChecked(false);
                    cameraChecks[6].setChecked(false);
                    break;
            }
        }
    };

    /**
     * Serves the negative button of the disconnect alert. Any press finishes the screen with -77
     * and no record.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

        // The which-button argument is not consulted, so any button wired to this listener
        // finishes the screen.
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            // -77 is sent with no data, so the caller gets no record. The code also meets the <=
            // -77 test in onActivityResult, so a parent screen of this class closes in turn.
            setResult(-77);
            finish();
        }
    };
}
