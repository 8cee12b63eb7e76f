/*
 * Lets the user set the action part of a device program: which target the program drives, whether
 * it switches on or off, and how long the on state lasts or how long to wait first. onCreate reads
 * the ProgramPacket and session extras, picks which rows exist from iotProgram.checksum and the
 * target's port, and restores the spinners from the stored codes. Tapping the target text opens a
 * selector (request 60) whose result rewrites the target fields in configB and reapplies the port
 * rules. Next writes the toggles and spinner codes back into configB, then either returns the
 * program to the caller in edit mode or opens the next step (request 61). A session is opened in
 * onResume and closed in onPause when kind is nonzero, and a matching disconnect packet ends the
 * screen with result -77.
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.NetMessage.ProgramPacket;
import com.box.satrizon.netservice.NetMessage.FlagBlock;
import com.box.satrizon.netservice.NetMessage.Header;
import com.box.satrizon.netservice.NetMessage.LargeRecord;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

/**
 * Holds the program being edited in iotProgram and passes it on to the screens it opens and to its
 * caller through intent extras.
 */
public class ActivityUserIotProgram2SetAction extends Activity {

    //Data
    private DeviceRecord device;
    /**
     * Session passed in as NODE; forwarded in every intent this screen builds, used to connect in
     * onResume, and its timestamp is matched against 126 packets.
     */
    private SessionData node;
    /**
     * Connection kind from KIND, 0 when absent. Kind 0 skips connect and disconnect and gets a
     * fresh DeviceRecord; kinds 1 and 3 drop packets with no session; only kind 2 acts on the 126
     * packet.
     */
    private int kind;
    /**
     * Program under edit; its configB block is filled in here and the whole object travels on as
     * IOTPROG.
     */
    private ProgramPacket iotProgram;
    /**
     * Set from EDIT_MODE; Next then returns the program with RESULT_OK instead of opening the next
     * step.
     */
    private boolean editMode;


    //Variable
    private int orientation = -1;
    private Receive_Foreground receiver;
    /**
     * Set on the first onResume and cleared in onActivityResult; an onResume that finds it still
     * set ends the screen with -77.
     */
    private boolean resumed;
    private DialogManager dialog;
    /**
     * Relay state forced by the chosen target, from FORCE_VALUE. As a signed byte 0xff is -1,
     * which applyForceValue treats as nothing forced; 0 forces off and any positive value forces
     * on.
     */
    private byte forceValue = (byte) 0xff;

    /**
     * Feature flags set from iotProgram.checksum in onCreate; a checksum outside 1 to 10 leaves
     * them all false.
     */
    private boolean hasEnable;
    /**
     * Whether the relay on/off row is shown and read on Next; applyForceValue resets it to
     * baseRelayToggle and may clear it for some targets.
     */
    private boolean useRelayToggle;
    /**
     * useRelayToggle as chosen by the checksum, kept so each applyForceValue call starts from it.
     */
    private boolean baseRelayToggle;
    private boolean hasDelay;
    private boolean hasLastTime;
    private boolean hasCondition;
    private boolean hasNotify;
    /**
     * Passed to the target selector as ONLY_SELF; no code in this class sets it true.
     */
    private boolean onlySelf;

    /**
     * onOffState saved when there is no relay toggle: 1 for checksums 1, 3, 5 and 6, 0 for 2 and
     * 4, inverted on save when lockEye is set.
     */
    private int defaultState;

    /**
     * Set by applyForceValue for ports 328, 329 and 339 with accId "6"; it hides both timing rows,
     * swaps the toggle's background and inverts defaultState on save.
     */
    private boolean lockEye;
    /**
     * Result of checkTargetSupport; false until a target is chosen and for some accessories on the
     * listed ports.
     */
    private boolean spinnersEnabled;

    /**
     * Last-time choices: normal has 19 entries for codes 0 to 24, extended appends 8 minute
     * entries (27 in all) for codes 26 to 33; applyForceValue picks one by target port.
     */
    ArrayAdapter<String> normalAdapter;
    ArrayAdapter<String> extendedAdapter;

    //UI
    LinearLayout enableLayout;
    ToggleButton enableToggle;
    TextView targetText;
    LinearLayout relayLayout;
    ToggleButton relayToggle;
    LinearLayout lastTimeLayout;
    Spinner lastTimeSpinner;
    LinearLayout delayLayout;
    Spinner delaySpinner;


