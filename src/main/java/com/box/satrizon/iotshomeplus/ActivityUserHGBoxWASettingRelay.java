/*
 * Edits one relay entry of a device passed in by intent: its name, restore code and delay code. It
 * then sends the change over NetClient and returns the updated device. onCreate picks the device's
 * relay array by type and chooses the entry by DEVICE_NO or ADD_ACC, then refreshUi fills the
 * widgets. onResume connects with deviceListener. onBackPressed writes changed values into
 * relaySetting and asks for confirmation, and retryListener then starts pollTask on a worker
 * thread that resends until deviceListener sees reply 10 or 12. The worker, tick and stopped are
 * shared by UI callbacks and the poll thread, and onPause stops the poller and disconnects.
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
import android.widget.Spinner;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import java.util.Arrays;

public class ActivityUserHGBoxWASettingRelay extends Activity {

    /**
     * Session data from the NODE extra; onCreate reads its kind, flags or level as the permission,
     * depending on kind, and reply 126 must carry its timestamp.
     */
    GuardedConnection.SessionData node;
    /**
     * Connection kind from KIND. With 0, onResume makes no connection, onPause drops none and back
     * navigation skips the save path; the listener drops messages of any other kind.
     */
    private int kind;
    private DeviceRecord device;
    /**
     * Index of the edited relay in relays. The default -1 means a new entry taken from ADD_ACC or
     * built empty, and pollTask then sends flags2 11 instead of 9.
     */
    private int deviceNo;
    private NetMessage.AddCamAccount addAccount;
    /**
     * Set by the first onResume. A later onResume with it still set finishes with -77, unless
     * onActivityResult cleared it after a child returned a code above -77.
     */
    private boolean resumed;
    private DialogManager dialog;
    private Receive_Foreground receiver;
    private int orientation = -1;

    /**
     * 1 allows editing and saving; any other value disables the three widgets in refreshUi and
     * makes back navigation skip the save path.
     */
    private byte permission;

    EditTextByteLength editName;	// 채널이름
    Spinner restoreTimeSpinner;		// 자동복구
    Spinner delayTimeSpinner;		// 동시실행지연

    /**
     * Entry being edited. When deviceNo >= 0 it is the same object as relays[deviceNo], so
     * onBackPressed writes straight into the device's own array.
     */
    private NetMessage.AddCamAccount relaySetting;
    /**
     * Array held inside the device record (doorInfo or wirelessBoxInfo), so a slot filled on reply
     * 12 travels back inside the DEVICE extra.
     */
    private NetMessage.AddCamAccount[] relays;

    /**
     * Poll thread running pollTask; every caller checks isAlive before interrupting it.
     */
    private Thread worker;
    /**
     * Volatile because UI callbacks set it while the poll thread reads it each loop.
     */
    private volatile boolean stopped;
    /**
     * Loop counter of pollTask; a request is sent only when it is 0.
     */
    private int tick;

    /**
     * Receives messages on the connection opened in onResume; body[1] picks the message class and
     * body[2] the subtype.
     */
    NetClient.RecvListener deviceListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] body, GuardedConnection.SessionData node, int kind, int arg3) {
            if(kind != ActivityUserHGBoxWASettingRelay.this.kind){
                return;
            }
            // Kinds 1 and 3 need a session, so without one every message is ignored.
            if (kind == 1 && node == null){
                return;
            }
            if (kind == 3 && node == null){
                return;
            }
            switch (body[1])
            {
                case 0x00:
                    // Subtypes 28 and 66 leave through the break below and never reach the inner
                    // switch.
                    if(body[2] == 28 || body[2] == 66)
                    {
                        NetMessage dataRecv = new NetMessage(body);
                        NetMessage.PlayerProfile data = new NetMessage.PlayerProfile();
                        data.fromBytes(dataRecv.buffer);

                        if (data.header.sessionId == device.sequence
                                && data.header.timestamp == device.macAddress
                                && data.header.flags != device.kind)
                        {

                        }
                        break;
                    }
                    switch (body[2])
                    {
                        // Only for kind 2: a record with minor 1 whose id equals the session's
                        // timestamp stops the poller and shows the disconnect alert, whose button
                        // closes with -77.
                        case 126:
                            if (kind != 2){
                                return;
                            }
                            NetMessage dataRecv = new NetMessage(body);
                            NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
                            largeRecord.fromBytes(dataRecv.buffer);
                            if (largeRecord.minor != 1){
                                return;
                            }
                            if (largeRecord.id != ActivityUserHGBoxWASettingRelay.this.node.timestamp){
                                return;
                            }
                            dialog.dismissProgress();

                            stopped = true;
                            if(worker != null && worker.isAlive()){
                                worker.interrupt();
                            }

                            dialog.setNegativeListener(dismissListener);
                            dialog.setPositiveListener(null);
                            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)+"("+4+")");
                            return;
                        case 118:
                            NetMessage recv = new NetMessage(body);
                            NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
                            flagBlock.fromBytes(recv.buffer);

                            // Only a zero flag addressed to this device, matched by sequence and
                            // macAddress, ends the session.
                            if(flagBlock.flag != 0x00) return;
                            if(device.sequence != flagBlock.header.sessionId) return;
                            if(device.macAddress != flagBlock.header.timestamp) return;

                            dialog.dismissProgress();

                            stopped = true;
                            if(worker != null && worker.isAlive())
                            {
                                worker.interrupt();
                            }
                            dialog.setNegativeListener(dismissListener);
                            dialog.setPositiveListener(null);
                            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)+"("+4+")");
                            break;
                    }
                    break;
                case 3:
                    switch (body[2])
                    {
                        // Replies 10 and 12 act only while a poll thread is alive, so one arriving
                        // after a timeout or pause is ignored. Either stops the poller and returns
                        // DEVICE and DEVICE_NO with RESULT_OK.
                        case 10:
                        case 12:
                            dialog.dismissProgress();
                            if(worker != null && worker.isAlive()){
                                worker.interrupt();

                                stopped = true;
                                // Reply 12 stores the entry in the first null slot of relays; if
                                // no slot is null, the entry is not stored.
                                if(body[2] == 12){
                                    for(int i=0;i<relays.length;i++){
                                        if(relays[i] == null){
                                            relays[i] = relaySetting;
                                            break;
                                        }
                                    }
                                }
                                Intent result = new Intent();
                                result.putExtra("DEVICE", device);
                                result.putExtra("DEVICE_NO", deviceNo);
                                setResult(RESULT_OK, result);
                                finish();
                            }
                            break;
                    }
                    break;
            }
        }

        @Override
        public void onLargeDataRecv(String communicate_id, int kind, byte[] body) {
        }
    };


    /**
     * Back runs the same save check as the system back key; home closes with -77.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.imgBack_user_hgboxwa_setting_relay:
                    onBackPressed();
                    break;
                case R.id.imgHome_user_hgboxwa_setting_relay:
                    setResult(-77);
                    finish();
                    break;
            }
        }
    };
    /**
     * Confirm button of the change alert. It stops any earlier poller and waits until it has
     * ended, so two threads never share tick and stopped. It then starts a fresh one with a 12000
     * ms spinner whose expiry calls timeoutListener.
     */
    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(worker != null && worker.isAlive()){
                worker.interrupt();

                stopped = true;
                while(worker.isAlive());
            }
            worker = null;
            stopped = false;
            tick = 0;

            worker = new Thread(pollTask);
            worker.start();
            ActivityUserHGBoxWASettingRelay.this.dialog.setTimeoutListener(timeoutListener);
            ActivityUserHGBoxWASettingRelay.this.dialog.showSpinnerTimed(12000L);
        }
    };
    /**
     * Other button of the change alert: leaves with RESULT_CANCELED, and the values already
     * written into relaySetting are not sent.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityUserHGBoxWASettingRelay.this.setResult(RESULT_CANCELED);
            ActivityUserHGBoxWASettingRelay.this.finish();
        }
    };
    /**
     * Runs when the 12000 ms spinner from retryListener expires without reply 10 or 12.
     */
    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialog.dismissProgress();

            dialog.setNegativeListener(dismissListener);
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout)
            );
        }
    };


    /**
     * Closes with -77, the same code onActivityResult passes upward when a child returns it.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(-77);
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode > -77)
        {
            ActivityUserHGBoxWASettingRelay.this.resumed = false;
        }
        else
        {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Copies relays[deviceNo] into the widgets. When device is null or the entry is new (deviceNo
     * < 0), nothing is shown and the widgets keep their defaults.
     */
    private void refreshUi(){
        if(this.device == null || this.deviceNo < 0) return;

        if(permission != 1){
            editName.setEnabled(false);
            restoreTimeSpinner.setEnabled(false);
            delayTimeSpinner.setEnabled(false);
        }

        if(this.deviceNo < 0){
            this.editName.setText("Relay");
        }else{
            this.editName.setText(NetworkUtils.bytesToString(this.relays[deviceNo].label));
        }

        // Stored restore codes 1, 3, 5 and 10 to 24 map in order to indices 1 to 18, and any other
        // code shows index 0. Example: code 12 gives index 6; code 2 gives 0, which onBackPressed
        // turns into 0, so saving then counts as a change.
        switch(this.relays[this.deviceNo].restoreCode){
            case 1:
                this.restoreTimeSpinner.setSelection(1);
                break;
            case 3:
                this.restoreTimeSpinner.setSelection(2);
                break;
            case 5:
                this.restoreTimeSpinner.setSelection(3);
                break;
            case 10:
                this.restoreTimeSpinner.setSelection(4);
                break;
            case 11:
                this.restoreTimeSpinner.setSelection(5);
                break;
            case 12:
                this.restoreTimeSpinner.setSelection(6);
                break;
            case 13:
                this.restoreTimeSpinner.setSelection(7);
                break;
            case 14:
                this.restoreTimeSpinner.setSelection(8);
                break;
            case 15:
                this.restoreTimeSpinner.setSelection(9);
                break;
            case 16:
                this.restoreTimeSpinner.setSelection(10);
                break;
            case 17:
                this.restoreTimeSpinner.setSelection(11);
                break;
            case 18:
                this.restoreTimeSpinner.setSelection(12);
                break;
            case 19:
                this.restoreTimeSpinner.setSelection(13);
                break;
            case 20:
                this.restoreTimeSpinner.setSelection(14);
                break;
            case 21:
                this.restoreTimeSpinner.setSelection(15);
                break;
            case 22:
                this.restoreTimeSpinner.setSelection(16);
                break;
            case 23:
                this.restoreTimeSpinner.setSelection(17);
                break;
            case 24:
                this.restoreTimeSpinner.setSelection(18);
                break;
            default:
                this.restoreTimeSpinner.setSelection(0);
                break;
        }

        // Same kind of table for the delay code over indices 0 to 7: code 13 gives 7, and an
        // unlisted code gives 0.
        switch(this.relays[this.deviceNo].delayCode){
            case 1:
                this.delayTimeSpinner.setSelection(1);
                break;
            case 3:
                this.delayTimeSpinner.setSelection(2);
                break;
            case 5:
                this.delayTimeSpinner.setSelection(3);
                break;
            case 10:
                this.delayTimeSpinner.setSelection(4);
                break;
            case 11:
                this.delayTimeSpinner.setSelection(5);
                break;
            case 12:
                this.delayTimeSpinner.setSelection(6);
                break;
            case 13:
                this.delayTimeSpinner.setSelection(7);
                break;
            default:
                this.delayTimeSpinner.setSelection(0);
                break;
        }
    }


    /**
     * Sleeps 60 ms per loop and sends the relay request when tick is 0, then counts tick up and
     * wraps it to 0 after 40. Sends thus fall on loops 1, 42, 83 and so on, about every 41 × 60 =
     * 2460 ms. Within the 12000 ms spinner that gives five sends, near 60, 2520, 4980, 7440 and
     * 9900 ms.
     */
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if(device == null)
                return;
            // Ends when the thread is interrupted or stopped is set; an interrupt during sleep
            // also breaks out.
            while(!Thread.interrupted() && !stopped){
                try { Thread.sleep(60); } catch(InterruptedException ie){ break; }
                if(stopped)
                    break;
                if(tick == 0){
                    NetMessage msg = new NetMessage();
                    msg.flags = 3;
                    // 9 for an existing entry, 11 for a new one.
                    msg.flags2 = (deviceNo >= 0) ? (byte) 9 : (byte) 11;
                    // group is set on the shared relaySetting before each serialization.
                    relaySetting.group = 26;
                    msg.buffer = relaySetting.toBytes();
                    msg.subtype = 82;
                    NetClient.getInstance().sendData(msg.toBytes());
                }
                ++tick;
                if(tick > 40) tick = 0;
            }
        }
    };

    @Override
    public void onBackPressed() {
        if(kind == 0 || device == null)
        {
            super.onBackPressed();
            return;
        }
        if(permission != 1)
        {
            super.onBackPressed();
            return;
        }
        String label = this.editName.getText().toString();
        String oldLabel = NetworkUtils.bytesToString(this.relaySetting.label);
        int spinNo = this.restoreTimeSpinner.getSelectedItemPosition();
        byte restoreCode = 0;
        // Reverse of the refreshUi table: index 1 gives 1, 2 gives 3, 3 gives 5, and 4 to 17 give
        // 10 to 23. Index 18 falls to default and gives 24, so a stored 24 comes back unchanged.
        switch(spinNo){
            case 0:
                restoreCode = 0;
                break;
            case 1:
                restoreCode = 1;
                break;
            case 2:
                restoreCode = 3;
                break;
            case 3:
                restoreCode = 5;
                break;
            case 4:
                restoreCode = 10;
                break;
            case 5:
                restoreCode = 11;
                break;
            case 6:
                restoreCode = 12;
                break;
            case 7:
                restoreCode = 13;
                break;
            case 8:
                restoreCode = 14;
                break;
            case 9:
                restoreCode = 15;
                break;
            case 10:
                restoreCode = 16;
                break;
            case 11:
                restoreCode = 17;
                break;
            case 12:
                restoreCode = 18;
                break;
            case 13:
                restoreCode = 19;
                break;
            case 14:
                restoreCode = 20;
                break;
            case 15:
                restoreCode = 21;
                break;
            case 16:
                restoreCode = 22;
                break;
            case 17:
                restoreCode = 23;
                break;
            default:
                restoreCode = 24;
                break;
        }
        spinNo = this.delayTimeSpinner.getSelectedItemPosition();
        byte delayCode = 0;
        // Index 0 and any index above 7 leave delayCode at 0.
        switch(spinNo){
            case 1:
                delayCode = 1;
                break;
            case 2:
                delayCode = 3;
                break;
            case 3:
                delayCode = 5;
                break;
            case 4:
                delayCode = 10;
                break;
            case 5:
                delayCode = 11;
                break;
            case 6:
                delayCode = 12;
                break;
            case 7:
                delayCode = 13;
                break;
        }
        if(label.equals(oldLabel)
                && restoreCode == this.relaySetting.restoreCode && delayCode == this.relaySetting.delayCode)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // copyOf truncates or zero-pads the label bytes to exactly 32.
        this.relaySetting.label = Arrays.copyOf(label.getBytes(), 32);
        this.relaySetting.restoreCode = restoreCode;
        this.relaySetting.delayCode = delayCode;

        this.dialog.setNegativeListener(retryListener);
        this.dialog.setPositiveListener(cancelListener);
        this.dialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;

        if (this.orientation != orientation) {
            this.orientation = orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_hgboxwa_setting_relay);
        node = (GuardedConnection.SessionData) this.getIntent().getSerializableExtra("NODE");
        kind = this.getIntent().getIntExtra("KIND", 0x00);
        device = (DeviceRecord) this.getIntent().getSerializableExtra("DEVICE");
        deviceNo = this.getIntent().getIntExtra("DEVICE_NO", -1);
        addAccount = (NetMessage.AddCamAccount) this.getIntent().getSerializableExtra("ADD_ACC");

        // Without a DEVICE extra a record of type 310 is built, which takes the wirelessBoxInfo
        // branch below.
        if(device == null) device = new DeviceRecord((short) 310);

        // Types 335 to 337 and 350 keep their relays in doorInfo; all others keep them in
        // wirelessBoxInfo.
        switch(device.deviceTypeCode){
            case 335:
            case 336:
            case 337:
                relays = device.doorInfo.camAccounts;
                break;
            case 350:
                relays = device.doorInfo.camAccounts;
                break;
            default:
                relays = device.wirelessBoxInfo.camAccounts;
                break;
        }

        // Existing entry by index, else the ADD_ACC entry, else a new empty one.
        relaySetting = (deviceNo >= 0) ? relays[deviceNo] : (addAccount != null) ? addAccount : new NetMessage.AddCamAccount();

        editName = (EditTextByteLength) findViewById(R.id.editName_user_hgboxwa_setting_relay);
        restoreTimeSpinner = (Spinner)findViewById(R.id.spinRestoreTime_user_hgboxwa_setting_relay);
        delayTimeSpinner = (Spinner)findViewById(R.id.spinDelayTime_user_hgboxwa_setting_relay);


        ImageView imgHome = (ImageView)findViewById(R.id.imgBack_user_hgboxwa_setting_relay);
        // 31 bytes stays within the 32-byte label buffer that onBackPressed writes.
        editName.setMaxByteLength(31);
        resumed = false;
        dialog = new DialogManager(this);
        dialog.setNegativeListener(dismissListener);
        receiver = new Receive_Foreground(this);

        String timeEndStr = getString(R.string.act_user_overheaddoor2_setting_unit_sec);

        // 19 entries, matching the restore indices 0 to 18 used by refreshUi and onBackPressed.
        ArrayAdapter<String> resetTimeAdapter = new ArrayAdapter<String>(
                this, R.layout.simple_spinner_item_fix,
                new String[] { getString(R.string.act_user_overheaddoor2_setting_reset_0), "1"+timeEndStr, "3"+timeEndStr, "5"+timeEndStr, "10"+timeEndStr, "20"+timeEndStr
                        , "30"+timeEndStr, "60"+timeEndStr, "90"+timeEndStr, "120"+timeEndStr, "150"+timeEndStr, "180"+timeEndStr, "240"+timeEndStr
                        , "300"+timeEndStr, "360"+timeEndStr, "420"+timeEndStr, "480"+timeEndStr, "540"+timeEndStr, "600"+timeEndStr} );
        resetTimeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        restoreTimeSpinner.setAdapter(resetTimeAdapter);

        // 8 entries, matching the delay indices 0 to 7.
        ArrayAdapter<String> delayTimeAdapter = new ArrayAdapter<String>(
                this, R.layout.simple_spinner_item_fix,
                new String[] { getString(R.string.act_user_overheaddoor2_setting_reset2_0), "1"+timeEndStr, "3"+timeEndStr, "5"+timeEndStr, "10"+timeEndStr, "20"+timeEndStr
                        , "30"+timeEndStr, "60"+timeEndStr} );
        delayTimeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        delayTimeSpinner.setAdapter(delayTimeAdapter);

        // The permission source depends on kind: 1 uses node.kind, 2 uses node.flags, 3 uses
        // node.level, and kind 0 keeps 0.
        permission = 0;
        switch(kind)
        {
            case 1:
                this.permission = node.kind;
                break;
            case 2:
                this.permission = node.flags;
                break;
            case 3:
                this.permission = node.level;
                break;
        }

        ApplicationIOTNoGroup myApp = ApplicationIOTNoGroup.getInstance();
        // When mainActive is set, permission becomes 1 whatever the kind.
        if(myApp.mainActive)
        {
            this.permission = 0x01;	// get temp permission
        }
        // Runs after the adapters are set, so setSelection has entries to select.
        refreshUi();

        imgHome.setOnClickListener(backClickListener);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }

        resumed = true;
        receiver.register();

        if(kind != 0)
        {
            long[] ad_arg = new long[1];
            ad_arg[0] = device.macAddress;
            // Reconnects on every resume, since onPause disconnects. device.macAddress is passed as
            // the single connect argument.
            NetClient.getInstance().connect(getApplicationContext(), node, kind, ad_arg, deviceListener, null);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        dialog.dismissProgress();

        stopped = true;
        if(worker != null && worker.isAlive()){
            worker.interrupt();
        }

        if(this.kind != 0)
        {
            NetClient.getInstance().disconnect();
        }
        receiver.unregister();
        dialog.dismissAlert();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
