/*
 * Edits one of three parallel sets of sensor fields in a DeviceRecord's calibration and returns
 * the record to the caller. onCreate reads the NODE, KIND, DEVICE and DEVICE_NO extras, binds the
 * views and calls loadSettings to copy the chosen set into the widgets. onBackPressed maps the
 * widgets back into the same record and finishes with RESULT_OK and the record under DEVICE. With
 * a non-zero kind a NetClient connection is held between onResume and onPause, and recvListener
 * turns matching 126 or 118 frames into an alert whose button finishes with result -77. A repeated
 * onResume, or a child result at or below -77, also ends the screen.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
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

/**
 * The record is not touched while the user edits. Widget state is copied into device only in
 * onBackPressed. Every other way out (dialogListener, onResume's repeat check, onActivityResult's
 * pass-through) sets a result without an intent. Edits made before leaving by one of those paths
 * are therefore not returned to the caller.
 */
public class ActivityUserLCBoxSettingSensor extends Activity
{
    /**
     * Session data from the NODE extra, and null when that extra is missing. onResume passes it to
     * NetClient.connect. The frame 126 branch reads its timestamp through
     * ActivityUserLCBoxSettingSensor.this, because onRecv has a parameter with the same name that
     * hides this field inside the listener.
     */
    GuardedConnection.SessionData node;
    /**
     * Set number from DEVICE_NO, defaulting to 0. Outside 1 to 3, loadSettings fills no widget and
     * onBackPressed changes no field. onBackPressed still finishes with RESULT_OK and puts the
     * record into the result exactly as it arrived.
     */
    private int deviceNo;
    /**
     * Connection kind from KIND, default 0. It gates connect in onResume and disconnect in
     * onPause, and onRecv drops frames whose kind argument differs. It is a separate value from
     * device.kind, which the frame checks compare against a preamble's flags field.
     */
    private int kind;
    /**
     * The record from the DEVICE extra, or a fresh one built in onCreate when that extra is
     * missing. loadSettings reads it, onBackPressed writes into it in place, and the same object
     * goes into the result intent. recvListener compares its sequence, macAddress and kind fields
     * with incoming frames to decide whether a frame concerns this device.
     */
    private DeviceRecord device;
    /**
     * Name field shared by all three sets. onCreate sets its 31-byte limit before loadSettings
     * puts the stored name in it, and onBackPressed stores the trimmed text back into the chosen
     * set's name field.
     */
    EditTextByteLength nameEdit;
    /**
     * nccoToggle reads inverted against modeB: checked means the set's modeB bit is clear.
     * linkEnableToggle and linkoffToggle are saved as the set's LinkEnabled and LinkOffEnabled
     * values. Through updateLinkVisibility they also decide which of the two relay sections is on
     * screen.
     */
    ToggleButton nccoToggle, linkEnableToggle, linkoffToggle;
    /**
     * Section titles and relay labels. The five link labels and the five linkoff labels both show
     * relay1Name to relay5Name whatever the set, and each title is hidden together with its
     * section.
     */
    TextView linkRelayTitle, linkoffTitle, relay1Text, relay2Text, relay3Text, relay4Text, relay5Text, linkoffRelay1Text, linkoffRelay2Text, linkoffRelay3Text, linkoffRelay4Text, linkoffRelay5Text;
    /**
     * Row containers for the five link and five linkoff relay selectors. updateLinkVisibility
     * switches each section's group between VISIBLE and GONE in one step, together with the title
     * and delay rows.
     */
    LinearLayout linkRelay1Layout, linkRelay2Layout, linkRelay3Layout, linkRelay4Layout, linkRelay5Layout, linkoffRelay1Layout, linkoffRelay2Layout, linkoffRelay3Layout, linkoffRelay4Layout, linkoffRelay5Layout;
    /**
     * Delay row containers, one per relay in each section. They follow the same toggle as the
     * relay rows above, so a relay row and its delay row are shown or hidden together.
     */
    LinearLayout linkRelayDelay1Layout, linkRelayDelay2Layout, linkRelayDelay3Layout, linkRelayDelay4Layout, linkRelayDelay5Layout, linkoffDelay1Layout, linkoffDelay2Layout, linkoffDelay3Layout, linkoffDelay4Layout, linkoffDelay5Layout;
    /**
     * Relay selectors backed by the three-entry adapter built from a. Their positions 0, 1 and 2
     * are decoded from, and encoded into, one enabled mask and one state mask per section of the
     * chosen set.
     */
    Spinner relay1Spinner, relay2Spinner, relay3Spinner, relay4Spinner, relay5Spinner, linkoffRelay1Spinner, linkoffRelay2Spinner, linkoffRelay3Spinner, linkoffRelay4Spinner, linkoffRelay5Spinner;
    /**
     * Delay selectors. All ten share one adapter built from a2, whose fifth entry, position 4,
     * comes from a string resource rather than a number.
     */
    Spinner relayDelay1Spinner, relayDelay2Spinner, relayDelay3Spinner, relayDelay4Spinner, relayDelay5Spinner, linkoffDelay1Spinner, linkoffDelay2Spinner, linkoffDelay3Spinner, linkoffDelay4Spinner, linkoffDelay5Spinner;
    /**
     * Drives the progress and alert dialogs. onCreate installs dialogListener as the first
     * negative listener, both frame branches close progress and reset the listeners before each
     * alert, and onPause dismisses both kinds of dialog.
     */
    private DialogManager dialogHelper;
    /**
     * Created in onCreate, started in onResume and stopped in onPause. Its running period
     * therefore matches the resumed period in which the network connection is open.
     */
    private Receive_Foreground foregroundReceiver;
    /**
     * The first onResume sets it. A later onResume that still finds it set finishes with -77
     * before starting the receiver or reconnecting. onActivityResult clears it for results above
     * -77, so returning from a child activity resumes normally. Trace: create and resume (false to
     * true), go to the background and come back with no child result, and the second onResume ends
     * the screen.
     */
    private boolean resumedOnce;
    /**
     * Last orientation seen by onConfigurationChanged, or -1 before the first change is reported.
     */
    private int orientation = -1;