    //Listener
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        // Drops packets from another kind, packets with no session for kinds 1 and 3, and any
        // whose byte 1 is nonzero; of the rest only matching 126 and 118 packets act, by showing
        // the disconnect alert.
        @Override
        public void onRecv(byte[] receiveByte, SessionData nodeData, int runKind, int rssi) {
            if ((runKind != kind)) return;
            if ((runKind == 1) && (nodeData == null)) return;
            if ((runKind == 3) && (nodeData == null)) return;
            // Byte 1 must be 0 for the packet to be examined; byte 2 then selects the packet type.
            if (receiveByte[1] == 0) {
                // Types 28 and 66 are ignored outright.
                if (receiveByte[2] == 28) {
                    return;
                } else if (receiveByte[2] == 66) {
                    return;
                }

                // Acted on only for kind 2, and only when the decoded LargeRecord has minor 1 and
                // an id equal to the session's timestamp.
                if (receiveByte[2] == 126) {
                    if (kind != 2) return;
                    NetMessage msg = new NetMessage(receiveByte);
                    LargeRecord lr = new LargeRecord();
                    lr.fromBytes(msg.buffer);
                    if (lr.minor != 1) return;
                    if (lr.id != node.timestamp) return;

                    // Replaces any progress dialog with the disconnect alert; its negative button
                    // runs dialogListener, so closing it finishes with -77, and no positive button
                    // is offered.
                    dialog.dismissProgress();
                    dialog.setNegativeListener(dialogListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");

                } else if (receiveByte[2] == 118) {
                    // Type 118 applies to any kind that passed the filters at the top.
                    NetMessage msg = new NetMessage(receiveByte);
                    FlagBlock block = new FlagBlock();
                    block.fromBytes(msg.buffer);
                    if (block.flag != 0) return;
                    // A 118 packet counts only with flag 0 and a header whose sessionId and
                    // timestamp match this device's sequence and macAddress.
                    if (device.sequence != block.header.sessionId) return;
                    if (device.macAddress != block.header.timestamp) return;

                    // Same alert as the 126 case, with the same "(4)" suffix in its text.
                    dialog.dismissProgress();
                    dialog.setNegativeListener(dialogListener);
                    dialog.setPositiveListener(null);
                    dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");

                }
            }

        }

        // Large data is ignored on this screen.
        @Override
        public void onLargeDataRecv(String frdId, int ttl, byte[] data) {
        }
    };


