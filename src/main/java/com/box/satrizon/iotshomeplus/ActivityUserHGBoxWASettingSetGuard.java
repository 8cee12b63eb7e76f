/*
 * Lets the user pick which sensors and relays belong to one guard zone of a wireless box, and
 * rename that zone, then sends the edits to the device. onCreate builds one checkbox row per
 * accessory and per cam account, and refreshViews ticks each row from the bit that guardType
 * selects. clickListener flips that bit in the shared DeviceRecord and marks the rows that now
 * differ from the snapshot taken in onCreate. Pressing back with edits asks for confirmation;
 * retryListener then starts workerTask, which sends one message per phase, and recvListener moves
 * the phase on when the device replies. resultHandler finishes the screen, returning the edited
 * device on success.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserHGBoxWASettingSetGuard extends Activity {
    /**
     * Zone selector from the GUARD_TYPE extra, default 1: values 1 to 4 pick flag bits 1, 2, 4 and
     * 8 and zone names 1 to 4; 0 edits only bit 0x80 of the relay flags and hides the name and
     * sensor sections.
     */
    private int guardType;
    LinearLayout nameRoot;
    EditTextByteLength nameEdit;
    LinearLayout sensorRoot;
    /**
     * Row views, texts and check images, each array indexed like
     * device.wirelessBoxInfo.accessories; the relay arrays below are indexed like camAccounts.
     */
    LinearLayout[] sensorItems;
    TextView[] sensorTexts;
    ImageView[] sensorChecks;
    LinearLayout relayRoot;
    LinearLayout[] relayItems;
    TextView[] relayTexts;
    ImageView[] relayChecks;
    /**
     * Number of names in the batch most recently sent; recvListener adds it to the sent index when
     * the reply arrives, so it must keep its value until then.
     */
    private int batchSize;
    private Receive_Foreground foregroundReceiver;
    private Thread workerThread;
    /**
     * Ticks since the last send by workerTask; 0 means the current phase is sent on the next tick,
     * and both the worker and recvListener set it to 0.
     */
    private int step;
    /**
     * Set to end workerTask's loop; onPause, resultHandler and the worker's own final phases set
     * it.
     */
    private boolean stopRequested;
    /**
     * Step of the send sequence, written both by workerTask and by the receive callback: 8 and 9
     * cover sensors, 10 and 11 relays, 12 the name, 13 success.
     */
    private volatile int phase;
    /**
     * Connection kind from the KIND extra; 0 means no connection is opened, refreshViews shows
     * nothing and back leaves at once.
     */
    private int kind;
    private DeviceRecord device;
    GuardedConnection.SessionData node;
    private int lastOrientation = -1;
    private DialogManager dialog;
    /**
     * Guard and relay send progress: how many names are selected, how many have been sent, and
     * which batch of 20 went out last.
     */
    private int guardSelectedCount;
    private int guardSentIndex;
    private int guardBatchIndex;
    private int relaySelectedCount;
    private int relaySentIndex;
    private int relayBatchIndex;
    /**
     * True from a send until the first matching reply; recvListener ignores replies while it is
     * false.
     */
    private boolean replyAwaited;
    /**
     * False until the first onResume; if it is still true at a later onResume, that onResume
     * closes the screen with -77.
     */
    private boolean waitingResult;
    /**
     * Flag bytes of each accessory and cam account as they were in onCreate, compared with the
     * live flags after each click.
     */
    private byte[] originalGuardStates;
    private byte[] originalRelayStates;
    /**
     * Set true by onBackPressed when any row flag is set, and read by workerTask to decide whether
     * the sensor and relay phases send anything.
     */
    private boolean guardChanged;
    private boolean relayChanged;
    /**
     * Zone names as received, compared in onBackPressed and in phase 12 to find out whether a name
     * must be sent.
     */
    private String originalName1;
    private String originalName2;
    private String originalName3;
    private String originalName4;
    /**
     * One flag per row, true while that row's flag byte differs from its snapshot.
     */
    private boolean[] guardChangedFlags;
    private boolean[] relayChangedFlags;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes of -77 or lower are passed on to this screen's caller and end this screen. Any
        // other result clears waitingResult, so the onResume that follows keeps the screen open.
        if(resultCode <= -77) {
            setResult(resultCode);
            finish();
        }
        else waitingResult = false;
    }

    @Override
    public void onBackPressed() {
        // With no connection kind there is nothing to send, so back behaves normally. device is
        // never null after onCreate, because onCreate replaces a missing one.
        if(kind == 0 || device == null) {
            super.onBackPressed();
            return;
        }

        // The edited name is written into the device record before the comparison below, so a
        // renamed zone counts as a change. guardType 0 has no name field and writes nothing.
        String nameContent = nameEdit.getText().toString();
        switch (guardType) {
            case 0:
                break;
            case 1:
                device.wirelessBoxInfo.zone1Name = nameContent;
                break;
            case 2:
                device.wirelessBoxInfo.zone2Name = nameContent;
                break;
            case 3:
                device.wirelessBoxInfo.zone3Name = nameContent;
                break;
            case 4:
                device.wirelessBoxInfo.zone4Name = nameContent;
                break;
        }
        // The per-row flags are folded into guardChanged and relayChanged here. This code only
        // sets them to true and never clears them.
        boolean hasChanges = false;
        for(boolean each : guardChangedFlags) {
            if(each) {
                guardChanged = true;
                break;
            }
        }
        for(boolean each : relayChangedFlags) {
            if(each) {
                relayChanged = true;
                break;
            }
        }
        // Changes exist when any zone name differs from its original, or when all names match but
        // a sensor or relay row was changed.
        if(originalName1.equals(device.wirelessBoxInfo.zone1Name) && originalName2.equals(device.wirelessBoxInfo.zone2Name) && originalName3.equals(device.wirelessBoxInfo.zone3Name) && originalName4.equals(device.wirelessBoxInfo.zone4Name)) {
            if(guardChanged || relayChanged) hasChanges = true;
        }
        else hasChanges = true;
        // Without changes the screen leaves as cancelled, with no dialog.
        if(!hasChanges)  {
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            // Both buttons are set again here because other paths leave closeListener as the
            // negative button. Negative (retryListener) sends the edits; positive (cancelListener)
            // discards them.
            dialog.setNegativeListener(retryListener);
            dialog.setPositiveListener(cancelListener);
            dialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Only records the orientation; the layout is not rebuilt.
        if(lastOrientation != newConfig.orientation) lastOrientation = newConfig.orientation;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hgboxwa_setting_setguard);

        // The session node, connection kind and device record come from the starting intent. A
        // missing DEVICE gives an empty record built with 310, so the arrays below still have
        // lengths.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
        guardType = getIntent().getIntExtra("GUARD_TYPE", 1);

        if(device == null) device = new DeviceRecord((short) 310);

        LayoutInflater inflater = LayoutInflater.from(this);
        // One row per slot, including null slots; refreshViews hides the rows that have nothing to
        // show.
        sensorItems = new LinearLayout[device.wirelessBoxInfo.accessories.length];
        sensorTexts = new TextView[device.wirelessBoxInfo.accessories.length];
        sensorChecks = new ImageView[device.wirelessBoxInfo.accessories.length];

        relayItems = new LinearLayout[device.wirelessBoxInfo.camAccounts.length];
        relayTexts = new TextView[device.wirelessBoxInfo.camAccounts.length];
        relayChecks = new ImageView[device.wirelessBoxInfo.camAccounts.length];

        // Rows are inflated without a parent and then added to their section. The ids 1000+i and
        // 2000+i set below are how clickListener maps a tap back to an array index.
        nameRoot = (LinearLayout)findViewById(R.id.llayoutNameRoot_user_hgboxwa_setting_setguard);
        nameEdit = (EditTextByteLength)findViewById(R.id.editName_user_hgboxwa_setting_setguard);
        sensorRoot = (LinearLayout)findViewById(R.id.llayoutSensorRoot_user_hgboxwa_setting_setguard);

        for(int i = 0; i < device.wirelessBoxInfo.accessories.length; i++) {
            sensorItems[i] = (LinearLayout)inflater.inflate(R.layout.item_hgboxwa_setting_setguard, null);
            sensorTexts[i] = (TextView)sensorItems[i].findViewById(R.id.txtHGSetG_user_hgboxwa_setting_setguard);
            sensorChecks[i] = (ImageView)sensorItems[i].findViewById(R.id.imgHGSetG_user_hgboxwa_setting_setguard);

            // sensor rows get ids from 1000
            sensorItems[i].setId(1000 + i);
            sensorRoot.addView(sensorItems[i]);
        }

        relayRoot = (LinearLayout)findViewById(R.id.llayoutRelayRoot_user_hgboxwa_setting_setguard);

        for(int i = 0; i < device.wirelessBoxInfo.camAccounts.length; i++) {
            relayItems[i] = (LinearLayout)inflater.inflate(R.layout.item_hgboxwa_setting_setguard, null);
            relayTexts[i] = (TextView)relayItems[i].findViewById(R.id.txtHGSetG_user_hgboxwa_setting_setguard);
            relayChecks[i] = (ImageView)relayItems[i].findViewById(R.id.imgHGSetG_user_hgboxwa_setting_setguard);

            // relay rows get ids from 2000
            relayItems[i].setId(2000 + i);
            relayRoot.addView(relayItems[i]);
        }

        ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_hgboxwa_setting_setguard);

        // The zone name is limited to 15 bytes, not 15 characters.
        nameEdit.setMaxByteLength(15);

        waitingResult = false;
        // All rows start unchanged, and the snapshots start at 0 so that even kind 0 has arrays to
        // compare against.
        guardChangedFlags = new boolean[device.wirelessBoxInfo.accessories.length];
        relayChangedFlags = new boolean[device.wirelessBoxInfo.camAccounts.length];

        Arrays.fill(guardChangedFlags, false);
        Arrays.fill(relayChangedFlags, false);
        guardChanged = false;
        relayChanged = false;

        originalGuardStates = new byte[device.wirelessBoxInfo.accessories.length];
        originalRelayStates = new byte[device.wirelessBoxInfo.camAccounts.length];

        Arrays.fill(originalGuardStates, (byte)0);
        Arrays.fill(originalRelayStates,(byte)0);

        // Snapshots and original names are taken only when there is a connection. Every later path
        // that reads them first checks kind, or runs only after a kind-checked back press.
        if(kind != 0 && device != null) {
            for(int i = 0; i < device.wirelessBoxInfo.accessories.length; i++ ) if(device.wirelessBoxInfo.accessories[i] != null) originalGuardStates[i] = device.wirelessBoxInfo.accessories[i].flags;
            for(int i = 0; i < device.wirelessBoxInfo.camAccounts.length; i++ ) if(device.wirelessBoxInfo.camAccounts[i] != null) originalRelayStates[i] = device.wirelessBoxInfo.camAccounts[i].flags;
            originalName1 = device.wirelessBoxInfo.zone1Name;
            originalName2 = device.wirelessBoxInfo.zone2Name;
            originalName3 = device.wirelessBoxInfo.zone3Name;
            originalName4 = device.wirelessBoxInfo.zone4Name;
        }

        dialog = new DialogManager(this);
        // closeListener is the default negative button for alerts, and it closes the screen with
        // -77.
        dialog.setNegativeListener(closeListener);
        foregroundReceiver = new Receive_Foreground(this);

        refreshViews();

        imgBack.setOnClickListener(clickListener);
        // Relay rows are always tappable. Sensor rows are tappable only for guardType 1 to 4,
        // because guardType 0 hides the sensor section.
        for(int i = 0; i < relayItems.length; i++) {
            relayItems[i].setClickable(true);
            relayItems[i].setOnClickListener(clickListener);
        }
        if(guardType > 0) for(int i = 0; i < sensorItems.length; i++) {
            sensorItems[i].setClickable(true);
            sensorItems[i].setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dialog.dismissProgress();
        // Leaving the screen stops any send in progress and drops the connection. Because
        // waitingResult is true by then, the next onResume closes the screen unless a child result
        // came back first.
        stopRequested = true;
        if(workerThread != null && workerThread.isAlive()) workerThread.interrupt();
        if(kind != 0) NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        dialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A second onResume without a child result in between closes the screen with -77.
        // Otherwise the foreground receiver is registered and, for a non-zero kind, the connection
        // opens with this device's macAddress and recvListener.
        if(waitingResult) {
            setResult(-77);
            finish();
        }
        else {
            waitingResult = true;
            foregroundReceiver.register();
            if(kind != 0) {
                long[] threadIDs = { device.macAddress };
                NetClient.getInstance().connect(getApplicationContext(), node, kind, threadIDs, recvListener, null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String sender, int kind, byte[] data) {}

        @Override
        public void onRecv(byte[] receivedData, GuardedConnection.SessionData node, int receivedKind, int sdProgress) {
            // Only packets of this screen's connection kind are handled, and kinds 1 and 3 also
            // need a node. Byte 1 of the packet selects the group and byte 2 the message.
            if(receivedKind != kind || (receivedKind == 1 && node == null)
                    || (receivedKind == 3 && node == null)) return;
            switch(receivedData[1]) {
                case 0:
                    if(receivedData[2] == 28 || receivedData[2] == 66) {
                        NetMessage received = new NetMessage(receivedData);
                        NetMessage.PlayerProfile profile = new NetMessage.PlayerProfile();
                        profile.fromBytes(received.buffer);
                        if(profile.header.sessionId == device.sequence && profile.header.timestamp == device.macAddress && profile.header.flags != device.kind) {}
                    }
                    else if(receivedData[2] == 30) { if(phase == 12) { phase = 13; step = 0; }}
                    else if(receivedData[2] == 126) {
                        // Message 126 only matters on kind 2, and only when its minor is 1 and its
                        // id matches this session's timestamp. Then any spinner is replaced by a
                        // disconnect alert whose only button closes the screen.
                        if(kind != 2) break;
                        NetMessage received = new NetMessage(receivedData);
                        NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                        largeRecord.fromBytes(received.buffer);
                        if(largeRecord.minor != 1) break;
                        if(largeRecord.id != ActivityUserHGBoxWASettingSetGuard.this.node.timestamp) break;
                        dialog.dismissProgress();
                        dialog.setNegativeListener(closeListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                    }
                    else if(receivedData[2] == 118) {
                        NetMessage received = new NetMessage(receivedData);
                        NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                        flagBlock.fromBytes(received.buffer);
                        if(flagBlock.flag != 0) break;
                        // Only a record for this device's sequence and macAddress triggers the alert.
                        if(device.sequence != flagBlock.header.sessionId || device.macAddress != flagBlock.header.timestamp) break;
                        dialog.dismissProgress();
                        dialog.setNegativeListener(closeListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                    }
                    break;

                case 3:
                    // Taken between the worker's ticks, under its lock. Only the first reply after
                    // a message went out counts; a second one (to a resent message) is dropped.
                    if(receivedData[2] == 16) synchronized(workerTask) {
                        if(!replyAwaited) break;
                        replyAwaited = false;
                        // The reply moves the sequence on. In phase 8 the sent index grows by the
                        // batch just sent, or, when no names were selected, the sequence goes to
                        // phase 9; phases 9 and 11 count the filler batches. Example: 25 guard
                        // names give sentIndex 20 and then 25.
                        if(phase == 8) { if(guardSelectedCount != 0) guardSentIndex += batchSize; else phase = 9; }
                        else if(phase == 9) guardBatchIndex++;
                        else if(phase == 10) { if(relaySelectedCount != 0) relaySentIndex += batchSize; else phase = 11; }
                        else if(phase == 11) relayBatchIndex++;
                        else if(phase < 12) { phase++; }
                        // Resetting step makes the worker send the next phase on its next tick
                        // instead of waiting for the resend.
                        step = 0;
                    }
                    break;
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.imgBack_user_hgboxwa_setting_setguard:
                    onBackPressed();
                    break;

                case R.id.imgHome_user_hgboxwa_setting_setguard:
                    setResult(-77);
                    finish();
                    break;

                default:
                    // Sensor rows use ids 1000 to 1049 and relay rows 2000 to 2019, so a slot
                    // index above those ranges never gets here.
                    if(view.getId() >= 1000 && view.getId() < 1050) {
                        int index = view.getId() - 1000;
                        // Taps on a null slot do nothing; such rows are hidden anyway.
                        if(index < 0 || device == null || device.wirelessBoxInfo.accessories[index] == null) break;
                        if(guardType == 1 || guardType == 2 || guardType == 3 || guardType == 4) {
                            int checkStyle = 0;

                            // Zone n uses bit 1 << (n-1): zone 3 gives 4.
                            switch (guardType) {
                                case 1: checkStyle = 1; break;
                                case 2: checkStyle = 2; break;
                                case 3: checkStyle = 4; break;
                                case 4: checkStyle = 8; break;
                            }
                            // Toggles the zone bit and swaps the check image to match. Example:
                            // flags 0x05 in zone 3 becomes 0x01, unchecked.
                            if((device.wirelessBoxInfo.accessories[index].flags & checkStyle) != 0) {
                                device.wirelessBoxInfo.accessories[index].flags &= ~checkStyle;
                                sensorChecks[index].setImageResource(R.drawable.img_checkbox1_u);
                            }
                            else {
                                device.wirelessBoxInfo.accessories[index].flags |= checkStyle;
                                sensorChecks[index].setImageResource(R.drawable.img_checkbox2_c);
                            }
                            // The row counts as changed only while its byte differs from the
                            // snapshot, so ticking a box twice clears the flag again.
                            if(originalGuardStates[index] == device.wirelessBoxInfo.accessories[index].flags) guardChangedFlags[index] = false;
                            else guardChangedFlags[index] = true;
                        }
                    }
                    else if(view.getId() >= 2000 && view.getId() < 2020) {
                        int index = view.getId() - 2000;
                        if(index < 0 || device == null || device.wirelessBoxInfo.camAccounts[index] == null) break;
                        if(guardType == 1 || guardType == 2 || guardType == 3 || guardType == 4) {
                            int checkStyle = 0;
                            switch (guardType) {
                                case 1: checkStyle = 1; break;
                                case 2: checkStyle = 2; break;
                                case 3: checkStyle = 4; break;
                                case 4: checkStyle = 8; break;
                            }
                            if((device.wirelessBoxInfo.camAccounts[index].flags & checkStyle) != 0) {
                                device.wirelessBoxInfo.camAccounts[index].flags &= ~checkStyle;
                                relayChecks[index].setImageResource(R.drawable.img_checkbox1_u);
                            }
                            else {
                                device.wirelessBoxInfo.camAccounts[index].flags |= checkStyle;
                                relayChecks[index].setImageResource(R.drawable.img_checkbox2_c);
                            }
                            if(originalRelayStates[index] == device.wirelessBoxInfo.camAccounts[index].flags) relayChangedFlags[index] = false;
                            else relayChangedFlags[index] = true;
                        }
                        else if(guardType == 0) {
                            // without a guard type the top bit marks the relay
                            if((device.wirelessBoxInfo.camAccounts[index].flags & ~0x7f) != 0) {
                                device.wirelessBoxInfo.camAccounts[index].flags &= 0x7f;
                                relayChecks[index].setImageResource(R.drawable.img_checkbox1_u);
                            }
                            else {
                                // Because flags is a byte, as its storage in the snapshot arrays
                                // shows, OR-ing 0xffffff80 sets only bit 7 and the value turns
                                // negative; the &= 0x7f above clears that bit again.
                                device.wirelessBoxInfo.camAccounts[index].flags |= 0xffffff80;
                                relayChecks[index].setImageResource(R.drawable.img_checkbox2_c);
                            }
                            if(originalRelayStates[index] == device.wirelessBoxInfo.camAccounts[index].flags) relayChangedFlags[index] = false;
                            else relayChangedFlags[index] = true;
                        }
                    }
                    break;
            }
        }
    };

    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // A running worker is interrupted and then busy-waited on until it ends, so two
            // workers never share the counters. stopRequested is what actually ends it, since the
            // worker swallows the interrupt in its wait.
            if(workerThread != null) {
                if(workerThread.isAlive()) {
                    workerThread.interrupt();
                    stopRequested = true;
                    while (workerThread.isAlive()) {}
                }
            }
            workerThread = null;
            stopRequested = false;
            // step and phase are reset before the new thread starts; run() then chooses the real
            // starting phase from guardType.
            step = 0;
            phase = 0;
            workerThread = new Thread(workerTask);
            workerThread.start();
            dialog.setTimeoutListener(timeoutListener);
            // The spinner has a 15 s limit; timeoutListener turns it into an alert if
            // resultHandler has not finished the screen by then. The worker keeps going in the
            // meantime.
            dialog.showSpinnerTimed(15000L);
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            // On timeout only the closing button is left, so the user can only leave the screen
            // with -77.
            dialog.dismissProgress();
            dialog.setNegativeListener(closeListener);
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    DialogInterface.OnClickListener closeListener  = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // -77 is the code this screen's onActivityResult passes on, so a caller written the
            // same way closes too.
            setResult(-77);
            finish();
        }
    };

    private void refreshViews() {
        // With no connection nothing is filled in, and the inflated rows keep their layout
        // defaults.
        if(kind == 0 || device == null) return;

        String name = "";
        int checkStyle = 0;
        switch (guardType) {
            case 0:
                nameRoot.setVisibility(View.GONE);
                sensorRoot.setVisibility(View.GONE);
                // -128 is bit 0x80 as a signed byte, the relay bit that guardType 0 edits.
                checkStyle = -128;
                break;
            case 1:
                nameRoot.setVisibility(View.VISIBLE);
                sensorRoot.setVisibility(View.VISIBLE);
                name = device.wirelessBoxInfo.zone1Name;
                checkStyle = 1;
                break;
            case 2:
                nameRoot.setVisibility(View.VISIBLE);
                sensorRoot.setVisibility(View.VISIBLE);
                name = device.wirelessBoxInfo.zone2Name;
                checkStyle = 2;
                break;
            case 3:
                nameRoot.setVisibility(View.VISIBLE);
                sensorRoot.setVisibility(View.VISIBLE);
                name = device.wirelessBoxInfo.zone3Name;
                checkStyle = 4;
                break;
            case 4:
                nameRoot.setVisibility(View.VISIBLE);
                sensorRoot.setVisibility(View.VISIBLE);
                name = device.wirelessBoxInfo.zone4Name;
                checkStyle = 8;
                break;
        }
        // The name field is filled even when hidden; for guardType 0 it stays empty.
        nameEdit.setText(name);
        for(int i = 0; i < sensorItems.length; i++) {
            if(device.wirelessBoxInfo.accessories[i] == null) sensorItems[i].setVisibility(View.GONE);
            else {
                String title = NetworkUtils.bytesToString(device.wirelessBoxInfo.accessories[i].nameBytes);
                // A sensor row is hidden when its slot has no name, its name is "0", its kind is
                // 0, 5, 6, 8, 11, 12 or 15, or its flags have bit 0x10. Only the remaining rows
                // are shown and ticked.
                if(title.equals("") || title.equals("0")) sensorItems[i].setVisibility(View.GONE);
                else if(device.wirelessBoxInfo.accessories[i].kind == 0
                        || device.wirelessBoxInfo.accessories[i].kind == 5
                        || device.wirelessBoxInfo.accessories[i].kind == 15
                        || device.wirelessBoxInfo.accessories[i].kind == 6
                        || device.wirelessBoxInfo.accessories[i].kind == 8
                        || device.wirelessBoxInfo.accessories[i].kind == 11
                        || (device.wirelessBoxInfo.accessories[i].flags & 0x10) != 0
                        || device.wirelessBoxInfo.accessories[i].kind == 12)
                    sensorItems[i].setVisibility(View.GONE);
                else {
                    sensorItems[i].setVisibility(View.VISIBLE);
                    String accessoryName = NetworkUtils.bytesToString(device.wirelessBoxInfo.accessories[i].nameBytes);
                    sensorTexts[i].setText(accessoryName);
                    // The row is ticked when the zone bit is set. Example: zone 2 checks bit 2, so
                    // flags 0x06 shows checked.
                    if((device.wirelessBoxInfo.accessories[i].flags & checkStyle) != 0) sensorChecks[i].setImageResource(R.drawable.img_checkbox2_c);
                    else sensorChecks[i].setImageResource(R.drawable.img_checkbox1_u);
                }
            }
        }
        for(int i = 0; i < relayItems.length; i++) {
            if(device.wirelessBoxInfo.camAccounts[i] == null) relayItems[i].setVisibility(View.GONE);
            else {
                String title = NetworkUtils.bytesToString(device.wirelessBoxInfo.camAccounts[i].nameBytes);
                if(title.equals("") || title.equals("0")) relayItems[i].setVisibility(View.GONE);
                else if(device.wirelessBoxInfo.camAccounts[i].kind == 0) relayItems[i].setVisibility(View.GONE);
                else {
                    // Relay rows of kind 2 named "1" or "2" are hidden; workerTask leaves the same
                    // ones out of the names it sends.
                    if(device.wirelessBoxInfo.camAccounts[i].kind == 2 && (title.equals("1") || title.equals("2"))) relayItems[i].setVisibility(View.GONE);
                    else {
                        relayItems[i].setVisibility(View.VISIBLE);
                        // The shown text comes from labelBytes, while the visibility checks above
                        // use nameBytes.
                        String accessoryName = NetworkUtils.bytesToString(device.wirelessBoxInfo.camAccounts[i].labelBytes);
                        relayTexts[i].setText(accessoryName);
                        if((device.wirelessBoxInfo.camAccounts[i].flags & checkStyle) != 0) relayChecks[i].setImageResource(R.drawable.img_checkbox2_c);
                        else relayChecks[i].setImageResource(R.drawable.img_checkbox1_u);
                    }
                }
            }
        }
    }

    // Sends the sensor list, the relay list and the guard name one after another,
    // each step waiting for the device's reply before the next one.
    Runnable workerTask = new Runnable() {
        @Override
        public synchronized void run() {
            // The counters are reset at each start, because retryListener may run the task again
            // after an earlier try.
            guardBatchIndex = 0;
            relayBatchIndex = 0;
            guardSelectedCount = 0;
            guardSentIndex = 0;
            relaySelectedCount = 0;
            relaySentIndex = 0;
            replyAwaited = false;
            ArrayList<byte[]> guardNamesArray = new ArrayList<>();
            ArrayList<byte[]> relayNamesArray = new ArrayList<>();

            // Names are collected from the current device flags, so they include every edit made
            // before the send.
            if(device == null) return;
            for(int i = 0; i < device.wirelessBoxInfo.accessories.length; i++) {
                NetMessage.AccessoryInfo accessory = device.wirelessBoxInfo.accessories[i];
                int checkStyle = 0;
                if(guardType == 1 || guardType == 2 || guardType == 3 || guardType == 4) {
                    switch(guardType) {
                        case 1: checkStyle = 1; break;
                        case 2: checkStyle = 2; break;
                        case 3: checkStyle = 4; break;
                        case 4: checkStyle = 8; break;
                    }
                }
                if(checkStyle != 0 && accessory != null) {
                    if((checkStyle & accessory.flags) != 0) {
                        guardNamesArray.add(accessory.nameBytes);
                        guardSelectedCount++;
                    }
                }
            }
            for(int i = 0; i < device.wirelessBoxInfo.camAccounts.length; i++) {
                NetMessage.AddCamAccount camAccount = device.wirelessBoxInfo.camAccounts[i];
                int checkStyle = 0;
                if(guardType == 1 || guardType == 2 || guardType == 3 || guardType == 4) {
                    switch(guardType) {
                        case 1: checkStyle = 1; break;
                        case 2: checkStyle = 2; break;
                        case 3: checkStyle = 4; break;
                        case 4: checkStyle = 8; break;
                    }
                }
                else if(guardType == 0) checkStyle = -128;
                // Relays are selected the same way, with bit 0x80 for guardType 0. Kind 2 relays
                // named "1" or "2" are skipped, matching the rows hidden on screen.
                if(checkStyle != 0 && camAccount != null) {
                    if((checkStyle & camAccount.flags) != 0) {
                        String accessoryName = NetworkUtils.bytesToString(camAccount.nameBytes);
                        if(camAccount.kind != 2 || !accessoryName.equals("1") && !accessoryName.equals("2")) {
                            relayNamesArray.add(camAccount.nameBytes);
                            relaySelectedCount++;
                        }
                    }
                }
            }
            // guardType 0 starts at the relay phase, because it has no sensors or name to send.
            if(guardType == 0) phase = 10;
            else phase = 0;
            // Each 60 ms tick either sends the message for the current phase (when step is 0) or
            // counts step up while waiting. A reply from the device puts step back to 0, so the
            // next phase goes out on the next tick. The lock is let go only in the wait, where a
            // reply is taken. An interrupt that arrives during the wait is swallowed and clears
            // the interrupt status, so stopRequested is what reliably ends the loop.
            while(!Thread.interrupted() && !stopRequested) {
                try {
                    wait(60);
                } catch (InterruptedException e) {}

                if(stopRequested) break;

                if(step == 0) {
                    switch (phase) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            // Phases 0 to 7 send nothing. They jump to the first phase with
                            // something to send: sensors, then relays, then the name.
                            if(guardChanged) phase = 8;
                            else if(relayChanged) phase = 10;
                            else phase = 12;
                            step = 0;
                            break;

                        case 8:
                            if(!guardChanged) {
                                phase = 10;
                                break;
                            }
                            // Once every selected name has gone out, the sequence moves on to the
                            // filler phase 9. With nothing selected, one empty batch is sent
                            // instead, and its reply moves to phase 9.
                            if(guardSelectedCount != 0 && guardSentIndex >= guardSelectedCount) {
                                phase = 9;
                                break;
                            }
                            {
                                int checkStyle = 0;
                                if(guardType == 1 || guardType == 2 || guardType == 3 || guardType == 4) {
                                    switch(guardType) {
                                        case 1: checkStyle = 1; break;
                                        case 2: checkStyle = 2; break;
                                        case 3: checkStyle = 4; break;
                                        case 4: checkStyle = 8; break;
                                    }
                                }
                                NetMessage mMessage = new NetMessage();
                                mMessage.flags = 3;
                                mMessage.flags2 = 15;
                                NetMessage.MatrixRecord2 sBuilder = new NetMessage.MatrixRecord2();
                                device.storeStamp(sBuilder.header);
                                sBuilder.kindA = (byte)checkStyle;
                                sBuilder.kindC = (byte)0;
                                sBuilder.kindB = (byte)1;
                                if(guardNamesArray.isEmpty()) sBuilder.grid = (byte)0;
                                else {
                                    // names go out in batches of at most 20
                                    guardBatchIndex = guardSentIndex < 20 ? 0 : guardSentIndex / 20;
                                    // Example: 25 names send a batch of 20 with index 0; after the
                                    // reply, sentIndex 20 gives index 20/20 = 1 and a batch of
                                    // 25-20 = 5.
                                    batchSize = guardSelectedCount - guardSentIndex;
                                    if(batchSize > 20) batchSize = 20;
                                    sBuilder.grid = (byte)batchSize;
                                    sBuilder.kindC = (byte)guardBatchIndex;
                                    int index = 0;
                                    for(int i = 0; i < batchSize; i++, index++) {
                                        // Names are read from guardSentIndex onward, so each batch
                                        // continues where the previous reply left off.
                                        byte[] moduleString = guardNamesArray.get(guardSentIndex + i);
                                        sBuilder.trailer[index] = moduleString;
                                    }
                                }

                                mMessage.buffer = sBuilder.toBytes();
                                mMessage.subtype = -13;
                                NetClient.getInstance().sendData(mMessage.toBytes(), node, kind);
                                AppLogger.logInfo("ActivityUserHGBoxWASettingSetGuard", "sensor01");
                            }
                            step++;
                            break;
                        case 9:
                            // After the last real batch, empty batches with index
                            // guardBatchIndex+1 are sent until the index reaches 3. Example: 25
                            // names end at index 1, so batches 2 and 3 go out empty.
                            if(!guardChanged || guardBatchIndex >= 3) {
                                phase = 10;
                                break;
                            }
                            {
                                int checkStyle = 0;
                                if(guardType == 1 || guardType == 2 || guardType == 3 || guardType == 4) {
                                    switch(guardType) {
                                        case 1: checkStyle = 1; break;
                                        case 2: checkStyle = 2; break;
                                        case 3: checkStyle = 4; break;
                                        case 4: checkStyle = 8; break;
                                    }
                                }

                                NetMessage mMessage = new NetMessage();
                                mMessage.flags = 3;
                                mMessage.flags2 = 15;
                                NetMessage.MatrixRecord2 sBuilder = new NetMessage.MatrixRecord2();
                                device.storeStamp(sBuilder.header);
                                sBuilder.kindA = (byte)checkStyle;
                                // Each reply to a filler raises guardBatchIndex, so this index
                                // keeps going up by one.
                                sBuilder.kindC = (byte)(guardBatchIndex + 1);
                                sBuilder.kindB = (byte)1;
                                sBuilder.grid = (byte)0;

                                mMessage.buffer = sBuilder.toBytes();
                                mMessage.subtype = -13;
                                NetClient.getInstance().sendData(mMessage.toBytes(), node, kind);
                                AppLogger.logInfo("ActivityUserHGBoxWASettingSetGuard", "sensor end");
                            }
                            step++;
                            break;

                        case 10:
                            // Unchanged relays skip straight to the name phase; the relay phases
                            // otherwise work like phases 8 and 9, with kindB 2 instead of 1.
                            if(!relayChanged) { phase = 12; break; }
                            if(relaySelectedCount != 0 && relaySentIndex >= relaySelectedCount) {
                                phase = 11;
                                break;
                            }
                            {
                                int checkStyle = 0;
                                if(guardType == 1 || guardType == 2 || guardType == 3 || guardType == 4) {
                                    switch (guardType) {
                                        case 1:
                                            checkStyle = 1;
                                            break;
                                        case 2:
                                            checkStyle = 2;
                                            break;
                                        case 3:
                                            checkStyle = 4;
                                            break;
                                        case 4:
                                            checkStyle = 8;
                                            break;
                                    }
                                }
                                else if (guardType == 0) checkStyle = -128;

                                NetMessage mMessage = new NetMessage();
                                mMessage.flags = 3;
                                mMessage.flags2 = 15;
                                NetMessage.MatrixRecord2 sBuilder = new NetMessage.MatrixRecord2();
                                device.storeStamp(sBuilder.header);
                                sBuilder.kindA = (byte) checkStyle;
                                sBuilder.kindC = (byte) 0;
                                sBuilder.kindB = (byte) 2;
                                if (relayNamesArray.isEmpty()) sBuilder.grid = (byte) 0;
                                else {
                                    relayBatchIndex = relaySentIndex < 20 ? 0 : relaySentIndex / 20;
                                    batchSize = relaySelectedCount - relaySentIndex;
                                    if (batchSize > 20) batchSize = 20;
                                    sBuilder.grid = (byte) batchSize;
                                    sBuilder.kindC = (byte) relayBatchIndex;
                                    int index = 0;
                                    for (int i = 0; i < batchSize; i++, index++) {
                                        byte[] moduleString = relayNamesArray.get(relaySentIndex + i);
                                        sBuilder.trailer[index] = moduleString;
                                    }
                                }

                                mMessage.buffer = sBuilder.toBytes();
                                mMessage.subtype = -13;
                                NetClient.getInstance().sendData(mMessage.toBytes(), node, kind);
                                AppLogger.logInfo("ActivityUserHGBoxWASettingSetGuard", "relay01");
                            }
                            step++;
                            break;
                        case 11:
                            // Like phase 9: empty relay batches are sent until relayBatchIndex
                            // reaches 3.
                            if(!relayChanged || relayBatchIndex >= 3) { phase = 12; break; }
                            {
                                int checkStyle = 0;
                                if(guardType == 1 || guardType == 2 || guardType == 3 || guardType == 4) {
                                    switch (guardType) {
                                        case 1: checkStyle = 1; break;
                                        case 2: checkStyle = 2; break;
                                        case 3: checkStyle = 4; break;
                                        case 4: checkStyle = 8; break;
                                    }
                                }
                                else if (guardType == 0) checkStyle = -128;

                                NetMessage mMessage = new NetMessage();
                                mMessage.flags = 3;
                                mMessage.flags2 = 15;
                                NetMessage.MatrixRecord2 sBuilder = new NetMessage.MatrixRecord2();
                                device.storeStamp(sBuilder.header);
                                sBuilder.kindA = (byte) checkStyle;
                                sBuilder.kindC = (byte) (relayBatchIndex + 1);
                                sBuilder.kindB = (byte) 2;
                                sBuilder.grid = (byte) 0;

                                mMessage.buffer = sBuilder.toBytes();
                                mMessage.subtype = -13;
                                NetClient.getInstance().sendData(mMessage.toBytes(), node, kind);
                                AppLogger.logInfo("ActivityUserHGBoxWASettingSetGuard", "relay end");
                            }
                            step++;
                            break;

                        case 12:
                            // The name goes out only when a zone name changed. The packet comes
                            // from the device record, with a code chosen by zone: 32, 64, 512 or
                            // 1024.
                            if(!originalName1.equals(device.wirelessBoxInfo.zone1Name) || !originalName2.equals(device.wirelessBoxInfo.zone2Name)
                                    || !originalName3.equals(device.wirelessBoxInfo.zone3Name) || !originalName4.equals(device.wirelessBoxInfo.zone4Name)) {
                                NetMessage message = new NetMessage();
                                message.flags = 0;
                                message.flags2 = 29;
                                NetMessage.StatusPacket statusPacket = new NetMessage.StatusPacket();
                                device.storeToStatusPacket(statusPacket);
                                switch(guardType) {
                                    case 1: statusPacket.code = 32; break;
                                    case 2: statusPacket.code = 64; break;
                                    case 3: statusPacket.code = 512; break;
                                    case 4: statusPacket.code = 1024; break;
                                }
                                message.buffer = statusPacket.toBytes();
                                message.subtype = -15;
                                NetClient.getInstance().sendData(message.toBytes(), node, kind);
                                AppLogger.logInfo("ActivityUserHGBoxWASettingSetGuard", "name");
                            }
                            else {
                                // With no name change, phase 13 comes next, with no reply awaited.
                                phase++;
                                step = 0;
                                break;
                            }
                            step++;
                            break;

                        case 13:
                            // Success: the main-thread handler returns the device. stopRequested
                            // ends this loop after the current tick.
                            resultHandler.sendEmptyMessage(0);
                            stopRequested = true;
                            step++;
                            break;

                        default:
                            // Any phase above 13 ends the screen as cancelled.
                            resultHandler.sendEmptyMessage(1);
                            stopRequested = true;
                            step++;
                            break;
                    }
                    // a message went out
                    if(step == 1) replyAwaited = true;
                }
                else step++;

                // With no reply, step reaches 41 after about 40 ticks of 60 ms, about 2.4 s. It
                // then drops back to 0, and the next tick sends the same phase again.
                if(step > 40) step = 0;
            }
        }
    };

    /**
     * This handler is created on the main thread, so handleMessage runs there and can update
     * dialogs and finish the screen.
     */
    @SuppressLint("HandlerLeak")
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Result 0 returns the edited device with RESULT_OK. Any worker still alive is
                // told to stop.
                case 0:
                    dialog.dismissProgress();
                    if(workerThread != null) {
                        if(workerThread.isAlive()) {
                            workerThread.interrupt();
                            stopRequested = true;
                        }
                    }
                    Intent result = new Intent();
                    result.putExtra("DEVICE", device);
                    setResult(RESULT_OK, result);
                    finish();
                    break;
                // Result 1 dismisses the spinner and cancels without returning the device.
                case 1:
                    dialog.dismissProgress();
                    if(workerThread != null) {
                        if(workerThread.isAlive()) {
                            workerThread.interrupt();
                            stopRequested = true;
                        }
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    };
}