    /**
     * Receives frames from the connection opened in onResume. Frames 126 and 118 that pass their
     * checks show the disconnect alert. The listener object is handed to NetClient.connect on each
     * connecting resume, so it outlives single frames and reads the activity's fields at the time
     * each frame arrives.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener()
    {
        // Filters run in a fixed order: connection kind, then a non-null node for kinds 1 and 3,
        // then the header bytes. Each frame type then decodes the whole buffer through NetMessage
        // and compares identity fields with the device before acting. The byte tests use Java's
        // signed byte, so -77 and -70 match the unsigned header bytes 0xB3 and 0xBA.
        @Override
        public void onRecv(byte[] buffer, GuardedConnection.SessionData node, int kind, int flag)
        {
            // A frame tagged with a kind other than the one from the KIND extra stops here, before
            // any byte of its buffer is read.
            if (kind != ActivityUserLCBoxSettingSensor.this.kind)
                return;
            // Kinds 1 and 3 need a session node with the frame. A kind 2 frame gets through with a
            // null node, and the frame 126 branch compares against the activity's own node field
            // instead of this parameter, so a null here does not reach that comparison.
            if ((kind == 0x01) && (node == null))
                return;
            if ((kind == 0x03) && (node == null))
                return;

            // Only frames whose second byte is 0 go further, and the third byte then picks the
            // branch. The buffer needs at least three bytes for these two reads; a third byte
            // matching no branch leaves the screen unchanged.
            if (buffer[1] == 0)
            {
                // Frames 28 and 66 decode into a FullStatus and are dropped unless the preamble's
                // sessionId, timestamp and flags equal the device's sequence, macAddress and kind.
                if ((buffer[2] == 28) || (buffer[2] == 66))
                {
                    // NetMessage wraps the raw buffer, and the frame object then fills itself from
                    // msg.buffer. The same two-step decode is used by each frame branch below.
                    NetMessage msg = new NetMessage(buffer);
                    NetMessage.FullStatus fullStatus = new NetMessage.FullStatus();
                    fullStatus.fromBytes(msg.buffer);

                    // device.kind here is the record's field, not the activity's kind. All three
                    // pairs must match, and a difference in any one of them drops the frame.
                    if ((fullStatus.preamble.sessionId != device.sequence) || (fullStatus.preamble.timestamp != device.macAddress) || (fullStatus.preamble.flags != device.kind))
                        return;
                    if (fullStatus.preamble.port != device.deviceTypeCode)
                    {
                    }
                }
                else if ((buffer[2] == -77) || (buffer[2] == -70))
                {
                    // The byte -77 here is a frame code compared with buffer[2], not the -77
                    // result code used with setResult. These frames decode into ExtendedRecord5,
                    // whose preamble goes through the same sessionId, timestamp and flags
                    // comparison as the FullStatus frames.
                    NetMessage msg = new NetMessage(buffer);
                    NetMessage.ExtendedRecord5 extendedRecord = new NetMessage.ExtendedRecord5();
                    extendedRecord.fromBytes(msg.buffer);

                    if ((extendedRecord.preamble.sessionId != device.sequence) || (extendedRecord.preamble.timestamp != device.macAddress) || (extendedRecord.preamble.flags != device.kind))
                        return;
                }
                else if (buffer[2] == 126)
                {
                    // The kind filter at the top already made the frame's kind equal this.kind, so
                    // past this test both are 2. A kind 1 or 3 screen ignores frame 126 entirely.
                    if (ActivityUserLCBoxSettingSensor.this.kind != 0x02)
                        return;
                    // LargeRecord is decoded only after the kind test, so connections of kind 1 or
                    // 3 do not parse this frame layout.
                    NetMessage msg = new NetMessage(buffer);
                    NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                    largeRecord.fromBytes(msg.buffer);

                    // minor must be 0x01 and id must equal the timestamp of the session node from
                    // the NODE extra. A frame for another node, or with another minor value, is
                    // ignored without any change on screen.
                    if (largeRecord.minor != 0x01)
                        return;
                    // The outer-class prefix is required: a plain node would name the method
                    // parameter, which for kind 2 may be null.
                    if (largeRecord.id != ActivityUserLCBoxSettingSensor.this.node.timestamp)
                        return;
                    // Any progress dialog is closed first. The listeners are then reset so the
                    // alert's negative button runs dialogListener and no positive action carries
                    // over from an earlier alert. The order matters only in that the listeners
                    // must be set before showAlert is called.
                    dialogHelper.dismissProgress();
                    dialogHelper.setNegativeListener(dialogListener);
                    dialogHelper.setPositiveListener(null);
                    // The text is the disconnect message with a fixed (4) suffix. The frame 118
                    // branch builds the identical text and uses the same listeners, so both frames
                    // end in the same alert and the same -77 exit.
                    dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                }
                else if (buffer[2] == 118)
                {
                    // Unlike the other frames, 118 compares a header rather than a preamble and
                    // checks no kind field of the record. Its flag must also be zero, a test that
                    // no other branch makes.
                    NetMessage msg = new NetMessage(buffer);
                    NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                    flagBlock.fromBytes(msg.buffer);

                    // Frame 118 ends the screen only when flag is 0 and the header's node and kind
                    // match this device's sequence and macAddress. It leads to the same alert and -77
                    // exit as frame 126, for any connection kind.
                    if (flagBlock.flag != 0x0000)
                        return;
                    // The header's sessionId and timestamp are compared against device.sequence
                    // and device.macAddress, the same pair the other branches read from their
                    // preambles.
                    if (device.sequence != flagBlock.header.sessionId)
                        return;
                    if (device.macAddress != flagBlock.header.timestamp)
                        return;
                    // Mirrors the frame 126 branch call for call, so the alert has the same
                    // listeners and text whichever of the two frames produced it.
                    dialogHelper.dismissProgress();
                    dialogHelper.setNegativeListener(dialogListener);
                    dialogHelper.setPositiveListener(null);
                    dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                }
            }

        }

        @Override
        public void onLargeDataRecv(String id, int total, byte[] buffer)
        {

        }
    };

    /**
     * Shared click handler. onCreate attaches it to the back image and to both section toggles,
     * and the switch on the view id picks the action.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                // The back image goes through onBackPressed, so it saves the widgets into the
                // record and returns RESULT_OK exactly as the system back key does.
                case R.id.imgBack_user_lcbox_setting_sensor:
                    onBackPressed();
                    break;
                case R.id.imgHome_user_lcbox_setting_sensor:
                    setResult(-77);
                    finish();
                    break;
                // A ToggleButton flips its checked state before its click listener runs, so
                // updateLinkVisibility already sees the new value. Both toggles use one call
                // because that method refreshes both sections at once.
                case R.id.togglebtnLinkEnable_user_lcbox_setting_sensor:
                case R.id.togglebtnLinkoffEnable_user_lcbox_setting_sensor:
                    updateLinkVisibility();
                    break;
            }
        }
    };

    /**
     * Negative-button handler for the disconnect alert. The dialog and button arguments are not
     * read: any click on it ends the screen.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            // setResult comes before finish so -77 is the code the caller receives. No DEVICE
            // extra is attached, so edits on this screen are not returned to the caller.
            setResult(-77);
            finish();
        }
    };

    // Delay spinners: positions 0..3 stand for 1, 3, 5, 10; any other value shows the last entry (stored as 0).
    private void loadSettings()
    {
        // deviceNo chooses one of three parallel field sets. 1 uses sensor1Name, modeB bit 0x01, sensor1LinkEnabled,
        // sensor1LinkRelayMask/sensor1LinkRelayStates, sensor1LinkDelays, sensor1LinkOffEnabled, sensor1LinkOffRelayMask/sensor1LinkOffRelayStates and sensor1LinkOffDelays. 2 uses sensor2Name, bit 0x02, sensor2LinkEnabled,
        // sensor2LinkRelayMask/sensor2LinkRelayStates, sensor2LinkDelays, sensor2LinkOffEnabled, sensor2LinkOffRelayMask/sensor2LinkOffRelayStates and sensor2LinkOffDelays. 3 uses sensor3Name, bit 0x04, sensor3LinkEnabled,
        // sensor3LinkRelayMask/sensor3LinkRelayStates, sensor3LinkDelays, sensor3LinkOffEnabled, sensor3LinkOffRelayMask/sensor3LinkOffRelayStates and sensor3LinkOffDelays. onBackPressed must use the same
        // mapping, or values move between sets on save. Any other deviceNo leaves the widgets at
        // their defaults.
        switch (deviceNo)
        {
            // Case 1 reads only sensor1 fields, plus the shared modeB byte and relay names. No
            // other set's fields are touched, which lets the three cases fill one shared group of
            // widgets.
            case 0x01:
                // The stored name goes into the field as it is. Only the save path trims, so a
                // stored name with surrounding spaces shows them until the next save removes them.
                nameEdit.setText(device.calibration.sensor1Name);
                // modeB holds one bit per set (0x01, 0x02, 0x04), read inverted. Example: modeB
                // 0x05 leaves the toggle unchecked for sets 1 and 3 and checked for set 2.
                if ((device.calibration.modeB & 0x0001) > 0)
                    nccoToggle.setChecked(false);
                else
                    nccoToggle.setChecked(true);
                // Any positive value checks the toggle. onBackPressed writes it back as exactly 1
                // or 0, so a stored 2 becomes 1 after a save even when the user does not touch the
                // toggle.
                if (device.calibration.sensor1LinkEnabled > 0x00)
                    linkEnableToggle.setChecked(true);
                else
                    linkEnableToggle.setChecked(false);
                // Relay labels come from relay1Name to relay5Name for every deviceNo and are shown in both
                // the link and linkoff sections. This screen never writes them back.
                relay1Text.setText(device.calibration.relay1Name);
                relay2Text.setText(device.calibration.relay2Name);
                relay3Text.setText(device.calibration.relay3Name);
                relay4Text.setText(device.calibration.relay4Name);
                relay5Text.setText(device.calibration.relay5Name);
                // Decoding is the inverse of onBackPressed. With the enabled bit clear the row
                // shows position 0 whatever the state bit is. With it set, the state bit picks
                // position 1 (set) or 2 (clear). Worked example: sensor1LinkRelayMask 0x05 and sensor1LinkRelayStates 0x01 show
                // relay 1 at position 1, relay 3 at position 2, and relays 2, 4 and 5 at position
                // 0.
                if ((device.calibration.sensor1LinkRelayMask & 0x0001) > 0)
                {
                    if ((device.calibration.sensor1LinkRelayStates & 0x0001) > 0)
                        relay1Spinner.setSelection(1);
                    else
                        relay1Spinner.setSelection(2);
                }
                else
                    relay1Spinner.setSelection(0);
                if ((device.calibration.sensor1LinkRelayMask & 0x0002) > 0)
                {
                    if ((device.calibration.sensor1LinkRelayStates & 0x0002) > 0)
                        relay2Spinner.setSelection(1);
                    else
                        relay2Spinner.setSelection(2);
                }
                else
                    relay2Spinner.setSelection(0);
                if ((device.calibration.sensor1LinkRelayMask & 0x0004) > 0)
                {
                    if ((device.calibration.sensor1LinkRelayStates & 0x0004) > 0)
                        relay3Spinner.setSelection(1);
                    else
                        relay3Spinner.setSelection(2);
                }
                else
                    relay3Spinner.setSelection(0);
                if ((device.calibration.sensor1LinkRelayMask & 0x0008) > 0)
                {
                    if ((device.calibration.sensor1LinkRelayStates & 0x0008) > 0)
                        relay4Spinner.setSelection(1);
                    else
                        relay4Spinner.setSelection(2);
                }
                else
                    relay4Spinner.setSelection(0);
                if ((device.calibration.sensor1LinkRelayMask & 0x0010) > 0)
                {
                    if ((device.calibration.sensor1LinkRelayStates & 0x0010) > 0)
                        relay5Spinner.setSelection(1);
                    else
                        relay5Spinner.setSelection(2);
                }
                else
                    relay5Spinner.setSelection(0);

                // Element i of sensor1LinkDelays drives the delay spinner of relay i+1. A stored 0 and any
                // unlisted value both show the last entry, so they cannot be told apart on screen,
                // and both are saved as 0.
                switch (device.calibration.sensor1LinkDelays[0x00])
                {
                    case 0x00:
                        relayDelay1Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay1Spinner.setSelection(0);
                        break;
                    // Worked case: a stored 3 selects position 1, which onBackPressed turns back
                    // into 3. The four listed values 1, 3, 5 and 10 therefore survive a load
                    // followed by a save unchanged.
                    case 3:
                        relayDelay1Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay1Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay1Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay1Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor1LinkDelays[0x01])
                {
                    case 0x00:
                        relayDelay2Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay2Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay2Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay2Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay2Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay2Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor1LinkDelays[0x02])
                {
                    case 0x00:
                        relayDelay3Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay3Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay3Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay3Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay3Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay3Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor1LinkDelays[0x03])
                {
                    case 0x00:
                        relayDelay4Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay4Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay4Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay4Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay4Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay4Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor1LinkDelays[0x04])
                {
                    case 0x00:
                        relayDelay5Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay5Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay5Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay5Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay5Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay5Spinner.setSelection(4);
                        break;
                }

                // The linkoff toggle is loaded the same way as the link toggle but from its own
                // field. The two are independent, so both sections can be shown at once, or
                // neither.
                if (device.calibration.sensor1LinkOffEnabled > 0x00)
                    linkoffToggle.setChecked(true);
                else
                    linkoffToggle.setChecked(false);
                linkoffRelay1Text.setText(device.calibration.relay1Name);
                linkoffRelay2Text.setText(device.calibration.relay2Name);
                linkoffRelay3Text.setText(device.calibration.relay3Name);
                linkoffRelay4Text.setText(device.calibration.relay4Name);
                linkoffRelay5Text.setText(device.calibration.relay5Name);
                // sensor1LinkOffRelayMask is the enabled mask and sensor1LinkOffRelayStates the state mask for the linkoff rows, with
                // the same bit per relay and the same position rule as sensor1LinkRelayMask and sensor1LinkRelayStates.
                if ((device.calibration.sensor1LinkOffRelayMask & 0x0001) > 0)
                {
                    if ((device.calibration.sensor1LinkOffRelayStates & 0x0001) > 0)
                        linkoffRelay1Spinner.setSelection(1);
                    else
                        linkoffRelay1Spinner.setSelection(2);
                }
                else
                    linkoffRelay1Spinner.setSelection(0);
                if ((device.calibration.sensor1LinkOffRelayMask & 0x0002) > 0)
                {
                    if ((device.calibration.sensor1LinkOffRelayStates & 0x0002) > 0)
                        linkoffRelay2Spinner.setSelection(1);
                    else
                        linkoffRelay2Spinner.setSelection(2);
                }
                else
                    linkoffRelay2Spinner.setSelection(0);
                if ((device.calibration.sensor1LinkOffRelayMask & 0x0004) > 0)
                {
                    if ((device.calibration.sensor1LinkOffRelayStates & 0x0004) > 0)
                        linkoffRelay3Spinner.setSelection(1);
                    else
                        linkoffRelay3Spinner.setSelection(2);
                }
                else
                    linkoffRelay3Spinner.setSelection(0);
                if ((device.calibration.sensor1LinkOffRelayMask & 0x0008) > 0)
                {
                    if ((device.calibration.sensor1LinkOffRelayStates & 0x0008) > 0)
                        linkoffRelay4Spinner.setSelection(1);
                    else
                        linkoffRelay4Spinner.setSelection(2);
                }
                else
                    linkoffRelay4Spinner.setSelection(0);
                if ((device.calibration.sensor1LinkOffRelayMask & 0x0010) > 0)
                {
                    if ((device.calibration.sensor1LinkOffRelayStates & 0x0010) > 0)
                        linkoffRelay5Spinner.setSelection(1);
                    else
                        linkoffRelay5Spinner.setSelection(2);
                }
                else
                    linkoffRelay5Spinner.setSelection(0);

                // sensor1LinkOffDelays holds the linkoff delays, one per relay, index 0 for relay 1, decoded
                // like sensor1LinkDelays.
                switch (device.calibration.sensor1LinkOffDelays[0x00])
                {
                    case 0x00:
                        linkoffDelay1Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay1Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay1Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay1Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay1Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay1Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor1LinkOffDelays[0x01])
                {
                    case 0x00:
                        linkoffDelay2Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay2Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay2Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay2Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay2Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay2Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor1LinkOffDelays[0x02])
                {
                    case 0x00:
                        linkoffDelay3Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay3Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay3Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay3Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay3Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay3Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor1LinkOffDelays[0x03])
                {
                    case 0x00:
                        linkoffDelay4Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay4Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay4Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay4Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay4Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay4Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor1LinkOffDelays[0x04])
                {
                    case 0x00:
                        linkoffDelay5Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay5Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay5Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay5Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay5Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay5Spinner.setSelection(4);
                        break;
                }

                // Leaving case 1 here jumps to updateLinkVisibility; the three cases do not fall
                // through into each other.
                break;
            // deviceNo 2 mirrors case 1, using sensor2Name, modeB bit 0x02, sensor2LinkEnabled, sensor2LinkRelayMask/sensor2LinkRelayStates, sensor2LinkDelays,
            // sensor2LinkOffEnabled, sensor2LinkOffRelayMask/sensor2LinkOffRelayStates and sensor2LinkOffDelays. The relay labels stay relay1Name to relay5Name.
            case 0x02:
                nameEdit.setText(device.calibration.sensor2Name);
                // Worked example for set 2: modeB 0x02 leaves this toggle unchecked, and modeB
                // 0x05 leaves it checked because bit 0x02 is clear there.
                if ((device.calibration.modeB & 0x0002) > 0)
                    nccoToggle.setChecked(false);
                else
                    nccoToggle.setChecked(true);
                // sensor2LinkEnabled follows the same positive-means-on rule as set 1, and a save
                // normalises it to 1 or 0.
                if (device.calibration.sensor2LinkEnabled > 0x00)
                    linkEnableToggle.setChecked(true);
                else
                    linkEnableToggle.setChecked(false);
                relay1Text.setText(device.calibration.relay1Name);
                relay2Text.setText(device.calibration.relay2Name);
                relay3Text.setText(device.calibration.relay3Name);
                relay4Text.setText(device.calibration.relay4Name);
                relay5Text.setText(device.calibration.relay5Name);
                // sensor2LinkRelayMask is the enabled mask and sensor2LinkRelayStates the state mask. The decoding matches case 1.
                if ((device.calibration.sensor2LinkRelayMask & 0x0001) > 0)
                {
                    // Example: sensor2LinkRelayMask 0x1E with sensor2LinkRelayStates 0x10 shows
                    // relay 1 at position 0, relays 2 to 4 at position 2 and relay 5 at position
                    // 1.
                    if ((device.calibration.sensor2LinkRelayStates & 0x0001) > 0)
                        relay1Spinner.setSelection(1);
                    else
                        relay1Spinner.setSelection(2);
                }
                else
                    relay1Spinner.setSelection(0);
                if ((device.calibration.sensor2LinkRelayMask & 0x0002) > 0)
                {
                    if ((device.calibration.sensor2LinkRelayStates & 0x0002) > 0)
                        relay2Spinner.setSelection(1);
                    else
                        relay2Spinner.setSelection(2);
                }
                else
                    relay2Spinner.setSelection(0);
                if ((device.calibration.sensor2LinkRelayMask & 0x0004) > 0)
                {
                    if ((device.calibration.sensor2LinkRelayStates & 0x0004) > 0)
                        relay3Spinner.setSelection(1);
                    else
                        relay3Spinner.setSelection(2);
                }
                else
                    relay3Spinner.setSelection(0);
                if ((device.calibration.sensor2LinkRelayMask & 0x0008) > 0)
                {
                    if ((device.calibration.sensor2LinkRelayStates & 0x0008) > 0)
                        relay4Spinner.setSelection(1);
                    else
                        relay4Spinner.setSelection(2);
                }
                else
                    relay4Spinner.setSelection(0);
                if ((device.calibration.sensor2LinkRelayMask & 0x0010) > 0)
                {
                    if ((device.calibration.sensor2LinkRelayStates & 0x0010) > 0)
                        relay5Spinner.setSelection(1);
                    else
                        relay5Spinner.setSelection(2);
                }
                else
                    relay5Spinner.setSelection(0);

                // Index 0 of sensor2LinkDelays feeds relay 1's delay row. For example, a stored 10
                // selects position 3, and a stored 2 falls to the default, position 4.
                switch (device.calibration.sensor2LinkDelays[0x00])
                {
                    case 0x00:
                        relayDelay1Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay1Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay1Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay1Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay1Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay1Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor2LinkDelays[0x01])
                {
                    case 0x00:
                        relayDelay2Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay2Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay2Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay2Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay2Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay2Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor2LinkDelays[0x02])
                {
                    case 0x00:
                        relayDelay3Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay3Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay3Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay3Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay3Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay3Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor2LinkDelays[0x03])
                {
                    case 0x00:
                        relayDelay4Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay4Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay4Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay4Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay4Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay4Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor2LinkDelays[0x04])
                {
                    case 0x00:
                        relayDelay5Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay5Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay5Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay5Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay5Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay5Spinner.setSelection(4);
                        break;
                }

                // sensor2LinkOffEnabled enables the linkoff section for this set. sensor2LinkOffRelayMask/sensor2LinkOffRelayStates and sensor2LinkOffDelays follow
                // it.
                if (device.calibration.sensor2LinkOffEnabled > 0x00)
                    linkoffToggle.setChecked(true);
                else
                    linkoffToggle.setChecked(false);
                linkoffRelay1Text.setText(device.calibration.relay1Name);
                linkoffRelay2Text.setText(device.calibration.relay2Name);
                linkoffRelay3Text.setText(device.calibration.relay3Name);
                linkoffRelay4Text.setText(device.calibration.relay4Name);
                linkoffRelay5Text.setText(device.calibration.relay5Name);
                if ((device.calibration.sensor2LinkOffRelayMask & 0x0001) > 0)
                {
                    if ((device.calibration.sensor2LinkOffRelayStates & 0x0001) > 0)
                        linkoffRelay1Spinner.setSelection(1);
                    else
                        linkoffRelay1Spinner.setSelection(2);
                }
                else
                    linkoffRelay1Spinner.setSelection(0);
                if ((device.calibration.sensor2LinkOffRelayMask & 0x0002) > 0)
                {
                    if ((device.calibration.sensor2LinkOffRelayStates & 0x0002) > 0)
                        linkoffRelay2Spinner.setSelection(1);
                    else
                        linkoffRelay2Spinner.setSelection(2);
                }
                else
                    linkoffRelay2Spinner.setSelection(0);
                if ((device.calibration.sensor2LinkOffRelayMask & 0x0004) > 0)
                {
                    if ((device.calibration.sensor2LinkOffRelayStates & 0x0004) > 0)
                        linkoffRelay3Spinner.setSelection(1);
                    else
                        linkoffRelay3Spinner.setSelection(2);
                }
                else
                    linkoffRelay3Spinner.setSelection(0);
                if ((device.calibration.sensor2LinkOffRelayMask & 0x0008) > 0)
                {
                    if ((device.calibration.sensor2LinkOffRelayStates & 0x0008) > 0)
                        linkoffRelay4Spinner.setSelection(1);
                    else
                        linkoffRelay4Spinner.setSelection(2);
                }
                else
                    linkoffRelay4Spinner.setSelection(0);
                if ((device.calibration.sensor2LinkOffRelayMask & 0x0010) > 0)
                {
                    if ((device.calibration.sensor2LinkOffRelayStates & 0x0010) > 0)
                        linkoffRelay5Spinner.setSelection(1);
                    else
                        linkoffRelay5Spinner.setSelection(2);
                }
                else
                    linkoffRelay5Spinner.setSelection(0);

                // Example: a stored 1 in sensor2LinkOffDelays[0] selects position 0, the first
                // entry of the delay adapter.
                switch (device.calibration.sensor2LinkOffDelays[0x00])
                {
                    case 0x00:
                        linkoffDelay1Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay1Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay1Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay1Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay1Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay1Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor2LinkOffDelays[0x01])
                {
                    case 0x00:
                        linkoffDelay2Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay2Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay2Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay2Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay2Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay2Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor2LinkOffDelays[0x02])
                {
                    case 0x00:
                        linkoffDelay3Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay3Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay3Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay3Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay3Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay3Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor2LinkOffDelays[0x03])
                {
                    case 0x00:
                        linkoffDelay4Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay4Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay4Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay4Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay4Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay4Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor2LinkOffDelays[0x04])
                {
                    case 0x00:
                        linkoffDelay5Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay5Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay5Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay5Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay5Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay5Spinner.setSelection(4);
                        break;
                }

                // Only the set 2 view of the record has been read at this point. Control goes
                // straight to updateLinkVisibility.
                break;
            // deviceNo 3 mirrors case 1, using sensor3Name, modeB bit 0x04, sensor3LinkEnabled, sensor3LinkRelayMask/sensor3LinkRelayStates, sensor3LinkDelays,
            // sensor3LinkOffEnabled, sensor3LinkOffRelayMask/sensor3LinkOffRelayStates and sensor3LinkOffDelays.
            case 0x03:
                // nameEdit shows sensor3Name alone. The other sets' names are not loaded, because
                // one screen shows one set.
                nameEdit.setText(device.calibration.sensor3Name);
                // Set 3 uses modeB bit 0x04. Example: modeB 0x07 leaves the toggle unchecked, and
                // modeB 0x03 leaves it checked.
                if ((device.calibration.modeB & 0x0004) > 0)
                    nccoToggle.setChecked(false);
                else
                    nccoToggle.setChecked(true);
                if (device.calibration.sensor3LinkEnabled > 0x00)
                    linkEnableToggle.setChecked(true);
                else
                    linkEnableToggle.setChecked(false);
                relay1Text.setText(device.calibration.relay1Name);
                relay2Text.setText(device.calibration.relay2Name);
                relay3Text.setText(device.calibration.relay3Name);
                relay4Text.setText(device.calibration.relay4Name);
                relay5Text.setText(device.calibration.relay5Name);
                // sensor3LinkRelayMask is the enabled mask and sensor3LinkRelayStates the state mask for this set.
                if ((device.calibration.sensor3LinkRelayMask & 0x0001) > 0)
                {
                    // Example for set 3: sensor3LinkRelayMask 0x12 with sensor3LinkRelayStates
                    // 0x02 shows relay 2 at position 1, relay 5 at position 2, and relays 1, 3 and
                    // 4 at position 0.
                    if ((device.calibration.sensor3LinkRelayStates & 0x0001) > 0)
                        relay1Spinner.setSelection(1);
                    else
                        relay1Spinner.setSelection(2);
                }
                else
                    relay1Spinner.setSelection(0);
                if ((device.calibration.sensor3LinkRelayMask & 0x0002) > 0)
                {
                    if ((device.calibration.sensor3LinkRelayStates & 0x0002) > 0)
                        relay2Spinner.setSelection(1);
                    else
                        relay2Spinner.setSelection(2);
                }
                else
                    relay2Spinner.setSelection(0);
                if ((device.calibration.sensor3LinkRelayMask & 0x0004) > 0)
                {
                    if ((device.calibration.sensor3LinkRelayStates & 0x0004) > 0)
                        relay3Spinner.setSelection(1);
                    else
                        relay3Spinner.setSelection(2);
                }
                else
                    relay3Spinner.setSelection(0);
                if ((device.calibration.sensor3LinkRelayMask & 0x0008) > 0)
                {
                    if ((device.calibration.sensor3LinkRelayStates & 0x0008) > 0)
                        relay4Spinner.setSelection(1);
                    else
                        relay4Spinner.setSelection(2);
                }
                else
                    relay4Spinner.setSelection(0);
                if ((device.calibration.sensor3LinkRelayMask & 0x0010) > 0)
                {
                    if ((device.calibration.sensor3LinkRelayStates & 0x0010) > 0)
                        relay5Spinner.setSelection(1);
                    else
                        relay5Spinner.setSelection(2);
                }
                else
                    relay5Spinner.setSelection(0);

                // As in the other sets, a stored 0 and a stored 7 both select position 4 here, so
                // after a save both read back as 0.
                switch (device.calibration.sensor3LinkDelays[0x00])
                {
                    case 0x00:
                        relayDelay1Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay1Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay1Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay1Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay1Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay1Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor3LinkDelays[0x01])
                {
                    case 0x00:
                        relayDelay2Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay2Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay2Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay2Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay2Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay2Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor3LinkDelays[0x02])
                {
                    case 0x00:
                        relayDelay3Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay3Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay3Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay3Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay3Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay3Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor3LinkDelays[0x03])
                {
                    case 0x00:
                        relayDelay4Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay4Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay4Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay4Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay4Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay4Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor3LinkDelays[0x04])
                {
                    case 0x00:
                        relayDelay5Spinner.setSelection(4);
                        break;
                    case 1:
                        relayDelay5Spinner.setSelection(0);
                        break;
                    case 3:
                        relayDelay5Spinner.setSelection(1);
                        break;
                    case 5:
                        relayDelay5Spinner.setSelection(2);
                        break;
                    case 10:
                        relayDelay5Spinner.setSelection(3);
                        break;
                    default:
                        relayDelay5Spinner.setSelection(4);
                        break;
                }

                // The linkoff section of set 3 is read independently of its link section, from
                // sensor3LinkOffEnabled.
                if (device.calibration.sensor3LinkOffEnabled > 0x00)
                    linkoffToggle.setChecked(true);
                else
                    linkoffToggle.setChecked(false);
                linkoffRelay1Text.setText(device.calibration.relay1Name);
                linkoffRelay2Text.setText(device.calibration.relay2Name);
                linkoffRelay3Text.setText(device.calibration.relay3Name);
                linkoffRelay4Text.setText(device.calibration.relay4Name);
                linkoffRelay5Text.setText(device.calibration.relay5Name);
                // sensor3LinkOffRelayMask and sensor3LinkOffRelayStates are the linkoff masks for deviceNo 3. sensor3LinkOffDelays holds their delays.
                if ((device.calibration.sensor3LinkOffRelayMask & 0x0001) > 0)
                {
                    if ((device.calibration.sensor3LinkOffRelayStates & 0x0001) > 0)
                        linkoffRelay1Spinner.setSelection(1);
                    else
                        linkoffRelay1Spinner.setSelection(2);
                }
                else
                    linkoffRelay1Spinner.setSelection(0);
                if ((device.calibration.sensor3LinkOffRelayMask & 0x0002) > 0)
                {
                    if ((device.calibration.sensor3LinkOffRelayStates & 0x0002) > 0)
                        linkoffRelay2Spinner.setSelection(1);
                    else
                        linkoffRelay2Spinner.setSelection(2);
                }
                else
                    linkoffRelay2Spinner.setSelection(0);
                if ((device.calibration.sensor3LinkOffRelayMask & 0x0004) > 0)
                {
                    if ((device.calibration.sensor3LinkOffRelayStates & 0x0004) > 0)
                        linkoffRelay3Spinner.setSelection(1);
                    else
                        linkoffRelay3Spinner.setSelection(2);
                }
                else
                    linkoffRelay3Spinner.setSelection(0);
                if ((device.calibration.sensor3LinkOffRelayMask & 0x0008) > 0)
                {
                    if ((device.calibration.sensor3LinkOffRelayStates & 0x0008) > 0)
                        linkoffRelay4Spinner.setSelection(1);
                    else
                        linkoffRelay4Spinner.setSelection(2);
                }
                else
                    linkoffRelay4Spinner.setSelection(0);
                if ((device.calibration.sensor3LinkOffRelayMask & 0x0010) > 0)
                {
                    if ((device.calibration.sensor3LinkOffRelayStates & 0x0010) > 0)
                        linkoffRelay5Spinner.setSelection(1);
                    else
                        linkoffRelay5Spinner.setSelection(2);
                }
                else
                    linkoffRelay5Spinner.setSelection(0);

                // Example: a stored 5 in sensor3LinkOffDelays[0] selects position 2, and saving
                // writes 5 back.
                switch (device.calibration.sensor3LinkOffDelays[0x00])
                {
                    case 0x00:
                        linkoffDelay1Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay1Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay1Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay1Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay1Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay1Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor3LinkOffDelays[0x01])
                {
                    case 0x00:
                        linkoffDelay2Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay2Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay2Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay2Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay2Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay2Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor3LinkOffDelays[0x02])
                {
                    case 0x00:
                        linkoffDelay3Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay3Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay3Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay3Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay3Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay3Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor3LinkOffDelays[0x03])
                {
                    case 0x00:
                        linkoffDelay4Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay4Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay4Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay4Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay4Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay4Spinner.setSelection(4);
                        break;
                }

                switch (device.calibration.sensor3LinkOffDelays[0x04])
                {
                    case 0x00:
                        linkoffDelay5Spinner.setSelection(4);
                        break;
                    case 1:
                        linkoffDelay5Spinner.setSelection(0);
                        break;
                    case 3:
                        linkoffDelay5Spinner.setSelection(1);
                        break;
                    case 5:
                        linkoffDelay5Spinner.setSelection(2);
                        break;
                    case 10:
                        linkoffDelay5Spinner.setSelection(3);
                        break;
                    default:
                        linkoffDelay5Spinner.setSelection(4);
                        break;
                }

                break;
            // A deviceNo outside 1 to 3 reaches here with no widget set. The toggles keep their
            // layout state, and updateLinkVisibility shows or hides the sections from that state.
            default:
                break;
        }
        // Runs after the switch so section visibility reflects the toggles just loaded. setChecked
        // does not fire the click listener, so nothing else refreshes the rows after loading.
        updateLinkVisibility();
    }

    /**
     * Decides visibility from the current checked state of the two toggles, not from the record.
     * It is called at the end of loadSettings and on each toggle click. It changes visibility
     * only, so hidden rows keep their selections and onBackPressed still saves them.
     */
    private void updateLinkVisibility()
    {
        // GONE, not INVISIBLE, is used, so a switched-off section takes no space and the rows
        // below move up.
        if (linkEnableToggle.isChecked())
        {
            linkRelayTitle.setVisibility(View.VISIBLE);
            linkRelay1Layout.setVisibility(View.VISIBLE);
            linkRelay2Layout.setVisibility(View.VISIBLE);
            linkRelay3Layout.setVisibility(View.VISIBLE);
            linkRelay4Layout.setVisibility(View.VISIBLE);
            linkRelay5Layout.setVisibility(View.VISIBLE);
            linkRelayDelay1Layout.setVisibility(View.VISIBLE);
            linkRelayDelay2Layout.setVisibility(View.VISIBLE);
            linkRelayDelay3Layout.setVisibility(View.VISIBLE);
            linkRelayDelay4Layout.setVisibility(View.VISIBLE);
            linkRelayDelay5Layout.setVisibility(View.VISIBLE);
        }
        else
        {
            linkRelayTitle.setVisibility(View.GONE);
            linkRelay1Layout.setVisibility(View.GONE);
            linkRelay2Layout.setVisibility(View.GONE);
            linkRelay3Layout.setVisibility(View.GONE);
            linkRelay4Layout.setVisibility(View.GONE);
            linkRelay5Layout.setVisibility(View.GONE);
            linkRelayDelay1Layout.setVisibility(View.GONE);
            linkRelayDelay2Layout.setVisibility(View.GONE);
            linkRelayDelay3Layout.setVisibility(View.GONE);
            linkRelayDelay4Layout.setVisibility(View.GONE);
            linkRelayDelay5Layout.setVisibility(View.GONE);
        }
        // The linkoff section is decided independently of the link section; turning one off does
        // not hide the other.
        if (linkoffToggle.isChecked())
        {
            linkoffTitle.setVisibility(View.VISIBLE);
            linkoffRelay1Layout.setVisibility(View.VISIBLE);
            linkoffRelay2Layout.setVisibility(View.VISIBLE);
            linkoffRelay3Layout.setVisibility(View.VISIBLE);
            linkoffRelay4Layout.setVisibility(View.VISIBLE);
            linkoffRelay5Layout.setVisibility(View.VISIBLE);
            linkoffDelay1Layout.setVisibility(View.VISIBLE);
            linkoffDelay2Layout.setVisibility(View.VISIBLE);
            linkoffDelay3Layout.setVisibility(View.VISIBLE);
            linkoffDelay4Layout.setVisibility(View.VISIBLE);
            linkoffDelay5Layout.setVisibility(View.VISIBLE);
        }
        else
        {
            linkoffTitle.setVisibility(View.GONE);
            linkoffRelay1Layout.setVisibility(View.GONE);
            linkoffRelay2Layout.setVisibility(View.GONE);
            linkoffRelay3Layout.setVisibility(View.GONE);
            linkoffRelay4Layout.setVisibility(View.GONE);
            linkoffRelay5Layout.setVisibility(View.GONE);
            linkoffDelay1Layout.setVisibility(View.GONE);
            linkoffDelay2Layout.setVisibility(View.GONE);
            linkoffDelay3Layout.setVisibility(View.GONE);
            linkoffDelay4Layout.setVisibility(View.GONE);
            linkoffDelay5Layout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results at or below -77 are passed up unchanged and the screen finishes, so a -77 exit
        // from a child activity unwinds through this screen too. RESULT_OK (-1) and
        // RESULT_CANCELED (0) are above -77 and take the other branch.
        if (resultCode <= -77)
        {
            setResult(resultCode);
            finish();
        }
        else
        {
            // Android delivers onActivityResult before the onResume that follows the return.
            // Clearing the flag here lets that onResume reconnect instead of ending the screen.
            resumedOnce = false;
        }
    }

    /**
     * super.onBackPressed is not called. The screen instead saves the widgets into device and
     * finishes itself with RESULT_OK. No frame is sent from here; the edited record reaches the
     * caller only through the result intent.
     */
    @Override
    public void onBackPressed()
    {
        // Uses the same deviceNo as loadSettings, so the widgets are written back into the set
        // they were read from.
        switch (deviceNo)
        {
            case 0x01:
                // trim drops leading and trailing whitespace. A name typed as ' Hall ' is stored
                // as 'Hall', and a name of only spaces is stored as an empty string.
                device.calibration.sensor1Name = nameEdit.getText().toString().trim();
                // The byte cast is needed because & and | widen to int, and the other bits of
                // modeB pass through. Example: modeB 0x06 with the toggle unchecked becomes 0x07,
                // and with it checked stays 0x06.
                if (nccoToggle.isChecked())
                    device.calibration.modeB = (byte) (device.calibration.modeB & ~0x0001);
                else
                    device.calibration.modeB = (byte) (device.calibration.modeB | 0x0001);
                // Stored as exactly 1 or 0 whatever value was loaded. Only the checked state of
                // the toggle counts, not whether its section is visible.
                if (linkEnableToggle.isChecked())
                    device.calibration.sensor1LinkEnabled = 1;
                else
                    device.calibration.sensor1LinkEnabled = 0;
                // Each relay row is stored as one bit in two masks: sensor1LinkRelayMask holds the enabled bits
                // and sensor1LinkRelayStates holds the state bits. Relay n uses bit 1 << (n-1), so relays 1 to 5
                // use 0x01, 0x02, 0x04, 0x08 and 0x10. Position 1 sets both bits. Position 2 sets
                // the enabled bit and clears the state bit. Any other position clears only the
                // enabled bit and leaves the state bit as it was. That includes position 0 and -1,
                // which Spinner returns when nothing is selected. Worked example: sensor1LinkRelayMask 0x05 and
                // sensor1LinkRelayStates 0x01, with relay 2 set to position 1 and relay 3 set to position 0, give
                // sensor1LinkRelayMask 0x03 and sensor1LinkRelayStates 0x03. Bits above 0x10 are never touched, in either
                // direction.
                if (relay1Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask | 0x0001);
                    // The | promotes the short to int, so the (short) cast is needed to store the
                    // result back. sensor1LinkRelayMask gets no cast, so it must be a wider field, and its upper
                    // bits also pass through.
                    device.calibration.sensor1LinkRelayStates = (short) (device.calibration.sensor1LinkRelayStates | 0x0001);
                }
                else if (relay1Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask & ~0x0001);
                else
                {
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask | 0x0001);
                    // Position 2 is the only case that clears a state bit. A state bit left set by
                    // a relay that is later disabled stays set in sensor1LinkRelayStates, but it is ignored on load
                    // while the enabled bit is clear.
                    device.calibration.sensor1LinkRelayStates = (short) (device.calibration.sensor1LinkRelayStates & ~0x0001);
                }
                if (relay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask | 0x0002);
                    device.calibration.sensor1LinkRelayStates = (short) (device.calibration.sensor1LinkRelayStates | 0x0002);
                }
                else if (relay2Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask & ~0x0002);
                else
                {
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask | 0x0002);
                    device.calibration.sensor1LinkRelayStates = (short) (device.calibration.sensor1LinkRelayStates & ~0x0002);
                }
                if (relay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask | 0x0004);
                    device.calibration.sensor1LinkRelayStates = (short) (device.calibration.sensor1LinkRelayStates | 0x0004);
                }
                else if (relay3Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask & ~0x0004);
                else
                {
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask | 0x0004);
                    device.calibration.sensor1LinkRelayStates = (short) (device.calibration.sensor1LinkRelayStates & ~0x0004);
                }
                if (relay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask | 0x0008);
                    device.calibration.sensor1LinkRelayStates = (short) (device.calibration.sensor1LinkRelayStates | 0x0008);
                }
                else if (relay4Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask & ~0x0008);
                else
                {
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask | 0x0008);
                    device.calibration.sensor1LinkRelayStates = (short) (device.calibration.sensor1LinkRelayStates & ~0x0008);
                }
                if (relay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask | 0x0010);
                    device.calibration.sensor1LinkRelayStates = (short) (device.calibration.sensor1LinkRelayStates | 0x0010);
                }
                else if (relay5Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask & ~0x0010);
                else
                {
                    device.calibration.sensor1LinkRelayMask = (device.calibration.sensor1LinkRelayMask | 0x0010);
                    device.calibration.sensor1LinkRelayStates = (short) (device.calibration.sensor1LinkRelayStates & ~0x0010);
                }

                // Delay positions are stored as 0 to 3 → 1, 3, 5, 10. Position 4, and the -1 that
                // Spinner returns with no selection, are stored as 0. A stored value outside {0,
                // 1, 3, 5, 10} was shown at position 4, so saving turns it into 0. For example,
                // sensor1LinkDelays[2] = 7 comes back as 0 even if the user never touched that row. Index i
                // of sensor1LinkDelays is the delay for relay i+1, so the array must have at least five
                // entries.
                switch (relayDelay1Spinner.getSelectedItemPosition())
                {
                    // Worked case for relay 1: position 2 writes 5 into sensor1LinkDelays[0].
                    // Position 4 writes 0, which loadSettings maps straight back to position 4.
                    case 0:
                        device.calibration.sensor1LinkDelays[0x00] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor1LinkDelays[0x00] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor1LinkDelays[0x00] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor1LinkDelays[0x00] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor1LinkDelays[0x00] = (byte) 0;
                        break;
                }

                switch (relayDelay2Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor1LinkDelays[0x01] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor1LinkDelays[0x01] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor1LinkDelays[0x01] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor1LinkDelays[0x01] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor1LinkDelays[0x01] = (byte) 0;
                        break;
                }

                switch (relayDelay3Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor1LinkDelays[0x02] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor1LinkDelays[0x02] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor1LinkDelays[0x02] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor1LinkDelays[0x02] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor1LinkDelays[0x02] = (byte) 0;
                        break;
                }

                switch (relayDelay4Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor1LinkDelays[0x03] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor1LinkDelays[0x03] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor1LinkDelays[0x03] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor1LinkDelays[0x03] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor1LinkDelays[0x03] = (byte) 0;
                        break;
                }

                switch (relayDelay5Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor1LinkDelays[0x04] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor1LinkDelays[0x04] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor1LinkDelays[0x04] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor1LinkDelays[0x04] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor1LinkDelays[0x04] = (byte) 0;
                        break;
                }

                // The linkoff rows below are written whether this toggle is checked or not, so a
                // hidden section still saves whatever its spinners show.
                if (linkoffToggle.isChecked())
                    device.calibration.sensor1LinkOffEnabled = 1;
                else
                    device.calibration.sensor1LinkOffEnabled = 0;
                // Same rule as the link rows, applied to sensor1LinkOffRelayMask (enabled) and sensor1LinkOffRelayStates (state).
                // Position 0 or -1 clears only the sensor1LinkOffRelayMask bit.
                if (linkoffRelay1Spinner.getSelectedItemPosition() == 1)
                {
                    // Example: sensor1LinkOffRelayMask 0x01 and sensor1LinkOffRelayStates 0x00
                    // become 0x01 and 0x01 when relay 1 is moved to position 1. Moving it to
                    // position 0 instead gives a mask of 0x00 and leaves the state at 0x00.
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask | 0x0001);
                    device.calibration.sensor1LinkOffRelayStates = (short) (device.calibration.sensor1LinkOffRelayStates | 0x0001);
                }
                else if (linkoffRelay1Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask & ~0x0001);
                else
                {
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask | 0x0001);
                    device.calibration.sensor1LinkOffRelayStates = (short) (device.calibration.sensor1LinkOffRelayStates & ~0x0001);
                }
                if (linkoffRelay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask | 0x0002);
                    device.calibration.sensor1LinkOffRelayStates = (short) (device.calibration.sensor1LinkOffRelayStates | 0x0002);
                }
                else if (linkoffRelay2Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask & ~0x0002);
                else
                {
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask | 0x0002);
                    device.calibration.sensor1LinkOffRelayStates = (short) (device.calibration.sensor1LinkOffRelayStates & ~0x0002);
                }
                if (linkoffRelay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask | 0x0004);
                    device.calibration.sensor1LinkOffRelayStates = (short) (device.calibration.sensor1LinkOffRelayStates | 0x0004);
                }
                else if (linkoffRelay3Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask & ~0x0004);
                else
                {
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask | 0x0004);
                    device.calibration.sensor1LinkOffRelayStates = (short) (device.calibration.sensor1LinkOffRelayStates & ~0x0004);
                }
                if (linkoffRelay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask | 0x0008);
                    device.calibration.sensor1LinkOffRelayStates = (short) (device.calibration.sensor1LinkOffRelayStates | 0x0008);
                }
                else if (linkoffRelay4Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask & ~0x0008);
                else
                {
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask | 0x0008);
                    device.calibration.sensor1LinkOffRelayStates = (short) (device.calibration.sensor1LinkOffRelayStates & ~0x0008);
                }
                if (linkoffRelay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask | 0x0010);
                    device.calibration.sensor1LinkOffRelayStates = (short) (device.calibration.sensor1LinkOffRelayStates | 0x0010);
                }
                else if (linkoffRelay5Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask & ~0x0010);
                else
                {
                    device.calibration.sensor1LinkOffRelayMask = (device.calibration.sensor1LinkOffRelayMask | 0x0010);
                    device.calibration.sensor1LinkOffRelayStates = (short) (device.calibration.sensor1LinkOffRelayStates & ~0x0010);
                }

                // sensor1LinkOffDelays uses the same position-to-value mapping as sensor1LinkDelays. Position 4 or -1 is
                // stored as 0.
                switch (linkoffDelay1Spinner.getSelectedItemPosition())
                {
                    // Example: position 3 writes 10 into sensor1LinkOffDelays[0], and a load of
                    // that value selects position 3 again.
                    case 0:
                        device.calibration.sensor1LinkOffDelays[0x00] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor1LinkOffDelays[0x00] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor1LinkOffDelays[0x00] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor1LinkOffDelays[0x00] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor1LinkOffDelays[0x00] = (byte) 0;
                        break;
                }

                switch (linkoffDelay2Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor1LinkOffDelays[0x01] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor1LinkOffDelays[0x01] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor1LinkOffDelays[0x01] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor1LinkOffDelays[0x01] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor1LinkOffDelays[0x01] = (byte) 0;
                        break;
                }

                switch (linkoffDelay3Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor1LinkOffDelays[0x02] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor1LinkOffDelays[0x02] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor1LinkOffDelays[0x02] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor1LinkOffDelays[0x02] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor1LinkOffDelays[0x02] = (byte) 0;
                        break;
                }

                switch (linkoffDelay4Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor1LinkOffDelays[0x03] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor1LinkOffDelays[0x03] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor1LinkOffDelays[0x03] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor1LinkOffDelays[0x03] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor1LinkOffDelays[0x03] = (byte) 0;
                        break;
                }

                switch (linkoffDelay5Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor1LinkOffDelays[0x04] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor1LinkOffDelays[0x04] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor1LinkOffDelays[0x04] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor1LinkOffDelays[0x04] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor1LinkOffDelays[0x04] = (byte) 0;
                        break;
                }

                // Only set 1 fields and modeB bit 0x01 have been written when this break is
                // reached. Sets 2 and 3 are left as they arrived.
                break;
            case 0x02:
                // The same nameEdit serves every set, so whatever it shows is saved into
                // sensor2Name for this set.
                device.calibration.sensor2Name = nameEdit.getText().toString().trim();
                // Set 2 uses modeB bit 0x02. Example: modeB 0x05 with the toggle unchecked becomes
                // 0x07, and with it checked stays 0x05.
                if (nccoToggle.isChecked())
                    device.calibration.modeB = (byte) (device.calibration.modeB & ~0x0002);
                else
                    device.calibration.modeB = (byte) (device.calibration.modeB | 0x0002);
                if (linkEnableToggle.isChecked())
                    device.calibration.sensor2LinkEnabled = 1;
                else
                    device.calibration.sensor2LinkEnabled = 0;
                // sensor2LinkRelayMask and sensor2LinkRelayStates follow the same enabled and state bit rule as sensor1LinkRelayMask and sensor1LinkRelayStates.
                if (relay1Spinner.getSelectedItemPosition() == 1)
                {
                    // Worked example for set 2: with sensor2LinkRelayMask 0x1F and
                    // sensor2LinkRelayStates 0x00 loaded, relay 1 moved to position 0, relay 5
                    // moved to position 1 and relays 2 to 4 left at position 2, the save gives
                    // sensor2LinkRelayMask 0x1E and sensor2LinkRelayStates 0x10.
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask | 0x0001);
                    device.calibration.sensor2LinkRelayStates = (short) (device.calibration.sensor2LinkRelayStates | 0x0001);
                }
                else if (relay1Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask & ~0x0001);
                else
                {
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask | 0x0001);
                    device.calibration.sensor2LinkRelayStates = (short) (device.calibration.sensor2LinkRelayStates & ~0x0001);
                }
                if (relay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask | 0x0002);
                    device.calibration.sensor2LinkRelayStates = (short) (device.calibration.sensor2LinkRelayStates | 0x0002);
                }
                else if (relay2Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask & ~0x0002);
                else
                {
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask | 0x0002);
                    device.calibration.sensor2LinkRelayStates = (short) (device.calibration.sensor2LinkRelayStates & ~0x0002);
                }
                if (relay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask | 0x0004);
                    device.calibration.sensor2LinkRelayStates = (short) (device.calibration.sensor2LinkRelayStates | 0x0004);
                }
                else if (relay3Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask & ~0x0004);
                else
                {
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask | 0x0004);
                    device.calibration.sensor2LinkRelayStates = (short) (device.calibration.sensor2LinkRelayStates & ~0x0004);
                }
                if (relay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask | 0x0008);
                    device.calibration.sensor2LinkRelayStates = (short) (device.calibration.sensor2LinkRelayStates | 0x0008);
                }
                else if (relay4Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask & ~0x0008);
                else
                {
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask | 0x0008);
                    device.calibration.sensor2LinkRelayStates = (short) (device.calibration.sensor2LinkRelayStates & ~0x0008);
                }
                if (relay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask | 0x0010);
                    device.calibration.sensor2LinkRelayStates = (short) (device.calibration.sensor2LinkRelayStates | 0x0010);
                }
                else if (relay5Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask & ~0x0010);
                else
                {
                    device.calibration.sensor2LinkRelayMask = (device.calibration.sensor2LinkRelayMask | 0x0010);
                    device.calibration.sensor2LinkRelayStates = (short) (device.calibration.sensor2LinkRelayStates & ~0x0010);
                }

                // sensor2LinkDelays gets 1, 3, 5 or 10 for positions 0 to 3 and 0 otherwise.
                switch (relayDelay1Spinner.getSelectedItemPosition())
                {
                    // Example: relayDelay1Spinner at position 1 stores 3 in sensor2LinkDelays[0].
                    case 0:
                        device.calibration.sensor2LinkDelays[0x00] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor2LinkDelays[0x00] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor2LinkDelays[0x00] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor2LinkDelays[0x00] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor2LinkDelays[0x00] = (byte) 0;
                        break;
                }

                switch (relayDelay2Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor2LinkDelays[0x01] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor2LinkDelays[0x01] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor2LinkDelays[0x01] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor2LinkDelays[0x01] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor2LinkDelays[0x01] = (byte) 0;
                        break;
                }

                switch (relayDelay3Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor2LinkDelays[0x02] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor2LinkDelays[0x02] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor2LinkDelays[0x02] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor2LinkDelays[0x02] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor2LinkDelays[0x02] = (byte) 0;
                        break;
                }

                switch (relayDelay4Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor2LinkDelays[0x03] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor2LinkDelays[0x03] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor2LinkDelays[0x03] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor2LinkDelays[0x03] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor2LinkDelays[0x03] = (byte) 0;
                        break;
                }

                switch (relayDelay5Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor2LinkDelays[0x04] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor2LinkDelays[0x04] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor2LinkDelays[0x04] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor2LinkDelays[0x04] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor2LinkDelays[0x04] = (byte) 0;
                        break;
                }

                // sensor2LinkOffEnabled is stored as 1 or 0, independently of sensor2LinkEnabled
                // above.
                if (linkoffToggle.isChecked())
                    device.calibration.sensor2LinkOffEnabled = 1;
                else
                    device.calibration.sensor2LinkOffEnabled = 0;
                // sensor2LinkOffRelayMask and sensor2LinkOffRelayStates are the linkoff masks for deviceNo 2.
                if (linkoffRelay1Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask | 0x0001);
                    device.calibration.sensor2LinkOffRelayStates = (short) (device.calibration.sensor2LinkOffRelayStates | 0x0001);
                }
                else if (linkoffRelay1Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask & ~0x0001);
                else
                {
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask | 0x0001);
                    device.calibration.sensor2LinkOffRelayStates = (short) (device.calibration.sensor2LinkOffRelayStates & ~0x0001);
                }
                if (linkoffRelay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask | 0x0002);
                    device.calibration.sensor2LinkOffRelayStates = (short) (device.calibration.sensor2LinkOffRelayStates | 0x0002);
                }
                else if (linkoffRelay2Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask & ~0x0002);
                else
                {
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask | 0x0002);
                    device.calibration.sensor2LinkOffRelayStates = (short) (device.calibration.sensor2LinkOffRelayStates & ~0x0002);
                }
                if (linkoffRelay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask | 0x0004);
                    device.calibration.sensor2LinkOffRelayStates = (short) (device.calibration.sensor2LinkOffRelayStates | 0x0004);
                }
                else if (linkoffRelay3Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask & ~0x0004);
                else
                {
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask | 0x0004);
                    device.calibration.sensor2LinkOffRelayStates = (short) (device.calibration.sensor2LinkOffRelayStates & ~0x0004);
                }
                if (linkoffRelay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask | 0x0008);
                    device.calibration.sensor2LinkOffRelayStates = (short) (device.calibration.sensor2LinkOffRelayStates | 0x0008);
                }
                else if (linkoffRelay4Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask & ~0x0008);
                else
                {
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask | 0x0008);
                    device.calibration.sensor2LinkOffRelayStates = (short) (device.calibration.sensor2LinkOffRelayStates & ~0x0008);
                }
                if (linkoffRelay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask | 0x0010);
                    device.calibration.sensor2LinkOffRelayStates = (short) (device.calibration.sensor2LinkOffRelayStates | 0x0010);
                }
                else if (linkoffRelay5Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask & ~0x0010);
                else
                {
                    device.calibration.sensor2LinkOffRelayMask = (device.calibration.sensor2LinkOffRelayMask | 0x0010);
                    device.calibration.sensor2LinkOffRelayStates = (short) (device.calibration.sensor2LinkOffRelayStates & ~0x0010);
                }

                // Example: linkoffDelay1Spinner at position 0 stores 1 in sensor2LinkOffDelays[0].
                switch (linkoffDelay1Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor2LinkOffDelays[0x00] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor2LinkOffDelays[0x00] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor2LinkOffDelays[0x00] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor2LinkOffDelays[0x00] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor2LinkOffDelays[0x00] = (byte) 0;
                        break;
                }

                switch (linkoffDelay2Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor2LinkOffDelays[0x01] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor2LinkOffDelays[0x01] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor2LinkOffDelays[0x01] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor2LinkOffDelays[0x01] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor2LinkOffDelays[0x01] = (byte) 0;
                        break;
                }

                switch (linkoffDelay3Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor2LinkOffDelays[0x02] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor2LinkOffDelays[0x02] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor2LinkOffDelays[0x02] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor2LinkOffDelays[0x02] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor2LinkOffDelays[0x02] = (byte) 0;
                        break;
                }

                switch (linkoffDelay4Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor2LinkOffDelays[0x03] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor2LinkOffDelays[0x03] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor2LinkOffDelays[0x03] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor2LinkOffDelays[0x03] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor2LinkOffDelays[0x03] = (byte) 0;
                        break;
                }

                switch (linkoffDelay5Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor2LinkOffDelays[0x04] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor2LinkOffDelays[0x04] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor2LinkOffDelays[0x04] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor2LinkOffDelays[0x04] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor2LinkOffDelays[0x04] = (byte) 0;
                        break;
                }

                // Only set 2 fields and modeB bit 0x02 have changed here. The other sets' fields
                // are untouched.
                break;
            // Save for deviceNo 3 writes sensor3Name, modeB bit 0x04, sensor3LinkEnabled, sensor3LinkRelayMask/sensor3LinkRelayStates, sensor3LinkDelays,
            // sensor3LinkOffEnabled, sensor3LinkOffRelayMask/sensor3LinkOffRelayStates and sensor3LinkOffDelays.
            case 0x03:
                // The trimmed text goes into sensor3Name. Sets 1 and 2 keep their names.
                device.calibration.sensor3Name = nameEdit.getText().toString().trim();
                // Set 3 uses modeB bit 0x04. Example: modeB 0x03 with the toggle unchecked becomes
                // 0x07, and with it checked stays 0x03.
                if (nccoToggle.isChecked())
                    device.calibration.modeB = (byte) (device.calibration.modeB & ~0x0004);
                else
                    device.calibration.modeB = (byte) (device.calibration.modeB | 0x0004);
                if (linkEnableToggle.isChecked())
                    device.calibration.sensor3LinkEnabled = 1;
                else
                    device.calibration.sensor3LinkEnabled = 0;
                // Example: sensor3LinkRelayMask 0x12 and sensor3LinkRelayStates 0x02 were loaded
                // as relay 2 at position 1, relay 5 at position 2 and the rest at position 0.
                // Saving those rows unchanged gives back 0x12 and 0x02, so a load and save without
                // edits leaves both masks as they were.
                if (relay1Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask | 0x0001);
                    device.calibration.sensor3LinkRelayStates = (short) (device.calibration.sensor3LinkRelayStates | 0x0001);
                }
                else if (relay1Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask & ~0x0001);
                else
                {
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask | 0x0001);
                    device.calibration.sensor3LinkRelayStates = (short) (device.calibration.sensor3LinkRelayStates & ~0x0001);
                }
                if (relay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask | 0x0002);
                    device.calibration.sensor3LinkRelayStates = (short) (device.calibration.sensor3LinkRelayStates | 0x0002);
                }
                else if (relay2Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask & ~0x0002);
                else
                {
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask | 0x0002);
                    device.calibration.sensor3LinkRelayStates = (short) (device.calibration.sensor3LinkRelayStates & ~0x0002);
                }
                if (relay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask | 0x0004);
                    device.calibration.sensor3LinkRelayStates = (short) (device.calibration.sensor3LinkRelayStates | 0x0004);
                }
                else if (relay3Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask & ~0x0004);
                else
                {
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask | 0x0004);
                    device.calibration.sensor3LinkRelayStates = (short) (device.calibration.sensor3LinkRelayStates & ~0x0004);
                }
                if (relay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask | 0x0008);
                    device.calibration.sensor3LinkRelayStates = (short) (device.calibration.sensor3LinkRelayStates | 0x0008);
                }
                else if (relay4Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask & ~0x0008);
                else
                {
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask | 0x0008);
                    device.calibration.sensor3LinkRelayStates = (short) (device.calibration.sensor3LinkRelayStates & ~0x0008);
                }
                if (relay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask | 0x0010);
                    device.calibration.sensor3LinkRelayStates = (short) (device.calibration.sensor3LinkRelayStates | 0x0010);
                }
                else if (relay5Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask & ~0x0010);
                else
                {
                    device.calibration.sensor3LinkRelayMask = (device.calibration.sensor3LinkRelayMask | 0x0010);
                    device.calibration.sensor3LinkRelayStates = (short) (device.calibration.sensor3LinkRelayStates & ~0x0010);
                }

                // Example: relayDelay1Spinner at position 4 stores 0 in sensor3LinkDelays[0].
                switch (relayDelay1Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor3LinkDelays[0x00] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor3LinkDelays[0x00] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor3LinkDelays[0x00] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor3LinkDelays[0x00] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor3LinkDelays[0x00] = (byte) 0;
                        break;
                }

                switch (relayDelay2Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor3LinkDelays[0x01] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor3LinkDelays[0x01] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor3LinkDelays[0x01] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor3LinkDelays[0x01] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor3LinkDelays[0x01] = (byte) 0;
                        break;
                }

                switch (relayDelay3Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor3LinkDelays[0x02] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor3LinkDelays[0x02] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor3LinkDelays[0x02] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor3LinkDelays[0x02] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor3LinkDelays[0x02] = (byte) 0;
                        break;
                }

                switch (relayDelay4Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor3LinkDelays[0x03] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor3LinkDelays[0x03] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor3LinkDelays[0x03] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor3LinkDelays[0x03] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor3LinkDelays[0x03] = (byte) 0;
                        break;
                }

                switch (relayDelay5Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor3LinkDelays[0x04] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor3LinkDelays[0x04] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor3LinkDelays[0x04] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor3LinkDelays[0x04] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor3LinkDelays[0x04] = (byte) 0;
                        break;
                }

                // sensor3LinkOffEnabled is stored as 1 or 0 from the linkoff toggle alone.
                if (linkoffToggle.isChecked())
                    device.calibration.sensor3LinkOffEnabled = 1;
                else
                    device.calibration.sensor3LinkOffEnabled = 0;
                // sensor3LinkOffRelayMask and sensor3LinkOffRelayStates are the linkoff masks for deviceNo 3, with the same rule as the
                // other sets.
                if (linkoffRelay1Spinner.getSelectedItemPosition() == 1)
                {
                    // Example: sensor3LinkOffRelayMask 0x04 and sensor3LinkOffRelayStates 0x04,
                    // with relay 3 moved to position 0, save as 0x00 and 0x04. Reopening shows
                    // position 0 for relay 3, and only a later save at position 2 clears its state
                    // bit.
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask | 0x0001);
                    device.calibration.sensor3LinkOffRelayStates = (short) (device.calibration.sensor3LinkOffRelayStates | 0x0001);
                }
                else if (linkoffRelay1Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask & ~0x0001);
                else
                {
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask | 0x0001);
                    device.calibration.sensor3LinkOffRelayStates = (short) (device.calibration.sensor3LinkOffRelayStates & ~0x0001);
                }
                if (linkoffRelay2Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask | 0x0002);
                    device.calibration.sensor3LinkOffRelayStates = (short) (device.calibration.sensor3LinkOffRelayStates | 0x0002);
                }
                else if (linkoffRelay2Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask & ~0x0002);
                else
                {
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask | 0x0002);
                    device.calibration.sensor3LinkOffRelayStates = (short) (device.calibration.sensor3LinkOffRelayStates & ~0x0002);
                }
                if (linkoffRelay3Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask | 0x0004);
                    device.calibration.sensor3LinkOffRelayStates = (short) (device.calibration.sensor3LinkOffRelayStates | 0x0004);
                }
                else if (linkoffRelay3Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask & ~0x0004);
                else
                {
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask | 0x0004);
                    device.calibration.sensor3LinkOffRelayStates = (short) (device.calibration.sensor3LinkOffRelayStates & ~0x0004);
                }
                if (linkoffRelay4Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask | 0x0008);
                    device.calibration.sensor3LinkOffRelayStates = (short) (device.calibration.sensor3LinkOffRelayStates | 0x0008);
                }
                else if (linkoffRelay4Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask & ~0x0008);
                else
                {
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask | 0x0008);
                    device.calibration.sensor3LinkOffRelayStates = (short) (device.calibration.sensor3LinkOffRelayStates & ~0x0008);
                }
                if (linkoffRelay5Spinner.getSelectedItemPosition() == 1)
                {
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask | 0x0010);
                    device.calibration.sensor3LinkOffRelayStates = (short) (device.calibration.sensor3LinkOffRelayStates | 0x0010);
                }
                else if (linkoffRelay5Spinner.getSelectedItemPosition() != 2)
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask & ~0x0010);
                else
                {
                    device.calibration.sensor3LinkOffRelayMask = (device.calibration.sensor3LinkOffRelayMask | 0x0010);
                    device.calibration.sensor3LinkOffRelayStates = (short) (device.calibration.sensor3LinkOffRelayStates & ~0x0010);
                }

                // sensor3LinkOffDelays uses the same delay mapping. An unknown value loaded earlier is saved as
                // 0.
                switch (linkoffDelay1Spinner.getSelectedItemPosition())
                {
                    // Example: position 2 stores 5 in sensor3LinkOffDelays[0].
                    case 0:
                        device.calibration.sensor3LinkOffDelays[0x00] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor3LinkOffDelays[0x00] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor3LinkOffDelays[0x00] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor3LinkOffDelays[0x00] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor3LinkOffDelays[0x00] = (byte) 0;
                        break;
                }

                switch (linkoffDelay2Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor3LinkOffDelays[0x01] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor3LinkOffDelays[0x01] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor3LinkOffDelays[0x01] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor3LinkOffDelays[0x01] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor3LinkOffDelays[0x01] = (byte) 0;
                        break;
                }

                switch (linkoffDelay3Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor3LinkOffDelays[0x02] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor3LinkOffDelays[0x02] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor3LinkOffDelays[0x02] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor3LinkOffDelays[0x02] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor3LinkOffDelays[0x02] = (byte) 0;
                        break;
                }

                switch (linkoffDelay4Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor3LinkOffDelays[0x03] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor3LinkOffDelays[0x03] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor3LinkOffDelays[0x03] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor3LinkOffDelays[0x03] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor3LinkOffDelays[0x03] = (byte) 0;
                        break;
                }

                switch (linkoffDelay5Spinner.getSelectedItemPosition())
                {
                    case 0:
                        device.calibration.sensor3LinkOffDelays[0x04] = (byte) 1;
                        break;
                    case 1:
                        device.calibration.sensor3LinkOffDelays[0x04] = (byte) 3;
                        break;
                    case 2:
                        device.calibration.sensor3LinkOffDelays[0x04] = (byte) 5;
                        break;
                    case 3:
                        device.calibration.sensor3LinkOffDelays[0x04] = (byte) 10;
                        break;
                    default:
                        device.calibration.sensor3LinkOffDelays[0x04] = (byte) 0;
                        break;
                }

                break;
            // A deviceNo outside 1 to 3 writes nothing, and the record is still returned below
            // unchanged.
            default:
                break;
        }
        // The record goes back under DEVICE, the same key onCreate reads it from.
        Intent intent = new Intent();
        intent.putExtra("DEVICE", device);
        // setResult comes before finish so the result is in place when the activity closes.
        // RESULT_OK is set only here in this class.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The first reported change replaces -1, which matches no orientation constant. No view is
        // rebuilt or reloaded in this method.
        if (orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;
        }
    }

    /**
     * Order matters here. The extras and the fallback record must exist before the deviceTypeCode
     * test, and both spinner adapters must be set before loadSettings selects positions in them.
     * The click listeners are attached last, once the widgets hold the loaded values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_lcbox_setting_sensor);

        // getSerializableExtra returns null when NODE is absent. That null is kept and, for a
        // non-zero kind, handed to NetClient.connect in onResume.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        // With no KIND extra the kind is 0, and the screen then runs with no connection and no
        // frames.
        kind = getIntent().getIntExtra("KIND", 0);

        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // With no DEVICE_NO extra this is 0, which matches none of the three sets.
        deviceNo = getIntent().getIntExtra("DEVICE_NO", 0);
        // Without a DEVICE extra a new record is built from the fixed code 0x0133. Everything
        // below, including the deviceTypeCode check and loadSettings, then works on that record instead of
        // failing on null.
        if (device == null)
            device = new DeviceRecord((short) 0x0133);

        // Each cast assumes the view with that id in activity_user_lcbox_setting_sensor has the
        // cast type; a mismatch throws ClassCastException here during creation.
        nameEdit = (EditTextByteLength) findViewById(R.id.editName_user_lcbox_setting_sensor);
        nccoToggle = (ToggleButton) findViewById(R.id.togglebtnNCNO_user_lcbox_setting_sensor);
        ToggleButton triggleToggle = (ToggleButton) findViewById(R.id.togglebtnTriggleOn_user_lcbox_setting_sensor);
        linkRelayTitle = (TextView) findViewById(R.id.txtLinkRelayTitle_user_lcbox_setting_sensor);
        linkEnableToggle = (ToggleButton) findViewById(R.id.togglebtnLinkEnable_user_lcbox_setting_sensor);
        linkRelay1Layout = (LinearLayout) findViewById(R.id.llayoutLinkRelay1_user_lcbox_setting_sensor);
        linkRelay2Layout = (LinearLayout) findViewById(R.id.llayoutLinkRelay2_user_lcbox_setting_sensor);
        linkRelay3Layout = (LinearLayout) findViewById(R.id.llayoutLinkRelay3_user_lcbox_setting_sensor);
        linkRelay4Layout = (LinearLayout) findViewById(R.id.llayoutLinkRelay4_user_lcbox_setting_sensor);
        linkRelay5Layout = (LinearLayout) findViewById(R.id.llayoutLinkRelay5_user_lcbox_setting_sensor);
        linkRelayDelay1Layout = (LinearLayout) findViewById(R.id.llayoutLinkRelayDelayTime1_user_lcbox_setting_sensor);
        linkRelayDelay2Layout = (LinearLayout) findViewById(R.id.llayoutLinkRelayDelayTime2_user_lcbox_setting_sensor);
        linkRelayDelay3Layout = (LinearLayout) findViewById(R.id.llayoutLinkRelayDelayTime3_user_lcbox_setting_sensor);
        linkRelayDelay4Layout = (LinearLayout) findViewById(R.id.llayoutLinkRelayDelayTime4_user_lcbox_setting_sensor);
        linkRelayDelay5Layout = (LinearLayout) findViewById(R.id.llayoutLinkRelayDelayTime5_user_lcbox_setting_sensor);
        relay1Text = (TextView) findViewById(R.id.txtLinkRelay1_user_lcbox_setting_sensor);
        relay2Text = (TextView) findViewById(R.id.txtLinkRelay2_user_lcbox_setting_sensor);
        relay3Text = (TextView) findViewById(R.id.txtLinkRelay3_user_lcbox_setting_sensor);
        relay4Text = (TextView) findViewById(R.id.txtLinkRelay4_user_lcbox_setting_sensor);
        relay5Text = (TextView) findViewById(R.id.txtLinkRelay5_user_lcbox_setting_sensor);
        relay1Spinner = (Spinner) findViewById(R.id.spinLinkRelay1_user_lcbox_setting_sensor);
        relay2Spinner = (Spinner) findViewById(R.id.spinLinkRelay2_user_lcbox_setting_sensor);
        relay3Spinner = (Spinner) findViewById(R.id.spinLinkRelay3_user_lcbox_setting_sensor);
        relay4Spinner = (Spinner) findViewById(R.id.spinLinkRelay4_user_lcbox_setting_sensor);
        relay5Spinner = (Spinner) findViewById(R.id.spinLinkRelay5_user_lcbox_setting_sensor);
        relayDelay1Spinner = (Spinner) findViewById(R.id.spinLinkRelayDelayTime1_user_lcbox_setting_sensor);
        relayDelay2Spinner = (Spinner) findViewById(R.id.spinLinkRelayDelayTime2_user_lcbox_setting_sensor);
        relayDelay3Spinner = (Spinner) findViewById(R.id.spinLinkRelayDelayTime3_user_lcbox_setting_sensor);
        relayDelay4Spinner = (Spinner) findViewById(R.id.spinLinkRelayDelayTime4_user_lcbox_setting_sensor);
        relayDelay5Spinner = (Spinner) findViewById(R.id.spinLinkRelayDelayTime5_user_lcbox_setting_sensor);
        linkoffTitle = (TextView) findViewById(R.id.txtLinkoffRelayTitle_user_lcbox_setting_sensor);
        linkoffToggle = (ToggleButton) findViewById(R.id.togglebtnLinkoffEnable_user_lcbox_setting_sensor);
        linkoffRelay1Layout = (LinearLayout) findViewById(R.id.llayoutLinkoffRelay1_user_lcbox_setting_sensor);
        linkoffRelay2Layout = (LinearLayout) findViewById(R.id.llayoutLinkoffRelay2_user_lcbox_setting_sensor);
        linkoffRelay3Layout = (LinearLayout) findViewById(R.id.llayoutLinkoffRelay3_user_lcbox_setting_sensor);
        linkoffRelay4Layout = (LinearLayout) findViewById(R.id.llayoutLinkoffRelay4_user_lcbox_setting_sensor);
        linkoffRelay5Layout = (LinearLayout) findViewById(R.id.llayoutLinkoffRelay5_user_lcbox_setting_sensor);
        linkoffDelay1Layout = (LinearLayout) findViewById(R.id.llayoutLinkoffRelayDelayTime1_user_lcbox_setting_sensor);
        linkoffDelay2Layout = (LinearLayout) findViewById(R.id.llayoutLinkoffRelayDelayTime2_user_lcbox_setting_sensor);
        linkoffDelay3Layout = (LinearLayout) findViewById(R.id.llayoutLinkoffRelayDelayTime3_user_lcbox_setting_sensor);
        linkoffDelay4Layout = (LinearLayout) findViewById(R.id.llayoutLinkoffRelayDelayTime4_user_lcbox_setting_sensor);
        linkoffDelay5Layout = (LinearLayout) findViewById(R.id.llayoutLinkoffRelayDelayTime5_user_lcbox_setting_sensor);
        linkoffRelay1Text = (TextView) findViewById(R.id.txtLinkoffRelay1_user_lcbox_setting_sensor);
        linkoffRelay2Text = (TextView) findViewById(R.id.txtLinkoffRelay2_user_lcbox_setting_sensor);
        linkoffRelay3Text = (TextView) findViewById(R.id.txtLinkoffRelay3_user_lcbox_setting_sensor);
        linkoffRelay4Text = (TextView) findViewById(R.id.txtLinkoffRelay4_user_lcbox_setting_sensor);
        linkoffRelay5Text = (TextView) findViewById(R.id.txtLinkoffRelay5_user_lcbox_setting_sensor);
        linkoffRelay1Spinner = (Spinner) findViewById(R.id.spinLinkoffRelay1_user_lcbox_setting_sensor);
        linkoffRelay2Spinner = (Spinner) findViewById(R.id.spinLinkoffRelay2_user_lcbox_setting_sensor);
        linkoffRelay3Spinner = (Spinner) findViewById(R.id.spinLinkoffRelay3_user_lcbox_setting_sensor);
        linkoffRelay4Spinner = (Spinner) findViewById(R.id.spinLinkoffRelay4_user_lcbox_setting_sensor);
        linkoffRelay5Spinner = (Spinner) findViewById(R.id.spinLinkoffRelay5_user_lcbox_setting_sensor);
        linkoffDelay1Spinner = (Spinner) findViewById(R.id.spinLinkoffRelayDelayTime1_user_lcbox_setting_sensor);
        linkoffDelay2Spinner = (Spinner) findViewById(R.id.spinLinkoffRelayDelayTime2_user_lcbox_setting_sensor);
        linkoffDelay3Spinner = (Spinner) findViewById(R.id.spinLinkoffRelayDelayTime3_user_lcbox_setting_sensor);
        linkoffDelay4Spinner = (Spinner) findViewById(R.id.spinLinkoffRelayDelayTime4_user_lcbox_setting_sensor);
        linkoffDelay5Spinner = (Spinner) findViewById(R.id.spinLinkoffRelayDelayTime5_user_lcbox_setting_sensor);
        // backImage and linkGroupLayout stay local: the first only needs its click listener, and
        // the second is only hidden below.
        ImageView backImage = (ImageView) findViewById(R.id.imgBack_user_lcbox_setting_sensor);
        LinearLayout linkGroupLayout = (LinearLayout) findViewById(R.id.llayoutLinkGroupRoot_user_lcbox_setting_sensor);

        nameEdit.setMaxByteLength(31);
        // When deviceTypeCode is 0x000F the whole link group is hidden, yet loadSettings still fills it and
        // onBackPressed still writes its values back. The hidden rows therefore round-trip through
        // the normalisation rules (levels become 1 or 0, unknown delays become 0). They are not
        // left untouched.
        if (device.deviceTypeCode == 0x000F)
            linkGroupLayout.setVisibility(View.GONE);

        // Starts clear, so the first onResume after creation connects instead of finishing.
        resumedOnce = false;
        dialogHelper = new DialogManager(this);
        // Set here as well as before each alert, so the negative listener is dialogListener from
        // the start.
        dialogHelper.setNegativeListener(dialogListener);
        // Built here but not started until onResume, and stopped again in onPause.
        foregroundReceiver = new Receive_Foreground(this);

        // Three labels for the relay spinners. loadSettings uses position 0 for a clear enabled
        // bit, position 1 for a set state bit and position 2 for a clear one, so reordering this
        // array would change what the masks mean on the next save.
        String [] a = {"不啟用", "開", "關"};
        // One adapter instance serves all ten relay spinners. The list is fixed and each spinner
        // keeps its own selection.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, a);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        relay1Spinner.setAdapter(adapter);
        relay2Spinner.setAdapter(adapter);
        relay3Spinner.setAdapter(adapter);
        relay4Spinner.setAdapter(adapter);
        relay5Spinner.setAdapter(adapter);
        linkoffRelay1Spinner.setAdapter(adapter);
        linkoffRelay2Spinner.setAdapter(adapter);
        linkoffRelay3Spinner.setAdapter(adapter);
        linkoffRelay4Spinner.setAdapter(adapter);
        linkoffRelay5Spinner.setAdapter(adapter);

        // Five delay labels. The fifth comes from a string resource and sits at position 4, the
        // position used for a stored 0 or an unlisted value.
        String [] a2 = {"1", "3", "5", "10", getString(R.string.act_user_overheaddoor2_setting_reset2_0)};
        // adapter is reassigned, but the relay spinners keep the first adapter they were given.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, a2);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        relayDelay1Spinner.setAdapter(adapter);
        relayDelay2Spinner.setAdapter(adapter);
        relayDelay3Spinner.setAdapter(adapter);
        relayDelay4Spinner.setAdapter(adapter);
        relayDelay5Spinner.setAdapter(adapter);
        linkoffDelay1Spinner.setAdapter(adapter);
        linkoffDelay2Spinner.setAdapter(adapter);
        linkoffDelay3Spinner.setAdapter(adapter);
        linkoffDelay4Spinner.setAdapter(adapter);
        linkoffDelay5Spinner.setAdapter(adapter);

        // Runs after both adapters are set, so setSelection has the three relay entries and five
        // delay entries to choose from.
        loadSettings();

        // Only these three views get clickListener. It is attached after loadSettings, so the
        // loaded toggle states are in place before any click can arrive.
        backImage.setOnClickListener(clickListener);
        linkEnableToggle.setOnClickListener(clickListener);
        linkoffToggle.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Undoes what onResume set up: close any progress dialog, drop the connection if one was
     * opened, stop the receiver, then close any alert. The next onResume finds resumedOnce set, so
     * a disconnect alert open when the app goes to the background is not seen again; the screen
     * finishes with -77 on return instead.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        dialogHelper.dismissProgress();
        // Uses the same kind test as onResume, so disconnect is requested only when connect was.
        if (kind != 0)
            NetClient.getInstance().disconnect();
        foregroundReceiver.stop();
        dialogHelper.dismissAlert();
    }

    /**
     * On the first resume it starts the receiver and, for a non-zero kind, connects. On a later
     * resume with the flag still set it sets -77 and finishes before starting anything, so neither
     * the receiver nor the connection is reopened.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (resumedOnce)
        {
            setResult(-77);
            finish();
            return;
        }
        resumedOnce = true;
        // Started on each resume that gets past the flag test, matching the stop in onPause.
        foregroundReceiver.start();
        // Connects only for a non-zero kind. The node comes from the NODE extra and the single
        // long is this device's macAddress. Frames arrive in recvListener, which filters them again
        // by kind and by the device fields.
        if (kind != 0)
            NetClient.getInstance().connect(getApplicationContext(), node, kind, new long []{device.macAddress}, recvListener, null);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