    /**
     * One listener serves the enable switch, target text, relay toggle and both arrows, dispatched
     * by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                // Toggling enable only refreshes which rows show; its value is read on Next.
                case R.id.tbtnEnable_user_iotprogram2_set_relay:
                    updateVisibility();
                    break;

                // Opens the target selector with request 60; onActivityResult copies the chosen
                // target into configB. The checksum goes along as IOT_TYPE, with NO_SENSOR true
                // and NO_RELAY false.
                case R.id.txtTargetRelay_user_iotprogram2_set_relay:
                    intent = new Intent(ActivityUserIotProgram2SetAction.this, ActivityUserIotProgram2SelectDevice1.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("NO_RELAY", false);
                    intent.putExtra("NO_SENSOR", true);
                    intent.putExtra("ONLY_SELF", onlySelf);
                    intent.putExtra("IOT_TYPE", iotProgram.checksum);
                    startActivityForResult(intent, 60);
                    break;

                // Flipping the relay toggle switches which timing row shows: off shows delay, on
                // shows last time, unless lockEye hides both.
                case R.id.tbtnRelayOpenClose_user_iotprogram2_set_relay:
                    updateRelayVisibility();
                    break;

                case R.id.imgBack_user_iotprogram2_set_relay:
                    onBackPressed();
                    break;
                // Saves the screen into configB.enabled, onOffState, lastTimeIndex and delayIndex,
                // then returns or continues.
                case R.id.imgNext_user_iotprogram2_set_relay:
                    // Without an enable switch the program is always saved as enabled.
                    if ((hasEnable) && (enableToggle.isChecked() == false)) {
                        iotProgram.configB.enabled = 0;
                    } else {
                        iotProgram.configB.enabled = 1;
                    }

                    // A disabled program skips the target check and keeps its previous state and
                    // timing codes.
                    if (iotProgram.configB.enabled != 0) {
                        String accId = NetworkUtils.bytesToString(iotProgram.configB.accId);
                        // A target counts as chosen only with a nonzero identify timestamp and a
                        // non-empty accId; otherwise a toast shows and the handler returns with
                        // only enabled written.
                        if ((iotProgram.configB.identify.timestamp == 0) || accId.equals("")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.act_user_iotprogram2_action_selcettargetsw), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // With a relay toggle its checked state is saved as 1 or 0, including when
                        // applyForceValue locked it.
                        if (useRelayToggle) {
                            if (relayToggle.isChecked()) {
                                iotProgram.configB.onOffState = 1;
                            } else {
                                iotProgram.configB.onOffState = 0;
                            }
                        } else {
                            // Without a relay toggle the state comes from defaultState, inverted
                            // under lockEye: defaultState 1 with lockEye set saves 0.
                            short run = (short) defaultState;
                            if (lockEye) {
                                if (run != 0) {
                                    run = 0;
                                } else {
                                    run = 1;
                                }
                            }
                            iotProgram.configB.onOffState = run;
                        }

                        if (hasLastTime) {
                            // Maps spinner position to stored code: positions 0 to 4 give 0, 1, 3,
                            // 5, 10; positions 5 to 18 give 11 to 24; positions 19 to 26 give 26
                            // to 33. For example position 5, labelled 20 seconds, stores 11.
                            // restoreSpinners applies the inverse.
                            int index = lastTimeSpinner.getSelectedItemPosition();

                            switch (index) {
                                case 0:
                                // Any unlisted position, including -1 when nothing is selected,
                                // stores 0.
                                default:
                                    index = 0;
                                    break;
                                case 1:
                                    index = 1;
                                    break;
                                case 2:
                                    index = 3;
                                    break;
                                case 3:
                                    index = 5;
                                    break;
                                case 4:
                                    index = 10;
                                    break;
                                case 5:
                                    index = 11;
                                    break;
                                case 6:
                                    index = 12;
                                    break;
                                case 7:
                                    index = 13;
                                    break;
                                case 8:
                                    index = 14;
                                    break;
                                case 9:
                                    index = 15;
                                    break;
                                case 10:
                                    index = 16;
                                    break;
                                case 11:
                                    index = 17;
                                    break;
                                case 12:
                                    index = 18;
                                    break;
                                case 13:
                                    index = 19;
                                    break;
                                case 14:
                                    index = 20;
                                    break;
                                case 15:
                                    index = 21;
                                    break;
                                case 16:
                                    index = 22;
                                    break;
                                case 17:
                                    index = 23;
                                    break;
                                case 18:
                                    index = 24;
                                    break;
                                case 19:
                                    index = 26;
                                    break;
                                case 20:
                                    index = 27;
                                    break;
                                case 21:
                                    index = 28;
                                    break;
                                case 22:
                                    index = 29;
                                    break;
                                case 23:
                                    index = 30;
                                    break;
                                case 24:
                                    index = 31;
                                    break;
                                case 25:
                                    index = 32;
                                    break;
                                case 26:
                                    index = 33;
                                    break;
                            }
                            iotProgram.configB.lastTimeIndex = (byte) index;
                        }

                        if (hasDelay) {
                            // Same table as last time but only up to position 18 (code 24),
                            // matching the 19-entry delay adapter.
                            int index = delaySpinner.getSelectedItemPosition();

                            switch (index) {
                                case 0:
                                default:
                                    index = 0;
                                    break;
                                case 1:
                                    index = 1;
                                    break;
                                case 2:
                                    index = 3;
                                    break;
                                case 3:
                                    index = 5;
                                    break;
                                case 4:
                                    index = 10;
                                    break;
                                case 5:
                                    index = 11;
                                    break;
                                case 6:
                                    index = 12;
                                    break;
                                case 7:
                                    index = 13;
                                    break;
                                case 8:
                                    index = 14;
                                    break;
                                case 9:
                                    index = 15;
                                    break;
                                case 10:
                                    index = 16;
                                    break;
                                case 11:
                                    index = 17;
                                    break;
                                case 12:
                                    index = 18;
                                    break;
                                case 13:
                                    index = 19;
                                    break;
                                case 14:
                                    index = 20;
                                    break;
                                case 15:
                                    index = 21;
                                    break;
                                case 16:
                                    index = 22;
                                    break;
                                case 17:
                                    index = 23;
                                    break;
                                case 18:
                                    index = 24;
                                    break;
                            }
                            iotProgram.configB.delayIndex = (byte) index;
                        }
                    }

                    // In edit mode the updated program goes back to the caller and no further step
                    // opens.
                    if (editMode) {
                        intent = new Intent();
                        intent.putExtra("DEVICE", device);
                        intent.putExtra("NODE", node);
                        intent.putExtra("KIND", kind);
                        intent.putExtra("IOTPROG", iotProgram);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }


                    // Next step is the condition screen if the checksum has one, else notify, else
                    // schedule; its result arrives as request 61.
                    if (hasCondition) {
                        intent = new Intent(ActivityUserIotProgram2SetAction.this, ActivityUserIotProgram2SetCondition.class);
                    } else if (hasNotify) {
                        intent = new Intent(ActivityUserIotProgram2SetAction.this, ActivityUserIotProgram2SetNotify.class);
                    } else {
                        intent = new Intent(ActivityUserIotProgram2SetAction.this, ActivityUserIotProgram2SetSchedule.class);
                    }
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("IOTPROG", iotProgram);
                    startActivityForResult(intent, 61);
                    break;
            }
        }
    };

    /**
     * Ends this screen with result -77; onActivityResult here passes any result of -77 or less up
     * in the same way.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };


    /**
     * Starts with spinnersEnabled false and keeps it so with no program, no configB or no target
     * (timestamp 0). For the listed ports an accType 2 accessory with accId "3", "4" or "5" also
     * keeps it false; every other case reaches default and sets it true.
     */
    private void checkTargetSupport() {
        spinnersEnabled = false;
        if (iotProgram != null) {
            if (iotProgram.configB != null) {
                if (iotProgram.configB.identify.timestamp != 0) {
                    switch (iotProgram.configB.identify.port) {
                        case 17:
                        case 302:
                        case 305:
                        case 308:
                        case 324:
                        case 342:
                        case 349:
                        case 350:
                        case 335:
                        case 336:
                        case 337:
                        case 338:
                            // No break after this block, so a listed port that does not return
                            // falls through into default.
                            if (iotProgram.configB.accType == 2) {
                                String accId = NetworkUtils.bytesToString(iotProgram.configB.accId);
                                if (accId.equals("3") || accId.equals("4") || accId.equals("5")) {
                                    return;
                                }
                            }

                        default:
                            spinnersEnabled = true;
                            break;
                    }
                }
            }
        }
    }

    /**
     * With an enable switch that is off only the switch row shows and the method returns early;
     * otherwise the target text and relay row are set and updateRelayVisibility handles the two
     * timing rows. Without an enable switch the target text's visibility is left as it is.
     */
    private void updateVisibility() {
        if (hasEnable) {
            enableLayout.setVisibility(LinearLayout.VISIBLE);
            if (enableToggle.isChecked() == false) {
                targetText.setVisibility(TextView.GONE);
                relayLayout.setVisibility(LinearLayout.GONE);
                lastTimeLayout.setVisibility(LinearLayout.GONE);
                delayLayout.setVisibility(LinearLayout.GONE);
                return;
            } else {
                targetText.setVisibility(TextView.VISIBLE);
                updateTargetText();
                if (useRelayToggle == false) {
                    relayLayout.setVisibility(LinearLayout.GONE);
                } else {
                    relayLayout.setVisibility(LinearLayout.VISIBLE);
                }
            }
        } else {
            enableLayout.setVisibility(LinearLayout.GONE);

            updateTargetText();
            if (useRelayToggle == false) {
                relayLayout.setVisibility(LinearLayout.GONE);
            } else {
                relayLayout.setVisibility(LinearLayout.VISIBLE);
            }
        }

        updateRelayVisibility();
    }

    /**
     * lockEye hides both timing rows. With a relay toggle, off shows only delay and on shows only
     * last time, whatever hasDelay and hasLastTime say; without one, each row follows its own
     * flag.
     */
    private void updateRelayVisibility() {
        if (lockEye) {
            lastTimeLayout.setVisibility(LinearLayout.GONE);
            delayLayout.setVisibility(LinearLayout.GONE);
            return;
        }

        if (useRelayToggle) {
            if (relayToggle.isChecked() == false) {
                lastTimeLayout.setVisibility(LinearLayout.GONE);
                delayLayout.setVisibility(LinearLayout.VISIBLE);
                return;
            } else {
                lastTimeLayout.setVisibility(LinearLayout.VISIBLE);
            }
        } else {
            if (hasLastTime) {
                lastTimeLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                lastTimeLayout.setVisibility(LinearLayout.GONE);
            }
            if (hasDelay) {
                delayLayout.setVisibility(LinearLayout.VISIBLE);
                return;
            }
        }

        delayLayout.setVisibility(LinearLayout.GONE);
    }

    /**
     * Only spinners whose feature is on are touched; the others keep their enabled state.
     */
    private void updateSpinnerEnabled() {
        if (hasLastTime) {
            lastTimeSpinner.setEnabled(spinnersEnabled);
        }
        if (hasDelay) {
            delaySpinner.setEnabled(spinnersEnabled);
        }
    }

    /**
     * Inverse of the Next table: code 11 selects position 5 and code 26 selects 19; codes with no
     * position, such as 2 or 25, select 0. Both callers run it after applyForceValue, which may
     * swap lastTimeSpinner's adapter.
     */
    private void restoreSpinners() {
        int index;
        if (hasLastTime) {
            index = iotProgram.configB.lastTimeIndex;
            switch (index) {
                case 1:
                    lastTimeSpinner.setSelection(1);
                    break;
                case 3:
                    lastTimeSpinner.setSelection(2);
                    break;
                case 5:
                    lastTimeSpinner.setSelection(3);
                    break;
                case 10:
                    lastTimeSpinner.setSelection(4);
                    break;
                case 11:
                    lastTimeSpinner.setSelection(5);
                    break;
                case 12:
                    lastTimeSpinner.setSelection(6);
                    break;
                case 13:
                    lastTimeSpinner.setSelection(7);
                    break;
                case 14:
                    lastTimeSpinner.setSelection(8);
                    break;
                case 15:
                    lastTimeSpinner.setSelection(9);
                    break;
                case 16:
                    lastTimeSpinner.setSelection(10);
                    break;
                case 17:
                    lastTimeSpinner.setSelection(11);
                    break;
                case 18:
                    lastTimeSpinner.setSelection(12);
                    break;
                case 19:
                    lastTimeSpinner.setSelection(13);
                    break;
                case 20:
                    lastTimeSpinner.setSelection(14);
                    break;
                case 21:
                    lastTimeSpinner.setSelection(15);
                    break;
                case 22:
                    lastTimeSpinner.setSelection(16);
                    break;
                case 23:
                    lastTimeSpinner.setSelection(17);
                    break;
                case 24:
                    lastTimeSpinner.setSelection(18);
                    break;
                case 26:
                    lastTimeSpinner.setSelection(19);
                    break;
                case 27:
                    lastTimeSpinner.setSelection(20);
                    break;
                case 28:
                    lastTimeSpinner.setSelection(21);
                    break;
                case 29:
                    lastTimeSpinner.setSelection(22);
                    break;
                case 30:
                    lastTimeSpinner.setSelection(23);
                    break;
                case 31:
                    lastTimeSpinner.setSelection(24);
                    break;
                case 32:
                    lastTimeSpinner.setSelection(25);
                    break;
                case 33:
                    lastTimeSpinner.setSelection(26);
                    break;
                case 0:
                default:
                    lastTimeSpinner.setSelection(0);
                    break;
            }
        }

        if (hasDelay) {
            index = iotProgram.configB.delayIndex;
            switch (index) {
                case 1:
                    delaySpinner.setSelection(1);
                    break;
                case 3:
                    delaySpinner.setSelection(2);
                    break;
                case 5:
                    delaySpinner.setSelection(3);
                    break;
                case 10:
                    delaySpinner.setSelection(4);
                    break;
                case 11:
                    delaySpinner.setSelection(5);
                    break;
                case 12:
                    delaySpinner.setSelection(6);
                    break;
                case 13:
                    delaySpinner.setSelection(7);
                    break;
                case 14:
                    delaySpinner.setSelection(8);
                    break;
                case 15:
                    delaySpinner.setSelection(9);
                    break;
                case 16:
                    delaySpinner.setSelection(10);
                    break;
                case 17:
                    delaySpinner.setSelection(11);
                    break;
                case 18:
                    delaySpinner.setSelection(12);
                    break;
                case 19:
                    delaySpinner.setSelection(13);
                    break;
                case 20:
                    delaySpinner.setSelection(14);
                    break;
                case 21:
                    delaySpinner.setSelection(15);
                    break;
                case 22:
                    delaySpinner.setSelection(16);
                    break;
                case 23:
                    delaySpinner.setSelection(17);
                    break;
                case 24:
                    delaySpinner.setSelection(18);
                    break;
                case 0:
                default:
                    delaySpinner.setSelection(0);
                    break;
            }
        }
    }

    /**
     * Shows the target as "(deviceName)accName"; with no target chosen the text is left alone, so
     * the prompt set in onCreate stays.
     */
    private void updateTargetText() {
        if (iotProgram.configB.identify.timestamp == 0) return;
        String name = NetworkUtils.bytesToString(iotProgram.configB.accId);
        if (name.equals("")) return;

        name = "(" + NetworkUtils.bytesToString(iotProgram.configB.deviceName) + ")" + NetworkUtils.bytesToString(iotProgram.configB.accName);
        targetText.setText(name);
    }

    /**
     * Rebuilds the target-dependent settings on each call: the toggle lock from forceValue, then
     * lockEye, toggle background, last-time adapter and useRelayToggle are reset to base values
     * before the port rules apply.
     */
    private void applyForceValue() {
        // A nonnegative value locks the toggle: 0 locks it off and, for example, 1 locks it on;
        // the default -1 leaves it free.
        if (forceValue >= 0) {
            if (forceValue == 0) {
                relayToggle.setChecked(false);
            } else {
                relayToggle.setChecked(true);
            }
            relayToggle.setEnabled(false);
        } else {
            relayToggle.setEnabled(true);
        }


        lockEye = false;
        relayToggle.setBackgroundResource(R.drawable.selector_item_togglebutton);
        lastTimeSpinner.setAdapter(normalAdapter);
        useRelayToggle = baseRelayToggle;
        relayLayout.setVisibility(useRelayToggle ? LinearLayout.VISIBLE : LinearLayout.GONE);


        // First group: an accType 2 accessory with accId "3", "4" or "5" loses the relay row.
        // Second group: gets the minute choices. Third group: accId "6" turns on lockEye.
        switch (iotProgram.configB.identify.port) {
            case 17:
            case 302:
            case 305:
            case 308:
            case 335:
            case 336:
            case 337:
            case 338:
            case 342:
            case 349:
            case 350:
                if (iotProgram.configB.accType == 2) {
                    String accId = NetworkUtils.bytesToString(iotProgram.configB.accId);
                    if (accId.equals("3") || accId.equals("4") || accId.equals("5")) {
                        useRelayToggle = false;
                        relayLayout.setVisibility(LinearLayout.GONE);
                    }
                }
                break;

            case 310:
            case 319:
            case 320:
            case 321:
            case 322:
            case 341:
            case 351:
                lastTimeSpinner.setAdapter(extendedAdapter);
                break;
            case 328:
            case 329:
            case 339:
                if (NetworkUtils.bytesToString(iotProgram.configB.accId).equals("6")) {
                    lockEye = true;
                    relayToggle.setBackgroundResource(R.drawable.selector_item_togglebutton_lockeye);
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results of -77 or less are passed up unchanged and this screen finishes too, so a child
        // closing with -77 closes this screen as well.
        if (resultCode <= -77) {
            setResult(resultCode);
        } else {
            // onActivityResult runs before the following onResume, so clearing this stops that
            // resume from closing the screen.
            resumed = false;
            if (requestCode == 60) {
                if ((resultCode == RESULT_OK) && (data != null)) {
                    // Copies the chosen target into configB; FORCE_VALUE defaults to -1 when the
                    // selector sends none.
                    iotProgram.configB.identify = (Header) data.getSerializableExtra("IDENTIFY");
                    iotProgram.configB.deviceName = data.getByteArrayExtra("DEVICE_NAME");
                    iotProgram.configB.accType = data.getByteExtra("ACC_TYPE", (byte) 0);
                    iotProgram.configB.accName = data.getByteArrayExtra("ACC_NAME");
                    iotProgram.configB.accId = data.getByteArrayExtra("ACC_ID");
                    forceValue = data.getByteExtra("FORCE_VALUE", (byte) 0xff);

                    // A new target clears the stored timing codes, so the spinners come back at
                    // position 0.
                    if (hasDelay) {
                        iotProgram.configB.delayIndex = 0;
                    }
                    if (hasLastTime) {
                        iotProgram.configB.lastTimeIndex = 0;
                    }

                    // Order matters: applyForceValue sets lockEye, useRelayToggle and the adapter
                    // that the later calls read, and restoreSpinners runs last.
                    applyForceValue();
                    checkTargetSupport();
                    updateRelayVisibility();
                    updateTargetText();
                    updateSpinnerEnabled();
                    restoreSpinners();
                }
                // Target selection never finishes this screen, whatever its result.
                return;
            } else if (requestCode == 61) {
                if ((resultCode == RESULT_OK) && (data != null)) {
                    // An OK result from the next step is copied and passed up, then this screen
                    // finishes; any other result leaves it open.
                    setResult(RESULT_OK, new Intent(data));
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        finish();
    }

    /**
     * Default back handling; the Back arrow also routes here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only records the new orientation; nothing else in this class reads it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_iotprogram2_set_relay);

        // IOTPROG is a precondition: iotProgram.checksum is read below without a null check.
        node = (SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        iotProgram = (ProgramPacket) getIntent().getSerializableExtra("IOTPROG");
        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);
        // Kind 0 gets a fresh DeviceRecord built with 302 in place of any DEVICE extra.
        if (kind == 0) device = new DeviceRecord((short) 302);

        dialog = new DialogManager(this);
        // Default negative action for alerts is to finish with -77.
        dialog.setNegativeListener(dialogListener);

        receiver = new Receive_Foreground(this);

        enableLayout = (LinearLayout) findViewById(R.id.llayoutEnable_user_iotprogram2_set_relay);
        enableToggle = (ToggleButton) findViewById(R.id.tbtnEnable_user_iotprogram2_set_relay);
        targetText = (TextView) findViewById(R.id.txtTargetRelay_user_iotprogram2_set_relay);
        relayLayout = (LinearLayout) findViewById(R.id.llayoutRelayOpenClose_user_iotprogram2_set_relay);
        relayToggle = (ToggleButton) findViewById(R.id.tbtnRelayOpenClose_user_iotprogram2_set_relay);

        lastTimeLayout = (LinearLayout) findViewById(R.id.llayoutLastTime_user_iotprogram2_set_relay);
        lastTimeSpinner = (Spinner) findViewById(R.id.spinLastTime_user_iotprogram2_set_relay);

        delayLayout = (LinearLayout) findViewById(R.id.llayoutDelayTime_user_iotprogram2_set_relay);
        delaySpinner = (Spinner) findViewById(R.id.spinDelayTime_user_iotprogram2_set_relay);

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_iotprogram2_set_relay);
        ImageView imgNext = (ImageView) findViewById(R.id.imgNext_user_iotprogram2_set_relay);

        resumed = false;

        // Checksum decides which rows and later steps exist: 7 to 10 use the relay toggle, 1 to 6
        // save defaultState instead, and only 5 and 6 have the enable switch.
        switch (iotProgram.checksum) {
            default:
                break;
            case 1:
            case 3:
                hasEnable = false;
                useRelayToggle = false;
                defaultState = 1;
                hasDelay = false;
                hasLastTime = true;
                hasCondition = true;
                hasNotify = true;

                targetText.setText(getString(R.string.act_user_iotprogram2_action_selcetlight));
                break;

            case 2:
            case 4:
                hasEnable = false;
                useRelayToggle = false;
                defaultState = 0;
                hasDelay = true;
                hasLastTime = false;
                hasCondition = true;
                hasNotify = true;

                targetText.setText(getString(R.string.act_user_iotprogram2_action_selcetlight));
                break;

            case 5:
            case 6:
                hasEnable = true;
                onlySelf = false;
                useRelayToggle = false;
                defaultState = 1;
                hasDelay = false;
                hasLastTime = true;
                hasCondition = false;
                hasNotify = false;
                break;


            case 7:
            case 8:
            case 9:
                hasEnable = false;
                onlySelf = false;
                useRelayToggle = true;
                hasDelay = true;
                hasLastTime = true;
                hasCondition = false;
                hasNotify = true;
                break;

            case 10:
                hasEnable = false;
                useRelayToggle = true;
                hasDelay = true;
                hasLastTime = true;
                hasCondition = true;
                hasNotify = true;
                break;
        }

        // Saved before applyForceValue can clear useRelayToggle for particular targets.
        baseRelayToggle = useRelayToggle;

        if ((iotProgram != null) && (iotProgram.configB != null)) {
            // Port 316 targets have neither timing row, whatever the checksum.
            if (iotProgram.configB.identify.port == 316) {
                hasDelay = false;
                hasLastTime = false;
            }
        }


        checkTargetSupport();

        // Spinner labels are built from the seconds and minutes units; list positions must stay in
        // step with the code tables in the Next handler and restoreSpinners.
        String sec = getString(R.string.act_user_overheaddoor2_setting_unit_sec);
        String min = getString(R.string.act_user_overheaddoor2_setlongtime_lasttime_unit);

        normalAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{getString(R.string.act_user_overheaddoor2_setting_reset_0),
                "1" + sec, "3" + sec, "5" + sec, "10" + sec, "20" + sec, "30" + sec, "60" + sec, "90" + sec, "120" + sec,
                "150" + sec, "180" + sec, "240" + sec, "300" + sec, "360" + sec, "420" + sec, "480" + sec, "540" + sec, "600" + sec});

        extendedAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{getString(R.string.act_user_overheaddoor2_setting_reset_0),
                "1" + sec, "3" + sec, "5" + sec, "10" + sec, "20" + sec, "30" + sec, "60" + sec, "90" + sec, "120" + sec,
                "150" + sec, "180" + sec, "240" + sec, "300" + sec, "360" + sec, "420" + sec, "480" + sec, "540" + sec, "600" + sec,
                "20" + min, "30" + min, "40" + min, "50" + min, "60" + min, "70" + min, "80" + min, "90" + min});

        normalAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        lastTimeSpinner.setAdapter(normalAdapter);

        // Delay choices: 19 entries for delay codes 0 to 24.
        ArrayAdapter<String> delayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{getString(R.string.act_user_overheaddoor2_setting_reset2_0),
                "1" + sec, "3" + sec, "5" + sec, "10" + sec, "20" + sec, "30" + sec, "60" + sec, "90" + sec, "120" + sec,
                "150" + sec, "180" + sec, "240" + sec, "300" + sec, "360" + sec, "420" + sec, "480" + sec, "540" + sec, "600" + sec});

        delayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        delaySpinner.setAdapter(delayAdapter);

        // First pass uses the enable switch in its layout state; edit mode below sets it and
        // refreshes again.
        updateVisibility();
        updateSpinnerEnabled();
        restoreSpinners();

        if (editMode) {
            // In edit mode the caller supplies FORCE_VALUE for the saved target, defaulting to -1.
            forceValue = getIntent().getByteExtra("FORCE_VALUE", (byte) 0xff);
            applyForceValue();
            if (editMode) {
                // updateVisibility runs here when enabled, to show the rows that the first
                // pass hid while the switch was still off.
                if (iotProgram.configB.enabled == 0) {
                    enableToggle.setChecked(false);
                } else {
                    enableToggle.setChecked(true);
                    updateVisibility();
                }

                // Restores the saved on/off state onto the relay toggle, overriding the checked
                // state applyForceValue set from forceValue.
                if (iotProgram.configB.onOffState == 0) {
                    relayToggle.setChecked(false);
                } else {
                    relayToggle.setChecked(true);
                }

            }
            // Refreshes everything for the restored target, with restoreSpinners last so
            // selections land on the adapter applyForceValue chose.
            checkTargetSupport();
            updateVisibility();
            updateTargetText();
            updateSpinnerEnabled();
            restoreSpinners();
        }


        imgBack.setOnClickListener(clickListener);
        imgNext.setOnClickListener(clickListener);

        // The relay toggle gets a click handler only when the checksum uses it.
        if (baseRelayToggle) {
            relayToggle.setOnClickListener(clickListener);
        }
        targetText.setClickable(true);
        targetText.setOnClickListener(clickListener);

        enableToggle.setOnClickListener(clickListener);


    }


    /**
     * Nothing extra on destroy; the disconnect already happens in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Leaving the screen closes the progress and alert dialogs and, for kinds other than 0,
     * disconnects the session opened in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        dialog.dismissProgress();
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
        receiver.b();
        dialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume without an onActivityResult since the last one, such as coming back after the
        // app was in the background, closes the screen with -77.
        if (resumed) {
            setResult(-77);
            finish();
        } else {
            resumed = true;
            receiver.a();
            if (kind != 0) {
                // Connects with recvListener for kinds other than 0, using the session from NODE.
                long[] ids = new long[1];
                // The device's macAddress goes in as the only element of the array passed to connect.
                ids[0] = device.macAddress;
                NetClient.getInstance().connect(getApplicationContext(), node, kind, ids, recvListener, null);
            }
        }
    }

    /**
     * No extra work on start; connection setup is done in onResume.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

}
